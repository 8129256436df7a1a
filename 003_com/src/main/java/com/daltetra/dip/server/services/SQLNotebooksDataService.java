/*
 * Serves data for SQL notebook query results: pivot chart responses, column summaries, in-memory
 * tables for exploring, and column analysis. With the SQL engine, each request re-reads the query
 * from history, expands project variables, and hands the work to the SQL pivot service on the
 * query's connection. With the LINO engine, pivots are answered from an on-disk cache for each
 * query: a hit is served at once under a read lock, and a miss starts a future that builds the
 * cache under the matching write lock. The cache comes either from the stored result sample, when
 * that holds every row, or from replaying the query up to a row limit. Cache folder, lock name and
 * reported sample id all derive from the same sample id, so they stay in step.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.prediction.ModelDataUtilsService;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemColumn;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.DSSFuturePayloadUtils;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.PivotTablesService;
import com.daltetra.dip.pivot.backend.dss.LinoUtils;
import com.daltetra.dip.pivot.backend.dss.ShakerToLino;
import com.daltetra.dip.pivot.backend.dss.aggregators.LinoColumnFactory;
import com.daltetra.dip.pivot.backend.model.AxisDef;
import com.daltetra.dip.pivot.backend.model.ColumnSummary;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.sql.SQLPivotTablesService;
import com.daltetra.dip.pivot.backend.sql.utils.FilterUtils;
import com.daltetra.dip.queries.QueryParams;
import com.daltetra.dip.queries.QueryRunResult;
import com.daltetra.dip.queries.SQLQueryRuntime;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.SampleBuilder;
import com.daltetra.dip.shaker.TableToSchema;
import com.daltetra.dip.shaker.filter.FilterRequest;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.shaker.server.DataService;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.shaker.server.SampleMetadata;
import com.daltetra.dip.shaker.services.TypeInferrer2;
import com.daltetra.dip.sqlnotebooks.SQLNotebookQuery;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedRWLock;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.base.Preconditions;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.lang.NotImplementedException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SQLNotebooksDataService {
    @Autowired private FutureService futureService;
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private SQLNotebookResultsFilesService sqlNotebookResultsFilesService;
    @Autowired private VariablesService variablesService;
    @Autowired private ModelDataUtilsService modelDataUtilsService;
    @Autowired private SQLPivotTablesService sqlPivotTablesService;
    @Autowired private LinoUtils linoUtils;

    /**
     * One inferrer instance is shared by every call of this service.
     */
    private static final TypeInferrer2 inferrer = new TypeInferrer2();

    /**
     * Read once when the class loads. The limit is part of the LINO sample id, so changing the
     * parameter points to a different cache folder and lock.
     */
    private static final int LINO_CHART_RESULTSET_LIMIT = DKUApp.getParams().getIntParam("dku.sql.notebook.chart.lino.safetyLimit", 1_000_000);

    /**
     * Identifies one query run within a notebook cell. Equality and hashing cover all four fields,
     * null fields included, so it works as a map key. The toString form is passed to the type
     * inferrer as a label.
     */
    public static class QueryFullIdentifier {
        public String projectKey;
        public String notebookId;
        public String cellId;
        public String qid;

        /**
         * Leaves every field null. Equality and toString still work because they go through
         * Objects and string concatenation.
         */
        public QueryFullIdentifier() {}

        public QueryFullIdentifier(String projectKey, String notebookId, String cellId, String qid) {
            this.projectKey = projectKey;
            this.notebookId = notebookId;
            this.cellId = cellId;
            this.qid = qid;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof QueryFullIdentifier) {
                QueryFullIdentifier other = (QueryFullIdentifier)o;
                return Objects.equals(projectKey, other.projectKey) &&
                        Objects.equals(notebookId, other.notebookId) &&
                        Objects.equals(cellId, other.cellId) &&
                        Objects.equals(qid, other.qid);
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return Objects.hash(projectKey, notebookId, cellId, qid);
        }

        @Override
        public String toString() {
            return "QueryFullIdentifier[projectKey=" + projectKey + ", notebookId=" + notebookId +
                    ", cellId=" + cellId + ", qid=" + qid + "]";
        }
    }

    /**
     * Must run with no transaction attached to the thread; the first line asserts this. Relative
     * date filters are turned into concrete ones in the request before either engine sees it.
     */
    public FutureResponse<PivotTablesService.Response> getPivotResponse_NT(AuthCtx user, PivotTableRequest request, QueryFullIdentifier qfi, SerializedShakerScript.ChartsEngine engineType) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        FilterUtils.expandRelativeDateFilters(request);

        switch (engineType) {
        case SQL:
            // A query missing from the notebook history ends the call with
            // IllegalArgumentException, before any connection is looked up.
            SQLNotebookQuery query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(qfi.projectKey, qfi.notebookId, qfi.cellId, qfi.qid);
            if (query == null) {
                throw new IllegalArgumentException("Query " + qfi.qid + " not found");
            }

            // The cast requires the query's connection to be an SQL connection; any other kind
            // fails with ClassCastException.
            AbstractSQLConnection connection = (AbstractSQLConnection) connectionsDAO.getMandatoryConnection(user, query.connection);

            // The SQL is rebuilt from history with the current project variables, so results
            // follow variable changes made after the query first ran.
            String sql = query.getExpandedSql(variablesService.getForProject(qfi.projectKey));

            return sqlPivotTablesService.getResponse_NT(user, request, qfi, sql, engineType, connection.getConnectionData_NT(user, qfi.projectKey));

        case LINO:
            return getLinoResponse_NT(user, request, qfi);

        default:
            throw new NotImplementedException("engineType " + engineType + " not supported");
        }
    }

    /**
     * Tries the cache first under the shared read lock and answers synchronously on a hit, with
     * hasResult already true. On a miss the read lock is released before the future starts. The
     * future therefore checks the cache again under the write lock, since another build may have
     * finished in between.
     */
    private FutureResponse<PivotTablesService.Response>getLinoResponse_NT(AuthCtx user, PivotTableRequest request, QueryFullIdentifier qfi) throws Exception {
        logger.info("Lookup cache");

        File cacheFolder = getLinoChartCacheFolder(qfi);
        String lockName = getLinoChartLockName(qfi);

        try (AutoCloseableLock lock = NamedRWLock.acquireRead(lockName);
             LinoReader cacheReader = LinoUtils.getCachedReader(cacheFolder, request)) {
            if (request instanceof PivotTableTensorRequest) {
                // TODO do this in the libs instead
                for (AxisDef axis : ((PivotTableTensorRequest)request).axes) {
                    // Null axes in a tensor request fail here with NullPointerException, before
                    // any cached data is read.
                    Preconditions.checkNotNull(axis);
                }
            }

            if (cacheReader != null) {
                logger.info("Got cache, start execution");
                FutureResponse<PivotTablesService.Response> fr = new FutureResponse<>();
                fr.hasResult = true;
                fr.result = buildPivotResponseFromCacheReader(cacheReader, cacheFolder, request, qfi);
                return fr;
            }
        }

        SQLPivotResponseFutureThread sqlPivotResponseFutureThread = new SQLPivotResponseFutureThread(user, request, qfi);
        // The future's compute method builds the cache if needed and returns the same kind of
        // response as the cache-hit path.
        return futureService.runFuture(sqlPivotResponseFutureThread, 2000, new TypeToken<FutureResponse<PivotTablesService.Response>>() {});
    }

    /**
     * Background job that builds the LINO cache for one query and pivot request, then answers the
     * request from that cache.
     */
    private class SQLPivotResponseFutureThread extends SimpleFutureThread<PivotTablesService.Response> {
        private final PivotTableRequest request;
        private final QueryFullIdentifier qfi;
        private final FuturePayload payload;

        public SQLPivotResponseFutureThread(AuthCtx owner, PivotTableRequest pivotTableRequest, QueryFullIdentifier qfi) throws Exception {
            super(owner);
            this.request = pivotTableRequest;
            // Built once per thread. It targets the notebook's "prediction_plot" part under the
            // "refresh_scatterplot" action.
            this.payload = buildPayload(qfi);
            this.qfi = qfi;
        }

        private static FuturePayload buildPayload(QueryFullIdentifier qfi) {
            FuturePayload fp = new FuturePayload();

            fp.action = "refresh_scatterplot";
            fp.targets.add(DSSFuturePayloadUtils.forSQLNotebook(qfi.projectKey, qfi.notebookId).withPart("prediction_plot"));
            fp.displayName = "Refreshing predicted values plot";

            return fp;
        }

        @Override
        protected PivotTablesService.Response compute() throws Exception {
            MemScriptRunner.TableWithReport twr = getUnfilteredTableWithReportForQueryResult(qfi);
            Schema schema = TableToSchema.inferSchemaSimple(twr.table, false);
            LinoUtils.checkAllColumns(schema.getColumns(), request);
            List<SchemaColumn> linoableColumns = LinoUtils.getLinoableColumns(twr.table);
            // A null request skips the LINO-compatibility check, though it is still passed to the
            // schema check above.
            if (request != null) {
                // Check validity of request, should never happen
                if (!LinoUtils.allColumnsAreLinoable(linoableColumns, request)) {
                    // Not sure how to handle this...
                    throw new NotImplementedException();
                }
            }

            logger.info("Will build and use a cache, computing new hash");
            File cacheFolder = getLinoChartCacheFolder(qfi);
            // Takes the write side of the same named lock the read path uses, so readers of this
            // cache wait while it is being built.
            try (AutoCloseableLock lock = NamedRWLock.acquireWrite(getLinoChartLockName(qfi))) {
                // Second check of the cache: a build that finished while this thread waited for
                // the lock is reused instead of being rebuilt.
                try (LinoReader cacheReader = LinoUtils.getCachedReader(cacheFolder, request)) {
                    if (cacheReader != null) {
                        logger.info("Cache got filled while waiting for write lock, not rebuilding it");

                        return readPivotResponseFromCache(cacheFolder, request, qfi);
                    }
                }
                DKUFileUtils.mkdirs(cacheFolder);
                try (FutureProgress.AutocloseableFutureProgressState buildState = FutureProgress.pushAutoCloseableState("Building cache")) {
                    // If the stored sample already holds the whole result, the cache is built from
                    // memory; otherwise the query is run again.
                    if (isFullResultSet(qfi)) {
                        logger.info("Building LINO chart cache from stored query result sample");
                        // Use the result sample
                        ShakerToLino.fromPredictedMemTable(twr.table, cacheFolder, "cache", linoableColumns, LINO_CHART_RESULTSET_LIMIT);
                        // Example with the default limit of 1,000,000: a 1,500,000-row table
                        // writes 1,000,000 rows and limitReached is true; an 800-row table writes
                        // 800 rows and limitReached is false.
                        long writtenRowCount = Math.min(twr.table.nrows(), LINO_CHART_RESULTSET_LIMIT);
                        boolean limitReached = twr.table.nrows() > LINO_CHART_RESULTSET_LIMIT;
                        writeChartSamplingMetadata(cacheFolder, buildChartSamplingData(writtenRowCount, limitReached));
                    } else {
                        logger.info("Building LINO chart cache by replaying SQL query");
                        // Seems that we have more data than what is contained in the result sample (result set limit)
                        // Build higher limit cache by replaying query
                        writeLinoFromQueryReplay(owner, qfi, linoableColumns, cacheFolder);
                    }
                } catch (Exception e) {
                    // Removes a half-written cache, so a later lookup does not find a partial
                    // folder.
                    DKUFileUtils.deleteDirectory(cacheFolder);
                    throw e;
                }
                // Still inside the write lock, so the freshly built cache cannot change while it
                // is being read back.
                return readPivotResponseFromCache(cacheFolder, request, qfi);
            }
        }

        @Override
        public FuturePayload getPayload() {
            return payload;
        }
    }

    /**
     * Checks whether the stored rows are the complete result. Example: totalRows 500 with 500
     * stored rows and no clipping gives true. totalRows 5000 with 1000 stored rows gives false,
     * which leads to a query replay. A missing or failed result also gives false.
     */
    private boolean isFullResultSet(QueryFullIdentifier qfi) throws IOException {
        // Consider as full result set if the totalRows matches the rows received
        // (already restricted by SQL engine with row limit)
        QueryRunResult qrr = sqlNotebookResultsFilesService.readResult_NT(qfi.projectKey, qfi.notebookId, qfi.qid);
        return qrr != null && qrr.success && !qrr.totalRowsClipped && qrr.totalRows == qrr.rows.size();
    }


    /**
     * Example: qid "q1" with the default limit gives "q1-lino-chart-1000000".
     */
    private String getLinoChartSampleId(QueryFullIdentifier qfi) {
        return qfi.qid + "-lino-chart-" + LINO_CHART_RESULTSET_LIMIT;
    }

    private File getLinoChartCacheFolder(QueryFullIdentifier qfi) {
        return SQLNotebookResultsFilesService.getResultChartsCacheFolder(qfi.projectKey, qfi.notebookId, qfi.qid, getLinoChartSampleId(qfi));
    }

    private String getLinoChartLockName(QueryFullIdentifier qfi) {
        // Built from project, notebook and sample id (which contains the qid), but not the cell
        // id. Runs of the same qid in different cells therefore share one lock, just as they share
        // one cache folder.
        return "dku.pivot.lino.cacheBuild.sqlNotebook." + qfi.projectKey + "." + qfi.notebookId + "." + getLinoChartSampleId(qfi);
    }

    /**
     * sampleIsWholeDataset is true only when the limit was not reached. datasetRecordCount is set
     * only in that case, because a clipped run does not know the real total.
     */
    private SampleMetadata buildChartSamplingData(long rowCount, boolean limitReached) {
        SampleMetadata sampleMetadata = new SampleMetadata();
        sampleMetadata.sampleIsWholeDataset = !limitReached;
        sampleMetadata.sampleRecordCount = rowCount;
        if (!limitReached) {
            // If sample is not clipped, we can trust the sample row count to be equal to the dataset row count
            sampleMetadata.datasetRecordCount = rowCount;
        }
        return sampleMetadata;
    }

    private void writeChartSamplingMetadata(File cacheFolder, SampleMetadata sampleMetadata) throws IOException {
        // Written into the cache folder next to the LINO files named "cache".
        JSON.prettyToFile(sampleMetadata, new File(cacheFolder, "sampling.metadata.json"));
    }

    private PivotTablesService.Response readPivotResponseFromCache(File cacheFolder, PivotTableRequest request, QueryFullIdentifier qfi) throws Exception {
        // Opens the "cache" base name that both build paths write to, and closes the reader once
        // the response is built.
        try (LinoReader reader = new LinoReader(cacheFolder, "cache")) {
            return buildPivotResponseFromCacheReader(reader, cacheFolder, request, qfi);
        }
    }

    /**
     * Builds the response from the cache through a reader the caller supplies and closes. Sampling
     * metadata from the cache folder is added, and updatedSampleId reports the sample id behind
     * the answer.
     */
    private PivotTablesService.Response buildPivotResponseFromCacheReader(LinoReader reader, File cacheFolder, PivotTableRequest request, QueryFullIdentifier qfi)
        throws Exception {
        PivotTablesService.Response r = new PivotTablesService.Response();
        r.pivotResponse = LinoUtils.fromLino(request, reader, variablesService.getForProject(qfi.projectKey));
        LinoUtils.enrichWithSamplingMetadata(r.pivotResponse, cacheFolder);

        r.updatedSampleId = getLinoChartSampleId(qfi);

        return r;
    }

    /**
     * Runs the stored query again with its original settings and connection, streaming rows into a
     * LINO writing session until the limit, then writes the sampling metadata. On failure the
     * query is cancelled and the folder deleted. The runtime is closed on every path.
     */
    private void writeLinoFromQueryReplay(AuthCtx user, QueryFullIdentifier qfi, List<SchemaColumn> linoableColumns, File cacheFolder)
        throws Exception {
        SQLNotebookQuery query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(qfi.projectKey, qfi.notebookId, qfi.cellId, qfi.qid);
        if (query == null) {
            throw new IllegalArgumentException("Query " + qfi.qid + " not found");
        }

        logger.info("Replaying SQL query to build LINO chart cache for " + qfi);

        QueryParams qp = new QueryParams();
        qp.querySettings = query.querySettings;
        qp.connection = query.connection;
        qp.sql = query.getExpandedSql(variablesService.getForProject(qfi.projectKey));

        // The abort hook is registered before the runtime exists, so it reads the runtime through
        // this reference. An abort before the runtime is set only logs a warning in
        // cancelReplayQuery.
        AtomicReference<SQLQueryRuntime> runtimeRef = new AtomicReference<>();
        boolean success = false;
        try (FutureAborter.AutoCloseableAbortHook hook = FutureAborter.pushAutoCloseableHook(()->cancelReplayQuery(runtimeRef))) {
            SQLQueryRuntime queryRuntime = new SQLQueryRuntime(qfi.projectKey, qp, null, user);
            runtimeRef.set(queryRuntime);
            queryRuntime.init(-1);
            StreamColumnFactory cf = new StreamColumnFactory();
            SQLQueryRuntime.SQLQueryIterator it = queryRuntime.iterator().enforceDialectFormatter();
            it.init(cf);

            long rowCount = 0;
            boolean limitReached = false;
            Row row;
            ShakerToLino.LinoWritingSession session = ShakerToLino.prepareLinoWritingSession(cacheFolder, "cache", linoableColumns, cf);
            try {
                row = it.next();
                // The next row is fetched after each emit. With limit 1,000,000 and a longer
                // result, the loop stops after 1,000,000 rows while holding row 1,000,001, so
                // limitReached becomes true.
                while (row != null && rowCount < LINO_CHART_RESULTSET_LIMIT) {
                    session.output.emitRow(row);
                    rowCount++;
                    // Checks for interruption only once every 10,000 rows, to keep the check out
                    // of the per-row cost.
                    if (rowCount % 10_000 == 0) {
                        FutureProgressState.checkInterrupt();
                    }
                    row = it.next();
                }
                limitReached = row != null;
                session.finish();
                writeChartSamplingMetadata(cacheFolder, buildChartSamplingData(rowCount, limitReached));
                success = true;
            } finally {
                // success is set only after the session finishes and the metadata is written. Any
                // earlier exit cancels the query and deletes the partial folder before the
                // exception moves on.
                if (!success) {
                    cancelReplayQuery(runtimeRef);
                    DKUFileUtils.deleteDirectory(cacheFolder);
                }
            }
        } finally {
            // Runs on every path, success included, once a runtime has been created.
            SQLQueryRuntime queryRuntime = runtimeRef.get();
            if (queryRuntime != null) {
                queryRuntime.close(false, false);
            }
        }
    }

    /**
     * A failed cancel is logged rather than thrown, so it cannot replace the exception that caused
     * the cancel.
     */
    private void cancelReplayQuery(AtomicReference<SQLQueryRuntime> runtimeRef) {
        SQLQueryRuntime runtime = runtimeRef.get();
        if (runtime == null) {
            logger.warn("Did not find runtime to cancel for SQL notebook LINO replay");
            return;
        }
        try {
            runtime.cancel();
        } catch (SQLException e) {
            logger.warn("Replay query cancel failed", e);
        }
    }

    /**
     * Works on the unfiltered result sample, so any filters active in the notebook view do not
     * apply.
     */
    public DataService.ColumnDetailedAnalysis getDetailedColumnAnalysis(QueryFullIdentifier qfi, SerializedShakerScript ss, String column, int alphanumMaxResults) throws Exception {
        MemTable table = getUnfilteredTableWithReportForQueryResult(qfi).table;
        return modelDataUtilsService.getDetailedColumnAnalysis(table, ss, column, alphanumMaxResults);
    }

    /**
     * Filters and sorts the freshly loaded table in place and returns it. sss must be non-null
     * because its sorting is read.
     */
    public MemScriptRunner.TableWithReport getTableWithReportForQueryResult(
            QueryFullIdentifier qfi,
            FilterRequest filterRequest,
            SerializedShakerScript sss
    ) throws Exception {
        MemScriptRunner.TableWithReport twr = getUnfilteredTableWithReportForQueryResult(qfi);
        modelDataUtilsService.applyFiltersAndSorts(twr, filterRequest, sss.sorting);
        return twr;
    }

    /**
     * Reports progress in five steps. It first checks that a successful result exists, then writes
     * the result sample file if it is missing. It reads and compacts the table, and finally infers
     * column types against the schema taken from the result's column metadata.
     */
    public MemScriptRunner.TableWithReport getUnfilteredTableWithReportForQueryResult(QueryFullIdentifier qfi) throws Exception {
        try (FutureProgress.AutocloseableFutureProgressState state = FutureProgress.pushAutoCloseableState("Computing", 5, FutureProgressState.StateUnit.NONE)) {
            long before = System.currentTimeMillis();

            MemScriptRunner.TableWithReport ret = new MemScriptRunner.TableWithReport();
            WarningsContext warningsContext = new WarningsContext();

            String sampleId = qfi.projectKey;

            File sampleFile = SQLNotebookResultsFilesService.getResultSampleFile(qfi.projectKey, qfi.notebookId, qfi.qid);
            SampleBuilder.SampleMeta sampleToRead = SampleBuilder.getSampleMetaFromSampleFile(sampleFile, sampleId);


            QueryRunResult queryRunResult = sqlNotebookResultsFilesService.readResult_NT(qfi.projectKey, qfi.notebookId, qfi.qid);
            // This check runs even when a sample file already exists, so a missing or failed
            // stored result always ends the call.
            if (queryRunResult == null || !queryRunResult.success) {
                throw new IllegalArgumentException("No result for query " + qfi.qid + " in notebook " + qfi.notebookId + " in project " + qfi.projectKey + ".");
            }
            // The schema comes from the SQL result columns and is used later only to guide type
            // detection.
            Schema schema = buildSchemaFromResultColumns(queryRunResult);
            FutureProgress.updateState(1);

            if (sampleToRead != null) {
                logger.info("Sample cached on disk");
            } else {
                logger.info("Sample not cached on disk, computing it");

                try (FutureProgress.AutocloseableFutureProgressState buildingState = FutureProgress.pushAutoCloseableState("Building sample")) {
                    // Build result sample
                    MemTable memTable = queryResultToMemTable(queryRunResult);

                    // The sample is written from the stored rows only, then its metadata is read
                    // back from the new file.
                    SampleBuilder.writeResultSample(sampleFile, memTable);
                }

                // Set compute outputs
                sampleToRead = SampleBuilder.getSampleMetaFromSampleFile(sampleFile, sampleId);
            }

            // Checked only when JVM assertions are on; otherwise a null here just flows into
            // usedSample.
            assert (sampleToRead != null);

            FutureProgress.updateState(2);

            logger.info("Reading sample");
            // Now read the sample
            ret.usedSample = sampleToRead;

            try(FutureProgress.AutocloseableFutureProgressState readingState = FutureProgress.pushAutoCloseableState("Reading sample")) {
                // The table is always read back from the sample file, whether that file was cached
                // or just built, so both paths yield the same table.
                ret.table = SampleBuilder.readSample(sampleFile);
                ret.initialRows = ret.table.nrows();
                ret.initialCols = ret.table.ncols();

                logger.info("Reading sample done, read " + ret.table.nrows() + " rows");
            }
            FutureProgress.updateState(3);
            ret.table.compact();
            FutureProgress.updateState(4);

            logger.info("Serialized warnings " + warningsContext + " -> " + JSON.log(warningsContext.getOutput()));
            ret.warnings = warningsContext.getOutput();

            try(FutureProgress.AutocloseableFutureProgressState inferringState = FutureProgress.pushAutoCloseableState("Detecting types")) {
                // Refines the column types of the loaded table, guided by the SQL result schema
                // built earlier.
                inferrer.processForExplore(qfi.toString(), ret.table, schema);
            }
            FutureProgress.updateState(5);
            long inferDone = System.currentTimeMillis();

            logger.info("Table report done time =  " + (inferDone - before));
            return ret;
        }
    }

    /**
     * One column per result column, in order. Each keeps its name and DSS type, plus the original
     * SQL type.
     */
    private Schema buildSchemaFromResultColumns(QueryRunResult queryRunResult) {
        Schema schema = new Schema();
        for(QueryRunResult.ScriptRunResultColumn col : queryRunResult.columns) {
            SchemaColumn newSchemaColumn = new SchemaColumn(col.name, col.dssType);
            newSchemaColumn.withOriginalSQLType(col.type);
            schema.addColumn(newSchemaColumn);
        }
        return schema;
    }

    /**
     * Cells are stored as raw strings in column order; typing happens later through inference. A
     * result without a resultset yields an empty table with no columns.
     */
    private MemTable queryResultToMemTable(QueryRunResult queryRunResult) {
        MemTable memTable = new MemTable();
        if (!queryRunResult.hasResultset) {
            return memTable;
        }

        MemColumn[] memTableColumns = new MemColumn[queryRunResult.columns.size()];
        for(int i=0; i<queryRunResult.columns.size(); i++) {
            QueryRunResult.ScriptRunResultColumn col = queryRunResult.columns.get(i);
            memTableColumns[i] = memTable.column(col.name);
        }
        for(String[] row : queryRunResult.rows) {
            Row tableRow = memTable.row();
            for(int i = 0; i < row.length; i++) {
                String cellValue = row[i];
                tableRow.put(memTableColumns[i], cellValue);
            }
            memTable.appendRow(tableRow);
        }

        return memTable;
    }

    /**
     * Also requires that no transaction is attached. SQL delegates to the SQL pivot service. LINO
     * loads the unfiltered table to list usable columns and reports the sample id that decides
     * where the cache goes.
     */
    public ColumnSummary getColumnSummary_NT(AuthCtx authCtx, QueryFullIdentifier qfi, SerializedShakerScript.ChartsEngine engineType) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        switch(engineType) {
        case SQL:
            SQLNotebookQuery query = sqlNotebookResultsFilesService.readQueryFromHistory_NT(qfi.projectKey, qfi.notebookId, qfi.cellId, qfi.qid);
            if (query == null) {
                throw new IllegalArgumentException("Query " + qfi.qid + " not found");
            }

            AbstractSQLConnection connection = (AbstractSQLConnection) connectionsDAO.getMandatoryConnection(authCtx, query.connection);

            String sql = query.getExpandedSql(variablesService.getForProject(qfi.projectKey));

            return sqlPivotTablesService.getColumnSummary_NT(authCtx, qfi, connection.getConnectionData_NT(authCtx, qfi.projectKey), sql);

        case LINO:
            ColumnSummary ret = new ColumnSummary();
            // Same id used for the cache folder and lock, so the client's later pivot requests hit
            // the matching cache.
            ret.requiredSampleId = getLinoChartSampleId(qfi); // For LINO, this determines where cache is stored

            MemScriptRunner.TableWithReport twr = getUnfilteredTableWithReportForQueryResult(qfi);

            linoUtils.fillUsableColumns(twr.table, ret);

            return ret;

        default:
            throw new NotImplementedException("Not implemented yet");

        }
    }

    /**
     * Looks for the cache with a null request and returns null when no cache exists yet. Nothing
     * is built here.
     */
    public LinoColumnFactory getColumnsFactory(QueryFullIdentifier qfi) throws IOException {
        File cacheFolder = getLinoChartCacheFolder(qfi);
        try (LinoReader cacheReader = LinoUtils.getCachedReader(cacheFolder, null)) {
            if (cacheReader == null) {
                return null;
            } else {
                return new LinoColumnFactory(cacheReader);
            }
        }
    }

    /**
     * True only when all three export parameters are false, their default; any single one set to
     * true blocks copying results.
     */
    public static boolean canGetSampleAsCSV() {
        return !DKUApp.getParams().getBoolParam("dku.exports.disableAllExports", false) &&
            !DKUApp.getParams().getBoolParam("dku.exports.disableAllDataExports", false) &&
            !DKUApp.getParams().getBoolParam("dku.exports.disableSQLNotebookCopyResultToClipboard", false);
    }

    /**
     * Throws with the "data-export-forbidden" code whenever canGetSampleAsCSV is false.
     */
    public static void checkCanGetSampleAsCSV() throws UnauthorizedException {
        if (!canGetSampleAsCSV()) {
            throw new UnauthorizedException("Downloading result has been deactivated by your administrator", "data-export-forbidden");
        }
    }

    /**
     * Shared by every method, the inner future thread included.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.notebooks.sql.data");
}
