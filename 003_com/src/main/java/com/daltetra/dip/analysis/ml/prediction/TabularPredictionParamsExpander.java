/*
 * Builds the parameter expander for tabular prediction tasks and gives subclasses the task's
 * modeling params; the static factory chooses the concrete expander from the task's runtime type.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;

import java.util.Set;

public abstract class TabularPredictionParamsExpander extends PredictionParamsExpander<SingleTargetPredictionMLTask.TabularPredictionMLTask> {
    protected TabularPredictionParamsExpander(SingleTargetPredictionMLTask.TabularPredictionMLTask task, String sessionId, Set<PredictionModelingParams.GridSearchCrossValidationMode> supportedGsKFoldModes) {
        super(task, sessionId, supportedGsKFoldModes);
    }

    @Override
    protected PredictionModelingParams getModelingParams() {
        return task.getModeling();
    }

    /**
     * Checks classical, then time series forecasting, then causal tasks; any other tabular subtype
     * throws IllegalArgumentException naming the class.
     */
    public static TabularPredictionParamsExpander createFromMLTask(SingleTargetPredictionMLTask.TabularPredictionMLTask task, String sessionId) {
        if (task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask){
            return new ClassicalPredictionParamsExpander((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task, sessionId);
        }
        if (task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask){
            return new TimeseriesForecastingParamsExpander((SingleTargetPredictionMLTask.TimeseriesForecastingMLTask) task, sessionId);
        }
        if (task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask){
            return new CausalPredictionParamsExpander((SingleTargetPredictionMLTask.CausalPredictionMLTask) task, sessionId);
        }
        throw new IllegalArgumentException("Unsupported ML task: " + task.getClass().getSimpleName());
    }
}
