/*
 * Mutable holder that groups a persisted conversation with an optional input message id, an
 * optional base JSON context and its history messages, which start as an empty list.
 */
package com.daltetra.dip.llm.conversations;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PreparedConversationTurn {
    public PersistedConversation conversation;
    public @Nullable String inputMessageId;
    public @Nullable JsonObject baseContext;
    public List<PersistedConversationMessage> historyMessages = new ArrayList<>();

}
