/*
 * Reports which identity a request is authenticated as, through three endpoints that differ only
 * in how they find that identity: an API ticket or key, the browser session, or cookies posted as
 * JSON in the request body. Each endpoint resolves an AuthCtx inside a short read transaction and
 * converts it to AuthCtxInfo. It then sets that context for auditing, emits a success event and
 * writes the info as JSON. Any exception is recorded as a failure of the same audit event and
 * rethrown. The cookie endpoint tries access cookies first and falls back to identity cookies only
 * on NotAuthenticatedException.
 */
package com.daltetra.gh.server.api.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtx.AuthSource;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.dao.UsersDAO;
import com.daltetra.gh.security.GlobalPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.daltetra.gh.security.auth.UIAuthService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIAuthCtxController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private UIAuthService uiAuthService;

    @Autowired
    private TicketAuthService ticketAuthService;

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private UsersDAO usersDAO;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private PasswordEncryptionService symetricCryptoService;

    @Autowired
    private PublicAPIKeysService publicAPIKeysService;

    @Autowired
    private AuditTrailService auditTrailService;

    @Autowired
    private GlobalPermissionsService permissionsService;

    /**
     * JSON shape of every response; fields that infoFromAuthCtx_NT does not set for a given auth
     * source keep their default null.
     */
    static class AuthCtxInfo {
        AuthSource authSource;
        List<String> via;
        String authIdentifier;
        Collection<String> groups;
        String userProfile;
        String associatedDSSUser;
        String userForImpersonation;
        List<SimpleKeyValue> secrets;
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info", method = { RequestMethod.GET })
    public void getAuthInfo(final HttpServletRequest req, final HttpServletResponse resp) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction covers only the identity lookup; try-with-resources closes it
            // before the response is built and written.
            try (Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }

            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx);
            // The audit context is set only after resolution succeeds, so the success event
            // carries the caller's identity; a failed lookup goes straight to the catch and is
            // audited without one.
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").emit();

            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser", method = { RequestMethod.GET })
    public void getAuthInfoFromBrowser(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam(required=false) String callOrigin) throws Exception {
        try {
            AuthCtx authCtx;
            try (Transaction t = transactionService.beginRead()) {
                // Identity comes from the browser session on this request itself; callOrigin is
                // optional and is only copied into the audit event.
                authCtx = uiAuthService.getMandatoryUserNoXSRF(req);
            }

            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();

            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser-headers", method = { RequestMethod.POST })
    public void getAuthInfoFromBrowserHeaders(final HttpServletRequest req, final HttpServletResponse resp, @RequestParam(required=false) String callOrigin) throws Exception {
        try {
            // The POST body is a JSON object of header names to values, and only its cookie header
            // is used.
            Map<String, String> parsedCookies = getParsedCookiesFromHeadersBody(req);


            AuthCtx authCtx;

            // getAuthCtxFromAccessCookies also throws NotAuthenticatedException when its lookup
            // returns null, which triggers this fallback; if the identity cookies fail too, that
            // exception reaches the outer catch.
            try {
                authCtx = getAuthCtxFromAccessCookies(parsedCookies);
             } catch (NotAuthenticatedException e) {
                 // No accessToken cookie set: try identity cookie
                 authCtx = getAuthCtxFromIdentityCookies(parsedCookies);
            }

            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();

            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    private Map<String, String> getParsedCookiesFromHeadersBody(HttpServletRequest req) throws IOException {
        // Header names are copied into a separate set first, because adding to obj while iterating
        // its entrySet would modify the map during iteration. A body of {"Cookie": "a=1"} gains a
        // "cookie" entry with the same value, so the lowercase lookup below finds it; original
        // keys stay. With no cookie header the result is an empty map.
        JsonObject obj = getRequestBodyAs(req, JsonObject.class);
        // Also accept cookies in lower case
        Set<String> keys = new HashSet<>();
        for (Map.Entry<String, JsonElement> e: obj.entrySet()) {
            keys.add(e.getKey());
        }

        for (String key: keys) {
            obj.add(key.toLowerCase(Locale.ENGLISH), obj.get(key));
        }

        JsonElement setCookieElt = obj.get("cookie");
        Map<String, String> parsedCookies = new HashMap<>() ;
        if (setCookieElt != null) {
            parsedCookies = ServletUtils.parseCookies(setCookieElt.getAsString());
        }

        return parsedCookies;
    }

    private AuthCtx getAuthCtxFromAccessCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException,
            UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t2 = transactionService.beginRead()) {
            // A null result means the cookies carry no usable access identity; it becomes
            // NotAuthenticatedException so the caller can fall back to identity cookies.
            authCtx = uiAuthService.getUserInternal(parsedCookies, null, null, false);
        }
        if (authCtx == null) {
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        }
        return authCtx;
    }

    private AuthCtx getAuthCtxFromIdentityCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException,
            UnauthorizedException {
        AuthCtx authCtx;
        try (Transaction t2 = transactionService.beginRead()) {
            // Same null rule as the access-cookie lookup, but this is the last resort, so the
            // exception propagates to the endpoint.
            authCtx = uiAuthService.getUserFromIdentityInternal(parsedCookies, null, false);
        }
        if (authCtx == null) {
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        }
        return authCtx;
    }

    private AuthCtxInfo infoFromAuthCtx_NT(AuthCtx authCtx) throws IOException, DKUSecurityException {
        AuthCtxInfo info = new AuthCtxInfo();
        info.authSource = authCtx.getAuthSource();
        info.via = authCtx.getVia();
        info.authIdentifier = authCtx.getIdentifier();
        // Groups are exposed only for browser users and personal API keys; every other source gets
        // null groups.
        if(info.authSource == AuthSource.USER_FROM_UI || info.authSource == AuthSource.PERSONAL_API_KEY) {
            info.groups = authCtx.getGroups();
        }
        info.userProfile = authCtx.getUserProfile();
        info.associatedDSSUser = authCtx.getAssociatedDSSUser();
        // With AuthSource.NONE the impersonation user is not looked up and stays null.
        if (info.authSource != AuthSource.NONE){
            info.userForImpersonation = authCtx.getDSSUserForImpersonation();
        }
        return info;
    }


    private static DKULogger logger = DKULogger.getLogger("dku.publicapi.auth");

}
