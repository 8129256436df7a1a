/*
 * Holds one conversation's metadata and messages as a mutable record, together with the rules it
 * must meet before storage. createEmpty builds a validated new conversation, and updateProperties
 * applies a partial change. The copy constructor gives a copy whose JSON fields and messages are
 * independent of the source. rebuildBranch turns a map of messages linked by parentMessageId into
 * the ordered path from the root to a chosen message.
 */
package com.daltetra.dip.llm.conversations;

import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class PersistedConversation {

    /**
     * One to 128 letters, digits, underscores or hyphens: "conv_01" matches, while "conv 01" (with
     * a space) or a 129-character id does not.
     */
    private static final Pattern CONVERSATION_ID_PATTERN = Pattern.compile("^[A-Za-z0-9_-]{1,128}$");

    public String projectKey;
    public String conversationId;
    public String queryingUserId;
    public String dssVersion;
    public @Nullable String endUserId;
    public @Nullable Long archivedAt;
    public long createdAt;
    public long updatedAt;
    public @Nullable Long lastMessageAt;
    public @Nullable String lastMessageId;
    public @Nullable JsonObject currentContext;
    public @Nullable String defaultLlmId;
    public @Nullable JsonObject metadata;
    /**
     * Stays an empty ArrayList after the no-argument constructor and after createEmpty.
     */
    public List<PersistedConversationMessage> messages = new ArrayList<>();

    public PersistedConversation() {
    }

    public PersistedConversation(PersistedConversation other) {
        this.projectKey = other.projectKey;
        this.conversationId = other.conversationId;
        this.queryingUserId = other.queryingUserId;
        this.dssVersion = other.dssVersion;
        this.endUserId = other.endUserId;
        this.archivedAt = other.archivedAt;
        this.createdAt = other.createdAt;
        this.updatedAt = other.updatedAt;
        this.lastMessageAt = other.lastMessageAt;
        this.lastMessageId = other.lastMessageId;
        // JSON fields are deep-copied, so edits to the copy never reach the source.
        this.currentContext = deepCopy(other.currentContext);
        this.defaultLlmId = other.defaultLlmId;
        this.metadata = deepCopy(other.metadata);
        // Stream.toList returns an unmodifiable list, so nothing can be added to the copy's
        // messages; copyWithoutMessages replaces the list with a fresh ArrayList.
        this.messages = other.messages.stream()
                .map(PersistedConversationMessage::new)
                .toList();
    }

    public PersistedConversation copyWithoutMessages() {
        PersistedConversation copy = new PersistedConversation(this);
        copy.messages = new ArrayList<>();
        return copy;
    }

    public static PersistedConversation createEmpty(
            String projectKey,
            String conversationId,
            String queryingUserId,
            @Nullable String endUserId,
            @Nullable String defaultLlmId,
            @Nullable JsonObject metadata,
            long now
    ) {
        // Only createEmpty checks the id format; validateForStorage only checks that the id is not
        // blank.
        validateConversationId(conversationId);
        PersistedConversation conversation = new PersistedConversation();
        conversation.projectKey = projectKey;
        conversation.conversationId = conversationId;
        conversation.queryingUserId = queryingUserId;
        // A null or blank endUserId falls back to the querying user.
        conversation.endUserId = defaultEndUserId(queryingUserId, endUserId);
        conversation.archivedAt = null;
        conversation.createdAt = now;
        conversation.updatedAt = now;
        conversation.lastMessageAt = null;
        conversation.lastMessageId = null;
        conversation.currentContext = null;
        // A whitespace-only id becomes null rather than being stored.
        conversation.defaultLlmId = trimToNull(defaultLlmId);
        conversation.metadata = deepCopy(metadata);
        return conversation;
    }

    /**
     * A null argument leaves its field unchanged. archivedAt is the exception: it is governed by
     * updateArchivedAt, so null with the flag set unarchives the conversation. updatedAt moves to
     * now even when nothing else changes.
     */
    public void updateProperties(
            @Nullable String endUserId,
            boolean updateArchivedAt,
            @Nullable Long archivedAt,
            @Nullable String defaultLlmId,
            @Nullable JsonObject metadata,
            long now
    ) {
        this.updatedAt = now;
        if (endUserId != null) {
            // "" is not null, so it resets endUserId to queryingUserId, while null keeps the
            // current value.
            this.endUserId = defaultEndUserId(queryingUserId, endUserId);
        }
        if (updateArchivedAt) {
            this.archivedAt = archivedAt;
        }
        if (defaultLlmId != null) {
            // " " clears the default LLM, since it trims to null, while null keeps the current
            // value.
            this.defaultLlmId = trimToNull(defaultLlmId);
        }
        if (metadata != null) {
            this.metadata = deepCopy(metadata);
        }
    }

    public boolean isArchived() {
        return archivedAt != null;
    }

    public void validateForStorage() {
        validateIdentity(projectKey, conversationId);
        // Checks only that the fields are present; neither the conversationId pattern nor the
        // messages are examined here.
        Preconditions.checkArgument(StringUtils.isNotBlank(queryingUserId), "queryingUserId cannot be blank");
    }

    public List<PersistedConversationMessage> rebuildBranch(
            String targetMessageId,
            Map<String, PersistedConversationMessage> messagesById
    ) {
        // push adds at the front, so walking up from the target leaves the root first: for C with
        // parent B with parent A, it pushes C, B, A and returns [A, B, C].
        ArrayDeque<PersistedConversationMessage> reversed = new ArrayDeque<>();
        String currentId = targetMessageId;
        // The walk stops at a message whose parentMessageId is null; a null target gives an empty
        // list.
        while (currentId != null) {
            PersistedConversationMessage message = messagesById.get(currentId);
            if (message == null) {
                // A parent absent from the map means the stored tree is inconsistent, and this is
                // reported as a state conflict rather than returning a partial branch.
                throw new ConversationStateConflictException("Conversation "
                        + conversationId
                        + " references missing message "
                        + currentId);
            }
            reversed.push(message);
            currentId = message.parentMessageId;
        }
        return new ArrayList<>(reversed);
    }

    public static void validateIdentity(String projectKey, String conversationId) {
        Preconditions.checkArgument(StringUtils.isNotBlank(projectKey), "projectKey cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(conversationId), "conversationId cannot be blank");
    }

    public static void validateConversationId(String conversationId) {
        // defaultString maps null to a value the pattern rejects, so a null id fails here with
        // this message instead of a NullPointerException.
        if (!CONVERSATION_ID_PATTERN.matcher(StringUtils.defaultString(conversationId)).matches()) {
            throw new IllegalArgumentException("Field 'conversationId' is invalid, expected 1 to 128 characters among [A-Za-z0-9_-]");
        }
    }

    private static String defaultEndUserId(String queryingUserId, @Nullable String endUserId) {
        return StringUtils.defaultIfBlank(endUserId, queryingUserId);
    }

    private static @Nullable String trimToNull(@Nullable String value) {
        return StringUtils.trimToNull(value);
    }

    private static @Nullable JsonObject deepCopy(@Nullable JsonObject value) {
        return value == null ? null : value.deepCopy();
    }
}
