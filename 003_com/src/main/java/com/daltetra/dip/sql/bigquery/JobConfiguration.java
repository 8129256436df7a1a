/*
 * Groups load, query and extract settings with a dry-run flag, which, being primitive, defaults to
 * false.
 */
package com.daltetra.dip.sql.bigquery;

import com.google.gson.Gson;

public class JobConfiguration {
	public JobLoadConfiguration load;
	public JobQueryConfiguration query;
	public JobExtractConfiguration extract;
	public boolean dryRun;

	@Override
	public String toString() {
		return new Gson().toJson(this);
	}
}
