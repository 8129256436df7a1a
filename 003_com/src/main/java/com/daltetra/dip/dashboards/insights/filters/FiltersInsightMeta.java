/*
 * Describes the "filters" insight kind through one shared InsightMeta instance. It reports the
 * type key and the classes used for insight and tile parameters. It also supplies a tile builder
 * preset with default filter tile params, and a factory for the handler bound to a given insight.
 */
package com.daltetra.dip.dashboards.insights.filters;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class FiltersInsightMeta {
	public static final String TYPE = "filters";

	public static final InsightMeta META = new InsightMeta() {

		@Override
		public String getType() {
			return TYPE;
		}

		@Override
		public Class<? extends InsightParams> paramsClass() {
			return FiltersInsightParams.class;
		}

		@Override
		public Class<? extends TileParams> tileParamsClass() {
			return FiltersInsightTileParams.class;
		}

		@Override
		public InsightTile.InsightTileBuilder createTileBuilder() {
			// The tile params come from the builder defaults: an empty filter list and the LINO
			// engine.
			return new InsightTile.InsightTileBuilder(TYPE)
					.params(new FiltersInsightTileParams.Builder()
							.build());
		}

		@Override
		public InsightHandler buildHandler(final Insight insight) {
			return new FiltersInsightHandler(insight);
		}
	};
}
