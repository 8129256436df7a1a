package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.MLTaskLoc;
import com.daltetra.dip.analysis.ml.shared.FeatureGuessUtils;
import com.daltetra.dip.analysis.model.core.AnalysisCoreParams;
import com.daltetra.dip.analysis.model.core.BaseCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.PreTrainStatus;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.PredictionModelingParams;
import com.daltetra.dip.analysis.model.prediction.PredictionParameterChecks;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask;
import com.daltetra.dip.analysis.model.prediction.TimestepParams;
import com.daltetra.dip.analysis.model.prediction.assertions.MLAssertionsParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dataflow.exec.filter.FilterDesc;
import com.daltetra.dip.dataflow.exec.filter.FilterDescUtils;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.expressions.Expression;
import com.daltetra.dip.partitioning.PartitioningScheme;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.shaker.server.MemScriptRunner;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.scoring.models.overrides.MLOverridesParamsBase;
import java.io.IOException;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PredictionService {
	@Autowired
	private AnalysisDataService dataService;
    @Autowired
    private MLBaseService mlBaseService;
    @Autowired
    private DSSInternalCodeEnvsService dssInternalCodeEnvsService;

    private final static DKULogger logger = DKULogger.getLogger("dku.analysis.prediction");

	/**
	 * Only warns, and lists every enabled classical algorithm that cannot honour monotonic
	 * constraints, one per line.
	 */
	public static List<InfoMessage> checkMonotonicConstraints(SingleTargetPredictionMLTask.TabularPredictionMLTask task){

		List<InfoMessage> msg = new ArrayList<>();
		List<String> incompatibleAlgos = new ArrayList<>();

		for (PredictionModelingParams.ClassicalMLHyperparametersSpace space : task.modeling.listAllEnabledClassicalPythonHyperparametersSpace()){
			if (!space.isCompatibleWithMonotonicConstraints()) incompatibleAlgos.add(space.getAlgorithmName());
		}
		if (incompatibleAlgos.size() > 0){
			String details = "The following selected algorithms will fail during training:";
			for (String algoName : incompatibleAlgos){
				details += "\n- " + algoName;
			}
			msg.add(InfoMessage.warning("Algorithms incompatible with monotonicity constraints.", details));
		}
		return msg;
	}

	/**
	 * Only the four listed reduction methods produce a warning. Any other method yields an empty
	 * list.
	 */
	public static List<InfoMessage> checkKeepNumericalMissingAsNaN (SingleTargetPredictionMLTask.TabularPredictionMLTask task){

		List<InfoMessage> msg = new ArrayList<>();
		TabularPredictionPreprocessingParams.FeatureSelectionParams featureReduction = task.getPreprocessingParams().feature_selection_params;


		if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.PCA) {
			msg.add(InfoMessage.warning("Feature reduction (PCA) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.ICA) {
			msg.add(InfoMessage.warning("Feature reduction (ICA) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.CORRELATION) {
			msg.add(InfoMessage.warning("Feature reduction (correlation with target) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));

		} else if (featureReduction.method ==TabularPredictionPreprocessingParams.FeatureSelectionMethod.LASSO) {
			msg.add(InfoMessage.warning("Feature reduction (Lasso regression) is incompatible with non-imputed empty numerical input.",
					"Fallback method (impute missing values or drop rows) will be used instead."));
		}

		return msg;
	}



	/**
	 * Stops at the first repeated name and returns only that error. Set.add returning false marks
	 * the repeat.
	 */
	public static List<InfoMessage> checkCustomMetricParams(List<? extends BaseCustomEvaluationMetric> customMetrics) {
		Set<String> usedCustomMetricNames = new HashSet<>();
		for (BaseCustomEvaluationMetric customMetric: customMetrics) {
			if (!usedCustomMetricNames.add(customMetric.name)) {
				String error = "Invalid custom metric configuration";
				String message = "Custom Metric name '" + customMetric.name + "' is used more than once. Custom Metric names must be unique.";
				logger.warn((String.format("%s - %s", error, message)));
				return Collections.singletonList(InfoMessage.fatal(error, message));
			}
		}
		return new ArrayList<>();
	}

	/**
	 * Returns at the first invalid assertion with a single fatal message. When all assertions
	 * pass, the result is empty.
	 */
	private static List<InfoMessage> checkAssertionsParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		List<InfoMessage> warnings = new ArrayList<>();
		if (!task.predictionType.supportsMLAssertions()) {
			return Collections.singletonList(InfoMessage.fatal("Assertions not supported for " + task.predictionType));
		}
		Set<String> usedAssertionNames = new HashSet<>();
		// Used only to give 1-based positions in messages about unnamed assertions.
		int index = 0;
		for (MLAssertionsParams.MLAssertion assertion: task.assertionsParams.assertions) {
			if (StringUtils.isBlank(assertion.name)) {
				return Collections.singletonList(InfoMessage.fatal("Assertion name for assertion #" + (index + 1) + " is not defined"));
			}
			if (usedAssertionNames.contains(assertion.name)) {
				return Collections.singletonList(InfoMessage.fatal("Assertion name '" + assertion.name + "' is used more than once. Assertion names must be unique."));
			}
			usedAssertionNames.add(assertion.name);
			// The ratio is inclusive at both ends, so 0 and 1 are accepted.
			if (assertion.assertionCondition.expectedValidRatio < 0 || assertion.assertionCondition.expectedValidRatio > 1.) {
				return Collections.singletonList(InfoMessage.fatal("Success ratio (" + assertion.assertionCondition.expectedValidRatio + ") for assertion '" + assertion.name + "' is not between 0 and 1"));
			}
			// The filter is compiled against the input schema only to surface formula errors. The
			// expression itself is discarded.
			if (FilterDescUtils.willFilter(assertion.filter)) {
				try {
					new Expression(FilterDescUtils.getFilterRepr(assertion.filter), schema);
				} catch (Exception e) {
					return Collections.singletonList(InfoMessage.fatal("Formula error on assertions", "'" + assertion.name + "': " + e.getMessage()));
				}
			}
			if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
				if (assertion.assertionCondition.expectedMinValue == null) {
					return Collections.singletonList(InfoMessage.fatal("Min value for assertion '" + assertion.name + "' is not defined"));
				}
				if (assertion.assertionCondition.expectedMaxValue == null) {
					return Collections.singletonList(InfoMessage.fatal("Max value for assertion '" + assertion.name + "' is not defined"));
				}
				if (assertion.assertionCondition.expectedMinValue > assertion.assertionCondition.expectedMaxValue) {
					return Collections.singletonList(InfoMessage.fatal("Min value > max value for assertion '" + assertion.name + "'"));
				}
			} else {
				// For any non-regression type, the expected class must be one of the preprocessing
				// target values.
				if (!task.preprocessing.getTargetValues().contains(assertion.assertionCondition.expectedClass)) {
					return Collections.singletonList(InfoMessage.fatal("Expected class ('" + assertion.assertionCondition.expectedClass + "') for assertion '" + assertion.name + "' is unknown"));
				}
			}
			index++;
		}
		return warnings;
	}

	/**
	 * Input columns plus the outputs an override filter may reference. Override formulas compile
	 * against this schema, not the input schema.
	 */
	private static Schema getClassicalPredictionOutcomeSchema(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		Schema outcomeSchema = schema.getCopy();
		boolean isMulticlass = task.predictionType.equals(PredictionMLTask.PredictionType.MULTICLASS);
		// Only regression and multiclass get a "prediction" column, typed like the target column.
		// Multiclass gets both this and the uncertainty column.
		if (task.predictionType.equals(PredictionMLTask.PredictionType.REGRESSION) || isMulticlass) {
			outcomeSchema.addColumn(new SchemaColumn("prediction", schema.getColumn(task.targetVariable).getType()));
		}
		if (task.predictionType.equals(PredictionMLTask.PredictionType.BINARY_CLASSIFICATION) || isMulticlass) {
			outcomeSchema.addColumn(new SchemaColumn("prediction_uncertainty", Type.DOUBLE));
		}
		// Interval columns are added for any prediction type whenever intervals are enabled.
		if (task.uncertainty.isPredictionIntervalEnabled()) {
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_lower", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_upper", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_size", Type.DOUBLE));
			outcomeSchema.addColumn(new SchemaColumn("prediction_interval_relative_size", Type.DOUBLE));
		}
		return outcomeSchema;
	}

	/**
	 * Fails on the first structural error with a single fatal message. Calibration warnings
	 * accumulate and are returned only if every override passes.
	 */
	private static List<InfoMessage> checkOverridesParams(SingleTargetPredictionMLTask.ClassicalPredictionMLTask task, Schema schema) {
		List<InfoMessage> warnings = new ArrayList<>();
		if (!task.predictionType.supportsMLOverrides()) {
			return Collections.singletonList(InfoMessage.fatal("Overrides not supported for " + task.predictionType));
		}
		// Partitioned tasks are refused before any override is examined.
		if (task.isPartitioned()) {
			return Collections.singletonList(InfoMessage.fatal("Overrides not supported for partitioned models"));
		}
		Schema outcomeSchema = getClassicalPredictionOutcomeSchema(task, schema);
		Set<String> usedOverridesNames = new HashSet<>();
		int index = 0;
		for (MLOverridesParamsBase.MLOverride<FilterDesc> override: task.overridesParams.overrides) {
			if (StringUtils.isBlank(override.name)) {
				return Collections.singletonList(InfoMessage.fatal("Override name for override #" + (index + 1) + " is not defined"));
			}
			if (usedOverridesNames.contains(override.name)) {
				return Collections.singletonList(InfoMessage.fatal("Override name '" + override.name + "' is used more than once. Override names must be unique."));
			}
			usedOverridesNames.add(override.name);
			if (FilterDescUtils.willFilter(override.filter)) {
				try {
					Expression expression = new Expression(FilterDescUtils.getFilterRepr(override.filter), outcomeSchema);
					// Only a warning, so the loop continues. It fires only when the compiled
					// formula actually uses prediction_uncertainty.
					if (!task.calibration.isEnabled() && expression.getVariables().contains("prediction_uncertainty")) {
						warnings.add(InfoMessage.warning("Uncertainty should not be used without probability calibration", "The condition using uncertainty on '" + override.name + "' won't behave as expected since probabilities aren't calibrated\nPlease enable calibration in 'Advanced' > 'Probability Calibration'"));
					}
				} catch (Exception e) {
					return Collections.singletonList(InfoMessage.fatal("Formula error on overrides", "'" + override.name + "': " + e.getMessage()));
				}
			}
			// A declined outcome carries no value, so the range and class checks are skipped for
			// it.
			if (override.outcome.type != MLOverridesParamsBase.MLOverride.Outcome.Type.DECLINED) {
				if (task.predictionType == PredictionMLTask.PredictionType.REGRESSION) {
					if (override.outcome.minValue == null) {
						return Collections.singletonList(InfoMessage.fatal("Min value for override '" + override.name + "' is not defined"));
					}
					if (override.outcome.maxValue == null) {
						return Collections.singletonList(InfoMessage.fatal("Max value for override '" + override.name + "' is not defined"));
					}
					if (override.outcome.minValue > override.outcome.maxValue) {
						return Collections.singletonList(InfoMessage.fatal("Min value > max value for override '" + override.name + "'"));
					}
				} else if (task.predictionType == PredictionMLTask.PredictionType.MULTICLASS) {
					if (!task.preprocessing.getTargetValues().contains(override.outcome.category)) {
						return Collections.singletonList(InfoMessage.fatal("Expected class ('" + override.outcome.category + "') for override '" + override.name + "' is unknown"));
					}
				}
			}
			index++;
		}
		return warnings;
	}

	private void checkTimeseriesMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts, PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.TimeseriesForecastingMLTask task, AnalysisCoreParams acp) throws Exception {
		// Common tabular checks run first and write to the same pts, so their messages come before
		// the time-series ones.
		checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);

		// Building a set drops repeats, so a smaller set means a duplicate. Every check here
		// appends to pts and keeps going, so all problems are reported together.
		HashSet<Double> uniqueQuantiles = new HashSet<>(task.quantilesToForecast);
		if (task.quantilesToForecast.size() != uniqueQuantiles.size()) {
			String message = "Duplicate quantiles were specified.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		for (Double quantile : task.quantilesToForecast) {

			double epsilon = 1e-8;
			// Rejects quantiles with more than 4 decimals. For 0.12345, floor(1234.5) / 10000 is
			// 0.1234, a gap of 0.00005, so it fails. Epsilon absorbs tiny floating-point error so
			// values such as 0.1 still pass.
			if (Math.abs(quantile - Math.floor(quantile * 10_000) / 10_000) > epsilon) {
				String message = "Can only specify quantiles with up to 4 decimals. Got value: " + quantile;
				pts.messages.add(InfoMessage.fatal(message));
				logger.warn(message);
			}
			// Bounds are inclusive, so 0.0001 and 0.9999 are allowed and 0 and 1 are rejected. A
			// bad quantile can get both this message and the decimals one.
			if (quantile < 1e-4 || quantile > 1 - 1e-4) {
				String message = "Quantile values must be between 0.0001 and 0.9999. Got value: " + quantile;
				pts.messages.add(InfoMessage.fatal(message));
				logger.warn(message);
			}
		}

		MemScriptRunner.TableWithReport dataTable = dataService.getCachedUnfiltered_NOTRANSACTION(acp, user);
		// The blank check must come first so that getColumn is never called with an empty time
		// variable.
		if (StringUtils.isBlank(task.timeVariable) || !FeatureGuessUtils.isTemporal(dataTable.table.getColumn(task.timeVariable))){
			String message = "No time variable selected, or time variable does not have a 'Date' meaning.";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}

		if (task.customTrainTestSplit){
			// An empty list is fatal, and the loop below then does nothing.
			if (task.customTrainTestIntervals.isEmpty()) pts.messages.add(InfoMessage.fatal("Custom train/test split is enabled but no interval was specified."));
			DateTimeFormatter dtf = SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.getDateTimeFormatter();
			for (int intervalIndex = 0; intervalIndex < task.customTrainTestIntervals.size(); intervalIndex++) {
				SingleTargetPredictionMLTask.TimeseriesForecastingMLTask.FoldInterval interval = task.customTrainTestIntervals.get(intervalIndex);
				String messagePrefix = String.format("Fold %s - ", intervalIndex + 1);

				try {
					// Each interval holds [start, end] at index 0 and 1, parsed with the task's
					// formatter. A parse failure becomes a fatal message for this fold only, and
					// later folds are still checked.
					LocalDateTime trainStart = LocalDateTime.parse(interval.train.get(0), dtf);
					LocalDateTime trainEnd = LocalDateTime.parse(interval.train.get(1), dtf);
					LocalDateTime testStart = LocalDateTime.parse(interval.test.get(0), dtf);
					LocalDateTime testEnd = LocalDateTime.parse(interval.test.get(1), dtf);

					if (trainEnd.isBefore(trainStart)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Train end date is before train start date."));
					}
					// The comparison is strict, so the test period may start exactly at the train
					// end.
					if (testStart.isBefore(trainEnd)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test start date is before train end date."));
					}
					if (testEnd.isBefore(testStart)) {
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test end date is before test start date."));
					}
					TimestepParams.TimeUnitQuantity timeUnitQuantity = task.timestepParams.timeunit.toTimeUnitQuantity();


					// Upper bound on how many time units fit in the test range. Business days need
					// their own count because ChronoUnit has no weekday-only unit.
					long theoreticalMaxTestTimesteps;
					if (task.timestepParams.timeunit == TimestepParams.Timeunit.BUSINESS_DAY) {
						theoreticalMaxTestTimesteps = countBusinessDaysBetween(testStart, testEnd);
					} else {
						// ChronoUnit.between counts whole units and drops any remainder. DAYS from
						// Mon 00:00 to Wed 12:00 gives 2.
						theoreticalMaxTestTimesteps = timeUnitQuantity.unit.between(testStart, testEnd);
					}
					// The horizon spans predictionLength * numberOfTimeunits units. With
					// predictionLength 3 and 2-hour steps, the test range needs at least 6 hours.
					if (task.predictionLength * task.timestepParams.numberOfTimeunits > theoreticalMaxTestTimesteps){
						pts.messages.add(InfoMessage.fatal(messagePrefix + "Test length is shorter than "+task.predictionLength + " timesteps (1 forecast horizon)"
								+ (task.timestepParams.numberOfTimeunits > 1 ? "s" : "")));
					}
				}
				catch (DateTimeParseException e) {
					pts.messages.add(InfoMessage.fatal(messagePrefix + e.getMessage()));
				}
			}
		}
		// Check messages are kept only if validation returns normally. An IllegalArgumentException
		// replaces them with its own message.
		PredictionParameterChecks checks = new PredictionParameterChecks(task.modeling, task.preprocessing);
		try {
			task.preprocessing.validateWindowsAndShifts(checks, task);
			pts.messages.addAll(checks.getMessages());
		} catch (IllegalArgumentException e) {
			pts.messages.add(InfoMessage.fatal(e.getMessage()));
		}

	}

	/**
	 * Counts weekdays from start (inclusive) toward end (exclusive), stepping one day and keeping
	 * the time of day. Fri 00:00 to Tue 00:00 visits Fri, Sat, Sun and Mon, giving 2. If end is
	 * not after start, the result is 0.
	 */
	private static long countBusinessDaysBetween(LocalDateTime start, LocalDateTime end) {
		long businessDays = 0;
		LocalDateTime currentDate = start;

		while (currentDate.isBefore(end)) {
			DayOfWeek dayOfWeek = currentDate.getDayOfWeek();
			if (dayOfWeek != DayOfWeek.SATURDAY && dayOfWeek != DayOfWeek.SUNDAY) {
				businessDays++;
			}
			currentDate = currentDate.plusDays(1);
		}

		return businessDays;
	}

	private void checkDeepHubMLTask(AuthCtx user, String projectKey, PreTrainStatus pts, SingleTargetPredictionMLTask.DeepHubPredictionMLTask pmlTask) throws IOException, DKUSecurityException {
		InfoMessage message = checkDeepHubCodeEnv(pmlTask);
		if (message != null) {
			pts.messages.add(message);
		}
		// The container check always runs, even when a code env warning was just added.
		String deephubCodeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(pmlTask.predictionType));
		mlBaseService.checkVisualMLContainerSelection(user, pts, deephubCodeEnvName, projectKey, pmlTask);
	}

	public InfoMessage checkDeepHubCodeEnv(SingleTargetPredictionMLTask.DeepHubPredictionMLTask pmlTask) throws IOException {
		DSSInternalCodeEnvsService.DSSInternalCodeEnvType dssInternalCodeEnvType = dssInternalCodeEnvsService.getDSSInternalCodeEnvTypeForDeepHub(pmlTask.predictionType);
		String codeEnvName = DSSInternalCodeEnvsService.getCodeEnvName(dssInternalCodeEnvType);
		// Explicitly selecting the internal env for this prediction type means there is nothing to
		// report. Otherwise the warning says whether that env is installed.
		if (pmlTask.envSelection.envMode == CodeEnvSelection.EnvMode.EXPLICIT_ENV && pmlTask.envSelection.envName.equals(codeEnvName)) {
			return null;
		}
		if (dssInternalCodeEnvsService.getCodeEnv_NT(dssInternalCodeEnvType).isPresent()) {
			return InfoMessage.warning(CodeEnvCodes.ERR_CODEENV_NOT_USING_LATEST_DEEPHUB_ENV, "Runtime is not using the latest code environment for " + pmlTask.predictionType + " (" + codeEnvName + ").");
		} else {
			return InfoMessage.warning(CodeEnvCodes.ERR_CODEENV_MISSING_DEEPHUB_ENV, "Runtime is not using the latest code environment for " + pmlTask.predictionType + " (not installed).");
		}
	}

	private void checkCausalMLTask(MLTaskLoc taskLoc, AuthCtx user, PreTrainStatus pts, PartitioningScheme partitioning, Dataset inputDataSet, SingleTargetPredictionMLTask.CausalPredictionMLTask task) throws Exception {
		checkTabularMLTask(taskLoc, user, pts, partitioning, inputDataSet, task);
		// At least one feature must have the TREATMENT role. The scan stops at the first one
		// found.
		boolean noTreatment = true;
		for (FeaturePreprocessingParams params : task.preprocessing.per_feature.values()){
			if (params.role == FeaturePreprocessingParams.Role.TREATMENT){
				noTreatment = false;
				break;
			}
		}
		if (noTreatment){
			String message = "No treatment selected";
			pts.messages.add(InfoMessage.fatal(message));
			logger.warn(message);
		}
		// The null check must come before equals. The conflict only matters for grouped k-fold
		// search.
		if (task.modeling.gridSearchParams.mode == PredictionModelingParams.GridSearchCrossValidationMode.KFOLD &&
				task.modeling.gridSearchParams.grouped &&
				task.modeling.gridSearchParams.groupColumnName != null &&
				task.modeling.gridSearchParams.groupColumnName.equals(task.treatmentVariable)
		){
			pts.messages.add(
				InfoMessage.fatal("Treatment variable cannot be group k-fold column",
				String.format("The treatment column (%s) has been selected as the group column for group k-fold hyperparameter search.", task.treatmentVariable))
			);
		}
	}
}
