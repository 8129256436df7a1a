/*
 * Carries the multi-target regression training recipe payload in public fields and exposes them
 * through the base class's general getters. The constructor presets the backend to PY_MEMORY and
 * the operation mode to TRAIN_SPLITTED_ONLY. Overrides are not supported, so that getter always
 * returns null.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

/**
 * Parameters for multi-target prediction training recipe.
 */
public class MultiTargetRegressionTrainingRecipePayloadParams extends AbstractPredictionTrainingRecipePayloadParams {
    /**
     * Typed as the multi-target variant, while getCoreParams returns it under the general
     * ResolvedPredictionCoreParams type.
     */
    public ResolvedMultiTargetRegressionPredictionCoreParams core;
    public ResolvedMultiTargetPredictionPreprocessingParams preprocessing;
    public PreTrainPredictionModelingParams modeling;
    public MLAssertionsParams assertionsParams;

    public MultiTargetRegressionTrainingRecipePayloadParams() {
        super();
        // PY_MEMORY is the only backend MultiTargetPredictionTrainingRecipeRunner accepts.
        backendType = MLTask.BackendType.PY_MEMORY;
        operationMode = OperationMode.TRAIN_SPLITTED_ONLY;
    }

    @Override
    public ResolvedPredictionCoreParams getCoreParams() {
        return core;
    }

    @Override
    public PreTrainModelingParams getPreTrainModelingParams() {
        return modeling;
    }

    @Override
    public ResolvedPredictionPreprocessingParams getPreprocessing() {
        return preprocessing;
    }

    @Override
    public MLAssertionsParams getAssertionsParams() {
        return assertionsParams;
    }

    @Override
    public MLOverridesParams getOverridesParams() {
        // This payload carries no overrides field, so callers must handle a null result.
        return null;
    }

}
