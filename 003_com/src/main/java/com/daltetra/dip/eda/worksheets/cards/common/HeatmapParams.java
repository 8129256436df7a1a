/*
 * Holds heatmap display options as a value object. The no-argument constructor keeps the defaults
 * set on the fields, and the five-argument constructor replaces all of them.
 */
package com.daltetra.dip.eda.worksheets.cards.common;

import com.daltetra.dip.utils.ImmutableValueObject;
import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public class HeatmapParams extends ImmutableValueObject {

    boolean showValues = true;
    boolean showColors = true;
    boolean showAbsValues = false;
    double threshold = 0.0;
    boolean filterVariablesWithoutValues = false;

    /**
     * Leaves every field at its declared default: values and colors shown, absolute values off,
     * threshold 0.0, no filtering.
     */
    public HeatmapParams() {
    }

    public HeatmapParams(boolean showValues, boolean showColors, boolean showAbsValues, double threshold, boolean filterVariablesWithoutValues) {
        this.showValues = showValues;
        this.showColors = showColors;
        this.showAbsValues = showAbsValues;
        this.threshold = threshold;
        this.filterVariablesWithoutValues = filterVariablesWithoutValues;
    }
}
