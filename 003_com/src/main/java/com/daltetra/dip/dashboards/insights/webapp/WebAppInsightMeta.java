/*
 * Describes the "web_app" insight type through one shared InsightMeta constant. It pairs the type
 * string with the classes for its insight and tile parameters, builds a WebAppInsightHandler
 * around a given Insight, and supplies a preset tile builder. None of the methods of META keep
 * state.
 */
package com.daltetra.dip.dashboards.insights.webapp;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class WebAppInsightMeta {
    public static final String TYPE = "web_app";

    public static final InsightMeta META = new InsightMeta() {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return WebAppInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return WebAppInsightTileParams.class;
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            return new WebAppInsightHandler(insight);
        }

        // A new builder is returned on each call, so callers can change it freely. It comes preset
        // with an 18 by 12 box, a hidden title and tile parameters whose load timeout is zero.
        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(18).height(12))
                            .titleOptionsBuilder(new Tile.TitleOptions.Builder().showTitle(Tile.TitleOptions.DisplayTitleMode.NO))
                    )
                    .params(new WebAppInsightTileParams());
        }
    };


}
