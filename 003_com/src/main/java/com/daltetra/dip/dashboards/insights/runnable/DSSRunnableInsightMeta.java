/*
 * Registers the runnable button insight type through one InsightMeta constant. It links the type
 * string to params and tile params classes, a default tile builder and a handler factory.
 */
package com.daltetra.dip.dashboards.insights.runnable;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class DSSRunnableInsightMeta {
    /**
     * The same string is passed to the tile builder, so tiles it creates carry the type that
     * getType reports.
     */
    public static final String TYPE = "runnable-button";

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return DSSRunnableInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return DSSRunnableInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles start as a 6-by-6 box with default runnable params: not minimal, and with
            // the legend shown.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(6).height(6)))
                    .params(new DSSRunnableInsightTileParams());
        }

        @Override
        public InsightHandler buildHandler(final Insight insight) {
            // Each call returns a fresh handler bound to the given insight.
            return new DSSRunnableInsightHandler(insight);
        }
    };
}
