/*
 * Tile params type for article insights; it carries no fields.
 */
package com.daltetra.dip.dashboards.insights.article;

import com.daltetra.dip.dashboards.model.TileParams;

public class ArticleInsightTileParams implements TileParams {
	
}
