/*
 * Converts a Vertex agent trace, a tree of JSON spans that carry data in attributes such as
 * gcp.vertex.agent.llm_request, into a unified tree: an AGENT_TURN root with one
 * AGENTIC_LOOP_ITERATION child that holds flattened LLM_CALL and TOOL_CALL spans. The three public
 * entry points chain together: convertToJson parses a string, the typed overload round-trips
 * through JsonObject, and the JsonObject overload does the work. The root takes its inputs and
 * outputs from the agent span first and falls back to its call_llm spans. Request contents and
 * response content are both turned into role/text/toolCalls messages by contentToMessage, which
 * the input and output paths share.
 */
package com.daltetra.dip.mira.infras.vertex;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.MiraUnifiedTraceUtils;
import com.daltetra.dip.shaker.processors.typespecific.MiraJSONUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;

/**
 * Stateless holder of static conversion methods; the private constructor blocks instantiation.
 */
public final class VertexUnifiedTraceConverter {
    private VertexUnifiedTraceConverter() {
    }

    /**
     * Parses the root object, binds it to LLMMeshTraceSpan, converts it and serializes the result,
     * so the conversion sees only what survives that typed round trip. Unparseable input reaches
     * toJson as null rather than throwing here.
     */
    public static String convertToJson(String nativeTraceJson) {
        final JsonObject nativeTrace = MiraUnifiedTraceUtils.parseRootObject(nativeTraceJson);
        final LLMClient.LLMMeshTraceSpan span = nativeTrace == null
                ? null
                : convert(JSON.parse(JSON.json(nativeTrace), LLMClient.LLMMeshTraceSpan.class));
        return MiraUnifiedTraceUtils.toJson(span == null ? null : JSON.toJsonObject(span));
    }

    /**
     * Typed wrapper: turns the span into a JsonObject, runs the JSON conversion and binds the
     * unified tree back to the same span class; null in gives null out.
     */
    public static LLMClient.LLMMeshTraceSpan convert(LLMClient.LLMMeshTraceSpan nativeTrace) {
        if (nativeTrace == null) {
            return null;
        }
        final JsonObject unifiedTrace = convert(JSON.toJsonObject(nativeTrace));
        return JSON.parse(JSON.json(unifiedTrace), LLMClient.LLMMeshTraceSpan.class);
    }

    /**
     * Builds the unified tree. The root and the iteration both copy the agent span's timing, and
     * the iteration is filled by flattening every call_llm and execute_tool span found anywhere
     * under the agent span.
     */
    public static JsonObject convert(JsonObject nativeTrace) {
        if (nativeTrace == null) {
            return null;
        }

        // When no span name starts with invoke_agent, the whole trace is treated as the agent
        // span, so a trace holding only LLM spans still converts.
        JsonObject agentSpan = MiraUnifiedTraceUtils.findFirstSpanByNamePrefix(nativeTrace, "invoke_agent");
        if (agentSpan == null) {
            agentSpan = nativeTrace;
        }
        // First direct call_llm child; it is used only as the fallback source of root inputs.
        final JsonObject primaryLlmSpan = findPrimaryLlmSpan(agentSpan);

        final JsonObject root = MiraUnifiedTraceUtils.createSpan("AGENT_TURN");
        MiraUnifiedTraceUtils.copyTiming(agentSpan, root);
        MiraUnifiedTraceUtils.addRootAttributes(root, "VERTEX");
        // Input preference: the agent span's own inputs.messages, else the primary LLM span's
        // request-built messages, else that span's inputs.messages.
        JsonObject rootInputs = copyMessagesInputs(agentSpan);
        if (rootInputs == null) {
            rootInputs = buildLlmInputs(primaryLlmSpan);
        }
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "inputs", rootInputs);
        // Output preference: the agent span's outputs or llm_response content, else the last
        // call_llm span in depth-first order that yields an assistant message.
        JsonObject rootOutputs = copyAssistantOutputs(agentSpan);
        if (rootOutputs == null) {
            rootOutputs = copyAssistantOutputs(findLastLlmSpanWithOutputs(agentSpan));
        }
        MiraUnifiedTraceUtils.putIfNotEmpty(root, "outputs", rootOutputs);
        // Runs after addRootAttributes, so the agent name, description and conversation id go into
        // the same attributes object through getOrCreateObject.
        enrichRootAttributes(root, agentSpan);

        final JsonObject iteration = MiraUnifiedTraceUtils.createSpan("AGENTIC_LOOP_ITERATION");
        MiraUnifiedTraceUtils.copyTiming(agentSpan, iteration);

        final JsonArray convertedChildren = MiraUnifiedTraceUtils.children(iteration);
        collectOperationalChildren(agentSpan, convertedChildren);

        // The iteration is only attached when it holds at least one LLM or tool call
        if (convertedChildren.size() > 0) {
            MiraUnifiedTraceUtils.children(root).add(iteration);
        }
        return root;
    }

    /**
     * Depth-first pre-order walk that appends converted spans to one flat list. Every branch
     * recurses, so nesting is dropped: agent > call_llm A > execute_tool B, then agent > wrapper >
     * call_llm C gives [A, B, C]. Spans of any other name contribute only their descendants.
     */
    private static void collectOperationalChildren(JsonObject parentSpan, JsonArray targetChildren) {
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(parentSpan)) {
            // Child spans must be JSON objects; Gson's getAsJsonObject throws
            // IllegalStateException otherwise.
            JsonObject child = childElement.getAsJsonObject();
            final String name = MiraJSONUtils.getString(child, "name");
            if (isLlmSpan(name)) {
                targetChildren.add(convertLlmCall(child));
                collectOperationalChildren(child, targetChildren);
            } else if (isToolSpan(name)) {
                targetChildren.add(convertToolCall(child));
                collectOperationalChildren(child, targetChildren);
            } else {
                collectOperationalChildren(child, targetChildren);
            }
        }
    }

    /**
     * Builds an LLM_CALL from one call_llm span. Unlike the root, its outputs keep the whole
     * native outputs object, and usage, provider, model id and the available tool declarations are
     * added when present.
     */
    private static JsonObject convertLlmCall(JsonObject nativeSpan) {
        final JsonObject llmCall = MiraUnifiedTraceUtils.createSpan("LLM_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, llmCall);
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "inputs", buildLlmInputs(nativeSpan));
        MiraUnifiedTraceUtils.putIfNotEmpty(llmCall, "outputs", copyNativeOutputs(nativeSpan));

        final JsonObject usageMetadata = extractUsageMetadata(nativeSpan);
        if (usageMetadata != null) {
            llmCall.add("usageMetadata", usageMetadata);
        }

        final JsonObject attributes = new JsonObject();
        // Read once and reused below; a missing or non-object attributes value gives null, and the
        // later lookups pass that null on.
        final JsonObject nativeAttributes = nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;
        putAttribute(attributes, "llmProvider", extractLlmProvider(nativeSpan));
        // The model id prefers gen_ai.request.model and falls back to a plain model attribute.
        putAttribute(
                attributes,
                "llmModelId",
                MiraUnifiedTraceUtils.firstNonBlank(
                        MiraJSONUtils.getString(nativeAttributes, "gen_ai.request.model"),
                        MiraJSONUtils.getString(nativeAttributes, "model"))
        );
        final JsonObject llmRequest = nativeAttributes == null
                ? null
                : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_request"));
        if (llmRequest != null) {
            final JsonArray availableTools = extractVertexTools(llmRequest);
            if (availableTools.size() > 0) {
                attributes.add("availableTools", availableTools);
            }
        }
        // attributes is attached only if one of the steps above stored a value, which putAttribute
        // allows only for non-blank strings.
        if (attributes.size() > 0) {
            llmCall.add("attributes", attributes);
        }

        return llmCall;
    }

    /**
     * Collects function declarations from the request's tools array, or from config.tools when the
     * top-level value is missing or not an array. The result is never null, just empty when
     * nothing qualifies. Example: tools
     * [{function_declarations:[{name:"get_weather",parameters:{...}},{name:""}]}] gives
     * [{toolName:"get_weather",parameters:{...}}].
     */
    private static JsonArray extractVertexTools(JsonObject llmRequest) {
        final JsonArray result = new JsonArray();
        JsonArray tools = llmRequest.has("tools") && llmRequest.get("tools").isJsonArray()
                ? llmRequest.getAsJsonArray("tools")
                : null;
        if (tools == null) {
            final JsonObject config = getObject(llmRequest, "config");
            tools = config != null && config.has("tools") && config.get("tools").isJsonArray()
                    ? config.getAsJsonArray("tools")
                    : null;
        }
        if (tools == null) {
            return result;
        }

        // Tool containers that are not objects, or that lack a function_declarations array, are
        // skipped silently.
        for (JsonElement toolContainerElement : tools) {
            if (!toolContainerElement.isJsonObject()) {
                continue;
            }
            final JsonObject toolContainer = toolContainerElement.getAsJsonObject();
            final JsonArray declarations = toolContainer.has("function_declarations") && toolContainer.get("function_declarations").isJsonArray()
                    ? toolContainer.getAsJsonArray("function_declarations")
                    : null;
            if (declarations == null) {
                continue;
            }
            for (JsonElement declarationElement : declarations) {
                if (!declarationElement.isJsonObject()) {
                    continue;
                }
                final JsonObject declaration = declarationElement.getAsJsonObject();
                final JsonObject normalized = new JsonObject();
                final String toolName = MiraJSONUtils.getString(declaration, "name");
                // A declaration without a usable name is dropped entirely, even if it has a
                // description or parameters.
                if (StringUtils.isBlank(toolName)) {
                    continue;
                }
                normalized.addProperty("toolName", toolName);
                putAttribute(normalized, "description", MiraJSONUtils.getString(declaration, "description"));
                final JsonElement parameters = declaration.get("parameters");
                if (!MiraUnifiedTraceUtils.isEmpty(parameters)) {
                    // Parameters are deep-copied so the result does not share JSON nodes with the
                    // native trace.
                    normalized.add("parameters", parameters.deepCopy());
                }
                result.add(normalized);
            }
        }
        return result;
    }

    /**
     * Builds a TOOL_CALL from one execute_tool span. The Vertex attributes win over the span's
     * generic fields: tool_call_args before inputs and tool_response before outputs. Either field
     * is omitted when both of its sources are empty.
     */
    private static JsonObject convertToolCall(JsonObject nativeSpan) {
        final JsonObject toolCall = MiraUnifiedTraceUtils.createSpan("TOOL_CALL");
        MiraUnifiedTraceUtils.copyTiming(nativeSpan, toolCall);

        final JsonObject nativeAttributes = nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;

        final JsonObject attributes = new JsonObject();
        final String toolName = nativeAttributes == null ? null : MiraJSONUtils.getString(nativeAttributes, "gen_ai.tool.name");
        putAttribute(attributes, "toolName", toolName);
        // toolName is the only attribute, so attributes appears only when gen_ai.tool.name is
        // non-blank.
        if (attributes.size() > 0) {
            toolCall.add("attributes", attributes);
        }

        final JsonObject toolArgs = nativeAttributes == null
                ? null
                : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.tool_call_args"));
        if (!MiraUnifiedTraceUtils.isEmpty(toolArgs)) {
            toolCall.add("inputs", toolArgs.deepCopy());
        } else {
            final JsonElement inputs = nativeSpan.get("inputs");
            if (!MiraUnifiedTraceUtils.isEmpty(inputs)) {
                toolCall.add("inputs", inputs.deepCopy());
            }
        }

        final JsonObject toolResponse = nativeAttributes == null
                ? null
                : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.tool_response"));
        if (!MiraUnifiedTraceUtils.isEmpty(toolResponse)) {
            toolCall.add("outputs", toolResponse.deepCopy());
        } else {
            final JsonElement outputs = nativeSpan.get("outputs");
            if (!MiraUnifiedTraceUtils.isEmpty(outputs)) {
                toolCall.add("outputs", outputs.deepCopy());
            }
        }

        return toolCall;
    }

    /**
     * Messages built from the Vertex llm_request take precedence over the span's inputs.messages;
     * the request path yields null when it finds neither a system instruction nor a convertible
     * content entry.
     */
    private static JsonObject buildLlmInputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        final JsonObject llmRequest = getLlmRequest(nativeSpan);
        final JsonObject requestInputs = buildInputsFromRequest(llmRequest);
        if (requestInputs != null) {
            return requestInputs;
        }
        return copyMessagesInputs(nativeSpan);
    }

    /**
     * Accepts only an inputs object with a non-empty messages array, and keeps just that array
     * under a fresh inputs object, dropping any other keys.
     */
    private static JsonObject copyMessagesInputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        final JsonObject inputs = nativeSpan.has("inputs") && nativeSpan.get("inputs").isJsonObject()
                ? nativeSpan.getAsJsonObject("inputs")
                : null;
        if (inputs == null) {
            return null;
        }
        final JsonArray messages = inputs.has("messages") && inputs.get("messages").isJsonArray()
                ? inputs.getAsJsonArray("messages")
                : null;
        if (messages == null || messages.size() == 0) {
            return null;
        }
        final JsonObject normalized = new JsonObject();
        normalized.add("messages", messages.deepCopy());
        return normalized;
    }

    /**
     * Wraps one message as {message: ...}. It tries toAssistantMessage on the native outputs first
     * and then the llm_response content. The role comes from the content, so a model role becomes
     * assistant.
     */
    private static JsonObject copyAssistantOutputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        final JsonObject outputs = nativeSpan.has("outputs") && nativeSpan.get("outputs").isJsonObject()
                ? nativeSpan.getAsJsonObject("outputs")
                : null;
        JsonObject assistantMessage = MiraUnifiedTraceUtils.toAssistantMessage(outputs);
        if (assistantMessage == null) {
            final JsonObject llmResponse = getLlmResponse(nativeSpan);
            assistantMessage = contentToMessage(getObject(llmResponse, "content"));
        }
        if (assistantMessage == null) {
            return null;
        }
        final JsonObject normalized = new JsonObject();
        normalized.add("message", assistantMessage);
        return normalized;
    }

    /**
     * A native outputs object is copied whole. Otherwise the llm_response content is converted,
     * its text and toolCalls are lifted to the top level, and the message is also kept as a
     * single-element messages array.
     */
    private static JsonObject copyNativeOutputs(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        if (nativeSpan.has("outputs") && nativeSpan.get("outputs").isJsonObject()) {
            return nativeSpan.getAsJsonObject("outputs").deepCopy();
        }
        final JsonObject message = contentToMessage(getObject(getLlmResponse(nativeSpan), "content"));
        if (message == null) {
            return null;
        }
        final JsonObject outputs = new JsonObject();
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "text");
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "content");
        MiraUnifiedTraceUtils.copyIfPresent(message, outputs, "toolCalls");
        outputs.add("messages", MiraUnifiedTraceUtils.toSingleMessageArray(message));
        return outputs;
    }

    /**
     * Builds chat-style inputs from a Vertex request. An optional system message comes first, then
     * one message per convertible contents entry in order. Example:
     * {config:{system_instruction:"Be brief"},contents:[{role:"user",parts:[{text:"Hi"}]}]} gives
     * [{role:"system",text:"Be brief"},{role:"user",text:"Hi"}].
     */
    private static JsonObject buildInputsFromRequest(JsonObject llmRequest) {
        if (llmRequest == null) {
            return null;
        }

        final JsonArray messages = new JsonArray();

        // A top-level system_instruction beats the one under config; a blank value counts as
        // absent.
        final String systemInstruction = MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(llmRequest, "system_instruction"),
                MiraJSONUtils.getString(getObject(llmRequest, "config"), "system_instruction")
        );
        if (StringUtils.isNotBlank(systemInstruction)) {
            final JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            systemMessage.addProperty("text", systemInstruction);
            messages.add(systemMessage);
        }

        final JsonArray contents = llmRequest.has("contents") && llmRequest.get("contents").isJsonArray()
                ? llmRequest.getAsJsonArray("contents")
                : null;
        if (contents != null) {
            for (JsonElement contentElement : contents) {
                // Entries that are not objects, or whose parts give no text, tool call or tool
                // output, are skipped by contentToMessage returning null.
                final JsonObject content = contentElement.isJsonObject() ? contentElement.getAsJsonObject() : null;
                final JsonObject message = contentToMessage(content);
                if (message != null) {
                    messages.add(message);
                }
            }
        }

        if (messages.size() == 0) {
            return null;
        }
        final JsonObject inputs = new JsonObject();
        inputs.add("messages", messages);
        return inputs;
    }

    /**
     * Sources are tried in order, and the first non-empty one wins: the span's own usageMetadata,
     * then counts derived from its attributes, then the first direct child whose name starts with
     * generate_content. Each result is a deep copy.
     */
    private static JsonObject extractUsageMetadata(JsonObject nativeSpan) {
        if (nativeSpan == null) {
            return null;
        }
        JsonObject usageMetadata = nativeSpan.has("usageMetadata") && nativeSpan.get("usageMetadata").isJsonObject()
                ? nativeSpan.getAsJsonObject("usageMetadata").deepCopy()
                : null;
        if (usageMetadata != null && usageMetadata.size() > 0) {
            return usageMetadata;
        }

        usageMetadata = extractUsageMetadataFromAttributes(nativeSpan);
        if (usageMetadata != null && usageMetadata.size() > 0) {
            return usageMetadata;
        }

        // Only direct children are checked, not deeper descendants.
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            final JsonObject child = childElement.getAsJsonObject();
            final String childName = MiraJSONUtils.getString(child, "name");
            if (StringUtils.startsWith(childName, "generate_content")) {
                final JsonObject childUsage = child.has("usageMetadata") && child.get("usageMetadata").isJsonObject()
                        ? child.getAsJsonObject("usageMetadata")
                        : null;
                if (childUsage != null && childUsage.size() > 0) {
                    return childUsage.deepCopy();
                }
            }
        }
        return null;
    }

    /**
     * Maps OpenTelemetry gen_ai.usage counts and the raw Vertex usage_metadata onto one key set.
     * The gen_ai values win for prompt, completion and reasoning tokens, while cached and total
     * counts come only from the raw block. Null is returned when nothing was found.
     */
    private static JsonObject extractUsageMetadataFromAttributes(JsonObject nativeSpan) {
        final JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;
        if (nativeAttributes == null) {
            return null;
        }

        final JsonObject usageMetadata = new JsonObject();
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.input_tokens", "promptTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.output_tokens", "completionTokens");
        MiraJSONUtils.copyInteger(nativeAttributes, usageMetadata, "gen_ai.usage.experimental.reasoning_tokens", "reasoningTokens");

        final JsonObject llmResponse = MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_response"));
        final JsonObject rawUsage = llmResponse != null && llmResponse.has("usage_metadata") && llmResponse.get("usage_metadata").isJsonObject()
                ? llmResponse.getAsJsonObject("usage_metadata")
                : null;
        if (rawUsage != null) {
            // Each raw count fills its key only when the gen_ai attributes left it unset.
            if (!usageMetadata.has("promptTokens")) {
                MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "prompt_token_count", "promptTokens");
            }
            MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "cached_content_token_count", "cacheReadInputTokens");
            if (!usageMetadata.has("completionTokens")) {
                MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "candidates_token_count", "completionTokens");
            }
            MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "total_token_count", "totalTokens");
            if (!usageMetadata.has("reasoningTokens")) {
                MiraJSONUtils.copyInteger(rawUsage, usageMetadata, "thoughts_token_count", "reasoningTokens");
            }
        }

        // Total is derived when missing. Example: input_tokens 120 and output_tokens 30 with no
        // raw total gives totalTokens 150.
        if (!usageMetadata.has("totalTokens") && usageMetadata.has("promptTokens") && usageMetadata.has("completionTokens")) {
            usageMetadata.addProperty("totalTokens",
                    usageMetadata.get("promptTokens").getAsInt() + usageMetadata.get("completionTokens").getAsInt());
        }
        return usageMetadata.size() > 0 ? usageMetadata : null;
    }

    /**
     * Provider lookup order: the span's cloud.provider, then the first direct child's
     * cloud.provider, then "gcp" whenever the span carries an llm_request attribute, then
     * gcp.client.name on the span or on a direct child.
     */
    private static String extractLlmProvider(JsonObject nativeSpan) {
        final JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;
        String provider = MiraJSONUtils.getString(nativeAttributes, "cloud.provider");
        if (StringUtils.isNotBlank(provider)) {
            return provider;
        }

        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            final JsonObject child = childElement.getAsJsonObject();
            final JsonObject childAttributes = child.has("attributes") && child.get("attributes").isJsonObject()
                    ? child.getAsJsonObject("attributes")
                    : null;
            provider = MiraJSONUtils.getString(childAttributes, "cloud.provider");
            if (StringUtils.isNotBlank(provider)) {
                return provider;
            }
        }

        // The presence of a Vertex llm_request is taken as enough evidence for "gcp", and it
        // outranks any client name.
        if (getLlmRequest(nativeSpan) != null) {
            return "gcp";
        }

        return MiraUnifiedTraceUtils.firstNonBlank(
                MiraJSONUtils.getString(nativeAttributes, "gcp.client.name"),
                childClientName(nativeSpan)
        );
    }

    /**
     * Returns the first non-blank gcp.client.name among direct children only, or null.
     */
    private static String childClientName(JsonObject nativeSpan) {
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(nativeSpan)) {
            final JsonObject child = childElement.getAsJsonObject();
            final JsonObject childAttributes = child.has("attributes") && child.get("attributes").isJsonObject()
                    ? child.getAsJsonObject("attributes")
                    : null;
            final String clientName = MiraJSONUtils.getString(childAttributes, "gcp.client.name");
            if (StringUtils.isNotBlank(clientName)) {
                return clientName;
            }
        }
        return null;
    }

    /**
     * Turns a Vertex content object {role, parts:[...]} into a message. A blank role gives null. A
     * single part may add text, a tool call and a tool output at once. Example: role "model",
     * parts [{text:"A"},{text:"B"},{function_call:{name:"f",args:{x:1}}}] gives
     * {role:"assistant",text:"A\nB",toolCalls:[{type:"function",function:{name:"f",arguments:"{\"x\":1}"}}]}.
     */
    private static JsonObject contentToMessage(JsonObject content) {
        if (content == null) {
            return null;
        }
        final String role = normalizeRole(MiraJSONUtils.getString(content, "role"));
        if (StringUtils.isBlank(role)) {
            return null;
        }

        final JsonObject message = new JsonObject();
        message.addProperty("role", role);

        final JsonArray toolCalls = new JsonArray();
        final JsonArray toolOutputs = new JsonArray();
        final JsonArray parts = content.has("parts") && content.get("parts").isJsonArray()
                ? content.getAsJsonArray("parts")
                : null;
        final StringBuilder textBuilder = new StringBuilder();

        if (parts != null) {
            for (JsonElement partElement : parts) {
                final JsonObject part = partElement.isJsonObject() ? partElement.getAsJsonObject() : null;
                if (part == null) {
                    continue;
                }

                final String text = MiraJSONUtils.getString(part, "text");
                // Blank text parts are skipped, and non-blank ones are joined with a single
                // newline.
                if (StringUtils.isNotBlank(text)) {
                    if (textBuilder.length() > 0) {
                        textBuilder.append('\n');
                    }
                    textBuilder.append(text);
                }

                final JsonObject functionCall = getObject(part, "function_call");
                if (functionCall != null) {
                    final JsonObject toolCall = new JsonObject();
                    toolCall.addProperty("type", "function");

                    final JsonObject function = new JsonObject();
                    putAttribute(function, "name", MiraJSONUtils.getString(functionCall, "name"));
                    final JsonElement args = functionCall.get("args");
                    if (args != null && !args.isJsonNull()) {
                        // String args are kept verbatim; objects or other values are serialized to
                        // their JSON text so that arguments is always a string.
                        function.addProperty("arguments", args.isJsonPrimitive() && args.getAsJsonPrimitive().isString()
                                ? args.getAsString()
                                : args.toString());
                    }
                    toolCall.add("function", function);
                    toolCalls.add(toolCall);
                }

                final JsonObject functionResponse = getObject(part, "function_response");
                if (functionResponse != null) {
                    final JsonObject toolOutput = new JsonObject();
                    toolOutput.addProperty("type", "function");

                    final JsonObject function = new JsonObject();
                    putAttribute(function, "name", MiraJSONUtils.getString(functionResponse, "name"));
                    toolOutput.add("function", function);

                    final JsonElement response = functionResponse.get("response");
                    // A missing or JSON-null response leaves output out, but the tool output entry
                    // is still recorded with its name.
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
        // A message carrying only its role is dropped
        return message.size() > 1 ? message : null;
    }

    /**
     * Returns the llm_request attribute after normalizeJsonObject, or null when the span or its
     * attributes object is absent.
     */
    private static JsonObject getLlmRequest(JsonObject nativeSpan) {
        final JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;
        return nativeAttributes == null
                ? null
                : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_request"));
    }

    /**
     * Same as getLlmRequest but for the llm_response attribute, which feeds the output and usage
     * fallbacks.
     */
    private static JsonObject getLlmResponse(JsonObject nativeSpan) {
        final JsonObject nativeAttributes = nativeSpan != null && nativeSpan.has("attributes") && nativeSpan.get("attributes").isJsonObject()
                ? nativeSpan.getAsJsonObject("attributes")
                : null;
        return nativeAttributes == null
                ? null
                : MiraUnifiedTraceUtils.normalizeJsonObject(nativeAttributes.get("gcp.vertex.agent.llm_response"));
    }

    /**
     * Null-tolerant field read that returns the value only when it is a JSON object, so strings,
     * arrays or JSON null under the field give null.
     */
    private static JsonObject getObject(JsonObject root, String fieldName) {
        final JsonElement element = root == null ? null : root.get(fieldName);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    /**
     * Looks only at direct children of the agent span and returns the first call_llm, unlike
     * findLastLlmSpanWithOutputs, which searches the whole subtree.
     */
    private static JsonObject findPrimaryLlmSpan(JsonObject agentSpan) {
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(agentSpan)) {
            final JsonObject child = childElement.getAsJsonObject();
            final String name = MiraJSONUtils.getString(child, "name");
            if (isLlmSpan(name)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Depth-first search in which later matches replace earlier ones and a descendant's match
     * replaces its ancestor's. Example: children [call_llm A with outputs containing call_llm B
     * with outputs, call_llm C without] returns B, because C has none.
     */
    private static JsonObject findLastLlmSpanWithOutputs(JsonObject span) {
        JsonObject last = null;
        for (JsonElement childElement : MiraUnifiedTraceUtils.getChildSpans(span)) {
            final JsonObject child = childElement.getAsJsonObject();
            if (isLlmSpan(MiraJSONUtils.getString(child, "name")) && copyAssistantOutputs(child) != null) {
                last = child;
            }
            final JsonObject childLast = findLastLlmSpanWithOutputs(child);
            if (childLast != null) {
                last = childLast;
            }
        }
        return last;
    }

    /**
     * Adds agent identity to the root only when the agent span has an attributes object. The
     * conversation id prefers gen_ai.conversation.id over the Vertex session_id.
     */
    private static void enrichRootAttributes(JsonObject root, JsonObject agentSpan) {
        final JsonObject agentAttributes = agentSpan != null && agentSpan.has("attributes") && agentSpan.get("attributes").isJsonObject()
                ? agentSpan.getAsJsonObject("attributes")
                : null;
        if (agentAttributes == null) {
            return;
        }
        final JsonObject rootAttributes = MiraUnifiedTraceUtils.getOrCreateObject(root, "attributes");
        putAttribute(rootAttributes, "agentName", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.name"));
        putAttribute(rootAttributes, "agentDescription", MiraJSONUtils.getString(agentAttributes, "gen_ai.agent.description"));
        putAttribute(rootAttributes, "conversationId",
                MiraUnifiedTraceUtils.firstNonBlank(
                        MiraJSONUtils.getString(agentAttributes, "gen_ai.conversation.id"),
                        MiraJSONUtils.getString(agentAttributes, "gcp.vertex.agent.session_id")));
    }

    /**
     * The Vertex role "model" in any case maps to "assistant", and other roles are lower-cased
     * (USER becomes user); blank gives null, which makes contentToMessage drop the content.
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

    /**
     * Exact, case-sensitive match; a null name is not an LLM span.
     */
    private static boolean isLlmSpan(String name) {
        return "call_llm".equals(name);
    }

    /**
     * Matches the bare name or the name followed by a space and a tool suffix, so "execute_tool
     * get_weather" qualifies but "execute_tools" does not; null gives false.
     */
    private static boolean isToolSpan(String name) {
        return "execute_tool".equals(name) || StringUtils.startsWith(name, "execute_tool ");
    }

    /**
     * Null or blank values are never stored, which lets callers use an object's size to tell
     * whether anything was found.
     */
    private static void putAttribute(JsonObject attributes, String key, String value) {
        if (StringUtils.isNotBlank(value)) {
            attributes.addProperty(key, value);
        }
    }

}
