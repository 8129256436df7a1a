package com.daltetra.dip.gh;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedDataset;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeployment;
import com.daltetra.dip.deployer.projectdeployer.datamodel.config.AbstractProjectDeploymentInfra;
import com.daltetra.dip.deployer.projectdeployer.deployments.ProjectDeploymentsDAO;
import com.daltetra.dip.deployer.projectdeployer.infra.AutomationNodeInfrasDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledge;
import com.daltetra.dip.llm.retrieval.RetrievableKnowledgeDAO;
import com.daltetra.dip.server.datasets.DatasetAccessService;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.governance_status.DSSItemGovernanceStatusList;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSDatasetIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSItemIdentifierList;
import com.daltetra.dss_gh.api.models.identifiers.DSSProjectIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSRetrievableKnowledgeIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import java.io.IOException;
import java.util.List;
import org.apache.directory.api.util.Strings;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GovernIntegrationService {

    @Autowired private TransactionService transactionService;
    @Autowired private DatasetAccessService datasetAccessService;
    @Autowired private ApiNodeInfrasDAO apiNodeInfrasDAO;
    @Autowired private AutomationNodeInfrasDAO automationNodeInfrasDAO;
    @Autowired private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;
    @Autowired private ProjectDeploymentsDAO projectDeploymentsDAO;
    @Autowired private RetrievableKnowledgeDAO retrievableKnowledgeDAO;

    /**
     * Holds everything read under the read transaction so the Govern payload can be built after
     * the transaction is closed.
     */
    private record ProjectDetails(SerializedProject serializedProject, LLMUsage llmUsage, List<TypeBadge> projectGenAIBadges, List<ProjectFolder> projectLocation) {}

    /**
     * Counts of deployer items sent in one full sync. Counters stay at zero when built with
     * buildEmpty.
     */
    public static class GovernDeployerSyncReport {
        public long syncedAPIDeployerInfra = 0;
        public long syncedProjectDeployerInfra = 0;
        public long syncedAPIDeployerDeployment = 0;
        public long syncedProjectDeployerDeployment = 0;

        private GovernDeployerSyncReport() {};

        public static GovernDeployerSyncReport buildEmpty() {
            return new GovernDeployerSyncReport();
        }

        public static GovernDeployerSyncReport build(DSSDeployerItems deployerItems) {
            var result = new GovernDeployerSyncReport();
            result.syncedAPIDeployerInfra = deployerItems.apiInfras.size();
            result.syncedProjectDeployerInfra = deployerItems.projectInfras.size();
            result.syncedAPIDeployerDeployment = deployerItems.apiDeployments.size();
            result.syncedProjectDeployerDeployment = deployerItems.projectDeployments.size();
            return result;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    /**
     * Sends every project and API deployer infra and deployment known to this node to Govern in a
     * single deployerSync call.
     */
    private GovernDeployerSyncReport deployerFullSync() throws Exception {
        logger.info("Initiating deployer sync with node ID: " + getNodeIdMandatory());
        List<AbstractProjectDeploymentInfra> projectDeployerInfras;
        List<AbstractAPIDeploymentInfra> apiDeployerInfras;
        List<AbstractProjectDeployment> projectDeployerDeployments;
        List<AbstractAPIServiceDeployment> apiDeployerDeployments;

        // All four lists are read in one read transaction so that deployments and infras come from
        // the same state. Building the payload and the remote call happen after it closes.
        try (var t = transactionService.beginRead()) {
            projectDeployerInfras = automationNodeInfrasDAO.listUnsafe();
            apiDeployerInfras = apiNodeInfrasDAO.listUnsafe();
            projectDeployerDeployments = projectDeploymentsDAO.listUnsafe();
            apiDeployerDeployments = apiServiceDeploymentsDAO.listUnsafe();
        }
        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        for (AbstractProjectDeploymentInfra projectDeployerInfra: projectDeployerInfras) {
            deployerItems.projectInfras.add(buildDSSProjectDeployerInfra(projectDeployerInfra));
        }
        for (AbstractAPIDeploymentInfra apiDeployerInfra: apiDeployerInfras) {
            deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(apiDeployerInfra));
        }
        for (AbstractProjectDeployment projectDeployerDeployment: projectDeployerDeployments) {
            // A deployment is sent only if an infra with the same id was listed in the same read.
            // Deployments whose infraId matches no listed infra are dropped without a log, and the
            // report does not count them.
            var infra = projectDeployerInfras.stream().filter(ifr -> Strings.equals(projectDeployerDeployment.infraId, ifr.id)).findFirst();
            infra.ifPresent(abstractProjectDeploymentInfra -> deployerItems.projectDeployments.add(buildDSSProjectDeployerDeployment(projectDeployerDeployment, abstractProjectDeploymentInfra)));
        }
        for (AbstractAPIServiceDeployment apiDeployerDeployment: apiDeployerDeployments) {
            var infra = apiDeployerInfras.stream().filter(ifr -> Strings.equals(apiDeployerDeployment.infraId, ifr.id)).findFirst();
            infra.ifPresent(abstractAPIDeploymentInfra -> deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(apiDeployerDeployment, abstractAPIDeploymentInfra)));
        }
        // The counts are taken from the payload about to be sent, so they match what Govern
        // receives. If deployerSync throws, no report is returned.
        var report = GovernDeployerSyncReport.build(deployerItems);

        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            handle.getClient().deployerSync(deployerItems);
        }
        return report;
    }

    public DSSItemGovernanceStatusList getDSSItemsGovernanceStatus(DSSItemIdentifierList dssItemIdentifierList) throws CodedException, IOException {
        // Any IOException, whether from the call or from closing the handle, is rethrown as
        // ERR_GOVERN_UNREACHABLE. A CodedException from the client passes through unchanged.
        try {
            try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
                return handle.getClient().getDSSItemsGovernanceStatus(dssItemIdentifierList);
            }
        } catch (IOException e) {
            throw new CodedException(GovernIntegrationCodes.ERR_GOVERN_UNREACHABLE, "The Daltetra Govern instance is unreachable, try again later or change the settings", e);
        }
    }

    public DSSProjectIdentifier buildDSSProjectIdentifier(String projectKey) {
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = projectKey;
        return dssProjectIdentifier;
    }

    /**
     * nodeId is copied as given, including null. The full version id is the string form of the
     * FullModelId.
     */
    public DSSSavedModelVersionIdentifier buildDSSSavedModelVersionIdentifier(FullModelId fmi, @Nullable String nodeId) {
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = nodeId;
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        dssSavedModelVersionIdentifier.fullModelVersionId = fmi.toString();
        return dssSavedModelVersionIdentifier;
    }

    /**
     * Uses the local node id, unlike the overload above, which lets the caller supply any node.
     */
    public DSSSavedModelVersionIdentifier buildDSSSavedModelVersionIdentifier(FullModelId fmi) {
        return buildDSSSavedModelVersionIdentifier(fmi, getNodeIdMandatory());
    }

    public DSSBundleIdentifier buildDSSDesignBundleIdentifier(String bundleId, String projectKey) {
        return buildDSSBundleIdentifier(bundleId, projectKey, getNodeIdMandatory());
    }

    /**
     * The caller supplies the node id, so bundles from other nodes can be identified. The
     * design-bundle variant above uses the local node.
     */
    public DSSBundleIdentifier buildDSSBundleIdentifier(String bundleId, String projectKey, String nodeId) {
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        dssBundleIdentifier.nodeId = nodeId;
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        return dssBundleIdentifier;
    }

    /**
     * Maps each local change event to the Govern call that keeps the remote copy current.
     * Creation, duplication and git checkout or pull trigger a full project sync. Other actions
     * not listed are ignored.
     */
    private void handleTaggableObjectChangedEvent(TaggableObjectChangedEvent evt) throws CodedException, IOException, InterruptedException {
        switch (evt.action) {
            case PROJECT_CREATE:
            case PROJECT_DUPLICATE:
            case PROJECT_GIT_CHECKOUT:
            case PROJECT_GIT_PULL:
                this.projectFullSync(evt.projectKey, true);
                break;
            case PROJECT_EDIT:
            case PROJECT_LOCATION_CHANGE:
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            case PROJECT_DELETE:
                this.deleteProject(evt.getTaggableObjectRef());
                break;
            case WEB_APP_CREATE:
            case WEB_APP_EDIT:
            case WEB_APP_DELETE:
                // update on project item
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            case DATASET_CREATE:
            case DATASET_EDIT:
                this.upsertDataset(evt.getTaggableObjectRef());
                break;
            // Datasets are identified by name, so a rename is sent as a delete of the old name
            // followed by an upsert of the new one. The details must carry "oldName" and
            // "newName". If the delete throws, the upsert is not attempted.
            case DATASET_RENAME: {
                var oldDataset = new TaggableObjectsService.TaggableObjectRef(evt.projectKey, ITaggingService.TaggableType.DATASET, evt.details.get("oldName").getAsString());
                var newDataset = new TaggableObjectsService.TaggableObjectRef(evt.projectKey, ITaggingService.TaggableType.DATASET, evt.details.get("newName").getAsString());
                this.deleteDataset(oldDataset);
                this.upsertDataset(newDataset);
                break;
            }
            case DATASET_DELETE:
                this.deleteDataset(evt.getTaggableObjectRef());
                break;
            // Retrievable knowledge is identified by its id rather than its name, so a rename is
            // only an upsert.
            case RETRIEVABLE_KNOWLEDGE_CREATE:
            case RETRIEVABLE_KNOWLEDGE_EDIT:
            case RETRIEVABLE_KNOWLEDGE_RENAME:
                this.upsertRetrievableKnowledge(evt.getTaggableObjectRef());
                break;
            case RETRIEVABLE_KNOWLEDGE_DELETE:
                this.deleteRetrievableKnowledge(evt.getTaggableObjectRef());
                break;
            case SAVED_MODEL_CREATE:
            case SAVED_MODEL_DUPLICATE:
            case SAVED_MODEL_EDIT:
            case SAVED_MODEL_RENAME:
                this.upsertSavedModel(evt.getTaggableObjectRef());
                break;
            case SAVED_MODEL_DELETE:
                this.deleteSavedModel(evt.getTaggableObjectRef());
                break;
            case PROMPT_STUDIO_CREATE:
            case PROMPT_STUDIO_EDIT:
            case PROMPT_STUDIO_DELETE:
            case RECIPE_CREATE:
            case RECIPE_EDIT:
            case RECIPE_DELETE:
                // update on project item
                this.upsertProject(evt.getTaggableObjectRef().projectKey);
                break;
            case EDIT_COLLABORATIVE_METADATA:
                // Collaborative metadata edits on any other object type are ignored, because this
                // switch has no default branch.
                switch (evt.objectType) {
                    case PROJECT ->
                        this.upsertProject(evt.getTaggableObjectRef().projectKey);
                    case DATASET ->
                        this.upsertDataset(evt.getTaggableObjectRef());
                    case SAVED_MODEL ->
                        this.upsertSavedModel(evt.getTaggableObjectRef());
                    case RETRIEVABLE_KNOWLEDGE ->
                        this.upsertRetrievableKnowledge(evt.getTaggableObjectRef());
                }
                break;
            default:
                break;
        }
    }

    private void upsertProject(String projectKey) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project upsert: " + projectKey);
        ProjectDetails projectDetails;
        // Only local reads run inside the read transaction. The early return still closes it
        // through try-with-resources, and the remote call runs after it is closed.
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project upsert: " + projectKey);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * Deletes skip the ignore-for-sync check and the read transaction. Only identifiers are sent,
     * so an ignored project still produces a delete call.
     */
    private void deleteProject(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating project delete: " + taggableObjectRef.projectKey);
        DSSProjectIdentifier dssProjectIdentifier = new DSSProjectIdentifier();
        dssProjectIdentifier.nodeId = getNodeIdMandatory();
        dssProjectIdentifier.projectKey = taggableObjectRef.projectKey;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing project delete: " + taggableObjectRef.projectKey);
            handle.getClient().deleteDSSItem(dssProjectIdentifier);
        }
    }

    private void upsertDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        // This flag defaults to false and gates only dataset upserts. It is checked before any
        // read is made. Dataset deletes are still sent when it is set.
        if (DKUApp.getParams().getBoolParam("dku.govern-integration.disable-dataset-sync", false)) {
            logger.info("Govern dataset sync has been disabled, ignoring the dataset");
            return;
        }
        logger.info("Initiating dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        // Both values are read under one transaction so the project and the dataset come from the
        // same state.
        ProjectDetails projectDetails;
        SerializedDataset serializedDataset;
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
            var ds = datasetAccessService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
            serializedDataset = ds.getModel();
        }

        // A partial sync carries the project record with just this one dataset added, not the
        // project's full dataset list.
        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.datasets.add(buildDSSDataset(serializedDataset));
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing dataset upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The dataset name in the identifier is the reference id. This is also the path used to delete
     * the old name after a rename.
     */
    private void deleteDataset(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSDatasetIdentifier dssDatasetIdentifier = new DSSDatasetIdentifier();
        dssDatasetIdentifier.nodeId = getNodeIdMandatory();
        dssDatasetIdentifier.projectKey = taggableObjectRef.projectKey;
        dssDatasetIdentifier.datasetName = taggableObjectRef.id;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing dataset delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssDatasetIdentifier);
        }
    }

    private void upsertRetrievableKnowledge(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating retrievable knowledge upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        // Both values are read under one transaction so the project and the knowledge item come
        // from the same state.
        ProjectDetails projectDetails;
        RetrievableKnowledge retrievableKnowledge;
        try (var t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
            retrievableKnowledge = retrievableKnowledgeDAO.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
        }

        // As with datasets, the partial sync carries the project with only this retrievable
        // knowledge item attached.
        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.retrievableKnowledges.add(buildDSSRetrievableKnowledge(retrievableKnowledge));

        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing retrievable knowledge upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The identifier is built only from the event reference, without reading local state, so it
     * works even after the object is gone.
     */
    private void deleteRetrievableKnowledge(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating retrievable knowledge delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSRetrievableKnowledgeIdentifier dssRetrievableKnowledgeIdentifier = new DSSRetrievableKnowledgeIdentifier();
        dssRetrievableKnowledgeIdentifier.nodeId = getNodeIdMandatory();
        dssRetrievableKnowledgeIdentifier.projectKey = taggableObjectRef.projectKey;
        dssRetrievableKnowledgeIdentifier.retrievableKnowledgeId = taggableObjectRef.id;
        try (var handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing retrievable knowledge delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssRetrievableKnowledgeIdentifier);
        }
    }

}
