/*
 * Filter insight parameters add nothing to the dataset-source parameters they inherit.
 */
package com.daltetra.dip.dashboards.insights.filters;

import com.daltetra.dip.dashboards.insights.chart.DatasetSourceParams;

public class FiltersInsightParams extends DatasetSourceParams {
}
