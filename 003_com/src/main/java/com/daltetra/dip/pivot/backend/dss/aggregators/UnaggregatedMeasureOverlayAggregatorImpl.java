/*
 * Overlay variant of the unaggregated measure aggregator: each cell's extents are the largest
 * non-negative and the smallest negative of its kept distinct values, starting from zero.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

public class UnaggregatedMeasureOverlayAggregatorImpl extends UnaggregatedMeasureFlushableAggregatorImpl {
    public UnaggregatedMeasureOverlayAggregatorImpl(double[] data, long[] nonNullCounts,
            String column, int maxValues, int passNumber) {
        super(data, nonNullCounts, column, maxValues, passNumber);
    }

    public UnaggregatedMeasureOverlayAggregatorImpl(double[] data, long[] nonNullCounts, String column, int maxValues) {
        super(data, nonNullCounts, column, maxValues);
    }

    @Override
    protected void handleExtent(double value, int loc) {
        // Zero counts as positive; e.g. kept values 5, 3, -2, -4 give extents 5 and -4.
        if (value >= 0) {
            uaDataPositiveExtents[loc] = Math.max(uaDataPositiveExtents[loc], value);
        } else {
            uaDataNegativeExtents[loc] = Math.min(uaDataNegativeExtents[loc], value);
        }
    }
}
