package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.ConnectionWithGoogleAuthCredentials;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.VertexAIModelDeploymentConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.Project;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsSettings;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.paging.Page;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.rpc.ResourceExhaustedException;
import com.daltetra.dss.shadelibgcpmira.com.google.auth.Credentials;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.LogEntry;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.Logging;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.LoggingOptions;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.logging.Payload;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.trace.v1.TraceServiceClient;
import com.daltetra.dss.shadelibgcpmira.com.google.cloud.trace.v1.TraceServiceSettings;
import com.daltetra.dss.shadelibgcpmira.com.google.devtools.cloudtrace.v1.ListTracesRequest;
import com.daltetra.dss.shadelibgcpmira.com.google.devtools.cloudtrace.v1.Trace;
import com.daltetra.dss.shadelibgcpmira.com.google.devtools.cloudtrace.v1.TraceSpan;
import com.daltetra.dss.shadelibgcpmira.com.google.protobuf.Timestamp;
import com.daltetra.dss.shadelibgcpmira.io.grpc.Status;
import com.daltetra.dss.shadelibgcpmira.io.grpc.StatusException;
import com.daltetra.dss.shadelibgcpmira.io.grpc.StatusRuntimeException;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Each instance serves one agent on one infra with one auth context. The DAO and transaction
 * fields are filled by the autowire call in the constructor, so a plain new instance is ready to
 * fetch.
 */
public class VertexExecutionsLogFetcher extends BaseLogFetcher {
    /**
     * Requested on the source credentials only when createScopedRequired reports that they need a
     * scope.
     */
    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    /**
     * Number of trace summaries per ListTraces page; independent of the batch size, so a batch can
     * span pages and a page can feed several batches.
     */
    private final static int PAGE_SIZE = 100;
    /**
     * Number of trace ids grouped per batch; each batch becomes one Cloud Logging query and one
     * task on the batch pool. Read with a floor of 1.
     */
    private static final String TRACE_BATCH_SIZE_PARAM = "dku.mira.vertex.logFetch.batchSize";
    private static final int DEFAULT_TRACE_BATCH_SIZE = 64;
    /**
     * Threads running whole batches at once; it also sets how many batches may be pending before
     * the oldest is consumed, so the default of 1 lets a second batch run while the first is
     * handled.
     */
    private static final String TRACE_BATCH_PROCESSING_THREADS_PARAM = "dku.mira.vertex.logFetch.batchProcessingThreads";
    private static final int DEFAULT_TRACE_BATCH_PROCESSING_THREADS = 1;
    /**
     * Threads fetching full trace details; the pool is shared by all batches, so this caps
     * concurrent getTrace calls across the whole fetch.
     */
    private static final String TRACE_DETAILS_THREADS_PARAM = "dku.mira.vertex.logFetch.traceDetailsThreads";
    private static final int DEFAULT_TRACE_DETAILS_THREADS = 16;
    /**
     * Entries per Cloud Logging page for the batch log query; read with a floor of 1.
     */
    private static final String CLOUD_LOGGING_PAGE_SIZE_PARAM = "dku.mira.vertex.logFetch.cloudLoggingPageSize";
    private static final int DEFAULT_CLOUD_LOGGING_PAGE_SIZE = 1000;
    /**
     * Default total time for retrying quota errors, counted from the first quota error of a call:
     * 15 * 60 * 1000 = 900000 ms.
     */
    private static final long DEFAULT_GOOGLE_API_READ_MAX_RETRY_DURATION_MS = 15 * 60 * 1000L;
    /**
     * Default pause between quota retries, 60000 ms; the actual pause is capped by the remaining
     * budget, and configured values below 1000 ms are raised to 1000.
     */
    private static final long DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS = 60 * 1000L;
    /**
     * Prefix of the Cloud Logging limiter name; the quota project id is appended, and the full
     * name is passed to RateLimiterRegistry.forName with the configured rate.
     */
    private static final String CLOUD_LOGGING_READ_RATE_LIMITER_NAME_PREFIX = "miraVertexActiveFetchCloudLoggingRead";
    private static final String CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND_PARAM = "dku.mira.vertex.logFetch.cloudLoggingReadRateLimitPerSecond";
    /**
     * Default of 0.5 permits per second, one Cloud Logging read every two seconds; each page fetch
     * counts as one read.
     */
    private static final double DEFAULT_CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND = 0.5;
    private static final String CLOUD_LOGGING_READ_MAX_RETRY_DURATION_MS_PARAM = "dku.mira.vertex.logFetch.cloudLoggingReadMaxRetryDurationMs";
    private static final String CLOUD_LOGGING_READ_RETRY_DELAY_MS_PARAM = "dku.mira.vertex.logFetch.cloudLoggingReadRetryDelayMs";
    /**
     * Prefix of the Cloud Trace limiter name, built the same way as the logging one.
     */
    private static final String CLOUD_TRACE_READ_RATE_LIMITER_NAME_PREFIX = "miraVertexActiveFetchCloudTraceRead";
    private static final String CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND_PARAM = "dku.mira.vertex.logFetch.cloudTraceReadRateLimitPerSecond";
    /**
     * Default of 3 permits per second for Cloud Trace, shared by trace list pages and every
     * per-trace getTrace call.
     */
    private static final double DEFAULT_CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND = 3.0;
    private static final String CLOUD_TRACE_READ_MAX_RETRY_DURATION_MS_PARAM = "dku.mira.vertex.logFetch.cloudTraceReadMaxRetryDurationMs";
    private static final String CLOUD_TRACE_READ_RETRY_DELAY_MS_PARAM = "dku.mira.vertex.logFetch.cloudTraceReadRetryDelayMs";
    /**
     * Placeholders are filled with the resolved project id, region and reasoning engine id in that
     * order; for example p1, r1 and 42 give a resource id ending in
     * projects/p1/locations/r1/reasoningEngines/42.
     */
    private static final String REASONING_ENGINE_TRACE_FILTER_TEMPLATE = "cloud.resource_id:\"//aiplatform.googleapis.com/projects/%s/locations/%s/reasoningEngines/%s\"";

    /**
     * Vertex-specific columns that putTraceRow writes after the common interaction-log columns.
     * key is the column name looked up in the StreamColumnFactory; SPAN_COUNT is BIGINT because it
     * is written as a long.
     */
    public enum VertexDamColumn {
        AGENT_GOOGLE_ID("vertex_agent_google_id", Type.STRING),
        PROJECT_ID("vertex_project_id", Type.STRING),
        REASONING_ENGINE_ID("vertex_reasoning_engine_id", Type.STRING),
        TRACE_ID("vertex_trace_id", Type.STRING),
        SPAN_COUNT("vertex_span_count", Type.BIGINT),
        ROOT_SPAN_NAME("vertex_root_span_name", Type.STRING),
        SERVICE_NAME("vertex_service_name", Type.STRING),
        INVOCATION_ID("vertex_invocation_id", Type.STRING),
        SESSION_ID("vertex_session_id", Type.STRING),
        OPERATION_NAME("vertex_operation_name", Type.STRING),
        MODEL("vertex_model", Type.STRING),
        DATA_JSON("vertex_data_json", Type.STRING),
        LOGS_JSON("vertex_logs_json", Type.STRING);

        /**
         * Column name passed to StreamColumnFactory.column when a row is filled.
         */
        public final String key;
        public final Type type;

        VertexDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Caller's auth context, used for the connection lookup, credential resolution and the dataset
     * writer.
     */
    private final AuthCtx authCtx;
    /**
     * Supplies the connection name, the infra name used in the state key and in rows, and the
     * initial lookback days.
     */
    private final VertexMiraInfra infra;
    /**
     * Supplies the target dataset id, the google id, the agent id used in the state key and rows,
     * and the framework written as the agent type.
     */
    private final VertexKnownAgent agent;

    /**
     * Null until the autowire call in the constructor runs; fetchAndWrite uses this DAO, the
     * dataset DAO and the transaction service.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Autowiring is the last step, so all injected fields are set once construction returns.
     */
    public VertexExecutionsLogFetcher(AuthCtx authCtx, VertexMiraInfra infra, VertexKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Depends only on getSchemaMode; it is called for the column factory and again for the writer,
     * and both get the same template.
     */
    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    /**
     * Selects the DAM Vertex template that holds the common columns plus VertexDamColumn.
     */
    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_VERTEX;
    }

    /**
     * Called once per row after putTraceRow has filled it, so the extractor reads the finished
     * row.
     */
    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return VertexInteractionUsageExtractor.extract(row, columnFactory);
    }

    /**
     * The saved state is written only after every batch has been handled; if any step throws, the
     * high-water mark stays put and the next run lists the same traces again.
     */
    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Checked before any DAO or network call, so a misconfigured agent fails fast.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on Vertex agent "+agent.id);
        }
        VertexAIModelDeploymentConnection connection;
        SerializedDataset sd;
        // The read transaction covers only the connection and dataset lookups and is closed before
        // any remote call.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, VertexAIModelDeploymentConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        // first drives the Resource Manager client and second drives the Trace and Logging
        // clients; each client library sits under a different shaded package, so each needs its
        // own credential type.
        Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> credentials = getMiraGoogleCredentials(connection);
        // Throws IllegalArgumentException when the agent has no usable google id or it has the
        // wrong shape, before any remote call.
        ParsedGoogleId parsedGoogleId = parseGoogleId(resolveAgentGoogleId());
        // The factory supplies a fresh VertexLastFetchedState when none has been stored for this
        // infra and agent.
        VertexLastFetchedState state = readFetchState(infra.name, agent.id, VertexLastFetchedState.class, VertexLastFetchedState::new);
        // High-water mark from the previous run; when it is null, getStartTimeSeconds falls back
        // to the lookback window and the stop test in handleProcessedTraceBatchResult never fires.
        OffsetDateTime lastTraceStartTime = MiraJSONUtils.parseStateTime(state.lastTraceStartTime);

        // One column factory for the whole fetch; it is shared by every row and by the writer, so
        // column lookups match the writer's schema.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        // Ends as the latest start time among the traces handed to the writer, and becomes the
        // next run's high-water mark.
        OffsetDateTime firstNewTraceStartTime = null;
        boolean foundLast = false;

        TraceServiceSettings settings = TraceServiceSettings.newBuilder()
                .setCredentialsProvider(FixedCredentialsProvider.create((Credentials) credentials.second))
                .build();

        // Uses the FixedCredentialsProvider from the other shaded package, because
        // ProjectsSettings belongs to that library.
        ProjectsSettings ps = ProjectsSettings.newBuilder()
                .setCredentialsProvider(com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider.create(credentials.first))
                .build();

        // Logging is bound to the project segment parsed from the google id, while trace requests
        // use the resolved id below.
        LoggingOptions lo = LoggingOptions.newBuilder()
                .setProjectId(parsedGoogleId.projectId)
                .setCredentials((Credentials) credentials.second)
                .build();

        String resolvedProjectId;
        // Looks the project up through Resource Manager and takes its projectId, falling back to
        // the parsed segment when that is blank. The resolved id feeds the trace filter, the
        // requests, the log filter and the limiter names.
        try (ProjectsClient client = ProjectsClient.create(ps)) {
            Project project = client.getProject(ProjectName.of(parsedGoogleId.projectId));
            resolvedProjectId = StringUtils.defaultIfBlank(project.getProjectId(), parsedGoogleId.projectId);
        }

        // The writer closes first, then Logging, then the trace client; the executors are shut
        // down in the inner finally, before any of these close, so worker threads stop using the
        // clients first.
        try (TraceServiceClient traceClient = TraceServiceClient.create(settings);
             Logging cloudLogging = lo.getService();
             var writer = buildMiraIndexedInteractionLogsWriter(authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            // Floors of 1 keep a zero or negative setting from producing empty batches or a
            // zero-thread pool, which newFixedThreadPool rejects.
            int batchSize = Math.max(1, DKUApp.getParams().getIntParam(TRACE_BATCH_SIZE_PARAM, DEFAULT_TRACE_BATCH_SIZE));
            int batchProcessingThreads = Math.max(1, DKUApp.getParams().getIntParam(TRACE_BATCH_PROCESSING_THREADS_PARAM, DEFAULT_TRACE_BATCH_PROCESSING_THREADS));
            int traceDetailsThreads = Math.max(1, DKUApp.getParams().getIntParam(TRACE_DETAILS_THREADS_PARAM, DEFAULT_TRACE_DETAILS_THREADS));
            // The credentials' quota project picks the limiter name; when it is blank, the
            // resolved project id is used instead.
            CloudLoggingReadPolicy cloudLoggingReadPolicy = buildCloudLoggingReadPolicy(credentials.first.getQuotaProjectId(), resolvedProjectId);
            GoogleApiReadPolicy cloudTraceReadPolicy = buildCloudTraceReadPolicy(credentials.first.getQuotaProjectId(), resolvedProjectId);
            // Only whole seconds are set, so a mark of 12:00:00.750 becomes 12:00:00. The
            // previously newest trace can therefore be listed again, and the stop test ends the
            // scan on it because its start is not after the mark.
            Timestamp startTime = Timestamp.newBuilder()
                    .setSeconds(getStartTimeSeconds(lastTraceStartTime))
                    .build();
            String traceFilter = String.format(
                    REASONING_ENGINE_TRACE_FILTER_TEMPLATE,
                    resolvedProjectId,
                    parsedGoogleId.region,
                    parsedGoogleId.reasoningEngineId
            );
            logger.infoV("Fetching traces for agent %s with filter '%s' starting from %s", parsedGoogleId.reasoningEngineId, traceFilter, startTime);
            // Newest-first order is what lets the stop test end the scan at the first trace
            // already covered by the mark; everything after it in the listing is older.
            ListTracesRequest request = ListTracesRequest.newBuilder()
                    .setProjectId(resolvedProjectId)
                    .setFilter(traceFilter)
                    .setStartTime(startTime)
                    .setOrderBy("start desc")
                    .setPageSize(PAGE_SIZE)
                    .build();

            // Batch tasks block on trace futures, so the trace gets run on a separate pool; with
            // one shared pool of one thread, a batch task would wait forever on gets queued behind
            // it.
            ExecutorService batchProcessingExecutor = Executors.newFixedThreadPool(
                    batchProcessingThreads,
                    new ThreadFactoryBuilder()
                            .setNameFormat("vertex-log-fetch-batch-%d")
                            .build()
            );
            ExecutorService traceDetailsExecutor = Executors.newFixedThreadPool(
                    traceDetailsThreads,
                    new ThreadFactoryBuilder()
                            .setNameFormat("vertex-log-fetch-trace-%d")
                            .build()
            );

            try {
                // FIFO of batch futures in submission order; consuming from the head keeps rows
                // reaching the writer in listing order.
                ArrayDeque<Future<TraceBatchProcessingResult>> pendingBatchResults = new ArrayDeque<>();
                // A new list replaces the submitted one instead of clearing it; submitTraceBatch
                // also copies the ids, so the running task never sees later additions.
                List<String> currentBatchTraceIds = new ArrayList<>(batchSize);

                // Goes through the retry wrapper; a null page ends the loop immediately.
                TraceServiceClient.ListTracesPage page = listTracePage(traceClient, request, resolvedProjectId, cloudTraceReadPolicy);
                while (page != null) {
                    for (Trace summaryTrace : page.getValues()) {
                        // Null summaries and blank ids are skipped and never count toward a batch.
                        if (summaryTrace == null || StringUtils.isBlank(summaryTrace.getTraceId())) {
                            continue;
                        }
                        currentBatchTraceIds.add(summaryTrace.getTraceId());
                        // With a batch size of 64 and 100 summaries per page, the first page
                        // submits one batch of 64 and carries 36 ids into the next page.
                        if (currentBatchTraceIds.size() >= batchSize) {
                            pendingBatchResults.addLast(submitTraceBatch(
                                    batchProcessingExecutor,
                                    traceDetailsExecutor,
                                    traceClient,
                                    cloudLogging,
                                    resolvedProjectId,
                                    currentBatchTraceIds,
                                    cloudLoggingReadPolicy,
                                    cloudTraceReadPolicy
                            ));
                            currentBatchTraceIds = new ArrayList<>(batchSize);
                        }
                        // Consume the oldest batch only once more batches are pending than processing threads
                        if (pendingBatchResults.size() <= batchProcessingThreads) {
                            continue;
                        }
                        // Blocks until the oldest batch finishes; if its task threw, the original
                        // exception is rethrown here and aborts the fetch.
                        TraceProcessingState processingState = handleProcessedTraceBatchResult(
                                pendingBatchResults.removeFirst(),
                                lastTraceStartTime,
                                firstNewTraceStartTime,
                                rf,
                                cf,
                                parsedGoogleId,
                                writer
                        );
                        // Carried forward, because the handler receives the value and returns its
                        // updated form.
                        firstNewTraceStartTime = processingState.firstNewTraceStartTime();
                        if (processingState.foundLast()) {
                            foundLast = true;
                            // Pending batches hold traces listed after the stop point, which in
                            // newest-first order are not newer, so their tasks are cancelled and
                            // their results dropped.
                            cancelPendingResults(pendingBatchResults);
                            // Leaves only the summary loop; the check below ends the page loop
                            // too.
                            break;
                        }
                    }
                    if (foundLast) {
                        break;
                    }
                    // The next page is requested only after every id on this page is queued;
                    // hasNextPage is checked first, so no permit is spent at the end.
                    page = getNextTracePage(page, resolvedProjectId, cloudTraceReadPolicy);
                }
                // Flushes the partial last batch, for example 36 leftover ids, unless the scan
                // already stopped.
                if (!foundLast && !currentBatchTraceIds.isEmpty()) {
                    pendingBatchResults.addLast(submitTraceBatch(
                            batchProcessingExecutor,
                            traceDetailsExecutor,
                            traceClient,
                            cloudLogging,
                            resolvedProjectId,
                            currentBatchTraceIds,
                            cloudLoggingReadPolicy,
                            cloudTraceReadPolicy
                    ));
                }
                // Drains the remaining batches in order, with the same stop test and cancellation
                // as inside the page loop.
                while (!foundLast && !pendingBatchResults.isEmpty()) {
                    TraceProcessingState processingState = handleProcessedTraceBatchResult(
                            pendingBatchResults.removeFirst(),
                            lastTraceStartTime,
                            firstNewTraceStartTime,
                            rf,
                            cf,
                            parsedGoogleId,
                            writer
                    );
                    firstNewTraceStartTime = processingState.firstNewTraceStartTime();
                    if (processingState.foundLast()) {
                        foundLast = true;
                        cancelPendingResults(pendingBatchResults);
                    }
                }
            } finally {
                // Runs even when a batch failed, so no pool threads outlive the call; each pool
                // gets up to 10 s, then an interrupt and 10 s more.
                shutdownExecutor(batchProcessingExecutor);
                shutdownExecutor(traceDetailsExecutor);
            }
        }

        // When no trace reached the writer, the previous mark is kept unchanged.
        if (firstNewTraceStartTime != null) {
            state.lastTraceStartTime = firstNewTraceStartTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        // Updated on every completed run, even when no new traces were found.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);
        return getFetchResult();
    }

    /**
     * Fills one row from a full trace and its log entries, and returns the unified trace so the
     * caller can derive tool-call rows from it.
     */
    private JsonObject putTraceRow(Row row, StreamColumnFactory cf, ParsedGoogleId parsedGoogleId, Trace trace, JsonArray logs) {
        // Each label comes from the first span that carries a non-blank value; for the session id,
        // the first span holding either key wins, and the Vertex key is preferred within that
        // span.
        String serviceName = findLabel(trace, "service.name");
        String invocationId = findLabel(trace, "gcp.vertex.agent.invocation_id");
        String sessionId = findLabel(trace, "gcp.vertex.agent.session_id", "gen_ai.conversation.id");
        String userId = findLabel(trace, "user.id");
        String operationName = findLabel(trace, "gen_ai.operation.name");
        String model = findLabel(trace, "gen_ai.request.model");
        // Serialized once: buildTrace parses both strings, and the same strings are stored raw in
        // DATA_JSON and LOGS_JSON.
        String dataJson = JSON.json(toTraceData(trace));
        String logsJson = JSON.json(logs);
        // Besides the trace, buildTrace yields messages, a response and a conversation id that
        // takes precedence over the session label.
        VertexReasoningEngineTraceUtils.TraceBuildResult traceBuildResult = VertexReasoningEngineTraceUtils.buildTrace(dataJson, logsJson, sessionId);
        JsonObject unifiedTrace = VertexUnifiedTraceConverter.convert(traceBuildResult.trace);

        // A single pass over the spans finds the root name, meaning the first named span without a
        // parent, together with the earliest start and the latest end.
        String rootSpanName = null;
        Instant minStart = null;
        Instant maxEnd = null;
        for (TraceSpan span : trace.getSpansList()) {
            if (span == null) {
                continue;
            }
            // A parentSpanId of 0 means the span has no parent, the same rule toSpanData uses to
            // write a null parent.
            if (rootSpanName == null && span.getParentSpanId() == 0L && StringUtils.isNotBlank(span.getName())) {
                rootSpanName = span.getName();
            }
            Instant spanStart = timestampToInstant(span.getStartTime());
            if (spanStart != null && (minStart == null || spanStart.isBefore(minStart))) {
                minStart = spanStart;
            }
            Instant spanEnd = timestampToInstant(span.getEndTime());
            if (spanEnd != null && (maxEnd == null || spanEnd.isAfter(maxEnd))) {
                maxEnd = spanEnd;
            }
        }
        // Fallback when no parentless span has a name; the first span's name is used even if it is
        // blank.
        if (rootSpanName == null && trace.getSpansCount() > 0) {
            rootSpanName = trace.getSpans(0).getName();
        }

        // Both are UTC ISO strings, or null when no span had that timestamp.
        String beginTime = instantToIsoString(minStart);
        String endTime = instantToIsoString(maxEnd);

        row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
        // Framework enum name when set, otherwise a fixed reasoning-engine label.
        row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agent.vertexAgentFramework == null ? "VERTEX_REASONING_ENGINE" : agent.vertexAgentFramework.name());
        row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(traceBuildResult.conversationId, sessionId));
        row.put(cf.column(LLMInteractionLogColumn.USER.key), userId);
        // Invocation id when present, else the trace id; handleProcessedTraceBatchResult computes
        // the same value so tool-call rows match this row.
        row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(invocationId, trace.getTraceId()));
        row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), beginTime);
        row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), endTime);
        // The duration column is left unset when computeDurationMillis returns null.
        Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(minStart == null ? null : OffsetDateTime.ofInstant(minStart, ZoneOffset.UTC),
                maxEnd == null ? null : OffsetDateTime.ofInstant(maxEnd, ZoneOffset.UTC));
        if (durationMs != null) {
            row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
        }
        row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), traceBuildResult.getInputMessagesAsJson());
        row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), traceBuildResult.getResponseAsJson());
        row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
        row.put(cf.column(DamCommonColumn.TRACE.key), traceBuildResult.getTraceAsJson());
        row.put(cf.column(DamCommonColumn.UNIFIED_TRACE.key), MiraUnifiedTraceUtils.toJson(unifiedTrace));
        // Log time reuses the begin time, which is the earliest span start.
        row.put(cf.column(DamCommonColumn.LOG_TIME.key), beginTime);

        row.put(cf.column(VertexDamColumn.AGENT_GOOGLE_ID.key), parsedGoogleId.googleId);
        row.put(cf.column(VertexDamColumn.PROJECT_ID.key), parsedGoogleId.projectId);
        row.put(cf.column(VertexDamColumn.REASONING_ENGINE_ID.key), parsedGoogleId.reasoningEngineId);
        row.put(cf.column(VertexDamColumn.TRACE_ID.key), trace.getTraceId());
        // Cast to long to match the BIGINT column type.
        row.put(cf.column(VertexDamColumn.SPAN_COUNT.key), (long) trace.getSpansCount());
        row.put(cf.column(VertexDamColumn.ROOT_SPAN_NAME.key), rootSpanName);
        row.put(cf.column(VertexDamColumn.SERVICE_NAME.key), serviceName);
        row.put(cf.column(VertexDamColumn.INVOCATION_ID.key), invocationId);
        row.put(cf.column(VertexDamColumn.SESSION_ID.key), sessionId);
        row.put(cf.column(VertexDamColumn.OPERATION_NAME.key), operationName);
        row.put(cf.column(VertexDamColumn.MODEL.key), model);
        row.put(cf.column(VertexDamColumn.DATA_JSON.key), dataJson);
        row.put(cf.column(VertexDamColumn.LOGS_JSON.key), logsJson);
        return unifiedTrace;
    }

    /**
     * Copies the ids before submitting, so the task owns its list whatever the caller does with
     * the original afterwards.
     */
    private Future<TraceBatchProcessingResult> submitTraceBatch(
            ExecutorService batchProcessingExecutor,
            ExecutorService traceDetailsExecutor,
            TraceServiceClient traceClient,
            Logging cloudLogging,
            String projectId,
            List<String> traceIds,
            CloudLoggingReadPolicy cloudLoggingReadPolicy,
            GoogleApiReadPolicy cloudTraceReadPolicy
    ) {
        List<String> batchTraceIds = new ArrayList<>(traceIds);
        return batchProcessingExecutor.submit(() -> processTraceBatch(traceDetailsExecutor, traceClient, cloudLogging, projectId, batchTraceIds, cloudLoggingReadPolicy, cloudTraceReadPolicy));
    }

    /**
     * Submits every per-trace get first, so they run on the trace pool while this thread runs the
     * single log query for the batch. Results are then collected in input order, keeping listing
     * order inside the batch. Any failed get is rethrown through getProcessingResult and fails the
     * whole batch.
     */
    private TraceBatchProcessingResult processTraceBatch(
            ExecutorService traceDetailsExecutor,
            TraceServiceClient traceClient,
            Logging cloudLogging,
            String projectId,
            List<String> traceIds,
            CloudLoggingReadPolicy cloudLoggingReadPolicy,
            GoogleApiReadPolicy cloudTraceReadPolicy
    ) throws Exception {
        // Pre-seeding with empty arrays means only logs for this batch's ids are kept, and each
        // trace gets an array even when it has no logs.
        Map<String, JsonArray> logsByTraceId = initEmptyLogsByTraceId(traceIds);
        List<Future<Trace>> traceFutures = new ArrayList<>(traceIds.size());
        for (String traceId : traceIds) {
            traceFutures.add(traceDetailsExecutor.submit(() -> getTrace(traceClient, projectId, traceId, cloudTraceReadPolicy)));
        }
        fetchBatchLogs(cloudLogging, projectId, traceIds, logsByTraceId, cloudLoggingReadPolicy);

        List<TraceProcessingResult> results = new ArrayList<>(traceIds.size());
        for (int i = 0; i < traceIds.size(); i++) {
            Trace fullTrace = getProcessingResult(traceFutures.get(i));
            String traceId = traceIds.get(i);
            results.add(new TraceProcessingResult(
                    fullTrace,
                    extractTraceStartTime(fullTrace),
                    logsByTraceId.getOrDefault(traceId, new JsonArray())
            ));
        }
        return new TraceBatchProcessingResult(results);
    }

    /**
     * One filtered query covers the whole batch; entries from every page are routed to their
     * trace's array by the trace id at the end of the entry's trace path.
     */
    private void fetchBatchLogs(
            Logging cloudLogging,
            String projectId,
            List<String> traceIds,
            Map<String, JsonArray> logsByTraceId,
            CloudLoggingReadPolicy cloudLoggingReadPolicy
    ) {
        if (traceIds.isEmpty()) {
            return;
        }
        int traceCount = traceIds.size();
        String logFilter = buildBatchLogFilter(projectId, traceIds);
        logger.debugV("Fetching Cloud Logging entries for %d Vertex traces in project %s", traceCount, projectId);
        Page<LogEntry> entries = listLogEntries(cloudLogging, logFilter, projectId, traceCount, cloudLoggingReadPolicy);
        // A null first page leaves every trace with its empty array.
        if (entries == null) {
            return;
        }

        // Each further page goes through the retry wrapper and the logging limiter; null ends the
        // loop.
        for (Page<LogEntry> currentPage = entries; currentPage != null; currentPage = getNextLogEntriesPage(currentPage, projectId, traceCount, cloudLoggingReadPolicy)) {
            for (LogEntry logEntry : currentPage.getValues()) {
                String traceId = extractTraceId(logEntry.getTrace());
                if (StringUtils.isBlank(traceId)) {
                    continue;
                }
                JsonArray logs = logsByTraceId.get(traceId);
                // Entries whose trace id is not in this batch are dropped.
                if (logs == null) {
                    continue;
                }
                logs.add(toLogEntryJson(logEntry));
            }
        }
    }

    /**
     * Uses the logging read policy for both the retry budget and the configured page size.
     */
    private Page<LogEntry> listLogEntries(Logging cloudLogging, String logFilter, String projectId, int traceCount, CloudLoggingReadPolicy cloudLoggingReadPolicy) {
        return readGoogleApiWithRetry(
                "listing log entries",
                projectId,
                "for " + traceCount + " traces",
                cloudLoggingReadPolicy.readPolicy(),
                () -> cloudLogging.listLogEntries(
                        Logging.EntryListOption.filter(logFilter),
                        Logging.EntryListOption.pageSize(cloudLoggingReadPolicy.pageSize())
                )
        );
    }

    private TraceServiceClient.ListTracesPage listTracePage(
            TraceServiceClient traceClient,
            ListTracesRequest request,
            String projectId,
            GoogleApiReadPolicy cloudTraceReadPolicy
    ) {
        // The retry wraps the listTraces call that returns the first page.
        TraceServiceClient.ListTracesPagedResponse response = readGoogleApiWithRetry(
                "listing traces",
                projectId,
                "for agent " + agent.id,
                cloudTraceReadPolicy,
                () -> traceClient.listTraces(request)
        );
        // Only the first page is taken here; later pages come from getNextTracePage.
        return response == null ? null : response.getPage();
    }

    /**
     * Runs on the trace-details threads; every call shares the Cloud Trace limiter, so the
     * configured rate caps throughput whatever the thread count.
     */
    private Trace getTrace(TraceServiceClient traceClient, String projectId, String traceId, GoogleApiReadPolicy cloudTraceReadPolicy) {
        return readGoogleApiWithRetry(
                "fetching trace details",
                projectId,
                "for trace " + traceId,
                cloudTraceReadPolicy,
                () -> traceClient.getTrace(projectId, traceId)
        );
    }

    /**
     * Page size has a floor of 1; the limiter name is keyed on the quota project, falling back to
     * the resolved project.
     */
    private CloudLoggingReadPolicy buildCloudLoggingReadPolicy(String quotaProjectId, String resolvedProjectId) {
        int pageSize = Math.max(1, DKUApp.getParams().getIntParam(CLOUD_LOGGING_PAGE_SIZE_PARAM, DEFAULT_CLOUD_LOGGING_PAGE_SIZE));
        String quotaConsumerProjectId = StringUtils.defaultIfBlank(quotaProjectId, resolvedProjectId);
        GoogleApiReadPolicy readPolicy = buildGoogleApiReadPolicy(
                "Cloud Logging",
                buildCloudLoggingReadRateLimiterName(quotaConsumerProjectId),
                CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND_PARAM,
                DEFAULT_CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND,
                CLOUD_LOGGING_READ_MAX_RETRY_DURATION_MS_PARAM,
                CLOUD_LOGGING_READ_RETRY_DELAY_MS_PARAM
        );
        CloudLoggingReadPolicy cloudLoggingReadPolicy = new CloudLoggingReadPolicy(readPolicy, pageSize);
        logger.infoV(
                "Vertex log fetch Cloud Logging read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, pageSize=%d, maxRetryDurationMs=%d, retryDelayMs=%d",
                agent.id,
                resolvedProjectId,
                quotaConsumerProjectId,
                cloudLoggingReadPolicy.readPolicy().rateLimiterName(),
                cloudLoggingReadPolicy.readPolicy().rateLimiter().getRate(),
                cloudLoggingReadPolicy.pageSize(),
                cloudLoggingReadPolicy.readPolicy().maxRetryDurationMs(),
                cloudLoggingReadPolicy.readPolicy().retryDelayMs()
        );
        return cloudLoggingReadPolicy;
    }

    /**
     * Same construction as the logging policy, without a page size.
     */
    private GoogleApiReadPolicy buildCloudTraceReadPolicy(String quotaProjectId, String resolvedProjectId) {
        String quotaConsumerProjectId = StringUtils.defaultIfBlank(quotaProjectId, resolvedProjectId);
        GoogleApiReadPolicy cloudTraceReadPolicy = buildGoogleApiReadPolicy(
                "Cloud Trace",
                buildCloudTraceReadRateLimiterName(quotaConsumerProjectId),
                CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND_PARAM,
                DEFAULT_CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND,
                CLOUD_TRACE_READ_MAX_RETRY_DURATION_MS_PARAM,
                CLOUD_TRACE_READ_RETRY_DELAY_MS_PARAM
        );
        logger.infoV(
                "Vertex log fetch Cloud Trace read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, maxRetryDurationMs=%d, retryDelayMs=%d",
                agent.id,
                resolvedProjectId,
                quotaConsumerProjectId,
                cloudTraceReadPolicy.rateLimiterName(),
                cloudTraceReadPolicy.rateLimiter().getRate(),
                cloudTraceReadPolicy.maxRetryDurationMs(),
                cloudTraceReadPolicy.retryDelayMs()
        );
        return cloudTraceReadPolicy;
    }

    /**
     * The rate is used as configured, with no clamp. The retry budget is floored at 0, and a
     * budget of 0 makes the first quota error rethrow at once, since 0 ms elapsed already reaches
     * it. The retry delay is floored at 1000 ms.
     */
    private GoogleApiReadPolicy buildGoogleApiReadPolicy(String apiName, String rateLimiterName, String rateLimitPerSecondParam, double defaultRateLimitPerSecond, String maxRetryDurationMsParam, String retryDelayMsParam) {
        double rateLimitPerSecond = DKUApp.getParams().getDoubleParam(rateLimitPerSecondParam, defaultRateLimitPerSecond);
        long maxRetryDurationMs = Math.max(0L, DKUApp.getParams().getLongParam(maxRetryDurationMsParam, DEFAULT_GOOGLE_API_READ_MAX_RETRY_DURATION_MS));
        long retryDelayMs = Math.max(1000L, DKUApp.getParams().getLongParam(retryDelayMsParam, DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS));
        RateLimiter rateLimiter = RateLimiterRegistry.forName(rateLimiterName, rateLimitPerSecond);
        return new GoogleApiReadPolicy(apiName, rateLimiterName, maxRetryDurationMs, retryDelayMs, rateLimiter);
    }

    /**
     * hasNextPage is checked before the retry wrapper, so the last page costs no permit.
     */
    private @Nullable Page<LogEntry> getNextLogEntriesPage(Page<LogEntry> page, String projectId, int traceCount, CloudLoggingReadPolicy cloudLoggingReadPolicy) {
        if (!page.hasNextPage()) {
            return null;
        }
        return readGoogleApiWithRetry(
                "fetching next log entries page",
                projectId,
                "for " + traceCount + " traces",
                cloudLoggingReadPolicy.readPolicy(),
                page::getNextPage
        );
    }

    /**
     * Same pattern for trace pages: no permit is spent when there is no next page.
     */
    private TraceServiceClient.@Nullable ListTracesPage getNextTracePage(TraceServiceClient.ListTracesPage page, String projectId, GoogleApiReadPolicy cloudTraceReadPolicy) {
        if (!page.hasNextPage()) {
            return null;
        }
        return readGoogleApiWithRetry(
                "fetching next traces page",
                projectId,
                "for agent " + agent.id,
                cloudTraceReadPolicy,
                page::getNextPage
        );
    }

    /**
     * Every attempt, the first included, takes a permit from the policy's limiter. Runtime
     * exceptions that are not quota errors propagate at once. The retry budget runs from the first
     * quota error, not from the call start. With defaults of 900000 ms and 60000 ms, errors at
     * roughly 0, 60 and up to 840 s each sleep 60 s, and an error at about 900 s is rethrown,
     * giving about 15 retries.
     */
    private <T> T readGoogleApiWithRetry(String operation, String projectId, String context, GoogleApiReadPolicy readPolicy, Supplier<T> readOperation) {
        int attempt = 0;
        long firstQuotaExhaustedAtNs = -1L;
        while (true) {
            // Taken inside the loop, so retries count against the rate like first attempts.
            acquireGoogleApiReadPermit(readPolicy);
            try {
                return readOperation.get();
            } catch (RuntimeException e) {
                if (!isGoogleApiQuotaExceeded(e)) {
                    throw e;
                }
                if (firstQuotaExhaustedAtNs < 0L) {
                    firstQuotaExhaustedAtNs = System.nanoTime();
                }
                // Checked before sleeping, so the error that reaches the budget is rethrown rather
                // than retried.
                if (isGoogleApiReadRetryTimeoutExceeded(firstQuotaExhaustedAtNs, readPolicy.maxRetryDurationMs())) {
                    throw e;
                }
                attempt++;
                // The sleep is shortened to the remaining budget, so the last retry lands close to
                // the limit.
                long retryDelayMs = getGoogleApiReadRetryDelayMs(firstQuotaExhaustedAtNs, readPolicy);
                logger.warnV(
                        e,
                        "Vertex log fetch %s read quota exceeded while %s %s in project %s (limiter=%s). Retrying in %dms "
                                + "(attempt %d, maxRetryDurationMs=%d)",
                        readPolicy.apiName(),
                        operation,
                        context,
                        projectId,
                        readPolicy.rateLimiterName(),
                        retryDelayMs,
                        attempt,
                        readPolicy.maxRetryDurationMs()
                );
                sleepBeforeGoogleApiReadRetry(retryDelayMs);
            }
        }
    }

    /**
     * Elapsed milliseconds since the first quota error; reaching the budget exactly already counts
     * as exceeded.
     */
    private boolean isGoogleApiReadRetryTimeoutExceeded(long firstQuotaExhaustedAtNs, long maxRetryDurationMs) {
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
        return elapsedMs >= maxRetryDurationMs;
    }

    /**
     * Example: delay 60000, budget 900000 and 870000 elapsed give a remaining 30000, so the sleep
     * is 30000 ms; if the next error comes after 900000, it is rethrown.
     */
    private long getGoogleApiReadRetryDelayMs(long firstQuotaExhaustedAtNs, GoogleApiReadPolicy readPolicy) {
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
        long remainingMs = readPolicy.maxRetryDurationMs() - elapsedMs;
        return Math.min(readPolicy.retryDelayMs(), Math.max(0L, remainingMs));
    }

    /**
     * acquire blocks until a permit is available and returns the seconds waited; only real waits
     * are logged.
     */
    private void acquireGoogleApiReadPermit(GoogleApiReadPolicy readPolicy) {
        double waited = readPolicy.rateLimiter().acquire();
        if (waited > 0.0) {
            logger.debugV(
                    "Waited %.3f seconds before reading Vertex log fetch %s data (rate-limited by %s)",
                    waited,
                    readPolicy.apiName(),
                    readPolicy.rateLimiterName()
            );
        }
    }

    /**
     * The interrupt flag is restored and a RuntimeException is thrown from inside the catch block,
     * so it leaves the retry loop instead of being retried.
     */
    private void sleepBeforeGoogleApiReadRetry(long retryDelayMs) {
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting to retry Vertex log fetch Google API read", e);
        }
    }

    /**
     * Walks the whole cause chain, so a quota error wrapped by client or executor layers is still
     * detected. The message check also matches errors that carry only the status text.
     */
    private boolean isGoogleApiQuotaExceeded(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof ResourceExhaustedException) {
                return true;
            }
            if (current instanceof StatusRuntimeException sre && sre.getStatus().getCode() == Status.Code.RESOURCE_EXHAUSTED) {
                return true;
            }
            if (current instanceof StatusException se && se.getStatus().getCode() == Status.Code.RESOURCE_EXHAUSTED) {
                return true;
            }
            String message = current.getMessage();
            if (message != null && message.contains("RESOURCE_EXHAUSTED")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank quota project gives the bare prefix, so all such fetches use the same limiter name.
     */
    private String buildCloudLoggingReadRateLimiterName(String quotaConsumerProjectId) {
        if (StringUtils.isBlank(quotaConsumerProjectId)) {
            return CLOUD_LOGGING_READ_RATE_LIMITER_NAME_PREFIX;
        }
        return CLOUD_LOGGING_READ_RATE_LIMITER_NAME_PREFIX + "." + quotaConsumerProjectId;
    }

    private String buildCloudTraceReadRateLimiterName(String quotaConsumerProjectId) {
        if (StringUtils.isBlank(quotaConsumerProjectId)) {
            return CLOUD_TRACE_READ_RATE_LIMITER_NAME_PREFIX;
        }
        return CLOUD_TRACE_READ_RATE_LIMITER_NAME_PREFIX + "." + quotaConsumerProjectId;
    }

    /**
     * One empty array per id; a duplicate id keeps a single entry.
     */
    private Map<String, JsonArray> initEmptyLogsByTraceId(List<String> traceIds) {
        Map<String, JsonArray> logsByTraceId = new HashMap<>();
        for (String traceId : traceIds) {
            logsByTraceId.put(traceId, new JsonArray());
        }
        return logsByTraceId;
    }

    /**
     * Example: ids a and b in project p give a fixed timestamp clause AND
     * (trace=projects/p/traces/a OR trace=projects/p/traces/b); the caller never passes an empty
     * list.
     */
    private String buildBatchLogFilter(String projectId, List<String> traceIds) {
        StringBuilder filter = new StringBuilder("timestamp >= \"2024-03-01T10:00:00Z\" AND (");
        for (int i = 0; i < traceIds.size(); i++) {
            if (i > 0) {
                filter.append(" OR ");
            }
            filter.append("trace=projects/")
                    .append(projectId)
                    .append("/traces/")
                    .append(traceIds.get(i));
        }
        filter.append(')');
        return filter.toString();
    }

    /**
     * Example: projects/p/traces/abc gives abc. A path ending in a slash, or one with no slash at
     * all, is returned whole and then matches no batch id.
     */
    private String extractTraceId(String tracePath) {
        if (StringUtils.isBlank(tracePath)) {
            return null;
        }
        int lastSlash = tracePath.lastIndexOf('/');
        if (lastSlash >= 0 && lastSlash + 1 < tracePath.length()) {
            return tracePath.substring(lastSlash + 1);
        }
        return tracePath;
    }

    /**
     * Copies a fixed set of entry fields into JSON. A JSON payload becomes an object and a string
     * payload a string; any other payload type is left out.
     */
    private JsonObject toLogEntryJson(LogEntry logEntry) {
        JsonObject le = new JsonObject();
        le.addProperty("timestamp", logEntry.getTimestamp()!=null?logEntry.getTimestamp().toString():null);
        le.addProperty("severity", logEntry.getSeverity()!=null?logEntry.getSeverity().name():null);
        le.addProperty("logName", logEntry.getLogName());
        le.add("labels", JSON.toJsonElement(logEntry.getLabels()));
        le.add("resource", JSON.toJsonElement(logEntry.getResource()));
        le.addProperty("insertId", logEntry.getInsertId());
        le.add("httpRequest", JSON.toJsonElement(logEntry.getHttpRequest()));
        le.addProperty("trace", logEntry.getTrace());
        le.addProperty("spanId", logEntry.getSpanId());
        le.addProperty("traceSampled", logEntry.getTraceSampled());
        le.add("sourceLocation", JSON.toJsonElement(logEntry.getSourceLocation()));
        if (logEntry.getPayload() != null) {
            if (logEntry.getPayload().getType() == Payload.Type.JSON) {
                Payload.JsonPayload jp = (Payload.JsonPayload) logEntry.getPayload();
                le.add("payload", JSON.toJsonElement(jp.getDataAsMap()));
            } else if (logEntry.getPayload().getType() == Payload.Type.STRING) {
                Payload.StringPayload sp = (Payload.StringPayload) logEntry.getPayload();
                le.addProperty("payload", sp.getData());
            }
        }
        return le;
    }

    /**
     * Start time is the earliest span start, or null when no span has one.
     */
    private record TraceProcessingResult(Trace fullTrace, OffsetDateTime traceStartTime, JsonArray logs) {}

    private record TraceBatchProcessingResult(List<TraceProcessingResult> results) {}

    /**
     * Carries the high-water candidate between batch handling calls, plus whether the stop point
     * was reached.
     */
    private record TraceProcessingState(OffsetDateTime firstNewTraceStartTime, boolean foundLast) {}

    /**
     * Rows go to the writer in batch order. The first trace that is not after the saved mark stops
     * the scan for the whole fetch, while a trace with a null start never stops it. The high-water
     * candidate advances only when a later start appears.
     */
    private TraceProcessingState handleProcessedTraceBatchResult(
            Future<TraceBatchProcessingResult> future,
            OffsetDateTime lastTraceStartTime,
            OffsetDateTime firstNewTraceStartTime,
            StreamRowFactory rf,
            StreamColumnFactory cf,
            ParsedGoogleId parsedGoogleId,
            MiraIndexedInteractionLogsWriter writer
    ) throws Exception {
        TraceBatchProcessingResult batchResult = getProcessingResult(future);
        for (TraceProcessingResult result : batchResult.results()) {
            // Stop at the first trace that is not newer than the last fetched one
            if (lastTraceStartTime != null
                    && result.traceStartTime() != null
                    && !result.traceStartTime().isAfter(lastTraceStartTime)) {
                return new TraceProcessingState(firstNewTraceStartTime, true);
            }
            // The first new trace seeds the value, and later ones replace it only when strictly
            // later, so with newest-first listing it usually stays at the first trace.
            if (firstNewTraceStartTime == null
                    || (result.traceStartTime() != null && result.traceStartTime().isAfter(firstNewTraceStartTime))) {
                firstNewTraceStartTime = result.traceStartTime();
            }

            Row row = rf.row();
            // Same interaction-id rule as putTraceRow, so tool-call rows point at this row's
            // interaction.
            String invocationId = findLabel(result.fullTrace(), "gcp.vertex.agent.invocation_id");
            String interactionId = MiraInteractionLogRowUtils.firstNonBlank(invocationId, result.fullTrace().getTraceId());
            JsonObject unifiedTrace = putTraceRow(row, cf, parsedGoogleId, result.fullTrace(), result.logs());
            // Tool-call rows are written only when the writer accepts the interaction row.
            if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                FetcherToolUtils.buildToolCallRows(unifiedTrace, infra.name, agent.id, interactionId).forEach(writer::appendToolCall);
            }
        }
        return new TraceProcessingState(firstNewTraceStartTime, false);
    }

    /**
     * Unwraps ExecutionException so the task's own exception or error reaches the caller; only a
     * non-Exception, non-Error cause is wrapped. The interrupt flag is restored before rethrowing.
     */
    private <T> T getProcessingResult(Future<T> future) throws Exception {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw e;
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    /**
     * cancel(true) interrupts batches that are already running, and their results are never read.
     */
    private <T> void cancelPendingResults(ArrayDeque<Future<T>> pendingResults) {
        while (!pendingResults.isEmpty()) {
            pendingResults.removeFirst().cancel(true);
        }
    }

    /**
     * Orderly shutdown first, then an interrupt after 10 s; a pool still running after another 10
     * s is only logged, not waited on.
     */
    private void shutdownExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                    logger.warn("Vertex log fetch executor did not terminate cleanly");
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            // Restores the interrupt so callers further up still see it.
            Thread.currentThread().interrupt();
            logger.warnV(e, "Interrupted while shutting down Vertex log fetch executor");
        }
    }

    /**
     * LinkedHashMap keeps the key order stable in the serialized JSON that buildTrace parses.
     */
    private Map<String, Object> toTraceData(Trace trace) {
        Map<String, Object> traceData = new LinkedHashMap<>();
        traceData.put("project_id", trace.getProjectId());
        traceData.put("trace_id", trace.getTraceId());
        List<Map<String, Object>> spans = new ArrayList<>();
        for (TraceSpan span : trace.getSpansList()) {
            spans.add(toSpanData(span));
        }
        traceData.put("spans", spans);
        return traceData;
    }

    /**
     * Span ids are written as unsigned decimal because the 64-bit ids sit in a signed long; for
     * example -1L becomes 18446744073709551615. A parent id of 0 is written as null.
     */
    private Map<String, Object> toSpanData(TraceSpan span) {
        Map<String, Object> spanData = new LinkedHashMap<>();
        spanData.put("span_id", Long.toUnsignedString(span.getSpanId()));
        spanData.put("kind", span.getKind().name());
        spanData.put("name", span.getName());
        spanData.put("start_time", instantToIsoString(timestampToInstant(span.getStartTime())));
        spanData.put("end_time", instantToIsoString(timestampToInstant(span.getEndTime())));
        spanData.put("parent_span_id", span.getParentSpanId() == 0L ? null : Long.toUnsignedString(span.getParentSpanId()));
        spanData.put("labels", span.getLabelsMap());
        return spanData;
    }

    /**
     * Scans spans in list order and returns the first non-blank value for any of the keys; null
     * when none is found.
     */
    private static String findLabel(Trace trace, String... keys) {
        for (TraceSpan span : trace.getSpansList()) {
            if (span == null) {
                continue;
            }
            Map<String, String> labels = span.getLabelsMap();
            for (String key : keys) {
                String value = labels.get(key);
                if (StringUtils.isNotBlank(value)) {
                    return value;
                }
            }
        }
        return null;
    }

    /**
     * Seconds and nanos carry over unchanged into an Instant.
     */
    private static Instant timestampToInstant(Timestamp ts) {
        if (ts == null) {
            return null;
        }
        return Instant.ofEpochSecond(ts.getSeconds(), ts.getNanos());
    }

    /**
     * Formats in UTC with an offset, for example 2 seconds after epoch gives 1970-01-01T00:00:02Z.
     */
    private static String instantToIsoString(Instant instant) {
        if (instant == null) {
            return null;
        }
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * Earliest span start, the same rule putTraceRow uses for the begin time; null when no span
     * has a start, and such traces never trigger the stop test.
     */
    private static OffsetDateTime extractTraceStartTime(Trace trace) {
        Instant minStart = null;
        for (TraceSpan span : trace.getSpansList()) {
            if (span == null) {
                continue;
            }
            Instant spanStart = timestampToInstant(span.getStartTime());
            if (spanStart != null && (minStart == null || spanStart.isBefore(minStart))) {
                minStart = spanStart;
            }
        }
        if (minStart == null) {
            return null;
        }
        return OffsetDateTime.ofInstant(minStart, ZoneOffset.UTC);
    }

    /**
     * First run: now minus the infra's lookback days; later runs: the mark truncated to whole
     * seconds.
     */
    private long getStartTimeSeconds(OffsetDateTime lastTraceStartTime) {
        if (lastTraceStartTime == null) {
            return OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays()).toEpochSecond();
        }
        return lastTraceStartTime.toEpochSecond();
    }

    /**
     * The explicit google id wins; otherwise an agent id that already starts with projects/ is
     * used as is.
     */
    private String resolveAgentGoogleId() {
        if (StringUtils.isNotBlank(agent.googleId)) {
            return agent.googleId;
        }
        if (StringUtils.isNotBlank(agent.id) && agent.id.startsWith("projects/")) {
            return agent.id;
        }
        throw new IllegalArgumentException("Missing googleId on Vertex agent "+agent.id);
    }

    /**
     * Example: projects/p1/locations/us-central1/reasoningEngines/123 splits into 6 parts, giving
     * project p1, region us-central1 and engine 123; any other shape or fixed segment is rejected.
     */
    private ParsedGoogleId parseGoogleId(String googleId) {
        String[] parts = googleId.split("/");
        if (parts.length != 6 || !"projects".equals(parts[0]) || !"locations".equals(parts[2]) || !"reasoningEngines".equals(parts[4])) {
            throw new IllegalArgumentException("Invalid Vertex reasoning engine googleId: "+googleId);
        }
        ParsedGoogleId parsed = new ParsedGoogleId();
        parsed.googleId = googleId;
        parsed.projectId = parts[1];
        parsed.region = parts[3];
        parsed.reasoningEngineId = parts[5];
        return parsed;
    }

    /**
     * Resolves the connection's stored credentials, scopes them when required, and bridges them
     * into refreshable credentials for the Trace and Logging libraries. Both members of the pair
     * come from the same source credentials.
     */
    private Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> getMiraGoogleCredentials(VertexAIModelDeploymentConnection connection) throws Exception {
        ConnectionWithBasicCredential.CredentialResolutionContext ctx =
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
        GoogleCredentials sourceCreds = creds.toGoogleCredentials(ctx, connection);
        if (sourceCreds.createScopedRequired()) {
            sourceCreds = sourceCreds.createScoped(CLOUD_PLATFORM_SCOPE);
        }
        com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials targetCreds =
                VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(sourceCreds);
        return new Pair<>(sourceCreds, targetCreds);
    }

    /**
     * Persisted per infra and agent; lastTraceStartTime is an ISO offset string and acts as the
     * high-water mark, while fetchedAt records the last completed run.
     */
    public static class VertexLastFetchedState extends LogFetchState {
        public static final String TYPE = "vertex";

        public String lastTraceStartTime;
        public String fetchedAt;
    }

    /**
     * Parts of a reasoning engine google id; filled only by parseGoogleId after the shape check.
     */
    private static class ParsedGoogleId {
        String googleId;
        String projectId;
        String region;
        String reasoningEngineId;
    }

    /**
     * Retry budget, retry delay and limiter shared by all reads of one API during a fetch; the
     * name and apiName only appear in log messages.
     */
    private record GoogleApiReadPolicy(String apiName, String rateLimiterName, long maxRetryDurationMs, long retryDelayMs, RateLimiter rateLimiter) {
    }

    /**
     * Adds the Cloud Logging page size to the common read policy.
     */
    private record CloudLoggingReadPolicy(GoogleApiReadPolicy readPolicy, int pageSize) {
    }

    /**
     * Also used from pool threads, since batch tasks and trace gets log through it.
     */
    private final static DKULogger logger = DKULogger.getLogger(VertexExecutionsLogFetcher.class);
}
