/*
 * Fetches interaction logs for one Snowflake agent and writes them as rows into the agent's target
 * dataset. fetchAndWrite first checks the configuration and builds a FetchContext, which holds the
 * connection, the dataset, the row and column factories and a stable time window. It then opens a
 * SQL session in UTC and collects the trace IDs in that window. It processes those IDs in batches:
 * for each batch it fetches the spans, converts them, rebuilds the trace trees, prepares the
 * interaction roots and writes one row per root. Trace IDs with missing input messages are
 * collected across all batches into one information message, and the stored window state advances
 * only after the session closes without an exception.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Takes care of fetching the interaction logs from Snowflake to a Mira datastore.
 *
 * <p>The workflow of this interaction log fetcher is the following:</p>
 * <ol>
 *     <li>Fetches all trace IDs within a given time span for the targeted Snowflake agent name.</li>
 *     <li>Fetches all traces with the given trace IDs and spans within a given time span for the targeted Snowflake agent name.</li>
 *     <li>Merges spans, retrieves their traces and builds trace trees.</li>
 *     <li>Finds the root of the trace tree and verifies that it looks like an interaction.</li>
 *     <li>Converts the traces to the internal Mira format and writes them to the Mira datastore.</li>
 * </ol>
 */
public class SnowflakeExecutionsLogFetcher extends BaseInteractionLogHandler {

    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.snowflakeexecutionsactivefetcher");

    /**
     * Number of trace IDs passed to each span query; every batch also gets its own writer.
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 100;

    /**
     * authCtx, infra and agent are fixed per fetcher: infra supplies the connection name, timeouts
     * and name, and agent supplies the id and the target dataset.
     */
    private final AuthCtx authCtx;
    private final SnowflakeMiraInfra infra;
    private final SnowflakeKnownAgent agent;

    /**
     * These fields are filled by the autowire call in the constructor, not by container
     * construction, so they stay null until that call returns.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    public SnowflakeExecutionsLogFetcher(AuthCtx authCtx, SnowflakeMiraInfra infra, SnowflakeKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;

        // Must run before fetchAndWrite, because getFetchContext reads the injected DAOs and
        // transaction service.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * The same template feeds the column factory in getFetchContext and each writer, so column
     * lookups by key resolve against this schema.
     */
    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_SNOWFLAKE;
    }

    /**
     * Called once per row in writeInteractionLogRows, just before the row is appended, so the
     * usage travels with the row.
     */
    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return SnowflakeInteractionUsageExtractor.extract(row, columnFactory);
    }

    /**
     * This method is in charge of fetching spans, traces and writing them to the Mira datastore.
     *
     * <p>It returns the expected {@link DamDatasetFetchResult}.</p>
     *
     * @return the fetch result
     * @throws Exception if any error occurs while writing the interaction logs
     */
    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Throws IllegalArgumentException for a missing target dataset before any transaction or
        // connection is opened.
        this.validateConfiguration();
        FetchContext fetchContext = getFetchContext();

        // Nothing to fetch
        if (fetchContext.stableTimeWindow() == null) {
            return new DamDatasetFetchResult();
        }

        // The timeout settings are in seconds: the connect and fetch values are multiplied by 1000
        // for the millisecond arguments, while the last argument keeps the seconds value. The
        // try-with-resources closes the session before updateState runs.
        try (var sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(fetchContext.snowflakeConnection,
                authCtx,
                null, null, null, null,
                infra.getResolvedTimeoutSettings().connectTimeoutSeconds.intValue() * 1000,
                infra.getResolvedTimeoutSettings().logFetchTimeoutSeconds.intValue() * 1000,
                infra.getResolvedTimeoutSettings().logFetchTimeoutSeconds))
        {
            // Set before any query, so the window bounds passed to the queries below are compared
            // in UTC on the session.
            SnowflakeAgentUtils.setUTCTimezone_NT(sqlConnectionWrapper);

            // 1. Fetch trace IDs
            Set<String> candidateTraceIds = SnowflakeAgentUtils.getTraceIdsInStableTimeWindow_NT(sqlConnectionWrapper,
                                                                                                agent,
                                                                                                fetchContext.stableTimeWindow.interactionStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd(), fetchContext.stableTimeWindow.fetchTimeRequest());
            // The set is copied into a list so it can be cut into index ranges with subList; batch
            // membership follows the set's iteration order.
            List<String> traceIds = new ArrayList<>(candidateTraceIds);
            logger.infoV("Fetched %d trace IDs for agent '%s' of infra '%s' in stable time window [%s, %s]", traceIds.size(), agent.id, infra.name, fetchContext.stableTimeWindow.interactionStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd());

            // Filled across every batch, so only a single information message is built after the
            // loop.
            Set<String> traceIdsWithMissingInputMessages = new HashSet<>();

            // With no trace IDs, no writer is opened, but the information message is still checked
            // and the state still advances.
            if (!traceIds.isEmpty()) {
                // 2a. Fetch the spans with the current trace IDs, in batches
                for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                    // Clamps the last batch: with 250 IDs, i takes 0, 100 and 200, and the ranges
                    // are 0–100, 100–200 and 200–250.
                    int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                    Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));
                    // Spans are read from spanStableStart, while trace IDs were read from
                    // interactionStableStart; both queries share interactionAndSpanStableEnd as
                    // their end.
                    List<SnowflakeAgentUtils.SnowflakeAgentSpan> snowflakeAgentSpans = SnowflakeAgentUtils.getAgentSpans_NT(sqlConnectionWrapper,
                                                                                                                            agent,
                                                                                                                            traceIdsSubset, fetchContext.stableTimeWindow.spanStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd());

                    // 2b. Convert the spans to LLMMeshTraceSpan objects (for internal Mira format)
                    logger.debugV("Fetched %d spans", snowflakeAgentSpans.size());
                    // Without the guard, every span would be serialized to JSON even when trace
                    // logging is off.
                    if (logger.isTraceEnabled()) {
                        for (SnowflakeAgentUtils.SnowflakeAgentSpan span : snowflakeAgentSpans) {
                            logger.trace("Fetched span: " + JSON.log(span));
                        }
                    }

                    // Group the spans by trace ID
                    var snowflakeSpansByTraceId = new HashMap<String, List<SnowflakeAgentUtils.SnowflakeAgentSpan>>();
                    for (var span : snowflakeAgentSpans) {
                        snowflakeSpansByTraceId.computeIfAbsent(span.trace().traceId(), _id -> new ArrayList<>()).add(span);
                    }

                    // Each span is converted on its own, keeping its parent only as a parentSpanId
                    // attribute; the tree structure is rebuilt from these converted spans in the
                    // next step.
                    List<LLMClient.LLMMeshTraceSpan> llmMeshTraceSpans = snowflakeAgentSpans.stream().map(this::convertAgentSpanToLLMMeshTraceSpan).toList();

                    // 2c. Reconstruct the trace trees by grouping spans that belong to the same trace ID
                    Map<String, LLMClient.LLMMeshTraceSpan> traceRootByTraceId = MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(llmMeshTraceSpans);

                    // 3. Prepare the interaction roots for writing to the Mira datastore
                    SnowflakeTraceNormalizer.PreparedInteractionRoots preparedRoots = SnowflakeTraceNormalizer.prepareInteractionRoots(traceRootByTraceId, agent);
                    // Only the IDs are kept here; the roots in preparedRoots are written just
                    // below, within the same batch.
                    traceIdsWithMissingInputMessages.addAll(preparedRoots.traceIdsWithMissingInputMessages());

                    // 4. Write the traces to the Mira datastore
                    try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx,
                                                                                                         fetchContext.dataset(),
                                                                                                         getSchemaTemplate(),
                                                                                                         fetchContext.cf(),
                                                                                                         buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                        // Each batch opens and closes its own writer, so a batch's rows are fully
                        // handed off before the next batch's span query runs.
                        writeInteractionLogRows(preparedRoots.interactionRootByTraceId(), writer, fetchContext.cf(), fetchContext.rf());
                    }
                }
            }

            // The message covers the IDs from all batches; a blank result means there is nothing
            // to report.
            String informationMessage = SnowflakeTraceNormalizer.buildMissingInputMessagesInformationMessage(traceIdsWithMissingInputMessages);
            if (!StringUtils.isBlank(informationMessage)) {
                // The message is added to the result that fetchAndWrite returns and is also logged
                // at info level.
                getFetchResult().informationMessages.add(informationMessage);
                logger.infoV("%s", informationMessage);
            }
        }

        // Set the new stable time window as the one for which we fetched the spans & traces the last time
        updateState(fetchContext.stableTimeWindow(), infra.name, agent.id);
        return getFetchResult();
    }

    /**
     * Writes one row per interaction root: a common-schema row tagged with the agent id, the infra
     * name and EXT_AGENT, plus the unified trace JSON in the TRACE column.
     */
    private void writeInteractionLogRows(Map<String, LLMClient.LLMMeshTraceSpan> interactionRootByTraceId, MiraIndexedInteractionLogsWriter writer, StreamColumnFactory cf, StreamRowFactory rf) throws InterruptedException {
        for (var entry : interactionRootByTraceId.entrySet()) {
            String traceId = entry.getKey();
            LLMClient.LLMMeshTraceSpan rootSpan = entry.getValue();

            Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(cf, rf, traceId, rootSpan, agent.id, infra.name, "EXT_AGENT");
            // The root span is serialized to a JsonObject first because
            // SnowflakeUnifiedTraceConverter works on JSON rather than on span objects.
            JsonObject unifiedTrace = SnowflakeUnifiedTraceConverter.convert(JSON.toJsonElement(rootSpan).getAsJsonObject());
            row.put(cf.column(DamCommonColumn.TRACE.key), JSON.json(unifiedTrace));
            // Tool calls are indexed only when appendRow returns true, so a row that is not
            // appended adds no index entries.
            if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                writer.indexToolCalls(unifiedTrace, infra.name, agent.id, traceId);
            }
        }
    }

    /**
     * Returns the fetch context relevant to this infra and agent.
     *
     * @return the fetch context with Snowflake connection, dataset, column and row factories, and the stable time window.
     */
    @NotNull
    private FetchContext getFetchContext() throws Exception {
        // Declared outside the try so the values can be used after the read transaction closes.
        SnowflakeInfraConnectionResolver.ResolvedConnection resolvedConnection;
        SerializedDataset serializedDataset;

        // The connection and the dataset are looked up in one read transaction, which closes
        // before the Dataset is built and the time window is computed.
        try (Transaction t = transactionService.beginRead()) {
            resolvedConnection = SnowflakeInfraConnectionResolver.resolve(connectionsDAO, authCtx, infra.connectionName);
            // targetDatasetId was already checked as non-blank by validateConfiguration.
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // May be null, which fetchAndWrite treats as nothing to fetch.
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);
        return new FetchContext(resolvedConnection.snowflakeConnection(), resolvedConnection.networkTimeoutMs(), dataset, cf, rf, stableTimeWindow);
    }

    /**
     * A per-call snapshot: every batch in one fetchAndWrite shares the same connection, dataset,
     * factories and window.
     */
    private record FetchContext(SnowflakeConnection snowflakeConnection,
                                int networkTimeoutMs,
                                Dataset dataset,
                                StreamColumnFactory cf,
                                StreamRowFactory rf,
                                StableTimeWindow stableTimeWindow) {}

    @Override
    public void validateConfiguration() {
        // isBlank treats null, empty and whitespace-only IDs alike as missing.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format(
                "Cannot fetch Snowflake interaction logs for agent %s because no target dataset is configured. " +
                    "Set a log dataset in the agent settings and retry.",
                KnownAgent.describeAgent(agent)));
        }
    }

    @NotNull
    private LLMClient.LLMMeshTraceSpan convertAgentSpanToLLMMeshTraceSpan(SnowflakeAgentUtils.SnowflakeAgentSpan span) {
        // Begin comes from startTimestamp, while end and log_time both come from timestamp; the
        // duration is computed from the same two values.
        LLMClient.LLMMeshTraceSpan traceSpan = LLMClient.LLMMeshTraceSpan.newNotStarted();

        traceSpan.begin = DKUDateUtils.toIsoInstant(span.startTimestamp());
        traceSpan.end = DKUDateUtils.toIsoInstant(span.timestamp());
        traceSpan.duration = MiraInteractionLogRowUtils.computeDurationMillis(span.startTimestamp(), span.timestamp());
        traceSpan.attributes = new JsonObject();
        traceSpan.attributes.addProperty("log_time", DKUDateUtils.toIsoInstant(span.timestamp()));
        // Joins four session fields with "__": user id 7, user name U, role id 3 and role name R
        // give 7__U__3__R, and a null part appears as the text null through string concatenation.
        traceSpan.attributes.addProperty("userId", span.resourceAttributes().snowUserId() + "__" + span.resourceAttributes().snowUserName() + "__" + span.resourceAttributes().snowSessionRolePrimaryId() + "__" + span.resourceAttributes().snowSessionRolePrimaryName());
        traceSpan.attributes.addProperty("spanId", span.trace().spanId());
        traceSpan.attributes.addProperty("traceId", span.trace().traceId());

        // Falls back to the span ID when the record has no name, so every converted span has a
        // name.
        traceSpan.name = span.record().name() == null ? span.trace().spanId() : span.record().name();
        // The attribute is added only when a parent exists, so root spans carry no parentSpanId.
        if (span.record().parentSpanId() != null) {
            traceSpan.attributes.addProperty("parentSpanId", span.record().parentSpanId());
        }

        // A failed enrichment is logged at debug level and swallowed, so the span is still
        // returned with the base fields set above plus whatever the enrichment set before it
        // failed.
        try {
            span.recordAttributes().enrichedLLMMeshTraceSpan(traceSpan);
        } catch (Exception e) {
            logger.debugV(e, "Could not enrich the Snowflake span with record attributes for agent '%s' of infra '%s' for trace '%s' and span '%s'. The span will still be ingested without this metadata.",
                          agent.id,
                          infra.name,
                          span.trace().traceId(),
                          span.trace().spanId());
        }
        return traceSpan;
    }

    /**
     * Each constant pairs a column key string with its dataset type, both fixed final fields set
     * by the constructor.
     */
    public enum SnowflakeDamColumn {
        CORTEX_RAW_SPANS("cortex_raw_spans", Type.STRING);

        SnowflakeDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }

        public final String key;
        public final Type type;
    }
}
