/*
 * Adapts the tabular prediction training runner to timeseries forecasting. It parses its own
 * payload type and rejects backends or prediction types it does not support. It also supplies the
 * Python command and remote execution type for timeseries training. Every subrunner it creates,
 * partitioned or not, gets the timeseries forced environment variables. setPayload must run before
 * the base class calls any hook, since every hook reads desc.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.TimeseriesForecastingMLTaskHandlingStrategy;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.File;

public class TimeseriesForecastingTrainingRecipeRunner extends TabularPredictionTrainingRecipeRunner {

    /**
     * Parsed in setPayload and exposed to the base class through getDesc, which is how shared
     * training logic sees the timeseries payload.
     */
    private TimeseriesForecastingTrainingRecipePayloadParams desc;

    public TimeseriesForecastingTrainingRecipeRunner(JobActivity activity) {
        super(activity);
    }

    @Override
    protected void checkBackendAndPredictionType() {
        // Rejects anything but the in-memory Python backend and the forecast prediction type, read
        // from the payload's core params.
        if (desc.backendType != MLTask.BackendType.PY_MEMORY) {
            throw new NotImplementedException("Unsupported backend type: " + desc.backendType);
        }
        if (desc.core.prediction_type != PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            throw new NotImplementedException("Unsupported prediction type: " + desc.core.prediction_type);
        }
    }

    @Override
    protected String getCommand() {
        return "daltetra.doctor.timeseries.train.launch_training_recipe";
    }

    @Override
    protected TimeseriesForecastingTrainingRecipePayloadParams getDesc() {
        return desc;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getRemoteExecutionType() {
        return RemoteRunsRegistry.ExecutionType.RECIPE_PREDICTION_TRAIN_TIMESERIES;
    }

    /**
     * Unlike the partitioned path, this builds the Python subrunner directly and does not use
     * containerSelection; both paths then force the same environment variables.
     */
    @Override
    protected InitializableAbortableRecipeRunner createUnpartitionedRunner(FullModelId fmi, File outModelFolder,
                                                                           ContainerExecRuntimeConfig containerConfig,
                                                                           ContainerExecSelection containerSelection) throws Exception {
        PythonPredictionTrainRecipeSubrunner runner = createPythonPredictionTrainingSubrunner(fmi, outModelFolder, containerConfig);
        runner.forceEnvVars(TimeseriesForecastingMLTaskHandlingStrategy.FORCED_ENV_VARS);
        return runner;
    }

    @Override
    protected PythonPredictionTrainRecipeSubrunner createPartitionedRunner(FullModelId fmi, File partOutModelFolder,
                                                                           ContainerExecRuntimeConfig containerConfig) throws Exception {
        PythonPredictionTrainRecipeSubrunner runner = super.createPartitionedRunner(fmi, partOutModelFolder, containerConfig);
        runner.forceEnvVars(TimeseriesForecastingMLTaskHandlingStrategy.FORCED_ENV_VARS);
        return runner;
    }

    @Override
    protected ResolvedTimeseriesForecastingCoreParams resolveCoreParams(ContainerExecSelection containerSelection) {
        // Works on a deep copy, so the environment parameters that addEnvParameters adds never
        // change desc.core itself.
        ResolvedTimeseriesForecastingCoreParams res = JSON.deepCopy(desc.core);
        addEnvParameters(desc, res, containerSelection);
        return res;
    }

    @Override
    public void init() throws Exception {} // nothing to do

    @Override
    public void setPayload(String payload) {
        desc = JSON.parse(payload, TimeseriesForecastingTrainingRecipePayloadParams.class);
    }
}
