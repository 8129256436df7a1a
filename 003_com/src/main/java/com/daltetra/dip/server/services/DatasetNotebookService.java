/*
 * Builds flat summaries of a project's SQL and Jupyter notebooks. It can find the single notebook
 * tied to a recipe or every notebook analyzing a given dataset. SimpleNotebook copies the shared
 * fields from either notebook kind and leaves the fields of the other kind unset. The listing
 * methods choose between the regular and the "Unsafe" listing calls based on a flag, and every
 * Jupyter listing runs with DSSAuthCtx.newNone().
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DatasetNotebookService {


    /**
     * Used by listDatasetNotebooks, while getRecipeNotebookUnsafe uses sqlNotebooksService below.
     */
    @Autowired
    private SQLNotebooksService sqlNbService;

    @Autowired
    private IJupyterService jupyterNbService;

    @Autowired
    private SQLNotebooksService sqlNotebooksService;

    public static enum NotebookType {
        SQL, JUPYTER
    }

    /**
     * Jupyter entries leave connection unset; SQL entries leave language and associatedRecipe
     * unset.
     */
    public static class SimpleNotebook {
        public String projectKey;

        public long lastModified;

        public String creator;
        public String name;
        public NotebookType type;
        public String id;

        public String connection;
        public String language;
        public String associatedRecipe;
        public String analyzedDataset;

        SimpleNotebook(JupyterUtils.JupyterNotebookListEntry jupy) {
            this.type = NotebookType.JUPYTER;
            this.projectKey = jupy.projectKey;
            this.associatedRecipe = jupy.associatedRecipe;
            this.analyzedDataset = jupy.analyzedDataset;
            this.lastModified = jupy.lastModifiedOn;
            this.creator = jupy.creator;
            this.name = jupy.name;
            this.id = jupy.getId();
            this.language = jupy.language;
        }

        /**
         * A missing creationTag leaves creator null, and a missing versionTag leaves lastModified
         * at 0. The SQL recipeId is not copied into associatedRecipe.
         */
        SimpleNotebook(SQLNotebook sql) {
            this.type = NotebookType.SQL;
            this.projectKey = sql.projectKey;
            this.analyzedDataset = sql.analyzedDataset;
            if (sql.creationTag != null) {
                this.creator = sql.creationTag.getLastAuthor();
            }
            if (sql.versionTag != null) {
                this.lastModified = sql.versionTag.getLastModifiedOn();
            }
            this.name = sql.name;
            this.id = sql.id;
            this.connection = sql.connection;
        }
    }

    /**
     * Gets the notebook associated with the recipe, or null if there is none
     */
    public SimpleNotebook getRecipeNotebookUnsafe(String projectKey, String recipeName) throws IOException {
        // Jupyter notebook associated with the recipe
        for (JupyterUtils.JupyterNotebookListEntry jupy : jupyterNbService.listUnsafe(DSSAuthCtx.newNone(), projectKey)) {
            // Jupyter notebooks are searched first and the first match is returned, so a Jupyter
            // notebook wins over a SQL notebook tied to the same recipe. recipeName must be
            // non-null, since equals is called on it.
            if (!recipeName.equals(jupy.associatedRecipe)) continue;
            return new SimpleNotebook(jupy);
        }
        
        // SQL notebook associated with the recipe
        for (SQLNotebook sqlNotebook : sqlNotebooksService.listWithoutTimelineUnsafe(projectKey)) {
            // SQL notebooks tie to a recipe through recipeId, which is compared with the recipe
            // name.
            if (!recipeName.equals(sqlNotebook.recipeId)) continue;
            return new SimpleNotebook(sqlNotebook);
        }

        return null;
    }

    public List<SimpleNotebook> listDatasetNotebooks(String projectKey, String datasetSmartName) throws IOException {
        return listDatasetNotebooks(projectKey, datasetSmartName, false);
    }

    public List<SimpleNotebook> listDatasetNotebooksUnsafe(String projectKey, String datasetSmartName) throws IOException {
        return listDatasetNotebooks(projectKey, datasetSmartName, true);
    }

    /**
     * unsafe selects listWithoutTimelineUnsafe and listUnsafe; otherwise listWithoutTimeline and
     * listSimple are used.
     */
    protected List<SimpleNotebook> listDatasetNotebooks(String projectKey, String datasetSmartName, boolean unsafe) throws IOException {
        List<SQLNotebook> sqls;
        List<JupyterUtils.JupyterNotebookListEntry> jupyters ;
        
        if (unsafe) {
            sqls = sqlNbService.listWithoutTimelineUnsafe(projectKey);
            jupyters = jupyterNbService.listUnsafe(DSSAuthCtx.newNone(), projectKey);
        } else {
            sqls = sqlNbService.listWithoutTimeline(projectKey);
            jupyters = jupyterNbService.listSimple(DSSAuthCtx.newNone(), projectKey);
        }
        // Results hold all matching SQL notebooks first, then the Jupyter ones, each group in the
        // order its service listed them.
        final List<SimpleNotebook> results = new LinkedList<>();
        for (SQLNotebook sql : sqls) {
            // An exact, case-sensitive match on the smart name; notebooks with a null
            // analyzedDataset never match.
            if (!datasetSmartName.equals(sql.analyzedDataset)) continue;
            SimpleNotebook nb = new SimpleNotebook(sql);
            results.add(nb);
        }
        for (JupyterUtils.JupyterNotebookListEntry jupy : jupyters) {

            if (!datasetSmartName.equals(jupy.analyzedDataset)) continue;
            SimpleNotebook nb = new SimpleNotebook(jupy);
            results.add(nb);
        }
        return results;
    }
}
