/*
 * Serves the project deployer public HTTP API under /publicapi/project-deployer, covering
 * deployments, published projects and their bundles, stages, and automation node infras. Many
 * handlers only forward to the generic base controller, which gets this deployer's three injected
 * services through the getters and "Project" as both constructor labels. The handlers written out
 * here follow one pattern: resolve the caller's AuthCtx, call one service method, and write the
 * result as JSON. The two creation handlers run inside a write transaction, emit a success audit
 * after the commit or a failure audit before rethrowing, and write the response only once the try
 * block has finished. Other handlers declare their audit entry with @AuditedCall, filling fields
 * from path variables.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.AbstractDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Project deployer API
 */
@Controller
@RequestMapping("/publicapi/project-deployer")
public class PublicAPIProjectDeployerController extends PublicAPIDeployerControllerBase<AbstractProjectDeployment, PublishedProjectBasicInfo, AbstractProjectDeploymentInfra> {
    /**
     * The three injected services are handed out unchanged by the getters below, so the base
     * controller and this class's own handlers work on the same instances.
     */
    @Autowired
    private ProjectDeploymentsService deploymentsService;
    @Autowired
    private PublishedProjectsService publishedProjectsService;
    @Autowired
    private AutomationNodeInfrasService infrasService;
    /**
     * Both labels go to the base constructor; they hold the same text, so any wording the base
     * builds from either one reads "Project".
     */
    private static final String DEPLOYMENT_TYPE = "Project";
    private static final String PUBLISHED_ITEM_ID = "Project";

    /**
     * These overrides bind the base's generic service slots to the project-specific services,
     * matching the class's type parameters.
     */
    @Override
    ProjectDeploymentsService getDeploymentsService() {
        return deploymentsService;
    }

    @Override
    PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    @Override
    AutomationNodeInfrasService getInfrasService() {
        return infrasService;
    }

    /**
     * For this deployer the answer comes only from the bundlesAllowed flag of the feature status;
     * no other feature flag is consulted here.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.bundlesAllowed;
    }

    /**
     * Spring needs this no-argument constructor, and it fixes the labels before any handler can
     * run.
     */
    public PublicAPIProjectDeployerController() {
        super(DEPLOYMENT_TYPE, PUBLISHED_ITEM_ID);
    }

    /**
     * Pure forwarders: the override exists so the project-specific route and audit message type
     * can be attached, and the work is done by the base.
     */
    @Override
    @AuditedCall({"msgType", "projectdeployer-deployments-list"})
    @RequestMapping(value="/deployments", method = RequestMethod.GET)
    public void listDeployments(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeployments(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}", method = RequestMethod.GET)
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    /**
     * Request body shape for deployment creation; fields are package-private and filled by
     * getRequestBodyAs, so an absent key leaves its field null and passes it on as null.
     */
    private static class DeploymentCreationSettings {
        String deploymentId;
        String publishedProjectKey;
        String infraId;
        String bundleId;
        String deployedProjectKey;
        String projectFolderId;
    }

    @AuditInline
    @RequestMapping(value="/deployments", method = RequestMethod.POST)
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed before anything else, so the failure audit in the catch block can
        // always read these fields.
        final DeploymentCreationSettings creationSettings = getRequestBodyAs(req, DeploymentCreationSettings.class);

        AbstractDeployment depl;
        // Unlike the other handlers, the caller is resolved with the _NT variant outside any
        // transaction, and the write transaction is then opened as that same logged-in user.
        final AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The returned id is used for everything that follows, because the read-back and the
            // commit message rely on it rather than on the id in the body.
            final String deplId = getDeploymentsService().create_Check(authCtx, creationSettings.deploymentId,
                    creationSettings.publishedProjectKey, creationSettings.infraId, creationSettings.bundleId,
                    creationSettings.deployedProjectKey, creationSettings.projectFolderId);
            // Reading the settings back inside the same transaction means the response shows the
            // deployment as stored, before the commit is made.
            depl = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deplId, authCtx);
            t.commitV("Created Project deployment: %s", depl.id);
            // The success audit fields come straight from the request body, not from the stored
            // deployment.
            auditTrailService.generic("projectdeployer-deployment-create")
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedProjectKey", creationSettings.publishedProjectKey)
                    .emit();
        } catch (Exception e) {
            // Covers failures from creation, read-back, commit and the success audit alike; each
            // of them lands here and records the same three body fields.
            auditTrailService.failure("projectdeployer-deployment-create", e)
                    .with("deploymentId", creationSettings.deploymentId)
                    .with("infraId", creationSettings.infraId)
                    .with("publishedProjectKey", creationSettings.publishedProjectKey)
                    .emit();
            // Rethrowing keeps the original exception for the caller, and writeJSON below is then
            // never reached.
            throw e;
        }
        // depl is definitely assigned here because every path that leaves the try block without
        // assigning it throws.
        writeJSON(resp, depl);
    }

    @AuditedCall({"msgType", "projectdeployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}", method = RequestMethod.DELETE)
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        super.deleteDeployment(req, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}/settings", method = RequestMethod.GET)
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    @AuditedCall({"msgType", "projectdeployer-deployment-save", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}/settings", method = RequestMethod.PUT)
    public void saveDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        // The settings object to save comes from the body. The path deploymentId is the id of the
        // saved deployment and appears in the commit message and the audit entry.
        final AbstractProjectDeployment d = getRequestBodyAs(req, AbstractProjectDeployment.class);
        // The path id overwrites any id given in the body, so a body naming another deployment
        // still saves under the path id.
        d.id = deploymentId;
        // Unlike createDeployment, the write transaction is opened straight from the request, and
        // the service then receives the user bound to that transaction.
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            deploymentsService.save_Check(d, t.getUser(), true);
            t.commitV("Updated settings of project deployment %s", deploymentId);
        }
    }

    @AuditedCall({"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}/status", method = RequestMethod.GET)
    public void getDeploymentHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        // The read transaction lives only as long as it takes to resolve the caller; it is closed
        // before the status is fetched.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The heavy status call runs with no transaction open and its result is written unchanged
        // as the response.
        writeJSON(resp, deploymentsService.getHeavyStatus_Unsafe_NT_Check(authCtx, deploymentId));
    }

    @AuditedCall({"msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping(value="/deployments/{deploymentId}/actions/update", method = RequestMethod.POST)
    public void updateDeployment(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        // The body is optional here: a missing body yields null instead of an error.
        AbstractDeployerClientProxyUser.DeploymentUpdateRequest dur = getRequestBodyAsOrNull(req, AbstractDeployerClientProxyUser.DeploymentUpdateRequest.class);
        // Null falls back to a default-constructed request, so the synchronous flag takes whatever
        // value that constructor leaves.
        if (dur == null) {
            dur = new AbstractDeployerClientProxyUser.DeploymentUpdateRequest();
        }
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // One sync step is started for the deployment and a future describing the job is returned.
        final FutureResponse<?> futureResponse = deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId);
        // In synchronous mode the handler blocks on the job id until the final response exists and
        // returns that instead of the future.
        if (dur.synchronous) {
            writeJSON(resp, futureService.waitForFinalResponse(futureResponse.jobId));
        } else {
            // Otherwise the future itself is returned at once, carrying the jobId a caller can use
            // to follow the job.
            writeJSON(resp, futureResponse);
        }
    }

    @AuditedCall({"msgType", "projectdeployer-projects-list"})
    @RequestMapping(value="/projects", method = RequestMethod.GET)
    public void listProjects(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listItems(req, resp);
    }

    /**
     * Project creation reads only the published project key from the body; any other keys are
     * ignored.
     */
    private static class ProjectCreationSettings {
        String publishedProjectKey;
    }

    @AuditInline
    @RequestMapping(value="/projects", method = RequestMethod.POST)
    public void createProject(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The key is pulled out here and the rest of the creation, including its auditing under
        // @AuditInline, is left to the base createItem.
        ProjectCreationSettings creationSettings = getRequestBodyAs(req, ProjectCreationSettings.class);
        super.createItem(req, resp, creationSettings.publishedProjectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-delete", "projectKey", "${projectKey}"})
    @RequestMapping(value="/projects/{projectKey}", method=RequestMethod.DELETE)
    public void deleteProject(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        // Same pattern as the other handlers: resolve the caller in a short read transaction, then
        // act after it closes.
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The resolved AuthCtx, not the raw request, is passed to the base delete.
        super.deleteItem(authCtx, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-get", "projectKey", "${projectKey}"})
    @RequestMapping(value="/projects/{projectKey}", method = RequestMethod.GET)
    public void getProjectLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        super.getItemLightStatus(req, resp, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-get", "projectKey", "${projectKey}"})
    @RequestMapping(value="/projects/{projectKey}/settings", method = RequestMethod.GET)
    public void getProjectSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        super.getItemSettings(req, resp, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-save", "projectKey", "${projectKey}"})
    @RequestMapping(value="/projects/{projectKey}/settings", method = RequestMethod.PUT)
    public void saveProjectSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey) throws Exception {
        super.saveItemSettings(req, resp, projectKey);
    }

    @AuditedCall({"msgType", "projectdeployer-project-bundle-upload"})
    @RequestMapping(value="/projects/bundles", method = RequestMethod.POST)
    public void uploadBundle(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam(required = false) String projectKey,
            @RequestParam("file") MultipartFile filePart) throws Exception {
        // The license check runs before authentication, so an unlicensed server refuses the upload
        // before the caller is resolved.
        checkLicense();
        final AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // projectKey may be null, as the parameter is optional, and is passed through as is; the
        // file part's stream is handed straight to the publishing service and its result is
        // returned.
        writeJSON(resp, publishedProjectsService.publishBundleFromStream_NT_Check(authCtx, projectKey, filePart.getInputStream()));
    }

    @AuditedCall({"msgType", "projectdeployer-project-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping(value="/projects/{projectKey}/bundles/{bundleId}", method = RequestMethod.DELETE)
    public void deleteBundle(HttpServletRequest req, HttpServletResponse resp, @PathVariable String projectKey, @PathVariable String bundleId) throws Exception {
        // The caller is resolved first, then the bundle is deleted with no transaction open;
        // nothing is written to the response.
        final AuthCtx authCtx;

        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        publishedProjectsService.deletePackage_NT_Check(projectKey, bundleId, authCtx);
    }

    @AuditedCall({"msgType", "projectdeployer-stages-list"})
    @RequestMapping(value="/stages", method = RequestMethod.GET)
    public void listStages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Only checks that the caller is authenticated
        authService.getTicketOrKey_NT(req);
        // The stages list is read from the general settings, with the transaction handled by that
        // AutoTXN accessor, and written unchanged.
        writeJSON(resp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().projectDeployerServerSettings.stages);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infras-list"})
    @RequestMapping(value="/infras", method = RequestMethod.GET)
    public void listInfras(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfras(req, resp);
    }

    /**
     * Request body shape for infra creation; apiKey travels with the other fields into the new
     * infra object.
     */
    private static class InfraCreationSettings {
        String id;
        String stage;
        String automationNodeUrl;
        String apiKey;
    }

    @AuditInline
    @RequestMapping(value="/infras", method = RequestMethod.POST)
    public void createInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // As with bundle upload, license checking comes before parsing the body or opening the
        // transaction.
        checkLicense();
        final InfraCreationSettings creationSettings = getRequestBodyAs(req,InfraCreationSettings.class);
        // The infra is created and read back before the commit, and written to the response only
        // after the commit. The success audit follows the commit, and any exception is audited
        // as a failure and rethrown.
        final AbstractDeploymentInfra infraSettings;
        try (RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // The creator is the transaction's user identifier, not a body field, and the govern
            // check policy is fixed to NO_CHECK whatever the body says.
            final SingleAutomationNodeInfra newInfra = new SingleAutomationNodeInfra(
                    creationSettings.id, creationSettings.stage, t.getUser().getIdentifier(), creationSettings.automationNodeUrl, creationSettings.apiKey, AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);
            infrasService.create_Check(newInfra, t.getUser());
            // Read-back uses the id from the body, which is the id the new infra object was built
            // with.
            infraSettings = infrasService.getSettingsMandatoryUnsafe_CheckAdmin(creationSettings.id, t.getUser());
            t.commitV("Created AUTOMATION_NODE infra: %s", creationSettings.id);
            auditTrailService.generic("projectdeployer-infra-create").with("infraId", creationSettings.id).emit();
        } catch (Exception e) {
            // The failure audit carries only the requested infra id, matching the success audit.
            auditTrailService.failure("projectdeployer-infra-create", e).with("infraId", creationSettings.id).emit();
            throw e;
        }
        // Written only after a successful commit; on failure the exception above has already left
        // the method.
        writeJSON(resp, infraSettings);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value="/infras/{infraId}/settings", method = RequestMethod.GET)
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraSettings(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value="/infras/{infraId}", method = RequestMethod.GET)
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraLightStatus(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "projectdeployer-infra-save", "infraId", "${infraId}"})
    @RequestMapping(value="/infras/{infraId}/settings", method = RequestMethod.PUT)
    public void saveInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.saveInfraSettings(req, resp, infraId);
    }

    /**
     * Forwards the request and id only; like deleteDeployment, it writes no response body.
     */
    @AuditedCall({"msgType", "projectdeployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping(value="/infras/{infraId}", method = RequestMethod.DELETE)
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.deleteInfra(req, infraId);
    }
}
