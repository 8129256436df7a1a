/*
 * Auth mode that takes AWS credentials from the SDK's default provider chain instead of stored
 * fields. It therefore has nothing to validate, reuse or clear, and buildCredentialsProvider
 * ignores every argument it receives.
 */
package com.daltetra.dip.secretmanager;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;

public class AWSEnvironmentAuthConfig extends AWSSecretsManagerVaultAuthConfig {
    @Override
    public AWSSecretsManagerAuthMode getType() {
        return AWSSecretsManagerAuthMode.ENVIRONMENT;
    }

    @Override
    public void validate() {
        // No mandatory sub-fields.
    }

    @Override
    public AwsCredentialsProvider buildCredentialsProvider(
            AWSClientBrokerService awsClientBrokerService,
            PasswordEncryptionService passwordEncryptionService,
            ProxySettings proxySettings,
            String regionOrEndpoint,
            String credentialsIdentity) {
        // A new default chain provider is built on each call. It looks up credentials (environment
        // variables, system properties, profile files, container or instance metadata) only when
        // the SDK first resolves them, so a missing credential shows up at request time.
        return DefaultCredentialsProvider.builder().build();
    }
}
