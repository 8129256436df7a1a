/*
 * Does for enriched blueprint versions what the artifact context does for artifacts: a
 * thread-local cache, keyed by BlueprintVersionId, that nested code on one thread shares. The
 * first attach on a thread registers a parent container. Attaches made while it is registered
 * return children that forward every add and get to that parent. Closing a child does nothing,
 * while closing the parent clears the thread's slot, so only the outermost caller ends the cache's
 * life. This thread-local is separate from the artifact one, and opening or closing one context
 * never touches the other.
 */
package com.daltetra.gh.core.services.artifacts.context;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;
import com.daltetra.gh.core.models.enriched.EnrichedBlueprintVersion;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class EnrichedBlueprintVersionContext {

    /**
     * Stores the parent only. A null value means no context is open on this thread.
     */
    private static final ThreadLocal<ParentContextContainer> currentContext = new ThreadLocal<>();

    public static EnrichedBlueprintVersionContextContainer attachNewContextOrKeepExistingOne() {
        // Nested attaches reuse the registered parent's map instead of replacing it, so values
        // cached by outer code stay visible.
        if(hasContext()) return new ChildContextContainer(currentContext.get());

        final var context = new ParentContextContainer();
        currentContext.set(context);
        return context;
    }

    private static boolean hasContext() {
        return currentContext.get() != null;
    }

    private static void clearContext() {
        currentContext.remove();
    }

    public interface EnrichedBlueprintVersionContextContainer extends AutoCloseable {
        void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion);

        @Nullable EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId);

        @Override
        void close();
    }

    private static class ParentContextContainer implements EnrichedBlueprintVersionContextContainer {

        public final Map<BlueprintVersionId, EnrichedBlueprintVersion> enrichedBlueprintVersionsCacheMap = new HashMap<>();

        @Override
        public void close() {
            // Clears only the current thread's value, so the next attach on this thread builds a
            // new empty map.
            EnrichedBlueprintVersionContext.clearContext();
        }

        @Override
        public void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion) {
            // The key is taken from the blueprint version inside the value, and an entry with an
            // equal id overwrites the previous one.
            enrichedBlueprintVersionsCacheMap.put(enrichedBlueprintVersion.blueprintVersion.id, enrichedBlueprintVersion);
        }

        @Override
        public @Nullable EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId) {
            // Matching follows the HashMap's use of BlueprintVersionId equality. A miss returns
            // null.
            return enrichedBlueprintVersionsCacheMap.get(blueprintVersionId);
        }

    }

    private static class ChildContextContainer implements EnrichedBlueprintVersionContextContainer {

        private final ParentContextContainer parentContextContainer;

        private ChildContextContainer(ParentContextContainer parentContextContainer) {
            this.parentContextContainer = parentContextContainer;
        }

        @Override
        public void addEnrichedBlueprintVersion(EnrichedBlueprintVersion enrichedBlueprintVersion) {
            parentContextContainer.addEnrichedBlueprintVersion(enrichedBlueprintVersion);
        }

        @Override
        public @Nullable EnrichedBlueprintVersion getEnrichedBlueprintVersion(BlueprintVersionId blueprintVersionId) {
            return parentContextContainer.getEnrichedBlueprintVersion(blueprintVersionId);
        }

        @Override
        public void close() {
            /* Do nothing because it's a child */
        }
    }
}
