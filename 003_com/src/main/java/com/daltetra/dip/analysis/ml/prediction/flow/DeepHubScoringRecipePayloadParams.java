/*
 * Holds the payload for scoring with a DeepHub model. Both constructors set the DEEP_HUB backend.
 * The second one also fixes the prediction type, a PREDICTION task and a DSS_MANAGED saved model,
 * and restricts the GPU config to a single device.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.dao.SavedModel;

public class DeepHubScoringRecipePayloadParams extends AbstractPredictionScoringRecipePayloadParams {

    /**
     * Defaults to 2 unless the payload or a caller sets it.
     */
    public int perDeviceBatchSize = 2;
    public boolean overrideModelSpecifiedConfidenceThreshold;
    public double forcedConfidenceThreshold;

    public DeepHubScoringRecipePayloadParams() {
        this.backendType = MLTask.BackendType.DEEP_HUB;
    }

    public DeepHubScoringRecipePayloadParams(PredictionMLTask.PredictionType predictionType, GpuConfig gpuConfig) {
        // forceSingleGpu is called on this.gpuConfig only after the super call, and that call is
        // the only thing here that takes gpuConfig.
        super(gpuConfig);
        this.backendType = MLTask.BackendType.DEEP_HUB;
        this.predictionType = predictionType;
        this.taskType = MLTask.MLTaskType.PREDICTION;
        this.savedModelType = SavedModel.SavedModelType.DSS_MANAGED;
        // force single GPU
        this.gpuConfig.forceSingleGpu();
    }

}
