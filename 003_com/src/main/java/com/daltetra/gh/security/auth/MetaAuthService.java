/*
 * Resolves the caller of a request into an AuthCtx. getTicketOrKey requires a ticket or a key and
 * records the final context in the audit context. getWithContextFromAnyOrNullNoXSRF also accepts
 * UI cookies, skips XSRF checks, and wraps the result in a closable usage that releases a used
 * ticket. Both routes pass through applyProxyUser, which may replace the context with the proxied
 * user's. getTicketOrKey_NT runs the strict route inside its own read transaction.
 */
package com.daltetra.gh.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.NotAuthenticatedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.AuthCtxCreationService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.auth.AuthCtxUsage;
import com.daltetra.dip.security.auth.TicketAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Govern's authentication of public API calls: the x-dku-apiticket header first, then the
 * authorization header (a public API key), and for the UI variant the session cookie. An
 * X-DKU-ProxyUser header from an admin then stands for that user.
 */
@Service
public class MetaAuthService {

    @Autowired private PublicAPIKeyAuthService publicApi;
    @Autowired private UIAuthService ui;
    @Autowired private TicketAuthService ticket;
    @Autowired private TransactionService transactionService;
    @Autowired private AuthCtxCreationService authCtxCreationService;

    public AuthCtx getTicketOrKey_NT(HttpServletRequest req) throws DKUSecurityException {
        // The read transaction is opened only for the lookup and is closed by try-with-resources
        // before the context reaches the caller.
        try (Transaction t = transactionService.beginRead()) {
            return getTicketOrKey(req);
        }
    }

    public AuthCtx getTicketOrKey(HttpServletRequest req) throws DKUSecurityException {
        try {
            AuthCtx authCtx;
            // Only the presence of the header is tested. An empty ticket header still takes the
            // ticket path and succeeds or fails there.
            if (req.getHeader("x-dku-apiticket") != null) {
                authCtx = ticket.getMandTicketAuthCtx(req);
            } else if (req.getHeader("authorization") != null) {
                authCtx = DSSAuthCtx.forAPIKey(publicApi.getKey(req));
            } else {
                throw new NotAuthenticatedException("Authentication not provided", "no-authentication");
            }
            AuthCtx proxyAuthCtx = applyProxyUser(req, authCtx);
            // The audit context records the proxied context, not the original one, when a proxy
            // user header was sent.
            AuditContextBase.setAuthContext(proxyAuthCtx);
            return proxyAuthCtx;
        } catch (IOException e) {
            // IO failures are logged with their cause and then replaced by a DKUSecurityException
            // that carries only the message.
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    /**
     * Returns null when the request carries no credentials. The usage of a ticket is released by
     * closing the result.
     */
    public AuthCtxUsage getWithContextFromAnyOrNullNoXSRF(HttpServletRequest req) throws DKUSecurityException {
        try {
            if (req.getHeader("x-dku-apiticket") != null) {
                // Using the ticket here opens a usage. The catch below closes that usage when
                // applying the proxy user fails, so a refused proxy request does not leave it
                // open.
                APITicketService.TicketUsage tu = ticket.getAndUseMandTicket(req);
                try {
                    return usage(applyProxyUser(req, tu.getAuthCtx()), tu);
                } catch (Exception e) {
                    tu.closeNoException();
                    throw e;
                }
            }
            // Unlike getTicketOrKey, a request without an authorization header falls back to the
            // UI session cookies instead of throwing.
            AuthCtx authCtx = req.getHeader("authorization") != null ? DSSAuthCtx.forAPIKey(publicApi.getKey(req)) : ui.getUserNoXSRF(req);
            // A null from the UI lookup is returned as null, not as a usage wrapping null. Cookie
            // and key usages carry no ticket, so closing them does nothing.
            return authCtx == null ? null : usage(applyProxyUser(req, authCtx), null);
        } catch (IOException e) {
            logger.error("Failed to read authentication info ", e);
            throw new DKUSecurityException("Failed to read authentication info");
        }
    }

    private AuthCtx applyProxyUser(HttpServletRequest req, AuthCtx originalAuthCtx) throws DKUSecurityException {
        String proxyUser = req.getHeader("X-DKU-ProxyUser");
        if (proxyUser == null) {
            return originalAuthCtx;
        }
        // Only an admin may act as another user, and the admin check is made on the original
        // context, not the proxied one.
        if (!originalAuthCtx.isAdmin()) {
            throw new UnauthorizedException("Original AuthCtx is not admin, proxyuser denied", "proxyuser-denied");
        }
        AuthCtx proxyAuthCtx = authCtxCreationService.create(proxyUser);
        // The parent link and the via entry keep the original identity attached. For example, an
        // original identifier "admin" gives the via entry "proxyuser-from: admin".
        proxyAuthCtx.addParent(originalAuthCtx);
        proxyAuthCtx.addVia("proxyuser-from: " + originalAuthCtx.getIdentifier());
        return proxyAuthCtx;
    }

    private static AuthCtxUsage usage(AuthCtx authCtx, APITicketService.TicketUsage ticketUsage) {
        return new AuthCtxUsage() {
            @Override
            public void close() throws Exception {
                if (ticketUsage != null) ticketUsage.close();
            }

            @Override
            public AuthCtx getAuthCtx() {
                return authCtx;
            }

            @Override
            public Object getPayload() {
                // The payload is the ticket for ticket-based usages and null for key or cookie
                // ones.
                return ticketUsage == null ? null : ticketUsage.getTicket();
            }
        };
    }

    private static DKULogger logger = DKULogger.getLogger("dku.security.auth");
}
