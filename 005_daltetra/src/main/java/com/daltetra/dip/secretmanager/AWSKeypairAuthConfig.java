/*
 * Auth mode that uses a static AWS access key pair, optionally with a session token. validate
 * requires the access key and the secret key. buildCredentialsProvider decrypts both secrets once
 * and wraps them in a fixed provider, choosing session credentials only when a token is present.
 * The secret key and token are the sensitive values: they live in SecretString fields, are emptied
 * by clearSensitiveValues, and are refilled from the stored config when left blank under an
 * unchanged access key.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;

import org.apache.commons.lang3.StringUtils;

public class AWSKeypairAuthConfig extends AWSSecretsManagerVaultAuthConfig {
    /**
     * Not treated as sensitive. It is never cleared, and it decides whether the stored secrets may
     * be reused.
     */
    private String accessKey;
    private SecretString secretKey;
    private SecretString sessionToken;

    @Override
    public AWSSecretsManagerAuthMode getType() {
        return AWSSecretsManagerAuthMode.KEYPAIR;
    }

    @Override
    public void validate() {
        // The secret key is checked through its getter, so a null or empty SecretString counts as
        // missing. The session token is optional.
        if (StringUtils.isBlank(accessKey) || StringUtils.isBlank(getSecretKey())) {
            throw new IllegalArgumentException("AWS KEYPAIR auth requires both accessKey and secretKey");
        }
    }

    @Override
    public AwsCredentialsProvider buildCredentialsProvider(
            AWSClientBrokerService awsClientBrokerService,
            PasswordEncryptionService passwordEncryptionService,
            ProxySettings proxySettings,
            String regionOrEndpoint,
            String credentialsIdentity) {
        // Decryption happens once, here, so the returned provider holds clear values fixed at
        // build time. Unlike the IAM role mode, later edits to this config need a new provider to
        // take effect.
        String secretKey = passwordEncryptionService.ensureDecryptedWithConfigKey(getSecretKey());
        String sessionToken = passwordEncryptionService.ensureDecryptedWithConfigKey(getSessionToken());

        // Example: token null or blank gives basic credentials from access key and secret key; a
        // non-blank token gives session credentials carrying all three values.
        if (StringUtils.isBlank(sessionToken)) {
            return StaticCredentialsProvider.create(AwsBasicCredentials.create(getAccessKey(), secretKey));
        }

        return StaticCredentialsProvider.create(AwsSessionCredentials.create(getAccessKey(), secretKey, sessionToken));
    }

    @Override
    protected void reuseStoredSensitiveValuesFromSameType(AWSSecretsManagerVaultAuthConfig originalAuthConfig) {
        // The cast relies on the base class calling this only when both configs report KEYPAIR.
        AWSKeypairAuthConfig originalKeypairAuthConfig = (AWSKeypairAuthConfig) originalAuthConfig;
        // Each secret is reused on its own: a blank field keeps the stored value and a non-blank
        // one replaces it. A changed accessKey stops reuse, since the stored secrets belong to the
        // old key.
        if (!StringUtils.equals(getAccessKey(), originalKeypairAuthConfig.getAccessKey())) {
            return;
        }
        // Example: same access key, blank secret key, new token. The secret key comes from the
        // stored config while the new token is kept.
        if (StringUtils.isBlank(getSecretKey())) {
            setSecretKey(originalKeypairAuthConfig.getSecretKey());
        }
        if (StringUtils.isBlank(getSessionToken())) {
            setSessionToken(originalKeypairAuthConfig.getSessionToken());
        }
    }

    @Override
    public void clearSensitiveValues() {
        // After clearing, both getters read as blank, so validate fails until the values are
        // entered again or reused.
        setSecretKey("");
        setSessionToken("");
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return SecretString.getSecretOrNull(secretKey);
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = SecretString.buildOrNull(secretKey);
    }

    public String getSessionToken() {
        return SecretString.getSecretOrNull(sessionToken);
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = SecretString.buildOrNull(sessionToken);
    }
}
