/*
 * Registers the EDA insight type through one shared InsightMeta. It links the type string to
 * EdaInsightParams and to its tile params class, supplies a builder for new tiles, and provides a
 * factory for EdaInsightHandler. Each call to createTileBuilder or buildHandler returns a fresh
 * object.
 */
package com.daltetra.dip.dashboards.insights.eda;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class EdaInsightMeta {
    public static final String TYPE = "eda";

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return EdaInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return EdaInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles start with a box 30 wide and 15 high, empty tile params, and the
            // OPEN_INSIGHT click action with null as its second argument.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder()
                                    .width(30)
                                    .height(15)
                            )
                    )
                    .params(new Tile.EmptyTileParams())
                    .clickAction(InsightTile.TileClickAction.OPEN_INSIGHT, null);
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            return new EdaInsightHandler(insight);
        }
    };
}
