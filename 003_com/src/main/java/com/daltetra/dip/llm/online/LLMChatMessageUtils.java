package com.daltetra.dip.llm.online;

import com.daltetra.dip.llm.LLMInputQuerySizeLimiter;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePart;
import com.daltetra.dip.llm.online.LLMClient.ChatMessagePartType;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingQuery;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.ToolOutput;
import com.daltetra.dip.llm.online.LLMClient.ToolOutputPart;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class LLMChatMessageUtils {

    /**
     * Merges each run of consecutive messages that share a role into one message, keeping their
     * order. Each run starts from a copy of its first message, and later messages in the run are
     * folded into that copy. Memory fragments are never merged. Example: user, user, assistant,
     * memoryFragment, memoryFragment gives user, assistant, memoryFragment, memoryFragment. Empty
     * input gives an empty list.
     */
    public static List<ChatMessage> collapseAdjacentSameRoleMessages(List<ChatMessage> messages) {
        List<ChatMessage> newMessages = new ArrayList<>();

        ChatMessage currentMessage = null;
        for (ChatMessage message: messages) {
            if (currentMessage == null) {
                currentMessage = new ChatMessage(message);
            } else if (!currentMessage.role.equals(message.role) || currentMessage.role.equals("memoryFragment")) {
                // Can't merge messages of different types.
                // Memory fragment messages also need to be considered separately.
                newMessages.add(currentMessage);
                currentMessage = new ChatMessage(message);
            } else {
                // Can merge
                List<ChatMessagePart> messageParts = chatMessageAsParts(message);
                // A message with neither parts nor text contributes no parts here, but its tool
                // lists below are still merged.
                if (!messageParts.isEmpty()) {
                    // The copy may hold its content only as text. It is turned into a mutable
                    // parts list first, so the earlier text comes ahead of the merged parts.
                    if (currentMessage.parts == null) {
                        List<ChatMessagePart> currentMessageParts = chatMessageAsParts(currentMessage);
                        currentMessage.parts = new ArrayList<>(currentMessageParts);
                    }
                    currentMessage.parts.addAll(messageParts);
                }
                // Tool lists are created only on demand, so a run without tool data keeps them
                // null.
                if (message.toolCalls != null) {
                    if (currentMessage.toolCalls == null) {
                        currentMessage.toolCalls = new ArrayList<>();
                    }
                    currentMessage.toolCalls.addAll(message.toolCalls);
                }
                if (message.toolOutputs != null) {
                    if (currentMessage.toolOutputs == null) {
                        currentMessage.toolOutputs = new ArrayList<>();
                    }
                    currentMessage.toolOutputs.addAll(message.toolOutputs);
                }
                if (message.toolValidationRequests != null) {
                    if (currentMessage.toolValidationRequests == null) {
                        currentMessage.toolValidationRequests = new ArrayList<>();
                    }
                    currentMessage.toolValidationRequests.addAll(message.toolValidationRequests);
                }
                if (message.toolValidationResponses != null) {
                    if (currentMessage.toolValidationResponses == null) {
                        currentMessage.toolValidationResponses = new ArrayList<>();
                    }
                    currentMessage.toolValidationResponses.addAll(message.toolValidationResponses);
                }

            }
        }
        // Flushes the last run. This is null only when the input list is empty.
        if (currentMessage != null) {
            newMessages.add(currentMessage);
        }
        return newMessages;
    }

    /**
     * Convert a message with a given role to a message with a new role because the former is not supported
     * by the server.
     */
    public static List<ChatMessage> convertMessageRole(List<ChatMessage> messages, String fromRole, String toRole) {
        return messages.stream()
            .map(ChatMessage::new)
            .map(message -> {
                if (message.role.equals(fromRole)) {
                    message.role = toRole;
                }
                return message;
            }).collect(Collectors.toList());
    }

    /**
     * Convert a system message that is not the first one to a user message
     * because some clients don't support multiple system messages.
     */
    public static List<ChatMessage> convertExtraSystemMessageToUser(List<ChatMessage> messages) {
        List<ChatMessage> newMessages = new ArrayList<>();

        // Stays true only while every message so far is a system message, so the whole leading
        // block of system messages keeps its role. Example: system, system, user, system gives
        // system, system, user, user.
        boolean firstSystemMessage = true;
        for (ChatMessage message: messages) {
            ChatMessage newMessage = new ChatMessage(message);

            if (!message.role.equals("system")) {
                firstSystemMessage = false;
            }
            if (message.role.equals("system") && !firstSystemMessage) {
                // We convert this message to the "user" role
                newMessage.role = "user";
            }
            newMessages.add(newMessage);
        }

        return newMessages;
    }

    /**
     * Converts parts to the deprecated "content" when all messages are text only.
     * Otherwise, returns the input messages unchanged.
     */
    public static List<ChatMessage> convertPartsToContentMessagesIfPossible(List<ChatMessage> messages) {
        // All or nothing: if any message is not text-only, every message is returned as the same
        // instance, not a copy.
        boolean messagesAreTextOnly = messages.stream().allMatch(ChatMessage::isTextOnly);

        return messages.stream().map(message -> messagesAreTextOnly
                ? new ChatMessage(message.role, message.getText())
                : message
        ).collect(Collectors.toList());
    }

    /**
     * The result is unmodifiable, which is why callers wrap it in an ArrayList before adding to
     * it. A message with no parts and null text yields an empty list.
     */
    private static List<ChatMessagePart> chatMessageAsParts(ChatMessage message) {
        if (message.parts != null) {
            return List.copyOf(message.parts);
        }
        String text = message.getText();
        if (text == null) {
            return Collections.emptyList();
        }

        ChatMessagePart part = new ChatMessagePart();
        part.text = text;
        return List.of(part);
    }

    /**
     * Messages whose text is null, empty or whitespace-only are skipped, so the result can be
     * shorter than query.messages.
     */
    public static List<String> completionQueryToStringsOfTexts(SingleCompletionQuery query) {
        List<String> ret = new ArrayList<>();

        for (ChatMessage message : query.messages) {
            String txt = message.getTextEvenIfNotTextOnly();
            if (StringUtils.isNotBlank(txt)) {
                ret.add(txt);
            }
        }

        return ret;
    }

    /**
     * @param embeddingQuery - the query to convert
     * @return a light JSON object
     */
    public static JsonObject embeddingQueryToLightJsonObject(EmbeddingQuery embeddingQuery) {
        JsonObject jsonQuery = new JsonObject();
        if (embeddingQuery.hasText()) {
            jsonQuery.addProperty("text", embeddingQuery.text);
        }
        if (embeddingQuery.hasImage()) {
            // Only a placeholder is written in place of the image data, so the object stays small.
            jsonQuery.addProperty("image", "<inline-image>");
        }
        return jsonQuery;
    }

    /**
     * @param rerankingQuery - the query to convert
     * @return a light JSON object
     */
    public static JsonObject rerankingQueryToLightJsonObject(RerankingQuery rerankingQuery) {
        // Rejects the whole query if any part is not text, before anything is serialized.
        if (rerankingQuery.queryParts.stream().anyMatch(part -> !part.isText())) {
            throw new UnsupportedOperationException("Only text supported for reranking");
        }

        JsonObject jsonQuery = new JsonObject();
        jsonQuery.add("query", JSON.toJsonObject(rerankingQuery));
        return jsonQuery;
    }

    /**
     * Discards non-text tool output parts, in place.
     *
     * @param chatMessages - input chat messages
     */
    public static void preserveOnlyTextToolOutputParts(List<ChatMessage> chatMessages) {
        if (chatMessages.isEmpty()) {
            return;
        }

        for (ChatMessage chatMessage : chatMessages) {
            if (chatMessage.toolOutputs == null) {
                continue;
            }

            for (ToolOutput toolOutput : chatMessage.toolOutputs) {
                if (toolOutput.parts == null || toolOutput.parts.isEmpty()) {
                    continue;
                }

                List<ToolOutputPart> unsupportedParts = toolOutput.parts.stream()
                        .filter(outputPart -> outputPart.type != ChatMessagePartType.TEXT)
                        .collect(Collectors.toList());
                if (unsupportedParts.isEmpty()) {
                    continue;
                }

                Set<String> partTypes = new HashSet<>();
                for (ToolOutputPart part : unsupportedParts) {
                    partTypes.add(part.type.toString());
                }

                logger.warn(
                        "Discarding " + unsupportedParts.size() + " non-text part(s) with types " + partTypes
                                + " from tool output " + toolOutput.callId
                                + " because they cannot be used in the current request format");
                // The ToolOutput is changed in place, but its parts field gets a new filtered
                // list. The previous list object is left as it was.
                toolOutput.parts = toolOutput.parts.stream()
                        .filter(outputPart -> !unsupportedParts.contains(outputPart))
                        .collect(Collectors.toList());
            }
        }
    }

    /**
     * Extracts parts from tool output messages, to be passed as user message parts.
     *
     * @param authCtx - a way to fetch images referenced by tool outputs
     * @param chatMessages - input chat messages
     * @param includeImages - whether to include image parts or only texts
     * @return output messages with extra user message containing only parts
     */
    public static List<ChatMessage> addToolOutputPartsAsMultiPartUserMessages(AuthCtx authCtx, List<ChatMessage> chatMessages, boolean includeImages) {
        // Empty input returns the same list instance. Otherwise a new list is built that holds the
        // input messages themselves plus any added user messages.
        if (chatMessages.isEmpty()) {
            // Nothing to do
            return chatMessages;
        }

        List<ChatMessage> chatMessagesOutput = new ArrayList<>(chatMessages.size());
        boolean addedToolOutputParts = false;
        for (ChatMessage chatMessage : chatMessages) {
            chatMessagesOutput.add(chatMessage);

            // Only tool-role messages with tool outputs get a follow-up user message, placed
            // directly after them.
            if (!StringUtils.equals(chatMessage.role, "tool") || chatMessage.toolOutputs == null || chatMessage.toolOutputs.isEmpty()) {
                // Current message has no toolOutputs so will just return it
                continue;
            }

            // Extract toolOutput parts as a ChatMessage containing the user role.
            List<ChatMessagePart> parts = new ArrayList<>();
            for (ToolOutput toolOutput : chatMessage.toolOutputs) {
                parts.addAll(getPartsFromToolOutput(authCtx, toolOutput, includeImages));
            }

            // No user message is added when nothing was extracted, so a message never holds only
            // the prologue.
            if (parts.isEmpty()) {
                continue;
            }

            logger.debug("Adding tool output parts as multi-part user message");

            // Add a prologue as first part
            parts.add(0, new ChatMessagePart().withText("Here are text and images returned by tool calls"));
            chatMessagesOutput.add(new ChatMessage("user", parts));
            addedToolOutputParts = true;
        }

        // Fails with the size limiter's exception after all messages have been built. Nothing is
        // returned in that case.
        if (includeImages && addedToolOutputParts) {
            // Check size of query after adding tool output parts as multi-part user messages, we know that the query will be sent with images
            SingleCompletionQuery formattedQuery = new SingleCompletionQuery();
            formattedQuery.messages = chatMessagesOutput;

            LLMInputQuerySizeLimiter.failIfTooLarge(formattedQuery);
        }

        return chatMessagesOutput;
    }

    /**
     * Fetch the tool output parts prepared for inclusion in the user message instead of the 'tool' role response.
     *
     * @param authCtx - a way to fetch images referenced by tool outputs
     * @param toolOutput - input tool output
     * @param includeImages - whether to include image parts or only texts
     * @return parts to include in the user message
     */
    public static List<ChatMessagePart> getPartsFromToolOutput(AuthCtx authCtx, ToolOutput toolOutput, boolean includeImages) {
        List<ChatMessagePart> parts = new ArrayList<>();

        if (toolOutput.parts == null) {
            return parts;
        }

        // Numbers the inline and URI images of this one tool output from 1. It only advances for
        // images that are kept, so two kept inline images get 1 and 2. Image refs are not
        // numbered.
        int index = 1;
        for (ToolOutputPart part : toolOutput.parts) {
            switch (part.type) {
                case TEXT -> {
                    parts.add(new ChatMessagePart().withText("Text returned by tool call " + toolOutput.callId + ": " + part.text));
                }
                case IMAGE_INLINE, IMAGE_URI -> {
                    ChatMessagePart imagePart = new ChatMessagePart(part);
                    if (!includeImages) {
                        logger.warn("Ignoring image from tool output " + toolOutput.callId + " as it's not supported by this LLM");
                        continue;
                    }
                    if (!imagePart.containsImageData()) {
                        logger.warn("Ignoring image from tool output " + toolOutput.callId + " because its data can't be loaded");
                        continue;
                    }
                    parts.add(new ChatMessagePart().withText("The next image, at index " + index++ + ", was returned by tool call " + toolOutput.callId));
                    parts.add(imagePart);
                }
                case IMAGE_REF -> {
                    if (!includeImages) {
                        logger.warn("Ignoring image from tool output " + toolOutput.callId + " as it's not supported by this LLM");
                        continue;
                    }
                    ChatMessagePart inlineImagePart;
                    try {
                        // A load failure is logged and skipped, so one unreadable image does not
                        // fail the request.
                        inlineImagePart = part.toInlineImage(authCtx);
                    } catch (Exception e) {
                        logger.warn("failed to load image data from image ref part at " + part.folderId + part.path + "%s", e);
                        continue;
                    }
                    if (!inlineImagePart.containsImageData()) {
                        logger.warn("ignoring image ref part without content at " + part.folderId + part.path);
                        continue;
                    }
                    parts.add(new ChatMessagePart().withText("The next image from file " + part.path + " in folder " + part.folderId + ", was returned by tool call " + toolOutput.callId));
                    parts.add(new ChatMessagePart(inlineImagePart));
                }
                // Other part types are dropped without a log.
                default -> {}
            }
        }
        return parts;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.chat_message_utils");
}
