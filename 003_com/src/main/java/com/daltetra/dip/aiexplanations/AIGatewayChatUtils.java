/*
 * Helpers for talking to the chat gateway: message() builds a request message from a role and
 * plain text, and the two extractors turn a gateway response back into text or a JSON object. Both
 * extractors take a failureReason that is used as the exception message, so callers get a
 * caller-specific error whatever the failure.
 */
package com.daltetra.dip.aiexplanations;

import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.lang.StringUtils;

public final class AIGatewayChatUtils {
    private AIGatewayChatUtils() {
    }

    public static CobuildGatewayChatRequest.Message message(RuntimeMessageRole role, String content) {
        var message = new CobuildGatewayChatRequest.Message();
        message.role = role;
        // The text is converted with JSON.toJsonElement rather than assigned, because the message
        // content field holds a JsonElement.
        message.content = JSON.toJsonElement(content);
        return message;
    }

    /**
     * Prefers the non-blank text field; otherwise falls back to content, returning a JSON string
     * primitive such as "hi" as hi and any object or array in its JSON.json form. A null response
     * throws with failureReason alone; a response with blank text and null or JSON-null content
     * throws with ": empty gateway response" appended.
     */
    public static String extractText(CobuildGatewayChatResponse gatewayResponse, String failureReason) {
        if (gatewayResponse == null) {
            throw new IllegalStateException(failureReason);
        }
        if (StringUtils.isNotBlank(gatewayResponse.text)) {
            return gatewayResponse.text;
        }
        JsonElement content = gatewayResponse.content;
        if (content != null && !content.isJsonNull()) {
            if (content.isJsonPrimitive()) {
                return content.getAsString();
            }
            return JSON.json(content);
        }
        throw new IllegalStateException(failureReason + ": empty gateway response");
    }

    /**
     * Structured object content is returned as is, without a round trip through text.
     */
    public static JsonObject extractJsonObject(CobuildGatewayChatResponse gatewayResponse, String failureReason) {
        if (gatewayResponse == null) {
            throw new IllegalStateException(failureReason);
        }
        JsonElement content = gatewayResponse.content;
        if (content != null && content.isJsonObject()) {
            return content.getAsJsonObject();
        }
        // Errors from extractText are thrown here, outside the try, so they keep their own
        // messages and are not reported as invalid JSON.
        String text = extractText(gatewayResponse, failureReason);
        try {
            // Text that is not JSON, or JSON that is not an object such as [1,2], fails here and
            // is wrapped with ": gateway returned invalid JSON".
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException(failureReason + ": gateway returned invalid JSON", e);
        }
    }
}
