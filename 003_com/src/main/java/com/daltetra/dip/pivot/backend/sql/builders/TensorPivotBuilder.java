/*
 * Builds an N-axis pivot response. Each requested axis gets a binner, built from that axis's own
 * result set or, when the list entry is null, from the main result set's column. After per-axis
 * and whole-tensor size checks, each main row's bin indices form coordinates where its count and
 * aggregation values are merged into dense tensors. COUNTD aggregations also get per-axis values
 * copied from the axis result sets. Finally, on every axis whose Other bin got no rows, that slice
 * is cut from the labels, counts, aggregation tensors and non-null counts.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorResponse;
import com.daltetra.dip.pivot.backend.sql.binners.AxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.BinnerBuilder;
import com.daltetra.dip.pivot.backend.sql.binners.DoubleAxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.LongAxisBinner;
import com.daltetra.dip.pivot.backend.sql.binners.StringAxisBinner;
import com.daltetra.dip.pivot.backend.sql.utils.NullableDoubleArrayList;
import com.daltetra.dip.pivot.backend.sql.utils.NullableLongArrayList;

import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

public class TensorPivotBuilder {

    /**
     * Supplies the axis definitions, the aggregation functions and the computeSubTotals flag.
     */
    private final PivotTableTensorRequest req;
    /**
     * Handed to the BinnerBuilder, together with req.computeSubTotals.
     */
    private final BasicStatsBuilder.BasicStats stats;

    public TensorPivotBuilder(PivotTableTensorRequest req, BasicStatsBuilder.BasicStats stats) {
        this.req = req;
        this.stats = stats;
    }

    /**
     * The axes list has one entry per dimension, aligned with req.axes and main.axes. A null entry
     * means that axis is binned from main's own column.
     */
    public PivotTableTensorResponse parseResponse (InMemoryResultSet main, List<InMemoryResultSet> axes) throws SQLException, BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        PivotTableTensorResponse resp = new PivotTableTensorResponse(axes.size(), req);
        List<AxisBinner> binners = new ArrayList<>();
        BinnerBuilder builder = new BinnerBuilder(stats, req.computeSubTotals);
        for (int i = 0; i < axes.size(); i++) {
            InMemoryResultSet imrs = axes.get(i);
            if (imrs != null) {
                int bins = builder.getNbBins(req.axes[i], imrs.axes[0]);
                // This check covers only this axis's own bin count; the whole tensor is checked
                // after all binners exist.
                BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(req, new int[]{bins}, imrs.aggregations == null ? 0 : imrs.aggregations.size());
                binners.add(builder.buildFromAxis(req.axes[i], imrs.axes[0]));
            } else {
                int bins = builder.getNbBins(req.axes[i], main.axes[i]);
                // An aggregation count of 1 is passed for axes binned from the main data.
                BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(req, new int[]{bins}, 1);
                binners.add(builder.buildFromData(req.axes[i], main.axes[i]));
            }
        }
        int[] axisLengths = new int[axes.size()];
        for (int i = 0; i < axes.size(); i++) {
            resp.axisLabels[i] = binners.get(i).getAxisElts();
            axisLengths[i] = resp.axisLabels[i].size();
        }

        // Rechecks with the real label counts of all axes together; for example, lengths {10, 20}
        // with 3 aggregations check the whole 10 by 20 grid rather than each axis alone.
        BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(req, axisLengths, req.aggregations.size());
        PostPruneSafetyChecks.checkTensorResponse(req, resp);

        resp.counts = new LongDataTensor(axisLengths);
        for (int i = 0; i < req.aggregations.size(); i++) {
            DataTensor<Object> matrix = new GenericDataTensor.Builder<>().clazz(Object.class).axisLengths(axisLengths).build();
            resp.aggregations.add(matrix);
        }

        // Pre-compute all the data and the bin assignments
        int binCount = main.counts.size();
        int[][] binIndexes = new int[axes.size()][];
        // keep track of the Other bin of each dim if it's empty, we'll remove it at the end
        boolean[] otherBinIsEmpty = new boolean[axes.size()];
        // Holds the Other bin index of each axis, or -1 when that axis has none.
        int[] otherBinIndexes = new int[axes.size()];
        for (int j = 0; j < axes.size(); j++) {
            binIndexes[j] = new int[binCount];
            int[] bins = binIndexes[j];

            AxisBinner binner = binners.get(j);
            AxisElt otherBin = binner.getOtherBin();
            otherBinIndexes[j] = otherBin == null ? -1 : otherBin.binIndex;
            otherBinIsEmpty[j] = true;
            // The main column's list type must match the binner type, or the cast throws
            // ClassCastException.
            if (binner instanceof LongAxisBinner) {
                NullableLongArrayList data = (NullableLongArrayList) main.axes[j];
                LongAxisBinner longBinner = (LongAxisBinner) binner;
                for (int i = 0; i < binCount; i++) {
                    int binIdx = longBinner.assign(data.getNullable(i));
                    bins[i] = binIdx;
                    otherBinIsEmpty[j] &= (binIdx != otherBinIndexes[j]);
                }
            } else if (binner instanceof DoubleAxisBinner) {
                NullableDoubleArrayList data = (NullableDoubleArrayList) main.axes[j];
                DoubleAxisBinner doubleBinner = (DoubleAxisBinner) binner;
                for (int i = 0; i < binCount; i++) {
                    int binIdx = doubleBinner.assign(data.getNullable(i));
                    bins[i] = binIdx;
                    otherBinIsEmpty[j] &= (binIdx != otherBinIndexes[j]);
                }
            } else if (binner instanceof StringAxisBinner) {
                ArrayList<String> data = (ArrayList<String>) main.axes[j];
                StringAxisBinner stringBinner = (StringAxisBinner) binner;
                for (int i = 0; i < binCount; i++) {
                    int binIdx = stringBinner.assign((String) data.get(i));
                    bins[i] = binIdx;
                    otherBinIsEmpty[j] &= (binIdx != otherBinIndexes[j]);
                }
            } else {
                throw new UnsupportedOperation("Unsupported type");
            }
        }

        // Bit j is set once the per-axis COUNTD values of aggregation j are filled, so
        // fillTensorAxes runs at most once per aggregation instead of once per row. With no main
        // rows it never runs.
        BitSet aggrsFilled = new BitSet(resp.aggregations.size());

        // Merge bins
        for (int i = 0; i < binCount; i++) {
            // One bin index per axis for row i; for example, bin 2 on axis 0 and bin 5 on axis 1
            // give {2, 5}.
            int[] coords = new int[axes.size()];
            for (int j = 0; j < axes.size(); j++) {
                coords[j] = binIndexes[j][i];
            }
            resp.counts.increment(coords, main.counts.get(i));
            for (int j = 0; j < resp.aggregations.size(); j++) {
                Object v = main.aggregations.get(j).get(i, true);
                DataTensor<Object> tensor = (DataTensor<Object>) resp.aggregations.get(j);

                // for COUNTD, fill the per-axis values from the axis result sets, once per aggregation
                if (req.aggregations.get(j).function == Aggregation.Function.COUNTD && !aggrsFilled.get(j)) {
                    fillTensorAxes(axes, j, tensor);
                    aggrsFilled.set(j);
                }

                // Non-null counts are added even when the value itself is null.
                if (main.aggregations.get(j).nonNullCounts != null) {
                    tensor.incrementNonNullCount(coords, main.aggregations.get(j).nonNullCounts[i]);
                }
                if (v != null) {
                    // The tensor's set with the true flag decides how several rows landing on the
                    // same cell combine.
                    tensor.set(coords, v, true);
                }
            }
        }
        // After filter records == total count
        for (long v: resp.counts.tensor) {
            resp.afterFilterRecords += v;
        }

        // Drop other and replaceInvalid
        TIntHashSet set = new TIntHashSet(axes.size() + 1, 1.0f, -1);
        for (int j = 0; j < axes.size(); j++) {
            // An axis qualifies only if it has an Other bin and no main row fell into it.
            if (otherBinIndexes[j] != -1 && otherBinIsEmpty[j]) {
                set.add(j);
            }
        }

        // When no axis qualifies, the original tensors are kept untouched.
        if (!set.isEmpty()) {
            resp = dropOtherBin(set, otherBinIndexes, axes, resp);
        }

        // Invalid-value replacement and the non-empty check run on both the pruned and the
        // unpruned response.
        resp.aggregations.forEach(DataTensor::replaceInvalidValues);
        ResponseValidator.validateNonEmptyAxes(resp.counts);
        return resp;
    }

    /**
     * The labels are pruned first, because the axis lengths they yield size the new count and
     * aggregation tensors. The count total carries over unchanged.
     */
    private PivotTableTensorResponse dropOtherBin(TIntSet axisIndexWhereToDropOtherBinSet, int[] otherBinIndexes, List<InMemoryResultSet> axes, PivotTableTensorResponse resp) {
        PivotTableTensorResponse newResp = new PivotTableTensorResponse(axes.size(), req);

        // drop other bin from axes
        int[] axisLengths = dropOtherBinFromAxisLabels(axisIndexWhereToDropOtherBinSet, otherBinIndexes, axes, resp, newResp);

        // drop other bin from count tensor
        dropOtherBinFromCountTensor(axisIndexWhereToDropOtherBinSet, otherBinIndexes, resp, newResp, axisLengths);

        // drop other bin for aggregation tensors and their associated non null counts
        newResp.aggregations = new ArrayList<>();
        for (DataTensor<?> ddt : resp.aggregations) {
            dropOtherBinFromAggregationTensorAndNonNullCounts(axisIndexWhereToDropOtherBinSet, otherBinIndexes, ddt, axisLengths, newResp);
        }

        // init after filter records
        newResp.afterFilterRecords = resp.afterFilterRecords;
        return newResp;
    }

    private int[] dropOtherBinFromAxisLabels(TIntSet axisIndexWhereToDropOtherBinSet, int[] otherBinIndexes,
                                             List<InMemoryResultSet> axes, PivotTableTensorResponse resp, PivotTableTensorResponse newResp) {
        int[] axisLengths = new int[axes.size()];

        for (int i = 0; i < axes.size(); i++) {
            // For a dropped axis, every label except the one whose binIndex equals that axis's
            // Other index is kept, in order.
            if (axisIndexWhereToDropOtherBinSet.contains(i)) {
                for (AxisElt elt : resp.axisLabels[i]) {
                    if (elt.binIndex != otherBinIndexes[i]) {
                        newResp.axisLabels[i].add(elt);
                    }
                }
                // The new length is one less, matching the single Other label removed.
                axisLengths[i] = resp.axisLabels[i].size() - 1;
            } else {
                // Axes that are not pruned share their label list with the old response.
                newResp.axisLabels[i] = resp.axisLabels[i];
                axisLengths[i] = resp.axisLabels[i].size();
            }
        }
        return axisLengths;
    }

    /**
     * Cells are copied in the old flat order, skipping any whose coordinates hit a dropped Other
     * bin, and the remaining cells fill the new tensor consecutively. For example, lengths {3, 2}
     * with Other at index 2 on axis 0 lose 2 of 6 cells, leaving 4 for a {2, 2} tensor.
     */
    private void dropOtherBinFromCountTensor(TIntSet axisIndexWhereToDropOtherBinSet, int[] otherBinIndexes, PivotTableTensorResponse resp, PivotTableTensorResponse newResp, int[] axisLengths) {
        newResp.counts = new LongDataTensor(axisLengths);
        int writeIndex = 0;
        for (int readIdx = 0; readIdx < resp.counts.tensor.length; readIdx++) {
            int[] coordinates = resp.counts.getCoordinates(readIdx);
            if (!hasOtherBinToDropInCoordinates(coordinates, axisIndexWhereToDropOtherBinSet, otherBinIndexes)) {
                newResp.counts.tensor[writeIndex] = resp.counts.tensor[readIdx];
                writeIndex++;
            }
        }
    }

    private void dropOtherBinFromAggregationTensorAndNonNullCounts(TIntSet axisIndexWhereToDropOtherBinSet, int[] otherBinIndexes,
                                                                   DataTensor<?> dataTensor, int[] axisLengths, PivotTableTensorResponse newResp) {

        // Non-null counts are carried over only when present with exactly one entry per cell.
        boolean hasNonNullCount = dataTensor.nonNullCounts != null && dataTensor.nonNullCounts.length == dataTensor.getTensor().length;

        DataTensor<Object> newDataTensor = new GenericDataTensor.Builder<>().clazz(Object.class)
                .axisLengths(axisLengths).initNonNullCounts(hasNonNullCount).build();
        // The source tensor's type is copied onto the rebuilt tensor.
        newDataTensor.type = dataTensor.type;
        newResp.aggregations.add(newDataTensor);

        // for each coordinate in old data tensor
        // only copy old data tensor data to new data tensor when non of the given coordinates refers to an empty 'Other' bin
        int writeIndex = 0;
        for (int readIdx = 0; readIdx < dataTensor.getTensor().length; readIdx++) {
            int[] coordinates = dataTensor.getCoordinates(readIdx);
            if (!hasOtherBinToDropInCoordinates(coordinates, axisIndexWhereToDropOtherBinSet, otherBinIndexes)) {
                // A cell's non-null count moves with its value to the same write position.
                newDataTensor.set(writeIndex, dataTensor.get(readIdx, true));
                if (hasNonNullCount) {
                    newDataTensor.nonNullCounts[writeIndex] = dataTensor.nonNullCounts[readIdx];
                }
                writeIndex++;
            }
        }

        // Remove the "Other" bins in the axesNonNullCounts
        if (hasNonNullCount) {
            for (int i = 0; i < dataTensor.axesNonNullCounts.length; i++) {
                if (axisIndexWhereToDropOtherBinSet.contains(i)) {
                    int writeIndex1 = 0;
                    for (int j = 0; j < dataTensor.axesNonNullCounts[i].length; j++) {
                        if (j != otherBinIndexes[i]) {
                            newDataTensor.axesNonNullCounts[i][writeIndex1] = dataTensor.axesNonNullCounts[i][j];
                            writeIndex1++;
                        }
                    }
                } else {
                    newDataTensor.axesNonNullCounts[i] = dataTensor.axesNonNullCounts[i];
                }
            }
        }
    }

    /**
     * Returns true as soon as any dropped axis has its Other index at that position. For example,
     * drop set {1}, otherBinIndexes {-1, 3} and coordinates {0, 3} give true.
     */
    private boolean hasOtherBinToDropInCoordinates(int[] coordinates, TIntSet axisIndexWhereToDropOtherBinSet, int[] otherBinIndexes) {
        TIntIterator iterator = axisIndexWhereToDropOtherBinSet.iterator();
        while (iterator.hasNext()) {
            int axisIndex = iterator.next();
            if (coordinates[axisIndex] == otherBinIndexes[axisIndex]) {
                return true;
            }
        }
        return false;
    }

    /**
     * For aggregation j, copies value y of each axis result set into the tensor's per-axis slot at
     * (axis, y). It does nothing when the list or the tensor is null.
     */
    private void fillTensorAxes(List<InMemoryResultSet> axes, int j, DataTensor<Object> tensor) {
        if (axes == null || tensor == null) {
            return;
        }
        for (int axis = 0; axis < axes.size(); axis++) {
            InMemoryResultSet inMemoryResultSet = axes.get(axis);
            // an axis without its own result set is skipped
            if (inMemoryResultSet == null) {
                continue;
            }
            for (int y = 0; y < inMemoryResultSet.count; y++) {
                tensor.setAxis(axis, y, inMemoryResultSet.aggregations.get(j).get(y));
            }
        }
    }

}
