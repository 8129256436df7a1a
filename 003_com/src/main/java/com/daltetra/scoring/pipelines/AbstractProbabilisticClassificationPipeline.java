/*
 * Builds the base classification pipeline, then adds one ProbabilityColumnComputer per class, so
 * the "proba_" columns follow the superclass's columns in class order. Each computer reads its
 * class's entry from the result's probabilities, and gives no value for a declined result or a
 * result without probabilities.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;

import java.util.Optional;

/**
 * Classification pipeline whose results carry one probability per class. Its output columns are
 * "prediction", "override" when there are overrides, then "proba_" + label for each class.
 */
public abstract class AbstractProbabilisticClassificationPipeline
        extends AbstractClassificationPipeline<ProbabilisticClassifier, ClassificationResult> {
    private static final long serialVersionUID = 0L;

    AbstractProbabilisticClassificationPipeline(PreprocessingPipeline preprocessing, ProbabilisticClassifier model,
                                                String[] classes, OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
        // Adding these after super keeps them after the superclass's columns. Index i is also the
        // position read from the result's probabilities.
        for (int i = 0; i < classes.length; i++) {
            columnComputers.add(new ProbabilityColumnComputer(classes, i));
        }
    }

    public static class ProbabilityColumnComputer extends AbstractColumnComputer<Double, String, ClassificationResult> {
        private static final long serialVersionUID = 0L;
        private final int classIndex;

        public ProbabilityColumnComputer(String[] classes, int classIndex) {
            // The name is fixed at construction: classes ["no", "yes"] with index 1 gives
            // "proba_yes".
            super(getColumnName(classes, classIndex), Double.class);
            this.classIndex = classIndex;
        }

        public static String getColumnName(String[] classes, int classIndex) {
            return "proba_" + classes[classIndex];
        }

        @Override
        public Optional<Double> getOutputValue(ClassificationResult result) {
            // Empty rather than a number, so a declined row, or a result with no probabilities,
            // leaves the column without a value.
            if (result.isDeclined() || result.getProbabilities() == null) {
                return Optional.empty();
            }
            // Relies on the probabilities being in the order of classes, with at least classIndex
            // + 1 entries.
            return Optional.of(result.getProbabilities()[classIndex]);
        }
    }
}
