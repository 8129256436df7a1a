/*
 * Defines a task that predicts one target column, with four variants: classical, deep hub image,
 * causal and timeseries forecasting. Each variant declares which prediction types and guess
 * policies it accepts, and which guesser analyses a table for it. Each variant also copies its
 * settings into its own resolved core params object through buildResolvedCoreParams, which
 * receives the project key. The classical, causal and timeseries variants set their default guess
 * policy in an instance initializer. All four write targetVariable into the resolved params.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.ml.prediction.guess.CausalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.ClassicalPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.DeepHubPredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuessPolicy;
import com.daltetra.dip.analysis.ml.prediction.guess.PredictionGuesser;
import com.daltetra.dip.analysis.ml.prediction.guess.TimeseriesForecastingGuesser;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.TrainExecutionParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.prediction.overrides.MLOverridesParams;
import com.daltetra.dip.analysis.model.preprocessing.CausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.ClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.PredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.datalayer.memimpl.MemTable;
import com.daltetra.j2ts.annotations.UIModel;

import java.io.IOException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;

import org.jspecify.annotations.Nullable;

/**
 * Base for the variants below; it adds only the one target column to what PredictionMLTask already
 * holds.
 */
public abstract class SingleTargetPredictionMLTask  extends PredictionMLTask {

	/**
	 * The single target column. targetsToString returns it as is, and every
	 * buildResolvedCoreParams below copies it into target_variable.
	 */
	public String targetVariable;

	@Override
	public String targetsToString() {
		return targetVariable;
	}

	/**
	 * Classical tabular task for binary, multiclass and regression targets. The current guess
	 * policy picks its guesser, and it is the only variant here that carries weight, time
	 * ordering, calibration, uncertainty, assertions and overrides.
	 */
	public static class ClassicalPredictionMLTask extends TabularPredictionMLTask {

		{
			guessPolicy = PredictionGuessPolicy.DEFAULT;
		}

		/**
		 * These setting objects start non-null. preprocessing has no default and stays null until
		 * it is assigned.
		 */
		public WeightParams weight = new WeightParams();
		public TimeOrderingParams time = new TimeOrderingParams();

		public CalibrationParams calibration = new CalibrationParams();

		public ClassicalPredictionPreprocessingParams preprocessing;

		public MLAssertionsParams assertionsParams = new MLAssertionsParams();
		public MLOverridesParams overridesParams = new MLOverridesParams();

		public UncertaintyParams uncertainty = new UncertaintyParams();

		@Override
		public ClassicalPredictionPreprocessingParams getPreprocessingParams() {
			return preprocessing;
		}

		@Override
		protected EnumSet<PredictionGuessPolicy> getSupportedGuessPolicies() {
			return EnumSet.of(
					PredictionGuessPolicy.DEFAULT,
					PredictionGuessPolicy.INTERPRETABLE,
					PredictionGuessPolicy.PERFORMANCE,
					PredictionGuessPolicy.ALGORITHMS,
					PredictionGuessPolicy.DEEP,
					PredictionGuessPolicy.CUSTOM,
					PredictionGuessPolicy.SIMPLE_FORMULA,
					PredictionGuessPolicy.DECISION_TREE,
					PredictionGuessPolicy.EXPLANATORY);
		}

		@Override
		protected EnumSet<PredictionType> getSupportedPredictionTypes() {
			return EnumSet.of(
					PredictionType.BINARY_CLASSIFICATION,
					PredictionType.MULTICLASS,
					PredictionType.REGRESSION);
		}

		@Override
		public PredictionGuesser<ClassicalPredictionMLTask> getGuesser(final MemTable table) {
			// Delegates to the current policy's metadata. The cast throws ClassCastException if
			// that policy yields a guesser that is not a ClassicalPredictionGuesser.
			return (ClassicalPredictionGuesser) guessPolicy.meta.getGuesser(this, table);
		}

		@Override
		public Optional<MLAssertionsParams> getAssertionsParams() {
			// ofNullable turns a null assertionsParams into an empty Optional, so callers never
			// receive null here.
			return Optional.ofNullable(assertionsParams);
		}
		
		@Override
		public Optional<MLOverridesParams> getOverridesParams() {
			return Optional.ofNullable(overridesParams);
		}

		/**
		 * May be null; it reaches the resolved params only when isManagedFolderUsed() is true.
		 */
		@Nullable public String managedFolderSmartId;

		@Override
		public ResolvedClassicalPredictionCoreParams buildResolvedCoreParams(String projectKey) throws IOException {
			// The setting objects are assigned by reference, not copied, so the resolved params
			// and this task share the same weight, time, calibration and uncertainty instances.
			ResolvedClassicalPredictionCoreParams rpcp = new ResolvedClassicalPredictionCoreParams();
			rpcp.prediction_type = predictionType;
			rpcp.target_variable = targetVariable;
			rpcp.weight = weight;
			rpcp.time = time;
			rpcp.calibration = calibration;
			rpcp.partitionedModel = partitionedModel;
			rpcp.backendType = backendType;
			rpcp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
			rpcp.diagnosticsSettings = diagnosticsSettings;
			// When no managed folder is in use, the resolved params get null even if an id is
			// stored on the task.
			rpcp.managedFolderSmartId = isManagedFolderUsed() ? managedFolderSmartId : null;
			rpcp.uncertainty = uncertainty;
			return rpcp;
		}

	}

	/**
	 * Image task for object detection or image classification. It extends this class directly,
	 * reports itself as never partitioned and offers no assertions.
	 */
	@UIModel
	public static class DeepHubPredictionMLTask extends SingleTargetPredictionMLTask {
		public PredictionPreprocessingParams preprocessing;
		public DeepHubPreTrainModelingParams modeling;
		/**
		 * Name of the column holding image paths, passed unchanged into the resolved params.
		 */
		public String pathColumn;
		public String managedFolderSmartId;
		@Override
		public PredictionPreprocessingParams getPreprocessingParams() {
			return preprocessing;
		}
		@Override
		public ResolvedDeepHubPredictionCoreParams buildResolvedCoreParams(String projectKey) throws IOException {
			ResolvedDeepHubPredictionCoreParams pcp = new ResolvedDeepHubPredictionCoreParams();
			pcp.prediction_type = predictionType;
			pcp.target_variable = targetVariable;
			pcp.backendType = backendType;
			pcp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
			pcp.diagnosticsSettings = diagnosticsSettings;
			// Unlike the classical variant, the folder id is forwarded with no isManagedFolderUsed
			// check.
			pcp.managedFolderSmartId = this.managedFolderSmartId;
			pcp.pathColumn = this.pathColumn;
			return pcp;
		}
		/**
		 * Always false. getPartitionedModel below also returns empty, so partitioning never
		 * applies to this variant.
		 */
		@Override
		public boolean isPartitioned() {
			return false;
		}
		@Override
		protected EnumSet<PredictionType> getSupportedPredictionTypes() {
			return EnumSet.of(
					PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION,
					PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION);
		}
		@Override
		public DeepHubPredictionGuesser getGuesser(final MemTable table) {
			return new DeepHubPredictionGuesser(this, table);
		}
		@Override
		public Optional<MLAssertionsParams> getAssertionsParams() {
			return Optional.empty();
		}
		@Override
		public Optional<PartitionedModelParams> getPartitionedModel() {
			return Optional.empty();
		}
	}

	/**
	 * Causal task that predicts an outcome under a treatment column, for binary or regression
	 * outcomes. CAUSAL_PREDICTION is the only guess policy it accepts.
	 */
	public static class CausalPredictionMLTask extends TabularPredictionMLTask {

		{
			guessPolicy = PredictionGuessPolicy.CAUSAL_PREDICTION;
		}

		public String positiveClass;

		public String treatmentVariable;
		public String controlValue;
		/**
		 * Starts as an empty mutable list, so callers can add treatment values without a null
		 * check.
		 */
		public List<String> treatmentValues = new ArrayList<>();
		public boolean enableMultiTreatment;

		public CausalPredictionPreprocessingParams preprocessing;

		@Override
		public CausalPredictionPreprocessingParams getPreprocessingParams() {
			return preprocessing;
		}

		@Override
		protected EnumSet<PredictionType> getSupportedPredictionTypes() {
			return EnumSet.of(PredictionType.CAUSAL_BINARY_CLASSIFICATION, PredictionType.CAUSAL_REGRESSION);
		}

		@Override
		protected EnumSet<PredictionGuessPolicy> getSupportedGuessPolicies() {
			return EnumSet.of(PredictionGuessPolicy.CAUSAL_PREDICTION);
		}

		@Override
		public ResolvedCausalPredictionCoreParams buildResolvedCoreParams(String projectKey) throws IOException {
			ResolvedCausalPredictionCoreParams rpcp = new ResolvedCausalPredictionCoreParams();
			rpcp.prediction_type = predictionType;
			rpcp.target_variable = targetVariable;
			rpcp.positive_class = positiveClass;
			rpcp.treatment_variable = treatmentVariable;
			rpcp.control_value = controlValue;
			rpcp.treatment_values = treatmentValues;
			rpcp.enable_multi_treatment = enableMultiTreatment;
			// The backend is fixed to PY_MEMORY whatever backendType holds on the task, and
			// partitionedModel is not passed on.
			rpcp.backendType = MLTask.BackendType.PY_MEMORY;
			rpcp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
			rpcp.diagnosticsSettings = diagnosticsSettings;
			return rpcp;
		}

		@Override
		public CausalPredictionGuesser getGuesser(final MemTable table) {
			return new CausalPredictionGuesser(this, table);
		}

		@Override
		public Optional<MLAssertionsParams> getAssertionsParams() {
			return Optional.empty();
		}
	}


	/**
	 * Forecasting task over one or more timeseries, keyed by a time column and optional identifier
	 * columns. The three TIMESERIES_* policies are the only ones it accepts, and the active one
	 * picks the guesser.
	 */
	public static class TimeseriesForecastingMLTask extends TabularPredictionMLTask {
		
		{
			guessPolicy = PredictionGuessPolicy.TIMESERIES_DEFAULT;
		}

		public TimeseriesForecastingPreprocessingParams preprocessing;
		public String timeVariable;
		public TimestepParams timestepParams = new TimestepParams();
		public long predictionLength;
		public List<String> timeseriesIdentifiers = new ArrayList<>();
		/**
		 * By default, forecasts the nine quantiles from 0.1 to 0.9 in steps of 0.1. Arrays.asList
		 * gives a fixed-size list: set works, but add or remove throws
		 * UnsupportedOperationException.
		 */
		public List<Double> quantilesToForecast = Arrays.asList(0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9);
		public boolean customTrainTestSplit = false;

		/**
		 * One user-defined fold, with train and test bounds held as strings.
		 */
		public static class FoldInterval {
			public List<String> train;
			public List<String> test;
		}

		/**
		 * Empty and fixed-size by default. Assign a new list before adding intervals, or add
		 * throws UnsupportedOperationException.
		 */
		public List<FoldInterval> customTrainTestIntervals = Arrays.asList();
		
		public static class TimeseriesEvaluationParams {
			/**
			 * Default evaluation uses no gap between train and test and a test size of 10.
			 */
			public long gapSize = 0;
			public long testSize = 10;
		}
		public TimeseriesEvaluationParams evaluationParams = new TimeseriesEvaluationParams();
		
		public boolean skipTooShortTimeseriesForTraining = false;

		/**
		 * Returns a new formatter on every call, for timestamps with millisecond precision in the
		 * pattern year-month-day hour:minute:second.millis.
		 */
		public static DateTimeFormatter getDateTimeFormatter() {
			return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
		}

		@Override
		public TimeseriesForecastingPreprocessingParams getPreprocessingParams() {
			return preprocessing;
		}

		@Override
		protected EnumSet<PredictionType> getSupportedPredictionTypes() {
			return EnumSet.of(PredictionType.TIMESERIES_FORECAST);
		}
		@Override
		protected EnumSet<PredictionGuessPolicy> getSupportedGuessPolicies() {
			return EnumSet.of(
					PredictionGuessPolicy.TIMESERIES_DEFAULT,
					PredictionGuessPolicy.TIMESERIES_STATISTICAL,
					PredictionGuessPolicy.TIMESERIES_DEEP_LEARNING);
		}

		@Override
		public PredictionGuesser<TimeseriesForecastingMLTask> getGuesser(final MemTable table) {
			// Same policy-driven lookup as the classical task. The cast fails if the policy's
			// guesser is not a TimeseriesForecastingGuesser.
			return (TimeseriesForecastingGuesser) guessPolicy.meta.getGuesser(this, table);
		}

		@Override
		public Optional<MLAssertionsParams> getAssertionsParams() {
			return Optional.empty();
		}

		@Override
		public ResolvedTimeseriesForecastingCoreParams buildResolvedCoreParams(String projectKey)
				throws IOException {
			// Lists and nested settings are assigned by reference, so the resolved params share
			// them with this task.
			ResolvedTimeseriesForecastingCoreParams rtfcp = new ResolvedTimeseriesForecastingCoreParams();
			rtfcp.prediction_type = predictionType;
			rtfcp.target_variable = targetVariable;
			rtfcp.timeVariable = timeVariable;
			rtfcp.timeseriesIdentifiers = timeseriesIdentifiers;
			rtfcp.timestepParams = timestepParams;
			rtfcp.predictionLength = predictionLength;
			rtfcp.quantilesToForecast = quantilesToForecast;
			rtfcp.customTrainTestSplit = customTrainTestSplit;
			rtfcp.customTrainTestIntervals = customTrainTestIntervals;
			rtfcp.evaluationParams = evaluationParams;
			rtfcp.skipTooShortTimeseriesForTraining = skipTooShortTimeseriesForTraining;
			rtfcp.partitionedModel = partitionedModel;
			rtfcp.backendType = backendType;
			rtfcp.executionParams = TrainExecutionParams.fromMLTask(this, projectKey);
			rtfcp.diagnosticsSettings = diagnosticsSettings;
			return rtfcp;
		}

	}

}
