/*
 * Tile settings for a saved model report; the no-argument constructor uses the "summary" display
 * mode and no advanced options.
 */
package com.daltetra.dip.dashboards.insights.model;

import com.daltetra.dip.dashboards.model.TileParams;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class SavedModelReportInsightTileParams implements TileParams {

	public final String displayMode;
	public final Map<String, Object> advancedOptions;

	public SavedModelReportInsightTileParams() {
		this("summary", new HashMap<>());
	}

	public SavedModelReportInsightTileParams(final String displayMode, final Map<String, Object> advancedOptions) {
		this.displayMode = Objects.requireNonNull(displayMode, "displayMode");
		// Copies the given map, so later changes to the caller's map do not reach this tile; the
		// copy itself remains mutable.
		this.advancedOptions = new HashMap<>(Objects.requireNonNull(advancedOptions, "advancedOptions"));
	}
}
