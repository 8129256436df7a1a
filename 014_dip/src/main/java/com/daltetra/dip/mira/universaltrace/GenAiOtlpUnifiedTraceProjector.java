/*
 * Converts a JSON span tree of GenAI OpenTelemetry spans into unified trace objects: each agent
 * span becomes an AGENT_TURN root holding one AGENTIC_LOOP_ITERATION, and that iteration lists the
 * LLM_CALL and TOOL_CALL spans found beneath the agent as a flat sequence in depth-first order.
 * The supports check walks the tree looking for any span that carries a gen_ai operation name or
 * matches the agent, LLM or tool naming tests. Conversion first gathers every agent span; a tree
 * with no agent span is converted as one turn. Message inputs, outputs, token usage, cost and tool
 * lists are each taken from a chain of fallbacks: the span's own inputs or outputs fields, Vertex
 * agent llm_request or llm_response attributes, gen_ai message and choice events, and nearby child
 * spans. All helpers are static and keep no state between calls, and each projected object is
 * newly built.
 */
package com.daltetra.dip.mira.universaltrace;

import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Holds no fields, so one instance can serve any number of traces; every result is built from
 * scratch on each call.
 */
final class GenAiOtlpUnifiedTraceProjector implements OtlpUnifiedTraceProjector {

    @Override
    public boolean supports(JsonObject trace) {
        // Any span in the tree counts, not only the root, so a trace whose GenAI spans sit under
        // unrelated wrapper spans is still accepted.
        return containsGenAiOperation(trace);
    }

    @Override
    public JsonObject project(JsonObject trace) {
        // Only the first agent turn is returned and later turns are dropped; the result is null
        // only when projectAll gives an empty list, which happens only for a null trace, because
        // otherwise at least one turn is produced.
        List<JsonObject> projected = projectAll(trace);
        return projected.isEmpty() ? null : projected.get(0);
    }

    @Override
    public List<JsonObject> projectAll(JsonObject trace) {
        // A null trace yields an empty list, which in turn makes project return null.
        if (trace == null) {
            return List.of();
        }

        List<JsonObject> agentSpans = new ArrayList<>();
        // The walk goes through the whole tree, including agent spans nested inside other agent
        // spans, and adds them in pre-order, so a parent agent always comes before the agents it
        // contains.
        collectAgentSpans(trace, agentSpans);
        // With no agent span the whole trace is treated as one turn, so traces that hold only LLM
        // or tool spans still produce a result.
        if (agentSpans.isEmpty()) {
            return List.of(convertAgentSpan(trace, "OPENTELEMETRY"));
        }

        // Each agent span becomes its own turn. A parent turn does not repeat a nested agent's
        // work, because collectOperationalChildren skips agent spans together with their whole
        // subtree.
        return agentSpans.stream().map(agentSpan -> convertAgentSpan(agentSpan, "OPENTELEMETRY")).toList();
    }

    // ===== Agent-level conversion =====

    private static JsonObject convertAgentSpan(JsonObject agentSpan, String sourceInfra) {
        if (agentSpan == null) {
            return null;
        }

        // The first LLM span in depth-first order that is not inside a nested agent; it is used
        // only when the agent span carries no input messages of its own.
        JsonObject primaryLlmSpan = findPrimaryLlmSpan(agentSpan);
        JsonObject root = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
        MiraUnifiedTraceUtils.copyTiming(agentSpan, root);
        MiraUnifiedTraceUtils.addRootAttributes(root, sourceInfra);

        // Inputs on the agent span itself win. Only when it has neither inputs.messages nor gen_ai
        // message events are the first LLM call's request messages used.
        JsonObject rootInputs = copyMessagesInputs(agentSpan);
        if (rootInputs == null) {
            rootInputs = buildLlmInputs(primaryLlmSpan);
        }
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "inputs", rootInputs);

        // Outputs on the agent span itself win; otherwise the last LLM span in pre-order that has
        // an assistant message stands in, since that is taken to be the turn's final answer.
        JsonObject rootOutputs = copyAssistantOutputs(agentSpan);
        if (rootOutputs == null) {
            rootOutputs = copyAssistantOutputs(findLastLlmSpanWithOutputs(agentSpan));
        }
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "outputs", rootOutputs);

        // Agent-level attributes are added to the root after timing and root attributes have
        // already been set, and they go into the same attributes object.
        enrichRootAttributes(root, agentSpan);

        // There is exactly one iteration per turn, and it gets the agent span's own timing because
        // the native tree carries no separate loop boundaries.
        JsonObject iteration = MiraUnifiedTraceUtils.createSpan("AGENTIC_LOOP_ITERATION");
        MiraUnifiedTraceUtils.copyTiming(agentSpan, iteration);

        // Operations are appended directly into the iteration's children array; the iteration is
        // attached to the root only when at least one LLM or tool operation was found, so a turn
        // with none has no children.
        JsonArray convertedChildren = MiraUnifiedTraceUtils.children(iteration);
        collectOperationalChildren(agentSpan, convertedChildren);

        if (convertedChildren.size() > 0) {
            MiraUnifiedTraceUtils.children(root).add(iteration);
        }

        return root;
    }

    private static void collectOperationalChildren(JsonObject parentSpan, JsonArray targetChildren) {
        // The walk starts outside any LLM call, with an empty tool list to inherit.
        collectOperationalChildren(parentSpan, targetChildren, false, new JsonArray());
    }

    /**
     * Walks descendants recursively and appends converted operations in pre-order. Nested agent
     * spans and their subtrees are skipped. An LLM span is emitted only when no LLM span above it
     * was emitted, so call_llm wrapping a generate_content child yields one LLM_CALL. Tool spans
     * are always emitted.
     */
    private static void collectOperationalChildren(JsonObject parentSpan, JsonArray targetChildren,
                                                   boolean insideLlmCall, JsonArray inheritedAvailableTools) {
        JsonArray declaredTools = extractAvailableTools(parentSpan);
        // Tool definitions declared on a span pass down to its descendants until a lower span
        // declares its own. For example, tools on call_llm reach a child generate_content that
        // declares none.
        JsonArray availableTools = declaredTools.isEmpty() ? inheritedAvailableTools : declaredTools;

        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(parentSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            if (isAgentSpan(child)) {
                continue;
            }

            // If a span passes both tests, the LLM branch runs first and the span is emitted as an
            // LLM call only.
            boolean llmCall = isLlmSpan(child);
            boolean toolCall = isToolSpan(child);
            if (llmCall && !insideLlmCall) {
                targetChildren.add(convertLlmCall(child, availableTools));
            } else if (toolCall) {
                targetChildren.add(convertToolCall(child));
            }

            // A tool span clears the inside-LLM flag, so LLM calls made from within a tool are
            // emitted as their own LLM_CALL. Otherwise the flag stays set once any LLM ancestor
            // has been seen, and nested LLM spans under it are folded into that first call.
            collectOperationalChildren(child, targetChildren, toolCall ? false : insideLlmCall || llmCall,
                    availableTools);
        }
    }

    private static JsonObject convertLlmCall(JsonObject nativeSpan, JsonArray inheritedAvailableTools) {
        JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, llmCall);

        // Inputs come from the Vertex llm_request first, then from inputs.messages or events.
        // Outputs are the native outputs object if there is one, otherwise they are rebuilt from
        // llm_response content or from the last gen_ai.choice event.
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "inputs", buildLlmInputs(nativeSpan));
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "outputs", copyNativeOutputs(nativeSpan));

        // Usage merges the span's own usage with that of its generate_content descendants; no
        // usage object is added when nothing was found.
        JsonObject usageMetadata = extractUsageMetadata(nativeSpan);
        if (usageMetadata != null) {
            llmCall.add("usageMetadata", usageMetadata);
        }

        JsonObject attributes = new JsonObject();
        JsonObject nativeAttributes = nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        // The provider comes from this span's attributes, then from its children, then "gcp" when
        // a Vertex request exists, then a client name.
        putAttribute(attributes, "llmProvider", extractLlmProvider(nativeSpan));
        // gen_ai.request.model takes precedence over a plain "model" attribute.
        putAttribute(attributes, "llmModelId", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gen_ai.request.model"),
                MiraJSONUtils.getString(nativeAttributes, "model")
        ));
        putAttribute(attributes, "otel.status_code", MiraJSONUtils.getString(nativeAttributes, "otel.status_code"));
        // error.type takes precedence over exception.type.
        putAttribute(attributes, "error.type", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "error.type"),
                MiraJSONUtils.getString(nativeAttributes, "exception.type")
        ));
        // Tool list precedence: the span's own gen_ai.tool.definitions, then the tools inside the
        // Vertex llm_request, then the list inherited from an ancestor span.
        JsonArray availableTools = extractAvailableTools(nativeSpan);
        JsonObject llmRequest = nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(
                nativeAttributes.get("gcp.vertex.agent.llm_request"));
        if (availableTools.isEmpty() && llmRequest != null) {
            availableTools = extractVertexTools(llmRequest);
        }
        if (availableTools.isEmpty()) {
            availableTools = inheritedAvailableTools;
        }
        if (!availableTools.isEmpty()) {
            // A copy is stored because the inherited array can be the same instance handed to
            // several LLM calls, and each output should own its own list.
            attributes.add("availableTools", availableTools.deepCopy());
        }
        // The attributes object is attached only when at least one value was set.
        if (attributes.size() > 0) {
            llmCall.add("attributes", attributes);
        }

        return llmCall;
    }

    private static JsonArray extractAvailableTools(JsonObject span) {
        // A span without an attributes object passes null to the shared extractor, and callers
        // then test the result with isEmpty.
        JsonObject attributes = span == null || !span.has("attributes") || !span.get("attributes").isJsonObject()
                ? null : span.getAsJsonObject("attributes");
        return MiraUnifiedTraceUtils.extractAvailableTools(attributes == null ? null
                : attributes.get("gen_ai.tool.definitions"));
    }

    /**
     * Reads tools from the request's top level, or from config.tools when there are none there,
     * and flattens every container's function_declarations into one list of entries holding
     * toolName, description, parameters and toolCategory. Example: tools
     * [{"function_declarations":[{"name":"search"},{"name":""}]}] yields a single entry with
     * toolName "search"; non-object entries and unnamed declarations are skipped.
     */
    private static JsonArray extractVertexTools(JsonObject llmRequest) {
        JsonArray result = new JsonArray();
        JsonArray tools = llmRequest.has("tools") && llmRequest.get("tools").isJsonArray()
                ? llmRequest.getAsJsonArray("tools") : null;
        if (tools == null) {
            JsonObject config = getObject(llmRequest, "config");
            tools = config != null && config.has("tools") && config.get("tools").isJsonArray()
                    ? config.getAsJsonArray("tools") : null;
        }
        if (tools == null) {
            return result;
        }

        for (JsonElement toolContainerElement : tools) {
            if (!toolContainerElement.isJsonObject()) {
                continue;
            }
            JsonObject toolContainer = toolContainerElement.getAsJsonObject();
            JsonArray declarations = toolContainer.has("function_declarations")
                    && toolContainer.get("function_declarations").isJsonArray()
                    ? toolContainer.getAsJsonArray("function_declarations") : null;
            if (declarations == null) {
                continue;
            }
            for (JsonElement declarationElement : declarations) {
                if (!declarationElement.isJsonObject()) {
                    continue;
                }
                JsonObject declaration = declarationElement.getAsJsonObject();
                JsonObject normalized = new JsonObject();
                String toolName = MiraJSONUtils.getString(declaration, "name");
                if (StringUtils.isBlank(toolName)) {
                    continue;
                }
                normalized.addProperty("toolName", toolName);
                putAttribute(normalized, "description", MiraJSONUtils.getString(declaration, "description"));
                JsonElement parameters = declaration.get("parameters");
                // Parameters are copied only when non-empty, so declarations without a schema
                // carry no parameters key.
                if (!MiraUnifiedTraceUtils.isEmpty(parameters)) {
                    normalized.add("parameters", parameters.deepCopy());
                }
                // The category is inferred from the tool name alone and is omitted when none can
                // be inferred.
                String toolCategory = MiraUnifiedTraceUtils.inferToolCategory(toolName);
                if (toolCategory != null) {
                    normalized.addProperty("toolCategory", toolCategory);
                }
                result.add(normalized);
            }
        }
        return result;
    }

    private static JsonObject convertToolCall(JsonObject nativeSpan) {
        JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, toolCall);

        JsonObject nativeAttributes = nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        JsonObject attributes = new JsonObject();
        // The name comes from gen_ai.tool.name, else from the text after "execute_tool " in the
        // span name, trimmed: "execute_tool get_weather" gives "get_weather", while a bare
        // "execute_tool" has no trailing space and gives no name.
        String spanName = MiraJSONUtils.getString(nativeSpan, "name");
        String toolName = MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gen_ai.tool.name"),
                StringUtils.startsWith(spanName, "execute_tool ")
                        ? StringUtils.trimToNull(StringUtils.removeStart(spanName, "execute_tool ")) : null
        );
        putAttribute(attributes, "toolName", toolName);
        // When no gen_ai.tool.call.id is present, the spanId attribute serves as the call id.
        putAttribute(attributes, "toolCallId", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gen_ai.tool.call.id"),
                MiraJSONUtils.getString(nativeAttributes, "spanId")
        ));
        putAttribute(attributes, "toolType", MiraJSONUtils.getString(nativeAttributes, "gen_ai.tool.type"));
        putAttribute(attributes, "toolDescription", MiraJSONUtils.getString(nativeAttributes, "gen_ai.tool.description"));
        // The category is inferred from whichever name was resolved above, so it is absent when no
        // name was found.
        putAttribute(attributes, "toolCategory", MiraUnifiedTraceUtils.inferToolCategory(toolName));
        // Attributes are attached only when at least one value was set.
        if (attributes.size() > 0) {
            toolCall.add("attributes", attributes);
        }

        // Arguments are taken from the standard attribute, then the Vertex agent attribute, then
        // the span's own inputs field; the first one that is not empty wins.
        JsonElement toolArgs = nativeAttributes == null ? null : nativeAttributes.get("gen_ai.tool.call.arguments");
        if (MiraUnifiedTraceUtils.isEmpty(toolArgs) && nativeAttributes != null) {
            toolArgs = nativeAttributes.get("gcp.vertex.agent.tool_call_args");
        }
        if (MiraUnifiedTraceUtils.isEmpty(toolArgs)) {
            toolArgs = nativeSpan.get("inputs");
        }
        // Object payloads become inputs as they are; anything else is wrapped as {"input": value}.
        addToolPayload(toolCall, "inputs", "input", toolArgs);

        // The result follows the same three-step fallback as the arguments and is wrapped under
        // "result" when it is not an object.
        JsonElement toolResponse = nativeAttributes == null ? null : nativeAttributes.get("gen_ai.tool.call.result");
        if (MiraUnifiedTraceUtils.isEmpty(toolResponse) && nativeAttributes != null) {
            toolResponse = nativeAttributes.get("gcp.vertex.agent.tool_response");
        }
        if (MiraUnifiedTraceUtils.isEmpty(toolResponse)) {
            toolResponse = nativeSpan.get("outputs");
        }
        addToolPayload(toolCall, "outputs", "result", toolResponse);

        // For a failed span an error entry is placed in outputs, creating outputs when needed,
        // unless the result already has an error key. Its message is status message, then
        // error.message, then exception.message; if none is set, an empty error object is still
        // added to mark the failure.
        if (isFailedSpan(nativeSpan)) {
            JsonObject outputs = MiraUnifiedTraceUtils.getOrCreateObject(toolCall, "outputs");
            if (!outputs.has("error")) {
                JsonObject error = new JsonObject();
                putAttribute(error, "message", MiraUnifiedTraceUtils.firstNonBlank(
                        MiraJSONUtils.getString(nativeAttributes, "otel.status_message"),
                        MiraJSONUtils.getString(nativeAttributes, "error.message"),
                        MiraJSONUtils.getString(nativeAttributes, "exception.message")
                ));
                outputs.add("error", error);
            }
        }

        return toolCall;
    }

    /**
     * Example: a JSON array [1,2] passed for "inputs" becomes {"input":[1,2]}, whereas a string
     * that the nested-payload parser turns into an object is stored as that object. An empty
     * payload leaves the field unset.
     */
    private static void addToolPayload(JsonObject span, String field, String scalarField, JsonElement rawPayload) {
        JsonElement payload = normalizePayload(rawPayload);
        if (MiraUnifiedTraceUtils.isEmpty(payload)) {
            return;
        }
        if (payload.isJsonObject()) {
            span.add(field, payload.deepCopy());
            return;
        }
        JsonObject wrapper = new JsonObject();
        wrapper.add(scalarField, payload.deepCopy());
        span.add(field, wrapper);
    }

    /**
     * Null and JSON null give null. Strings are tried as nested JSON and are kept as the original
     * string when parsing yields nothing. Every returned element is a copy, so the output never
     * shares nodes with the native span.
     */
    private static JsonElement normalizePayload(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
            return parsed == null ? value.deepCopy() : parsed;
        }
        return value.deepCopy();
    }

    // ===== LLM inputs/outputs =====

    private static JsonObject buildLlmInputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }

        // A Vertex llm_request with at least one usable message takes precedence; otherwise
        // messages are read from inputs.messages or from gen_ai events.
        JsonObject llmRequest = getLlmRequest(nativeSpan);
        JsonObject requestInputs = buildInputsFromRequest(llmRequest);
        if (requestInputs != null) {
            return requestInputs;
        }

        return copyMessagesInputs(nativeSpan);
    }

    /**
     * Each object in inputs.messages is normalized with "user" as the default role, and non-object
     * entries are dropped. When inputs is missing or messages is absent or empty, gen_ai message
     * events are used instead. If every entry is a non-object, the result holds an empty messages
     * array rather than null.
     */
    private static JsonObject copyMessagesInputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        JsonObject inputs = nativeSpan.has("inputs") && nativeSpan.get("inputs").isJsonObject()
                ? nativeSpan.getAsJsonObject("inputs") : null;
        if (inputs == null) {
            return copyEventMessagesInputs(nativeSpan);
        }

        JsonArray messages = inputs.has("messages") && inputs.get("messages").isJsonArray()
                ? inputs.getAsJsonArray("messages") : null;
        if (messages == null || messages.size() == 0) {
            return copyEventMessagesInputs(nativeSpan);
        }

        JsonObject normalized = new JsonObject();
        JsonArray normalizedMessages = new JsonArray();
        for (JsonElement messageElement : messages) {
            if (!messageElement.isJsonObject()) {
                continue;
            }
            normalizedMessages.add(MiraUnifiedTraceUtils.normalizeOtelGenAiMessage(messageElement.getAsJsonObject(), "user"));
        }
        normalized.add("messages", normalizedMessages);
        return normalized;
    }

    /**
     * Outputs are tried in three steps: the span's outputs object as converted by
     * toAssistantMessage, then the content of the Vertex llm_response, then the last gen_ai.choice
     * event. The found message is wrapped as {"message": ...}, and null is returned when all three
     * fail.
     */
    private static JsonObject copyAssistantOutputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }

        JsonObject outputs = nativeSpan.has("outputs") && nativeSpan.get("outputs").isJsonObject()
                ? nativeSpan.getAsJsonObject("outputs") : null;
        JsonObject assistantMessage = MiraUnifiedTraceUtils.toAssistantMessage(outputs);
        if (assistantMessage == null) {
            JsonObject llmResponse = getLlmResponse(nativeSpan);
            assistantMessage = contentToMessage(getObject(llmResponse, "content"));
        }
        if (assistantMessage == null) {
            assistantMessage = copyLastChoiceMessage(nativeSpan);
        }
        if (assistantMessage == null) {
            return null;
        }

        JsonObject normalized = new JsonObject();
        normalized.add("message", assistantMessage);
        return normalized;
    }

    private static JsonObject copyNativeOutputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        // A native outputs object is copied unchanged, and no fallback is tried.
        if (nativeSpan.has("outputs") && nativeSpan.get("outputs").isJsonObject()) {
            return nativeSpan.getAsJsonObject("outputs").deepCopy();
        }

        JsonObject llmResponse = getLlmResponse(nativeSpan);
        JsonObject message = contentToMessage(getObject(llmResponse, "content"));
        if (message == null) {
            message = copyLastChoiceMessage(nativeSpan);
        }
        if (message == null) {
            return null;
        }

        // The rebuilt form lifts whichever of text, content and toolCalls the message has to the
        // top level, and also exposes the message both as "message" and as a one-element
        // "messages" array.
        JsonObject outputs = new JsonObject();
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "text");
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "content");
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "toolCalls");
        outputs.add("message", message.deepCopy());
        JsonArray messages = new JsonArray();
        messages.add(message);
        outputs.add("messages", messages);
        return outputs;
    }

    /**
     * Collects events whose lowercased name starts with "gen_ai." and ends with ".message", such
     * as gen_ai.user.message, in event order. The role comes from the role attribute or from the
     * name, and the payload from the content attribute, then the message attribute. Returns null
     * when no event gives a message.
     */
    private static JsonObject copyEventMessagesInputs(JsonObject nativeSpan) {
        JsonArray messages = new JsonArray();
        for (JsonElement eventElement : directEvents(nativeSpan)) {
            JsonObject event = eventElement.getAsJsonObject();
            String eventName = StringUtils.lowerCase(MiraJSONUtils.getString(event, "name"));
            if (!StringUtils.startsWith(eventName, "gen_ai.") || !StringUtils.endsWith(eventName, ".message")) {
                continue;
            }

            JsonObject attributes = getObject(event, "attributes");
            String role = eventMessageRole(eventName, attributes);
            if (StringUtils.isBlank(role)) {
                continue;
            }
            JsonElement payload = eventPayload(attributes, "content", "message");
            JsonObject message = normalizeEventMessage(role, payload);
            if (message != null) {
                messages.add(message);
            }
        }

        if (messages.isEmpty()) {
            return null;
        }
        JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    /**
     * Every gen_ai.choice event is read, and the last one that produces a message wins. Its
     * payload is the message attribute, else tool.result. The role defaults to assistant unless
     * the payload names its own role.
     */
    private static JsonObject copyLastChoiceMessage(JsonObject nativeSpan) {
        JsonObject lastMessage = null;
        for (JsonElement eventElement : directEvents(nativeSpan)) {
            JsonObject event = eventElement.getAsJsonObject();
            if (!"gen_ai.choice".equalsIgnoreCase(MiraJSONUtils.getString(event, "name"))) {
                continue;
            }
            JsonObject attributes = getObject(event, "attributes");
            JsonElement payload = eventPayload(attributes, "message", "tool.result");
            JsonObject message = normalizeEventMessage("assistant", payload);
            if (message != null) {
                lastMessage = message;
            }
        }
        return lastMessage;
    }

    /**
     * Child nodes typed "event" (case-insensitive) are preferred. The native events array is used
     * only when there are none, so the two sources are never mixed. Non-object entries are
     * dropped, and a null span gives an empty array.
     */
    private static JsonArray directEvents(JsonObject nativeSpan) {
        JsonArray events = new JsonArray();
        JsonArray children = nativeSpan != null && nativeSpan.has("children") && nativeSpan.get("children").isJsonArray()
                ? nativeSpan.getAsJsonArray("children") : null;
        if (children != null) {
            for (JsonElement childElement : children) {
                if (!childElement.isJsonObject()) {
                    continue;
                }
                JsonObject child = childElement.getAsJsonObject();
                if ("event".equalsIgnoreCase(MiraJSONUtils.getString(child, "type"))) {
                    events.add(child);
                }
            }
        }
        if (!events.isEmpty()) {
            return events;
        }

        JsonArray nativeEvents = nativeSpan != null && nativeSpan.has("events") && nativeSpan.get("events").isJsonArray()
                ? nativeSpan.getAsJsonArray("events") : null;
        if (nativeEvents != null) {
            for (JsonElement eventElement : nativeEvents) {
                if (eventElement.isJsonObject()) {
                    events.add(eventElement.getAsJsonObject());
                }
            }
        }
        return events;
    }

    private static String eventMessageRole(String eventName, JsonObject attributes) {
        // An explicit role attribute wins, after normalization such as "model" to "assistant".
        String role = normalizeRole(MiraJSONUtils.getString(attributes, "role"));
        if (StringUtils.isNotBlank(role)) {
            return role;
        }
        // Otherwise the role is read from a dotted segment of the already lowercased name, for
        // example "gen_ai.tool.message" gives "tool". A name without such a segment, like
        // "gen_ai.message", gives null, and the caller skips that event.
        for (String candidate : List.of("system", "user", "assistant", "tool")) {
            if (StringUtils.contains(eventName, "." + candidate + ".")) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Fields are tried in the given order. A non-string value such as an object, array or number
     * is returned as it is. A string is returned only in parsed form; one the parser can't turn
     * into an element is passed over, and the next field is tried.
     */
    private static JsonElement eventPayload(JsonObject attributes, String... fieldNames) {
        if (attributes == null) {
            return null;
        }
        for (String fieldName : fieldNames) {
            JsonElement value = attributes.get(fieldName);
            if (value == null || value.isJsonNull()) {
                continue;
            }
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
                return value;
            }
            JsonElement parsed = MiraJSONUtils.parseNestedPayload(value.getAsString());
            if (parsed != null) {
                return parsed;
            }
        }
        return null;
    }

    /**
     * The role is taken from the payload object's own role, else from the default; both callers
     * always supply a non-blank default. Text parts are joined into content, and toolUse and
     * toolResult parts become toolCalls and toolOutputs. When nothing was recognized, a copy of
     * the whole payload is stored as content. A message that holds only its role is dropped as
     * null.
     */
    private static JsonObject normalizeEventMessage(String defaultRole, JsonElement payload) {
        if (payload == null || payload.isJsonNull()) {
            return null;
        }

        String role = defaultRole;
        if (payload.isJsonObject()) {
            role = MiraUnifiedTraceUtils.firstNonBlank(normalizeRole(MiraJSONUtils.getString(payload.getAsJsonObject(), "role")), defaultRole);
        }

        JsonObject message = new JsonObject();
        if (StringUtils.isNotBlank(role)) {
            message.addProperty("role", role);
        }

        StringBuilder text = new StringBuilder();
        JsonArray toolCalls = new JsonArray();
        JsonArray toolOutputs = new JsonArray();
        // Example:
        // [{"text":"Hi"},{"toolUse":{"toolUseId":"t1","name":"search","input":{"q":"x"}}}] gives
        // content "Hi" plus one function toolCall with id "t1", name "search" and arguments
        // "{\"q\":\"x\"}".
        boolean recognized = collectEventContent(payload, text, toolCalls, toolOutputs);
        if (text.length() > 0) {
            message.addProperty("content", text.toString());
        }
        if (!toolCalls.isEmpty()) {
            message.add("toolCalls", toolCalls);
        }
        if (!toolOutputs.isEmpty()) {
            message.add("toolOutputs", toolOutputs);
        }
        if (!recognized) {
            message.add("content", payload.deepCopy());
        }
        return message.size() > 1 ? message : null;
    }

    /**
     * Returns whether anything usable was found while filling the three accumulators. Blank
     * strings, numbers and booleans are not recognized. Arrays recurse into each item. Objects
     * contribute their text, toolUse and toolResult, and then recurse into nested content and
     * parts, so text from several levels is joined in visit order.
     */
    private static boolean collectEventContent(JsonElement payload, StringBuilder text, JsonArray toolCalls, JsonArray toolOutputs) {
        if (payload == null || payload.isJsonNull()) {
            return false;
        }
        if (payload.isJsonPrimitive()) {
            if (payload.getAsJsonPrimitive().isString()) {
                appendText(text, payload.getAsString());
                return StringUtils.isNotBlank(payload.getAsString());
            }
            return false;
        }
        if (payload.isJsonArray()) {
            boolean recognized = false;
            for (JsonElement item : payload.getAsJsonArray()) {
                recognized |= collectEventContent(item, text, toolCalls, toolOutputs);
            }
            return recognized;
        }

        JsonObject object = payload.getAsJsonObject();
        boolean recognized = false;
        String partText = MiraJSONUtils.getString(object, "text");
        if (StringUtils.isNotBlank(partText)) {
            appendText(text, partText);
            recognized = true;
        }

        JsonObject toolUse = getObject(object, "toolUse");
        if (toolUse != null) {
            JsonObject toolCall = new JsonObject();
            toolCall.addProperty("type", "function");
            JsonElement toolUseId = toolUse.get("toolUseId");
            if (toolUseId != null && !toolUseId.isJsonNull()) {
                toolCall.add("id", toolUseId.deepCopy());
            }
            JsonObject function = new JsonObject();
            putAttribute(function, "name", MiraJSONUtils.getString(toolUse, "name"));
            JsonElement input = toolUse.get("input");
            if (input != null && !input.isJsonNull()) {
                // String input is kept as it is; any other JSON value is stored in its serialized
                // form as the arguments string.
                function.addProperty("arguments",
                        input.isJsonPrimitive() && input.getAsJsonPrimitive().isString() ? input.getAsString() : input.toString());
            }
            toolCall.add("function", function);
            toolCalls.add(toolCall);
            recognized = true;
        }

        JsonObject toolResult = getObject(object, "toolResult");
        if (toolResult != null) {
            JsonObject toolOutput = new JsonObject();
            JsonElement toolUseId = toolResult.get("toolUseId");
            if (toolUseId != null && !toolUseId.isJsonNull()) {
                toolOutput.add("callId", toolUseId.deepCopy());
            }
            JsonElement output = toolResult.get("content");
            if (output != null && !output.isJsonNull()) {
                toolOutput.add("output", output.deepCopy());
            }
            toolOutputs.add(toolOutput);
            recognized = true;
        }

        for (String nestedField : List.of("content", "parts")) {
            JsonElement nested = object.get(nestedField);
            if (nested != null && !nested.isJsonNull()) {
                recognized |= collectEventContent(nested, text, toolCalls, toolOutputs);
            }
        }
        return recognized;
    }

    /**
     * Blank parts are skipped and the rest are joined with newlines: "a", " ", "b" gives "a\nb".
     */
    private static void appendText(StringBuilder text, String part) {
        if (StringUtils.isBlank(part)) {
            return;
        }
        if (text.length() > 0) {
            text.append('\n');
        }
        text.append(part);
    }

    /**
     * A system message built from system_instruction, read at the top level first and then under
     * config, goes first. It is followed by each content converted through contentToMessage;
     * non-object contents and contents with no role or no payload are skipped. Returns null when
     * no message results, so the caller falls back to other inputs.
     */
    private static JsonObject buildInputsFromRequest(JsonObject llmRequest) {
        if (llmRequest == null) {
            return null;
        }

        JsonArray messages = new JsonArray();
        String systemInstruction = MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(llmRequest, "system_instruction"),
                MiraJSONUtils.getString(getObject(llmRequest, "config"), "system_instruction")
        );
        if (StringUtils.isNotBlank(systemInstruction)) {
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("text", systemInstruction);
            messages.add(systemMessage);
        }

        JsonArray contents = llmRequest.has("contents") && llmRequest.get("contents").isJsonArray()
                ? llmRequest.getAsJsonArray("contents") : null;
        if (contents != null) {
            for (JsonElement contentElement : contents) {
                JsonObject content = contentElement.isJsonObject() ? contentElement.getAsJsonObject() : null;
                JsonObject message = contentToMessage(content);
                if (message != null) {
                    messages.add(message);
                }
            }
        }

        if (messages.size() == 0) {
            return null;
        }
        JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    // ===== Usage / metadata extraction =====

    private static JsonObject extractUsageMetadata(JsonObject nativeSpan) {
        // Merge precedence for each key: the span's own usageMetadata, then values from its
        // attributes, then its generate_content-named direct children, each of which is searched
        // recursively. Sources only fill missing keys and are never summed. Example: own
        // {promptTokens:10} plus attributes giving promptTokens 12 and completionTokens 5 results
        // in promptTokens 10 and completionTokens 5.
        if (nativeSpan == null) {
            return null;
        }

        JsonObject mergedUsage = nativeSpan.has("usageMetadata") && nativeSpan.get("usageMetadata").isJsonObject()
                ? nativeSpan.getAsJsonObject("usageMetadata").deepCopy() : new JsonObject();
        mergeMissing(mergedUsage, extractUsageMetadataFromAttributes(nativeSpan));
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            String childName = MiraJSONUtils.getString(child, "name");
            if (!StringUtils.startsWith(childName, "generate_content")) {
                continue;
            }
            mergeMissing(mergedUsage, extractUsageMetadata(child));
        }
        return mergedUsage.size() > 0 ? mergedUsage : null;
    }

    private static JsonObject extractUsageMetadataFromAttributes(JsonObject nativeSpan) {
        JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        if (nativeAttributes == null) {
            return null;
        }

        JsonObject usageMetadata = new JsonObject();
        // gen_ai.usage.* token counts are copied under camelCase keys; the estimated cost is added
        // only when one can be found in USD.
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.input_tokens", "promptTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.output_tokens", "completionTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.experimental.reasoning_tokens", "reasoningTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.cache_read.input_tokens", "cacheReadInputTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.cache_write.input_tokens", "cacheWriteInputTokens");
        Double reportedCost = extractReportedCostUsd(nativeAttributes);
        if (reportedCost != null) {
            usageMetadata.addProperty("estimatedCost", reportedCost);
        }

        // Vertex llm_response usage supplies totalTokens and serves as a fallback source of
        // reasoningTokens.
        JsonObject llmResponse = MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_response"));
        JsonObject rawUsage = llmResponse != null && llmResponse.has("usage_metadata") && llmResponse.get("usage_metadata").isJsonObject()
                ? llmResponse.getAsJsonObject("usage_metadata") : null;
        if (rawUsage != null) {
            MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "total_token_count", "totalTokens");
            if (!usageMetadata.has("reasoningTokens")) {
                MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "thoughts_token_count", "reasoningTokens");
            }
        }

        // When no total is given it is derived from the two parts: prompt 120 and completion 30
        // give totalTokens 150.
        if (!usageMetadata.has("totalTokens") && usageMetadata.has("promptTokens") && usageMetadata.has("completionTokens")) {
            usageMetadata.addProperty("totalTokens",
                    usageMetadata.get("promptTokens").getAsInt() + usageMetadata.get("completionTokens").getAsInt());
        }

        return usageMetadata.size() > 0 ? usageMetadata : null;
    }

    private static Double extractReportedCostUsd(JsonObject attributes) {
        // Prefers the llm.cost.* attributes, then a gen_ai.usage.cost total, then a summed
        // input/output or prompt/completion pair. Costs in a currency other than USD are ignored.
        Double openInferenceTotal = nonNegativeFiniteDouble(attributes, "llm.cost.total");
        if (openInferenceTotal != null) {
            return openInferenceTotal;
        }
        Double openInferenceParts = sumCostPair(attributes, "llm.cost.prompt", "llm.cost.completion");
        if (openInferenceParts != null) {
            return openInferenceParts;
        }

        // The llm.cost.* keys have already been returned before the currency is read, so this
        // check covers only gen_ai.usage.cost.* keys. A blank currency counts as USD, while "EUR"
        // returns null even when gen_ai.usage.cost.total is set.
        String currency = MiraJSONUtils.getString(attributes, "gen_ai.usage.cost.currency");
        if (StringUtils.isNotBlank(currency) && !"USD".equalsIgnoreCase(currency)) {
            return null;
        }
        for (String totalKey : List.of("gen_ai.usage.cost.total", "gen_ai.usage.cost")) {
            Double total = nonNegativeFiniteDouble(attributes, totalKey);
            if (total != null) {
                return total;
            }
        }
        Double inputOutput = sumCostPair(attributes, "gen_ai.usage.cost.input", "gen_ai.usage.cost.output");
        if (inputOutput != null) {
            return inputOutput;
        }
        return sumCostPair(attributes, "gen_ai.usage.cost.prompt", "gen_ai.usage.cost.completion");
    }

    /**
     * Both halves must be valid. 0.002 and 0.003 give 0.005; if either is missing the result is
     * null and the caller moves on to its next source. A sum that overflows to infinity also gives
     * null.
     */
    private static Double sumCostPair(JsonObject attributes, String firstKey, String secondKey) {
        Double first = nonNegativeFiniteDouble(attributes, firstKey);
        Double second = nonNegativeFiniteDouble(attributes, secondKey);
        if (first == null || second == null) {
            return null;
        }
        double total = first + second;
        return Double.isFinite(total) ? total : null;
    }

    /**
     * Only JSON numbers are accepted: a numeric string like "0.01", a negative value or a
     * non-finite value gives null. The caller must pass a non-null attributes object.
     */
    private static Double nonNegativeFiniteDouble(JsonObject attributes, String key) {
        JsonElement value = attributes.get(key);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            return null;
        }
        double number = value.getAsDouble();
        return Double.isFinite(number) && number >= 0 ? number : null;
    }

    /**
     * Keys that already exist in the target are never overwritten, and copied values are deep
     * copies.
     */
    private static void mergeMissing(JsonObject target, JsonObject source) {
        if (source == null) {
            return;
        }
        for (String key : source.keySet()) {
            if (!target.has(key)) {
                target.add(key, source.get(key).deepCopy());
            }
        }
    }

    /**
     * Provider lookup order: this span's gen_ai.provider.name or cloud.provider, then the first
     * direct child that has either, then "gcp" whenever a Vertex llm_request is present, then
     * gcp.client.name on this span or on a child.
     */
    private static String extractLlmProvider(JsonObject nativeSpan) {
        JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        String provider = MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gen_ai.provider.name"),
                MiraJSONUtils.getString(nativeAttributes, "cloud.provider")
        );
        if (StringUtils.isNotBlank(provider)) {
            return provider;
        }

        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            JsonObject childAttributes = child.has("attributes") && child.get("attributes").isJsonObject()
                    ? child.getAsJsonObject("attributes") : null;
            provider = MiraUnifiedTraceUtils.firstNonBlank(
                    MiraJSONUtils.getString(childAttributes, "gen_ai.provider.name"),
                    MiraJSONUtils.getString(childAttributes, "cloud.provider")
            );
            if (StringUtils.isNotBlank(provider)) {
                return provider;
            }
        }

        if (getLlmRequest(nativeSpan) != null) {
            return "gcp";
        }
        return MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gcp.client.name"),
                childClientName(nativeSpan)
        );
    }

    private static String childClientName(JsonObject nativeSpan) {
        // Only direct children are searched, and the first non-blank client name wins.
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            JsonObject childAttributes = child.has("attributes") && child.get("attributes").isJsonObject()
                    ? child.getAsJsonObject("attributes") : null;
            String clientName = MiraJSONUtils.getString(childAttributes, "gcp.client.name");
            if (StringUtils.isNotBlank(clientName)) {
                return clientName;
            }
        }
        return null;
    }

    // ===== Message conversion helpers =====

    private static JsonObject contentToMessage(JsonObject content) {
        // Converts a content object with a role and parts into a message. The role is required,
        // and "model" maps to "assistant". Text parts are joined with newlines under "text". Each
        // function_call becomes a function toolCall whose non-string args are serialized, and each
        // function_response becomes a toolOutput. A content with nothing beyond its role gives
        // null.
        if (content == null) {
            return null;
        }

        String role = normalizeRole(MiraJSONUtils.getString(content, "role"));
        if (StringUtils.isBlank(role)) {
            return null;
        }

        JsonObject message = new JsonObject();
        message.addProperty("role", role);

        JsonArray toolCalls = new JsonArray();
        JsonArray toolOutputs = new JsonArray();
        JsonArray parts = content.has("parts") && content.get("parts").isJsonArray()
                ? content.getAsJsonArray("parts") : null;
        StringBuilder textBuilder = new StringBuilder();

        // Example: role "model" with parts [{"text":"Let me
        // check"},{"function_call":{"name":"lookup","args":{"id":7}}}] gives role "assistant",
        // text "Let me check" and one toolCall named "lookup" with arguments "{\"id\":7}".
        if (parts != null) {
            for (JsonElement partElement : parts) {
                JsonObject part = partElement.isJsonObject() ? partElement.getAsJsonObject() : null;
                if (part == null) {
                    continue;
                }

                String text = MiraJSONUtils.getString(part, "text");
                if (StringUtils.isNotBlank(text)) {
                    if (textBuilder.length() > 0) {
                        textBuilder.append('\n');
                    }
                    textBuilder.append(text);
                }

                JsonObject functionCall = getObject(part, "function_call");
                if (functionCall != null) {
                    JsonObject toolCall = new JsonObject();
                    toolCall.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    putAttribute(function, "name", MiraJSONUtils.getString(functionCall, "name"));
                    JsonElement args = functionCall.get("args");
                    if (args != null && !args.isJsonNull()) {
                        function.addProperty("arguments",
                                args.isJsonPrimitive() && args.getAsJsonPrimitive().isString() ? args.getAsString() : args.toString());
                    }
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                }

                JsonObject functionResponse = getObject(part, "function_response");
                if (functionResponse != null) {
                    JsonObject toolOutput = new JsonObject();
                    toolOutput.addProperty("type", "function");
                    JsonObject function = new JsonObject();
                    putAttribute(function, "name", MiraJSONUtils.getString(functionResponse, "name"));
                    toolOutput.add("function", function);
                    JsonElement response = functionResponse.get("response");
                    if (response != null && !response.isJsonNull()) {
                        toolOutput.add("output", response.deepCopy());
                    }
                    toolOutputs.add(toolOutput);
                }
            }
        }

        if (textBuilder.length() > 0) {
            message.addProperty("text", textBuilder.toString());
        }
        if (toolCalls.size() > 0) {
            message.add("toolCalls", toolCalls);
        }
        if (toolOutputs.size() > 0) {
            message.add("toolOutputs", toolOutputs);
        }

        return message.size() > 1 ? message : null;
    }

    private static JsonObject getLlmRequest(JsonObject nativeSpan) {
        // The gcp.vertex.agent.llm_request attribute is passed through normalizeJsonObject; a span
        // without an attributes object gives null.
        JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        return nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_request"));
    }

    private static JsonObject getLlmResponse(JsonObject nativeSpan) {
        // The same lookup as getLlmRequest, for the llm_response attribute.
        JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes") : null;
        return nativeAttributes == null ? null : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_response"));
    }

    private static JsonObject getObject(JsonObject root, String fieldName) {
        // A null root, a missing field or a non-object value all give null.
        JsonElement element = root == null ? null : root.get(fieldName);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    // ===== Span search =====

    private static JsonObject findPrimaryLlmSpan(JsonObject agentSpan) {
        // Searches in depth-first pre-order and returns the first LLM span found. It never enters
        // nested agent spans, and it does not search inside the LLM span it returns.
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(agentSpan)) {
            JsonObject child = childElement.getAsJsonObject();
            if (isAgentSpan(child)) {
                continue;
            }
            if (isLlmSpan(child)) {
                return child;
            }
            JsonObject nested = findPrimaryLlmSpan(child);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    /**
     * Returns the last match in pre-order. Descendants are visited after their parent, so when
     * call_llm and its child generate_content both have outputs, the child is returned. Nested
     * agent subtrees are skipped.
     */
    private static JsonObject findLastLlmSpanWithOutputs(JsonObject span) {
        JsonObject last = null;
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(span)) {
            JsonObject child = childElement.getAsJsonObject();
            if (isAgentSpan(child)) {
                continue;
            }
            if (isLlmSpan(child) && copyAssistantOutputs(child) != null) {
                last = child;
            }
            JsonObject childLast = findLastLlmSpanWithOutputs(child);
            if (childLast != null) {
                last = childLast;
            }
        }
        return last;
    }

    // ===== Attribute enrichment =====

    private static void enrichRootAttributes(JsonObject root, JsonObject agentSpan) {
        // A span without an attributes object adds nothing.
        JsonObject agentAttributes = agentSpan != null && agentSpan.has("attributes") && agentSpan.get("attributes").isJsonObject()
                ? agentSpan.getAsJsonObject("attributes") : null;
        if (agentAttributes == null) {
            return;
        }

        JsonObject rootAttributes = MiraUnifiedTraceUtils.getOrCreateObject(root, "attributes");
        putAttribute(rootAttributes, "agentId", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.id"));
        putAttribute(rootAttributes, "agentName", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.name"));
        putAttribute(rootAttributes, "agentDescription", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.description"));
        putAttribute(rootAttributes, "agentVersion", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.version"));
        putAttribute(rootAttributes, "conversationId", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(agentAttributes, "gen_ai.conversation.id"),
                MiraJSONUtils.getString(agentAttributes, "gcp.vertex.agent.session_id")
        ));
        // traceId and spanId are read from the attributes, not from top-level span fields.
        String traceId = MiraJSONUtils.getString(agentAttributes, "traceId");
        String spanId = MiraJSONUtils.getString(agentAttributes, "spanId");
        // Example: traceId "abc" with spanId "12" gives "abc:12"; when only one of them is
        // present, that one is used alone.
        String fallbackInteractionId = StringUtils.isBlank(traceId) ? spanId
                : StringUtils.isBlank(spanId) ? traceId : traceId + ":" + spanId;
        // The interaction id is the invocation id, then gen_ai.operation.id, then the trace and
        // span fallback.
        putAttribute(rootAttributes, "interactionId", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(agentAttributes, "gcp.vertex.agent.invocation_id"),
                MiraJSONUtils.getString(agentAttributes, "gen_ai.operation.id"),
                fallbackInteractionId
        ));
        // The user id is user.id, then enduser.id, then gen_ai.user.id.
        putAttribute(rootAttributes, "userId", MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(agentAttributes, "user.id"),
                MiraJSONUtils.getString(agentAttributes, "enduser.id"),
                MiraJSONUtils.getString(agentAttributes, "gen_ai.user.id")
        ));
        putAttribute(rootAttributes, "otel.status_code", MiraJSONUtils.getString(agentAttributes, "otel.status_code"));
        putAttribute(rootAttributes, "error.type", MiraJSONUtils.getString(agentAttributes, "error.type"));
    }

    /**
     * Blank gives null, "model" in any case gives "assistant", and anything else is lowercased,
     * for example "User" gives "user".
     */
    private static String normalizeRole(String role) {
        if (StringUtils.isBlank(role)) {
            return null;
        }
        if ("model".equalsIgnoreCase(role)) {
            return "assistant";
        }
        return role.toLowerCase();
    }

    private static boolean containsGenAiOperation(JsonObject span) {
        // Any non-null gen_ai.operation.name counts here, even values such as "embeddings" that no
        // other test recognizes.
        if (getOperationName(span) != null || isAgentSpan(span) || isLlmSpan(span) || isToolSpan(span)) {
            return true;
        }
        for (JsonElement child : MiraUnifiedTraceUtils.getChildSpans(span)) {
            if (child.isJsonObject() && containsGenAiOperation(child.getAsJsonObject())) {
                return true;
            }
        }
        return false;
    }

    private static void collectAgentSpans(JsonObject span, List<JsonObject> agentSpans) {
        // A span is added before its descendants are visited, and the walk continues inside agent
        // spans so that nested agents are found too.
        if (isAgentSpan(span)) {
            agentSpans.add(span);
        }
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(span)) {
            collectAgentSpans(childElement.getAsJsonObject(), agentSpans);
        }
    }

    private static boolean isAgentSpan(JsonObject span) {
        String name = MiraJSONUtils.getString(span, "name");
        // A name prefix match covers names like "invoke_agent planner"; the operation name must
        // equal "invoke_agent" exactly.
        return StringUtils.startsWith(name, "invoke_agent") || "invoke_agent".equals(getOperationName(span));
    }

    private static boolean isLlmSpan(JsonObject span) {
        String name = MiraJSONUtils.getString(span, "name");
        // Only the exact name call_llm counts by name. A span named "generate_content ..." counts
        // only when its operation name is chat, text_completion or generate_content.
        if ("call_llm".equals(name)) {
            return true;
        }
        String operation = getOperationName(span);
        return "chat".equals(operation)
                || "text_completion".equals(operation)
                || "generate_content".equals(operation);
    }

    private static boolean isToolSpan(JsonObject span) {
        String name = MiraJSONUtils.getString(span, "name");
        // The bare name "execute_tool", a name starting with "execute_tool " (with the space), or
        // the execute_tool operation all qualify.
        return "execute_tool".equals(name)
                || StringUtils.startsWith(name, "execute_tool ")
                || "execute_tool".equals(getOperationName(span));
    }

    private static String getOperationName(JsonObject span) {
        JsonObject attributes = span == null || !span.has("attributes") || !span.get("attributes").isJsonObject()
                ? null : span.getAsJsonObject("attributes");
        return MiraJSONUtils.getString(attributes, "gen_ai.operation.name");
    }

    private static boolean isFailedSpan(JsonObject span) {
        JsonObject attributes = span == null || !span.has("attributes") || !span.get("attributes").isJsonObject()
                ? null : span.getAsJsonObject("attributes");
        String statusCode = MiraJSONUtils.getString(attributes, "otel.status_code");
        // A span counts as failed on status ERROR or STATUS_CODE_ERROR (any case), on "2", which
        // is the numeric OTLP error status, or whenever error.type or exception.type is non-blank.
        return "ERROR".equalsIgnoreCase(statusCode)
                || "STATUS_CODE_ERROR".equalsIgnoreCase(statusCode)
                || "2".equals(statusCode)
                || StringUtils.isNotBlank(MiraJSONUtils.getString(attributes, "error.type"))
                || StringUtils.isNotBlank(MiraJSONUtils.getString(attributes, "exception.type"));
    }

    private static void putAttribute(JsonObject attributes, String key, String value) {
        // Null and blank values are skipped, so attribute maps never hold empty strings, and the
        // size checks elsewhere can tell whether anything was set.
        if (StringUtils.isNotBlank(value)) {
            attributes.addProperty(key, value);
        }
    }
}
