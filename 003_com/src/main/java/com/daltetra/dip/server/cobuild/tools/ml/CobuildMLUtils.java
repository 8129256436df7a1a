/*
 * Shrinks ML model data into compact JSON. The forecasting path picks a sorted, capped list of
 * timeseries identifiers from one metrics source. It then cuts per-series metrics, permutation
 * importances and coefficients down to those identifiers, keeps only the largest-magnitude
 * importances and coefficients up to fixed caps, and records how many series were returned. The
 * snippet path serializes a model snippet, rewrites its training progress and failure info, drops
 * secret labels and strips bulky fields before logging and returning it. All methods are static
 * and keep no state between calls.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelIntrinsicPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesForecastingModelPerf;
import com.daltetra.dip.analysis.model.prediction.TimeseriesPredictionPermutationImportance;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.ObjectUtils;
import com.google.common.annotations.VisibleForTesting;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CobuildMLUtils {

    /**
     * Cap on the characters kept from a failure message by truncateError; longer messages also get
     * a marker suffix, so the final text can exceed this length by the marker's size.
     */
    @VisibleForTesting
    static final int MAX_ERROR_LENGTH = 4000;

    /**
     * Default caps passed by the overload that takes no limits.
     */
    static final int MAX_TIMESERIES_COUNT = 50;
    private static final int MAX_FEATURE_IMPORTANCE_COUNT = 50;
    private static final int MAX_COEFFICIENT_COUNT = 50;

    /**
     * Keys of the forecasting result object under which each cleaned section is added.
     */
    static final String PERF_METRICS_PER_SERIES = "perf_metrics_per_series";
    static final String FEATURES_IMPORTANCE_PER_SERIES = "features_importance_per_series";
    static final String COEFS_PER_SERIES = "coefs_per_series";
    private static final String TIMESERIES_SELECTION = "timeseriesSelection";

    /**
     * Field names inside trainInfo.failure that are merged into a single message field.
     */
    private static final String MESSAGE = "message";
    private static final String DETAILED_MESSAGE = "detailedMessage";
    private static final String DETAILED_MESSAGE_HTML = "detailedMessageHTML";
    private static final String STACK_TRACE_STR = "stackTraceStr";
    /**
     * Boolean flag on a userMeta label: labels with it true are dropped, and all other labels just
     * lose the flag.
     */
    private static final String SECRET = "secret";

    private static final Logger log = Logger.getLogger(CobuildMLUtils.class);

    /**
     * Serializes the importance data, drops its raw importances and nShuffles fields, and rebuilds
     * the per-identifier map so each identifier keeps at most 50 entries with the largest absolute
     * importance. Unlike the per-series variant, this keeps every identifier rather than only the
     * selected timeseries. An empty input gives an empty result.
     */
    static Optional<JsonObject> cleanupGlobalPermutationImportance(
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance) {
        return permutationImportance.map(source -> {
            JsonObject cleaned = JSON.toJsonObject(source);
            cleaned.remove("importances");
            cleaned.remove("nShuffles");
            if (source.perIdentifierPermutationImportance != null) {
                JsonObject trimmedPerIdentifier = new JsonObject();
                // Keys are sorted so the output key order does not depend on the source map's
                // iteration order.
                source.perIdentifierPermutationImportance.keySet().stream().sorted().forEach(identifier ->
                    trimmedPerIdentifier.add(identifier, trimPermutationImportances(source.perIdentifierPermutationImportance.get(identifier), MAX_FEATURE_IMPORTANCE_COUNT)));
                cleaned.add("perIdentifierPermutationImportance", trimmedPerIdentifier);
            }
            return cleaned;
        });
    }

    static JsonObject cleanupForecastingPerTimeseriesData(
        Optional<TimeseriesForecastingModelPerf> metricsForSelection,
        Optional<TimeseriesForecastingModelPerf> includedMetrics,
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance,
        Optional<TimeseriesForecastingModelIntrinsicPerf> coefficients) {
        return cleanupForecastingPerTimeseriesData(metricsForSelection, includedMetrics,
            permutationImportance, coefficients, new ForecastingOutputLimits(
                MAX_TIMESERIES_COUNT, MAX_FEATURE_IMPORTANCE_COUNT, MAX_COEFFICIENT_COUNT
            )
        );
    }

    /**
     * The identifier list comes only from metricsForSelection. The metrics, importance and
     * coefficient sections are all filtered to that same list, so a series missing from
     * metricsForSelection appears in no section.
     */
    @VisibleForTesting
    static JsonObject cleanupForecastingPerTimeseriesData(
        Optional<TimeseriesForecastingModelPerf> metricsForSelection,
        Optional<TimeseriesForecastingModelPerf> includedMetrics,
        Optional<TimeseriesPredictionPermutationImportance> permutationImportance,
        Optional<TimeseriesForecastingModelIntrinsicPerf> coefficients,
        ForecastingOutputLimits limits) {
        JsonObject result = new JsonObject();
        // If metricsForSelection is empty or has no per-series map, the selection is empty and
        // every filtered section ends up with no per-series entries.
        TimeseriesSelection selection = selectTimeseriesIdentifiers(metricsForSelection, limits.timeseriesCount());

        // Example: 120 series with a cap of 50 give totalCount 120, returnedCount 50 and truncated
        // true. The metadata is left out entirely when there are zero series.
        if (selection.totalCount() > 0) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("totalCount", selection.totalCount());
            metadata.addProperty("returnedCount", selection.identifiers().size());
            metadata.addProperty("truncated", selection.totalCount() > selection.identifiers().size());
            result.add(TIMESERIES_SELECTION, metadata);
        }

        includedMetrics
            .map(source -> cleanupPerTimeseriesMetrics(source, selection.identifiers()))
            .ifPresent(cleaned -> result.add(PERF_METRICS_PER_SERIES, cleaned));

        permutationImportance
            .map(source -> cleanupPerTimeseriesPermutationImportance(source, selection.identifiers(), limits.featureImportanceCount()))
            .ifPresent(cleaned -> result.add(FEATURES_IMPORTANCE_PER_SERIES, cleaned));

        // flatMap is used because an input with null modelCoefficients yields an empty Optional,
        // so no coefs key is written.
        coefficients
            .flatMap(source -> cleanupTimeseriesCoefficients(source, selection.identifiers(), limits.coefficientCount()))
            .ifPresent(cleaned -> result.add(COEFS_PER_SERIES, cleaned));

        return result;
    }

    @VisibleForTesting
    record ForecastingOutputLimits(int timeseriesCount, int featureImportanceCount, int coefficientCount) {}

    /**
     * Takes the first limit identifiers in lexicographic string order, so "s10" sorts before "s2".
     * totalCount is the full map size before the limit is applied.
     */
    private static TimeseriesSelection selectTimeseriesIdentifiers(Optional<TimeseriesForecastingModelPerf> metrics, int limit) {
        if (metrics.isEmpty() || metrics.get().perTimeseriesMetrics == null) {
            return new TimeseriesSelection(List.of(), 0);
        }
        Map<String, ?> perTimeseriesMetrics = metrics.get().perTimeseriesMetrics;
        return new TimeseriesSelection(perTimeseriesMetrics.keySet().stream().sorted().limit(limit).toList(), perTimeseriesMetrics.size());
    }

    private static JsonObject cleanupPerTimeseriesMetrics(TimeseriesForecastingModelPerf source, List<String> selectedIdentifiers) {
        PerTimeSeriesMetrics cleaned = new PerTimeSeriesMetrics();
        cleaned.perTimeseries = filterMap(source.perTimeseriesMetrics, selectedIdentifiers);
        return JSON.toJsonObject(cleaned);
    }

    /**
     * Adds only selected identifiers that exist in the source map, in selection order.
     * nShufflesPerIdentifier is copied unchanged when present.
     */
    private static JsonObject cleanupPerTimeseriesPermutationImportance(TimeseriesPredictionPermutationImportance source,
        List<String> selectedIdentifiers,
        int limit) {
        JsonObject cleaned = new JsonObject();
        if (source.nShufflesPerIdentifier != null) {
            cleaned.addProperty("nShufflesPerIdentifier", source.nShufflesPerIdentifier);
        }
        if (source.perIdentifierPermutationImportance != null) {
            JsonObject trimmedPerIdentifier = new JsonObject();
            selectedIdentifiers.forEach(identifier -> {
                List<?> importances = source.perIdentifierPermutationImportance.get(identifier);
                if (importances != null) {
                    trimmedPerIdentifier.add(identifier, trimPermutationImportances(importances, limit));
                }
            });
            cleaned.add("perIdentifierPermutationImportance", trimmedPerIdentifier);
        }
        return cleaned;
    }

    /**
     * Serializes the entries, sorts them by descending absolute importance and keeps the first
     * limit. Each element must serialize to a JSON object, or getAsJsonObject throws. Example:
     * importances 0.1, -0.7, missing and 0.3 with a limit of 2 keep -0.7 and then 0.3. The missing
     * entry scores negative infinity and sorts last after the reversal.
     */
    private static JsonArray trimPermutationImportances(List<?> importances, int limit) {
        JsonArray serialized = JSON.toJsonElement(importances).getAsJsonArray();
        List<com.google.gson.JsonElement> sorted = new ArrayList<>();
        serialized.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble((com.google.gson.JsonElement element) ->
            permutationImportanceSortValue(element.getAsJsonObject())).reversed());
        JsonArray trimmed = new JsonArray();
        sorted.stream().limit(limit).forEach(trimmed::add);
        return trimmed;
    }

    /**
     * The absolute value lets strong negative effects rank as high as equally strong positive
     * ones.
     */
    private static double permutationImportanceSortValue(JsonObject importance) {
        if (importance.has("importance") && !importance.get("importance").isJsonNull()) {
            return Math.abs(importance.get("importance").getAsDouble());
        } else {
            return Double.NEGATIVE_INFINITY;
        }
    }

    /**
     * Coefficients are ranked by their largest absolute value across all series, not just the
     * selected ones, before the limit is applied. Only after ranking is each kept coefficient's
     * per-series maps cut down to the selection.
     */
    private static Optional<JsonObject> cleanupTimeseriesCoefficients(TimeseriesForecastingModelIntrinsicPerf intrinsicPerf,
        List<String> selectedIdentifiers,
        int limit) {
        if (intrinsicPerf.modelCoefficients == null) {
            return Optional.empty();
        }
        JsonObject result = new JsonObject();
        JsonArray modelCoefficients = new JsonArray();
        intrinsicPerf.modelCoefficients.stream()
            .sorted(Comparator.comparingDouble(CobuildMLUtils::coefficientSortValue).reversed())
            .limit(limit)
            .map(coefficient -> filterCoefficient(coefficient, selectedIdentifiers))
            .map(JSON::toJsonObject)
            .forEach(modelCoefficients::add);
        result.add("modelCoefficients", modelCoefficients);
        return Optional.of(result);
    }

    /**
     * Replaces the four per-series maps on the copy returned by ObjectUtils.shallowCopy with
     * versions filtered to the selection.
     */
    private static TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients filterCoefficient(
        TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients source,
        List<String> selectedIdentifiers) {
        TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients filtered =
            (TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients) ObjectUtils.shallowCopy(source);
        filtered.values = filterMap(source.values, selectedIdentifiers);
        filtered.pvalues = filterMap(source.pvalues, selectedIdentifiers);
        filtered.tvalues = filterMap(source.tvalues, selectedIdentifiers);
        filtered.stderrs = filterMap(source.stderrs, selectedIdentifiers);
        return filtered;
    }

    /**
     * A null source stays null, so a missing field stays missing instead of becoming empty.
     * Otherwise the result follows selection order, and containsKey keeps identifiers that map to
     * null values.
     */
    @Nullable
    private static <T> Map<String, T> filterMap(@Nullable Map<String, T> source, List<String> selectedIdentifiers) {
        if (source == null) {
            return null;
        }
        Map<String, T> filtered = new LinkedHashMap<>();
        selectedIdentifiers.forEach(identifier -> {
            if (source.containsKey(identifier)) {
                filtered.put(identifier, source.get(identifier));
            }
        });
        return filtered;
    }

    /**
     * Returns the maximum absolute value among the non-null per-series values. Example: {a: -3, b:
     * 2} gives 3. A null map, an empty map or an all-null map gives negative infinity, so that
     * coefficient ranks last.
     */
    private static double coefficientSortValue(TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients coefficients) {
        if (coefficients.values == null || coefficients.values.isEmpty()) {
            return Double.NEGATIVE_INFINITY;
        }
        return coefficients.values.values().stream()
            .filter(Objects::nonNull)
            .mapToDouble(Math::abs)
            .max()
            .orElse(Double.NEGATIVE_INFINITY);
    }

    private record TimeseriesSelection(List<String> identifiers, int totalCount) {}

    /**
     * The order of steps matters: simplifyProgress reads step timings from msd itself, because it
     * first removes top_level_done from the JSON copy. The fully simplified JSON is logged at info
     * level.
     */
    public static JsonObject simplifySnippet(ModelSnippetData msd) {
        JsonObject jo = JSON.toJsonObject(msd);
        simplifyProgress(msd, jo);
        simplifyTrainInfo(jo);
        removeSecrets(jo);
        JsonUtils.removePath(jo, "forecasts");
        JsonUtils.removePath(jo, "backendType");
        JsonUtils.removePath(jo, "inversePropensityWeightsEnabled");

        // Per-feature image statistics removed from the top level of the snippet.
        JsonUtils.removePath(jo, "meanRedPerFeature");
        JsonUtils.removePath(jo, "meanGreenPerFeature");
        JsonUtils.removePath(jo, "meanBluePerFeature");
        JsonUtils.removePath(jo, "meanSaturationPerFeature");
        JsonUtils.removePath(jo, "rmsContrastPerFeature");
        JsonUtils.removePath(jo, "laplacianVarPerFeature");
        JsonUtils.removePath(jo, "tenengradPerFeature");
        JsonUtils.removePath(jo, "entropyPerFeature");
        JsonUtils.removePath(jo, "edgeDensityPerFeature");
        JsonUtils.removePath(jo, "areaPerFeature");
        JsonUtils.removePath(jo, "aspectRatioPerFeature");

        log.info("Simplified model snippet for model : " + JSON.log(jo));
        return jo;
    }

    /**
     * Drops three progress lists, then adds stepsTiming, which maps each completed step's name to
     * its time. This only happens when a progress object remains and msd has done steps. It
     * assumes msd.getTrainInfo() is non-null whenever the JSON has a progress object.
     */
    private static void simplifyProgress(ModelSnippetData msd, JsonObject jo) {
        JsonUtils.removePath(jo, "trainInfo", "progress", "top_level_todo");
        JsonUtils.removePath(jo, "trainInfo", "progress", "stack");
        JsonUtils.removePath(jo, "trainInfo", "progress", "top_level_done");

        com.google.gson.JsonElement elt = JsonUtils.getOrNull(jo, "trainInfo", "progress");
        if (elt instanceof JsonObject progress) {
            // Reads from msd because top_level_done was just removed from the JSON.
            if (msd.getTrainInfo().progress.top_level_done != null) {
                var ob = JF.obj();
                msd.getTrainInfo().progress.top_level_done.forEach((e) -> ob.with(e.name, e.time));
                progress.add("stepsTiming", ob.get());
            }

        }
    }

    private static void simplifyTrainInfo(JsonObject jo) {
        JsonUtils.removePath(jo, "trainInfo", "packagesVersion");
        JsonUtils.removePath(jo, "trainInfo", "pythonVersion");
        simplifyTrainInfoFailure(jo);
    }

    /**
     * Keeps the first non-blank text among message, detailedMessage, detailedMessageHTML and
     * stackTraceStr, truncates it and stores it as message, then deletes the verbose fields. When
     * all four are blank, message becomes an empty string.
     */
    private static void simplifyTrainInfoFailure(JsonObject jo) {
        JsonObject failure = (JsonObject) JsonUtils.getOrNull(jo, "trainInfo", "failure");
        if (failure == null) {
            return;
        }
        failure.addProperty(MESSAGE, truncateError(firstNotBlank(
            JsonUtils.getOrNullStr(failure, MESSAGE),
            JsonUtils.getOrNullStr(failure, DETAILED_MESSAGE),
            JsonUtils.getOrNullStr(failure, DETAILED_MESSAGE_HTML),
            JsonUtils.getOrNullStr(failure, STACK_TRACE_STR)
        )));
        JsonUtils.removePath(failure, DETAILED_MESSAGE);
        JsonUtils.removePath(failure, DETAILED_MESSAGE_HTML);
        JsonUtils.removePath(failure, STACK_TRACE_STR);
        JsonUtils.removePath(failure, "stackTrace");
        JsonUtils.removePath(failure, "logTail");
    }

    /**
     * Example: a 5000-character error becomes its first 4000 characters followed by the marker.
     */
    private static String truncateError(String error) {
        return error.length() <= MAX_ERROR_LENGTH ? error : error.substring(0, MAX_ERROR_LENGTH) + "<LARGE_TRUNCATED_ERROR>";
    }

    /**
     * Returns an empty string rather than null, so truncateError can call length safely.
     */
    private static String firstNotBlank(String... strings) {
        for (String string : strings) {
            if (StringUtils.isNotBlank(string)) {
                return string;
            }
        }
        return "";
    }

    /**
     * Uses the iterator's remove method to delete secret labels while looping. Every label must be
     * a JSON object, or getAsJsonObject throws.
     */
    private static void removeSecrets(JsonObject jo) {
        JsonArray labels = (JsonArray) JsonUtils.getOrNull(jo, "userMeta", "labels");
        if (labels == null) {
            return;
        }

        Iterator<com.google.gson.JsonElement> elts = labels.iterator();
        while (elts.hasNext()) {
            com.google.gson.JsonElement elt = elts.next();
            JsonObject label = elt.getAsJsonObject();
            if (label.has(SECRET) && label.get(SECRET).getAsBoolean()) {
                elts.remove();
            } else {
                JsonUtils.removePath(label, SECRET);
            }
        }
    }
}
