/*
 * Provides static helpers for building and reading a tree of spans held as Gson objects, where
 * each span carries type "span", a name, a children array, and optional timing and attributes
 * members. The name constants label the levels of that tree, and the version constant is stamped
 * onto a root by addRootAttributes. The copy helpers use deepCopy, so a built tree does not share
 * nodes with its source. Other helpers accept raw JSON, or JSON encoded inside a string, and turn
 * it into objects or arrays, reshape model outputs and tool lists, and search a tree depth-first
 * by name prefix.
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
    public static final long UNIFIED_TRACE_VERSION = 1L;

    private MiraUnifiedTraceUtils() {
    }

    public static JsonObject createSpan(String spanName) {
        JsonObject span = new JsonObject();
        span.addProperty("type", "span");
        span.addProperty("name", spanName);
        span.add("children", new JsonArray());
        return span;
    }

    /**
     * Members that are missing or JSON null in the source are left untouched in the target.
     */
    public static void copyTiming(JsonObject source, JsonObject target) {
        copyMember(source, target, "begin");
        copyMember(source, target, "end");
        copyMember(source, target, "duration");
    }

    /**
     * A null source or target makes this a no-op; a present value replaces any existing member of
     * the same name in the target.
     */
    public static void copyMember(JsonObject source, JsonObject target, String memberName) {
        if (source == null || target == null) {
            return;
        }
        JsonElement value = source.get(memberName);
        if (value != null && !value.isJsonNull()) {
            target.add(memberName, value.deepCopy());
        }
    }

    /**
     * Returns the live array, so later additions show up in the span; a missing or non-array
     * children member is replaced by a new empty array, and span must be non-null.
     */
    public static JsonArray children(JsonObject span) {
        JsonElement children = span.get("children");
        if (children != null && children.isJsonArray()) {
            return children.getAsJsonArray();
        }
        JsonArray created = new JsonArray();
        span.add("children", created);
        return created;
    }

    /**
     * Merges into any existing attributes object; a blank sourceInfra is left out rather than
     * written as empty.
     */
    public static void addRootAttributes(JsonObject span, String sourceInfra) {
        JsonObject attributes = getOrCreateObject(span, "attributes");
        attributes.addProperty("daltetraAgentManagementUnifiedTraceVersion", UNIFIED_TRACE_VERSION);
        attributes.addProperty("daltetraAgentManagementVersion", DKUApp.getDSSVersion().product_version);
        if (StringUtils.isNotBlank(sourceInfra)) {
            attributes.addProperty("daltetraAgentManagementSourceInfra", sourceInfra);
        }
    }

    /**
     * A non-object value already stored under fieldName is overwritten by the new empty object.
     */
    public static JsonObject getOrCreateObject(JsonObject object, String fieldName) {
        JsonElement current = object.get(fieldName);
        if (current != null && current.isJsonObject()) {
            return current.getAsJsonObject();
        }
        JsonObject created = new JsonObject();
        object.add(fieldName, created);
        return created;
    }

    /**
     * Returns null for arrays, primitives, or when the parse helper returns null.
     */
    public static JsonObject parseRootObject(String rawJson) {
        JsonElement root = MiraJSONUtils.parseJsonElement(rawJson);
        return root != null && root.isJsonObject() ? root.getAsJsonObject() : null;
    }

    /**
     * Worked case: outputs {"text":"hi"} gives {"role":"assistant","text":"hi"}; outputs with only
     * messages [{"role":"user"}] replaces the role, but the size stays 1, so null is returned.
     */
    public static JsonObject toAssistantMessage(JsonObject outputs) {
        if (outputs == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");

        JsonElement text = outputs.get("text");
        // getAsString also turns numeric and boolean primitives into text.
        if (text != null && text.isJsonPrimitive()) {
            message.addProperty("text", text.getAsString());
        }

        JsonElement toolCalls = outputs.get("toolCalls");
        // An empty toolCalls array is skipped, so it does not block the messages fallback below.
        if (toolCalls != null && toolCalls.isJsonArray() && toolCalls.getAsJsonArray().size() > 0) {
            message.add("toolCalls", toolCalls.deepCopy());
        }

        JsonElement messages = outputs.get("messages");
        // A size of 1 means only the role is set, so the first entry of messages is used only when
        // neither text nor toolCalls was found.
        if (message.size() == 1 && messages != null && messages.isJsonArray() && messages.getAsJsonArray().size() > 0) {
            JsonElement firstMessage = messages.getAsJsonArray().get(0);
            if (firstMessage.isJsonObject()) {
                JsonObject nested = firstMessage.getAsJsonObject();
                String role = MiraJSONUtils.getString(nested, "role");
                if (StringUtils.isNotBlank(role)) {
                    message.addProperty("role", role);
                }
                copyIfPresent(nested, message, "text");
                copyIfPresent(nested, message, "content");
                copyIfPresent(nested, message, "toolCalls");
                copyIfPresent(nested, message, "toolOutputs");
            }
        }

        return message.size() > 1 ? message : null;
    }

    /**
     * Like copyMember but without null checks on the objects, so source and target must be
     * non-null.
     */
    public static void copyIfPresent(JsonObject source, JsonObject target, String fieldName) {
        JsonElement value = source.get(fieldName);
        if (value != null && !value.isJsonNull()) {
            target.add(fieldName, value.deepCopy());
        }
    }

    public static void putIfNotEmpty(JsonObject object, String fieldName, JsonElement value) {
        if (!isEmpty(value)) {
            object.add(fieldName, value.deepCopy());
        }
    }

    /**
     * Numbers and booleans always count as non-empty; only null, JSON null, empty arrays and
     * objects, and blank strings are empty.
     */
    public static boolean isEmpty(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return true;
        }
        if (value.isJsonArray()) {
            return value.getAsJsonArray().size() == 0;
        }
        if (value.isJsonObject()) {
            return value.getAsJsonObject().size() == 0;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return StringUtils.isBlank(value.getAsString());
        }
        return false;
    }

    /**
     * Accepts an array or a string holding an encoded array; each tool is read either from a
     * nested function object or from itself, and its name is taken from the first non-blank of
     * function.name, name, identifier and displayName. Non-objects and nameless entries are
     * dropped, and each kept entry holds only toolName.
     */
    public static JsonArray extractAvailableTools(JsonElement rawTools) {
        JsonArray tools = normalizeJsonArray(rawTools);
        JsonArray result = new JsonArray();
        if (tools == null) {
            return result;
        }
        for (JsonElement toolElement : tools) {
            if (!toolElement.isJsonObject()) {
                continue;
            }
            JsonObject toolObject = toolElement.getAsJsonObject();
            JsonObject normalizedTool = new JsonObject();
            JsonObject functionObject = toolObject.has("function") && toolObject.get("function").isJsonObject()
                    ? toolObject.getAsJsonObject("function")
                    : toolObject;
            String toolName = firstNonBlank(
                    MiraJSONUtils.getString(functionObject, "name"),
                    MiraJSONUtils.getString(toolObject, "name"),
                    MiraJSONUtils.getString(toolObject, "identifier"),
                    MiraJSONUtils.getString(toolObject, "displayName")
            );
            if (StringUtils.isBlank(toolName)) {
                continue;
            }
            normalizedTool.addProperty("toolName", toolName);
            result.add(normalizedTool);
        }
        return result;
    }

    /**
     * A real array is returned as the same instance; a string is parsed as a nested payload;
     * anything else, or a string that does not parse to an array, yields null.
     */
    public static JsonArray normalizeJsonArray(JsonElement rawElement) {
        if (rawElement == null || rawElement.isJsonNull()) {
            return null;
        }
        if (rawElement.isJsonArray()) {
            return rawElement.getAsJsonArray();
        }
        if (rawElement.isJsonPrimitive() && rawElement.getAsJsonPrimitive().isString()) {
            JsonElement parsed = MiraJSONUtils.parseNestedPayload(rawElement.getAsString());
            return parsed != null && parsed.isJsonArray() ? parsed.getAsJsonArray() : null;
        }
        return null;
    }

    public static JsonObject normalizeJsonObject(JsonElement rawElement) {
        if (rawElement == null || rawElement.isJsonNull()) {
            return null;
        }
        if (rawElement.isJsonObject()) {
            return rawElement.getAsJsonObject();
        }
        if (rawElement.isJsonPrimitive() && rawElement.getAsJsonPrimitive().isString()) {
            JsonElement parsed = MiraJSONUtils.parseNestedPayload(rawElement.getAsString());
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        }
        return null;
    }

    /**
     * Returns null when no candidate is non-blank, including when none are passed.
     */
    public static String firstNonBlank(String... candidates) {
        for (String candidate : candidates) {
            if (StringUtils.isNotBlank(candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Pre-order search: the span itself is tested before its children, and children are tested in
     * order, so the first match in document order wins; the prefix match is case-sensitive.
     */
    public static JsonObject findFirstSpanByNamePrefix(JsonObject span, String namePrefix) {
        if (span == null || StringUtils.isBlank(namePrefix)) {
            return null;
        }
        String name = MiraJSONUtils.getString(span, "name");
        if (StringUtils.startsWith(name, namePrefix)) {
            return span;
        }
        JsonArray children = span.has("children") && span.get("children").isJsonArray() ? span.getAsJsonArray("children") : null;
        if (children == null) {
            return null;
        }
        for (JsonElement childElement : children) {
            if (!childElement.isJsonObject()) {
                continue;
            }
            JsonObject found = findFirstSpanByNamePrefix(childElement.getAsJsonObject(), namePrefix);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Holds the original child objects, not copies, skipping non-object entries; a null span gives
     * an empty array.
     */
    public static JsonArray getChildSpans(JsonObject span) {
        JsonArray children = span != null && span.has("children") && span.get("children").isJsonArray()
                ? span.getAsJsonArray("children")
                : null;
        JsonArray result = new JsonArray();
        if (children == null) {
            return result;
        }
        for (JsonElement childElement : children) {
            if (childElement.isJsonObject()) {
                result.add(childElement.getAsJsonObject());
            }
        }
        return result;
    }

    public static String toJson(JsonObject object) {
        return object == null ? null : JSON.json(object);
    }
}
