/*
 * Serves the public REST endpoints for a project's web apps: create, get, list, update and trust,
 * plus stopping, restarting and reading the state of an app's backend. Each handler first checks
 * auth and project privileges inside a read or write transaction, then does trust, backend control
 * or response writing after that transaction has closed. Create and update follow the same
 * sequence: permission and license checks, a code-writing capability check chosen by app type,
 * writing code files, precomputing a trust fingerprint inside the write transaction, committing,
 * and then auto-trusting. Those two handlers emit their own success and failure audit events,
 * while the others declare theirs with @AuditedCall.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.businessapps.BusinessAppsService;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.bokeh.BokehWebAppMeta;
import com.daltetra.dip.webapps.dash.DashWebAppMeta;
import com.daltetra.dip.webapps.shiny.ShinyWebAppMeta;
import com.daltetra.dip.webapps.standard.StandardWebAppMeta;
import com.daltetra.dip.webapps.streamlit.StreamlitWebAppMeta;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping(value="/publicapi/projects/{projectKey}/webapps")
public class PublicAPIWebAppsController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private PermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ProjectsService projectsService;
    @Autowired TrustedCodeService trustedCodeService;
    @Autowired private AuditTrailService auditTrailService;

    /**
     * Body of the create request; both fields must be present, and type must be one of the five
     * native types accepted by isSupportedNativeBlankWebAppType.
     */
    public static class WebAppCreateRequest {
        public String name;
        public String type;
    }

    /**
     * Create accepts only these five type strings. Matching is exact and case-sensitive, so
     * "standard" is rejected, and a null type returns false because equals is called on the
     * literal.
     */
    private boolean isSupportedNativeBlankWebAppType(String type) {
        return "STANDARD".equals(type)
                || "BOKEH".equals(type)
                || "DASH".equals(type)
                || "STREAMLIT".equals(type)
                || "SHINY".equals(type);
    }

    /**
     * Sets the code fields of the params returned by getParamsAs to empty strings, by type, so
     * that writeCodeFiles writes blank files for a new app. A type with no branch here, such as
     * SHINY, keeps its params as they are.
     */
    private void initializeBlankWebAppFilesForCreate(WebApp webApp) {
        if ("STANDARD".equals(webApp.type)) {
            StandardWebAppMeta.StandardWebAppParams params = webApp.getParamsAs(StandardWebAppMeta.StandardWebAppParams.class);
            params.html = "";
            params.css = "";
            params.js = "";
            params.python = "";
        } else if ("BOKEH".equals(webApp.type)) {
            BokehWebAppMeta.BokehWebAppParams params = webApp.getParamsAs(BokehWebAppMeta.BokehWebAppParams.class);
            params.python = "";
        } else if ("DASH".equals(webApp.type)) {
            DashWebAppMeta.DashWebAppParams params = webApp.getParamsAs(DashWebAppMeta.DashWebAppParams.class);
            params.python = "";
        } else if ("STREAMLIT".equals(webApp.type)) {
            StreamlitWebAppMeta.StreamlitWebAppParams params = webApp.getParamsAs(StreamlitWebAppMeta.StreamlitWebAppParams.class);
            params.python = "";
            params.config = "";
        }
    }

    @AuditInline
    @RequestMapping(value="/", method=RequestMethod.POST)
    public @ResponseBody WebAppsService.WebAppSaveResponse create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Declared outside the try so the failure audit can still report the type once the body
        // has parsed; it stays null if parsing itself threw.
        WebAppCreateRequest creation = null;
        try {
            creation = getRequestBodyAs(req, WebAppCreateRequest.class);
            require(creation.name != null, "Required field 'name' is missing.");
            require(creation.type != null, "Required field 'type' is missing.");
            // Checked before any transaction opens, so an unsupported type causes no writes; the
            // exception still reaches the catch below and is audited as a failure.
            if (!isSupportedNativeBlankWebAppType(creation.type)) {
                throw new UnsupportedOperationException("Webapp type not supported");
            }

            // These are declared outside the transaction block because auto-trust and the success
            // audit use them after the block has closed.
            WebApp webApp = null;
            WebAppsService.WebAppSaveResponse ret = null;
            String precomputedFingerprint;
            AuthCtx authCtx;
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                authCtx = authService.getTicketOrKey(req);

                // The project privilege, web-content permission and license checks all run before
                // anything is created, so a refused caller causes no create call.
                projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                licenseEnforcementService.checkWebappsAllowed(authCtx);

                WebAppsService.WebAppCreateResponse created = webAppsService.create(authCtx, projectKey, creation.name, creation.type, null, null, null);
                webApp = created.webapp;
                ret = created.resp;

                // The capability check runs after webAppsService.create but inside the
                // transaction, so if it throws, commitV is never reached. Shiny needs R-code
                // rights; Bokeh and Dash always need Python rights; any other type needs them only
                // when the backend is enabled and the type is not custom. For example, STANDARD
                // with a backend enabled is checked for Python, while STANDARD without one is not
                // checked.
                WebAppMeta meta = WebAppRegistry.getMeta(creation.type);
                if (meta == ShinyWebAppMeta.META) {
                    authCtx.failIfNoSafeCode("Write R code");
                } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META
                        || (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
                    authCtx.failIfNoSafeCode("Write Python code");
                }

                // Blanking must come before buildHandler and writeCodeFiles, because the handler
                // writes files from the params on webApp.
                initializeBlankWebAppFilesForCreate(webApp);

                WebAppHandler wah = WebAppHandler.buildHandler(webApp);
                wah.writeCodeFiles();
                // Computed while the new files are visible in this transaction. The value is then
                // passed to auto-trust after the commit, so the fingerprint does not have to be
                // recomputed outside it.
                precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webApp.id);
                t.commitV("Create web app %s (%s.%s)", webApp.name, webApp.projectKey ,webApp.id);
            }
            // Runs after the transaction has closed and uses the authCtx captured inside it.
            trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);
            auditTrailService.generic("webapps-create").with("projectKey", projectKey).with("webappType", webApp.type).emit();
            return ret;
        } catch (Exception e) {
            auditTrailService.failure("webapps-create", e).with("projectKey", projectKey).with("webappType",
                            creation == null ? null : creation.type).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "webapps-get", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value="/{webappId}", method=RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webapp;
        // The read transaction covers only the privilege check and the lookup; the response is
        // written after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);
            // A missing app becomes an IllegalArgumentException naming the ID and the project.
            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId + "' in '" + projectKey + "' doesn\'t exist");
            }
        }
        writeJSON(resp, webapp);
    }

    @AuditedCall({"msgType", "webapps-trust", "projectKey", "${projectKey}", "webappId", "${webappId}",
            "trustForEverybody", "${trustForEverybody}"})
    @RequestMapping(value="/{webappId}/actions/trust", method=RequestMethod.POST)
    public @ResponseBody TrustedCodeService.TrustedCodeCheckReport trustWebapp(HttpServletRequest req, HttpServletResponse resp, 
            @PathVariable String projectKey, 
            @PathVariable String webappId,
            @RequestParam(defaultValue = "false") boolean trustForEverybody) throws Exception {
        AuthCtx authCtx;
        String precomputedFingerprint;
        // The fingerprint is computed inside a read transaction, and both trust calls below run
        // after it has closed, reusing that value.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
        }

        // Whether the caller may trust is decided here, not by a project privilege check. If this
        // call throws, trustWebApp_NT is never reached and nothing is trusted. The
        // trustForEverybody flag defaults to false when the query parameter is absent.
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
        
        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
    }

    @AuditedCall({"msgType", "webapps-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value="/", method=RequestMethod.GET)
    public @ResponseBody List<WebApp.WebAppListItem> listHeads(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        // The transaction covers only auth and the READ_CONF check; the listing is fetched after
        // it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        return webAppsService.listHeads_NT(projectKey);
    }

    @AuditInline
    @RequestMapping(value="/{webappId}", method=RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp = null;
        try {
            // The body is a full WebApp, and its id and projectKey must equal the path values.
            // Objects.equals makes a missing field fail too: PUT /webapps/abc with a body that has
            // no id, or has id "xyz", is rejected before any transaction opens.
            webApp = getRequestBodyAs(req, WebApp.class);
            if (!Objects.equals(webApp.id, webappId)) {
                throw new IllegalArgumentException("Webapp ID does not match \"id\" property");
            }
            if (!Objects.equals(webApp.projectKey, projectKey)) {
                throw new IllegalArgumentException("Webapp ID does not match \"projectKey\" property");
            }
    
            WebAppsService.WebAppSaveResponse ret;
            String precomputedFingerprint;
            AuthCtx authCtx;
            try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
                authCtx = authService.getTicketOrKey(req);
    
                projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
                WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
                // Unlike create, which always checks the license, update skips the license check
                // for custom web app types.
                if (!meta.isCustomWebApp()) {
                    licenseEnforcementService.checkWebappsAllowed(authCtx);
                }
    
                // This is the same capability rule as in create, applied to the params in the
                // request body.
                if (meta == ShinyWebAppMeta.META) {
                    authCtx.failIfNoSafeCode("Write R code");
                } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
                    authCtx.failIfNoSafeCode("Write Python code");
                }
    
                ret = webAppsService.save(webApp, false);
    
                WebAppHandler wah = WebAppHandler.buildHandler(webApp);
                wah.writeCodeFiles();
                // Passing the path webappId is equivalent to webApp.id, because the ID check above
                // has already made them equal.
                precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
                t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey ,webApp.id);
            }
            trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);
            // The response is written before the success audit. If writeJSON throws, a failure
            // audit is emitted instead of the success one.
            writeJSON(resp, ret);
            auditTrailService.generic("webapps-update").with("projectKey", projectKey).with("webappId", webappId).with("webappType", webApp.type).emit();
        } catch (Exception e) {
            auditTrailService.failure("webapps-update", e).with("projectKey", projectKey).with("webappId",
                            webappId).with("webappType", webApp == null ? null : webApp.type).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value="/{webappId}/backend/actions/stop", method=RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp = null;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // For a business app project with a businessAppId, the caller also needs USE on that
            // business app in addition to WRITE_CONF.
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            if (project.projectType == SerializedProject.ProjectType.BUSINESS_APP && project.businessAppId != null) {
                permissionsService.checkBusinessAppPrivileges(authCtx, project.businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
            }
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }

        // The backend is stopped after the read transaction has closed, using the app loaded
        // inside it.
        webAppsService.stopBackend(webApp);
    }

    @AuditedCall({"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value="/{webappId}/backend/actions/restart", method=RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        AuthCtx authCtx;
        WebApp webApp = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            SerializedProject project = projectsService.getMandatoryUnsafe(projectKey);
            // This is the same extra business-app USE check as in stopBackend.
            if (project.projectType == SerializedProject.ProjectType.BUSINESS_APP && project.businessAppId != null) {
                permissionsService.checkBusinessAppPrivileges(authCtx, project.businessAppId, BusinessAppsService.BusinessAppPrivilegeType.USE);
            }
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }

        // The restart runs outside the transaction; its FutureResponse is serialized directly as
        // the response body.
        FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value="/{webappId}/backend/state", method=RequestMethod.GET)
    public void backendState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp = null;
        boolean keepSensitiveInfo = false;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Callers with WRITE_CONF get the backend state with sensitive info kept. Any other
            // caller must pass the READ_CONF check, which throws if they lack it, and gets the
            // state with keepSensitiveInfo left false.
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }

        WebAppBackendInstance.BackendState state = webAppsService.getBackendState(webApp, keepSensitiveInfo);
        writeJSON(resp, state);
    }
}
