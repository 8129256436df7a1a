/*
 * Lists every chart kind the pivot frontend can draw, from column, line and pie charts to maps,
 * KPIs, gauges, sankey diagrams and webapps.
 */
package com.daltetra.dip.pivot.frontend.model;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum ChartType {
    multi_columns_lines,
    grouped_columns,
    stacked_columns,
    stacked_bars,
    lines,
    stacked_area,
    pivot_table,
    pie,
    scatter,
    scatter_multiple_pairs,
    grouped_xy,
    binned_xy,
    heatmap,
    density_2d,
    timeseries,
    grid_map,
    scatter_map,
    density_heat_map,
    geom_map,
    grouped_scatter_map,
    admin_map,
    heatmap_map,
    treemap,
    lift,
    boxplots,
    distribution,
    kpi,
    numerical_heatmap,
    radar,
    gauge,
    sankey,
    webapp
}
