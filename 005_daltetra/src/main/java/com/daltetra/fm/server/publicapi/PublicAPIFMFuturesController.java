/*
 * Serves tenant-scoped public API endpoints that list, inspect and abort background jobs tracked
 * by FutureServiceBase. Each handler authenticates the caller with FMPublicAPIAuthService and
 * requires tenant admin rights on the tenant in the path. It then filters jobs through canAccess,
 * which compares the job's tenantId with the caller's own tenant, not the path tenant. list and
 * get write JSON. abort writes no body.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.FutureThreadBase;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;
import com.google.common.collect.Lists;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PublicAPIFMFuturesController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private FutureServiceBase futureService;

    /**
     * A job with a null tenantId fails this check for every caller. Only jobs whose tenantId
     * equals the authenticated caller's tenant pass.
     */
    private boolean canAccess(FMAuthCtx authCtx, FutureResponse<?> fr)
            throws UnauthorizedException, DKUSecurityException {
        return fr.tenantId != null && fr.tenantId.equals(authCtx.getTenantId());
    }

    @AuditedCall({"msgType", "futures-list"})
    @RequestMapping(value = "/api/public/tenants/{tenantId}/futures", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId) throws Exception {
        List<FutureResponse<?>> updates = Lists.newArrayList();

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The map is only iterated to get job ids. Each job's progress is then read separately by
        // key, and a null progress is skipped together with any job from another tenant.
        Map<String, FutureThreadBase<?>> allFutures = futureService.getAllThreads();
        for(Map.Entry<String, FutureThreadBase<?>> running : allFutures.entrySet()) {
            FutureResponse<Object> fr = futureService.getProgress(running.getKey());
            if(fr != null && canAccess(authCtx, fr)) {
                updates.add(fr);
            }
        }
        // Orders newest first by start time. Jobs started at 100, 300 and 200 are written as 300,
        // 200, 100.
        updates.sort(Comparator.comparingLong((FutureResponse<?> response) -> response.getStartTime()).reversed());

        writeJSON(resp, updates);
    }

    /**
     * The audit entry records the jobId path variable as futureId, through the ${jobId}
     * placeholder.
     */
    @AuditedCall({"msgType", "future-get", "futureId", "${jobId}"})
    @RequestMapping(value = "/api/public/tenants/{tenantId}/futures/{jobId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
            @PathVariable String jobId,
            @RequestParam(required = false, defaultValue = "false") boolean peek) throws Exception {

        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // Progress is read first so that a missing job and a job from another tenant are both
        // rejected before any update read is made.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null)
            throw new IllegalArgumentException("No future by that id");
        if (!canAccess(authCtx, fr))
            throw new DKUSecurityException("Insufficient rights to inspect future");
        // With peek set, the progress snapshot used for the checks is returned. Otherwise the
        // response is replaced by the result of getUpdate.
        if (!peek) {
            fr = futureService.getUpdate(jobId);
        }
        writeJSON(resp, fr);
    }

    @AuditedCall({"msgType", "future-abort", "futureId", "${jobId}"})
    @RequestMapping(value = "/api/public/tenants/{tenantId}/futures/{jobId}", method = RequestMethod.DELETE)
    public void abort(HttpServletRequest req, HttpServletResponse resp, @PathVariable String tenantId,
            @PathVariable String jobId) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);

        // The same existence and tenant checks as get run before abort, so a caller can only abort
        // jobs of its own tenant.
        FutureResponse<?> fr = futureService.getProgress(jobId);
        if (fr == null)
            throw new IllegalArgumentException("No future by that id");
        if (!canAccess(authCtx, fr))
            throw new DKUSecurityException("Insufficient rights to abort future");
        // The caller's auth context is passed along with the job id to the abort.
        futureService.abort(jobId, authCtx);
    }

    static DKULogger logger = DKULogger.getLogger("dku.api.futures");
}
