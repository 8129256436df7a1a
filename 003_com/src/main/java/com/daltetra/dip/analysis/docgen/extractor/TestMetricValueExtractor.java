/*
 * Produces the formatted test value of a model's evaluation metric for a document. Tabular
 * prediction models read the value from a prediction snippet built from the model. Clustering
 * models read it from their stored performance metrics. Other model types get an IOException. The
 * metric's enum name then drives formatting: names starting with "NB_" get no decimals, MAPE is
 * shown as a percentage, null values and zero INERTIA or RMSLE values show as "-", and large
 * magnitudes switch to fewer decimals or to the ExtractToPrecision form.
 */
package com.daltetra.dip.analysis.docgen.extractor;

import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.ClusteringModelingParams;
import com.daltetra.dip.analysis.model.ModelDetailsBase;
import com.daltetra.dip.analysis.model.clustering.ClusteringModelDetails;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.TabularPredictionModelDetails;
import com.google.common.collect.ImmutableSet;
import com.jayway.jsonpath.DocumentContext;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class TestMetricValueExtractor implements ModelExtractor<String> {
    /**
     * Default precision (decimal number of digits) used when the metric is below 100.
     */
    private static final int DEFAULT_PRECISION = 3;
    /**
     * List of evaluation metrics that should be displayed in percentage
     */
    private static final Set<String> USE_PERCENTAGE_FOR_METRICS = ImmutableSet.of(
            MetricParams.EvaluationMetric.MAPE.name()
    );

    /**
     * List of metric values that should be ignored if they are equal to zero.
     */
    private static final Set<String> IGNORE_ZEROS_FOR_METRICS = ImmutableSet.of(
            ClusteringModelingParams.EvaluationMetric.INERTIA.name(),
            MetricParams.EvaluationMetric.RMSLE.name()
    );

    @Override
    public String extract(DocumentContext documentContext, ModelDetailsBase model) throws IOException {
        String metricName;
        Double value;

        if (model instanceof TabularPredictionModelDetails) {
            TabularPredictionModelDetails predictionModel = (TabularPredictionModelDetails) model;
            value = getMetricValueFromModel(predictionModel);
            metricName = predictionModel.modeling.metrics.evaluationMetric.name();
        } else if (model instanceof ClusteringModelDetails) {

            ClusteringModelDetails clusteringModel = (ClusteringModelDetails) model;
            value = getMetricValueFromModel(clusteringModel);
            metricName = clusteringModel.modeling.metrics.evaluationMetric.name();
        } else {
            throw new IOException(String.format(
                    "Extractor '%s' does not support model details of type '%s'",
                    this.getClass().getSimpleName(),
                    model.getClass().getSimpleName()));
        }

        // Count metrics get no decimals, so NB_CLUSTERS 4.0 prints "4". All other metrics start
        // from three decimals, which formatMetricValue may lower.
        int precision = metricName.startsWith("NB_") ? 0 : DEFAULT_PRECISION;
        return formatMetricValue(value, metricName, precision);
    }

    private static Double getMetricValueFromModel(TabularPredictionModelDetails model) {
        if (model instanceof ClassicalPredictionModelDetails) {
            ((ClassicalPredictionModelDetails) model).headTaskCMW = model.modeling.metrics.costMatrixWeights;
        }
        PredictionModelSnippetData snippetData = PredictionResultsReader.makeSnippet(model);

        // Only reached after the snippet is built. A null metric stops here with
        // IllegalStateException instead of reaching the switch.
        if (model.modeling.metrics.evaluationMetric == null) {
            throw new IllegalStateException("No evaluation metric");
        }

        switch (model.modeling.metrics.evaluationMetric) {
            case ACCURACY:
                return snippetData.accuracy;
            case RECALL:
                return snippetData.recall;
            case PRECISION:
                return snippetData.precision;
            case F1:
                return snippetData.f1;
            case COST_MATRIX:
                return snippetData.costMatrixGain;
            case CUMULATIVE_LIFT:
                return snippetData.lift;
            case LOG_LOSS:
                return snippetData.logLoss;
            case ROC_AUC:
                return snippetData.auc;
            case AVERAGE_PRECISION:
                return snippetData.averagePrecision;
            case EVS:
                return snippetData.evs;
            case MAPE:
                return snippetData.mape;
            case MAE:
                return snippetData.mae;
            case MSE:
                return snippetData.mse;
            case RMSE:
                return snippetData.rmse;
            case RMSLE:
                return snippetData.rmsle;
            case R2:
                return snippetData.r2;
            case MASE:
                return snippetData.mase;
            case MEAN_ABSOLUTE_QUANTILE_LOSS:
                return snippetData.meanAbsoluteQuantileLoss;
            case MEAN_WEIGHTED_QUANTILE_LOSS:
                return snippetData.meanWeightedQuantileLoss;
            case MSIS:
                return snippetData.msis;
            case ND:
                return snippetData.nd;
            case SMAPE:
                return snippetData.smape;
            case CUSTOM:
                return snippetData.customScore;
            default:
                // Metrics with no matching snippet field end extraction with
                // IllegalStateException.
                throw new IllegalStateException("Unknown metric");
        }
    }
    private static Double getMetricValueFromModel(ClusteringModelDetails model) {
        switch (model.modeling.metrics.evaluationMetric) {
            case SILHOUETTE:
                return model.perf.metrics.silhouette;
            case INERTIA:
                return model.perf.metrics.inertia;
            case NB_CLUSTERS:
                return model.perf.metrics.nbClusters;
            default:
                // Other clustering metrics, such as CUSTOM, yield null, which formatMetricValue
                // shows as "-".
                return null;
        }
    }

    private static String formatMetricValue(Double metricValue, String metricName, int precision) {
        // The && binds tighter than ||, so zero is blanked only for INERTIA and RMSLE, while null
        // is blanked for every metric.
        if (metricValue == null || IGNORE_ZEROS_FOR_METRICS.contains(metricName) && metricValue == 0) {
            return "-";
        }

        boolean percent = USE_PERCENTAGE_FOR_METRICS.contains(metricName);
        String percentSymbol = "";
        if (percent) {
            percentSymbol = "%";
            metricValue = metricValue * 100;
            // Scaling by 100 uses up two decimal digits, with at least one kept. The default 3
            // becomes 1, so a MAPE of 0.1234 prints "12.3%".
            precision = Math.max(1, precision - 2);
        }

        double abs = Math.abs(metricValue);
        boolean exp = false;
        // Values of 10000 or more use the precision form, except percentages, which fall to the
        // next branch. From 100 upward, fixed output drops all decimals: 250.4 prints "250", and a
        // MAPE of 150 prints "15000%".
        if (abs >= 10000 && !percent) {
            exp = true;
        } else if (abs >= 100) {
            precision = 0;
            exp = false;
        }

        String formatted = exp ?
                toPrecision(metricValue, precision) : toFixed(metricValue, precision);

        return formatted + percentSymbol;
    }

    public static String toFixed(double value, int precision) {
        // The pattern has a zero for each decimal, so precision 3 gives "0.000"; 1.23456 prints
        // "1.235" and 0.5 prints "0.500". DecimalFormat rounds half-even and uses the default
        // locale's decimal separator.
        String format = (precision == 0) ? "0" : ("0." + StringUtils.repeat('0', precision));
        return new DecimalFormat(format).format(value);
    }

    private static String toPrecision(double value, int precision) {
        return ExtractToPrecision.toPrecision(value, precision);
    }
}
