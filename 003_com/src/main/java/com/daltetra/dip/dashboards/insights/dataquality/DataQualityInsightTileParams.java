/*
 * Tile parameters for data-quality tiles; they carry no fields.
 */
package com.daltetra.dip.dashboards.insights.dataquality;

import com.daltetra.dip.dashboards.model.TileParams;

public class DataQualityInsightTileParams implements TileParams {
}
