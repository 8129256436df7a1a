/*
 * Unchecked exception thrown by ConversationService.get when the store has no conversation with
 * the given id.
 */
package com.daltetra.dip.llm.conversations;

public class ConversationNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConversationNotFoundException(String message) {
        super(message);
    }
}
