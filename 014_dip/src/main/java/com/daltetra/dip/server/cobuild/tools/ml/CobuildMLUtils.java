/*
 * Turns model training results into compact Gson JSON by dropping bulky members and keeping only
 * what a summary needs. The forecasting path first picks a sorted, capped set of series
 * identifiers from one metrics source. It then filters per-series metrics, permutation importances
 * and coefficients to that set, and records how many series were dropped. simplifySnippet
 * serializes a snippet, strips paths, rebuilds the progress timings, collapses the failure into
 * one message and removes labels flagged secret. simplifyPerf strips chart data by model type and,
 * for binary classification, reduces per-cut arrays to the values at the active and optimal
 * thresholds. The only shared state is the static logger.
 */
package com.daltetra.dip.server.cobuild.tools.ml;

import com.daltetra.dip.analysis.model.ModelSnippetData;
import com.daltetra.dip.analysis.model.prediction.BinaryClassificationModelPerf;
import com.daltetra.dip.analysis.model.prediction.MulticlassModelPerf;
import com.daltetra.dip.analysis.model.prediction.PerTimeSeriesMetrics;
import com.daltetra.dip.analysis.model.prediction.PredictionModelPerf;
import com.daltetra.dip.analysis.model.prediction.RegressionModelPerf;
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
     * A failure message longer than this is cut to this many characters and then gets a marker
     * appended, so the stored message can exceed the limit by the marker's length.
     */
    @VisibleForTesting
    static final int MAX_ERROR_LENGTH = 4000;
    /**
     * Default caps used by the four-argument forecasting overload; identifiers are sorted before
     * the first 50 are kept.
     */
    static final int MAX_TIMESERIES_COUNT = 50;
    private static final int MAX_FEATURE_IMPORTANCE_COUNT = 50;
    private static final int MAX_COEFFICIENT_COUNT = 50;
    /**
     * Key under which simplifyPerf stores the active and optimal threshold projections in place of
     * the removed per-cut data.
     */
    static final String METRICS_AT_THRESHOLD = "metricsAtThreshold";
    private static final String PROCESSED_FEATURE_NAMES = "processed_feature_names";
    private static final String PROCESSED_FEATURE_COUNT = "processed_feature_count";
    private static final String PER_CUT_DATA = "perCutData";
    private static final String CUSTOM_METRICS_RESULTS = "customMetricsResults";
    static final String PERF_METRICS_PER_SERIES = "perf_metrics_per_series";
    static final String FEATURES_IMPORTANCE_PER_SERIES = "features_importance_per_series";
    static final String COEFS_PER_SERIES = "coefs_per_series";
    private static final String TIMESERIES_SELECTION = "timeseriesSelection";
    private static final String MESSAGE = "message";
    private static final String DETAILED_MESSAGE = "detailedMessage";
    private static final String DETAILED_MESSAGE_HTML = "detailedMessageHTML";
    private static final String STACK_TRACE_STR = "stackTraceStr";
    private static final String SECRET = "secret";
    private static final Logger log = Logger.getLogger(CobuildMLUtils.class);

    /**
     * An empty input stays empty. Otherwise the importances and nShuffles members are dropped from
     * the serialized object. Each identifier's list is cut to the 50 largest by absolute
     * importance. Every identifier is kept here, unlike the per-series variant, which keeps only
     * the selected ones.
     */
    static Optional<JsonObject> cleanupGlobalPermutationImportance(Optional<TimeseriesPredictionPermutationImportance> permutationImportance) {
        return permutationImportance.map(source -> {
            JsonObject cleaned = JSON.toJsonObject(source);
            cleaned.remove("importances");
            cleaned.remove("nShuffles");
            if (source.perIdentifierPermutationImportance != null) {
                JsonObject trimmedPerIdentifier = new JsonObject();
                // Keys are sorted so the output order does not depend on the source map; Gson's
                // JsonObject keeps insertion order.
                source.perIdentifierPermutationImportance.keySet().stream()
                        .sorted()
                        .forEach(identifier -> trimmedPerIdentifier.add(
                                identifier,
                                trimPermutationImportances(source.perIdentifierPermutationImportance.get(identifier), MAX_FEATURE_IMPORTANCE_COUNT)
                        ));
                // JsonObject.add replaces the member of the same name that came from
                // serialization, so the untrimmed lists do not survive.
                cleaned.add("perIdentifierPermutationImportance", trimmedPerIdentifier);
            }
            return cleaned;
        });
    }

    static JsonObject cleanupForecastingPerTimeseriesData(Optional<TimeseriesForecastingModelPerf> metricsForSelection,
                                                          Optional<TimeseriesForecastingModelPerf> includedMetrics,
                                                          Optional<TimeseriesPredictionPermutationImportance> permutationImportance,
                                                          Optional<TimeseriesForecastingModelIntrinsicPerf> coefficients) {
        // Default limits of 50 series, 50 importances per series and 50 coefficients.
        return cleanupForecastingPerTimeseriesData(metricsForSelection, includedMetrics, permutationImportance, coefficients,
                new ForecastingOutputLimits(MAX_TIMESERIES_COUNT, MAX_FEATURE_IMPORTANCE_COUNT, MAX_COEFFICIENT_COUNT));
    }

    @VisibleForTesting
    static JsonObject cleanupForecastingPerTimeseriesData(Optional<TimeseriesForecastingModelPerf> metricsForSelection,
                                                          Optional<TimeseriesForecastingModelPerf> includedMetrics,
                                                          Optional<TimeseriesPredictionPermutationImportance> permutationImportance,
                                                          Optional<TimeseriesForecastingModelIntrinsicPerf> coefficients,
                                                          ForecastingOutputLimits limits) {
        JsonObject result = new JsonObject();

        // Identifiers come from metricsForSelection even when includedMetrics is a different
        // object, so all three sections share one selection. Example: 120 series with a limit of
        // 50 gives totalCount 120, returnedCount 50 and truncated true; 30 series gives 30, 30 and
        // false.
        TimeseriesSelection selection = selectTimeseriesIdentifiers(metricsForSelection, limits.timeseriesCount());
        // With no selection source or an empty map, the metadata is omitted and the identifier
        // list is empty, so every per-series map below comes out empty.
        if (selection.totalCount() > 0) {
            JsonObject metadata = new JsonObject();
            metadata.addProperty("totalCount", selection.totalCount());
            metadata.addProperty("returnedCount", selection.identifiers().size());
            metadata.addProperty("truncated", selection.totalCount() > selection.identifiers().size());
            result.add(TIMESERIES_SELECTION, metadata);
        }

        // Each section is added only when its input is present; an identifier missing from
        // includedMetrics is skipped by filterMap.
        includedMetrics
                .map(source -> cleanupPerTimeseriesMetrics(source, selection.identifiers()))
                .ifPresent(cleaned -> result.add(PERF_METRICS_PER_SERIES, cleaned));
        permutationImportance
                .map(source -> cleanupPerTimeseriesPermutationImportance(source, selection.identifiers(), limits.featureImportanceCount()))
                .ifPresent(cleaned -> result.add(FEATURES_IMPORTANCE_PER_SERIES, cleaned));
        // flatMap because coefficient cleanup returns empty when the model has no coefficients,
        // which leaves the coefs key out entirely.
        coefficients
                .flatMap(source -> cleanupTimeseriesCoefficients(source, selection.identifiers(), limits.coefficientCount()))
                .ifPresent(cleaned -> result.add(COEFS_PER_SERIES, cleaned));

        return result;
    }

    @VisibleForTesting
    record ForecastingOutputLimits(int timeseriesCount, int featureImportanceCount, int coefficientCount) {}

    /**
     * identifiers holds the sorted, capped list; totalCount is the map size before the cap, used
     * to report truncation.
     */
    private record TimeseriesSelection(List<String> identifiers, int totalCount) {}

    /**
     * String natural order is lexicographic, so an identifier "10" sorts before "9". A missing or
     * null metrics map yields no identifiers and a count of zero.
     */
    private static TimeseriesSelection selectTimeseriesIdentifiers(Optional<TimeseriesForecastingModelPerf> metrics, int limit) {
        if (metrics.isEmpty() || metrics.get().perTimeseriesMetrics == null) {
            return new TimeseriesSelection(List.of(), 0);
        }
        Map<String, ?> perTimeseriesMetrics = metrics.get().perTimeseriesMetrics;
        return new TimeseriesSelection(
                perTimeseriesMetrics.keySet().stream().sorted().limit(limit).toList(),
                perTimeseriesMetrics.size()
        );
    }

    /**
     * A fresh PerTimeSeriesMetrics is built, so only perTimeseries is carried over from source.
     */
    private static JsonObject cleanupPerTimeseriesMetrics(TimeseriesForecastingModelPerf source, List<String> selectedIdentifiers) {
        PerTimeSeriesMetrics cleaned = new PerTimeSeriesMetrics();
        cleaned.perTimeseries = filterMap(source.perTimeseriesMetrics, selectedIdentifiers);
        return JSON.toJsonObject(cleaned);
    }

    /**
     * Only selected identifiers that have a non-null importance list appear, each list trimmed to
     * the limit. nShufflesPerIdentifier is copied only when set.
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
     * Serializes the list, sorts by absolute importance in descending order and keeps the first
     * limit entries. Example: importances 0.3, -0.8 and null sort to -0.8, 0.3, null, and a limit
     * of 2 keeps the first two. Every element must serialize to a JSON object, or getAsJsonObject
     * throws. List.sort is stable, so ties keep their input order.
     */
    private static JsonArray trimPermutationImportances(List<?> importances, int limit) {
        JsonArray serialized = JSON.toJsonElement(importances).getAsJsonArray();
        List<JsonElement> sorted = new ArrayList<>();
        serialized.forEach(sorted::add);
        sorted.sort((left, right) -> Double.compare(
                permutationImportanceSortValue(right.getAsJsonObject()),
                permutationImportanceSortValue(left.getAsJsonObject())
        ));

        JsonArray trimmed = new JsonArray();
        sorted.stream().limit(limit).forEach(trimmed::add);
        return trimmed;
    }

    /**
     * A missing or JSON-null importance scores negative infinity and so sorts after every real
     * value.
     */
    private static double permutationImportanceSortValue(JsonObject importance) {
        if (importance.has("importance") && !importance.get("importance").isJsonNull()) {
            return Math.abs(importance.get("importance").getAsDouble());
        }
        return Double.NEGATIVE_INFINITY;
    }

    /**
     * Coefficients are ranked by their largest absolute value across all series in the source, not
     * only the selected ones. The top limit are kept, and each kept one is reduced to the selected
     * series. Returns empty only when the model has no coefficient list.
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
                .sorted((left, right) -> Double.compare(coefficientSortValue(right), coefficientSortValue(left)))
                .limit(limit)
                .map(coefficient -> filterCoefficient(coefficient, selectedIdentifiers))
                .map(JSON::toJsonObject)
                .forEach(modelCoefficients::add);
        result.add("modelCoefficients", modelCoefficients);
        return Optional.of(result);
    }

    private static TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients filterCoefficient(
            TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients source,
            List<String> selectedIdentifiers
    ) {
        // The four maps are assigned on the object returned by ObjectUtils.shallowCopy rather than
        // on source's own fields.
        TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients filtered = (TimeseriesForecastingModelIntrinsicPerf.ModelCoefficients) ObjectUtils.shallowCopy(source);
        filtered.values = filterMap(source.values, selectedIdentifiers);
        filtered.pvalues = filterMap(source.pvalues, selectedIdentifiers);
        filtered.tvalues = filterMap(source.tvalues, selectedIdentifiers);
        filtered.stderrs = filterMap(source.stderrs, selectedIdentifiers);
        return filtered;
    }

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
     * Uses the largest absolute non-null value; a null or empty map, or one holding only nulls,
     * scores negative infinity and ranks last.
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

    public static JsonObject simplifySnippet(ModelSnippetData msd) {
        JsonObject jo = JSON.toJsonObject(msd);

        // Takes the typed snippet because the step timings are read from it after the JSON copy of
        // top_level_done has been removed.
        simplifyProgress(msd, jo);
        simplifyTrainInfo(jo);

        // Runs before the path removals below, though none of them touch userMeta, so the order
        // between them does not matter.
        removeSecrets(jo);

        JsonUtils.removePath(jo, "forecasts");
        JsonUtils.removePath(jo, "backendType");
        JsonUtils.removePath(jo, "inversePropensityWeightsEnabled");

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

        // Logs the whole simplified object at info level.
        log.info("Simplified model snippet for model : " + JSON.log(jo));
        return jo;
    }

    /**
     * The feature-name array is replaced by its length, so 12 names become processed_feature_count
     * 12. Chart and curve data are then removed according to the concrete model type. Other model
     * types only go through the feature-name step.
     */
    public static JsonObject simplifyPerf(PredictionModelPerf perf, @Nullable Double activeThreshold) {
        JsonObject simplifiedPerf = JSON.toJsonObject(perf);
        JsonUtils.removePath(simplifiedPerf, PROCESSED_FEATURE_NAMES);
        if (perf.processed_feature_names != null) {
            simplifiedPerf.addProperty(PROCESSED_FEATURE_COUNT, perf.processed_feature_names.length);
        }

        if (perf instanceof BinaryClassificationModelPerf binaryPerf) {
            JsonUtils.removePath(simplifiedPerf, "rocVizData");
            JsonUtils.removePath(simplifiedPerf, "prVizData");
            JsonUtils.removePath(simplifiedPerf, "liftVizData");
            JsonUtils.removePath(simplifiedPerf, "densityData");
            JsonUtils.removePath(simplifiedPerf, "calibrationData");
            JsonUtils.removePath(simplifiedPerf, "probaDistribData");
            JsonUtils.removePath(simplifiedPerf, "probaPercentiles");
            JsonUtils.removePath(simplifiedPerf, "usedThreshold");
            JsonUtils.removePath(simplifiedPerf, "optimalThreshold");

            // The serialized per-cut object is read before its removal and can be null when
            // absent. getAsJsonObject throws if the member is not an object.
            JsonObject perCutJson = simplifiedPerf.getAsJsonObject(PER_CUT_DATA);
            simplifiedPerf.remove(PER_CUT_DATA);
            // The threshold summary is added only when per-cut data exists and has at least one
            // cut.
            compactPerCutData(binaryPerf, perCutJson, activeThreshold)
                    .ifPresent(metrics -> simplifiedPerf.add(METRICS_AT_THRESHOLD, metrics));
        } else if (perf instanceof MulticlassModelPerf) {
            JsonUtils.removePath(simplifiedPerf, "oneVsAllRocCurves");
            JsonUtils.removePath(simplifiedPerf, "oneVsAllPrCurves");
            JsonUtils.removePath(simplifiedPerf, "oneVsAllCalibrationCurves");
            JsonUtils.removePath(simplifiedPerf, "densityData");
        } else if (perf instanceof RegressionModelPerf) {
            JsonUtils.removePath(simplifiedPerf, "scatterPlotData");
            // Only the three arrays inside residuals are removed; the rest of the residuals object
            // stays.
            JsonUtils.removePath(simplifiedPerf, "residuals", "residuals");
            JsonUtils.removePath(simplifiedPerf, "residuals", "stdResiduals");
            JsonUtils.removePath(simplifiedPerf, "residuals", "theoreticalQuantiles");
        }
        return simplifiedPerf;
    }

    /**
     * Returns empty when the per-cut JSON, the typed cut data or its cut array is missing, or when
     * there are zero cuts. A null activeThreshold falls back to the model's usedThreshold. Both
     * thresholds are mapped to indexes by perf.thresholdIndex.
     */
    private static Optional<JsonObject> compactPerCutData(BinaryClassificationModelPerf perf,
                                                         @Nullable JsonObject perCutJson,
                                                         @Nullable Double activeThreshold) {
        BinaryClassificationModelPerf.CutData perCutData = perf.perCutData;
        if (perCutJson == null || perCutData == null || perCutData.cut == null || perCutData.cut.length == 0) {
            return Optional.empty();
        }

        int cutCount = perCutData.cut.length;
        double active = activeThreshold == null ? perf.usedThreshold : activeThreshold;
        double optimal = perf.optimalThreshold;

        JsonObject result = new JsonObject();
        // Both projections read the same perCutJson, so neither may mutate it.
        result.add("active", metricsAtThreshold(perCutJson, active, perf.thresholdIndex(active), cutCount));
        result.add("optimal", metricsAtThreshold(perCutJson, optimal, perf.thresholdIndex(optimal), cutCount));
        return Optional.of(result);
    }

    /**
     * Each per-cut member whose array length equals cutCount is replaced by its element at index;
     * scalars and arrays of other lengths are copied unchanged. Example: cutCount 3, precision
     * [0.9, 0.8, 0.7] and index 1 give precision 0.8. index must lie in 0 to cutCount - 1, or
     * JsonArray.get throws.
     */
    private static JsonObject metricsAtThreshold(JsonObject perCutJson, double threshold, int index, int cutCount) {
        JsonObject result = new JsonObject();
        result.addProperty("threshold", threshold);
        for (Map.Entry<String, JsonElement> entry : perCutJson.entrySet()) {
            JsonElement value = entry.getValue();
            // Custom metric results are an array of objects rather than one array per cut, so they
            // are projected member by member inside each object.
            if (CUSTOM_METRICS_RESULTS.equals(entry.getKey()) && value instanceof JsonArray customMetrics) {
                result.add(entry.getKey(), customMetricsAtCut(customMetrics, index, cutCount));
            } else if (value instanceof JsonArray array && array.size() == cutCount) {
                result.add(entry.getKey(), array.get(index));
            } else {
                result.add(entry.getKey(), value);
            }
        }
        return result;
    }

    /**
     * Elements that are not objects are copied as they are; object elements are deep-copied and
     * then projected.
     */
    private static JsonArray customMetricsAtCut(JsonArray customMetrics, int index, int cutCount) {
        JsonArray result = new JsonArray();
        for (JsonElement element : customMetrics) {
            if (!(element instanceof JsonObject customMetric)) {
                result.add(element);
                continue;
            }
            // The deep copy keeps the shared per-cut JSON unchanged. Without it the optimal
            // projection would find arrays already replaced by the active one.
            JsonObject projected = customMetric.deepCopy();
            projectPerCutArray(projected, "values", "value", index, cutCount);
            projectPerCutArray(projected, "valuesstd", "valuestd", index, cutCount);
            result.add(projected);
        }
        return result;
    }

    /**
     * Replaces an array under arrayKey with its element at index under valueKey, for example
     * values to value. This happens only when the array length equals cutCount; otherwise the
     * object is left untouched.
     */
    private static void projectPerCutArray(JsonObject object, String arrayKey, String valueKey, int index, int cutCount) {
        if (object.get(arrayKey) instanceof JsonArray values && values.size() == cutCount) {
            object.remove(arrayKey);
            object.add(valueKey, values.get(index));
        }
    }

    /**
     * Removes three progress members and stops if progress is not a JSON object. Otherwise it adds
     * stepsTiming, mapping each completed step's name to its time as a Long, read from the typed
     * snippet. The typed trainInfo and progress are dereferenced whenever the JSON has a progress
     * object.
     */
    private static void simplifyProgress(ModelSnippetData msd, JsonObject jo) {
        JsonUtils.removePath(jo, "trainInfo", "progress", "top_level_todo");
        JsonUtils.removePath(jo, "trainInfo", "progress", "stack");
        JsonUtils.removePath(jo, "trainInfo", "progress", "top_level_done");

        JsonElement elt = JsonUtils.getOrNull(jo, "trainInfo", "progress");
        if (!(elt instanceof JsonObject)) {
            return;
        }
        if (msd.getTrainInfo().progress.top_level_done != null) {
            JF.ObjectBuilder ob = JF.obj();
            msd.getTrainInfo().progress.top_level_done.forEach(e -> ob.with(e.name, Long.valueOf(e.time)));
            ((JsonObject) elt).add("stepsTiming", ob.get());
        }
    }

    private static void simplifyTrainInfo(JsonObject jo) {
        JsonUtils.removePath(jo, "trainInfo", "packagesVersion");
        JsonUtils.removePath(jo, "trainInfo", "pythonVersion");

        // Version fields are removed first, then the failure is collapsed.
        simplifyTrainInfoFailure(jo);
    }

    /**
     * The message becomes the first non-blank of message, detailedMessage, detailedMessageHTML and
     * stackTraceStr, truncated. It is the empty string when all four are blank. The other verbose
     * members are then removed. The cast throws if failure is present but not an object.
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

    private static String truncateError(String error) {
        // Example: a 5000-character error becomes its first 4000 characters plus the marker, while
        // exactly 4000 characters are returned unchanged.
        return error.length() <= MAX_ERROR_LENGTH ? error : error.substring(0, MAX_ERROR_LENGTH) + "<LARGE_TRUNCATED_ERROR>";
    }

    /**
     * StringUtils.isNotBlank skips null, empty and whitespace-only strings.
     */
    private static String firstNotBlank(String... strings) {
        for (String s : strings) {
            if (StringUtils.isNotBlank(s)) {
                return s;
            }
        }
        return "";
    }

    /**
     * Labels whose secret flag is true are removed through the iterator, which avoids a concurrent
     * modification error during the loop. Every label must be a JSON object, or getAsJsonObject
     * throws. A missing labels array leaves the snippet unchanged.
     */
    private static void removeSecrets(JsonObject jo) {
        JsonArray labels = (JsonArray) JsonUtils.getOrNull(jo, "userMeta", "labels");
        if (labels == null) {
            return;
        }

        Iterator<JsonElement> elts = labels.iterator();
        while (elts.hasNext()) {
            JsonElement elt = elts.next();
            JsonObject label = elt.getAsJsonObject();
            if (label.has(SECRET) && label.get(SECRET).getAsBoolean() == true) {
                elts.remove();
            } else {
                // Labels that are kept lose their secret member too, so no label in the output
                // carries the flag.
                JsonUtils.removePath(label, SECRET);
            }
        }
    }
}
