/*
 * Reads the stored results of trained prediction models and turns them into full detail objects
 * and compact snippet summaries. makeModelDetails looks at the type of the resolved core params
 * and hands off to one builder per model kind. Each builder first reads train info, user meta and
 * diagnostics. It loads perf, intrinsic perf and reports only when the train state is DONE, and
 * always loads preprocessing, modeling params, script and split data. makeSnippet then takes such
 * a details object and copies its identity and configuration. For finished models it flattens perf
 * into PredictionModelPerformanceMetrics fields through the fill helpers, along with the top ten
 * importances and coefficients. Other static helpers read subpopulation, partial dependence,
 * learning curve, explanation and partition perf files on demand; the only shared state is the
 * static logger.
 */
package com.daltetra.dip.analysis.ml.prediction;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.ModelLikeId;
import com.daltetra.dip.analysis.ml.shared.ResultsReaderBase;
import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.GridsearchData;
import com.daltetra.dip.analysis.model.KerasModelTrainingInfo;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.ModelTrainInfo;
import com.daltetra.dip.analysis.model.PreprocessingReport;
import com.daltetra.dip.analysis.model.core.CustomMetricFailure;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;
import com.daltetra.dip.analysis.model.core.CustomMetricSuccess;
import com.daltetra.dip.analysis.model.core.ModelCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.core.MultiCutCustomMetricSuccess;
import com.daltetra.dip.analysis.model.prediction.ActualModelParameters;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.CausalPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DataEvaluationMetrics;
import com.daltetra.dip.analysis.model.prediction.DeepHubPreTrainModelingParams;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.DeepHubPredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelPredictionInfos;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.OtherClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.PartitionedModelExtract;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanationsAbsoluteImportance;
import com.daltetra.dip.analysis.model.prediction.PredictionIndividualExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerformanceMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionPartitionedModelPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionSubpopulation;
import com.daltetra.dip.analysis.model.prediction.PredictionSubpopulationModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedDeepHubPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetRegressionPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedPredictionCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingCoreParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.code.AutomationNodeCodeEnvsService;
import com.daltetra.dip.code.DesignNodeCodeEnvsService;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;
import com.daltetra.dip.externalml.mlflow.MLFlowModelVersionInfo;
import com.daltetra.dip.partitioning.StratifiedModelUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.model.SerializedShakerScript;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class PredictionResultsReader {
    /**
     * Pairs a name s with a value d. The natural order is ascending by d, so callers sort and then
     * reverse to get the largest first. For example, (a, 0.2) and (b, 0.7) sort to a, b and
     * reverse to b, a.
     */
    public static class FI implements Comparable<FI> {
        String s;
        double d;

        FI(String s, double d) {
            this.s = s;
            this.d = d;
        }

        @Override
        public int compareTo(FI o) {
            // Double.compare puts NaN above every number and -0.0 below 0.0, so after the callers
            // reverse the list a NaN value ranks first.
            return Double.compare(d, o.d);
        }
    }

    /**
     * Holds a name s, a signed coefficient d and an optional p-value p, which is null when the
     * source has no p-values. The ordering uses only the magnitude of d, so a strongly negative
     * coefficient ranks as high as a strongly positive one.
     */
    public static class AFI implements Comparable<AFI> {
        String s;
        double d;
        Double p;

        AFI(String s, double d, Double p) {
            this.s = s;
            this.d = d;
            this.p = p;
        }

        @Override
        public int compareTo(AFI o) {
            // Example: coefficients -3.0 and 2.0 compare as 3.0 against 2.0, so -3.0 is the
            // larger. After fillTopCoefsInSnippet reverses the list it comes first, and its sign
            // is still kept in d.
            return Double.compare(Math.abs(d), Math.abs(o.d));
        }
    }

    /**
     * Copies the grid length from the modeling params of whichever details subtype matches. Only
     * the classical and multi-target branches also copy pluginAlgoCustomGridSearch. Any other
     * details type, such as DeepHub, leaves both fields untouched. The grid search scores are
     * attached afterwards, whatever the type.
     */
    public static void addGridsearchData(PredictionModelSnippetData pms, ModelDetailsBase detail, FullModelId fmi) throws IOException {

        if (detail instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails classicalDetails = (ClassicalPredictionModelDetails) detail;
            pms.gridLength = classicalDetails.modeling.gridLength;
            pms.pluginAlgoCustomGridSearch = classicalDetails.modeling.pluginAlgoCustomGridSearch;
        } else if (detail instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesDetails = (TimeseriesForecastingModelDetails) detail;
            pms.gridLength = timeseriesDetails.modeling.gridLength;
        } else if (detail instanceof CausalPredictionModelDetails) {
            pms.gridLength = ((CausalPredictionModelDetails) detail).modeling.gridLength;
        } else if (detail instanceof MultiTargetRegressionModelDetails) {
            MultiTargetRegressionModelDetails multiTargetDetails = (MultiTargetRegressionModelDetails) detail;
            pms.gridLength = multiTargetDetails.modeling.gridLength;
            pms.pluginAlgoCustomGridSearch = multiTargetDetails.modeling.pluginAlgoCustomGridSearch;
        }

        // When the scores file does not exist yet, pms.gridsearchData keeps its previous value
        // instead of the call failing. isFinalizing is set from fmi.hasSearchStopped() at read
        // time and not from anything stored in the scores file.
        if (fmi.getGridsearchScoresFile().exists()) {
            GridsearchData gsd = fmi.parseGridsearchScoresFile(GridsearchData.class);
            gsd.isFinalizing = fmi.hasSearchStopped();
            pms.gridsearchData = gsd;
        }
    }

    /**
     * Follows the same pattern for the Keras training info file. When the file is missing,
     * modelTrainingInfo stays as it was and isFinalizing reflects the search state at read time.
     */
    public static void addKerasModelTrainingInfo(PredictionModelSnippetData pms, FullModelId fmi) throws IOException {

        if (fmi.getKerasModelTrainingInfoFile().exists()) {
            KerasModelTrainingInfo mti = fmi.parseKerasModelTrainingInfoFile();
            mti.isFinalizing = fmi.hasSearchStopped();
            pms.modelTrainingInfo = mti;
        }
    }

    /**
     * Writes to the same pms.modelTrainingInfo field and the same KerasModelTrainingInfo type as
     * addKerasModelTrainingInfo. If both are called and both files exist, the later call's result
     * wins.
     */
    public static void addDeepHubModelTrainingInfo(PredictionModelSnippetData pms, FullModelId fmi) throws IOException {
        if (!fmi.getDeepHubModelTrainingInfoFile().exists()) {
            return;
        }
        KerasModelTrainingInfo mti = fmi.parseDeepHubModelTrainingInfoFile();
        mti.isFinalizing = fmi.hasSearchStopped();
        pms.modelTrainingInfo = mti;
    }


    /**
     * Runs only for a single partition of a partitioned model. It depends on
     * partitionedModelEnabled and trainInfo having been filled by makeSnippet first. trainDate
     * uses the same rule as makeSnippet: the end time of training, or 0 when trainInfo is null.
     */
    public static void addPartitionedModelInfo(PredictionModelSnippetData pms, FullModelId fmi) {
        if (pms.partitionedModelEnabled && fmi.isModelPartition()) {
            pms.partitionName = fmi.getPartitionName();
            pms.trainDate = pms.trainInfo == null ? 0 : pms.trainInfo.endTime;
        }
    }

    /**
     * Runs only on the base model of a partitioned model, and only when its part file exists. An
     * IOException from reading the extract or from the diagnostics loop is logged as a warning and
     * swallowed. pms.partitions may then stay unset, or hold summaries of which only some received
     * diagnostics.
     */
    public static void addPartitionedBaseModelInfo(PredictionModelSnippetData pms, FullModelId fmi) {
        if (pms.partitionedModelEnabled && fmi.isPartitionedBaseModel() && fmi.getPartFile().exists()) {

            // The service is fetched from the Spring context on every call, because this class is
            // purely static and has no injected fields.
            PartitionedExtractService partitionedExtractService = SpringUtils.getBean(PartitionedExtractService.class);
            try {
                pms.partitions = partitionedExtractService.read(fmi);
                addDiagnosticsToPartitionSummaries(pms.partitions.summaries.values());
            } catch (IOException e) {
                logger.warn("Failed to retrieve partition extract: ", e);
            }
        }
    }

    /**
     * Replaces each summary's snippet diagnostics, in place, with those of the partition model
     * named by its fullModelId. An empty collection does nothing. A failure on one summary stops
     * the loop, leaving the earlier summaries updated and the later ones untouched.
     */
    public static void addDiagnosticsToPartitionSummaries(Collection<PartitionedModelExtract.PartitionedModelSummary> summaries) throws IOException {
        for (PartitionedModelExtract.PartitionedModelSummary summary : summaries) {
            FullModelId partFmi = FullModelId.parse(summary.snippet.fullModelId);
            summary.snippet.mlDiagnostics = partFmi.getMLDiagnostics();
        }
    }

    /**
     * Works in two phases. First it copies identity and configuration fields for every model,
     * whatever its state. Then, only for models whose training is DONE, it fills metrics, drift,
     * importances and coefficients. Any exception in the second phase is logged and the snippet is
     * marked FAILED. The partially filled snippet is still returned, so listing many models does
     * not abort on one bad result folder.
     */
    @SuppressWarnings("unchecked")
    public static PredictionModelSnippetData makeSnippet(ModelDetailsBase details) {
        PredictionModelSnippetData snippetData = new PredictionModelSnippetData();

        // The lambda means the pretty JSON is built only when trace logging is enabled, which
        // keeps this potentially large serialization off the normal path.
        logger.trace(() -> "Making PredictionModelSnippetData from " + JSON.prettyLog(details));

        snippetData.fullModelId = details.fullModelId;
        snippetData.backendType = details.backendType;
        snippetData.sessionId = details.sessionId;
        snippetData.sessionDate = details.sessionDate;
        snippetData.trainInfo = details.trainInfo;
        // A trainDate of 0 stands for "no train info", the same convention used by
        // addPartitionedModelInfo.
        snippetData.trainDate = details.trainInfo == null ? 0 : details.trainInfo.endTime;
        snippetData.userMeta = details.userMeta;
        snippetData.mlDiagnostics = details.mlDiagnostics;

        // The classical branch checks coreParams and modeling for null separately, so a details
        // object missing one still gets the other's fields. The other branches dereference their
        // params directly.
        if (details instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails classicalDetails = (ClassicalPredictionModelDetails) details;
            if (null != classicalDetails.coreParams) {
                snippetData.predictionType = classicalDetails.coreParams.prediction_type;
                snippetData.partitionedModelEnabled = classicalDetails.coreParams.isPartitioned();
                snippetData.sampleWeightsEnabled = classicalDetails.coreParams.weight.isSampleWeightEnabled();
                snippetData.sampleWeightsVariable = classicalDetails.coreParams.weight.sampleWeightVariable;
            }
            if (null != classicalDetails.modeling) {
                // isEnsembled is true exactly when ensemble_params is present. The algorithm and
                // metric name are then those of the ensemble's own modeling params.
                snippetData.isEnsembled = null != classicalDetails.modeling.ensemble_params;
                snippetData.algorithm = classicalDetails.modeling.algorithm;
                snippetData.evaluationMetric = classicalDetails.modeling.getEvaluationMetricName();
                snippetData.classAveragingMethod =  classicalDetails.modeling.metrics.classAveragingMethod;
            }
            snippetData.overridesParams = classicalDetails.overridesParams;
        } else if (details instanceof CausalPredictionModelDetails) {
            CausalPredictionModelDetails causalDetails = (CausalPredictionModelDetails) details;
            snippetData.predictionType = causalDetails.coreParams.prediction_type;
            // Causal snippets are always reported as unpartitioned and unweighted by sample
            // weights, whatever their params say. Their weighting is expressed instead through
            // inversePropensityWeightsEnabled and causalWeighting.
            snippetData.partitionedModelEnabled = false;
            snippetData.sampleWeightsEnabled = false;
            snippetData.inversePropensityWeightsEnabled = causalDetails.modeling.metrics.causalWeighting == MetricParams.CausalWeighting.INVERSE_PROPENSITY;
            snippetData.algorithm = causalDetails.modeling.algorithm;
            snippetData.causalMethod = causalDetails.modeling.causal_method.name();
            // metaLearner is filled only when the causal method string equals the string form of
            // META_LEARNER. For any other method it stays at its default.
            if (snippetData.causalMethod.equals(PredictionModelingParams.CausalLearningMethod.META_LEARNER.toString())) {
                snippetData.metaLearner = causalDetails.modeling.meta_learner.displayName;
            }
            snippetData.evaluationMetric = causalDetails.modeling.getEvaluationMetricName();
            snippetData.causalWeighting = causalDetails.modeling.metrics.causalWeighting;
        } else if (details instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails timeseriesDetails = (TimeseriesForecastingModelDetails) details;
            snippetData.predictionType = timeseriesDetails.coreParams.prediction_type;
            snippetData.partitionedModelEnabled = timeseriesDetails.coreParams.isPartitioned();
            snippetData.algorithm = timeseriesDetails.modeling.algorithm;
            snippetData.evaluationMetric = timeseriesDetails.modeling.getEvaluationMetricName();
        } else if (details instanceof MultiTargetRegressionModelDetails) {
            MultiTargetRegressionModelDetails multiTargetDetails = (MultiTargetRegressionModelDetails) details;
            snippetData.predictionType = multiTargetDetails.coreParams.prediction_type;
            snippetData.sampleWeightsEnabled = multiTargetDetails.coreParams.weight.isSampleWeightEnabled();
            snippetData.sampleWeightsVariable = multiTargetDetails.coreParams.weight.sampleWeightVariable;
            snippetData.algorithm = multiTargetDetails.modeling.algorithm;
            snippetData.evaluationMetric = multiTargetDetails.modeling.getEvaluationMetricName();
        }

        try {
            // Returning here gives unfinished or failed models a snippet with configuration but no
            // metrics. Because the check sits inside the try, the catch below also covers it.
            if (snippetData.trainInfo.state != ModelTrainInfo.ModelTrainState.DONE) return snippetData;
            if (details instanceof ClassicalPredictionModelDetails) {
                ClassicalPredictionModelDetails classicalDetails = (ClassicalPredictionModelDetails) details;
                // For classical models, drift metrics are filled before the performance metrics.
                // Each null coreParams or modeling becomes a null argument. A null prediction type
                // sends fillClassicalPerformanceMetrics down its branch that casts perf to
                // OtherClassificationModelPerf.
                fillDriftMetrics(classicalDetails.dataEvaluationMetrics, snippetData);
                fillClassicalPerformanceMetrics(snippetData,
                        classicalDetails.coreParams != null ? classicalDetails.coreParams.prediction_type : null,
                        classicalDetails.headTaskCMW,
                        classicalDetails.perf,
                        classicalDetails.modeling != null ? classicalDetails.modeling.metrics : null,
                        snippetData.userMeta.activeClassifierThreshold,
                        classicalDetails.coreParams != null ? classicalDetails.coreParams.weight.sampleWeightVariable : null);
                fillIntrinsicPerfInSnippet(classicalDetails.iperf, snippetData);
                fillGlobalExplanationsInSnippet(classicalDetails.globalExplanationsAbsoluteImportance, snippetData);
            } else if (details instanceof DeepHubPredictionModelDetails) {
                fillDeepHubPerformanceMetrics(snippetData, (DeepHubPredictionModelDetails) details);
            } else if (details instanceof CausalPredictionModelDetails) {
                fillCausalPerformanceMetrics(snippetData, (CausalPredictionModelDetails) details);
                fillIntrinsicPerfInSnippet(((CausalPredictionModelDetails) details).iperf, snippetData);
            } else if (details instanceof TimeseriesForecastingModelDetails) {
                TimeseriesForecastingModelDetails timeseriesDetails = (TimeseriesForecastingModelDetails) details;
                fillDriftMetrics(timeseriesDetails.dataEvaluationMetrics, snippetData);
                // Timeseries details accept only TIMESERIES_FORECAST. Any other type throws here,
                // and the catch below turns that into a FAILED snippet.
                if (timeseriesDetails.coreParams.prediction_type == PredictionMLTask.PredictionType.TIMESERIES_FORECAST) {
                    FullModelId parsedFmi = FullModelId.parse(details.fullModelId);
                    // The base model of a partitioned forecast gets its prediction length,
                    // evaluation params and metrics, but no evaluation forecasts. Those are loaded
                    // only for non-base models.
                    if (!parsedFmi.isPartitionedBaseModel()) {
                        snippetData.forecasts = parsedFmi.getTimeseriesEvaluationForecastsForSnippet();
                    }
                    snippetData.predictionLength = timeseriesDetails.coreParams.predictionLength;
                    snippetData.evaluationParams = timeseriesDetails.coreParams.evaluationParams;
                    fillTimeseriesPerformanceMetrics(snippetData, timeseriesDetails.perf);
                    fillIntrinsicPerfInSnippet(timeseriesDetails.iperf, snippetData);
                } else {
                    throw new IllegalArgumentException("Unhandled prediction type: " + timeseriesDetails.coreParams.prediction_type);
                }
            } else if (details instanceof MultiTargetRegressionModelDetails) {
                MultiTargetRegressionModelDetails multiTargetDetails = (MultiTargetRegressionModelDetails) details;
                fillMultiTargetRegressionPerformanceMetrics(snippetData, multiTargetDetails.perf);
                fillIntrinsicPerfInSnippet(multiTargetDetails.iperf, snippetData);
                fillGlobalExplanationsInSnippet(multiTargetDetails.globalExplanationsAbsoluteImportance, snippetData);
            } else {
                // A details subtype not listed above also ends as a FAILED snippet through the
                // catch. Its identity fields from the first phase are kept.
                throw new IllegalArgumentException("Unknown model details: " + details.getClass().getSimpleName());
            }
        } catch (Exception e) {
            logger.error("Failed to read model results", e);
            if (snippetData.trainInfo.state != ModelTrainInfo.ModelTrainState.FAILED) {
                snippetData.trainInfo.state = ModelTrainInfo.ModelTrainState.FAILED;
                // The message chains the causes of e, so the nested reason stays visible in the
                // API error even though the code is always "Unknown".
                snippetData.trainInfo.failure = new APIError("Unknown", "Could not read model data: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }
        return snippetData;
    }

    /**
     * Only the two causal prediction types are accepted; any other type throws
     * IllegalArgumentException. AUUC, Qini and net uplift come from the normalized causal perf.
     * netUpliftPoint is read from the causal perf itself.
     */
    public static void fillCausalPerformanceMetrics(PredictionModelPerformanceMetrics metrics, CausalPredictionModelDetails modelDetails) {
        switch (modelDetails.coreParams.prediction_type) {
            case CAUSAL_BINARY_CLASSIFICATION:
            case CAUSAL_REGRESSION:
                metrics.causalWeighting = modelDetails.modeling.metrics.causalWeighting;
                metrics.auuc = modelDetails.perf.causalPerf.normalized.auuc;
                metrics.qini = modelDetails.perf.causalPerf.normalized.qini;
                metrics.netUplift = modelDetails.perf.causalPerf.normalized.netUplift;
                metrics.netUpliftPoint = modelDetails.perf.causalPerf.netUpliftPoint;
                return;
            default:
                throw new IllegalArgumentException("Unhandled prediction type: " + modelDetails.coreParams.prediction_type);
        }
    }

    /**
     * The prediction type decides which perf subclass is cast to, so a perf of the wrong subclass
     * throws ClassCastException. Null metrics are logged and leave the target fields unchanged.
     * For image classification, mrocAUC is written into the generic auc field.
     */
    private static void fillDeepHubPerformanceMetrics(PredictionModelPerformanceMetrics metrics, DeepHubPredictionModelDetails modelDetails) {
        switch (modelDetails.coreParams.prediction_type) {
            case DEEP_HUB_IMAGE_OBJECT_DETECTION:
                DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf perf = (DeepHubPredictionModelPerf.DeepHubObjectDetectionPredictionModelPerf) modelDetails.perf;
                if (perf.metrics == null) {
                    logger.warn("Model metrics are empty");
                    return;
                }
                metrics.averagePrecisionIOU50 = perf.metrics.averagePrecisionIOU50;
                metrics.averagePrecisionIOU75 = perf.metrics.averagePrecisionIOU75;
                metrics.averagePrecisionAllIOU = perf.metrics.averagePrecisionAllIOU;
                return;
            case DEEP_HUB_IMAGE_CLASSIFICATION:
                DeepHubPredictionModelPerf.DeepHubImageClassificationPredictionModelPerf perfIC = (DeepHubPredictionModelPerf.DeepHubImageClassificationPredictionModelPerf) modelDetails.perf;
                if(perfIC.metrics == null){
                    logger.warn("Model metrics are empty");
                    return;
                }
                metrics.auc = perfIC.metrics.mrocAUC;
                metrics.accuracy = perfIC.metrics.accuracy;
                metrics.f1 = perfIC.metrics.f1;
                metrics.recall = perfIC.metrics.recall;
                metrics.precision = perfIC.metrics.precision;
                metrics.logLoss = perfIC.metrics.logLoss;
                metrics.averagePrecision = perfIC.metrics.averagePrecision;

                return;
            default:
                throw new IllegalArgumentException("Unhandled prediction type: " + modelDetails.coreParams.prediction_type);
        }
    }

    /**
     * A null perf returns silently, while a null aggregatedMetrics is logged. Each metric is
     * copied with its std companion, followed by the worst value of six of them. Fields of the
     * target that are not listed here are left as they were.
     */
    public static void fillTimeseriesPerformanceMetrics(PredictionModelPerformanceMetrics metrics, TimeseriesForecastingModelPerf perf) {
        if (perf == null) {
            return;
        }
        else{
            TimeseriesForecastingModelPerf.TimeseriesForecastingMetrics aggregatedMetrics = perf.aggregatedMetrics;
            if(aggregatedMetrics == null){
                logger.warn("Model metrics are empty");
            }
            else{
                metrics.mase = aggregatedMetrics.mase;
                metrics.masestd = aggregatedMetrics.masestd;
                metrics.mape = aggregatedMetrics.mape;
                metrics.mapestd = aggregatedMetrics.mapestd;
                metrics.meanAbsoluteQuantileLoss = aggregatedMetrics.meanAbsoluteQuantileLoss;
                metrics.meanAbsoluteQuantileLossstd = aggregatedMetrics.meanAbsoluteQuantileLossstd;
                metrics.meanWeightedQuantileLoss = aggregatedMetrics.meanWeightedQuantileLoss;
                metrics.meanWeightedQuantileLossstd = aggregatedMetrics.meanWeightedQuantileLossstd;
                metrics.mse = aggregatedMetrics.mse;
                metrics.msestd = aggregatedMetrics.msestd;
                metrics.msis = aggregatedMetrics.msis;
                metrics.msisstd = aggregatedMetrics.msisstd;
                metrics.nd = aggregatedMetrics.nd;
                metrics.ndstd = aggregatedMetrics.ndstd;
                metrics.rmse = aggregatedMetrics.rmse;
                metrics.rmsestd = aggregatedMetrics.rmsestd;
                metrics.smape = aggregatedMetrics.smape;
                metrics.smapestd = aggregatedMetrics.smapestd;
                metrics.mae = aggregatedMetrics.mae;
                metrics.maestd = aggregatedMetrics.maestd;
                // customMetricsResults is assigned by reference, so the snippet and the perf share
                // the same object rather than holding separate copies.
                metrics.customMetricsResults = aggregatedMetrics.customMetricsResults;

                metrics.worstMase = aggregatedMetrics.worstMase;
                metrics.worstMape = aggregatedMetrics.worstMape;
                metrics.worstSmape = aggregatedMetrics.worstSmape;
                metrics.worstMse = aggregatedMetrics.worstMse;
                metrics.worstMsis = aggregatedMetrics.worstMsis;
                metrics.worstMae = aggregatedMetrics.worstMae;

                return;
            }
        }
    }

	/**
	 * The overall metrics go through the single-target regression helper. Each target's metric map
	 * is then stored in metrics.perTargetMetrics under the target name, which requires that map to
	 * exist already. Targets whose perf or metrics are null are skipped, and an existing key is
	 * overwritten.
	 */
	private static void fillMultiTargetRegressionPerformanceMetrics(PredictionModelPerformanceMetrics metrics, MultiTargetRegressionModelPerf perf) {
		if (perf == null) {
			logger.warn("Model metrics are empty");
			return;
		}

		if (perf.metrics != null) {
			fillRegressionPerformanceMetrics(metrics, perf.metrics);
		}

		if (perf.perTargetPerf != null) {
			// perTargetPerf iterates in its own map order. Putting the entries into
			// perTargetMetrics one by one keeps that order only if the target map preserves
			// insertion order.
			perf.perTargetPerf.forEach((targetName, targetPerf) -> {
				if (targetPerf != null && targetPerf.metrics != null) {
					Map<String, Double> targetMetrics = targetPerf.getMetricMap(false);
					metrics.perTargetMetrics.put(targetName, targetMetrics);
				}
			});
		}
	}

	/**
	 * Copies every regression metric together with its std companion, plus the custom score, the
	 * assertion metrics and the custom metric results. Both the REGRESSION case and the overall
	 * part of multi-target regression use it, so both fill the same fields.
	 */
	private static void fillRegressionPerformanceMetrics(PredictionModelPerformanceMetrics metrics, RegressionModelPerf.RegressionMetrics regressionMetrics) {
		metrics.r2 = regressionMetrics.r2;
		metrics.r2std = regressionMetrics.r2std;
		metrics.evs = regressionMetrics.evs;
		metrics.evsstd = regressionMetrics.evsstd;
		metrics.mape = regressionMetrics.mape;
		metrics.mapestd = regressionMetrics.mapestd;
		metrics.mae = regressionMetrics.mae;
		metrics.maestd = regressionMetrics.maestd;
		metrics.mse = regressionMetrics.mse;
		metrics.msestd = regressionMetrics.msestd;
		metrics.rmse = regressionMetrics.rmse;
		metrics.rmsestd = regressionMetrics.rmsestd;
		metrics.rmsle = regressionMetrics.rmsle;
		metrics.rmslestd = regressionMetrics.rmslestd;
		metrics.pearson = regressionMetrics.pearson;
		metrics.pearsonstd = regressionMetrics.pearsonstd;
		metrics.customScore = regressionMetrics.customScore;
		metrics.customScorestd = regressionMetrics.customScorestd;
		metrics.assertionsMetrics = regressionMetrics.assertionsMetrics;
        metrics.customMetricsResults = regressionMetrics.customMetricsResults;
	}

    /**
     * Perf is read from the model folder. When no perf is present the metrics are skipped, but
     * drift metrics are still filled. The cost matrix weights come from the model's own modeling
     * metrics, whereas makeSnippet passes details.headTaskCMW.
     */
    public static void fillClassicalPerformanceMetrics(PredictionModelPerformanceMetrics metrics, FullModelId fmi, ClassicalPredictionModelDetails details) throws IOException {
        Optional<PredictionModelPerf> predictionPerf = fmi.getClassicalPredictionPerf();

        if (predictionPerf.isPresent()) {
            fillClassicalPerformanceMetrics(
                    metrics,
                    fmi.getPredictionType(),
                    details.modeling.metrics.costMatrixWeights,
                    predictionPerf.get(),
                    details.modeling.metrics,
                    details.userMeta.activeClassifierThreshold,
                    details.coreParams.weight.sampleWeightVariable);
        }
        fillDriftMetrics(details.dataEvaluationMetrics, metrics);
    }

    /**
     * A null perf does nothing. A null prediction type only copies custom metric results from an
     * OtherClassificationModelPerf cast. Otherwise sampleWeightsVariable is set first and the
     * switch fills the fields for the given type; types with no case set nothing more.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void fillClassicalPerformanceMetrics(PredictionModelPerformanceMetrics overallPerformanceMetrics,
                                                       PredictionMLTask.PredictionType predictionType,
                                                       MetricParams.CostMatrixWeights headTaskCMW,
                                                       PredictionModelPerf perf,
                                                       MetricParams metricParams,
                                                       double activeClassifierThreshold,
                                                       String sampleWeightsVariable) {
        if (perf == null) {
            return;
        }

        if(null == predictionType){
            overallPerformanceMetrics.customMetricsResults = ((OtherClassificationModelPerf) perf).metrics.customMetricsResults;
        }else{
            overallPerformanceMetrics.sampleWeightsVariable = sampleWeightsVariable;

            switch (predictionType) {
                case BINARY_CLASSIFICATION:
                    BinaryClassificationModelPerf mp = (BinaryClassificationModelPerf) perf;
                    BinaryClassificationModelPerf.CutData perCutData = mp.perCutData;
                    // Without per-cut data, only the threshold-independent custom metric results
                    // are kept. Threshold-based metrics, the cost matrix gain and the rest of the
                    // threshold-independent metrics stay unset.
                    if (perCutData == null) {
                        logger.warn("PerCutData is not defined");
                        if(mp != null && mp.tiMetrics != null){
                            overallPerformanceMetrics.customMetricsResults = ((BinaryClassificationModelPerf) perf).tiMetrics.customMetricsResults;
                        }
                        break;
                    }
                    // uti is the per-cut index chosen for the active classifier threshold. Every
                    // per-cut array below is read at this single index, so those arrays must all
                    // share one layout of cuts.
                    int uti = mp.thresholdIndex(activeClassifierThreshold);

                    if (perCutData.tp != null && headTaskCMW != null) {
                        // Computes the average gain per row at the chosen cut. Example: tp=40,
                        // tn=50, fp=5, fn=5, with gains tp 1, tn 0, fp -0.3 and fn 0, gives (40 -
                        // 1.5) / 100 = 0.385. Only tp is checked for null; tn, fp and fn are
                        // assumed present with it. Because nrows is a float, zero rows give NaN or
                        // an infinity instead of an exception.
                        float nrows = perCutData.tp[uti] + perCutData.tn[uti] + perCutData.fp[uti] + perCutData.fn[uti];
                        overallPerformanceMetrics.costMatrixGain = (perCutData.tp[uti] * headTaskCMW.tpGain + perCutData.tn[uti] * headTaskCMW.tnGain + perCutData.fp[uti] * headTaskCMW.fpGain + perCutData.fn[uti] * headTaskCMW.fnGain ) / nrows;
                    }

                    overallPerformanceMetrics.accuracy = perCutData.accuracy[uti];
                    overallPerformanceMetrics.recall = perCutData.recall[uti];
                    overallPerformanceMetrics.precision = perCutData.precision[uti];
                    overallPerformanceMetrics.f1 = perCutData.f1[uti];

                    // Unlike the other per-cut arrays, the assertion metrics are bounds-checked.
                    // When that array is shorter than the chosen cut index, assertionsMetrics is
                    // left unset.
                    if (perCutData.assertionsMetrics != null && perCutData.assertionsMetrics.length > uti) {
                        overallPerformanceMetrics.assertionsMetrics = perCutData.assertionsMetrics[uti];
                    }

                    // The presence of precisionstd stands for all four std arrays, so accuracystd,
                    // recallstd and f1std must exist whenever it does.
                    if (perCutData.precisionstd != null) {
                        overallPerformanceMetrics.accuracystd = perCutData.accuracystd[uti];
                        overallPerformanceMetrics.recallstd = perCutData.recallstd[uti];
                        overallPerformanceMetrics.precisionstd = perCutData.precisionstd[uti];
                        overallPerformanceMetrics.f1std = perCutData.f1std[uti];
                    }

                    thresholdindependementmetrics:
                    {
                        BinaryClassificationModelPerf.ThresholdIndependentMetrics tiMetrics = mp.tiMetrics;
                        if (tiMetrics != null) {
                            overallPerformanceMetrics.logLoss = tiMetrics.logLoss;
                            overallPerformanceMetrics.logLossstd = tiMetrics.logLossstd;

                            overallPerformanceMetrics.auc = tiMetrics.auc;
                            overallPerformanceMetrics.aucstd = tiMetrics.aucstd;
                            overallPerformanceMetrics.lift = tiMetrics.lift;
                            overallPerformanceMetrics.liftstd = tiMetrics.liftstd;

                            overallPerformanceMetrics.calibrationLoss = tiMetrics.calibrationLoss;
                            overallPerformanceMetrics.calibrationLossstd = tiMetrics.calibrationLossstd;

                            overallPerformanceMetrics.averagePrecision = tiMetrics.averagePrecision;
                            overallPerformanceMetrics.averagePrecisionstd = tiMetrics.averagePrecisionstd;
                        } else {
                            logger.warn("Model threshold-independent metrics are empty");
                        }
                        // liftPoint is set whether or not threshold-independent metrics exist, and
                        // it is null when there are no metric params.
                        overallPerformanceMetrics.liftPoint = metricParams == null ? null : metricParams.liftPoint;


                        // The custom score is filled only for a CUSTOM evaluation metric whose
                        // code is not blank. A probability-based metric reads the
                        // threshold-independent score. Otherwise, and also when tiMetrics is
                        // missing, the score is read from the per-cut arrays at uti, each array
                        // only when present.
                        if (metricParams != null && metricParams.evaluationMetric == MetricParams.EvaluationMetric.CUSTOM) {
                            ModelCustomEvaluationMetric customMetric = metricParams.getCustomEvaluationMetric();
                            if (StringUtils.isNotBlank(customMetric.metricCode)) {
                                if (customMetric.needsProbability && tiMetrics != null) {
                                    overallPerformanceMetrics.customScore = tiMetrics.customScore;
                                    overallPerformanceMetrics.customScorestd = tiMetrics.customScorestd;
                                } else {
                                    if (perCutData.customScore != null) {
                                        overallPerformanceMetrics.customScore = perCutData.customScore[uti];
                                    }
                                    if (perCutData.customScorestd != null) {
                                        overallPerformanceMetrics.customScorestd = perCutData.customScorestd[uti];
                                    }
                                }
                            }
                        }

                        // With metric params present, the threshold-independent results come first
                        // and the per-cut results are appended in their own order. The merged list
                        // then replaces overallPerformanceMetrics.customMetricsResults. Without
                        // metric params the field keeps whatever it held before.
                        if (metricParams != null) {
                            ArrayList<CustomMetricResult> foundCustomMetricResults = new ArrayList<CustomMetricResult>();
                            // Default custom metric results calculated independent of threshold
                            if(tiMetrics != null && tiMetrics.customMetricsResults != null){
                                Collections.addAll(foundCustomMetricResults, tiMetrics.customMetricsResults);
                            }

                            if (perCutData.customMetricsResults != null) {
                                for (CustomMetricResult customMetricResult: perCutData.customMetricsResults) {
                                    // A multi-cut success is flattened to a single value at the
                                    // active cut. Example: values [0.1, 0.2, 0.3] with uti 1 yield
                                    // a CustomMetricSuccess of value 0.2, with valuestd taken at
                                    // the same index only if std values exist.
                                    if (customMetricResult instanceof MultiCutCustomMetricSuccess) {
                                        CustomMetricSuccess flattenedMetricResult = new CustomMetricSuccess();
                                        MultiCutCustomMetricSuccess castResult = (MultiCutCustomMetricSuccess) customMetricResult;
                                        flattenedMetricResult.metric = castResult.metric;
                                        flattenedMetricResult.value = castResult.values[uti];
                                        if (castResult.valuesstd != null) {
                                            flattenedMetricResult.valuestd = castResult.valuesstd[uti];
                                        }
                                        foundCustomMetricResults.add(flattenedMetricResult);
                                    } else if (customMetricResult instanceof CustomMetricFailure) {
                                        foundCustomMetricResults.add(customMetricResult);
                                    } else {
                                        logger.error(String.format("Illegal State: Per-cut custom metric result for '%s' did not match either class MultiCutCustomMetricSuccess or CustomMetricFailure", customMetricResult.metric.name));
                                        // Any other result class aborts the whole fill. When this
                                        // runs inside makeSnippet, the exception is caught there
                                        // and the snippet is marked FAILED.
                                        throw new IllegalStateException("Custom Metric Result configuration is broken");
                                    }
                                }
                            }
                            overallPerformanceMetrics.customMetricsResults = foundCustomMetricResults.toArray(new CustomMetricResult[0]);
                        }
                    }
                    break;
                case MULTICLASS:
                    MulticlassModelPerf mcmp = (MulticlassModelPerf) perf;
                    MulticlassModelPerf.Metrics multiclassMetrics = mcmp.metrics;
                    if (multiclassMetrics == null) {
                        logger.warn("Model metrics are empty");
                        break;
                    }
                    // The multiclass case dereferences metricParams, so it needs non-null metric
                    // params whenever multiclass metrics exist. mrocAUC and mcalibrationLoss are
                    // stored in the generic auc and calibrationLoss fields.
                    overallPerformanceMetrics.classAveragingMethod = metricParams.classAveragingMethod;
                    overallPerformanceMetrics.f1 = multiclassMetrics.f1;
                    overallPerformanceMetrics.f1std = multiclassMetrics.f1std;
                    overallPerformanceMetrics.recall = multiclassMetrics.recall;
                    overallPerformanceMetrics.recallstd = multiclassMetrics.recallstd;
                    overallPerformanceMetrics.precision = multiclassMetrics.precision;
                    overallPerformanceMetrics.precisionstd = multiclassMetrics.precisionstd;
                    overallPerformanceMetrics.accuracy = multiclassMetrics.accuracy;
                    overallPerformanceMetrics.accuracystd = multiclassMetrics.accuracystd;
                    overallPerformanceMetrics.logLoss = multiclassMetrics.logLoss;
                    overallPerformanceMetrics.logLossstd = multiclassMetrics.logLossstd;
                    overallPerformanceMetrics.auc = multiclassMetrics.mrocAUC;
                    overallPerformanceMetrics.aucstd = multiclassMetrics.mrocAUCstd;
                    overallPerformanceMetrics.averagePrecision = multiclassMetrics.averagePrecision;
                    overallPerformanceMetrics.averagePrecisionstd = multiclassMetrics.averagePrecisionstd;
                    overallPerformanceMetrics.calibrationLoss = multiclassMetrics.mcalibrationLoss;
                    overallPerformanceMetrics.calibrationLossstd = multiclassMetrics.mcalibrationLossstd;
                    overallPerformanceMetrics.customScore = multiclassMetrics.customScore;
                    overallPerformanceMetrics.customScorestd = multiclassMetrics.customScorestd;
                    overallPerformanceMetrics.assertionsMetrics = multiclassMetrics.assertionsMetrics;
                    overallPerformanceMetrics.customMetricsResults = multiclassMetrics.customMetricsResults;
                    break;
                case REGRESSION:
                    // Regression needs a RegressionModelPerf. Null metrics are logged and leave
                    // every regression field unset.
                    RegressionModelPerf mrp = (RegressionModelPerf) perf;
                    RegressionModelPerf.RegressionMetrics regressionMetrics = mrp.metrics;
                    if (regressionMetrics == null) {
						logger.warn("Model metrics are empty");
                        break;
                    }
					fillRegressionPerformanceMetrics(overallPerformanceMetrics, regressionMetrics);
                    break;
				case MULTI_TARGET_REGRESSION:
					// Multi-target perf reuses the snippet helper, so the overall metrics and the
					// per-target maps are filled the same way on both paths.
					MultiTargetRegressionModelPerf mtrp = (MultiTargetRegressionModelPerf) perf;
					fillMultiTargetRegressionPerformanceMetrics(overallPerformanceMetrics, mtrp);
					break;
                // Any other prediction type leaves the metrics untouched apart from
                // sampleWeightsVariable, which was set before the switch.
                default:
                    break;
            }
        }
    }

    /**
     * The result is cast to the classical type, so this throws ClassCastException for any id that
     * resolves to a non-classical, non-MLflow model.
     */
    public static ClassicalPredictionModelDetails makeDetails(FullModelId id) throws IOException {
        return (ClassicalPredictionModelDetails) makeModelDetails(id);
    }

    /**
     * The MLflow check comes before the core params are resolved, so imported versions never go
     * through the core params dispatch. Causal models are built with no selected treatment, which
     * keeps their all-treatment perf. A core params class not listed here throws
     * IllegalArgumentException.
     */
    public static PredictionModelDetails makeModelDetails(FullModelId id) throws IOException {
        if (id.isExternalMLflowModelVersion()) return makeMLflowPredictionDetails(id);
        ResolvedPredictionCoreParams pcp = (ResolvedPredictionCoreParams) id.getResolvedCoreParams();
        if (pcp instanceof ResolvedClassicalPredictionCoreParams) {
            return makeClassicalPredictionDetails(id, (ResolvedClassicalPredictionCoreParams) pcp);
        } else if (pcp instanceof ResolvedMultiTargetPredictionCoreParams) {
            return makeMultiTargetRegressionDetails(id, (ResolvedMultiTargetPredictionCoreParams) pcp);
        } else if (pcp instanceof ResolvedTimeseriesForecastingCoreParams) {
            return makeTimeseriesForecastingDetails(id, (ResolvedTimeseriesForecastingCoreParams) pcp);
        } else if (pcp instanceof ResolvedDeepHubPredictionCoreParams) {
            return makeDeepHupPredictionDetails(id, (ResolvedDeepHubPredictionCoreParams) pcp);
        } else if (pcp instanceof ResolvedCausalPredictionCoreParams) {
            return makeCausalPredictionDetails(id, null, (ResolvedCausalPredictionCoreParams) pcp);
        } else {
            throw new IllegalArgumentException("Unsupported core params: " + pcp.getClass().getSimpleName());
        }
    }

    /**
     * Train info is read first because its state decides whether result files are read at all.
     * perf, iperf, actual params and the preprocessing report are loaded only when training is
     * DONE. Params, script and split data are always loaded, so unfinished models still show their
     * configuration.
     */
    public static CausalPredictionModelDetails makeCausalPredictionDetails(FullModelId id, @Nullable String selectedTreatment, ResolvedCausalPredictionCoreParams pcp) throws IOException {
        CausalPredictionModelDetails ret = new CausalPredictionModelDetails();
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);

        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
            CausalPredictionModelPerf perf = id.parseModelFile("perf.json", CausalPredictionModelPerf.class);
            if (selectedTreatment != null) {
                // "<Empty>" stands for the empty treatment value unless it is itself one of the treatment values
                if (selectedTreatment.contentEquals("<Empty>") && !pcp.treatment_values.contains("<Empty>")) selectedTreatment = "";
                // The chosen treatment's perf replaces causalPerf. A treatment missing from the
                // per-treatment map leaves causalPerf null. propensityPerf becomes null when there
                // is no per-treatment propensity map or when the key is absent.
                perf.causalPerf = perf.causalPerfMultiPerTreatmentAll.get(selectedTreatment);
                perf.propensityPerf = perf.propensityPerfMulti == null ? null : perf.propensityPerfMulti.getOrDefault(selectedTreatment, null);
            }
            ret.perf = perf;
            ret.iperf = id.parseModelFile("iperf.json", PredictionModelIntrinsicPerf.class);
            ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);
            ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
            attachFeatureSelectionReportIfPresent(id, ret.preprocessingReport);
        }

        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedCausalPredictionPreprocessingParams.class);
        ret.modeling = id.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        ret.backendType = pcp.backendType;
        ret.coreParams = pcp;
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        ResultsReaderBase.readSplitData(id, ret);

        return ret;
    }

    /**
     * The DeepHub perf comes from an Optional and is null when absent. No intrinsic perf file is
     * read for these models. Prediction statistics are loaded only when training is DONE, and the
     * backend type is taken from the core params.
     */
    private static DeepHubPredictionModelDetails makeDeepHupPredictionDetails(FullModelId id, ResolvedDeepHubPredictionCoreParams pcp) throws IOException {

        DeepHubPredictionModelDetails ret = new DeepHubPredictionModelDetails();
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);

        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {

            ret.perf = (DeepHubPredictionModelPerf) id.getDeepHubPredictionPerf().orElse(null);


            ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);
            ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
            attachFeatureSelectionReportIfPresent(id,ret.preprocessingReport);
            ret.predictionInfo = id.getDeepHubPredictionStatistics();
        }

        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedSingleTargetPredictionPreprocessingParams.class);
        ret.modeling = id.parseModelFile("rmodeling_params.json", DeepHubPreTrainModelingParams.class);
        ret.backendType = pcp.backendType;
        ret.coreParams = pcp;
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        ResultsReaderBase.readSplitData(id, ret);
        return ret;
    }

    /**
     * Perf and intrinsic perf are read only when training is DONE. The base model of a partitioned
     * model skips actual params and the preprocessing report. Prediction statistics, assertions
     * and overrides depend only on whether their files exist, so they can be loaded even for an
     * unfinished model.
     */
    private static ClassicalPredictionModelDetails makeClassicalPredictionDetails(FullModelId id, ResolvedClassicalPredictionCoreParams pcp) throws IOException {
        ClassicalPredictionModelDetails ret = new ClassicalPredictionModelDetails();
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);
        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
            readClassicalModelAllPerfs(id, ret, pcp.prediction_type);
            if (!id.isPartitionedBaseModel()) {
                ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);
                ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
                attachFeatureSelectionReportIfPresent(id,ret.preprocessingReport);
            }
            ret.globalExplanationsAbsoluteImportance = (PredictionGlobalExplanationsAbsoluteImportance) id.getGlobalExplanationsAbsoluteImportance().orElse(null);
        }
        if (id.hasPredictionStatisticsFile()) {
            readClassicalModelPredictions(id.getModelFolder(), ret, pcp.prediction_type);
        }
        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedClassicalPredictionPreprocessingParams.class);
        if (id.getAssertionsFile().isFile()) {
            ret.assertionsParams = id.getAssertionsParams();
        }
        if (id.getOverridesFile().isFile()) {
            ret.overridesParams = id.getOverridesParams();
        }
        ret.modeling = id.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        // The backend type comes from the trained algorithm in the modeling params rather than
        // from the core params, unlike the causal and DeepHub builders.
        ret.backendType = ret.modeling.algorithm.backendType;
        ret.coreParams = pcp;
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        // The compatibility getters are called only after coreParams, modeling, preprocessing and
        // the other params fields have been assigned. apiNodeScoreCompatibility is resolved after
        // the fields it sits next to.
        ret.javaScoreCompatibility = ret.getJavaScoreCompatibility();
        ret.javaExportCompatibility = ret.getJavaExportCompatibility();
        ret.sqlCompatibility = ret.getSQLCompatibility();
        ret.pmmlCompatibility = ret.getPMMLCompatibility();
        ret.pythonCompatibility = ret.getPythonExportCompatibility();
        ret.pythonApiNodeScoreCompatibility = ret.getPythonApiNodeScoreCompatibility();
        ret.apiNodeScoreCompatibility = ret.resolveApiNodeScoreCompatibility();
        ResultsReaderBase.readSplitData(id, ret);
        return ret;
    }

    /**
     * Multi-target models read their own perf, iperf and prediction info types. No feature
     * selection report is attached here. The core params are narrowed to the regression subtype,
     * which throws ClassCastException for any other multi-target subtype.
     */
    private static MultiTargetRegressionModelDetails makeMultiTargetRegressionDetails(FullModelId id, ResolvedMultiTargetPredictionCoreParams pcp) throws IOException {
        MultiTargetRegressionModelDetails ret = new MultiTargetRegressionModelDetails();
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);
        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
            ret.perf = id.parseModelFile("perf.json", MultiTargetRegressionModelPerf.class);
            ret.iperf = id.parseModelFile("iperf.json", MultiTargetRegressionModelIntrinsicPerf.class);
            ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);
            ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
            ret.globalExplanationsAbsoluteImportance = (PredictionGlobalExplanationsAbsoluteImportance) id.getGlobalExplanationsAbsoluteImportance().orElse(null);
        }
        if (id.hasPredictionStatisticsFile()) {
            readMultiTargetRegressionModelPredictions(id.getModelFolder(), ret, pcp.prediction_type);
        }
        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedMultiTargetPredictionPreprocessingParams.class);
        if (id.getAssertionsFile().isFile()) {
            ret.assertionsParams = id.getAssertionsParams();
        }
        ret.modeling = id.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        ret.backendType = ret.modeling.algorithm.backendType;
        ret.coreParams = (ResolvedMultiTargetRegressionPredictionCoreParams) pcp;
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        ret.javaScoreCompatibility = ret.getJavaScoreCompatibility();
        // Java export reuses the Java scoring verdict. SQL, PMML and Python export are always
        // refused, while Python API node scoring is always allowed.
        ret.javaExportCompatibility = ret.javaScoreCompatibility;
        ret.sqlCompatibility = CompatibilityWithReason.nok("Multi-target regression SQL scoring not supported");
        ret.pmmlCompatibility = CompatibilityWithReason.nok("Multi-target regression PMML export not supported");
        ret.pythonCompatibility = CompatibilityWithReason.nok("Multi-target regression Python export not supported");
        ret.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
        ret.apiNodeScoreCompatibility = ret.resolveApiNodeScoreCompatibility();

        ResultsReaderBase.readSplitData(id, ret);
        return ret;
    }

    /**
     * Perf and intrinsic perf come from FullModelId getters rather than from named files. As with
     * classical models, the preprocessing report and feature selection are skipped for a
     * partitioned base model.
     */
    private static TimeseriesForecastingModelDetails makeTimeseriesForecastingDetails(FullModelId id, ResolvedTimeseriesForecastingCoreParams pcp) throws IOException {
        TimeseriesForecastingModelDetails ret = new TimeseriesForecastingModelDetails();
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);
        if (ret.trainInfo.state == ModelTrainInfo.ModelTrainState.DONE) {
            ret.perf = id.getTimeseriesForecastingPerf();
            ret.iperf = id.getTimeseriesForecastingIPerf();
            ret.actualParams = id.parseModelFile("actual_params.json", ActualModelParameters.class);
            if (!id.isPartitionedBaseModel()) {
                ret.preprocessingReport = id.parsePreprocessingFile("preprocessing_report.json", PreprocessingReport.class);
                attachFeatureSelectionReportIfPresent(id, ret.preprocessingReport);
            }
        }
        ret.preprocessing = id.parsePreprocessingFile("rpreprocessing_params.json", ResolvedTimeseriesForecastingPreprocessingParams.class);
        ret.modeling = id.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class);
        ret.backendType = ret.modeling.algorithm.backendType;
        ret.coreParams = pcp;
        ret.trainedWithScript = id.parseSessionFile("script.json", SerializedShakerScript.class);
        ResultsReaderBase.readSplitData(id, ret);

        return ret;
    }

    /**
     * Builds classical-shaped details for an imported MLflow model version. The train state is
     * forced to DONE whatever the stored train info says. The core, preprocessing and modeling
     * params are filled from the import metadata before any perf is read.
     */
    private static ClassicalPredictionModelDetails makeMLflowPredictionDetails(FullModelId id) throws IOException {
        assert id.isExternalMLflowModelVersion();

        ClassicalPredictionModelDetails ret = new ClassicalPredictionModelDetails();
        ret.backendType = MLTask.BackendType.PY_MEMORY;
        ResultsReaderBase.readTrainInfoUserMetaAndDiagnostics(id, ret);
        ret.trainInfo.state = ModelTrainInfo.ModelTrainState.DONE;

        MLFlowModelVersionInfo mmvi = id.getMLflowImportedModelMetadata();
        mmvi.fillMinimalCoreParamsOfPredictionDetails(ret);
        mmvi.fillMinimalPreprocessingParamsOfPredictionDetails(ret);

        ret.importedOn = mmvi.importedOn;
        ret.trainInfo.pythonVersion = mmvi.pythonVersion;
        if (id.hasReadableModelFile("MLModel")) {
            // The raw MLModel file content is stored as a UTF-8 string, only when that model file
            // is readable.
            ret.mlflowMLModelFileContent = DKUFileUtils.readFileToStringUTF8(id.getModelFile("MLModel"));
        }
        ret.mlflowOrigin = mmvi.origin;
        mmvi.fillMinimalModelingParamsOfPredictionDetails(ret);
        // readClassicalModelAllPerfs needs ret.coreParams, which was filled from the metadata
        // above. testRows truncates the weighted test count: a testWeight of 1234.9 gives 1234.
        // This line also requires the parsed perf to carry global metrics.
        if (id.hasReadableModelFile("perf.json")) {
            readClassicalModelAllPerfs(id, ret, ret.coreParams.prediction_type);
            ret.trainInfo.testRows = (long) ret.perf.globalMetrics.testWeight;
        }
        ret.globalExplanationsAbsoluteImportance = (PredictionGlobalExplanationsAbsoluteImportance) id.getGlobalExplanationsAbsoluteImportance().orElse(null);
        // Prediction statistics need a known prediction type, which an imported model may not
        // have, so they are skipped when the type is null.
        if (ret.coreParams.prediction_type != null && id.hasPredictionStatisticsFile()) {
            readClassicalModelPredictions(id.getModelFolder(), ret, ret.coreParams.prediction_type);
        }
        if (mmvi.isProxyModel()) {
            ret.proxyModelConfiguration = mmvi.proxyModelVersionConfiguration.proxyModelConfiguration;
        }
        ret.proxyModelEndpointInfo = mmvi.proxyModelEndpointInfo;
        ret.inputFormat = mmvi.inputFormat;
        ret.outputFormat = mmvi.outputFormat;
        final String reasonMessage = "Not available for MLflow models";
        ret.javaScoreCompatibility = CompatibilityWithReason.nok(reasonMessage);
        ret.javaExportCompatibility = CompatibilityWithReason.nok(reasonMessage);
        ret.sqlCompatibility = CompatibilityWithReason.nok(reasonMessage);
        ret.pmmlCompatibility = CompatibilityWithReason.nok(reasonMessage);
        // Of the export and scoring paths, only Python export and Python API node scoring are
        // allowed for MLflow models.
        ret.pythonCompatibility = CompatibilityWithReason.ok();
        ret.pythonApiNodeScoreCompatibility = CompatibilityWithReason.ok();
        ret.apiNodeScoreCompatibility = ret.resolveApiNodeScoreCompatibility();
        @Nullable String pythonCodeEnvName = id.getOriginalPythonCodeEnvName();
        // Without an original code env name, a default compatibility info is used. Otherwise the
        // env packages are looked up on this node, and any failure is logged and falls back to the
        // same default.
        if (pythonCodeEnvName == null) {
            ret.mlFlowCompatibilityInfo = new PythonCodeEnvPackagesUtils.MLflowCompatibilityInfo();
        } else {
            try {
                PythonCodeEnvPackagesUtils.PythonEnvPackages envPackages;
                // A design node looks the env up by name only, while an automation node also uses
                // the project key. Any other node type throws, and the catch below turns that into
                // the default info.
                switch (ApplicationConfigurator.getNodeType()) {
                    case DESIGN:
                        envPackages = SpringUtils.getBean(DesignNodeCodeEnvsService.class).getPythonEnvPackages(pythonCodeEnvName);
                        break;
                    case AUTOMATION:
                        envPackages = SpringUtils.getBean(AutomationNodeCodeEnvsService.class).getPythonEnvPackages(id.getProjectKey(), pythonCodeEnvName);
                        break;
                    default: throw new IllegalStateException("Unreachable");
                }
                ret.mlFlowCompatibilityInfo = new PythonCodeEnvPackagesUtils.MLflowCompatibilityInfo(envPackages);
            } catch (Exception e) {
                logger.errorV(e, "Error while retrieving MLflow compatibility info of SMV");
                ret.mlFlowCompatibilityInfo = new PythonCodeEnvPackagesUtils.MLflowCompatibilityInfo();
            }
        }
        return ret;
    }

    /**
     * Reads perf and then intrinsic perf from the same model folder. Either read failing
     * propagates as IOException.
     */
    public static void readClassicalModelAllPerfs(FullModelId id, ClassicalPredictionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        readClassicalModelPerf(id.getModelFolder(), modelDetails, predictionType);
        readClassicalModelIPerf(id.getModelFolder(), modelDetails, predictionType);
    }

    /**
     * perfWithoutOverrides is read only when its file is a regular file. Otherwise the field keeps
     * its previous value, which is null on a freshly built details object.
     */
    public static void readClassicalModelPerf(File baseFolder, ClassicalPredictionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.perf = FullModelId.getClassicalPredictionPerf(baseFolder, predictionType);
        if(FullModelId.getPerfWithoutOverridesFile(baseFolder).isFile()){
            modelDetails.perfWithoutOverrides = FullModelId.getClassicalPredictionPerfWithoutOverrides(baseFolder, predictionType);
        }
    }

    /**
     * Works on a plain folder rather than a FullModelId, so it can be pointed at any folder laid
     * out like a model folder.
     */
    public static void readClassicalModelPredictions(File baseFolder, ClassicalPredictionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.predictionInfo = FullModelId.getPredictionStatistics(baseFolder, predictionType);
    }

    /**
     * Fills referencePredictionInfo, a separate field from predictionInfo, so the reference
     * statistics do not overwrite the model's own.
     */
    public static void readReferenceClassicalModelPredictions(File baseFolder, ClassicalPredictionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.referencePredictionInfo = FullModelId.getReferencePredictionStatistics(baseFolder, predictionType);
    }

    /**
     * The statistics are cast to the multi-target type, so statistics stored for another
     * prediction type throw ClassCastException.
     */
    public static void readMultiTargetRegressionModelPredictions(File baseFolder, MultiTargetRegressionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.predictionInfo = (MultiTargetRegressionModelPredictionInfos) FullModelId.getPredictionStatistics(baseFolder, predictionType);
    }

    public static void readReferenceMultiTargetRegressionModelPredictions(File baseFolder, MultiTargetRegressionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.referencePredictionInfo = (MultiTargetRegressionModelPredictionInfos) FullModelId.getReferencePredictionStatistics(baseFolder, predictionType);
    }

    /**
     * Overwrites iperf with the intrinsic perf for the given prediction type read from the folder.
     */
    public static void readClassicalModelIPerf(File baseFolder, ClassicalPredictionModelDetails modelDetails, PredictionMLTask.PredictionType predictionType) throws IOException {
        modelDetails.iperf =  FullModelId.getPredictionIntrinsicPerf(baseFolder, predictionType);
    }

    /**
     * Holds the whole-dataset perf and the per-feature breakdowns returned by
     * makeSubpopulationResults. The perf type T is not enforced here, since global is a raw
     * GlobalPerf.
     */
    static public class PredictionSubpopulationResults<T extends PredictionModelPerf> {
        /**
         * nbRecords and weightedNbRecords are boxed, so they stay null when no feature analysis
         * was loaded. makeSubpopulationResults sets them only from a non-empty list.
         */
        static class GlobalPerf<T> {
            Long nbRecords;
            Double weightedNbRecords;
            int randomState;
            boolean onSample;
            T perf;
            PredictionModelPerformanceMetrics performanceMetrics;
        }
        GlobalPerf global;
        List<PredictionSubpopulationModelPerf<T>> subpopulationAnalyses;
    }



    /**
     * Loads every computed feature and also computes the global performance metrics. It therefore
     * needs a FullModelId, as the three-argument overload requires when metrics are computed.
     */
    public static PredictionSubpopulationResults makeSubpopulationResults(FullModelId fmi) throws IOException {
        return makeSubpopulationResults(fmi, null, true);
    }

    /**
     * Supports only binary classification and regression perf. A missing subpopulation file or an
     * unknown feature throws IllegalArgumentException. When computePerformanceMetrics is true, mle
     * is cast to FullModelId, which throws ClassCastException for other ModelLikeId kinds. A null
     * features list means every feature, in the order of the index file.
     */
    public static PredictionSubpopulationResults makeSubpopulationResults(ModelLikeId mle, List<String> features, boolean computePerformanceMetrics) throws IOException {
        PredictionMLTask.PredictionType predictionType = mle.getPredictionType();
        if (!mle.getSubpopulationFile().exists()) {
            throw new IllegalArgumentException("No subpopulation analysis computed for '" + mle + "'. File " +
                    mle.getSubpopulationFile().getAbsolutePath() + " does not exist.");
        }
        Class<? extends PredictionModelPerf> perfClass;
        switch (predictionType) {
            case BINARY_CLASSIFICATION:
                perfClass = BinaryClassificationModelPerf.class;
                break;
            case REGRESSION:
                perfClass = RegressionModelPerf.class;
                break;
            default:
                throw new IllegalArgumentException("Unsupported prediction type:" + predictionType);
        }

        PredictionSubpopulation subpop = (PredictionSubpopulation) JSON.parseFile(mle.getSubpopulationFile(), PredictionSubpopulation.class);
        PredictionSubpopulationResults ret = new PredictionSubpopulationResults();
        ret.global = new PredictionSubpopulationResults.GlobalPerf();
        // The whole-dataset perf is read from the post-operations folder with the same perf class
        // as the modalities, so global and per-modality numbers can be compared directly.
        ret.global.perf = JSON.parseFile(DKUFileUtils.getWithinFollowLink(mle.getPostOperationsFolder(), "all_dataset_perf.json"), perfClass);
        if(computePerformanceMetrics ){
            ret.global.performanceMetrics = getPerformanceMetrics((FullModelId) mle , predictionType, (PredictionModelPerf) ret.global.perf);
        }
        ret.global.randomState = subpop.randomState;
        ret.global.onSample = subpop.onSample;
        ret.subpopulationAnalyses = new ArrayList<>();
        if (features == null) {
            features = new ArrayList<>();
            for (PredictionSubpopulation.FeatureInfo info : subpop.features) {
                features.add(info.feature);
            }
        }
        for (String feature: features) {
            PredictionSubpopulation.FeatureInfo featureInfo = subpop.getFeature(feature);
            if (featureInfo == null) {
                throw new IllegalArgumentException("Results for feature '" + feature + "' have not been computed.");
            }
            File subpopResultsFolder = DKUFileUtils.getWithinFollowLink(mle.getPostOperationsFolder(), featureInfo.folderPath);
            PredictionSubpopulationModelPerf featurePerf = (PredictionSubpopulationModelPerf) JSON.parseFile(DKUFileUtils.getWithinFollowLink(subpopResultsFolder, "modality.json"), PredictionSubpopulationModelPerf.class);
            // Excluded modalities and those without a file path keep a null perf, so callers must
            // allow modalities that carry no metrics.
            for (PredictionSubpopulationModelPerf.FeatureModality modality: featurePerf.modalities) {
                if (!modality.excluded && StringUtils.isNotBlank(modality.filePath)) {
                    modality.perf = JSON.parseFile(DKUFileUtils.getWithinFollowLink(subpopResultsFolder, modality.filePath), perfClass);
                }
            }
            featurePerf.randomState = subpop.randomState;
            featurePerf.onSample = subpop.onSample;
            ret.subpopulationAnalyses.add(featurePerf);
        }
        // The global record counts are taken from the first feature analysis only, and stay null
        // when no feature was requested.
        if (ret.subpopulationAnalyses.size() > 0) {
            ret.global.nbRecords = ((PredictionSubpopulationModelPerf<?>) (ret.subpopulationAnalyses.get(0))).nbRecords;
            ret.global.weightedNbRecords = ((PredictionSubpopulationModelPerf<?>) (ret.subpopulationAnalyses.get(0))).weightedNbRecords;
        }
        return ret;
    }

    /**
     * Only a classical head task is accepted. The cost matrix weights and the sample weight
     * variable come from the head task. The metric params and threshold come from the model's own
     * rmodeling_params.json and user_meta.json. Drift metrics are added after the performance
     * metrics.
     */
    private static PredictionModelPerformanceMetrics getPerformanceMetrics(FullModelId fmi, PredictionMLTask.PredictionType predictionType, PredictionModelPerf perf) throws IOException {

        PredictionModelPerformanceMetrics ret = new PredictionModelPerformanceMetrics();
        PredictionMLTask task = (PredictionMLTask) fmi.getHeadMLTask();
        if (task instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask) {
            fillClassicalPerformanceMetrics(ret, predictionType, ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task).modeling.metrics.costMatrixWeights, perf, fmi.parseModelFile("rmodeling_params.json", PreTrainPredictionModelingParams.class).metrics, fmi.parseModelFile("user_meta.json", ModelUserMeta.class).activeClassifierThreshold, ((SingleTargetPredictionMLTask.ClassicalPredictionMLTask) task).weight.sampleWeightVariable);
        } else {
            throw new IllegalArgumentException("Unsupported PredictionMLTask: " + task.getClass().getSimpleName());
        }
        DataEvaluationMetrics dataEvaluationMetrics = fmi.getDataEvaluationMetrics();
        fillDriftMetrics(dataEvaluationMetrics, ret);

        return ret;
    }


    /**
     * Returns null rather than throwing when no subpopulation analysis exists.
     * makeSubpopulationResults throws in the same situation.
     */
    public static PredictionSubpopulation getSubpopulationsInfo(ModelLikeId id) throws IOException {
        File subpopFile = id.getSubpopulationFile();
        if (subpopFile.exists()) {
            return (PredictionSubpopulation) JSON.parseFile(subpopFile, PredictionSubpopulation.class);
        }
        return null;
    }

    public static class PartialDependenciesResult {
        List<PredictionModelIntrinsicPerf.PartialDependenceData> partialDependencies;
    }

    /**
     * Reads iperf.json straight from the given folder, and throws IllegalArgumentException when
     * the file is missing. A missing partialDependencies list is replaced by an empty one, so the
     * result always holds a non-null list.
     */
    public static PartialDependenciesResult makePartialDependenceResults(File outputFolder) throws IOException {
        PartialDependenciesResult res = new PartialDependenciesResult();
        File iperfFile = DKUFileUtils.getWithinFollowLink(outputFolder, "iperf.json");
        if (!iperfFile.exists()) {
            throw new IllegalArgumentException("No intrinsic performance computed for this model");
        }
        PredictionModelIntrinsicPerf iperf = (PredictionModelIntrinsicPerf) JSON.parseFile(iperfFile, PredictionModelIntrinsicPerf.class);
        if (iperf.partialDependencies == null) {
            iperf.partialDependencies = new ArrayList<>();
        }
        res.partialDependencies = iperf.partialDependencies;
        return res;
    }

    /**
     * One learning curve point: the train and test sizes, the training time, and the metrics
     * measured on the train and test sets for that size.
     */
    static public class LearningCurvePoint<T extends PredictionModelPerf> {
        long        train_size ;
        long        test_size ;
        float       train_time ;
        T     train_metrics ;
        T     test_metrics ;
    }

    static public abstract class LearningCurveResults<T extends PredictionModelPerf> { // for parsing
        LearningCurvePoint<T>[] perf_points;
    }

    /**
     * Each concrete subclass fixes the type argument in its superclass signature, which survives
     * erasure. Passing one of these classes lets the parser know which perf type to build for the
     * points. The abstract base alone could not carry it or be instantiated.
     */
    static public class LearningCurveResultsBinary extends  LearningCurveResults <BinaryClassificationModelPerf> {};
    static public class LearningCurveResultsMultiClass extends  LearningCurveResults <MulticlassModelPerf> {};
    static public class LearningCurveResultsRegression extends  LearningCurveResults <RegressionModelPerf> {};


    /**
     * Returns null when no learning curve was computed. Unlike subpopulation results, multiclass
     * is supported here; any other prediction type throws NotImplementedException.
     */
    public static LearningCurveResults<?> makeLearningCurveResults(ModelLikeId mle) throws IOException {
        LearningCurveResults<?> res;
        File learningCurveFile =mle.getLearningCurveFile();
        if (!learningCurveFile.exists()) {
            return null;
        }
        Class<? extends LearningCurveResults<?>> perfClass;
        switch (mle.getPredictionType()) {
            case BINARY_CLASSIFICATION:
                perfClass = LearningCurveResultsBinary.class;
                res = JSON.parseFile(learningCurveFile, perfClass);
                break;
            case MULTICLASS:
                perfClass = LearningCurveResultsMultiClass.class;
                res = JSON.parseFile(learningCurveFile, perfClass);
                break;
            case REGRESSION:
                perfClass = LearningCurveResultsRegression.class;
                res = JSON.parseFile(learningCurveFile, perfClass);
                break;

            default:
                throw new NotImplementedException("Unknown model type : " + mle.getPredictionType());
        }
        return res;
    }

    /**
     * Returns null when the individual explanations file is absent, so callers must handle the
     * case of nothing computed.
     */
    public static PredictionIndividualExplanations getIndividualExplanations(ModelLikeId mle) throws IOException {
        File individualExplanationsFile = mle.getIndividualExplanationsFile();
        if (individualExplanationsFile.exists()) {
            return (PredictionIndividualExplanations) JSON.parseFile(individualExplanationsFile, PredictionIndividualExplanations.class);
        }
        return null;
    }

    /**
     * Returns null when the permutation importance file is absent, so callers must handle the case
     * of nothing computed.
     */
    public static TimeseriesPredictionPermutationImportance getTsPermutationImportance(ModelLikeId mle) throws IOException {
        File permutationImportanceFile = mle.getPermutationImportanceFile();
        if (permutationImportanceFile.exists()) {
            return (TimeseriesPredictionPermutationImportance) JSON.parseFile(permutationImportanceFile, TimeseriesPredictionPermutationImportance.class);
        }
        return null;
    }

    /**
     * The session core params are always parsed as the classical type and used only to pick the
     * perf class. An unlisted type throws Error rather than an Exception, so catch blocks that
     * only catch Exception do not stop it.
     */
    public static PredictionPartitionedModelPerf makePartitionsPerfs(FullModelId fmi) throws IOException {
        ResolvedClassicalPredictionCoreParams pcp = fmi.parseSessionFile("core_params.json", ResolvedClassicalPredictionCoreParams.class);
        switch (pcp.prediction_type) {
            case BINARY_CLASSIFICATION:
                return makePartitionsPerfs(fmi, BinaryClassificationModelPerf.class);
            case MULTICLASS:
                return makePartitionsPerfs(fmi, MulticlassModelPerf.class);
            case REGRESSION:
                return makePartitionsPerfs(fmi, RegressionModelPerf.class);
            case TIMESERIES_FORECAST:
                return makePartitionsPerfs(fmi, TimeseriesForecastingModelPerf.class);
            default:
                throw new Error("unreachable");
        }
    }

    /**
     * Presents partitions as category-like modalities so they can share the subpopulation display
     * shape. Example: partitions with test weights 100 and 200 plus one without perf give
     * weightedNbRecords 300, and the third partition is excluded with weight 0. For timeseries,
     * three partitions with perf give 3.0.
     */
    private static <T extends PredictionModelPerf> PredictionPartitionedModelPerf makePartitionsPerfs(FullModelId fmi, Class<T> cls) throws IOException {
        PredictionPartitionedModelPerf perfs = new PredictionPartitionedModelPerf();
        perfs.allDatasetPerf = fmi.parsePossiblyCompressedModelFile("perf.json", cls);
        perfs.weightedNbRecords = 0.0;
        perfs.computed_as_type = FeaturePreprocessingParams.FeatureType.CATEGORY;

        List<PredictionSubpopulationModelPerf.FeatureModality<PredictionModelPerf>> modalities = new ArrayList<>();
        for (FullModelId partitionFmi : StratifiedModelUtils.fetchPartitionFmis(fmi)) {
            PredictionSubpopulationModelPerf.FeatureModality<PredictionModelPerf> modality = new PredictionSubpopulationModelPerf.FeatureModality<>();
            modality.value = partitionFmi.getPartitionName();
            // A partition whose perf file is missing is kept in the list as an excluded modality,
            // so partition counts still line up with the extract.
            if (partitionFmi.getPossiblyCompressedModelFile("perf.json").exists()) {
                PredictionModelPerf predPerf = partitionFmi.parsePossiblyCompressedModelFile("perf.json", cls);
                modality.perf = predPerf;
                if (cls == TimeseriesForecastingModelPerf.class) {
                    modality.weightedCount = 1.; // Timeseries perfs are not weighted
                    perfs.weightedNbRecords += 1.;
                }
                else {
                    modality.weightedCount = predPerf.globalMetrics.testWeight;
                    perfs.weightedNbRecords += predPerf.globalMetrics.testWeight;
                }
            } else {
                modality.excluded = true;
                modality.weightedCount = 0.;
                modality.reason = "Perf metrics unavailable (training failed?)";
            }
            modalities.add(modality);
        }
        // Java cannot create a generic array, so the raw FeatureModality array type is used here.
        perfs.modalities = modalities.toArray(new PredictionSubpopulationModelPerf.FeatureModality[0]);

        // set partition states
        PartitionedModelExtract extract = fmi.getPartitionedModelExtract();
        // States are keyed by the extract's summary keys and stored into a partitionStates map
        // that must already exist. A partition present in the extract but not among the fetched
        // partition ids still gets a state.
        for (Map.Entry<String, PartitionedModelExtract.PartitionedModelSummary> summaryEntry : extract.summaries.entrySet()) {
            perfs.partitionStates.put(summaryEntry.getKey(), summaryEntry.getValue().state);
        }
        return perfs;
    }

    /**
     * A null explanations object leaves the snippet field as it was. A null or empty importance
     * map instead assigns an empty list. Every map value must be non-null, because it is unboxed
     * into the double of FI.
     */
    private static void fillGlobalExplanationsInSnippet(PredictionGlobalExplanationsAbsoluteImportance globalExplanationsAbsoluteImportance,
                                                        PredictionModelSnippetData snippet) {

        if (globalExplanationsAbsoluteImportance == null) {
            return;
        }

        List<FI> topImportances = new ArrayList<>();
        Map<String, Double> absoluteImportance = globalExplanationsAbsoluteImportance.absoluteImportance;

        if (absoluteImportance != null && !absoluteImportance.isEmpty()) {
            for (Map.Entry<String, Double> entry : absoluteImportance.entrySet()) {
                topImportances.add(new FI(entry.getKey(), entry.getValue()));
            }

            Collections.sort(topImportances);
            Collections.reverse(topImportances);

            // subList returns a view over the sorted list, so the full list stays reachable
            // through the snippet field.
            if (topImportances.size() > 10) topImportances = topImportances.subList(0, 10);
        }

        snippet.globalExplanationsTopImportances = topImportances;
    }

    /**
     * Raw importances and linear model coefficients are filled independently. Either one may be
     * absent, which leaves its snippet list as it was.
     */
    private static void fillIntrinsicPerfInSnippet(PredictionModelIntrinsicPerf ip, PredictionModelSnippetData snippetData) {
        if (ip == null) return;
        if (ip.rawImportance != null) {
            fillTopImportanceInSnippet(ip.rawImportance, snippetData);
        }
        if (ip.lmCoefficients != null) {
            fillTopCoefsInSnippet(ip.lmCoefficients, snippetData);
        }
    }

    /**
     * Importances are paired with variables by index, so variables must be at least as long as
     * importances. Collections.sort is stable, so tied values keep input order and the reverse
     * then flips them. Example: a=0.5, b=0.5, c=0.9 comes out as c, b, a. An empty input assigns
     * an empty list.
     */
    private static void fillTopImportanceInSnippet(PredictionModelIntrinsicPerf.VariablesImportance importance, PredictionModelSnippetData snippet) {
        List<FI> list = new ArrayList<>();
        if (importance != null && importance.importances != null && importance.importances.length > 0) {
            for (int i = 0; i < importance.importances.length; ++i) {
                list.add(new FI(importance.variables[i], importance.importances[i]));
            }
            Collections.sort(list);
            Collections.reverse(list);
            if (list.size() > 10) {
                list = list.subList(0, 10);
            }
        }
        snippet.topImportance = list;
    }

    /**
     * The loop is bounded by the variables array, so coefs, and pvalue when present, must be at
     * least as long. p stays null when there are no p-values. An empty input assigns an empty
     * list.
     */
    private static void fillTopCoefsInSnippet(PredictionModelIntrinsicPerf.Coefficients coef, PredictionModelSnippetData snippetData) {
        List<AFI> list = new ArrayList<>();
        if (coef != null && coef.variables != null && coef.variables.length > 0) {
            for (int i = 0; i < coef.variables.length; ++i) {
                list.add(new AFI(coef.variables[i], coef.coefs[i], coef.pvalue != null ? coef.pvalue[i] : null));
            }
            Collections.sort(list);
            Collections.reverse(list);
            if (list.size() > 10) {
                list = list.subList(0, 10);
            }
        }

        snippetData.topCoefs = list;
    }

    /**
     * Each drift source is applied only when it is present. A null dataEvaluationMetrics changes
     * nothing. Univariate, text and image drift results write their own fields into the metrics,
     * while the prediction drift KS p-value, chi-square p-value and PSI are copied here.
     */
    public static void fillDriftMetrics(DataEvaluationMetrics dataEvaluationMetrics, PredictionModelPerformanceMetrics metrics) {
            if (dataEvaluationMetrics != null) {

                if (dataEvaluationMetrics.driftModelAccuracy != null){
                    metrics.dataDrift = dataEvaluationMetrics.driftModelAccuracy.value;
                    metrics.dataDriftPValue = dataEvaluationMetrics.driftModelAccuracy.pvalue;
                    metrics.dataDriftDeviation = dataEvaluationMetrics.getDataDriftDeviation();
                }

                if (dataEvaluationMetrics.driftResult != null && dataEvaluationMetrics.driftResult.univariateDriftResult != null){
                    dataEvaluationMetrics.driftResult.univariateDriftResult.populateMetrics(metrics);
                }

                if (dataEvaluationMetrics.driftResult != null && dataEvaluationMetrics.driftResult.predictionDriftResult != null){
                    metrics.predictionDrift_KS = dataEvaluationMetrics.driftResult.predictionDriftResult.ksTestPvalue;
                    metrics.predictionDrift_ChiSquare = dataEvaluationMetrics.driftResult.predictionDriftResult.chiSquareTestPvalue;
                    metrics.predictionDrift_PSI = dataEvaluationMetrics.driftResult.predictionDriftResult.populationStabilityIndex;
                }

                if (dataEvaluationMetrics.driftResult != null && dataEvaluationMetrics.driftResult.textDriftResult != null){
                    dataEvaluationMetrics.driftResult.textDriftResult.populateMetrics(metrics);
                }

                if (dataEvaluationMetrics.driftResult != null && dataEvaluationMetrics.driftResult.imageDriftResult != null){
                    dataEvaluationMetrics.driftResult.imageDriftResult.populateMetrics(metrics);
                }

            }
        }

    /**
     * Attaches the feature selection file as a raw JsonObject, without a typed model. This happens
     * only when a report exists and the file is a readable regular file; otherwise the report is
     * left unchanged.
     */
    private static void attachFeatureSelectionReportIfPresent(FullModelId id, PreprocessingReport preprocessingReport) throws IOException {
        File featureSelectionFile = id.getPreprocessingFile("feature_selection.json");
        if (preprocessingReport != null && featureSelectionFile.isFile() && featureSelectionFile.canRead()) {
            preprocessingReport.featureSelection = id.parsePreprocessingFile("feature_selection.json", JsonObject.class);
        }
    }

    /**
     * One logger, named for the models results reader, is shared by every static method in the
     * class.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.models.resultsreader");

}
