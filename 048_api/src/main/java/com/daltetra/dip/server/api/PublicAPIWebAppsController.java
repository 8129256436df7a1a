/*
 * Serves a project's web apps over HTTP: create, fetch, list, update, trust, and stop, restart or
 * read the state of a web app's backend. Each handler resolves the caller's AuthCtx and checks
 * project privileges inside a transaction, which is a read transaction for lookups and a write
 * transaction for create and update. Create and update share one sequence: permission and license
 * checks, a code-permission check chosen by web app type, saving, writing the code files,
 * precomputing a fingerprint and committing. After that, auto-trust runs outside the transaction
 * using the same fingerprint. Backend actions load the web app inside a read transaction and act
 * on it after the transaction has closed.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.security.trust.TrustedCodeService;
import com.daltetra.dip.security.trust.TrustedCodeService.TrustedCodeCheckReport;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebApp.WebAppListItem;
import com.daltetra.dip.webapps.WebAppHandler;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.WebAppsService.WebAppSaveResponse;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance.BackendState;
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
@RequestMapping(value = "/publicapi/projects/{projectKey}/webapps")
public class PublicAPIWebAppsController extends PublicAPIControllerBase {

    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ProjectsService projectsService;
    @Autowired TrustedCodeService trustedCodeService;

    /**
     * Request body for create; both fields are required, and type must be one of the names
     * accepted by isSupportedNativeBlankWebAppType.
     */
    public static class WebAppCreateRequest {
        public String name;
        public String type;
    }

    /**
     * Exact, case-sensitive match against the five type names create accepts. Any other type,
     * including lowercase 'standard', is rejected with UnsupportedOperationException before a
     * transaction starts.
     */
    private boolean isSupportedNativeBlankWebAppType(String type) {
        return "STANDARD".equals(type)
                || "BOKEH".equals(type)
                || "DASH".equals(type)
                || "STREAMLIT".equals(type)
                || "SHINY".equals(type);
    }

    /**
     * Empties the code fields of a newly created web app. STANDARD clears html, css, js and
     * python; BOKEH and DASH clear python; STREAMLIT clears python and config. SHINY has no
     * branch, so its params stay as create returned them.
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
    @RequestMapping(value = "/", method = RequestMethod.POST)
    public @ResponseBody WebAppSaveResponse create(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {

        // The body is validated before any transaction or authentication, so a missing name or
        // type fails without touching storage.
        WebAppCreateRequest creation = getRequestBodyAs(req, WebAppCreateRequest.class);
        require(creation.name != null, "Required field 'name' is missing.");
        require(creation.type != null, "Required field 'type' is missing.");
        if (!isSupportedNativeBlankWebAppType(creation.type)) {
            throw new UnsupportedOperationException("Webapp type not supported");
        }

        AuthCtx authCtx;
        WebApp webApp;
        WebAppSaveResponse ret;
        String precomputedFingerprint;
        // One write transaction spans creation, the code-permission check and writing the code
        // files, and any throw before commitV leaves it uncommitted.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            // Requires WRITE_CONF on the project plus the right to create web content, and then a
            // license that allows web apps.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            licenseEnforcementService.checkWebappsAllowed(authCtx);

            WebAppsService.WebAppCreateResponse created = webAppsService.create(authCtx, projectKey, creation.name, creation.type, null, null, null);
            webApp = created.webapp;
            ret = created.resp;

            // Code-permission rule by type: SHINY requires the R-code permission, and BOKEH and
            // DASH always require the Python-code permission. Any other type requires the
            // Python-code permission only when its backend is enabled and the type is not custom.
            // For example, STANDARD without a backend needs neither, while STANDARD with a backend
            // needs the Python one. The check runs after create because it reads the new web app's
            // params.
            WebAppMeta meta = WebAppRegistry.getMeta(creation.type);
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META ||
                        (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
                authCtx.failIfNoSafeCode("Write Python code");
            }

            // Blanking runs before the handler is built and its code files are written.
            initializeBlankWebAppFilesForCreate(webApp);

            WebAppHandler.buildHandler(webApp).writeCodeFiles();
            // The fingerprint is computed while the transaction is still open and reused after
            // commit, where auto-trust runs outside any transaction.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webApp.id);
            t.commitV("Create web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }

        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);

        return ret;
    }

    @AuditedCall({"msgType", "webapps-get", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {

        // A missing web app raises IllegalArgumentException rather than a not-found error, and the
        // JSON is written while the read transaction is still open.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);

            WebApp webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);

            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId +"' in '" + projectKey + "' doesn't exist");
            }

            writeJSON(resp, webapp);
        }
    }

    @AuditedCall({"msgType", "webapps-trust", "projectKey", "${projectKey}", "webappId", "${webappId}", "trustForEverybody", "${trustForEverybody}"})
    @RequestMapping(value = "/{webappId}/actions/trust", method = RequestMethod.POST)
    public @ResponseBody TrustedCodeCheckReport trustWebapp(HttpServletRequest req, HttpServletResponse resp,
                                                            @PathVariable String projectKey,
                                                            @PathVariable String webappId,
                                                            @RequestParam(defaultValue = "false") boolean trustForEverybody) throws Exception {
        // trustForEverybody defaults to false when the query parameter is absent. The fingerprint
        // is precomputed inside a read transaction. Then checkCanTrust_NT and trustWebApp_NT both
        // run after the transaction closes, in that order and with that same fingerprint.
        AuthCtx authCtx;
        String precomputedFingerprint;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
        }
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
    }

    @AuditedCall({"msgType", "webapps-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public @ResponseBody List<WebAppListItem> listHeads(HttpServletRequest req, @PathVariable String projectKey) throws Exception {

        // Only the READ_CONF check needs the transaction; the listing runs after it closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }

        return webAppsService.listHeads_NT(projectKey);
    }

    @AuditedCall({"msgType", "webapps-update", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {

        // The path decides which web app is updated, so the body's id and projectKey must both
        // equal the path values. Otherwise IllegalArgumentException is thrown before any
        // transaction starts.
        WebApp webApp = getRequestBodyAs(req, WebApp.class);
        if (!Objects.equals(webApp.id, webappId)) {
            throw new IllegalArgumentException("Webapp ID does not match \"id\" property");
        }
        if (!Objects.equals(webApp.projectKey, projectKey)) {
            throw new IllegalArgumentException("Webapp ID does not match \"projectKey\" property");
        }

        AuthCtx authCtx;
        WebAppSaveResponse ret;
        String precomputedFingerprint;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // Unlike create, the web app license is checked only for non-custom types, so a custom
            // web app can be saved without it.
            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            if (!meta.isCustomWebApp()) {
                licenseEnforcementService.checkWebappsAllowed(authCtx);
            }

            // Same code-permission rule as create, evaluated on the params sent in the body.
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META ||
                    (webApp.params.isBackendEnabled() && !meta.isCustomWebApp())) {
                authCtx.failIfNoSafeCode("Write Python code");
            }

            // save precedes writing the code files and precomputing the fingerprint, all inside
            // the write transaction. Its response is sent only after auto-trust has run.
            ret = webAppsService.save(webApp, false);
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);

            wah.writeCodeFiles();
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
            t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);

        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/stop", method = RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {

        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // Stopping requires WRITE_CONF. The web app is loaded through the _noCode variant, and
            // stopBackend runs after the read transaction closes.
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }
        webAppsService.stopBackend(webApp);
    }


    @AuditedCall({"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/restart", method = RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        AuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            // Restarting also requires WRITE_CONF. The AuthCtx is kept past the transaction
            // because restartBackend_NT takes it, and the returned FutureResponse is written as
            // JSON.
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }

        FutureResponse<BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/state", method = RequestMethod.GET)
    public void backendState(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {

        // Callers holding WRITE_CONF get the backend state with sensitive details kept. Anyone
        // else must pass the READ_CONF check and gets it with keepSensitiveInfo false, so a
        // read-only user sees the state without those details.
        boolean keepSensitiveInfo = false;

        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepSensitiveInfo = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }

            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }

        BackendState state = webAppsService.getBackendState(webApp, keepSensitiveInfo);
        writeJSON(resp, state);

    }

}
