/*
 * Averages numeric values per bin: once merging ends, each merged cell is divided by its non-null
 * count, and the parent class rejects date columns.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.dss.AxisHandler;
import com.daltetra.dip.pivot.backend.dss.LongDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;

import java.io.IOException;

public class AverageAggregator extends DateForbiddenAggregator {
    private static final String ERROR_MESSAGE = "Cannot average non numeric values.";

    public AverageAggregator(Aggregation req) {
        super(req, "Cannot average non numeric values.");
    }

    public AverageAggregator(Aggregation req, int[] numsBins) {
        super(req, numsBins, "Cannot average non numeric values.");
    }

    public AverageAggregator(Aggregation req, int bins) {
        super(req, bins, "Cannot average non numeric values.");
    }

    @Override
    public Double getValue(Double rawValue, long nonNullCount) {
        return getDoubleValue(rawValue, nonNullCount);
    }

    @Override
    public Double getValue(Double rawValue, long nonNullCount, boolean sortKey) {
        return getDoubleValue(rawValue, nonNullCount);
    }

    @Override
    public double getDoubleValue(double rawValue, long nonNullCount) {
        // A cell with no counted values keeps its raw value rather than dividing by zero. Example:
        // raw 10.0 with count 4 gives 2.5, while raw 0.0 with count 0 stays 0.0.
        if (nonNullCount <= 0) {
            return rawValue;
        } else {
            return rawValue / nonNullCount;
        }
    }

    // Override to divide by non-null counts
    @Override
    public void mergeEnd(AxisHandler.Axis[] axes, LongDataTensor nonNullCounts) throws IOException {
        super.mergeEnd(axes, nonNullCounts);
        // When the merge tensor tracked its own non-null counts, those counts are used; otherwise
        // the counts supplied by the caller are used.
        long[] nullCounts = this.getMergeDT().hasNullValues ? this.getMergeDT().nonNullCounts : nonNullCounts.tensor;

        for (int i = 0; i < this.getMergeDT().tensorSize; i++) {
            this.getMergeDT().setAsDouble(i, this.getDoubleValue(this.getMergeDT().getAsDouble(i), nullCounts[i]));
        }
    }
}
