/*
 * Builds and reshapes Gson JSON trees for a unified trace format, where a span is an object with
 * type "span", a name and a children array. Span helpers create spans, copy timing members, stamp
 * version attributes on the root, and search or list child spans. Message helpers turn raw output
 * objects, or OpenTelemetry GenAI-style messages carrying a "parts" array, into objects with role,
 * content or text, toolCalls and toolOutputs. Copy helpers deep-copy values, so the target tree
 * never shares those elements with the source. children and getOrCreateObject change the object
 * passed in when the expected member is missing.
 */
package com.daltetra.dip.mira;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

public final class MiraUnifiedTraceUtils {

    public static final String MULTITURN_CONVERSATION_SPAN_NAME = "AGENT_MULTITURN_CONVERSATION";
    public static final String TURN_SPAN_NAME = "AGENT_TURN";
    public static final String LOOP_ITERATION_SPAN_NAME = "AGENTIC_LOOP_ITERATION";
    public static final String LOGICAL_BLOCK_SPAN_NAME = "LOGICAL_BLOCK";
    public static final String LLM_CALL_SPAN_NAME = "LLM_CALL";
    public static final String TOOL_CALL_SPAN_NAME = "TOOL_CALL";
    public static final String TOOL_STEP_SPAN_NAME = "TOOL_STEP";
    /**
     * Written into the root attributes by addRootAttributes on every call.
     */
    public static final long UNIFIED_TRACE_VERSION = 1L;

    private MiraUnifiedTraceUtils() {
    }

    /**
     * Timing is not set here; callers add begin, end and duration afterwards with copyTiming.
     */
    public static JsonObject createSpan(String name) {
        JsonObject span = new JsonObject();
        span.addProperty("type", "span");
        span.addProperty("name", name);
        span.add("children", new JsonArray());
        return span;
    }

    /**
     * Only present, non-null members are copied, so a target's existing begin, end or duration
     * survives when the source lacks that member.
     */
    public static void copyTiming(JsonObject from, JsonObject to) {
        copyMember(from, to, "begin");
        copyMember(from, to, "end");
        copyMember(from, to, "duration");
    }

    /**
     * A null source or target makes this a no-op. Values are deep-copied, so later edits to the
     * target do not reach the source.
     */
    public static void copyMember(JsonObject from, JsonObject to, String memberName) {
        if (from == null || to == null) {
            return;
        }
        JsonElement value = from.get(memberName);
        if (value != null && !value.isJsonNull()) {
            to.add(memberName, value.deepCopy());
        }
    }

    /**
     * Returns the live array, so callers can append children to it directly. When "children" is
     * missing or holds a non-array (for example a string), it is replaced on the span by a new
     * empty array.
     */
    public static JsonArray children(JsonObject span) {
        JsonElement children = span.get("children");
        if (children != null && children.isJsonArray()) {
            return children.getAsJsonArray();
        }
        JsonArray newArray = new JsonArray();
        span.add("children", newArray);
        return newArray;
    }

    /**
     * Reuses the existing attributes object or creates one, and overwrites both version keys on
     * each call. The source infra key is written only when it is not blank, so a blank value
     * leaves any earlier value in place.
     */
    public static void addRootAttributes(JsonObject root, String sourceInfra) {
        JsonObject attributes = getOrCreateObject(root, "attributes");
        attributes.addProperty("daltetraAgentManagementUnifiedTraceVersion", UNIFIED_TRACE_VERSION);
        attributes.addProperty("daltetraAgentManagementVersion", DKUApp.getDSSVersion().product_version);
        if (StringUtils.isNotBlank(sourceInfra)) {
            attributes.addProperty("daltetraAgentManagementSourceInfra", sourceInfra);
        }
    }

    /**
     * A member that exists but is not an object, such as a string, is overwritten with a new empty
     * object.
     */
    public static JsonObject getOrCreateObject(JsonObject parent, String memberName) {
        JsonElement element = parent.get(memberName);
        if (element != null && element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        parent.add(memberName, created);
        return created;
    }

    /**
     * Returns null when parsing yields nothing or a non-object, such as a top-level array.
     */
    public static JsonObject parseRootObject(String content) {
        JsonElement element = MiraJSONUtils.parseJsonElement(content);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Builds an assistant message from text, content and toolCalls, using size() to tell whether
     * anything beyond role was found. For example, {"text":"hi"} gives {role:"assistant",
     * text:"hi"}. A null input or one with nothing usable gives null.
     */
    public static JsonObject toAssistantMessage(JsonObject outputs) {
        if (outputs == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        JsonElement text = outputs.get("text");
        if (text != null && text.isJsonPrimitive()) {
            message.addProperty("text", text.getAsString());
        }
        JsonElement content = outputs.get("content");
        if (content != null && !content.isJsonNull()) {
            message.add("content", content.deepCopy());
        }
        JsonElement toolCalls = outputs.get("toolCalls");
        if (toolCalls != null && toolCalls.isJsonArray() && toolCalls.getAsJsonArray().size() > 0) {
            message.add("toolCalls", toolCalls.deepCopy());
        }
        JsonElement messages = outputs.get("messages");
        // The fallback to the first entry of "messages" runs only when no text, content or
        // non-empty toolCalls were found, meaning the message holds just its role.
        if (message.size() == 1 && messages != null && messages.isJsonArray() && messages.getAsJsonArray().size() > 0) {
            JsonElement firstMessage = messages.getAsJsonArray().get(0);
            if (firstMessage.isJsonObject()) {
                message = normalizeOtelGenAiMessage(firstMessage.getAsJsonObject(), "assistant");
            }
        }
        // A normalized fallback message holding only a role also returns null here.
        return message.size() > 1 ? message : null;
    }

    /**
     * Copies the flat fields first, then, if "parts" is an array, folds its entries into content,
     * toolCalls and toolOutputs. The role comes from the raw message or the default. "model" in
     * any case becomes "assistant", and any other role is lower-cased. If both are blank, no role
     * is written.
     */
    public static JsonObject normalizeOtelGenAiMessage(JsonObject rawMessage, String defaultRole) {
        JsonObject message = new JsonObject();
        String role = firstNonBlank(MiraJSONUtils.getString(rawMessage, "role"), defaultRole);
        if (StringUtils.isNotBlank(role)) {
            message.addProperty("role", "model".equalsIgnoreCase(role) ? "assistant" : role.toLowerCase());
        }
        copyIfPresent(rawMessage, message, "text");
        copyIfPresent(rawMessage, message, "content");
        copyIfPresent(rawMessage, message, "toolCalls");
        copyIfPresent(rawMessage, message, "toolOutputs");

        // Without a parts array, the message holds only the role and the flat fields copied above.
        JsonElement partsElement = rawMessage.get("parts");
        if (partsElement == null || !partsElement.isJsonArray()) {
            return message;
        }
        JsonArray parts = partsElement.getAsJsonArray();
        message.add("parts", parts.deepCopy());

        // Reuses the copied toolCalls and toolOutputs arrays when they are arrays, so calls built
        // from parts are appended after any existing ones.
        JsonArray toolCalls = message.has("toolCalls") && message.get("toolCalls").isJsonArray()
                ? message.getAsJsonArray("toolCalls")
                : new JsonArray();
        JsonArray toolOutputs = message.has("toolOutputs") && message.get("toolOutputs").isJsonArray()
                ? message.getAsJsonArray("toolOutputs")
                : new JsonArray();
        StringBuilder text = new StringBuilder();
        for (JsonElement partElement : parts) {
            if (!partElement.isJsonObject()) {
                continue;
            }
            JsonObject part = partElement.getAsJsonObject();
            String type = MiraJSONUtils.getString(part, "type");
            // Within a part, "content" wins over "text" when both are non-blank.
            String partText = firstNonBlank(MiraJSONUtils.getString(part, "content"), MiraJSONUtils.getString(part, "text"));
            // Parts with no type count as text and are joined with newlines, so parts "a" and "b"
            // give "a\nb". Blank part texts are skipped without adding a separator.
            if (StringUtils.isBlank(type) || "text".equals(type)) {
                if (StringUtils.isNotBlank(partText)) {
                    if (text.length() > 0) {
                        text.append('\n');
                    }
                    text.append(partText);
                }
            } else if ("tool_call".equals(type)) {
                JsonObject toolCall = new JsonObject();
                toolCall.addProperty("type", "function");
                copyIfPresent(part, toolCall, "id");
                JsonObject function = new JsonObject();
                copyIfPresent(part, function, "name");
                copyIfPresent(part, function, "arguments");
                toolCall.add("function", function);
                toolCalls.add(toolCall);
            } else if ("tool_call_response".equals(type)) {
                JsonObject toolOutput = new JsonObject();
                // has() is true even when the value is JSON null, so a part with "id": null gets
                // no callId and tool_call_id is not tried. The same holds for response versus
                // result below.
                JsonElement callId = part.has("id") ? part.get("id") : part.get("tool_call_id");
                if (callId != null && !callId.isJsonNull()) {
                    toolOutput.add("callId", callId.deepCopy());
                }
                JsonElement output = part.has("response") ? part.get("response") : part.get("result");
                if (output != null && !output.isJsonNull()) {
                    toolOutput.add("output", output.deepCopy());
                }
                toolOutputs.add(toolOutput);
            }
        }
        // Joined part text is used only when the raw message supplied neither content nor text.
        if (!message.has("content") && !message.has("text") && text.length() > 0) {
            message.addProperty("content", text.toString());
        }
        if (!toolCalls.isEmpty()) {
            message.add("toolCalls", toolCalls);
        }
        if (!toolOutputs.isEmpty()) {
            message.add("toolOutputs", toolOutputs);
        }
        return message;
    }

    /**
     * Passes null through. The message is added as is, not copied.
     */
    public static JsonArray toSingleMessageArray(JsonObject message) {
        if (message == null) {
            return null;
        }
        JsonArray messages = new JsonArray();
        messages.add(message);
        return messages;
    }

    public static void copyIfPresent(JsonObject from, JsonObject to, String memberName) {
        JsonElement element = from.get(memberName);
        if (element != null && !element.isJsonNull()) {
            to.add(memberName, element.deepCopy());
        }
    }

    /**
     * Same as the three-argument form, but stores the value under a different member name.
     */
    public static void copyIfPresent(JsonObject from, JsonObject to, String sourceMemberName, String targetMemberName) {
        JsonElement element = from.get(sourceMemberName);
        if (element != null && !element.isJsonNull()) {
            to.add(targetMemberName, element.deepCopy());
        }
    }

    /**
     * Skips null, JSON null, empty arrays and objects, and blank strings. Numbers and booleans are
     * always added.
     */
    public static void putIfNotEmpty(JsonObject root, String memberName, JsonElement element) {
        if (!isEmpty(element)) {
            root.add(memberName, element.deepCopy());
        }
    }

    /**
     * Numbers and booleans, including 0 and false, are never considered empty.
     */
    public static boolean isEmpty(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return true;
        }
        if (element.isJsonArray()) {
            return element.getAsJsonArray().size() == 0;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject().size() == 0;
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            return StringUtils.isBlank(element.getAsString());
        }
        return false;
    }

    /**
     * Accepts an array or a string that holds one, and returns an empty array rather than null.
     * Each object tool becomes {toolName}. The name is taken from a nested "function" object
     * first, then name, identifier and displayName. For example, {"function":{"name":"f"}} gives
     * {"toolName":"f"}. Tools with no name and non-object entries are dropped.
     */
    public static JsonArray extractAvailableTools(JsonElement toolsElement) {
        JsonArray tools = normalizeJsonArray(toolsElement);
        JsonArray normalized = new JsonArray();
        if (tools == null) {
            return normalized;
        }
        for (JsonElement element : tools) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject rawTool = element.getAsJsonObject();
            JsonObject tool = new JsonObject();
            // Without a nested function object, function aliases rawTool, so the first two name
            // lookups read the same member.
            JsonObject function = rawTool.has("function") && rawTool.get("function").isJsonObject() ? rawTool.getAsJsonObject("function") : rawTool;
            String name = firstNonBlank(
                    MiraJSONUtils.getString(function, "name"),
                    MiraJSONUtils.getString(rawTool, "name"),
                    MiraJSONUtils.getString(rawTool, "identifier"),
                    MiraJSONUtils.getString(rawTool, "displayName"));
            if (StringUtils.isBlank(name)) {
                continue;
            }
            tool.addProperty("toolName", name);
            normalized.add(tool);
        }
        return normalized;
    }

    /**
     * Returns the live array, not a copy. String values are handed to parseNestedPayload and kept
     * only if the result is an array. Any other primitive or object yields null.
     */
    public static JsonArray normalizeJsonArray(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonArray()) {
            return element.getAsJsonArray();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            JsonElement nested = MiraJSONUtils.parseNestedPayload(element.getAsString());
            return nested != null && nested.isJsonArray() ? nested.getAsJsonArray() : null;
        }
        return null;
    }

    /**
     * Mirrors normalizeJsonArray but keeps only an object result.
     */
    public static JsonObject normalizeJsonObject(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            return element.getAsJsonObject();
        }
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            JsonElement nested = MiraJSONUtils.parseNestedPayload(element.getAsString());
            return nested != null && nested.isJsonObject() ? nested.getAsJsonObject() : null;
        }
        return null;
    }

    /**
     * Returns the first value that is not null, empty or whitespace, or null when none qualifies
     * or no values are given.
     */
    public static String firstNonBlank(String... values) {
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Depth-first search in pre-order: a span is tested before its children, and children in array
     * order. The first match ends the search. A span with no name never matches, and a blank
     * prefix returns null.
     */
    public static JsonObject findFirstSpanByNamePrefix(JsonObject root, String prefix) {
        if (root == null || StringUtils.isBlank(prefix)) {
            return null;
        }
        String name = MiraJSONUtils.getString(root, "name");
        if (StringUtils.startsWith(name, prefix)) {
            return root;
        }
        JsonArray children = root.has("children") && root.get("children").isJsonArray()
                ? root.getAsJsonArray("children")
                : null;
        if (children == null) {
            return null;
        }
        for (JsonElement child : children) {
            if (!child.isJsonObject()) {
                continue;
            }
            JsonObject found = findFirstSpanByNamePrefix(child.getAsJsonObject(), prefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The result array is new, but its elements are the same span objects, so edits to them change
     * the tree. Non-object children are dropped, and a null span gives an empty array.
     */
    public static JsonArray getChildSpans(JsonObject span) {
        JsonArray children = span != null && span.has("children") && span.get("children").isJsonArray()
                ? span.getAsJsonArray("children")
                : null;
        JsonArray result = new JsonArray();
        if (children == null) {
            return result;
        }
        for (JsonElement child : children) {
            if (child.isJsonObject()) {
                result.add(child.getAsJsonObject());
            }
        }
        return result;
    }

    /**
     * Runs case-insensitive substring checks in a fixed order. Retrieval keywords win first, so
     * "memory_search" gives KNOWLEDGE_RETRIEVAL. "save_memory" gives MEMORY_SAVE, "memory_get"
     * gives MEMORY_RETRIEVAL, and any other name gives null.
     */
    public static String inferToolCategory(String toolName) {
        if (StringUtils.isBlank(toolName)) {
            return null;
        }
        String normalized = toolName.toLowerCase();
        if (normalized.contains("search")
                || normalized.contains("retrieve")
                || normalized.contains("lookup")
                || normalized.contains("context_get")
                || normalized.contains("context_explore")) {
            return "KNOWLEDGE_RETRIEVAL";
        }
        if (normalized.contains("memory") && (normalized.contains("save") || normalized.contains("write"))) {
            return "MEMORY_SAVE";
        }
        if (normalized.contains("memory")) {
            return "MEMORY_RETRIEVAL";
        }
        return null;
    }

    /**
     * A null root gives null instead of a JSON string.
     */
    public static String toJson(JsonObject root) {
        return root == null ? null : JSON.json(root);
    }
}
