/*
 * Holds one version of a registered model: its timestamps, run id, source, user, version string
 * and registration status.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.annotations.SerializedName;

@UIModel
public class DatabricksRegisteredModelVersion {
	@SerializedName("creation_timestamp")
	public long creationTimestamp;
	@SerializedName("last_updated_timestamp")
	public long lastUpdatedTimestamp;
	public String description;
	public String name;
	@SerializedName("run_id")
	public String runId;
	public String source;
	public Status status;
	@SerializedName("user_id")
	public String userId;
	/**
	 * Kept as a string, exactly as the JSON gives it.
	 */
	public String version;

    /**
     * Gson maps the JSON string to these constants by name. A value that matches none of them
     * leaves the field null.
     */
    public enum Status {
		PENDING_REGISTRATION,
		FAILED_REGISTRATION,
		READY
	}
}
