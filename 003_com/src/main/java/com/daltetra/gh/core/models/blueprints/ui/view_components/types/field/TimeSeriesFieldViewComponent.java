/*
 * A field component tagged "time-series-field" that adds a detailed flag to what
 * FieldViewComponent holds.
 */
package com.daltetra.gh.core.models.blueprints.ui.view_components.types.field;

import com.daltetra.gh.core.models.blueprints.ui.view_components.types.FieldViewComponent;

public class TimeSeriesFieldViewComponent extends FieldViewComponent {
    public static final String TYPE = "time-series-field";

    public boolean detailed;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Equal only when the other object is also a time-series field, the inherited state
        // matches through super.equals, and the detailed flags agree.
        if (!(o instanceof TimeSeriesFieldViewComponent) || !super.equals(o)) return false;
        return detailed == ((TimeSeriesFieldViewComponent) o).detailed;
    }

    @Override
    public int hashCode() {
        // Folds the flag into the parent hash, e.g. parent hash 10 with detailed true gives 31 *
        // 10 + 1231 = 1541.
        return 31 * super.hashCode() + Boolean.hashCode(detailed);
    }
}
