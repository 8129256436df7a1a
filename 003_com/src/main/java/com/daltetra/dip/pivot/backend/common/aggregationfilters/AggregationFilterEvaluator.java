/*
 * Evaluates a list of aggregation filters against a pivot tensor response and produces a per-cell
 * keep mask, along with copies of the response's axis labels and axis lengths. Filter i is paired
 * with aggregation i of the response, which must be numerical, and the filter's mode selects
 * constraint or top/least evaluation. Filters that reduce to a single axis yield per-bin keep
 * arrays; these are ANDed per axis and applied to the cells in one pass at the end. Multi-axis
 * evaluations receive the outcome and the response directly.
 */
package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shared helpers for in-memory aggregation filter evaluation on PivotTableTensor responses.
 */
public final class AggregationFilterEvaluator {
    private AggregationFilterEvaluator() {}

    /**
     * Result of one evaluation; all arrays are sized from the counts tensor of the response that
     * was evaluated.
     */
    public static class TensorAggregationFiltersOutcome {
        /**
         * One flag per flat location of the counts tensor; false means the cell was filtered out.
         */
        public boolean[] keptCells;
        /**
         * Per-axis label lists copied from the response, so the outcome can be changed without
         * altering the response's own lists.
         */
        public List<AxisElt>[] baseAxisLabels;
        /**
         * Cloned from the counts axis lengths, so later edits to the outcome leave the response
         * untouched.
         */
        public int[] baseAxisLengths;
    }

    /**
     * Requires the response's aggregations to hold one tensor per filter, in the same order as the
     * filters. With an empty filter list every cell stays kept. Invalid modes, missing axis
     * definitions or non-numeric aggregations raise an IllegalArgumentException through
     * ErrorContext.
     */
    public static TensorAggregationFiltersOutcome evaluateTensorFilters(
            PivotTableTensorRequest aggregationFiltersPivotRequest,
            PivotTableTensorResponse aggregationFiltersPivotResponse,
            List<RowFilter> aggregationFilters) {
        logger.debug("Start evaluating aggregation filters in memory");

        TensorAggregationFiltersOutcome outcome = new TensorAggregationFiltersOutcome();
        outcome.baseAxisLabels = copyAxisLabels(aggregationFiltersPivotResponse.axisLabels);
        outcome.baseAxisLengths = aggregationFiltersPivotResponse.counts.axisLengths.clone();
        // Every cell starts as kept, and filters only ever clear flags, so the final result is the
        // intersection of all filters.
        outcome.keptCells = new boolean[aggregationFiltersPivotResponse.counts.tensor.length];
        Arrays.fill(outcome.keptCells, true);
        // Axis index mapped to a per-bin keep array, accumulated across mono-axis filters so two
        // filters on the same axis combine with AND.
        Map<Integer, boolean[]> axisKeeps = new HashMap<>();
        // Tracks whether any mono-axis result exists, so the full cell scan can be skipped
        // otherwise.
        boolean hasFilteredAxis = false;

        for (int filterIdx = 0; filterIdx < aggregationFilters.size(); filterIdx++) {
            RowFilter aggregationFilter = aggregationFilters.get(filterIdx);
            ChartFilter.AggregationFilterOptions options = getAggregationFilterOptions(aggregationFilter);
            // The filter's position in the list is also the index of its evaluation aggregation in
            // the response.
            DataTensor<?> evaluationTensor = getFilterAggregationResult(aggregationFiltersPivotResponse, filterIdx);
            ensureNumericAggregationResult(evaluationTensor, aggregationFilter);

            switch (options.mode) {
                case CONSTRAINT -> {
                    // Null means the options carried no constraint indexes; an empty list is
                    // expanded to every request axis, e.g. three axes give [0, 1, 2], which takes
                    // the multi-axis branch.
                    List<Integer> effectiveConstraintAxisIdxs = getEffectiveConstraintAxisIdxsForTensor(
                            aggregationFilter, aggregationFiltersPivotRequest.axes.length
                    );
                    if (effectiveConstraintAxisIdxs == null) {
                        throw ErrorContext.iae("Missing constraintAxisIndexes while evaluating CONSTRAINT aggregation filter");
                    }

                    // With one axis, each bin's decision does not depend on the other axes, so it
                    // is recorded per axis instead of per cell.
                    if (effectiveConstraintAxisIdxs.size() == 1) {
                        int axisIdx = effectiveConstraintAxisIdxs.get(0);
                        boolean[] keepAxisBins = AggregationConstraintFilterEvaluator.evaluateMonoAxis(
                                aggregationFilter,
                                aggregationFiltersPivotResponse.axisLabels,
                                evaluationTensor,
                                aggregationFiltersPivotResponse.counts,
                                axisIdx
                        );
                        mergeAxisKeep(axisKeeps, axisIdx, keepAxisBins);
                        hasFilteredAxis = true;
                    } else {
                        // Several axes are constrained jointly, so the outcome is passed in and
                        // cell decisions are left to the evaluator.
                        AggregationConstraintFilterEvaluator.evaluateMultiAxis(
                                aggregationFilter,
                                outcome,
                                aggregationFiltersPivotResponse,
                                evaluationTensor,
                                effectiveConstraintAxisIdxs
                        );
                    }
                }
                case TOP_LEAST -> {
                    Integer rankingAxisIdx = getAggregationFilterRankingAxisIdx(aggregationFilter);
                    if (rankingAxisIdx == null) {
                        throw ErrorContext.iae("Missing rankingAxisIdx while evaluating TOP_LEAST aggregation filter");
                    }
                    // An empty result means ranking over the whole axis; a non-empty result ranks
                    // separately within each partition.
                    List<Integer> partitionAxisIdxs = resolveTopLeastPartitionAxisIdxs(
                            aggregationFilter,
                            aggregationFiltersPivotRequest.axes.length,
                            rankingAxisIdx
                    );

                    if (partitionAxisIdxs.isEmpty()) {
                        boolean[] keepAxisBins = AggregationTopLeastFilterEvaluator.evaluateMonoAxis(
                                aggregationFilter,
                                aggregationFiltersPivotResponse.axisLabels,
                                evaluationTensor,
                                aggregationFiltersPivotResponse.counts,
                                rankingAxisIdx
                        );
                        mergeAxisKeep(axisKeeps, rankingAxisIdx, keepAxisBins);
                        hasFilteredAxis = true;
                    } else {
                        AggregationTopLeastFilterEvaluator.evaluateMultiAxis(
                                aggregationFilter,
                                outcome,
                                aggregationFiltersPivotResponse,
                                evaluationTensor,
                                rankingAxisIdx,
                                partitionAxisIdxs
                        );
                    }
                }
                // Any mode other than CONSTRAINT and TOP_LEAST is rejected.
                default -> throw ErrorContext.iaef("Unsupported aggregation filter mode: %s", options.mode);
            }
        }

        // The per-axis decisions are applied only after all filters ran, so merged keeps from
        // several filters are seen together.
        if (hasFilteredAxis) {
            applyAxisKeepsOnCells(aggregationFiltersPivotResponse.counts, outcome.keptCells, axisKeeps);
        }

        return outcome;
    }

    /**
     * Turns an out-of-range index into an IllegalArgumentException instead of an index error from
     * the list.
     */
    public static DataTensor<?> getFilterAggregationResult(PivotTableTensorResponse response, int aggregationIndex) {
        if (response.aggregations.isEmpty() || aggregationIndex < 0 || aggregationIndex >= response.aggregations.size()) {
            throw ErrorContext.iaef("Internal error while evaluating aggregation filter: missing evaluation aggregation at index %s", aggregationIndex);
        }
        return response.aggregations.get(aggregationIndex);
    }

    /**
     * Only NUMERICAL tensors are accepted; the message names the aggregation function taken from
     * the filter's options.
     */
    public static void ensureNumericAggregationResult(DataTensor<?> aggregationTensor, RowFilter aggregationFilter) {
        if (aggregationTensor.type != TensorType.NUMERICAL) {
            throw ErrorContext.iaef(
                    "Aggregation filter requires numeric aggregation result, got %s",
                    getAggregationFilterOptions(aggregationFilter).aggregation.function
            );
        }
    }

    /**
     * Null-safe: a null filter yields null options.
     */
    static ChartFilter.AggregationFilterOptions getAggregationFilterOptions(RowFilter filter) {
        return filter == null ? null : filter.aggregationFilterOptions;
    }

    private static ChartFilter.AggregationFilterAxesDef getAggregationFilterAxesDef(RowFilter filter) {
        ChartFilter.AggregationFilterOptions options = getAggregationFilterOptions(filter);
        return options == null ? null : options.axesDef;
    }

    private static List<Integer> getAggregationFilterConstraintAxisIndexes(RowFilter filter) {
        ChartFilter.AggregationFilterAxesDef axesDef = getAggregationFilterAxesDef(filter);
        return axesDef == null ? null : axesDef.constraintAxisIndexes;
    }

    private static Integer getAggregationFilterRankingAxisIdx(RowFilter filter) {
        ChartFilter.AggregationFilterAxesDef axesDef = getAggregationFilterAxesDef(filter);
        return axesDef == null ? null : axesDef.rankingAxisIdx;
    }

    private static List<Integer> getAggregationFilterPartitionAxisIndexes(RowFilter filter) {
        ChartFilter.AggregationFilterAxesDef axesDef = getAggregationFilterAxesDef(filter);
        return axesDef == null ? null : axesDef.partitionAxisIndexes;
    }

    /**
     * Builds [0, 1, ..., axisCount - 1]; zero gives an empty list.
     */
    private static List<Integer> buildAllRequestAxisIdxs(int axisCount) {
        List<Integer> allAxisIdxs = new ArrayList<>(axisCount);
        for (int axis = 0; axis < axisCount; axis++) {
            allAxisIdxs.add(axis);
        }
        return allAxisIdxs;
    }

    /**
     * Returns null when indexes are absent and all axes when the list is empty; a non-empty list
     * is returned unchanged and is not range-checked here.
     */
    private static List<Integer> getEffectiveConstraintAxisIdxsForTensor(
            RowFilter filter,
            int requestAxisCount) {
        List<Integer> constraintAxisIndexes = getAggregationFilterConstraintAxisIndexes(filter);

        if (constraintAxisIndexes == null) return null;

        // An empty list means "all request axes".
        if (constraintAxisIndexes.isEmpty()) return buildAllRequestAxisIdxs(requestAxisCount);

        return constraintAxisIndexes;
    }

    /**
     * Null gives no partitions. An empty list gives every axis except the ranking axis, e.g. four
     * axes with ranking axis 1 give [0, 2, 3]. Otherwise, nulls, out-of-range indexes and the
     * ranking axis are dropped, and duplicates are removed. If every entry is dropped, the caller
     * takes the mono-axis path.
     */
    private static List<Integer> resolveTopLeastPartitionAxisIdxs(
            RowFilter filter,
            int requestAxisCount,
            int rankingAxisIdx) {
        List<Integer> partitionAxisIndexes = getAggregationFilterPartitionAxisIndexes(filter);
        if (partitionAxisIndexes == null) {
            return new ArrayList<>();
        }

        if (partitionAxisIndexes.isEmpty()) {
            // The max guards the capacity when the request has no axes.
            List<Integer> axisIdxs = new ArrayList<>(Math.max(0, requestAxisCount - 1));
            for (int axis = 0; axis < requestAxisCount; axis++) {
                if (axis != rankingAxisIdx) {
                    axisIdxs.add(axis);
                }
            }
            return axisIdxs;
        }

        Set<Integer> seen = new HashSet<>();
        for (Integer axisIndex : partitionAxisIndexes) {
            if (axisIndex == null) continue;
            if (axisIndex < 0 || axisIndex >= requestAxisCount || axisIndex == rankingAxisIdx) continue;
            seen.add(axisIndex);
        }
        // Order follows HashSet iteration, not input order, and Stream.toList returns an
        // unmodifiable list.
        return seen.stream().toList();
    }

    /**
     * The first array for an axis is stored as is and later mutated in place. Later arrays are
     * ANDed into it, and bins past the shorter array are cleared. For example, existing [T, T, T]
     * merged with [T, F] becomes [T, F, F]; extra entries in a longer new array are ignored.
     */
    private static void mergeAxisKeep(
            Map<Integer, boolean[]> axisKeeps,
            int axisIdx,
            boolean[] keepAxisBins) {
        boolean[] existing = axisKeeps.get(axisIdx);
        if (existing == null) {
            axisKeeps.put(axisIdx, keepAxisBins);
            return;
        }
        int max = Math.min(existing.length, keepAxisBins.length);
        for (int i = 0; i < max; i++) {
            existing[i] = existing[i] && keepAxisBins[i];
        }
        for (int i = max; i < existing.length; i++) {
            existing[i] = false;
        }
    }

    /**
     * A cell is dropped when any filtered axis marks its bin false or its bin lies past that
     * axis's keep array. For example, with keeps {0: [T, F]}, a cell at coordinates (1, 2) is
     * dropped. Cells already cleared by multi-axis filters are skipped.
     */
    private static void applyAxisKeepsOnCells(
            LongDataTensor counts,
            boolean[] keptCells,
            Map<Integer, boolean[]> axisKeeps) {
        for (int loc = 0; loc < counts.tensor.length; loc++) {
            if (!keptCells[loc]) continue;
            // Coordinates are indexed by axis, matching the keys of axisKeeps.
            int[] coordinates = counts.getCoordinates(loc);
            for (Map.Entry<Integer, boolean[]> entry : axisKeeps.entrySet()) {
                int axisIdx = entry.getKey();
                boolean[] keepAxisBins = entry.getValue();
                int axisBin = coordinates[axisIdx];
                if (axisBin >= keepAxisBins.length || !keepAxisBins[axisBin]) {
                    keptCells[loc] = false;
                    break;
                }
            }
        }
    }

    /**
     * Java cannot create a generic array directly, so a raw List array is allocated and the
     * unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    private static List<AxisElt>[] copyAxisLabels(List<AxisElt>[] axisLabels) {
        List<AxisElt>[] copied = new List[axisLabels.length];
        for (int axis = 0; axis < axisLabels.length; axis++) {
            // Shallow copy: the lists are new, the AxisElt labels are shared.
            copied[axis] = new ArrayList<>(axisLabels[axis]);
        }
        return copied;
    }

    /**
     * Debug logging is emitted when evaluation starts.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.charts.aggregation_filters.evaluator");
}
