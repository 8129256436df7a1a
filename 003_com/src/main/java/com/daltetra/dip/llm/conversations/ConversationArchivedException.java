/*
 * Unchecked exception with a message-only constructor, so it needs no throws declaration.
 */
package com.daltetra.dip.llm.conversations;

public class ConversationArchivedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ConversationArchivedException(String message) {
        super(message);
    }
}
