/*
 * Resolves the authenticated user context for HTTP requests and web-socket upgrades, leaving token
 * lookup and revocation reasons to subclasses. Each entry point parses cookies, reads the API key
 * and XSRF inputs, and hands them to getUserInternal. The mandatory variants turn a null result
 * into an exception, raising SessionRevokedException with the subclass-provided reason when an
 * access-token cookie is present. Cookie names are a fixed prefix plus the MD5 hex of the instance
 * id, and XSRF tokens are a SHA-256 of a salt joined to the access token.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.jspecify.annotations.NonNull;

public abstract class UIAuthServiceBase {

    /**
     * Chosen on each web-socket upgrade from the dku.security.websocket.xsrfStrategy property,
     * which defaults to SUBPROTOCOL.
     */
    public enum WebSocketXsrfStrategy {
        NONE, // do not check presence of xsrf token
        SUBPROTOCOL // using a new subprotocol of the web socket request to carry the xsfr token
    }

    /**
     * The name depends only on the instance id, so each instance id yields its own stable name:
     * the prefix followed by 32 hex characters.
     */
    public static String getAccessCookieName() {
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    public static String getIdentityCookieName() {
        return IDENTITY_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    /**
     * Set the XSRF cookie (a cookie containing a token).
     */
    public abstract void setXSRFCookie(HttpServletRequest request, HttpServletResponse response) throws IOException;

    public static final String  ACCESS_TOKEN_COOKIE_PREFIX    = "dss_access_token_";
    public static final String  IDENTITY_TOKEN_COOKIE_PREFIX  = "dss_identity_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE  = "dss_saas_access_token";
    public static final String   XSRF_TOKEN_HEADER            = "X-XSRF-TOKEN";
    public static final String       XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";

    /**
     * The same salt and access token always give the same 64-character hex digest, so the expected
     * value can be recomputed on each check.
     */
    protected static String computeXSRFToken(String clientAccessTokenV2, String xsrfTokenSalt) {
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + clientAccessTokenV2);
    }

    protected static void checkXSRF(String clientAccessTokenV2, String xsrfToken, String givenXSRFToken) {
        // When DKU_NO_XSRF is set to any value, the comparison is skipped entirely.
        if (System.getenv("DKU_NO_XSRF") == null) {
            String expectedXSRFToken = computeXSRFToken(clientAccessTokenV2, xsrfToken);
            // The second argument serves as the salt; a null or mismatching given token fails,
            // because equals returns false for null.
            if (!expectedXSRFToken.equals(givenXSRFToken)) {
            	throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    /**
     * Callers treat a null result as no authenticated user; checkXSRF is false only on the no-XSRF
     * paths and under the web-socket NONE strategy.
     */
    protected abstract AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfToken, boolean checkXSRF) throws IOException;

    /**
     * Returns the reason why the session of the given access token was revoked.
     */
    protected abstract SessionRevokedException.@NonNull Reason getSessionRevocationReason(String accessToken);

    /**
     * If the cookies contain an existing access token, fail with the session revoked exception and the reason
     * associated to it being revoked.
     *
     * An exception is thrown only if an access token was found (otherwise, just return to let the caller handle non-authenticated access).
     */
    private void failIfSessionRevoked(Map<String, String> cookies) {
        // An access cookie that is present while no user was resolved is taken as a revoked
        // session; without the cookie, the caller raises the plain not-logged-in error.
        String accessToken = cookies.get(getAccessCookieName());
        if (accessToken != null) {
            throw new SessionRevokedException("Session revoked", getSessionRevocationReason(accessToken));
        }
    }

    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);

        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);

        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true);
    }

    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);

        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        // No XSRF value is read and checking is turned off, so only the cookies and the API key
        // header count.
        return getUserInternal(cookies, apiKeyHeader, null, false);
    }

    public AuthCtx getMandatoryUser(UpgradeRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);

        boolean checkXSRF = true;
        String xsrfToken = null;
        // valueOf throws IllegalArgumentException when the property holds a name other than NONE
        // or SUBPROTOCOL.
        switch (WebSocketXsrfStrategy.valueOf(DKUApp.getProperty("dku.security.websocket.xsrfStrategy",
                WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {
            case NONE:
                checkXSRF = false;
                break;
            case SUBPROTOCOL:
                if (req.getSubProtocols() != null) {
                    for (String protocol : req.getSubProtocols()) {
                        // The first subprotocol starting with "xsrf-" wins, e.g. "xsrf-abc123"
                        // yields "abc123"; when none matches, xsrfToken stays null while checkXSRF
                        // stays true.
                        if (protocol != null && protocol.startsWith("xsrf-")) {
                            xsrfToken = protocol.substring(5); // "xsrf-".length() == 5
                            break;
                        }
                    }
                }
        }
        // Upgrades pass no API key, so only cookie-based sessions can authenticate here.
        AuthCtx u = getUserInternal(cookies, null, xsrfToken, checkXSRF);

        if (u == null) {
            // The revocation check comes first because SessionRevokedException extends
            // NotLoggedInException and carries the reason; the generic error is reached only when
            // there is no access cookie.
            failIfSessionRevoked(cookies);
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) {
            // The cookies are parsed again because getUser does not return them.
            failIfSessionRevoked(ServletUtils.parseCookies(req));
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public <T extends AuthCtx>T getMandatoryUserAs(HttpServletRequest req, Class<T> ofClazz) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) {
            failIfSessionRevoked(ServletUtils.parseCookies(req));
            throw new NotLoggedInException("Not logged-in");
        }
        // Throws ClassCastException when the resolved context is not an instance of ofClazz.
        return ofClazz.cast(u);
    }

    public <T extends AuthCtx>T getMandatoryUserNoXSRF(HttpServletRequest req, Class<T> ofClazz) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if (u == null) {
            failIfSessionRevoked(ServletUtils.parseCookies(req));
            throw new NotLoggedInException("Not logged-in");
        }
        return ofClazz.cast(u);
    }

    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if (u == null) {
            failIfSessionRevoked(ServletUtils.parseCookies(req));
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }
}
