/*
 * Aggregates doubles through flushable aggregators whose per-bin values can be read back later,
 * while the output tensor still holds the displayed result. Subclasses supply the concrete
 * aggregator instances and the merge visitors. handleBlock feeds each kept row to handle, end
 * finalizes every aggregator and points the output tensor at the main aggregator's data, and close
 * releases every instance. For merging, initMerge creates the merge tensor, mergeTensorAndAxes
 * lazily builds merge aggregators and replays an original bin's values into a target bin, and
 * mergeEnd finalizes them. retrieveOthersCategoryProperties replays cut-off bins into a temporary
 * aggregator.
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

/**
 * Wraps used aggregator and uses a maps under the hood in which data can be flushed and read iteratively.
 * The original aggregator values are still used for displaying data on the main view.
 */
public abstract class FlushableAggregatorWrapper<T, U> extends DoubleAggregator
{
    private static final String ERROR_MESSAGE = "";

    /**
     * Writes into the output tensor's double array and non-null counts; at end its data array
     * becomes the output tensor.
     */
    private final FlushableAggregatorImpl<T, U> aggregator;

    /**
     * One aggregator per axis, each over that axis's double array; the single-bin-count
     * constructor leaves this empty.
     */
    private final FlushableAggregatorImpl<T, U>[] axes;

    /**
     * Null until the first mergeTensorAndAxes call, which is why close and mergeEnd check it.
     */
    private FlushableAggregatorImpl<T, U> mergeAggregator;
    /**
     * Slots are filled only for axes hit at their others position, so entries can stay null.
     */
    private FlushableAggregatorImpl<T, U>[] mergeAxes;


    public FlushableAggregatorWrapper(Aggregation req) {
        // Delegates to the int constructor with one bin, which builds no axis aggregators.
        this(req, 1);
    }

    public FlushableAggregatorWrapper(Aggregation req, int[] numBins) {
        super(req, numBins, ERROR_MESSAGE);

        aggregator = newFlushableInstance(getOutDT().getDoubleTensor(), getOutDT().nonNullCounts, req.column);
        axes = newFlushableArrayInstance(getOutDT().getAxesLength());

        for (int i = 0; i < axes.length; i++) {
            // Axis aggregators get null non-null counts; axis counts are instead incremented in
            // handleBlock through incrementAxesNonNullCount.
            axes[i] = newFlushableInstance(getOutDT().getDoubleAxes()[i],null, req.column + "_axis_" + i);
        }
    }

    public FlushableAggregatorWrapper(Aggregation aggregation, int bins) {
        super(aggregation, bins, ERROR_MESSAGE);
        this.axes = newFlushableArrayInstance(0);
        this.aggregator = newFlushableInstance(getOutDT().getDoubleTensor(), getOutDT().nonNullCounts, req.column);
    }

    public abstract FlushableAggregatorImpl<T, U> newFlushableInstance(double[] data, long[] nonNullCounts, String column);
    public abstract FlushableAggregatorImpl<T, U>[] newFlushableArrayInstance(int size);
    public abstract MergeVisitor<T, U> getMergeVisitor(FlushableAggregatorImpl<T, U> aggregator, int destination);

    @Override
    public void handleBlock(ColumnBlock aggrColumn, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {
        for (int row = start; row < rows; row++) {
            // A null filter array keeps every row.
            if(filters==null || filters[row]) {
                int[] destBin = extractDestBin(row, coords, bins);
                // Rows without a destination bin reach neither the aggregators nor the axis
                // counts.
                if (destBin != null) {
                    // Numeric columns pass the double directly; any other column is read row by
                    // row as a string.
                    if (aggrColumn.doubles != null) {
                        handle(aggrColumn.doubles[row], destBin, fillAxes);
                    } else {
                        handle(aggrColumn.getAsStringSlow(row), destBin, fillAxes);
                    }

                    if (fillAxes) {
                        getOutDT().incrementAxesNonNullCount(destBin);
                    }
                }

                // Copied on each kept row so the output tensor mirrors the aggregator's null
                // state.
                getOutDT().hasNullValues = aggregator.hasNullValues;
            }
        }
    }

    @Override
    protected void handle(double value, int[] coords, boolean fillAxes) throws IOException {
        // The main aggregator uses the flattened location, while axis i uses only coords[i]; for
        // coords {2, 5}, axis 0 receives bin 2 and axis 1 bin 5.
        aggregator.handle(value, getOutDT().loc(coords));
        for (int i = 0; fillAxes && i < axes.length; i++) {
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
        super.end();
        // Runs after super.end, and the tensor swap below comes last, so the final values are the
        // aggregator's data.
        aggregator.onEnd();

        for (FlushableAggregatorImpl<T,U> axe : axes) {
            axe.onEnd();
        }

        ((DoubleDataTensor) getOutDT()).tensor = aggregator.data;
    }

    @Override
    public void close() throws Exception {
        aggregator.close();

        for (FlushableAggregatorImpl<T, U> axesDistinctCount : axes) {
            axesDistinctCount.close();
        }

        // Merge axes are checked for null because they are only created for axes that reached an
        // others slot.
        if (mergeAggregator != null) {
            mergeAggregator.close();
            for (FlushableAggregatorImpl<T,U> mergeAxisDistinctCount : mergeAxes) {
                if(mergeAxisDistinctCount != null) {
                    mergeAxisDistinctCount.close();
                }
            }
        }
    }

    @Override
    public void initMerge() {
        // The merge tensor keeps the same axis lengths and is told whether nulls were seen.
        setMergeDT(getOutDT().createMergeDT(getOutDT().axisLengths, aggregator.hasNullValues));
    }

    @Override
    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor countTensor) throws IOException {
        // When no merge happened, super.mergeEnd is skipped as well.
        if (mergeAggregator != null) {
            mergeAggregator.onEnd(false);
            for (FlushableAggregatorImpl<T,U> mergeAxesDistinctCount : mergeAxes) {
                if(mergeAxesDistinctCount != null) {
                    mergeAxesDistinctCount.onEnd(false);
                }
            }
            super.mergeEnd(axes, countTensor);
        }
    }

    @Override
    public AbstractAggregator.OtherCategoryProperties<Double> retrieveOthersCategoryProperties(AxisHandler.Axis axis) {
        AbstractAggregator.OtherCategoryProperties<Double> otherCategoryProperties = new AbstractAggregator.OtherCategoryProperties<>();
        // If every bin is kept, no others category exists and its aggregate is 0.0.
        if(axis.nbNotCutoff == getOutDT().nonNullCounts.length) {
            otherCategoryProperties.aggrOfOthersColumn = 0.0;
            return otherCategoryProperties;
        }

        // Scratch array with one slot per bin; the visitors target slot nbNotCutoff, which is read
        // back afterwards. With 10 bins and 7 kept, cut-off values are folded into slot 7.
        double[] otherData = new double[getOutDT().nonNullCounts.length];

        // This local aggregator hides the field and is closed on exit. On error it logs and
        // throws instead of returning a partial value.
        try (FlushableAggregatorImpl<T,U> mergeAggregator = newFlushableInstance(otherData, getOutDT().nonNullCounts,"merge_" + req.column)) {

            for (int x = 0; x < axis.elts.size(); x++) {
                if (axis.elts.get(x).cutoffed) {
                    int origBin = axis.elts.get(x).binIndex;
                    // Each cut-off bin's stored values are replayed into the temporary aggregator,
                    // and its non-null count is added to the others total.
                    aggregator.readValues(origBin, getMergeVisitor(mergeAggregator, axis.nbNotCutoff));
                    otherCategoryProperties.nonNullCountOfOthersColumn += getOutDT().nonNullCounts[origBin];
                }
            }
            mergeAggregator.onEnd(false);
            otherCategoryProperties.aggrOfOthersColumn = mergeAggregator.data[axis.nbNotCutoff];
        } catch (Exception e) {
            logger.error("An error occurred", e);
            throw new IllegalStateException("Could not compute the others category aggregate", e);
        }

        return otherCategoryProperties;
    }

    @Override
    public boolean mergeTensorAndAxes(PivotTableTensorRequest request, int[] origCoordinates, int[] targetCoordinates, AxisHandler.Axis[] axes) throws IOException {

        if (mergeAggregator == null) {
            mergeAggregator = newFlushableInstance(getMergeDT().getDoubleTensor(), getMergeDT().nonNullCounts,"merge_" + req.column);
            mergeAxes = newFlushableArrayInstance(axes.length);
        }

        List<FlushableAggregator.Visitor> visitors = new ArrayList<>();

        for (int i = 0; i < axes.length; i++) {
            // A target coordinate equal to nbNotCutoff marks the others slot on that axis.
            if (targetCoordinates[i] == axes[i].nbNotCutoff) {
                if (!request.axes[i].sortPrune.generateOthersCategory) {
                    // Refusing here returns before any values are read, so nothing is merged for
                    // this cell.
                    return false;
                }

                if(mergeAxes[i] == null) {
                    mergeAxes[i] = newFlushableInstance(getMergeDT().getAxisAsDouble(i), null, "merge_" + req.column + "_axis_" + i);
                }

                visitors.add(getMergeVisitor(mergeAxes[i], targetCoordinates[i]));
            }
        }

        int destLoc = getMergeDT().loc(targetCoordinates);
        visitors.add(getMergeVisitor(mergeAggregator, destLoc));
        // A single read of the original bin feeds the merge tensor cell and every others-axis
        // aggregator at once through the visitor manager.
        aggregator.readValues(getOutDT().loc(origCoordinates), new FlushableAggregator.VisitorManager(visitors));

        if (getOutDT().hasNullValues) {
            // Non-null counts are only carried over when the output tensor recorded nulls.
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }

        return true;
    }

}
