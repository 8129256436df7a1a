/*
 * Creates core parameters already tagged with the clustering task type through the parent
 * constructor.
 */
package com.daltetra.dip.analysis.model.clustering;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;

public class ResolvedClusteringCoreParams extends ResolvedCoreParams  {
    public ResolvedClusteringCoreParams() {
        super(MLTask.MLTaskType.CLUSTERING);
    }
}
