/*
 * Describes the "article" insight type through one shared InsightMeta. That object reports the
 * type string and the params and tile-params classes, supplies a starting tile builder and creates
 * a handler for a given insight. The class is only a holder for META, because its constructor is
 * private.
 */
package com.daltetra.dip.dashboards.insights.article;

import com.daltetra.dip.dashboards.insights.InsightHandler;
import com.daltetra.dip.dashboards.insights.InsightMeta;
import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.Tile;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public class ArticleInsightMeta {
    public static final String TYPE = "article";

    private ArticleInsightMeta(){}

    public static final InsightMeta META =
        new InsightMeta() {
            @Override
            public String getType() {
                return TYPE;
            }

            @Override
            public Class<? extends InsightParams> paramsClass() {
                return ArticleInsightParams.class;
            }

            @Override
            public Class<? extends TileParams> tileParamsClass() {
                return ArticleInsightTileParams.class;
            }

            @Override
            public InsightTile.InsightTileBuilder createTileBuilder() {
                // Each call returns a new builder for a 15 by 15 box with Tile.EmptyTileParams, so
                // a caller can adjust it without affecting later tiles.
                return new InsightTile.InsightTileBuilder(TYPE)
                    .commonPropertiesBuilder(new Tile.CommonTileProperties.Builder().boxBuilder(new Tile.Box.Builder().width(15).height(15)))
                    .params(new Tile.EmptyTileParams());
            }

            @Override
            public InsightHandler buildHandler(final Insight insight) {
                // A new ArticleInsightHandler is made on every call and bound to the insight
                // passed in.
                return new ArticleInsightHandler(insight);
            }
        };
}
