/*
 * Pulls n8n workflow executions for one agent from the n8n API, page by page, and appends each one
 * as a row to the agent's target dataset using the DAM_N8N schema template. fetchAndWrite first
 * reads the connection and the stored dataset inside a short read transaction. It then loads the
 * saved bookmark, which holds the execution id that began the previous run and the last fetch
 * time. Executions are paged until the bookmarked id appears, the first-fetch lookback limit is
 * passed, or the pages run out. Only after the writer has closed is the bookmark moved to the
 * first execution id seen in this run and saved.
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
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.DamDatasetFetchResult;
import com.daltetra.dip.mira.MiraIndexedInteractionLogsWriter;
import com.daltetra.dip.mira.MiraInteractionLogRowUtils;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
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

public class N8NExecutionsLogFetcher extends BaseInteractionLogHandler {
    private final AuthCtx authCtx;
    private final N8NMiraInfra infra;
    private final N8NKnownAgent agent;

    /**
     * These fields are filled by the autowire call in the constructor, not by Spring construction,
     * so they are null until that call returns.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Extra n8n-specific columns written next to the common interaction-log columns; each key is
     * looked up as a column name in the schema template's column factory.
     */
    public enum N8NDamColumn {
        MODE("n8n_mode", Type.STRING),
        WORKFLOW_NAME("n8n_workflow_name", Type.STRING),
        RETRY_OF("n8n_retry_of", Type.STRING),
        RETRY_SUCCESS_ID("n8n_retry_success_id", Type.STRING),
        ;

        public final String key;
        public final Type type;

        N8NDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    public N8NExecutionsLogFetcher(AuthCtx authCtx, N8NMiraInfra infra, N8NKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Instances are created with new by N8NMiraInfra, so without this call the DAO and
        // transaction fields would stay null.
        SpringUtils.getInstance().autowire(this);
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
        // No usage is extracted: every row appended in fetchAndWrite is paired with an empty usage
        // value.
        return MiraInteractionUsage.empty();
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        N8NConnection connection;
        SerializedDataset sd;
        // The transaction covers only the two lookups and is closed before any HTTP call, so no
        // transaction stays open during network paging.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, N8NConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }

        Dataset dataset = Dataset.fromSerialized(sd);

        // N8NLastFetchedState::new is passed as the factory for an agent that has no stored state
        // yet, which gives blank lastExecutionId and fetchedAt.
        N8NLastFetchedState state = readFetchState(infra.name, agent.id, N8NLastFetchedState.class, N8NLastFetchedState::new);

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();

        String nextCursor = null;
        boolean foundLast = false;
        String firstNewExecutionId = null;

        // A time cutoff applies only when no bookmark exists. For example, with a 7-day lookback
        // the first run stops at the first execution started more than 7 days ago. Later runs
        // leave this null and stop by id instead.
        @Nullable OffsetDateTime firstFetchLowerBound = StringUtils.isBlank(state.lastExecutionId)
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays()) : null;
        // The starting low watermark is the first-fetch bound, else the previous fetchedAt, else
        // now minus the lookback. A malformed stored fetchedAt makes OffsetDateTime.parse throw
        // before any page is read.
        recordLowWatermark((firstFetchLowerBound != null ? firstFetchLowerBound : StringUtils.isNotBlank(state.fetchedAt)
                ? OffsetDateTime.parse(state.fetchedAt) : OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())).toInstant());

        try (N8NHTTPClient client = connection.getClient(authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout());
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                     authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id))) {
            do {
                // Asks for up to 100 executions per page; nextCursor is null for the first page
                // and is then taken from the previous response.
                N8NExecution.ListResponse page = client.listExecutionsPage(agent.id, nextCursor, true, 100);
                if (page == null || page.data == null || page.data.isEmpty())
                    break;

                for (N8NExecution execution : page.data) {
                    // The bookmarked execution marks where the previous run began, so it is not
                    // written again and the scan stops here.
                    if (state.lastExecutionId != null && state.lastExecutionId.equals(execution.id)) {
                        foundLast = true;
                        break;
                    }

                    // The time comes from startedAt, or stoppedAt when startedAt is blank. It can
                    // be null, and a null time skips the cutoff check.
                    OffsetDateTime executionTime = MiraJSONUtils.parseStateTime(
                            MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));

                    // Only truncate on first fetch
                    if (firstFetchLowerBound != null && executionTime != null && executionTime.isBefore(firstFetchLowerBound)) {
                        // Setting foundLast here also stops the outer loop, so no later page is
                        // requested once the cutoff is crossed.
                        foundLast = true;
                        break;
                    }

                    recordLowWatermark(executionTime == null ? null : executionTime.toInstant());
                    // The first execution with an id becomes the next bookmark. Executions without
                    // an id are still written but can never become the bookmark.
                    if (firstNewExecutionId == null && execution.id != null)
                        firstNewExecutionId = execution.id;

                    Row row = rf.row();
                    row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), "N8N_WORKFLOW");
                    // The workflow id fills the conversation id, so all executions of one workflow
                    // share a conversation.
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), execution.workflowId);
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), execution.id);
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), execution.startedAt);
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), execution.stoppedAt);
                    // Duration is only set when it can be computed from both timestamps; otherwise
                    // the column is left unset on the row.
                    Long durationMs = MiraInteractionLogRowUtils.computeDurationMillis(execution.startedAt, execution.stoppedAt);
                    if (durationMs != null)
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
                    row.put(cf.column(LLMInteractionLogColumn.STATUS.key), execution.status);
                    // The raw execution payload is stored as a JSON string, or null when the
                    // response carries no data.
                    row.put(cf.column(DamCommonColumn.ORIGINAL_TRACE.key), execution.data == null ? null : JSON.json(execution.data));
                    // Ingestion time reuses the execution's own start-or-stop time rather than the
                    // time of this fetch.
                    row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key), MiraInteractionLogRowUtils.firstNonBlank(execution.startedAt, execution.stoppedAt));
                    row.put(cf.column(N8NDamColumn.MODE.key), execution.mode);
                    row.put(cf.column(N8NDamColumn.WORKFLOW_NAME.key), execution.workflowName);
                    row.put(cf.column(N8NDamColumn.RETRY_OF.key), execution.retryOf);
                    row.put(cf.column(N8NDamColumn.RETRY_SUCCESS_ID.key), execution.retrySuccessId);

                    writer.appendRow(row, extractInteractionUsage(row, cf));
                }

                if (foundLast)
                    break;

                // An empty or null cursor ends the do-while loop after this page.
                nextCursor = page.nextCursor;
            } while (StringUtils.isNotBlank(nextCursor));
        }

        // When nothing new was seen, the old bookmark is kept so the next run stops at the same
        // execution.
        if (firstNewExecutionId != null)
            state.lastExecutionId = firstNewExecutionId;
        // fetchedAt is refreshed on every completed run, even one that wrote no rows, and is read
        // back as the low-watermark fallback on the next run.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);

        // State is saved only after the writer has closed without error. If anything above throws,
        // the bookmark does not move and the next run fetches the same executions again.
        writeFetchState(state, infra.name, agent.id);

        return getFetchResult();
    }

    /**
     * Bookmark stored per infra name and agent id between fetch runs; TYPE is its type identifier.
     */
    public static class N8NLastFetchedState extends LogFetchState {
        public static final String TYPE = "n8n";

        public String lastExecutionId;
        public String fetchedAt;
    }
}
