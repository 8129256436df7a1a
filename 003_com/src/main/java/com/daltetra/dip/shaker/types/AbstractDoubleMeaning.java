/*
 * Base for meanings read as doubles only: longValue always returns the Long.MAX_VALUE sentinel,
 * subclasses supply doubleValue and detects, and any positive detection score validates.
 */
package com.daltetra.dip.shaker.types;

public abstract class AbstractDoubleMeaning implements MeaningDetector {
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
        return true;
    }

    @Override
    public final long longValue(String val) {
        return Long.MAX_VALUE;
    }

    @Override
    public final boolean validates(String val) {
        return detects(val) > 0;
    }
}
