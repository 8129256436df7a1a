/*
 * Core settings of a classical single-target prediction, with weight, calibration, time ordering,
 * partitioning and uncertainty parameters, each created with defaults.
 */
package com.daltetra.dip.analysis.model.prediction;

import org.jspecify.annotations.Nullable;

public class ResolvedClassicalPredictionCoreParams extends ResolvedSingleTargetPredictionCoreParams {
    public WeightParams weight = new WeightParams();
    public CalibrationParams calibration = new CalibrationParams();
    public TimeOrderingParams time = new TimeOrderingParams();
    public @Nullable String managedFolderSmartId;
    public PartitionedModelParams partitionedModel = new PartitionedModelParams();
    public UncertaintyParams uncertainty = new UncertaintyParams();

    public boolean isPredictionIntervalEnabled() {
        // The null check is needed because the public field can be reassigned to null; a null
        // uncertainty means prediction intervals are off.
        return uncertainty != null && uncertainty.isPredictionIntervalEnabled();
    }

    @Override
    public boolean isPartitioned() {
        // Whether the model is partitioned comes straight from partitionedModel's enabled state.
        return partitionedModel.isEnabled();
    }
}
