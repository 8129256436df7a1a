/*
 * Turns a raw observation into one class label. Preprocessing builds a feature vector, the
 * classifier returns an index into the classes array given to the parent constructor, and that
 * index picks the label. The first step that fails ends the call, and its message is returned as a
 * failure. A successful label is wrapped in a result and passed to postPredict together with the
 * observation that was captured before preprocessing.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.Classifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.RawObservation;

public class NonProbabilisticClassificationPipelineImpl
        extends AbstractClassificationPipeline<Classifier, NonProbabilisticClassificationResult>
        implements NonProbabilisticClassificationPipeline {

    private static final long serialVersionUID = 0L;

    public NonProbabilisticClassificationPipelineImpl(PreprocessingPipeline preprocessing, Classifier model, String[] classes, OverridesLayerBase<NonProbabilisticClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
    }

    @Override
    public Try<NonProbabilisticClassificationResult> predict(RawObservation observation) {
        checkInitialized();
        // This is taken before preprocessing runs, because preprocessing.process receives this
        // same observation object.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(observation);

        Try<Vector> features = preprocessing.process(observation);
        if (features.isError()) {
            return Try.failure(features.getMessage());
        }
        Try<Integer> indexResult = model.predict(features.get());
        if (indexResult.isError()) {
            return Try.failure(indexResult.getMessage());
        }

        Integer index = indexResult.get();
        // Valid indexes run from 0 to classes.length - 1. For example, with three classes an index
        // of 3 or -1 fails here instead of raising ArrayIndexOutOfBoundsException.
        if (index == null || index < 0 || index >= classes.length) {
            return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
        }

        return postPredict(originObservation, new NonProbabilisticClassificationResult(classes[index]));
    }

    @Override
    public Try<NonProbabilisticClassificationResult> getPredictionResults(RawObservation observation) {
        // Gives the same result as predict, because this pipeline produces no extra result data.
        return predict(observation);
    }

}
