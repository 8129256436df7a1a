package com.daltetra.dip.server.cobuild;

/**
 * Key identifying a Coask conversation summary: one per (project, conversation).
 */
public record CoaskConversationSummaryKey(String projectKey, String conversationId) {
    /**
     * Lock name used to serialize concurrent coask-summary rebuilds of a single conversation.
     */
    public static String lockName(String projectKey, String conversationId) {
        // The project key is part of the name, so the same conversation id in two projects takes
        // two separate locks.
        return "cobuild.coask-summary." + projectKey + ":" + conversationId;
    }
}
