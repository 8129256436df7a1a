/*
 * One page of datasets, with an etag and the next-page token.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class ListDatasetsResult {
	public String etag;
	public String nextPageToken;
	public List<DatasetResource> datasets;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
