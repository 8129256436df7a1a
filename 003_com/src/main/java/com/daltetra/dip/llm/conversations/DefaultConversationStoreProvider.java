/*
 * Hands out one shared ConversationStore and rebuilds it through ConversationStoreFactory whenever
 * the current settings give a config that differs from the cached one.
 */
package com.daltetra.dip.llm.conversations;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultConversationStoreProvider implements ConversationStoreProvider {

    @Autowired
    private ConversationStoreFactory conversationStoreFactory;

    /**
     * Volatile, so a CachedStore published inside the lock is fully visible on the unlocked fast
     * path.
     */
    private volatile CachedStore cachedStore;

    /**
     * Keeps a config and the store built from it in one immutable object, so a reader never sees
     * one without the other.
     */
    private static class CachedStore {

        private final ConversationStoreFactory.ConversationStoreConfig config;

        private final ConversationStore store;

        private CachedStore(ConversationStoreFactory.ConversationStoreConfig config, ConversationStore store) {
            this.config = config;
            this.store = store;
        }
    }

    @Override
    public ConversationStore getStore() {
        ConversationStoreFactory.ConversationStoreConfig config = conversationStoreFactory.getCurrentConfig();
        CachedStore local = cachedStore;
        if (local != null && local.config.equals(config)) {
            return local.store;
        }
        synchronized (this) {
            // Checked again under the lock, so threads racing on the same new config build only
            // one store.
            if (cachedStore == null || !cachedStore.config.equals(config)) {
                cachedStore = new CachedStore(config, conversationStoreFactory.createStore(config));
            }
            return cachedStore.store;
        }
    }
}
