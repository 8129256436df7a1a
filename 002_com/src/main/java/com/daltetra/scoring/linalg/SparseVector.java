/*
 * Holds a fixed-length vector of doubles as a map from index to value, where any index without an
 * entry reads as 0. An index with an entry is active, and it counts as missing when its stored
 * value is null or NaN. The dense exports walk every position from 0 to size, so absent entries
 * come out as zeros.
 */
package com.daltetra.scoring.linalg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SparseVector implements Vector {

    private static final long serialVersionUID = 0L;

    private final Map<Integer, Double> data;
    private final int size;

    /**
     * Keeps the given map itself rather than a copy, so later changes to that map show through
     * this vector.
     */
    public SparseVector(Map<Integer, Double> data, int size) {
        this.data = data;
        this.size = size;
    }

    /**
     * A repeated index keeps the value paired with its last occurrence, since each put replaces
     * the earlier one.
     */
    public SparseVector(int[] indices, double[] values, int size) {
        if (indices.length != values.length) {
            throw new IllegalArgumentException("Indices and values must have same length.");
        }
        this.size = size;
        this.data = new HashMap<>();
        for (int i = 0; i < indices.length; i++) {
            this.data.put(indices[i], values[i]);
        }
    }

    /**
     * Every position gets an entry, zeros included, so all indices count as active.
     */
    public SparseVector(double[] dense) {
        this.size = dense.length;
        this.data = new HashMap<>();
        for (int i = 0; i < this.size; i++) {
            this.data.put(i, dense[i]);
        }
    }

    @Override
    public double get(int i) {
        Double res = this.data.get(i);
        if (res == null) return 0;
        else return res;
    }

    @Override
    public Iterable<Integer> activeIndices() {
        return this.data.keySet();
    }

    @Override
    public boolean isActive(int i) {
        return this.data.containsKey(i); 
    }
    
    @Override
    public boolean isMissing(int i) {
        return this.data.containsKey(i) && (this.data.get(i) == null || Double.isNaN(this.data.get(i)));
    }
    
    @Override
    public int size() {
        return size;
    }

    @Override
    public double[] toArray() {
        double[] dat = new double[this.size()];
        for (int i = 0; i < this.size(); i++) {
            dat[i] = this.get(i);
        }
        return dat;
    }

    @Override
    public List<Double> toList() {
        List<Double> dat = new ArrayList<Double>(this.size());
        for (int i = 0; i < this.size(); i++) {
            dat.add(this.get(i));
        }
        return dat;
    }

}
