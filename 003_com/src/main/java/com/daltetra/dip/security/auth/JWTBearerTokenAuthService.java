/*
 * Validates a compact JWT bearer token against the general JWT auth settings and maps its subject
 * to a DSS user, returning a user-login auth context. getAuthCtx builds a fresh Nimbus processor
 * on each call. The processor's key selector draws keys from getKeySource, and its claims verifier
 * delegates to JWTAuthHelper with the same settings. Static JWKS settings are parsed again on
 * every key selection. Remote JWK URIs are served from a process-wide map keyed by the JSON form
 * of the whole settings object, so changing any setting builds a new source. Token, key and format
 * failures become UnauthorizedException carrying an error type name, while user-matching failures
 * raise NotAuthenticatedException.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuthError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.jwt.JwtVerificationService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.nimbusds.jose.JOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.KeySourceException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSource;
import com.daltetra.dss.shadelib.com.nimbusds.jose.jwk.source.JWKSourceBuilder;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.BadJOSEException;
import com.daltetra.dss.shadelib.com.nimbusds.jose.proc.SecurityContext;
import com.daltetra.dss.shadelib.com.nimbusds.jose.util.DefaultResourceRetriever;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.JWTClaimsSet;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.daltetra.dss.shadelib.com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class JWTBearerTokenAuthService {

    private static final DKULogger logger = DKULogger.getLogger("dku.auth.jwt");

    public static final String AUDIT_LOG_REF_JWT = "jwtAccessToken";

    public static final String AUDIT_LOG_AUTH_ERROR = "authErrorType";
    public static final String AUDIT_LOG_REF_JWT_CLIENT_ID = "jwtClientId";
    public static final String AUDIT_LOG_REF_JWT_SUB = "jwtSub";
    public static final String AUDIT_LOG_IS_INTERNAL_CALL = "isInternalCall";

    /**
     * System property name; when it is set at all, getJWKSource turns off rate limiting and
     * refresh-ahead and uses its integer value as the cache time-to-live in milliseconds.
     */
    public static final String JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST = "dku.oauth2.jwkurl.cache.timeToLive.fortest";


    /**
     * Simplistic, global cache storing all the loaded JWKSources, keyed by the JSON-serialized JWT auth settings
     */
    private final static Map<String, JwkSourceCacheEntry> globalJwkSetPerJwkUri = new HashMap<>();

    @Autowired
    private AuthCtxCreationService authCtxCreationService;

    @Autowired
    private JwtVerificationService jwtVerificationService;

    @Autowired
    private UsersDAO usersDAO;

    //------------------------------------------------------------------------------------------------------------------
    // Authentication using JWT bearer token
    // Returns an AuthContext only if all the checks pass.
    //------------------------------------------------------------------------------------------------------------------
    public AuthCtx getAuthCtx(String bearerToken) throws NotAuthenticatedException, UnauthorizedException {
        // Settings are read on every call, so a configuration change applies to the next token
        // without rebuilding this service.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettings();
        final GeneralSettingsDAO.JWTAuthSettings authConfig = generalSettings.jwtAuthSettings;
        // Only checked when assertions are enabled; callers are expected to strip the "Bearer "
        // prefix and pass a non-blank token.
        assert (StringUtils.isNotBlank(bearerToken));
        try {
            final ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<>();

            // getKeySource runs each time the processor asks for keys, not once per service, so
            // the settings captured for this call decide the key source.
            jwtProcessor.setJWSKeySelector((jwsHeader, securityContext) -> JWTAuthHelper.selectJWSKeys(getKeySource(authConfig), jwsHeader, securityContext, logger));

            // Claim checks use the same settings snapshot as key selection; a JWTAuthException
            // thrown here is mapped below with its own AuthError.
            jwtProcessor.setJWTClaimsSetVerifier((jwtClaimsSet, securityContext) -> JWTAuthHelper.verifyClaims(authConfig, jwtClaimsSet));

            // Process the token
            final JWTClaimsSet set = jwtProcessor.process(bearerToken, null);
            // The subject comes from the configured claim, or "sub" when none is configured,
            // trimmed before matching.
            String subject = resolveSubject(authConfig, set);

            Optional<UsersDAO.User> user = switch (authConfig.subjectMatch) {
                case EMAIL -> {
                    // subject match email must be checked with the settings: we can't enforce any behavior if a user is
                    // allowed to modify their email and display name to whatever they want in their profile.
                    if (generalSettings.security.enableEmailAndDisplayNameModification) {
                        throw new NotAuthenticatedException(
                            "Email cannot be used for JWT authentication when users can modify their email", "unsafe-email-authentication");
                    }
                    // Linear scan over all users with an exact, case-sensitive equals; if several
                    // users share the email, the first in list order wins.
                    yield usersDAO.listUsersUnsafe().stream().filter(u -> subject.equals(u.email)).findFirst();
                }
                // A missing login yields null, which becomes an empty Optional and is reported
                // below as an unknown subject.
                case LOGIN -> Optional.ofNullable(usersDAO.getOrNullUnsafe(subject));
                // Reached for any other subjectMatch value; this IllegalArgumentException is not
                // among the catches below, so it propagates unchanged.
                default -> throw new IllegalArgumentException("No subject match");
            };

            if (!user.isPresent()) {
                throw new NotAuthenticatedException("No DSS user matches the JWT subject", "unknown-jwt-subject");
            }

            return DSSAuthCtx.forUserLogin(user.get());
        } catch (JWTAuthException e) {
            // The error type is the AuthError name carried by the helper's exception, so the audit
            // reason stays specific.
            throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
        } catch (JWTAuthKeySourceException e) {
            throw new UnauthorizedException(e.getMessage(), e.getAuthError().name(), e);
        } catch (ParseException e) {
            // Covers both an unparsable token and a subject claim that is present but not a
            // string.
            throw new UnauthorizedException("Invalid Access token format", AuthError.TOKEN_INVALID_FORMAT.name(), e);
        } catch (BadJOSEException e) {
            // Any remaining rejection from processing that is not a JWTAuthException is labelled
            // as an invalid signature.
            throw new UnauthorizedException(e.getMessage(), AuthError.JWT_INVALID_SIGNATURE.name(), e);
        } catch (JOSEException | IOException e) {
            throw new UnauthorizedException(e.getMessage(), "UNKNOWN", e);
        }
    }

    /**
     * Example: blank alternativeSubjectClaimKey uses "sub"; a value of "  alice  " resolves to
     * "alice", while "   " or an absent claim throws with TOKEN_INVALID_FORMAT.
     */
    static String resolveSubject(GeneralSettingsDAO.JWTAuthSettings authConfig, JWTClaimsSet claims) throws ParseException, JWTAuthException {
        String claimKey = StringUtils.defaultIfBlank(authConfig.alternativeSubjectClaimKey, "sub");
        String subject = StringUtils.trimToNull(claims.getClaimAsString(claimKey));
        if (subject == null) {
            throw new JWTAuthException("The configured subject claim '" + claimKey + "' is missing or empty", AuthError.TOKEN_INVALID_FORMAT);
        }
        return subject;
    }

    //------------------------------------------------------------------------------------------------------------------
    private JWKSource<SecurityContext> getKeySource(AbstractJWTAuthSettings authConfig) throws KeySourceException {
        // Only STATIC_JWKS is handled inline; every other format is treated as a remote JWK URI.
        switch (authConfig.keysFormat) {
            case STATIC_JWKS:
                try {
                    // Parsed from the settings on every call and not cached, unlike the remote
                    // sources.
                    return new ImmutableJWKSet<>(authConfig.getJWKSet());
                } catch (ParseException e) {
                    logger.errorV("Invalid JWKs Set format '%s'", authConfig.jwksSet);
                    throw new JWTAuthKeySourceException("Invalid JWKs Set format '" + authConfig.jwksSet + "'", AuthError.JWKS_SET_INVALID_FORMAT, e);
                }
            default:
                // All other remote source processed following
                return getJWKSource(authConfig);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // JWKSource
    //------------------------------------------------------------------------------------------------------------------
    private synchronized JWKSource<SecurityContext> getJWKSource(AbstractJWTAuthSettings authSettings) throws KeySourceException {
        logger.infoV("Getting JWK source for JWK URI '%s'", authSettings.jwksUri);
        // The key is the full serialized settings, so two configurations with the same URI but
        // different timeouts get separate entries; entries are never removed from the map.
        String cacheKey = JSON.json(authSettings);
        // Check and insert happen under the method's lock, so concurrent calls for the same key
        // within one instance build a single source.
        if (!globalJwkSetPerJwkUri.containsKey(cacheKey)) {
            logger.infoV("No cached JWK source found for JWK URI '%s', creating a new one", authSettings.jwksUri);
            try {
                DefaultResourceRetriever retriever;
                if (! authSettings.disableSSLCertificatesCheck) {
                    retriever = new DefaultResourceRetriever(
                        authSettings.jwkUriConnectTimeout,
                        authSettings.jwkUriReadTimeout,
                        authSettings.jwkUriSizeLimit);
                } else {
                    // Disable SSL host verification and accept incompatible certificates
                    logger.info("Disable SSL check for the JWK_URI");
                    // Same timeouts and size limit as the default branch, plus a socket factory
                    // from JWTAuthHelper that skips certificate checks.
                    retriever = new DefaultResourceRetriever(
                        authSettings.jwkUriConnectTimeout,
                        authSettings.jwkUriReadTimeout,
                        authSettings.jwkUriSizeLimit,
                        true,
                        JWTAuthHelper.getSSLSocketFactoryWithNoSSLCheck());
                }
                JWKSourceBuilder<SecurityContext> jwkSourceBuilder = JWKSourceBuilder
                    .create(new URL(authSettings.jwksUri), retriever);
                // Project defaults are applied first so the test override below can replace the
                // caching behaviour they set.
                jwtVerificationService.dkuDefaultJwkSrcConfiguration(jwkSourceBuilder, authSettings.jwksUri);

                // Presence is tested with a null default; the 300000 fallback on the next line
                // applies only if the property cannot supply a value.
                if (DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST, null) != null) {
                    // Used when testing to hasten the JWT keys refresh
                    int timeToLive = DKUApp.getProperty(JWK_URL_CACHE_PROPERTY_TIME_TO_LIVE_FOR_TEST, 300000); // Default to 5 minutes
                    jwkSourceBuilder.rateLimited(false);
                    // Example: a property value of 1000 gives a one-second key cache, so rotated
                    // keys are fetched almost immediately during tests.
                    jwkSourceBuilder.refreshAheadCache(false).cache(timeToLive, 15000L); // Fix outRefreshTimeOut to 15 seconds
                }

                // Stored only after a successful build; a malformed URI leaves no entry, so each
                // later call retries and fails the same way.
                globalJwkSetPerJwkUri.put(cacheKey, new JwkSourceCacheEntry(jwkSourceBuilder.build()));
            } catch (MalformedURLException e) {
                logger.errorV("Malformed JWKs URI '%s'", authSettings.jwksUri);
                throw new JWTAuthKeySourceException("Malformed JWKs URI '" + authSettings.jwksUri + "'", AuthError.JWKS_SET_INVALID_FORMAT, e);
            }
        }
        return globalJwkSetPerJwkUri.get(cacheKey).jwkSource;
    }

    /**
     * Wraps the built source so the map value can carry more than the source without changing
     * callers.
     */
    private record JwkSourceCacheEntry(JWKSource<SecurityContext> jwkSource) {
    }
}
