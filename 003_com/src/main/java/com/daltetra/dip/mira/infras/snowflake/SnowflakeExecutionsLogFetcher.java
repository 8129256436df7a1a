/*
 * Fetches a Snowflake agent's interaction logs for a stable time window and appends them to the
 * agent's target dataset as one row per trace, plus tool-call rows. fetchAndWrite first validates
 * the configuration and builds a FetchContext holding the connections, dataset, column and row
 * factories and time window. It then opens a UTC SQL session, lists the trace ids in the window,
 * and fetches their spans in batches. Each batch's spans are converted, rebuilt into trees,
 * normalized to interaction roots and written through one shared writer. Only after a successful
 * run is the stored state advanced to the window, so a failed run leaves the window to be fetched
 * again.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.externalinfras.snowpark.SnowparkUtils;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeAgentUtils.SnowflakeAgentSpan;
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
import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;

public class SnowflakeExecutionsLogFetcher extends BaseLogFetcher {

    /**
     * Number of trace ids passed to each span query; for example, 250 ids give the batches
     * [0,100), [100,200) and [200,250).
     */
    public static final int DEFAULT_TRACE_ID_BATCH_SIZE = 100;

    /**
     * Columns specific to the Snowflake log schema, where key is the column name and type is the
     * column's storage type.
     */
    public enum SnowflakeDamColumn {
        CORTEX_RAW_SPANS("cortex_raw_spans", Type.STRING);

        public final String key;
        public final Type type;

        SnowflakeDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    private final AuthCtx authCtx;
    private final SnowflakeMiraInfra infra;
    private final SnowflakeKnownAgent agent;

    /**
     * Injected by the autowire call in the constructor, so it is null until that call has run.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    /**
     * The autowire call must come last, so every DAO and service is set before fetchAndWrite or
     * getFetchContext use them.
     */
    public SnowflakeExecutionsLogFetcher(AuthCtx authCtx, SnowflakeMiraInfra infra, SnowflakeKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        // The template is chosen by the DAM_SNOWFLAKE mode, so the column factory and the writer
        // share one schema.
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_SNOWFLAKE;
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory cf) {
        // Reads usage from a row already filled by writeInteractionLogRows, so it must run after
        // the common columns are set.
        return SnowflakeInteractionUsageExtractor.extract(row, cf);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs before any database access and throws when no target dataset is set, so nothing is
        // read or written in that case.
        validateConfiguration();
        final FetchContext fetchContext = getFetchContext();
        // Without a stable window there is nothing to fetch: an empty result is returned and the
        // stored state is left unchanged.
        if (fetchContext.stableTimeWindow() == null) {
            return new DamDatasetFetchResult();
        }

        // Both timeout arguments take the Cortex connection's query timeout, and
        // try-with-resources closes the session even when a batch fails.
        try (SQLConnectionProvider.SQLConnectionWrapper sqlConnectionWrapper = SnowparkUtils.createSQLWrapper_NT(
                fetchContext.snowflakeConnection, this.authCtx, null, null, null, null, fetchContext.cortexConnection.params.networkSettings.queryTimeoutMS, fetchContext.cortexConnection.params.networkSettings.queryTimeoutMS)) {
            // Make sure the session timezone is UTC
            SnowflakeAgentUtils.setUTCTimezone_NT(sqlConnectionWrapper);

            // First get a list of trace ids matching the stable time.
            final Set<String> candidateTraceIds = SnowflakeAgentUtils.getTraceIdsInStableTimeWindow_NT(
                    sqlConnectionWrapper, this.agent,
                    fetchContext.stableTimeWindow().interactionStableStart(),
                    fetchContext.stableTimeWindow().interactionAndSpanStableEnd(),
                    fetchContext.stableTimeWindow().fetchTimeRequest());
            // Copied into a list so the ids can be cut into batches with subList; since they come
            // from a set, each trace id falls into exactly one batch.
            final List<String> traceIds = new ArrayList<>(candidateTraceIds);
            logger.infoV("Fetched %d trace IDs for agent '%s' of infra '%s' in stable time window [%s, %s]",
                    traceIds.size(), this.agent.id, this.infra.name,
                    fetchContext.stableTimeWindow.interactionStableStart(),
                    fetchContext.stableTimeWindow.interactionAndSpanStableEnd());

            // Spans are fetched from the span stable start rather than the interaction stable start
            final Set<String> traceIdsWithMissingInputMessages = new HashSet<>();
            // With no trace ids no writer is opened, but the state is still advanced past the
            // window below.
            if (!traceIds.isEmpty()) {
                // One writer serves all batches and is closed after the last one, before the
                // information message is built.
                try (MiraIndexedInteractionLogsWriter w = buildMiraIndexedInteractionLogsWriter(this.authCtx, fetchContext.dataset, this.getSchemaTemplate(), fetchContext.cf, buildTargetDatasetWriterSourceId(this.infra.name, this.agent.id))) {
                    // Fetch spans by batches of trace ids
                    for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                        // Caps the last batch at the list size, so a partial batch is never read
                        // past the end.
                        final int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                        final Set<String> traceIdsSubset = new HashSet<>(traceIds.subList(i, toIndex));
                        // Spans are read from the span stable start, which can differ from the
                        // interaction start used to select the trace ids.
                        final List<SnowflakeAgentSpan> snowflakeAgentSpans = SnowflakeAgentUtils.getAgentSpans_NT(
                                sqlConnectionWrapper, this.agent, traceIdsSubset,
                                fetchContext.stableTimeWindow.spanStableStart(), fetchContext.stableTimeWindow.interactionAndSpanStableEnd());
                        logger.debugV("Fetched %d spans", snowflakeAgentSpans.size());
                        if (logger.isTraceEnabled()) {
                            for (SnowflakeAgentSpan span : snowflakeAgentSpans) {
                                logger.trace("Fetched span: " + JSON.log(span));
                            }
                        }

                        final Map<String, List<SnowflakeAgentSpan>> snowflakeSpansByTraceId = new HashMap<>();
                        for (SnowflakeAgentSpan span : snowflakeAgentSpans) {
                            snowflakeSpansByTraceId.computeIfAbsent(span.trace().traceId(), ignored -> new ArrayList<>()).add(span);
                        }
                        // Each span is converted on its own; parent links are kept as attributes
                        // so the next step can rebuild the trees.
                        final List<LLMMeshTraceSpan> llmMeshTraceSpans = snowflakeAgentSpans.stream()
                                .map(agentSpan -> convertAgentSpanToLLMMeshTraceSpan(agentSpan, fetchContext.cortexConnection)).toList();
                        // All spans of a trace are in the same batch, so each trace tree is
                        // rebuilt from the spans fetched in the window.
                        final Map<String, LLMMeshTraceSpan> traceRootByTraceId = MiraInteractionLogRowUtils.reconstructTraceTreesByTraceId(llmMeshTraceSpans);
                        // Chooses the interaction root of each trace and reports the traces whose
                        // input messages are missing; those ids are gathered across all batches.
                        final SnowflakeTraceNormalizer.PreparedInteractionRoots preparedRoots = SnowflakeTraceNormalizer.prepareInteractionRoots(traceRootByTraceId, this.agent);
                        traceIdsWithMissingInputMessages.addAll(preparedRoots.traceIdsWithMissingInputMessages());

                        writeInteractionLogRows(preparedRoots.interactionRootByTraceId(), w, fetchContext.cf, fetchContext.rf);
                    }
                }
            }

            // Built once after all batches; a blank message adds nothing to the result.
            String informationMessage =
                    SnowflakeTraceNormalizer.buildMissingInputMessagesInformationMessage(traceIdsWithMissingInputMessages);
            if (!StringUtils.isBlank(informationMessage)) {
                this.getFetchResult().informationMessages.add(informationMessage);
                logger.infoV("%s", informationMessage);
            }
        }
        // Reached only when no exception was thrown, so the next run continues after this window.
        updateState(fetchContext.stableTimeWindow(), this.infra.name, this.agent.id);
        return this.getFetchResult();
    }

    private void writeInteractionLogRows(
            Map<String, LLMMeshTraceSpan> interactionRootByTraceId,
            MiraIndexedInteractionLogsWriter writer,
            StreamColumnFactory cf,
            StreamRowFactory rf
    ) throws InterruptedException {
        // Writes one row per trace, keyed by its trace id.
        for (Map.Entry<String, LLMMeshTraceSpan> entry : interactionRootByTraceId.entrySet()) {
            String traceId = entry.getKey();
            LLMMeshTraceSpan rootSpan = entry.getValue();
            // Fills the columns shared by every log schema, with the source type fixed to
            // "EXT_AGENT".
            Row row = MiraInteractionLogRowUtils.getRowOfCommonSchema(
                    cf,
                    rf,
                    traceId,
                    rootSpan,
                    this.agent.id,
                    this.infra.name,
                    "EXT_AGENT");

            // The root span is serialized to JSON and converted once; the result is stored as a
            // JSON string and also reused to build the tool-call rows.
            final JsonObject unifiedTrace = SnowflakeUnifiedTraceConverter.convert(JSON.toJsonElement(rootSpan).getAsJsonObject());
            row.put(cf.column(DamCommonColumn.UNIFIED_TRACE.key), JSON.json(unifiedTrace));

            // Tool-call rows are appended only when the writer accepts the interaction row.
            if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                FetcherToolUtils.buildToolCallRows(unifiedTrace, infra.name, agent.id, traceId).forEach(writer::appendToolCall);
            }
        }
    }

    /**
     * Per-run inputs built once by getFetchContext and read throughout fetchAndWrite.
     */
    private record FetchContext(
            SnowflakeCortexLLMConnection cortexConnection,
            SnowflakeConnection snowflakeConnection,
            Dataset dataset,
            StreamColumnFactory cf,
            StreamRowFactory rf,
            BaseLogFetcher.StableTimeWindow stableTimeWindow
    ) {
    }

    @NotNull
    private FetchContext getFetchContext() throws Exception {
        final SnowflakeCortexLLMConnection cortexConnection;
        final SnowflakeConnection snowflakeConnection;
        final SerializedDataset serializedDataset;
        // Both connection lookups and the dataset lookup share one read transaction; the Cortex
        // connection's parameters name the Snowflake connection that is loaded next.
        try (Transaction t = transactionService.beginRead()) {
            cortexConnection = connectionsDAO.getMandatoryConnectionAs(
                    this.authCtx, this.infra.connectionName, SnowflakeCortexLLMConnection.class);
            snowflakeConnection = connectionsDAO.getMandatoryConnectionAs(
                    this.authCtx, cortexConnection.params.snowflakeConnection, SnowflakeConnection.class);

            final AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(this.agent.targetDatasetId);
            serializedDataset = datasetsDAO.getMandatoryUnsafe(loc);
        }
        // Built after the transaction closes, together with fresh column and row factories for
        // this run.
        final Dataset dataset = Dataset.fromSerialized(serializedDataset);
        final StreamColumnFactory cf = new StreamColumnFactory(this.getSchemaTemplate());
        final StreamRowFactory rf = new StreamRowFactory();

        // Computed from the stored state of this infra and agent; it may be null, which makes
        // fetchAndWrite return early.
        final StableTimeWindow stableTimeWindow = getStableTimeWindow(this.infra, this.agent.id);

        return new FetchContext(cortexConnection, snowflakeConnection, dataset, cf, rf, stableTimeWindow);
    }

    @Override
    public void validateConfiguration() {
        // A blank target dataset id stops the fetch with a message that names the agent's display
        // name.
        if (StringUtils.isBlank(this.agent.targetDatasetId)) {
            throw new IllegalArgumentException(String.format("Cannot fetch Snowflake interaction logs for agent %s because no target dataset is configured. Set a log dataset in the agent settings and retry.", this.agent.displayName));
        }
    }

    @NotNull
    private LLMMeshTraceSpan convertAgentSpanToLLMMeshTraceSpan(
            SnowflakeAgentUtils.SnowflakeAgentSpan span,
            @NonNull SnowflakeCortexLLMConnection cortexConnection) {
        // Maps one Snowflake span to an LLM mesh span with ISO begin and end, a duration in
        // milliseconds and identifying attributes.
        final LLMMeshTraceSpan newOb = LLMMeshTraceSpan.newNotStarted();
        newOb.begin = DKUDateUtils.toIsoInstant(span.startTimestamp());
        newOb.end = DKUDateUtils.toIsoInstant(span.timestamp());
        newOb.duration = MiraInteractionLogRowUtils.computeDurationMillis(span.startTimestamp(), span.timestamp());
        newOb.attributes = new JsonObject();
        newOb.attributes.addProperty("log_time", DKUDateUtils.toIsoInstant(span.timestamp()));
        // Joins the user id, user name, primary role id and primary role name with "__", for
        // example "u1__NAME__r1__ROLE"; string concatenation turns a null part into "null".
        newOb.attributes.addProperty("userId",
                span.resourceAttributes().snowUserId() + "__" +
                        span.resourceAttributes().snowUserName() + "__" +
                        span.resourceAttributes().snowSessionRolePrimaryId() + "__" +
                        span.resourceAttributes().snowSessionRolePrimaryName());
        newOb.attributes.addProperty("spanId", span.trace().spanId());
        newOb.attributes.addProperty("traceId", span.trace().traceId());

        // A span without a record name is named after its span id.
        newOb.name = span.record().name() == null ? span.trace().spanId() : span.record().name();
        // The parent span id is added only when it is present.
        if (span.record().parentSpanId() != null) {
            newOb.attributes.addProperty("parentSpanId", span.record().parentSpanId());
        }
        // A failed enrichment is logged at debug level and the span is still returned without the
        // extra metadata.
        try {
            span.recordAttributes().enrichedLLMMeshTraceSpan(newOb);
        } catch (Exception e) {
            // Log for debugging and do not fail the ingestion
            logger.debugV(e, "Could not enrich the Snowflake span with record attributes for agent '%s' of infra '%s' for trace '%s' and span '%s'. The span will still be ingested without this metadata.", this.agent.id, this.infra.name, span.trace().traceId(), span.trace().spanId());
        }

        return newOb;
    }

    /**
     * Logger shared by all instances of the class.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.mira.infras.snowflake.snowflakeexecutionsactivefetcher");
}
