/*
 * Pulls reasoning-engine executions for one agent from Cloud Trace and Cloud Logging, appends one
 * row per trace to the agent's target dataset, and then saves how far it got. fetchAndWrite
 * resolves the connection and dataset, builds credentials and client settings, and lists trace
 * summaries newest first, starting at the last saved start time. It groups the trace IDs into
 * batches. Each batch runs on one pool while a second pool fetches the full traces, and Cloud
 * Logging entries for the whole batch are read with one OR filter. Batch results are consumed in
 * submission order, and the run stops at the first trace that is not newer than the saved start
 * time. Every Google API read takes a permit from a named rate limiter and is retried only on
 * quota exhaustion, within the configured log fetch timeout.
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
import com.daltetra.dip.utils.DKUDateUtils;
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
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.paging.Page;
import com.daltetra.dss.shadelibgcpmira.com.google.api.gax.rpc.ResourceExhaustedException;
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

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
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

public class VertexExecutionsLogFetcher extends BaseInteractionLogHandler {
	/**
	 * OAuth scope added to the connection credentials only when they report that scoping is
	 * required.
	 */
	private static final String CLOUD_PLATFORM_SCOPE = "https://www.googleapis.com/auth/cloud-platform";

	/**
	 * Page size of each ListTraces request. Summaries arrive newest first in pages of this size.
	 */
	private static final int PAGE_SIZE = 100;
	/**
	 * Number of trace IDs grouped into one batch. A configured value below 1 is raised to 1 when
	 * read.
	 */
	private static final String TRACE_BATCH_SIZE_PARAM = "dku.mira.vertex.logFetch.batchSize";
	private static final int DEFAULT_TRACE_BATCH_SIZE = 64;
	/**
	 * Threads that run whole batches. This value also bounds how many submitted batches may wait
	 * before the oldest one is consumed.
	 */
	private static final String TRACE_BATCH_PROCESSING_THREADS_PARAM = "dku.mira.vertex.logFetch.batchProcessingThreads";
	private static final int DEFAULT_TRACE_BATCH_PROCESSING_THREADS = 1;
	/**
	 * Threads that fetch full trace details. One pool of this size is shared by all batches of a
	 * run.
	 */
	private static final String TRACE_DETAILS_THREADS_PARAM = "dku.mira.vertex.logFetch.traceDetailsThreads";
	private static final int DEFAULT_TRACE_DETAILS_THREADS = 12;
	/**
	 * Entries requested per Cloud Logging list call. A configured value below 1 is raised to 1.
	 */
	private static final String CLOUD_LOGGING_PAGE_SIZE_PARAM = "dku.mira.vertex.logFetch.cloudLoggingPageSize";
	private static final int DEFAULT_CLOUD_LOGGING_PAGE_SIZE = 1000;
	/**
	 * Wait between quota-exhausted retries when no parameter overrides it. A configured value
	 * below 1000 ms is raised to 1000 ms.
	 */
	private static final long DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS = 60_000L;
	/**
	 * Prefix of the Cloud Logging limiter name. The quota consumer project is appended after a dot
	 * when it is not blank.
	 */
	private static final String CLOUD_LOGGING_READ_RATE_LIMITER_NAME_PREFIX = "miraVertexActiveFetchCloudLoggingRead";
	private static final String CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND_PARAM = "dku.mira.vertex.logFetch.cloudLoggingReadRateLimitPerSecond";
	/**
	 * Default Cloud Logging read rate. Each list call and each next-page call takes one permit,
	 * and so does each retry.
	 */
	private static final double DEFAULT_CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND = 0.5;
	private static final String CLOUD_LOGGING_READ_RETRY_DELAY_MS_PARAM = "dku.mira.vertex.logFetch.cloudLoggingReadRetryDelayMs";
	/**
	 * Prefix of the Cloud Trace limiter name, extended the same way as the Cloud Logging one.
	 */
	private static final String CLOUD_TRACE_READ_RATE_LIMITER_NAME_PREFIX = "miraVertexActiveFetchCloudTraceRead";
	private static final String CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND_PARAM = "dku.mira.vertex.logFetch.cloudTraceReadRateLimitPerSecond";
	/**
	 * Default Cloud Trace read rate. Each trace listing, next-page call, per-trace detail fetch
	 * and retry takes one permit.
	 */
	private static final double DEFAULT_CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND = 3.0;
	private static final String CLOUD_TRACE_READ_RETRY_DELAY_MS_PARAM = "dku.mira.vertex.logFetch.cloudTraceReadRetryDelayMs";
	/**
	 * Cloud Trace filter that selects traces whose cloud.resource_id names this reasoning engine.
	 * It is filled with the project, region and engine ID, in that order.
	 */
	private static final String REASONING_ENGINE_TRACE_FILTER_TEMPLATE =
		"cloud.resource_id:\"//aiplatform.googleapis.com/projects/%s/locations/%s/reasoningEngines/%s\"";

	/**
	 * Caller context, used to resolve the connection and its credentials and to build the dataset
	 * writer.
	 */
	private final AuthCtx authCtx;
	private final VertexMiraInfra infra;
	private final VertexKnownAgent agent;
	/**
	 * The injected DAOs and transaction service stay null until the constructor's autowire call
	 * runs.
	 */
	@Autowired
	private ConnectionsDAO connectionsDAO;
	@Autowired
	private DatasetsDAO datasetsDAO;
	@Autowired
	private TransactionService transactionService;

	/**
	 * Platform-specific dataset columns written next to the common interaction-log columns. key
	 * must match a column of the schema template, because putTraceRow looks columns up by key.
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

	/**
	 * autowire must run here, because fetchAndWrite needs the injected DAOs and transaction
	 * service.
	 */
	public VertexExecutionsLogFetcher(AuthCtx authCtx, VertexMiraInfra infra, VertexKnownAgent agent) {
		this.authCtx = authCtx;
		this.infra = infra;
		this.agent = agent;
		SpringUtils.getInstance().autowire(this);
	}

	/**
	 * The template follows the DAM_VERTEX schema mode. It also backs the column factory and every
	 * batch writer, so rows and writers agree on columns.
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
	 * Usage is read back from a row that is already filled, so putTraceRow must run before this.
	 */
	@Override
	public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
		return VertexInteractionUsageExtractor.extract(row, columnFactory);
	}

	/**
	 * Runs one incremental fetch and returns the inherited fetch result. Setup happens in this
	 * order: validate the agent, read the connection and dataset, resolve credentials and the
	 * project, then build throttled read policies. Traces from the stored start time onward are
	 * then streamed through the batch pipeline, and the fetch state is written last. Any exception
	 * from setup, listing or a batch leaves the state unchanged.
	 */
	@Override
	public DamDatasetFetchResult fetchAndWrite() throws Exception {
		// Fails before any remote call when the agent has no target dataset.
		if (StringUtils.isBlank(agent.targetDatasetId)) {
			throw new IllegalArgumentException("Missing targetDatasetId on Gemini Agent " + KnownAgent.describeAgent(agent));
		}
		VertexAIModelDeploymentConnection connection;
		SerializedDataset sd;
		// The read transaction covers only the two DAO lookups. It closes before any network call,
		// so no remote latency holds it open.
		try (Transaction t = transactionService.beginRead()) {
			connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, VertexAIModelDeploymentConnection.class);
			AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
			sd = datasetsDAO.getMandatoryUnsafe(loc);
		}
		Dataset dataset = Dataset.fromSerialized(sd);
		// first uses the credential type the Resource Manager client and the quota-project lookup
		// need. second uses the type the Trace and Logging clients need.
		Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> credentials =
			getMiraGoogleCredentials(connection);
		// This one timeout bounds each RPC, the total of a call's library retries, and the window
		// for this class's own quota retries.
		java.time.Duration timeout = Duration.ofSeconds(infra.getResolvedTimeoutSettings().logFetchTimeoutSeconds);
		// Throws IllegalArgumentException for a missing or malformed agent ID before any client is
		// created.
		ParsedGoogleId parsedGoogleId = parseGoogleId(resolveAgentGoogleId());
		// Holds the previous run's state, or a new instance on the first run. A null
		// lastTraceStartTime then selects the initial lookback window.
		VertexLastFetchedState state = readFetchState(infra.name, agent.id, VertexLastFetchedState.class, VertexLastFetchedState::new);
		Instant lastTraceStartTime = MiraJSONUtils.parseStateTime(state.lastTraceStartTime);
		StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
		StreamRowFactory rf = new StreamRowFactory();
		// Newest trace start seen in this run. It stays null when nothing new is processed, and
		// the stored start time is then left as it was.
		Instant firstNewTraceStartTime = null;
		boolean foundLast = false;

		TraceServiceSettings.Builder traceSettings = TraceServiceSettings.newBuilder()
			.setCredentialsProvider(FixedCredentialsProvider.create(credentials.second));
		// Initial, maximum and total timeouts are all the same value, so a ListTraces call with
		// its built-in retries ends within the timeout.
		traceSettings.listTracesSettings().setRetrySettings(traceSettings.listTracesSettings().getRetrySettings().toBuilder()
			.setInitialRpcTimeoutDuration(timeout)
			.setMaxRpcTimeoutDuration(timeout)
			.setTotalTimeoutDuration(timeout)
			.build());
		// GetTrace gets the same limits, because it is called once per trace and runs on the
		// detail pool.
		traceSettings.getTraceSettings().setRetrySettings(traceSettings.getTraceSettings().getRetrySettings().toBuilder()
			.setInitialRpcTimeoutDuration(timeout)
			.setMaxRpcTimeoutDuration(timeout)
			.setTotalTimeoutDuration(timeout)
			.build());
		TraceServiceSettings settings = traceSettings.build();

		ProjectsSettings.Builder projectSettings = ProjectsSettings.newBuilder()
			.setCredentialsProvider(com.daltetra.dss.shadelibgcp.com.google.api.gax.core.FixedCredentialsProvider.create(credentials.first));
		projectSettings.getProjectSettings().setRetrySettings(projectSettings.getProjectSettings().getRetrySettings().toBuilder()
			.setInitialRpcTimeoutDuration(timeout)
			.setMaxRpcTimeoutDuration(timeout)
			.setTotalTimeoutDuration(timeout)
			.build());
		ProjectsSettings ps = projectSettings.build();

		// Cloud Logging is bound to the project parsed from the agent ID. Trace calls and filters
		// use the resolved project ID.
		LoggingOptions.Builder loggingOptions = LoggingOptions.newBuilder()
			.setProjectId(parsedGoogleId.projectId)
			.setCredentials(credentials.second);
		loggingOptions.setRetrySettings(loggingOptions.build().getRetrySettings().toBuilder()
			.setInitialRpcTimeoutDuration(timeout)
			.setMaxRpcTimeoutDuration(timeout)
			.setTotalTimeoutDuration(timeout)
			.build());
		LoggingOptions lo = loggingOptions.build();

		String resolvedProjectId;
		// getProject may return a project ID that differs from the parsed segment. A blank ID
		// falls back to the parsed value.
		try (ProjectsClient client = ProjectsClient.create(ps)) {
			Project project = client.getProject(ProjectName.of(parsedGoogleId.projectId));
			resolvedProjectId = StringUtils.defaultIfBlank(project.getProjectId(), parsedGoogleId.projectId);
		}

		try (TraceServiceClient traceClient = TraceServiceClient.create(settings);
			 Logging cloudLogging = lo.getService()) {
			// Parameters are read on every run, so a change takes effect on the next fetch. Each
			// value is raised to at least 1.
			int batchSize = Math.max(1, DKUApp.getParams().getIntParam(TRACE_BATCH_SIZE_PARAM, DEFAULT_TRACE_BATCH_SIZE));
			int batchProcessingThreads = Math.max(1, DKUApp.getParams().getIntParam(TRACE_BATCH_PROCESSING_THREADS_PARAM, DEFAULT_TRACE_BATCH_PROCESSING_THREADS));
			int traceDetailsThreads = Math.max(1, DKUApp.getParams().getIntParam(TRACE_DETAILS_THREADS_PARAM, DEFAULT_TRACE_DETAILS_THREADS));
			// The limiter is chosen by the credentials' quota project, falling back to the
			// resolved project when that is blank.
			CloudLoggingReadPolicy cloudLoggingReadPolicy =
				buildCloudLoggingReadPolicy(credentials.first.getQuotaProjectId(), resolvedProjectId);
			GoogleApiReadPolicy cloudTraceReadPolicy =
				buildCloudTraceReadPolicy(credentials.first.getQuotaProjectId(), resolvedProjectId);
			// Worked example: a stored start of 12:00:05.700 gives a query start of 12:00:05. The
			// already-stored trace is therefore listed again, and the not-after check in
			// handleProcessedTraceBatchResult stops the run on it.
			Timestamp startTime = Timestamp.newBuilder()
				.setSeconds(getStartTimeSeconds(lastTraceStartTime))
				.build();
			// Records the truncated start instant through the inherited low-watermark hook.
			recordLowWatermark(Instant.ofEpochSecond(startTime.getSeconds()));
			String traceFilter = String.format(REASONING_ENGINE_TRACE_FILTER_TEMPLATE, resolvedProjectId, parsedGoogleId.region, parsedGoogleId.reasoningEngineId);
			logger.infoV("Fetching traces for agent %s with filter '%s' starting from %s", parsedGoogleId.reasoningEngineId, traceFilter, startTime);
			// The newest-first order is what the stop logic relies on. Once a trace is not newer
			// than the saved start, every later trace is older too.
			ListTracesRequest request = ListTracesRequest.newBuilder()
				.setProjectId(resolvedProjectId)
				.setFilter(traceFilter)
				.setStartTime(startTime)
				.setOrderBy("start desc")
				.setPageSize(PAGE_SIZE)
				.build();
			// Both pools are shut down in the finally block below, including on early stop or
			// failure.
			ExecutorService batchProcessingExecutor = Executors.newFixedThreadPool(batchProcessingThreads,
				new ThreadFactoryBuilder().setNameFormat("vertex-log-fetch-batch-%d").build());
			ExecutorService traceDetailsExecutor = Executors.newFixedThreadPool(traceDetailsThreads,
				new ThreadFactoryBuilder().setNameFormat("vertex-log-fetch-trace-%d").build());
			try {
				// FIFO of submitted batches. Consuming from the head keeps rows in listing order.
				ArrayDeque<Future<TraceBatchProcessingResult>> pendingBatchResults = new ArrayDeque<>();
				List<String> currentBatchTraceIds = new ArrayList<>(batchSize);
				// A null page skips the loop, and the leftover and drain steps then have nothing
				// to do.
				var page = listTracePage(traceClient, request, resolvedProjectId, cloudTraceReadPolicy);
				while (page != null) {
					for (Trace summaryTrace : page.getValues()) {
						// Summaries without a trace ID cannot be fetched, so they are dropped.
						if (summaryTrace == null || StringUtils.isBlank(summaryTrace.getTraceId())) {
							continue;
						}
						currentBatchTraceIds.add(summaryTrace.getTraceId());
						// A full batch is handed off and a new list is started. submitTraceBatch
						// copies the IDs, so the task never sees later additions.
						if (currentBatchTraceIds.size() >= batchSize) {
							pendingBatchResults.addLast(submitTraceBatch(batchProcessingExecutor, traceDetailsExecutor,
								traceClient, cloudLogging, resolvedProjectId, currentBatchTraceIds,
								cloudLoggingReadPolicy, cloudTraceReadPolicy));
							currentBatchTraceIds = new ArrayList<>(batchSize);
						}
						// This check runs after every trace. With 1 batch thread, the first batch
						// leaves 1 pending and the loop continues. The second batch makes 2
						// pending, so the oldest is consumed, blocking until it finishes.
						if (pendingBatchResults.size() <= batchProcessingThreads) {
							continue;
						}
						// Only the oldest pending batch is consumed. Its writer appends rows and
						// reports whether an already-known trace was reached.
						TraceProcessingState processingState = handleProcessedTraceBatchResult(
							pendingBatchResults.removeFirst(), lastTraceStartTime, firstNewTraceStartTime,
							rf, cf, parsedGoogleId, dataset);
						firstNewTraceStartTime = processingState.firstNewTraceStartTime();
						if (processingState.foundLast()) {
							foundLast = true;
							// Every remaining batch holds older traces, so they are cancelled with
							// interruption instead of being processed.
							cancelPendingResults(pendingBatchResults);
							break;
						}
					}
					// Stops paging as well as the per-trace loop, so no further trace pages are
					// read.
					if (foundLast) {
						break;
					}
					// The next page is requested only after the current page's traces are queued.
					// Each request goes through the trace limiter.
					page = getNextTracePage(page, resolvedProjectId, cloudTraceReadPolicy);
				}
				// Submits the final partial batch. Example: 150 listed traces with batch size 64
				// leave 22 IDs here.
				if (!foundLast && !currentBatchTraceIds.isEmpty()) {
					pendingBatchResults.addLast(submitTraceBatch(batchProcessingExecutor, traceDetailsExecutor,
						traceClient, cloudLogging, resolvedProjectId, currentBatchTraceIds,
						cloudLoggingReadPolicy, cloudTraceReadPolicy));
				}
				// Drains the queued batches in order until one reaches an already-known trace.
				// Later batches are then cancelled.
				while (!foundLast && !pendingBatchResults.isEmpty()) {
					TraceProcessingState processingState = handleProcessedTraceBatchResult(
						pendingBatchResults.removeFirst(), lastTraceStartTime, firstNewTraceStartTime,
						rf, cf, parsedGoogleId, dataset);
					firstNewTraceStartTime = processingState.firstNewTraceStartTime();
					if (processingState.foundLast()) {
						foundLast = true;
						cancelPendingResults(pendingBatchResults);
					}
				}
			} finally {
				// Executors are shut down before the try-with-resources closes the clients, so no
				// task is still using a closed client when the clients close.
				shutdownExecutor(batchProcessingExecutor);
				shutdownExecutor(traceDetailsExecutor);
			}
		}
		// The start time advances only when at least one new trace was seen. Otherwise the next
		// run queries from the same point.
		if (firstNewTraceStartTime != null) {
			state.lastTraceStartTime = DKUDateUtils.toIsoInstant(firstNewTraceStartTime);
		}

		// fetchedAt is refreshed on every successful run, even one that found nothing new.
		state.fetchedAt = DKUDateUtils.toIsoInstant(Instant.now());
		writeFetchState(state, infra.name, agent.id);
		return getFetchResult();
	}

	/**
	 * Fills the row from one full trace and its matched log entries, and returns the unified trace
	 * used for tool-call indexing. Span labels supply the identifiers. Trace data and logs are
	 * serialized to JSON, passed to buildTrace for messages and conversation ID, then converted to
	 * the unified form. Span times give the begin, end and duration.
	 */
	private JsonObject putTraceRow(Row row, StreamColumnFactory cf, ParsedGoogleId parsedGoogleId, Trace trace, JsonArray logs) {
		String serviceName = findLabel(trace, "service.name");
		String invocationId = findLabel(trace, "gcp.vertex.agent.invocation_id");
		// Each span is checked for either key before moving to the next span. An earlier span's
		// gen_ai.conversation.id therefore wins over a later span's gcp session label.
		String sessionId = findLabel(trace, "gcp.vertex.agent.session_id", "gen_ai.conversation.id");
		String userId = findLabel(trace, "user.id");
		String operationName = findLabel(trace, "gen_ai.operation.name");
		String model = findLabel(trace, "gen_ai.request.model");
		String dataJson = JSON.json(toTraceData(trace));
		String logsJson = JSON.json(logs);
		VertexReasoningEngineTraceUtils.TraceBuildResult traceBuildResult = VertexReasoningEngineTraceUtils.buildTrace(dataJson, logsJson, sessionId);
		JsonObject unifiedTrace = VertexUnifiedTraceConverter.convert(traceBuildResult.trace);

		// A single pass finds the root span name, the earliest start and the latest end. Example:
		// spans starting at 10:00:01 and 10:00:00 and ending at 10:00:03 and 10:00:02 give a begin
		// of 10:00:00 and an end of 10:00:03.
		String rootSpanName = null;
		Instant minStart = null;
		Instant maxEnd = null;
		for (TraceSpan span : trace.getSpansList()) {
			if (span == null) {
				continue;
			}
			// A parent span ID of 0 marks a root span. The first root with a non-blank name is
			// kept.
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
		// Without a named root span, the first span's name is used, even if blank.
		if (rootSpanName == null && trace.getSpansCount() > 0) {
			rootSpanName = trace.getSpans(0).getName();
		}
		String beginTime = DKUDateUtils.toIsoInstant(minStart);
		String endTime = DKUDateUtils.toIsoInstant(maxEnd);
		row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.PLATFORM_NAME.key), infra.name);
		row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
		// Uses the agent's framework name when set, otherwise a fixed reasoning-engine value.
		row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agent.vertexAgentFramework == null ? "VERTEX_REASONING_ENGINE" : agent.vertexAgentFramework.name());
		// The conversation ID from buildTrace takes precedence over the session label.
		row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(traceBuildResult.conversationId, sessionId));
		row.put(cf.column(LLMInteractionLogColumn.USER.key), userId);
		// The invocation ID is preferred over the trace ID. handleProcessedTraceBatchResult
		// applies the same rule when indexing tool calls.
		row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), MiraInteractionLogRowUtils.firstNonBlank(invocationId, trace.getTraceId()));
		row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), beginTime);
		row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), endTime);
		// The duration column stays unset when the helper returns null.
		Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(minStart, maxEnd);
		if (durationMs != null) {
			row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs);
		}
		row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), traceBuildResult.getInputMessagesAsJson());
		row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), traceBuildResult.getResponseAsJson());
		row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.ORIGINAL_TRACE.key), traceBuildResult.getTraceAsJson());
		row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.TRACE.key), MiraUnifiedTraceUtils.toJson(unifiedTrace));
		// The ingestion time column holds the trace's begin time, not the time of this fetch.
		row.put(cf.column(BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key), beginTime);
		row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_AGENT_GOOGLE_ID.key), parsedGoogleId.googleId);
		row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_PROJECT_ID.key), parsedGoogleId.projectId);
		row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_REASONING_ENGINE_ID.key), parsedGoogleId.reasoningEngineId);
		row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_TRACE_ID.key), trace.getTraceId());
		// Cast to long to match the BIGINT column type.
		row.put(cf.column(VertexDamColumn.GEMINI_PLATFORM_SPAN_COUNT.key), (long) trace.getSpansCount());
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
	 * Queues one batch on the batch pool. The IDs are copied, so the task does not share the
	 * caller's list.
	 */
	private Future<TraceBatchProcessingResult> submitTraceBatch(ExecutorService batchProcessingExecutor,
	                                                             ExecutorService traceDetailsExecutor,
	                                                             TraceServiceClient traceClient,
	                                                             Logging cloudLogging,
	                                                             String projectId,
	                                                             List<String> traceIds,
	                                                             CloudLoggingReadPolicy cloudLoggingReadPolicy,
	                                                             GoogleApiReadPolicy cloudTraceReadPolicy) {
		List<String> batchTraceIds = new ArrayList<>(traceIds);
		return batchProcessingExecutor.submit(() ->
			processTraceBatch(traceDetailsExecutor, traceClient, cloudLogging, projectId, batchTraceIds,
				cloudLoggingReadPolicy, cloudTraceReadPolicy));
	}

	/**
	 * Fetches every full trace of the batch in parallel on the shared detail pool while this
	 * thread reads the batch's log entries. It then collects the results in input order. A failed
	 * trace fetch is rethrown by getProcessingResult and fails the whole batch, and with it the
	 * run.
	 */
	private TraceBatchProcessingResult processTraceBatch(ExecutorService traceDetailsExecutor,
	                                                     TraceServiceClient traceClient,
	                                                     Logging cloudLogging,
	                                                     String projectId,
	                                                     List<String> traceIds,
	                                                     CloudLoggingReadPolicy cloudLoggingReadPolicy,
	                                                     GoogleApiReadPolicy cloudTraceReadPolicy) throws Exception {
		// Every ID gets an empty array up front. Entries for unknown traces can then be dropped,
		// and traces with no logs still carry an array.
		Map<String, JsonArray> logsByTraceId = initEmptyLogsByTraceId(traceIds);
		List<Future<Trace>> traceFutures = new ArrayList<>(traceIds.size());
		for (String traceId : traceIds) {
			traceFutures.add(traceDetailsExecutor.submit(() -> getTrace(traceClient, projectId, traceId, cloudTraceReadPolicy)));
		}

		// Logs are read while the detail fetches are already running, so the two kinds of read
		// overlap.
		fetchBatchLogs(cloudLogging, projectId, traceIds, logsByTraceId, cloudLoggingReadPolicy);

		List<TraceProcessingResult> results = new ArrayList<>(traceIds.size());
		for (int i = 0; i < traceIds.size(); i++) {
			Trace fullTrace = getProcessingResult(traceFutures.get(i));
			String traceId = traceIds.get(i);
			// Each result's start time is the earliest span start. The stop check and the saved
			// state use it.
			results.add(new TraceProcessingResult(fullTrace, extractTraceStartTime(fullTrace),
				logsByTraceId.getOrDefault(traceId, new JsonArray())));
		}
		return new TraceBatchProcessingResult(results);
	}

	/**
	 * Reads the logs of all given traces with one filter and pages until no page is left. Each
	 * entry is attached to its trace by the last path segment of its trace field. Returns at once
	 * for an empty list, so no empty filter is ever sent.
	 */
	private void fetchBatchLogs(Logging cloudLogging,
	                            String projectId,
	                            List<String> traceIds,
	                            Map<String, JsonArray> logsByTraceId,
	                            CloudLoggingReadPolicy cloudLoggingReadPolicy) {
		if (traceIds.isEmpty()) {
			return;
		}
		int traceCount = traceIds.size();
		String logFilter = buildBatchLogFilter(projectId, traceIds);
		logger.debugV("Fetching Cloud Logging entries for %d Gemini Agent traces in project %s", traceCount, projectId);
		Page<LogEntry> entries = listLogEntries(cloudLogging, logFilter, projectId, traceCount, cloudLoggingReadPolicy);
		if (entries == null) {
			return;
		}

		Page<LogEntry> currentPage = entries;
		while (currentPage != null) {
			for (LogEntry logEntry : currentPage.getValues()) {
				// Entries may carry either a bare ID or a full trace path. Both reduce to the same
				// ID.
				String traceId = extractTraceId(logEntry.getTrace());
				if (StringUtils.isBlank(traceId)) {
					continue;
				}
				JsonArray logs = logsByTraceId.get(traceId);
				// Entries for traces outside the batch are skipped.
				if (logs == null) {
					continue;
				}
				logs.add(toLogEntryJson(logEntry));
			}
			currentPage = getNextLogEntriesPage(currentPage, projectId, traceCount, cloudLoggingReadPolicy);
		}
	}

	/**
	 * Lists the first page of matching entries, with the configured page size. Only quota errors
	 * are retried.
	 */
	private Page<LogEntry> listLogEntries(Logging cloudLogging,
	                                      String logFilter,
	                                      String projectId,
	                                      int traceCount,
	                                      CloudLoggingReadPolicy cloudLoggingReadPolicy) {
		return readGoogleApiWithRetry("listing log entries",
			projectId,
			"for " + traceCount + " traces",
			cloudLoggingReadPolicy.readPolicy(),
			() -> cloudLogging.listLogEntries(
				Logging.EntryListOption.filter(logFilter),
				Logging.EntryListOption.pageSize(cloudLoggingReadPolicy.pageSize()))
		);
	}

	/**
	 * Lists the first trace page under the trace limiter and retry window. It returns null only
	 * when the call itself returns null.
	 */
	private TraceServiceClient.ListTracesPage listTracePage(TraceServiceClient traceClient,
	                                                        ListTracesRequest request,
	                                                        String projectId,
	                                                        GoogleApiReadPolicy cloudTraceReadPolicy) {
		TraceServiceClient.ListTracesPagedResponse response = readGoogleApiWithRetry("listing traces",
			projectId,
			"for agent " + agent.id,
			cloudTraceReadPolicy,
			() -> traceClient.listTraces(request));
		return response == null ? null : response.getPage();
	}

	/**
	 * Fetches one full trace with all its spans. Each call takes one trace permit, which bounds
	 * the detail pool's request rate.
	 */
	private Trace getTrace(TraceServiceClient traceClient,
	                       String projectId,
	                       String traceId,
	                       GoogleApiReadPolicy cloudTraceReadPolicy) {
		return readGoogleApiWithRetry("fetching trace details",
			projectId,
			"for trace " + traceId,
			cloudTraceReadPolicy,
			() -> traceClient.getTrace(projectId, traceId));
	}

	/**
	 * Builds the Cloud Logging policy: the read policy for the quota consumer project plus the
	 * page size. The chosen values are logged for diagnosis.
	 */
	private CloudLoggingReadPolicy buildCloudLoggingReadPolicy(String quotaProjectId, String resolvedProjectId) {
		int pageSize = Math.max(1, DKUApp.getParams().getIntParam(CLOUD_LOGGING_PAGE_SIZE_PARAM, DEFAULT_CLOUD_LOGGING_PAGE_SIZE));
		String quotaConsumerProjectId = StringUtils.defaultIfBlank(quotaProjectId, resolvedProjectId);
		GoogleApiReadPolicy readPolicy = buildGoogleApiReadPolicy("Cloud Logging",
			buildCloudLoggingReadRateLimiterName(quotaConsumerProjectId),
			CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND_PARAM,
			DEFAULT_CLOUD_LOGGING_READ_RATE_LIMIT_PER_SECOND,
			CLOUD_LOGGING_READ_RETRY_DELAY_MS_PARAM);
		CloudLoggingReadPolicy cloudLoggingReadPolicy = new CloudLoggingReadPolicy(readPolicy, pageSize);
		logger.infoV("Gemini Agent log fetch Cloud Logging read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, pageSize=%d, maxRetryDurationMs=%d, retryDelayMs=%d",
			agent.id,
			resolvedProjectId,
			quotaConsumerProjectId,
			cloudLoggingReadPolicy.readPolicy().rateLimiterName(), cloudLoggingReadPolicy.readPolicy().rateLimiter().getRate(),
			cloudLoggingReadPolicy.pageSize(),
			cloudLoggingReadPolicy.readPolicy().maxRetryDurationMs(),
			cloudLoggingReadPolicy.readPolicy().retryDelayMs());
		return cloudLoggingReadPolicy;
	}

	/**
	 * Builds the Cloud Trace policy in the same way, minus the page size.
	 */
	private GoogleApiReadPolicy buildCloudTraceReadPolicy(String quotaProjectId, String resolvedProjectId) {
		String quotaConsumerProjectId = StringUtils.defaultIfBlank(quotaProjectId, resolvedProjectId);
		GoogleApiReadPolicy cloudTraceReadPolicy = buildGoogleApiReadPolicy("Cloud Trace",
			buildCloudTraceReadRateLimiterName(quotaConsumerProjectId),
			CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND_PARAM,
			DEFAULT_CLOUD_TRACE_READ_RATE_LIMIT_PER_SECOND,
			CLOUD_TRACE_READ_RETRY_DELAY_MS_PARAM);
		logger.infoV("Gemini Agent log fetch Cloud Trace read policy for agent %s in project %s: quotaConsumerProject=%s, limiter=%s, rateLimitPerSecond=%s, maxRetryDurationMs=%d, retryDelayMs=%d",
			agent.id,
			resolvedProjectId,
			quotaConsumerProjectId,
			cloudTraceReadPolicy.rateLimiterName(), cloudTraceReadPolicy.rateLimiter().getRate(),
			cloudTraceReadPolicy.maxRetryDurationMs(),
			cloudTraceReadPolicy.retryDelayMs());
		return cloudTraceReadPolicy;
	}

	/**
	 * Combines rate, retry window, retry delay and limiter. Example: a 300 s log fetch timeout
	 * gives a 300000 ms window. With the default delay that allows about five 60000 ms waits after
	 * the first quota error.
	 */
	private GoogleApiReadPolicy buildGoogleApiReadPolicy(String apiName,
	                                                     String rateLimiterName,
	                                                     String rateLimitPerSecondParam,
	                                                     double defaultRateLimitPerSecond,
	                                                     String retryDelayMsParam) {
		double rateLimitPerSecond = DKUApp.getParams().getDoubleParam(rateLimitPerSecondParam, defaultRateLimitPerSecond);
		long maxRetryDurationMs = infra.getResolvedTimeoutSettings().logFetchTimeoutSeconds * 1000L;
		long retryDelayMs = Math.max(1000L, DKUApp.getParams().getLongParam(retryDelayMsParam, DEFAULT_GOOGLE_API_READ_RETRY_DELAY_MS));
		// The limiter is looked up by name. Its name carries the quota consumer project, so calls
		// for the same project can draw on one limiter.
		RateLimiter rateLimiter = RateLimiterRegistry.forName(rateLimiterName, rateLimitPerSecond);
		return new GoogleApiReadPolicy(apiName, rateLimiterName, maxRetryDurationMs, retryDelayMs, rateLimiter);
	}

	/**
	 * Returns null when the last page was reached, which ends fetchBatchLogs' loop.
	 */
	private @Nullable Page<LogEntry> getNextLogEntriesPage(Page<LogEntry> page,
	                                                      String projectId,
	                                                      int traceCount,
	                                                      CloudLoggingReadPolicy cloudLoggingReadPolicy) {
		if (!page.hasNextPage()) {
			return null;
		}
		return readGoogleApiWithRetry("fetching next log entries page",
			projectId,
			"for " + traceCount + " traces",
			cloudLoggingReadPolicy.readPolicy(),
			page::getNextPage);
	}

	/**
	 * Returns null at the last page, which ends the main listing loop.
	 */
	private TraceServiceClient.@Nullable ListTracesPage getNextTracePage(TraceServiceClient.ListTracesPage page,
	                                                            String projectId,
	                                                            GoogleApiReadPolicy cloudTraceReadPolicy) {
		if (!page.hasNextPage()) {
			return null;
		}
		return readGoogleApiWithRetry("fetching next traces page",
			projectId,
			"for agent " + agent.id,
			cloudTraceReadPolicy,
			page::getNextPage);
	}

	/**
	 * Runs the read until it succeeds, taking a rate-limiter permit before every attempt. Any
	 * error that is not quota exhaustion is rethrown at once. Quota errors are retried with waits
	 * until the time since the first quota error reaches the policy's window, and then the last
	 * error is rethrown.
	 */
	private <T> T readGoogleApiWithRetry(String operation,
	                                     String projectId,
	                                     String context,
	                                     GoogleApiReadPolicy readPolicy,
	                                     Supplier<T> readOperation) {
		int attempt = 0;
		long firstQuotaExhaustedAtNs = -1L;
		while (true) {
			acquireGoogleApiReadPermit(readPolicy);
			try {
				return readOperation.get();
			} catch (RuntimeException e) {
				if (!isGoogleApiQuotaExceeded(e)) {
					throw e;
				}
				// The window starts at the first quota error, not at the first attempt, so time
				// spent waiting for permits does not count.
				if (firstQuotaExhaustedAtNs < 0) {
					firstQuotaExhaustedAtNs = System.nanoTime();
				}
				// Checked before sleeping, so no wait is added once the window is used up.
				if (isGoogleApiReadRetryTimeoutExceeded(firstQuotaExhaustedAtNs, readPolicy.maxRetryDurationMs())) {
					throw e;
				}
				attempt++;
				// Example: window 300000 ms, 270000 ms elapsed, so the remaining 30000 ms is
				// shorter than the 60000 ms delay. The wait is 30000 ms, and the next failure then
				// hits the window.
				long retryDelayMs = getGoogleApiReadRetryDelayMs(firstQuotaExhaustedAtNs, readPolicy);
				logger.warnV("Gemini Agent log fetch %s read quota exceeded while %s %s in project %s (limiter=%s). Retrying in %dms (attempt %d, maxRetryDurationMs=%d): %s",
					readPolicy.apiName(),
					operation,
					context,
					projectId,
					readPolicy.rateLimiterName(),
					retryDelayMs,
					attempt,
					readPolicy.maxRetryDurationMs(),
					ExceptionUtils.getMessageWithCauses(e));
				sleepBeforeGoogleApiReadRetry(retryDelayMs);
			}
		}
	}

	/**
	 * Measured with nanoTime, so wall-clock changes do not affect the window.
	 */
	private boolean isGoogleApiReadRetryTimeoutExceeded(long firstQuotaExhaustedAtNs, long maxRetryDurationMs) {
		long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
		return elapsedMs >= maxRetryDurationMs;
	}

	/**
	 * Uses the configured delay, capped by the time left in the window and never negative.
	 */
	private long getGoogleApiReadRetryDelayMs(long firstQuotaExhaustedAtNs, GoogleApiReadPolicy readPolicy) {
		long elapsedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - firstQuotaExhaustedAtNs);
		long remainingMs = readPolicy.maxRetryDurationMs() - elapsedMs;
		return Math.min(readPolicy.retryDelayMs(), Math.max(0L, remainingMs));
	}

	/**
	 * Blocks until a permit is available. A non-zero wait is logged at debug level.
	 */
	private void acquireGoogleApiReadPermit(GoogleApiReadPolicy readPolicy) {
		double waited = readPolicy.rateLimiter().acquire();
		if (waited > 0.0d) {
			logger.debugV("Waited %.3f seconds before reading Gemini Agent log fetch %s data (rate-limited by %s)",
				waited,
				readPolicy.apiName(),
				readPolicy.rateLimiterName());
		}
	}

	/**
	 * Restores the interrupt flag and converts the interruption into an unchecked exception, so
	 * cancelled batch tasks stop retrying.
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
	 * Walks the whole cause chain, because wrappers may hide the gRPC status. Gax and gRPC status
	 * types are checked first, then any message containing RESOURCE_EXHAUSTED.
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
	 * Limiter name for Cloud Logging reads. A blank project yields the bare prefix.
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
	 * Keys are the batch's trace IDs. Duplicate IDs share one array.
	 */
	private Map<String, JsonArray> initEmptyLogsByTraceId(List<String> traceIds) {
		Map<String, JsonArray> logsByTraceId = new HashMap<>();
		for (String traceId : traceIds) {
			logsByTraceId.put(traceId, new JsonArray());
		}
		return logsByTraceId;
	}

	/**
	 * ORs two exact matches per trace ID, the bare ID and the full project path, after a fixed
	 * timestamp lower bound. Example with IDs a and b in project p: (trace="a" OR
	 * trace="projects/p/traces/a" OR trace="b" OR trace="projects/p/traces/b").
	 */
	private String buildBatchLogFilter(String projectId, List<String> traceIds) {
		StringBuilder filter = new StringBuilder("timestamp >= \"2024-03-01T10:00:00Z\" AND (");
		for (int i = 0; i < traceIds.size(); i++) {
			if (i > 0) {
				filter.append(" OR ");
			}
			String traceId = traceIds.get(i);
			filter.append("trace=\"").append(traceId).append("\"")
				.append(" OR trace=\"projects/").append(projectId).append("/traces/").append(traceId).append("\"");
		}
		filter.append(')');
		return filter.toString();
	}

	/**
	 * Returns the text after the last slash. Example: projects/p/traces/abc gives abc. A value
	 * without a slash, or one ending in a slash, is returned as is, and a blank value gives null.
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
	 * Copies the entry's metadata into JSON. The payload is added only for JSON and STRING
	 * payloads, and any other payload type leaves the field out.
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
	 * Blocks until the batch finishes, then writes its rows through a writer opened for this
	 * batch. It stops early at the first trace whose start is not after the stored start. It
	 * returns the newest start seen so far and whether that stop happened.
	 */
	private TraceProcessingState handleProcessedTraceBatchResult(Future<TraceBatchProcessingResult> future,
	                                                             Instant lastTraceStartTime,
	                                                             Instant firstNewTraceStartTime,
	                                                             StreamRowFactory rf,
	                                                             StreamColumnFactory cf,
	                                                             ParsedGoogleId parsedGoogleId,
	                                                             Dataset dataset) throws Exception {
		TraceBatchProcessingResult batchResult = getProcessingResult(future);
		// try-with-resources closes the writer on the early return too, so rows appended before
		// the stop are kept.
		try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx, dataset, getSchemaTemplate(), cf,
			buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
			for (TraceProcessingResult result : batchResult.results()) {
				// Example: stored 12:00:05 and a trace starting at 12:00:05 triggers the stop.
				// Traces with no start time never trigger it, and a first run with no stored time
				// never stops early.
				if (lastTraceStartTime != null && result.traceStartTime() != null && !result.traceStartTime().isAfter(lastTraceStartTime)) {
					return new TraceProcessingState(firstNewTraceStartTime, true);
				}
				// Keeps the latest start time. Since input is newest first, the first non-null
				// start normally wins. A null start seen while nothing is tracked yet leaves the
				// value null.
				if (firstNewTraceStartTime == null || (result.traceStartTime() != null && result.traceStartTime().isAfter(firstNewTraceStartTime))) {
					firstNewTraceStartTime = result.traceStartTime();
				}
				Row row = rf.row();
				// Computed separately here because the indexer needs the same interaction ID that
				// putTraceRow writes.
				String invocationId = findLabel(result.fullTrace(), "gcp.vertex.agent.invocation_id");
				String interactionId = MiraInteractionLogRowUtils.firstNonBlank(invocationId, result.fullTrace().getTraceId());
				JsonObject unifiedTrace = putTraceRow(row, cf, parsedGoogleId, result.fullTrace(), result.logs());
				// Tool calls are indexed only for rows the writer reports as appended.
				if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
					writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interactionId);
				}
			}
		}
		return new TraceProcessingState(firstNewTraceStartTime, false);
	}

	/**
	 * Waits for the task and rethrows its original cause instead of the ExecutionException
	 * wrapper. The interrupt flag is restored if interrupted.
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
	 * Cancels with interruption, so running batches can stop at their next sleep or blocking call.
	 */
	private <T> void cancelPendingResults(ArrayDeque<Future<T>> pendingResults) {
		while (!pendingResults.isEmpty()) {
			pendingResults.removeFirst().cancel(true);
		}
	}

	/**
	 * Asks for an orderly shutdown, then forces one after 10 s. It logs if tasks are still running
	 * 10 s after that. An interruption forces shutdown and restores the flag.
	 */
	private void shutdownExecutor(ExecutorService executorService) {
		executorService.shutdown();
		try {
			if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
				executorService.shutdownNow();
				if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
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
	 * LinkedHashMap keeps the key order in the serialized trace data.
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
		// Span IDs are unsigned 64-bit values held in a long. Printing them unsigned avoids
		// negative text for large IDs.
		spanData.put("span_id", Long.toUnsignedString(span.getSpanId()));
		spanData.put("kind", span.getKind().name());
		spanData.put("name", span.getName());
		spanData.put("start_time", DKUDateUtils.toIsoInstant(timestampToInstant(span.getStartTime())));
		spanData.put("end_time", DKUDateUtils.toIsoInstant(timestampToInstant(span.getEndTime())));
		// A parent ID of 0 means a root span and is written as null.
		spanData.put("parent_span_id", span.getParentSpanId() == 0L ? null : Long.toUnsignedString(span.getParentSpanId()));
		spanData.put("labels", span.getLabelsMap());
		return spanData;
	}

	/**
	 * Scans spans in list order and, within each span, tries the keys in order. The first
	 * non-blank value wins. Example: keys (a, b) with span 1 having only b and span 2 having a
	 * return span 1's b.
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
	 * Combines seconds and nanos into an Instant. A null timestamp gives null.
	 */
	private static Instant timestampToInstant(Timestamp ts) {
		if (ts == null) {
			return null;
		}
		return Instant.ofEpochSecond(ts.getSeconds(), ts.getNanos());
	}

	/**
	 * Earliest span start, computed the same way as in putTraceRow. It is null when no span has a
	 * start.
	 */
	private static Instant extractTraceStartTime(Trace trace) {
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
		return minStart;
	}

	/**
	 * On the first run the query starts the configured number of lookback days before now. Later
	 * runs use the stored start, truncated to whole seconds.
	 */
	private long getStartTimeSeconds(Instant lastTraceStartTime) {
		if (lastTraceStartTime == null) {
			return Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS).getEpochSecond();
		}
		return lastTraceStartTime.getEpochSecond();
	}

	/**
	 * The explicit Google ID takes precedence. An agent ID shaped like a resource path is accepted
	 * as a fallback, and anything else fails.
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
	 * Example: projects/p1/locations/us-central1/reasoningEngines/42 splits into six parts, giving
	 * p1, us-central1 and 42. A leading slash makes the first part empty, which fails the projects
	 * check.
	 */
	private ParsedGoogleId parseGoogleId(String googleId) {
		String[] parts = googleId.split("/");
		// expected format: projects/{project}/locations/{region}/reasoningEngines/{id}
		if (parts.length != 6 || !"projects".equals(parts[0]) || !"locations".equals(parts[2]) || !"reasoningEngines".equals(parts[4])) {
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
	 * Resolves the connection's stored credentials and scopes them when required. It then bridges
	 * them into the second credential type used by the Trace and Logging clients.
	 */
	private Pair<GoogleCredentials, com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials> getMiraGoogleCredentials(VertexAIModelDeploymentConnection connection) throws Exception {
		ConnectionWithBasicCredential.CredentialResolutionContext ctx =
			new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null);
		ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(ctx,
			ConnectionWithGoogleAuthCredentials.SerializableGoogleAuthCredentials.class);
		GoogleCredentials sourceCreds = creds.toGoogleCredentials(ctx, connection);
		if (sourceCreds.createScopedRequired()) {
			sourceCreds = sourceCreds.createScoped(CLOUD_PLATFORM_SCOPE);
		}
		// The refreshable bridge is built from the already-scoped source credentials, so both
		// credentials carry the same scope.
		com.daltetra.dss.shadelibgcpmira.com.google.auth.oauth2.GoogleCredentials targetCreds =
			VertexGoogleCredentialsBridge.createRefreshableMiraCredentials(sourceCreds);
		return new Pair<>(sourceCreds, targetCreds);
	}

	/**
	 * One fetched trace with its start time and matched logs. The start time may be null.
	 */
	private record TraceProcessingResult(Trace fullTrace, Instant traceStartTime, JsonArray logs) {
	}

	private record TraceBatchProcessingResult(List<TraceProcessingResult> results) {
	}

	/**
	 * Returned so the caller threads the newest start across batches and learns whether to stop.
	 */
	private record TraceProcessingState(Instant firstNewTraceStartTime, boolean foundLast) {
	}

	/**
	 * Throttling and retry settings for one API. The limiter instance comes from the registry by
	 * rateLimiterName.
	 */
	private record GoogleApiReadPolicy(String apiName,
	                                   String rateLimiterName,
	                                   long maxRetryDurationMs,
	                                   long retryDelayMs,
	                                   RateLimiter rateLimiter) {
	}

	/**
	 * Cloud Logging reads also need a page size, so it is carried with the shared read policy.
	 */
	private record CloudLoggingReadPolicy(GoogleApiReadPolicy readPolicy, int pageSize) {
	}

	/**
	 * Fetch state persisted between runs. Both times are stored as ISO instant strings.
	 */
	public static class VertexLastFetchedState extends LogFetchState {
		public static final String TYPE = "vertex";

		public String lastTraceStartTime;
		public String fetchedAt;
	}

	/**
	 * The four parts of a reasoning-engine resource path, as split by parseGoogleId.
	 */
	private static class ParsedGoogleId {
		String googleId;
		String projectId;
		String region;
		String reasoningEngineId;
	}

	private static final DKULogger logger = DKULogger.getLogger("dku.mira.vertex");
}
