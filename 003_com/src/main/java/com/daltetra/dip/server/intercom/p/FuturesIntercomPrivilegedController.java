/*
 * Lets kernels running futures register with the futures kernel manager and obtain or give back
 * API tickets, each call first requiring the shared secret. A ticket acquired for a kernel is made
 * for the same original user as the kernel's own ticket and is also set to expire when that kernel
 * shuts down, so a kernel need not release it itself.
 */
package com.daltetra.dip.server.intercom.p;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureKernelHandle;
import com.daltetra.dip.futures.FutureKernelsManager;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class FuturesIntercomPrivilegedController extends DIPInternalControllerBase {
    
    @Autowired private SharedSecretAuthService authService;
    @Autowired private FutureKernelsManager futureKernelsManager;
    @Autowired private APITicketService apiTicketService;
    
    @AuditNotNeeded
    @RequestMapping("/api/pintercom/futures/kernel-register")
    public void registerKernel(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String kernelId,
            @RequestParam int port) throws IOException {
        authService.failIfNoSharedSecret(req);
        // Only records the kernel id and port with the manager; nothing is written to the
        // response.
        futureKernelsManager.onRegister(kernelId, port);
    }

    @AuditNotNeeded
    @RequestMapping("/api/pintercom/futures/acquire-api-ticket")
    public void acquireAPITicket(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String kernelId,
            @RequestParam String kernelAPITicket,
            @RequestParam String description) throws IOException, DKUSecurityException {
        authService.failIfNoSharedSecret(req);

        // An id the manager does not return gives null and ends the call with
        // IllegalArgumentException before any ticket is made.
        FutureKernelHandle kernel = (FutureKernelHandle) futureKernelsManager.getUsedKernel(kernelId);
        if (kernel == null) {
            throw new IllegalArgumentException("Unable to find kernel");
        }

        APITicketService.Ticket kernelTicket = apiTicketService.getTicket(kernelAPITicket);
        // The new ticket is created for the kernel ticket's original user and labeled with the
        // caller's description.
        APITicketService.Ticket ticket = apiTicketService.createTicket(kernelTicket.getOriginalUser(), description, null);

        // Expiry is tied to kernel shutdown, so tickets not released through the endpoint below
        // still end with the kernel.
        kernel.addOnShutdown(() -> {
            logger.info("Removing ticket for " + description);
            apiTicketService.expireTicket(ticket);
        });

        // Only the ticket secret is written back, as JSON.
        writeJSON(resp, ticket.getSecret());
    }

    @AuditNotNeeded
    @RequestMapping("/api/pintercom/futures/release-api-ticket")
    public void releaseAPITicket(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String kernelAPITicket,
            @RequestParam String apiTicket) throws IOException, DKUSecurityException {
        authService.failIfNoSharedSecret(req);

        /* Sanity check: resolves the kernel ticket, failing if it is not a valid ticket */
        apiTicketService.getTicketAuthCtx(kernelAPITicket);

        // Expires the named ticket now; the shutdown hook registered when it was acquired may
        // later expire it again.
        APITicketService.Ticket ticket = apiTicketService.getTicket(apiTicket);
        apiTicketService.expireTicket(ticket);
    }
}
