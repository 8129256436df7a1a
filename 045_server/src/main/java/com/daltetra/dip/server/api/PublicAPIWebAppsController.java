/*
 * Exposes a public HTTP API, under a project key, for creating, reading, listing, updating and
 * trusting web apps, and for stopping, restarting or querying their backends. Each handler opens a
 * transaction, authenticates the request with authService, checks project privileges, then reads
 * or saves the web app through WebAppsService. Work whose method name ends in _NT, along with the
 * backend calls and the JSON output, runs after the transaction closes, which is why locals are
 * declared before the try blocks. Create and update follow one sequence: permission and license
 * checks, a code-writing check, saving, writing code files, precomputing a trust fingerprint and
 * committing, then auto-trusting outside the transaction with that fingerprint.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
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
@RequestMapping("/publicapi/projects/{projectKey}/webapps")
public class PublicAPIWebAppsController extends PublicAPIControllerBase {

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    @Autowired
	private ProjectsService projectsService;

    @Autowired
    TrustedCodeService trustedCodeService;

    /**
     * Request body for create: both fields are required and type must be one of the native blank
     * types accepted by isSupportedNativeBlankWebAppType.
     */
    public static class WebAppCreateRequest {
        public String name;
        public String type;
    }

    /**
     * The match is exact and case-sensitive, so "BOKEH" passes while "bokeh" or null return false.
     * The literal is the receiver of equals, so a null type does not throw.
     */
    private boolean isSupportedNativeBlankWebAppType(String type) {
        return "STANDARD".equals(type) || "BOKEH".equals(type) || "DASH".equals(type) || "STREAMLIT".equals(type) || "SHINY".equals(type);
    }

    /**
     * Sets the code fields of the type-specific params object returned by getParamsAs to empty
     * strings; for example, STREAMLIT gets empty python and config. SHINY is accepted for creation
     * but has no branch here, so its params are left as create produced them.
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

    @AuditedCall({"msgType", "webapps-create", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/",method = RequestMethod.POST)
    @ResponseBody
    public WebAppsService.WebAppSaveResponse create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Validation happens before any transaction is opened, so a missing field or an
        // unsupported type fails without touching stored state.
        WebAppCreateRequest creation = getRequestBodyAs(req, WebAppCreateRequest.class);
        require(creation.name != null, "Required field 'name' is missing.");
        require(creation.type != null, "Required field 'type' is missing.");

        if (!isSupportedNativeBlankWebAppType(creation.type)) {
            // An unsupported type is rejected with UnsupportedOperationException rather than
            // through require.
            throw new UnsupportedOperationException("Webapp type not supported");
        }

        // Declared outside the try because the auto-trust call and the return run after the write
        // transaction is closed.
        AuthCtx authCtx;
        WebApp webApp;
        WebAppsService.WebAppSaveResponse ret;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            // Requires WRITE_CONF plus permission to create web content in the project, and is
            // followed by the license check. Both happen before the web app is created.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            licenseEnforcementService.checkWebappsAllowed(authCtx);
            WebAppsService.WebAppCreateResponse created = webAppsService.create(authCtx, projectKey, creation.name, creation.type, null, null, null);
            webApp = created.webapp;
            ret = created.resp;

            // The code-writing check runs after webAppsService.create but inside the transaction,
            // so a failure here throws before commitV is reached.
            WebAppMeta meta = WebAppRegistry.getMeta(creation.type);
            // Shiny apps need the right to write R code, and Bokeh or Dash apps always need the
            // right to write Python code. Any other type needs the Python right only when its
            // backend is enabled and it is not a custom web app. For example, a STANDARD app with
            // its backend enabled is checked, while one without a backend is not.
            if (meta == ShinyWebAppMeta.META) {
            	authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
            	authCtx.failIfNoSafeCode("Write Python code");
            }

            // Must run before writeCodeFiles so that the handler writes the emptied code fields.
            initializeBlankWebAppFilesForCreate(webApp);

            // The handler is built from the current web app and writes its code files inside the
            // same transaction that commits the creation.
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
            // The fingerprint is computed while the transaction still holds the state about to be
            // committed. It is then handed to the auto-trust step, which runs after the
            // transaction closes.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webApp.id);
            t.commitV("Create web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id,
                precomputedFingerprint);
        return ret;
    }

    /**
     * Requires READ_CONF on the project. A web app that does not exist yields an
     * IllegalArgumentException naming the id and project key.
     */
    @AuditedCall({"msgType", "webapps-get", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}",method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
                    @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webapp;
        // The webapp is serialized after the read transaction is closed
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);
            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId +"' in '" + projectKey +"' doesn't exist");
            }
        }
        writeJSON(resp, webapp);
    }

    /**
     * No privilege check is made in this method itself; whether trusting is allowed is decided by
     * checkCanTrust_NT. trustForEverybody defaults to false when the query parameter is absent.
     */
    @AuditedCall({"msgType", "webapps-trust", "projectKey", "${projectKey}", "webappId", "${webappId}",
            "trustForEverybody", "${trustForEverybody}"})
    @RequestMapping(value = "/{webappId}/actions/trust", method = RequestMethod.POST)
    @ResponseBody
    public TrustedCodeService.TrustedCodeCheckReport trustWebapp(HttpServletRequest req, HttpServletResponse resp,
                                                                 @PathVariable String projectKey,
                                                                 @PathVariable String webappId,
                                                                 @RequestParam(defaultValue = "false") boolean trustForEverybody) throws Exception {
        AuthCtx authCtx;
        String precomputedFingerprint;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // The fingerprint is computed once, in a read transaction, and then passed to both the
            // permission check and the trust call, so both act on the same fingerprint.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
        }
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webappId,
                trustForEverybody, precomputedFingerprint);

        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webappId,
                trustForEverybody, precomputedFingerprint);
    }

	/**
	 * Only the READ_CONF check runs inside the read transaction; the listing itself is produced
	 * afterwards by listHeads_NT.
	 */
	@AuditedCall({"msgType", "webapps-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/",method = RequestMethod.GET)
    @ResponseBody
    public List<WebApp.WebAppListItem> listHeads(HttpServletRequest req, @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
        }
        return webAppsService.listHeads_NT(projectKey);
	}

    @AuditedCall({"msgType", "webapps-update", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}",method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // The body carries the full web app. Its id and projectKey must equal the path values, and
        // Objects.equals makes a null in the body a mismatch whenever the path value is present.
        WebApp webApp = getRequestBodyAs(req, WebApp.class);
        if (!Objects.equals(webApp.id, webappId)) {
            throw new IllegalArgumentException("Webapp ID does not match \"id\" property");
        }
        if (!Objects.equals(webApp.projectKey, projectKey)) {
            throw new IllegalArgumentException("Webapp ID does not match \"projectKey\" property");
        }

        AuthCtx authCtx;
        WebAppsService.WebAppSaveResponse ret;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            // The type in the body selects the metadata. The license check is skipped for custom
            // web apps, whereas create runs it for every type.
            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }

            // The same code-writing rules as create apply here, but they are evaluated against the
            // params sent in the body.
            if (meta == ShinyWebAppMeta.META) {
            	authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
            	authCtx.failIfNoSafeCode("Write Python code");
            }

            // Saving happens before the code files are written and before the fingerprint is
            // computed, so both see the updated web app.
            ret = webAppsService.save(webApp, false);
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
            t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        // Runs after the write transaction closes, using the fingerprint computed before the
        // commit.
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id,
                precomputedFingerprint);
        writeJSON(resp, ret);
    }

    /**
     * Stopping a backend requires WRITE_CONF. The web app is loaded with the _noCode variant, and
     * the backend is stopped outside the read transaction.
     */
    @AuditedCall({"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/stop",method = RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }
        webAppsService.stopBackend(webApp);
    }

    /**
     * Requires WRITE_CONF. authCtx is kept beyond the read transaction because restartBackend_NT
     * needs it, and the returned future response is serialized as JSON.
     */
    @AuditedCall({"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/restart",method = RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        AuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.WRITE_CONF});
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/state",method = RequestMethod.GET)
    public void backendState(HttpServletRequest req, HttpServletResponse resp,
                            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // Stays false unless the caller has WRITE_CONF. A READ_CONF-only caller therefore receives
        // the backend state without sensitive information.
        boolean keepSensitiveInfo = false;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Only users with write access get the sensitive backend info
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                // Reached only when WRITE_CONF is missing, so the caller must then have READ_CONF
                // or the check rejects the request.
                permissionsService.checkProjectPrivileges(authCtx, projectKey,
                        new Privileges.ProjectLevelPrivilegeType[]{Privileges.ProjectLevelPrivilegeType.READ_CONF});
            }
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }

        // Queried outside the read transaction, using the web app loaded inside it.
        WebAppBackendInstance.BackendState state = webAppsService.getBackendState(webApp, keepSensitiveInfo);
        writeJSON(resp, state);
    }
}
