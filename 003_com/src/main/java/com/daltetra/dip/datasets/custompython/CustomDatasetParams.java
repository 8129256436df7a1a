/*
 * Parameters for a custom dataset: a JSON config object, preview and explicit-partition settings,
 * and a flag for treating an empty dataset as not ready.
 */
package com.daltetra.dip.datasets.custompython;

import com.daltetra.dip.datasets.DatasetHandler;
import com.google.gson.JsonObject;

public class CustomDatasetParams implements DatasetHandler.DatasetParams {
    private static final long serialVersionUID = 1L;
	/**
	 * Starts as an empty object rather than null.
	 */
	public JsonObject customConfig = new JsonObject();
	public boolean notReadyIfEmpty;
	
	public String previewPartition;
	public boolean previewAllPartitions;

	public String explicitPartitionsList;

	@Override
	public String getConnection() {
		// These parameters name no connection, so this always returns null.
		return null;
	}

	@Override
	public boolean isNotReadyIfEmpty() {
		return notReadyIfEmpty;
	}
}
