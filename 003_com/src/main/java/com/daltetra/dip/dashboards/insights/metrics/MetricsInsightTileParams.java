package com.daltetra.dip.dashboards.insights.metrics;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.Objects;

public final class MetricsInsightTileParams implements TileParams {

	public enum DisplayMode {
		/**
		 * The last available value of the metric
		 */
		LAST_VALUE,
		/**
		 * All the values of the metric
		 */
		HISTORY
	}

	public final DisplayMode displayMode;

	public MetricsInsightTileParams() {
		this(DisplayMode.LAST_VALUE);
	}

	/**
	 * displayMode is never null. The no-argument form uses LAST_VALUE, and null throws
	 * NullPointerException.
	 */
	public MetricsInsightTileParams(final DisplayMode displayMode) {
		this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
	}
}
