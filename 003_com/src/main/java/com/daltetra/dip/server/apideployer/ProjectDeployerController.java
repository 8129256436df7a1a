/*
 * Serves the project deployer HTTP API under /api/project-deployer, covering published projects
 * and their bundles, automation-node infrastructures, project deployments, governance checks, sync
 * steps and status views. Many endpoints only re-declare a base-class handler to bind it to a
 * project-specific URL and audit tag, while the base class receives this class's services through
 * the overridden accessors. Most handlers written here share one shape: resolve the caller inside
 * a short read transaction, close it, then call a service method outside any transaction and write
 * its result as JSON. Calls that change stored configuration (infra creation, deployment creation
 * and copy) run inside a UI write transaction and commit with a message before the response is
 * written.
 */
package com.daltetra.dip.server.apideployer;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractGlobalLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AutomationNodeInfra;
import com.daltetra.dip.apideployer.datamodel.config.ProjectDeployment;
import com.daltetra.dip.apideployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.apideployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.apideployer.published.PublishedProjectsService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Binds the generic deployer controller to ProjectDeployment configurations and published-project
 * basic info; transactionService, authService, writeJSON, checkLicense and the helper overloads
 * used below come from the base class because none is declared here.
 */
@Controller
public class ProjectDeployerController extends
        AbstractDeployerController<ProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo> {
    /**
     * Serves deployment creation, copy, permission checks, governance checks, sync steps and
     * status reads, and is also handed to the base class through getDeploymentsService.
     */
    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;
    /**
     * Serves bundle upload, bundle details and governance status, and backs the published-item
     * handlers of the base class through getPublishedItemsService.
     */
    @Autowired
    private PublishedProjectsService publishedProjectsService;
    /**
     * Typed as the automation-node service, so createInfra can only build AutomationNodeInfra
     * objects and the folder, keys, users and status endpoints reach node-specific calls.
     */
    @Autowired
    private AutomationNodeInfrasService automationNodeInfrasService;

    /**
     * Used only by the two governance-status handlers marked AuditInline, which build their
     * success and failure audit records by hand instead of relying on an AuditedCall tag.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * Passes the item kind label "Project" to the base class constructor.
     */
    public ProjectDeployerController() {
        super("Project");
    }

    /**
     * Returning the concrete service type narrows the base accessor, so calls in this class such
     * as create_Check or doGovernanceCheck_NT need no cast.
     */
    @Override
    protected ProjectDeploymentsService getDeploymentsService() {
        return projectDeploymentsService;
    }

    @Override
    protected PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    /**
     * createInfra and the deployment handlers go through this accessor for infra lookups, so
     * whatever it returns decides which infra store they read.
     */
    @Override
    protected AutomationNodeInfrasService getInfrasService() {
        return automationNodeInfrasService;
    }

    /**
     * Project deployment is licensed by the bundlesAllowed flag; checkLicense calls in this class
     * depend on the base class consulting this override.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.bundlesAllowed;
    }

    /**
     * Like every override below that only calls super, it exists to attach the project-specific
     * request mapping and audit tag to the shared base-class behaviour.
     */
    @Override
    @AuditedCall({ "msgType", "projectdeployer-services-list" })
    @RequestMapping(value = "/api/project-deployer/published-projects/list-light-status")
    public void listPublishedLightStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listPublishedLightStatus(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-services-list" })
    @RequestMapping(value = "/api/project-deployer/published-projects/list-basic-info")
    public void listPublishedBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listPublishedBasicInfo(request, response);
    }

    /**
     * Each "${...}" placeholder in an AuditedCall tag matches the name of a request parameter of
     * the same method, here projectKey.
     */
    @Override
    @AuditedCall({ "msgType", "projectdeployer-services-get", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/project-deployer/published-projects/get-light-status")
    public void getPublishedLightStatus(HttpServletRequest request, HttpServletResponse response, @RequestParam String projectKey) throws Exception {
        super.getPublishedLightStatus(request, response, projectKey);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-services-get", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/project-deployer/published-projects/get-settings")
    public void getPublishedSettings(HttpServletRequest request, HttpServletResponse response, @RequestParam String projectKey) throws Exception {
        super.getPublishedSettings(request, response, projectKey);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-service-create", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/project-deployer/published-projects/create")
    public void createPublished(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String projectKey, @RequestParam String label) throws Exception {
        super.createPublished(request, response, projectKey, label);
    }

    /**
     * Marked AuditInline rather than AuditedCall, so no audit tag is declared for it in this
     * class; the parameter carries the whole published project as a JSON string.
     */
    @Override
    @AuditInline
    @RequestMapping(value = "/api/project-deployer/published-projects/save")
    public void savePublished(HttpServletRequest request, HttpServletResponse response, @RequestParam String project) throws Exception {
        super.savePublished(request, response, project);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-service-delete", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/project-deployer/published-projects/delete")
    public void deletePublished(HttpServletRequest request, HttpServletResponse response, @RequestParam String projectKey) throws Exception {
        super.deletePublished(request, response, projectKey);
    }

    /**
     * Uploads a bundle file for a published project, checking the license before even resolving
     * the caller.
     */
    @AuditedCall({ "msgType", "projectdeployer-project-bundle-upload", "projectKey", "${projectKey}" })
    @RequestMapping(value = "/api/project-deployer/bundles/upload")
    public void uploadBundle(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String projectKey,
            @RequestParam(value = "file") MultipartFile filePart) throws Exception {
        checkLicense();
        AuthCtx user;
        // The read transaction is held only while the caller is resolved; it is closed before the
        // upload is processed, so a large stream is not read while a transaction is open.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        // The multipart stream is handed straight to the service, which both checks the caller's
        // rights and publishes the bundle; whatever it returns is serialised as the response.
        writeJSON(response, publishedProjectsService.publishBundleFromStream_NT_Check(user, projectKey, filePart.getInputStream()));
    }

    /**
     * Returns the stored details of one bundle of one published project; the access check is left
     * to the service call, which receives the caller.
     */
    @AuditedCall({ "msgType", "projectdeployer-project-bundle-get-details", "projectKey", "${projectKey}", "bundleId",
            "${bundleId}" })
    @RequestMapping(value = "/api/project-deployer/bundles/get-details")
    public void getBundleDetails(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String projectKey, @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, publishedProjectsService.getBundleDetails_NT(projectKey, bundleId, user));
    }

    /**
     * Same flow as getBundleDetails but calls the extended variant, and its audit tag names it as
     * the lookup used when preparing a deployment.
     */
    @AuditedCall({ "msgType", "projectdeployer-project-bundle-get-details-for-deployment", "projectKey", "${projectKey}", "bundleId",
            "${bundleId}" })
    @RequestMapping(value = "/api/project-deployer/bundles/get-details-extended")
    public void getBundleDetailsExtended(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String projectKey, @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, publishedProjectsService.getBundleDetailsExtended_NT(projectKey, bundleId, user));
    }

    /**
     * Returns the governance status of a single bundle, resolved for the caller outside any
     * transaction.
     */
    @AuditedCall({ "msgType", "projectdeployer-project-bundle-get-governance-status", "projectKey",
            "${projectKey}", "bundleId", "${bundleId}" })
    @RequestMapping(value = "/api/project-deployer/bundles/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String projectKey, @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        DSSItemGovernanceStatus dssItemGovernanceStatus = publishedProjectsService.getGovernanceStatusForSinglePublishedPackage_NT_Check(projectKey, bundleId, user);

        writeJSON(response, dssItemGovernanceStatus);
    }

    @AuditedCall({ "msgType", "projectdeployer-project-bundle-delete", "projectKey", "${projectKey}", "bundleId",
            "${bundleId}" })
    @RequestMapping(value = "/api/project-deployer/bundles/delete")
    public void deleteBundle(HttpServletRequest request, HttpServletResponse response, @RequestParam String projectKey, @RequestParam String bundleId) throws Exception {
        // Bundle deletion is carried out by the base class deletePackage helper, with this method
        // adding only the project-specific URL and audit tag.
        deletePackage(request, response, projectKey, bundleId);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-infras-list" })
    @RequestMapping(value = "/api/project-deployer/infras/list-light-status")
    public void listInfrasLightStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listInfrasLightStatus(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-infras-list" })
    @RequestMapping(value = "/api/project-deployer/infras/list-basic-info")
    public void listInfrasBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listInfrasBasicInfo(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-infra-get-light-status", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/get-light-status")
    public void getInfraLightStatus(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String infraId) throws Exception {
        super.getInfraLightStatus(request, response, infraId);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-infra-get-settings", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/get-settings")
    public void getInfraSettings(HttpServletRequest request, HttpServletResponse response, @RequestParam String infraId)
            throws Exception {
        super.getInfraSettings(request, response, infraId);
    }

    /**
     * Creates an automation-node infrastructure from its id, stage, node URL and API key, with an
     * optional governance check policy.
     */
    @AuditedCall({ "msgType", "projectdeployer-infra-create", "infraId", "${infraId}", "stage", "${stage}" })
    @RequestMapping(value = "/api/project-deployer/infras/create")
    public void createInfra(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String infraId,
            @RequestParam String stage,
            @RequestParam String automationNodeUrl,
            @RequestParam String apiKey,
            @RequestParam(required = false) String governCheckPolicy) throws Exception {
        // The license is checked before the write transaction opens, so an unlicensed call never
        // starts one.
        checkLicense();
        AutomationNodeInfra newInfra;
        // Unlike most handlers here, the caller is resolved inside the write transaction, because
        // the new infra records the caller's identifier and is created and committed within the
        // same transaction.
        try (RWTransaction t = transactionService.beginWriteForUI(request)) {
            AuthCtx user = authService.getMandatoryUser(request);

            // A null, empty or whitespace-only governCheckPolicy falls back to NO_CHECK; any other
            // value must be the exact name of a GovernCheckPolicy constant, since Enum.valueOf
            // throws IllegalArgumentException for an unknown or differently cased name, and that
            // happens before anything is created.
            newInfra = new AutomationNodeInfra(infraId, stage, user.getIdentifier(), automationNodeUrl, apiKey,
                    StringUtils.isBlank(governCheckPolicy) ? AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK : AbstractDeploymentInfra.GovernCheckPolicy.valueOf(governCheckPolicy));
            // The _Check variant is given the caller; if it throws, the try-with-resources block
            // closes the transaction without reaching commitV.
            getInfrasService().create_Check(newInfra, user);
            t.commitV("Created infra: %s, of type: AUTOMATION_NODE", newInfra.id);
        }
        // The response echoes the in-memory object built above, including the API key passed in
        // the request, not a copy reloaded from storage.
        writeJSON(response, newInfra);
    }

    /**
     * Accepts the whole infra as a JSON string and leaves parsing and storing to the base class.
     */
    @Override
    @AuditInline
    @RequestMapping(value = "/api/project-deployer/infras/save")
    public void saveInfra(HttpServletRequest request, HttpServletResponse response,
                          @RequestParam String infra) throws Exception {
        super.saveInfra(request, response, infra);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-infra-delete", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/delete")
    public void deleteInfra(HttpServletRequest request, HttpServletResponse response, @RequestParam String infraId)
            throws Exception {
        super.deleteInfra(request, response, infraId);
    }

    /**
     * Returns the project folder hierarchy of the infra's automation node for the caller; the call
     * is made after the read transaction has closed.
     */
    @AuditedCall({ "msgType", "projectdeployer-infra-project-folder-hierarchy", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/project-folder-hierarchy")
    public void getProjectFolderHierarchy(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String infraId) throws IOException, UnauthorizedException {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, automationNodeInfrasService.getProjectFolderHierarchy_Check_NT(user, infraId));
    }


    /**
     * Queries the current status of the infra for the caller, again outside the read transaction
     * used to resolve them.
     */
    @AuditedCall({ "msgType", "projectdeployer-infra-status", "infraId", "${infraId}"})
    @RequestMapping(value = "/api/project-deployer/infras/check-status")
    public void checkInfraStatus(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String infraId) throws IOException, UnauthorizedException {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, automationNodeInfrasService.checkInfraStatus_Check_NT(user, infraId));
    }

    /**
     * Lists project keys for the given infra; the caller is passed along so the service can apply
     * its own restrictions.
     */
    @AuditedCall({ "msgType", "projectdeployer-infra-get-project-keys", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/get-project-keys")
    public void getProjectKeys(HttpServletRequest request, HttpServletResponse response,
                             @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, automationNodeInfrasService.getProjectKeys_NT(user, infraId));
    }

    /**
     * Unlike the other handlers, the result is returned with ResponseBody and serialised by Spring
     * rather than written with writeJSON.
     */
    @AuditedCall({ "msgType", "projectdeployer-infra-list-users", "infraId", "${infraId}" })
    @RequestMapping(value = "/api/project-deployer/infras/list-users")
    @ResponseBody
    public List<UsersService.APIUser> getUsers(HttpServletRequest request, @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        // The list is produced outside the read transaction, which closed once the caller was
        // resolved.
        return  automationNodeInfrasService.listUsers_NT(user, infraId);
    }

    /**
     * The deployment list, get and delete endpoints that follow reuse base-class logic and add
     * only URLs and audit tags.
     */
    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployments-list-tags" })
    @RequestMapping(value = "/api/project-deployer/deployments/list-tags")
    public void listDeploymentsTags(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listDeploymentsTags(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployments-list" })
    @RequestMapping(value = "/api/project-deployer/deployments/list-basic-info")
    public void listDeploymentsBasicInfo(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listDeploymentsBasicInfo(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployments-list" })
    @RequestMapping(value = "/api/project-deployer/deployments/list-light-status")
    public void listDeploymentsLightStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        super.listDeploymentsLightStatus(request, response);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/get-light-status")
    public void getDeploymentLightStatus(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String deploymentId) throws Exception {
        super.getDeploymentLightStatus(request, response, deploymentId);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/get-settings")
    public void getDeploymentSettings(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String deploymentId) throws Exception {
        super.getDeploymentSettings(request, response, deploymentId);
    }

    /**
     * Copies an existing deployment under a new id onto a given infra; the deployed project key
     * and project folder id are optional and reach copy_Check as null when absent.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-copy", "deploymentId", "${deploymentId}",
            "newDeploymentId", "${newDeploymentId}", "newInfraId", "${newInfraId}", "newDeployedProjectKey",
            "${newDeployedProjectKey}", "newProjectFolderId", "${newProjectFolderId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/copy")
    public void copyDeployment(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String deploymentId,
            @RequestParam String newDeploymentId,
            @RequestParam String newInfraId,
            @RequestParam(required = false) String newDeployedProjectKey,
            @RequestParam(required = false) String newProjectFolderId) throws Exception {
        // No license check is made here, unlike createDeployment.
        ProjectDeployment deployment;
        try (RWTransaction t = transactionService.beginWriteForUI(request)) {
            AuthCtx user = authService.getMandatoryUser(request);
            // copy_Check returns the id of the new deployment, which is then used to reload its
            // full settings.
            String deplId = projectDeploymentsService.copy_Check(user, deploymentId, newDeploymentId, newInfraId, newDeployedProjectKey, newProjectFolderId);
            // Reading the settings back inside the same write transaction returns what was
            // actually stored, including any values the copy filled in, rather than the request
            // parameters.
            deployment =  projectDeploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            // Commits with the same "Created Project deployment" message that createDeployment
            // uses.
            t.commitV("Created Project deployment: %s", deployment.id);
        }
        writeJSON(response, deployment);
    }

    /**
     * Creates a deployment of one bundle of a published project onto an infra, in three phases:
     * read checks, a governance check, then a write.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-create", "deploymentId", "${deploymentId}",
            "publishedProjectKey", "${publishedProjectKey}", "infraId", "${infraId}", "bundleId", "${bundleId}",
            "deployedProjectKey", "${deployedProjectKey}", "projectFolderId", "${projectFolderId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/create")
    public void createDeployment(
            HttpServletRequest request,
            HttpServletResponse response,
            @RequestParam String deploymentId,
            @RequestParam String publishedProjectKey,
            @RequestParam String infraId,
            @RequestParam String bundleId,
            @RequestParam(required = false) String deployedProjectKey,
            @RequestParam(required = false) String projectFolderId) throws Exception {
        // The license is checked before any transaction opens.
        checkLicense();

        AuthCtx user;
        AbstractInfraBasicInfo infraBasicInfo;
        // Permission checks and the infra lookup share one read transaction; the infra's basic
        // info is kept for the governance check after it closes.
        try (Transaction t = transactionService.beginRead()) {
             user = authService.getMandatoryUser(request);
             // Deploy rights are checked against both the target infra and the published project
             // before anything else is read.
             projectDeploymentsService.checkDeployPermissions(infraId, publishedProjectKey, user);
             infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }
        // The governance check runs between the two transactions and holds neither, with the one
        // requested bundle wrapped as a single-element list.
        projectDeploymentsService.doGovernanceCheck_NT(infraBasicInfo, publishedProjectKey, Collections.singletonList(bundleId));

        ProjectDeployment deployment;
        // The caller resolved in the earlier read transaction is reused here rather than resolved
        // again.
        try (RWTransaction t = transactionService.beginWriteForUI(request)) {
            // create_Check returns the stored id of the new deployment, which drives the settings
            // reload on the next line.
            String deplId = projectDeploymentsService.create_Check(user, deploymentId, publishedProjectKey,
                                                                    infraId, bundleId, deployedProjectKey, projectFolderId);
            // The response carries the settings as stored after creation, read back before the
            // commit.
            deployment =  projectDeploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            t.commitV("Created Project deployment: %s", deployment.id);
        }
        writeJSON(response, deployment);
    }

    /**
     * Saves a full deployment sent as JSON, checking permissions and loading the infra before
     * handing off to the base class.
     */
    @AuditInline
    @RequestMapping(value = "/api/project-deployer/deployments/save")
    public void saveDeployment(HttpServletRequest request, HttpServletResponse response,
                          @RequestParam String deployment) throws Exception {
        // Parsing happens before the caller is resolved, so malformed JSON fails without touching
        // a transaction.
        ProjectDeployment updatedDeployment = JSON.parse(deployment, ProjectDeployment.class);

        AuthCtx user;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
            // Permissions are checked against the id taken from the submitted body, and the infra
            // lookup uses the infraId from that same body.
            getDeploymentsService().checkDeployPermissions(updatedDeployment.id, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(updatedDeployment.infraId, user).infraBasicInfo;
        }
        // Delegates to the base class overload with the project key and one bundle id from the
        // body, the bundle again wrapped as a single-element list.
        saveDeployment(request, response, user, updatedDeployment, infraBasicInfo, updatedDeployment.publishedProjectKey, Collections.singletonList(updatedDeployment.bundleId));
    }

    /**
     * Moves an existing deployment to another bundle of the same published project.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-set-bundle", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/switch-bundle")
    public void switchVersion(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String deploymentId,
            @RequestParam String bundleId) throws Exception {
        AuthCtx user;

        ProjectDeployment deployment;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
            getDeploymentsService().checkDeployPermissions(deploymentId, user);
            // The stored deployment is read so that its infraId and publishedProjectKey come from
            // storage rather than from the request.
            deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(deployment.infraId, user).infraBasicInfo;
        }
        // The switch itself is done by the base class overload, after the read transaction has
        // closed.
        switchVersion(request, response, user, deploymentId, bundleId, infraBasicInfo, deployment.publishedProjectKey);
    }

    /**
     * Returns governance messages for an existing deployment, optionally evaluated against another
     * infra or bundle, and writes its own audit record.
     */
    @AuditInline
    @RequestMapping(value = "/api/project-deployer/deployments/get-governance-status-deployment-id")
    public void getGovernanceStatusForDeploymentId(HttpServletRequest request, HttpServletResponse response,
                                             @RequestParam String deploymentId,
                                             @RequestParam(required = false) String infraId,
                                             @RequestParam(required = false) String bundleId) throws Exception {
        try {
            AuthCtx user;
            ProjectDeployment deployment;
            String usedInfraId;
            AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(request);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                // A null, empty or whitespace-only infraId falls back to the deployment's own
                // infra; for example, infraId "  " uses deployment.infraId.
                usedInfraId = StringUtils.isBlank(infraId) ? deployment.infraId : infraId;
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(usedInfraId, user).infraBasicInfo;
            }

            List<String> bundleIds = new ArrayList<>();
            // bundleId uses isEmpty, not isBlank, so only null or "" fall back to the stored
            // bundle; a whitespace-only value such as " " is passed on as given.
            if (!StringUtils.isEmpty(bundleId)) {
                bundleIds.add(bundleId);
            } else {
                bundleIds.add(deployment.bundleId);
            }

            // The published project key always comes from the stored deployment, while the infra
            // and bundle may be overrides from the request.
            InfoMessage.InfoMessages governanceMessages = projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.publishedProjectKey, bundleIds, user);
            writeJSON(response, governanceMessages);

            // The success record is emitted after the response is written and names usedInfraId,
            // so it shows the infra actually evaluated rather than the raw parameter.
            auditTrailService.generic("projectdeployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedProjectKey", deployment.publishedProjectKey)
                    .with("infraId", usedInfraId)
                    .emit();
        } catch (Exception e) {
            // Any failure, including the permission and lookup errors from the read block, is
            // recorded as a failure audit and then rethrown unchanged so normal error handling
            // still applies.
            auditTrailService.failure("projectdeployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    /**
     * Evaluates governance for a deployment given as JSON, which may not be stored yet, so no
     * stored settings are read.
     */
    @AuditInline
    @RequestMapping(value = "/api/project-deployer/deployments/get-governance-status-deployment")
    public void getGovernanceStatusForDeployment(HttpServletRequest request, HttpServletResponse response, @RequestParam String deployment) throws Exception {
        try {
            // Parsing sits inside the try, so malformed JSON is also recorded as a failure audit
            // before it is rethrown.
            ProjectDeployment parsedDeployment = JSON.parse(deployment, ProjectDeployment.class);

            AuthCtx user;
            AbstractInfraBasicInfo infraBasicInfo;

            try (Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(request);
                // Only the infra is looked up for the caller; the published project key and bundle
                // id are taken from the parsed body as sent.
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(parsedDeployment.infraId, user).infraBasicInfo;
            }

            InfoMessage.InfoMessages governanceMessage = projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, parsedDeployment.publishedProjectKey, Collections.singletonList(parsedDeployment.bundleId), user);
            writeJSON(response, governanceMessage);

            // The success record uses the id and infraId from the submitted body, which may be
            // null if the body lacks them.
            auditTrailService.generic("projectdeployer-deployment-governance-status-get")
                    .with("deploymentId", parsedDeployment.id)
                    .with("publishedProjectKey", parsedDeployment.publishedProjectKey)
                    .with("infraId", parsedDeployment.infraId)
                    .emit();
        } catch (Exception e) {
            // The failure record uses the same audit tag as the stored-deployment variant, so both
            // endpoints report under one name.
            auditTrailService.failure("projectdeployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    /**
     * Evaluates governance for a deployment that does not exist yet, from a project key, infra and
     * bundle given directly; unlike the two variants above it is audited by tag.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-governance-status-get",
        "publishedProjectKey", "${publishedProjectKey}",
        "infraId", "${infraId}"
    })
    @RequestMapping(value = "/api/project-deployer/deployments/get-governance-status-new-deployment")
    public void getGovernanceStatusForNewDeployment(HttpServletRequest request, HttpServletResponse response,
                                             @RequestParam String publishedProjectKey,
                                             @RequestParam String infraId,
                                             @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }
        // Only the infra is looked up in the read transaction; the project key and bundle id are
        // used as received.
        InfoMessage.InfoMessages governanceMessages = projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, publishedProjectKey, Collections.singletonList(bundleId), user);
        writeJSON(response, governanceMessages);
    }

    @Override
    @AuditedCall({ "msgType", "projectdeployer-deployment-delete", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/delete")
    public void deleteDeployment(HttpServletRequest request, HttpServletResponse response,
            @RequestParam String deploymentId) throws Exception {
        super.deleteDeployment(request, response, deploymentId);
    }

    /**
     * Builds one combined status view of infras, deployments and published projects visible to the
     * caller.
     */
    @AuditedCall({ "msgType", "projectdeployer-get-status" })
    @RequestMapping(value = "/api/project-deployer/global-light-status")
    public void getGlobalLightStatus(HttpServletRequest request, HttpServletResponse response) throws Exception {
        AuthCtx authCtx;
        List<InfraLightStatus> infraStatusList;
        try (Transaction t = transactionService.beginRead()) {
             authCtx = authService.getMandatoryUser(request);
             // Only the infra list is read inside the read transaction; the other two lists are
             // built after it closes.
             infraStatusList = automationNodeInfrasService.listLightStatusUnsafe_Check(authCtx);
        }
        // The deployment and published-project lists are read outside any transaction, so the
        // three lists are not read at one consistent moment.
        List<AbstractDeploymentLightStatus> deploymentStatusList = projectDeploymentsService.listLightStatusUnsafe_NT_Check(authCtx);
        List<AbstractPublishedItemLightStatus> publishedProjectStatusList = publishedProjectsService.listLightStatusUnsafe_NT_Check(authCtx);
        // Constructor argument order is deployments, infras, then published projects, which
        // differs from the order in which the lists were read.
        writeJSON(response, new AbstractGlobalLightStatus.ProjectDeployerGlobalLightStatus(deploymentStatusList, infraStatusList, publishedProjectStatusList ));
    }

    /**
     * Returns scenario runs of a deployment within a date range; both dates arrive as raw strings
     * and are passed to the service unparsed.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-get-scenario-runs", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/scenario-runs-in-date-range")
    public void getScenarioRunsWithinDateRange(HttpServletRequest request, HttpServletResponse response,
                                               @RequestParam String deploymentId,
                                               @RequestParam(value= "fromDate") String fromDateStr,
                                               @RequestParam(value = "toDate") String toDateStr) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.getScenarioRunsWithinDateRange_NT_Check(user, deploymentId, fromDateStr, toDateStr));
    }

    /**
     * The four sync endpoints share one audit tag, keep no state in this controller and do not
     * enforce any order of calls between them.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/prepare-sync")
    public void prepareSync(HttpServletRequest request, HttpServletResponse response,
                           @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.prepareSync_NT_Check(user, deploymentId));
    }

    /**
     * Same flow as prepareSync: the caller is resolved in a read transaction, then the service is
     * called with the deployment id after it closes.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/start-preload")
    public void startPreload(HttpServletRequest request, HttpServletResponse response,
                           @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.startPreload_NT_Check(user, deploymentId));
    }

    /**
     * Same flow as the other sync steps, calling the activation check for the deployment.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/activate-check")
    public void activateCheck(HttpServletRequest request, HttpServletResponse response,
                             @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.activateCheck_NT_Check(user, deploymentId));
    }

    /**
     * Same flow as the other sync steps, calling the activation start for the deployment.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-sync", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/start-activate")
    public void startActivate(HttpServletRequest request, HttpServletResponse response,
                              @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.startActivate_NT_Check(user, deploymentId));
    }

    /**
     * Returns the heavy status of one deployment, computed outside the read transaction used to
     * resolve the caller.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}" })
    @RequestMapping(value = "/api/project-deployer/deployments/get-heavy-status")
    public void getHeavyStatus(HttpServletRequest request, HttpServletResponse response,
                                             @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        writeJSON(response, projectDeploymentsService.getHeavyStatusUnsafe_NT_Check(user, deploymentId));
    }

    /**
     * Lists heavy statuses for the deployments of one infra; infraId is required here although the
     * audit tag does not record it.
     */
    @AuditedCall({ "msgType", "projectdeployer-deployment-list" })
    @RequestMapping(value = "/api/project-deployer/deployments/list-heavy-status")
    public void listHeavyStatus(HttpServletRequest request, HttpServletResponse response, @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(request);
        }
        // As elsewhere, the service receives the caller so that it, not the controller, decides
        // what the caller may see.
        writeJSON(response, projectDeploymentsService.listHeavyStatusUnsafe_NT_Check(user, infraId));
    }
}
