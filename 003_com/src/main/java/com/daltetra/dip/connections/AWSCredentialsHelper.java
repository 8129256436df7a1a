/*
 * Obtains AWS credentials for connections and exposes them as environment variables.
 * getCredentialForAssumeRole expands the role settings through the variables context, builds a
 * cache key and delegates the assume-role call to AWSAssumeRoleHelper, turning the result into a
 * serializable credential with its expiry. getCredentialsFromEnvironment resolves credentials with
 * the SDK default provider chain instead. toEnv writes a credential and region into a map owned by
 * the caller, under the standard AWS variable names.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.aws.AWSAssumeRoleHelper;
import com.daltetra.dip.security.aws.AWSClientBrokerService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.identity.spi.AwsSessionCredentialsIdentity;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AWSCredentialsHelper {

    /**
     * Standard variable names read by AWS SDKs and the CLI; toEnv uses them as map keys.
     */
    public final static String AWS_ACCESS_KEY_ID = "AWS_ACCESS_KEY_ID";
    public final static String AWS_SECRET_ACCESS_KEY = "AWS_SECRET_ACCESS_KEY";
    public final static String AWS_SESSION_TOKEN = "AWS_SESSION_TOKEN";
    public final static String AWS_DEFAULT_REGION = "AWS_DEFAULT_REGION";

    /**
     * Puts the caller's auth identifier first in the key, so cached assumed-role tokens are looked
     * up per identity as well as per role settings.
     */
    private static String assumeCacheKey(AuthCtx authCtx, String assumedRole, String duration, String externalId, String regionOrEndpoint) {
        return AWSAssumeRoleHelper.assumeCacheKey(authCtx.getIdentifier(), assumedRole, duration, externalId, regionOrEndpoint);
    }

    public static ConnectionWithAWSAuthCredentials.SerializableAWSCredential getCredentialForAssumeRole(AuthCtx authCtx, String connectionName, String stsRoleToAssume, String stsAssumeExternalId, String stsAssumeDurationSeconds, String stsEndpoint, VariablesContext vc) {
        boolean cacheEnabled = AWSAssumeRoleHelper.isAssumeRoleTokensCacheEnabled();
        AWSClientBrokerService awsClientBrokerService = SpringUtils.getBean(AWSClientBrokerService.class);

        // Role, external id and duration may contain variables and are expanded first; the
        // endpoint is used as given.
        String role = vc.expand(stsRoleToAssume);
        String externalId = vc.expand(stsAssumeExternalId);
        String duration = vc.expand(stsAssumeDurationSeconds);

        // A blank endpoint is keyed as global, while the raw, possibly blank, endpoint is still
        // what gets passed to the assume-role call.
        String cacheKey = assumeCacheKey(authCtx, role, duration, externalId, StringUtils.defaultIfBlank(stsEndpoint, "global"));

        logger.infoV("AWS connection=%s authCtx=%s assuming role=%s", connectionName, authCtx.getIdentifier(), role);
        // Session name example: connection s3conn and identifier u1 give
        // dss-conn-s3conn-assumed-for-u1.
        return toSerializableCredential(AWSAssumeRoleHelper.getCredentialForAssumeRole(cacheEnabled, awsClientBrokerService, cacheKey, role, externalId, duration, stsEndpoint, "dss-conn-" + connectionName + "-assumed-for-" + authCtx.getIdentifier()));
    }

    public static ConnectionWithAWSAuthCredentials.SerializableAWSCredential getCredentialsFromEnvironment() {
        ConnectionWithAWSAuthCredentials.SerializableAWSCredential ret = new ConnectionWithAWSAuthCredentials.SerializableAWSCredential();
        // The default chain tries sources such as environment variables, system properties,
        // profile files and instance metadata, and throws if none yields credentials.
        DefaultCredentialsProvider defaultCredentialsProvider = DefaultCredentialsProvider.create();
        AwsCredentials credentials = defaultCredentialsProvider.resolveCredentials();
        ret.accessKey = credentials.accessKeyId();
        ret.secretKey = credentials.secretAccessKey();
        // Only session-type credentials carry a token; static keys leave sessionToken unset.
        if (credentials instanceof AwsSessionCredentialsIdentity) {
            ret.sessionToken = ((AwsSessionCredentialsIdentity) credentials).sessionToken();
        }
        return ret;
    }

    /**
     * Changes additionalEnv in place and writes each entry only when its value is non-empty, so an
     * existing value is replaced only by a real one; a null or empty region adds no
     * AWS_DEFAULT_REGION.
     */
    public static void toEnv(AwsCredentials credentials, Map<String, String> additionalEnv, String region) {
        if (credentials instanceof AwsSessionCredentials && StringUtils.isNotEmpty(((AwsSessionCredentials) credentials).sessionToken())) {
            additionalEnv.put(AWS_SESSION_TOKEN, ((AwsSessionCredentials) credentials).sessionToken());
        }
        if (StringUtils.isNotEmpty(credentials.accessKeyId())) {
            additionalEnv.put(AWS_ACCESS_KEY_ID, credentials.accessKeyId());
        }
        if (StringUtils.isNotEmpty(credentials.secretAccessKey())) {
            additionalEnv.put(AWS_SECRET_ACCESS_KEY, credentials.secretAccessKey());
        }
        if (StringUtils.isNotEmpty(region)) {
            additionalEnv.put(AWS_DEFAULT_REGION, region);
        }
    }

    private static ConnectionWithAWSAuthCredentials.SerializableAWSCredential toSerializableCredential(AWSAssumeRoleHelper.AssumedRoleCredential rc) {
        // Keeps the expiration time so that holders of the serializable credential can tell when
        // it must be renewed.
        return new ConnectionWithAWSAuthCredentials.SerializableAWSCredential(rc.accessKey(), rc.secretKey(), rc.sessionToken()).withExpirationTime(rc.expirationTime());
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.aws.credentials");

}
