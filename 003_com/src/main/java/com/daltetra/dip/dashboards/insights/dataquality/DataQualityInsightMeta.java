/*
 * Registers the data-quality insight type through one shared InsightMeta. It links the type string
 * to its params and tile params classes, supplies a builder for new tiles, and builds a handler
 * for each insight. Nothing is kept between calls, and each call to createTileBuilder or
 * buildHandler returns a fresh object.
 */
package com.daltetra.dip.dashboards.insights.dataquality;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class DataQualityInsightMeta {
    public static final String TYPE = "data-quality";

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return DataQualityInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return DataQualityInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles start with a box 9 wide and 6 high, and with empty tile params.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder()
                                    .width(9)
                                    .height(6)
                            )
                    )
                    .params(new Tile.EmptyTileParams());
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            // Each call returns a new handler that reads the given insight's params.
            return new DataQualityInsightHandler(insight);
        }
    };

}
