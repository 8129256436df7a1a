/*
 * Pairs a project id with a dataset id; of copies both arguments as given, without checks, and
 * toString renders them as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class DatasetReference {
	public String projectId;
	public String datasetId;

	public static DatasetReference of(String projectId, String datasetId) {
		DatasetReference datasetReference = new DatasetReference();
		datasetReference.projectId = projectId;
		datasetReference.datasetId = datasetId;
		return datasetReference;
	}

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
