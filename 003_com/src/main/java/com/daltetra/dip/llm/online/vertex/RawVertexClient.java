/*
 * Sends chat completion, streamed chat, embedding and image generation requests to Vertex AI over
 * HTTP with Google credentials, and turns the JSON replies into the generic LLM response types.
 * The base endpoint is fixed once in the constructor; each call appends a model id and a method
 * suffix through buildUrl, then posts a Gson-serialized body through sendPost and sendRequest.
 * Those use one lazily built, shared request factory that adds authentication and status-code
 * retries, while a per-request interceptor adds custom headers expanded from variables. Error
 * replies become VertexResponseException, both for whole responses and for server-sent events in
 * the streaming path. The image path checks the query, builds a Gemini multimodal prompt and reads
 * the reply field by field.
 */
package com.daltetra.dip.llm.online.vertex;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection.CustomDatabaseProperty;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexAIEndpointLocation;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModel;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelHandlingMode;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelPreset;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModelType;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexPresetsConfig;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexWebSearchEngine;
import com.daltetra.dip.llm.online.ConfigurableOnlineLLMBackOff;
import com.daltetra.dip.llm.online.InlineImageFormatUtils;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationEditionMode;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationImage;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponse;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.WebSearchToolSettingsValidator;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery;
import com.daltetra.dip.llm.online.vertex.api.GeminiQueryAdapter;
import com.daltetra.dip.llm.online.vertex.api.GeminiResponse.ChatResponse;
import com.daltetra.dip.llm.online.vertex.api.GeminiResponse.ChatResponses;
import com.daltetra.dip.llm.online.vertex.api.GeminiResponseAdapter;
import com.daltetra.dip.llm.utils.AspectRatioMatcher;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder.HTTPSSEEvent;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.ProxyUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GoogleCloudUtils;
import com.daltetra.dip.utils.GoogleCloudUtils.GoogleCloudError;
import com.daltetra.dip.utils.GoogleCloudUtils.GoogleCloudErrorResponse;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.variables.HierarchicalVariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelibgcp.com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.AbstractHttpContent;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.GenericUrl;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpBackOffIOExceptionHandler;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpBackOffUnsuccessfulResponseHandler;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpExecuteInterceptor;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpHeaders;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequest;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestFactory;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpRequestInitializer;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.HttpResponse;
import com.daltetra.dss.shadelibgcp.com.google.api.client.http.javanet.NetHttpTransport;
import com.daltetra.dss.shadelibgcp.com.google.api.client.util.ExponentialBackOff;
import com.google.common.base.Charsets;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class RawVertexClient {

    /**
     * __REGION__ appears twice (host and location path), and replaceAll substitutes both
     * occurrences with the same region.
     */
    private static final String DEFAULT_REGIONAL_ENDPOINT_TEMPLATE = "https://__REGION__-aiplatform.googleapis.com/v1/projects/__PROJECT__/locations/__REGION__";
    
    private static final String DEFAULT_GLOBAL_ENDPOINT_TEMPLATE = "https://aiplatform.googleapis.com/v1/projects/__PROJECT__/locations/global";

    private static final String DEFAULT_MULTI_REGION_ENDPOINT_TEMPLATE = "https://aiplatform.__MULTI_REGION__.rep.googleapis.com/v1/projects/__PROJECT__/locations/__MULTI_REGION__";

    /**
     * Built on first use by getRequestFactory; volatile so a thread that sees it non-null outside
     * the lock also sees the fully built factory.
     */
    private volatile HttpRequestFactory requestFactory;
    /**
     * Set once in the constructor and ends with "/", either "/models/" or the slash added to a
     * custom URL, so "modelId:method" can be appended directly.
     */
    private String endpoint;
    private String userAgent;

    /**
     * Holds the cloud-platform-scoped copy made in the constructor, not the credential passed in.
     */
    private final GoogleCredential credential;
    private final ProxySettings proxySettings;
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    /**
     * Never null after construction (empty list when none are given), which lets
     * resolveCustomHeaders return early without any lookup.
     */
    private final List<CustomDatabaseProperty> customHeaders;
    private final String projectKey;
    private final AuthCtx authCtx;
    private final DSSConnection connection;
    private final boolean trustAllSSLCertificates;
    /**
     * Copied onto the labels field of every Gemini query sent by this client; may be null.
     */
    private final Map<String, String> googlePartnerConsumptionTrackingLabels;
    private final boolean enableWebSearch;
    private final VertexWebSearchEngine webSearchEngine;

    /**
     * Double-checked locking: the factory, transport and proxied credentials are created once, on
     * the first request, and shared by all later calls. The initializer runs for each request the
     * factory builds. It attaches authentication and a fresh status-code backoff handler, whose
     * retry decision comes from OnlineLLMUtils.retryRequired with the connection's network
     * settings.
     */
    private HttpRequestFactory getRequestFactory() {
        if (requestFactory == null) {
            synchronized (this) {
                // Another thread may have built the factory while this one waited for the lock;
                // returning here avoids building a second one.
                if (requestFactory != null) return requestFactory;
                HttpBackOffUnsuccessfulResponseHandler.BackOffRequired backOffRequired = response -> OnlineLLMUtils.retryRequired(response.getStatusCode(), networkSettings);
                NetHttpTransport httpTransport = ProxyUtils.getNetHttpTransport(proxySettings, trustAllSSLCertificates);
                GoogleCredential credentials;
                // When a proxy is configured, the credentials must be set up to go through it
                if (proxySettings != null && proxySettings.hasProxy()) {
                    credentials = GoogleCloudUtils.setupCredentialsForProxy(credential, httpTransport);
                } else {
                    credentials = credential;
                }
                HttpRequestInitializer httpRequestInitializer = httpRequest -> {
                    credentials.initialize(httpRequest);
                    // A new backoff per request, because a backoff object tracks its own retry
                    // progress and must not be shared between concurrent requests.
                    HttpBackOffUnsuccessfulResponseHandler responseHandler = new HttpBackOffUnsuccessfulResponseHandler(new ConfigurableOnlineLLMBackOff(networkSettings));
                    responseHandler.setBackOffRequired(backOffRequired);
                    httpRequest.setUnsuccessfulResponseHandler(responseHandler);
                };
                requestFactory = httpTransport.createRequestFactory(httpRequestInitializer);
            }
        }
        return requestFactory;
    }

    /**
     * The endpoint is computed here, so a blank project, or a blank region with regional location,
     * fails at construction with IllegalArgumentException. The credential must be non-null since
     * it is rescoped immediately, and the endpoint is always built for the Gemini handling mode.
     */
    public RawVertexClient(GoogleCredential credential, String googleProject, VertexAIEndpointLocation endpointLocation, String region, ProxySettings proxySettings, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, String customURL,
                           List<CustomDatabaseProperty> customHeaders, String projectKey, AuthCtx authCtx, DSSConnection connection, boolean trustAllSSLCertificates, Map<String, String> googlePartnerConsumptionTrackingLabels, boolean enableWebSearch, VertexWebSearchEngine webSearchEngine) {
        this.networkSettings = networkSettings;
        this.credential = credential.createScoped(Collections.singleton("https://www.googleapis.com/auth/cloud-platform"));
        this.proxySettings = proxySettings;
        this.customHeaders = customHeaders != null ? customHeaders : Collections.emptyList();
        this.projectKey = projectKey;
        this.authCtx = authCtx;
        this.connection = connection;
        this.trustAllSSLCertificates = trustAllSSLCertificates;
        this.googlePartnerConsumptionTrackingLabels = googlePartnerConsumptionTrackingLabels;
        this.enableWebSearch = enableWebSearch;
        this.webSearchEngine = webSearchEngine;
        this.endpoint = buildEndpoint(customURL, googleProject, endpointLocation, region, VertexModelHandlingMode.GEMINI);
    }
    
    public static String buildEndpoint(String customURL, String googleProject, VertexAIEndpointLocation endpointLocation, String region, VertexModelHandlingMode handlingMode) {
        if (StringUtils.isNotBlank(customURL)) {
            return customURL.endsWith("/") ? customURL : customURL + "/";
        }
        if (StringUtils.isBlank(googleProject)) {
            throw new IllegalArgumentException("Google Cloud project is empty");
        }
        VertexAIEndpointLocation effectiveEndpointLocation = endpointLocation != null ? endpointLocation : VertexAIEndpointLocation.REGIONAL;
        String s;
        switch(effectiveEndpointLocation){
            case GLOBAL:
                s = DEFAULT_GLOBAL_ENDPOINT_TEMPLATE
                        .replaceAll("__PROJECT__", googleProject)
                        + "/publishers/" + handlingMode.getVertexPublisher() + "/models/";
                break;
            // Both multi-region locations share one template; the host and location segment come
            // from the enum's multi-region name.
            case US, EU:
                s = DEFAULT_MULTI_REGION_ENDPOINT_TEMPLATE
                        .replaceAll("__PROJECT__", googleProject)
                        .replaceAll("__MULTI_REGION__", effectiveEndpointLocation.getMultiRegionLocation())
                        + "/publishers/" + handlingMode.getVertexPublisher() + "/models/";
                break;
            case REGIONAL:
                // The region is checked only here, since the global and multi-region endpoints do
                // not use it.
                if (StringUtils.isBlank(region)) {
                    throw new IllegalArgumentException("Google Cloud region is empty");
                }
                s = DEFAULT_REGIONAL_ENDPOINT_TEMPLATE
                        .replaceAll("__PROJECT__", googleProject)
                        .replaceAll("__REGION__", region)
                        + "/publishers/" + handlingMode.getVertexPublisher() + "/models/";
                break;
            // Reached only for a location constant not handled by the cases above.
            default:
                throw new IncompatibleClassChangeError();
        }
        return s;
    }

    /**
     * Nothing to release: responses are disconnected where they are read, in sendRequest or
     * streamChatComplete.
     */
    public void close() {
    }


    /**
     * buildUrl reads the base URL through this protected method, so a subclass can supply a
     * different one.
     */
    protected String buildEndpoint() {
        return endpoint;
    }

    /**
     * The path is appended as is, e.g. ".../models/" + "m:predict". Each map entry becomes a URL
     * query parameter, as with alt=sse for streaming; null means none.
     */
    private GenericUrl buildUrl(String query, Map<String, String> query_param) {
        String uri = buildEndpoint() +  query;
        GenericUrl url = new GenericUrl(uri);
        if(query_param!=null)
            url.putAll(query_param);
        return url;
    }
    
    /**
     * The body is serialized to JSON when JsonHttpContent is constructed, before the request is
     * sent.
     */
    private <T> T sendPost(String path, Map<String,String> query_param, Object body, Class<T> clazz, @Nullable JsonObject context) throws IOException {
        HttpRequest request = getRequestFactory().buildPostRequest(buildUrl(path,query_param), new JsonHttpContent(body));
        return sendRequest(request, clazz, context);
    }

    /**
     * Sets up retries, timeout and headers, then executes. When clazz is HttpResponse the unread,
     * still connected response is returned. Otherwise the body is read, parsed into clazz on
     * success (null when clazz is null), or turned into a thrown VertexResponseException, and the
     * connection is always released.
     */
    private <T> T sendRequest(HttpRequest request, Class<T> clazz, @Nullable JsonObject context) throws IOException {
        logger.debug(request.getRequestMethod() + " " + request.getUrl());
        // Non-2xx replies come back as responses instead of library exceptions, so the error body
        // can be read and converted by parseAndThrowVertexResponseException.
        request.setThrowExceptionOnExecuteError(false);
        // One retry count covers both the status-code handler installed by the factory and the I/O
        // handler below.
        request.setNumberOfRetries(networkSettings.maxRetries);
        request.setReadTimeout(networkSettings.queryTimeoutMS);
        // Connection-level I/O failures are retried with a default exponential backoff, separate
        // from the configurable backoff used for retryable status codes.
        request.setIOExceptionHandler(new HttpBackOffIOExceptionHandler(new ExponentialBackOff()));
        // The interceptor already on the request, such as one installed by the credential during
        // initialization, is kept and run first; custom headers are set afterwards and so replace
        // any earlier header with the same name.
        HttpExecuteInterceptor existingInterceptor = request.getInterceptor();
        request.setInterceptor(req -> {
            if (existingInterceptor != null) {
                existingInterceptor.intercept(req);
            }
            // The interceptor runs when the request executes, so custom headers are resolved again
            // on each attempt, with the request's context each time.
            HttpHeaders headers = req.getHeaders() == null ? new HttpHeaders() : req.getHeaders();
            applyCustomHeaders(headers, context);
            if(userAgent != null)
                headers.setUserAgent(userAgent);
            req.setHeaders(headers);
        });

        HttpResponse response = request.execute();
        if (clazz == HttpResponse.class) {
            // The raw response is handed to the caller, which is responsible for disconnecting it
            return (T) response;
        } else {

            try {
                String responseBody = response.parseAsString();
                if (response.isSuccessStatusCode()) {
                    return clazz != null ? JSON.parse(responseBody, clazz) : null;
                } else { // error
                    logger.info("response body: " + responseBody);

                    // Parse error
                    parseAndThrowVertexResponseException(responseBody, response);
                    return null; // never reached, the call above always throws
                }
            } finally {
                // Runs even when parsing throws or the error path throws, so the connection is
                // released in every case.
                response.disconnect();
            }
        }
    }

    /**
     * Always throws. A body starting with "{" is first read as a Google Cloud error: the code
     * comes from error.code, or is 0 when the body has no error object (e.g. {"foo":1}). The
     * decoded exception is an IOException, so it passes through the RuntimeException catch below.
     * Only a JSON parsing failure falls back to the HTTP status and the message extracted from the
     * raw response.
     */
    private static void parseAndThrowVertexResponseException(String responseBody, HttpResponse response) throws VertexResponseException {
        // Try to decode json first
        if (responseBody != null && responseBody.startsWith("{")) {
            try {
                GoogleCloudErrorResponse errorResponse = JSON.parse(responseBody, GoogleCloudErrorResponse.class);
                GoogleCloudError error = errorResponse != null ? errorResponse.error : null;
                int errorCode = error == null ? 0 : errorResponse.error.code;
                throw new VertexResponseException(errorCode, GoogleCloudUtils.extractMessage(errorResponse));
            } catch (RuntimeException e) {
                // Decoding failed; control falls through to the generic exception built from the
                // HTTP status.
                logger.info("Failed to decode JSON error", e);
            }
        }

        // Not decoded
        throw new VertexResponseException(response.getStatusCode(), GoogleCloudUtils.extractErrorMessage(response, responseBody));
    }

    /**
     * Looks for an error payload inside an SSE event. It takes the text from the first '{' to the
     * last '}', e.g. "data: {\"error\":{\"code\":429}}" yields the inner object, and parses it as
     * a Google Cloud error. It returns null for null input, for text without such braces, and for
     * objects with no error field, so ordinary chunks pass through.
     */
    private static VertexResponseException parseVertexStreamError(String data) {
        if (data == null) {
            return null;
        }

        // Extract the outermost JSON object from the event data and check whether it is an error
        int jsonStart = data.indexOf('{');
        int jsonEnd = data.lastIndexOf('}');
        // Also covers text like "}{", where the last closing brace comes before the first opening
        // one.
        if (jsonStart < 0 || jsonEnd < jsonStart) {
            return null;
        }
        String jsonSubString = data.substring(jsonStart, jsonEnd + 1);
        GoogleCloudErrorResponse errorResponse = JSON.parse(jsonSubString, GoogleCloudErrorResponse.class);
        if (errorResponse != null && errorResponse.error != null) {
            return new VertexResponseException(errorResponse.error.code, GoogleCloudUtils.extractMessage(errorResponse));
        } else {
            return null;
        }
    }

    /**
     * An IOException, so callers that handle I/O failures also catch it. The message reads like
     * "Code: 404 msg= ..."; statusCode is the code from the JSON error when one was decoded, which
     * may be 0, and the HTTP status otherwise.
     */
    public static class VertexResponseException extends IOException {
        public final int statusCode;

        public VertexResponseException(int statusCode, String message) {
            super("Code: " + statusCode + " msg= " + message);
            this.statusCode = statusCode;
        }
    }

    private void applyCustomHeaders(HttpHeaders headers, @Nullable JsonObject context) {
        // Each resolved name and value pair is set on the headers, replacing any value already
        // there for that name.
        resolveCustomHeaders(customHeaders, projectKey, authCtx, connection, context).forEach(headers::set);
    }

    /**
     * Returns an empty map without any service lookup when no custom headers are configured.
     * Otherwise it takes the variables context for the connection and user, plus the project when
     * a key is given. It adds the request context as an extra level whose keys are prefixed with
     * "context.", e.g. key "user" under "context.user". Both header names and values are expanded,
     * and when two names expand to the same string the later header wins.
     */
    private static Map<String, String> resolveCustomHeaders(
            List<CustomDatabaseProperty> customHeaders,
            @Nullable
            String projectKey,
            AuthCtx authCtx,
            DSSConnection connection,
            @Nullable
            JsonObject context) {

        Map<String, String> headers = new HashMap<>();
        if (customHeaders.isEmpty()) {
            return headers;
        }

        // The variables service is looked up for every call, i.e. on every request attempt that
        // carries custom headers.
        VariablesService variablesService = SpringUtils.getBean(VariablesService.class);
        HierarchicalVariablesContext variablesContext;
        if (StringUtils.isEmpty(projectKey)) {
            variablesContext = (HierarchicalVariablesContext) variablesService.getForConnectionAndUser(connection, authCtx);
        } else {
            variablesContext = (HierarchicalVariablesContext) variablesService.getForConnectionAndProjectAndUser(connection, authCtx, projectKey);
        }

        if (context != null) {
            JsonObject contextLevel = new JsonObject();
            for (Map.Entry<String, JsonElement> entry : context.entrySet()) {
                JsonUtils.flattenNestedObjectToDotNotation(contextLevel, "context." + entry.getKey(), entry.getValue());
            }
            variablesContext.addLevelAtBottom(contextLevel);
        }

        for (CustomDatabaseProperty customHeader : customHeaders) {
            String headerName = variablesContext.expandAllowUnresolved(customHeader.name);
            String headerValue = variablesContext.expandAllowUnresolved(customHeader.value);
            headers.put(headerName, headerValue);
        }
        return headers;
    }

    /**
     * Common type that lets PalmRawVertexQuery.instances hold both completion and chat instances.
     */
    private static class AbstractVertexInstance {

    }


    private static class PalmCompletionVertexInstance extends AbstractVertexInstance {
        String prompt;
    }

    private static class PalmChatVertexMessage {
        String author;
        String content;
    }


    private static class PalmChatVertexInstance extends AbstractVertexInstance {
        String context;
        List<PalmChatVertexMessage> messages = new ArrayList<>();
    }

    /**
     * Generation parameters serialized with their Java names, except logProbs which is sent as
     * "logprobs"; null fields are left out by Gson's default settings.
     */
    private static class PalmRawVertexParameters {
        Double temperature;
        Integer maxOutputTokens;
        Integer maxDecodeSteps;
        Integer topK;
        Double topP;
        Double frequencyPenalty;
        Double presencePenalty;
        @SerializedName("logprobs")
        Integer logProbs;
        List<String> stopSequences;
    }

    private static class PalmRawVertexQuery {
        List<AbstractVertexInstance> instances = new ArrayList<>();
        PalmRawVertexParameters parameters = new PalmRawVertexParameters();
    }

    /**
     * Carries the query's image string unchanged under the field name bytesBase64Encoded.
     */
    private static class EmbeddingImage {
        String bytesBase64Encoded;
    }

    /**
     * Uses snake_case JSON names (mime_type, inline_data) in the embedContent request body.
     */
    private static class EmbedContentInlineData {
        @SerializedName("mime_type")
        public String mimeType;
        public String data;
    }

    private static class EmbedContentPart {
        public String text;
        @SerializedName("inline_data")
        public EmbedContentInlineData inlineData;
    }

    private static class EmbedContent {
        public List<EmbedContentPart> parts = new ArrayList<>();
    }

    private static class TextEmbeddingParameters {
        /**
         * Sent explicitly as false on every text embedding request.
         */
        public boolean autoTruncate = false;
    }

    /**
     * Implementations fill themselves from the query and return this, so a new instance can be
     * built and filled in one expression.
     */
    public interface VertexAIEmbeddingInstance {
        public VertexAIEmbeddingInstance fromQuery(EmbeddingQuery query);
    }

    /**
     * Copies only the query text; any image in the query is ignored on this path.
     */
    private static class TextEmbeddingInstance implements VertexAIEmbeddingInstance {
        public String content;
        @Override
        public TextEmbeddingInstance fromQuery(EmbeddingQuery query) {
            this.content = query.text;
            return this;
        }
    }

    /**
     * Accepts text only or image only; both together throw IllegalArgumentException, and a query
     * with neither leaves both fields null.
     */
    private static class MultimodalEmbeddingInstance implements VertexAIEmbeddingInstance {
        public EmbeddingImage image;
        public String text;
        @Override
        public MultimodalEmbeddingInstance fromQuery(EmbeddingQuery query) {
            if (query.hasText()) {
                if (query.hasImage()) {
                    // Text and image together in a single query are not supported
                    throw new IllegalArgumentException("Multimodal queries for VertexAI are not supported yet");
                }
                // Only text
                text = query.text;
            }
            if (query.hasImage()) {
                image = new EmbeddingImage();
                image.bytesBase64Encoded = query.inlineImage;
            }
            return this;
        }
    }

    /**
     * Holds exactly one instance per call, since fromQuery is called once per embedding request.
     */
    public class TextEmbeddingRequest {
        public List<TextEmbeddingInstance> instances = new ArrayList<>();
        public TextEmbeddingParameters parameters = new TextEmbeddingParameters();

        public TextEmbeddingRequest fromQuery(EmbeddingQuery query) {
            this.instances.add(new TextEmbeddingInstance().fromQuery(query));
            return this;
        }
    }

    public class MultimodalEmbeddingRequest {
        public List<MultimodalEmbeddingInstance> instances = new ArrayList<>();

        public MultimodalEmbeddingRequest fromQuery(EmbeddingQuery query) {
            this.instances.add(new MultimodalEmbeddingInstance().fromQuery(query));
            return this;
        }
    }

    /**
     * The text part, when present, is added before the image part. The image MIME type is inferred
     * from the image data, falling back to "image/jpeg".
     */
    public class EmbedContentRequest {
        public EmbedContent content = new EmbedContent();

        public boolean autoTruncate = false;

        public EmbedContentRequest fromQuery(EmbeddingQuery query) {
            if (query.hasText()) {
                EmbedContentPart textPart = new EmbedContentPart();
                textPart.text = query.text;
                content.parts.add(textPart);
            }
            if (query.hasImage()) {
                EmbedContentPart imagePart = new EmbedContentPart();
                imagePart.inlineData = new EmbedContentInlineData();
                imagePart.inlineData.mimeType = InlineImageFormatUtils.inferImageMimeType(query.inlineImage, "image/jpeg");
                imagePart.inlineData.data = query.inlineImage;
                content.parts.add(imagePart);
            }
            return this;
        }
    }

    /**
     * token_count keeps the snake_case JSON name, as the field name must match the reply.
     */
    private static class TextEmbeddingStatisticsResponse {
        public boolean truncated;
        public int token_count;
    }

    private static class TextEmbeddingEmbeddingsResponse {
        public double[] values;
        public TextEmbeddingStatisticsResponse statistics;
    }


    public interface VertexAIEmbeddingPrediction {
        public SimpleEmbeddingResponse toSimpleEmbeddingResponse() throws IOException;
    }

    /**
     * Throws when the embedding values are missing; promptTokens is 0 when the reply carries no
     * statistics.
     */
    private static class TextEmbeddingPredictionResponse implements VertexAIEmbeddingPrediction {
        public TextEmbeddingEmbeddingsResponse embeddings;

        @Override
        public SimpleEmbeddingResponse toSimpleEmbeddingResponse() throws IOException {
            SimpleEmbeddingResponse r = new SimpleEmbeddingResponse();
            if (this.embeddings == null || this.embeddings.values == null) {
                throw new IOException("VertexAI did not respond with valid embedding response.");
            }
            r.embedding = this.embeddings.values;
            r.promptTokens = (embeddings.statistics != null) ? embeddings.statistics.token_count : 0;
            return r;
        }
    }

    /**
     * The text embedding is preferred when both are present; no token count is reported on this
     * path.
     */
    private static class MultimodalEmbeddingPredictionResponse implements VertexAIEmbeddingPrediction {
        double[] textEmbedding;
        double[] imageEmbedding;

        @Override
        public SimpleEmbeddingResponse toSimpleEmbeddingResponse() throws IOException {
            SimpleEmbeddingResponse r = new SimpleEmbeddingResponse();
            if (this.textEmbedding != null) {
                r.embedding = this.textEmbedding;
            } else if (this.imageEmbedding != null) {
                r.embedding = this.imageEmbedding;
            } else {
                throw new IOException("VertexAI did not respond with valid embedding response.");
            }
            return r;
        }
    }

    private static class EmbedContentUsageMetadata {
        @SerializedName("promptTokenCount")
        public Integer promptTokenCount;
    }

    /**
     * Reply of the embedContent method: a single embedding, wrapped in a one-element list. Unlike
     * the predict path, promptTokens is left null when usage metadata is missing.
     */
    public class EmbedContentResponse implements VertexAIEmbeddingResponse {
        public TextEmbeddingEmbeddingsResponse embedding;
        @SerializedName("usageMetadata")
        public EmbedContentUsageMetadata usageMetadata;

        @Override
        public List<SimpleEmbeddingResponse> toSimpleEmbeddingResponses() throws IOException {
            if (embedding == null || embedding.values == null) {
                throw new IOException("VertexAI did not respond with valid embedContent response.");
            }

            SimpleEmbeddingResponse response = new SimpleEmbeddingResponse();
            response.embedding = embedding.values;
            response.promptTokens = usageMetadata != null ? usageMetadata.promptTokenCount : null;
            return Collections.singletonList(response);
        }
    }

    /**
     * Common view of the three reply shapes, so embed can convert them the same way and take the
     * first element.
     */
    public interface VertexAIEmbeddingResponse {
        public List<SimpleEmbeddingResponse> toSimpleEmbeddingResponses() throws IOException;
    }

    /**
     * Missing or empty predictions throw; otherwise each prediction is converted in order, and the
     * first invalid one stops the conversion with an IOException.
     */
    public class TextEmbeddingResponse implements VertexAIEmbeddingResponse {
        public List<TextEmbeddingPredictionResponse> predictions;

        @Override
        public List<SimpleEmbeddingResponse> toSimpleEmbeddingResponses() throws IOException {
            if (predictions == null || predictions.size() == 0) {
                throw new IOException("VertexAI did not respond with valid embedding response.");
            }

            List<SimpleEmbeddingResponse> resp = new ArrayList();
            for (TextEmbeddingPredictionResponse prediction : predictions) {
                resp.add(prediction.toSimpleEmbeddingResponse());
            }
            return resp;
        }
    }
    public class MultimodalEmbeddingResponse implements VertexAIEmbeddingResponse {
        public List<MultimodalEmbeddingPredictionResponse> predictions;

        @Override
        public List<SimpleEmbeddingResponse> toSimpleEmbeddingResponses() throws IOException {
            if (predictions == null || predictions.size() == 0) {
                throw new IOException("VertexAI did not respond with valid embedding response.");
            }

            List<SimpleEmbeddingResponse> resp = new ArrayList();
            for (MultimodalEmbeddingPredictionResponse prediction : predictions) {
                resp.add(prediction.toSimpleEmbeddingResponse());
            }
            return resp;
        }
    }

    /**
     * Serializes the body once with a default Gson at construction; a null body writes no bytes.
     */
    private static class JsonHttpContent extends AbstractHttpContent {

        private final String data;

        public JsonHttpContent(Object data) {
            super("application/json; charset=UTF-8");
            this.data = (data != null) ? new Gson().toJson(data) : null;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            if (data != null) {
                out.write(data.getBytes(Charsets.UTF_8));
            }
        }
    }

    /**
     * Built once and shared by all clients; validateCompletionSettings checks each request's
     * completion settings against these allowed options.
     */
    private static final CoreCompletionSettingsValidator geminiValidator = new CoreCompletionSettingsValidator("VertexAI Gemini")
            .allowMaxTokens()
            .allowTemperature()
            .allowTopK()
            .allowTopP()
            .allowPresencePenalty()
            .allowFrequencyPenalty()
            .allowStopSequences()
            .allowJsonMode()
            .allowTools()
            .allowWebSearchTool()
            .allowJsonSchema()
    ;

    /**
     * Posts to streamGenerateContent without alt=sse, so every chunk arrives in one body, parsed
     * as ChatResponses. An empty list throws IOException, and the chunks are merged by
     * GeminiResponseAdapter into a single response.
     */
    public SimpleCompletionResponse chatComplete(VertexModel model, List<ChatMessage> messages, CoreCompletionSettings ccs, @Nullable JsonObject context) throws IOException {
        validateCompletionSettings(model, ccs);

        GeminiQuery geminiQuery = GeminiQueryAdapter.adapt(model, messages, ccs, webSearchEngine);
        applyPartnerConsumptionTrackingLabel(geminiQuery);

        logger.trace(() -> String.format("Raw Gemini completion request: %s", JSON.prettyLog(geminiQuery)));
        ChatResponses rcrs = sendPost(model.getProviderId() + ":streamGenerateContent", null, geminiQuery, ChatResponses.class, context);
        logger.trace(() -> String.format("Raw Gemini completion response: %s", JSON.prettyLog(rcrs)));

        if (rcrs.isEmpty()) {
            throw new IOException("Vertex did not respond with valid completion");
        }
        SimpleCompletionResponse ret = GeminiResponseAdapter.adapt(rcrs);
        return ret;
    }
    
    /**
     * Streams over server-sent events: the status is checked, onStreamStarted is called, each
     * decoded chunk is adapted alone and forwarded, and the footer collects tokens, finish reason
     * and whole-stream data. onStreamComplete runs only after the response is disconnected and
     * only when nothing threw, so a failed stream never reaches it.
     */
    public void streamChatComplete(StreamedCompletionResponseConsumer consumer, VertexModel model, List<ChatMessage> messages, CoreCompletionSettings ccs, @Nullable JsonObject context) throws Exception {
        validateCompletionSettings(model, ccs);

        GeminiQuery geminiQuery = GeminiQueryAdapter.adapt(model, messages, ccs, webSearchEngine);
        applyPartnerConsumptionTrackingLabel(geminiQuery);
        logger.trace(() -> "Raw Gemini streaming query: " + JSON.prettyLog(geminiQuery));
        GenericUrl url = buildUrl(model.getProviderId() + ":streamGenerateContent", Collections.singletonMap("alt", "sse"));
        HttpRequest request = getRequestFactory().buildPostRequest(url, new JsonHttpContent(geminiQuery));

        // Asking for HttpResponse returns the response unread and connected; this method owns it
        // and disconnects it in the finally block below.
        HttpResponse response = sendRequest(request, HttpResponse.class, context);
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        // Accumulates all chunks to build the complete response at the end
        ChatResponses allResponses = new ChatResponses();
        try {
            assert response != null;
            // The raw response path in sendRequest skips the status check, so error statuses are
            // detected and converted here, before any chunk is read.
            if (!response.isSuccessStatusCode()) {
                String responseBody = response.parseAsString();
                logger.warn("error response body: " + responseBody);
                parseAndThrowVertexResponseException(responseBody, response);
            }

            SSEDecoder decoder = new SSEDecoder(response.getContent(), true);
            consumer.onStreamStarted();
            while (true) {
                HTTPSSEEvent event = decoder.next();
                logger.trace(() -> "Received raw event from VertexAI: " + JSON.log(event));

                if (event == null) { // End of stream
                    logger.info("End of VertexAI stream");
                    break;
                }

                // Checked before the null-data test, so an error found only in unparsedData, e.g.
                // {"error":{"code":429,...}}, is raised as a VertexResponseException with code 429
                // rather than read as the end of the stream.
                VertexResponseException streamError = parseVertexStreamError(event.data != null ? event.data : event.unparsedData);
                if (streamError != null) {
                    throw streamError;
                }

                if (event.data == null) { // End of stream
                    logger.info("End of VertexAI stream");
                    break;
                }

                if (event.data.equals("[DONE]")) { // Explicit end of stream marker
                    logger.info("Received explicit end marker from VertexAI stream");
                    break;
                }
                
                // Each chunk is kept for the final whole-stream adaptation and is also adapted on
                // its own, so its text and tool calls can be forwarded at once.
                ChatResponse chunk = JSON.parse(event.data, ChatResponse.class);
                allResponses.add(chunk);
                ChatResponses responses = new ChatResponses();
                responses.add(chunk);
                SimpleCompletionResponse ret = GeminiResponseAdapter.adapt(responses);

                StreamedCompletionResponseChunk genericChunk = new StreamedCompletionResponseChunk();
                genericChunk.text = ret.text;
                genericChunk.artifacts = ret.artifacts;
                genericChunk.logProbs = ret.logProbs;
                genericChunk.toolCalls = ret.toolCalls;
                genericChunk.memoryFragment = ret.memoryFragment;
                // Chunks that isEmpty reports as empty are not forwarded, but their usage counts
                // and finish reason still reach the footer.
                if (!genericChunk.isEmpty()) {
                    consumer.onStreamChunk(genericChunk);
                }
                if (chunk.usageMetadata != null) {
                    // We updated token count for this whole chunk
                    footer.promptTokens = ret.promptTokens;
                    footer.completionTokens = ret.completionTokens;
                    footer.totalTokens = ret.totalTokens;
                }
                if (ret.finishReason != null) {
                    footer.finishReason = ret.finishReason;
                }
            }

            // Additional information and server-side tool data are taken from all accumulated
            // chunks, not from any single chunk.
            SimpleCompletionResponse completeResponse = GeminiResponseAdapter.adapt(allResponses);
            footer.additionalInformation = completeResponse.additionalInformation;
            footer.llmSideToolCalls = completeResponse.llmSideToolCalls;
            footer.llmSideToolUse = completeResponse.llmSideToolUse;

            // Cost is estimated only when at least one token count or tool use is known; the null
            // ones are passed through as null.
            if (footer.promptTokens != null || footer.completionTokens != null || footer.llmSideToolUse != null) {
                footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens, null, null, footer.llmSideToolUse);
            }
        } finally {
            if (response != null) {
                response.disconnect();
            }
        }

        consumer.onStreamComplete(footer);
    }

    /**
     * Runs both validators before any request is built. webSearchEngine must be non-null, since
     * its label is read even when web search is disabled.
     */
    private void validateCompletionSettings(VertexModel model, CoreCompletionSettings ccs) {
        geminiValidator.validate(ccs);
        WebSearchToolSettingsValidator.validate(ccs, webSearchEngine.label, model, enableWebSearch);
    }

    /**
     * Same as the three-argument form, with no request context for header expansion.
     */
    public SimpleEmbeddingResponse embed(VertexModel model, EmbeddingQuery query) throws IOException { return embed(model, query, null); }
    
    /**
     * The model type selects the method and shapes: the V2 type uses embedContent, the older
     * text-and-image type uses predict with multimodal instances, and every other type uses
     * predict with text instances. Only the first converted embedding is returned; empty or
     * invalid replies throw IOException during conversion.
     */
    public SimpleEmbeddingResponse embed(VertexModel model, EmbeddingQuery query, @Nullable JsonObject context) throws IOException {
        VertexAIEmbeddingResponse resp;
        if (model.modelType.equals(VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION_V2)) {
            EmbedContentRequest r = new EmbedContentRequest().fromQuery(query);
            resp = sendPost(model.getProviderId() + ":embedContent", null, r, EmbedContentResponse.class, context);
        } else if (model.modelType.equals(VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION)) {
            MultimodalEmbeddingRequest r = new MultimodalEmbeddingRequest().fromQuery(query);
            resp = sendPost(model.getProviderId() + ":predict", null, r, MultimodalEmbeddingResponse.class, context);
        } else {
            TextEmbeddingRequest r = new TextEmbeddingRequest().fromQuery(query);
            resp = sendPost(model.getProviderId() + ":predict", null, r, TextEmbeddingResponse.class, context);
        }

        return resp.toSimpleEmbeddingResponses().get(0);
    }

    /**
     * Uses the non-streaming generateContent method; the reply is kept as a raw JsonObject and
     * read field by field. The query's own context drives custom header expansion.
     */
    public ImageGenerationResponse generateImage(VertexModel model, ImageGenerationQuery query) throws IOException {
        GeminiQuery geminiQuery = buildGeminiImageQuery(model, query);
        applyPartnerConsumptionTrackingLabel(geminiQuery);
        logger.trace(() -> "Raw Gemini image generation request: " + JSON.prettyLog(geminiQuery));
        JsonObject resp = sendPost(model.getProviderId() + ":generateContent", null, geminiQuery, JsonObject.class, query.context);
        logger.trace(() -> "Raw Gemini image generation response: " + JSON.prettyLog(resp));
        return buildGeminiImageGenerationResponse(resp);
    }

    private void applyPartnerConsumptionTrackingLabel(GeminiQuery geminiQuery) {
        // Replaces any labels already on the query; null leaves the query unlabeled.
        geminiQuery.labels = googlePartnerConsumptionTrackingLabels;
    }

    /**
     * Options with no Gemini equivalent either throw IllegalArgumentException (negative prompts,
     * mask mode, mask image, more than one image) or are logged and ignored (style, quality,
     * fidelity, image weight, mask prompt, non-mask-free edit modes). The result is one user
     * message: the optional original image first, then the prompt text, with image-only output
     * requested.
     */
    private GeminiQuery buildGeminiImageQuery(VertexModel model, ImageGenerationQuery query) {
        // Gemini image models are generateContent-style models, so they use only the
        // subset of ImageGenerationQuery that can be expressed as a multimodal prompt.
        String prompt = query.getConcatenatedPrompts();
        if (StringUtils.isBlank(prompt)) {
            throw new IllegalArgumentException("Empty prompt");
        }
        if (!query.negativePrompts.isEmpty()) {
            throw new IllegalArgumentException("Negative prompts are not supported on Vertex Gemini image models");
        }
        if (query.maskMode != null) {
            throw new IllegalArgumentException("Explicit mask mode is not supported on Vertex Gemini image models");
        }
        if (query.maskImage != null) {
            throw new IllegalArgumentException("Explicit mask image is not supported on Vertex Gemini image models");
        }
        if (query.style != null) {
            logger.warn("style specified but ignored for Vertex Gemini image models");
        }
        if (query.quality != null) {
            logger.warn("quality specified but ignored for Vertex Gemini image models");
        }
        if (query.fidelity != null) {
            logger.warn("fidelity specified but ignored for Vertex Gemini image models");
        }
        // Both dimensions must be positive, e.g. width 0 and height 512 throws. With only one
        // dimension, e.g. width 512 and no height, a warning is logged and buildGeminiImageConfig
        // returns null, so no size or ratio is sent.
        if (query.width != null && query.height != null) {
            if (query.width <= 0 || query.height <= 0) {
                throw new IllegalArgumentException("Image dimensions must be strictly positive");
            }
        } else if (query.width != null || query.height != null) {
            logger.warn("Only one image dimension was provided for Vertex Gemini image generation; ignoring width/height");
        }
        if (query.originalImage != null && query.originalImageWeight != null) {
            logger.warn("originalImageWeight specified but ignored for Vertex Gemini image models");
        }
        // MASK_FREE, or no mode at all, is the only edit setting that passes without a warning.
        if (query.originalImage != null && query.originalImageEditionMode != null && query.originalImageEditionMode != ImageGenerationEditionMode.MASK_FREE) {
            logger.warnV("originalImageEditionMode=%s specified but ignored for Vertex Gemini image models", query.originalImageEditionMode);
        }
        if (StringUtils.isNotBlank(query.maskPrompt)) {
            logger.warn("maskPrompt specified but ignored for Vertex Gemini image models");
        }

        GeminiQuery geminiQuery = new GeminiQuery();
        GeminiQuery.Message message = new GeminiQuery.Message();
        message.role = "user";

        if (query.originalImage != null) {
            GeminiQuery.MessagePart imagePart = new GeminiQuery.MessagePart();
            imagePart.inlineData = new GeminiQuery.InlineData();
            imagePart.inlineData.mimeType = InlineImageFormatUtils.inferImageMimeType(query.originalImage, "image/jpeg");
            imagePart.inlineData.data = query.originalImage;
            message.parts.add(imagePart);
        }

        GeminiQuery.MessagePart promptPart = new GeminiQuery.MessagePart();
        promptPart.text = prompt;
        message.parts.add(promptPart);
        geminiQuery.contents.add(message);

        geminiQuery.generationConfig.responseModalities = Collections.singletonList("IMAGE");
        if (query.seed != null) {
            geminiQuery.generationConfig.seed = query.seed;
        }

        // Null leaves candidateCount unset; only 1 is accepted otherwise.
        if (query.nbImagesToGenerate != null) {
            if (query.nbImagesToGenerate != 1) {
                throw new IllegalArgumentException("Vertex Gemini image models only support generating a single image at a time");
            }
            geminiQuery.generationConfig.candidateCount = 1;
        }

        GeminiQuery.ImageConfig imageConfig = buildGeminiImageConfig(model, query);
        if (imageConfig != null) {
            geminiQuery.generationConfig.imageConfig = imageConfig;
        }

        return geminiQuery;
    }

    /**
     * Checks run in order: a promptFeedback object means the prompt was blocked and throws, with
     * "unknown reason" when no blockReason is given. Then candidates must be a non-empty array.
     * Token counts are copied only when present. Inline image data is collected from every part of
     * every candidate, text parts are ignored, and a reply with no image throws IOException.
     */
    private ImageGenerationResponse buildGeminiImageGenerationResponse(JsonObject resp) throws IOException {
        if (resp.has("promptFeedback") && resp.get("promptFeedback").isJsonObject()) {
            JsonObject promptFeedback = resp.getAsJsonObject("promptFeedback");
            String blockReason = promptFeedback.has("blockReason") && !promptFeedback.get("blockReason").isJsonNull() ? promptFeedback.get("blockReason").getAsString() : "unknown reason";
            logger.warn("Vertex Gemini image generation prompt was blocked: " + blockReason);
            throw new IOException("Vertex Gemini image generation was blocked: " + blockReason);
        }

        if (!resp.has("candidates") || !resp.get("candidates").isJsonArray() || resp.get("candidates").getAsJsonArray().size() == 0) {
            throw new IOException("Vertex Gemini image model did not respond with valid content");
        }

        ImageGenerationResponse imgResp = new ImageGenerationResponse();
        if (resp.has("usageMetadata") && resp.get("usageMetadata").isJsonObject()) {
            JsonObject usageMetadata = resp.getAsJsonObject("usageMetadata");
            if (usageMetadata.has("promptTokenCount") && !usageMetadata.get("promptTokenCount").isJsonNull()) {
                imgResp.promptTokens = usageMetadata.get("promptTokenCount").getAsInt();
            }
            if (usageMetadata.has("thoughtsTokenCount") && !usageMetadata.get("thoughtsTokenCount").isJsonNull()) {
                imgResp.reasoningTokens = usageMetadata.get("thoughtsTokenCount").getAsInt();
            }
        }

        for (JsonElement candidateElt : resp.getAsJsonArray("candidates")) {
            JsonObject candidate = candidateElt.getAsJsonObject();
            if (candidate.has("finishReason") && !candidate.get("finishReason").isJsonNull()) {
                String finishReason = candidate.get("finishReason").getAsString();
                // A single candidate with any of these finish reasons aborts the whole call, even
                // if another candidate already produced an image.
                if ("SAFETY".equals(finishReason) || "PROHIBITED_CONTENT".equals(finishReason) || "IMAGE_PROHIBITED_CONTENT".equals(finishReason) || "IMAGE_SAFETY".equals(finishReason) || "NO_IMAGE".equals(finishReason)) {
                    logger.warn("Vertex Gemini image generation candidate finished with reason: " + finishReason);
                    throw new IOException("Vertex Gemini image generation was blocked: " + finishReason);
                }
            }

            if (candidate.has("content") && candidate.get("content").isJsonObject()) {
                JsonObject content = candidate.getAsJsonObject("content");
                if (content.has("parts") && content.get("parts").isJsonArray()) {
                    for (JsonElement partElt : content.getAsJsonArray("parts")) {
                        JsonObject part = partElt.getAsJsonObject();
                        if (part.has("inlineData") && part.get("inlineData").isJsonObject()) {
                            JsonObject inlineData = part.getAsJsonObject("inlineData");
                            if (inlineData.has("data") && !inlineData.get("data").isJsonNull()) {
                                imgResp.images.add(new ImageGenerationImage(inlineData.get("data").getAsString()));
                            }
                        }
                    }
                }
            }
        }

        if (imgResp.images.isEmpty()) {
            throw new IOException("Vertex Gemini image model did not return any image data");
        }
        return imgResp;
    }

    /**
     * Returns null unless both dimensions are given. Otherwise the aspect ratio is picked by
     * aspectRatioMatcher from its listed ratios and the image size is inferred from the same width
     * and height, then both are checked against the model's preset.
     */
    private GeminiQuery.ImageConfig buildGeminiImageConfig(@Nullable VertexModel model, ImageGenerationQuery query) {
        if (query.width == null || query.height == null) {
            return null;
        }

        GeminiQuery.ImageConfig imageConfig = new GeminiQuery.ImageConfig();
        imageConfig.aspectRatio = aspectRatioMatcher.fuzzyMatch(query.width, query.height);
        imageConfig.imageSize = VertexModel.inferGeminiImageSize(query.width, query.height);
        validateGeminiImageConfig(model, imageConfig);
        return imageConfig;
    }

    /**
     * The check is skipped when there is no model or no preset for its provider id; inside a
     * preset, each check runs only when its list is present. The size must be a key of
     * imageGenerationCosts and the ratio must appear in supportedImageAspectRatios, otherwise
     * IllegalArgumentException names the supported values.
     */
    private void validateGeminiImageConfig(@Nullable VertexModel model, GeminiQuery.ImageConfig imageConfig) {
        if (model == null) {
            return;
        }

        String providerId = model.getProviderId();
        VertexModelPreset preset = VertexPresetsConfig.get().findFirstPresetByProviderModelId(providerId).orElse(null);
        if (preset == null) {
            return;
        }

        if (preset.imageGenerationCosts != null && !preset.imageGenerationCosts.containsKey(imageConfig.imageSize)) {
            throw new IllegalArgumentException("Vertex model " + providerId + " does not support " + imageConfig.imageSize + " image generation; supported sizes are " + preset.imageGenerationCosts.keySet());
        }

        if (preset.supportedImageAspectRatios != null && !preset.supportedImageAspectRatios.contains(imageConfig.aspectRatio)) {
            throw new IllegalArgumentException("Vertex model " + providerId + " does not support the " + imageConfig.aspectRatio + " aspect ratio; supported aspect ratios are " + preset.supportedImageAspectRatios);
        }
    }

    /**
     * Ratios the matcher can return; each non-square ratio appears in both orientations, e.g.
     * "16:9" and "9:16".
     */
    private static final AspectRatioMatcher aspectRatioMatcher = new AspectRatioMatcher(
            "1:1", "2:3", "3:2", "3:4", "4:3", "4:5", "5:4",
            "9:16", "16:9", "21:9", "9:21", "1:4", "4:1", "1:8", "8:1");

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.vertex.client");
}
