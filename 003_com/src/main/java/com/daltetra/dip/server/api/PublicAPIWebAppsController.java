/*
 * Exposes public REST endpoints under /publicapi/projects/{projectKey}/webapps to read, list,
 * update and trust a project's web apps and to stop, restart and query their backends. Each
 * handler gets the caller's auth context from the request and checks project privileges inside a
 * transaction. Work that must not run in a transaction, such as backend control, trust and
 * listing, runs after it closes through the methods suffixed _NT. An update saves the app, writes
 * its code files and precomputes a code fingerprint in one write transaction, then passes that
 * fingerprint to the trust service after commit.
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

import java.util.List;
import java.util.Objects;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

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
     * Returns one web app's full definition as JSON to callers with READ_CONF on the project.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapps-get",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // The auth lookup, privilege check, fetch and JSON write all happen before this read
        // transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // This lookup gives null for an unknown id, so the check below is what turns a missing
            // web app into an IllegalArgumentException instead of an empty body.
            WebApp webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);
            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId + "' in '" + projectKey + "' doesn't exist");
            }
            writeJSON(resp, webapp);
        }
    }

    /**
     * Marks the web app's code as trusted for the caller only or, with trustForEverybody=true, for
     * everybody; the parameter defaults to false. The trust service's report is the response body.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapps-trust",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}",
            "trustForEverybody", "${trustForEverybody}"})
    @ResponseBody
    @RequestMapping(value = "/{webappId}/actions/trust", method = RequestMethod.POST)
    public TrustedCodeService.TrustedCodeCheckReport trustWebapp(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId,
            @RequestParam(defaultValue="false") boolean trustForEverybody) throws Exception {
        String precomputedFingerprint = null;
        AuthCtx authCtx;
        // Only the auth lookup and the fingerprint run in the read transaction; both _NT calls
        // below run after it closes.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            // The fingerprint may stay null; the same value goes to both the check and the trust
            // call, so both work from the code state read here.
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);
        }
        // The check runs before trustWebApp_NT, with the same arguments.
        trustedCodeService.checkCanTrust_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
        return trustedCodeService.trustWebApp_NT(authCtx, projectKey, webappId, trustForEverybody, precomputedFingerprint);
    }

    /**
     * Lists summary items for the project's web apps. READ_CONF is checked in a read transaction,
     * and the listing runs after it closes.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapps-list-heads",
            "projectKey", "${projectKey}"})
    @ResponseBody
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public List<WebApp.WebAppListItem> listHeads(HttpServletRequest req,
            @PathVariable String projectKey) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
        }
        return webAppsService.listHeads_NT(projectKey);
    }

    /**
     * Replaces a web app's definition with the request body. The body's id and projectKey must
     * match the path values. For example, a PUT to /webapps/abc whose body holds "id":"xyz" is
     * rejected before any transaction opens.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapps-update",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp = getRequestBodyAs(req, WebApp.class);
        if (!Objects.equals(webApp.id, webappId)) {
            throw new IllegalArgumentException("Webapp ID does not match \"id\" property");
        }
        if (!Objects.equals(webApp.projectKey, projectKey)) {
            throw new IllegalArgumentException("Webapp ID does not match \"projectKey\" property");
        }

        AuthCtx authCtx;
        WebAppsService.WebAppSaveResponse ret;
        String precomputedFingerprint = null;
        // Save, code files and fingerprint are all done in this write transaction, which is
        // committed only by commitV below.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            authCtx = authService.getTicketOrKey(req);
            // Needs WRITE_CONF plus the right to create web content in the project.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);

            // The type's meta, compared by identity, picks the extra checks. Shiny apps need the
            // right to write R code and an R license. Bokeh and Dash apps, or any type whose
            // params enable a backend, need the Python equivalents. Other types without a backend
            // need neither.
            WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
                licenseEnforcementService.checkRAllowed(authCtx);
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || webApp.params.isBackendEnabled()) {
                authCtx.failIfNoSafeCode("Write Python code");
                licenseEnforcementService.checkPythonAllowed(authCtx);
            }

            // Content guessing is turned off for this save.
            boolean guessContent = false;
            ret = webAppsService.save(webApp, guessContent);
            // The handler is built from the same object that was just saved, so the code files
            // follow the stored definition.
            WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
            // we store (possibly malicious) code in transaction
            precomputedFingerprint = trustedCodeService.precomputeFingerprintIfPossiblyNeeded_T(authCtx, projectKey, webappId);

            // The commit message names the app and its project and id. For example, name "Sales"
            // with key P and id abc gives "Update web app Sales (P.abc)".
            t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        // Auto-trust runs after commit, with the fingerprint taken after this request's code files
        // were written.
        trustedCodeService.autoTrustIfNeededWebApp_NT(authCtx, webApp.projectKey, webApp.id, precomputedFingerprint);

        // The save result captured inside the transaction is sent back as JSON.
        writeJSON(resp, ret);
    }

    /**
     * Stops the web app's backend for callers with WRITE_CONF. The stop itself runs after the read
     * transaction closes.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapp-backend-stop",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/stop", method = RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // no code access
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }
        // This call needs only the code-free definition loaded above.
        webAppsService.stopBackend(webApp);
    }

    /**
     * Restarts the backend for callers with WRITE_CONF and responds with the future that tracks
     * the restart.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapp-backend-restart",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/restart", method = RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // The auth context is kept beyond the transaction because restartBackend_NT needs it.
        AuthCtx authCtx;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // (possibly malicious) code is usable outside of transaction
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        // Unlike stop, the restart gets the app loaded with its code, and it runs outside the
        // transaction.
        FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);

        writeJSON(resp, ret);
    }

    /**
     * Reports backend state to readers as well as writers.
     */
    @SuppressWarnings("resource")
    @AuditedCall(value = {"msgType", "webapp-backend",
            "projectKey", "${projectKey}",
            "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/state", method = RequestMethod.GET)
    public void backendState(HttpServletRequest req, HttpServletResponse resp,
            @PathVariable String projectKey, @PathVariable String webappId) throws Exception {
        // Starts false, so readers without write access get the state without the future id.
        boolean keepFutureIdInResponse = false;
        WebApp webApp;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // hasProjectPrivilege only tests. When it is false, the READ_CONF check is the gate,
            // and the future id is kept only for WRITE_CONF holders.
            if (permissionsService.hasProjectPrivilege(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.WRITE_CONF)) {
                keepFutureIdInResponse = true;
            } else {
                permissionsService.checkProjectPrivileges(authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.READ_CONF);
            }
            // The full definition, code included, is loaded here, and the state query runs after
            // the transaction closes.
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        WebAppBackendInstance.BackendState state = webAppsService.getBackendState(webApp, keepFutureIdInResponse);
        writeJSON(resp, state);
    }
}
