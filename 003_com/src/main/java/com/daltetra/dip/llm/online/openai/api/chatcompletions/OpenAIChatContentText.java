package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.jspecify.annotations.Nullable;

/**
 * Flattens the different shapes used for message content into plain text.
 */
class OpenAIChatContentText {
    private OpenAIChatContentText() {

    }


    /**
     * Get full text from whichever structure is used for the content:
     * - string
     * - single content part
     * - array of content parts, whose texts are concatenated
     * @param content content zone from a part of the message or of the streamed chunk
     * @return textual content, or null if no text is available
     */
    static @Nullable String extract(@Nullable JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return null;
        }
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        if (content.isJsonObject()) {
            return getTextFromContentPart(content.getAsJsonObject());
        }
        if (!content.isJsonArray()) {
            // unknown structure
            return null;
        }
        // Example: [{"text":"Hel"},{"type":"image_url"},{"text":"lo"}] gives "Hello". Parts
        // without text and non-object entries are skipped.
        StringBuilder text = new StringBuilder();
        for (JsonElement part : content.getAsJsonArray()) {
            if (part.isJsonObject()) {
                String partText = getTextFromContentPart(part.getAsJsonObject());
                if (partText != null) {
                    text.append(partText);
                }
            }
        }
        // An array that yields no text returns null, never an empty string.
        return text.isEmpty() ? null : text.toString();
    }

    private static @Nullable String getTextFromContentPart(JsonObject contentPart) {
        if (!contentPart.has("text") || contentPart.get("text").isJsonNull()) {
            return null;
        }
        return contentPart.get("text").getAsString();
    }

}
