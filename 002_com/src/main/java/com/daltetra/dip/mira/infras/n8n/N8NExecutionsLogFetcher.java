/*
 * Pulls n8n execution records for one workflow agent in increments and appends them as
 * interaction-log rows to the agent's target dataset. fetchAndWrite first reads the connection and
 * the dataset under one read transaction and loads the saved fetch state. It then pages through
 * executions with their data included, and stops at whichever comes first: an empty page, the end
 * of the cursor chain, the execution id recorded on the previous run, or, on a first run, an
 * execution older than the lookback window. The first execution written becomes the next stop
 * marker, so the stopping logic relies on pages listing executions newest first. State is saved
 * only after paging completes.
 */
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
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.JSON;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches n8n workflow executions and writes them as interaction log rows.
 */
public class N8NExecutionsLogFetcher extends BaseInteractionLogHandler {

    private final AuthCtx authCtx;
    /**
     * Supplies the connection name, the platform name written into rows, the initial lookback days
     * and the timeout settings.
     */
    private final N8NMiraInfra infra;
    /**
     * Its id is sent to the executions API as the workflow id and, with the infra name, keys both
     * the fetch state and the writer source; targetDatasetId selects the output dataset.
     */
    private final N8NKnownAgent agent;

    @Autowired
    private ConnectionsDAO connectionsDAO;
    @Autowired
    private DatasetsDAO datasetsDAO;
    @Autowired
    private TransactionService transactionService;

    public N8NExecutionsLogFetcher(AuthCtx authCtx, N8NMiraInfra infra, N8NKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Fills the @Autowired DAO and transaction fields on this manually constructed object;
        // they stay null until this call returns.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Extra string columns of the DAM_N8N schema; key is the column name looked up through the
     * column factory when rows are built.
     */
    public enum N8NDamColumn {
        MODE("n8n_mode", Type.STRING),
        WORKFLOW_NAME("n8n_workflow_name", Type.STRING),
        RETRY_OF("n8n_retry_of", Type.STRING),
        RETRY_SUCCESS_ID("n8n_retry_success_id", Type.STRING);

        public final String key;
        public final Type type;

        N8NDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    /**
     * Saved per infra name and agent id between runs. lastExecutionId is the newest execution
     * written so far and acts as the stop marker. fetchedAt is an ISO instant taken when the last
     * run finished, and it only seeds the low watermark.
     */
    public static class N8NLastFetchedState extends LogFetchState {
        public static final String TYPE = "n8n";

        public String lastExecutionId;
        public String fetchedAt;
    }

    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_N8N;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        // No usage is extracted from n8n executions
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        N8NConnection connection;
        SerializedDataset sd;
        // Both lookups share one read transaction, which is closed before any HTTP call, so no
        // transaction stays open while paging.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);
        // A freshly created state has no lastExecutionId, and the code treats a blank
        // lastExecutionId as a first fetch.
        N8NLastFetchedState state = readFetchState(infra.name, agent.id, N8NLastFetchedState.class, N8NLastFetchedState::new);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        String nextCursor = null;
        boolean foundLast = false;
        String firstNewExecutionId = null;
        // Set only on a first fetch. For example, with 30 lookback days, an execution that started
        // more than 30 days before now ends the crawl. Later runs have no time bound and stop at
        // lastExecutionId instead.
        @Nullable Instant firstFetchLowerBound = StringUtils.isBlank(state.lastExecutionId) ?
                Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS) :
                null;
        // Seeds the low watermark with the lookback bound on a first fetch, otherwise with the
        // previous fetchedAt, or with now minus the lookback days when fetchedAt is blank.
        recordLowWatermark(firstFetchLowerBound != null ? firstFetchLowerBound : (StringUtils.isNotBlank(state.fetchedAt) ? MiraJSONUtils.parseStateTime(state.fetchedAt) : Instant.now().minus(infra.getInitialLookbackDays(), ChronoUnit.DAYS)));
        MiraInfraWithConnection.TimeoutSettings timeouts = infra.getResolvedTimeoutSettings();
        // Timeout settings are in seconds and are converted to milliseconds here; for example, 30
        // becomes 30000.
        try (N8NHTTPClient client = connection.getClient(authCtx,
                timeouts.connectTimeoutSeconds * 1000,
                timeouts.logFetchTimeoutSeconds * 1000,
                timeouts.connectionRequestTimeoutSeconds * 1000)) {
            do {
                // Fixed page size of 100 with execution data included; a null cursor requests the
                // first page.
                N8NExecution.ListResponse page = client.listExecutionsPage(agent.id, nextCursor, true, 100);
                // A missing or empty page ends paging at once, whatever cursor came before it.
                if (page == null || page.data == null || page.data.isEmpty()) {
                    break;
                }
                // A writer is opened per page and closed before the next page is requested.
                try (MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                        authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
                    for (N8NExecution execution : page.data) {
                        // Reaching the previous run's newest execution means everything older was
                        // already written. The break leaves this page, and foundLast then stops
                        // paging.
                        if (state.lastExecutionId != null && state.lastExecutionId.equals(execution.id)) {
                            foundLast = true;
                            break;
                        }
                        // Uses the start time and falls back to the stop time. When the parsed
                        // time is null, the lookback check is skipped and the row is still
                        // written.
                        Instant executionTime = MiraJSONUtils.parseStateTime(MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));
                        if (firstFetchLowerBound != null && executionTime != null && executionTime.isBefore(firstFetchLowerBound)) {
                            foundLast = true;
                            break;
                        }
                        recordLowWatermark(executionTime);
                        // Because pages are read newest first, the first execution written is
                        // taken as the newest one and becomes the next stop marker.
                        if (firstNewExecutionId == null && execution.id != null) {
                            firstNewExecutionId = execution.id;
                        }

                        Row row = rf.row();
                        row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
                        row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                        row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "N8N_WORKFLOW");
                        // The workflow id fills the conversation id, so all executions of one
                        // workflow share one conversation.
                        row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), execution.workflowId);
                        row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), execution.id);
                        row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), execution.startedAt);
                        row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), execution.stoppedAt);
                        // Duration is left unset whenever the helper returns null for this start
                        // and stop pair.
                        Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(execution.startedAt, execution.stoppedAt);
                        if (durationMs != null) {
                            row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
                        }
                        row.put(cf.column(LLMInteractionLogColumn.STATUS.key), execution.status);
                        row.put(cf.column(DamCommonColumn.ORIGINAL_TRACE.key),
                                execution.data == null ? null : JSON.json(execution.data));
                        row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key),
                                MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));

                        // n8n-specific metadata, normalised on the DAM_N8N schema
                        row.put(cf.column(N8NDamColumn.MODE.key), execution.mode);
                        row.put(cf.column(N8NDamColumn.WORKFLOW_NAME.key), execution.workflowName);
                        row.put(cf.column(N8NDamColumn.RETRY_OF.key), execution.retryOf);
                        row.put(cf.column(N8NDamColumn.RETRY_SUCCESS_ID.key), execution.retrySuccessId);

                        writer.appendRow(row, extractInteractionUsage(row, cf));
                    }
                }
                // Checked only after the writer for this page has closed, so the rows already
                // appended from the page are written before stopping.
                if (foundLast) {
                    break;
                }
                nextCursor = page.nextCursor;
            } while (StringUtils.isNotBlank(nextCursor));
        }

        // If nothing new was written, the old stop marker is kept, while fetchedAt advances on
        // every completed run. An exception thrown earlier skips this save, so the next run starts
        // again from the old marker.
        if (firstNewExecutionId != null) {
            state.lastExecutionId = firstNewExecutionId;
        }
        state.fetchedAt = DKUDateUtils.toIsoInstant(Instant.now());
        writeFetchState(state, infra.name, agent.id);
        return getFetchResult();
    }
}
