/*
 * Extends AxisBinner with an assign method that maps a String value to an int.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

public interface StringAxisBinner extends AxisBinner {
    int assign(String val);
}
