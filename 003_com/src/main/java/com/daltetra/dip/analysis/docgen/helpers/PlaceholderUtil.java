/*
 * Resolves template placeholder tokens such as {{name/param}} against a registry keyed by name. It
 * then checks whether a resolved placeholder can be rendered for a given model, ML task and model
 * id, and counts the algorithms enabled in an ML task's modeling settings.
 * getParametrizedPlaceholder builds the ParametrizedPlaceholder that
 * validateParametrizedPlaceholder takes, and validation reports problems only by throwing
 * IOException or DesignChangedException. The counting side picks a branch by the concrete task
 * class and sums the enabled flags of each algorithm group. All methods are static and keep no
 * state between calls.
 */
package com.daltetra.dip.analysis.docgen.helpers;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.docgen.model.DesignChangedException;
import com.daltetra.dip.analysis.docgen.transform.ParametrizedPlaceholder;
import com.daltetra.dip.analysis.docgen.transform.Placeholder;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringMLTask;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.Map;

public class PlaceholderUtil {

    /**
     * Splits the raw token at its first slash and looks up only the part before it, so the error
     * message for an unknown name quotes that part, not the whole token.
     */
    public static ParametrizedPlaceholder getParametrizedPlaceholder(String placeholderName, Map<String, Placeholder> placeholders) throws IOException {
        String parameterValue = null;
        if (placeholderName.contains("/")) {
            // The limit of 2 keeps later slashes in the parameter: "name/a/b" gives name "name"
            // and parameter "a/b", and "name/" gives an empty parameter rather than none; a token
            // without a slash leaves the parameter null.
            String[] split = placeholderName.split("/", 2);
            placeholderName = split[0];
            parameterValue = split[1];
        }

        if (placeholders.containsKey(placeholderName)) {
            Placeholder p = placeholders.get(placeholderName);
            return new ParametrizedPlaceholder(p, parameterValue);
        } else {
            throw new IOException("Unsupported placeholder name {{" + placeholderName + "}}, please check your input template and the documentation for the list of the available placeholders");
        }
    }

    /**
     * Runs its checks in a fixed order and throws at the first failure: the placeholder's own
     * task-type check, the design-change gate, the placeholder's model validator, the
     * task-type/model-class match, the partition policy, and finally the presence of a required
     * parameter. Returning normally means every check passed. A parameter given to a placeholder
     * that is not parametrized is not rejected here.
     */
    public static void validateParametrizedPlaceholder(ParametrizedPlaceholder paramPlaceholder,
                                                       ModelDetailsBase model,
                                                       MLTask mlTask,
                                                       FullModelId fmi,
                                                       boolean hasDesignChanged) throws IOException, DesignChangedException {
        Placeholder placeholder = paramPlaceholder.placeholder;

        // Any exception thrown by this call propagates before the later checks are reached.
        placeholder.supportMLTaskType(mlTask);

        // Short-circuit order means fmi is dereferenced only when the name starts with "design.",
        // the placeholder does not equal Placeholder.DESIGN_PREDICTION_TYPE_NAME and the design
        // has changed; the configuration flag is then read only if fmi is not an external MLflow
        // model version.
        if (placeholder.placeholderName.startsWith("design.") && !Placeholder.DESIGN_PREDICTION_TYPE_NAME.equals(placeholder) && hasDesignChanged && !fmi.isExternalMLflowModelVersion()) {
            // With the flag at its fallback of false, such a placeholder raises
            // DesignChangedException; setting it to true lets this check pass.
            if (!acceptDesignChanges())
                throw new DesignChangedException();
        }

        // Support model for placeholder
        if (placeholder.validator != null) {
            // A validator failure is rethrown as a new IOException whose message names the
            // placeholder and embeds the original message, e.g. "The placeholder {{x}} is not
            // supported on this model because <reason>"; only the message text is carried over.
            try {
                placeholder.validator.validate(model);
            } catch (IOException e) {
                throw new IOException(String.format("The placeholder {{%s}} is not supported on this model because %s", placeholder.placeholderName, e.getMessage()));
            }
        }

        // Support model for ml task type
        if ((MLTask.MLTaskType.PREDICTION.equals(mlTask.taskType) && !(model instanceof ClassicalPredictionModelDetails || model instanceof TimeseriesForecastingModelDetails)) ||
                (MLTask.MLTaskType.CLUSTERING.equals(mlTask.taskType) && !(model instanceof ClusteringModelDetails))) {
            // A PREDICTION task needs ClassicalPredictionModelDetails or
            // TimeseriesForecastingModelDetails, and a CLUSTERING task needs
            // ClusteringModelDetails. Other task types pass, and so does a null taskType, because
            // equals is called on the constant.
            throw new IOException("The task of type {{" + mlTask.taskType + "}} is not compatible with model of type " + model.getClass() + ".");
        }

        // Support partition policy
        if (!placeholder.supportPartition(mlTask, fmi)) {
            throw new IOException("The partition policy of the placeholder {{" + placeholder.placeholderName + "}} is not compatible with this ML task");
        }
        // A parametrized placeholder needs a non-empty parameter: "name/" yields "" from the split
        // and is rejected here, just like a bare "name" that yields null.
        if (placeholder.isParametrized && (paramPlaceholder.parameterValue == null || paramPlaceholder.parameterValue.isEmpty())) {
            throw new IOException(
                "Parametrized result placeholder "
                    + placeholder.placeholderName
                    + " is missing a parameter. The parameter should be provided in your document like so: {{"
                    + placeholder.placeholderName
                    + "/your-parameter}}."
            );
        }
    }

    /**
     * Reads the boolean application parameter dku.exports.docgen.acceptDesignChanges, passing
     * false as the fallback value.
     */
    private static boolean acceptDesignChanges() {
        Params params = ApplicationConfigurator.getParams();
        return params.getBoolParam("dku.exports.docgen.acceptDesignChanges", false);
    }

    /**
     * Picks a branch by concrete task class. Clustering tasks count clustering algorithms, and
     * classical prediction tasks count the classification, regression, sparkling, custom and MLlib
     * groups. Time-series forecasting tasks count only the time-series flags, though they hold the
     * same PredictionModelingParams type. A null modeling counts as 0, and any other MLTask class
     * raises IllegalArgumentException. Example: a classical task with xgboost, ridge_regression
     * and one custom_python entry enabled returns 3.
     */
    public static int countActiveAlgorithm(final MLTask mlTask) {
        // Declared final without an initializer, so the compiler checks that every branch assigns
        // it exactly once.
        final int nActiveAlgorithm;
        if (mlTask instanceof ClusteringMLTask cmlTask) {
            if (cmlTask.modeling != null) {
                nActiveAlgorithm = countActiveClusteringAlgorithm(cmlTask.modeling);
            } else {
                nActiveAlgorithm = 0;
            }
        } else if (mlTask instanceof SingleTargetPredictionMLTask.ClassicalPredictionMLTask pmlTask) {
            if (pmlTask.modeling != null) {
                nActiveAlgorithm = countActivePredictionAlgorithm(pmlTask.modeling);
            } else {
                nActiveAlgorithm = 0;
            }
        } else if (mlTask instanceof SingleTargetPredictionMLTask.TimeseriesForecastingMLTask tsTask) {
            if (tsTask.modeling != null) {
                nActiveAlgorithm = countActiveTimeseriesAlgorithm(tsTask.modeling);
            } else {
                nActiveAlgorithm = 0;
            }
        } else {
            throw new IllegalArgumentException("Unsupported Prediction Task: " + mlTask.getClass().getSimpleName());
        }
        return nActiveAlgorithm;
    }

    /**
     * Adds one for each of the twelve enabled built-in clustering flags, then the enabled custom
     * entries; every settings object read here must be non-null, since each enabled field is read
     * directly.
     */
    private static int countActiveClusteringAlgorithm(ClusteringModelingParams params) {
        int counter = 0;
        if (params.db_scan_clustering.enabled) {
            counter++;
        }
        if (params.hdb_scan_clustering.enabled) {
            counter++;
        }
        if (params.spectral_clustering.enabled) {
            counter++;
        }
        if (params.ward_clustering.enabled) {
            counter++;
        }
        if (params.kmeans_clustering.enabled) {
            counter++;
        }
        if (params.mini_batch_kmeans_clustering.enabled) {
            counter++;
        }
        if (params.gmm_clustering.enabled) {
            counter++;
        }
        if (params.mllib_kmeans_clustering.enabled) {
            counter++;
        }
        if (params.mllib_gaussian_mixture_clustering.enabled) {
            counter++;
        }
        if (params.h2o_kmeans.enabled) {
            counter++;
        }
        if (params.two_step.enabled) {
            counter++;
        }
        if (params.isolation_forest.enabled) {
            counter++;
        }
        counter += countActiveCustomClusteringAlgorithm(params);
        return counter;
    }

    /**
     * Counts enabled entries of the custom_python and custom_mllib lists; both must be non-null,
     * and an empty list adds 0. The MLlib entries use the prediction-side MLLibCustomGridParams
     * type.
     */
    private static int countActiveCustomClusteringAlgorithm(ClusteringModelingParams params) {
        int counter = 0;
        for (ClusteringModelingParams.ClusteringCustomPythonParams customPythonParams : params.custom_python) {
            if (customPythonParams.enabled) {
                counter++;
            }
        }
        for(PredictionModelingParams.MLLibCustomGridParams customMLLib : params.custom_mllib) {
            if (customMLLib.enabled) {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Counts sixteen flags, mixing classification-named ones with unsuffixed ones such as xgboost,
     * knn and keras. Each is read once, so an unsuffixed algorithm adds at most one whatever the
     * prediction type.
     */
    private static int countActivePredictionAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        if (params.random_forest_classification.enabled) {
            counter++;
        }
        if (params.lightgbm_classification.enabled) {
            counter++;
        }
        if (params.xgboost.enabled) {
            counter++;
        }
        if (params.decision_tree_classification.enabled) {
            counter++;
        }
        if (params.lars_params.enabled) {
            counter++;
        }
        if (params.keras.enabled) {
            counter++;
        }
        if (params.svc_classifier.enabled) {
            counter++;
        }
        if (params.gbt_classification.enabled) {
            counter++;
        }
        if (params.knn.enabled) {
            counter++;
        }
        if (params.sgd_classifier.enabled) {
            counter++;
        }
        if (params.extra_trees.enabled) {
            counter++;
        }
        if (params.neural_network.enabled) {
            counter++;
        }
        if (params.deep_neural_network_classification.enabled) {
            counter++;
        }
        if (params.tabicl_classification.enabled) {
            counter++;
        }
        if (params.tabiclv2_classification.enabled) {
            counter++;
        }
        if (params.catboost_classification.enabled) {
            counter++;
        }
        // Only classical prediction tasks reach these four groups; the time-series path counts
        // none of them.
        counter += countActiveRegressionAlgorithm(params);
        counter += countActiveSparklingPredictionAlgorithm(params);
        counter += countActiveCustomPredictionAlgorithm(params);
        counter += countActiveMlLibPredictionAlgorithm(params);
        return counter;
    }

    /**
     * Counts seventeen time-series flags and nothing else: plugin, custom and MLlib entries in the
     * same PredictionModelingParams are ignored for forecasting tasks.
     */
    private static int countActiveTimeseriesAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        if (params.trivial_identity_timeseries.enabled) {
            counter++;
        }
        if (params.seasonal_naive_timeseries.enabled) {
            counter++;
        }
        if (params.autoarima_timeseries.enabled) {
            counter++;
        }
        if (params.arima_timeseries.enabled) {
            counter++;
        }
        if (params.croston_timeseries.enabled) {
            counter++;
        }
        if (params.ets_timeseries.enabled) {
            counter++;
        }
        if (params.nhits_timeseries.enabled) {
            counter++;
        }
        if (params.seasonal_loess_timeseries.enabled) {
            counter++;
        }
        if (params.tft_timeseries.enabled) {
            counter++;
        }
        if (params.prophet_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_npts_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_torch_simple_feed_forward_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_torch_deepar_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_simple_feed_forward_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_deepar_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_transformer_timeseries.enabled) {
            counter++;
        }
        if (params.gluonts_mqcnn_timeseries.enabled) {
            counter++;
        }
        return counter;
    }

    /**
     * Counts fifteen regression-side flags, which here include logistic_regression and
     * vertica_logistic_regression; the sum is added to the classification count by
     * countActivePredictionAlgorithm.
     */
    private static int countActiveRegressionAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        if (params.logistic_regression.enabled) {
            counter++;
        }
        if (params.random_forest_regression.enabled) {
            counter++;
        }
        if (params.lightgbm_regression.enabled) {
            counter++;
        }
        if (params.ridge_regression.enabled) {
            counter++;
        }
        if (params.decision_tree_regression.enabled) {
            counter++;
        }
        if (params.lasso_regression.enabled) {
            counter++;
        }
        if (params.vertica_logistic_regression.enabled) {
            counter++;
        }
        if (params.vertica_linear_regression.enabled) {
            counter++;
        }
        if (params.gbt_regression.enabled) {
            counter++;
        }
        if (params.leastsquare_regression.enabled) {
            counter++;
        }
        if (params.svm_regression.enabled) {
            counter++;
        }
        if (params.sgd_regression.enabled) {
            counter++;
        }
        if (params.deep_neural_network_regression.enabled) {
            counter++;
        }
        if (params.catboost_regression.enabled) {
            counter++;
        }
        if (params.tabiclv2_regression.enabled) {
            counter++;
        }
        return counter;
    }

    /**
     * Five sparkling flags, each settings object read directly and so required to be non-null.
     */
    private static int countActiveSparklingPredictionAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        if (params.glm_sparkling.enabled) {
            counter++;
        }
        if (params.gbm_sparkling.enabled) {
            counter++;
        }
        if (params.deep_learning_sparkling.enabled) {
            counter++;
        }
        if (params.rf_sparkling.enabled) {
            counter++;
        }
        if (params.nb_sparkling.enabled) {
            counter++;
        }
        return counter;
    }

    /**
     * Six built-in MLlib flags; custom MLlib grids are counted separately in
     * countActiveCustomPredictionAlgorithm.
     */
    private static int countActiveMlLibPredictionAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        if (params.mllib_linreg.enabled) {
            counter++;
        }
        if (params.mllib_logit.enabled) {
            counter++;
        }
        if (params.mllib_rf.enabled) {
            counter++;
        }
        if (params.mllib_naive_bayes.enabled) {
            counter++;
        }
        if (params.mllib_dt.enabled) {
            counter++;
        }
        if (params.mllib_gbt.enabled) {
            counter++;
        }
        return counter;
    }

    /**
     * Sums enabled entries across the values of the plugin_python map (keys are ignored), the
     * custom_python list and the custom_mllib list; all three must be non-null, and empty ones add
     * 0.
     */
    private static int countActiveCustomPredictionAlgorithm(PredictionModelingParams params) {
        int counter = 0;
        for (PredictionModelingParams.CustomPythonPluginParams algo : params.plugin_python.values()) {
            if (algo.enabled) {
                counter++;
            }
        }
        for (PredictionModelingParams.CustomPythonParams customPythonParams : params.custom_python) {
            if (customPythonParams.enabled) {
                counter++;
            }
        }
        for(PredictionModelingParams.MLLibCustomGridParams customMLLib : params.custom_mllib) {
            if (customMLLib.enabled) {
                counter++;
            }
        }
        return counter;
    }
}
