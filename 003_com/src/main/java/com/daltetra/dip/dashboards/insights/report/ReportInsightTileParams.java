/*
 * A tile-params type for report insights that adds no fields.
 */
package com.daltetra.dip.dashboards.insights.report;

import com.daltetra.dip.dashboards.model.TileParams;

public class ReportInsightTileParams implements TileParams {
}
