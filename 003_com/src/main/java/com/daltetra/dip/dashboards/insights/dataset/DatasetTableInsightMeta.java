/*
 * Registers the dataset table insight type through one shared InsightMeta. It links the type
 * string to its params and tile params classes, supplies a builder for new tiles, and provides a
 * factory for per-insight handlers. Each call to createTileBuilder or buildHandler returns a fresh
 * object.
 */
package com.daltetra.dip.dashboards.insights.dataset;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class DatasetTableInsightMeta {
    public static final String TYPE = "dataset_table";
    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return DatasetTableInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return DatasetTableInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles start with a box 18 wide and 9 high. Their tile params come from an
            // untouched builder, which gives the EXPLORE view with name, description and custom
            // fields shown.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder()
                                    .width(18)
                                    .height(9)
                            )
                    )
                    .params(new DatasetTableInsightTileParams.Builder()
                            .build()
                    );
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            // Each call returns a new handler for the given insight.
            return new DatasetTableInsightHandler(insight);
        }
    };
}
