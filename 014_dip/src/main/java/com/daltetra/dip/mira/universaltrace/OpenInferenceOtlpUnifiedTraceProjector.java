/*
 * Projects OpenInference-instrumented span trees into the unified trace format by reshaping them
 * into fields the GenAI projector reads, then delegating to it. supports walks the tree and
 * accepts it as soon as any span has kind AGENT, LLM or TOOL. projectAll deep-copies the tree and
 * normalizes the attributes of each projectable span. It derives inputs, outputs and, for LLM
 * spans, usageMetadata according to the kind. The copy is then passed to a new
 * GenAiOtlpUnifiedTraceProjector, and this class changes only the copy.
 */
package com.daltetra.dip.mira.universaltrace;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.mira.opentelemetry.OpenInferenceSemanticConventionNormalizer;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

final class OpenInferenceOtlpUnifiedTraceProjector implements OtlpUnifiedTraceProjector {

    /**
     * Captures the output message index and the tool call index from flattened keys, e.g.
     * llm.output_messages.0.message.tool_calls.2.tool_call.function.name yields groups 0 and 2.
     */
    private static final Pattern TOOL_CALL_INDEX = Pattern.compile(
            "llm\\.output_messages\\.(\\d+)\\.message\\.tool_calls\\.(\\d+)\\.tool_call\\..+");

    @Override
    public boolean supports(JsonObject trace) {
        return containsOpenInferenceOperation(trace);
    }

    @Override
    public JsonObject project(JsonObject trace) {
        List<JsonObject> projected = projectAll(trace);
        // Only the first projected trace is kept; null when nothing was projected.
        return projected.isEmpty() ? null : projected.get(0);
    }

    @Override
    public List<JsonObject> projectAll(JsonObject trace) {
        return new GenAiOtlpUnifiedTraceProjector().projectAll(normalizeSpan(trace));
    }

    /**
     * Depth-first search that stops at the first span of a projectable kind. getObject yields null
     * when attributes is missing or not an object, and that null is passed on to getSpanKind.
     */
    private boolean containsOpenInferenceOperation(JsonObject span) {
        JsonObject attributes = getObject(span, "attributes");
        String kind = OpenInferenceSemanticConventionNormalizer.getSpanKind(attributes);
        if (isProjectableKind(kind)) return true;
        for (JsonElement child : MiraUnifiedTraceUtils.getChildSpans(span)) {
            if (child.isJsonObject() && containsOpenInferenceOperation(child.getAsJsonObject())) return true;
        }
        return false;
    }

    private JsonObject normalizeSpan(JsonObject span) {
        // Works on a deep copy, because the steps below add fields and rewrite attributes.
        JsonObject normalized = span.deepCopy();
        JsonObject attributes = getObject(normalized, "attributes");
        String kind = OpenInferenceSemanticConventionNormalizer.getSpanKind(attributes);
        // Attribute normalization runs only for the three projectable kinds. Other spans keep
        // their attributes, but their children are still visited below.
        if (isProjectableKind(kind)) {
            OpenInferenceSemanticConventionNormalizer.normalizeAttributes(attributes);
        }
        if ("AGENT".equalsIgnoreCase(kind)) {
            normalizeAgentSpan(normalized, attributes);
        } else if ("LLM".equalsIgnoreCase(kind)) {
            normalizeLlmSpan(normalized, attributes);
        } else if ("TOOL".equalsIgnoreCase(kind)) {
            normalizeToolSpan(normalized, attributes);
        }

        // Each child is replaced in the copied array by its own normalized version, so the whole
        // tree is rewritten recursively.
        JsonArray children = MiraUnifiedTraceUtils.children(normalized);
        for (int i = 0; i < children.size(); i++) {
            JsonElement child = children.get(i);
            if (child.isJsonObject()) children.set(i, normalizeSpan(child.getAsJsonObject()));
        }
        return normalized;
    }

    private boolean isProjectableKind(String kind) {
        return "AGENT".equalsIgnoreCase(kind) || "LLM".equalsIgnoreCase(kind) || "TOOL".equalsIgnoreCase(kind);
    }

    private void normalizeAgentSpan(JsonObject span, JsonObject attributes) {
        // With no attributes object on the span, getOrCreateObject supplies one so the lookups
        // below have a target.
        if (attributes == null) attributes = MiraUnifiedTraceUtils.getOrCreateObject(span, "attributes");
        // Inputs default to role user and add nothing at top level. Outputs default to assistant
        // and also lift fields from the first message.
        JsonObject inputs = interactionPayload(attributes, "input.value", "input.mime_type", "user", false);
        if (inputs != null) span.add("inputs", inputs);
        JsonObject outputs = interactionPayload(attributes, "output.value", "output.mime_type", "assistant", true);
        if (outputs != null) span.add("outputs", outputs);
    }

    /**
     * Turns one value/mime-type attribute pair into a payload holding a messages array. A JSON
     * value is parsed, and any other value is kept as a string. An object with a messages array
     * contributes each object entry. A single message-like object is normalized, and any other
     * value becomes one message under defaultRole with the value as content. Example: input.value
     * "hi" with mime text/plain gives {messages:[{role:user, content:"hi"}]}.
     */
    private JsonObject interactionPayload(
            JsonObject attributes,
            String valueKey,
            String mimeTypeKey,
            String defaultRole,
            boolean output) {
        String rawValue = MiraJSONUtils.getString(attributes, valueKey);
        if (StringUtils.isBlank(rawValue)) return null;
        String mimeType = MiraJSONUtils.getString(attributes, mimeTypeKey);
        JsonElement parsed = isJsonMimeType(mimeType) ? MiraJSONUtils.parseNestedPayload(rawValue) : new JsonPrimitive(rawValue);
        // A blank value, or a parse result that is null or JSON null, gives no payload, so the
        // span gets no inputs or outputs key.
        if (parsed == null || parsed.isJsonNull()) return null;

        JsonArray messages = new JsonArray();
        if (parsed.isJsonObject() && parsed.getAsJsonObject().has("messages") && parsed.getAsJsonObject().get("messages").isJsonArray()) {
            for (JsonElement messageElement : parsed.getAsJsonObject().getAsJsonArray("messages")) {
                // Non-object entries are dropped, so an array that holds only strings leaves
                // messages empty and the method returns null.
                if (messageElement.isJsonObject()) {
                    messages.add(MiraUnifiedTraceUtils.normalizeOtelGenAiMessage(messageElement.getAsJsonObject(), defaultRole));
                }
            }
        } else {
            JsonObject message;
            if (parsed.isJsonObject() && isMessageObject(parsed.getAsJsonObject())) {
                message = MiraUnifiedTraceUtils.normalizeOtelGenAiMessage(parsed.getAsJsonObject(), defaultRole);
            } else {
                message = new JsonObject();
                message.addProperty("role", defaultRole);
                message.add("content", parsed.deepCopy());
            }
            messages.add(message);
        }
        if (messages.isEmpty()) return null;

        JsonObject payload = new JsonObject();
        payload.add("messages", messages);
        // For outputs, the first message's text, content, toolCalls and toolOutputs are also
        // copied to the payload's top level when present.
        if (output) {
            JsonObject firstMessage = messages.get(0).getAsJsonObject();
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, payload, "text");
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, payload, "content");
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, payload, "toolCalls");
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, payload, "toolOutputs");
        }
        return payload;
    }

    private boolean isJsonMimeType(String mimeType) {
        // Compares only the media type before any ';', case-insensitively, so "application/json;
        // charset=utf-8" counts as JSON.
        return StringUtils.isNotBlank(mimeType)
                && "application/json".equalsIgnoreCase(StringUtils.substringBefore(mimeType, ";").trim());
    }

    private boolean isMessageObject(JsonObject object) {
        // An object with any one of these keys is treated as a single message. Any other object is
        // wrapped whole as a message's content.
        return object.has("role") || object.has("text") || object.has("content") || object.has("parts")
                || object.has("toolCalls") || object.has("toolOutputs");
    }

    private void normalizeLlmSpan(JsonObject span, JsonObject attributes) {
        if (attributes == null) attributes = MiraUnifiedTraceUtils.getOrCreateObject(span, "attributes");
        // inputs is set only when at least one input message was found; an empty result leaves the
        // span without inputs.
        JsonArray inputMessages = messages(attributes, true);
        if (inputMessages.size() > 0) {
            JsonObject inputs = new JsonObject();
            inputs.add("messages", inputMessages);
            span.add("inputs", inputs);
        }
        JsonArray outputMessages = messages(attributes, false);
        if (outputMessages.size() > 0) {
            JsonObject outputs = new JsonObject();
            outputs.add("messages", outputMessages.deepCopy());
            // Unlike the AGENT path, toolOutputs is not lifted to the top level here.
            JsonObject firstMessage = outputMessages.get(0).getAsJsonObject();
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, outputs, "text");
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, outputs, "content");
            MiraUnifiedTraceUtils.copyIfPresent(firstMessage, outputs, "toolCalls");
            span.add("outputs", outputs);
        }
        // Usage is built only when a total token count exists, and each other count is copied only
        // if present. Both reasoning keys map to reasoningTokens. When both exist, the
        // completion_details value is copied second and replaces the first.
        if (attributes.has("llm.token_count.total")) {
            JsonObject usage = new JsonObject();
            copyAttribute(attributes, "llm.token_count.prompt", usage, "promptTokens");
            copyAttribute(attributes, "llm.token_count.completion", usage, "completionTokens");
            copyAttribute(attributes, "llm.token_count.total", usage, "totalTokens");
            copyAttribute(attributes, "llm.token_count.reasoning", usage, "reasoningTokens");
            copyAttribute(attributes, "llm.token_count.completion_details.reasoning", usage, "reasoningTokens");
            copyAttribute(attributes, "llm.token_count.prompt_details.cache_read", usage, "cacheReadInputTokens");
            copyAttribute(attributes, "llm.token_count.prompt_details.cache_write", usage, "cacheWriteInputTokens");
            span.add("usageMetadata", usage);
        }
    }

    private void normalizeToolSpan(JsonObject span, JsonObject attributes) {
        if (attributes == null) attributes = MiraUnifiedTraceUtils.getOrCreateObject(span, "attributes");
        // The mime type is not consulted here. Each value is parsed and kept only when objectify
        // yields an object, and otherwise the key is not added.
        copyPayload(attributes, "input.value", span, "inputs");
        copyPayload(attributes, "output.value", span, "outputs");
    }

    /**
     * Builds input or output messages from indexed message attributes. Each output message gets
     * the tool calls found under its index, and messages left empty are dropped. If none survive,
     * it falls back to normalizeMessages with role user for inputs or assistant for outputs.
     */
    private JsonArray messages(JsonObject attributes, boolean inputs) {
        String defaultRole = inputs ? "user" : "assistant";
        JsonArray messages = new JsonArray();
        for (OpenInferenceSemanticConventionNormalizer.IndexedMessage indexedMessage :
                OpenInferenceSemanticConventionNormalizer.normalizeIndexedMessages(attributes, inputs)) {
            JsonObject message = indexedMessage.message().deepCopy();
            if (!inputs) {
                JsonArray toolCalls = toolCalls(attributes, indexedMessage.index());
                if (toolCalls.size() > 0) message.add("toolCalls", toolCalls);
            }
            if (message.size() > 0) messages.add(message);
        }
        return messages.isEmpty()
                ? OpenInferenceSemanticConventionNormalizer.normalizeMessages(attributes, inputs, defaultRole)
                : messages;
    }

    /**
     * Collects the tool call indexes of one output message into a TreeSet. Each index appears once
     * although several keys share it, and calls come out in ascending order. Calls without a
     * non-blank function.name are skipped. Example: keys for tool_calls.1 and tool_calls.0 under
     * message 0 give the call for 0, then the call for 1.
     */
    private JsonArray toolCalls(JsonObject attributes, int messageIndex) {
        JsonArray calls = new JsonArray();
        Set<Integer> indexes = new TreeSet<>();
        for (String key : attributes.keySet()) {
            Matcher matcher = TOOL_CALL_INDEX.matcher(key);
            // A digit run too large for an int becomes -1 through toInt. Such a tool call index is
            // then rejected by the check below.
            if (matcher.matches() && NumberUtils.toInt(matcher.group(1), -1) == messageIndex) {
                int toolCallIndex = NumberUtils.toInt(matcher.group(2), -1);
                if (toolCallIndex >= 0) indexes.add(toolCallIndex);
            }
        }
        String prefix = "llm.output_messages." + messageIndex + ".message.tool_calls.";
        for (Integer index : indexes) {
            String callPrefix = prefix + index + ".tool_call.";
            String name = MiraJSONUtils.getString(attributes, callPrefix + "function.name");
            if (StringUtils.isBlank(name)) continue;
            JsonObject call = new JsonObject();
            call.addProperty("type", "function");
            copyAttribute(attributes, callPrefix + "id", call, "id");
            JsonObject function = new JsonObject();
            function.addProperty("name", name);
            String arguments = MiraJSONUtils.getString(attributes, callPrefix + "function.arguments");
            // Arguments are parsed as a nested payload. When parsing returns null, the function
            // gets no arguments key.
            if (arguments != null) {
                JsonElement parsed = MiraJSONUtils.parseNestedPayload(arguments);
                if (parsed != null) function.add("arguments", parsed);
            }
            call.add("function", function);
            calls.add(call);
        }
        return calls;
    }

    private void copyPayload(JsonObject attributes, String attributeKey, JsonObject target, String targetKey) {
        String payload = MiraJSONUtils.getString(attributes, attributeKey);
        JsonElement parsed = MiraJSONUtils.parseNestedPayload(payload);
        JsonObject object = MiraJSONUtils.objectify(parsed);
        if (object != null) target.add(targetKey, object);
    }

    /**
     * Copies a value to another key of the same object.
     */
    private void copyAttribute(JsonObject source, String sourceKey, String targetKey) {
        copyAttribute(source, sourceKey, source, targetKey);
    }

    private void copyAttribute(JsonObject source, String sourceKey, JsonObject target, String targetKey) {
        JsonElement value = source.get(sourceKey);
        // Null and JSON-null values are skipped. Values are deep-copied, so target and source
        // share no elements.
        if (value != null && !value.isJsonNull()) target.add(targetKey, value.deepCopy());
    }

    private JsonObject getObject(JsonObject object, String key) {
        // Returns null when object is null, the key is missing, or the value is not a JSON object.
        JsonElement value = object == null ? null : object.get(key);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
