/*
 * Pipeline contract for clustering that exposes the clusterer and its cluster names.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.Clusterer;

public interface ClusteringPipeline extends Pipeline<String, ClusteringResult> {

    Clusterer getModel();

    String[] getClasses();

}
