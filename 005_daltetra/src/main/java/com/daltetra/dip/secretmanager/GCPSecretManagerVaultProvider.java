/*
 * Secret Manager implementation of DKUVaultProvider, left abstract here. Validation checks only
 * local fields. Resolving and testing both fetch the secret through
 * GCPSecretManagerSecretResolver, and encryption of sensitive fields is delegated to the vault's
 * auth config together with the injected PasswordEncryptionService.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dss.shadelibgcp.com.google.cloud.secretmanager.v1.AccessSecretVersionResponse;
import com.google.gson.JsonObject;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class GCPSecretManagerVaultProvider implements DKUVaultProvider<GCPSecretManagerVaultDefinition> {

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Override
    public DKUVaultType getType() {
        return DKUVaultType.GCP_SECRET_MANAGER;
    }

    @Override
    public void validateVaultDefinition(GCPSecretManagerVaultDefinition vault) {
        // Checks the project id here and leaves mode-specific checks to the auth config's validate
        // method.
        if (vault == null) {
            throw new IllegalArgumentException("Vault is mandatory");
        }
        if (StringUtils.isBlank(vault.getProjectId())) {
            throw new IllegalArgumentException("GCP Secret Manager vault requires projectId");
        }
        vault.getAuthConfig().validate();
    }

    @Override
    public void validateSecretBinding(GCPSecretManagerVaultDefinition vault, DKUSecret secret) {
        // The vault argument is not consulted; a secret only needs a non-blank remote reference,
        // which becomes the secret id in the resource name.
        if (secret == null) {
            throw new IllegalArgumentException("Secret is mandatory");
        }
        if (StringUtils.isBlank(secret.getRemoteSecretRef())) {
            throw new IllegalArgumentException("VAULT secret requires remoteSecretRef");
        }
    }

    @Override
    public ResolvedSecretResult resolveSecret(GCPSecretManagerVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        AccessSecretVersionResponse response = GCPSecretManagerSecretResolver.getSecret(vault, secret, proxySettings);
        // A missing payload becomes an empty string, so callers always get a non-null value; the
        // version can still be null when the response name is blank.
        return new ResolvedSecretResult(
            Objects.requireNonNullElse(
                GCPSecretManagerSecretResolver.extractSecretValue(response),
                ""
            ),
            GCPSecretManagerSecretResolver.extractSecretVersion(response)
        );
    }

    @Override
    public SecretTestResult testSecret(GCPSecretManagerVaultDefinition vault, DKUSecret secret, ProxySettings proxySettings) throws NotFoundException {
        AccessSecretVersionResponse response = GCPSecretManagerSecretResolver.getSecret(vault, secret, proxySettings);
        // The secret is fully fetched to prove access, but only its version id is kept, so the
        // value is not returned from this method.
        return new SecretTestResult(GCPSecretManagerSecretResolver.extractSecretVersion(response));
    }

    @Override
    public void encryptSensitiveFields(GCPSecretManagerVaultDefinition vault, DKUSecretAccessCtx secretAccessCtx) {
        vault.getAuthConfig().encryptSensitiveFields(passwordEncryptionService, secretAccessCtx);
    }

    @Override
    public void enrichAuditDetails(GCPSecretManagerVaultDefinition vault, JsonObject vaultDetails) {
        // Only the project id goes into the audit details; a blank id is left out, and no
        // credential or secret data is added.
        if (StringUtils.isNotBlank(vault.getProjectId())) {
            vaultDetails.addProperty("projectId", vault.getProjectId());
        }
    }

}
