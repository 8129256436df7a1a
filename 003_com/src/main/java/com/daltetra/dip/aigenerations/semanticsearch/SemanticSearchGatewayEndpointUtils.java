/*
 * Shared helpers for semantic search calls to the Cobuild chat gateway. They build the JSON
 * response-format object and the role/content request messages, and they work out how many tokens
 * are left for item metadata after the fixed prompts. They also pull the text payload out of a
 * gateway response, reporting a missing or blank reply through a caller-supplied error callback
 * and returning null.
 */
package com.daltetra.dip.aigenerations.semanticsearch;

import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

class SemanticSearchGatewayEndpointUtils {

    private SemanticSearchGatewayEndpointUtils() {
        // no instantiation
    }

    /**
     * Produces {"type":"json","schema":<schema>,"compatible":true}. The schema object is added by
     * reference.
     */
    static JsonObject buildResponseFormat(JsonObject schema) {
        JsonObject responseFormat = new JsonObject();
        responseFormat.addProperty("type", "json");
        responseFormat.add("schema", schema);
        responseFormat.addProperty("compatible", true);
        return responseFormat;
    }

    static CobuildGatewayChatRequest.Message message(RuntimeMessageRole role, String content) {
        CobuildGatewayChatRequest.Message message = new CobuildGatewayChatRequest.Message();
        message.role = role;
        // The content goes into the request as a JSON string primitive.
        message.content = new JsonPrimitive(content);
        return message;
    }

    /**
     * For example, a context window of 10000 gives (int) 9500.0 = 9500. With fixed prompts counted
     * at 1200 tokens the result is 8300. If the prompts exceed 9500 tokens the result is clamped
     * to 1, never zero or negative.
     */
    static int totalItemMetadataTokenBudget(int contextWindowTokens, String... fixedPromptMessages) {
        // Keep 5% of the context window as headroom
        int maxContextTokens = (int) (contextWindowTokens * 0.95);
        int fixedPromptTokens = 0;
        for (String fixedPromptMessage : fixedPromptMessages) {
            fixedPromptTokens += SemanticSearchGatewayItemFormatter.tokenCount(fixedPromptMessage);
        }
        return Math.max(1, maxContextTokens - fixedPromptTokens);
    }

    static @Nullable String payloadOrError(@Nullable CobuildGatewayChatResponse gatewayResponse, String featureLabel,
    Consumer<String> setError) {
        if (gatewayResponse == null) {
            setError.accept(featureLabel + " gateway returned no response.");
            return null;
        }

        // Prefers text and falls back to content only when text is null or blank.
        String payload = StringUtils.defaultIfBlank(gatewayResponse.text, stringContent(gatewayResponse.content));
        if (StringUtils.isBlank(payload)) {
            setError.accept(featureLabel + " gateway returned an empty response.");
            return null;
        }

        return payload;
    }

    /**
     * A JSON string primitive is unwrapped to its raw value. Objects, arrays, numbers and booleans
     * are returned as their JSON text.
     */
    private static @Nullable String stringContent(@Nullable JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return null;
        }
        if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
            return content.getAsString();
        }
        return content.toString();
    }
}
