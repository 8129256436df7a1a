/*
 * Applies TOP_LEAST aggregation filters by ranking axis bins on their evaluated aggregation value
 * and count. It keeps only the bins that selectKeptRankingBins picks for the filter's type and
 * limit. The mono axis path collects one candidate per bin of one axis and returns a keep mask
 * indexed by bin. The multi axis path ranks the ranking axis bins separately inside each
 * combination of partition axis bins and clears outcome.keptCells for every cell that loses or
 * lies on a total bin. Both paths read values from evaluationTensor and counts from the evaluation
 * counts tensor.
 */
package com.daltetra.dip.pivot.backend.common.aggregationfilters;

import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.model.RowFilter;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Evaluates TOP_LEAST aggregation filters for mono and multi axis evaluations.
 */
class AggregationTopLeastFilterEvaluator extends AbstractAggregationModeEvaluator {

    /**
     * Evaluate a TOP_LEAST filter on a single source axis.
     */
    static boolean[] evaluateMonoAxis(RowFilter aggregationFilter,
                                                                  List<AxisElt>[] evalAxisLabels,
                                                                  DataTensor<?> evaluationTensor,
                                                                  LongDataTensor evaluationCounts,
                                                                  int axisIdx) {
        // The callback only records each bin it is given and leaves axisKeepMask alone, so the
        // returned mask starts as whatever applyMonoAxisFilter set.
        List<RankedAxisBin<String>> rankedBins = new ArrayList<>();
        boolean[] keepAxisBins = applyMonoAxisFilter(
                evalAxisLabels,
                evaluationTensor,
                evaluationCounts,
                axisIdx,
                (axisKeepMask, bin, label, evaluatedValue, evaluatedCount)
                    -> rankedBins.add(new RankedAxisBin<>(bin, label, evaluatedValue, evaluatedCount))
        );

        var topLeast = getAggregationFilterTopLeast(aggregationFilter);
        Set<Integer> keptBins = selectKeptRankingBins(rankedBins, topLeast.type, topLeast.limit);
        // Selected bins are switched on in the mask and none are switched off, so a bin that is
        // already true stays true.
        for (Integer keptBin : keptBins) {
            keepAxisBins[keptBin] = true;
        }
        return keepAxisBins;
    }

    /**
     * Evaluate a TOP_LEAST filter for multi axis source requests.
     */
    static void evaluateMultiAxis(RowFilter aggregationFilter,
                                                          AggregationFilterEvaluator.TensorAggregationFiltersOutcome outcome,
                                                          PivotTableTensorResponse evaluationResponse,
                                                          DataTensor<?> evaluationTensor,
                                                          int rankingAxisIdx,
                                                          List<Integer> partitionAxisIdxs) {
        int[] totalBins = findTotalBins(evaluationResponse.axisLabels);
        // evalCoordinates is one scratch buffer that each resolveEvalCoordinates call rewrites and
        // the next two lines read straight away, so its contents must not be kept between
        // iterations.
        int[] evalCoordinates = new int[evaluationResponse.axisLabels.length];
        // Each partition key and ranking bin pair maps to one candidate. Only the first kept cell
        // seen for a pair creates it, since resolveEvalCoordinates is given only the ranking and
        // partition axes.
        Map<String, Map<Integer, RankedAxisBin<String>>> rankedBinsByPartition = new HashMap<>();
        List<Integer> rankingAndPartitionAxes = new ArrayList<>(partitionAxisIdxs);
        rankingAndPartitionAxes.add(rankingAxisIdx);

        // Collect candidate bins before pruning coordinates.
        for (int loc = 0; loc < outcome.keptCells.length; loc++) {
            // All candidates are gathered before any ranking, because pruning during this scan
            // would rank partitions that aren't complete yet.
            if (!outcome.keptCells[loc]) continue;
            int[] sourceCoordinates = evaluationResponse.counts.getCoordinates(loc);
            // A cell lying on a total bin of any axis is removed from the outcome here and adds no
            // candidate.
            if (hasTotalOnAnyAxis(sourceCoordinates, evaluationResponse.axisLabels)) {
                outcome.keptCells[loc] = false;
                continue;
            }
            String partitionKey = buildTupleKeyFromCoordinates(sourceCoordinates, partitionAxisIdxs);
            int rankingBin = sourceCoordinates[rankingAxisIdx];
            Map<Integer, RankedAxisBin<String>> rankedBins = rankedBinsByPartition.computeIfAbsent(partitionKey, ignored -> new HashMap<>());
            if (!rankedBins.containsKey(rankingBin)) {
                boolean coordinateExists = resolveEvalCoordinates(
                        sourceCoordinates,
                        rankingAndPartitionAxes,
                        totalBins,
                        evalCoordinates
                );
                // When no evaluation coordinate exists, the bin still competes, with value NaN and
                // count 0.
                double evaluatedValue = coordinateExists ? getEvaluatedAggregationValue(evaluationTensor, evalCoordinates) : Double.NaN;
                long evaluatedCount = coordinateExists ? getEvaluatedCount(evaluationResponse.counts, evalCoordinates) : 0L;
                rankedBins.put(
                        rankingBin,
                        new RankedAxisBin<>(rankingBin, evaluationResponse.axisLabels[rankingAxisIdx].get(rankingBin).label, evaluatedValue, evaluatedCount)
                );
            }
        }

        // Each partition is ranked on its own. For example, with partition bins A and B and limit
        // 1, A and B may each keep a different ranking bin.
        var topLeast = getAggregationFilterTopLeast(aggregationFilter);
        Map<String, Set<Integer>> keptRankingBinsByPartition = new HashMap<>();
        for (Map.Entry<String, Map<Integer, RankedAxisBin<String>>> entry : rankedBinsByPartition.entrySet()) {
            Set<Integer> keptRankingBins = selectKeptRankingBins(entry.getValue().values(), topLeast.type, topLeast.limit);
            keptRankingBinsByPartition.put(entry.getKey(), keptRankingBins);
        }

        // Filter all cells once the kept ranking bins are known.
        for (int loc = 0; loc < outcome.keptCells.length; loc++) {
            if (!outcome.keptCells[loc]) continue;
            int[] sourceCoordinates = evaluationResponse.counts.getCoordinates(loc);
            String partitionKey = buildTupleKeyFromCoordinates(sourceCoordinates, partitionAxisIdxs);
            Set<Integer> keptRankingBins = keptRankingBinsByPartition.get(partitionKey);
            // A cell survives only if its ranking bin was kept for its own partition key.
            if (
                keptRankingBins == null
                || !keptRankingBins.contains(sourceCoordinates[rankingAxisIdx])
            ) {
                outcome.keptCells[loc] = false;
            }
        }
    }

    /**
     * Returns null for a null filter or missing options. Both evaluators read type and limit
     * straight from the result.
     */
    static ChartFilter.AggregationTopLeast getAggregationFilterTopLeast(RowFilter filter) {
        ChartFilter.AggregationFilterOptions options = AggregationFilterEvaluator.getAggregationFilterOptions(filter);
        return options == null ? null : options.topLeast;
    }
}
