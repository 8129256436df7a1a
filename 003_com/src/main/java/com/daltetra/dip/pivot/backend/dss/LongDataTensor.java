/*
 * Stores a dense tensor of long values, one cell per combination of axis positions, in a single
 * flat array where axis 0 varies fastest. The constructor derives one multiplier per axis from the
 * lengths of the axes before it, and loc and getCoordinates use those multipliers to convert
 * between a coordinate and a flat offset in both directions. put, increment, get and merge all
 * address cells through loc. getUsedBytes estimates the memory of such a tensor without building
 * it.
 */
package com.daltetra.dip.pivot.backend.dss;

import java.math.BigInteger;

public class LongDataTensor {
    public int numAxes;
    public int[] axisLengths;
    public long[] tensor;
    public long[][] axes;
    /**
     * multipliers[i] is the product of the lengths of axes 0 to i-1, so one step along axis i
     * moves multipliers[i] cells in the flat array.
     */
    public int[] multipliers;

    /**
     * With lengths {3,4,5} the multipliers are {1,3,12}, so coordinate {2,1,3} maps to 2*1 + 1*3 +
     * 3*12 = 41.
     */
    public int loc(int[] coordinate) {
        int o = 0;
        for (int ax = 0; ax < coordinate.length; ax++) {
            o += coordinate[ax] * multipliers[ax];
        }
        return o;
    }

    /**
     * Reverses loc by dividing from the last axis down: offset 41 with multipliers {1,3,12} gives
     * 41/12 = 3 with remainder 5, then 5/3 = 1 with remainder 2, then 2, so {2,1,3}.
     */
    public int[] getCoordinates(int p) {
        int[] d = new int[multipliers.length];
        for (int i = multipliers.length - 1; i >= 0; i--) {
            d[i] = p / multipliers[i];
            p %= multipliers[i];
        }
        return d;
    }

    public void put(int[] coordinate, long value) {
        tensor[loc(coordinate)] = value;
    }

    public void increment(int[] coordinate) {
        increment(coordinate, 1);
    }

    public void increment(int[] coordinate, long v) {
        tensor[loc(coordinate)] += v;
    }

    public long get(int[] coordinate) {
        return tensor[loc(coordinate)];
    }

    public static interface LongMerger {
        public long merge(long a, long b);
    }

    /**
     * Replaces the cell with merger.merge(current, other) and returns the stored result.
     */
    public long merge(int[] coordinate, LongMerger merger, long other) {
        int loc = loc(coordinate);
        tensor[loc] = merger.merge(tensor[loc], other);
        return tensor[loc];
    }
    
    public LongDataTensor(int[] axisLengths) {
        this.axisLengths = axisLengths;
        this.numAxes = axisLengths.length;

        this.axes = new long[numAxes][];

        this.multipliers = new int[numAxes];

        for (int i = 0; i < numAxes; i++) {
            if (i == 0) {
                multipliers[i] = 1;
            } else {
                multipliers[i] = multipliers[i - 1] * axisLengths[i - 1];
            }
            this.axes[i] = new long[axisLengths[i]];
        }

        // The flat length is the product of all axis lengths, for example 3*4*5 = 60 cells.
        this.tensor = new long[multipliers[numAxes - 1] * axisLengths[numAxes - 1]];
    }

    public LongDataTensor(int axisLength) {
        this(new int[] {axisLength});
    }

    /**
     * Counts one long per axis position plus one long per tensor cell, then multiplies by 8 bytes:
     * lengths {3,4} give 3+4+12 = 19 longs, which is 152 bytes.
     */
    public static BigInteger getUsedBytes(int[] axisLengths) {
        // Some arithmetic is required with 'big' numbers, simply using axisLengths[i] can result in overflows (or not)
        // when multiplying very large axes  
        BigInteger usedLongs = BigInteger.ZERO;
        BigInteger tensorLength = BigInteger.ONE;
        for (int i = 0; i < axisLengths.length; i++) {
            tensorLength = tensorLength.multiply(BigInteger.valueOf(axisLengths[i]));
            usedLongs = usedLongs.add(BigInteger.valueOf(axisLengths[i]));
        }
        usedLongs = usedLongs.add(tensorLength);
        return usedLongs.multiply(BigInteger.valueOf(8)); // Convert longs to bytes
    }
}
