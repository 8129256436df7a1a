/*
 * A cache node declares an id and the event types it handles and produces; recompute takes its
 * pending events and returns the ones it produces, and recomputeAll_OnlyCLI rebuilds it fully.
 */
package com.daltetra.gh.core.storage.cache;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;

import java.io.IOException;
import java.util.Set;

public interface IComputableCacheNode {
    String getNodeId();

    Set<Class<? extends CacheEvent>> getHandledEvents();

    Set<Class<? extends CacheEvent>> getProducedEvents();

    CacheEvents recompute(CacheEvents events) throws IOException;

    void recomputeAll_OnlyCLI() throws IOException;
}
