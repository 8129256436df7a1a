/*
 * Runs a raw observation through preprocessing and the clusterer, and through anomaly scoring when
 * the model supports it. The result then goes to postPredict. A preprocessing or prediction error
 * returns at once as a failure carrying the same message. The constructor registers output column
 * computers according to the model's type and whether an overrides layer exists. Cluster indices
 * become names from the classes array or, failing that, their decimal text.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.AnomalyScorer;
import com.daltetra.scoring.models.Clusterer;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.util.Optional;

public class ClusteringPipelineImpl extends AbstractPipeline<Clusterer, String, ClusteringResult>
        implements ClusteringPipeline {
    private static final long serialVersionUID = 0;

    /**
     * Cluster names indexed by cluster index; may be null, in which case labels fall back to the
     * index itself.
     */
    private final String[] classes;

    public ClusteringPipelineImpl(PreprocessingPipeline preprocessing, Clusterer model,
                                  OverridesLayerBase<ClusteringResult> overridesLayer, String[] classes) {
        super(preprocessing, model, overridesLayer);
        this.classes = classes;
        // The label column is always registered. The anomaly and override columns are added only
        // when the model is an AnomalyScorer or an overrides layer is given.
        this.columnComputers.add(new ClusterLabelColumnComputer());
        if (model instanceof AnomalyScorer) {
            this.columnComputers.add(new AnomalyScoreColumnComputer());
        }

        if (overridesLayer != null) {
            this.columnComputers.add(new OverrideColumnComputer());
        }
    }

    @Override
    public Try<ClusteringResult> getPredictionResults(RawObservation r) {
        // Must pass before any work is done on the observation.
        checkInitialized();
        // Taken before preprocessing runs; this possibly null copy is what postPredict receives.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);

        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }

        Try<Integer> clusterIndex = model.predict(v.get());
        if (clusterIndex.isError()) {
            return Try.failure(clusterIndex.getMessage());
        }

        String label = clusterLabel(clusterIndex.get());
        // Reuses the same preprocessed vector. Models that are not an AnomalyScorer leave the
        // score null.
        Double anomalyScore = model instanceof AnomalyScorer ? ((AnomalyScorer) model).anomalyScore(v.get()) : null;
        return postPredict(originObservation, new ClusteringResult(label, anomalyScore));
    }

    /**
     * With classes {"a","b"}, index 1 gives "b". Index 5, a negative index or null classes give
     * the number as text, e.g. "5".
     */
    private String clusterLabel(int clusterIndex) {
        if (classes != null && clusterIndex >= 0 && clusterIndex < classes.length) {
            return classes[clusterIndex];
        }
        return String.valueOf(clusterIndex);
    }

    public static class ClusterLabelColumnComputer
            extends AbstractColumnComputer<String, String, ClusteringResult> {
        public static final String COLUMN_NAME = "cluster_labels";

        public ClusterLabelColumnComputer() {
            super(COLUMN_NAME, String.class);
        }

        @Override
        public Optional<String> getOutputValue(ClusteringResult result) {
            // A declined result produces no value, and so does a null prediction.
            return result.isDeclined() ? Optional.empty() : Optional.ofNullable(result.getPrediction());
        }
    }

    public static class AnomalyScoreColumnComputer
            extends AbstractColumnComputer<Double, String, ClusteringResult> {
        public static final String COLUMN_NAME = "anomaly_score";

        public AnomalyScoreColumnComputer() {
            super(COLUMN_NAME, Double.class);
        }

        @Override
        public Optional<Double> getOutputValue(ClusteringResult result) {
            // Passes the result's score through unchanged, so no score yields an empty value.
            return result.getAnomalyScore();
        }
    }

}
