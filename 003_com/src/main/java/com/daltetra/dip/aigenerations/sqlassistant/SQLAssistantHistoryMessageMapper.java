/*
 * Converts one stored SQL assistant conversation message into a gateway chat history message, or
 * returns null when there is nothing usable to replay; toGatewayHistoryMessage chooses the role
 * and text, and message wraps the text.
 */
package com.daltetra.dip.aigenerations.sqlassistant;

import com.daltetra.dip.aigenerations.SqlAssistantConversation;
import com.daltetra.dip.server.cobuild.models.RuntimeMessageRole;
import com.daltetra.dip.server.cobuild.runtime.gateway.CobuildGatewayChatRequest;
import com.daltetra.dip.utils.JSON;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

final class SQLAssistantHistoryMessageMapper {
    private SQLAssistantHistoryMessageMapper() {
    }

    /**
     * Returns null for a null message, a null role, a role other than USER or ASSISTANT, or an
     * assistant message without assistantData or with blank reasoning and blank SQL.
     */
    static CobuildGatewayChatRequest.@Nullable Message toGatewayHistoryMessage(SqlAssistantConversation.Message message) {
        if (message == null || message.role == null) {
            return null;
        }
        if (message.role == SqlAssistantConversation.MessageRole.USER) {
            // A user message is produced even with no content: null userData or null content gives
            // an empty string.
            return message(RuntimeMessageRole.user, message.userData != null ? StringUtils.defaultString(message.userData.content) : "");
        }
        if (message.role == SqlAssistantConversation.MessageRole.ASSISTANT) {
            if (message.assistantData == null) {
                return null;
            }
            var content = new StringBuilder();
            if (StringUtils.isNotBlank(message.assistantData.reasoning)) {
                content.append(message.assistantData.reasoning);
            }
            if (StringUtils.isNotBlank(message.assistantData.sqlQuery)) {
                // The newline separates reasoning from SQL only when reasoning was written:
                // reasoning "Joins orders" with query "SELECT 1" gives "Joins orders\nSQL:\nSELECT
                // 1", while the query alone gives "SQL:\nSELECT 1".
                if (!content.isEmpty()) {
                    content.append("\n");
                }
                content.append("SQL:\n").append(message.assistantData.sqlQuery);
            }
            return content.isEmpty() ? null : message(RuntimeMessageRole.assistant, content.toString());
        }
        return null;
    }

    private static CobuildGatewayChatRequest.Message message(RuntimeMessageRole role, String content) {
        var message = new CobuildGatewayChatRequest.Message();
        message.role = role;
        // The text is stored as a JSON element produced by JSON.toJsonElement, not as a raw string
        // field.
        message.content = JSON.toJsonElement(content);
        return message;
    }
}
