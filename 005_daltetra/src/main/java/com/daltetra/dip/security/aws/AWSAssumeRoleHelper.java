package com.daltetra.dip.security.aws;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsSessionCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.StsClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.model.AssumeRoleRequest;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sts.model.AssumeRoleResponse;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

public class AWSAssumeRoleHelper {
    public static final int DEFAULT_ASSUME_ROLE_DURATION_SECONDS = 15 * 60;

    /**
     * Shared by every caller in the process. Entries expire 10 minutes after being written, which
     * is shorter than the 15-minute default duration, so a cache hit under the default still has
     * at least 5 minutes left. A duration shorter than 600 seconds would not keep that margin.
     */
    private static final Cache<String, AssumedRoleCredential> cache = CacheBuilder.newBuilder()
            .maximumSize(1000)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .recordStats()
            .build();

    static {
        // Exposes hit and miss statistics for the shared cache under "aws.credentials".
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("aws.credentials", cache));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.aws.credentials");

    private AWSAssumeRoleHelper() {
    }

    public static AssumedRoleCredential getCredentialForAssumeRoleForVault(AWSClientBrokerService awsClientBrokerService, String vaultId, String roleArn, String externalId, Integer durationSeconds, String regionOrEndpoint, ProxySettings proxySettings) {
        // Every request input is part of the key, so entries are never shared across durations,
        // external IDs or regions. A null duration becomes an empty segment, distinct from an
        // explicit 900.
        String cacheKey = assumeCacheKey("vault___" + StringUtils.defaultIfBlank(vaultId, "unknown"), roleArn, durationSeconds == null ? "" : durationSeconds.toString(), StringUtils.defaultString(externalId), StringUtils.defaultIfBlank(regionOrEndpoint, "global"));
        return getCredentialForAssumeRole(isAssumeRoleTokensCacheEnabled(), awsClientBrokerService, cacheKey, roleArn, externalId, durationSeconds, regionOrEndpoint, "dss-vault-" + StringUtils.defaultIfBlank(vaultId, "unknown"), proxySettings);
    }

    /**
     * Gets credentials for an AssumeRole call, caches it if enabled and returns it
     *
     * @param cacheEnabled             indicates if the call to assumeRole needs to be cached or not
     * @param awsClientBrokerService   the broker creating the STS client with which the assumeRole will be called
     * @param cacheKey                 the key to store the STS assumedRole credentials into the cache
     * @param roleArn                  the role ARN to assume
     * @param externalId               their externalId (if needed)
     * @param durationSeconds          (optional) the number of seconds for which the assumed role will be valid
     * @param regionOrEndpoint         (optional) the region to connect to, or a full endpoint URL
     * @param roleSessionNameBase      base of the role session name
     * @return the assumed role credential for this duration
     */
    public static AssumedRoleCredential getCredentialForAssumeRole(boolean cacheEnabled, AWSClientBrokerService awsClientBrokerService, String cacheKey, String roleArn, String externalId, String durationSeconds, String regionOrEndpoint, String roleSessionNameBase) {
        // A blank string falls back to the default duration. Non-numeric text throws
        // NumberFormatException.
        Integer parsedDurationSeconds = StringUtils.isNotBlank(durationSeconds) ? Integer.parseInt(durationSeconds) : null;
        return getCredentialForAssumeRole(cacheEnabled, awsClientBrokerService, cacheKey, roleArn, externalId, parsedDurationSeconds, regionOrEndpoint, roleSessionNameBase);
    }

    /**
     * Gets credentials for an AssumeRole call, caches it if enabled and returns it
     *
     * @param cacheEnabled             indicates if the call to assumeRole needs to be cached or not
     * @param awsClientBrokerService   the broker creating the STS client with which the assumeRole will be called
     * @param cacheKey                 the key to store the STS assumedRole credentials into the cache
     * @param roleArn                  the role ARN to assume
     * @param externalId               their externalId (if needed)
     * @param durationSeconds          (optional) the number of seconds for which the assumed role will be valid
     * @param regionOrEndpoint         (optional) the region to connect to, or a full endpoint URL
     * @param roleSessionNameBase      base of the role session name
     * @return the assumed role credential for this duration
     */
    public static AssumedRoleCredential getCredentialForAssumeRole(boolean cacheEnabled, AWSClientBrokerService awsClientBrokerService, String cacheKey, String roleArn, String externalId, Integer durationSeconds, String regionOrEndpoint, String roleSessionNameBase) {
        return getCredentialForAssumeRole(cacheEnabled, awsClientBrokerService, cacheKey, roleArn, externalId, durationSeconds, regionOrEndpoint, roleSessionNameBase, null);
    }

    /**
     * Gets credentials for an AssumeRole call, caches it if enabled and returns it
     *
     * @param cacheEnabled             indicates if the call to assumeRole needs to be cached or not
     * @param awsClientBrokerService   the broker creating the STS client with which the assumeRole will be called
     * @param cacheKey                 the key to store the STS assumedRole credentials into the cache
     * @param roleArn                  the role ARN to assume
     * @param externalId               their externalId (if needed)
     * @param durationSeconds          (optional) the number of seconds for which the assumed role will be valid
     * @param regionOrEndpoint         (optional) the region to connect to, or a full endpoint URL
     * @param roleSessionNameBase      base of the role session name
     * @param proxySettings            (optional) proxy settings for the STS client
     * @return the assumed role credential for this duration
     */
    public static AssumedRoleCredential getCredentialForAssumeRole(boolean cacheEnabled, AWSClientBrokerService awsClientBrokerService, String cacheKey, String roleArn, String externalId, Integer durationSeconds, String regionOrEndpoint, String roleSessionNameBase, ProxySettings proxySettings) {
        // The lookup happens before any STS client is built, so a hit makes no network call.
        // Nothing serialises concurrent misses, so they may each call STS, and the last put wins.
        if (cacheEnabled) {
            // Get out of cache if found
            AssumedRoleCredential ret = cache.getIfPresent(cacheKey);
            if (ret != null) {
                logger.debug("Credentials cache hit");
                return ret;
            } else {
                logger.debug("Credentials cache miss");
            }
        }
        DefaultCredentialsProvider credentialsProvider = DefaultCredentialsProvider.create();
        // The client is built and closed on every call that is not served from the cache.
        try (StsClient sts = proxySettings == null ?
                awsClientBrokerService.createStsClient(credentialsProvider, regionOrEndpoint) :
                awsClientBrokerService.createStsClient(credentialsProvider, regionOrEndpoint, proxySettings)) {
            AssumeRoleRequest.Builder assumeRoleRequestBuilder = AssumeRoleRequest.builder()
                    .roleArn(roleArn)
                    .roleSessionName(sanitizeRoleSessionName(roleSessionNameBase));
            // Used only for the local expiration time. When no duration is given, the request
            // carries none and the expiry assumes 15 minutes.
            int effectiveDurationSeconds = DEFAULT_ASSUME_ROLE_DURATION_SECONDS;
            if (durationSeconds != null) {
                logger.debug("Using duration=" + durationSeconds);
                effectiveDurationSeconds = durationSeconds;
                assumeRoleRequestBuilder.durationSeconds(durationSeconds);
            }
            // A blank external ID is left out of the request.
            if (StringUtils.isNotBlank(externalId)) {
                logger.debug("Using externalId=" + externalId);
                assumeRoleRequestBuilder.externalId(externalId);
            }
            AssumeRoleResponse arr = sts.assumeRole(assumeRoleRequestBuilder.build());
            logger.debug("Got assumed role credentials from STS");
            AssumedRoleCredential c = new AssumedRoleCredential(
                    arr.credentials().accessKeyId(),
                    arr.credentials().secretAccessKey(),
                    arr.credentials().sessionToken(),
                    System.currentTimeMillis() + (effectiveDurationSeconds * 1000L)
            );

            if (cacheEnabled) {
                logger.debug("Caching assumed STS credential");
                cache.put(cacheKey, c);
            }
            return c;
        }
    }

    public static String sanitizeRoleSessionName(String roleSessionName) {
        // Constraints on roleSessionName:
        // - length <= 64
        // - pattern [\w+=,.@-]*
        String cleanRoleSessionName = roleSessionName.replaceAll("[^\\w+=,.@-]", "_");
        // Names that are already valid and at most 64 characters pass through unchanged. Any name
        // that needed replacing gets a random suffix, so repeated calls with the same base then
        // produce different session names.
        if (!cleanRoleSessionName.equals(roleSessionName) || cleanRoleSessionName.length() > 64) {
            // Keeps at most 55 cleaned characters, then a dash and the generate(8) suffix, so 55 +
            // 1 + 8 = 64. A 70-character name becomes its first 55 characters plus "-xxxxxxxx".
            cleanRoleSessionName = cleanRoleSessionName.substring(0, Math.min(cleanRoleSessionName.length(), 64 - 8 - 1)) + "-" + SecretKeyGenerator.generate(8);
            logger.debug("Truncated/slugified session name to 64 chars: " + cleanRoleSessionName);
        }
        return cleanRoleSessionName;
    }

    public static String assumeCacheKey(String cacheIdentity, String assumedRole, String duration, String externalId, String regionOrEndpoint) {
        return "assumed_" + cacheIdentity + "___" + assumedRole + "___" + duration + "___" + externalId + "___" + regionOrEndpoint;
    }

    /**
     * Caching stays on when params are absent or when reading them throws anything.
     */
    public static boolean isAssumeRoleTokensCacheEnabled() {
        try {
            Params params = DKUApp.getParams();
            return params == null || params.getBoolParam("dku.aws.credentials.assumeRoleTokensCache.enabled", true);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Wraps the credentials, with an expiration time (expirationTime is a timestamp in ms)
     */
    public record AssumedRoleCredential(String accessKey, String secretKey, String sessionToken, long expirationTime) {
        public AwsCredentials toAWSCredentials() {
            return AwsSessionCredentials.create(
                    accessKey,
                    secretKey,
                    sessionToken
            );
        }
    }

}
