/*
 * Routes the prediction evaluation recipe to a concrete runner chosen from the payload's
 * prediction type. setPayload creates, autowires and configures that runner, and init, run and
 * finalCommit simply forward to it. setPayload must therefore be called before any of them, or
 * they hit a null runner.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.DKUMLUtils;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.exec.FinalCommitable;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.RecipeRunnerWithPayload;
import com.daltetra.dip.recipes.RecipeRunner;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.ScriptStep;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;

public class PredictionEvaluationRecipeProxyRunner implements FlowRunnable, RecipeRunner, RecipeRunnerWithPayload, FinalCommitable {
    /**
     * Stays null until setPayload assigns it.
     */
    AbstractPredictionEvaluationRecipeRunner runner;
    private final JobActivity activity;
    
    static {
        // Runs once, when the class is initialized, before any proxy instance exists.
        DKUMLUtils.loadClasses();
        ScriptStep.loadClass();
    }

    public PredictionEvaluationRecipeProxyRunner(JobActivity activity) {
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
        EvaluationRecipePayloadParams params = JSON.parse(payload, EvaluationRecipePayloadParams.class);
        // A DEEP_HUB backend is rejected before any runner is chosen.
        if (MLTask.BackendType.DEEP_HUB == params.backendType) {
            throw new NotImplementedException("Deep hub does not have an evaluation recipe");
        }
                
        // Time-series forecasts, the two causal types and multi-target regression each get their
        // own runner. Every other prediction type, including a null one, falls through to the
        // classical runner.
        if (PredictionMLTask.PredictionType.TIMESERIES_FORECAST == params.predictionType) {
            runner = new TimeseriesForecastingEvaluationRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION ==  params.predictionType || PredictionMLTask.PredictionType.CAUSAL_REGRESSION == params.predictionType) {
            runner = new CausalPredictionEvaluationRecipeRunner(activity);
        } else if (PredictionMLTask.PredictionType.MULTI_TARGET_REGRESSION == params.predictionType) {
            runner = new MultiTargetPredictionEvaluationRecipeRunner(activity);
        } else {
            runner = new ClassicalPredictionEvaluationRecipeRunner(activity);
        }
        
        // Spring injection happens before the payload is handed over, so injected fields are
        // already set when the runner parses it.
        SpringUtils.getInstance().autowire(runner);
        runner.setPayload(payload);
    }

}
