package com.daltetra.gh.core.storage.cache;

import com.daltetra.gh.core.models.cache.CacheEvent;
import com.daltetra.gh.core.models.cache.CacheEvents;

import java.io.IOException;

public interface IGovernCacheRecomputationService {

    void recomputeAll_OnlyCLI() throws IOException;

    void propagate(CacheEvent cacheEvent) throws IOException;

    void propagate(CacheEvents cacheEvents) throws IOException;

    /**
     * Attach a new context of propagation. At propagation, all changes are stored during the lifetime of the context.
     * If there is already an attached context, the existing one keeps the changes.
     * @return An {@link AutoCloseable} context. At {@link CachePropagationContext#flush()}, cache is propagated;
     * at {@link CachePropagationContext#close()}, the context is detached
     */
    CachePropagationContext attachNewPropagationContextOrKeepExistingOne();

    /**
     * Use with try-with-resources and call flush before close. Closing without flushing drops the
     * buffered events.
     */
    interface CachePropagationContext extends AutoCloseable {

        void flush() throws IOException;

        @Override
        void close();
    }
}
