/*
 * Registers the project activity insight type through one shared InsightMeta. It ties the type
 * string to its params and tile params classes, a default tile builder and a handler factory.
 */
package com.daltetra.dip.dashboards.insights.project;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ProjectActivityInsightMeta {
    public static final String TYPE = "project_activity";

    public static final InsightMeta META = new InsightMeta() {

        @Override
        public String getType() {
            return TYPE;
        }

        @Override
        public Class<? extends InsightParams> paramsClass() {
            return ProjectActivityInsightParams.class;
        }

        @Override
        public Class<? extends TileParams> tileParamsClass() {
            return ProjectActivityInsightTileParams.class;
        }

        @Override
        public InsightTile.InsightTileBuilder createTileBuilder() {
            // Sets no box or title properties, only the params from defaults(), so new tiles start
            // in contribution charts mode with the "commits" and "year" settings.
            return new InsightTile.InsightTileBuilder(TYPE)
                    .params(ProjectActivityInsightTileParams.defaults());
        }

        @Override
        public InsightHandler buildHandler(final Insight insight) {
            return new ProjectActivityInsightHandler(insight);
        }

    };
}
