/*
 * Describes a numeric hyperparameter that can be searched over an explicit array of values or over
 * a min/max range with a value count and scaling, inside fixed limits. gridMode and randomMode
 * each choose which of the two sources applies; getLength reads only gridMode.
 */
package com.daltetra.dip.analysis.model.prediction;

import java.util.Arrays;
import java.util.List;

/**
 * Hyperparameter dimension with numerical values
 */
public abstract class NumericalHyperparameterDimension<T extends Number> {

    public enum ValueMode {
        EXPLICIT, RANGE
    }

    public ValueMode gridMode = ValueMode.EXPLICIT;
    public ValueMode randomMode = ValueMode.RANGE;

    public Limit<T> limit;
    public T[] values;
    public Range<T> range;

    public static class Limit<T> {
        public T min;
        public T max;

        Limit(T min, T max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Compares through doubleValue and keeps the first of equal values: for {3, 1, 1} it returns
     * the 1 at index 1. A null or empty array gives null.
     */
    public T getMinValue() {
        if (values == null || values.length == 0) return null;
        List<T> vals = Arrays.asList(values);
        T min = vals.get(0);
        for (T val: values) {
            if (val.doubleValue() < min.doubleValue()) min = val;
        }
        return min;
    }

    public T getMaxValue() {
        if (values == null || values.length == 0) return null;
        List<T> vals = Arrays.asList(values);
        T max = vals.get(0);
        for (T val: values) {
            if (val.doubleValue() > max.doubleValue()) max = val;
        }
        return max;
    }

    public enum Scaling {
        LINEAR, LOGARITHMIC
    }

    public static class Range<T> {
        public T min;
        public T max;
        public Integer nbValues;
        public Scaling scaling;

        Range(T min, T max, Integer nbValues, Scaling scaling) {
            this.min = min;
            this.max = max;
            this.nbValues = nbValues;
            this.scaling = scaling;
        }

        private Range() {
        }
    }

    NumericalHyperparameterDimension(T limitMin, T limitMax, T min, T max, Integer nbValues, Scaling scaling, T[] values) {
        this.limit = new Limit<>(limitMin, limitMax);
        this.range = new Range<>(min, max, nbValues, scaling);
        this.values = values;
    }

    /**
     * Changes only the range bounds; nbValues, scaling and the limits stay as they were, and min
     * is not checked against max.
     */
    public void updateRange(T min, T max) {
        this.range.min = min;
        this.range.max = max;
    }

    /**
     * In RANGE mode the count comes from range.nbValues, even when values is filled.
     */
    public int getLength() {
        if (ValueMode.EXPLICIT == gridMode) {
            return (values != null) ? values.length : 0;
        } else {
            return range.nbValues;
        }
    }
}
