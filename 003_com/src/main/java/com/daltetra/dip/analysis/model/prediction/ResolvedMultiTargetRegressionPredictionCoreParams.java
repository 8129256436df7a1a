/*
 * Multi-target regression core settings, adding default weight and time ordering parameters and an
 * optional managed folder id; partitioning stays off.
 */
package com.daltetra.dip.analysis.model.prediction;

import org.jspecify.annotations.Nullable;

public class ResolvedMultiTargetRegressionPredictionCoreParams extends ResolvedMultiTargetPredictionCoreParams {
    public WeightParams weight = new WeightParams();
    public TimeOrderingParams time = new TimeOrderingParams();
    public @Nullable String managedFolderSmartId;
}
