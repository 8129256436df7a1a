/*
 * Fixes the backend type of every subclass to the in-memory Python backend, leaving all
 * algorithm-specific behaviour to the subclasses.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;

public abstract class PyMemoryAlgorithmMeta extends PredictionAlgorithmMeta {

    @Override
    public MLTask.BackendType backendType() {
        return MLTask.BackendType.PY_MEMORY;
    }

}
