/*
 * Keeps the catalog of API deployments, each tied to one published API service and one deployment
 * infrastructure, and guards every operation with permission checks on both. Read paths use read
 * permission and write or sync paths use deploy permission, with the service usually checked
 * before the infra. Records are loaded through the DAOs, and status, sync and test work is handed
 * to a per-type manager for K8S or static deployments, chosen from the deployment type. The static
 * set BaseDeploymentManager.neverEverDeployed is shared state: create and copy add new ids to it
 * and the light status reads it. Methods that open their own read transactions do it only around
 * the DAO lookups and checks, then build status, run syncs, call API nodes or query the chart
 * server after that transaction has closed.
 */
package com.daltetra.dip.apideployer.deployments;

import com.daltetra.common.server.APIKeyBase;
import com.daltetra.dip.apideployer.APIDeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.APIInfraBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentLightStatus;
import com.daltetra.dip.apideployer.datamodel.actual.PublishedPackageInfo;
import com.daltetra.dip.apideployer.datamodel.config.Deployment;
import com.daltetra.dip.apideployer.datamodel.config.DeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeployment;
import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.PublishedAPIService;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeployment;
import com.daltetra.dip.apideployer.datamodel.config.StaticDeploymentInfra;
import com.daltetra.dip.apideployer.infra.DeploymentInfrasDAO;
import com.daltetra.dip.apideployer.infra.InfrasService;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesDAO;
import com.daltetra.dip.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.CloseableHttpResponse;
import com.daltetra.dss.shadelib.org.apache.http.client.methods.HttpGet;
import com.daltetra.dss.shadelib.org.apache.http.client.utils.URIBuilder;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.CloseableHttpClient;
import com.daltetra.dss.shadelib.org.apache.http.impl.client.HttpClients;
import com.daltetra.lambda.client.LambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.studioconfig.TestQuery;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton that combines the deployment, published service and infrastructure DAOs, so any
 * method may read all three stores for one request.
 */
@Service
public class DeploymentsService {
    @Autowired private DeploymentsDAO deploymentsDAO;
    @Autowired private PublishedAPIServicesDAO publishedAPIServicesDAO;
    @Autowired private DeploymentInfrasDAO deploymentInfrasDAO;
    @Autowired private PublishedAPIServicesService publishedAPIServicesService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    
    /**
     * Fills the two display-name fields of the given object in place, from the last author of its
     * creation tag and of its version tag. A field stays as it was when its tag is null, when the
     * author is blank, or when usersService returns no user.
     */
    public void enrichDisplayNames(DeploymentBasicInfo depl) throws IOException {
        if (depl.creationTag != null && StringUtils.isNotBlank(depl.creationTag.getLastAuthor())) {
            PublicUser pu = usersService.getPublicUser(depl.creationTag.getLastAuthor());
            if (pu != null) {
                depl.createdByDisplayName = pu.displayName;
            }
        }
        if (depl.versionTag != null && StringUtils.isNotBlank(depl.versionTag.getLastAuthor())) {
            PublicUser pu = usersService.getPublicUser(depl.versionTag.getLastAuthor());
            if (pu != null) {
                depl.lastModifiedByDisplayName = pu.displayName;
            }
        }
    }

    /**
     * Gathers the union of the tags on every stored deployment, so a tag used by several
     * deployments appears once. No permission filtering is done and no transaction is opened here.
     */
    public Set<String> listTags() throws IOException {
        Set<String> tags = new HashSet<String>();
        for (Deployment depl : deploymentsDAO.listUnsafe()) {
            tags.addAll(depl.tags);
        }

        return tags;
    }
    
    /**
     * Loads all deployments in one read transaction, then resolves each one's service and infra
     * through short read transactions of their own. A deployment is returned only when the caller
     * can read both its service and its infra. Any exception while handling one deployment is
     * logged and only that deployment is dropped, so one broken reference cannot fail the whole
     * list.
     */
    public List<DeploymentLightStatus> listLightStatusUnsafe_NT_Check(AuthCtx authCtx) throws UnauthorizedException, IOException {
        List<DeploymentLightStatus> ret = new ArrayList<>();
        List<Deployment> allDeployments;
        try (Transaction t = transactionService.beginRead()) {
            allDeployments = deploymentsDAO.listUnsafe();
        }
        
        // Per-call caches, so each distinct service or infra id is fetched only once. For example,
        // five deployments on the same infra cause one infra lookup. infraInfoMap and infraMap are
        // always filled together, so a key in one is also in the other.
        Map<String, PublishedAPIService> svcMap = new HashMap<>();
        Map<String, APIInfraBasicInfo> infraInfoMap = new HashMap<>();
        Map<String, DeploymentInfra> infraMap = new HashMap<>();

        for (Deployment depl : allDeployments) {
            try {
            if (!svcMap.containsKey(depl.publishedServiceId)) {
                try (Transaction t = transactionService.beginRead()) {
                    PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
                    svcMap.put(depl.publishedServiceId, svc);
                }
            }
            // Only infraInfoMap is tested, which works because the next lines put the same key
            // into both infra maps.
            if (!infraInfoMap.containsKey(depl.infraId)) {
                try (Transaction t = transactionService.beginRead()) {
                    DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
                    infraInfoMap.put(depl.infraId, InfrasService.basicInfoUnsafe(infra));
                    infraMap.put(depl.infraId, infra);
                }
            }
            // Both lookups above succeed before this point, so these map reads return the objects
            // just cached for this deployment.
            if (PublishedAPIServicesService.hasReadPermission(svcMap.get(depl.publishedServiceId), authCtx)
                    && InfrasService.hasReadPermission(infraMap.get(depl.infraId), authCtx)) {
                DeploymentLightStatus ds = new DeploymentLightStatus();
                ds.deploymentBasicInfo = basicInfoUnsafe(depl);
                ds.infraBasicInfo = infraInfoMap.get(depl.infraId);
                ds.serviceBasicInfo = PublishedAPIServicesService.basicInfoUnsafe(svcMap.get(depl.publishedServiceId));
                // The package list is fetched again for every visible deployment, even when
                // several share one service, because this map cache does not cover it.
                ds.packages = publishedAPIServicesService.listPublishedPackages_NT(depl.publishedServiceId, authCtx);
                ret.add(ds);
            }
            } catch (Exception e) {
              logger.error("Failed to get deployment light status for " + depl.id, e);
            }
        }
                
        return ret;
    }

    /**
     * Returns true on the first deployment of the service whose generation mapping uses the given
     * generation id. Deployments without a mapping never match. Permissions are not considered.
     */
    public boolean hasDeploymentForServiceAndPackageVersion(String publishedServiceId, String generationId) throws IOException {
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            if(depl.publishedServiceId.equals(publishedServiceId) && depl.generationsMapping != null && depl.generationsMapping.isUsed(generationId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any deployment references the service. No permission filtering is
     * done.
     */
    public boolean hasDeploymentForService(String publishedServiceId) throws IOException {
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            if(depl.publishedServiceId.equals(publishedServiceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true as soon as any deployment is placed on the infra. No permission filtering is
     * done.
     */
    public boolean hasDeploymentForInfra(String infraId) throws IOException {
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            if(depl.infraId.equals(infraId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lists basic info for every deployment whose infra and service the caller can both read.
     * Unlike the light-status list, a failing lookup is not caught, so it ends the whole call.
     */
    public List<DeploymentBasicInfo> listBasicInfoUnsafe_Check(AuthCtx authCtx) throws IOException, UnauthorizedException {
        List<DeploymentBasicInfo> deployments = new ArrayList<DeploymentBasicInfo>();
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
            DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
            
            // Deployments the caller cannot see are skipped silently rather than raising
            // UnauthorizedException.
            if (!(InfrasService.hasReadPermission(infra, authCtx) && PublishedAPIServicesService.hasReadPermission(svc, authCtx)))
                continue;            
            
            deployments.add(basicInfoUnsafe(depl));
        }

        return deployments;
    }

    /**
     * Checks read permission on the service once. Without it, the result is an empty list rather
     * than an exception.
     */
    public List<DeploymentBasicInfo> listBasicInfoForServiceUnsafe_Check(String publishedServiceId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        List<DeploymentBasicInfo> deployments = new ArrayList<DeploymentBasicInfo>();
        
        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(publishedServiceId);
        if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
            return deployments;
        
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            // The infra is loaded for every deployment before the service id is compared,
            // including deployments of other services.
            DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
        
            // A deployment is kept only if it belongs to the requested service and its infra is
            // readable by the caller.
            if (depl.publishedServiceId.equals(publishedServiceId) && InfrasService.hasReadPermission(infra, authCtx)){
                deployments.add(basicInfoUnsafe(depl));
            }

        }

        return deployments;
    }

    /**
     * Lists deployments on one infra that the caller may see. Visibility here depends only on read
     * permission for each deployment's service, and the infra's own permission is not checked.
     */
    public List<DeploymentBasicInfo> listBasicInfoForInfraUnsafe_Check(String infraId, AuthCtx authCtx) throws IOException {
        List<DeploymentBasicInfo> deployments = new ArrayList<DeploymentBasicInfo>();
        // The return value is ignored, and the call is made only for its existence check on the
        // infra.
        deploymentInfrasDAO.getMandatoryUnsafe(infraId); // ensure exists
        
        for(Deployment depl : deploymentsDAO.listUnsafe()) {
            if(depl.infraId.equals(infraId)) {
                PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
                if (PublishedAPIServicesService.hasReadPermission(svc, authCtx))
                    deployments.add(basicInfoUnsafe(depl));
            }
        }

        return deployments;
    }

    /**
     * Loads the deployment, its infra and its service inside one read transaction, then requires
     * read permission on the service and then on the infra. Status assembly happens after the
     * transaction closes. The result adds the package list, the neverEverDeployed flag and the
     * access mode resolved from the deployment's auth settings.
     */
    public DeploymentLightStatus getLightStatusMandatoryUnsafe_NT_Check(String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        Deployment retrievedDepl;
        DeploymentInfra retrievedInfra;
        PublishedAPIService retrievedService;

        try (Transaction t = transactionService.beginRead()) {
            retrievedDepl = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            retrievedInfra = deploymentInfrasDAO.getMandatoryUnsafe(retrievedDepl.infraId);
            retrievedService = publishedAPIServicesDAO.getMandatoryUnsafe(retrievedDepl.publishedServiceId);
            
            if (!PublishedAPIServicesService.hasReadPermission(retrievedService, authCtx))
                throw new UnauthorizedException("Permission denied: unable to access this published API service", "mad-deployment-action-denied");
            if (!InfrasService.hasReadPermission(retrievedInfra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");
            
        }
        
        DeploymentLightStatus ls = new DeploymentLightStatus();
        ls.deploymentBasicInfo = basicInfoUnsafe(retrievedDepl);
        ls.infraBasicInfo = InfrasService.basicInfoUnsafe(retrievedInfra);
        ls.serviceBasicInfo = PublishedAPIServicesService.basicInfoUnsafe(retrievedService);
        ls.packages = publishedAPIServicesService.listPublishedPackages_NT(retrievedDepl.publishedServiceId, authCtx);
        // True for ids that create_Check or copy_Check added to the shared set.
        ls.neverEverDeployed = BaseDeploymentManager.neverEverDeployed.contains(deploymentId);

        // Turns the auth mode into publicAccess and apiKeys. PUBLIC leaves apiKeys untouched.
        // API_KEYS adds the key and label of each configured key.
        switch (retrievedDepl.auth.authMode) {
        case PUBLIC:
            ls.publicAccess = true;
            break;
        case API_KEYS:
            ls.publicAccess = false;
            for (APIKeyBase kb : retrievedDepl.auth.apiKeys) {
                DeploymentLightStatus.APIKeyBasicInfo akbi = new DeploymentLightStatus.APIKeyBasicInfo();
                akbi.key = kb.key;
                akbi.label = kb.label;
                ls.apiKeys.add(akbi);
            }
            break;
        // With packages [p1, p2], the settings of p2 are used, because it is last in the list.
        // ls.apiKeys is replaced by that package's own list object. With no packages at all,
        // access falls back to public with no keys added.
        case INHERIT_DEV:
            //  "inherit" takes the access settings of the last package
            if (ls.packages.size() > 0) {
                PublishedPackageInfo ppi = ls.packages.get(ls.packages.size() - 1);
                ls.publicAccess = ppi.publicAccess;
                ls.apiKeys = ppi.apiKeys;
            } else {
                ls.publicAccess = true;
                break;
            }
            break;
        }

        return ls;
    }    
    

    /**
     * Returns the full stored deployment after read checks on its service and then its infra. It
     * differs from getSettingsMandatory_Check only in loading the deployment with
     * getMandatoryUnsafe.
     */
    public Deployment getSettingsMandatoryUnsafe_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        Deployment depl = deploymentsDAO.getMandatoryUnsafe(id);
        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
        if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
        if (!InfrasService.hasReadPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unabled to deploy on this infra", "mad-deployment-action-denied");
        return depl;
    }

    /**
     * Same checks and result as getSettingsMandatoryUnsafe_Check, but the deployment is loaded
     * through deploymentsDAO.getMandatory.
     */
    public Deployment getSettingsMandatory_Check(String id, AuthCtx authCtx) throws UnauthorizedException, IOException {
        Deployment depl = deploymentsDAO.getMandatory(id);
        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
        if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
        if (!InfrasService.hasReadPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unabled to deploy on this infra", "mad-deployment-action-denied");
        return depl;
    }

    /**
     * Creates a new deployment from the settings of an existing one, on a possibly different
     * infra, and returns the new id. The checks run in order: id format, id not taken, old service
     * id present, new infra id present, deploy permission on the old service, deploy permission on
     * the new infra. The old deployment itself needs no permission check beyond these.
     */
    public String copy_Check(String oldDeploymentId, String newDeploymentId, String newInfraId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        Deployment oldDepl = deploymentsDAO.getMandatoryUnsafe(oldDeploymentId);
        
        checkIdValidity(newDeploymentId);
        if (deploymentsDAO.getOrNullUnsafe(newDeploymentId) != null) {
            throw ErrorContext.iaef("Deployment id already exists: %s", newDeploymentId);
        }
        if (StringUtils.isBlank(oldDepl.publishedServiceId)) {
            throw ErrorContext.iae("Published API service ID cannot be empty");
        }
        if (StringUtils.isBlank(newInfraId)) {
            throw ErrorContext.iae("Infra ID cannot be empty");
        }

        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(oldDepl.publishedServiceId);
        if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");

        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(newInfraId);
        if (!InfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");

        // The concrete class and type come from the target infra, not from the old deployment.
        // Copying a static deployment onto a K8S infra gives a K8SDeployment, and any infra type
        // other than K8S gives a StaticDeployment.
        Deployment depl = (infra.type == DeploymentInfra.DeploymentInfraType.K8S) ? new K8SDeployment() : new StaticDeployment();
        depl.type = (infra.type == DeploymentInfra.DeploymentInfraType.K8S) ? Deployment.DeploymentType.K8S : Deployment.DeploymentType.STATIC;
        depl.id = newDeploymentId;
        depl.publishedServiceId = svc.id;
        depl.infraId = infra.id;
        // A copy always starts enabled, whatever the old deployment's state.
        depl.enabled = true;
        // The caller's identifier makes the creation tag. The version tag is the same object, so a
        // new record starts with both equal.
        depl.creationTag = new VersionTag(authCtx.getIdentifier());
        depl.versionTag = depl.creationTag;
        
        // copy settings
        depl.generationsMapping = oldDepl.generationsMapping;
        depl.auth = oldDepl.auth;
        depl.endpointsServerSideConfigs = oldDepl.endpointsServerSideConfigs;
        depl.tags = oldDepl.tags;

        deploymentsDAO.save(depl);
        // Added after the save, so the light status reports the new id as never deployed.
        BaseDeploymentManager.neverEverDeployed.add(depl.id);
        
        return depl.id;        
    }
    
    /**
     * Validates the new id and the inputs, requires deploy permission on the service and the
     * infra, builds a deployment whose class matches the infra type, saves it and returns its id.
     */
    public String create_Check(String deploymentId, String publishedServiceId, String infraId, String defaultPackageVersion, AuthCtx authCtx) throws UnauthorizedException, IOException {
        checkIdValidity(deploymentId);
        if (deploymentsDAO.getOrNullUnsafe(deploymentId) != null) {
            throw ErrorContext.iaef("Deployment id already exists: %s", deploymentId);
        }
        if (StringUtils.isBlank(publishedServiceId)) {
            throw ErrorContext.iae("Published API service ID cannot be empty");
        }
        if (StringUtils.isBlank(infraId)) {
            throw ErrorContext.iae("Infra ID cannot be empty");
        }

        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(publishedServiceId);
        if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");

        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(infraId);
        if (!InfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");

        Deployment depl = (infra.type == DeploymentInfra.DeploymentInfraType.K8S) ? new K8SDeployment() : new StaticDeployment();
        depl.type = (infra.type == DeploymentInfra.DeploymentInfraType.K8S) ? Deployment.DeploymentType.K8S : Deployment.DeploymentType.STATIC;
        depl.id = deploymentId;
        depl.publishedServiceId = svc.id;
        depl.infraId = infra.id;
        depl.enabled = true;
        // A non-blank defaultPackageVersion gives a mapping with that single generation. Otherwise
        // no mapping is set here, and the static sync methods refuse the deployment until its
        // settings provide non-empty entries.
        if (StringUtils.isNotBlank(defaultPackageVersion)) {
            depl.generationsMapping = new GenerationsMapping();
            depl.generationsMapping.setSingleGeneration(defaultPackageVersion);
        }
        
        depl.creationTag = new VersionTag(authCtx.getIdentifier());
        depl.versionTag = depl.creationTag;

        deploymentsDAO.save(depl);
        // Registers the new id as never deployed, as copy_Check does.
        BaseDeploymentManager.neverEverDeployed.add(depl.id);
        
        return depl.id;
    }

    /**
     * Replaces a stored deployment with the given one. It requires deploy permission on the stored
     * service and infra, and also on the new service or infra when the update moves the
     * deployment. For example, moving from infra A to infra B needs deploy permission on both A
     * and B.
     */
    public void save_Check(Deployment deployment, AuthCtx authCtx) throws UnauthorizedException, IOException {
        // Callers must pass a non-null generationsMapping. validate is called on it directly, and
        // the assert only checks this when JVM assertions are enabled.
        assert ((deployment.generationsMapping != null));
        deployment.generationsMapping.validate();

        // The stored record is loaded so permissions are checked against where the deployment
        // currently lives, not only against where the request says it should go.
        Deployment depl = deploymentsDAO.getMandatory(deployment.id);

        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
        if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");

        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
        if (!InfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");

        if (!depl.publishedServiceId.equals(deployment.publishedServiceId)) {
            PublishedAPIService newSvc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasDeployPermission(newSvc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
        }
        if (!depl.infraId.equals(deployment.infraId)) {
            DeploymentInfra newInfra = deploymentInfrasDAO.getMandatoryUnsafe(deployment.infraId);
            if (!InfrasService.hasDeployPermission(newInfra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");
        }

        // The creation tag always comes from the stored record, so the incoming one is ignored.
        // The version tag is derived from the stored tag with the caller as author.
        deployment.creationTag = depl.creationTag;
        deployment.versionTag = VersionTag.increment(depl.versionTag, authCtx.getIdentifier());
        deploymentsDAO.save(deployment);
    }

    /**
     * Deletes the deployment record after deploy-permission checks on its service and infra. No
     * deployment manager is called here.
     */
    public void delete_Check(String deploymentId, AuthCtx authCtx) throws UnauthorizedException, IOException {
        Deployment deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);

        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
        if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");

        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        if (!InfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy on this infra", "mad-deployment-action-denied");

        deploymentsDAO.delete(deployment.id);
    }
        
    /**
     * Checks read permission on the service and the infra inside a read transaction. It then
     * builds a manager for the deployment type and asks it for the heavy status, optionally with
     * test queries.
     */
    public DeploymentHeavyStatus getHeavyStatusUnsafe_NT_Check(AuthCtx authCtx, String deploymentId, boolean withTestQueries) throws Exception {
        Deployment deployment = null;
        DeploymentInfra infra = null;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            infra = deploymentInfrasDAO.getMandatory(deployment.infraId);
            
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to view deployments of this published API service", "mad-deployment-action-denied");
            if (!InfrasService.hasReadPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to view deployments on this infrastructure", "mad-deployment-action-denied");
        }
        switch (deployment.type) {
        case K8S:
            // The casts rely on K8S deployments living on K8S infras and static ones on static
            // infras, as create_Check and copy_Check arrange.
            SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager((K8SDeployment)deployment, (K8SDeploymentInfra)infra);
            return skdm.getStatus_NT(authCtx, withTestQueries);
        case STATIC:
            SingleStaticDeploymentManager ssdm = new SingleStaticDeploymentManager((StaticDeployment)deployment, (StaticDeploymentInfra)infra);
            return ssdm.getStatus_NT(authCtx, withTestQueries);
        default:
            // Reached only for a type other than K8S or STATIC.
            throw new Error("unreachable");
        }
    }

    /**
     * Throws if the caller lacks deploy permission. Unlike the other methods, it checks the infra
     * before the service, so a caller lacking both gets the infra message.
     */
    public void checkDeployPermissions(String deploymentId, AuthCtx authCtx) throws IOException, UnauthorizedException {
        Deployment depl = deploymentsDAO.getMandatoryUnsafe(deploymentId);
        DeploymentInfra infra = deploymentInfrasDAO.getMandatoryUnsafe(depl.infraId);
        if (!InfrasService.hasDeployPermission(infra, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this infra", "mad-deployment-action-denied");
        PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(depl.publishedServiceId);
        if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
            throw new UnauthorizedException("Permission denied: unable to deploy this published api service", "mad-deployment-action-denied");
    }
    
    /**
     * Starts the prepare phase of a static sync and returns its future. The preconditions are
     * deploy permission on the service and the infra, no service-id clash on the same infra,
     * STATIC type, and a mapping with at least one entry.
     */
    public FutureResponse<?> prepareSyncStatic_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        Deployment deployment = null;
        StaticDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
            infra = (StaticDeploymentInfra) deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasDeployPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
            // Kept inside the read transaction because it lists every deployment.
            checkStaticDeploymentServiceIdConflict(deployment);
        }
        if (deployment.type != Deployment.DeploymentType.STATIC) {
            throw ErrorContext.iaef("deployment %s is not STATIC", deploymentId);
        }
        GenerationsMapping gm = deployment.generationsMapping;
        // A missing mapping, missing entries and empty entries all get one message here, while
        // executeSyncStatic_NT_Check reports them separately.
        if (gm == null || gm.getEntries() == null || gm.getEntries().isEmpty()) {
            throw ErrorContext.iae("deployment mapping is empty (0 package or mapping not set)");
        }

        SingleStaticDeploymentManager skdm = new SingleStaticDeploymentManager((StaticDeployment)deployment, infra);
        return skdm.startPrepareSync_NT(authCtx);
    }

    /**
     * Starts the execute phase of a static sync after the same checks as the prepare phase.
     * forceRefresh is passed to the manager unchanged.
     */
    public FutureResponse<?> executeSyncStatic_NT_Check(AuthCtx authCtx, String deploymentId, boolean forceRefresh) throws Exception {
        Deployment deployment = null;
        StaticDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
            infra = (StaticDeploymentInfra) deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasDeployPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
            checkStaticDeploymentServiceIdConflict(deployment);
        }
        if (deployment.type != Deployment.DeploymentType.STATIC) {
            throw ErrorContext.iaef("deployment %s is not STATIC", deploymentId);
        }
        GenerationsMapping gm = deployment.generationsMapping;
        if (gm == null) {
            throw ErrorContext.iae("generations mapping is not set, edit the deployment settings");
        } else if (gm.getEntries() == null || gm.getEntries().isEmpty()) {
            throw ErrorContext.iae("generations mapping is empty, edit the deployment settings");
        }

        SingleStaticDeploymentManager skdm = new SingleStaticDeploymentManager((StaticDeployment)deployment, infra);
        return skdm.startExecuteSync_NT(authCtx, forceRefresh);
    }
    
    /**
     * Starts a K8S sync after deploy-permission checks. Unlike the static paths, there is no
     * service-id conflict check, no type check and no mapping check here.
     */
    public FutureResponse<?> executeSyncK8S_NT_Check(AuthCtx authCtx, String deploymentId) throws Exception {
        Deployment deployment = null;
        K8SDeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
            infra = (K8SDeploymentInfra) deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasDeployPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
        }

        SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager((K8SDeployment)deployment, infra);
        return skdm.startExecuteSync(authCtx);    
    }       

    /**
     * Runs a sync in one call for either deployment type. The K8S branch ignores updateMode and
     * starts the same sync as executeSyncK8S_NT_Check. The STATIC branch runs the conflict check
     * and then a single-step sync in the given mode.
     */
    public FutureResponse<?> executeOneStepSync_NT_Check(AuthCtx authCtx, String deploymentId, SingleStaticDeploymentManager.StaticDeploymentUpdateMode updateMode) throws Exception {
        Deployment deployment = null;
        DeploymentInfra infra;
        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasDeployPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");

            infra = deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasDeployPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
        }
        switch (deployment.type) {
            case K8S:
                SingleK8SDeploymentManager skdm = new SingleK8SDeploymentManager((K8SDeployment)deployment, (K8SDeploymentInfra)infra);
                return skdm.startExecuteSync(authCtx);    
            case STATIC:
                // A separate read transaction is opened because the first one has closed and the
                // conflict check reads all deployments.
                try (Transaction t = transactionService.beginRead()) {
                    checkStaticDeploymentServiceIdConflict(deployment);
                }
                SingleStaticDeploymentManager ssdm = new SingleStaticDeploymentManager((StaticDeployment)deployment, (StaticDeploymentInfra)infra);
                return ssdm.startSingleStepSync_NT(authCtx, updateMode);
            default:
                throw new Error("unreachable");
        }
    }
        
    /**
     * Sends test queries to one endpoint of a running deployment. It needs read permission on the
     * service and the infra, and it gathers both the light status, for access settings and the
     * service id, and the heavy status, for endpoints and public URLs.
     */
    public LambdaTestAPIClient.TestResponses runTestQueries_NT_Check(String deploymentId, String endpointId, AuthCtx authCtx,
            List<TestQuery> testQueries, Map<String, TestQuery> additionalTestQueries) throws Exception {

        try (Transaction t = transactionService.beginRead()) {
            Deployment deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            PublishedAPIService svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
            if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy this published API service", "mad-deployment-action-denied");
    
            DeploymentInfra infra = deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasReadPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to deploy on this infrastructure", "mad-deployment-action-denied");
        }

        DeploymentLightStatus lightStatus = getLightStatusMandatoryUnsafe_NT_Check(deploymentId, authCtx);
        // The service name sent to the nodes is deployedServiceId when set and publishedServiceId
        // otherwise, the same fallback the chart and conflict code use.
        String deployedServiceId = StringUtils.isBlank(lightStatus.deploymentBasicInfo.deployedServiceId) ?
                lightStatus.deploymentBasicInfo.publishedServiceId : lightStatus.deploymentBasicInfo.deployedServiceId;
        DeploymentHeavyStatus heavyStatus = getHeavyStatusUnsafe_NT_Check(authCtx, deploymentId, true);
        // The first endpoint whose id equals endpointId is used. If none matches, the loop ends
        // and "Endpoint not found" is thrown.
        for (DeploymentHeavyStatus.EndpointSummary endpoint : heavyStatus.endpoints) {
            if (endpoint.id.equals(endpointId)) {
                TestQuery additionalQuery = null;
                if (additionalTestQueries != null) {
                    additionalQuery = additionalTestQueries.get(endpoint.id);
                }
                List<String> urls = heavyStatus.getPublicURLs();
                // Public access sends an empty key. Otherwise the first available key is used, and
                // that key comes from the last package under INHERIT_DEV.
                if (lightStatus.publicAccess) {
                    return runTestQueries_NT(urls, deployedServiceId, endpoint, "", testQueries, additionalQuery);
                } else if (lightStatus.apiKeys.size() > 0) {
                    return runTestQueries_NT(urls, deployedServiceId, endpoint, lightStatus.apiKeys.get(0).key, testQueries, additionalQuery);
                } else {
                    throw new IllegalArgumentException("Security is enabled, but no API key is available");
                }
            }
        }
        throw new IllegalArgumentException("Endpoint not found");
    }

    /**
     * Appends the optional extra query to a new list holding the caller's queries, then tries the
     * deployment's distinct public URLs one at a time. Each IOException drops the failing URL and
     * tries another. Other exceptions escape at once, and each client is closed by
     * try-with-resources.
     */
    private LambdaTestAPIClient.TestResponses runTestQueries_NT(List<String> urls, String serviceId, DeploymentHeavyStatus.EndpointSummary endpoint, String apiKey,
            List<TestQuery> testQueries, TestQuery additionalQuery) throws IOException {

        ArrayList<TestQuery> allQueries = Lists.newArrayList(testQueries);
        if (additionalQuery != null) {
            allQueries.add(additionalQuery);
        }

        if (urls == null || urls.isEmpty()) {
            throw new IllegalArgumentException("No URLs for API deployment");
        }

        // URLs are put in a HashSet, so duplicates count once and each attempt takes an arbitrary
        // remaining URL rather than following list order.
        Set<String> candidates = Sets.newHashSet(urls);
        for (int i = 0; i < MAX_ATTEMPTS; i++) {
            String url = candidates.iterator().next();
            logger.info("Submitting " + allQueries.size() + " to " + url);

            try (LambdaTestAPIClient client = new LambdaTestAPIClient(url, apiKey, serviceId, endpoint.id, endpoint.type)) {
                return client.runQueries(allQueries);
            } catch (IOException e) {
                logger.warn("Test queries failed on " + url, e);
                candidates.remove(url);
                // Gives up when no URL is left or after MAX_ATTEMPTS tries. With five URLs and
                // three failures, it throws with two untried. With one URL, it throws after the
                // first failure.
                if (candidates.size() == 0 || i == MAX_ATTEMPTS - 1) {
                    throw new IOException("Test queries failed on all API nodes", e);
                }
            }
        }   
        // Each loop iteration either returns or, on the last failure, throws, so this line only
        // satisfies the compiler.
        throw new Error("Unreachable");
    }    

    /**
     * Copies the summary fields into a new info object by reference and checks no permissions, so
     * every caller does its own checks first. Auth and endpoint server-side configs are not
     * included.
     */
    private static DeploymentBasicInfo basicInfoUnsafe(Deployment deployment) {
        DeploymentBasicInfo ret = new DeploymentBasicInfo();
        ret.id = deployment.id;
        ret.enabled = deployment.enabled;
        ret.publishedServiceId = deployment.publishedServiceId;
        ret.deployedServiceId = deployment.deployedServiceId;
        ret.infraId = deployment.infraId;
        ret.type = deployment.type;
        ret.generationsMapping = deployment.generationsMapping;
        ret.tags = deployment.tags;
        ret.creationTag = deployment.creationTag;
        ret.versionTag = deployment.versionTag;
        return ret;
    }
    
    /**
     * Accepts ids of one or more letters, digits, underscores, spaces or hyphens. "my api-v2"
     * passes, while "a.b" fails. An empty string fails the + quantifier and gets the "invalid"
     * message, not the "empty" one.
     */
    private static void checkIdValidity(String id) {
        if (id == null) {
            throw ErrorContext.iae("Deployement id cannot be empty");
        }
        if (!id.matches("^[a-zA-Z0-9_ -]+$")) {
            throw ErrorContext.iaef("Deployement id is invalid: %s", id);
        }
    }


    /**
     * Selects which metric expression streamChartData_NT_Check builds.
     */
    public static enum CarbonAPIChartType {
        OVERALL_QPS_COMBINED, ENDPOINT_QPS_COMBINED, ENDPOINT_TIMING_SPLIT
    }
    
    /**
     * Maps to the render "from" values -1h, -6h and -1d.
     */
    public static enum CarbonAPITimeRange {
        ONE_HOUR, SIX_HOURS, ONE_DAY
    }

    /**
     * Checks read permission on the service and the infra, then builds a render query for the
     * infra's chart server from the deployment type, chart type, time range and format. It streams
     * the server's response body straight into the servlet response. endpointId is used only by
     * the two endpoint chart types.
     */
    public void streamChartData_NT_Check(HttpServletResponse resp, AuthCtx authCtx, String deploymentId, @Nullable String endpointId,
            CarbonAPITimeRange timeRange, CarbonAPIChartType chartType, String format)
                throws UnsupportedOperationException, IOException, UnauthorizedException, URISyntaxException {
        Deployment deployment = null;
        DeploymentInfra infra = null;
        PublishedAPIService svc = null;

        try (Transaction t = transactionService.beginRead()) {
            deployment = deploymentsDAO.getMandatoryUnsafe(deploymentId);
            svc = publishedAPIServicesDAO.getMandatoryUnsafe(deployment.publishedServiceId);
    
            if (!PublishedAPIServicesService.hasReadPermission(svc, authCtx))
                throw new UnauthorizedException("Permission denied: unable to view this published API service", "mad-deployment-action-denied");
    
            infra = deploymentInfrasDAO.getMandatory(deployment.infraId);
            if (!InfrasService.hasReadPermission(infra, authCtx))
                throw new UnauthorizedException("Permission denied: unable to view this infrastructure", "mad-deployment-action-denied");
        }
        
        // A blank URL means charts are off for this infra, and the check below reports it before
        // any query is built.
        String carbonAPIURL = infra.carbonAPISettings.carbonAPIURL;

        if (StringUtils.isBlank(carbonAPIURL)) {
            throw ErrorContext.iae("Charts engine not enabled for this deployment infrastructure. Please enter a CarbonAPI server address");
        }

        String metricToQuery = null;
        // Here the fallback to the published id happens when deployedServiceId is blank. The
        // metric path must use the same service name the API nodes report under.
        String actualDeployedService = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        // Static infras get one metric path per API node, built from that node's graphitePrefix.
        // For example, nodes a and b, service s, endpoint e and ENDPOINT_QPS_COMBINED give
        // sum(a.apinodeserver.dku.lambda.service.s.e.requests.m1_rate,b.apinodeserver.dku.lambda.service.s.e.requests.m1_rate).
        // With no API nodes, the target becomes sum().
        switch (deployment.type) {
        case STATIC:
            StaticDeploymentInfra si = (StaticDeploymentInfra) infra;
            switch (chartType) {
            case ENDPOINT_QPS_COMBINED:
                List<String> metrics = new ArrayList<>();
                for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                    metrics.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." +
                            actualDeployedService + "." + endpointId + ".requests.m1_rate");
                }
                metricToQuery = "sum(" + StringUtils.join(metrics, ",") + ")";
                break;
            case ENDPOINT_TIMING_SPLIT:
                List<String> metrics2 = new ArrayList<>();
                for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                    metrics2.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." +
                            actualDeployedService + "." + endpointId + ".totalProcessing.p95");
                }
                // The per-node p95 paths are listed inside braces instead of being summed.
                metricToQuery = "{" + StringUtils.join(metrics2, ",") + "}";
                break;
            case OVERALL_QPS_COMBINED:
                List<String> metrics3 = new ArrayList<>();
                for (StaticDeploymentInfra.APINodeRef apiNode : si.apiNodes) {
                    metrics3.add(apiNode.graphitePrefix + ".apinodeserver.dku.lambda.service." +
                            actualDeployedService + ".*.requests.m1_rate");
                }
                metricToQuery = "sum(" + StringUtils.join(metrics3, ",") + ")";
                break;
            }
            break;
        case K8S:
            K8SDeploymentInfra k8si = (K8SDeploymentInfra) infra;
            // K8S metrics share one prefix made of the infra's common prefix, ".deployments." and
            // the deployment id. The * after it matches any one path segment. For example, prefix
            // p, deployment d and service s give the overall target
            // sum(p.deployments.d.*.apinodeserver.dku.lambda.service.s.*.requests.m1_rate).
            String graphiteBase = k8si.graphiteConfig.graphiteCarbonCommonPrefix + ".deployments." + deployment.id;
            switch (chartType) {
            case ENDPOINT_QPS_COMBINED:
                metricToQuery = "sum(" +
                graphiteBase + ".*.apinodeserver.dku.lambda.service." +
                        actualDeployedService + "." + endpointId + ".requests.m1_rate)";
                break;
            case ENDPOINT_TIMING_SPLIT:
                metricToQuery = "" +
                        graphiteBase + ".*.apinodeserver.dku.lambda.service." +
                                actualDeployedService + "." + endpointId + ".totalProcessing.p95";
                break;
            case OVERALL_QPS_COMBINED:
                metricToQuery = "sum(" +
                        graphiteBase + ".*.apinodeserver.dku.lambda.service." +
                                actualDeployedService + ".*.requests.m1_rate)";
                break;
            }
            break;
        }
        
        // "/render" is appended to the configured URL as given. The target and from parameters are
        // always sent.
        URIBuilder builder = new URIBuilder(carbonAPIURL + "/render");
        builder.addParameter("target", metricToQuery);
        switch (timeRange) {
        case ONE_HOUR:
            builder.addParameter("from", "-1h");
            break;
        case SIX_HOURS:
            builder.addParameter("from", "-6h");
            break;
        case ONE_DAY:
            builder.addParameter("from", "-1d");
            break;
        }

        // The format is checked after the target is built but before any HTTP call. Only "png" and
        // "json" are accepted, and png adds fixed size, legend, area and color options.
        if ("png".equals(format)) {
            builder.addParameter("format", "png");
            builder.addParameter("width", "800");
            builder.addParameter("hideLegend", "true");
            builder.addParameter("areaMode","all");
            builder.addParameter("areaAlpha","0.3");
            builder.addParameter("colorList", "2AB1AC"); 
        } else if ("json".equals(format)) {
            builder.addParameter("format","json");
        } else {
            throw ErrorContext.iaef("Unknown chart format: %s", format);
        }

        logger.info("Query URL " + builder.build());
        HttpGet get = new HttpGet(builder.build());
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            CloseableHttpResponse httpResp = client.execute(get);
            // Any non-200 status throws before anything is written to resp, so the client gets no
            // partial chart.
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                throw ErrorContext.iaef("HTTP RET %s", httpResp.getStatusLine().getStatusCode());
            }
        
            // Only png sets a Content-Type here, and json responses keep whatever resp already
            // has.
            if ("png".equals(format)) {
                resp.addHeader("Content-Type", "image/png");
            }
            // The body is copied as a stream, so large chart payloads are never held in memory
            // whole.
            IOUtils.copyLarge(httpResp.getEntity().getContent(), resp.getOutputStream());
        }        
    }
    
    /**
     * Throws a coded error when another deployment on the same infra resolves to the same
     * effective service id. The effective id is deployedServiceId, or publishedServiceId when that
     * is blank. For example, A with published id s and no deployed id, and B with deployed id s,
     * on one infra, both resolve to s and conflict. Every conflicting id is listed in the message,
     * and only the static sync paths call this.
     */
    private void checkStaticDeploymentServiceIdConflict(Deployment deployment) throws IOException, CodedException {
        String thisOneDeployedService = StringUtils.isBlank(deployment.deployedServiceId) ? deployment.publishedServiceId : deployment.deployedServiceId;
        Set<String> conflicting = new HashSet<>();
        for (Deployment other : deploymentsDAO.listUnsafe()) {
            // The deployment is skipped against itself, and deployments on other infras never
            // conflict.
            if (other.id.equals(deployment.id) || !other.infraId.equals(deployment.infraId)) continue;
            String otherDeployedServiceId = StringUtils.isBlank(other.deployedServiceId) ? other.publishedServiceId : other.deployedServiceId;
            if (thisOneDeployedService.equals(otherDeployedServiceId)) {
                conflicting.add(other.id);
            }
        }
        
        if (conflicting.size() > 0) {
            throw new CodedException(APIDeployerCodes.ERR_API_DEPLOYER_STATICDEPLOY_CONFLICTING_SERVICE,
                    "The following deployment(s) on the same infrastructure are deployed with the same service identifier ("
                    + thisOneDeployedService + "): " + StringUtils.join(conflicting, ",")
                    +  ". Deployment cannot continue as this would lead to URL conflicts. Select a 'deployed service identifier' for this deployment or any of the above-mentioned deployments");
        }
    }

    /**
     * Upper bound on URL attempts in runTestQueries_NT.
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * One logger shared by all instances, used for test-query attempts, chart URLs and
     * per-deployment failures in the light-status list.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.mad.deployments.service");
}
