/*
 * Single-target core settings holding a managed folder id and a path column; never partitioned.
 */
package com.daltetra.dip.analysis.model.prediction;

// TODO Deep Hub : Must be different?
public class ResolvedDeepHubPredictionCoreParams extends ResolvedSingleTargetPredictionCoreParams {
    public String managedFolderSmartId;
    public String pathColumn;

    @Override
    public boolean isPartitioned() {
        return false;
    }
}
