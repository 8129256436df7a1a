/*
 * Wraps the list of rows sent in one insert-all request.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class InsertAllRequest {
	public List<InsertAllRequestRow> rows;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
