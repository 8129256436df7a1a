/*
 * Holds a registered model's name, description and timestamps as read from JSON.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.SerializedName;

@UIModel
public class DatabricksRegisteredModel {
	/**
	 * Primitive long, so a missing value reads as 0.
	 */
	@SerializedName("creation_timestamp")
	public long creationTimestamp;
	@SerializedName("last_updated_timestamp")
	public long lastUpdatedTimestamp;
	public String description;
	public String name;
}
