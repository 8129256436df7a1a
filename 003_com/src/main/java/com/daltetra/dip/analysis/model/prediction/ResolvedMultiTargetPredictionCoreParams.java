/*
 * Base for multi-target core settings, listing the target columns; its models always report not
 * partitioned.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.List;

public abstract class ResolvedMultiTargetPredictionCoreParams extends ResolvedPredictionCoreParams {
    public List<String> multi_target_variables;

    @Override
    public boolean isPartitioned() {
        return false;
    }
}
