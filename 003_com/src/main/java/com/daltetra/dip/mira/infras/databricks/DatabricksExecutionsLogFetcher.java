/*
 * Pulls MLflow traces for one Databricks agent and writes each one as a row in the agent's target
 * dataset. It first checks the agent configuration. It then loads the connection and dataset in a
 * short read transaction and reads the saved fetch state for this infra and agent. Next it pages
 * through the experiment's traces, newest first, and streams each trace as a row to the writer.
 * After the client and writer close, it saves the new watermark and the trace ids at that time. An
 * exception anywhere before that save leaves the stored state unchanged, so the next run starts
 * again from the old watermark.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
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
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseLogFetcher;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.mlflow.tracing.MLflowTracesClient;
import com.daltetra.dip.mira.mlflow.tracing.MlflowExperimentLocation;
import com.daltetra.dip.mira.mlflow.tracing.SearchTracesV3Request;
import com.daltetra.dip.mira.mlflow.tracing.SearchTracesV3Response;
import com.daltetra.dip.mira.mlflow.tracing.TraceInfoV3;
import com.daltetra.dip.mira.mlflow.tracing.TraceLocation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Fetches traces from a Databricks MLflow experiment and appends them as DAM-format interaction log rows.
 *
 * <p>Traces are requested newest first. The fetch stops at the first trace older than the lower bound,
 * which is the request time of the newest trace seen in the previous run (or the initial lookback period
 * on the first run). The ids of the traces at that request time are kept so they are not written again.
 */
public class DatabricksExecutionsLogFetcher extends BaseLogFetcher {
    /**
     * Largest number of traces asked for in each search call; a smaller value means more round
     * trips, each carrying its own page token.
     */
    private static final int PAGE_SIZE = 100;

    private final AuthCtx authCtx;
    private final DatabricksMiraInfra infra;
    private final DatabricksKnownAgent agent;

    /**
     * These three fields are null until the constructor calls autowire, so no DAO or transaction
     * use can come before that call.
     */
    @Autowired private ConnectionsDAO connectionsDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private TransactionService transactionService;

    /**
     * Provider-specific columns written by the Databricks fetcher.
     */
    public enum DatabricksDamColumn {
        /**
         * Each key is the column name passed to cf.column when a row is filled in fetchAndWrite;
         * all eight columns are typed as strings.
         */
        CLIENT_REQUEST_ID("dbx_client_request_id", Type.STRING),
        REQUEST_JSON("dbx_request_json", Type.STRING),
        RESPONSE_JSON("dbx_response_json", Type.STRING),
        TRACE_METADATA_JSON("dbx_trace_metadata_json", Type.STRING),
        ASSESSMENTS_JSON("dbx_assessments_json", Type.STRING),
        TAGS_JSON("dbx_tags_json", Type.STRING),
        SERVICE_NAME("dbx_service_name", Type.STRING),
        TRACE_METHOD("dbx_trace_method", Type.STRING);

        public final String key;
        public final Type type;

        DatabricksDamColumn(String key, Type type) {
            this.key = key;
            this.type = type;
        }
    }

    public DatabricksExecutionsLogFetcher(AuthCtx authCtx, DatabricksMiraInfra infra, DatabricksKnownAgent agent) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Fills the @Autowired fields of this instance; fetchAndWrite depends on all three being
        // set.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public Schema getSchemaTemplate() {
        // The template depends only on the fixed schema mode. fetchAndWrite calls this for both
        // the column factory and the writer, so both get the same layout.
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.LogFetchSchemaMode getSchemaMode() {
        return AbstractMiraInfra.LogFetchSchemaMode.DAM_DATABRICKS;
    }

    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        // Runs before any transaction or network call, so a misconfigured agent fails fast and
        // leaves the saved state unchanged.
        validateConfiguration();

        DatabricksModelDeploymentConnection connection;
        SerializedDataset sd;
        // The read transaction covers only the connection and dataset lookups; it closes before
        // any trace is requested.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, DatabricksModelDeploymentConnection.class);
            AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }
        Dataset dataset = Dataset.fromSerialized(sd);

        // The constructor reference is the factory for a blank state, which has a null request
        // time and null ids.
        DatabricksLastFetchedState state = readFetchState(infra.name, agent.id, DatabricksLastFetchedState.class, DatabricksLastFetchedState::new);
        // A blank or unparseable stored time gives null and is handled like a first run. With a
        // lookback of 7 days, the lower bound becomes the current UTC time minus 7 days.
        OffsetDateTime lastRequestTime = parseRequestTime(state.lastTraceRequestTime);
        // Look back at last N days of interactions if never fetched
        OffsetDateTime lowerBoundRequestTime = (lastRequestTime == null)
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())
                : lastRequestTime;
        // Never null, because the getter replaces a missing set with an empty one.
        Set<String> lastTraceIdsAtWatermark = state.getLastTraceIdsAtWatermark();

        StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        StreamRowFactory rf = new StreamRowFactory();
        String nextToken = null;
        boolean reachedOlderTrace = false;
        // Starts at the lower bound, never null. If a run finds no traces, the bound itself is
        // saved as the watermark, so the next run does not apply the lookback again.
        OffsetDateTime maxSeenRequestTime = lowerBoundRequestTime;
        // Later runs seed the set with the stored ids so they are still skipped if no newer trace
        // turns up. Example: stored time T with ids {a,b}; a new trace c at T gives {a,b,c}, while
        // a trace at a time after T clears the set to that trace's id alone.
        Set<String> maxSeenTraceIds = (lastRequestTime == null) ? new HashSet<>() : new HashSet<>(lastTraceIdsAtWatermark);

        // Both resources close before the state is saved, so the watermark is written only after
        // the writer has closed without error.
        try (MLflowTracesClient client = connection.getMLFlowTracesClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout());
             // Write traces to the DAM dataset as they get read
             MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(authCtx, dataset, getSchemaTemplate(), cf, buildTargetDatasetWriterSourceId(infra.name, agent.id));) {
            // Paginate over the experiment traces as long as we have results, and we haven't got to the end of the interval.
            do {
                // The first request has a null token; each later one uses the token from the
                // previous page.
                SearchTracesV3Response page = client.searchTracesV3Page(buildSearchRequest(nextToken));
                // A missing or empty trace list ends the paging even if a token came back.
                if (page.traces == null || page.traces.isEmpty()) {
                    break;
                }

                for (TraceInfoV3 trace : page.traces) {
                    OffsetDateTime traceTime = parseRequestTime(trace.requestTime);
                    // Because the traces are sorted newest first, the first trace older than the
                    // bound means all the rest are older too. A trace exactly at the bound is
                    // kept, and a trace with no usable time never stops the scan.
                    if (traceTime != null && traceTime.isBefore(lowerBoundRequestTime)) {
                        reachedOlderTrace = true;
                        break;
                    }

                    // Traces are skipped only at exactly the stored time and with a stored id.
                    // Example: the previous run saved T and {a}; trace a at T is skipped and trace
                    // b at T is written.
                    if (lastRequestTime != null && traceTime != null && traceTime.isEqual(lastRequestTime) && lastTraceIdsAtWatermark.contains(trace.traceId)) {
                        continue; // already written in a previous run
                    }

                    Row row = rf.row();

                    // --- Universal DAM columns (every provider writes them) ---
                    row.put(cf.column(DamCommonColumn.INFRA_ID.key), infra.name);

                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key),
                            agent.databricksAgentType == null ? null : agent.databricksAgentType.name());
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), trace.traceId);
                    // The raw request time string is stored as is; it is not normalized.
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), trace.requestTime);

                    // If the duration can't be parsed, DURATION is left unset rather than written
                    // as zero.
                    Long durationMs = MiraInteractionLogRowUtils.parseLong(trace.executionDuration);
                    if (durationMs != null) {
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
                    }
                    row.put(cf.column(LLMInteractionLogColumn.STATUS.key), trace.state);

                    // Single user/assistant pair derived from the top-level *_preview fields.
                    // This is intentionally approximate.
                    // Providers whose backend exposes proper multi-turn messages should write the standard structured columns directly
                    row.put(
                            cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key),
                            MiraInteractionLogRowUtils.toSingleUserMessageArray(trace.requestPreview));
                    row.put(
                            cf.column(LLMInteractionLogColumn.RESPONSE.key),
                            MiraInteractionLogRowUtils.toSingleAssistantResponse(trace.responsePreview));

                    // TRAJECTORY is written as null explicitly.
                    row.put(cf.column(LLMInteractionLogColumn.TRAJECTORY.key), null);
                    // The whole trace is serialized, so fields that also have their own columns
                    // appear here too.
                    row.put(cf.column(DamCommonColumn.TRACE.key), JSON.json(trace));
                    // LOG_TIME is the trace's request time, not the time of the fetch.
                    row.put(cf.column(DamCommonColumn.LOG_TIME.key), trace.requestTime);

                    // --- Provider-specific Databricks columns ---
                    row.put(cf.column(DatabricksDamColumn.CLIENT_REQUEST_ID.key), trace.clientRequestId);
                    // Each nested part is JSON-encoded only when present; otherwise the column
                    // gets null.
                    row.put(cf.column(DatabricksDamColumn.REQUEST_JSON.key),
                            trace.request == null ? null : JSON.json(trace.request));
                    row.put(cf.column(DatabricksDamColumn.RESPONSE_JSON.key),
                            trace.response == null ? null : JSON.json(trace.response));
                    row.put(cf.column(DatabricksDamColumn.TRACE_METADATA_JSON.key),
                            trace.traceMetadata == null ? null : JSON.json(trace.traceMetadata));
                    row.put(cf.column(DatabricksDamColumn.ASSESSMENTS_JSON.key),
                            trace.assessments == null ? null : JSON.json(trace.assessments));
                    row.put(cf.column(DatabricksDamColumn.TAGS_JSON.key),
                            trace.tags == null ? null : JSON.json(trace.tags));
                    row.put(cf.column(DatabricksDamColumn.SERVICE_NAME.key),
                            trace.traceLocation == null ? null : trace.traceLocation.serviceName);
                    row.put(cf.column(DatabricksDamColumn.TRACE_METHOD.key),
                            trace.traceLocation == null ? null : trace.traceLocation.method);

                    // Rows go to the writer as they are read, so earlier pages are already
                    // appended before paging ends.
                    writer.appendRow(row);

                    // Track the newest request time and the ids of the traces at that time
                    if (traceTime != null) {
                        // Pages arrive newest first, so the first trace with a time usually sets
                        // the maximum; later traces with the same time add their ids.
                        if (maxSeenRequestTime == null || traceTime.isAfter(maxSeenRequestTime)) {
                            maxSeenRequestTime = traceTime;
                            maxSeenTraceIds.clear();
                            maxSeenTraceIds.add(trace.traceId);
                        } else if (traceTime.isEqual(maxSeenRequestTime)) {
                            maxSeenTraceIds.add(trace.traceId);
                        }
                    }
                }

                // Carries the inner break out of the do loop so no further page is requested.
                if (reachedOlderTrace) {
                    break;
                }
                nextToken = page.nextPageToken;
            } while (StringUtils.isNotBlank(nextToken));
        }

        // Advance watermark to the newest trace request time seen in this run,
        // along with the ids of the traces at that time.
        if (maxSeenRequestTime != null) {
            // Written in ISO offset form, which parseRequestTime reads back with
            // OffsetDateTime.parse on the next run.
            state.lastTraceRequestTime = maxSeenRequestTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            state.lastTraceIdsAtWatermark = maxSeenTraceIds;
        }
        // Updated on every run that gets this far, even when no trace was written.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);

        return getFetchResult();
    }

    /**
     * Asks for one experiment location sorted by timestamp_ms descending. The early stop in
     * fetchAndWrite depends on this order.
     */
    private SearchTracesV3Request buildSearchRequest(String pageToken) {
        SearchTracesV3Request request = new SearchTracesV3Request();

        TraceLocation location = new TraceLocation();
        location.type = "MLFLOW_EXPERIMENT";
        location.mlflowExperiment = new MlflowExperimentLocation();
        location.mlflowExperiment.experimentId = agent.experimentId;
        request.locations.add(location);
        request.orderBy.add("timestamp_ms DESC");
        request.maxResults = PAGE_SIZE;
        request.pageToken = pageToken;
        return request;
    }

    /**
     * Returns null instead of throwing when the string is blank or has no explicit offset (for
     * example, one ending in Z parses); callers treat null as "time unknown".
     */
    private OffsetDateTime parseRequestTime(String requestTime) {
        if (StringUtils.isBlank(requestTime)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(requestTime);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks three settings in order: agent type, then target dataset id, then experiment id. The
     * first failure throws IllegalArgumentException with the agent context in the message.
     */
    private void validateConfiguration() {
        if (agent.databricksAgentType != DatabricksKnownAgent.DatabricksAgentType.CUSTOM_SERVING_ENDPOINT) {
            throw new IllegalArgumentException("Databricks log fetch is only supported for CUSTOM_SERVING_ENDPOINT (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on Databricks agent configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.experimentId)) {
            throw new IllegalArgumentException("Missing experimentId on Databricks agent configuration (" + describeAgentContext() + ")");
        }
    }

    /**
     * Saved between runs for each infra and agent. lastTraceIdsAtWatermark holds the ids whose
     * request time equals lastTraceRequestTime.
     */
    public static class DatabricksLastFetchedState {
        public String lastTraceRequestTime;
        public Set<String> lastTraceIdsAtWatermark;
        public String fetchedAt;

        public Set<String> getLastTraceIdsAtWatermark() {
            // Collections.emptySet is immutable, which is why fetchAndWrite copies the result into
            // a new HashSet before adding ids to it.
            return lastTraceIdsAtWatermark == null ? Collections.emptySet() : lastTraceIdsAtWatermark;
        }
    }

    private String describeAgentContext() {
        // Used only in the validation messages; a null type or id is printed as "null".
        return "infra=" + infra.name + ", agentId=" + agent.id + ", type=" + agent.databricksAgentType + ", experimentId=" + agent.experimentId;
    }
}
