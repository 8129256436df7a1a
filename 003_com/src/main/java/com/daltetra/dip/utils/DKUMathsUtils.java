package com.daltetra.dip.utils;

/**
 * Arithmetic helpers that do not fail on a zero divisor or on missing values.
 */
public class DKUMathsUtils {

    /** num / den, or 0 when den is 0 */
    public static double safeDivide(double num, double den) {
        return den == 0 ? 0 : num / den;
    }

    /** num / den, or 0 when den is 0 */
    public static float safeDivideAsFloat(float num, float den) {
        return den == 0 ? 0 : num / den;
    }

    /** The sum, a null value counting as 0; null if both are null */
    public static Long sumNullableLongs(Long a, Long b) {
        if (a == null) {
            return b;
        }
        return b == null ? a : a + b;
    }
}
