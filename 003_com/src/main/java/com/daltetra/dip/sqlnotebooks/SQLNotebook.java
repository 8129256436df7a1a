/*
 * A SQL notebook as a taggable object: an ordered list of cells, each holding code and its own
 * query settings, plus the connection, language and running flag of the notebook.
 * SQLNotebookListItem copies the summary fields out of a notebook for listings. Both it and the
 * notebook report the SQL_NOTEBOOK taggable type. The setters fill projectKey and id, two of the
 * four fields marked JSON.FileTransient.
 */
package com.daltetra.dip.sqlnotebooks;

import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

@UIModel
public class SQLNotebook extends TaggableObjectsService.TaggableObject {
    public static enum SQLNotebookType {
        SQL, HIVE, IMPALA, SPARKSQL
    }
    
    /**
     * A cell starts with a fresh QuerySettings, so a new cell never has null settings and no two
     * new cells share one settings object.
     */
    public static class SQLNotebookCell {
        public String id;

        /**
         * Defaults to QUERY, the only constant of the deprecated cell type enum.
         */
        @Deprecated
        public SQLNotebookCellType type = SQLNotebookCellType.QUERY;
        
        public String name;
        public String code;
        
        public SQLNotebookQuery.QuerySettings querySettings = new SQLNotebookQuery.QuerySettings();
    }

    @Deprecated
    public static enum SQLNotebookCellType {
        QUERY
    }

    /**
     * The fields are copied once in the constructor, so later changes to the notebook do not show
     * in an existing item.
     */
    public static class SQLNotebookListItem extends TaggableObjectsService.TaggableListItem {
        public final String connection;
        public final boolean isRunning;
        public final String analyzedDataset;
        public final SQLNotebookType language;
        /**
         * Starts equal to the raw connection name; it is the only non-final field, so it can be
         * replaced after construction.
         */
        public String connectionDisplayName;

        public SQLNotebookListItem(SQLNotebook nbk) {
            super(nbk);
            this.connection = nbk.connection;
            this.isRunning = nbk.isRunning;
            this.language = nbk.language;
            this.connectionDisplayName = nbk.connection;
            this.analyzedDataset = nbk.analyzedDataset;
        }

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.SQL_NOTEBOOK;
        }
    }

    /**
     * Starts empty rather than null, so callers can add cells to a new notebook straight away.
     */
    public List<SQLNotebookCell> cells = new ArrayList<>();

    @JSON.FileTransient public String projectKey;
    @JSON.FileTransient public String id;
    @JSON.FileTransient public boolean isRunning;
    @JSON.FileTransient public SQLNotebookType language;
    
    public String analyzedDataset;
    public String connection;
    public String name;
    @Nullable
    public String recipeId;
    
    public boolean automationLocal;

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.SQL_NOTEBOOK;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    /**
     * The notebook's name field serves as its display name and may be null if it was never set.
     */
    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }
}
