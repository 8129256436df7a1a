/*
 * Base for meanings with no numeric reading: longValue gives the Long.MAX_VALUE failure sentinel,
 * doubleValue gives NaN, and the meaning ID defaults to the simple class name.
 */
package com.daltetra.dip.shaker.types;

public abstract class AbstractAnumMeaning implements MeaningDetector {
    @Override
    public String getMeaningId() {
        return this.getClass().getSimpleName();
    }

    @Override
    public final boolean isLong() {
        return false;
    }

    @Override
    public final boolean isDouble() {
        return false;
    }

    @Override
    public final long longValue(String val) {
        return Long.MAX_VALUE;
    }

    @Override
    public final double doubleValue(String val) {
        return Double.NaN;
    }

    @Override
    public final boolean validates(String val) {
        // Any positive score counts, even the 0.009 that Measure returns.
        return detects(val) > 0;
    }
}
