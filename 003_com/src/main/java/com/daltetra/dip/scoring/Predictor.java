/*
 * Loads a scoring model from a folder and turns each raw observation into a prediction response
 * item. The constructor reads the pipeline metadata, coercion and normalization once, then picks
 * one RawPredictor wrapper by model type, and predict delegates to it. Each wrapper runs its
 * pipeline and maps the outcome in the same order: a failed pipeline call gives an item ignored by
 * the model, a declined result gives an item ignored as declined, and otherwise the prediction
 * fields are filled. Override info is copied whenever the result carries it, declined or not.
 */
package com.daltetra.dip.scoring;

import com.daltetra.lambda.model.api.PredictionResponse.ClassificationResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.IgnoreReason;
import com.daltetra.lambda.model.api.PredictionResponse.MultiTargetRegressionResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.PredictionResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.RegressionResponseItem;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.Build.DssPipelineMeta;
import com.daltetra.scoring.builders.ObservationBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.Coercion;
import com.daltetra.scoring.pipelines.MultiTargetRegressionPipeline;
import com.daltetra.scoring.pipelines.MultiTargetRegressionResult;
import com.daltetra.scoring.pipelines.MulticlassProbabilisticPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationPipeline;
import com.daltetra.scoring.pipelines.NonProbabilisticClassificationResult;
import com.daltetra.scoring.pipelines.Normalization;
import com.daltetra.scoring.pipelines.RegressionPipeline;
import com.daltetra.scoring.pipelines.RegressionResult;
import com.daltetra.scoring.util.RawObservation;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class Predictor {
    private final RawPredictor rawPredictor;
    private final Coercion coercion;
    private final Normalization normalization;

    public Predictor(File modelFolder) throws IOException {
        // Every Build call below receives this same URL as the model location.
        URL modelURL = modelFolder.toURI().toURL();
        DssPipelineMeta meta = Build.pipelineMeta(modelURL);
        coercion = Build.coercion(modelURL);
        // Normalization takes the pipeline metadata, so meta must be built first.
        normalization = Build.normalization(modelURL, meta);

        // The pipeline builder called here must match meta.type, since each wrapper takes one
        // pipeline kind; any type outside the five handled makes the constructor throw.
        switch (meta.type) {
            case REGRESSION:
                this.rawPredictor = new RegressionPredictor(Build.regressionPipeline(modelURL, meta));
                break;
            case MULTI_TARGET_REGRESSION:
                this.rawPredictor = new MultiTargetRegressionPredictor(Build.multiTargetRegressionPipeline(modelURL, meta));
                break;
            case CLASSIFICATION_ONLY:
                this.rawPredictor = new ClassificationPredictor(Build.nonProbabilisticClassificationPipeline(modelURL, meta));
                break;
            case BINARY_PROBABILISTIC:
                this.rawPredictor = new BinaryProbabilisticPredictor(Build.binaryProbabilisticPipeline(modelURL, meta));
                break;
            case MULTICLASS_PROBABILISTIC:
                this.rawPredictor = new MulticlassProbabilisticPredictor(Build.multiclassProbabilisticPipeline(modelURL, meta));
                break;
            default:
                throw new IllegalArgumentException("Unknown model type : " + meta.type);
        }

    }

    /**
     * Returns a new builder sharing this model's coercion and normalization; expectedSize is
     * passed straight through.
     */
    public ObservationBuilder.NormalizingCoercingBuilder getNormalizingCoercingBuilder(int expectedSize) {
        return new ObservationBuilder.NormalizingCoercingBuilder(coercion, normalization, expectedSize);
    }

    /**
     * Delegates without catching, so any exception from the chosen wrapper reaches the caller.
     */
    public PredictionResponseItem predict(RawObservation observation) {
        return rawPredictor.predict(observation);
    }

    /**
     * One implementation per model type; each turns a single observation into a complete response
     * item and reports a failed pipeline call by flagging the item rather than throwing.
     */
    public interface RawPredictor {
        PredictionResponseItem predict(RawObservation observation);
    }

    /**
     * Non-static inner class, so each instance is tied to its enclosing Predictor.
     */
    class RegressionPredictor implements RawPredictor {
        private final RegressionPipeline pipe;

        RegressionPredictor(RegressionPipeline pipe) {
            this.pipe = pipe;
        }

        public PredictionResponseItem predict(RawObservation observation) {

            // The pipeline reports failure through the Try instead of an exception, so a failed
            // observation still yields an item, marked ignored.
            Try<RegressionResult> tryResult = pipe.getPredictionResults(observation);

            final RegressionResponseItem item = new RegressionResponseItem();

            if (tryResult.isSuccess()) {
                RegressionResult result = tryResult.get();
                // A declined result leaves prediction unset, yet the interval below is still
                // copied if present.
                if (result.isDeclined()) {
                    item.ignored = true;
                    item.ignoreReason = IgnoreReason.PREDICTION_DECLINED;
                } else {
                    item.ignored = false;
                    item.prediction = result.getPrediction();
                }
                if (result.hasOverrideInfo()) {
                    item.override = result.overrideInfo;
                }
                // Lower and upper bounds are set together or not at all.
                result.getPredictionInterval().ifPresent(interval -> {
                    item.predictionIntervalLower = interval.lower;
                    item.predictionIntervalUpper = interval.upper;
                });
            } else {
                // Every pipeline failure is reported the same way; no detail of the cause is kept
                // in the item.
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }

    }

    class ClassificationPredictor implements RawPredictor {
        private final NonProbabilisticClassificationPipeline pipe;

        ClassificationPredictor(NonProbabilisticClassificationPipeline pipe) {
            this.pipe = pipe;
        }

        public PredictionResponseItem predict(RawObservation observation) {

            Try<NonProbabilisticClassificationResult> tryResult = pipe.getPredictionResults(observation);

            final ClassificationResponseItem item = new ClassificationResponseItem();

            if (tryResult.isSuccess()) {
                NonProbabilisticClassificationResult result = tryResult.get();
                // Same decision order as regression, failure then declined then prediction, but
                // this kind has no interval.
                if (result.isDeclined()) {
                    item.ignored = true;
                    item.ignoreReason = IgnoreReason.PREDICTION_DECLINED;
                } else {
                    item.ignored = false;
                    item.prediction = result.getPrediction();
                }
                if (result.hasOverrideInfo()) {
                    item.override = result.overrideInfo;
                }

            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }

    }

    /**
     * Differs from the multiclass wrapper only by also filling the probability percentile.
     */
    class BinaryProbabilisticPredictor implements RawPredictor {
        private final BinaryProbabilisticPipeline pipe;

        BinaryProbabilisticPredictor(BinaryProbabilisticPipeline pipe) {
            this.pipe = pipe;
        }

        public PredictionResponseItem predict(RawObservation observation) {

            Try<ClassificationResult> tryResult = pipe.getPredictionResults(observation);

            final ClassificationResponseItem item = new ClassificationResponseItem();

            if (tryResult.isSuccess()) {
                ClassificationResult result = tryResult.get();
                if (result.isDeclined()) {
                    item.ignored = true;
                    item.ignoreReason = IgnoreReason.PREDICTION_DECLINED;
                } else {
                    item.ignored = false;
                    item.prediction = result.getPrediction();
                    // The pipeline remaps the probabilities from the result; only non-declined
                    // items get them.
                    item.probas = pipe.remapProbabilities(result);
                    // The percentile is optional: when its Try fails the field keeps its default
                    // and the item is still returned as a normal prediction.
                    Try<Short> percentile = pipe.getProbaPercentile(result);
                    if (percentile.isSuccess()) {
                        item.probaPercentile = percentile.get();
                    }
                }
                if (result.hasOverrideInfo()) {
                    item.override = result.overrideInfo;
                }

            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }

    }

    class MulticlassProbabilisticPredictor implements RawPredictor {
        private final MulticlassProbabilisticPipeline pipe;

        MulticlassProbabilisticPredictor(MulticlassProbabilisticPipeline pipe) {
            this.pipe = pipe;

        }

        public PredictionResponseItem predict(RawObservation observation) {

            Try<ClassificationResult> tryResult = pipe.getPredictionResults(observation);

            final ClassificationResponseItem item = new ClassificationResponseItem();

            if (tryResult.isSuccess()) {
                ClassificationResult result = tryResult.get();
                if (result.isDeclined()) {
                    item.ignored = true;
                    item.ignoreReason = IgnoreReason.PREDICTION_DECLINED;
                } else {
                    item.ignored = false;
                    item.prediction = result.getPrediction();
                    // Unlike the binary case, no percentile is computed for multiclass results.
                    item.probas = pipe.remapProbabilities(result);
                }
                if (result.hasOverrideInfo()) {
                    item.override = result.overrideInfo;
                }

            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }

    }

    class MultiTargetRegressionPredictor implements RawPredictor {
        private final MultiTargetRegressionPipeline pipe;
        /**
         * Read once at construction; fixes the keys and order of every mapped prediction.
         */
        private final String[] targets;

        MultiTargetRegressionPredictor(MultiTargetRegressionPipeline pipe) {
            this.pipe = pipe;
            this.targets = pipe.getTargets();
        }

        public PredictionResponseItem predict(RawObservation observation) {

            Try<MultiTargetRegressionResult> tryResult = pipe.getPredictionResults(observation);

            // The item holds a target-to-value map instead of a single prediction field.
            final MultiTargetRegressionResponseItem item = new MultiTargetRegressionResponseItem();

            if (tryResult.isSuccess()) {
                MultiTargetRegressionResult result = tryResult.get();
                if (result.isDeclined()) {
                    item.ignored = true;
                    item.ignoreReason = IgnoreReason.PREDICTION_DECLINED;
                } else {
                    item.ignored = false;
                    // A size mismatch here throws IllegalStateException out of predict, since only
                    // the pipeline Try is checked.
                    item.predictions = remapPredictions(result.getPrediction());
                }
                if (result.hasOverrideInfo()) {
                    item.override = result.overrideInfo;
                }

            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }

            return item;
        }

        /**
         * Pairs each target name with the value at the same index, keeping target order in a
         * LinkedHashMap; for example targets [price, volume] and prediction [1.5, 2.0] give
         * {price=1.5, volume=2.0}. A null array or a different length, such as three values for
         * two targets, throws instead of truncating or padding.
         */
        private Map<String, Double> remapPredictions(double[] prediction) {
            if (prediction == null || prediction.length != targets.length) {
                throw new IllegalStateException("Size mismatch between MTR targets and predictions");
            }
            Map<String, Double> mapped = new LinkedHashMap<>();
            for (int i = 0; i < targets.length; i++) {
                mapped.put(targets[i], prediction[i]);
            }
            return mapped;
        }
    }

}
