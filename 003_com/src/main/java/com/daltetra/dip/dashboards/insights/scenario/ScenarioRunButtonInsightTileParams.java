/*
 * Immutable settings for a scenario run button tile: an optional label and whether to show the
 * last run.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.model.TileParams;

import javax.annotation.Nullable;

public final class ScenarioRunButtonInsightTileParams implements TileParams {

    @Nullable
    public final String buttonText;
    public final boolean showLastRun;

    public ScenarioRunButtonInsightTileParams() {
        // Defaults: no button text (null) and the last run hidden.
        this(null, false);
    }

    public ScenarioRunButtonInsightTileParams(@Nullable String buttonText, boolean showLastRun) {
        this.buttonText = buttonText;
        this.showLastRun = showLastRun;
    }
}
