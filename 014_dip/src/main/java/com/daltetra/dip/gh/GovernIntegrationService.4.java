package com.daltetra.dip.gh;
import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.clustering.flow.ClusteringSMMgmtService;
import com.daltetra.dip.analysis.ml.llm.LLMSMMgmtService;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionSMMgmtService;
import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.coremodel.ProjectFolder;
import com.daltetra.dip.coremodel.SerializedProject;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.datamodel.config.AbstractAPIServiceDeployment;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfrasDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.ModelEvaluationStoresCRUDService;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.projects.importexport.DesignBundlesService;
import com.daltetra.dip.server.services.NavigatorService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerDeploymentIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSAPIDeployerInfraIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSBundleIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelIdentifier;
import com.daltetra.dss_gh.api.models.identifiers.DSSSavedModelVersionIdentifier;
import com.daltetra.dss_gh.api.models.metrics.DSSSavedModelVersionEvaluationMetrics;
import com.daltetra.dss_gh.api.models.sync.DSSDeployerItems;
import com.daltetra.dss_gh.api.models.sync.DSSProject;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.directory.api.util.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Pushes changes to DSS items to Govern as partial syncs. Upserts read local state under a read
 * transaction and then send it. Deletes send only an identifier built from the given keys, with no
 * local read.
 */
@Service
public class GovernIntegrationService {

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private SavedModelsCRUDService savedModelsCRUDService;

    @Autowired
    private DesignBundlesService designBundlesService;

    @Autowired
    private PredictionSMMgmtService predictionSMMgmtService;

    @Autowired
    private ClusteringSMMgmtService clusteringSMMgmtService;

    @Autowired
    private ModelEvaluationStoresCRUDService modelEvaluationStoresCRUDService;

    @Autowired
    private ApiNodeInfrasDAO apiNodeInfrasDAO;

    @Autowired
    private APIServiceDeploymentsDAO apiServiceDeploymentsDAO;

    /**
     * Holds what is read inside the read transaction, so the payload can be built and sent after
     * the transaction has closed.
     */
    private record ProjectDetails(SerializedProject serializedProject, LLMUsage llmUsage,
            List<TypeBadge> projectGenAIBadges, List<ProjectFolder> projectLocation) {}

    private static final DKULogger logger = DKULogger.getLogger("dku.services.govern-integration");

    private void upsertProjectBundle(String projectKey, String bundleId) throws Exception {
        logger.info("Initiating bundle upsert: " + projectKey + "." + bundleId);
        ProjectDetails projectDetails;
        // The read transaction covers only the local lookups. An early return here still closes it
        // through try-with-resources, and the network call below runs with no transaction held.
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        // The bundle archive is fetched outside the read transaction, after the ignore check has
        // passed.
        File bundleArchive = designBundlesService.getBundleArchive(projectKey, bundleId);
        // Only this bundle is added to the project payload for the partial sync.
        dssProject.bundles.add(buildDSSBundle(bundleId, bundleArchive));
        // The handle is closed by try-with-resources even when the sync call throws.
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing bundle upsert: " + projectKey + "." + bundleId);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The delete sends identifiers only. The project ignore check used by the upsert is not
     * applied here.
     */
    private void deleteProjectBundle(String projectKey, String bundleId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating bundle delete: " + projectKey + "." + bundleId);
        DSSBundleIdentifier dssBundleIdentifier = new DSSBundleIdentifier();
        // The node id is resolved before a client handle is taken.
        dssBundleIdentifier.nodeId = getNodeIdMandatory();
        dssBundleIdentifier.projectKey = projectKey;
        dssBundleIdentifier.bundleId = bundleId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing bundle delete: " + projectKey + "." + bundleId);
            handle.getClient().deleteDSSItem(dssBundleIdentifier);
        }
    }

    private void upsertSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ProjectDetails projectDetails;
        // The saved model is read in the same transaction as the project details, after the ignore
        // check has passed.
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(taggableObjectRef.projectKey);
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }

            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(taggableObjectRef.projectKey, taggableObjectRef.id);
        }

        // Partitioned saved models are skipped before any status is computed, so nothing is sent
        // for them.
        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Saved model is partitioned, ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            return;
        }

        // Status comes from the service matching the model type. Any type not listed ends the
        // method without syncing.
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case CLUSTERING:
                savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            default:
                logger.info("Saved model is an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
                return;
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        // The saved model is the only item added to the project payload, so this partial sync
        // covers just this model and its versions.
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model upsert: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The delete sends identifiers only. The ignore and partition checks used by the upsert are
     * not applied, so a delete is sent for any saved model.
     */
    private void deleteSavedModel(TaggableObjectsService.TaggableObjectRef taggableObjectRef) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
        DSSSavedModelIdentifier dssSavedModelIdentifier = new DSSSavedModelIdentifier();
        dssSavedModelIdentifier.nodeId = getNodeIdMandatory();
        dssSavedModelIdentifier.projectKey = taggableObjectRef.projectKey;
        dssSavedModelIdentifier.savedModelId = taggableObjectRef.id;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model delete: " + taggableObjectRef.projectKey + "." + taggableObjectRef.id);
            handle.getClient().deleteDSSItem(dssSavedModelIdentifier);
        }
    }

    /**
     * This sends the whole saved model with its versions, the same payload upsertSavedModel
     * builds. The fullModelId is used only to find the project and saved model and for logging.
     */
    private void upsertSavedModelVersions(String fullModelId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model version upsert: " + fullModelId);
        // Parsed before the transaction opens, so a malformed id fails before anything is read.
        FullModelId fmi = FullModelId.parse(fullModelId);
        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ProjectDetails projectDetails;
        try (Transaction t = transactionService.beginRead()) {
            projectDetails = getProjectDetails(fmi.getProjectKey());
            if (shouldIgnoreProjectForSync(projectDetails.serializedProject)) {
                logger.info(buildIgnoreMessageForSync(projectDetails.serializedProject));
                return;
            }

            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Saved model version is partitioned, ignoring it: " + fullModelId);
            return;
        }

        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION:
                savedModelFullInfo.status = predictionSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case CLUSTERING:
                savedModelFullInfo.status = clusteringSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                savedModelFullInfo.status = LLMSMMgmtService.getStatus_NT(savedModelFullInfo.model);
                break;
            default:
                logger.info("Saved model version type is unknown: " + savedModelFullInfo.model.getType() + ", ignoring it: " + fullModelId);
                return;
        }

        DSSProject dssProject = buildDSSProject(projectDetails);
        dssProject.savedModels.add(buildDSSSavedModelWithVersions(savedModelFullInfo, null));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model version upsert: " + fullModelId);
            handle.getClient().projectPartialSync(dssProject);
        }
    }

    /**
     * The version identifier is built purely from the parsed id, with no local lookup and no
     * transaction.
     */
    private void deleteSavedModelVersion(String fullModelId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating saved model version delete: " + fullModelId);
        DSSSavedModelVersionIdentifier dssSavedModelVersionIdentifier = new DSSSavedModelVersionIdentifier();
        dssSavedModelVersionIdentifier.nodeId = getNodeIdMandatory();
        FullModelId fmi = FullModelId.parse(fullModelId);
        dssSavedModelVersionIdentifier.projectKey = fmi.getProjectKey();
        dssSavedModelVersionIdentifier.savedModelId = fmi.getSavedModelID();
        // Carries the full unparsed id string, while the project key and saved model id come from
        // its parsed parts.
        dssSavedModelVersionIdentifier.fullModelVersionId = fullModelId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing saved model version delete: " + fullModelId);
            handle.getClient().deleteDSSItem(dssSavedModelVersionIdentifier);
        }
    }

    /**
     * Metrics are attached to the saved model version referenced by the evaluation, not to the
     * evaluation store.
     */
    private void upsertEvaluation(String projectKey, String modelEvaluationStoreId, String evaluationRunId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);

        NavigatorService.SavedModelFullInfo savedModelFullInfo = new NavigatorService.SavedModelFullInfo();

        ModelEvaluationStore modelEvaluationStore;
        ModelEvaluationStoresCRUDService.ModelEvaluationHeader modelEvaluationHeader;
        FullModelId fmi;
        try (Transaction t = transactionService.beginRead()) {
            // find the modelEvaluationHeader
            modelEvaluationStore = modelEvaluationStoresCRUDService.getMandatoryUnsafe(projectKey, modelEvaluationStoreId);
            // Only the store's own opt-out flag is checked in this path. The project-level ignore
            // check used by the other upserts is not called here.
            if (modelEvaluationStore.governSyncOptOut) {
                logger.info("Model evaluation store opts out from govern sync, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            // All evaluations of the store are listed and matched on evaluation id. If several
            // headers share the id, findAny takes any one of them.
            Optional<ModelEvaluationStoresCRUDService.ModelEvaluationHeader> modelEvaluationHeaderOptional = modelEvaluationStoresCRUDService.listEvaluations(modelEvaluationStore, null, -1).stream()
                    .filter(meh -> Strings.equals(meh.evaluation.ref.evaluationId, evaluationRunId))
                    .findAny();

            if (modelEvaluationHeaderOptional.isEmpty()) {
                logger.info("Evaluation run is missing from the Model evaluation store, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            modelEvaluationHeader = modelEvaluationHeaderOptional.get();

            // This check guards the cast to TabularModelEvaluation below. Other evaluation kinds
            // carry no model reference.
            if (!modelEvaluationHeader.isTabular()) {
                logger.info("Non tabular Model Evaluations do not have a dss-model, ignoring it.");
                return;
            }

            // look for saved model version
            fmi = ((TabularModelEvaluation)modelEvaluationHeader.evaluation).modelRef;
            // A tabular evaluation without a model reference is skipped, so fmi is non-null from
            // here on.
            if (fmi == null) {
                logger.info("FullModelId is missing from the evaluation run, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                return;
            }
            // The saved model is looked up in the project named by fmi, which can differ from the
            // store's projectKey.
            savedModelFullInfo.model = savedModelsCRUDService.getMandatoryUnsafe(fmi.getProjectKey(), fmi.getSavedModelID());
        }

        if (savedModelFullInfo.model.isPartitioned()) {
            logger.info("Associated saved model version is partitioned, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
            return;
        }

        // Only prediction models send metrics. Clustering, LLM and unknown types are only logged.
        // break and return behave the same here because nothing follows the switch.
        switch (savedModelFullInfo.model.getType()) {
            case PREDICTION: {
                DSSSavedModelVersionEvaluationMetrics dssSavedModelVersionEvaluationMetrics = new DSSSavedModelVersionEvaluationMetrics();
                dssSavedModelVersionEvaluationMetrics.dssSavedModelVersionIdentifier = buildDSSSavedModelVersionIdentifier(fmi);
                // A single-entry map of store id to (store, [this header]), so only this one run's
                // metrics are sent.
                dssSavedModelVersionEvaluationMetrics.evaluationMetrics.addAll(buildDataPoints(Collections.singletonMap(modelEvaluationStore.getId(), ImmutablePair.of(modelEvaluationStore, Lists.newArrayList(modelEvaluationHeader)))));
                try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
                    logger.info("Syncing evaluation metrics upsert: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId);
                    handle.getClient().modelVersionEvaluationMetricsPartialSync(dssSavedModelVersionEvaluationMetrics);
                }
                break;
            }
            case CLUSTERING:
                logger.info("Associated saved model is clustering, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                break;
            case LLM_GENERIC_RAW:
            case LLM_GENERIC_PROMPTABLE_COMPLETION:
            case LLM_CLASSIFICATION:
                logger.info("Associated saved model is of an LLM type, ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                break;
            default:
                logger.info("Associated saved model is of an unknown type: " + savedModelFullInfo.model.getType() + ", ignoring it: " + projectKey + "." + modelEvaluationStoreId + "." + evaluationRunId + " " + fmi.toString());
                return;
        }
    }

    private void upsertAPIDeploymentInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer infrastructure upsert: " + infraId);
        AbstractAPIDeploymentInfra infra;
        // No opt-out or ignore check applies to infrastructures. Whatever the DAO returns is cast
        // to AbstractAPIDeploymentInfra.
        try (Transaction ignored = transactionService.beginRead()) {
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        // Deployer items are keyed by node id only, not by project.
        deployerItems.nodeId = getNodeIdMandatory();
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer infrastructure upsert: " + infraId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    /**
     * The delete sends only the infra id and node id. Nothing is read locally, so it does not
     * depend on the infra still existing.
     */
    private void deleteAPIDeployerInfra(String infraId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer infrastructure delete: " + infraId);
        DSSAPIDeployerInfraIdentifier dssAPIInfraIdentifier = new DSSAPIDeployerInfraIdentifier();
        dssAPIInfraIdentifier.nodeId = getNodeIdMandatory();
        dssAPIInfraIdentifier.infraId = infraId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer infrastructure delete: " + infraId);
            handle.getClient().deleteDeployerItem(dssAPIInfraIdentifier);
        }
    }

    private void upsertAPIDeployerDeployment(String deploymentId) throws Exception {
        logger.info("Initiating API Deployer deployment upsert: " + deploymentId);
        AbstractAPIServiceDeployment deployment;
        AbstractAPIDeploymentInfra infra;
        try (Transaction ignored = transactionService.beginRead()) {
            deployment = (AbstractAPIServiceDeployment) apiServiceDeploymentsDAO.getMandatoryUnsafe(deploymentId);
            // Both reads happen in the same transaction, so the infra matches the deployment's
            // infraId as seen at that moment.
            infra = (AbstractAPIDeploymentInfra) apiNodeInfrasDAO.getMandatoryUnsafe(deployment.infraId);
        }

        DSSDeployerItems deployerItems = new DSSDeployerItems();
        deployerItems.nodeId = getNodeIdMandatory();
        // The infra is sent together with the deployment, so the deployment's infra is included in
        // the same sync.
        deployerItems.apiInfras.add(buildDSSAPIDeployerInfra(infra));
        deployerItems.apiDeployments.add(buildDSSAPIDeployerDeployment(deployment, infra));
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer deployment upsert: " + deploymentId);
            handle.getClient().deployerPartialSync(deployerItems);
        }
    }

    /**
     * The delete sends only the deployment id and node id. No local state is read.
     */
    private void deleteAPIDeployerDeployment(String deploymentId) throws IOException, CodedException, InterruptedException {
        logger.info("Initiating API Deployer deployment delete: " + deploymentId);
        DSSAPIDeployerDeploymentIdentifier dssAPIDeployment = new DSSAPIDeployerDeploymentIdentifier();
        dssAPIDeployment.nodeId = getNodeIdMandatory();
        dssAPIDeployment.deploymentId = deploymentId;
        try (SingleGovernIntegrationClientHandle handle = SingleGovernIntegrationClientHandle.getHandle()) {
            logger.info("Syncing API Deployer deployment delete: " + deploymentId);
            handle.getClient().deleteDeployerItem(dssAPIDeployment);
        }
    }

}
