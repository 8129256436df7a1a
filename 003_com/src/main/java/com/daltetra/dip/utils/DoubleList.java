/*
 * Stores primitive doubles in an array that starts at 16 slots and doubles when full, so the 17th
 * add grows it to 32; get checks the index against the count added, not the array length.
 */
package com.daltetra.dip.utils;

import java.util.Arrays;

/**
 * A growable list of primitive doubles, without boxing.
 */
public class DoubleList {
    private double[] data = new double[16];
    private int size;

    public void add(double value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public double get(int i) {
        if (i < 0 || i >= size) {
            throw new IndexOutOfBoundsException("Index " + i + " out of " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }
}
