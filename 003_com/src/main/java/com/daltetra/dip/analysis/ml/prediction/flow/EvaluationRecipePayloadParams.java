/*
 * Holds the settings of an evaluation recipe as public fields with defaults, filled when a JSON
 * payload is parsed into this class. Callers read the fields directly: which metrics and extra
 * output columns to produce, which saved model version to score, the dataset selection, and
 * options for forecast, drift and assertion checks. Static tables give the standard metric names
 * for each prediction type. The model version is resolved by combining modelVersionId with a
 * SavedModel to build the FullModelId of the model to evaluate.
 */
package com.daltetra.dip.analysis.ml.prediction.flow;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.model.core.EvaluationCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.core.GpuConfig;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.datasets.StreamableDatasetSelection;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.ImageDriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluationRecipePayloadParams extends TabularPredictionScoringRecipePayloadParams {
	public List<String> metrics; // perf metrics
	public List<String> outputs;

    /**
     * Stays private behind a getter and setter. The getter returns the stored list itself, so
     * changes made by a caller change these params, and the setter stores the given reference as
     * is.
     */
    private List<String> customMetrics = new ArrayList<>();
    private List<String> possibleCustomMetrics = new ArrayList<>();

	public String modelVersionId = ""; // empty means use the active version of the saved model

	public StreamableDatasetSelection selection = StreamableDatasetSelection.evaluationDefaults();

    public List<SimpleKeyValue> labels = Lists.newArrayList();

	public String evaluationId;

	public int maxNbForecastHorizons = 0;
	public Integer maxNbForecastTimeSteps;

	public boolean computePerTimeseriesMetrics = false;
	public boolean computePerTargetMetrics = false;
    public String name;

	public boolean dontComputePerformance = false;
	public boolean skipScoring = false;
	public boolean computeAssertions;
	public boolean treatDriftFailureAsError;
	public boolean treatPerfMetricsFailureAsError = true;

	/**
	 * Both default to CLASSIC; the detected type is kept apart from the requested one so the two
	 * can differ.
	 */
	public EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetTypeDetected = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;
	public EvaluationDatasetHelper.EvaluationDatasetType evaluationDatasetType = EvaluationDatasetHelper.EvaluationDatasetType.CLASSIC;

	public boolean filterApiLogsOnSmvId;
	public String evaluatedDeploymentId;

    public boolean treatDataDriftColumnHandling;
	public Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling = new HashMap<>();

    public Double driftConfidenceLevel = 0.95;
    public boolean limitSampling = true;
    public boolean hasTextDrift = false;
    public TextDriftParams textDriftParams;

    public boolean hasImageDrift = false;
    public ImageDriftParams imageDriftParams;

	public EvaluationRecipePayloadParams() {
	}

	/**
	 * Sets the inherited gpuConfig; the field initializers above have already run, so every other
	 * default is kept.
	 */
	public EvaluationRecipePayloadParams(GpuConfig gpuConfig) {
		this();
		this.gpuConfig = gpuConfig;
	}

	public List<String> getCustomMetrics() {
		return this.customMetrics;
	}

	public void setCustomMetrics(List<String> customMetrics) {
		this.customMetrics = customMetrics;
	}

	public List<String> getPossibleCustomMetrics() {
		return this.possibleCustomMetrics;
	}

	public void setPossibleCustomMetrics(List<String> possibleCustomMetrics) {
		this.possibleCustomMetrics = possibleCustomMetrics;
	}

	public List<EvaluationCustomEvaluationMetric> customEvaluationMetrics = Lists.newArrayList();

	/**
	 * Single-target regression includes customScore, but the multi-target list below does not.
	 */
	protected static final List<String> REGRESSION_METRICS = Arrays.asList("evs", "mae", "mse", "mape", "rmse", "rmsle", "r2",
			"pearson", "customScore");

	protected static final List<String> MULTI_TARGET_REGRESSION_METRICS = Arrays.asList("evs", "mae", "mse", "mape", "rmse", "rmsle",
			"r2", "pearson");

	protected static final List<String> BINARY_METRICS = Arrays.asList("precision", "recall", "auc", "averagePrecision", "f1",
			"accuracy", "mcc", "hammingLoss", "logLoss", "lift", "calibrationLoss", "customScore", "costMatrixGain");

	protected static final List<String> MULTICLASS_METRICS = Arrays.asList("mrocAUC", "averagePrecision", "recall", "precision",
			"accuracy", "logLoss", "hammingLoss", "mcalibrationLoss", "customScore");

	protected static final List<String> TIMESERIES_METRICS = Arrays.asList("mase", "mape", "smape", "mae", "meanAbsoluteQuantileLoss",
			"meanWeightedQuantileLoss", "mse", "rmse", "msis", "nd");

	protected static final List<String> DEFAULT_REGRESSION_OUTPUTS = Arrays.asList("error", "error_decile", "abs_error_decile",
			"relative_error");
	/**
	 * The regression and classification outputs match the column names that
	 * EvaluationRecipeSchemaComputer checks when it extends the main output schema.
	 */
	protected static final List<String> DEFAULT_CLASSIFICATION_OUTPUTS = Arrays.asList("prediction_correct");

	protected static final List<String> CAUSAL_PREDICTION_METRICS = Arrays.asList("auuc", "qini", "netUplift", "propensityAuc",
			"propensityLogLoss", "propensityCalibrationLoss");

	protected static final List<String> DEFAULT_CAUSAL_PREDICTION_OUTPUT = Arrays.asList("predicted_effect");

	/**
	 * Map.of makes this table unmodifiable. It has six entries, and both causal types share one
	 * list. MULTI_TARGET_REGRESSION has no entry, so a lookup for that type returns null.
	 */
	private static final Map<PredictionMLTask.PredictionType, List<String>> metricsByPredictionType = Map.of(
			PredictionMLTask.PredictionType.BINARY_CLASSIFICATION, BINARY_METRICS,
			PredictionMLTask.PredictionType.REGRESSION, REGRESSION_METRICS,
			PredictionMLTask.PredictionType.MULTICLASS, MULTICLASS_METRICS,
			PredictionMLTask.PredictionType.TIMESERIES_FORECAST, TIMESERIES_METRICS,
			PredictionMLTask.PredictionType.CAUSAL_BINARY_CLASSIFICATION, CAUSAL_PREDICTION_METRICS,
			PredictionMLTask.PredictionType.CAUSAL_REGRESSION, CAUSAL_PREDICTION_METRICS
	);

	/**
	 * Hands out the shared static map; since it comes from Map.of, callers cannot add or remove
	 * entries.
	 */
	public static Map<PredictionMLTask.PredictionType, List<String>> getMetricsByPredictionType() {
		return metricsByPredictionType;
	}

	/**
	 * modelVersionId must not be null here, because calling equals on a null reference throws
	 * NullPointerException.
	 */
	public boolean usesActiveModelVersion() {
		return modelVersionId.equals("");
	}

	/**
	 * The project key and id always come from the saved model; only the version part differs. For
	 * example, with modelVersionId "" and activeVersion "v3", the result points at v3, whatever
	 * version the model was trained with.
	 */
	public FullModelId getInputModelFMI(SavedModel savedModel) {
		if (usesActiveModelVersion()) {
			// We take the active version id, and not the version id used during training.
			return new FullModelId(savedModel.projectKey, savedModel.id, savedModel.activeVersion);
		} else {
			return new FullModelId(savedModel.projectKey, savedModel.id, modelVersionId);
		}
	}
}
