/*
 * Serves a tool call that returns a JSON view of one time-series forecasting model, holding only
 * the sections the caller asks for. execute checks read access on the model's store, normalizes
 * the requested section names, loads the model details and rejects anything that is not a
 * forecasting model. toFilteredResult then assembles the JSON. All per-series sections share one
 * metrics object that is used to choose which series appear. Feature importance is read from
 * storage; when it is missing, a background job computes it, and this call waits for that job
 * before reading storage again.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
import com.daltetra.dip.analysis.model.GridsearchData;
import com.daltetra.dip.analysis.model.prediction.ClassicalPredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.PredictionModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelDetails;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.server.cobuild.CobuildWt1Event;
import com.daltetra.dip.server.cobuild.runtime.CobuildAbortHooks;
import com.daltetra.dip.server.cobuild.tools.CobuildTool;
import com.daltetra.dip.server.cobuild.tools.common.CobuildToolUtils;
import com.daltetra.dip.server.cobuild.utils.JsonSchemaDoc;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.licensing.LimitsStatusComputer;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import jakarta.validation.constraints.NotBlank;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;

public class CobuildMLGetForecastingModelFullInfo extends CobuildTool<CobuildMLGetForecastingModelFullInfo.Request, CobuildMLGetForecastingModelFullInfo.Result> {
    /**
     * Name under which the tool is exposed; META.toolName returns it.
     */
    static final String TOOL_NAME = "get_forecasting_model_full_info";
    private static final String GLOBAL_FEATURES_IMPORTANCE = "global_features_importance";
    private static final String HYPERPARAMETER_SEARCH_DETAILS = "hyperparameter_search_details";
    /**
     * Every accepted includedData value. It serves both as the validation list and as the default
     * when the caller sends none. Set.of gives no defined iteration order, so the order of that
     * default list is not fixed.
     */
    private static final Set<String> SUPPORTED_INCLUDED_DATA = Set.of(
            "perf_metrics_per_series",
            GLOBAL_FEATURES_IMPORTANCE,
            "features_importance_per_series",
            "coefs_per_series",
            HYPERPARAMETER_SEARCH_DETAILS);

    public record Request(
            @JsonSchemaDoc("fullModelId") @NotBlank String fullModelId,
            @JsonSchemaDoc("List of data to include, as detailed in the skill") List<String> includedData) {
        @NotBlank
        @Override
        public String fullModelId() {
            return fullModelId;
        }
    }
    public record Result(JsonObject data) {}

    /**
     * Static descriptor holding the name, the text shown to the caller, the request type, the
     * READ_CONF project privilege and a profile check for visual ML; buildHandler creates a new
     * handler on each call.
     */
    public static CobuildTool.CobuildToolMeta<Request, Result> META = new CobuildTool.CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The 50 substituted into the text only describes the per-series limit to the caller.
            // This class passes that number nowhere else, and the series selection itself is built
            // in cleanupForecastingPerTimeseriesData.
            return """
                    Retrieves full information about a forecasting model trained either in a ML task (fullModelId starts with A-) or deployed to the Flow as a saved model (fullModelId starts with S-).
                    This can notably contain:
                    * interpretability information (global or per series feature importance)
                    * detailed performance info (per series or horizon)
                    * hyperparameter search details

                    Per-series sections are limited to the same set of up to %d identifiers, selected lexicographically from
                    per-series performance metrics. When at least one series is available, the response contains a
                    timeseriesSelection object with totalCount, returnedCount and truncated fields describing that selection.
                    Coefficients keep their global ranking; only their detailed per-series statistics use this selection.
                    """.formatted(50);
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

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLGetForecastingModelFullInfo();
        }
    };

    @Autowired private TransactionService transactionService;
    @Autowired private ProjectsService projectsService;
    @Autowired private PredictionService predictionService;
    @Autowired private FutureService futureService;
    @Autowired private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_GET_FORECASTING_MODEL_FULL_INFO.STARTED", "**Reading** model full info for %s".formatted(request.fullModelId()), "model", request.fullModelId()));
    }

    @Override
    public CobuildWt1Event getWt1Event(CobuildTool.ToolExecutionContext context, Request request, Result result) {
        // The usage event carries a hash of the model id from dkuHashCode, not the id itself.
        var params = new JsonObject();
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId));
        return new CobuildWt1Event("cobuild-model-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        // A malformed id fails at parsing, before any access check. The check targets the model's
        // underlying store and runs in a short read transaction that closes before the model
        // details are loaded.
        var fmi = FullModelId.parse(request.fullModelId());
        try (var ignored = this.transactionService.beginRead()) {
            this.projectsService.failIfNoReadAccess(context.authCtx(), fmi.getUnderlyingStore(), context.projectKey());
        }
        // Section names are normalized before the details are loaded, so an invalid name fails
        // without reading the model.
        var includedData = normalizeIncludedData(request.includedData());
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        // Only forecasting details produce a result. Classical models are pointed to the other
        // tool by name, and any other details type is rejected with its class name.
        if (details instanceof TimeseriesForecastingModelDetails tdetails) {
            return new Result(toFilteredResult(context, tdetails, fmi, includedData));
        } else if (details instanceof ClassicalPredictionModelDetails) {
            throw new IllegalArgumentException("This tool only supports timeseries prediction. For classical prediction models, please use the dedicated tool get_prediction_model_full_info");
        } else {
            throw new IllegalArgumentException("Unsupported model details type: " + details.getClass().getSimpleName());
        }
    }

    private JsonObject toFilteredResult(
            ToolExecutionContext context,
            TimeseriesForecastingModelDetails details,
            FullModelId fullModelId,
            List<String> includedData) throws Exception {
        // The result echoes the model id and the normalized section list, so a caller that sent no
        // list sees the full default list.
        var result = new JsonObject();
        result.addProperty("fullModelId", fullModelId.toString());
        var includedDataJson = new JsonArray();
        includedData.forEach(includedDataJson::add);
        result.add("includedData", includedDataJson);

        boolean includePerTimeseriesMetrics = includedData.contains("perf_metrics_per_series");
        boolean includePerTimeseriesPermutationImportance = includedData.contains("features_importance_per_series");
        boolean includePerTimeseriesCoefficients = includedData.contains("coefs_per_series");
        // One metrics object drives series selection for all three per-series sections. It is
        // therefore loaded whenever any of them is requested, even if per-series metrics were not
        // requested as output.
        boolean needsPerTimeseriesSelection = includePerTimeseriesMetrics
                || includePerTimeseriesPermutationImportance
                || includePerTimeseriesCoefficients;
        // Nothing is loaded when details.perf is null, which leaves no source for series
        // selection.
        Optional<TimeseriesForecastingModelPerf> metricsForSelection = needsPerTimeseriesSelection && details.perf != null
                ? Optional.of(fullModelId.getTimeseriesForecastingPerf(true))
                : Optional.empty();
        // Metrics are passed a second time, separately, so they can drive selection without being
        // output. For example, includedData = [coefs_per_series] gives a present selection source
        // but an empty metrics argument.
        Optional<TimeseriesForecastingModelPerf> includedPerTimeseriesMetrics = includePerTimeseriesMetrics
                ? metricsForSelection
                : Optional.empty();

        // Global importance is requested with perIdentifier false, so stored importance without
        // per-series data is enough here. The key is added only when the cleanup returns a value.
        if (includedData.contains(GLOBAL_FEATURES_IMPORTANCE)) {
            CobuildMLUtils.cleanupGlobalPermutationImportance(getOrComputePermutationImportance(context, fullModelId, false))
                    .ifPresent(explanations -> result.add(GLOBAL_FEATURES_IMPORTANCE, explanations));
        }
        // Requesting per-series importance can start a computation when the stored importance
        // lacks per-identifier data.
        Optional<TimeseriesPredictionPermutationImportance> perTimeseriesPermutationImportance = includePerTimeseriesPermutationImportance
                ? getOrComputePermutationImportance(context, fullModelId, true)
                : Optional.empty();
        // A null iperf leaves the coefficients argument empty rather than failing.
        Optional<TimeseriesForecastingModelIntrinsicPerf> perTimeseriesCoefficients = includePerTimeseriesCoefficients
                ? Optional.ofNullable(details.iperf)
                : Optional.empty();
        JsonObject perTimeseriesData = CobuildMLUtils.cleanupForecastingPerTimeseriesData(
                metricsForSelection,
                includedPerTimeseriesMetrics,
                perTimeseriesPermutationImportance,
                perTimeseriesCoefficients);
        // Every key of the per-series data is copied to the top level of the result, next to
        // fullModelId and includedData.
        perTimeseriesData.entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));
        // Hyperparameter details are skipped silently when the grid search scores file does not
        // exist, even if they were requested.
        if (includedData.contains(HYPERPARAMETER_SEARCH_DETAILS) && fullModelId.getGridsearchScoresFile().exists()) {
            var gridsearchData = fullModelId.parseGridsearchScoresFile(GridsearchData.class);
            // isFinalizing is overwritten with whether the search has stopped, before the data is
            // serialized.
            gridsearchData.isFinalizing = fullModelId.hasSearchStopped();
            result.add(HYPERPARAMETER_SEARCH_DETAILS, JSON.toJsonObject(gridsearchData));
        }
        return result;
    }

    /**
     * Returns stored importance when it is usable; otherwise it computes the importance and reads
     * storage again. Stored data counts as usable when it is present and, for a per-identifier
     * request, when perIdentifierPermutationImportance is also non-null. For example, stored
     * global-only importance satisfies perIdentifier=false but triggers a computation for
     * perIdentifier=true.
     */
    private Optional<TimeseriesPredictionPermutationImportance> getOrComputePermutationImportance(
            ToolExecutionContext context,
            FullModelId fullModelId,
            boolean perIdentifier) throws Exception {
        DSSAuthCtx authCtx = context.authCtx();
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fullModelId.getPermutationImportance();
        if (permutationImportance.isPresent()
                && (!perIdentifier || permutationImportance.get().perIdentifierPermutationImportance != null)) {
            return permutationImportance;
        }

        logger.infoV("Permutation importance not found for model %s, starting computation (perIdentifier=%s)", fullModelId, perIdentifier);
        var computationParams = new JsonObject();
        computationParams.addProperty("perIdentifierPermutationImportance", perIdentifier);

        // Before the job starts, WRITE_CONF on the model's own project is checked inside a read
        // transaction, although the tool itself declares only READ_CONF.
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, fullModelId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }

        FutureResponse<TimeseriesPredictionPermutationImportance> futureResponse =
                predictionService.permutationImportanceComputationStart(authCtx, fullModelId, computationParams);

        // The job id is pushed to the abort hooks only for the duration of the wait. The try block
        // pops it whether the wait ends normally or with an exception.
        try (var ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
            futureService.waitForFinalResponse(futureResponse);
        }

        // The future's response is not used; the result is read from storage again, so it is
        // whatever getPermutationImportance finds after the job.
        return fullModelId.getPermutationImportance();
    }

    /**
     * Null or empty input means all supported sections. Otherwise duplicates are dropped in
     * first-occurrence order, e.g. [coefs_per_series, coefs_per_series] becomes
     * [coefs_per_series]. Any unknown value, such as foo, fails the whole call, and the error
     * lists every invalid value.
     */
    private List<String> normalizeIncludedData(List<String> includedData) {
        List<String> normalized = includedData == null || includedData.isEmpty()
                ? new ArrayList<>(SUPPORTED_INCLUDED_DATA)
                : includedData.stream().distinct().toList();
        List<String> invalid = normalized.stream()
                .filter(value -> !SUPPORTED_INCLUDED_DATA.contains(value))
                .toList();
        if (!invalid.isEmpty()) {
            throw new IllegalArgumentException("Unsupported includedData values: " + invalid + ". Supported values are " + SUPPORTED_INCLUDED_DATA);
        }
        return normalized;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.ml");
}
