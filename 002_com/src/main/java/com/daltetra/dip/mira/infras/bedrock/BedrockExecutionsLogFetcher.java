/*
 * Pulls Bedrock AgentCore telemetry from CloudWatch Logs for one agent and appends one
 * interaction-log row per trace to the agent's target dataset. fetchAndWrite first validates the
 * agent. It then loads the connection, dataset and stable time window through getFetchContext and
 * opens one CloudWatch Logs client for the whole run. Trace IDs seen in the stable window, minus
 * those still seen after its end, are handled in batches: spans and events are fetched, merged by
 * projectTelemetry, rebuilt into trees, normalized, turned into rows and flushed through indexed
 * writers under row and byte limits. The checkpoint state is updated only once every batch has
 * succeeded.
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
import com.daltetra.dip.datalayer.streamimpl.StreamRow;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches Bedrock AgentCore traces from CloudWatch Logs and writes them as interaction logs
 * (with the raw spans and events of each trace) into the agent's target dataset.
 */
public class BedrockExecutionsLogFetcher extends BaseInteractionLogHandler {
    /**
     * Number of trace IDs sent in one telemetry query; 300 candidate IDs make three queries
     * covering IDs 0–127, 128–255 and 256–299.
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 128;
    private final AuthCtx authCtx;
    private final BedrockMiraInfra infra;
    private final BedrockKnownAgent agent;
    /**
     * The four injected services stay null until the constructor calls autowire, so instances must
     * be built through that constructor.
     */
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
        // Fills the @Autowired fields of an object that was created with new rather than by
        // Spring; getFetchContext and fetchAndWrite depend on them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        // Usage is read back from the row already filled by fetchAndWrite, so it must run after
        // the trace and raw columns are set.
        return BedrockInteractionUsageExtractor.extract(row, columnFactory);
    }

    static String RAW_BEDROCK_SPANS_COLUMN_NAME = "raw_bedrock_spans";
    static String RAW_BEDROCK_EVENTS_COLUMN_NAME = "raw_bedrock_events";

    @Override
    public Schema getSchemaTemplate() {
        // The base template comes from the DAM_BEDROCK schema mode; the two raw columns are
        // appended as strings and hold the JSON of each trace's own spans and events.
        Schema schema = DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
        schema.addColumn(RAW_BEDROCK_SPANS_COLUMN_NAME, Type.STRING);
        schema.addColumn(RAW_BEDROCK_EVENTS_COLUMN_NAME, Type.STRING);
        return schema;
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_BEDROCK;
    }

    /** One trace with its row, unified trace and usage information **/
    private record InteractionLogRow(String traceId, Row row, JsonObject unifiedTrace, MiraInteractionUsage usage) {

    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs before any DAO or AWS access, so an unsupported agent fails without opening a
        // transaction or a client.
        validateConfiguration();
        FetchContext fetchContext = getFetchContext();

        // Without a stable window the method returns an empty result before creating a client and
        // without calling updateState.
        if (fetchContext.stableTimeWindow() == null) { // No stable time window to fetch
            return new DamDatasetFetchResult();
        }

        // Timeouts are configured in seconds; the HTTP client builder takes milliseconds (30 s
        // becomes 30000), while the API call timeout takes the log-fetch value as a Duration.
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        try (CloudWatchLogsClient cloudWatchLogsClient = awsClientBrokerService
            .createCloudWatchLogsClientBuilder(
                awsClientBrokerService.getHttpClientBuilder(
                    fetchContext.connection().getProxySettings(),
                    timeouts.connectTimeoutSeconds * 1000,
                    timeouts.logFetchTimeoutSeconds * 1000,
                    fetchContext.connection().params.trustAnySSLCertificate,
                    timeouts.connectionRequestTimeoutSeconds * 1000),
                AWSClientUtils.createRetryStrategy(fetchContext.networkSettings()).toBuilder()
                    .apiCallTimeout(Duration.ofSeconds(timeouts.logFetchTimeoutSeconds))
                    .build(),
                Region.of(fetchContext.connection().params.region))
            .credentialsProvider(fetchContext.connection().getCredentialsProvider(authCtx))
            .build()) {

            // Find the trace IDs which belong to this window: seen in the stable part of the window, but not in its tail
            logger.infoV("Fetching Bedrock AgentCore traces for agent %s in infra %s in stable time window [%s, %s]",
                agent.id, infra.name, fetchContext.stableTimeWindow().interactionStableStart(), fetchContext.stableTimeWindow().fetchTimeRequest());
            // The candidate query covers [interactionStableStart, interactionAndSpanStableEnd] and
            // the tail query covers [interactionAndSpanStableEnd, fetchTimeRequest].
            Set<String> candidateTraceIds = BedrockAgentUtils.getTraceIdsInWindow(cloudWatchLogsClient, agent,
                fetchContext.stableTimeWindow().interactionStableStart(),
                fetchContext.stableTimeWindow().interactionAndSpanStableEnd());
            Set<String> tailTraceIds = BedrockAgentUtils.getTraceIdsInWindow(cloudWatchLogsClient, agent,
                fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                fetchContext.stableTimeWindow().fetchTimeRequest());
            logger.infoV("Found %d candidate trace IDs and %d tail trace IDs for agent %s in infra %s",
                candidateTraceIds.size(), tailTraceIds.size(), agent.id, infra.name);

            // A trace that still logs after the stable end is dropped from this window, so a trace
            // seen in both ranges is not written from partial data.
            candidateTraceIds.removeAll(tailTraceIds);
            logger.infoV(" --> Remains %d candidate trace IDs after removing tail trace IDs for agent %s in infra %s",
                candidateTraceIds.size(), agent.id, infra.name);

            // Read the telemetry in batches of trace IDs
            List<String> traceIds = new ArrayList<>(candidateTraceIds);
            // With no candidates nothing is written, but execution still reaches updateState.
            if (!candidateTraceIds.isEmpty()) {
                // These collections live across all batches; ignored reasons are reported once
                // after the loop, in insertion order.
                Map<String, String> ignoredTraceReasons = new LinkedHashMap<>();
                Set<String> unresolvedTraceIds = new HashSet<>();
                // Columns are looked up once from the factory built on getSchemaTemplate, so every
                // row of every batch shares the same column objects.
                Column unifiedTraceColumn = fetchContext.cf().column(DamCommonColumn.TRACE.key);
                Column rawBedrockSpansColumn = fetchContext.cf().column(RAW_BEDROCK_SPANS_COLUMN_NAME);
                Column rawBedrockEventsColumn = fetchContext.cf().column(RAW_BEDROCK_EVENTS_COLUMN_NAME);
                for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                    // Checked once per trace-ID batch and again per trace below, so a cancelled
                    // future stops between CloudWatch queries.
                    FutureProgressState.checkInterrupt();
                    // Math.min trims the last batch; with 300 IDs and i = 256, toIndex is 300
                    // rather than 384.
                    int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                    Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));
                    // The batch total uses ceiling division: (300 + 127) / 128 = 3.
                    logger.infoV("Fetching Bedrock AgentCore telemetry for %d trace IDs (batch %d of %d) for agent %s in infra %s",
                        traceIdsSubset.size(), (i / DEFAULT_TRACE_ID_BATCH_SIZE) + 1, (traceIds.size() + DEFAULT_TRACE_ID_BATCH_SIZE - 1) / DEFAULT_TRACE_ID_BATCH_SIZE,
                        agent.id, infra.name);
                    // Spans are read from spanStableStart, which may differ from the interaction
                    // start used to pick the trace IDs, up to the same stable end.
                    BedrockAgentUtils.AgentCoreTelemetry telemetry = BedrockAgentUtils.getBedrockAgentCoreTelemetry(
                        cloudWatchLogsClient,
                        agent,
                        fetchContext.stableTimeWindow().spanStableStart(),
                        fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                        traceIdsSubset,
                        infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup);
                    List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events = telemetry.events();
                    List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans = telemetry.spans();
                    logger.infoV("For batch %d of %d, found %d spans and %d events for agent %s in infra %s",
                        (i / DEFAULT_TRACE_ID_BATCH_SIZE) + 1, (traceIds.size() + DEFAULT_TRACE_ID_BATCH_SIZE - 1) / DEFAULT_TRACE_ID_BATCH_SIZE,
                        spans.size(), events.size(), agent.id, infra.name);
                    // Every candidate trace needs at least one span; otherwise fail without advancing the checkpoint
                    Set<String> resolvedTraceIds = new HashSet<>();
                    // A trace counts as resolved as soon as one span carries its ID; events alone
                    // do not resolve it.
                    spans.forEach(span -> resolvedTraceIds.add(span.traceId()));
                    traceIdsSubset.stream()
                        .filter(traceId -> !resolvedTraceIds.contains(traceId))
                        .forEach(unresolvedTraceIds::add);
                    // The exception leaves fetchAndWrite before updateState, so the next run
                    // retries the same window; rows written by earlier batches of this run remain
                    // written.
                    if (!unresolvedTraceIds.isEmpty()) {
                        // The message names where spans were searched: aws/spans for an agent
                        // without its own log group, otherwise the Runtime log group, plus
                        // aws/spans when legacy fetching is on.
                        String spanDestinations = StringUtils.isBlank(agent.logGroupName)
                            ? "aws/spans"
                            : (infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup
                                ? "the Runtime log group or aws/spans"
                                : "the Runtime log group");
                        // The hint is added only when the agent has its own log group and legacy
                        // aws/spans fetching is off, the one case where turning that option on
                        // widens the search.
                        String legacyHint = StringUtils.isNotBlank(agent.logGroupName) && !infra.fetchLegacyAwsSpansForAgentsWithOwnLogGroup
                            ? " Enable 'Fetch legacy aws/spans on agent with their own log group' on this infrastructure if these spans were exported to aws/spans."
                            : "";
                        throw new IllegalStateException(String.format(
                            "Could not resolve Bedrock AgentCore spans for %s trace(s) in %s. " +
                                "The interaction-log checkpoint was not advanced. Trace IDs: %s%s",
                            unresolvedTraceIds.size(), spanDestinations, unresolvedTraceIds, legacyHint));
                    }

                    // Project the spans and their events onto LLM Mesh spans
                    List<LLMClient.LLMMeshTraceSpan> nodes = projectTelemetry(spans, events);
                    // An empty projection means no spans in this batch, so no trees are built and
                    // no reasons are collected.
                    if (!nodes.isEmpty()) {
                        Map<String, LLMClient.LLMMeshTraceSpan> rootByTrace = MiraInteractionLogRowUtils
                            .reconstructTraceTreesByTraceId(nodes);
                        // Normalize the reconstructed trace trees
                        BedrockAgentCoreTraceNormalizer.Result normalizationResult = BedrockAgentCoreTraceNormalizer
                            .normalize(rootByTrace, infra.name, agent.id);
                        List<InteractionLogRow> batchRows = new ArrayList<>();
                        long batchBytes = 0;
                        Iterator<Map.Entry<String, LLMClient.LLMMeshTraceSpan>> traces = normalizationResult.normalizedRoots().entrySet().iterator();
                        InteractionLogRow pendingRow = null;
                        // The loop keeps going while traces remain, a row waits for room, or a
                        // partial batch is unflushed; when normalizedRoots is empty it never runs.
                        while (traces.hasNext() || pendingRow != null || !batchRows.isEmpty()) {
                            FutureProgressState.checkInterrupt();

                            // A new trace is read only when no row is waiting, so a row refused
                            // for size is retried against the next, empty batch before any further
                            // trace is read.
                            if (pendingRow == null && traces.hasNext()) {
                                Map.Entry<String, LLMClient.LLMMeshTraceSpan> entry = traces.next();
                                String traceId = entry.getKey();
                                LLMClient.LLMMeshTraceSpan rootSpan = entry.getValue();
                                Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(fetchContext.cf(), fetchContext.rf(), traceId, rootSpan, agent.id,
                                    infra.name, "BEDROCK");
                                // Conversion of the LLMMeshTraceSpan tree into something that is closer to DAM Schema
                                LLMClient.LLMMeshTraceSpan unifiedTraceSpan = BedrockUnifiedTraceConverter.convert(rootSpan);
                                JsonObject unifiedTrace = JSON.toJsonObject(unifiedTraceSpan);
                                row.put(unifiedTraceColumn, JSON.log(unifiedTrace));
                                // Each trace keeps only its own raw spans and events; both lists
                                // are scanned once per trace.
                                row.put(rawBedrockSpansColumn, JSON.json(spans.stream().filter(span -> span.traceId().equals(traceId)).toList()));
                                row.put(rawBedrockEventsColumn, JSON.json(events.stream().filter(event -> event.traceId().equals(traceId)).toList()));
                                pendingRow = new InteractionLogRow(traceId, row, unifiedTrace, extractInteractionUsage(row, fetchContext.cf()));
                                }

                            // Add the pending row to the batch if it fits (an empty batch always accepts it)
                            if (pendingRow != null) {
                                // The cast assumes the row was produced with the StreamRowFactory
                                // from the fetch context, which offers a memory estimate.
                                long rowBytes = ((StreamRow)pendingRow.row()).getApproximateMemoryUsage();
                                // Comparing with the remaining room keeps the batch within
                                // maxBatchBytes, but an empty batch takes any row, so an oversized
                                // row is written alone; e.g. with a 100-byte limit, rows of 60 and
                                // 60 go out as two batches.
                                if (batchRows.isEmpty() || rowBytes <= maxBatchBytes - batchBytes) {
                                    batchRows.add(pendingRow);
                                    batchBytes += rowBytes;
                                    pendingRow = null;
                                }
                            }
                            // A flush happens when a row was refused, either limit is reached, or
                            // no trace is left to read; a refused row then enters the emptied
                            // batch next pass.
                            if (pendingRow != null || batchRows.size() >= maxBatchRows || batchBytes >= maxBatchBytes || !traces.hasNext()) {
                                // A new writer is opened and closed for every flush, and each one
                                // uses the same target dataset, schema template and source ID for
                                // this infra and agent.
                                try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                                    authCtx, fetchContext.dataset(), getSchemaTemplate(), fetchContext.cf(), buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                                    for (InteractionLogRow interaction : batchRows) {
                                        // Tool calls are indexed only for rows the writer reports
                                        // as appended.
                                        if (writer.appendRow(interaction.row(), interaction.usage())) {
                                            writer.indexToolCalls(interaction.unifiedTrace(), infra.name, agent.id, interaction.traceId());
                                        }
                                    }
                                }
                                // Clearing the batch and its byte count after every flush keeps
                                // the accumulated size matched to batchRows.
                                batchRows.clear();
                                batchBytes = 0;
                            }
                        }
                        // putAll overwrites an existing entry if a trace ID is reported again,
                        // keeping its latest reason.
                        ignoredTraceReasons.putAll(normalizationResult.ignoredTraceReasons());
                    }
                }
                if (!ignoredTraceReasons.isEmpty()) {
                    // Ignored traces do not fail the fetch; they become a single warning on the
                    // result after all batches.
                    getFetchResult().warnings.add(String.format(
                        "%s Bedrock AgentCore trace(s) were ignored because they did not contain enough " +
                            "agent-level information for MIRA to analyze what the agent did. " +
                            "Trace IDs and reasons: %s",
                        ignoredTraceReasons.size(),
                        ignoredTraceReasons));
                }
            }
        }

        // Reached only when every batch finished without throwing, which makes the checkpoint move
        // at most once per successful run.
        updateState(fetchContext.stableTimeWindow, infra.name, agent.id);
        return getFetchResult();
    }

    @NotNull
    private FetchContext getFetchContext() throws Exception {
        BedrockAgentsConnection connection;
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
        SerializedDataset serializedDataset;
        try (Transaction ignored = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, BedrockAgentsConnection.class);
            networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
            // The agent's target dataset ID is resolved to a full location before the dataset is
            // read.
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }

        // Region is checked here because Region.of in fetchAndWrite needs it to build the client.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch Bedrock interaction logs for agent %s because connection %s has no AWS region configured. " +
                    "Set the region in the Bedrock connection settings and retry.",
                KnownAgent.describeAgent(agent),
                connection.name));
        }

        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        // A fresh column factory is built from the full template, including the two raw Bedrock
        // columns, for this fetch run.
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        // May return null when no window is ready; fetchAndWrite then stops early.
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);
        return new FetchContext(connection, networkSettings, dataset, cf, rf, stableTimeWindow);
    }

    @Override
    public void validateConfiguration() {
        // Checks run in order and the first failure throws: classic agents, non-HTTP Runtimes,
        // missing log group, missing target dataset.
        if (agent.bedrockAgentType == BedrockKnownAgent.BedrockAgentType.AGENT) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock Agents Classic agent %s because AWS does not expose the required logs through this integration yet.",
                KnownAgent.describeAgent(agent)));
        }
        // A Runtime with a null protocol also fails this check; the message then shows UNKNOWN
        // instead of null.
        if (agent.agentCoreKind == BedrockKnownAgent.AgentCoreKind.RUNTIME
            && agent.agentCoreRuntimeProtocol != BedrockKnownAgent.AgentCoreRuntimeProtocol.HTTP) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock AgentCore Runtime %s because protocol %s is not supported. " +
                    "Only HTTP Runtime traces are interpreted as external-agent conversations.",
                KnownAgent.describeAgent(agent),
                agent.agentCoreRuntimeProtocol == null ? BedrockKnownAgent.AgentCoreRuntimeProtocol.UNKNOWN : agent.agentCoreRuntimeProtocol));
        }
        if (StringUtils.isBlank(agent.logGroupName)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch interaction logs for Bedrock AgentCore agent %s because its Runtime log group could not be resolved.",
                KnownAgent.describeAgent(agent)));
        }
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch Bedrock interaction logs for agent %s because no target dataset is configured. " +
                    "Set a log dataset in the agent settings and retry.",
                KnownAgent.describeAgent(agent)));
        }
    }

    /**
     * Span IDs are only unique within a trace, so both IDs together form the key; record equality
     * compares both.
     */
    private record SpanKey(@NonNull String traceId, @NonNull String spanId) {
    }

    /**
     * Merges spans and their events into LLM Mesh spans; output follows the first-seen order of
     * distinct spans, and empty input gives an empty list.
     */
    static @NonNull List<LLMClient.LLMMeshTraceSpan> projectTelemetry(
        @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreSpan> spans,
        @NonNull List<BedrockAgentCoreTelemetryParser.AgentCoreEvent> events
    ) {
        Map<SpanKey, BedrockAgentCoreTelemetryParser.AgentCoreSpan> spansByKey = new LinkedHashMap<>();
        Map<String, List<String>> duplicateSpanIdsByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreSpan span : spans) {
            SpanKey key = new SpanKey(span.traceId(), span.spanId());
            // putIfAbsent keeps the first span for a key; a second span with trace T and span S is
            // recorded as {T=[S]} and left out.
            if (spansByKey.putIfAbsent(key, span) != null) {
                duplicateSpanIdsByTrace.computeIfAbsent(span.traceId(), ignored -> new ArrayList<>()).add(span.spanId());
            }
        }

        if (!duplicateSpanIdsByTrace.isEmpty()) {
            logger.warnV(
                "Found duplicate Bedrock AgentCore spans for the same trace and span ID. " +
                    "Keeping the first span and ignoring the duplicates. Duplicates by trace ID: %s",
                duplicateSpanIdsByTrace);
        }

        Map<SpanKey, List<BedrockAgentCoreTelemetryParser.AgentCoreEvent>> eventsBySpan = new LinkedHashMap<>();
        Map<String, List<String>> eventSpanIdsWithoutSpanByTrace = new LinkedHashMap<>();
        for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event : events) {
            SpanKey key = new SpanKey(event.traceId(), event.spanId());
            // Events are attached only to spans that survived deduplication; an event whose span
            // never arrived is logged and dropped, not projected.
            if (spansByKey.containsKey(key)) {
                eventsBySpan.computeIfAbsent(key, ignored -> new ArrayList<>()).add(event);
            } else {
                eventSpanIdsWithoutSpanByTrace.computeIfAbsent(event.traceId(), ignored -> new ArrayList<>())
                    .add(event.spanId());
            }
        }

        if (!eventSpanIdsWithoutSpanByTrace.isEmpty()) {
            logger.warnV(
                "Found Bedrock AgentCore events without a matching span. These events will be ignored. " +
                    "Missing spans by trace ID: %s",
                eventSpanIdsWithoutSpanByTrace);
        }

        List<LLMClient.LLMMeshTraceSpan> projectedSpans = new ArrayList<>();
        for (Map.Entry<SpanKey, BedrockAgentCoreTelemetryParser.AgentCoreSpan> spanEntry : spansByKey.entrySet()) {
            SpanProjectors.ExternalInput input = null;
            SpanProjectors.ExternalOutput output = null;
            // Inputs and outputs are merged in event order starting from null, so a span with no
            // events is projected with null input and output.
            for (BedrockAgentCoreTelemetryParser.AgentCoreEvent event : eventsBySpan.getOrDefault(spanEntry.getKey(), List.of())) {
                input = SpanProjectors.ExternalInput.merge(input, event.input());
                output = SpanProjectors.ExternalOutput.merge(output, event.output());
            }
            projectedSpans.add(spanEntry.getValue().project(input, output));
        }
        return projectedSpans;
    }
    /**
     * Bundles what one fetchAndWrite run needs, so the connection, factories and window are
     * resolved once and shared by every batch.
     */
    private record FetchContext(
        BedrockAgentsConnection connection,
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
        Dataset dataset,
        StreamColumnFactory cf,
        StreamRowFactory rf,
        StableTimeWindow stableTimeWindow) {

    }

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.bedrock.bedrockexecutionslogfetcher");
}
