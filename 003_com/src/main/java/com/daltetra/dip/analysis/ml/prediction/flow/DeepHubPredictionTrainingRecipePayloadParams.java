/*
 * Holds the payload for training a DeepHub prediction model. The constructor fixes the backend to
 * DEEP_HUB and the mode to TRAIN_SPLITTED_ONLY. The getters expose core, preprocessing and
 * pre-train modeling parameters through the base type. Assertion and override parameters are not
 * supported and come back as null.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;

public class DeepHubPredictionTrainingRecipePayloadParams extends AbstractPredictionTrainingRecipePayloadParams {

    public ResolvedDeepHubPredictionCoreParams core;
    public ResolvedSingleTargetPredictionPreprocessingParams preprocessing;
    /**
     * Only reachable through getPreTrainModelingParams, which neither the classical nor the causal
     * payload in this package overrides.
     */
    public DeepHubPreTrainModelingParams modeling;

    public DeepHubPredictionTrainingRecipePayloadParams() {
        this.backendType = MLTask.BackendType.DEEP_HUB;
        this.operationMode = OperationMode.TRAIN_SPLITTED_ONLY;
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
        // Both this getter and getOverridesParams always return null, so any caller that reads
        // them must handle null.
        return null;
    }

    @Override
    public MLOverridesParams getOverridesParams() {
        return null;
    }

}
