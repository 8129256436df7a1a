/*
 * Display settings for a project activity tile, created only through static factories. Each
 * factory fixes one display mode and fills the fields that mode doesn't take with the default
 * constants.
 */
package com.daltetra.dip.dashboards.insights.project;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

public final class ProjectActivityInsightTileParams implements TileParams {
    private static final String DEFAULT_SUMMARY_CHART = "commits";
    private static final String DEFAULT_TIME_SPAN = "year";
    private static final String DEFAULT_CONTRIBUTORS_CHART = "commits";

    /**
     * Selects which view the tile shows; each factory below sets exactly one of these.
     */
    public enum DisplayMode {HEATMAP, CONTRIBUTORS_LEADERBOARD, CONTRIBUTION_CHARTS, PUNCHCARD};
    public final DisplayMode displayMode;
    public final String summaryChart;
    public final String timeSpan;
    public final String contributorsChart;

    /**
     * Backs defaults(): contribution charts mode with "commits", "year" and "commits".
     */
    private ProjectActivityInsightTileParams() {
        this(DisplayMode.CONTRIBUTION_CHARTS, DEFAULT_SUMMARY_CHART, DEFAULT_TIME_SPAN, DEFAULT_CONTRIBUTORS_CHART);
    }

    /**
     * Private, so every instance comes from a factory. Any null argument throws
     * NullPointerException naming the field; for example, heatmap(null, "year") fails on
     * summaryChart.
     */
    private ProjectActivityInsightTileParams(DisplayMode displayMode, String summaryChart, String timeSpan, String contributorsChart) {
        this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
        this.summaryChart = Objects.requireNonNull(summaryChart, "summaryChart");
        this.timeSpan = Objects.requireNonNull(timeSpan, "timeSpan");
        this.contributorsChart = Objects.requireNonNull(contributorsChart, "contributorsChart");
    }

    public static ProjectActivityInsightTileParams defaults() {
        return new ProjectActivityInsightTileParams();
    }

    /**
     * Heatmap and leaderboard take the summary chart and time span; contributorsChart stays
     * "commits".
     */
    public static ProjectActivityInsightTileParams heatmap(String summaryChart, String timeSpan) {
        return new ProjectActivityInsightTileParams(DisplayMode.HEATMAP, summaryChart, timeSpan, DEFAULT_CONTRIBUTORS_CHART);
    }

    public static ProjectActivityInsightTileParams contributorsLeaderboard(String summaryChart, String timeSpan) {
        return new ProjectActivityInsightTileParams(DisplayMode.CONTRIBUTORS_LEADERBOARD, summaryChart, timeSpan, DEFAULT_CONTRIBUTORS_CHART);
    }

    /**
     * Only contributorsChart varies here; summary chart and time span keep "commits" and "year".
     */
    public static ProjectActivityInsightTileParams contributionCharts(String contributorsChart) {
        return new ProjectActivityInsightTileParams(DisplayMode.CONTRIBUTION_CHARTS, DEFAULT_SUMMARY_CHART, DEFAULT_TIME_SPAN, contributorsChart);
    }

    /**
     * Takes no arguments: all three chart and span fields keep their defaults.
     */
    public static ProjectActivityInsightTileParams punchcard() {
        return new ProjectActivityInsightTileParams(DisplayMode.PUNCHCARD, DEFAULT_SUMMARY_CHART, DEFAULT_TIME_SPAN, DEFAULT_CONTRIBUTORS_CHART);
    }
}
