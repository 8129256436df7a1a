/*
 * CSV load options; encoding starts as UTF-8, and the Boolean flags stay null until set, so Gson
 * omits them.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class LoadCsvFromCloudStorageOptions extends LoadFromCloudStorageOptions {
	public String nullMarker;
	/**
	 * The char fields hold the zero character unless assigned, and Gson still writes them.
	 */
	public char fieldDelimiter;
	public long skipLeadingRows;
	public String encoding = "UTF-8";
	public char quote;
	public Boolean allowQuotedNewlines;
	public Boolean allowJaggedRows;
	public Boolean autodetect;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
