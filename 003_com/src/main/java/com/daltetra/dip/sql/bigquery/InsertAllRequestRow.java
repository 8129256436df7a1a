package com.daltetra.dip.sql.bigquery;

import java.util.Map;

/**
 * One row of an insertAll request: the REST API takes each row's values, by column name, under
 * "json".
 */
public class InsertAllRequestRow {
	public Map<String, String> json;

	public InsertAllRequestRow(Map<String, String> json) {
		this.json = json;
	}
}
