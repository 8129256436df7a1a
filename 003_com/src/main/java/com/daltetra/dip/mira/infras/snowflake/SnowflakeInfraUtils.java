/*
 * Converts two kinds of Snowflake message payloads into LLMClient chat messages: an array of
 * role-prefixed strings, and an array of objects with role and content. Both methods return an
 * empty list for null input and skip blank entries.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.util.JsonUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowflakeInfraUtils {

    /**
     * Prefixes are matched case-sensitively, and a string without a known prefix becomes a user
     * message with its text left untrimmed. For example, "Assistant: Hi" gives an assistant
     * message with Hi, while "assistant: Hi" gives a user message with the whole string.
     */
    public static @NotNull List<LLMClient.ChatMessage> getChatMessages(@Nullable JsonArray rawMessages) {
        List<LLMClient.ChatMessage> messages = new ArrayList<>();
        if (rawMessages != null) {
            for (int i = 0; i < rawMessages.size(); i++) {
                String rawMessage = JsonUtils.getOrNullStr(rawMessages, i);
                if (!StringUtils.isBlank(rawMessage)) {
                    String role = LLMClient.ChatMessage.Role.USER.getValue();
                    String content = rawMessage;
                    // The User: branch sets the same role as the default, but it also removes the
                    // prefix and trims the content.
                    if (rawMessage.startsWith("User:")) {
                        role = LLMClient.ChatMessage.Role.USER.getValue();
                        content = rawMessage.substring("User:".length()).trim();
                    } else if (rawMessage.startsWith("Assistant:")) {
                        role = LLMClient.ChatMessage.Role.ASSISTANT.getValue();
                        content = rawMessage.substring("Assistant:".length()).trim();
                    } else if (rawMessage.startsWith("System:")) {
                        role = LLMClient.ChatMessage.Role.SYSTEM.getValue();
                        content = rawMessage.substring("System:".length()).trim();
                    }
                    messages.add(new LLMClient.ChatMessage(role, content));
                }
            }
        }
        return messages;
    }

    /**
     * Input that is not an array gives an empty list. Roles equal to user, system or tool ignoring
     * case keep that role, and every other role becomes assistant. The content is not trimmed.
     */
    public static @NonNull List<LLMClient.ChatMessage> parseToolMessages(@Nullable JsonElement raw) {
        if (raw == null || raw.isJsonNull()) return Collections.emptyList();
        JsonArray array = JsonUtils.getAsJsonArrayOrNull(raw);
        if (array == null) {
            return Collections.emptyList();
        }

        List<LLMClient.ChatMessage> messages = new ArrayList<>();
        for (JsonElement toolMessage : array) {
            // Null entries and entries that are not objects are skipped silently rather than
            // failing the whole parse.
            if (toolMessage == null || toolMessage.isJsonNull()) continue;
            JsonObject messageParsed = JsonUtils.getAsJsonObjectOrNull(toolMessage);
            if (messageParsed == null) continue;
            String rawRole = JsonUtils.getOrNullStr(messageParsed, "role");
            String content = JsonUtils.getOrNullStr(messageParsed, "content");
            // An entry with a blank role or blank content is dropped rather than given a default.
            if (StringUtils.isBlank(rawRole) || StringUtils.isBlank(content)) continue;
            String role = LLMClient.ChatMessage.Role.ASSISTANT.getValue();
            if (rawRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.USER.getValue())) {
                role = LLMClient.ChatMessage.Role.USER.getValue();
            } else if (rawRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.SYSTEM.getValue())) {
                role = LLMClient.ChatMessage.Role.SYSTEM.getValue();
            } else if (rawRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.TOOL.getValue())) {
                role = LLMClient.ChatMessage.Role.TOOL.getValue();
            }
            messages.add(new LLMClient.ChatMessage(role, content));
        }
        return messages;
    }
}
