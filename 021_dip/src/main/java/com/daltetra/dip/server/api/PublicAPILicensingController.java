/*
 * Serves two admin-only licensing endpoints: one returns a combined licensing status, the other
 * installs a license sent in the request body. Both resolve the caller from the request and
 * require admin rights before doing any work. The status reply joins the base licensing status
 * with the limits and features status from the enforcement service. Installing parses the body
 * into a License, hands it to the registration service and commits the write transaction.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.server.services.licensing.RegistrationService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

@Controller
public class PublicAPILicensingController extends PublicAPIControllerBase {
	@Autowired private MetaAuthService authService;
	@Autowired private PermissionsService permissionsService;
	@Autowired private TransactionService transactionService;
	@Autowired private LicenseStatusService licenseStatusService;
	@Autowired private LicenseEnforcementService licenseEnforcementService;
	@Autowired private RegistrationService registrationService;
	
	/**
	 * Reply body for the status call, holding the three status parts that the handler fills in.
	 */
	static class LicensingFullStatus {
		LicenseStatusService.LicensingStatus base;
		LimitsStatusComputer.LicenseLimitsStatus limits;
		AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus features;
	}
	
	@AuditedCall(value={"msgType", "admin-licensing-status-get"})
	@RequestMapping(value="/publicapi/admin/licensing/status", method=RequestMethod.GET)
	public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// Built before the transaction, filled inside it, and written only after the transaction
		// has closed.
		LicensingFullStatus ret = new LicensingFullStatus();
		
		try(Transaction t = transactionService.beginRead()) {
			AuthCtx authCtx = authService.getTicketOrKey(req);
			permissionsService.checkAdmin(authCtx);
			
			ret.base = licenseStatusService.getLicensingStatus();
			// Properties are cleared on the returned status so they are left out of the JSON
			// reply.
			ret.base.properties = null;
			ret.limits = licenseEnforcementService.getLimitsStatus();
			ret.features = licenseEnforcementService.getFeaturesStatus();
		}
		
        writeJSON(resp, ret);
	}
	
	
	@AuditedCall(value={"msgType", "admin-licensing-set-license"})
	@RequestMapping(value = "/publicapi/admin/licensing/license", method = RequestMethod.POST)
	public void setLicense(HttpServletRequest req, HttpServletResponse resp, 
			@RequestBody String license) throws Exception {
        logger.debugV("Setting DSS licence");
        
        // The write transaction is opened before the admin check; if the check or parsing throws,
        // the commit is never reached.
        try (RWTransaction rw = transactionService.beginWriteForAPI(req)) {
		    AuthCtx authCtx = authService.getTicketOrKey(req);
		    permissionsService.checkAdmin(authCtx);
		    
			// The raw body is first passed through RegistrationService.parseLicense, and its
			// result is then parsed as JSON into a License.
			License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
			registrationService.setOfflineLicense(lic);
			rw.commit("Installed license");
        }
    }

}
