/*
 * Exposes public-API endpoints that report who the caller is, exchange a webapp ticket plus
 * forwarded browser cookies for an API ticket, and create personal API keys. Each request endpoint
 * resolves an AuthCtx, either from the request's ticket or key, from the browser session, or from
 * cookies sent inside a JSON body of headers. The info endpoints turn that context into an
 * AuthCtxInfo and write it as JSON. Every endpoint sets the audit auth context before emitting its
 * success event, and audits then rethrows any exception.
 */
package com.daltetra.dip.server.api.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.SymetricCryptoService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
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
    @Autowired private MetaAuthService authService;
    @Autowired private UIAuthService uiAuthService;
    @Autowired private TicketAuthService ticketAuthService;
    @Autowired private APITicketService apiTicketService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    @Autowired private SymetricCryptoService symetricCryptoService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PermissionsService permissionsService;

    /**
     * Response shape for the info endpoints; groups, secrets and userForImpersonation stay null
     * when the auth source does not qualify for them.
     */
    static class AuthCtxInfo{
        AuthCtx.AuthSource authSource;
        List<String> via;
        String authIdentifier;
        Collection<String> groups;
        String userProfile;
        String associatedDSSUser;
        String userForImpersonation;
        List<SimpleKeyValue> secrets;
    }

    /**
     * Resolves the caller from the ticket or key on the request inside a read transaction that is
     * closed before the info is built, since infoFromAuthCtx_NT opens its own transaction when
     * secrets are requested.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/auth/info" , method = RequestMethod.GET)
    public void getAuthInfo(HttpServletRequest req, HttpServletResponse resp,
                            @RequestParam(required=false) boolean withSecrets) throws Exception {
        try {
            AuthCtx authCtx;
            try (var t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            var info = infoFromAuthCtx_NT(authCtx, withSecrets);
            // Set before emitting so the success event is attributed to the resolved caller; on
            // failure no context has been set by this method.
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping(value="/publicapi/auth/info-from-browser" , method = RequestMethod.GET)
    public void getAuthInfoFromBrowser(HttpServletRequest req, HttpServletResponse resp,
                                       @RequestParam(required=false)  boolean withSecrets,
                                       @RequestParam(required=false) String callOrigin) throws Exception {
        try {
            AuthCtx authCtx;
            try (var t = transactionService.beginRead()) {
                // we dont check for XSRF token here
                authCtx = uiAuthService.getMandatoryUserNoXSRF(req);
            }
            var info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Works from headers that a client forwards in the POST body rather than the request's own
     * cookies; access cookies are tried first and identity cookies are the fallback.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/auth/info-from-browser-headers" , method = RequestMethod.POST)
    public void getAuthInfoFromBrowserHeaders(HttpServletRequest req, HttpServletResponse resp,
                                              @RequestParam(required=false)  boolean withSecrets,
                                              @RequestParam(required=false) String callOrigin) throws Exception {
        try {
            var parsedCookies = getParsedCookiesFromHeadersBody(req);

            AuthCtx authCtx;
            try {
                authCtx = getAuthCtxFromAccessCookies(parsedCookies);
            } catch (NotAuthenticatedException e) {
                // Only NotAuthenticatedException triggers the fallback; an UnauthorizedException
                // from the access-cookie lookup, or any failure of this identity lookup, reaches
                // the outer catch and is audited as a failure.
                authCtx = getAuthCtxFromIdentityCookies(parsedCookies);
                if (withSecrets) {
                    logger.warn("Tried to get info-from-browser-headers with secrets, but only have an identity token, not sending secrets");
                }
                // Identity cookies alone are not enough to release secrets, so the flag is forced
                // off even when the caller asked for them.
                withSecrets = false;
            }
            var info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }

    /**
     * Trades a webapp ticket for a ticket acting as the user named by the forwarded identity
     * cookies; the secret of that proxy ticket is the response body.
     */
    @AuditInline
    @RequestMapping(value="/publicapi/auth/ticket-from-browser-headers" , method = RequestMethod.POST)
    public void getAPITicketFromBrowserHeaders(HttpServletRequest req, HttpServletResponse resp,
                                               @RequestParam(required=false) String callOrigin) throws Exception {
        // The ticket usage is a resource, so it is closed when this block ends, whether the
        // exchange succeeds or throws.
        try (var ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {
            var ticket = ticketUsage.getTicket();

            if (!(ticket.getPayload() instanceof WebAppBackendRunner)) {
                // We only support this for webapp tickets
                throw new DKUSecurityException("Only webapp tickets can be exchanged for impersonated tickets");
            }

            var parsedCookies = getParsedCookiesFromHeadersBody(req);
            var cookieProvidedAuthCtx = getAuthCtxFromIdentityCookies(parsedCookies);

            APITicketService.Ticket proxyTicket;
            // Proxy tickets are cached on the original ticket keyed by the cookie-derived context,
            // so repeating the exchange for the same context returns the stored ticket and skips
            // both the permission check and ticket creation.
            if (ticket.getTicketsObtainedUsingCookies().containsKey(cookieProvidedAuthCtx)) {
                // We already have a ticket for this from and to auth contexts
                proxyTicket = ticket.getTicketsObtainedUsingCookies().get(cookieProvidedAuthCtx);
            } else {
                if (!permissionsService.canObtainAPITicketFromCookies(ticket.getOriginalUser(), cookieProvidedAuthCtx)) {
                    throw new DKUSecurityException("User " + ticket.getOriginalUser() + " is not allowed to obtain an API ticket for " + cookieProvidedAuthCtx + " using cookies");
                }
                // The new ticket keeps the original payload, and its description records where it
                // came from, e.g. "Proxied from " followed by the original description.
                proxyTicket = apiTicketService.createTicket(cookieProvidedAuthCtx, "Proxied from " + ticket.getDescription(), ticket.getPayload());
                ticket.withTicketObtainedUsingCookies(cookieProvidedAuthCtx, proxyTicket);
            }
            AuditContextBase.setAuthContext(cookieProvidedAuthCtx);
            auditTrailService.generic("security-get-auth-ticket-from-cookies").with("callOrigin", callOrigin).emit();
            writeJSON(resp, proxyTicket.getSecret());
        } catch (Exception e) {
            auditTrailService.failure("security-get-auth-ticket-from-cookies", e).emit();
            throw e;
        }
    }

    /**
     * Reads a JSON object of header names to values and parses its "cookie" entry into a
     * name-to-value map, returning an empty map when that entry is absent.
     */
    private Map<String, String> getParsedCookiesFromHeadersBody(HttpServletRequest req) throws IOException {
        var obj = getRequestBodyAs(req, JsonObject.class);
        // Keys are copied first so that the object is not modified while its entry set is being
        // iterated.
        var keys = new HashSet<String>();
        for (var e: obj.entrySet()) {
            keys.add(e.getKey());
        }
        // Case-normalization because header names are case-insensitive
        for (var key: keys) {
            // Adds a lower-cased copy next to each original key, e.g. "Cookie" also becomes
            // "cookie"; if two keys differ only by case, which value ends up under the lower-cased
            // key depends on the set's iteration order.
            obj.add(key.toLowerCase(Locale.ENGLISH), obj.get(key));
        }
        var setCookieElt = obj.get("cookie");
        Map<String, String> parsedCookies = new HashMap<>();
        if (setCookieElt != null) {
            parsedCookies = ServletUtils.parseCookies(setCookieElt.getAsString());
        }
        return parsedCookies;
    }

    /**
     * Looks up a session from access cookies in its own read transaction; a null result becomes
     * NotAuthenticatedException, which the caller relies on to fall back to identity cookies.
     */
    private AuthCtx getAuthCtxFromAccessCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserInternal(parsedCookies, null, null, false);
        }
        if (authCtx == null) {
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        }
        return authCtx;
    }
    /**
     * Same contract as the access-cookie lookup but uses identity cookies; here a null result
     * propagates to the endpoint instead of triggering another fallback.
     */
    private AuthCtx getAuthCtxFromIdentityCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try (var t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserFromIdentityInternal(parsedCookies, null, false);
        }
        if (authCtx == null) {
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        }
        return authCtx;
    }

    /**
     * Copies source, via chain and identifier for every context; groups, and optionally secrets,
     * are filled only for USER_FROM_UI and PERSONAL_API_KEY sources, so tickets or other sources
     * never expose them.
     */
    private AuthCtxInfo infoFromAuthCtx_NT(AuthCtx authCtx, boolean withSecrets) throws IOException{
        AuthCtxInfo info = new AuthCtxInfo();
        info.authSource = authCtx.getAuthSource();
        info.via = authCtx.getVia();

        info.authIdentifier = authCtx.getIdentifier();

        if (info.authSource == AuthCtx.AuthSource.USER_FROM_UI || info.authSource == AuthCtx.AuthSource.PERSONAL_API_KEY) {
            info.groups = authCtx.getGroups();

            if (withSecrets) {
                // Secrets come from the stored user record looked up by the auth identifier, read
                // in a separate read transaction.
                try (Transaction t = transactionService.beginRead()) {
                    UsersDAO.User u = usersDAO.getMandatoryUnsafe(info.authIdentifier);
                    // A user without secrets leaves info.secrets null rather than an empty list.
                    if (u.secrets != null) {
                        info.secrets = new ArrayList<>();
                        for (AbstractSQLConnection.CustomDatabaseProperty cdp : u.secrets) {
                            SimpleKeyValue skv = new SimpleKeyValue();
                            skv.key = cdp.name;
                            skv.value = symetricCryptoService.decryptIfEncrypted(cdp.value); // secrets may be stored encrypted
                            info.secrets.add(skv);
                        }
                    }
                }
            }
        }


        info.userProfile = authCtx.getUserProfile();
        info.associatedDSSUser = authCtx.getAssociatedDSSUser();

        // Contexts with source NONE leave userForImpersonation null.
        if (authCtx.getAuthSource() != AuthCtx.AuthSource.NONE) {
            info.userForImpersonation = authCtx.getDSSUserForImpersonation();
        }

        return info;
    }

    /**
     * Creates a personal API key for the caller inside a write transaction opened for the API
     * request, and returns the created key as JSON.
     */
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/personal-api-keys", method = RequestMethod.POST)
    public void createPersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String label) throws Exception {
        try {
            PersonalPublicAPIKey key;
            try (final RWTransaction t = transactionService.beginWriteForAPI(req)) {
                // Contexts with no associated user are rejected before any key is created, so
                // nothing is committed for them.
                if (t.getUser().getAssociatedDSSUser() == null) {
                    throw new DKUSecurityException("This authentication context is not associated to a user, cannot create a personal API key");
                }
                key = publicAPIKeysService.createPersonalAPIKeyInternal(t.getUser(), label);
                // The commit message records the label, the caller's identifier and the new key
                // id; a null label is written as "null".
                t.commit("Created personal API key " + label + " for " + t.getUser().getIdentifier() + ", keyid=" + key.id);
            }
            // Emitted only after the transaction block has exited, so an exception from creation
            // or commit goes to the failure audit instead of this success event.
            auditTrailService.generic("security-user-create-personal-api-key").with("keyId", key.id).emit();

            writeJSON(resp, key);
        } catch (Exception e) {
            auditTrailService.failure("security-user-create-personal-api-key", e).emit();
            throw e;
        }
    }

    /**
     * Shared by all instances; used to warn when secrets are requested but only an identity token
     * is available.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.publicapi.auth");
}
