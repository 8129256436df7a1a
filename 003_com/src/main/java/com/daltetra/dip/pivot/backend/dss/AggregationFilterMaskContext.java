/*
 * Holds the request, axis handlers, labels, kept-cell flags and hexbin bounds together, and
 * precomputes per-axis strides so that loc can turn a coordinate tuple into a flat cell index.
 */
package com.daltetra.dip.pivot.backend.dss;

import com.daltetra.dip.pivot.backend.model.AxisElt;
import com.daltetra.dip.pivot.backend.model.PivotTableTensorRequest;

import java.util.List;

class AggregationFilterMaskContext {
    public final PivotTableTensorRequest request;
    public final AxisHandler[] axisHandlers;
    public final List<AxisElt>[] axisLabels;
    public final int[] axisMultipliers;
    public final boolean[] keptCells;
    public final HexbinTensorPivotBuilder.HexbinBounds hexbinBounds;

    AggregationFilterMaskContext(PivotTableTensorRequest request, AxisHandler[] axisHandlers, List<AxisElt>[] axisLabels, int[] axisLengths, boolean[] keptCells, HexbinTensorPivotBuilder.HexbinBounds hexbinBounds) {
        this.request = request;
        this.axisHandlers = axisHandlers;
        this.axisLabels = axisLabels;
        this.keptCells = keptCells;
        this.hexbinBounds = hexbinBounds;

        this.axisMultipliers = new int[axisLengths.length];
        for (int i = 0; i < axisLengths.length; i++) {
            // Each multiplier is the product of all earlier axis lengths, with the first axis
            // varying fastest; lengths 3, 4, 5 give 1, 3, 12.
            axisMultipliers[i] = (i == 0) ? 1 : (axisMultipliers[i - 1] * axisLengths[i - 1]);
        }
    }

    /**
     * Sums each coordinate times its stride; with strides 1, 3, 12, coordinates 2, 1, 4 give 2 + 3
     * + 48 = 53.
     */
    int loc(int[] coordinates) {
        int loc = 0;
        for (int i = 0; i < coordinates.length; i++) {
            loc += coordinates[i] * axisMultipliers[i];
        }
        return loc;
    }
}
