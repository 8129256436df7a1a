/*
 * Calls Anthropic Messages models through the Bedrock Mantle JSON client, in blocking or streaming
 * mode. Both paths validate completion settings, adapt the generic messages into an Anthropic
 * query and post it to the same messages endpoint. Streaming reads server-sent events one at a
 * time, forwards non-empty content chunks, and collects token usage into a footer. That footer is
 * either completed or attached to an error from the stream.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQueryAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponseAdapter;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;

class RawBedrockAnthropicClient {

    private static final String ANTHROPIC_VERSION = "2023-06-01";
    private static final String DEFAULT_MESSAGES_ENDPOINT_PREFIX = "anthropic/v1";
    /**
     * Allowlist of completion settings accepted on this endpoint. Any other setting in the request
     * is left to the validator to reject before a query is sent.
     */
    private static final CoreCompletionSettingsValidator messagesCompletionValidator =
            new CoreCompletionSettingsValidator("Bedrock Mantle Anthropic Messages")
                    .allowMaxTokens()
                    .allowTemperature()
                    .allowTopK()
                    .allowTopP()
                    .allowStopSequences()
                    .allowTools();

    private final BedrockMantleJSONAPIClient client;
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    private final String messagesEndpointPrefix;

    RawBedrockAnthropicClient(BedrockMantleJSONAPIClient client,
                              AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
                              String messagesEndpointPrefix) {
        this.client = client;
        this.networkSettings = networkSettings;
        this.messagesEndpointPrefix = messagesEndpointPrefix;

        // The version header is added once per instance, and the client may be null, in which case
        // no header is added and close does nothing.
        if (this.client != null) {
            this.client.addHeader("anthropic-version", ANTHROPIC_VERSION);
        }
    }

    void close() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Blocking call. The response is converted by the Anthropic adapter into the generic
     * completion response.
     */
    LLMClient.SimpleCompletionResponse complete(BedrockCompletePayload payload,
                                                BedrockConnection.BedrockModel model,
                                                RawBedrockClient.Settings settings,
                                                CoreCompletionSettings ccs) throws IOException {
        // Validation runs before any request is built, so settings that are not allowed fail
        // without network traffic.
        messagesCompletionValidator.validate(ccs);

        AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptQuery(settings.modelId, payload.messages(), ccs);
        logger.trace(() -> String.format("Bedrock Mantle Anthropic raw messages query: %s", JSON.prettyLog(query)));

        AnthropicChatResponse response = client.postObjectToJSON(getMessagesEndpoint(),
                payload.customHeaders(),
                networkSettings.queryTimeoutMS,
                AnthropicChatResponse.class,
                query);
        logger.trace(() -> String.format("Bedrock Mantle Anthropic raw messages response: %s", JSON.prettyLog(response)));

        return AnthropicChatResponseAdapter.adapt(response);
    }

    /**
     * Consumer order: onStreamStarted once, then zero or more onStreamChunk calls, then
     * onStreamComplete only after a message_stop event. An error event throws instead, and an
     * early end of stream just returns.
     */
    void streamComplete(LLMClient.StreamedCompletionResponseConsumer consumer,
                        BedrockConnection.BedrockModel model,
                        BedrockCompletePayload payload,
                        RawBedrockClient.Settings settings,
                        CoreCompletionSettings ccs) throws Exception {
        messagesCompletionValidator.validate(ccs);

        // Uses the streaming variant of the query adapter instead of adaptQuery.
        AnthropicChatQuery query = AnthropicChatQueryAdapter.adaptForStreaming(settings.modelId, payload.messages(), ccs);
        logger.trace(() -> String.format("Bedrock Mantle Anthropic raw streamed messages query: %s", JSON.prettyLog(query)));

        ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(getMessagesEndpoint(), payload.customHeaders(), networkSettings.queryTimeoutMS, query);
        // Try-with-resources closes the response stream on every exit, including the early return
        // and the thrown exception.
        try (InputStream content = ear.entity.getContent()) {
            SSEDecoder decoder = new SSEDecoder(content);

            // Signalled before the first event is read, so it fires even when the stream turns out
            // to be empty.
            consumer.onStreamStarted();

            LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            LLMClient.LLMException llmException = null;
            AnthropicChatChunkResponseAdapter chunkResponseAdapter = new AnthropicChatChunkResponseAdapter();
            while (true) {
                SSEDecoder.HTTPSSEEvent event = decoder.next();
                // Stream ended without a message_stop event: return without completing
                if (event == null) return;

                logger.trace(() -> "Received raw event from Bedrock Mantle Anthropic Messages API: " + JSON.log(event));

                // Every event's data is parsed as a JSON object before its type is checked,
                // including message_stop.
                JsonObject jsonObject = JsonParser.parseString(event.data).getAsJsonObject();
                if (event.type.equals("message_stop")) {
                    break;
                }

                // These events carry usage data instead of content. They only update the footer
                // and are never sent to the consumer.
                if (event.type.equals("message_start") || event.type.equals("message_delta")) {
                    AnthropicChatChunkResponseAdapter.enrichFooter(jsonObject, footer);
                    continue;
                }

                // The error message is read from error.message in the event data. Looping stops so
                // that the usage collected so far can be attached before the exception is thrown.
                if (event.type.equals("error")) {
                    llmException = new LLMClient.LLMException(jsonObject.get("error").getAsJsonObject().get("message").getAsString());
                    break;
                }

                // The adapter instance is kept across events for the whole stream. Chunks that
                // adapt to nothing are dropped.
                LLMClient.StreamedCompletionResponseChunk chunk = chunkResponseAdapter.adapt(jsonObject);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            }

            // Totals and cost are set only when both counts are known. For example, 120 prompt
            // tokens plus 30 completion tokens gives a total of 150.
            if (footer.completionTokens != null && footer.promptTokens != null) {
                footer.totalTokens = footer.promptTokens + footer.completionTokens;
                footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens);
            }

            // The exception carries the same usage figures as the footer, so tokens spent before
            // the error can still be accounted for.
            if (llmException != null) {
                llmException.completionTokens = footer.completionTokens;
                llmException.promptTokens = footer.promptTokens;
                llmException.totalTokens = footer.totalTokens;
                llmException.estimatedCost = footer.estimatedCost;
                throw llmException;
            }

            consumer.onStreamComplete(footer);
        }
    }

    /**
     * Builds the endpoint from the configured prefix, or the default when the prefix is blank. It
     * trims whitespace, ensures exactly one leading slash and removes trailing slashes. For
     * example, " anthropic/v1/ " becomes "/anthropic/v1/messages".
     */
    String getMessagesEndpoint() {
        String endpoint = messagesEndpointPrefix;
        if (StringUtils.isBlank(endpoint)) {
            endpoint = DEFAULT_MESSAGES_ENDPOINT_PREFIX;
        }

        endpoint = endpoint.strip();
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        // Loops so that several trailing slashes are all removed; for example "/x//" becomes "/x".
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }

        return endpoint + "/messages";
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.bedrock.anthropic.messages");
}
