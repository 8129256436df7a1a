/*
 * Serves public API endpoints that describe the caller's authentication context, exchange
 * credentials for API tickets and create personal API keys. Each endpoint resolves an AuthCtx from
 * the request or from headers forwarded in a JSON body, emits an audit event and writes a JSON
 * response. On any exception it emits a failure audit event and rethrows. The three info endpoints
 * share infoFromAuthCtx_NT, which fills an AuthCtxInfo and, when asked, reads and decrypts the
 * user's stored secrets. Lookups run in short read transactions that close before the response is
 * written; key creation commits a write transaction before auditing.
 */
package com.daltetra.dip.server.api.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.UserProperty;
import com.daltetra.dip.dao.UsersDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.APIAuthUtilsBase;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.security.model.PersonalPublicAPIKey;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.ServletUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.SecretString;
import com.daltetra.dip.webapps.backend.WebAppBackendRunner;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Spring controller; every dependency below is field-injected, so the class relies on the
 * container and is not built directly.
 */
@Controller
public class PublicAPIAuthCtxController extends PublicAPIControllerBase {
    
    @Autowired private MetaAuthService authService;
    @Autowired private UIAuthService uiAuthService;
    @Autowired private TicketAuthService ticketAuthService;
    /**
     * Creates new tickets and turns a ticket secret back into its AuthCtx; null from that lookup
     * means no matching ticket.
     */
    @Autowired private APITicketService apiTicketService;
    @Autowired private UsersDAO usersDAO;
    @Autowired private TransactionService transactionService;
    /**
     * Used only in infoFromAuthCtx_NT, to decrypt secret user properties.
     */
    @Autowired private PasswordEncryptionService symetricCryptoService;
    @Autowired private PublicAPIKeysService publicAPIKeysService;
    @Autowired private AuditTrailService auditTrailService;
    @Autowired private PermissionsService permissionsService;
    
    /**
     * JSON shape written by the three info endpoints. Fields left unset are null, for example
     * groups and secrets for a context that is not groups-aware.
     */
    static class AuthCtxInfo {
        AuthCtx.AuthSource authSource;
        List<String> via;
        String authIdentifier;
        Collection<String> groups;
        String userProfile;
        String associatedDSSUser;
        String userForImpersonation;
        /**
         * Each entry holds a property name and its plain or decrypted value; stays null unless
         * secrets were requested and the user record has a secrets list.
         */
        List<SimpleKeyValue> secrets;
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info", method = RequestMethod.GET)
    public void getAuthInfo(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) boolean withSecrets) throws Exception {
        try {
            AuthCtx authCtx;
            // The read transaction covers only the lookup; infoFromAuthCtx_NT opens its own when
            // it needs the user record.
            try(Transaction t = transactionService.beginRead()) {
                authCtx = authService.getTicketOrKey(req);
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            // Set before the event is emitted, so the event is attributed to the resolved caller.
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser", method = RequestMethod.GET)
    public void getAuthInfoFromBrowser(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) boolean withSecrets,
            @RequestParam(required = false) String callOrigin,
            @RequestParam(required = false, defaultValue = "false") boolean withXSRFCheck
            ) throws Exception {
        try {
            AuthCtx authCtx;
            try(Transaction t = transactionService.beginRead()) {
                if(withXSRFCheck)
                    authCtx = uiAuthService.getMandatoryUser(req);
                else
                    authCtx = uiAuthService.getMandatoryUserNoXSRF(req);
            }
            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            // callOrigin is recorded as given and may be null.
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/info-from-browser-headers", method = RequestMethod.POST)
    public void getAuthInfoFromBrowserHeaders(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam(required = false) boolean withSecrets,
            @RequestParam(required = false) String callOrigin
            ) throws Exception {
        try {
            // Header names are lowercased here, so the has(...) checks below match any casing sent
            // by the client.
            JsonObject parsedHeaders = getParsedHeadersFromHeadersBody(req);
            AuthCtx authCtx;
            
            if(parsedHeaders.has("authorization")) {
                // An unknown key is reported as NotAuthenticatedException rather than passed on as
                // a null context.
                String apiKey = APIAuthUtilsBase.getKeyStr(parsedHeaders);
                try(Transaction t = transactionService.beginRead()) {
                    PublicAPIKey key = publicAPIKeysService.getKey(apiKey);
                    if(key == null)
                        throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                    authCtx = DSSAuthCtx.forAPIKey(key);
                }
            } else if(parsedHeaders.has("x-dku-apiticket")) {
                authCtx = apiTicketService.getTicketAuthCtx(parsedHeaders.get("x-dku-apiticket").getAsString());
                if(authCtx == null)
                    throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
            } else {
                // Access cookies are tried first. If they fail, identity cookies are used and
                // secrets are withheld: a call with withSecrets=true and only an identity cookie
                // returns info without secrets and logs a warning.
                Map<String,String> parsedCookies = getParsedCookiesFromParsedHeaders(parsedHeaders);
                try {
                    authCtx = getAuthCtxFromAccessCookies(parsedCookies);
                } catch(NotAuthenticatedException t) {
                    authCtx = getAuthCtxFromIdentityCookies(parsedCookies);
                    if(withSecrets) {
                        logger.warn("Tried to get info-from-browser-headers with secrets, but only have an identity token, not sending secrets");
                    }
                    withSecrets = false;
                }
            }

            AuthCtxInfo info = infoFromAuthCtx_NT(authCtx, withSecrets);
            AuditContextBase.setAuthContext(authCtx);
            auditTrailService.generic("security-get-auth-info").with("callOrigin", callOrigin).emit();
            writeJSON(resp, info);
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-info", e).emit();
            throw e;
        }
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/ticket", method = RequestMethod.POST)
    public void getAPITicket(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String callOrigin) throws Exception {
        try {
            AuthCtxUsage usage = authService.getTicketOrKeyAndContext_NT(req);
            AuditContextBase.setAuthContext(usage.getAuthCtx());
            APITicketService.Ticket newTicket = null;
            if (usage.getPayload() != null && usage.getPayload() instanceof APITicketService.Ticket) {
                APITicketService.Ticket originalTicket = (APITicketService.Ticket)usage.getPayload();
                newTicket = apiTicketService.createTicket(usage.getAuthCtx(), "API ticket exchanged by " + usage.getAuthCtx().getIdentifier(), originalTicket.payload);
            } else {
                newTicket = apiTicketService.createTicket(usage.getAuthCtx(), "API ticket exchanged by " + usage.getAuthCtx().getIdentifier(), null);
            }
            auditTrailService.generic("security-get-auth-ticket").with("callOrigin", callOrigin).emit();
            // Unlike ticket-from-browser-headers, the secret is wrapped in an object under
            // "ticket".
            writeJSON(resp, JF.obj().with("ticket", newTicket.getSecret()).get());
        } catch(Exception e) {
            auditTrailService.failure("security-get-auth-ticket", e).emit();
            throw e;
        }
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/ticket-from-browser-headers", method = RequestMethod.POST)
    public void getAPITicketFromBrowserHeaders(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String callOrigin) throws Exception {
        try {
            try (APITicketService.TicketUsage ticketUsage = ticketAuthService.getAndUseMandTicket(req)) {
                APITicketService.Ticket ticket = ticketUsage.getTicket();
                if (! (ticket.getPayload() instanceof WebAppBackendRunner) && ! (ticket.getPayload() instanceof CodeStudioObject)) {
                    throw new DKUSecurityException("Only webapp tickets can be exchanged for impersonated tickets");
                }
    
                // Same precedence as info-from-browser-headers: authorization, then
                // x-dku-apiticket, then cookies.
                JsonObject parsedHeaders = getParsedHeadersFromHeadersBody(req);
                
                AuthCtx headersProvidedAuthCtx = null;
                if(parsedHeaders.has("authorization")) {
                    String apiKey = APIAuthUtilsBase.getKeyStr(parsedHeaders);
                    try(Transaction t = transactionService.beginRead()) {
                        PublicAPIKey key = publicAPIKeysService.getKey(apiKey);
                        if(key == null)
                            throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                        headersProvidedAuthCtx = DSSAuthCtx.forAPIKey(key);
                    }
                } else if(parsedHeaders.has("x-dku-apiticket")) {
                    headersProvidedAuthCtx = apiTicketService.getTicketAuthCtx(parsedHeaders.get("x-dku-apiticket").getAsString());
                    if(headersProvidedAuthCtx == null)
                        throw new NotAuthenticatedException("No matching auth found", "get-auth-info-bad-auth");
                } else {
                    Map<String,String> parsedCookies = getParsedCookiesFromParsedHeaders(parsedHeaders);
                    // Only identity cookies are read here; there is no attempt with access
                    // cookies.
                    headersProvidedAuthCtx = getAuthCtxFromIdentityCookies(parsedCookies);
                }

                APITicketService.Ticket proxyTicket;

                // Proxy tickets are cached on the original ticket, keyed by the header-provided
                // AuthCtx. A repeat request for the same context returns the cached ticket and
                // skips the permission check, so reuse depends on how AuthCtx compares.
                if (ticket.getTicketsObtainedUsingCookies().containsKey(headersProvidedAuthCtx)) { 
                    proxyTicket = ticket.getTicketsObtainedUsingCookies().get(headersProvidedAuthCtx);
                } else {
                    // The permission check runs only when a new proxy ticket is about to be
                    // created.
                    if (!permissionsService.canObtainAPITicketFromBrowserHeaders(ticket.getOriginalUser(), headersProvidedAuthCtx)) {
                        throw new DKUSecurityException("User " + ticket.getOriginalUser() + " is not allowed to obtain an API ticket for " + headersProvidedAuthCtx + " using cookies");
                    }
                    // The proxy ticket keeps the original payload, and its description names the
                    // source ticket.
                    proxyTicket = apiTicketService.createTicket(headersProvidedAuthCtx, "Proxied from " + ticket.getDescription(), ticket.getPayload());
                    ticket.withTicketObtainedUsingCookies(headersProvidedAuthCtx, proxyTicket);
                }
                
                AuditContextBase.setAuthContext(headersProvidedAuthCtx);
                auditTrailService.generic("security-get-auth-ticket-from-cookies").with("callOrigin", callOrigin).emit();
                // The bare secret is written as a JSON value, not wrapped in an object.
                writeJSON(resp, proxyTicket.getSecret());
            }
        } catch(Exception e) {
            // The failure event name differs from the success event name emitted above.
            auditTrailService.failure("security-get-auth-ticket-from-browser-headers", e).emit();
            throw e;
        }
    }
    
    /**
     * Adds a lowercase copy of every top-level key next to the original, so "Authorization" is
     * reachable as both "Authorization" and "authorization". If two keys differ only in case,
     * whichever is processed last sets the lowercase entry, and set order is unspecified.
     */
    private JsonObject getParsedHeadersFromHeadersBody(HttpServletRequest req) throws IOException {
        JsonObject obj = getRequestBodyAs(req, JsonObject.class);
        // Keys are collected first so that adding entries does not change the object while its
        // entry set is being iterated.
        Set<String> keys = new HashSet();
        for(Map.Entry<String,JsonElement> e : obj.entrySet()) {
            keys.add(e.getKey());
        }
        for(String key : keys) {
            obj.add(key.toLowerCase(Locale.ENGLISH), obj.get(key));
        }
        return obj;
    }
    
    private Map<String, String> getParsedCookiesFromParsedHeaders(JsonObject parsedHeaders) throws IOException {
        // With no cookie header the map stays empty, and the cookie lookups that follow end in
        // NotAuthenticatedException.
        JsonElement setCookieElt = parsedHeaders.get("cookie");
        Map<String,String> parsedCookies = new HashMap<>();
        if(setCookieElt != null)
            parsedCookies = ServletUtils.parseCookies(setCookieElt.getAsString());
        return parsedCookies;
    }
    
    /**
     * Looks up a session user from access cookies. A null result becomes
     * NotAuthenticatedException, which info-from-browser-headers catches to fall back to identity
     * cookies.
     */
    private AuthCtx getAuthCtxFromAccessCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserInternal(parsedCookies, null, null, false, false);
        }
        if(authCtx == null)
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }
    
    /**
     * Like getAuthCtxFromAccessCookies, but resolves the user from identity cookies; a null result
     * is again NotAuthenticatedException.
     */
    private AuthCtx getAuthCtxFromIdentityCookies(Map<String, String> parsedCookies) throws IOException, NotAuthenticatedException, UnauthorizedException {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = uiAuthService.getUserFromIdentityInternal(parsedCookies, null, false);
        }
        if(authCtx == null)
            throw new NotAuthenticatedException("Not authenticated", "get-auth-info-no-auth");
        return authCtx;
    }
    
    /**
     * Copies source, via chain, identifier, profile and associated user from the context. Groups
     * and secrets are filled only for groups-aware contexts. Secrets are read from the user whose
     * login matches the context identifier.
     */
    private AuthCtxInfo infoFromAuthCtx_NT(AuthCtx authCtx, boolean withSecrets) throws IOException, DKUSecurityException {
        AuthCtxInfo info = new AuthCtxInfo();
        info.authSource = authCtx.getAuthSource();
        info.via = authCtx.getVia();
        info.authIdentifier = authCtx.getIdentifier();
        if(authCtx.isGroupsAware()) {
            info.groups = authCtx.getGroups();
            if(withSecrets) {
                try(Transaction t = transactionService.beginRead()) {
                    // getMandatoryUnsafe is used to read the user record here; its own failure
                    // behaviour is not handled in this method.
                    UsersDAO.User u = usersDAO.getMandatoryUnsafe(info.authIdentifier);
                    // A null secrets list leaves info.secrets null, while an empty list yields an
                    // empty list in the response.
                    if(u.secrets != null) {
                        info.secrets = new ArrayList<>();
                        for(UserProperty property : u.secrets) {
                            SimpleKeyValue skv = new SimpleKeyValue();
                            skv.key = property.getName();
                            if(property instanceof UserProperty.SecretUserProperty) {
                                UserProperty.SecretUserProperty encryptedProperty = (UserProperty.SecretUserProperty) property;
                                // Decryption is described with visible secret visibility, the
                                // caller's context, the user login and the property name as field.
                                SecretString decryptedValue = symetricCryptoService.decryptIfEncrypted(
                                    DKUSecretAccessCtx.forDecryption(DKUSecretAccessCtx.SecretVisibility.VISIBLE)
                                        .authCtx(authCtx)
                                        .user(u.login)
                                        .field(skv.key)
                                        .build(),
                                    encryptedProperty.getSecretString());
                                // If decryption yields no secret, the value is null rather than an
                                // error.
                                skv.value = SecretString.getSecretOrNull(decryptedValue);
                            } else if(property instanceof UserProperty.PlainUserProperty) {
                                UserProperty.PlainUserProperty plainProperty = (UserProperty.PlainUserProperty) property;
                                skv.value = plainProperty.getValue();
                            } else {
                                // Any other property type aborts the whole response instead of
                                // skipping that entry.
                                throw new IllegalStateException("Unsupported user property type: " + property.getClass().getName());
                            }
                            info.secrets.add(skv);
                        }
                    }
                }
            }
        }
        info.userProfile = authCtx.getUserProfile();
        info.associatedDSSUser = authCtx.getAssociatedDSSUser();
        // Left null for contexts whose source is NONE.
        if(authCtx.getAuthSource() != AuthCtx.AuthSource.NONE)
            info.userForImpersonation = authCtx.getDSSUserForImpersonation();
        
        return info;
    }
    
    @AuditInline
    @RequestMapping(value = "/publicapi/auth/personal-api-keys", method = RequestMethod.POST)
    public void createPersonalAPIKey(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false) String label) throws Exception {
        try {
            PersonalPublicAPIKey key;
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                // A context with no associated user, such as one from a non-personal key, cannot
                // own a personal key.
                if (t.getUser().getAssociatedDSSUser() == null) {
                    throw new DKUSecurityException("This authentication context is not associated to a user, cannot create a personal API key");
                }
                key = this.publicAPIKeysService.createPersonalAPIKeyInternal(t.getUser(), t.getUser().getAssociatedDSSUser(), label, "");
                // The commit runs inside the try, before the transaction closes. The audit event
                // and response follow only after it succeeds.
                t.commit("Created personal API key " + label + " for " + t.getUser().getIdentifier() + ", keyid=" + key.id);
            }
            auditTrailService.generic("security-user-create-personal-api-key").with("keyId", key.id).emit();
            // The whole key object is written as the response.
            writeJSON(resp, key);
        } catch(Exception e) {
            auditTrailService.failure("security-user-create-personal-api-key", e).emit();
            throw e;
        }
    }
    
    /**
     * Used for the warning when secrets are withheld from an identity-only cookie login.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.publicapi.auth");
}
