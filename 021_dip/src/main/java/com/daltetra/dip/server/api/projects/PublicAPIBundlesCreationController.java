/*
 * Serves project-scoped HTTP endpoints for bundles already imported into a project: listing them,
 * importing one from a server path or an uploaded zip, activating or preloading one, and checking
 * its activation. Every handler first opens a read transaction only to resolve the caller's auth
 * context and check project ADMIN privileges, closes it, and then calls AutomationBundlesService
 * outside that transaction. Activation and preloading start jobs and block on FutureService until
 * the final response exists, so a client gets a finished report in one request. The import
 * handlers emit their own audit events after replying, while the others rely on the AuditedCall
 * annotation.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.BundleActivator;
import com.daltetra.dip.projects.importexport.BundlePreloader;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JF;

import java.io.File;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * List imported bundles, import, activate and preload them
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/bundles")
public class PublicAPIBundlesCreationController extends PublicAPIControllerBase {

    /**
     * Performs all bundle work; each handler reaches it only after the privilege check has
     * returned.
     */
    @Autowired
    private AutomationBundlesService automationBundlesService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Used only to block on activation and preload jobs that had not finished when they were
     * started.
     */
    @Autowired
    private FutureService futureService;

    /**
     * Only the two import handlers use it, because their audit record carries a bundle id that
     * exists only once the import has run.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    // =========================================================================
    //                              LIST IMPORTED
    // =========================================================================

    /**
     * List imported bundles
     */
    @AuditedCall({
            "msgType", "automation-bundles-list",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = "/imported", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey) throws Exception {

        // The read transaction covers only authentication and the privilege check;
        // try-with-resources closes it before the listing, so the service call runs outside it.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            // Its return value is unused, so a caller without project ADMIN is stopped only if
            // this call throws, in which case nothing below runs.
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        writeJSON(resp, automationBundlesService.listImported(projectKey));
    }

    // =========================================================================
    //                             IMPORT BUNDLE
    // =========================================================================

    /**
     * Import a local bundle into a project
     */
    @AuditInline
    @RequestMapping(value = "/imported/actions/importFromArchive", method = RequestMethod.POST)
    public void importFromArchive(HttpServletRequest req,
                                  HttpServletResponse resp,
                                  @PathVariable String projectKey,
                                  @RequestParam String archivePath,
                                  @RequestParam(required = false, defaultValue = "false") boolean allowProjectKeyMismatch) throws Exception {
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // archivePath is a path on the server's filesystem, wrapped as-is in a File;
        // allowProjectKeyMismatch is false when the request omits it. The service returns the id
        // under which the bundle was stored, and the literal true is passed through as given.
        String bundleId = automationBundlesService.importBundleArchive(
                authCtx, projectKey, new File(archivePath), true, allowProjectKeyMismatch);
        // Replies with an object such as {projectKey: P1, bundleId: b1}, where b1 is the id just
        // returned by the import.
        writeJSON(resp, JF.obj().with("projectKey", projectKey).with("bundleId", bundleId).get());
        // Emitted after the reply is written and only when the import returned normally; an import
        // that throws produces no event from this handler.
        auditTrailService.generic("automation-bundle-import")
                .with("projectKey", projectKey)
                .with("bundleId", bundleId)
                .emit();
    }

    /**
     * Upload a bundle from the client and import it into a project
     */
    @AuditInline
    @RequestMapping(value = "/imported/actions/importFromStream", method = RequestMethod.POST)
    public void importFromStream(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @RequestParam("file") MultipartFile filePart,
                                 @RequestParam(required = false, defaultValue = "false") boolean allowProjectKeyMismatch) throws Exception {
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // Unlike the archive variant, the uploaded part is handed over as an input stream for the
        // service to read, so no server path is involved.
        String bundleId = automationBundlesService.importBundleZipStream(
                authCtx, projectKey, filePart.getInputStream(), allowProjectKeyMismatch);
        writeJSON(resp, JF.obj().with("projectKey", projectKey).with("bundleId", bundleId).get());
        auditTrailService.generic("automation-bundle-import")
                .with("projectKey", projectKey)
                .with("bundleId", bundleId)
                .emit();
    }

    // =========================================================================
    //                           ACTIVATE BUNDLE
    // =========================================================================

    /**
     * Activates an imported bundle
     */
    @AuditedCall({
            "msgType", "automation-bundle-activate",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/imported/{bundleId}/actions/activate", method = RequestMethod.POST)
    public void activateBundle(HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String bundleId,
                               @RequestBody(required = false) AbstractBundleService.BundleActivationOptions importOptions) throws Exception {
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // The request body is optional; an absent body falls back to a default-constructed options
        // object, so the service never receives null options.
        if (importOptions == null) {
            importOptions = new AbstractBundleService.BundleActivationOptions();
        }
        // Starts activation as a job; the returned response either already holds the report or
        // carries only a job id.
        FutureResponse<BundleActivator.BundleActivationReport> fr = automationBundlesService.startActivateBundle_NT(authCtx, projectKey, bundleId, importOptions);
        // When the job has not finished, this blocks on its id until the final response arrives,
        // making the endpoint synchronous; the whole FutureResponse, not just the report, is then
        // serialized.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr);
    }

    // =========================================================================
    //                           PRELOAD BUNDLE
    // =========================================================================

    /**
     * Preloads an imported bundle
     */
    @AuditedCall({
            "msgType", "automation-bundle-preload",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/imported/{bundleId}/actions/preload", method = RequestMethod.POST)
    public void preloadBundle(HttpServletRequest req,
                               HttpServletResponse resp,
                               @PathVariable String projectKey,
                               @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // Same start-then-wait pattern as activation, but with no options and a preloading report
        // as the result.
        FutureResponse<BundlePreloader.BundlePreloadingReport> fr = automationBundlesService.startPreloadBundle_NT(authCtx, projectKey, bundleId);
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeJSON(resp, fr);
    }

    // =========================================================================
    //                           CHECK ACTIVATION
    // =========================================================================

    /**
     * Checks the activation of an imported bundle
     */
    @AuditedCall({
            "msgType", "automation-bundle-activate-check",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/imported/{bundleId}/actions/activate-check", method = RequestMethod.GET)
    public void checkBundleActivation(HttpServletRequest req,
                                      HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // Unlike activation and preloading, this check runs directly in the request thread and its
        // result is written as returned, with no job; the literal false is passed through as
        // given.
        writeJSON(resp, automationBundlesService.checkBundleActivation(authCtx, projectKey, bundleId, false));
    }
}
