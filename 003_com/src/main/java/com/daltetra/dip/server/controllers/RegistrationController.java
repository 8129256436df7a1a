/*
 * Installs or replaces the instance license through four handlers: community and licensed initial
 * registration, both gated by ConfigurationController's pre-registration check; an admin upload of
 * an offline license; and renewal, which is allowed only while the current license is not valid.
 * Each handler parses the license text into a License, passes it to RegistrationService and
 * commits a write transaction with the message "Installed license". Every handler except
 * initialRegister catches exceptions raised in its transaction block and reports them through
 * callFailed instead of throwing them.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.RegistrationService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class RegistrationController extends DIPInternalControllerBase {

    @Autowired
    private RegistrationService registerService;

    @Autowired
    private UIAuthService authService;

    /**
     * Used only by renewExpiredLicense, to read whether the current license is valid.
     */
    @Autowired
    private LicenseStatusService licenseService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Another controller, injected for its verifyPreRegistrationAuth check, which both
     * registration handlers call.
     */
    @Autowired
    private ConfigurationController configurationController;

    @RequestMapping("/api/registration/initial-register-community")
    @AuditedCall({"msgType", "dss-register-initial"})
    public void initialRegister(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String userFirstName,
            @RequestParam String userLastName,
            @RequestParam String userEmail,
            @RequestParam String instanceId,
            @RequestParam String license) throws Exception {

        // Runs before the transaction opens and uses the pre-registration check instead of an
        // admin login. The transaction comes from beginWriteAsDSS rather than beginWriteForUI.
        configurationController.verifyPreRegistrationAuth(req, resp);
        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            // Parses the raw license parameter directly, whereas the other three handlers first
            // pass it through RegistrationService.parseLicense.
            License lic = JSON.parse(license, License.class);
            // The registration result is serialized into the response inside the transaction,
            // ahead of the commit.
            writeJSON(resp, registerService.initialRegisterCommunity(userFirstName, userLastName, userEmail, instanceId, lic));
            rw.commit("Installed license");
        }
    }

    @RequestMapping("/api/registration/post-initial-register-licensed")
    @AuditedCall({"msgType", "dss-register-license"})
    public void postInitialRegisterLicensed(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String license) throws Exception {

        // Sits outside the try, so a failure of this check propagates instead of reaching
        // callFailed.
        configurationController.verifyPreRegistrationAuth(req, resp);
        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            writeJSON(resp, registerService.postInitialRegisterLicensed(lic));
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }

    }

    @RequestMapping("/api/registration/set-offline-license")
    @AuditedCall({"msgType", "dss-license-update"})
    public void setOfflineLicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String license) {
        try (RWTransaction rw = transactionService.beginWriteForUI(req)) {
            // Requires an admin, unlike the other three handlers, and opens its transaction with
            // beginWriteForUI for the request.
            authService.failIfNotAdmin(req);
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }

    @RequestMapping("/api/registration/renew-expired-license")
    @AuditedCall({"msgType", "dss-license-renew"})
    public void renewExpiredLicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam String license) {
        try (RWTransaction rw = transactionService.beginWriteAsDSS()) {
            // There is no admin or pre-registration check here. The only gate is the license
            // status: a valid license raises a SecurityException, which callFailed reports like
            // any other failure.
            LicenseStatusService.LicensingStatus ls = licenseService.getLicensingStatus();
            if (ls.valid) {
                throw new SecurityException("Your license is not expired !");
            }
            License lic = JSON.parse(RegistrationService.parseLicense(license), License.class);
            registerService.setOfflineLicense(lic);
            rw.commit("Installed license");
        } catch (Exception e) {
            callFailed(e, req, resp);
        }
    }
}
