/*
 * Keeps, for each tensor cell, axis total and others category, the value from the earliest row,
 * with NaN marking a slot not yet filled. During accumulation the first value stays and its
 * rowCount is recorded. When merging, a value replaces the stored one only if the slot is NaN or
 * its row number is smaller.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.model.Aggregation;

public class FirstAggregator extends FirstLastAbstractAggregator {

    public FirstAggregator(Aggregation uaAggregation, int[] numBins) {
        super(uaAggregation, numBins);
    }

    public FirstAggregator(Aggregation uaAggregation, int bins) {
        super(uaAggregation, bins);
    }

    public FirstAggregator(Aggregation uaAggregation) {
        super(uaAggregation);
    }

    @Override
    protected void mergeSimplePivotOtherValue(OtherCategoryPropertiesWithRowNumber otherCategoryProperties, double newValue, long newValueRowNumber) {
        // Replaces when empty or earlier, e.g. stored row 7 and new row 3 gives the row-3 value.
        if ((otherCategoryProperties.aggrOfOthersColumn == null ||
                Double.isNaN(otherCategoryProperties.aggrOfOthersColumn)) ||
                newValueRowNumber < otherCategoryProperties.otherValueRowNumber) {
            otherCategoryProperties.otherValueRowNumber = newValueRowNumber;
            otherCategoryProperties.aggrOfOthersColumn = newValue;
        }
    }

    @Override
    protected void mergeTensorValues(int[] coordinates, double newValue, long newValueRowNumber, double oldValue, long oldValueRowNumber) {
        // A NaN old value means the cell is empty, so the new value is taken whatever its row
        // number.
        if (Double.isNaN(oldValue) || newValueRowNumber < oldValueRowNumber) {
            getMergeDT().setRowNumber(coordinates, newValueRowNumber);
            getMergeDT().setAsDouble(coordinates, newValue);
        }
    }

    @Override
    protected double mergeAxisDoubleValues(int i, int j, double newValue) {
        double v1 = getOutDT().getAxisAsDouble(i, j);
        // The first value seen wins; later values keep v1 and leave the recorded row number
        // unchanged.
        if (Double.isNaN(v1)) {
            getOutDT().setAxisRowNumber(i, j, rowCount);
            return newValue;
        }
        return v1;
    }

    @Override
    protected double mergeTensorDoubleValues(int[] coords, double newValue) {
        double v1 = getOutDT().getAsDouble(coords);
        // Same rule for tensor cells: only an empty (NaN) cell takes the new value and the current
        // rowCount.
        if (Double.isNaN(v1)) {
            getOutDT().setRowNumber(coords, rowCount);
            return newValue;
        }
        return v1;
    }
}
