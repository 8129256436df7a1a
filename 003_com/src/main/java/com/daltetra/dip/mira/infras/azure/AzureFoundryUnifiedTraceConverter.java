/*
 * Converts an aggregated Azure Foundry native trace, a JSON tree of spans, into a unified trace
 * rooted at an AGENT_TURN span. convertAggregate flattens the tree in pre-order with collectSpans
 * and picks the shallowest agent or workflow span as the root. It fills the turn's attributes,
 * inputs, outputs and usage from that root, falling back to the trace itself. It then gathers tool
 * calls and tool results from span message payloads and pairs execute_tool spans with those
 * messages. Finally it emits LLM_CALL and TOOL_CALL children, in span order, under a single
 * AGENTIC_LOOP_ITERATION.
 */
package com.daltetra.dip.mira.infras.azure;

import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.addRootAttributes;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.children;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.copyMember;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.copyTiming;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.createSpan;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.firstNonBlank;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.getChildSpans;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.getOrCreateObject;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.isEmpty;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.putIfNotEmpty;
import static com.daltetra.dip.mira.MiraUnifiedTraceUtils.toAssistantMessage;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

// Builds the unified Mira trace from an aggregated Azure Foundry native trace.
final class AzureFoundryUnifiedTraceConverter {
    /**
     * Operations that mark an agent-level span. Such a span becomes the rootParent of its
     * descendants and is a candidate for the turn's root.
     */
    private static final Set<String> AGENT_OPERATIONS = Set.of("invoke_agent", "invoke_workflow");
    /**
     * Operations treated as model inference; each span with one of these produces an LLM_CALL.
     */
    private static final Set<String> LLM_OPERATIONS = Set.of("chat", "generate_content", "text_completion");

    private AzureFoundryUnifiedTraceConverter() {
    }

    /**
     * Returns null only for null input. Otherwise it always returns an AGENT_TURN, which gets an
     * iteration child only when at least one call was produced. The steps run in a fixed order:
     * results are collected, then explicit spans are matched, then children are emitted.
     */
    static JsonObject convertAggregate(JsonObject nativeTrace) {
        if (nativeTrace == null) {
            return null;
        }
        // Spans are stored parent before children. Later loops depend on this order, both for the
        // order of emitted children and for first-seen-wins deduplication.
        List<SpanContext> spans = new ArrayList<>();
        for (JsonElement child : getChildSpans(nativeTrace)) {
            collectSpans(child.getAsJsonObject(), null, 0, spans);
        }
        SpanContext root = null;
        // The strict depth comparison keeps the first span in pre-order on ties. For example, with
        // invoke_agent at depth 2 and invoke_workflow at depth 1, the workflow span becomes the
        // root.
        for (SpanContext span : spans) {
            if (AGENT_OPERATIONS.contains(getOperationName(span.span()))) {
                if ((root == null) || (span.depth() < root.depth())) {
                    root = span;
                }
            }
        }
        // With no agent span, rootSpan is null; getObject and getString then return null, so every
        // root lookup below falls through to trace-level values.
        JsonObject rootSpan = root == null ? null : root.span();
        JsonObject agentTurn = createSpan("AGENT_TURN");
        copyTiming(rootSpan, agentTurn);
        // The trace's own timing is used when the root span supplied no begin.
        if (!agentTurn.has("begin")) {
            copyTiming(nativeTrace, agentTurn);
        }
        addRootAttributes(agentTurn, "AZURE_FOUNDRY");
        JsonObject traceAttrs = getObject(nativeTrace, "attributes");
        JsonObject rootAttrs = getObject(rootSpan, "attributes");
        JsonObject agentAttrs = agentTurn.getAsJsonObject("attributes");
        // Root-span attributes win over trace attributes. Within each source, the keys are tried
        // in the listed order and the first non-blank trimmed value is used.
        AzureFoundryLogUtils.addString(agentAttrs, "agentId", firstNonBlank(getString(rootAttrs, "agentId", "gen_ai.agent.id"), getString(traceAttrs, "agentId", "gen_ai.agent.id")));
        AzureFoundryLogUtils.addString(agentAttrs, "conversationId", firstNonBlank(getString(rootAttrs, "conversationId", "gen_ai.conversation.id", "conversation.id", "session.id"), getString(traceAttrs, "conversationId", "gen_ai.conversation.id", "conversation.id", "session.id")));
        AzureFoundryLogUtils.addString(agentAttrs, "userId", firstNonBlank(getString(rootAttrs, "userId", "user.id"), getString(traceAttrs, "userId", "user.id")));
        for (String key : List.of("responseId", "operationId", "status", "resultCode", "model")) {
            AzureFoundryLogUtils.addString(agentAttrs, key, firstNonBlank(getString(rootAttrs, key), getString(traceAttrs, key)));
        }
        JsonObject agentInputs = getObject(rootSpan, "inputs");
        if (agentInputs == null) {
            agentInputs = getObject(nativeTrace, "inputs");
        }
        putIfNotEmpty(agentTurn, "inputs", agentInputs);
        // Output precedence: the root span's assistant message, then the latest LLM span's
        // assistant message, then the trace's own outputs.
        JsonObject agentOutputs = normalizeAssistantOutputs(rootSpan);
        if (agentOutputs == null) {
            agentOutputs = findLatestLlmOutputs(spans);
        }
        if (agentOutputs == null) {
            agentOutputs = normalizeAssistantOutputs(nativeTrace);
        }
        putIfNotEmpty(agentTurn, "outputs", agentOutputs);
        // Usage has the opposite precedence to outputs: trace-level first, then the root span.
        JsonObject usage = getObject(nativeTrace, "usageMetadata");
        if (usage == null) {
            usage = getObject(rootSpan, "usageMetadata");
        }
        putIfNotEmpty(agentTurn, "usageMetadata", usage);

        // toolResults holds results found in outputs and inputToolResults those found in inputs,
        // both keyed by call id. allToolMessages deduplicates messages by key().
        // toolMessagesByCallId indexes first-seen messages that carry an id. traceToolMessageKeys
        // marks the messages counted as this trace's own.
        Map<String, JsonElement> toolResults = new LinkedHashMap<>();
        Map<String, JsonElement> inputToolResults = new LinkedHashMap<>();
        Map<String, ToolMessage> toolMessagesByCallId = new LinkedHashMap<>();
        Map<String, ToolMessage> allToolMessages = new LinkedHashMap<>();
        Set<String> traceToolMessageKeys = new LinkedHashSet<>();
        // Collect tool results and tool call messages from span inputs and outputs; only
        // messages from outputs (or with a known result) count as belonging to this trace.
        for (SpanContext span : spans) {
            JsonObject spanJson = span.span();
            for (String field : List.of("inputs", "outputs")) {
                JsonObject container = getObject(spanJson, field);
                boolean current = StringUtils.equals(field, "outputs");
                collectToolResults(container, current ? toolResults : inputToolResults);
                for (ToolMessage message : collectToolMessages(container)) {
                    // putIfAbsent returns null only on a key's first appearance, so a repeated
                    // message never replaces the indexed one. The id is either null or non-blank,
                    // because getString trims to null.
                    if ((allToolMessages.putIfAbsent(message.key(), message) == null) && (message.id != null)) {
                        toolMessagesByCallId.put(message.id, message);
                    }
                    if (current) {
                        traceToolMessageKeys.add(message.key());
                    }
                }
            }
        }
        // At this point toolResults holds only output results. A message seen only in inputs
        // therefore still counts as this trace's when an output carried a result for its id.
        for (ToolMessage message : allToolMessages.values()) {
            if (toolResults.containsKey(message.id)) {
                traceToolMessageKeys.add(message.key());
            }
        }
        // Input results only fill call ids with no output result, so an output result for the same
        // id wins.
        inputToolResults.forEach(toolResults::putIfAbsent);

        // Matching runs before emission so reservedToolMessages is complete when LLM spans are
        // walked. Otherwise a message could be emitted from an LLM span and again from a later
        // tool span.
        Map<JsonObject, ToolMessage> explicitToolMessages = matchExplicitToolMessages(spans, toolMessagesByCallId, allToolMessages, traceToolMessageKeys);
        Set<String> reservedToolMessages = new LinkedHashSet<>();
        for (ToolMessage message : explicitToolMessages.values()) {
            reservedToolMessages.add(message.key());
        }
        // All inference and tool steps go into a single AGENTIC_LOOP_ITERATION below AGENT_TURN.
        JsonObject iteration = createSpan("AGENTIC_LOOP_ITERATION");
        copyTiming(agentTurn, iteration);
        JsonArray children = children(iteration);
        Set<String> processedMessageTools = new LinkedHashSet<>();
        // Children follow the pre-order of spans. Agent spans produce nothing themselves, but
        // their descendants are still visited because the list is flat.
        for (SpanContext context : spans) {
            JsonObject span = context.span();
            String operation = getOperationName(span);
            if (LLM_OPERATIONS.contains(operation)) {
                // Each LLM span takes its default tools from its nearest agent ancestor, not
                // necessarily from the chosen root.
                JsonArray defaultTools = getDefaultTools(context, rootSpan, traceAttrs);
                children.add(convertLlmCall(span, defaultTools));
                // Tool calls requested in this LLM span's outputs are placed right after its
                // LLM_CALL, but only when a result is known. processedMessageTools.add returns
                // false on a repeat, so each message yields at most one TOOL_CALL.
                List<ToolMessage> outputTools = collectToolMessages(getObject(span, "outputs"));
                for (ToolMessage tool : outputTools) {
                    // Tool calls claimed by an explicit tool span are not added from the message.
                    if (!reservedToolMessages.contains(tool.key())
                            && toolResults.containsKey(tool.id)
                            && processedMessageTools.add(tool.key())) {
                        children.add(convertMessageToolCall(span, tool, toolResults.get(tool.id)));
                    }
                }
            } else if (StringUtils.equals(operation, "execute_tool")) {
                ToolMessage explicit = explicitToolMessages.get(span);
                // The span's own call id is preferred; the matched message's id is used only when
                // the span has none, and the chosen id looks up the result.
                String toolCallId = firstNonBlank(getToolCallId(span),
                                explicit == null ? null : explicit.id);
                children.add(convertToolCall(span, explicit, toolResults.get(toolCallId)));
                if (explicit != null) {
                    processedMessageTools.add(explicit.key());
                }
            }
        }
        // Tool calls of this trace that have a result but no tool span are added from their messages.
        for (ToolMessage tool : allToolMessages.values()) {
            JsonElement result = toolResults.get(tool.id);
            if (traceToolMessageKeys.contains(tool.key())
                    && toolResults.containsKey(tool.id)
                    && (!reservedToolMessages.contains(tool.key()))
                    && processedMessageTools.add(tool.key())) {
                children.add(convertMessageToolCall(rootSpan == null ? nativeTrace : rootSpan,
                        tool, result));
            }
        }
        // An empty iteration is dropped, so a trace with no calls yields a bare AGENT_TURN.
        if (!children.isEmpty()) {
            children(agentTurn).add(iteration);
        }
        return agentTurn;
    }

    /**
     * Two passes over execute_tool spans, each message key claimable once. The first pass pairs
     * spans by exact call id in span order. The second pass takes unmatched spans and pairs each
     * with the first unclaimed trace message of the same tool name, in allToolMessages order.
     * IdentityHashMap is used because Gson's JsonObject equality is structural, so two identical
     * spans would collide in a regular map.
     */
    private static Map<JsonObject, ToolMessage> matchExplicitToolMessages(List<SpanContext> contexts,
            Map<String, ToolMessage> messagesByCallId, Map<String, ToolMessage> allToolMessages,
            Set<String> traceToolMessageKeys) {
        Map<JsonObject, ToolMessage> result = new IdentityHashMap<>();
        Set<String> matchedKeys = new LinkedHashSet<>();
        List<JsonObject> toolSpans = new ArrayList<>();
        for (SpanContext context : contexts) {
            JsonObject span = context.span();
            if (!StringUtils.equals(getOperationName(span), "execute_tool")) {
                continue;
            }
            toolSpans.add(span);
            ToolMessage message = messagesByCallId.get(getToolCallId(span));
            if ((message != null) && matchedKeys.add(message.key())) {
                result.put(span, message);
            }
        }
        for (JsonObject span : toolSpans) {
            if (result.containsKey(span)) {
                continue;
            }
            String callId = getToolCallId(span);
            String toolName = getToolName(span);
            for (ToolMessage message : allToolMessages.values()) {
                if ((toolName != null)
                        && StringUtils.equals(toolName, message.name)
                        && ((callId == null) || (message.id == null))
                        && traceToolMessageKeys.contains(message.key())
                        && matchedKeys.add(message.key())) {
                    result.put(span, message);
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Picks the assistant outputs of the LLM span with the latest timestamp. Equal times go to the
     * later span in the list, because of !isBefore. An undated span replaces the pick only while
     * nothing dated has been seen. For example, with A ending 10:00, B undated and C ending 09:00,
     * A is kept; if every span is undated, the last one wins.
     */
    private static JsonObject findLatestLlmOutputs(List<SpanContext> contexts) {
        JsonObject bestOutputs = null;
        OffsetDateTime bestDate = null;
        for (SpanContext context : contexts) {
            if (!LLM_OPERATIONS.contains(getOperationName(context.span()))) {
                continue;
            }
            JsonObject outputs = normalizeAssistantOutputs(context.span());
            if (outputs == null) {
                continue;
            }
            OffsetDateTime end = getSpanTimestamp(context.span());
            if ((bestOutputs == null)
                    || ((end != null) && ((bestDate == null) || !end.isBefore(bestDate)))
                    || ((end == null) && (bestDate == null))) {
                bestOutputs = outputs;
                bestDate = end;
            }
        }
        return bestOutputs;
    }

    /**
     * Prefers end and falls back to begin when end is absent or fails to parse.
     * OffsetDateTime.parse needs an ISO-8601 value with an offset; otherwise the result is null.
     */
    private static OffsetDateTime getSpanTimestamp(JsonObject span) {
        for (String field : List.of("end", "begin")) {
            String raw = getString(span, field);
            if (raw == null) {
                continue;
            }
            try {
                return OffsetDateTime.parse(raw);
            } catch (DateTimeParseException ignored) {
                // Try the next timestamp candidate.
            }
        }
        return null;
    }

    /**
     * A pre-order walk. An agent span becomes its own rootParent, and each descendant records its
     * nearest agent ancestor, or null when it has none. Top-level spans get depth 0. Every child
     * element must be a JSON object, since getAsJsonObject is called on it.
     */
    private static void collectSpans(JsonObject span, JsonObject rootParent, int depth, List<SpanContext> result) {
        JsonObject effectiveRoot = AGENT_OPERATIONS.contains(getOperationName(span)) ? span : rootParent;
        result.add(new SpanContext(span, effectiveRoot, depth));
        for (JsonElement child : getChildSpans(span)) {
            collectSpans(child.getAsJsonObject(), effectiveRoot, depth + 1, result);
        }
    }

    /**
     * An LLM span inside an agent span uses only that ancestor's tools, even when they are empty.
     * The root-span and trace fallback applies only to LLM spans outside any agent span.
     */
    private static JsonArray getDefaultTools(SpanContext span, JsonObject rootSpan, JsonObject traceAttrs) {
        if (span.rootParent() != null) {
            return extractAvailableTools(getObject(span.rootParent(), "attributes"));
        }
        JsonArray rootTools = extractAvailableTools(getObject(rootSpan, "attributes"));
        return rootTools.isEmpty() ? extractAvailableTools(traceAttrs) : rootTools;
    }

    /**
     * The span's own tool list overrides the defaults. The list is deep-copied, so a default array
     * shared by several calls is not aliased in the output.
     */
    private static JsonObject convertLlmCall(JsonObject nativeSpan, JsonArray defaultTools) {
        JsonObject result = createSpan("LLM_CALL");
        copyTiming(nativeSpan, result);
        putIfNotEmpty(result, "inputs", getObject(nativeSpan, "inputs"));
        putIfNotEmpty(result, "outputs", normalizeAssistantOutputs(nativeSpan));
        putIfNotEmpty(result, "usageMetadata", getObject(nativeSpan, "usageMetadata"));
        JsonObject nativeAttrs = getObject(nativeSpan, "attributes");
        JsonObject attrs = new JsonObject();
        AzureFoundryLogUtils.addString(attrs, "llmProvider", getString(nativeAttrs, "gen_ai.provider.name", "gen_ai.system", "llm.provider", "llm.system", "llmProvider", "provider"));
        // The model id is read from the attribute keys in order, then from the span's top-level
        // "model" field.
        AzureFoundryLogUtils.addString(attrs, "llmModelId", firstNonBlank(getString(nativeAttrs, "gen_ai.response.model", "gen_ai.request.model", "llm.response.model_name", "llm.model_name", "llm.request.model_name", "llmModelId", "llmModel", "llmId", "model"), getString(nativeSpan, "model")));
        JsonArray availableTools = extractAvailableTools(nativeAttrs);
        if (availableTools.isEmpty()) {
            availableTools = defaultTools;
        }
        if (!availableTools.isEmpty()) {
            attrs.add("availableTools", availableTools.deepCopy());
        }
        JsonElement finishReasons = nativeAttrs == null ? null : nativeAttrs.get("finishReasons");
        if (!isEmpty(finishReasons)) {
            attrs.add("finishReasons", finishReasons.deepCopy());
        }
        putIfNotEmpty(result, "attributes", attrs);
        return result;
    }

    /**
     * Input precedence: the arguments attribute, then tool.parameters, then input.value, then the
     * matched message's arguments, then the span's inputs. Outputs follow the same pattern, with
     * the message result before the span's outputs. toolCallId falls back to the spanId attribute.
     */
    private static JsonObject convertToolCall(JsonObject nativeSpan, ToolMessage tool, JsonElement messageResult) {
        JsonObject result = createSpan("TOOL_CALL");
        copyTiming(nativeSpan, result);
        JsonObject nativeAttrs = getObject(nativeSpan, "attributes");
        JsonObject attrs = new JsonObject();
        AzureFoundryLogUtils.addString(attrs, "toolName", firstNonBlank(getToolName(nativeSpan), tool == null ? null : tool.name));
        AzureFoundryLogUtils.addString(attrs, "toolCallId", firstNonBlank(getToolCallId(nativeSpan), tool == null ? null : tool.id, getString(nativeAttrs, "spanId")));
        AzureFoundryLogUtils.addString(attrs, "toolType", getString(nativeAttrs, "gen_ai.tool.type", "toolType"));
        AzureFoundryLogUtils.addString(attrs, "toolDescription", getString(nativeAttrs, "gen_ai.tool.description", "tool.description"));
        putIfNotEmpty(result, "attributes", attrs);
        JsonElement inputs = nativeAttrs == null ? null : nativeAttrs.get("gen_ai.tool.call.arguments");
        if (inputs == null && (nativeAttrs != null)) inputs = nativeAttrs.get("tool.parameters");
        if (inputs == null && (nativeAttrs != null)) inputs = nativeAttrs.get("input.value");
        if (inputs == null && (tool != null)) inputs = tool.arguments;
        if (inputs == null) inputs = nativeSpan.get("inputs");
        addToolPayload(result, "inputs", "input", inputs);
        JsonElement outputs = nativeAttrs == null ? null : nativeAttrs.get("gen_ai.tool.call.result");
        if (outputs == null && (nativeAttrs != null)) outputs = nativeAttrs.get("output.value");
        if (outputs == null) outputs = messageResult;
        if (outputs == null) outputs = nativeSpan.get("outputs");
        addToolPayload(result, "outputs", "result", outputs);
        String error = getString(nativeAttrs, "error.message", "exception.message", "error.type");
        JsonElement success = nativeAttrs == null ? null : nativeAttrs.get("success");
        // An explicit error text wins. Otherwise, a boolean success of false yields the
        // resultCode, or a default text when there is none.
        if (StringUtils.isBlank(error) && success != null && success.isJsonPrimitive() && success.getAsJsonPrimitive().isBoolean() && !success.getAsBoolean()) {
            error = firstNonBlank(getString(nativeAttrs, "resultCode"), "Tool call failed");
        }
        if (StringUtils.isNotBlank(error)) {
            // The error is added to the outputs object, which is created when absent. When the
            // output was wrapped, the error sits beside the "result" key.
            JsonObject outputsJson = getOrCreateObject(result, "outputs");
            outputsJson.addProperty("error", error);
        }
        return result;
    }

    /**
     * Builds a TOOL_CALL from a tool message rather than a tool span. Only "begin" is copied from
     * the source span, because the message carries no timing of its own.
     */
    private static JsonObject convertMessageToolCall(JsonObject source, ToolMessage tool, JsonElement result) {
        JsonObject call = createSpan("TOOL_CALL");
        copyMember(source, call, "begin");
        JsonObject attrs = new JsonObject();
        AzureFoundryLogUtils.addString(attrs, "toolName", tool.name);
        AzureFoundryLogUtils.addString(attrs, "toolCallId", tool.id);
        putIfNotEmpty(call, "attributes", attrs);
        addToolPayload(call, "inputs", "input", tool.arguments);
        addToolPayload(call, "outputs", "result", result);
        return call;
    }

    /**
     * Reads toolCalls arrays from the container itself and from each object in its messages array.
     * Name and arguments come from a nested "function" object when present, else from the entry
     * itself; the id always comes from the entry. Null input yields an empty list.
     */
    private static List<ToolMessage> collectToolMessages(JsonObject container) {
        List<ToolMessage> result = new ArrayList<>();
        if (container == null) {
            return result;
        }
        List<JsonObject> candidates = new ArrayList<>();
        candidates.add(container);
        JsonArray messages = container.has("messages") && container.get("messages").isJsonArray() ? container.getAsJsonArray("messages") : null;
        if (messages != null) {
            for (JsonElement messageElement : messages) {
                if (messageElement.isJsonObject()) {
                    candidates.add(messageElement.getAsJsonObject());
                }
            }
        }
        for (JsonObject candidate : candidates) {
            JsonArray toolCalls = candidate.has("toolCalls") && candidate.get("toolCalls").isJsonArray() ? candidate.getAsJsonArray("toolCalls") : null;
            if (toolCalls == null) {
                continue;
            }
            for (JsonElement toolElement : toolCalls) {
                if (!toolElement.isJsonObject()) {
                    continue;
                }
                JsonObject tool = toolElement.getAsJsonObject();
                JsonObject function = getObject(tool, "function");
                JsonObject source = function == null ? tool : function;
                JsonElement args = source.get("arguments");
                if (args == null) args = source.get("args");
                if (args == null) args = source.get("input");
                result.add(new ToolMessage(getString(tool, "id", "call_id", "callId", "tool_call_id"),
                        firstNonBlank(getString(source, "name", "toolName", "tool_name"), getString(tool, "name", "toolName", "tool_name")), args));
            }
        }
        return result;
    }

    /**
     * Only messages[].toolOutputs are read. Entries without a non-blank call id are dropped.
     * putIfAbsent keeps the first result per id, so across calls earlier spans win.
     */
    private static void collectToolResults(JsonObject container, Map<String, JsonElement> results) {
        if (container == null || !container.has("messages") || !container.get("messages").isJsonArray()) {
            return;
        }
        for (JsonElement messageElement : container.getAsJsonArray("messages")) {
            JsonObject message = messageElement.isJsonObject() ? messageElement.getAsJsonObject() : null;
            JsonArray outputs = message != null && message.has("toolOutputs") && message.get("toolOutputs").isJsonArray() ? message.getAsJsonArray("toolOutputs") : null;
            if (outputs == null) {
                continue;
            }
            for (JsonElement outputElement : outputs) {
                JsonObject output = outputElement.isJsonObject() ? outputElement.getAsJsonObject() : null;
                String callId = getString(output, "callId", "call_id", "tool_call_id", "id");
                JsonElement payload = output == null ? null : output.get("output");
                if (StringUtils.isNotBlank(callId)) {
                    results.putIfAbsent(callId, normalizePayload(payload));
                }
            }
        }
    }

    /**
     * A payload that normalizes to an object is stored as is; anything else is wrapped under
     * scalarKey. For example, [1,2] with scalarKey "result" becomes {"result":[1,2]}. An empty
     * payload adds nothing.
     */
    private static void addToolPayload(JsonObject parent, String key, String scalarKey, JsonElement payload) {
        JsonElement normalized = normalizePayload(payload);
        if (isEmpty(normalized)) {
            return;
        }
        if (normalized.isJsonObject()) {
            parent.add(key, normalized.deepCopy());
            return;
        }
        JsonObject wrapped = new JsonObject();
        wrapped.add(scalarKey, normalized.deepCopy());
        parent.add(key, wrapped);
    }

    /**
     * Returns {"message": ...}, or null when toAssistantMessage yields no message for the span's
     * outputs.
     */
    private static JsonObject normalizeAssistantOutputs(JsonObject span) {
        JsonObject message = toAssistantMessage(getObject(span, "outputs"));
        if (message == null) {
            return null;
        }
        JsonObject outputs = new JsonObject();
        outputs.add("message", message);
        return outputs;
    }

    /**
     * JSON null becomes null. A string is replaced by its parsed form when parseNestedPayload
     * returns one, and is kept as a copy otherwise. Every non-null result is a copy or a freshly
     * parsed value, never the input element itself.
     */
    private static JsonElement normalizePayload(JsonElement value) {
        if ((value == null) || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
            return parsed == null ? value.deepCopy() : parsed;
        }
        return value.deepCopy();
    }

    /**
     * Lookup order: the gen_ai.operation.name attribute, then the OpenInference span kind (matched
     * case-insensitively and mapped to a gen_ai operation), then the operationName attribute, then
     * the first word of the span name. For example, the name "execute_tool get_weather" gives
     * "execute_tool". A name with no space is returned whole, and a null name gives null.
     */
    private static String getOperationName(JsonObject span) {
        JsonObject attrs = getObject(span, "attributes");
        String result = getString(attrs, "gen_ai.operation.name");
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        // An unrecognised kind falls through to the later checks.
        String kind = StringUtils.upperCase(getString(attrs, "openinference.span.kind"));
        if (kind != null) {
            switch (kind) {
                case "CHAIN" -> { return "invoke_workflow"; }
                case "LLM" -> { return "chat"; }
                case "AGENT" -> { return "invoke_agent"; }
                case "TOOL" -> { return "execute_tool"; }
                default -> {
                }
            }
        }
        result = getString(attrs, "operationName");
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        String name = MiraJSONUtils.getString(span, "name");
        int delimiter = StringUtils.indexOf(name, ' ');
        return delimiter < 0 ? name : StringUtils.substring(name, 0, delimiter);
    }

    /**
     * Falls back to the trimmed text after the "execute_tool " prefix of the span name. For
     * example, "execute_tool  search " gives "search"; a name without the prefix gives null.
     */
    private static String getToolName(JsonObject span) {
        JsonObject attrs = getObject(span, "attributes");
        String result = getString(attrs, "gen_ai.tool.name", "tool.name", "toolName", "tool_name");
        if (StringUtils.isNotBlank(result)) {
            return result;
        }
        String name = MiraJSONUtils.getString(span, "name");
        return StringUtils.startsWith(name, "execute_tool ") ? StringUtils.trimToNull(StringUtils.removeStart(name, "execute_tool ")) : null;
    }

    private static String getToolCallId(JsonObject span) {
        JsonObject attrs = getObject(span, "attributes");
        return getString(attrs, "gen_ai.tool.call.id", "tool.id", "tool_call.id", "toolCallId", "callId");
    }

    /**
     * gen_ai.tool.definitions is tried first. When that yields no tools, OpenInference's flattened
     * llm.tools.N.tool.json_schema keys are used instead.
     */
    private static JsonArray extractAvailableTools(JsonObject attributes) {
        JsonArray result = MiraUnifiedTraceUtils.extractAvailableTools(attributes == null ? null : attributes.get("gen_ai.tool.definitions"));
        if (!result.isEmpty() || (attributes == null)) {
            return result;
        }
        // The TreeMap orders tools by numeric index, so index 2 comes before 10, unlike a string
        // sort. Keys with a non-numeric index, and schemas that do not normalize to an object, are
        // skipped.
        Map<Integer, JsonElement> openInferenceTools = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : attributes.entrySet()) {
            if (!StringUtils.startsWith(entry.getKey(), "llm.tools.")
                    || !StringUtils.endsWith(entry.getKey(), ".tool.json_schema")) {
                continue;
            }
            String index = StringUtils.substringBetween(entry.getKey(), "llm.tools.", ".tool.json_schema");
            JsonElement tool = normalizePayload(entry.getValue());
            if (StringUtils.isNumeric(index) && (tool != null) && tool.isJsonObject()) {
                openInferenceTools.put(Integer.parseInt(index), tool);
            }
        }
        JsonArray rawOpenInferenceTools = new JsonArray();
        for (JsonElement tool : openInferenceTools.values()) {
            rawOpenInferenceTools.add(tool);
        }
        return MiraUnifiedTraceUtils.extractAvailableTools(rawOpenInferenceTools);
    }

    /**
     * Returns null for a null parent, a missing key or a non-object value, so callers can chain
     * lookups without null checks.
     */
    private static JsonObject getObject(JsonObject parent, String key) {
        JsonElement result = parent == null ? null : parent.get(key);
        return (result != null) && result.isJsonObject() ? result.getAsJsonObject() : null;
    }

    /**
     * Returns the first key whose value is non-blank, trimmed. A null parent, or no matching key,
     * gives null.
     */
    private static String getString(JsonObject parent, String... keys) {
        if (parent == null) {
            return null;
        }
        for (String key : keys) {
            String result = StringUtils.trimToNull(MiraJSONUtils.getNormalizedString(parent, key));
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * rootParent is the nearest agent span, the span itself when it is one, or null outside every
     * agent span. depth counts from the trace's top-level spans.
     */
    private record SpanContext(JsonObject span, JsonObject rootParent, int depth) {
    }

    /**
     * key() is the deduplication identity: the id when one is present, otherwise the name plus the
     * serialized arguments. Two id-less calls with the same name and arguments therefore collapse
     * into one. The "id:" and "call:" prefixes keep the two kinds of key apart.
     */
    private record ToolMessage(String id, String name, JsonElement arguments) {
        private String key() {
            return StringUtils.isNotBlank(id) ? "id:" + id : "call:" + StringUtils.defaultString(name) + ":" + JSON.json(arguments);
        }
    }
}
