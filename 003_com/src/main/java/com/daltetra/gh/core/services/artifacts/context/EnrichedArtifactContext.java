/*
 * Keeps a per-thread cache of enriched artifacts, keyed by artifact id, that nested callers on one
 * thread can share. The first call to attachNewContextOrKeepExistingOne on a thread creates a
 * parent container and registers it in the thread-local. Later calls, while that parent is still
 * registered, get child containers that read and write the same parent map. Only closing the
 * parent removes it from the thread, so the outermost caller must close what it opened. Otherwise
 * the cache stays attached to the thread, and later callers on it keep reusing that cache.
 */
package com.daltetra.gh.core.services.artifacts.context;

import com.daltetra.gh.core.models.enriched.EnrichedArtifact;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class EnrichedArtifactContext {

    /**
     * Holds only the parent container, and each thread sees its own, so artifacts cached on one
     * thread are never visible to another.
     */
    private static final ThreadLocal<ParentContextContainer> currentContext = new ThreadLocal<>();

    public static EnrichedArtifactContextContainer attachNewContextOrKeepExistingOne() {
        // A child wraps the already registered parent, so nested code shares its cache, and
        // closing the child leaves that cache in place.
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

    public interface EnrichedArtifactContextContainer extends AutoCloseable {
        void addEnrichedArtifact(EnrichedArtifact enrichedArtifact);

        @Nullable EnrichedArtifact getEnrichedArtifact(String artifactId);

        @Override
        void close();
    }

    private static class ParentContextContainer implements EnrichedArtifactContextContainer {

        public final Map<String, EnrichedArtifact> enrichedArtifactsCacheMap = new HashMap<>();

        @Override
        public void close() {
            // Removes the calling thread's entry, so the next attach on that thread starts with a
            // fresh, empty parent.
            EnrichedArtifactContext.clearContext();
        }

        @Override
        public void addEnrichedArtifact(EnrichedArtifact enrichedArtifact) {
            // Keyed by artifact.id, so adding a second artifact with the same id replaces the
            // earlier entry.
            enrichedArtifactsCacheMap.put(enrichedArtifact.artifact.id, enrichedArtifact);
        }

        @Override
        public @Nullable EnrichedArtifact getEnrichedArtifact(String artifactId) {
            // Returns null when nothing has been cached under that id.
            return enrichedArtifactsCacheMap.get(artifactId);
        }

    }

    private static class ChildContextContainer implements EnrichedArtifactContextContainer {

        private final ParentContextContainer parentContextContainer;

        private ChildContextContainer(ParentContextContainer parentContextContainer) {
            this.parentContextContainer = parentContextContainer;
        }

        @Override
        public void addEnrichedArtifact(EnrichedArtifact enrichedArtifact) {
            parentContextContainer.addEnrichedArtifact(enrichedArtifact);
        }

        @Override
        public @Nullable EnrichedArtifact getEnrichedArtifact(String artifactId) {
            return parentContextContainer.getEnrichedArtifact(artifactId);
        }

        @Override
        public void close() {
            /* Do nothing because it's a child */
        }
    }
}
