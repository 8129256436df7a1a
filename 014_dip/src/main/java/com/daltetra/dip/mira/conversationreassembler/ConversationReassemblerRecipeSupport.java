/*
 * Turns the ordered rows of one conversation, one row per turn, into a single record holding a
 * merged message list, a combined trace tree and the list of interaction ids. Parameters first go
 * through sanitizeParams, which fills blank column names with defaults, and
 * adaptParamsToInputSchema, which swaps untouched default names for alternate columns found in the
 * schema; validateInputSchema and computeOutputSchema check and derive schemas from them.
 * reassembleConversation parses each row's input and output payloads into canonical message
 * objects, can drop assistant messages that only carry tool calls, and merges each batch into the
 * history by overlapping it with the messages already collected. buildTrace puts every row's trace
 * under one turn span each, all inside one root span, with begin, end and duration derived from
 * parsed timestamps.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class ConversationReassemblerRecipeSupport {

    public static final String RECIPE_TYPE = "agentmgmt_conversation_reassembler";

    static final String OUTPUT_MESSAGES_COLUMN = "messages";
    static final String OUTPUT_CONVERSATION_TRACE_COLUMN = "conversation_trace";
    static final String OUTPUT_INTERACTION_IDS_COLUMN = "interaction_ids";
    /**
     * The output time columns have these fixed names whatever the configured input begin and end
     * columns are called; computeOutputSchema copies the input column definitions under them.
     */
    static final String OUTPUT_BEGIN_TIME_COLUMN = "begin_time";
    static final String OUTPUT_END_TIME_COLUMN = "end_time";

    /**
     * Names of the root span and of the per-row turn spans built by buildTrace; a row trace
     * already named TURN_TRACE_NAME is reused rather than wrapped.
     */
    static final String ROOT_TRACE_NAME = "AGENT_MULTITURN_CONVERSATION";
    static final String TURN_TRACE_NAME = "AGENT_TURN";

    private static final String TOOL_CALLS_FIELD = "toolCalls";

    /**
     * Must exist in the input schema or validation fails, and they always come last in
     * getGroupingColumns.
     */
    private static final List<String> REQUIRED_GROUPING_COLUMNS = List.of(
            "user",
            "conversation_id"
    );

    /**
     * Used only when present in the input schema, in this order, ahead of the required columns.
     */
    private static final List<String> OPTIONAL_GROUPING_COLUMNS = List.of(
            "platform_name",
            "infra_id",
            "infra_name",
            "agent_id"
    );

    /**
     * Fields treated as structured payload: structuredSignature compares them when deciding
     * whether two messages are the same, and any non-empty one other than toolCalls stops a
     * message from counting as tool-call-only.
     */
    private static final List<String> STRUCTURED_MESSAGE_FIELDS = List.of(
            TOOL_CALLS_FIELD,
            "toolOutputs",
            "toolValidationRequests",
            "toolValidationResponses",
            "memoryFragment",
            "parts"
    );

    private ConversationReassemblerRecipeSupport() {}

    /**
     * Mutates and returns the given object, or a new one when null, and is idempotent: blank
     * column names get defaults, a negative minimal age becomes 0 and a null removal flag becomes
     * true, so filtering is on by default.
     */
    public static ConversationReassemblerRecipePayloadParams sanitizeParams(ConversationReassemblerRecipePayloadParams params) {
        ConversationReassemblerRecipePayloadParams ret = params == null ? new ConversationReassemblerRecipePayloadParams() : params;
        ret.beginTimeColumn = StringUtils.defaultIfBlank(ret.beginTimeColumn, "begin_time");
        ret.endTimeColumn = StringUtils.defaultIfBlank(ret.endTimeColumn, "end_time");
        ret.cleanInputColumn = StringUtils.defaultIfBlank(ret.cleanInputColumn, "clean_input");
        ret.cleanOutputColumn = StringUtils.defaultIfBlank(ret.cleanOutputColumn, "clean_output");
        ret.traceColumn = StringUtils.defaultIfBlank(ret.traceColumn, "dku_trace");
        ret.minimalConversationAgeSeconds = Math.max(0L, ret.minimalConversationAgeSeconds);
        ret.removeToolCallOnlyAssistantMessages = ret.removeToolCallOnlyAssistantMessages == null
                ? Boolean.TRUE
                : ret.removeToolCallOnlyAssistantMessages;
        return ret;
    }

    /**
     * Applies the alternate-column fallbacks first, so a schema using input_messages, response and
     * trace passes with default params; throws IllegalArgumentException naming the first missing
     * column, checked in the order user, conversation_id, begin, end, clean input, clean output,
     * trace.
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
     * When rawParams is not null, sanitizeParams and the fallbacks mutate it, so the caller's
     * object carries the defaults and alternate names afterwards. Output column order is grouping
     * columns, begin_time, end_time, then the three string payload columns.
     */
    public static Schema computeOutputSchema(Schema inputSchema, ConversationReassemblerRecipePayloadParams rawParams) {
        ConversationReassemblerRecipePayloadParams params = sanitizeParams(rawParams);
        adaptParamsToInputSchema(inputSchema, params);
        validateInputSchema(inputSchema, params);

        Schema outputSchema = new Schema();
        for (String groupingColumn : getGroupingColumns(inputSchema)) {
            outputSchema.addColumn(new SchemaColumn(inputSchema.getColumn(groupingColumn)));
        }
        outputSchema.addColumn(SchemaColumn.copyWithNewName(OUTPUT_BEGIN_TIME_COLUMN, inputSchema.getColumn(params.beginTimeColumn)));
        outputSchema.addColumn(SchemaColumn.copyWithNewName(OUTPUT_END_TIME_COLUMN, inputSchema.getColumn(params.endTimeColumn)));
        outputSchema.addColumn(new SchemaColumn(OUTPUT_MESSAGES_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(OUTPUT_CONVERSATION_TRACE_COLUMN, Type.STRING));
        outputSchema.addColumn(new SchemaColumn(OUTPUT_INTERACTION_IDS_COLUMN, Type.STRING));
        return outputSchema;
    }

    /**
     * Example: a schema holding agent_id and platform_name gives [platform_name, agent_id, user,
     * conversation_id], ordered by OPTIONAL_GROUPING_COLUMNS rather than by the schema. The
     * required columns are appended without a schema check; validateInputSchema is what guards
     * them.
     */
    static List<String> getGroupingColumns(Schema inputSchema) {
        List<String> ret = new ArrayList<>();
        for (String optionalGroupingColumn : OPTIONAL_GROUPING_COLUMNS) {
            if (inputSchema.hasColumn(optionalGroupingColumn)) {
                ret.add(optionalGroupingColumn);
            }
        }
        ret.addAll(REQUIRED_GROUPING_COLUMNS);
        return ret;
    }

    /**
     * Rows must belong to one conversation and be in turn order: grouping values come from the
     * first row only, the end time from the last row, and message merging depends on the order. An
     * empty list throws IllegalArgumentException.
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

        // One entry per row in row order, including rows that gave no messages; a null
        // interaction_id value is stored as a JSON null entry.
        JsonArray interactionIds = new JsonArray();
        for (TurnRow row : rows) {
            interactionIds.add(row.get("interaction_id"));
        }

        // These stay raw strings in the input format; the end is the last row's end, or that row's
        // begin when the end is blank.
        String beginTime = firstRow.get(params.beginTimeColumn);
        String lastBeginTime = lastRow.get(params.beginTimeColumn);
        String endTime = StringUtils.defaultIfBlank(lastRow.get(params.endTimeColumn), lastBeginTime);

        ReassembledConversation ret = new ReassembledConversation();
        ret.groupingValues = groupingValues;
        ret.beginTime = beginTime;
        ret.endTime = endTime;
        ret.messages = JSON.json(toJsonArray(reconstructedMessages));
        // The trace root recomputes its begin and end from the turn spans and uses these values
        // only as fallbacks, so the trace times can differ from the begin_time and end_time
        // columns.
        ret.trace = buildTrace(rows, params, beginTime, endTime);
        ret.interactionIds = JSON.json(interactionIds);
        return ret;
    }

    /**
     * Copies the map entries, so later changes to the given map do not affect the row.
     */
    static TurnRow turnRow(Map<String, String> values) {
        TurnRow turnRow = new TurnRow();
        turnRow.values.putAll(values);
        return turnRow;
    }

    /**
     * Replaces a name only while it is still the default, absent from the schema, and the
     * alternate exists; an explicitly configured name is never changed, so a wrong custom name
     * still fails validation.
     */
    public static void adaptParamsToInputSchema(Schema inputSchema, ConversationReassemblerRecipePayloadParams params) {
        if (!inputSchema.hasColumn(params.cleanInputColumn)
                && "clean_input".equals(params.cleanInputColumn)
                && inputSchema.hasColumn("input_messages")) {
            params.cleanInputColumn = "input_messages";
        }
        if (!inputSchema.hasColumn(params.cleanOutputColumn)
                && "clean_output".equals(params.cleanOutputColumn)
                && inputSchema.hasColumn("response")) {
            params.cleanOutputColumn = "response";
        }
        if (!inputSchema.hasColumn(params.traceColumn)
                && "dku_trace".equals(params.traceColumn)
                && inputSchema.hasColumn("trace")) {
            params.traceColumn = "trace";
        }
    }

    private static void requireColumn(Schema schema, String columnName, String messagePrefix) {
        if (!schema.hasColumn(columnName)) {
            throw new IllegalArgumentException(messagePrefix + ": " + columnName);
        }
    }

    private static JsonArray toJsonArray(List<JsonObject> messages) {
        JsonArray ret = new JsonArray();
        for (JsonObject message : messages) {
            ret.add(message.deepCopy());
        }
        return ret;
    }

    /**
     * Each incoming batch may repeat the tail of the history, as when a turn's input replays
     * earlier messages. Example: history [u1, a1], incoming [u1, a1, u2]: candidate overlap 2
     * compares u1 with u1 and a1 with a1, matches, and only u2 is appended. With incoming [u2],
     * candidate 1 compares a1 with u2 and fails, so u2 is appended whole.
     */
    private static void mergeMessages(List<JsonObject> accumulatedMessages, List<JsonObject> incomingMessages) {
        if (incomingMessages.isEmpty()) {
            return;
        }

        // Find the longest suffix of the accumulated messages that matches a prefix of the incoming ones
        int maxOverlap = Math.min(accumulatedMessages.size(), incomingMessages.size());
        // Stays 0 when no suffix matches, in which case every incoming message is appended.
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

        // Within the overlap, keep the richer version of each message
        for (int i = 0; i < overlap; i++) {
            int existingIndex = accumulatedMessages.size() - overlap + i;
            JsonObject existingMessage = accumulatedMessages.get(existingIndex);
            JsonObject incomingMessage = incomingMessages.get(i);
            // Richness is the serialized length, and a tie takes the incoming version; for example
            // a copy of the same text that also carries toolCalls replaces the plain one.
            if (messageRichness(incomingMessage) >= messageRichness(existingMessage)) {
                accumulatedMessages.set(existingIndex, incomingMessage.deepCopy());
            }
        }

        // Copies are stored so the history never shares objects with the parsed batches.
        for (int i = overlap; i < incomingMessages.size(); i++) {
            accumulatedMessages.add(incomingMessages.get(i).deepCopy());
        }
    }

    /**
     * A blank, non-JSON-looking or unparseable value yields an empty list, so a malformed cell
     * contributes no messages instead of failing the conversation. A JSON array gives one message
     * per element that canonicalizeMessage accepts; any other value is treated as a single
     * message.
     */
    private static List<JsonObject> parseMessages(String rawValue, String fallbackRole) {
        if (StringUtils.isBlank(rawValue)) {
            return List.of();
        }
        if (!looksLikeJsonMessagePayload(rawValue)) {
            return List.of();
        }

        JsonElement parsed;
        try {
            parsed = JSON.parse(rawValue, JsonElement.class);
        } catch (RuntimeException e) {
            return List.of();
        }

        // Guards both a null result and a JSON null element.
        if (parsed == null || parsed.isJsonNull()) {
            return List.of();
        }

        List<JsonObject> ret = new ArrayList<>();
        if (parsed.isJsonArray()) {
            for (JsonElement item : parsed.getAsJsonArray()) {
                JsonObject message = canonicalizeMessage(item, fallbackRole);
                if (message != null) {
                    ret.add(message);
                }
            }
        } else {
            JsonObject message = canonicalizeMessage(parsed, fallbackRole);
            if (message != null) {
                ret.add(message);
            }
        }
        return ret;
    }

    /**
     * A prefix check for an array, object or quoted string; plain text such as hello, numbers and
     * booleans are rejected before parsing.
     */
    private static boolean looksLikeJsonMessagePayload(String rawValue) {
        String trimmed = StringUtils.trimToEmpty(rawValue);
        return trimmed.startsWith("[") || trimmed.startsWith("{") || trimmed.startsWith("\"");
    }

    /**
     * Any flag value other than true returns the same list unfiltered.
     */
    private static List<JsonObject> filterMessages(
            List<JsonObject> messages,
            ConversationReassemblerRecipePayloadParams params
    ) {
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
     * A JSON object is deep copied so the parsed element is never modified, and a bare JSON string
     * becomes an object whose content is that string; numbers, booleans, nested arrays and nulls
     * yield null and are dropped. The role is the message's own string role, else the fallback,
     * normalized. When text is found in content, text or parts it is written back as string
     * content, which replaces any structured content value.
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

        String role = firstNonBlank(getString(message, "role"), fallbackRole, "assistant");
        message.addProperty("role", normalizeRole(role));

        String text = extractText(message);
        if (StringUtils.isNotBlank(text)) {
            message.addProperty("content", text);
        }

        return message;
    }

    /**
     * True only for an assistant message with non-empty toolCalls, no text, no non-blank content
     * and no other non-empty structured field, such as a role of assistant, a toolCalls array and
     * blank content; filterMessages drops these.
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
     * Roles must match after normalization. When neither has text, the two are equal only if their
     * structured signatures match, and two blank signatures match. Otherwise the normalized texts
     * must match, and structure is compared only when both sides carry some, so plain text matches
     * the same text with toolCalls added and mergeMessages then keeps the longer one.
     */
    private static boolean sameLogicalMessage(JsonObject left, JsonObject right) {
        if (!StringUtils.equals(normalizeRole(getString(left, "role")), normalizeRole(getString(right, "role")))) {
            return false;
        }

        // Whitespace is collapsed, so text with doubled spaces or a trailing newline still equals
        // its single-spaced form.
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
        return StringUtils.isBlank(leftStructure)
                || StringUtils.isBlank(rightStructure)
                || StringUtils.equals(leftStructure, rightStructure);
    }

    /**
     * Serialized JSON length used only as a size measure; a null serialization counts as 0.
     */
    private static int messageRichness(JsonObject message) {
        String json = JSON.json(message);
        return json == null ? 0 : json.length();
    }

    /**
     * Collects the non-null structured fields in STRUCTURED_MESSAGE_FIELDS order plus any
     * non-string content, so top-level key order in the message does not matter. Plain string
     * content is left out because text is compared separately; nothing collected gives a blank
     * signature.
     */
    private static String structuredSignature(JsonObject message) {
        JsonObject signature = new JsonObject();
        for (String field : STRUCTURED_MESSAGE_FIELDS) {
            if (message.has(field) && !message.get(field).isJsonNull()) {
                signature.add(field, message.get(field).deepCopy());
            }
        }
        JsonElement content = message.get("content");
        if (content != null
                && !content.isJsonNull()
                && (!content.isJsonPrimitive() || !content.getAsJsonPrimitive().isString())) {
            signature.add("content", content.deepCopy());
        }
        return signature.size() == 0 ? "" : JSON.json(signature);
    }

    /**
     * Priority is non-blank string content, then non-blank string text, then the non-blank texts
     * of object parts joined by newlines; parts holding texts a, an image object and b give a,
     * newline, b. Null when nothing is found.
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
     * True for any content except missing, null or a blank string, a non-blank string included; in
     * isToolCallOnlyAssistantMessage this means any present content keeps the message.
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
     * Arrays and objects count only when non-empty and strings only when non-blank; numbers and
     * booleans always count.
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
     * Rows whose trace cell is blank, unparseable or not a JSON object are skipped and get no turn
     * span, so turnIndex counts only traced rows: traces on rows 0 and 2 get turnIndex 0 and 1.
     * With no traced rows the root has empty children and takes the fallback times.
     */
    private static String buildTrace(
            List<TurnRow> rows,
            ConversationReassemblerRecipePayloadParams params,
            String fallbackBeginTime,
            String fallbackEndTime
    ) {
        JsonArray turnChildren = new JsonArray();
        List<String> childBeginTimes = new ArrayList<>();
        List<String> childEndTimes = new ArrayList<>();
        int validTurnIndex = 0;

        for (TurnRow row : rows) {
            JsonObject parsedTrace = parseTrace(row.get(params.traceColumn));
            if (parsedTrace == null) {
                continue;
            }

            // The span's own begin wins over the row's begin column; the end falls back to the row
            // end, then the row begin, which gives zero duration when the begin also came from the
            // row.
            String turnBeginTime = firstNonBlank(
                    getString(parsedTrace, "begin"),
                    row.get(params.beginTimeColumn)
            );
            String turnEndTime = firstNonBlank(
                    getString(parsedTrace, "end"),
                    row.get(params.endTimeColumn),
                    row.get(params.beginTimeColumn)
            );

            // Reuse an existing turn span as-is, otherwise wrap the row's trace in a new turn span
            JsonObject turnWrapper;
            // The copied span keeps its children and other fields; only attributes, begin, end and
            // duration are overwritten below.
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

            // An existing attributes object on the copy is updated in place; a missing or
            // non-object value is replaced by a new object.
            JsonObject attributes = turnWrapper.has("attributes") && turnWrapper.get("attributes").isJsonObject()
                    ? turnWrapper.getAsJsonObject("attributes")
                    : new JsonObject();
            attributes.addProperty("turnIndex", validTurnIndex++);
            turnWrapper.add("attributes", attributes);

            // Only non-blank times are written and collected; a non-blank time that does not parse
            // is still written but is ignored by earliestTime, latestTime and addDuration.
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
        // Root attributes are always an empty object.
        rootTrace.add("attributes", new JsonObject());
        rootTrace.add("children", turnChildren);

        String rootBeginTime = earliestTime(childBeginTimes);
        String rootEndTime = latestTime(childEndTimes);
        rootBeginTime = firstNonBlank(rootBeginTime, fallbackBeginTime);
        // The root end falls back to the conversation end, then the conversation begin.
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
     * Returns the parsed object itself; buildTrace deep copies it in both branches before use.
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
     * Duration is in milliseconds and written only when both times parse; a negative difference is
     * clamped to 0, so an end 2000 ms before the begin gives 0.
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
     * Returns the original string of the earliest parseable value, keeping its format; ties keep
     * the first one, and null means none parsed.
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

    /**
     * Mirrors earliestTime: ties keep the first value and unparseable entries are skipped.
     */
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
     * Tries an ISO instant, then a date-time with offset, then a local date-time, then a plain
     * date at midnight UTC; anything else, numeric epoch values included, gives null.
     */
    static Instant parseInstant(String rawValue) {
        if (StringUtils.isBlank(rawValue)) {
            return null;
        }
        try {
            return Instant.parse(rawValue);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return OffsetDateTime.parse(rawValue).toInstant();
        } catch (DateTimeParseException ignored) {
        }
        // Values without an offset are taken as UTC
        try {
            return LocalDateTime.parse(rawValue).toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        try {
            return LocalDate.parse(rawValue).atStartOfDay().toInstant(ZoneOffset.UTC);
        } catch (DateTimeParseException ignored) {
        }
        return null;
    }

    /**
     * Null unless the field holds a JSON string; numbers are not converted, so a numeric role or
     * begin counts as absent.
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
     * Trims and lower-cases, with null becoming blank, and maps the spelling asistant to
     * assistant.
     */
    private static String normalizeRole(String rawRole) {
        String normalizedRole = StringUtils.lowerCase(StringUtils.trimToEmpty(rawRole));
        if ("asistant".equals(normalizedRole)) {
            return "assistant";
        }
        return normalizedRole;
    }

    /**
     * Null becomes blank, ends are trimmed and inner whitespace runs collapse to single spaces.
     */
    private static String normalizeText(String rawText) {
        return StringUtils.normalizeSpace(StringUtils.defaultString(rawText));
    }

    /**
     * Returns the first value that is either a non-blank string or a non-null non-string, else
     * null; blank strings are skipped like nulls.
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
     * One input row as column name to string value; a missing column reads as null.
     */
    static final class TurnRow {
        private final Map<String, String> values = new LinkedHashMap<>();

        String get(String columnName) {
            return values.get(columnName);
        }
    }

    /**
     * Result of reassembleConversation: messages, trace and interactionIds hold serialized JSON
     * for the string output columns, while begin and end are raw input strings.
     */
    static final class ReassembledConversation {
        Map<String, String> groupingValues;
        String beginTime;
        String endTime;
        String messages;
        String trace;
        String interactionIds;
    }
}
