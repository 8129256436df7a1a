/*
 * Stores values addressed by multi-axis coordinates in a flat array, one cell per coordinate
 * combination, with optional per-cell and per-axis-index counts of non-null values. The
 * constructor derives a stride per axis (multipliers) and the total cell count. loc and
 * getCoordinates convert between coordinates and flat positions using those strides, and every
 * coordinate-based accessor goes through loc into the abstract location-based methods that
 * subclasses implement. add appends at an internal cursor and grows storage through resize, while
 * addNonNullCount keeps a separate cursor into the counts array. A static Gson adapter picks the
 * concrete subclass from the serialized type field.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;

public abstract class DataTensor<T> {
    public int numAxes;
    public int[] axisLengths;
    /**
     * Indexed by flat location like the values. It is allocated to tensorSize by
     * initNonNullCountsTensor, either from the constructor or on the first increment or append.
     */
    public long[] nonNullCounts; // #non nulls
    public boolean dimension1MemorySaving;
    /**
     * One array per axis, holding one count per index along that axis; it stays null in the
     * single-axis memory-saving mode.
     */
    public long[][] axesNonNullCounts; // #non nulls

    //internal
    public int[] multipliers;
    /**
     * Updated by inferType as elements arrive; the JSON adapter reads it to choose the subclass.
     */
    public TensorType type;
    public transient boolean hasNullValues = false;
    public transient int tensorSize;
    public transient Class<T> clazz;
    /**
     * Next position written by add; only add advances it.
     */
    private transient int pos;
    /**
     * Next slot written by addNonNullCount, independent of pos.
     */
    private transient int ncpos;

    /**
     * Equals -9007199254740991, the most negative integer a double holds exactly; it replaces
     * invalid cells in non-numerical tensors.
     */
    public static final double MIN_SAFE_INTEGER = - (Math.pow(2,53)-1);
    
    
    public static class Builder<T> {

        protected int[] axisLengths;
        protected TensorType type;
        protected boolean dimension1MemorySaving = false; //effect: will never init all counts tensor
        protected boolean initNonNullCounts = false;
        protected T defaultTensorValue;
        
        public Builder<T> axisLengths(int[] axisLengths) {
            this.axisLengths = axisLengths;
            return this;
        }

        /**
         * The single-length form also switches memory saving on, while the array form leaves the
         * flag unchanged. Calling this and then the array form therefore keeps memory saving on,
         * and only the first array length is used.
         */
        public Builder<T> axisLengths(int axisLength) {
            axisLengths = new int[] { axisLength };
            dimension1MemorySaving = true;
            return this;
        }
        
        public Builder<T> initNonNullCounts(boolean initNonNullCounts){
            this.initNonNullCounts = initNonNullCounts;
            return this;
        }
        
        public Builder<T> defaultTensorValue(T defaultTensorValue){
            this.defaultTensorValue = defaultTensorValue;
            return this;
        }


        /**
         * The base builder cannot produce a tensor; the subclass builders override this.
         */
        public DataTensor<T> build() {
            throw new IllegalArgumentException();
        }

    }

    // Constructor for builder
    protected DataTensor(int[] axisLengths, TensorType type, boolean dimension1MemorySaving, boolean initNonNullCounts, Class<T> clazz) {
        // With no lengths given, a one-axis tensor of 10 cells is made.
        if (axisLengths == null) {
            final int TENSOR_DEFAULT_SIZE = 10;
            axisLengths = new int[] { TENSOR_DEFAULT_SIZE }; // By default creating 1-dimensional tensor of default length
        }
        numAxes = axisLengths.length;
        this.clazz = clazz;

        this.axisLengths = axisLengths;
        this.type = type;
        pos = 0;
        this.dimension1MemorySaving = dimension1MemorySaving;

        // In memory-saving mode only the first length counts, whatever other lengths were passed,
        // and no axis counts are kept.
        if (dimension1MemorySaving) {
            tensorSize = axisLengths[0];
            multipliers = new int[] { 1 };
        } else {
            multipliers = new int[numAxes];
            for (int i = 0; i < numAxes; i++) {
                // Example: lengths {3,4,5} give multipliers {1,3,12}, and the tensorSize below is
                // 12*5 = 60.
                multipliers[i] = (i == 0 ? 1 : multipliers[i - 1] * axisLengths[i - 1]);
            }
            tensorSize = multipliers[numAxes - 1] * axisLengths[numAxes - 1];
        }
        if (initNonNullCounts) {// init non null counts tensor
            initNonNullCountsTensor();
        }
    }


    public abstract DataTensor<T> createMergeDT(int[] axisLengths);
    public abstract DataTensor<T> createMergeDT(int axisLength);
    public abstract DataTensor<T> createMergeDT(int[] axisLengths, boolean hasNullValues);
    public abstract DataTensor<T> createMergeDT(int axisLength, boolean hasNullValues);
    
    public abstract T getOrDefault(int[] coordinates, T defaultValue);

    public abstract int getAxisLength(int axisIndex);

    public abstract void set(int location, T data);

    public abstract void set(int location, T data, boolean inferType);

    public void add(T data, boolean inferType) {
        // Storage grows by half when the cursor reaches the end, or to pos+1 when that is larger.
        // A size of 10 becomes 15, and a size of 0 becomes 1.
        if (pos >= tensorSize) {
            resize(Math.max(tensorSize + (tensorSize / 2), pos + 1));
        }
        set(pos++, data, inferType);
    }

    public abstract void resize(int newCapacity);

    public T get(int location) {
        return get(location, false);
    }

    public abstract T get(int location, boolean realType);

    public abstract T getAxis(int i, int j);

    public abstract void setAxis(int i, int j, T value);

    public abstract double getAsDouble(int location);

    public abstract void setAsDouble(int location, double value);
    
    public abstract void setAsDouble(int[] coords, double value);
    
    public abstract double getAxisAsDouble(int i, int j);
    
    public abstract double[] getAxisAsDouble(int i);
    
    public abstract void setAxisAsDouble(int i, int j, double value);

    public abstract double[] getDoubleTensor();
    
    public abstract double[][] getDoubleAxes();

    public abstract int getAxesLength();

    public abstract T[] getTensor();

    public abstract void initDoubleTensor(double value);

    public abstract void replaceInvalidValues();
    
    public void inferType(T element){
        if (element == null) {
            return;
        }
        // The first non-null element turns UNKNOWN into NUMERICAL, ALPHANUM or DATE. A later
        // element of another kind turns the type into OBJECT, and OBJECT never changes back; nulls
        // leave the type alone.
        if (element instanceof Number) {
            type = type == TensorType.NUMERICAL || type == TensorType.UNKNOWN ? TensorType.NUMERICAL : TensorType.OBJECT;
        } else if (element instanceof String) {
            type = type == TensorType.ALPHANUM || type == TensorType.UNKNOWN ? TensorType.ALPHANUM : TensorType.OBJECT;
        } else if (element instanceof DateTime || element instanceof Date) {
            type = type == TensorType.DATE || type == TensorType.UNKNOWN ? TensorType.DATE : TensorType.OBJECT;
        } else {
            type = TensorType.OBJECT;
        }
        
    }

    public double getAsDouble(int[] coords) {
        return getAsDouble(loc(coords));
    }
    
    public void set(int[] coords, T data){
        set(loc(coords), data, false);
    }
    
    public void set(int[] coords, T data, boolean inferType) {
        set(loc(coords), data, inferType);
    }
    
    public T get(int[] coords) {
        return get(coords, false);
    }
    
    public T get(int[] coords, boolean realType) {
        return get(loc(coords), realType);
    }
    

    public void incrementNonNullCount(int bin) {
        incrementNonNullCount(bin, 1L);
    }

    public void addNonNullCount(long value) {
        if (nonNullCounts == null) {
            initNonNullCountsTensor();
        }
        // Appending past the end grows the counts by half, as add does for values.
        if (ncpos >= nonNullCounts.length) {
            nonNullCounts = Arrays.copyOf(nonNullCounts, Math.max(nonNullCounts.length + (nonNullCounts.length / 2), ncpos + 1));
        }
        nonNullCounts[ncpos++] = value;
    }

    public void incrementNonNullCount(int[] coordinates) {
        incrementNonNullCount(coordinates, 1L);
    }

    /**
     * One term is summed per coordinate, so the array must not be longer than multipliers. With
     * multipliers {1,3,12}, coordinates {2,1,4} give 2 + 3 + 48 = 53.
     */
    public int loc(int[] coordinates) {
        int loc = 0;
        for (int i = 0; i < coordinates.length; i++) {
            loc += coordinates[i] * multipliers[i];
        }
        return loc;
    }
    public int[] getCoordinates(int loc){
        int[] coordinates = new int[multipliers.length];
        // Divides from the last axis down. With multipliers {1,3,12}, 53 gives 4 remainder 5, then
        // 1 remainder 2, then 2, so the result is {2,1,4}.
        for(int i = multipliers.length - 1;i>=0;i--){
            coordinates[i] = loc / multipliers[i];
            loc %= multipliers[i];
        }
        return coordinates;
    }

    public void incrementNonNullCount(int[] coordinates, long val) {
        incrementNonNullCount(loc(coordinates), val);
    }

    public void incrementNonNullCount(int bin, long val) {
        if (nonNullCounts == null) {
            initNonNullCountsTensor();
        }
        // Bins at or past the end of the counts array are ignored rather than raising an error.
        if (nonNullCounts.length > bin) {
            nonNullCounts[bin] += val;
        }
    }

    public void incrementAxesNonNullCount(int[] coordinates) {
        incrementAxesNonNullCount(coordinates, 1L);
    }

    public void incrementAxesNonNullCount(int[] coordinates, long val) {
        // Requires axis counts to exist, which needs initNonNullCountsTensor to have run outside
        // memory-saving mode. Each axis's count at that axis's coordinate is raised by val.
        for (int i = 0; i < axesNonNullCounts.length; i++) {
            axesNonNullCounts[i][coordinates[i]] += val;
        }
    }

    public long getNonNullCount(int[] coordinates) {
        return getNonNullCount(loc(coordinates));
    }

    public long getNonNullCount(int i) {
        return nonNullCounts[i];
    }

    public long getAxesNonNullCount(int i, int j) {
        return axesNonNullCounts[i][j];
    }

    /**
     * Replaces any existing counts with zeros; axis counts are made only outside memory-saving
     * mode.
     */
    public void initNonNullCountsTensor() {
        nonNullCounts = new long[tensorSize];
        if (!dimension1MemorySaving) {
            initAxesNonNullCounts();
        }
    }

    private void initAxesNonNullCounts() {
        axesNonNullCounts = new long[numAxes][];
        for (int i = 0; i < numAxes; i++) {
            axesNonNullCounts[i] = new long[axisLengths[i]];
        }
    }
    
    /**
     * Estimates memory at 8 bytes per slot: one slot per axis index plus two per cell. Lengths
     * {3,4} give (7 + 2*12) * 8 = 248; BigInteger keeps large products from overflowing.
     */
    public static BigInteger getUsedBytes(int[] axisLengths) {
        BigInteger usedDoubles = BigInteger.ZERO;
        BigInteger tensorLength = BigInteger.ONE;
        for (int axisLength : axisLengths) {
            tensorLength = tensorLength.multiply(BigInteger.valueOf(axisLength));
            usedDoubles = usedDoubles.add(BigInteger.valueOf(axisLength));
        }
        usedDoubles = usedDoubles.add(tensorLength.multiply(BigInteger.valueOf(2l)));
        return usedDoubles.multiply(BigInteger.valueOf(8l));
    }
    static {
        JSON.registerAdapter(new TypeToken<DataTensor<?>>() {}.getType(), new JSON.Adapter<DataTensor<?>>() {
    
            @Override
            public JsonElement serialize(DataTensor<?> src, Type type, JsonSerializationContext context) {
                return context.serialize(src);
            }
    
            @Override
            public DataTensor<?> deserialize(JsonElement src, Type type, JsonDeserializationContext context) throws JsonParseException {
                // Deserialization picks the class from the "type" field: NUMERICAL yields a
                // DoubleDataTensor, and any other value a GenericDataTensor.
                if (TensorType.NUMERICAL.name().equals(src.getAsJsonObject().get("type").getAsString())) {
                    return context.deserialize(src, DoubleDataTensor.class);
                } else {
                    return context.deserialize(src, GenericDataTensor.class);
                }
            }
        });
    }
}
