/*
 * Lets API callers list, inspect and abort the asynchronous tasks ("futures") held by
 * FutureService. canAccess decides visibility in the same way for all three operations. Admins see
 * every future, owners see their own, and other callers see only futures whose payload names a
 * project on which they hold READ_CONF. Caller resolution and permission lookups run inside read
 * transactions, while abort itself runs outside one.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.scheduler.ScenarioThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@RequestMapping("/publicapi/futures")
public class PublicAPIFuturesController extends PublicAPIControllerBase {
    @Autowired
    private MetaAuthService authService;
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private FutureService futureService;
    @Autowired
    private IPermissionsService permissionsService;

    /**
     * Checks run in order and stop at the first decision: admin, then owner match against
     * getAssociatedDSSUserOrIdentifier, then the payload's project. For example, a non-admin who
     * does not own a future whose payload project is "P1" gets access only with READ_CONF on P1. A
     * future with no payload or a blank project key is visible to admins and its owner only.
     */
    private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        if (permissionsService.isAdmin(authCtx)) {
            return true;
        } else {
            if (StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
                return true;
            } else {
                if (fr.payload == null || StringUtils.isBlank(fr.payload.getProjectKey())) {
                    return false;
                } else {
                    return permissionsService.hasProjectPrivilege(authCtx, fr.payload.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
                }
            }
        }
    }

    /**
     * With the default flags, only the caller's own non-scenario futures are listed; passing
     * withNotScenarios=false and leaving withScenarios false yields an empty list. allUsers widens
     * the source map to all threads, but each future still has to pass canAccess.
     */
    @AuditedCall(value = { "msgType", "futures-list" })
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @RequestParam(required = false, defaultValue = "false") boolean allUsers,
            @RequestParam(required = false, defaultValue = "false") boolean withScenarios, @RequestParam(required = false, defaultValue = "true") boolean withNotScenarios)
            throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();

        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Listing your own futures needs a user to impersonate; an API key with no such user
            // can only use allUsers=true.
            if (!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation())) {
                throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");
            }

            // Both maps are keyed by future id, which is what getProgress takes below.
            Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());
            for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
                if (running.getValue() instanceof ScenarioThread) {
                    if (!withScenarios) {
                        continue;
                    }
                } else {
                    if (!withNotScenarios) {
                        continue;
                    }
                }
                // A thread with no progress response is skipped rather than failing the whole
                // list.
                FutureResponse<Object> fr = futureService.getProgress(running.getKey());
                if (fr == null)
                    continue;
                if (!canAccess(authCtx, fr))
                    continue;
                updates.add(fr);
            }
            // Most recently started first
            Collections.sort(updates, new Comparator<FutureResponse<?>>() {
                @Override
                public int compare(FutureResponse<?> r0, FutureResponse<?> r1) {
                    // Comparing r1 to r0 sorts descending, so start times 200 and 100 come out as
                    // 200 then 100.
                    return Long.compare(r1.startTime, r0.startTime);
                }
            });
        }

        writeJSON(resp, updates);
    }

    /**
     * Access is judged on the getProgress response. Only after the check is passed does peek=false
     * replace it with getUpdate's result; peek=true returns the progress snapshot as is. An
     * unknown id throws IllegalArgumentException.
     */
    @AuditedCall(value = { "msgType", "future-get", "futureId", "${jobId}" })
    @RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId, @RequestParam(required = false, defaultValue = "false") boolean peek)
            throws Exception {
        try (Transaction tx = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            FutureResponse<?> fr = futureService.getProgress(jobId);
            if (fr == null) {
                throw new IllegalArgumentException("No future by that id");
            }
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to inspect future");
            }

            if (!peek) {
                fr = futureService.getUpdate(jobId);
            }

            writeJSON(resp, fr);
        }
    }

    /**
     * The caller is resolved in one read transaction, the future is looked up outside it, and
     * access is checked in a second one. The abort then runs outside any transaction. On success
     * nothing is written to the response body.
     */
    @AuditedCall(value = { "msgType", "future-abort", "futureId", "${jobId}" })
    @RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String jobId) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (Transaction tx = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }

        FutureResponse<?> fr = futureService.getProgress(jobId);

        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        }
        try (Transaction tx = transactionService.beginRead()) {
            if (!canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to abort future");
            }
        }

        // We know the future can be aborted, abort it now.
        futureService.abort(jobId, authCtx);
    }

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
