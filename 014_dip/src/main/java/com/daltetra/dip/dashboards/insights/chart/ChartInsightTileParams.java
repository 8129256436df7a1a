/*
 * Holds the per-tile display options of a chart insight: which axes, titles, legend, brush,
 * breadcrumb and tooltips appear, where the legend goes, animation autoplay, drill-down and the
 * choice of theme. Instances are made through the nested Builder, whose field initializers are the
 * defaults. The constructor copies each builder field, and toBuilder copies them back so a changed
 * copy can be made from an existing value.
 */
package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

import javax.annotation.Nullable;

public final class ChartInsightTileParams implements TileParams {
    /**
     * Whether to show the x axis or not
     */
    public final boolean showXAxis;
    /**
     * Whether to show the x axis title or not
     */
    public final boolean showXAxisTitle;
    /**
     * Whether to show the y axis or not
     */
    public final boolean showYAxis;
    /**
     * Whether to show the y axis title or not
     */
    public final boolean showYAxisTitle;
    /**
     * Whether to show the legend or not
     */
    public final boolean showLegend;
    /**
     * Whether to show the brush or not
     */
    public final boolean showBrush;
    /**
     * Whether to show the breadcrumb or not
     */
    public final boolean showBreadcrumb;
    /**
     * Whether to inherit the legend placement of the chart or not
     */
    public final boolean inheritLegendPlacement;
    /**
     * Placement of the legend
     */
    public final String legendPlacement;
    /**
     * Whether to show the tooltips or not
     */
    public final boolean showTooltips;
    /**
     * Whether to auto-play the animation or not
     */
    public final boolean autoPlayAnimation;

    /**
     * Disable hierarchy drill-down capability.
     */
    public boolean disableHierarchyDrillDown;

    /**
     * Boolean indicating whether to use the insight theme instead of the one assigned to the chart
     */
    public final boolean useInsightTheme;

    /**
     * Delegates to a fresh Builder, so an instance created through the no-argument constructor
     * carries exactly the builder defaults, for example showLegend false and legendPlacement
     * "OUTER_RIGHT".
     */
    private ChartInsightTileParams() {
        this(new Builder());
    }

    /**
     * Copies all thirteen builder fields, so a new option must be added here, in toBuilder and in
     * Builder together, or it will be lost when copying. legendPlacement is checked for null here
     * even though the builder's setter already replaces null with the default.
     */
    private ChartInsightTileParams(Builder builder) {
        this.showXAxis = builder.showXAxis;
        this.showXAxisTitle = builder.showXAxisTitle;
        this.showYAxis = builder.showYAxis;
        this.showYAxisTitle = builder.showYAxisTitle;
        this.showLegend = builder.showLegend;
        this.showBrush = builder.showBrush;
        this.showBreadcrumb = builder.showBreadcrumb;
        this.inheritLegendPlacement = builder.inheritLegendPlacement;
        this.legendPlacement = Objects.requireNonNull(builder.legendPlacement, "legendPlacement");
        this.showTooltips = builder.showTooltips;
        this.autoPlayAnimation = builder.autoPlayAnimation;
        this.disableHierarchyDrillDown = builder.disableHierarchyDrillDown;
        this.useInsightTheme = builder.useInsightTheme;
    }

    /**
     * Copies every field into a new Builder, so params.toBuilder().showLegend(true).build() gives
     * a new instance that differs only in showLegend. The original instance is not modified.
     */
    public Builder toBuilder() {
        return new Builder()
            .showXAxis(this.showXAxis)
            .showXAxisTitle(this.showXAxisTitle)
            .showYAxis(this.showYAxis)
            .showYAxisTitle(this.showYAxisTitle)
            .showLegend(this.showLegend)
            .showBrush(this.showBrush)
            .showBreadcrumb(this.showBreadcrumb)
            .inheritLegendPlacement(this.inheritLegendPlacement)
            .legendPlacement(this.legendPlacement)
            .showTooltips(this.showTooltips)
            .autoPlayAnimation(this.autoPlayAnimation)
            .disableHierarchyDrillDown(this.disableHierarchyDrillDown)
            .useInsightTheme(this.useInsightTheme);
    }

    /**
     * A mutable, chained builder: each setter assigns one field and returns the same Builder.
     * build may be called more than once, and each call produces a new ChartInsightTileParams from
     * the current values.
     */
    public static final class Builder {
        /**
         * Used both as the initial placement and as the replacement when legendPlacement(null) is
         * called.
         */
        private static final String DEFAULT_LEGEND_PLACEMENT = "OUTER_RIGHT";

        /**
         * These initializers are the defaults: axes, axis titles, breadcrumb, tooltips and
         * autoplay are on, while legend and brush are off. The legend placement is inherited,
         * drill-down is left enabled, and the chart's own theme is used instead of the insight
         * theme.
         */
        private boolean showXAxis = true;
        private boolean showXAxisTitle = true;
        private boolean showYAxis = true;
        private boolean showYAxisTitle = true;
        private boolean showLegend = false;
        private boolean showBrush = false;
        private boolean showBreadcrumb = true;
        private boolean inheritLegendPlacement = true;
        private String legendPlacement = DEFAULT_LEGEND_PLACEMENT;
        private boolean showTooltips = true;
        private boolean autoPlayAnimation = true;
        public boolean disableHierarchyDrillDown = false;
        private boolean useInsightTheme = false;

        public Builder showXAxis(boolean showXAxis) {
            this.showXAxis = showXAxis;
            return this;
        }

        public Builder showXAxisTitle(boolean showXAxisTitle) {
            this.showXAxisTitle = showXAxisTitle;
            return this;
        }

        public Builder showYAxis(boolean showYAxis) {
            this.showYAxis = showYAxis;
            return this;
        }

        public Builder showYAxisTitle(boolean showYAxisTitle) {
            this.showYAxisTitle = showYAxisTitle;
            return this;
        }

        public Builder showLegend(boolean showLegend) {
            this.showLegend = showLegend;
            return this;
        }

        public Builder showBrush(boolean showBrush) {
            this.showBrush = showBrush;
            return this;
        }

        public Builder showBreadcrumb(boolean showBreadcrumb) {
            this.showBreadcrumb = showBreadcrumb;
            return this;
        }

        public Builder inheritLegendPlacement(boolean inheritLegendPlacement) {
            this.inheritLegendPlacement = inheritLegendPlacement;
            return this;
        }

        /**
         * Null is mapped to "OUTER_RIGHT", so legendPlacement(null) resets the default and the
         * builder's value is never null; any other string is stored unchecked.
         */
        public Builder legendPlacement(@Nullable String legendPlacement) {
            this.legendPlacement = Objects.requireNonNullElse(legendPlacement, DEFAULT_LEGEND_PLACEMENT);
            return this;
        }

        public Builder showTooltips(boolean showTooltips) {
            this.showTooltips = showTooltips;
            return this;
        }

        public Builder autoPlayAnimation(boolean autoPlayAnimation) {
            this.autoPlayAnimation = autoPlayAnimation;
            return this;
        }

        public Builder disableHierarchyDrillDown(boolean disableHierarchyDrillDown) {
            this.disableHierarchyDrillDown = disableHierarchyDrillDown;
            return this;
        }

        public Builder useInsightTheme(boolean useInsightTheme) {
            this.useInsightTheme = useInsightTheme;
            return this;
        }

        /**
         * Each call takes a snapshot of the builder's current values, so later setter calls on the
         * same builder do not affect instances already built.
         */
        public ChartInsightTileParams build() {
            return new ChartInsightTileParams(this);
        }
    }
}
