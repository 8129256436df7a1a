/*
 * Names the top-level path tokens that history treats specially and, for some, the field category
 * they map to. fromPathToken scans the constants in declaration order and returns the first exact,
 * case-sensitive match, or null when none matches or the token is null.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldCategory;

import javax.annotation.Nullable;

enum AgentHistorySpecialFieldRoot {
    CUSTOM_FIELDS("customFields", AgentHistoryFieldCategory.CUSTOM_FIELDS),
    DYNAMIC_FIELDS("dynamicFields", AgentHistoryFieldCategory.DYNAMIC_FIELDS),
    /**
     * Permissions, state and tags carry no category, so category() returns null for them.
     */
    PERMISSIONS("permissions", null),
    PLATFORM_DECLARED_CONFIGURATION("platformDeclaredConfiguration", AgentHistoryFieldCategory.PROVIDER_METADATA),
    STATE("state", null),
    TAGS("tags", null);

    private final String pathToken;
    private final @Nullable AgentHistoryFieldCategory category;

    AgentHistorySpecialFieldRoot(String pathToken, @Nullable AgentHistoryFieldCategory category) {
        this.pathToken = pathToken;
        this.category = category;
    }

    static @Nullable AgentHistorySpecialFieldRoot fromPathToken(String pathToken) {
        for (AgentHistorySpecialFieldRoot root : values()) {
            if (root.matches(pathToken)) {
                return root;
            }
        }
        return null;
    }

    boolean matches(String pathToken) {
        return this.pathToken.equals(pathToken);
    }

    @Nullable AgentHistoryFieldCategory category() {
        return category;
    }
}
