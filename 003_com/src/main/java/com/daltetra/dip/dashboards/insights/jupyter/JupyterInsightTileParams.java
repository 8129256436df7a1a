/*
 * Immutable tile setting for a notebook insight; the no-argument constructor sets showCode to
 * false.
 */
package com.daltetra.dip.dashboards.insights.jupyter;

import com.daltetra.dip.dashboards.model.TileParams;

public final class JupyterInsightTileParams implements TileParams {

	public final boolean showCode;

	public JupyterInsightTileParams() {
		this(false);
	}

	public JupyterInsightTileParams(final boolean showCode) {
		this.showCode = showCode;
	}
}
