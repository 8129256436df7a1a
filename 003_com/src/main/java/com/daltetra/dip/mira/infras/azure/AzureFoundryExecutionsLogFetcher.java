/*
 * Pulls the spans of one Azure Foundry agent from Application Insights with KQL queries, groups
 * them into one interaction row per trace, and writes those rows, plus tool-call rows, into the
 * agent's target dataset. fetchAndWrite checks the configuration, then loads the connection and
 * dataset inside a read transaction. It takes a stable time window from the base fetcher, keeps
 * the trace ids active inside the window but not after it, and queries and writes their spans in
 * batches. The fetch state is advanced only after every batch is written. All queries share one
 * prefix that filters AppDependencies to the configured project and agent name.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.infras.FetcherToolUtils;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.logs.models.LogsTableRow;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class AzureFoundryExecutionsLogFetcher extends BaseLogFetcher {

    /**
     * Caps how many trace ids go into one `in (...)` filter. For example, 120 traces are queried
     * as index ranges 0-49, 50-99 and 100-119.
     */
    private static final int DEFAULT_TRACE_ID_BATCH_SIZE = 50;

    private final AuthCtx authCtx;
    private final AzureFoundryDamInfra infra;
    private final AzureFoundryKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    public AzureFoundryExecutionsLogFetcher(AuthCtx authCtx, AzureFoundryDamInfra infra, AzureFoundryKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // The @Autowired fields are filled only by this call, because the class is built with new
        // rather than by Spring; until it runs, the DAOs and the transaction service are null.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_AZURE_FOUNDRY;
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return AzureFoundryInteractionUsageExtractor.extract(row, columnFactory);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs before any lookup, so a blank target dataset, resource id or agent name fails with
        // a message naming the agent rather than deeper inside resolveFull or a query.
        validateConfiguration();
        DatasetLocUtils.DatasetLoc ds = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId).toDatasetLoc();
        AzureAIFoundryDAMConnection connection;
        Dataset dataset;
        // The read transaction covers only the connection and dataset loads and is closed before
        // any network query starts.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(
                    authCtx,
                    infra.connectionName,
                    AzureAIFoundryDAMConnection.class
            );
            dataset = Dataset.fromSerialized(
                    datasetsDAO.getMandatoryUnsafe(ds)
            );
        }

        Schema schema = getSchemaTemplate();
        StableTimeWindow stableTimeWindow = getStableTimeWindow(infra, agent.id);
        // A null window means there is nothing stable to fetch. The method returns an empty result
        // without calling updateState.
        if (stableTimeWindow == null) {
            return new DamDatasetFetchResult();
        }
        StreamColumnFactory cf = new StreamColumnFactory(schema);
        StreamRowFactory rf = new StreamRowFactory();

        // The client and the writer are both closed even when a batch throws. In that case the
        // method exits before updateState, so the stored state is not advanced.
        try (AzureMonitorLogsQueryClient client = new AzureMonitorLogsQueryClient(connection, authCtx);
             MiraIndexedInteractionLogsWriter indexer = buildMiraIndexedInteractionLogsWriter(
                     authCtx,
                     dataset,
                     schema,
                     cf,
                     buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            logger.infoV(
                    "Fetching Azure Foundry dependencies for agent %s from %s to %s",
                    agent.id,
                    stableTimeWindow.interactionStableStart(),
                    stableTimeWindow.interactionAndSpanStableEnd()
            );

            // Collects traces with at least one span in [interactionStableStart,
            // interactionAndSpanStableEnd).
            Set<String> candidateTraceIds = getTraceIdsWithActivityInWindow(
                    client,
                    stableTimeWindow.interactionStableStart(),
                    stableTimeWindow.interactionAndSpanStableEnd()
            );
            // Collects traces that still produce spans between the stable end and the request
            // time. Removing them below drops traces that may be incomplete. For example, a trace
            // with spans one second before and five seconds after the stable end is in both sets
            // and is skipped.
            Set<String> tailTraceIds = getTraceIdsWithActivityInWindow(
                    client,
                    stableTimeWindow.interactionAndSpanStableEnd(),
                    stableTimeWindow.fetchTimeRequest()
            );
            candidateTraceIds.removeAll(tailTraceIds);
            List<String> traceIds = new ArrayList<>(candidateTraceIds);

            // Stays true for all later batches once set, so after one batch needs the
            // AppGenAIContent join, the remaining batches query with the join straight away
            // instead of running the plain query first.
            boolean requiresGenAIContent = false;
            for (int startIndex = 0; startIndex < traceIds.size(); startIndex += DEFAULT_TRACE_ID_BATCH_SIZE) {
                int endIndex = Math.min(startIndex + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                Set<String> traceIdsSubset = new LinkedHashSet<>(traceIds.subList(startIndex, endIndex));
                List<LogsTableRow> rows = queryAppDependencies(client, traceIdsSubset, stableTimeWindow, requiresGenAIContent);
                // The plain query returned rows that point at content stored in AppGenAIContent,
                // so the same batch is queried again with that table joined in.
                if (!requiresGenAIContent && AzureFoundryLogUtils.hasUnresolvedGenAIContentPointers(rows)) {
                    requiresGenAIContent = true;
                    rows = queryAppDependencies(client, traceIdsSubset, stableTimeWindow, true);
                }
                // Pointers still unresolved after the join abort the whole fetch, and no rows from
                // this batch are written.
                if (AzureFoundryLogUtils.hasUnresolvedGenAIContentPointers(rows)) {
                    throw new IllegalStateException(
                            "Some AppGenAIContent pointers could not be resolved (" + describeAgentContext() + ")"
                    );
                }
                writeAppDependenciesRows(indexer, rows, cf, rf);
            }
        }

        // Reached only when every batch has been written and the client and writer have closed
        // without error.
        updateState(stableTimeWindow, infra.name, agent.id);
        return getFetchResult();
    }

    @Override
    public void validateConfiguration() {
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException(
                    "Missing targetDatasetId on Azure Foundry agent configuration (" + describeAgentContext() + ")"
            );
        }
        if (StringUtils.isBlank(agent.applicationInsightsResourceId)) {
            throw new IllegalArgumentException(
                    "Missing applicationInsightsResourceId on Azure Foundry agent configuration ("
                            + describeAgentContext()
                            + ")"
            );
        }
        if (StringUtils.isBlank(agent.projectResourceId)) {
            throw new IllegalArgumentException(
                    "Missing projectResourceId on Azure Foundry agent configuration ("
                            + describeAgentContext()
                            + ")"
            );
        }
        if (StringUtils.isBlank(agent.agentName)) {
            throw new IllegalArgumentException(
                    "Missing agentName on Azure Foundry agent configuration ("
                            + describeAgentContext()
                            + ")"
            );
        }
    }

    /**
     * Both the KQL TimeGenerated filter and the client's query range use the same bounds: start
     * inclusive, end exclusive.
     */
    private Set<String> getTraceIdsWithActivityInWindow(
            AzureMonitorLogsQueryClient client,
            Instant startInclusive,
            Instant endExclusive
    ) {
        List<LogsTableRow> rows = client.queryResource(
                agent.applicationInsightsResourceId,
                buildActivityTraceIdsQuery(startInclusive, endExclusive),
                toOffsetDateTime(startInclusive),
                toOffsetDateTime(endExclusive)
        );
        return extractTraceIds(rows);
    }

    /**
     * Blank or whitespace-only OperationId values are dropped by trimToNull. The LinkedHashSet
     * removes duplicates and keeps first-seen order.
     */
    private Set<String> extractTraceIds(List<LogsTableRow> rows) {
        Set<String> traceIds = new LinkedHashSet<>();
        for (LogsTableRow row : rows) {
            Map<String, Object> values = AzureFoundryLogUtils.readRowValues(row);
            String operationId = StringUtils.trimToNull(AzureFoundryLogUtils.getString(values, "OperationId"));
            if (operationId != null) {
                traceIds.add(operationId);
            }
        }
        return traceIds;
    }

    /**
     * Spans are searched from spanStableStart, not interactionStableStart, up to the same stable
     * end used to select the traces.
     */
    private List<LogsTableRow> queryAppDependencies(
            AzureMonitorLogsQueryClient client,
            Set<String> traceIds,
            StableTimeWindow stableTimeWindow,
            boolean includeGenAIContent
    ) {
        return client.queryResource(
                agent.applicationInsightsResourceId,
                buildAppDependenciesQuery(
                        traceIds,
                        stableTimeWindow.spanStableStart(),
                        stableTimeWindow.interactionAndSpanStableEnd(),
                        includeGenAIContent
                ),
                toOffsetDateTime(stableTimeWindow.spanStableStart()),
                toOffsetDateTime(stableTimeWindow.interactionAndSpanStableEnd())
        );
    }

    private void writeAppDependenciesRows(
            MiraIndexedInteractionLogsWriter indexer,
            List<LogsTableRow> rows,
            StreamColumnFactory cf,
            StreamRowFactory rf
    ) throws Exception {
        // Rows arrive ordered by TimeGenerated ascending. Because the LinkedHashMap keeps
        // insertion order, interactions are written in the order of each trace's earliest span.
        Map<String, AzureFoundryTraceAggregate> invocations = new LinkedHashMap<>();
        for (LogsTableRow row : rows) {
            AzureFoundrySpan span = new AzureFoundrySpan(row);
            String traceId = span.operationId;
            // A span without an operation id cannot be assigned to a trace, so it is logged and
            // left out of every interaction.
            if (StringUtils.isBlank(traceId)) {
                logger.warnV(
                        "Skipping Azure Foundry dependency row without operationId for agent %s (id=%s, operationId=%s, name=%s)",
                        agent.id,
                        span.id,
                        span.operationId,
                        span.name
                );
                continue;
            }
            invocations.computeIfAbsent(
                    traceId,
                    ignored -> new AzureFoundryTraceAggregate(traceId, infra, agent)
            ).add(span);
        }

        for (AzureFoundryTraceAggregate invocation : invocations.values()) {
            var row = invocation.toRow(rf, cf);
            // Tool-call rows are derived from the interaction's unified trace and are appended
            // only when appendRow reports true for the interaction row.
            if (indexer.appendRow(row, extractInteractionUsage(row, cf))) {
                JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(
                        row.get(cf.column(DamCommonColumn.UNIFIED_TRACE.key))
                );
                String interactionId = row.get(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key));
                FetcherToolUtils.buildToolCallRows(unifiedTrace, infra.name, agent.id, interactionId)
                        .forEach(indexer::appendToolCall);
            }
        }
    }

    /**
     * The `summarize by OperationId` step returns one row per distinct trace id active in the
     * range.
     */
    private String buildActivityTraceIdsQuery(Instant startInclusive, Instant endExclusive) {
        return """
                %s
                | where isnotempty(OperationId)
                | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
                | summarize by OperationId
                """.formatted(
                buildAgentSpansQueryPrefix(),
                formatKqlDateTime(startInclusive),
                formatKqlDateTime(endExclusive)
        );
    }

    private String buildAppDependenciesQuery(
            Set<String> operationIds,
            Instant startInclusive,
            Instant endExclusive,
            boolean includeGenAIContent
    ) {
        // Each id is KQL-escaped and single-quoted, then the ids are joined with ", ". For
        // example, ids a and b become `'a', 'b'`.
        String operationIdsFilter = operationIds.stream()
                .map(operationId -> "'" + AzureFoundryLogUtils.escapeKqlString(operationId) + "'")
                .collect(Collectors.joining(", "));
        if (includeGenAIContent) {
            // The let block keeps only the latest AppGenAIContent row per TraceId and SpanId (via
            // arg_max) and renames its columns with a Dku prefix. The left-outer join on trace and
            // span id keeps spans that have no content row. project-away then drops the two join
            // keys, so only the content columns are added.
            return """
                    let dku_gen_ai_content = AppGenAIContent
                    | where TraceId in (%s)
                    | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
                    | summarize arg_max(TimeGenerated, *) by TraceId, SpanId
                    | project DkuContentTraceId = TraceId,
                              DkuContentSpanId = SpanId,
                              DkuInputMessages = InputMessages,
                              DkuOutputMessages = OutputMessages,
                              DkuSystemInstructions = SystemInstructions,
                              DkuToolDefinitions = ToolDefinitions,
                              DkuToolCallArguments = ToolCallArguments,
                              DkuToolCallResult = ToolCallResult,
                              DkuEvaluationExplanation = EvaluationExplanation,
                              DkuModelName = ModelName;
                    %s
                    | where isnotempty(OperationId)
                    | where OperationId in (%s)
                    | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
                    | join kind=leftouter dku_gen_ai_content on $left.OperationId == $right.DkuContentTraceId,
                                                                  $left.Id == $right.DkuContentSpanId
                    | project-away DkuContentTraceId, DkuContentSpanId
                    | order by TimeGenerated asc
                    """
                    .formatted(
                            operationIdsFilter,
                            formatKqlDateTime(startInclusive),
                            formatKqlDateTime(endExclusive),
                            buildAgentSpansQueryPrefix(),
                            operationIdsFilter,
                            formatKqlDateTime(startInclusive),
                            formatKqlDateTime(endExclusive)
                    );
        }

        return """
                %s
                | where isnotempty(OperationId)
                | where OperationId in (%s)
                | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
                | order by TimeGenerated asc
                """
                .formatted(
                        buildAgentSpansQueryPrefix(),
                        operationIdsFilter,
                        formatKqlDateTime(startInclusive),
                        formatKqlDateTime(endExclusive)
                );
    }

    /**
     * Matches every version of the agent: with agentName "helper", keys "helper:1" and "helper:2"
     * match, while "helper2:1" does not, because of the trailing colon. Both the project id and
     * the agent name are escaped before being placed in quotes.
     */
    private String buildAgentSpansQueryPrefix() {
        String agentName = AzureFoundryLogUtils.escapeKqlString(agent.agentName);
        return """
                AppDependencies
                | extend dku_project_id = tostring(Properties["microsoft.foundry.project.id"])
                | where dku_project_id == '%s'
                | extend dku_agent_key = tostring(Properties["gen_ai.agent.id"])
                // Fetch all logs for this logical agent regardless of its version suffix.
                | where dku_agent_key startswith '%s:'
                """
                .formatted(AzureFoundryLogUtils.escapeKqlString(agent.projectResourceId), agentName);
    }

    /**
     * Renders the instant as ISO-8601 at UTC offset, ending in "Z", for use inside KQL
     * `datetime('...')` literals.
     */
    private static String formatKqlDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC).toString();
    }

    private static OffsetDateTime toOffsetDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }

    /**
     * Appended to validation and content-resolution errors so the failing infra and agent can be
     * identified.
     */
    private String describeAgentContext() {
        return "infra=" + infra.name
                + ", agentId=" + agent.id
                + ", azureAgentObjectId=" + agent.azureAgentObjectId
                + ", projectResourceId=" + agent.projectResourceId
                + ", projectName=" + agent.projectName
                + ", agentName=" + agent.agentName;
    }

    private static final DKULogger logger = DKULogger.getLogger(AzureFoundryExecutionsLogFetcher.class);
}
