/*
 * Abstract base for prediction algorithm metadata whose subclasses inherit the H2O backend and
 * report probability output for any training parameters.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.spark;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;

public abstract class SparklingAlgorithmMeta extends PredictionAlgorithmMeta {

    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.H2O;
    }

    @Override
    public boolean hasProbabilities(PreTrainPredictionModelingParams rpmp) {
        // The params are never read, so every subclass reports probabilities unless it overrides
        // this.
        return true;
    }
}
