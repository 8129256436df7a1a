/*
 * Trains a multi-target regression model as a recipe on the in-memory Python backend. It fills in
 * the hooks of the base training runner: the payload type, the backend and prediction type check,
 * the Python command, the remote execution type, the subrunner and the resolved core params.
 * setPayload must run first, since every hook reads desc.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;

public class MultiTargetPredictionTrainingRecipeRunner extends TabularPredictionTrainingRecipeRunner {
    private MultiTargetRegressionTrainingRecipePayloadParams desc;

    public MultiTargetPredictionTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    protected void checkBackendAndPredictionType() {
        // Only PY_MEMORY with MULTI_TARGET_REGRESSION passes; any other backend or prediction type
        // throws NotImplementedException.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
        if (desc.core.prediction_type != PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION) {
            throw new NotImplementedException("Unsupported prediction type: " + desc.core.prediction_type);
        }
    }

    @Override
    protected String getCommand() {
        return "daltetra.doctor.prediction.multi_target_reg_train_recipe";
    }

    @Override
    protected MultiTargetRegressionTrainingRecipePayloadParams getDesc() {
        return desc;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getRemoteExecutionType() {
        return RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_MULTITARGET;
    }

    @Override
    protected InitializableAbortableRecipeRunner createUnpartitionedRunner(FullModelId fmi, File outModelFolder,
            ContainerExecRuntimeConfig cerc, ContainerExecSelection containerSelection) throws Exception {
        // Unpartitioned training always goes to the Python training subrunner, built with the
        // model id, output folder and container runtime config.
        return createPythonPredictionTrainingSubrunner(fmi, outModelFolder, cerc);
    }

    @Override
    protected ResolvedMultiTargetRegressionPredictionCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        // A deep copy keeps the environment parameters and folder id added below out of desc.core.
        // The cast relies on the copy keeping the multi-target runtime class.
        ResolvedMultiTargetRegressionPredictionCoreParams res = (ResolvedMultiTargetRegressionPredictionCoreParams) JSON.deepCopy(desc.core);
        addEnvParameters(desc, res, containerSelection);
        // Null when the recipe has no managed folder.
        res.managedFolderSmartId = PredictionRecipesUtils.getManagedFolderSmartNameOrNull(recipe);
        return res;
    }

    @Override
    public void setPayload(String payload){
        this.desc = JSON.parse(payload, MultiTargetRegressionTrainingRecipePayloadParams.class);
    }
}
