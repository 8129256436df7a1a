/*
 * Exposes a tool that takes a model id, checks read access to that model's store, loads its
 * prediction details and returns a JSON object holding only the requested sections: simplified
 * performance metrics, top feature importances and top linear-model coefficients. execute parses
 * the id, checks access inside a short read transaction, validates the requested sections, then
 * dispatches on the details type to toFilteredResult. toFilteredResult builds each section through
 * the cleanup helpers and rounds every floating point number in the result at the end. Importances
 * and coefficients are capped at 50 entries each, ranked by magnitude, so the response stays
 * bounded. Timeseries forecasting details and any other details type are rejected with
 * IllegalArgumentException.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.core.ModelUserMeta;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.MultiTargetRegressionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionGlobalExplanations;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.CobuildJsonUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLGetPredictionModelFullInfo extends CobuildTool<CobuildMLGetPredictionModelFullInfo.Request, CobuildMLGetPredictionModelFullInfo.Result> {
	public static final String TOOL_NAME = "get_prediction_model_full_info";
	/**
	 * Upper bound on absoluteImportance entries kept; only the 50 largest values survive trimming.
	 */
	private static final int MAX_FEATURE_IMPORTANCE_COUNT = 50;
	/**
	 * Upper bound on coefficient indices kept, ranked by absolute rescaled coefficient when one
	 * exists for the index, else by absolute raw coefficient.
	 */
	private static final int MAX_COEFFICIENT_COUNT = 50;
	/**
	 * Section names accepted in includedData, and also the default list when none are requested;
	 * Set.of has no defined iteration order, so the default order in the response is unspecified.
	 */
	private static final Set<String> SUPPORTED_INCLUDED_DATA = Set.of(
			"perf",
			"featuresImportance",
			"coefs");

	/**
	 * Tool input; includedData may be null or empty, which normalizeIncludedData turns into all
	 * supported sections.
	 */
	public record Request(
			@JsonSchemaDoc("fullModelId") @NotBlank String fullModelId,
			@JsonSchemaDoc("List of data to include, as detailed in the skill")
			List<String> includedData) {
		@NotBlank
		public String fullModelId() {
			return fullModelId;
		}
	}

	/**
	 * Wraps the JSON object built by toFilteredResult.
	 */
	public record Result(JsonObject data) {
	}

	/**
	 * Static metadata for the tool: callers need the READ_CONF project privilege and a licensed
	 * profile with mayVisualML, and buildHandler creates a fresh handler on each call.
	 */
	public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
		@Override
		public String toolName() {
			return TOOL_NAME;
		}

		@Override
		public String description() {
			return """
					Retrieves full information about a model trained either in a ML task (fullModelId starts with A-) or deployed to the Flow as a saved model (fullModelId starts with S-).
					This can notably contain:
					* interpretability information (feature importance, SHAP values)
					* detailed performance info (metrics only, no chart data; for binary classification, threshold-dependent metrics are given at the model's active threshold and at the optimal one)
					Floating point numbers are rounded to %d significant digits.
					""".formatted(4);
		}

		@Override
		public Class<Request> requestClass() {
			return Request.class;
		}

		@Override
		public List<Privileges.ProjectLevelPrivilegeType> requiredProjectPrivileges() {
			return List.of(Privileges.ProjectLevelPrivilegeType.READ_CONF);
		}

		@Override
		public List<Predicate<LimitsStatusComputer.LicensedProfile>> requiredUserProfileCapabilities() {
			return List.of(profile -> profile.mayVisualML);
		}

		// Not project scoped, so the access check in execute is made against the store the model
		// id points to.
		@Override
		public boolean isProjectScopedTool() {
			return false;
		}

		@Override
		public CobuildTool<Request, Result> buildHandler() {
			return new CobuildMLGetPredictionModelFullInfo();
		}
	};

	@Autowired
	private TransactionService transactionService;

	@Autowired
	private ProjectsService projectsService;

	@Autowired
	private CobuildMLUtilsService coBuildMLUtilsService;

	@Autowired
	private PredictionService predictionService;

	@Autowired
	private ClusteringService clusteringService;

	@Override
	public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext c, Request request) {
		// Activity message is looked up by translation key, with the English text naming the model
		// as fallback.
		return createTransientLifecycle(
				translate(c, "COBUILD.ACTIVITY.ML_GET_PREDICTION_MODEL_FULL_INFO.STARTED",
						"**Reading** model full info for %s".formatted(request.fullModelId()), "model", request.fullModelId()));
	}

	@Override
	public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
		// The tracking event carries a hash of the model id rather than the id itself.
		var params = new JsonObject();
		params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId()));
		return new CobuildWt1Event("cobuild-model-read", params);
	}

	@Override
	public Result execute(ToolExecutionContext c, Request request) throws Exception {
		// A malformed id fails here, before any transaction or access check.
		var fmi = FullModelId.parse(request.fullModelId());

		// The read transaction covers only the access check and is closed before model details are
		// loaded.
		try (Transaction ignored = transactionService.beginRead()) {
			projectsService.failIfNoReadAccess(c.authCtx(), fmi.getUnderlyingStore(), c.projectKey());
		}

		// Sections are validated before details are read, so an unknown section name fails without
		// loading the model.
		var includedData = normalizeIncludedData(request.includedData());
		PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
		// Classical and multi-target regression details are handled identically through their
		// perf, iperf and userMeta fields.
		if (details instanceof ClassicalPredictionModelDetails pdetails) {
			return new Result(toFilteredResult(pdetails.perf, pdetails.iperf, pdetails.userMeta, fmi, includedData));
		}
		if (details instanceof MultiTargetRegressionModelDetails mtDetails) {
            return new Result(toFilteredResult(mtDetails.perf, mtDetails.iperf, mtDetails.userMeta, fmi, includedData));
        }
		if (details instanceof TimeseriesForecastingModelDetails ) {
			throw new IllegalArgumentException("This tool only supports classical prediction. For timeseries forecasting models, please use the dedicated tool " + TOOL_NAME);
		}
		throw new IllegalArgumentException("Unsupported model details type: " + details.getClass().getSimpleName());
	}

	private JsonObject toFilteredResult(PredictionModelPerf perf, PredictionModelIntrinsicPerf iperf, ModelUserMeta userMeta, FullModelId fullModelId, List<String> includedData) throws Exception {

		var result = new JsonObject();
		result.addProperty("fullModelId", fullModelId.toString());

		var includedDataJson = new JsonArray();
		includedData.forEach(includedDataJson::add);
		result.add("includedData", includedDataJson);

		// When perf is null the section is silently omitted, although its name still appears in
		// includedData.
		if (includedData.contains("perf") && perf != null) {
			// The active threshold is null when the model has no user metadata.
			var activeThreshold = userMeta == null ? null : userMeta.activeClassifierThreshold;
			result.add("perf", CobuildMLUtils.simplifyPerf(perf, activeThreshold));
		}
		if (includedData.contains("featuresImportance")) {
			// Explanations are read through the model id; an empty Optional leaves the section
			// out.
			cleanupGlobalExplanations(fullModelId.getGlobalExplanations())
					.ifPresent(explanations -> result.add("featuresImportance", JSON.toJsonObject(explanations)));
		}
		if (includedData.contains("coefs")) {
			var coefficients = cleanupCoefficients(iperf);
			if (coefficients != null) {
				result.add("coefs", JSON.toJsonObject(coefficients));
			}
		}

		// Rounding runs last, over the whole object, so it also covers perf, importances and
		// coefficients.
		CobuildJsonUtils.roundFloatingPointNumbers(result);
		return result;
	}

	/**
	 * Duplicates are dropped keeping first-occurrence order; for example ["coefs","coefs"] becomes
	 * ["coefs"], while ["perf","shap"] throws and lists [shap] as unsupported.
	 */
	private List<String> normalizeIncludedData(List<String> includedData) {
		var normalized = (includedData == null || includedData.isEmpty()
				? new ArrayList<>(SUPPORTED_INCLUDED_DATA)
				: includedData.stream().distinct().toList());
		var invalid = normalized.stream().filter(value -> !SUPPORTED_INCLUDED_DATA.contains(value)).toList();
		if (!invalid.isEmpty()) {
			throw new IllegalArgumentException("Unsupported includedData values: " + invalid + ". Supported values are " + SUPPORTED_INCLUDED_DATA);
		}
		return normalized;
	}

	/**
	 * Builds a new object holding only the trimmed absoluteImportance; explanations and
	 * observations are set to null so they are not returned.
	 */
	private Optional<PredictionGlobalExplanations> cleanupGlobalExplanations(Optional<PredictionGlobalExplanations> globalExplanations) {
		return globalExplanations.map(explanations -> {
			var cleaned = new PredictionGlobalExplanations();
			cleaned.absoluteImportance = trimAbsoluteImportance(explanations.absoluteImportance, MAX_FEATURE_IMPORTANCE_COUNT);
			cleaned.explanations = null;
			cleaned.observations = null;
			return cleaned;
		});
	}

	/**
	 * Sorts entries by value in descending order, keeps the first limit entries and collects into
	 * a LinkedHashMap to preserve that order; for example {a:0.1, b:0.5, c:0.3} with limit 2 gives
	 * {b:0.5, c:0.3}. The merge function never fires because the keys come from a map.
	 */
	private Map<String, Double> trimAbsoluteImportance(Map<String, Double> absoluteImportance, int limit) {
		if (absoluteImportance == null) {
			return null;
		}
		return absoluteImportance.entrySet().stream()
				.sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
				.limit(limit)
				.collect(Collectors.toMap(
						Map.Entry::getKey,
						Map.Entry::getValue,
						(left, right) -> left,
						LinkedHashMap::new));
	}

	/**
	 * Intercept statistics are copied unchanged, while every per-variable array is projected
	 * through the same index list so their entries stay aligned.
	 */
	private PredictionModelIntrinsicPerf.Coefficients cleanupCoefficients(PredictionModelIntrinsicPerf intrinsicPerf) {
		if (intrinsicPerf == null || intrinsicPerf.lmCoefficients == null) {
			return null;
		}
		var source = intrinsicPerf.lmCoefficients;
		var cleaned = new PredictionModelIntrinsicPerf.Coefficients();
		cleaned.unavailableReason = source.unavailableReason;
		cleaned.interceptCoef = source.interceptCoef;
		cleaned.interceptStderr = source.interceptStderr;
		cleaned.interceptTstat = source.interceptTstat;
		cleaned.interceptPvalue = source.interceptPvalue;
		cleaned.rescaledInterceptCoef = source.rescaledInterceptCoef;
		cleaned.rescaledInterceptStderr = source.rescaledInterceptStderr;
		cleaned.rescaledInterceptTstat = source.rescaledInterceptTstat;
		cleaned.rescaledInterceptPvalue = source.rescaledInterceptPvalue;

		// Without both variables and coefs there is nothing to rank, so only the intercept data is
		// returned.
		if (source.variables == null || source.coefs == null) {
			return cleaned;
		}
		var topIndices = topCoefficientIndices(source);
		cleaned.variables = projectStringArray(source.variables, topIndices);
		cleaned.coefs = projectDoubleArray(source.coefs, topIndices);
		cleaned.rescaledCoefs = projectDoubleArray(source.rescaledCoefs, topIndices);
		cleaned.stderr = projectDoubleArray(source.stderr, topIndices);
		cleaned.rescaledStderr = projectDoubleArray(source.rescaledStderr, topIndices);
		cleaned.tstat = projectDoubleArray(source.tstat, topIndices);
		cleaned.pvalue = projectDoubleArray(source.pvalue, topIndices);
		return cleaned;
	}

	private List<Integer> topCoefficientIndices(PredictionModelIntrinsicPerf.Coefficients coefficients) {
		// Only indices below the shorter of variables and coefs are ranked. Swapping left and
		// right in the comparator gives descending order; for example sort values [3,1,2] produce
		// indices [0,2,1].
		var size = Math.min(coefficients.variables.length, coefficients.coefs.length);
		return IntStream.range(0, size).boxed()
				.sorted((left, right) -> Double.compare(coefficientSortValue(coefficients, right), coefficientSortValue(coefficients, left)))
				.limit(MAX_COEFFICIENT_COUNT)
				.toList();
	}

	/**
	 * Absolute value makes a large negative coefficient rank as high as a large positive one.
	 */
	private double coefficientSortValue(PredictionModelIntrinsicPerf.Coefficients coefficients, int index) {
		if (coefficients.rescaledCoefs != null && index < coefficients.rescaledCoefs.length) {
			return Math.abs(coefficients.rescaledCoefs[index]);
		}
		return Math.abs(coefficients.coefs[index]);
	}

	/**
	 * Indices past the end of values are skipped, so a shorter array yields a shorter result
	 * instead of throwing.
	 */
	private String[] projectStringArray(String[] values, List<Integer> indices) {
		if (values == null) {
			return null;
		}
		return indices.stream()
				.filter(index -> index < values.length)
				.map(index -> values[index])
				.toArray(String[]::new);
	}

	/**
	 * Same projection as projectStringArray, for double arrays; a null array stays null.
	 */
	private double[] projectDoubleArray(double[] values, List<Integer> indices) {
		if (values == null) {
			return null;
		}
		return indices.stream()
				.filter(index -> index < values.length)
				.mapToDouble(index -> values[index])
				.toArray();
	}
}
