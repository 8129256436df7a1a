/*
 * Abstract request that adds aggregation settings to PivotTableRequest: a counts flag, the
 * aggregations, and size and bin limits. It also holds post-prune limits, each naming a template,
 * axes to check and a limit.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

import java.util.ArrayList;
import java.util.List;

@UIModel
public abstract class PivotTableAggregatedRequest extends PivotTableRequest {
    public boolean counts;
    public List<Aggregation> aggregations = new ArrayList<Aggregation>();
    /**
     * Both limits start at -1 unless a value is set.
     */
    public int maxTensorBytes = -1;
    public int maxAllocatedBinsPerAxis = -1;

    public static class PostPruneLimit {
        public String template;
        public int[] axesToCheck;
        public int limit;
    }

    public List<PostPruneLimit> postPruneLimits = new ArrayList<PostPruneLimit>();
}
