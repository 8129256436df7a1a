/*
 * Converts Snowflake agent traces into a unified tree: an AGENT_TURN root holding at most one
 * AGENTIC_LOOP_ITERATION, whose children are LLM_CALL and TOOL_CALL spans. It accepts two inputs:
 * a nested native span tree, whose direct children are classified one by one, or a flat array of
 * raw span rows. Raw rows are indexed by span id, scanned for tool selections and results, sorted
 * by start time and then emitted. Both paths share message normalization, which splits leading
 * system-reminder blocks out of user text. Tool names prefer what the model selected for a
 * tool-call id over the tool span's own name. The class keeps no state: each conversion works only
 * on maps local to the call.
 */
package com.daltetra.dip.mira.infras.snowflake;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Converts Snowflake agent traces (native nested spans or raw span rows) into the unified agentic trace.
 */
public final class SnowflakeUnifiedTraceConverter {

    /**
     * Opening and closing markers of the blocks that addNormalizedMessage moves from the start of
     * a user message into a separate system message.
     */
    private static final String SYSTEM_REMINDER_START = "<system-reminder>";
    private static final String SYSTEM_REMINDER_END = "</system-reminder>";

    /**
     * Holds only static helpers, so instances are never needed.
     */
    private SnowflakeUnifiedTraceConverter() {
    }

    /**
     * Goes through the typed convert overload and back to a JsonObject before serializing. When no
     * root object can be parsed, null is passed on to toJson.
     */
    public static String convertToJson(String nativeTraceJson) {
        JsonObject nativeTrace = MiraUnifiedTraceUtils.parseRootObject(nativeTraceJson);
        LLMClient.LLMMeshTraceSpan span = nativeTrace == null
                ? null
                : convert(JSON.parse(JSON.json(nativeTrace), LLMClient.LLMMeshTraceSpan.class));
        return MiraUnifiedTraceUtils.toJson(span == null ? null : JSON.toJsonObject(span));
    }

    /**
     * Converts Snowflake raw span rows into the normalized unified trace.
     *
     * <p>The rows are kept as nested {@code LLM_CALL} and {@code TOOL_CALL} spans. The final assistant answer is
     * taken from the Agent span's {@code rootOutput} attribute.</p>
     */
    public static LLMClient.LLMMeshTraceSpan convertRawSpansStructured(JsonArray rawSpans) {
        // All the real work happens in the JsonObject form; this only rebinds the result to the
        // typed span class.
        JsonObject unifiedTrace = convertRawSpans(rawSpans);
        if (unifiedTrace == null) {
            return null;
        }
        return JSON.parse(JSON.json(unifiedTrace), LLMClient.LLMMeshTraceSpan.class);
    }

    /**
     * Converts a nested native Snowflake {@link LLMClient.LLMMeshTraceSpan} into the unified trace.
     */
    public static LLMClient.LLMMeshTraceSpan convert(LLMClient.LLMMeshTraceSpan nativeTrace) {
        if (nativeTrace == null) {
            return null;
        }
        // Goes through the JsonObject overload and then binds the result back to the typed span
        // class.
        JsonObject unifiedTrace = convert(JSON.toJsonObject(nativeTrace));
        return JSON.parse(JSON.json(unifiedTrace), LLMClient.LLMMeshTraceSpan.class);
    }

    /**
     * Converts a flat collection of Snowflake raw span rows into a single unified agent turn.
     *
     * <p>Returns null when no row is named "Agent".</p>
     */
    public static JsonObject convertRawSpans(JsonArray rawSpans) {
        // A null array yields null, the same result as an array with no Agent row.
        if (rawSpans == null) {
            return null;
        }
        // Every object row goes into spans. spansById lets isTopLevelRawToolSpan look up a row's
        // parent. Tool-selection names and execution results are gathered from all rows before
        // anything is emitted, so a tool row can be named by a planning row that appears later.
        List<JsonObject> spans = new ArrayList<JsonObject>();
        Map<String, JsonObject> spansById = new HashMap<String, JsonObject>();
        Map<String, String> selectedToolNamesById = new HashMap<String, String>();
        Map<String, JsonObject> topLevelToolSpansById = new HashMap<String, JsonObject>();
        Map<String, JsonElement> toolResultsById = new HashMap<String, JsonElement>();
        for (JsonElement element : rawSpans) {
            // Rows that are not JSON objects are skipped here and so never appear anywhere in the
            // output.
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject span = element.getAsJsonObject();
            spans.add(span);
            String spanId = rawSpanId(span);
            // A row with no trace.spanId is still converted, but it can never be found as another
            // row's parent.
            if (StringUtils.isNotBlank(spanId)) {
                spansById.put(spanId, span);
            }
            collectSelectedToolNames(span, selectedToolNamesById);
            collectToolResults(span, toolResultsById);
        }
        // Orders rows by startTimestamp, and the output follows this order. Rows with no start
        // time map to 0 and sort first. List.sort is stable, so rows with equal times keep their
        // input order.
        spans.sort(Comparator.comparingLong(SnowflakeUnifiedTraceConverter::startEpochMillis));
        // Only the earliest row named "Agent" counts. Without one the whole conversion gives up.
        JsonObject agentSpan = spans.stream()
                .filter(span -> "Agent".equals(rawRecordName(span)))
                .findFirst()
                .orElse(null);
        if (agentSpan == null) {
            return null;
        }
        // The first row in time order that carries threadMessages supplies the root's timing,
        // inputs, rootOutput and common metadata. It may differ from the Agent row, which is used
        // only when no row has threadMessages.
        JsonObject agentDataSpan = spans.stream()
                .filter(span -> rawRecordAttributes(span).has("threadMessages"))
                .findFirst()
                .orElse(agentSpan);

        JsonObject root = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
        copyRawTiming(agentDataSpan, root);
        MiraUnifiedTraceUtils.addRootAttributes(root, "SNOWFLAKE");
        JsonObject agentAttributes = rawRecordAttributes(agentDataSpan);
        // Passing true drops a trailing assistant message from the thread, because the final
        // answer is reported separately as outputs from rootOutput.
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "inputs", messagesFromRaw(agentAttributes.get("threadMessages"), true));
        String rootOutput = MiraJSONUtils.getString(agentAttributes, "rootOutput");
        if (StringUtils.isNotBlank(rootOutput)) {
            root.add("outputs", assistantText(rootOutput));
        }
        JsonObject rootAttributes = MiraUnifiedTraceUtils.getOrCreateObject(root, "attributes");
        JsonObject common = object(agentAttributes, "common");
        // agentId joins database, schema and object names with "__", but only when all three are
        // non-blank. For example, "D", "S" and "O" give "D__S__O". If any one is blank, no agentId
        // is written.
        putIfNotBlank(rootAttributes, "agentId", common == null
                || StringUtils.isBlank(MiraJSONUtils.getString(common, "databaseName"))
                || StringUtils.isBlank(MiraJSONUtils.getString(common, "schemaName"))
                || StringUtils.isBlank(MiraJSONUtils.getString(common, "objectName"))
                ? null : MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(common, "databaseName") + "__"
                        + MiraJSONUtils.getString(common, "schemaName") + "__"
                        + MiraJSONUtils.getString(common, "objectName")
        ));
        putIfNotBlank(rootAttributes, "conversationId", common == null ? null : MiraJSONUtils.getString(common, "threadId"));

        JsonObject iteration = MiraUnifiedTraceUtils.createSpan("AGENTIC_LOOP_ITERATION");
        copyRawTiming(agentDataSpan, iteration);
        // First pass: index top-level tool rows by toolId so that a planning row can pull in the
        // physical span of each tool it selected. If two such rows share a toolId, the one that
        // starts later wins.
        for (JsonObject span : spans) {
            if (isTopLevelRawToolSpan(span, spansById)) {
                topLevelToolSpansById.put(MiraJSONUtils.getString(rawRecordAttributes(span), "toolId"), span);
            }
        }

        List<String> emittedToolIds = new ArrayList<String>();
        // Second pass, in start order. Each planning row emits its LLM_CALL immediately followed
        // by the tool calls it selected. A top-level tool row is emitted on its own only if no
        // earlier planning row has already emitted its toolId.
        for (JsonObject span : spans) {
            JsonObject attributes = rawRecordAttributes(span);
            // Rows carrying planningModel are always treated as LLM calls. The continue keeps them
            // from also being checked as tool rows.
            if (attributes.has("planningModel")) {
                MiraUnifiedTraceUtils.children(iteration).add(convertRawLlmCall(span));
                addSelectedToolCalls(iteration, span, topLevelToolSpansById, selectedToolNamesById, toolResultsById, emittedToolIds);
                continue;
            }
            if (isTopLevelRawToolSpan(span, spansById)) {
                String toolId = MiraJSONUtils.getString(attributes, "toolId");
                if (!emittedToolIds.contains(toolId)) {
                    MiraUnifiedTraceUtils.children(iteration).add(convertRawToolCall(span, selectedToolNamesById));
                }
            }
        }

        // The iteration is attached only if it has children, so a trace with no planning or tool
        // rows gives a root with inputs and outputs but no iteration.
        if (MiraUnifiedTraceUtils.children(iteration).size() > 0) {
            MiraUnifiedTraceUtils.children(root).add(iteration);
        }
        return root;
    }

    /**
     * Converts a native Snowflake trace into the normalized unified trace.
     *
     * <p>Child spans carrying an {@code llmId} become LLM calls and child spans carrying a {@code toolName} become
     * tool calls, all grouped under a single agentic loop iteration.</p>
     */
    public static JsonObject convert(JsonObject nativeTrace) {
        // A null trace gives null rather than an empty root.
        if (nativeTrace == null) {
            return null;
        }

        JsonObject root = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
        MiraUnifiedTraceUtils.copyTiming(nativeTrace, root);
        MiraUnifiedTraceUtils.addRootAttributes(root, "SNOWFLAKE");
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "inputs", copyMessagesInputs(nativeTrace));
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "outputs", copyAssistantOutputs(nativeTrace));
        enrichRootAttributes(root, nativeTrace);

        JsonObject iteration = MiraUnifiedTraceUtils.createSpan("AGENTIC_LOOP_ITERATION");
        MiraUnifiedTraceUtils.copyTiming(nativeTrace, iteration);
        // Tool names are gathered from the whole native tree, recursively, before any child is
        // converted. This lets a tool span be named by a selection made anywhere in the trace.
        Map<String, String> selectedToolNamesById = collectSelectedToolNamesFromNative(nativeTrace);

        // Only direct children of the root are classified. A child with both llmId and toolName
        // becomes an LLM call. Children with neither are dropped, along with anything nested under
        // them.
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeTrace)) {
            JsonObject child = childElement.getAsJsonObject();
            if (isLlmSpan(child)) {
                MiraUnifiedTraceUtils.children(iteration).add(convertLlmCall(child));
                continue;
            }
            if (isToolSpan(child)) {
                MiraUnifiedTraceUtils.children(iteration).add(convertToolCall(child, selectedToolNamesById));
            }
        }

        if (MiraUnifiedTraceUtils.children(iteration).size() > 0) {
            MiraUnifiedTraceUtils.children(root).add(iteration);
        }
        return root;
    }

    /**
     * Builds an LLM_CALL from a native span: timing, normalized input messages, the assistant
     * output, and usageMetadata copied as-is. Attributes always carry llmProvider "snowflake".
     * availableTools is added only when extraction from completionQuerySettings.tools yields at
     * least one entry.
     */
    private static JsonObject convertLlmCall(JsonObject nativeSpan) {
        JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, llmCall);
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "inputs", copyMessagesInputs(nativeSpan));
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "outputs", copyAssistantOutputs(nativeSpan));
        MiraUnifiedTraceUtils.copyMember(nativeSpan, llmCall, "usageMetadata");

        JsonObject attributes = new JsonObject();
        attributes.addProperty("llmProvider", "snowflake");
        JsonObject nativeAttributes = getAttributes(nativeSpan);
        putIfNotBlank(attributes, "llmModelId", MiraJSONUtils.getString(nativeAttributes, "llmId"));
        JsonObject completionQuerySettings = MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes == null
                ? null
                : nativeAttributes.get("completionQuerySettings"));
        JsonArray availableTools = MiraUnifiedTraceUtils.extractAvailableTools(
                completionQuerySettings == null ? null : completionQuerySettings.get("tools")
        );
        if (availableTools.size() > 0) {
            attributes.add("availableTools", availableTools);
        }
        llmCall.add("attributes", attributes);
        return llmCall;
    }

    /**
     * The native toolName is treated as the tool type, and a name the model selected for the
     * span's toolId takes its place. For example, type "T" with a selection of "N" gives toolName
     * "N" and toolType "T". With no selection it gives toolName "T" and no toolType.
     */
    private static JsonObject convertToolCall(JsonObject nativeSpan, Map<String, String> selectedToolNamesById) {
        JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, toolCall);

        JsonObject nativeAttributes = getAttributes(nativeSpan);
        String toolType = MiraJSONUtils.getString(nativeAttributes, "toolName");
        String toolName = selectedToolNamesById.get(MiraJSONUtils.getString(nativeAttributes, "toolId"));
        if (StringUtils.isBlank(toolName)) {
            toolName = toolType;
        }

        JsonObject attributes = new JsonObject();
        putIfNotBlank(attributes, "toolName", toolName);
        if (StringUtils.isNotBlank(toolType) && !toolType.equals(toolName)) {
            attributes.addProperty("toolType", toolType);
        }
        // Leaves out the attributes member entirely when neither a name nor a type was found.
        if (attributes.size() > 0) {
            toolCall.add("attributes", attributes);
        }

        // Inputs and outputs come from the tool span itself or, failing that, from its first child
        // that has them; SQL execution children then become steps.
        copyToolPayload(nativeSpan, toolCall, "inputs");
        copyToolPayload(nativeSpan, toolCall, "outputs");
        addSqlExecutionSteps(nativeSpan, toolCall);
        return toolCall;
    }

    private static Map<String, String> collectSelectedToolNamesFromNative(JsonObject nativeTrace) {
        Map<String, String> result = new HashMap<String, String>();
        collectSelectedToolNamesFromNative(nativeTrace, result);
        return result;
    }

    /**
     * Walks the whole native tree depth-first, reading outputs.toolCalls[].id and function.name.
     * Entries that are not objects, or that have a blank id or name, are ignored. A later full id
     * overwrites an earlier one.
     */
    private static void collectSelectedToolNamesFromNative(JsonObject span, Map<String, String> selectedToolNamesById) {
        if (span == null) {
            return;
        }
        JsonObject outputs = span.has("outputs") && span.get("outputs").isJsonObject()
                ? span.getAsJsonObject("outputs")
                : null;
        JsonArray toolCalls = outputs == null || !outputs.has("toolCalls") || !outputs.get("toolCalls").isJsonArray()
                ? null
                : outputs.getAsJsonArray("toolCalls");
        if (toolCalls != null) {
            for (JsonElement toolCall : toolCalls) {
                if (!toolCall.isJsonObject()) {
                    continue;
                }
                JsonObject toolCallObject = toolCall.getAsJsonObject();
                String toolCallId = MiraJSONUtils.getString(toolCallObject, "id");
                JsonObject function = object(toolCallObject, "function");
                String toolName = MiraJSONUtils.getString(function, "name");
                if (StringUtils.isNotBlank(toolCallId) && StringUtils.isNotBlank(toolName)) {
                    selectedToolNamesById.put(toolCallId, toolName);
                    // Also register the suffix after the last "__" so tool spans referencing the short id resolve too
                    int separator = toolCallId.lastIndexOf("__");
                    // Registers the short id only when at least one character follows the last
                    // "__". For example, "a__b__c7" also registers "c7", while "abc__" registers
                    // nothing extra. putIfAbsent keeps any entry already stored under that short
                    // key.
                    if (separator >= 0 && separator < toolCallId.length() - 2) {
                        selectedToolNamesById.putIfAbsent(toolCallId.substring(separator + 2), toolName);
                    }
                }
            }
        }
        for (JsonElement child : MiraUnifiedTraceUtils.getChildSpans(span)) {
            if (child.isJsonObject()) {
                collectSelectedToolNamesFromNative(child.getAsJsonObject(), selectedToolNamesById);
            }
        }
    }

    /**
     * Only direct children whose name starts with "SqlExecution_" become TOOL_STEP children marked
     * SQL_EXECUTION. Only their timing is carried over, and other children are ignored.
     */
    private static void addSqlExecutionSteps(JsonObject nativeToolSpan, JsonObject toolCall) {
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeToolSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            if (!StringUtils.startsWith(MiraJSONUtils.getString(child, "name"), "SqlExecution_")) {
                continue;
            }
            JsonObject step = MiraUnifiedTraceUtils.createSpan("TOOL_STEP");
            MiraUnifiedTraceUtils.copyTiming(child, step);
            step.addProperty("activity", "SQL_EXECUTION");
            MiraUnifiedTraceUtils.children(toolCall).add(step);
        }
    }

    /**
     * Builds an LLM_CALL from a planning row. Inputs come from planningMessages, keeping any
     * trailing assistant message. For outputs, planningResponse text is preferred; otherwise an
     * assistant message listing the selected tool calls is used; with neither there are no
     * outputs.
     */
    private static JsonObject convertRawLlmCall(JsonObject rawSpan) {
        JsonObject attributes = rawRecordAttributes(rawSpan);
        JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
        copyRawTiming(rawSpan, llmCall);
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "inputs", messagesFromRaw(attributes.get("planningMessages"), false));

        JsonArray toolCalls = rawToolCalls(attributes);
        String response = MiraJSONUtils.getString(attributes, "planningResponse");
        if (StringUtils.isNotBlank(response)) {
            llmCall.add("outputs", assistantText(response));
        } else if (toolCalls.size() > 0) {
            JsonObject output = new JsonObject();
            output.addProperty("role", "assistant");
            output.add("toolCalls", toolCalls);
            llmCall.add("outputs", output);
        }

        // Renames the planning token counts to promptTokens, completionTokens and totalTokens.
        // Each count is copied only when present and not JSON null.
        JsonObject usage = new JsonObject();
        copyIfPresent(attributes, usage, "planningTokenCountInput", "promptTokens");
        copyIfPresent(attributes, usage, "planningTokenCountOutput", "completionTokens");
        copyIfPresent(attributes, usage, "planningTokenCountTotal", "totalTokens");
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "usageMetadata", usage);

        JsonObject llmAttributes = new JsonObject();
        llmAttributes.addProperty("llmProvider", "snowflake");
        putIfNotBlank(llmAttributes, "llmModelId", MiraJSONUtils.getString(attributes, "planningModel"));
        JsonArray availableTools = rawAvailableTools(attributes);
        if (availableTools.size() > 0) {
            llmAttributes.add("availableTools", availableTools);
        }
        llmCall.add("attributes", llmAttributes);
        return llmCall;
    }

    /**
     * The tool name comes from the selection map by toolId, then from the toolName of the first
     * meaningful tools entry. That same entry supplies a deep-copied query as inputs and result as
     * outputs, each only when not empty.
     */
    private static JsonObject convertRawToolCall(JsonObject rawSpan, Map<String, String> selectedToolNamesById) {
        JsonObject rawAttributes = rawRecordAttributes(rawSpan);
        String toolId = MiraJSONUtils.getString(rawAttributes, "toolId");
        String toolName = selectedToolNamesById.get(toolId);
        JsonObject tool = firstMeaningfulRawTool(rawAttributes);
        if (StringUtils.isBlank(toolName) && tool != null) {
            toolName = MiraJSONUtils.getString(tool, "toolName");
        }

        JsonObject result = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        copyRawTiming(rawSpan, result);
        JsonObject attributes = new JsonObject();
        putIfNotBlank(attributes, "toolName", toolName);
        MiraUnifiedTraceUtils.putIfNotEmpty(result, "attributes", attributes);
        if (tool != null) {
            JsonElement query = tool.get("query");
            if (!MiraUnifiedTraceUtils.isEmpty(query)) {
                JsonObject inputs = new JsonObject();
                inputs.add("query", query.deepCopy());
                result.add("inputs", inputs);
            }
            JsonElement output = tool.get("result");
            if (!MiraUnifiedTraceUtils.isEmpty(output)) {
                JsonObject outputs = new JsonObject();
                outputs.add("result", output.deepCopy());
                result.add("outputs", outputs);
            }
        }
        return result;
    }

    /**
     * The four planningToolSelection arrays are read in parallel by index. Entries with a blank id
     * or name are skipped. Each selection uses the physical top-level tool row when one exists, or
     * else a synthetic call, and records its id so the second pass does not emit that row again.
     */
    private static void addSelectedToolCalls(JsonObject iteration,
                                             JsonObject llmSpan,
                                             Map<String, JsonObject> topLevelToolSpansById,
                                             Map<String, String> selectedToolNamesById,
                                             Map<String, JsonElement> toolResultsById,
                                             List<String> emittedToolIds) {
        JsonObject attributes = rawRecordAttributes(llmSpan);
        JsonArray ids = array(attributes, "planningToolSelectionId");
        JsonArray names = array(attributes, "planningToolSelectionName");
        JsonArray argumentNames = array(attributes, "planningToolSelectionArgumentName");
        JsonArray argumentValues = array(attributes, "planningToolSelectionArgumentValue");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            String toolId = stringAt(ids, i);
            String toolName = stringAt(names, i);
            if (StringUtils.isBlank(toolId) || StringUtils.isBlank(toolName)) {
                continue;
            }
            // Only top-level tool rows are looked up, so nested rows that repeat a parent's toolId
            // are never emitted as separate calls.
            JsonObject physicalToolSpan = topLevelToolSpansById.get(toolId);
            JsonObject toolCall = physicalToolSpan == null
                    ? createSyntheticToolCall(llmSpan, toolName)
                    : convertRawToolCall(physicalToolSpan, selectedToolNamesById);
            // The argument at the same index, together with any execution result recorded for this
            // id, fills only the inputs or outputs the tool call still lacks.
            enrichToolCall(toolCall, stringAt(argumentNames, i), stringAt(argumentValues, i), toolResultsById.get(toolId));
            MiraUnifiedTraceUtils.children(iteration).add(toolCall);
            emittedToolIds.add(toolId);
        }
    }

    /**
     * The caller has already rejected blank names, so toolName is always present on the synthetic
     * call.
     */
    private static JsonObject createSyntheticToolCall(JsonObject llmSpan, String toolName) {
        // Used when no physical tool span exists for a planned tool selection; timing is taken from the LLM span.
        JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        copyRawTiming(llmSpan, toolCall);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("toolName", toolName);
        toolCall.add("attributes", attributes);
        return toolCall;
    }

    /**
     * Never overwrites a payload that came from a physical span. The argument name becomes the
     * inputs key, or "arguments" when it is blank. For example, name "query" with value "SELECT 1"
     * gives {"query":"SELECT 1"}. A blank value adds no inputs at all.
     */
    private static void enrichToolCall(JsonObject toolCall,
                                       String argumentName,
                                       String argumentValue,
                                       JsonElement result) {
        if (!toolCall.has("inputs") && StringUtils.isNotBlank(argumentValue)) {
            JsonObject inputs = new JsonObject();
            if (StringUtils.isNotBlank(argumentName)) {
                inputs.addProperty(argumentName, argumentValue);
            } else {
                inputs.addProperty("arguments", argumentValue);
            }
            toolCall.add("inputs", inputs);
        }
        if (!toolCall.has("outputs") && !MiraUnifiedTraceUtils.isEmpty(result)) {
            JsonObject outputs = new JsonObject();
            outputs.add("result", result.deepCopy());
            toolCall.add("outputs", outputs);
        }
    }

    /**
     * A payload on the span itself wins. Otherwise the first child, in order, with a non-empty
     * member of that name supplies it. If nothing is found, the target is left unchanged.
     */
    private static void copyToolPayload(JsonObject toolSpan, JsonObject target, String memberName) {
        JsonElement payload = toolSpan.get(memberName);
        if (!MiraUnifiedTraceUtils.isEmpty(payload)) {
            target.add(memberName, payload.deepCopy());
            return;
        }
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(toolSpan)) {
            JsonElement childPayload = childElement.getAsJsonObject().get(memberName);
            if (!MiraUnifiedTraceUtils.isEmpty(childPayload)) {
                target.add(memberName, childPayload.deepCopy());
                return;
            }
        }
    }

    /**
     * Runs in input order before sorting. If several rows select the same id, the last row's name
     * wins because put overwrites.
     */
    private static void collectSelectedToolNames(JsonObject rawSpan, Map<String, String> selectedToolNamesById) {
        JsonObject attributes = rawRecordAttributes(rawSpan);
        JsonArray ids = array(attributes, "planningToolSelectionId");
        JsonArray names = array(attributes, "planningToolSelectionName");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            String id = stringAt(ids, i);
            String name = stringAt(names, i);
            if (StringUtils.isNotBlank(id) && StringUtils.isNotBlank(name)) {
                selectedToolNamesById.put(id, name);
            }
        }
    }

    /**
     * Pairs planningToolExecutionId with planningToolExecutionResults by index. Ids beyond the end
     * of the results array, or with empty results, are skipped. putIfAbsent keeps the first result
     * seen in input order.
     */
    private static void collectToolResults(JsonObject rawSpan, Map<String, JsonElement> toolResultsById) {
        JsonObject attributes = rawRecordAttributes(rawSpan);
        JsonArray ids = array(attributes, "planningToolExecutionId");
        JsonArray results = array(attributes, "planningToolExecutionResults");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            String id = stringAt(ids, i);
            if (StringUtils.isNotBlank(id) && results != null && i < results.size() && !MiraUnifiedTraceUtils.isEmpty(results.get(i))) {
                toolResultsById.putIfAbsent(id, results.get(i));
            }
        }
    }

    /**
     * A tool row needs both a toolId and a tools attribute. It counts as top-level when its parent
     * is unknown or has a different toolId. For example, a child with toolId "t1" under a parent
     * with toolId "t1" is not top-level.
     */
    private static boolean isTopLevelRawToolSpan(JsonObject rawSpan, Map<String, JsonObject> spansById) {
        JsonObject attributes = rawRecordAttributes(rawSpan);
        if (StringUtils.isBlank(MiraJSONUtils.getString(attributes, "toolId")) || !attributes.has("tools")) {
            return false;
        }
        // When there is no parentSpanId, the HashMap lookup with a null key finds nothing, so the
        // row is treated as top-level.
        JsonObject parent = spansById.get(rawParentSpanId(rawSpan));
        return parent == null || !MiraJSONUtils.getString(attributes, "toolId")
                .equals(MiraJSONUtils.getString(rawRecordAttributes(parent), "toolId"));
    }

    /**
     * Builds function-type tool call objects from the parallel selection arrays for an LLM output.
     * Unlike addSelectedToolCalls, only a blank name skips an entry, so the id may be written as
     * null. An arguments object is added only when the value is non-blank.
     */
    private static JsonArray rawToolCalls(JsonObject attributes) {
        JsonArray result = new JsonArray();
        JsonArray ids = array(attributes, "planningToolSelectionId");
        JsonArray names = array(attributes, "planningToolSelectionName");
        JsonArray argumentNames = array(attributes, "planningToolSelectionArgumentName");
        JsonArray argumentValues = array(attributes, "planningToolSelectionArgumentValue");
        for (int i = 0; ids != null && i < ids.size(); i++) {
            String name = stringAt(names, i);
            if (StringUtils.isBlank(name)) {
                continue;
            }
            JsonObject toolCall = new JsonObject();
            toolCall.addProperty("type", "function");
            toolCall.addProperty("id", stringAt(ids, i));
            JsonObject function = new JsonObject();
            function.addProperty("name", name);
            JsonObject arguments = new JsonObject();
            String argumentName = stringAt(argumentNames, i);
            putIfNotBlank(arguments, StringUtils.isBlank(argumentName) ? "arguments" : argumentName, stringAt(argumentValues, i));
            if (arguments.size() > 0) {
                function.add("arguments", arguments);
            }
            toolCall.add("function", function);
            result.add(toolCall);
        }
        return result;
    }

    /**
     * Zips planningToolName, planningToolDescription and planningToolParameters by index, skipping
     * blank names. Parameters beyond the end of their array, or not normalizable to an object, are
     * left out.
     */
    private static JsonArray rawAvailableTools(JsonObject attributes) {
        JsonArray result = new JsonArray();
        JsonArray names = array(attributes, "planningToolName");
        JsonArray descriptions = array(attributes, "planningToolDescription");
        JsonArray parameters = array(attributes, "planningToolParameters");
        for (int i = 0; names != null && i < names.size(); i++) {
            String name = stringAt(names, i);
            if (StringUtils.isBlank(name)) {
                continue;
            }
            JsonObject tool = new JsonObject();
            tool.addProperty("toolName", name);
            putIfNotBlank(tool, "description", stringAt(descriptions, i));
            JsonObject parsedParameters = MiraUnifiedTraceUtils.normalizeJsonObject(parameters == null || i >= parameters.size() ? null : parameters.get(i));
            if (parsedParameters != null) {
                tool.add("parameters", parsedParameters.deepCopy());
            }
            result.add(tool);
        }
        return result;
    }

    /**
     * Prefers the first entry that has a query or a result. Otherwise it falls back to the first
     * entry if that is an object, and returns null for a missing or empty list.
     */
    private static JsonObject firstMeaningfulRawTool(JsonObject attributes) {
        JsonArray tools = array(attributes, "tools");
        if (tools == null) {
            return null;
        }
        for (JsonElement tool : tools) {
            if (tool.isJsonObject() && (tool.getAsJsonObject().has("query") || tool.getAsJsonObject().has("result"))) {
                return tool.getAsJsonObject();
            }
        }
        return tools.size() > 0 && tools.get(0).isJsonObject() ? tools.get(0).getAsJsonObject() : null;
    }

    private static JsonObject messagesFromRaw(JsonElement rawMessages, boolean removeFinalAssistantMessage) {
        JsonArray rawArray = MiraUnifiedTraceUtils.normalizeJsonArray(rawMessages);
        if (rawArray == null) {
            return null;
        }
        JsonArray messages = new JsonArray();
        for (JsonElement rawMessage : rawArray) {
            if (!rawMessage.isJsonPrimitive() || !rawMessage.getAsJsonPrimitive().isString()) {
                continue;
            }
            // Raw messages are "<role>: <text>" strings
            String value = rawMessage.getAsString();
            // Splits at the first ": ", so the text may itself contain ": ". For example, "User:
            // a: b" gives role "user" and text "a: b". A separator at index 0 means an empty role,
            // and that string is dropped.
            int separator = value.indexOf(": ");
            if (separator <= 0) {
                continue;
            }
            JsonObject message = new JsonObject();
            message.addProperty("role", value.substring(0, separator).toLowerCase());
            message.addProperty("text", value.substring(separator + 2));
            addNormalizedMessage(messages, message);
        }
        // Removes at most one trailing assistant message, and only after normalization.
        if (removeFinalAssistantMessage && messages.size() > 0) {
            JsonObject lastMessage = messages.get(messages.size() - 1).getAsJsonObject();
            if ("assistant".equals(MiraJSONUtils.getString(lastMessage, "role"))) {
                messages.remove(messages.size() - 1);
            }
        }
        JsonObject result = new JsonObject();
        result.add("messages", messages);
        return result;
    }

    /**
     * begin comes from startTimestamp and end from timestamp. A value of 0 means absent. For
     * example, a start of 10 s plus 500000000 ns is 10500 ms; with an end of 12 s, that gives
     * duration 1500. No duration is written if the end precedes the start.
     */
    private static void copyRawTiming(JsonObject rawSpan, JsonObject target) {
        long start = startEpochMillis(rawSpan);
        long end = timestampEpochMillis(rawSpan);
        if (start > 0) {
            target.addProperty("begin", Instant.ofEpochMilli(start).toString());
        }
        if (end > 0) {
            target.addProperty("end", Instant.ofEpochMilli(end).toString());
        }
        if (start > 0 && end >= start) {
            target.addProperty("duration", end - start);
        }
    }

    private static long startEpochMillis(JsonObject rawSpan) {
        return epochMillis(object(rawSpan, "startTimestamp"));
    }

    private static long timestampEpochMillis(JsonObject rawSpan) {
        return epochMillis(object(rawSpan, "timestamp"));
    }

    /**
     * Truncates nanos to whole milliseconds. For example, seconds 2 and nanos 345678901 give 2345.
     * A missing object or missing seconds gives 0, which callers treat as no time.
     */
    private static long epochMillis(JsonObject timestamp) {
        if (timestamp == null || !timestamp.has("seconds")) {
            return 0L;
        }
        return timestamp.get("seconds").getAsLong() * 1000L
                + (timestamp.has("nanos") ? timestamp.get("nanos").getAsLong() / 1000000L : 0L);
    }

    /**
     * Returns an empty, detached object instead of null so callers can call has and get without
     * null checks. Anything added to it is not stored on the row.
     */
    private static JsonObject rawRecordAttributes(JsonObject rawSpan) {
        JsonObject attributes = object(rawSpan, "recordAttributes");
        return attributes == null ? new JsonObject() : attributes;
    }

    /**
     * Row names and parent ids live under record, while the span's own id lives under trace.
     */
    private static String rawRecordName(JsonObject rawSpan) {
        JsonObject record = object(rawSpan, "record");
        return MiraJSONUtils.getString(record, "name");
    }

    private static String rawSpanId(JsonObject rawSpan) {
        return MiraJSONUtils.getString(object(rawSpan, "trace"), "spanId");
    }

    private static String rawParentSpanId(JsonObject rawSpan) {
        return MiraJSONUtils.getString(object(rawSpan, "record"), "parentSpanId");
    }

    private static JsonObject assistantText(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("text", text);
        return message;
    }

    /**
     * Returns null both when the member is missing and when it has another JSON type.
     */
    private static JsonObject object(JsonObject source, String memberName) {
        JsonElement value = source == null ? null : source.get(memberName);
        return value != null && value.isJsonObject() ? value.getAsJsonObject() : null;
    }

    private static JsonArray array(JsonObject source, String memberName) {
        JsonElement value = source == null ? null : source.get(memberName);
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : null;
    }

    /**
     * Returns null for a null array, an index past the end, or a non-primitive element such as
     * JSON null. Numbers and booleans come back as their string form.
     */
    private static String stringAt(JsonArray values, int index) {
        return values == null || index >= values.size() || !values.get(index).isJsonPrimitive()
                ? null
                : values.get(index).getAsString();
    }

    private static void copyIfPresent(JsonObject source, JsonObject target, String sourceName, String targetName) {
        JsonElement value = source.get(sourceName);
        // Skips both absent members and explicit JSON nulls.
        if (value != null && !value.isJsonNull()) {
            target.add(targetName, value.deepCopy());
        }
    }

    /**
     * Returns null unless inputs.messages is an array. Elements that are not objects are skipped,
     * so the result may hold an empty messages array.
     */
    private static JsonObject copyMessagesInputs(JsonObject nativeSpan) {
        JsonObject inputs = nativeSpan == null || !nativeSpan.has("inputs") || !nativeSpan.get("inputs").isJsonObject()
                ? null
                : nativeSpan.getAsJsonObject("inputs");
        if (inputs == null || !inputs.has("messages") || !inputs.get("messages").isJsonArray()) {
            return null;
        }
        JsonObject normalized = new JsonObject();
        JsonArray messages = new JsonArray();
        for (JsonElement messageElement : inputs.getAsJsonArray("messages")) {
            if (!messageElement.isJsonObject()) {
                continue;
            }
            addNormalizedMessage(messages, messageElement.getAsJsonObject());
        }
        normalized.add("messages", messages);
        return normalized;
    }

    private static JsonObject copyAssistantOutputs(JsonObject nativeSpan) {
        JsonObject outputs = nativeSpan == null || !nativeSpan.has("outputs") || !nativeSpan.get("outputs").isJsonObject()
                ? null
                : nativeSpan.getAsJsonObject("outputs");
        // An absent or non-object outputs member is passed on as null.
        JsonObject assistantMessage = MiraUnifiedTraceUtils.toAssistantMessage(outputs);
        if (assistantMessage == null) {
            return null;
        }
        return assistantMessage;
    }

    /**
     * Adds the message to the target; leading system-reminder blocks of a user message are split out into a separate
     * system message.
     */
    private static void addNormalizedMessage(JsonArray target, JsonObject message) {
        String role = MiraJSONUtils.getString(message, "role");
        String text = MiraJSONUtils.getString(message, "text");
        // Messages that are not from a user, or whose text does not start with a system-reminder
        // after leading whitespace, are copied unchanged.
        if (!"user".equalsIgnoreCase(role) || !StringUtils.startsWith(StringUtils.stripStart(text, null), SYSTEM_REMINDER_START)) {
            target.add(message.deepCopy());
            return;
        }

        String remaining = StringUtils.stripStart(text, null);
        StringBuilder systemText = new StringBuilder();
        while (StringUtils.startsWith(remaining, SYSTEM_REMINDER_START)) {
            // An unterminated block keeps the whole original message and drops any system text
            // collected from earlier blocks.
            int endIndex = remaining.indexOf(SYSTEM_REMINDER_END, SYSTEM_REMINDER_START.length());
            if (endIndex < 0) {
                target.add(message.deepCopy());
                return;
            }
            // Consecutive blocks are joined by newlines. For example,
            // "<system-reminder>A</system-reminder> <system-reminder>B</system-reminder> hi" gives
            // system "A\nB" followed by user "hi".
            if (systemText.length() > 0) {
                systemText.append('\n');
            }
            systemText.append(remaining, SYSTEM_REMINDER_START.length(), endIndex);
            remaining = StringUtils.stripStart(remaining.substring(endIndex + SYSTEM_REMINDER_END.length()), null);
        }
        if (systemText.length() > 0) {
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("text", systemText.toString());
            target.add(systemMessage);
        }
        // The user part is dropped when only whitespace follows the blocks. Otherwise it keeps the
        // original message's other members with the remaining text.
        if (StringUtils.isNotBlank(remaining)) {
            JsonObject userMessage = message.deepCopy();
            userMessage.addProperty("text", remaining);
            target.add(userMessage);
        }
    }

    /**
     * A span counts as an LLM call only when its attributes carry a non-blank llmId.
     */
    private static boolean isLlmSpan(JsonObject span) {
        return StringUtils.isNotBlank(MiraJSONUtils.getString(getAttributes(span), "llmId"));
    }

    private static boolean isToolSpan(JsonObject span) {
        return StringUtils.isNotBlank(MiraJSONUtils.getString(getAttributes(span), "toolName"));
    }

    /**
     * Returns null when attributes is missing or not an object.
     */
    private static JsonObject getAttributes(JsonObject span) {
        return span != null && span.has("attributes") && span.get("attributes").isJsonObject()
                ? span.getAsJsonObject("attributes")
                : null;
    }

    /**
     * In the native path agentId and conversationId are read directly from the root attributes,
     * unlike the raw path, which builds them from common.
     */
    private static void enrichRootAttributes(JsonObject root, JsonObject nativeTrace) {
        JsonObject rootAttributes = MiraUnifiedTraceUtils.getOrCreateObject(root, "attributes");
        JsonObject nativeAttributes = getAttributes(nativeTrace);
        putIfNotBlank(rootAttributes, "agentId", MiraJSONUtils.getString(nativeAttributes, "agentId"));
        putIfNotBlank(rootAttributes, "conversationId", MiraJSONUtils.getString(nativeAttributes, "conversationId"));
    }

    /**
     * Blank or null values are never written, so absent data leaves no empty-string members.
     */
    private static void putIfNotBlank(JsonObject object, String name, String value) {
        if (StringUtils.isNotBlank(value)) {
            object.addProperty(name, value);
        }
    }
}
