/*
 * Low-level JSON-over-HTTP client for the Cohere chat API. The constructor sets up the HTTP client
 * with retry settings, proxy and bearer authorization. chatComplete validates the settings, builds
 * the body with buildChatQuery, posts it to the chat endpoint and maps the reply to a
 * SimpleCompletionResponse. buildCompleteQuery builds a separate prompt-style body with its own
 * defaults.
 */
package com.daltetra.dip.llm.online.cohere;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RawCohereClient {
    /**
     * Every instance targets this fixed base; no endpoint from the connection is read here.
     */
    private static final String DEFAULT_ENDPOINT_BASE ="https://api.cohere.ai/v1";
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;

    private ExternalJSONAPIClient client;

    public RawCohereClient(String apiKey, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, ProxySettings proxySettings, boolean forceContentLength) {
        this.networkSettings = networkSettings;
        client = OnlineLLMUtils.getExternalJSONClientWithRetryStrategy(DEFAULT_ENDPOINT_BASE, null, false, proxySettings, networkSettings);
        // The API key is sent as a bearer token on every request from this client.
        client.addHeader("Authorization", "Bearer " + apiKey);
        // The flag is only ever set to true here, so without the option the HTTP client keeps its
        // default.
        if (forceContentLength) {
            client.forceContentLength = true;
        }
    }

    public void close(){
        client.close();
    }

    /**
     * With all settings null, the body is just prompt, optional model and max_tokens 256; topK and
     * topP are sent under the short names k and p.
     */
    public static JsonObject buildCompleteQuery(String model, String prompt, CoreCompletionSettings ccs) {
        JF.ObjectBuilder ob = JF.obj().with("prompt", prompt);

        if (model != null) {
            ob.with("model", model);
        }

        if (ccs.maxTokens != null) {
            ob.with("max_tokens", ccs.maxTokens);
        } else {
            ob.with("max_tokens", 256);
        }
        if (ccs.temperature != null) {
            ob.with("temperature", ccs.temperature);
        }
        if (ccs.topK != null) {
            ob.with("k", ccs.topK);
        }
        if (ccs.topP != null) {
            ob.with("p", ccs.topP);
        }
        if (ccs.frequencyPenalty != null) {
            ob.with("frequency_penalty", ccs.frequencyPenalty);
        }
        if (ccs.presencePenalty != null) {
            ob.with("presence_penalty", ccs.presencePenalty);
        }
        // Stop sequences go out only when the list is non-empty; null and empty both omit the
        // field.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            ob.with("stop_sequences", ccs.stopSequences);
        }
        return ob.get();
    }

    /**
     * Field names are the JSON keys of the request body, so renaming one changes the wire format.
     */
    private static class RawChatQuery {
        String model;
        List<RawChatMessage> chat_history = new ArrayList<>();
        String message;
        String preamble;
        Integer max_tokens;
        List<String> stop_sequences;
        Boolean stream;
        Double temperature;
        Double p;
        Integer k;
        Double frequency_penalty;
        Double presence_penalty;
    }

    private static class RawChatMessage {
        String role;
        String message;
    }

    private static class RawChatResponse {
        String text;
        /**
         * Maps the JSON key onto the camel-case field.
         */
        @SerializedName("finish_reason")
        String finishReason;
        RawMetaResponse meta;
    }

    /**
     * Billed counts from these fields become the response's prompt and completion tokens, and
     * through them the estimated cost.
     */
    private static class RawMetaTokensResponse {
        Integer input_tokens;
        Integer output_tokens;
    }

    private static class RawMetaResponse {
        RawMetaTokensResponse billed_units;
    }

    /**
     * Declares which core settings the chat request may carry; chatComplete checks them before any
     * body is built.
     */
    private static final CoreCompletionSettingsValidator chatAPIValidator = new CoreCompletionSettingsValidator("Cohere (chat)")
            .allowMaxTokens()
            .allowTemperature().allowTopK().allowTopP()
            .allowFrequencyPenalty().allowPresencePenalty()
            .allowStopSequences();

    public LLMClient.SimpleCompletionResponse chatComplete(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) throws IOException {
        chatAPIValidator.validate(ccs);

        JsonObject rawChatQuery = buildChatQuery(messages, ccs);

        String endpoint = "chat";

        logger.trace(() -> "Raw Cohere LLM chat completion query: " + rawChatQuery);
        // Uses the per-query timeout from the network settings, not a value fixed here.
        RawChatResponse rawChatResponse = client.postObjectToJSON(endpoint, networkSettings.queryTimeoutMS, RawChatResponse.class, rawChatQuery);
        logger.trace(() -> "Raw Cohere LLM chat completion response: " + JSON.log(rawChatResponse));
        // A reply without text is raised as an IOException, so the caller's runner can treat it
        // like other I/O failures.
        if (rawChatResponse.text == null) {
            throw new IOException("Cohere LLM did not respond with valid chat completion");
        }

        LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
        ret.text = rawChatResponse.text;
        ret.finishReason = FinishReasonResponseAdapter.adapt(rawChatResponse.finishReason);
        ret.promptTokens = rawChatResponse.meta.billed_units.input_tokens;
        ret.completionTokens = rawChatResponse.meta.billed_units.output_tokens;

        return ret;
    }

    /**
     * Splits the messages into Cohere's three parts. For example, [system S, user U1, assistant
     * A1, user U2] gives preamble "S", chat_history [USER U1, CHATBOT A1] and message U2. With
     * [user U1, assistant A1], message is U1 and history keeps only CHATBOT A1. With no user
     * message, message stays null and every non-system message remains in the history.
     */
    public static JsonObject buildChatQuery(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
        RawChatQuery rawChatQuery = new RawChatQuery();

        List<String> systemPromptList = new ArrayList<>();
        String userMessage = null;
        int userMessageIndex = -1;
        for (int i = 0; i < messages.size(); i++) {
            LLMClient.ChatMessage message = messages.get(i);
            if ("system".equals(message.role)) {
                // Several system messages are joined with a blank line between them in the
                // preamble.
                systemPromptList.add(message.getText());
            } else {
                RawChatMessage chatMessage = new RawChatMessage();
                chatMessage.role = convertRoleToCohereRole(message.role);
                chatMessage.message = message.getText();
                rawChatQuery.chat_history.add(chatMessage);

                if ("user".equals(message.role)) {
                    // the last user message is the "message" parameter
                    // the rest is the chat history
                    userMessage = message.getText();
                    // Overwritten on each user message, so only the last user message's position
                    // survives the loop.
                    userMessageIndex = rawChatQuery.chat_history.size() - 1;
                }
            }
        }
        // Preamble is the free text system message
        rawChatQuery.preamble = String.join("\n\n", systemPromptList);
        rawChatQuery.message = userMessage;
        if (userMessageIndex != -1) {
            // Removal by int index is correct because nothing was appended after the last user
            // message was recorded.
            rawChatQuery.chat_history.remove(userMessageIndex);
        }

        if (ccs.maxTokens != null) {
            rawChatQuery.max_tokens = ccs.maxTokens;
        } else {
            // The chat default of 2048 differs from the 256 default in buildCompleteQuery.
            rawChatQuery.max_tokens = 2048;
        }

        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            // this is a list, so more than one value can be passed
            rawChatQuery.stop_sequences = ccs.stopSequences;
        }

        // Streaming is forced off because chatComplete parses the reply as one JSON object.
        rawChatQuery.stream = false;

        if (ccs.temperature != null) {
            rawChatQuery.temperature = ccs.temperature;
        }

        if (ccs.topP != null) {
            rawChatQuery.p = ccs.topP;
        }

        if (ccs.topK != null) {
            rawChatQuery.k = ccs.topK;
        }

        if (ccs.frequencyPenalty != null) {
            rawChatQuery.frequency_penalty = ccs.frequencyPenalty;
        }

        if (ccs.presencePenalty != null) {
            rawChatQuery.presence_penalty = ccs.presencePenalty;
        }

        return JSON.toJsonObject(rawChatQuery);
    }

    /**
     * Maps assistant to CHATBOT and upper-cases any other role, so user becomes USER; system
     * messages are handled before this is called.
     */
    private static String convertRoleToCohereRole(String role) {
        if ("assistant".equals(role)) {
            return "CHATBOT";
        } else {
            return role.toUpperCase();
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.cohere.client");
}
