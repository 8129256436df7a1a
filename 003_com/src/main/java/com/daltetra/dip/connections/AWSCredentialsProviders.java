/*
 * Supplies AWS credential providers that hand out one cached connection credential and replace it
 * when it is within a minute of expiring. The first provider keeps an auth context and a
 * connection and re-resolves credentials in-process through the DSS connection. The two Hadoop
 * providers are built from fs.s3a.* Hadoop Configuration keys or from a plain property map, and
 * refresh by calling a remote endpoint described by a parsed fetch-info JSON. An expirationTime of
 * zero or less turns refreshing off, and the providers differ mainly in which SDK credential types
 * they return.
 */
package com.daltetra.dip.connections;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.core.exception.SdkException;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;

public class AWSCredentialsProviders {
    /**
     * Shared by all three providers; here it only logs the refresh notice.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.aws.provider");
    
    /**
     * Credential provider for the shaded SDK that keeps the auth context and connection so that
     * refresh can resolve credentials again; refresh casts the connection to DSSConnection, so it
     * must be one.
     */
    public static class SerializableAWSCredentialProvider implements AwsCredentialsProvider {
        private final AuthCtx authCtx;
        private final ConnectionWithAWSAuthCredentials conn;
        /**
         * Not final because refresh swaps in a whole new credential object.
         */
        private ConnectionWithAWSAuthCredentials.SerializableAWSCredential cred;

        public SerializableAWSCredentialProvider(AuthCtx authCtx, ConnectionWithAWSAuthCredentials.SerializableAWSCredential cred, ConnectionWithAWSAuthCredentials conn) {
            this.authCtx = authCtx;
            this.cred = cred;
            this.conn = conn;
        }

        @Override
        public AwsCredentials resolveCredentials() {
            // A positive expirationTime means the expiry is known; zero or negative values skip
            // the check and the cached credential is returned forever.
            if (cred.expirationTime > 0) {
                // Refreshes when under 60000 ms remain; e.g. expiry at now+30000 gives 30000 <
                // 60000 and refreshes, now+120000 does not, and an already expired credential
                // gives a negative difference and also refreshes.
                if (cred.expirationTime - System.currentTimeMillis() < 60000) {
                    logger.info("Credentials will expire soon, refreshing");
                    refresh();
                }
            }
            return cred.toAWSCredentials();
        }

        public void refresh() {
            try {
                // Resolves with the stored auth context and a null second context argument; the
                // result replaces cred, carrying its own expirationTime for the next check.
                cred = ((DSSConnection) conn)
                        .getFullyResolvedCredentials_fsLike(
                                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                        ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
            } catch (IOException | DKUSecurityException e) {
                // Checked failures are wrapped in the unchecked SdkException because
                // resolveCredentials cannot declare them.
                throw SdkException.create("Unable to refresh STS token", e);
            }
        }
    }

    /**
     * Implements both the shaded provider interface and the unshaded SDK v1
     * AWSCredentialsProvider, so one instance can serve either client.
     */
    public static class SerializableAWSCredentialHadoopProvider implements AwsCredentialsProvider, AWSCredentialsProvider {
        /**
         * Starts empty and is filled by whichever constructor runs.
         */
        private ConnectionWithAWSAuthCredentials.SerializableAWSCredential cred = new ConnectionWithAWSAuthCredentials.SerializableAWSCredential();

        private CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo;
        private String connectionName;
        private String projectKey;

        /**
         * Access and secret keys are required, the session token is optional, and a missing
         * expirationTime parses as 0, turning refresh off; a non-numeric value makes parseLong
         * throw NumberFormatException.
         */
        public SerializableAWSCredentialHadoopProvider(URI uri, Configuration conf) {
            cred.accessKey = conf.get("fs.s3a.access.key", null);
            cred.secretKey = conf.get("fs.s3a.secret.key", null);
            cred.sessionToken = conf.get("fs.s3a.session.token", null);
            cred.expirationTime = Long.parseLong(conf.get("fs.s3a.session.expirationTime", "0"));
            if (cred.accessKey == null || cred.secretKey == null)
                throw new IllegalArgumentException("Credentials not found");

            // Fetch info and connection name are required because refresh needs them to reach the
            // remote endpoint.
            String fetchInfoJson = conf.get("fs.s3a.dku.fetchInfo", null);
            if (fetchInfoJson == null)
                throw new IllegalArgumentException("Fetch info not found");
            this.fetchInfo = JSON.parse(fetchInfoJson, CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo.class);

            this.connectionName = conf.get("fs.s3a.dku.connectionName", null);
            if (this.connectionName == null)
                throw new IllegalArgumentException("Connection name not found");

            // With no project key configured, the placeholder value is sent to the endpoint
            // instead.
            this.projectKey = conf.get("fs.s3a.dku.projectKey", "__DKU_ANY_PROJECT__");
        }

        /**
         * Same as the Configuration constructor but with unprefixed keys and looser rules on what
         * must be present.
         */
        public SerializableAWSCredentialHadoopProvider(Map<String, String> conf) {
            cred.accessKey = conf.getOrDefault("access.key", null);
            cred.secretKey = conf.getOrDefault("secret.key", null);
            cred.sessionToken = conf.getOrDefault("session.token", null);
            cred.expirationTime = Long.parseLong(conf.getOrDefault("session.expirationTime", "0"));
            // With no session token and no access key, expirationTime becomes 1, a time long past,
            // so the first resolve fetches credentials remotely; with no token but an access key,
            // the secret key is not checked.
            if (StringUtils.isBlank(cred.sessionToken)) {
                if (StringUtils.isBlank(cred.accessKey))
                    cred.expirationTime = 1;
            } else {
                // A session token is only usable together with both keys, so a partial set is
                // rejected.
                if (StringUtils.isBlank(cred.accessKey) || StringUtils.isBlank(cred.secretKey))
                    throw new IllegalArgumentException("Credentials incomplete");
            }

            String fetchInfoJson = conf.getOrDefault("dku.fetchInfo", null);
            if (fetchInfoJson == null)
                throw new IllegalArgumentException("Fetch info not found");
            this.fetchInfo = JSON.parse(fetchInfoJson, CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo.class);

            this.connectionName = conf.getOrDefault("dku.connectionName", null);
            if (this.connectionName == null)
                throw new IllegalArgumentException("Connection name not found");

            this.projectKey = conf.getOrDefault("dku.projectKey", "__DKU_ANY_PROJECT__");
        }

        /**
         * Static factory taking a property map; it delegates straight to the map constructor.
         */
        public static SerializableAWSCredentialHadoopProvider create(Map<String, String> properties) {
            return new SerializableAWSCredentialHadoopProvider(properties);
        }

        @Override
        public AwsCredentials resolveCredentials() {
            // Same 60-second expiry check as the shaded resolveCredentials path.
            if (cred.expirationTime > 0) {
                if (cred.expirationTime - System.currentTimeMillis() < 60000) {
                    logger.info("Credentials will expire soon, refreshing");
                    refresh();
                }
            }
            return cred.toAWSCredentials();
        }

        // This is used by unshaded api
        @Override
        public AWSCredentials getCredentials() {
            // Same expiry check, but the credential is converted to the unshaded SDK v1 type.
            if (cred.expirationTime > 0) {
                if (cred.expirationTime - System.currentTimeMillis() < 60000) {
                    logger.info("Credentials will expire soon, refreshing");
                    refresh();
                }
            }
            return cred.toAWSCredentialsUnshadedSDK1();
        }

        // This is used by unshaded api
        @Override
        public void refresh() {
            try {
                // Asks the remote endpoint for the connection's credentials with useTokenCache set
                // to false; the returned object replaces cred whole, including the expiry that
                // later checks use.
                this.cred = CredentialsRemoteFetchConfigurationProvider.getFromRemote(this.fetchInfo,
                        "/connections/get-fully-resolved-credentials",
                        ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class,
                        "name", connectionName,
                        "projectKey", projectKey, "useTokenCache", false);
            } catch (IOException e) {
                // The IOException is wrapped in the shaded SdkException, which also reaches
                // callers of the unshaded getCredentials path.
                throw SdkException.create("Unable to refresh STS token", e);
            }
        }
    }

    /**
     * Variant for the unshaded SDK v2 provider interface; its constructors and refresh match the
     * Hadoop provider above.
     */
    public static class UnshadedSerializableAWSCredentialHadoopProvider implements software.amazon.awssdk.auth.credentials.AwsCredentialsProvider {
        private ConnectionWithAWSAuthCredentials.SerializableAWSCredential cred = new ConnectionWithAWSAuthCredentials.SerializableAWSCredential();

        private CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo fetchInfo;
        private String connectionName;
        private String projectKey;

        public UnshadedSerializableAWSCredentialHadoopProvider(URI uri, Configuration conf) {
            cred.accessKey = conf.get("fs.s3a.access.key", null);
            cred.secretKey = conf.get("fs.s3a.secret.key", null);
            cred.sessionToken = conf.get("fs.s3a.session.token", null);
            cred.expirationTime = Long.parseLong(conf.get("fs.s3a.session.expirationTime", "0"));
            if (cred.accessKey == null || cred.secretKey == null)
                throw new IllegalArgumentException("Credentials not found");

            String fetchInfoJson = conf.get("fs.s3a.dku.fetchInfo", null);
            if (fetchInfoJson == null)
                throw new IllegalArgumentException("Fetch info not found");
            this.fetchInfo = JSON.parse(fetchInfoJson, CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo.class);

            this.connectionName = conf.get("fs.s3a.dku.connectionName", null);
            if (this.connectionName == null)
                throw new IllegalArgumentException("Connection name not found");

            this.projectKey = conf.get("fs.s3a.dku.projectKey", "__DKU_ANY_PROJECT__");
        }

        public UnshadedSerializableAWSCredentialHadoopProvider(Map<String, String> conf) {
            cred.accessKey = conf.getOrDefault("access.key", null);
            cred.secretKey = conf.getOrDefault("secret.key", null);
            cred.sessionToken = conf.getOrDefault("session.token", null);
            // A missing expiry parses as 0, which turns refresh off unless the blank-credential
            // rule below sets it to 1.
            cred.expirationTime = Long.parseLong(conf.getOrDefault("session.expirationTime", "0"));
            if (StringUtils.isBlank(cred.sessionToken)) {
                if (StringUtils.isBlank(cred.accessKey))
                    cred.expirationTime = 1;
            } else {
                if (StringUtils.isBlank(cred.accessKey) || StringUtils.isBlank(cred.secretKey))
                    throw new IllegalArgumentException("Credentials incomplete");
            }

            String fetchInfoJson = conf.getOrDefault("dku.fetchInfo", null);
            if (fetchInfoJson == null)
                throw new IllegalArgumentException("Fetch info not found");
            this.fetchInfo = JSON.parse(fetchInfoJson, CredentialsRemoteFetchConfigurationProvider.CredentialsRemoteFetchInfo.class);

            this.connectionName = conf.getOrDefault("dku.connectionName", null);
            if (this.connectionName == null)
                throw new IllegalArgumentException("Connection name not found");

            this.projectKey = conf.getOrDefault("dku.projectKey", "__DKU_ANY_PROJECT__");
        }

        /**
         * Static factory for the unshaded provider; it delegates to the map constructor.
         */
        public static UnshadedSerializableAWSCredentialHadoopProvider create(Map<String, String> properties) {
            return new UnshadedSerializableAWSCredentialHadoopProvider(properties);
        }

        @Override
        public software.amazon.awssdk.auth.credentials.AwsCredentials resolveCredentials() {
            // Refreshes when under 60000 ms remain before a positive expirationTime.
            if (cred.expirationTime > 0) {
                if (cred.expirationTime - System.currentTimeMillis() < 60000) {
                    logger.info("Credentials will expire soon, refreshing");
                    refresh();
                }
            }
            // Converts the cached credential to the unshaded SDK v2 credential type.
            return cred.toUnshadedAWSCredentials();
        }

        public void refresh() {
            try {
                this.cred = CredentialsRemoteFetchConfigurationProvider.getFromRemote(this.fetchInfo,
                        "/connections/get-fully-resolved-credentials",
                        ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class,
                        "name", connectionName,
                        "projectKey", projectKey, "useTokenCache", false);
            } catch (IOException e) {
                // Failures are wrapped in a plain RuntimeException here rather than the shaded
                // SdkException used by the other two providers.
                throw new RuntimeException("Unable to refresh STS token", e);
            }
        }
    }
}
