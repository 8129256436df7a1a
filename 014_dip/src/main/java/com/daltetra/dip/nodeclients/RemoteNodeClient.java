/*
 * Wraps an authenticated HTTP API client with typed calls for a remote node's public API: project
 * and node info, agent inventories, saved models, agent metrics, dataset reads and streamed LLM
 * completions. Each method builds a path relative to the base URI from the constants below and
 * passes it to a get, form or post helper inherited from the parent client. Most JSON answers are
 * checked for null and malformed entries, and a failure becomes an IOException. The streamed
 * completion path posts a request and then decodes server-sent events, passing chunks and a final
 * footer to a caller-supplied consumer. The dataset read path pairs a data stream with a later
 * finish call that uses the same read session id.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.mira.infras.daltetra.DaltetraKnownAgent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/** Sugar for API client with API-key authentication and common settings */
public class RemoteNodeClient extends APIKeyAuthAPIClient {
    
    /**
     * Delegates to the proxy-user constructor with a null user, so no proxy user header is added.
     */
    public RemoteNodeClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, 
            ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        this(baseURI, apiKey, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout, null);
    }
    
    /**
     * When proxyUser is non-null, its identifier is sent as a proxy user header on this client's
     * requests; when it is null, the client acts only under the API key.
     */
    public RemoteNodeClient(String baseURI, String apiKey, boolean trustAllSSLCertificates, 
            ProxySettings proxySettings, int connectTimeout, int socketTimeout, @Nullable AuthCtx proxyUser) {
        super(baseURI, apiKey, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout);
        if (proxyUser != null) {
            addProxyUserHeader(proxyUser.getIdentifier());
        }
    }

    /** Same as the six-argument constructor, also bounding the wait for a pooled connection. */
    public RemoteNodeClient(String baseURI, String apiKey, boolean trustAllSSLCertificates,
            ProxySettings proxySettings, int connectTimeout, int socketTimeout, int connectionRequestTimeout) {
        // Unlike the constructor above, this one takes no proxy user, so it never adds the proxy
        // user header.
        super(baseURI, apiKey, trustAllSSLCertificates, proxySettings, connectTimeout, socketTimeout, connectionRequestTimeout);
    }
    
    /**
     * Relative paths appended to the base URI; the admin and projects prefixes are spelled out in
     * full rather than built from PUBLIC_API_BASE.
     */
    protected static final String PUBLIC_API_BASE = "public/api/";
    protected static final String ADMIN_BASE_URL = "public/api/admin/";
    protected static final String PROJECTS_BASE_URL = "public/api/projects/";
    
    /**
     * The text begins with a comma so it can follow an existing message, and it names the
     * configured base URI as the first thing to check.
     */
    @Override
    protected String getPossibleBadInfraHint() {
        return ", please check URL (" + baseURI + ") or server version";
    }

    /**
     * The project key is appended to the projects path as given, with no escaping.
     */
    public ProjectsService.UIProject getProjectSummary(String projectKey) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey, ProjectsService.UIProject.class); 
    }

    /**
     * Reads the admin get-node-id endpoint and returns its body as text.
     */
    public @NonNull String getNodeId() throws IOException {
        return getFormToString(ADMIN_BASE_URL + "get-node-id");
    }

    /**
     * Filled from the instance-info JSON; getDSSNodeInfo trims both fields and turns blank ones
     * into null.
     */
    public static class DSSNodeInfo {
        public String nodeId;
        public String dssVersion;
    }

    /**
     * Built by hand in listProjectAgents rather than by Gson; both lists start empty, so they are
     * never null after that method, even when the JSON has no tags or versions.
     */
    public static class PublicAPIAgentDTO {
        public JsonObject rawAgent;
        public String projectKey;
        public String id;
        public String name;
        public String type;
        public String description;
        public List<String> tags = new ArrayList<>();
        public String activeVersion;
        public List<JsonElement> versions = new ArrayList<>();
    }
    
    /**
     * An empty response is treated as an error, not as a node with unknown fields. Trimming means
     * " abc " becomes "abc" and "   " becomes null, so callers can test for null alone.
     */
    public @NonNull DSSNodeInfo getDSSNodeInfo() throws IOException {
        DSSNodeInfo nodeInfo = get(PUBLIC_API_BASE + "instance-info", DSSNodeInfo.class);
        if (nodeInfo == null) {
            throw new IOException("Received empty response from " + PUBLIC_API_BASE + "instance-info");
        }
        nodeInfo.nodeId = StringUtils.trimToNull(nodeInfo.nodeId);
        nodeInfo.dssVersion = StringUtils.trimToNull(nodeInfo.dssVersion);
        return nodeInfo;
    }

    public List<ProjectsService.UIProject> listProjects() throws IOException {
        return get(PROJECTS_BASE_URL, new TypeToken<List<ProjectsService.UIProject>>(){});
    }

    public JsonObject getGeneralSettings() throws IOException {
        return get(ADMIN_BASE_URL + "general-settings", JsonObject.class);
    }

    /**
     * Both lists are sent as JSON text inside form parameters and the flag as "true" or "false".
     * Each entry must be a JSON object or the whole call fails.
     */
    public List<DaltetraKnownAgent> listDSSAgents(boolean ignoreExternalAgent, List<String> projectKeys, List<String> projectTags) throws IOException {
        JsonArray rawAgents = getForm(
                PUBLIC_API_BASE + "agent-management/dss/agents/list",
                JsonArray.class,
                "ignoreExternalAgent", Boolean.toString(ignoreExternalAgent),
                "projectKeys", JSON.json(projectKeys),
                "projectTags", JSON.json(projectTags)
        );
        List<DaltetraKnownAgent> agents = new ArrayList<>();
        if (rawAgents == null) {
            throw new IOException("The remote DSS MIRA API returned no agent inventory");
        }
        for (JsonElement rawAgent : rawAgents) {
            if (rawAgent == null || !rawAgent.isJsonObject()) {
                throw new IOException("The remote DSS MIRA API returned a malformed agent entry");
            }
            JsonObject rawAgentObject = rawAgent.getAsJsonObject();
            // The raw savedModelType is read separately so that an agent whose type is unknown to this node
            // can still be listed, and mapped to savedModelType only when the value is known.
            String remoteSavedModelType = getString(rawAgentObject, "remoteSavedModelType");
            if (StringUtils.isBlank(remoteSavedModelType)) {
                remoteSavedModelType = getString(rawAgentObject, "savedModelType");
            }
            try {
                DaltetraKnownAgent agent = JSON.gson().fromJson(rawAgentObject, DaltetraKnownAgent.class);
                if (agent == null) {
                    throw new IOException("The remote DSS MIRA API returned an empty agent");
                }
                // A non-blank remoteSavedModelType that came from the JSON is kept; otherwise the
                // raw value read above fills it.
                agent.remoteSavedModelType = StringUtils.defaultIfBlank(agent.remoteSavedModelType, remoteSavedModelType);
                agents.add(agent);
            } catch (RuntimeException e) {
                // The deep copy keeps rawAgentObject intact for the id lookup in the final error
                // message.
                JsonObject agentWithoutUnknownSavedModelType = rawAgentObject.deepCopy();
                agentWithoutUnknownSavedModelType.remove("savedModelType");
                try {
                    DaltetraKnownAgent agent = JSON.gson().fromJson(agentWithoutUnknownSavedModelType, DaltetraKnownAgent.class);
                    if (agent == null) {
                        throw new IOException("The remote DSS MIRA API returned an empty agent");
                    }
                    // Set from the raw value read before deserialising, so the type is kept as
                    // text even though it was stripped from the copy.
                    agent.remoteSavedModelType = remoteSavedModelType;
                    try {
                        // valueOf throws IllegalArgumentException for a name with no matching
                        // constant and NullPointerException for a null name; both leave
                        // savedModelType unset.
                        agent.savedModelType = SavedModel.SavedModelType.valueOf(remoteSavedModelType);
                    } catch (IllegalArgumentException | NullPointerException unsupportedSavedModelTypeIgnored) {
                        // Keep the raw metadata: the agent is still listed without a mapped savedModelType.
                    }
                    agents.add(agent);
                    // Logged with the first exception, so the warning shows why the full mapping
                    // failed.
                    logger.warnV(e,
                            "Preserved DSS agent %s with unsupported remote agent type %s",
                            StringUtils.defaultIfBlank(agent.id, "unknown"),
                            StringUtils.defaultIfBlank(remoteSavedModelType, "unknown"));
                } catch (RuntimeException unknownSavedModelTypeException) {
                    throw new IOException("Could not deserialize the complete platform-declared metadata of DSS agent "
                            + StringUtils.defaultIfBlank(getString(rawAgentObject, "id"), "unknown"),
                            unknownSavedModelTypeException);
                }
            }
        }
        return agents;
    }

    /**
     * Each field is read with getString, so a missing or non-string value becomes null instead of
     * failing, while a missing list or a non-object entry still throws.
     */
    public List<PublicAPIAgentDTO> listProjectAgents(String projectKey) throws IOException {
        JsonArray rawAgents = get(PROJECTS_BASE_URL + projectKey + "/agents", JsonArray.class);
        List<PublicAPIAgentDTO> agents = new ArrayList<>();
        if (rawAgents == null) {
            throw new IOException("The remote DSS project API returned no agent inventory for project " + projectKey);
        }
        for (JsonElement rawAgent : rawAgents) {
            if (rawAgent == null || !rawAgent.isJsonObject()) {
                throw new IOException("The remote DSS project API returned a malformed agent entry for project " + projectKey);
            }
            JsonObject rawAgentObject = rawAgent.getAsJsonObject();
            PublicAPIAgentDTO agent = new PublicAPIAgentDTO();
            // The DTO gets its own copy of the full JSON, so changes to rawAgent do not touch the
            // parsed response.
            agent.rawAgent = rawAgentObject.deepCopy();
            agent.projectKey = getString(rawAgentObject, "projectKey");
            agent.id = getString(rawAgentObject, "id");
            agent.name = getString(rawAgentObject, "name");
            agent.type = getString(rawAgentObject, "type");
            agent.description = getString(rawAgentObject, "description");
            agent.activeVersion = getString(rawAgentObject, "activeVersion");
            JsonElement rawTags = rawAgentObject.get("tags");
            if (rawTags != null && rawTags.isJsonArray()) {
                for (JsonElement rawTag : rawTags.getAsJsonArray()) {
                    // Entries other than strings are skipped. JSON null is a JsonNull element, not
                    // a Java null, and fails the primitive test, so ["a", 3, null] yields ["a"].
                    if (rawTag == null || !rawTag.isJsonPrimitive() || !rawTag.getAsJsonPrimitive().isString()) {
                        continue;
                    }
                    agent.tags.add(rawTag.getAsString());
                }
            }
            JsonElement rawVersions = rawAgentObject.get("versions");
            if (rawVersions != null && rawVersions.isJsonArray()) {
                // Versions are added as they are, with no type filtering, taken from
                // rawAgentObject rather than from the copy in rawAgent.
                rawVersions.getAsJsonArray().forEach(agent.versions::add);
            }
            agents.add(agent);
        }
        return agents;
    }

    /**
     * Project key and agent id are joined into the path as given; the raw JSON object is returned
     * without mapping.
     */
    public JsonObject getProjectAgent(String projectKey, String agentId) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey + "/agents/" + agentId, JsonObject.class);
    }

    public JsonObject getSavedModel(String projectKey, String savedModelId) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey + "/savedmodels/" + savedModelId, JsonObject.class);
    }

    public JsonObject getAgentTool(String projectKey, String toolRef) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey + "/agents/tools/" + toolRef, JsonObject.class);
    }

    /**
     * Timestamps go out as decimal milliseconds and both enums by name(), so aggregation and
     * weekStartDay must not be null; the reply is mapped to a list of data points.
     */
    public List<AgentOperationalMetricsDataPoint> getAgentOperationalMetricsSeries(
            String projectKey,
            String agentId,
            long fromTimestampMs,
            long toTimestampMs,
            AgentOperationalMetricsAggregation aggregation,
            String timezone,
            DayOfWeek weekStartDay
    ) throws IOException {
        return getForm(
                PROJECTS_BASE_URL + projectKey + "/agents/" + agentId + "/operational-metrics/series",
                new com.google.gson.reflect.TypeToken<List<AgentOperationalMetricsDataPoint>>(){},
                "fromTimestampMs", Long.toString(fromTimestampMs),
                "toTimestampMs", Long.toString(toTimestampMs),
                "aggregation", aggregation.name(),
                "timezone", timezone,
                "weekStartDay", weekStartDay.name()
        );
    }

    public SavedModel.LLMInteractionLoggingSelection getProjectInteractionLoggingSelection(String projectKey) throws IOException {
        JsonObject response = get(PROJECTS_BASE_URL + projectKey + "/settings", JsonObject.class);
        // The settings endpoint wraps the project settings in a "settings" member; only that
        // member is mapped before the logging selection is read.
        SerializedProject.ProjectSettings settings = JSON.gson().fromJson(response.get("settings"), SerializedProject.ProjectSettings.class);
        return settings.agentInteractionLoggingSelection;
    }

    /**
     * Request body posted by streamLLMCompletion. Settings defaults to a fresh instance so it is
     * never null when sent.
     */
    public static class LLMStreamedCompletionRequest {
        public String llmId;
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public boolean emitErrorChunk;
    }

    /**
     * The consumer is told the stream has started only after a non-null stream has been obtained;
     * try-with-resources closes the stream however decoding ends.
     */
    public void streamLLMCompletion(
            String projectKey,
            String llmId,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer
    ) throws Exception {
        LLMStreamedCompletionRequest request = new LLMStreamedCompletionRequest();
        request.llmId = llmId;
        request.query = query;
        // A null settings argument is replaced by defaults, so the body always carries a settings
        // object.
        request.settings = settings == null ? new LLMClient.CompletionSettings() : settings;
        // Asks for failures as error-chunk events, which consumeLLMCompletionStream turns into LLM
        // exceptions.
        request.emitErrorChunk = true;
        try (InputStream stream = postObjectToInputStream(PROJECTS_BASE_URL + projectKey + "/llms/streamed-completion", request)) {
            if (stream == null) {
                throw new IOException("Remote LLM Mesh streamed completion returned no response");
            }
            consumer.onStreamStarted();
            consumeLLMCompletionStream(stream, consumer);
        }
    }

    /**
     * Reads events until the decoder returns null or a completion-end event arrives. Only
     * completion chunks, the end event, error chunks and blank message events are accepted; any
     * other type aborts with an IOException.
     */
    private void consumeLLMCompletionStream(InputStream stream, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        SSEDecoder decoder = new SSEDecoder(stream);
        boolean completed = false;
        int completionChunkCount = 0;
        try {
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                if (event == null) {
                    break;
                }
                // Chunks are counted so the end-of-stream check can tell an empty stream from one
                // that lost its footer.
                if ("completion-chunk".equals(event.type)) {
                    completionChunkCount++;
                    consumer.onStreamChunk(JSON.parse(event.data, LLMClient.StreamedCompletionResponseChunk.class));
                } else if ("completion-end".equals(event.type)) {
                    consumer.onStreamComplete(JSON.parse(event.data, LLMClient.StreamedCompletionResponseFooter.class));
                    // Only this branch sets completed, so a stream counts as successful only once
                    // its footer has been delivered.
                    completed = true;
                    break;
                } else if ("error-chunk".equals(event.type)) {
                    LLMClient.StreamedCompletionResponseError error = JSON.parse(event.data, LLMClient.StreamedCompletionResponseError.class);
                    String message = error == null ? null : error.errorMessage;
                    LLMClient.LLMException exception;
                    // A refusal maps to RefusalException and any other error, or an unparsable
                    // one, to a plain LLMException; a blank message falls back to a default text.
                    if (error != null && error.errorType == LLMClient.LLMErrorType.REFUSAL) {
                        exception = new LLMClient.RefusalException(StringUtils.defaultIfBlank(message, "Remote DSS agent refused the query"));
                    } else {
                        exception = new LLMClient.LLMException(StringUtils.defaultIfBlank(message, "Remote DSS streamed LLM completion failed"));
                    }
                    throw exception;
                } else if ("message".equals(event.type) && StringUtils.isBlank(event.data)) {
                    continue;
                } else {
                    throw new IOException("Unknown event type in remote streamed completion response: " + event.type);
                }
            }
        } finally {
            // The decoder is closed in finally, whether the loop ends by break, by a thrown error
            // event or by a parse failure.
            decoder.close();
        }
        // Chunks already passed to onStreamChunk are not taken back; this exception is the only
        // sign that they do not form a complete answer. With 3 chunks and no footer, the message
        // reports 3 completion chunk(s).
        if (!completed) {
            if (completionChunkCount == 0) {
                throw new IOException("Remote LLM Mesh streamed completion ended before receiving any completion chunk or footer");
            }
            // A response without its footer cannot produce complete trace/token usage metadata: its
            // chunks are therefore not sufficient to reconstruct a successful completion.
            throw new IOException("Remote LLM Mesh streamed completion ended without a footer after receiving "
                    + completionChunkCount + " completion chunk(s). The partial response was discarded because final trace and usage metadata is missing.");
        }
    }

    /**
     * Returns null for a missing key, a JSON null, an object or array, or a non-string primitive,
     * so {"id": 5} gives null for "id".
     */
    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : null;
    }

    /**
     * Like getString, but for nested objects: any value that is not a JSON object gives null.
     */
    private static JsonObject getObject(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    /**
     * Builds the dataset path from the location's project key and name and maps the response to a
     * serialized dataset.
     */
    public SerializedDataset getDataset(DatasetLocUtils.DatasetLoc datasetLoc) throws IOException {
        return get(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName(),
                SerializedDataset.class);
    }

    /**
     * Null columns become an empty parameter and ["a","b"] becomes "a,b"; a null filter becomes
     * "". The format is fixed to headerless tsv-excel, and the returned stream belongs to the
     * caller. The readSessionId links this read to a later finishDatasetStreaming call with the
     * same id.
     */
    public InputStream streamDatasetData(DatasetLocUtils.DatasetLoc datasetLoc, List<String> columns, String filterExpression, String readSessionId) throws IOException {
        String columnsParam = columns == null ? "" : String.join(",", columns);
        return getFormToInputStream(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName() + "/data",
                "format", "tsv-excel-noheader", "columns", columnsParam, "filter", StringUtils.defaultString(filterExpression), "readSessionId", readSessionId);
    }

    /**
     * Sends the same readSessionId used for streamDatasetData; the text response is discarded.
     */
    public void finishDatasetStreaming(DatasetLocUtils.DatasetLoc datasetLoc, String readSessionId) throws IOException {
        getFormToString(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName() + "/finish-streaming",
                "readSessionId", readSessionId);
    }

    /**
     * Shared by all instances; used for the warning logged when an agent is kept with a
     * saved-model type that could not be mapped.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.remote.node.client");
}
