/*
 * Carries a plugin filesystem dataset's settings as a JSON object, starting empty, on top of the
 * shared filesystem config.
 */
package com.daltetra.dip.datasets.fs.plugin;

import com.daltetra.dip.datasets.DatasetHandler;
import com.daltetra.dip.datasets.fs.AbstractFSDatasetHandler;
import com.google.gson.JsonObject;

public class CustomFSProviderDatasetParams extends AbstractFSDatasetHandler.AbstractFSConfig implements DatasetHandler.DatasetParams {
	private static final long serialVersionUID = 1L;
	/**
	 * Plugin's config for this filesystem dataset
	 **/
	public JsonObject config = new JsonObject();

	@Override
	public String getConnection() {
		// No connection is tied to these parameters.
		return null;
	}

	@Override
	public boolean isNotReadyIfEmpty() {
		// An empty dataset is still treated as ready.
		return false;
	}
}
