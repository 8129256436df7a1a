/*
 * Immutable reply holding an optional request id, the answer with optional SQL and its name, and
 * flags telling whether the table context or the conversation was truncated.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import org.jspecify.annotations.Nullable;

public record SQLAssistantGatewayResult(
    @Nullable String requestId,
    SQLAssistantGatewayResult.SQLAssistantOutput output,
    boolean tablesContextTruncated,
    boolean conversationTruncated
) {

    public record SQLAssistantOutput(
        String answer,
        @Nullable String sqlQuery,
        @Nullable String sqlQueryName
    ) {
    }
}
