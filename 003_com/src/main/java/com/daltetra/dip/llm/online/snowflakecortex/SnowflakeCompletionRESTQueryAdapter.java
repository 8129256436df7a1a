/*
 * Converts the platform's chat messages and completion settings into a Snowflake Cortex REST
 * completion request. adapt is the single builder, and adaptForStreaming only wraps it. It
 * converts the messages according to the model's handling mode; in Anthropic mode it also folds
 * stored reasoning into the following assistant message and can mark the last message as a cache
 * point. It then copies sampling settings, tools and tool choice, and finally adds either
 * response-format or reasoning options. All helpers are static and keep no state between calls,
 * and every rejected input is reported as an IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.api.ReasoningEffort;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.AnthropicContent;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.AnthropicContentPart;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.AssistantMessage;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.CacheControl;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.CompositeUserMessage;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCompletionRESTQuery.TextContentPart;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Adapts core LLM client API to Snowflake REST API
 */
public class SnowflakeCompletionRESTQueryAdapter {

    /**
     * Provider ids for which a reasoning effort of OFF is sent as "minimal" instead of "none";
     * getOpenAIReasoningEffort checks membership by exact provider id.
     */
    private static final Set<String> OPENAI_MODELS_WITH_MINIMAL_REASONING_WHEN_OFF = Set
        .of("openai-gpt-5", "openai-gpt-5-mini", "openai-gpt-5-nano");

    /**
     * Only static members are used, so no instance is ever created.
     */
    private SnowflakeCompletionRESTQueryAdapter() {
    }

    /**
     * Used only to warn when reasoning settings are dropped because a response format is set.
     */
    private static final DKULogger logger
            = DKULogger.getLogger("dku.llm.snowflakecortex-llm.RestQueryAdapter");

    /**
     * Builds the same request as adapt and then sets the stream flag, so streaming and
     * non-streaming requests differ only in that field.
     */
    public static SnowflakeCompletionRESTQuery adaptForStreaming(
            SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model,
                                                                 List<LLMClient.ChatMessage> messages,
                                                                 CoreCompletionSettings ccs) {
        var query = adapt(model, messages, ccs);
        query.stream = true;
        return query;
    }

    /**
     * Order matters: messages are converted first, so the cache point goes on an already-converted
     * message. Reasoning is applied last, so the Anthropic temperature override in adaptReasoning
     * replaces any temperature copied here.
     */
    public static SnowflakeCompletionRESTQuery adapt(
            SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel model,
                                                     List<LLMClient.ChatMessage> messages,
                                                     CoreCompletionSettings ccs) {
        var query = new SnowflakeCompletionRESTQuery();
        query.model = model.getProviderId();
        query.messages = adaptMessages(model, messages);
        // Automatic caching needs Anthropic handling mode, the model flag, and at least one
        // converted message. The emptiness check keeps the index size-1 from being -1.
        if (model.handlingMode == SnowflakeCortexLLMHandlingMode.ANTHROPIC &&
                model.enableAutomaticCaching &&
                !query.messages.isEmpty()) {
            // The cache point goes on the last message, for example index 2 when there are three
            // converted messages.
            query.messages = addAutomaticCachePointToMessage(query.messages, query.messages.size() - 1);
        }
        // Each sampling setting is copied only when set, so an unset value leaves the query field
        // at its default.
        if (ccs.maxTokens != null) {
            query.maxTokens = ccs.maxTokens;
        }
        if (ccs.temperature != null) {
            query.temperature = ccs.temperature;
        }
        if (ccs.topP != null) {
            query.topP = ccs.topP;
        }
        if (ccs.toolChoice != null) {
            query.toolChoice = adapt(ccs.toolChoice);
        }
        // An empty tool list is treated like no tools, so neither tools nor a default tool choice
        // are sent.
        if (ccs.tools != null && !ccs.tools.isEmpty()) {
            query.tools = ccs
                    .tools
                    .stream()
                    .map(SnowflakeCompletionRESTQueryAdapter::adapt)
                    .collect(Collectors.toList());
            // When tools are sent without an explicit choice, "auto" is filled in so the request
            // always pairs tools with a choice.
            if (query.toolChoice == null) {
                query.toolChoice = new SnowflakeCompletionRESTQuery.ToolChoice();
                query.toolChoice.type = SnowflakeCompletionRESTQuery.ToolChoiceType.auto;
            }
        }
        // A response format takes precedence: when one is set, reasoning options are never added.
        // The warning appears only if reasoning was actually requested.
        if (ccs.responseFormat != null) {
            if(Boolean.TRUE.equals(ccs.includeReasoning) && ccs.reasoningEffort != null){
                logger.warn("Reasoning effort settings will be ignored when a custom response format is set for Snowflake Cortex models, as the response format takes precedence over reasoning settings.");
            }
            adaptResponseFormat(model, ccs, query);
        } else if (Boolean.TRUE.equals(ccs.includeReasoning) && ccs.reasoningEffort != null) {
            adaptReasoning(model, ccs, query);
        }
        return query;
    }

    /**
     * Returns a new list, so replacing a simple user message does not change the caller's list.
     * Composite user and assistant messages are the same objects as in the input and are changed
     * in place. idx must be a valid index whenever the list is non-empty.
     */
    private static List<SnowflakeCompletionRESTQuery.Message>
        addAutomaticCachePointToMessage(List<SnowflakeCompletionRESTQuery.Message> messages, int idx) {
        if (messages.isEmpty()) {
            return messages;
        }
        // Shallow copy: the list is new, but it holds the same message objects as the input.
        var patchedMessages = new ArrayList<>(messages);
        var targetMessage = patchedMessages.get(idx);
        // A plain user message carries its text as a single string, so it is replaced by a
        // composite message with one text part that carries the cache control.
        if (targetMessage instanceof SnowflakeCompletionRESTQuery.UserMessage userMessage) {
            // transform simple user message to content part list including a cache control
            var patchedMessage = new SnowflakeCompletionRESTQuery.CompositeUserMessage();
            patchedMessage.contentList = new ArrayList<>();
            var textPart = new SnowflakeCompletionRESTQuery.TextContentPart();
            textPart.text = userMessage.content;
            textPart.cacheControl = new SnowflakeCompletionRESTQuery.CacheControl();
            patchedMessage.contentList.add(textPart);
            patchedMessages.set(idx, patchedMessage);
        } else if (targetMessage instanceof CompositeUserMessage compositeUserMessage) {
            // set cache point on first compositeUserMessage content
            if(!CollectionUtils.isEmpty(compositeUserMessage.contentList)){
                // Only the first content part gets the cache control; later parts are left as they
                // are.
                compositeUserMessage.contentList.get(0).cacheControl = new CacheControl();
            }
        } else if (targetMessage instanceof AssistantMessage assistantMessage) {
            // set cache point on first assistant message content
            if(!CollectionUtils.isEmpty(assistantMessage.contentList)){
                // An assistant message that already has parts gets the cache control on its first
                // part, which is the reasoning part when reasoning was attached.
                assistantMessage.contentList.get(0).cacheControl = new CacheControl();
            // transform simple assistant text message to content part list including a cache control
            }else if(assistantMessage.content != null){
                // The text moves into a one-part list and content is cleared afterwards, so the
                // message carries only the list form.
                assistantMessage.contentList = new ArrayList<>();
                var textPart = new SnowflakeCompletionRESTQuery.TextContentPart();
                textPart.text = assistantMessage.content;
                textPart.cacheControl = new SnowflakeCompletionRESTQuery.CacheControl();
                assistantMessage.contentList.add(textPart);
                assistantMessage.content = null;
            }
        }
        // for any other kind of message do nothing
        return patchedMessages;
    }

    /**
     * The handling mode chooses the converter; only Anthropic mode accepts memoryFragment
     * messages.
     */
    private static List<SnowflakeCompletionRESTQuery.Message>
    adaptMessages(SnowflakeCortexLLMModel model, List<LLMClient.ChatMessage> messages) {
        if (model.handlingMode == SnowflakeCortexLLMHandlingMode.ANTHROPIC) {
            return adaptAnthropicMessages(messages);
        } else {
            return adaptGenericMessages(messages);
        }
    }

    /**
     * Each message becomes a one-element list and the lists are flattened, so the output keeps the
     * input order. A memoryFragment message makes adapt throw here.
     */
    private static List<SnowflakeCompletionRESTQuery.Message> adaptGenericMessages(
            List<LLMClient.ChatMessage> messages) {
        return messages
                .stream()
                .map(msg -> adapt(msg, messages))
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * A memoryFragment message produces no output of its own. Its parsed reasoning stays pending,
     * across messages of any other role, until the next assistant message, which carries it as its
     * first content part. A second fragment before that assistant replaces the first, and a
     * fragment with no later assistant message is dropped.
     */
    private static List<SnowflakeCompletionRESTQuery.Message>
    adaptAnthropicMessages(List<LLMClient.ChatMessage> messages) {
        var result = new ArrayList<SnowflakeCompletionRESTQuery.Message>();
        SnowflakeCompletionRESTQuery.AnthropicContent pendingAnthropicReasoning = null;
        for (var message : messages) {
            switch (message.role) {
                case "memoryFragment" -> {
                    // Parsing fails with IllegalArgumentException when the fragment has no
                    // reasoning text or the text is not valid JSON.
                    pendingAnthropicReasoning = adaptAnthropicReasoningMessagePart(message);
                    // a signed thinking block with blank text gets a placeholder text
                    if (pendingAnthropicReasoning.thinking != null
                        && StringUtils.isBlank(pendingAnthropicReasoning.thinking.thinking)
                        && StringUtils.isNotBlank(pendingAnthropicReasoning.thinking.signature)) {
                        // Only thinking text that is blank while its signature is non-blank gets
                        // the placeholder; a blank signature leaves the text as it is.
                        pendingAnthropicReasoning.thinking.thinking = "[omitted]";
                    }
                }
                case "assistant" -> {
                    // The pending reasoning is cleared once used, so it is attached to one
                    // assistant message only.
                    result.add(adaptAssistantMessage(message, pendingAnthropicReasoning));
                    pendingAnthropicReasoning = null;
                }
                // The full message list is passed so a tool message can find the assistant message
                // just before it.
                default -> result.addAll(adapt(message, messages));
            }
        }
        return result;
    }

    /**
     * Adapt a chat message to Snowflake Cortex REST API message types
     *
     * @param message the input chat message
     * @param allMessages all chat messages
     * @return a SnowflakeAPI chat message list holding a single message
     */
    private static List<SnowflakeCompletionRESTQuery.Message>
        adapt(LLMClient.ChatMessage message, List<LLMClient.ChatMessage> allMessages) {
        // Always returns exactly one message or throws, and roles are matched as exact strings. A
        // memoryFragment message is accepted only by the Anthropic path, which never sends it
        // here.
        return switch (message.role) {
            case "user" -> List.of(adaptUserMessage(message));
            case "system" -> List.of(adaptSystemMessage(message));
            case "assistant" -> List.of(adaptAssistantMessage(message));
            case "tool" -> List.of(adaptToolMessage(message, allMessages));
            case "memoryFragment" -> throw new IllegalArgumentException("Unsupported chat message role: memoryFragment. " +
                    "You probably switched from a reasoning model to a non-reasoning model which is not supported.");
            default -> throw new IllegalArgumentException(
                    String.format("Unsupported chat message role: %s", message.role));
        };
    }

    /**
     * Adapt user message to Cortex API
     *
     * @param message input chat message
     * @return the adapted SnowflakeCompletionRESTQuery.Message
     */
    private static SnowflakeCompletionRESTQuery.Message adaptUserMessage(LLMClient.ChatMessage message) {
        // A text-only message is sent as a plain string; otherwise every part is converted in
        // order, and any unsupported part type makes the whole message fail.
        if (message.isTextOnly()) {
            var msg = new SnowflakeCompletionRESTQuery.UserMessage();
            msg.content = message.getText();
            return msg;
        } else {
            var msg = new SnowflakeCompletionRESTQuery.CompositeUserMessage();
            msg.contentList = message
                    .parts
                    .stream()
                    .map(SnowflakeCompletionRESTQueryAdapter::adaptUserMessagePart)
                    .collect(Collectors.toList());
            return msg;
        }
    }

    private static SnowflakeCompletionRESTQuery.UserContentPart adaptUserMessagePart(LLMClient.ChatMessagePart part) {
        switch (part.type) {
            case IMAGE_INLINE -> {
                var icp = new SnowflakeCompletionRESTQuery.ImageContentPart();
                // A blank or null MIME type falls back to image/jpeg.
                String mime = org.apache.commons.lang.StringUtils.isBlank(part.imageMimeType) ? "image/jpeg" : part.imageMimeType;
                var icd = new SnowflakeCompletionRESTQuery.ImageContentDetails();
                icd.contentType = mime;
                // The inline image data is passed through unchanged.
                icd.content = part.inlineImage;
                icp.details = icd;
                return icp;
            }
            case IMAGE_URI -> throw new IllegalArgumentException(
                    "Image URIs not supported by Snowflake Cortex connection. Use inline images instead.");
            case TEXT -> {
                var tcp = new SnowflakeCompletionRESTQuery.TextContentPart();
                tcp.text = part.text;
                return tcp;
            }
            default ->
                    throw new IllegalArgumentException(
                        String.format("Unsupported user chat message part type: %s", part.type));
        }
    }

    /**
     * System messages must be text-only; there is no part-based form for them here.
     */
    private static SnowflakeCompletionRESTQuery.Message adaptSystemMessage(LLMClient.ChatMessage message) {
        if (message.isTextOnly()) {
            var msg = new SnowflakeCompletionRESTQuery.SystemMessage();
            msg.content = message.getText();
            return msg;
        } else {
            throw new IllegalArgumentException(
                    String.format("Chat message with role %s must be text-only", message.role));
        }
    }

    /**
     * Used by the generic path, which never has reasoning to attach.
     */
    private static SnowflakeCompletionRESTQuery.Message adaptAssistantMessage(LLMClient.ChatMessage message) {
        return adaptAssistantMessage(message, null);
    }

    /**
     * Parts are ordered as reasoning first, then tool uses in their original order, then text. For
     * example, one tool call with text "ok" gives [toolUse, text("ok")], while text "Hi" alone
     * gives the plain content "Hi".
     */
    private static SnowflakeCompletionRESTQuery.Message adaptAssistantMessage(LLMClient.ChatMessage message,
                                                                              AnthropicContent pendingAnthropicReasoning) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(
                    String.format("Chat message with role: %s must be text-only", message.role));
        }
        var msg = new SnowflakeCompletionRESTQuery.AssistantMessage();
        var text = message.getText();
        // Holds both the Anthropic reasoning part and tool-use wrappers, so it is typed to the
        // common ContentPart.
        List<SnowflakeCompletionRESTQuery.ContentPart> contentList = new ArrayList<>();
        if (pendingAnthropicReasoning != null) {
            var anthropicContentPart = new AnthropicContentPart();
            anthropicContentPart.anthropic = pendingAnthropicReasoning;
            contentList.add(anthropicContentPart);
        }
        if (message.toolCalls != null) {
            message
                .toolCalls
                .stream()
                .map(SnowflakeCompletionRESTQueryAdapter::adapt)
                .forEach(contentList::add);
        }
        if (contentList.isEmpty()) {
            // With no parts, the text is sent as plain content; a null text is replaced with "Tool
            // call" so content is never null.
            msg.content = Objects.requireNonNullElse(text,"Tool call");
        } else {
            // When parts exist, blank text is dropped rather than sent as an empty text part.
            if (StringUtils.isNotBlank(text)) {
                var textContentPart = new TextContentPart();
                textContentPart.text = text;
                contentList.add(textContentPart);
            }
            msg.contentList = contentList;
        }
        return msg;
    }

    /**
     * A tool result must come right after an assistant message whose calls are all function calls,
     * with one call per output. The function names are then paired with the outputs by position.
     */
    private static SnowflakeCompletionRESTQuery.Message adaptToolMessage(LLMClient.ChatMessage message, List<LLMClient.ChatMessage> messages) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(
                    String.format("Chat message with role: %s must be text-only", message.role));
        }
        if (message.toolOutputs == null) {
            throw new IllegalArgumentException(
                    String.format("Chat message with role: %s must have tool outputs", message.role));
        }
        // find the index of the running tool result (i.e. this message) and find the previous assistant message
        int idxToolResult = messages.indexOf(message);
        if (idxToolResult < 1) {
            throw new IllegalArgumentException("Tool result with out prior assistant message");
        }
        var assistantMessage = messages.get(idxToolResult - 1);
        if (!StringUtils.equals(assistantMessage.role, "assistant")) {
            throw new IllegalArgumentException("Message before tool results should have role assistant");
        }
        if (CollectionUtils.isEmpty(assistantMessage.toolCalls)) {
            throw new IllegalArgumentException(
                    "Assistant message before tool results should include tool calls");
        }
        if (!assistantMessage.toolCalls.stream().allMatch(tc -> tc instanceof LLMClient.FunctionToolCall)) {
            throw new IllegalArgumentException(
                    "Assistant message before tool results should include function tool calls");
        }
        // CollectionUtils.size treats null as 0; the assistant's list is known to be non-empty
        // here, so a null toolOutputs list was already rejected above.
        if (CollectionUtils.size(assistantMessage.toolCalls) != CollectionUtils.size(message.toolOutputs)) {
            throw new IllegalArgumentException("Different count of toolCalls and toolOutputs");
        }
        // Each name is taken from the matching call, so outputs [o1, o2] after calls [search,
        // fetch] are named search and fetch.
        var functionNames = assistantMessage.toolCalls
                .stream()
                .map(tc -> ((LLMClient.FunctionToolCall) tc).function.name)
                .collect(Collectors.toList());
        return adapt(message.toolOutputs, functionNames);
    }

    /**
     * Builds one tool message holding one result wrapper per output. Each wrapper has the output's
     * call id, the name at the same index, and the output text as its single text content.
     */
    private static SnowflakeCompletionRESTQuery.ToolMessage
        adapt(List<LLMClient.ToolOutput> tos, List<String> functionNames) {
        var tm = new SnowflakeCompletionRESTQuery.ToolMessage();
        tm.contentList = new ArrayList<>();
        for (int i = 0; i < tos.size(); i++) {
            var to = tos.get(i);
            var trw = new SnowflakeCompletionRESTQuery.ToolResultWrapper();
            trw.result = new SnowflakeCompletionRESTQuery.ToolResult();
            trw.result.toolUseId = to.callId;
            trw.result.name = functionNames.get(i);
            var trc = new SnowflakeCompletionRESTQuery.ToolResultContent();
            trc.text = to.output;
            trw.result.content.add(trc);
            tm.contentList.add(trw);
        }
        return tm;
    }

    /**
     * Only function calls are supported. The argument string must parse as a JSON object;
     * otherwise the error names the function and its raw arguments.
     */
    private static SnowflakeCompletionRESTQuery.ToolUseWrapper adapt(LLMClient.AbstractToolCall atc) {
        if (atc instanceof LLMClient.FunctionToolCall ftc) {
            var tc = new SnowflakeCompletionRESTQuery.ToolUseWrapper();
            tc.toolUse.toolUseId = ftc.id;
            tc.toolUse.name = ftc.function.name;
            try {
                tc.toolUse.input = JSON.parse(ftc.function.arguments, JsonObject.class);
                return tc;
            } catch (Exception e) {
                throw new IllegalArgumentException(String.format("Error while parsing as JSON arguments '%s' for function '%s'",
                        ftc.function.arguments, ftc.function.name));
            }
        } else {
            throw new IllegalArgumentException(
                    String.format("Unknown tool call: %s", atc.getClass().getSimpleName()));
        }
    }

    /**
     * Auto and required map to their own types. A named choice maps to type tool with a
     * one-element name list. Any other choice type is rejected.
     */
    private static SnowflakeCompletionRESTQuery.ToolChoice adapt(LLMClient.ToolChoice choice) {
        // a none tool choice is not sent
        if (choice instanceof LLMClient.NoneToolChoice) {
            return null;
        }
        var ret = new SnowflakeCompletionRESTQuery.ToolChoice();
        if (choice instanceof LLMClient.AutoToolChoice) {
            ret.type = SnowflakeCompletionRESTQuery.ToolChoiceType.auto;
            return ret;
        } else if (choice instanceof LLMClient.RequiredToolChoice) {
            ret.type = SnowflakeCompletionRESTQuery.ToolChoiceType.required;
            return ret;
        } else if (choice instanceof LLMClient.NamedToolChoice namedToolChoice) {
            ret.type = SnowflakeCompletionRESTQuery.ToolChoiceType.tool;
            ret.name = List.of(namedToolChoice.name);
            return ret;
        } else {
            throw new IllegalArgumentException(
                    String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
        }
    }

    /**
     * Each function tool becomes a "generic" tool spec with its name, description and parameter
     * schema.
     */
    private static SnowflakeCompletionRESTQuery.FunctionTool adapt(LLMClient.AbstractTool tool) {
        if (tool instanceof LLMClient.FunctionTool fDesc) {
            var t = new SnowflakeCompletionRESTQuery.FunctionTool();
            t.toolSpec.type = "generic";
            t.toolSpec.name = fDesc.function.name;
            t.toolSpec.description = fDesc.function.description;
            t.toolSpec.inputSchema = fDesc.function.getParameters();
            // strip additionalProperties/unevaluatedProperties from the tool input schema
            removePropertiesRecursively(t.toolSpec.inputSchema, "additionalProperties", "unevaluatedProperties");
            return t;
        } else {
            throw new IllegalArgumentException(
                    String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
        }
    }

    /**
     * Keys are removed at the current level before descending, so removed subtrees are never
     * walked. It recurses into nested objects and into object elements of arrays; other array
     * elements are skipped. For example,
     * {"additionalProperties":false,"properties":{"a":{"additionalProperties":true}}} loses both
     * entries. The object is changed in place.
     */
    private static void removePropertiesRecursively(JsonObject jsonObject, String... propertiesToRemove) {
        // Remove properties at the current level
        for (String propertyToRemove : propertiesToRemove) {
            jsonObject.remove(propertyToRemove);
        }

        // Recursive call for sub-objects and arrays
        for (String key : jsonObject.keySet()) {
            if (jsonObject.get(key).isJsonObject()) {
                removePropertiesRecursively(
                        jsonObject.getAsJsonObject(key), propertiesToRemove);
            } else if (jsonObject.get(key).isJsonArray()) {
                jsonObject.getAsJsonArray(key).forEach(element -> {
                    if (element.isJsonObject()) {
                        removePropertiesRecursively(
                                element.getAsJsonObject(), propertiesToRemove);
                    }
                });
            }
        }
    }

    /**
     * Does nothing for models without reasoning capability or in any other handling mode. OpenAI
     * mode sends an effort string, and Anthropic mode sends a token budget.
     */
    private static void adaptReasoning(SnowflakeCortexLLMModel model, CoreCompletionSettings ccs,
                                       SnowflakeCompletionRESTQuery query) {
        if (!model.getModelCapabilities().isReasoning) {
            return;
        }
        if (model.handlingMode == SnowflakeCortexLLMHandlingMode.OPENAI) {
            query.openai = new SnowflakeCompletionRESTQuery.OpenAIOptions();
            query.openai.reasoning = new SnowflakeCompletionRESTQuery.Reasoning();
            // The effort is always set once OpenAI options are created, and invalid settings throw
            // before the query is sent.
            query.openai.reasoning.effort = getOpenAIReasoningEffort(
                    model.handlingMode, model, ccs.reasoningEffort, ccs.customReasoningEffort);
        } else if (model.handlingMode == SnowflakeCortexLLMHandlingMode.ANTHROPIC) {
            Integer budgetTokens = adaptAnthropicReasoningBudget(ccs.reasoningEffort, ccs.customReasoningEffort);
            // A null budget (effort OFF) sends no thinking options and leaves temperature
            // unchanged.
            if (budgetTokens != null) {
                query.anthropic = new SnowflakeCompletionRESTQuery.AnthropicOptions();
                query.anthropic.thinking = new SnowflakeCompletionRESTQuery.Thinking();
                query.anthropic.thinking.budgetTokens = budgetTokens;
                // Thinking is sent with temperature 1.0, overwriting any temperature copied from
                // the settings earlier in adapt.
                query.temperature = 1.0;
            }
        }
    }

    /**
     * OFF maps to "minimal" or "none" depending on the model, and STANDARD maps to "medium".
     * CUSTOM passes the given string through without checking it, and any other effort is
     * rejected.
     */
    private static String getOpenAIReasoningEffort(
        SnowflakeCortexLLMHandlingMode handlingMode,
        SnowflakeCortexLLMModel model,
        LLMClient.ReasoningEffort reasoningEffort,
        String customReasoningEffort) {
        if (reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return OPENAI_MODELS_WITH_MINIMAL_REASONING_WHEN_OFF.contains(model.getProviderId()) ?
                ReasoningEffort.minimal.toString() : ReasoningEffort.none.toString() ;
        } else if (reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            return ReasoningEffort.medium.toString();
        } else if (reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            if (StringUtils.isBlank(customReasoningEffort)) {
                throw new IllegalArgumentException(
                    String.format("Custom reasoning effort cannot be null or empty: %s", customReasoningEffort));
            }
            return customReasoningEffort;
        } else {
            throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Snowflake Cortex OpenAI reasoning " +
                    "models: %s", reasoningEffort));
        }
    }

    /**
     * Maps the effort to a thinking budget in tokens: OFF gives null, STANDARD gives 3000, and
     * CUSTOM parses the string. For example, "8000" gives 8000, while "high" throws.
     */
    private static Integer adaptAnthropicReasoningBudget(
        LLMClient.ReasoningEffort reasoningEffort, String customReasoningEffort) {
        if (reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return null;
        } else if (reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            return 3000;
        } else if (reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {

            if (StringUtils.isBlank(customReasoningEffort)) {
                throw new IllegalArgumentException(
                    String.format("Custom reasoning effort cannot be null or empty: %s", customReasoningEffort));
            }

            try {
                return Integer.parseInt(customReasoningEffort);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(String.format(
                    "Invalid 'customReasoningEffort' for Snowflake Cortex Anthropic thinking models: expected an integer " +
                        "budget in tokens, but received '%s'.", customReasoningEffort));
            }

        } else {
            throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Snowflake Cortex Anthropic " +
                    "thinking models: %s", reasoningEffort));
        }
    }

    /**
     * Text format leaves the query without a response format. A JSON format always creates one,
     * even without a schema, and any other format type is rejected.
     */
    private static void adaptResponseFormat( SnowflakeCortexLLMModel model, CoreCompletionSettings ccs, SnowflakeCompletionRESTQuery query){

        if (ccs.responseFormat instanceof LLMClient.ResponseFormatText) {
            // do nothing
        } else if (ccs.responseFormat instanceof LLMClient.ResponseFormatJson responseFormatJson) {
            // A null compatible flag counts as true.
            boolean compatible = responseFormatJson.compatible == null || responseFormatJson.compatible;
            query.responseFormat = new SnowflakeCompletionRESTQuery.ResponseFormat();
            var jsonSchema = responseFormatJson.schema;
            if (jsonSchema != null) {
                if (compatible) {
                    if(model.handlingMode == SnowflakeCortexLLMHandlingMode.OPENAI) {
                        // The enhancer target depends on the handling mode: OpenAI mode uses its
                        // own provider setting, and every other mode uses the general Cortex one.
                        query.responseFormat.schema = JSONSchemaCompatibilityEnhancer.enhance(jsonSchema,
                                JSONSchemaCompatibilityEnhancer.Provider.SNOWFLAKE_CORTEX_OPENAI);
                    }else{
                        query.responseFormat.schema = JSONSchemaCompatibilityEnhancer.enhance(jsonSchema,
                                JSONSchemaCompatibilityEnhancer.Provider.SNOWFLAKE_CORTEX);
                    }
                } else {
                    // Non-OpenAI schemas are deep-copied because the stripping below changes the
                    // schema in place, which keeps the caller's schema as it was. OpenAI schemas
                    // are never stripped, so they are used directly.
                    query.responseFormat.schema = model.handlingMode == SnowflakeCortexLLMHandlingMode.OPENAI
                            ? jsonSchema : JSON.deepCopy(jsonSchema);
                }
                // only non-OpenAI schemas are stripped of these properties
                if(model.handlingMode != SnowflakeCortexLLMHandlingMode.OPENAI) {
                    removePropertiesRecursively(
                            query.responseFormat.schema, "additionalProperties", "unevaluatedProperties");
                }
            }
        } else {
            throw new IllegalArgumentException(String.format("Unknown response format: %s",
                    ccs.responseFormat.getClass().getSimpleName()));
        }
    }

    /**
     * The reasoning is stored as a JSON string and parsed into Anthropic content. A missing
     * fragment or reasoning text, or text that is not valid JSON, throws IllegalArgumentException.
     */
    private static AnthropicContent adaptAnthropicReasoningMessagePart(LLMClient.ChatMessage message ) {
        if (message.memoryFragment == null || message.memoryFragment.llmReasoning == null) {
            throw new IllegalArgumentException(
                "Invalid Snowflake Cortex Anthropic thinking message format: missing llmReasoning.");
        }
        try {
            return JSON.parse(message.memoryFragment.llmReasoning, AnthropicContent.class);
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(
                "Invalid Snowflake Cortex Anthropic thinking message format: %s", message.memoryFragment.llmReasoning));
        }
    }
}
