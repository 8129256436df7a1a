/*
 * Extracts the plain text from a gateway chat response. The text field wins when present.
 * Otherwise content is used: a string that parses to an array containing structured items is
 * flattened, any other string is returned as is, a non-string array is flattened, and anything
 * else is returned as raw JSON. Flattening joins, with no separators, the text of items marked as
 * final answer, text or message, including message parts of type text or output_text.
 */
package com.daltetra.dip.server.cobuild.runtime;

import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatResponse;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.annotation.Nullable;

public final class CobuildGatewayResponseUtils {
    private CobuildGatewayResponseUtils() {}

    /**
     * Returns null only when text is null and content is missing or JSON null. Flattening an array
     * with no matching items gives an empty string rather than null. Non-array, non-string content
     * such as the number 42 falls through to toString and gives "42".
     */
    @Nullable
    public static String extractResponseText(CobuildGatewayChatResponse response) {
        if (response.text != null) return response.text;
        if (response.content != null && !response.content.isJsonNull()) {
            if (response.content.isJsonPrimitive() && response.content.getAsJsonPrimitive().isString()) {
                String content = response.content.getAsString();
                String structuredResponseText = extractSerializedStructuredResponseText(content);
                return structuredResponseText != null ? structuredResponseText : content;
            }
            String structuredResponseText = extractStructuredResponseText(response.content);
            return structuredResponseText != null ? structuredResponseText : response.content.toString();
        }

        return null;
    }

    /**
     * A string that is not JSON, or not an array with a structured item, gives null, so the caller
     * returns the raw string. An array holding only reasoning items passes the check but flattens
     * to an empty string, because reasoning is recognized here but never read.
     */
    @Nullable
    private static String extractSerializedStructuredResponseText(String content) {
        try {
            JsonElement structuredContent = JsonParser.parseString(content);
            return hasStructuredResponseItem(structuredContent) ? extractStructuredResponseText(structuredContent) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static boolean hasStructuredResponseItem(JsonElement content) {
        if (!content.isJsonArray()) {
            return false;
        }
        for (JsonElement item : content.getAsJsonArray()) {
            if (item.isJsonObject() && isStructuredResponseItem(item.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private static String extractStructuredResponseText(JsonElement content) {
        if (!content.isJsonArray()) {
            return null;
        }

        StringBuilder finalText = new StringBuilder();
        for (JsonElement item : content.getAsJsonArray()) {
            if (!item.isJsonObject()) {
                continue;
            }
            JsonObject outputItem = item.getAsJsonObject();
            // Example: [{"type":"text","text":"Hi
            // "},{"type":"message","content":[{"type":"output_text","text":"there"}]}] gives "Hi
            // there". A message item contributes both its own text field and its content parts.
            boolean isFinalAnswer = hasValue(outputItem, "phase", "final_answer");
            boolean isText = hasValue(outputItem, "type", "text");
            boolean isMessage = hasValue(outputItem, "type", "message");
            if (!isFinalAnswer && !isText && !isMessage) {
                continue;
            }

            JsonElement text = outputItem.get("text");
            if (text != null && text.isJsonPrimitive() && text.getAsJsonPrimitive().isString()) {
                finalText.append(text.getAsString());
            }
            if (isMessage) {
                appendMessageContentText(finalText, outputItem.get("content"));
            }
        }
        return finalText.toString();
    }

    private static boolean isStructuredResponseItem(JsonObject outputItem) {
        return hasValue(outputItem, "phase", "final_answer") ||
            hasValue(outputItem, "type", "text") ||
            hasValue(outputItem, "type", "message") ||
            hasValue(outputItem, "type", "reasoning");
    }

    /**
     * Compares the string form of any primitive, so a numeric or boolean property is compared by
     * how it prints.
     */
    private static boolean hasValue(JsonObject item, String property, String value) {
        JsonElement propertyValue = item.get(property);
        return propertyValue != null &&
            propertyValue.isJsonPrimitive() &&
            value.equals(propertyValue.getAsString());
    }

    /**
     * Parts that are not objects, have no type, or have a type other than text or output_text are
     * skipped silently.
     */
    private static void appendMessageContentText(StringBuilder text, @Nullable JsonElement content) {
        if (content == null || !content.isJsonArray()) {
            return;
        }
        for (JsonElement part : content.getAsJsonArray()) {
            if (!part.isJsonObject()) {
                continue;
            }
            JsonObject messagePart = part.getAsJsonObject();
            JsonElement type = messagePart.get("type");
            if (type == null ||
                !type.isJsonPrimitive() ||
                (!"text".equals(type.getAsString()) && !"output_text".equals(type.getAsString()))
            ) {
                continue;
            }
            JsonElement partText = messagePart.get("text");
            if (partText != null && partText.isJsonPrimitive() && partText.getAsJsonPrimitive().isString()) {
                text.append(partText.getAsString());
            }
        }
    }
}
