package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.model.core.PreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;

public abstract class TabularPredictionTrainingRecipePayloadParams extends AbstractPredictionTrainingRecipePayloadParams {
    public enum PartitionedTrainingSource {
        // train on the active version of the partitioned model
        ACTIVE_VERSION,
        // train on the newest version of the partitioned model
        LATEST_VERSION,
        // train on a specific (explicit) version
        EXPLICIT_VERSION,
        // train from scratch - no source partitioned model
        NONE;

        /**
         * True for every source except NONE, which trains from scratch with no source partitioned
         * model.
         */
        public boolean hasSource() {
            return this != NONE;
        }
    }

    public PartitionedTrainingSource partSource = PartitionedTrainingSource.ACTIVE_VERSION;
    public String partSourceVersionId;

    /** Training options */
    public PreTrainPredictionModelingParams modeling;

    @Override
    public PreTrainModelingParams getPreTrainModelingParams() {
        // Returned as is; the field has no initializer, so this is null until it is set.
        return modeling;
    }
}
