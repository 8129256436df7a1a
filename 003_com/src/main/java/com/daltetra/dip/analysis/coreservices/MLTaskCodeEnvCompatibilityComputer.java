/*
 * Works out which optional Python packages an ML task's current settings depend on, then checks a
 * code environment's compatibility report against them. The constructor reads the task once and
 * stores one boolean per feature. Because the flags are copied booleans, later edits to the task's
 * settings are not seen, but backendType is read again on each call. The two public methods pair
 * each flag with the matching CompatibilityInfo of a CodeEnvVisualMLCompat and collect results
 * into insertion-ordered sets through one shared helper. getMLTaskDescriptionForCompatibility
 * builds a readable phrase, while getIncompatibilityReasons_NT collects the raw reason strings.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.prediction.MultiTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.PreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.code.PythonCodeEnvPackagesUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class MLTaskCodeEnvCompatibilityComputer {
    private final MLTask task;
    private final boolean isBayesianWithSkopt;
    private final boolean isTimeseries;
    private final boolean isMultiTargetRegression;
    private final boolean isMxnetTimeseries;
    private final boolean isTorchTimeseries;
    private final boolean isProphetEnabled;
    private final boolean isGluontsNeeded;
    private final boolean isNeuralForecastNeeded;
    private final boolean isStatsmodelsNeeded;
    private final boolean isStatsforecastNeeded;
    private final boolean isPmdarimaNeeded;
    private final boolean isClassicalMLTs;
    private final boolean isCausalPrediction;
    private final boolean hasTextFeatureWithSentenceEmbedding;
    private final boolean isMLPEnabled;
    private final boolean isHDBScanEnabled;
    private final boolean isMonotonicConstraintsEnabled;
    private final boolean isKeepMissingNumericalAsNaNEnabled;
    private final boolean isTabICLEnabled;
    private final boolean isTabICLv2Enabled;
    private final boolean isCatBoostEnabled;

    public MLTaskCodeEnvCompatibilityComputer(MLTask task) {
        // The node check runs before any field is assigned, so on a non-design node no instance is
        // ever built.
        if (ApplicationConfigurator.getNodeType() != ApplicationConfigurator.DSSNodeType.DESIGN) {
            throw new IllegalStateException("Can only compute env compatibility on design node");
        }
        this.task = task;
        // These three type tests apply to every task; the feature flags further down are read only
        // from tabular prediction and clustering tasks.
        this.isTimeseries = task instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
        this.isCausalPrediction = task instanceof SingleTargetPredictionMLTask.CausalPredictionMLTask;
        this.isMultiTargetRegression = task instanceof MultiTargetPredictionMLTask.MultiTargetRegressionPredictionMLTask;

        // Only tabular prediction tasks carry the prediction modeling and preprocessing params
        // read below; for any other task type the else branch sets every one of these flags to
        // false.
        if (task instanceof SingleTargetPredictionMLTask.TabularPredictionMLTask) {
            var tabularPredictionMlTask = (SingleTargetPredictionMLTask.TabularPredictionMLTask) task;
            var modelingParams = tabularPredictionMlTask.modeling;
            var preprocessingParams = ((PredictionMLTask) task).getPreprocessingParams();
            var gridSearchParams = modelingParams != null ? modelingParams.gridSearchParams : null;
            // Both the BAYESIAN strategy and the SCIKIT_OPTIMIZE optimizer are needed; equals is
            // called on the constant, so a null strategy or optimizer gives false. For example,
            // BAYESIAN with another optimizer leaves the flag false.
            this.isBayesianWithSkopt = gridSearchParams != null
                    && PredictionModelingParams.GridSearchParams.Strategy.BAYESIAN.equals(gridSearchParams.strategy)
                    && PredictionModelingParams.GridSearchParams.BayesianOptimizer.SCIKIT_OPTIMIZE.equals(gridSearchParams.bayesianOptimizer);
            // A null modelingParams makes each flag false, but when modelingParams is set, each
            // per-algorithm settings object it holds is dereferenced directly and must be
            // non-null.
            this.isProphetEnabled = modelingParams != null && modelingParams.prophet_timeseries.enabled;
            this.isMLPEnabled = modelingParams != null && (modelingParams.deep_neural_network_regression.enabled || modelingParams.deep_neural_network_classification.enabled);
            // The tabular task's preprocessing params must be
            // TabularPredictionPreprocessingParams; any other subtype would throw
            // ClassCastException here.
            this.isMonotonicConstraintsEnabled = preprocessingParams != null && ((TabularPredictionPreprocessingParams) preprocessingParams).isMonotonicConstrainedEnabled();
            this.isKeepMissingNumericalAsNaNEnabled = preprocessingParams != null && ((TabularPredictionPreprocessingParams) preprocessingParams).isKeepMissingAsNaNEnabled();
            this.isMxnetTimeseries = modelingParams != null && (
                          modelingParams.gluonts_deepar_timeseries.enabled
                       || modelingParams.gluonts_mqcnn_timeseries.enabled
                       || modelingParams.gluonts_transformer_timeseries.enabled
                       || modelingParams.gluonts_simple_feed_forward_timeseries.enabled);
            this.isTorchTimeseries = modelingParams != null && (
                          modelingParams.gluonts_torch_deepar_timeseries.enabled
                       || modelingParams.gluonts_torch_simple_feed_forward_timeseries.enabled);

            // gluonts is needed by either GluonTS backend and also by three algorithms that use
            // neither backend. Enabling only seasonal_naive_timeseries sets this flag but leaves
            // both isMxnetTimeseries and isTorchTimeseries false.
            this.isGluontsNeeded = this.isMxnetTimeseries || this.isTorchTimeseries
                    || modelingParams != null && (
                              modelingParams.gluonts_npts_timeseries.enabled
                           || modelingParams.seasonal_naive_timeseries.enabled
                           || modelingParams.trivial_identity_timeseries.enabled);
            this.isNeuralForecastNeeded = modelingParams != null && (
                              modelingParams.tft_timeseries.enabled
                           || modelingParams.nhits_timeseries.enabled);
            this.isStatsmodelsNeeded = modelingParams != null && (modelingParams.arima_timeseries.enabled || modelingParams.ets_timeseries.enabled
                    || modelingParams.seasonal_loess_timeseries.enabled);
            this.isStatsforecastNeeded = modelingParams != null && modelingParams.croston_timeseries.enabled;
            this.isPmdarimaNeeded = modelingParams != null && modelingParams.autoarima_timeseries.enabled;
            // Needs both the TIMESERIES_FORECAST prediction type and at least one of the three
            // regressors. A forecasting task with only xgboost enabled sets the flag; a plain
            // regression task with xgboost enabled does not.
            this.isClassicalMLTs = tabularPredictionMlTask != null &&
                    tabularPredictionMlTask.predictionType == PredictionMLTask.PredictionType.TIMESERIES_FORECAST &&
                    modelingParams != null &&
                    (modelingParams.random_forest_regression.enabled
                            || modelingParams.ridge_regression.enabled
                            || modelingParams.xgboost.enabled
                    );
            this.isTabICLEnabled = modelingParams != null && (modelingParams.tabicl_classification.enabled);
            this.isTabICLv2Enabled = modelingParams != null &&
                (modelingParams.tabiclv2_classification.enabled || modelingParams.tabiclv2_regression.enabled);
            this.isCatBoostEnabled = modelingParams != null && (modelingParams.catboost_classification.enabled || modelingParams.catboost_regression.enabled);
        } else {
            this.isBayesianWithSkopt = false;
            this.isProphetEnabled = false;
            this.isMLPEnabled = false;
            this.isMonotonicConstraintsEnabled = false;
            this.isKeepMissingNumericalAsNaNEnabled = false;
            this.isMxnetTimeseries = false;
            this.isTorchTimeseries = false;
            this.isGluontsNeeded = false;
            this.isNeuralForecastNeeded = false;
            this.isStatsmodelsNeeded = false;
            this.isStatsforecastNeeded = false;
            this.isPmdarimaNeeded = false;
            this.isClassicalMLTs = false;
            this.isTabICLEnabled = false;
            this.isTabICLv2Enabled = false;
            this.isCatBoostEnabled = false;
        }
        // HDBScan is the only flag read from clustering params, and it is set independently of the
        // tabular branch above.
        if (task instanceof ClusteringMLTask) {
            final ClusteringMLTask clusteringMLTask = (ClusteringMLTask) task;
            final ClusteringModelingParams clusteringModelingParams = clusteringMLTask.modeling;
            this.isHDBScanEnabled = clusteringModelingParams != null && clusteringModelingParams.hdb_scan_clustering.enabled;
        } else {
            this.isHDBScanEnabled = false;
        }
        // Read for every task type through the base getPreprocessingParams. It is true when at
        // least one sentence-embedded feature or model is listed.
        PreprocessingParams preprocessingParams = task.getPreprocessingParams();
        this.hasTextFeatureWithSentenceEmbedding = preprocessingParams != null && !preprocessingParams.codeEnvSentenceEmbeddedFeaturesAndModels().isEmpty();
    }

    /**
     * Adds nothing when the feature is unused or the env is compatible. Otherwise it adds the
     * short label, or all of the env's reasons when no label is given. The Set removes duplicates,
     * so if two packages report the same reason string it appears once.
     */
    private void addIncompatibilityPackageInformations(Set<String> container, boolean condition,
            PythonCodeEnvPackagesUtils.CompatibilityInfo compatibilityInfo, @Nullable String packageDescription) {
        if (condition && !compatibilityInfo.compatible) {
            if (packageDescription != null) {
                container.add(packageDescription);
            } else {
                container.addAll(compatibilityInfo.reasons);
            }
        }
    }

    /**
     * The base phrase comes from the backend. It is then overridden by task type in the order
     * causal, time series, multi-target, so the last matching type wins. Every call below passes a
     * non-null label, so only short package names are appended, never reasons. The baseline
     * regularMl, causal and keras entries are not checked here. Example: a time series task whose
     * env fails Torch and gluonts gives "time series forecasting models using Torch and gluonts".
     */
    public String getMLTaskDescriptionForCompatibility(PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat envCompat) {
        Set<String> additionalDescriptionParts = new LinkedHashSet<>();

        String description;
        switch (task.backendType) {
            case KERAS:
                description = "deep learning models";
                break;
            case DEEP_HUB:
                description = "visual computer vision";
                break;
            default:
                description = "visual ML";
                break;
        }
        if (isCausalPrediction) {
            description = "causal visual ML";
        }
        if (isTimeseries) {
            description = "time series forecasting models";
        }
        if (isMultiTargetRegression) {
            description = "multi-target regression models";
        }

        // The order of these calls fixes the order of labels in the result, because the set is a
        // LinkedHashSet.
        addIncompatibilityPackageInformations(additionalDescriptionParts, isTorchTimeseries, envCompat.torchTimeseries, "Torch");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isMxnetTimeseries, envCompat.mxnetTimeseries,  "MXNet");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isProphetEnabled, envCompat.prophet, "prophet");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isGluontsNeeded, envCompat.gluonts, "gluonts");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isNeuralForecastNeeded, envCompat.neuralforecast, "neuralforecast");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isStatsmodelsNeeded, envCompat.statsmodel, "statsmodels");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isStatsforecastNeeded, envCompat.statsforecast, "statsforecast");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isPmdarimaNeeded, envCompat.pmdarima, "pmdarima");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isClassicalMLTs, envCompat.classicalMLTs, "scikit-learn");

        addIncompatibilityPackageInformations(additionalDescriptionParts, isBayesianWithSkopt, envCompat.bayesianSearch, "bayesian search");
        addIncompatibilityPackageInformations(additionalDescriptionParts, hasTextFeatureWithSentenceEmbedding, envCompat.sentenceEmbedding, "code env based text embedding");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isMLPEnabled, envCompat.deepNeuralNetwork, "deep neural network");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isHDBScanEnabled, envCompat.hdbscan, "HDBScan");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isMonotonicConstraintsEnabled, envCompat.monotonicConstraints, "monotonic constraints");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isKeepMissingNumericalAsNaNEnabled, envCompat.keepMissingNumericalAsNaN, "non-imputed empty numerical input");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isTabICLEnabled, envCompat.tabicl, "tabicl");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isTabICLv2Enabled, envCompat.tabiclv2, "tabicl v2");
        addIncompatibilityPackageInformations(additionalDescriptionParts, isCatBoostEnabled, envCompat.catboost, "catboost");

        // When every used feature is compatible, the bare base phrase is returned.
        if (!additionalDescriptionParts.isEmpty()) {
            description += " using " + reduceAdditionalDescription(additionalDescriptionParts);
        }
        return description;
    }

    /**
     * Joins labels in iteration order. A single label is returned alone. With more than one, all
     * but the last are comma-separated and the last follows " and ": {A, B, C} gives "A, B and C"
     * and {A, B} gives "A and B". A null or empty set gives "".
     */
    private static String reduceAdditionalDescription(Set<String> additionalDescription) {
        if (additionalDescription == null || additionalDescription.isEmpty()) {
            return "";
        }
        if (additionalDescription.size() == 1) {
            return additionalDescription.iterator().next();
        }
        List<String> sortedList = new ArrayList<>(additionalDescription);
        int size = sortedList.size();
        return StringUtils.join(sortedList.subList(0, size - 1), ", ") + " and " + sortedList.get(size - 1);
    }

    /**
     * Passing a null label makes the helper copy the env's own reason strings. Feature flags are
     * checked only for the PY_MEMORY backend. KERAS checks the keras entry unconditionally, and
     * any other backend adds nothing in the switch. An empty result means no incompatibility was
     * found for this task.
     */
    public Set<String> getIncompatibilityReasons_NT(PythonCodeEnvPackagesUtils.CodeEnvVisualMLCompat envCompat) {
        final Set<String> incompatibilityReasons = new LinkedHashSet<>();

        switch (task.backendType) {
            case PY_MEMORY:
                // A time series task is checked only against forecasting packages. The tabular
                // feature checks in the last branch, such as deep neural network or catboost, are
                // skipped for it.
                if (isTimeseries) {
                    addIncompatibilityPackageInformations(incompatibilityReasons, isProphetEnabled, envCompat.prophet, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isMxnetTimeseries, envCompat.mxnetTimeseries, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isTorchTimeseries, envCompat.torchTimeseries, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isGluontsNeeded, envCompat.gluonts, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isNeuralForecastNeeded, envCompat.neuralforecast, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isPmdarimaNeeded, envCompat.pmdarima, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isStatsmodelsNeeded, envCompat.statsmodel, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isStatsforecastNeeded, envCompat.statsforecast, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isClassicalMLTs, envCompat.classicalMLTs, null);
                } else if (isCausalPrediction) {
                    // For causal tasks the base causal entry is always checked, whatever the
                    // modeling settings.
                    addIncompatibilityPackageInformations(incompatibilityReasons, true, envCompat.causal, null);
                } else {
                    // The baseline entry is always checked. Multi-target regression uses its own
                    // entry in place of regularMl.
                    addIncompatibilityPackageInformations(incompatibilityReasons, true, isMultiTargetRegression ? envCompat.multiTargetRegression : envCompat.regularMl, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isMLPEnabled, envCompat.deepNeuralNetwork, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isMonotonicConstraintsEnabled, envCompat.monotonicConstraints, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isKeepMissingNumericalAsNaNEnabled, envCompat.keepMissingNumericalAsNaN, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isTabICLEnabled, envCompat.tabicl, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isTabICLv2Enabled, envCompat.tabiclv2, null);
                    addIncompatibilityPackageInformations(incompatibilityReasons, isCatBoostEnabled, envCompat.catboost, null);
                }
                // These two run for every PY_MEMORY task whichever branch was taken.
                // isHDBScanEnabled can only be true for clustering tasks.
                addIncompatibilityPackageInformations(incompatibilityReasons, isBayesianWithSkopt, envCompat.bayesianSearch, null);
                addIncompatibilityPackageInformations(incompatibilityReasons, isHDBScanEnabled, envCompat.hdbscan, null);
                break;
            case KERAS:
                addIncompatibilityPackageInformations(incompatibilityReasons, true, envCompat.keras, null);
                break;
            default:
                break;
        }
        // Sentence embedding is checked for every backend, including those the switch ignores.
        addIncompatibilityPackageInformations(incompatibilityReasons, hasTextFeatureWithSentenceEmbedding, envCompat.sentenceEmbedding, null);
        return incompatibilityReasons;
    }
}
