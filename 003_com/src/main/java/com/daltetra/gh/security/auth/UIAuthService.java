/*
 * Issues, resolves and revokes browser sessions, and turns request cookies and headers into an
 * AuthCtx. createSession stores a session with fresh tokens and returns HttpOnly identity and
 * access cookies. getUserInternal resolves later requests from either the SAAS cookie or the local
 * access cookie, depending on the auth mode, verifies the XSRF header, and otherwise falls back to
 * an internal API key header. setXSRFCookie gives the browser the value the header must echo. The
 * ipBoundSessions flag, read once after construction, ties each session to the client IP kept in
 * the audit context.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.dao.SessionsDAO;
import com.daltetra.dip.dao.UserSession;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.NotLoggedInException;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.server.services.InternalAPIKeysService;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.ApplicationConfigurator;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.server.services.licensing.SAASInstanceService;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Govern's UI authentication: the access cookie and X-XSRF-TOKEN header sent from the frontend,
 * the sessions held by the SessionsDAO and the users of Govern's users store.
 */
@Service
public class UIAuthService {

    @Autowired
    private SessionsDAO sessionsDAO;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private InternalAPIKeysService internalApiKeysService;

    @Autowired
    private SAASInstanceService saasInstanceService;

    public static final String ACCESS_TOKEN_COOKIE_PREFIX = "dss_access_token_";
    public static final String IDENTITY_TOKEN_COOKIE_PREFIX = "dss_identity_token_";
    public static final String SAAS_ACCESS_TOKEN_COOKIE = "dss_saas_access_token";
    public static final String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";
    public static final String XSRF_TOKEN_COOKIE_PREFIX = "dss_xsrf_token_";

    private static final String SAME_SITE_ATTRIBUTE = "SameSite";
    private static final String NONE_VALUE = "None";

    public static String getAccessCookieName() {
        // Each cookie name carries an MD5 hex of the instance id, so instances with different ids
        // use different cookie names on the same host.
        return ACCESS_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getIdentityCookieName() {
        return IDENTITY_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    public static String getXSRFCookieName() {
        return XSRF_TOKEN_COOKIE_PREFIX + DigestUtils.md5Hex(ApplicationConfigurator.dipInstanceId());
    }

    /**
     * The flag is set only in readSettings. A later change to the general setting has no effect
     * here until readSettings runs again.
     */
    private boolean ipBoundSessions;

    @PostConstruct
    public void readSettings() {
        ipBoundSessions = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().security.ipBoundSessions;
        if (ipBoundSessions) {
            logger.info("Enabling IP-bound sessions");
        }
    }

    /**
     * Caches SAAS access lookups by access token, up to 500 entries, each expiring 10 minutes
     * after it is put. Refusals are cached too, so a token granted access later may still be
     * refused for up to 10 minutes.
     */
    private Cache<String /* access token */, SAASInstanceService.UserAccessSummary> cachedSAASCredentials = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(10, TimeUnit.MINUTES)
            .build();

    public List<Cookie> createSession(String userLogin) throws IOException {
        List<Cookie> ret = new ArrayList<>();
        UserSession userSession = new UserSession();
        // The access token and the identity token are separate secrets. The access token is looked
        // up by getLocalSession, and the identity token by getUserFromIdentityInternal.
        userSession.accessToken = SecretKeyGenerator.generate();
        userSession.identityToken = SecretKeyGenerator.generate();
        // Only the salt is stored for XSRF. The XSRF token itself is never saved; computeXSRFToken
        // derives it from this salt and the access token each time.
        userSession.xsrfTokenSalt = SecretKeyGenerator.generate(8);
        userSession.granted = System.currentTimeMillis();
        userSession.refreshed = System.currentTimeMillis();
        if (ipBoundSessions) {
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            // With IP binding on, a session cannot be created without a known client IP. A session
            // stored with a null IP would be rejected by getLocalSession on every request anyway.
            if (acd == null || acd.originalIP == null) {
                logger.error("No originalIP in AuditContextData, cannot assign session IP");
                throw new IOException("Unable to create session");
            }
            userSession.ip = acd.originalIP;
        }
        // The session is stored before the cookies are built, so the returned cookies always name
        // a stored session.
        sessionsDAO.addSession(userLogin, userSession);
        ret.add(sessionCookie(getIdentityCookieName(), userSession.identityToken));
        ret.add(sessionCookie(getAccessCookieName(), userSession.accessToken));
        return ret;
    }

    private static Cookie sessionCookie(String name, String value) {
        Cookie c = new Cookie(name, value);
        // Session cookies are HttpOnly, unlike the XSRF cookie, so page scripts cannot read the
        // tokens.
        c.setHttpOnly(true);
        c.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            c.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        // Path "/" sends the cookie on every route, and destroyCurrentSession uses the same path
        // so that its replacement cookies clear these ones.
        c.setPath("/");
        return c;
    }

    public void createSession(HttpServletResponse resp, String userLogin) throws IOException {
        for (Cookie c : createSession(userLogin)) {
            resp.addCookie(c);
        }
    }

    public void destroyCurrentSession(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String cookieAT = cookies.get(getAccessCookieName());
        // Without an access cookie there is no session to remove, and the identity cookie is left
        // in place.
        if (cookieAT == null) {
            return;
        }
        sessionsDAO.removeSession(cookieAT, SessionRevokedException.Reason.LOGGED_OUT);
        // Both cookies are overwritten with empty values and max-age 0 on path "/", which tells
        // the browser to delete them. The XSRF cookie is not cleared here.
        for (String name : new String[] {getIdentityCookieName(), getAccessCookieName()}) {
            Cookie c = new Cookie(name, "");
            c.setPath("/");
            c.setMaxAge(0);
            c.setHttpOnly(true);
            resp.addCookie(c);
        }
    }

    private static String computeXSRFToken(String accessToken, String xsrfTokenSalt) {
        // For example, salt "ab" and token "xy" give the SHA-256 hex of "ab:xy". The same pair
        // always gives the same value, so the server recomputes the token instead of storing it.
        return DigestUtils.sha256Hex(xsrfTokenSalt + ":" + accessToken);
    }

    private static void checkXSRF(String accessToken, String xsrfTokenSalt, String xsrfHeaderValue) {
        // Setting the DKU_NO_XSRF environment variable to any value turns XSRF checking off for
        // every path.
        if (System.getenv("DKU_NO_XSRF") == null) {
            String expectedXSRFToken = computeXSRFToken(accessToken, xsrfTokenSalt);
            // A missing header arrives as null and never equals the digest, so a request without
            // it fails.
            if (!expectedXSRFToken.equals(xsrfHeaderValue)) {
                // This throws the unchecked java.lang.SecurityException, not one of the declared
                // IOExceptions.
                throw new SecurityException("XSRF validation failed, please refresh the page.");
            }
        }
    }

    private void failIfSessionRevoked(Map<String, String> cookies) {
        // Only called after no user was resolved. An access cookie still being present is then
        // reported as a revoked session, with the reason the DAO returns for that token. Without
        // the cookie, the caller goes on to throw NotLoggedInException.
        String accessToken = cookies.get(getAccessCookieName());
        if (accessToken != null) {
            throw new SessionRevokedException("Session revoked", sessionsDAO.getSessionRevocationReason(accessToken));
        }
    }

    /**
     * Returns null when the login no longer exists; a disabled user is refused.
     */
    private AuthCtx getAuthCtx(String login, String accessToken) throws IOException {
        UsersDAO.User u = usersDAO.getOrNullUnsafe(login);
        if (u == null) {
            return null;
        }
        return DSSAuthCtx.forUserLogin(u);
    }

    private AuthCtx getFromInternalAPIKey(String apiKeyHeader) throws IOException {
        if (apiKeyHeader == null) {
            return null;
        }
        InternalAPIKeysService.APIKey apiKey = internalApiKeysService.get(apiKeyHeader);
        // An unknown key gives null, so the request ends up with no user rather than an error.
        if (apiKey == null) {
            return null;
        }
        return getAuthCtx(apiKey.associatedUser, apiKey.key);
    }

    private SAASInstanceService.UserAccessSummary getSAASAccess(Map<String, String> cookies) throws IOException {
        String saasAccessToken = cookies.get(SAAS_ACCESS_TOKEN_COOKIE);
        if (saasAccessToken == null) {
            // Without a SAAS cookie the method returns a new empty summary rather than null.
            return new SAASInstanceService.UserAccessSummary();
        }
        SAASInstanceService.UserAccessSummary cached = cachedSAASCredentials.getIfPresent(saasAccessToken);
        if (cached != null) {
            return cached;
        }
        SAASInstanceService.UserAccessSummary uia = saasInstanceService.getAccess(saasAccessToken);
        // The result is cached before syncing. If the sync throws, later calls within 10 minutes
        // get the cached summary and skip the sync.
        cachedSAASCredentials.put(saasAccessToken, uia);
        if (uia.hasAccess) {
            try {
                // The users list is synced only on a cache miss that grants access, so at most
                // once per token while its entry stays cached.
                saasInstanceService.syncUsersList();
            } catch (CodedException e) {
                throw new IOException("Failed to sync SaaS users list", e);
            }
        }
        return uia;
    }

    private UserSession getLocalSession(Map<String, String> cookies, boolean checkSessionIP) throws IOException {
        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            return null;
        }
        UserSession session = sessionsDAO.getUserLoginWithSession(cookieAT);
        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
            return null;
        }
        // checkSessionIP lets a caller skip the IP check, but every caller in this class passes
        // true.
        if (ipBoundSessions && checkSessionIP) {
            AuditContextBase.AuditContextData acd = AuditContextBase.getContextData();
            if (acd == null || acd.originalIP == null) {
                logger.error("No originalIP in AuditContextData, cannot validate session IP");
                // A missing client IP fails the request with an exception instead of returning
                // null, so it is not reported as a revoked session.
                throw new IOException("Unable to process query");
            }
            // A session stored without an IP, which happens when binding was off at creation, is
            // rejected once binding is on.
            if (session.ip == null || !session.ip.equals(acd.originalIP)) {
                logger.errorV("Session IP mismatch (user:%s, session:%s), rejecting it", acd.originalIP, session.ip);
                return null;
            }
        }
        return session;
    }

    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean checkXSRF) throws IOException {
        // This overload always checks the session IP.
        return getUserInternal(cookies, apiKeyHeader, xsrfTokenHeader, checkXSRF, true);
    }

    /**
     * The cookie session (SAAS or local) comes first, then the internal API key header, which is
     * never checked for XSRF.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader,
                                   boolean checkXSRF, boolean checkSessionIP) throws IOException {
        // The two cookie paths are exclusive. In SAAS mode the local access cookie is never read,
        // and in local mode the SAAS cookie is never read.
        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            if (saasAccess != null && saasAccess.hasAccess) {
                if (checkXSRF) {
                    checkXSRF(saasAccess.accessToken, saasAccess.xsrfTokenSalt, xsrfTokenHeader);
                }
                // A valid cookie whose login is missing from the users store returns null here,
                // without trying the API key header.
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
        // Reached only when no cookie session was found. A null header then gives null.
        return getFromInternalAPIKey(apiKeyHeader);
    }

    public AuthCtx getUserFromIdentityInternal(Map<String, String> cookies, String xsrfTokenHeader, boolean checkXSRF) throws IOException, UnauthorizedException {
        // Identity cookies are only created for local sessions, so SAAS mode never resolves a user
        // this way.
        if (ApplicationConfigurator.isSAASAuth()) {
            return null;
        }
        String cookieIT = cookies.get(getIdentityCookieName());
        // No IP check is made on this path, even when sessions are IP-bound.
        UserSession session = cookieIT == null ? null : sessionsDAO.getUserLoginWithIdentity(cookieIT);
        if (session != null) {
            if (checkXSRF) {
                checkXSRF(session.accessToken, session.xsrfTokenSalt, xsrfTokenHeader);
            }
            return getAuthCtx(session.user, session.accessToken);
        }
        return null;
    }

    public AuthCtx getUser(HttpServletRequest req) throws IOException {
        // The internal key comes from the X-DKU-APIKey header, not from the authorization header
        // that MetaAuthService reads.
        return getUserInternal(ServletUtils.parseCookies(req), req.getHeader("X-DKU-APIKey"), req.getHeader(XSRF_TOKEN_HEADER), true, true);
    }

    public AuthCtx getUserNoXSRF(HttpServletRequest req) throws IOException {
        // MetaAuthService uses this variant as its cookie fallback, with no XSRF header and no
        // XSRF check.
        return getUserInternal(ServletUtils.parseCookies(req), req.getHeader("X-DKU-APIKey"), null, false, true);
    }

    public AuthCtx getMandatoryUser(HttpServletRequest req) throws IOException {
        AuthCtx u = getUser(req);
        if (u == null) {
            // An XSRF mismatch throws inside getUser before this point, so only a missing or
            // unresolved session reaches the revocation check.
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

    public SAASInstanceService.UserAccessSummary getSAASAccess(HttpServletRequest req) throws IOException {
        return getSAASAccess(ServletUtils.parseCookies(req));
    }

    /**
     * The cookie is not HttpOnly, so page scripts can read it and send it back in X-XSRF-TOKEN.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String xsrfValue;
        if (ApplicationConfigurator.isSAASAuth()) {
            SAASInstanceService.UserAccessSummary saasAccess = getSAASAccess(cookies);
            xsrfValue = computeXSRFToken(saasAccess.accessToken, saasAccess.xsrfTokenSalt);
        } else {
            UserSession session = getLocalSession(cookies, true);
            if (session == null) {
                // Local mode needs a live session, because without one there is no token or salt
                // to derive the value from.
                throw new NotLoggedInException("Not logged-in");
            }
            xsrfValue = computeXSRFToken(session.accessToken, session.xsrfTokenSalt);
        }
        // The cookie is not HttpOnly and holds only the derived hash, never the access token or
        // the salt.
        Cookie c = new Cookie(getXSRFCookieName(), xsrfValue);
        c.setPath("/");
        c.setSecure(ApplicationConfigurator.secureCookies());
        if (ApplicationConfigurator.sameSiteNoneCookies()) {
            c.setAttribute(SAME_SITE_ATTRIBUTE, NONE_VALUE);
        }
        resp.addCookie(c);
    }

    public void failIfNotAdmin(HttpServletRequest req) throws IOException, DKUSecurityException {
        // The request must carry a logged-in user and a matching XSRF header before the admin
        // check is made.
        failIfNotAdmin(getMandatoryUser(req));
    }

    public void failIfNotAdmin(AuthCtx u) throws IOException, DKUSecurityException {
        // The refusal carries the code "not-admin", the same code
        // GlobalPermissionsService.checkAdmin uses.
        if (!u.isAdmin()) {
            throw new UnauthorizedException("You are not admin of this Govern instance", "not-admin");
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dip.auth");
}
