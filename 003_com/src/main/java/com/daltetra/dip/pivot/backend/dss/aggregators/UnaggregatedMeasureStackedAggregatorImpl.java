/*
 * Stacked variant of the unaggregated measure aggregator: each cell's extents add up its kept
 * distinct values by sign, starting from zero.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

public class UnaggregatedMeasureStackedAggregatorImpl extends UnaggregatedMeasureFlushableAggregatorImpl {
    public UnaggregatedMeasureStackedAggregatorImpl(double[] data, long[] nonNullCounts, String column, int maxValues,
            int passNumber) {
        super(data, nonNullCounts, column, maxValues, passNumber);
    }

    public UnaggregatedMeasureStackedAggregatorImpl(double[] data, long[] nonNullCounts, String column,
            int maxValues) {
        super(data, nonNullCounts, column, maxValues);
    }

    @Override
    protected void handleExtent(double value, int loc) {
        // Each distinct value is added once, since handleExtent is called only for new values;
        // e.g. 3, 3, 2, -1 give extents 5 and -1.
        if (value >= 0) {
            uaDataPositiveExtents[loc] += value;
        } else {
            uaDataNegativeExtents[loc] += value;
        }
    }
}
