/*
 * Base class for aggregators whose results are doubles held in a DoubleDataTensor. Incoming blocks
 * must use double memory, and the output tensor is tagged as date or numerical from the column's
 * real type before the inherited row loop runs. Merge and sort steps read raw cells from the
 * output tensor and turn them into final values through getDoubleValue with the matching non-null
 * counts. When a cell's target coordinate on an axis equals that axis's nbNotCutoff index, it is
 * folded into the "others" slot, or rejected if the request does not ask for an others category.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DataTensor;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataList;
import com.daltetra.dip.pivot.backend.dss.TensorType;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.io.IOException;

public abstract class DoubleAggregator extends AbstractAggregator<Double> {
    /**
     * Message of the IOException thrown when a block is not double-typed or when a value arrives
     * through the Object overload of handle.
     */
    private final String errorMessage;
    /**
     * Row counter that subclasses such as FirstAggregator record as the row number of a kept
     * value; this class only declares it.
     */
    protected long rowCount = 0;

    protected DoubleAggregator(Aggregation req, int[] numBins, final String errorMessage) {
        // Non-null counts are set up here because getDoubleValue, the merges and the
        // others-category sums all read nonNullCounts.
        super(req, new DoubleDataTensor.Builder().axisLengths(numBins).initNonNullCounts(true).build());
        this.errorMessage = errorMessage;
    }

    protected DoubleAggregator(Aggregation req, int bins, final String errorMessage) {
        super(req, new DoubleDataTensor.Builder().axisLengths(bins).initNonNullCounts(true).build());
        this.errorMessage = errorMessage;
    }

    protected DoubleAggregator(Aggregation req, DoubleDataTensor dataTensor, final String errorMessage) {
        super(req, dataTensor);
        this.errorMessage = errorMessage;
    }

    protected DoubleAggregator(Aggregation req, final String errorMessage) {
        // One cell, used when the aggregate has no axes.
        super(req, new DoubleDataTensor.Builder().axisLengths(1).initNonNullCounts(true).build());
        this.errorMessage = errorMessage;
    }

    @Override
    public void handleBlock(ColumnBlock column, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {
        // The check runs before delegating, so a non-double block is rejected before any row is
        // processed.
        if (column.getMemoryType() != ColumnBlock.MemoryType.DOUBLE) {
            throw new IOException(errorMessage);
        }
        // Set on every block, so the type follows the real type of the most recent block handled.
        getOutDT().type = column.realType == Type.DATE ? TensorType.DATE : TensorType.NUMERICAL;
        super.handleBlock(column, start, rows, coords, bins, filters, fillAxes);
    }

    @Override
    protected void handle(Object value, int[] coords)
            throws IOException {
        // This family only takes doubles, so any value routed through the Object overload is an
        // error.
        throw new IOException(errorMessage);
    }

    @Override
    public DataTensor<Double> mergeTensor() {
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            // Each flat cell becomes its final value, computed from its raw content and the output
            // tensor's counts.
            getMergeDT().setAsDouble(i, getDoubleValue(i, getOutDT().nonNullCounts));
        }
        // Assigns the same array, so later count changes on either tensor are seen by both.
        getMergeDT().nonNullCounts = getOutDT().nonNullCounts;
        return getMergeDT();
    }

    @Override
    public Double mergeValues(Double v1, Double v2) {
        // NaN in either operand gives NaN.
        return Double.sum(v1, v2);
    }

    @Override
    public int compareValues(Double v1, Double v2) {
        // Arguments are swapped, so larger values sort first: for 3 and 5, compare(5, 3) is
        // positive and 5 comes before 3.
        return Double.compare(v2, v1);
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates,
                                      final AxisHandler.Axis[] axes) throws IOException {
        double value = getOutDT().getAsDouble(origCoordinates);
        for (int i = 0; i < axes.length; i++) {
            // A target equal to nbNotCutoff is the others slot of axis i; its axis total also gets
            // this cell's value.
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                // Returning false tells the caller to drop this cell, as no others category is
                // produced for this axis.
                if (!request.axes[i].sortPrune.generateOthersCategory)
                    return false;
                getMergeDT().setAxisAsDouble(i, targetCoordinates[i], mergeDoubleValues(getMergeDT().getAxisAsDouble(i, targetCoordinates[i]), value));
            }
        }
        getMergeDT().setAsDouble(targetCoordinates, mergeDoubleValues(getMergeDT().getAsDouble(targetCoordinates), value));
        // Counts are carried over only when the output tensor records nulls.
        if (getOutDT().hasNullValues) {
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }

    @Override
    public void applyOtherCategoryToTensor(OtherCategoryProperties<Double> ocp, int index) {
        getMergeDT().setAsDouble(index, ocp.aggrOfOthersColumn);
    }

    @Override
    protected void transferBinToMergeDT(int originBin, int targetBin, LongDataList countList) {
        getMergeDT().setAsDouble(targetBin, getDoubleValue(originBin, countList));
    }

    @Override
    protected void transferBinToAxisMergeDT(int i, int j, int jTargetBin) {
        getMergeDT().setAxisAsDouble(i, jTargetBin, getDoubleValue(getOutDT().getAxisAsDouble(i, j),getAxisNonNullCount(i, j)));
    }

    @Override
    public void mapFillMergeDT(LongDataList countList) {
        DoubleDataTensor mergeDTd = (DoubleDataTensor) getMergeDT();
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            double value = getDoubleValue(i, countList);
            mergeDTd.setAsDouble(i, value);
            // Min and max are updated across every cell written, including NaN results as Math.min
            // and Math.max handle them.
            mergeDTd.min = Math.min(mergeDTd.min, value);
            mergeDTd.max = Math.max(mergeDTd.max, value);
        }
        // The merge tensor shares the output count array rather than a copy.
        mergeDTd.nonNullCounts = getOutDT().nonNullCounts;
    }

    @Override
    public AbstractAggregator.OtherCategoryProperties<Double> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        OtherCategoryProperties<Double> otherCategoryProperties = new OtherCategoryProperties<>();

        double otherValue = 0;
        for (int x = 0; x < axis.elts.size(); x++) {
            if (axis.elts.get(x).cutoffed) {
                int origBin = axis.elts.get(x).binIndex;
                // Raw values of all cut-off bins are summed first, e.g. bins with 4.0 and 6.0 give
                // 10.0.
                otherValue += this.getOutDT().getAsDouble(origBin);
                otherCategoryProperties.nonNullCountOfOthersColumn += this.getOutDT().nonNullCounts[origBin];
            }
        }
        // The summed raw value is finalized with the summed count, e.g. counts 1 and 3 give
        // getDoubleValue(10.0, 4).
        otherCategoryProperties.aggrOfOthersColumn = getDoubleValue(otherValue, otherCategoryProperties.nonNullCountOfOthersColumn);
        return otherCategoryProperties;
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, int asc, LongDataList countList) {
        ret.elts.sort((o1, o2) -> {
            double v1 = getDoubleValue(o1.binIndex, countList);
            double v2 = getDoubleValue(o2.binIndex, countList);
           // Direction (asc) and tie handling are left to compareAxisDoubleValues, which receives
           // the tensor's counts.
           return compareAxisDoubleValues(v1, v2, o1, o2, asc, getOutDT().nonNullCounts);
        });
    }

    @Override
    public void sortAxis(AxisHandler.Axis ret, int asc, int axisIdx) {
        // Axis-level sort uses the axis totals and that axis's own non-null counts instead of
        // tensor cells.
        long[] nnc = getOutDT().axesNonNullCounts[axisIdx];
        ret.elts.sort((o1, o2) -> {
            double v1 = getDoubleValue(getOutDT().getAxisAsDouble(axisIdx, o1.binIndex), nnc[o1.binIndex]);
            double v2 = getDoubleValue(getOutDT().getAxisAsDouble(axisIdx, o2.binIndex), nnc[o2.binIndex]);
           return compareAxisDoubleValues(v1, v2, o1, o2, asc, nnc);
        });
    }
}
