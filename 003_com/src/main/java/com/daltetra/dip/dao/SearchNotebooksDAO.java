/*
 * Stores search notebooks in two places. Definitions live in a transactional tree at
 * `projects/<projectKey>/notebooks/search/<id>/params.json`. Results live in a plain directory
 * `notebook_results/search/<projectKey>/<id>` under the application base folder, handled with
 * direct file operations outside the transaction. Listing, counting and loading follow the same
 * folder-with-`params.json` rules as other notebook DAOs, and delete and copy act on both places.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.searchnotebooks.SearchNotebook;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SearchNotebooksDAO extends AbstractStandardDAO<SearchNotebook> {

    private static final String PARAMS_JSON = "params.json";

    /**
     * Taken once, when the DAO is constructed; every results path is resolved under it.
     */
    private final File rootFolder = ApplicationConfigurator.getBaseFolderF();

    @Override
    public List<SearchNotebook> list(String projectKey) throws IOException {
        return list(projectKey, false);
    }

    @Override
    public List<SearchNotebook> listUnsafe(String projectKey) throws IOException {
        return list(projectKey, true);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.SEARCH_NOTEBOOK.toHumanReadableString();
    }

    /**
     * A missing folder gives an empty list. Each notebook that fails to load is logged and skipped
     * rather than failing the whole listing.
     */
    @Override
    protected List<SearchNotebook> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<SearchNotebook> ret = new ArrayList<SearchNotebook>();
        RelFile notebooksFolder = notebooksFolder(projectKey);
        if (!t.isDirectory(notebooksFolder)) {
            return ret;
        }
        for (RelFile f : t.listFiles(notebooksFolder, DirectoryFilter.containingFile(PARAMS_JSON))) {
            try {
                String id = f.getLeafName();
                SearchNotebook sn = getMandatory(projectKey, id, unsafe);
                ret.add(sn);
            } catch (Exception e) {
                logger.warn("Error in search notebook file: " + f, e);
            }
        }
        return ret;
    }

    /**
     * Counts folders containing `params.json` without reading them, so broken notebooks are still
     * counted.
     */
    @Override
    public int approximateCount(String projectKey) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile notebooksFolder = notebooksFolder(projectKey);
        if (!t.isDirectory(notebooksFolder)) {
            return 0;
        }
        return t.listFiles(notebooksFolder, DirectoryFilter.containingFile(PARAMS_JSON)).size();
    }

    /**
     * Returns null when `params.json` is absent; `unsafe` only chooses between `readObjectUnsafe`
     * and `readObject`. The project key and id are then taken from the location, not from the
     * stored JSON.
     */
    @Override
    protected SearchNotebook getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "SearchNotebook id is not specified");
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) {
            return null;
        }
        SearchNotebook notebook;
        if (unsafe) {
            notebook = t.readObjectUnsafe(file, SearchNotebook.class);
        } else {
            notebook = t.readObject(file, SearchNotebook.class);
        }
        notebook.projectKey = projectKey;
        notebook.id = id;
        return notebook;
    }

    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile folder = notebookFolder(projectKey, id);
        t.deleteDirectory(folder);

        // The results directory is deleted immediately on disk, not through the transaction. A
        // missing directory is simply skipped.
        File resultFolderFile = resultFolder(projectKey, id);
        if (resultFolderFile.isDirectory()) {
            FileUtils.deleteDirectory(resultFolderFile);
        }
    }

    /**
     * Results are copied only when the source has a results directory and the target path does not
     * exist yet. This leaves results that the new notebook already has in place.
     */
    public void copy(SearchNotebook nbk, SearchNotebook newNbk) throws Exception {
        save(newNbk);

        File oldResultFolder = resultFolder(nbk.projectKey, nbk.id);
        File newResultFolder = resultFolder(newNbk.projectKey, newNbk.id);
        if (oldResultFolder.isDirectory() && !newResultFolder.exists()) {
            DKUFileUtils.copyDirectory(oldResultFolder, newResultFolder);
        }
    }

    private RelFile notebooksFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "notebooks", "search");
    }

    private RelFile notebookFolder(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Notebook id is not specified");
        return notebooksFolder(projectKey).append(id);
    }
    
    /**
     * Both parts are checked for blankness before being joined under the base folder, for example
     * `<base>/notebook_results/search/P/N`.
     */
    private File resultFolder(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Notebook id is not specified");
        return DKUFileUtils.getWithin(rootFolder, "notebook_results", "search", projectKey, id);
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        return getDAOFile(projectKey, id, PARAMS_JSON);
    }

    /**
     * Resolves a named file inside one notebook's definition folder; only `params.json` is used in
     * this class.
     */
    private RelFile getDAOFile(String projectKey, String id, String name) {
        return notebookFolder(projectKey, id).append(name);
    }
}
