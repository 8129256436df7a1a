/*
 * Keeps, for each cell, the value that came from the highest row number, building on the
 * first/last base class. When partial results are merged, row numbers decide which value survives,
 * and NaN or null counts as empty. When values are merged into the output tensor or an axis, any
 * non-NaN value replaces the stored one and stamps the current rowCount as its row number.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;

public class LastAggregator extends FirstLastAbstractAggregator {
    public LastAggregator(Aggregation req) {
        super(req);
    }

    public LastAggregator(Aggregation req, int [] numBins) {
        super(req, numBins);
    }

    public LastAggregator(Aggregation req, int bins) {
        super(req, bins);
    }

    @Override
    protected void mergeSimplePivotOtherValue(OtherCategoryPropertiesWithRowNumber otherCategoryProperties, double newValue, long newValueRowNumber) {
        // A null or NaN aggregate counts as empty, so the first value always lands. After that,
        // only a strictly higher row number replaces it, so on a tie the stored value stays.
        if (otherCategoryProperties.aggrOfOthersColumn == null || Double.isNaN(otherCategoryProperties.aggrOfOthersColumn) || newValueRowNumber > otherCategoryProperties.otherValueRowNumber) {
            otherCategoryProperties.otherValueRowNumber = newValueRowNumber;
            otherCategoryProperties.aggrOfOthersColumn = newValue;
        }
    }

    @Override
    protected void mergeTensorValues(int[] coordinates, double newValue, long newValueRowNumber, double oldValue, long oldValueRowNumber) {
        // Example: old value from row 5 and new value from row 7 gives a replacement; a new value
        // from row 3 keeps the old one. The row number is written before the value.
        if (Double.isNaN(oldValue)  || newValueRowNumber > oldValueRowNumber) {
            getMergeDT().setRowNumber(coordinates, newValueRowNumber);
            getMergeDT().setAsDouble(coordinates, newValue);
        }
    }

    @Override
    protected double mergeAxisDoubleValues(int i, int j, double newValue) {
        double v1 = getOutDT().getAxisAsDouble(i, j);
        // A NaN incoming value leaves the axis cell as it was, and its row number is untouched
        // too.
        if (Double.isNaN(newValue)) {
            // Nothing to do
            return v1;
        } else {
            // Replace
            getOutDT().setAxisRowNumber(i, j, rowCount);
            return newValue;
        }
    }

    @Override
    protected double mergeTensorDoubleValues(int [] coords, double newValue) {
        double v1 = getOutDT().getAsDouble(coords);
        if (Double.isNaN(newValue)) {
            // Nothing to do
            return v1;
        } else {
            // Recording rowCount lets later row-number comparisons treat this as the most recent
            // value.
            getOutDT().setRowNumber(coords, rowCount);
            return newValue;
        }
    }
}
