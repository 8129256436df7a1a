/*
 * Pipeline contract for clustering that also exposes its clustering model.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Clusterer;

public interface ClusteringPipeline extends Pipeline<String, ClusteringResult> {
    Clusterer getModel();
}
