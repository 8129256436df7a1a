/*
 * Describes the "metrics" insight kind with one shared InsightMeta instance. It ties the type key
 * to its parameter classes and handler, and supplies a small 6 by 6 tile builder.
 */
package com.daltetra.dip.dashboards.insights.metrics;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class MetricsInsightMeta {

	public static final String TYPE = "metrics";

	public static final InsightMeta META = new InsightMeta() {

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Class<? extends InsightParams> paramsClass() {
			return MetricsInsightParams.class;
		}

		@Override
		public Class<? extends TileParams> tileParamsClass() {
			return MetricsInsightTileParams.class;
		}

		@Override
		public InsightTile.InsightTileBuilder createTileBuilder() {
			// Unlike the other kinds here, the default tile gets a click action that opens the
			// insight, passing null as the second argument; its params default to the LAST_VALUE
			// display mode.
			return new InsightTile.InsightTileBuilder(TYPE)
					.commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
							.boxBuilder(new Tile.Box.Builder()
									.width(6)
									.height(6)))
					.params(new MetricsInsightTileParams())
					.clickAction(InsightTile.TileClickAction.OPEN_INSIGHT, null);
		}

		@Override
		public InsightHandler buildHandler(final Insight insight) {
			return new MetricsInsightHandler(insight);
		}
	};
}
