/*
 * Registers the discussions insight type through one shared InsightMeta. It links the type string
 * to its params and tile params classes, supplies a builder for new tiles, and provides a factory
 * for per-insight handlers. The private constructor means the class is never instantiated, so META
 * is its only entry point.
 */
package com.daltetra.dip.dashboards.insights.discussions;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class DiscussionsInsightMeta {
    public static final String TYPE = "discussions";

    private DiscussionsInsightMeta() {}

    public static final InsightMeta META = new InsightMeta() {
        @Override public String getType() {
            return TYPE;
        }

        @Override public Class<? extends InsightParams> paramsClass() {
            return DiscussionsInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return DiscussionsInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles start with a box 15 wide and 9 high, and with empty tile params.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder()
                                    .width(15)
                                    .height(9)
                            )
                    )
                    .params(new Tile.EmptyTileParams());
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            // Each call returns a new handler for the given insight.
            return new DiscussionsInsightHandler(insight);
        }
    };
}
