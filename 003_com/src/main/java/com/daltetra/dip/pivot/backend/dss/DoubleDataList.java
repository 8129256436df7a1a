/*
 * Holds a fixed-length double array with public bounds; min and max start inverted so any first
 * value replaces both.
 */
package com.daltetra.dip.pivot.backend.dss;

public class DoubleDataList {
    public DoubleDataList(int len) {
        this.len = len;
        data = new double[len];
    }
    public int len;
    public double[] data;
    public double min = Double.MAX_VALUE;
    public double max = -Double.MAX_VALUE;
    public long[] nonNullCounts;
    public transient boolean hasNullValues = false;
}
