/*
 * Settings holder for a standalone model evaluation recipe: how the model and its training data
 * are described, the prediction type and target, prediction and weight columns, classes and
 * probability columns for classification, metrics and threshold, dataset sampling, drift options
 * and failure handling. Every field is public with a default, and the constructor limits both the
 * evaluated and the reference selection to 10000 records with seed 1337.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.MLSparkParams;
import com.daltetra.dip.analysis.model.core.StandaloneEvaluationCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.mec.AbstractModelEvaluation;
import com.daltetra.dip.mec.TabularModelEvaluation;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.ImageDriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StandaloneEvaluationRecipePayloadParams {
    public MLSparkParams sparkParams = new MLSparkParams();
    public String engineType;

    public List<SimpleKeyValue> labels = Lists.newArrayList();

    /**
     * Model and training data default to EXTERNAL; their details go in the free-form JSON objects
     * beside them.
     */
    public TabularModelEvaluation.ModelType modelType = TabularModelEvaluation.ModelType.EXTERNAL;
    public JsonObject modelParams = new JsonObject();

    public AbstractModelEvaluation.DataType trainDataType = AbstractModelEvaluation.DataType.EXTERNAL;
    public JsonObject trainDataParams = new JsonObject();
    public PredictionMLTask.PredictionType predictionType = PredictionMLTask.PredictionType.REGRESSION;
    public String targetVariable;
    public String predictionVariable;
    public String weightsVariable;
    // classification only:
    public boolean isProbaAware = true;
    public List<String> classes = Lists.newArrayList();
    public List<SimpleKeyValue> probas = Lists.newArrayList();

    public List<StandaloneEvaluationCustomEvaluationMetric> customEvaluationMetrics = Lists.newArrayList();
    /**
     * Starting threshold of 0.5, which autoOptimizeThreshold may ask to replace.
     */
    public double activeClassifierThreshold = 0.5;
    public boolean autoOptimizeThreshold;
    public MetricParams metricParams = new MetricParams();

    public StreamableDatasetSelection selection = StreamableDatasetSelection.full();
    public StreamableDatasetSelection referenceDatasetSelection = StreamableDatasetSelection.full();

    public List<FeaturePreprocessingParams> features = Lists.newArrayList();

    public String evaluationId;
    public String name;

    /**
     * Performance metric failures count as errors by default, while drift failures do not unless
     * treatDriftFailureAsError is set.
     */
    public boolean dontComputePerformance = false;
    public boolean treatDriftFailureAsError;
    public boolean treatPerfMetricsFailureAsError = true;
    public boolean treatDataDriftColumnHandling;

    public Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling = new HashMap<>();

    /**
     * Boxed Double defaulting to 0.95, so unlike the primitive fields it can be null.
     */
    public Double driftConfidenceLevel = 0.95;

    public boolean hasModel = true;

    public boolean limitSampling = true;

    public boolean hasTextDrift = false;
    /**
     * Text and image drift params start null and pair with the hasTextDrift and hasImageDrift
     * flags, both false by default.
     */
    public TextDriftParams textDriftParams;
    public boolean hasImageDrift = false;
    public ImageDriftParams imageDriftParams;

    public String emptyPredictionClass;

    public StandaloneEvaluationRecipePayloadParams() {
        // default sampling of the evaluated and reference datasets
        selection.maxRecords = 10000L;
        referenceDatasetSelection.maxRecords = 10000L;
        selection.seed = 1337L;
        referenceDatasetSelection.seed = 1337L;
    }
}
