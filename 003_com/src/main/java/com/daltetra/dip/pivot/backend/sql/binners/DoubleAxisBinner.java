/*
 * Extends AxisBinner with an assign method that maps a Double value to an int.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

public interface DoubleAxisBinner extends AxisBinner {
    int assign(Double val);
}
