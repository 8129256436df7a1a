/*
 * Client for a remote node's public HTTP API, built on an API-key-authenticated base client that
 * performs the actual requests. Each method builds a relative path from the base-path constants
 * and hands it to an inherited get, getForm, getFormToString, getFormToInputStream or
 * postObjectToInputStream helper, which returns a deserialized object or a raw stream. Streamed
 * LLM completion posts a request and then decodes the server-sent events one by one into consumer
 * callbacks, succeeding only when a footer event arrives. Dataset reading is split between
 * streamDatasetData and finishDatasetStreaming, which share the caller-supplied readSessionId.
 */
package com.daltetra.dip.nodeclients;

import com.daltetra.common.rpc.APIKeyAuthAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsDataPoint;
import com.daltetra.dip.mira.infras.daltetra.DaltetraKnownAgent;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.util.DatasetLocUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class RemoteNodeClient extends APIKeyAuthAPIClient {

    /**
     * Every path is relative to the base URI and ends with a slash, so keys are appended directly,
     * e.g. "public/api/projects/" + "ABC" gives "public/api/projects/ABC".
     */
    protected static final String PUBLIC_API_BASE = "public/api/";
    protected static final String ADMIN_BASE_URL = PUBLIC_API_BASE + "admin/";
    protected static final String PROJECTS_BASE_URL = PUBLIC_API_BASE + "projects/";

    public RemoteNodeClient(String baseURI, String apiKey, boolean trustAllCerificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout) {
        this(baseURI, apiKey, trustAllCerificates, proxySettings, connectTimeout, socketTimeout, null);
    }

    /**
     * When proxyUser is non-null its identifier is passed to addProxyUserHeader right after the
     * base client is built; with a null proxyUser no such call is made.
     */
    public RemoteNodeClient(String baseURI, String apiKey, boolean trustAllCerificates, ProxySettings proxySettings, int connectTimeout, int socketTimeout, @Nullable AuthCtx proxyUser) {
        super(baseURI, apiKey, trustAllCerificates, proxySettings, connectTimeout, socketTimeout);
        if(proxyUser != null) {
            addProxyUserHeader(proxyUser.getIdentifier());
        }
    }

    /**
     * Returns a suffix that starts with a comma, naming the configured base URI and the server
     * version as things to check.
     */
    @Override
    protected String getPossibleBadInfraHint() {
        return ", please check URL (" + baseURI + ") or server version";
    }

    public ProjectsService.UIProject getProjectSummary(String projectKey) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey, ProjectsService.UIProject.class);
    }

    public String getNodeId() throws IOException {
        return getFormToString(ADMIN_BASE_URL + "get-node-id");
    }

    /**
     * @return the DSS node info. This method does a HTTP query
     * @throws IOException if the HTTP query failed
     */
    public @NonNull DSSNodeInfo getDSSNodeInfo() throws IOException {
        // A null body is turned into an IOException so that the @NonNull return contract holds.
        DSSNodeInfo nodeInfo = get(PUBLIC_API_BASE + "instance-info", DSSNodeInfo.class);
        if (nodeInfo == null) {
            throw new IOException("Received empty response from " + PUBLIC_API_BASE + "instance-info");
        }

        // Blank values become null, so callers only need a null check; e.g. "   " becomes null and
        // " 12.0 " becomes "12.0".
        nodeInfo.nodeId = StringUtils.trimToNull(nodeInfo.nodeId);
        nodeInfo.dssVersion = StringUtils.trimToNull(nodeInfo.dssVersion);
        return nodeInfo;
    }

    public GeneralSettingsDAO.GeneralSettings getGeneralSettings() throws IOException {
        return get(ADMIN_BASE_URL + "general-settings", GeneralSettingsDAO.GeneralSettings.class);
    }

    public List<ProjectsService.UIProject> listProjects() throws IOException {
        // The anonymous TypeToken subclass keeps the generic List element type available for
        // deserialization.
        return get(PROJECTS_BASE_URL, new TypeToken<List<ProjectsService.UIProject>>() {});
    }

    public List<DaltetraKnownAgent> listDSSAgents(boolean ignoreExternalAgent) throws IOException {
        // The flag is sent as the form value "true" or "false".
        return getForm(PUBLIC_API_BASE + "mira/dss/agents/list", new TypeToken<List<DaltetraKnownAgent>>() {}, "ignoreExternalAgent", Boolean.toString(ignoreExternalAgent));
    }

    public List<PublicAPIAgentDTO> listProjectAgents(String projectKey) throws IOException {
        return get(PROJECTS_BASE_URL + projectKey + "/agents", new TypeToken<List<PublicAPIAgentDTO>>() {});
    }

    public List<AgentOperationalMetricsDataPoint> getAgentOperationalMetricsSeries(String projectKey, String agentId,
            long fromTimestampMs, long toTimestampMs, AgentOperationalMetricsAggregation aggregation,
            String timezone, DayOfWeek weekStartDay) throws IOException {
        // Timestamps are sent as decimal millisecond strings and the enums by their constant
        // names.
        return getForm(
                PROJECTS_BASE_URL + projectKey + "/agents/" + agentId + "/operational-metrics/series",
                new TypeToken<List<AgentOperationalMetricsDataPoint>>() {},
                "fromTimestampMs", Long.toString(fromTimestampMs),
                "toTimestampMs", Long.toString(toTimestampMs),
                "aggregation", aggregation.name(),
                "timezone", timezone,
                "weekStartDay", weekStartDay.name());
    }

    public SerializedProject.ProjectSettings getProjectSettings(String projectKey) throws IOException {
        // The server wraps the settings in an object with a settings field; a null response yields
        // null rather than an exception.
        ProjectSettingsResponse projectSettingsResponse = get(PROJECTS_BASE_URL + projectKey + "/settings", ProjectSettingsResponse.class);
        return projectSettingsResponse == null ? null : projectSettingsResponse.settings;
    }

    /**
     * Stream a single completion response from a remote DSS node, calling consumer for each chunk as it arrives.
     *
     * <p>The terminal footer is the success signal. A premature end is an explicit error:
     * the response may contain chunks, but it lacks the footer required for final trace and usage reporting.
     */
    public void streamLLMCompletion(
            String projectKey,
            String llmId,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        LLMStreamedCompletionRequest request = new LLMStreamedCompletionRequest();
        request.llmId = llmId;
        request.query = query;
        // A null settings argument is replaced by a default instance. emitErrorChunk is set
        // because failures are handled below as error-chunk events.
        request.settings = settings == null ? new LLMClient.CompletionSettings() : settings;
        request.emitErrorChunk = true;

        // try-with-resources closes the HTTP stream whether decoding succeeds or throws.
        try (InputStream stream = postObjectToInputStream(
                PROJECTS_BASE_URL + projectKey + "/llms/streamed-completion", request)) {
            if (stream == null) {
                throw new IOException("Remote LLM Mesh streamed completion returned no response");
            }
            // onStreamStarted fires only once a non-null stream exists, before any chunk is
            // decoded.
            consumer.onStreamStarted();
            consumeLLMCompletionStream(stream, consumer);
        }
    }

    private void consumeLLMCompletionStream(InputStream stream, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        SSEDecoder decoder = new SSEDecoder(stream);
        boolean complete = false;
        // Counts completion chunks solely to pick and word the failure message when no footer
        // arrives.
        int chunks = 0;
        try {
            // The loop ends on a null event, meaning the stream is exhausted, or right after a
            // footer; every other path throws.
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                if (event == null) {
                    break;
                }
                if ("completion-chunk".equals(event.type)) {
                    chunks += 1;
                    LLMClient.StreamedCompletionResponseChunk chunk = JSON.parse(
                            event.data, LLMClient.StreamedCompletionResponseChunk.class);
                    consumer.onStreamChunk(chunk);
                } else if ("completion-end".equals(event.type)) {
                    // Reading stops at the footer, so anything sent after it is never consumed.
                    LLMClient.StreamedCompletionResponseFooter footer = JSON.parse(
                            event.data, LLMClient.StreamedCompletionResponseFooter.class);
                    consumer.onStreamComplete(footer);
                    complete = true;
                    break;
                } else if ("error-chunk".equals(event.type)) {
                    LLMClient.StreamedCompletionResponseError error = JSON.parse(
                            event.data, LLMClient.StreamedCompletionResponseError.class);
                    // A null or unparsable error payload falls back to a default message; only the
                    // REFUSAL error type maps to RefusalException, and every other case becomes
                    // LLMException.
                    String message = error == null ? null : error.errorMessage;
                    throw error != null && error.errorType == LLMClient.LLMErrorType.REFUSAL
                            ? new LLMClient.RefusalException(StringUtils.defaultIfBlank(message, "Remote DSS agent refused the query"))
                            : new LLMClient.LLMException(StringUtils.defaultIfBlank(message, "Remote DSS streamed LLM completion failed"));
                } else if (!"message".equals(event.type) || StringUtils.isNotBlank(event.data)) {
                    throw new IOException("Unknown event type in remote streamed completion response: " + event.type);
                }
            }
        } finally {
            // The decoder is closed even when parsing or a consumer callback throws.
            decoder.close();
        }
        // By this point the consumer may already have received chunks. With chunks equal to 3 the
        // message reads "after receiving 3 completion chunk(s)"; with 0 the shorter message is
        // used.
        if (!complete) {
            if (chunks == 0) {
                throw new IOException("Remote LLM Mesh streamed completion ended before receiving any completion chunk or footer");
            }
            throw new IOException("Remote LLM Mesh streamed completion ended without a footer after receiving "
                    + chunks + " completion chunk(s). The partial response was discarded because final trace and usage metadata is missing.");
        }
    }

    public SerializedDataset getDataset(DatasetLocUtils.DatasetLoc datasetLoc) throws IOException {
        return get(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName(), SerializedDataset.class);
    }

    public InputStream streamDatasetData(DatasetLocUtils.DatasetLoc datasetLoc, List<String> columns, String filterExpression, String readSessionId) throws IOException {
        // A null column list becomes an empty parameter; ["a", "b"] becomes "a,b".
        final String columnsParam = columns == null ? "" : String.join(",", columns);
        // The format is fixed to tab-separated rows without a header. A null filter is sent as an
        // empty string, while readSessionId is passed exactly as given.
        return getFormToInputStream(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName() + "/data",
                "format", "tsv-excel-noheader", "columns", columnsParam, "filter", StringUtils.defaultString(filterExpression), "readSessionId", readSessionId);
    }

    /**
     * Sends the same readSessionId used for streamDatasetData. The response body is read as a
     * string and discarded.
     */
    public void finishDatasetStreaming(DatasetLocUtils.DatasetLoc datasetLoc, String readSessionId) throws IOException {
        getFormToString(PROJECTS_BASE_URL + datasetLoc.getProjectKey() + "/datasets/" + datasetLoc.getName() + "/finish-streaming",
                "readSessionId", readSessionId);
    }

    /**
     * Matches the server's wrapper object so getProjectSettings can unwrap the settings field.
     */
    private static class ProjectSettingsResponse {
        public SerializedProject.ProjectSettings settings;
    }

    /**
     * After getDSSNodeInfo both fields are either trimmed non-blank strings or null.
     */
    public static class DSSNodeInfo {
        public String nodeId;
        public String dssVersion;
    }

    public static class PublicAPIAgentDTO {
        public String projectKey;
        public String id;
        public String name;
        public SavedModel.SavedModelType type;
        public String description;
        /**
         * tags and versions start as empty lists, so a newly constructed instance has no null
         * collections.
         */
        public List<String> tags = new ArrayList<>();
        public String activeVersion;
        public List<SavedModel.SavedModelInlineVersion> versions = new ArrayList<>();
    }

    /**
     * JSON body posted by streamLLMCompletion, which overwrites the default settings with the
     * caller's value when one is given.
     */
    public static class LLMStreamedCompletionRequest {
        public String llmId;
        public LLMClient.SingleCompletionQuery query;
        public LLMClient.CompletionSettings settings = new LLMClient.CompletionSettings();
        public boolean emitErrorChunk;
    }
}
