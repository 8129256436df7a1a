/*
 * Checks that the logging copy of a prompt studio message with a large inline image leaves out the
 * image data.
 */
package com.daltetra.dip.llm.promptstudio;

import com.daltetra.dip.llm.online.LLMClient;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;

/** The log string of a prompt studio conversation message. */
class PromptStudioTest {
    @Test
    void oversizedMessageIsLoggedWithItsImageDataTrimmed() {
        // An image payload of 61,440 characters.
        String image = "A".repeat(60 * 1024);
        PromptStudio.ConversationMessage message = new PromptStudio.ConversationMessage();
        message.message = new LLMClient.ChatMessage("user", List.of(new LLMClient.ChatMessagePart().withInlineImage(image, "image/png")));

        // Only the first 51 characters are looked for, so trimming that keeps 50 or fewer leading
        // characters passes.
        assertFalse(message.getSanitizedForLoggingCopy().contains(image.substring(0, 51)));
    }
}
