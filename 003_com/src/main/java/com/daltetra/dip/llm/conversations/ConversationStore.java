/*
 * Storage contract for conversations and their messages, which ConversationService reaches through
 * ConversationStoreProvider. Reading a single conversation may return null. Messages are appended
 * in two forms: input messages with an optional parent, and response batches described by a
 * ConversationAppend.
 */
package com.daltetra.dip.llm.conversations;

import java.util.List;

import org.jspecify.annotations.Nullable;

public interface ConversationStore {

    void createConversation(PersistedConversation conversation);

    /**
     * A null here is what ConversationService.get turns into ConversationNotFoundException.
     */
    @Nullable
    PersistedConversation getConversation(String projectKey, String conversationId);

    List<PersistedConversationMessage> getConversationMessages(String projectKey, String conversationId,
            @Nullable String messageId, boolean withThreads);

    List<PersistedConversation> listConversations(String projectKey, @Nullable String endUserId,
            boolean includeArchived);

    void updateConversationProperties(ConversationPropertiesUpdate update);

    void deleteConversation(String projectKey, String conversationId);

    List<PersistedConversationMessage> appendInputMessages(String projectKey, String conversationId,
            @Nullable String parentMessageId, List<PersistedConversationMessage> messages, long updatedAt);

    void appendMessages(String projectKey, String conversationId, ConversationAppend append);
}
