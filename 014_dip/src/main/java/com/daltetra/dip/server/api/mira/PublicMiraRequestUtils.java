/*
 * Payload types for public request conflicts: a generic conflict with code, message, current
 * revision and typed details, plus a details type listing agents.
 */
package com.daltetra.dip.server.api.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;

import java.util.List;

public final class PublicMiraRequestUtils {

    private PublicMiraRequestUtils() {
    }

    public static @PartOfPublicAPI class AgentReferencesConflictDetails {
        public List<String> agents;
    }

    public static @PartOfPublicAPI class Conflict<T> {
        public String code;
        public String message;
        public String currentRevision;
        public T details;
    }
}
