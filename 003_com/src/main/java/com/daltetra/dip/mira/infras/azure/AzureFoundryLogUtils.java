/*
 * Turns rows from Azure Monitor log queries into typed maps, and turns GenAI span properties into
 * normalized JSON for inputs, outputs, token usage, attributes and finish reasons. readRowValues
 * converts each cell by its column type, and the typed getters read values back from that map,
 * returning null when the stored type does not match. The message builders walk nested arrays and
 * objects through appendAsMessages, toCanonicalMessage, collectToolCalls and collectToolOutputs.
 * Their result is canonical messages with role, text, toolCalls and toolOutputs. selectRootSpan
 * and isFailedRunRootSpan work on lists of AzureFoundrySpan. The methods are static and keep no
 * state; the two constant tables tie stored content columns to property keys.
 */
package com.daltetra.dip.mira.infras.azure;

import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsColumnType;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTableCell;
import com.daltetra.dss.shadelibazure.com.azure.monitor.query.models.LogsTableRow;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

final class AzureFoundryLogUtils {
    /**
     * Prefix that marks a property value as a pointer to content held elsewhere, not the content
     * itself; hasUnresolvedGenAIContentPointers looks for it.
     */
    private static final String GEN_AI_CONTENT_POINTER_PREFIX = "AppGenAIContent:";
    /**
     * Maps each row column that may hold resolved GenAI content to the property key whose value
     * may hold the matching pointer. Map.of builds an immutable map with unspecified iteration
     * order, so nothing here may rely on the order of entries.
     */
    static final Map<String, String> GEN_AI_CONTENT_COLUMNS = Map.of(
            "DkuInputMessages", "gen_ai.input.messages",
            "DkuOutputMessages", "gen_ai.output.messages",
            "DkuSystemInstructions", "gen_ai.system_instructions",
            "DkuToolDefinitions", "gen_ai.tool.definitions",
            "DkuToolCallArguments", "gen_ai.tool.call.arguments",
            "DkuToolCallResult", "gen_ai.tool.call.result",
            "DkuEvaluationExplanation", "gen_ai.evaluation.explanation");
    /**
     * Property keys that buildAttributesFromProperties leaves out of the generic attribute copy:
     * message content, token usage, finish reasons, model names and conversation, response and
     * user ids.
     */
    static final Set<String> PROPERTY_KEYS_HANDLED_SEPARATELY = Set.of(
            "gen_ai.input.messages",
            "gen_ai.output.messages",
            "gen_ai.usage.input_tokens",
            "gen_ai.usage.output_tokens",
            "gen_ai.usage.cached_tokens",
            "gen_ai.usage.cache_read.input_tokens",
            "gen_ai.response.finish_reasons",
            "gen_ai.request.model",
            "gen_ai.response.model",
            "gen_ai.response.id",
            "gen_ai.conversation.id",
            "conversation.id",
            "user.id");

    /**
     * Private constructor so the class cannot be instantiated; it only holds static helpers.
     */
    private AzureFoundryLogUtils() {
    }

    /**
     * Keys the map by column name in cell order, with each value converted by convertCellValue. A
     * null row or null cell list gives an empty map, and null cells are skipped. If two cells
     * share a column name, the later value replaces the earlier one.
     */
    static Map<String, Object> readRowValues(LogsTableRow row) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (row == null || row.getRow() == null) {
            return values;
        }
        for (LogsTableCell cell : row.getRow()) {
            if (cell == null) {
                continue;
            }
            values.put(cell.getColumnName(), convertCellValue(cell));
        }
        return values;
    }

    /**
     * Stops at the first row with a pointer but no resolved content. Each row is converted again
     * with readRowValues. The list itself must not be null.
     */
    static boolean hasUnresolvedGenAIContentPointers(List<LogsTableRow> rows) {
        for (LogsTableRow row : rows) {
            if (hasUnresolvedGenAIContentPointers(readRowValues(row))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: Properties holds {"gen_ai.input.messages":"AppGenAIContent:…"} and DkuInputMessages
     * is blank, so the result is true. If that column has any non-blank text, the pointer counts
     * as resolved. When Properties is absent or parseJsonObject yields null, the result is false.
     */
    static boolean hasUnresolvedGenAIContentPointers(Map<String, Object> values) {
        JsonObject properties = MiraJSONUtils.parseJsonObject(getString(values, "Properties"));
        if (properties == null) {
            return false;
        }
        for (Map.Entry<String, String> contentColumn : GEN_AI_CONTENT_COLUMNS.entrySet()) {
            String propertyValue = getStringProperty(properties, contentColumn.getValue());
            if (StringUtils.startsWith(propertyValue, GEN_AI_CONTENT_POINTER_PREFIX)
                    && StringUtils.isBlank(getString(values, contentColumn.getKey()))) {
                return true;
            }
        }
        return false;
    }

    static String getString(Map<String, Object> values, String key) {
        // String.valueOf turns numbers, booleans and date-times into their text form. A missing
        // key or a null value gives null.
        Object value = values.get(key);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * The typed getters never convert from text. A date-time is returned only when the cell came
     * from a DATETIME column; anything else gives null.
     */
    static OffsetDateTime getDateTime(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value instanceof OffsetDateTime ? (OffsetDateTime) value : null;
    }

    static Double getDouble(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value instanceof Double) {
            return (Double) value;
        }
        // Any Number is widened, so an Integer from an INT column, such as 42, comes back as 42.0.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return null;
    }

    static Long getLong(Map<String, Object> values, String key) {
        Object value = values.get(key);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Number) {
            // longValue truncates, so a REAL value of 3.9 comes back as 3.
            return ((Number) value).longValue();
        }
        return null;
    }

    static Double sanitizeDouble(Double value) {
        // Callers only ever get a finite number or null, never NaN or an infinity.
        if (value == null || value.isNaN() || value.isInfinite()) {
            return null;
        }
        return value;
    }

    static Boolean getBoolean(Map<String, Object> values, String key) {
        Object value = values.get(key);
        return value instanceof Boolean ? (Boolean) value : null;
    }

    /**
     * Returns the first argument that is not null, empty or whitespace-only, unchanged and
     * untrimmed. Example: (" ", null, "a") gives "a". It gives null when every argument is blank
     * or the array itself is null.
     */
    static String firstNonBlank(String... values) {
        if (values == null) {
            return null;
        }
        for (String value : values) {
            if (StringUtils.isNotBlank(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Escapes backslashes and doubles single quotes for use inside a single-quoted KQL literal. For
     * example "it's" becomes "it''s" and "a\\b" becomes "a\\\\b".
     */
    static String escapeKqlString(String value) {
        // A null value passes through as null.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Returns the trimmed, normalized text of a primitive value, so a number comes back as its
     * digits. A missing key, a JSON null, a blank key, an object or array value, or text that is
     * blank after trimming all give null.
     */
    static String getStringProperty(JsonObject object, String key) {
        if (object == null || StringUtils.isBlank(key) || !object.has(key) || object.get(key).isJsonNull()) {
            return null;
        }
        JsonElement value = object.get(key);
        return value.isJsonPrimitive() ? StringUtils.trimToNull(MiraJSONUtils.normalizeNestedString(value.getAsString())) : null;
    }

    /**
     * Works in two passes: first it gathers the ids of all spans, then it keeps the span with the
     * lowest priority. Ties go to compareRootCandidates. Example: A has no parent and B has parent
     * A. A gets priority 0 and B gets 1, so A is chosen. If every parent is known, as in a cycle,
     * the earliest-starting span still wins. A null or empty list, or one holding only nulls,
     * gives null.
     */
    static AzureFoundrySpan selectRootSpan(List<AzureFoundrySpan> spans) {
        if (spans == null || spans.isEmpty()) {
            return null;
        }
        // Blank ids are never added, so a span whose parent id is null or blank always counts as
        // parentless in getRootPriority.
        Set<String> knownSpanIds = new LinkedHashSet<>();
        for (AzureFoundrySpan span : spans) {
            if (span != null && StringUtils.isNotBlank(span.id)) {
                knownSpanIds.add(span.id);
            }
        }
        AzureFoundrySpan selectedRoot = null;
        int selectedPriority = Integer.MAX_VALUE;
        for (AzureFoundrySpan span : spans) {
            if (span == null) {
                continue;
            }
            int candidatePriority = getRootPriority(span, knownSpanIds);
            // The first non-null span is always taken. A later span replaces it only when it ranks
            // strictly better.
            if (selectedRoot == null || candidatePriority < selectedPriority
                    || (candidatePriority == selectedPriority && compareRootCandidates(span, selectedRoot) < 0)) {
                selectedRoot = span;
                selectedPriority = candidatePriority;
            }
        }
        return selectedRoot;
    }

    static boolean isFailedRunRootSpan(AzureFoundrySpan rootSpan) {
        if (rootSpan == null) {
            return false;
        }
        // Only an explicit false counts here; a null success flag falls through to the other
        // checks.
        if (Boolean.FALSE.equals(rootSpan.success)) {
            return true;
        }
        // A null properties object makes each getStringProperty call return null, so these checks
        // do not fire.
        if (StringUtils.isNotBlank(getStringProperty(rootSpan.properties, "error.type"))
                || StringUtils.isNotBlank(getStringProperty(rootSpan.properties, "error.message"))
                || StringUtils.isNotBlank(getStringProperty(rootSpan.properties, "errorMessage"))
                || StringUtils.isNotBlank(getStringProperty(rootSpan.properties, "exception.message"))) {
            return true;
        }
        return isFailureResultCode(rootSpan.resultCode);
    }

    // Numeric codes count as failures from 400 upwards; otherwise known failure keywords are matched
    static boolean isFailureResultCode(String resultCode) {
        String trimmedResultCode = StringUtils.trimToNull(resultCode);
        if (trimmedResultCode == null) {
            return false;
        }
        try {
            // Example: "429" and "500" give true, while "200" and "-1" give false. Text outside
            // the int range, such as "99999999999", throws NumberFormatException and is then
            // checked against the keywords instead.
            return Integer.parseInt(trimmedResultCode) >= 400;
        } catch (NumberFormatException e) {
            // Matching ignores case, so "Timeout" and "CANCELED" both count as failures. Any other
            // text counts as success.
            return switch (StringUtils.lowerCase(trimmedResultCode)) {
                case "error", "failed", "failure", "exception", "timeout", "timed_out", "cancelled", "canceled", "throttled",
                        "rate_limited", "rate_limit", "unavailable", "content_filter" -> true;
                default -> false;
            };
        }
    }

    static Long computeDurationMs(OffsetDateTime begin, OffsetDateTime end) {
        if (begin == null || end == null) {
            return null;
        }
        // A negative span is clamped to zero. Example: begin at 10:00:01 and end at 10:00:00 gives
        // 0, not -1000.
        return Math.max(0L, Duration.between(begin, end).toMillis());
    }

    static void addString(JsonObject object, String key, String value) {
        // A blank string is left out rather than written as an empty property.
        if (StringUtils.isNotBlank(value)) {
            object.addProperty(key, value);
        }
    }

    static void addBoolean(JsonObject object, String key, Boolean value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    /**
     * Builds the inputs object with no default role, so each message keeps only the role it
     * carried. The result is null when no message could be extracted.
     */
    static JsonObject buildInputsFromMessages(JsonElement rawMessages) {
        JsonArray messages = extractMessages(rawMessages, null);
        if (messages.isEmpty()) {
            return null;
        }
        JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    static JsonObject buildOutputsFromMessages(JsonElement rawMessages) {
        // Because the default role is "assistant", any message without a role counts as an
        // assistant message.
        JsonArray messages = extractMessages(rawMessages, "assistant");
        if (messages.isEmpty()) {
            return null;
        }
        JsonObject selected = null;
        // Keeps the last assistant message. If there is none, it keeps the first message of any
        // role. Example: [user, assistant1, assistant2] selects assistant2; [user, tool] selects
        // user.
        for (JsonElement element : messages) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject candidate = element.getAsJsonObject();
            if (StringUtils.equals(MiraJSONUtils.getNormalizedString(candidate, "role"), "assistant")) {
                selected = candidate;
            } else if (selected == null) {
                selected = candidate;
            }
        }
        if (selected == null) {
            return null;
        }
        JsonObject outputs = new JsonObject();
        String text = StringUtils.trimToNull(MiraJSONUtils.getNormalizedString(selected, "text"));
        if (StringUtils.isBlank(text)) {
            // When the selected message has no text, the text of every message is joined with
            // blank lines instead.
            text = flattenMessages(messages);
        }
        addString(outputs, "text", text);
        // Tool calls come only from the selected message, as a deep copy.
        if (selected.has("toolCalls") && selected.get("toolCalls").isJsonArray() && !selected.getAsJsonArray("toolCalls").isEmpty()) {
            outputs.add("toolCalls", selected.getAsJsonArray("toolCalls").deepCopy());
        }
        // When there is neither text nor tool calls, the whole message list is kept so the output
        // is not empty.
        if (outputs.size() == 0) {
            outputs.add("messages", messages.deepCopy());
        }
        return outputs;
    }

    static JsonObject buildUsageMetadata(JsonObject properties, JsonObject measurements) {
        JsonObject usageMetadata = new JsonObject();
        // Several source keys feed the same target name, with properties read before measurements
        // in the order written. Which value remains when more than one is present is decided by
        // copyInteger.
        MiraJSONUtils.copyInteger(properties, usageMetadata, "gen_ai.usage.input_tokens", "promptTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "gen_ai.usage.output_tokens", "completionTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "gen_ai.usage.cached_tokens", "cachedTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "gen_ai.usage.cache_read.input_tokens", "cachedTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "llm.token_count.prompt", "promptTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "llm.token_count.completion", "completionTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "llm.token_count.total", "totalTokens");
        MiraJSONUtils.copyInteger(properties, usageMetadata, "llm.token_count.prompt_details.cache_read", "cachedTokens");
        MiraJSONUtils.copyInteger(measurements, usageMetadata, "gen_ai.usage.input_tokens", "promptTokens");
        MiraJSONUtils.copyInteger(measurements, usageMetadata, "gen_ai.usage.output_tokens", "completionTokens");
        MiraJSONUtils.copyInteger(measurements, usageMetadata, "gen_ai.usage.cached_tokens", "cachedTokens");
        MiraJSONUtils.copyInteger(measurements, usageMetadata, "gen_ai.usage.cache_read.input_tokens", "cachedTokens");
        // A total is derived only when none was given. Example: promptTokens 120 and
        // completionTokens 30 give totalTokens 150. An object with no fields comes back as null.
        if (!usageMetadata.has("totalTokens")
                && usageMetadata.has("promptTokens")
                && usageMetadata.has("completionTokens")) {
            usageMetadata.addProperty("totalTokens", usageMetadata.get("promptTokens").getAsLong()
                    + usageMetadata.get("completionTokens").getAsLong());
        }
        return usageMetadata.size() > 0 ? usageMetadata : null;
    }

    /**
     * Rebuilds messages from flattened keys such as prefix + "1.message.content". TreeMap keeps
     * indexes in numeric order, so index 10 sorts after 2, and gaps in the numbering are simply
     * skipped.
     */
    static JsonArray buildOpenInferenceMessages(JsonObject properties, String prefix) {
        Map<Integer, JsonObject> messages = new TreeMap<>();
        Map<Integer, Map<Integer, JsonObject>> toolCallsByMessage = new TreeMap<>();
        Map<Integer, Map<Integer, JsonObject>> partsByMessage = new TreeMap<>();
        if (properties == null) {
            return new JsonArray();
        }
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            if (!StringUtils.startsWith(entry.getKey(), prefix)) {
                continue;
            }
            // StringUtils.split drops empty tokens. Example: prefix "p." and key
            // "p.1.message.tool_calls.0.tool_call.id" give
            // ["1","message","tool_calls","0","tool_call","id"].
            String[] path = StringUtils.split(StringUtils.removeStart(entry.getKey(), prefix), '.');
            // isNumeric accepts digits only, so a key with a negative or missing index is ignored.
            if (path == null || path.length < 3 || !StringUtils.isNumeric(path[0]) || !StringUtils.equals(path[1], "message")) {
                continue;
            }
            int messageIndex = Integer.parseInt(path[0]);
            // The message is created before its field is checked, so a key with an unrecognized
            // field still produces a message, possibly an empty object.
            JsonObject message = messages.computeIfAbsent(messageIndex, ignored -> new JsonObject());
            JsonElement value = entry.getValue();
            if (path.length == 3) {
                switch (path[2]) {
                    case "role" -> message.add("role", value.deepCopy());
                    case "content" -> message.add("content", value.deepCopy());
                    case "tool_call_id" -> message.add("tool_call_id", value.deepCopy());
                    case "name" -> message.add("name", value.deepCopy());
                    default -> {
                    }
                }
            } else if (path.length >= 6 && StringUtils.equals(path[2], "tool_calls") && StringUtils.isNumeric(path[3])
                    && StringUtils.equals(path[4], "tool_call")) {
                JsonObject toolCall = toolCallsByMessage
                        .computeIfAbsent(messageIndex, ignored -> new TreeMap<>())
                        .computeIfAbsent(Integer.parseInt(path[3]), ignored -> new JsonObject());
                if (path.length == 6 && StringUtils.equals(path[5], "id")) {
                    toolCall.add("id", value.deepCopy());
                } else if (path.length == 7 && StringUtils.equals(path[5], "function")) {
                    // Function fields arrive as separate keys, so each new field is merged into
                    // the object already built for that call.
                    JsonObject function = toolCall.has("function") ? toolCall.getAsJsonObject("function") : new JsonObject();
                    function.add(path[6], value.deepCopy());
                    toolCall.add("function", function);
                }
            } else if (path.length >= 6 && StringUtils.equals(path[2], "contents") && StringUtils.isNumeric(path[3])) {
                JsonObject part = partsByMessage
                        .computeIfAbsent(messageIndex, ignored -> new TreeMap<>())
                        .computeIfAbsent(Integer.parseInt(path[3]), ignored -> new JsonObject());
                if (path.length == 6 && StringUtils.equals(path[4], "message_content")) {
                    if (StringUtils.equals(path[5], "type")) {
                        String type = MiraJSONUtils.getNormalizedString(properties, entry.getKey());
                        // "tool_use" is renamed to "tool_call" so the filter below treats it like
                        // any other tool call part.
                        part.addProperty("type", StringUtils.equals(type, "tool_use") ? "tool_call" : type);
                    } else if (StringUtils.equals(path[5], "text")) {
                        part.add("content", value.deepCopy());
                    }
                } else if (StringUtils.equals(path[4], "tool_call")) {
                    if (path.length == 6 && StringUtils.equals(path[5], "id")) {
                        part.add("id", value.deepCopy());
                    } else if (path.length == 7 && StringUtils.equals(path[5], "function")) {
                        part.add(path[6], value.deepCopy());
                    }
                }
            }
        }
        JsonArray result = new JsonArray();
        // Messages are assembled in index order. Tool calls from the same index are attached as
        // tool_calls.
        for (Map.Entry<Integer, JsonObject> entry : messages.entrySet()) {
            Map<Integer, JsonObject> toolCalls = toolCallsByMessage.get(entry.getKey());
            if (toolCalls != null && !toolCalls.isEmpty()) {
                JsonArray calls = new JsonArray();
                toolCalls.values().forEach(calls::add);
                entry.getValue().add("tool_calls", calls);
            }
            Map<Integer, JsonObject> messageParts = partsByMessage.get(entry.getKey());
            if (messageParts != null && !messageParts.isEmpty()) {
                JsonArray parts = new JsonArray();
                for (JsonObject part : messageParts.values()) {
                    // When a message already has tool_calls, its parts of type tool_call are
                    // dropped. If that leaves no parts, the parts field is omitted.
                    if (toolCalls != null && !toolCalls.isEmpty() && StringUtils.equals(MiraJSONUtils.getNormalizedString(part, "type"), "tool_call")) {
                        continue;
                    }
                    parts.add(part);
                }
                if (!parts.isEmpty()) {
                    entry.getValue().add("parts", parts);
                }
            }
            result.add(entry.getValue());
        }
        return result;
    }

    static void addFinishReasons(LinkedHashSet<String> target, String rawValue) {
        // The raw text is parsed first, so a JSON-encoded array or object is walked rather than
        // stored as one string.
        appendFinishReasons(target, MiraJSONUtils.parseNestedPayload(rawValue));
    }

    /**
     * Flattens arrays. From objects it takes only the finish_reason, finishReason and
     * finish_reasons fields. Non-string primitives are stored as JSON text. The LinkedHashSet
     * drops duplicates and keeps the order each value was first seen. Example:
     * ["stop",{"finish_reason":"stop"},"length"] adds stop, then length.
     */
    static void appendFinishReasons(LinkedHashSet<String> target, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                appendFinishReasons(target, child);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            appendFinishReasons(target, object.get("finish_reason"));
            appendFinishReasons(target, object.get("finishReason"));
            appendFinishReasons(target, object.get("finish_reasons"));
        } else {
            String value = element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                    ? MiraJSONUtils.normalizeNestedString(element.getAsString())
                    : JSON.json(element);
            if (StringUtils.isNotBlank(value)) {
                target.add(value);
            }
        }
    }

    /**
     * Copies every property except the keys in PROPERTY_KEYS_HANDLED_SEPARATELY and null values.
     * Non-string values are deep-copied as they are.
     */
    static JsonObject buildAttributesFromProperties(JsonObject properties) {
        JsonObject attributes = new JsonObject();
        if (properties == null) {
            return attributes;
        }
        for (Map.Entry<String, JsonElement> entry : properties.entrySet()) {
            if (PROPERTY_KEYS_HANDLED_SEPARATELY.contains(entry.getKey())) {
                continue;
            }
            JsonElement value = entry.getValue();
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
                // A string that parses to an object or array is stored as that structure. A string
                // that parses to a primitive, such as "5", stays a normalized string and is not
                // turned into a number.
                if (parsed != null && !parsed.isJsonPrimitive()) {
                    attributes.add(entry.getKey(), parsed);
                } else {
                    attributes.addProperty(entry.getKey(), MiraJSONUtils.normalizeNestedString(value.getAsString()));
                }
            } else {
                attributes.add(entry.getKey(), value.deepCopy());
            }
        }
        return attributes;
    }

    private static Object convertCellValue(LogsTableCell cell) {
        // A cell with no column type yields null even if it holds a value. Dynamic values are
        // stored as their string form, and any type not listed here is read as a string.
        if (cell.getColumnType() == null) {
            return null;
        }
        LogsColumnType type = cell.getColumnType();
        if (LogsColumnType.DATETIME.equals(type)) {
            return cell.getValueAsDateTime();
        }
        if (LogsColumnType.BOOL.equals(type)) {
            return cell.getValueAsBoolean();
        }
        if (LogsColumnType.INT.equals(type)) {
            return cell.getValueAsInteger();
        }
        if (LogsColumnType.LONG.equals(type)) {
            return cell.getValueAsLong();
        }
        if (LogsColumnType.REAL.equals(type)) {
            return cell.getValueAsDouble();
        }
        if (LogsColumnType.DYNAMIC.equals(type)) {
            return cell.getValueAsDynamic() == null ? null : cell.getValueAsDynamic().toString();
        }
        return cell.getValueAsString();
    }

    /**
     * The default role is applied only to messages that carry no role of their own.
     */
    private static JsonArray extractMessages(JsonElement rawValue, String defaultRole) {
        JsonArray messages = new JsonArray();
        appendAsMessages(messages, rawValue, defaultRole);
        return messages;
    }

    private static String flattenMessages(JsonArray messages) {
        List<String> texts = new ArrayList<>();
        for (JsonElement element : messages) {
            if (!element.isJsonObject()) {
                continue;
            }
            String text = MiraJSONUtils.getNormalizedString(element.getAsJsonObject(), "text");
            if (StringUtils.isNotBlank(text)) {
                texts.add(text);
            }
        }
        // Texts are joined with a blank line between them. The result is null when no message has
        // text.
        return StringUtils.trimToNull(StringUtils.join(texts, "\n\n"));
    }

    /**
     * Arrays are flattened, a wrapper {"messages":[...]} is unwrapped, and objects are made
     * canonical. Any other scalar becomes a text message. Example: "hi" with default role
     * assistant gives {"role":"assistant","text":"hi"}; with a null default role it gives
     * {"text":"hi"}.
     */
    private static void appendAsMessages(JsonArray target, JsonElement source, String defaultRole) {
        if (source == null || source.isJsonNull()) {
            return;
        }
        if (source.isJsonArray()) {
            for (JsonElement element : source.getAsJsonArray()) {
                appendAsMessages(target, element, defaultRole);
            }
            return;
        }
        if (source.isJsonObject()) {
            JsonObject object = source.getAsJsonObject();
            if (object.has("messages") && object.get("messages").isJsonArray()) {
                appendAsMessages(target, object.get("messages"), defaultRole);
                return;
            }
            JsonObject message = toCanonicalMessage(object, defaultRole);
            if (message != null && message.size() > 0) {
                target.add(message);
            }
            return;
        }
        String normalized = source.isJsonPrimitive() && source.getAsJsonPrimitive().isString()
                ? MiraJSONUtils.normalizeNestedString(source.getAsString())
                : JSON.json(source);
        if (StringUtils.isBlank(normalized)) {
            return;
        }
        JsonObject message = new JsonObject();
        addString(message, "role", defaultRole);
        message.addProperty("text", normalized);
        target.add(message);
    }

    /**
     * Builds role, text, toolCalls and toolOutputs. When a default role is given, the role alone
     * makes the message non-empty, so the raw-copy fallback below applies only when there is no
     * default role.
     */
    private static JsonObject toCanonicalMessage(JsonObject rawMessage, String defaultRole) {
        if (rawMessage == null) {
            return null;
        }
        JsonObject message = new JsonObject();
        addString(message, "role", firstNonBlank(MiraJSONUtils.getNormalizedString(rawMessage, "role"), defaultRole));
        String text = extractMessageText(rawMessage);
        if (StringUtils.isNotBlank(text)) {
            message.addProperty("text", text);
        }
        JsonArray toolCalls = extractToolCalls(rawMessage);
        if (toolCalls.size() > 0) {
            message.add("toolCalls", toolCalls);
        }
        JsonArray toolOutputs = new JsonArray();
        collectToolOutputs(toolOutputs, rawMessage);
        if (toolOutputs.size() > 0) {
            message.add("toolOutputs", toolOutputs);
        }
        // When nothing was recognized, a copy of the raw object is kept so unfamiliar shapes are
        // not lost.
        if (message.size() == 0 && rawMessage.size() > 0) {
            return rawMessage.deepCopy();
        }
        return message.size() > 0 ? message : null;
    }

    /**
     * The text and content fields go through addTextPart, so an array or object in content becomes
     * its JSON text. Parts, by contrast, are walked one by one and tool parts are skipped.
     */
    private static String extractMessageText(JsonObject rawMessage) {
        if (rawMessage == null) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        addTextPart(parts, rawMessage.get("text"));
        addTextPart(parts, rawMessage.get("content"));
        collectPartTexts(parts, rawMessage.get("parts"));
        return StringUtils.trimToNull(StringUtils.join(parts, "\n\n"));
    }

    /**
     * Nested arrays are flattened. From each part object it takes the text, content and value
     * fields, and a scalar part is added as it is.
     */
    private static void collectPartTexts(List<String> target, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectPartTexts(target, child);
            }
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            String type = MiraJSONUtils.getNormalizedString(object, "type");
            // Tool call and tool result parts carry no message text
            if (StringUtils.equals(type, "tool_call")
                    || StringUtils.equals(type, "function_call")
                    || StringUtils.equals(type, "tool_call_response")
                    || StringUtils.equals(type, "tool_result")
                    || StringUtils.equals(type, "function_call_output")) {
                return;
            }
            addTextPart(target, object.get("text"));
            addTextPart(target, object.get("content"));
            addTextPart(target, object.get("value"));
        } else {
            addTextPart(target, element);
        }
    }

    private static void addTextPart(List<String> target, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        // Strings are normalized, and any other element is serialized as JSON text. Blank results
        // are dropped.
        String text = element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()
                ? MiraJSONUtils.normalizeNestedString(element.getAsString())
                : JSON.json(element);
        if (StringUtils.isNotBlank(text)) {
            target.add(text);
        }
    }

    private static JsonArray extractToolCalls(JsonObject rawMessage) {
        JsonArray toolCalls = new JsonArray();
        collectToolCalls(toolCalls, rawMessage);
        return toolCalls;
    }

    /**
     * An object counts as a tool call by its type or by having a function, toolName or tool_name
     * field. It is copied whole and not searched further. Any other object is searched under
     * toolCalls, tool_calls, parts, content and output. Scalars are ignored.
     */
    private static void collectToolCalls(JsonArray target, JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectToolCalls(target, child);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String type = MiraJSONUtils.getNormalizedString(object, "type");
        boolean isToolCall = StringUtils.equals(type, "tool_call")
                || StringUtils.equals(type, "function_call")
                || object.has("function")
                || object.has("toolName")
                || object.has("tool_name");
        if (isToolCall) {
            target.add(object.deepCopy());
            return;
        }
        collectToolCalls(target, object.get("toolCalls"));
        collectToolCalls(target, object.get("tool_calls"));
        collectToolCalls(target, object.get("parts"));
        collectToolCalls(target, object.get("content"));
        collectToolCalls(target, object.get("output"));
    }

    /**
     * The search starts outside any toolOutputs container.
     */
    private static void collectToolOutputs(JsonArray target, JsonElement element) {
        collectToolOutputs(target, element, false);
    }

    /**
     * The flag is true under toolOutputs or tool_outputs, where any object with a call id counts
     * as an output. The call id is the first non-blank of callId, call_id, tool_call_id and id.
     * Example: {"role":"tool","tool_call_id":"c1","content":"42"} gives
     * {"callId":"c1","output":"42"}.
     */
    private static void collectToolOutputs(JsonArray target, JsonElement element, boolean inToolOutputs) {
        if (element == null || element.isJsonNull()) {
            return;
        }
        if (element.isJsonArray()) {
            for (JsonElement child : element.getAsJsonArray()) {
                collectToolOutputs(target, child, inToolOutputs);
            }
            return;
        }
        if (!element.isJsonObject()) {
            return;
        }
        JsonObject object = element.getAsJsonObject();
        String type = MiraJSONUtils.getNormalizedString(object, "type");
        String callId = firstNonBlank(
                MiraJSONUtils.getNormalizedString(object, "callId"),
                MiraJSONUtils.getNormalizedString(object, "call_id"),
                MiraJSONUtils.getNormalizedString(object, "tool_call_id"),
                MiraJSONUtils.getNormalizedString(object, "id"));
        boolean isToolOutput = (inToolOutputs && StringUtils.isNotBlank(callId))
                || StringUtils.equals(type, "tool_call_response")
                || StringUtils.equals(type, "tool_result")
                || StringUtils.equals(type, "function_call_output")
                || (StringUtils.equals(MiraJSONUtils.getNormalizedString(object, "role"), "tool") && StringUtils.isNotBlank(callId))
                || (StringUtils.isNotBlank(callId) && (object.has("result") || object.has("output")));
        if (isToolOutput) {
            JsonObject normalized = new JsonObject();
            addString(normalized, "callId", callId);
            // The output is the first field present among result, response, output, content and
            // text. A JSON null there leaves output unset.
            JsonElement output = object.get("result");
            if (output == null) {
                output = object.get("response");
            }
            if (output == null) {
                output = object.get("output");
            }
            if (output == null) {
                output = object.get("content");
            }
            if (output == null) {
                output = object.get("text");
            }
            if (output != null && !output.isJsonNull()) {
                normalized.add("output", output.deepCopy());
            }
            // Only a non-empty object is added; one with neither call id nor output is dropped,
            // and its children are not searched.
            if (normalized.size() > 0) {
                target.add(normalized);
            }
            return;
        }
        collectToolOutputs(target, object.get("toolOutputs"), true);
        collectToolOutputs(target, object.get("tool_outputs"), true);
        // The flag is reset to false for parts, content and output, so objects in these fields
        // need an explicit tool marker to count.
        collectToolOutputs(target, object.get("parts"));
        collectToolOutputs(target, object.get("content"));
        collectToolOutputs(target, object.get("output"));
    }

    // Spans whose parent is not among the known spans are preferred as root (lower value wins)
    private static int getRootPriority(AzureFoundrySpan span, Set<String> knownSpanIds) {
        // A null or blank parent id is never in the set, so such a span gets priority 0.
        if (!knownSpanIds.contains(span.parentId)) {
            return 0;
        }
        return 1;
    }

    /**
     * Ordering puts a span with a start time before one without, then the earlier start first,
     * then id, then name, each compared as text with null read as "". Example: two roots starting
     * at the same time with ids "a" and "b" make "a" win. It returns 0 only when all of these are
     * equal.
     */
    private static int compareRootCandidates(AzureFoundrySpan left, AzureFoundrySpan right) {
        OffsetDateTime leftStart = left.startTime;
        OffsetDateTime rightStart = right.startTime;
        if (leftStart == null && rightStart != null) {
            return 1;
        }
        if (leftStart != null && rightStart == null) {
            return -1;
        }
        if (leftStart != null) {
            int startTimeComparison = leftStart.compareTo(rightStart);
            if (startTimeComparison != 0) {
                return startTimeComparison;
            }
        }
        int idComparison = StringUtils.defaultString(left.id).compareTo(StringUtils.defaultString(right.id));
        if (idComparison != 0) {
            return idComparison;
        }
        return StringUtils.defaultString(left.name).compareTo(StringUtils.defaultString(right.name));
    }
}
