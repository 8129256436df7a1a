/*
 * Abstract prediction-algorithm metadata that fixes the backend type to PY_MEMORY, which
 * subclasses inherit unless they override backendType again.
 */
package com.daltetra.dip.analysis.model.prediction.algorithms.python;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.algorithms.PredictionAlgorithmMeta;

public abstract class ScikitAlgorithmMeta extends PredictionAlgorithmMeta
{
    @Override
    public MLTask.BackendType backendType()
    {
        return MLTask.BackendType.PY_MEMORY;
    }
}
