/*
 * Talks to one Azure Foundry project's data-plane HTTP API. It lists agents, enables or disables
 * an agent, lists Application Insights connections, resolves an agent's runnable version, creates
 * conversations and posts agent responses that may come back as server-sent events. Each public
 * call builds a URI from the configured endpoint and an AzureFoundryProjectRef, then hands the
 * request to the inherited execRequest with a handler lambda. That handler checks the status,
 * parses the body, and on a failing status goes through the overridden buildRequestFailure, which
 * sets 401 and 403 apart. During streaming each decoded event goes to a StreamEventConsumer while
 * the newest response snapshot is kept, so completion can be judged when the stream ends. Static
 * helpers collect readable text from the nested output JSON of a response.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.Header;
import com.daltetra.dss.shadelib.org.apache.http.HttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.entity.ContentType;
import com.daltetra.dss.shadelib.org.apache.http.entity.StringEntity;
import com.daltetra.dss.shadelibazure.com.azure.core.credential.TokenCredential;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AzureFoundryProjectDataPlaneClient extends AbstractAzureFoundryHttpClient {
    /**
     * Sent as the api-version query parameter on every URI made by buildProjectUriBuilder; the
     * OpenAI-style URIs carry "/openai/v1" in their path instead and get no such parameter.
     */
    private static final String AGENTS_API_VERSION = "v1";
    /**
     * Only its scheme, host and port are read by the URI builders; its path is never used. The
     * host is always prefixed with "<resourceFoundryName>.services.".
     */
    private final URI projectDataPlaneEndpointUri;

    public AzureFoundryProjectDataPlaneClient(ProxySettings proxySettings, TokenCredential credential, String projectDataPlaneEndpoint, Map<String, String> customHeaders, boolean trustAllSSLCertificates) {
        super(proxySettings, credential, projectDataPlaneEndpoint + "/.default", customHeaders, trustAllSSLCertificates);
        this.projectDataPlaneEndpointUri = URI.create(StringUtils.removeEnd(projectDataPlaneEndpoint, "/"));
    }

    public AzureFoundryProjectDataPlaneClient(MicrosoftFoundryAgentsConnection connection, AuthCtx authCtx) {
        // Credential and custom headers are resolved against the caller's auth context; the SSL
        // trust flag is read straight from the connection params.
        this(
            connection.getProxySettings(),
            connection.getTokenCredential(authCtx),
            connection.getEffectiveProjectDataPlaneEndpoint(),
            connection.getResolvedCustomHeaders(authCtx),
            connection.params.trustAnySSLCertificate
        );
    }

    /**
     * Starts at the project's /agents?api-version=v1 URL and follows nextLink page by page,
     * keeping agents in response order. A bare-array response has no nextLink, so it costs exactly
     * one request.
     */
    public List<ProjectAgent> listAgents(AzureFoundryProjectRef projectRef) throws IOException {
        String nextUrl = buildListAgentsUri(projectRef).toString();
        List<ProjectAgent> agents = new ArrayList<>();

        while (StringUtils.isNotBlank(nextUrl)) {
            AgentListPage page = execRequest(
                new HttpGet(nextUrl),
                (requestUri, response) -> handleJsonAgentListResponse(projectRef, requestUri, response)
            );
            if (page.agents != null) {
                agents.addAll(page.agents);
            }
            // A null or blank nextLink ends the loop; any other value becomes the next GET URL
            // unchanged.
            nextUrl = page.nextLink;
        }

        return agents;
    }
    
    public void setAgentEnabled(AzureFoundryProjectRef projectRef, String agentName, boolean enabled) throws IOException {
        // For example, agent "bot" with enabled=false gives the path
        // /api/projects/{project}/agents/bot:disable, plus the api-version query.
        HttpPost request = new HttpPost(
            buildProjectUri(projectRef, "/agents/" + agentName + (enabled ? ":enable" : ":disable"))
        );
        // The POST carries an empty JSON object as its body.
        request.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));
        
        execRequest(request, (requestUri, response) -> {
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before the status is checked, so a failure message can include it.
            String body = readResponseBody(response);
            if (statusCode >= 200 && statusCode < 300) {
                // Any 2xx status counts as success; nothing from the body is used.
                return null;
            }
            throw buildRequestFailure(requestUri, statusCode, body);
        });
    }

    public List<ProjectConnection> listApplicationInsightsConnections(AzureFoundryProjectRef projectRef) throws IOException {
        URI firstPage;
        try {
            // The connectionType=AppInsights filter is added on top of the api-version parameter,
            // and the URI is built before any request is sent. A URI syntax failure surfaces as an
            // IOException.
            firstPage = buildProjectUriBuilder(projectRef, "/connections")
                .addParameter("connectionType", "AppInsights")
                .build();
        } catch (Exception e) {
            throw new IOException("Could not build Azure Foundry project connections URI", e);
        }
        String nextUrl = firstPage.toString();
        List<ProjectConnection> connections = new ArrayList<>();

        while (StringUtils.isNotBlank(nextUrl)) {
            ProjectConnectionPage page = execRequest(new HttpGet(nextUrl), new TypeToken<ProjectConnectionPage>() {
            });
            // Validation covers every page: a missing page, a missing value list, or any null
            // connection or connection with a blank type fails the whole listing, so no partial
            // list is ever returned.
            if (page == null || page.value == null || page.value.stream().anyMatch(connection -> connection == null || StringUtils.isBlank(connection.type))) {
                throw new IOException("Azure Foundry project connections payload is incomplete");
            }
            connections.addAll(page.value);
            if (StringUtils.isBlank(page.nextLink)) {
                nextUrl = null;
            } else {
                // nextLink is resolved against the first page's URI, so it may be relative or
                // absolute. Scheme and authority must then match case-insensitively and the path
                // exactly, which leaves only the query free to change. For example, a link whose
                // host is not the project's host is rejected.
                URI nextPage = firstPage.resolve(page.nextLink);
                if (!StringUtils.equalsIgnoreCase(firstPage.getScheme(), nextPage.getScheme())
                        || !StringUtils.equalsIgnoreCase(firstPage.getAuthority(), nextPage.getAuthority())
                        || !StringUtils.equals(firstPage.getPath(), nextPage.getPath())) {
                    throw new IOException("Azure Foundry connections pagination left the project endpoint");
                }
                nextUrl = nextPage.toString();
            }
        }

        return connections;
    }

    public String resolveAgentVersion(AzureFoundryProjectRef projectRef, String agentName) throws IOException {
        String trimmedAgentName = StringUtils.trimToEmpty(agentName);
        // Only the requested name is trimmed; agent names are compared as returned,
        // case-sensitively, and every page of agents is fetched first.
        List<ProjectAgent> matchingAgents = listAgents(projectRef).stream()
            .filter(agent -> agent != null && StringUtils.equals(trimmedAgentName, agent.name))
            .toList();

        if (matchingAgents.isEmpty()) {
            throw new IOException(String.format(
                "Could not resolve Azure Foundry agent '%s' in project '%s'. Configure an Azure Foundry agent name and version.",
                trimmedAgentName,
                projectRef.projectName()
            ));
        }
        if (matchingAgents.size() > 1) {
            throw new IOException(String.format(
                "Multiple Azure Foundry agents named '%s' were found in project '%s'. Configure the Azure Foundry agent version.",
                trimmedAgentName,
                projectRef.projectName()
            ));
        }

        // A single exact match is required before the version is read; zero or several matches
        // fail above with messages asking for explicit configuration.
        String agentVersion = getRunnableAgentVersion(matchingAgents.get(0));
        if (StringUtils.isBlank(agentVersion)) {
            throw new IOException(String.format(
                "Azure Foundry agent '%s' in project '%s' has no published version.",
                trimmedAgentName,
                projectRef.projectName()
            ));
        }
        return agentVersion;
    }

    public StreamResponseResult streamResponse(
        AzureFoundryProjectRef projectRef,
        String agentReferenceName,
        String agentVersion,
        String input,
        Integer maxOutputTokens,
        String conversationId,
        StreamEventConsumer streamEventConsumer
    ) throws Exception {
        // The OpenAI-style path is used here, so the URI has no api-version query; the Accept
        // header asks for SSE, but a plain JSON reply is also handled.
        HttpPost request = new HttpPost(buildProjectOpenAIUri(projectRef, "/responses"));
        request.setHeader("Accept", "text/event-stream");
        request.setEntity(new StringEntity(JSON.json(buildResponseBody(agentReferenceName, agentVersion, input, maxOutputTokens, conversationId, true)), ContentType.APPLICATION_JSON));

        try {
            // The handler passes IOException through unchanged and wraps any other checked
            // exception, such as one thrown by the consumer, in AzureFoundryStreamingException.
            // The catch below unwraps it, so callers see the original exception.
            return execRequest(request, (requestUri, response) -> {
                try {
                    return handleStreamingResponse(requestUri, response, streamEventConsumer);
                } catch (IOException e) {
                    throw e;
                } catch (Exception e) {
                    throw new AzureFoundryStreamingException(e);
                }
            });
        } catch (AzureFoundryStreamingException e) {
            throw e.wrapped;
        }
    }

    public AzureFoundryConversation createConversation(AzureFoundryProjectRef projectRef) throws Exception {
        // Posts an empty JSON object to /openai/v1/conversations; the handler returns only the new
        // conversation's id and fails when it is blank.
        HttpPost request = new HttpPost(buildProjectOpenAIUri(projectRef, "/conversations"));
        request.setEntity(new StringEntity("{}", ContentType.APPLICATION_JSON));

        return execRequest(request, (requestUri, response) -> handleJsonCreateConversationResponse(projectRef, requestUri, response));
    }

    private URI buildListAgentsUri(AzureFoundryProjectRef projectRef) throws IOException {
        return buildProjectUri(projectRef, "/agents");
    }

    /**
     * Failures from buildProjectUriBuilder, already IOExceptions, are wrapped a second time here
     * so the message also names the path suffix.
     */
    private URI buildProjectUri(AzureFoundryProjectRef projectRef, String pathSuffix) throws IOException {
        try {
            return buildProjectUriBuilder(projectRef, pathSuffix).build();
        } catch (Exception e) {
            throw new IOException(
                String.format(
                    "Failed to build Azure Foundry project data-plane URI for account=%s, project=%s, subscription=%s, path=%s",
                    projectRef.resourceFoundryName(),
                    projectRef.projectName(),
                    projectRef.subscriptionId(),
                    pathSuffix
                ),
                e
            );
        }
    }

    private URI buildProjectOpenAIUri(AzureFoundryProjectRef projectRef, String pathSuffix) throws IOException {
        try {
            return new URIBuilder()
                .setScheme(projectDataPlaneEndpointUri.getScheme())
                .setHost(projectRef.resourceFoundryName() + ".services." + projectDataPlaneEndpointUri.getHost())
                .setPort(projectDataPlaneEndpointUri.getPort())
                .setPath("/api/projects/" + projectRef.projectName() + "/openai/v1" + pathSuffix)
                .build();
        } catch (Exception e) {
            throw new IOException(
                String.format(
                    "Failed to build Azure Foundry project OpenAI URI for account=%s, project=%s, subscription=%s, path=%s",
                    projectRef.resourceFoundryName(),
                    projectRef.projectName(),
                    projectRef.subscriptionId(),
                    pathSuffix
                ),
                e
            );
        }
    }

    private URIBuilder buildProjectUriBuilder(AzureFoundryProjectRef projectRef, String pathSuffix) throws IOException {
        try {
            return new URIBuilder()
                    .setScheme(projectDataPlaneEndpointUri.getScheme())
                    .setHost(projectRef.resourceFoundryName() + ".services." + projectDataPlaneEndpointUri.getHost())
                    .setPort(projectDataPlaneEndpointUri.getPort())
                    .setPath("/api/projects/" + projectRef.projectName() + pathSuffix)
                    .addParameter("api-version", AGENTS_API_VERSION);
        } catch (Exception e) {
            throw new IOException(
                String.format(
                    "Failed to build Azure Foundry project data-plane URI builder for account=%s, project=%s, subscription=%s",
                    projectRef.resourceFoundryName(),
                    projectRef.projectName(),
                    projectRef.subscriptionId()
                ),
                e
            );
        }
    }

    /**
     * Example output:
     * {"agent_reference":{"type":"agent_reference","name":"a","version":"3"},"input":"hi","conversation":"c1","stream":true,"max_output_tokens":500}.
     * The version and max_output_tokens keys appear only when set.
     */
    private JsonObject buildResponseBody(String agentReferenceName, String agentVersion, String input, Integer maxOutputTokens, String conversationId, boolean stream) {
        JsonObject body = new JsonObject();
        JsonObject agentReference = new JsonObject();
        agentReference.addProperty("type", "agent_reference");
        agentReference.addProperty("name", agentReferenceName);
        if (StringUtils.isNotBlank(agentVersion)) {
            agentReference.addProperty("version", agentVersion);
        }
        body.add("agent_reference", agentReference);
        body.addProperty("input", input);
        // Added unconditionally; a null conversationId becomes a JSON null element in the object.
        body.addProperty("conversation", conversationId);
        body.addProperty("stream", stream);
        if (maxOutputTokens != null) {
            body.addProperty("max_output_tokens", maxOutputTokens);
        }
        return body;
    }

    /**
     * Accepts two 2xx payload shapes: a bare JSON array, which is one page with no nextLink, or an
     * object whose agent array is looked up under data, value and items, with an optional
     * nextLink. Null, JSON null, other shapes or no array all fail with project context in the
     * message.
     */
    private AgentListPage handleJsonAgentListResponse(
        AzureFoundryProjectRef projectRef,
        String requestUri,
        HttpResponse response
    ) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        String body = readResponseBody(response);
        if (statusCode >= 200 && statusCode < 300) {
            JsonElement root = JSON.parse(body, JsonElement.class);
            if (root == null || root.isJsonNull()) {
                throw new IOException(
                    String.format(
                        "Azure Foundry project agents payload is empty for account=%s, project=%s, subscription=%s, request=%s",
                        projectRef.resourceFoundryName(),
                        projectRef.projectName(),
                        projectRef.subscriptionId(),
                        requestUri
                    )
                );
            }
            if (root.isJsonArray()) {
                return new AgentListPage(parseProjectAgents(root.getAsJsonArray()), null);
            }
            if (!root.isJsonObject()) {
                throw new IOException(
                    String.format(
                        "Unexpected Azure Foundry project agents payload for account=%s, project=%s, subscription=%s: expected array or object (request=%s)",
                        projectRef.resourceFoundryName(),
                        projectRef.projectName(),
                        projectRef.subscriptionId(),
                        requestUri
                    )
                );
            }

            JsonObject rootObject = root.getAsJsonObject();
            // nextLink is read before the array check, but it is used only when an array is found.
            String nextLink = MiraJSONUtils.getStringProperty(rootObject, "nextLink");
            JsonArray array = MiraJSONUtils.firstArray(rootObject, "data", "value", "items");
            if (array == null) {
                throw new IOException(
                    String.format(
                        "Unexpected Azure Foundry project agents payload for account=%s, project=%s, subscription=%s: missing agents array under data/value/items (request=%s)",
                        projectRef.resourceFoundryName(),
                        projectRef.projectName(),
                        projectRef.subscriptionId(),
                        requestUri
                    )
                );
            }
            return new AgentListPage(parseProjectAgents(array), nextLink);
        }
        throw buildRequestFailure(requestUri, statusCode, body);
    }

    private AzureFoundryConversation handleJsonCreateConversationResponse(
        AzureFoundryProjectRef projectRef,
        String requestUri,
        HttpResponse response
    ) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        String body = readResponseBody(response);
        if (statusCode >= 200 && statusCode < 300) {
            JsonElement root = JSON.parse(body, JsonElement.class);
            if (root == null || root.isJsonNull()) {
                throw new IOException(
                    String.format(
                        "Azure Foundry conversation payload is empty for account=%s, project=%s, subscription=%s, request=%s",
                        projectRef.resourceFoundryName(),
                        projectRef.projectName(),
                        projectRef.subscriptionId(),
                        requestUri
                    )
                );
            }

            // The conversation id must be a non-blank "id" string on the root; other fields of the
            // reply are ignored.
            String id = JsonUtils.getOrNullStr(root, "id");
            if (StringUtils.isBlank(id)) {
                throw new IOException(
                    String.format(
                        "Azure Foundry conversation ID is empty or null for account=%s, project=%s, subscription=%s, request=%s",
                        projectRef.resourceFoundryName(),
                        projectRef.projectName(),
                        projectRef.subscriptionId(),
                        requestUri
                    )
                );
            }
            return new AzureFoundryConversation(id);
        }
        throw buildRequestFailure(requestUri, statusCode, body);
    }

    /**
     * Binds each element to ProjectAgent and skips elements that bind to null. Because
     * rawDefinition is transient, the binder leaves it empty, so the untyped
     * versions.latest.definition object is copied in separately.
     */
    private List<ProjectAgent> parseProjectAgents(JsonArray array) {
        List<ProjectAgent> agents = new ArrayList<>();
        if (array == null) {
            return agents;
        }

        for (JsonElement element : array) {
            ProjectAgent agent = JSON.parse(element, ProjectAgent.class);
            if (agent != null) {
                // Looked up before the typed null checks, but stored only when the bound agent has
                // a latest definition to hold it.
                var definition = JsonUtils.getAsJsonObjectOrNull(element, "versions", "latest", "definition");
                if (
                    agent.versions != null
                            && agent.versions.latest != null
                            && agent.versions.latest.definition != null
                ) {
                    agent.versions.latest.definition.rawDefinition =
                            definition == null ? null : definition.deepCopy();
                }
                agents.add(agent);
            }
        }

        return agents;
    }

    /**
     * Prefers latest.version, falls back to latest.id when version is blank, and trims the result.
     * For example, version "  " and id " v7 " give "v7"; both blank, or no latest version, give
     * null.
     */
    public static String getRunnableAgentVersion(ProjectAgent agent) {
        if (agent == null || agent.versions == null || agent.versions.latest == null) {
            return null;
        }

        ProjectAgentVersion latestVersion = agent.versions.latest;

        return StringUtils.trimToNull(StringUtils.defaultIfBlank(latestVersion.version, latestVersion.id));
    }

    @Override
    protected IOException buildRequestFailure(String requestUri, int statusCode, String body) {
        // Authentication and authorization failures get a dedicated subclass so callers can tell
        // them apart by type; its message text matches the generic one.
        if (statusCode == 401 || statusCode == 403) {
            return new AzureFoundryProjectAccessException(requestUri, statusCode, body);
        }
        return new IOException(String.format("Azure Foundry project request failed for %s with HTTP %d and body %s", requestUri, statusCode, body));
    }

    /**
     * Non-2xx statuses fail with the body. A 2xx reply with no entity fails, and one without an
     * event-stream content type is parsed whole as a single response with streamed=false and no
     * consumer calls. For SSE, onStreamStarted runs once, each JSON event updates the last
     * response snapshot and is then forwarded, and the decoder is closed on every exit.
     */
    private StreamResponseResult handleStreamingResponse(String requestUri, HttpResponse response, StreamEventConsumer streamEventConsumer) throws Exception {
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode >= 200 && statusCode < 300) {
            if (response.getEntity() == null) {
                throw new IOException("Azure Foundry response returned no response body");
            }
            if (!isSseResponse(response)) {
                return new StreamResponseResult(parseNonStreamingResponse(requestUri, response), false);
            }

            ProjectResponse lastResponse = null;
            SSEDecoder decoder = null;
            try {
                decoder = new SSEDecoder(response.getEntity().getContent());
                streamEventConsumer.onStreamStarted();
                while (true) {
                    SSEDecoder.HTTPSSEEvent event = decoder.next();
                    if (event == null) {
                        break;
                    }
                    // Events with blank data, such as keep-alives, are skipped without reaching
                    // the consumer.
                    if (StringUtils.isBlank(event.data)) {
                        continue;
                    }
                    // "[DONE]" ends the stream successfully whatever the last snapshot's status,
                    // even when no snapshot arrived and the result's response is null.
                    if ("[DONE]".equals(StringUtils.trim(event.data))) {
                        return new StreamResponseResult(lastResponse, true);
                    }
                    JsonObject payload = parseSsePayload(event);
                    if (payload == null) {
                        continue;
                    }
                    JsonObject eventData = getEventData(payload);
                    String eventType = getEffectiveEventType(event, payload, eventData);
                    // The snapshot is updated before the consumer sees the event, so a consumer
                    // exception still leaves the order unchanged.
                    ProjectResponse responseEvent = parseProjectResponseEvent(eventType, eventData);
                    if (responseEvent != null) {
                        lastResponse = responseEvent;
                    }
                    streamEventConsumer.onEvent(eventType, eventData);
                }

                // Without "[DONE]", end of stream counts as success only if the last snapshot is
                // completed. For example, response.created (in_progress) followed by
                // response.completed (completed) succeeds, while a stream whose last snapshot is
                // in_progress throws.
                if (isCompletedResponse(lastResponse)) {
                    return new StreamResponseResult(lastResponse, true);
                }
                throw new IOException("Azure Foundry response stream ended before receiving a terminal completion marker for " + requestUri);
            } finally {
                if (decoder != null) {
                    decoder.close();
                }
            }
        } else {
            throw buildRequestFailure(requestUri, statusCode, readResponseBody(response));
        }
    }

    private boolean isCompletedResponse(ProjectResponse response) {
        // An exact, case-sensitive match on "completed"; statuses such as "failed" or "incomplete"
        // are not terminal here.
        return response != null && "completed".equals(response.status);
    }

    private boolean isSseResponse(HttpResponse response) {
        Header header = response.getEntity().getContentType();
        // A case-insensitive substring match, so "text/event-stream; charset=utf-8" counts; a
        // missing Content-Type header means the reply is treated as non-streaming.
        return header != null && StringUtils.containsIgnoreCase(header.getValue(), "text/event-stream");
    }

    private ProjectResponse parseNonStreamingResponse(String requestUri, HttpResponse response) throws IOException {
        String body = readResponseBody(response);
        // A blank body fails here; parseProjectResponse returns null only when the parsed root is
        // not a JSON object.
        if (StringUtils.isBlank(body)) {
            throw new IOException("Azure Foundry non-streaming response was empty for " + requestUri);
        }
        ProjectResponse projectResponse = parseProjectResponse(JSON.parse(body, JsonElement.class));
        if (projectResponse == null) {
            throw new IOException("Azure Foundry non-streaming response could not be parsed for " + requestUri);
        }
        return projectResponse;
    }

    private JsonObject parseSsePayload(SSEDecoder.HTTPSSEEvent event) {
        // Returns null for data that is not a JSON object, and the caller then skips the event;
        // the SSE event type is logged for diagnosis.
        JsonObject payload = MiraJSONUtils.parseJsonObject(event.data);
        if (payload == null) {
            logger.debugV("Ignoring non-JSON Azure Foundry stream event payload. transportType='%s'", event.type);
        }
        return payload;
    }

    private JsonObject getEventData(JsonObject payload) {
        // Unwraps an envelope only when the payload has an object "data" and also an "event" or
        // "type" key. For example, {"type":"x","data":{"id":"r"}} yields {"id":"r"}, while
        // {"data":{...}} alone is returned whole.
        JsonObject data = JsonUtils.getAsJsonObjectOrNull(payload, "data");
        if (data != null && (payload.has("event") || payload.has("type"))) {
            return data;
        }
        return payload;
    }

    private String getEffectiveEventType(SSEDecoder.HTTPSSEEvent event, JsonObject payload, JsonObject eventData) {
        // A specific SSE event field wins; "message", the SSE default, is treated as no type.
        if (StringUtils.isNotBlank(event.type) && !"message".equals(event.type)) {
            return event.type;
        }

        // Fallback order: payload.type, payload.event, eventData.type, then eventData.object. For
        // example, SSE type "message" with data {"type":"response.output_text.delta"} gives
        // "response.output_text.delta". If none is set, the raw SSE type is returned, which may be
        // "message" or null.
        String type = StringUtils.trimToNull(JsonUtils.getOrNullStr(payload, "type"));
        if (StringUtils.isBlank(type)) {
            type = StringUtils.trimToNull(JsonUtils.getOrNullStr(payload, "event"));
        }
        if (StringUtils.isBlank(type)) {
            type = StringUtils.trimToNull(JsonUtils.getOrNullStr(eventData, "type"));
        }
        if (StringUtils.isBlank(type)) {
            type = StringUtils.trimToNull(JsonUtils.getOrNullStr(eventData, "object"));
        }
        return StringUtils.defaultIfBlank(type, event.type);
    }

    private ProjectResponse parseProjectResponseEvent(String eventType, JsonObject eventData) {
        // A nested "response" object, as wrapped events carry, is taken as the snapshot first; a
        // non-object "response" falls through to the check below.
        JsonElement responseElement = JsonUtils.getOrNull(eventData, "response");
        ProjectResponse response = parseProjectResponse(responseElement != null && !responseElement.isJsonNull() ? responseElement : null);
        if (response != null) {
            return response;
        }
        // Otherwise eventData itself counts as a snapshot only for "response."-prefixed types that
        // carry an id plus a status or output, so delta events without these keys never replace
        // the snapshot.
        if (eventType != null && eventType.startsWith("response.") && eventData.has("id") && (eventData.has("status") || eventData.has("output"))) {
            return parseProjectResponse(eventData);
        }
        return null;
    }

    /**
     * Builds the response by hand rather than binding, so output, error and incomplete_details
     * stay untyped, with JSON null turned into Java null. The result is null only when the element
     * is not an object.
     */
    private ProjectResponse parseProjectResponse(JsonElement element) {
        JsonObject object = JsonUtils.getAsJsonObjectOrNull(element);
        if (object == null) {
            return null;
        }
        JsonElement output = JsonUtils.getOrNull(object, "output");
        JsonElement error = JsonUtils.getOrNull(object, "error");
        JsonElement incompleteDetails = JsonUtils.getOrNull(object, "incomplete_details");

        ProjectResponse response = new ProjectResponse();
        response.id = JsonUtils.getStringMemberOrNull(object, "id");
        response.status = JsonUtils.getStringMemberOrNull(object, "status");
        response.output = output != null && !output.isJsonNull() ? output : null;
        response.output_text = JsonUtils.getStringMemberOrNull(object, "output_text");
        response.usage = parseProjectResponseUsage(JsonUtils.getAsJsonObjectOrNull(object, "usage"));
        response.error = parseRunError(error != null && !error.isJsonNull() ? error : null);
        response.incomplete_details = incompleteDetails != null && !incompleteDetails.isJsonNull() ? incompleteDetails : null;
        return response;
    }

    /**
     * Both naming schemes are read independently and never reconciled, so a caller must check both
     * pairs; absent fields stay null.
     */
    private ProjectResponseUsage parseProjectResponseUsage(JsonObject object) {
        if (object == null) {
            return null;
        }
        ProjectResponseUsage usage = new ProjectResponseUsage();
        usage.input_tokens = JsonUtils.getAsIntOrNull(object, "input_tokens");
        usage.output_tokens = JsonUtils.getAsIntOrNull(object, "output_tokens");
        usage.total_tokens = JsonUtils.getAsIntOrNull(object, "total_tokens");
        // Also check for Chat Completions API style field names
        usage.prompt_tokens = JsonUtils.getAsIntOrNull(object, "prompt_tokens");
        usage.completion_tokens = JsonUtils.getAsIntOrNull(object, "completion_tokens");
        return usage;
    }

    /**
     * An object error gives code and message, and a primitive such as a bare string gives only
     * message. JSON null, arrays or an absent element give null.
     */
    private RunError parseRunError(JsonElement element) {
        JsonObject object = JsonUtils.getAsJsonObjectOrNull(element);
        if (object != null) {
            RunError error = new RunError();
            error.code = JsonUtils.getStringMemberOrNull(object, "code");
            error.message = JsonUtils.getStringMemberOrNull(object, "message");
            return error;
        }
        if (element != null && element.isJsonPrimitive()) {
            RunError error = new RunError();
            error.message = element.getAsString();
            return error;
        }
        return null;
    }

    /**
     * Bound from each agent list element by JSON.parse; field names match the JSON keys.
     */
    public static class ProjectAgent {
        public String id;
        public String name;
        public String state;
        public AgentVersions versions;
    }

    public static class AgentVersions {
        public ProjectAgentVersion latest;
    }

    public static class ProjectAgentVersion {
        public String id;
        public String version;
        public String name;
        public String description;
        public Map<String, String> metadata;
        public ProjectAgentDefinition definition;
    }
    
    public static class ProjectAgentDefinition {
        public String id;
        public String kind;
        /**
         * Transient, so JSON binding skips it in both directions; only parseProjectAgents fills
         * it, with a copy of the untyped definition object.
         */
        public transient JsonObject rawDefinition;
    }

    public static class RunError {
        public String code;
        public String message;
    }

    /**
     * Field names follow the response JSON's snake_case keys, but instances are filled only by
     * parseProjectResponse, not by binding.
     */
    public static class ProjectResponse {
        public String id;
        public String status;
        public JsonElement output;
        public String output_text;
        public ProjectResponseUsage usage;
        public RunError error;
        public JsonElement incomplete_details;
    }

    public static class ProjectResponseUsage {
        public Integer input_tokens;
        public Integer output_tokens;
        public Integer total_tokens;
        public Integer prompt_tokens;
        public Integer completion_tokens;
    }

    public record AzureFoundryConversation(String id) {
    }

    /**
     * Bound by type token from the connections listing; listApplicationInsightsConnections rejects
     * any entry whose type is blank.
     */
    public static class ProjectConnection {
        public String name;
        public String type;
        public String target;
        public Boolean isDefault;
    }

    private static class ProjectConnectionPage {
        public List<ProjectConnection> value;
        public String nextLink;
    }

    /**
     * After the two-argument constructor, agents is never null; nextLink stays null for bare-array
     * pages, which ends listing.
     */
    private static class AgentListPage {
        public List<ProjectAgent> agents = Collections.emptyList();
        public String nextLink;

        private AgentListPage() {
        }

        private AgentListPage(List<ProjectAgent> agents, String nextLink) {
            this.agents = (agents == null) ? Collections.emptyList() : agents;
            this.nextLink = nextLink;
        }
    }

    /**
     * Carries the request URI, status and raw body as fields so callers can react to 401 or 403
     * without parsing the message.
     */
    public static class AzureFoundryProjectAccessException extends IOException {
        public final String requestUri;
        public final int statusCode;
        public final String responseBody;

        public AzureFoundryProjectAccessException(String requestUri, int statusCode, String responseBody) {
            super(String.format("Azure Foundry project request failed for %s with HTTP %d and body %s", requestUri, statusCode, responseBody));
            this.requestUri = requestUri;
            this.statusCode = statusCode;
            this.responseBody = responseBody;
        }
    }

    /**
     * streamed is false when the server answered with plain JSON. response can be null only when
     * "[DONE]" arrived before any snapshot.
     */
    public static class StreamResponseResult {
        public final ProjectResponse response;
        public final boolean streamed;

        private StreamResponseResult(ProjectResponse response, boolean streamed) {
            this.response = response;
            this.streamed = streamed;
        }
    }

    /**
     * onStreamStarted is called once, only for SSE replies, before any event. onEvent gets each
     * JSON event with its effective type and unwrapped data, and any exception it throws aborts
     * the stream and reaches the streamResponse caller unchanged.
     */
    public interface StreamEventConsumer {
        void onStreamStarted() throws Exception;

        void onEvent(String eventType, JsonObject eventData) throws Exception;
    }

    /**
     * Unchecked carrier that moves a checked exception out of the handler lambda; streamResponse
     * unwraps it before it reaches callers.
     */
    private static class AzureFoundryStreamingException extends RuntimeException {
        private final Exception wrapped;

        AzureFoundryStreamingException(Exception wrapped) {
            super(wrapped);
            this.wrapped = wrapped;
        }
    }

    /**
     * Extracts text from JSON, joining the collected text values with newlines
     * and keeping the whitespace inside each value.
     */
    public static String extractTextPreservingWhitespace(JsonElement element) {
        StringBuilder text = new StringBuilder();
        appendText(element, text);
        // Returns null rather than an empty string when no text was collected.
        return text.length() == 0 ? null : text.toString();
    }

    /**
     * Extracts the text output from a Response.
     * Prefers the output_text field if present, otherwise uses extractTextPreservingWhitespace on the output, trimmed.
     */
    public static String extractResponseText(ProjectResponse response) {
        if (response == null) {
            return null;
        }
        if (StringUtils.isNotBlank(response.output_text)) {
            // output_text is returned untrimmed, while the fallback is trimmed and becomes null
            // when only whitespace remains.
            return response.output_text;
        }
        return StringUtils.trimToNull(extractTextPreservingWhitespace(response.output));
    }

    /**
     * Walks the tree depth-first. Primitives, including numbers and booleans, are appended as
     * strings, and arrays are visited in order. In objects only text, value, content and blocks
     * are visited, in that order. For example,
     * [{"type":"message","content":[{"text":"Hi"}]},{"content":[{"text":"there"}]}] gives
     * "Hi\nthere", because type values are never collected.
     */
    private static void appendText(JsonElement element, StringBuilder text) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonPrimitive()) {
            appendTextValue(text, element.getAsString());
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendText(child, text);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }

        JsonObject object = element.getAsJsonObject();
        appendText(object.get("text"), text);
        appendText(object.get("value"), text);
        appendText(object.get("content"), text);
        appendText(object.get("blocks"), text);
    }

    private static void appendTextValue(StringBuilder text, String value) {
        // Empty strings are skipped so they add no blank lines, but whitespace-only values are
        // kept as they are.
        if (value == null || value.isEmpty()) {
            return;
        }
        // A newline is added only between values, never before the first or after the last.
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(value);
    }

    /**
     * Used only by parseSsePayload for debug messages about skipped non-JSON events.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.azure-foundry-project-client");
}
