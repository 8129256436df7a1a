/*
 * Describes the "saved-model_report" insight kind with one shared InsightMeta instance. It ties
 * the type key to its parameter classes and handler, and supplies a tile builder preset with a 24
 * by 12 box.
 */
package com.daltetra.dip.dashboards.insights.model;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class SavedModelReportInsightMeta {

	public static final String TYPE = "saved-model_report";

	public static final InsightMeta META = new InsightMeta() {

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Class<? extends InsightParams> paramsClass() {
			return SavedModelReportInsightParams.class;
		}

		@Override
		public Class<? extends TileParams> tileParamsClass() {
			return SavedModelReportInsightTileParams.class;
		}

		@Override
		public InsightTile.InsightTileBuilder createTileBuilder() {
			// Every call builds a new tile builder whose default params use the "summary" display
			// mode and a fresh empty advanced options map, so tiles created from it share no map.
			return new InsightTile.InsightTileBuilder(TYPE)
					.commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
							.boxBuilder(new Tile.Box.Builder()
									.width(24)
									.height(12)))
					.params(new SavedModelReportInsightTileParams());
		}

		@Override
		public InsightHandler buildHandler(final Insight insight) {
			return new SavedModelReportInsightHandler(insight);
		}
	};
}
