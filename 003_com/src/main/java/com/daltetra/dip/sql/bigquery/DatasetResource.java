/*
 * Describes an existing dataset; its number fields are boxed Longs, so missing values stay null
 * and Gson omits them from toString.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class DatasetResource {
	public String etag;
	public String id;
	public String selfLink;
	public DatasetReference datasetReference;
	public String friendlyName;
	public String description;
	public Long defaultTableExpirationMs;
	public Long creationTime;
	public Long lastModifiedTime;
	public String location;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
