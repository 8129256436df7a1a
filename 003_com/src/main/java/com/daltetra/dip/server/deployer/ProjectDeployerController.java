/*
 * Serves the project deployer's HTTP API under /api/project-deployer, covering published projects
 * and their bundles, deployment infrastructures, and project deployments. Many handlers override
 * generic ones from AbstractDeployerController and only add the route and audit tag before calling
 * super. The base reaches this controller's three injected services through the getter overrides.
 * Project-only handlers mostly resolve the caller in a short read transaction, close it, then call
 * a service and write the result as JSON. Writes open a write transaction that commits with a
 * message. Creating, saving or switching a deployment first collects permissions and infra info,
 * then runs governance checks outside any transaction this class holds.
 */
package com.daltetra.dip.server.deployer;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractGlobalLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.ConsistencyChecksReport;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItemNodeDetails;
import com.daltetra.dip.deployer.projectdeployer.datamodel.actual.GenAIDeployedItemsResponse;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.MultiAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.SingleAutomationNodeInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsService;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasService;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.operationalmetrics.AgentOperationalMetricsAggregation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatus;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.time.Period;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Fixes the base's three type parameters to project deployments, published project basic info and
 * project deployment infras. Every inherited handler therefore works on these types.
 */
@Controller
public class ProjectDeployerController extends AbstractDeployerController<AbstractProjectDeployment, AbstractPublishedItemBasicInfo.PublishedProjectBasicInfo, AbstractProjectDeploymentInfra> {

    /**
     * Injected by Spring after construction and handed to the base through getDeploymentsService.
     * It is also called directly by the deployment handlers below.
     */
    @Autowired
    private ProjectDeploymentsService projectDeploymentsService;

    /**
     * Returned by getPublishedItemsService and used directly for bundle upload, bundle details and
     * the name listings. It is null until Spring finishes injection.
     */
    @Autowired
    private PublishedProjectsService publishedProjectsService;

    /**
     * Returned by getInfrasService, so getInfrasService() and this field are the same instance.
     * Some handlers use the field and others the getter; both give the same object.
     */
    @Autowired
    private AutomationNodeInfrasService automationNodeInfrasService;

    @Autowired
    private AuditTrailService auditTrailService;

    public ProjectDeployerController() {
        // Passes the fixed label "Project" to the shared base constructor, the same for every
        // instance of this controller.
        super("Project");
    }

    /**
     * Narrows the return type to ProjectDeploymentsService. Code that calls
     * getDeploymentsService() from here can then use project-only methods such as
     * checkDeployPermissions without a cast.
     */
    @Override
    protected ProjectDeploymentsService getDeploymentsService() {
        return projectDeploymentsService;
    }

    /**
     * Narrows the return type to the project-specific published-items service, which holds the
     * bundle operations this controller calls.
     */
    @Override
    protected PublishedProjectsService getPublishedItemsService() {
        return publishedProjectsService;
    }

    /**
     * Narrows the return type to AutomationNodeInfrasService. Calls such as
     * getAutomationNodeInfra_CheckRead and runConsistencyChecks on getInfrasService() then compile
     * without a cast.
     */
    @Override
    protected AutomationNodeInfrasService getInfrasService() {
        return automationNodeInfrasService;
    }

    /**
     * Chooses which license feature gates this controller: for project deployment it is the
     * bundlesAllowed flag of the given license status.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.bundlesAllowed;
    }

    /**
     * The list-light-status and list-basic-info routes share the msgType
     * "projectdeployer-services-list". The audit trail cannot tell them apart by type alone.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-services-list"})
    @RequestMapping("/api/project-deployer/published-projects/list-light-status")
    public void listPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listPublishedLightStatus(req, resp);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-services-list"})
    @RequestMapping("/api/project-deployer/published-projects/list-basic-info")
    public void listPublishedBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listPublishedBasicInfo(req, resp);
    }

    /**
     * The "${projectKey}" placeholder repeats the request parameter name. If either is renamed,
     * change the other to match, or the audit entry loses the key.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-services-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/project-deployer/published-projects/get-light-status")
    public void getPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        super.getPublishedLightStatus(req, resp, projectKey);
    }

    /**
     * Same audit type as get-light-status; only the route tells a settings read from a status
     * read.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-services-get", "projectKey", "${projectKey}"})
    @RequestMapping("/api/project-deployer/published-projects/get-settings")
    public void getPublishedSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        super.getPublishedSettings(req, resp, projectKey);
    }

    /**
     * Both projectKey and label are required request parameters. Spring rejects a request missing
     * either before this method runs.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-service-create", "projectKey", "${projectKey}"})
    @RequestMapping("/api/project-deployer/published-projects/create")
    public void createPublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String label)
            throws Exception {
        super.createPublished(req, resp, projectKey, label);
    }

    @Override
    @AuditInline
    @RequestMapping("/api/project-deployer/published-projects/save")
    public void savePublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String project) throws Exception {
        super.savePublished(req, resp, project);
    }

    /**
     * Audit records only the key being deleted; the deletion itself is done by the base handler.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-service-delete", "projectKey", "${projectKey}"})
    @RequestMapping("/api/project-deployer/published-projects/delete")
    public void deletePublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey) throws Exception {
        super.deletePublished(req, resp, projectKey);
    }

    /**
     * The license check comes first, so an unlicensed call fails before the user is looked up or
     * the upload is read. The bundle bytes come from the multipart part named "file".
     */
    @AuditedCall(value = {"msgType", "projectdeployer-project-bundle-upload", "projectKey", "${projectKey}"})
    @RequestMapping(value = "/api/project-deployer/bundles/upload")
    public void uploadBundle(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam("file") MultipartFile filePart)
            throws Exception {
        checkLicense();
        AuthCtx user;
        // Try-with-resources closes the read transaction right after the user is resolved.
        // Publishing from the upload stream therefore runs with no transaction held by this
        // method.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The upload's input stream goes straight to the service. The value the service returns is
        // serialized as the response body.
        writeJSON(resp, publishedProjectsService.publishBundleFromStream_NT_Check(user, projectKey, filePart.getInputStream()));
    }

    /**
     * Unlike upload, this read has no license check. It only needs a signed-in user and passes
     * projectKey, bundleId and user in that order.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-project-bundle-get-details", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/project-deployer/bundles/get-details")
    public void getBundleDetails(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The argument order here is (projectKey, bundleId, user), while the upload call puts the
        // user first. Keep the order straight when editing either call.
        writeJSON(resp, publishedProjectsService.getBundleDetails_NT(projectKey, bundleId, user));
    }

    /**
     * Same pattern as get-details, but routed to the extended bundle details call, with its own
     * audit type for the deployment flow.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-project-bundle-get-details-for-deployment", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/project-deployer/bundles/get-details-extended")
    public void getBundleDetailsExtended(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, publishedProjectsService.getBundleDetailsExtended_NT(projectKey, bundleId, user));
    }

    /**
     * Reports the governance status of one published bundle. The transaction variable is named
     * ignored because only its closing matters.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-project-bundle-get-governance-status", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/project-deployer/bundles/get-governance-status")
    public void getGovernanceStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey,
            @RequestParam String bundleId) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The service returns a DSSItemGovernanceStatus, which is written unchanged as the JSON
        // body.
        DSSItemGovernanceStatus dssItemGovernanceStatus =
                publishedProjectsService.getGovernanceStatusForSinglePublishedPackage_NT_Check(projectKey, bundleId, user);
        writeJSON(resp, dssItemGovernanceStatus);
    }

    @AuditedCall(value = {"msgType", "projectdeployer-project-bundle-delete", "projectKey", "${projectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/project-deployer/bundles/delete")
    public void deleteBundle(HttpServletRequest req, HttpServletResponse resp, @RequestParam String projectKey, @RequestParam String bundleId)
            throws Exception {
        deletePackage(req, resp, projectKey, bundleId);
    }

    /**
     * Infra list endpoints share the msgType "projectdeployer-infras-list", like the
     * published-project lists.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infras-list"})
    @RequestMapping("/api/project-deployer/infras/list-light-status")
    public void listInfrasLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfrasLightStatus(req, resp);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infras-list"})
    @RequestMapping("/api/project-deployer/infras/list-basic-info")
    public void listInfrasBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfrasBasicInfo(req, resp);
    }

    /**
     * deploymentId is optional and reaches the service as null when absent. The audit placeholder
     * for it is then resolved from a missing parameter.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-list-connections", "infraId", "${infraId}", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/infras/list-connections-names")
    public void listConnectionsNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId,
            @RequestParam(required = false) String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The response is whatever name list the service builds for this infra and optional
        // deployment.
        writeJSON(resp, publishedProjectsService.listConnectionsNames_NT(infraId, deploymentId, user));
    }

    /**
     * Mirrors list-connections-names, but for container execution names. deploymentId is optional
     * here as well.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-list-container-exec-names", "infraId", "${infraId}", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/infras/list-container-exec-names")
    public void listContainerExecNames(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId,
                                    @RequestParam(required = false) String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, publishedProjectsService.listContainerExecNames_NT(infraId, deploymentId, user));
    }

    /**
     * Delegates to the base, which uses getInfrasService to reach the automation-node infra
     * service.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infra-get-light-status", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/get-light-status")
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        super.getInfraLightStatus(req, resp, infraId);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infra-get-settings", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/get-settings")
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        super.getInfraSettings(req, resp, infraId);
    }

    /**
     * Builds a new infra of the requested type in one write transaction. automationNodeUrl and
     * apiKey are needed only for a single automation node; governCheckPolicy is optional.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-create", "infraId", "${infraId}", "stage", "${stage}"})
    @RequestMapping(value = "/api/project-deployer/infras/create")
    public void createInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId, @RequestParam String stage,
            @RequestParam String type, @RequestParam(required = false) String automationNodeUrl, @RequestParam(required = false) String apiKey,
            @RequestParam(required = false) String governCheckPolicy) throws Exception {

        // The license check runs before the write transaction opens, so an unlicensed call never
        // starts one.
        checkLicense();
        final AbstractProjectDeploymentInfra newInfra;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // Blank or missing governCheckPolicy falls back to NO_CHECK. Otherwise valueOf needs
            // the exact constant name, so "NO_CHECK" works but "no_check" throws
            // IllegalArgumentException.
            final AbstractDeploymentInfra.GovernCheckPolicy resolvedGovernCheckPolicy = StringUtils.isBlank(governCheckPolicy)
                    ? AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK
                    : AbstractDeploymentInfra.GovernCheckPolicy.valueOf(governCheckPolicy);
            // type is required and must exactly match an InfraType constant name, or valueOf
            // throws IllegalArgumentException before any branch is chosen.
            final AbstractDeploymentInfra.InfraType infraType = AbstractDeploymentInfra.InfraType.valueOf(type);
            switch (infraType) {
                case AUTOMATION_NODE:
                    // Only null is rejected here, so an empty automationNodeUrl string passes this
                    // check and reaches the SingleAutomationNodeInfra constructor.
                    if (automationNodeUrl == null) {
                        throw ErrorContext.iae("automationNodeUrl is required");
                    }
                    // Same rule for apiKey: only a missing value is rejected. The key is stored in
                    // the new infra object, which is also what gets written back in the response.
                    if (apiKey == null) {
                        throw ErrorContext.iae("apiKey is required");
                    }
                    // The creator recorded on the infra is the calling user's identifier, not a
                    // request parameter.
                    newInfra = new SingleAutomationNodeInfra(infraId, stage, user.getIdentifier(), automationNodeUrl, apiKey, resolvedGovernCheckPolicy);
                    break;
                // A multi-node infra takes no URL or key. Any automationNodeUrl or apiKey sent
                // with this type is ignored.
                case MULTI_AUTOMATION_NODE:
                    newInfra = new MultiAutomationNodeInfra(infraId, stage, user.getIdentifier(), resolvedGovernCheckPolicy);
                    break;
                // Any other InfraType constant is refused with a message naming the raw type
                // string from the request.
                default:
                    throw ErrorContext.iae("Unsupported infra type: " + type);
            }
            // The commit is reached only if create_Check returns normally. An exception skips
            // commitV and leaves the try block with the transaction uncommitted.
            getInfrasService().create_Check(newInfra, user);
            t.commitV("Created infra: %s, of type: %s", newInfra.id, infraType.name());
        }
        // newInfra is final and assigned in every branch that does not throw, so it is definitely
        // assigned here. The created object is echoed as JSON after the transaction has closed.
        writeJSON(resp, newInfra);
    }

    /**
     * Lets the base turn an infra JSON string into this controller's infra type instead of a
     * generic one. The inherited saveInfra handler receives its payload in this form.
     */
    @Override
    protected AbstractProjectDeploymentInfra getInfra(String infra) {
        return JSON.parse(infra, AbstractProjectDeploymentInfra.class);
    }

    /**
     * Audited inline; the infra arrives as a JSON string, which getInfra parses into an
     * AbstractProjectDeploymentInfra.
     */
    @Override
    @AuditInline
    @RequestMapping("/api/project-deployer/infras/save")
    public void saveInfra(HttpServletRequest request, HttpServletResponse response, @RequestParam String infra) throws Exception {
        super.saveInfra(request, response, infra);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/delete")
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        super.deleteInfra(req, resp, infraId);
    }

    /**
     * Declares narrower checked exceptions than the other handlers. The service call takes the
     * user before the infra id.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-project-folder-hierarchy", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/project-folder-hierarchy")
    public void getProjectFolderHierarchy(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws IOException, UnauthorizedException, CodedException {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The folder hierarchy lookup runs after the read transaction has closed.
        writeJSON(resp, automationNodeInfrasService.getProjectFolderHierarchy_Check_NT(user, infraId));
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-infra-status", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/check-status")
    public void checkInfraStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        super.checkInfraStatus(req, resp, infraId);
    }

    /**
     * Same read-then-call pattern. The returned project keys are written with writeJSON.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-get-project-keys", "infraId","${infraId}"})
    @RequestMapping("/api/project-deployer/infras/get-project-keys")
    public void getProjectKeys(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, automationNodeInfrasService.getProjectKeys_NT(user, infraId));
    }

    @AuditedCall(value = {"msgType", "projectdeployer-infra-list-user-logins", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/list-user-logins")
    @ResponseBody
    public List<String> getUserLogins(HttpServletRequest req, @RequestParam String infraId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        return automationNodeInfrasService.listUserLogins_NT(user, infraId);
    }

    /**
     * The settings lookup is made only for its check: its result is discarded, and a refusal there
     * throws before the directory is queried.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-get-automation-nodes-from-nodes-directory", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/infras/get-automation-nodes-from-nodes-directory")
    @ResponseBody
    public List<MultiAutomationNodeInfra.AutomationNodeRef> getAutomationNodesFromNodesDirectory(HttpServletRequest req, @RequestParam String infraId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            automationNodeInfrasService.getSettingsMandatoryUnsafe_CheckAdmin(infraId, user);
        }
        // The directory call receives neither the infra id nor the user. The list returned is the
        // same whichever permitted infraId was given.
        return automationNodeInfrasService.getAutomationNodesFromNodesDirectory();
    }

    /**
     * The audit tag carries no parameters, although infraId is required for the call.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-list-other-automation-node-urls"})
    @RequestMapping("/api/project-deployer/infras/list-other-automation-node-urls")
    @ResponseBody
    public Map<String, List<String>> listOtherAutomationNodeUrls(HttpServletRequest req, @RequestParam String infraId) throws Exception {
        // Unlike most handlers here, the service call runs inside the read transaction. The return
        // inside try-with-resources evaluates the result before the transaction closes.
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The read check's return value is discarded; it is called so that a caller without
            // read access fails before any URLs are listed.
            getInfrasService().getAutomationNodeInfra_CheckRead(user, infraId);
            return automationNodeInfrasService.listOtherAutomationNodeUrls(user, infraId);
        }
    }

    /**
     * Accepted only on POST. forUser is optional and reaches the service as null when absent;
     * label and description are required.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-infra-generate-personal-api-key", "infraId", "${infraId}"})
    @RequestMapping(value = "/api/project-deployer/infras/generate-personal-api-key", method = RequestMethod.POST)
    public void generatePersonalAPIKeyForInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId, @RequestParam String label,
            @RequestParam String description, @RequestParam(required = false) String forUser) throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The new key is produced by the service after the read transaction has closed, and its
        // result is written as JSON.
        writeJSON(resp, automationNodeInfrasService.generatePersonalAPIKey_Check(user, infraId, label, description, forUser));
    }

    @RequestMapping("/api/project-deployer/infras/run-consistency-checks")
    @ResponseBody
    public ConsistencyChecksReport runConsistencyChecks(HttpServletRequest req,
            @RequestParam String infraId) throws Exception {

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The checks run after the read transaction used for the user lookup has closed.
        return getInfrasService().runConsistencyChecks(user, infraId);
    }

    /**
     * Deployment list and get routes below delegate to the base and add only the route and audit
     * type.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployments-list-tags"})
    @RequestMapping("/api/project-deployer/deployments/list-tags")
    public void listDeploymentsTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeploymentsTags(req, resp);
    }

    /**
     * list-basic-info and list-light-status share the msgType "projectdeployer-deployments-list".
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployments-list"})
    @RequestMapping("/api/project-deployer/deployments/list-basic-info")
    public void listDeploymentsBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeploymentsBasicInfo(req, resp);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployments-list"})
    @RequestMapping("/api/project-deployer/deployments/list-light-status")
    public void listDeploymentsLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listDeploymentsLightStatus(req, resp);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/get-light-status")
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/get-settings")
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    /**
     * Copies an existing deployment under a new id onto newInfraId. The deployed project key and
     * project folder can optionally be overridden.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-copy", "deploymentId", "${deploymentId}", "newDeploymentId",
            "${newDeploymentId}", "newInfraId", "${newInfraId}", "newDeployedProjectKey", "${newDeployedProjectKey}", "newProjectFolderId", "${newProjectFolderId}"})
    @RequestMapping("/api/project-deployer/deployments/copy")
    public void copyDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
            @RequestParam String newDeploymentId, @RequestParam String newInfraId, @RequestParam(required = false) String newDeployedProjectKey, @RequestParam(required = false) String newProjectFolderId)
            throws Exception {
        final AbstractProjectDeployment deployment;
        // Copying, re-reading and committing all happen in one write transaction, so the copy and
        // its reload see the same uncommitted state.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // The service returns the id of the created copy. The reload below uses that returned
            // id rather than assuming it equals newDeploymentId.
            final String deplId = projectDeploymentsService.copy_Check(user, deploymentId, newDeploymentId, newInfraId, newDeployedProjectKey, newProjectFolderId);
            // Reloading stored settings makes the response show the deployment as saved, including
            // values the copy derived, not the raw request parameters.
            deployment = projectDeploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            t.commitV("Created Project deployment: %s", deployment.id);
        }
        writeJSON(resp, deployment);
    }

    /**
     * Creating runs in three phases: read checks, then the governance check, then a write
     * transaction. If the governance check throws, no write transaction has begun and nothing is
     * created.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-create", "deploymentId", "${deploymentId}", "publishedProjectKey", "${publishedProjectKey}",
            "infraId", "${infraId}", "bundleId", "${bundleId}", "deployedProjectKey", "${deployedProjectKey}", "projectFolderId", "${projectFolderId}"})
    @RequestMapping("/api/project-deployer/deployments/create")
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String publishedProjectKey,
            @RequestParam String infraId, @RequestParam String bundleId, @RequestParam(required = false) String deployedProjectKey,
            @RequestParam(required = false) String projectFolderId) throws Exception {

        // The license check comes before any transaction, as in bundle upload and infra creation.
        checkLicense();
        final AuthCtx user;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // This overload checks by target infra and published project key, because no
            // deployment id exists yet. Save and switch use the deployment-id overload.
            projectDeploymentsService.checkDeployPermissions(infraId, publishedProjectKey, user);
            // Only the infra's basic info is kept from its light status. It is all the governance
            // check needs.
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }
        // Governance check runs outside any transaction, before the deployment is created
        projectDeploymentsService.doGovernanceCheck_NT(infraBasicInfo, publishedProjectKey, Collections.singletonList(bundleId));

        final AbstractProjectDeployment deployment;
        // The user resolved in the read phase is reused; it is not looked up again inside the
        // write transaction.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // deployedProjectKey and projectFolderId may be null when not supplied. The returned
            // id is what the reload and commit message use.
            final String deplId = projectDeploymentsService.create_Check(user, deploymentId, publishedProjectKey, infraId, bundleId, deployedProjectKey,
                    projectFolderId);
            deployment = projectDeploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            t.commitV("Created Project deployment: %s", deployment.id);
        }
        writeJSON(resp, deployment);
    }

    /**
     * Audited inline; the whole deployment arrives as one JSON string parameter.
     */
    @AuditInline
    @RequestMapping("/api/project-deployer/deployments/save")
    public void saveDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deployment) throws Exception {
        // Parsing happens before any transaction or user lookup, so malformed JSON fails without
        // touching authentication.
        AbstractProjectDeployment updatedDeployment = JSON.parse(deployment, AbstractProjectDeployment.class);

        final AuthCtx user;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Permissions are checked against the id in the submitted payload, and the infra used
            // below is also the payload's infraId.
            getDeploymentsService().checkDeployPermissions(updatedDeployment.id, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(updatedDeployment.infraId, user).infraBasicInfo;
        }
        // Calls the base's seven-argument saveDeployment overload, not this handler. Arity selects
        // the overload, so this is not recursion. The bundle id is wrapped as a one-element list.
        saveDeployment(req, resp, user, updatedDeployment, infraBasicInfo, updatedDeployment.publishedProjectKey, Collections.singletonList(updatedDeployment.bundleId));
    }

    /**
     * The Java method is switchVersion while the route says switch-bundle; the new bundleId comes
     * from the request.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-set-bundle", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/api/project-deployer/deployments/switch-bundle")
    public void switchVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
            @RequestParam String bundleId) throws Exception {
        final AuthCtx user;
        final AbstractProjectDeployment deployment;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Permission is checked by deployment id before its settings are read.
            getDeploymentsService().checkDeployPermissions(deploymentId, user);
            deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            // Infra id and published project key come from the stored deployment, not the request,
            // so a switch cannot move the deployment to another infra.
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(deployment.infraId, user).infraBasicInfo;
        }
        // Delegates to the base's seven-argument switchVersion overload with the data collected
        // under the closed read transaction.
        switchVersion(req, resp, user, deploymentId, bundleId, infraBasicInfo, deployment.publishedProjectKey);
    }

    /**
     * Audited inline: there is no success event, but any exception, including a license refusal,
     * emits a failure event before being rethrown.
     */
    @AuditInline
    @RequestMapping("/api/project-deployer/deployments/get-project-standards-status-deployment-id")
    public void getProjectStandardsStatusForDeploymentId(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deploymentId) throws Exception {
        try {
            // The license check sits inside the try, so its failure goes through the failure audit
            // below.
            checkProjectStandardsLicense();
            final AuthCtx user;
            final AbstractProjectDeployment deployment;
            final AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(req);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                String infraId = deployment.infraId;
                // The cast assumes the infra's basic info is a project-deployment kind; any other
                // kind throws ClassCastException, which is audited and rethrown.
                infraBasicInfo = (AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo) getInfrasService().getLightStatusUnsafe_Check(infraId,
                        user).infraBasicInfo;
            }
            // The standards are checked outside the read transaction, against the stored
            // deployment, with false as the final flag.
            InfoMessage.InfoMessages projectStandardMessages =
                    projectDeploymentsService.verifyProjectStandards(infraBasicInfo, deployment, user, false);
            writeJSON(resp, projectStandardMessages);
        } catch (Exception e) {
            auditTrailService.failure("projectdeployer-deployment-project-standards-status-get", e).emit();
            throw e;
        }
    }

    @AuditedCall(value = {"msgType", "projectdeployer-status-bundle-on-infra", "infraId", "${infraId}", "publishedProjectKey", "${publishedProjectKey}", "bundleId", "${bundleId}"})
    @RequestMapping("/api/project-deployer/deployments/get-project-standards-status-bundle-on-infra")
    public void getProjectStandardsStatusForBundleOnInfra(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String infraId,
            @RequestParam String publishedProjectKey,
            @RequestParam String bundleId) throws Exception {

        // Unlike the deployment-id variant, this license check is outside any try, and a refusal
        // is reported only through the annotation's auditing.
        checkProjectStandardsLicense();
        final AuthCtx user;
        final AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo infraBasicInfo;

        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Same cast as the deployment-id variant: the infra's basic info must be the
            // project-deployment kind.
            infraBasicInfo = (AbstractInfraBasicInfo.AbstractProjectDeploymentInfraBasicInfo) getInfrasService()
                    .getLightStatusUnsafe_Check(infraId, user)
                    .infraBasicInfo;
        }
        // This overload takes the published project key and bundle id in place of a stored
        // deployment.
        InfoMessage.InfoMessages projectStandardMessages = projectDeploymentsService.verifyProjectStandards(infraBasicInfo, publishedProjectKey, bundleId, user,
                false);
        writeJSON(resp, projectStandardMessages);
    }

    /**
     * Reports governance messages for a stored deployment. Optional infraId and bundleId replace
     * the stored values, to preview a move or a bundle change.
     */
    @AuditInline
    @RequestMapping("/api/project-deployer/deployments/get-governance-status-deployment-id")
    public void getGovernanceStatusForDeploymentId(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deploymentId, @RequestParam(required = false) String infraId, @RequestParam(required = false) String bundleId) throws Exception {
        try {
            final AbstractProjectDeployment deployment;
            final String usedInfraId;
            final AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUser(req);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                // isBlank treats null, "" and whitespace as absent. infraId="  " falls back to the
                // deployment's own infra, while infraId="infraB" is used as given.
                usedInfraId = StringUtils.isBlank(infraId) ? deployment.infraId : infraId;
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(usedInfraId, user).infraBasicInfo;
            }
            List<String> bundleIds = new ArrayList<>();
            // isEmpty treats only null and "" as absent. bundleId="  " is kept as a bundle id,
            // while bundleId="" falls back to the deployment's stored bundle.
            if (!StringUtils.isEmpty(bundleId)) {
                bundleIds.add(bundleId);
            } else {
                bundleIds.add(deployment.bundleId);
            }
            // The governance query runs after the read transaction has closed, with the published
            // project key always taken from the stored deployment.
            InfoMessage.InfoMessages governanceMessages =
                    projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.publishedProjectKey, bundleIds);
            writeJSON(resp, governanceMessages);
            // The success event is emitted only after the response was written. It records the
            // infra actually used, which may be the override.
            auditTrailService.generic("projectdeployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedProjectKey", deployment.publishedProjectKey)
                    .with("infraId", usedInfraId)
                    .emit();
        } catch (Exception e) {
            // Any failure, including a bad deploymentId, an unreadable infra or a failed write, is
            // audited with the same event name and then rethrown.
            auditTrailService.failure("projectdeployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    /**
     * Like the deployment-id variant, but the deployment comes as a JSON string and no stored
     * deployment is read.
     */
    @AuditInline
    @RequestMapping("/api/project-deployer/deployments/get-governance-status-deployment")
    public void getGovernanceStatusForDeployment(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deployment) throws Exception {
        try {
            // Parsing is inside the try, so malformed JSON is also audited as a failure.
            AbstractProjectDeployment parsedDeployment = JSON.parse(deployment, AbstractProjectDeployment.class);
            final AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUser(req);
                // The infra comes from the parsed payload's infraId. Only the infra is looked up
                // with the user's rights.
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(parsedDeployment.infraId, user).infraBasicInfo;
            }
            // Uses the payload's published project key and its single bundle id.
            InfoMessage.InfoMessages governanceMessage =
                    projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, parsedDeployment.publishedProjectKey, Collections.singletonList(parsedDeployment.bundleId));
            writeJSON(resp, governanceMessage);
            // Success audit fields are taken from the parsed payload, so they show what the client
            // sent.
            auditTrailService.generic("projectdeployer-deployment-governance-status-get")
                    .with("deploymentId", parsedDeployment.id)
                    .with("publishedProjectKey", parsedDeployment.publishedProjectKey)
                    .with("infraId", parsedDeployment.infraId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("projectdeployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    /**
     * Everything comes from request parameters: nothing stored is read except the infra's light
     * status.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-governance-status-get", "publishedProjectKey", "${publishedProjectKey}", "infraId", "${infraId}"})
    @RequestMapping("/api/project-deployer/deployments/get-governance-status-new-deployment")
    public void getGovernanceStatusForNewDeployment(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String publishedProjectKey, @RequestParam String infraId, @RequestParam String bundleId) throws Exception {
        final AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }
        // The single bundle is wrapped in a one-element list, as in the other governance queries.
        InfoMessage.InfoMessages governanceMessages =
                projectDeploymentsService.getGovernanceMessages_NT(infraBasicInfo, publishedProjectKey, Collections.singletonList(bundleId));
        writeJSON(resp, governanceMessages);
    }

    @AuditedCall(value = {"msgType", "projectdeployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/delete")
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        super.deleteDeployment(req, resp, deploymentId, false);
    }

    /**
     * Builds one combined status from infras, deployments and published projects for the calling
     * user.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-get-status"})
    @RequestMapping(value = "/api/project-deployer/global-light-status")
    public void getGlobalLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        List<InfraLightStatus> infraStatusList;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Only the infra list is fetched inside the read transaction; the other two lists are
            // fetched after it closes.
            infraStatusList = automationNodeInfrasService.listLightStatusUnsafe_Check(authCtx);
        }
        List<AbstractDeploymentLightStatus> deploymentStatusList =
                projectDeploymentsService.listLightStatusUnsafe_NT_Check(authCtx);
        List<AbstractPublishedItemLightStatus> publishedProjectStatusList =
                publishedProjectsService.listLightStatusUnsafe_NT_Check(authCtx);
        // The constructor takes deployments, infras and published projects in that order, which
        // differs from the order they were fetched.
        writeJSON(resp, new AbstractGlobalLightStatus.ProjectDeployerGlobalLightStatus(deploymentStatusList, infraStatusList, publishedProjectStatusList));
    }

    /**
     * fromDate and toDate are bound from the request parameters of those names. They are passed as
     * raw strings, and the service interprets them.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-scenario-runs", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/scenario-runs-in-date-range")
    public void getScenarioRunsWithinDateRange(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deploymentId, @RequestParam("fromDate") String fromDateStr, @RequestParam("toDate") String toDateStr)
            throws Exception {
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectDeploymentsService.getScenarioRunsWithinDateRange_NT_Check(user, deploymentId, fromDateStr, toDateStr));
    }

    /**
     * The Java method is named update. It adds no transaction of its own around the service call,
     * and the result is written as JSON.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-update", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/update")
    public void update(HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction _t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectDeploymentsService.executeOneStepSync_NT_Check(user, deploymentId));
    }

    /**
     * Declares only UnauthorizedException and IOException.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/api/project-deployer/deployments/get-heavy-status")
    public void getHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId)
            throws UnauthorizedException, IOException {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectDeploymentsService.getHeavyStatus_Unsafe_NT_Check(user, deploymentId));
    }

    /**
     * Wraps the item list in a GenAIDeployedItemsResponse, so the JSON body is an object with an
     * items field rather than a bare array.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-genai-deployed-items", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/api/project-deployer/deployments/get-genai-deployed-items")
    public void getGenAIDeployedItems(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        List<GenAIDeployedItemNodeDetails> deployedItems = projectDeploymentsService.getGenAIDeployedItems_NT_Check(user, deploymentId);
        GenAIDeployedItemsResponse response = new GenAIDeployedItemsResponse();
        response.items = deployedItems;
        writeJSON(resp, response);
    }

    /**
     * Spring converts period and metricsAggregation from request strings before the call. The enum
     * binds by its constant name, and a conversion failure rejects the request before this method
     * runs.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-genai-deployed-item-metrics", "deploymentId", "${deploymentId}", "itemId", "${itemId}"})
    @RequestMapping(value = "/api/project-deployer/deployments/get-genai-deployed-item-metrics")
    public void getGenAIDeployedItemMetrics(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                                    @RequestParam String itemId, @RequestParam Period period, @RequestParam AgentOperationalMetricsAggregation metricsAggregation) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectDeploymentsService.getGenAIDeployedItemMetrics_NT_Check(user, deploymentId, itemId, period, metricsAggregation));
    }

    /**
     * Lists heavy status for all deployments on one infra; infraId is required.
     */
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-list"})
    @RequestMapping(value = "/api/project-deployer/deployments/list-heavy-status")
    public void listHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId)
            throws UnauthorizedException, IOException {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, projectDeploymentsService.listHeavyStatusUnsafe_NT_Check(user, infraId));
    }

    /**
     * Log endpoints delegate to the base and add only the route and audit type, which names the
     * deployment and, where relevant, the log.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-list-logs", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/list-logs")
    public void getLogsList(HttpServletRequest req, HttpServletResponse response, @RequestParam String deploymentId) throws Exception {
        super.getLogsList(req, response, deploymentId);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-log", "deploymentId", "${deploymentId}", "logName", "${logName}"})
    @RequestMapping("/api/project-deployer/deployments/get-log")
    public void getLog(HttpServletRequest req, HttpServletResponse response, @RequestParam String deploymentId, @RequestParam String logName)
            throws Exception {
        super.getLog(req, response, deploymentId, logName);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-stream-log", "deploymentId", "${deploymentId}", "logName", "${logName}"})
    @RequestMapping("/api/project-deployer/deployments/stream-log")
    public void streamLog(HttpServletRequest req, HttpServletResponse response, @RequestParam String deploymentId, @RequestParam String logName)
            throws Exception {
        super.streamLog(req, response, deploymentId, logName);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-logs-zip", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/all-logs-zip")
    public void getAllLogsZip(HttpServletRequest req, HttpServletResponse response, @RequestParam String deploymentId) throws Exception {
        super.getAllLogsZip(req, response, deploymentId);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-last-action", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/get-last-action")
    public void getLastDeploymentAction(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        super.getLastDeploymentAction(req, resp, deploymentId);
    }

    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-peek-action-progress", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/peek-action-progress")
    public void peekDeploymentActionProgress(HttpServletRequest req, HttpServletResponse resp, String deploymentId,
            @RequestParam(required = false) String jobId) throws Exception {
        super.peekDeploymentActionProgress(req, resp, deploymentId, jobId);
    }

    @AuditedCall(value = {"msgType", "projectdeployer-deployment-abort-action", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/abort-action")
    public void abortDeploymentAction(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        super.abortDeploymentAction(req, deploymentId);
    }

    /**
     * startTimestamp is passed on as the raw string from the request.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-update", "deploymentId", "${deploymentId}", "startTimestamp", "${startTimestamp}"})
    @RequestMapping("/api/project-deployer/deployments/get-update")
    public void getDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
            @RequestParam String startTimestamp) throws Exception {
        super.getDeploymentUpdate(req, resp, deploymentId, startTimestamp);
    }

    /**
     * Lists the update heads recorded for one deployment by delegating to the base.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-list-update-heads", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/project-deployer/deployments/list-update-heads")
    public void listDeploymentUpdateHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        super.listDeploymentUpdateHeads(req, resp, deploymentId);
    }

    /**
     * Shares the deploymentId and startTimestamp pair with get-update, under its own audit type
     * for the settings diff.
     */
    @Override
    @AuditedCall(value = {"msgType", "projectdeployer-deployment-get-update-settings-diff", "deploymentId", "${deploymentId}", "startTimestamp", "${startTimestamp}"})
    @RequestMapping("/api/project-deployer/deployments/get-update-settings-diff")
    public void getUpdateSettingsDiff(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
            @RequestParam String startTimestamp) throws Exception {
        super.getUpdateSettingsDiff(req, resp, deploymentId, startTimestamp);
    }
}
