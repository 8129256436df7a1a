/*
 * Keeps SQL notebook query histories, per-query results and a per-notebook status summary as JSON
 * files under the base folder. Mutations go through the executeOrSchedule* methods, which run the
 * work after the current write transaction commits, or at once when none is attached. History and
 * status operations take one named lock per notebook, then call NoLock helpers that read a whole
 * file, change it in memory and rewrite it; those helpers expect the caller to hold that lock.
 * Cell histories are kept newest first by runOn and capped at a configured size, and each history
 * write also refreshes the cell's entry in the status file from its latest query. When the status
 * file is missing, the notebook overload of readStatus_NT rebuilds it from the cell history files.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 *  About concurrency:
 *
 *   The SQLNotebookResultsFilesService manages the data under
 *   "notebook_results/sql/<projectKey>/<notebookId>" within the base folder.
 *
 *   Updates scheduled through the executeOrSchedule* methods run after the
 *   attached write transaction commits, or immediately if there is none.
 *
 *   History and status reads and writes take a local lock per notebook : see notebookLockName
 */
@Service
public class SQLNotebookResultsFilesService {
    private static final String STATUS_FILE = "status.json"; // Quick summary, present inside each notebook folder

    /**
     * One entry of the status summary, copied from the newest query of a cell by buildStatus.
     */
    public static class CellStatus {
        public String sql; // non expanded version
        public JobState state;
        /**
         * Dropped by maybeStripFutureIds on every status read unless the caller asks to keep
         * future ids.
         */
        public String futureId;
    }
    public static class StatusFile {
        /**
         * Keyed by cell id; a cell with an empty history has no entry.
         */
        public Map<String, CellStatus> status = new HashMap<>();
    }

    /**
     * Unit of deferred work; it may throw IOException, which executeOrSchedule converts when the
     * task runs after commit.
     */
    @FunctionalInterface
    public interface DelegatedResultsTask {
        void run() throws IOException;
    }

    // With an attached write transaction, the task runs after its commit; otherwise it runs right away
    @VisibleForTesting
    public void executeOrSchedule(DelegatedResultsTask task) throws IOException {
        // The check has to be made at call time, since the same task either joins the
        // transaction's post-commit hooks or runs on the caller's thread.
        if (TransactionContext.hasAttachedRWTransaction()) {
            RWTransactionRef transaction = TransactionContext.retrieveWrite();
            // Only the task is deferred; its arguments are captured now, so later changes to the
            // transaction do not change what it acts on.
            transaction.onPostCommit(() -> {
                try {
                    task.run();
                } catch(IOException e) {
                    // The post-commit callback cannot throw checked exceptions, so the IOException
                    // is wrapped and surfaces as unchecked at commit time instead of reaching this
                    // method's caller.
                    throw new UncheckedIOException(e);
                }
            });
        } else {
            // Without a transaction any IOException propagates directly to the caller.
            task.run();
        }
    }

    public void executeOrScheduleDeleteCell(String projectKey, String notebookId, String cellId) throws IOException {
        executeOrSchedule(() -> this.deleteCell_NT(projectKey, notebookId, cellId));
    }

    public void executeOrScheduleUpsertQueryWithRetention(String projectKey, String notebookId, String cellId, SQLNotebookQuery query) throws IOException {
        executeOrSchedule(() -> this.upsertQueryWithRetention_NT(projectKey, notebookId, cellId, query));
    }

    public void executeOrScheduleDeleteQuery(String projectKey, String notebookId, String cellId, String queryId) throws IOException {
        executeOrSchedule(() -> this.deleteQuery_NT(projectKey, notebookId, cellId, queryId));
    }

    public void executeOrScheduleCopyResults(String fromProjectKey, String fromNotebookId, String toProjectKey, String toNotebookId) throws IOException {
        executeOrSchedule(() -> this.copyResults_NT(fromProjectKey, fromNotebookId, toProjectKey, toNotebookId));
    }

    public void executeOrScheduleDeleteNotebookResults(String projectKey, String notebookId) throws IOException {
        executeOrSchedule(() -> this.deleteNotebookResults_NT(projectKey, notebookId));
    }

    /**
     * Holds the notebook lock for the whole loop so that all cells are read as one consistent
     * snapshot; each list is sorted newest first by readCellHistory_NT.
     */
    public Map<String, List<SQLNotebookQuery>> readAllHistory_NT(SQLNotebook notebook) throws IOException {
        try(AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(notebook.projectKey, notebook.id))) {
            Map<String, List<SQLNotebookQuery>> history = new HashMap<>();
            for (SQLNotebook.SQLNotebookCell cell : notebook.cells) {
                history.put(cell.id, readCellHistory_NT(notebook.projectKey, notebook.id, cell.id));
            }
            return history;
        }
    }

    /**
     * The returned list is a fresh ArrayList from readCellHistoryNoLock, so it can be sorted after
     * the lock is released without touching shared state.
     */
    public List<SQLNotebookQuery> readCellHistory_NT(String projectKey, String notebookId, String cellId) throws IOException {
        List<SQLNotebookQuery> cellHistory;
        try (AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(projectKey, notebookId))) {
            cellHistory = readCellHistoryNoLock(projectKey, notebookId, cellId);
        }
        // Newest first: runOn values 100, 300, 200 come out as 300, 200, 100.
        cellHistory.sort(Comparator.comparingLong((SQLNotebookQuery q) -> q.runOn).reversed());
        return cellHistory;
    }

    public void upsertQueryWithRetention_NT(String projectKey, String notebookId, String cellId, SQLNotebookQuery query) throws IOException {
        // The cap defaults to 250 entries per cell when the parameter is not set.
        int limit = ApplicationConfigurator.getParams().getIntParam("dku.notebooks.sql.cellHistoryLimit", 250);
        try (AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(projectKey, notebookId))) {
            // Read, change and rewrite all happen under one lock so that two concurrent upserts on
            // the same notebook cannot lose each other's entries.
            List<SQLNotebookQuery> cellHistory = readCellHistoryNoLock(projectKey, notebookId, cellId);
            boolean updated = false;
            for (int i = 0; i < cellHistory.size(); ++i) {
                // Matching is by query id, null-safe; an existing entry is replaced where it
                // stands and the sort below puts it back in runOn order.
                if (StringUtils.equals(cellHistory.get(i).id, query.id)) {
                    cellHistory.set(i, query);
                    updated = true;
                    break;
                }
            }
            if (!updated) {
                cellHistory.add(query);
            }
            // Sorting before trimming makes the entries past the limit the oldest ones.
            cellHistory.sort(Comparator.comparingLong((SQLNotebookQuery q) -> q.runOn).reversed());
            // Example with the default limit: after adding to 250 entries the list holds 251, so
            // index 250, the oldest, has its result, sample and chart cache deleted and only the
            // first 250 are kept.
            if (cellHistory.size() > limit) {
                // Need to drop result data files
                for (int i = limit; i < cellHistory.size(); ++i) {
                    deleteResultFilesNoLock(projectKey, notebookId, cellHistory.get(i).id);
                }
                // Copied into a new list so the written history does not stay a view on the larger
                // list.
                cellHistory = new ArrayList<>(cellHistory.subList(0, limit));
            }
            writeCellHistoryNoLock(projectKey, notebookId, cellId, cellHistory);
            // The status entry is rebuilt from the trimmed history, so it always reflects the
            // newest query.
            writeStatusEntryNoLock(projectKey, notebookId, cellId, cellHistory);
        }
    }

    public void deleteQuery_NT(String projectKey, String notebookId, String cellId, String queryId) throws IOException {
        try(AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(projectKey, notebookId))) {
            List<SQLNotebookQuery> cellHistory = readCellHistoryNoLock(projectKey, notebookId, cellId);
            // Files are rewritten and result files removed only when a query with that id was
            // present; an unknown id leaves everything untouched.
            if (cellHistory.removeIf(q -> StringUtils.equals(q.id, queryId))) { // if changes
                writeCellHistoryNoLock(projectKey, notebookId, cellId, cellHistory);
                writeStatusEntryNoLock(projectKey, notebookId, cellId, cellHistory);
                deleteResultFilesNoLock(projectKey, notebookId, queryId);
            }
        }
    }

    /**
     * Returns the first match in newest-first order, or null when no query has that id.
     */
    public SQLNotebookQuery readQueryFromHistory_NT(String projectKey, String notebookId, String cellId, String queryId) throws IOException {
        List<SQLNotebookQuery> cellHistory = readCellHistory_NT(projectKey, notebookId, cellId);
        for (SQLNotebookQuery query : cellHistory) {
            if (StringUtils.equals(query.id, queryId)) {
                return query;
            }
        }
        return null;
    }

    public StatusFile readStatus_NT(String projectKey, String notebookId) throws IOException {
        return readStatus_NT(projectKey, notebookId, false);
    }

    /**
     * Unlike the notebook overload, a missing status file yields an empty StatusFile and nothing
     * is written.
     */
    public StatusFile readStatus_NT(String projectKey, String notebookId, boolean includeFutureIds) throws IOException {
        try(AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(projectKey, notebookId))) {
            return maybeStripFutureIds(readStatusNoLock(projectKey, notebookId), includeFutureIds);
        }
    }

    public StatusFile readStatus_NT(SQLNotebook notebook) throws IOException {
        return readStatus_NT(notebook, false);
    }

    public StatusFile readStatus_NT(SQLNotebook notebook, boolean includeFutureIds) throws IOException {
        try(AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(notebook.projectKey, notebook.id))) {
            File statusFile = statusFile(notebook.projectKey, notebook.id);
            // A missing status file is rebuilt from the cell history files and saved, so later
            // reads take the fast path.
            if (statusFile.exists()) {
                return maybeStripFutureIds(readStatusNoLock(notebook.projectKey, notebook.id), includeFutureIds);
            } else {
                StatusFile rebuilt = rebuildStatusNoLock(notebook);
                // Written before stripping, so the saved file keeps the future ids even when the
                // caller does not receive them.
                writeStatusFileNoLock(notebook.projectKey, notebook.id, rebuilt);
                return maybeStripFutureIds(rebuilt, includeFutureIds);
            }
        }
    }

    /**
     * Writes the result JSON with no notebook lock; the file name is the query id.
     */
    public void writeResult_NT(String projectKey, String notebookId, String qid, QueryRunResult result) throws IOException {
        JSON.prettyToFile(result, resultFile(projectKey, notebookId, qid));
    }

    /**
     * Returns null when no result file exists for that query id.
     */
    public QueryRunResult readResult_NT(String projectKey, String notebookId, String qid) throws IOException {
        File f = resultFile(projectKey, notebookId, qid);
        if (f.exists()) {
            return JSON.parseFile(f, QueryRunResult.class);
        }
        return null;
    }

    // Copies the whole results folder, only if the target folder doesn't exist yet
    private void copyResults_NT(String fromProjectKey, String fromNotebookId, String toProjectKey, String toNotebookId) throws IOException {
        File sourceFolder = notebookResultsFolder(fromProjectKey, fromNotebookId);
        File targetFolder = notebookResultsFolder(toProjectKey, toNotebookId);
        try(AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(fromProjectKey, fromNotebookId))) {
            if (sourceFolder.isDirectory() && !targetFolder.exists()) {
                DKUFileUtils.copyDirectory(sourceFolder, targetFolder);
            }
        }
    }

    /**
     * Removes the notebook's whole results folder, including histories, status, results and chart
     * caches, without taking the notebook lock.
     */
    public void deleteNotebookResults_NT(String projectKey, String notebookId) throws IOException {
        File resultFolderFile = notebookResultsFolder(projectKey, notebookId);
        if (resultFolderFile.isDirectory()) {
            DKUFileUtils.deleteDirectory(resultFolderFile);
        }
    }

    /**
     * Order: each query's result files are deleted first, because their ids come from the history
     * file, which is removed next.
     */
    private void deleteCell_NT(String projectKey, String notebookId, String cellId) throws IOException {
        try (AutoCloseableLock ignored = NamedLock.acquire(notebookLockName(projectKey, notebookId))) {
            List<SQLNotebookQuery> cellHistory = readCellHistoryNoLock(projectKey, notebookId, cellId);
            for (SQLNotebookQuery query : cellHistory) {
                deleteResultFilesNoLock(projectKey, notebookId, query.id);
            }

            File cellFile = cellFile(projectKey, notebookId, cellId);
            if (cellFile.exists()) {
                DKUFileUtils.forceDelete(cellFile);
            }

            // The status file is rewritten even when the cell had no entry in it.
            StatusFile sf = readStatusNoLock(projectKey, notebookId);
            sf.status.remove(cellId);
            writeStatusFileNoLock(projectKey, notebookId, sf);
        }
    }

    /**
     * A missing file or one whose queries field is null both give an empty mutable list; the copy
     * lets callers sort and modify it freely.
     */
    private List<SQLNotebookQuery> readCellHistoryNoLock(String projectKey, String notebookId, String cellId) throws IOException {
        File f = cellFile(projectKey, notebookId, cellId);
        if (!f.exists()) {
            return new ArrayList<>();
        }
        CellHistoryFile chf = JSON.parseFile(f, CellHistoryFile.class);
        if (chf.queries == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(chf.queries);
    }

    private void writeCellHistoryNoLock(String projectKey, String notebookId, String cellId, List<SQLNotebookQuery> queries) throws IOException {
        CellHistoryFile chf = new CellHistoryFile();
        // A null list is saved as an empty history rather than a null field.
        chf.queries = queries != null ? queries : new ArrayList<>();
        // compactSql is called on each query object itself, so the caller's queries are changed as
        // well as the file content.
        chf.queries.forEach(SQLNotebookQuery::compactSql);
        JSON.prettyToFile(chf, cellFile(projectKey, notebookId, cellId));
    }

    /**
     * Reads the current status file from disk and replaces only this cell's entry, leaving the
     * other cells as they are.
     */
    private void writeStatusEntryNoLock(String projectKey, String notebookId, String cellId, List<SQLNotebookQuery> cellHistory) throws IOException {
        StatusFile sf = readStatusNoLock(projectKey, notebookId);
        CellStatus cs = buildStatus(cellHistory);
        // An empty history removes the cell's entry instead of storing an empty status.
        if (cs == null) {
            sf.status.remove(cellId);
        } else {
            sf.status.put(cellId, cs);
        }
        writeStatusFileNoLock(projectKey, notebookId, sf);
    }

    private CellStatus buildStatus(List<SQLNotebookQuery> cellHistory) {
        if (cellHistory != null && !cellHistory.isEmpty()) {
            // Sorts the caller's list in place, newest first, so index 0 is the query with the
            // largest runOn.
            cellHistory.sort(Comparator.comparingLong((SQLNotebookQuery q) -> q.runOn).reversed());
            SQLNotebookQuery latest = cellHistory.get(0);
            CellStatus cs = new CellStatus();
            // The summary stores the unexpanded SQL, matching the note on CellStatus.sql.
            cs.sql = latest.getUnexpandedSQL();
            cs.state = latest.state;
            cs.futureId = latest.futureId;
            return cs;
        }
        return null;
    }

    private StatusFile readStatusNoLock(String projectKey, String notebookId) throws IOException {
        File f = statusFile(projectKey, notebookId);
        if (!f.exists()) {
            return new StatusFile();
        }
        StatusFile sf = JSON.parseFile(f, StatusFile.class);
        // A file whose status map is null is treated like a missing file.
        if (sf.status == null) {
            return new StatusFile();
        }
        return sf;
    }

    private StatusFile rebuildStatusNoLock(SQLNotebook notebook) throws IOException {
        StatusFile statusFile = new StatusFile();
        if (notebook.cells == null) {
            return statusFile;
        }

        for (SQLNotebook.SQLNotebookCell cell : notebook.cells) {
            String cellId = cell.id;
            // Cells with a blank id are skipped because they would map to no usable history file
            // or status key.
            if (StringUtils.isBlank(cellId)) {
                continue;
            }
            List<SQLNotebookQuery> cellHistory = readCellHistoryNoLock(notebook.projectKey, notebook.id, cellId);
            CellStatus cellStatus = buildStatus(cellHistory);
            // Cells without any history get no entry, as in writeStatusEntryNoLock.
            if (cellStatus != null) {
                statusFile.status.put(cellId, cellStatus);
            }
        }

        return statusFile;
    }

    private void writeStatusFileNoLock(String projectKey, String notebookId, StatusFile sf) throws IOException {
        JSON.prettyToFile(sf, statusFile(projectKey, notebookId));
    }


    /**
     * Changes the given object in place; callers pass a StatusFile that was just parsed or
     * rebuilt, so no other holder sees the change.
     */
    private static StatusFile maybeStripFutureIds(StatusFile sf, boolean includeFutureIds) {
        if (!includeFutureIds && sf != null && sf.status != null) {
            sf.status.values().forEach(cellStatus -> cellStatus.futureId = null);
        }
        return sf;
    }

    // Name of the local lock guarding a notebook's results folder
    private static String notebookLockName(String projectKey, String notebookId) {
        // Example: project "P" and notebook "n1" give the name "sql-notebook-results.P.n1".
        return "sql-notebook-results." + projectKey + "." + notebookId;
    }

    /// Notebook results section

    /**
     * Folder structure, under the base folder:
     *
     * notebook_results/sql
     *  <projectKey>
     *    <notebookId>
     *      1. For each cell, a history file (cellFile()) keeping track of the past queries of that cell.
     *      2. Each query result is stored in a separate file in the notebook's folder (at resultFile()),
     *         along with its sample file (resultSampleFile()) and its charts cache folder (resultChartsCacheFolder()).
     *      3. When results are copied, the whole folder for the notebook is copied.
     *      4. A quick summary of each notebook status is kept in STATUS_FILE. It can be rebuilt from
     *         the notebook cells' history files.
     */

    private static File notebookResultsFolder(String projectKey, String notebookId) {
        // Every other path helper resolves under this folder, so the layout described above is
        // fixed here.
        return DKUFileUtils.getWithin(ApplicationConfigurator.getBaseFolderF(), "notebook_results", "sql", projectKey, notebookId);
    }

    private static File resultFile(String projectKey, String notebookId, String qid) {
        // The result file is the query id plus ".json", next to the cell history files.
        return DKUFileUtils.getWithin(notebookResultsFolder(projectKey, notebookId), qid + ".json");
    }

    public static File getResultFile(String projectKey, String notebookId, String qid) {
        return resultFile(projectKey, notebookId, qid);
    }

    private static File resultSampleFile(String projectKey, String notebookId, String qid) {
        // The sample file name comes from SampleBuilder.sampleFilename for this query id.
        return DKUFileUtils.getWithin(notebookResultsFolder(projectKey, notebookId), SampleBuilder.sampleFilename(qid, ".dss1"));
    }
    public static File getResultSampleFile(String projectKey, String notebookId, String qid) {
        return resultSampleFile(projectKey, notebookId, qid);
    }

    private static File resultChartsCacheFolder(String projectKey, String notebookId, String qid) {
        // The chart cache folder is named by the bare query id, so it sits beside the result file
        // of the same id.
        return DKUFileUtils.getWithin(notebookResultsFolder(projectKey, notebookId), qid);
    }
    public static File getResultChartsCacheFolder(String projectKey, String notebookId, String qid) {
        return resultChartsCacheFolder(projectKey, notebookId, qid);
    }
    public static File getResultChartsCacheFolder(String projectKey, String notebookId, String qid, String sampleId) {
        // One subfolder per sample id inside the query's chart cache folder.
        return DKUFileUtils.getWithin(resultChartsCacheFolder(projectKey, notebookId, qid), sampleId);
    }

    private static File cellFile(String projectKey, String notebookId, String cellId) {
        // Example: cell id "c1" maps to "cell-c1.json" in the notebook folder.
        return DKUFileUtils.getWithin(notebookResultsFolder(projectKey, notebookId), String.format("cell-%s.json", cellId));
    }
    private static File statusFile(String projectKey, String notebookId) {
        return DKUFileUtils.getWithin(notebookResultsFolder(projectKey, notebookId), STATUS_FILE);
    }

    public static class CellHistoryFile {
        /**
         * Defaults to an empty list, but a parsed file can still set it to null, which
         * readCellHistoryNoLock handles.
         */
        public List<SQLNotebookQuery> queries = new ArrayList<>();
    }

    /**
     * Removes the three artefacts stored for one query id: result JSON, sample file and chart
     * cache folder; each is skipped if absent.
     */
    private void deleteResultFilesNoLock(String projectKey, String notebookId, String qid) throws IOException {
        File rf = resultFile(projectKey, notebookId, qid);
        if (rf.exists()) {
            DKUFileUtils.forceDelete(rf);
        }

        File sampleResultFile = resultSampleFile(projectKey, notebookId, qid);
        if (sampleResultFile.exists()) {
            DKUFileUtils.forceDelete(sampleResultFile);
        }

        File chartCacheFolder = resultChartsCacheFolder(projectKey, notebookId, qid);
        if (chartCacheFolder.exists()) {
            DKUFileUtils.forceDelete(chartCacheFolder);
        }
    }

}
