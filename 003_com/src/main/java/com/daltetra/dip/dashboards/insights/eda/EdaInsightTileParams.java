/*
 * Tile parameters for EDA insight tiles, holding no settings.
 */
package com.daltetra.dip.dashboards.insights.eda;

import com.daltetra.dip.dashboards.model.TileParams;

public class EdaInsightTileParams implements TileParams {}
