/*
 * Holds pivot tensor cells and per-axis bin values as arrays of any element class, created
 * reflectively from the class given to Builder. set and setAxis turn Date and DateTime values into
 * epoch-millisecond Longs. get can turn stored values back into DateTime when the tensor type is
 * DATE. The per-cell double accessors accept only Number or null contents. The whole-array double
 * views and initDoubleTensor always throw NotImplementedException. Axis arrays exist only when
 * dimension1MemorySaving is off.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.daltetra.dss.shadelib.org.joda.time.DateTimeZone;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Date;

/**
 * Tensor used to store any type of data (boolean, string, etc); dates are stored as epoch milliseconds
 * @param <T> the type of data stored to be used with java generics
 */
public class GenericDataTensor<T> extends DataTensor<T> {

    /**
     * Flat cell array addressed by the location that the inherited loc(coo) computes from
     * coordinates.
     */
    public T[] tensor;
    /**
     * One array per axis, sized from axisLengths, holding that axis's bin values.
     */
    public T[][] axes;

    public static String RESERVED_CALL_EXCEPTION = "Method is reserved to the DoubleDataTensor";
    public static String WRONG_CALL_EXCEPTION = "Method could not be called with the current tensor inferred type";

    @SuppressWarnings("unchecked")
    private GenericDataTensor(int[] axisLengths, boolean dimension1MemorySaving, boolean initNonNullCounts, Class<T> clazz) {
        super(axisLengths, TensorType.UNKNOWN, dimension1MemorySaving, initNonNullCounts, clazz);
        // tensorSize comes from the superclass constructor, which has already run at this point.
        tensor = (T[]) Array.newInstance(clazz, tensorSize);
        if(!dimension1MemorySaving) {
        	// The outer array starts with empty inner arrays, and each one is then replaced by an
        	// array of its axis length.
        	axes = (T[][]) Array.newInstance(clazz, numAxes, 0);
        	for (int i = 0; i < numAxes; i++) {
          		axes[i] = (T[]) Array.newInstance(clazz, this.axisLengths[i]);
        	}          
        }
    }
    
    /**
     * clazz must be set before build, because Array.newInstance throws NullPointerException for a
     * null component class.
     */
    public static class Builder<T> extends DataTensor.Builder<T>{
    	
    	Class<T> clazz;
    	
    	public Builder<T> clazz(Class<T> clazz) {
    		this.clazz = clazz;
    		return this;
    	}

    	@Override
    	public Builder<T> axisLengths(int[] axisLengths) {
    		super.axisLengths(axisLengths);
    		return this;
    	}
    	
    	public GenericDataTensor<T> build(){
    		return new GenericDataTensor<T>(axisLengths, dimension1MemorySaving, initNonNullCounts, clazz);
    	}
    }

    @Override
    public int getAxisLength(int dim) {
        // Reads the allocated axis array rather than axisLengths, so it needs axes to exist.
        return  axes[dim].length;
    }
    
	@Override
	public void set(int loc, T val) {
		set(loc, val, false);
	}    

	@Override
	public void set(int loc, T val, boolean inferType) {
		if (inferType) {
			inferType(val);
		}
		// Dates are stored as Long milliseconds. The backing array's class must therefore accept a
		// Long, or the store throws ArrayStoreException.
		if(val instanceof DateTime  || val instanceof Date) {
			tensor[loc]= (T) Long.valueOf(new DateTime(val).getMillis());
		} else {
			tensor[loc]= val;
		}
	}

	@Override
	public T get(int loc, boolean returnDateType) {
		T returnedValue  = tensor[loc];
		// Conversion happens only when the caller asks, the tensor type is DATE, and the cell is
		// non-null. A Double equal to MIN_SAFE_INTEGER reads as null. Other Doubles become UTC
		// DateTime values from their truncated long millis. Any other value goes through Joda's
		// DateTime(Object) constructor, which uses the default zone.
		if (returnDateType && type == TensorType.DATE && returnedValue != null) {
			if (returnedValue instanceof Double) {
				Double doubleValue = (Double) returnedValue;
				if (doubleValue.doubleValue() == MIN_SAFE_INTEGER) {
					return null;
				}
				@SuppressWarnings("unchecked")
				T r = (T) new DateTime(doubleValue.longValue(), DateTimeZone.UTC);
				return r;
			} else {
				return (T) new DateTime(returnedValue);
			}
		}
		
		return returnedValue;
	}
	
	@Override
	public T getAxis(int axis, int loc) {
		return axes[axis][loc];
	}

	@Override
	public void setAxis(int axis, int loc, T val) {
		if(val instanceof DateTime || val instanceof Date) {
			axes[axis][loc] = (T) Long.valueOf(new DateTime(val).getMillis());
		} else {
			axes[axis][loc] = val;
		}
		
	}	   

	/**
	 * Unlike set, put writes the value as given, with no date conversion.
	 */
	public T put(int[] coo, T val) {
        tensor[loc(coo)] = val;
        return val;
    }
    
	public DataTensor<T> createMergeDT(int size){
		return createMergeDT(size, this.hasNullValues);
	}
	
	public DataTensor<T> createMergeDT(int[] axisLengths){
		return createMergeDT(axisLengths, this.hasNullValues);
	}
	
	/**
	 * The new tensor is empty but shares this tensor's element class and type. hasNullValues both
	 * sets its flag and decides whether non-null counts are initialised.
	 */
	public DataTensor<T> createMergeDT(int[] axisLengths, boolean hasNullValues){
		DataTensor<T> mergeDT = (DataTensor<T>) new GenericDataTensor.Builder<T>().clazz(clazz).axisLengths(axisLengths).initNonNullCounts(hasNullValues).build();
		mergeDT.hasNullValues = hasNullValues;
		mergeDT.type = this.type;
		return mergeDT;
	}
	
	public DataTensor<T> createMergeDT(int size, boolean hasNullValues){
		DataTensor<T> mergeDT = (DataTensor<T>) new GenericDataTensor.Builder<T>().clazz(clazz).axisLengths(size).initNonNullCounts(hasNullValues).build();
		mergeDT.hasNullValues = hasNullValues;
		mergeDT.type = this.type;
		return mergeDT;
	}

    /**
     * Acts as get-or-insert: a null cell is overwritten with the default, so later reads see that
     * value.
     */
    public T getOrDefault(int[] coord, T value) {
    	int resultIdx = loc(coord);
    	if (tensor[resultIdx] == null) {
    		tensor[resultIdx] = value;
    	}
    	return tensor[resultIdx];
      }
    
    @Override
	public void resize(int size) {
    	// Arrays.copyOf truncates when shrinking and pads with null when growing. Axis arrays are
    	// left as they were.
    	tensor =  Arrays.copyOf(tensor, size);
    	tensorSize = size;
    }
    
    // Reserved for DoubleDataTensor
	@Override
	public void initDoubleTensor(double defaultV) {
		throw new NotImplementedException(RESERVED_CALL_EXCEPTION);
	}	    
	
	@Override
	public void setAsDouble(int[] coord, double val) {
		setAsDouble(loc(coord), val);
	}    
	
	@Override 
	public double getAsDouble(int loc) {
		T val = get(loc);
		// A null cell reads as NaN. Any value that is not a Number throws instead of being
		// coerced.
		if (val instanceof Number) {
			return ((Number) val).doubleValue();
		} else if (val == null) {
			return Double.NaN;
		} else {
			throw new NotImplementedException(WRONG_CALL_EXCEPTION);
		}
	}

	@Override
	public void setAsDouble(int loc, double val) {
		T t = get(loc);
		// A cell already holding a non-numeric value throws rather than being replaced, so numbers
		// never overwrite strings or other values.
		if (t instanceof Number || t == null) {
			tensor[loc] = (T) new Double(val);
		} else {
			throw new NotImplementedException(WRONG_CALL_EXCEPTION);
		}
	}

	@Override
	public double getAxisAsDouble(int axis, int loc) {
		T val = getAxis(axis, loc);
		if (val instanceof Number) {
			return ((Number) val).doubleValue();
		} else if (val == null) {
			return Double.NaN;
		} else {
			throw new NotImplementedException(WRONG_CALL_EXCEPTION);
		}
	}

	@Override
	public double[] getAxisAsDouble(int axis) {
		// Cells and axes are T arrays with no double arrays behind them, so the bulk double views
		// always throw.
		throw new NotImplementedException(WRONG_CALL_EXCEPTION);
	}	

	@Override
	public void setAxisAsDouble(int axis, int loc, double value) {
		T t = getAxis(axis, loc);
		if (t instanceof Number || t == null) {
			setAxis(axis, loc, (T) new Double(value));
		} else {
			throw new NotImplementedException(WRONG_CALL_EXCEPTION);
		}
	}

	@Override
	public double[] getDoubleTensor() {		
		throw new NotImplementedException(WRONG_CALL_EXCEPTION);
	}
		
	@Override
	public double[][] getDoubleAxes() {		
		throw new NotImplementedException(WRONG_CALL_EXCEPTION);
	}
	
	@Override
	public int getAxesLength(){
		// Returns the number of axes, which needs the axis arrays to be allocated.
		return axes.length;
	}
	
	@Override
	public T[] getTensor(){
		return tensor;
	}	
	
	@Override
	public void replaceInvalidValues() {
		// Only NUMERICAL and UNKNOWN tensors are cleaned. Null, NaN and infinite entries become
		// 0.0. A non-numeric, non-null entry makes the double accessors throw.
		if (type == TensorType.NUMERICAL || type == TensorType.UNKNOWN) {
			// Putting !dimension1MemorySaving in the loop condition skips the axis cleanup
			// entirely when no axis arrays were allocated.
			for (int dim = 0; dim < numAxes && !dimension1MemorySaving; dim++) {
				// replace invalid values in the axis bins
				for (int k = 0; k < axes[dim].length; k++) {
					if(axes[dim][k] == null || Double.isInfinite(getAxisAsDouble(dim, k)) || Double.isNaN(getAxisAsDouble(dim, k))) {
						setAxis(dim, k, (T) new Double(0d));
					}
				}			
			}
			//replace invalid values in the tensor
			for (int k = 0; k < tensor.length; k++) {
				if(tensor[k] == null || Double.isInfinite(getAsDouble(k)) || Double.isNaN(getAsDouble(k))) {
					set(k, (T) new Double(0d));
				}
			}
		}
	}
}
