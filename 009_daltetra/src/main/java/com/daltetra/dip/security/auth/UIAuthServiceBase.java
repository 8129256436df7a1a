/*
 * Base for services that find the logged-in user of a UI request from cookies and headers, with
 * XSRF checking. Cookie names are made per instance by appending an MD5 hex of the instance id to
 * fixed prefixes. The public getters collect the cookies, the API key header and an XSRF token
 * from an HTTP or websocket upgrade request and hand them to getUserInternal, which subclasses
 * implement. The mandatory variants turn a null result into NotLoggedInException. The expected
 * XSRF token is a SHA-256 hex of the salt and the access token, and subclasses compare against it
 * through checkXSRF.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.ServletUtils;

import java.io.IOException;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.eclipse.jetty.websocket.api.UpgradeRequest;

public abstract class UIAuthServiceBase {

    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";

    /**
     * Chooses how a websocket upgrade supplies its XSRF token; getMandatoryUser reads it from the
     * dku.security.websocket.xsrfStrategy property.
     */
    public enum WebSocketXsrfStrategy {
        NONE,
        SUBPROTOCOL;
    }

    public static String getAccessCookieName() {
        // Appending a hash of the instance id gives each instance id its own cookie name.
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(DKUApp.dipInstanceId());
    }

    /**
     * Extends the package-level NotLoggedInException, so handlers of that type also catch this
     * one.
     */
    public static class NotLoggedInException extends com.daltetra.dip.security.auth.NotLoggedInException {
        private static final long serialVersionUID = 1L;
        public NotLoggedInException(String string) {
            super(string);
        }
    }

    protected static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        // Example: salt s and token t hash the string "s:t"; a null salt or token becomes the text
        // "null" through string concatenation.
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    protected static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        // The presence of the X-XSRF-TOKEN header is not checked separately: a missing header
        // simply fails the validation.
        if (System.getenv("DKU_NO_XSRF") == null) {
            String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
            // equals returns false for a null header value, which leads to the exception.
            if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
                throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    protected abstract AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfToken, boolean checkXSRF)
            throws IOException;

    public AuthCtx getUser(HttpServletRequest req) throws IOException  {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);
        // true asks the subclass to validate the header token.
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true);
    }

    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException  {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        // Passes no XSRF token and turns checking off.
        return getUserInternal(cookies, apiKeyHeader, null, false);
    }

    public AuthCtx getMandatoryUser(UpgradeRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        boolean checkXSRF = true;
        String xsrfToken = null;
        // When the property is unset, SUBPROTOCOL is used; an unknown value makes valueOf throw
        // IllegalArgumentException.
        switch(WebSocketXsrfStrategy.valueOf(DKUApp.getProperty("dku.security.websocket.xsrfStrategy", WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {
        case NONE:
            checkXSRF = false;
            break;
        case SUBPROTOCOL:
            // The XSRF token is passed as a "xsrf-<token>" websocket subprotocol
            if (req.getSubProtocols() != null) {
                for (String protocol : req.getSubProtocols()) {
                    if (protocol != null && protocol.startsWith("xsrf-")) {
                        // Example: subprotocol "xsrf-abc" yields token "abc". The first match
                        // wins; with no match the token stays null while checking stays on.
                        xsrfToken = protocol.substring(5);
                        break;
                    }
                }
            }
            break;
        }

        // No API key header is read for websocket upgrades.
        AuthCtx u = getUserInternal(cookies, null, xsrfToken, checkXSRF);
        if (u == null) throw new NotLoggedInException("Not logged-in");

        return u;
    }

    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return u;
    }

    public <T extends AuthCtx> T getMandatoryUserAs(HttpServletRequest req, Class<T> ofClazz) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        // cast throws ClassCastException if the user is not of the requested type.
        return ofClazz.cast(u);
    }

    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if (u == null) throw new NotLoggedInException("Not logged-in");
        return u;
    }

    public abstract void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException;


}
