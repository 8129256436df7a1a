/*
 * Fetches Bedrock AgentCore telemetry from CloudWatch Logs for one agent over a stable time
 * window, turns each trace into an interaction-log row and appends the rows to the agent's target
 * dataset. fetchAndWrite validates the agent, builds a FetchContext under a read transaction, then
 * lists trace IDs in the window and drops those still active after its stable end. It fetches
 * spans and events for the remaining IDs in batches, rebuilds them into trace trees with
 * projectTelemetry, and normalizes them. It throws before writing if any trace ID has no span.
 * Rows carry a unified trace plus the raw spans and events as JSON, and the checkpoint state is
 * updated only once the method gets past all of this without an exception.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockAgentsConnection;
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
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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
 * Each instance serves one auth context, infrastructure and agent, all fixed at construction; the
 * DAO and service fields are filled by Spring during the constructor, not by the caller.
 */
public class BedrockExecutionsLogFetcher extends BaseInteractionLogHandler {
    /**
     * Trace IDs are queried at most this many per CloudWatch call, so 300 IDs give three batches
     * of 128, 128 and 44.
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 128;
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

        // Objects created with new are not injected by Spring on their own, so this call is what
        // makes the @Autowired fields usable; it runs last so the final fields are already set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return BedrockInteractionUsageExtractor.extract(row, columnFactory);
    }

    /**
     * These names are added to the schema template and are also used to look up the row columns at
     * write time, so the two must stay identical.
     */
    static String RAW_BEDROCK_SPANS_COLUMN_NAME = "raw_bedrock_spans";
    static String RAW_BEDROCK_EVENTS_COLUMN_NAME = "raw_bedrock_events";

    @Override
    public Schema getSchemaTemplate() {
        // The base columns come from the DAM_BEDROCK schema mode, and the two raw columns are
        // appended as strings holding serialized JSON.
        Schema schema = DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
        schema.addColumn(RAW_BEDROCK_SPANS_COLUMN_NAME, Type.STRING);
        schema.addColumn(RAW_BEDROCK_EVENTS_COLUMN_NAME, Type.STRING);
        return schema;
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_BEDROCK;
    }

    /**
     * Groups a normalized trace root with the unmodified spans and events of the same trace, so
     * the raw columns can be written next to the converted trace.
     */
    private record TraceAndBedrockData(
            LLMClient.LLMMeshTraceSpan trace,
            List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> bedrockSpans,
            List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> bedrockEvents) {
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Checked first so a misconfigured agent fails before any DAO read or AWS client creation.
        validateConfiguration();
        FetchContext fetchContext = getFetchContext();

        // Returning here also skips updateState, so the checkpoint stays where it was.
        if (fetchContext.stableTimeWindow() == null) {
            // We define the time boundaries and check them here as we require Bedrock's specific settings
            // If null is returned, then the stable time settings do not define "closed" windows and we can't start querying Bedrock / AWS
            return new DamDatasetFetchResult();
        }

        // ---------- Query Bedrock traces

        int queryTimeout = fetchContext.networkSettings().queryTimeoutMS;
        // The client is closed when the try block exits. The query timeout is passed as both HTTP
        // timeouts, and the region is known to be non-blank because getFetchContext rejects a
        // blank one.
        try (CloudWatchLogsClient cloudWatchLogsClient =
                     awsClientBrokerService
                             .createCloudWatchLogsClientBuilder(
                                     awsClientBrokerService.getHttpClientBuilder(
                                             fetchContext.connection().getProxySettings(),
                                             queryTimeout,
                                             queryTimeout,
                                             fetchContext.connection().params.trustAnySSLCertificate),
                                     AWSClientUtils.createRetryStrategy(fetchContext.networkSettings()),
                                     Region.of(fetchContext.connection().params.region))
                             .credentialsProvider(fetchContext.connection().getCredentialsProvider(authCtx))
                             .build()) {
             // The logged range runs up to the fetch time, while candidate traces are only taken
             // up to the stable end.
             logger.infoV("Fetching Bedrock AgentCore traces for agent %s in infra %s in stable time window [%s, %s]",
                    agent.id,
                    infra.name,
                    fetchContext.stableTimeWindow().interactionStableStart(),
                    fetchContext.stableTimeWindow().fetchTimeRequest());

            // Candidates are traces seen between the interaction stable start and the stable end.
            Set<String> candidateTraceIds = BedrockAgentUtils.getTraceIdsInWindow(
                    cloudWatchLogsClient,
                    agent,
                    fetchContext.stableTimeWindow().interactionStableStart(),
                    fetchContext.stableTimeWindow().interactionAndSpanStableEnd());

            // Traces that still log after the stable end, up to the fetch time, are treated as
            // possibly unfinished.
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

            // Candidates {a, b, c} with tail {c, d} leave {a, b}, so trace c is not written in
            // this run even though part of it lies in the window.
            candidateTraceIds.removeAll(tailTraceIds);

            logger.infoV(" --> Remains %d candidate trace IDs after removing tail trace IDs for agent %s in infra %s",
                    candidateTraceIds.size(),
                    agent.id,
                    infra.name);

            // Copied to a list so it can be cut into batches with subList; the order follows the
            // set's iteration.
            List<String> traceIds = new ArrayList<>(candidateTraceIds);

            if (!candidateTraceIds.isEmpty()) {
                Map<String, TraceAndBedrockData> tracesToWrite = new HashMap<>();
                Map<String, String> ignoredTraceReasons = new LinkedHashMap<>();
                Set<String> unresolvedTraceIds = new HashSet<>();

                // The batch count logged below is a ceiling division, for example (300 + 127) /
                // 128 = 3.
                for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                    int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                    Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));

                    logger.infoV("Fetching Bedrock AgentCore telemetry for %d trace IDs (batch %d of %d) for agent %s in infra %s",
                            traceIdsSubset.size(),
                            (i / DEFAULT_TRACE_ID_BATCH_SIZE) + 1,
                            (traceIds.size() + DEFAULT_TRACE_ID_BATCH_SIZE - 1) / DEFAULT_TRACE_ID_BATCH_SIZE,
                            agent.id,
                            infra.name);

                    // Spans and events are read from the agent's Runtime log group, and optionally from the legacy aws/spans log group
                    BedrockAgentUtils.AgentCoreTelemetry telemetry = BedrockAgentUtils.getBedrockAgentCoreTelemetry(
                            cloudWatchLogsClient,
                            agent,
                            fetchContext.stableTimeWindow().spanStableStart(),
                            fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                            traceIdsSubset,
                            infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup);

                    // The telemetry query above starts at spanStableStart rather than
                    // interactionStableStart, so it can reach spans that begin before the
                    // interaction window.
                    List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events = telemetry.events();
                    List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans = telemetry.spans();

                    logger.infoV("For batch %d of %d, found %d spans and %d events for agent %s in infra %s",
                            (i / DEFAULT_TRACE_ID_BATCH_SIZE) + 1,
                            (traceIds.size() + DEFAULT_TRACE_ID_BATCH_SIZE - 1) / DEFAULT_TRACE_ID_BATCH_SIZE,
                            spans.size(),
                            events.size(),
                            agent.id,
                            infra.name);

                    // A trace counts as resolved only if at least one span came back for it;
                    // events alone do not resolve it. Unresolved IDs accumulate across all
                    // batches.
                    Set<String> resolvedTraceIds = new HashSet<>();
                    spans.forEach(span -> resolvedTraceIds.add(span.traceId()));
                    traceIdsSubset.stream()
                            .filter(traceId -> !resolvedTraceIds.contains(traceId))
                            .forEach(unresolvedTraceIds::add);

                    // Duplicate spans are collapsed and events without a span are dropped here,
                    // but the raw lists used below are the unfiltered batch lists.
                    List<LLMClient.LLMMeshTraceSpan> nodes = projectTelemetry(spans, events);

                    // When a batch yields no spans, no trees are built for it, and all of its IDs
                    // are already recorded as unresolved.
                    if (!nodes.isEmpty()) {
                        // Trees are rebuilt per trace ID; the normalizer then splits them into
                        // roots to keep and traces to ignore, each with a reason.
                        Map<String, LLMClient.LLMMeshTraceSpan> rootByTrace = MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(nodes);
                        BedrockAgentCoreTraceNormalizer.Result normalizationResult =
                                BedrockAgentCoreTraceNormalizer.normalize(rootByTrace, infra.name, agent.id);
                        // Only kept traces are written. Their raw spans and events are filtered by
                        // trace ID from the whole batch, so duplicates and events without a span
                        // still appear in the raw columns.
                        for (String traceId : normalizationResult.normalizedRoots().keySet()) {
                            tracesToWrite.put(traceId, new TraceAndBedrockData(
                                    normalizationResult.normalizedRoots().get(traceId),
                                    spans.stream()
                                            .filter(span -> span.traceId().equals(traceId))
                                            .toList(),
                                    events.stream()
                                            .filter(event -> event.traceId().equals(traceId))
                                            .toList()));
                        }
                        // The map keeps insertion order, so the warning lists ignored traces in
                        // batch order.
                        ignoredTraceReasons.putAll(normalizationResult.ignoredTraceReasons());
                    }
                }

                // Thrown after every batch has been fetched but before anything is written, so a
                // single span-less trace aborts the whole run: no rows are appended and
                // updateState is not reached.
                if (!unresolvedTraceIds.isEmpty()) {
                    String spanDestinations = StringUtils.isBlank(agent.logGroupName)
                            ? "aws/spans"
                            : infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup
                                    ? "the Runtime log group or aws/spans"
                                    : "the Runtime log group";
                    // The hint is added only when the agent has its own log group and legacy
                    // aws/spans fetching is turned off.
                    String legacyHint = StringUtils.isNotBlank(agent.logGroupName)
                            && !infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup
                            ? " Enable 'Fetch legacy aws/spans on agent with their own log group' on this infrastructure if these spans were exported to aws/spans."
                            : "";
                    throw new IllegalStateException(String.format(
                            "Could not resolve Bedrock AgentCore spans for %s trace(s) in %s. "
                                    + "The interaction-log checkpoint was not advanced. Trace IDs: %s%s",
                            unresolvedTraceIds.size(),
                            spanDestinations,
                            unresolvedTraceIds,
                            legacyHint));
                }

                // The writer is opened only when at least one trace survived normalization.
                if (!tracesToWrite.isEmpty()) {
                    // ---------- Write everything to the target dataset
                    try (MiraIndexedInteractionLogsWriter writer =
                                 buildMiraIndexedInteractionLogsWriter(
                                         authCtx,
                                         fetchContext.dataset(),
                                         getSchemaTemplate(),
                                         fetchContext.cf(),
                                         buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                        // These columns come from the same factory that built the rows, which was
                        // created from the same schema template, so the names resolve.
                        Column unifiedTraceColumn = fetchContext.cf().column(DamCommonColumn.TRACE.key);
                        Column rawBedrockSpansColumn = fetchContext.cf().column(RAW_BEDROCK_SPANS_COLUMN_NAME);
                        Column rawBedrockEventsColumn = fetchContext.cf().column(RAW_BEDROCK_EVENTS_COLUMN_NAME);
                        for (var entry : tracesToWrite.entrySet()) {
                            String traceId = entry.getKey();
                            LLMClient.LLMMeshTraceSpan rootSpan = entry.getValue().trace;

                            // Fills the common interaction-log columns from the normalized root
                            // and tags the row with the BEDROCK source.
                            Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(
                                    fetchContext.cf(),
                                    fetchContext.rf(),
                                    traceId,
                                    rootSpan,
                                    agent.id,
                                    infra.name,
                                    "BEDROCK"
                            );

                            // The converted trace is turned into JSON once and reused both for the
                            // trace column and for tool-call indexing.
                            LLMClient.LLMMeshTraceSpan unifiedTraceSpan =
                                    BedrockUnifiedTraceConverter.convert(rootSpan);
                            JsonObject unifiedTrace = JSON.toJsonObject(unifiedTraceSpan);
                            row.put(unifiedTraceColumn, JSON.log(unifiedTrace));

                            // The raw lists are stored as JSON strings, matching the STRING type
                            // given to these columns in getSchemaTemplate.
                            row.put(rawBedrockSpansColumn, JSON.json(entry.getValue().bedrockSpans));
                            row.put(rawBedrockEventsColumn, JSON.json(entry.getValue().bedrockEvents));

                            // Tool calls are indexed only when appendRow reports that the row was
                            // appended.
                            if (writer.appendRow(row, extractInteractionUsage(row, fetchContext.cf()))) {
                                writer.indexToolCalls(unifiedTrace, infra.name, agent.id, traceId);
                            }
                        }
                    }
                }

                // Ignored traces only add a warning to the fetch result and do not stop the
                // checkpoint from advancing.
                if (!ignoredTraceReasons.isEmpty()) {
                    getFetchResult().warnings.add(String.format(
                            "%s Bedrock AgentCore trace(s) were ignored because they did not contain enough "
                                    + "agent-level information for MIRA to analyze what the agent did. "
                                    + "Trace IDs and reasons: %s",
                            ignoredTraceReasons.size(),
                            ignoredTraceReasons));
                }
            }
        }

        // Reached when there were no candidates at all and after a successful write, but not after
        // the unresolved-trace exception.
        updateState(fetchContext.stableTimeWindow, infra.name, agent.id);

        return getFetchResult();
    }

    /**
     * Reads the connection, network settings and target dataset, then derives the column and row
     * factories and the stable window that fetchAndWrite relies on.
     */
    @NotNull
    private FetchContext getFetchContext() throws Exception {
        final BedrockAgentsConnection connection;
        final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
        final SerializedDataset serializedDataset;

        // The read transaction covers only the DAO reads and is closed before the region check and
        // the dataset conversion.
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    BedrockAgentsConnection.class);
            networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);

            // The target dataset ID was checked as non-blank by validateConfiguration, which
            // fetchAndWrite calls first.
            AnyLoc loc =
                    DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }

        // A blank region is rejected here with a message the user can act on, before it reaches
        // Region.of when the client is built.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fetch Bedrock interaction logs for agent %s because connection %s has no AWS region configured. "
                            + "Set the region in the Bedrock connection settings and retry.",
                    KnownAgent.describeAgent(agent),
                    connection.name));
        }

        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        // Built from the same template that fetchAndWrite passes to the writer, so both see the
        // same columns, including the two raw ones.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // May be null, which fetchAndWrite treats as having no closed window to fetch.
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);

        return new FetchContext(connection, networkSettings, dataset, cf, rf, stableTimeWindow);
    }

    /**
     * Runs four checks in order and throws IllegalArgumentException at the first failing one, so
     * only the first problem is reported.
     */
    @Override
    public void validateConfiguration() {
        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fetch interaction logs for Bedrock Agents Classic agent %s because AWS does not expose the required logs through this integration yet.",
                    KnownAgent.describeAgent(agent)));
        }
        // The protocol check applies only to Runtime agents; a null protocol is reported as
        // UNKNOWN in the message.
        if (agent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
                && agent.agentCoreRuntimeProtocol != BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fetch interaction logs for Bedrock AgentCore Runtime %s because protocol %s is not supported. "
                            + "Only HTTP Runtime traces are interpreted as external-agent conversations.",
                    KnownAgent.describeAgent(agent),
                    agent.agentCoreRuntimeProtocol == null
                            ? BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN
                            : agent.agentCoreRuntimeProtocol));
        }
        // The Runtime log group is required here, which is where the span lookup reads from.
        if (StringUtils.isBlank(agent.logGroupName)) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fetch interaction logs for Bedrock AgentCore agent %s because its Runtime log group could not be resolved.",
                    KnownAgent.describeAgent(agent)));
        }
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format(
                    "Cannot fetch Bedrock interaction logs for agent %s because no target dataset is configured. "
                            + "Set a log dataset in the agent settings and retry.",
                    KnownAgent.describeAgent(agent)));
        }
    }

    /**
     * Holds everything fetchAndWrite needs, resolved once before the AWS client is created.
     */
    private record FetchContext(
            BedrockAgentsConnection connection,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
            Dataset dataset,
            StreamColumnFactory cf,
            StreamRowFactory rf,
            StableTimeWindow stableTimeWindow) {
    }

    /**
     * Deduplicates spans by trace and span ID, keeping the first one seen. It attaches each event
     * to its matching span and drops events with no span, then projects every kept span with its
     * merged input and output. For example, spans s1, s1 again and s2 with events on s1 and s3
     * give two projected spans, s1 carrying the merged event and s2 carrying none, and s3 is
     * logged as missing. Output order follows the first appearance of each span.
     */
    static @NonNull List<LLMClient.LLMMeshTraceSpan> projectTelemetry(
            @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans,
            @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events) {
        Map<SpanKey, BedrockAgentCoreTelemetryParser.AgentCoreSpan> spansByKey = new LinkedHashMap<>();
        Map<String, List<String>> duplicateSpanIdsByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreSpan span : spans) {
            SpanKey key = new SpanKey(span.traceId(), span.spanId());
            // putIfAbsent returns the earlier span when the key is taken, which marks this one as
            // a duplicate and leaves the first in place.
            if (spansByKey.putIfAbsent(key, span) != null) {
                duplicateSpanIdsByTrace
                        .computeIfAbsent(span.traceId(), ignored -> new ArrayList<>())
                        .add(span.spanId());
            }
        }
        if (!duplicateSpanIdsByTrace.isEmpty()) {
            logger.warnV(
                    "Found duplicate Bedrock AgentCore spans for the same trace and span ID. "
                            + "Keeping the first span and ignoring the duplicates. Duplicates by trace ID: %s",
                    duplicateSpanIdsByTrace);
        }

        Map<SpanKey, List<BedrockAgentCoreTelemetryParser.AgentCoreEvent>> eventsBySpan = new LinkedHashMap<>();
        Map<String, List<String>> eventSpanIdsWithoutSpanByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event : events) {
            SpanKey key = new SpanKey(event.traceId(), event.spanId());
            // Events are matched only against the deduplicated spans, so all events for a
            // duplicated key go to the single kept span.
            if (spansByKey.containsKey(key)) {
                eventsBySpan.computeIfAbsent(key, ignored -> new ArrayList<>()).add(event);
            } else {
                eventSpanIdsWithoutSpanByTrace
                        .computeIfAbsent(event.traceId(), ignored -> new ArrayList<>())
                        .add(event.spanId());
            }
        }
        if (!eventSpanIdsWithoutSpanByTrace.isEmpty()) {
            logger.warnV(
                    "Found Bedrock AgentCore events without a matching span. "
                            + "These events will be ignored. Missing spans by trace ID: %s",
                    eventSpanIdsWithoutSpanByTrace);
        }

        List<LLMClient.LLMMeshTraceSpan> projectedSpans = new ArrayList<>();
        for (var spanEntry : spansByKey.entrySet()) {
            // Both start as null and are folded through merge once per event in arrival order; a
            // span with no events is projected with both still null.
            SpanProjectors.ExternalInput input = null;
            SpanProjectors.ExternalOutput output = null;
            for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event :
                    eventsBySpan.getOrDefault(spanEntry.getKey(), List.of())) {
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
     * Static so that the static projectTelemetry can log as well as the instance methods.
     */
    private static final DKULogger logger =
            DKULogger.getLogger("dip.mira.infras.bedrock.bedrockexecutionslogfetcher");
}
