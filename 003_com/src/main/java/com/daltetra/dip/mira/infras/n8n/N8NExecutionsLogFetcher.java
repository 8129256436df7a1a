package com.daltetra.dip.mira.infras.n8n;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.N8NConnection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.datalayer.streamimpl.StreamRowFactory;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Log fetcher for n8n: writes one DAM row per workflow execution.
 * <p>
 * For each agent (workflow), executions are read page by page with
 * {@code GET /api/v1/executions?workflowId=X&limit=100&includeData=true},
 * newest first, relying on {@code lastExecutionId} for incremental fetch.
 * On the first fetch for an agent, we go back at most
 * {@code infra.getInitialLookbackDays()} days.
 */
public class N8NExecutionsLogFetcher extends BaseLogFetcher {
    private final AuthCtx authCtx;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    private final N8NMiraInfra infra;
    private final N8NKnownAgent agent;

    public N8NExecutionsLogFetcher(AuthCtx authCtx, N8NMiraInfra infra, N8NKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // The @Autowired DAOs and TransactionService stay null until this call runs, so the
        // constructor must not use them before this line.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * These are the n8n-specific columns of the DAM_N8N schema. Row values are put under these
     * keys through a column factory built from getSchemaTemplate().
     */
    public enum N8NDamColumn {
        MODE("n8n_mode", Type.STRING),
        WORKFLOW_NAME("n8n_workflow_name", Type.STRING),
        RETRY_OF("n8n_retry_of", Type.STRING),
        RETRY_SUCCESS_ID("n8n_retry_success_id", Type.STRING);

        public final String key;
        public final Type type;

        N8NDamColumn(String k, Type t) {
            this.key = k;
            this.type = t;
        }
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_N8N;
    }

    @Override
    protected MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        // No usage is derived from n8n executions, so every row is appended with empty usage.
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        N8NConnection connection;
        SerializedDataset sd;
        // The connection and dataset are resolved in a short read transaction. It closes before
        // any HTTP call, so no transaction stays open across the network fetch.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        // Per-fetch state: most recent execution id seen + fetch timestamp.
        N8NLastFetchedState state = readFetchState(infra.name, agent.id, N8NLastFetchedState.class, N8NLastFetchedState::new);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        // A null cursor requests the first, newest page. foundLast lets a boundary hit inside the
        // inner loop also stop the outer paging loop.
        String nextCursor = null;
        boolean foundLast = false;
        String firstNewExecutionId = null;
        // On first fetch (no state yet), cap the lookback at infra.getInitialLookbackDays().
        // n8n returns newest-first, so once we walk past this bound we stop.
        @Nullable OffsetDateTime firstFetchLowerBound = StringUtils.isBlank(state.lastExecutionId)
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())
                : null;
        // The client and writer close together when paging ends or throws. State is written only
        // after this block, so a failed fetch leaves lastExecutionId unchanged and the next run
        // starts from the same boundary.
        try (N8NHTTPClient client = connection.getClient(authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout());
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                     authCtx, dataset, getSchemaTemplate(), cf,
                     buildTargetDatasetWriterSourceId(infra.name, agent.id))) {

            do {
                // Each page holds up to 100 executions with includeData=true, so every execution
                // carries the run data used for the trace column.
                N8NExecution.ListResponse page = client.listExecutionsPage(agent.id, nextCursor, true, 100);
                // A null or empty page ends the walk even if an earlier page gave a nextCursor.
                if (page == null || page.data == null || page.data.isEmpty()) {
                    break;
                }
                for (N8NExecution execution : page.data) {
                    // Stop when we reach the last fetched execution (incremental boundary).
                    if (state.lastExecutionId != null && state.lastExecutionId.equals(execution.id)) {
                        foundLast = true;
                        break;
                    }
                    // Stop when the execution is older than the initial lookback bound.
                    OffsetDateTime executionTime = MiraJSONUtils.parseStateTime(MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));
                    if (firstFetchLowerBound != null && executionTime != null && executionTime.isBefore(firstFetchLowerBound)) {
                        foundLast = true;
                        break;
                    }
                    // We record the first id of the current fetch only when it's a real new entry,
                    // i.e. we have passed both boundary checks above.
                    if (firstNewExecutionId == null && execution.id != null) {
                        // Pages arrive newest first, so the first id recorded here is the newest
                        // execution written in this run.
                        firstNewExecutionId = execution.id;
                    }

                    Row row = rf.row();
                    row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "N8N_WORKFLOW");
                    // The workflow id is used as the conversation and the execution id as the
                    // interaction, so every execution is one interaction within its workflow.
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), execution.workflowId);
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), execution.id);
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), execution.startedAt);
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), execution.stoppedAt);
                    Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(execution.startedAt, execution.stoppedAt);
                    // When no duration can be computed, the DURATION column is left unset rather
                    // than written as zero.
                    if (durationMs != null) {
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), (long) durationMs);
                    }
                    row.put(cf.column(LLMInteractionLogColumn.STATUS.key), execution.status);
                    // No trajectory: the execution data blob is used only to populate the raw trace.
                    row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
                    // The trace column holds the execution data serialized as a JSON string, or
                    // null when the API returned no data.
                    row.put(cf.column(DamCommonColumn.TRACE.key), execution.data == null ? null : JSON.json(execution.data));
                    // LOG_TIME uses the same startedAt-then-stoppedAt fallback as the lookback
                    // check.
                    row.put(cf.column(DamCommonColumn.LOG_TIME.key), MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));
                    row.put(cf.column(N8NDamColumn.MODE.key), execution.mode);
                    row.put(cf.column(N8NDamColumn.WORKFLOW_NAME.key), execution.workflowName);
                    row.put(cf.column(N8NDamColumn.RETRY_OF.key), execution.retryOf);
                    row.put(cf.column(N8NDamColumn.RETRY_SUCCESS_ID.key), execution.retrySuccessId);
                    writer.appendRow(row, extractInteractionUsage(row, cf));
                }
                // A boundary was reached inside this page, so the remaining pages are not
                // requested.
                if (foundLast) {
                    break;
                }
                nextCursor = page.nextCursor;
            } while (StringUtils.isNotBlank(nextCursor));
        }

        // Advance state to the newest execution written during this fetch, if any.
        if (firstNewExecutionId != null) {
            // This stores the newest written id, so the next run stops exactly where this one
            // began. If nothing new was written, the previous boundary is kept.
            state.lastExecutionId = firstNewExecutionId;
        }
        // fetchedAt is refreshed on every completed run, even when no new execution was found.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);

        return getFetchResult();
    }

    public static class N8NLastFetchedState extends LogFetchState {
        public final static String TYPE = "n8n";

        /** id of the newest n8n execution considered in the previous fetch, used as the
         *  incremental boundary marker. null before the very first fetch. */
        public String lastExecutionId;
        /** ISO-8601 timestamp (UTC) of the previous fetch. */
        public String fetchedAt;
    }
}
