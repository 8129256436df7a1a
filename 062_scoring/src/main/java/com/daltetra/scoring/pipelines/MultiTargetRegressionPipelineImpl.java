/*
 * Predicts several numeric targets from one observation. It preprocesses the observation into a
 * vector, the regressor returns one value per target, and the array is wrapped in a result. One
 * column computer per target exposes each value as "prediction_<target>". The override layer is
 * always null, so postPredict just wraps the result in a success.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.MultiTargetRegressor;
import com.daltetra.scoring.util.RawObservation;

import java.util.Optional;

/**
 * Implementation of the multi-target regression pipeline.
 */
public class MultiTargetRegressionPipelineImpl extends AbstractPipeline<MultiTargetRegressor, double[], MultiTargetRegressionResult> implements MultiTargetRegressionPipeline {


    private static final long serialVersionUID = 0L;
    /**
     * Names of the targets
     */
    private final String[] targets;

    public MultiTargetRegressionPipelineImpl(PreprocessingPipeline preprocessing, MultiTargetRegressor model, String[] targets) {
        super(preprocessing, model, null);
        // At least two target names are required. A null or single-target array is rejected.
        if (targets == null || targets.length<2){
            throw new IllegalArgumentException("Multi-target regression pipeline requires at least 2 targets");
        } else {
            // The array is cloned so later changes by the caller do not alter the column names or
            // the indices.
            this.targets = targets.clone();
        }
        // Column order follows target order. For example, targets {"x","y"} give the columns
        // prediction_x and prediction_y.
        for (int targetIndex = 0; targetIndex < this.targets.length; targetIndex++) {
            columnComputers.add(new TargetPredictionColumnComputer(this.targets, targetIndex));
        }
    }

    /**
     * @return The names of the targets this pipeline predicts
     */
    @Override
    public String[] getTargets() {
        // Returns a clone so callers cannot modify the internal array.
        return targets.clone();
    }

    @Override
    public Try<MultiTargetRegressionResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // There is no override layer, so this copy is always null.
        RawObservation originalObservation = copyRawObservationForPostPredictIfNeededOrNull(r);
        Try<Vector> vector = preprocessing.process(r);
        if (vector.isError()) {
            return Try.failure(vector.getMessage());
        }
        Try<double[]> prediction = model.predict(vector.get());
        if (prediction.isError()) {
            return Try.failure(prediction.getMessage());
        }
        return postPredict(originalObservation, new MultiTargetRegressionResult(prediction.get()));
    }

    public static class TargetPredictionColumnComputer extends AbstractColumnComputer<Double, double[], MultiTargetRegressionResult> {
        private static final String COLUMN_PREFIX = "prediction_";
        private static final long serialVersionUID = 0L;
        /**
         * This is the position in the prediction array, which must line up with the position of
         * the target name in targets.
         */
        private final int targetIndex;

        public static String getMultiTargetPredictionColumnName(String target) {
            return COLUMN_PREFIX + target;
        }

        public TargetPredictionColumnComputer(String[] targets, int targetIndex) {
            super(getMultiTargetPredictionColumnName(targets[targetIndex]), Double.class);
            this.targetIndex = targetIndex;
        }

        @Override
        public Optional<Double> getOutputValue(MultiTargetRegressionResult result) {
            // A declined or null prediction gives an empty value instead of indexing into the
            // array.
            if (result.isDeclined() || result.getPrediction() == null) {
                return Optional.empty();
            }
            return Optional.of(result.getPrediction()[targetIndex]);
        }
    }
}
