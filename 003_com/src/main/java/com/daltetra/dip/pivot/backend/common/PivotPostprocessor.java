/*
 * Post-processes a pivot response in place after the SQL query has filled its tensors, rewriting
 * cell values for the requested compute modes and inter-measure analyses. computeFromSQL is the
 * entry point: it sends one-axis requests to the simple variants and multi-axis requests to the
 * tensor variants. The tensor variants walk cells with the recursive forAllCells helper, which can
 * hold one axis free for the caller to scan itself. When subtotals are requested, getTotalBins
 * finds the subtotal bin on each axis, and most transforms skip that bin through isTotalBin.
 */
package com.daltetra.dip.pivot.backend.common;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataList;
import com.daltetra.dip.pivot.backend.dss.PivotUtils;
import com.daltetra.dip.pivot.backend.dss.SimplePivotBuilder;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableResponse;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Holds methods to compute values for derived/synthesis data from the final SQL result.
 */
public class PivotPostprocessor {

    /**
     * Only tensor request/response pairs are handled, and each step overwrites values in the
     * response, so the order of calls matters. In the multi-axis case the marginals are built from
     * cell values the measure modes have already transformed, and the inter-measures run last.
     */
    public static void computeFromSQL(PivotTableRequest req, PivotTableResponse resp) {
        if (req instanceof PivotTableTensorRequest && resp instanceof PivotTableTensorResponse) {
            PivotTableTensorRequest tensorRequest = (PivotTableTensorRequest) req;
            PivotTableTensorResponse tensorResponse = (PivotTableTensorResponse) resp;
            // A single axis means every aggregation is a flat list indexed by label position, so
            // the simpler index-based variants are used.
            if (tensorRequest.axes.length == 1) {
                computeMeasureModesSimple(tensorRequest, tensorResponse);
                computeIntermeasuresSimple(tensorRequest, tensorResponse);
            } else {
                computeMeasureModesTensor(tensorRequest, tensorResponse);
                computeTensorMarginals(tensorRequest, tensorResponse);
                computeIntermeasuresTensor(tensorRequest, tensorResponse);
            }
        } else {
            // Any other request or response type is rejected.
            throw new UnsupportedOperation();
        }
    }

    /**
     * Only the diminishing-returns analysis is handled here; with the flag off the response is
     * left unchanged. It expects exactly two aggregations: index 0 is the measure and index 1 is
     * the lifter.
     */
    public static void computeIntermeasuresTensor(PivotTableTensorRequest request,
            final PivotTableTensorResponse resp) {

        if (request.diminishingReturns) {
            assert resp.aggregations.size() == 2;
            int[] axisLengths = resp.aggregations.get(0).axisLengths;
            // The copy keeps the label order from before any rewriting, because the loop below
            // overwrites the shared label list in place for each slice.
            List<AxisElt> originalLabels = new ArrayList<>(resp.axisLabels[0]);
            // Axis 0 stays free, so the lambda runs once for each combination of the other axes
            // and walks axis 0 itself by setting coords[0].
            forAllCells(axisLengths, 0, coords -> {
                List<AxisElt> groupLabels = resp.axisLabels[0];

                // Compute proportions
                DoubleDataList measureProportion = new DoubleDataList(groupLabels.size());
                // The measure total of the slice is summed along axis 0 and turns each cell into
                // its share of that total.
                double measureTotal = 0;
                for (int i = 0; i < groupLabels.size(); i++) {
                    coords[0] = i;
                    measureTotal += resp.aggregations.get(0).getAsDouble(coords);
                }
                for (int i = 0; i < groupLabels.size(); i++) {
                    coords[0] = i;
                    measureProportion.data[i] = resp.aggregations.get(0).getAsDouble(coords) / measureTotal;
                }

                DoubleDataList lifterProportion = new DoubleDataList(groupLabels.size());
                double lifterTotal = 0;
                for (int i = 0; i < groupLabels.size(); i++) {
                    coords[0] = i;
                    lifterTotal += resp.aggregations.get(1).getAsDouble(coords);
                }
                for (int i = 0; i < groupLabels.size(); i++) {
                    coords[0] = i;
                    // When the lifter total is not positive, the lifter proportions are left unset
                    // rather than divided by it.
                    if (lifterTotal > 0) {
                        lifterProportion.data[i] = resp.aggregations.get(1).getAsDouble(coords) / lifterTotal;
                    }
                }

                List<SimplePivotBuilder.DiminishingReturnsPoint> ret = new ArrayList<>();
                for (int i = 0; i < groupLabels.size(); i++) {
                    coords[0] = i;
                    SimplePivotBuilder.DiminishingReturnsPoint drp = new SimplePivotBuilder.DiminishingReturnsPoint();
                    drp.elt = originalLabels.get(i);
                    drp.x = resp.aggregations.get(0).getAsDouble(coords);
                    drp.y = resp.aggregations.get(1).getAsDouble(coords);
                    // The excess ratio is the measure share divided by the lifter share, minus 1.
                    // For example, a measure share of 0.3 against a lifter share of 0.2 gives 0.3
                    // / 0.2 - 1 = 0.5.
                    drp.excessRatio = measureProportion.data[i] / lifterProportion.data[i] - 1;
                    ret.add(drp);
                }

                // Order by ratio
                ret.sort((o1, o2) -> Double.compare(o1.excessRatio, o2.excessRatio));

                // After the ascending sort by excess ratio (List.sort is stable, so ties keep
                // their label order), the points are written back as running totals. For example,
                // sorted x values 5, 3 and 2 become 5, 8 and 10.
                double cumX = 0;
                double cumY = 0;
                for (int i = 0; i < ret.size(); i++) {
                    coords[0] = i;
                    SimplePivotBuilder.DiminishingReturnsPoint drp = ret.get(i);
                    cumX += drp.x;
                    cumY += drp.y;
                    resp.aggregations.get(0).setAsDouble(coords, cumX);
                    resp.aggregations.get(1).setAsDouble(coords, cumY);
                    // The labels are reordered to match the sorted points, so position i names the
                    // point whose running total is stored there.
                    groupLabels.set(i, drp.elt);
                }
            });
        }
    }

    /**
     * Applies exactly one inter-measure mode to a one-axis response, checked in this order:
     * relative lift, then ratio, then diminishing returns. The results are written into
     * aggregation 0, and diminishing returns also writes aggregation 1 and reorders the labels.
     */
    public static void computeIntermeasuresSimple(PivotTableTensorRequest request, PivotTableTensorResponse resp) {
        List<AxisElt> labels = resp.axisLabels[0];

        // Each label gets measure share / lifter share - 1. For example, a measure of 30 out of
        // 100 and a lifter of 20 out of 100 give 0.3 / 0.2 - 1 = 0.5.
        if (request.relativeLift) {
            DoubleDataList measureProportion = new DoubleDataList(labels.size());
            double measureTotal = 0;
            for (int i = 0; i < labels.size(); i++) {
                measureTotal += resp.aggregations.get(0).getAsDouble(i);
            }
            for (int i = 0; i < labels.size(); i++) {
                measureProportion.data[i] = resp.aggregations.get(0).getAsDouble(i) / measureTotal;
            }

            DoubleDataList lifterProportion = new DoubleDataList(labels.size());
            double lifterTotal = 0;
            for (int i = 0; i < labels.size(); i++) {
                lifterTotal += resp.aggregations.get(1).getAsDouble(i);
            }
            for (int i = 0; i < labels.size(); i++) {
                lifterProportion.data[i] = resp.aggregations.get(1).getAsDouble(i) / lifterTotal;
            }

            for (int i = 0; i < labels.size(); i++) {
                resp.aggregations.get(0).setAsDouble(i, measureProportion.data[i] / lifterProportion.data[i] - 1);
            }

        } else if (request.ratio) {
            // Per label, aggregation 0 becomes aggregation 0 divided by aggregation 1.
            for (int i = 0; i < labels.size(); i++) {
                double n = resp.aggregations.get(0).getAsDouble(i);
                double d = resp.aggregations.get(1).getAsDouble(i);
                // A zero denominator yields 0 instead of an infinite or NaN value.
                if (d == 0) {
                    resp.aggregations.get(0).setAsDouble(i, 0);
                } else {
                    resp.aggregations.get(0).setAsDouble(i, n / d);
                }
            }

        } else if (request.diminishingReturns) {
            // This mirrors the tensor version for a single axis: points are sorted by excess
            // ratio, then the running sums and the reordered labels are written back in place.
            assert resp.aggregations.size() == 2;

            // Compute proportions
            DoubleDataList measureProportion = new DoubleDataList(labels.size());
            double measureTotal = 0;
            for (int i = 0; i < labels.size(); i++) {
                measureTotal += resp.aggregations.get(0).getAsDouble(i);
            }
            for (int i = 0; i < labels.size(); i++) {
                measureProportion.data[i] = resp.aggregations.get(0).getAsDouble(i) / measureTotal;
            }

            DoubleDataList lifterProportion = new DoubleDataList(labels.size());
            double lifterTotal = 0;
            for (int i = 0; i < labels.size(); i++) {
                lifterTotal += resp.aggregations.get(1).getAsDouble(i);
            }
            for (int i = 0; i < labels.size(); i++) {
                lifterProportion.data[i] = resp.aggregations.get(1).getAsDouble(i) / lifterTotal;
            }

            // The labels are read before the loop below rewrites them, so each point keeps the
            // label that matched its original values.
            List<SimplePivotBuilder.DiminishingReturnsPoint> ret = new ArrayList<>();
            for (int i = 0; i < labels.size(); i++) {
                SimplePivotBuilder.DiminishingReturnsPoint drp = new SimplePivotBuilder.DiminishingReturnsPoint();
                drp.elt = labels.get(i);
                drp.x = resp.aggregations.get(0).getAsDouble(i);
                drp.y = resp.aggregations.get(1).getAsDouble(i);
                drp.excessRatio = measureProportion.data[i] / lifterProportion.data[i] - 1;
                ret.add(drp);
            }

            // Order by ratio
            ret.sort((o1, o2) -> Double.compare(o1.excessRatio, o2.excessRatio));

            double cumX = 0;
            double cumY = 0;
            for (int i = 0; i < ret.size(); i++) {
                SimplePivotBuilder.DiminishingReturnsPoint drp = ret.get(i);
                cumX += drp.x;
                cumY += drp.y;
                resp.aggregations.get(0).setAsDouble(i, cumX);
                resp.aggregations.get(1).setAsDouble(i, cumY);
                labels.set(i, drp.elt);
            }
        }
    }

    /**
     * Rewrites each numeric aggregated measure of a one-axis response according to its compute
     * mode. When subtotals are on, the total bin is excluded from the sums and, in most modes,
     * left unchanged.
     */
    public static void computeMeasureModesSimple(PivotTableTensorRequest request, PivotTableTensorResponse resp) {
        // This is null when subtotals are off, and then no bin counts as a total.
        int[] allBinCoords = getTotalBins(request, resp);

        for (int aggr = 0; aggr < request.aggregations.size(); aggr++) {
            Aggregation aggrObj = request.aggregations.get(aggr);
            DataTensor<?> aggrData = resp.aggregations.get(aggr);
            assert aggrObj != null;
            // Measures with an alphanumeric result, and unaggregated measures, cannot be combined
            // numerically and keep their raw values.
            if (PivotUtils.aggregationProduceAlphanumericalResult(aggrObj.function, aggrData.type)
                    || aggrObj.isUnaggregated) {
                continue;
            }
            List<AxisElt> labels = resp.axisLabels[0];

            switch (aggrObj.computeMode) {
                // Each value becomes its ratio to the mean of the non-total bins, minus 1. For
                // example, the values 2, 4 and 6 have a mean of 4 and become -0.5, 0 and 0.5. A
                // zero mean leaves the values unchanged.
                case AVG_RATIO: {
                    double measureTotal = 0;
                    double count = 0;
                    for (int i = 0; i < labels.size(); i++) {
                        if (!isTotalBin(allBinCoords, 0, i)) {
                            measureTotal += aggrData.getAsDouble(i);
                            count++;
                        }
                    }
                    double avg = measureTotal / count;
                    if (avg != 0) {
                        for (int i = 0; i < labels.size(); i++) {
                            if (!isTotalBin(allBinCoords, 0, i)) {
                                aggrData.setAsDouble(i, aggrData.getAsDouble(i) / avg - 1);
                            }
                        }
                    }
                    break;
                }
                // Each non-total bin is replaced by the running sum up to and including itself.
                case CUMULATIVE: {
                    double cumAggr = 0;
                    for (int i = 0; i < labels.size(); i++) {
                        if (!isTotalBin(allBinCoords, 0, i)) {
                            cumAggr += aggrData.getAsDouble(i);
                            aggrData.setAsDouble(i, cumAggr);
                        }
                    }
                    break;
                }
                // Each bin after the first becomes its increase over the previous non-total bin,
                // while bin 0 keeps its raw value. For example, 5, 8 and 6 become 5, 3 and -2.
                case DIFFERENCE: {
                    double prevAggr = 0;
                    for (int i = 0; i < labels.size(); i++) {
                        if (!isTotalBin(allBinCoords, 0, i)) {
                            if (i == 0) {
                                prevAggr = aggrData.getAsDouble(i);
                            } else {
                                double thisAggr = aggrData.getAsDouble(i);
                                aggrData.setAsDouble(i, thisAggr - prevAggr);
                                prevAggr = thisAggr;
                            }
                        }
                    }
                    break;
                }
                case PERCENTAGE: {
                    // With dimension -1, every bin, including the total bin, is divided by the
                    // grand total read at the total-bin coordinates. This only happens when
                    // subtotals exist; a zero grand total yields 0 everywhere.
                    if (aggrObj.computeModeDim == -1) {
                        if (allBinCoords != null) {
                            double grandTotal = aggrData.getAsDouble(allBinCoords);
                            for (int i = 0; i < labels.size(); i++) {
                                aggrData.setAsDouble(i, grandTotal == 0
                                        ? 0
                                        : aggrData.getAsDouble(i) / grandTotal);
                            }
                        }
                        break;
                    }
                    // Otherwise each non-total bin becomes its share of the sum of the non-total
                    // bins, and a zero sum leaves the values unchanged.
                    double measureTotal = 0;
                    for (int i = 0; i < labels.size(); i++) {
                        if (!isTotalBin(allBinCoords, 0, i)) {
                            measureTotal += aggrData.getAsDouble(i);
                        }
                    }
                    if (measureTotal != 0) {
                        for (int i = 0; i < labels.size(); i++) {
                            if (!isTotalBin(allBinCoords, 0, i)) {
                                aggrData.setAsDouble(i, aggrData.getAsDouble(i) / measureTotal);
                            }
                        }
                    }
                    break;
                }
                // A running sum is taken first, then each running value is divided by the final
                // sum. For example, 1, 3 and 4 become 1, 4 and 8, and then 0.125, 0.5 and 1.
                case CUMULATIVE_PERCENTAGE: {
                    double cumAggr = 0;
                    for (int i = 0; i < labels.size(); i++) {
                        if (!isTotalBin(allBinCoords, 0, i)) {
                            cumAggr += aggrData.getAsDouble(i);
                            aggrData.setAsDouble(i, cumAggr);
                        }
                    }
                    if (cumAggr != 0) {
                        for (int i = 0; i < labels.size(); i++) {
                            if (!isTotalBin(allBinCoords, 0, i)) {
                                aggrData.setAsDouble(i, aggrData.getAsDouble(i) / cumAggr);
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Callback that receives the shared, mutable coordinate array for each visited cell.
     */
    private interface CoordinateConsumer {

        void consume(int[] coords);
    }

    /**
     * Visits every cell, including total bins, because no axis is fixed and no total coordinates
     * are given.
     */
    private static void forAllCells(int[] axisLengths, CoordinateConsumer consumer) {
        forAllCells(axisLengths, -1, consumer, null);
    }

    /**
     * Holds one axis free but skips no total bins.
     */
    private static void forAllCells(int[] axisLengths,
                                    int fixedAxisIdx,
                                    CoordinateConsumer consumer) {

        forAllCells(axisLengths, fixedAxisIdx, consumer, 0, new int[axisLengths.length], null);
    }

    /**
     * Holds one axis free and skips the total bin on each walked axis when allCoords is non-null.
     */
    private static void forAllCells(int[] axisLengths,
                                    int fixedAxisIdx,
                                    CoordinateConsumer consumer,
                                    int[] allCoords) {

        forAllCells(axisLengths, fixedAxisIdx, consumer, 0, new int[axisLengths.length], allCoords);
    }

    /**
     * A depth-first walk over the axes that reuses one coords array. The fixed axis is not
     * iterated, so its coordinate keeps whatever value the consumer last left there. The consumer
     * is called once the last axis has been handled.
     */
    private static void forAllCells(int[] axisLengths,
                                    int fixedAxisIdx,
                                    CoordinateConsumer consumer,
                                    int currentAxisIdx,
                                    int[] coords,
                                    int[] allCoords) {

        // The fixed axis is passed through without a loop; if it is the last axis, the consumer is
        // called directly.
        if (currentAxisIdx == fixedAxisIdx) {
            if (currentAxisIdx < axisLengths.length - 1) {
                forAllCells(axisLengths, fixedAxisIdx, consumer, currentAxisIdx + 1, coords, allCoords);
            } else {
                consumer.consume(coords);
            }
        } else {
            for (int x = 0; x < axisLengths[currentAxisIdx]; x++) {
                coords[currentAxisIdx] = x;
                // A total bin on a walked axis cuts off the whole subtree beneath it.
                if (!isTotalBin(allCoords, currentAxisIdx, x)) {
                    if (currentAxisIdx < axisLengths.length - 1) {
                        forAllCells(axisLengths, fixedAxisIdx, consumer, currentAxisIdx + 1, coords, allCoords);
                    } else {
                        consumer.consume(coords);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the per-axis marginals of the counts and of the numeric aggregations by folding
     * every cell into the axis entry of each of its coordinates.
     */
    public static void computeTensorMarginals(final PivotTableTensorRequest req, final PivotTableTensorResponse resp) {
        int numAxes = req.axes.length;

        // Clear axes
        for (int i = 0; i < numAxes; i++) {
            // The count marginals are zeroed first, because the loop below only adds to them.
            Arrays.fill(resp.counts.axes[i], 0);
        }

        // Count
        forAllCells(resp.counts.axisLengths, coords -> {
            // Each cell's count is added to the marginal entry of each axis at that cell's
            // coordinate.
            long cnt = resp.counts.get(coords);
            for (int i = 0; i < numAxes; i++) {
                resp.counts.axes[i][coords[i]] += cnt;
            }
        });

        // Aggregations
        for (int k = 0; k < resp.aggregations.size(); k++) {
            Aggregation aggr = req.aggregations.get(k);
            DataTensor<?> aggrData = resp.aggregations.get(k);

            // Distinct, alphanumeric and unaggregated measures have no marginals computed here.
            if (aggr.function == Aggregation.Function.DISTINCT
                    || PivotUtils.aggregationProduceAlphanumericalResult(aggr.function, aggrData.type)
                    || aggr.isUnaggregated) {
                continue;
            }

            // Aggregate on axes
            forAllCells(resp.aggregations.get(k).axisLengths, coords -> {
                // Empty cells are ignored, so they cannot pull down a MIN or push up a MAX, nor
                // add to a sum.
                if (resp.counts.get(coords) == 0) {
                    return;
                }

                switch (aggr.function) {
                    // For these functions the cell value is simply added to each axis entry it
                    // belongs to.
                    case SUM:
                    case COUNT:
                    case STDEV:
                    case STDEV_POPULATION:
                    case VARIANCE:
                    case VARIANCE_POPULATION:
                        for (int i = 0; i < numAxes; i++) {
                            aggrData.setAxisAsDouble(i, coords[i], aggrData.getAxisAsDouble(i, coords[i]) + aggrData.getAsDouble(coords));
                        }
                        break;
                    // An average is weighted by the cell count. For example, cells averaging 2
                    // with count 3 and 4 with count 1 add 6 and 4 to a shared axis entry; when
                    // that entry began at zero, dividing by the marginal count 4 later gives 2.5.
                    case AVG:
                        double w = aggrData.getAsDouble(coords) * resp.counts.get(coords);
                        for (int i = 0; i < numAxes; i++) {
                            aggrData.setAxisAsDouble(i, coords[i], aggrData.getAxisAsDouble(i, coords[i]) + w);
                        }
                        break;
                    // MIN and MAX compare each cell against the value already held in the axis
                    // entry.
                    case MIN:
                        for (int i = 0; i < numAxes; i++) {
                            aggrData.setAxisAsDouble(i, coords[i], Math.min(aggrData.getAsDouble(coords), aggrData.getAxisAsDouble(i, coords[i])));
                        }
                        break;
                    case MAX:
                        for (int i = 0; i < numAxes; i++) {
                            aggrData.setAxisAsDouble(i, coords[i], Math.max(aggrData.getAsDouble(coords), aggrData.getAxisAsDouble(i, coords[i])));
                        }
                        break;
                }
            });

            // Finish Averages
            if (req.aggregations.get(k).function == Aggregation.Function.AVG) {
                // Each weighted sum is divided by its marginal count, and entries with a zero
                // count are left as they are.
                for (int i = 0; i < numAxes; i++) {
                    for (int j = 0; j < aggrData.axisLengths[i]; j++) {
                        if (resp.counts.axes[i][j] != 0) {
                            double axis = resp.aggregations.get(k).getAxisAsDouble(i, j);
                            resp.aggregations.get(k).setAxisAsDouble(i, j, axis / resp.counts.axes[i][j]);
                        }
                    }
                }
            }
        }
    }

    /**
     * The multi-axis counterpart of computeMeasureModesSimple: each transform runs along the
     * compute-mode dimension within every slice of the other axes. The cumulative and difference
     * modes always run along axis 0.
     */
    public static void computeMeasureModesTensor(PivotTableTensorRequest request, final PivotTableTensorResponse resp) {
        int[] allBinCoords = getTotalBins(request, resp);

        for (int aggr = 0; aggr < request.aggregations.size(); aggr++) {
            Aggregation aggrObj = request.aggregations.get(aggr);
            DataTensor<?> aggrData = resp.aggregations.get(aggr);
            assert aggrObj != null;
            if (PivotUtils.aggregationProduceAlphanumericalResult(aggrObj.function, aggrData.type)
                    || aggrObj.isUnaggregated) {
                continue;
            }

            // A percentage with dimension -1 divides by the grand total instead of a per-slice
            // total.
            boolean grandTotalPercentage = aggrObj.computeMode == Aggregation.ComputeMode.PERCENTAGE
                    && aggrObj.computeModeDim == -1;
            // An out-of-range dimension is reset to 0 on the request's aggregation itself, so
            // later readers of the request see 0.
            if (!grandTotalPercentage
                    && (aggrObj.computeModeDim < 0 || aggrObj.computeModeDim >= aggrData.axisLengths.length)) {
                aggrObj.computeModeDim = 0;
            }

            if (grandTotalPercentage) {
                if (allBinCoords != null) {
                    // The grand total is the cell at the total-bin coordinates on every axis;
                    // every cell, including totals, is divided by it, and a zero total yields 0.
                    double grandTotal = aggrData.getAsDouble(allBinCoords);
                    forAllCells(aggrData.axisLengths,
                            coords -> aggrData.setAsDouble(coords,
                                    grandTotal == 0
                                        ? 0
                                        : aggrData.getAsDouble(coords) / grandTotal));
                }
            } else if (aggrObj.computeMode == Aggregation.ComputeMode.PERCENTAGE
                    || aggrObj.computeMode == Aggregation.ComputeMode.CUMULATIVE_PERCENTAGE) {
                boolean isCumulPercentage = aggrObj.computeMode == Aggregation.ComputeMode.CUMULATIVE_PERCENTAGE;
                // Both percentage modes first normalize each slice along the chosen dimension by
                // the sum of its non-total bins. For a cumulative percentage, the switch below
                // then accumulates these shares, so the last bin reaches 1 when the shares are
                // non-negative.
                forAllCells(aggrData.axisLengths, aggrObj.computeModeDim, coords -> {
                    // Compute total, for later normalization
                    double total = 0;
                    for (int i = 0; i < aggrData.axisLengths[aggrObj.computeModeDim]; i++) {
                        if (!isTotalBin(allBinCoords, aggrObj.computeModeDim, i)) {
                            coords[aggrObj.computeModeDim] = i;
                            total += aggrData.getAsDouble(coords);
                        }
                    }
                    // Do renormalization
                    if (total > 0) {
                        for (int i = 0; i < aggrData.axisLengths[aggrObj.computeModeDim]; i++) {
                            // A plain percentage also divides the total bin, while a cumulative
                            // percentage leaves it and skips total-bin slices on the other axes.
                            if (!isCumulPercentage || !isTotalBin(allBinCoords, aggrObj.computeModeDim, i)) {
                                coords[aggrObj.computeModeDim] = i;
                                aggrData.setAsDouble(coords, aggrData.getAsDouble(coords) / total);
                            }
                        }
                    } else {
                        // A slice whose total is zero or negative is set to 0.
                        for (int i = 0; i < aggrData.axisLengths[aggrObj.computeModeDim]; i++) {
                            if (!isCumulPercentage || !isTotalBin(allBinCoords, aggrObj.computeModeDim, i)) {
                                coords[aggrObj.computeModeDim] = i;
                                aggrData.setAsDouble(coords, 0);
                            }
                        }
                    }
                }, isCumulPercentage ? allBinCoords : null);
            }

            switch (aggrObj.computeMode) {
                // Within each slice, each non-total value becomes its ratio to the mean of the
                // slice, minus 1, and total-bin slices on the other axes are skipped.
                case AVG_RATIO:
                    forAllCells(aggrData.axisLengths, aggrObj.computeModeDim, coords -> {
                        double total = 0;
                        double count = 0;
                        for (int i = 0; i < aggrData.axisLengths[aggrObj.computeModeDim]; i++) {
                            if (!isTotalBin(allBinCoords, aggrObj.computeModeDim, i)) {
                                coords[aggrObj.computeModeDim] = i;
                                total += aggrData.getAsDouble(coords);
                                count++;
                            }
                        }

                        double average = total / count;
                        // Only a positive mean rewrites the slice; otherwise the values are kept.
                        if (average > 0) {
                            for (int i = 0; i < aggrData.axisLengths[aggrObj.computeModeDim]; i++) {
                                if (!isTotalBin(allBinCoords, aggrObj.computeModeDim, i)) {
                                    coords[aggrObj.computeModeDim] = i;
                                    // The flat index is computed once and reused for the read and
                                    // the write.
                                    int loc = aggrData.loc(coords);
                                    aggrData.setAsDouble(loc, aggrData.getAsDouble(loc) / average - 1);
                                }
                            }
                        }
                    }, allBinCoords);
                    break;
                case CUMULATIVE:
                case CUMULATIVE_PERCENTAGE:
                    // Along axis 0, the counts are made cumulative together with the values, so
                    // the counts also hold running totals afterwards.
                    forAllCells(aggrData.axisLengths, 0, coords -> {
                        long cumCount = 0;
                        double cumAggr = 0;
                        for (int x = 0; x < aggrData.axisLengths[0]; x++) {
                            if (!isTotalBin(allBinCoords, 0, x)) {
                                coords[0] = x;
                                cumCount += resp.counts.get(coords);
                                resp.counts.put(coords, cumCount);
                                cumAggr += aggrData.getAsDouble(coords);
                                aggrData.setAsDouble(coords, cumAggr);
                            }
                        }
                    }, allBinCoords);
                    break;
                case DIFFERENCE:
                    // Along axis 0, the first non-total bin keeps its raw value and each later one
                    // becomes its difference from the previous non-total bin. Here the first bin
                    // is tracked by a flag, so a total bin at index 0 does not break the chain.
                    forAllCells(aggrData.axisLengths, 0, coords -> {
                        long prevCount = 0;
                        double prevAggr = 0;
                        boolean first = true;
                        for (int x = 0; x < aggrData.axisLengths[0]; x++) {
                            if (!isTotalBin(allBinCoords, 0, x)) {
                                coords[0] = x;
                                if (first) {
                                    prevAggr = aggrData.getAsDouble(coords);
                                } else {
                                    double thisAggr = aggrData.getAsDouble(coords);
                                    aggrData.setAsDouble(coords, thisAggr - prevAggr);
                                    prevAggr = thisAggr;
                                }
                                first = false;
                            }
                        }
                    }, allBinCoords);
                    break;
            }
        }
    }

    /**
     * A null array means there are no subtotals, so no bin is a total.
     */
    private static boolean isTotalBin(int[] totalBins, int dimensionId, int binId) {
        return totalBins != null && totalBins[dimensionId] == binId;
    }

    /**
     * Returns, for each axis, the index of the first label equal to the subtotal marker, or null
     * when subtotals are off. An axis without that label keeps the array default 0.
     */
    private static int[] getTotalBins(PivotTableTensorRequest request, PivotTableTensorResponse response) {
        if (request.computeSubTotals) {
            int[] totalBins = new int[response.axisDefs.size()];
            for (int i = 0; i < totalBins.length; i++) {
                for (int j = 0; j < response.axisLabels[i].size(); j++) {
                    if (Objects.equals(response.axisLabels[i].get(j).label, "___dku_total_value___")) {
                        totalBins[i] = j;
                        break;
                    }
                }
            }
            return totalBins;
        } else {
            return null;
        }
    }

}
