/*
 * Exposes two public API endpoints that return licensing data from CentralLicensingStatusService
 * as JSON. Both authenticate the caller through FMPublicAPIAuthService and require admin rights
 * before calling the service with the caller's auth context. They differ in the check applied:
 * fetch checks the caller's own tenant, and summary checks the tenant named in the path.
 */
package com.daltetra.fm.server.publicapi;

import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMPublicAPIAuthService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPILicensingController extends PublicAPIControllerBase {

    @Autowired
    private FMPublicAPIAuthService authService;
    @Autowired
    private FMPermissionsService permissionsService;
    @Autowired
    private CentralLicensingStatusService centralLicensingStatusService;

    /**
     * The POST takes no request parameters. The admin check applies to the caller's own tenant, so
     * no tenant id is read from the request.
     */
    @RequestMapping(value = "/api/public/licensing-usage/fetch", method = RequestMethod.POST)
    public void getLicensingUsage(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkOwnTenantAdmin(authCtx);
        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingStatus(authCtx));
    }

    @RequestMapping(value = "/api/public/tenants/{tenantId}/licensing-summary", method = RequestMethod.GET)
    public void getLicensingSummary(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String tenantId) throws Exception {
        // The admin check on the path tenant makes it the caller's own tenant, whose summary is
        // returned.
        FMAuthCtx authCtx = authService.getUserMandatory(req);
        permissionsService.checkTenantAdmin(authCtx, tenantId);
        // Only authCtx reaches the service. The path tenantId is used solely for the permission
        // check above.
        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingSummary(authCtx));
    }
}
