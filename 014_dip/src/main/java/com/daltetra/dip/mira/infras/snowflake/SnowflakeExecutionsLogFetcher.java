/*
 * Pulls one Snowflake agent's spans for a stable time window, turns them into one interaction log
 * row per trace, and writes those rows into the agent's target dataset. fetchAndWrite first checks
 * the configuration. It then builds a FetchContext under a read transaction, holding the resolved
 * connection, the dataset, the column and row factories and the time window. Next it opens a SQL
 * connection set to UTC and lists the trace IDs in the window. Those IDs are handled in batches of
 * 100: spans are fetched, converted, rebuilt into trees, normalized into interaction roots and
 * written. The stored state is updated only when this whole sequence completes without an
 * exception, and never when the window is null.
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

public class SnowflakeExecutionsLogFetcher extends BaseInteractionLogHandler {
    /**
     * Number of trace IDs sent in each span query. For example, 250 IDs give the slices [0,100),
     * [100,200) and [200,250).
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 100;

    private final AuthCtx authCtx;
    private final SnowflakeMiraInfra infra;
    private final SnowflakeKnownAgent agent;

    /**
     * These fields are filled by the autowire call in the constructor, not by any constructor
     * argument, so they stay null until that call has run.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    public SnowflakeExecutionsLogFetcher(AuthCtx authCtx, SnowflakeMiraInfra infra, SnowflakeKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Must run before getFetchContext, because that method reads all three injected fields.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        // The same template is used to build the column factory in getFetchContext and to open the
        // writer, so rows match the expected DAM_SNOWFLAKE schema.
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_SNOWFLAKE;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return SnowflakeInteractionUsageExtractor.extract(row, columnFactory);
    }
    
    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Validation runs before any DAO read or connection, so a missing target dataset fails
        // fast with a readable message.
        validateConfiguration();
        FetchContext fetchContext = getFetchContext();

        // A null window means nothing is stable enough to fetch. An empty result is returned and
        // updateState is skipped.
        if (fetchContext.stableTimeWindow() == null) {
            return new DamDatasetFetchResult();
        }

        // The connection is closed when this block ends, including on exceptions. The resolved
        // network timeout is passed for both timeout arguments.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper =
                     SnowparkUtils.createSQLWrapper_NT(fetchContext.snowflakeConnection, authCtx, null, null,
                             null, null, fetchContext.networkTimeoutMs, fetchContext.networkTimeoutMs)) {
            // Set the session time zone to UTC
            SnowflakeAgentUtils.setUTCTimezone_NT(sqlConnectionWrapper);

            // Trace discovery filters on interactionStableStart, while the span queries below
            // filter on spanStableStart. Both end at interactionAndSpanStableEnd. The set removes
            // duplicate IDs, and it is copied into a list so it can be sliced by index.
            Set<String> candidateTraceIds = SnowflakeAgentUtils.getTraceIdsInStableTimeWindow_NT(sqlConnectionWrapper,
                    agent, fetchContext.stableTimeWindow.interactionStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd(), fetchContext.stableTimeWindow.fetchTimeRequest());
            List<String> traceIds = new ArrayList<>(candidateTraceIds);
            logger.infoV("Fetched %d trace IDs for agent '%s' of infra '%s' in stable time window [%s, %s]",
                    traceIds.size(), agent.id, infra.name, fetchContext.stableTimeWindow.interactionStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd());

            // Missing-input trace IDs are gathered across all batches, so a single summary message
            // covers the whole run.
            Set<String> traceIdsWithMissingInputMessages = new HashSet<>();
            // With no trace IDs, no writer is opened and no rows are written, but the state is
            // still updated below.
            if (!traceIds.isEmpty()) {
                // One writer serves every batch and is closed once all of them have been written.
                try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx,
                        fetchContext.dataset(),
                        getSchemaTemplate(),
                        fetchContext.cf(),
                        buildTargetDatasetWriterSourceId(infra.name, agent.id)
                )) {
                    for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                        int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                        // The subList view is copied into a set, which is the form the span query
                        // takes.
                        Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));

                        List<SnowflakeAgentUtils.SnowflakeAgentSpan> snowflakeAgentSpans =
                                SnowflakeAgentUtils.getAgentSpans_NT(sqlConnectionWrapper, agent, traceIdsSubset, fetchContext.stableTimeWindow.spanStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd());
                        logger.debugV("Fetched %d spans", snowflakeAgentSpans.size());

                        // The guard avoids serializing every span to JSON when trace logging is
                        // off.
                        if (logger.isTraceEnabled()) {
                            for (SnowflakeAgentUtils.SnowflakeAgentSpan span : snowflakeAgentSpans) {
                                logger.trace("Fetched span: " + JSON.log(span));
                            }
                        }

                        Map<String, List<SnowflakeAgentUtils.SnowflakeAgentSpan>> snowflakeSpansByTraceId = new HashMap<>();
                        for (SnowflakeAgentUtils.SnowflakeAgentSpan span : snowflakeAgentSpans) {
                            snowflakeSpansByTraceId.computeIfAbsent(span.trace().traceId(), ignored -> new ArrayList<>()).add(span);
                        }

                        // Spans are converted one by one, in query order. A failed enrichment does
                        // not drop a span (see convertAgentSpanToLLMMeshTraceSpan).
                        List<LLMClient.LLMMeshTraceSpan> llmMeshTraceSpans = snowflakeAgentSpans.stream()
                                .map(this::convertAgentSpanToLLMMeshTraceSpan)
                                .toList();

                        // The flat span list from this batch is rebuilt into trees, giving one
                        // root span per trace ID.
                        Map<String, LLMClient.LLMMeshTraceSpan> traceRootByTraceId = MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(llmMeshTraceSpans);
                        // Normalization returns the roots to write, plus the trace IDs whose input
                        // messages were missing. The roots are written and the missing IDs are
                        // added to the run-wide set.
                        SnowflakeTraceNormalizer.PreparedInteractionRoots preparedRoots =
                                SnowflakeTraceNormalizer.prepareInteractionRoots(traceRootByTraceId, agent);
                        traceIdsWithMissingInputMessages.addAll(preparedRoots.traceIdsWithMissingInputMessages());

                        // Rows are written batch by batch, so only one batch's spans are held in
                        // memory at a time.
                        writeInteractionLogRows(preparedRoots.interactionRootByTraceId(), writer,
                                fetchContext.cf(),
                                fetchContext.rf());
                    }
                }
            }

            // The builder may return a blank string. Only a non-blank message is added to the
            // fetch result and logged.
            String informationMessage = SnowflakeTraceNormalizer.buildMissingInputMessagesInformationMessage(traceIdsWithMissingInputMessages);
            if (!StringUtils.isBlank(informationMessage)) {
                getFetchResult().informationMessages.add(informationMessage);
                logger.infoV("%s", informationMessage);
            }
        }

        // This runs only when no exception escaped the fetch. It records the processed window for
        // this infra and agent.
        updateState(fetchContext.stableTimeWindow(), infra.name, agent.id);
        return getFetchResult();
    }

    /**
     * Turns each interaction root into a common-schema row, stores the converted unified trace in
     * the TRACE column, and appends the row together with its extracted usage.
     */
    private void writeInteractionLogRows(Map<String, LLMClient.LLMMeshTraceSpan> interactionRootByTraceId,
                                         MiraIndexedInteractionLogsWriter writer,
                                         StreamColumnFactory cf,
                                         StreamRowFactory rf) throws InterruptedException {
        for (Map.Entry<String, LLMClient.LLMMeshTraceSpan> entry : interactionRootByTraceId.entrySet()) {
            String traceId = entry.getKey();
            LLMClient.LLMMeshTraceSpan rootSpan = entry.getValue();
            Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(
                    cf,
                    rf,
                    traceId,
                    rootSpan,
                    agent.id,
                    infra.name,
                    SnowflakeKnownAgent.AGENT_TYPE_SNOWFLAKE_EXTERNAL
            );
            // The root span is serialized to a JSON object and converted. The same unified trace
            // feeds both the TRACE column and tool-call indexing.
            JsonObject unifiedTrace = SnowflakeUnifiedTraceConverter.convert(JSON.toJsonElement(rootSpan).getAsJsonObject());
            row.put(cf.column(DamCommonColumn.TRACE.key), JSON.json(unifiedTrace));
            // Tool calls are indexed only when appendRow returns true, so a row the writer did not
            // append leaves no index entries.
            if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                writer.indexToolCalls(unifiedTrace, infra.name, agent.id, traceId);
            }
        }
    }

    @NotNull
    private FetchContext getFetchContext() throws Exception {
        SnowflakeInfraConnectionResolver.ResolvedConnection resolvedConnection;
        SerializedDataset serializedDataset;
        try(Transaction t = transactionService.beginRead()) {
            resolvedConnection = SnowflakeInfraConnectionResolver.resolve(connectionsDAO, authCtx, infra.connectionName);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(serializedDataset);
        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate()) ;
        StreamRowFactory rf = new StreamRowFactory();

        // The window is computed outside the transaction and may be null, which fetchAndWrite
        // treats as nothing to fetch.
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);

        return new FetchContext(
                resolvedConnection.snowflakeConnection(),
                resolvedConnection.networkTimeoutMs(),
                dataset,
                cf,
                rf,
                stableTimeWindow
        );
    }

    /**
     * Bundles everything that fetchAndWrite and writeInteractionLogRows need for one run.
     */
    private record FetchContext(
            SnowflakeConnection snowflakeConnection,
            int networkTimeoutMs,
            Dataset dataset,
            StreamColumnFactory cf,
            StreamRowFactory rf,
            StableTimeWindow stableTimeWindow
    ) {}

    @Override
    public void validateConfiguration() {
        // A null, empty or whitespace-only target dataset ID is rejected with an
        // IllegalArgumentException.
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format("Cannot fetch Snowflake interaction logs for agent %s because no target dataset is configured. Set a log dataset in the agent settings and retry.",
                    KnownAgent.describeAgent(agent)));
        }
    }

    @NotNull
    private LLMClient.LLMMeshTraceSpan convertAgentSpanToLLMMeshTraceSpan(SnowflakeAgentUtils.SnowflakeAgentSpan span) {
        LLMClient.LLMMeshTraceSpan newOb = LLMClient.LLMMeshTraceSpan.newNotStarted();
        newOb.begin = DKUDateUtils.toIsoInstant(span.startTimestamp());
        newOb.end = DKUDateUtils.toIsoInstant(span.timestamp());
        newOb.duration = MiraInteractionLogRowUtils.computeDurationMillis(span.startTimestamp(), span.timestamp());
        newOb.attributes = new JsonObject();
        newOb.attributes.addProperty("log_time", DKUDateUtils.toIsoInstant(span.timestamp()));
        // The four resource values are joined with "__". For example, U1, NAME, R1 and ROLE give
        // "U1__NAME__R1__ROLE". A null value appears as the text "null", as Java string
        // concatenation does.
        newOb.attributes.addProperty("userId",
                span.resourceAttributes().snowUserId() + "__" +
                        span.resourceAttributes().snowUserName() + "__" +
                        span.resourceAttributes().snowSessionRolePrimaryId() + "__" +
                        span.resourceAttributes().snowSessionRolePrimaryName());
        newOb.attributes.addProperty("spanId", span.trace().spanId());
        newOb.attributes.addProperty("traceId", span.trace().traceId());
        // When the record has no name, the span ID is used as the name so every span is labeled.
        newOb.name = span.record().name() == null ? span.trace().spanId() : span.record().name();
        // parentSpanId is set only when present, so spans without a parent carry no such
        // attribute.
        if (span.record().parentSpanId() != null) {
            newOb.attributes.addProperty("parentSpanId", span.record().parentSpanId());
        }
        // If enrichment fails, the failure is logged at debug level and the span is still returned
        // with its base fields.
        try {
            span.recordAttributes().enrichedLLMMeshTraceSpan(newOb);
        } catch (Exception e) {
            logger.debugV(
                    e,
                    "Could not enrich the Snowflake span with record attributes for agent '%s' of infra '%s' for trace '%s' and span '%s'. The span will still be ingested without this metadata.",
                    agent.id,
                    infra.name,
                    span.trace().traceId(),
                    span.trace().spanId()
            );
        }
        return newOb;
    }

    private final static DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.snowflakeexecutionsactivefetcher");

    /**
     * Pairs each Snowflake-specific DAM column key with its storage type.
     */
    public static enum SnowflakeDamColumn {
        CORTEX_RAW_SPANS("cortex_raw_spans", Type.STRING);

        public final String key;
        public final Type type;
        SnowflakeDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

}
