/*
 * Returns a JSON view of one trained prediction model that holds only the sections the caller asks
 * for: performance, feature importance and linear coefficients. execute parses the model id and
 * checks read access inside a short read transaction. It then validates the requested keys and
 * loads the model details, and classical and multi-target regression details both go to
 * toFilteredResult. Feature importance keeps only the 50 largest absolute-importance entries.
 * Coefficients keep the 50 variables with the largest absolute coefficient, and every parallel
 * array is projected through one shared index list so that entry i still describes the same
 * variable in each array.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.coreservices.ClusteringService;
import com.daltetra.dip.analysis.coreservices.PredictionService;
import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.analysis.ml.prediction.PredictionResultsReader;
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
     * Caps the number of feature-importance entries that trimAbsoluteImportance keeps.
     */
    private static final int MAX_FEATURE_IMPORTANCE_COUNT = 50;
    /**
     * Caps how many variables topCoefficientIndices keeps, and so the length of every projected
     * coefficient array.
     */
    private static final int MAX_COEFFICIENT_COUNT = 50;
    /**
     * Holds the only keys accepted in includedData, and it is also the default set when the
     * request gives none; Set.of has no fixed iteration order, so the order of that default list
     * is not fixed.
     */
    private static final Set<String> SUPPORTED_INCLUDED_DATA = Set.of(
        "perf",
        "featuresImportance",
        "coefs"
    );

    /**
     * fullModelId must be non-blank, while includedData may be null or empty, which
     * normalizeIncludedData turns into all supported keys.
     */
    public record Request(
        @JsonSchemaDoc("fullModelId") @NotBlank String fullModelId,
        @JsonSchemaDoc("List of data to include, as detailed in the skill") List<String> includedData
    ) {
        @NotBlank
        @Override
        public String fullModelId() {
            return fullModelId;
        }
    }

    public record Result(JsonObject data) { }

    /**
     * Registers the tool, which requires the READ_CONF project privilege and a licensed profile
     * with mayVisualML; buildHandler returns a new handler instance on each call.
     */
    public static CobuildToolMeta<Request, Result> META = new CobuildToolMeta<>() {
        @Override
        public String toolName() {
            return TOOL_NAME;
        }

        @Override
        public String description() {
            return """
                    Retrieves full information about a model trained either in a ML task (fullModelId starts with A-) or deployed to the Flow as a saved model (fullModelId starts with S-\u00e0.
                    This can notably contain:
                    * interpretability information (feature importance, SHAP values)
                    * detailed performance info
                    * hyperparameter search details
                    """;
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
            return List.of(licensedProfile -> licensedProfile.mayVisualML);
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

    /**
     * Shows a transient activity under a translation key, with English fallback text that names
     * the requested model id.
     */
    @Override
    public Optional<LifecycleActivities<Result>> getLifecycleActivities(final ToolExecutionContext context, final Request request) {
        return createTransientLifecycle(
            translate(context, "COBUILD.ACTIVITY.ML_GET_PREDICTION_MODEL_FULL_INFO.STARTED", "**Reading** model full info for %s".formatted(request.fullModelId()), "model", request.fullModelId())
        );
    }

    /**
     * Sends the hashed model id rather than the raw id with the read event.
     */
    @Override
    public CobuildWt1Event getWt1Event(final ToolExecutionContext context, final Request request, final Result result) {
        final JsonObject params = new JsonObject();
        params.addProperty("fullModelh", CobuildToolUtils.dkuHashCode(request.fullModelId()));
        return new CobuildWt1Event("cobuild-model-read", params);
    }

    @Override
    public Result execute(final ToolExecutionContext context, final Request request) throws Exception {
        // Parsing comes first, so a malformed id fails before any transaction opens.
        FullModelId fmi = FullModelId.parse(request.fullModelId());
        // Only the access check runs inside the read transaction; the transaction is closed before
        // the model details are read.
        try (Transaction ignored = transactionService.beginRead()) {
            projectsService.failIfNoReadAccess(context.authCtx(), fmi.getUnderlyingStore(), context.projectKey());
        }
        // The keys are validated before the details are loaded, so a bad key fails without reading
        // the model.
        List<String> includedData = normalizeIncludedData(request.includedData());

        PredictionModelDetails details = PredictionResultsReader.makeModelDetails(fmi);
        // Classical and multi-target regression details both expose perf and iperf, so they share
        // one result builder.
        if (details instanceof ClassicalPredictionModelDetails pdetails) {
            return new Result(toFilteredResult(pdetails.perf, pdetails.iperf, fmi, includedData));
        } else if (details instanceof MultiTargetRegressionModelDetails mtDetails) {
            return new Result(toFilteredResult(mtDetails.perf, mtDetails.iperf, fmi, includedData));
        } else if (details instanceof TimeseriesForecastingModelDetails) {
            throw new IllegalArgumentException("This tool only supports classical prediction. For timeseries forecasting models, please use the dedicated tool " + TOOL_NAME);
        } else {
            throw new IllegalArgumentException("Unsupported model details type: " + details.getClass().getSimpleName());
        }
    }

    /**
     * The result always carries fullModelId and the normalized includedData list, and each
     * optional section is added only when it is requested and its source data is present.
     */
    private JsonObject toFilteredResult(PredictionModelPerf perf, PredictionModelIntrinsicPerf iperf, FullModelId fullModelId, List<String> includedData) throws Exception {
        JsonObject result = new JsonObject();
        result.addProperty("fullModelId", fullModelId.toString());

        JsonArray includedDataJson = new JsonArray();
        includedData.forEach(includedDataJson::add);
        result.add("includedData", includedDataJson);

        // When perf is null the "perf" key is left out, even if it was requested.
        if (includedData.contains("perf") && perf != null) {
            result.add("perf", JSON.toJsonObject(perf));
        }
        // Feature importance comes from the model id's global explanations rather than from perf,
        // and the key is left out when the Optional is empty.
        if (includedData.contains("featuresImportance")) {
            cleanupGlobalExplanations(fullModelId.getGlobalExplanations())
                .ifPresent(cleanedExplanations -> result.add("featuresImportance", JSON.toJsonObject(cleanedExplanations)));
        }
        if (includedData.contains("coefs")) {
            PredictionModelIntrinsicPerf.Coefficients cleanedCoefficients = cleanupCoefficients(iperf);
            if (cleanedCoefficients != null) {
                result.add("coefs", JSON.toJsonObject(cleanedCoefficients));
            }
        }
        return result;
    }

    /**
     * Removes duplicates in first-seen order and rejects any unknown key; for example,
     * ["perf","perf"] becomes ["perf"], while ["perf","shap"] throws and lists [shap] as invalid.
     */
    private List<String> normalizeIncludedData(List<String> includedData) {
        List<String> normalized = includedData == null || includedData.isEmpty()
            ? new ArrayList<>(SUPPORTED_INCLUDED_DATA)
            : includedData.stream().distinct().toList();
        List<String> invalid = normalized.stream().filter(value -> !SUPPORTED_INCLUDED_DATA.contains(value)).toList();
        if (!invalid.isEmpty()) {
            throw new IllegalArgumentException("Unsupported includedData values: " + invalid + ". Supported values are " + SUPPORTED_INCLUDED_DATA);
        }
        return normalized;
    }

    /**
     * Builds a fresh object that carries only the trimmed absoluteImportance map, and clears
     * explanations and observations so that only the importance map is passed on.
     */
    private Optional<PredictionGlobalExplanations> cleanupGlobalExplanations(Optional<PredictionGlobalExplanations> globalExplanations) {
        return globalExplanations.map(explanations -> {
            PredictionGlobalExplanations cleaned = new PredictionGlobalExplanations();
            cleaned.absoluteImportance = trimAbsoluteImportance(explanations.absoluteImportance, MAX_FEATURE_IMPORTANCE_COUNT);
            cleaned.explanations = null;
            cleaned.observations = null;
            return cleaned;
        });
    }

    /**
     * Sorts entries by value in descending order, keeps the first limit entries, and collects them
     * into a LinkedHashMap so that order survives; for example, {a:0.1, b:0.5, c:0.3} with a limit
     * of 2 gives {b:0.5, c:0.3}. The merge function is never used, because keys from a map entry
     * set are unique.
     */
    private Map<String, Double> trimAbsoluteImportance(Map<String, Double> absoluteImportance, int limit) {
        if (absoluteImportance == null) {
            return null;
        }
        return absoluteImportance.entrySet()
            .stream()
            .sorted(Map.Entry.<String, Double>comparingByValue(Comparator.reverseOrder()))
            .limit(limit)
            .collect(Collectors.toMap(
                Map.Entry::getKey,
                Map.Entry::getValue,
                (left, right) -> left,
                LinkedHashMap::new
            ));
    }

    /**
     * Returns null when there is no intrinsic perf or no lmCoefficients, and the caller then omits
     * "coefs"; the intercept fields are copied unchanged.
     */
    private PredictionModelIntrinsicPerf.Coefficients cleanupCoefficients(PredictionModelIntrinsicPerf intrinsicPerf) {
        if (intrinsicPerf == null || intrinsicPerf.lmCoefficients == null) {
            return null;
        }
        PredictionModelIntrinsicPerf.Coefficients source = intrinsicPerf.lmCoefficients;
        PredictionModelIntrinsicPerf.Coefficients cleaned = new PredictionModelIntrinsicPerf.Coefficients();
        cleaned.unavailableReason = source.unavailableReason;
        cleaned.interceptCoef = source.interceptCoef;
        cleaned.interceptStderr = source.interceptStderr;
        cleaned.interceptTstat = source.interceptTstat;
        cleaned.interceptPvalue = source.interceptPvalue;
        cleaned.rescaledInterceptCoef = source.rescaledInterceptCoef;
        cleaned.rescaledInterceptStderr = source.rescaledInterceptStderr;
        cleaned.rescaledInterceptTstat = source.rescaledInterceptTstat;
        cleaned.rescaledInterceptPvalue = source.rescaledInterceptPvalue;

        // Without both variables and coefs no ranking is possible, so only the intercept fields
        // are returned.
        if (source.variables == null || source.coefs == null) {
            return cleaned;
        }

        // One index list drives every array, which keeps entry i of variables, coefs, stderr,
        // tstat and pvalue on the same variable.
        List<Integer> topIndices = topCoefficientIndices(source);
        cleaned.variables = projectStringArray(source.variables, topIndices);
        cleaned.coefs = projectDoubleArray(source.coefs, topIndices);
        cleaned.rescaledCoefs = projectDoubleArray(source.rescaledCoefs, topIndices);
        cleaned.stderr = projectDoubleArray(source.stderr, topIndices);
        cleaned.rescaledStderr = projectDoubleArray(source.rescaledStderr, topIndices);
        cleaned.tstat = projectDoubleArray(source.tstat, topIndices);
        cleaned.pvalue = projectDoubleArray(source.pvalue, topIndices);
        return cleaned;
    }

    /**
     * The range stops at the shorter of variables and coefs, so every index is valid for both
     * arrays. Indices are sorted by descending sort value and cut at 50; for example, coefs [0.2,
     * -0.9, 0.5] give sort values 0.2, 0.9 and 0.5, so the indices come out as [1, 2, 0].
     */
    private List<Integer> topCoefficientIndices(PredictionModelIntrinsicPerf.Coefficients coefficients) {
        int size = Math.min(coefficients.variables.length, coefficients.coefs.length);
        return IntStream.range(0, size).boxed()
            .sorted((left, right) -> Double.compare(coefficientSortValue(coefficients, right), coefficientSortValue(coefficients, left)))
            .limit(MAX_COEFFICIENT_COUNT)
            .toList();
    }

    /**
     * Uses the absolute rescaled coefficient when rescaledCoefs covers this index, and otherwise
     * the absolute raw coefficient.
     */
    private double coefficientSortValue(PredictionModelIntrinsicPerf.Coefficients coefficients, int index) {
        if (coefficients.rescaledCoefs != null && index < coefficients.rescaledCoefs.length) {
            return Math.abs(coefficients.rescaledCoefs[index]);
        }
        return Math.abs(coefficients.coefs[index]);
    }

    /**
     * A null array stays null, and indices past the end of a shorter array are skipped, so the
     * output can be shorter than the projected variables.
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
     * Works the same way as projectStringArray for double arrays: null stays null and out-of-range
     * indices are dropped.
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
