/*
 * Immutable tile display settings for folder content; the no-argument constructor gives minimal
 * false and showLegend true.
 */
package com.daltetra.dip.dashboards.insights.folder;

import com.daltetra.dip.dashboards.model.TileParams;

public final class FolderContentInsightTileParams implements TileParams {

	public final boolean minimal;
	public final boolean showLegend;

	public FolderContentInsightTileParams() {
		this(false, true);
	}

	public FolderContentInsightTileParams(final boolean minimal, final boolean showLegend) {
		this.minimal = minimal;
		this.showLegend = showLegend;
	}
}
