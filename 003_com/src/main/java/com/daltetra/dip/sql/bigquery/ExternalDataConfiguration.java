/*
 * Configures data read from source URIs; its primitive fields default to 0 or false and, unlike
 * null references, always appear in the JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class ExternalDataConfiguration {
	public List<String> sourceUris;
	public Schema schema;
	public String sourceFormat;
	public long maxBadRecords;
	public boolean autodetect;
	public boolean ignoreUnknownValues;
	public String compression;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
