/*
 * Chooses which browser-capture configuration (a PuppeteerConfig) to use for a report placeholder,
 * then tailors that configuration's steps to one model. Callers first call resolve with the
 * placeholder, ML task and model to get a config. Most placeholders go through
 * resolveFromModelType, which picks one of five candidates by task kind; the decision-tree
 * placeholder looks at the model's algorithm instead. They then pass the config to getStepList,
 * which for some configs returns steps built by deepCopy with the "[#@#]" marker replaced by an
 * algorithm hook, a session id or a timeseries index, or with a parameter value set.
 */
package com.daltetra.dip.analysis.docgen.transform;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.clustering.PreTrainClusteringModelingParams;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PreTrainPredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.graphicsexport.charts.execution.DomElementEnrichedExport.Target;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static com.daltetra.dip.analysis.docgen.transform.PuppeteerConfig.*;

/**
 * Holds only static methods and keeps no state, so results depend only on the arguments passed in.
 */
public class PuppeteerConfigResolver {
    /**
     * The private constructor prevents instances, so every use goes through the static methods.
     */
    private PuppeteerConfigResolver(){}
    /**
     * Each case passes five candidates in a fixed order (regression, binary, multiclass,
     * clustering, timeseries) to resolveFromModelType. For example, RESULT_ROC_CURVE_PLOT on a
     * multiclass prediction task yields ROC_CURVE_MULTICLASS, and on a regression task yields
     * INVALID. The model argument is read only for the decision-tree placeholder.
     */
    public static PuppeteerConfig resolve(Placeholder placeholder, MLTask mltask, ModelDetailsBase model) {
        switch (placeholder) {
            case RESULT_CONFUSION_MATRIX_IMAGE:
                return resolveFromModelType(mltask,
                        INVALID,
                        BC_CONFUSION_MATRIX,
                        MC_CONFUSION_MATRIX,
                        INVALID,
                        INVALID
                );
            case RESULT_DETAILED_METRICS_IMAGE:
                return resolveFromModelType(mltask,
                        R_DETAILED_METRICS_IMAGE,
                        C_DETAILED_METRICS_IMAGE,
                        C_DETAILED_METRICS_IMAGE,
                        DETAILED_METRICS_IMAGE,
                        INVALID
                );
            case RESULT_DETAILED_METRICS_TABLE:
                return resolveFromModelType(mltask,
                        R_DETAILED_METRICS_TABLE,
                        BINARY_C_DETAILED_METRICS_TABLE,
                        MULTICLASS_C_DETAILED_METRICS_TABLE,
                        CLUSTERING_DETAILED_METRICS_TABLE,
                        TIMESERIES_DETAILED_METRICS_TABLE
                );
            case RESULT_ROC_CURVE_PLOT:
                return resolveFromModelType(mltask,
                        INVALID,
                        ROC_CURVE,
                        ROC_CURVE_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_FEATURE_EFFECTS_PLOT:
                return resolveFromModelType(mltask,
                        FEATURE_EFFECTS,
                        FEATURE_EFFECTS,
                        FEATURE_EFFECTS_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_FEATURE_DEPENDENCE_PLOT:
                return resolveFromModelType(mltask,
                        FEATURE_DEPENDENCE,
                        FEATURE_DEPENDENCE,
                        FEATURE_DEPENDENCE_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_PR_CURVE_PLOT:
                return resolveFromModelType(mltask,
                        INVALID,
                        PR_CURVE,
                        PR_CURVE_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_DENSITY_CHART_PLOT:
                return resolveFromModelType(mltask,
                        INVALID,
                        DENSITY_GRAPH,
                        DENSITY_GRAPH_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_CALIBRATION_CHART_PLOT:
                return resolveFromModelType(mltask,
                        INVALID,
                        CALIBRATION_CHART,
                        CALIBRATION_CHART_MULTICLASS,
                        INVALID,
                        INVALID
                );
            case RESULT_INDIVIDUAL_EXPLANATIONS_IMAGE:
                return resolveFromModelType(mltask,
                        INDIVIDUAL_EXPLANATIONS_IMAGE,
                        INDIVIDUAL_EXPLANATIONS_IMAGE,
                        INDIVIDUAL_EXPLANATIONS_IMAGE_MULTICLASS,
                        INDIVIDUAL_EXPLANATIONS_IMAGE,
                        INVALID
                );
            case RESULT_CHOSEN_ALGORITHM_DETAILS_IMAGE:
                return resolveFromModelType(mltask,
                        CHOSEN_ALGORITHM_DETAILS_IMAGE,
                        CHOSEN_ALGORITHM_DETAILS_IMAGE,
                        CHOSEN_ALGORITHM_DETAILS_IMAGE,
                        C_CHOSEN_ALGORITHM_DETAILS_IMAGE,
                        INVALID
                );
            case RESULT_CHOSEN_ALGORITHM_DETAILS_TABLE:
                return resolveFromModelType(mltask,
                        CHOSEN_ALGORITHM_DETAILS_TABLE,
                        CHOSEN_ALGORITHM_DETAILS_TABLE,
                        CHOSEN_ALGORITHM_DETAILS_TABLE,
                        C_CHOSEN_ALGORITHM_DETAILS_TABLE,
                        CHOSEN_ALGORITHM_DETAILS_TABLE
                );
            case RESULT_SCATTER_PLOT:
                return resolveFromModelType(mltask,
                        R_SCATTER_CHART,
                        INVALID,
                        INVALID,
                        C_SCATTER_CHART,
                        INVALID
                );
            // This placeholder depends on the model's algorithm, not just the task kind, so it
            // bypasses the five-slot table.
            case RESULT_DECISION_TREE_IMAGE:
                return resolveDecisionTreePlot(mltask, model);
            case RESULT_FEATURE_IMPORTANCE_PLOT:
                return resolveFromModelType(mltask,
                        PREDICTION_VARIABLE_IMPORTANCE,
                        PREDICTION_VARIABLE_IMPORTANCE,
                        PREDICTION_VARIABLE_IMPORTANCE,
                        CLUSTERING_VARIABLE_IMPORTANCE,
                        INVALID
                );
            // Any placeholder not listed above resolves to INVALID whatever the task or model.
            default:
                return INVALID;
        }
    }

    /**
     * Starts from the config's own step list and, for the configs named below, returns an adjusted
     * list in its place. parameterValue is only consulted for the feature-dependence configs, and
     * IOException can only come from the timeseries-forecast path. The default branch returns the
     * list exactly as getStepList gave it, with no copy made here.
     */
    public static List<Target.Step> getStepList(PuppeteerConfig puppeteerConfig, ModelDetailsBase model, String parameterValue) throws IOException {
        List<Target.Step> steps = puppeteerConfig.getStepList();
        switch (puppeteerConfig) {
            case DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TEXT:
            case DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_IMAGE:
            case DESIGN_CHOSEN_ALGORITHM_SEARCH_STRATEGY_TABLE:
            case DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_IMAGE:
            case DESIGN_OTHER_ALGORITHMS_SEARCH_STRATEGY_TABLE:
                return resolveAlgorithmName(steps, model);
            // Every leaderboard variant, for prediction, timeseries and clustering metrics alike,
            // locates the model row the same way, by session id.
            case LEADERBOARD:
            case LEADERBOARD_ACCURACY:
            case LEADERBOARD_PRECISION:
            case LEADERBOARD_RECALL:
            case LEADERBOARD_F1:
            case LEADERBOARD_COST_MATRIX:
            case LEADERBOARD_LOG_LOSS:
            case LEADERBOARD_ROC_AUC:
            case LEADERBOARD_AVERAGE_PRECISION:
            case LEADERBOARD_CALIBRATION_LOSS:
            case LEADERBOARD_CUMULATIVE_LIFT:
            case LEADERBOARD_EVS:
            case LEADERBOARD_MAPE:
            case LEADERBOARD_MAE:
            case LEADERBOARD_MSE:
            case LEADERBOARD_RMSE:
            case LEADERBOARD_RMSLE:
            case LEADERBOARD_R2:
            case LEADERBOARD_MASE:
            case LEADERBOARD_SMAPE:
            case LEADERBOARD_MEAN_ABSOLUTE_QUANTILE_LOSS:
            case LEADERBOARD_MEAN_WEIGHTED_QUANTILE_LOSS:
            case LEADERBOARD_MSIS:
            case LEADERBOARD_ND:
            case LEADERBOARD_CORRELATION:
            case LEADERBOARD_SILHOUETTE:
            case LEADERBOARD_INERTIA:
            case LEADERBOARD_CLUSTERS:
                return resolveSessionId(steps, model);
            // Unlike the other branches, this one expands a single template step into one step per
            // forecast series.
            case TIMESERIES_FORECAST_CHART_MULTI:
                return resolveTimeseriesForecastChartMulti(steps, model);
            case FEATURE_DEPENDENCE:
            case FEATURE_DEPENDENCE_MULTICLASS:
                return resolveStepParameterValue(steps, parameterValue);
            default:
                return steps;
        }
    }

    /**
     * Builds the attribute selector [puppeteer-hook="name"] and puts it in place of "[#@#]" in the
     * first step's CSS selector. For example, a KMEANS clustering model gives
     * [puppeteer-hook="kmeans_clustering"]. If the model is neither tabular prediction nor
     * clustering, the name is empty and the hook becomes [puppeteer-hook=""]. The list must have
     * at least one step.
     */
    private static List<Target.Step> resolveAlgorithmName(List<Target.Step> stepList, ModelDetailsBase model) {
        List<Target.Step> steps = deepCopySteps(stepList);
        String algorithmName = convertBackAlgNameToFrontAlgName(model);
        String puppeteer_hook = "[puppeteer-hook=\"";
        // The string must match what both converters return for SCIKIT_MODEL. Custom Python models
        // are then hooked by their user-given name rather than by the generic label.
        if ("Custom Python model".equalsIgnoreCase(algorithmName)) {
            String customModelName = algorithmName;
            // For a custom model of any other type, customModelName stays as the generic label.
            if (model instanceof ClusteringModelDetails) {
                ClusteringModelDetails classicalModelDetails = (ClusteringModelDetails)model;
                customModelName = classicalModelDetails.modeling.custom_model_name;
            }else if (model instanceof TabularPredictionModelDetails){
                TabularPredictionModelDetails classicalPredictionModel = (TabularPredictionModelDetails)model;
                customModelName = classicalPredictionModel.modeling.custom_python.name;
            }
            puppeteer_hook += customModelName;
        }else{
            puppeteer_hook +=algorithmName;
        }
        puppeteer_hook  += "\"]";

        // Only the first step is changed; String.replace substitutes every literal occurrence of
        // the marker in that selector.
        Target.Step clickStep = steps.get(0);
        clickStep.cssSelector = clickStep.cssSelector.replace("[#@#]", puppeteer_hook);
        return steps;
    }

    // Return the steps, in which we replace sessionId placeholder in the css by the real sessionId of the model we're trying to retrieve
    private static List<Target.Step> resolveSessionId(List<Target.Step> stepList, ModelDetailsBase model) {
        List<Target.Step> steps = deepCopySteps(stepList);
        // Only the last step receives the hook, so a list with no steps would fail at get(-1). For
        // example, a session id s1 produces [puppeteer-hook="s1"].
        String puppeteer_hook = "[puppeteer-hook=\"" + model.sessionId + "\"]";
        Target.Step step = steps.get(steps.size() - 1);
        step.cssSelector = step.cssSelector.replace("[#@#]", puppeteer_hook);
        return steps;
    }

    /**
     * Returns an empty list for any model that is not a timeseries-forecasting model. Otherwise it
     * parses the full model id and loads its forecasting performance, which is where IOException
     * can arise. It makes copies of the first template step, one per series, with the marker
     * replaced by the series index in both the CSS selector and loadedStateField.
     */
    private static List<Target.Step> resolveTimeseriesForecastChartMulti(List<Target.Step> stepList, ModelDetailsBase model) throws IOException {
        List<Target.Step> steps = new ArrayList<>();
        if (!(model instanceof TimeseriesForecastingModelDetails)) {
            return steps;
        }

        TimeseriesForecastingModelDetails timeseriesModelDetails = (TimeseriesForecastingModelDetails) model;
        Target.Step stepTemplate = stepList.get(0);
        FullModelId fmi = FullModelId.parse(timeseriesModelDetails.fullModelId);
        TimeseriesForecastingModelPerf fullPerf = fmi.getTimeseriesForecastingPerf(true);
        // At most five series are captured. For example, eight series give steps for indices 0 to
        // 4, three series give indices 0 to 2, and none gives an empty list.
        int numSteps = Math.min(5, fullPerf.perTimeseriesMetrics.size());
        for(int i = 0; i < numSteps; ++i) {
            Target.Step newStep = stepTemplate.deepCopy();
            // Here the marker becomes a bare index such as "0", not a puppeteer-hook attribute as
            // in the other resolvers.
            newStep.cssSelector = newStep.cssSelector.replace("[#@#]", String.valueOf(i));
            newStep.loadedStateField = newStep.loadedStateField.replace("[#@#]", String.valueOf(i));
            steps.add(newStep);
        }

        return steps;
    }

    /**
     * Sets parameterValue on the first step flagged hasParameter and leaves the rest as copied. A
     * null parameterValue, or no flagged step, returns the copies unchanged.
     */
    private static List<Target.Step> resolveStepParameterValue(List<Target.Step> stepList, String parameterValue) {
        List<Target.Step> steps = deepCopySteps(stepList);
        for (Target.Step step : steps) {
            if (step.hasParameter && parameterValue != null) {
                step.setParameterValue(parameterValue);
                // Stopping here means that only one step ever receives the value, even if several
                // are flagged.
                break;
            }
        }
        return steps;
    }

    /**
     * Translates the model's backend algorithm enum into the name used in the front-end
     * puppeteer-hook attribute. Any model type other than the two checked yields an empty string.
     */
    private static String convertBackAlgNameToFrontAlgName(ModelDetailsBase model) {
        if (model instanceof TabularPredictionModelDetails) {
            return convertPredictionAlgoName(((TabularPredictionModelDetails) model).modeling.algorithm);
        } else if (model instanceof ClusteringModelDetails) {
            return convertClusteringAlgoName(((ClusteringModelDetails) model).modeling.algorithm);
        } else {
            return "";
        }
    }

    /**
     * Listed algorithms map to fixed hook names, and all others fall back to the lowercase enum
     * constant name. A null algorithm would throw NullPointerException, since Java cannot switch
     * on a null enum.
     */
    private static String convertPredictionAlgoName(PreTrainPredictionModelingParams.Algorithm algorithm) {
        switch (algorithm) {
            case SVC_CLASSIFICATION:
                return "svc_classifier";
            case SGD_CLASSIFICATION:
                return "sgd_classifier";
            case LARS:
                return "lars_params";
            case SCIKIT_MODEL:
                // this is used for custom Python models
                // if you modify this, you must also modify resolveAlgorithmName function
                return "Custom Python model";
            case TRIVIAL_IDENTITY_TIMESERIES:
                return "trivial_identity_timeseries";
            case SEASONAL_NAIVE:
                return "seasonal_naive_timeseries";
            case AUTO_ARIMA:
                return "autoarima_timeseries";
            case ARIMA:
                return "arima_timeseries";
            case CROSTON:
                return "croston_timeseries";
            case ETS:
                return "ets_timeseries";
            case SEASONAL_LOESS:
                return "seasonal_loess_timeseries";
            case NHITS:
                return "nhits_timeseries";
            case TFT:
                return "tft_timeseries";
            case PROPHET:
                return "prophet_timeseries";
            case GLUONTS_TORCH_SIMPLE_FEEDFORWARD:
                return "gluonts_torch_simple_feed_forward_timeseries";
            case GLUONTS_TORCH_DEEPAR:
                return "gluonts_torch_deepar_timeseries";
            case GLUONTS_NPTS_FORECASTER:
                return "gluonts_npts_timeseries";
            case GLUONTS_SIMPLE_FEEDFORWARD:
                return "gluonts_simple_feed_forward_timeseries";
            case GLUONTS_DEEPAR:
                return "gluonts_deepar_timeseries";
            case GLUONTS_TRANSFORMER:
                return "gluonts_transformer_timeseries";
            case GLUONTS_MQCNN:
                return "gluonts_mqcnn_timeseries";
            case SPARKLING_DEEP_LEARNING:
                return "deep_learning_sparkling";
            case SPARKLING_GBM:
                return "gbm_sparkling";
            case SPARKLING_RF:
                return "rf_sparkling";
            case SPARKLING_GLM:
                return "glm_sparkling";
            case SPARKLING_NB:
                return "nb_sparkling";
            case MLLIB_LOGISTIC_REGRESSION:
                return "mllib_logit";
            case MLLIB_DECISION_TREE:
                return "mllib_dt";
            case MLLIB_LINEAR_REGRESSION:
                return "mllib_linreg";
            case MLLIB_RANDOM_FOREST:
                return "mllib_rf";
            case MLLIB_NAIVE_BAYES:
                return "mllib_naive_bayes";
            case MLLIB_GBT:
                return "mllib_gbt";
            case MLLIB_CUSTOM:
                // this is used for custom MLlib models
                return "Custom MLlib model";
            // KERAS_CODE gets the same lowercase fallback as the default branch, giving
            // "keras_code".
            case KERAS_CODE:
                return algorithm.name().toLowerCase();
            default:
                return algorithm.name().toLowerCase();
        }
    }

    /**
     * Several algorithms share a hook name: PY_ISOLATION_FOREST and MLLIB_ISOLATION_FOREST both
     * give "isolation_forest", and PY_TWO_STEP and MLLIB_TWO_STEP both give "two_step". The
     * selector therefore cannot tell them apart. Unlisted constants fall back to their lowercase
     * name.
     */
    private static String convertClusteringAlgoName(PreTrainClusteringModelingParams.Algorithm algorithm) {
        switch (algorithm) {
            case KMEANS:
                return "kmeans_clustering";
            case PY_ISOLATION_FOREST:
                return "isolation_forest";
            case GMM:
                return "gmm_clustering";
            case MiniBatchKMeans:
                return "mini_batch_kmeans_clustering";
            case WARD:
                return "ward_clustering";
            case SPECTRAL:
                return "spectral_clustering";
            case DBSCAN:
                return "db_scan_clustering";
            case HDBSCAN:
                return "hdb_scan_clustering";
            case PY_TWO_STEP:
                return "two_step";
            case SCIKIT_MODEL:
                // this is used for custom Python models
                // if you modify this, you must also modify 'resolveAlgorithmName' function
                return "Custom Python model";
            case MLLIB_ISOLATION_FOREST:
                return "isolation_forest";
            case MLLIB_GAUSSIAN_MIXTURE:
                return "mllib_gaussian_mixture_clustering";
            case MLLIB_TWO_STEP:
                return "two_step";
            case MLLIB_KMEANS:
                return "mllib_kmeans_clustering";
            case MLLIB_CUSTOM:
                // this is used for custom MLlib models
                return "Custom MLlib model";
            case SPARKLING_KMEANS:
                return "h2o_kmeans";
            default:
                return algorithm.name().toLowerCase();
        }
    }

    /**
     * For prediction tasks, picks a candidate by prediction type and returns INVALID if the task
     * object is not a PredictionMLTask. Every non-prediction task type gets clusteringDef.
     * taskType must be non-null, because equals is called on it. A prediction type outside the
     * four handled ones throws IllegalArgumentException rather than returning INVALID.
     */
    private static PuppeteerConfig resolveFromModelType(MLTask mlTask,
                                                        PuppeteerConfig regressionDef,
                                                        PuppeteerConfig binaryPredictionDef,
                                                        PuppeteerConfig multiClassPredictionDef,
                                                        PuppeteerConfig clusteringDef,
                                                        PuppeteerConfig timeseriesDef) {
        if (mlTask.taskType.equals(MLTask.MLTaskType.PREDICTION)) {
            if (mlTask instanceof PredictionMLTask) {
                PredictionMLTask predictionMLTask = (PredictionMLTask) mlTask;
                if (predictionMLTask.predictionType == null) {
                    // if predictionType is null we can't find a valid puppeteerConfig, so return INVALID
                    return INVALID;
                }
                switch(predictionMLTask.predictionType) {
                    case REGRESSION:
                        return regressionDef;
                    case BINARY_CLASSIFICATION:
                        return binaryPredictionDef;
                    case MULTICLASS:
                        return multiClassPredictionDef;
                    case TIMESERIES_FORECAST:
                        return timeseriesDef;
                    default:
                        throw new IllegalArgumentException("Unsupported prediction type: " + predictionMLTask.predictionType);
                }
            } else {
                return INVALID;
            }
        } else {
            // For example, RESULT_CONFUSION_MATRIX_IMAGE on a clustering task lands here and
            // yields INVALID, because its clustering slot is INVALID.
            return clusteringDef;
        }
    }

    // DECISION_TREE_IMAGE is only for Decision Tree and tree ensemble prediction models,
    // and INVALID is returned for others
    private static PuppeteerConfig resolveDecisionTreePlot(MLTask mlTask,ModelDetailsBase model) {
        // Calling equals on the constant means a null taskType returns INVALID here instead of
        // throwing, unlike in resolveFromModelType.
        if (!MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType)|| !(model instanceof ClassicalPredictionModelDetails)) {
            return INVALID;
        }
        ClassicalPredictionModelDetails predictionModelDetails = (ClassicalPredictionModelDetails)model;
        // Single trees map to DECISION_TREE, while all tree ensembles, including gradient-boosted
        // ones such as GBT_REGRESSION, share the RANDOM_FOREST config.
        switch (predictionModelDetails.modeling.algorithm) {
            case MLLIB_DECISION_TREE:
            case DECISION_TREE_CLASSIFICATION:
            case DECISION_TREE_REGRESSION:
                return DECISION_TREE;
            case MLLIB_RANDOM_FOREST:
            case MLLIB_GBT:
            case RANDOM_FOREST_CLASSIFICATION:
            case RANDOM_FOREST_REGRESSION:
            case GBT_CLASSIFICATION:
            case GBT_REGRESSION:
                return RANDOM_FOREST;

            default:
                return INVALID;
        }
    }


    // Deep copy the list instance, and also the Steps instances
    private static List<Target.Step> deepCopySteps(List<Target.Step> steps) {
        // The copies keep the input order, and an empty input gives an empty list. The resolvers
        // edit only these copies, never the list they were given.
        List<Target.Step> newSteps = new ArrayList<>();
        for (Target.Step s : steps) {
            newSteps.add(s.deepCopy());
        }
        return newSteps;
    }


}
