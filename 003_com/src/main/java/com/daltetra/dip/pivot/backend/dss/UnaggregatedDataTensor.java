/*
 * Holds, for every cell of a pivot tensor, the full list of raw double values that fell into it
 * instead of a single aggregate. Callers hand in per-cell Trove lists, value counts and extents
 * through setUAData, then call fillDataTensor, which turns the lists into the plain arrays of
 * tensor and uaTensorCounts and replaces NaN and infinite entries with zero. Reads and writes work
 * on whole cell arrays by flat location, while the scalar double accessors, the axis accessors and
 * resize throw NotImplementedException.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.j2ts.annotations.UIModel;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

@UIModel
public class UnaggregatedDataTensor extends DataTensor<double[]> {

    /**
     * One array per flat cell index; a row stays null until fillDataTensor, set or getOrDefault
     * assigns it.
     */
    public final double[][] tensor;

    /**
     * Per-cell int arrays built from uaDataCounts by fillDataTensor; a cell with no count list
     * gets an empty array.
     */
    public final int[][] uaTensorCounts;

    /**
     * Per-cell negative extent; this array and the positive one below start as tensorSize zeros
     * and are replaced wholesale by setUAData.
     */
    public double[] uaDataNegativeExtent;

    public double[] uaDataPositiveExtent;

    /**
     * Field initializers run after the superclass constructor returns, so this length matches the
     * tensorSize used for the arrays in the constructor; being transient, the field is skipped by
     * Java serialization.
     */
    public transient TDoubleArrayList[] uaData = new TDoubleArrayList[tensorSize];

    public transient TIntArrayList[] uaDataCounts;


    private UnaggregatedDataTensor(int[] axisLengths,
          boolean dimension1MemorySaving, boolean initNonNullCounts) {
        super(axisLengths,  TensorType.OBJECT, dimension1MemorySaving, initNonNullCounts, double[].class);
        this.tensor = new double[tensorSize][];
        uaDataCounts = new TIntArrayList[tensorSize];
        this.uaTensorCounts = new int[tensorSize][];
        uaDataNegativeExtent = new double[tensorSize];
        uaDataPositiveExtent = new double[tensorSize];
        this.type = TensorType.OBJECT;
    }

    public static class Builder extends DataTensor.Builder<double[]> {

        @Override
        public UnaggregatedDataTensor build() {
            return new UnaggregatedDataTensor(axisLengths, dimension1MemorySaving,
                  initNonNullCounts);
        }
    }

    /**
     * Keeps the caller's arrays by reference in place of those allocated in the constructor;
     * nothing reaches tensor until fillDataTensor runs.
     */
    public void setUAData(TDoubleArrayList[] data, TIntArrayList[] dataCounts, double[] negativeExtents, double[] positiveExtents){
        uaData = data;
        uaDataCounts = dataCounts;
        uaDataNegativeExtent = negativeExtents;
        uaDataPositiveExtent = positiveExtents;
    }

    @Override
    public UnaggregatedDataTensor createMergeDT(int[] axisLengths) {
        return createMergeDT(axisLengths, hasNullValues); // reuse hasNullValues from previous DT
    }

    @Override
    public UnaggregatedDataTensor createMergeDT(int axisLength) {
        return createMergeDT(axisLength, hasNullValues); // reuse hasNullValues from previous DT
    }

    /**
     * Builds an empty tensor of the same class; non-null counts are only initialised when
     * hasNullValues is true, and the type is copied from this tensor instead of keeping the
     * constructor's OBJECT.
     */
    @Override
    public UnaggregatedDataTensor  createMergeDT(int[] axisLengths, boolean hasNullValues) {
        UnaggregatedDataTensor mergeDT = (UnaggregatedDataTensor) new UnaggregatedDataTensor.Builder()
              .axisLengths(axisLengths).initNonNullCounts(hasNullValues).build();
        mergeDT.type = this.type; // we pass fromDT.type
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }

    @Override
    public UnaggregatedDataTensor createMergeDT(int axisLength, boolean hasNullValues) {
        UnaggregatedDataTensor mergeDT = (UnaggregatedDataTensor) new UnaggregatedDataTensor.Builder()
              .axisLengths(axisLength).initNonNullCounts(hasNullValues).build();
        mergeDT.type = this.type; // we pass fromDT.type
        mergeDT.hasNullValues = hasNullValues;
        return mergeDT;
    }

    @Override
    public void replaceInvalidValues(){
        // Expects every row to be non-null, as fillDataTensor leaves them; a null row throws
        // NullPointerException. Example: a cell holding {1.5, NaN, Infinity} becomes {1.5, 0.0,
        // 0.0}.
        for (int i = 0 ; i < this.tensor.length ; i++){
            for (int k = 0 ; k < this.tensor[i].length ; k++){
                double d  = this.tensor[i][k];
                if (Double.isInfinite(d) || Double.isNaN(d)){
                    this.tensor[i][k] = 0.0d;
                }
            }
        }
    }

    public void fillDataTensor(){
        for (int i = 0 ; i < this.uaData.length ; i++){
            // A null list means an empty cell, stored as a zero-length array so later loops over
            // tensor never meet null.
            if (this.uaData[i] == null) {
                this.tensor[i] = new double[0];
            } else {
                this.tensor[i] = this.uaData[i].toArray();
            }
            for (int k = 0 ; k < this.tensor[i].length ; k++){
                double d  = this.tensor[i][k];
                if (Double.isInfinite(d) || Double.isNaN(d)){
                    this.tensor[i][k] = 0.0d;
                }
            }
        }
        // Runs over the length of uaDataCounts, which must not exceed tensorSize or the write into
        // uaTensorCounts fails.
        for (int i = 0 ; i < this.uaDataCounts.length ; i++){
            if (this.uaDataCounts[i] == null) {
                this.uaTensorCounts[i] = new int[0];
            } else {
                this.uaTensorCounts[i] = this.uaDataCounts[i].toArray();
            }
        }
    }


    @Override
    public double[] getOrDefault(int[] coordinates, double[] defaultValue) {
        // The cell is created on first access; cloning keeps each cell from sharing one array with
        // the default, so appending to one cell's values cannot change another cell or the
        // caller's default.
        int index = loc(coordinates);
        if (tensor[index] == null)
            tensor[index] = defaultValue.clone(); // clone required
        return tensor[index];
    }

    @Override
    public int getAxisLength(int index){
        throw new NotImplementedException();
    }

    @Override
    public void set(int location, double[] newValue) {
        // A location past the last cell is ignored without error; a negative one still throws
        // ArrayIndexOutOfBoundsException.
        if (location <= this.tensor.length - 1){
            this.tensor[location] = newValue;
        }
    }

    /**
     * The inferType flag has no effect, since cells always hold double[].
     */
    @Override
    public void set(int location, double[] data, boolean inferType) {
        set(location, data);
    }

    @Override
    public void resize(int newCapacity) {
        throw new NotImplementedException();
    }

    @Override
    public double[] get(int location, boolean realType) {

        return this.tensor[location];
    }

    @Override
    public double[] getAxis(int i, int j){
        throw new NotImplementedException();
    }

    @Override
    public void setAxis(int i, int j, double[] value){
        throw new NotImplementedException();
    }

    @Override
    public double getAsDouble(int location) {
        throw new NotImplementedException();
    }

    @Override
    public void setAsDouble(int location, double value) {
        throw new NotImplementedException();
    }

    @Override
    public void setAsDouble(int[] coords, double value) {
        throw new NotImplementedException();
    }

    @Override
    public double getAxisAsDouble(int i, int j){
        throw new NotImplementedException();
    }

    @Override
    public double[] getAxisAsDouble(int i) { throw new NotImplementedException();}

    @Override
    public void setAxisAsDouble(int i, int j, double value){
        throw new NotImplementedException();
    }

    @Override
    public double[] getDoubleTensor(){
        throw new NotImplementedException();
    }

    @Override
    public double[][] getDoubleAxes(){
        throw new NotImplementedException();
    }

    @Override
    public int getAxesLength(){
        throw new NotImplementedException();
    }

    @Override
    public double[][] getTensor(){
        return this.tensor;
    }

    @Override
    public void initDoubleTensor(double value){
        throw new NotImplementedException();
    }



}
