package com.daltetra.dip.server.cobuild.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * What a conversation was before one compaction, kept so that the conversation can be rolled back
 * to a user message that the compaction summarized away. Checkpoints of a conversation are numbered
 * from 1 in the order they are made.
 */
public class CobuildConversationCompactionCheckpoint {

    /**
     * Where a user message stood in the messages of the runtime conversation before compaction.
     */
    public static class UserMessageBoundary {
        public String messageId;
        public String runId;
        public int messageIndex;
    }

    public long sequence;
    public long createdAtMs;
    public CobuildRuntimeConversation runtimeBeforeCompaction;
    public List<UserMessageBoundary> userMessageBoundaries = new ArrayList<>();
}
