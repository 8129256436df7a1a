/*
 * Routes a prediction scoring recipe run to a concrete runner chosen from its payload. setPayload
 * must be called before init, run or notifyBeforeAborting, because those calls forward to the
 * runner field, which stays null until setPayload assigns it. The payload is parsed once into the
 * common params type to pick the runner, then passed unchanged to that runner so it can parse its
 * own params.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.JSON;

public class PredictionScoringRecipeProxyRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, AbortableRecipeRunner {

    static {
        // Loads ML and ScriptStep classes once, before any payload is parsed by this class.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    AbstractScoringRecipeRunner runner;

    private final JobActivity activity;
    public PredictionScoringRecipeProxyRunner(JobActivity activity) {
        this.activity = activity;
    }

    @Override
    public void notifyBeforeAborting() {
        runner.notifyBeforeAborting();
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
        AbstractPredictionScoringRecipePayloadParams params = JSON.parse(payload, AbstractPredictionScoringRecipePayloadParams.class);

        // The checks are ordered. The DEEP_HUB backend wins over any prediction type; then come
        // time-series forecasting, the two causal types, and multi-target regression. Any other
        // type, including a null one, falls to the classical runner.
        if (MLTask.BackendType.DEEP_HUB == params.backendType) {
            runner = new DeepHubScoringRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.TIMESERIES_FORECAST == params.predictionType ) {
            runner = new TimeseriesForecastingScoringRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION == params.predictionType
                || PredictionMLTask.PredictionType.CAUSAL_REGRESSION == params.predictionType) {
            runner = new CausalPredictionScoringRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION == params.predictionType) {
            runner = new MultiTargetPredictionScoringRecipeRunner(activity);
        } else {
            runner = new ClassicalPredictionScoringRecipeRunner(activity);
        }

        // Runners are created with new, so Spring autowiring happens here, before the payload is
        // handed over.
        SpringUtils.getInstance().autowire(runner);
        runner.setPayload(payload);
    }


}
