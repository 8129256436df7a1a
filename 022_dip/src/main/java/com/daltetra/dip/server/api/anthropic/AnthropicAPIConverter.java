/*
 * Translates between Anthropic Messages API payloads and the internal completion request and
 * response types. On the way in, convertToCompletionRequest builds one query: an optional system
 * message first, then each user or assistant turn. It also copies sampling values and maps tools,
 * tool choice and thinking into completion settings. On the way out, convertToAnthropicResponse
 * accepts exactly one completion result and emits content blocks in the order thinking, text,
 * tool_use. A thinking block's signature carries the serialized memory fragment, so a client that
 * sends that block back in its next request restores the fragment ahead of the assistant turn. All
 * methods are static and share only the logger.
 */
package com.daltetra.dip.server.api.anthropic;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.server.api.PublicAPILLMController;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Stateless static converter with no instance members; every method works only on its arguments
 * and the shared logger.
 */
public class AnthropicAPIConverter {
    /**
     * Rejects a blank model with MalformedRequestException before anything else is built. The
     * model string becomes the llmId unchanged. The result always holds exactly one query, and
     * sampling values are copied as they come.
     */
    public static PublicAPILLMController.CompletionsRequest convertToCompletionRequest(AnthropicMessagesRequest request) {
        if (StringUtils.isBlank(request.model)) {
            throw new DKUControllerBase.MalformedRequestException("model is required");
        }
        PublicAPILLMController.CompletionsRequest completionsRequest = new PublicAPILLMController.CompletionsRequest();
        completionsRequest.llmId = request.model;
        completionsRequest.queries = List.of(convertToSingleCompletionQuery(request));
        LLMClient.CompletionSettings completionSettings = new LLMClient.CompletionSettings();
        completionSettings.maxOutputTokens = request.maxTokens;
        completionSettings.temperature = request.temperature;
        completionSettings.topK = request.topK;
        completionSettings.topP = request.topP;
        completionSettings.stopSequences = request.stopSequences;
        // convertTools and convertToolChoice return null for absent input, so the settings carry
        // no tools or choice rather than empty defaults.
        completionSettings.tools = convertTools(request.tools);
        completionSettings.toolChoice = convertToolChoice(request.toolChoice);
        applyThinking(request.thinking, completionSettings);
        completionsRequest.settings = completionSettings;
        return completionsRequest;
    }

    /**
     * Only sets reasoningEffort for recognised types: "disabled" gives OFF, while "enabled" and
     * "adaptive" both give STANDARD. Any other type, or a missing or blank one, leaves the setting
     * untouched.
     */
    private static void applyThinking(AnthropicMessagesRequest.Thinking thinking, LLMClient.CompletionSettings completionSettings) {
        if (thinking == null || StringUtils.isBlank(thinking.type)) {
            return;
        }
        switch (thinking.type) {
            case "disabled" -> completionSettings.reasoningEffort = LLMClient.ReasoningEffort.OFF;
            case "enabled", "adaptive" -> completionSettings.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
        }
    }

    /**
     * Returns null when no choice is given. Anthropic's "any" maps to the required choice, and
     * unrecognised types fall back to auto instead of failing the request.
     */
    private static LLMClient.ToolChoice convertToolChoice(AnthropicMessagesRequest.ToolChoice toolChoice) {
        if (toolChoice == null || StringUtils.isBlank(toolChoice.type)) {
            return null;
        }
        return switch (toolChoice.type) {
            case "auto" -> new LLMClient.AutoToolChoice();
            case "any" -> new LLMClient.RequiredToolChoice();
            case "none" -> new LLMClient.NoneToolChoice();
            // A named choice is rejected with MalformedRequestException if the name is blank,
            // because the backend could not tell which tool to force.
            case "tool" -> {
                if (StringUtils.isBlank(toolChoice.name)) {
                    throw new DKUControllerBase.MalformedRequestException("tool_choice.name is required when tool_choice.type is 'tool'");
                }
                LLMClient.NamedToolChoice namedToolChoice = new LLMClient.NamedToolChoice();
                namedToolChoice.name = toolChoice.name;
                yield namedToolChoice;
            }
            default -> new LLMClient.AutoToolChoice();
        };
    }

    /**
     * Returns null, not an empty list, for a null or empty input. Web search tools are matched
     * first, and every other tool is cast to the function tool type.
     */
    private static List<LLMClient.AbstractTool> convertTools(List<AnthropicMessagesRequest.Tool> tools) {
        if (CollectionUtils.isEmpty(tools)) {
            return null;
        }
        List<LLMClient.AbstractTool> result = new ArrayList<>();
        for (AnthropicMessagesRequest.Tool tool : tools) {
            if (tool instanceof AnthropicMessagesRequest.WebSearchTool webSearch) {
                LLMClient.WebSearchTool webSearchTool = new LLMClient.WebSearchTool();
                webSearchTool.maxUses = webSearch.maxUses;
                webSearchTool.allowedDomains = webSearch.allowedDomains;
                webSearchTool.blockedDomains = webSearch.blockedDomains;
                if (webSearch.userLocation != null) {
                    // The location is copied by serialising to JSON and parsing into the internal
                    // class, so fields carry over by their serialized names.
                    webSearchTool.userLocation = JSON.parse(JSON.json(webSearch.userLocation), LLMClient.UserLocation.class);
                }
                result.add(webSearchTool);
                continue;
            }
            AnthropicMessagesRequest.FunctionTool function = (AnthropicMessagesRequest.FunctionTool) tool;
            LLMClient.FunctionTool functionTool = new LLMClient.FunctionTool();
            functionTool.function = new LLMClient.FunctionToolDesc();
            functionTool.function.name = function.name;
            functionTool.function.description = function.description;
            // The schema is normalised so that a string-encoded, blank or malformed schema still
            // yields an object schema.
            functionTool.function.setParameters(normalizeInputSchema(function.inputSchema));
            result.add(functionTool);
        }
        return result;
    }

    /**
     * The system prompt, when not blank, becomes the first message. toolCallIndex runs across the
     * whole conversation rather than per message. For example, two assistant turns with two
     * tool_use blocks each get indexes 0, 1, 2 and 3.
     */
    private static LLMClient.SingleCompletionQuery convertToSingleCompletionQuery(AnthropicMessagesRequest request) {
        LLMClient.SingleCompletionQuery completionQuery = new LLMClient.SingleCompletionQuery();
        completionQuery.messages = new ArrayList<>();
        if (StringUtils.isNotBlank(request.system)) {
            completionQuery.messages.add(new LLMClient.ChatMessage("system", request.system));
        }
        int toolCallIndex = 0;
        for (AnthropicMessagesRequest.Message message : request.messages) {
            // Roles other than user and assistant are only logged. They still fall through to the
            // assistant branch below and keep their own role string.
            if (!"user".equals(message.role) && !"assistant".equals(message.role)) {
                logger.warn("Unsupported message role: " + message.role);
            }
            if ("user".equals(message.role)) {
                // Text and image parts are buffered separately from tool results, and each kind
                // flushes the other's buffer before it is added, so block order is kept. For
                // example, [tool_result A, tool_result B, text T] becomes a tool message holding A
                // and B, followed by a user message holding T.
                List<LLMClient.ChatMessagePart> pendingUserParts = new ArrayList<>();
                List<LLMClient.ToolOutput> pendingToolOutputs = new ArrayList<>();
                for (AnthropicMessagesRequest.ContentBlock block : message.content) {
                    if (block instanceof AnthropicMessagesRequest.TextBlock textBlock) {
                        flushToolOutputs(completionQuery.messages, pendingToolOutputs);
                        pendingUserParts.add(new LLMClient.ChatMessagePart().withText(textBlock.text));
                    } else if (block instanceof AnthropicMessagesRequest.ImageBlock imageBlock) {
                        flushToolOutputs(completionQuery.messages, pendingToolOutputs);
                        pendingUserParts.add(convertImageBlock(imageBlock));
                    } else if (block instanceof AnthropicMessagesRequest.ToolResultBlock toolResultBlock) {
                        flushUserParts(completionQuery.messages, pendingUserParts);
                        pendingToolOutputs.add(convertToolResult(toolResultBlock));
                    } else if (block instanceof AnthropicMessagesRequest.ToolUseBlock) {
                        logger.warn("tool_use blocks are only supported in assistant messages");
                    } else if (block instanceof AnthropicMessagesRequest.ThinkingBlock) {
                        logger.warn("thinking blocks are only supported in assistant messages");
                    } else {
                        logger.warn("Unsupported content block type: " + block.type);
                    }
                }
                // At this point at most one buffer is non-empty, because each block type flushes
                // the other, so the order of these two calls does not change the output.
                flushUserParts(completionQuery.messages, pendingUserParts);
                flushToolOutputs(completionQuery.messages, pendingToolOutputs);

                // An empty content list still yields an empty user message so the turn is not
                // lost. Content made only of rejected block types produces no message at all.
                if (message.content.isEmpty()) {
                    LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
                    chatMessage.role = "user";
                    chatMessage.setTextOnly("");
                    completionQuery.messages.add(chatMessage);
                }
            } else {
                // Other messages: text, images and tool calls go into one message, preceded by any memory fragment
                List<LLMClient.ChatMessagePart> parts = new ArrayList<>();
                List<LLMClient.AbstractToolCall> toolCalls = new ArrayList<>();
                // Only the last thinking block with a parsable signature is kept. A failed parse
                // logs a warning and keeps any earlier fragment, and the thinking text itself is
                // never forwarded.
                LLMClient.MemoryFragment memoryFragment = null;
                for (AnthropicMessagesRequest.ContentBlock block : message.content) {
                    if (block instanceof AnthropicMessagesRequest.TextBlock textBlock) {
                        parts.add(new LLMClient.ChatMessagePart().withText(textBlock.text));
                    } else if (block instanceof AnthropicMessagesRequest.ImageBlock imageBlock) {
                        parts.add(convertImageBlock(imageBlock));
                    } else if (block instanceof AnthropicMessagesRequest.ToolUseBlock toolUseBlock) {
                        toolCalls.add(convertToolUse(toolUseBlock, toolCallIndex++));
                    } else if (block instanceof AnthropicMessagesRequest.ThinkingBlock thinkingBlock) {
                        if (!StringUtils.isEmpty(thinkingBlock.signature)) {
                            try {
                                // The signature is expected to be the JSON that appendThinking
                                // writes for a memory fragment.
                                memoryFragment = JSON.parse(thinkingBlock.signature, LLMClient.MemoryFragment.class);
                            } catch (Exception e) {
                                logger.warn("Unable to parse memory fragment: " + thinkingBlock.signature);
                            }
                        }
                    } else if (block instanceof AnthropicMessagesRequest.ToolResultBlock) {
                        logger.warn("tool_result blocks are only supported in user messages");
                    } else {
                        logger.warn("Unsupported content block type: " + block.type);
                    }
                }
                // The memory fragment travels as its own message placed just before the turn it
                // belongs to.
                if (memoryFragment != null) {
                    LLMClient.ChatMessage memoryFragmentMessage = new LLMClient.ChatMessage();
                    memoryFragmentMessage.role = "memoryFragment";
                    memoryFragmentMessage.memoryFragment = memoryFragment;
                    completionQuery.messages.add(memoryFragmentMessage);
                }
                LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
                chatMessage.role = message.role;
                // Parts and tool calls are only set when non-empty, leaving the fields unset
                // rather than holding empty lists.
                if (!parts.isEmpty()) {
                    chatMessage.parts = parts;
                }
                if (!toolCalls.isEmpty()) {
                    chatMessage.toolCalls = toolCalls;
                }
                // An assistant turn with nothing convertible is logged but still appended, keeping
                // the turn count intact.
                if (parts.isEmpty() && toolCalls.isEmpty()) {
                    logger.warn("Assistant message with no content or tool calls, weird");
                    logger.warn("Original Anthropic message: " + JSON.log(message));
                }
                // The supplier defers both JSON renderings until trace logging is actually
                // enabled.
                logger.trace(() -> String.format("Converted message with role %s: %s -> %s", message.role, JSON.log(message), JSON.log(chatMessage)));
                completionQuery.messages.add(chatMessage);
            }
        }
        return completionQuery;
    }

    /**
     * The buffer is copied before it is cleared, because the caller keeps reusing the same list
     * for later blocks.
     */
    private static void flushUserParts(List<LLMClient.ChatMessage> target, List<LLMClient.ChatMessagePart> pendingUserParts) {
        if (pendingUserParts.isEmpty()) {
            return;
        }
        LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
        chatMessage.role = "user";
        chatMessage.parts = new ArrayList<>(pendingUserParts);
        target.add(chatMessage);
        pendingUserParts.clear();
    }

    /**
     * Tool results are grouped into one tool-role message per run of consecutive tool_result
     * blocks.
     */
    private static void flushToolOutputs(List<LLMClient.ChatMessage> target, List<LLMClient.ToolOutput> pendingToolOutputs) {
        if (pendingToolOutputs.isEmpty()) {
            return;
        }
        LLMClient.ChatMessage chatMessage = new LLMClient.ChatMessage();
        chatMessage.role = "tool";
        chatMessage.toolOutputs = new ArrayList<>(pendingToolOutputs);
        target.add(chatMessage);
        pendingToolOutputs.clear();
    }

    /**
     * A single text block becomes a plain output string with no parts. Otherwise every text and
     * image block becomes a part, and the texts are joined with newlines into output. For example,
     * [text "a", image, text "b"] gives three parts and output "a\nb". Image-only content leaves
     * output unset, and empty content leaves both fields unset.
     */
    private static LLMClient.ToolOutput convertToolResult(AnthropicMessagesRequest.ToolResultBlock toolResultBlock) {
        LLMClient.ToolOutput toolOutput = new LLMClient.ToolOutput();
        toolOutput.callId = toolResultBlock.toolUseId;
        if (toolResultBlock.content.size() == 1 && toolResultBlock.content.get(0) instanceof AnthropicMessagesRequest.TextBlock singleTextBlock) {
            toolOutput.output = singleTextBlock.text;
        } else {
            List<LLMClient.ToolOutputPart> outputParts = new ArrayList<>();
            List<String> textParts = new ArrayList<>();
            for (AnthropicMessagesRequest.ContentBlock contentBlock : toolResultBlock.content) {
                if (contentBlock instanceof AnthropicMessagesRequest.TextBlock textBlock) {
                    LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                    part.withText(textBlock.text);
                    textParts.add(textBlock.text);
                    outputParts.add(part);
                } else if (contentBlock instanceof AnthropicMessagesRequest.ImageBlock imageBlock) {
                    // The image is converted like a chat part, then its type, MIME type, inline
                    // data and URL are copied into a tool output part.
                    LLMClient.ChatMessagePart chatMessagePart = convertImageBlock(imageBlock);
                    LLMClient.ToolOutputPart part = new LLMClient.ToolOutputPart();
                    part.type = chatMessagePart.type;
                    part.imageMimeType = chatMessagePart.imageMimeType;
                    part.inlineImage = chatMessagePart.inlineImage;
                    part.imageUrl = chatMessagePart.imageUrl;
                    outputParts.add(part);
                } else {
                    logger.warn("Unsupported tool_result nested content block: " + contentBlock.type);
                }
            }
            if (!outputParts.isEmpty()) {
                toolOutput.parts = outputParts;
            }
            if (!textParts.isEmpty()) {
                toolOutput.output = String.join("\n", textParts);
            }
        }
        return toolOutput;
    }

    /**
     * The index is supplied by the caller's conversation-wide counter. A null input is sent as the
     * empty JSON object "{}" so arguments are never null.
     */
    private static LLMClient.FunctionToolCall convertToolUse(AnthropicMessagesRequest.ToolUseBlock toolUseBlock, int index) {
        LLMClient.FunctionToolCall toolCall = new LLMClient.FunctionToolCall();
        toolCall.id = toolUseBlock.id;
        toolCall.index = index;
        toolCall.function = new LLMClient.FunctionToolCallInfo();
        toolCall.function.name = toolUseBlock.name;
        toolCall.function.arguments = toolUseBlock.input == null ? "{}" : JSON.json(toolUseBlock.input);
        return toolCall;
    }

    /**
     * A JSON object is returned as is. A JSON string is parsed and normalised again, so a schema
     * sent as an encoded string still becomes an object. Blank, unparsable or non-object values
     * such as arrays and numbers get the empty object schema, and only JSON null or Java null
     * returns null.
     */
    private static JsonObject normalizeInputSchema(JsonElement inputSchema) {
        if (inputSchema == null || inputSchema.isJsonNull()) {
            return null;
        }
        if (inputSchema.isJsonObject()) {
            return inputSchema.getAsJsonObject();
        }
        if (inputSchema.isJsonPrimitive() && inputSchema.getAsJsonPrimitive().isString()) {
            String raw = inputSchema.getAsString();
            if (StringUtils.isBlank(raw)) {
                return emptyObjectSchema();
            }
            try {
                JsonElement parsed = JsonParser.parseString(raw);
                return normalizeInputSchema(parsed);
            } catch (RuntimeException ignored) {
                return emptyObjectSchema();
            }
        }
        return emptyObjectSchema();
    }

    /**
     * Builds {"type":"object","properties":{}}, a schema that accepts an object with no declared
     * properties.
     */
    private static JsonObject emptyObjectSchema() {
        JsonObject schema = new JsonObject();
        schema.addProperty("type", "object");
        schema.add("properties", new JsonObject());
        return schema;
    }

    /**
     * Base64 sources become inline images with their media type, and URL sources become IMAGE_URI
     * parts. Any other source is rejected with MalformedRequestException.
     */
    private static LLMClient.ChatMessagePart convertImageBlock(AnthropicMessagesRequest.ImageBlock imageBlock) {
        LLMClient.ChatMessagePart part = new LLMClient.ChatMessagePart();
        if (imageBlock.source instanceof AnthropicMessagesRequest.Base64ImageSource base64ImageSource) {
            part.withInlineImage(base64ImageSource.data, base64ImageSource.mediaType);
        } else if (imageBlock.source instanceof AnthropicMessagesRequest.UrlImageSource urlImageSource) {
            part.type = LLMClient.ChatMessagePartType.IMAGE_URI;
            part.imageUrl = urlImageSource.url;
        } else {
            throw new DKUControllerBase.MalformedRequestException("Unsupported image source");
        }
        return part;
    }

    /**
     * Exactly one result is accepted, and zero or several throw IllegalArgumentException. A failed
     * result throws with its own message unless it is a refusal. A refusal becomes a normal
     * response with stop reason "refusal" and its message as the only text block.
     */
    public static AnthropicMessagesResponse convertToAnthropicResponse(AnthropicMessagesRequest request, PublicAPILLMController.CompletionsResponse completionsResponse) {
        if (CollectionUtils.isEmpty(completionsResponse.responses)) {
            throw new IllegalArgumentException("No completion response found");
        }
        final LLMClient.SimpleCompletionResponseOrError responseOrError;
        if (completionsResponse.responses.size() > 1) {
            throw new IllegalArgumentException("Multiple responses are not supported");
        } else {
            LLMClient.SimpleCompletionResponseOrError singleResponse = completionsResponse.responses.get(0);
            if (singleResponse.ok || singleResponse.errorType == LLMClient.LLMErrorType.REFUSAL) {
                responseOrError = singleResponse;
            } else {
                throw new IllegalArgumentException(singleResponse.errorMessage);
            }
        }

        AnthropicMessagesResponse response = new AnthropicMessagesResponse();
        // The id is "msg_" plus a freshly generated token. The model echoes the request's model
        // string, not anything the backend reports.
        response.id = "msg_" + SecretKeyGenerator.generateSmall();
        response.model = request.model;
        response.stopReason = responseOrError.ok ? toAnthropicStopReason(responseOrError.finishReason) : "refusal";
        // usage and content are written without being created here, so AnthropicMessagesResponse
        // must initialise both.
        response.usage.inputTokens = responseOrError.promptTokens;
        response.usage.outputTokens = responseOrError.completionTokens;
        if (!responseOrError.ok) {
            AnthropicMessagesResponse.TextBlock refusalBlock = new AnthropicMessagesResponse.TextBlock();
            refusalBlock.text = responseOrError.errorMessage;
            response.content.add(refusalBlock);
            return response;
        }

        // Content order is fixed as thinking first, then text when non-empty, then one tool_use
        // block per function call.
        appendThinking(response.content, responseOrError);
        if (StringUtils.isNotEmpty(responseOrError.text)) {
            AnthropicMessagesResponse.TextBlock textBlock = new AnthropicMessagesResponse.TextBlock();
            textBlock.text = responseOrError.text;
            response.content.add(textBlock);
        }
        if (responseOrError.toolCalls != null) {
            for (LLMClient.AbstractToolCall toolCall : responseOrError.toolCalls) {
                // Tool calls that are not function calls are dropped from the response.
                if (toolCall instanceof LLMClient.FunctionToolCall functionToolCall) {
                    AnthropicMessagesResponse.ToolUseBlock block = new AnthropicMessagesResponse.ToolUseBlock();
                    block.id = functionToolCall.id;
                    block.name = functionToolCall.function.name;
                    // Blank arguments become an empty object rather than a parse of an empty
                    // string.
                    block.input = parseJson(functionToolCall.function.arguments);
                    response.content.add(block);
                }
            }
        }
        return response;
    }

    /**
     * Joins the non-empty text parts of every REASONING artifact with no separator, so "Let me "
     * and "think" give "Let me think". The signature is only set when the memory fragment holds
     * llmReasoning, and then the whole fragment is serialized. A block is added if either value
     * exists, with the thinking text defaulting to "" when only a signature is present.
     */
    private static void appendThinking(List<AnthropicMessagesResponse.ContentBlock> content, LLMClient.SimpleCompletionResponseOrError responseOrError) {
        String reasoningText = null;
        if (responseOrError.artifacts != null) {
            reasoningText = responseOrError.artifacts.stream()
                .filter(artifact -> "REASONING".equals(artifact.type) && artifact.parts != null)
                .flatMap(artifact -> artifact.parts.stream())
                .map(part -> part.text)
                .filter(StringUtils::isNotEmpty)
                .reduce("", String::concat);
        }
        String signature = null;
        if (responseOrError.memoryFragment != null && responseOrError.memoryFragment.llmReasoning != null) {
            signature = JSON.json(responseOrError.memoryFragment);
        }
        if (StringUtils.isNotEmpty(reasoningText) || StringUtils.isNotEmpty(signature)) {
            AnthropicMessagesResponse.ThinkingBlock thinkingBlock = new AnthropicMessagesResponse.ThinkingBlock();
            thinkingBlock.thinking = StringUtils.defaultString(reasoningText);
            thinkingBlock.signature = signature;
            content.add(thinkingBlock);
        }
    }

    /**
     * A blank or null value yields an empty object, so a tool_use block always has an input
     * object.
     */
    private static JsonObject parseJson(String value) {
        if (StringUtils.isBlank(value)) {
            return new JsonObject();
        }
        return JSON.parse(value, JsonObject.class);
    }

    /**
     * Null and UNKNOWN both yield no stop reason. CONTENT_FILTER maps to "refusal", matching the
     * refusal error path, and tool validation requests map to "pause_turn".
     */
    public static String toAnthropicStopReason(LLMClient.FinishReason finishReason) {
        if (finishReason == null) {
            return null;
        }

        return switch (finishReason) {
            case STOP -> "end_turn";
            case LENGTH -> "max_tokens";
            case TOOL_CALLS -> "tool_use";
            case CONTENT_FILTER -> "refusal";
            case TOOL_VALIDATION_REQUESTS -> "pause_turn";
            case UNKNOWN -> null;
        };
    }

    /**
     * The message includes the exception's chain of causes. Only 400, 401 and 403 get specific
     * Anthropic error types, and every other status, such as 404, 429 or 500, becomes "api_error".
     */
    public static AnthropicMessagesResponse.ErrorResponse toErrorResponse(Exception e, int statusCode) {
        AnthropicMessagesResponse.ErrorResponse response = new AnthropicMessagesResponse.ErrorResponse();
        response.error = new AnthropicMessagesResponse.Error();
        response.error.message = ExceptionUtils.getMessageWithCauses(e);
        response.error.type = switch (statusCode) {
            case 400 -> "invalid_request_error";
            case 401 -> "authentication_error";
            case 403 -> "permission_error";
            default -> "api_error";
        };
        return response;
    }

    /**
     * Declared last but initialised during class initialisation, before any static method here can
     * run.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.server.anthropic");
}
