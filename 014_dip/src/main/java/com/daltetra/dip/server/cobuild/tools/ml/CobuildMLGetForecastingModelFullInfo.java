/*
 * Builds a JSON description of a timeseries forecasting model, named by its full model id,
 * containing only the sections the caller asks for. execute checks read access on the model's
 * underlying store and turns includedData into a deduplicated, validated list, with all sections
 * used when none are given. It then loads the model details and rejects any model that is not a
 * forecast. toFilteredResult assembles per-series metrics, global and per-series permutation
 * importance, coefficients and grid-search scores. Missing permutation importance is computed on
 * demand after a WRITE_CONF check, and the call blocks on the future job while an abort hook for
 * that job is pushed.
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
    static final String TOOL_NAME = "get_forecasting_model_full_info";
    private static final String GLOBAL_FEATURES_IMPORTANCE = "global_features_importance";
    private static final String HYPERPARAMETER_SEARCH_DETAILS = "hyperparameter_search_details";
    /**
     * The only accepted includedData keys, and also the default list when none are requested;
     * Set.of has an unspecified iteration order, so the echoed default list has no fixed order.
     */
    private static final Set<String> SUPPORTED_INCLUDED_DATA = Set.of(
        "perf_metrics_per_series",
        GLOBAL_FEATURES_IMPORTANCE,
        "features_importance_per_series",
        "coefs_per_series",
        HYPERPARAMETER_SEARCH_DETAILS
    );

    /**
     * includedData may be null or empty, which means all supported sections; duplicates are
     * dropped and any unknown value fails the call.
     */
    public record Request(
        @JsonSchemaDoc("fullModelId")
        @NotBlank String fullModelId,
        @JsonSchemaDoc("List of data to include, as detailed in the skill")
        List<String> includedData
    ) {
    }

    public record Result(JsonObject data) {
    }

    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            // The number 50 is only written into the description text; no code in this class
            // applies that limit.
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

        // Not project-scoped because the model may belong to another project; execute checks
        // access against the model's own store instead.
        @Override
        public boolean isProjectScopedTool() {
            return false;
        }

        @Override
        public CobuildTool<Request, Result> buildHandler() {
            return new CobuildMLGetForecastingModelFullInfo();
        }
    };

    /**
     * Injected collaborators: transactions wrap the permission checks, and the prediction and
     * future services run and await the permutation-importance computation.
     */
    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsService projectsService;

    @Autowired
    private PredictionService predictionService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private CobuildAbortHooks abortHooks;

    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(ToolExecutionContext context, Request request) {
        return createTransientLifecycle(translate(
            context,
            "COBUILD.ACTIVITY.ML_GET_FORECASTING_MODEL_FULL_INFO.STARTED",
            "**Reading** model full info for %s".formatted(request.fullModelId),
            "model", request.fullModelId
        ));
    }

    @Override
    public CobuildWt1Event getWt1Event(ToolExecutionContext context, Request request, Result result) {
        var params = new JsonObject();
        // Telemetry sends a hash of the model id rather than the id itself.
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId));
        return new CobuildWt1Event("cobuild-model-read", params);
    }

    @Override
    public Result execute(ToolExecutionContext context, Request request) throws Exception {
        var fmi = FullModelId.parse(request.fullModelId);

        // ensure the user can read the model's underlying store
        try (var ignored = transactionService.beginRead()) {
            projectsService.failIfNoReadAccess(context.authCtx(), fmi.getUnderlyingStore(), context.projectKey());
        }

        // Normalizing before reading model details makes an unsupported includedData value fail
        // before any model files are loaded.
        var includedData = normalizeIncludedData(request.includedData);
        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        // Only forecasting details continue; classical models are pointed to the prediction tool,
        // and any other type fails with its class name.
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
        List<String> includedData
    ) throws Exception {
        // fullModelId and the normalized includedData list are always present, whatever other
        // sections end up empty.
        var result = new JsonObject();
        result.addProperty("fullModelId", fullModelId.toString());
        var includedDataJson = new JsonArray();
        includedData.forEach(includedDataJson::add);
        result.add("includedData", includedDataJson);

        boolean includePerTimeseriesMetrics = includedData.contains("perf_metrics_per_series");
        boolean includePerTimeseriesPermutationImportance = includedData.contains("features_importance_per_series");
        boolean includePerTimeseriesCoefficients = includedData.contains("coefs_per_series");
        // Any per-series section needs the per-series metrics, because the shared series selection
        // is derived from them.
        boolean needsPerTimeseriesSelection = includePerTimeseriesMetrics || includePerTimeseriesPermutationImportance || includePerTimeseriesCoefficients;

        // Metrics are loaded for selection even when not requested for output; for example,
        // includedData ["coefs_per_series"] loads metricsForSelection but leaves
        // includedPerTimeseriesMetrics empty, so the metrics themselves are not emitted. Nothing
        // loads when details.perf is null.
        Optional<TimeseriesForecastingModelPerf> metricsForSelection = needsPerTimeseriesSelection && details.perf != null
            ? Optional.of(fullModelId.getTimeseriesForecastingPerf(true))
            : Optional.empty();

        Optional<TimeseriesForecastingModelPerf> includedPerTimeseriesMetrics = includePerTimeseriesMetrics
            ? metricsForSelection
            : Optional.empty();

        // Computes global importance on demand when it is missing; if the cleanup yields nothing,
        // the key is left out.
        if (includedData.contains(GLOBAL_FEATURES_IMPORTANCE)) {
            CobuildMLUtils.cleanupGlobalPermutationImportance(
                getOrComputePermutationImportance(context, fullModelId, false)
            ).ifPresent(explanations -> result.add(GLOBAL_FEATURES_IMPORTANCE, explanations));
        }

        // Passing perIdentifier true forces a new computation when the stored importance lacks
        // per-identifier data.
        Optional<TimeseriesPredictionPermutationImportance> perTimeseriesPermutationImportance = includePerTimeseriesPermutationImportance
            ? getOrComputePermutationImportance(context, fullModelId, true)
            : Optional.empty();

        // Coefficients come from the intrinsic performance and stay empty when details.iperf is
        // null.
        Optional<TimeseriesForecastingModelIntrinsicPerf> perTimeseriesCoefficients = includePerTimeseriesCoefficients
            ? Optional.ofNullable(details.iperf)
            : Optional.empty();

        // The cleanup returns section names mapped to JSON values, which are copied into the
        // result unchanged.
        CobuildMLUtils.cleanupForecastingPerTimeseriesData(
            metricsForSelection,
            includedPerTimeseriesMetrics,
            perTimeseriesPermutationImportance,
            perTimeseriesCoefficients
        ).entrySet().forEach(entry -> result.add(entry.getKey(), entry.getValue()));

        // Added only when requested and the scores file exists; isFinalizing is set from
        // hasSearchStopped before serializing.
        if (includedData.contains(HYPERPARAMETER_SEARCH_DETAILS) && fullModelId.getGridsearchScoresFile().exists()) {
            var gridsearchData = fullModelId.parseGridsearchScoresFile(GridsearchData.class);
            gridsearchData.isFinalizing = fullModelId.hasSearchStopped();
            result.add(HYPERPARAMETER_SEARCH_DETAILS, JSON.toJsonObject(gridsearchData));
        }

        return result;
    }

    private Optional<TimeseriesPredictionPermutationImportance> getOrComputePermutationImportance(
            ToolExecutionContext context,
            FullModelId fullModelId,
            boolean perIdentifier
    ) throws Exception {
        var authCtx = context.authCtx();
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance = fullModelId.getPermutationImportance();
        // A stored result is reused when it exists and, for a per-identifier request, already has
        // per-identifier data; a global request accepts any stored result.
        if (permutationImportance.isPresent() && (!perIdentifier || permutationImportance.get().perIdentifierPermutationImportance != null)) {
            return permutationImportance;
        }

        logger.infoV("Permutation importance not found for model %s, starting computation (perIdentifier=%s)", fullModelId, perIdentifier);
        var computationParams = new JsonObject();
        computationParams.addProperty("perIdentifierPermutationImportance", perIdentifier);

        // computing permutation importance requires write access to the project
        try (var ignored = transactionService.beginRead()) {
            projectsService.checkPerm(authCtx, fullModelId.getProjectKey(), Privileges.ProjectLevelPrivilegeType.WRITE_CONF);
        }
        FutureResponse<TimeseriesPredictionPermutationImportance> futureResponse = predictionService.permutationImportanceComputationStart(authCtx, fullModelId, computationParams);
        // The hook for this job id stays pushed only while waiting, and try-with-resources pops it
        // even if the wait throws.
        try (var ignored = abortHooks.pushFutureJobHook(futureResponse.jobId)) {
            futureService.waitForFinalResponse(futureResponse);
        }
        // The value is read again from storage instead of from the future, so it can still be
        // empty if the job stored nothing.
        return fullModelId.getPermutationImportance();
    }

    private List<String> normalizeIncludedData(List<String> includedData) {
        // Deduplication keeps first-occurrence order; for example, ["coefs_per_series", "foo",
        // "foo"] becomes ["coefs_per_series", "foo"].
        var normalized = includedData == null || includedData.isEmpty()
            ? new ArrayList<>(SUPPORTED_INCLUDED_DATA)
            : includedData.stream().distinct().toList();

        var invalid = normalized.stream()
            .filter(value -> !SUPPORTED_INCLUDED_DATA.contains(value))
            .toList();
        // Every unsupported value is reported together; in the example above the error lists
        // [foo].
        if (!invalid.isEmpty()) {
            throw new IllegalArgumentException("Unsupported includedData values: " + invalid + ". Supported values are " + SUPPORTED_INCLUDED_DATA);
        }
        return normalized;
    }

    /**
     * Used for the message logged when permutation importance has to be computed.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.cobuild.ml");
}
