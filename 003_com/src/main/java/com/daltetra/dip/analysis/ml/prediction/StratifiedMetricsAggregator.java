/*
 * Builds one global performance record for a partitioned prediction model from the performance of
 * its partition models. retrievePerPartitionMetrics reads the details of each finished partition,
 * computeOverallMetrics dispatches on the prediction type to an aggregator, and
 * computeAndSaveOverallMetrics writes the result to perf.json, iperf.json and the assertions file,
 * or deletes them when nothing could be aggregated. Binary, multiclass and regression metrics are
 * pooled by test weight or by summed confusion counts, while time-series metrics are plain means
 * over partitions. The first partition in the list serves as the reference for metric settings,
 * and assertions are kept only when every partition shares them.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.core.ModelCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassificationModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Class handling performance aggregation logic.
 */
public class StratifiedMetricsAggregator {

    /**
     * Retrieves all ModelDetails of all partitions
     * @param fmi Top-level FullModelId
     * @param partitionFmis FullModelIds of all partitions
     * @return ModelDetails of a model per-partition
     * @throws IOException
     */
    public static List<ModelDetailsBase> retrievePerPartitionMetrics(FullModelId fmi, Set<FullModelId> partitionFmis) throws IOException {
        // Core params come from the top-level model's session, and their prediction_type decides
        // which details class is built for every partition, whatever each partition's own params
        // say.
        ResolvedPredictionCoreParams pcp = (ResolvedPredictionCoreParams) fmi.parseSessionFile("core_params.json", ResolvedCoreParams.class);
        List<ModelDetailsBase> modelDetailsList = new ArrayList<>();

        // The returned list follows the set's iteration order, so whichever partition comes first
        // becomes the reference that the aggregators read through get(0).
        for(FullModelId partitionFmi: partitionFmis) {
            // A partition without a model folder or info file is skipped without error, so the
            // list can be shorter than the set, or empty.
            if (!partitionFmi.getModelFolder().exists() || !partitionFmi.getModelInfoFile().exists()) {
                // Skip non-existing models
                continue;
            }
            ModelTrainInfo mti = partitionFmi.parseModelFile("train_info.json", ModelTrainInfo.class);
            // Partitions still training or failed are left out, so only finished models contribute
            // to the global metrics.
            if (mti.state != ModelTrainInfo.ModelTrainState.DONE) {
                // Skip models that are not DONE
                continue;
            }

            // Time-series partitions get their perf and iperf from dedicated getters, and no
            // assertions are read for them.
            if (pcp.prediction_type == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                TimeseriesForecastingModelDetails modelDetails = new TimeseriesForecastingModelDetails();
                ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(partitionFmi, modelDetails);
                modelDetails.coreParams = (ResolvedTimeseriesForecastingCoreParams) partitionFmi.getResolvedCoreParams();
                modelDetails.modeling = partitionFmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                modelDetails.perf = partitionFmi.getTimeseriesForecastingPerf();
                modelDetails.iperf = partitionFmi.getTimeseriesForecastingIPerf();
                modelDetailsList.add(modelDetails);
            } else {
                // Classical partitions read all perfs according to the top-level prediction type;
                // assertions params are loaded only when the assertions file is present, otherwise
                // the field keeps its default.
                ClassicalPredictionModelDetails modelDetails = new ClassicalPredictionModelDetails();
                ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(partitionFmi, modelDetails);
                modelDetails.coreParams = (ResolvedClassicalPredictionCoreParams) partitionFmi.getResolvedCoreParams();
                modelDetails.modeling = partitionFmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
                PredictionResultsReader.readClassicalModelAllPerfs(partitionFmi, modelDetails, pcp.prediction_type);
                if (partitionFmi.getAssertionsFile().isFile()) {
                    modelDetails.assertionsParams = partitionFmi.getAssertionsParams();
                }
                modelDetailsList.add(modelDetails);
            }
        }
        return modelDetailsList;
    }

    /**
     * Retrieves all ModelDetails of all partitions
     * @param fmi Top-level FullModelId
     * @return ModelDetails of a model per-partition
     * @throws IOException
     */
    public static List<ModelDetailsBase> retrievePerPartitionMetrics(FullModelId fmi) throws IOException {
        // Same as the two-argument form, with the partition ids listed by StratifiedModelUtils.
        return retrievePerPartitionMetrics(fmi, StratifiedModelUtils.fetchPartitionFmis(fmi));
    }

    /**
     * Compute overall metrics from provided per-partition models.
     * Note : If any of the partitioned models has more metrics available compared to others
     *  only the first-most metrics available will be selected
     * @param predictionType The prediction ML task's type
     * @param modelDetailsList The per partition models
     * @return The overall performance metrics
     */
    public static ModelDetailsBase computeOverallMetrics(PredictionMLTask.PredictionType predictionType, List<ModelDetailsBase> modelDetailsList) {
        // An empty list gives null, which the caller turns into deleting stale output files; the
        // aggregators below need this guard because they all read get(0).
        if (modelDetailsList.isEmpty()) {
            return null;
        }

        switch (predictionType) {
            case BINARY_CLASSIFICATION:
                return aggregateBinaryClassificationMetrics(modelDetailsList);
            case MULTICLASS:
                return aggregateMultiClassificationMetrics(modelDetailsList);
            case REGRESSION:
                return aggregateRegressionMetrics(modelDetailsList);
            case TIMESERIES_FORECAST:
                return aggregateTimeseriesForecastingMetrics(modelDetailsList);
            // Any prediction type not listed above is rejected rather than silently ignored.
            default:
                throw new IllegalArgumentException("Unsupported prediction type: " + predictionType);
        }
    }

    /**
     * Writes the global perf and iperf of the model into its files. On null (no partition
     * aggregated) both files are deleted so no stale global result remains; for classical types
     * the assertions file is written when common assertions exist and deleted otherwise.
     */
    public static void computeAndSaveOverallMetrics(PredictionMLTask.PredictionType predictionType, List<ModelDetailsBase> modelDetailsList, FullModelId globalModelId) throws IOException {
        ModelDetailsBase pred = computeOverallMetrics(predictionType, modelDetailsList);
        if (pred == null) {
            logger.warn("No global performance computed.");
            DKUFileUtils.delete(globalModelId.getModelFile("perf.json"));
            DKUFileUtils.delete(globalModelId.getModelFile("iperf.json"));
        } else if (predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
            TimeseriesForecastingModelDetails timeseriesForecastingModelDetails = (TimeseriesForecastingModelDetails) pred;
            JSON.prettyToFile(timeseriesForecastingModelDetails.perf, globalModelId.getModelFile("perf.json"));
            JSON.prettyToFile(timeseriesForecastingModelDetails.iperf, globalModelId.getModelFile("iperf.json"));
        } else {
            ClassicalPredictionModelDetails classicalPredictionModelDetails = (ClassicalPredictionModelDetails) pred;
            JSON.prettyToFile(classicalPredictionModelDetails.perf, globalModelId.getModelFile("perf.json"));
            JSON.prettyToFile(classicalPredictionModelDetails.iperf, globalModelId.getModelFile("iperf.json"));
            if (classicalPredictionModelDetails.assertionsParams == null) {
                DKUFileUtils.delete(globalModelId.getAssertionsFile());
            } else {
                JSON.prettyToFile(classicalPredictionModelDetails.assertionsParams, globalModelId.getAssertionsFile());
            }
        }
    }

    /**
     * trainingTime is the difference of the two times in whatever unit they are given, e.g. start
     * 1000 and end 4500 give 3500.
     */
    public static void setTrainInfo(ModelTrainInfo trainInfo, long startTime, long endTime) {
        trainInfo.startTime = startTime;
        trainInfo.endTime = endTime;
        trainInfo.trainingTime = endTime - startTime;
    }
    /**
     * Counts are floats because they are summed from weighted per-partition counts and can be
     * fractional.
     */
    public static class ConfusionMatrix {
        public float tp; // short for True positives
        public float tn; // short for True negatives
        public float fp; // short for False positives
        public float fn; // short for False negatives

        /**
         * Element-wise sum of all matrices; an empty collection yields a matrix of zeros.
         */
        public static ConfusionMatrix computeSum(Collection<ConfusionMatrix> matrices) {
            ConfusionMatrix result = new ConfusionMatrix();
            for (ConfusionMatrix matrix: matrices) {
                result.tp += matrix.tp;
                result.tn += matrix.tn;
                result.fp += matrix.fp;
                result.fn += matrix.fn;
            }
            return result;
        }
        @Override
        public String toString() {
            return String.format(
                    "ConfusionMatrix{tp=%s, tn=%s, fp=%s, fn=%s}",
                    tp, tn, fp, fn);
        }

        /**
         * Derives the standard binary metrics with fixed fallbacks for empty denominators.
         * Example: tp=8, fp=2, fn=4, tn=86 gives precision 0.8, recall 8/12≈0.667, accuracy
         * 94/100=0.94, f1≈0.727 and mcc=(688-8)/sqrt(10·12·88·90)≈0.698.
         */
        public Metrics getMetrics() {
            Metrics metrics = new Metrics();
            // With no positive predictions precision falls back to 1, while recall and accuracy
            // fall back to 0 when their denominators are empty.
            metrics.precision = (tp + fp == 0) ? 1f : tp / (tp + fp);
            metrics.recall = (tp + fn == 0) ? 0 : tp / (tp + fn);
            metrics.accuracy = (tp + tn + fp + fn == 0) ? 0 : (tp + tn) / (tp + tn + fp + fn);
            // f1 is the harmonic mean of the precision and recall just computed, and 0 when both
            // are 0.
            metrics.f1 = (metrics.precision + metrics.recall == 0) ? 0 : (2.0 * ((metrics.precision * metrics.recall) / (metrics.precision + metrics.recall)));
            // mcc is 0 whenever any of the four marginal sums is zero, which keeps the square root
            // away from a zero denominator.
            metrics.mcc = ((tp + fp) * (tp + fn) * (tn + fp) * (tn + fn) == 0) ?
                    0 :
                    ((tp * tn - fp * fn) / Math.sqrt((tp + fp) * (tp + fn) * (tn + fp) * (tn + fn)));
            // Because accuracy falls back to 0, an empty matrix reports a hamming loss of 1.
            metrics.hammingLoss = 1 - metrics.accuracy;
            return metrics;
        }

        /**
         * Plain holder for the values derived by getMetrics.
         */
        public static class Metrics {
            public double precision;
            public double recall;
            public double accuracy;
            public double f1;
            public double mcc;
            public double hammingLoss;
        }
    }

    /**
     * Aggregated BinaryClassificationModelPerf from list of models,
     * displayed results are based on the sum of each model's confusion matrix
     * at its used threshold.
     */
    private static ClassicalPredictionModelDetails aggregateBinaryClassificationMetrics(List<ModelDetailsBase> modelDetailsList) {
        // Pools binary results by summing each partition's confusion counts at its own used
        // threshold and averaging AUC, log loss and custom score by test weight; the global perf
        // has exactly one cut.
        ClassicalPredictionModelDetails globalDetails = new ClassicalPredictionModelDetails();
        // Set to null unless every partition defines assertions and they share at least one.
        globalDetails.assertionsParams = getCommonAssertionsParams(modelDetailsList);
        BinaryClassificationModelPerf globalPerf = new BinaryClassificationModelPerf();
        ConfusionMatrix confusionMatrix = new ConfusionMatrix();
        double testWeights = 0; // the sum of each model's globalMetrics.testWeight
        double rocAUCs = 0;
        double logLosses = 0;
        double customScore = 0;
        List<PredictionModelPerf.AssertionsMetrics> assertionsMetricsToAggregate = new ArrayList<>();

        // Custom metric definitions and aggregators are keyed by metric name; per-cut and
        // threshold-independent results are aggregated separately.
        HashMap<String, ModelCustomEvaluationMetric> customEvaluationMetrics = new HashMap<>();
        HashMap<String, CustomMetricResultAggregator> customPerCutEvaluationMetricsScores = new HashMap<>();
        HashMap<String, CustomMetricResultAggregator> customTIEvaluationMetricsScores = new HashMap<>();

        // The first partition is the reference: its custom metric definitions are the ones
        // attached to aggregated results, and only the names it reports get aggregators.
        ClassicalPredictionModelDetails firstPartitionModel = (ClassicalPredictionModelDetails) modelDetailsList.get(0);
        for (ModelCustomEvaluationMetric customMetric: firstPartitionModel.modeling.metrics.getCustomMetrics()) {
            customEvaluationMetrics.put(customMetric.name, customMetric);
        }
        BinaryClassificationModelPerf firstModelPerf = (BinaryClassificationModelPerf) firstPartitionModel.perf;
        if (firstModelPerf.perCutData != null && firstModelPerf.perCutData.customMetricsResults != null) {
            for (CustomMetricResult metricResult : firstModelPerf.perCutData.customMetricsResults) {
                customPerCutEvaluationMetricsScores.put(metricResult.metric.name, new CustomMetricResultAggregator());
            }
        }
        if (firstModelPerf.tiMetrics != null && firstModelPerf.tiMetrics.customMetricsResults != null) {
            for (CustomMetricResult metricResult : firstModelPerf.tiMetrics.customMetricsResults) {
                customTIEvaluationMetricsScores.put(metricResult.metric.name, new CustomMetricResultAggregator());
            }
        }

        for(ModelDetailsBase partitionDetails: modelDetailsList) {
            ClassicalPredictionModelDetails classicalPredictionModelDetails = (ClassicalPredictionModelDetails) partitionDetails;
            BinaryClassificationModelPerf perf = (BinaryClassificationModelPerf) classicalPredictionModelDetails.perf;
            // Partitions without perf contribute neither counts nor weight.
            if (perf == null) {
                continue;
            }
            // Index into the per-cut arrays matching the threshold this partition actually uses.
            int thresholdIndex = perf.thresholdIndex(perf.usedThreshold);

            // Summing counts at each partition's own threshold makes the global matrix reflect the
            // decisions the partitions really make, not one shared cut.
            confusionMatrix.tp += perf.perCutData.tp[thresholdIndex];
            confusionMatrix.tn += perf.perCutData.tn[thresholdIndex];
            confusionMatrix.fp += perf.perCutData.fp[thresholdIndex];
            confusionMatrix.fn += perf.perCutData.fn[thresholdIndex];

            // A custom evaluation metric needing probabilities has only a threshold-independent
            // score; otherwise the per-cut score at the used threshold is taken. Either is
            // weighted by the partition's test weight.
            if (classicalPredictionModelDetails.modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM) {
                if (classicalPredictionModelDetails.modeling.metrics.getCustomEvaluationMetric().needsProbability) {
                    customScore += perf.tiMetrics.customScore * perf.globalMetrics.testWeight;
                } else {
                    customScore += perf.perCutData.customScore[thresholdIndex] * perf.globalMetrics.testWeight;
                }
            }

            // The threshold index is passed so the aggregator takes each metric's value at this
            // partition's used cut.
            if (null != perf.perCutData.customMetricsResults) {
                for (CustomMetricResult metricResult: perf.perCutData.customMetricsResults) {
                    CustomMetricResultAggregator aggregator = customPerCutEvaluationMetricsScores.get(metricResult.metric.name);
                    aggregator.addValue(metricResult, perf.globalMetrics.testWeight, classicalPredictionModelDetails.fullModelId, thresholdIndex);
                    customPerCutEvaluationMetricsScores.put(metricResult.metric.name, aggregator);
                }
            }

            // Threshold-independent custom results are weighted by test weight like the other
            // metrics.
            if (null != perf.tiMetrics.customMetricsResults) {
                aggregatePerfCustomMetricScores(customTIEvaluationMetricsScores, perf.tiMetrics.customMetricsResults, perf.globalMetrics.testWeight, classicalPredictionModelDetails.fullModelId);
            }

            // Weighted sums divided by the total weight later. Example: AUC 0.9 with weight 100
            // and 0.7 with weight 300 gives (90+210)/400=0.75.
            rocAUCs += perf.tiMetrics.auc * perf.globalMetrics.testWeight;
            logLosses += perf.tiMetrics.logLoss * perf.globalMetrics.testWeight;
            testWeights += perf.globalMetrics.testWeight;
            // Assertion metrics are taken at the used threshold, and only when the array reaches
            // that index.
            if (perf.perCutData.assertionsMetrics != null && perf.perCutData.assertionsMetrics.length > thresholdIndex) {
                assertionsMetricsToAggregate.add(perf.perCutData.assertionsMetrics[thresholdIndex]);
            }
        }

        // Precision, recall and the rest are computed once from the pooled counts, i.e.
        // micro-averaged over partitions.
        ConfusionMatrix.Metrics metrics = confusionMatrix.getMetrics();

        // Every per-cut array of the global perf has length one, so index 0 is its only cut and
        // the cut value stored there is 0.
        globalPerf.perCutData = new BinaryClassificationModelPerf.CutData();
        globalPerf.perCutData.cut = new double[]{0};
        globalPerf.perCutData.tp = new float[]{confusionMatrix.tp};
        globalPerf.perCutData.fp = new float[]{confusionMatrix.fp};
        globalPerf.perCutData.tn = new float[]{confusionMatrix.tn};
        globalPerf.perCutData.fn = new float[]{confusionMatrix.fn};
        globalPerf.perCutData.precision = new double[]{metrics.precision};
        globalPerf.perCutData.recall = new double[]{metrics.recall};
        globalPerf.perCutData.accuracy = new double[]{metrics.accuracy};
        globalPerf.perCutData.f1 = new double[]{metrics.f1};
        globalPerf.perCutData.mcc = new double[]{metrics.mcc};
        globalPerf.perCutData.hammingLoss = new double[]{metrics.hammingLoss};
        // Null when there are no common assertions or nothing to aggregate, in which case the
        // per-cut assertions array is left unset.
        PredictionModelPerf.AssertionsMetrics assertionsMetrics = aggregateAssertionsMetrics(globalDetails.assertionsParams, assertionsMetricsToAggregate);
        if (assertionsMetrics != null) {
            globalPerf.perCutData.assertionsMetrics = new PredictionModelPerf.AssertionsMetrics[]{assertionsMetrics};
        }

        ArrayList<CustomMetricResult> customTIMetricsResults = getWeightedCustomMetricResults(customEvaluationMetrics, customTIEvaluationMetricsScores);
        globalPerf.tiMetrics.customMetricsResults =  customTIMetricsResults.toArray(new CustomMetricResult[0]);

        ArrayList<CustomMetricResult> customPerCutMetricsResults = new ArrayList<>();
        // Each per-cut aggregator collapses its values into a single-cut result using the first
        // partition's metric definition.
        for (Map.Entry<String, CustomMetricResultAggregator> entry : customPerCutEvaluationMetricsScores.entrySet()) {
            CustomMetricResultAggregator aggregator = entry.getValue();
            ModelCustomEvaluationMetric sourceMetric = customEvaluationMetrics.get(entry.getKey());
            CustomMetricResult aggregatedResult = aggregator.aggregateMulticut(sourceMetric);
            customPerCutMetricsResults.add(aggregatedResult);
        }
        globalPerf.perCutData.customMetricsResults = customPerCutMetricsResults.toArray(new CustomMetricResult[0]);


        // With zero total weight, log loss, AUC and custom score keep their defaults instead of
        // dividing by zero.
        if (testWeights > 0) {
            // The first partition's settings decide whether the mean custom score goes to the
            // threshold-independent metrics or to the single-cut array.
            if (((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM) {
                double meanCustomScore = customScore / testWeights;
                if (((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.getCustomEvaluationMetric().needsProbability) {
                    globalPerf.tiMetrics.customScore = meanCustomScore;
                } else {
                    globalPerf.perCutData.customScore = new double[]{meanCustomScore};
                }
            }

            globalPerf.tiMetrics.logLoss = logLosses / testWeights;
            globalPerf.tiMetrics.auc = rocAUCs / testWeights;
        }

        globalDetails.perf = globalPerf;
        // The global intrinsic perf is new; only probaAware is copied, from the first partition.
        globalDetails.iperf = new ClassificationModelIntrinsicPerf();
        ClassificationModelIntrinsicPerf iperf = (ClassificationModelIntrinsicPerf) ((ClassicalPredictionModelDetails) modelDetailsList.get(0)).iperf;
        if (iperf != null) {
            ((ClassificationModelIntrinsicPerf) globalDetails.iperf).probaAware = iperf.probaAware;
        }

        return globalDetails;
    }

    /**
     * Pools multiclass results: summed confusion counts give one-vs-all matrices per class, from
     * which precision and recall are macro-averaged and accuracy micro-averaged.
     */
    private static ClassicalPredictionModelDetails aggregateMultiClassificationMetrics(List<ModelDetailsBase> modelDetailsList) {
        ClassicalPredictionModelDetails globalDetails = new ClassicalPredictionModelDetails();
        globalDetails.assertionsParams = getCommonAssertionsParams(modelDetailsList);
        MulticlassModelPerf globalPerf = sumPartitionModelPerfs(modelDetailsList);
        // One binary matrix per class, built from the summed counts and the summed test weight.
        Map<String, ConfusionMatrix> classToOneVsAllConfusionMatrix = getOneVsAllConfusionMatrices(globalPerf);

        List<PredictionModelPerf.AssertionsMetrics> assertionsMetricsToAggregate = new ArrayList<>();
        for(ModelDetailsBase modelDetails: modelDetailsList) {
            ClassicalPredictionModelDetails classicalPredictionModelDetails = (ClassicalPredictionModelDetails) modelDetails;
            // Partitions without perf or metrics are skipped; a null assertionsMetrics can still
            // be added and is skipped during aggregation.
            if (classicalPredictionModelDetails == null || classicalPredictionModelDetails.perf == null) {
                continue;
            }
            MulticlassModelPerf perf = (MulticlassModelPerf) classicalPredictionModelDetails.perf;
            if (perf.metrics == null) {
                continue;
            }
            assertionsMetricsToAggregate.add(perf.metrics.assertionsMetrics);
        }
        globalPerf.metrics.assertionsMetrics = aggregateAssertionsMetrics(globalDetails.assertionsParams, assertionsMetricsToAggregate);


        // Macro average: each class counts equally whatever its size, with NaN taken as 0.
        // Example: per-class precisions 0.9, 0.6 and 0.3 give 0.6.
        double precision = 0;
        double recall = 0;
        int nClasses = classToOneVsAllConfusionMatrix.size();
        for (ConfusionMatrix classMatrix: classToOneVsAllConfusionMatrix.values()) {
            ConfusionMatrix.Metrics classMetrics = classMatrix.getMetrics();
            precision += DKUtils.defaultIfNan(classMetrics.precision, 0d);
            recall += DKUtils.defaultIfNan(classMetrics.recall, 0d);
        }

        // f1 comes from the averaged precision and recall, not from averaging per-class f1, and
        // stays null with no classes or when both are 0.
        Double f1 = null;
        if (nClasses > 0) {
            precision /= nClasses;
            recall /= nClasses;
            if (precision + recall > 0) {
                f1 = 2 * (precision * recall) / (precision + recall);
            }
        }

        globalPerf.metrics.precision = precision;
        globalPerf.metrics.recall = recall;
        globalPerf.metrics.f1 = f1;

        // Across one-vs-all matrices each correctly predicted row adds to tp once and each wrong
        // one to fp once, so tp/(tp+fp) is the share of correct predictions. Example: 80 correct
        // of 100 gives 0.8; with no counts at all the double division gives NaN.
        ConfusionMatrix globalMatrix = ConfusionMatrix.computeSum(classToOneVsAllConfusionMatrix.values());
        globalPerf.metrics.accuracy = (double) globalMatrix.tp / (globalMatrix.tp + globalMatrix.fp);
        globalPerf.metrics.hammingLoss = 1 - globalPerf.metrics.accuracy;

        globalDetails.perf = globalPerf;
        globalDetails.iperf = new ClassificationModelIntrinsicPerf();
        // As in the binary case, only probaAware is carried over from the first partition.
        ClassificationModelIntrinsicPerf iperf = (ClassificationModelIntrinsicPerf) ((ClassicalPredictionModelDetails) modelDetailsList.get(0)).iperf;
        if (iperf != null) {
            ((ClassificationModelIntrinsicPerf) globalDetails.iperf).probaAware = iperf.probaAware;
        }
        return globalDetails;
    }

    /**
     * Helper used for variances and for pooling RMSE and RMSLE.
     */
    private static double square(double v) {
        return v * v;
    }

    private static ClassicalPredictionModelDetails aggregateRegressionMetrics(List<ModelDetailsBase> modelDetailsList) {
        // Expand the equation to make it depend only on values we have

        ClassicalPredictionModelDetails globalDetails = new ClassicalPredictionModelDetails();
        // Regression assertions follow the same common-assertions rule as classification.
        globalDetails.assertionsParams = getCommonAssertionsParams(modelDetailsList);
        RegressionModelPerf globalPerf = new RegressionModelPerf();
        globalPerf.metrics = new RegressionModelPerf.RegressionMetrics();
        // Each metric has its own weight total so that partitions missing a metric do not dilute
        // that metric's mean.
        double totalTestWeight = 0;
        double totalTestWeightMSE = 0;
        double totalTestWeightMAE = 0;
        double totalTestWeightRMSE = 0;
        double totalTestWeightRMSLE = 0;
        double totalTestWeightCov = 0;
        double totalTestWeightCustomScore = 0;

        double mse = 0;
        double mae = 0;
        double mape = 0;
        double rmse = 0;
        double rmsle = 0;

        // Weighted moment sums from which pooled variances and covariance, and thus r2, evs and
        // pearson, are rebuilt below.
        double r2Denominator = 0;
        double evsDenominator = 0;
        double r2Numerator = 0;
        double evsNumerator = 0;
        double targetVar = 0;
        double predictionVar = 0;
        double sumY = 0;
        double sumYPred = 0;
        double yyPred = 0;

        // Sentinels left untouched when no partition reports error statistics; the check before
        // writing relies on them.
        double minError = Double.MAX_VALUE;
        double maxError = - Double.MAX_VALUE;
        double avgError = 0;
        double customScore = 0;

        List<PredictionModelPerf.AssertionsMetrics> assertionsMetricsToAggregate = new ArrayList<>();

        HashMap<String, ModelCustomEvaluationMetric> customEvaluationMetrics = new HashMap<>();
        HashMap<String, CustomMetricResultAggregator> customEvaluationMetricsScores = new HashMap<>();
        // Custom metric definitions and their aggregators come from the first partition only.
        for (ModelCustomEvaluationMetric customMetric: ((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.getCustomMetrics()) {
            customEvaluationMetrics.put(customMetric.name, customMetric);
            customEvaluationMetricsScores.put(customMetric.name, new CustomMetricResultAggregator());
        }

        for(ModelDetailsBase partitionDetails: modelDetailsList) {
            ClassicalPredictionModelDetails classicalPredictionModelDetails = (ClassicalPredictionModelDetails) partitionDetails;
            RegressionModelPerf perf = (RegressionModelPerf) classicalPredictionModelDetails.perf;
            // A partition missing perf, metrics or global metrics adds no weight to any total.
            if(perf == null || perf.metrics == null || perf.globalMetrics == null) {
                continue;
            }
            // Total over all kept partitions, used for the average error and for scatter plot
            // sampling.
            totalTestWeight += perf.globalMetrics.testWeight;
            if (null != perf.metrics.mse) {
                mse += perf.metrics.mse * perf.globalMetrics.testWeight;
                totalTestWeightMSE += perf.globalMetrics.testWeight;
            }
            if (null != perf.metrics.mae) {
                mae += perf.metrics.mae * perf.globalMetrics.testWeight;
                totalTestWeightMAE += perf.globalMetrics.testWeight;
            }
            if (null != perf.metrics.rmse) {
                // RMSE is pooled through its square, i.e. a weighted MSE, with the root taken
                // later. Example: RMSE 2 with weight 1 and 4 with weight 3 give
                // sqrt((4+48)/4)≈3.61, not 3.5.
                rmse += square(perf.metrics.rmse) * perf.globalMetrics.testWeight;
                totalTestWeightRMSE += perf.globalMetrics.testWeight;
            }

            if (null != perf.metrics.rmsle) {
                // RMSLE is pooled through its square in the same way.
                rmsle += square(perf.metrics.rmsle) * perf.globalMetrics.testWeight;
                totalTestWeightRMSLE += perf.globalMetrics.testWeight;
            }
            // Custom score only counts when this partition evaluates with a custom metric and
            // reports a score.
            if (classicalPredictionModelDetails.modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && null != perf.metrics.customScore) {
                customScore += perf.metrics.customScore * perf.globalMetrics.testWeight;
                totalTestWeightCustomScore += perf.globalMetrics.testWeight;
            }

            if (null != perf.metrics.customMetricsResults) {
                aggregatePerfCustomMetricScores(customEvaluationMetricsScores, perf.metrics.customMetricsResults, perf.globalMetrics.testWeight, classicalPredictionModelDetails.fullModelId);
            }

            assertionsMetricsToAggregate.add(perf.metrics.assertionsMetrics);

            // Only the first element of each statistics array is read.
            double targetAvg = perf.globalMetrics.targetAvg[0];
            double targetStd = perf.globalMetrics.targetStd[0];
            double predictionAvg = perf.globalMetrics.predictionAvg[0];
            double predictionStd = perf.globalMetrics.predictionStd[0];
            final double targetVariance = square(targetStd);

            // Pearson times both standard deviations gives the partition covariance; adding the
            // product of means gives the weighted E[y·ŷ], and variance plus squared mean gives
            // E[y²] and E[ŷ²]. These moments are combinable across partitions, unlike pearson
            // itself.
            if (perf.metrics.pearson != null) {
                final double covariance = targetStd * predictionStd * perf.metrics.pearson;
                yyPred += perf.globalMetrics.testWeight * (covariance + targetAvg * predictionAvg);
                totalTestWeightCov += perf.globalMetrics.testWeight;
                sumY += perf.globalMetrics.testWeight * targetAvg;
                sumYPred += perf.globalMetrics.testWeight * predictionAvg;
                targetVar += (targetVariance + square(targetAvg)) * perf.globalMetrics.testWeight;
                predictionVar += (square(predictionStd) + square(predictionAvg)) * perf.globalMetrics.testWeight;

                // MAPE is accumulated only for partitions reporting pearson, so it is divided by
                // the same covariance weight.
                mape += perf.metrics.mape * perf.globalMetrics.testWeight;
            }
            // r2 is weighted by test weight times target variance. Example: r2 0.8 (weight 100,
            // variance 4) and 0.5 (weight 100, variance 1) give (320+50)/500=0.74.
            if (perf.metrics.r2 != null) {
                r2Denominator += perf.globalMetrics.testWeight * targetVariance;
                r2Numerator += perf.metrics.r2 * perf.globalMetrics.testWeight * targetVariance;
            }
            // Explained variance score is weighted the same way as r2.
            if (perf.metrics.evs != null) {
                evsDenominator += perf.globalMetrics.testWeight * targetVariance;
                evsNumerator += perf.metrics.evs * perf.globalMetrics.testWeight * targetVariance;
            }
            // Global minimum and maximum are the extremes over partitions; the average error is
            // weighted by test weight.
            if (perf.regression_performance != null) {
                if (perf.regression_performance.min_error < minError) {
                    minError = perf.regression_performance.min_error;
                }
                if (perf.regression_performance.max_error > maxError) {
                    maxError = perf.regression_performance.max_error;
                }
                avgError += perf.regression_performance.average_error * perf.globalMetrics.testWeight;
            }
        }

        ArrayList<CustomMetricResult> customMetricsResults = getWeightedCustomMetricResults(customEvaluationMetrics, customEvaluationMetricsScores);
        globalPerf.metrics.customMetricsResults = customMetricsResults.toArray(new CustomMetricResult[0]);


        // Each mean is set only when some partition reported it; otherwise the field keeps its
        // default.
        if (totalTestWeightMSE > 0) {
            mse /= totalTestWeightMSE;
            globalPerf.metrics.mse = mse;
        }
        if (totalTestWeightMAE > 0) {
            mae /= totalTestWeightMAE;
            globalPerf.metrics.mae = mae;
        }
        // Square root of the pooled mean square, completing the RMSE pooling begun in the loop.
        if (totalTestWeightRMSE > 0) {
            rmse /= totalTestWeightRMSE;
            rmse = Math.sqrt(rmse);
            globalPerf.metrics.rmse = rmse;
        }
        if (totalTestWeightRMSLE > 0) {
            rmsle /= totalTestWeightRMSLE;
            rmsle = Math.sqrt(rmsle);
            globalPerf.metrics.rmsle = rmsle;
        }
        // Whether a custom score is reported at all is decided by the first partition's evaluation
        // metric.
        if (((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && totalTestWeightCustomScore > 0) {
            globalPerf.metrics.customScore =  customScore / totalTestWeightCustomScore;
        }
        globalPerf.metrics.assertionsMetrics = aggregateAssertionsMetrics(globalDetails.assertionsParams, assertionsMetricsToAggregate);

        // With zero total weight, r2, evs, pearson, error statistics and the scatter plot are all
        // left unset.
        if (totalTestWeight > 0) {
            if (r2Denominator > 0) {
                globalPerf.metrics.r2 = r2Numerator / r2Denominator;
            }
            if (evsDenominator > 0) {
                globalPerf.metrics.evs = evsNumerator / evsDenominator;
            }
            if (totalTestWeightCov > 0 && targetVar > 0 && predictionVar > 0) {
                // Pooled variance as E[y²] minus E[y]², over partitions that reported pearson.
                targetVar = targetVar / totalTestWeightCov - square(sumY / totalTestWeightCov);
                predictionVar = predictionVar / totalTestWeightCov - square(sumYPred / totalTestWeightCov);
                // Pooled covariance as E[y·ŷ] minus E[y]·E[ŷ].
                double finalCovariance = (yyPred / totalTestWeightCov - sumY * sumYPred / (square(totalTestWeightCov)));
                globalPerf.metrics.pearson = finalCovariance /  (Math.sqrt(targetVar) * Math.sqrt(predictionVar));
                globalPerf.metrics.mape = mape / totalTestWeightCov;
            }
            // Both sentinels must have been replaced, meaning at least one partition reported
            // error statistics.
            if (minError < Double.MAX_VALUE && maxError > -Double.MAX_VALUE) {
                globalPerf.regression_performance = new RegressionModelPerf.RegressionPerformance();
                globalPerf.regression_performance.min_error = minError;
                globalPerf.regression_performance.max_error = maxError;
                // Divided by the total weight of all kept partitions, including ones that reported
                // no error statistics.
                globalPerf.regression_performance.average_error = avgError / totalTestWeight;
            }

            int totalScatterPlotRows = 0;
            // Sample each partition's scatterplot proportionally to its test weight
            double x[] = new double[1000 + modelDetailsList.size()];
            double y[] = new double[x.length];
            for(ModelDetailsBase partitionDetails: modelDetailsList) {
                ClassicalPredictionModelDetails classicalPredictionModelDetails = (ClassicalPredictionModelDetails) partitionDetails;
                RegressionModelPerf perf = (RegressionModelPerf) classicalPredictionModelDetails.perf;
                if (perf == null || perf.globalMetrics == null || perf.scatterPlotData == null || perf.scatterPlotData.x == null || perf.scatterPlotData.x.length == 0) {
                    continue;
                }
                // Share of 1000 points by test weight. Example: weight 250 of 1000 gives 250
                // points; weight 0.3 of 1000 gives 0, raised to 1.
                int sample = (int) (1000.0 * perf.globalMetrics.testWeight / totalTestWeight);
                if (sample == 0) { sample = 1; }
                // A partition cannot supply more points than its scatter plot holds.
                if (sample > perf.scatterPlotData.x.length) {
                    sample = perf.scatterPlotData.x.length;
                }
                // The first points of each partition are copied in order, not a random draw.
                System.arraycopy(perf.scatterPlotData.x, 0, x, totalScatterPlotRows, sample);
                System.arraycopy(perf.scatterPlotData.y, 0, y, totalScatterPlotRows, sample);
                totalScatterPlotRows += sample;
            }

            // Arrays are trimmed to the points actually filled; with none, no scatter plot is set.
            if (totalScatterPlotRows > 0) {
                globalPerf.scatterPlotData = new RegressionModelPerf.ScatterplotData();
                globalPerf.scatterPlotData.x = Arrays.copyOfRange(x, 0, totalScatterPlotRows);
                globalPerf.scatterPlotData.y = Arrays.copyOfRange(y, 0, totalScatterPlotRows);
            }
        }

        globalDetails.perf = globalPerf;
        // The regression intrinsic perf is new and nothing is copied from the partitions.
        globalDetails.iperf = new RegressionModelIntrinsicPerf();

        return globalDetails;
    }

    /**
     * Time-series metrics are averaged with equal weight per partition, each over the partitions
     * that report it; no assertions are aggregated.
     */
    private static TimeseriesForecastingModelDetails aggregateTimeseriesForecastingMetrics(List<ModelDetailsBase> modelDetailsList) {

        TimeseriesForecastingModelDetails globalDetails = new TimeseriesForecastingModelDetails();
        TimeseriesForecastingModelPerf globalPerf = new TimeseriesForecastingModelPerf();
        globalPerf.aggregatedMetrics = new TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics();

        // Per-metric counts of reporting partitions. Example: MASE 1.2, 0.8 and one missing gives
        // 2.0/2=1.0.
        double nbNonNullMASE = 0;
        double nbNonNullMAPE = 0;
        double nbNonNullMAQL = 0;
        double nbNonNullMWQL = 0;
        double nbNonNullMSE = 0;
        double nbNonNullMSIS = 0;
        double nbNonNullND = 0;
        double nbNonNullRMSE = 0;
        double nbNonNullSMAPE = 0;
        double nbNonNullMAE = 0;
        double nbNonNullCustomScore = 0;

        double mase = 0;
        double mape = 0;
        double meanAbsoluteQuantileLoss = 0;
        double meanWeightedQuantileLoss = 0;
        double mse = 0;
        double msis = 0;
        double nd = 0;
        double rmse = 0;
        double smape = 0;
        double mae = 0;
        double customScore = 0;

        for(ModelDetailsBase partitionDetails: modelDetailsList) {
            TimeseriesForecastingModelDetails timeseriesForecastingModelDetails = (TimeseriesForecastingModelDetails) partitionDetails;
            TimeseriesForecastingModelPerf perf =  timeseriesForecastingModelDetails.perf;
            // Partitions without perf or aggregated metrics add nothing to any count.
            if(perf == null || perf.aggregatedMetrics == null) {
                continue;
            }
            if (null != perf.aggregatedMetrics.mase) {
                mase += perf.aggregatedMetrics.mase;
                nbNonNullMASE += 1;
            }
            if (null != perf.aggregatedMetrics.mape) {
                mape += perf.aggregatedMetrics.mape;
                nbNonNullMAPE += 1;
            }
            if (null != perf.aggregatedMetrics.meanAbsoluteQuantileLoss) {
                meanAbsoluteQuantileLoss += perf.aggregatedMetrics.meanAbsoluteQuantileLoss;
                nbNonNullMAQL += 1;
            }
            if (null != perf.aggregatedMetrics.meanWeightedQuantileLoss) {
                meanWeightedQuantileLoss += perf.aggregatedMetrics.meanWeightedQuantileLoss;
                nbNonNullMWQL += 1;
            }
            if (null != perf.aggregatedMetrics.mse) {
                mse += perf.aggregatedMetrics.mse;
                nbNonNullMSE += 1;
            }
            if (null != perf.aggregatedMetrics.msis) {
                msis += perf.aggregatedMetrics.msis;
                nbNonNullMSIS += 1;
            }
            if (null != perf.aggregatedMetrics.nd) {
                nd += perf.aggregatedMetrics.nd;
                nbNonNullND += 1;
            }
            if (null != perf.aggregatedMetrics.rmse) {
                rmse += perf.aggregatedMetrics.rmse;
                nbNonNullRMSE += 1;
            }
            if (null != perf.aggregatedMetrics.smape) {
                smape += perf.aggregatedMetrics.smape;
                nbNonNullSMAPE += 1;
            }
            if (null != perf.aggregatedMetrics.mae) {
                mae += perf.aggregatedMetrics.mae;
                nbNonNullMAE += 1;
            }
            // Custom score only counts for partitions evaluated with a custom metric.
            if (timeseriesForecastingModelDetails.modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && null != perf.aggregatedMetrics.customScore) {
                customScore += perf.aggregatedMetrics.customScore;
                nbNonNullCustomScore += 1;
            }
        }
        if (nbNonNullMASE > 0) {
            globalPerf.aggregatedMetrics.mase = mase / nbNonNullMASE;
        }
        if (nbNonNullMAPE > 0) {
            globalPerf.aggregatedMetrics.mape = mape / nbNonNullMAPE;
        }
        if (nbNonNullMAQL > 0) {
            globalPerf.aggregatedMetrics.meanAbsoluteQuantileLoss = meanAbsoluteQuantileLoss / nbNonNullMAQL;
        }
        if (nbNonNullMWQL > 0) {
            globalPerf.aggregatedMetrics.meanWeightedQuantileLoss = meanWeightedQuantileLoss / nbNonNullMWQL;
        }
        if (nbNonNullMSE > 0) {
            globalPerf.aggregatedMetrics.mse = mse / nbNonNullMSE;
        }
        if (nbNonNullMSIS > 0) {
            globalPerf.aggregatedMetrics.msis = msis / nbNonNullMSIS;
        }
        if (nbNonNullND > 0) {
            globalPerf.aggregatedMetrics.nd = nd / nbNonNullND;
        }
        if (nbNonNullRMSE > 0) {
            globalPerf.aggregatedMetrics.rmse = rmse / nbNonNullRMSE;
        }
        if (nbNonNullSMAPE > 0) {
            globalPerf.aggregatedMetrics.smape = smape / nbNonNullSMAPE;
        }
        if (nbNonNullMAE > 0) {
            globalPerf.aggregatedMetrics.mae = mae / nbNonNullMAE;
        }
        // As elsewhere, the first partition decides whether a custom score is reported.
        if (((TimeseriesForecastingModelDetails) modelDetailsList.get(0)).modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && nbNonNullCustomScore > 0) {
            globalPerf.aggregatedMetrics.customScore = customScore / nbNonNullCustomScore;
        }


        globalDetails.perf = globalPerf;
        // The time-series intrinsic perf is new and nothing is copied from the partitions.
        globalDetails.iperf = new TimeseriesForecastingModelIntrinsicPerf();

        return globalDetails;
    }

    /**
     * Feeds each result into the aggregator registered under its metric name, together with the
     * weight and the partition id. The map must already hold every name, which callers arrange
     * from the first partition; the put stores the same instance back.
     */
    private static void aggregatePerfCustomMetricScores(HashMap<String, CustomMetricResultAggregator> customEvaluationMetricsScores, CustomMetricResult[] customMetricsResults, Double testWeight, String partitionModelId) {
        for (CustomMetricResult metricResult: customMetricsResults) {
            CustomMetricResultAggregator aggregator = customEvaluationMetricsScores.get(metricResult.metric.name);
            aggregator.addValue(metricResult, testWeight, partitionModelId);
            customEvaluationMetricsScores.put(metricResult.metric.name, aggregator);
        }
    }

    /**
     * Produces one aggregated result per aggregator, paired with the definition of the same name;
     * the order follows HashMap iteration, not the declared metric order.
     */
    private static ArrayList<CustomMetricResult> getWeightedCustomMetricResults(HashMap<String, ModelCustomEvaluationMetric> customEvaluationMetrics, HashMap<String, CustomMetricResultAggregator> customEvaluationMetricsScores) {
        ArrayList<CustomMetricResult> customMetricsResults = new ArrayList<>();
        for (Map.Entry<String, CustomMetricResultAggregator> entry : customEvaluationMetricsScores.entrySet()) {
            ModelCustomEvaluationMetric sourceMetric = customEvaluationMetrics.get(entry.getKey());
            CustomMetricResultAggregator aggregator = entry.getValue();
            CustomMetricResult result = aggregator.aggregate(sourceMetric);
            customMetricsResults.add(result);
        }
        return customMetricsResults;
    }

    /**
     * Keeps the assertions present in every partition, in the first partition's order, comparing
     * them with equals through retainAll. Returns null for time-series details, when any partition
     * has no assertions, or when none are shared; an empty list also ends with null.
     */
    public static MLAssertionsParams getCommonAssertionsParams(List<ModelDetailsBase> modelDetailsList) {
        List<MLAssertionsParams.MLAssertion> keptAssertions = new ArrayList<>();
        boolean first = true;
        for(ModelDetailsBase modelDetails: modelDetailsList) {
            if (!(modelDetails instanceof  ClassicalPredictionModelDetails)) {
                logger.info("ML assertions not supported by: " + modelDetails.getClass().getSimpleName());
                return null;
            }
            ClassicalPredictionModelDetails predModelDetails = (ClassicalPredictionModelDetails) modelDetails;
            if (predModelDetails.assertionsParams == null || ! predModelDetails.assertionsParams.hasAssertions()) {
                logger.info("Some partition does not have any assertion defined, skipping aggregation of assertions metrics");
                return null;
            }
            if (first) {
                // The first partition seeds the candidate list and each later one narrows it.
                keptAssertions.addAll(predModelDetails.assertionsParams.assertions);
            } else {
                keptAssertions.retainAll(predModelDetails.assertionsParams.assertions);
            }
            first = false;
        }
        // An empty intersection means no assertion is common to all partitions.
        if (keptAssertions.isEmpty()) {
            logger.info("Mismatch in assertions parameters between partitions, skipping aggregation of assertions metrics");
            return null;
        }

        logger.info("Aggregating assertion metrics for following assertions: " + StringUtils.join(keptAssertions, ", "));
        // if keptAssertions is not found for a given partition, we will skip the aggregate of metrics for this model
        return new MLAssertionsParams(keptAssertions);
    }

    /**
     * Pools assertion metrics for each assertion in the given params, in their order, over all
     * partition metrics. Valid ratio is the sum of (matching − dropped)·ratio over the sum of
     * (matching − dropped). Example: 100 matching, 10 dropped, ratio 0.9 and 50 matching, 0
     * dropped, ratio 0.6 give (81+30)/140≈0.79.
     */
    static PredictionModelPerf.AssertionsMetrics aggregateAssertionsMetrics(MLAssertionsParams assertionsParams, List<PredictionModelPerf.AssertionsMetrics> assertionsMetricsToAggregate) {
        // Create empty global metrics
        if (assertionsParams == null || ! assertionsParams.hasAssertions() || assertionsMetricsToAggregate == null || assertionsMetricsToAggregate.isEmpty()) {
            // Nothing to aggregate without assertions or without partition metrics.
            return null;
        }
        List<PredictionModelPerf.AssertionMetrics> aggregatedPerAssertion = new ArrayList<>();
        for (MLAssertionsParams.MLAssertion mlAssertion: assertionsParams.assertions) {
            PredictionModelPerf.AssertionMetrics assertionMetrics = new PredictionModelPerf.AssertionMetrics();
            assertionMetrics.name = mlAssertion.name;
            aggregatedPerAssertion.add(assertionMetrics);
        }
        // aggregate values
        int index = 0;
        // index walks assertionsParams.assertions in step with this list, since both come from the
        // same list in the same order.
        for (PredictionModelPerf.AssertionMetrics aggregatedAssertionMetrics: aggregatedPerAssertion) {
            double reconstructedNbValidRows = 0.; // Cumulated nbValidRows might not be available, we'll reconstruct it as \sum_i (nbMatchingRows[i] - nbDroppedRows[i]) * validValuesRatio[i]
            int nbMatchingRows = 0;
            int nbDroppedRows = 0;

            for (PredictionModelPerf.AssertionsMetrics assertionsMetrics: assertionsMetricsToAggregate) {
                if (assertionsMetrics == null) {
                    continue;
                }
                // Partitions lacking this assertion, by name, are skipped.
                PredictionModelPerf.AssertionMetrics am = assertionsMetrics.getAssertionMetrics(aggregatedAssertionMetrics.name);
                if (am == null) {
                    continue;
                }
                nbDroppedRows += am.nbDroppedRows;
                nbMatchingRows += am.nbMatchingRows;
                if (am.validRatio != null) {
                    reconstructedNbValidRows += (am.nbMatchingRows - am.nbDroppedRows) * am.validRatio;
                }
            }
            aggregatedAssertionMetrics.nbMatchingRows = nbMatchingRows;
            aggregatedAssertionMetrics.nbDroppedRows = nbDroppedRows;
            // Null when no rows remain after drops, which also leaves the pass result null.
            aggregatedAssertionMetrics.validRatio = (nbMatchingRows - nbDroppedRows == 0) ? null : reconstructedNbValidRows / (nbMatchingRows - nbDroppedRows);
            // The pooled ratio passes when it reaches the expected valid ratio of the assertion at
            // the same position.
            aggregatedAssertionMetrics.result = (aggregatedAssertionMetrics.validRatio == null) ? null : aggregatedAssertionMetrics.validRatio >= (assertionsParams.assertions.get(index).assertionCondition).expectedValidRatio;
            index += 1;
        }
        Double aggregatedPassingAssertionsRatio = null;
        // Undecided assertions are left out of the passing ratio, e.g. 2 passing of 3 decided
        // gives about 0.67; with none decided the ratio stays null.
        List<Boolean> nonNullAssertionsResults = aggregatedPerAssertion.stream().map(assertion -> assertion.result).filter(Objects::nonNull).collect(Collectors.toList());
        if (!nonNullAssertionsResults.isEmpty()) {
            aggregatedPassingAssertionsRatio = (double) nonNullAssertionsResults.stream().filter(r -> r).count() / nonNullAssertionsResults.size();
        }
        PredictionModelPerf.AssertionsMetrics aggregatedAssertionsMetrics = new PredictionModelPerf.AssertionsMetrics();
        aggregatedAssertionsMetrics.passingAssertionsRatio = aggregatedPassingAssertionsRatio;
        aggregatedAssertionsMetrics.perAssertion = aggregatedPerAssertion;
        return aggregatedAssertionsMetrics;
    }

    /**
     * Builds one-vs-all matrices from the summed multiclass confusion. Example: actual A 50 (40 as
     * A, 10 as B), actual B 50 (45 as B, 5 as A), weight 100 give A tp 40, fn 10, fp 5, tn 45 and
     * B tp 45, fn 5, fp 10, tn 40.
     */
    private static Map<String, ConfusionMatrix> getOneVsAllConfusionMatrices(MulticlassModelPerf globalPerf) {
        Map<String, ConfusionMatrix> classToConfusionMatrix = new HashMap<>();
        for (String predClass: globalPerf.classes) {
            classToConfusionMatrix.put(predClass, new ConfusionMatrix());
        }
        for (Map.Entry<String, MulticlassModelPerf.MulticlassActualClassConfusion> classConfusionEntry: globalPerf.confusion.perActual.entrySet()) {
            String actualClass = classConfusionEntry.getKey();
            Map<String, Double> predictedClasses = classConfusionEntry.getValue().perPredicted;
            // Every actual class must appear in the class list, which sumPartitionModelPerfs
            // builds as the union of all partitions' classes.
            ConfusionMatrix currentMatrix = classToConfusionMatrix.get(actualClass);
            double actualClassCount = classConfusionEntry.getValue().actualClassCount;
            double correctlyPredicted = predictedClasses.containsKey(actualClass) ?  predictedClasses.get(actualClass) : 0;

            currentMatrix.tp += correctlyPredicted;
            // Rows of this class predicted as anything else are false negatives for it.
            currentMatrix.fn += (actualClassCount - correctlyPredicted);

            for (Map.Entry<String, Double> predictedEntry: predictedClasses.entrySet()) {
                String predictedClass = predictedEntry.getKey();
                if (predictedClass.equals(actualClass)) {
                    continue;
                }
                ConfusionMatrix otherMatrix = classToConfusionMatrix.get(predictedClass);
                // A row of another actual class predicted as this one is a false positive for this
                // class.
                otherMatrix.fp += predictedEntry.getValue();
            }
        }

        double totalWeights = globalPerf.globalMetrics.testWeight;
        for (ConfusionMatrix confusionMatrix: classToConfusionMatrix.values()) {
            // True negatives are what remains of the summed test weight after the other three
            // counts.
            confusionMatrix.tn = (float) totalWeights - confusionMatrix.tp - confusionMatrix.fp - confusionMatrix.fn;
        }


        return classToConfusionMatrix;
    }

    /**
     * Sums the multiclass confusion counts and test weights of all partitions and averages AUC,
     * log loss and custom score by test weight.
     */
    private static MulticlassModelPerf sumPartitionModelPerfs(List<ModelDetailsBase> modelDetailsList) {
        MulticlassModelPerf globalPerf = new MulticlassModelPerf();
        Set<String> classes = new HashSet<>();

        globalPerf.confusion = new MulticlassModelPerf.MulticlassConfusion();
        globalPerf.globalMetrics = new PredictionModelPerf.GlobalMetrics();
        double testWeightCustomScore = 0;
        double testWeightsRocAUCs = 0;
        double testWeightLogLoss = 0;

        double rocAUCs = 0;
        double logLoss = 0;
        double customScore = 0;
        HashMap<String, ModelCustomEvaluationMetric> customEvaluationMetrics = new HashMap<>();
        HashMap<String, CustomMetricResultAggregator> customEvaluationMetricsScores = new HashMap<>();

        // Class list is the union over partitions, so a class absent from some partitions still
        // gets a global entry.
        for(ModelDetailsBase partitionDetails: modelDetailsList) {
            MulticlassModelPerf perf = (MulticlassModelPerf) ((ClassicalPredictionModelDetails) partitionDetails).perf;
            classes.addAll(Arrays.asList(perf.classes));
        }

        // Pre-creates an entry per class so the merge below finds a target for every actual class.
        for (String predClass : classes) {
            globalPerf.confusion.perActual.put(predClass, new MulticlassModelPerf.MulticlassActualClassConfusion());
        }

        // Custom metric definitions and aggregators come from the first partition.
        for (ModelCustomEvaluationMetric customMetric: ((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.getCustomMetrics()) {
            customEvaluationMetrics.put(customMetric.name, customMetric);
            customEvaluationMetricsScores.put(customMetric.name, new CustomMetricResultAggregator());
        }

        for(ModelDetailsBase partitionDetails: modelDetailsList) {
            MulticlassModelPerf perf = (MulticlassModelPerf) ((ClassicalPredictionModelDetails) partitionDetails).perf;
            // Only partitions with perf and metrics add counts, weight or scores.
            if (perf != null && perf.metrics != null) {

                globalPerf.confusion.totalRows += perf.confusion.totalRows;
                globalPerf.globalMetrics.testWeight += perf.globalMetrics.testWeight;

                // Multiclass ROC AUC and log loss each have their own weight total, so partitions
                // missing one do not dilute it.
                if (null != perf.metrics.mrocAUC) {
                    testWeightsRocAUCs += perf.globalMetrics.testWeight;
                    rocAUCs += perf.metrics.mrocAUC * perf.globalMetrics.testWeight;
                }

                if (null != perf.metrics.logLoss) {
                    testWeightLogLoss += perf.globalMetrics.testWeight;
                    logLoss += perf.metrics.logLoss * perf.globalMetrics.testWeight;
                }

                if (((ClassicalPredictionModelDetails) partitionDetails).modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && null != perf.metrics.customScore) {
                    testWeightCustomScore += perf.globalMetrics.testWeight;
                    customScore += perf.metrics.customScore * perf.globalMetrics.testWeight;
                }

                if(null != perf.metrics.customMetricsResults) {
                    aggregatePerfCustomMetricScores(customEvaluationMetricsScores, perf.metrics.customMetricsResults, perf.globalMetrics.testWeight, partitionDetails.fullModelId);
                }

                for(Map.Entry<String, MulticlassModelPerf.MulticlassActualClassConfusion> classConfusionEntry: perf.confusion.perActual.entrySet()) {
                    String currentClass = classConfusionEntry.getKey();
                    MulticlassModelPerf.MulticlassActualClassConfusion currentConfusion = classConfusionEntry.getValue();
                    MulticlassModelPerf.MulticlassActualClassConfusion globalConfusion = globalPerf.confusion.perActual.get(currentClass);
                    globalConfusion.actualClassCount += currentConfusion.actualClassCount;

                    for (Map.Entry<String, Double> predictedEntry: currentConfusion.perPredicted.entrySet()) {
                        String predictedClass = predictedEntry.getKey();
                        Double predictedValue = predictedEntry.getValue();
                        // A predicted class not yet seen for this actual class starts from 0
                        // before adding.
                        Double globalValue = (Double) ObjectUtils.defaultIfNull(globalConfusion.perPredicted.get(predictedClass), 0.);
                        globalValue += predictedValue;
                        globalConfusion.perPredicted.put(predictedClass, globalValue);
                    }
                    globalPerf.confusion.perActual.put(currentClass, globalConfusion);
                }

            }
        }

        // First partition decides whether a custom score is reported.
        if (((ClassicalPredictionModelDetails) modelDetailsList.get(0)).modeling.metrics.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM && testWeightCustomScore > 0) {
            globalPerf.metrics.customScore = customScore / testWeightCustomScore;
        }
        ArrayList<CustomMetricResult> customMetricsResults = getWeightedCustomMetricResults(customEvaluationMetrics, customEvaluationMetricsScores);
        globalPerf.metrics.customMetricsResults = customMetricsResults.toArray(new CustomMetricResult[0]);

        if (testWeightsRocAUCs > 0) {
            globalPerf.metrics.mrocAUC = rocAUCs / testWeightsRocAUCs;
        }

        if (testWeightLogLoss > 0) {
            globalPerf.metrics.logLoss = logLoss / testWeightLogLoss;
        }

        // Class order follows the HashSet's iteration order, not the partitions' order.
        globalPerf.classes = classes.toArray(new String[0]);

        return globalPerf;
    }

    /**
     * Logger for aggregation messages about skipped or mismatched assertions and missing global
     * performance.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.analysis.ml.prediction.partitioned.aggregation");
}
