package com.daltetra.dip.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * Helpers on arrays of numbers.
 */
public class NumArrays {

    /**
     * The distinct values and how many times each appears, as {value, count} pairs sorted by
     * increasing count (then value): the most frequent value comes last.
     */
    public static int[][] distinctValuesCounts(int[] values) {
        Map<Integer, Integer> counts = new TreeMap<>();
        for (int v : values) {
            counts.merge(v, 1, Integer::sum);
        }
        int[][] ret = new int[counts.size()][];
        int i = 0;
        for (Map.Entry<Integer, Integer> e : counts.entrySet()) {
            ret[i++] = new int[]{e.getKey(), e.getValue()};
        }
        java.util.Arrays.sort(ret, (a, b) -> a[1] != b[1] ? Integer.compare(a[1], b[1]) : Integer.compare(a[0], b[0]));
        return ret;
    }
}
