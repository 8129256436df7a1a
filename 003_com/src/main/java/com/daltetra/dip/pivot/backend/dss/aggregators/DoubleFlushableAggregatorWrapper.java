/*
 * Double aggregator that hands per-value accumulation to FlushableAggregatorImpl objects made by
 * subclass factory methods. One covers the flat output tensor and, with the array constructor, one
 * more covers each axis's totals. handleBlock feeds rows to them. end() runs their onEnd and then
 * installs the main one's data array as the output tensor. During merging, merge-side instances
 * over the merge tensor's arrays are created lazily and fed by replaying source bins through
 * visitors from getMergeVisitor. mergeEnd finalizes them, and close releases every instance.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.DoubleDataTensor;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DoubleFlushableAggregatorWrapper<T, U> extends DoubleAggregator {
    private final static String ERROR_MESSAGE = "";

    /**
     * Indexed by flat tensor location.
     */
    protected final FlushableAggregatorImpl<T, U> aggregator;
    /**
     * Indexed per axis by that axis's bin; the single-length constructor leaves it empty.
     */
    protected final FlushableAggregatorImpl<T, U>[] axes;

    /**
     * Null until the first mergeTensorAndAxes call; mergeAxes entries are created only for axes
     * whose others slot receives a cell.
     */
    protected FlushableAggregatorImpl<T, U> mergeAggregator;
    protected FlushableAggregatorImpl<T, U>[] mergeAxes;


    public DoubleFlushableAggregatorWrapper(Aggregation req) {
        this(req, 1);
    }

    public DoubleFlushableAggregatorWrapper(Aggregation req, int[] numBins) {
        super(req, numBins, ERROR_MESSAGE);
        aggregator = newFlushableInstance(getOutDT().getDoubleTensor(), getOutDT().nonNullCounts, req.column);
        axes = newFlushableArrayInstance(getOutDT().getAxesLength());
        for (int i = 0; i < axes.length; i++) {
            // Axis instances get no count array; axis counts are kept through
            // incrementAxesNonNullCount in handleBlock instead.
            axes[i] = newFlushableInstance(getOutDT().getDoubleAxes()[i], null, req.column + "_axis_" + i);
        }

    }

    public DoubleFlushableAggregatorWrapper(Aggregation req, int bins) {
        super(req, bins, ERROR_MESSAGE);
        // With no axis instances, the fillAxes loops in handle do nothing.
        axes = newFlushableArrayInstance(0);
        aggregator = newFlushableInstance(getOutDT().getDoubleTensor(), getOutDT().nonNullCounts, req.column);

    }

    public abstract FlushableAggregatorImpl<T, U> newFlushableInstance(double[] values, long[] counts, String columnName);

    public abstract FlushableAggregatorImpl<T, U>[] newFlushableArrayInstance(int length);

    public abstract MergeVisitor<T, U> getMergeVisitor(FlushableAggregatorImpl<T, U> aggr, int destLoc);

    @Override
    public void handleBlock(ColumnBlock aggrColumn, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {
        // Here rows is the exclusive end index of the loop, not a row count. The parent's
        // double-type check is bypassed because super.handleBlock is not called.
        for (int row = start; row < rows; row++) {
            if (filters == null || filters[row]) {
                int[] destBin = extractDestBin(row, coords, bins);
                if (destBin != null) {
                    // A block without a doubles array is read as strings and goes through the
                    // Object overload.
                    if (aggrColumn.doubles != null)
                        handle(aggrColumn.doubles[row], destBin, fillAxes);
                    else
                        handle(aggrColumn.getAsStringSlow(row), destBin, fillAxes);
                    if (fillAxes)
                        getOutDT().incrementAxesNonNullCount(destBin);
                }
                // Copied after every row that passes the filter, including rows with no
                // destination bin.
                getOutDT().hasNullValues = aggregator.hasNullValues;
            }
        }
    }

    @Override
    protected void handle(double value, int[] coords, boolean fillAxes) throws IOException {
        aggregator.handle(value, getOutDT().loc(coords));

        for (int i = 0; fillAxes && i < axes.length; i++) {
            // Each axis instance is addressed by the row's coordinate on that axis.
            axes[i].handle(value, coords[i]);
        }
    }

    @Override
    protected void handle(Object value, int[] coords, boolean fillAxes) throws IOException {
        aggregator.handle(value, getOutDT().loc(coords));

        for (int i = 0; fillAxes && i < axes.length; i++) {
            axes[i].handle(value, coords[i]);
        }
    }

    @Override
    public void end() throws IOException {
        // Order matters: the parent finishes first, then each instance finalizes, and only then is
        // the main instance's data made the output tensor.
        super.end();
        aggregator.onEnd();
        for(FlushableAggregatorImpl<T, U> axe : axes) {
            axe.onEnd();
        }
        ((DoubleDataTensor)getOutDT()).tensor = aggregator.data;
    }

    @Override
    public void close() throws Exception {
        aggregator.close();
        for(FlushableAggregatorImpl<T, U> axesDistinctCount : axes) {
            axesDistinctCount.close();
        }
        // Merge-side instances exist only after a merge, and axis entries may still be null.
        if(mergeAggregator != null) {
            mergeAggregator.close();
            for (FlushableAggregatorImpl<T, U> mergeAxisDistinctCount : mergeAxes) {
                if (mergeAxisDistinctCount != null) mergeAxisDistinctCount.close();
            }
        }
    }

    @Override
    public void initMerge() {
        // The merge tensor records nulls only if the main instance saw any.
        setMergeDT(getOutDT().createMergeDT(getOutDT().axisLengths, aggregator.hasNullValues));
    }

    @Override
    public void mergeEnd(final AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
        // With no merge performed, neither the merge instances nor super.mergeEnd are run.
        if(mergeAggregator == null){
            return;
        }
        mergeAggregator.onEnd(false);
        for (FlushableAggregatorImpl<T, U> mergeAxesDistinctCount : mergeAxes) {
            if (mergeAxesDistinctCount != null) mergeAxesDistinctCount.onEnd(false);
        }
        super.mergeEnd(axes, countTensor);
    }

    @Override
    public OtherCategoryProperties<Double> retrieveOthersCategoryProperties(final AxisHandler.Axis axis) {
        OtherCategoryProperties<Double> otherCategoryProperties = new OtherCategoryProperties<>();

        // When nbNotCutoff equals the tensor's cell count, the others value is 0.0 and the count
        // keeps its default.
        if (axis.nbNotCutoff == getOutDT().nonNullCounts.length) {
            otherCategoryProperties.aggrOfOthersColumn = 0.0;
          return otherCategoryProperties;
        }

        // Scratch array with one slot per tensor cell. The others result is written at index
        // nbNotCutoff, and try-with-resources closes the temporary instance.
        double[] otherData = new double[getOutDT().nonNullCounts.length];
        try (FlushableAggregatorImpl<T, U> mergeAggregator = newFlushableInstance(otherData, getOutDT().nonNullCounts, "merge_" + req.column)) {
            for (int x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    int origBin = axis.elts.get(x).binIndex;
                    // Each cut-off bin's stored values are replayed into that single others slot.
                    aggregator.readValues(origBin, getMergeVisitor(mergeAggregator, axis.nbNotCutoff));
                    otherCategoryProperties.nonNullCountOfOthersColumn += getOutDT().nonNullCounts[origBin];
                }
            }
            mergeAggregator.onEnd(false);
            otherCategoryProperties.aggrOfOthersColumn = mergeAggregator.data[axis.nbNotCutoff];
        } catch (Exception e) {
            // On failure the error is rethrown rather than returning a partial value.
            logger.error("An error occurred", e);
            throw new IllegalStateException("Could not compute the others category aggregate", e);
        }
        return otherCategoryProperties;
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates,
                                      final AxisHandler.Axis[] axes) throws IOException {

        // Created over the merge tensor's own arrays, so replayed values land directly in it.
        if (mergeAggregator == null) {
            mergeAggregator = newFlushableInstance(getMergeDT().getDoubleTensor(), getMergeDT().nonNullCounts, "merge_" + req.column);
            mergeAxes = newFlushableArrayInstance(axes.length);
        }

        List<FlushableAggregator.Visitor> visitors = new ArrayList<>();
        for (int i = 0; i < axes.length; i++) {
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                // Rejecting here happens before any value is read, so no visitor receives this
                // cell.
                if (!request.axes[i].sortPrune.generateOthersCategory)
                    return false;
                if (mergeAxes[i] == null) {
                    mergeAxes[i] = newFlushableInstance(getMergeDT().getAxisAsDouble(i), null, "merge_" + req.column + "_axis_" + i);
                }
                // One visitor per others-axis slot hit, then one for the cell itself.
                visitors.add(getMergeVisitor(mergeAxes[i], targetCoordinates[i]));
            }
        }
        int destLoc = getMergeDT().loc(targetCoordinates);
        visitors.add(getMergeVisitor(mergeAggregator, destLoc));

        // A single read of the source bin feeds every destination at once.
        aggregator.readValues(getOutDT().loc(origCoordinates), new FlushableAggregator.VisitorManager(visitors));

        if (getOutDT().hasNullValues) {
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }
}
