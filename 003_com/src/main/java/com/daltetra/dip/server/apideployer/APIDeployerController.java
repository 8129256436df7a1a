/*
 * Spring MVC controller that serves the HTTP endpoints under /api/api-deployer for published API
 * services, their uploaded versions, API node infrastructures and API service deployments. The
 * generic base class does the listing, reading, saving and deleting; this class supplies it with
 * the API-specific services through the getter overrides and re-declares those handlers to attach
 * routes and audit annotations. Handlers written here follow one order: resolve the user and run
 * permission or infra lookups inside a short read transaction, run governance checks and service
 * calls outside any transaction, then open a write transaction to persist and commit, and finally
 * write the result to the response. Auditing is declared with @AuditedCall key/value pairs whose
 * ${...} placeholders name the handler's request parameters, or is emitted by hand in some
 * @AuditInline handlers.
 */
package com.daltetra.dip.server.apideployer;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractGlobalLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.audit.AuditTrailService;
import com.daltetra.dip.server.controllers.AuditInline;
import com.daltetra.dip.server.controllers.AuditedCall;
import com.daltetra.dip.server.services.licensing.AbstractLicenseFeaturesStatusBuilder;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;

/**
 * Binds the generic deployer controller to API service deployments and published API service basic
 * info, so every inherited handler works on those types.
 */
@Controller
public class APIDeployerController extends AbstractDeployerController<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo> {
    
    /**
     * The deployments service, used both through getDeploymentsService() and directly by the
     * handlers below; both paths reach this same field.
     */
    @Autowired
    private APIServiceDeploymentsService deploymentsService;
    /**
     * Infrastructure service returned by getInfrasService() and also called directly when building
     * the global status.
     */
    @Autowired
    private ApiNodeInfrasService apiNodeInfrasService;
    /**
     * Published-services service returned by getPublishedItemsService() and used directly for
     * version uploads and the global status.
     */
    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;
    /**
     * Used only by the two governance-status handlers that emit their own success and failure
     * audit entries.
     */
    @Autowired
    private AuditTrailService auditTrailService;

    /**
     * The "API" label is the only constructor argument the base class receives; everything else it
     * needs comes from the getter overrides below.
     */
    public APIDeployerController() {
        super("API");
    }

    /**
     * The three getters hand the injected services to the base class, so the inherited generic
     * handlers act on API services and API node infrastructures.
     */
    @Override
    protected APIServiceDeploymentsService getDeploymentsService() {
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

    /**
     * Reports the apiNodeAllowed flag of the given license features status as the license flag for
     * this controller.
     */
    @Override
    protected boolean hasLicenseFlag(AbstractLicenseFeaturesStatusBuilder.LicenseFeaturesStatus licenseFeatures) {
        return licenseFeatures.apiNodeAllowed;
    }

    /* Published services */

    @AuditedCall({"msgType", "apideployer-services-list"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/list-light-status")
    public void listPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Each override of this kind adds nothing but a route and an audit annotation; the
        // behaviour is entirely the base class's handler.
        super.listPublishedLightStatus(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-services-list"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/list-basic-info")
    public void listPublishedBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Same delegation as above, returning basic info instead of light status for the published
        // services.
        super.listPublishedBasicInfo(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-services-get", "serviceId", "${serviceId}"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/get-light-status")
    public void getPublishedLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId)
            throws Exception {
        // serviceId is both the request parameter passed on and the value filled into the audit
        // entry.
        super.getPublishedLightStatus(req, resp, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-services-get", "serviceId", "${serviceId}"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/get-settings")
    public void getPublishedSettings(HttpServletRequest req, HttpServletResponse resp,
                                                       @RequestParam String serviceId) throws Exception {
        // Delegates to the base class to return the stored settings of one published service.
        super.getPublishedSettings(req, resp, serviceId);
    }

    @AuditedCall({"msgType", "apideployer-service-create", "serviceId", "${serviceId}"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/create")
    public void createPublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId,
                                @RequestParam String label) throws Exception {
        // Creation needs both a serviceId and a label; the base class does the work.
        super.createPublished(req, resp, serviceId, label);
    }

    @AuditInline
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/save")
    public void savePublished(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String service) throws Exception {
        // The service parameter holds the published service as a request string passed unchanged
        // to the base class.
        super.savePublished(req, resp, service);
    }

    @AuditedCall({"msgType", "apideployer-service-delete", "serviceId", "${serviceId}"})
    @Override
    @RequestMapping("/api/api-deployer/published-api-services/delete")
    public void deletePublished(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId)
    throws Exception {
        // Deletion of a published service is handled entirely by the base class.
        super.deletePublished(req, resp, serviceId);
    }

    /* Service versions*/

    /**
     * Publishes a version for a service
     */
    @AuditedCall({"msgType", "apideployer-service-version-publish", "serviceId", "${serviceId}"})
    @RequestMapping("/api/api-deployer/versions/publish")
    public void publishVersion(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String serviceId,
                               @RequestParam("file") MultipartFile filePart ) throws Exception {
        // The license check runs before any transaction is opened or the upload is touched.
        checkLicense();
        AuthCtx user;
        // The read transaction only resolves the user and is closed before the upload, so the
        // stream is consumed with no transaction held open.
        try(final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The uploaded file's input stream goes straight to the service together with the resolved
        // user.
        publishedAPIServicesService.publishVersionFromStream_NT_Check(serviceId, filePart.getInputStream(), user);
    }


    @AuditedCall({"msgType", "apideployer-service-version-delete", "serviceId", "${serviceId}", "versionId", "${versionId}"})
    @RequestMapping("/api/api-deployer/versions/delete")
    public void deleteVersion(HttpServletRequest req, HttpServletResponse resp, @RequestParam String serviceId, @RequestParam String versionId) throws Exception {
        // A version is removed through the inherited deletePackage, with serviceId and versionId
        // identifying the package.
        deletePackage(req, resp, serviceId, versionId);
    }

    /* Infras */
    @AuditedCall({"msgType", "apideployer-infras-list"})
    @Override
    @RequestMapping("/api/api-deployer/infras/list-light-status")
    public void listInfrasLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Infra listing handlers delegate to the base class exactly like the published-service
        // ones.
        super.listInfrasLightStatus(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-infras-list"})
    @Override
    @RequestMapping("/api/api-deployer/infras/list-basic-info")
    public void listInfrasBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Same as above, returning basic info for the infrastructures.
        super.listInfrasBasicInfo(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-infra-get-light-status", "infraId", "${infraId}"})
    @Override
    @RequestMapping("/api/api-deployer/infras/get-light-status")
    public void getInfraLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId)
            throws Exception {
        // Delegates to the base class to return the light status of one infra.
        super.getInfraLightStatus(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-get-settings", "infraId", "${infraId}"})
    @Override
    @RequestMapping("/api/api-deployer/infras/get-settings")
    public void getInfraSettings(HttpServletRequest req, HttpServletResponse resp,
                                                   @RequestParam String infraId) throws Exception {
        // Delegates to the base class to return the stored settings of one infra.
        super.getInfraSettings(req, resp, infraId);
    }

    @AuditedCall({"msgType", "apideployer-infra-create", "infraId", "${infraId}", "stage", "${stage}", "type", "${type}"})
    @RequestMapping("/api/api-deployer/infras/create")
    public void createInfra(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String infraId,
            @RequestParam String stage,
            @RequestParam String type,
            @RequestParam(required = false) String governCheckPolicy) throws Exception {
        // Unlike the inherited infra handlers, creation is written here because it needs the
        // API-specific infra type enum.
        checkLicense();
        AbstractAPIDeploymentInfra newInfra;
        // A UI write transaction wraps both building and storing the infra, so a failure in either
        // leaves nothing committed.
        try (final RWTransaction t = transactionService.beginWriteForUI(req)) {
            AuthCtx user = authService.getMandatoryUser(req);
            // type must be an exact ApiDeploymentInfraType constant name, since valueOf throws
            // IllegalArgumentException for anything else. A missing or blank governCheckPolicy
            // (null, "" or "  ") gives NO_CHECK; any other value must also match a constant name
            // exactly.
            newInfra = apiNodeInfrasService.createDeploymentInfra(
                    AbstractAPIDeploymentInfra.ApiDeploymentInfraType.valueOf(type),
                    infraId, stage, user.getIdentifier(),
                    StringUtils.isBlank(governCheckPolicy) ? AbstractDeploymentInfra.GovernCheckPolicy.NO_CHECK : AbstractDeploymentInfra.GovernCheckPolicy.valueOf(governCheckPolicy));
            // createDeploymentInfra only builds the object; this call stores it for the user, and
            // the commit below makes it permanent.
            getInfrasService().create_Check(newInfra, user);
            // The commit message records the new infra id and its JSON type name.
            t.commitV("Created infra: %s, of type: %s", newInfra.id, JSON.getType(newInfra));
        }
        // The infra is written only after the transaction has closed, so a response is sent only
        // when the commit went through.
        writeJSON(resp, newInfra);
    }

    @AuditInline
    @Override
    @RequestMapping("/api/api-deployer/infras/save")
    public void saveInfra(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String infra) throws Exception {
        super.saveInfra(req, resp, infra);
    }

    @AuditedCall({"msgType", "apideployer-infra-delete", "infraId", "${infraId}"})
    @Override
    @RequestMapping("/api/api-deployer/infras/delete")
    public void deleteInfra(HttpServletRequest req, HttpServletResponse resp, @RequestParam String infraId)
    throws Exception {
        super.deleteInfra(req, resp, infraId);
    }

    /* Deployment */

    @AuditedCall({"msgType", "apideployer-deployments-list-tags"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/list-tags")
    public void listDeploymentsTags(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Deployment tags are listed entirely by the base class.
        super.listDeploymentsTags(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/list-basic-info")
    public void listDeploymentsBasicInfo(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Delegates to the base class to list deployment basic info.
        super.listDeploymentsBasicInfo(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-deployments-list"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/list-light-status")
    public void listDeploymentsLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Delegates to the base class to list deployment light status.
        super.listDeploymentsLightStatus(req, resp);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/get-light-status")
    public void getDeploymentLightStatus(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId)
            throws Exception {
        // Delegates to the base class to return one deployment's light status.
        super.getDeploymentLightStatus(req, resp, deploymentId);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/get-settings")
    public void getDeploymentSettings(HttpServletRequest req, HttpServletResponse resp,
                                        @RequestParam String deploymentId) throws Exception {
        // Delegates to the base class to return one deployment's stored settings.
        super.getDeploymentSettings(req, resp, deploymentId);
    }

    @AuditedCall({"msgType", "apideployer-deployment-copy", "deploymentId", "${deploymentId}", "newDeploymentId", "${newDeploymentId}", "newInfraId", "${newInfraId}"})
    @RequestMapping("/api/api-deployer/deployments/copy")
    public void copyDeployment(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String deploymentId,
            @RequestParam String newDeploymentId,
            @RequestParam String newInfraId
    ) throws Exception {
        // These locals are filled inside the read transaction and used after it closes, so they
        // are declared before it.
        final AuthCtx user;
        final AbstractAPIServiceDeployment sourceDeployment;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);

            // Loading the source deployment first supplies the published item id that the
            // permission check on the target infra needs.
            sourceDeployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);

            // Check if the user has permissions to write the publishedServiceId on that infra.
            getDeploymentsService().checkDeployPermissions(newInfraId, sourceDeployment.getPublishedItemId(), user);
            // The target infra's basic info is fetched here because the governance check needs it
            // once the read transaction has ended.
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(newInfraId, user).infraBasicInfo;
        }
        // Governance runs between the read and write transactions against the source deployment's
        // contents, so a failed check stops the copy before anything is written.
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, sourceDeployment);

        final AbstractDeployment targetDeployment;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // The service returns the id of the created copy, which is then reloaded so the
            // response holds the stored settings rather than request values.
            String deplId = deploymentsService.copy_Check(user, deploymentId, newDeploymentId, newInfraId);
            targetDeployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            t.commitV("Created API deployment: %s", targetDeployment.id);
        }
        // The copied deployment is written to the response after its transaction commits.
        writeJSON(resp, targetDeployment);
    }

    @AuditedCall({"msgType", "apideployer-deployment-create", "deploymentId", "${deploymentId}", "publishedServiceId", "${publishedServiceId}", "infraId", "${infraId}", "version", "${version}"})
    @RequestMapping("/api/api-deployer/deployments/create")
    public void createDeployment(HttpServletRequest req, HttpServletResponse resp,
                                 @RequestParam String deploymentId,
                                 @RequestParam String publishedServiceId,
                                 @RequestParam String infraId,
                                 @RequestParam(required = false) String version) throws Exception {
        // The license is checked before any lookup, permission check or governance work.
        checkLicense();
        final AuthCtx user;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Check if the user has permissions to write the publishedServiceId on that infra.
            getDeploymentsService().checkDeployPermissions(infraId, publishedServiceId, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }

        // version is optional in the request; the inherited getPackageVersion decides the version
        // actually used, given the user, the service and the possibly null request value.
        version = getPackageVersion(user, publishedServiceId, version);

        // The governance check takes a list of versions, so the single resolved version is wrapped
        // in a one-element list.
        deploymentsService.doGovernanceCheck_NT(infraBasicInfo, publishedServiceId, Collections.singletonList(version));

        final AbstractAPIServiceDeployment deployment;
        try (RWTransaction t = transactionService.beginWriteForUI(req)) {
            // Creation uses the resolved version, the same one that just passed governance, not
            // the raw request value.
            String deplId = deploymentsService.create_Check(user, deploymentId, publishedServiceId, infraId, version);
            deployment = deploymentsService.getSettingsMandatoryUnsafe_Check(deplId, user);
            // The deployment reloaded by id is committed and then returned as JSON after the
            // transaction closes.
            t.commitV("Created API deployment: %s", deployment.id);
        }
        writeJSON(resp, deployment);
    }

    @Override
    void saveAndCommit(AuthCtx user, AbstractAPIServiceDeployment updatedDepl, RWTransaction t) throws Exception {
        // Adds generated values to new API keys before the base class persists the deployment. A
        // null key list is skipped, and only keys with a blank value count as new, so existing
        // keys keep their value, creation time and creator.
        if (updatedDepl.auth.apiKeys != null) {
            for (QueryAPIKey qak : updatedDepl.auth.apiKeys) {
                if(StringUtils.isBlank(qak.key)) {
                    // New key, generate it
                    qak.key = SecretKeyGenerator.generate(32);
                    qak.createdOn = System.currentTimeMillis();
                    // The creator comes from the transaction's user, not from the user argument of
                    // this method.
                    qak.createdBy = t.getUser().getIdentifier();
                }
            }
        }
        // The base save runs after the keys are filled in, so the persisted deployment already
        // contains the generated values.
        super.saveAndCommit(user, updatedDepl, t);
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/save")
    public void saveDeployment(
            HttpServletRequest req, HttpServletResponse resp,
            @RequestParam String deployment) throws Exception {
        // The submitted deployment is parsed before any transaction is opened or the user is
        // resolved.
        AbstractAPIServiceDeployment updatedDeployment = JSON.parse(deployment, AbstractAPIServiceDeployment.class);
        final AuthCtx user;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Check if the user has permissions to deploy on that deployment.
            getDeploymentsService().checkDeployPermissions(updatedDeployment.id, user);
            // The infra looked up is the one named in the submitted body, which may differ from
            // the stored deployment's infra.
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(updatedDeployment.infraId, user).infraBasicInfo;
        }

        final List<String> versionIds = new ArrayList<>();

        // The mapping is validated before its entries are read, so an invalid mapping fails before
        // any version is collected.
        updatedDeployment.generationsMapping.validate();
        // Collects one version id per mapping entry, in entry order; duplicates are kept. For
        // example, entries with generations "v1", "v2" and "v1" give ["v1", "v2", "v1"].
        for (final GenerationsMapping.MappingEntry generationsMapping : updatedDeployment.generationsMapping.getEntries()) {
            versionIds.add(generationsMapping.generation);
        }

        // The inherited saveDeployment overload receives the collected versions and infra info for
        // governance and persistence.
        saveDeployment(req, resp, user, updatedDeployment, infraBasicInfo, updatedDeployment.publishedServiceId, versionIds);
    }

    @AuditedCall({"msgType", "apideployer-deployment-set-version", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/switch-version")
    public void switchVersion(HttpServletRequest req, HttpServletResponse resp,
                              @RequestParam String deploymentId,
                              @RequestParam String versionId) throws Exception {
        // The stored deployment supplies the infra and published service, so the client only has
        // to send deploymentId and versionId.
        final AuthCtx user;
        final AbstractAPIServiceDeployment deployment;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            // Check if the user has permissions to set a version on that deployment and get the basic info.
            getDeploymentsService().checkDeployPermissions(deploymentId, user);
            deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(deployment.infraId, user).infraBasicInfo;
        }

        // The inherited switchVersion overload receives the new version with the infra info and
        // published service id read above.
        switchVersion(req, resp, user, deploymentId, versionId, infraBasicInfo, deployment.publishedServiceId);
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-deployment-id")
    public void getGovernanceStatusForDeploymentId(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String deploymentId,
            @RequestParam(required = false) String version,
            @RequestParam(required = false) String infraId
    ) throws Exception {
        // Any exception, from the lookups, validation, governance or response writing, emits a
        // failure audit entry and is rethrown unchanged.
        try {
            final AuthCtx user;
            final AbstractAPIServiceDeployment deployment;
            final AbstractInfraBasicInfo infraBasicInfo;
            final String usedInfraId;
            try (final Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(req);
                deployment = getDeploymentsService().getSettingsMandatoryUnsafe_Check(deploymentId, user);
                // A blank infraId falls back to the deployment's stored infra, so governance can
                // be previewed for the current infra or for another one.
                usedInfraId = StringUtils.isBlank(infraId) ? deployment.infraId : infraId;
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(usedInfraId, user).infraBasicInfo;
            }
            final List<String> versionIds = new ArrayList<>();
            // A given version replaces the stored mapping entirely. isEmpty is used here while the
            // infra uses isBlank, so "  " as version is kept as a version id, whereas "  " as
            // infraId means the stored infra.
            if (!StringUtils.isEmpty(version)) {
                versionIds.add(version);
            } else {
                // Without a version, every generation in the stored mapping is checked, after
                // validating the mapping.
                deployment.generationsMapping.validate();

                for (final GenerationsMapping.MappingEntry generationsMapping : deployment.generationsMapping.getEntries()) {
                    versionIds.add(generationsMapping.generation);
                }
            }
            // The messages are computed outside any transaction, after the read transaction has
            // closed.
            final InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, deployment.publishedServiceId, versionIds, user);
            writeJSON(resp, governanceMessages);
            // The success entry is emitted only after the JSON is written and records the infra
            // actually used, including the fallback.
            auditTrailService.generic("apideployer-deployment-governance-status-get")
                    .with("deploymentId", deployment.id)
                    .with("publishedServiceId", deployment.publishedServiceId)
                    .with("infraId", usedInfraId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("apideployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    @AuditInline
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-deployment")
    public void getGovernanceStatusForDeployment(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String deployment) throws Exception {
        // The parse is inside the try, so an unparsable deployment also produces a failure audit
        // entry before the exception is rethrown.
        try {
            // The deployment under evaluation comes from the request body, so governance can be
            // checked for unsaved edits.
            final AbstractAPIServiceDeployment parsedDeployment = JSON.parse(deployment, AbstractAPIServiceDeployment.class);
            final AuthCtx user;
            final AbstractInfraBasicInfo infraBasicInfo;
            try (final Transaction t = transactionService.beginRead()) {
                user = authService.getMandatoryUser(req);
                // The infra is taken from the parsed deployment, and this lookup is the only
                // stored data read here.
                infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(parsedDeployment.infraId, user).infraBasicInfo;
            }
            final List<String> versionIds = new ArrayList<>();

            // Validation precedes reading entries, as in the save handler.
            parsedDeployment.generationsMapping.validate();

            // Every generation in the submitted mapping is checked, in entry order.
            for (final GenerationsMapping.MappingEntry generationsMapping : parsedDeployment.generationsMapping.getEntries()) {
                versionIds.add(generationsMapping.generation);
            }
            // Messages are computed from the submitted published service id and versions against
            // the stored infra's info.
            final InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, parsedDeployment.publishedServiceId, versionIds, user);
            writeJSON(resp, governanceMessages);
            // The audit entry records the ids carried by the submitted deployment.
            auditTrailService.generic("apideployer-deployment-governance-status-get")
                    .with("deploymentId", parsedDeployment.id)
                    .with("publishedServiceId", parsedDeployment.publishedServiceId)
                    .with("infraId", parsedDeployment.infraId)
                    .emit();
        } catch (Exception e) {
            auditTrailService.failure("apideployer-deployment-governance-status-get", e).emit();
            throw e;
        }
    }

    @AuditedCall({"msgType", "apideployer-deployment-governance-status-get", "publishedServiceId", "${publishedServiceId}", "infraId", "${infraId}"})
    @RequestMapping("/api/api-deployer/deployments/get-governance-status-new-deployment")
    public void getGovernanceStatusForNewDeployment(
            HttpServletRequest req,
            HttpServletResponse resp,
            @RequestParam String publishedServiceId,
            @RequestParam String infraId,
            @RequestParam String version) throws Exception {
        // The version is required here, because no stored deployment exists to read versions from.
        final AuthCtx user;
        final AbstractInfraBasicInfo infraBasicInfo;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
            infraBasicInfo = getInfrasService().getLightStatusUnsafe_Check(infraId, user).infraBasicInfo;
        }

        // The single requested version is wrapped in a one-element list for the governance
        // service.
        final InfoMessage.InfoMessages governanceMessages = deploymentsService.getGovernanceMessages_NT(infraBasicInfo, publishedServiceId, Collections.singletonList(version), user);

        // Only the governance messages are returned; nothing is created or stored.
        writeJSON(resp, governanceMessages);
    }

    @AuditedCall({"msgType", "apideployer-deployment-delete", "deploymentId", "${deploymentId}"})
    @Override
    @RequestMapping("/api/api-deployer/deployments/delete")
    public void deleteDeployment(HttpServletRequest req, HttpServletResponse resp, @RequestParam String deploymentId)
            throws Exception {
        // Deployment deletion is handled entirely by the base class.
        super.deleteDeployment(req, resp, deploymentId);
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-heavy-status")
    public void getHeavyStatus(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId,
                               @RequestParam boolean withTestQueries) throws Exception {
        // This handler and the sync and diagnosis handlers below resolve only the user in a read
        // transaction and leave all other checks to the service, which is called after the
        // transaction closes.
        final AuthCtx user;
        try(final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // withTestQueries is passed through to the service unchanged.
        writeJSON(resp, deploymentsService.getHeavyStatusUnsafe_NT_Check(user, deploymentId, withTestQueries));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/prepare-sync-static")
    public void prepareSyncStatic(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String deploymentId) throws Exception {
        final AuthCtx user;
        try(final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The sync preparation result is written as JSON.
        writeJSON(resp, deploymentsService.prepareSyncStatic_NT_Check(user, deploymentId));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/execute-sync-static")
    public void executeSyncStatic(HttpServletRequest req, HttpServletResponse resp,
                                  @RequestParam String deploymentId,
                                  @RequestParam boolean forceRefresh
    ) throws Exception {
        final AuthCtx user;
        try(final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // forceRefresh is passed through unchanged to the static sync.
        writeJSON(resp, deploymentsService.executeSyncStatic_NT_Check(user, deploymentId, forceRefresh));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/execute-sync-k8s")
    public void executeSyncK8S(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId
    ) throws Exception {
        final AuthCtx user;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The service result for the K8S sync is written as JSON.
        writeJSON(resp, deploymentsService.executeSyncK8S_NT_Check(user, deploymentId));
    }

    @AuditedCall({"msgType", "apideployer-deployment-get", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/carbonapi-chart")
    public void getCarbonAPIChart(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId,
                               @RequestParam(required = false) String endpointId,
                               @RequestParam String chartType,
                               @RequestParam String timeRange,
                               @RequestParam String format) throws Exception {
        // getMandatoryUserNoXSRF is used here instead of getMandatoryUser.
        final AuthCtx authCtx;
        try(final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUserNoXSRF(req);
        }
        // The service streams the chart to the response itself, so no writeJSON follows. timeRange
        // and chartType must be exact constant names of their enums, or valueOf throws; endpointId
        // may be null and is passed unchanged.
        getDeploymentsService().streamChartData_NT_Check(resp, authCtx, deploymentId, endpointId,
                APIServiceDeploymentsService.CarbonAPITimeRange.valueOf(timeRange),
                APIServiceDeploymentsService.CarbonAPIChartType.valueOf(chartType),
                format);
    }

    @AuditedCall({"msgType", "apideployer-deployment-test", "deploymentId", "${deploymentId}", "endpointId", "${endpointId}"})
    @RequestMapping("/api/api-deployer/deployments/run-test-queries")
    public void runTestQueries(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId,
                               @RequestParam String endpointId,
                               @RequestParam String testQueries,
                               @RequestParam(required = false) String unsavedTestQueries) throws Exception {
        // testQueries is required and parsed as a JSON list of test queries.
        List<TestQuery> testQueriesObj = JSON.parse(testQueries, new TypeToken<List<TestQuery>>(){});
        // unsavedTestQueries is optional; when absent, null is handed to JSON.parse and its result
        // goes to the service as the additional queries map.
        Map<String, TestQuery> additionalTestQueries = JSON.parse(unsavedTestQueries, new TypeToken<Map<String, TestQuery>>(){});
        final AuthCtx authCtx;
        try(final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
        }

        // Both the saved list and the unsaved map go to the service, and its result is returned as
        // JSON.
        writeJSON(resp, deploymentsService.runTestQueries_NT_Check(deploymentId, endpointId, authCtx, testQueriesObj, additionalTestQueries ));
    }

    @AuditedCall({"msgType", "apideployer-get-status"})
    @RequestMapping("/api/api-deployer/global-light-status")
    public void getGlobalLightStatus(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        // Combines the infra, deployment and published service light statuses into one response.
        final AuthCtx authCtx;
        final List<InfraLightStatus> infraStatusList;
        try (final Transaction t = transactionService.beginRead()) {
            authCtx = authService.getMandatoryUser(req);
            // Only the infra list is read inside the transaction.
            infraStatusList = apiNodeInfrasService.listLightStatusUnsafe_Check(authCtx);
        }

        // The deployment and published service lists are fetched after the read transaction has
        // closed.
        final List<AbstractDeploymentLightStatus> deploymentStatusList = deploymentsService.listLightStatusUnsafe_NT_Check(authCtx);
        final List<AbstractPublishedItemLightStatus> publishedServiceStatusList = publishedAPIServicesService.listLightStatusUnsafe_NT_Check(authCtx);

        // The three lists are wrapped in one API deployer global status object.
        writeJSON(resp, new AbstractGlobalLightStatus.APIDeployerGlobalLightStatus(deploymentStatusList, infraStatusList, publishedServiceStatusList));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/start-diagnosis-k8s")
    public void startDiagnosisK8S(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId
    ) throws Exception {
        // Starting a diagnosis resolves the user with the standard getMandatoryUser.
        final AuthCtx user;
        try (final Transaction t = transactionService.beginRead()) {
            user = authService.getMandatoryUser(req);
        }
        // The result of starting the diagnosis is written as JSON.
        writeJSON(resp, deploymentsService.startDiagnosisK8S_NT_Check(user, deploymentId));
    }

    @AuditedCall({"msgType", "apideployer-deployment-sync", "deploymentId", "${deploymentId}"})
    @RequestMapping("/api/api-deployer/deployments/get-diagnosis-k8s")
    public void getDiagnosisK8S(HttpServletRequest req, HttpServletResponse resp,
                               @RequestParam String deploymentId,
                               @RequestParam String diagnosticName
    ) throws Exception {
        final AuthCtx user;
        try (final Transaction t = transactionService.beginRead()) {
            // Unlike starting a diagnosis, fetching one uses getMandatoryUserNoXSRF.
            user = authService.getMandatoryUserNoXSRF(req);
        }

        // The service writes the named diagnostic to the response itself, so nothing is written
        // here afterwards.
        deploymentsService.getDiagnosisK8S_NT_Check(user, resp, deploymentId, diagnosticName);
    }
}
