/*
 * ORC variant of the cloud storage load options; adds no fields and prints as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class LoadORCFromCloudStorageOptions extends LoadFromCloudStorageOptions {
	
	public LoadORCFromCloudStorageOptions() {
		super();
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
