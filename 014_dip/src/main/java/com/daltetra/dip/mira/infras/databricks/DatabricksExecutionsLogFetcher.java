/*
 * Incrementally copies MLflow traces from a Databricks experiment into an interaction log dataset.
 * fetchAndWrite pages through the search results newest first and fetches each trace's artifact.
 * It converts the artifact to a unified trace JSON, flattens that into one row and appends the row
 * through the indexed writer, which also indexes tool calls. A saved watermark stores the latest
 * trace request time together with the ids seen at that exact time. Each run stops at the first
 * trace older than the watermark and skips ids already recorded at it. The DAOs are filled by the
 * autowire call in the constructor, so an instance must be built through that constructor before
 * fetchAndWrite runs.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksAgentsConnection;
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
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.LogFetchState;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.BaseInteractionLogHandler;
import com.daltetra.dip.mira.logging.DamInteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.mlflow.tracing.MLflowTracesClient;
import com.daltetra.dip.mira.mlflow.tracing.MlflowExperimentLocation;
import com.daltetra.dip.mira.mlflow.tracing.SearchTracesV3Request;
import com.daltetra.dip.mira.mlflow.tracing.SearchTracesV3Response;
import com.daltetra.dip.mira.mlflow.tracing.TraceArtifact;
import com.daltetra.dip.mira.mlflow.tracing.TraceInfoV3;
import com.daltetra.dip.mira.mlflow.tracing.TraceLocation;
import com.daltetra.dip.mira.storage.MiraInteractionUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class DatabricksExecutionsLogFetcher extends BaseInteractionLogHandler {

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.databricks");
    /**
     * Passed as maxResults on every search request, so it sets how many traces each page holds at
     * most.
     */
    private static final int PAGE_SIZE = 100;

    private final AuthCtx authCtx;
    private final DatabricksMiraInfra infra;
    private final DatabricksKnownAgent agent;

    /**
     * Injected by SpringUtils.autowire in the constructor, not through constructor arguments; null
     * until that call returns.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    @Autowired
    private DatasetsDAO datasetsDAO;

    @Autowired
    private TransactionService transactionService;

    public DatabricksExecutionsLogFetcher(
            AuthCtx authCtx,
            DatabricksMiraInfra infra,
            DatabricksKnownAgent agent
    ) {
        this.authCtx = authCtx;
        this.infra = infra;
        this.agent = agent;
        // Runs last in the constructor, so the injected DAOs and transaction service are ready
        // once construction finishes.
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Databricks-specific columns written next to the common log columns; key is the column name
     * passed to the column factory, and every entry is typed STRING.
     */
    public enum DatabricksDamColumn {
        CLIENT_REQUEST_ID("dbx_client_request_id", Type.STRING),
        REQUEST_JSON("dbx_request_json", Type.STRING),
        RESPONSE_JSON("dbx_response_json", Type.STRING),
        TRACE_METADATA_JSON("dbx_trace_metadata_json", Type.STRING),
        TRACE_ARTIFACT_JSON("dbx_trace_artifact_json", Type.STRING),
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

    /**
     * Used both to build the column factory and to configure the writer, so rows and dataset share
     * one schema.
     */
    @Override
    public Schema getSchemaTemplate() {
        return DamInteractionLoggingDatasetHelper.getExpectedSchemaTemplate(getSchemaMode());
    }

    @Override
    public AbstractMiraInfra.InteractionLogSchemaMode getSchemaMode() {
        return AbstractMiraInfra.InteractionLogSchemaMode.DAM_DATABRICKS;
    }

    @Override
    public MiraInteractionUsage extractInteractionUsage(Row row, StreamColumnFactory columnFactory) {
        return DatabricksInteractionUsageExtractor.extract(row, columnFactory);
    }

    /**
     * Paging stops in three cases: a page has no traces, a trace is older than the lower bound, or
     * no next page token remains. The state is saved only if the loop ends without throwing. A
     * failed run therefore keeps the previous watermark.
     */
    @Override
    public DamDatasetFetchResult fetchAndWrite() throws Exception {
        validateConfiguration();

        final DatabricksAgentsConnection connection;
        final SerializedDataset sd;
        // The read transaction covers only the connection and dataset lookups and closes before
        // any network call to Databricks.
        try (Transaction t = transactionService.beginRead()) {
            connection = connectionsDAO.getMandatoryConnectionAs(authCtx, infra.connectionName, DatabricksAgentsConnection.class);
            final AnyLoc loc = DatasetLocUtils.DatasetLoc.resolveFull(agent.targetDatasetId);
            sd = datasetsDAO.getMandatoryUnsafe(loc);
        }

        final Dataset dataset = Dataset.fromSerialized(sd);
        final DatabricksLastFetchedState state = readFetchState(
                infra.name,
                agent.id,
                DatabricksLastFetchedState.class,
                DatabricksLastFetchedState::new
        );

        // A blank or unparseable saved time yields null here, so a damaged state falls back to the
        // lookback window just like a first run.
        final OffsetDateTime lastRequestTime = parseRequestTime(state.lastTraceRequestTime);
        // First-run example: with an initial lookback of 7 days, the lower bound is the current
        // UTC time minus 7 days.
        final OffsetDateTime lowerBoundRequestTime = lastRequestTime == null
                ? OffsetDateTime.now(ZoneOffset.UTC).minusDays(infra.getInitialLookbackDays())
                : lastRequestTime;
        recordLowWatermark(lowerBoundRequestTime.toInstant());

        final Set<String> lastTraceIdsAtWatermark = state.getLastTraceIdsAtWatermark();
        final StreamColumnFactory cf = new StreamColumnFactory(getSchemaTemplate());
        final StreamRowFactory rf = new StreamRowFactory();
        String nextToken = null;
        boolean reachedOlderTrace = false;
        OffsetDateTime maxSeenRequestTime = lowerBoundRequestTime;
        // On a first run the set starts empty, because the lower bound is not a real trace time.
        // On resume it is seeded with the saved ids, so they are kept if no newer trace appears.
        // Copying into a HashSet matters because the getter may return an immutable empty set.
        Set<String> maxSeenTraceIds = lastRequestTime == null ? new HashSet<>() : new HashSet<>(lastTraceIdsAtWatermark);

        // Both the client and the writer close when the block exits, including on exceptions,
        // before the state is written.
        try (MLflowTracesClient client = connection.getMLFlowTracesClient(
                authCtx,
                DeployerUtils.getUnifiedMonitoringConnectTimeout(),
                DeployerUtils.getUnifiedMonitoringSocketTimeout()
        );
        MiraIndexedInteractionLogsWriter writer = buildMiraIndexedInteractionLogsWriter(
                authCtx,
                dataset,
                getSchemaTemplate(),
                cf,
                buildTargetDatasetWriterSourceId(infra.name, agent.id))) {

            do {
                final SearchTracesV3Response page = client.searchTracesV3Page(buildSearchRequest(nextToken));
                if (page.traces == null || page.traces.isEmpty()) {
                    break;
                }
                for (TraceInfoV3 traceInfo : page.traces) {
                    final OffsetDateTime traceTime = parseRequestTime(traceInfo.requestTime);
                    // The request asks for newest-first order, so the first trace older than the
                    // bound means the rest are older too. The inner loop stops and the flag ends
                    // paging. A trace whose time cannot be parsed is not treated as older and is
                    // still written.
                    if (traceTime != null && traceTime.isBefore(lowerBoundRequestTime)) {
                        reachedOlderTrace = true;
                        break;
                    }
                    // Skips traces already written in the previous run at exactly the watermark
                    // time. Example: the watermark is T with ids {a, b}; a new trace c at T is
                    // written, while a and b are skipped.
                    if (lastRequestTime != null
                            && traceTime != null
                            && traceTime.isEqual(lastRequestTime)
                            && lastTraceIdsAtWatermark.contains(traceInfo.traceId)) {
                        continue;
                    }

                    // One extra call per trace; the artifact carries the spans the converter
                    // needs.
                    final TraceArtifact traceArtifact = client.getTraceArtifact(traceInfo.traceId);
                    final JsonObject nativeTrace = JSON.toJsonObject(traceArtifact);
                    // The trace info is merged into the artifact JSON under trace_info, so the
                    // converter sees both in one object.
                    nativeTrace.add("trace_info", JSON.toJsonObject(traceInfo));
                    final JsonObject unifiedTrace = DatabricksUnifiedTraceConverter.convertArtifactToJson(nativeTrace);
                    // A null unified trace is still written. Every getter below returns null for a
                    // null trace, so the row mainly carries fields taken from traceInfo.
                    if (unifiedTrace == null) {
                        logger.warn("Databricks returned no usable spans for trace " + traceInfo.traceId);
                    }

                    final Row row = rf.row();
                    row.put(cf.column(DamCommonColumn.PLATFORM_NAME.key), infra.name);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_ID.key), agent.id);
                    row.put(cf.column(LLMInteractionLogColumn.AGENT_TYPE.key), agent.databricksAgentType == null ? null : agent.databricksAgentType.name());
                    row.put(cf.column(LLMInteractionLogColumn.USER.key), getUnifiedRootAttribute(unifiedTrace, "userId"));
                    row.put(cf.column(LLMInteractionLogColumn.CONVERSATION_ID.key), getUnifiedRootAttribute(unifiedTrace, "conversationId"));
                    row.put(cf.column(LLMInteractionLogColumn.INTERACTION_ID.key), traceInfo.traceId);
                    final String beginTime = getString(unifiedTrace, "begin");
                    final String endTime = getString(unifiedTrace, "end");
                    row.put(cf.column(LLMInteractionLogColumn.BEGIN_TIME.key), MiraInteractionLogRowUtils.firstNonBlank(beginTime, traceInfo.requestTime));
                    row.put(cf.column(LLMInteractionLogColumn.END_TIME.key), endTime);
                    final Long durationMs = getLong(unifiedTrace, "duration");
                    // The duration column is set only when the unified trace has a numeric
                    // duration; otherwise it is left unset.
                    if (durationMs != null) {
                        row.put(cf.column(LLMInteractionLogColumn.DURATION.key), durationMs.longValue());
                    }
                    row.put(cf.column(LLMInteractionLogColumn.STATUS.key), traceInfo.state);
                    row.put(cf.column(LLMInteractionLogColumn.INPUT_MESSAGES.key), getInputMessages(unifiedTrace));
                    row.put(cf.column(LLMInteractionLogColumn.RESPONSE.key), getResponse(unifiedTrace));
                    row.put(cf.column(LLMInteractionLogColumn.ERROR_RESPONSE.key), getErrorResponse(unifiedTrace));
                    row.put(cf.column(DamCommonColumn.TRACE.key), JSON.json(unifiedTrace));
                    row.put(cf.column(DamCommonColumn.TRACE_INGESTION_TIME.key), MiraInteractionLogRowUtils.firstNonBlank(beginTime, traceInfo.requestTime));
                    row.put(cf.column(DatabricksDamColumn.CLIENT_REQUEST_ID.key), traceInfo.clientRequestId);
                    row.put(cf.column(DatabricksDamColumn.REQUEST_JSON.key), getUnifiedMemberJson(unifiedTrace, "inputs"));
                    row.put(cf.column(DatabricksDamColumn.RESPONSE_JSON.key), getUnifiedMemberJson(unifiedTrace, "outputs"));
                    row.put(cf.column(DatabricksDamColumn.TRACE_METADATA_JSON.key), traceInfo.traceMetadata == null ? null : JSON.json(traceInfo.traceMetadata));
                    row.put(cf.column(DatabricksDamColumn.TRACE_ARTIFACT_JSON.key), JSON.json(traceArtifact));
                    row.put(cf.column(DatabricksDamColumn.ASSESSMENTS_JSON.key), traceInfo.assessments == null ? null : JSON.json(traceInfo.assessments));
                    row.put(cf.column(DatabricksDamColumn.TAGS_JSON.key), traceInfo.tags == null ? null : JSON.json(traceInfo.tags));
                    row.put(cf.column(DatabricksDamColumn.SERVICE_NAME.key), traceInfo.traceLocation == null ? null : traceInfo.traceLocation.serviceName);
                    row.put(cf.column(DatabricksDamColumn.TRACE_METHOD.key), traceInfo.traceLocation == null ? null : traceInfo.traceLocation.method);
                    // Tool calls are indexed only for rows the writer reports as appended.
                    if (writer.appendRow(row, extractInteractionUsage(row, cf))) {
                        writer.indexToolCalls(unifiedTrace, infra.name, agent.id, traceInfo.traceId);
                    }

                    // Tracks the newest request time and every id seen at it. Example: starting at
                    // T with {a, b}, trace c at T gives {a, b, c}, and a later trace d at T2 after
                    // T resets the set to {d}. Traces with no parsable time never move the
                    // watermark.
                    if (traceTime != null) {
                        if (maxSeenRequestTime == null || traceTime.isAfter(maxSeenRequestTime)) {
                            maxSeenRequestTime = traceTime;
                            maxSeenTraceIds.clear();
                            maxSeenTraceIds.add(traceInfo.traceId);
                        } else if (traceTime.isEqual(maxSeenRequestTime)) {
                            maxSeenTraceIds.add(traceInfo.traceId);
                        }
                    }
                }
                if (reachedOlderTrace) {
                    break;
                }
                nextToken = page.nextPageToken;
            } while (StringUtils.isNotBlank(nextToken));
        }

        // On a first run with no new traces this stores the lookback bound with an empty id set,
        // so the next run starts from that bound instead of recomputing it from the current time.
        if (maxSeenRequestTime != null) {
            state.lastTraceRequestTime = maxSeenRequestTime.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            state.lastTraceIdsAtWatermark = maxSeenTraceIds;
        }
        // Updated on every completed run, whether or not any trace was written.
        state.fetchedAt = OffsetDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        writeFetchState(state, infra.name, agent.id);

        return getFetchResult();
    }

    /**
     * Builds a search over the agent's single experiment, newest first by timestamp_ms; a null
     * token requests the first page.
     */
    private SearchTracesV3Request buildSearchRequest(String pageToken) {
        final SearchTracesV3Request request = new SearchTracesV3Request();

        final TraceLocation location = new TraceLocation();
        location.type = "MLFLOW_EXPERIMENT";
        location.mlflowExperiment = new MlflowExperimentLocation();
        location.mlflowExperiment.experimentId = agent.experimentId;
        request.locations.add(location);
        request.orderBy.add("timestamp_ms DESC");
        request.maxResults = PAGE_SIZE;
        request.pageToken = pageToken;
        // Only APP agents get this filter, and validateConfiguration guarantees that mlflowModelId
        // is not blank for them.
        if (agent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP) {
            // Restrict results to traces logged for the configured model id
            request.filter = "request_metadata.`mlflow.modelId` = '" + escapeFilterValue(agent.mlflowModelId) + "'";
        }

        return request;
    }

    /**
     * Backslashes are doubled before quotes are escaped, so the backslashes added for quotes are
     * not doubled again. Example: a'b becomes a\'b and a\b becomes a\\b.
     */
    private static String escapeFilterValue(String value) {
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Maps each input message's role and text to role and content. Non-object elements are
     * skipped, and so are messages with neither a non-blank role nor non-blank text. Returns null
     * when no message remains.
     */
    private static String getInputMessages(JsonObject unifiedTrace) {
        final JsonObject inputs = getObject(unifiedTrace, "inputs");
        final JsonArray messages = inputs != null && inputs.has("messages") && inputs.get("messages").isJsonArray()
                ? inputs.getAsJsonArray("messages")
                : null;
        if (messages == null || messages.size() == 0) {
            return null;
        }
        final JsonArray interactionMessages = new JsonArray();
        for (JsonElement messageElement : messages) {
            if (!messageElement.isJsonObject()) {
                continue;
            }
            final JsonObject message = messageElement.getAsJsonObject();
            final JsonObject interactionMessage = new JsonObject();
            final String role = getString(message, "role");
            final String text = getString(message, "text");
            if (StringUtils.isNotBlank(role)) {
                interactionMessage.addProperty("role", role);
            }
            if (StringUtils.isNotBlank(text)) {
                interactionMessage.addProperty("content", text);
            }
            if (interactionMessage.size() > 0) {
                interactionMessages.add(interactionMessage);
            }
        }
        return interactionMessages.size() == 0 ? null : JSON.json(interactionMessages);
    }

    /**
     * Returns null when outputs or outputs.message is missing or is not an object; otherwise
     * passes the message text, possibly null, to the single-response helper.
     */
    private static String getResponse(JsonObject unifiedTrace) {
        final JsonObject outputs = getObject(unifiedTrace, "outputs");
        final JsonObject message = getObject(outputs, "message");
        if (message == null) {
            return null;
        }
        return MiraInteractionLogRowUtils.toSingleAssistantResponse(getString(message, "text"));
    }

    /**
     * Wraps any non-null error value, whatever its JSON type, as {"message": error}. The deep copy
     * keeps the new object from sharing elements with the unified trace.
     */
    private static String getErrorResponse(JsonObject unifiedTrace) {
        final JsonObject outputs = getObject(unifiedTrace, "outputs");
        final JsonElement error = outputs == null ? null : outputs.get("error");
        if (error == null || error.isJsonNull()) {
            return null;
        }
        final JsonObject errorResponse = new JsonObject();
        errorResponse.add("message", error.deepCopy());
        return JSON.json(errorResponse);
    }

    /**
     * Reads from the attributes object at the root of the unified trace, such as userId and
     * conversationId.
     */
    private static String getUnifiedRootAttribute(JsonObject unifiedTrace, String attributeName) {
        return getString(getObject(unifiedTrace, "attributes"), attributeName);
    }

    /**
     * Serialises the member whatever its JSON type; a missing member or JSON null yields null.
     */
    private static String getUnifiedMemberJson(JsonObject unifiedTrace, String memberName) {
        final JsonElement member = unifiedTrace == null ? null : unifiedTrace.get(memberName);
        return member == null || member.isJsonNull() ? null : JSON.json(member);
    }

    /**
     * Like the getters below, this returns null for a null object, a missing member or a member of
     * the wrong type, and never throws on shape mismatches.
     */
    private static JsonObject getObject(JsonObject object, String memberName) {
        final JsonElement member = object == null ? null : object.get(memberName);
        return member != null && member.isJsonObject() ? member.getAsJsonObject() : null;
    }

    /**
     * Only string primitives are returned; numbers and booleans are not converted and yield null.
     */
    private static String getString(JsonObject object, String memberName) {
        final JsonElement member = object == null ? null : object.get(memberName);
        return member != null && member.isJsonPrimitive() && member.getAsJsonPrimitive().isString()
                ? member.getAsString()
                : null;
    }

    /**
     * Only numeric primitives are returned; a numeric string such as "42" yields null.
     */
    private static Long getLong(JsonObject object, String memberName) {
        final JsonElement member = object == null ? null : object.get(memberName);
        return member != null && member.isJsonPrimitive() && member.getAsJsonPrimitive().isNumber()
                ? member.getAsLong()
                : null;
    }

    /**
     * Expects an ISO offset date-time such as 2020-01-01T00:00:00Z. Parse failures are logged at
     * debug level and treated as a missing time.
     */
    private OffsetDateTime parseRequestTime(String requestTime) {
        if (StringUtils.isBlank(requestTime)) {
            return null;
        }
        try {
            return OffsetDateTime.parse(requestTime);
        } catch (Exception e) {
            logger.debugV(e,
                    "Could not parse Databricks request time %s for agent %s in infra %s",
                    requestTime, agent.id, infra.name);
            return null;
        }
    }

    /**
     * Called first in fetchAndWrite, so a missing dataset id, experiment id or APP model id fails
     * before any DAO or network access.
     */
    @Override
    public void validateConfiguration() {
        if (StringUtils.isBlank(agent.targetDatasetId)) {
            throw new IllegalArgumentException("Missing targetDatasetId on Databricks agent configuration (" + describeAgentContext() + ")");
        }
        if (StringUtils.isBlank(agent.experimentId)) {
            throw new IllegalArgumentException("Missing experimentId on Databricks agent configuration (" + describeAgentContext() + ")");
        }
        if (agent.databricksAgentType == DatabricksKnownAgent.DatabricksAgentType.APP && StringUtils.isBlank(agent.mlflowModelId)) {
            throw new IllegalArgumentException("Missing mlflowModelId on Databricks App configuration (" + describeAgentContext() + ")");
        }
    }

    /**
     * Persisted per infra and agent through readFetchState and writeFetchState;
     * lastTraceRequestTime is stored in ISO offset format.
     */
    public static class DatabricksLastFetchedState extends LogFetchState {
        public static final String TYPE = "databricks";
        public String lastTraceRequestTime;
        public Set<String> lastTraceIdsAtWatermark;
        public String fetchedAt;

        /**
         * Returns an immutable empty set when nothing was saved, so callers must copy it before
         * adding ids.
         */
        public Set<String> getLastTraceIdsAtWatermark() {
            return lastTraceIdsAtWatermark == null ? Collections.emptySet() : lastTraceIdsAtWatermark;
        }
    }

    /**
     * Used only in the validation error messages; any null field is printed as "null".
     */
    private String describeAgentContext() {
        return "infra=" + infra.name
                + ", agent=" + KnownAgent.describeAgent(agent)
                + ", type=" + agent.databricksAgentType
                + ", experimentId=" + agent.experimentId
                + ", mlflowModelId=" + agent.mlflowModelId;
    }
}
