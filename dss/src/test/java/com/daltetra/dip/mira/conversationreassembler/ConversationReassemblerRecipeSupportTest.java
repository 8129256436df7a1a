/*
 * Checks that reassembleConversation turns two turn rows of plain-text input and output into one
 * JSON message array whose roles alternate between user and assistant.
 */
package com.daltetra.dip.mira.conversationreassembler;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The conversation reassembler recipe merges the per-turn rows of a conversation into one message list. */
class ConversationReassemblerRecipeSupportTest {
    @Test
    void plainPromptsAreUserMessagesAndRepliesAssistantMessages() {
        // Each cell holds a JSON string literal with its quotes; two turns should give four
        // messages.
        List<ConversationReassemblerRecipeSupport.TurnRow> rows = List.of(
                ConversationReassemblerRecipeSupport.turnRow(Map.of("clean_input", "\"Weather in Paris?\"", "clean_output", "\"Sunny\"")),
                ConversationReassemblerRecipeSupport.turnRow(Map.of("clean_input", "\"And tomorrow?\"", "clean_output", "\"Rain\"")));
        // Called with null and an empty list as its last two arguments; the messages field is a
        // JSON array string that the loop below parses.
        String messages = ConversationReassemblerRecipeSupport.reassembleConversation(rows, null, List.of()).messages;
        List<String> roles = new ArrayList<>();
        for (JsonElement message : JsonParser.parseString(messages).getAsJsonArray()) {
            roles.add(message.getAsJsonObject().get("role").getAsString());
        }
        // The raw messages string is the failure message, so a failing run shows what was built.
        assertEquals(List.of("user", "assistant", "user", "assistant"), roles, messages);
    }
}
