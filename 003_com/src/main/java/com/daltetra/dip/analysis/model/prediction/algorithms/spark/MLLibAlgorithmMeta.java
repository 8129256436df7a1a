/*
 * Prediction algorithm metadata base that ties each subclass to the MLLIB backend.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;

public abstract class MLLibAlgorithmMeta extends PredictionAlgorithmMeta {

    /**
     * Subclasses report MLLIB as their backend unless they override this again.
     */
    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.MLLIB;
    }
}
