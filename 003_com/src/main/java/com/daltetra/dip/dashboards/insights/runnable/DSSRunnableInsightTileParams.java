/*
 * Two display flags for a runnable button tile, set once at construction.
 */
package com.daltetra.dip.dashboards.insights.runnable;

import com.daltetra.dip.dashboards.model.TileParams;

public final class DSSRunnableInsightTileParams implements TileParams {
    public final boolean minimal;
    public final boolean showLegend;

    public DSSRunnableInsightTileParams() {
        // Default: a full rather than minimal view, with the legend shown.
        this(false, true);
    }

    public DSSRunnableInsightTileParams(boolean minimal, boolean showLegend) {
        this.minimal = minimal;
        this.showLegend = showLegend;
    }
}
