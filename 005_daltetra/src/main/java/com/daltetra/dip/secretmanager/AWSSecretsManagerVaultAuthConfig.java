package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;

/**
 * The JSON "type" value selects the subclass. Each name must match what that subclass returns from
 * getType().
 */
@PolyJSON({
        @Mapping(value = AWSEnvironmentAuthConfig.class, type = "ENVIRONMENT"),
        @Mapping(value = AWSIAMRoleAuthConfig.class, type = "IAM_ROLE"),
        @Mapping(value = AWSKeypairAuthConfig.class, type = "KEYPAIR")
})
public abstract class AWSSecretsManagerVaultAuthConfig {

    // Final so the type check cannot be bypassed. Values from a config of another mode are never
    // copied, and the casts in the subclass overrides rely on this.
    final void reuseStoredSensitiveValuesFrom(AWSSecretsManagerVaultAuthConfig originalAuthConfig) {
        // Reuse stored sensitive values only when the auth mode is unchanged
        if (this.getType() == originalAuthConfig.getType()) {
            reuseStoredSensitiveValuesFromSameType(originalAuthConfig);
        }
    }

    protected void reuseStoredSensitiveValuesFromSameType(AWSSecretsManagerVaultAuthConfig originalAuthConfig) {
        // If needed, will be overridden in subclass to reuse any sensitive value stored in the system
    }

    public void clearSensitiveValues() {
        // If needed, will be overridden in subclass to clear any sensitive value stored in the object instance
    }

    public abstract AWSSecretsManagerAuthMode getType();

    public abstract void validate();

    // regionOrEndpoint and credentialsIdentity are supplied for modes that need them; not every
    // mode reads them.
    public abstract AwsCredentialsProvider buildCredentialsProvider(
            AWSClientBrokerService awsClientBrokerService,
            PasswordEncryptionService passwordEncryptionService,
            ProxySettings proxySettings,
            String regionOrEndpoint,
            String credentialsIdentity);
}
