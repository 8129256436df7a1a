/*
 * Lists display variants that refine a chart type, such as 100% stacking, binned rectangle or
 * hexagon grids, donut and waterfall.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum ChartVariant {

    normal,
    stacked_100,
    binned_xy_rect,
    binned_xy_hex,
    filled_map,
    donut,
    colored,
    waterfall
}
