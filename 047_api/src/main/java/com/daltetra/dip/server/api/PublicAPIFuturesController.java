/*
 * Lets API callers list, read and abort futures held by FutureService, under /publicapi/futures.
 * Every endpoint resolves the caller from the request inside a read transaction and filters or
 * rejects futures through canAccess. canAccess admits admins, the future's owner, or a holder of
 * READ_CONF on the project named in the future's payload. Every endpoint looks futures up with
 * getProgress, and only get without peek follows that with getUpdate. list and get write their
 * result as JSON, and abort writes no body itself.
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

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;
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
     * Decides whether the caller may see one future. It returns true for admins, or when the owner
     * string equals the caller's associated user or identifier. Otherwise only a non-blank project
     * key in the payload can grant access, through READ_CONF on that project. A future the caller
     * doesn't own that has no payload, or a blank project key, is refused.
     */
    private boolean canAccess(AuthCtx authCtx, FutureResponse<?> fr) throws UnauthorizedException, DKUSecurityException {
        if (permissionsService.isAdmin(authCtx)
                || StringUtils.equals(fr.owner, authCtx.getAssociatedDSSUserOrIdentifier())) {
            return true;
        }
        if (fr.payload != null && StringUtils.isNotBlank(fr.payload.getProjectKey())) {
            return permissionsService.hasProjectPrivilege(authCtx, fr.payload.getProjectKey(), Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return false;
    }

    /**
     * allUsers lists every user's futures instead of the impersonated user's. withScenarios and
     * withNotScenarios select ScenarioThread futures and all other futures. With the defaults
     * false, false and true, only the calling user's non-scenario futures are listed.
     */
    @AuditedCall({"msgType", "futures-list"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
                     @RequestParam(required=false, defaultValue="false") boolean allUsers,
                     @RequestParam(required=false, defaultValue="false") boolean withScenarios,
                     @RequestParam(required=false, defaultValue="true") boolean withNotScenarios
    ) throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();
        /* list futures, keep only the accessible ones, and sort by startTime, most recent first */
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            // Listing one's own futures needs a user to impersonate, so an API key without one
            // must pass allUsers=true.
            if (!allUsers && StringUtils.isBlank(authCtx.getDSSUserForImpersonation())) {
                throw new IllegalArgumentException("No user associated to the call, cannot list futures (the call is using an API key without impersonated user)");
            }
            Map<String, FutureThreadBase<?>> allFutures = allUsers ? futureService.getAllThreads() : futureService.getThreads(authCtx.getDSSUserForImpersonation());

            for (Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
                // A ScenarioThread is skipped unless withScenarios is set, and any other thread is
                // skipped unless withNotScenarios is set. With both set to false, the list is
                // always empty.
                if ((running.getValue() instanceof ScenarioThread ? !withScenarios : !withNotScenarios)) {
                    continue;
                }

                FutureResponse<Object> fr = futureService.getProgress(running.getKey()); // must be peek, getUpdate would clean it up; fr can be null
                // Futures with no progress are skipped silently. Inaccessible ones are dropped
                // instead of raising an error, even with allUsers.
                if (fr != null && canAccess(authCtx, fr)) {
                    updates.add(fr);
                }
            }
            // Compares b to a, so the larger startTime comes first. For example, start times 300,
            // 100 and 200 come out as 300, 200, 100.
            Collections.sort(updates, new Comparator<FutureResponse<?>>() {
                @Override
                public int compare(final FutureResponse<?> a, final FutureResponse<?> b) {
                    return Long.compare(b.startTime, a.startTime);
                }
            });
        }
        writeJSON(resp, updates);
    }

    /**
     * peek=true returns the current progress and leaves the future as it is. The default takes the
     * update through getUpdate instead.
     */
    @AuditedCall({"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String jobId,
                    @RequestParam(required=false, defaultValue="false") boolean peek
    ) throws Exception {
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);

            FutureResponse<?> fr = futureService.getProgress(jobId);
            if (fr == null) {
                throw new IllegalArgumentException("No future by that id");
            } else if (! canAccess(authCtx, fr)) {
                throw new DKUSecurityException("Insufficient rights to inspect future");
            } else {
                if (!peek) {
                    fr = futureService.getUpdate(jobId);
                }
                writeJSON(resp, fr);
            }
        }
    }

    /**
     * Authentication, lookup, the access check and the abort call are separate steps. The first
     * and third each run in their own read transaction, while getProgress and futureService.abort
     * run outside any transaction.
     */
    @AuditedCall({"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(value = "/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String jobId
    ) throws IOException, DKUSecurityException {
        AuthCtx authCtx;
        try (final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null) {
            throw new IllegalArgumentException("No future by that id");
        } else {
            try (final Transaction t = transactionService.beginRead()) {
                if (!canAccess(authCtx, fr)) {
                    throw new DKUSecurityException("Insufficient rights to abort future");
                }
            }
            futureService.abort(jobId, authCtx);
        }
    }

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");

}
