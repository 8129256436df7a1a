/*
 * Training payload for causal prediction: it stores typed core, preprocessing and assertions
 * params and returns them through the base getters. The constructor fixes the backend to PY_MEMORY
 * and the mode to TRAIN_SPLITTED_ONLY; both are defaults that deserialized values can replace.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

import org.jspecify.annotations.Nullable;

public class CausalPredictionTrainingRecipePayloadParams extends TabularPredictionTrainingRecipePayloadParams{

    public ResolvedCausalPredictionCoreParams core;

    public ResolvedCausalPredictionPreprocessingParams preprocessing;

    public MLAssertionsParams assertionsParams;

    public CausalPredictionTrainingRecipePayloadParams() {
        this.backendType = MLTask.BackendType.PY_MEMORY;
        this.operationMode = OperationMode.TRAIN_SPLITTED_ONLY;
    }

    @Override
    public ResolvedPredictionCoreParams getCoreParams() {
        return core;
    }

    @Override
    public ResolvedPredictionPreprocessingParams getPreprocessing() {
        return preprocessing;
    }

    @Nullable
    @Override
    public MLAssertionsParams getAssertionsParams() {
        return assertionsParams;
    }

    @Nullable
    @Override
    public MLOverridesParams getOverridesParams() {
        // Always returns null, because this payload has no overrides field.
        return null;
    }
}
