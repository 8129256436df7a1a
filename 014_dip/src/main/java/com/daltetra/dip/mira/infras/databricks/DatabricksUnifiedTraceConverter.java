/*
 * Turns one Databricks MLflow trace, given as JSON text or as a parsed object, into a single
 * unified turn span. convertArtifactToJson picks the root span and fills the turn's timing,
 * attributes, inputs and outputs from it. It then walks every other span and adds the LLM and tool
 * spans as children, dropping every other span type. The helpers read both MLflow layouts (flat
 * fields or nested status and context, and times under two names), decode JSON-encoded attributes
 * and pull message text out of chat-completion and responses shapes. Every method is static and no
 * state is kept.
 */
package com.daltetra.dip.mira.infras.databricks;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Converts a Databricks (MLflow) trace into the unified AGENT_TURN span, with LLM_CALL and
 * TOOL_CALL children. The native trace holds the MLflow spans under "spans" and, optionally, the
 * trace info under "trace_info". Span attributes hold JSON-encoded values, as MLflow stores them.
 */
public final class DatabricksUnifiedTraceConverter {
    private static final String SOURCE_INFRA = "DATABRICKS";

    private DatabricksUnifiedTraceConverter() {
    }

    /**
     * Same as convertArtifactToJson, from and to JSON text. Null when the input does not parse to
     * an object or holds no spans.
     */
    public static @Nullable String convertToJson(@Nullable String nativeTraceJson) {
        // Input that does not give a root object stops here with null, before any conversion.
        JsonObject nativeTrace = MiraUnifiedTraceUtils.parseRootObject(nativeTraceJson);
        return nativeTrace == null ? null : MiraUnifiedTraceUtils.toJson(convertArtifactToJson(nativeTrace));
    }

    /**
     * Null when the trace has no spans. The root span (the one without a parent) gives the turn's
     * timing, inputs, outputs and error; LLM and tool spans below it become its children, in the
     * native order.
     */
    public static @Nullable JsonObject convertArtifactToJson(@Nullable JsonObject nativeTrace) {
        // Spans are looked for at the top level first and under "data" second; a top-level "spans"
        // member is taken even when it is unusable, and "data" is then not consulted.
        JsonObject traceData = nativeTrace == null ? null : getObject(nativeTrace, "data");
        JsonArray spans = MiraUnifiedTraceUtils.normalizeJsonArray(nativeTrace == null ? null
                : nativeTrace.has("spans") ? nativeTrace.get("spans") : traceData == null ? null : traceData.get("spans"));
        if (spans == null || spans.isEmpty()) {
            return null;
        }
        // The root is the first object span whose parent id is missing or blank; the search stops
        // there, so with two parentless spans the earlier one wins.
        JsonObject root = null;
        for (JsonElement element : spans) {
            if (element.isJsonObject() && StringUtils.isBlank(getParentId(element.getAsJsonObject()))) {
                root = element.getAsJsonObject();
                break;
            }
        }
        // Without a parentless span the first element becomes the root, but only if it is an
        // object; otherwise no turn is produced.
        if (root == null) {
            root = spans.get(0).isJsonObject() ? spans.get(0).getAsJsonObject() : null;
        }
        if (root == null) {
            return null;
        }

        JsonObject turn = MiraUnifiedTraceUtils.createSpan(MiraUnifiedTraceUtils.TURN_SPAN_NAME);
        addTiming(root, turn);
        MiraUnifiedTraceUtils.addRootAttributes(turn, SOURCE_INFRA);
        JsonObject turnAttributes = turn.getAsJsonObject("attributes");
        // trace_info is read only from the top level of the native trace, never from under "data".
        JsonObject traceInfo = getObject(nativeTrace, "trace_info");
        JsonObject metadata = traceInfo == null ? null : getObject(traceInfo, "trace_metadata");
        // User, session and trace id come from the MLflow trace metadata and trace info; a blank
        // or missing value leaves its attribute out.
        putIfNotBlank(turnAttributes, "userId", MiraJSONUtils.getString(metadata, "mlflow.trace.user"));
        putIfNotBlank(turnAttributes, "conversationId", MiraJSONUtils.getString(metadata, "mlflow.trace.session"));
        putIfNotBlank(turnAttributes, "traceId", traceInfo == null ? null : MiraJSONUtils.getString(traceInfo, "trace_id"));

        // The "user" role applies only when the root input is a plain string; chat-shaped input
        // keeps each message's own role.
        JsonArray inputMessages = toMessages(getAttribute(root, "mlflow.spanInputs"), "user");
        if (inputMessages != null) {
            JsonObject inputs = new JsonObject();
            inputs.add("messages", inputMessages);
            turn.add("inputs", inputs);
        }
        JsonObject outputs = new JsonObject();
        String responseText = extractResponseText(getAttribute(root, "mlflow.spanOutputs"));
        if (responseText != null) {
            JsonObject message = new JsonObject();
            message.addProperty("role", "assistant");
            message.addProperty("text", responseText);
            outputs.add("message", message);
        }
        // The answer text and the error are independent, so a failed root can carry both a partial
        // answer and the error message.
        String error = getError(root);
        if (error != null) {
            outputs.addProperty("error", error);
        }
        MiraUnifiedTraceUtils.putIfNotEmpty(turn, "outputs", outputs);

        // Every non-root span is visited whatever its depth, so nested LLM and tool spans all
        // become direct children of the turn; the root is skipped by identity, not by id.
        for (JsonElement element : spans) {
            if (!element.isJsonObject() || element.getAsJsonObject() == root) {
                continue;
            }
            JsonObject span = element.getAsJsonObject();
            String spanType = getStringAttribute(span, "mlflow.spanType");
            JsonObject child = null;
            // Both MLflow chat span types map to LLM_CALL; these children get timing, input
            // messages and answer text, and their status is not read.
            if ("LLM".equals(spanType) || "CHAT_MODEL".equals(spanType)) {
                child = MiraUnifiedTraceUtils.createSpan(MiraUnifiedTraceUtils.LLM_CALL_SPAN_NAME);
                addTiming(span, child);
                JsonArray messages = toMessages(getAttribute(span, "mlflow.spanInputs"), "user");
                if (messages != null) {
                    JsonObject inputs = new JsonObject();
                    inputs.add("messages", messages);
                    child.add("inputs", inputs);
                }
                String text = extractResponseText(getAttribute(span, "mlflow.spanOutputs"));
                if (text != null) {
                    JsonObject message = new JsonObject();
                    message.addProperty("role", "assistant");
                    message.addProperty("text", text);
                    JsonObject childOutputs = new JsonObject();
                    childOutputs.add("message", message);
                    child.add("outputs", childOutputs);
                }
            } else if ("TOOL".equals(spanType)) {
                child = MiraUnifiedTraceUtils.createSpan(MiraUnifiedTraceUtils.TOOL_CALL_SPAN_NAME);
                addTiming(span, child);
                JsonObject attributes = new JsonObject();
                String toolName = MiraJSONUtils.getString(span, "name");
                putIfNotBlank(attributes, "toolName", toolName);
                // The tool call id is the span id, taken from the top level or from the span
                // context.
                putIfNotBlank(attributes, "toolCallId", getSpanId(span));
                putIfNotBlank(attributes, "toolCategory", MiraUnifiedTraceUtils.inferToolCategory(toolName));
                child.add("attributes", attributes);
                MiraUnifiedTraceUtils.putIfNotEmpty(child, "inputs", getAttribute(span, "mlflow.spanInputs"));
                JsonObject childOutputs = new JsonObject();
                MiraUnifiedTraceUtils.putIfNotEmpty(childOutputs, "value", getAttribute(span, "mlflow.spanOutputs"));
                String childError = getError(span);
                if (childError != null) {
                    childOutputs.addProperty("error", childError);
                }
                MiraUnifiedTraceUtils.putIfNotEmpty(child, "outputs", childOutputs);
            }
            if (child != null) {
                MiraUnifiedTraceUtils.children(turn).add(child);
            }
        }
        return turn;
    }

    /**
     * Messages of an input: the "messages" (chat) or "input" (responses) array, each kept with
     * its role and its text content; a plain string becomes one message with the default role.
     */
    private static @Nullable JsonArray toMessages(@Nullable JsonElement value, String defaultRole) {
        // Example: {"messages":[{"role":"system","content":"be
        // brief"},{"role":"user","content":[{"text":"hi"}]}]} gives [{role: system, text: be
        // brief}, {role: user, text: hi}].
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            JsonObject message = new JsonObject();
            message.addProperty("role", defaultRole);
            message.addProperty("text", value.getAsString());
            JsonArray ret = new JsonArray();
            ret.add(message);
            return ret;
        }
        if (!value.isJsonObject()) {
            return null;
        }
        JsonObject object = value.getAsJsonObject();
        // "messages" wins when both keys exist; "input" is read only when "messages" is absent.
        JsonArray raw = MiraUnifiedTraceUtils.normalizeJsonArray(object.has("messages") ? object.get("messages") : object.get("input"));
        if (raw == null) {
            return null;
        }
        JsonArray messages = new JsonArray();
        // Entries that are not objects are skipped, and an entry with neither a role nor text is
        // dropped, so a list with nothing usable returns null rather than an empty array.
        for (JsonElement rawMessage : raw) {
            if (!rawMessage.isJsonObject()) {
                continue;
            }
            JsonObject message = new JsonObject();
            MiraUnifiedTraceUtils.copyIfPresent(rawMessage.getAsJsonObject(), message, "role");
            String text = contentText(rawMessage.getAsJsonObject().get("content"));
            if (text != null) {
                message.addProperty("text", text);
            }
            if (message.size() > 0) {
                messages.add(message);
            }
        }
        return messages.isEmpty() ? null : messages;
    }

    /**
     * The answer text of an output: a plain string, the first choice of a chat completion, the
     * text parts of a responses output, or a "content" member.
     */
    private static @Nullable String extractResponseText(@Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive()) {
            return value.getAsString();
        }
        if (!value.isJsonObject()) {
            return null;
        }
        JsonObject object = value.getAsJsonObject();
        // Shapes are tried in a fixed order: choices, then output, then content. Once a choices
        // array with an object first element is found, its result is returned even when null, and
        // the other shapes are not tried.
        JsonArray choices = MiraUnifiedTraceUtils.normalizeJsonArray(object.get("choices"));
        if (choices != null && !choices.isEmpty() && choices.get(0).isJsonObject()) {
            JsonObject message = getObject(choices.get(0).getAsJsonObject(), "message");
            return message == null ? null : contentText(message.get("content"));
        }
        // For a responses output, the content text of each object item is joined with newlines,
        // e.g. two items "a" and "b" give "a\nb"; an output with no text gives null.
        JsonArray output = MiraUnifiedTraceUtils.normalizeJsonArray(object.get("output"));
        if (output != null) {
            StringBuilder text = new StringBuilder();
            for (JsonElement item : output) {
                if (item.isJsonObject()) {
                    String part = contentText(item.getAsJsonObject().get("content"));
                    if (part != null) {
                        text.append(text.length() > 0 ? "\n" : "").append(part);
                    }
                }
            }
            return text.length() > 0 ? text.toString() : null;
        }
        return contentText(object.get("content"));
    }

    /**
     * Text of a message content: a string, or the "text" members of a list of parts joined by
     * newlines.
     */
    private static @Nullable String contentText(@Nullable JsonElement content) {
        if (content == null || content.isJsonNull()) {
            return null;
        }
        // Any primitive is turned into text, so numeric or boolean content also yields a string.
        if (content.isJsonPrimitive()) {
            return content.getAsString();
        }
        if (!content.isJsonArray()) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        // Parts that are not objects or have no text member are skipped, e.g.
        // [{"type":"image"},{"text":"a"},{"text":"b"}] gives "a\nb".
        for (JsonElement part : content.getAsJsonArray()) {
            String partText = part.isJsonObject() ? MiraJSONUtils.getString(part.getAsJsonObject(), "text") : null;
            if (partText != null) {
                text.append(text.length() > 0 ? "\n" : "").append(partText);
            }
        }
        return text.length() > 0 ? text.toString() : null;
    }

    /**
     * begin and end as ISO-8601 instants and duration in milliseconds, from the nanosecond times
     * of the span (MLflow 3 "start_time_unix_nano", or MLflow 2 "start_time").
     */
    private static void addTiming(JsonObject span, JsonObject target) {
        // The MLflow 3 name is tried before the MLflow 2 name, and both values are treated as
        // nanoseconds since the epoch.
        Long start = getLong(span, "start_time_unix_nano", "start_time");
        Long end = getLong(span, "end_time_unix_nano", "end_time");
        if (start != null) {
            target.addProperty("begin", toInstant(start).toString());
        }
        if (end != null) {
            target.addProperty("end", toInstant(end).toString());
        }
        if (start != null && end != null) {
            // Integer division truncates: a start of 1_000_000_000 and an end of 1_002_900_000
            // give a duration of 2, not 3. A missing end leaves begin but no duration.
            target.addProperty("duration", (end - start) / 1_000_000L);
        }
    }

    private static Instant toInstant(long nanos) {
        // Splits the nanoseconds into whole seconds and the remainder, e.g.
        // 1_700_000_000_250_000_000 gives second 1_700_000_000 plus 250_000_000 ns.
        return Instant.ofEpochSecond(nanos / 1_000_000_000L, nanos % 1_000_000_000L);
    }

    /**
     * Returns the first name whose value converts to a long; a string that does not parse, such as
     * "12.5" or "abc", moves on to the next name instead of failing.
     */
    private static @Nullable Long getLong(JsonObject span, String... names) {
        for (String name : names) {
            JsonElement value = span.get(name);
            if (value != null && value.isJsonPrimitive()) {
                try {
                    return value.getAsLong();
                } catch (NumberFormatException e) {
                    // Not a number: try the next name
                }
            }
        }
        return null;
    }

    /**
     * The status message of a span whose status is an error, or null.
     */
    private static @Nullable String getError(JsonObject span) {
        JsonObject status = getObject(span, "status");
        // A nested status object takes precedence; the flat status_code and status_message fields
        // are read only when it is absent.
        String code = status != null ? MiraJSONUtils.getString(status, "code") : MiraJSONUtils.getString(span, "status_code");
        // Any code ending in ERROR counts, so both "ERROR" and "STATUS_CODE_ERROR" match, while
        // "OK" or a missing code gives null.
        if (code == null || !code.endsWith("ERROR")) {
            return null;
        }
        String message = status != null ? MiraJSONUtils.getString(status, "message") : MiraJSONUtils.getString(span, "status_message");
        // A blank message falls back to the code itself, so the returned error text is never
        // blank.
        return StringUtils.defaultIfBlank(message, code);
    }

    private static @Nullable String getParentId(JsonObject span) {
        String parent = MiraJSONUtils.getString(span, "parent_span_id");
        // parent_span_id is preferred, and parent_id is the fallback name.
        return parent != null ? parent : MiraJSONUtils.getString(span, "parent_id");
    }

    private static @Nullable String getSpanId(JsonObject span) {
        String id = MiraJSONUtils.getString(span, "span_id");
        return id != null ? id : MiraJSONUtils.getString(getObject(span, "context"), "span_id");
    }

    /**
     * A span attribute, decoded from the JSON text that MLflow stores. A value that is not valid
     * JSON is returned as a string.
     */
    private static @Nullable JsonElement getAttribute(JsonObject span, String name) {
        JsonObject attributes = getObject(span, "attributes");
        JsonElement value = attributes == null ? null : attributes.get(name);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        // Only string attributes are decoded: "\"LLM\"" becomes the string LLM and "{\"a\":1}"
        // becomes an object, which is why the span type can be compared with plain names.
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            JsonElement decoded = MiraJSONUtils.parseJsonElement(value.getAsString());
            return decoded != null ? decoded : value;
        }
        return value;
    }

    private static @Nullable String getStringAttribute(JsonObject span, String name) {
        JsonElement value = getAttribute(span, name);
        // A decoded value that is not a primitive, such as an object, gives null.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    private static void putIfNotBlank(JsonObject target, String name, @Nullable String value) {
        if (StringUtils.isNotBlank(value)) {
            target.addProperty(name, value);
        }
    }

    /**
     * Accepts a null parent object, so lookups can be chained without null checks; a member that
     * is not an object also gives null.
     */
    private static @Nullable JsonObject getObject(@Nullable JsonObject object, String name) {
        JsonElement value = object == null ? null : object.get(name);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }
}
