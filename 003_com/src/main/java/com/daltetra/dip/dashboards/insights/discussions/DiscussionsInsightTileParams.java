package com.daltetra.dip.dashboards.insights.discussions;

import com.daltetra.dip.dashboards.model.TileParams;

/**
 * Tile params type for discussions insights; it carries no fields.
 */
public class DiscussionsInsightTileParams implements TileParams {
	
}
