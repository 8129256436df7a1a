/*
 * Predicts a Double for a raw observation. Preprocessing builds a feature vector and the regressor
 * scores it, and the first failure ends the call with its message. An optional prediction interval
 * model turns the point prediction into lower and upper bounds. When that model is present, two
 * extra computed columns expose the bounds. The result goes to postPredict together with the
 * observation captured before preprocessing.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.pipelines.uncertainty.PredictionIntervalModel;
import com.daltetra.scoring.util.RawObservation;

import java.util.Optional;

public class RegressionPipelineImpl extends AbstractPipeline<Regressor, Double, RegressionResult> implements RegressionPipeline {

    private static final long serialVersionUID = 0L;

    private final PredictionIntervalModel predictionIntervalModel;

    public RegressionPipelineImpl(PreprocessingPipeline preprocessing, Regressor model, OverridesLayerBase<RegressionResult> overridesLayer) {
        // Without an interval model, results carry no interval and no interval columns are
        // registered.
        this(preprocessing, model, overridesLayer, null);
    }

    public RegressionPipelineImpl(PreprocessingPipeline preprocessing, Regressor model, OverridesLayerBase<RegressionResult> overridesLayer,
                                  PredictionIntervalModel predictionIntervalModel) {
        super(preprocessing, model, overridesLayer, Double.class);
        this.predictionIntervalModel = predictionIntervalModel;
        if (predictionIntervalModel != null) {
            // Both bound columns are added only when an interval model exists, so which computed
            // columns appear depends on the constructor used.
            columnComputers.add(new PredictionIntervalComputer("prediction_interval_lower", true));
            columnComputers.add(new PredictionIntervalComputer("prediction_interval_upper", false));
        }
    }

    @Override
    public Try<RegressionResult> getPredictionResults(RawObservation observation) {
        return predict(observation);
    }

    @Override
    public Try<RegressionResult> predict(RawObservation observation) {
        checkInitialized();
        // This is captured before preprocessing, which receives this same observation object.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(observation);
        Try<Vector> features = preprocessing.process(observation);
        if (features.isError()) {
            return Try.failure(features.getMessage());
        }
        Try<Double> prediction = model.predict(features.get());
        if (prediction.isError()) {
            return Try.failure(prediction.getMessage());
        }
        // The interval is derived from the point prediction alone, not from the features.
        RegressionResult.PredictionInterval interval = predictionIntervalModel == null ? null
                : predictionIntervalModel.predictInterval(prediction.get());
        return postPredict(originObservation, new RegressionResult(prediction.get(), interval));
    }

    /**
     * Reads one bound of a result's interval. The lower flag chooses which bound, and a result
     * without an interval yields an empty value.
     */
    public static class PredictionIntervalComputer extends AbstractColumnComputer<Double, Double, RegressionResult> {
        private static final long serialVersionUID = 0L;
        private final boolean lower;

        public PredictionIntervalComputer(String columnName, boolean lower) {
            super(columnName, Double.class);
            this.lower = lower;
        }

        @Override
        public Optional<Double> getOutputValue(RegressionResult result) {
            // The Optional is empty whenever the pipeline had no interval model.
            return result.getPredictionInterval().map(interval -> lower ? interval.lower : interval.upper);
        }
    }
}
