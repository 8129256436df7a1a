/*
 * Runs the training recipe for causal prediction models. setPayload parses the JSON payload into
 * desc, and every overridden hook then reads desc, so setPayload must run before any of them.
 * checkBackendAndPredictionType accepts only the PY_MEMORY backend with one of the two causal
 * prediction types. Unpartitioned training always goes to a Python subrunner that runs the causal
 * launch command. resolveCoreParams builds the core parameters that are sent to that subrunner.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;

public class CausalPredictionTrainingRecipeRunner extends TabularPredictionTrainingRecipeRunner {
    
    /**
     * Stays null until setPayload runs; the checks, getDesc and resolveCoreParams all dereference
     * it.
     */
    private CausalPredictionTrainingRecipePayloadParams desc;


    public CausalPredictionTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected void checkBackendAndPredictionType() {
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
        // A type passes only if it is CAUSAL_BINARY_CLASSIFICATION or CAUSAL_REGRESSION; any other
        // prediction type fails both comparisons and throws.
        if (desc.core.prediction_type != PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION && desc.core.prediction_type != PredictionMLTask.PredictionType.CAUSAL_REGRESSION) {
            throw new NotImplementedException("Unsupported prediction type: " + desc.core.prediction_type);
        }
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getRemoteExecutionType() {
        return RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_CAUSAL;
    }

    @Override
    protected String getCommand() {
        return "daltetra.doctor.causal.train.launch_training_recipe";
    }

    @Override
    protected CausalPredictionTrainingRecipePayloadParams getDesc() {
        return desc;
    }

    @Override
    protected InitializableAbortableRecipeRunner createUnpartitionedRunner(FullModelId fmi, File outModelFolder,
            ContainerExecRuntimeConfig containerConfig, ContainerExecSelection containerSelection) throws Exception {
        // The container selection is not used here; only the runtime config reaches the Python
        // subrunner.
        return createPythonPredictionTrainingSubrunner(fmi, outModelFolder, containerConfig);
    }

    @Override
    protected ResolvedCausalPredictionCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        // addEnvParameters writes into res, the value returned by JSON.deepCopy, and not into
        // desc.core itself.
        ResolvedCausalPredictionCoreParams res = JSON.deepCopy(desc.core);
        addEnvParameters(desc, res, containerSelection);

        return res;
    }

    @Override
    public void init() throws Exception {
    }

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, CausalPredictionTrainingRecipePayloadParams.class);
    }

}
