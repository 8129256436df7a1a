/*
 * Common contract for pivot axis binners: they expose the axis elements they build and an optional
 * "others" element.
 */
package com.daltetra.dip.pivot.backend.sql.binners;

import com.daltetra.dip.pivot.backend.model.AxisElt;

import java.util.List;

public interface AxisBinner {
    public AxisElt getOtherBin();
    public List<AxisElt> getAxisElts();
}
