/*
 * Abstract base for prediction algorithm metadata whose subclasses report the Vertica backend
 * through backendType.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.vertica;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;

/**
 * these algorithms are trained on vertica
 */
public abstract class VerticaAlgorithmMeta extends PredictionAlgorithmMeta {
    
    /**
     * Any subclass reports VERTICA unless it overrides this again.
     */
    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.VERTICA;
    }

}
