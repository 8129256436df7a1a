/*
 * Manages browser sessions and resolves the caller of each request. A session is a persisted
 * record holding the user, a random access token that the login flow puts in the auth cookie, a
 * salt for the XSRF token, and grant and refresh times. getUserInternal tries an API key header
 * first and then the access cookie, and it checks the XSRF header against the session when asked.
 * setXSRFCookie derives its value from the same token and salt, so a session must already exist
 * when it runs. Callers of addSession and destroyCurrentSession own the transaction and must
 * commit it.
 */
package com.daltetra.fm.server.security;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.auth.SessionRevocationReasonRegistry;
import com.daltetra.dip.security.auth.SessionRevokedException;
import com.daltetra.dip.security.auth.UIAuthServiceBase;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.model.db.FMPersonalAPIKey;
import com.daltetra.fm.model.db.FMUser;
import com.daltetra.fm.model.db.FMUserSession;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.db.DatabaseAccessService;

import java.util.List;
import java.util.Map;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FMUIAuthService extends UIAuthServiceBase {

    @Autowired
    private DatabaseAccessService dbService;

    /**
     * Granted and refreshed start at the current time. The entity is only persisted on the
     * thread's entity manager and becomes durable when the caller commits, as the login handlers
     * do.
     */
    public FMUserSession addSession(FMUser user) {
        final FMUserSession ret = new FMUserSession();
        ret.setUser(user);
        ret.setAccessToken(SecretKeyGenerator.generate());
        ret.setXsrfTokenSalt(SecretKeyGenerator.generate(8));
        ret.setGranted(System.currentTimeMillis());
        ret.setRefreshed(System.currentTimeMillis());
        dbService.getThreadEM().persist(ret);
        return ret;
    }

    public void destroyCurrentSession(HttpServletRequest req) throws DKUSecurityException {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        String cookieAT = cookies.get(getAccessCookieName());
        if (cookieAT == null) {
            return; // User already logged out
        }
        // Here the cookie value is used as the entity's primary key for find, whereas
        // getLocalSession queries the accessToken column.
        FMUserSession session = dbService.getThreadEM().find(FMUserSession.class, cookieAT);
        if (session == null) {
            throw new DKUSecurityException("Invalid session");
        }
        dbService.getThreadEM().remove(session);
    }

    /**
     * Returns null instead of throwing, both when the cookie is missing and when no session
     * matches, so callers treat either case as an unauthenticated request.
     */
    private FMUserSession getLocalSession(Map<String, String> cookies) {

        String cookieAT = cookies.get(getAccessCookieName());

        if (cookieAT == null) {
            logger.trace("No access_token cookie received");
            return null;
        }

        FMUserSession session = dbService.getSingleResult(FMUserSession.class, "SELECT u from fmusersession u where u.accessToken=?1", cookieAT);

        if (session == null) {
            logger.warn("Received access token does not correspond to any valid session");
            return null;
        }

        return session;
    }

    /**
     * An API key header that resolves to no user is not an error, and the method falls back to the
     * cookie session. API-key callers get a context with no access token and skip the XSRF check,
     * which applies only to cookie sessions. Null means no caller was identified.
     */
    public AuthCtx getUserInternal(Map<String, String> cookies, String apiKeyHeader, String xsrfTokenHeader, boolean checkXSRF) {
        if (apiKeyHeader != null) {
            FMUser user = getUserFromApiKeyHeader(apiKeyHeader);
            if (user != null) {
                return FMAuthCtx.forUserFromUI(user, null);
            }
        }

        FMUserSession session = getLocalSession(cookies);
        if (session != null) {
            if (checkXSRF) {
                checkXSRF(session.getAccessToken(), session.getXsrfTokenSalt(), xsrfTokenHeader);
            }
            return FMAuthCtx.forUserFromUI(session.getUser(), session.getAccessToken());
        }
        return null;
    }

    private FMUser getUserFromApiKeyHeader(String apiKeyHeader) {
        // A header of the form keyId:secret is checked only against the key with that ID. A header
        // without a colon is treated as a bare secret and tried against every stored key until one
        // verifies. split drops trailing empty strings, so "abc:" becomes the single part "abc"
        // and takes the bare-secret path. Shapes such as "a:b:c" or an empty header yield null.
        String[] parts = apiKeyHeader.trim().split(":");
        if (parts.length == 2) {
            FMPersonalAPIKey key = dbService.getSingleResult(FMPersonalAPIKey.class,
                "SELECT pak from fmpersonalapikey pak WHERE pak.keyId = ?1", parts[0]);
            if (key != null) {
                try {
                    if (key.verifySecret(parts[1])) {
                        return key.getUser();
                    }
                } catch (CodedException e) {
                    logger.errorV(e,
                        "Unable to validate API key. " +
                            "The personal API key with ID=%s might be corrupted in the database.", key.getKeyId());
                    return null;
                }
            }
        } else if (parts.length == 1 && parts[0].length() > 0) {
            List<FMPersonalAPIKey> allKeys = dbService.listResults(FMPersonalAPIKey.class,
                "SELECT pak from fmpersonalapikey pak");
            for (FMPersonalAPIKey key : allKeys) {
                try {
                    if (key.verifySecret(parts[0])) {
                        return key.getUser();
                    }
                } catch (CodedException e) {
                    logger.errorV(e,
                        "Unable to validate API key. " +
                            "The personal API key with ID=%s might be corrupted in the database.", key.getKeyId());
                }
            }
        }
        return null;
    }

    /**
     * Requires a session for the request's access cookie, because the session from getLocalSession
     * is used directly. The cookie covers the whole site and its secure flag follows the
     * application setting.
     */
    public void setXSRFCookie(HttpServletRequest req, HttpServletResponse resp) {
        Map<String, String> cookies = ServletUtils.parseCookies(req);
        FMUserSession session = getLocalSession(cookies);
        assert (session != null);

        String xsrfValue = computeXSRFToken(session.getAccessToken(), session.getXsrfTokenSalt());
        Cookie c2 = new Cookie(getXSRFCookieName(), xsrfValue);
        c2.setPath("/");
        c2.setSecure(DKUApp.secureCookies());
        resp.addCookie(c2);
    }

    @Override
    protected SessionRevokedException.Reason getSessionRevocationReason(String accessToken) {
        // Looks the token up in the shared revocation registry and falls back to an unknown reason
        // when none is recorded.
        return SessionRevocationReasonRegistry.getOrUnknown(accessToken);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.fm.auth");

}
