package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Regressor;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

public class RegressionPipelineImpl extends AbstractPipeline<Regressor, RegressionResult> implements RegressionPipeline {

    private static final long serialVersionUID = 0L;

    public RegressionPipelineImpl(PreprocessingPipeline preprocessing, Regressor model, OverridesLayerBase<RegressionResult> overridesLayer) {
        super(preprocessing, model, overridesLayer);
    }

    @Override
    public Try<RegressionResult> predict(RawObservation observation) {
        // Throws if init has not run.
        checkInitialized();
        // Captured before preprocessing. It is the origin observation handed to postPredict.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(observation);
        Try<Vector> features = preprocessing.process(observation);
        if (features.isError()) {
            // A preprocessing or model error becomes a failure with the same message, and
            // postPredict is then skipped.
            return Try.failure(features.getMessage());
        }
        Try<Double> prediction = model.predict(features.get());
        if (prediction.isError()) {
            return Try.failure(prediction.getMessage());
        }
        // Only successful predictions go through postPredict.
        return postPredict(originObservation, new RegressionResult(prediction.get()));
    }

}
