/*
 * Manages clustering saved models on disk: it builds a status from the usable version folders,
 * copies a trained model from an analysis session into a new version folder, deletes versions that
 * are not active, and switches the active version. createFromMLTask prepares the base folder and
 * uses the fixed id "initial", while updateFromMLTask names the version from the millisecond
 * clock. Both go through copyFromMLTask, which fills the saved model's miniTask and
 * lastExportedFrom and hands file copying to consolidateModelFromMLTask. setActive saves through
 * the CRUD service and schedules an offload restore after the write transaction commits.
 */
package com.daltetra.dip.analysis.ml.clustering.flow;

import com.daltetra.dip.analysis.coreservices.flow.SavedModelsCRUDService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.SMMgmtService;
import com.daltetra.dip.analysis.ml.SMStatus;
import com.daltetra.dip.analysis.ml.SMVersionHeader;
import com.daltetra.dip.analysis.ml.clustering.ClusteringResultsReader;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelSnippetData;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datalayer.utils.SchemaComparator;
import com.daltetra.dip.offload.OffloadService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ClusteringSMMgmtService extends SMMgmtService {

    /**
     * Version header whose snippet type is the clustering snippet data.
     */
    public static class ClusteringSMVersionHeader extends SMVersionHeader<ClusteringModelSnippetData> {
    }

    @UIModel
    public static class ClusteringSMStatus extends SMStatus<ClusteringSMVersionHeader> {
        /**
         * Taken from the saved model's miniTask, which getStatus_NT casts to a clustering task.
         */
        public ClusteringMLTask task;
    }

    public ClusteringSMStatus getStatus_NT(SavedModel sm) {
        // The method must run with no transaction attached, and this is checked before any disk
        // access.
        TransactionContext.assertNoAttachedTransaction();

        ClusteringSMStatus ret = new ClusteringSMStatus();
        ret.activeVersionId = sm.activeVersion;
        ret.task = (ClusteringMLTask) sm.miniTask;

        // A version whose snippet cannot be built is logged and left out, so one broken version
        // does not fail the whole status.
        for (FullModelId fmi : listUsableVersions(sm)) {
            try {
                ClusteringSMVersionHeader vh = new ClusteringSMVersionHeader();
                vh.versionId = fmi.getSavedModelVersionID();
                vh.active = vh.versionId.equals(ret.activeVersionId);
                vh.snippet = ClusteringResultsReader.makeSnippet(fmi);
                // With no train info the session date is 0; otherwise it is the training end time.
                vh.snippet.sessionDate = vh.snippet.trainInfo == null ? 0 : vh.snippet.trainInfo.endTime;
                ret.versions.add(vh);
            } catch (Exception e) {
                logger.warn("Failed to create model snippet", e);
            }
        }
        return ret;
    }

    @Override
    public List<FullModelId> listUsableVersions(SavedModel sm) {
        // Each version folder's name becomes the version id, and only ids that report a usable
        // model are kept.
        return listVersionFolders(sm).stream()
                .map(f -> new FullModelId(sm.projectKey, sm.getId(), f.getName()))
                .filter(FullModelId::isModelUsable)
                .collect(Collectors.toList());
    }

    public void deleteVersion(SavedModel sm, String version) throws IOException {
        // StringUtils.equals is null-safe, so passing null while no version is active is also
        // refused.
        if (StringUtils.equals(sm.activeVersion, version)) {
            throw new IllegalArgumentException("Cannot delete a model's active version");
        }

        File versionFolder = MLPaths.savedModelVersionFolder(sm, version);
        // A missing path, or a path that is not a directory, is rejected before anything is
        // deleted.
        if (!versionFolder.isDirectory()) {
            throw new IllegalArgumentException("Can't find model version: " + version);
        }

        DKUFileUtils.forceDelete(versionFolder);
    }

    public void createFromMLTask(AuthCtx authCtx, FullModelId fmi, SavedModel targetSM)
            throws Exception {
        // The base folder is created and its ACLs are set before copyFromMLTask creates the
        // version folder inside it.
        File targetSMFolder = MLPaths.savedModelBaseFolder(targetSM.projectKey, targetSM.id);
        DKUFileUtils.mkdirs(targetSMFolder);
        FilesystemACLUtils.restrictRwxToDSSIfImpersonationEnabled(targetSMFolder);
        FilesystemACLUtils.grantFSReadACLs(authCtx, targetSM.projectKey, targetSMFolder);

        String versionId = "initial";
        // The first version becomes active at once, and the same id is then given to the CRUD
        // service to suffix and relabel.
        targetSM.activeVersion = versionId;
        copyFromMLTask(fmi, targetSM, versionId);

        crudService.addDeployedSavedModelVersionSuffixAndUpdateLabel(targetSM, versionId);
    }

    public String updateFromMLTask(FullModelId fmi, SavedModel targetSM) throws Exception {
        // The id is the current millisecond time as a decimal string. Unlike createFromMLTask,
        // this leaves the active version unchanged.
        String newVersionId = "" + System.currentTimeMillis();
        copyFromMLTask(fmi, targetSM, newVersionId);
        return newVersionId;
    }

    protected void copyFromMLTask(FullModelId fmi, SavedModel targetSM, String versionId) throws Exception {
        File targetFolder = MLPaths.savedModelVersionFolder(targetSM, versionId);
        // This check only runs with assertions enabled; otherwise an existing folder is reused.
        assert !targetFolder.isDirectory();
        DKUFileUtils.mkdirs(targetFolder);

        // The metrics come from the model details, and the backend, Spark, environment and
        // guess-policy settings come from the session's mltask.json. Every other miniTask field
        // keeps its default.
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);

        ClusteringMLTask cmlTask = new ClusteringMLTask();
        cmlTask.modeling = new ClusteringModelingParams();
        cmlTask.modeling.metrics = details.modeling.metrics;

        ClusteringMLTask trainTask = fmi.parseSessionFile("mltask.json", ClusteringMLTask.class);

        cmlTask.backendType = trainTask.backendType;
        cmlTask.sparkParams.sparkConf = trainTask.sparkParams.sparkConf;
        cmlTask.sparkParams.sparkExecutionEngine = trainTask.sparkParams.sparkExecutionEngine;
        cmlTask.sparkParams.sparkUseGlobalMetastore = trainTask.sparkParams.sparkUseGlobalMetastore;

        cmlTask.envSelection = trainTask.envSelection;
        cmlTask.guessPolicy = trainTask.guessPolicy;
        cmlTask.sparkParams.sparkPreparedDFStorageLevel = trainTask.sparkParams.sparkPreparedDFStorageLevel;

        targetSM.miniTask = cmlTask;

        // True, so the full split data is copied along with the model files.
        consolidateModelFromMLTask(fmi, targetFolder, true);

        fmi.saveSmOriginFromAnalysis(targetFolder);
        // Records the source model id as a string, so the version can be traced back to its
        // session.
        targetSM.lastExportedFrom = fmi.toString();
    }

    public static void consolidateModelFromMLTask(FullModelId fmi, File targetFolder, boolean withSplitData)
            throws IOException {
        try {
            // The split reference names an instance id, and the descriptor is read from
            // "<id>.json" in the task's splits folder. A FileNotFoundException anywhere in this
            // block skips only the split, logging it at info level.
            SplitDesc.SplitRef sr = JSON.parseFile(fmi.getSessionFile("split_ref.json"), SplitDesc.SplitRef.class);
            File srcSplitFolder = fmi.getTaskLoc().getSplitsFolder();
            SplitDesc sd = JSON.parseFile(DKUFileUtils.getWithinFollowLink(srcSplitFolder, sr.splitInstanceId + ".json"), SplitDesc.class);
            DKUFileUtils.mkdirs(DKUFileUtils.getWithinFollowLink(targetFolder, "split"));
            // The split data is copied as "full.<extension>", and fullPath is rewritten to that
            // bare file name so it resolves inside the split folder.
            if (withSplitData && sd.fullPath != null) {
                String fullPathExtension = PathUtils.getSmartExtension(sd.fullPath);
                String fullPathFileName = "full." + fullPathExtension;
                FileUtils.copyFile(DKUFileUtils.getWithinFollowLink(srcSplitFolder, sd.fullPath),
                        DKUFileUtils.getWithinFollowLink(targetFolder, "split/" + fullPathFileName));
                sd.fullPath = fullPathFileName;
            }
            // If withSplitData is false or fullPath is null, the descriptor is written with its
            // paths unchanged.
            JSON.prettyToFile(sd, DKUFileUtils.getWithinFollowLink(targetFolder, "split/split.json"));
        } catch (FileNotFoundException e) {
            logger.info("Failed to copy split", e);
        }

        // script.json and core_params.json are required, and a missing file fails with an
        // IOException. escript.json is copied only if it exists.
        FileUtils.copyFileToDirectory(fmi.getSessionFile("script.json"), targetFolder);
        FileUtils.copyFileToDirectory(fmi.getSessionFile("core_params.json"), targetFolder);
        File eScriptFile = fmi.getSessionFile("escript.json");
        if (eScriptFile.isFile()) {
            FileUtils.copyFileToDirectory(eScriptFile, targetFolder);
        }

        // Only regular files with the listed suffixes are copied flat into the target folder. The
        // preprocessing list accepts ".pkl.gz" and ".log", while the model list below accepts
        // ".zip" instead.
        for (File f : fmi.getPreprocessingFolder().listFiles()) {
            if (DKUFileUtils.isFile(f) &&
                    com.daltetra.dip.utils.StringUtils.endsWithAny(f.getName(), new String[]{".json", ".pkl", ".pkl.gz", ".csv", ".dss", ".log"})) {
                FileUtils.copyFileToDirectory(f, targetFolder);
            }
        }

        for (File f : fmi.getModelFolder().listFiles()) {
            if (DKUFileUtils.isFile(f) &&
                    com.daltetra.dip.utils.StringUtils.endsWithAny(f.getName(), new String[]{".json", ".pkl", ".csv", ".dss", ".zip"})) {
                FileUtils.copyFileToDirectory(f, targetFolder);
            }
        }

        // The pipeline model is copied only if Java scoring or Python export is compatible, and
        // only if the file exists.
        ClusteringModelDetails details = ClusteringResultsReader.makeDetails(fmi);
        boolean optimizedScorable = details.getJavaScoreCompatibility().compatible || details.getPythonExportCompatibility().compatible;

        File dssPipelineModel = DKUFileUtils.getWithinFollowLink(fmi.getModelFolder(), "dss_pipeline_model.gz");
        if (optimizedScorable && DKUFileUtils.isFile(dssPipelineModel)) {
            FileUtils.copyFileToDirectory(dssPipelineModel, targetFolder);
        }
    }

    /**
     * Returns true when the active version changed and its schema may differ: there was no
     * previous version, either split is unreadable, or the schemas are incompatible. Throws
     * before saving if the new version is unusable.
     */
    public boolean setActive(SavedModel sm, String versionId) throws Exception {
        // This comparison is null-safe, so setting the same version, or null over null, changes
        // nothing and returns false.
        boolean changed = !StringUtils.equals(sm.activeVersion, versionId);
        if (changed) {
            FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, versionId);
            if (!newFMI.isModelUsable()) {
                throw ErrorContext.iaef("The new active version to set (%s) is not valid", versionId);
            }

            String originalVersion = sm.activeVersion;
            sm.activeVersion = versionId;
            // The model is saved before the schemas are compared, so a failure while reading the
            // splits happens after the change is stored.
            crudService.save(sm, false, false);

            // The restore is deferred until the write transaction commits, so it needs a write
            // transaction to be retrievable here.
            TransactionContext.retrieveWrite().onPostCommit(() -> offloadService.restoreAsync(newFMI));

            // With no previous version there is nothing to compare, so the change is reported as a
            // possible schema change.
            if (originalVersion == null) {
                return true;
            }
            FullModelId oldFMI = new FullModelId(sm.projectKey, sm.id, originalVersion);
            SplitDesc oldSplit = ResultsReaderBase.readSplitDesc(oldFMI);
            SplitDesc newSplit = ResultsReaderBase.readSplitDesc(newFMI);

            // It returns true if either split descriptor is unreadable or the schema comparison
            // finds any incompatibility.
            return oldSplit == null || newSplit == null
                    || !SchemaComparator.findIncompatibilities(oldSplit.schema, newSplit.schema, true).isEmpty();
        } else {
            return false;
        }
    }

    private static Logger logger = Logger.getLogger("dku.ml.savedmodels");

    @Autowired
    private SavedModelsCRUDService crudService;

    @Autowired
    private OffloadService offloadService;
}
