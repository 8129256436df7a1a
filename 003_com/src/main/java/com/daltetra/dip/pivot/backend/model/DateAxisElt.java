/*
 * Date axis element that adds a long timestamp to the inherited numeric fields.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class DateAxisElt extends NumericalAxisElt {
    public long tsValue;
}
