/*
 * Serves the public REST endpoints under /publicapi/api-deployer for API-service deployments,
 * published services with their versioned packages, and deployment infrastructures. Most handlers
 * only add an audit message type and a route, then hand off to the generic base class, which
 * receives this controller's three autowired services through getter overrides and its "API" and
 * "Service" labels through the constructor. The create handlers open a write transaction, create
 * the item, read it back, commit and emit an audit event, then write JSON only after the
 * transaction has closed; on failure they emit a failure audit event and rethrow. Other handlers
 * resolve the caller inside a short read transaction and make the service call after it closes.
 */
package com.daltetra.dip.server.api;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.nodeclients.APIDeployerClientProxyUser;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.Collections;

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
 * The three type arguments bind the generic base to API-service deployments, published API service
 * info and API deployment infrastructures, so the inherited handlers work on these types.
 */
@Controller
@RequestMapping("/publicapi/api-deployer")
public class PublicAPIAPIDeployerController extends PublicAPIDeployerControllerBase<AbstractAPIServiceDeployment, PublishedAPIServiceBasicInfo, AbstractAPIDeploymentInfra> {

    /**
     * Reached by the base through getDeploymentsService, and used directly by
     * saveDeploymentSettings, getDeploymentHeavyStatus and updateDeployment.
     */
    @Autowired
    private APIServiceDeploymentsService deploymentsService;

    /**
     * The base class gets the deployment service only through this getter, so overriding it is how
     * the inherited deployment handlers work on API deployments.
     */
    @Override
    APIServiceDeploymentsService getDeploymentsService() {
        return deploymentsService;
    }

    /**
     * Reached by the base through getPublishedItemsService, and used directly by publishVersion
     * and deleteVersion for package uploads and removals.
     */
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;

    @Override
    PublishedAPIServicesService getPublishedItemsService() {
        return publishedAPIServicesService;
    }
    
    /**
     * Reached by the base through getInfrasService, and used directly by createInfra to build,
     * store and read back a new infrastructure.
     */
    @Autowired
    private ApiNodeInfrasService infrasService;
    
    @Override
    ApiNodeInfrasService getInfrasService() {
        return infrasService;
    }

    /**
     * These two labels are passed to the base class constructor below.
     */
    private static final String DEPLOYMENT_TYPE = "API";
    private static final String PUBLISHED_ITEM_ID = "Service";

    /**
     * Reads the apiNodeAllowed field of the license features, which ties this controller's license
     * check to the API node feature.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.apiNodeAllowed;
    }

    /**
     * Hands the "API" deployment type and the "Service" published-item label to the base class.
     */
    public PublicAPIAPIDeployerController() {
        super(DEPLOYMENT_TYPE, PUBLISHED_ITEM_ID);
    }

    // Deployment

    @Override
    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @RequestMapping(value = "/deployments", method = RequestMethod.GET)
    public void listDeployments(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Adds only the audit message type and the route; the deployments are listed and written
        // by the base class.
        super.listDeployments(req, resp);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.GET)
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    /**
     * Target type for the JSON body of POST /deployments; version and infraId choose which package
     * is deployed and where.
     */
    private static class DeploymentCreationSettings {
        String deploymentId, publishedServiceId, infraId, version;
    }

    @AuditInline
    @RequestMapping(value = "/deployments", method = RequestMethod.POST)
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The body is parsed and the caller resolved before the try block, so a bad body or a
        // failed authentication throws without emitting the failure audit event below.
        DeploymentCreationSettings creationSettings = getRequestBodyAs(req, DeploymentCreationSettings.class);
        AuthCtx authCtx = authService.getTicketOrKey_NT(req);
        AbstractDeployment depl;
        try(RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
            // The package is looked up by published service id and version; a null result is
            // passed on to create_Check unchanged.
            PublishedApiServicePackageInfo packageInfo = getPublishedItemsService().getPublishedPackageOrNull_Check_NT(creationSettings.publishedServiceId, creationSettings.version, authCtx);
            // create_Check returns the id the deployment was actually stored under, and that
            // returned id, not the requested one, is used to read the deployment back.
            String deplId = getDeploymentsService().create_Check(authCtx, creationSettings.deploymentId, creationSettings.publishedServiceId, creationSettings.infraId, creationSettings.version,
                    null, packageInfo, true, Collections.emptyList(), ApplicationConfigurator.getGeneralSettings().daltetraCloudK8SApiDeploymentSettings);
            // Reading back before the commit returns the stored deployment settings inside the
            // same write transaction that created them.
            depl = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deplId, authCtx);
            t.commitV("Created API deployment: %s", depl.id);
            // Emitted after the commit, so a success event follows a persisted deployment; the
            // audit fields carry the requested ids from the body.
            auditTrailService.generic("apideployer-deployment-create").with("deploymentId", creationSettings.deploymentId).with("infraId", creationSettings.infraId).with("publishedServiceId", creationSettings.publishedServiceId).emit();
        } catch(Exception e) {
            // Catches anything thrown from opening the transaction to emitting the success event,
            // records a failure event with the same fields, then rethrows the original exception
            // to the caller.
            auditTrailService.failure("apideployer-deployment-create", e).with("deploymentId", creationSettings.deploymentId).with("infraId", creationSettings.infraId).with("publishedServiceId", creationSettings.publishedServiceId).emit();
            throw e;
        }
        // Runs only when the try block completed, because the catch always rethrows, so depl is
        // always assigned here.
        writeJSON(resp, depl);
    }

    @AuditedCall(value = {"msgType", "apideployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}", method = RequestMethod.DELETE)
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        // The base delete takes the request and id but not the response, so this handler writes no
        // body.
        super.deleteDeployment(req, deploymentId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.GET)
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    @AuditedCall(value = {"msgType", "apideployer-deployment-save", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/settings", method = RequestMethod.PUT)
    public void saveDeploymentSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        AbstractAPIServiceDeployment deployment = getRequestBodyAs(req, AbstractAPIServiceDeployment.class);
        // The saving user is taken from the API write transaction. The path deploymentId is the
        // id of the saved deployment and appears in the commit message.
        deployment.id = deploymentId;
        // The write transaction is opened from the request itself, and its user is passed to
        // save_Check as the saving user.
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            deploymentsService.save_Check(deployment, t.getUser(), true);
            // The commit is reached only if save_Check returned normally.
            t.commitV("Updated settings of API deployment %s", deploymentId);
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/status", method = RequestMethod.GET)
    public void getDeploymentHeavyStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        AuthCtx authCtx;
        // The read transaction exists only while the caller is authenticated; it is closed before
        // the status call below.
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // The heavy status is computed for the resolved caller and written straight to the
        // response as JSON.
        writeJSON(resp, deploymentsService.getHeavyStatus_Unsafe_NT_Check(authCtx, deploymentId, true));
    }
    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping(value = "/deployments/{deploymentId}/actions/update", method = RequestMethod.POST)
    public void updateDeployment(HttpServletRequest req, HttpServletResponse resp, @PathVariable String deploymentId) throws Exception {
        // The body is optional: a missing body yields null, replaced on the next line by a default
        // request, so updateMode and synchronous take that type's default values.
        APIDeployerClientProxyUser.DeploymentUpdateRequest updateRequest = getRequestBodyAsOrNull(req, APIDeployerClientProxyUser.DeploymentUpdateRequest.class);
        if (updateRequest == null) updateRequest = new APIDeployerClientProxyUser.DeploymentUpdateRequest();
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        FutureResponse<?> futureResponse = deploymentsService.executeOneStepSync_NT_Check(authCtx, deploymentId, updateRequest.updateMode, false);
        // Synchronous mode blocks on the future service until the job with this jobId gives its
        // final response and writes that; otherwise the pending future response is written at
        // once.
        if (updateRequest.synchronous) {
            writeJSON(resp, futureService.waitForFinalResponse(futureResponse.jobId));
        } else {
            writeJSON(resp, futureResponse);
        }
    }


    // Published items

    @AuditedCall({"msgType", "apideployer-services-list"})
    @RequestMapping(value = "/services", method = RequestMethod.GET)
    public void listServices(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The generic item listing in the base class returns the published API services.
        super.listItems(req, resp);
    }

    /**
     * Only the service id is read from the POST body; the base createItem also receives the raw
     * request.
     */
    private static class ServiceCreationSettings {
        String publishedServiceId;
    }

    @AuditInline
    @RequestMapping(value = "/services", method = RequestMethod.POST)
    public void createService(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        ServiceCreationSettings creationSettings = getRequestBodyAs(req, ServiceCreationSettings.class);
        // Auditing here is marked inline rather than declared by an AuditedCall annotation.
        super.createItem(req, resp, creationSettings.publishedServiceId);
    }

    @AuditedCall(value = {"msgType", "apideployer-service-delete", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}", method = RequestMethod.DELETE)
    public void deleteService(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        // The caller is resolved in a short read transaction, and the base deleteItem then runs
        // with that context after it closes.
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        super.deleteItem(authCtx, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-get", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}", method = RequestMethod.GET)
    public void getServiceLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        // Delegates to the base item status handler with the service id from the path.
        super.getItemLightStatus(req, resp, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-get", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}/settings", method = RequestMethod.GET)
    public void getServiceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        super.getItemSettings(req, resp, serviceId);
    }

    @AuditedCall(value = {"msgType", "apideployer-service-save", "serviceId", "${serviceId}"})
    @RequestMapping(value = "/services/{serviceId}/settings", method = RequestMethod.PUT)
    public void saveServiceSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId) throws Exception {
        super.saveItemSettings(req, resp, serviceId);
    }

    @AuditedCall(value = {"msgType", "apideployer-service-package-publish", "serviceId", "${serviceId}"})
    @RequestMapping(value = {"/services/{serviceId}/packages/{version}",
                             "/services/{serviceId}/versions"
    }, method = RequestMethod.POST)
    public void publishVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId,
                               @RequestParam("file") MultipartFile filePart) throws Exception {
        // The license is checked first, so an unlicensed call fails before authentication or
        // before the upload is read.
        checkLicense();
        // Either assigned in the try block or left behind by an exception, so it is never null at
        // the publish call.
        AuthCtx authCtx = null;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Two routes reach this method; in the one with a version segment, that segment is bound
        // to no parameter, so only serviceId and the uploaded file stream are passed on.
        publishedAPIServicesService.publishVersionFromStream_NT_Check(serviceId, filePart.getInputStream(), authCtx);
    }

    @AuditedCall(value = {"msgType", "apideployer-service-version-delete", "serviceId", "${serviceId}", "version", "${version}"})
    @RequestMapping(value = "/services/{serviceId}/versions/{version}", method = RequestMethod.DELETE)
    public void deleteVersion(HttpServletRequest req, HttpServletResponse resp, @PathVariable String serviceId, @PathVariable String version) throws Exception {
        AuthCtx authCtx;
        try (Transaction t = transactionService.beginRead()) {
            authCtx = authService.getTicketOrKey(req);
        }
        // Removes one version's package of the service, checked against the caller resolved above.
        publishedAPIServicesService.deletePackage_NT_Check(serviceId, version, authCtx);
    }

    // Infras
    @AuditedCall({"msgType", "apideployer-stages-list"})
    @RequestMapping(value = "/stages", method = RequestMethod.GET)
    public void listStages(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // The returned context is discarded; the call is made only to authenticate the request
        // before settings are returned.
        authService.getTicketOrKey_NT(req);
        // Stages come from the API deployer section of the general settings, not from the infras
        // service.
        writeJSON(resp, ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().apiDeployerServerSettings.stages);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infras-list"})
    @RequestMapping(value = "/infras", method = RequestMethod.GET)
    public void listInfras(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        super.listInfras(req, resp);
    }

    /**
     * The type field defaults to the STATIC infra type name when the body omits it; a body with
     * "type":"STATIC" gives the same result.
     */
    private static class InfraCreationSettings {
        String id, stage;
        String type = AbstractDeploymentInfra.InfraType.STATIC.name();
    }

    @AuditInline
    @RequestMapping(value = "/infras", method = RequestMethod.POST)
    public void createInfra(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // As in publishVersion, the license check comes before the body is parsed.
        checkLicense();
        InfraCreationSettings creationSettings = getRequestBodyAs(req, InfraCreationSettings.class);
        // The settings are read back inside the same write transaction, after create_Check and
        // before the commit. The JSON response is written only after the try block completes.
        Object infraSettings;
        try(RWTransaction t = transactionService.beginWriteForAPI(req)) {
            // InfraType.valueOf throws IllegalArgumentException for an unknown type name; this
            // happens inside the try, so the failure audit event is still emitted.
            AbstractAPIDeploymentInfra newInfra = infrasService.createDeploymentInfra_NT(t.getUser(), AbstractDeploymentInfra.InfraType.valueOf(creationSettings.type), creationSettings.id, creationSettings.stage, t.getUser().getIdentifier(), AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK);
            infrasService.create_Check(newInfra, t.getUser());
            // The settings are read back through the admin-checked getter, by the id from the
            // request body.
            infraSettings = infrasService.getSettingsMandatoryUnsafe_CheckAdmin(creationSettings.id, t.getUser());
            // The commit message names the concrete infra type, as reported by JSON.getType,
            // together with the infra id.
            t.commitV("Created %s infra: %s", JSON.getType(newInfra), creationSettings.id);
            auditTrailService.generic("apideployer-infra-create").with("infraId", creationSettings.id).emit();
        } catch (Exception e) {
            auditTrailService.failure("apideployer-infra-create", e).with("infraId", creationSettings.id).emit();
            throw e;
        }
        // Written only after the transaction has committed and closed.
        writeJSON(resp, infraSettings);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.GET)
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraSettings(req, resp, infraId);
    }

    @Override
    @AuditedCall({"msgType", "apideployer-infra-get", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.GET)
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        super.getInfraLightStatus(req, resp, infraId);
    }

    @Override
    @AuditedCall(value = {"msgType", "apideployer-infra-save", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}/settings", method = RequestMethod.PUT)
    public void saveInfraSettings(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        // Saving is done entirely by the base class; this override supplies only the audit type
        // and the PUT route.
        super.saveInfraSettings(req, resp, infraId);
    }

    @AuditedCall(value = {"msgType", "apideployer-infra-delete", "infraId", "${infraId}"})
    @RequestMapping(value = "/infras/{infraId}", method = RequestMethod.DELETE)
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @PathVariable String infraId) throws Exception {
        // As with deployments, the base delete receives the request and id but no response, so no
        // body is written.
        super.deleteInfra(req, infraId);
    }

    static DKULogger logger = DKULogger.getLogger("dip.api.lambda");
}
