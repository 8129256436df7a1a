/*
 * Describes one insight type: its type key, the classes for its insight and tile params, a tile
 * builder factory, and how to build a handler for a given insight.
 */
package com.daltetra.dip.dashboards.insights;

import com.daltetra.dip.dashboards.model.Insight;
import com.daltetra.dip.dashboards.model.InsightParams;
import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.dashboards.model.tiles.InsightTile;

public interface InsightMeta {
    String getType();

    Class<? extends InsightParams> paramsClass();

    Class<? extends TileParams> tileParamsClass();

    InsightTile.InsightTileBuilder createTileBuilder();

    InsightHandler buildHandler(Insight insight);
}
