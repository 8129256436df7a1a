/*
 * Holds the top-level properties of a conversation, without messages, in the form the store's
 * update call takes. It validates them before storage.
 */
package com.daltetra.dip.llm.conversations;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class ConversationPropertiesUpdate {
    public String projectKey;
    public String conversationId;
    public @Nullable String endUserId;
    public @Nullable Long archivedAt;
    public long updatedAt;
    public @Nullable String defaultLlmId;
    public @Nullable JsonObject metadata;

    public static ConversationPropertiesUpdate fromConversation(PersistedConversation conversation) {
        // Every field is taken from a message-free copy of the conversation, so building an update
        // never reads the message list.
        PersistedConversation copy = conversation.copyWithoutMessages();
        ConversationPropertiesUpdate update = new ConversationPropertiesUpdate();
        update.projectKey = copy.projectKey;
        update.conversationId = copy.conversationId;
        update.endUserId = copy.endUserId;
        update.archivedAt = copy.archivedAt;
        update.updatedAt = copy.updatedAt;
        update.defaultLlmId = copy.defaultLlmId;
        update.metadata = copy.metadata;
        return update;
    }

    public void validateForStorage() {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey cannot be blank");
        PersistedConversation.validateConversationId(conversationId);
        // archivedAt may be null; when set it must be a positive timestamp, as must updatedAt, so
        // 0 or negative values are rejected.
        Preconditions.checkArgument(archivedAt == null || archivedAt > 0, "archivedAt must be positive");
        Preconditions.checkArgument(updatedAt > 0, "updatedAt must be positive");
    }
}
