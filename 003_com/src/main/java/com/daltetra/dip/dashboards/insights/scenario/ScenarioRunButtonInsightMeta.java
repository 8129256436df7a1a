/*
 * Describes the "scenario_run_button" insight type through one shared InsightMeta constant. It
 * gives the type string, the ScenarioInsightParams class that the last-runs insight also uses, its
 * own tile parameter class, the default tile setup and the handler factory.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ScenarioRunButtonInsightMeta {

    public static final String TYPE = "scenario_run_button";

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return ScenarioInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return ScenarioRunButtonInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles are a 6 by 6 box with default button parameters. Unlike the last-runs
            // tile, no title options or click action are set here, so those keep whatever the
            // builder starts with.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(6).height(6))
                    )
                    .params(new ScenarioRunButtonInsightTileParams());
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            return new ScenarioRunButtonInsightHandler(insight);
        }
    };
}
