/*
 * Adds no fields to its parent load options; toString prints the inherited fields as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class LoadAvroFromCloudStorageOptions extends LoadFromCloudStorageOptions {
	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
