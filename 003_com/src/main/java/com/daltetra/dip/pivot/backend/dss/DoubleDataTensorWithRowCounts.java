/*
 * Adds row counts to the double tensor, one per cell and one per axis index. Both arrays are
 * allocated on first read or write, so an unwritten count reads as 0. Only the two-argument merge
 * factories are overridden. The one-argument forms inherited from DoubleDataTensor delegate to
 * them and so also return this subclass.
 */
package com.daltetra.dip.pivot.backend.dss;

public class DoubleDataTensorWithRowCounts extends DoubleDataTensor {
    
    /**
     * One count per index along each axis, made on first access for every axis, even in
     * memory-saving mode.
     */
    public transient long[][] axesRowCounts;
    
    /**
     * One count per cell, sized to tensorSize when first touched; a later resize does not grow it.
     */
    public transient long[] rowCounts;

    protected DoubleDataTensorWithRowCounts(int[] axisLengths, boolean dimension1MemorySaving, boolean initNonNullCounts,
            double tensorDefaultValue) {
        super(axisLengths, dimension1MemorySaving, initNonNullCounts, tensorDefaultValue);
    }

    protected DoubleDataTensorWithRowCounts(int[] axisLengths, boolean dimension1MemorySaving, boolean initNonNullCounts) {
        this(axisLengths, dimension1MemorySaving, initNonNullCounts, 0.0);
        
    }
    
    public static class Builder extends DataTensor.Builder<Double>{

        @Override
        public DoubleDataTensorWithRowCounts build() {
            if(defaultTensorValue == null){
                return new DoubleDataTensorWithRowCounts(axisLengths,dimension1MemorySaving,initNonNullCounts);
            }
            return new DoubleDataTensorWithRowCounts(axisLengths,dimension1MemorySaving,initNonNullCounts,defaultTensorValue);
        }

    }
    
    @Override
    public DoubleDataTensorWithRowCounts createMergeDT(int[] axisLengths, boolean hasNullValues) {
        // The cast is needed because the inherited builder methods return the base builder type,
        // whose build is declared to return DataTensor.
        DoubleDataTensorWithRowCounts mergeDT = (DoubleDataTensorWithRowCounts) (new DoubleDataTensorWithRowCounts.Builder()).axisLengths(axisLengths).initNonNullCounts(hasNullValues).defaultTensorValue(tensorDefaultValue).build();
        mergeDT.type = type;
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }

    @Override
    public DoubleDataTensorWithRowCounts createMergeDT(int axisLength, boolean hasNullValues) {
        DoubleDataTensorWithRowCounts mergeDT =  (DoubleDataTensorWithRowCounts) (new DoubleDataTensorWithRowCounts.Builder()).axisLengths(axisLength).initNonNullCounts(hasNullValues).defaultTensorValue(tensorDefaultValue).build();
        mergeDT.type = type;
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }
    
    private void initAxesRowCounts() {
        axesRowCounts = new long[numAxes][];
        for (int i = 0; i < numAxes; i++) {
            axesRowCounts[i] = new long[axisLengths[i]];
        }
    }
    
    public void setAxisRowNumber(int i, int j, long rowNumber){
        if (axesRowCounts == null) {
            initAxesRowCounts();
        }
        axesRowCounts[i][j] = rowNumber;
    }

    public long getAxisRowNumber(int i, int j) {
        if (axesRowCounts == null) {
            initAxesRowCounts();
        }
        return axesRowCounts[i][j];
    }
    
    public void setRowNumber(int[] coords, long rowNumber) {
        if (rowCounts == null) {
            // Reads and writes both allocate the array, so either may come first.
            rowCounts = new long[tensorSize];
        }
        rowCounts[loc(coords)] = rowNumber;
    }
    
    public long getRowNumber(int pos) {
        if (rowCounts == null) {
            rowCounts = new long[tensorSize];
        }
        return rowCounts[pos];
    }
    
    public long getRowNumber(int[] coord) {
       return getRowNumber(loc(coord));
    }
    
}
