/*
 * Carries a kind string and the per-row insert errors; a null list is omitted from the JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class InsertAllResponse {
	public String kind;
	public List<InsertAllReponseError> insertErrors;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
