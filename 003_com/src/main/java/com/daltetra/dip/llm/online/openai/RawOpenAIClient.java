/*
 * Wraps the OpenAI, Azure OpenAI and Azure-hosted model HTTP APIs behind one client, covering text
 * and chat completion (plain and streamed over server-sent events), image generation, moderation,
 * embeddings, file upload and fine-tuning jobs. A static factory picks the base URL, the auth
 * headers and a mode, and every request method turns that mode into an endpoint path, adding an
 * Azure api-version query where needed. Requests are built either by adapter classes or inline
 * with JF object builders, then sent through one shared ExternalJSONAPIClient. Its responses are
 * mapped back into LLMClient result types.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelInfo;
import com.daltetra.dip.analysis.ml.llm.LLMStepwiseTrainingMetrics;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatChunkResponse;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatQuery;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatQueryAdapter;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatResponse;
import com.daltetra.dip.llm.online.openai.api.OpenAIChatResponseAdapter;
import com.daltetra.dip.llm.online.openai.api.OpenAICompletionQuery;
import com.daltetra.dip.llm.online.openai.api.OpenAICompletionQueryAdapter;
import com.daltetra.dip.llm.online.openai.api.OpenAICompletionResponse;
import com.daltetra.dip.llm.online.openai.api.OpenAICompletionResponseAdapter;
import com.daltetra.dip.llm.utils.ImageGenerationUtils;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.recipes.nlp.finetuning.FineTuningRecipePayloadParams;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpPost;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;

import static com.daltetra.dip.llm.online.openai.OpenAIMode.AZURE_LLM;
import static com.daltetra.dip.llm.online.openai.OpenAIMode.AZURE_OPENAI;
import static com.daltetra.dip.llm.online.openai.OpenAIMode.OPENAI;

public class RawOpenAIClient {

    /**
     * Used by forOpenAI only when the caller's url is null or blank.
     */
    private static final String OPENAI_ENDPOINT_BASE = "https://api.openai.com/v1";

    /**
     * The preview version is appended to every AZURE_OPENAI request except image generation, which
     * uses the separate image version below.
     */
    private static final String AZURE_PREVIEW_API_VERSION = "2024-02-15-preview";
    private static final String AZURE_IMAGE_API_VERSION = "2024-02-01";

    private static final String COMPLETIONS_ENDPOINT = "/completions";
    private static final String CHAT_COMPLETIONS_ENDPOINT = "/chat/completions";
    private static final String IMAGE_GENERATIONS_ENDPOINT = "/images/generations";
    private static final String MODERATION_ENDPOINT = "/moderations";
    private static final String EMBEDDINGS_ENDPOINT = "/embeddings";
    private static final String FINETUNE_START_ENDPOINT = "/fine_tuning/jobs";
    /**
     * Ends with a slash so a job id can be appended directly, as in fineTuneGet, fineTuneCancel
     * and the checkpoints lookup.
     */
    private static final String FINETUNE_GET_ENDPOINT = "/fine_tuning/jobs/";

    /**
     * Supplies queryTimeoutMS for most requests and the retry settings passed to the HTTP client
     * in the constructor.
     */
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;

    /**
     * Assigned by each factory right after construction and read by every endpoint switch, so each
     * request depends on a factory having run first.
     */
    private OpenAIMode mode;
    /**
     * Only the two Azure API-key and OAuth factories set this, so it stays null in OPENAI and
     * AZURE_LLM modes; it is only read on AZURE_OPENAI branches.
     */
    private String azureAPIVersion;
    private String azureImageAPIVersion;

    /**
     * Left package-visible so forAzureLLMWithAPIKey can switch on allowChunkedEncoding after the
     * constructor has built the client.
     */
    ExternalJSONAPIClient client;

    /**
     * Authenticates with a bearer API key, adds the organization header only when an organization
     * id is non-blank, and falls back to the public OpenAI base when url is null or blank.
     */
    public static RawOpenAIClient forOpenAI(@Nullable String url, String apiKey, String organizationId,
                                            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean trustAllSSLCertificates) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + apiKey);
        if (StringUtils.isNotBlank(organizationId)) {
            headers.put("OpenAI-Organization", organizationId);
        }

        String endpoint = StringUtils.isNotBlank(url) ? url : OPENAI_ENDPOINT_BASE;
        RawOpenAIClient r = new RawOpenAIClient(endpoint, headers, networkSettings, proxySettings, trustAllSSLCertificates);
        r.mode = OPENAI;
        return r;
    }

    public static RawOpenAIClient forAzureWithAPIKey(String azureResourceNameOrURL, String azureAPIKey,
                                                     AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean trustAllSSLCertificates) {
        String url = isURL(azureResourceNameOrURL) ? azureResourceNameOrURL : "https://" + azureResourceNameOrURL + ".openai.azure.com/openai";

        Map<String, String> headers = new HashMap<>();
        headers.put("api-key", azureAPIKey);

        RawOpenAIClient r = new RawOpenAIClient(url, headers, networkSettings, proxySettings, trustAllSSLCertificates);
        // Both Azure API versions must be set here, since the AZURE_OPENAI endpoint branches
        // append them to query strings.
        r.azureAPIVersion = AZURE_PREVIEW_API_VERSION;
        r.azureImageAPIVersion = AZURE_IMAGE_API_VERSION;
        r.mode = AZURE_OPENAI;
        return r;
    }

    /**
     * Same URL handling and API versions as the API-key variant, but it authenticates with an
     * Authorization bearer token instead of the api-key header.
     */
    public static RawOpenAIClient forAzureWithOAuthToken(String azureResourceNameOrURL, String bearerToken,
                                                         AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean trustAllSSLCertificates) {
        String url = isURL(azureResourceNameOrURL) ? azureResourceNameOrURL : "https://" + azureResourceNameOrURL + ".openai.azure.com/openai";

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + bearerToken);

        RawOpenAIClient r = new RawOpenAIClient(url, headers, networkSettings, proxySettings, trustAllSSLCertificates);
        r.azureAPIVersion = AZURE_PREVIEW_API_VERSION;
        r.azureImageAPIVersion = AZURE_IMAGE_API_VERSION;
        r.mode = AZURE_OPENAI;
        return r;
    }

    /**
     * The url is used exactly as given, with no resource-name expansion, and no Azure API versions
     * are set because AZURE_LLM endpoints use a /v1 prefix instead of an api-version query.
     */
    public static RawOpenAIClient forAzureLLMWithAPIKey(String url, String azureAPIKey,
                                                         AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean trustAllSSLCertificates) {
        Map<String, String> headers = new HashMap<>();

        // A blank key sends requests with no auth header at all rather than an empty bearer value.
        if(StringUtils.isNotBlank(azureAPIKey)) {
            headers.put("Authorization", "Bearer " + azureAPIKey);
        } else {
            logger.debugV("No key specified, not adding Authorization header");
        }

        RawOpenAIClient r = new RawOpenAIClient(url, headers, networkSettings, proxySettings, trustAllSSLCertificates);
        r.mode = AZURE_LLM;
        // Only this mode permits chunked transfer encoding on the underlying client.
        r.client.allowChunkedEncoding = true;
        return r;
    }

    private static boolean isURL(String nameOrURL) {
        // Case-sensitive prefix test that separates full URLs from bare Azure resource names.
        return nameOrURL.startsWith("http://") || (nameOrURL.startsWith("https://"));
    }

    /**
     * Builds the HTTP client with the retry strategy derived from network settings plus an extra
     * rule for HTTP 429 responses, then installs the factory-chosen headers on it.
     */
    private RawOpenAIClient(String endpointBase, Map<String, String> headers,
                            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean trustAllSSLCertificates) {
        this.networkSettings = networkSettings;
        client = new ExternalJSONAPIClient(endpointBase,
                null, trustAllSSLCertificates, proxySettings,
                OnlineLLMUtils.getLLMResponseRetryStrategy(networkSettings),
                builder -> OnlineLLMUtils.add429RetryStrategy(builder, networkSettings)) {
            // Every POST made through this client carries a JSON Content-Type, including the
            // fine-tuning and moderation calls that post plain JSON objects.
            @Override
            protected HttpPost newPost(String path) throws Exception {
                HttpPost post = super.newPost(path);
                post.addHeader("Content-Type", "application/json");
                return post;
            }
        };
        // The headers are added after the client exists, so each one applies to every later
        // request from this instance.
        for(Map.Entry<String, String> entry : headers.entrySet()) {
            client.addHeader(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Releases the underlying HTTP client; call it once the instance is no longer needed.
     */
    public void close() {
        client.close();
    }

    /*
     * JAVA CLASSES MATCHING JSON API, USED FOR REFLECTION
     */

    private static class RawUsageResponse {
        /**
         * Field names use the API's snake_case keys so reflection-based parsing fills them; embed
         * reads only total_tokens.
         */
        int total_tokens;
        int prompt_tokens;
        int completion_tokens;
    }

    private static class RawImage {
        /**
         * Filled because generateImage always requests response_format b64_json, so each image
         * arrives as base64 text.
         */
        String b64_json;
    }

    private static class RawImageGenerationResponse {
        List<RawImage> data;
    }

    /**
     * Maps the mode to a relative path. For example, AZURE_OPENAI with model "m1" yields
     * "deployments/m1/completions?api-version=" plus the preview version, while OPENAI yields
     * "/completions" and the model travels in the body instead. An unknown mode throws
     * IllegalStateException.
     */
    private String getCompletionEndpoint(String model) {
        String endpoint;
        switch (mode) {
            case OPENAI:
                endpoint = COMPLETIONS_ENDPOINT;
                break;
            case AZURE_OPENAI:
                endpoint = "deployments/" + model + "/completions?api-version=" + azureAPIVersion;
                break;
            case AZURE_LLM:
                endpoint = "/v1" + COMPLETIONS_ENDPOINT;
                break;
            default:
                throw new IllegalStateException("Unexpected mode: " + mode);
        }
        return endpoint;
    }
    /**
     * Same mode-to-path mapping as the text completion endpoint, with /chat/completions; in
     * AZURE_OPENAI the model names the deployment in the path.
     */
    private String getChatCompleteEndpoint(String model) {
        String endpoint;
        switch (mode) {
            case OPENAI:
                endpoint = CHAT_COMPLETIONS_ENDPOINT;
                break;
            case AZURE_OPENAI:
                endpoint = "deployments/" + model + "/chat/completions?api-version=" + azureAPIVersion;
                break;
            case AZURE_LLM:
                endpoint = "/v1" + CHAT_COMPLETIONS_ENDPOINT;
                break;
            default:
                throw new IllegalStateException("Unexpected mode: " + mode);
        }
        return endpoint;
    }
    /**
     * Shared stateless validator; it checks the settings against the mode before any query is
     * built, so unsupported settings fail without a network call.
     */
    private static final OpenAITextCompletionSettingsValidator textCompletionValidator = new OpenAITextCompletionSettingsValidator();
    /**
     * Validates settings, picks the endpoint, lets the adapter build the mode-specific body, posts
     * it with the configured query timeout, and converts the raw response through
     * OpenAICompletionResponseAdapter.
     */
    public LLMClient.SimpleCompletionResponse complete(String model, String prompt, CoreCompletionSettings ccs) throws IOException {
        textCompletionValidator.validate(mode, ccs);
        String endpoint = getCompletionEndpoint(model);
        OpenAICompletionQuery query = OpenAICompletionQueryAdapter.adapt(mode, model, prompt, ccs);

        // The messages are built in lambdas so pretty-printing the query only happens when trace
        // logging is on.
        logger.trace(() -> String.format("OpenAI completion endpoint (mode: %s): %s", mode.name(), endpoint));
        logger.trace(() -> String.format("OpenAI raw completion query (mode: %s): %s", mode.name(), JSON.pretty(query)));

        OpenAICompletionResponse response = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, OpenAICompletionResponse.class, query);

        logger.trace(() -> String.format("OpenAI raw completion response (mode: %s): %s", mode.name(), JSON.pretty(response)));
        return OpenAICompletionResponseAdapter.adapt(response);
    }

    private static final OpenAIChatCompletionSettingsValidator chatCompletionValidator = new OpenAIChatCompletionSettingsValidator();
    /**
     * Chat counterpart of complete: same validate, endpoint, adapt, post and adapt-back sequence,
     * using the chat query and response adapters.
     */
    public LLMClient.SimpleCompletionResponse chatComplete(String model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
        chatCompletionValidator.validate(mode, ccs);
        String endpoint = getChatCompleteEndpoint(model);
        OpenAIChatQuery query = OpenAIChatQueryAdapter.adapt(mode, model, messages, ccs);
        logger.trace(() -> String.format("OpenAI chat completion endpoint (mode: %s): %s", mode.name(), endpoint));
        logger.trace(() -> String.format("OpenAI raw chat completion query (mode: %s): %s", mode.name(), JSON.pretty(query)));
        OpenAIChatResponse response = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, OpenAIChatResponse.class, query);
        logger.trace(() -> String.format("OpenAI raw chat completion response (mode: %s): %s", mode.name(), JSON.pretty(response)));
        return OpenAIChatResponseAdapter.adapt(response);
    }

    /**
     * Streams a chat completion: the consumer gets onStreamStarted, then one onStreamChunk per
     * non-empty chunk, then onStreamComplete with a footer carrying the last reported usage, its
     * estimated cost and the last finish reason. If reading or parsing throws, the stream is still
     * closed but onStreamComplete is not called.
     */
    public void streamChatComplete(StreamedCompletionResponseConsumer consumer, LLMModelHandle.Model model, List<ChatMessage> messages, CoreCompletionSettings ccs) throws Exception {
        chatCompletionValidator.validate(mode, ccs);
        String endpoint = getChatCompleteEndpoint(model.getId());
        // The streaming adapter builds the query, distinct from the one used by chatComplete, and
        // the model's id serves both as deployment path segment and query model.
        OpenAIChatQuery query = OpenAIChatQueryAdapter.adaptForStreaming(mode, model.getId(), messages, ccs);
        logger.trace(() -> String.format("OpenAI chat completion endpoint (mode: %s): %s", mode.name(), endpoint));
        logger.trace(() -> String.format("OpenAI raw chat completion streaming query (mode: %s): %s", mode.name(), JSON.pretty(query)));
        ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(endpoint, networkSettings.queryTimeoutMS, query);
        InputStream content = ear.entity.getContent();
        OpenAIChatResponse.Usage usage = null;
        FinishReason finishReason = null;
        // The try-finally closes the response stream whether the loop ends normally or an
        // exception escapes.
        try {
            SSEDecoder decoder = new SSEDecoder(content);
            // Signalled only after the decoder is created, so a failure to open the stream reaches
            // the caller before the consumer is told anything started.
            consumer.onStreamStarted();

            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                if (logger.isTraceEnabled()) {
                    logger.trace("Received raw event from OpenAI: " + JSON.json(event));
                }
                // The stream can end three ways: no further event, an event without data, or the
                // literal [DONE] data marker; each simply leaves the loop so the footer is still
                // sent.
                if (event == null || event.data == null) {
                    logger.info("End of OpenAI stream");
                    break;
                } else if (event.data.equals("[DONE]")) {
                    logger.info("Received explicit end marker from OpenAI stream");
                    break;
                }
                // Each event's data is one JSON chunk; a parse failure propagates out of the
                // method.
                OpenAIChatChunkResponse response = (OpenAIChatChunkResponse) JSON.parse(event.data, OpenAIChatChunkResponse.class);
                logger.trace(() -> String.format("OpenAI raw streamed chat completion response chunk (mode: %s): %s", mode.name(), JSON.pretty(response)));
                // Usage is captured before the empty-choices check because a chunk may carry only
                // usage with no choices, and skipping it first would lose the token counts.
                if (response.usage != null) {
                    usage = response.usage;
                }
                // Chunks without choices produce nothing for the consumer and no finish reason.
                if (response.choices.isEmpty()) {
                    continue;
                }
                // A later non-null finish reason overwrites an earlier one, so the footer reports
                // the last one seen.
                FinishReason reason = OpenAIChatChunkResponseAdapter.extractFinishReason(response);
                if (reason != null) {
                    finishReason = reason;
                }
                StreamedCompletionResponseChunk chunk = OpenAIChatChunkResponseAdapter.adapt(response);
                // Chunks that adapt to nothing, such as a delta with no content, are not
                // forwarded.
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            }
        } finally {
            content.close();
        }

        // Without usage the token fields and cost stay at their defaults; without a finish reason
        // the footer keeps its default.
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        if (usage != null) {
            footer.completionTokens = usage.completionTokens;
            footer.promptTokens = usage.promptTokens;
            footer.totalTokens = usage.totalTokens;
            // Cost is computed by the model from prompt and completion tokens only; total tokens
            // are copied as reported.
            footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens);
        }
        if (finishReason != null) {
            footer.finishReason = finishReason;
        }
        consumer.onStreamComplete(footer);
    }

    /**
     * Builds the image request inline: all prompts are joined into one, the size comes from the
     * query with 1024 by 1024 passed to the helper, and images come back as base64. Only
     * AZURE_OPENAI uses the separate image API version.
     */
    public LLMClient.ImageGenerationResponse generateImage(String model, LLMClient.ImageGenerationQuery query) throws IOException {

        // Prompt texts are joined with single spaces, so "a cat" and "on a hill" become "a cat on
        // a hill".
        String prompt = query.prompts.stream().map(p -> p.prompt).collect(Collectors.joining(" "));
        String size = ImageGenerationUtils.getWxHString(query, 1024, 1024);
        // Any negative prompt rejects the whole request before the body is built.
        if (!query.negativePrompts.isEmpty()) {
            throw new IllegalArgumentException("Negative prompts are not supported on OpenAI");
        }
        JF.ObjectBuilder ob = JF.obj();
        // Only OPENAI sends the model in the body; AZURE_OPENAI names it as a deployment in the
        // path instead.
        if (OPENAI == mode) {
            ob.with("model", model);
        }
        ob.with("prompt", prompt);
        if (query.nbImagesToGenerate != null) {
            ob.with("n", query.nbImagesToGenerate);
        }
        // High-quality synonyms map to "hd"; "standard" adds nothing, leaving the service default;
        // any other value is logged and also dropped rather than failing.
        if (query.quality != null) {
            if (ImageGenerationUtils.isHighQualitySynonym(query.quality)) {
                ob.with("quality", "hd");
            } else if (!"standard".equals(query.quality)) {
                logger.warn("Invalid quality setting for DALL-E: " + query.quality);
            }
        }
        ob.with("size", size);
        if (query.style != null) {
            ob.with("style", query.style);
        }
        ob.with("response_format", "b64_json");

        logger.info("Raw OpenAI image generation: " + JSON.pretty(ob.get()));
        String endpoint = getImageGenerationEndpoint(model);
        RawImageGenerationResponse rcr = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, RawImageGenerationResponse.class, ob.get());

        // A null or empty image list is turned into an IOException rather than returning a
        // response with no images.
        if (rcr.data == null || rcr.data.size() == 0) {
            throw new IOException("OpenAI did not respond with valid data");
        }

        LLMClient.ImageGenerationResponse ret = new LLMClient.ImageGenerationResponse();
        // Images keep the order in which the service returned them.
        ret.images = rcr.data.stream()
                .map(i -> i.b64_json)
                .map(LLMClient.ImageGenerationImage::new)
                .collect(Collectors.toList());
        return ret;
    }

    private String getImageGenerationEndpoint(String model) {
        String endpoint;
        switch (mode) {
            case OPENAI:
                endpoint = IMAGE_GENERATIONS_ENDPOINT;
                break;
            case AZURE_OPENAI:
                // Example: model "m1" gives "deployments/m1/images/generations?api-version=" plus
                // the image API version, not the preview version used elsewhere.
                endpoint = "deployments/" + model + "/images/generations?api-version=" + azureImageAPIVersion;
                break;
            case AZURE_LLM:
                endpoint = "/v1" + IMAGE_GENERATIONS_ENDPOINT;
                break;
            default:
                throw new IllegalStateException("Unexpected mode: " + mode);
        }
        return endpoint;
    }

    /**
     * When the text is not flagged, flaggedCategories stays the empty list it is initialised with.
     */
    public static class SimpleModerationResponse {
        public boolean flagged;
        public List<String> flaggedCategories = new ArrayList<>();
    }

    private static class OpenAIModerationResponse {
        List<OpenAIModerationResult> results = new ArrayList<>();
    }

    /**
     * Mirrors one moderation result; category_scores is parsed but not read by moderate.
     */
    private static class OpenAIModerationResult {
        boolean flagged;
        Map<String, Boolean> categories;
        Map<String, Double> category_scores;
    }

    private static class OpenAIEmbeddingResponse {
        List<OpenAIEmbeddingResult> data = new ArrayList<>();
        RawUsageResponse usage;
    }

    private static class OpenAIEmbeddingResult {
        /**
         * One vector per input text, taken over unchanged into SimpleEmbeddingResponse.
         */
        double[] embedding;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Only a single
     * text is sent, and the endpoint has no deployment segment even on Azure, where just the
     * api-version query is added.
     */
    public SimpleModerationResponse moderate(String text) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = mode == AZURE_OPENAI ? MODERATION_ENDPOINT + "?api-version=" + azureAPIVersion : MODERATION_ENDPOINT;
        JF.ObjectBuilder ob = JF.obj().with("input", text);
        OpenAIModerationResponse rcr = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, OpenAIModerationResponse.class, ob.get());

        logger.info("raw moderation response: " + JSON.json(rcr));

        // One input must give exactly one result; zero or several results are reported as an
        // IOException.
        if (rcr.results.size() != 1) {
            throw new IOException("OpenAI did not respond with valid moderation");
        }

        SimpleModerationResponse ret = new SimpleModerationResponse();
        ret.flagged = rcr.results.get(0).flagged;
        if (ret.flagged) {
            // Keeps only the category names whose flag is true, in the map's iteration order.
            ret.flaggedCategories = rcr.results.get(0).categories.entrySet().stream().filter(e -> e.getValue()).map(e -> e.getKey()).collect(Collectors.toList());
        }
        return ret;
    }

    /**
     * Embeds a batch in one request and returns one response per text, in the order the service
     * returned the vectors.
     */
    public List<LLMClient.SimpleEmbeddingResponse> embed(String model, List<String> batchTexts) throws IOException {
        String endpoint = getEmbeddingEndpoint(model);
        JF.ObjectBuilder ob = JF.obj().with("input", batchTexts).with("model", model);

        if (logger.isTraceEnabled()) {
            logger.trace("Raw OpenAI embedding query: " + JSON.json(ob.get()));
        }

        OpenAIEmbeddingResponse rcr = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, OpenAIEmbeddingResponse.class, ob.get());

        if (logger.isTraceEnabled()) {
            logger.trace("Raw OpenAI embedding response: " + JSON.json(rcr));
        }

        // A count mismatch fails the whole batch, since the results could not be matched to
        // inputs. An empty batch passes this check, and the loop then never divides by zero.
        if (rcr.data.size() != batchTexts.size()) {
            throw new IOException("OpenAI did not respond with valid embeddings");
        }

        List<LLMClient.SimpleEmbeddingResponse> batchResponses = new ArrayList<>();
        for (OpenAIEmbeddingResult singleResult: rcr.data) {
            LLMClient.SimpleEmbeddingResponse singleResponse = new LLMClient.SimpleEmbeddingResponse();
            singleResponse.embedding = singleResult.embedding;
            // The batch's total token count is split evenly with integer division, so 10 tokens
            // over 3 texts gives 3 tokens to each, and the remainder is dropped.
            singleResponse.promptTokens = rcr.usage.total_tokens / batchTexts.size(); // TODO more accurate approximation
            batchResponses.add(singleResponse);
        }

        return batchResponses;
    }

    @Nonnull
    private String getEmbeddingEndpoint(String model) {
        String endpoint;
        switch (mode) {
            case OPENAI:
                endpoint = EMBEDDINGS_ENDPOINT;
                break;
            case AZURE_OPENAI:
                endpoint = "deployments/" + model + "/embeddings?api-version=" + azureAPIVersion;
                break;
            case AZURE_LLM:
                endpoint = "/v1" + EMBEDDINGS_ENDPOINT;
                break;
            default:
                throw new IllegalStateException("Unexpected mode: " + mode);
        }
        return endpoint;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Uploads the file
     * as a multipart form with a purpose field and returns the id the service assigns.
     */
    public String uploadFile(File f, String filename, String purpose) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = "/files" + (mode == OpenAIMode.AZURE_OPENAI ? "?api-version=" + azureAPIVersion : "");

        // A response without an id field makes get("id") return null and the following call throw.
        JsonObject uploadResp = client.postFormAndFileToJSON(endpoint, JsonObject.class, f, filename,
                "purpose", purpose);
        logger.info("raw upload response: " + JSON.json(uploadResp));
        return uploadResp.get("id").getAsString();
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Removes an
     * uploaded file by id; the response is only logged.
     */
    public void deleteFile(String fileId) throws IOException {
        String endpoint = "/files/" + fileId;
        assert mode != AZURE_LLM;
        // Query parameters are passed as a flat name/value sequence, empty outside AZURE_OPENAI.
        String[] queryParams = mode == OpenAIMode.AZURE_OPENAI ? new String[]{"api-version", azureAPIVersion} : new String[0];
        JsonObject deleteResp = client.delete(endpoint, JsonObject.class, queryParams);
        logger.info("raw delete response: " + JSON.json(deleteResp));
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Returns the
     * file's status string as reported by the service.
     */
    public String getFileStatus(String fileId) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = "/files/" + fileId + (mode == OpenAIMode.AZURE_OPENAI ? "?api-version=" + azureAPIVersion : "");

        JsonObject response = client.getToJSON(endpoint, JsonObject.class);

        return response.get("status").getAsString();
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Starts a
     * fine-tuning job and returns its id; the training and validation file ids come from earlier
     * uploadFile calls.
     */
    public String fineTuneStart(String trainingFileId, Optional<String> validationFileId, String model,
                                FineTuningRecipePayloadParams.FineTuningHyperparameters hyperparameters, boolean useDefaults) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = mode == OpenAIMode.AZURE_OPENAI ?
                FINETUNE_START_ENDPOINT + "?api-version=" + azureAPIVersion : FINETUNE_START_ENDPOINT;
        JF.ObjectBuilder hyperparametersObj = JF.obj();
        // With useDefaults set, or when every hyperparameter is null, an empty hyperparameters
        // object is sent. Values that are present are sent as strings.
        if (!useDefaults) {
            if (hyperparameters.nbEpochs != null) hyperparametersObj.with("n_epochs", hyperparameters.nbEpochs.toString());
            if (hyperparameters.remoteHyperparameters.batchSize != null) hyperparametersObj.with("batch_size", hyperparameters.remoteHyperparameters.batchSize.toString());
            if (hyperparameters.remoteHyperparameters.learningRateMultiplier != null) hyperparametersObj.with("learning_rate_multiplier", hyperparameters.remoteHyperparameters.learningRateMultiplier.toString());

        }

        // An absent validation file is passed on as null.
        JF.ObjectBuilder ob = JF.obj()
                .with("training_file",  trainingFileId)
                .with("validation_file",  validationFileId.orElse(null))
                .with("model",  model)
                .with("hyperparameters", hyperparametersObj.get());

        logger.info("Raw fine tune query: " + JSON.json(ob.get()));
        JsonObject ftResp = client.postObjectToJSON(endpoint, JsonObject.class, ob.get());
        logger.info("raw upload response: " + JSON.json(ftResp));
        // The returned job id is what fineTuneGet, fineTuneCancel, the checkpoint lookup and the
        // events pages take.
        return ftResp.get("id").getAsString();
    }

    /**
     * Fetches one page of a job's events, continuing after the given event id when present;
     * queryParts alternates names and values.
     */
    private JsonObject getJobEvents(String id, Optional<String> after) throws IOException {
        List<String> queryParts = new LinkedList<>();
        if(after.isPresent()) {
            queryParts.add("after");
            queryParts.add(after.get());
        }
        assert mode != AZURE_LLM;
        if (OpenAIMode.AZURE_OPENAI == mode) {
            queryParts.add("api-version");
            queryParts.add(azureAPIVersion);
        }
        // Unlike the other fine-tuning paths this one has no leading slash, and the api-version
        // travels in queryParts.
        String endpoint = "fine_tuning/jobs/" + id + "/events";

        JsonObject ftGetResp = client.getToJSON(endpoint, JsonObject.class, queryParts.toArray());
        return ftGetResp;
    }

    /**
     * Walks every page of the job's events and keeps only "metrics" events, keyed by step. Both
     * output objects are written only after all pages are read, so a failure on any page leaves
     * them unchanged.
     */
    public void fillLLMStepwiseTrainingMetrics(String id, LLMStepwiseTrainingMetrics llmStepwiseTrainingMetrics, LLMSavedModelInfo llmSmi) throws IOException {
        JsonObject currentResponse;
        int totalSteps = 0;
        Optional<String> after = Optional.empty();
        Map<Integer, LLMStepwiseTrainingMetrics.FineTuningJobMetric> metrics = new HashMap<>();
        // The loop always fetches at least one page, then reads has_more from the page just
        // fetched to decide whether to request the next one.
        for(boolean hasMore = true; hasMore; hasMore = currentResponse.get("has_more").getAsBoolean()) {
            currentResponse = getJobEvents(id, after);

            JsonArray data = currentResponse.get("data").getAsJsonArray();
            for (JsonElement el :data) {
                // The cursor for the next page is the id of the last event on this page,
                // whatever its type.
                after = Optional.of(el.getAsJsonObject().get("id").getAsString());
                // Events of other types only move the paging cursor forward.
                if(el.getAsJsonObject().get("type").getAsString().equals("metrics")) {
                    JsonObject metricJsonObject = el.getAsJsonObject().get("data").getAsJsonObject();
                    LLMStepwiseTrainingMetrics.FineTuningJobMetric metric =  new LLMStepwiseTrainingMetrics.FineTuningJobMetric(
                            metricJsonObject.get("step").getAsInt(),
                            new LLMStepwiseTrainingMetrics.MetricValue(LLMStepwiseTrainingMetrics.MetricType.TRAINING, metricJsonObject.get("train_loss").getAsFloat()));
                    // The validation loss is optional per event and is attached to the same step's
                    // metric.
                    if(metricJsonObject.has("valid_loss")) {
                        metric.setValidationMetric(metricJsonObject.get("valid_loss").getAsFloat(), Optional.empty());
                    }
                    // A repeated step replaces the metric stored earlier, so the last event seen
                    // for a step wins.
                    metrics.put(metricJsonObject.get("step").getAsInt(), metric);
                    if(metricJsonObject.has("total_steps")) {
                        // Keeps the largest total_steps reported, staying 0 if no metrics event
                        // carries it.
                        totalSteps = Math.max(metricJsonObject.get("total_steps").getAsInt(), totalSteps);
                    }
                }
            }
        }
        llmStepwiseTrainingMetrics.metrics = metrics;
        llmSmi.totalSteps = totalSteps;
    }

    /**
     * Returns the checkpoint model with the lowest train_loss, compared strictly so the first of
     * equal values is kept; with no checkpoints it returns finalModelId. For example, losses 0.5,
     * 0.3 and 0.3 select the second checkpoint.
     */
    public String getBestCheckpointModel(String jobId, String finalModelId) throws IOException {
        JsonObject checkpoints = getFineTuningCheckpoints(jobId);
        String bestModelId = finalModelId;
        float bestTrainLoss = Float.MAX_VALUE;
        JsonArray data = checkpoints.get("data").getAsJsonArray();
        for (JsonElement checkpoint : data) {
            JsonElement metrics = checkpoint.getAsJsonObject().get("metrics");
            float currentValidLoss = metrics.getAsJsonObject().get("train_loss").getAsFloat();
            if(currentValidLoss < bestTrainLoss) {
                bestTrainLoss = currentValidLoss;
                bestModelId = checkpoint.getAsJsonObject().get("fine_tuned_model_checkpoint").getAsString();
            }
        }
        return bestModelId;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Returns the raw
     * checkpoints JSON for a job; getBestCheckpointModel reads its data array.
     */
    public JsonObject getFineTuningCheckpoints(String id) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = FINETUNE_GET_ENDPOINT + id + "/checkpoints" + (OpenAIMode.AZURE_OPENAI == mode ? "?api-version=" + azureAPIVersion : "");
        JsonObject ftGetResp = client.getToJSON(endpoint, JsonObject.class);
        logger.info("raw ftCheckpoints response: " + JSON.json(ftGetResp));
        return ftGetResp;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Returns the raw
     * job JSON so callers read status and model fields themselves.
     */
    public JsonObject fineTuneGet(String id) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = FINETUNE_GET_ENDPOINT + id + (OpenAIMode.AZURE_OPENAI == mode ? "?api-version=" + azureAPIVersion : "");
        JsonObject ftGetResp = client.getToJSON(endpoint, JsonObject.class);
        logger.info("raw ftStatus response: " + JSON.json(ftGetResp));
        return ftGetResp;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. The cancel call
     * is a POST with an empty JSON object body.
     */
    public JsonObject fineTuneCancel(String id) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = FINETUNE_GET_ENDPOINT + id + "/cancel" + (OpenAIMode.AZURE_OPENAI == mode ? "?api-version=" + azureAPIVersion : "");
        JsonObject ftPostResp = client.postObjectToJSON(endpoint, JsonObject.class, JF.obj().get());
        logger.info("raw ft cancel response: " + JSON.json(ftPostResp));

        return ftPostResp;
    }

    /**
     * Precondition: not AZURE_LLM mode, checked only when assertions are enabled. Deletes by job
     * id and passes the api-version as a query parameter on Azure.
     */
    public void deleteFinetunedModel(String jobId) throws IOException {
        assert mode != AZURE_LLM;
        String endpoint = FINETUNE_GET_ENDPOINT + jobId;
        String[] queryParams = mode == OpenAIMode.AZURE_OPENAI ? new String[]{"api-version", azureAPIVersion} : new String[0];

        try {
            JsonObject ftDeleteResp = client.delete(endpoint, JsonObject.class, queryParams);
            logger.info("raw ft delete response: " + JSON.json(ftDeleteResp));
        } catch (ExternalJSONAPIClient.JSONAPIClientException e) {
            // A 404 means the job no longer exists, so it is logged and ignored and deleting twice
            // does not fail; any other HTTP error is rethrown.
            if (e.httpCode == 404) {
                logger.warn("Fine-tuned model with job id " + jobId + " not found, ignoring");
            } else {
                throw e;
            }
        }
    }

    /*
     * GENERAL INFRA
     */

    private static DKULogger logger = DKULogger.getLogger("dku.llm.openai.client");
}
