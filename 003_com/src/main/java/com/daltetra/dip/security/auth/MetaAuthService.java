/*
 * Resolves the caller's AuthCtx from an HTTP request. It checks the API ticket header first, then
 * the Authorization header, which is tried as a JWT bearer token and then as a public API key, and
 * on some entry points it falls back to the UI session. Every resolved context is passed through
 * applyProxyUser, which lets an admin context act as the user named in X-DKU-ProxyUser. Methods
 * returning AuthCtxUsage give back a closeable object: for tickets, closing it releases the ticket
 * use, and if proxying fails the ticket is closed before the exception is rethrown. _NT variants
 * wrap the lookup in a read transaction.
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicAPIKey;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MetaAuthService {

    @Autowired private PublicAPIKeyAuthService publicApi;
    @Autowired private UIAuthService ui;
    @Autowired private TicketAuthService ticket;
    @Autowired private TransactionService transactionService;
    @Autowired private AuthCtxCreationService authCtxCreationService;
    @Autowired private JWTBearerTokenAuthService jwtBearerTokenAuthService;

    /**
     * Package-private setter that replaces the injected ticket service.
     */
    void setTicketAuthService(TicketAuthService ticket) { this.ticket = ticket; }


    /**
     * The read transaction covers only the lookup; the returned usage is closed later by the
     * caller, after the transaction has ended.
     */
    public AuthCtxUsage getTicketOrKeyAndContext_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKeyAndContext(req);
        }
    }
    /**
     * A ticket header takes precedence even when an Authorization header is also present; with
     * neither header the call fails as not authenticated and there is no UI-session fallback.
     */
    public AuthCtxUsage getTicketOrKeyAndContext(HttpServletRequest req) throws DKUSecurityException {
        try {
            if(req.getHeader("x-dku-apiticket") == null) {
                if (req.getHeader("authorization") != null) {
                    AuthCtx authCtx = getAuthCtxFromAuthorizationHeader(req);
                    authCtx = applyProxyUser(req, authCtx);
                    // The context recorded for auditing is the proxied one, so audit entries show
                    // the effective user.
                    AuditContextBase.setAuthContext(authCtx);
                    return new SimpleDSSAuthCtxUsage(authCtx);
                }
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            } else {
                // The ticket use taken here is released only when the returned usage is closed, so
                // callers must close it on every path.
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);

                try {
                    AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                    AuditContextBase.setAuthContext(authCtx);
                    return new ProxyTicketUsage(tu, authCtx);
                } catch (Exception e) {
                    // On proxy user error, close the ticket (decrement use counter) as it will not be passed-up.
                    tu.closeNoException();
                    // Precise rethrow: only DKUSecurityException or unchecked exceptions can reach
                    // here, so the declared throws clause still holds.
                    throw e;
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    public AuthCtx getTicketOrKey_NT(HttpServletRequest req) throws DKUSecurityException {
        try (Transaction t = transactionService.beginRead()){
            return getTicketOrKey(req);
        }
    }
    /**
     * Unlike getTicketOrKeyAndContext, the ticket path returns a bare AuthCtx, so the caller has
     * nothing to close.
     */
    public AuthCtx getTicketOrKey(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if (req.getHeader("authorization") != null) {
                authCtx = getAuthCtxFromAuthorizationHeader(req);
            } else {
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            }
            AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
            AuditContextBase.setAuthContext(proxyAuthCtx);
            return proxyAuthCtx;
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * The Authorization header is used only when APIAuthUtils recognises a Basic or Bearer scheme;
     * otherwise the UI session is read without the XSRF check, and the audit context is not set
     * here.
     */
    public AuthCtx getFromAnyNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if(APIAuthUtils.hasBasicOrBearerHeader(req)) {
                authCtx = getAuthCtxFromAuthorizationHeader(req);
            } else {
                authCtx = ui.getUserNoXSRF(req);
            }
            // The UI lookup's result is passed on unchanged when no proxy header is present, so a
            // null can reach the caller; verifyDebugAccess_NT checks for it.
            return applyProxyUser(req, authCtx);
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Same order as getFromAnyNoXSRF, except that the UI session lookup enforces the XSRF check.
     */
    public AuthCtx getFromAny(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            if(req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if(APIAuthUtils.hasBasicOrBearerHeader(req)) {
                authCtx = getAuthCtxFromAuthorizationHeader(req);
            } else {
                authCtx = ui.getUser(req);
            }
            return applyProxyUser(req, authCtx);
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    //---------------------------------------------------------------
    // Meta auth getters with payload
    //---------------------------------------------------------------
    public AuthCtxUsage getWithContextFromAnyOrNullNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        try {
            // Unlike the other lookups, this one returns null instead of throwing when no header
            // is present and no UI session exists; it does not set the audit context.
            if (req.getHeader("x-dku-apiticket") == null) {
                if (req.getHeader("authorization") != null) {
                    AuthCtx authCtx = getAuthCtxFromAuthorizationHeader(req);
                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                } else {
                    AuthCtx authCtx = ui.getUserNoXSRF(req);
                    if (authCtx == null) {
                        return null;
                    } else {
                        AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                        return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                    }
                }
            } else {
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);

                try {
                    AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                    return new ProxyTicketUsage(tu, authCtx);
                } catch (Exception e) {
                    // On proxy user error, close the ticket (decrement use counter) as it will not be passed-up.
                    tu.closeNoException();
                    throw e;
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }
    /**
     * Same branches as the OrNull variant, but with the XSRF check, and a missing UI session
     * raises NotAuthenticatedException instead of returning null.
     */
    public AuthCtxUsage getWithContextFromAny(HttpServletRequest req) throws DKUSecurityException {
        try {
            if(req.getHeader("x-dku-apiticket") == null) {
                if (req.getHeader("authorization") != null) {
                    AuthCtx authCtx = getAuthCtxFromAuthorizationHeader(req);
                    AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                    return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                } else {
                    AuthCtx authCtx = ui.getUser(req);
                    if(authCtx != null) {
                        AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
                        return new SimpleDSSAuthCtxUsage(proxyAuthCtx);
                    } else {
                        throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
                    }
                }
            } else {
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);

                try {
                    AuthCtx authCtx = applyProxyUser(req, tu.getAuthCtx());
                    return new ProxyTicketUsage(tu, authCtx);
                } catch (Exception e) {
                    // On proxy user error, close the ticket (decrement use counter) as it will not be passed-up.
                    tu.closeNoException();
                    throw e;
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    //---------------------------------------------------------------
    // verifyDebugAccess
    //---------------------------------------------------------------
    /** Verify that a debug request is allowed, either:
    ** - Request has the DSS shared secret
    ** - Caller is an admin
    **/
    public void verifyDebugAccess_NT(HttpServletRequest req) throws DKUSecurityException {
        // The resolved context is discarded; only the access check matters to callers of this
        // overload.
        verifyDebugAccess_NT(req, false);
    }
    public AuthCtx verifyDebugAccess_NT(HttpServletRequest req, boolean checkXSRF) throws DKUSecurityException {

        // The shared secret is checked before any transaction is opened; a match returns a none
        // context and skips proxy-user handling.
        String ss = req.getHeader("X-DKU-IPythonSharedSecret");
        if (ss != null && StringUtils.equals(ss.trim(), SharedSecretUtils.getSharedSecret(true))) {
            logger.debug("Debug call allowed via shared secret");
            return DSSAuthCtx.newNone();
        }

        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx;
            if(checkXSRF) {
                authCtx = getFromAny(req);
            } else {
                authCtx = getFromAnyNoXSRF(req);
            }
            // Both the null and the non-admin failure use the same message, so the response does
            // not reveal which check failed.
            if(authCtx == null) {
                throw new DKUSecurityException("You are not allowed to call this");
            }
            if(!authCtx.isAdmin()){
                throw new DKUSecurityException("You are not allowed to call this");
            }
            logger.debug("Debug call allowed via AuthCtx");
            return  authCtx;
        }
    }

    /**
     * JWT is attempted first; any JWT rejection returns null and the same header is retried as a
     * public API key.
     */
    private AuthCtx getAuthCtxFromAuthorizationHeader(HttpServletRequest req) throws DKUSecurityException, IOException {
        // Check if it looks like a bearerToken. First check if it could be a JWT ( e.g. contains 3 sections separated by a '.')
        AuthCtx jwtAuthCtx = tryGetJwtAuthCtx(req);
        if (jwtAuthCtx != null) {
            return jwtAuthCtx;
        }

        // Try to use it as a PublicAPIKey if last condition is not true
        PublicAPIKey key = publicApi.getKey(req);
        // Reached for non-JWT-shaped headers, for JWT auth being disabled, and for rejected JWTs
        // alike.
        return DSSAuthCtx.forAPIKey(key);
    }

    private AuthCtx tryGetJwtAuthCtx(HttpServletRequest req) throws DKUSecurityException {
        String authorizationHeader = req.getHeader("authorization");
        if (!looksLikeJWTBearer(authorizationHeader)) {
            logger.trace("Authorization does not look like JWT, bailing out of JWT auth");
            return null;
        }
        // Settings are fetched only after the cheap format check, so non-JWT headers never trigger
        // a settings read.
        GeneralSettingsDAO.GeneralSettings generalSettings = ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN();
        if (!generalSettings.jwtAuthSettings.enabled) {
            logger.trace("JWT auth is not enabled in the settings, bailing out of JWT auth");
            return null;
        }

        // Example: "Bearer a.b.c  " yields "a.b.c"; the prefix is already known to be present from
        // looksLikeJWTBearer.
        String bearerToken = authorizationHeader.substring("Bearer ".length()).trim();
        try {
            AuthCtx authCtx = jwtBearerTokenAuthService.getAuthCtx(bearerToken);
            // Marks the context as obtained through a JWT so later checks and logs can tell it
            // apart from API-key access.
            authCtx.addVia("jwt-bearer-token");

            return authCtx;
        } catch (NotAuthenticatedException | UnauthorizedException e) {
            // Only these two exception types fall back to an API key; anything else thrown by the
            // JWT service propagates to the caller.
            logger.debug("Bearer token was not accepted as JWT, will fall back to API key", e);
            return null;
        }
    }

    private boolean looksLikeJWTBearer(String authorizationHeader) {
        // We are looking for "Bearer <token>" with a compact JWT format,
        // meaning a bearer token starting (case sensitive) with "Bearer " and containing 2 '.' else it's not a JWT.
        if (authorizationHeader == null ||
            !authorizationHeader.startsWith("Bearer "))
            return false;

        String bearerToken = authorizationHeader.substring("Bearer ".length()).trim();
        // Example: "Bearer x.y.z" counts 2 dots and passes; "bearer x.y.z" fails the prefix check;
        // "Bearer abc" or "Bearer a.b.c.d" fail the count.
        return bearerToken.chars().filter(c -> c == '.').count() == 2;
    }

    /**
     * Only an admin context may switch identity; the new context is created from the header value,
     * keeps the original as its parent, and records the original identifier in its via list.
     */
    private AuthCtx applyProxyUser(HttpServletRequest req, AuthCtx originalAuthCtx) throws DKUSecurityException {
        if(req.getHeader("X-DKU-ProxyUser") != null){
            if(!originalAuthCtx.isAdmin()){
                throw new UnauthorizedException("Original AuthCtx is not admin, proxyuser denied","proxyuser-denied");
            }
            String proxyUser = req.getHeader("X-DKU-ProxyUser");

            AuthCtx proxyAuthCtx = authCtxCreationService.create(proxyUser);

            proxyAuthCtx.addParent(originalAuthCtx);
            proxyAuthCtx.addVia("proxyuser-from: " + originalAuthCtx.getIdentifier());

            return proxyAuthCtx;
        } else {
            return originalAuthCtx;
        }

    }

    /**
     * Wraps a context that holds no resource, so close does nothing and there is no payload.
     */
    private static class SimpleDSSAuthCtxUsage implements AuthCtxUsage {
        private final AuthCtx authCtx;

        public SimpleDSSAuthCtxUsage(AuthCtx authCtx) {
            this.authCtx = authCtx;
        }

        @Override
        public void close() throws Exception { }

        @Override
        public AuthCtx getAuthCtx() {
            return authCtx;
        }

        @Override
        public Object getPayload() {
            return null;
        }
    }

    /**
     * Ties the proxied context to the ticket use: closing releases the ticket, and the payload is
     * the ticket itself.
     */
    private static class ProxyTicketUsage implements AuthCtxUsage {
        private final APITicketService.TicketUsage ticketUsage;
        private final AuthCtx proxyAuthCtx;

        public ProxyTicketUsage(APITicketService.TicketUsage ticketUsage, AuthCtx proxyAuthCtx) {
            this.ticketUsage = ticketUsage;
            this.proxyAuthCtx = proxyAuthCtx;
        }

        @Override
        public void close() throws Exception {
            ticketUsage.close();
        }

        @Override
        public AuthCtx getAuthCtx() {
            return proxyAuthCtx;
        }

        @Override
        public Object getPayload() {
            return ticketUsage.getTicket();
        }
    }

    /**
     * Static field initialised at class load, so it is ready before any instance method logs, even
     * though it is declared last.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.security.auth");
}
