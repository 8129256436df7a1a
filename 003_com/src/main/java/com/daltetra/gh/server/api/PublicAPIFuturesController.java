/*
 * Serves REST endpoints under /publicapi/futures that list, inspect and abort futures held by the
 * future service. Each handler first resolves the caller's auth context from the request inside a
 * short read transaction. It then lets a caller act on a future only through canAccess, which
 * admits admins and the future's owner. The get and abort handlers fetch the future's progress
 * outside any transaction and open a second read transaction just for the permission check. The
 * list handler collects progress entries, drops those the caller may not see, and writes them
 * newest first as JSON.
 */
package com.daltetra.gh.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.futures.NoRemoteFutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.gh.security.IPermissionsService;
import com.daltetra.gh.security.auth.MetaAuthService;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/publicapi/futures")
public class PublicAPIFuturesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private NoRemoteFutureService futureService;

    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Returns true when the caller is an admin, or when the future's owner equals the caller's
     * associated user or identifier; every caller invokes it inside an open read transaction.
     */
    private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        // Admins can see all, users only their futures
        if (!permissionsService.isAdmin(authCtx)
                && !StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
            return false;
        }
        return true;
    }

    @AuditedCall({"msgType", "futures-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false, defaultValue = "false") boolean allUsers,
            @RequestParam(required = false, defaultValue = "false") boolean withScenarios,
                     @RequestParam(required = false, defaultValue = "true") boolean withNotScenarios)
            throws Exception {
        // Declared outside the try block so the filled list can still be written after the read
        // transaction has closed.
        List<FutureResponse<?>> updates = Lists.newArrayList();
        try (Transaction t = transactionService.beginRead()) {

            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Without allUsers the listing is scoped to the impersonated user, so a call made with
            // an API key and no impersonated user is rejected before any lookup.
            if (!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation())) {
                throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");
            }

            // With allUsers=true the map holds every thread, but canAccess still removes futures a
            // non-admin caller does not own.
            Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());
            for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
                // Optional filtering of non scenarios jobs
                if (!withNotScenarios) {
                    continue;
                }
                FutureResponse<Object> fr = futureService.getProgress(running.getKey());
                // A thread present in the map may have no progress response; such entries are
                // skipped rather than failing the whole listing.
                if (fr == null) {
                    continue;
                }
                if (canAccess(authCtx, fr)) {
                    updates.add(fr);
                }
            }

            // Sorts by start time in descending order: futures started at 100, 300 and 200 come
            // out as 300, 200, 100.
            updates.sort(Comparator.comparingLong((FutureResponse<?> response) -> response.getStartTime()).reversed());
        }
        writeJSON(resp, updates);
    }

    @AuditedCall({"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
    public @ResponseBody
    FutureResponse<?> get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId,
            @RequestParam(required = false, defaultValue = "false") boolean peek) throws Exception {
        // Assigned inside a short read transaction and used after it closes.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {

            authCtx = authService.getTicketOrKey(req);
        }

        // Unknown ids fail with IllegalArgumentException before any permission check is made.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        try (Transaction t = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to inspect future");
            }
        }

        // With peek=true the progress snapshot already fetched for the permission check is
        // returned as is; otherwise the result of getUpdate for the same id replaces it.
        if (!peek) {
            fr = futureService.getUpdate(jobId);
        }
        return fr;
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId)
            throws IOException, DKUSecurityException {

        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        try (Transaction t = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to abort future");
            }
        }
        // Reached only after the ownership check passes; the caller's auth context is passed along
        // with the id.
        futureService.abort(jobId, authCtx);
    }

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
