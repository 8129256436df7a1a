/*
 * Describes the "scenario_last_runs" insight type to the dashboard framework through one shared
 * InsightMeta constant. The constant gives the type string and the insight and tile parameter
 * classes used to read stored settings. It also supplies a preconfigured builder for new tiles and
 * a factory that wraps each Insight in a ScenarioLastRunsInsightHandler.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ScenarioLastRunsInsightMeta {

    public static final String TYPE = "scenario_last_runs";
    /**
     * Holds no state, so the single static instance can serve every insight of this type.
     */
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
            return ScenarioLastRunsInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles are 36 units wide and 3 high and show their title only on mouseover. A
            // click opens the insight, with null as the extra argument, and the tile starts with
            // SIMPLE display over CURRENT_MONTH.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(36).height(3))
                            .titleOptionsBuilder(new Tile.TitleOptions.Builder().showTitle(Tile.TitleOptions.DisplayTitleMode.MOUSEOVER))
                    )
                    .params(new ScenarioLastRunsInsightTileParams())
                    .clickAction(InsightTile.TileClickAction.OPEN_INSIGHT, null);
        }

        @Override
        public InsightHandler buildHandler(Insight insight) {
            return new ScenarioLastRunsInsightHandler(insight);
        }
    };
}
