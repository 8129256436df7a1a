/*
 * Serves project-scoped HTTP endpoints for bundles built from the project itself: listing them,
 * reading one bundle's details, creating a bundle under a chosen id, downloading its archive and
 * publishing it to the project deployer. Each handler resolves the caller inside a short read
 * transaction, requires project ADMIN, lets the transaction close, then hands the work to
 * DesignBundlesService. Bundle creation runs as a job that the handler waits on before replying;
 * the other handlers answer directly. Auditing comes only from the AuditedCall annotation on each
 * handler.
 */
package com.daltetra.dip.server.api.projects;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.auth.MetaAuthService;
import com.daltetra.dip.server.api.PublicAPIControllerBase;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;

import java.io.File;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * Manage exporting process of bundles
 */
@Controller
@RequestMapping("/publicapi/projects/{projectKey}/bundles")
public class PublicAPIBundlesExportController extends PublicAPIControllerBase {

    /**
     * Holds all bundle logic; this controller only authenticates, authorizes and writes the reply.
     */
    @Autowired
    private DesignBundlesService designBundlesService;

    @Autowired
    private MetaAuthService authService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Only createBundle uses it, to wait for the export job to finish.
     */
    @Autowired
    private FutureService futureService;

    // =========================================================================
    //                           LIST AVAILABLE
    // =========================================================================

    /**
     * Lists available bundles
     */
    @AuditedCall({
            "msgType", "design-bundles-list",
            "projectKey", "${projectKey}"
    })
    @RequestMapping(value = "/exported", method = RequestMethod.GET)
    public void list(HttpServletRequest req, HttpServletResponse resp,
                     @PathVariable String projectKey) throws Exception {

        // The auth context is needed only for the privilege check here, so it stays local to the
        // transaction block and the listing runs after the transaction is closed.
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        writeJSON(resp, designBundlesService.listAvailable(projectKey));
    }

    // =========================================================================
    //                           BUNDLE DETAILS
    // =========================================================================

    /**
     * Gets the details of a bundle
     */
    @AuditedCall({
            "msgType", "design-bundle-get",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/exported/{bundleId:.+}", method = RequestMethod.GET)
    public void getBundleDetails(HttpServletRequest req, HttpServletResponse resp,
                                 @PathVariable String projectKey,
                                 @PathVariable String bundleId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // The .+ pattern in the mapping makes the variable take the whole last path segment, dots
        // included, so an id such as v1.2 arrives intact.
        writeJSON(resp, designBundlesService.getBundleDetails(projectKey, bundleId));
    }

    // =========================================================================
    //                           CREATE BUNDLE
    // =========================================================================

    /**
     * Creates a new bundle with given Id
     */
    @AuditedCall({
            "msgType", "design-bundle-create",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/exported/{bundleId:.+}", method = RequestMethod.PUT)
    public void createBundle(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String bundleId) throws Exception {
        AuthCtx authCtx = null;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        FutureResponse<?> fr;
        // Besides project, bundle id and caller, the export receives this server's node id and the
        // studio external URL read from the general settings.
        fr = designBundlesService.startExportBundle_NT(
            projectKey,
            bundleId,
            DKUApp.getNodeId(),
            ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl,
            authCtx);
        // If the job has not finished, this blocks until it does; the final response is then not
        // inspected, and the reply is the fixed text below.
        if (!fr.hasResult) {
            fr = futureService.waitForFinalResponse(fr.jobId);
        }
        writeMessage(resp, "Created Bundle");
    }

    // =========================================================================
    //                           DOWNLOAD BUNDLE
    // =========================================================================

    /**
     * Downloads the bundle archive
     */
    @AuditedCall({
            "msgType", "design-bundle-download",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/exported/{bundleId}/archive", method = RequestMethod.GET)
    public void downloadBundleArchive(HttpServletRequest req, HttpServletResponse resp,
                                      @PathVariable String projectKey,
                                      @PathVariable String bundleId) throws Exception {
        try(Transaction t = transactionService.beginRead()) {
            AuthCtx authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // The archive is resolved to a File on the server and sent through the response by
        // sendArchiveDownload; this mapping has no .+ pattern on bundleId, unlike the details and
        // create endpoints.
        File f = designBundlesService.getBundleArchive(projectKey, bundleId);
        HTTPClientUtils.sendArchiveDownload(f, resp);
    }

    // =========================================================================
    //                      PUBLISH TO PROJECT DEPLOYER
    // =========================================================================

    /**
     * Publishes a bundle to the project deployer
     */
    @AuditedCall({
            "msgType", "publish-to-deployer",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}"
    })
    @RequestMapping(value = "/{bundleId}/publish", method = RequestMethod.POST)
    public void publishBundleToProjectDeployer(HttpServletRequest req, HttpServletResponse resp,
                             @PathVariable String projectKey,
                             @PathVariable String bundleId,
                             @RequestParam(required=false) String publishedProjectKey) throws Exception {
        AuthCtx authCtx;
        try(Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
            permissionsService.checkProjectPrivileges(
                    authCtx, projectKey, Privileges.ProjectLevelPrivilegeType.ADMIN);
        }
        // publishedProjectKey is optional and is passed on as null when absent; this endpoint sits
        // directly under bundles rather than under exported.
        writeJSON(resp, designBundlesService.publishBundle(projectKey, publishedProjectKey, bundleId, authCtx));
    }
}
