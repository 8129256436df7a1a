/*
 * Serves an admin-only GET endpoint that returns the instance's licensing state as JSON. Inside a
 * read transaction it resolves the caller from the request's ticket or key, checks for admin
 * rights, and then fills one response object with the base licensing status, the enforcement
 * limits and the feature status. The JSON is written only after the transaction has closed.
 */
package com.daltetra.dip.server.api.admin;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPILicensingController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private PermissionsService permissionsService;
    
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private LicenseStatusService licenseStatusService;
    
    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Response body grouping the three status parts. Its fields are package-private and set only
     * by getLicensingStatus, so writeJSON serializes whatever that method assigned.
     */
    static class LicensingFullStatus {
        LicenseStatusService.LicensingStatus base;
        LicenseEnforcementService.LicenseLimitsStatus limits;
        LicenseEnforcementService.LicenseFeaturesStatus features;
    }

    /** <p>Get the current licensing status of this Data Science Studio instance</p>
     * <p><b>Request URI:</b><br><code>/publicapi/admin/licensing/status</code></p>
     * <p><b>Request type:</b> void</p>
     * <p><b>Response type:</b> {@link LicensingFullStatus}</p>
     */
    @AuditedCall({"msgType", "admin-licensing-status-get"})
    @RequestMapping(value = "/publicapi/admin/licensing/status", method = RequestMethod.GET)
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {        
        LicensingFullStatus ret = new LicensingFullStatus();
        // Authentication and the admin check run first inside the transaction. If either throws,
        // no status is read and nothing reaches writeJSON.
        try (Transaction t = transactionService.beginRead()) {         
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkAdmin(authCtx);
            ret.base = licenseStatusService.getLicensingStatus();
            ret.base.properties = null; // License properties are not sent
            ret.limits = licenseEnforcementService.getLimitsStatus();
            ret.features = licenseEnforcementService.getFeaturesStatus();
        }
        // Runs after the try-with-resources has closed the transaction, so the serialization works
        // only on values already copied into ret.
        writeJSON(resp, ret);
    }
}
