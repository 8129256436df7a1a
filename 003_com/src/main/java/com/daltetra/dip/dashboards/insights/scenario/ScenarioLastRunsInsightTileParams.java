/*
 * Holds the display settings of one scenario last-runs tile as two immutable, non-null choices:
 * how runs are shown and which time window they cover.
 */
package com.daltetra.dip.dashboards.insights.scenario;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

public final class ScenarioLastRunsInsightTileParams implements TileParams {

    public final DisplayMode displayMode;
    public final Range range;

    public static enum DisplayMode {
        SIMPLE,
        DETAILED,
        TABLE
    }
    
    public static enum Range {
        CURRENT_DAY,
        LAST_NIGHT,
        PREVIOUS_DAY,
        CURRENT_WEEK,
        PREVIOUS_WEEK,
        CURRENT_MONTH,
        PREVIOUS_MONTH,
    }

    /**
     * Default for new tiles: SIMPLE display over CURRENT_MONTH.
     */
    public ScenarioLastRunsInsightTileParams() {
        this(DisplayMode.SIMPLE, Range.CURRENT_MONTH);
    }

    /**
     * A null for either argument throws NullPointerException naming that argument.
     */
    public ScenarioLastRunsInsightTileParams(DisplayMode displayMode, Range range) {
        this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
        this.range = Objects.requireNonNull(range, "range");
    }
}
