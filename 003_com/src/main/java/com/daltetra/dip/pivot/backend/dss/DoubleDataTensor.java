/*
 * Implements the tensor with primitive doubles: one flat array of cells and, outside memory-saving
 * mode, one array per axis holding a value per axis index. Every cell and axis slot starts at a
 * default value, which is also passed to tensors made by createMergeDT. createMergeDT copies the
 * type and null flag, so merge results keep the source's settings. replaceInvalidValues turns NaN
 * and infinities into 0 for numerical tensors and into the minimum safe integer otherwise.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.utils.NotImplementedException;

import java.util.Arrays;

public class DoubleDataTensor extends DataTensor<Double> {
    public double[] tensor; //store the tensor values in a flat array, using 'virtual indices' (i.e. implementing a "Fortran ordered array"):
                            //the location of the d-th coordinate along axis[i] is loc(coord)= sum(d * multipliers[i])
                            //the inverse operation can be made easily
    public double[][] axes;
    /**
     * Start at the extremes so that the first compared value replaces them.
     */
    public double min = Double.MAX_VALUE;
    public double max = -Double.MAX_VALUE;
    /**
     * Kept so that merge tensors start from the same default.
     */
    protected final transient double tensorDefaultValue;

    // Constructor for builder
    protected DoubleDataTensor(int[] axisLengths,boolean dimension1MemorySaving, boolean initNonNullCounts, double tensorDefaultValue) {
        super(axisLengths, TensorType.NUMERICAL, dimension1MemorySaving, initNonNullCounts, Double.class);

        this.tensorDefaultValue = tensorDefaultValue;
        tensor = new double[tensorSize];
        initDefaultValue(tensor,tensorDefaultValue);

        if (!dimension1MemorySaving) {
            // Axis arrays exist only outside memory-saving mode, and methods that read axes need
            // them.
            axes = new double[numAxes][];
            for (int i = 0; i < numAxes; i++) {
                axes[i] = new double[axisLengths[i]];
                initDefaultValue(axes[i],tensorDefaultValue);
            }
        }
    }

    protected DoubleDataTensor(int[] axisLengths,boolean dimension1MemorySaving, boolean initNonNullCounts) {
        this(axisLengths,dimension1MemorySaving,initNonNullCounts,0.0);
    }

    private void initDefaultValue(double[] listToInit,double defaultValue){
        // New arrays are already zero, so filling is skipped for a zero default.
        if(defaultValue != 0){
            Arrays.fill(listToInit, defaultValue);
        }
    }

    public static class Builder extends DataTensor.Builder<Double>{

        @Override
        public DoubleDataTensor build() {
            // No default given means 0.0.
            if(defaultTensorValue == null){
                return new DoubleDataTensor(axisLengths,dimension1MemorySaving,initNonNullCounts);
            }
            return new DoubleDataTensor(axisLengths,dimension1MemorySaving,initNonNullCounts,defaultTensorValue);
        }

    }

    public void put(int[] coordinates, double data) {
        tensor[loc(coordinates)] = data;
    }

    @Override
    public Double getOrDefault(int[] coordinates, Double defaultValue) {
        int index = loc(coordinates);
        // A NaN cell is overwritten with the default and the default is returned, so this call
        // changes the tensor as well as the result.
        if (Double.isNaN(tensor[index])) {
            tensor[index] = defaultValue;
        }

        return tensor[index];

    }

    @Override
    public int getAxisLength(int index) {
        // Reads the axis array, so it needs axes, which memory-saving tensors lack.
        return axes[index].length;
    }

    @Override
    public void set(int location, Double data) {
        tensor[location] = data;
    }

    /**
     * The type-inference flag is ignored; the type stays whatever the constructor or caller set.
     */
    @Override
    public void set(int location, Double data, boolean inferType) {
        set(location, data);
    }

    @Override
    public void resize(int newCapacity){
        // Only the cell array grows; axes and non-null counts keep their sizes. New cells are 0
        // rather than the default value.
        tensor = Arrays.copyOf(tensor, newCapacity);
        tensorSize = newCapacity;
    }

    @Override
    public Double get(int location) {
        return tensor[location];
    }

    @Override
    public Double get(int location, boolean realType){
        return tensor[location];
    }

    @Override
    public Double getAxis(int i, int j) {
        return axes[i][j];
    }

    @Override
    public void setAxis(int i, int j, Double value) {
        axes[i][j] = value;
    }

    @Override
    public void setAsDouble(int location, double value) {
        tensor[location] = value;
    }

    @Override
    public void setAsDouble(int[] coords, double value) {
        setAsDouble(loc(coords), value);
    }

    @Override
    public double getAsDouble(int location) {
        return tensor[location];
    }

    @Override
    public double getAxisAsDouble(int i, int j) {
        return axes[i][j];
    }
    
    @Override
    public double[] getAxisAsDouble(int i) {
        // Returns the live axis array, so writes to it change the tensor.
        return axes[i];
    }

    @Override
    public void setAxisAsDouble(int i, int j, double value){
        axes[i][j] = value;
    }

    @Override
    public double[] getDoubleTensor() {
        // Returns the backing array itself, not a copy.
        return tensor;
    }

    @Override
    public double[][] getDoubleAxes() {
        return axes;
    }

    @Override
    public int getAxesLength() {
        return axes.length;
    }

    @Override
    public Double[] getTensor() {
        throw new NotImplementedException("Should call getDoubleTensor in GenericDataTensor");
    }

    @Override
    public DataTensor<Double> createMergeDT(int[] axisLengths) {
        return createMergeDT(axisLengths,hasNullValues);
    }

    @Override
    public DataTensor<Double> createMergeDT(int axisLength) {
        return createMergeDT(axisLength,hasNullValues);
    }

    @Override
    public DataTensor<Double> createMergeDT(int[] axisLengths, boolean hasNullValues) {
        // Non-null counts are allocated up front only when the merge tensor may hold nulls.
        DataTensor<Double> mergeDT = (new DoubleDataTensor.Builder()).axisLengths(axisLengths).initNonNullCounts(hasNullValues).defaultTensorValue(tensorDefaultValue).build();
        mergeDT.type = type;
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }

    @Override
    public DataTensor<Double> createMergeDT(int axisLength, boolean hasNullValues) {
        // The single-length form builds a one-axis memory-saving tensor without axis arrays.
        DataTensor<Double> mergeDT =  (new DoubleDataTensor.Builder()).axisLengths(axisLength).initNonNullCounts(hasNullValues).defaultTensorValue(tensorDefaultValue).build();
        mergeDT.type = type;
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }

    @Override
    public void initDoubleTensor(double value){
        Arrays.fill(tensor, value);
        // Don't init minimum tensors
        for (int i = 0; i < numAxes && !dimension1MemorySaving; i++) {
            Arrays.fill(axes[i], value);
        }
    }

    @Override
    public void replaceInvalidValues(){
        // Minimum tensors have no axes
        for (int i = 0; i < numAxes && !dimension1MemorySaving; i++) {
            for(int k =0;k<axes[i].length;k++){
                if(Double.isInfinite(axes[i][k]) || Double.isNaN(axes[i][k]))
                axes[i][k] = type == TensorType.NUMERICAL ? 0 : DataTensor.MIN_SAFE_INTEGER;
            }
        }
        // Cells follow the same rule as axis slots: 0 for NUMERICAL and the minimum safe integer
        // otherwise. The second case can arise because createMergeDT copies another tensor's type.
        for(int k =0;k<tensor.length;k++)
            if(Double.isInfinite(tensor[k]) || Double.isNaN(tensor[k])){
                tensor[k] = type == TensorType.NUMERICAL ? 0 : DataTensor.MIN_SAFE_INTEGER;
            }



    }
}
