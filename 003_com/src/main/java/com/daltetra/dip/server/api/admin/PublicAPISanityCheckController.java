/*
 * Exposes two admin endpoints for the sanity check: one starts a run and the other lists the
 * message codes it can report. Both resolve the caller and call checkAdmin inside a short read
 * transaction, then close it before calling the sanity check service.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.sanitycheck.SanityCheckService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import java.util.List;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class PublicAPISanityCheckController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;

    @Autowired private SanityCheckService sanityCheckService;

    /**
     * Starts a sanity check with the given exclusion set and returns a future for its info
     * messages. authCtx is declared outside the try block so the checked context outlives the read
     * transaction and can be handed to the run.
     */
    @AuditedCall({"msgType", "admin-sanity-check-run"})
    @RequestMapping(value = "/publicapi/admin/sanity-check/run", method = RequestMethod.POST)
    public @ResponseBody FutureResponse<InfoMessage.InfoMessages> run(
            HttpServletRequest req,
            @RequestBody Set<String> exclusionList) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        // The run is started only after the read transaction has closed, so it does not execute
        // inside it.
        return sanityCheckService.run(authCtx, exclusionList);
    }

    /**
     * Lists the message codes. The mapping names no HTTP method, so any method reaches this route,
     * and the admin check runs before the service is called.
     */
    @AuditedCall({"msgType", "admin-sanity-check-get-codes"})
    @RequestMapping("/publicapi/admin/sanity-check/codes")
    public @ResponseBody List<InfoMessage.MessageCode> getCodes(HttpServletRequest req) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
        }
        return sanityCheckService.getCodes();
    }

}
