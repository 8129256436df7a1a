/*
 * Describes one batch of messages to add to a conversation, together with the head it expects, the
 * resulting context and the update time. It checks itself before storage.
 */
package com.daltetra.dip.llm.conversations;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class ConversationAppend {
    public @Nullable String expectedCurrentHeadMessageId;
    public List<PersistedConversationMessage> messages = new ArrayList<>();
    public @Nullable JsonObject currentContext;
    public long updatedAt;

    public void validateForStorage() {
        // An append must carry at least one message, and each element is null-checked before its
        // own validation runs.
        Preconditions.checkArgument(!messages.isEmpty(), "append.messages cannot be empty");
        messages.forEach(message -> {
            Preconditions.checkNotNull(message, "message cannot be null");
            message.validateForStorage();
        });
    }
}
