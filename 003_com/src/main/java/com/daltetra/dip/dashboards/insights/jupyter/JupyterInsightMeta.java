/*
 * Describes the "jupyter" insight kind with one shared InsightMeta instance. It links the type key
 * to its parameter classes and handler, and supplies a tile builder preset with a 12 by 15 box.
 */
package com.daltetra.dip.dashboards.insights.jupyter;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class JupyterInsightMeta {

	public static final String TYPE = "jupyter";

	public static final InsightMeta META = new InsightMeta() {

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Class<? extends InsightParams> paramsClass() {
			return JupyterInsightParams.class;
		}

		@Override
		public Class<? extends TileParams> tileParamsClass() {
			return JupyterInsightTileParams.class;
		}

		@Override
		public InsightTile.InsightTileBuilder createTileBuilder() {
			// A new builder is returned on every call, and its default tile params have showCode
			// false; the box is half the width of the 24-wide folder and saved-model report tiles.
			return new InsightTile.InsightTileBuilder(TYPE)
					.commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
							.boxBuilder(new Tile.Box.Builder()
									.width(12)
									.height(15)))
					.params(new JupyterInsightTileParams());
		}

		@Override
		public InsightHandler buildHandler(final Insight insight) {
			return new JupyterInsightHandler(insight);
		}
	};
}
