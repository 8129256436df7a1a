/*
 * Holds the payload for training a classical prediction model, parsed from JSON by
 * ClassicalPredictionTrainingRecipeRunner.setPayload. It adds Spark settings, core and
 * preprocessing parameters, and assertion and override settings to the tabular base. The
 * base-typed getters hand these fields to generic code.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

public class ClassicalPredictionTrainingRecipePayloadParams extends TabularPredictionTrainingRecipePayloadParams {
    
    /**
     * These are the defaults when nothing else sets the fields. The runner can still reset
     * operationMode to TRAIN_SPLITTED_ONLY for Keras models.
     */
    public ClassicalPredictionTrainingRecipePayloadParams() {
        this.backendType = MLTask.BackendType.PY_MEMORY;
        this.operationMode = OperationMode.TRAIN_SPLITTED_ONLY;
    }

    /**
     * Starts as an instance rather than null. The runner reads its engine, conf and storage fields
     * and also places it into the resolved core params.
     */
    public MLSparkParams sparkParams = new MLSparkParams();

    public ResolvedClassicalPredictionCoreParams core;
    public ResolvedClassicalPredictionPreprocessingParams preprocessing;

    /**
     * Returned unchanged by the getters below, so callers get null whenever the payload did not
     * set them.
     */
    public MLAssertionsParams assertionsParams;
    public MLOverridesParams overridesParams;

    @Override
    public ResolvedPredictionCoreParams getCoreParams() {
        return core;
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
        return overridesParams;
    }

}
