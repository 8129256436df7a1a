/*
 * Lists the three vault back ends a vault definition can target.
 */
package com.daltetra.dip.secretmanager;

public enum DKUVaultType {
    AWS_SECRETS_MANAGER,
    AZURE_KEY_VAULT,
    GCP_SECRET_MANAGER
}
