/*
 * Converts one generic chat message into the OpenAI chat-completions message objects that
 * represent it. adapt dispatches on the role string: the user, system and assistant roles each
 * yield exactly one message, while a tool-role message expands into one ToolMessage per tool
 * output. User messages become either a plain-text payload or an ordered list of text and image
 * parts. Assistant messages carry their text plus any function tool calls. Unsupported roles,
 * unsupported part types, and non-text content on roles that need text all throw
 * IllegalArgumentException.
 */
package com.daltetra.dip.llm.online.openai.api.chatcompletions;

import com.daltetra.dip.llm.online.LLMClient;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public final class OpenAIChatPayloadMessageAdapter {
    private OpenAIChatPayloadMessageAdapter() {
    }
    
    /**
     * Returns a list rather than a single message because the tool role can fan out into several
     * entries, so callers must flatten the result. For example, a tool message with two outputs
     * becomes two ToolMessage entries.
     */
    public static List<OpenAIChatQuery.Message> adapt(LLMClient.ChatMessage message) {
        return switch (message.role) {
            case "user" -> List.of(adaptUserMessage(message));
            case "system" -> List.of(adaptSystemMessage(message));
            case "assistant" -> List.of(adaptAssistantMessage(message));
            case "tool" -> adaptToolMessage(message);
            // This role gets its own error text, separate from the generic default branch, so the
            // failure explains how such a message usually ends up in a conversation sent to this
            // adapter.
            case "memoryFragment" -> throw new IllegalArgumentException("Unsupported chat message role: memoryFragment. You probably switched from a reasoning model to a non-reasoning model which is not supported.");
            default ->
                    throw new IllegalArgumentException(String.format("Unsupported chat message role: %s", message.role));
        };
    }
    
    private static OpenAIChatQuery.Message adaptUserMessage(LLMClient.ChatMessage message) {
        // Text-only messages are sent with a plain string as content. Any other message becomes a
        // CompositeUserMessage whose content array keeps the original part order.
        if (message.isTextOnly()) {
            OpenAIChatQuery.UserMessage msg = new OpenAIChatQuery.UserMessage();
            msg.content = message.getText();
            return msg;
        } else {
            OpenAIChatQuery.CompositeUserMessage msg = new OpenAIChatQuery.CompositeUserMessage();
            msg.content = message.parts.stream()
                    .map(OpenAIChatPayloadMessageAdapter::adaptUserMessagePart)
                    .collect(Collectors.toList());
            return msg;
        }
    }
    
    private static OpenAIChatQuery.MessageContentPart adaptUserMessagePart(LLMClient.ChatMessagePart part) {
        switch (part.type) {
            case TEXT:
                OpenAIChatQuery.TextContentPart tcp = new OpenAIChatQuery.TextContentPart();
                tcp.text = part.text;
                return tcp;
            case IMAGE_URI:
                OpenAIChatQuery.ImageContentPart icp = new OpenAIChatQuery.ImageContentPart();
                icp.imageUrl = new OpenAIChatQuery.ImageURL();
                icp.imageUrl.url = part.imageUrl;
                return icp;
            case IMAGE_INLINE:
                // A blank MIME type falls back to image/jpeg. The inline data is inserted as-is,
                // so it must already be base64. For example, MIME image/png with data abc gives
                // data:image/png;base64,abc.
                String mime = StringUtils.isBlank(part.imageMimeType) ? "image/jpeg" : part.imageMimeType;
                String url = String.format("data:%s;base64,%s", mime, part.inlineImage);
                OpenAIChatQuery.ImageContentPart icp2 = new OpenAIChatQuery.ImageContentPart();
                icp2.imageUrl = new OpenAIChatQuery.ImageURL();
                icp2.imageUrl.url = url;
                return icp2;
            default:
                throw new IllegalArgumentException(String.format("Unsupported user chat message part type: %s", part.type));
        }
    }
    
    private static OpenAIChatQuery.Message adaptAssistantMessage(LLMClient.ChatMessage message) {
        // Assistant content is always sent as plain text, so multi-part assistant messages are
        // rejected before anything is built.
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }
        
        // Use the assistant message class for both regular assistant messages and assistant tool calls
        OpenAIChatQuery.AssistantMessage msg = new OpenAIChatQuery.AssistantMessage();
        msg.content = message.getText();
        // When the source has no tool calls, toolCalls stays null rather than becoming an empty
        // list. An empty source list yields an empty list.
        if (message.toolCalls != null) {
            msg.toolCalls = message.toolCalls.stream()
                    .map(OpenAIChatPayloadMessageAdapter::adaptToolCall)
                    .collect(Collectors.toList());
        }
        return msg;
    }

    private static OpenAIChatQuery.ToolCall adaptToolCall(LLMClient.AbstractToolCall atc) {
        // FunctionToolCall is the only tool-call subtype that can be converted. Any other subtype
        // ends in the exception below.
        if (atc instanceof LLMClient.FunctionToolCall ftc) {
            OpenAIChatQuery.ToolCall tc = new OpenAIChatQuery.ToolCall();
            tc.id = ftc.id;
            tc.function = new OpenAIChatQuery.ToolCallFunction();
            tc.function.name = ftc.function.name;
            // Empty arguments are sent as an empty JSON object
            tc.function.arguments = ftc.function.arguments.isEmpty() ? "{}" : ftc.function.arguments;
            return tc;
        } else {
            throw new IllegalArgumentException(String.format("Unknown tool call: %s", atc.getClass().getSimpleName()));
        }
    }
    
    /**
     * System messages, like assistant messages, accept only text content.
     */
    private static OpenAIChatQuery.Message adaptSystemMessage(LLMClient.ChatMessage message) {
        if (message.isTextOnly()) {
            OpenAIChatQuery.SystemMessage msg = new OpenAIChatQuery.SystemMessage();
            msg.content = message.getText();
            return msg;
        } else {
            throw new IllegalArgumentException(String.format("Chat message with role %s must be text-only", message.role));
        }
    }
    
    /**
     * The text-only check runs before the tool-output check. A non-null but empty toolOutputs list
     * passes both checks and contributes no messages at all.
     */
    public static List<OpenAIChatQuery.Message> adaptToolMessage(LLMClient.ChatMessage message) {
        if (!message.isTextOnly()) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must be text-only", message.role));
        }
        if (message.toolOutputs == null) {
            throw new IllegalArgumentException(String.format("Chat message with role: %s must have tool outputs", message.role));
        }
        return message.toolOutputs.stream()
                .map(OpenAIChatPayloadMessageAdapter::adaptToolOutput)
                .collect(Collectors.toList());
    }
    
    private static OpenAIChatQuery.ToolMessage adaptToolOutput(LLMClient.ToolOutput output) {
        OpenAIChatQuery.ToolMessage msg = new OpenAIChatQuery.ToolMessage();
        // The call id ties this output back to the id of the matching assistant ToolCall.
        msg.toolCallId = output.callId;
        msg.content = output.output;
        return msg;
    }
}
