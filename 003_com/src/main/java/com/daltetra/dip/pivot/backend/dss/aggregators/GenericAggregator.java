/*
 * Holds the shared logic for aggregators whose values have a generic type T: scanning column
 * blocks, merging output cells into the merge tensor, and sorting axis elements by aggregated
 * value. handleBlock routes each kept row to the handle overload for its storage type. The merge
 * and sort paths read values through getValue and then combine them with mergeValues or compare
 * them with compareValues.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.google.refine.expr.functions.daltetra.DKUFormulaUtils;

import java.io.IOException;

public abstract class GenericAggregator<T> extends AbstractAggregator<T> {

    protected GenericAggregator(Aggregation req, DataTensor<T> outDT) {
        super(req, outDT);
    }

    @Override
    public void handleBlock(ColumnBlock block, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {
        // rows is the exclusive end index, so rows start to rows - 1 are scanned; a null filter
        // array keeps every row, and a null destination bin skips the row.
        for (int row = start; row < rows; row++) {
            if (filters == null || filters[row]) {
                int[] destBin = extractDestBin(row, coords, bins);
                if (destBin != null) {
                    // Blocks without a double array are read as strings; DATE columns are
                    // converted from their double form with DKUFormulaUtils.asDate before
                    // handling.
                    if (block.doubles == null) {
                        handle(block.getAsStringSlow(row), destBin, fillAxes);
                    } else {
                        if (Type.DATE.equals(block.realType)) {
                            handle(DKUFormulaUtils.asDate(block.doubles[row], true, null), destBin, fillAxes);
                        } else {
                            handle(block.doubles[row], destBin, fillAxes);
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates, final AxisHandler.Axis[] axes) throws IOException {
        T value = getValue(origCoordinates, true);

        // A target coordinate equal to nbNotCutoff is the others slot of that axis: the method
        // returns false if the request does not generate that category, and otherwise folds the
        // value into that axis total.
        for (int i = 0; i < axes.length; i++) {
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                if (!request.axes[i].sortPrune.generateOthersCategory) {
                    return false;
                }
                getMergeDT().setAxis(i, targetCoordinates[i], mergeValues(getMergeDT().getAxis(i, targetCoordinates[i]), value));
            }
        }

        // The tensor cell is merged for every accepted cell; non-null counts are carried over only
        // when the output saw null values.
        getMergeDT().set(targetCoordinates, mergeValues(getMergeDTValue(targetCoordinates, true), value), true);
        if (getOutDT().hasNullValues) {
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }

    /**
     * Fills every bin of the merge tensor with the value computed for that bin
     */
    @Override
    public void mapFillMergeDT(LongDataList countList) {
        // Walks the output tensor's size, taking each bin's value with the row counts in
        // countList.
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            T value = getValue(i, countList, true);
            getMergeDT().set(i, value, true);
        }
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, final int asc, final LongDataList countList) {
        ret.elts.sort((final AxisElt o1, final AxisElt o2) -> {
            T v1 = getValue(o1.binIndex, countList);
            T v2 = getValue(o2.binIndex, countList);
            return compare(v1, v2, o1, o2, asc, getOutDT().nonNullCounts);
        });
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, final int asc, int axisIdx) {
        // Axis sorting compares the per-axis totals and their non-null counts instead of tensor
        // cells.
        long[] nnc = getOutDT().axesNonNullCounts[axisIdx];
        ret.elts.sort((final AxisElt o1, final AxisElt o2) -> {
            T v1 = getValue(getOutDT().getAxis(axisIdx, o1.binIndex), nnc[o1.binIndex]);
            T v2 = getValue(getOutDT().getAxis(axisIdx, o2.binIndex), nnc[o2.binIndex]);
            return compare(v1, v2, o1, o2, asc, nnc);
        });
    }

    private int compare(T v1, T v2, final AxisElt o1, final AxisElt o2, final int asc, long[] nnc) {
        double nnc1 = nnc[o1.binIndex];
        double nnc2 = nnc[o2.binIndex];
        // When nulls exist, a bin with no non-null value sorts after any bin that has one,
        // whatever the direction, and two empty bins are equal. Example: asc -1, nnc1 0 and nnc2 5
        // give +1, so o1 goes last.
        if (getOutDT().hasNullValues && (nnc1 == 0 || nnc2 == 0)) {
            if (nnc1 == nnc2) {
                return 0;
            } else if (nnc1 == 0) {
                return +1;
            } else {
                return -1;
            }
        } else {
            // asc multiplies the value comparison, so a negative asc reverses the order.
            return asc * compareValues(v1, v2);
        }
    }
}
