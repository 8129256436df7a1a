/*
 * Clustering outcome that holds a cluster label as the prediction and an optional anomaly score.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.dss.shadelib.javax.annotation.Nullable;

import java.util.Optional;

public class ClusteringResult extends Result<String> {

    @Nullable
    public final Double anomalyScore;

    public ClusteringResult(String clusterLabel) {
        this(clusterLabel, null);
    }

    public ClusteringResult(String clusterLabel, @Nullable Double anomalyScore) {
        super(clusterLabel);
        this.anomalyScore = anomalyScore;
    }

    public Optional<Double> getAnomalyScore() { return Optional.ofNullable(anomalyScore); }

    public static ClusteringResult declined(){
        // Both the label and the score are null here.
        return new ClusteringResult(null,null);
    }
}
