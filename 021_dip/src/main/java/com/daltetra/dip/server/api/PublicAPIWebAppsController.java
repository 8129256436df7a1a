/*
 * Exposes a project's web apps over HTTP: fetching one or listing them, saving an edited
 * definition, and stopping, restarting or reading the state of a web app's backend. Each handler
 * resolves the caller from the request, checks a project-level privilege, and reads or writes the
 * store inside a transaction from TransactionService. The update handler alone opens a write
 * transaction, which it commits only after the save and the code file writing have both returned.
 * The backend handlers load the web app inside a read transaction and call the backend service
 * after that transaction has closed. Results are written to the response as JSON.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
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

@Controller
@RequestMapping("/publicapi/projects/{projectKey}/webapps")
public class PublicAPIWebAppsController extends PublicAPIControllerBase {
    @Autowired private MetaAuthService authService;
    @Autowired private IPermissionsService permissionsService;
    @Autowired private TransactionService transactionService;
    @Autowired private WebAppsService webAppsService;
    @Autowired private LicenseEnforcementService licenseEnforcementService;
    @Autowired private ProjectsService projectsService;

    @AuditedCall({"msgType", "webapps-get", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.GET)
    public void get(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String webappId) throws Exception {
        // The privilege check runs inside the read transaction but before the lookup, so a caller
        // without READ_CONF fails before any web app data is read.
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            final WebApp webapp = webAppsService.getOrNullUnsafe(projectKey, webappId);
            // An unknown id raises IllegalArgumentException rather than writing a null body.
            if (webapp == null) {
                throw new IllegalArgumentException("Webapp '" + webappId + "' in '" + projectKey + "' doesn't exist");
            }
            writeJSON(resp, webapp);
        }
    }

    @AuditedCall({"msgType", "webapps-list-heads", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/", method = RequestMethod.GET)
    public void listHeads(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey) throws Exception {
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            // Only summary items of type WebApp.WebAppListItem are returned, not full WebApp
            // objects.
            final List<WebApp.WebAppListItem> webapps = webAppsService.listHeads(projectKey);
            writeJSON(resp, webapps);
        }
    }

    @AuditedCall({"msgType", "webapps-update", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}", method = RequestMethod.PUT)
    public void update(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String webappId) throws Exception {
        // The body is parsed before any transaction is opened or any permission is checked, so a
        // malformed body fails without starting a write transaction.
        final WebApp webApp = getRequestBodyAs(req, WebApp.class);
        // The body must name the same web app as the URL. A PUT to .../webapps/abc whose body has
        // id "xyz" is rejected. A body with no id is rejected too, because Objects.equals(null,
        // "abc") is false.
        if (!Objects.equals(webApp.id, webappId)) {
            throw new IllegalArgumentException(("Webapp ID does not match \"id\" property"));
        }
        if (!Objects.equals(webApp.projectKey, projectKey)) {
            throw new IllegalArgumentException(("Webapp ID does not match \"projectKey\" property"));
        }

        // Declared outside the try block so the JSON is written only after the transaction has
        // been committed and closed.
        final WebAppsService.WebAppSaveResponse ret;
        try (final RWTransaction t = transactionService.beginWriteForAPI(req)) {
            final AuthCtx authCtx = authService.getTicketOrKey(req);
            // This check goes through ProjectsService and needs WRITE_CONF as well as permission
            // to create web content, which is stricter than the READ_CONF checks in the read
            // handlers.
            projectsService.checkPermAndCanCreateWebContent(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The type's meta decides which code checks apply. Shiny requires safe-code rights for
            // R and an R license. Bokeh, Dash, or any other type with its backend enabled requires
            // safe-code rights for Python and a Python license. A type that is none of these, with
            // its backend disabled, passes on the permission check alone.
            final WebAppMeta meta = WebAppRegistry.getMeta(webApp.type);
            // safe code and license checks
            if (meta == ShinyWebAppMeta.META) {
                authCtx.failIfNoSafeCode("Write R code");
                licenseEnforcementService.checkRAllowed(authCtx);
            } else if (meta == BokehWebAppMeta.META || meta == DashWebAppMeta.META || webApp.params.isBackendEnabled()) {
                authCtx.failIfNoSafeCode("Write Python code");
                licenseEnforcementService.checkPythonAllowed(authCtx);
            }
            // The steps run in a fixed order: save, write the code files, then commit. If saving
            // or writing throws, the exception leaves the block before commitV, so nothing is
            // committed.
            ret = webAppsService.save(webApp, false);
            final WebAppHandler wah = WebAppHandler.buildHandler(webApp);
            wah.writeCodeFiles();
            // The commit message names the web app and its projectKey.id pair.
            t.commitV("Update web app %s (%s.%s)", webApp.name, webApp.projectKey, webApp.id);
        }
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend-stop", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/stop", method = RequestMethod.PUT)
    public void stopBackend(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String webappId) throws Exception {
        WebApp webApp;
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            // The backend is stopped after the read transaction closes, so the transaction is not
            // held open during the stop. This handler writes no response body.
            webApp = webAppsService.getMandatoryUnsafe_noCode(projectKey, webappId);
        }
        webAppsService.stopBackend(webApp);
    }

    @AuditedCall({"msgType", "webapp-backend-restart", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/actions/restart", method = RequestMethod.PUT)
    public void restartBackend(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String webappId) throws Exception {
        // Kept outside the try block because the restart call after the transaction also needs the
        // caller's context.
        AuthCtx authCtx;
        WebApp webApp;
        try (final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        // The FutureResponse is serialized as it is returned. Its result type is the backend's
        // BackendState.
        final FutureResponse<WebAppBackendInstance.BackendState> ret = webAppsService.restartBackend_NT(authCtx, webApp);
        writeJSON(resp, ret);
    }

    @AuditedCall({"msgType", "webapp-backend", "projectKey", "${projectKey}", "webappId", "${webappId}"})
    @RequestMapping(value = "/{webappId}/backend/state", method = RequestMethod.GET)
    public void backendState(HttpServletRequest req,
            HttpServletResponse resp,
            @PathVariable String projectKey,
            @PathVariable String webappId) throws Exception {
        WebApp webApp;
        try (final Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Reading the state needs only READ_CONF, while stopping and restarting the backend
            // need WRITE_CONF.
            permissionsService.checkProjectPrivileges(authCtx, projectKey,
                    Privileges.ProjectLevelPrivilegeType.READ_CONF);
            webApp = webAppsService.getMandatoryUnsafe(projectKey, webappId);
        }
        final WebAppBackendInstance.BackendState state = webAppsService.getBackendState(webApp);
        writeJSON(resp, state);
    }
}
