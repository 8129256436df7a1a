/*
 * Turns model-call telemetry into simplified chat messages, tool calls and tool outputs, packaged
 * as a ParsedIO of external input and output. Explicit message arrays, span events or span
 * attributes can be the source. parseEmbeddedSpanEvents and parseMessageAttributes first reshape
 * their source into arrays of {role, content} objects and then call parseMessages, so all sources
 * share one decoding and filtering path. parseMessages unwraps serialized role/parts lists and
 * sends each message through parseMessage, appendPayload and parsePayloadPart. Input keeps one
 * ChatMessage per message, while output is flattened into one joined text plus one tool-call list.
 * No state outlives a call; each message gets its own MessageAccumulator, and
 * parseEmbeddedFinishReasons separately gathers finish reasons from choice events.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.llm.online.LLMClient;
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
 * Holder of static helpers only; it has no fields, and each call builds new JSON trees and result
 * objects.
 */
public final class BedrockIOParser {

    /**
     * Private constructor to prevent instantiation.
     */
    private BedrockIOParser() {}

    /**
     * Power the IO projection using bedrock input and output messages
     * @param rawInputMessages the raw input bedrock messages
     * @param rawOutputMessages the raw output bedrock messages
     * @return the simplified bedrock messages input and output
     */
    @NotNull
    public static ParsedIO parseMessages(@Nullable JsonArray rawInputMessages, @Nullable JsonArray rawOutputMessages) {
        // Both sides first pass through decodeSerializedPartsMessageLists, so an entry whose
        // content string holds a list of role/parts messages is replaced by those messages before
        // parsing; a null array stays null.
        rawInputMessages = decodeSerializedPartsMessageLists(rawInputMessages);
        rawOutputMessages = decodeSerializedPartsMessageLists(rawOutputMessages);

        // One ChatMessage per raw input message, in order; a message rejected by parseMessage
        // (blank role, missing or JSON-null content) or yielding no text, tool call or tool output
        // is dropped.
        List<LLMClient.ChatMessage> inputMessages = new ArrayList<>();

        if (rawInputMessages != null) {
            for (int i = 0; i < rawInputMessages.size(); i++) {
                JsonObject rawMessage = JsonUtils.getAsJsonObjectOrNull(rawInputMessages, i);
                if (rawMessage != null) {
                    ParsedMessage parsedMessage = parseMessage(rawMessage, "input");
                    if ((parsedMessage != null) && (parsedMessage.message != null)) {
                        inputMessages.add(parsedMessage.message);
                    }
                }
            }
        }

        // Output is not kept per message: texts of all output messages are appended with no
        // separator and their tool calls merged, e.g. texts "Hel" and "lo" give "Hello".
        List<LLMClient.AbstractToolCall> outputToolCalls = new ArrayList<>();
        StringBuilder outputText = new StringBuilder();

        if (rawOutputMessages != null) {
            for (int i = 0; i < rawOutputMessages.size(); i++) {
                JsonObject rawMessage = JsonUtils.getAsJsonObjectOrNull(rawOutputMessages, i);
                if (rawMessage != null) {
                    ParsedMessage parsedMessage = parseMessage(rawMessage, "output");
                    if (parsedMessage != null) {
                        if (StringUtils.isNotEmpty(parsedMessage.text)) {
                            outputText.append(parsedMessage.text);
                        }
                        if (parsedMessage.toolCalls != null) {
                            outputToolCalls.addAll(parsedMessage.toolCalls);
                        }
                    }
                }
            }
        }

        // Empty sides become null rather than empty wrappers; output is null only when both text
        // and tool calls are empty, and each of its two fields is null when its own part is empty.
        SpanProjectors.ExternalInput input = inputMessages.isEmpty() ? null : new SpanProjectors.ExternalInput(inputMessages);
        SpanProjectors.ExternalOutput output = (outputText.isEmpty() && outputToolCalls.isEmpty())
                ? null
                : new SpanProjectors.ExternalOutput(
                        outputText.isEmpty() ? null : outputText.toString(),
                        outputToolCalls.isEmpty() ? null : outputToolCalls
                );

        return new ParsedIO(input, output);
    }

    /**
     * An entry is expanded only when its content string parses through
     * MiraJSONUtils.parseNestedPayload into a non-empty array whose every element has a non-blank
     * role and a parts array. Each such element becomes a {role, content} message whose content
     * lists the parts' content values, e.g. one element with role user and parts [{content: "hi"}]
     * becomes {role: user, content: ["hi"]}. Any other entry is deep-copied through as it was.
     */
    private static @Nullable JsonArray decodeSerializedPartsMessageLists(@Nullable JsonArray rawMessages) {
        if (rawMessages == null) {
            return null;
        }

        JsonArray decodedMessages = new JsonArray();
        for (int i = 0; i < rawMessages.size(); i++) {
            JsonObject outerMessage = JsonUtils.getAsJsonObjectOrNull(rawMessages, i);
            // Entries that are not objects or have no content string leave serializedMessages null
            // and are copied unchanged below.
            String serializedMessages = outerMessage == null ? null : JsonUtils.getOrNullStr(outerMessage, "content");
            JsonArray sdkMessages = null;
            if (serializedMessages != null) {
                sdkMessages = JsonUtils.getAsJsonArrayOrNull(MiraJSONUtils.parseNestedPayload(serializedMessages));
            }

            JsonArray decodedOuterMessage = new JsonArray();
            // True only for a non-empty parsed array, and cleared at the first inner element
            // lacking a role or parts, which also stops the loop and discards decodedOuterMessage.
            boolean isPartsMessageList = (sdkMessages != null) && !sdkMessages.isEmpty();
            if (isPartsMessageList) {
                for (int messageIndex = 0; messageIndex < sdkMessages.size(); messageIndex++) {
                    JsonObject sdkMessage = JsonUtils.getAsJsonObjectOrNull(sdkMessages, messageIndex);
                    String role = sdkMessage == null ? null : JsonUtils.getOrNullStr(sdkMessage, "role");
                    JsonArray parts = sdkMessage == null ? null : JsonUtils.getAsJsonArrayOrNull(sdkMessage, "parts");
                    if (StringUtils.isBlank(role) || (parts == null)) {
                        isPartsMessageList = false;
                        break;
                    }

                    JsonArray content = new JsonArray();
                    for (int partIndex = 0; partIndex < parts.size(); partIndex++) {
                        JsonObject part = JsonUtils.getAsJsonObjectOrNull(parts, partIndex);
                        JsonElement partContent = part == null ? null : JsonUtils.getOrNull(part, "content");
                        // A part's content value stands in for the whole part, so {type: text,
                        // content: "hi"} contributes just "hi"; deep copies keep the result
                        // independent of the input tree.
                        if ((partContent != null) && !partContent.isJsonNull()) {
                            content.add(partContent.deepCopy());
                        } else {
                            // Parts without a usable `content` are kept as-is.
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
                // The original entry is copied instead of the partial decodedOuterMessage, so a
                // list with one bad element is never half-expanded.
                decodedMessages.add(rawMessages.get(i).deepCopy());
            }
        }

        return decodedMessages;
    }

    /**
     * Parse embedded span events to retrieve external inputs/outputs when they are not provided in serialized form.
     *
     * @param rawEvents raw span events attached to the span
     * @return the parsed external inputs/outputs
     */
    @NotNull
    static ParsedIO parseEmbeddedSpanEvents(@Nullable JsonArray rawEvents) {
        // Events are reshaped into raw {role, content} arrays and handed to parseMessages; with
        // null events both arrays stay empty and the result has null input and output.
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
            if (StringUtils.isBlank(eventName) || (attributes == null)) {
                continue;
            }
            // Lowercasing with Locale.ROOT makes the name checks case-insensitive without
            // locale-specific case rules.
            String normalizedEventName = eventName.toLowerCase(Locale.ROOT);

            // A gen_ai.choice event is the only source of output here: its message attribute
            // (parsed when it is a JSON string) or, only when that attribute is absent, its
            // tool.result as text becomes an assistant message. A message attribute holding JSON
            // null is not replaced by tool.result; the event is skipped.
            if ("gen_ai.choice".equals(normalizedEventName)) {
                JsonElement messagePayload = parseNestedJson(JsonUtils.getOrNull(attributes, "message"));
                if (messagePayload == null) {
                    messagePayload = getToolResultAsText(JsonUtils.getOrNull(attributes, "tool.result"));
                }
                if ((messagePayload == null) || messagePayload.isJsonNull()) {
                    continue;
                }

                JsonObject message = new JsonObject();
                message.addProperty("role", LLMClient.ChatMessage.Role.ASSISTANT.getValue());
                message.add("content", messagePayload);
                rawOutputMessages.add(message);
                continue;
            }

            // Other events count only when named gen_ai.<something>.message, e.g.
            // gen_ai.user.message, and all of them become input messages, assistant and tool ones
            // included.
            if (!normalizedEventName.startsWith("gen_ai.") || !normalizedEventName.endsWith(".message")) {
                continue;
            }

            // content is preferred over message; an explicit JSON-null content is returned as-is
            // by parseNestedJson, so it is not replaced by message and the event is skipped.
            JsonElement content = parseNestedJson(JsonUtils.getOrNull(attributes, "content"));
            if (content == null) {
                content = parseNestedJson(JsonUtils.getOrNull(attributes, "message"));
            }
            if ((content == null) || content.isJsonNull()) {
                continue;
            }

            // An explicit role attribute wins; otherwise the role comes from the name, e.g.
            // gen_ai.system.message gives system, and a name such as gen_ai.foo.message without a
            // role attribute is dropped.
            String role = JsonUtils.getOrNullStr(attributes, "role");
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

        return parseMessages(rawInputMessages, rawOutputMessages);
    }

    /**
     * Collect only finish reasons from gen_ai.choice events.
     *
     * @param rawEvents raw span events attached to the span
     * @return the finish reasons collected in encounter order
     */
    static @NonNull List<String> parseEmbeddedFinishReasons(@Nullable JsonArray rawEvents) {
        // Returns a new mutable list, empty for null events. Only gen_ai.choice events (any case)
        // that have an attributes object and a non-blank finish_reason contribute, and duplicates
        // are kept, so two choices ending in stop give [stop, stop].
        List<String> finishReasons = new ArrayList<>();
        if (rawEvents == null) {
            return finishReasons;
        }

        for (int i = 0; i < rawEvents.size(); i++) {
            JsonObject rawEvent = JsonUtils.getAsJsonObjectOrNull(rawEvents, i);
            String eventName = rawEvent == null ? null : JsonUtils.getOrNullStr(rawEvent, "name");
            JsonObject attributes = rawEvent == null ? null : JsonUtils.getAsJsonObjectOrNull(rawEvent, "attributes");
            if (!"gen_ai.choice".equalsIgnoreCase(eventName) || (attributes == null)) {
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
     * Only JSON string primitives are parsed; null, JSON null, numbers, booleans, objects and
     * arrays come back as given. When parseNestedPayload returns null the original string element
     * is kept, so unparseable text still flows on as plain text.
     */
    private static @Nullable JsonElement parseNestedJson(@Nullable JsonElement value) {
        if ((value == null) || value.isJsonNull() || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return value;
        }

        JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
        return parsed == null ? value : parsed;
    }

    /**
     * Returns null for a missing or JSON-null result so the caller skips the event; a string
     * passes through, and any other element is serialized with JSON.json and read back with
     * JSON.toJsonElement.
     */
    private static @Nullable JsonElement getToolResultAsText(@Nullable JsonElement toolResult) {
        if ((toolResult == null) || toolResult.isJsonNull()) {
            return null;
        }
        if (toolResult.isJsonPrimitive() && toolResult.getAsJsonPrimitive().isString()) {
            return toolResult;
        }
        return JSON.toJsonElement(JSON.json(toolResult));
    }

    /**
     * Parse OpenTelemetry attributes that carry serialized GenAI request/response messages.
     *
     * @param rawAttributes the span attributes
     * @return the extracted chat messages and output tool calls
     */
    @NotNull
    static ParsedIO parseMessageAttributes(@Nullable JsonObject rawAttributes) {
        // Null attributes still go through parseMessages, so the caller gets a ParsedIO with null
        // input and output instead of null.
        if (rawAttributes == null) {
            return parseMessages(null, null);
        }

        // The gen_ai.*.messages attributes are tried first; a missing, blank, unparseable or fully
        // filtered value yields null or an empty array, which triggers the OpenInference fallback
        // for that side alone.
        JsonArray rawInputMessages = normalizeSerializedGenAiMessages(JsonUtils.getOrNullStr(rawAttributes, "gen_ai.input.messages"));
        JsonArray rawOutputMessages = normalizeSerializedGenAiMessages(JsonUtils.getOrNullStr(rawAttributes, "gen_ai.output.messages"));

        // Fallback to OpenInference span attributes, normalized to the message shape expected by parseMessage().
        if ((rawInputMessages == null) || rawInputMessages.isEmpty()) {
            rawInputMessages = normalizeOpenInferenceMessages(rawAttributes, "input", "input.value", LLMClient.ChatMessage.Role.USER.getValue());
        }
        if ((rawOutputMessages == null) || rawOutputMessages.isEmpty()) {
            rawOutputMessages = normalizeOpenInferenceMessages(rawAttributes, "output", "output.value", LLMClient.ChatMessage.Role.ASSISTANT.getValue());
        }

        return parseMessages(rawInputMessages, rawOutputMessages);
    }

    /**
     * Normalize OpenInference `llm.input_messages.*` / `llm.output_messages.*` attributes into a `messages[]` array.
     *
     * Some traces also store lightweight singular fallbacks in `input.value` / `output.value`; use them only when no
     * message attributes are present.
     *
     * @param attributes the span attributes
     * @param io the message direction (`input` or `output`)
     * @param valueAttribute the lightweight fallback value attribute (`input.value` or `output.value`)
     * @param defaultRole the fallback role if none is provided
     * @return the normalized messages or null if not present
     */
    private static @Nullable JsonArray normalizeOpenInferenceMessages(@NonNull JsonObject attributes,
                                                                      @NonNull String io,
                                                                      @NonNull String valueAttribute,
                                                                      @NonNull String defaultRole) {
        // Scans indices 0, 1, 2 and on, e.g. prefix llm.input_messages.0.message. for io input,
        // and ends at the first index with no role, no content and no text parts, so indices after
        // a gap are never read. An index with a role but no usable content is skipped and the scan
        // goes on.
        JsonArray messages = new JsonArray();

        for (int i = 0; ; i++) {
            String messagePrefix = "llm." + io + "_messages." + i + ".message.";
            String role = JsonUtils.getOrNullStr(attributes, messagePrefix + "role");
            JsonElement content = JsonUtils.getOrNull(attributes, messagePrefix + "content");
            JsonArray contentParts = new JsonArray();
            // Parts are read the same way and stop at the first missing index, so parts 0 and 2
            // without 1 yield only part 0.
            for (int j = 0; ; j++) {
                JsonElement part = JsonUtils.getOrNull(attributes, messagePrefix + "contents." + j + ".message_content.text");
                if (part == null) {
                    break;
                }
                contentParts.add(part.deepCopy());
            }

            // At the end of the scan the collected messages are returned; if none were collected,
            // even when earlier indices had only a role, the singular value attribute becomes one
            // message with defaultRole, or null is returned when that attribute is missing or JSON
            // null.
            if ((role == null) && (content == null) && contentParts.isEmpty()) {
                if (!messages.isEmpty()) {
                    return messages;
                }

                JsonElement value = JsonUtils.getOrNull(attributes, valueAttribute);
                if ((value == null) || value.isJsonNull()) {
                    return null;
                }

                JsonObject message = new JsonObject();
                message.addProperty("role", defaultRole);
                // Primitives keep their string form and other elements become their JSON text, so
                // content here is always a string.
                message.addProperty("content", value.isJsonPrimitive() ? value.getAsString() : value.toString());
                messages.add(message);
                return messages;
            }

            // Explicit content takes precedence; the text parts are used as an array content only
            // when content is absent.
            if ((content == null) && !contentParts.isEmpty()) {
                content = contentParts;
            }
            if ((content == null) || content.isJsonNull()) {
                continue;
            }

            JsonObject message = new JsonObject();
            // A blank or missing role falls back to defaultRole, which the caller sets to user for
            // input and assistant for output.
            message.addProperty("role", StringUtils.defaultIfBlank(role, defaultRole));
            message.add("content", content.deepCopy());
            messages.add(message);
        }
    }

    /**
     * Normalize serialized `gen_ai.*.messages` payloads into the message array expected by
     * {@link #parseMessages(JsonArray, JsonArray)}.
     *
     * @param serializedMessages the serialized gen_ai messages
     * @return the normalized messages or {@code null} when the payload is not a supported chat message collection
     */
    private static @Nullable JsonArray normalizeSerializedGenAiMessages(@Nullable String serializedMessages) {
        // Returns null for blank text, for any RuntimeException thrown by JSON.parse, or for a
        // non-array top level; otherwise returns an array that may be empty when every entry is
        // filtered out.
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
        for (int i = 0; i < messages.size(); i++) {
            JsonObject message = JsonUtils.getAsJsonObjectOrNull(messages, i);
            if (message == null) {
                continue;
            }

            String role = JsonUtils.getOrNullStr(message, "role");
            JsonElement content = JsonUtils.getOrNull(message, "content");
            JsonArray parts = JsonUtils.getAsJsonArrayOrNull(message, "parts");
            // Entries without a non-blank role, or with neither content nor parts, are skipped one
            // by one instead of rejecting the whole list.
            if (StringUtils.isBlank(role) || ((content == null) && (parts == null))) {
                continue;
            }

            JsonObject normalizedMessage = new JsonObject();
            normalizedMessage.addProperty("role", role);
            // content takes precedence over parts; when both are present the parts are ignored.
            if (content != null) {
                normalizedMessage.add("content", content.deepCopy());
            } else {
                JsonArray normalizedContent = new JsonArray();
                for (int j = 0; j < parts.size(); j++) {
                    JsonObject part = JsonUtils.getAsJsonObjectOrNull(parts, j);
                    JsonElement partContent = part == null ? null : JsonUtils.getOrNull(part, "content");
                    // Each part becomes its content value when one is found, else the whole part,
                    // so the content array has exactly one entry per part.
                    normalizedContent.add(partContent == null ? parts.get(j).deepCopy() : partContent.deepCopy());
                }
                normalizedMessage.add("content", normalizedContent);
            }
            normalizedMessages.add(normalizedMessage);
        }

        return normalizedMessages;
    }

    /**
     * Parse a raw bedrock chat message
     * @param rawMessage the raw bedrock chat message
     * @param io the message i/o
     * @return the simplified chat message
     */
    private static @Nullable ParsedMessage parseMessage(@NonNull JsonObject rawMessage, @NonNull String io) {
        // Returns null for a blank role or a missing or JSON-null content; otherwise returns a
        // ParsedMessage, whose message is set only when some text, tool call or tool output was
        // found.
        String role = JsonUtils.getOrNullStr(rawMessage, "role");
        JsonElement content = JsonUtils.getOrNull(rawMessage, "content");

        if (StringUtils.isBlank(role) || (content == null) || content.isJsonNull()) {
            return null;
        }

        // The role is mapped to one of the four known values, and an unknown role becomes
        // assistant for output and user for input.
        MessageAccumulator accumulator = new MessageAccumulator(resolveRole(role, io));

        // An object content is treated as a wrapper, like those built from span events: its own
        // role overrides the outer one, and its content, message and tool.result fields are
        // appended in that order. Only when none of the three exists is the object itself parsed
        // as a single part.
        final JsonObject contentAsObject = JsonUtils.getAsJsonObjectOrNull(content);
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
            if ((nestedContent == null) && (nestedMessage == null) && (nestedToolResult == null)) {
                appendPayload(contentAsObject, accumulator);
            }
        } else {
            appendPayload(content, accumulator);
        }

        ParsedMessage parsedMessage = new ParsedMessage();
        // Pieces are joined with no separator, e.g. "a" and "b" give "ab"; null means no piece at
        // all, while a single empty-string piece still makes the text non-null.
        parsedMessage.text = accumulator.textParts.isEmpty() ? null : String.join("", accumulator.textParts);
        parsedMessage.toolCalls = accumulator.toolCalls.isEmpty() ? null : accumulator.toolCalls;

        // Tool outputs alone are enough to create a message; ParsedMessage exposes only text and
        // tool calls beside it, so parseMessages reads tool outputs only through message.
        if ((parsedMessage.text != null) || !accumulator.toolCalls.isEmpty() || !accumulator.toolOutputs.isEmpty()) {
            parsedMessage.message = new LLMClient.ChatMessage(accumulator.role, parsedMessage.text);
            if (!accumulator.toolCalls.isEmpty()) {
                // The ChatMessage gets its own list copies, whereas ParsedMessage.toolCalls refers
                // to the accumulator's list itself.
                parsedMessage.message.toolCalls = new ArrayList<>(accumulator.toolCalls);
            }
            if (!accumulator.toolOutputs.isEmpty()) {
                parsedMessage.message.toolOutputs = new ArrayList<>(accumulator.toolOutputs);
            }
        }

        return parsedMessage;
    }

    /**
     * Append payload data to a message accumulator
     * @param payload the payload data
     * @param accumulator the message accumulator
     */
    private static void appendPayload(@NonNull JsonElement payload, @NonNull MessageAccumulator accumulator) {
        // A non-array payload is wrapped as a one-element array so single parts and part lists
        // take the same path.
        if (payload.isJsonNull()) {
            return;
        }

        JsonArray payloadArray = JsonUtils.getAsJsonArrayOrNull(payload);
        if (payloadArray == null) {
            payloadArray = new JsonArray();
            payloadArray.add(payload);
        }

        for (int i = 0 ; i < payloadArray.size(); i++) {
            JsonElement payloadElement = payloadArray.get(i);
            ParsedPayloadPart part = parsePayloadPart(payloadElement);

            if (part.text != null) {
                accumulator.textParts.add(part.text);
            }
            if (part.toolCall != null) {
                // Tool calls are de-duplicated by id within this message, keeping the first; calls
                // with a null id are always added, so two id-less calls both stay.
                boolean duplicate = (part.toolCall.id != null)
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
     * Parse a bedrock payload part
     * @param payloadPart the raw bedrock payload part
     * @return the simplified payload part
     */
    private static @NonNull ParsedPayloadPart parsePayloadPart(@NonNull JsonElement payloadPart) {
        // A non-object element is read directly as text through getOrNullStr.
        ParsedPayloadPart parsedPart = new ParsedPayloadPart();

        JsonObject payloadObject = JsonUtils.getAsJsonObjectOrNull(payloadPart);
        if (payloadObject == null) {
            parsedPart.text = JsonUtils.getOrNullStr(payloadPart);
            return parsedPart;
        }

        // A toolUse or toolResult wrapper is read first; a type of tool_call, tool_use or
        // tool_call_response then replaces the call or output built from it, since both write the
        // same field.
        JsonObject toolUse = JsonUtils.getAsJsonObjectOrNull(payloadObject, "toolUse");
        if (toolUse != null) {
            parsedPart.toolCall = buildToolCall(toolUse, "toolUseId", "input");
        }

        JsonObject toolResult = JsonUtils.getAsJsonObjectOrNull(payloadObject, "toolResult");
        if (toolResult != null) {
            parsedPart.toolOutput = buildToolOutput(toolResult);
        }

        String partType = JsonUtils.getOrNullStr(payloadObject, "type");
        // tool_call takes its argument string from arguments and tool_use from input; both take
        // the call id from id.
        if ("tool_call".equals(partType)) {
            parsedPart.toolCall = buildToolCall(payloadObject, "id", "arguments");
        } else if ("tool_use".equals(partType)) {
            parsedPart.toolCall = buildToolCall(payloadObject, "id", "input");
        } else if ("tool_call_response".equals(partType)) {
            LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
            toolOutput.callId = JsonUtils.getOrNullStr(payloadObject, "id");
            // id is preferred, with tool_call_id as the fallback call id.
            if (toolOutput.callId == null) {
                toolOutput.callId = JsonUtils.getOrNullStr(payloadObject, "tool_call_id");
            }
            toolOutput.output = JsonUtils.getOrNullStr(payloadObject, "response");
            parsedPart.toolOutput = toolOutput;
        }

        // text is kept alongside any tool call or output found above, so one part can yield both.
        String text = JsonUtils.getOrNullStr(payloadObject, "text");
        if (text != null) {
            parsedPart.text = text;
        }

        // Only an object with none of the recognized fields, including one whose type is
        // unrecognized, is read as text as a whole, with whatever getOrNullStr returns for it,
        // possibly null.
        if ((text == null) && (toolResult == null) && (toolUse == null) && (parsedPart.toolCall == null) && (parsedPart.toolOutput == null)) {
            parsedPart.text = JsonUtils.getOrNullStr(payloadPart);
        }

        return parsedPart;
    }

    /**
     * Build a structured function tool call
     * @param toolUse the raw tool call information
     * @param idField the tool call id field to lookup
     * @param argumentsField the tool call arguments field to lookup
     * @return the structured function tool call
     */
    private static LLMClient.@NonNull FunctionToolCall buildToolCall(@NonNull JsonObject toolUse,
                                                                     @NonNull String idField,
                                                                     @NonNull String argumentsField) {
        // Fields are looked up by the names the caller passes; absent ones stay null on the
        // returned call.
        LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
        toolCall.id = JsonUtils.getOrNullStr(toolUse, idField);

        toolCall.function = new LLMClient.FunctionToolCallInfo();
        toolCall.function.name = JsonUtils.getOrNullStr(toolUse, "name");
        toolCall.function.arguments = JsonUtils.getOrNullStr(toolUse, argumentsField);

        return toolCall;
    }

    /**
     * Build a structured tool output
     * @param toolResult the raw tool result
     * @return the structured tool output
     */
    private static LLMClient.@NonNull ToolOutput buildToolOutput(@NonNull JsonObject toolResult) {
        // The call id comes from toolUseId, and the output is the text JSON.log gives for the
        // entire toolResult object rather than only its content.
        LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
        toolOutput.callId = JsonUtils.getOrNullStr(toolResult, "toolUseId");
        toolOutput.output = JSON.log(toolResult);
        return toolOutput;
    }

    /**
     * Resolve a final role using the raw I/O and current role
     * @param currentRole the raw role
     * @param io the message i/o
     * @return the resolved role
     */
    private static @NonNull String resolveRole(@NonNull String currentRole, @NonNull String io) {
        // Known roles match case-insensitively and come back in canonical form, e.g. "ASSISTANT"
        // becomes the ASSISTANT value; any other role, such as model, becomes assistant when io is
        // output and user otherwise.
        if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.SYSTEM.getValue())) {
            return LLMClient.ChatMessage.Role.SYSTEM.getValue();
        }
        if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.TOOL.getValue())) {
            return LLMClient.ChatMessage.Role.TOOL.getValue();
        }
        if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.ASSISTANT.getValue())) {
            return LLMClient.ChatMessage.Role.ASSISTANT.getValue();
        }
        if (currentRole.equalsIgnoreCase(LLMClient.ChatMessage.Role.USER.getValue())) {
            return LLMClient.ChatMessage.Role.USER.getValue();
        }
        return "output".equalsIgnoreCase(io)
                ? LLMClient.ChatMessage.Role.ASSISTANT.getValue()
                : LLMClient.ChatMessage.Role.USER.getValue();
    }

    /**
     * A simplified bedrock message
     */
    private static final class ParsedMessage {
        /**
         * message is null when nothing was extracted; parseMessages uses only message for input,
         * and only text and toolCalls for output.
         */
        public LLMClient.@Nullable ChatMessage message;
        public @Nullable String text;
        public @Nullable List<LLMClient.AbstractToolCall> toolCalls;
    }

    /**
     * A simplified bedrock payload part
     */
    private static final class ParsedPayloadPart {
        /**
         * Each field is set independently, and appendPayload adds every non-null one to the
         * accumulator.
         */
        public @Nullable String text;
        public LLMClient.@Nullable AbstractToolCall toolCall;
        public LLMClient.@Nullable ToolOutput toolOutput;
    }

    /**
     * A bedrock message accumulator
     */
    private static final class MessageAccumulator {
        /**
         * Not final, so a nested role inside a wrapper object can replace the role resolved from
         * the outer message.
         */
        public @NonNull String role;
        /**
         * Filled in payload order by appendPayload and read once by parseMessage to build the
         * result.
         */
        public final List<String> textParts = new ArrayList<>();
        public final List<LLMClient.AbstractToolCall> toolCalls = new ArrayList<>();
        public final List<LLMClient.ToolOutput> toolOutputs = new ArrayList<>();

        MessageAccumulator(@NonNull String role) {
            this.role = role;
        }
    }

    /**
     * A simplified input and output tuple
     */
    public record ParsedIO(
            SpanProjectors.ExternalInput input,
            SpanProjectors.ExternalOutput output
    ) {}
}
