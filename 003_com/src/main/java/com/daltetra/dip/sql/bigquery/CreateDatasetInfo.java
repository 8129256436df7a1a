/*
 * Settings for a new dataset; location defaults to US, with EU offered as the other constant.
 */
package com.daltetra.dip.sql.bigquery;

public class CreateDatasetInfo {
	public static final String US = "US";
	public static final String EU = "EU";

	public String datasetId;
	public String friendlyName;
	public String description;
	public Long defaultTableExpirationMs;
	public String location = US;
}
