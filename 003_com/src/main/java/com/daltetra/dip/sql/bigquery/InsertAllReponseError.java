/*
 * Pairs a row index with its inner errors; the package-private list is still serialized by Gson.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

import java.util.List;

public class InsertAllReponseError {
	public long index;
	List<InsertAllReponseInnerError> errors;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
