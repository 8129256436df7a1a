/*
 * Base of every prediction core settings class shown: the constructor fixes the task type to
 * PREDICTION, and each subclass says whether it is partitioned.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.dao.SavedModel;

public abstract class ResolvedPredictionCoreParams extends ResolvedCoreParams {
    public PredictionMLTask.PredictionType prediction_type;

    public SavedModel.SavedModelType savedModelType;

    public ResolvedPredictionCoreParams() {
        super(MLTask.MLTaskType.PREDICTION);
    }

    public abstract boolean isPartitioned();
}
