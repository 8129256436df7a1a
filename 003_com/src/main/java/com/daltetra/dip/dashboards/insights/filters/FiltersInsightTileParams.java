/*
 * Immutable tile settings for a filters insight, produced through the nested Builder, which starts
 * from an empty filter list and the LINO engine.
 */
package com.daltetra.dip.dashboards.insights.filters;

import com.daltetra.dip.dashboards.model.TileParams;
import com.daltetra.dip.pivot.frontend.model.ChartFilter;
import com.daltetra.dip.shaker.model.SerializedShakerScript;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public final class FiltersInsightTileParams implements TileParams {
	@Nullable
	public final List<ChartFilter> filters;
	public final SerializedShakerScript.ChartsEngine engineType;

	@Nullable
	public final SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;

	/**
	 * The no-argument constructor yields the builder defaults; being private, it can be reached
	 * from outside only by reflection.
	 */
	private FiltersInsightTileParams() {
		this(new Builder());
	}

	private FiltersInsightTileParams(final Builder builder) {
		this.filters = builder.filters;
		// A null engine type fails here with a NullPointerException naming "engineType", while
		// filters and refreshableSelection may stay null.
		this.engineType = Objects.requireNonNull(builder.engineType, "engineType");
		this.refreshableSelection = builder.refreshableSelection;
	}

	public static final class Builder {

		@Nullable
		private List<ChartFilter> filters = List.of();
		private SerializedShakerScript.ChartsEngine engineType = SerializedShakerScript.ChartsEngine.LINO;
		@Nullable
		private SerializedShakerScript.RefreshableStreamableSelection refreshableSelection;

		/**
		 * Accepts null, which replaces the empty-list default, so readers of filters must handle
		 * null as well as an empty list.
		 */
		public Builder filters(@Nullable final List<ChartFilter> filters) {
			this.filters = filters;
			return this;
		}

		public Builder engineType(final SerializedShakerScript.ChartsEngine engineType) {
			this.engineType = Objects.requireNonNull(engineType, "engineType");
			return this;
		}

		public Builder refreshableSelection(@Nullable final SerializedShakerScript.RefreshableStreamableSelection refreshableSelection) {
			this.refreshableSelection = refreshableSelection;
			return this;
		}

		public FiltersInsightTileParams build() {
			return new FiltersInsightTileParams(this);
		}
	}

}
