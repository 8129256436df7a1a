package com.daltetra.dip.secretmanager;

/**
 * Ordered from weakest to strongest. In DKUSecretsPermissionService each privilege is also granted
 * by every stronger flag.
 */
public enum DKUSecretPrivilegeType {
    /** Allows to "use" a secret
     * meaning checking if a secret exists
     * but not getting its value. */
    ACCESS,
    /** Allows reading the value. */
    READ,
    WRITE,
    ADMIN
}
