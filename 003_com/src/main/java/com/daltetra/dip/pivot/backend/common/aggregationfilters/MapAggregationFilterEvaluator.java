/*
 * Decides which bins of a map chart survive its aggregation filters, for both grid maps and
 * admin-area maps. Each public entry point first turns its response into a common shape: an axis
 * length, one label and one count per bin, and one double value per filter and bin. The two shapes
 * then share one loop, which starts with every bin kept and intersects it with the bins each
 * filter keeps. Grid responses read their values lazily from result tensors, while admin responses
 * are parsed once from GeoJSON up front.
 */
package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrGridResponse;
import com.daltetra.dip.pivot.backend.model.maps.PTMapAggrResponse;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MapAggregationFilterEvaluator extends AbstractAggregationModeEvaluator {

    public static Set<Integer> evaluateGridMapFilterBins(PTMapAggrGridResponse evaluationResponse,
                                                         List<Aggregation> evaluationAggregations,
                                                         List<RowFilter> aggregationFilters) {
        validateEvaluationAggregationsCount(evaluationAggregations, aggregationFilters.size());

        // A missing counts tensor gives an axis length of 0, so no bins exist and the returned set
        // is empty whatever the filters say.
        int axisLength = evaluationResponse.counts == null ? 0 : evaluationResponse.counts.data.length;
        long[] counts = evaluationResponse.counts == null ? new long[axisLength] : evaluationResponse.counts.data;
        // Grid bins have no labels of their own, so each bin is labelled with its index as text,
        // e.g. "0", "1", "2"; top/least ranking can fall back on these labels.
        String[] axisValues = createDefaultLabels(axisLength);
        return evaluateMapFilters(axisLength, axisValues, counts, aggregationFilters,
                (filterIndex, aggregationFilter) ->
                        extractGridFilterValues(evaluationResponse, evaluationAggregations, filterIndex, aggregationFilter, axisLength));
    }

    public static Set<Integer> evaluateAdminMapFilters(PTMapAggrResponse evaluationResponse,
                                                       List<Aggregation> evaluationAggregations,
                                                       List<RowFilter> aggregationFilters) {
        validateEvaluationAggregationsCount(evaluationAggregations, aggregationFilters.size());

        // The whole GeoJSON is parsed before any filter runs, so each filter's values are only an
        // array lookup by index.
        AdminEvaluationData adminData = parseAdminEvaluationResponse(evaluationResponse, evaluationAggregations, aggregationFilters.size());
        return evaluateMapFilters(adminData.axisLength, adminData.labels, adminData.counts, aggregationFilters,
                (filterIndex, aggregationFilter) -> adminData.filterValues[filterIndex]);
    }

    @FunctionalInterface
    private interface FilterValuesProvider {
        double[] getFilterValues(int filterIndex, RowFilter aggregationFilter);
    }

    private static <T extends Comparable<? super T>> Set<Integer> evaluateMapFilters(int axisLength,
                                                                                     T[] axisValues,
                                                                                     long[] counts,
                                                                                     List<RowFilter> aggregationFilters,
                                                                                     FilterValuesProvider filterValuesProvider) {
        // Kept bins start as the full range 0..axisLength-1, so an empty filter list keeps every
        // bin.
        Set<Integer> keptBins = new HashSet<>();
        for (int bin = 0; bin < axisLength; bin++) {
            keptBins.add(bin);
        }

        for (int filterIndex = 0; filterIndex < aggregationFilters.size(); filterIndex++) {
            RowFilter aggregationFilter = aggregationFilters.get(filterIndex);
            ChartFilter.AggregationFilterOptions options =
                    AggregationFilterEvaluator.getAggregationFilterOptions(aggregationFilter);
            double[] filterValues = filterValuesProvider.getFilterValues(filterIndex, aggregationFilter);
            // This switch expression over the mode enum has no default, so a new mode fails to
            // compile until it gets a case here.
            Set<Integer> filterKeptBins = switch (options.mode) {
                case CONSTRAINT -> evaluateConstraintFilter(aggregationFilter, filterValues, axisLength);
                case TOP_LEAST -> evaluateTopLeastFilter(aggregationFilter, axisValues, counts, filterValues, axisLength);
            };
            // Filters combine with AND: with 4 bins, a filter keeping {0,1,3} and another keeping
            // {1,2,3} leave {1,3}.
            keptBins.retainAll(filterKeptBins);
        }

        return keptBins;
    }

    private static Set<Integer> evaluateConstraintFilter(RowFilter aggregationFilter, double[] filterValues, int axisLength) {
        List<ChartFilter.AggregationConstraintExpression> constraints =
                AggregationConstraintFilterEvaluator.getAggregationFilterConstraints(aggregationFilter);
        Set<Integer> keptBins = new HashSet<>();
        for (int bin = 0; bin < axisLength; bin++) {
            // Each bin is tested on its own against the filter's constraint clauses; bins whose
            // value was never found reach this test as NaN.
            if (AggregationConstraintFilterEvaluator.evaluateConstraintClauses(constraints, filterValues[bin])) {
                keptBins.add(bin);
            }
        }
        return keptBins;
    }

    private static <T extends Comparable<? super T>> Set<Integer> evaluateTopLeastFilter(RowFilter aggregationFilter,
                                                                                         T[] labels,
                                                                                         long[] counts,
                                                                                         double[] filterValues,
                                                                                         int axisLength) {
        List<RankedAxisBin<T>> rankedBins = new ArrayList<>(axisLength);
        for (int bin = 0; bin < axisLength; bin++) {
            // Label, value and count travel together in one entry, so the shared ranking step in
            // the parent class can order bins and break ties without index lookups.
            rankedBins.add(new RankedAxisBin<>(bin, labels[bin], filterValues[bin], counts[bin]));
        }
        ChartFilter.AggregationTopLeast topLeast = AggregationTopLeastFilterEvaluator.getAggregationFilterTopLeast(aggregationFilter);
        // The ranking result already is the set of kept bins; it is returned as is and intersected
        // by the caller.
        return selectKeptRankingBins(rankedBins, topLeast.type, topLeast.limit);
    }

    private static double[] extractGridFilterValues(PTMapAggrGridResponse evaluationResponse,
                                                    List<Aggregation> evaluationAggregations,
                                                    int filterIndex,
                                                    RowFilter aggregationFilter,
                                                    int axisLength) {
        Aggregation evaluationAggregation = getEvaluationAggregation(evaluationAggregations, filterIndex);
        // The filter's evaluation aggregation is matched by position: filter i reads the tensor
        // stored under the id of evaluation aggregation i.
        DataTensor<?> evaluationTensor = evaluationResponse.aggregations.get(evaluationAggregation.id);
        if (evaluationTensor == null) {
            throw ErrorContext.iaef("Missing grid map aggregation evaluation result for id %s", evaluationAggregation.id);
        }
        // Checked before the loop so that a non-numeric result is rejected as a whole instead of
        // failing partway through the bins.
        AggregationFilterEvaluator.ensureNumericAggregationResult(evaluationTensor, aggregationFilter);

        double[] values = new double[axisLength];
        Arrays.fill(values, Double.NaN);
        for (int bin = 0; bin < axisLength; bin++) {
            values[bin] = getEvaluatedAggregationValue(evaluationTensor, bin);
        }
        return values;
    }

    private static AdminEvaluationData parseAdminEvaluationResponse(PTMapAggrResponse evaluationResponse,
                                                                    List<Aggregation> evaluationAggregations,
                                                                    int numAggregationFilters) {
        // Only the "features" array is read; a missing array leaves the axis length at 0.
        JSONObject root = new JSONObject(evaluationResponse.geoJson);
        JSONArray features = root.optJSONArray("features");

        // The first pass only finds the largest binIndex, so the arrays can be sized before any
        // values are written.
        int maxBinIndex = -1;
        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.optJSONObject(i);
                JSONObject properties = feature == null ? null : feature.optJSONObject("properties");
                if (properties != null) {
                    maxBinIndex = Math.max(maxBinIndex, properties.optInt("binIndex", -1));
                }
            }
        }

        // With features whose binIndex values are 0, 2 and 5, the axis length is 6; bins 1, 3 and
        // 4 keep count 0, their index label and NaN values. If no feature has a binIndex, -1 + 1
        // gives 0.
        int axisLength = Math.max(0, maxBinIndex + 1);
        String[] labels = createDefaultLabels(axisLength);
        long[] counts = new long[axisLength];
        double[][] filterValues = new double[numAggregationFilters][axisLength];
        for (double[] values : filterValues) {
            // NaN marks a bin with no usable value for that filter, so bins with no feature, or
            // whose property is missing, stay distinguishable from a real 0.
            Arrays.fill(values, Double.NaN);
        }

        if (features != null) {
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = features.optJSONObject(i);
                JSONObject properties = feature == null ? null : feature.optJSONObject("properties");
                if (properties == null) {
                    continue;
                }

                int binIndex = properties.optInt("binIndex", -1);
                // Features that have properties but no binIndex read as -1 and are skipped here.
                if (binIndex < 0 || binIndex >= axisLength) {
                    continue;
                }

                // If two features share a binIndex, the later one overwrites the count and label
                // of the earlier one.
                counts[binIndex] = properties.optLong("count", 0);
                labels[binIndex] = properties.optString("label", labels[binIndex]);
                for (int filterIndex = 0; filterIndex < numAggregationFilters; filterIndex++) {
                    Aggregation evaluationAggregation = getEvaluationAggregation(evaluationAggregations, filterIndex);
                    // Properties are looked up by the evaluation aggregation's id; absent and
                    // JSON-null entries leave the NaN in place.
                    if (!properties.has(evaluationAggregation.id) || properties.isNull(evaluationAggregation.id)) {
                        continue;
                    }
                    double value = properties.optDouble(evaluationAggregation.id, Double.NaN);
                    // Only finite numbers are stored; an infinite value, or any value optDouble
                    // cannot read as a number, also stays NaN.
                    if (!Double.isNaN(value) && !Double.isInfinite(value)) {
                        filterValues[filterIndex][binIndex] = value;
                    }
                }
            }
        }

        return new AdminEvaluationData(axisLength, labels, counts, filterValues);
    }

    private static Aggregation getEvaluationAggregation(List<Aggregation> evaluationAggregations, int filterIndex) {
        // Guards the positional match between filter index and evaluation aggregation, and turns a
        // bad index or a missing id into a clear error.
        if (filterIndex < 0 || filterIndex >= evaluationAggregations.size()) {
            throw ErrorContext.iaef("Internal error while evaluating aggregation filters: missing evaluation aggregation at index %s", filterIndex);
        }
        Aggregation evaluationAggregation = evaluationAggregations.get(filterIndex);
        if (evaluationAggregation == null || evaluationAggregation.id == null) {
            throw ErrorContext.iaef("Internal error while evaluating aggregation filters: missing evaluation aggregation id at index %s", filterIndex);
        }
        return evaluationAggregation;
    }

    private static void validateEvaluationAggregationsCount(List<Aggregation> evaluationAggregations,
                                                            int numAggregationFilters) {
        // More evaluation aggregations than filters is accepted, and the extras are ignored.
        // aggregationFilters itself must not be null, since the caller reads its size before this
        // check.
        if (evaluationAggregations == null || evaluationAggregations.size() < numAggregationFilters) {
            throw ErrorContext.iaef("Internal error while evaluating aggregation filters: expected at least %s evaluation aggregations, got %s",
                    numAggregationFilters, evaluationAggregations == null ? 0 : evaluationAggregations.size());
        }
    }

    private static String[] createDefaultLabels(int axisLength) {
        String[] labels = new String[axisLength];
        for (int bin = 0; bin < axisLength; bin++) {
            labels[bin] = String.valueOf(bin);
        }
        return labels;
    }

    /**
     * Carries the parsed admin response; filterValues is indexed as [filterIndex][bin], and each
     * row has axisLength entries.
     */
    private record AdminEvaluationData(int axisLength,
                                       String[] labels,
                                       long[] counts,
                                       double[][] filterValues) {
    }

}
