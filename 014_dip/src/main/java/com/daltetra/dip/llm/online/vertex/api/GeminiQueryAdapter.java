/*
 * Builds a Vertex Gemini request (GeminiQuery) from a provider-neutral chat message list and
 * completion settings. The public adapt copies the generation settings, JSON response format,
 * function declarations and tool choice, web search grounding and thinking configuration, then
 * hands the messages to adaptMessages. adaptMessages walks the messages in order and carries two
 * pieces of state between them: a pending thought signature, read from a memoryFragment message
 * and attached to the next assistant message, and a map from tool call id to function name, filled
 * by assistant messages and read by later tool messages. A tool result therefore resolves its
 * function name only when its call appears earlier in the list. Input that cannot be mapped is
 * rejected with IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.vertex.api;

import com.daltetra.dip.connections.VertexAILLMConnection.GeminiThinkingProfile;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexModel;
import com.daltetra.dip.connections.VertexAILLMConnection.VertexWebSearchEngine;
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
import com.daltetra.dip.llm.online.LLMClient.ReasoningEffort;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.LLMClient.WebSearchTool;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.json_schema.JSONSchemaCompatibilityEnhancer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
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

import static com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType.IMAGE_INLINE;
import static com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType.IMAGE_URI;
import static com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType.TEXT;

public class GeminiQueryAdapter {
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.vertex.client");

    /**
     * Private so the class is used only through its static methods.
     */
    private GeminiQueryAdapter() {
    }

    public static GeminiQuery adapt(VertexModel model, List<ChatMessage> messages, CoreCompletionSettings ccs) {
        // Defaults the grounding engine to GOOGLE_SEARCH, so callers that do not pick an engine
        // get a googleSearch tool.
        return adapt(model, messages, ccs, VertexWebSearchEngine.GOOGLE_SEARCH);
    }

    /**
     * A setting left null in ccs is not copied, so the GeminiQuery default stays in place. The
     * order of steps matters: the tool choice step may create toolConfig, and the web search step
     * reuses that object to add retrievalConfig instead of replacing it.
     */
    public static GeminiQuery adapt(VertexModel model, List<ChatMessage> messages, CoreCompletionSettings ccs, VertexWebSearchEngine webSearchEngine) {
        GeminiQuery geminiQuery = new GeminiQuery();

        if (ccs.maxTokens != null) {
            geminiQuery.generationConfig.maxOutputTokens = ccs.maxTokens;
        }
        // The profile is looked up by the model's provider id. It decides whether reasoning effort
        // becomes a token budget or a named level, and whether includeReasoning on its own can
        // turn thoughts on.
        GeminiThinkingProfile thinkingProfile = GeminiThinkingProfile.forProviderModelId(model.getProviderId());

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
        // An empty stop list is treated like null. Otherwise the query receives its own ArrayList
        // rather than the settings' list.
        if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
            geminiQuery.generationConfig.stopSequences = new ArrayList<>(ccs.stopSequences);
        }

        // JSON mode sets the MIME type even when no schema is given.
        if (ccs.responseFormat instanceof ResponseFormatJson) {
            ResponseFormatJson responseFormat = (ResponseFormatJson) ccs.responseFormat;
            geminiQuery.generationConfig.responseMimeType = "application/json";
            if (responseFormat.schema != null) { // unstructured output also supported
                // A null compatible flag counts as true, so the schema goes through the GEMINI
                // enhancer unless the flag is explicitly false, in which case PASSTHROUGH is used.
                boolean compatible = responseFormat.compatible == null || responseFormat.compatible;
                geminiQuery.generationConfig.responseSchema = JSONSchemaCompatibilityEnhancer.enhance(responseFormat.schema, compatible ? JSONSchemaCompatibilityEnhancer.Provider.GEMINI : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);
            }
        }

        // tool calling is only configured when there are actual function tools
        boolean hasFunctionTools = ccs.tools != null && ccs.tools.stream().anyMatch(FunctionTool.class::isInstance);
        // A tool choice is dropped when the only tool is web search, because there are no
        // functions for it to govern.
        if (ccs.toolChoice != null && hasFunctionTools) {
            geminiQuery.toolConfig = adapt(ccs.toolChoice);
        }

        if (hasFunctionTools) {
            // All function tools share one Tool entry holding several declarations. Non-function
            // tools are filtered out first, so the throwing branch of adapt(AbstractTool) is not
            // reached from here.
            GeminiQuery.Tool ft = new GeminiQuery.Tool();
            ft.functionDeclarations = ccs.tools.stream()
                .filter(FunctionTool.class::isInstance)
                .map(GeminiQueryAdapter::adapt)
                .collect(Collectors.toList());
            geminiQuery.tools.add(ft);
        }
        WebSearchTool webSearchTool = ccs.getEnabledWebSearchTool();
        if (webSearchTool != null) {
            GeminiQuery.Tool tool = new GeminiQuery.Tool();

            // Any engine other than ENTERPRISE_WEB_SEARCH, including null, falls back to
            // googleSearch. Blocked domains are sent as excludeDomains in both cases.
            if (webSearchEngine == VertexWebSearchEngine.ENTERPRISE_WEB_SEARCH) {
                tool.enterpriseWebSearch = new GeminiQuery.EnterpriseWebSearch();
                tool.enterpriseWebSearch.excludeDomains = webSearchTool.blockedDomains;
            } else {
                tool.googleSearch = new GeminiQuery.GoogleSearch();
                tool.googleSearch.excludeDomains = webSearchTool.blockedDomains;
            }

            // The search tool is a separate Tool entry, appended after the function declarations
            // entry.
            geminiQuery.tools.add(tool);

            // The location is sent only when it is precise. An existing toolConfig is reused so
            // that a functionCallingConfig set from the tool choice is kept.
            if (webSearchTool.userLocation != null && webSearchTool.userLocation.isPrecise()) {
                geminiQuery.toolConfig = geminiQuery.toolConfig == null ? new GeminiQuery.ToolConfig() : geminiQuery.toolConfig;

                geminiQuery.toolConfig.retrievalConfig = new GeminiQuery.RetrievalConfig();
                geminiQuery.toolConfig.retrievalConfig.latLng = new GeminiQuery.LatLng();
                geminiQuery.toolConfig.retrievalConfig.latLng.latitude = webSearchTool.userLocation.latitude;
                geminiQuery.toolConfig.retrievalConfig.latLng.longitude = webSearchTool.userLocation.longitude;
            }
        }

        if (ccs.reasoningEffort != null) {
            // reasoningEffort takes precedence: the includeReasoning fallback further down applies
            // only when no effort is set.
            geminiQuery.generationConfig.thinkingConfig = new GeminiQuery.ThinkingConfig();
            if (thinkingProfile.usesThinkingBudget) {
                // the thinking budget specifies the quantity of reasoning tokens
                if (ccs.reasoningEffort == ReasoningEffort.OFF) {
                    // OFF sends a budget of 0 and asks for no thoughts.
                    geminiQuery.generationConfig.thinkingConfig.thinkingBudget = 0;
                    geminiQuery.generationConfig.thinkingConfig.includeThoughts = false;
                } else if (ccs.reasoningEffort == ReasoningEffort.STANDARD) {
                    // STANDARD sends a budget of -1 and asks for thoughts.
                    geminiQuery.generationConfig.thinkingConfig.thinkingBudget = -1;
                    geminiQuery.generationConfig.thinkingConfig.includeThoughts = true;
                } else if (ccs.reasoningEffort == ReasoningEffort.CUSTOM) {
                    if (StringUtils.isEmpty(ccs.customReasoningEffort)) {
                        throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", ccs.customReasoningEffort));
                    }
                    try {
                        // CUSTOM must hold an integer token count. For example, "2048" gives
                        // budget 2048 with thoughts, "0" gives budget 0 without thoughts, and
                        // "high" fails to parse and is reported by the catch below.
                        int budget = Integer.parseInt(ccs.customReasoningEffort);
                        geminiQuery.generationConfig.thinkingConfig.thinkingBudget = budget;
                        geminiQuery.generationConfig.thinkingConfig.includeThoughts = budget != 0;
                    } catch (Exception e) {
                        throw new IllegalArgumentException(String.format(
                                "Invalid 'customReasoningEffort' for Vertex: Expected an integer (number of tokens for reasoning), but received '%s'. ", ccs.customReasoningEffort));
                    }
                } else {
                    // Any effort other than OFF, STANDARD or CUSTOM is rejected for budget-based
                    // models.
                    throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Vertex: expected OFF, STANDARD or CUSTOM but received %s.", ccs.reasoningEffort));
                }
            } else {
                // models without a thinking budget express the degree of reasoning effort through a thinking level
                geminiQuery.generationConfig.thinkingConfig.thinkingLevel = getThinkingLevel(thinkingProfile, ccs.reasoningEffort, ccs.customReasoningEffort);
                // Thoughts are requested for every effort except OFF, even when the level for OFF
                // is a real level taken from the profile.
                geminiQuery.generationConfig.thinkingConfig.includeThoughts = ccs.reasoningEffort != ReasoningEffort.OFF;
            }
        } else if (ccs.includeReasoning != null && ccs.includeReasoning && thinkingProfile.supportsThoughtsWithoutExplicitReasoning) {
            // Fallback for top level "include_thoughts" only on supported models
            geminiQuery.generationConfig.thinkingConfig = new GeminiQuery.ThinkingConfig();
            // includeReasoning alone adds a thinkingConfig only when the profile allows it.
            // Otherwise no thinkingConfig is sent.
            geminiQuery.generationConfig.thinkingConfig.includeThoughts = true;
        }

        // Messages are adapted last; this fills contents and systemInstruction.
        adaptMessages(messages, geminiQuery);
        return geminiQuery;
    }

    /**
     * OFF maps to the profile's level for disabled thinking, and STANDARD maps to "medium". CUSTOM
     * passes the string through unchanged, so "high" is sent as "high", and an empty string is
     * rejected.
     */
    private static String getThinkingLevel(GeminiThinkingProfile thinkingProfile, ReasoningEffort reasoningEffort, String customReasoningEffort) {
        if (reasoningEffort == ReasoningEffort.OFF) {
            return thinkingProfile.thinkingLevelWhenDisabled;
        }

        if (reasoningEffort == ReasoningEffort.STANDARD) {
            return "medium";
        }

        if (reasoningEffort == ReasoningEffort.CUSTOM) {
            if (StringUtils.isEmpty(customReasoningEffort)) {
                throw new IllegalArgumentException(String.format("Custom reasoning effort cannot be null or empty: %s ", customReasoningEffort));
            }
            return customReasoningEffort;
        }

        throw new IllegalArgumentException(String.format("Unsupported Reasoning Effort for Vertex: expected OFF, STANDARD or CUSTOM but received %s.", reasoningEffort));
    }

    private static void adaptMessages(List<ChatMessage> messages, GeminiQuery geminiQuery) {
        // store the thinking signature if any so that we can send tool calls correctly
        String thoughtSignature = null;
        // Filled only from assistant tool calls, so a tool output can reference only calls made
        // earlier in the list.
        Map<String, String> functionNamesByCallId = new HashMap<>();
        for (ChatMessage chatMessage : messages) {
            switch (chatMessage.role) {
                case "system":
                    // Only the last system message is kept; each earlier one is overwritten after
                    // a warning is logged.
                    if (geminiQuery.systemInstruction != null) {
                        logger.warn("Multiple system prompts are not supported for Gemini models, using only the last one: " + JSON.prettyLog(messages));
                    }
                    geminiQuery.systemInstruction = adaptSystemMessage(chatMessage);
                    break;
                case "user":
                    // User messages never carry a thought signature; passing null ensures this.
                    GeminiQuery.Message userMessage = adaptMessage(chatMessage, null);
                    userMessage.role = "user";
                    geminiQuery.contents.add(userMessage);
                    break;
                case "assistant":
                    // Receives the signature set by a preceding memoryFragment, if any. A user or
                    // tool message in between does not clear it.
                    GeminiQuery.Message assistantMessage = adaptMessage(chatMessage, thoughtSignature);
                    assistantMessage.role = "model";
                    geminiQuery.contents.add(assistantMessage);

                    if (chatMessage.toolCalls != null) {
                        // Only function calls with an id and a function name are recorded.
                        // Responses to other calls fall back to their call id as the name.
                        chatMessage.toolCalls.stream().filter(FunctionToolCall.class::isInstance).map(FunctionToolCall.class::cast)
                            .filter(toolCall -> toolCall.id != null && toolCall.function != null && toolCall.function.name != null)
                            .forEach(toolCall -> functionNamesByCallId.put(toolCall.id, toolCall.function.name));
                    }

                    // The signature is consumed by one assistant message. Clearing it keeps it off
                    // later assistant messages.
                    thoughtSignature = null;
                    break;
                case "tool":
                    // Tool messages become user-role content made of functionResponse parts.
                    geminiQuery.contents.add(adaptToolMessage(chatMessage, functionNamesByCallId));
                    break;
                case "memoryFragment":
                    if (chatMessage.memoryFragment != null && chatMessage.memoryFragment.llmReasoning != null) {
                        try {
                            // A memoryFragment adds no content; it only stores the signature. A
                            // missing key makes get return null, and the resulting exception is
                            // turned into the error below. A second fragment before the next
                            // assistant message overwrites the first.
                            thoughtSignature = chatMessage.memoryFragment.llmReasoning.get("thoughtSignature").getAsString();
                        }
                        catch (Exception e) {
                            throw new IllegalArgumentException(String.format("Invalid thinking message format, thought signature is not present or not a string %s", chatMessage.memoryFragment.llmReasoning));
                        }
                    } else {
                        throw new IllegalArgumentException("Invalid thinking message format : the thinking message is null.");
                    }
                    break;
                default:
                    // Roles are matched case-sensitively, so any role other than the five exact
                    // strings above is rejected.
                    throw new IllegalArgumentException("Unknown message role for Gemini model: " + chatMessage.role);
            }
        }
    }

    private static GeminiQuery.FunctionDeclaration adapt(AbstractTool tool) {
        if (tool instanceof FunctionTool) {
            FunctionTool functionTool = (FunctionTool) tool;
            GeminiQuery.FunctionDeclaration ft = new GeminiQuery.FunctionDeclaration();
            ft.name = functionTool.function.name;
            ft.description = functionTool.function.description;

            // The same compatible-flag rule as for the response schema: null means GEMINI
            // enhancement, and explicit false means PASSTHROUGH.
            boolean compatible = functionTool.function.compatible == null || functionTool.function.compatible;
            ft.parametersJsonSchema = JSONSchemaCompatibilityEnhancer.enhance(functionTool.function.getParameters(), compatible ? JSONSchemaCompatibilityEnhancer.Provider.GEMINI : JSONSchemaCompatibilityEnhancer.Provider.PASSTHROUGH);

            return ft;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool: %s", tool.getClass().getSimpleName()));
        }
    }

    /**
     * Tool calls take precedence. When toolCalls is non-null only functionCall parts are emitted,
     * and any text or other parts of the message are not sent.
     */
    private static GeminiQuery.Message adaptMessage(ChatMessage chatMessage, String thoughtSignature) {
        GeminiQuery.Message message = new GeminiQuery.Message();
        if (chatMessage.toolCalls != null) {
            for (AbstractToolCall toolCall : chatMessage.toolCalls) {
                message.parts.add(adaptToolCall(toolCall, thoughtSignature));
                // Only the first tool call gets the passed signature. For example, with three
                // calls and a signature, calls two and three fall back to their own llmReasoning
                // or to the placeholder.
                thoughtSignature = null;
            }
        } else if (chatMessage.isTextOnly()) {
            GeminiQuery.MessagePart part = new GeminiQuery.MessagePart();
            part.text = chatMessage.getText();
            if (thoughtSignature != null) {
                part.thoughtSignature = thoughtSignature;
            }
            message.parts.add(part);
        } else {
            assert chatMessage.parts != null;
            // Mixed or image content goes through adaptMessageParts, which also receives the
            // signature.
            message.parts = adaptMessageParts(chatMessage.parts, thoughtSignature);
        }
        return message;
    }

    /**
     * A signature is chosen in this order: the call's own llmReasoning, then the signature passed
     * in, then the literal placeholder string. Every functionCall part therefore carries a
     * thoughtSignature.
     */
    private static GeminiQuery.MessagePart adaptToolCall(AbstractToolCall abstractToolCall, String thoughtSignature) {
        if (abstractToolCall instanceof FunctionToolCall) {
            FunctionToolCall functionToolCall = (FunctionToolCall) abstractToolCall;

            GeminiQuery.MessagePart part = new GeminiQuery.MessagePart();

            GeminiQuery.FunctionCall call = new GeminiQuery.FunctionCall();
            call.id = functionToolCall.id;
            call.name = functionToolCall.function.name;
            // Arguments are parsed into a JsonObject, so the call's argument string must be a JSON
            // object.
            call.args = JSON.parse(functionToolCall.function.arguments, JsonObject.class);
            part.functionCall = call;
            if (abstractToolCall.llmReasoning != null) {
                try {
                    part.thoughtSignature = abstractToolCall.llmReasoning.get("thoughtSignature").getAsString();
                }
                catch (Exception e) {
                    throw new IllegalArgumentException(String.format("Invalid thinking message format, thought signature is not present or not a string %s", abstractToolCall.llmReasoning));
                }
            } else if (thoughtSignature != null) {
                part.thoughtSignature = thoughtSignature;
            } else {
                part.thoughtSignature = "skip_thought_signature_validator";
            }
            return part;
        } else {
            throw new IllegalArgumentException("AbstractToolCall should be of type FunctionToolCall");
        }
    }

    private static GeminiQuery.Message adaptSystemMessage(ChatMessage message) {
        // System messages must be text-only and carry no tool calls, so adaptMessage takes its
        // single-text-part branch.
        if (!message.isTextOnly() || message.toolCalls != null) {
            throw new IllegalArgumentException("Chat message with role: system must be text-only");
        }

        GeminiQuery.Message geminiMessage = adaptMessage(message, null);
        // Overrides any role set by adaptMessage; systemInstruction is sent with role "system".
        geminiMessage.role = "system";

        return geminiMessage;
    }

    private static List<GeminiQuery.MessagePart> adaptMessageParts(List<ChatMessagePart> chatParts, String thoughtSignature) {
        // May append a text part, and it is added to the list passed in, which is the message's
        // own parts list.
        chatParts = addTextPartIfNotPresent(chatParts);

        List<GeminiQuery.MessagePart> geminiParts = new ArrayList<>();
        for(ChatMessagePart part : chatParts) {
            GeminiQuery.MessagePart geminiPart = new GeminiQuery.MessagePart();
            switch (part.type) {
                case IMAGE_URI:
                    // URI parts are accepted only when they carry image data; those are sent
                    // inline like IMAGE_INLINE parts.
                    if(!part.containsImageData()) {
                        throw new IllegalArgumentException("Image URIs not supported for Vertex models. Use inline images instead.");
                    }
                    // fall through: URI parts carrying image data are sent inline
                case IMAGE_INLINE:
                    Base64Image image = part.getBase64Image();
                    geminiPart.inlineData = new GeminiQuery.InlineData();
                    // A blank MIME type defaults to image/jpeg.
                    geminiPart.inlineData.mimeType = StringUtils.isBlank(image.mimeType) ? "image/jpeg" : image.mimeType;
                    geminiPart.inlineData.data = image.base64Data;
                    break;
                case TEXT:
                    // empty text is replaced by a placeholder
                    if (Strings.isNullOrEmpty(part.text)) {
                        // Empty text becomes "image:". This includes the dummy part added for
                        // image-only messages.
                        geminiPart.text = "image:";
                    } else {
                        geminiPart.text = part.text;
                    }
                    // The signature is put on every text part of the message, not only the first.
                    if (thoughtSignature != null) {
                        geminiPart.thoughtSignature = thoughtSignature;
                    }
                    break;
                default:
                    // Other part types still add an empty MessagePart to the list.
                    break;
            }

            geminiParts.add(geminiPart);
        }

        return geminiParts;
    }

    // Adds a dummy text part when the message contains only image parts.
    private static List<ChatMessagePart> addTextPartIfNotPresent(List<ChatMessagePart> chatParts) {
        // Example: types {IMAGE_INLINE, IMAGE_URI} are contained in the image set, so a dummy text
        // part is appended. Types {TEXT, IMAGE_INLINE} are not, so nothing changes. An empty parts
        // list also gets the dummy, since an empty set is contained in any set.
        Set<ChatMessagePartType> partTypes = chatParts.stream().map(p -> p.type).collect(Collectors.toSet());
        Set<ChatMessagePartType> onlyImageType = Stream.of(IMAGE_INLINE, IMAGE_URI).collect(Collectors.toSet());

        if(onlyImageType.containsAll(partTypes)) {
            ChatMessagePart dummyTextPart  = new ChatMessagePart();
            dummyTextPart.type = TEXT;
            chatParts.add(dummyTextPart);
        }
        return chatParts;
    }

    private static GeminiQuery.Message adaptToolMessage(ChatMessage message, Map<String, String> functionNamesByCallId) {
        // A tool message must be text-only and carry toolOutputs; each output becomes one
        // functionResponse part.
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }

        if (message.toolOutputs == null) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
        }

        GeminiQuery.Message geminiMessage = new GeminiQuery.Message();
        // Tool results are sent with role "user".
        geminiMessage.role = "user";
        geminiMessage.parts = message.toolOutputs.stream().map(toolOutput -> adapt(toolOutput, functionNamesByCallId)).collect(Collectors.toList());
        return geminiMessage;
    }

    private static GeminiQuery.MessagePart adapt(ToolOutput toolOutput, Map<String, String> functionNamesByCallId) {
        GeminiQuery.MessagePart part = new GeminiQuery.MessagePart();

        GeminiQuery.FunctionResponse resp = new GeminiQuery.FunctionResponse();
        resp.id = toolOutput.callId;
        // Falls back to the call id as the name when no earlier assistant call recorded one.
        resp.name = functionNamesByCallId.getOrDefault(toolOutput.callId, toolOutput.callId);
        try {
            // If parsing yields null, the response is left null.
            resp.response = JSON.parseSilent(toolOutput.output, JsonObject.class);
            if (resp.response != null) {
                JsonElement response = stringifySchemaReferences(resp.response);
                // For example, output {"a":1} is kept as is. If the top-level object itself has a
                // string $ref, it comes back as a string primitive and is wrapped as {"result":
                // "<object text>"}.
                if (response.isJsonObject()) {
                    // nominal case
                    resp.response = response.getAsJsonObject();
                } else {
                    // a json result is expected, we wrap it in a object.result
                    resp.response = new JsonObject();
                    resp.response.add("result", response);
                }
            }
        } catch (JsonSyntaxException e) {
            // tool output is not a json object
            // we wrap the string in a object.result
            JsonObject json = new JsonObject();
            // Non-JSON output is kept as text. For example, "done" becomes {"result":"done"}.
            json.addProperty("result", toolOutput.output);
            resp.response = json;
        }

        part.functionResponse = resp;

        return part;
    }

    // Replacing objects holding a string $ref field with their stringified values
    private static JsonElement stringifySchemaReferences(JsonElement element) {
        // Works in place and recursively. An object with a string $ref is replaced by its JSON
        // text, and its children are not visited. For example, {"items":{"$ref":"#/a"}} becomes
        // {"items":"{\"$ref\":\"#/a\"}"}. Primitives and null are returned unchanged.
        if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();

            JsonElement ref = object.get("$ref");
            if (ref != null && ref.isJsonPrimitive() && ref.getAsJsonPrimitive().isString()) {
                return new JsonPrimitive(object.toString());
            }

            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                // Only values are replaced during iteration; no keys are added or removed.
                entry.setValue(stringifySchemaReferences(entry.getValue()));
            }
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            for (int i = 0; i < array.size(); i++) {
                array.set(i, stringifySchemaReferences(array.get(i)));
            }
        }
        return element;
    }

    /**
     * Creates a new ToolConfig each time. A ToolChoice subtype not listed here yields a config
     * with no mode set.
     */
    private static GeminiQuery.ToolConfig adapt(ToolChoice choice) {
        GeminiQuery.ToolConfig toolConfig = new GeminiQuery.ToolConfig();
        GeminiQuery.FunctionCallingConfig functionCallingConfig = new GeminiQuery.FunctionCallingConfig();

        if (choice instanceof NoneToolChoice) {
            // NoneToolChoice --> ToolMode.NONE
            functionCallingConfig.mode = GeminiQuery.ToolMode.NONE;
        } else if (choice instanceof RequiredToolChoice) {
            // RequiredToolChoice --> ToolMode.ANY
            functionCallingConfig.mode = GeminiQuery.ToolMode.ANY;
        } else if (choice instanceof AutoToolChoice) {
            // AutoToolChoice --> ToolMode.AUTO
            functionCallingConfig.mode = GeminiQuery.ToolMode.AUTO;
        } else if (choice instanceof NamedToolChoice) {
            NamedToolChoice namedToolChoice = (NamedToolChoice) choice;
            // NamedToolChoice --> ToolMode.ANY restricted to the named function

            functionCallingConfig.mode = GeminiQuery.ToolMode.ANY;
            // Exactly one function name is allowed.
            functionCallingConfig.allowedFunctions = Arrays.asList(namedToolChoice.name);
        }

        toolConfig.functionCallingConfig = functionCallingConfig;

        return toolConfig;
    }
}
