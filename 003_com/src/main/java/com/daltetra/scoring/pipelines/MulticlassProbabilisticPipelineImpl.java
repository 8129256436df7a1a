/*
 * Predicts among any number of classes. Preprocessing builds a vector, and the model gives
 * probabilities or decision values depending on what the calibrator expects. The calibrator maps
 * the whole vector, and the label with the highest calibrated value is chosen. The result then
 * goes through postPredict for any overrides. Each step's failure comes back as a failed Try
 * instead of being thrown.
 */
package com.daltetra.scoring.pipelines;

import com.daltetra.scoring.Try;
import com.daltetra.scoring.linalg.Vector;
import com.daltetra.scoring.models.ProbabilisticClassifier;
import com.daltetra.scoring.pipelines.overrides.OverridesLayerBase;
import com.daltetra.scoring.util.MathUtils;
import com.daltetra.scoring.util.RawObservation;

public class MulticlassProbabilisticPipelineImpl extends AbstractProbabilisticClassificationPipeline
                                                 implements MulticlassProbabilisticPipeline {

    private static final long serialVersionUID = 0L;

    protected final AbstractCalibrator calibrator;

    protected final String partition;
    public MulticlassProbabilisticPipelineImpl(PreprocessingPipeline preprocessing, ProbabilisticClassifier model,
                                               String[] classes, AbstractCalibrator calibrator, String partition,
                                               OverridesLayerBase<ClassificationResult> overridesLayer) {
        super(preprocessing, model, classes, overridesLayer);
        this.calibrator = calibrator;
        this.partition = partition;
    }

    private Try<double[]> getProbabilities (RawObservation r) {
        Try<Vector> v = preprocessing.process(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        double[] X;
        // The calibrator picks the model output: probabilities when isFromProba is true, raw
        // decision values otherwise. Either way the vector must have one entry per class.
        if (calibrator.isFromProba()) {
            Try<double[]> probas = ((ProbabilisticClassifier) model).probabilities(v.get());
            if (probas.isError()) {
                return Try.failure(probas.getMessage());
            }
            X = probas.get();
            if (X.length != classes.length) {
                return Try.failure("Probability vector had length different from number of classes.");
            }
        } else {
            Try<double[]> dec = ((ProbabilisticClassifier) model).decisionFunction(v.get());
            if (dec.isError()) {
                return Try.failure(dec.getMessage());
            }
            X = dec.get();
            if (X.length != classes.length) {
                return Try.failure("Probability vector had length different from number of classes.");
            }
        }
        // Unlike the binary pipeline, the full vector goes to the calibrator rather than one
        // class's score.
        double[] calibratedProbas = calibrator.getCalibratedProbabilities(X);
        return Try.success(calibratedProbas);
    }


    private int predictFromProba(double[] probas) {
        return MathUtils.argmax(probas);
    }

    @Override
    public Try<ClassificationResult> getPredictionResults(RawObservation r) {
        checkInitialized();
        // Copied before getProbabilities runs preprocessing, so overrides see the observation as
        // it was passed in.
        RawObservation originObservation = copyRawObservationForPostPredictIfNeededOrNull(r);
        Try<double[]> v = getProbabilities(r);
        if (v.isError()) {
            return Try.failure(v.getMessage());
        }
        double[] calibratedProbas = v.get();
        int predIndex = predictFromProba(calibratedProbas);
        // Turns any index outside classes into a failed Try, so the classes lookup below cannot
        // throw ArrayIndexOutOfBoundsException.
        if (predIndex >= classes.length || predIndex < 0) {
            return Try.failure("Classification yielded an invalid (null or out of bounds) index.");
        }
        return postPredict(originObservation, new ClassificationResult(classes[predIndex], calibratedProbas, partition));
    }
}
