/*
 * Builds a one-axis pivot response from an in-memory result set. A binner built from the request's
 * first axis and the precomputed stats assigns each result row to a bin. Row counts and
 * aggregation values are then merged into tensors indexed by bin. Size checks run before the
 * binner's labels are used to allocate tensors. An "Other" bin that receives no rows is removed at
 * the end through dropOtherBin.
 */
package com.daltetra.dip.pivot.backend.sql.builders;

import com.daltetra.dip.pivot.UnsupportedOperation;
import com.daltetra.dip.pivot.backend.common.ResponseValidator;
import com.daltetra.dip.pivot.backend.common.highcardinality.BinsAndTensorsSafetyChecks;
import com.daltetra.dip.pivot.backend.common.highcardinality.PostPruneSafetyChecks;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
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

import java.util.ArrayList;

public class SimplePivotBuilder {

    /**
     * The request supplies the axis definition and the aggregation list, and only its axes[0] is
     * used here.
     */
    private final PivotTableTensorRequest req;
    /**
     * The stats are handed to each BinnerBuilder this class creates.
     */
    private final BasicStatsBuilder.BasicStats stats;

    public SimplePivotBuilder(PivotTableTensorRequest req, BasicStatsBuilder.BasicStats stats) {
        this.req = req;
        this.stats = stats;
    }

    /**
     * Rebuilds the response without the bin at otherBinIdx. Labels whose binIndex differs are kept
     * in order, and the counts and aggregation tensors shrink by one. Every other slot is shifted
     * down; for example, 4 bins with Other at 2 copy slots 0, 1 and 3 into 0, 1 and 2.
     */
    private PivotTableTensorResponse dropOtherBin(int otherBinIdx, PivotTableTensorResponse resp) {
        PivotTableTensorResponse newResp = new PivotTableTensorResponse(1, req);
        for (AxisElt elt : resp.axisLabels[0]) {
            if (elt.binIndex != otherBinIdx) {
                newResp.axisLabels[0].add(elt);
            }
        }
        // Now we need to prune the counts tensor by dropping the other bin
        newResp.counts = new LongDataTensor(resp.counts.axisLengths[0] - 1);

        // Once the dropped slot has been passed, writeIndex trails readIdx by one.
        int writeIndex = 0;
        for (int readIdx = 0; readIdx < resp.counts.axisLengths[0]; readIdx++) {
            if (readIdx != otherBinIdx) {
                newResp.counts.tensor[writeIndex] = resp.counts.tensor[readIdx];
                writeIndex++;
            }
        }

        // And now we need to prune the aggregation tensors, then replaceInvalid
        newResp.aggregations = new ArrayList<>();
        for (DataTensor<?> ddt : resp.aggregations) {
            DataTensor<Object> newDdt = new GenericDataTensor.Builder<>().clazz(Object.class).axisLengths(ddt.axisLengths[0] - 1).build();
            newResp.aggregations.add(newDdt);

            int writeIndex1 = 0;
            for (int readIdx = 0; readIdx < ddt.axisLengths[0]; readIdx++) {
                if (readIdx != otherBinIdx) {
                    newDdt.set(writeIndex1, ddt.get(readIdx, true), true);
                    writeIndex1++;
                }
            }
        }
        newResp.afterFilterRecords = resp.afterFilterRecords; // After filter records is the same obviously
        // Invalid values are replaced on the pruned tensors, so the caller returns this response
        // as is.
        newResp.aggregations.forEach(DataTensor::replaceInvalidValues);
        return newResp;
    }


    /**
     * Gets the bin count and checks it against the limits before the binner and its labels are
     * built, so too many bins throws MemoryLimitExceededException early. A first pass maps every
     * row to a bin index, and a second pass sums the counts and writes the aggregation values into
     * that bin.
     */
    public PivotTableTensorResponse parseResponse (InMemoryResultSet imrs) throws BinsAndTensorsSafetyChecks.MemoryLimitExceededException {
        PivotTableTensorResponse resp = new PivotTableTensorResponse(1, req);
        // Passes false where TensorPivotBuilder passes req.computeSubTotals.
        BinnerBuilder binnerBuilder = new BinnerBuilder(stats, false);
        int bins = binnerBuilder.getNbBins(req.axes[0], imrs.axes[0]);
        // The aggregation count is taken as 0 when the result set has no aggregation list.
        BinsAndTensorsSafetyChecks.failIfTensorWouldBeTooLargeOrTooManyBins(req, new int[]{bins}, imrs.aggregations == null ? 0 : imrs.aggregations.size());
        AxisBinner binner = binnerBuilder.buildFromAxis(req.axes[0], imrs.axes[0]);
        resp.axisLabels[0] = binner.getAxisElts();

        // The labels are checked before any tensor sized from them is allocated.
        PostPruneSafetyChecks.checkTensorResponse(req, resp);
        resp.counts = new LongDataTensor(resp.axisLabels[0].size());
        for (int i = 0; i < req.aggregations.size(); i++) {
            // Init all the tensors with the full size
            DataTensor<Object> destTensor = new GenericDataTensor.Builder<>().clazz(Object.class).axisLengths(resp.axisLabels[0].size()).build();
            resp.aggregations.add(destTensor);
        }
        // binIndexes[i] holds the bin of result row i; the counts, axis column and aggregation
        // columns share these row indices.
        int[] binIndexes = new int[imrs.counts.size()];
        AxisElt otherBin = binner.getOtherBin();
        // -1 means there is no Other bin. Assigned indices address tensor slots, so they are never
        // -1, and otherBinIsEmpty then stays true.
        int otherBinIndex = otherBin == null ? -1 : otherBin.binIndex;
        // Cleared as soon as any row lands in the Other bin.
        boolean otherBinIsEmpty = true;
        // The axis column's concrete list type must match the binner type, or the cast throws
        // ClassCastException.
        if (binner instanceof LongAxisBinner longBinner) {
            NullableLongArrayList data = (NullableLongArrayList) imrs.axes[0];
            for (int i = 0; i < imrs.counts.size(); i++) {
                int binIdx = longBinner.assign(data.getNullable(i));
                binIndexes[i] = binIdx;
                otherBinIsEmpty &= binIdx != otherBinIndex;
            }
        } else if (binner instanceof StringAxisBinner stringBinner) {
            ArrayList<String> data = (ArrayList<String>) imrs.axes[0];
            for (int i = 0; i < imrs.counts.size(); i++) {
                int binIdx = stringBinner.assign((String) data.get(i));
                binIndexes[i] = binIdx;
                otherBinIsEmpty &= binIdx != otherBinIndex;
            }
        } else if (binner instanceof DoubleAxisBinner doubleBinner) {
            NullableDoubleArrayList data = (NullableDoubleArrayList) imrs.axes[0];
            for (int i = 0; i < imrs.counts.size(); i++) {
                int binIdx = doubleBinner.assign(data.getNullable(i));
                binIndexes[i] = binIdx;
                otherBinIsEmpty &= binIdx != otherBinIndex;
            }
        } else {
            throw new UnsupportedOperation("Unsupported type");
        }

        // Merge bins
        for (int i = 0; i < imrs.counts.size(); i++) {
            int binIdx = binIndexes[i];
            resp.counts.tensor[binIdx] += imrs.counts.get(i);
            for (int j = 0; j < resp.aggregations.size(); j++) {
                DataTensor<Object> tensor = (DataTensor<Object>) resp.aggregations.get(j);
                Object v = imrs.aggregations.get(j).get(i, true);
                // Non-null counts are added even when the row's value is null.
                if (imrs.aggregations.get(j).nonNullCounts != null) {
                    tensor.incrementNonNullCount(binIdx, imrs.aggregations.get(j).nonNullCounts[i]);
                }
                // Null values never reach the tensor. The tensor's set with the true flag decides
                // how several values in one bin combine.
                if (v != null) {
                    tensor.set(binIdx, v, true);
                }
            }
        }

        // After filter records == total count
        for (long v: resp.counts.tensor) {
            resp.afterFilterRecords += v;
        }
        // The Other bin is dropped only when it exists and no row fell into it.
        if (otherBinIndex != -1 && otherBinIsEmpty) {
            return dropOtherBin(otherBinIndex, resp);
        } else {
            resp.aggregations.forEach(DataTensor::replaceInvalidValues);
            ResponseValidator.validateNonEmptyAxes(resp.counts);
            return resp;
        }
    }
}
