/*
 * Converts a native Agentforce turn trace (a root span with child spans) into the unified format.
 * The result is an AGENT_TURN span with SALESFORCE root attributes, selected identity attributes,
 * the native inputs and one assistant output message. Child spans whose step.type is LLM_STEP
 * become LLM_CALL spans, ACTION_STEP children become TOOL_CALL spans, and any other child is
 * dropped. Children are processed in trace order and share a map from tool name to a queue of
 * tool-call ids. LLM steps add ids from their tool invocations, and each later action step with
 * the same tool name takes the oldest id, so the order of the children decides how calls are
 * paired.
 */
package com.daltetra.dip.mira.infras.salesforce.agentforce;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

final class AgentforceUnifiedTraceConverter {
    private AgentforceUnifiedTraceConverter() {
    }

    /**
     * Returns null when the text is not a parseable object or its type is not span; otherwise the
     * result is the serialized AGENT_TURN tree.
     */
    static @Nullable String convertToJson(@Nullable String nativeTraceJson) {
        JsonObject nativeTrace = MiraUnifiedTraceUtils.parseRootObject(nativeTraceJson);
        if (nativeTrace == null || !"span".equals(MiraJSONUtils.getString(nativeTrace, "type"))) {
            return null;
        }

        JsonObject turn = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
        MiraUnifiedTraceUtils.copyTiming(nativeTrace, turn);
        MiraUnifiedTraceUtils.addRootAttributes(turn, "SALESFORCE");

        JsonObject nativeAttributes = getObject(nativeTrace, "attributes");
        JsonObject turnAttributes = turn.getAsJsonObject("attributes");
        if (nativeAttributes != null) {
            // These identity fields are copied only when present; other native root attributes are
            // not carried over.
            for (String fieldName : new String[]{
                    "conversationId",
                    "interactionId",
                    "agentName",
                    "agentVersion",
                    "agentType",
                    "agentTemplate",
                    "channelType",
                    "userId"
            }) {
                MiraUnifiedTraceUtils.copyIfPresent(nativeAttributes, turnAttributes, fieldName);
            }
        }

        MiraUnifiedTraceUtils.putIfNotEmpty(turn, "inputs", getObject(nativeTrace, "inputs"));
        JsonObject nativeOutputs = getObject(nativeTrace, "outputs");
        // A single assistant message is built from the native outputs, and the outputs key is
        // omitted entirely when toAssistantMessage returns null.
        JsonObject outputMessage = MiraUnifiedTraceUtils.toAssistantMessage(nativeOutputs);
        if (outputMessage != null) {
            JsonArray outputMessages = MiraUnifiedTraceUtils.normalizeJsonArray(nativeOutputs.get("messages"));
            // When there are several native output messages, their texts replace the message text,
            // joined by newlines. For example, [{"text":"Hi"},{"text":"Bye"}] becomes "Hi\nBye".
            // With one message, or when none has text, the text from toAssistantMessage is kept.
            if (outputMessages != null && outputMessages.size() > 1) {
                StringJoiner responseText = new StringJoiner("\n");
                for (JsonElement messageElement : outputMessages) {
                    if (messageElement.isJsonObject()) {
                        String text = MiraJSONUtils.getString(messageElement.getAsJsonObject(), "text");
                        if (text != null) {
                            responseText.add(text);
                        }
                    }
                }
                if (responseText.length() > 0) {
                    outputMessage.addProperty("text", responseText.toString());
                }
            }

            JsonObject outputs = new JsonObject();
            outputs.add("message", outputMessage);
            turn.add("outputs", outputs);
        }

        // Insertion-ordered map from tool function name to a FIFO queue of pending call ids. It is
        // filled by convertLlmStep and drained by convertToolStep across all children of this
        // turn.
        Map<String, ArrayDeque<String>> pendingToolCallIds = new LinkedHashMap<>();
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeTrace)) {
            JsonObject child = childElement.getAsJsonObject();
            JsonObject childAttributes = getObject(child, "attributes");
            String stepType = MiraJSONUtils.getString(childAttributes, "step.type");
            JsonObject convertedChild = null;
            // Dispatch on step.type; children with any other type produce no unified span.
            if ("LLM_STEP".equals(stepType)) {
                convertedChild = convertLlmStep(child, pendingToolCallIds);
            } else if ("ACTION_STEP".equals(stepType)) {
                convertedChild = convertToolStep(child, pendingToolCallIds);
            }
            // convertToolStep returns null when no tool name can be derived, and such children are
            // skipped rather than added.
            if (convertedChild != null) {
                MiraUnifiedTraceUtils.children(turn).add(convertedChild);
            }
        }

        return JSON.jsonUnescapeHtmlWithNulls(turn);
    }

    /**
     * Always returns an LLM_CALL span with copied timing. Inputs, attributes and outputs are added
     * only when input.value or output.value holds something usable. As a side effect, every tool
     * invocation in the output that has both a name and an id is queued in pendingToolCallIds.
     */
    private static JsonObject convertLlmStep(JsonObject nativeSpan, Map<String, ArrayDeque<String>> pendingToolCallIds) {
        JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, llmCall);

        JsonObject nativeAttributes = getObject(nativeSpan, "attributes");
        JsonObject inputValue = nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("input.value"));
        if (inputValue != null) {
            JsonElement rawMessages = inputValue.get("messages");
            if (rawMessages != null && rawMessages.isJsonArray()) {
                JsonArray messages = new JsonArray();
                for (JsonElement rawMessageElement : rawMessages.getAsJsonArray()) {
                    // Non-object message entries are skipped, and content is copied only when it
                    // is a primitive, so structured content such as arrays is dropped.
                    if (!rawMessageElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject rawMessage = rawMessageElement.getAsJsonObject();
                    JsonObject message = new JsonObject();
                    MiraUnifiedTraceUtils.copyIfPresent(rawMessage, message, "role");

                    JsonElement content = rawMessage.get("content");
                    if (content != null && content.isJsonPrimitive()) {
                        message.addProperty("text", content.getAsString());
                    }

                    JsonElement toolInvocations = rawMessage.get("tool_invocations");
                    if (toolInvocations != null && toolInvocations.isJsonArray() && toolInvocations.getAsJsonArray().size() > 0) {
                        message.add("toolCalls", toolInvocations.deepCopy());
                    }

                    JsonElement toolCallId = rawMessage.get("tool_call_id");
                    if (toolCallId != null && toolCallId.isJsonPrimitive()) {
                        message.addProperty("toolCallId", toolCallId.getAsString());
                    }

                    JsonElement toolCallName = rawMessage.get("tool_call_name");
                    if (toolCallName != null && toolCallName.isJsonPrimitive()) {
                        message.addProperty("toolName", toolCallName.getAsString());
                    }

                    // A message with none of role, content, tool calls, call id or tool name is
                    // left out, and inputs is omitted when no message survives.
                    if (message.size() > 0) {
                        messages.add(message);
                    }
                }

                if (messages.size() > 0) {
                    JsonObject inputs = new JsonObject();
                    inputs.add("messages", messages);
                    llmCall.add("inputs", inputs);
                }
            }

            // availableTools and promptName go into one attributes object, which putIfNotEmpty
            // attaches only when something was added.
            JsonObject attributes = new JsonObject();
            JsonArray availableTools = MiraUnifiedTraceUtils.extractAvailableTools(inputValue.get("tools"));
            if (availableTools.size() > 0) {
                attributes.add("availableTools", availableTools);
            }
            MiraUnifiedTraceUtils.copyIfPresent(inputValue, attributes, "promptName");
            MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "attributes", attributes);
        }

        JsonObject outputValue = nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("output.value"));
        if (outputValue != null) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");

            JsonElement llmResponse = outputValue.get("llmResponse");
            // A blank llmResponse is treated as absent, so the message keeps only its role unless
            // tool calls exist.
            if (llmResponse != null && llmResponse.isJsonPrimitive() && StringUtils.isNotBlank(llmResponse.getAsString())) {
                message.addProperty("text", llmResponse.getAsString());
            }

            JsonArray toolCalls = MiraUnifiedTraceUtils.normalizeJsonArray(outputValue.get("toolInvocations"));
            if (toolCalls != null && toolCalls.size() > 0) {
                message.add("toolCalls", toolCalls.deepCopy());
                // Example: toolInvocations [{"id":"c1","function":{"name":"Lookup"}}] queues c1
                // under Lookup, so the next Lookup action step gets toolCallId c1.
                for (JsonElement toolCallElement : toolCalls) {
                    if (!toolCallElement.isJsonObject()) {
                        continue;
                    }
                    JsonObject toolCall = toolCallElement.getAsJsonObject();
                    JsonObject function = getObject(toolCall, "function");
                    String toolName = MiraJSONUtils.getString(function, "name");
                    String toolCallId = MiraJSONUtils.getString(toolCall, "id");
                    if (StringUtils.isNotBlank(toolName) && StringUtils.isNotBlank(toolCallId)) {
                        pendingToolCallIds.computeIfAbsent(toolName, ignored -> new ArrayDeque<>()).add(toolCallId);
                    }
                }
            }

            JsonObject outputs = new JsonObject();
            // The message always holds role, so a size above one means it also has text or tool
            // calls; a role-only message is not emitted.
            if (message.size() > 1) {
                outputs.add("message", message);
            }
            // Native errors are placed under outputs.error, and outputs is attached only when it
            // holds a message or an error.
            MiraUnifiedTraceUtils.putIfNotEmpty(outputs, "error", outputValue.get("errors"));
            MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "outputs", outputs);
        }

        return llmCall;
    }

    /**
     * Derives the tool name from actionName, or from the span name when actionName is blank. It
     * keeps the part after the last dot and strips a trailing underscore followed by 15 to 18
     * letters or digits. For example, topic.Get_Order_abcdefghijklmno becomes Get_Order. Returns
     * null when the resulting name is blank.
     */
    private static @Nullable JsonObject convertToolStep(JsonObject nativeSpan, Map<String, ArrayDeque<String>> pendingToolCallIds) {
        JsonObject nativeAttributes = getObject(nativeSpan, "attributes");
        JsonObject inputValue = nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("input.value"));

        String rawToolName = inputValue == null ? null : MiraJSONUtils.getString(inputValue, "actionName");
        rawToolName = StringUtils.defaultIfBlank(rawToolName, MiraJSONUtils.getString(nativeSpan, "name"));
        String toolName = StringUtils.substringAfterLast(rawToolName, ".");
        // substringAfterLast yields an empty string when there is no dot, so a name without a dot
        // is used whole.
        toolName = StringUtils.defaultIfBlank(toolName, rawToolName);
        toolName = toolName == null ? null : toolName.replaceFirst("_[A-Za-z0-9]{15,18}$", "");
        if (StringUtils.isBlank(toolName)) {
            return null;
        }

        JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, toolCall);

        JsonObject attributes = new JsonObject();
        attributes.addProperty("toolName", toolName);
        attributes.addProperty("toolType", "SALESFORCE_ACTION");

        // The stripped name must equal an LLM tool function name exactly to reuse its id.
        // Otherwise the id falls back to the input stepId, then to the attributes' spanId, and is
        // omitted when all of these are blank.
        ArrayDeque<String> matchingIds = pendingToolCallIds.get(toolName);
        String toolCallId = matchingIds != null && !matchingIds.isEmpty() ? matchingIds.removeFirst() : null;
        if (StringUtils.isBlank(toolCallId) && inputValue != null) {
            toolCallId = MiraJSONUtils.getString(inputValue, "stepId");
        }
        if (StringUtils.isBlank(toolCallId)) {
            toolCallId = MiraJSONUtils.getString(nativeAttributes, "spanId");
        }
        if (StringUtils.isNotBlank(toolCallId)) {
            attributes.addProperty("toolCallId", toolCallId);
        }
        toolCall.add("attributes", attributes);

        if (inputValue != null) {
            JsonElement actionInput = inputValue.get("actionInput");
            // The action input is copied whole as the inputs, and only when it is not empty.
            if (!MiraUnifiedTraceUtils.isEmpty(actionInput)) {
                toolCall.add("inputs", actionInput.deepCopy());
            }
        }

        JsonObject outputValue = nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("output.value"));
        if (outputValue != null) {
            // The whole output.value becomes outputs. An error key is added when historyEntryType
            // contains ERROR or errors is non-empty, and it is an empty object when only the
            // history type signals the failure.
            JsonObject outputs = outputValue.deepCopy();
            String historyEntryType = MiraJSONUtils.getString(outputValue, "historyEntryType");
            JsonElement errors = outputValue.get("errors");
            if ((historyEntryType != null && historyEntryType.contains("ERROR")) || !MiraUnifiedTraceUtils.isEmpty(errors)) {
                outputs.add("error", !MiraUnifiedTraceUtils.isEmpty(errors) ? errors.deepCopy() : new JsonObject());
            }
            toolCall.add("outputs", outputs);
        }

        return toolCall;
    }

    /**
     * Returns null when the object is null, the field is missing, or the field's value is not a
     * JSON object.
     */
    private static @Nullable JsonObject getObject(@Nullable JsonObject object, String fieldName) {
        JsonElement value = object == null ? null : object.get(fieldName);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
