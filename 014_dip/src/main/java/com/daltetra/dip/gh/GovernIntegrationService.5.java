package com.daltetra.dip.gh;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.PublishedApiServicePackageInfoForGovernIdentification;
import com.daltetra.dip.deployer.apideployer.published.PublishedAPIServicesService;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.deployments.PublishedProjectBundleInfoForGovernIdentification;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.published.PublishedProjectsService;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.projects.importexport.AutomationBundlesService;
import com.daltetra.dip.projects.importexport.CommonBundleUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSAPIDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSBundle;
import com.daltetra.dss_gh.api.models.sync.DSSDataset;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerDeployment;
import com.daltetra.dss_gh.api.models.sync.DSSProjectDeployerInfra;
import com.daltetra.dss_gh.api.models.sync.DSSRetrievableKnowledge;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Turns local Project Deployer, API Deployer, project, bundle, dataset and knowledge objects into
 * Govern sync payloads, and pushes deployer changes through a single Govern client handle.
 */
@Service
public class GovernIntegrationService {
    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AutomationBundlesService automationBundlesService;

    @Autowired
    private AutomationNodeInfrasDAO automationNodeInfrasDAO;

    @Autowired
    private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired
    private PublishedProjectsService publishedProjectsService;

    @Autowired
    private PublishedAPIServicesService publishedAPIServicesService;


    private void upsertProjectDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer infrastructure upsert: " + infraId);

        AbstractProjectDeploymentInfra infra;
        // The read transaction closes before the remote sync, so no transaction is held open
        // during the network call.
        try (Transaction ignored = transactionService.beginRead()) {
            infra = automationNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        // A partial sync carries only this one infra. Other items already on the Govern side are
        // left as they are.
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer infrastructure upsert: " + infraId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    /**
     * A delete sends only the node-scoped identifier. No local read is made, so this still works
     * after the infra is gone locally.
     */
    private void deleteProjectDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer infrastructure delete: " + infraId);

        DSSProjectDeployerInfraIdentifier dssProjectInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectInfraIdentifier.nodeId = getNodeIdMandatory();
        dssProjectInfraIdentifier.infraId = infraId;

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer infrastructure delete: " + infraId);
            handle.getClient().deleteDeployerItem(dssProjectInfraIdentifier);
        }
    }

    /**
     * Sends the deployment together with its infra in one partial sync, so the deployment never
     * reaches Govern without the infra it points to.
     */
    private void upsertProjectDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating project deployer deployment upsert: " + deploymentId);

        AbstractProjectDeployment deployment;
        AbstractProjectDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = projectDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            // Both objects are read in the same transaction, so the infra matches the deployment's
            // current infraId.
            infra = automationNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(infra));
        deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(deployment, infra));

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer deployment upsert: " + deploymentId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    /**
     * A delete sends only the node-scoped identifier and reads nothing locally, so it works after
     * the deployment is removed.
     */
    private void deleteProjectDeployerDeployment(String deploymentId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project deployer deployment delete: " + deploymentId);

        DSSProjectDeployerDeploymentIdentifier dssProjectDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeploymentIdentifier.deploymentId = deploymentId;

        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project deployer deployment delete: " + deploymentId);
            handle.getClient().deleteDeployerItem(dssProjectDeploymentIdentifier);
        }
    }

    /**
     * Groups the inputs buildDSSProject needs, so callers gather them before building the payload.
     */
    private record ProjectDetails(
            SerializedProject serializedProject,
            LLMUsage llmUsage,
            List<TypeBadge> projectGenAIBadges,
            List<ProjectFolder> projectLocation) {}

    /**
     * Optional detail keys are added only when their value is non-null or non-blank, so an absent
     * value leaves the key out rather than sending null.
     */
    private DSSProject buildDSSProject(ProjectDetails projectDetails) throws IOException {
        DSSProject dssProject = new DSSProject();
        dssProject.dssProjectIdentifier = buildDSSProjectIdentifier(projectDetails.serializedProject.projectKey);

        if (projectDetails.serializedProject.projectStatus != null) {
            dssProject.details.put("project_status", projectDetails.serializedProject.projectStatus);
        }

        // Automation node only: app instances are rejected with an IllegalArgumentException, and
        // the origin of the active bundle is recorded.
        if (ApplicationConfigurator.getNodeType() == ApplicationConfigurator.DSSNodeType.AUTOMATION) {
            if (projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE) {
                throw ErrorContext.iae("Project application instances are not supported on the automation node: " + projectDetails.serializedProject.projectKey);
            }

            String activeBundleId = null;
            // The transaction covers only the active-bundle id lookup. Bundle details are read
            // after it closes.
            try (Transaction t = transactionService.beginRead()) {
                if (CommonBundleUtils.hasActiveBundle(projectDetails.serializedProject.projectKey)) {
                    activeBundleId = CommonBundleUtils.getActiveBundleId(projectDetails.serializedProject.projectKey);
                }
            }
            // With no active bundle, or a blank id, neither original_node_id nor
            // original_project_key is set.
            if (StringUtils.isNotBlank(activeBundleId)) {
                CommonBundleUtils.BundleInfoBase activeBundle = automationBundlesService.getBundleDetails(projectDetails.serializedProject.projectKey, activeBundleId);
                if (activeBundle != null && activeBundle.exportManifest != null) {
                    if (StringUtils.isNotBlank(activeBundle.exportManifest.designNodeId)) {
                        dssProject.details.put("original_node_id", activeBundle.exportManifest.designNodeId);
                    }
                    if (StringUtils.isNotBlank(activeBundle.exportManifest.originalProjectKey)) {
                        dssProject.details.put("original_project_key", activeBundle.exportManifest.originalProjectKey);
                    }
                }
            }
        }

        if (projectDetails.serializedProject.projectAppType != null) {
            dssProject.details.put("project_application_type", projectDetails.serializedProject.projectAppType);
        }
        // App instances always throw above on the automation node, so this branch only takes
        // effect on other node types. A blank template key leaves templateProjectKey unset.
        if (projectDetails.serializedProject.projectAppType == SerializedProject.ProjectAppType.APP_INSTANCE && StringUtils.isNotBlank(projectDetails.serializedProject.generatingAppId)) {
            String originTemplateProjectKey = getOriginTemplateProjectKeyOrNull(projectDetails.serializedProject.generatingAppId);
            if (StringUtils.isNotBlank(originTemplateProjectKey)) {
                dssProject.templateProjectKey = originTemplateProjectKey;
            }
        }

        dssProject.name = projectDetails.serializedProject.name;
        dssProject.projectCreationDate = getCreationDateOrBlank(projectDetails.serializedProject);

        // Taggable object details
        fillTaggableObjectDetails(projectDetails.serializedProject, dssProject.details);

        // LLM usage
        fillLLMUsageDetails(projectDetails.llmUsage, dssProject.details);

        // GenAI badges
        fillGenAIBadgesDetails(projectDetails.projectGenAIBadges, dssProject.details);

        // Location
        fillProjectLocation(projectDetails.projectLocation, dssProject.details);

        return dssProject;
    }

    /**
     * Reads export metadata from the bundle archive. Creator, release notes and the other details
     * are included only when present.
     */
    private DSSBundle buildDSSBundle(String bundleId, File bundleArchive) {
        BundleDetails bundleDetails = new BundleDetails(bundleArchive);
        DSSBundle dssBundle = new DSSBundle();
        dssBundle.bundleId = bundleId;

        // The creation date is the parsed exportedOn value written as a decimal string. It is an
        // empty string when there is no export info or exportedOn is blank.
        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.exportedOn)) {
            long exportedOn = DKUDateUtils.parseISOUTC(bundleDetails.exportUserInfo.exportedOn);
            dssBundle.bundleCreationDate = Long.toString(exportedOn);
        } else {
            dssBundle.bundleCreationDate = "";
        }

        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.exportedBy)) {
            dssBundle.details.put("createdBy", bundleDetails.exportUserInfo.exportedBy);
        }
        if (bundleDetails.exportUserInfo != null && StringUtils.isNotBlank(bundleDetails.exportUserInfo.releaseNotes)) {
            dssBundle.details.put("release_notes", bundleDetails.exportUserInfo.releaseNotes);
        }

        // LLM usage
        fillLLMUsageDetails(bundleDetails.llmUsage, dssBundle.details);

        // GenAI badges
        fillGenAIBadgesDetails(bundleDetails.projectGenAIBadges, dssBundle.details);

        // Project standards report
        fillProjectStandardsReportDetails(bundleDetails.projectStandardsReport, bundleDetails.projectStandardsReportSummary, dssBundle.details);

        return dssBundle;
    }

    /**
     * A dataset payload has a name, a creation date and the taggable object details.
     */
    private DSSDataset buildDSSDataset(SerializedDataset serializedDataset) {
        DSSDataset dssDataset = new DSSDataset();
        dssDataset.datasetName = serializedDataset.name;
        dssDataset.datasetCreationDate = getCreationDateOrBlank(serializedDataset);

        fillTaggableObjectDetails(serializedDataset, dssDataset.details);

        return dssDataset;
    }

    /**
     * Builds the payload for one retrievable knowledge.
     */
    private DSSRetrievableKnowledge buildDSSRetrievableKnowledge(RetrievableKnowledge retrievableKnowledge) {
        DSSRetrievableKnowledge dssRetrievableKnowledge = new DSSRetrievableKnowledge();
        dssRetrievableKnowledge.retrievableKnowledgeId = retrievableKnowledge.id;
        dssRetrievableKnowledge.name = retrievableKnowledge.name;
        dssRetrievableKnowledge.retrievableKnowledgeCreationDate = getCreationDateOrBlank(retrievableKnowledge);

        fillTaggableObjectDetails(retrievableKnowledge, dssRetrievableKnowledge.details);

        // Unlike the optional project keys, this key is always put, even when vectorStoreType is
        // null.
        dssRetrievableKnowledge.details.put("vector_store_type", retrievableKnowledge.vectorStoreType);

        return dssRetrievableKnowledge;
    }

    /**
     * The infra identifier is scoped by this node's id, so the same infraId on another node stays
     * a distinct item.
     */
    private DSSProjectDeployerInfra buildDSSProjectDeployerInfra(AbstractProjectDeploymentInfra infra) {
        DSSProjectDeployerInfra dssAutomationInfra = new DSSProjectDeployerInfra();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.infraId = infra.id;
        dssAutomationInfra.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        // type, stage and govern_check_policy are always put, even when null.
        dssAutomationInfra.details.put("type", infra.getInfraType());
        dssAutomationInfra.details.put("stage", infra.stage);
        dssAutomationInfra.details.put("govern_check_policy", infra.governCheckPolicy);

        return dssAutomationInfra;
    }

    private DSSAPIDeployerInfra buildDSSAPIDeployerInfra(AbstractAPIDeploymentInfra apiDeployerInfra) {
        DSSAPIDeployerInfra dssAPIDeployerInfra = new DSSAPIDeployerInfra();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.infraId = apiDeployerInfra.id;
        dssAPIDeployerInfra.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerInfra.details.put("type", apiDeployerInfra.getInfraType());
        dssAPIDeployerInfra.details.put("stage", apiDeployerInfra.stage);
        dssAPIDeployerInfra.details.put("govern_check_policy", apiDeployerInfra.governCheckPolicy);

        return dssAPIDeployerInfra;
    }

    /**
     * Builds a deployment that points at its infra through a second identifier with the same node
     * id.
     */
    private DSSProjectDeployerDeployment buildDSSProjectDeployerDeployment(AbstractProjectDeployment projectDeployment, AbstractProjectDeploymentInfra projectDeployerInfra) {
        DSSProjectDeployerDeployment dssProjectDeployerDeployment = new DSSProjectDeployerDeployment();

        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier = new DSSProjectDeployerDeploymentIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssProjectDeployerDeployment.dssProjectDeployerDeploymentIdentifier.deploymentId = projectDeployment.id;

        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier = new DSSProjectDeployerInfraIdentifier();
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.infraId = projectDeployment.infraId;
        dssProjectDeployerDeployment.dssProjectDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssProjectDeployerDeployment.details.put("published_project_key", projectDeployment.publishedProjectKey);
        dssProjectDeployerDeployment.details.put("deployed_project_key", projectDeployment.deployedProjectKey);
        dssProjectDeployerDeployment.details.put("project_folder_id", projectDeployment.projectFolderId);
        dssProjectDeployerDeployment.details.put("type", projectDeployerInfra.getInfraType());

        // If the bundle lookup fails, only a warning is logged. The deployment is still returned,
        // with bundleIdentifier left unset, so one bad bundle does not block the whole sync.
        try {
            PublishedProjectBundleInfoForGovernIdentification piGovern = publishedProjectsService.getPublishedPackageInfoForGovernIdentification_NT(projectDeployment.getPublishedItemId(), projectDeployment.bundleId);
            dssProjectDeployerDeployment.bundleIdentifier = buildDSSBundleIdentifier(piGovern);
        } catch (Exception e) {
            logger.warn("Cannot get bundle identifiers for Project Deployer deployment sync, skipping it: " + projectDeployment.id, e);
        }

        return dssProjectDeployerDeployment;
    }

    /**
     * Builds an API deployment with one set of saved model version identifiers per generation in
     * its mapping.
     */
    private DSSAPIDeployerDeployment buildDSSAPIDeployerDeployment(AbstractAPIServiceDeployment apiServiceDeployment, AbstractAPIDeploymentInfra apiDeployerInfra) {
        DSSAPIDeployerDeployment dssAPIDeployerDeployment = new DSSAPIDeployerDeployment();

        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.deploymentId = apiServiceDeployment.id;
        dssAPIDeployerDeployment.dssAPIDeployerDeploymentIdentifier.nodeId = getNodeIdMandatory();
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.infraId = apiServiceDeployment.infraId;
        dssAPIDeployerDeployment.dssAPIDeployerInfraIdentifier.nodeId = getNodeIdMandatory();

        dssAPIDeployerDeployment.details.put("published_service_id", apiServiceDeployment.publishedServiceId);
        // Falls back to the published id when the deployed id is blank. For example,
        // deployedServiceId "" with publishedServiceId "svc1" gives "svc1".
        dssAPIDeployerDeployment.details.put("deployed_service_id",
                StringUtils.isNotBlank(apiServiceDeployment.deployedServiceId) ? apiServiceDeployment.deployedServiceId : apiServiceDeployment.publishedServiceId);
        dssAPIDeployerDeployment.details.put("type", apiDeployerInfra.getInfraType());

        List<String> versionIds = new ArrayList<>();
        // With no mapping, the deployment is still synced, with an empty
        // savedModelVersionIdentifiers list.
        if (apiServiceDeployment.generationsMapping == null) {
            logger.warn("The deployment does not contain any version for deployment ID: " + apiServiceDeployment.id);
        } else {
            for (GenerationsMapping.MappingEntry mappingEntry : apiServiceDeployment.generationsMapping.getEntries()) {
                versionIds.add(mappingEntry.generation);
            }
        }

        List<PublishedApiServicePackageInfoForGovernIdentification> publishedPackages = new ArrayList<>();
        // Each generation is looked up on its own. A failed lookup is logged and skipped, and the
        // others are kept.
        for (String packageId : versionIds) {
            try {
                PublishedApiServicePackageInfoForGovernIdentification piGovern = publishedAPIServicesService.getPublishedPackageInfoForGovernIdentification_NT(apiServiceDeployment.getPublishedItemId(), packageId);
                publishedPackages.add(piGovern);
            } catch (Exception e) {
                logger.warnV(e, "Cannot get a saved model version identifiers for API Deployer deployment sync, skipping it: %s", apiServiceDeployment.id);
            }
        }
        // Identifiers are appended in mapping-entry order, after all lookups are done.
        for (PublishedApiServicePackageInfoForGovernIdentification publishedPackage : publishedPackages) {
            dssAPIDeployerDeployment.savedModelVersionIdentifiers.addAll(buildDSSSavedModelVersionIdentifierList(publishedPackage));
        }

        return dssAPIDeployerDeployment;
    }
}
