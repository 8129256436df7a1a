/*
 * Maps OpenAI-style chat completion and Responses requests onto the internal request, which holds
 * one query of chat messages plus completion settings, and maps the internal results back into
 * OpenAI-shaped objects. Chat requests pass through convertToSingleCompletionQuery and the shared
 * tool and tool-choice helpers, whether they become a batch CompletionsRequest or a
 * FullCompletionRequest for streaming. Responses requests use their own full-request builder,
 * which the non-streaming Responses entry point reuses. Streamed results leave as a sequence of
 * chat.completion.chunk objects: one per text chunk, then a finish-reason chunk, a usage chunk, or
 * a refusal sequence. Chunk ids come from the caller, while Responses ids are generated on each
 * call.
 */
package com.daltetra.dip.server.api.openai;

import com.daltetra.common.server.DKUControllerBase;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.AbstractTool;
import com.daltetra.dip.llm.online.LLMClient.AbstractToolCall;
import com.daltetra.dip.llm.online.LLMClient.AutoToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.DetailedLogProb;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.FunctionTool;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCall;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolCallInfo;
import com.daltetra.dip.llm.online.LLMClient.FunctionToolDesc;
import com.daltetra.dip.llm.online.LLMClient.NamedToolChoice;
import com.daltetra.dip.llm.online.LLMClient.NoneToolChoice;
import com.daltetra.dip.llm.online.LLMClient.RequiredToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatJson;
import com.daltetra.dip.llm.online.LLMClient.ResponseFormatText;
import com.daltetra.dip.llm.online.LLMClient.SimpleLogProb;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.llm.online.LLMClient.ToolChoice;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.server.api.PublicAPILLMController;
import com.daltetra.dip.server.api.PublicAPILLMController.FullCompletionRequest;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionRequest.OpenAIChatCompletionMessageContentPart;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionAbstractToolCall;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionChoice;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionChunkDelta;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponse;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionChunkResponseChoice;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionError;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionFunctionToolCall;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionFunctionToolCallInfo;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionMessage;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatCompletionUsage;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatLogProbContent;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatLogProbs;
import com.daltetra.dip.server.api.openai.OpenAIChatCompletionResponse.OpenAIChatTopLogProb;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.collect.Lists;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.stereotype.Service;

/**
 * This holds stateless static conversions between the OpenAI chat completion and Responses wire formats and the
 * internal LLMClient request and response types.
 */
@Service
public class OpenAIAPIConverter {
    private final static DKULogger logger = DKULogger.getLogger(OpenAIAPIConverter.class);
    /**
     * Recognises data URIs for images: group 1 is the MIME type and group 2 is the base64 payload,
     * so "data:image/png;base64,AAAA" gives "image/png" and "AAAA". Because of the ^ and $
     * anchors, find() succeeds only when the whole string has this shape.
     */
    private static final Pattern inlineImageMatcherPattern = Pattern.compile("^data:(image/[^;]+);base64,(.*)$");

    /* **** Singularly Completion **** */
    public static PublicAPILLMController.CompletionsRequest convertToCompletionRequest(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        // Only one choice can be produced, so n may be absent or exactly 1. A value of 2 or more
        // is refused as unsupported, and 0 or a negative value is refused as not positive, both
        // before any conversion work.
        if (openAIChatCompletionRequest.n != null) {
            if (openAIChatCompletionRequest.n > 1) {
                throw new UnsupportedOperationException("Invalid parameter n. Multiple choice generation for the same input message is not supported");
            }
            if (openAIChatCompletionRequest.n < 1) {
                throw new UnsupportedOperationException("Invalid parameter n. It should be a positive number");
            }
        }

        // The batch request type takes a list of queries, but an OpenAI chat request always
        // becomes exactly one query here.
        PublicAPILLMController.CompletionsRequest completionRequest = new PublicAPILLMController.CompletionsRequest();
        completionRequest.llmId = openAIChatCompletionRequest.model;
        SingleCompletionQuery query = convertToSingleCompletionQuery(openAIChatCompletionRequest);
        completionRequest.queries = Lists.newArrayList(query);
        // The same field-by-field settings copy appears in convertToFullCompletionRequest, so a
        // setting added in one path must also be added in the other, or streaming and
        // non-streaming calls will differ.
        CompletionSettings settings = new CompletionSettings();
        settings.frequencyPenalty = openAIChatCompletionRequest.frequencyPenalty;
        settings.logProbs = openAIChatCompletionRequest.logprobs;
        settings.logitBias = openAIChatCompletionRequest.logitBias;
        settings.maxOutputTokens = openAIChatCompletionRequest.maxTokens;
        settings.presencePenalty = openAIChatCompletionRequest.presencePenalty;
        settings.stopSequences = openAIChatCompletionRequest.stop;
        settings.temperature = openAIChatCompletionRequest.temperature;
        settings.topP = openAIChatCompletionRequest.topP;
        settings.topLogProbs = openAIChatCompletionRequest.topLogprobs;
        // Only the json_object and text formats are mapped, and json_object becomes
        // ResponseFormatJson with no schema. A missing format or any other format subtype leaves
        // responseFormat null. The two checks are independent ifs, and the subtypes are distinct
        // classes.
        if (openAIChatCompletionRequest.responseFormat != null) {
            if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonObject) {
                settings.responseFormat = new ResponseFormatJson();
            }
            if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatText) {
                settings.responseFormat = new ResponseFormatText();
            }
        }
        // Both helpers return null when the request has no tools or no tool choice, so "not given"
        // reaches the settings as null rather than as an empty value.
        settings.tools = convertToCompletionRequestTools(openAIChatCompletionRequest);
        settings.toolChoice = convertToCompletionRequestToolChoice(openAIChatCompletionRequest);
        completionRequest.settings = settings;
        return completionRequest;
    }

    /**
     * Maps the four OpenAI tool-choice kinds onto the internal ones. A null choice gives null, and
     * any other subtype is rejected as a malformed request rather than ignored.
     */
    private static ToolChoice convertToCompletionRequestToolChoice(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        if (openAIChatCompletionRequest.toolChoice == null) {
            return null;
        }
        if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestNoneToolChoice) {
            return new NoneToolChoice();
        }
        if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestRequiredToolChoice) {
            return new RequiredToolChoice();
        }
        if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAutoToolChoice) {
            return new AutoToolChoice();
        }
        // A function tool choice keeps only the function name. It becomes a NamedToolChoice, which
        // requires the function object to be present.
        if (openAIChatCompletionRequest.toolChoice instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice) {
            NamedToolChoice namedToolChoice = new NamedToolChoice();
            OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice castToolChoice = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolChoice) openAIChatCompletionRequest.toolChoice;
            if (castToolChoice.function == null) {
                throw new DKUControllerBase.MalformedRequestException("Function cannot be null for tool choice of type function");
            }
            namedToolChoice.name = castToolChoice.function.name;
            return namedToolChoice;
        }
        throw new DKUControllerBase.MalformedRequestException("Unsupported tool choice");
    }

    /**
     * Produces the whole non-streamed chat response from a batch result that must hold exactly one
     * entry. An empty or null list and a list of two or more each raise IllegalArgumentException;
     * the second error includes a short JSON sample of the request.
     */
    public static OpenAIChatCompletionResponse convertToOpenAIResponse(OpenAIChatCompletionRequest request, PublicAPILLMController.CompletionsResponse response) {
        if (response.responses == null || response.responses.isEmpty()) {
            throw new IllegalArgumentException("No completion response found");
        }
        if (response.responses.size() > 1) {
            throw new IllegalArgumentException("Unsupported multiple responses for request: " + JSON.sampleJson(request, 120));
        }

        LLMClient.SimpleCompletionResponseOrError completionResponseOrError = response.responses.get(0);
        OpenAIChatCompletionResponse converted = new OpenAIChatCompletionResponse();
        // A failed completion yields a response that carries only the error message. Created time,
        // model, choices and usage are all left unset.
        if (!completionResponseOrError.ok) {
            OpenAIChatCompletionError error = new OpenAIChatCompletionError();
            error.message = completionResponseOrError.errorMessage;
            converted.error = error;
            return converted;
        }

        // Creation time is in whole epoch seconds, truncated from milliseconds: 12,345 ms becomes
        // 12.
        converted.created = System.currentTimeMillis() / 1000;
        converted.model = request.model;
        // Only a single choice is ever emitted, in line with the n check made when the request was
        // converted.
        converted.choices = Lists.newArrayList(convertToOpenAIChatCompletionChoice(completionResponseOrError));
        // Token counts are copied unchanged from the internal result. Nothing is summed here, so
        // totalTokens is whatever the backend reported.
        converted.usage = new OpenAIChatCompletionUsage();
        converted.usage.completionTokens = completionResponseOrError.completionTokens;
        converted.usage.promptTokens = completionResponseOrError.promptTokens;
        converted.usage.totalTokens = completionResponseOrError.totalTokens;

        return converted;
    }

    /**
     * Builds the one choice, always at index 0, with an assistant message holding the full text
     * and any tool calls and log probabilities.
     */
    private static OpenAIChatCompletionChoice convertToOpenAIChatCompletionChoice(LLMClient.SimpleCompletionResponseOrError completionResponseOrError) {
        OpenAIChatCompletionResponse.OpenAIChatCompletionChoice choice = new OpenAIChatCompletionChoice();
        choice.index = 0;
        // A null finish reason stays null. UNKNOWN is reported as LENGTH's string, and every other
        // reason passes through by its own string. The streamed footer chunk applies the same
        // UNKNOWN rule.
        if (completionResponseOrError.finishReason != null) {
            if (completionResponseOrError.finishReason == FinishReason.UNKNOWN) {
                choice.finishReason = FinishReason.LENGTH.toString();
            } else {
                choice.finishReason = completionResponseOrError.finishReason.toString();
            }
        }
        choice.message = new OpenAIChatCompletionMessage();
        choice.message.content = completionResponseOrError.text;
        choice.message.role = "assistant";
        // Log probabilities and tool calls are converted only when the backend returned them;
        // otherwise those fields stay unset instead of becoming empty lists.
        if (completionResponseOrError.logProbs != null) {
            choice.logprobs = convertToOpenAIChatLogProbs(completionResponseOrError.logProbs);
        }
        if (completionResponseOrError.toolCalls != null) {
            choice.message.toolCalls = convertToOpenAIToolCalls(completionResponseOrError.toolCalls);
        }
        return choice;
    }



    /* **** Streaming Completion **** */
    public static FullCompletionRequest convertToFullCompletionRequest(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        // Builds the streaming form of a chat request: a single query with settings, with no list
        // wrapper. The n parameter is not read on this path.
        FullCompletionRequest completionRequest = new FullCompletionRequest();

        completionRequest.llmId = openAIChatCompletionRequest.model;
        // The message conversion, tool list and tool choice come from the same helpers as the
        // batch path, so both paths reject the same malformed messages and tools.
        completionRequest.query = convertToSingleCompletionQuery(openAIChatCompletionRequest);
        CompletionSettings settings = new CompletionSettings();
        settings.frequencyPenalty = openAIChatCompletionRequest.frequencyPenalty;
        settings.logProbs = openAIChatCompletionRequest.logprobs;
        settings.logitBias = openAIChatCompletionRequest.logitBias;
        settings.maxOutputTokens = openAIChatCompletionRequest.maxTokens;
        settings.presencePenalty = openAIChatCompletionRequest.presencePenalty;
        settings.stopSequences = openAIChatCompletionRequest.stop;
        settings.temperature = openAIChatCompletionRequest.temperature;
        settings.topP = openAIChatCompletionRequest.topP;
        settings.topLogProbs = openAIChatCompletionRequest.topLogprobs;
        if (openAIChatCompletionRequest.responseFormat != null) {
            if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatJsonObject) {
                settings.responseFormat = new ResponseFormatJson();
            }
            if (openAIChatCompletionRequest.responseFormat instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFormatText) {
                settings.responseFormat = new ResponseFormatText();
            }
        }
        settings.tools = convertToCompletionRequestTools(openAIChatCompletionRequest);
        settings.toolChoice = convertToCompletionRequestToolChoice(openAIChatCompletionRequest);
        completionRequest.settings = settings;

        return completionRequest;
    }

    /* **** Common **** */
    private static List<AbstractTool> convertToCompletionRequestTools(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        // A null tool list returns null, while an empty list returns an empty list, so the two
        // cases stay distinct downstream.
        if (openAIChatCompletionRequest.tools == null) {
            return null;
        }

        List<AbstractTool> res = new ArrayList<>();
        // Only function tools are converted. Other tool subtypes are skipped without error, so the
        // result can be shorter than the input.
        for (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAbstractTool tool : openAIChatCompletionRequest.tools) {
            if (tool instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool) {
                OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool castTool = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionTool) tool;
                // A function tool without its function object cannot be described, so the request
                // is rejected as malformed.
                if (castTool.function == null) {
                    throw new DKUControllerBase.MalformedRequestException("Tool function cannot be null");
                }
                FunctionTool functionTool = new FunctionTool();
                functionTool.function = new FunctionToolDesc();
                functionTool.function.name = castTool.function.name;
                functionTool.function.description = castTool.function.description;
                // Parameters go through the FunctionToolDesc setter rather than a plain field
                // assignment, so whatever that setter does to the schema applies here too.
                functionTool.function.setParameters(castTool.function.parameters);
                res.add(functionTool);
            }
        }
        return res;
    }

    /**
     * Converts the OpenAI message list in order into internal chat messages, one internal message
     * per input message. Role is set from the message subtype and not from a role string.
     */
    private static SingleCompletionQuery convertToSingleCompletionQuery(OpenAIChatCompletionRequest openAIChatCompletionRequest) {
        SingleCompletionQuery singleCompletionQuery = new SingleCompletionQuery();
        singleCompletionQuery.messages = new ArrayList<>();

        for (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestMessage message : openAIChatCompletionRequest.messages) {
            ChatMessage msg = null;
            // User and system messages share the content handling of createChatMessageWithContent:
            // parts win over text when both are present.
            if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage) {
                msg = createChatMessageWithContent("user", ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage) message).content.text, ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestUserMessage) message).content.parts);
            } else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage) {
                msg = createChatMessageWithContent("system", ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage) message).content.text, ((OpenAIChatCompletionRequest.OpenAIChatCompletionRequestSystemMessage) message).content.parts);
            } else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage) {
                OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage castMessage = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestAssistantMessage) message;
                // An assistant message may carry only tool calls and no content. In that case a
                // bare assistant message is created so the tool calls still have a message to
                // attach to.
                if (castMessage.content != null) {
                    msg = createChatMessageWithContent("assistant", castMessage.content.text, castMessage.content.parts);
                } else {
                    msg = new ChatMessage();
                    msg.role = "assistant";
                }
                if (castMessage.toolCalls != null) {
                    List<AbstractToolCall> toolCalls = new ArrayList<>();
                    // The index counts only function tool calls, because a skipped non-function
                    // call does not increment it. For example, calls [function, other, function]
                    // receive indexes 0 and 1.
                    int toolCallIdx = 0;
                    for (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolCall toolCall : castMessage.toolCalls) {
                        if (toolCall instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall) {
                            FunctionToolCall functionToolCall = new FunctionToolCall();
                            OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall castToolCall = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestFunctionToolCall) toolCall;
                            // A function call without its function object is rejected as
                            // malformed, not skipped.
                            if (castToolCall.function == null) {
                                throw new DKUControllerBase.MalformedRequestException("Tool call function cannot be null");
                            }
                            functionToolCall.id = toolCall.id;
                            functionToolCall.index = toolCallIdx++;
                            functionToolCall.function = new FunctionToolCallInfo();
                            functionToolCall.function.name = castToolCall.function.name;
                            functionToolCall.function.arguments = castToolCall.function.arguments;
                            toolCalls.add(functionToolCall);
                        }
                    }
                    msg.toolCalls = toolCalls;
                }
            } else if (message instanceof OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage) {
                // Tool results become a message with role "tool" that holds exactly one
                // ToolOutput. Its callId ties it back to the assistant tool call with the same id.
                msg = new ChatMessage();
                msg.role = "tool";
                OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage castMessage = (OpenAIChatCompletionRequest.OpenAIChatCompletionRequestToolMessage) message;
                ToolOutput toolOutput = new ToolOutput();
                // Tool messages accept only plain text content. Any non-null parts list, even an
                // empty one, is refused.
                if (castMessage.content.parts != null) {
                    throw new DKUControllerBase.MalformedRequestException("Multi-modal input for tool messages is not supported");
                }
                toolOutput.output = castMessage.content.text;
                toolOutput.callId = castMessage.toolCallId;
                msg.toolOutputs = List.of(toolOutput);
            }
            // The message is appended whatever its subtype was, so the output list keeps the same
            // length and order as the input list.
            singleCompletionQuery.messages.add(msg);
        }

        return singleCompletionQuery;
    }

    /**
     * Chooses between the text constructor and the parts constructor of ChatMessage. When at least
     * one part is present, the text argument is not used at all.
     */
    private static ChatMessage createChatMessageWithContent(String role, String text, List<OpenAIChatCompletionMessageContentPart> parts) {
        if (parts == null || parts.isEmpty()) {
            return new ChatMessage(role, text);
        } else {
            return new ChatMessage(role, convertToChatMessageParts(parts));
        }
    }

    private static List<ChatMessagePart> convertToChatMessageParts(List<OpenAIChatCompletionMessageContentPart> parts) {
        List<ChatMessagePart> chatMessageParts = new ArrayList<>();
        for (OpenAIChatCompletionMessageContentPart part : parts) {
            ChatMessagePart chatMessagePart = new ChatMessagePart();
            // A part becomes an image only when its type is exactly "image_url" and it has an
            // imageUrl object. Every other part, including an image_url part whose imageUrl is
            // null, becomes a TEXT part holding part.text.
            if (part.type.equals("image_url") && part.imageUrl != null) {
                // A data URI is split into MIME type and base64 payload and sent as an inline
                // image. Any other URL string is passed on unchanged as an image URI.
                Matcher matcher = inlineImageMatcherPattern.matcher(part.imageUrl.url);
                if (matcher.find()) {
                    chatMessagePart.type = ChatMessagePartType.IMAGE_INLINE;
                    chatMessagePart.imageMimeType = matcher.group(1);
                    chatMessagePart.inlineImage = matcher.group(2);
                } else {
                    chatMessagePart.type = ChatMessagePartType.IMAGE_URI;
                    chatMessagePart.imageUrl = part.imageUrl.url;
                }
            } else {
                chatMessagePart.text = part.text;
                chatMessagePart.type = ChatMessagePartType.TEXT;
            }
            chatMessageParts.add(chatMessagePart);
        }
        return chatMessageParts;
    }

    /**
     * Converts one streamed backend chunk into a chat.completion.chunk. Each call stamps the
     * caller's responseId, so every chunk of one stream shares the same id.
     */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIChunkResponse(String modelId, String responseId, LLMClient.StreamedCompletionResponseChunk chunk) {
        OpenAIChatCompletionChunkResponse converted = new OpenAIChatCompletionChunkResponse();
        converted.id = responseId;
        converted.created = System.currentTimeMillis() / 1000;
        converted.model = modelId;
        // The object type and single choice at index 0 match the other chunk builders. The
        // finish-reason, usage and refusal chunks set the same header fields, so clients see one
        // consistent stream.
        converted.object = "chat.completion.chunk";
        OpenAIChatCompletionChunkResponseChoice choice = new OpenAIChatCompletionChunkResponseChoice();
        choice.index = 0;
        choice.delta = new OpenAIChatCompletionChunkDelta();
        choice.delta.content = chunk.text;
        // The assistant role is set on every content chunk, not only the first. The content can be
        // null when the chunk carries only tool calls or log probabilities.
        choice.delta.role = "assistant";
        if (chunk.logProbs != null) {
            choice.logprobs = convertToOpenAIChatLogProbs(chunk.logProbs);
        }
        // Streamed tool calls keep the index given by the backend. Clients can use that index to
        // join partial argument fragments of the same call across chunks.
        if (chunk.toolCalls != null) {
            choice.delta.toolCalls = convertToOpenAIToolCalls(chunk.toolCalls);
        }
        converted.choices = Lists.newArrayList(choice);

        return converted;
    }

    /**
     * Only function tool calls are converted, and their id, index, name and arguments are copied
     * unchanged. Other call subtypes are dropped.
     */
    private static List<OpenAIChatCompletionAbstractToolCall> convertToOpenAIToolCalls(List<AbstractToolCall> toolCalls) {
        List<OpenAIChatCompletionAbstractToolCall> converted = new ArrayList<>();

        for (AbstractToolCall abstractToolCall: toolCalls) {
            if (abstractToolCall instanceof FunctionToolCall) {
                FunctionToolCall functionToolCall = (FunctionToolCall) abstractToolCall;
                // In this outgoing direction a missing function object is an internal
                // inconsistency, so a plain RuntimeException is thrown rather than a
                // malformed-request error.
                if (functionToolCall.function == null) {
                    throw new RuntimeException("Unexpected null value on tool call function");
                }
                OpenAIChatCompletionFunctionToolCall openAIChatCompletionFunctionToolCall = new OpenAIChatCompletionFunctionToolCall();
                openAIChatCompletionFunctionToolCall.id = functionToolCall.id;
                openAIChatCompletionFunctionToolCall.index = functionToolCall.index;
                openAIChatCompletionFunctionToolCall.function = new OpenAIChatCompletionFunctionToolCallInfo();
                openAIChatCompletionFunctionToolCall.function.name = functionToolCall.function.name;
                openAIChatCompletionFunctionToolCall.function.arguments = functionToolCall.function.arguments;
                converted.add(openAIChatCompletionFunctionToolCall);
            }
        }

        return converted;
    }

    /**
     * Converts per-token log probabilities in order, keeping each token's top alternatives when
     * they are present.
     */
    private static OpenAIChatLogProbs convertToOpenAIChatLogProbs(List<DetailedLogProb> logProbs) {
        OpenAIChatLogProbs openAIChatLogProbs = new OpenAIChatLogProbs();
        List<OpenAIChatLogProbContent> logProbContentList = new ArrayList<>();
        for (DetailedLogProb logProb : logProbs) {
            OpenAIChatLogProbContent openAIChatLogProbContent = new OpenAIChatLogProbContent();
            openAIChatLogProbContent.token = logProb.token;
            openAIChatLogProbContent.logprob = logProb.logProb;
            // The bytes field is the UTF-8 encoding of the token string, so a one-character token
            // such as "é" gives two bytes.
            openAIChatLogProbContent.bytes = logProb.token.getBytes(StandardCharsets.UTF_8);
            // When the backend returned no top alternatives, topLogprobs stays null rather than
            // becoming an empty list.
            if (logProb.topLogProbs != null) {
                List<OpenAIChatTopLogProb> topLogProbList = new ArrayList<>();
                for (SimpleLogProb topLogProb : logProb.topLogProbs) {
                    OpenAIChatTopLogProb openAIChatTopLogProb = new OpenAIChatTopLogProb();
                    openAIChatTopLogProb.token = topLogProb.token;
                    openAIChatTopLogProb.logprob = topLogProb.logProb;
                    openAIChatTopLogProb.bytes = topLogProb.token.getBytes(StandardCharsets.UTF_8);
                    topLogProbList.add(openAIChatTopLogProb);
                }
                openAIChatLogProbContent.topLogprobs = topLogProbList;
            }
            logProbContentList.add(openAIChatLogProbContent);
        }
        openAIChatLogProbs.content = logProbContentList;
        return openAIChatLogProbs;
    }

    /**
     * Builds the chunk that ends a stream's content. Its delta is empty (no text and no role) and
     * it carries only the finish reason. The caller says whether tool calls were streamed earlier.
     */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIChunkResponse(String modelId, String responseId, StreamedCompletionResponseFooter footer, boolean hasStreamedToolCalls) {
        OpenAIChatCompletionChunkResponse chunkResponse = new OpenAIChatCompletionChunkResponse();
        chunkResponse.id = responseId;
        chunkResponse.created = System.currentTimeMillis() / 1000;
        chunkResponse.model = modelId;
        chunkResponse.object = "chat.completion.chunk";
        OpenAIChatCompletionChunkResponseChoice chatCompletionChunkResponseChoice = new OpenAIChatCompletionChunkResponseChoice();
        chatCompletionChunkResponseChoice.index = 0;
        chatCompletionChunkResponseChoice.delta = new OpenAIChatCompletionChunkDelta();
        // With no finish reason in the footer, the chunk still goes out but has no finishReason
        // set.
        if (footer.finishReason != null) {
            if (hasStreamedToolCalls && footer.finishReason == FinishReason.STOP) {
                // Some models end a tool-calling turn with a plain stop: the client is told the turn calls tools
                chatCompletionChunkResponseChoice.finishReason = FinishReason.TOOL_CALLS.toString();
            } else if (footer.finishReason == FinishReason.UNKNOWN) {
                // UNKNOWN is mapped to LENGTH, as in the non-streamed choice. Every other reason,
                // including STOP when no tool calls were streamed, passes through as its own
                // string.
                chatCompletionChunkResponseChoice.finishReason = FinishReason.LENGTH.toString();
            } else {
                chatCompletionChunkResponseChoice.finishReason = footer.finishReason.toString();
            }
        }
        chunkResponse.choices = Lists.newArrayList(chatCompletionChunkResponseChoice);
        return chunkResponse;
    }

    /**
     * Builds the usage-only chunk of a stream. It has an empty choices list rather than null, and
     * the footer's token counts are copied unchanged.
     */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIChunkUsageResponse(String modelId, String responseId, StreamedCompletionResponseFooter footer) {
        OpenAIChatCompletionChunkResponse chunkResponse = new OpenAIChatCompletionChunkResponse();
        chunkResponse.id = responseId;
        chunkResponse.created = System.currentTimeMillis() / 1000;
        chunkResponse.model = modelId;
        chunkResponse.object = "chat.completion.chunk";
        chunkResponse.choices = Lists.newArrayList();
        chunkResponse.usage = new OpenAIChatCompletionUsage();
        chunkResponse.usage.completionTokens = footer.completionTokens;
        chunkResponse.usage.promptTokens = footer.promptTokens;
        chunkResponse.usage.totalTokens = footer.totalTokens;
        return chunkResponse;
    }

    /** A refused streamed completion: one chunk whose delta carries the refusal message. */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIRefusalChunk(String modelId, String responseId, LLMClient.SimpleCompletionResponseOrError refusal) {
        // Uses the shared header builder, so the chunk has the same id, creation time, model and
        // object type as the caller's other chunks.
        OpenAIChatCompletionChunkResponse chunkResponse = newChunk(modelId, responseId);
        OpenAIChatCompletionChunkResponseChoice choice = new OpenAIChatCompletionChunkResponseChoice();
        choice.index = 0;
        choice.delta = new OpenAIChatCompletionChunkDelta();
        choice.delta.role = "assistant";
        // The refusal text is the error message of the refused result, and no content field is
        // set.
        choice.delta.refusal = refusal.errorMessage;
        chunkResponse.choices = Lists.newArrayList(choice);
        return chunkResponse;
    }

    /** Closes a refused stream: an empty delta that stops the answer. */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIRefusalLastChunk(String modelId, String responseId) {
        // The finish reason is always STOP here, whatever caused the refusal.
        OpenAIChatCompletionChunkResponse chunkResponse = newChunk(modelId, responseId);
        OpenAIChatCompletionChunkResponseChoice choice = new OpenAIChatCompletionChunkResponseChoice();
        choice.index = 0;
        choice.delta = new OpenAIChatCompletionChunkDelta();
        choice.finishReason = FinishReason.STOP.toString();
        chunkResponse.choices = Lists.newArrayList(choice);
        return chunkResponse;
    }

    /** Usage of a refused stream: the query never reached the model, so no token counts. */
    public static OpenAIChatCompletionChunkResponse convertToOpenAIRefusalUsage(String modelId, String responseId, LLMClient.SimpleCompletionResponseOrError refusal) {
        // The usage object is created but none of its token fields are set, so they keep their
        // default values.
        OpenAIChatCompletionChunkResponse chunkResponse = newChunk(modelId, responseId);
        chunkResponse.choices = Lists.newArrayList();
        chunkResponse.usage = new OpenAIChatCompletionUsage();
        return chunkResponse;
    }

    /**
     * Sets the four header fields that every chat.completion.chunk carries: caller id,
     * epoch-second creation time, model and object type.
     */
    private static OpenAIChatCompletionChunkResponse newChunk(String modelId, String responseId) {
        OpenAIChatCompletionChunkResponse chunkResponse = new OpenAIChatCompletionChunkResponse();
        chunkResponse.id = responseId;
        chunkResponse.created = System.currentTimeMillis() / 1000;
        chunkResponse.model = modelId;
        chunkResponse.object = "chat.completion.chunk";
        return chunkResponse;
    }

    /* **** Responses API **** */
    public static PublicAPILLMController.CompletionsRequest convertToCompletionRequest(OpenAIResponseRequest openAIResponseRequest) {
        // Reuses the Responses streaming conversion, so the previous_response_id check and all
        // message and settings rules apply here as well. The single query is then wrapped in the
        // batch request's list.
        FullCompletionRequest fullRequest = convertToFullCompletionRequest(openAIResponseRequest);
        PublicAPILLMController.CompletionsRequest completionRequest = new PublicAPILLMController.CompletionsRequest();
        completionRequest.llmId = fullRequest.llmId;
        completionRequest.queries = Lists.newArrayList(fullRequest.query);
        completionRequest.settings = fullRequest.settings;
        return completionRequest;
    }

    /**
     * Responses are not stored, so the conversation must come whole in the input: previous_response_id is refused.
     */
    public static FullCompletionRequest convertToFullCompletionRequest(OpenAIResponseRequest request) {
        if (request.previousResponseId != null) {
            throw new UnsupportedOperationException("previous_response_id is not supported: send the whole conversation as input");
        }
        FullCompletionRequest completionRequest = new FullCompletionRequest();
        completionRequest.llmId = request.model;
        completionRequest.query = new SingleCompletionQuery();
        completionRequest.query.messages = new ArrayList<>();
        // Instructions go in first as a system message, so they come before every input item.
        if (request.instructions != null) {
            completionRequest.query.messages.add(new ChatMessage("system", request.instructions));
        }
        // A plain string input becomes one user message. A list input is converted item by item in
        // order. Any other input, including null, adds no messages beyond the instructions.
        if (request.input instanceof OpenAIResponseRequest.OpenAIResponseRequestRawStr rawStr) {
            completionRequest.query.messages.add(new ChatMessage("user", rawStr.input));
        } else if (request.input instanceof OpenAIResponseRequest.OpenAIResponseInputListParam inputList) {
            for (OpenAIResponseRequest.OpenAIResponseObjectInputParam item : inputList.input) {
                addResponseInputItem(completionRequest.query.messages, item);
            }
        }
        // Only the token limit, temperature, top-p and top log-prob count are copied. No other
        // sampling setting is read from a Responses request.
        CompletionSettings settings = new CompletionSettings();
        settings.maxOutputTokens = request.maxOutputTokens;
        settings.temperature = request.temperature;
        settings.topP = request.topP;
        settings.topLogProbs = request.topLogprobs;
        // A json_schema format keeps its schema and strict flag, while json_object gives a
        // schema-less JSON format. A text format, or no text settings at all, leaves
        // responseFormat null.
        if (request.text != null && request.text.format instanceof OpenAIResponseRequest.OpenAIResponseFormatTextJSONSchemaConfigParam jsonSchema) {
            ResponseFormatJson responseFormat = new ResponseFormatJson();
            responseFormat.schema = jsonSchema.schema;
            responseFormat.strict = jsonSchema.strict;
            settings.responseFormat = responseFormat;
        } else if (request.text != null && request.text.format instanceof OpenAIResponseRequest.OpenAIResponseFormatJSONObject) {
            settings.responseFormat = new ResponseFormatJson();
        }
        if (request.tools != null) {
            // As with chat completions, tools other than functions are dropped.
            settings.tools = new ArrayList<>();
            for (OpenAIResponseRequest.OpenAIResponseInputToolParam tool : request.tools) {
                if (tool instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionToolParam functionToolParam) {
                    FunctionTool functionTool = new FunctionTool();
                    functionTool.function = new FunctionToolDesc();
                    functionTool.function.name = functionToolParam.name;
                    functionTool.function.description = functionToolParam.description;
                    functionTool.function.strict = functionToolParam.strict;
                    functionTool.function.setParameters(functionToolParam.parameters);
                    settings.tools.add(functionTool);
                }
            }
        }
        // Unlike the chat path, a missing or unrecognised tool choice does not raise an error;
        // toolChoice simply stays null.
        if (request.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputAutoToolChoice) {
            settings.toolChoice = new AutoToolChoice();
        } else if (request.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputNoneToolChoice) {
            settings.toolChoice = new NoneToolChoice();
        } else if (request.toolChoice instanceof OpenAIResponseRequest.OpenAIChatResponseInputRequiredToolChoice) {
            settings.toolChoice = new RequiredToolChoice();
        } else if (request.toolChoice instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionToolChoice functionToolChoice) {
            NamedToolChoice namedToolChoice = new NamedToolChoice();
            namedToolChoice.name = functionToolChoice.name;
            settings.toolChoice = namedToolChoice;
        }
        completionRequest.settings = settings;
        return completionRequest;
    }

    /**
     * Messages keep their role ("developer" is a system message); consecutive function calls join one assistant message,
     * and each function call output becomes a tool message. Reasoning items are not sent back to the model.
     */
    private static void addResponseInputItem(List<ChatMessage> messages, OpenAIResponseRequest.OpenAIResponseObjectInputParam item) {
        if (item instanceof OpenAIResponseRequest.OpenAIResponseInputRequestMessage message) {
            // Any role other than "developer" is passed on exactly as given, with no check.
            String role = "developer".equals(message.role) ? "system" : message.role;
            // String content becomes a text message and list content becomes a parts message.
            // Content of any other kind adds nothing, so the item is dropped.
            if (message.content instanceof OpenAIResponseRequest.OpenAIResponseInputContentRawStrParam rawStr) {
                messages.add(new ChatMessage(role, rawStr.content));
            } else if (message.content instanceof OpenAIResponseRequest.OpenAIResponseInputContentListParam contentList) {
                messages.add(new ChatMessage(role, convertToResponseInputParts(contentList.content)));
            }
        } else if (item instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCall call) {
            // A function call joins the previous message only if that message is an assistant
            // message with a non-null toolCalls list. Otherwise a new assistant message with an
            // empty list is appended. For example, the items [user, call a, call b, output a]
            // give: user, assistant with a at index 0 and b at index 1, then tool.
            ChatMessage last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
            if (last == null || !"assistant".equals(last.role) || last.toolCalls == null) {
                last = new ChatMessage();
                last.role = "assistant";
                last.toolCalls = new ArrayList<>();
                messages.add(last);
            }
            FunctionToolCall functionToolCall = new FunctionToolCall();
            functionToolCall.id = call.callId;
            // The index is the call's position within its assistant message, so it restarts at 0
            // for each new assistant message.
            functionToolCall.index = last.toolCalls.size();
            functionToolCall.function = new FunctionToolCallInfo();
            functionToolCall.function.name = call.name;
            functionToolCall.function.arguments = call.arguments;
            last.toolCalls.add(functionToolCall);
        } else if (item instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutput callOutput) {
            ToolOutput toolOutput = new ToolOutput();
            toolOutput.callId = callOutput.callId;
            // A string output is used as is. A list output keeps only its text parts, joined by
            // newlines, so [text "a", image, text "b"] becomes "a\nb". An output of any other kind
            // leaves the output null.
            if (callOutput.output instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutputRawStr rawStr) {
                toolOutput.output = rawStr.content;
            } else if (callOutput.output instanceof OpenAIResponseRequest.OpenAIResponseInputFunctionCallOutputListParam outputList) {
                List<String> texts = new ArrayList<>();
                for (ChatMessagePart part : convertToResponseInputParts(outputList.content)) {
                    if (part.type == ChatMessagePartType.TEXT) {
                        texts.add(part.text);
                    }
                }
                toolOutput.output = String.join("\n", texts);
            }
            // Each function call output becomes its own tool message. Consecutive outputs are not
            // merged, unlike consecutive calls.
            ChatMessage msg = new ChatMessage();
            msg.role = "tool";
            msg.toolOutputs = List.of(toolOutput);
            messages.add(msg);
        }
    }

    /**
     * Converts Responses content parts in order into chat message parts. Input text and output
     * text both become plain text parts.
     */
    private static List<ChatMessagePart> convertToResponseInputParts(List<OpenAIResponseRequest.OpenAIResponseInputContentObjectParam> content) {
        List<ChatMessagePart> parts = new ArrayList<>();
        for (OpenAIResponseRequest.OpenAIResponseInputContentObjectParam contentPart : content) {
            ChatMessagePart part = new ChatMessagePart();
            if (contentPart instanceof OpenAIResponseRequest.OpenAIResponseInputContentTextParam text) {
                part.withText(text.text);
            } else if (contentPart instanceof OpenAIResponseRequest.OpenAIResponseInputContentOutputTextParam outputText) {
                part.withText(outputText.text);
            } else if (contentPart instanceof OpenAIResponseRequest.OpenAIResponseInputContentImageParam image && image.imageURL != null) {
                Matcher matcher = inlineImageMatcherPattern.matcher(image.imageURL);
                if (matcher.find()) {
                    // Inline images use the same data-URI pattern as the chat path, passing group
                    // 2 as the payload and group 1 as the MIME type.
                    part.withInlineImage(matcher.group(2), matcher.group(1));
                } else {
                    part.type = ChatMessagePartType.IMAGE_URI;
                    part.imageUrl = image.imageURL;
                }
            } else {
                // Unknown part types fail the whole conversion rather than being dropped. The
                // error includes a short JSON sample of the part.
                throw new UnsupportedOperationException("Unsupported input content part: " + JSON.sampleJson(contentPart, 120));
            }
            parts.add(part);
        }
        return parts;
    }

    /**
     * A failed completion gives a "failed" response with the error; a completion cut at the token limit is "incomplete".
     */
    public static OpenAIResponseResponse convertToOpenAIResponse(OpenAIResponseRequest request, PublicAPILLMController.CompletionsResponse response) {
        if (response.responses == null || response.responses.size() != 1) {
            throw new IllegalArgumentException("Expected one completion response for request: " + JSON.sampleJson(request, 120));
        }
        LLMClient.SimpleCompletionResponseOrError completion = response.responses.get(0);
        OpenAIResponseResponse converted = new OpenAIResponseResponse();
        // Each call generates a new "resp_" id, so converting the same result twice gives two
        // different ids.
        converted.id = "resp_" + SecretKeyGenerator.generateSmall();
        converted.model = request.model;
        converted.createdAt = System.currentTimeMillis() / 1000;
        // A failed result gets only the status and error fields. Output and usage stay unset.
        if (!completion.ok) {
            converted.status = "failed";
            converted.error = new OpenAIResponseResponse.OpenAIResponseError();
            converted.error.code = completion.errorCode;
            converted.error.message = completion.errorMessage;
            return converted;
        }
        converted.status = "completed";
        // Only LENGTH marks the response incomplete. Every other finish reason, including UNKNOWN,
        // leaves the status at "completed".
        if (completion.finishReason == FinishReason.LENGTH) {
            converted.status = "incomplete";
            converted.incompleteDetails = new OpenAIResponseResponse.OpenAIIncompleteDetails();
            converted.incompleteDetails.reason = "max_output_tokens";
        }
        converted.output = new ArrayList<>();
        // The text message is added only when the text is non-empty, and it comes before any
        // function calls. A result that has only tool calls therefore has no message item.
        if (completion.text != null && !completion.text.isEmpty()) {
            converted.output.add(newResponseMessage(completion.text));
        }
        if (completion.toolCalls != null) {
            for (AbstractToolCall toolCall : completion.toolCalls) {
                if (toolCall instanceof FunctionToolCall functionToolCall) {
                    converted.output.add(newResponseFunctionCall(functionToolCall.id, functionToolCall.function.name, functionToolCall.function.arguments));
                }
            }
        }
        // The internal prompt and completion counts become the Responses input and output token
        // counts.
        converted.usage = new OpenAIResponseResponse.OpenAIResponseUsage();
        converted.usage.inputTokens = completion.promptTokens;
        converted.usage.outputTokens = completion.completionTokens;
        converted.usage.totalTokens = completion.totalTokens;
        return converted;
    }

    /**
     * Package-private helper that wraps text in one completed output message with a freshly
     * generated "msg_" id. It sets logprobs to an empty list rather than null.
     */
    static OpenAIResponseResponse.OpenAIResponseMessage newResponseMessage(String text) {
        OpenAIResponseResponse.OpenAIResponseMessage message = new OpenAIResponseResponse.OpenAIResponseMessage();
        message.id = "msg_" + SecretKeyGenerator.generateSmall();
        message.status = "completed";
        OpenAIResponseResponse.OpenAIResponseOutputText outputText = new OpenAIResponseResponse.OpenAIResponseOutputText();
        outputText.text = text;
        outputText.logprobs = new ArrayList<>();
        message.content = Lists.newArrayList(outputText);
        return message;
    }

    /**
     * The "fc_" id names the output item itself, while callId is the model's call id. A later
     * function_call_output refers back to that callId, which becomes ToolOutput.callId in
     * addResponseInputItem.
     */
    static OpenAIResponseResponse.OpenAIResponseOutputFunctionCall newResponseFunctionCall(String callId, String name, String arguments) {
        OpenAIResponseResponse.OpenAIResponseOutputFunctionCall call = new OpenAIResponseResponse.OpenAIResponseOutputFunctionCall();
        call.id = "fc_" + SecretKeyGenerator.generateSmall();
        call.callId = callId;
        call.name = name;
        call.arguments = arguments;
        call.status = "completed";
        return call;
    }
}
