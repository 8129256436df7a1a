/*
 * Trains a new version of the target saved model with the deep-hub backend. run creates a version
 * folder named after the current time in milliseconds and selects a container configuration. It
 * then prepares the splits, the model folder and a temp-folder descriptor, and runs a Python
 * training subrunner. After the subrunner returns, run reads train_info.json and writes the
 * version's user meta, origin info and input schema, then records the new version id on the target
 * status. The inherited fields sm, newVersionId and runFolder are set here, and setPayload must
 * come first because every override reads desc.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.MLDiagnostics;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.analysis.ml.ModelVersioning;
import com.daltetra.dip.analysis.ml.prediction.split.SplitDesc;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.PostTrainModelingParams;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.core.ResolvedPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.dataflow.graph.FlowDataset;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class DeepHubTrainingRecipeRunner extends AbstractPredictionTrainingRecipeRunner {

    /**
     * Parsed by setPayload; getPreprocessing, getModeling and resolveCoreParams all read straight
     * from it.
     */
    private DeepHubPredictionTrainingRecipePayloadParams desc;

    public DeepHubTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }
    
    @Override
    protected ResolvedPreprocessingParams getPreprocessing() {
        return this.desc.preprocessing;
    }

    @Override
    protected PreTrainModelingParams getModeling() {
        return this.desc.modeling;
    }
    
    @Override
    public void setPayload(String payload) {
        this.desc = JSON.parse(payload, DeepHubPredictionTrainingRecipePayloadParams.class);
    }

    /**
     * Does nothing; all preparation happens in run.
     */
    @Override
    public void init() {
    }
    
    @Override
    public void run() throws Exception {
        if (desc.backendType != MLTask.BackendType.DEEP_HUB) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
        RecipeRunnableSubgraph subgraph = (RecipeRunnableSubgraph) activity.getSubgraph();
        // The cast assumes the first target of the subgraph is a saved model; any other target
        // type throws ClassCastException here.
        FlowSavedModel fsm = (FlowSavedModel) subgraph.getTargets().get(0);
        sm = fsm.getSavedModel();
        // The version id is the decimal string of System.currentTimeMillis, and it names both the
        // version folder and the new FullModelId.
        newVersionId = ""+System.currentTimeMillis();

        File outModelFolder = MLPaths.savedModelVersionFolder(sm, newVersionId);
        // The saved model's own folder is created with restricted permissions before the version
        // folder inside it is made.
        MLPaths.createIfNeededSavedModelFolderAndRestrictPermissions(sm);
        DKUFileUtils.mkdirs(outModelFolder);

        FullModelId newFMI = new FullModelId(sm.projectKey, sm.id, newVersionId);
        runFolder = outModelFolder;
        
        String projectKey = recipe.getProjectKey();

        ContainerExecSelection containerSelection = recipe.getModel().getParamsAs(ContainerRecipeParams.class).getContainerSelection();
        // A null result means no container was selected, and prepareTmpFolder below treats that as
        // running locally.
        ContainerExecRuntimeConfig predictionContainerConfig = new ContainerExecConfigSelector().selectForML_autoTXN(authCtxService.getAuthCtx(), projectKey, containerSelection, desc.backendType);

        File splitFolder = new File(outModelFolder, "split");
        DKUFileUtils.mkdirs(splitFolder);

        // A missing script is replaced with an empty one, so prepareSplits and later steps always
        // receive a non-null script.
        if (desc.script == null) {
            desc.script = new SerializedShakerScript();
        }
        // The split files are written under splitFolder, inside the new version folder.
        SplitDesc splitDesc = predictionSplitService.prepareSplits(desc, splitFolder, false, newVersionId, subgraph);

        prepareModelFolder(outModelFolder, containerSelection, predictionContainerConfig, splitFolder, splitDesc);

        prepareTmpFolder(outModelFolder, predictionContainerConfig != null);

        JobContext.getCurrentActivitySummary().engineType = "DSS";
        // The subrunner is built for the same folder that holds the splits and the temp-folder
        // descriptor, so it reads its inputs and writes its outputs there.
        InitializableAbortableRecipeRunner runner = createRunner(newFMI, outModelFolder, predictionContainerConfig, outModelFolder);

        startRunner(runner);
        
        // Everything from here on reads files the training run leaves in outModelFolder, starting
        // with diagnostics and train_info.json.
        MLDiagnostics.mergeIntoWarnings(new FullModelId(projectKey, sm.id, newVersionId), activity.warnContext);
        
        ModelTrainInfo mti = JSON.parseFile(new File(outModelFolder, "train_info.json"), ModelTrainInfo.class);
        
        // The returned post-training parameters supply the algorithm name written into the user
        // meta.
        PostTrainModelingParams resolved = this.updateTrainInfoWithPostSearchDescription(outModelFolder, mti, desc.modeling);
        
        ModelVersioning.dumpTrainVersionInfo(desc.backendType, outModelFolder);
        
        List<FlowDataset> inputFDSs = subgraph.getSourceDatasetsForRole("main");
        // Only the first dataset of the "main" role is used, both for the full name in the user
        // meta and for the saved input schema.
        Dataset inputDataset = inputFDSs.get(0).getMandatory(datasetsDAO);
        ModelUserMeta mum = createUserMeta(
                splitDesc.params,
                mti,
                desc.modelVersionNamePrefix,
                desc.modeling.generateName(),
                resolved.getAlgorithmName(),
                inputDataset.getFullName());
        // Only object detection models get a threshold: the optimal confidence score threshold
        // from the stored performance becomes activeClassifierThreshold, and when no performance
        // is found it is left unset.
        if (desc.core.prediction_type == PredictionMLTask.PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION) {
            Optional<DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf> perf = FullModelId.getDeepHubPredictionPerf(outModelFolder)
                    .map(p -> (DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf) p);
            perf.ifPresent(p -> {
                mum.activeClassifierThreshold = p.optimalConfidenceScoreThreshold;
            });
        }
        // Written after the threshold step so that user_meta.json includes it.
        JSON.prettyToFile(mum, new File(outModelFolder, "user_meta.json"));

        saveSavedModelOriginInfo(outModelFolder, desc.generatingModelId);
        
        JSON.prettyToFile(inputDataset.getSchema(), new File(outModelFolder, "input_dataset_schema.json"));
        
        // Recording the version id on the target status is the last step, done only after every
        // version file has been written.
        activity.getTargetStatus(fsm.getFullId()).modelVersionId = newVersionId;
    }
    
    private InitializableAbortableRecipeRunner createRunner(FullModelId fmi, File outModelFolder,
            ContainerExecRuntimeConfig predictionContainerConfig, File modelFolder) {
        return new PythonPredictionTrainRecipeSubrunner(activity, fmi, outModelFolder,
                predictionContainerConfig, desc, RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_DEEPHUB,
                "daltetra.doctor.deephub.launch_training_recipe", outModelFolder.getAbsolutePath());
    }


    /**
     * Outside a container, this creates a new system temp directory and grants the recipe's auth
     * context full ACLs on it. In a container, the path is "." instead. Either path is written as
     * {"folder": path} to _etmp_folder_info.json in the version folder.
     */
    private void prepareTmpFolder(File outModelFolder, boolean runsInContainer) throws IOException, DKUSecurityException, InterruptedException {
        String tmpFolderPath;
        if (!runsInContainer) {
            File tmpFolder = Files.createTempDirectory("deephub-prediction-training").toFile();
            FilesystemACLUtils.grantFSFullACLs(authCtxService.getAuthCtx(), recipe.getProjectKey(), new File[] {tmpFolder});
            tmpFolderPath = tmpFolder.getAbsolutePath();
        } else {
            tmpFolderPath = ".";
        }
        JSON.prettyToFile(Collections.singletonMap("folder", tmpFolderPath), new File(outModelFolder, "_etmp_folder_info.json"));
    }
    
    @Override
    protected ResolvedDeepHubPredictionCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        ResolvedDeepHubPredictionCoreParams res = JSON.deepCopy(desc.core);
        addEnvParameters(desc, res, containerSelection);
        AnyLoc managedFolder = recipe.getModel().getSingleInput("data").getLoc(recipe.getProjectKey());
        res.managedFolderSmartId = managedFolder.getSmartName(recipe.getProjectKey());
        return res;
    }
}
