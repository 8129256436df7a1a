/*
 * Serves the HTTP endpoints for a project's design bundles: preparing and creating a bundle,
 * listing, inspecting, deleting, downloading, checking governance status, publishing to a project
 * deployer, reverting, and reading or saving exporter settings. Nearly every handler follows the
 * same order. It opens a read transaction, resolves the mandatory user from the request and checks
 * that user's export-and-manage-bundles permission on projectKey, then closes the transaction.
 * Only after that does it call DesignBundlesService or another service and write the result to the
 * response as JSON. The exporter-settings handlers instead do their service work inside the
 * transaction, and the save handler uses a write transaction that it commits.
 */
package com.daltetra.dip.server.controllers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.projects.importexport.AbstractBundleService;
import com.daltetra.dip.projects.importexport.BundlePreparator;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.projects.importexport.model.BundleExporterSettings;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.security.auth.UIAuthService;
import com.daltetra.dip.server.notifications.backend.ProjectBundleDeletedEvent;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.HTTPClientUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
@SuppressWarnings("unused")
public class DesignBundlesController extends DIPInternalControllerBase {
    /**
     * Every handler here logs under the "dip.controllers.projects" category rather than one of its
     * own.
     */
    private static DKULogger logger = DKULogger.getLogger("dip.controllers.projects");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private UIAuthService authService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private DesignBundlesService designBundlesService;

    @Autowired
    private PubSubService pubSub;

    @Autowired
    private GovernIntegrationService governIntegrationService;

    @Autowired
    private PublishedProjectsService publishedProjectsService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private VariablesService variablesService;

    /**
     * Not audited; the permission check runs in a read transaction, and the preparation is started
     * only after that transaction is closed.
     */
    @AuditNotNeeded
    @RequestMapping(value = "/api/projects/design/prepare-bundle-creation")
    public void prepareBundleCreation(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        logger.infoV("Preparing data for bundle creation in bundle %s", projectKey);
        // Declared outside the try so the user is still in scope after the transaction closes; if
        // getMandatoryUser or the permission check throws, the method exits and the null is never
        // passed on.
        AuthCtx liu = null;
        try (Transaction t = this.transactionService.beginRead()) {
            liu = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(liu, projectKey);
        }

        // startPrepareBundle_NT is called with no transaction open, and its return value is what
        // the client receives as JSON.
        writeJSON(resp, this.designBundlesService.startPrepareBundle_NT(liu, projectKey));
    }

    @AuditedCall(
            {"msgType", "design-bundle-create",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/create-bundle", method = RequestMethod.POST)
    public void createBundle(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId,
            @RequestParam String preparationResult,
            @RequestParam(defaultValue = "true") boolean evaluateProjectStandardsChecks) throws Exception {

        // The client sends the preparation result back as a JSON string; a parse that yields null
        // is rejected here with IllegalStateException naming the bundle and project.
        BundlePreparator.BundlePreparationResult prepared = JSON.parse(preparationResult, BundlePreparator.BundlePreparationResult.class);

        if(null == prepared){
            throw new IllegalStateException("No preparation result passed to create bundle %s of project %s"
                    .formatted(bundleId, projectKey));
        }

        logger.infoV("Creating bundle %s/%s", projectKey, bundleId);
        // Parsing above happens before any authentication, so malformed input fails first.
        AuthCtx u;
        // The user is assigned inside the transaction but used after it, for the export call at
        // the end.
        try(Transaction t = this.transactionService.beginRead()){
            u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // resolve variables
        if(StringUtils.isNotBlank(prepared.exportUserInfo.releaseNotes)){
            VariablesContext context = this.variablesService.getForProject(projectKey);
            prepared.exportUserInfo.releaseNotes =
                    context.expandAllowUnresolved(prepared.exportUserInfo.releaseNotes).trim();
        }

        // A bundle id that already exists as a valid bundle fails with a plain Exception before
        // any folder is touched. Only after this check passes is an empty folder of the same id
        // deleted, so the export can then reuse that id.
        if (this.designBundlesService.validBundleIdExists(projectKey, bundleId))
            throw new Exception("Bundle name " + bundleId + " already exists for project " + projectKey);
        this.designBundlesService.deleteEmptyBundleFolder(projectKey, bundleId);
        // The export gets the install id, the node id and the studioExternalUrl from the general
        // settings, along with the prepared result, the standards-checks flag (true when the
        // parameter is absent) and the user.
        writeJSON(resp, this.designBundlesService.startExportBundleWithPreparation_NT(
                projectKey,
                bundleId,
                DKUApp.getInstallId(),
                DKUApp.getNodeId(),
                ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().studioExternalUrl,
                prepared,
                evaluateProjectStandardsChecks,
                u));
    }

    @AuditedCall(
            {"msgType", "design-bundle-delete",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/delete-bundle", method = RequestMethod.POST)
    public void deleteBundle(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        // Auditing records projectKey and bundleId through the placeholders in the annotation,
        // while this log line records the same pair locally.
        logger.infoV("Deleting bundle %s/%s", projectKey, bundleId);
        try(Transaction t = this.transactionService.beginRead()){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // The deletion event is published only if deleteBundle returns without throwing, so
        // subscribers never hear of a deletion that failed.
        this.designBundlesService.deleteBundle(projectKey, bundleId);

        // publish a deletion notification
        this.pubSub.publish(new ProjectBundleDeletedEvent(projectKey, bundleId));
    }

    @AuditedCall(
            {"msgType", "design-bundle-failed-delete",
                "projectKey", "${projectKey}",
                "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/delete-failed-bundle", method = RequestMethod.POST)
    public void deleteFailedBundle(HttpServletRequest req,
                                   HttpServletResponse resp,
                                   @RequestParam String projectKey,
                                   @RequestParam String bundleId) throws Exception {
        // Unlike deleteBundle, this handler publishes no ProjectBundleDeletedEvent after
        // deleteFailedBundle succeeds.
        logger.infoV("Deleting failed bundle %s/%s", projectKey, bundleId);
        try(Transaction t = this.transactionService.beginRead()){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // The permission check is the same one used for normal deletion; this call is the only
        // step that differs.
        this.designBundlesService.deleteFailedBundle(projectKey, bundleId);
    }

    @AuditedCall(
            {"msgType", "design-bundles-list",
                    "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/design/list-bundles")
    public void listBundles(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        // Listing needs the same permission as creating or deleting, so a user who cannot manage
        // bundles cannot see them either.
        try(Transaction t = this.transactionService.beginRead()){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // Whatever listAvailable returns for the project is written as JSON.
        writeJSON(resp, this.designBundlesService.listAvailable(projectKey));
    }

    @AuditedCall(
            {"msgType", "design-bundle-get",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/get-bundle-details")
    public void getBundleDetails(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        try(Transaction t = this.transactionService.beginRead()){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // The details are looked up by projectKey and bundleId after the permission check.
        writeJSON(resp, this.designBundlesService.getBundleDetails(projectKey, bundleId));
    }

    /**
     * Check if the server accepts to export projects
     * @throws Exception if exports are forbidden
     */
    private void checkProjectExportRestrictions() throws Exception {
        // Reads the boolean parameter dku.exports.disableProjectExports, which defaults to false.
        // When it is true, an UnauthorizedException with code "project-export-forbidden" is
        // thrown. In this class it is called only by downloadBundle.
        Params params = ApplicationConfigurator.getParams();
        if (params.getBoolParam("dku.exports.disableProjectExports", false)) {
            throw new UnauthorizedException("Project exports have been forbidden by your administrator", "project-export-forbidden");
        }
    }

    @AuditedCall({
            "msgType", "design-bundle-governance-status-get",
            "projectKey", "${projectKey}",
            "bundleId", "${bundleId}",
    })
    @RequestMapping("/api/projects/design/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest req,
                                 HttpServletResponse resp,
                                 @RequestParam String projectKey,
                                 @RequestParam String bundleId) throws Exception {
        try(Transaction t = this.transactionService.beginRead()) {
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // A governance identifier for the single design bundle is built from bundleId and
        // projectKey, then wrapped in a one-element list because the status query takes a list.
        DSSBundleIdentifier dssBundleIdentifier = this.governIntegrationService.
                buildDSSDesignBundleIdentifier(bundleId, projectKey);
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();
        dssItemIdentifierList.dssItemItentifiers.add(dssBundleIdentifier);
        DSSItemGovernanceStatusList dssItemGovernanceStatusList = this.governIntegrationService.
                getDSSItemsGovernanceStatus(dssItemIdentifierList);
        // dssItemGovernanceStatusList should contain the governance status of just one bundle
        if (dssItemGovernanceStatusList.dssItemGovernanceStatuses.isEmpty()) {
            throw new java.lang.IllegalStateException("Unexpected error: cannot retrieve governance status for bundle:"+bundleId);
        }
        writeJSON(resp, dssItemGovernanceStatusList.dssItemGovernanceStatuses.get(0));
    }

    @AuditedCall(
            {"msgType", "design-bundle-download",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/download-bundle")
    public void downloadBundle(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        // The export restriction is checked before any user lookup, so a forbidden download fails
        // even for requests with no valid user.
        checkProjectExportRestrictions();
        try(Transaction t = this.transactionService.beginRead()){
            // Unlike every other handler here, this one resolves the user with
            // getMandatoryUserNoXSRF.
            AuthCtx u = this.authService.getMandatoryUserNoXSRF(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
        }
        // The archive file for the bundle is streamed to the response by HTTPClientUtils, not
        // written as JSON.
        File f = this.designBundlesService.getBundleArchive(projectKey, bundleId);
        HTTPClientUtils.sendArchiveDownload(f, resp);
    }

    @AuditedCall(
            {"msgType", "publish-to-deployer",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/publish-to-project-deployer", method = RequestMethod.POST)
    public void publishBundleToProjectDeployer(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId,
            @RequestParam String publishedProjectKey) throws Exception {
        // Declared final and assigned once in the try, so it can be used after the transaction
        // closes.
        final AuthCtx user;
        try (Transaction t = this.transactionService.beginRead()) {
            user = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(user, projectKey);
            // Publishing needs two permissions: bundle management on the source project, and
            // permission to create published projects. Failing either check stops the request
            // before publishBundle runs.
            this.publishedProjectsService.checkCreatePermission(user);
        }
        // publishBundle receives the design projectKey, the target publishedProjectKey, the
        // bundleId and the user, and its result is written as JSON.
        writeJSON(resp, this.designBundlesService.publishBundle(projectKey, publishedProjectKey, bundleId, user));
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/projects/design/get-bundle-exporter-settings")
    public void getBundleExporterSettings(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey) throws Exception {
        // Unlike the other read handlers, the settings are fetched and written to the response
        // while the read transaction is still open.
        try(Transaction t = this.transactionService.beginRead()){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
            writeJSON(resp, designBundlesService.getBundleExporterSettings(projectKey));
        }

    }

    @AuditedCall(
            {"msgType", "design-bundles-save-settings",
                    "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/projects/design/save-bundle-exporter-settings", method = RequestMethod.POST)
    public void saveActivationSettings(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String settings) throws Exception {
        // The settings JSON is parsed before the write transaction begins, so malformed settings
        // never open a write transaction.
        BundleExporterSettings bcs = JSON.parse(settings, BundleExporterSettings.class);
        // The write transaction is started from the UI request. The permission check and the save
        // both run inside it, and commit is reached only if neither throws.
        try(RWTransaction t = this.transactionService.beginWriteForUI(req)){
            AuthCtx u = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(u, projectKey);
            designBundlesService.saveBundleExporterSettings(projectKey, bcs);
            t.commit("Updated bundle exporter settings");
        }
    }

    @AuditNotNeeded
    @RequestMapping(value = "/api/projects/design/check-bundle-reversion")
    public void checkBundleReversion(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        // Checks the bundle with checkBundleActivation, passing true as its last argument. Its
        // JSON result is returned without starting any activation.
        logger.info("Checking reversion of bundle " + projectKey + " / " + bundleId);
        AuthCtx user = null;
        try(Transaction t = this.transactionService.beginRead()){
            user = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(user, projectKey);
        }
        // The user assigned inside the transaction is passed on after it closes, as in the other
        // handlers.
        writeJSON(resp, this.designBundlesService.checkBundleActivation(user, projectKey, bundleId, true));
    }

    @AuditedCall(
            {"msgType", "design-bundle-revert",
                    "projectKey", "${projectKey}",
                    "bundleId", "${bundleId}"})
    @RequestMapping(value = "/api/projects/design/revert-bundle")
    public void revertBundle(HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String projectKey,
            @RequestParam String bundleId,
            @RequestParam String importOptions) throws Exception {
        logger.info("Reverting bundle " + projectKey + " / " + bundleId);

        // The import options are parsed before authentication and passed unchanged to
        // startActivateBundle_NT. Unlike createBundle, this handler has no check for a null parse
        // result.
        AbstractBundleService.BundleActivationOptions options = JSON.parse(importOptions, AbstractBundleService.BundleActivationOptions.class);

        AuthCtx user = null;
        try(Transaction t = this.transactionService.beginRead()){
            user = this.authService.getMandatoryUser(req);
            this.permissionsService.checkCanExportAndManageBundles(user, projectKey);
        }
        // The revert is started with startActivateBundle_NT, the activation the
        // check-bundle-reversion endpoint inspects beforehand. It runs with no transaction open,
        // and its return value is written as JSON.
        writeJSON(resp,
            this.designBundlesService.startActivateBundle_NT(user, projectKey, bundleId, options));
    }

}
