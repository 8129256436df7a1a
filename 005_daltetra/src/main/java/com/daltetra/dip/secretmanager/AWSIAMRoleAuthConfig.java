/*
 * Auth mode that reaches Secrets Manager by assuming an IAM role. validate requires only a role
 * ARN. buildCredentialsProvider returns a lazy provider that decrypts the external ID and calls
 * the assume-role helper with the vault identity, duration, STS endpoint and proxy settings. The
 * external ID is the single sensitive value: it is held in a SecretString, emptied by
 * clearSensitiveValues, and restored from the stored config when left blank for the same role and
 * STS endpoint.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSAssumeRoleHelper;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

import org.apache.commons.lang3.StringUtils;

public class AWSIAMRoleAuthConfig extends AWSSecretsManagerVaultAuthConfig {
    private String roleArn;
    /**
     * Kept as a SecretString, converted to and from a plain string only through getSecretOrNull
     * and buildOrNull in the accessors below.
     */
    private SecretString externalId;
    /**
     * Optional; handed to the assume-role helper as is, null included, and not checked by
     * validate.
     */
    private Integer durationSeconds;
    /**
     * Optional, and part of the reuse key together with roleArn, so changing it drops the stored
     * external ID.
     */
    private String stsEndpoint;

    @Override
    public AWSSecretsManagerAuthMode getType() {
        return AWSSecretsManagerAuthMode.IAM_ROLE;
    }

    @Override
    public void validate() {
        if (StringUtils.isBlank(roleArn)) {
            throw new IllegalArgumentException("AWS IAM_ROLE auth requires roleArn");
        }
    }

    @Override
    public AwsCredentialsProvider buildCredentialsProvider(
            AWSClientBrokerService awsClientBrokerService,
            PasswordEncryptionService passwordEncryptionService,
            ProxySettings proxySettings,
            String regionOrEndpoint,
            String credentialsIdentity) {
        // The lambda body runs on every resolveCredentials call, so decryption and the helper call
        // happen when the SDK asks for credentials rather than when the client is built. A wrong
        // role or external ID therefore fails at request time.
        return () -> {
            // The stored external ID may be encrypted by the provider's encryptSensitiveFields, so
            // the clear value is recovered here before it is passed on.
            String clearExternalId = passwordEncryptionService.ensureDecryptedWithConfigKey(getExternalId());
            AWSAssumeRoleHelper.AssumedRoleCredential assumedCredential = AWSAssumeRoleHelper.getCredentialForAssumeRoleForVault(
                    awsClientBrokerService,
                    credentialsIdentity,
                    getRoleArn(),
                    clearExternalId,
                    getDurationSeconds(),
                    getStsEndpoint(),
                    proxySettings);
            return assumedCredential.toAWSCredentials();
        };
    }

    @Override
    protected void reuseStoredSensitiveValuesFromSameType(AWSSecretsManagerVaultAuthConfig originalAuthConfig) {
        // The cast relies on the base class calling this only after both configs report the same
        // getType, here IAM_ROLE.
        AWSIAMRoleAuthConfig originalIamRoleAuthConfig = (AWSIAMRoleAuthConfig) originalAuthConfig;
        // Stored external ID is only reused for the same roleArn and STS endpoint
        if (StringUtils.isBlank(getExternalId())
                && StringUtils.equals(getRoleArn(), originalIamRoleAuthConfig.getRoleArn())
                && StringUtils.equals(getStsEndpoint(), originalIamRoleAuthConfig.getStsEndpoint())) {
            setExternalId(originalIamRoleAuthConfig.getExternalId());
        }
    }

    @Override
    public void clearSensitiveValues() {
        // Whether the SecretString ends up null or empty, getExternalId then reads as blank. An
        // unchanged role and endpoint will therefore pick the stored ID back up on reuse.
        setExternalId("");
    }

    public String getRoleArn() {
        return roleArn;
    }

    public void setRoleArn(String roleArn) {
        this.roleArn = roleArn;
    }

    public String getExternalId() {
        return SecretString.getSecretOrNull(externalId);
    }

    public void setExternalId(String externalId) {
        this.externalId = SecretString.buildOrNull(externalId);
    }

    public Integer getDurationSeconds() {
        return durationSeconds;
    }

    public void setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
    }

    public String getStsEndpoint() {
        return stsEndpoint;
    }

    public void setStsEndpoint(String stsEndpoint) {
        this.stsEndpoint = stsEndpoint;
    }
}
