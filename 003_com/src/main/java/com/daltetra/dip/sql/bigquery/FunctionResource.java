/*
 * Holds a resource URI and inline code strings for a function, shown as JSON.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class FunctionResource {
	public String resourceUri;
	public String inlineCode;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
