/*
 * Base for meanings read as longs, which also count as doubles; subclasses supply longValue and
 * detects, and any positive score validates.
 */
package com.daltetra.dip.shaker.types;

public abstract class AbstractLongMeaning implements MeaningDetector {
    @Override
    public final boolean isLong() {
        return true;
    }

    @Override
    public final boolean isDouble() {
        return true;
    }

    @Override
    public double doubleValue(String val) {
        long v = longValue(val);
        // Long.MAX_VALUE is the unparsable sentinel, so it becomes NaN rather than a huge number.
        if (v == Long.MAX_VALUE) {
            return Double.NaN;
        } else {
            return (double)v;
        }
    }

    @Override
    public final boolean validates(String val) {
        return detects(val) > 0;
    }
}
