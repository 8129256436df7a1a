package com.daltetra.dip.pivot.backend.sql.utils;

public class DoubleUtils {
    /** Null-safe: two nulls are equal, a null and a number are not; numbers compare as Double.equals does */
    public static boolean equals(Double a, Double b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.equals(b);
    }

    private DoubleUtils() {
    }
}
