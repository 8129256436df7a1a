/*
 * Lists the four ways the Azure Key Vault configs can authenticate.
 */
package com.daltetra.dip.secretmanager;

public enum AzureKeyVaultAuthMode {
    ENVIRONMENT,
    MANAGED_IDENTITY,
    CLIENT_SECRET,
    CLIENT_CERTIFICATE
}
