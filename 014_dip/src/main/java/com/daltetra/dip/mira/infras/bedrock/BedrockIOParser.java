/*
 * Turns LLM span data (raw message arrays, span events, or span attributes) into one input message
 * list and one output of text plus tool calls. parseEmbeddedSpanEvents and parseMessageAttributes
 * each build raw role/content message arrays and pass them to parseMessages. parseMessages first
 * expands messages whose content is a serialized list of role/parts messages, then sends each
 * message through parseMessage. parseMessage gathers text, tool calls and tool outputs from the
 * content into a MessageAccumulator through appendPayload and parsePayloadPart. All helpers are
 * static and share no state between calls.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.opentelemetry.OpenInferenceSemanticConventionNormalizer;
import com.daltetra.dip.mira.opentelemetry.llmmeshspanprojectors.SpanProjectors;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
public final class BedrockIOParser {
    private BedrockIOParser() {
    }

    /**
     * Either side is null when nothing usable was found for it, so a caller gets ParsedIO(null,
     * null) for empty or absent data.
     */
    public record ParsedIO(SpanProjectors.ExternalInput input, SpanProjectors.ExternalOutput output) {
    }

    /**
     * Input messages keep their own roles and become separate chat messages. Output messages are
     * merged: their texts are concatenated with no separator ("Hel" and "lo" give "Hello") and
     * their tool calls are appended in order. Tool outputs and roles found in output messages are
     * not carried into the result.
     */
    public static @NotNull ParsedIO parseMessages(@Nullable JsonArray rawInputMessages, @Nullable JsonArray rawOutputMessages) {
        // Decoding runs before parsing, so serialized role/parts lists are expanded whatever entry
        // point built the arrays.
        rawInputMessages = decodeSerializedPartsMessageLists(rawInputMessages);
        rawOutputMessages = decodeSerializedPartsMessageLists(rawOutputMessages);
        List<LLMClient.ChatMessage> inputMessages = new ArrayList<>();
        if (rawInputMessages != null) {
            for (int i = 0; i < rawInputMessages.size(); i++) {
                // Entries that are not JSON objects, such as nulls or strings, are skipped.
                JsonObject rawMessage = JsonUtils.getAsJsonObjectOrNull(rawInputMessages, i);
                if (rawMessage == null) {
                    continue;
                }
                ParsedMessage parsedMessage = parseMessage(rawMessage, "input");
                // A message with neither text, tool calls nor tool outputs comes back with a null
                // message and is dropped here.
                if (parsedMessage != null && parsedMessage.message != null) {
                    inputMessages.add(parsedMessage.message);
                }
            }
        }

        List<LLMClient.AbstractToolCall> outputToolCalls = new ArrayList<>();
        StringBuilder outputText = new StringBuilder();
        if (rawOutputMessages != null) {
            for (int i = 0; i < rawOutputMessages.size(); i++) {
                JsonObject rawMessage = JsonUtils.getAsJsonObjectOrNull(rawOutputMessages, i);
                if (rawMessage == null) {
                    continue;
                }
                ParsedMessage parsedMessage = parseMessage(rawMessage, "output");
                // The output side reads text and toolCalls straight from the ParsedMessage rather
                // than from its chat message.
                if (parsedMessage == null) {
                    continue;
                }
                if (StringUtils.isNotEmpty(parsedMessage.text)) {
                    outputText.append(parsedMessage.text);
                }
                if (parsedMessage.toolCalls != null) {
                    outputToolCalls.addAll(parsedMessage.toolCalls);
                }
            }
        }

        SpanProjectors.ExternalInput input = inputMessages.isEmpty() ? null : new SpanProjectors.ExternalInput(inputMessages);
        SpanProjectors.ExternalOutput output = (outputText.isEmpty() && outputToolCalls.isEmpty())
            ? null
            : new SpanProjectors.ExternalOutput(
                outputText.isEmpty() ? null : outputText.toString(),
                outputToolCalls.isEmpty() ? null : outputToolCalls);

        return new ParsedIO(input, output);
    }

    /**
     * Each outer message whose "content" string parses into a non-empty array of objects, each
     * with a non-blank role and a "parts" array, is replaced by one message per array element. For
     * example, content "[{\"role\":\"user\",\"parts\":[{\"content\":\"hi\"}]}]" becomes
     * {"role":"user","content":["hi"]}, and the outer role is not kept. Any other outer message is
     * kept as a deep copy, so the order of all messages is preserved.
     */
    private static @Nullable JsonArray decodeSerializedPartsMessageLists(@Nullable JsonArray rawMessages) {
        if (rawMessages == null) {
            return null;
        }

        JsonArray decodedMessages = new JsonArray();
        for (int i = 0; i < rawMessages.size(); i++) {
            JsonObject outerMessage = JsonUtils.getAsJsonObjectOrNull(rawMessages, i);
            String serializedMessages = outerMessage == null ? null : JsonUtils.getOrNullStr(outerMessage, "content");
            JsonArray sdkMessages = null;
            if (serializedMessages != null) {
                sdkMessages = JsonUtils.getAsJsonArrayOrNull(MiraJSONUtils.parseNestedPayload(serializedMessages));
            }

            JsonArray decodedOuterMessage = new JsonArray();
            // An empty parsed array counts as not a parts list, which keeps the original message.
            boolean isPartsMessageList = sdkMessages != null && !sdkMessages.isEmpty();
            if (isPartsMessageList) {
                for (int messageIndex = 0; messageIndex < sdkMessages.size(); messageIndex++) {
                    JsonObject sdkMessage = JsonUtils.getAsJsonObjectOrNull(sdkMessages, messageIndex);
                    String role = sdkMessage == null ? null : JsonUtils.getOrNullStr(sdkMessage, "role");
                    JsonArray parts = sdkMessage == null ? null : JsonUtils.getAsJsonArrayOrNull(sdkMessage, "parts");
                    // A single bad element rejects the whole list; messages already decoded into
                    // decodedOuterMessage are thrown away and the original is kept instead.
                    if (StringUtils.isBlank(role) || parts == null) {
                        isPartsMessageList = false;
                        break;
                    }

                    JsonArray content = new JsonArray();
                    for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                        JsonObject part = JsonUtils.getAsJsonObjectOrNull(parts, partIndex);
                        JsonElement partContent = part == null ? null : JsonUtils.getOrNull(part, "content");
                        // A part without usable "content" is copied whole, so parts of other
                        // shapes still reach parsePayloadPart later.
                        if (partContent != null && !partContent.isJsonNull()) {
                            content.add(partContent.deepCopy());
                        } else {
                            content.add(parts.get(partIndex).deepCopy());
                        }
                    }

                    JsonObject decodedMessage = new JsonObject();
                    decodedMessage.addProperty("role", role);
                    decodedMessage.add("content", content);
                    decodedOuterMessage.add(decodedMessage);
                }
            }

            if (isPartsMessageList) {
                decodedOuterMessage.forEach(decodedMessages::add);
            } else {
                decodedMessages.add(rawMessages.get(i).deepCopy());
            }
        }
        return decodedMessages;
    }

    /**
     * Maps OpenTelemetry gen_ai span events to raw messages: "gen_ai.choice" events become
     * assistant output, and "gen_ai.*.message" events become input history, assistant turns
     * included. Events of any other name are ignored. A null event array still goes through
     * parseMessages with empty arrays, which returns ParsedIO(null, null).
     */
    static @NotNull ParsedIO parseEmbeddedSpanEvents(@Nullable JsonArray rawEvents) {
        JsonArray rawInputMessages = new JsonArray();
        JsonArray rawOutputMessages = new JsonArray();
        if (rawEvents == null) {
            return parseMessages(rawInputMessages, rawOutputMessages);
        }

        for (int i = 0; i < rawEvents.size(); i++) {
            JsonObject rawEvent = JsonUtils.getAsJsonObjectOrNull(rawEvents, i);
            if (rawEvent == null) {
                continue;
            }

            String eventName = JsonUtils.getOrNullStr(rawEvent, "name");
            JsonObject attributes = JsonUtils.getAsJsonObjectOrNull(rawEvent, "attributes");
            if (StringUtils.isBlank(eventName) || attributes == null) {
                continue;
            }

            // Names are lowercased with Locale.ROOT so matching does not depend on the default
            // locale; "GEN_AI.Choice" matches too.
            String normalizedEventName = eventName.toLowerCase(java.util.Locale.ROOT);
            if ("gen_ai.choice".equals(normalizedEventName)) {
                JsonElement messagePayload = parseNestedJson(JsonUtils.getOrNull(attributes, "message"));
                // The tool.result fallback is used only when "message" is absent. An explicit JSON
                // null message is returned unchanged by parseNestedJson and is then skipped by the
                // isJsonNull check below.
                if (messagePayload == null) {
                    messagePayload = getToolResultAsText(JsonUtils.getOrNull(attributes, "tool.result"));
                }
                if (messagePayload != null && !messagePayload.isJsonNull()) {
                    JsonObject message = new JsonObject();
                    message.addProperty("role", LLMClient.ChatMessage.Role.ASSISTANT.getValue());
                    message.add("content", messagePayload);
                    rawOutputMessages.add(message);
                }
                continue;
            }

            // Both the prefix and the ".message" suffix are required; "gen_ai.user.message"
            // matches, but "gen_ai.user.messages" does not.
            if (normalizedEventName.startsWith("gen_ai.") && normalizedEventName.endsWith(".message")) {
                JsonElement content = parseNestedJson(JsonUtils.getOrNull(attributes, "content"));
                if (content == null) {
                    content = parseNestedJson(JsonUtils.getOrNull(attributes, "message"));
                }
                if (content == null || content.isJsonNull()) {
                    continue;
                }

                String role = JsonUtils.getOrNullStr(attributes, "role");
                // Without a role attribute the role comes from the event name, checked in the
                // order system, assistant, tool, user. "gen_ai.tool.message" gives the tool role.
                // A name with no known segment, such as "gen_ai.other.message", is skipped.
                if (StringUtils.isBlank(role)) {
                    if (normalizedEventName.contains(".system.")) {
                        role = LLMClient.ChatMessage.Role.SYSTEM.getValue();
                    } else if (normalizedEventName.contains(".assistant.")) {
                        role = LLMClient.ChatMessage.Role.ASSISTANT.getValue();
                    } else if (normalizedEventName.contains(".tool.")) {
                        role = LLMClient.ChatMessage.Role.TOOL.getValue();
                    } else if (normalizedEventName.contains(".user.")) {
                        role = LLMClient.ChatMessage.Role.USER.getValue();
                    } else {
                        continue;
                    }
                }

                JsonObject message = new JsonObject();
                message.addProperty("role", role);
                message.add("content", content);
                rawInputMessages.add(message);
            }
        }

        return parseMessages(rawInputMessages, rawOutputMessages);
    }

    /**
     * Collects every non-blank finish_reason from "gen_ai.choice" events (matched
     * case-insensitively) in event order, duplicates included. Always returns a list, empty when
     * there are no events.
     */
    static @NonNull List<String> parseEmbeddedFinishReasons(@Nullable JsonArray rawEvents) {
        List<String> finishReasons = new ArrayList<>();
        if (rawEvents == null) {
            return finishReasons;
        }

        for (int i = 0; i < rawEvents.size(); i++) {
            JsonObject rawEvent = JsonUtils.getAsJsonObjectOrNull(rawEvents, i);
            String eventName = rawEvent == null ? null : JsonUtils.getOrNullStr(rawEvent, "name");
            JsonObject attributes = rawEvent == null ? null : JsonUtils.getAsJsonObjectOrNull(rawEvent, "attributes");
            if (!"gen_ai.choice".equalsIgnoreCase(eventName) || attributes == null) {
                continue;
            }

            String finishReason = JsonUtils.getOrNullStr(attributes, "finish_reason");
            if (StringUtils.isNotBlank(finishReason)) {
                finishReasons.add(finishReason);
            }
        }
        return finishReasons;
    }

    /**
     * Only string values are parsed as nested JSON. Other values, and strings that
     * MiraJSONUtils.parseNestedPayload returns null for, are returned as they are, so a non-null
     * input never becomes null.
     */
    private static @Nullable JsonElement parseNestedJson(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull() || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return value;
        }
        JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
        return parsed == null ? value : parsed;
    }

    /**
     * A string result is passed through. Any other non-null value is converted with JSON.json and
     * then JSON.toJsonElement before it becomes message content.
     */
    private static @Nullable JsonElement getToolResultAsText(@Nullable JsonElement toolResult) {
        if (toolResult == null || toolResult.isJsonNull()) {
            return null;
        }
        if (toolResult.isJsonPrimitive() && toolResult.getAsJsonPrimitive().isString()) {
            return toolResult;
        }
        return JSON.toJsonElement(JSON.json(toolResult));
    }

    /**
     * Reads gen_ai.input.messages and gen_ai.output.messages, which are JSON strings. Each side
     * falls back to the OpenInference normalizer on its own when its attribute is missing,
     * unparseable or yields no messages. For that fallback, the default role is user for input and
     * assistant for output.
     */
    static @NotNull ParsedIO parseMessageAttributes(@Nullable JsonObject rawAttributes) {
        if (rawAttributes == null) {
            return parseMessages(null, null);
        }

        JsonArray rawInputMessages = normalizeSerializedGenAiMessages(JsonUtils.getOrNullStr(rawAttributes, "gen_ai.input.messages"));
        JsonArray rawOutputMessages = normalizeSerializedGenAiMessages(JsonUtils.getOrNullStr(rawAttributes, "gen_ai.output.messages"));

        if (rawInputMessages == null || rawInputMessages.isEmpty()) {
            rawInputMessages = OpenInferenceSemanticConventionNormalizer.normalizeMessages(
                rawAttributes,
                true,
                LLMClient.ChatMessage.Role.USER.getValue());
        }
        if (rawOutputMessages == null || rawOutputMessages.isEmpty()) {
            rawOutputMessages = OpenInferenceSemanticConventionNormalizer.normalizeMessages(
                rawAttributes,
                false,
                LLMClient.ChatMessage.Role.ASSISTANT.getValue());
        }

        return parseMessages(rawInputMessages, rawOutputMessages);
    }

    /**
     * Returns null for blank, unparseable or non-array text, and the caller treats that as a
     * reason to fall back. Messages without a role, or with neither content nor parts, are
     * dropped.
     */
    private static @Nullable JsonArray normalizeSerializedGenAiMessages(@Nullable String serializedMessages) {
        if (StringUtils.isBlank(serializedMessages)) {
            return null;
        }

        JsonArray messages;
        try {
            messages = JsonUtils.getAsJsonArrayOrNull(JSON.parse(serializedMessages, JsonElement.class));
        } catch (RuntimeException e) {
            return null;
        }
        if (messages == null) {
            return null;
        }

        JsonArray normalizedMessages = new JsonArray();
        for (int messageIndex = 0; messageIndex < messages.size(); messageIndex++) {
            JsonObject message = JsonUtils.getAsJsonObjectOrNull(messages, messageIndex);
            if (message == null) {
                continue;
            }

            String role = JsonUtils.getOrNullStr(message, "role");
            JsonElement content = JsonUtils.getOrNull(message, "content");
            JsonArray parts = JsonUtils.getAsJsonArrayOrNull(message, "parts");
            if (StringUtils.isBlank(role) || (content == null && parts == null)) {
                continue;
            }

            JsonObject normalizedMessage = new JsonObject();
            normalizedMessage.addProperty("role", role);
            // "content" wins over "parts" when both are present. Only parts are flattened into a
            // content array, each part giving its "content" value or, if that is absent, the part
            // itself.
            if (content != null) {
                normalizedMessage.add("content", content.deepCopy());
            } else {
                JsonArray normalizedContent = new JsonArray();
                for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                    JsonObject part = JsonUtils.getAsJsonObjectOrNull(parts, partIndex);
                    JsonElement partContent = part == null ? null : JsonUtils.getOrNull(part, "content");
                    normalizedContent.add(partContent == null ? parts.get(partIndex).deepCopy() : partContent.deepCopy());
                }
                normalizedMessage.add("content", normalizedContent);
            }
            normalizedMessages.add(normalizedMessage);
        }
        return normalizedMessages;
    }

    /**
     * The io argument ("input" or "output") only chooses the default role for unknown role names.
     * Returns null when the role is blank or the content is missing or JSON null. It returns a
     * ParsedMessage with a null message when nothing usable was extracted.
     */
    private static @Nullable ParsedMessage parseMessage(@NonNull JsonObject rawMessage, @NonNull String io) {
        String role = JsonUtils.getOrNullStr(rawMessage, "role");
        JsonElement content = JsonUtils.getOrNull(rawMessage, "content");
        if (StringUtils.isBlank(role) || content == null || content.isJsonNull()) {
            return null;
        }

        MessageAccumulator accumulator = new MessageAccumulator(resolveRole(role, io));
        JsonObject contentAsObject = JsonUtils.getAsJsonObjectOrNull(content);
        // Object content may wrap another message. A non-blank nested role replaces the outer one,
        // and nested "content", "message" and "tool.result" are appended in that order. The whole
        // object is appended only when none of the three is present.
        if (contentAsObject != null) {
            String nestedRole = JsonUtils.getOrNullStr(contentAsObject, "role");
            if (StringUtils.isNotBlank(nestedRole)) {
                accumulator.role = resolveRole(nestedRole, io);
            }

            JsonElement nestedContent = JsonUtils.getOrNull(contentAsObject, "content");
            JsonElement nestedMessage = JsonUtils.getOrNull(contentAsObject, "message");
            JsonElement nestedToolResult = JsonUtils.getOrNull(contentAsObject, "tool.result");

            if (nestedContent != null) {
                appendPayload(nestedContent, accumulator);
            }
            if (nestedMessage != null) {
                appendPayload(nestedMessage, accumulator);
            }
            if (nestedToolResult != null) {
                appendPayload(nestedToolResult, accumulator);
            }
            if (nestedContent == null && nestedMessage == null && nestedToolResult == null) {
                appendPayload(contentAsObject, accumulator);
            }
        } else {
            appendPayload(content, accumulator);
        }

        ParsedMessage parsedMessage = new ParsedMessage();
        // Text fragments are joined without separators, for example ["a", "b"] gives "ab".
        parsedMessage.text = accumulator.textParts.isEmpty() ? null : String.join("", accumulator.textParts);
        parsedMessage.toolCalls = accumulator.toolCalls.isEmpty() ? null : accumulator.toolCalls;
        if (parsedMessage.text == null && accumulator.toolCalls.isEmpty() && accumulator.toolOutputs.isEmpty()) {
            return parsedMessage;
        }

        // The chat message text stays null when only tool calls or tool outputs were found. Both
        // lists are copied so the message does not share the accumulator's lists.
        parsedMessage.message = new LLMClient.ChatMessage(accumulator.role, parsedMessage.text);
        if (!accumulator.toolCalls.isEmpty()) {
            parsedMessage.message.toolCalls = new ArrayList<>(accumulator.toolCalls);
        }
        if (!accumulator.toolOutputs.isEmpty()) {
            parsedMessage.message.toolOutputs = new ArrayList<>(accumulator.toolOutputs);
        }
        return parsedMessage;
    }

    /**
     * Arrays are walked element by element, and any other non-null value is handled as a
     * one-element array.
     */
    private static void appendPayload(@NonNull JsonElement payload, @NonNull MessageAccumulator accumulator) {
        if (payload.isJsonNull()) {
            return;
        }

        JsonArray payloadArray = JsonUtils.getAsJsonArrayOrNull(payload);
        if (payloadArray == null) {
            payloadArray = new JsonArray();
            payloadArray.add(payload);
        }

        for (int i = 0; i < payloadArray.size(); i++) {
            JsonElement payloadElement = payloadArray.get(i);
            ParsedPayloadPart part = parsePayloadPart(payloadElement);
            if (part.text != null) {
                accumulator.textParts.add(part.text);
            }
            if (part.toolCall != null) {
                // Tool calls are de-duplicated by id only within this message's accumulator. Calls
                // with a null id are always added.
                boolean duplicate = part.toolCall.id != null
                    && accumulator.toolCalls.stream().anyMatch(toolCall -> part.toolCall.id.equals(toolCall.id));
                if (!duplicate) {
                    accumulator.toolCalls.add(part.toolCall);
                }
            }
            if (part.toolOutput != null) {
                accumulator.toolOutputs.add(part.toolOutput);
            }
        }
    }

    /**
     * One element can yield text, a tool call and a tool output at once. Non-object elements
     * become text through JsonUtils.getOrNullStr.
     */
    private static @NonNull ParsedPayloadPart parsePayloadPart(@NonNull JsonElement payloadPart) {
        ParsedPayloadPart parsedPart = new ParsedPayloadPart();

        JsonObject payloadObject = JsonUtils.getAsJsonObjectOrNull(payloadPart);
        if (payloadObject == null) {
            parsedPart.text = JsonUtils.getOrNullStr(payloadPart);
            return parsedPart;
        }

        JsonObject toolUse = JsonUtils.getAsJsonObjectOrNull(payloadObject, "toolUse");
        if (toolUse != null) {
            parsedPart.toolCall = buildToolCall(toolUse, "toolUseId", "input");
        }

        JsonObject toolResult = JsonUtils.getAsJsonObjectOrNull(payloadObject, "toolResult");
        if (toolResult != null) {
            parsedPart.toolOutput = buildToolOutput(toolResult);
        }

        // A recognised "type" is checked after toolUse and toolResult, so a tool call or output
        // built from it replaces the one built from those keys.
        String partType = JsonUtils.getOrNullStr(payloadObject, "type");
        if ("tool_call".equals(partType)) {
            parsedPart.toolCall = buildToolCall(payloadObject, "id", "arguments");
        } else if ("tool_use".equals(partType)) {
            parsedPart.toolCall = buildToolCall(payloadObject, "id", "input");
        } else if ("tool_call_response".equals(partType)) {
            LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
            toolOutput.callId = JsonUtils.getOrNullStr(payloadObject, "id");
            // The call id is taken from "id" and, failing that, from "tool_call_id".
            if (toolOutput.callId == null) {
                toolOutput.callId = JsonUtils.getOrNullStr(payloadObject, "tool_call_id");
            }
            toolOutput.output = JsonUtils.getOrNullStr(payloadObject, "response");
            parsedPart.toolOutput = toolOutput;
        }

        String text = JsonUtils.getOrNullStr(payloadObject, "text");
        if (text != null) {
            parsedPart.text = text;
        }
        // An object with no recognised text, tool or type key falls back to JsonUtils.getOrNullStr
        // on the whole part.
        if (text == null && toolResult == null && toolUse == null && parsedPart.toolCall == null && parsedPart.toolOutput == null) {
            parsedPart.text = JsonUtils.getOrNullStr(payloadPart);
        }
        return parsedPart;
    }

    /**
     * The id and arguments key names differ by payload shape: toolUseId/input for toolUse,
     * id/arguments for tool_call, and id/input for tool_use. The name is always read from "name".
     */
    private static LLMClient.@NonNull FunctionToolCall buildToolCall(@NonNull JsonObject toolUse, @NonNull String idField, @NonNull String argumentsField) {
        LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
        toolCall.id = JsonUtils.getOrNullStr(toolUse, idField);
        toolCall.function = new LLMClient.FunctionToolCallInfo();
        toolCall.function.name = JsonUtils.getOrNullStr(toolUse, "name");
        toolCall.function.arguments = JsonUtils.getOrNullStr(toolUse, argumentsField);
        return toolCall;
    }

    private static LLMClient.@NonNull ToolOutput buildToolOutput(@NonNull JsonObject toolResult) {
        LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
        toolOutput.callId = JsonUtils.getOrNullStr(toolResult, "toolUseId");
        // The whole toolResult object, toolUseId included, becomes the output text through
        // JSON.log, not just its content.
        toolOutput.output = JSON.log(toolResult);
        return toolOutput;
    }

    /**
     * Known roles are matched case-insensitively and returned in their canonical spelling, so
     * "SYSTEM" gives the system role value. Any other role, such as "model", becomes assistant
     * when io is "output" and user otherwise.
     */
    private static @NonNull String resolveRole(@NonNull String currentRole, @NonNull String io) {
        if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.SYSTEM.getValue())) {
            return LLMClient.ChatMessage.Role.SYSTEM.getValue();
        } else if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.TOOL.getValue())) {
            return LLMClient.ChatMessage.Role.TOOL.getValue();
        } else if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.ASSISTANT.getValue())) {
            return LLMClient.ChatMessage.Role.ASSISTANT.getValue();
        } else if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.USER.getValue())) {
            return LLMClient.ChatMessage.Role.USER.getValue();
        }

        return "output".equalsIgnoreCase(io)
            ? LLMClient.ChatMessage.Role.ASSISTANT.getValue()
            : LLMClient.ChatMessage.Role.USER.getValue();
    }

    /**
     * Text and tool calls are kept apart from the chat message so that the output path can merge
     * them across messages.
     */
    private static final class ParsedMessage {
        public LLMClient.@Nullable ChatMessage message;
        public @Nullable String text;
        public @Nullable List<LLMClient.AbstractToolCall> toolCalls;
    }

    /**
     * The role is mutable because parseMessage may replace it with a nested role after
     * construction.
     */
    private static final class MessageAccumulator {
        public @NonNull String role;
        public final List<String> textParts = new ArrayList<>();
        public final List<LLMClient.AbstractToolCall> toolCalls = new ArrayList<>();
        public final List<LLMClient.ToolOutput> toolOutputs = new ArrayList<>();

        MessageAccumulator(@NonNull String role) {
            this.role = role;
        }
    }

    /**
     * Each field is null when the element did not supply that kind of data.
     */
    private static final class ParsedPayloadPart {
        public @Nullable String text;
        public LLMClient.@Nullable AbstractToolCall toolCall;
        public LLMClient.@Nullable ToolOutput toolOutput;
    }
}
