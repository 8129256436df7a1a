package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Shared helpers for aggregation filters. Filtering on an axis reads the aggregate at cells where
 * every other axis sits on its "___dku_total_value___" bin.
 */
abstract class AbstractAggregationModeEvaluator {
    /**
     * Provides the keep/discard decision used by mono-axis local aggregation based evaluation.
     */
    @FunctionalInterface
    protected interface MonoAxisKeptBinUpdater {
        /**
         * Updates the keep/discard result for a single non-total axis bin.
         *
         * @param keptBins bins selected so far
         * @param bin current axis bin
         * @param axisValue current axis value
         * @param aggregationValue evaluated aggregation value
         * @param nonNullCount evaluated non-null observation count
         */
        void updateKeptBins(boolean[] keptBins, int bin, String axisValue, double aggregationValue, long nonNullCount);
    }

    /**
     * Generic helper for mono-axis filters.
     * Total bins are always kept; for each non-total axis bin, it computes the local value and count
     * and lets the caller-provided updater decide.
     *
     * @param evalAxisLabels axis labels used for evaluation
     * @param evaluationTensor aggregation value evaluation tensor
     * @param evaluationCounts count evaluation tensor
     * @param axisIdx filtered axis index
     * @param updater callback updating keep/discard decisions
     * @return boolean mask indicating bins kept by the mono-axis filter
     */
    protected static boolean[] applyMonoAxisFilter(List<AxisElt>[] evalAxisLabels, DataTensor<?> evaluationTensor,
                                                   LongDataTensor evaluationCounts, int axisIdx,
                                                   MonoAxisKeptBinUpdater updater) {
        int[] totalBins = findTotalBins(evalAxisLabels);
        boolean[] keepAxisBins = new boolean[evalAxisLabels[axisIdx].size()];
        // Reused for every bin. It is only read when the resolver returns true, because a false
        // return can leave it partly overwritten.
        int[] evalCoordinates = new int[evalAxisLabels.length];

        for (int bin = 0; bin < keepAxisBins.length; bin++) {
            String label = evalAxisLabels[axisIdx].get(bin).label;
            // Total bins are kept whatever the updater would decide, so the totals row or column
            // survives filtering.
            if (Objects.equals(label, "___dku_total_value___")) {
                keepAxisBins[bin] = true;
                continue;
            }

            // If another axis has no total bin, there is no cell to read. The updater then gets
            // NaN and a count of 0, the same as an undefined value.
            boolean coordinateExists = resolveEvalCoordinatesForSingleAxis(bin, axisIdx, totalBins, evalCoordinates);
            double evaluatedValue = coordinateExists
                    ? getEvaluatedAggregationValue(evaluationTensor, evalCoordinates)
                    : Double.NaN;
            long evaluatedCount = coordinateExists
                    ? getEvaluatedCount(evaluationCounts, evalCoordinates)
                    : 0;

            updater.updateKeptBins(keepAxisBins, bin, label, evaluatedValue, evaluatedCount);
        }
        return keepAxisBins;
    }

    protected record RankedAxisBin<T extends Comparable<? super T>>(int bin, T axisValue, double value, long count) {}

    /**
     * Generic helper that returns the bins kept by top/least filters.
     *
     * @param rankedAxisBins ranked axis bins candidates
     * @param topLeastType filter mode (top or least)
     * @param maxToKeep maximum number of bins to keep
     * @param <T> axis value type used as tie breaker
     * @return bins kept by the filter
     */
    protected static <T extends Comparable<? super T>> Set<Integer> selectKeptRankingBins(
            Collection<RankedAxisBin<T>> rankedAxisBins,
            ChartFilter.AggregationTopLeastType topLeastType,
            int maxToKeep) {
        // Sorts a copy, so the caller's collection keeps its order.
        List<RankedAxisBin<T>> ranked = new ArrayList<>(rankedAxisBins);
        ranked.sort(buildRankedAxisBinComparator(topLeastType));

        Set<Integer> keptBins = new HashSet<>();
        int kept = 0;
        for (RankedAxisBin<T> e : ranked) {
            // A maxToKeep of zero or below keeps nothing.
            if (kept >= maxToKeep) {
                break;
            }
            // NaN or zero-count entries are skipped without using up a slot. They sort last, so
            // once one is reached, every later entry is skipped too.
            if (Double.isNaN(e.value) || e.count <= 0) {
                continue;
            }
            keptBins.add(e.bin());
            kept++;
        }

        return keptBins;
    }

    /**
     * Resolves evaluation coordinates for mono-axis local aggregation evaluation.
     * The selected axis follows the candidate bin while other axes are pinned to total bins.
     *
     * @param axisBin bin to evaluate on the filtered axis
     * @param axisIdx filtered axis index
     * @param totalBins non-filtered axes coordinates pointing to total bins
     * @param evalCoordinates target evaluation coordinates
     * @return true if all coordinates were successfully resolved
     */
    protected static final boolean resolveEvalCoordinatesForSingleAxis(int axisBin, int axisIdx, int[] totalBins, int[] evalCoordinates) {
        // Returns false on the first non-filtered axis without a total bin (-1). Coordinates
        // before it are already written.
        for (int d = 0; d < evalCoordinates.length; d++) {
            if (d == axisIdx) {
                evalCoordinates[d] = axisBin;
            } else {
                if (totalBins[d] < 0) {
                    return false;
                }
                evalCoordinates[d] = totalBins[d];
            }
        }
        return true;
    }

    /**
     * Resolves partial-axis evaluation coordinates for multi-axis local aggregation evaluation.
     * Bins on kept axes are preserved while other axes are pinned to total bins.
     *
     * @param bins candidate coordinates
     * @param keptAxes axes to preserve
     * @param totalBins non-filtered axes coordinates pointing to total bins
     * @param evalCoordinates target evaluation coordinates
     * @return true if all coordinates were successfully resolved
     */
    protected static boolean resolveEvalCoordinates(int[] bins, List<Integer> keptAxes, int[] totalBins, int[] evalCoordinates) {
        for (int d = 0; d < bins.length; d++) {
            // List.contains is linear, so this costs dimensions times kept axes per call.
            if (keptAxes.contains(d)) {
                evalCoordinates[d] = bins[d];
            } else {
                if (totalBins[d] < 0) {
                    return false;
                }
                evalCoordinates[d] = totalBins[d];
            }
        }
        return true;
    }

    /**
     * Finds the total bin coordinate for each axis.
     *
     * @param axisLabels labels for each axis
     * @return total bin index per axis (-1 if not found)
     */
    protected static int[] findTotalBins(List<AxisElt>[] axisLabels) {
        int[] totalBins = new int[axisLabels.length];
        // -1 marks an axis with no total label. The first total label found on an axis wins.
        Arrays.fill(totalBins, -1);

        for (int d = 0; d < axisLabels.length; d++) {
            for (int bin = 0; bin < axisLabels[d].size(); bin++) {
                if (Objects.equals(axisLabels[d].get(bin).label, "___dku_total_value___")) {
                    totalBins[d] = bin;
                    break;
                }
            }
        }
        return totalBins;
    }

    /**
     * Builds a stable key for a tuple of selected axes.
     *
     * @param tupleCoordinates coordinates for the full tensor
     * @param selectedAxisIdxs axes participating in the tuple
     * @return unique key
     */
    protected static String buildTupleKeyFromCoordinates(int[] tupleCoordinates, List<Integer> selectedAxisIdxs) {
        // The axis index is part of the key, so equal bins on different axes never collide. For
        // example, axes [0, 2] with coordinates [3, 1, 5] give "0:3|2:5".
        StringBuilder sb = new StringBuilder();
        for (Integer selectedAxisIdx : selectedAxisIdxs) {
            if (!sb.isEmpty()) {
                sb.append('|');
            }
            sb.append(selectedAxisIdx).append(':').append(tupleCoordinates[selectedAxisIdx]);
        }
        return sb.toString();
    }

    /**
     * Checks if any selected axis is on a total label.
     *
     * @param coordinates tensor coordinates
     * @param selectedAxisIdxs axes to check
     * @param axisLabels axes labels
     * @return true if at least one selected axis is on total label
     */
    protected static boolean hasTotalInSelectedAxes(int[] coordinates, List<Integer> selectedAxisIdxs,
                                                    List<AxisElt>[] axisLabels) {
        for (Integer selectedAxisIdx : selectedAxisIdxs) {
            // Each selected coordinate must be a valid index into that axis's labels, or get
            // throws.
            if (Objects.equals(axisLabels[selectedAxisIdx].get(coordinates[selectedAxisIdx]).label, "___dku_total_value___")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks if any axis is currently on a total label.
     *
     * @param coordinates tensor coordinates
     * @param axisLabels axis labels used to resolve coordinate labels
     * @return true if at least one axis is on total label
     */
    protected static boolean hasTotalOnAnyAxis(int[] coordinates, List<AxisElt>[] axisLabels) {
        for (int d = 0; d < coordinates.length; d++) {
            if (Objects.equals(axisLabels[d].get(coordinates[d]).label, "___dku_total_value___")) {
                return true;
            }
        }
        return false;
    }

    protected static double getEvaluatedAggregationValue(DataTensor<?> evaluationTensor, int[] evalCoordinates) {
        // Coordinates of the wrong length or out of range give NaN instead of an exception.
        if (!hasValidCoordinates(evaluationTensor.axisLengths, evalCoordinates)) {
            return Double.NaN;
        }
        return getEvaluatedAggregationValue(evaluationTensor, evaluationTensor.loc(evalCoordinates));
    }

    protected static double getEvaluatedAggregationValue(DataTensor<?> evaluationTensor, int evalLoc) {
        if (evalLoc < 0 || evalLoc >= evaluationTensor.tensorSize) {
            return Double.NaN;
        }
        double value = evaluationTensor.getAsDouble(evalLoc);
        // Infinite values count as undefined, just like NaN.
        boolean valueDefined = !Double.isNaN(value) && !Double.isInfinite(value);
        if (!valueDefined) {
            return Double.NaN;
        }
        // When non-null counts exist, a cell with no non-null contribution is undefined even if a
        // value is stored. A location past the counts array is undefined too.
        if (evaluationTensor.nonNullCounts != null
                && (evalLoc >= evaluationTensor.nonNullCounts.length || evaluationTensor.nonNullCounts[evalLoc] <= 0)) {
            return Double.NaN;
        }
        return value;
    }

    protected static long getEvaluatedCount(LongDataTensor countsTensor, int[] evalCoordinates) {
        // A missing counts tensor or invalid coordinates count as zero observations.
        if (countsTensor == null || !hasValidCoordinates(countsTensor.axisLengths, evalCoordinates)) {
            return 0L;
        }
        int countLoc = countsTensor.loc(evalCoordinates);
        if (countLoc < 0 || countLoc >= countsTensor.tensor.length) {
            return 0L;
        }
        return countsTensor.tensor[countLoc];
    }

    private static boolean hasValidCoordinates(int[] tensorAxisLengths, int[] coordinates) {
        if (coordinates == null || tensorAxisLengths == null || coordinates.length != tensorAxisLengths.length) {
            return false;
        }
        for (int i = 0; i < coordinates.length; i++) {
            if (coordinates[i] < 0 || coordinates[i] >= tensorAxisLengths[i]) {
                return false;
            }
        }
        return true;
    }

    protected static <T extends Comparable<? super T>> Comparator<RankedAxisBin<T>> buildRankedAxisBinComparator(ChartFilter.AggregationTopLeastType topLeastType) {
        // TOP ranks by descending value, LEAST by ascending value.
        Comparator<Double> valueComparator = topLeastType == ChartFilter.AggregationTopLeastType.TOP
                ? Comparator.reverseOrder()
                : Comparator.naturalOrder();

        // The NaN key comes first because Double ordering places NaN above every number, so
        // reverse order would rank NaN first for TOP. Ties break on ascending axis value, nulls
        // last, for both modes. For example, TOP over (b=5, x=NaN, a=5) orders a, b, x.
        return Comparator
                .comparing((RankedAxisBin<T> axisBin) -> Double.isNaN(axisBin.value) ? 1 : 0)
                .thenComparing(RankedAxisBin::value, valueComparator)
                .thenComparing(RankedAxisBin::axisValue, Comparator.nullsLast(Comparator.naturalOrder()));
    }
}
