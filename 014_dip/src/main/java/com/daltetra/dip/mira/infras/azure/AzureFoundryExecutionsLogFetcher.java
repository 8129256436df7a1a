/*
 * Pulls Azure Foundry agent spans from Application Insights through Azure Monitor Logs queries and
 * writes one interaction log row per trace into the agent's target dataset. fetchAndWrite
 * validates the agent configuration, loads the connection and dataset in a read transaction, then
 * asks the base handler for a stable time window; with no window it returns an empty result. Trace
 * ids are picked by their activity in that window, queried in batches of up to 50, grouped by
 * OperationId into trace aggregates and appended to the indexed writer. The stored state advances
 * only after every batch has been written without an exception.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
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
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTableRow;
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

/**
 * Each instance serves one agent of one infra, both fixed at construction; the DAO and transaction
 * fields are not constructor arguments and are injected by the autowire call in the constructor.
 */
public class AzureFoundryExecutionsLogFetcher extends BaseInteractionLogHandler {

    private static final DKULogger logger = DKULogger.getLogger(AzureFoundryExecutionsLogFetcher.class);

    /**
     * Upper bound on OperationIds per AppDependencies query; 120 selected traces give batches
     * covering indexes 0 to 49, 50 to 99 and 100 to 119, that is 50, 50 and 20 ids.
     */
    private static final int DEFAULT_TRACE_ID_BATCH_SIZE = 50;

    private final AuthCtx authCtx;
    private final AzureFoundryDamInfra infra;
    private final AzureFoundryKnownAgent agent;

    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    public AzureFoundryExecutionsLogFetcher(AuthCtx authCtx, AzureFoundryDamInfra infra, AzureFoundryKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Fills the @Autowired fields on this manually constructed object; until it runs,
        // connectionsDAO, datasetsDAO and transactionService are null, so it has to happen before
        // any method that uses them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_AZURE_FOUNDRY;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return AzureFoundryInteractionUsageExtractor.extract(row, columnFactory);
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs first so a misconfigured or disabled agent fails before any transaction is opened
        // or any Azure query is sent.
        validateConfiguration();

        DatasetLocUtils.DatasetLoc datasetLoc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId).toDatasetLoc();

       MicrosoftFoundryAgentsConnection connection;
       Dataset dataset;
        // The read transaction covers only the connection and dataset lookups and is closed before
        // the Azure queries start.
        try (Transaction t = transactionService.beginRead()) {
             connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, MicrosoftFoundryAgentsConnection.class);
             dataset = Dataset.fromSerialized(datasetsDAO.getMandatoryUnsafe(datasetLoc));
        }
        Schema schemaTemplate = getSchemaTemplate();
        StableTimeWindow stableTimeWindow = this.getStableTimeWindow(infra, agent.id);
        // No stable window means nothing to fetch in this run; returning here also leaves the
        // stored state untouched.
        if (stableTimeWindow == null) {
            return new DamDatasetFetchResult();
        }
        StreamColumnFactory cf = new StreamColumnFactory(schemaTemplate);
        StreamRowFactory rf = new StreamRowFactory();
        // Both resources are closed when this block ends, before updateState, so state is advanced
        // only after the writer has been closed and no exception escaped the batch loop.
        try (AzureMonitorLogsQueryClient client = new AzureMonitorLogsQueryClient(connection, authCtx);
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx, dataset, schemaTemplate, cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            logger.infoV("Fetching Azure Foundry dependencies for agent %s from %s to %s", agent.id, stableTimeWindow.interactionStableStart(), stableTimeWindow.interactionAndSpanStableEnd());
            // Select the traces for this run: only `OperationId`s with `AppDependencies` activity in the
            // stable interaction window, minus those that still have activity after its end.
            // `AppGenAIContent` is not used for this selection.
            Set<String> candidateTraceIds = this.getTraceIdsWithActivityInWindow(client, stableTimeWindow.interactionStableStart(), stableTimeWindow.interactionAndSpanStableEnd());
            Set<String> tailTraceIds = this.getTraceIdsWithActivityInWindow(client, stableTimeWindow.interactionAndSpanStableEnd(), stableTimeWindow.fetchTimeRequest());
            candidateTraceIds.removeAll(tailTraceIds);
            List<String> traceIds = new ArrayList<>(candidateTraceIds);
            // Sticky flag: once one batch needed AppGenAIContent, every later batch is queried
            // with the join from its first query, skipping the plain query for those batches.
            boolean requiresGenAIContent = false;
            for (int i = 0; i < traceIds.size(); i += DEFAULT_TRACE_ID_BATCH_SIZE) {
                int toIndex = Math.min(i + DEFAULT_TRACE_ID_BATCH_SIZE, traceIds.size());
                Set<String> traceIdsSubset = new LinkedHashSet<>(traceIds.subList(i, toIndex));
                List<LogsTableRow> rows = this.queryAppDependencies(client, traceIdsSubset, stableTimeWindow, requiresGenAIContent);
                if (!requiresGenAIContent && AzureFoundryLogUtils.hasUnresolvedGenAIContentPointers(rows)) {
                    // We couldn't resolve some GenAI content pointers: query again with `AppGenAIContent` joined in.
                    requiresGenAIContent = true;
                    rows = this.queryAppDependencies(client, traceIdsSubset, stableTimeWindow, true);
                }
                // Checked again after any re-query; a pointer still unresolved with the join
                // aborts the whole fetch before updateState, so the stored state is not advanced
                // for this window.
                if (AzureFoundryLogUtils.hasUnresolvedGenAIContentPointers(rows)) {
                    throw new IllegalStateException("Some AppGenAIContent pointers could not be resolved (" + this.describeAgentContext() + ")");
                }
                // Batches are split by trace id, so all rows of one trace returned for the span
                // window arrive in the same batch and are aggregated together.
                this.writeAppDependenciesRows(writer, rows, cf, rf);
            }
        }
        this.updateState(stableTimeWindow, infra.name, agent.id);
        return getFetchResult();
    }

    @Override
    public void validateConfiguration() {
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on Azure Foundry agent configuration (" + this.describeAgentContext() + ")");
        }
        KnownAgent.LogFetchDisabledReason disabledReason = this.infra.getLogFetchDisabledReason(this.agent);
        if (disabledReason != null) {
            throw new IllegalArgumentException(disabledReason.message + " (" + this.describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.applicationInsightsResourceId)) {
            throw new IllegalArgumentException("Missing applicationInsightsResourceId on Azure Foundry agent configuration (" + this.describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.projectResourceId)) {
            throw new IllegalArgumentException("Missing projectResourceId on Azure Foundry agent configuration (" + this.describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.agentName)) {
            throw new IllegalArgumentException("Missing agentName on Azure Foundry agent configuration (" + this.describeAgentContext() + ")");
        }
    }

    /**
     * Returns the distinct OperationIds of this agent's spans with TimeGenerated from
     * startInclusive up to but excluding endExclusive; the same bounds go both into the KQL filter
     * and into the query time range given to the client.
     */
    private Set<String> getTraceIdsWithActivityInWindow(AzureMonitorLogsQueryClient client, Instant startInclusive, Instant endExclusive) {
        List<LogsTableRow> rows = client.queryResource(agent.applicationInsightsResourceId, this.buildActivityTraceIdsQuery(startInclusive, endExclusive), toOffsetDateTime(startInclusive), toOffsetDateTime(endExclusive));
        return this.extractTraceIds(rows);
    }

    /**
     * Keeps first-seen order and drops duplicates; ids that are null, empty or only whitespace are
     * trimmed to null and skipped.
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
     * Uses the span window, from spanStableStart to interactionAndSpanStableEnd, rather than the
     * interaction window used for selecting traces, so the spans fetched for a selected trace are
     * bounded by the span window.
     */
    private List<LogsTableRow> queryAppDependencies(
        AzureMonitorLogsQueryClient client,
        Set<String> traceIds,
        StableTimeWindow stableTimeWindow,
        boolean includeGenAIContent
    ) {
        return client.queryResource(
            agent.applicationInsightsResourceId,
            this.buildAppDependenciesQuery(traceIds, stableTimeWindow.spanStableStart(), stableTimeWindow.interactionAndSpanStableEnd(), includeGenAIContent),
            toOffsetDateTime(stableTimeWindow.spanStableStart()),
            toOffsetDateTime(stableTimeWindow.interactionAndSpanStableEnd())
        );
    }

    private void writeAppDependenciesRows(
        MiraIndexedInteractionLogsWriter writer,
        List<LogsTableRow> rows,
        StreamColumnFactory cf,
        StreamRowFactory rf
    ) throws Exception {
        // LinkedHashMap keeps traces in order of first appearance; since the query orders rows by
        // TimeGenerated ascending, each aggregate receives its spans in time order.
        Map<String, AzureFoundryTraceAggregate> traces = new LinkedHashMap<>();
        for (LogsTableRow row : rows) {
            AzureFoundrySpan span = new AzureFoundrySpan(row);
            String operationId = span.operationId;
            // A row without an operationId cannot be assigned to a trace, so it is logged and
            // dropped rather than failing the batch.
            if (StringUtils.isBlank(operationId)) {
                logger.warnV(
                    "Skipping Azure Foundry dependency row without operationId for agent %s (id=%s, operationId=%s, name=%s)",
                    agent.id,
                    span.id,
                    span.operationId,
                    span.name
                );
                continue;
            }
            traces.computeIfAbsent(operationId, key -> new AzureFoundryTraceAggregate(key, infra, agent)).add(span);
        }
        for (AzureFoundryTraceAggregate invocation : traces.values()) {
            Row row = invocation.toRow(rf, cf);
            // Tool calls are indexed only when appendRow returns true; the unified trace and the
            // interaction id are read back from the row the aggregate built.
            if (writer.appendRow(row, this.extractInteractionUsage(row, cf))) {
                JsonObject unifiedTrace = MiraUnifiedTraceUtils.parseRootObject(row.get(cf.column(DamCommonColumn.TRACE.key)));
                String interactionId = row.get(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key));
                writer.indexToolCalls(unifiedTrace, infra.name, agent.id, interactionId);
            }
        }
    }

    /**
     * Yields one row per distinct OperationId, since summarize by has no aggregate expression;
     * start is inclusive and end exclusive.
     */
    private String buildActivityTraceIdsQuery(Instant startInclusive, Instant endExclusive) {
        return """
            %s
            | where isnotempty(OperationId)
            | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
            | summarize by OperationId
            """.formatted(
            this.buildAgentSpansQueryPrefix(),
            this.formatKqlDateTime(startInclusive),
            this.formatKqlDateTime(endExclusive)
        );
    }

    /**
     * Each id is KQL-escaped and single-quoted, so ids a and b become 'a', 'b' inside the in (...)
     * filters; the only caller passes a non-empty batch, so the list is never empty.
     */
    private String buildAppDependenciesQuery(Set<String> operationIds, Instant startInclusive, Instant endExclusive, boolean includeGenAIContent) {
        String operationIdsFilter = operationIds.stream()
            .map(operationId -> "'" + AzureFoundryLogUtils.escapeKqlString(operationId) + "'")
            .collect(Collectors.joining(", "));
        if (includeGenAIContent) {
            // The content subquery is limited by the same trace ids and window, and arg_max keeps
            // only the latest content row per TraceId and SpanId, so the left-outer join adds at
            // most one content row per span and keeps spans that have none; the Dku-prefixed names
            // keep the content columns apart from the AppDependencies columns, and the two join
            // keys are dropped after the join.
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
                """.formatted(operationIdsFilter, this.formatKqlDateTime(startInclusive), this.formatKqlDateTime(endExclusive), this.buildAgentSpansQueryPrefix(), operationIdsFilter, this.formatKqlDateTime(startInclusive), this.formatKqlDateTime(endExclusive));
        }
        return """
            %s
            | where isnotempty(OperationId)
            | where OperationId in (%s)
            | where TimeGenerated >= datetime('%s') and TimeGenerated < datetime('%s')
            | order by TimeGenerated asc
            """.formatted(this.buildAgentSpansQueryPrefix(), operationIdsFilter, this.formatKqlDateTime(startInclusive), this.formatKqlDateTime(endExclusive));
    }

    /**
     * Shared head of every query here: AppDependencies filtered to this agent's project through
     * the microsoft.foundry.project.id property and to this agent through a gen_ai.agent.id
     * prefix, so agentName support matches support:3 but not support-bot:1.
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
            """.formatted(
            AzureFoundryLogUtils.escapeKqlString(agent.projectResourceId),
            agentName
        );
    }

    /**
     * Renders the instant as ISO-8601 text in UTC with a Z suffix, the form placed inside
     * datetime('...') in the queries.
     */
    private static String formatKqlDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC).toString();
    }

    /**
     * Same UTC conversion, used for the time range argument passed to queryResource.
     */
    private static OffsetDateTime toOffsetDateTime(Instant instant) {
        return instant.atOffset(ZoneOffset.UTC);
    }

    /**
     * Appended to every exception message in this class so a failure names the infra and the
     * agent's Azure identifiers.
     */
    private String describeAgentContext() {
        return "infra=" + infra.name + ", agent=" + KnownAgent.describeAgent(agent) + ", azureAgentObjectId=" + agent.azureAgentObjectId + ", projectResourceId=" + agent.projectResourceId + ", projectName=" + agent.projectName + ", agentName=" + agent.agentName;
    }
}
