/*
 * Registers the model evaluation report insight type through one shared InsightMeta instance. That
 * instance binds the type string to its params class, its tile params class, a default tile
 * builder and a handler factory.
 */
package com.daltetra.dip.dashboards.insights.modelevaluation;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ModelEvaluationReportInsightMeta {
    public static final String TYPE = "model-evaluation_report";
    public static final InsightMeta META = new InsightMeta() {
        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return ModelEvaluationReportInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return ModelEvaluationReportInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // New tiles get a box 24 wide and 12 high, and tile params in their default state:
            // displayMode "summary" with an empty advanced options map.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(
                            new Tile.CommonTileProperties.Builder().boxBuilder(new Tile.Box.Builder().width(24).height(12)))
                    .params(new ModelEvaluationReportInsightTileParams());
        }

        @Override
        public InsightHandler buildHandler(final Insight insight) {
            // Each call wraps the given insight in a new handler, which reads and casts its params
            // at construction.
            return new ModelEvaluationReportInsightHandler(insight);
        }
    };
}
