/*
 * Defines the serialized shape of a prediction reply: a list of per-row result items, a timing
 * breakdown and an API context. Every item carries shared fields, namely the ignored flag and
 * reason, enriched data, custom keys, explanations and override info. Subclasses add the
 * prediction payload for each kind of task, from regression and classification to forecasting,
 * causal and arbitrary JSON results.
 */
package com.daltetra.lambda.model.api;

import com.daltetra.dip.analysis.model.prediction.DeepHubColumnFormat;
import com.daltetra.scoring.pipelines.OverrideInfo;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PredictionResponse {
    public List<PredictionResponseItem> results = new ArrayList<>();

    public static class PredictionResponseTiming {
        public long preProcessing;
        public long wait;
        public long enrich;
        public long preparation;
        public long prediction;
        /**
         * Boxed fields such as this one can stay null, while the primitive ones default to 0, so
         * these can be left unset.
         */
        public Long predictionPredict;
        public Long predictionExplain;
        public long postProcessing; 
        public Long functionInternal;
    }
    public PredictionResponseTiming timing = new PredictionResponseTiming();
    
    public ResponseElements.Context apiContext;


    /**
     * Gives the cause when an item's ignored flag is set.
     */
    public enum IgnoreReason {
        IGNORED_BY_SCRIPT,
        IGNORED_BY_MODEL,
        MISSING_LOOKUP_KEY,
        NO_LOOKUP_MATCH,
        MULTIPLE_LOOKUP_MATCHES,
        PREDICTION_DECLINED,
    }

    public static class PredictionResponseItem {
        public boolean ignored;
        public IgnoreReason ignoreReason;
        public JsonObject postEnrich;
        public Map<String, Object> customKeys;
        public Map<String, Double> explanations;
        /**
         * Starts as an empty object so callers can add entries without a null check; being
         * transient, Gson's default serialization leaves it out of the reply.
         */
        public transient JsonObject additionalAuditElements = new JsonObject();
        public OverrideInfo override;
    }

    public static class RegressionResponseItem extends PredictionResponseItem{
        public double prediction;
        /**
         * Both bounds are boxed and stay null when no interval is given.
         */
        public Double predictionIntervalLower;
        public Double predictionIntervalUpper;
    }

    public static class MultiTargetRegressionResponseItem extends PredictionResponseItem {
        public Map<String, Double> predictions;
    }

    public static class ClassificationResponseItem extends PredictionResponseItem{
        public String prediction;
        /**
         * Boxed, so it can be null when no percentile is set.
         */
        public Short probaPercentile;
        public Map<String, Double> probas;
        public Map<String, String> conditionals;
    }

    public static class ClusteringResponseItem extends PredictionResponseItem{
        public String cluster;
        public Double anomaly_score;
    }

    public static class ObjectDetectionResponseItem extends PredictionResponseItem{
        public List<DeepHubColumnFormat.ObjectDetectionPredictedItem> prediction;
    }

    public static class TimeseriesForecastingResponseItem extends PredictionResponseItem{
        public String time;
        public JsonObject timeseriesIdentifier;
        public String partitionId;

        public double forecast;
        public double[] quantiles;
        public double[] quantilesValues;
    }

    public static class CausalPredictionResponseItem extends PredictionResponseItem{
        public Double predictedEffect;
        public Double propensity;

        public Map<String, Double> predictedEffects;
        public String predictedBestTreatment;
        public Map<String, Double> propensities;
    }

    /**
     * These three arbitrary variants hold the prediction as a Gson primitive, object or array,
     * chosen by the payload's shape.
     */
    public static class ArbitraryPrimitiveResponseItem extends PredictionResponseItem {
        public JsonPrimitive prediction;
    }

    public static class ArbitraryObjectResponseItem extends PredictionResponseItem {
        public JsonObject prediction;
    }

    public static class ArbitraryArrayResponseItem extends PredictionResponseItem {
        public JsonArray prediction;
    }
}
