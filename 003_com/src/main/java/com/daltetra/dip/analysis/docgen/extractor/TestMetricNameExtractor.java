/*
 * Produces the display name of a model's evaluation metric for a document. It handles classical
 * prediction, time series forecasting and clustering models, and throws IOException for any other
 * model type. Classical prediction names get a "Weighted " prefix when sample weights are in use.
 * The label itself comes from one of two formatMetricName overloads: one for prediction metric
 * parameters and one for clustering ones.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.WeightParams;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;

public class TestMetricNameExtractor implements ModelExtractor<String> {

    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException
    {
        if(model instanceof ClassicalPredictionModelDetails) {
            ClassicalPredictionModelDetails predictionModel = (ClassicalPredictionModelDetails)model;
            // For example, F1 with CLASS_AND_SAMPLE_WEIGHT gives "Weighted F1 Score". Time series
            // and clustering names never get the prefix.
            return (areMetricsWeighted(predictionModel) ? "Weighted" + " " : "") + formatMetricName(predictionModel.modeling.metrics);
        }
        else if(model instanceof TimeseriesForecastingModelDetails) {
            TimeseriesForecastingModelDetails predictionModel = (TimeseriesForecastingModelDetails)model;
            return formatMetricName(predictionModel.modeling.metrics);
        }
        else if(model instanceof ClusteringModelDetails) {
            ClusteringModelDetails predictionModel = (ClusteringModelDetails)model;
            return formatMetricName(predictionModel.modeling.metrics);
        }

        throw new IOException(String.format("Extractor '%s' does not support model details of type '%s'",
                this.getClass().getSimpleName(),
                model.getClass().getSimpleName()));
    }

    private static boolean areMetricsWeighted(ClassicalPredictionModelDetails model) {
        // Missing core params or weight settings count as unweighted. Only the two methods
        // involving sample weights turn the prefix on, so other weight methods leave it off.
        if(model.coreParams == null || model.coreParams.weight == null) {
            return false;
        }
        return model.coreParams.weight.weightMethod == WeightParams.WeightMethod.SAMPLE_WEIGHT
                || model.coreParams.weight.weightMethod == WeightParams.WeightMethod.CLASS_AND_SAMPLE_WEIGHT;
    }

    private static String formatMetricName(ClusteringModelingParams.MetricParams metrics) {
        switch(metrics.evaluationMetric) {
            case SILHOUETTE:
                return "Silhouette";
            case INERTIA:
                return "Inertia";
            case NB_CLUSTERS:
                return "Clusters";
            case CUSTOM:
                return "Custom score";
            default:
                // Clustering metrics without a label here fall back to their enum constant name.
                return metrics.evaluationMetric != null ? metrics.evaluationMetric.name() : "null";
        }
    }
    private static String formatMetricName(MetricParams metrics) {
        // Checked before the switch, because switching on a null enum throws NullPointerException.
        // A null metric is shown as "null".
        if (metrics.evaluationMetric == null) {
            return "null";
        }

        switch(metrics.evaluationMetric) {
            case PRECISION:
                return "Precision";
            case RECALL:
                return "Recall";
            case F1:
                return "F1 Score";
            case ACCURACY:
                return "Accuracy";
            case EVS:
                return "EVS";
            case MAPE:
                return "MAPE";
            case MAE:
                return "MAE";
            case MSE:
                return "MSE";
            case RMSE:
                return "RMSE";
            case RMSLE:
                return "RMSLE";
            case R2:
                return "R2 Score";
            case COST_MATRIX:
                return "Cost Matrix Gain";
            case LOG_LOSS:
                return "Log Loss";
            case ROC_AUC:
                return "ROC AUC";
            case MASE:
                return "MASE";
            case MEAN_ABSOLUTE_QUANTILE_LOSS:
                return "Mean absolute quantile loss";
            case MEAN_WEIGHTED_QUANTILE_LOSS:
                return "Mean weighted quantile loss";
            case MSIS:
                return "MSIS";
            case ND:
                return "ND";
            case SMAPE:
                return "SMAPE";
            case CUSTOM:
                return "Custom score";
            case CUMULATIVE_LIFT:
                // The lift point is a fraction shown as a rounded percent, so 0.125 gives "Lift at
                // 13%". A NaN or infinite lift point gives plain "Lift".
                return isNumeric(metrics.liftPoint) ? "Lift at " + Math.round(metrics.liftPoint * 100) + "%" : "Lift";

            default:
                // Prediction metrics without a label here, such as AVERAGE_PRECISION, are shown by
                // their enum constant name.
                return metrics.evaluationMetric.name();
        }
    }

    /**
     * True only for finite values, excluding NaN and both infinities.
     */
    private static boolean isNumeric(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }
}
