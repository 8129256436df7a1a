package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.google.gson.JsonObject;

/**
 * Each provider handles one DKUVaultType and is typed by its own definition subclass.
 */
public interface DKUVaultProvider<T extends DKUVaultDefinition> {

    DKUVaultType getType();

    void validateVaultDefinition(T dkuVaultDefinition);

    void validateSecretBinding(T dkuVaultDefinition, DKUSecret dkuSecret);

    ResolvedSecretResult resolveSecret(T dkuVaultDefinition, DKUSecret dkuSecret, ProxySettings proxySettings) throws Exception;

    SecretTestResult testSecret(T dkuVaultDefinition, DKUSecret dkuSecret, ProxySettings proxySettings) throws Exception;

    /**
     * By default, each call returns a new ProxySettings.
     */
    default ProxySettings getProxySettings() {
        return new ProxySettings();
    }

    /**
     * For a vault definition received from the client-side (or for a sanitized vault definition received from the client-side),
     * encrypt sensitive fields and make sure, they cannot later be accessed in clear.
     */
    default void encryptSensitiveFields(T dkuVaultDefinition, DKUSecretAccessCtx secretAccessCtx) {

    }

    /**
     * The default adds nothing to the audit details.
     */
    default void enrichAuditDetails(T dkuVaultDefinition, JsonObject auditDetails) {

    }
}
