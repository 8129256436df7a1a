/*
 * Obtains OAuth2 access tokens from a stored refresh token and keeps that refresh token current
 * when the authorization server rotates it. The main method asks the OAuth2Client for a token
 * result and compares the refresh token it returns with the one sent. When the two differ and
 * rotation is declared, it saves the new token through ConnectionCredentialsCRUDService, but only
 * in the backend process and outside an attached transaction; in every other case it just logs.
 * The JWT helpers strip the signature from a token so it can be logged at debug level, or decode
 * its payload.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.ConnectionCredentialsCRUDService;
import com.daltetra.dip.security.model.OAuth2Client;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionCodes;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PerfUtils;
import com.daltetra.dss.shadelib.com.nimbusds.oauth2.sdk.ParseException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PerUserOAuth2Helper {
    private static final Logger log = LoggerFactory.getLogger(PerUserOAuth2Helper.class);

    /**
     * Requests an access token from the OAuth2 authorization server, using the refresh token in input.
     *
     * @param authCtx in place of the user
     * @param expectsTokenRotation is the upstream server known to rotate the refresh token?
     * @param credentialsKey key of the credentials the refresh token belongs to
     * @param kind kind of the credentials, used in log messages
     * @param forceRefresh passed on to the OAuth2 client
     * @return the access token result, carrying the refresh token to use next
     */
    public static OAuth2Client.AccessTokenResult acquireAccessTokenFromRefreshTokenAndUpdate(AuthCtx authCtx, OAuth2Client oAuth2Client, String refreshToken, boolean useOIDCIdToken, boolean expectsTokenRotation, String credentialsKey, String kind, boolean forceRefresh) throws URISyntaxException, ParseException, DKUSecurityException {
        PerfUtils.markSlowCode();
        // A null authCtx is allowed here; "n/a" stands in for the user, but only in log messages.
        String userString = (authCtx == null) ? "n/a" : authCtx.getIdentifier();
        String keyString = String.format("%s '%s'", kind, credentialsKey);

        OAuth2Client.AccessTokenResult result;
        try {
            // On any failure the refresh token is logged at debug level, with its signature
            // removed, and the same exception is rethrown unchanged. Java's precise rethrow lets
            // this catch of Exception stay within the checked exceptions the method declares.
            result = oAuth2Client.acquireAccessTokenResultFromRefreshToken(authCtx, refreshToken, credentialsKey, useOIDCIdToken, forceRefresh);
        } catch (Exception e) {
            logAsJWTWithoutSignatureOrNothing(refreshToken, "Using refresh token JWT without signature: %s");
            throw e;
        }
        String newRefreshToken = result.getRefreshToken();

        // A null or empty refresh token in the response means the server did not return one. The
        // result is rebuilt to carry the input token, so a caller that reads getRefreshToken()
        // still gets a token it can use next time.
        if (StringUtils.isEmpty(newRefreshToken)) {
            logger.infoV("No refresh token returned with access token from %s for '%s'", keyString, userString);
            result = result.withUpdatedRefreshToken(refreshToken);
        } else if (!newRefreshToken.equals(refreshToken)) {
            logAsJWTWithoutSignatureOrNothing(newRefreshToken, "New refresh token JWT without signature: %s");

            // Rotation the connection does not declare is not persisted: the result carrying the
            // new token is returned, but the stored credentials keep the old one.
            if (!expectsTokenRotation) {
                logger.warnV("Refresh token rotation detected but %s doesn't declare it. Subsequent requests for access tokens by '%s' may fail",
                        keyString, userString);
                return result;
            }

            // Saving is attempted only in the BACKEND process type and only when no transaction is
            // attached. In either of the other cases the new token reaches the caller in the
            // result but is not stored.
            if (ApplicationConfigurator.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
                logger.warnV("Refresh token for '%s' on %s was changed but can't be saved back outside backend. Subsequent requests for access tokens are likely to fail",
                        userString, keyString);
            } else if (TransactionContext.hasAttachedTransaction()) {
                logger.warnV("Refresh token for '%s' on %s was changed but can't be saved back from existing transaction. Subsequent requests for access tokens are likely to fail",
                        userString, keyString);
            } else {
                logger.infoV("Refresh token for '%s' on %s changed, save it", userString, keyString);
                try {
                    ConnectionCredentialsCRUDService cs = SpringUtils.getBean(ConnectionCredentialsCRUDService.class);
                    cs.storeOAuth2RefreshToken_NT(authCtx, newRefreshToken, oAuth2Client.getClientId(), credentialsKey);
                } catch (IOException | CodedException e) {
                    // IO and coded failures while storing are turned into an unchecked
                    // CodedRuntimeException with the invalid-config code. The freshly acquired
                    // access token is then lost to the caller.
                    throw new CodedRuntimeException(ConnectionCodes.ERR_CONNECTION_INVALID_CONFIG, "Failed to save OAuth2 refresh token to user's credentials", e);
                }
            }
        } else {
            logger.infoV("Refresh token unchanged from %s for '%s'", keyString, userString);
        }

        return result;
    }

    /**
     * Same as the full overload with forceRefresh set to false.
     */
    public static OAuth2Client.AccessTokenResult acquireAccessTokenFromRefreshTokenAndUpdate(AuthCtx authCtx, OAuth2Client oAuth2Client, String refreshToken, boolean useOIDCIdToken, boolean expectsTokenRotation, String credentialsKey, String kind) throws URISyntaxException, IOException, ParseException, DKUSecurityException {
        return acquireAccessTokenFromRefreshTokenAndUpdate(authCtx, oAuth2Client, refreshToken, useOIDCIdToken, expectsTokenRotation, credentialsKey, kind, false);
    }

    /**
     * Returns "header.payload.[SIGNATURE_REMOVED]" when the token has at least two dot-separated
     * parts and each of the first two is 3 or more characters long; otherwise it returns empty.
     * For example, "abc.def.xyz" and "abc.def" both give "abc.def.[SIGNATURE_REMOVED]", while
     * "ab.cdef.x" is rejected because its header is too short. "abc." is rejected too, since split
     * drops the trailing empty part and leaves one part.
     */
    public static Optional<String> extractTokenAsJWTWithoutSignature(String token) {
        // cheap check that the token looks like a JWT
        if (token == null || !token.contains(".")) {
            return Optional.empty();
        }

        String[] parts = token.split("\\.");
        if (parts.length < 2) {
            return Optional.empty();
        }
        // header and payload must not be trivially short
        if (parts[0].length() < 3 || parts[1].length() < 3) {
            return Optional.empty();
        }

        return Optional.of(parts[0] + "." + parts[1] + ".[SIGNATURE_REMOVED]");
    }

    public static Optional<String> extractTokenAsJWTMainPartWithoutSignature(String token) {
        Optional<String> jwtOpt = extractTokenAsJWTWithoutSignature(token);
        if (jwtOpt.isEmpty()) {
            return Optional.empty();
        }
        String jwt = jwtOpt.get();

        // Splitting the stripped form again yields header, payload and the placeholder, so
        // parts[1] is the payload.
        String[] parts = jwt.split("\\.");
        if (parts.length < 2) {  // should never happen
            return Optional.empty();
        }

        try {
            // Commons Codec's decodeBase64 accepts both the standard and the URL-safe alphabets.
            // The decoded bytes are read as UTF-8, and any failure gives an empty result instead
            // of an exception.
            return Optional.of(new String(Base64.decodeBase64(parts[1]), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * Tokens that don't pass the JWT shape check in extractTokenAsJWTWithoutSignature are never
     * logged, not even in part.
     */
    public static void logAsJWTWithoutSignatureOrNothing(String token, String logFormat) {
        extractTokenAsJWTWithoutSignature(token).ifPresent(jwt -> logger.debugV(logFormat, jwt));
    }

    /**
     * Every message written by the methods above goes through this logger in the "dip.oauth2"
     * category.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.oauth2");
}
