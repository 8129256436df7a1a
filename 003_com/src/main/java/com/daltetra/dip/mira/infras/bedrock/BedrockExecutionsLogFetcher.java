/*
 * Fetches Bedrock AgentCore telemetry for one agent from CloudWatch Logs, turns each finished
 * trace into one interaction-log row, and writes the rows into the agent's target dataset.
 * fetchAndWrite first runs validateConfiguration, then getFetchContext loads the connection, the
 * dataset and the stable time window. It then lists trace IDs in that window, drops those still
 * active after it, and fetches spans and events in fixed-size batches. projectTelemetry attaches
 * events to spans, then the trees are rebuilt, normalized, converted and written. The checkpoint
 * is advanced through updateState only if no exception was thrown before that call.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.SpanProjectors;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.cloudwatchlogs.CloudWatchLogsClientBuilder;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds one infra and one agent for its whole life, so each instance fetches logs for exactly that
 * pair.
 */
public class BedrockExecutionsLogFetcher extends BaseLogFetcher {
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.bedrock.bedrockexecutionslogfetcher");

    private final AuthCtx authCtx;
    private final BedrockMiraInfra infra;
    private final BedrockKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private AWSClientBrokerService awsClientBrokerService;


    public BedrockExecutionsLogFetcher(AuthCtx authCtx, BedrockMiraInfra infra, BedrockKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Needed because instances are created with new; without it the DAO, transaction and AWS
        // broker fields would stay null.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory cf) {
        return BedrockInteractionUsageExtractor.extract(row, cf);
    }

    /**
     * Names of the two extra string columns added after the common template; the same names are
     * used to look up the columns that receive the raw spans and events JSON.
     */
    static String RAW_BEDROCK_SPANS_COLUMN_NAME = "raw_bedrock_spans";
    static String RAW_BEDROCK_EVENTS_COLUMN_NAME = "raw_bedrock_events";

    @Override
    public Schema getSchemaTemplate() {
        Schema schema = DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
        schema.addColumn(RAW_BEDROCK_SPANS_COLUMN_NAME, Type.STRING);
        schema.addColumn(RAW_BEDROCK_EVENTS_COLUMN_NAME, Type.STRING);
        return schema;
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_BEDROCK;
    }

    /**
     * Pairs a trace's normalized root span with that trace's own raw spans and events, so the row
     * can store both the processed and the raw telemetry.
     */
    private record TraceAndBedrockData(LLMClient.LLMMeshTraceSpan trace,
                                       List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> bedrockSpans,
                                       List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> bedrockEvents) {

    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs before any DAO or AWS call, so a misconfigured agent fails without opening a
        // transaction or a CloudWatch client.
        validateConfiguration();
        FetchContext fetchContext = getFetchContext();

        // A null window means there is nothing stable to fetch yet; an empty result is returned
        // and updateState is not called.
        if (fetchContext.stableTimeWindow() == null) {
            return new DamDatasetFetchResult();
        }

        // The single network timeout is passed as both timeout arguments of the HTTP client
        // builder.
        int queryTimeout = fetchContext.connection().params.networkSettings.queryTimeoutMS;
        CloudWatchLogsClientBuilder cloudWatchLogsClientBuilder = awsClientBrokerService.createCloudWatchLogsClientBuilder(
            awsClientBrokerService.getHttpClientBuilder(fetchContext.connection().getProxySettings(), queryTimeout, queryTimeout),
            AWSClientUtils.createRetryStrategy(fetchContext.connection().params.networkSettings),
            Region.of(fetchContext.connection().params.region)
        );
        // The client is closed by try-with-resources once all queries and writes for this fetch
        // are done.
        try (CloudWatchLogsClient cloudWatchLogsClient = cloudWatchLogsClientBuilder.credentialsProvider(fetchContext.connection().getCredentialsProvider(authCtx)).build()) {
            // Trace IDs seen between the interaction stable start and the stable end are the
            // candidates for this fetch.
            Set<String> candidateTraceIds = BedrockAgentUtils.getTraceIdsInWindow(
                cloudWatchLogsClient,
                agent,
                fetchContext.stableTimeWindow().interactionStableStart(),
                fetchContext.stableTimeWindow().interactionAndSpanStableEnd());
            // Trace IDs seen between the stable end and the fetch request time; any candidate also
            // seen here is removed below.
            Set<String> tailTraceIds = BedrockAgentUtils.getTraceIdsInWindow(
                cloudWatchLogsClient,
                agent,
                fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                fetchContext.stableTimeWindow().fetchTimeRequest());
            logger.infoV("Found %d candidate trace IDs and %d tail trace IDs for agent %s in infra %s",
                candidateTraceIds.size(),
                tailTraceIds.size(),
                agent.id,
                infra.name);
            // Traces that still have activity after the stable end are left for a later fetch
            candidateTraceIds.removeAll(tailTraceIds);
            logger.infoV(" --> Remains %d candidate trace IDs after removing tail trace IDs for agent %s in infra %s",
                candidateTraceIds.size(),
                agent.id,
                infra.name);

            // Copied into a list so the IDs can be sliced by index into batches.
            List<String> traceIds = new ArrayList<>(candidateTraceIds);
            if (!candidateTraceIds.isEmpty()) {
                Map<String, TraceAndBedrockData> tracesToWrite = new HashMap<>();
                Map<String, String> ignoredTraceReasons = new LinkedHashMap<>();
                Set<String> unresolvedTraceIds = new HashSet<>();
                // Slices are disjoint, e.g. 40 IDs with batch size 16 give [0,16), [16,32) and
                // [32,40), so each trace ID is queried in one batch only.
                for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                    int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                    Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));

                    // Events and spans are read from the span stable start, not the interaction
                    // start, up to the stable end, and restricted to this batch's IDs.
                    List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events = BedrockAgentUtils.getBedrockAgentCoreEvents(
                        cloudWatchLogsClient,
                        agent,
                        fetchContext.stableTimeWindow().spanStableStart(),
                        fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                        traceIdsSubset);
                    List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans = BedrockAgentUtils.getBedrockAgentCoreSpans(
                        cloudWatchLogsClient,
                        agent,
                        fetchContext.stableTimeWindow().spanStableStart(),
                        fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                        traceIdsSubset);
                    // A trace counts as resolved only if at least one span came back for it;
                    // events alone do not resolve it.
                    Set<String> resolvedTraceIds = new HashSet<>();
                    spans.forEach(span -> resolvedTraceIds.add(span.traceId()));
                    traceIdsSubset.stream()
                        .filter(traceId -> !resolvedTraceIds.contains(traceId))
                        .forEach(unresolvedTraceIds::add);

                    // If no spans came back, nodes is empty and the batch adds nothing to write,
                    // but its IDs were already recorded as unresolved.
                    List<LLMClient.LLMMeshTraceSpan> nodes = projectTelemetry(spans, events);
                    if (!nodes.isEmpty()) {
                        // The normalizer may drop some roots; those traces are reported with
                        // reasons instead of being written.
                        Map<String, LLMClient.LLMMeshTraceSpan> rootByTrace = MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(nodes);
                        BedrockAgentCoreTraceNormalizer.Result normalizationResult = BedrockAgentCoreTraceNormalizer.normalize(
                            rootByTrace,
                            infra.name,
                            agent.id);
                        // Raw spans and events are filtered by trace ID so each row holds only its
                        // own trace's telemetry.
                        for (String traceId : normalizationResult.normalizedRoots().keySet()) {
                            tracesToWrite.put(
                                traceId,
                                new TraceAndBedrockData(
                                    normalizationResult.normalizedRoots().get(traceId),
                                    spans.stream().filter(span -> span.traceId().equals(traceId)).toList(),
                                    events.stream().filter(event -> event.traceId().equals(traceId)).toList()));
                        }
                        ignoredTraceReasons.putAll(normalizationResult.ignoredTraceReasons());
                    }
                }

                // Checked after all batches and before any row is written, so a single unresolved
                // trace aborts the whole fetch, nothing is written and updateState is never
                // reached.
                if (!unresolvedTraceIds.isEmpty()) {
                    throw new IllegalStateException(String.format(
                        "Could not resolve Bedrock AgentCore spans for %s trace(s) in either the Runtime log group or aws/spans. The interaction-log checkpoint was not advanced. Trace IDs: %s",
                        unresolvedTraceIds.size(),
                        unresolvedTraceIds));
                }

                // The writer is only opened when at least one trace survived normalization.
                if (!tracesToWrite.isEmpty()) {
                    try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                        authCtx,
                        fetchContext.dataset(),
                        getSchemaTemplate(),
                        fetchContext.cf(),
                        buildTargetDatasetWriterSourceId(infra.name, agent.id))
                    ) {
                        // Columns are looked up once and reused for every row in the loop.
                        Column unifiedTraceColumn = fetchContext.cf().column(BaseLogFetcher.DamCommonColumn.UNIFIED_TRACE.key);
                        Column rawBedrockSpansColumn = fetchContext.cf().column(RAW_BEDROCK_SPANS_COLUMN_NAME);
                        Column rawBedrockEventsColumn = fetchContext.cf().column(RAW_BEDROCK_EVENTS_COLUMN_NAME);
                        for (Map.Entry<String, TraceAndBedrockData> entry : tracesToWrite.entrySet()) {
                            String traceId = entry.getKey();
                            LLMClient.LLMMeshTraceSpan rootSpan = entry.getValue().trace();
                            // Fills the common-schema columns from the normalized root span, with
                            // "BEDROCK" as the infra-type value.
                            Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(
                                fetchContext.cf(),
                                fetchContext.rf(),
                                traceId,
                                rootSpan,
                                agent.id,
                                infra.name,
                                "BEDROCK");
                            // The unified trace is serialized once and the same JsonObject feeds
                            // both the unified-trace column and the tool-call rows.
                            LLMClient.LLMMeshTraceSpan unifiedTraceSpan = BedrockUnifiedTraceConverter.convert(rootSpan);
                            JsonObject unifiedTrace = JSON.toJsonObject(unifiedTraceSpan);
                            row.put(unifiedTraceColumn, JSON.log(unifiedTrace));
                            // The raw columns hold JSON arrays of this trace's AgentCore spans and
                            // events as fetched, before projection.
                            row.put(rawBedrockSpansColumn, JSON.json(entry.getValue().bedrockSpans()));
                            row.put(rawBedrockEventsColumn, JSON.json(entry.getValue().bedrockEvents()));
                            // Tool-call rows are appended only when appendRow returns true for the
                            // interaction row.
                            if (writer.appendRow(row, extractInteractionUsage(row, fetchContext.cf()))) {
                                FetcherToolUtils.buildToolCallRows(unifiedTrace, infra.name, agent.id, traceId)
                                    .forEach(writer::appendToolCall);
                            }
                        }
                    }
                }
                // Ignored traces become warnings rather than errors, so the fetch still completes
                // and the checkpoint still advances.
                if (!ignoredTraceReasons.isEmpty()) {
                    getFetchResult().warnings.add(String.format(
                        "%s Bedrock AgentCore trace(s) were ignored because they did not contain enough agent-level information for MIRA to analyze what the agent did. Trace IDs and reasons: %s",
                        ignoredTraceReasons.size(),
                        ignoredTraceReasons));
                }
            }
        }
        // Reached even when no candidates remained; it records this stable window for the infra
        // and agent.
        updateState(fetchContext.stableTimeWindow(), infra.name, agent.id);
        return getFetchResult();
    }

    /**
     * Gathers what one fetch needs in a single place, so fetchAndWrite reads the connection,
     * dataset and window only once.
     */
    private @NotNull FetchContext getFetchContext() throws Exception {
        BedrockConnection connection;
        SerializedDataset serializedDataset;
        // The read transaction covers only the two DAO loads and is closed before any AWS work
        // starts.
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }
        // Checked here because the region is later passed to Region.of for the CloudWatch client;
        // a blank value stops the fetch with an actionable message.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch Bedrock interaction logs for agent %s because connection %s has no AWS region configured. Set the region in the Bedrock connection settings and retry.",
                agent.displayName,
                connection.name));
        }
        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        // Built from the same schema template as the writer, so the common and raw Bedrock columns
        // can be looked up from it.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        // Null when there is no stable window, which fetchAndWrite treats as nothing to do.
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);
        return new FetchContext(connection, dataset, cf, rf, stableTimeWindow);
    }

    @Override
    public void validateConfiguration() {
        // Agents of type AGENT are rejected outright; the remaining checks concern AgentCore
        // agents.
        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock agent %s because AWS does not expose the required logs for agent type %s through this integration yet.",
                agent.displayName,
                agent.bedrockAgentType));
        }
        // Only Runtime agents are tied to a protocol; any non-HTTP protocol is rejected, and a
        // null protocol is shown as UNKNOWN in the message.
        if (agent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
            && agent.agentCoreRuntimeProtocol != BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock AgentCore Runtime %s because protocol %s is not supported. Only HTTP Runtime traces are interpreted as external-agent conversations.",
                agent.displayName,
                agent.agentCoreRuntimeProtocol == null
                    ? BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN
                    : agent.agentCoreRuntimeProtocol));
        }
        // The Runtime log group is needed by the CloudWatch queries, so a blank name stops the
        // fetch here.
        if (StringUtils.isBlank(agent.logGroupName)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock AgentCore agent %s because its Runtime log group could not be resolved.",
                agent.displayName));
        }
        // Without a target dataset, getFetchContext would have no dataset to resolve and no place
        // to write rows.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch Bedrock interaction logs for agent %s because no target dataset is configured. Set a log dataset in the agent settings and retry.",
                agent.displayName));
        }
    }

    /**
     * Turns raw spans plus events into one projected span per unique (trace, span) key, in
     * first-seen order, with each span's events merged into its input and output. For example,
     * spans A, A, B and events for A and C give two spans: A with its event's data and B with null
     * input and output. The second A is logged as a duplicate and C's event as orphaned.
     */
    static @NonNull List<LLMClient.LLMMeshTraceSpan> projectTelemetry(
        @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans,
        @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events
    ) {
        Map<SpanKey, BedrockAgentCoreTelemetryParser.AgentCoreSpan> spansByKey = new LinkedHashMap<>();
        Map<String, List<String>> duplicateSpanIdsByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreSpan span : spans) {
            SpanKey key = new SpanKey(span.traceId(), span.spanId());
            // putIfAbsent returns the earlier span when the key is taken, so the first occurrence
            // is kept and later ones are only recorded for the warning.
            if (spansByKey.putIfAbsent(key, span) != null) {
                duplicateSpanIdsByTrace.computeIfAbsent(span.traceId(), ignored -> new ArrayList<>()).add(span.spanId());
            }
        }
        if (!duplicateSpanIdsByTrace.isEmpty()) {
            logger.warnV(
                "Found duplicate Bedrock AgentCore spans for the same trace and span ID. Keeping the first span and ignoring the duplicates. Duplicates by trace ID: %s",
                duplicateSpanIdsByTrace);
        }

        Map<SpanKey, List<BedrockAgentCoreTelemetryParser.AgentCoreEvent>> eventsBySpan = new LinkedHashMap<>();
        Map<String, List<String>> eventSpanIdsWithoutSpanByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event : events) {
            SpanKey key = new SpanKey(event.traceId(), event.spanId());
            // Events are attached only to spans that were kept; an event whose key has no span is
            // dropped and listed in the warning.
            if (spansByKey.containsKey(key)) {
                eventsBySpan.computeIfAbsent(key, ignored -> new ArrayList<>()).add(event);
            } else {
                eventSpanIdsWithoutSpanByTrace.computeIfAbsent(event.traceId(), ignored -> new ArrayList<>()).add(event.spanId());
            }
        }
        if (!eventSpanIdsWithoutSpanByTrace.isEmpty()) {
            logger.warnV(
                "Found Bedrock AgentCore events without a matching span. These events will be ignored. Missing spans by trace ID: %s",
                eventSpanIdsWithoutSpanByTrace);
        }

        List<LLMClient.LLMMeshTraceSpan> projectedSpans = new ArrayList<>();
        for (Map.Entry<SpanKey, BedrockAgentCoreTelemetryParser.AgentCoreSpan> spanEntry : spansByKey.entrySet()) {
            // Both start as null and are merged with each event in list order; a span without
            // events is projected with null input and output.
            SpanProjectors.ExternalInput input = null;
            SpanProjectors.ExternalOutput output = null;
            for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event : eventsBySpan.getOrDefault(spanEntry.getKey(), List.of())) {
                input = SpanProjectors.ExternalInput.merge(input, event.input());
                output = SpanProjectors.ExternalOutput.merge(output, event.output());
            }
            projectedSpans.add(spanEntry.getValue().project(input, output));
        }
        return projectedSpans;
    }

    /**
     * Record equality covers both fields, so the same span ID in two different traces gives two
     * distinct keys.
     */
    private record SpanKey(@NonNull String traceId, @NonNull String spanId) {
    }

    /**
     * Immutable bundle of the connection, dataset, row and column factories and the stable window
     * for one fetch.
     */
    private record FetchContext(
        BedrockConnection connection,
        Dataset dataset,
        StreamColumnFactory cf,
        StreamRowFactory rf,
        BaseLogFetcher.StableTimeWindow stableTimeWindow
    ) {
    }

    /**
     * Limits how many trace IDs go into each spans and events query pair in fetchAndWrite.
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 16;
}
