package com.daltetra.dip.pivot.backend.sql.binners;

/**
 * Bins a list of long (that could be bins already or just values that will be seen as bins)
 *   */
public interface LongAxisBinner extends AxisBinner {
    /**
     * Takes a boxed Long so null can be passed; the shown implementations send null to the total
     * bin.
     */
    public int assign(Long val);
}
