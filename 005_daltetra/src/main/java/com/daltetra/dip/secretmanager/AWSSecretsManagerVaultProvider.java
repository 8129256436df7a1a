/*
 * Vault provider that validates AWS Secrets Manager vault definitions and secret bindings,
 * encrypts the auth config's sensitive fields and reads secrets. resolveSecret and testSecret
 * share one private path. That path builds a Secrets Manager client from the vault's region or
 * endpoint, the proxy settings and the auth mode's credentials provider, makes one GetSecretValue
 * call and then closes the client. A missing remote secret becomes NotFoundException, while other
 * SDK errors propagate unchanged. The broker and encryption services are field-injected by Spring
 * and stay null when the class is used outside a Spring context.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.awscore.client.builder.AwsClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.SecretsManagerClientBuilder;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;
import com.google.gson.JsonObject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AWSSecretsManagerVaultProvider
        implements DKUVaultProvider<AWSSecretsManagerVaultDefinition> {

    @Autowired
    private AWSClientBrokerService awsClientBrokerService;

    @Autowired
    private PasswordEncryptionService passwordEncryptionService;

    @Override
    public DKUVaultType getType() {
        return DKUVaultType.AWS_SECRETS_MANAGER;
    }

    @Override
    public void validateVaultDefinition(AWSSecretsManagerVaultDefinition vault) {
        if (vault == null) {
            throw new IllegalArgumentException("Vault is mandatory");
        }
        // The region or endpoint is checked before the auth config, so a vault missing both
        // reports the region first. Mode-specific gaps throw from the auth config's own validate.
        if (StringUtils.isBlank(vault.getRegionOrEndpoint())) {
            throw new IllegalArgumentException("AWS Secrets Manager vault requires regionOrEndpoint");
        }
        vault.getAuthConfig().validate();
    }

    @Override
    public void validateSecretBinding(AWSSecretsManagerVaultDefinition vault, DKUSecret secret) {
        // Only the binding is checked here; the vault argument is not used.
        if (secret == null) {
            throw new IllegalArgumentException("Secret is mandatory");
        }
        if (StringUtils.isBlank(secret.getRemoteSecretRef())) {
            throw new IllegalArgumentException("VAULT secret requires remoteSecretRef");
        }
    }

    @Override
    public ResolvedSecretResult resolveSecret(
            AWSSecretsManagerVaultDefinition vault,
            DKUSecret secret,
            ProxySettings proxySettings) throws NotFoundException {
        GetSecretValueResponse response = getSecretValue(vault, secret, proxySettings);
        // A secret stored only as binary has no SecretString, so it is rejected rather than
        // returned as a null value.
        if (response.secretString() == null) {
            throw new IllegalArgumentException("Only AWS Secrets Manager SecretString payloads are supported");
        }
        // The version ID identifies the version actually read, whether or not the binding pinned
        // one.
        return new ResolvedSecretResult(response.secretString(), response.versionId());
    }

    @Override
    public SecretTestResult testSecret(
            AWSSecretsManagerVaultDefinition vault,
            DKUSecret secret,
            ProxySettings proxySettings) throws NotFoundException {
        // Reads the secret exactly as resolveSecret does but returns only its version, and it does
        // not reject binary-only payloads.
        GetSecretValueResponse response = getSecretValue(vault, secret, proxySettings);
        return new SecretTestResult(response.versionId());
    }

    @Override
    public void encryptSensitiveFields(
            AWSSecretsManagerVaultDefinition vault,
            DKUSecretAccessCtx secretAccessCtx) {
        // Only KEYPAIR and IAM_ROLE carry secrets; the environment mode falls through with nothing
        // to encrypt.
        AWSSecretsManagerVaultAuthConfig authConfig = vault.getAuthConfig();
        if (authConfig instanceof AWSKeypairAuthConfig keypairAuthConfig) {
            // Each value is wrapped in a SecretString, passed with the access context to
            // encryptIfNotEncryptedOrEmpty, then unwrapped and stored back through the setter,
            // which wraps it again.
            keypairAuthConfig.setSecretKey(SecretString.getSecretOrNull(
                    passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                            secretAccessCtx,
                            SecretString.buildOrNull(keypairAuthConfig.getSecretKey()))));
            keypairAuthConfig.setSessionToken(SecretString.getSecretOrNull(
                    passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                            secretAccessCtx,
                            SecretString.buildOrNull(keypairAuthConfig.getSessionToken()))));
        } else if (authConfig instanceof AWSIAMRoleAuthConfig iamRoleAuthConfig) {
            iamRoleAuthConfig.setExternalId(SecretString.getSecretOrNull(
                    passwordEncryptionService.encryptIfNotEncryptedOrEmpty(
                            secretAccessCtx,
                            SecretString.buildOrNull(iamRoleAuthConfig.getExternalId()))));
        }
    }

    @Override
    public void enrichAuditDetails(AWSSecretsManagerVaultDefinition vault, JsonObject vaultDetails) {
        // Only the region or endpoint is added to audit details; no auth field is written.
        if (StringUtils.isNotBlank(vault.getRegionOrEndpoint())) {
            vaultDetails.addProperty("regionOrEndpoint", vault.getRegionOrEndpoint());
        }
    }

    private GetSecretValueResponse getSecretValue(
            AWSSecretsManagerVaultDefinition vault,
            DKUSecret secret,
            ProxySettings proxySettings) throws NotFoundException {
        // The builder is filled in this order before build(): the broker-made builder, the
        // proxy-aware HTTP client, credentials from the auth mode, then the region or endpoint.
        SecretsManagerClientBuilder builder = awsClientBrokerService.createSecretsManagerClientBuilder();
        builder.httpClientBuilder(awsClientBrokerService.getHttpClientBuilder(proxySettings));
        // vault.getId() is passed as the credentials identity. Of the AWS modes shown, only
        // IAM_ROLE uses it, handing it to the assume-role helper.
        builder.credentialsProvider(vault.getAuthConfig().buildCredentialsProvider(awsClientBrokerService, passwordEncryptionService, proxySettings, vault.getRegionOrEndpoint(), vault.getId()));
        AWSClientBrokerService.setRegionOrEndpoint(vault.getRegionOrEndpoint(), (AwsClientBuilder<?, ?>) builder);

        // try-with-resources closes the client after the single call, so every resolve or test
        // builds a fresh client.
        try (SecretsManagerClient client = builder.build()) {
            GetSecretValueRequest.Builder requestBuilder = GetSecretValueRequest.builder()
                    .secretId(secret.getRemoteSecretRef());
            // With a blank version no versionId is sent, and Secrets Manager returns the current
            // version of the secret.
            if (StringUtils.isNotBlank(secret.getRemoteSecretVersion())) {
                requestBuilder.versionId(secret.getRemoteSecretVersion());
            }
            return client.getSecretValue(requestBuilder.build());
        } catch (ResourceNotFoundException e) {
            // Only ResourceNotFoundException is translated. Any other SDK exception, including
            // ones thrown by the credentials provider, escapes as thrown.
            throw new NotFoundException(e.getMessage(), e);
        }
    }

}
