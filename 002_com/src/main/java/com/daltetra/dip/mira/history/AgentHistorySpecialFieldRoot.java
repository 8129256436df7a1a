/*
 * Lists the top-level field-path tokens that get special handling, each with an optional history
 * category. fromPathToken maps a path token to its root through an exact, case-sensitive match and
 * returns null when none matches.
 */
package com.daltetra.dip.mira.history;

import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldCategory;

import javax.annotation.Nullable;

enum AgentHistorySpecialFieldRoot {
    CUSTOM_FIELDS("customFields", AgentHistoryFieldCategory.CUSTOM_FIELDS),
    MAIL_NOTIFICATION("mailNotification", null),
    DYNAMIC_FIELDS("dynamicFields", AgentHistoryFieldCategory.DYNAMIC_FIELDS),
    PERMISSIONS("permissions", null),
    PLATFORM_DECLARED_CONFIGURATION("platformDeclaredConfiguration", AgentHistoryFieldCategory.PROVIDER_METADATA),
    STATE("state", null),
    TAGS("tags", null);

    private final String pathToken;
    /**
     * Null for roots that carry no fixed category.
     */
    private final @Nullable AgentHistoryFieldCategory category;

    AgentHistorySpecialFieldRoot(String pathToken, @Nullable AgentHistoryFieldCategory category) {
        this.pathToken = pathToken;
        this.category = category;
    }

    /**
     * Scans the roots in declaration order and returns the first match. All tokens are distinct,
     * so at most one root can match.
     */
    static @Nullable AgentHistorySpecialFieldRoot fromPathToken(String pathToken) {
        for (AgentHistorySpecialFieldRoot fieldRoot : values()) {
            if (fieldRoot.matches(pathToken)) {
                return fieldRoot;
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
