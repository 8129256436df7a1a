/*
 * Extract settings: a source table, destination URIs and format strings; printHeader is a boxed
 * Boolean, so leaving it null omits it from JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class JobExtractConfiguration {
	public TableReference sourceTable;
	public List<String> destinationUris;
	public Boolean printHeader;
	public String fieldDelimiter;
	public String destinationFormat;
	public String compression;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
