/*
 * Manages the on-disk versions of prediction saved models. It lists which version folders count as
 * usable or final, builds per-version status headers for internal and MLflow-imported models, and
 * deletes single versions, intermediate recipe versions and partition versions that no base
 * version references any more. It also copies a model trained in an analysis into a new
 * saved-model version folder, including the partitioned case, and switches the active version.
 * listValidVersions is the shared core that most listing, cleaning and deletion paths go through.
 * Methods ending in _NT assert that no transaction is attached, while setActive needs an attached
 * write transaction.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.coreservices.flow.ISavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.core.SavedModelOriginInfo;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.partitioning.PartitioningUtils;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.server.notifications.backend.ModelVersionDeletedEvent;
import com.daltetra.dip.server.notifications.backend.TaggableObjectChangedEvent;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.PubSubService;
import com.daltetra.dip.server.services.RecipeSchemaChangeService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.DimensionType;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring singleton whose collaborators are injected by the container. It overrides
 * listUsableVersions from SMMgmtService, and everything else builds on the private version listing
 * below.
 */
@Service
public class PredictionSMMgmtService extends SMMgmtService {


    /**
     * Saves the saved model in setActive and adds the deployed-version suffix and label after
     * copies from an analysis.
     */
    @Autowired
    private ISavedModelsCRUDService crudService;
    /**
     * Publishes ModelVersionDeletedEvent right away after a deletion, and the active-version
     * change event only after the surrounding transaction.
     */
    @Autowired
    private PubSubService pubSub;
    /**
     * Queried twice by cleanUnreferencedPartitionedModelsNoFail, before and after listing, to
     * detect training or modification in between.
     */
    @Autowired
    private PredictionSavedModelStateService smStateService;
    /**
     * Used by setActive to compute schema changes between the old and new active versions and
     * propagate them to downstream outputs.
     */
    @Autowired
    private RecipeSchemaChangeService recipeSchemaChangeService;
    /**
     * Asked by setActive to restore the new active version asynchronously once the write
     * transaction commits.
     */
    @Autowired
    private OffloadService offloadService;
    private static final String DSS_PIPELINE_META = "dss_pipeline_meta.json";

    /**
     * Status entry for one version: the snippet is built by getStatus_NT from the version's model
     * details, and smOrigin is a place for that version's origin information.
     */
    public static class PredictionSMVersionHeader extends SMVersionHeader<PredictionModelSnippetData> {
        public SavedModelOriginInfo smOrigin;
    }

    /**
     * Status sent to the UI: the active version id, the saved model's mini task and one header per
     * version whose details could be read.
     */
    @UIModel
    public static class PredictionSMStatus extends SMStatus<PredictionSMVersionHeader> {
        public PredictionMLTask task;
    }

    /**
     * Deletes partition version folders that no valid base version's partitioned extract
     * references. It follows a check, list, recheck pattern: it skips if the state is unknown or
     * training, lists candidates, then recomputes the state and aborts if the state became unsafe
     * or lastModifiedOn moved forward. This way a version written during the scan cannot lose its
     * partitions. Non-partitioned models return at once, and deletion errors are only logged.
     */
    public void cleanUnreferencedPartitionedModelsNoFail(SavedModel sm) {
        if (!sm.isPartitioned()) {
            return;
        }

       // This first snapshot's lastModifiedOn is the baseline compared after the listing.
       PredictionSavedModelStateService.SavedModelState initialSmState = smStateService.compute(sm);
        if (initialSmState.unknown || initialSmState.isBeingTrained) {
           logger.info(String.format("Saved model state %s is not safe for cleaning of unreferenced partitioned models, skipping", initialSmState));
           return;
        }

        // An empty result can also mean that some version's extract could not be parsed, in which
        // case nothing is deleted at all.
        Set<File> partVersionsToDelete = computeUnreferencedPartitionedModels(sm);

        if (partVersionsToDelete.isEmpty()) {
            logger.info("No unreferenced partitioned model found");
            return;
        }

        // Recomputed after the listing, which reads many files, so that training started or
        // versions written meanwhile are noticed.
        PredictionSavedModelStateService.SavedModelState currentSmState = smStateService.compute(sm);
        if (currentSmState.unknown || currentSmState.isBeingTrained) {
            logger.info(String.format("Saved model state %s is not safe for cleaning of unreferenced partitioned models, skipping", currentSmState));
            return;
        }

        // Last modified time changed since our check: do not delete in doubt
        if (currentSmState.lastModifiedOn > initialSmState.lastModifiedOn) {
            logger.info(String.format("Saved model %s has changed, skipping cleaning of unreferenced partitioned models", sm.id));
            return;
        }

        logger.info(String.format("Actually performing deletion of unreferenced partitioned models for saved model %s", sm.id));
        // Each folder is deleted on its own, so one failure is logged and the remaining folders
        // are still attempted.
        for(File dirToDelete : partVersionsToDelete) {
            forceDeleteNoFail(dirToDelete);
        }
    }

    /**
     * Builds a partition name to version multimap from the extracts of all valid versions,
     * intermediate ones included, then walks partversions/<encoded partition>/<version> and
     * registers each usable folder missing from the map. Example: if the extracts only reference
     * {"FR" -> "100"} and disk holds FR/100 and FR/90, only FR/90 is returned.
     */
    private Set<File> computeUnreferencedPartitionedModels(SavedModel sm) {
        logger.info(String.format("Start listing unreferenced partitioned models for deletion, for saved model %s", sm.id));
        Set<File> partVersionsToDelete = new HashSet<>();
        // A multimap is needed because different base versions may reference different versions of
        // the same partition, and all of them must be kept.
        Multimap<String, String> usedPartitions = HashMultimap.create();

        // Passing false also includes non-final recipe versions, so their partitions are protected
        // too.
        for (SMVInfo smvInfo : listValidVersions(sm, false)) {
            // PartitionedModelExtract can fail to be parsed: log a warning and register nothing for deletion
            PartitionedModelExtract pme = null;
            try {
                pme = smvInfo.fmi.getPartitionedModelExtract();
            } catch (Throwable e) {
                logger.warn(String.format("Failed to parse model information for fmi '%s'", smvInfo.fmi), e);
                return new HashSet<>();
            }

            // A version whose extract could not be parsed stops the listing above, so partition
            // versions it may reference are never registered for deletion.
            if (pme != null) {
                for (Map.Entry<String, String> e : pme.versions.entrySet()) {
                    usedPartitions.put(e.getKey(), e.getValue());
                }
            }
        }

        // When the base folder of partition versions does not exist, nothing is registered and the
        // set stays empty.
        File pversionsFolder = MLPaths.savedModelPartVersionBaseFolder(sm);
        if (pversionsFolder.isDirectory()) {
            for (File partition : pversionsFolder.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
                for (File modelPartVersion : partition.listFiles(DKUFileUtils.FileFilter.DIRECTORIES)) {
                    String partitionId = partition.getName();
                    // Folder names hold the encoded partition name while extracts are keyed by the
                    // decoded one, so the name is decoded before the lookup; copyFromMLTask
                    // encodes it on write.
                    String partitionName = PartitioningUtils.decode(partitionId);
                    // This identifier is only used for the usability check of the folder; its base
                    // version is taken from sm.activeVersion.
                    FullModelId partitionFmi = new FullModelId(sm.projectKey, sm.getId(), sm.activeVersion, partitionName, modelPartVersion.getName());
                    if (!partitionFmi.isModelUsable()) {
                        logger.debug("Ignoring non model directory " + modelPartVersion.getAbsolutePath());
                        continue;
                    }
                    // Membership is tested on the exact partition and version pair, so another
                    // version of the same partition being referenced does not protect this one.
                    if (!usedPartitions.containsEntry(partitionName, modelPartVersion.getName())) {
                        partVersionsToDelete.add(modelPartVersion);
                        logger.info("Registering version " + modelPartVersion.getName() + " for partition " + partitionName + " of model " + sm.id + " saved as " + partitionId + " on disk for deletion");
                    }
                }
            }
        }
        return partVersionsToDelete;
    }

    /**
     * Deletes the versions written by job jobId that are neither active nor the final version of a
     * job, meaning the intermediate versions a recipe run left behind. The last update of each job
     * is marked final by listValidVersions and is therefore kept.
     */
    public void cleanTemporaryVersionsForPartitionedSavedModels(SavedModel sm, String jobId) {
        if (!sm.isPartitioned()) {
            logger.warn("Cannot clean temporary version for not-partitioned model, skipping");
            return;
        }

        // smo is only non-null for partitioned versions that have an origin file, so versions
        // without origin info are never selected here.
        List<FullModelId> temporaryVersionsToDelete = listValidVersions(sm, false).stream()
                .filter(smvInfo -> !smvInfo.isActiveOrFinal && (smvInfo.smo != null && StringUtils.equals(smvInfo.smo.jobId, jobId)))
                .map(smvInfo -> smvInfo.fmi).collect(Collectors.toList());

        if (temporaryVersionsToDelete.size() == 0) {
            return;
        }

        logger.info(String.format("Deleting temporary versions of Saved model (%s), for jobId (%s) associated corresponding to following fmis: %s", sm.id, jobId, temporaryVersionsToDelete));
        for (FullModelId fmiToDelete : temporaryVersionsToDelete) {
            // Only each selected version's own model folder is removed; partition version folders
            // are left for cleanUnreferencedPartitionedModelsNoFail.
            forceDeleteNoFail(fmiToDelete.getModelFolder());
        }
        logger.info(String.format("Done deleting temporary versions of Saved model (%s), for jobId (%s)", sm.id, jobId));
    }

    /**
     * Only IOException is caught and logged; runtime exceptions from the delete still reach the
     * caller.
     */
    private void forceDeleteNoFail(File directory) {
        try {
            DKUFileUtils.forceDelete(directory);
        } catch (IOException e) {
            logger.warn(String.format("Failed deleting directory '%s'", directory), e);
        }
    }

    /**
     * Usable means final: for partitioned models these are the active version, versions without a
     * jobId and the last update of each job; for non-partitioned models every usable folder
     * counts.
     */
    @Override
    public List<FullModelId> listUsableVersions(SavedModel sm) {
        return listValidVersions(sm, true).stream().map(info -> info.fmi).collect(Collectors.toList());
    }


    /**
     * Classifies each usable version folder. Non-partitioned models mark all of them final.
     * Partitioned versions without an origin file are dropped, those without a jobId are final,
     * and the active one is final. Other job versions are non-final and kept only when
     * onlyFinalVersions is false. Afterwards the highest jobIdUpdate of each job is forced to
     * final. Example: job J with A (update 1) and B (update 2), neither active: with true only B
     * is returned; with false A is non-final and B final.
     */
    private List<SMVInfo> listValidVersions(SavedModel sm, boolean onlyFinalVersions) {
        // Keyed by FullModelId; the final loop puts the very same fmi instance again, so a
        // non-final entry for that version is replaced by a final one.
        Map<FullModelId, SMVInfo> ret = new HashMap<FullModelId, SMVInfo>();
        // keep the most recently updated version of each job on the side
        final Map<String, Pair<FullModelId, SavedModelOriginInfo>> jobIdToFmiWithSmo = new HashMap<String, Pair<FullModelId, SavedModelOriginInfo>>();
        for (File f : listVersionFolders(sm)) {
            final FullModelId fmi = new FullModelId(sm.projectKey, sm.id, f.getName());
            try {
                // Folders that are not usable models are skipped without logging.
                if (!fmi.isModelUsable()) continue;
                // If not a partitioned model, do not parse origin file as it is useless
                if (!sm.isPartitioned()) {
                    ret.put(fmi, new SMVInfo(fmi, true));
                    continue;
                }
                // A partitioned version without an origin file is left out of the result entirely,
                // even when it is the active version.
                if (!fmi.getSmOriginFile().exists()) {
                    continue;
                }

                SavedModelOriginInfo smo = fmi.getSmOrigin();
                // Versions not produced by a job, such as manual deployments, are always final.
                if (null == smo.jobId)  {
                    ret.put(fmi, new SMVInfo(fmi, true, smo));
                    continue;

                }

                final boolean activeVersion = StringUtils.equals(sm.activeVersion, fmi.getSavedModelVersionID());
                if (activeVersion) {
                    ret.put(fmi,  new SMVInfo(fmi, true, smo));
                } else if (!onlyFinalVersions) {
                    ret.put(fmi,  new SMVInfo(fmi, false, smo));
                }

                // first time we see this job id, or a later update of it: remember this version
                if (smo.jobIdUpdate != null && ( !jobIdToFmiWithSmo.containsKey(smo.jobId) || jobIdToFmiWithSmo.get(smo.jobId).second.jobIdUpdate < smo.jobIdUpdate)) {
                    jobIdToFmiWithSmo.put(smo.jobId, new Pair<FullModelId, SavedModelOriginInfo>(fmi, smo));
                }

            } catch (IOException e) {
                logger.warn("Failed to parse model version " + fmi.getSavedModelVersionID(), e);
            }
        }
        // The last version of every job is always considered final, as it is the one referenced
        // by the partitioned extract.
        for (String id : jobIdToFmiWithSmo.keySet()) {
            Pair<FullModelId, SavedModelOriginInfo> info = jobIdToFmiWithSmo.get(id);
            ret.put(info.first, new SMVInfo(info.first, true, info.second));
        }
        // Order follows the HashMap, not version age; callers that need the latest version must
        // sort or compare themselves.
        return new ArrayList<>(ret.values());
    }

    /**
     * One listed version: whether it is active or final, and its origin info, which is null for
     * non-partitioned models.
     */
    private static class SMVInfo {
        final FullModelId fmi;
        final boolean isActiveOrFinal;
        final @Nullable SavedModelOriginInfo smo;

        private SMVInfo(FullModelId fmi, boolean isActiveOrFinal) {
            this(fmi, isActiveOrFinal, null);
        }

        private SMVInfo(FullModelId fmi, boolean isActiveOrFinal, SavedModelOriginInfo smo) {
            this.fmi = fmi;
            this.isActiveOrFinal = isActiveOrFinal;
            this.smo = smo;
        }
    }


    /**
     * Defaults to final versions only, matching listUsableVersions.
     */
    public PredictionSMStatus getStatus_NT(SavedModel sm) {
        return getStatus_NT(sm, true);
    }

    /**
     * Builds the status by reading every listed version's details from disk, so it must run
     * outside a transaction. A version whose details or metadata fail to load is logged and
     * omitted, so the status can list fewer versions than exist on disk.
     */
    public PredictionSMStatus getStatus_NT(SavedModel sm, boolean onlyFinalVersions) {
        TransactionContext.assertNoAttachedTransaction();

        PredictionSMStatus ret = new PredictionSMStatus();
        ret.activeVersionId = sm.activeVersion;
        ret.task = (PredictionMLTask) sm.miniTask;
        // INTERNAL and EXTERNAL_MLFLOW fill the version list, agent and retrieval-augmented types
        // throw, and any other handling type returns a status with no versions.
        switch (sm.savedModelType.savedModelHandlingType) {
            case INTERNAL :
                ret.task = (PredictionMLTask) sm.miniTask;
                for (SMVInfo version : listValidVersions(sm, onlyFinalVersions)) {
                    FullModelId fmi = version.fmi;
                    PredictionSMVersionHeader vh = new PredictionSMVersionHeader();
                    vh.versionId = fmi.getSavedModelVersionID();
                    // The active flag is plain string equality with the saved model's
                    // activeVersion.
                    vh.active = vh.versionId.equals(ret.activeVersionId);
                    try { // We can run into an EOF or other parsing problems error in make model details
                        PredictionModelDetails pmd = PredictionResultsReader.makeModelDetails(fmi);
                        // The task cast below sits inside the try, so a task of another subtype
                        // fails this version through the catch rather than failing the whole
                        // status.
                        if (pmd instanceof ClassicalPredictionModelDetails) {
                            // Pass the task's cost matrix weights on to the model details
                            ((ClassicalPredictionModelDetails) pmd).headTaskCMW = ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) ret.task).modeling.metrics.costMatrixWeights;
                        }
                        vh.snippet = PredictionResultsReader.makeSnippet(pmd);
                        // Internally trained versions are always reported as DSS-managed, whatever
                        // the snippet held before.
                        vh.snippet.savedModelType = SavedModel.SavedModelType.DSS_MANAGED;
                        // Without train info the session date falls back to 0.
                        vh.snippet.sessionDate = vh.snippet.trainInfo == null? 0 : vh.snippet.trainInfo.endTime;
                        // Reading the extract can throw, which drops the version through the catch
                        // like any parse error.
                        vh.snippet.partitions = fmi.isPartitionedBaseModel() ? fmi.getPartitionedModelExtract() : null; //Only relevant for partitioned models
                        ret.versions.add(vh);
                    } catch (Exception e) {
                        logger.warn("Failed to create model snippet", e);
                    }
                }
                break;
            case EXTERNAL_MLFLOW:
                // Same per-version loop, but most snippet fields come from the imported-model
                // metadata instead of training results.
                for (SMVInfo version : listValidVersions(sm, onlyFinalVersions)) {
                    FullModelId fmi = version.fmi;
                    PredictionSMVersionHeader vh = new PredictionSMVersionHeader();
                    vh.versionId = fmi.getSavedModelVersionID();
                    vh.active = vh.versionId.equals(ret.activeVersionId);
                    try { // We can run into an EOF or other parsing problems error in makeModelDetails
                        // Read first so that missing MLflow metadata drops the version before any
                        // snippet field is set.
                        MLFlowModelVersionInfo mlFlowImportedModelMetadata = fmi.getMLflowImportedModelMetadata();
                        PredictionModelDetails pmd = PredictionResultsReader.makeModelDetails(fmi);

                        vh.snippet = PredictionResultsReader.makeSnippet(pmd);
                        // The metadata decides the reported type: proxy models versus MLflow
                        // pyfunc models.
                        vh.snippet.savedModelType = mlFlowImportedModelMetadata.isProxyModel() ? SavedModel.SavedModelType.PROXY_MODEL : SavedModel.SavedModelType.MLFLOW_PYFUNC;
                        vh.snippet.sessionDate = pmd.sessionDate;
                        // Imported models have no training session, so the version id serves as
                        // both the model id and the display name.
                        vh.snippet.trainInfo.modelId = fmi.getSavedModelVersionID();
                        vh.snippet.userMeta.name = fmi.getSavedModelVersionID();

                        vh.snippet.importedOn = mlFlowImportedModelMetadata.importedOn;
                        vh.snippet.mlflowOrigin = mlFlowImportedModelMetadata.origin;
                        vh.snippet.timeCreated = mlFlowImportedModelMetadata.timeCreated;

                        vh.snippet.flavorsLabels = mlFlowImportedModelMetadata.flavorsLabels;
                        vh.snippet.pyfuncLabels = mlFlowImportedModelMetadata.pyfuncLabels;

                        vh.snippet.fromDatabricksConnection = mlFlowImportedModelMetadata.fromDatabricksConnection;
                        vh.snippet.fromDatabricksModelName = mlFlowImportedModelMetadata.fromDatabricksModelName;
                        vh.snippet.useUnityCatalog = mlFlowImportedModelMetadata.useUnityCatalog;

                        if(mlFlowImportedModelMetadata.isProxyModel()) {
                            // The proxy configuration is only copied for proxy models, while the
                            // endpoint info below is copied in every case.
                            vh.snippet.proxyModelConfiguration = mlFlowImportedModelMetadata.proxyModelVersionConfiguration.proxyModelConfiguration;
                        }
                        vh.snippet.proxyModelEndpointInfo = mlFlowImportedModelMetadata.proxyModelEndpointInfo;

                        vh.snippet.inputFormat = mlFlowImportedModelMetadata.inputFormat;
                        vh.snippet.outputFormat = mlFlowImportedModelMetadata.outputFormat;

                        vh.snippet.mlflowClassLabels = mlFlowImportedModelMetadata.classLabels;

                        vh.snippet.mlflowEvaluationDatasetSmartName = mlFlowImportedModelMetadata.evaluationDatasetSmartName;
                        vh.snippet.mlflowSignatureAndFormatsGuessingDatasetSmartName = mlFlowImportedModelMetadata.signatureAndFormatsGuessingDataset;
                        vh.snippet.mlflowGuessingDatasetSamplingParam = mlFlowImportedModelMetadata.guessingDatasetSamplingParam;
                        vh.snippet.mlflowEvaluationSamplingParam = mlFlowImportedModelMetadata.evaluationSamplingParam;
                        vh.snippet.mlflowEvaluationTargetColumnName = mlFlowImportedModelMetadata.targetColumnName;
                        ret.versions.add(vh);
                    } catch (Exception e) {
                        logger.warn("Failed to create model snippet", e);
                    }
                }
                break;
            case PYTHON_AGENT:
            case PLUGIN_AGENT:
            case EXTERNAL_AGENT:
            case TOOLS_USING_AGENT:
            case STRUCTURED_AGENT:
            case RETRIEVAL_AUGMENTED_LLM:
                // These handling types do not hold prediction models and must not reach this
                // service.
                throw new IllegalArgumentException("Should not be here");
            default:
                break;
        }

        return ret;
    }

    /**
     * Removes the restrictive ACL mask on the folder and then force-deletes it; IOExceptions from
     * either step reach the caller.
     */
    private void deleteModelVersion_NT(File versionFolder) throws IOException {
        TransactionContext.assertNoAttachedTransaction();
        FilesystemACLUtils.removeACLRestrictiveMask(versionFolder);
        DKUFileUtils.forceDelete(versionFolder);
    }


    /**
     * @param removeIntermediate : In case of version generated by recipe, remove all related version. Useful only for partition
     **/
    public void deleteVersion_NT(SavedModel sm, String version, boolean removeIntermediate) throws IOException {
        // Preconditions: the version is not the active one and is a usable model, otherwise
        // IllegalArgumentException. With removeIntermediate on a partitioned model, the
        // intermediate path logs its own failures, so the deletion event is still published even
        // if nothing was removed.
        TransactionContext.assertNoAttachedTransaction();

        // The active version must be switched with setActive before it can be deleted.
        if (StringUtils.equals(sm.activeVersion, version)) throw new IllegalArgumentException("Cannot delete a model's active version");
        logger.info("Removing model " + sm.getId() + " version " + version);
        // Only used by the plain deletion branch; the intermediate branch derives folders from
        // FullModelId.
        File versionFolder = MLPaths.savedModelVersionFolder(sm, version);
        FullModelId fmi = new FullModelId(sm.projectKey, sm.getId(), version);
        if (!fmi.isModelUsable()) throw new IllegalArgumentException("Can't find valid model version: " + version);
        
        // On non-partitioned models removeIntermediate is ignored and only the version folder is
        // removed.
        if (removeIntermediate && sm.isPartitioned()) {
            removeModelAndIntermediateVersions_NT(sm, version);
        } else {
            deleteModelVersion_NT(versionFolder);
        }

        // The event identifies the deleted version by the string form of its FullModelId.
        pubSub.publish(new ModelVersionDeletedEvent(new FullModelId(sm.getProjectKey(), sm.getId(), version).toString()));
    }

    /**
     * Collects the given version plus every non-final version sharing its jobId when the version
     * was trained from a recipe, then deletes each folder. Example: job J wrote 10, 11 and 12, and
     * 12 is deleted; 10 and 11 are non-final with jobId J and go too. A missing or unreadable
     * origin file returns early without deleting anything, including the requested version.
     */
    private void removeModelAndIntermediateVersions_NT(SavedModel sm, String version) {
        TransactionContext.assertNoAttachedTransaction();
        // Only checked when assertions are enabled; callers already test isPartitioned.
        assert sm.isPartitioned();
        String jobId = null;
        FullModelId mainFmi = new FullModelId(sm.projectKey, sm.id, version);
        Set<FullModelId> fmisToRemove = new HashSet<>();
        fmisToRemove.add(mainFmi);

        try {
            File originFile = mainFmi.getSmOriginFile();
            if (originFile.isFile()) {
                SavedModelOriginInfo smOrigin = mainFmi.getSmOrigin();
                // Only recipe-trained versions yield a jobId; for any other origin only the
                // requested version is removed.
                if (smOrigin.origin == SavedModelOriginInfo.Origin.TRAINED_FROM_RECIPE) {
                    jobId = smOrigin.jobId;
                }
            } else {
                logger.warn(mainFmi.getModelFolder().getAbsolutePath() + " does not seem to be a model folder or lacks origin info");
                return;
            }
        } catch (IOException e) {
            logger.warn("Failed to parse model version " + version, e);
            return;
        }

        // A null or blank jobId skips the sweep, so no unrelated version is matched on an empty
        // id.
        if (StringUtils.isNotBlank(jobId)) {
            logger.info("Removing also intermediate versions of model " + sm.getId() + " version " + version);
            for (SMVInfo versionInfo : listValidVersions(sm, false)) {
                // Final versions, meaning active, job-less or last of a job, are never swept as
                // intermediates; the requested version is already in the set from the start.
                if (!versionInfo.isActiveOrFinal) {
                    FullModelId fmi = versionInfo.fmi;
                    try {
                        File originFile = fmi.getSmOriginFile();
                        if (originFile.isFile()) {
                            SavedModelOriginInfo smOrigin = fmi.getSmOrigin();
                            if (StringUtils.equals(smOrigin.jobId, jobId)) {
                                logger.info("Adding intermediate model " + sm.getId() + " version " + version + " for removal");
                                fmisToRemove.add(fmi);
                            }
                        } else {
                            logger.warn("No origin recorded for model " + fmi);
                            continue;
                        }
                    } catch (IOException e) {
                        logger.warn("Failed to process model version " + fmi, e);
                    }
                }
            }
        }

        // Each deletion is independent: a failure is logged and the remaining folders are still
        // attempted.
        for (FullModelId fmiToRemove : fmisToRemove) {
            try {
                logger.info("Actually deleting model with fmi: " + fmiToRemove);
                deleteModelVersion_NT(fmiToRemove.getModelFolder());
            } catch (IOException e) {
                logger.warn("Failed to delete fmi " + fmiToRemove, e);
            }
        }
    }




    /**
     * Copies an analysis model as the first version of a saved model and makes it active. A
     * partition gets the current time in milliseconds as a decimal string, while a base model gets
     * "initial". For partitions, createFromPartitionedMLTask overwrites activeVersion with the
     * base version afterwards.
     */
    public String createFromMLTask(FullModelId fmi, SavedModel targetSM, boolean suffixVersion) throws Exception {
        String versionId = fmi.isModelPartition() ? "" + System.currentTimeMillis() : "initial";
        targetSM.activeVersion = versionId;

        copyFromMLTask(fmi, targetSM, versionId);

        // If partition of model, only add suffix at the end
        if (suffixVersion) {
            crudService.addDeployedSavedModelVersionSuffixAndUpdateLabel(targetSM, versionId);
        }

        return versionId;
    }

    /**
     * Copies an analysis model as a new timestamp-named version without changing activeVersion;
     * the caller switches with setActive if needed. copyFromMLTask still replaces
     * targetSM.miniTask and lastExportedFrom.
     */
    public String updateFromMLTask(FullModelId fmi, SavedModel targetSM, boolean addSuffix) throws Exception {
        String newVersionId = "" + System.currentTimeMillis();
        copyFromMLTask(fmi, targetSM, newVersionId);

        if (addSuffix) {
            crudService.addDeployedSavedModelVersionSuffixAndUpdateLabel(targetSM, newVersionId);
        }

        return newVersionId;
    }

    /**
     * Order matters: every DONE partition is first copied into its own partition version folder,
     * then the base model is copied and made active. The extract is then rewritten to point at the
     * copied partitions, and the suffix label is added once for the base version. Partitions that
     * are not DONE or that fail are skipped and later removed from the extract.
     */
    public void createFromPartitionedMLTask(FullModelId fmi, SavedModel targetSM) throws Exception {
        Map<String, String> partitionToVersion = new HashMap<>();
        for (FullModelId fmiPart : StratifiedModelUtils.fetchPartitionFmis(fmi)) {
            String partitionName = fmiPart.getPartitionName();
            try {
                // The partition's training state is read from its train_info.json; only DONE
                // partitions are exported.
                ModelTrainInfo mti = fmiPart.parseModelFile("train_info.json", ModelTrainInfo.class);
                if (ModelTrainInfo.ModelTrainState.DONE != mti.state) {
                    logger.warn("Skipping non DONE partition " + partitionName);
                    continue;
                }
                // No suffix per partition: the label is updated once for the base version at the
                // end.
                String partVersionId = createFromMLTask(fmiPart, targetSM, false);
                partitionToVersion.put(partitionName, partVersionId);
            } catch (Exception e) {
                logger.warn("Failed to turn model partition " + partitionName + " into a saved model", e);
            }
        }

        // The base model is not a partition, so its version id here is "initial".
        targetSM.activeVersion = createFromMLTask(fmi.getPartitionedBaseModel(), targetSM, false);

        preparePartitionedSavedModelFolder(fmi, targetSM, partitionToVersion, targetSM.activeVersion);

        crudService.addDeployedSavedModelVersionSuffixAndUpdateLabel(targetSM, targetSM.activeVersion);
    }

    /**
     * Reverse order from creation: the base version is copied first with a suffix to get the
     * version id, then each DONE partition gets its own timestamp version, and the extract is
     * rewritten. The returned base version id is not made active here.
     */
    public String updateFromPartitionedMLTask(FullModelId fmi, SavedModel targetSM) throws Exception {
        Map<String, String> partitionToVersion = new HashMap<>();
        String versionId = updateFromMLTask(fmi.getPartitionedBaseModel(), targetSM, true);

        for (FullModelId fmiPart : StratifiedModelUtils.fetchPartitionFmis(fmi)) {
            String partitionName = fmiPart.getPartitionName();
            try {
                ModelTrainInfo mti = fmiPart.parseModelFile("train_info.json", ModelTrainInfo.class);
                if (ModelTrainInfo.ModelTrainState.DONE != mti.state) {
                    logger.warn("Skipping non DONE partition " + partitionName);
                    continue;
                }
                String partVersionId = updateFromMLTask(fmiPart, targetSM, false);
                partitionToVersion.put(partitionName, partVersionId);
            } catch (Exception e) {
                logger.warn("Failed to turn model partition " + partitionName + " into a saved model", e);
            }
        }

        preparePartitionedSavedModelFolder(fmi, targetSM, partitionToVersion, versionId);
        return versionId;
    }

    /**
     * Adapts the analysis's partitioned extract to the saved model. Its versions map becomes
     * partitionToVersion, summaries of partitions that were not copied are dropped, and the others
     * are repointed at the copied partitions. The result is saved in the new base version folder
     * together with core_params.json and model-level files taken from one partition folder.
     * Example: partition "FR" copied as version "v" gets fullModelId FullModelId(projectKey, smId,
     * newVersionId, "FR", "v").
     */
    private void preparePartitionedSavedModelFolder(FullModelId fmi, SavedModel targetSM, Map<String, String> partitionToVersion, String newVersionId) throws IOException {
        FullModelId newBaseModelFmi = new FullModelId(targetSM.projectKey, targetSM.id, newVersionId);
        File versionFolder = newBaseModelFmi.getModelFolder();
        PartitionedModelExtract extract = fmi.getPartitionedModelExtract();

        extract.versions = partitionToVersion;
        // An explicit iterator is needed so that summaries can be removed while walking the map's
        // values.
        Iterator<PartitionedModelExtract.PartitionedModelSummary> iterator = extract.summaries.values().iterator();
        while (iterator.hasNext()) {
            PartitionedModelExtract.PartitionedModelSummary summary = iterator.next();
            if (!partitionToVersion.containsKey(summary.snippet.partitionName)) {
                // The extract's accounting for the removed summary's state is adjusted before the
                // summary itself is dropped.
                extract.decreaseState(summary.state);
                iterator.remove();
            } else {
                String partitionName = summary.snippet.partitionName;
                String partitionVersion = partitionToVersion.get(partitionName);
                summary.snippet.fullModelId = new FullModelId(targetSM.projectKey, targetSM.id, newVersionId, partitionName, partitionVersion).toString();
            }
        }
        // Marks the remaining partition states as reused, since they are copies rather than new
        // training.
        extract.setStatesToReused();

        newBaseModelFmi.savePartFile(extract);

        FileUtils.copyFileToDirectory(fmi.getSessionFile("core_params.json"), versionFolder);
        // Any partition serves as the source of shared files, and HashMap order decides which one;
        // an empty map makes next() throw NoSuchElementException.
        Map.Entry<String, String> somePartAndVersion = partitionToVersion.entrySet().iterator().next();
        String encodedPartitionName = PartitioningUtils.encode(somePartAndVersion.getKey());
        File somePartitionFolder = MLPaths.savedModelPartVersionFolder(targetSM, encodedPartitionName, somePartAndVersion.getValue());
        // NoReplacing keeps files already in the base folder, such as the part file and
        // core_params.json, and only .json files are taken.
        DKUFileUtils.copyDirectory(somePartitionFolder, versionFolder, EnumSet.of(DKUFileUtils.CopyDirectoryFlags.NoReplacing),
                (FileFilter)f -> f.getName().endsWith(".json"));
        // The pipeline archive is copied only when that partition has one.
        File dssPipelineFile = DKUFileUtils.getWithinFollowLink(somePartitionFolder, "dss_pipeline_model.gz");
        if (dssPipelineFile.exists())
            FileUtils.copyFileToDirectory(dssPipelineFile, versionFolder);
    }

    /**
     * Builds the minimal task stored on the saved model from the model details' core params and
     * metrics. Backend and environment come from the analysis session's mltask.json for every type
     * except causal models, which do not read it. Unsupported detail types throw
     * IllegalArgumentException.
     */
    private PredictionMLTask createMiniTask(FullModelId fmi, ModelDetailsBase modelDetails) throws IOException {
        if (modelDetails instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails details = (ClassicalPredictionModelDetails) modelDetails;
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask pmlTask = new SingleTargetPredictionMLTask.ClassicalPredictionMLTask();

            pmlTask.modeling = new PredictionModelingParams(pmlTask.predictionType);

            pmlTask.predictionType = details.coreParams.prediction_type;
            pmlTask.targetVariable = details.coreParams.target_variable;
            pmlTask.partitionedModel = details.coreParams.partitionedModel;

            pmlTask.modeling.metrics = details.modeling.metrics;
            // mltask.json must hold a classical prediction task here, otherwise the cast throws
            // ClassCastException.
            SingleTargetPredictionMLTask.ClassicalPredictionMLTask trainTask = (SingleTargetPredictionMLTask.ClassicalPredictionMLTask) fmi.parseSessionFile("mltask.json", MLTask.class);
            pmlTask.backendType = trainTask.backendType;

            pmlTask.sparkParams.sparkConf = trainTask.sparkParams.sparkConf;
            pmlTask.sparkParams.sparkExecutionEngine = trainTask.sparkParams.sparkExecutionEngine;
            pmlTask.sparkParams.sparkUseGlobalMetastore = trainTask.sparkParams.sparkUseGlobalMetastore;
            pmlTask.sparkParams.sparkPreparedDFStorageLevel = trainTask.sparkParams.sparkPreparedDFStorageLevel;

            pmlTask.envSelection = trainTask.envSelection;
            // No managed folder used -> Keeping null
            pmlTask.managedFolderSmartId = null;

            return pmlTask;
        } else if (modelDetails instanceof DeepHubPredictionModelDetails) {
            DeepHubPredictionModelDetails details = (DeepHubPredictionModelDetails) modelDetails;
            SingleTargetPredictionMLTask.DeepHubPredictionMLTask pmlTask = new SingleTargetPredictionMLTask.DeepHubPredictionMLTask();
            // DeepHub modeling params are built from the prediction type rather than constructed
            // directly.
            pmlTask.modeling = DeepHubPreTrainModelingParams.build(details.coreParams.prediction_type);

            pmlTask.predictionType = details.coreParams.prediction_type;
            pmlTask.targetVariable = details.coreParams.target_variable;

            pmlTask.modeling.metrics = details.modeling.metrics;
            PredictionMLTask trainTask = (PredictionMLTask) fmi.parseSessionFile("mltask.json", MLTask.class);
            pmlTask.backendType = trainTask.backendType;
            pmlTask.envSelection = trainTask.envSelection;
            return pmlTask;
        } else if (modelDetails instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails details = (TimeseriesForecastingModelDetails) modelDetails;
            SingleTargetPredictionMLTask.TimeseriesForecastingMLTask pmlTask = new SingleTargetPredictionMLTask.TimeseriesForecastingMLTask();
            pmlTask.modeling = new PredictionModelingParams(pmlTask.predictionType);

            pmlTask.predictionType =  details.coreParams.prediction_type;
            pmlTask.targetVariable = details.coreParams.target_variable;
            pmlTask.timeVariable = details.coreParams.timeVariable;
            pmlTask.timeseriesIdentifiers = details.coreParams.timeseriesIdentifiers;
            pmlTask.timestepParams = details.coreParams.timestepParams;
            pmlTask.predictionLength = details.coreParams.predictionLength;
            pmlTask.quantilesToForecast = details.coreParams.quantilesToForecast;
            pmlTask.customTrainTestSplit = details.coreParams.customTrainTestSplit;
            pmlTask.customTrainTestIntervals = details.coreParams.customTrainTestIntervals;
            pmlTask.evaluationParams = details.coreParams.evaluationParams;
            pmlTask.partitionedModel = details.coreParams.partitionedModel;

            pmlTask.modeling.metrics = details.modeling.metrics;
            PredictionMLTask trainTask = (PredictionMLTask) fmi.parseSessionFile("mltask.json", MLTask.class);
            pmlTask.backendType = trainTask.backendType;
            pmlTask.envSelection = trainTask.envSelection;
            return pmlTask;
        } else if (modelDetails instanceof CausalPredictionModelDetails) {
            CausalPredictionModelDetails details = (CausalPredictionModelDetails) modelDetails;
            // Causal tasks also carry the positive class, the treatment variable and its control
            // value, plus propensity modeling settings.
            SingleTargetPredictionMLTask.CausalPredictionMLTask pmlTask = new SingleTargetPredictionMLTask.CausalPredictionMLTask();
            pmlTask.predictionType = details.coreParams.prediction_type;
            pmlTask.targetVariable = details.coreParams.target_variable;
            pmlTask.positiveClass = details.coreParams.positive_class;
            pmlTask.treatmentVariable = details.coreParams.treatment_variable;
            pmlTask.controlValue = details.coreParams.control_value;

            pmlTask.modeling = new PredictionModelingParams(pmlTask.predictionType);
            pmlTask.modeling.metrics = details.modeling.metrics;
            pmlTask.modeling.propensityModeling = details.modeling.propensityModeling;
            return pmlTask;

        } else if (modelDetails instanceof MultiTargetRegressionModelDetails) {
            MultiTargetRegressionModelDetails details = (MultiTargetRegressionModelDetails) modelDetails;

            // Multi-target tasks hold a list of target variables instead of a single target, plus
            // weight and time settings.
            MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask pmlTask = new MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask();

            pmlTask.predictionType = details.coreParams.prediction_type;
            pmlTask.multiTargetVariables = details.coreParams.multi_target_variables;
            pmlTask.weight = details.coreParams.weight;
            pmlTask.time = details.coreParams.time;

            pmlTask.modeling = new PredictionModelingParams(pmlTask.predictionType);
            pmlTask.modeling.metrics = details.modeling.metrics;

            MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask trainTask = (MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask) fmi.parseSessionFile("mltask.json", MLTask.class);
            pmlTask.backendType = trainTask.backendType;
            pmlTask.envSelection = trainTask.envSelection;

            pmlTask.managedFolderSmartId = null;
            pmlTask.assertionsParams = trainTask.assertionsParams;

            return pmlTask;
        } else {
            throw new IllegalArgumentException("Unsupported model details: " + modelDetails.getClass().getSimpleName());
        }
    }

    /**
     * Marks a trained model's dss_pipeline_meta.json as valid and sets its model type when both
     * algorithm and preprocessing are Java compatible; otherwise it returns after logging or
     * silently. DeepHub, timeseries and causal models are skipped, and partitioned multi-target
     * models too. Non-prediction core params throw InvalidClassException. The file is written into
     * the analysis model folder, and copyPipelineFromMLTask later copies it.
     */
    public static void fillPipelineMeta(FullModelId fmi) throws IOException {
        ResolvedCoreParams resolvedCoreParams = fmi.getResolvedCoreParams();
        if (!(resolvedCoreParams instanceof ResolvedPredictionCoreParams)) {
            throw new InvalidClassException("Resolved core parameters don't match requirements for prediction task: found " + resolvedCoreParams.getClass().getName());
        }

        // Do not generate "dss_pipeline_meta" for DeepHub or Timeseries models, nor causal scoring
        if (MLTask.BackendType.DEEP_HUB.equals(resolvedCoreParams.backendType)
                || PredictionMLTask.PredictionType.TIMESERIES_FORECAST.equals(((ResolvedPredictionCoreParams) resolvedCoreParams).prediction_type)
                || PredictionMLTask.PredictionType.CAUSAL_REGRESSION.equals(((ResolvedPredictionCoreParams) resolvedCoreParams).prediction_type)
                || PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION.equals(((ResolvedPredictionCoreParams) resolvedCoreParams).prediction_type)) {
            return;
        }

        ResolvedPredictionCoreParams predictionCoreParams = (ResolvedPredictionCoreParams)  resolvedCoreParams;
        // Multi-target regression has its own path and returns before the classical cast below.
        if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION.equals(predictionCoreParams.prediction_type)) {
            ResolvedMultiTargetRegressionPredictionCoreParams coreParams = (ResolvedMultiTargetRegressionPredictionCoreParams) predictionCoreParams;

            if (coreParams.isPartitioned()) {
                logger.info("Partitioned multi-target prediction is not supported.");
                return;
            }

            PreTrainPredictionModelingParams rpmp = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
            // The algorithm must support Java scoring for this prediction type before
            // preprocessing is even checked.
            if (!rpmp.algorithm.meta.isJavaCompatible(coreParams.prediction_type)) {
                logger.info("Skipping pipeline meta for unsupported multi-target algorithm: " + rpmp.algorithm);
                return;
            }

            ResolvedMultiTargetPredictionPreprocessingParams prep = (ResolvedMultiTargetPredictionPreprocessingParams) JSON.parseFile(fmi.getPreprocessingFile("rpreprocessing_params.json"), ResolvedMultiTargetPredictionPreprocessingParams.class);
            // Preprocessing compatibility depends on the algorithm's backend type, so both checks
            // are needed.
            CompatibilityWithReason javaCompatibility = prep.getJavaCompatibility(rpmp.algorithm.backendType);
            if (!javaCompatibility.compatible) {
                logger.info("Not java compatible: " + javaCompatibility.reason);
                return;
            }

            // The existing meta file written during training is read, updated and written back in
            // place.
            Build.DssPipelineMeta meta = fmi.parseModelFile("dss_pipeline_meta.json", Build.DssPipelineMeta.class);
            meta.trainedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
            meta.isValid = true;
            meta.type = Build.DssPipelineMeta.ModelType.MULTI_TARGET_REGRESSION;
            // Multi-target meta lists every target column in the order of the core params.
            meta.targets = coreParams.multi_target_variables.toArray(new String[] {});
            JSON.prettyToFile(meta, fmi.getModelFile("dss_pipeline_meta.json"));
            return;
        }

        ResolvedClassicalPredictionCoreParams coreParams = (ResolvedClassicalPredictionCoreParams) predictionCoreParams;

        // Other prediction models
        if (coreParams.prediction_type == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) return;

        PreTrainPredictionModelingParams rpmp = fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        // Both algorithm and preprocessing must be compatible; an incompatible algorithm skips the
        // meta without logging.
        if (rpmp.algorithm.meta.isJavaCompatible(coreParams.prediction_type)) {
            ResolvedClassicalPredictionPreprocessingParams prep = (ResolvedClassicalPredictionPreprocessingParams) JSON.parseFile(fmi.getPreprocessingFile("rpreprocessing_params.json"), ResolvedClassicalPredictionPreprocessingParams.class);
            CompatibilityWithReason javaCompatibility = prep.getJavaCompatibility(rpmp.algorithm.backendType);
            if (javaCompatibility.compatible) {
                Build.DssPipelineMeta meta = null;
                // A partitioned base model has no meta of its own, so it borrows one from the
                // first trained partition, in set iteration order, whose meta file exists.
                if (fmi.isPartitionedBaseModel()) {
                    assert coreParams.isPartitioned(): "Partitioned model FMI with disabled partitioning";
                    Set<String> partitions = fmi.listTrainedPartitions();
                    for (String partition : partitions) {
                        FullModelId pfmi = fmi.getModelPartition(partition);
                        if (pfmi.getModelFile("dss_pipeline_meta.json").exists()) {
                            meta = pfmi.parseModelFile("dss_pipeline_meta.json", Build.DssPipelineMeta.class);
                            break;
                        }
                    }
                    // With no partition meta found, an empty meta is used so the partition fields
                    // can still be recorded.
                    if (meta == null) {
                        logger.warn("Couldn't find a partition meta for model " + fmi.toString());
                        meta = new Build.DssPipelineMeta();
                    }
                    // Records trained partitions and dimension names; dimension types are optional
                    // and only set when present.
                    meta.partitions = partitions.toArray(new String[] {});
                    meta.partitioning = coreParams.partitionedModel.dimensionNames.toArray(new String[] {});
                    if (null != coreParams.partitionedModel.dimensionTypes) {
                        meta.partitioningTypes =  coreParams.partitionedModel.dimensionTypes.toArray(new DimensionType[] {});
                    }
                } else {
                    meta = fmi.parseModelFile("dss_pipeline_meta.json", Build.DssPipelineMeta.class);
                }
                if (meta == null) {
                    logger.warn("Couldn't find a partition meta for model " + fmi.toString());
                    meta = new Build.DssPipelineMeta();
                }
                meta.trainedWithDSSVersion = ApplicationConfigurator.getDSSVersion().product_version;
                meta.isValid = true;

                // Regression maps directly. Binary and multiclass become probabilistic only when
                // the algorithm reports probabilities for these modeling params, else
                // CLASSIFICATION_ONLY.
                switch (coreParams.prediction_type) {
                    case REGRESSION:
                        meta.type = Build.DssPipelineMeta.ModelType.REGRESSION;
                        break;
                    case BINARY_CLASSIFICATION:
                        meta.type = rpmp.algorithm.meta.hasProbabilities(rpmp) ? Build.DssPipelineMeta.ModelType.BINARY_PROBABILISTIC : Build.DssPipelineMeta.ModelType.CLASSIFICATION_ONLY;
                        break;
                    case MULTICLASS:
                        meta.type = rpmp.algorithm.meta.hasProbabilities(rpmp) ? Build.DssPipelineMeta.ModelType.MULTICLASS_PROBABILISTIC : Build.DssPipelineMeta.ModelType.CLASSIFICATION_ONLY;
                        break;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type:" + coreParams.prediction_type);
                }
                // Written into the analysis model folder so that the later copy of .json model
                // files carries it into the saved model.
                JSON.prettyToFile(meta, fmi.getModelFile("dss_pipeline_meta.json"));

            } else {
                logger.info("Not java compatible: " + javaCompatibility.reason);
            }
        }


    }

    /**
     * Copies what is needed to score a model into targetFolder: the split description and
     * optionally its data, the script, the input schema, preprocessing files, model files with
     * fold folders, and core params. Split data files are renamed to full, train or test while
     * keeping their extension, and the description is updated to the new names.
     */
    public static void copyPipelineFromMLTask(FullModelId fmi, File targetFolder, boolean withSplitData) throws IOException {
        // Copy split and splitparams
        SplitDesc.SplitRef sr = fmi.getSplitRef();
        File srcSplitFolder = fmi.getTaskLoc().getSplitsFolder();
        // The split description is found by the split instance id recorded for this model.
        SplitDesc sd = (SplitDesc) JSON.parseFile(DKUFileUtils.getWithinFollowLink(srcSplitFolder, sr.splitInstanceId + ".json"), SplitDesc.class);
        DKUFileUtils.mkdirs(DKUFileUtils.getWithinFollowLink(targetFolder, "split"));
        if (withSplitData) {
            File savedModelSplitFolder = DKUFileUtils.getWithinFollowLink(targetFolder, "split");
            // Streamed or k-fold splits keep a single full file; otherwise train and test are
            // copied only when both paths are set. In any other case no data is copied, but
            // split.json is still written.
            if ((sd.params.streamAll || sd.params.kfold) && sd.fullPath != null) {
                sd.fullPath = copyFileWithNewName("full", DKUFileUtils.getWithinFollowLink(srcSplitFolder, sd.fullPath), savedModelSplitFolder);
            } else if (sd.trainPath != null && sd.testPath != null) {
                sd.trainPath = copyFileWithNewName("train", DKUFileUtils.getWithinFollowLink(srcSplitFolder, sd.trainPath), savedModelSplitFolder);
                sd.testPath = copyFileWithNewName("test", DKUFileUtils.getWithinFollowLink(srcSplitFolder, sd.testPath), savedModelSplitFolder);
            }
        }
        // Written even without split data, then keeping the original relative paths.
        JSON.prettyToFile(sd, DKUFileUtils.getWithinFollowLink(targetFolder, "split/split.json"));

        // Copy script, and input schema if it exists
        FileUtils.copyFileToDirectory(fmi.getSessionFile("script.json"), targetFolder);
        File inputDatasetSchemaFile = fmi.getSessionFile("input_dataset_schema.json");
        if (inputDatasetSchemaFile.exists()) {
            FileUtils.copyFileToDirectory(inputDatasetSchemaFile, targetFolder);
        }

        // Copy preprocessing structure
        for (File f : fmi.getPreprocessingFolder().listFiles()) {
            // Only top-level files with these extensions are copied; subfolders of the
            // preprocessing folder are ignored.
            if (DKUFileUtils.isFile(f) && com.daltetra.dip.utils.StringUtils.endsWithAny(f.getName(), new String[]{".json", ".pkl", ".pkl.gz", ".csv", ".log"})) {
                FileUtils.copyFileToDirectory(f, targetFolder);
            }
        }
        // Copy model structure
        for (File f : fmi.getModelFolder().listFiles()) {
            // The model folder uses a wider extension list than preprocessing, including .gz, .h5,
            // .keras and .bin.
            if (DKUFileUtils.isFile(f) && com.daltetra.dip.utils.StringUtils.endsWithAny(f.getName(), new String[]{".json", ".pkl", ".csv", ".dss", ".gz", ".h5", ".keras", ".bin"})) {
                FileUtils.copyFileToDirectory(f, targetFolder);
            }
            // matches() needs the whole name to fit, so this selects "fold_" followed by any
            // digits, none included, and copies it recursively.
            if (DKUFileUtils.isDirectory(f) && f.getName().matches("fold_\\d*$")) {
                DKUFileUtils.mkdirs(DKUFileUtils.getWithinFollowLink(targetFolder, f.getName()));
                File savedModelFoldFolder = DKUFileUtils.getWithinFollowLink(targetFolder, f.getName());
                DKUFileUtils.copyDirectory(f, savedModelFoldFolder);
            }
        }
        // Copying ml core params
        FileUtils.copyFileToDirectory(fmi.getSessionFile("core_params.json"), targetFolder);
    }

    /**
     * Picks the version with the greatest snippet trainDate; on ties the first in list order wins,
     * and an empty list returns null.
     */
    public static String getLatestSMVersionId(List<PredictionSMVersionHeader> versions) {
        PredictionSMVersionHeader lastVersion = null;
        for (PredictionSMVersionHeader version : versions) {
            if (lastVersion == null || version.snippet.trainDate > lastVersion.snippet.trainDate) {
                lastVersion = version;
            }
        }
        return lastVersion == null ? null : lastVersion.versionId;
    }

    /**
     * Creates one saved-model version folder from an analysis model. Order matters: model details
     * and the mini task come first, then fillPipelineMeta writes the meta, then
     * copyPipelineFromMLTask copies it along with the pipeline. The origin file, posttrain and
     * residuals follow. targetSM.miniTask and lastExportedFrom are changed in memory only; saving
     * the saved model is left to callers.
     */
    protected void copyFromMLTask(FullModelId fmi, SavedModel targetSM, String versionId) throws Exception {
        DKUFileUtils.mkdirs(MLPaths.savedModelCoreFolder(targetSM));

        File targetFolder = MLPaths.savedModelVersionFolder(targetSM, versionId);
        // Partitions go under the partition-version tree with an encoded name, which
        // computeUnreferencedPartitionedModels decodes when scanning.
        if (fmi.isModelPartition()) {
            String encodedPartitionName = PartitioningUtils.encode(fmi.getPartitionName());
            targetFolder = MLPaths.savedModelPartVersionFolder(targetSM, encodedPartitionName, versionId);
        }

        // The version folder must not exist yet; this is only checked when assertions are enabled.
        assert(!targetFolder.isDirectory());
        DKUFileUtils.mkdirs(targetFolder);

        // Create mini sm task
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        targetSM.miniTask = createMiniTask(fmi, details);

        // Creating meta (needs to be done before copying pipeline)
        fillPipelineMeta(fmi);

        // Copying SavedModel pipeline components
        copyPipelineFromMLTask(fmi, targetFolder, true);

        // Copying posttrain folder if present
        File posttrainFolder = fmi.getPostOperationsFolder();
        if (posttrainFolder.isDirectory()) {
            DKUFileUtils.copyDirectory(posttrainFolder, DKUFileUtils.getWithinFollowLink(targetFolder, "posttrain"));
        }

        // Writes the origin info that listValidVersions and the deletion paths read back for
        // partitioned models.
        fmi.saveSmOriginFromAnalysis(targetFolder);

        // lastExportedFrom
        if (fmi.isModelPartition()) {
            targetSM.lastExportedFrom = fmi.getPartitionedBaseModel().toString();
        }
        else {
            targetSM.lastExportedFrom = fmi.toString();
        }

        /**
         * Copy residuals if they exist
         */
        File residualsFolder = DKUFileUtils.getWithin(fmi.getModelFolder(), "residuals");
        if (residualsFolder.isDirectory()) {
            DKUFileUtils.copyDirectory(residualsFolder, DKUFileUtils.getWithinFollowLink(targetFolder, "residuals"));
        }

    }

    /**
     * Copies the file as newName plus the extension from getSmartExtension and returns that name,
     * relative to targetFolder, for the split description.
     */
    private static String copyFileWithNewName(String newName, File fileToCopy, File targetFolder) throws IOException {
        String oldName = fileToCopy.getName();
        String trainPathExtension = PathUtils.getSmartExtension(oldName);
        String newNameWithExtension = newName + "." + trainPathExtension;
        FileUtils.copyFile(fileToCopy, DKUFileUtils.getWithinFollowLink(targetFolder, newNameWithExtension));
        return newNameWithExtension;
    }

    /**
     * Switches the active version and returns whether downstream schemas may need attention. It
     * returns false when the version is unchanged, throws when the new version is not usable, and
     * returns true for a first activation, when the schema change service reports a change, when
     * the old split description is missing, or when split schemas are incompatible. A write
     * transaction must be attached for the post-commit restore.
     */
    public boolean setActive(AuthCtx authCtx, SavedModel sm, String versionId) throws Exception {
        boolean unchanged = StringUtils.equals(sm.activeVersion, versionId);
        if (unchanged) {
            return false;
        }

        FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, versionId);
        if (!newFMI.isModelUsable()) {
            throw ErrorContext.iaef("The new active version to set (%s) is not valid", versionId);
        }

        String originalVersion = sm.activeVersion;

        try {
            // Wrapped so that any failure to obtain the transaction or publish is only logged and
            // does not block the switch.
            RWTransactionRef t = TransactionContext.retrieveWrite();
            pubSub.publishAfterTransaction(new TaggableObjectChangedEvent(ITaggingService.TaggableType.SAVED_MODEL, sm.projectKey, sm.id, t.getUser(), TaggableObjectChangedEvent.ActionType.SAVED_MODEL_CHANGE_ACTIVE_VERSION));
        } catch (Throwable t) {
            logger.info("Failed to publish event", t);
        }
        sm.activeVersion = versionId;
        crudService.save(sm, false, false);

        // Restoring after commit means the new active version's offloaded files are only brought
        // back once the change is durable.
        TransactionContext.retrieveWrite().onPostCommit(() -> offloadService.restoreAsync(newFMI));

        if (originalVersion == null) {
            // This is the first version: no previous version to compare with
            return true;
        }

        FullModelId originalFMI = new FullModelId(sm.projectKey, sm.id, originalVersion);

        // Modify the schema of the resulting dataset if the active version changed schema
        boolean hasSchemaChanged = recipeSchemaChangeService.computeAndPropagateSchemaChanges(authCtx, sm, originalFMI, newFMI);

        if (hasSchemaChanged) {
            return true;
        }

        // As the model input schema CAN be different from the splits schema, check both
        SplitDesc originalSplitDesc = ResultsReaderBase.readSplitDesc(originalFMI);
        SplitDesc newSplitDesc = ResultsReaderBase.readSplitDesc(newFMI);
        return originalSplitDesc == null || !SchemaComparator.findIncompatibilities(originalSplitDesc.schema, newSplitDesc.schema, true).isEmpty();
    }

    /**
     * One static logger shared by the instance methods and the static helpers such as
     * fillPipelineMeta.
     */
    private static final Logger logger = Logger.getLogger("dku.ml.savedmodels");
}
