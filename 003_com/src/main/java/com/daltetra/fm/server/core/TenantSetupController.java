/*
 * Serves tenant-admin endpoints for cloud credentials and tags, license refresh and status,
 * sublicenses and proxy settings. Every handler resolves the logged-in user and requires admin
 * rights on that user's own tenant. Tenant-scoped calls take the tenant id from the auth context
 * rather than from the request, so an admin only reaches their own tenant. Writes take different
 * routes: credentials, tags and sublicense creation go straight to their services, sublicense
 * updates run in a database read-write transaction, and proxy settings are patched into the
 * settings file in a write transaction before a cloud data sync refresh is forced.
 */
package com.daltetra.fm.server.core;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.license.License;
import com.daltetra.dip.license.LicenseStatusService;
import com.daltetra.dip.server.controllers.DIPInternalControllerBase;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.fm.license.FMLicenseStatusService;
import com.daltetra.fm.model.published.CloudCredentialsDTO;
import com.daltetra.fm.model.published.CloudTagList;
import com.daltetra.fm.model.published.SublicenseDTO;
import com.daltetra.fm.model.settings.FMSettings;
import com.daltetra.fm.security.FMAuthCtx;
import com.daltetra.fm.server.FMApp;
import com.daltetra.fm.server.db.DatabaseAccessService;
import com.daltetra.fm.server.instances.SublicenseCRUDService;
import com.daltetra.fm.server.licensing.CentralLicensingStatusService;
import com.daltetra.fm.server.security.FMPermissionsService;
import com.daltetra.fm.server.security.FMUIAuthService;
import com.daltetra.fm.server.settings.SettingsDAO;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TenantSetupController extends DIPInternalControllerBase {

    @Autowired private FMUIAuthService uiAuthService;
    @Autowired private FMPermissionsService permissionsService;
    @Autowired private TenantCredentialsService tenantCredentialService;
    @Autowired private LicenseSyncService licenseSyncService;
    @Autowired private FMLicenseStatusService licenseStatusService;
    @Autowired private CentralLicensingStatusService centralLicensingStatusService;
    @Autowired private SublicenseCRUDService sublicenseCRUDService;
    @Autowired private DatabaseAccessService dbService;
    @Autowired private TransactionService transactionService;
    @Autowired private SettingsDAO settingsDAO;
    @Autowired private CloudDataSyncService cloudDataSyncService;

    /**
     * Logs warnings for licenses rejected while cloud credentials are being set.
     */
    private static Logger logger = Logger.getLogger("dku.tenant-setup");

    @RequestMapping("/api/ui/tenant/get-cloud-credentials")
    public void getCloudCredentials(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);

        permissionsService.checkOwnTenantAdmin(authCtx);

        // The DTO is built for the caller's own tenant, passing authCtx as well as the tenant id
        // taken from it.
        writeJSON(resp, tenantCredentialService.getCloudCredentialsDTO(authCtx, authCtx.getTenantId()));
    }


    @RequestMapping("/api/ui/tenant/set-cloud-credentials")
    public void setCloudCredentials(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name="cloudCredentials") String cloudCredentials) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // A parse failure here throws before any license check or update.
        CloudCredentialsDTO dto = JSON.parse(cloudCredentials, CloudCredentialsDTO.class);

        // The license is checked only when the DTO carries non-blank license text. A null or blank
        // license skips validation, and the credentials are saved as given.
        if (StringUtils.isNotBlank(dto.license)) {
            // Parsing and the status lookup share one try, so a malformed license and a failing
            // status check both end in the same 400 response.
            try {
                License license = JSON.parse(dto.license, License.class);
                LicenseStatusService.LicensingStatus licensingStatus = licenseStatusService.getLicensingStatus(license);

                // An invalid license returns 400 with an APIError that carries the status
                // service's message, and the method returns before the credentials are updated.
                if (!licensingStatus.valid) {
                    logger.warn("License is invalid: " + licensingStatus.invalidMessage);
                    resp.setStatus(400);
                    resp.setContentType("application/json");
                    APIError ae = new APIError("Bad license", licensingStatus.invalidMessage);
                    resp.getWriter().write(JSON.json(ae));
                    return;
                }
            } catch (Exception e) {
                logger.warn("Failed to read license file", e);
                resp.setStatus(400);
                resp.setContentType("application/json");
                APIError ae = new APIError("Bad license", "Failed to parse license file. Please check logs.");
                resp.getWriter().write(JSON.json(ae));
                return;
            }
        }

        // Reached only when the license is blank or valid. No body is written on success.
        tenantCredentialService.updateCloudCredentials(authCtx, authCtx.getTenantId(), dto);
    }

    @RequestMapping("/api/ui/tenant/get-cloud-tags")
    public void getCloudTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        writeJSON(resp, tenantCredentialService.getCloudTags(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/set-cloud-tags")
    public void setCloudTags(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name="cloudTags") String cloudTags) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);
        // Tags are parsed after the permission check, and a parse failure means updateCloudTags is
        // never called.
        CloudTagList tags = JSON.parse(cloudTags, CloudTagList.class);

        tenantCredentialService.updateCloudTags(authCtx, authCtx.getTenantId(), tags);
    }

    @RequestMapping("/api/ui/tenant/refresh-license")
    public void refreshTenantLicense(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Triggers an immediate license sync for the caller's tenant only. Nothing is written to
        // the response.
        licenseSyncService.forceImmediateRefresh(authCtx.getTenantId());
    }

    @RequestMapping("/api/ui/tenant/get-licensing-status")
    public void getLicensingStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The status service receives the whole auth context rather than a tenant id.
        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingStatus(authCtx));
    }

    @RequestMapping("/api/ui/tenant/get-licensing-summary")
    public void getLicensingSummary(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Like the status call above, the summary is built from the whole auth context.
        writeJSON(resp, centralLicensingStatusService.getGlobalLicensingSummary(authCtx));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/list")
    public void listSublicenses(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Lists sublicenses of the caller's own tenant.
        writeJSON(resp, sublicenseCRUDService.list(authCtx.getTenantId()));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/create")
    public void createSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name="sublicense") String body) throws Exception {
        // The body is parsed before the user and permission checks run, so malformed JSON fails at
        // this line.
        SublicenseDTO dto = JSON.parse(body, SublicenseDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Creation is not wrapped in a database transaction here, unlike saveSublicense. The
        // created sublicense returned by the service is written back.
        writeJSON(resp, sublicenseCRUDService.create(authCtx, authCtx.getTenantId(), dto));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/get")
    public void getSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name="sublicenseId") String sublicenseId) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The lookup is scoped to the caller's tenant, so the id is resolved only within that
        // tenant.
        writeJSON(resp, sublicenseCRUDService.get(authCtx.getTenantId(), sublicenseId));
    }

    @RequestMapping("/api/ui/tenant/sublicenses/save")
    public void saveSublicense(HttpServletRequest req, HttpServletResponse resp, @RequestParam(name="sublicense") String body) throws Exception {
        // As in createSublicense, parsing precedes the permission checks.
        SublicenseDTO dto = JSON.parse(body, SublicenseDTO.class);
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // The update runs inside a database read-write transaction and is committed only if update
        // returns without throwing. Nothing is written to the response.
        try (DatabaseAccessService.ReadWriteTransaction rwt = dbService.rwTransaction()) {
            sublicenseCRUDService.update(authCtx, authCtx.getTenantId(), dto);
            rwt.commit();
        }
    }

    @RequestMapping("/api/ui/tenant/get-proxy-settings")
    public void getProxySettings(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        // Reads proxy settings through FMApp, while setProxySettings writes them through
        // settingsDAO.
        writeJSON(resp, FMApp.getFMSettingsUnsafe().proxySettings);
    }


    @RequestMapping(value = "/api/ui/tenant/set-proxy-settings", method = RequestMethod.PUT)
    public void setProxySettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam("proxySettings") String proxySettings) throws Exception {
        FMAuthCtx authCtx = uiAuthService.getMandatoryUserAs(req, FMAuthCtx.class);
        permissionsService.checkOwnTenantAdmin(authCtx);

        FMSettings fmSettings;

        // Same read-patch-save pattern as the SSO settings: the full settings object is reread so
        // that only proxySettings changes, and a parse failure skips the commit.
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            fmSettings = settingsDAO.read();
            fmSettings.proxySettings = JSON.parse(proxySettings, ProxySettings.class);
            settingsDAO.save(fmSettings);
            t.commit("Save settings.json");
        }

        // Runs only after a successful commit, so the cloud data sync refresh follows the newly
        // saved proxy settings. The response echoes the parsed settings.
        cloudDataSyncService.forceImmediateRefresh();
        writeJSON(resp, fmSettings.proxySettings);
    }
}
