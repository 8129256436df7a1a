/*
 * Performance results for computer-vision models, read and written as polymorphic JSON in which a
 * "type" value picks object detection or image classification. Object detection results are
 * organised by IoU threshold and confidence score threshold: per-IoU precision-recall curves and
 * average precision, plus confusion matrices indexed by both. Image classification results hold
 * overall metrics, a multiclass confusion matrix and per-class one-vs-all maps.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains performance info specific to Deep Learning models, in contrast to {@link PredictionModelPerf}.
 */
@PolyJSON({
    // Each type string equals the name of a PredictionType constant that the modeling params
    // adapter also matches, so performance and params use the same discriminator values.
    @Mapping(value = DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf.class, type = "DEEP_HUB_IMAGE_OBJECT_DETECTION"),
    @Mapping(value = DeepHubPredictionModelPerf.DeepHubImageClassificationPredictionModelPerf.class, type = "DEEP_HUB_IMAGE_CLASSIFICATION")
})
@UIModel
public abstract class DeepHubPredictionModelPerf {

    public static class DeepHubObjectDetectionPredictionModelPerf extends DeepHubPredictionModelPerf {

        /**
         * One entry per IoU level, identified by its iou value. Each entry holds a global average
         * precision and one per category.
         */
        public static class PerIOUPerf {
            public static class PerIOUMetrics {
                public double averagePrecision;
            }

            public static class PrecisionRecallCurve {
                public static class Curve {
                    public List<Double> precision;
                    public List<Double> recall;
                    public List<Double> f1;
                    public List<Double> confidence;
                }
                public Curve curve;

                public static class BestConfidence {
                    public double recall;
                    public double precision;
                    public double f1;
                }
                public BestConfidence confidenceOfBest;
            }

            public double iou;

            public PrecisionRecallCurve precisionRecallCurve;
            public double optimalConfidenceScoreThreshold;

            public List<PerIOUMetrics> perCategory;
            public PerIOUMetrics global;
        }

        public static class ConfusionMatrix {
            /**
             * One count per class. The matrices below add one dimension for confidence thresholds
             * and two for classes, so with 2 IoU levels, 10 thresholds and 3 classes,
             * confusionMatrices holds 2 x 10 x 3 x 3 = 180 values.
             */
            public List<Double> groundTruthsCounts;
            /**
             * Shape: confidenceScoreThresholds x nbClasses
             */
            public List<List<Double>> perConfidenceScoreDetectionsCount;
            /**
             * Shape: 2 x confidenceScoreThresholds x nbClasses x nbClasses
             * First dimension:
             *   - iou50 for index 0
             *   - iou75 for index 1
             */
            public List<List<List<List<Double>>>> confusionMatrices;
        }

        /**
         * Implementation of AV Per Class for mAP
         */
        public static class ObjectDetectionMetrics {
            public double averagePrecisionIOU50;
            public double averagePrecisionIOU75;
            public double averagePrecisionAllIOU;
        }

        public ConfusionMatrix confusion_matrix;
        public List<Double> IOUThreshold;
        /**
         * Per the shape noted above, perConfidenceScoreDetectionsCount has one row for each of
         * these thresholds.
         */
        public List<Double> confidenceScoreThresholds;
        public double optimalConfidenceScoreThreshold;
        public List<PerIOUPerf> perIOU;
        /**
         * Uses the same three average-precision fields as the overall metrics below, once for each
         * category.
         */
        public List<ObjectDetectionMetrics> perCategoryMetrics;
        public ObjectDetectionMetrics metrics;
    }

    public static class DeepHubImageClassificationPredictionModelPerf extends DeepHubPredictionModelPerf {
        public ImageClassificationMetrics metrics;
        public MulticlassModelPerf.MulticlassConfusion confusion_matrix;

        /**
         * All one-vs-all maps start empty rather than null, so entries can be put into them
         * without a null check.
         */
        public Map<String, List<BinaryClassificationModelPerf.RocVizBin>> oneVsAllRocCurves = new HashMap<>();
        public Map<String, Double> oneVsAllRocAUC = new HashMap<>();

        public Map<String, BinaryClassificationModelPerf.PerClassPredictedProbabilityDensityData> densityData = new HashMap<>();

        public Map<String, List<BinaryClassificationModelPerf.CalibrationBin>> oneVsAllCalibrationCurves = new HashMap<>();
        public Map<String, Double> oneVsAllCalibrationLoss = new HashMap<>();

        public Map<String, BinaryClassificationModelPerf.PrVizData> oneVsAllPrCurves = new HashMap<>();
        public Map<String, Double> oneVsAllAveragePrecision = new HashMap<>();

        public static class ImageClassificationMetrics {
            /**
             * Multiclass ROC Area Under the Curve
             */
            public double mrocAUC;
            public double precision;
            public double recall;
            /**
             * Average of F1 scores of each class (macro weighted)
             */
            public double f1;
            public double accuracy;
            public double logLoss;
            public double hammingLoss;
            public double mcalibrationLoss;
            public double averagePrecision;
        }
    }
}
