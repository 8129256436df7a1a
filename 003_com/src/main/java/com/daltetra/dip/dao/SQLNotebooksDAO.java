/*
 * Stores SQL notebooks as one folder per notebook under
 * `projects/<projectKey>/notebooks/sql/<id>`. Each folder holds a `params.json` definition and may
 * hold an `explore_params.json`, all reached through the current read or write transaction.
 * Listing and counting only consider subfolders that contain `params.json`. Each loaded notebook
 * gets its project key, id and language filled in from its location and connection, not from the
 * stored JSON. Copying saves the new definition first, then carries the explore params over when
 * the source has them.
 */
package com.daltetra.dip.dao;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.sqlnotebooks.SQLNotebookResultExploreParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.DirectoryFilter;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.TransactionRef;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class SQLNotebooksDAO extends AbstractStandardDAO<SQLNotebook> {

    /**
     * Name of the definition file; a folder without it is not treated as a notebook.
     */
    private static final String PARAMS_JSON = "params.json";
    /**
     * Optional file beside `params.json` that holds the result-explore settings, read and written
     * separately from the definition.
     */
    private static final String EXPLORE_PARAMS_FILE_NAME = "explore_params.json";

    public static class StartedQuery {
        public SQLNotebookQuery toAddtoHistory;
    }

    public static class ProgressStatus {
        public boolean running;
        public String logTail;
        public SQLNotebookQuery query;
    }

    @Override
    public List<SQLNotebook> list(String projectKey) throws IOException {
        return list(projectKey, false);
    }

    @Override
    public List<SQLNotebook> listUnsafe(String projectKey) throws IOException {
        return list(projectKey, true);
    }

    @Override
    protected String getHumanReadableType() {
        return ITaggingService.TaggableType.SQL_NOTEBOOK.toHumanReadableString();
    }

    /**
     * Tolerates broken entries: each notebook is loaded through `getMandatory`, and any exception
     * is logged and skipped, so one unreadable notebook does not stop the rest from being listed.
     * A missing notebooks folder yields an empty list.
     */
    @Override
    protected List<SQLNotebook> list_noTag(String projectKey, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        List<SQLNotebook> ret = new ArrayList<SQLNotebook>();
        RelFile notebooksFolder = notebooksFolder(projectKey);
        if (!t.isDirectory(notebooksFolder)) {
            return ret;
        }
        for (RelFile f : t.listFiles(notebooksFolder, DirectoryFilter.containingFile(PARAMS_JSON))) {
            try {
                String id = f.getLeafName();
                SQLNotebook sn = getMandatory(projectKey, id, unsafe);
                ret.add(sn);
            } catch (Exception e) {
                logger.warn("Error in sql notebook file: " + f, e);
            }
        }
        return ret;
    }

    /**
     * Counts folders that contain `params.json` without parsing them. The count can therefore
     * include notebooks that `list_noTag` would drop after a read failure.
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
     * Returns null when `params.json` is absent; blank project key or id fail fast with
     * `IllegalArgumentException`. The `unsafe` flag only chooses `readObjectUnsafe` over
     * `readObject`.
     */
    @Override
    protected SQLNotebook getOrNull_noTag(String projectKey, String id, boolean unsafe) throws IOException {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "SQLNotebook id is not specified");
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile file = getDAOFile(projectKey, id);
        if (!t.isFile(file)) {
            return null;
        }
        SQLNotebook qh;
        if (unsafe) {
            qh = t.readObjectUnsafe(file, SQLNotebook.class);
        } else {
            qh = t.readObject(file, SQLNotebook.class);
        }
        // These fields are overwritten after reading, so the folder location and the connection
        // decide them whatever the JSON holds.
        qh.projectKey = projectKey;
        qh.id = id;
        qh.language = getType(qh.connection);
        return qh;
    }

    /**
     * Derives the language from the connection name. A name that does not parse as a virtual
     * connection gives SQL. Otherwise the type string is tested for "impala" before "hive", so a
     * type containing both gives IMPALA. Any other virtual type gives SPARKSQL.
     */
    private SQLNotebook.SQLNotebookType getType(String connection) {
        ConnectionsDAO.VirtualConnectionId virtualConnection = ConnectionsDAO.parseVirtualConnection(connection);
        if (virtualConnection == null) {
            return SQLNotebook.SQLNotebookType.SQL;
        }
        if (virtualConnection.type.contains("impala")) {
            return SQLNotebook.SQLNotebookType.IMPALA;
        }
        if (virtualConnection.type.contains("hive")) {
            return SQLNotebook.SQLNotebookType.HIVE;
        }
        return SQLNotebook.SQLNotebookType.SPARKSQL;
    }

    /**
     * Removes the whole notebook folder, so `params.json` and any `explore_params.json` go
     * together.
     */
    @Override
    public void delete(String projectKey, String id) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile folder = notebookFolder(projectKey, id);
        t.deleteDirectory(folder);
    }

    /**
     * The new notebook must already carry its target project key and id, since both the save and
     * the explore-params write use them. The explore params are read from the source with `unsafe`
     * set to false and written only if the source has them.
     */
    public void copy(SQLNotebook nbk, SQLNotebook newNbk) throws Exception {
        save(newNbk);

        Optional<SQLNotebookResultExploreParams> exploreParams = readResultExploreParams(nbk.projectKey, nbk.id, false);
        if (exploreParams.isPresent()) {
            writeResultExploreParams(newNbk.projectKey, newNbk.id, exploreParams.get());
        }
    }

    /**
     * Reads each `params.json` directly rather than through `getOrNull_noTag`, so location fields
     * are not filled in. Unlike `list_noTag`, a read failure here propagates instead of being
     * skipped.
     */
    @Deprecated
    public Collection<String> gatherTagsForProject(String projectKey) throws IOException {
        Set<String> tags = new HashSet<>();
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile notebooksFolder = notebooksFolder(projectKey);
        if (t.isDirectory(notebooksFolder)) {
            for (RelFile f : t.listFiles(notebooksFolder, DirectoryFilter.containingFile(PARAMS_JSON))) {
                String notebookId = f.getLeafName();
                var nbk = t.readObjectUnsafe(getDAOFile(projectKey, notebookId, PARAMS_JSON), SQLNotebook.class);
                if (nbk != null) {
                    tags.addAll(nbk.tags);
                }
            }
        }
        return tags;
    }

    /**
     * Returns empty when the file does not exist; otherwise `unsafe` selects `readObjectUnsafe` or
     * `readObject`, as for the definition.
     */
    public Optional<SQLNotebookResultExploreParams> readResultExploreParams(String projectKey, String notebookId, boolean unsafe) throws IOException {
        TransactionRef t = TransactionContext.retrieveRead();
        RelFile exploreParamsFile = getDAOFile(projectKey, notebookId, EXPLORE_PARAMS_FILE_NAME);
        if (!t.exists(exploreParamsFile)) {
            return Optional.empty();
        }
        if (unsafe) {
            return Optional.of(t.readObjectUnsafe(exploreParamsFile, SQLNotebookResultExploreParams.class));
        }
        return Optional.of(t.readObject(exploreParamsFile, SQLNotebookResultExploreParams.class));
    }

    /**
     * Overwrites any existing explore params for the notebook within the current write
     * transaction.
     */
    public void writeResultExploreParams(String projectKey, String notebookId, SQLNotebookResultExploreParams exploreParams) throws IOException {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        RelFile exploreParamsFile = getDAOFile(projectKey, notebookId, EXPLORE_PARAMS_FILE_NAME);
        t.writeObject(exploreParamsFile, exploreParams);
    }

    /**
     * Every path in this class is built from here, so a blank project key is rejected before any
     * file access.
     */
    private RelFile notebooksFolder(String projectKey) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "Project key is not specified");
        return new RelFile("projects", projectKey, "notebooks", "sql");
    }

    /**
     * Checks the id, then delegates to `notebooksFolder`, which checks the project key.
     */
    private RelFile notebookFolder(String projectKey, String id) {
        Preconditions.checkArgument(StringUtils.isNotBlank(id), "Notebook id is not specified");
        return notebooksFolder(projectKey).append(id);
    }

    @Override
    protected RelFile getDAOFile(String projectKey, String id) throws IOException {
        return getDAOFile(projectKey, id, PARAMS_JSON);
    }

    /**
     * Resolves a named file inside one notebook's folder, for example
     * `projects/P/notebooks/sql/N/explore_params.json`.
     */
    protected RelFile getDAOFile(String projectKey, String id, String name) throws IOException {
        return notebookFolder(projectKey, id).append(name);
    }
}
