/*
 * Lists the two GCP authentication modes, each returned by one auth config's getType.
 */
package com.daltetra.dip.secretmanager;

public enum GCPSecretManagerAuthMode {
    ENVIRONMENT,
    KEYPAIR
}
