/*
 * Pairs the x and y axis definitions; both start null.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class AxisDefPair {
    public AxisDef xAxis;
    public AxisDef yAxis;
}
