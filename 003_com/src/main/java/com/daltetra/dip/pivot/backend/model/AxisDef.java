/*
 * Defines one pivot axis: its column and type, sort and prune settings that always start set, and
 * numeric or date parameters that start null.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

import org.jspecify.annotations.Nullable;

@UIModel
public class AxisDef extends ColumnWithType {
    public enum Type {
        ALPHANUM,
        NUMERICAL,
        DATE,
        GEOPOINT,
        GEOMETRY,
        CUSTOM
    }

    public AxisSortPrune sortPrune = new AxisSortPrune();

    public NumericalAxisParams numParams;
    public DateAxisParams dateParams;
    public Unaggregated.DateMode dateMode;

    public @Nullable String name;

    public @Nullable Boolean isRBND;
}
