/*
 * Numeric axis element that adds a sort value and a min and max bound.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class NumericalAxisElt extends AxisElt {
    public double sortValue;
    public double min, max;
}
