/*
 * Evaluates a custom formula over a multi-axis tensor, driving one sub-aggregator per referenced
 * column. handleBlock feeds each sub-aggregator its own column block and derives this tensor's
 * non-null counts and null flag from theirs. end and mergeEnd both follow the same order: finish
 * the sub-aggregators, bind their parentReference to cell lookups, evaluate every cell, then
 * rebind to axis lookups and evaluate each axis. Each binding must be set before the evaluation
 * that reads through it.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.io.ColumnBlock;
import com.daltetra.dip.io.LinoReader;
import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;

public class TensorCustomAggregator extends AbstractCustomAggregator {
    /**
     * Not assigned in this class; it is passed to the sub-aggregators' getValue during end.
     */
    public LongDataTensor countTensor;

    public TensorCustomAggregator(Aggregation req, int[] bins, VariablesContext variablesContext, LinoReader linoReader) {
        super(req, bins, variablesContext, linoReader);
    }

    @Override
    public void handleBlock(ColumnBlock aggrColumn, int start, int rows, int[] coords, int[] bins, boolean[] filters, boolean fillAxes) throws IOException {
        // Starting at Long.MIN_VALUE lets Math.max pick the largest sub-aggregator count. With no
        // sub-aggregators, Long.MIN_VALUE is what gets stored.
        long nonNullCount = Long.MIN_VALUE;
        for (AbstractAggregator<?> aggregator: otherAggregators) {
            // Each sub-aggregator reads its own column's block from columnsBlock, not aggrColumn.
            aggregator.handleBlock(columnsBlock.get(aggregator.req.column), start, rows, coords, bins, filters, fillAxes);
            // If any sub-aggregator has nulls, this tensor is flagged as having nulls.
            if (aggregator.getOutDT().hasNullValues) {
                getOutDT().hasNullValues = true;
            }
            // Example: sub-aggregators reporting 3 and 5 non-null values give this cell a count of
            // 5.
            nonNullCount = Math.max(nonNullCount, aggregator.getNonNullCount(coords));
        }
        getOutDT().nonNullCounts[getOutDT().loc(coords)] = nonNullCount;
        // For each axis, the count is taken at this block's coordinate on that axis, again as the
        // maximum over the sub-aggregators.
        for (int i = 0; i < getOutDT().axesNonNullCounts.length; i++) {
            long axeNonNullCount = Long.MIN_VALUE;
            for (AbstractAggregator<?> aggregator: otherAggregators) {
                axeNonNullCount = Math.max(axeNonNullCount, aggregator.getAxisNonNullCount(i, coords[i]));
            }
            getOutDT().axesNonNullCounts[i][coords[i]] = axeNonNullCount;
        }
    }

    @Override
    public void end() throws IOException {
        super.end();
        for (AbstractAggregator<?> otherAggregator: otherAggregators) {
            otherAggregator.end();
            otherAggregator.parentReference.getValueForRow = (loc) -> (otherAggregator.getValue(loc, countTensor));
        }
        for (int i = 0; i < getOutDT().tensorSize; i++) {
            // Every cell index of the output tensor is evaluated.
            getOutDT().set(i, doCalculation(expression.evaluable, i));
        }
        for (int i = 0; i < getOutDT().numAxes; i++) {
            for (AbstractAggregator<?> otherAggregator: otherAggregators) {
                // A final copy of i is needed because the lambda cannot capture the changing loop
                // variable.
                final int finalI = i;
                // In the axis phase, loc means a position along axis i, not a tensor cell.
                otherAggregator.parentReference.getValueForRow = (loc) -> (otherAggregator.getAxisValue(finalI, loc, getOutDT().axesNonNullCounts));
            }
            for (int x = 0; x < getOutDT().getAxisLength(i); x++) {
                // x runs over positions on axis i; for an axis of length 3, x takes 0, 1 and 2.
                getOutDT().setAxis(i, x, doCalculation(expression.evaluable, x));
            }
        }
    }

    @Override
    public boolean mergeTensorAndAxes(final PivotTableTensorRequest request, final int[] origCoordinates, final int[] targetCoordinates, final AxisHandler.Axis[] axes) throws IOException {
        // Every sub-aggregator is merged even after one returns false. A single false is enough to
        // skip the count increment, and the method still returns true.
        boolean shouldIncrementNonNull = true;
        for (AbstractAggregator<?> otherAggregator: otherAggregators) {
            if (!otherAggregator.mergeTensorAndAxes(request, origCoordinates, targetCoordinates, axes)) {
                shouldIncrementNonNull = false;
            }
        }
        if (shouldIncrementNonNull && getOutDT().hasNullValues) {
            // Example: a non-null count of 4 at origCoordinates adds 4 at targetCoordinates. This
            // happens only when the output tensor had nulls.
            getMergeDT().incrementNonNullCount(targetCoordinates, getOutDT().getNonNullCount(origCoordinates));
        }
        return true;
    }

    @Override
    public void mergeEnd(AxisHandler.Axis axes[], LongDataTensor countTensor) throws IOException {
        for (AbstractAggregator<?> aggregator : otherAggregators) {
            aggregator.mergeEnd(axes, countTensor);
            // After the merge, lookups read each sub-aggregator's merged tensor.
            aggregator.parentReference.getValueForRow = (loc) -> (aggregator.getMergeDTValue(loc, true));
        }
        for (int i = 0; i < getMergeDT().tensorSize; i++) {
            getMergeDT().set(i, doCalculation(expression.evaluable, i), true);
        }
        for (int i = 0; i < getMergeDT().numAxes; i++) {
            final int finalI = i;
            for (AbstractAggregator<?> otherAggregator: otherAggregators) {
                otherAggregator.parentReference.getValueForRow = (loc) -> (otherAggregator.getMergeDT().getAxis(finalI, loc));
            }
            for (int x = 0; x < getMergeDT().getAxisLength(i); x++) {
                getMergeDT().setAxis(i, x, doCalculation(expression.evaluable, x));
            }
        }
        // The base merge end runs last, after every merged cell and axis has been filled.
        super.mergeEnd(axes, countTensor);
    }
}
