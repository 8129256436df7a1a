/*
 * One labeled axis element. binIndex and cutoffed are transient, so Java serialization and Gson's
 * default settings skip them.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

@UIModel
public class AxisElt {
    public String label;

    @UINullable
    public transient int binIndex;

    @UINullable
    public transient boolean cutoffed;
}
