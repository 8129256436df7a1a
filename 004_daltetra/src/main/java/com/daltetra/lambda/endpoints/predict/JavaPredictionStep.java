/*
 * Scores prepared rows in-process with a model read from a folder. The constructor loads the
 * pipeline metadata plus coercion and normalization rules, then picks one of four Predictor
 * wrappers by model type. process turns each row that has no ignore reason into a RawObservation
 * through a NormalizingCoercingBuilder and lets the predictor produce its response item. Rows that
 * already carry an ignore reason become ignored items unchanged. Every predictor reports a failed
 * model result as IGNORED_BY_MODEL rather than throwing.
 */
package com.daltetra.lambda.endpoints.predict;

import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.endpoints.predictcommon.PipelineMessage;
import com.daltetra.lambda.endpoints.predictcommon.PredictionStep;
import com.daltetra.lambda.model.api.PredictionResponse;
import com.daltetra.lambda.model.api.PredictionResponse.ClassificationResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.IgnoreReason;
import com.daltetra.lambda.model.api.PredictionResponse.PredictionResponseItem;
import com.daltetra.lambda.model.api.PredictionResponse.RegressionResponseItem;
import com.daltetra.scoring.Try;
import com.daltetra.scoring.builders.Build;
import com.daltetra.scoring.builders.ObservationBuilder.NormalizingCoercingBuilder;
import com.daltetra.scoring.pipelines.BinaryProbabilisticPipeline;
import com.daltetra.scoring.pipelines.ClassificationResult;
import com.daltetra.scoring.pipelines.Coercion;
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
import java.util.ArrayList;
import java.util.List;

public class JavaPredictionStep implements PredictionStep {

    private final Predictor predictor;
    private final Coercion coercion;
    private final Normalization normalization;

    /**
     * Every Build call reads from a URL, so the folder is converted once. An unrecognised model
     * type throws IllegalArgumentException, so no step is ever built without a predictor.
     */
    public JavaPredictionStep(File modelFolder) throws IOException {
        final URL modelURL = modelFolder.toURI().toURL();
        final Build.DssPipelineMeta meta = Build.pipelineMeta(modelURL);
        this.coercion = Build.coercion(modelURL);
        this.normalization = Build.normalization(modelURL, meta);

        switch (meta.type) {
            case REGRESSION:
                predictor = new RegressionPredictor(Build.regressionPipeline(modelURL, meta));
                break;
            case CLASSIFICATION_ONLY:
                predictor = new ClassificationPredictor(Build.nonProbabilisticClassificationPipeline(modelURL, meta));
                break;
            case BINARY_PROBABILISTIC:
                predictor = new BinaryProbabilisticPredictor(Build.binaryProbabilisticPipeline(modelURL, meta));
                break;
            case MULTICLASS_PROBABILISTIC:
                predictor = new MulticlassProbabilisticPredictor(Build.multiclassProbabilisticPipeline(modelURL, meta));
                break;
            default:
                throw new IllegalArgumentException("Unknown model type : " + meta.type);
        }
    }

    @Override
    public PredictionResponse process(PipelineMessage message) throws Exception {
        MemTable table = message.table;

        List<PredictionResponseItem> items = new ArrayList<>(table.rows.size());
        if (logger.isTraceEnabled())
            logger.trace("Creating samples (" + table.nrows() + " created)");

        Iterable<Column> columns = table.columns();

        // The loop is bounded by the ignore-reason list, not the row count, so that list must hold
        // one entry per table row. Results are emitted in the same order, one per entry.
        for (int i = 0; i < message.prePredictIgnoreReasons.size(); i++) {
            if (message.prePredictIgnoreReasons.get(i) != null) {
                PredictionResponse.PredictionResponseItem item = new PredictionResponse.PredictionResponseItem();
                item.ignored = true;
                item.ignoreReason = message.prePredictIgnoreReasons.get(i);
                items.add(item);
            } else {
                Row r = (Row) table.rows.get(i);

                // A new builder is made for each row. Every table column is fed in by name with
                // the row's raw value, which may be null when the row has no value for that
                // column.
                NormalizingCoercingBuilder builder = new NormalizingCoercingBuilder(coercion, normalization);
                for (Column col : columns) {
                    builder.with(col.getName(), r.get(col));
                }

                RawObservation s = builder.build();

                items.add(predictor.predict(s));
            }
        }

        PredictionResponse resp = new PredictionResponse();
        resp.results = items;
        return resp;
    }

    @Override
    public void destroy() {

    }

    /**
     * Hides the four model kinds behind one call that turns an observation into a response item.
     */
    interface Predictor {
        PredictionResponseItem predict(RawObservation s);
    }

    /**
     * Regression: on success sets the numeric prediction and explicitly marks the item not
     * ignored.
     */
    class RegressionPredictor implements Predictor {
        private final RegressionPipeline pipe;

        RegressionPredictor(RegressionPipeline pipe) {
            this.pipe = pipe;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<RegressionResult> predict = this.pipe.predict(s);
            RegressionResponseItem item = new RegressionResponseItem();
            if (predict.isSuccess()) {
                item.ignored = false;
                item.prediction = predict.get().getPrediction();
            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }
            return item;
        }
    }

    /**
     * Non-probabilistic classification: returns only the predicted class, with no probabilities.
     * On success the ignored flag keeps its default.
     */
    class ClassificationPredictor implements Predictor {
        private final NonProbabilisticClassificationPipeline pipe;

        ClassificationPredictor(NonProbabilisticClassificationPipeline pipe) {
            this.pipe = pipe;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<NonProbabilisticClassificationResult> predict = pipe.predict(s);
            ClassificationResponseItem item = new ClassificationResponseItem();
            if (predict.isSuccess()) {
                item.prediction = predict.get().getPrediction();
            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }
            return item;
        }
    }

    /**
     * Binary probabilistic: adds remapped class probabilities and a probability percentile. If
     * only the percentile lookup fails, probaPercentile stays unset and the row is still treated
     * as scored.
     */
    class BinaryProbabilisticPredictor implements Predictor {

        private final BinaryProbabilisticPipeline pipe;

        BinaryProbabilisticPredictor(BinaryProbabilisticPipeline pipe) {
            this.pipe = pipe;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<ClassificationResult> result = pipe.getPredictionResults(s);
            ClassificationResponseItem item = new ClassificationResponseItem();
            if (result.isSuccess()) {
                item.prediction = result.get().getPrediction();
                item.probas = pipe.remapProbabilities(result.get());
                Try<Short> percentile = pipe.getProbaPercentile(result.get());
                if (percentile.isSuccess()) {
                    item.probaPercentile = percentile.get();
                }
            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }
            return item;
        }
    }

    /**
     * Multiclass probabilistic: like the binary case, but without a percentile.
     */
    class MulticlassProbabilisticPredictor implements Predictor {

        private final MulticlassProbabilisticPipeline pipe;

        MulticlassProbabilisticPredictor(MulticlassProbabilisticPipeline pipe) {
            this.pipe = pipe;
        }

        @Override
        public PredictionResponse.PredictionResponseItem predict(RawObservation s) {
            Try<ClassificationResult> result = pipe.getPredictionResults(s);
            ClassificationResponseItem item = new ClassificationResponseItem();
            if (result.isSuccess()) {
                item.prediction = result.get().getPrediction();
                item.probas = pipe.remapProbabilities(result.get());
            } else {
                item.ignored = true;
                item.ignoreReason = IgnoreReason.IGNORED_BY_MODEL;
            }
            return item;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.lambda.prediction.step");
}
