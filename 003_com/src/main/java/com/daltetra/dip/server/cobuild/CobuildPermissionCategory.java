package com.daltetra.dip.server.cobuild;

/**
 * The fine-grained Cobuild permission categories that can be granted to users.
 * The effective categories of a user are resolved by {@link CobuildPermissionsService}.
 */
public enum CobuildPermissionCategory {
    /**
     * EnumSet iterates these constants in declaration order.
     */
    AIML,
    CODE,
    SQL
}
