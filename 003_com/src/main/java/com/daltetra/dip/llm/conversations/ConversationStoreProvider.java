/*
 * Supplies the ConversationStore that callers should use at the moment of the call.
 */
package com.daltetra.dip.llm.conversations;

public interface ConversationStoreProvider {

    ConversationStore getStore();
}
