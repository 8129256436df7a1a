/*
 * Describes the "managed-folder_content" insight kind with one shared InsightMeta instance. It
 * maps the type key to its parameter classes and handler, and supplies a tile builder preset with
 * a 24 by 15 box and default tile params.
 */
package com.daltetra.dip.dashboards.insights.folder;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class FolderContentInsightMeta {

	public static final String TYPE = "managed-folder_content";

	public static final InsightMeta META = new InsightMeta() {

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Class<? extends InsightParams> paramsClass() {
			return FolderContentInsightParams.class;
		}

		@Override
		public Class<? extends TileParams> tileParamsClass() {
			return FolderContentInsightTileParams.class;
		}

		@Override
		public InsightTile.InsightTileBuilder createTileBuilder() {
			// Each call returns a fresh builder, so callers can adjust its size or params without
			// touching tiles built earlier; the default params are non-minimal with the legend
			// shown.
			return new InsightTile.InsightTileBuilder(TYPE)
					.commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
							.boxBuilder(new Tile.Box.Builder()
									.width(24)
									.height(15)))
					.params(new FolderContentInsightTileParams());
		}

		@Override
		public InsightHandler buildHandler(final Insight insight) {
			return new FolderContentInsightHandler(insight);
		}
	};
}
