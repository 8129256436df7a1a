/*
 * Turns the X-DKU-APITicket request header into API ticket information through APITicketService,
 * for handlers that need ticket-based authentication. The two lookup methods return null for a
 * missing or refused ticket, and record the ticket's auth context in the audit context when one is
 * found. The Mand variants and failIfNoTicket build on them and throw a SecurityException instead
 * of returning null, adding a force-reload hint when X-DKU-CallOrigin is "notebook".
 */
package com.daltetra.dip.security.auth;

import com.daltetra.common.audit.AuditContextBase;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;

import java.io.IOException;
import java.io.UncheckedIOException;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class TicketAuthService {
    @Autowired private APITicketService apiTicketService;

    /**
     * Returns null when the ticket is missing, unrecognized or refused. The audit context is set
     * only on success.
     */
    public APITicketService.TicketUsage getAndUseTicket(HttpServletRequest req){
        String apiTicketHeader = req.getHeader("X-DKU-APITicket");
        APITicketService.TicketUsage tu;
        try {
            tu = apiTicketService.getAndUseTicket(apiTicketHeader);
        } catch (DKUSecurityException e) {
            // A ticket that is refused counts as unrecognized.
            return null;
        } catch (IOException e) {
            // I/O failures are not treated as a refusal: they are wrapped unchecked so they reach
            // the caller instead of looking like an unknown ticket.
            throw new UncheckedIOException(e);
        }
        if (tu != null) {
            AuditContextBase.setAuthContext(tu.getAuthCtx());
        }
        return tu;
    }
    
    /**
     * Follows the same lookup and audit-context rule as getAndUseTicket, but asks
     * APITicketService.getTicketAuthCtx and returns only the auth context.
     */
    public AuthCtx getTicketAuthCtx(HttpServletRequest req){
        String apiTicketHeader = req.getHeader("X-DKU-APITicket");
        AuthCtx tu;
        try {
            tu = apiTicketService.getTicketAuthCtx(apiTicketHeader);
        } catch (DKUSecurityException e) {
            // A refused ticket yields null here, matching getAndUseTicket.
            return null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (tu != null) {
            AuditContextBase.setAuthContext(tu);
        }
        return tu;
    }


    /**
     * The returned usage is handed to the caller, unlike in failIfNoTicket, which closes its own
     * usage.
     */
    public APITicketService.TicketUsage getAndUseMandTicket(HttpServletRequest req) throws IOException {
        APITicketService.TicketUsage t = getAndUseTicket(req);
        if (t == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException("Ticket not given or unrecognized. Force reload the notebook.");
            } else {
                throw new SecurityException("Ticket not given or unrecognized");
            }
        }
        return t;
    }

    public AuthCtx getMandTicketAuthCtx(HttpServletRequest req) throws IOException {
        AuthCtx t = getTicketAuthCtx(req);
        if (t == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException("Ticket not given or unrecognized. Force reload the notebook.");
            } else {
                throw new SecurityException("Ticket not given or unrecognized");
            }
        }
        return t;
    }
    
    public void failIfNoTicket(HttpServletRequest req) throws Exception {
        APITicketService.TicketUsage ticket = getAndUseTicket(req);
        if (ticket == null) {
            String origin = req.getHeader("X-DKU-CallOrigin");
            if (StringUtils.isNotBlank(origin) && origin.equals("notebook")) {
                throw new SecurityException("You are not allowed to call this API. Force reload the notebook.");
            } else {
                throw new SecurityException("You are not allowed to call this API");
            }
        }
        // Only the presence of a valid ticket matters here, so the usage is closed as soon as the
        // check passes.
        ticket.close();
    }
}
