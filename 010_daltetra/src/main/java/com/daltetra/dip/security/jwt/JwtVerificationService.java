/*
 * Picks the public keys used to verify a JWT signature from a JWK source, and sets up the caching
 * of that source. selectKeysFromKidOrAlg wraps selectJWSKeys as a key selector. selectJWSKeys
 * accepts only EC or RSA algorithms, then looks keys up by the header's kid when it has one, and
 * by algorithm when it does not. dkuDefaultJwkSrcConfiguration reads app properties to configure a
 * JWKSourceBuilder's rate limiting, cache and refresh-ahead cache. When event logging is enabled,
 * it attaches the listener from getEventListener, which logs cache events for the given URI.
 */
package com.daltetra.dip.security.jwt;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSAlgorithm;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JWSHeader;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.ECKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKMatcher;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.JWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.RSAKey;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.CachingJWKSetSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.RefreshAheadCachingJWKSetSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.events.EventListener;

import java.security.Key;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds no instance state; every cache setting is read from the app properties each time
 * dkuDefaultJwkSrcConfiguration runs.
 */
@Service
public class JwtVerificationService {

    /**
     * Static so the static event listener built by getEventListener can use it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.jwt");

    final private static String JWK_URL_CACHE_PROPERTY_CACHE_TIME_TO_LIVE_IN_MINUTES = "dku.oauth2.jwkurl.cache.timeToLiveInMinutes";
    /**
     * In minutes; multiplied out to milliseconds, so the default 60 becomes 3,600,000 ms.
     */
    final private static long DEFAULT_CACHE_TIME_TO_LIVE_IN_MINUTES = 60L;

    // How long the cache will wait for a response from the jwk set source before giving up.
    final private static String JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_TIMEOUT_IN_SECONDS = "dku.oauth2.jwkurl.cache.refreshTimeoutInSeconds";
    /**
     * In seconds; the default 15 becomes 15,000 ms when passed to the cache.
     */
    final private static long DEFAULT_CACHE_REFRESH_TIMEOUT_IN_SECONDS = 15L;

    /**
     * In minutes; how long before the cached set expires a refresh-ahead is attempted.
     */
    final private static String JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_AHEAD_TIME_IN_MINUTES = "dku.oauth2.jwkurl.cache.refreshAHeadTimeInMinutes";
    final private static long DEFAULT_REFRESH_AHEAD_TIME_IN_MINUTES = 10L;

    /**
     * Passed as the scheduled flag of refreshAheadCache.
     */
    final private static String JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_SCHEDULED = "dku.oauth2.jwkurl.cache.scheduled";
    final private static boolean DEFAULT_REFRESH_AHEAD_SCHEDULED = true;

    /**
     * When false, a no-op listener is passed instead of the logging one, so cache events are
     * dropped silently.
     */
    final private static String JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_EVENT_LOGGING_ENABLED = "dku.oauth2.jwkurl.cache.event.logging.enabled";
    final private static boolean DEFAULT_REFRESH_AHEAD_EVENT_LOGGING = true;

    // Whether the cache is rate-limited (to avoid flooding the remote jwk set url)
    final private static String JWK_URL_CACHE_PROPERTY_RATE_LIMIT = "dku.oauth2.jwkurl.cache.rateLimit";
    /**
     * Off by default, so the builder is told explicitly not to rate-limit.
     */
    final private static boolean DEFAULT_RATE_LIMIT = false;


    /**
     * Nothing is fetched here; the lambda captures keySource, and each header is resolved against
     * it only when a token is verified.
     */
    public JWSKeySelector<SecurityContext> selectKeysFromKidOrAlg(JWKSource<SecurityContext> keySource) {
        return (jwsHeader, securityContext) -> selectJWSKeys(keySource, jwsHeader, securityContext);
    }

    // the purpose of overloading the selection of keys
    //      - is to have explicit error messages
    //      - to avoid relying on an iteration over the keys
    private List<Key> selectJWSKeys(JWKSource<SecurityContext> keySource, JWSHeader jwsHeader, SecurityContext securityContext) throws KeySourceException {
        // A missing algorithm, or one outside the EC and RSA families (for example HS256 from the
        // HMAC family), is rejected before any key lookup.
        if (jwsHeader.getAlgorithm() == null || ( ! JWSAlgorithm.Family.EC.contains(jwsHeader.getAlgorithm())
                    && ! JWSAlgorithm.Family.RSA.contains(jwsHeader.getAlgorithm()) )) {
            throw new RemoteJWKException(JWTError.ERR_JWT_ALGO_NOT_SUPPORTED,
                    "The JWT algorithm '" + jwsHeader.getAlgorithm() + "' is not supported. Only EC or RSA are supported currently");
        } else {
            List<Key> keysFound;
            // We try to select only the one with the matching KID or alg. The default implementation will iterate
            // over the whole set of keys in the JWKSet trying to verify the signature with each key for the matching
            // algorithm.
            if (!StringUtils.isBlank(jwsHeader.getKeyID())) {
                // The matcher filters only on kid, and null is passed instead of securityContext.
                // A matching key of any type can come back, so each key is converted by type
                // below.
                keysFound = keySource
                        .get(new JWKSelector(
                                new JWKMatcher.Builder()
                                        .keyID(jwsHeader.getKeyID())
                                        .build()), null)
                        .stream()
                        .map(jwk -> {
                            try {
                                // Each JWK is turned into a java.security public key. Any other
                                // key type is logged and mapped to null so the filter below drops
                                // it.
                                if (jwk instanceof ECKey) {
                                    return ((ECKey) jwk).toECPublicKey();
                                } else if (jwk instanceof RSAKey) {
                                    return ((RSAKey) jwk).toRSAPublicKey();
                                } else {
                                    logger.warnV("The JWK found '%s' is neither a RSA or EC key, JWK instance of '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                                    return null;
                                }
                            } catch (JOSEException e) {
                                // A key that fails conversion is skipped instead of failing the
                                // whole selection; later keys with the same kid can still be used.
                                logger.warnV("Could not get public key from key '%s' of type '%s'. We skip this key", jwk.toJSONString(), jwk.getClass());
                                return null;
                            }
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());

                // Empty here covers both a kid missing from the set and a kid whose only keys were
                // skipped above; both end in ERR_JWK_NOT_FOUND naming the kid.
                if (keysFound.size() == 0) {
                    logger.warnV("Couldn't find the JWK corresponding to kid %s in remote jwk set", jwsHeader.getKeyID());
                    throw new RemoteJWKException(JWTError.ERR_JWK_NOT_FOUND,
                            "Failed to find JWK for the following kid='" + jwsHeader.getKeyID() + "'");
                }
            } else {
                // Try to use the default implementation
                keysFound = new JWSVerificationKeySelector(jwsHeader.getAlgorithm(), keySource).selectJWSKeys(jwsHeader, securityContext);
                // With no kid, the library selector returns every key that fits the algorithm,
                // possibly several. An empty result gets its own error that names the alg instead
                // of the kid.
                if (keysFound.size() == 0) {
                    logger.warnV("JWT has no KID and we couldn't find the JWK corresponding to the algorithm %s in remote jwk set", jwsHeader.getAlgorithm());
                    throw new RemoteJWKException(JWTError.ERR_JWK_NOT_FOUND,
                            "Failed to find JWK for the following alg='" + jwsHeader.getAlgorithm() + "'");
                }
            }
            // Both branches throw on an empty result, so the list returned always holds at least
            // one key.
            return keysFound;
        }
    }

    /**
     * Can be called to apply good defaults from DKU
     *
     * @param jwkSourceBuilder the jwkSourceBuilder to configure
     * @param jwksUri the URI of the JWK set, shown in the cache event logs
     */
    public void dkuDefaultJwkSrcConfiguration(JWKSourceBuilder<SecurityContext> jwkSourceBuilder, String jwksUri) {
        // Minutes to milliseconds: 60 * 1000 * 60 = 3,600,000 ms with the default.
        final long cacheTimeToLiveInMs = 60 * 1000L * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_TIME_TO_LIVE_IN_MINUTES, DEFAULT_CACHE_TIME_TO_LIVE_IN_MINUTES);
        // Seconds to milliseconds: 1000 * 15 = 15,000 ms with the default.
        final long cacheRefreshTimeoutInMs = 1000L * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_TIMEOUT_IN_SECONDS, DEFAULT_CACHE_REFRESH_TIMEOUT_IN_SECONDS);
        // With the defaults, 10 minutes gives 600,000 ms, so a refresh is attempted about 50
        // minutes into a 60-minute cache lifetime.
        final long cacheRefreshAHeadTimeInMs = 60 * 1000L * DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_CACHE_REFRESH_AHEAD_TIME_IN_MINUTES, DEFAULT_REFRESH_AHEAD_TIME_IN_MINUTES);
        final boolean cacheRefreshAHeadScheduled = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_SCHEDULED, DEFAULT_REFRESH_AHEAD_SCHEDULED);
        final boolean rateLimit = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_RATE_LIMIT, DEFAULT_RATE_LIMIT);
        final boolean loggingEnabled = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_REFRESH_AHEAD_EVENT_LOGGING_ENABLED, DEFAULT_REFRESH_AHEAD_EVENT_LOGGING);

        // The ttl and timeout go to cache and the ahead time to refreshAheadCache. The listener is
        // chosen inline: the logging one when enabled, otherwise an empty lambda.
        jwkSourceBuilder
                .rateLimited(rateLimit)
                .cache(cacheTimeToLiveInMs, cacheRefreshTimeoutInMs)
                .refreshAheadCache(cacheRefreshAHeadTimeInMs, cacheRefreshAHeadScheduled, loggingEnabled ? getEventListener(jwksUri) : e -> {});
    }


    /**
     * Captures jwksUri so every log line names the source whose cache raised the event.
     */
    private static EventListener<CachingJWKSetSource<SecurityContext>, SecurityContext> getEventListener(String jwksUri) {
        return event -> {
            // Every event gets this info line first; the branches below add detail or raise the
            // level.
            logger.infoV("JWKSet Event '%s' for source URI: %s", event.getClass().getSimpleName(), jwksUri);

            // Only the two completion events carry a JWKSet, so they are checked together before
            // each is cast to read it.
            if (event instanceof CachingJWKSetSource.RefreshCompletedEvent || event instanceof RefreshAheadCachingJWKSetSource.ScheduledRefreshCompletedEvent) {
                JWKSet jwkSet = null;
                if (event instanceof CachingJWKSetSource.RefreshCompletedEvent) {
                    CachingJWKSetSource.RefreshCompletedEvent refreshCompletedEvent = (CachingJWKSetSource.RefreshCompletedEvent)event;
                    jwkSet = refreshCompletedEvent.getJWKSet();
                } else if (event instanceof RefreshAheadCachingJWKSetSource.ScheduledRefreshCompletedEvent) {
                    RefreshAheadCachingJWKSetSource.ScheduledRefreshCompletedEvent refreshCompletedEvent = (RefreshAheadCachingJWKSetSource.ScheduledRefreshCompletedEvent)event;
                    jwkSet = refreshCompletedEvent.getJWKSet();
                }
                // The full set goes to trace only. Info gets a summary per key, such as {kid:
                // 'k1', type: 'RSA', use: 'sig'}, with 'unknown' or 'none' when type or use is
                // missing.
                if (jwkSet != null) {
                    logger.traceV("JWK sets: %s", jwkSet);
                    logger.infoV("JWK Set contains %d keys: [%s]",
                            jwkSet.getKeys().size(),
                            jwkSet.getKeys()
                                    .stream()
                                    .map(jwk -> String.format("{kid: '%s', type: '%s', use: '%s'}",
                                            jwk.getKeyID(),
                                            (jwk.getKeyType() != null ? jwk.getKeyType().getValue() :  "unknown"),
                                            (jwk.getKeyUse() != null ? jwk.getKeyUse().identifier() : "none")
                                    ))
                                    .collect(Collectors.joining(", ")));
                } else {
                    // Covers a completion event whose getJWKSet returned null.
                    logger.infoV("No JWKs Set attached to the event");
                }
            } else if (event instanceof CachingJWKSetSource.RefreshInitiatedEvent || event instanceof CachingJWKSetSource.WaitingForRefreshEvent) {
                // Routine progress of a refresh is logged at trace level only.
                logger.traceV("JWK set cache refresh event: %s", event.getClass().getSimpleName());
            }
            else if (event instanceof CachingJWKSetSource.RefreshTimedOutEvent) {
                // Raised when the fetch takes longer than the refresh timeout set from the seconds
                // property above.
                logger.error("JWK set cache refresh timed out");
            }
            else if (event instanceof RefreshAheadCachingJWKSetSource.ScheduledRefreshFailed) {
                // The cast exposes the exception so it is logged with its stack trace.
                RefreshAheadCachingJWKSetSource.ScheduledRefreshFailed<SecurityContext> scheduledRefreshFailed = (RefreshAheadCachingJWKSetSource.ScheduledRefreshFailed<SecurityContext>)event;
                logger.error("JWK set scheduled refresh failed", scheduledRefreshFailed.getException());
            }
            else if (event instanceof CachingJWKSetSource.UnableToRefreshEvent || event instanceof RefreshAheadCachingJWKSetSource.UnableToRefreshAheadOfExpirationEvent) {
                // A failed regular refresh and a failed refresh ahead of expiry are reported with
                // the same message.
                logger.error("Unable to refresh the JWK set cache");
            }
            else {
                // Any other event type gets only the info line above plus this trace line.
                logger.traceV("JWK source event: %s", event.getClass().getSimpleName());
            }
        };
    }
}
