/*
 * Holds the tile-level parameters of a web_app insight: one immutable load timeout in seconds,
 * which is zero when the no-argument constructor is used.
 */
package com.daltetra.dip.dashboards.insights.webapp;

import com.daltetra.dip.dashboards.model.TileParams;

public final class WebAppInsightTileParams implements TileParams {

    public final int loadTimeoutInSeconds;

    public WebAppInsightTileParams() {
        this(0);
    }

    public WebAppInsightTileParams(int loadTimeoutInSeconds) {
        this.loadTimeoutInSeconds = loadTimeoutInSeconds;
    }

}
