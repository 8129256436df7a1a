/*
 * Picks a concrete training runner from the JSON payload, then forwards each lifecycle call to it.
 * setPayload must come first: until it runs, the runner field is null, and init, run, finalCommit
 * and notifyBeforeAborting would throw a NullPointerException. The choice of runner follows a
 * fixed priority of backend type, then prediction type, with the classical runner as the fallback.
 * The static block runs once, when the class is first loaded, before any instance exists.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.AbstractTrainingRecipeRunner;
import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.JSON;

public class PredictionTrainingRecipeProxyRunner  implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, FinalCommitable, AbortableRecipeRunner {
    /**
     * Null until setPayload assigns it, and replaced on each later setPayload call.
     */
    AbstractTrainingRecipeRunner runner;
    private final JobActivity activity;

    static {
        // Runs once per class load, so both loads happen before any payload is parsed.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    public PredictionTrainingRecipeProxyRunner(JobActivity activity) {
        this.activity = activity;
    }

    @Override
    public void finalCommit() throws Exception {
        runner.finalCommit();
    }

    @Override
    public void run() throws Exception {
        runner.run();
    }

    @Override
    public void init() throws Exception {
        runner.init();
    }

    @Override
    public void setPayload(String payload) {
        // Instanciate the correct type of runner for the backend and prediction type, and init it with the given payload param
        AbstractPredictionTrainingRecipePayloadParams params = JSON.parse(payload, AbstractPredictionTrainingRecipePayloadParams.class);
        // The backend check comes first and wins over any prediction type: a payload with
        // backendType DEEP_HUB and prediction_type TIMESERIES_FORECAST gets the DeepHub runner.
        if (MLTask.BackendType.DEEP_HUB == params.backendType) {
            runner = new DeepHubTrainingRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.TIMESERIES_FORECAST == params.getCoreParams().prediction_type) {
            runner = new TimeseriesForecastingTrainingRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION == params.getCoreParams().prediction_type
                || PredictionMLTask.PredictionType.CAUSAL_REGRESSION == params.getCoreParams().prediction_type) {
            runner = new CausalPredictionTrainingRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION == params.getCoreParams().prediction_type) {
            runner = new MultiTargetPredictionTrainingRecipeRunner(activity);
        } else {
            // Any prediction type not matched above, including a null one, falls through to the
            // classical runner.
            runner = new ClassicalPredictionTrainingRecipeRunner(activity);
        }
        // Autowiring comes before setPayload, so the runner's injected dependencies are already in
        // place when it parses the payload.
        SpringUtils.getInstance().autowire(runner);
        runner.setPayload(payload);
    }

    @Override
    public void notifyBeforeAborting() {
        runner.notifyBeforeAborting();
    }
}
