/*
 * Manages SQL notebooks: loading, saving, creating, copying and deleting them through
 * SQLNotebooksDAO, and running their queries on background future threads. Per-cell query history,
 * status and results are kept by SQLNotebookResultsFilesService. run expands variables inside a
 * read transaction, builds a SQLQueryFutureThread and registers it with FutureService, then writes
 * the RUNNING history entry while holding the thread's lock, so the thread's final update is
 * written after that entry. History edits first abort any dropped query that is still running,
 * then delete it inside a write transaction. Notebooks can also be linked to SQL query recipes
 * through recipeId and the "recipe-editor" and "deleted-recipe-editor" tags.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.activity.ConnectionTasksService;
import com.daltetra.dip.aigenerations.SQLAssistantService;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.cuspol.CustomFieldsService;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SQLNotebooksDAO;
import com.daltetra.dip.dataflow.JobState;
import com.daltetra.dip.dataflow.exec.sql.SQLQueryRecipeMeta;
import com.daltetra.dip.dataflow.utils.DatasetVariablesUtils;
import com.daltetra.dip.datasets.DatasetInspector;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.CodedSQLException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.export.input.CachedQueryExporter;
import com.daltetra.dip.export.input.ExportInput;
import com.daltetra.dip.export.input.SQLQueryExporter;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThread;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.hive.HiveSchemaHandler;
import com.daltetra.dip.queries.ExecutionPlanService;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.recipes.code.sql.SQLQueryRecipeUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.sqlnotebooks.SQLNotebook;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.sqlnotebooks.SQLNotebookResultExploreParams;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.MinimalRWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.StringTransmogrifier;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.hproxy.client.HProxyException;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton shared by all callers. run, testStreamedExport and computeFullCount are
 * synchronized on this instance, so at most one of them executes at a time. computeFullCount can
 * still call run because Java monitors are reentrant.
 */
@Service
public class SQLNotebooksService {
    
    @Autowired
    private FutureService futureService;
    
    @Autowired
    private SQLNotebooksDAO sqlNotebooksDAO;
    
    @Autowired
    private PubSubService pubSub;
    
    @Autowired
    private DatasetsDAO datasetsDAO;
    
    @Autowired
    private ConnectionsDAO connectionsDAO;
    
    @Autowired
    private ConnectionsService connectionsService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private ITaggingService taggingService;
    
    @Autowired
    private CustomFieldsService customFieldsService;
    
    @Autowired
    private ConnectionTasksService connectionTasksService;
    
    @Autowired
    private VariablesService variablesService;
    
    /**
     * Compares the stored and incoming notebook in save, and publishes metadata-change events only
     * when that comparison finds a difference.
     */
    @Autowired
    private TaggableObjectDiffService colaborativeMetadataDiffService;
    
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;
    
    @Autowired
    private TaggableObjectsService taggableObjectsService;
    
    @Autowired
    private RecipeSaveService recipeSaveService;

    @Autowired
    private ExecutionPlanService executionPlanService;
    
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    
    @Autowired
    private SQLAssistantService sqlAssistantService;
    
    /**
     * Owns the per-cell query history, the cell status file and the query result files. The
     * notebook definition itself goes through sqlNotebooksDAO.
     */
    @Autowired
    private SQLNotebookResultsFilesService sqlNotebookResultsFilesService;
    
    
    /**
     * Read once when the class loads, from the "dku.sql.notebook.safetyLimit" parameter,
     * defaulting to 1000. It is the row count of the single page fetched for each query, and also
     * the runtime init limit unless a full count is requested.
     */
    private final static int RESULTSET_LIMIT = DKUApp.getParams().getIntParam(
            "dku.sql.notebook.safetyLimit", 1000);
    
    /**
     * Thin pass-throughs to the DAO; each variant keeps the DAO method of the same name.
     */
    public SQLNotebook getOrNull(String projectKey, String id) throws IOException {
        return sqlNotebooksDAO.getOrNull(projectKey, id);
    }
    
    public SQLNotebook getOrNullUnsafe(String projectKey, String id) throws IOException {
        return sqlNotebooksDAO.getOrNullUnsafe(projectKey, id);
    }
    
    public SQLNotebook getMandatory(String projectKey, String id) throws IOException {
        return sqlNotebooksDAO.getMandatory(projectKey, id);
    }
    
    public SQLNotebook getMandatoryUnsafe(String projectKey, String id) throws IOException {
        return sqlNotebooksDAO.getMandatoryUnsafe(projectKey, id);
    }
    
    /**
     * Requires a write transaction already attached to the current thread: retrieveWrite supplies
     * the user, and handleDeletedCells asserts that it is there. The stored version is loaded
     * before the DAO write, so both the metadata diff and the deleted-cell detection compare
     * against what was on disk. With summaryOnly set, the SQL_NOTEBOOK_EDIT event is skipped, but
     * a metadata-change event is still published when the diff reports one.
     */
    public SQLNotebook save(SQLNotebook nbk, boolean summaryOnly) throws Exception {
        RWTransactionRef t = TransactionContext.retrieveWrite();
        
        final SQLNotebook preExisting = getMandatoryUnsafe(nbk.projectKey, nbk.id);

        // The diff must be computed before sqlNotebooksDAO.save below overwrites the stored
        // version it compares against.
        TaggableObjectDiffService.TaggableObjectsDiff diff =  colaborativeMetadataDiffService.diff(preExisting, nbk, t.getUser().getIdentifier());
        
        taggableObjectsService.handleUpdate(nbk, preExisting);
        // The policy hook gets its own fresh read of the stored notebook as the previous object,
        // and the incoming notebook as the new one.
        customPolicyHooksRegistry.onPreObjectSave(t.getUser(), getOrNull(nbk.projectKey, nbk.id), nbk);

        // Cleanup for removed cells runs before the save, still inside the caller's write
        // transaction.
        handleDeletedCells(nbk, preExisting);
        
        sqlNotebooksDAO.save(nbk);
        
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", nbk.name);

        if (diff.metadataChanged()) {
            colaborativeMetadataDiffService.publishAfterTransaction(diff);
        }           
        if (!summaryOnly) {
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK,
                    nbk.projectKey, nbk.id, t.getUser(), TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_EDIT).withDetails(details));    
        }
        
        // Tags are registered with the tagging service after the save, whatever the value of
        // summaryOnly.
        taggingService.onObjectSaved(nbk.projectKey, nbk.tags);
        return nbk;
    }

    /**
     * A cell is deleted when its id is in the stored notebook but not in the one being saved. For
     * example, stored cells {a, b, c} and saved cells {a, c, d} give the deleted set {b}. New
     * cells such as d need no handling here. For each deleted id, the method removes (or schedules
     * removal of) the cell's result files, drops the cell's explore script and chart, and deletes
     * its assistant conversations.
     */
    private void handleDeletedCells(SQLNotebook notebookToSave, SQLNotebook preExisting) throws IOException {
        TransactionContext.assertAttachedRWTransaction();
        var savedCellIds = notebookToSave.cells.stream().map(cell->cell.id).collect(Collectors.toSet());
        var deletedCellIds = preExisting.cells.stream().map(cell->cell.id).filter(Predicate.not(savedCellIds::contains)).collect(Collectors.toSet());
        // Most saves do not remove cells, and this early return skips every side effect below for
        // them.
        if (deletedCellIds.isEmpty()) {
            return;
        }
        logger.info("Handle deletion of cells: " + deletedCellIds + " in notebook " + notebookToSave.id);
        for (String cellId : deletedCellIds) {
            sqlNotebookResultsFilesService.executeOrScheduleDeleteCell(notebookToSave.projectKey, notebookToSave.id, cellId);
        }
        
        // Explore parameters are rewritten only when they already exist, so removing cells never
        // creates an empty explore file.
        var optionalExploreParams = sqlNotebooksDAO.readResultExploreParams(notebookToSave.projectKey, notebookToSave.id, false);
        if  (optionalExploreParams.isPresent()) {
            var exploreParams = optionalExploreParams.get();
            for (String cellId: deletedCellIds) {
                exploreParams.deleteCell(cellId);
            }
            sqlNotebooksDAO.writeResultExploreParams(notebookToSave.projectKey, notebookToSave.id, exploreParams);
        }
        
        for (String cellId: deletedCellIds) {
            sqlAssistantService.deleteCellConversations(notebookToSave.projectKey, notebookToSave.id, cellId);
        }
        logger.info("Done deleting cells");
    }

    public String createForDataset(AuthCtx user, String projectKey, String datasetSmartName, ConnectionsDAO.@Nullable VirtualConnectionType connType, String name) throws Exception {
        DatasetLocUtils.DatasetLoc loc = DatasetLocUtils.resolveSmart(projectKey, datasetSmartName);
        SerializedDataset sd = datasetsDAO.getMandatoryUnsafe(loc);
        String notName;
        if (StringUtils.isNotBlank(name)) {
            notName = name;
        } else {
            notName = user.getIdentifier() + "'s notebook on " + datasetSmartName;    
        }
        
        String connectionName;
        if (connType == null) {
            if (!DatasetInspector.isSQLAble(user, sd)) {
                throw new Exception("Dataset " + datasetSmartName + " is not SQL(-like): " + sd.type);
            }
            if (DatasetInspector.isSQL(sd)) {
                connectionName = DatasetInspector.getDSSConnectionForPureSQL(user, sd).name;
            } else {
                // SQL-able but not pure SQL
                connectionName = DatasetInspector.getSQLConnectionNameForSQLAbleDatasetOrHive(user, sd);
            }       
        } else {
            Preconditions.checkArgument(DatasetInspector.canHiveTable(sd), "Dataset is not HDFS/Hive");
            String hiveDb = HiveSchemaHandler.getResolvedHiveDatabaseFromDataset(Dataset.fromSerialized(sd),  true);
            Preconditions.checkArgument(StringUtils.isNotBlank(hiveDb), "No Hive database has been set on this dataset's connection");
            connectionName = "@virtual(" + connType.getId() +  "):" + hiveDb;
        }
        
        // analyzedDataset stores the dataset's smart name as seen from projectKey, so a dataset in
        // the same project is stored without a project prefix.
        return create(user, projectKey, connectionName, notName, loc.getSmartName(projectKey));
    }
    
    /**
     * The read transaction covers only the notebook lookup; the history files are read after it
     * closes. Every query's SQL is expanded in place. futureId is cleared unless the caller asks
     * to keep it, so callers that drop it cannot use the returned entries to reach the running
     * futures.
     */
    public Map<String, List<SQLNotebookQuery>> getHistory_NT(String projectKey, String notebookId, boolean keepFutureIdInHistory) throws IOException {
        SQLNotebook notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            notebook = getMandatoryUnsafe(projectKey, notebookId);
        }
        Map<String, List<SQLNotebookQuery>> history = sqlNotebookResultsFilesService.readAllHistory_NT(notebook);
        history.values().forEach(queries -> queries.forEach(SQLNotebookQuery::expandSql));
        if (!keepFutureIdInHistory) {
            history.values().forEach(queries -> queries.forEach(query -> query.futureId = null));
        }
        return history;
    }

    /**
     * A cell with no history file yields an empty mutable list instead of null. Unlike
     * getHistory_NT, this method does not expand the queries' SQL.
     */
    public List<SQLNotebookQuery> getCellHistory_NT(String projectKey, String notebookId, String cellId, boolean keepFutureInHistory) throws IOException {
        List<SQLNotebookQuery> cellHistory = sqlNotebookResultsFilesService.readCellHistory_NT(projectKey, notebookId, cellId);
        if (cellHistory == null) {
            return Lists.newArrayList();
        }
        if  (!keepFutureInHistory) {
            cellHistory.forEach(query -> query.futureId = null);
        }
        return cellHistory;
    }
    
    public SQLNotebookResultsFilesService.StatusFile getStatus_NT(String projectKey, String notebookId) throws IOException {
        SQLNotebook notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            notebook = getMandatoryUnsafe(projectKey, notebookId);
        }
        return sqlNotebookResultsFilesService.readStatus_NT(notebook);
    }
    
    /** Sets the history, aborting any query that's no longer in it */
    public void setHistory_NT(AuthCtx authCtx, String projectKey, String id, Map<String, List<SQLNotebookQuery>> history) throws Exception {
        // The caller's history map is normalized in place. Cells of the notebook missing from the
        // map are added with a null list, which means none of their queries is kept. Keys that are
        // not cells of the notebook are removed. For example, notebook cells {a, b}, incoming {a:
        // [q1], z: [q9]} and stored {a: [q1, q2], b: [q3]} give the retained sets a: {q1} and b:
        // {}. Queries q2 and q3 are aborted and deleted, and q1 is upserted again.
        logger.infoV("Editing history for nbk: %s/%s", projectKey, id);
        SQLNotebook notebook;
        try (Transaction ignored = transactionService.beginRead()) {
            notebook = getMandatoryUnsafe(projectKey, id);
        }
        
        // Only the notebook's current cells are considered; history stored for cells no longer in
        // the notebook is left alone by this method.
        Set<String> notebookCellIds = notebook.cells.stream().map(cell -> cell.id).collect(Collectors.toSet());
        
        Map<String, List<SQLNotebookQuery>> existingHistory = new HashMap<>();
        
        for (String cellId: notebookCellIds) {
            existingHistory.put(cellId, sqlNotebookResultsFilesService.readCellHistory_NT(projectKey, id, cellId));
        }

        logger.infoV("Got history for nbk: %s/%s", projectKey, id);
        
        // Filling in missing cells with null means a cell left out of the request loses its whole
        // stored history.
        notebookCellIds
                .stream()
                .filter(cellId -> !history.containsKey(cellId))
                .forEach(cellId -> history.put(cellId, null));

        history.keySet().removeIf(cellId -> !notebookCellIds.contains(cellId));
        
        // Queries are matched by id only; an incoming entry whose fields differ but whose id
        // matches a stored one counts as retained and is upserted over it.
        Map<String, Set<String>> retainedQueryIdsPerCell = new HashMap<>();
        for (String cellId: notebookCellIds) {
            var cellHistory = history.get(cellId);
            retainedQueryIdsPerCell.put(cellId, cellHistory != null ? cellHistory.stream().map(q -> q.id).collect(Collectors.toSet()) : new HashSet<>());
        }
        
        // Aborts happen before the write transaction opens, so a long abort does not hold the
        // transaction. tryAbort_NT swallows failures, so one query that cannot be aborted does not
        // stop the edit.
        for (String cellId: notebookCellIds) {
            existingHistory.get(cellId).stream().filter(q -> !retainedQueryIdsPerCell.get(cellId).contains(q.id)).forEach(q -> tryAbort_NT(projectKey, id, cellId, q.id));
        }
        
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            for (String cellId : notebookCellIds) {
                // remove the queries of this cell that are not retained
                if (existingHistory.containsKey(cellId)) {
                    for (SQLNotebookQuery rmq: existingHistory.get(cellId)) {
                        if (!retainedQueryIdsPerCell.get(cellId).contains(rmq.id)) {
                            sqlNotebookResultsFilesService.executeOrScheduleDeleteQuery(projectKey, id, cellId, rmq.id);
                        }
                    }
                }
                // Every retained entry is upserted again with its incoming content, which is how
                // edits to surviving entries are persisted.
                var cellHistory = history.get(cellId);
                if (cellHistory != null) {
                    for (SQLNotebookQuery newHistoryEntry: cellHistory) {
                        sqlNotebookResultsFilesService.executeOrScheduleUpsertQueryWithRetention(projectKey, id, cellId, newHistoryEntry);    
                    }
                }
            }
            JsonObject details = new JsonObject();
            details.addProperty("objectDisplayName", notebook.name);
            details.addProperty("text", "Edited history");
            // The event is queued inside the transaction so that it goes out once the commit below
            // has run.
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, projectKey,
                    id, authCtx, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_EDIT).withDetails(details));
            logger.info("Edited execution history in SQL notebook");
            rwt.commit("Edited execution history in SQL notebook", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
   
    /**
     * The notebook is read only to get its display name for the event. The query is aborted before
     * the write transaction opens, then its history entry and result are removed or scheduled for
     * removal.
     */
    public void removeQuery_NT(AuthCtx liu, String projectKey, String notebookId, String cellId, String queryId) throws Exception {
        SQLNotebook notebook;
        try (Transaction t = transactionService.beginRead()) {
            notebook = getMandatoryUnsafe(projectKey, notebookId);
        }
        
        tryAbort_NT(projectKey, notebookId, cellId, queryId);
        
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(liu)) {
            logger.info("Remove query from history" + queryId);
            sqlNotebookResultsFilesService.executeOrScheduleDeleteQuery(projectKey, notebookId, cellId, queryId);
            JsonObject details = new JsonObject();
            details.addProperty("objectDisplayName", notebook.name);
            details.addProperty("text", "Removed query");
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, projectKey, notebookId, liu, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_EDIT).withDetails(details));
            rwt.commit("Removed query from SQL notebook", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }
    }
    
    /**
     * Same as the five-argument form with numRunsToRetain 0, which clears every selected query.
     */
    public void clearHistory_NT(AuthCtx liu, String projectKey, String notebookId, @Nullable String cellId) throws Exception {
        clearHistory_NT(liu, projectKey, notebookId, cellId, 0);
    }
    
    /**
     * With cellId null, every cell of the notebook is cleared; otherwise only that cell is, and an
     * unknown cell id is rejected with an error. Queries to delete are gathered first, then
     * aborted outside any transaction, then deleted inside one write transaction. The edit event
     * is queued after that transaction has been committed and closed.
     */
    public void clearHistory_NT(AuthCtx liu, String projectKey, String notebookId, @Nullable String cellId, int numRunsToRetain) throws Exception {
        logger.infoV("Clearing history for nbk: %s/%s", projectKey, notebookId);
        Map<String, List<SQLNotebookQuery>> historyToClear = new HashMap<>();
        
        SQLNotebook notebook;
        try (Transaction t = transactionService.beginRead()) {
            notebook = getMandatoryUnsafe(projectKey, notebookId);
        }
        var notebookCellIds = notebook.cells.stream().map(cell -> cell.id).collect(Collectors.toSet());
        
        if (cellId != null && !notebookCellIds.contains(cellId)) {
            throw ErrorContext.iaef("Cell id '%s' not found in notebook", cellId);
        }
        
        // Reading only the selected cell's history keeps other cells out of historyToClear, so the
        // abort and delete loops below never touch them.
        for (String notebookCellId : notebookCellIds) {
            if (cellId != null) { //clearing only one cell history
                if (!notebookCellId.equals(cellId)) {
                    continue;   
                }
            }
            
            historyToClear.put(notebookCellId, sqlNotebookResultsFilesService.readCellHistory_NT(projectKey, notebookId, notebookCellId));
        }
        
        logger.infoV("Got history for nbk: %s/%s", projectKey, notebookId);
       
        // With numRunsToRetain n greater than 0, each cell keeps its n most recent runs by runOn.
        // For example, 5 runs and n = 2: the list is sorted oldest first and subList(0, 3) selects
        // the three oldest for deletion. A cell with n runs or fewer has its list emptied, so
        // nothing of it is deleted.
        if (numRunsToRetain > 0) {
            // keep the most recent runs of each cell out of the queries to clear
            for (String historyCellId: historyToClear.keySet()) {
                List<SQLNotebookQuery> cellHistoryToClear = historyToClear.get(historyCellId);
                if (cellHistoryToClear.size() <= numRunsToRetain) {
                    cellHistoryToClear.clear();
                    continue;
                }
                // Sorting ascending by runOn puts the newest runs at the end, which subList then
                // leaves out.
                cellHistoryToClear.sort(Comparator.comparingLong((q) -> q.runOn));
                historyToClear.put(historyCellId, cellHistoryToClear.subList(0, cellHistoryToClear.size()-numRunsToRetain));
            }
        }
        
        // Every query being removed is aborted first, so no thread keeps running for an entry
        // whose history is gone.
        for (String historyCellId: historyToClear.keySet()) {
            for (SQLNotebookQuery q : historyToClear.get(historyCellId)) {
                tryAbort_NT(projectKey, notebookId, historyCellId, q.id);
            }
        }
        
        try (RWTransaction rwt = transactionService.beginWriteAsLoggedInUser(liu)) {
            for (String historyCellId : historyToClear.keySet()) {
                for (SQLNotebookQuery q: historyToClear.get(historyCellId)) {
                    sqlNotebookResultsFilesService.executeOrScheduleDeleteQuery(projectKey, notebookId, historyCellId, q.id);
                }
            }
            logger.info("Cleared execution history in SQL notebook");
            rwt.commit("Cleared execution history in SQL notebook", 60000L, MinimalRWTransaction.TransactionGitCommitPolicy.IF_NOT_ALL_EXPLICIT);
        }

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", notebook.name);
        details.addProperty("text", "Cleared history");
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, projectKey, notebookId, liu, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_EDIT).withDetails(details));
    }
    
    /**
     * Explore script and chart settings are stored once per notebook, with entries keyed by cell
     * id. A notebook with no stored explore file yields a fresh default object, so these getters
     * do not fail on missing data.
     */
    public SerializedShakerScript getExploreScript(String projectKey, String notebookId, String cellId) throws Exception {
        return getExploreParams(projectKey, notebookId).getExploreScript(cellId);
    }
    public SQLNotebookResultExploreParams.ChartParams getExploreChart(String projectKey, String notebookId, String cellId) throws Exception {
        return getExploreParams(projectKey, notebookId).getExploreChart(cellId);
    }
    
    /**
     * The false flag is passed as is to the DAO; the same value is used in handleDeletedCells.
     */
    private SQLNotebookResultExploreParams getExploreParams(String projectKey, String notebookId) throws IOException {
        return sqlNotebooksDAO.readResultExploreParams(projectKey, notebookId, false).orElseGet(SQLNotebookResultExploreParams::new);
    }
    
    /**
     * Read-modify-write of the whole explore object: only this cell's script changes, but the full
     * file is rewritten. Two concurrent calls for different cells can therefore overwrite each
     * other's changes.
     */
    public void saveExploreScript(String projectKey, String notebookId, String cellId, SerializedShakerScript exploreScript) throws IOException {
        SQLNotebookResultExploreParams exploreParams = getExploreParams(projectKey, notebookId);
        exploreParams.setScript(cellId, exploreScript);
        sqlNotebooksDAO.writeResultExploreParams(projectKey, notebookId, exploreParams);
    }
    
    /**
     * Same read-modify-write as saveExploreScript, applied to the cell's chart parameters.
     */
    public void saveExploreChart(String projectKey, String notebookId, String cellId, SQLNotebookResultExploreParams.ChartParams exploreChart) throws IOException {
        SQLNotebookResultExploreParams exploreParams = getExploreParams(projectKey, notebookId);
        exploreParams.setChartParams(cellId, exploreChart);
        sqlNotebooksDAO.writeResultExploreParams(projectKey, notebookId, exploreParams);
    }
    
    /**
     * The display name is captured before anything is removed, so the delete event can still carry
     * it. Removal order is: policy hook, assistant conversations, notebook definition through the
     * DAO, then result files (removed or scheduled), then the delete event.
     */
    public void delete(AuthCtx liu, String projectKey, String id) throws Exception {
        SQLNotebook nbk = sqlNotebooksDAO.getOrNull(projectKey, id);
        customPolicyHooksRegistry.onPreObjectDelete(liu, nbk);
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", nbk.name);
        sqlAssistantService.deleteNotebookConversations(projectKey, id);
        sqlNotebooksDAO.delete(projectKey, id);
        sqlNotebookResultsFilesService.executeOrScheduleDeleteNotebookResults(projectKey, id);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, projectKey, id, liu, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_DELETE).withDetails(details));
    }
   
    /**
     * Returns only the generated id. Id, version tags and final name are all set by the private
     * create.
     */
    public String create(AuthCtx u, String projectKey, String connection, String name, @Nullable String analyzedDataset) throws Exception {
        SQLNotebook notebook = new SQLNotebook();
        notebook.projectKey = projectKey;
        notebook.connection = connection;
        notebook.analyzedDataset = analyzedDataset;
        notebook.name = name;
        
        return create(u, notebook).id;
    }
    
    /**
     * The user's access to the target connection is checked before anything is built or written.
     * The name-builder is seeded with every existing notebook name in the project and then applied
     * to the requested name, or to "Untitled notebook" when that is blank. The policy hook gets
     * null as the previous object because nothing is stored yet. On an automation node, the
     * notebook is flagged automationLocal.
     */
    private SQLNotebook create(AuthCtx u, SQLNotebook notebook) throws DKUSecurityException, IOException, CodedException 
    {
        connectionsService.checkUserForConnection(u, notebook.connection);
        
        StringTransmogrifier stm = new StringTransmogrifier(" ");
        for (SQLNotebook head : list(notebook.projectKey)) {
            stm.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        
        // Ids come from the short random key generator; run uses a 12-character generator for
        // query ids instead.
        notebook.id = SecretKeyGenerator.generateSmall();
        notebook.creationTag = new VersionTag(u.getIdentifier());
        notebook.versionTag = new VersionTag(u.getIdentifier());
        if (StringUtils.isBlank(notebook.name)) {
            notebook.name = "Untitled notebook";
        }
        notebook.name = stm.transmogrify(notebook.name);

        if (ApplicationConfigurator.DSSNodeType.AUTOMATION == ApplicationConfigurator.getNodeType()) {
            notebook.automationLocal = true;
        }
        
        // Default custom fields are added before the policy hook, so the hook sees the notebook as
        // it will be saved.
        customFieldsService.enrichWithDefaultCustomFieldsForTaggableObject(notebook);
        customPolicyHooksRegistry.onPreObjectSave(u, null, notebook);

        sqlNotebooksDAO.save(notebook);
        
        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", notebook.name);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, notebook.projectKey,
                notebook.id, u, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_CREATE).withDetails(details));

        return notebook;
    }
    
    /**
     * Access is checked against the source notebook's connection, which the copy also uses. The
     * create event is published here rather than in copyInternal, and carries the requested name.
     * The stored name can differ from it after the name-builder has run.
     */
    public String copy(AuthCtx liu, String projectKey, String notebookId, String newNotebookName) throws Exception {
        SQLNotebook nbk = sqlNotebooksDAO.getMandatory(projectKey, notebookId);
        connectionsService.checkUserForConnection(liu, nbk.connection);
        String id = copyInternal(liu, nbk, newNotebookName);

        JsonObject details = new JsonObject();
        details.addProperty("objectDisplayName", newNotebookName);
        pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SQL_NOTEBOOK, 
                projectKey, id, liu, TaggableObjectChangedEvent.ActionType.SQL_NOTEBOOK_CREATE).withDetails(details));
        return id;
    }

    /**
     * Assigns a new id and fresh version tags, then carries over the connection, cells,
     * descriptions, tags and checklists. The cells, tags and checklists are shared object
     * references, not copied collections. analyzedDataset and recipeId are not carried over, so a
     * copy of a recipe-linked notebook is not linked to the recipe. Results are then copied or
     * scheduled for copying from the source notebook's id to the new one.
     */
    private String copyInternal(AuthCtx user, SQLNotebook nbk, String newNotebookName) throws Exception
    {
        StringTransmogrifier stm = new StringTransmogrifier(" ");
        // This seeds the name-builder from listUnsafe, whereas the private create uses list.
        for (SQLNotebook head : sqlNotebooksDAO.listUnsafe(nbk.projectKey)) {
            stm.addAlreadyTransmogrifiedAcceptDupes(head.name);
        }
        
        String id = SecretKeyGenerator.generateSmall();
        SQLNotebook newNbk = new SQLNotebook();
        newNbk.id = id;
        newNbk.creationTag = new VersionTag(user.getIdentifier());
        newNbk.versionTag = new VersionTag(user.getIdentifier());
        
        newNbk.projectKey = nbk.projectKey;
        newNbk.connection = nbk.connection;
        newNbk.cells = nbk.cells;
        newNbk.shortDesc = nbk.shortDesc;
        newNbk.description = nbk.description;
        newNbk.tags = nbk.tags;
        newNbk.checklists = nbk.checklists;
        if (StringUtils.isBlank(newNotebookName)) {
            newNotebookName = "Untitled notebook";
        }
        newNbk.name = stm.transmogrify(newNotebookName);
        
        // The policy hook gets the stored source notebook as the previous object and the new copy
        // as the object being saved.
        customPolicyHooksRegistry.onPreObjectSave(user, sqlNotebooksDAO.getOrNull(nbk.getProjectKey(), nbk.getId()), newNbk);
        sqlNotebooksDAO.copy(nbk, newNbk);
        sqlNotebookResultsFilesService.executeOrScheduleCopyResults(nbk.projectKey, nbk.id, newNbk.projectKey, newNbk.id);
       
        return id;
    }
    
    /**
     * Results are looked up by query id alone; no notebook or cell check is made here.
     */
    public QueryRunResult getHistoryResult(String projectKey, String notebookId, String qid) throws IOException {
        return sqlNotebookResultsFilesService.readResult_NT(projectKey, notebookId, qid);
    }
    
    /**
     * The timeline variants and list all go to the same DAO listing methods.
     */
    public List<SQLNotebook> listWithoutTimeline(String projectKey) throws IOException {
        return sqlNotebooksDAO.list(projectKey);
    }
    
    public List<SQLNotebook> listWithoutTimelineUnsafe(String projectKey) throws IOException {
        return sqlNotebooksDAO.listUnsafe(projectKey);
    }
    
    public List<SQLNotebook> list(String projectKey) throws IOException {
        return sqlNotebooksDAO.list(projectKey);
    }
    
    /**
     * Sets isRunning when any cell's status is RUNNING or NOT_STARTED, has a non-blank futureId,
     * and that future still has a live thread in FutureService. Status entries whose thread is
     * gone, for example after a restart, are ignored, so a stale RUNNING status does not mark the
     * notebook as running. A notebook with no cells, or with an empty status file, is left
     * unchanged.
     */
    public void enrichWithRunningStatus_NT(SQLNotebook notebook) throws IOException {
        if (notebook.cells.isEmpty()) {
            return;
        }
        SQLNotebookResultsFilesService.StatusFile statusFile = sqlNotebookResultsFilesService.readStatus_NT(notebook, true);
        if (statusFile.status == null || statusFile.status.isEmpty()) {
            return;
        }
        for (SQLNotebook.SQLNotebookCell cell : notebook.cells) {
            SQLNotebookResultsFilesService.CellStatus cellStatus = statusFile.status.get(cell.id);
            if (cellStatus == null) {
                continue;
            }
            // Returns on the first running cell, since a single one is enough to set the flag.
            if ((cellStatus.state == JobState.RUNNING || cellStatus.state == JobState.NOT_STARTED) && StringUtils.isNotBlank(cellStatus.futureId) && futureService.getThread(cellStatus.futureId) != null) {
                notebook.isRunning = true;
                return;
            }
        }
    }
    
    /**
     * Run a query, and saves it to history
     *
     */
    public synchronized SQLNotebooksDAO.StartedQuery run(String projectKey, String notebookId, String cellId, SQLNotebookQuery q,
            boolean fullCount, AuthCtx user) throws Exception
    {
        // Checked before any transaction or thread work, so a malformed request fails without side
        // effects.
        if (q.mode == null) {
            throw ErrorContext.iae("Query mode is undefined");
        }
        String sql;
        String notebookName;
        
        // The read transaction covers only notebook loading, variable expansion and the connection
        // check. The future is started after it closes.
        try (Transaction ignored = transactionService.beginRead()) {
            SQLNotebook notebook = sqlNotebooksDAO.getMandatoryUnsafe(projectKey, notebookId);
            // A query without querySettings falls back to LEGACY_UNQUOTED expansion.
            SQLNotebookQuery.VariableExpansionMode variableExpansionMode = q.querySettings != null ? q.querySettings.variableExpansionMode : SQLNotebookQuery.VariableExpansionMode.LEGACY_UNQUOTED;
            
            // Legacy unquoted expansion takes dataset variables from all connections
            if (variableExpansionMode == SQLNotebookQuery.VariableExpansionMode.LEGACY_UNQUOTED) {
                // Within run, LEGACY_UNQUOTED is always widened here, so datasets on any
                // connection contribute variables. The narrower form is reached only through
                // getAllNotebookVariables_T and the other expansion entry points.
                variableExpansionMode = SQLNotebookQuery.VariableExpansionMode.LEGACY_UNQUOTED_ALL_CONNECTIONS;
            }
            
            // Variables are resolved against the query's own connection, not the notebook's
            // connection.
            VariablesContext vc = getProjectVariablesContext_T(projectKey, notebookId, q.connection, variableExpansionMode, user);
            sql = q.getExpandedSql(vc);
            notebookName = notebook.name;
            
            // This check runs after variable expansion but before the query id is set or any
            // thread is created, so a refused query leaves no history entry.
            connectionsService.checkUserForConnection(user, q.connection);
        }
        
        // Each run, including a rerun of an existing entry, gets a new 12-character id, so it is
        // stored as a new history entry.
        q.id = SecretKeyGenerator.generate(12);
        // The hash covers the connection plus the expanded SQL. For example, connection "c" and
        // SQL "SELECT 1" hash the string "cSELECT 1", so the same text under different variable
        // values hashes differently.
        q.hash = DigestUtils.md5Hex(q.connection + sql);
        // runOn is the base for runIn, computed when the thread finishes, and the sort key for
        // clearHistory_NT retention.
        q.runOn = System.currentTimeMillis();
        q.runBy = user.getIdentifier();
        q.state = JobState.RUNNING;
        SQLQueryFutureThread qft;
        // Only SQL and HIVE modes have a thread implementation; any other mode throws an Error
        // here. The cast requires the caller's context to be a DSSAuthCtx.
        if (q.mode == SQLNotebookQuery.QueryMode.SQL || q.mode == SQLNotebookQuery.QueryMode.HIVE) {
            qft = new SQLQueryFutureThread((DSSAuthCtx) user, projectKey, notebookId, cellId, q, sql, sqlNotebooksDAO, notebookName, fullCount);
        } else {
            throw new Error("Unreachable (mode==" + q.mode + ")");
        }
        
        SQLNotebooksDAO.StartedQuery sq = new SQLNotebooksDAO.StartedQuery();
        sq.toAddtoHistory = q;
        
        /* Hold the thread's lock so that the query is added to the history before the thread
         * can write its own updates for it.
         */
        synchronized (qft.lock) {
            // The thread's execute blocks on the same lock, so it cannot write its final state
            // until the RUNNING entry below, with its futureId, has been stored. The stored
            // futureId is what abort_NT and getProgressStatus_NT later use to find the thread.
            sq.toAddtoHistory.futureId = futureService.runFuture(qft, 0, new TypeToken<FutureResponse<Void>>() {}).jobId;
            sqlNotebookResultsFilesService.upsertQueryWithRetention_NT(projectKey, notebookId, cellId, sq.toAddtoHistory);
        }
        
        return sq;
    }

    /**
     * Starts from the project's variables and adds each dataset variable in scope. Each dataset
     * value is expanded against the context as filled so far before being added, so it can
     * reference project variables and dataset variables added before it.
     */
    private VariablesContext getProjectVariablesContext_T(String projectKey, String notebookId, String notebookConnection, SQLNotebookQuery.VariableExpansionMode variableExpansionMode, 
            AuthCtx authCtx) throws IOException, DKUSecurityException {
        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        addDatasetVariablesInScope_T(authCtx, projectKey, notebookId, notebookConnection, variableExpansionMode, (key, value) -> {
            String expandedValue = variablesContext.expand(value);
            variablesContext.add(key, expandedValue);
        });
        return variablesContext;
    }

    /**
     * Returns a plain map of project variables plus dataset variables for the notebook's own
     * connection. Dataset values are expanded against the project context only, because the
     * callback writes into the map and not into variablesContext.
     */
    public Map<String, String> getAllNotebookVariables_T(String projectKey, String notebookId, SQLNotebookQuery.VariableExpansionMode variableExpansionMode, AuthCtx authCtx) throws IOException, DKUSecurityException {
        VariablesContext variablesContext = variablesService.getForProject(projectKey);
        Map<String, String> variables = new HashMap<>(variablesContext.getAllVariables());
        SQLNotebook notebook = getMandatoryUnsafe(projectKey, notebookId);
        addDatasetVariablesInScope_T(authCtx, projectKey, notebookId, notebook.connection, variableExpansionMode, (key, value) -> {
            String expandedValue = variablesContext.expand(value);
            variables.put(key, expandedValue);
        });
        return variables;
    }
    
    /**
     * Uses the notebook's connection, not a query's, and passes true to expandAllowUnresolved, so
     * unknown references in expr do not cause a failure.
     */
    public String expandExpressionAllowUnresolvedWithNotebookContext_T(String projectKey, String notebookId, SQLNotebookQuery.VariableExpansionMode variableExpansionMode, String expr, AuthCtx authCtx) throws IOException, DKUSecurityException {
        SQLNotebook notebook = getMandatoryUnsafe(projectKey, notebookId);
        VariablesContext variablesContext = getProjectVariablesContext_T(projectKey, notebookId, notebook.connection, variableExpansionMode, authCtx);
        return variablesContext.expandAllowUnresolved(expr, true);
    }
    
    /**
     * Chooses how dataset variables are produced for the given mode. SQL_RECIPE_COMPATIBLE uses
     * DatasetVariablesUtils for the notebook's connection. The two legacy modes add raw table
     * names, either for the notebook's connection or for every connection. Any other mode adds no
     * dataset variables.
     */
    private void addDatasetVariablesInScope_T(AuthCtx authCtx, String projectKey, String notebookId, String notebookConnection, SQLNotebookQuery.VariableExpansionMode variableExpansionMode, VariableScope variableScope) throws IOException, DKUSecurityException {
        switch (variableExpansionMode) {
            case SQL_RECIPE_COMPATIBLE:
                addQuotedDatasetVariablesInScope_T(authCtx, projectKey, notebookId, notebookConnection, variableScope);
                break;
            case LEGACY_UNQUOTED:
                addLegacyDatasetVariablesInScope_T(projectKey, notebookConnection, false, variableScope);
                break;
            case LEGACY_UNQUOTED_ALL_CONNECTIONS:
                addLegacyDatasetVariablesInScope_T(projectKey, notebookConnection, true, variableScope);
                break;
            default:
                break;
        }
    }

    /**
     * SQL datasets with a non-blank table contribute "tbl:<name>", plus "catalog:<name>" and
     * "schema:<name>" when those are set. For example, dataset "orders" with table "ORD" and
     * schema "S" yields tbl:orders=ORD and schema:orders=S. Hive-capable datasets contribute tbl:,
     * catalog: and "db:" from their resolved Hive table. A dataset whose resolution throws is
     * logged and skipped, so one broken dataset does not block the query.
     */
    private void addLegacyDatasetVariablesInScope_T(String projectKey, String notebookConnection, boolean includeAllConnections, VariableScope variableScope) throws IOException {
        for (SerializedDataset dataset: datasetsDAO.listUnsafe(projectKey)) {
            try {
                if (dataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig) {
                    // Add sql datasets in scope
                    AbstractSQLDatasetHandler.AbstractSQLConfig config = dataset.getParamsAs(AbstractSQLDatasetHandler.AbstractSQLConfig.class);
                    // With includeAllConnections false, only datasets on the notebook's connection
                    // are in scope; Objects.equals also matches when both connections are null.
                    boolean shouldAddDatasetVariablesInScope = includeAllConnections || (Objects.equals(notebookConnection, config.connection));
                    if (shouldAddDatasetVariablesInScope && StringUtils.isNotBlank(config.table)) {
                        variableScope.addVariableInScope("tbl:" + dataset.name, config.table);
                        if (StringUtils.isNotBlank(config.catalog)) {
                            variableScope.addVariableInScope("catalog:" + dataset.name, config.catalog);
                        }
                        if (StringUtils.isNotBlank(config.schema)) {
                            variableScope.addVariableInScope("schema:" + dataset.name, config.schema);
                        }
                    }
                } else if (DatasetInspector.canHiveTable(dataset)) {
                    String datasetConnection = dataset.getParams().getConnection();
                    boolean shouldAddDatasetVariablesInScope = includeAllConnections || (Objects.equals(notebookConnection, datasetConnection));
                    if (shouldAddDatasetVariablesInScope) {
                        SQLUtils.SQLTable datasetHiveTable = HiveSchemaHandler.getResolvedHiveTableRefFromDataset(Dataset.fromSerializedUnsafe(dataset));
                        variableScope.addVariableInScope("tbl:" + dataset.name, datasetHiveTable.getTable());
                        if (StringUtils.isNotBlank(datasetHiveTable.getCatalog())) {
                            variableScope.addVariableInScope("catalog:" + dataset.name, datasetHiveTable.getCatalog());
                        }
                        if (StringUtils.isNotBlank(datasetHiveTable.getSchemaNullIfBlank())) {
                            // Hive tables expose their schema under the "db:" prefix
                            variableScope.addVariableInScope("db:" + dataset.name, datasetHiveTable.getSchemaNullIfBlank());
                        }
                    }
                }
            } catch(Exception e) {
                logger.warn("Failed to resolve SQL variables for dataset: " + dataset.getFullName(), e);
            }
        }
    }

     /**
      * Only SQL or Hive-capable datasets on exactly the notebook's connection contribute. Variable
      * names and values come from DatasetVariablesUtils, the same source the
      * "SQL_RECIPE_COMPATIBLE" mode name refers to. As in the legacy variant, per-dataset failures
      * are logged and skipped.
      */
     private void addQuotedDatasetVariablesInScope_T(AuthCtx authCtx, String projectKey, String notebookId, String notebookConnection, VariableScope variableScope) throws IOException, DKUSecurityException {
        for (SerializedDataset serializedDataset : datasetsDAO.listUnsafe(projectKey)) {
            try {
                if ((serializedDataset.getParams() instanceof AbstractSQLDatasetHandler.AbstractSQLConfig || DatasetInspector.canHiveTable(serializedDataset)) && Objects.equals(notebookConnection, serializedDataset.getParams().getConnection())) {
                    Dataset dataset = Dataset.fromSerializedUnsafe(serializedDataset);
                    for (Map.Entry<String, String> entry: DatasetVariablesUtils.getSQLVariablesForDataset(new DatasetVariablesUtils.DatasetVariableUsageContext(authCtx, dataset, "SQL notebook " + notebookId)).entrySet()) {
                        variableScope.addVariableInScope(entry.getKey(), entry.getValue());
                    }
                }
            } catch(Exception e) {
                logger.warn("Failed to resolve SQL variables for dataset: " + serializedDataset.getFullName(), e);
            }
        }
    }

    // The payload targets link the future to the notebook it runs for
    public static FuturePayload buildFuturePayload(String projectKey, String notebookId, String notebookName, SQLNotebookQuery query) {
        // The single target carries the query mode name, and its type is SQL_NOTEBOOK.
        FuturePayload fp = new FuturePayload();
        fp.action = "run_sql";
        fp.targets.add(new FuturePayload.FuturePayloadTarget(projectKey, notebookId, notebookName, query.mode.name(), ITaggingService.TaggableType.SQL_NOTEBOOK.name()));
        fp.displayName = "Notebook SQL query: " + projectKey + " / " + notebookName;
        return fp;
    }
    
    /**
     * Runs in one write transaction. It finds or creates the notebook linked to the recipe, and
     * when it creates one it also stores the notebook id in the recipe's parameters. The recipe
     * code is appended as a new cell only when it differs from the last cell's code, and the
     * transaction is committed only in that case. The new cell's name holds the recipe name and
     * the current UTC time in RFC 1123 format.
     */
    public SQLNotebook getOrCreateForSQLRecipe(AuthCtx authCtx, SerializedRecipe recipe, String recipeCode) throws Exception {
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            SQLNotebook notebook = getAssociatedNotebookOrNull(recipe);
            if (notebook == null) {
                notebook = createAssociatedNotebook(authCtx, recipe);
                addAssociatedNotebook(authCtx, recipe, notebook.id);
            }
            if (shouldAddCell(recipeCode, notebook)) {
                addCell(notebook, String.format("Created from '%s' recipe on %s", recipe.name, LocalDateTime.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)), recipeCode);
                t.commitV("Created query from recipe '%s' in notebook '%s'", recipe.name, notebook.name);
            }
            return notebook;
        }
    }

    /**
     * An empty notebook always gets the cell. Otherwise the last cell's code is trimmed and
     * compared with recipeCode, which is not trimmed. For example, a last cell "SELECT 1 " against
     * recipe code "SELECT 1" counts as equal, so no duplicate cell is added.
     */
    private boolean shouldAddCell(String recipeCode, SQLNotebook notebook) {
        if (notebook.cells.isEmpty()) {
            return true;
        }
        var latestCell = notebook.cells.get(notebook.cells.size() - 1);
        return !Objects.equals(StringUtils.trim(latestCell.code), recipeCode);
    }

    /**
     * analyzedDataset is set only when the recipe has exactly one source dataset; with zero or
     * several it stays null. The connection is the recipe's main connection, and the notebook is
     * tagged "recipe-editor" and goes through the normal create path, including its connection
     * check.
     */
    private SQLNotebook createAssociatedNotebook(AuthCtx authCtx, SerializedRecipe recipe) throws Exception {
        var sourceDatasets = SQLQueryRecipeUtils.getSourceDatasets(recipe);
        String sourceDataset = sourceDatasets.size() == 1 ? sourceDatasets.get(0).getFullName() : null;
        String recipeMainConnection = SQLQueryRecipeUtils.getMainConnection(recipe, authCtx);
        SQLNotebook notebook = new SQLNotebook();
        notebook.projectKey = recipe.projectKey;
        notebook.connection = recipeMainConnection;
        notebook.analyzedDataset = sourceDataset;
        notebook.name = "notebook editor for " + recipe.name;
        notebook.recipeId = recipe.getId();
        notebook.tags.add("recipe-editor");
        return create(authCtx, notebook);
    }

    /**
     * Writes the notebook id into the recipe's SQL parameters and saves the recipe through
     * RecipeSaveService, so that getAssociatedNotebookOrNull finds the notebook next time.
     */
    private void addAssociatedNotebook(AuthCtx authCtx, SerializedRecipe recipe, String notebookId) throws IOException, DKUSecurityException, CodedException {
        SQLQueryRecipeMeta.SQLQueryRecipeParams recipeParams = recipe.getParamsAs(SQLQueryRecipeMeta.SQLQueryRecipeParams.class);
        recipeParams.sqlNotebookId = notebookId;
        recipeSaveService.save(authCtx, recipe.projectKey, recipe, null);
    }
    
    /**
     * New cells use SQL_RECIPE_COMPATIBLE expansion, so their variables resolve through the same
     * path as addQuotedDatasetVariablesInScope_T. The save is not summary-only, so it also
     * publishes an edit event and runs deleted-cell handling.
     */
    private void addCell(SQLNotebook notebook, String cellName, String sqlQuery) throws Exception {
        SQLNotebook.SQLNotebookCell notebookCell = new SQLNotebook.SQLNotebookCell();
        notebookCell.id = SecretKeyGenerator.generate(12);
        notebookCell.code = sqlQuery;
        notebookCell.name = cellName;
        notebookCell.querySettings.variableExpansionMode = SQLNotebookQuery.VariableExpansionMode.SQL_RECIPE_COMPATIBLE;
        notebook.cells.add(notebookCell);
        save(notebook, false);
    }

    /**
     * A recipe without a notebook id yields null. A stale id pointing to a deleted notebook also
     * yields null, through getOrNull, which leads the caller to create a new notebook.
     */
    private SQLNotebook getAssociatedNotebookOrNull(SerializedRecipe recipe) throws IOException {
        String notebookId = recipe.getParamsAs(SQLQueryRecipeMeta.SQLQueryRecipeParams.class).sqlNotebookId;
        if (StringUtils.isBlank(notebookId)) {
            return null;
        }
        return getOrNull(recipe.projectKey, notebookId);
    }

    /**
     * The notebook is looked up by the recipe's old name in recipeId and updated to the new name.
     * The save is summary-only, so no edit event is published.
     */
    public void updateNotebookForRecipeRenaming(String projectKey, String oldRecipeName, String newRecipeName) throws Exception {
        SQLNotebook notebook = getNotebookForAssociatedRecipe(projectKey, oldRecipeName);
        if (notebook != null) {
            notebook.recipeId = newRecipeName;
            save(notebook, true);
        }
    }

    /**
     * Linear scan over the project's notebooks, returning the first whose recipeId equals
     * recipeName. Notebooks with a null recipeId never match, because equals is called on
     * recipeName.
     */
    private SQLNotebook getNotebookForAssociatedRecipe(String projectKey, String recipeName) throws IOException {
        for (SQLNotebook entry : list(projectKey)) {
            if (recipeName.equals(entry.recipeId)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Swaps the "recipe-editor" tag for "deleted-recipe-editor" and clears recipeId, so the
     * notebook stays but no longer matches any recipe. The new tag is registered explicitly before
     * the save.
     */
    public void updateNotebookForRecipeDeletion(String projectKey, String name) throws Exception {
        SQLNotebook sqlNotebook = getNotebookForAssociatedRecipe(projectKey, name);
        if (sqlNotebook != null) {
            sqlNotebook.tags.remove("recipe-editor");
            sqlNotebook.tags.add("deleted-recipe-editor");
            sqlNotebook.recipeId = null;
            taggingService.onObjectSaved(projectKey, Lists.newArrayList("deleted-recipe-editor"));
            save(sqlNotebook, false);
        }
    }

    /**
     * The reverse of updateNotebookForRecipeDeletion: it restores the link and the "recipe-editor"
     * tag. A missing notebook is only logged, not treated as an error.
     */
    public void associateNotebookToRecipe(String projectKey, String notebookId, String recipeId) throws Exception {
        SQLNotebook sqlNotebook = getOrNull(projectKey, notebookId);
        if (sqlNotebook != null) {
            sqlNotebook.recipeId = recipeId;
            sqlNotebook.tags.remove("deleted-recipe-editor");
            sqlNotebook.tags.add("recipe-editor");
            taggingService.onObjectSaved(projectKey, Lists.newArrayList("recipe-editor"));
            save(sqlNotebook, false);
        } else {
            logger.warnV("SQL query recipe '%s' is linked to SQL notebook '%s' but it does not exist", recipeId, notebookId);
        }
    }

    /**
     * Inner class, so it uses the enclosing service's connectionTasksService, generalSettingsDAO
     * and sqlNotebookResultsFilesService. Its sqlNotebooksDAO field shadows the outer one. It runs
     * one query and then writes that query's final state and result to the history files. lock is
     * shared with run; runtime and cancelled are volatile because the aborter and the progress
     * reads touch them from other threads.
     */
    class SQLQueryFutureThread extends FutureThread<Void> {
        private String projectKey;
        private String notebookId;
        private String cellId;
        private SQLNotebookQuery query;
        private final String expandedSql;
        private QueryRunResult result;
        private boolean fullCount;
        private SQLNotebooksDAO sqlNotebooksDAO;
        private Object lock = new Object();
        private volatile SQLQueryRuntime runtime;
        private volatile boolean cancelled;
        private final FuturePayload futurePayload;
        
        public SQLQueryFutureThread(DSSAuthCtx user, String projectKey, String notebookId, String cellId, SQLNotebookQuery query, String expandedSql, SQLNotebooksDAO sqlNotebooksDAO, String notebookName, boolean fullCount) {
            super(user);
            this.projectKey = projectKey;
            this.notebookId = notebookId;
            this.cellId = cellId;
            this.query = query;
            this.expandedSql = expandedSql;
            this.sqlNotebooksDAO = sqlNotebooksDAO;
            this.fullCount = fullCount;
            futurePayload = buildFuturePayload(projectKey, notebookId, notebookName, query);
        }

        /**
         * Hive extra information is copied into a fresh map on every call while a runtime exists.
         * Before the runtime is created, the payload carries no extras.
         */
        @Override
        public FuturePayload getPayload() {
            Map<String, String> extras = runtime != null ? runtime.getExtraHiveInfo() : null;
            if (extras != null) {
                futurePayload.extras = Maps.newHashMap();
                futurePayload.extras.putAll(extras);
            }
            return futurePayload;
        }

        @Override
        public Void getResult() {
            return null;
        }

        @Override
        public double getDangerosity() {
            return 0;   
        }

        /**
         * The whole body holds lock, so it waits until run has stored the RUNNING history entry.
         * Any failure, including an Error, becomes a FAILED state with an error result. The
         * finally block always closes the runtime if one was created and persists the query state
         * and result.
         */
        public void execute() throws Exception {
            Thread.currentThread().setName("SQLNBK-" + query.id + "-" + Thread.currentThread().getId());
            /* See comment in run(..) above */
            synchronized (this.lock) 
            {
                QueryParams qp = new QueryParams();
                qp.querySettings = query.querySettings;
                qp.connection = query.connection;
                try {
                    qp.sql = expandedSql;
                    // Attaches compute resource usage to this thread for the notebook, before the
                    // connection slot is acquired and the query starts.
                    ComputeResourceUsageContext ctx = ComputeResourceUsageContext.forSQLNotebook(owner, projectKey, notebookId);
                    CurrentComputeResourceUsageContext.setInCurrentThread(ctx);
                    
                    // Reset so that the finally block and the aborter never see a runtime left by
                    // an earlier attempt.
                    runtime = null;
                    // Both resources are closed when the try ends: the running-query slot for the
                    // connection, and the abort hook that routes FutureService aborts to
                    // SQLQueryAborter while the query runs.
                    try (ConnectionTasksService.ACRunningSQLQuery acquired = connectionTasksService.acquireSQLQueryFromNobetook(owner.getIdentifier(), query.connection, projectKey, notebookId);
                         FutureAborter.AutoCloseableAbortHook aborting = FutureAborter.pushAutoCloseableHook(new SQLQueryAborter())) {
                        runtime = new SQLQueryRuntime(projectKey, qp, null, owner);
                        // With fullCount, -1 is passed instead of RESULTSET_LIMIT. The page
                        // fetched below still asks for at most RESULTSET_LIMIT rows.
                        runtime.init(fullCount ? -1 : RESULTSET_LIMIT);
                        
                        GeneralSettingsDAO.SoftHardLimit globalLimit = generalSettingsDAO.getUnsafeAutoTXN().limits.sqlNotebookResultSetBytes;
                        // A hard limit of -1 maps to Long.MAX_VALUE, so the page is then capped
                        // only by row count.
                        long maxByteSize = globalLimit.hard != -1 ? globalLimit.hard : Long.MAX_VALUE;
                        result = runtime.getPage(0, RESULTSET_LIMIT, maxByteSize, null);
                        
                        logger.info("Query done");
                        // An unsuccessful result after the aborter has run is reported as ABORTED
                        // with a fixed message; otherwise it is FAILED.
                        if (!result.success) {
                            if (cancelled) {
                                result.errorMessage = "Query has been cancelled";
                                query.state = JobState.ABORTED;
                            } else {
                                query.state = JobState.FAILED;
                            }
                        } else {
                            query.state = JobState.DONE;
                        }
                        // Duration since runOn was set in run, so it includes time spent waiting
                        // for the lock and the connection slot.
                        query.runIn = System.currentTimeMillis() - query.runOn;
                    }
                } catch (Throwable e) {
                    // The partial result is replaced with an error-only result. This also
                    // guarantees result is non-null when the finally block sets endedOn.
                    result = new QueryRunResult();
                    result.errorMessage = ExceptionUtils.getMessageWithCauses(e);
                    /* Keep the SQL-specific error details of the driver when there are some */
                    if (e instanceof SQLException) {
                        SQLException sqle = (SQLException) e;
                        result.apiError = new APIError(CodedSQLException.fromSQLExceptionWithoutWrapping(null, sqle), false);
                    } else {
                        result.apiError = new APIError(e, false);
                    }
                    query.state = JobState.FAILED;
                    logger.error("Query failed", e);
                } finally {
                    if (runtime != null) {
                        // The first argument tells the runtime whether the query ended in DONE.
                        runtime.close(query.state == JobState.DONE, false);
                    }
                    result.endedOn = System.currentTimeMillis();
                    try {
                        // Clear interrupts because we are going to do IO and don't want
                        // interruption exceptions everywhere
                        Thread.interrupted();
                        
                        // The history entry is updated before the result file is written. A
                        // failure in either write is only logged, so the entry can keep its
                        // earlier state if that write fails.
                        sqlNotebookResultsFilesService.upsertQueryWithRetention_NT(projectKey, notebookId, cellId, query);
                        sqlNotebookResultsFilesService.writeResult_NT(projectKey, notebookId, query.id, result);
                    } catch (Exception e) {
                        logger.error("Unexpected error", e);
                    }
                }
            }
        }

        public String getLogTail() {
            // Reads the volatile field once into a local, so the null check and the call use the
            // same runtime even if execute changes it meanwhile.
            SQLQueryRuntime rt = runtime;
            return rt != null ? rt.getLogTail() : null;
        }
        
        /**
         * Sets cancelled before calling cancel, so execute reports an unsuccessful result as
         * ABORTED. If the runtime does not exist yet, only the flag is set and a warning is
         * logged.
         */
        private class SQLQueryAborter implements Runnable {
            @Override
            public void run() {
                logger.info("Executing queryruntime cancel");
                SQLQueryRuntime rt = runtime;
                cancelled = true;
                if (rt != null) {
                    try {
                        rt.cancel();
                    } catch (SQLException e) {
                        logger.warn("Query cancel failed", e);
                    }
                } else {
                    logger.warn("Did not find runtime to cancel");
                }
            }
        }
    }
    
    /**
     * Abort a running query
     */
    public void abort_NT(String projectKey, String notebookId, String cellId, String qid) throws IOException, HProxyException {
        logger.infoV("Aborting pkey=%s nbk=%s cell=%s query=%s", projectKey, notebookId, cellId, qid);
        SQLNotebookQuery historyQ = sqlNotebookResultsFilesService.readQueryFromHistory_NT(projectKey, notebookId, cellId, qid);
        if (historyQ == null) {
            logger.info("Query is not in history, nothing to abort");
            return;
        }
        futureService.abort(historyQ.futureId);
    }
    
    /**
     * Swallows and logs every failure, so callers cleaning up history continue even when an abort
     * fails.
     */
    private void tryAbort_NT(String projectKey, String notebookId, String cellId, String queryId) {
        try {
            abort_NT(projectKey, notebookId, cellId, queryId);
        } catch (Exception e) {
            logger.error(String.format("Failed to abort query %s", queryId), e);
        }
    }
    
    /**
     * running is true only when the stored state is RUNNING and FutureService still has the
     * thread. A RUNNING entry whose thread is gone is reported as not running with no log tail.
     * The thread's own log tail replaces the default text when it is non-blank. Any state other
     * than RUNNING or DONE leaves logTail unset.
     */
    public SQLNotebooksDAO.ProgressStatus getProgressStatus_NT(String projectKey, String notebookId, String cellId, String qid) throws IOException, HProxyException {
        SQLNotebooksDAO.ProgressStatus hps = new SQLNotebooksDAO.ProgressStatus();
        hps.query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(projectKey, notebookId, cellId, qid);
        if (hps.query == null) {
            throw new IllegalArgumentException("Query not found in history ?? " + qid);
        }
        FutureThreadBase<?> thread = futureService.getThread(hps.query.futureId);
        if (hps.query.state == JobState.RUNNING && thread != null) {
            hps.running = true;
            hps.logTail = "Query is running...";
            if (thread instanceof SQLQueryFutureThread) {
                String threadLogTail = ((SQLQueryFutureThread) thread).getLogTail();
                if (StringUtils.isNotBlank(threadLogTail)) {
                    hps.logTail = threadLogTail;
                }
            }
        } else if (hps.query.state == JobState.DONE) {
            hps.logTail = "Done";
        }
        return hps;
    }
    
    /**
     * Uses the stored result when it is complete: totalRows equals the number of stored rows and
     * the count is not clipped. For example, 1000 stored rows with totalRows 5000 fall back to
     * SQLQueryExporter, which re-runs the query. A missing result file also falls back to it.
     */
    public ExportInput createExporter_NT(String projectKey, String notebookId, String cellId, String queryId, AuthCtx authCtx) throws IOException {
        SQLNotebookQuery query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(projectKey, notebookId, cellId, queryId);
        QueryRunResult qrr = sqlNotebookResultsFilesService.readResult_NT(projectKey, notebookId, queryId);
        if (qrr != null && qrr.totalRows == qrr.rows.size() && !qrr.totalRowsClipped) {
            return new CachedQueryExporter(query, qrr, projectKey, notebookId);
        } else {
            return new SQLQueryExporter(query, projectKey, notebookId, authCtx);
        }
    }

    /**
     * Applies the same completeness test as createExporter_NT and returns true when the stored
     * result would be exported directly.
     */
    public synchronized boolean testStreamedExport(String projectKey, String notebookId, String queryId) throws IOException {
        QueryRunResult qrr = sqlNotebookResultsFilesService.readResult_NT(projectKey, notebookId, queryId);
        if (qrr != null && qrr.totalRows == qrr.rows.size() && !qrr.totalRowsClipped) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Loads the notebook only to fail early when it cannot be read, then reruns the stored query
     * with fullCount set. run assigns a new id, so the full count appears as a new history entry
     * and the original entry stays as it was.
     */
    public synchronized SQLNotebooksDAO.StartedQuery computeFullCount(String projectKey, String notebookId, String cellId, String qid, AuthCtx user) throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
           sqlNotebooksDAO.getMandatoryUnsafe(projectKey, notebookId);
        }

        SQLNotebookQuery query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(projectKey, notebookId, cellId, qid);
        if (query == null) {
            throw new NotFoundException("Query '" + qid + "' doesn't exist in notebook '" + notebookId + "'");
        }
        boolean executeQuery = true;
        if (executeQuery) {
            return run(projectKey, notebookId, cellId, query, true, user);    
        } else {
            throw new RuntimeException("Unreachable");
        }   
    }
    
    /**
     * Callback through which the dataset-variable helpers deliver variables, letting callers
     * choose the destination: a VariablesContext or a plain map.
     */
    private static interface VariableScope {
        void addVariableInScope(String key, String value);
    }
    
    /**
     * failedToComputeExecutionPlan is set when the service returns a null plan, so callers can
     * tell that case apart from an exception.
     */
    public static class SQLQueryExecutionPlanResult {
        ExecutionPlanService.ExecutionPlan executionPlan;
        public boolean failedToComputeExecutionPlan = false;
    }
    
    /**
     * The query is parsed from the JSON text, and the plan callable is invoked directly on the
     * caller's thread. Exceptions from parsing or from the call propagate to the caller.
     */
    public SQLQueryExecutionPlanResult getExecutionPlan(String projectKey, String queryData, AuthCtx authCtx) throws Exception {
        SQLNotebookQuery query = JSON.parse(queryData, SQLNotebookQuery.class);
        SQLQueryExecutionPlanResult executionPlanResults = new SQLQueryExecutionPlanResult();
        Callable<ExecutionPlanService.ExecutionPlan> executionPlanCallable = executionPlanService.getSqlExecutionPlan(query, projectKey, authCtx);
        executionPlanResults.executionPlan = executionPlanCallable.call();
        if (executionPlanResults.executionPlan == null) {
            executionPlanResults.failedToComputeExecutionPlan = true;
        }
        return executionPlanResults;
    }
    
    
    /**
     * Shared by the service and its inner thread and aborter classes.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.notebooks.sql");
}
