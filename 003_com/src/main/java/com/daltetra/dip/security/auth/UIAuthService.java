/*
 * Authenticates browser requests and websocket upgrades and manages session cookies. createSession
 * stores a session with random access and identity tokens and an XSRF salt, and returns cookies
 * for the tokens. getUserInternal later resolves a SaaS access cookie or the local access cookie
 * to a session, optionally checks the XSRF header against a SHA-256 of salt and access token, and
 * otherwise falls back to an internal API key. The getMandatoryUser variants turn a null result
 * into a revocation or not-logged-in exception, and setXSRFCookie sends the expected XSRF token to
 * the frontend. ipBoundSessions is read once after construction and governs both session creation
 * and validation.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.dao.UserSession;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.AchievementsService;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.SAASInstanceService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.eclipse.jetty.websocket.api.UpgradeRequest;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

// Primary user authentication: uses the access cookie and X-XSRF-TOKEN header sent from the frontend
@Service
public class UIAuthService {

    @Autowired
    private SessionsDAO sessionsDAO;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private InternalAPIKeysService internalApiKeysService;

    @Autowired
    private AchievementsService achievementsService;

    @Autowired
    private SAASInstanceService saasInstanceService;

    @Autowired
    private UsersService usersService;

    @Autowired
    private GeneralSettingsDAO gsDAO;

    @Autowired
    private LicenseStatusService licenseStatusService;

    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String IDENTITY_TOKEN_COOKIE_PREFIX = "dss_identity_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";
    public static final String GRAPHICS_EXPORT_API_KEY_COOKIE = "dku_graphics_export_api_key";
    public static final String PKCE_CODE_VERIFIER_COOKIE_NAME = "pkce_code_verifier";

    private static final String SAME_SITE_ATTRIBUTE = "SameSite";
    private static final String NONE_VALUE = "None";

    /**
     * The suffix is the MD5 hex of the instance id, so instances with different ids use different
     * cookie names; the name is recomputed on every call.
     */
    public static String getAccessCookieName() {
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getIdentityCookieName() {
        return IDENTITY_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    /**
     * Whether sessions are tied to the IP they were created from; false until readSettings runs.
     */
    private boolean ipBoundSessions;

    /**
     * Runs once after dependency injection, so later changes to the setting are not picked up by
     * this service.
     */
    @PostConstruct
    public void readSettings() {
        ipBoundSessions = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.ipBoundSessions;
        if (ipBoundSessions) {
            logger.info("Enabling IP-bound sessions");
        }
    }

    /**
     * Remote SaaS lookups are cached per access token for 10 minutes after writing, for at most
     * 500 tokens; denied results are cached as well.
     */
    private Cache<String /* access token */, SAASInstanceService.UserAccessSummary> cachedSAASCredentials = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    /**
     * Builds and stores a new session and returns its identity and access cookies without writing
     * them to a response. granted and refreshed both start at the current time. With
     * ipBoundSessions on, the session is bound to the audit context's original IP, and a missing
     * context or IP aborts with an IOException before anything is stored.
     */
    public List<Cookie> createSession(String userLogin) throws IOException {
        List<Cookie> ret = new ArrayList<>();
        UserSession userSession = new UserSession();
        userSession.accessToken = SecretKeyGenerator.generate();
        userSession.identityToken = SecretKeyGenerator.generate();
        userSession.xsrfTokenSalt = SecretKeyGenerator.generate(8);
        userSession.granted = System.currentTimeMillis();
        userSession.refreshed = System.currentTimeMillis();
        if (ipBoundSessions) {
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            if (acd == null) {
                logger.error("No AuditContextData, cannot assign session IP");
                throw new IOException("Unable to create session");
            }
            String userOriginalIP = acd.originalIP;
            if (userOriginalIP == null) {
                logger.error("No originalIP in AuditContextData, cannot assign session IP");
                throw new IOException("Unable to create session");
            }
            userSession.ip = userOriginalIP;
        }
        // The session is stored before the cookies are built, so an earlier failure leaves neither
        // a stored session nor cookies.
        sessionsDAO.addSession(userLogin, userSession);

        // Both cookies are HttpOnly so page scripts cannot read them, use path "/" so every
        // request carries them, and are Secure or SameSite=None only when the configuration asks
        // for it.
        Cookie ic = new Cookie(getIdentityCookieName(), userSession.identityToken);
        ic.setHttpOnly(true);
        ic.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            ic.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        ic.setPath("/");
        ret.add(ic);

        Cookie c = new Cookie(getAccessCookieName(), userSession.accessToken);
        c.setHttpOnly(true);
        c.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            c.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        c.setPath("/");
        ret.add(c);

        return ret;
    }

    /**
     * Adds every cookie returned by createSession to the response.
     */
    public void createSession(HttpServletResponse resp, String userLogin) throws IOException {
        List<Cookie> cookies = createSession(userLogin);
        for (Cookie c : cookies) {
            resp.addCookie(c);
        }
    }

    /**
     * Stores the PKCE code verifier in a cookie so that it is available across the login redirections.
     * A null verifier deletes the cookie instead.
     * @param resp The HttpServletResponse
     * @param codeVerifier the PKCE code Verifier to store in the cookie storage
     */
    public void createPKCECodeVerifierCookie(HttpServletResponse resp, String codeVerifier) {
        if (codeVerifier != null) {
            Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, codeVerifier);
            ic.setHttpOnly(true);
            ic.setSecure(ApplicationConfigurator.secureCookies());
            if (ApplicationConfigurator.sameSiteNoneCookies()) {
                ic.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
            }
            ic.setPath("/");
            resp.addCookie(ic);
        } else {
            deletePKCECodeVerifierCookie(resp);
        }
    }

    /**
     * Deletes the PKCE code verifier cookie
     */
    public void deletePKCECodeVerifierCookie(HttpServletResponse resp) {
        // An empty value with max age 0 makes the browser drop the cookie; the path must match the
        // "/" used at creation for it to address the same cookie.
        Cookie ic = new Cookie(PKCE_CODE_VERIFIER_COOKIE_NAME, "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);
    }

    /**
     * Returns any cookie with the verifier name; empty when the request has no cookies at all,
     * since getCookies returns null in that case.
     */
    public Optional<String> getCodeVerifierFromCookie(HttpServletRequest req) {
        if (req.getCookies() == null) return Optional.empty();
        return Arrays.asList(req.getCookies()).stream()
                .filter(c -> c.getName().equals(PKCE_CODE_VERIFIER_COOKIE_NAME))
                .map(Cookie::getValue).findAny();
    }

    /**
     * Removes the stored session for the access cookie with LOGGED_OUT as the reason, then expires
     * both the identity and the access cookie. Without an access cookie nothing is removed or
     * cleared, even if an identity cookie is present. The assert, active only with assertions
     * enabled, limits this to non-SaaS authentication.
     */
    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        assert (!ApplicationConfigurator.isSAASAuth());

        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            // No cookie, nothing to do
            return;
        }
        sessionsDAO.removeSession(cookieAT, SessionRevokedException.Reason.LOGGED_OUT);

        Cookie ic = new Cookie(getIdentityCookieName(), "");
        ic.setPath("/");
        ic.setMaxAge(0);
        ic.setHttpOnly(true);
        resp.addCookie(ic);

        Cookie c = new Cookie(getAccessCookieName(), "");
        c.setPath("/");
        c.setMaxAge(0);
        c.setHttpOnly(true);
        resp.addCookie(c);
    }

    /**
     * How websocket upgrades pass the XSRF token: NONE skips the check, and SUBPROTOCOL reads the
     * token from a subprotocol named "xsrf-<token>".
     */
    public enum WebSocketXsrfStrategy {
        NONE, SUBPROTOCOL
    }

    /**
     * SHA-256 hex of "salt:accessToken"; for salt "ab" and token "xyz" the hashed input is
     * "ab:xyz". The token can be derived again from session data at any time, so nothing extra is
     * stored.
     */
    private static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    private static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        // When the DKU_NO_XSRF environment variable is set to any value the check is skipped;
        // otherwise a missing (null) header never equals the digest and fails like a wrong one.
        if (System.getenv("DKU_NO_XSRF") == null) {
            String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
            if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
                throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    /**
     * Used only after authentication has returned null. It throws with the revocation reason
     * stored for the access token, and returns normally when there is no access cookie so that the
     * caller throws its own not-logged-in error.
     */
    private void failIfSessionRevoked(Map<String, String> cookies) {
        // An access cookie was sent but did not resolve to a user: report the revocation reason
        String accessToken = cookies.get(getAccessCookieName());
        if (accessToken != null) {
            throw new SessionRevokedException("Session revoked", sessionsDAO.getSessionRevocationReason(accessToken));
        }
    }

    /**
     * Returns null when the login no longer maps to a user, so a session for a deleted user
     * authenticates nobody. Each successful resolution also resets the achievements session timer
     * for this token.
     */
    private AuthCtx getAuthCtx(String login, String accessToken) throws IOException {
        UsersDAO.User u = usersDAO.getOrNullUnsafe(login);
        if (u == null) {
            return null;
        }
        AuthCtx liu = DSSAuthCtx.forUserFromUI(usersService, login, accessToken);
        achievementsService.resetSessionTimer(liu, accessToken);
        return liu;
    }

    /**
     * Authenticates as the key's associated user, passing the key itself as the access token when
     * building the context.
     */
    private AuthCtx getFromInternalAPIKey(String apiKeyHeader) throws IOException {
        if (apiKeyHeader == null) {
            return null;
        }
        InternalAPIKeysService.APIKey apiKey = internalApiKeysService.get(apiKeyHeader);
        if (apiKey == null) {
            return null;
        }
        return getAuthCtx(apiKey.associatedUser, apiKey.key);
    }

    /**
     * A missing SaaS cookie yields a fresh empty summary rather than null. On a cache miss the
     * remote answer is cached first; a positive answer then triggers a users list sync, and a sync
     * failure is rethrown as an IOException. Cache hits skip the sync.
     */
    private SAASInstanceService.UserAccessSummary getSAASAccess(Map<String, String> cookies) throws IOException {
        assert (ApplicationConfigurator.isSAASAuth());
        String saasAccessToken = cookies.get(SAAS_ACCESS_TOKEN_COOKIE);
        if (saasAccessToken == null) {
            return new SAASInstanceService.UserAccessSummary();
        }
        SAASInstanceService.UserAccessSummary cached = cachedSAASCredentials.getIfPresent(saasAccessToken);
        if (cached != null) {
            logger.info("SAAS instance, using cached details");
            return cached;
        }
        logger.info("SAAS instance, authenticating remotely");
        SAASInstanceService.UserAccessSummary uia = saasInstanceService.getAccess(saasAccessToken);
        cachedSAASCredentials.put(saasAccessToken, uia);
        if (uia.hasAccess) {
            logger.info("SAAS instance,syncing users list");
            try {
                saasInstanceService.syncUsersList();
            } catch (CodedException e) {
                throw new IOException("Failed to sync SaaS users list", e);
            }
        }
        return uia;
    }

    /**
     * Returns null when the access cookie is missing or unknown. With ipBoundSessions and
     * checkSessionIP both true, the original IP from the audit context must equal the session's
     * IP. A missing context or IP is an IOException, while a session with no stored IP or a
     * different IP is rejected by returning null.
     */
    private UserSession getLocalSession(Map<String, String> cookies, boolean checkSessionIP) throws IOException {
        assert (!ApplicationConfigurator.isSAASAuth());

        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            logger.trace("No access_token cookie received");
            return null;
        }

        UserSession session = sessionsDAO.getUserLoginWithSession(cookieAT);
        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
            return null;
        }
        if (ipBoundSessions && checkSessionIP) {
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            if (acd == null) {
                logger.error("No AuditContextData, cannot validate session IP");
                throw new IOException("Unable to process query");
            }
            String userOriginalIP = acd.originalIP;
            if (userOriginalIP == null) {
                logger.error("No originalIP in AuditContextData, cannot validate session IP");
                throw new IOException("Unable to process query");
            }
            if (session.ip == null) {
                // Session exists but no IP was bound to it when it was created
                logger.error("Session does not have an IP bound to it, rejecting it");
                return null;
            }
            if (!session.ip.equals(userOriginalIP)) {
                // On a mismatch, reject the session
                logger.errorV("Session IP mismatch (user:%s, session:%s), rejecting it", userOriginalIP, session.ip);
                return null;
            }
            logger.trace(() -> String.format("IP-bound sessions: OK (clientIP: %s, originalIP: %s, xff: %s)", acd.clientIP, userOriginalIP, acd.xForwardedFor));
        }
        return session;
    }

    /**
     * Same lookup as getLocalSession, but keyed by the identity cookie and without any IP check.
     */
    private UserSession getLocalIdentity(Map<String, String> cookies) throws IOException {
        assert (!ApplicationConfigurator.isSAASAuth());

        String cookieIT = cookies.get(getIdentityCookieName());
        if (cookieIT == null) {
            logger.trace("No identity_token cookie received");
            return null;
        }

        UserSession session = sessionsDAO.getUserLoginWithIdentity(cookieIT);
        if (session == null) {
            logger.warn("Received identity token does not correspond to any valid session");
        }
        return session;
    }

    /**
     * Tries either the SaaS access (under SaaS auth) or the local session, then the internal API
     * key header. An XSRF failure throws a SecurityException rather than falling through to the
     * API key. A session whose user no longer exists returns getAuthCtx's null without trying the
     * API key. Returns null when nothing authenticates.
     */
    public AuthCtx getUserInternal(
            Map<String, String> cookies,
            String apiKeyHeader,
            String xsrfTokenHeader,
            boolean checkXSRF,
            boolean checkSessionIP
    ) throws IOException {
        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            if (saasAccess != null && saasAccess.hasAccess) {
                if (checkXSRF) {
                    checkXSRF(saasAccess.accessToken, saasAccess.xsrfTokenSalt, xsrfTokenHeader);
                }

                return getAuthCtx(saasAccess.login, saasAccess.accessToken);
            }
        } else {
            UserSession session = getLocalSession(cookies, checkSessionIP);
            if (session != null) {
                if (checkXSRF) {
                    checkXSRF(session.accessToken, session.xsrfTokenSalt, xsrfTokenHeader);
                }

                return getAuthCtx(session.user, session.accessToken);
            }
        }

        return getFromInternalAPIKey(apiKeyHeader);
    }

    /**
     * XSRF is still checked against the access token and salt of the session found through the
     * identity cookie, so that cookie alone is not enough when checkXSRF is true.
     */
    public AuthCtx getUserFromIdentityInternal(
            Map<String, String> cookies,
            String xsrfTokenHeader,
            boolean checkXSRF
    ) throws IOException, UnauthorizedException {
        if (ApplicationConfigurator.isSAASAuth()) {
            // Identity tokens are not used with SaaS authentication
            return null;
        }

        UserSession session = getLocalIdentity(cookies);
        if (session != null) {
            if (checkXSRF) {
                checkXSRF(session.accessToken, session.xsrfTokenSalt, xsrfTokenHeader);
            }

            return getAuthCtx(session.user, session.accessToken);
        }

        return null;
    }

    /**
     * Takes the API key from the X-DKU-APIKey header and always checks both XSRF and the session
     * IP.
     */
    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");
        String xsrfTokenHeader = req.getHeader(XSRF_TOKEN_HEADER);

        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, true, true);
    }

    /**
     * Same as getUser but without XSRF validation; the session IP is still checked.
     */
    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String apiKeyHeader = req.getHeader("X-DKU-APIKey");

        return getUserInternal(cookies, apiKeyHeader, null, false, true);
    }

    public AuthCtx getMandatoryUser(UpgradeRequest req) throws IOException {
        return getMandatoryUser(req, false);
    }

    /**
     * For websocket upgrades, the graphics-export cookie, read only when allowed, takes the place
     * of the API key header. XSRF is checked only when that cookie is absent and the strategy is
     * not NONE. A property value that names no strategy makes valueOf throw an
     * IllegalArgumentException.
     */
    public AuthCtx getMandatoryUser(UpgradeRequest req, boolean allowGraphicsExportApiKey) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String graphicsExportApiKey = null;
        if (allowGraphicsExportApiKey) {
            graphicsExportApiKey = cookies.get(GRAPHICS_EXPORT_API_KEY_COOKIE);
        }
        boolean checkXSRF = true;
        String xsrfToken = null;
        switch (WebSocketXsrfStrategy.valueOf(ApplicationConfigurator.getProperty("dku.security.websocket.xsrfStrategy", WebSocketXsrfStrategy.SUBPROTOCOL.name()))) {
            case NONE:
                checkXSRF = false;
                break;
            case SUBPROTOCOL:
                // The XSRF token is passed as a "xsrf-<token>" websocket subprotocol
                if (req.getSubProtocols() != null) {
                    for (String protocol : req.getSubProtocols()) {
                        if (protocol != null && protocol.startsWith("xsrf-")) {
                            xsrfToken = protocol.substring("xsrf-".length());
                            break;
                        }
                    }
                }
                break;
        }

        AuthCtx u = getUserInternal(cookies, graphicsExportApiKey, xsrfToken, graphicsExportApiKey == null && checkXSRF, true);
        if (u == null) {
            failIfSessionRevoked(cookies);
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    /**
     * Cookies are parsed again only on the failure path, to report a revocation reason before the
     * generic not-logged-in error.
     */
    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) {
            failIfSessionRevoked(ServletUtils.parseCookies(req));

            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    public AuthCtx getMandatoryUserNoXSRF(HttpServletRequest req) throws IOException {
        AuthCtx u = getUserNoXSRF(req);
        if (u == null) {
            failIfSessionRevoked(ServletUtils.parseCookies(req));
            throw new NotLoggedInException("Not logged-in");
        }
        return u;
    }

    /**
     * Meant for SaaS authentication; the inner assert checks isSAASAuth only when assertions are
     * enabled.
     */
    public SAASInstanceService.UserAccessSummary getSAASAccess(HttpServletRequest req) throws IOException {
        return getSAASAccess(ServletUtils.parseCookies(req));
    }

    /**
     * Sends the token the frontend echoes in the XSRF header, computed from the current session
     * the same way checkXSRF recomputes it. Unlike the session cookies it is not HttpOnly, so
     * scripts can read it. The request must already carry a valid session, which the asserts check
     * only when assertions are enabled.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String xsrfValue;
        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            assert (saasAccess != null);
            xsrfValue = computeXSRFToken(saasAccess.accessToken, saasAccess.xsrfTokenSalt);
        } else {
            UserSession session = getLocalSession(cookies, true);
            assert (session != null);
            xsrfValue = computeXSRFToken(session.accessToken, session.xsrfTokenSalt);
        }

        Cookie c2 = new Cookie(getXSRFCookieName(), xsrfValue);
        c2.setPath("/");
        c2.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            c2.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        resp.addCookie(c2);
    }

    public void failIfNotAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
        failIfNotAdmin(getMandatoryUser(req));
    }

    /**
     * Throws an UnauthorizedException coded "not-admin" when the context's permissions lack admin;
     * the request overload first requires a logged-in user with XSRF checked.
     */
    public void failIfNotAdmin(AuthCtx u) throws IOException, DKUSecurityException {
        DSSAuthCtx dssCtx = (DSSAuthCtx) u;
        if (!dssCtx.getPermissions().isAdmin()) {
            throw new UnauthorizedException("You are not admin of this DSS instance", "not-admin");
        }
    }

    /**
     * Same admin check, but the user is resolved without XSRF validation.
     */
    public void failIfNotAdminNoXSRF(HttpServletRequest req) throws IOException, DKUSecurityException {
        DSSAuthCtx dssCtx = (DSSAuthCtx) getMandatoryUserNoXSRF(req);
        if (!dssCtx.getPermissions().isAdmin()) {
            throw new UnauthorizedException("You are not admin of this DSS instance", "not-admin");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.auth");
}
