/*
 * Manages API service deployments, which run either on static API node infrastructures or on
 * Kubernetes ones, on top of the shared deployment lifecycle in AbstractDeploymentsService. Each
 * public entry point first loads the deployment, its published service and its infrastructure
 * inside a read transaction and checks the caller's permissions there. It then leaves the
 * transaction before the slow work. That work is status, sync, diagnosis, test queries or chart
 * streaming, and it goes to a SingleStaticDeploymentManager or a SingleK8SDeploymentManager chosen
 * by the deployment's runtime class. Static syncs also require a non-empty generations mapping and
 * a deployed service id that no other deployment on the same infrastructure uses. Syncs run a
 * governance check on the mapped generations before they start.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIServiceDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentLightStatus.APIServiceDeploymentLightStatusInherited;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedApiServicePackageInfo;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeployment;
import com.daltetra.dip.apideployer.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeployment;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.PublishedItem;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.infra.AbstractInfrasService;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.apideployer.infra.ApiNodeInfrasService;
import com.daltetra.dip.apideployer.infra.DeploymentInfrasDAO;
import com.daltetra.dip.apideployer.published.AbstractPublishedItemsService;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesDAO;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.gh.GovernIntegrationService;
import com.daltetra.dip.license.LicenseRestrictionException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentChangedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentCreatedEvent;
import com.daltetra.dip.server.notifications.backend.APIDeployerDeploymentDeletedEvent;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.licensing.LicenseEnforcementService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.daltetra.dss.shadelib.org.apache.http.client.config.RequestConfig;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.lambda.client.LambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Specialises the generic deployment service for API service deployments, whose published items
 * are described by PublishedAPIServiceBasicInfo; the protected getters below feed the parent's
 * shared logic with this kind's DAOs and services.
 */
@Service
public class APIServiceDeploymentsService extends AbstractDeploymentsService<AbstractAPIServiceDeployment, AbstractPublishedItemBasicInfo.PublishedAPIServiceBasicInfo> {

    @Autowired
    private APIServiceDeploymentsDAO deploymentsDAO;

    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;

    @Autowired
    private PublishedAPIServicesDAO publishedAPIServicesDAO;

    @Autowired
    private LicenseEnforcementService licenseEnforcementService;

    /**
     * Used to get an infrastructure's light status, whose infraBasicInfo feeds the governance
     * checks; the call also takes the caller's AuthCtx.
     */
    @Autowired
    private ApiNodeInfrasService infrasService;
    
    /**
     * Events go out through publishAfterTransaction rather than being sent at once, so listeners
     * hear about a change only through the pub/sub service's after-transaction path.
     */
    @Autowired
	private PubSubService pubSub;
    
    /**
     * Caps how many distinct API node URLs runTestQueries_NT tries: with 5 distinct URLs at most 3
     * are tried, with 2 URLs at most 2.
     */
    private static final int MAX_ATTEMPTS = 3;

    @Override
    protected APIServiceDeploymentsDAO getDeploymentDAO() {
        return deploymentsDAO;
    }

    @Override
    protected DeploymentInfrasDAO getInfrasDAO() {
        return apiNodeInfrasDAO;
    }

    @Override
    protected PublishedAPIServicesService getPublishedItemsService() {
        return publishedAPIServicesService;
    }

    @Override
    protected PublishedAPIServicesDAO getPublishedItemsDAO() {
        return publishedAPIServicesDAO;
    }
    
    @Override
    protected Set<String> getNeverEverDeployedSet() {
    	// Returns a static set held by AbstractAPIServiceDeploymentManager, so every instance of
    	// this service shares the same set.
    	return AbstractAPIServiceDeploymentManager.neverEverDeployed;
    }
    
    @Override
   	protected void publishDeploymentChangedEventAfterTransaction(String deployementId) {
       	pubSub.publishAfterTransaction(new APIDeployerDeploymentChangedEvent(deployementId));
       }

   	@Override
   	protected void publishDeploymentDeletedEventAfterTransaction(String deployementId) {
       	// The deleted event is built with null as its second argument; only the deployment id is
       	// supplied.
       	pubSub.publishAfterTransaction(new APIDeployerDeploymentDeletedEvent(deployementId, null));
   	}

   	@Override
   	protected void publishDeploymentCopiedEventAfterTransaction(String deployementId) {
       	// A copied deployment is announced with the same created event that create_Check
       	// publishes.
       	pubSub.publishAfterTransaction(new APIDeployerDeploymentCreatedEvent(deployementId));
       }
    
    /**
     * Rejects a null mapping and a mapping whose entry list is null or empty, each with its own
     * message. Static syncs call this before doGovernanceCheck_NT, which iterates the entries.
     */
    private void checkGenerationsMappingCorrectlySet(GenerationsMapping gm) {
        if (gm == null) {
            throw ErrorContext.iae("generations mapping is not set, edit the deployment settings");
        }
        if (gm.getEntries() == null || gm.getEntries().isEmpty()) {
            throw ErrorContext.iae("generations mapping is empty, edit the deployment settings");
        }
    }


    /**
     * Works out the effective service id as deployedServiceId when it is not blank, otherwise
     * publishedServiceId. It compares that id with the effective id of every other stored
     * deployment on the same infrastructure. Example: this deployment has published id "svc" and a
     * blank deployed id, and deployment B on the same infra has deployed id "svc"; B is reported.
     * It reads through listUnsafe, so callers wrap it in a read transaction.
     */
    private void checkStaticDeploymentServiceIdConflict(AbstractAPIServiceDeployment deployment) throws IOException, CodedException {
        // Verify conflicts of deployed service ids for static deployments
        String thisOneDeployedService = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        Set<String> conflicting = new HashSet<>();
        for (AbstractAPIServiceDeployment other : getDeploymentDAO().listUnsafe()) {
            // Skipping the deployment's own stored record stops a re-sync from conflicting with
            // itself.
            if (other.id.equals(deployment.id)) continue;
            // Deployments on other infrastructures may reuse the same id, since only ids on one
            // infrastructure would collide in URLs.
            if (!other.infraId.equals(deployment.infraId)) continue;
            String otherDeployedServiceId = StringUtils.isBlank(other.deployedServiceId) ? other.publishedServiceId : other.deployedServiceId;
            if (thisOneDeployedService.equals(otherDeployedServiceId)) conflicting.add(other.id);
        }
        // All conflicting ids are gathered first, so one error names every clashing deployment,
        // joined with commas.
        if (conflicting.size() > 0) {
            throw new CodedException(DeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_CONFLICTING_SERVICE,
                    "The following deployment(s) on the same infrastructure are deployed with " +
                            "the same service identifier (" + thisOneDeployedService + "): " +
                            StringUtils.join(conflicting, ",") + "." +
                            " Deployment cannot continue as this would lead to URL conflicts." +
                            " Select a 'deployed service identifier' for this deployment or any of the above-mentioned deployments"
            );
        }
    }

    /**
     * Builds the light status from the enriched basic info, the infra and service info and the
     * package list. It then fills the effective authorization from the deployment's own auth mode,
     * and finally fills a separate inherited block taken from the last package. runTestQueries_NT
     * relies on authMethod and apiKeys set here to choose how to call the endpoint.
     */
    @Override
    public AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus getDeploymentLightStatus_NT(
            AbstractAPIServiceDeployment deployment, AbstractInfraBasicInfo infraBasicInfo, PublishedAPIServiceBasicInfo serviceBasicInfo, List<PublishedPackageInfo> packageInfoList) throws IOException {
        try (Transaction t = transactionService.beginRead()) {

            APIServiceDeploymentLightStatus lightStatus
                    = new APIServiceDeploymentLightStatus(getDeploymentBasicInfoWithEnrichedDisplayNames(deployment), infraBasicInfo, packageInfoList, serviceBasicInfo);

            // Each auth mode writes authMethod and, where relevant, the keys or OAuth2 settings.
            // In INHERIT_DEV these come from the last package rather than from the deployment.
            switch (deployment.auth.authMode) {

                case PUBLIC:
                    lightStatus.authMethod = LambdaAuthMethod.PUBLIC;
                    break;
                case API_KEYS:
                    // Only the key and label of each configured API key are copied into the status
                    // summary.
                    for (APIKeyBase kb : deployment.auth.apiKeys) {
                        APIServiceDeploymentLightStatus.APIKeyBasicInfo akbi = new APIServiceDeploymentLightStatus.APIKeyBasicInfo();
                        akbi.key = kb.key;
                        akbi.label = kb.label;
                        lightStatus.apiKeys.add(akbi);
                    }
                    lightStatus.authMethod = LambdaAuthMethod.API_KEYS;
                    break;
                case OAUTH2:
                    lightStatus.oauth2Config =  deployment.auth.oauth2Config;
                    lightStatus.authMethod = LambdaAuthMethod.OAUTH2;
                    break;
                case INHERIT_DEV:
                    // The last entry of the package list is cast to
                    // PublishedApiServicePackageInfo, so the list is expected to hold only API
                    // service package infos.
                    if (lightStatus.packages.size() > 0) {
                        PublishedApiServicePackageInfo packageInfo = (PublishedApiServicePackageInfo) lightStatus.packages.get(lightStatus.packages.size() - 1);
                        lightStatus.authMethod = packageInfo.authMethod;
                        lightStatus.apiKeys = packageInfo.apiKeys;
                        lightStatus.oauth2Config = packageInfo.oauth2Config;
                    } else {
                        // TOTHINK what do we do when we inherit dev and have no package ?
                        lightStatus.authMethod = LambdaAuthMethod.PUBLIC;
                    }
                    break;
            }

            // The inherited block is filled from the last package, whatever the deployment's own
            // auth mode is. With no package it stays empty.
            lightStatus.authorizationInherited = new APIServiceDeploymentLightStatusInherited();
            // This uses the same last-package rule as INHERIT_DEV. For a deployment in INHERIT_DEV
            // mode, the effective and inherited blocks therefore end up with the same values.
            if (lightStatus.packages.size() > 0) {
                PublishedApiServicePackageInfo packageInfo
                        = (PublishedApiServicePackageInfo)lightStatus.packages.get(lightStatus.packages.size()-1);
                lightStatus.authorizationInherited.authMethod = packageInfo.authMethod;
                lightStatus.authorizationInherited.apiKeys = packageInfo.apiKeys;
                lightStatus.authorizationInherited.oauth2Config = packageInfo.oauth2Config;
            }

            return lightStatus;
        }
    }

    /**
     * Loads the deployment and infrastructure and checks read permissions inside a read
     * transaction. After the transaction closes, it asks a per-type manager for the heavy status.
     * withTestQueries is passed straight to the manager. A deployment that is neither K8S nor
     * static reaches the Error branch.
     */
    public APIServiceDeploymentHeavyStatus getHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String deploymentId,
                                                                                       boolean withTestQueries) throws Exception {
        AbstractDeployment deployment = null;
        AbstractDeploymentInfra infra = null;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (AbstractDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            // The permission check runs while the transaction is open, before any manager is
            // built, so an unauthorized caller never reaches the status call.
            checkReadPermissions(infra, item, authCtx);
        }

        if (deployment instanceof K8SDeployment) {
            SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager((K8SDeployment) deployment, (K8SDeploymentInfra)infra);
            return skdm.getStatus_NT(authCtx, withTestQueries);
        } else if (deployment instanceof StaticDeployment) {
            SingleStaticDeploymentManager ssdm = new SingleStaticDeploymentManager((StaticDeployment) deployment, (StaticDeploymentInfra)infra);
            return ssdm.getStatus_NT(authCtx, withTestQueries);
        } else {
            throw new Error("unreachable");
        }
    }


    /**
     * Checks and starts the preparation step of a two-step static sync. Loading, the deploy
     * permission check and the service id conflict check happen inside the read transaction. The
     * generations mapping and governance checks happen outside it. The returned FutureResponse
     * tracks the asynchronous preparation. The cast fails with ClassCastException when the
     * deployment is not a StaticDeployment.
     */
    public FutureResponse<?> prepareSyncStatic_NT_Check(AuthCtx authCtx,
                                                                    String deploymentId) throws Exception {
        StaticDeployment deployment = null;
        StaticDeploymentInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (StaticDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            infra = (StaticDeploymentInfra)getInfrasDAO().getMandatory(deployment.infraId);
            // The infrastructure's basic info is fetched here, inside the transaction, so it can
            // be reused after the transaction closes by the governance check.
            infraBasicInfo
                    = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            checkDeployPermissions(infra, svc, authCtx);

            checkStaticDeploymentServiceIdConflict(deployment);
        }
        // The mapping is checked before doGovernanceCheck_NT because that method reads every
        // mapping entry to list the generations to check.
        GenerationsMapping gm = deployment.generationsMapping;
        checkGenerationsMappingCorrectlySet(gm);
        doGovernanceCheck_NT(infraBasicInfo, deployment);

        SingleStaticDeploymentManager skdm = new SingleStaticDeploymentManager(deployment, infra);
        return skdm.startPrepareSync_NT(authCtx);
    }

    /**
     * Runs the same checks in the same order as prepareSyncStatic_NT_Check, then starts the
     * execution step. forceRefresh is passed unchanged to the static manager.
     */
    public FutureResponse<?> executeSyncStatic_NT_Check(AuthCtx authCtx,
                                                                    String deploymentId,
                                                                    boolean forceRefresh) throws Exception {
        StaticDeployment deployment = null;
        StaticDeploymentInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (StaticDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            infra = (StaticDeploymentInfra)getInfrasDAO().getMandatory(deployment.infraId);
            infraBasicInfo
                    = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            checkDeployPermissions(infra, svc, authCtx);

            checkStaticDeploymentServiceIdConflict(deployment);
        }
        GenerationsMapping gm = deployment.generationsMapping;
        checkGenerationsMappingCorrectlySet(gm);
        doGovernanceCheck_NT(infraBasicInfo, deployment);
        SingleStaticDeploymentManager skdm = new SingleStaticDeploymentManager(deployment, infra);
        return skdm.startExecuteSync_NT(authCtx, forceRefresh);
    }

    /**
     * Starts a Kubernetes sync after loading, deploy permission and governance checks. Unlike the
     * static paths, it runs no service id conflict check and no explicit generations mapping
     * check.
     */
    public FutureResponse<?> executeSyncK8S_NT_Check(AuthCtx authCtx,
                                                                 String deploymentId) throws Exception {
        K8SDeployment deployment = null;
        K8SDeploymentInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (K8SDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = (K8SDeploymentInfra)getInfrasDAO().getMandatory(deployment.infraId);
            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
            checkDeployPermissions(infra, svc, authCtx);
        }
        doGovernanceCheck_NT(infraBasicInfo, deployment);
        SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager(deployment, infra);
        return skdm.startExecuteSync(authCtx);
    }


    /**
     * Defaults the one-step sync to the LIGHT static update mode; K8S deployments ignore the mode.
     */
    @Override
    public FutureResponse<?> executeOneStepSync_NT_Check(AuthCtx authCtx,
                                                         String deploymentId) throws Exception {
        return executeOneStepSync_NT_Check(authCtx, deploymentId, SingleStaticDeploymentManager.StaticDeploymentUpdateMode.LIGHT);
    }

    /**
     * Turns the published packages into governance identifiers and asks the governance integration
     * for their status. Every package must be the API service identification type, otherwise an
     * AssertionError is thrown. When no identifiers result, an empty status list is returned
     * without calling governIntegrationService.
     */
    @Override
    protected DSSItemGovernanceStatusList getGovernanceStatus_NT(List<AbstractPublishedPackageInfoForGovernIdentification> publishedPackages) throws IOException, CodedException {
        DSSItemIdentifierList dssItemIdentifierList = new DSSItemIdentifierList();

        for (AbstractPublishedPackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            if (!(publishedPackage instanceof PublishedApiServicePackageInfoForGovernIdentification)) {
                throw new AssertionError("Error: trying to publish something else than a "
                        + PublishedApiServicePackageInfoForGovernIdentification.class.getName() + " with "
                        + getClass().getName());
            }

            PublishedApiServicePackageInfoForGovernIdentification publishedApiPackage =
                    (PublishedApiServicePackageInfoForGovernIdentification)publishedPackage;
            // Each package can add several identifiers, built from its saved model versions, so
            // the list can be longer than the package list.
            dssItemIdentifierList.dssItemItentifiers.addAll(GovernIntegrationService.buildDSSSavedModelVersionIdentifierList(publishedApiPackage));
        }

        if (dssItemIdentifierList.dssItemItentifiers.isEmpty()) {
            return new DSSItemGovernanceStatusList();
        }
        return governIntegrationService.getDSSItemsGovernanceStatus(dssItemIdentifierList);
    }

    /**
     * Collects the generation of each mapping entry as the version ids to check. Example: entries
     * for generations g1 and g2 give the list [g1, g2]. These are passed with the published item
     * id to the parent's governance check.
     */
    public void doGovernanceCheck_NT(AbstractInfraBasicInfo infraBasicInfo, AbstractAPIServiceDeployment deployment)
            throws IOException, CodedException, UnauthorizedException {
        List<String> versionIds = new ArrayList<>();
        for (GenerationsMapping.MappingEntry mappingEntry : deployment.generationsMapping.getEntries()) {
            versionIds.add(mappingEntry.generation);
        }
        doGovernanceCheck_NT(infraBasicInfo, deployment.getPublishedItemId(), versionIds);
    }

    /**
     * Checks deploy permission on the published service and then on the infrastructure, each with
     * its own message, and runs the governance check. It then starts a single-step sync through
     * the per-type manager. updateMode reaches only the static manager.
     */
    public FutureResponse<?> executeOneStepSync_NT_Check(AuthCtx authCtx,
                                                                     String deploymentId,
                                                                     SingleStaticDeploymentManager.StaticDeploymentUpdateMode updateMode) throws Exception {

        AbstractAPIServiceDeployment deployment;
        AbstractDeploymentInfra infra;
        AbstractInfraBasicInfo infraBasicInfo;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            if (!AbstractPublishedItemsService.hasDeployPermission(svc, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "deployment-action-denied");
            }
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            if (!AbstractInfrasService.hasDeployPermission(infra, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "deployment-action-denied");
            }

            infraBasicInfo = infrasService.getLightStatusUnsafe_Check(deployment.infraId, authCtx).infraBasicInfo;
        }
        doGovernanceCheck_NT(infraBasicInfo, deployment);

        if (deployment instanceof K8SDeployment) {
            SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager((K8SDeployment)deployment, (K8SDeploymentInfra)infra);
            return skdm.startExecuteSync(authCtx);
        } else if (deployment instanceof StaticDeployment) {
            // The conflict check reads all deployments through listUnsafe, so it needs its own
            // read transaction here; the first transaction has already closed.
            try (Transaction t = transactionService.beginRead()) {
                checkStaticDeploymentServiceIdConflict(deployment);
            }
            SingleStaticDeploymentManager skdm = new SingleStaticDeploymentManager((StaticDeployment) deployment, (StaticDeploymentInfra)infra);
            return skdm.startSingleStepSync_NT(authCtx, updateMode);
        } else {
            throw new Error("unreachable");
        }
    }

    /**
     * Runs test queries against one endpoint of a live deployment. It checks read permissions,
     * builds the light status to learn the auth method and deployed service id, and fetches the
     * heavy status with test queries to learn the endpoints and public URLs. It then finds the
     * endpoint whose id matches endpointId. PUBLIC uses an empty key, API_KEYS uses the first key,
     * and OAUTH2 is refused. An unknown endpoint id ends in IllegalArgumentException.
     */
    public LambdaTestAPIClient.TestResponses runTestQueries_NT_Check(String deploymentId,
                                                                                                    String endpointId,
                                                                                                    AuthCtx authCtx,
                                                                                                    List<TestQuery> testQueries,
                                                                                                    Map<String, TestQuery> additionalTestQueries)
            throws Exception {
        AbstractAPIServiceDeployment deployment;
        PublishedItem svc;
        AbstractDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.publishedServiceId);
            if (!AbstractPublishedItemsService.hasReadPermission(svc, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
            }
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            if (!AbstractInfrasService.hasReadPermission(infra, authCtx)) {
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
            }
        }

        // Basic infos are computed outside the transaction from the objects already loaded, and
        // are only needed to build the light status below.
        AbstractInfraBasicInfo infraBasicInfo = AbstractInfrasService.basicInfoUnsafe(infra);
        PublishedAPIServiceBasicInfo publishedAPIServiceBasicInfo = getPublishedItemsService().basicInfoUnsafe(svc);

        List<PublishedPackageInfo> publishedPackageInfoList
                = getPublishedItemsService().listPublishedPackages_Check_NT(deployment.getPublishedItemId(), authCtx);

        APIServiceDeploymentLightStatus lightStatus
                = getDeploymentLightStatus_NT(deployment, infraBasicInfo, publishedAPIServiceBasicInfo, publishedPackageInfoList);

        // This id is passed as serviceId to LambdaTestAPIClient.runQueries.
        String deployedServiceId = lightStatus.deploymentBasicInfo.getDeployedItemId();
        // Get the heavy status
        APIServiceDeploymentHeavyStatus heavyStatus = getHeavyStatusUnsafe_NT_Check(authCtx, deploymentId, true);
        for (APIServiceDeploymentHeavyStatus.EndpointSummary endpoint : heavyStatus.endpoints) {
            if (endpoint.id.equals(endpointId)) {
                TestQuery additionalQuery = null;
                // additionalTestQueries is optional and keyed by endpoint id; an absent map or a
                // missing key both leave the extra query null.
                if (additionalTestQueries != null) {
                    additionalQuery = additionalTestQueries.get(endpoint.id);
                }
                List<String> urls = heavyStatus.getPublicURLs();
                switch (lightStatus.authMethod) {
                    case PUBLIC:
                        return runTestQueries_NT(urls, deployedServiceId, endpoint, "", testQueries, additionalQuery);
                    case API_KEYS:
                        // With API key auth but an empty key list, there is no key to send, so the
                        // test is refused before any HTTP call.
                        if (lightStatus.apiKeys.size() == 0) {
                            throw new IllegalArgumentException("Security is enabled, but no API key is available");
                        }
                        return runTestQueries_NT(urls, deployedServiceId, endpoint, lightStatus.apiKeys.get(0).key, testQueries, additionalQuery);
                    case OAUTH2:
                        throw new IllegalStateException("Testing endpoints in OAuth2 context is not available.");
                }
            }
        }
        throw new IllegalArgumentException("Endpoint " + endpointId + " not found in deployment " + deploymentId);
    }

    /**
     * Tries the test queries on the deployment's API node URLs until one answers. Duplicate URLs
     * are removed through a HashSet, so each distinct URL is tried at most once, in no fixed
     * order. remainingAttempts starts at min(3, distinct URLs) and drops on each IOException. When
     * it reaches zero, every query is reported as failed with the last exception. Example: 2
     * distinct URLs that both fail give 2, then 1, then 0, so allErrors is returned. Exceptions
     * other than IOException propagate at once.
     */
    private LambdaTestAPIClient.TestResponses runTestQueries_NT(List<String> urls, String serviceId,
                                                                                               APIServiceDeploymentHeavyStatus.EndpointSummary endpoint,
                                                                                               String apiKey,
                                                                                               List<TestQuery> testQueries,
                                                                                               TestQuery additionalQuery) {
        // Lists.newArrayList builds a new list, so appending the additional query leaves the
        // caller's testQueries list unchanged.
        ArrayList<TestQuery> allQueries = Lists.newArrayList(testQueries);
        if (additionalQuery != null) {
            allQueries.add(additionalQuery);
        }
        if (urls == null || urls.isEmpty()) {
            throw new IllegalArgumentException("No URLs for API deployment");
        }
        Set<String> candidates = Sets.newHashSet(urls);
        // Because the count never exceeds the number of candidates, the loop always returns,
        // through a success or through allErrors, before running out of URLs.
        int remainingAttempts = Math.min(MAX_ATTEMPTS, candidates.size());
        for (String url : candidates) {
            try {
                return LambdaTestAPIClient.runQueries(url, apiKey, serviceId, endpoint, allQueries, false);
            } catch (IOException ex) {
                getLogger().warn("Test queries failed on API node " + url, ex);
                remainingAttempts--;
                if (remainingAttempts == 0) {
                    return LambdaTestAPIClient.TestResponses.allErrors(allQueries.size(), ex);
                }
            }
        }

        throw new Error("Unreachable");
    }

    /**
     * Rejects a save that changes the infrastructure or the published service id; both are fixed
     * once the deployment exists.
     */
    @Override
    void verifyImmutableFieldsAreNotChanging(AbstractAPIServiceDeployment dOld, AbstractAPIServiceDeployment dNew) {
        verifyField(dOld.infraId, dNew.infraId, "infrastructure");
        verifyField(dOld.publishedServiceId, dNew.publishedServiceId, "published service id");

    }

    /**
     * Validates the generations mapping on every save. The assert only runs when JVM assertions
     * are enabled.
     */
    @Override
    void additionalSaveSteps(AbstractAPIServiceDeployment deployment) {
        GenerationsMapping generationsMapping = deployment.generationsMapping;
        assert generationsMapping != null;
        generationsMapping.validate();
    }

    @Override
    protected String getPublishedItemType() {
        return "model version";
    }

    /**
     * Runs the shared checks before creating or copying a deployment and returns the target
     * infrastructure so the caller can choose the deployment class. The license limit applies only
     * when it is set and non-negative, and counts existing deployments. Example: a limit of 2 with
     * 2 deployments already stored is refused, and a limit of 0 refuses every creation. Id
     * validity, existence of the service and infra, and deploy permissions are checked next.
     */
    private AbstractDeploymentInfra prepareCreation_Check(AuthCtx authCtx,
                                                                   String deploymentId,
                                                                   String publishedServiceId,
                                                                   String infraId) throws IOException, UnauthorizedException, LicenseRestrictionException {
        Integer maxApiDeploymentsAllowed = licenseEnforcementService.getFeaturesStatus().deployerMaxAPIDeployments;
        if (maxApiDeploymentsAllowed != null && maxApiDeploymentsAllowed >= 0) {
            if (deploymentsDAO.listUnsafe().size() >= maxApiDeploymentsAllowed) {
                throw new LicenseRestrictionException(String.format("Your license is limited to %d API deployment(s)", maxApiDeploymentsAllowed));
            }
        }
        checkIdValidity(deploymentId, publishedServiceId, infraId);
        PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(publishedServiceId);
        AbstractDeploymentInfra infra = (AbstractDeploymentInfra)getInfrasDAO().getMandatoryUnsafe(infraId);
        checkDeployPermissions(infra, item, authCtx);
        return infra;
    }


   public String copy_Check(AuthCtx authCtx,
                                             String oldDeploymentId,
                                             String newDeploymentId,
                                             String newInfraId) throws UnauthorizedException, IOException, LicenseRestrictionException {
       // The source deployment only supplies its settings and published item id; the copy targets
       // newInfraId.
       AbstractAPIServiceDeployment oldDeployment = getDeploymentDAO().getMandatoryUnsafe(oldDeploymentId);
       AbstractDeploymentInfra infra = prepareCreation_Check(authCtx, newDeploymentId, oldDeployment.getPublishedItemId(), newInfraId);
       VersionTag creationTag = new VersionTag(authCtx.getIdentifier());

       AbstractAPIServiceDeployment deployment;
       // The copy's class follows the new infrastructure, not the source deployment, so a static
       // deployment copied onto a K8S infrastructure becomes a K8SDeployment built from the static
       // one.
       if (infra instanceof StaticDeploymentInfra) {
           deployment = new StaticDeployment(oldDeployment, newDeploymentId, newInfraId, true, creationTag);
       } else if (infra instanceof K8SDeploymentInfra) {
           deployment = new K8SDeployment(oldDeployment, newDeploymentId, newInfraId, true, creationTag);
       } else {
           throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
       }

       // finalizeCreation, from the parent, stores the new deployment; the created event is queued
       // after it.
       finalizeCreation(deployment);
        publishDeploymentCopiedEventAfterTransaction(deployment.id);


        return deployment.id;
    }

    /**
     * Creates a deployment of the published service at the given version. Its class is chosen from
     * the infrastructure type returned by prepareCreation_Check. Any other infra type is rejected
     * with its JSON type in the message.
     */
    public String create_Check(AuthCtx authCtx,
                                             String deploymentId,
                                             String publishedServiceId,
                                             String infraId,
                                             String version) throws UnauthorizedException, IOException, LicenseRestrictionException {
        AbstractDeploymentInfra infra = prepareCreation_Check(authCtx, deploymentId, publishedServiceId, infraId);

        VersionTag creationTag = new VersionTag(authCtx.getIdentifier());
        AbstractAPIServiceDeployment deployment;
        if (infra instanceof StaticDeploymentInfra) {
            deployment = new StaticDeployment(deploymentId, infra.id, publishedServiceId, version, true, creationTag);
        } else if (infra instanceof K8SDeploymentInfra) {
            deployment = new K8SDeployment(deploymentId, infra.id, publishedServiceId, version, true, creationTag);
        } else {
            throw new IllegalArgumentException("Invalid infra type: " + JSON.getType(infra));
        }

        finalizeCreation(deployment);
        pubSub.publishAfterTransaction(new APIDeployerDeploymentCreatedEvent(deployment.id));
        return deployment.id;
    }

    /**
     * Selects the Graphite target expression built in streamChartData_NT_Check: request rate
     * summed over the whole service or one endpoint, or p95 total processing time per node for one
     * endpoint.
     */
    public static enum CarbonAPIChartType {
        OVERALL_QPS_COMBINED, ENDPOINT_QPS_COMBINED, ENDPOINT_TIMING_SPLIT
    }

    /**
     * Mapped to CarbonAPI "from" values -1h, -6h and -1d when the render URL is built.
     */
    public static enum CarbonAPITimeRange {
        ONE_HOUR, SIX_HOURS, ONE_DAY
    }

    // Queries the infrastructure's CarbonAPI server and copies the chart data into the servlet response
    public void streamChartData_NT_Check(HttpServletResponse resp,
                                         AuthCtx authCtx, String deploymentId, @Nullable String endpointId, CarbonAPITimeRange timeRange, CarbonAPIChartType chartType, String format) throws UnsupportedOperationException, IOException, UnauthorizedException, URISyntaxException {


        // Loads the deployment, item and infra and checks read permission in a read transaction;
        // the rest of the method works only on these loaded objects.
        AbstractAPIServiceDeployment deployment;
        AbstractDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) getDeploymentDAO().getMandatoryUnsafe(deploymentId);
            PublishedItem item = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            infra = getInfrasDAO().getMandatory(deployment.infraId);
            checkReadPermissions(infra, item, authCtx);
        }

        String carbonAPIURL = null;
        String metricToQuery = null;

        // Metric paths use the effective service id, with the same blank-deployed-id fallback as
        // the conflict check.
        String actualDeployedItem = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;


        // Static infrastructures get one metric path per API node, each under that node's
        // graphitePrefix. Rate charts wrap the paths in sum() to give a single combined series.
        // The timing chart lists them in braces so each node stays a separate series. Example:
        // nodes p1 and p2 with OVERALL_QPS_COMBINED give
        // sum(p1.apinodeserver.dku.lambda.service.svc.*.requests.m1_rate,p2.apinodeserver.dku.lambda.service.svc.*.requests.m1_rate).
        if (deployment instanceof StaticDeployment) {
            StaticDeploymentInfra si = (StaticDeploymentInfra) infra;
            carbonAPIURL = si.carbonAPISettings.carbonAPIURL;
            if (StringUtils.isBlank(carbonAPIURL)) {
                throw ErrorContext.iae("Charts engine not enabled for this deployment infrastructure. Please enter a CarbonAPI server address");
            }
            List<String> metrics = new ArrayList<>();
            switch (chartType) {
                case ENDPOINT_QPS_COMBINED:
                    for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        //Metrics path pattern is apinodeserver.dku.lambda.service.[deployedServiceId].[endpointId].requests.m1_rate
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".requests.m1_rate");
                    }
                    metricToQuery = "sum(" + StringUtils.join(metrics, ",") + ")";
                    break;
                case ENDPOINT_TIMING_SPLIT:
                    for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        //Metrics path pattern is apinodeserver.dku.lambda.service.[deployedServiceId].[endpointId].[metricName].[metricType]
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".totalProcessing.p95");
                    }
                    metricToQuery = "{" + StringUtils.join(metrics, ",") + "}";
                    break;
                case OVERALL_QPS_COMBINED:
                    for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                        //Metrics path pattern is apinodeserver.dku.lambda.service.[deployedServiceId].*.requests.m1_rate
                        metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." + actualDeployedItem + ".*.requests.m1_rate");
                    }
                    metricToQuery = "sum(" + StringUtils.join(metrics, ",") + ")";
                    break;
            }
        }
        // Kubernetes metrics sit under the common carbon prefix and the deployment id, with a
        // wildcard segment between the deployment id and apinodeserver. One path therefore covers
        // every match. Rate charts sum the matches, while the timing chart leaves them as separate
        // series.
        if (deployment instanceof K8SDeployment) {
            K8SDeploymentInfra k8si = (K8SDeploymentInfra) infra;
            carbonAPIURL = k8si.carbonAPISettings.carbonAPIURL;
            if (StringUtils.isBlank(carbonAPIURL)) {
                throw ErrorContext.iae("Charts engine not enabled for this deployment infrastructure. Please enter a CarbonAPI server address");
            }
            //Metrics path pattern is [graphiteCarbonPrefix].deployments.[deploymentId].*.apinodeserver.dku.lambda.service.[deployedServiceId].[endpointId].requests.m1_rate
            String graphiteBase = k8si.graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + deployment.id;
             switch (chartType) {
                case ENDPOINT_QPS_COMBINED:
                    metricToQuery = "sum(" + graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".requests.m1_rate)";
                    break;
                case ENDPOINT_TIMING_SPLIT:
                    metricToQuery = "" + graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + "." + endpointId + ".totalProcessing.p95";
                    break;
                case OVERALL_QPS_COMBINED:
                    metricToQuery = "sum(" + graphiteBase + ".*.apinodeserver.dku.lambda.service." + actualDeployedItem + ".*.requests.m1_rate)";
                    break;
            }
        }


        // URIBuilder encodes the target expression, so the parentheses, braces, commas and
        // wildcards in it survive as one query parameter.
        URIBuilder builder = new URIBuilder(carbonAPIURL + "/render");
        builder.addParameter("target", metricToQuery);
        switch (timeRange) {
            case ONE_DAY:
                builder.addParameter("from", "-1d");
                break;
            case ONE_HOUR:
                builder.addParameter("from", "-1h");
                break;
            case SIX_HOURS:
                builder.addParameter("from", "-6h");
                break;
        }
        // PNG requests get fixed rendering options for width, legend, fill and colour. JSON
        // requests only set the format. Any other format fails before an HTTP request is made.
        if ("png".equals(format)) {
            builder.addParameter("format", "png");
            builder.addParameter("width", "800");
            builder.addParameter("hideLegend", "true");
            builder.addParameter("areaMode", "all");
            builder.addParameter("areaAlpha", "0.3");
            builder.addParameter("colorList", "2AB1AC");
        }else if ("json".equals(format)) {
            builder.addParameter("format", "json");
        }else {
            throw ErrorContext.iaef("Unknown chart format: %s", format);
        }

        getLogger().info("Query URL " + builder.build());
        HttpGet get = new HttpGet(builder.build());
        // Both timeouts come from configuration and default to 0, which Apache HttpClient treats
        // as no timeout.
        int carbonApiConnectTimeout = ApplicationConfigurator.getParams().getIntParam("dku.deployer.carbonApiConnectTimeout", 0);
        int carbonApiSocketTimeout = ApplicationConfigurator.getParams().getIntParam("dku.deployer.carbonApiSocketTimeout", 0);
        RequestConfig config = RequestConfig.custom().setConnectTimeout(carbonApiConnectTimeout).setSocketTimeout(carbonApiSocketTimeout).build();
        try(CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(config).build()) {
            CloseableHttpResponse httpResp = client.execute(get);
            // A non-200 answer raises an error carrying the status code before anything is written
            // to the servlet response.
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                throw ErrorContext.iaef("HTTP RET %s", httpResp.getStatusLine().getStatusCode());
            }
            // Only PNG output gets an explicit Content-Type header here; JSON output is copied
            // without one.
            if ("png".equals(format)) {
                resp.addHeader("Content-Type", "image/png");
            }
            // copyLarge streams the CarbonAPI body straight into the servlet output instead of
            // loading it into memory first.
            IOUtils.copyLarge(httpResp.getEntity().getContent(), resp.getOutputStream());

        }
    }

    /**
     * Shared by the diagnosis entry points. It rejects deployments that are not on K8S and checks
     * deploy permissions inside a read transaction. It returns a manager that the caller uses
     * after the transaction has closed.
     */
    private SingleK8SDeploymentManager getSingleK8SDeploymentManagerAndCheck_NT(AuthCtx authCtx, String deploymentId) throws Exception {
        try (Transaction t = transactionService.beginRead()) {
            AbstractAPIServiceDeployment untypedDeployment = (AbstractAPIServiceDeployment) deploymentsDAO.getMandatoryUnsafe(deploymentId);
            if (! (untypedDeployment instanceof K8SDeployment)) {
                throw new IllegalArgumentException("Deployment " + deploymentId + " is not running on K8S");
            }
            K8SDeployment deployment = (K8SDeployment)untypedDeployment;

            PublishedItem svc = getPublishedItemsDAO().getMandatoryUnsafe(deployment.getPublishedItemId());
            K8SDeploymentInfra infra = (K8SDeploymentInfra)getInfrasDAO().getMandatory(deployment.infraId);
            checkDeployPermissions(infra, svc, authCtx);
            return new SingleK8SDeploymentManager(deployment, infra);
        }
    }

    /**
     * Starts an asynchronous diagnosis run; the returned FutureResponse tracks it.
     */
    public FutureResponse<?> startDiagnosisK8S_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        return getSingleK8SDeploymentManagerAndCheck_NT(authCtx, deploymentId).startDiagnosis(authCtx);
    }

    /**
     * Fetches the named diagnosis result; the manager writes it into resp.
     */
    public void getDiagnosisK8S_NT_Check(AuthCtx authCtx, HttpServletResponse resp, String deploymentId, String diagnosticName) throws Exception {
        getSingleK8SDeploymentManagerAndCheck_NT(authCtx, deploymentId).getDiagnosis(authCtx, resp, diagnosticName);
    }


    @Override
    protected DKULogger getLogger() {
        // All logging from this service goes to the "dku.api-deployments.service" logger,
        // including the test query failure warnings and the chart query URLs.
        return DKULogger.getLogger("dku.api-deployments.service");
    }
}
