/*
 * Incrementally copies Gemini Agent executions from Google Cloud Trace and Cloud Logging into the
 * agent's target dataset, writing one row per trace. fetchAndWrite lists trace summaries newest
 * first, starting from the persisted start-time watermark, and groups their ids into batches. A
 * batch pool fetches full traces on a second pool while it reads each batch's log entries in one
 * filtered query. Finished batches are drained in submission order and written through
 * putTraceRow, and the run stops at the first trace that is not newer than the watermark. Every
 * Google read goes through readGoogleApiWithRetry, which waits on a per-quota-project rate limiter
 * and retries only quota errors, for a bounded time.
 */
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
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.RateLimiter;
import com.daltetra.dss.shadelibgcp.com.google.auth.oauth2.GoogleCredentials;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.Project;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectName;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsClient;
import com.daltetra.dss.shadelibgcp.com.google.cloud.resourcemanager.v3.ProjectsSettings;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.core.FixedCredentialsProvider;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.paging.AbstractPage;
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
 * Each instance serves one infra and one agent. fetchAndWrite creates its clients, executors and
 * writer, and closes them within the same call, so only the injected services and the constructor
 * arguments outlive a run.
 */
public class VertexExecutionsLogFetcher extends BaseInteractionLogHandler {
    /**
     * Requested only when the resolved credentials report that scoping is required (see
     * getMiraGoogleCredentials).
     */
    private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";
    /**
     * Trace summaries per listing page; each page feeds up to this many ids into the current
     * batch.
     */
    private static final int PAGE_SIZE = 100;
    private static final String TRACE_BATCH_SIZE_PARAM = "dku.mira.vertex.logFetch.batchSize";
    /**
     * Each batch costs one Cloud Logging query (plus its extra pages) and one getTrace call per
     * id. The configured value is clamped to at least 1 in fetchAndWrite.
     */
    private static final int DEFAULT_TRACE_BATCH_SIZE = 64;
    private static final String TRACE_BATCH_PROCESSING_THREADS_PARAM = "dku.mira.vertex.logFetch.batchProcessingThreads";
    /**
     * With one batch thread, the drain rule in fetchAndWrite keeps at most two batch futures
     * outstanding: one running and one queued.
     */
    private static final int DEFAULT_TRACE_BATCH_PROCESSING_THREADS = 1;
    private static final String TRACE_DETAILS_THREADS_PARAM = "dku.mira.vertex.logFetch.traceDetailsThreads";
    /**
     * Size of the pool that runs getTrace calls for every batch. Actual throughput is still capped
     * by the Cloud Trace rate limiter, not by this count.
     */
    private static final int DEFAULT_TRACE_DETAILS_THREADS = 12;
    private static final String CLOUD_LOGGING_PAGE_SIZE_PARAM = "dku.mira.vertex.logFetch.cloudLoggingPageSize";
    /**
     * Entries requested per Cloud Logging page; clamped to at least 1 in
     * buildCloudLoggingReadPolicy.
     */
    private static final int DEFAULT_CLOUD_LOGGING_PAGE_SIZE = 1000;
    /**
     * 900000 ms is 15 minutes, measured from the first quota error of a single read, not from the
     * start of the run; clamped to at least 0.
     */
    private static final long DEFAULT_GOOGLE_API_READ_MAX_RETRY_DURATION_MS = 900000L;
    /**
     * 60 s between quota retries, clamped to at least 1000 ms. Together with the 15-minute
     * default, one read gets about fifteen waits before its quota error is rethrown.
     */
    private static final long DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS = 60000L;
    /**
     * The quota consumer project is appended after a dot, so each quota project resolves its own
     * registry name.
     */
    private static final String CLOUD_LOGGING_READ_RATE_LIMITER_NAME_PREFIX =
        "miraVertexActiveFetchCloudLoggingRead";
    private static final String CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND_PARAM =
        "dku.mira.vertex.logFetch.cloudLoggingReadRateLimitPerSecond";
    /**
     * At 0.5 permits per second, reads through this limiter are spaced at least two seconds apart.
     */
    private static final double DEFAULT_CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND = 0.5;
    private static final String CLOUD_LOGGING_READ_MAX_RETRY_DURATION_MS_PARAM =
        "dku.mira.vertex.logFetch.cloudLoggingReadMaxRetryDurationMs";
    private static final String CLOUD_LOGGING_READ_RETRY_DELAY_MS_PARAM =
        "dku.mira.vertex.logFetch.cloudLoggingReadRetryDelayMs";
    /**
     * Trace listing, next-page and getTrace calls all take permits from the limiter built with
     * this prefix.
     */
    private static final String CLOUD_TRACE_READ_RATE_LIMITER_NAME_PREFIX =
        "miraVertexActiveFetchCloudTraceRead";
    private static final String CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND_PARAM =
        "dku.mira.vertex.logFetch.cloudTraceReadRateLimitPerSecond";
    /**
     * At 3 permits per second, a default batch of 64 getTrace calls needs at least about 21
     * seconds of permits, whatever the detail thread count.
     */
    private static final double DEFAULT_CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND = 3.0;
    private static final String CLOUD_TRACE_READ_MAX_RETRY_DURATION_MS_PARAM =
        "dku.mira.vertex.logFetch.cloudTraceReadMaxRetryDurationMs";
    private static final String CLOUD_TRACE_READ_RETRY_DELAY_MS_PARAM =
        "dku.mira.vertex.logFetch.cloudTraceReadRetryDelayMs";

    /**
     * Used for connection lookup, credential resolution and the writer.
     */
    private final AuthCtx authCtx;
    /**
     * Supplies the connection name, infra name and initial lookback days.
     */
    private final VertexMiraInfra infra;
    /**
     * Supplies the target dataset id, Google id, agent id and framework written into rows.
     */
    private final VertexKnownAgent agent;

    /**
     * Null until the constructor's autowire call fills it.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * Gemini-specific columns that putTraceRow fills after the common columns. The key is the
     * column name looked up in the column factory. GEMINI_PLATFORM_SPAN_COUNT is BIGINT, which is
     * why a long is put for it.
     */
    public enum VertexDamColumn {
        GEMINI_PLATFORM_AGENT_GOOGLE_ID("gemini_platform_agent_google_id", Type.STRING),
        GEMINI_PLATFORM_PROJECT_ID("gemini_platform_project_id", Type.STRING),
        GEMINI_PLATFORM_REASONING_ENGINE_ID("gemini_platform_reasoning_engine_id", Type.STRING),
        GEMINI_PLATFORM_TRACE_ID("gemini_platform_trace_id", Type.STRING),
        GEMINI_PLATFORM_SPAN_COUNT("gemini_platform_span_count", Type.BIGINT),
        GEMINI_PLATFORM_ROOT_SPAN_NAME("gemini_platform_root_span_name", Type.STRING),
        GEMINI_PLATFORM_SERVICE_NAME("gemini_platform_service_name", Type.STRING),
        GEMINI_PLATFORM_INVOCATION_ID("gemini_platform_invocation_id", Type.STRING),
        GEMINI_PLATFORM_SESSION_ID("gemini_platform_session_id", Type.STRING),
        GEMINI_PLATFORM_OPERATION_NAME("gemini_platform_operation_name", Type.STRING),
        GEMINI_PLATFORM_MODEL("gemini_platform_model", Type.STRING),
        GEMINI_PLATFORM_DATA_JSON("gemini_platform_data_json", Type.STRING),
        GEMINI_PLATFORM_LOGS_JSON("gemini_platform_logs_json", Type.STRING);

        public final String key;
        public final Type type;

        VertexDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    public VertexExecutionsLogFetcher(AuthCtx authCtx, VertexMiraInfra infra, VertexKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The same template drives the column factory and the writer in fetchAndWrite, so every column
     * key used in putTraceRow must exist in it.
     */
    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_VERTEX;
    }

    /**
     * Called once per row, just before the row is appended, to pass usage figures to the writer.
     */
    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return VertexInteractionUsageExtractor.extract(row, columnFactory);
    }

    /**
     * Throws IllegalArgumentException before any Google call if the target dataset id is blank or
     * the agent's Google id is missing or malformed. Any exception raised during listing, batch
     * processing or writing propagates before writeFetchState. The saved watermark then stays as
     * it was, and the next run lists from the same point.
     */
    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on Gemini Agent "
                + KnownAgent.describeAgent(agent));
        }

        VertexAIModelDeploymentConnection connection;
        SerializedDataset sd;
        // The read transaction covers only the connection and dataset lookups. It closes before
        // any network call, so it is not held for the length of the fetch.
        try (Transaction t = this.transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                authCtx, infra.connectionName, VertexAIModelDeploymentConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        // The first credential feeds the resource manager client and supplies the quota project
        // id. The second, of the other shaded library's type, feeds the Cloud Trace and Cloud
        // Logging clients.
        Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> credentials = getMiraGoogleCredentials(connection);
        ParsedGoogleId parsedGoogleId = parseGoogleId(resolveAgentGoogleId());

        // Falls back to a fresh state from the constructor reference when none is stored;
        // lastTraceStartTime is then null.
        VertexLastFetchedState state = readFetchState(
            infra.name, agent.id, VertexLastFetchedState.class, VertexLastFetchedState::new);
        Instant lastTraceStartInstant = MiraJSONUtils.parseStateTime(state.lastTraceStartTime);
        // A null watermark means no stop condition applies: every trace since the lookback start
        // is written.
        OffsetDateTime lastTraceStartTime = lastTraceStartInstant == null ? null : OffsetDateTime.ofInstant(lastTraceStartInstant, ZoneOffset.UTC);
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        // Holds the newest trace start among the traces written so far; it becomes the next
        // watermark.
        OffsetDateTime firstNewTraceStartTime = null;
        boolean foundLast = false;

        TraceServiceSettings settings = TraceServiceSettings.newBuilder()
            .setCredentialsProvider(FixedCredentialsProvider.create((Credentials) credentials.second))
            .build();
        ProjectsSettings ps = ProjectsSettings.newBuilder()
            .setCredentialsProvider(
                com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider.create(credentials.first)
            )
            .build();
        // Cloud Logging is bound to the project segment parsed from the Google id. Trace requests
        // and filters use the id resolved below instead.
        LoggingOptions lo = LoggingOptions.newBuilder()
            .setProjectId(parsedGoogleId.projectId)
            .setCredentials(credentials.second)
            .build();

        String resolvedProjectId;
        // Looks the project up once and keeps the project id it returns, falling back to the
        // parsed segment when that value is blank. The client is closed right after.
        try (ProjectsClient client = ProjectsClient.create(ps)) {
            Project project = client.getProject(ProjectName.of(parsedGoogleId.projectId));
            resolvedProjectId = StringUtils.defaultIfBlank(project.getProjectId(), parsedGoogleId.projectId);
        }

        // The finally block that shuts both executors runs before these resources close in reverse
        // order, so no batch or detail task is still running on them when they close.
        try (TraceServiceClient traceClient = TraceServiceClient.create(settings);
             Logging cloudLogging = lo.getService();
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                 authCtx,
                 dataset,
                 getSchemaTemplate(),
                 cf,
                 buildTargetDatasetWriterSourceId(infra.name, agent.id)
             )) {
            // Each of these three values is clamped to at least 1. A zero or negative setting
            // therefore cannot create an empty batch or a pool with no threads, which
            // newFixedThreadPool rejects.
            int batchSize = Math.max(
                1,
                DKUApp.getParams().getIntParam(TRACE_BATCH_SIZE_PARAM, DEFAULT_TRACE_BATCH_SIZE)
            );
            int batchProcessingThreads = Math.max(
                1,
                DKUApp.getParams().getIntParam(
                    TRACE_BATCH_PROCESSING_THREADS_PARAM,
                    DEFAULT_TRACE_BATCH_PROCESSING_THREADS
                )
            );
            int traceDetailsThreads = Math.max(
                1,
                DKUApp.getParams().getIntParam(
                    TRACE_DETAILS_THREADS_PARAM,
                    DEFAULT_TRACE_DETAILS_THREADS
                )
            );
            // Both policies charge the limiter of the credential's quota project, or of the
            // resolved project when the credential has none.
            CloudLoggingReadPolicy cloudLoggingReadPolicy = buildCloudLoggingReadPolicy(
                credentials.first.getQuotaProjectId(),
                resolvedProjectId
            );
            GoogleApiReadPolicy cloudTraceReadPolicy = buildCloudTraceReadPolicy(
                credentials.first.getQuotaProjectId(),
                resolvedProjectId
            );
            // Only whole seconds are kept. For a watermark at hh:mm:05.700, listing starts at
            // hh:mm:05, so that trace is listed again but fails the isAfter test and ends the run.
            Timestamp startTime = Timestamp.newBuilder()
                .setSeconds(getStartTimeSeconds(lastTraceStartTime))
                .build();
            // Reports the listing start to the base handler before any trace is read.
            recordLowWatermark(Instant.ofEpochSecond(startTime.getSeconds()));
            // Restricts listing to traces whose resource id names this project, region and
            // reasoning engine.
            String traceFilter = String.format(
                REASONING_ENGINE_TRACE_FILTER_TEMPLATE,
                resolvedProjectId,
                parsedGoogleId.region,
                parsedGoogleId.reasoningEngineId
            );
            logger.infoV("Fetching traces for agent %s with filter '%s' starting from %s",
                parsedGoogleId.reasoningEngineId, traceFilter, startTime);

            // Newest-first order is what lets the loop stop at the first trace at or before the
            // watermark: every trace after it is older still.
            ListTracesRequest request = ListTracesRequest.newBuilder()
                .setProjectId(resolvedProjectId)
                .setFilter(traceFilter)
                .setStartTime(startTime)
                .setOrderBy("start desc")
                .setPageSize(PAGE_SIZE)
                .build();

            // Batch tasks block on the futures they submit to the detail pool. Separate pools keep
            // a batch from waiting on work queued behind itself.
            ExecutorService batchProcessingExecutor = Executors.newFixedThreadPool(
                batchProcessingThreads,
                new ThreadFactoryBuilder().setNameFormat("vertex-log-fetch-batch-%d").build()
            );
            ExecutorService traceDetailsExecutor = Executors.newFixedThreadPool(
                traceDetailsThreads,
                new ThreadFactoryBuilder().setNameFormat("vertex-log-fetch-trace-%d").build()
            );
            try {
                // FIFO queue of batch futures. Draining from the front writes batches in listing
                // order, newest first.
                ArrayDeque<Future<TraceBatchProcessingResult>> pendingBatchResults = new ArrayDeque<>();
                List<String> currentBatchTraceIds = new ArrayList<>(batchSize);
                TraceServiceClient.ListTracesPage page = listTracePage(traceClient, request, resolvedProjectId, cloudTraceReadPolicy);

                while (page != null) {
                    for (Trace summaryTrace : page.getValues()) {
                        // Summaries without an id cannot be fetched, so they are skipped and not
                        // counted toward the batch.
                        if (summaryTrace == null || StringUtils.isBlank(summaryTrace.getTraceId())) {
                            continue;
                        }

                        currentBatchTraceIds.add(summaryTrace.getTraceId());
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
                            // A fresh list starts the next batch; the submitted task already holds
                            // its own copy.
                            currentBatchTraceIds = new ArrayList<>(batchSize);
                        }

                        // Only drain the oldest batch once more batches are queued than there are processing threads
                        if (pendingBatchResults.size() <= batchProcessingThreads) {
                            continue;
                        }

                        // Up to threads + 1 batches are outstanding. With one thread: batch 1 is
                        // submitted, size 1 passes the check; batch 2 is submitted, size 2 blocks
                        // here until batch 1 is written. This keeps memory bounded while listing
                        // overlaps processing.
                        TraceProcessingState processingState = handleProcessedTraceBatchResult(
                            pendingBatchResults.removeFirst(),
                            lastTraceStartTime,
                            firstNewTraceStartTime,
                            rf,
                            cf,
                            parsedGoogleId,
                            writer
                        );
                        // Carried across batches so the maximum covers every trace written in this
                        // run.
                        firstNewTraceStartTime = processingState.firstNewTraceStartTime();
                        if (processingState.foundLast()) {
                            foundLast = true;
                            // Queued batches hold traces listed later, which are older, so they
                            // are cancelled with interruption rather than written.
                            cancelPendingResults(pendingBatchResults);
                            // This break leaves only the loop over the current page; the check
                            // after the loop leaves the page loop.
                            break;
                        }
                    }

                    if (foundLast) {
                        break;
                    }

                    // Returns null when the listing has no further page, which ends the loop.
                    page = getNextTracePage(page, resolvedProjectId, cloudTraceReadPolicy);
                }

                // The final partial batch is submitted only when the watermark was not reached,
                // and only if it holds at least one id.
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

                // Drains what is left in submission order. It still stops and cancels the rest as
                // soon as a batch reaches the watermark.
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
                // The batch pool shuts down first; its tasks may still be waiting on the detail
                // pool.
                shutdownExecutor(batchProcessingExecutor);
                shutdownExecutor(traceDetailsExecutor);
            }
        }

        // When nothing new was written, the old watermark is kept, so the next run lists from the
        // same start.
        if (firstNewTraceStartTime != null) {
            state.lastTraceStartTime = firstNewTraceStartTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }

        // fetchedAt is refreshed on every run that completes, even one that wrote no rows. The
        // state is saved only after the writer has closed.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);

        return getFetchResult();
    }

    /**
     * Fills one row from a full trace and its collected log entries, and returns the unified trace
     * so the caller can index its tool calls. Span bounds are computed here, separately from
     * extractTraceStartTime, with the same minimum-start rule.
     */
    private JsonObject putTraceRow(Row row, StreamColumnFactory cf, ParsedGoogleId parsedGoogleId,
        Trace trace, JsonArray logs) {
        // Each label comes from the first span, in span order, that carries a non-blank value; the
        // result is null when no span has one.
        String serviceName = findLabel(trace, "service.name");
        String invocationId = findLabel(trace, "gcp.vertex.agent.invocation_id");
        // Both keys are tried on each span before moving to the next. An earlier span with only
        // the conversation key therefore wins over a later span with the session key.
        String sessionId = findLabel(trace, "gcp.vertex.agent.session_id", "gen_ai.conversation.id");
        String userId = findLabel(trace, "user.id");
        String operationName = findLabel(trace, "gen_ai.operation.name");
        String model = findLabel(trace, "gen_ai.request.model");

        String dataJson = JSON.json(toTraceData(trace));
        String logsJson = JSON.json(logs);
        // The serialized trace data and the logs JSON are the only inputs to the trace builder.
        // The same two strings are also stored as raw columns below.
        VertexReasoningEngineTraceUtils.TraceBuildResult traceBuildResult =
            VertexReasoningEngineTraceUtils.buildTrace(dataJson, logsJson, sessionId);
        JsonObject unifiedTrace = VertexUnifiedTraceConverter.convert(traceBuildResult.trace);

        String rootSpanName = null;
        Instant minStart = null;
        Instant maxEnd = null;

        // A single pass picks the root span name, the earliest span start and the latest span end;
        // null spans and null timestamps are ignored.
        for (TraceSpan span : trace.getSpansList()) {
            if (span == null) {
                continue;
            }

            // Root means parent id 0, the same test toSpanData uses to write a null parent.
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

        // Falls back to the first span's name even if that name is blank, and only when the trace
        // has spans at all.
        if (rootSpanName == null && trace.getSpansCount() > 0) {
            rootSpanName = trace.getSpans(0).getName();
        }

        String beginTime = instantToIsoString(minStart);
        String endTime = instantToIsoString(maxEnd);

        row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
        // Uses the framework's enum name when set, otherwise a fixed reasoning-engine label.
        row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agent.vertexAgentFramework == null ? "VERTEX_REASONING_ENGINE" : agent.vertexAgentFramework.name());
        // Prefers the conversation id found by the trace builder, then the session label.
        row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(traceBuildResult.conversationId, sessionId));
        row.put(cf.column(LLMInteractionLogColumn.USER.key), userId);
        // Uses the same fallback as handleProcessedTraceBatchResult, so the row and its indexed
        // tool calls share one interaction id.
        row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(invocationId, trace.getTraceId()));
        row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), beginTime);
        row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), endTime);

        Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(
            minStart == null ? null : OffsetDateTime.ofInstant(minStart, ZoneOffset.UTC),
            maxEnd == null ? null : OffsetDateTime.ofInstant(maxEnd, ZoneOffset.UTC)
        );
        // The duration column is set only when computeDurationMillis returns a value; otherwise it
        // stays unset.
        if (durationMs != null) {
            row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
        }

        row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), traceBuildResult.getInputMessagesAsJson());
        row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), traceBuildResult.getResponseAsJson());
        row.put(cf.column(DamCommonColumn.ORIGINAL_TRACE.key), traceBuildResult.getTraceAsJson());
        row.put(cf.column(DamCommonColumn.TRACE.key),
            MiraUnifiedTraceUtils.toJson(unifiedTrace));
        // Uses the trace's earliest span start, not the current clock.
        row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key), beginTime);

        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_AGENT_GOOGLE_ID.key), parsedGoogleId.googleId);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_PROJECT_ID.key), parsedGoogleId.projectId);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_REASONING_ENGINE_ID.key), parsedGoogleId.reasoningEngineId);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_TRACE_ID.key), trace.getTraceId());
        // The span count is cast to long to match the column's BIGINT type.
        row.put((Column) cf.column(VertexDamColumn.GEMINI_PLATFORM_SPAN_COUNT.key), (long) trace.getSpansCount());
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_ROOT_SPAN_NAME.key), rootSpanName);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_SERVICE_NAME.key), serviceName);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_INVOCATION_ID.key), invocationId);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_SESSION_ID.key), sessionId);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_OPERATION_NAME.key), operationName);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_MODEL.key), model);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_DATA_JSON.key), dataJson);
        row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_LOGS_JSON.key), logsJson);
        return unifiedTrace;
    }

    /**
     * Copies the ids so the task owns its list, whatever the caller later does with the one it
     * passed. Returns the future that fetchAndWrite queues and drains.
     */
    private Future<TraceBatchProcessingResult> submitTraceBatch(ExecutorService batchProcessingExecutor,
        ExecutorService traceDetailsExecutor, TraceServiceClient traceClient, Logging cloudLogging,
        String projectId, List<String> traceIds, CloudLoggingReadPolicy cloudLoggingReadPolicy,
        GoogleApiReadPolicy cloudTraceReadPolicy) {
        List<String> batchTraceIds = new ArrayList<>(traceIds);
        return batchProcessingExecutor.submit(() -> processTraceBatch(
            traceDetailsExecutor,
            traceClient,
            cloudLogging,
            projectId,
            batchTraceIds,
            cloudLoggingReadPolicy,
            cloudTraceReadPolicy
        ));
    }

    /**
     * Runs on a batch thread. It starts one getTrace per id on the detail pool, reads the batch's
     * logs on this thread while those run, then joins the traces in id order. If any getTrace
     * fails, its cause is rethrown and the whole batch fails, which in turn fails the fetch when
     * this future is drained.
     */
    private TraceBatchProcessingResult processTraceBatch(ExecutorService traceDetailsExecutor,
        TraceServiceClient traceClient, Logging cloudLogging, String projectId, List<String> traceIds,
        CloudLoggingReadPolicy cloudLoggingReadPolicy, GoogleApiReadPolicy cloudTraceReadPolicy) throws Exception {
        // Every id is pre-seeded with an empty array. Traces without log entries still get [], and
        // fetchBatchLogs can drop entries whose id is not in the batch.
        Map<String, JsonArray> logsByTraceId = initEmptyLogsByTraceId(traceIds);
        List<Future<Trace>> traceFutures = new ArrayList<>(traceIds.size());
        for (String traceId : traceIds) {
            // Submitted before the log query so trace details and log reading overlap.
            traceFutures.add(traceDetailsExecutor.submit(() -> getTrace(traceClient, projectId, traceId, cloudTraceReadPolicy)));
        }

        fetchBatchLogs(cloudLogging, projectId, traceIds, logsByTraceId, cloudLoggingReadPolicy);

        List<TraceProcessingResult> results = new ArrayList<>(traceIds.size());
        for (int i = 0; i < traceIds.size(); i++) {
            // Joins in the order of traceIds, which keeps results in listing order.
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
     * Sends one filtered query covering the whole batch and follows its pages. Each entry goes to
     * the array of the trace id taken from its trace field.
     */
    private void fetchBatchLogs(Logging cloudLogging, String projectId, List<String> traceIds,
        Map<String, JsonArray> logsByTraceId, CloudLoggingReadPolicy cloudLoggingReadPolicy) {
        // Returns before building a filter, which would otherwise contain an empty disjunction.
        if (traceIds.isEmpty()) {
            return;
        }

        int traceCount = traceIds.size();
        String logFilter = buildBatchLogFilter(projectId, traceIds);
        logger.debugV("Fetching Cloud Logging entries for %d Gemini Agent traces in project %s", traceCount, projectId);

        Page<LogEntry> entries = listLogEntries(cloudLogging, logFilter, projectId, traceCount, cloudLoggingReadPolicy);
        // A null first page leaves every array as seeded.
        if (entries == null) {
            return;
        }

        Page<LogEntry> currentPage = entries;
        while (currentPage != null) {
            for (LogEntry logEntry : currentPage.getValues()) {
                // Reduces both bare ids and full trace paths to the last path segment, matching
                // how buildBatchLogFilter asks for both forms.
                String traceId = extractTraceId(logEntry.getTrace());
                if (StringUtils.isBlank(traceId)) {
                    continue;
                }

                JsonArray logs = logsByTraceId.get(traceId);
                if (logs == null) {
                    continue;
                }

                logs.add(toLogEntryJson(logEntry));
            }

            currentPage = getNextLogEntriesPage(currentPage, projectId, traceCount, cloudLoggingReadPolicy);
        }
    }

    /**
     * Lists entries matching the batch filter with the policy's page size, under the Cloud Logging
     * retry policy.
     */
    private Page<LogEntry> listLogEntries(Logging cloudLogging, String logFilter, String projectId, int traceCount,
        CloudLoggingReadPolicy cloudLoggingReadPolicy) {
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

    /**
     * Lists the first page of trace summaries under the Cloud Trace retry policy; returns null if
     * the call yields no response.
     */
    private TraceServiceClient.ListTracesPage listTracePage(TraceServiceClient traceClient, ListTracesRequest request,
        String projectId, GoogleApiReadPolicy cloudTraceReadPolicy) {
        TraceServiceClient.ListTracesPagedResponse response = readGoogleApiWithRetry(
            "listing traces",
            projectId,
            "for agent " + agent.id,
            cloudTraceReadPolicy,
            () -> traceClient.listTraces(request)
        );
        return response == null ? null : response.getPage();
    }

    /**
     * Fetches one full trace with its spans. It runs on a detail thread and shares the Cloud Trace
     * limiter with the listing calls.
     */
    private Trace getTrace(TraceServiceClient traceClient, String projectId, String traceId,
        GoogleApiReadPolicy cloudTraceReadPolicy) {
        return readGoogleApiWithRetry(
            "fetching trace details",
            projectId,
            "for trace " + traceId,
            cloudTraceReadPolicy,
            () -> traceClient.getTrace(projectId, traceId)
        );
    }

    /**
     * Combines the shared read policy with the Cloud Logging page size and logs the effective
     * settings once per run.
     */
    private CloudLoggingReadPolicy buildCloudLoggingReadPolicy(String quotaProjectId, String resolvedProjectId) {
        int pageSize = Math.max(
            1,
            DKUApp.getParams().getIntParam(CLOUD_LOGGING_PAGE_SIZE_PARAM, DEFAULT_CLOUD_LOGGING_PAGE_SIZE)
        );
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
            "Gemini Agent log fetch Cloud Logging read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, pageSize=%d, maxRetryDurationMs=%d, retryDelayMs=%d",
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
     * Cloud Trace needs no page size of its own, so the plain read policy is returned.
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
            "Gemini Agent log fetch Cloud Trace read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, maxRetryDurationMs=%d, retryDelayMs=%d",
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
     * Reads the rate, retry cap and retry delay from parameters. The cap is clamped to at least 0
     * and the delay to at least 1000 ms. The limiter is taken from the registry by name.
     */
    private GoogleApiReadPolicy buildGoogleApiReadPolicy(String apiName, String rateLimiterName,
        String rateLimitPerSecondParam, double defaultRateLimitPerSecond,
        String maxRetryDurationMsParam, String retryDelayMsParam) {
        double rateLimitPerSecond = DKUApp.getParams()
            .getDoubleParam(rateLimitPerSecondParam, defaultRateLimitPerSecond);
        long maxRetryDurationMs = Math.max(
            0L,
            DKUApp.getParams().getLongParam(
                maxRetryDurationMsParam,
                DEFAULT_GOOGLE_API_READ_MAX_RETRY_DURATION_MS
            )
        );
        long retryDelayMs = Math.max(
            1000L,
            DKUApp.getParams().getLongParam(
                retryDelayMsParam,
                DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS
            )
        );
        RateLimiter rateLimiter = RateLimiterRegistry.forName(
            rateLimiterName,
            rateLimitPerSecond
        );
        return new GoogleApiReadPolicy(
            apiName,
            rateLimiterName,
            maxRetryDurationMs,
            retryDelayMs,
            rateLimiter
        );
    }

    /**
     * Returns null at the last page, which ends the paging loop in fetchBatchLogs.
     */
    private @Nullable Page<LogEntry> getNextLogEntriesPage(Page<LogEntry> page, String projectId, int traceCount,
        CloudLoggingReadPolicy cloudLoggingReadPolicy) {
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
     * Returns null at the last page, which ends the page loop in fetchAndWrite.
     */
    private TraceServiceClient.@Nullable ListTracesPage getNextTracePage(TraceServiceClient.ListTracesPage page, String projectId,
        GoogleApiReadPolicy cloudTraceReadPolicy) {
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
     * Retries only quota errors, until maxRetryDurationMs has passed since the first one. With a
     * 900000 ms cap and a 60000 ms delay, failures at 0 s, 60 s and so on each wait 60 s. At 870 s
     * only 30 s remain, so it waits 30 s, and a failure at 900 s is rethrown.
     */
    private <T> T readGoogleApiWithRetry(String operation, String projectId, String context,
        GoogleApiReadPolicy readPolicy, Supplier<T> readOperation) {
        int attempt = 0;
        long firstQuotaExhaustedAtNs = -1L;

        while (true) {
            // A permit is taken before every attempt, so retries also count against the rate.
            acquireGoogleApiReadPermit(readPolicy);
            try {
                return readOperation.get();
            } catch (RuntimeException e) {
                // Any other runtime exception leaves at once, without a retry.
                if (!isGoogleApiQuotaExceeded(e)) {
                    throw e;
                }

                // The retry clock starts at the first quota failure, not when the read began.
                if (firstQuotaExhaustedAtNs < 0L) {
                    firstQuotaExhaustedAtNs = System.nanoTime();
                }
                if (isGoogleApiReadRetryTimeoutExceeded(firstQuotaExhaustedAtNs, readPolicy.maxRetryDurationMs())) {
                    throw e;
                }

                attempt++;
                long retryDelayMs = getGoogleApiReadRetryDelayMs(firstQuotaExhaustedAtNs, readPolicy);
                logger.warnV(
                    "Gemini Agent log fetch %s read quota exceeded while %s %s in project %s (limiter=%s). Retrying in %dms (attempt %d, maxRetryDurationMs=%d): %s",
                    readPolicy.apiName(),
                    operation,
                    context,
                    projectId,
                    readPolicy.rateLimiterName(),
                    retryDelayMs,
                    attempt,
                    readPolicy.maxRetryDurationMs(),
                    ExceptionUtils.getMessageWithCauses(e)
                );
                sleepBeforeGoogleApiReadRetry(retryDelayMs);
            }
        }
    }

    /**
     * Uses >=, so a cap of 0 rethrows the first quota error without waiting.
     */
    private boolean isGoogleApiReadRetryTimeoutExceeded(long firstQuotaExhaustedAtNs, long maxRetryDurationMs) {
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
        return elapsedMs >= maxRetryDurationMs;
    }

    /**
     * The delay never exceeds the time left under the cap; it is 0 only when the cap has just been
     * reached.
     */
    private long getGoogleApiReadRetryDelayMs(long firstQuotaExhaustedAtNs, GoogleApiReadPolicy readPolicy) {
        long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
        long remainingMs = readPolicy.maxRetryDurationMs() - elapsedMs;
        return Math.min(readPolicy.retryDelayMs(), Math.max(0L, remainingMs));
    }

    /**
     * RateLimiter.acquire blocks until a permit is free and returns the seconds spent waiting;
     * only nonzero waits are logged.
     */
    private void acquireGoogleApiReadPermit(GoogleApiReadPolicy readPolicy) {
        double waited = readPolicy.rateLimiter().acquire();
        if (waited > 0.0d) {
            logger.debugV(
                "Waited %.3f seconds before reading Gemini Agent log fetch %s data (rate-limited by %s)",
                waited,
                readPolicy.apiName(),
                readPolicy.rateLimiterName()
            );
        }
    }

    /**
     * An interrupt restores the thread's flag and throws a RuntimeException. Because it is raised
     * outside the try, it leaves the retry loop instead of being retried.
     */
    private void sleepBeforeGoogleApiReadRetry(long retryDelayMs) {
        try {
            Thread.sleep(retryDelayMs);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException("Interrupted while waiting to retry Gemini Agent log fetch Google API read", e);
        }
    }

    /**
     * Walks the whole cause chain. Each level matches on the gax ResourceExhaustedException, a
     * gRPC status of RESOURCE_EXHAUSTED in either exception type, or that code appearing in the
     * message text.
     */
    private boolean isGoogleApiQuotaExceeded(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof ResourceExhaustedException) {
                return true;
            }
            if (current instanceof StatusRuntimeException) {
                StatusRuntimeException sre = (StatusRuntimeException) current;
                if (sre.getStatus().getCode() == Status.Code.RESOURCE_EXHAUSTED) {
                    return true;
                }
            }
            if (current instanceof StatusException) {
                StatusException se = (StatusException) current;
                if (se.getStatus().getCode() == Status.Code.RESOURCE_EXHAUSTED) {
                    return true;
                }
            }

            String message = current.getMessage();
            if (message != null && message.contains("RESOURCE_EXHAUSTED")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A blank project yields the bare prefix, so all such reads resolve one common name.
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
     * For ids a and b in project p, this yields the fixed timestamp bound AND (trace="a" OR
     * trace="projects/p/traces/a" OR trace="b" OR trace="projects/p/traces/b"). The filter grows
     * by two clauses per id.
     */
    private String buildBatchLogFilter(String projectId, List<String> traceIds) {
        StringBuilder filter = new StringBuilder("timestamp >= \"2024-03-01T10:00:00Z\" AND (");
        for (int i = 0; i < traceIds.size(); i++) {
            if (i > 0) {
                filter.append(" OR ");
            }

            // Log entries may reference the trace either by bare id or by full resource path
            String traceId = traceIds.get(i);
            filter.append("trace=\"").append(traceId).append('"')
                .append(" OR ")
                .append("trace=\"projects/").append(projectId).append("/traces/").append(traceId).append('"');
        }
        filter.append(')');
        return filter.toString();
    }

    /**
     * Returns "abc" for "projects/p/traces/abc" and for "abc", and null when blank. With a
     * trailing slash, such as "x/", the whole string is returned unchanged.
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
     * Copies log entry metadata into JSON. Gson's addProperty stores absent values as JSON null.
     * JSON payloads become objects and string payloads become strings; any other payload type
     * leaves the payload key out.
     */
    private JsonObject toLogEntryJson(LogEntry logEntry) {
        JsonObject le = new JsonObject();

        le.addProperty("timestamp", logEntry.getTimestamp() != null ? logEntry.getTimestamp().toString() : null);
        le.addProperty("severity", logEntry.getSeverity() != null ? logEntry.getSeverity().name() : null);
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
     * Writes a drained batch's traces in order. It returns foundLast at the first trace whose
     * start is at or before the previous watermark, so traces before it in the same batch are
     * already written. Traces with no start time never stop the run.
     */
    private TraceProcessingState handleProcessedTraceBatchResult(Future<TraceBatchProcessingResult> future,
        OffsetDateTime lastTraceStartTime, OffsetDateTime firstNewTraceStartTime, StreamRowFactory rf,
        StreamColumnFactory cf, ParsedGoogleId parsedGoogleId, MiraIndexedInteractionLogsWriter writer) throws Exception {
        TraceBatchProcessingResult batchResult = getProcessingResult(future);
        for (TraceProcessingResult result : batchResult.results()) {
            if (lastTraceStartTime != null && result.traceStartTime() != null && !result.traceStartTime().isAfter(lastTraceStartTime)) {
                return new TraceProcessingState(firstNewTraceStartTime, true);
            }

            // Tracks the newest start. With the maximum at 10:05 and results at 10:03, then 10:07,
            // it stays 10:05 and then becomes 10:07. A null start replaces only a null maximum.
            if (firstNewTraceStartTime == null || result.traceStartTime() != null && result.traceStartTime().isAfter(firstNewTraceStartTime)) {
                firstNewTraceStartTime = result.traceStartTime();
            }

            Row row = rf.row();
            String invocationId = findLabel(result.fullTrace(), "gcp.vertex.agent.invocation_id");
            String interactionId = MiraInteractionLogRowUtils.firstNonBlank(invocationId, result.fullTrace().getTraceId());
            JsonObject unifiedTrace = putTraceRow(row, cf, parsedGoogleId, result.fullTrace(), result.logs());
            // Tool calls are indexed only when appendRow returns true for the row.
            if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interactionId);
            }
        }

        return new TraceProcessingState(firstNewTraceStartTime, false);
    }

    /**
     * Unwraps ExecutionException so callers see the task's own exception or error. An interrupt
     * restores the flag before rethrowing.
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
     * cancel(true) interrupts batch tasks that are running and stops queued ones from starting.
     */
    private <T> void cancelPendingResults(ArrayDeque<Future<T>> pendingResults) {
        while (!pendingResults.isEmpty()) {
            pendingResults.removeFirst().cancel(true);
        }
    }

    /**
     * Allows 10 seconds for a graceful stop, then forces one and waits 10 more, logging if threads
     * remain. If interrupted, it forces the stop and restores the interrupt flag.
     */
    private void shutdownExecutor(ExecutorService executorService) {
        executorService.shutdown();
        try {
            if (!executorService.awaitTermination(10L, TimeUnit.SECONDS)) {
                executorService.shutdownNow();
                if (!executorService.awaitTermination(10L, TimeUnit.SECONDS)) {
                    logger.warn("Gemini Agent log fetch executor did not terminate cleanly");
                }
            }
        } catch (InterruptedException e) {
            executorService.shutdownNow();
            Thread.currentThread().interrupt();
            logger.warnV(e, "Interrupted while shutting down Gemini Agent log fetch executor");
        }
    }

    /**
     * A LinkedHashMap keeps the keys in a fixed order in the serialized JSON that putTraceRow
     * stores and passes to the trace builder.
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

    private Map<String, Object> toSpanData(TraceSpan span) {
        Map<String, Object> spanData = new LinkedHashMap<>();

        // Span ids are unsigned 64-bit values held in a signed long. Printing them unsigned turns
        // -1L into 18446744073709551615 instead of a negative number.
        spanData.put("span_id", Long.toUnsignedString(span.getSpanId()));
        spanData.put("kind", span.getKind().name());
        spanData.put("name", span.getName());
        spanData.put("start_time", instantToIsoString(timestampToInstant(span.getStartTime())));
        spanData.put("end_time", instantToIsoString(timestampToInstant(span.getEndTime())));
        // A parent id of 0 marks a root span and is written as null.
        spanData.put("parent_span_id",
            span.getParentSpanId() == 0L ? null : Long.toUnsignedString(span.getParentSpanId()));
        spanData.put("labels", span.getLabelsMap());

        return spanData;
    }

    /**
     * Span order takes precedence over key order: every key is tried on the first span before any
     * later span is examined.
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
     * Converts seconds plus nanos to an Instant; returns null only for a null argument.
     */
    private static Instant timestampToInstant(Timestamp ts) {
        if (ts == null) {
            return null;
        }
        return Instant.ofEpochSecond(ts.getSeconds(), ts.getNanos());
    }

    /**
     * Formats in UTC with ISO offset notation; null in gives null out.
     */
    private static String instantToIsoString(Instant instant) {
        if (instant == null) {
            return null;
        }
        return OffsetDateTime.ofInstant(instant, ZoneOffset.UTC)
            .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    /**
     * The earliest span start decides the watermark comparisons. A trace with no usable span start
     * yields null and never stops the fetch.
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
     * On a first run, listing starts the infra's lookback days before now; afterwards it starts at
     * the saved watermark, truncated to seconds.
     */
    private long getStartTimeSeconds(OffsetDateTime lastTraceStartTime) {
        if (lastTraceStartTime == null) {
            return OffsetDateTime.now(ZoneOffset.UTC)
                .minusDays(infra.getInitialLookbackDays())
                .toEpochSecond();
        }
        return lastTraceStartTime.toEpochSecond();
    }

    /**
     * Falls back to the agent id only when that id already starts with "projects/"; otherwise it
     * throws IllegalArgumentException.
     */
    private String resolveAgentGoogleId() {
        if (StringUtils.isNotBlank(agent.googleId)) {
            return agent.googleId;
        }

        if (StringUtils.isNotBlank(agent.id) && agent.id.startsWith("projects/")) {
            return agent.id;
        }

        throw new IllegalArgumentException("Missing googleId on Gemini Agent " + KnownAgent.describeAgent(agent));
    }

    /**
     * "projects/p1/locations/us-central1/reasoningEngines/42" gives project p1, region us-central1
     * and engine 42. split drops trailing empty strings, so a trailing slash still gives six
     * parts; a leading slash adds an empty first part and is rejected.
     */
    private ParsedGoogleId parseGoogleId(String googleId) {
        String[] parts = googleId.split("/");
        if (parts.length != 6
            || !"projects".equals(parts[0])
            || !"locations".equals(parts[2])
            || !"reasoningEngines".equals(parts[4])) {
            throw new IllegalArgumentException("Invalid Gemini Agent googleId: " + googleId);
        }

        ParsedGoogleId parsed = new ParsedGoogleId();
        parsed.googleId = googleId;
        parsed.projectId = parts[1];
        parsed.region = parts[3];
        parsed.reasoningEngineId = parts[5];
        return parsed;
    }

    /**
     * Resolves the connection's Google credentials and adds the cloud-platform scope when
     * required. It bridges them into the other library's refreshable type and returns both forms:
     * first the source, second the bridged one.
     */
    private Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> getMiraGoogleCredentials(VertexAIModelDeploymentConnection connection) throws Exception {
        ConnectionWithBasicCredential.CredentialResolutionContext ctx =
            new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
        ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(
            ctx, ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
        GoogleCredentials sourceCreds = creds.toGoogleCredentials(ctx, connection);
        if (sourceCreds.createScopedRequired()) {
            sourceCreds = sourceCreds.createScoped(CLOUD_PLATFORM_SCOPE);
        }
        com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials targetCreds =
            VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(sourceCreds);
        return new Pair<>(sourceCreds, targetCreds);
    }

    /**
     * The parts of the Google id validated by parseGoogleId; the whole id is kept for the row.
     */
    private static class ParsedGoogleId {
        String googleId;
        String projectId;
        String region;
        String reasoningEngineId;
    }

    /**
     * The start time is precomputed on the batch thread so the draining thread only compares it.
     */
    private record TraceProcessingResult(Trace fullTrace, OffsetDateTime traceStartTime, JsonArray logs) {
    }

    /**
     * Results listed in the same order as the batch's trace ids.
     */
    private record TraceBatchProcessingResult(List<TraceProcessingResult> results) {
    }

    /**
     * Carries the updated newest start and whether the watermark was reached, because the method
     * cannot assign the caller's local variables.
     */
    private record TraceProcessingState(OffsetDateTime firstNewTraceStartTime, boolean foundLast) {
    }

    /**
     * Holds the settings a single read needs: the name used in logs, the limiter and its registry
     * name, the retry cap and the delay.
     */
    private record GoogleApiReadPolicy(String apiName, String rateLimiterName, long maxRetryDurationMs, long retryDelayMs,
        RateLimiter rateLimiter) {
    }

    /**
     * The Cloud Logging read policy plus the page size used when listing entries.
     */
    private record CloudLoggingReadPolicy(GoogleApiReadPolicy readPolicy, int pageSize) {
    }

    /**
     * Persisted per infra and agent. lastTraceStartTime is the ISO string read back through
     * MiraJSONUtils.parseStateTime as the next watermark; fetchedAt records when the last run
     * completed.
     */
    public static class VertexLastFetchedState extends LogFetchState {
        public static final String TYPE = "vertex";

        public String lastTraceStartTime;
        public String fetchedAt;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.vertex");
    /**
     * Filled in order with the resolved project id, the region and the reasoning engine id.
     */
    private static final String REASONING_ENGINE_TRACE_FILTER_TEMPLATE =
        "cloud.resource_id:\"//aiplatform.googleapis.com/projects/%s/locations/%s/reasoningEngines/%s\"";
}
