/*
 * Column with type that is used unaggregated; date columns default to RANGE mode.
 */
package com.daltetra.dip.pivot.backend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class Unaggregated extends ColumnWithType {
    public enum DateMode {
        RANGE, HOUR_OF_DAY, DAY_OF_WEEK, DAY_OF_MONTH, MONTH_OF_YEAR, WEEK_OF_YEAR, QUARTER_OF_YEAR, YEAR
    }

    public String id;
    public DateMode dateMode = DateMode.RANGE;
}
