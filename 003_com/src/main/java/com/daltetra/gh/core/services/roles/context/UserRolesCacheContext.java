/*
 * Keeps a per-thread cache of role sets so repeated role lookups within one unit of work can reuse
 * earlier results. Roles are cached under four keys: a blueprint ID, a BlueprintVersionId, an
 * artifact ID, and a BlueprintVersionId for deleted artifacts. A caller attaches a container with
 * attachNewContext and later removes it with clearContext or by closing the container, for example
 * with try-with-resources. While no container is attached, the add methods do nothing and the get
 * methods return null, so callers fall back to computing roles themselves.
 */
package com.daltetra.gh.core.services.roles.context;

import com.daltetra.gh.core.models.blueprints.BlueprintVersionId;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class UserRolesCacheContext {

    /**
     * Each thread sees only its own container, so caches filled on one thread are never visible to
     * another.
     */
    private static final ThreadLocal<ContextContainer> currentContext = new ThreadLocal<>();

    public static boolean hasContext() {
        return currentContext.get() != null;
    }

    public static ContextContainer attachNewContext() {
        // Attaching is not nested: a second attach on the same thread fails until the first
        // context is cleared.
        if (hasContext()) {
            throw new IllegalStateException("Context already exists");
        }
        ContextContainer context = new ContextContainer();
        currentContext.set(context);
        return context;
    }

    public static void clearContext() {
        // Calling this when nothing is attached leaves the thread without a context and raises no
        // error.
        currentContext.remove();
    }

    public static void addBlueprintLevelRoles(String blueprintId, Set<String> roles) {
        if (hasContext()) {
            // The roles are copied into a new HashSet, so later changes to the caller's set do not
            // reach the cache. A repeated add for the same key replaces the earlier entry.
            currentContext.get().blueprintsRoles.put(blueprintId, new HashSet<>(roles));
        }
    }

    public static Set<String> getBlueprintLevelRolesOrNull(String blueprintId) {
        if (hasContext()) {
            // Returns the cached set itself, not a copy. Null means either that no context is
            // attached or that this blueprint has no entry yet.
            return currentContext.get().blueprintsRoles.get(blueprintId);
        }
        return null;
    }

    public static void addBlueprintVersionLevelRoles(BlueprintVersionId blueprintVersionId, Set<String> roles) {
        if (hasContext()) {
            currentContext.get().blueprintVersionsRoles.put(blueprintVersionId, new HashSet<>(roles));
        }
    }

    public static Set<String> getBlueprintVersionLevelRolesOrNull(BlueprintVersionId blueprintVersionId) {
        if (hasContext()) {
            return currentContext.get().blueprintVersionsRoles.get(blueprintVersionId);
        }
        return null;
    }

    public static void addArtifactExistingLevelRoles(String artifactId, Set<String> roles) {
        if (hasContext()) {
            currentContext.get().artifactsExistingRoles.put(artifactId, new HashSet<>(roles));
        }
    }

    public static Set<String> getArtifactExistingLevelRolesOrNull(String artifactId) {
        if (hasContext()) {
            return currentContext.get().artifactsExistingRoles.get(artifactId);
        }
        return null;
    }

    /**
     * This cache is keyed by BlueprintVersionId, not by an artifact ID, unlike the
     * existing-artifact cache above.
     */
    public static void addArtifactDeletedLevelRoles(BlueprintVersionId blueprintVersionId, Set<String> roles) {
        if (hasContext()) {
            currentContext.get().artifactsDeletedRoles.put(blueprintVersionId, new HashSet<>(roles));
        }
    }

    public static Set<String> getArtifactDeletedLevelRolesOrNull(BlueprintVersionId blueprintVersionId) {
        if (hasContext()) {
            return currentContext.get().artifactsDeletedRoles.get(blueprintVersionId);
        }
        return null;
    }

    /**
     * Holds the four maps for one thread. Callers reach them through the static methods of the
     * outer class.
     */
    public static class ContextContainer implements AutoCloseable {

        public Map<String, Set<String>> blueprintsRoles = new HashMap<>();
        public Map<BlueprintVersionId, Set<String>> blueprintVersionsRoles = new HashMap<>();
        public Map<String, Set<String>> artifactsExistingRoles = new HashMap<>();
        public Map<BlueprintVersionId, Set<String>> artifactsDeletedRoles = new HashMap<>();

        @Override
        public void close() {
            // Clears whatever context is attached to the calling thread, not necessarily this
            // instance, so the container should be closed on the thread that attached it.
            UserRolesCacheContext.clearContext();
        }
    }
}
