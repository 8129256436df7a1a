/*
 * Describes the "chart" insight type through one shared InsightMeta. That object reports the type
 * string and the ChartInsightParams and ChartInsightTileParams classes, starts new tiles at a
 * fixed size with default display options and creates a ChartInsightHandler for a given insight.
 */
package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ChartInsightMeta {

    public static final String TYPE = "chart";

    public static final InsightMeta META =
        new InsightMeta() {
            @Override
            public String getType() {
                return TYPE;
            }

            @Override
            public Class<? extends InsightParams> paramsClass() {
                return ChartInsightParams.class;
            }

            @Override
            public Class<? extends TileParams> tileParamsClass() {
                return ChartInsightTileParams.class;
            }

            @Override
            public InsightTile.InsightTileBuilder createTileBuilder() {
                // Each call returns a new builder for a 12 by 12 box. Its params come from an
                // untouched ChartInsightTileParams.Builder, so a new chart tile gets that
                // builder's defaults: for example axes and tooltips are shown and the legend is
                // hidden.
                return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder().boxBuilder(new Tile.Box.Builder().width(12).height(12)))
                    .params(new ChartInsightTileParams.Builder().build());
            }

            @Override
            public InsightHandler buildHandler(final Insight insight) {
                // A new handler is made on every call and bound to the insight passed in.
                return new ChartInsightHandler(insight);
            }
        };
}
