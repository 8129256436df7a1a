/*
 * Holds one stored chat message: its place in the conversation tree through parentMessageId, who
 * sent it, its role and status, and the LLM payload with optional context, trace and error JSON.
 * validateForStorage checks the required fields and that the record's role agrees with the
 * payload's role.
 */
package com.daltetra.dip.llm.conversations;

import com.daltetra.dip.llm.online.LLMClient;
import com.google.common.base.Preconditions;
import com.google.gson.JsonObject;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PersistedConversationMessage {

    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";

    public String messageId;
    public @Nullable String parentMessageId;
    public String queryingUserId;
    public String dssVersion;
    public @Nullable String endUserId;
    public String role;
    /**
     * A new message starts as STATUS_OK; STATUS_ERROR is the other status defined here.
     */
    public String status = STATUS_OK;
    public LLMClient.ChatMessage messagePayload;
    public @Nullable JsonObject context;
    public @Nullable JsonObject trace;
    public @Nullable JsonObject errorMetadata;
    public long createdAt;

    public PersistedConversationMessage() {
    }

    public PersistedConversationMessage(PersistedConversationMessage other) {
        this.messageId = other.messageId;
        this.parentMessageId = other.parentMessageId;
        this.queryingUserId = other.queryingUserId;
        this.dssVersion = other.dssVersion;
        this.endUserId = other.endUserId;
        this.role = other.role;
        this.status = other.status;
        // The payload goes through ChatMessage's copy constructor and the JSON fields are
        // deep-copied, so the copy can be edited separately.
        this.messagePayload = other.messagePayload == null ? null : new LLMClient.ChatMessage(other.messagePayload);
        this.context = deepCopy(other.context);
        this.trace = deepCopy(other.trace);
        this.errorMetadata = deepCopy(other.errorMetadata);
        this.createdAt = other.createdAt;
    }

    public void validateForStorage() {
        Preconditions.checkArgument(StringUtils.isNotBlank(messageId), "messageId cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(queryingUserId), "queryingUserId cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(role), "role cannot be blank");
        Preconditions.checkArgument(StringUtils.isNotBlank(status), "status cannot be blank");
        // Has to come before assertRoleConsistency, which dereferences messagePayload.
        Preconditions.checkNotNull(messagePayload, "messagePayload cannot be null");
        assertRoleConsistency();
    }

    public void assertRoleConsistency() {
        Preconditions.checkArgument(StringUtils.isNotBlank(messagePayload.role), "messagePayload.role cannot be blank");
        // Both roles must be non-blank and identical: a role of "user" with a payload role of
        // "assistant" fails with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.equals(role, messagePayload.role), "message.role and messagePayload.role must match");
    }

    private static @Nullable JsonObject deepCopy(@Nullable JsonObject value) {
        return value == null ? null : value.deepCopy();
    }
}
