/*
 * Assigns an observation to a cluster. It preprocesses the observation into a vector, asks the
 * clusterer for a cluster index, and maps that index to a name. When the model is also an
 * AnomalyScorer, it scores the same vector and adds an anomaly-score column. The result passes
 * through postPredict for any override layer.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.AnomalyScorer;
import com.daltetra.scoring.models.Clusterer;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

import java.util.Optional;

public class ClusteringPipelineImpl extends AbstractPipeline<Clusterer, String, ClusteringResult> implements ClusteringPipeline {

    private static final long serialVersionUID = 0L;

    private final String[] classes; // clusters

    public ClusteringPipelineImpl(PreprocessingPipeline preprocessing, Clusterer model, OverridesLayerBase<ClusteringResult> overridesLayer, String[] classes) {
        super(preprocessing, model, overridesLayer);
        this.classes = classes;
        // Columns are added in this order: label, then anomaly score, then override. The
        // computed-column lists keep this order.
        columnComputers.add(new ClusterLabelColumnComputer());
        if (model instanceof AnomalyScorer) {
            columnComputers.add(new AnomalyScoreColumnComputer());
        }
        if (overridesLayer != null) {
            columnComputers.add(new OverrideColumnComputer());
        }
    }

    @Override
    public Try<ClusteringResult> getPredictionResults(RawObservation r) {
        checkInitialized();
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
        Double anomalyScore = null;
        if (model instanceof AnomalyScorer) {
            // The anomaly score uses the same preprocessed vector as the cluster prediction. It
            // stays null for models that are not anomaly scorers.
            anomalyScore = ((AnomalyScorer) model).anomalyScore(v.get());
        }
        return postPredict(originObservation, new ClusteringResult(label, anomalyScore));
    }

    @Override
    public String[] getClasses() {
        return classes;
    }

    /**
     * Falls back to the index as text when no names are set or the index is out of range. With
     * classes {"a","b"}, index 5 gives "5" and index 1 gives "b".
     */
    private String clusterLabel(int clusterIndex) {
        if (classes == null || clusterIndex < 0 || clusterIndex >= classes.length)
            return String.valueOf(clusterIndex);
        else
            return classes[clusterIndex];
    }

    public static class ClusterLabelColumnComputer extends AbstractPipeline.AbstractColumnComputer<String, String, ClusteringResult> {
        public static final String COLUMN_NAME = "cluster_labels";

        public ClusterLabelColumnComputer() {
            super(COLUMN_NAME, String.class);
        }

        @Override
        public Optional<String> getOutputValue(ClusteringResult result) {
            // Uses ofNullable because a declined-style result can carry a null label.
            return result.isDeclined() ? Optional.empty() : Optional.ofNullable(result.getPrediction());
        }
    }

    public static class AnomalyScoreColumnComputer extends AbstractPipeline.AbstractColumnComputer<Double, String, ClusteringResult> {

        public static final String COLUMN_NAME = "anomaly_score";

        public AnomalyScoreColumnComputer() {
            super(COLUMN_NAME, Double.class);
        }

        @Override
        public Optional<Double> getOutputValue(ClusteringResult result) {
            // Does not check for a declined result. The column is empty only when no score was
            // stored.
            return result.getAnomalyScore();
        }
    }
}
