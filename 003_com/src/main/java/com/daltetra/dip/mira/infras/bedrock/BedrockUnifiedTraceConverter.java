/*
 * Converts a native Bedrock trace span tree into a unified tree: one AGENT_TURN span holding
 * AGENTIC_LOOP_ITERATION spans, whose children are flat LLM_CALL and TOOL_CALL spans. convert
 * picks the root invocation, copies its timing and known attributes, then walks the tree
 * depth-first. Each event-loop-cycle span becomes an iteration, and the LLM and tool spans below
 * it are flattened into it in visit order. Within one walk, a PendingToolCalls list carries the
 * tool calls announced by LLM outputs, so later tool spans can be matched to them. Iterations with
 * no operation spans are rebuilt from their messages, and operations outside every cycle go into a
 * trailing fallback iteration.
 */
package com.daltetra.dip.mira.infras.bedrock;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceObservation;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static conversion functions; the private constructor blocks instantiation.
 */
public class BedrockUnifiedTraceConverter {

    private BedrockUnifiedTraceConverter() {}

    /**
     * Returns null only for null input. The root's llmProvider and llmId become the defaults for
     * every LLM call that lacks its own values.
     */
    public static LLMMeshTraceSpan convert(LLMMeshTraceSpan agentCall) {
        if (agentCall == null)
            return null;

        // The search is pre-order, so a root whose own name starts with invoke_agent is chosen
        // over any descendant.
        LLMMeshTraceSpan rootInvocation = findFirst(agentCall, "invoke_agent");
        if (rootInvocation == null)
            rootInvocation = agentCall;

        LLMMeshTraceSpan agentTurn = span("AGENT_TURN");
        copyTiming(rootInvocation, agentTurn);

        agentTurn.attributes.addProperty("daltetraAgentManagementUnifiedTraceVersion", 1L);
        agentTurn.attributes.addProperty("daltetraAgentManagementVersion", DKUApp.getDSSVersion().product_version);
        agentTurn.attributes.addProperty("daltetraAgentManagementSourceInfra", "BEDROCK");

        agentTurn.inputs = messagesInput(rootInvocation);
        agentTurn.outputs = assistantOutput(rootInvocation);
        // When the root gives no assistant message, the output of the last LLM span with outputs
        // in pre-order is used; if that also yields no assistant message, outputs stay null.
        if (agentTurn.outputs == null)
            agentTurn.outputs = assistantOutput(lastLlmWithOutput(rootInvocation));
        copyKnownAttributes(rootInvocation, agentTurn);
        LlmDefaults defaults = defaults(rootInvocation);

        // Iterations are appended before the fallback, so the fallback, when present, is always
        // the last child of the turn.
        collectIterations(rootInvocation, agentTurn, defaults);

        // Operations outside of any event loop cycle are grouped into a fallback iteration
        LLMMeshTraceSpan fallbackIteration = span("AGENTIC_LOOP_ITERATION");
        collectOutsideIterations(rootInvocation, fallbackIteration, defaults);
        if (!fallbackIteration.children.isEmpty()) {
            copyTiming(rootInvocation, fallbackIteration);
            agentTurn.children.add(fallbackIteration);
        }

        return agentTurn;
    }

    /**
     * Round-trips through JSON text into the structured span type, converts, then serializes the
     * result back to a JsonObject.
     */
    @Deprecated
    public static JsonObject convert(JsonObject nativeTrace) {
        if (nativeTrace == null)
            return null;

        LLMMeshTraceSpan structuredTrace = JSON.parse(JSON.json(nativeTrace), LLMMeshTraceSpan.class);
        return JSON.toJsonObject(convert(structuredTrace));
    }

    /**
     * Stops descending at each iteration span, so only the top-most cycle spans on each branch
     * become iterations; other spans are searched through.
     */
    private static void collectIterations(
            LLMMeshTraceSpan nativeNode,
            LLMMeshTraceSpan unifiedNode,
            LlmDefaults defaults
    ) {
        for (LLMMeshTraceSpan child : children(nativeNode)) {
            if (isIteration(child)) {
                unifiedNode.children.add(convertIteration(child, defaults));
                continue;
            }
            collectIterations(child, unifiedNode, defaults);
        }
    }

    /**
     * Each iteration gets its own PendingToolCalls, so a tool call announced in one iteration
     * never matches a tool span in another. The LangChain check covers the whole subtree,
     * including the iteration span itself.
     */
    private static LLMMeshTraceSpan convertIteration(LLMMeshTraceSpan source, LlmDefaults defaults) {
        LLMMeshTraceSpan target = span("AGENTIC_LOOP_ITERATION");
        copyTiming(source, target);
        collectOperations(source, target, defaults, new PendingToolCalls(), hasLangChainLlm(source), false, false);
        // Without operation spans, rebuild the operations from the iteration's messages
        if (target.children.isEmpty())
            synthesizeFromEvents(source, target, defaults);
        return target;
    }

    private static void collectOutsideIterations(
            LLMMeshTraceSpan nativeNode,
            LLMMeshTraceSpan unifiedNode,
            LlmDefaults defaults
    ) {
        collectOperations(nativeNode, unifiedNode, defaults, new PendingToolCalls(), hasLangChainLlm(nativeNode),
                false, false);
    }

    /**
     * Flattens every LLM and tool span under nativeNode into unifiedNode, skipping iteration
     * subtrees. Recursion continues below converted spans too, so an LLM call made inside a tool
     * still appears as a sibling of that tool. Below a converted LLM span, another chat span is
     * converted only if it carries messages or an assistant output. Below a converted tool span,
     * nested tool spans are never converted.
     */
    private static void collectOperations(
            LLMMeshTraceSpan nativeNode,
            LLMMeshTraceSpan unifiedNode,
            LlmDefaults parentDefaults,
            PendingToolCalls pendingToolCalls,
            boolean parentHasSpecificLlmSpan,
            boolean insideLlmSpan,
            boolean insideToolSpan
    ) {
        for (LLMMeshTraceSpan child : children(nativeNode)) {
            if (isIteration(child))
                continue;
            boolean isLlm = isLlm(child);
            boolean isTool = isTool(child);
            // When LangChain traced the LLM calls, the botocore spans for the same calls are skipped
            boolean duplicateBotocoreLlm = parentHasSpecificLlmSpan
                    && StringUtils.contains(stringAt(child.attributes, "otel.scope.name"), "instrumentation.botocore");
            boolean hasLlmTraceContent = messagesInput(child) != null || assistantOutput(child) != null;
            boolean convertLlm = isLlm
                    && !duplicateBotocoreLlm
                    && (!insideLlmSpan || hasLlmTraceContent);
            boolean convertTool = isTool && !insideToolSpan;
            if (convertLlm) {
                LLMMeshTraceSpan llm = convertLlm(child, parentDefaults);
                unifiedNode.children.add(llm);
                // Tool calls from this output are remembered before recursing, so tool spans
                // visited later in the walk can take them. For example, an output whose message
                // has toolCalls [{id:"a", function:{name:"search"}}] lets a later tool span with
                // toolId "a" claim that call.
                pendingToolCalls.remember(llm.outputs);
            } else if (convertTool) {
                unifiedNode.children.add(convertTool(child, pendingToolCalls));
            }

            collectOperations(
                    child,
                    unifiedNode,
                    parentDefaults,
                    pendingToolCalls,
                    parentHasSpecificLlmSpan,
                    insideLlmSpan || convertLlm,
                    insideToolSpan || convertTool);
        }
    }

    /**
     * Span-level llmId and llmProvider win over the root defaults; blank values count as missing,
     * and put omits the attribute when both are blank.
     */
    private static LLMMeshTraceSpan convertLlm(LLMMeshTraceSpan source, LlmDefaults defaults) {
        LLMMeshTraceSpan target = span("LLM_CALL");
        copyTiming(source, target);
        target.inputs = messagesInput(source);
        target.outputs = assistantOutput(source);
        target.usageMetadata = source.usageMetadata;

        String llmId = stringAt(source.attributes, "llmId");
        String llmProvider = stringAt(source.attributes, "llmProvider");

        put(target.attributes, "llmProvider", first(llmProvider, defaults.provider));
        put(target.attributes, "llmModelId", first(llmId, defaults.model));
        copyAvailableTools(source, target);

        return target;
    }

    /**
     * Tool definitions come from gen_ai.tool.definitions first, and from
     * completionQuerySettings.tools only when the first source gives an empty array. The result is
     * deep-copied so the unified span shares no JSON with the source.
     */
    private static void copyAvailableTools(LLMMeshTraceSpan source, LLMMeshTraceSpan target) {
        JsonArray availableTools = MiraUnifiedTraceUtils.extractAvailableTools(
                source.attributes.get("gen_ai.tool.definitions"));
        if (availableTools.isEmpty()) {
            JsonObject completionQuerySettings = MiraUnifiedTraceUtils.normalizeJsonObject(
                    source.attributes.get("completionQuerySettings"));
            availableTools = completionQuerySettings == null ? null
                    : MiraUnifiedTraceUtils.extractAvailableTools(completionQuerySettings.get("tools"));
        }
        if (availableTools != null && !availableTools.isEmpty())
            target.attributes.add("availableTools", availableTools.deepCopy());
    }

    /**
     * Inputs prefer the nested "input" object inside the source inputs. The tool name falls back
     * to the span name after "execute_tool", so "execute_tool search" gives "search".
     */
    private static LLMMeshTraceSpan convertTool(LLMMeshTraceSpan source, PendingToolCalls pendingToolCalls) {
        LLMMeshTraceSpan target = span("TOOL_CALL");
        copyTiming(source, target);
        JsonObject toolCallInput = object(source.inputs, "input");
        target.inputs = copy(toolCallInput == null ? source.inputs : toolCallInput);
        target.outputs = copy(source.outputs);

        String toolName = first(stringAt(source.attributes, "toolName"), suffix(source, "execute_tool"));
        String toolId = stringAt(source.attributes, "toolId");
        // Matches by toolId when present, otherwise by name; the matched call is removed, so it
        // cannot be claimed twice.
        JsonObject matchingToolCall = pendingToolCalls.take(toolId, toolName);

        if (matchingToolCall != null) {
            // A matching call fills in a missing id. If the span had no inputs, the call's
            // function arguments become the inputs, parsed by payload.
            toolId = first(toolId, stringAt(matchingToolCall, "id"), stringAt(matchingToolCall, "callId"));
            JsonObject function = object(matchingToolCall, "function");
            if (target.inputs == null && function != null)
                target.inputs = payload(function.get("arguments"));
        }

        // If neither the span nor the matched call gives an id, the span's own spanId is used.
        put(target.attributes, "toolCallId", first(toolId, stringAt(source.attributes, "spanId")));
        put(target.attributes, "toolName", toolName);
        put(target.attributes, "toolDescription", stringAt(source.attributes, "toolDescription"));

        // Only the first MCP call found in a depth-first search below this tool span is used.
        LLMMeshTraceSpan mcp = descendantMcp(source);
        String mcpTool = mcp == null ? null
                : first(stringAt(mcp.attributes, "toolName"), suffix(mcp, "mcp tools/call"));
        String mcpServer = mcp == null ? null
                : stringAt(mcp.attributes, "server.address");
        // For example, toolName "weather_get_forecast" and MCP tool "get_forecast" give server
        // "weather".
        if (StringUtils.isBlank(mcpServer) && StringUtils.endsWith(toolName, "_" + mcpTool)) {
            // Without a server address, derive it from the tool name, which reads <server>_<tool>
            // while the child MCP span only exposes <tool>.
            mcpServer = StringUtils.removeEnd(toolName, "_" + mcpTool);
        }
        if (mcp != null) {
            // Expose the MCP server and tool name on the tool call itself.
            target.attributes.addProperty("toolType", "MCP");
            put(target.attributes, "mcpServer", mcpServer);
            put(target.attributes, "mcpToolName", mcpTool);
        }
        return target;
    }

    /**
     * Replays the iteration's input messages in order. Each assistant message becomes a synthetic
     * LLM call whose input is every message before it, and its tool calls are indexed by id. Each
     * tool message's toolOutputs become tool calls joined to those calls by callId. Every message
     * is added to history only after it is handled, so a message is never part of its own input.
     */
    private static void synthesizeFromEvents(
            LLMMeshTraceSpan source,
            LLMMeshTraceSpan target,
            LlmDefaults defaults
    ) {
        JsonArray messages = messages(source.inputs);
        JsonArray history = new JsonArray();
        Map<String, JsonObject> toolCallsById = new HashMap<>();

        if (messages != null) {
            for (JsonElement elt : messages) {
                if (!elt.isJsonObject())
                    continue;
                JsonObject message = elt.getAsJsonObject();
                if ("assistant".equalsIgnoreCase(stringAt(message, "role"))) {
                    target.children.add(syntheticLlm(source, history, message, defaults));
                    indexCalls(message, toolCallsById);
                } else if ("tool".equalsIgnoreCase(stringAt(message, "role"))) {
                    addSyntheticTools(source, message, toolCallsById, target);
                }
                history.add(message.deepCopy());
            }
        }

        // The iteration output becomes a final LLM call unless an equal object already appears
        // among the input messages; JsonObject equality is structural.
        JsonObject output = MiraUnifiedTraceUtils.toAssistantMessage(source.outputs);
        if (output != null && !contains(messages, output))
            target.children.add(syntheticLlm(source, history, output, defaults));
    }

    /**
     * No per-call timing exists here, so the iteration's timing is reused. Inputs stay null when
     * history is empty, for example when the first message is from the assistant. Provider and
     * model come only from the root defaults.
     */
    private static LLMMeshTraceSpan syntheticLlm(
            LLMMeshTraceSpan source,
            JsonArray history,
            JsonObject assistantMessage,
            LlmDefaults defaults
    ) {
        LLMMeshTraceSpan llm = span("LLM_CALL");
        copyTiming(source, llm);
        if (!history.isEmpty()) {
            llm.inputs = new JsonObject();
            llm.inputs.add("messages", history.deepCopy());
        }
        llm.outputs = new JsonObject();
        llm.outputs.add("message", assistantMessage.deepCopy());
        put(llm.attributes, "llmProvider", defaults.provider);
        put(llm.attributes, "llmModelId", defaults.model);
        return llm;
    }

    /**
     * Ids come from "id" or "callId"; a later call with the same id replaces the earlier entry,
     * and calls without an id are not indexed.
     */
    private static void indexCalls(JsonObject message, Map<String, JsonObject> callsById) {
        JsonArray calls = messagesField(message, "toolCalls");
        if (calls == null)
            return;
        for (JsonElement elt : calls) {
            if (!elt.isJsonObject())
                continue;
            JsonObject call = elt.getAsJsonObject();
            String id = first(stringAt(call, "id"), stringAt(call, "callId"));
            if (id != null)
                callsById.put(id, call);
        }
    }

    /**
     * A toolOutput whose callId has no indexed call still yields a TOOL_CALL, with no name and no
     * inputs.
     */
    private static void addSyntheticTools(
            LLMMeshTraceSpan source,
            JsonObject assistantMessage,
            Map<String, JsonObject> callsById,
            LLMMeshTraceSpan target
    ) {
        JsonArray outputs = messagesField(assistantMessage, "toolOutputs");
        if (outputs == null)
            return;
        for (JsonElement elt : outputs) {
            if (!elt.isJsonObject())
                continue;
            JsonObject output = elt.getAsJsonObject();
            String id = stringAt(output, "callId");
            JsonObject call = callsById.get(id);
            JsonObject function = call == null ? null : object(call, "function");
            String name = function == null ? null : stringAt(function, "name");
            LLMMeshTraceSpan tool = span("TOOL_CALL");
            copyTiming(source, tool);
            put(tool.attributes, "toolCallId", id);
            tool.inputs = payload(function == null ? null : function.get("arguments"));
            tool.outputs = payload(output.get("output"));
            put(tool.attributes, "toolName", name);
            target.children.add(tool);
        }
    }

    /**
     * Returns null for a missing or JSON-null element and a deep copy for an object. A string that
     * starts with { or [ after trimming is parsed when possible. Any other value is wrapped, so
     * the text "abc" becomes {"value":"abc"}, and a string that fails to parse is wrapped
     * unchanged.
     */
    private static JsonObject payload(JsonElement element) {
        if (element == null || element.isJsonNull())
            return null;
        if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            String text = StringUtils.trim(element.getAsString());
            if (StringUtils.startsWith(text, "{") || StringUtils.startsWith(text, "[")) {
                JsonElement parsed = MiraJSONUtils.parseNestedPayload(text);
                if (parsed != null)
                    element = parsed;
            }
        }
        if (element.isJsonObject())
            return element.getAsJsonObject().deepCopy();
        JsonObject wrapper = new JsonObject();
        wrapper.add("value", element.deepCopy());
        return wrapper;
    }

    private static LLMMeshTraceSpan findFirst(LLMMeshTraceSpan node, String prefix) {
        if (StringUtils.startsWith(node.name, prefix))
            return node;
        for (LLMMeshTraceSpan child : children(node)) {
            LLMMeshTraceSpan found = findFirst(child, prefix);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * The node itself is considered first and any qualifying descendant replaces it, so the result
     * is the last qualifying span in pre-order.
     */
    private static LLMMeshTraceSpan lastLlmWithOutput(LLMMeshTraceSpan node) {
        if (node == null)
            return null;
        LLMMeshTraceSpan last = isLlm(node) && node.outputs != null ? node : null;
        for (LLMMeshTraceSpan child : children(node)) {
            LLMMeshTraceSpan childLast = lastLlmWithOutput(child);
            if (childLast != null)
                last = childLast;
        }
        return last;
    }

    /**
     * The node itself is not tested; only its descendants are, depth-first, and the first match
     * wins.
     */
    private static LLMMeshTraceSpan descendantMcp(LLMMeshTraceSpan node) {
        for (LLMMeshTraceSpan child : children(node)) {
            if (StringUtils.startsWith(child.name, "mcp tools/call")
                    || "tools/call".equals(stringAt(child.attributes, "mcp.method.name")))
                return child;
            LLMMeshTraceSpan nested = descendantMcp(child);
            if (nested != null)
                return nested;
        }
        return null;
    }

    /**
     * Keeps only span children and drops other observation kinds; the list is new, so callers may
     * iterate it freely.
     */
    private static List<LLMMeshTraceSpan> children(LLMMeshTraceSpan node) {
        List<LLMMeshTraceSpan> result = new ArrayList<>();
        for (LLMMeshTraceObservation child : node.children)
            if (child instanceof LLMMeshTraceSpan)
                result.add((LLMMeshTraceSpan) child);
        return result;
    }

    /**
     * Returns null when messages are missing or empty; otherwise it wraps a deep copy as
     * {"messages": [...]}.
     */
    private static JsonObject messagesInput(LLMMeshTraceSpan node) {
        JsonArray messages = node == null ? null : messages(node.inputs);
        if (messages == null || messages.isEmpty())
            return null;
        JsonObject input = new JsonObject();
        input.add("messages", messages.deepCopy());
        return input;
    }

    private static JsonObject assistantOutput(LLMMeshTraceSpan node) {
        JsonObject message = node == null ? null : MiraUnifiedTraceUtils.toAssistantMessage(node.outputs);
        if (message == null)
            return null;
        JsonObject output = new JsonObject();
        output.add("message", message);
        return output;
    }

    private static JsonArray messages(JsonObject input) {
        return messagesField(input, "messages");
    }

    /**
     * Returns null unless the field exists and holds an array, so callers need only a null check.
     */
    private static JsonArray messagesField(JsonObject object, String field) {
        return object == null || !object.has(field) || !object.get(field).isJsonArray()
                ? null : object.getAsJsonArray(field);
    }

    private static boolean contains(JsonArray array, JsonObject expected) {
        if (array == null)
            return false;
        for (JsonElement elt : array)
            if (elt.isJsonObject() && expected.equals(elt.getAsJsonObject()))
                return true;
        return false;
    }

    private static JsonObject object(JsonObject parent, String field) {
        return parent == null || !parent.has(field) || !parent.get(field).isJsonObject()
                ? null : parent.getAsJsonObject(field);
    }

    private static JsonObject copy(JsonObject object) {
        return object == null ? null : object.deepCopy();
    }

    private static boolean isIteration(LLMMeshTraceSpan span) {
        return "execute_event_loop_cycle".equals(stringAt(span.attributes, "gen_ai.operation.name"))
                || StringUtils.startsWith(span.name, "execute_event_loop_cycle");
    }

    /**
     * A name of exactly "chat" or starting with "chat " qualifies, so a name like "chatbot" does
     * not.
     */
    private static boolean isLlm(LLMMeshTraceSpan span) {
        return "chat".equals(stringAt(span.attributes, "gen_ai.operation.name"))
                || "chat".equals(span.name)
                || StringUtils.startsWith(span.name, "chat ");
    }

    private static boolean isTool(LLMMeshTraceSpan span) {
        return "execute_tool".equals(stringAt(span.attributes, "gen_ai.operation.name"))
                || StringUtils.startsWith(span.name, "execute_tool");
    }

    private static boolean isLangChainLlm(LLMMeshTraceSpan span) {
        return isLlm(span)
                && StringUtils.contains(stringAt(span.attributes, "otel.scope.name"), "instrumentation.langchain");
    }

    private static boolean hasLangChainLlm(LLMMeshTraceSpan node) {
        if (isLangChainLlm(node))
            return true;
        for (LLMMeshTraceSpan child : children(node))
            if (hasLangChainLlm(child))
                return true;
        return false;
    }

    /**
     * Trims the remainder, so "execute_tool  search" gives "search". A name equal to the operation
     * gives an empty string, which first() then skips as blank.
     */
    private static String suffix(LLMMeshTraceSpan span, String effectiveOperationName) {
        return StringUtils.startsWith(span.name, effectiveOperationName)
                ? StringUtils.trim(StringUtils.removeStart(span.name, effectiveOperationName)) : null;
    }

    private static String first(String... values) {
        return MiraUnifiedTraceUtils.firstNonBlank(values);
    }

    private static String stringAt(JsonObject object, String field) {
        return MiraJSONUtils.getString(object, field);
    }

    /**
     * Blank values are skipped, so unified attributes never hold empty strings.
     */
    private static void put(JsonObject object, String field, String value) {
        if (StringUtils.isNotBlank(value))
            object.addProperty(field, value);
    }

    /**
     * Creates a not-started span; callers copy timing from the source afterwards with copyTiming.
     */
    private static LLMMeshTraceSpan span(String name) {
        LLMMeshTraceSpan result = LLMMeshTraceSpan.newNotStarted();
        result.name = name;
        return result;
    }

    private static void copyTiming(LLMMeshTraceSpan source, LLMMeshTraceSpan target) {
        target.begin = source.begin;
        target.end = source.end;
        target.duration = source.duration;
    }

    private static void copyKnownAttributes(LLMMeshTraceSpan source, LLMMeshTraceSpan target) {
        for (String field : List.of("agentId", "agentVersion", "conversationId", "userId")) {
            String value = stringAt(source.attributes, field);
            put(target.attributes, field, value);
        }
    }

    /**
     * Read once from the root span and passed down unchanged to every LLM call, real or synthetic.
     */
    private static LlmDefaults defaults(LLMMeshTraceSpan span) {
        return new LlmDefaults(
                stringAt(span.attributes, "llmProvider"),
                stringAt(span.attributes, "llmId"));
    }

    private record LlmDefaults(String provider, String model) {}

    /**
     * Holds the tool calls announced by LLM outputs, in announcement order. take removes the first
     * call that matches, so two unnamed-id calls both named "search" go to the first and second
     * matching tool spans in turn.
     */
    private static final class PendingToolCalls {
        private final List<JsonObject> calls = new ArrayList<>();

        /**
         * Stores deep copies, so later changes to the unified LLM output do not affect matching.
         */
        void remember(JsonObject output) {
            JsonObject message = object(output, "message");
            JsonArray toolCalls = messagesField(message, "toolCalls");
            if (toolCalls == null)
                return;
            for (JsonElement elt : toolCalls)
                if (elt.isJsonObject())
                    calls.add(elt.getAsJsonObject().deepCopy());
        }

        /**
         * A non-blank toolCallId is matched only by id, with no fallback to name; the name is used
         * only when the id is blank.
         */
        JsonObject take(String toolCallId, String toolName) {
            for (int i = 0; i < calls.size(); i++) {
                JsonObject call = calls.get(i);
                JsonObject function = object(call, "function");
                String id = first(stringAt(call, "id"), stringAt(call, "callId"));
                String name = function == null ? null : stringAt(function, "name");
                boolean match = StringUtils.isNotBlank(toolCallId) ? toolCallId.equals(id)
                        : StringUtils.isNotBlank(toolName) && toolName.equals(name);
                if (match)
                    return calls.remove(i);
            }
            return null;
        }
    }
}
