/*
 * Serves licensing information as JSON behind one of two authentication checks. The intercom
 * endpoint authenticates with a shared secret and returns the licensing status. The two admin
 * endpoints require an admin UI user and return either the aggregated licensing limits or the
 * state of trial-token acquisition. Each admin check runs inside a read transaction opened from
 * the transaction service.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.auth.SharedSecretAuthService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.TrialTokenAcquisitionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.google.gson.JsonObject;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
public class LicenseStatusController extends DIPInternalControllerBase {
    
    @Autowired
    private LicenseStatusService licenseService;
    
    @Autowired
    private LicenseEnforcementService limitsService;
    
    @Autowired
    private UIAuthService uiAuthService;
    
    @Autowired
    private SharedSecretAuthService ssAuthService;
    
    @Autowired
    private TransactionService transactionService;
    
    @Autowired
    private TrialTokenAcquisitionService trialTokenAcquisitionService;

    @AuditNotNeeded
    @RequestMapping("/api/intercom/get-licensing-status")
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // A request without a shared secret is rejected before any status is read; this endpoint
        // opens no transaction and uses no UI session.
        ssAuthService.failIfNoSharedSecret(req);
        writeJSON(resp, licenseService.getLicensingStatus());
    }
    
    /**
     * Returns an aggregate status of licensing limits
     */
    @AuditedCall({"msgType", "admin-get-license-status"})
    @RequestMapping("/api/admin/get-limits-status")
    public void getLicensingLimitsStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The admin check and the limits lookup both run inside this read transaction, which
        // closes only after the JSON has been written to the response.
        try(Transaction t = transactionService.beginRead()) {
            uiAuthService.failIfNotAdmin(req);
            writeJSON(resp, limitsService.getLimitsStatus());
        }
    }
    
    /**
     * Gets the current state of trial token acquisition
     */
    @AuditedCall({"msgType", "admin-get-trial-status"})
    @RequestMapping("/api/admin/get-trial-status")
    @ResponseBody public JsonObject getTrialStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only the admin check runs inside the transaction. The trial status is fetched after the
        // transaction closes, and because of @ResponseBody Spring writes the returned JsonObject
        // as the response body.
        try(Transaction t = transactionService.beginRead()) {
            uiAuthService.failIfNotAdmin(req);
        }
        return trialTokenAcquisitionService.getStatus();
    }
}
