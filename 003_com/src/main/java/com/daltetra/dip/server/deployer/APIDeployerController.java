/*
 * Spring MVC controller that serves the HTTP endpoints under /api/api-deployer/ for published API
 * services and their versions, deployment infrastructures, deployments, logs, async actions and
 * deployment updates. Many handlers only call the matching method on AbstractDeployerController,
 * adding a route and an audit annotation; the constructor label, the four service getters and
 * hasLicenseFlag supply the API-specific pieces that shared logic relies on. Most handlers follow
 * the same order: resolve the caller inside a short read transaction, run the slower service call
 * (often an _NT variant) after that transaction closes, and open a write-for-UI transaction only
 * to persist, ending with commitV. Most handlers declare their audit record through AuditedCall
 * with ${param} placeholders, while AuditInline handlers such as the governance-status ones emit
 * their own success and failure events.
 */
package com.daltetra.dip.server.deployer;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractGlobalLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksWorkspaceDirectoryObject;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.remoterun.RemoteRunNetworkingUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditNotNeeded;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * Binds the generic deployer controller to API services: the three type arguments fix the
 * deployment, published-item basic info and infra types that the inherited handlers read, parse
 * and return.
 */
@Controller
public class APIDeployerController extends AbstractDeployerController<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> {

    /**
     * Injected by Spring and also returned by getDeploymentsService, so inherited handlers and the
     * API-specific handlers below work with the same service instance.
     */
    @Autowired
    private APIServiceDeploymentsService deploymentsService;
    /**
     * Infra service, also returned by getInfrasService; handlers here call it both directly and
     * through the getter, and both paths reach this one object.
     */
    @Autowired
    private ApiNodeInfrasService apiNodeInfrasService;
    /**
     * Published-services service, used directly by publishVersion and getGlobalLightStatus and
     * through getPublishedItemsService by the inherited handlers.
     */
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;
    /**
     * Used only by the two AuditInline governance-status handlers, which emit their own success
     * and failure audit events instead of relying on an AuditedCall annotation.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    public APIDeployerController() {
        // Hands the deployer label "API" to the base controller, the only constructor argument it
        // takes.
        super("API");
    }

    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
        // The three getters below are the hooks the base class calls to obtain its services; each
        // returns its injected field unchanged.
        return deploymentsService;
    }

    @Override
    protected ApiNodeInfrasService getInfrasService() {
        return apiNodeInfrasService;
    }

    @Override
    protected PublishedAPIServicesService getPublishedItemsService() {
        return publishedAPIServicesService;
    }

    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        // Tells the base class which license feature applies to this deployer: the apiNodeAllowed
        // flag of the computed license status, which the base consults in its license check.
        return licenseFeatures.apiNodeAllowed;
    }

    /****************************************************
     * API-deployer General Settings
     ****************************************************/

    @AuditNotNeeded
    @RequestMapping("/api/api-deployer/stages")
    public void listStages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Returns the configured stage list straight from general settings through the AutoTXN
        // accessor, with no transaction opened and no user resolved by the handler itself. Unlike
        // createDeployment, which reads general settings inside a read transaction, this handler
        // is marked AuditNotNeeded, so it declares no audit message.
        writeJSON(resp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().apiDeployerServerSettings.stages);
    }

    /****************************************************
     * Published API services
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-services-list"})
    @RequestMapping("/api/api-deployer/published-api-services/list-light-status")
    public void listPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Overrides that only call super add nothing but the API route and the audit message type;
        // the listing itself is done entirely by the base implementation.
        super.listPublishedLightStatus(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-services-list"})
    @RequestMapping("/api/api-deployer/published-api-services/list-basic-info")
    public void listPublishedBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Same base listing entry point; it shares the "apideployer-services-list" message type
        // with the light-status listing, so the audit trail does not tell the two apart.
        super.listPublishedBasicInfo(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-services-get", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/published-api-services/get-light-status")
    public void getPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId) throws Exception {
        // The serviceId request parameter is interpolated into the audit record through the
        // ${serviceId} placeholder before the base method runs.
        super.getPublishedLightStatus(req, resp, serviceId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-services-get", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/published-api-services/get-settings")
    public void getPublishedSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId) throws Exception {
        // Shares the "apideployer-services-get" audit type with get-light-status; only the route
        // differs.
        super.getPublishedSettings(req, resp, serviceId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-service-create", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/published-api-services/create")
    public void createPublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId, @RequestParam String label) throws Exception {
        // Both serviceId and label are mandatory request parameters, so Spring rejects the call
        // before the base create runs if either is missing.
        super.createPublished(req, resp, serviceId, label);
    }

    @Override
    @AuditInline
    @RequestMapping("/api/api-deployer/published-api-services/save")
    public void savePublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String service) throws Exception {
        // Marked AuditInline rather than AuditedCall, so no message is declared here and the audit
        // record has to come from the code this call runs.
        super.savePublished(req, resp, service);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-service-delete", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/published-api-services/delete")
    public void deletePublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId) throws Exception {
        // Deletion of the published service as a whole is handled by the base; removing a single
        // version goes through deleteVersion below.
        super.deletePublished(req, resp, serviceId);
    }


    @AuditedCall({"msgType", "apideployer-service-version-publish", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/versions/publish")
    public void publishVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId, @RequestParam("file") MultipartFile filePart) throws Exception {
        // The license is checked before anything else, including user resolution, so an unlicensed
        // server refuses the upload without touching the transaction service.
        checkLicense();
        AuthCtx user;
        // The read transaction exists only to resolve the caller and closes before the upload is
        // read, so a long upload is never streamed while it is open.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The multipart stream is passed on unread together with the caller; nothing is written to
        // the response here, so a successful publish returns an empty body.
        publishedAPIServicesService.publishVersionFromStream_NT_Check(serviceId, filePart.getInputStream(), user);
    }

    @AuditedCall({"msgType", "apideployer-service-version-delete", "serviceId", "${serviceId}", "versionId", "${versionId}"})
    @RequestMapping("/api/api-deployer/versions/delete")
    public void deleteVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId, @RequestParam String versionId) throws Exception {
        // A version of a published service is removed through the inherited deletePackage, with
        // versionId used as the package identifier; both ids also appear in the audit record.
        deletePackage(req, resp, serviceId, versionId);
    }

    /****************************************************
     * Infras
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-infras-list"})
    @RequestMapping("/api/api-deployer/infras/list-light-status")
    public void listInfrasLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Infra handlers mirror the published-service ones: thin overrides that fix the route and
        // the audit message while the base does the work.
        super.listInfrasLightStatus(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infras-list"})
    @RequestMapping("/api/api-deployer/infras/list-basic-info")
    public void listInfrasBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Shares the "apideployer-infras-list" message type with list-light-status.
        super.listInfrasBasicInfo(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get-light-status", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/infras/get-light-status")
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        // Unlike the published-service getters, light status and settings each have their own
        // audit message type here.
        super.getInfraLightStatus(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get-settings", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/infras/get-settings")
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        // Returns the settings of one infra, looked up by the base through getInfrasService.
        super.getInfraSettings(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-create", "infraId", "${infraId}", "stage", "${stage}", "type", "${type}"})
    @RequestMapping("/api/api-deployer/infras/create")
    public void createInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId, @RequestParam String stage,
                            @RequestParam String type, @RequestParam(required = false) String governCheckPolicy) throws Exception {
        // License first, then the caller, then the infra object is built, and only after that is a
        // write transaction opened.
        checkLicense();
        AuthCtx user;
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // InfraType.valueOf and GovernCheckPolicy.valueOf throw IllegalArgumentException for
        // unknown names, so a bad type fails before any write. A blank or missing
        // governCheckPolicy maps to NO_CHECK: governCheckPolicy="" gives NO_CHECK, whereas
        // valueOf("") would throw. The caller's identifier is passed as the creator.
        AbstractAPIDeploymentInfra newInfra = apiNodeInfrasService.createDeploymentInfra_NT(user, AbstractDeploymentInfra.InfraType.valueOf(type), infraId, stage, user.getIdentifier(),
                StringUtils.isBlank(governCheckPolicy) ? AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK : AbstractDeploymentInfra.GovernCheckPolicy.valueOf(governCheckPolicy));
        // Persisting happens in its own write transaction; if create_Check throws, commitV is
        // never reached and the try-with-resources still closes the transaction.
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            getInfrasService().create_Check(newInfra, user);
            // JSON.getType puts the concrete infra subtype into the commit message alongside the
            // new id.
            t.commitV("Created infra: %s, of type: %s", newInfra.id, JSON.getType(newInfra));
        }
        // Responds with the infra object built before the write, not a copy re-read from storage.
        writeJSON(resp, newInfra);
    }

    @Override
    protected AbstractAPIDeploymentInfra getInfra(String infra) {
        // Base-class hook that turns the JSON text of the infra request parameter into an infra
        // object, with parsing targeted at the abstract API infra class.
        return JSON.parse(infra, AbstractAPIDeploymentInfra.class);
    }

    @Override
    @AuditInline
    @RequestMapping("/api/api-deployer/infras/save")
    public void saveInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infra) throws Exception {
        // AuditInline again: the save path is expected to emit its own audit event rather than
        // using a declared message.
        super.saveInfra(req, resp, infra);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/infras/delete")
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        // Deletion is handled by the base through getInfrasService.
        super.deleteInfra(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-get-sagemaker-instance-types"})
    @RequestMapping("/api/api-deployer/infras/get-sagemaker-instance-types")
    public void getInstanceTypesForSageMakerInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // No user is resolved here; the instance-type list comes straight from the infra service.
        writeJSON(resp, apiNodeInfrasService.getSageMakerInstanceTypes());
    }

    @AuditedCall({"msgType", "apideployer-infra-get-azureml-instance-types", "infraId", "${infraId}", "azWorkspace", "${azWorkspace}", "azResourceGroup",
            "${azResourceGroup}", "azSubscription", "${azSubscription}"})
    @RequestMapping("/api/api-deployer/infras/get-azureml-instance-types")
    public void getInstanceTypesForAzureMLInfra(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam String infraId,
                                                @RequestParam(required = false) String azWorkspace,
                                                @RequestParam(required = false) String azResourceGroup,
                                                @RequestParam(required = false) String azSubscription,
                                                @RequestParam(required = false) String authConnection) throws Exception {
        // Every request parameter except infraId is optional and is passed through unchanged,
        // possibly null. authConnection reaches the service but is not among the audited fields.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The lookup runs after the read transaction has closed, so any remote call it makes does
        // not hold that transaction open.
        writeJSON(resp, apiNodeInfrasService.getAzureMLInstanceTypes_NT(user, authConnection, infraId, azWorkspace, azResourceGroup, azSubscription));
    }

    @AuditedCall({"msgType", "apideployer-infra-get-vertexai-instance-types", "infraId", "${infraId}", "gcpProject", "${gcpProject}", "gcpRegion", "${gcpRegion}"})
    @RequestMapping("/api/api-deployer/infras/get-vertexai-instance-types")
    public void getInstanceTypesForVertexAIInfra(HttpServletRequest req, HttpServletResponse resp,
                                                @RequestParam String infraId,
                                                @RequestParam(required = false) String gcpProject,
                                                @RequestParam(required = false) String gcpRegion,
                                                @RequestParam(required = false) String authConnection) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            // Same pattern as the Azure ML lookup: resolve the caller, then call the service
            // outside the transaction with the optional project, region and connection passed
            // through as given.
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, apiNodeInfrasService.getVertexAIInstanceTypes_NT(user, authConnection, infraId, gcpProject, gcpRegion));
    }

    @AuditedCall({"msgType", "apideployer-infra-get-vertexai-accelerator-types"})
    @RequestMapping("/api/api-deployer/infras/get-vertexai-accelerator-types")
    public void getAcceleratorTypesForVertexAIInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Accelerator types need no caller and no parameters, so neither a transaction nor a user
        // lookup is made.
        writeJSON(resp, apiNodeInfrasService.getVertexAIAcceleratorTypes());
    }

    @AuditedCall({"msgType", "apideployer-infra-get-databricks-workload-types"})
    @RequestMapping("/api/api-deployer/infras/get-databricks-workload-types")
    public void getWorkloadTypesForDatabricksInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Returns the workload types as reported by the infra service, without a user lookup.
        writeJSON(resp, apiNodeInfrasService.getDatabricksWorkloadTypes());
    }

    @AuditedCall({"msgType", "apideployer-infra-get-databricks-workload-size-types"})
    @RequestMapping("/api/api-deployer/infras/get-databricks-workload-size-types")
    public void getWorkloadSizeTypesForDatabricksInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Returns the workload size types the same way.
        writeJSON(resp, apiNodeInfrasService.getDatabricksWorkloadSizeTypes());
    }

    @AuditedCall({"msgType", "apideployer-infra-get-databricks-experiment-location-suggestions", "connection", "${connectionName}"})
    @RequestMapping("/api/api-deployer/infras/get-databricks-experiment-location-suggestions")
    @ResponseBody
    public FutureResponse<SortedSet<DatabricksWorkspaceDirectoryObject>> getDatabricksExperimentLocationSuggestions(HttpServletRequest req, @RequestParam String connectionName) throws Exception {
        // The final local user is only copied into authCtx so the value can be used after the
        // transaction block ends.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            final AuthCtx user = authService.getMandatoryUser(req);
            authCtx = user;
        }
        // Returns a FutureResponse under @ResponseBody, so Spring serializes the returned object
        // instead of the handler writing to the response. Connect and socket timeouts come from
        // DeployerUtils and bound the remote listing for the named connection.
        return apiNodeInfrasService.getDatabricksExperimentLocationSuggestions(authCtx,
                connectionName,
                DeployerUtils.getInfraConnectTimeout(),
                DeployerUtils.getInfraSocketTimeout());
    }


	/* ####################### URL ####################### */
	
	@AuditedCall({"msgType", "apideployer-infra-get-dku-backend-ext-url"})
	@RequestMapping(value="/api/api-deployer/infras/get-dku-backend-ext-url")
	public void getDkuBackendExtHost(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean forK8s) throws Exception {
        // The looked-up user is discarded: this call only makes the request fail when there is no
        // authenticated user.
        try (Transaction t = transactionService.beginRead()) {
            authService.getMandatoryUser(req);
        }
        // The URL is derived by RemoteRunNetworkingUtils from forK8s alone; no infra id is
        // involved.
        writeJSON(resp,  RemoteRunNetworkingUtils.guessDkuBackendExternalUrl(forK8s));
    }

    @AuditedCall({"msgType", "apideployer-infra-get-dku-event-server-url-keys"})
    @RequestMapping(value="/api/api-deployer/infras/get-dku-event-server-url-keys")
    public void getDkuEventServerUrlAndKeys(HttpServletRequest req, HttpServletResponse resp, @RequestParam boolean forK8s) throws Exception {
	    // The admin check runs before the user lookup, so a non-admin caller is refused before
	    // anything else in this handler executes.
	    try (Transaction t = transactionService.beginRead()) {
            authService.failIfNotAdmin(req);
            authService.getMandatoryUser(req);
        }
	    // Both the request and the response are passed to the service along with forK8s, so the
	    // service can use them while building the URL and keys.
	    writeJSON(resp, apiNodeInfrasService.getLocalEventServerExtUrlAndKeys(forK8s, req, resp));
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-status", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/infras/check-status")
    public void checkInfraStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        // Status checking for one infra is delegated to the base.
        super.checkInfraStatus(req, resp, infraId);
    }

    /****************************************************
     * Deployments
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-deployments-list-tags"})
    @RequestMapping("/api/api-deployer/deployments/list-tags")
    public void listDeploymentsTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The deployment handlers that only delegate follow the same pattern as the infra and
        // published-service ones.
        super.listDeploymentsTags(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @RequestMapping("/api/api-deployer/deployments/list-basic-info")
    public void listDeploymentsBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Shares the "apideployer-deployments-list" audit type with list-light-status.
        super.listDeploymentsBasicInfo(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @RequestMapping("/api/api-deployer/deployments/list-light-status")
    public void listDeploymentsLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Same audit type as list-basic-info; only the route differs.
        super.listDeploymentsLightStatus(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-light-status")
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // Shares "apideployer-deployment-get" with get-settings, get-heavy-status and the
        // carbonapi chart.
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-settings")
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // Settings retrieval is done by the base through getDeploymentsService.
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    @AuditedCall({"msgType", "apideployer-deployment-copy", "deploymentId", "${deploymentId}", "newDeploymentId", "${newDeploymentId}", "newInfraId", "${newInfraId}", "endpointId", "${endpointId}"})
    @RequestMapping("/api/api-deployer/deployments/copy")
    public void copyDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                               @RequestParam String newDeploymentId, @RequestParam String newInfraId,
                               @RequestParam(required = false) String endpointId) throws Exception {
        // compute publishedServiceId for permissions
        AuthCtx user;
        // Source settings, the permission check and the target infra info are all gathered in one
        // read transaction before any copying starts.
        AbstractAPIServiceDeployment sourceDeployment;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            sourceDeployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            // Deploy permission is checked on the new infra against the source deployment's
            // published item, so copying to an infra the caller cannot deploy to fails before any
            // package is fetched.
            getDeploymentsService().checkDeployPermissions(newInfraId, sourceDeployment.getPublishedItemId(), user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(newInfraId, user).infraBasicInfo;
        }
        // Stays null unless the source deployment maps exactly one version.
        PublishedApiServicePackageInfo publishedPackageInfo = null;
        // A package is fetched only for a single-version mapping. For example, entries [v3] fetch
        // the package of v3, while [v3, v4] or a null mapping leave publishedPackageInfo null, and
        // copy_Check receives null.
        if(sourceDeployment.generationsMapping!=null && sourceDeployment.generationsMapping.getEntries().size()==1) {
            // get package
            String version = sourceDeployment.generationsMapping.getEntries().get(0).generation;
            // getPackage runs after the read transaction has closed, with the user resolved
            // earlier.
            publishedPackageInfo = getPackage(user, sourceDeployment.publishedServiceId, version);
        }
        // The governance check uses the target infra and the source settings and runs before the
        // write transaction opens, so it is finished before anything is written.
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, sourceDeployment);

        AbstractDeployment targetDeployment;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // copy_Check returns the id of the created deployment, which is re-read in the same
            // write transaction so the response reflects the stored settings.
            final String deplId = deploymentsService.copy_Check(user, deploymentId, newDeploymentId, newInfraId, endpointId, publishedPackageInfo);
            targetDeployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            // The commit message names the new deployment's id.
            t.commitV("Created API deployment: %s", targetDeployment.id);
        }
        // The response is the stored copy, not the source deployment.
        writeJSON(resp, targetDeployment);
    }

    @AuditedCall({"msgType", "apideployer-deployment-create", "deploymentId", "${deploymentId}",
            "publishedServiceId", "${publishedServiceId}", "infraId", "${infraId}",
            "version", "${version}", "endpointId", "${endpointId}"})
    @RequestMapping("/api/api-deployer/deployments/create")
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String deploymentId, @RequestParam String publishedServiceId,
                                 @RequestParam String infraId, @RequestParam(required = false) String version,
                                 @RequestParam(required = false) String endpointId) throws Exception {
        // License check first, then permissions, then package resolution.
        checkLicense();
        // Check deploy permission for current user
        AuthCtx user;
        AbstractInfraBasicInfo infraBasicInfo;
        GeneralSettingsDAO.GeneralSettings generalSettings;
        // Permission, infra info and a general-settings snapshot are read together; the snapshot
        // is used later by create_Check after this transaction has closed.
        try (Transaction ignored = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            getDeploymentsService().checkDeployPermissions(infraId, publishedServiceId, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
            generalSettings = ApplicationConfigurator.getGeneralSettings();
        }
        // get required package
        final PublishedApiServicePackageInfo publishedPackageInfo = getPackage(user, publishedServiceId, version);
        // The version actually used is replaced by the resolved package's id, so an omitted
        // version parameter still turns into a concrete id for the governance check and the create
        // call.
        version = publishedPackageInfo.id;

        // Governance is checked for just the one resolved version on the target infra, before the
        // write transaction opens.
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, publishedServiceId, Collections.singletonList(version));

        AbstractAPIServiceDeployment deployment;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The package info resolved above and the K8S API deployment settings from the earlier
            // snapshot are passed in, so create_Check does not read general settings again.
            final String deplId = deploymentsService.create_Check(user, deploymentId, publishedServiceId,
                    infraId, version, endpointId, publishedPackageInfo, true, Collections.emptyList(),
                    generalSettings.daltetraCloudK8SApiDeploymentSettings);
            // The created deployment is re-read by its returned id so the response matches what is
            // stored.
            deployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            t.commitV("Created API deployment: %s", deployment.id);
        }
        // Responds with the stored deployment settings.
        writeJSON(resp, deployment);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get-open-api", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-open-api")
    public void getDeploymentOpenAPI(HttpServletRequest req, HttpServletResponse resp,
                                     @RequestParam String deploymentId) throws Exception {
        // License, then user, then the document lookup, which runs outside the transaction.
        checkLicense();

        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }

        // A null result means the deployment has no OpenAPI document.
        final String oad = deploymentsService.getDeploymentOpenAPIDocContentOrNull_Check_NT(user, deploymentId);
        if (oad == null) {
            // A missing document is not an error: it yields status 204 with an empty JSON object
            // written as the body.
            resp.setStatus(204); // no content header
            writeEmptyJSONObj(resp);
        } else {
            // The document text goes to writeJSONString as it is, instead of through writeJSON, so
            // it is not serialized a second time.
            writeJSONString(resp, oad);
        }
    }

    @Override
    void saveAndCommit(AuthCtx user, AbstractAPIServiceDeployment updatedDepl, RWTransaction t) throws Exception {
        // Hook used by the base save path. A null apiKeys list is skipped, but auth itself is
        // dereferenced without a check, so it must be non-null.
        if (updatedDepl.auth.apiKeys != null) {
            // only set key and other if it was blank
            for (QueryAPIKey qak : updatedDepl.auth.apiKeys) {
                // Keys that already have a value are left unchanged, so saving again does not
                // rotate them. For keys [{key:""}, {key:"abc"}], only the first receives
                // generate(32), the current epoch milliseconds and the creator.
                if (StringUtils.isBlank(qak.key)) {
                    qak.key = SecretKeyGenerator.generate(32);
                    qak.createdOn = System.currentTimeMillis();
                    // The creator is taken from the transaction's user, not from the user
                    // parameter.
                    qak.createdBy = t.getUser().getIdentifier();
                }
            }
        }
        // Persisting and committing are left to the base, after blank keys have been filled in.
        super.saveAndCommit(user, updatedDepl, t);
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/save")
    public void saveDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deployment) throws Exception {
        // The submitted JSON is parsed before any transaction, so malformed input fails before the
        // caller is even resolved.
        final AbstractAPIServiceDeployment updatedDeployment = JSON.parse(deployment, AbstractAPIServiceDeployment.class);
        AuthCtx user;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Permission is checked by deployment id alone, using the single-argument form.
            getDeploymentsService().checkDeployPermissions(updatedDeployment.id, user);
            // The infra is looked up from the infraId in the submitted JSON, not from the stored
            // deployment.
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(updatedDeployment.infraId, user).infraBasicInfo;
        }
        // A deployment without a generations mapping is rejected after the read transaction has
        // closed, before validation.
        if (updatedDeployment.generationsMapping == null) {
            throw ErrorContext.iae("The deployment does not contain any version.");
        }
        List<String> versionIds = new ArrayList<>();
        // validate runs before the ids are collected, so an invalid mapping throws before any id
        // is gathered.
        updatedDeployment.generationsMapping.validate();
        // Version ids are collected in mapping order for the governance-aware save.
        for (GenerationsMapping.MappingEntry generationsMapping: updatedDeployment.generationsMapping.getEntries()) {
            versionIds.add(generationsMapping.generation);
        }
        // Continues in the inherited saveDeployment overload, which receives the pre-resolved
        // user, infra info, the published service id from the submitted JSON and the collected
        // version ids.
        saveDeployment(req, resp, user, updatedDeployment, infraBasicInfo, updatedDeployment.publishedServiceId, versionIds);
    }

    @AuditedCall({"msgType", "apideployer-deployment-set-version", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/switch-version")
    public void switchVersion(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String deploymentId, @RequestParam String versionId) throws Exception {
        AuthCtx user;
        AbstractAPIServiceDeployment deployment;
        AbstractInfraBasicInfo infraBasicInfo;

        // Permission, the stored deployment and its infra are read together, so the infra comes
        // from stored settings rather than from any request input.
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            getDeploymentsService().checkDeployPermissions(deploymentId, user);
            deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(deployment.infraId, user).infraBasicInfo;
        }

        // The actual switch happens in the inherited overload, which gets the published service id
        // of the stored deployment.
        switchVersion(req, resp, user, deploymentId, versionId, infraBasicInfo, deployment.publishedServiceId);
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-deployment-id")
    public void getGovernanceStatusForDeploymentId(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                                                @RequestParam(required = false) String version,
                                                @RequestParam(required = false) String infraId) throws Exception {
        // The whole body sits inside the try so that every failure, including the iae for a
        // missing mapping, produces a failure audit event before being rethrown.
        try {
            final AbstractAPIServiceDeployment deployment;
            final String usedInfraId;
            final AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUser(req);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                // A blank infraId falls back to the deployment's own infra: infraId="" uses
                // deployment.infraId, while infraId="x" evaluates governance against infra x.
                usedInfraId = StringUtils.isBlank(infraId) ? deployment.infraId : infraId;
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(usedInfraId, user).infraBasicInfo;
            }
            List<String> versionIds = new ArrayList<>();
            // When version is given, only that single version is evaluated and the stored mapping
            // is not read at all.
            if (!StringUtils.isEmpty(version)) {
                // simulate the case where you are adding a version
                versionIds.add(version);
            } else {
                // Without a version parameter, the stored mapping must exist and be valid, and all
                // of its versions are evaluated.
                if (deployment.generationsMapping == null) {
                    throw ErrorContext.iae("The deployment does not contain any version.");
                }
                deployment.generationsMapping.validate();
                for (GenerationsMapping.MappingEntry generationsMapping : deployment.generationsMapping.getEntries()) {
                    versionIds.add(generationsMapping.generation);
                }
            }

            // The governance messages are computed outside the read transaction from the infra
            // info and version list resolved above.
            final InfoMessage.InfoMessages governanceMessages = deploymentsService
                    .getGovernanceMessages_NT(infraBasicInfo, deployment.publishedServiceId, versionIds);
            // The response is written before the success audit event is emitted.
            writeJSON(resp, governanceMessages);
            // The success event records usedInfraId, which is the overriding infra when one was
            // given.
            auditTrailService.generic("apideployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedServiceId", deployment.publishedServiceId)
                    .with("infraId", usedInfraId)
                    .emit();
        } catch (Exception e) {
            // The failure event is emitted and the original exception rethrown, so the HTTP error
            // the caller receives is unchanged.
            auditTrailService.failure("apideployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-deployment")
    public void getGovernanceStatusForDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deployment) throws Exception {
        try {
            // Parsing happens inside the try, so malformed deployment JSON is also audited as a
            // failure.
            final AbstractAPIServiceDeployment parsedDeployment = JSON.parse(deployment, AbstractAPIServiceDeployment.class);
            final AbstractInfraBasicInfo infraBasicInfo;
            try (Transaction t = transactionService.beginRead()) {
                AuthCtx user = authService.getMandatoryUser(req);
                // The only stored data read is the infra named by the submitted deployment;
                // everything else comes from the request JSON.
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(parsedDeployment.infraId, user).infraBasicInfo;
            }
            // Same rule as the saved-deployment variant: a missing mapping gives an iae, and the
            // mapping is validated before its versions are collected.
            if (parsedDeployment.generationsMapping == null) {
                throw ErrorContext.iae("The deployment does not contain any version.");
            }
            List<String> versionIds = new ArrayList<>();
            parsedDeployment.generationsMapping.validate();
            for (GenerationsMapping.MappingEntry generationsMapping : parsedDeployment.generationsMapping.getEntries()) {
                versionIds.add(generationsMapping.generation);
            }

            // All mapped versions of the submitted deployment are evaluated against its infra.
            final InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, parsedDeployment.publishedServiceId, versionIds);
            writeJSON(resp, governanceMessages);
            // Audit fields come from the parsed JSON, including its id, which may not match any
            // stored deployment.
            auditTrailService.generic("apideployer-deployment-governance-status-get")
                    .with("deploymentId", parsedDeployment.id)
                    .with("publishedServiceId", parsedDeployment.publishedServiceId)
                    .with("infraId", parsedDeployment.infraId)
                    .emit();
        } catch (Exception e) {
            // Failure audit and rethrow, as in the id-based variant.
            auditTrailService.failure("apideployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-governance-status-get",
            "publishedServiceId", "${publishedServiceId}", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-new-deployment")
    public void getGovernanceStatusForNewDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String publishedServiceId, @RequestParam String infraId,
                                                    @RequestParam String version) throws Exception {
        // Unlike the two variants above, this one uses AuditedCall, so it emits no audit events of
        // its own.
        final AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            AuthCtx user = authService.getMandatoryUser(req);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }

        final InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, publishedServiceId, Collections.singletonList(version));
        writeJSON(resp, governanceMessages);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/delete")
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String deploymentId,
                                 @RequestParam(required = false, defaultValue = "false") boolean ignorePreDeleteErrors) throws Exception {
        // ignorePreDeleteErrors defaults to false when absent and is passed on to the base delete.
        super.deleteDeployment(req, resp, deploymentId, ignorePreDeleteErrors);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-heavy-status")
    public void getHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                               @RequestParam boolean withPackageExtraInfo) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The only handler that uses writeJSONWithNoNaNAndNull; every other handler writes through
        // writeJSON, writeJSONString or writeEmptyJSONObj, or hands the response to a service or
        // to Spring.
        writeJSONWithNoNaNAndNull(resp, deploymentsService.getHeavyStatus_Unsafe_NT_Check(user, deploymentId, withPackageExtraInfo));
    }

    @AuditedCall({"msgType", "apideployer-deployments-list-heavy-status", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/deployments/list-heavy-status")
    public void listHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId,
                                @RequestParam boolean withPackageExtraInfo) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // Heavy status for every deployment on one infra, written with plain writeJSON.
        writeJSON(resp, deploymentsService.listHeavyStatusUnsafe_NT_Check(user, infraId, withPackageExtraInfo));
    }
    
    @AuditedCall({"msgType", "apideployer-deployment-full-check", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-full-check-report")
    public void getFullCheckReport(HttpServletRequest req, HttpServletResponse resp,
                                   @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The full check report is built after the read transaction has closed.
        writeJSON(resp, deploymentsService.getFullCheckReport_NT_Check(user, deploymentId));
    }

    @AuditedCall({"msgType", "apideployer-infra-audit-storage-url", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/infras/get-storage-url")
    public void getAuditLogStorageUrl(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId,
                                      @RequestParam(required = false) String connectionName,
                                      @RequestParam(required = false) String pathWithinConnection,
                                      @RequestParam(required = false) String bucket) throws Exception {
        // Infra-level storage URL: the optional connection, path and bucket parameters are passed
        // through, possibly null.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, deploymentsService.getStorageUrl_NT_Check(user, infraId, connectionName, pathWithinConnection, bucket));
    }

    @AuditedCall({"msgType", "apideployer-deployment-audit-storage-url", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/deployments/get-storage-url")
    public void getAuditLogStorageUrl(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId) throws Exception {
        // Overload of the method above bound to the deployments route; Java tells the two apart by
        // their parameter lists, and Spring by their routes.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, deploymentsService.getStorageUrl_NT_Check(user, infraId));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/execute-sync-static")
    public void executeSyncStatic(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                                  @RequestParam boolean forceRefresh,
                                  @RequestParam(required = false, defaultValue = "true") boolean withPrepare
    ) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // forceRefresh is required, while withPrepare defaults to true when omitted.
        writeJSON(resp, deploymentsService.executeSyncStatic_NT_Check(user, deploymentId, forceRefresh, withPrepare));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/execute-sync-docker-based")
    public void executeSyncK8S(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                               @RequestParam(required = false) boolean rebuildCodeEnv
    ) throws Exception {
        // rebuildCodeEnv is an optional primitive boolean; Spring binds a missing value as false.
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        writeJSON(resp, deploymentsService.executeSyncDockerBased_NT_Check(user, deploymentId, rebuildCodeEnv));
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/carbonapi-chart")
    public void getCarbonAPIChart(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                                  @RequestParam(required = false) String endpointId, @RequestParam String chartType,
                                  @RequestParam String timeRange, @RequestParam String format) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            // Uses the NoXSRF variant of user resolution, unlike most handlers here.
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        // timeRange and chartType go through enum valueOf, so unknown names throw
        // IllegalArgumentException. The service writes the chart data directly to the response.
        getDeploymentsService().streamChartData_NT_Check(resp, authCtx, deploymentId, endpointId, APIServiceDeploymentsService.CarbonAPITimeRange.valueOf(timeRange), APIServiceDeploymentsService.CarbonAPIChartType.valueOf(chartType), format);
    }

    @AuditedCall({"msgType", "apideployer-deployment-test", "deploymentId", "${deploymentId}", "endpointId", "${endpointId}"})
    @RequestMapping("/api/api-deployer/deployments/run-test-queries")
    public void runTestQueries(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId,
                               @RequestParam String endpointId, @RequestParam String testQueries,
                               @RequestParam(required = false) String unsavedTestQueries) throws Exception {
        final List<ApiEndpointQuery> testQueriesObj;
        try {
            // A syntax error in the saved test queries is replaced by a generic message, so the
            // parser's own detail is not passed to the caller.
            testQueriesObj = JSON.parse(testQueries, new TypeToken<List<ApiEndpointQuery>>(){});
        } catch (JsonSyntaxException e) {
            throw new JsonSyntaxException("One or more test queries have an invalid format");
        }

        // The optional unsaved queries are parsed without that wrapping, so their syntax errors
        // surface with the parser's original message.
        final Map<String, ApiEndpointQuery> additionalTestQueries = JSON.parse(unsavedTestQueries, new TypeToken<Map<String, ApiEndpointQuery>>(){});
        AuthCtx authCtx;
        try (Transaction ignored = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }
        // Queries run after the read transaction closes, using the parsed saved queries plus the
        // unsaved map keyed by name.
        writeJSON(resp, deploymentsService.runQueries_NT_Check(deploymentId, endpointId, authCtx, testQueriesObj, additionalTestQueries, true, false));
    }

    @AuditedCall({"msgType", "apideployer-get-status"})
    @RequestMapping("/api/api-deployer/global-light-status")
    public void getGlobalLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        AuthCtx authCtx;
        List<InfraLightStatus> infraStatusList;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Only the infra list is read inside the transaction; the deployment and
            // published-service lists use _NT variants called after it closes.
            infraStatusList = apiNodeInfrasService.listLightStatusUnsafe_Check(authCtx);
        }
        List<AbstractDeploymentLightStatus> deploymentStatusList = deploymentsService.listLightStatusUnsafe_NT_Check(authCtx);

        List<AbstractPublishedItemLightStatus> publishedServiceStatusList = publishedAPIServicesService.listLightStatusUnsafe_NT_Check(authCtx);

        // The constructor takes deployments, then infras, then published services, which differs
        // from the order in which they were fetched.
        writeJSON(resp, new AbstractGlobalLightStatus.APIDeployerGlobalLightStatus(deploymentStatusList, infraStatusList, publishedServiceStatusList));
    }

    @AuditedCall({"msgType", "apideployer-deployment-diagnosis", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/start-diagnosis")
    public void startDiagnosis(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        AuthCtx user;
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // Starts a diagnosis for the deployment and returns whatever the service reports for it.
        writeJSON(resp, deploymentsService.startDiagnosis_NT_Check(user, deploymentId));
    }

    @AuditedCall({"msgType", "apideployer-deployment-diagnosis", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-diagnosis")
    public void getDiagnosis(HttpServletRequest req, HttpServletResponse resp,
                             @RequestParam String deploymentId, @RequestParam String diagnosticName
    ) throws Exception {
        final AuthCtx user;
        // Cookie auth without XSRF check
        try (Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUserNoXSRF(req);
        }
        // The service writes the diagnosis to the response itself, selected by diagnosticName.
        deploymentsService.getDiagnosis_NT_Check(user, resp, deploymentId, diagnosticName);
    }

    /****************************************************
     * Logs
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-list-logs", "projectKey", "${projectKey}", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/list-logs")
    public void getLogsList(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // The log handlers only delegate; their audit messages also declare a ${projectKey}
        // placeholder.
        super.getLogsList(req, resp, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get-log", "projectKey", "${projectKey}", "deploymentId", "${deploymentId}", "logName", "${logName}"})
    @RequestMapping("/api/api-deployer/deployments/get-log")
    public void getLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String logName) throws Exception {
        // Fetching one log by name is done by the base.
        super.getLog(req, resp, deploymentId, logName);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-stream-log", "projectKey", "${projectKey}", "deploymentId", "${deploymentId}", "logName", "${logName}"})
    @RequestMapping("/api/api-deployer/deployments/stream-log")
    public void streamLog(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String logName) throws Exception {
        // Streaming of the named log is done by the base.
        super.streamLog(req, resp, deploymentId, logName);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get-logs-zip", "projectKey", "${projectKey}", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/all-logs-zip")
    public void getAllLogsZip(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // Building the zip of all logs is done by the base.
        super.getAllLogsZip(req, resp, deploymentId);
    }


    /****************************************************
     * Async Tasks Related
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get-last-action", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-last-action")
    public void getLastDeploymentAction(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // Returns the last action recorded for the deployment, as computed by the base.
        super.getLastDeploymentAction(req, resp, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-peek-action-progress", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/peek-action-progress")
    public void peekDeploymentActionProgress(HttpServletRequest req, HttpServletResponse resp, String deploymentId, @RequestParam(required = false) String jobId) throws Exception {
        // deploymentId carries no @RequestParam, so Spring still binds it by name but treats it as
        // optional; jobId is explicitly optional.
        super.peekDeploymentActionProgress(req, resp, deploymentId, jobId);
    }

    @AuditedCall({"msgType", "apideployer-deployment-abort-action", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/abort-action")
    public void abortDeploymentAction(HttpServletRequest req, HttpServletResponse resp, String deploymentId) throws Exception {
        // Not an override: it calls a base method that takes only the request and the deployment
        // id, so resp is unused and nothing is written to the body here.
        super.abortDeploymentAction(req, deploymentId);
    }

    /****************************************************
     * Deployment Updates Related
     ****************************************************/

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get-update", "deploymentId", "${deploymentId}", "startTimestamp", "${startTimestamp}"})
    @RequestMapping("/api/api-deployer/deployments/get-update")
    public void getDeploymentUpdate(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String startTimestamp) throws Exception {
        // startTimestamp stays a string here and is interpreted by the base.
        super.getDeploymentUpdate(req, resp, deploymentId, startTimestamp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-list-update-heads", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/list-update-heads")
    public void listDeploymentUpdateHeads(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId) throws Exception {
        // Lists the update heads of one deployment through the base.
        super.listDeploymentUpdateHeads(req, resp, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get-update-settings-diff", "deploymentId", "${deploymentId}", "startTimestamp", "${startTimestamp}"})
    @RequestMapping("/api/api-deployer/deployments/get-update-settings-diff")
    public void getUpdateSettingsDiff(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId, @RequestParam String startTimestamp) throws Exception {
        // The settings diff since startTimestamp is computed by the base.
        super.getUpdateSettingsDiff(req, resp, deploymentId, startTimestamp);
    }
}
