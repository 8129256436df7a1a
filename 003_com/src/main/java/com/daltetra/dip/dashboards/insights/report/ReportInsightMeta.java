/*
 * Registers the report insight type through a single InsightMeta constant. It binds the type
 * string to params and tile params classes, a default tile builder and a handler factory.
 */
package com.daltetra.dip.dashboards.insights.report;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ReportInsightMeta {
    public static final String TYPE = "report";

    /**
     * Private so the class serves only as a holder for TYPE and META.
     */
    private ReportInsightMeta() {
    }

    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return ReportInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return ReportInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles get a box 12 wide and 15 high with their title hidden, and EmptyTileParams
            // as params, so they start with no report-specific tile settings.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder()
                            .boxBuilder(new Tile.Box.Builder().width(12).height(15))
                            .titleOptionsBuilder(new Tile.TitleOptions.Builder().showTitle(Tile.TitleOptions.DisplayTitleMode.NO)))
                    .params(new Tile.EmptyTileParams());
        }

        @Override
        public InsightHandler buildHandler(final Insight insight) {
            // Each call makes a new handler around the given insight.
            return new ReportInsightHandler(insight);
        }
    };
}
