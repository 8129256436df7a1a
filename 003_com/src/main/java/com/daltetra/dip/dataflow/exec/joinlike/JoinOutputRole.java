/*
 * Lists the output roles of a join recipe, each with the string name used in the recipe settings.
 * It converts between those names and the roles, and tells whether a role fits a given join type.
 */
package com.daltetra.dip.dataflow.exec.joinlike;

import java.util.Arrays;
import java.util.stream.Collectors;

public enum JoinOutputRole {
    MAIN("main"),
    UNMATCHED_ROWS_LEFT("unmatchedLeft"),
    UNMATCHED_ROWS_RIGHT("unmatchedRight");

    public final String name;

    JoinOutputRole(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Matching is exact and case-sensitive. An unknown name throws, and the message lists every
     * valid name.
     */
    public static JoinOutputRole fromString(String str) {
        for (JoinOutputRole role : JoinOutputRole.values()) {
            if (role.name.equals(str)) {
                return role;
            }
        }
        throw new IllegalArgumentException("Recipe has output roles '" + Arrays.stream(JoinOutputRole.values()).map(r -> r.name).collect(Collectors.joining("', '")) + "', got: '" + str + "'");
    }

    /**
     * For example, a LEFT join allows MAIN and UNMATCHED_ROWS_RIGHT, while FULL, CROSS, the ANTI
     * types and ADVANCED allow only MAIN.
     */
    public boolean isCompatibleWithJoinType(JoinType type) {
        switch (this) {
            case MAIN:
                return true;
            case UNMATCHED_ROWS_LEFT:
                return type == JoinType.INNER || type == JoinType.RIGHT;
            case UNMATCHED_ROWS_RIGHT:
                return type == JoinType.INNER || type == JoinType.LEFT;
        }
        // Reached only if a role is added to the enum without a case here.
        throw new IllegalStateException("Unknown join output role");
    }
}
