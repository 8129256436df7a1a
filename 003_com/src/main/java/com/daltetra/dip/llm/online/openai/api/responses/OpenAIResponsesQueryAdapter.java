/*
 * Converts the provider-neutral chat messages and completion settings into an OpenAIResponsesQuery
 * request body. The main adapt method first copies the scalar settings, then translates tools, the
 * reasoning options and the response format, and finally maps each chat message to one or more
 * input items in conversation order. Messages are dispatched by role: one user or system message
 * becomes one item, while one assistant or tool message can expand into several function-call or
 * function-output items. Unsupported roles, part types, tool choices, response formats and
 * reasoning efforts throw IllegalArgumentException, so a bad request fails before anything is
 * sent.
 */
package com.daltetra.dip.llm.online.openai.api.responses;

import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.api.ReasoningEffort;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class OpenAIResponsesQueryAdapter {

    /**
     * Same request as adapt with stream set to true; the non-streaming path leaves stream null.
     */
    public static OpenAIResponsesQuery adaptForStreaming(
            LLMModelHandle.Model model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings settings) {
        OpenAIResponsesQuery query = adapt(model, messages, settings);
        query.stream = true;
        return query;
    }

    /**
     * Uses the model's provider id as the model name in the request.
     */
    public static OpenAIResponsesQuery adapt(
            LLMModelHandle.Model model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings settings) {
        return adapt(model.getProviderId(), model, messages, settings);
    }

    public static OpenAIResponsesQuery adapt(
            String modelId, LLMModelHandle.Model model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings settings) {
        var query = new OpenAIResponsesQuery();
        query.model = modelId;

        // Zero, negative or null maxTokens leaves the limit unset rather than sending it.
        if (settings.maxTokens != null && settings.maxTokens > 0) {
            query.maxOutputTokens = settings.maxTokens;
        }
        // Only fires for a value copied just above. For example, maxTokens 10 becomes 16, while
        // 200 is kept.
        if (query.maxOutputTokens != null && query.maxOutputTokens < 16) {
            query.maxOutputTokens = 16;
        }
        if (settings.temperature != null) {
            query.temperature = settings.temperature;
        }
        if (settings.topP != null) {
            query.topP = settings.topP;
        }
        if (settings.toolChoice != null) {
            query.toolChoice = adaptOpenAIToolChoice(settings.toolChoice);
        }
        // Log probabilities are requested through an include entry; topLogProbs below is copied
        // independently of this flag.
        if (settings.logProbs != null && settings.logProbs) {
            query.include.add("message.output_text.logprobs");
        }
        if (settings.topLogProbs != null) {
            query.topLogProbs = settings.topLogProbs;
        }

        // Only function tools and enabled web search tools are translated. Disabled web search
        // tools and any other tool type are skipped without error.
        if (settings.tools != null) {
            for (LLMClient.AbstractTool abstractTool : settings.tools) {
                if (abstractTool instanceof LLMClient.FunctionTool dssFunctionTool) {
                    var toolSchema = new OpenAIResponsesQuery.FunctionToolSchema();
                    toolSchema.name = dssFunctionTool.function.name;
                    toolSchema.description = dssFunctionTool.function.description;
                    toolSchema.parameters = dssFunctionTool.function.getParameters();
                    query.tools.add(toolSchema);
                } else if (abstractTool instanceof LLMClient.WebSearchTool dssWebSearchTool && dssWebSearchTool.enabled){
                    var toolSchema = new OpenAIResponsesQuery.WebSearchToolSchema();
                    // Filters are created when at least one list is non-empty. Both lists are then
                    // copied as they are, so one of them may be null or empty.
                    if (CollectionUtils.isNotEmpty(dssWebSearchTool.allowedDomains) ||
                        CollectionUtils.isNotEmpty(dssWebSearchTool.blockedDomains)) {
                        toolSchema.filters = new OpenAIResponsesQuery.WebSearchFilters();
                        toolSchema.filters.allowedDomains = dssWebSearchTool.allowedDomains;
                        toolSchema.filters.blockedDomains = dssWebSearchTool.blockedDomains;
                    }
                    // Each location field is trimmed, and a blank value becomes null. For example,
                    // a city of "  " is not sent.
                    if (dssWebSearchTool.userLocation != null && !dssWebSearchTool.userLocation.isEmptyOrDisable()) {
                        OpenAIResponsesQuery.UserLocation userLocation = new OpenAIResponsesQuery.UserLocation();
                        userLocation.type = "approximate";
                        userLocation.country = StringUtils.trimToNull(dssWebSearchTool.userLocation.country);
                        userLocation.city = StringUtils.trimToNull(dssWebSearchTool.userLocation.city);
                        userLocation.region = StringUtils.trimToNull(dssWebSearchTool.userLocation.region);
                        userLocation.timezone = StringUtils.trimToNull(dssWebSearchTool.userLocation.timezone);
                        toolSchema.userLocation = userLocation;
                    }
                    query.tools.add(toolSchema);
                    // The contains check keeps this entry single even when several web search
                    // tools are present.
                    if (!query.include.contains("web_search_call.action.sources")) {
                        query.include.add("web_search_call.action.sources");
                    }
                }
            }
        }

        // Asks for an automatic summary plus the encrypted reasoning content, which later turns
        // can send back as memoryFragment messages.
        if (settings.includeReasoning != null && settings.includeReasoning) {
            query.reasoning = new OpenAIResponsesQuery.Reasoning();
            query.reasoning.summary = "auto";
            query.include.add("reasoning.encrypted_content");
        }

        // A null or MODEL_DEFAULT effort leaves effort unset. Otherwise the existing Reasoning
        // object is reused, so summary and effort can both be present.
        if (settings.reasoningEffort != null && settings.reasoningEffort != LLMClient.ReasoningEffort.MODEL_DEFAULT) {
            if (query.reasoning == null) {
                query.reasoning = new OpenAIResponsesQuery.Reasoning();
            }
            query.reasoning.effort = getReasoningEffort(model, settings.reasoningEffort, settings.customReasoningEffort);
        }

        if (settings.responseFormat != null) {
            query.text = new OpenAIResponsesQuery.Text();
            if (settings.responseFormat instanceof LLMClient.ResponseFormatText) {
                query.text.responseFormat = new OpenAIResponsesQuery.OpenAIResponseFormatText();
            } else if (settings.responseFormat instanceof LLMClient.ResponseFormatJson responseFormatJson) {
                JsonObject jsonSchema = responseFormatJson.schema;
                if (jsonSchema == null) {
                    query.text.responseFormat = new OpenAIResponsesQuery.OpenAIResponseFormatJSONObject();
                } else {
                    var oaiResponseFormat = new OpenAIResponsesQuery.OpenAIResponseFormatJSONSchema();
                    // strict defaults to true when unset
                    boolean strict = responseFormatJson.strict == null || responseFormatJson.strict;
                    // we assume compatibility if strict is set
                    boolean compatible = responseFormatJson.compatible == null ? strict : responseFormatJson.compatible;
                    // Compatibility decides how the schema is enhanced. For example, strict false
                    // with compatible unset gives compatible false and PASSTHROUGH, while both
                    // unset give strict true and OPENAI.
                    oaiResponseFormat.schema = JSONSchemaCompatibilityEnhancer.enhance(
                            jsonSchema,
                            compatible ? JSONSchemaCompatibilityEnhancer.Provider.OPENAI : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);
                    // The description is taken only when it is a JSON primitive; an object or
                    // array under that key is ignored.
                    JsonElement descriptionElement = jsonSchema.get("description");
                    if (descriptionElement != null && descriptionElement.isJsonPrimitive()) {
                        oaiResponseFormat.description = jsonSchema.get("description").getAsString();
                    }
                    oaiResponseFormat.name = buildSchemaTitle(jsonSchema);
                    oaiResponseFormat.strict = strict;
                    query.text.responseFormat = oaiResponseFormat;
                }
            } else {
                // Any response format other than text or JSON is rejected with its class name.
                throw new IllegalArgumentException(String.format("Unknown response format: %s", settings.responseFormat.getClass().getSimpleName()));
            }
        }

        // flatMap keeps the original message order while letting one chat message contribute
        // several input items.
        query.input = messages.stream()
                .map(OpenAIResponsesQueryAdapter::adapt)
                .flatMap(List::stream)
                .toList();

        return query;
    }

    /**
     * OFF maps to the lowest effort the model accepts, STANDARD to medium, and CUSTOM to the
     * caller's string verbatim. MODEL_DEFAULT is filtered out by the caller; if passed here it
     * falls to the exception.
     */
    private static String getReasoningEffort(LLMModelHandle.Model model, LLMClient.ReasoningEffort reasoningEffort, String customReasoningEffort) {
        if (reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return getLowestReasoningEffort(model).toString();
        } else if (reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            // STANDARD maps to the medium effort level
            return ReasoningEffort.medium.toString();
        } else if (reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            // A null or empty custom value is rejected here rather than being sent as an empty
            // effort.
            if (StringUtils.isEmpty(customReasoningEffort)) {
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", customReasoningEffort));
            }
            return customReasoningEffort;
        } else {
            throw new IllegalArgumentException(
                    String.format("Unsupported Reasoning Effort for OpenAI: expected MODEL_DEFAULT, OFF, STANDARD or CUSTOM but received %s.", reasoningEffort));
        }
    }

    // Lowest reasoning effort accepted by the given model
    private static ReasoningEffort getLowestReasoningEffort(LLMModelHandle.Model model) {
        // For models that are not AzureAIFoundryModel, the lowest effort is chosen by matching
        // prefixes and substrings of the provider id.
        String modelId = model.getProviderId();
        // These models delegate to their handling mode instead of using the id rules below.
        if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel) {
            return aiFoundryModel.modelHandlingMode.getLowestReasoningEffort();
        } else {
            // The codex exclusion lets gpt-5-codex reach the low branch further down. For example,
            // gpt-5-mini gives minimal, gpt-5 gives minimal, and gpt-5.1 matches neither test
            // here.
            if ((modelId.startsWith("gpt-5-") && !modelId.startsWith("gpt-5-codex")) || modelId.equals("gpt-5")) {
                return ReasoningEffort.minimal;
            } else if (modelId.startsWith("o1") || modelId.startsWith("o3") || modelId.startsWith("o4")) {
                // For example, o3-mini lands here.
                return ReasoningEffort.low;
            } else if (modelId.contains("gpt-6-astra") || modelId.contains("gpt-6.1-sol") || modelId.startsWith("gpt-5.2-codex") || modelId.startsWith("gpt-5.1-codex") || modelId.startsWith("gpt-5-codex")) {
                // Matches the codex and other listed identifiers, including gpt-5-codex, which the
                // first branch excluded.
                return ReasoningEffort.low;
            } else {
                // Any id that matches none of the rules, such as gpt-5.1, gets none.
                return ReasoningEffort.none;
            }
        }
    }



    /**
     * Replaces each character other than ASCII letters, digits and hyphen with a hyphen, so "My
     * Schema_v2" becomes "My-Schema-v2". A missing or non-primitive title gives "JSON".
     */
    public static String buildSchemaTitle(JsonObject jsonSchema) {
        JsonElement titleElement = jsonSchema.get("title");
        if (titleElement != null && titleElement.isJsonPrimitive()) {
            String title = titleElement.getAsString();
            if (title != null) {
                return title.replaceAll("[^a-zA-Z0-9-]", "-");
            }
        }
        return "JSON";
    }

    /**
     * Dispatches on role. User and system always give one item, assistant and tool can give zero
     * or more, and memoryFragment replays stored reasoning.
     */
    private static List<OpenAIResponsesQuery.Input> adapt(LLMClient.ChatMessage message) {
        return switch (message.role) {
            case "user" -> List.of(adaptUserMessage(message));
            case "system" -> List.of(adaptSystemMessage(message));
            case "assistant" -> adaptAssistantMessage(message);
            case "tool" -> adaptToolOutput(message);
            case "memoryFragment" -> adaptReasoningMessage(message);
            default ->
                    throw new IllegalArgumentException(String.format("Unsupported chat message role: %s", message.role));
        };
    }

    /**
     * Requires both the fragment and its llmReasoning text. Otherwise it throws, because there is
     * nothing to replay.
     */
    private static List<OpenAIResponsesQuery.Input> adaptReasoningMessage(LLMClient.ChatMessage message) {
        if (message.memoryFragment != null && message.memoryFragment.llmReasoning != null) {
            try {
                OpenAIResponsesQuery.ReasoningMessage reasoningMessage=
                        JSON.parse(message.memoryFragment.llmReasoning, OpenAIResponsesQuery.ReasoningMessage.class);
                return List.of(reasoningMessage);
            } catch (Exception e) {
                // Any parse failure is reported with the raw stored text; the original exception
                // is not attached.
                throw new IllegalArgumentException(String.format("Invalid reasoning message format: %s", message.memoryFragment.llmReasoning));
            }
        }
        throw new IllegalArgumentException("Invalid thinking message format : the thinking message is null.");
    }

    private static List<OpenAIResponsesQuery.Input> adaptAssistantMessage(LLMClient.ChatMessage message) {
        // Assistant messages must be text-only even when they carry tool calls.
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }
        // the assistant message can contain tool calls
        if (message.toolCalls != null) {
            // When toolCalls is non-null, only the calls are emitted and the message text is not.
            // An empty list makes the message contribute no items at all.
            return message.toolCalls.stream().map(OpenAIResponsesQueryAdapter::adapt).collect(Collectors.toList());
        } else {
            var assistantMessage = new OpenAIResponsesQuery.AssistantMessage();
            assistantMessage.content = message.getText();
            return List.of(assistantMessage);
        }
    }

    /**
     * A text-only message becomes a single content string; otherwise each part becomes a typed
     * content entry in part order.
     */
    private static OpenAIResponsesQuery.Message adaptUserMessage(LLMClient.ChatMessage message) {
        if (message.isTextOnly()) {
            var textMessage = new OpenAIResponsesQuery.UserMessage();
            textMessage.content = message.getText();
            return textMessage;
        }
        var msg = new OpenAIResponsesQuery.CompositeUserMessage();
        msg.content = new ArrayList<>();
        for (var part : message.parts) {
            switch (part.type) {
                case IMAGE_INLINE -> {
                    var inputImageMessage = new OpenAIResponsesQuery.InputImageMessage();
                    // A blank MIME type defaults to image/jpeg. The result has the form
                    // data:image/png;base64, followed by the inline data.
                    var mime = StringUtils.isBlank(part.imageMimeType) ? "image/jpeg" : part.imageMimeType;
                    var url = String.format("data:%s;base64,%s", mime, part.inlineImage);
                    inputImageMessage.imageUrl = url;
                    msg.content.add(inputImageMessage);
                }
                case IMAGE_URI -> {
                    var inputImageMessage = new OpenAIResponsesQuery.InputImageMessage();
                    inputImageMessage.imageUrl = part.imageUrl;
                    msg.content.add(inputImageMessage);
                }
                case TEXT -> {
                    var textMessage = new OpenAIResponsesQuery.InputTextMessage();
                    textMessage.text = part.text;
                    msg.content.add(textMessage);
                }
                default ->
                        throw new IllegalArgumentException(String.format("Unsupported user chat message part type: %s", part.type));
            }
        }
        return msg;
    }

    /**
     * System messages accept only text; any other part type throws.
     */
    private static OpenAIResponsesQuery.Message adaptSystemMessage(LLMClient.ChatMessage message) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Message with role %s must be text-only", message.role));
        }
        var systemMessage = new OpenAIResponsesQuery.SystemMessage();
        systemMessage.content = message.getText();
        return systemMessage;
    }

    /**
     * Each tool output becomes its own function_call_output item; a message without outputs throws
     * rather than being dropped.
     */
    private static List<OpenAIResponsesQuery.Input> adaptToolOutput(LLMClient.ChatMessage message) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }
        if (message.toolOutputs == null) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
        }
        return message.toolOutputs.stream().map(OpenAIResponsesQueryAdapter::adapt).collect(Collectors.toList());
    }

    /**
     * callId must equal the id of the earlier function call so the result can be matched to it.
     */
    private static OpenAIResponsesQuery.ToolCallOuput adapt(LLMClient.ToolOutput to) {
        var tm = new OpenAIResponsesQuery.ToolCallOuput();
        tm.callId = to.callId;
        tm.output = to.output;
        return tm;
    }

    /**
     * Assumes every tool call is a FunctionToolCall; any other subtype fails the cast with
     * ClassCastException.
     */
    private static OpenAIResponsesQuery.ToolCallMessage adapt(LLMClient.AbstractToolCall tc) {
        var ftc = (LLMClient.FunctionToolCall) tc;
        var toolCallMessage = new OpenAIResponsesQuery.ToolCallMessage();
        toolCallMessage.callId = ftc.id;
        toolCallMessage.name = ftc.function.name;
        toolCallMessage.arguments = ftc.function.arguments;
        return toolCallMessage;
    }

    /**
     * Maps the three fixed modes to enum constants and a named choice to an EnforcedToolChoice
     * carrying the function name.
     */
    private static OpenAIResponsesQuery.ToolChoice adaptOpenAIToolChoice(LLMClient.ToolChoice choice) {
        if (choice instanceof LLMClient.NoneToolChoice) {
            return OpenAIResponsesQuery.ConstantToolChoice.none;
        } else if (choice instanceof LLMClient.RequiredToolChoice) {
            return OpenAIResponsesQuery.ConstantToolChoice.required;
        } else if (choice instanceof LLMClient.AutoToolChoice) {
            return OpenAIResponsesQuery.ConstantToolChoice.auto;
        } else if (choice instanceof LLMClient.NamedToolChoice ntc) {
            var etc = new OpenAIResponsesQuery.EnforcedToolChoice();
            etc.functionName = ntc.name;
            return etc;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool choice: %s", choice.getClass().getSimpleName()));
        }
    }

}
