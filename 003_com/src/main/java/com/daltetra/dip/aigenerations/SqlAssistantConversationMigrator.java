/*
 * Upgrades a QueryConversation in place to CURRENT_VERSION. migrateIfNeeded dispatches on the
 * stored version one step at a time, and each step has to raise the version or the loop never
 * ends. The only step rewrites version-0 messages so that their text moves from content into
 * userData or assistantData, with each SQL query message merged into the assistant message before
 * it.
 */
package com.daltetra.dip.aigenerations;

import static com.daltetra.dip.aigenerations.SqlAssistantConversation.QueryConversation.CURRENT_VERSION;
import static com.daltetra.dip.aigenerations.SqlAssistantConversation.QueryConversation.VERSION_0;

import com.daltetra.dip.aigenerations.SqlAssistantConversation.AssistantData;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.Message;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.MessageRole;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.QueryConversation;
import com.daltetra.dip.aigenerations.SqlAssistantConversation.UserData;

import java.util.ArrayList;
import java.util.List;

/**
 * Modifies SqlAssistantConversation in-place so that it satisfies the latest version.
 */
public class SqlAssistantConversationMigrator {

    private SqlAssistantConversationMigrator() {
    }

    /**
     * Returns whether any step ran. For example, a version-0 conversation runs migrateV0ToV1, ends
     * at version 1 and returns true. A version-1 conversation is left as it is and returns false.
     * A version above CURRENT_VERSION skips the loop.
     */
    public static boolean migrateIfNeeded(QueryConversation conversation) {
        boolean migrated = false;

        while (conversation.version < CURRENT_VERSION) {
            switch (conversation.version) {
            case VERSION_0: {
                migrateV0ToV1(conversation);
                migrated = true;
                break;
            }
            // Reached by a version below CURRENT_VERSION that has no case, such as a negative
            // version. The exception stops the loop from spinning forever.
            default:
                throw new IllegalStateException("Unknown SQL Assistant conversation version: " + conversation.version);
            }
        }

        return migrated;
    }

    private static void migrateV0ToV1(QueryConversation conversation) {
        List<Message> v0Messages = conversation.messages;
        List<Message> v1Messages = new ArrayList<>();

        // The index advances inside the body because the assistant branch can also consume the
        // next message.
        for (int i = 0; i < v0Messages.size();) {
            Message msg = v0Messages.get(i++);

            if (msg.role == MessageRole.USER) {
                // A message that already has userData is kept as it is, so a mix of old and new
                // messages converts without overwriting anything.
                if (msg.userData == null) {
                    msg.userData = new UserData(msg.content);
                    msg.content = null;
                }

                v1Messages.add(msg);
            } else if (msg.role == MessageRole.ASSISTANT) {
                if (msg.assistantData == null) {
                    // The ASSISTANT message carries the reasoning in content
                    String reasoning = msg.content;
                    msg.content = null;
                    String sqlQuery = null;

                    // If immediately followed by ASSISTANT_SQL_QUERY, consume it
                    if (i < v0Messages.size() && v0Messages.get(i).role == MessageRole.ASSISTANT_SQL_QUERY) {
                        Message sqlMsg = v0Messages.get(i++);
                        sqlQuery = sqlMsg.content;
                        sqlMsg.content = null;
                    }

                    msg.assistantData = new AssistantData(reasoning, sqlQuery, null);
                }

                v1Messages.add(msg);
            }
            // ASSISTANT_SQL_QUERY messages that were not consumed above are dropped.
        }

        // The list is replaced rather than edited, so dropped and consumed messages disappear in a
        // single assignment.
        conversation.messages = v1Messages;
        conversation.version = CURRENT_VERSION;
    }
}
