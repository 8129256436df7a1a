/*
 * Holds display options for a chart tile on a dashboard: axis, title, legend, brush, breadcrumb,
 * tooltip, animation, drill-down and theme flags, plus a legend placement string. Instances are
 * made only through Builder, which supplies a default for every option. toBuilder copies every
 * value back into a Builder, so a caller can change one option and build a new instance.
 * legendPlacement is checked for null both in the Builder setter and in the constructor.
 */
package com.daltetra.dip.dashboards.insights.chart;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

public final class ChartInsightTileParams implements TileParams {

	public final boolean showXAxis;
	public final boolean showXAxisTitle;
	public final boolean showYAxis;
	public final boolean showYAxisTitle;
	public final boolean showLegend;
	public final boolean showBrush;
	public final boolean showBreadcrumb;
	public final boolean inheritLegendPlacement;
	public final String legendPlacement;
	public final boolean showTooltips;
	public final boolean autoPlayAnimation;
	public boolean disableHierarchyDrillDown;
	public final boolean useInsightTheme;


	/**
	 * Delegates to a fresh Builder, so an instance made this way carries every Builder default,
	 * for example legendPlacement "OUTER_RIGHT".
	 */
	private ChartInsightTileParams(){
		this(new Builder());
	}

	/**
	 * Copies each Builder value one to one. The null check on legendPlacement is a second guard,
	 * since the Builder setter already rejects null.
	 */
	private ChartInsightTileParams(Builder builder){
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
	 * Carries over all thirteen options, so toBuilder().showLegend(true).build() differs from the
	 * original only in showLegend.
	 */
	public Builder toBuilder(){
		return new Builder()
		.showXAxis(showXAxis)
		.showXAxisTitle(showXAxisTitle)
		.showYAxis(showYAxis)
		.showYAxisTitle(showYAxisTitle)
		.showLegend(showLegend)
		.showBrush(showBrush)
		.showBreadcrumb(showBreadcrumb)
		.inheritLegendPlacement(inheritLegendPlacement)
		.legendPlacement(legendPlacement)
		.showTooltips(showTooltips)
		.autoPlayAnimation(autoPlayAnimation)
		.disableHierarchyDrillDown(disableHierarchyDrillDown)
		.useInsightTheme(useInsightTheme);
	}

	/**
	 * Defaults are: axes and axis titles, breadcrumb, tooltips and animation on; legend, brush,
	 * disabled drill-down and insight theme off; legend placement inherited, with "OUTER_RIGHT" as
	 * the stored value. Each setter returns the same Builder so calls can be chained.
	 */
	public static final class Builder {
		private boolean showXAxis = true;
		private boolean showXAxisTitle = true;
		private boolean showYAxis = true;
		private boolean showYAxisTitle = true;
		private boolean showLegend = false;
		private boolean showBrush = false;
		private boolean showBreadcrumb = true;
		private boolean inheritLegendPlacement = true;
		private String legendPlacement = "OUTER_RIGHT";
		private boolean showTooltips = true;
		private boolean autoPlayAnimation = true;
		public boolean disableHierarchyDrillDown = false;
		private boolean useInsightTheme =false;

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

		public Builder showBreadcrumb (boolean showBreadcrumb) {
			this.showBreadcrumb = showBreadcrumb;
			return this;
		}

		public Builder inheritLegendPlacement(boolean inheritLegendPlacement) {
			this.inheritLegendPlacement = inheritLegendPlacement;
			return this;
		}

		/**
		 * Null is rejected here with the message "legendPlacement", so the error appears at the
		 * setter call rather than at build.
		 */
		public Builder legendPlacement(String legendPlacement) {
			this.legendPlacement = Objects.requireNonNull(legendPlacement, "legendPlacement");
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

		public Builder useInsightTheme(boolean useInsightTheme){
			this.useInsightTheme = useInsightTheme;
			return this;
		}

		/**
		 * Every call makes a new instance from the current values, so one Builder can produce
		 * several params objects.
		 */
		public ChartInsightTileParams build(){
			return new ChartInsightTileParams(this);
		}
	}

}
