/*
 * Keeps a per-cell minimum or maximum of values that may be numbers or other objects, choosing the
 * function once from the requested type. Both merge paths go through that one function. It skips
 * nulls and NaN doubles, so a merge returns null only when both inputs are null.
 */
package com.daltetra.dip.pivot.backend.dss.aggregators;

import com.daltetra.dip.pivot.backend.dss.GenericDataTensor;
import com.daltetra.dip.pivot.backend.model.Aggregation;

import java.util.function.BiFunction;

/**
 * Aggregator calculating min/max of all values: doubles or objects, and nans or null values are ignored.
 */
public class BiFuncGenericAggregator extends GenericAggregator<Object> {

    public enum Type {
        MIN, MAX
    };
    BiFunction<Object, Object, Object> biFunction;

    public BiFuncGenericAggregator(Aggregation req, Type biFunctionType) {
        // The form without bins uses a single cell.
        super(req,
                new GenericDataTensor.Builder<Object>()
                        .clazz(Object.class)
                        .initNonNullCounts(true)
                        .axisLengths(1)
                        .build());
        init(biFunctionType);
    }

    public BiFuncGenericAggregator(Aggregation req, int bins, Type biFunctionType) {
        super(req,
                new GenericDataTensor.Builder<Object>()
                        .clazz(Object.class)
                        .initNonNullCounts(true)
                        .axisLengths(bins)
                        .build());
        init(biFunctionType);
    }

    public BiFuncGenericAggregator(Aggregation req, int[] numsBins, Type biFunctionType) {
        super(req,
                new GenericDataTensor.Builder<Object>()
                        .clazz(Object.class)
                        .initNonNullCounts(true)
                        .axisLengths(numsBins)
                        .build());
        init(biFunctionType);
    }

    private void init(Type biFunctionType) {
        // Any type other than MAX, including null, selects min.
        if (Type.MAX.equals(biFunctionType)) {
            biFunction = this::max;
        } else {
            biFunction = this::min;
        }
    }

    @Override
    public Object mergeValues(Object v1, Object v2) {
        return biFunction.apply(v1, v2);
    }

    @Override
    public double mergeDoubleValues(double v1, double v2) {
        // Doubles are boxed before being passed in and the result is unboxed again; a NaN input
        // loses to the other value, and two NaNs give NaN.
        return (double) (biFunction.apply(v1, v2));
    }

    // if both null return null
    // return non-null if either is null
    // if neither is null,
    //      return the non-NaN one if either is NaN
    //      otherwise compare and return min/max

    private Object min(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return null;
        } else if (o1 == null || o2 == null) {
            return o1 == null ? o2 : o1;
        } else if (isDoubleNaN(o1) || isDoubleNaN(o2)) {
            return isDoubleNaN(o1) ? o2 : o1;
        } else {
            // When compareValues reports equality, o2 is returned.
            return this.compareValues(o1, o2) > 0 ? o1 : o2;
        }
    }

    private Object max(Object o1, Object o2) {
        if (o1 == null && o2 == null) {
            return null;
        } else if (o1 == null || o2 == null) {
            return o1 == null ? o2 : o1;
        } else if (isDoubleNaN(o1) || isDoubleNaN(o2)) {
            return isDoubleNaN(o1) ? o2 : o1;
        } else {
            // As in min, equality returns o2.
            return this.compareValues(o1, o2) < 0 ? o1 : o2;
        }
    }

    private boolean isDoubleNaN(Object obj) {
        // Only a boxed Double NaN is skipped; any other object goes on to compareValues.
        return (obj instanceof Double) && ((Double) obj).isNaN();
    }
}
