/*
 * Turns the rows of one conversation, one row per turn, into a single output row. It checks the
 * input schema and derives the output schema, merges each turn's input and output messages into
 * one list without duplicates, collects the remaining columns as per-turn JSON arrays, and nests
 * each turn's trace under one root span. Params pass through sanitizeParams for defaults and
 * adaptParamsToInputSchema for alternate column names, and both change the params object in place.
 * Messages flow through parseMessages, canonicalizeMessage, filterMessages and then mergeMessages.
 * The first row supplies grouping values and the begin time, and the last row supplies the end
 * time.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless helper with only constants and static methods; the private constructor blocks
 * instantiation.
 */
public final class ConversationReassemblerRecipeSupport {
    static final String RECIPE_TYPE = "agentmgmt_conversation_reassembler";
    static final String OUTPUT_MESSAGES_COLUMN = "messages";
    static final String OUTPUT_TRACE_COLUMN = "dku_trace";
    static final String OUTPUT_BEGIN_TIME_COLUMN = "begin_time";
    static final String OUTPUT_END_TIME_COLUMN = "end_time";
    static final String ROOT_TRACE_NAME = "AGENT_MULTITURN_CONVERSATION";
    static final String TURN_TRACE_NAME = "AGENT_TURN";

    private static final String TOOL_CALLS_FIELD = "toolCalls";
    /**
     * These must exist in the input schema. In the output they come after whichever optional
     * grouping columns are present.
     */
    private static final List<String> REQUIRED_GROUPING_COLUMNS = List.of("user", "conversation_id");
    private static final List<String> OPTIONAL_GROUPING_COLUMNS = List.of("infra_id", "infra_name", "agent_id");
    /**
     * Non-text message fields. They feed structuredSignature for duplicate matching and decide
     * whether an assistant message carries more than tool calls.
     */
    private static final List<String> STRUCTURED_MESSAGE_FIELDS = List.of(
        TOOL_CALLS_FIELD,
        "toolOutputs",
        "toolValidationRequests",
        "toolValidationResponses",
        "memoryFragment",
        "parts"
    );

    private ConversationReassemblerRecipeSupport() {
    }

    /**
     * Returns the same object when params is non-null and fills blank values in place; null gives
     * fresh defaults. Running it again changes nothing, which is why every entry point can call it
     * without harm. removeToolCallOnlyAssistantMessages defaults to TRUE.
     */
    static ConversationReassemblerRecipePayloadParams sanitizeParams(ConversationReassemblerRecipePayloadParams params) {
        ConversationReassemblerRecipePayloadParams sanitized = params == null ? new ConversationReassemblerRecipePayloadParams() : params;
        sanitized.beginTimeColumn = StringUtils.defaultIfBlank(sanitized.beginTimeColumn, "begin_time");
        sanitized.endTimeColumn = StringUtils.defaultIfBlank(sanitized.endTimeColumn, "end_time");
        sanitized.cleanInputColumn = StringUtils.defaultIfBlank(sanitized.cleanInputColumn, "clean_input");
        sanitized.cleanOutputColumn = StringUtils.defaultIfBlank(sanitized.cleanOutputColumn, "clean_output");
        sanitized.traceColumn = StringUtils.defaultIfBlank(sanitized.traceColumn, "dku_trace");
        sanitized.removeToolCallOnlyAssistantMessages = sanitized.removeToolCallOnlyAssistantMessages == null
            ? Boolean.TRUE
            : sanitized.removeToolCallOnlyAssistantMessages;
        return sanitized;
    }

    /**
     * Adapts first so that alternate names such as input_messages are the ones checked. Throws
     * IllegalArgumentException naming the first missing column. It reads column names directly, so
     * params should already be sanitized.
     */
    static void validateInputSchema(Schema inputSchema, ConversationReassemblerRecipePayloadParams params) {
        adaptParamsToInputSchema(inputSchema, params);
        for (String requiredColumn : REQUIRED_GROUPING_COLUMNS) {
            requireColumn(inputSchema, requiredColumn, "Missing required grouping column");
        }
        requireColumn(inputSchema, params.beginTimeColumn, "Missing begin-time column");
        requireColumn(inputSchema, params.endTimeColumn, "Missing end-time column");
        requireColumn(inputSchema, params.cleanInputColumn, "Missing clean-input column");
        requireColumn(inputSchema, params.cleanOutputColumn, "Missing clean-output column");
        requireColumn(inputSchema, params.traceColumn, "Missing trace column");
    }

    /**
     * Output column order is: optional grouping columns present, user, conversation_id,
     * begin_time, end_time, messages, dku_trace, then every aggregated column as a string. For
     * example, an input of user, conversation_id, ts, te, clean_input, clean_output, dku_trace,
     * score with begin and end columns ts and te yields user, conversation_id, begin_time,
     * end_time, messages, dku_trace, score.
     */
    public static Schema computeOutputSchema(Schema inputSchema, ConversationReassemblerRecipePayloadParams rawParams) {
        ConversationReassemblerRecipePayloadParams params = sanitizeParams(rawParams);
        adaptParamsToInputSchema(inputSchema, params);
        validateInputSchema(inputSchema, params);
        Schema outputSchema = new Schema();
        // Grouping columns keep their input type. Begin and end columns keep their type but are
        // renamed to the fixed output names.
        for (String groupingColumn : getGroupingColumns(inputSchema)) {
            outputSchema.addColumn(new SchemaColumn(inputSchema.getColumn(groupingColumn)));
        }
        outputSchema.addColumn(SchemaColumn.copyWithNewName(OUTPUT_BEGIN_TIME_COLUMN, inputSchema.getColumn(params.beginTimeColumn)));
        outputSchema.addColumn(SchemaColumn.copyWithNewName(OUTPUT_END_TIME_COLUMN, inputSchema.getColumn(params.endTimeColumn)));
        outputSchema.addColumn(new SchemaColumn(OUTPUT_MESSAGES_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(OUTPUT_TRACE_COLUMN, Type.STRING));
        for (String aggregatedColumn : getAggregatedColumns(inputSchema, params)) {
            outputSchema.addColumn(new SchemaColumn(aggregatedColumn, Type.STRING));
        }
        return outputSchema;
    }

    /**
     * Optional columns come first, in fixed order, and only if present. Required columns are
     * appended without a presence check, so this relies on validateInputSchema having run.
     */
    static List<String> getGroupingColumns(Schema inputSchema) {
        List<String> groupingColumns = new ArrayList<>();
        for (String optionalGroupingColumn : OPTIONAL_GROUPING_COLUMNS) {
            if (inputSchema.hasColumn(optionalGroupingColumn)) {
                groupingColumns.add(optionalGroupingColumn);
            }
        }
        groupingColumns.addAll(REQUIRED_GROUPING_COLUMNS);
        return groupingColumns;
    }

    /**
     * Returns every input column not used elsewhere, in input schema order. It only sanitizes, so
     * an alternate column such as input_messages is skipped only if params were already adapted,
     * as computeOutputSchema does.
     */
    static List<String> getAggregatedColumns(Schema inputSchema, ConversationReassemblerRecipePayloadParams rawParams) {
        ConversationReassemblerRecipePayloadParams params = sanitizeParams(rawParams);
        Set<String> skippedColumns = new LinkedHashSet<>(getGroupingColumns(inputSchema));
        skippedColumns.add(params.beginTimeColumn);
        skippedColumns.add(params.endTimeColumn);
        skippedColumns.add(params.cleanInputColumn);
        skippedColumns.add(params.cleanOutputColumn);
        skippedColumns.add(params.traceColumn);
        // Output names are skipped as well, so an input column already called messages or
        // begin_time cannot produce a second output column with that name.
        skippedColumns.add(OUTPUT_MESSAGES_COLUMN);
        skippedColumns.add(OUTPUT_TRACE_COLUMN);
        skippedColumns.add(OUTPUT_BEGIN_TIME_COLUMN);
        skippedColumns.add(OUTPUT_END_TIME_COLUMN);

        List<String> aggregatedColumns = new ArrayList<>();
        for (SchemaColumn inputColumn : inputSchema.getColumns()) {
            if (!skippedColumns.contains(inputColumn.getName())) {
                aggregatedColumns.add(inputColumn.getName());
            }
        }
        return aggregatedColumns;
    }

    /**
     * Throws IllegalArgumentException on an empty list. This overload fills aggregatedValues and
     * leaves interactionIds null.
     */
    static ReassembledConversation reassembleConversation(List<TurnRow> rows,
                                                          ConversationReassemblerRecipePayloadParams rawParams,
                                                          List<String> groupingColumns,
                                                          List<String> aggregatedColumns) {
        ConversationReassemblerRecipePayloadParams params = sanitizeParams(rawParams);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Cannot reassemble an empty conversation");
        }

        TurnRow firstRow = rows.get(0);
        TurnRow lastRow = rows.get(rows.size() - 1);
        Map<String, String> groupingValues = new LinkedHashMap<>();
        for (String groupingColumn : groupingColumns) {
            // Grouping values come from the first row only, so all rows are expected to share
            // them.
            groupingValues.put(groupingColumn, firstRow.get(groupingColumn));
        }

        List<JsonObject> reconstructedMessages = new ArrayList<>();
        for (TurnRow row : rows) {
            mergeMessages(reconstructedMessages, filterMessages(parseMessages(row.get(params.cleanInputColumn), "user"), params));
            mergeMessages(reconstructedMessages, filterMessages(parseMessages(row.get(params.cleanOutputColumn), "assistant"), params));
        }

        Map<String, String> aggregatedValues = new LinkedHashMap<>();
        // Each aggregated column becomes a JSON array with one entry per row, in row order, and a
        // missing value becomes JSON null. For example, values "a", absent and "c" give
        // ["a",null,"c"].
        for (String aggregatedColumn : aggregatedColumns) {
            JsonArray values = new JsonArray();
            for (TurnRow row : rows) {
                String value = row.get(aggregatedColumn);
                values.add(value == null ? JsonNull.INSTANCE : new JsonPrimitive(value));
            }
            aggregatedValues.put(aggregatedColumn, JSON.json(values));
        }

        String beginTime = firstRow.get(params.beginTimeColumn);
        String lastBeginTime = lastRow.get(params.beginTimeColumn);
        // The end falls back to the last row's begin when its end is blank. A last row with begin
        // B and an empty end gives endTime B.
        String endTime = StringUtils.defaultIfBlank(lastRow.get(params.endTimeColumn), lastBeginTime);
        ReassembledConversation result = new ReassembledConversation();
        result.groupingValues = groupingValues;
        result.beginTime = beginTime;
        result.endTime = endTime;
        result.messages = JSON.json(toJsonArray(reconstructedMessages));
        // The conversation-level times serve only as fallbacks when no turn trace supplies a
        // parsable time.
        result.trace = buildTrace(rows, params, beginTime, endTime);
        result.aggregatedValues = aggregatedValues;
        return result;
    }

    /**
     * Copies the entries, so later changes to the argument map do not reach the row.
     */
    static TurnRow turnRow(Map<String, String> values) {
        TurnRow turnRow = new TurnRow();
        turnRow.values.putAll(values);
        return turnRow;
    }

    /**
     * Swaps a name only when it is still the default, is absent from the schema, and the alternate
     * is present. A name the user chose is never replaced. Mutates params in place.
     */
    public static void adaptParamsToInputSchema(Schema inputSchema, ConversationReassemblerRecipePayloadParams params) {
        if (!inputSchema.hasColumn(params.cleanInputColumn) && "clean_input".equals(params.cleanInputColumn)
            && inputSchema.hasColumn("input_messages")) {
            params.cleanInputColumn = "input_messages";
        }
        if (!inputSchema.hasColumn(params.cleanOutputColumn) && "clean_output".equals(params.cleanOutputColumn)
            && inputSchema.hasColumn("response")) {
            params.cleanOutputColumn = "response";
        }
        if (!inputSchema.hasColumn(params.traceColumn) && "dku_trace".equals(params.traceColumn)
            && inputSchema.hasColumn("unified_trace")) {
            params.traceColumn = "unified_trace";
        }
    }

    private static void requireColumn(Schema schema, String columnName, String messagePrefix) {
        if (!schema.hasColumn(columnName)) {
            throw new IllegalArgumentException(messagePrefix + ": " + columnName);
        }
    }

    /**
     * Deep copies, so the serialized array is independent of the accumulated message objects.
     */
    private static JsonArray toJsonArray(List<JsonObject> messages) {
        JsonArray messageArray = new JsonArray();
        for (JsonObject message : messages) {
            messageArray.add(message.deepCopy());
        }
        return messageArray;
    }

    /**
     * Finds the longest suffix of the accumulated list that equals a prefix of the incoming batch,
     * trying sizes from the largest down. For example, accumulated [u1,a1,u2] and incoming
     * [u1,a1,u2,a2] overlap at 3, and only a2 is appended. Accumulated [u1,a1] and incoming [u2]
     * overlap at 0, so u2 is appended. The cost is quadratic in the batch size.
     */
    private static void mergeMessages(List<JsonObject> accumulatedMessages, List<JsonObject> incomingMessages) {
        if (incomingMessages.isEmpty()) {
            return;
        }
        int maxOverlap = Math.min(accumulatedMessages.size(), incomingMessages.size());
        int overlap = 0;
        for (int candidateOverlap = maxOverlap; candidateOverlap > 0; candidateOverlap--) {
            boolean matches = true;
            for (int i = 0; i < candidateOverlap; i++) {
                JsonObject existingMessage = accumulatedMessages.get(accumulatedMessages.size() - candidateOverlap + i);
                JsonObject incomingMessage = incomingMessages.get(i);
                if (!sameLogicalMessage(existingMessage, incomingMessage)) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                overlap = candidateOverlap;
                break;
            }
        }
        // Within the overlap, the incoming copy replaces the stored one when its serialized form
        // is at least as long. Ties favour the later copy.
        for (int i = 0; i < overlap; i++) {
            int existingIndex = accumulatedMessages.size() - overlap + i;
            JsonObject existingMessage = accumulatedMessages.get(existingIndex);
            JsonObject incomingMessage = incomingMessages.get(i);
            if (messageRichness(incomingMessage) >= messageRichness(existingMessage)) {
                accumulatedMessages.set(existingIndex, incomingMessage.deepCopy());
            }
        }
        for (int i = overlap; i < incomingMessages.size(); i++) {
            accumulatedMessages.add(incomingMessages.get(i).deepCopy());
        }
    }

    /**
     * Returns an empty list for blank input, input that does not start like JSON, malformed JSON
     * or JSON null, so plain unquoted text is dropped entirely. An array yields one message per
     * usable element. A single object or JSON string yields one message.
     */
    private static List<JsonObject> parseMessages(String rawValue, String fallbackRole) {
        if (StringUtils.isBlank(rawValue)) {
            return List.of();
        }
        if (!looksLikeJsonMessagePayload(rawValue)) {
            return List.of();
        }
        JsonElement parsed;
        // Malformed JSON counts as no messages and does not fail the row.
        try {
            parsed = JSON.parse(rawValue, JsonElement.class);
        } catch (RuntimeException e) {
            return List.of();
        }
        if (parsed == null || parsed.isJsonNull()) {
            return List.of();
        }
        List<JsonObject> messages = new ArrayList<>();
        if (parsed.isJsonArray()) {
            for (JsonElement item : parsed.getAsJsonArray()) {
                JsonObject message = canonicalizeMessage(item, fallbackRole);
                if (message != null) {
                    messages.add(message);
                }
            }
        } else {
            JsonObject message = canonicalizeMessage(parsed, fallbackRole);
            if (message != null) {
                messages.add(message);
            }
        }
        return messages;
    }

    /**
     * Checks only the first non-whitespace character, so a value that passes may still fail to
     * parse.
     */
    private static boolean looksLikeJsonMessagePayload(String rawValue) {
        String trimmed = StringUtils.trimToEmpty(rawValue);
        return trimmed.startsWith("[") || trimmed.startsWith("{") || trimmed.startsWith("\"");
    }

    /**
     * When the flag is not TRUE, the same list instance is returned. Otherwise a new filtered list
     * is built.
     */
    private static List<JsonObject> filterMessages(List<JsonObject> messages, ConversationReassemblerRecipePayloadParams params) {
        if (!Boolean.TRUE.equals(params.removeToolCallOnlyAssistantMessages)) {
            return messages;
        }
        List<JsonObject> filteredMessages = new ArrayList<>(messages.size());
        for (JsonObject message : messages) {
            if (!isToolCallOnlyAssistantMessage(message)) {
                filteredMessages.add(message);
            }
        }
        return filteredMessages;
    }

    /**
     * Objects are deep copied so the parsed input is not changed. A bare string becomes {content:
     * string}. Numbers, booleans, arrays and null return null and are dropped by the caller.
     */
    private static JsonObject canonicalizeMessage(JsonElement rawMessage, String fallbackRole) {
        if (rawMessage == null || rawMessage.isJsonNull()) {
            return null;
        }
        JsonObject message;
        if (rawMessage.isJsonObject()) {
            message = rawMessage.getAsJsonObject().deepCopy();
        } else if (rawMessage.isJsonPrimitive() && rawMessage.getAsJsonPrimitive().isString()) {
            message = new JsonObject();
            message.addProperty("content", rawMessage.getAsString());
        } else {
            return null;
        }

        // A missing or non-string role falls back to the caller's role. Without one, it becomes
        // "assistant".
        String role = firstNonBlank(getString(message, "role"), fallbackRole, "assistant");
        message.addProperty("role", normalizeRole(role));

        // Text taken from a text field or from parts is written back as string content and
        // replaces any non-string content. For example, parts [{text:"a"},{text:"b"}] gives
        // content "a\nb".
        String text = extractText(message);
        if (StringUtils.isNotBlank(text)) {
            message.addProperty("content", text);
        }
        return message;
    }

    /**
     * True only if the message is from the assistant, has non-empty toolCalls, has no text from
     * content, text or parts, has no non-string content, and every other structured field is
     * empty.
     */
    private static boolean isToolCallOnlyAssistantMessage(JsonObject message) {
        if (!"assistant".equals(normalizeRole(getString(message, "role")))) {
            return false;
        }
        if (!hasNonEmptyField(message, TOOL_CALLS_FIELD)) {
            return false;
        }
        if (StringUtils.isNotBlank(extractText(message))) {
            return false;
        }
        // This catches array or object content, which extractText never reads as text.
        if (hasNonStringContent(message)) {
            return false;
        }
        for (String field : STRUCTURED_MESSAGE_FIELDS) {
            if (!TOOL_CALLS_FIELD.equals(field) && hasNonEmptyField(message, field)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Roles must match after normalization. With no text on either side, the structured signatures
     * must be equal, so two empty same-role messages with no structure match. Otherwise the texts
     * must match after whitespace is collapsed, and the structure only has to agree when both
     * sides have one. For example, assistant "Hi  there" matches assistant "Hi there" that also
     * has toolCalls.
     */
    private static boolean sameLogicalMessage(JsonObject left, JsonObject right) {
        if (!StringUtils.equals(normalizeRole(getString(left, "role")), normalizeRole(getString(right, "role")))) {
            return false;
        }
        String leftText = normalizeText(extractText(left));
        String rightText = normalizeText(extractText(right));
        if (StringUtils.isBlank(leftText) && StringUtils.isBlank(rightText)) {
            return StringUtils.equals(structuredSignature(left), structuredSignature(right));
        }
        if (!StringUtils.equals(leftText, rightText)) {
            return false;
        }
        String leftStructure = structuredSignature(left);
        String rightStructure = structuredSignature(right);
        return StringUtils.isBlank(leftStructure) || StringUtils.isBlank(rightStructure) || StringUtils.equals(leftStructure, rightStructure);
    }

    /**
     * Uses the length of the serialized JSON as a rough measure of how much a message holds. It
     * only decides which copy wins in mergeMessages.
     */
    private static int messageRichness(JsonObject message) {
        String json = JSON.json(message);
        return json == null ? 0 : json.length();
    }

    /**
     * Keys are added in STRUCTURED_MESSAGE_FIELDS order, then non-string content. An empty string
     * means there is no structure, which the callers treat as a wildcard or as equal.
     */
    private static String structuredSignature(JsonObject message) {
        JsonObject signature = new JsonObject();
        for (String field : STRUCTURED_MESSAGE_FIELDS) {
            if (message.has(field) && !message.get(field).isJsonNull()) {
                signature.add(field, message.get(field).deepCopy());
            }
        }
        JsonElement content = message.get("content");
        if (content != null && !content.isJsonNull()
            && (!content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString())) {
            signature.add("content", content.deepCopy());
        }
        return signature.size() == 0 ? "" : JSON.json(signature);
    }

    /**
     * Order of preference: string content, then string text, then the non-blank text of each
     * object in parts joined by newlines. Returns null when none is found.
     */
    private static String extractText(JsonObject message) {
        String content = getString(message, "content");
        if (StringUtils.isNotBlank(content)) {
            return content;
        }
        String text = getString(message, "text");
        if (StringUtils.isNotBlank(text)) {
            return text;
        }
        JsonElement partsElement = message.get("parts");
        if (partsElement == null || !partsElement.isJsonArray()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (JsonElement partElement : partsElement.getAsJsonArray()) {
            if (!partElement.isJsonObject()) {
                continue;
            }
            String partText = getString(partElement.getAsJsonObject(), "text");
            if (StringUtils.isNotBlank(partText)) {
                parts.add(partText);
            }
        }
        return parts.isEmpty() ? null : String.join("\n", parts);
    }

    /**
     * A blank string counts as no content. Any number, array or object counts as non-string
     * content.
     */
    private static boolean hasNonStringContent(JsonObject message) {
        JsonElement content = message.get("content");
        if (content == null || content.isJsonNull()) {
            return false;
        }
        if (content.isJsonPrimitive() && content.getAsJsonPrimitive().isString()) {
            return StringUtils.isNotBlank(content.getAsString());
        }
        return true;
    }

    /**
     * Empty arrays, empty objects and blank strings count as empty. Numbers and booleans count as
     * non-empty.
     */
    private static boolean hasNonEmptyField(JsonObject message, String fieldName) {
        if (message == null || !message.has(fieldName)) {
            return false;
        }
        JsonElement value = message.get(fieldName);
        if (value == null || value.isJsonNull()) {
            return false;
        }
        if (value.isJsonArray()) {
            return !value.getAsJsonArray().isEmpty();
        }
        if (value.isJsonObject()) {
            return value.getAsJsonObject().size() > 0;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return StringUtils.isNotBlank(value.getAsString());
        }
        return true;
    }

    /**
     * Rows whose trace is not a JSON object are skipped, and turnIndex counts only the kept rows.
     * For example, traces on rows 0 and 2 get turnIndex 0 and 1. A turn's begin is the trace's
     * begin or else the row's begin. Its end is the trace's end, else the row's end, else the
     * row's begin.
     */
    private static String buildTrace(List<TurnRow> rows,
                                     ConversationReassemblerRecipePayloadParams params,
                                     String fallbackBeginTime,
                                     String fallbackEndTime) {
        JsonArray turnChildren = new JsonArray();
        List<String> childBeginTimes = new ArrayList<>();
        List<String> childEndTimes = new ArrayList<>();
        int validTurnIndex = 0;
        for (TurnRow row : rows) {
            JsonObject parsedTrace = parseTrace(row.get(params.traceColumn));
            if (parsedTrace == null) {
                continue;
            }

            String turnBeginTime = firstNonBlank(getString(parsedTrace, "begin"), row.get(params.beginTimeColumn));
            String turnEndTime = firstNonBlank(getString(parsedTrace, "end"), row.get(params.endTimeColumn), row.get(params.beginTimeColumn));
            JsonObject turnWrapper;
            // A trace that is already an AGENT_TURN span is reused as a copy. Any other trace is
            // wrapped as the only child of a new AGENT_TURN span.
            if (TURN_TRACE_NAME.equals(getString(parsedTrace, "name"))) {
                turnWrapper = parsedTrace.deepCopy();
                turnWrapper.addProperty("name", TURN_TRACE_NAME);
            } else {
                turnWrapper = new JsonObject();
                turnWrapper.addProperty("type", "span");
                turnWrapper.addProperty("name", TURN_TRACE_NAME);
                JsonArray wrapperChildren = new JsonArray();
                wrapperChildren.add(parsedTrace.deepCopy());
                turnWrapper.add("children", wrapperChildren);
            }
            // An existing attributes object on the copy is updated in place. A non-object
            // attributes value is replaced by a new object.
            JsonObject attributes = turnWrapper.has("attributes") && turnWrapper.get("attributes").isJsonObject()
                ? turnWrapper.getAsJsonObject("attributes")
                : new JsonObject();
            attributes.addProperty("turnIndex", validTurnIndex++);
            turnWrapper.add("attributes", attributes);
            if (StringUtils.isNotBlank(turnBeginTime)) {
                turnWrapper.addProperty("begin", turnBeginTime);
                childBeginTimes.add(turnBeginTime);
            }
            if (StringUtils.isNotBlank(turnEndTime)) {
                turnWrapper.addProperty("end", turnEndTime);
                childEndTimes.add(turnEndTime);
            }
            addDuration(turnWrapper, turnBeginTime, turnEndTime);
            turnChildren.add(turnWrapper);
        }

        JsonObject rootTrace = new JsonObject();
        rootTrace.addProperty("type", "span");
        rootTrace.addProperty("name", ROOT_TRACE_NAME);
        rootTrace.add("attributes", new JsonObject());
        rootTrace.add("children", turnChildren);
        // Only parsable child times count here. If none parse, the conversation-level times are
        // used, and the end can fall back to the begin time.
        String rootBeginTime = earliestTime(childBeginTimes);
        String rootEndTime = latestTime(childEndTimes);
        rootBeginTime = firstNonBlank(rootBeginTime, fallbackBeginTime);
        rootEndTime = firstNonBlank(rootEndTime, fallbackEndTime, fallbackBeginTime);
        if (StringUtils.isNotBlank(rootBeginTime)) {
            rootTrace.addProperty("begin", rootBeginTime);
        }
        if (StringUtils.isNotBlank(rootEndTime)) {
            rootTrace.addProperty("end", rootEndTime);
        }
        addDuration(rootTrace, rootBeginTime, rootEndTime);
        return JSON.json(rootTrace);
    }

        /**
         * Only a JSON object is accepted. Arrays, primitives and malformed text return null, which
         * makes buildTrace skip the row.
         */
        private static JsonObject parseTrace(String rawTrace) {
        if (StringUtils.isBlank(rawTrace)) {
            return null;
        }
        try {
            JsonElement parsed = JSON.parse(rawTrace, JsonElement.class);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

        /**
         * Adds the span length in milliseconds, clamped at zero. Begin at 10,000 ms and end at
         * 12,500 ms give 2500, and an end before the begin gives 0. Nothing is added if either
         * time fails to parse.
         */
        private static void addDuration(JsonObject span, String beginTime, String endTime) {
        Instant beginInstant = parseInstant(beginTime);
        Instant endInstant = parseInstant(endTime);
        if (beginInstant == null || endInstant == null) {
            return;
        }
        span.addProperty("duration", Math.max(0L, endInstant.toEpochMilli() - beginInstant.toEpochMilli()));
    }

        /**
         * Returns the original string of the earliest parsable value, not a reformatted one. On
         * ties the first value is kept. Returns null if nothing parses.
         */
        private static String earliestTime(List<String> values) {
        String earliest = null;
        Instant earliestInstant = null;
        for (String value : values) {
            Instant instant = parseInstant(value);
            if (instant == null) {
                continue;
            }
            if (earliestInstant == null || instant.isBefore(earliestInstant)) {
                earliestInstant = instant;
                earliest = value;
            }
        }
        return earliest;
    }

        private static String latestTime(List<String> values) {
        String latest = null;
        Instant latestInstant = null;
        for (String value : values) {
            Instant instant = parseInstant(value);
            if (instant == null) {
                continue;
            }
            if (latestInstant == null || instant.isAfter(latestInstant)) {
                latestInstant = instant;
                latest = value;
            }
        }
        return latest;
    }

        /**
         * Tries, in order: an ISO instant, an ISO date-time with offset, a local date-time read as
         * UTC, and a date alone taken as midnight UTC. Anything else returns null.
         */
        private static Instant parseInstant(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return Instant.parse(rawValue);
        } catch (DateTimeParseException ignored) {
            // Try other common variants.
        }
        try {
            return OffsetDateTime.parse(rawValue).toInstant();
        } catch (DateTimeParseException ignored) {
            // Try other common variants.
        }
        try {
            return LocalDateTime.parse(rawValue).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            // Try date-only values.
        }
        try {
            return LocalDate.parse(rawValue).atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
            return null;
        }
    }

    /**
     * Returns only JSON string values. Numbers, booleans, objects, arrays, null and absent fields
     * return null.
     */
    private static String getString(JsonObject jsonObject, String fieldName) {
        if (jsonObject == null || !jsonObject.has(fieldName) || jsonObject.get(fieldName).isJsonNull()) {
            return null;
        }
        JsonElement value = jsonObject.get(fieldName);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
            return null;
        }
        return value.getAsString();
    }

    /**
     * Trims and lowercases. Null or blank gives an empty string. The spelling "asistant" is mapped
     * to "assistant" so both compare equal.
     */
    private static String normalizeRole(String rawRole) {
        String normalizedRole = StringUtils.lowerCase(StringUtils.trimToEmpty(rawRole));
        if ("asistant".equals(normalizedRole)) {
            return "assistant";
        }
        return normalizedRole;
    }

    /**
     * Null becomes an empty string. Runs of whitespace collapse to single spaces and the ends are
     * trimmed.
     */
    private static String normalizeText(String rawText) {
        return StringUtils.normalizeSpace(StringUtils.defaultString(rawText));
    }

    /**
     * A string must be non-blank to be chosen. Any other type only has to be non-null. Returns
     * null when nothing qualifies.
     */
    @SafeVarargs
    private static <T> T firstNonBlank(T... values) {
        for (T value : values) {
            if (value instanceof String) {
                if (StringUtils.isNotBlank((String) value)) {
                    return value;
                }
            } else if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * The four-argument reassembleConversation fills aggregatedValues, and the three-argument one
     * fills interactionIds instead. The field the chosen overload does not set stays null.
     */
    static final class ReassembledConversation {
        Map<String, String> groupingValues;
        String beginTime;
        String endTime;
        String messages;
        String trace;
        Map<String, String> aggregatedValues;
        String interactionIds;
    }

    /**
     * Maps a column name to its raw string value. A column the row lacks reads as null.
     */
    static final class TurnRow {
        private final Map<String, String> values = new LinkedHashMap<>();

        String get(String columnName) {
            return values.get(columnName);
        }
    }

    /**
     * Builds the same grouping values, messages, times and trace as the four-argument overload.
     * Instead of aggregated columns, it records each row's interaction_id and leaves
     * aggregatedValues null.
     */
    static ReassembledConversation reassembleConversation(
            List<TurnRow> rows,
            ConversationReassemblerRecipePayloadParams rawParams,
            List<String> groupingColumns
    ) {
        ConversationReassemblerRecipePayloadParams params = sanitizeParams(rawParams);
        if (rows.isEmpty()) {
            throw new IllegalArgumentException("Cannot reassemble an empty conversation");
        }

        TurnRow firstRow = rows.get(0);
        TurnRow lastRow = rows.get(rows.size() - 1);

        Map<String, String> groupingValues = new LinkedHashMap<>();
        for (String groupingColumn : groupingColumns) {
            groupingValues.put(groupingColumn, firstRow.get(groupingColumn));
        }

        List<JsonObject> reconstructedMessages = new ArrayList<>();
        for (TurnRow row : rows) {
            // Each row's input is read before its output, so an assistant reply follows the prompt
            // it answers. Input messages without a role fall back to "user".
            mergeMessages(reconstructedMessages, filterMessages(parseMessages(row.get(params.cleanInputColumn), "user"), params));
            mergeMessages(reconstructedMessages, filterMessages(parseMessages(row.get(params.cleanOutputColumn), "assistant"), params));
        }

        JsonArray interactionIds = new JsonArray();
        for (TurnRow row : rows) {
            // One entry per row, in row order. Gson stores a null string as JSON null, so the
            // array length always equals the row count.
            interactionIds.add(row.get("interaction_id"));
        }

        String beginTime = firstRow.get(params.beginTimeColumn);
        String lastBeginTime = lastRow.get(params.beginTimeColumn);
        String endTime = StringUtils.defaultIfBlank(lastRow.get(params.endTimeColumn), lastBeginTime);

        ReassembledConversation ret = new ReassembledConversation();
        ret.groupingValues = groupingValues;
        ret.beginTime = beginTime;
        ret.endTime = endTime;
        ret.messages = JSON.json(toJsonArray(reconstructedMessages));
        ret.trace = buildTrace(rows, params, beginTime, endTime);
        ret.interactionIds = JSON.json(interactionIds);
        return ret;
    }
}
