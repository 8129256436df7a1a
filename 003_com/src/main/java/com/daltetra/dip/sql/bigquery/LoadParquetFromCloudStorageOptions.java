/*
 * Parquet variant of the cloud storage load options; adds no fields and prints itself as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class LoadParquetFromCloudStorageOptions extends LoadFromCloudStorageOptions {
	
	public LoadParquetFromCloudStorageOptions() {
		super();
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}

}
