/*
 * Lists the two secret kinds, LOCAL and VAULT.
 */
package com.daltetra.dip.secretmanager;

public enum DKUSecretType {
    LOCAL,
    VAULT
}
