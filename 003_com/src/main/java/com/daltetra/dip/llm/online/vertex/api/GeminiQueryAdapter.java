/*
 * Converts the platform's provider-neutral chat messages and completion settings into a
 * GeminiQuery. The public adapt copies generation settings first, then builds tool declarations,
 * web search and tool configuration, then thinking settings, and converts the messages last.
 * Message conversion walks the conversation in order and carries two pieces of state between
 * messages: a thought signature taken from a memory fragment for the next assistant message, and a
 * map from tool call ids to function names so that tool outputs can be labelled. Input the request
 * format cannot express is rejected with IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.vertex.api;

import com.daltetra.dip.connections.VertexAILLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractTool;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.AutoToolChoice;
import com.daltetra.dip.llm.online.LLMClient.Base64Image;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType;
import com.daltetra.dip.llm.online.LLMClient.FunctionTool;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.NamedToolChoice;
import com.daltetra.dip.llm.online.LLMClient.NoneToolChoice;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.LLMClient.WebSearchTool;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.FunctionCall;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.FunctionCallingConfig;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.FunctionDeclaration;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.FunctionResponse;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.InlineData;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.Message;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.MessagePart;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.ToolConfig;
import com.daltetra.dip.llm.online.vertex.api.GeminiQuery.ToolMode;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;

import static com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer.enhance;

public class GeminiQueryAdapter {

    /**
     * Used only to warn about repeated system prompts.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.vertex.client");

    /**
     * Static helpers only; never instantiated.
     */
    private GeminiQueryAdapter() {
    }

    /**
     * Defaults the search engine to Google Search when the caller does not choose one.
     */
    public static GeminiQuery adapt(VertexAILLMConnection.VertexModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs) {
        return adapt(model, messages, ccs, VertexAILLMConnection.VertexWebSearchEngine.GOOGLE_SEARCH);
    }

    public static GeminiQuery adapt(VertexAILLMConnection.VertexModel model, List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs,
                                    VertexAILLMConnection.VertexWebSearchEngine webSearchEngine) {
        GeminiQuery geminiQuery = new GeminiQuery();

        // Each setting is copied only when present, so a null leaves the query field unset.
        if (ccs.maxTokens != null) {
            geminiQuery.generationConfig.maxOutputTokens = ccs.maxTokens;
        }

        // The profile decides later whether reasoning effort becomes a numeric thinking budget or
        // a named thinking level.
        final VertexAILLMConnection.GeminiThinkingProfile thinkingProfile = VertexAILLMConnection.GeminiThinkingProfile.forProviderModelId(model.getProviderId());

        if (ccs.temperature != null) {
            geminiQuery.generationConfig.temperature = ccs.temperature;
        }
        if (ccs.topK != null) {
            geminiQuery.generationConfig.topK = ccs.topK;
        }
        if (ccs.topP != null) {
            geminiQuery.generationConfig.topP = ccs.topP;
        }
        if (ccs.frequencyPenalty != null) {
            geminiQuery.generationConfig.frequencyPenalty = ccs.frequencyPenalty;
        }
        if (ccs.presencePenalty != null) {
            geminiQuery.generationConfig.presencePenalty = ccs.presencePenalty;
        }
        // An empty list is treated like null; a non-empty one goes into a new ArrayList.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            geminiQuery.generationConfig.stopSequences = new ArrayList<>(ccs.stopSequences);
        }

        if (ccs.responseFormat instanceof LLMClient.ResponseFormatJson responseFormat) {
            geminiQuery.generationConfig.responseMimeType = "application/json";
            if (responseFormat.schema != null) {
                // Schemas are adapted for Gemini unless compatible is explicitly false: null or
                // true gives GEMINI, false gives PASSTHROUGH.
                var enhancement = responseFormat.compatible == null || responseFormat.compatible ? JSONSchemaCompatibilityEnhancer.Provider.GEMINI : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH;
                geminiQuery.generationConfig.responseSchema = enhance(responseFormat.schema, enhancement);
            }
        }

        // Tool choice depends on this flag, so a tool choice given with no function tools sends no
        // function calling config.
        boolean hasFunctionTools = ccs.tools != null && ccs.tools.stream().anyMatch(FunctionTool.class::isInstance);

        if (ccs.toolChoice != null && hasFunctionTools) {
            geminiQuery.toolConfig = adapt(ccs.toolChoice);
        }
        if (hasFunctionTools) {
            GeminiQuery.Tool ft = new GeminiQuery.Tool();
            // The filter keeps only FunctionTool instances, so the adapt overload for tools never
            // reaches its throwing branch here.
            ft.functionDeclarations = ccs.tools.stream()
                    .filter(FunctionTool.class::isInstance)
                    .map(GeminiQueryAdapter::adapt)
                    .collect(Collectors.toList());
            geminiQuery.tools.add(ft);
        }

        // Adapt web search tools
        WebSearchTool webSearchTool = ccs.getEnabledWebSearchTool();
        // The web search tool gets its own Tool entry, added after the function declarations. The
        // engine decides whether the blocked domains go to the enterprise or the Google variant.
        if (webSearchTool != null) {
            GeminiQuery.Tool tool = new GeminiQuery.Tool();
            if (webSearchEngine == VertexAILLMConnection.VertexWebSearchEngine.ENTERPRISE_WEB_SEARCH) {
                tool.enterpriseWebSearch = new GeminiQuery.EnterpriseWebSearch();
                tool.enterpriseWebSearch.excludeDomains = webSearchTool.blockedDomains;
            } else {
                tool.googleSearch = new GeminiQuery.GoogleSearch();
                tool.googleSearch.excludeDomains = webSearchTool.blockedDomains;
            }
            geminiQuery.tools.add(tool);

            // Only a precise user location is passed, as retrieval config coordinates
            if (webSearchTool.userLocation != null && webSearchTool.userLocation.isPrecise()) {
                // Reuses a tool config already created for the tool choice, so the function
                // calling mode and the retrieval coordinates are sent together.
                geminiQuery.toolConfig = geminiQuery.toolConfig == null ? new GeminiQuery.ToolConfig() : geminiQuery.toolConfig;
                geminiQuery.toolConfig.retrievalConfig = new GeminiQuery.RetrievalConfig();
                geminiQuery.toolConfig.retrievalConfig.latLng = new GeminiQuery.LatLng();
                geminiQuery.toolConfig.retrievalConfig.latLng.latitude = webSearchTool.userLocation.latitude;
                geminiQuery.toolConfig.retrievalConfig.latLng.longitude = webSearchTool.userLocation.longitude;
            }
        }

        if (ccs.reasoningEffort != null) {
            geminiQuery.generationConfig.thinkingConfig = new GeminiQuery.ThinkingConfig();
            // Budget profiles map OFF to 0 with no thoughts and STANDARD to -1 with thoughts.
            // CUSTOM must be an integer string: "2048" gives budget 2048 with thoughts, "0" gives
            // budget 0 without thoughts, and "high" throws.
            if (thinkingProfile.usesThinkingBudget) {
                // Set thinking budget for thinking model that support it
                if (ccs.reasoningEffort == LLMClient.ReasoningEffort.OFF) {
                    geminiQuery.generationConfig.thinkingConfig.thinkingBudget = 0;
                    geminiQuery.generationConfig.thinkingConfig.includeThoughts = false;
                } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
                    // -1 means thinking is "dynamic" by default (set by google), 0 means thinking is "disabled", other value means that user decides the amount of token used
                    geminiQuery.generationConfig.thinkingConfig.thinkingBudget = -1;
                    geminiQuery.generationConfig.thinkingConfig.includeThoughts = true;
                } else if (ccs.reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
                    // Checking for an empty value first gives a clearer message than a parse
                    // failure would.
                    if (StringUtils.isEmpty(ccs.customReasoningEffort))
                        throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));

                    try {
                        final int customBudgetValue = Integer.parseInt(ccs.customReasoningEffort);
                        geminiQuery.generationConfig.thinkingConfig.thinkingBudget = customBudgetValue;
                        geminiQuery.generationConfig.thinkingConfig.includeThoughts = customBudgetValue != 0;
                    } catch (Exception e) {
                        throw new IllegalArgumentException(String.format("Invalid 'customReasoningEffort' for Vertex: Expected an integer (number of" +
                                " tokens for reasoning), but received '%s'. ", ccs.customReasoningEffort));
                    }

                } else {
                    throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Vertex: expected OFF, STANDARD or CUSTOM but received %s.", ccs.reasoningEffort));
                }
            } else {
                // Level profiles take a string level from getThinkingLevel, and thoughts are
                // included for every effort except OFF.
                geminiQuery.generationConfig.thinkingConfig.thinkingLevel = getThinkingLevel(thinkingProfile, ccs.reasoningEffort, ccs.customReasoningEffort);
                geminiQuery.generationConfig.thinkingConfig.includeThoughts = ccs.reasoningEffort != LLMClient.ReasoningEffort.OFF;
            }
        } else if (ccs.includeReasoning != null && ccs.includeReasoning && thinkingProfile.supportsThoughtsWithoutExplicitReasoning) {
            // Get the reasoning even if the user did not explicitly set the reasoning effort
            geminiQuery.generationConfig.thinkingConfig = new GeminiQuery.ThinkingConfig();
            // Only includeThoughts is set, so budget and level stay null.
            geminiQuery.generationConfig.thinkingConfig.includeThoughts = true;
        }

        // Runs after all configuration is done, so an invalid message surfaces only after the
        // settings have passed their checks.
        adaptMessages(messages, geminiQuery);

        return geminiQuery;
    }

    /**
     * OFF uses the profile's own disabled level and STANDARD is fixed to "medium". CUSTOM passes
     * the raw string through, checked only for emptiness. Any other effort reaches the final
     * throw.
     */
    private static String getThinkingLevel(VertexAILLMConnection.GeminiThinkingProfile thinkingProfile, LLMClient.ReasoningEffort reasoningEffort, String customReasoningEffort) {
        if (reasoningEffort == LLMClient.ReasoningEffort.OFF) {
            return thinkingProfile.thinkingLevelWhenDisabled;
        } else if (reasoningEffort == LLMClient.ReasoningEffort.STANDARD) {
            return "medium";
        } else if (reasoningEffort == LLMClient.ReasoningEffort.CUSTOM) {
            if (StringUtils.isEmpty(customReasoningEffort))
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", customReasoningEffort));
            return customReasoningEffort;
        }

        throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Vertex: expected OFF, STANDARD or CUSTOM but received %s.", reasoningEffort));
    }

    /**
     * State carried across the loop: a memoryFragment sets thoughtSignature for the next assistant
     * message only. Assistant tool calls record id to function name, for example "c1" to
     * "getWeather", so that a later tool output with callId "c1" is labelled "getWeather". A tool
     * output that comes before its call, or has an unknown id, falls back to the call id as the
     * name.
     */
    private static void adaptMessages(List<LLMClient.ChatMessage> messages, GeminiQuery geminiQuery) {
        String thoughtSignature = null;
        Map<String, String> functionNamesByCallId = new HashMap<>();

        for (LLMClient.ChatMessage chatMessage : messages) {
            switch (chatMessage.role) {
                case "system": {
                    // System messages can appear anywhere in the list; the last one wins, and the
                    // warning logs the whole conversation.
                    if (geminiQuery.systemInstruction != null) {
                        logger.warn("Multiple system prompts are not supported for Gemini models, using only the last one: " + JSON.prettyLog(messages));
                    }
                    geminiQuery.systemInstruction = adaptSystemMessage(chatMessage);
                    break;
                }
                case "user": {
                    // User messages never receive a thought signature.
                    GeminiQuery.Message message = adaptMessage(chatMessage, null);
                    message.role = "user";
                    geminiQuery.contents.add(message);
                    break;
                }
                case "assistant": {
                    GeminiQuery.Message message = adaptMessage(chatMessage, thoughtSignature);
                    message.role = "model";
                    geminiQuery.contents.add(message);
                    if (chatMessage.toolCalls != null) {
                        chatMessage.toolCalls.stream()
                                .filter(FunctionToolCall.class::isInstance)
                                .map(FunctionToolCall.class::cast)
                                .filter(tc -> tc.id != null && tc.function != null && tc.function.name != null)
                                .forEach(tc -> functionNamesByCallId.put(tc.id, tc.function.name));
                    }
                    // Cleared so that one memory fragment's signature is used by at most one
                    // assistant message.
                    thoughtSignature = null;
                    break;
                }
                case "tool": {
                    // Tool outputs become a user-role message of function response parts, using
                    // the names gathered from earlier assistant messages.
                    geminiQuery.contents.add(adaptToolMessage(chatMessage, functionNamesByCallId));
                    break;
                }
                case "memoryFragment": {
                    if (chatMessage.memoryFragment != null && chatMessage.memoryFragment.llmReasoning != null) {
                        try {
                            // A missing key makes get return null, so getAsString fails; that
                            // failure, or one for a non-primitive value, is rethrown as
                            // IllegalArgumentException.
                            thoughtSignature = chatMessage.memoryFragment.llmReasoning.get("thoughtSignature").getAsString();
                        } catch (Exception e) {
                            throw new IllegalArgumentException(String.format("Invalid thinking message format, thought signature is not present or not a " +
                                    "string %s", chatMessage.memoryFragment.llmReasoning));
                        }
                    } else {
                        throw new IllegalArgumentException("Invalid thinking message format : the thinking message is null.");
                    }
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown message role for Gemini model: " + chatMessage.role);
            }
        }

    }

    /**
     * Same compatibility rule as the response schema: compatible null or true gives GEMINI, false
     * gives PASSTHROUGH.
     */
    private static FunctionDeclaration adapt(AbstractTool tool) {
        if (tool instanceof FunctionTool fDesc) {
            FunctionDeclaration ft = new FunctionDeclaration();
            ft.name = fDesc.function.name;
            ft.description = fDesc.function.description;
            var enhancement = fDesc.function.compatible == null || fDesc.function.compatible ? JSONSchemaCompatibilityEnhancer.Provider.GEMINI : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH;
            ft.parametersJsonSchema = enhance(fDesc.function.getParameters(), enhancement);
            return ft;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
        }
    }

    /**
     * Builds one of three shapes. When toolCalls is non-null, only the calls become parts and any
     * text is not sent. Otherwise a text-only message becomes a single text part, and anything
     * else goes through adaptMessageParts. The signature goes to the single text part, to every
     * text part of a multi-part message, or only to the first tool call.
     */
    private static Message adaptMessage(ChatMessage chatMessage, String thoughtSignature) {
        GeminiQuery.Message message= new GeminiQuery.Message();
        if (chatMessage.toolCalls != null) {
            for(AbstractToolCall toolCall: chatMessage.toolCalls) {
                message.parts.add(adaptToolCall(toolCall, thoughtSignature));
                // After the first call, later calls without their own reasoning get the fixed
                // placeholder signature instead.
                thoughtSignature = null;
            }
        } else if (chatMessage.isTextOnly()) {
            GeminiQuery.MessagePart part = new GeminiQuery.MessagePart();
            part.text = chatMessage.getText();
            if(thoughtSignature != null) {
                part.thoughtSignature = thoughtSignature;
            }
            message.parts.add(part);
        } else {
            assert chatMessage.parts != null;
            message.parts = adaptMessageParts(chatMessage.parts, thoughtSignature);
        }
        return message;
    }

    /**
     * Signature precedence is the call's own llmReasoning, then the inherited signature, then the
     * fixed placeholder, so every function call part either leaves with a non-null
     * thoughtSignature or throws.
     */
    private static MessagePart adaptToolCall(AbstractToolCall atc, String thoughtSignature) {
        if (atc instanceof FunctionToolCall ftc ) {
            MessagePart part = new MessagePart();
            FunctionCall call = new FunctionCall();
            call.id = ftc.id;
            call.name = ftc.function.name;
            call.args = JSON.parse(ftc.function.arguments, JsonObject.class);
            part.functionCall = call;
            if (atc.llmReasoning != null) {
                try {
                    part.thoughtSignature = atc.llmReasoning.get("thoughtSignature").getAsString();
                } catch (Exception e) {
                    throw new IllegalArgumentException(String.format("Invalid thinking message format, thought signature is not present or not a " +
                            "string %s", atc.llmReasoning));
                }
            } else if(thoughtSignature != null) {
                part.thoughtSignature = thoughtSignature;
            } else {
                // Hack to bypass the thought signature check when no signature is available
                part.thoughtSignature = "skip_thought_signature_validator";
            }
            return part;
        } else {
            throw new IllegalArgumentException("AbstractToolCall should be of type FunctionToolCall");
        }
    }

    private static Message adaptSystemMessage(final ChatMessage message) {
        // System text may not carry parts or tool calls; adaptMessage then yields one text part
        // with no signature.
        if (!message.isTextOnly() || message.toolCalls != null) {
            throw new IllegalArgumentException("Chat message with role: system must be text-only");
        }
        final Message geminiMessage = adaptMessage(message, null);
        geminiMessage.role = "system";
        return geminiMessage;
    }

    /**
     * Text parts keep their text, or become "image:" when empty. Both image part types are sent
     * inline. With one inline image, the result is the image part followed by the text part
     * "image:".
     */
    private static List<MessagePart> adaptMessageParts(List<ChatMessagePart> chatParts, String thoughtSignature) {
        chatParts = addTextPartIfNotPresent(chatParts);
        final List<MessagePart> geminiParts = new ArrayList<>();
        for (ChatMessagePart part : chatParts) {
            final MessagePart geminiPart = new GeminiQuery.MessagePart();
            switch (part.type) {
                case TEXT:
                    if (Strings.isNullOrEmpty(part.text)) {
                        geminiPart.text = "image:";
                    } else {
                        geminiPart.text = part.text;
                    }
                    if(thoughtSignature != null) {
                        geminiPart.thoughtSignature = thoughtSignature;
                    }
                    break;
                // A URI part is accepted only when it also carries image data, which is then
                // handled by the inline branch below.
                case IMAGE_URI:
                    //TODO add support for uri
                    if (!part.containsImageData()) {
                        throw new IllegalArgumentException("Image URIs not supported for Vertex models. Use inline images instead.");
                    }
                    // falls through: the image data is sent inline
                case IMAGE_INLINE:
                    final Base64Image image = part.getBase64Image();
                    geminiPart.inlineData = new InlineData();
                    geminiPart.inlineData.mimeType =
                            StringUtils.isBlank(image.mimeType) ? "image/jpeg" : image.mimeType ;
                    geminiPart.inlineData.data = image.base64Data;
                    break;
            }
            geminiParts.add(geminiPart);
        }
        return geminiParts;
    }

    /**
     * Adds the empty text part to the list that was passed in, not to a copy, so the caller's
     * message parts change, and the list must support add. An empty list also counts as
     * image-only, because every type set contains the empty set, so it ends up with one text part
     * that later becomes "image:".
     */
    private static List<ChatMessagePart> addTextPartIfNotPresent(final List<ChatMessagePart> chatParts) {
        final Set<ChatMessagePartType> partTypes = chatParts.stream()
                .map(p -> p.type)
                .collect(Collectors.toSet());
        final Set<ChatMessagePartType> onlyImageType = Stream.of(ChatMessagePartType.IMAGE_INLINE, ChatMessagePartType.IMAGE_URI)
                .collect(Collectors.toSet());

        if (onlyImageType.containsAll(partTypes)) {
            // Add an empty text part when the message contains only images
            // TODO add the last user text messages otherwise it could lack context. Not needed for now.
            final ChatMessagePart dummyTextPart = new ChatMessagePart();
            dummyTextPart.type = ChatMessagePartType.TEXT;
            chatParts.add(dummyTextPart);
        }
        return chatParts;
    }

    /**
     * Requires toolOutputs and no parts; each output becomes one function response part, in order,
     * under the user role.
     */
    private static GeminiQuery.Message adaptToolMessage(final ChatMessage message, Map<String, String> functionNamesByCallId) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        } else if (message.toolOutputs == null) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
        }
        final GeminiQuery.Message geminiMessage = new Message();
        geminiMessage.role = "user";
        geminiMessage.parts = message.toolOutputs.stream()
            .map(toolOutput -> adapt(toolOutput, functionNamesByCallId))
            .collect(Collectors.toList());

        return geminiMessage;
    }

    private static MessagePart adapt(ToolOutput toolOutput, Map<String, String> functionNamesByCallId) {
        GeminiQuery.MessagePart part = new GeminiQuery.MessagePart();
        GeminiQuery.FunctionResponse resp = new FunctionResponse();
        resp.id = toolOutput.callId;
        // Falls back to the call id when no earlier assistant message recorded a name for it.
        resp.name = functionNamesByCallId.getOrDefault(toolOutput.callId, toolOutput.callId);
        try {
            resp.response = JSON.parseSilent(toolOutput.output, JsonObject.class);
        } catch (JsonSyntaxException err) {
            JsonObject json = new JsonObject();
            json.addProperty("result", toolOutput.output);
            resp.response = json;
        }

        part.functionResponse = resp;
        return part;
    }

    /**
     * NONE maps to NONE, and AUTO to AUTO. Both required and named choices map to ANY, a named
     * choice also listing its single function name as allowed. Any other choice type leaves mode
     * null but still returns a config.
     */
    private static ToolConfig adapt(final ToolChoice choice) {
        final ToolConfig toolConfig = new ToolConfig();
        final FunctionCallingConfig functionCallingConfig = new FunctionCallingConfig();
        if (choice instanceof NoneToolChoice) {
            functionCallingConfig.mode = ToolMode.NONE;
        } else if (choice instanceof RequiredToolChoice) {
            functionCallingConfig.mode = ToolMode.ANY;
        } else if (choice instanceof AutoToolChoice) {
            functionCallingConfig.mode = ToolMode.AUTO;
        } else if (choice instanceof NamedToolChoice ntc) {
            functionCallingConfig.mode = ToolMode.ANY;
            functionCallingConfig.allowedFunctions = Arrays.asList(ntc.name);
        }
        toolConfig.functionCallingConfig = functionCallingConfig;
        return toolConfig;
    }
}
