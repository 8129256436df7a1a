package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.EvaluationMetrics;
import com.daltetra.dip.analysis.model.core.CustomMetricResult;

import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

// In TRAIN FLOW, metrics defined here are computed from sklearn metrics, no other metric must be added to this object
public class PredictionModelPerformanceMetrics implements EvaluationMetrics {
    /**
     * Null when no sample weights are used.
     */
    public String sampleWeightsVariable; // optional
    // Binary classification metrics
    public MetricParams.ClassAveragingMethod classAveragingMethod;
    /**
     * Each metric has a matching std field. All of them are boxed Doubles, so a metric that does
     * not apply to the prediction type stays null rather than 0.
     */
    public Double accuracy, accuracystd; // also used for multiclass
    public Double precision, precisionstd;
    public Double recall, recallstd;
    public Double f1, f1std; // also used for multiclass
    public Double auc, aucstd;
    public Double logLoss, logLossstd; // also used for multiclass
    public Double calibrationLoss, calibrationLossstd;
    public Double lift, liftstd;
    public Double averagePrecision, averagePrecisionstd; // also used for multiclass
    public Double liftPoint, costMatrixGain, costMatrixGainstd;

    // Regression and forecasting metrics
    public Double r2, r2std;
    public Double evs, evsstd;
    public Double mape, mapestd;
    public Double mae, maestd;
    public Double mse, msestd;
    public Double rmse, rmsestd;
    public Double rmsle, rmslestd;
    public Double pearson, pearsonstd;

    // Multi target metrics
    public Map<String, Map<String, Double>> perTargetMetrics = new HashMap<>(); // target -> ("mape" -> ..., "accuracy" -> ...)

    // Detection metrics
    public Double averagePrecisionIOU50, averagePrecisionIOU75, averagePrecisionAllIOU;
    // Forecasting metrics
    public Double mase, masestd;
    public Double meanAbsoluteQuantileLoss, meanAbsoluteQuantileLossstd;
    public Double meanWeightedQuantileLoss, meanWeightedQuantileLossstd;
    public Double msis, msisstd;
    public Double nd, ndstd;
    public Double smape, smapestd;
    // Causal metrics
    public MetricParams.CausalWeighting causalWeighting; // optional
    public Double auuc, auucstd;
    public Double qini, qinistd;
    public Double netUplift, netUpliftstd;
    // Uplift results
    public Double netUpliftPoint;
    /**
     * Null when no assertions were evaluated.
     */
    public PredictionModelPerf.AssertionsMetrics assertionsMetrics; // optional
    // Custom metrics
    public Double customScore, customScorestd; // optional
    public CustomMetricResult[] customMetricsResults; // optional
    // Drift metrics
    public Double dataDrift;
    public Double dataDriftPValue;
    public Double dataDriftDeviation;
    public Double minKs; // min value of KS across features
    public Double minChiSquare; // min value of ChiSquare across features
    public Double maxPsi; // max value of PSI across features
    /**
     * The per-feature drift maps start empty, so callers can add to them without a null check
     * after construction.
     */
    public Map<String, Double> ksPerFeature = new HashMap<>();
    public Map<String, Double> psiPerFeature = new HashMap<>();
    public Map<String, Double> chiSquarePerFeature = new HashMap<>();
    // Worst-case metrics (classic and forecast)
    public Double worstMase, worstMape, worstSmape, worstMse, worstMsis, worstMae;
    // Prediction drift metrics
    public Double predictionDrift_KS;
    public Double predictionDrift_PSI;
    public Double predictionDrift_ChiSquare;
    // Image drift metrics
    public @Nullable Map<String, Double> euclidianDistancePerFeature = new HashMap<>();
    public @Nullable Map<String, Double> cosineSimilarityPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> classifierGiniPerFeature = new HashMap<>();
    // Image stats statistics
    public @Nullable Map<String, Double> meanRedPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> meanGreenPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> meanBluePerFeature = new HashMap<>();
    public @Nullable Map<String, Double> meanSaturationPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> rmsContrastPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> laplacianVarPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> tenengradPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> entropyPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> edgeDensityPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> areaPerFeature = new HashMap<>();
    public @Nullable Map<String, Double> aspectRatioPerFeature = new HashMap<>();
}
