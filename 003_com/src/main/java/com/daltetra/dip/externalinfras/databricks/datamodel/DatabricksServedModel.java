/*
 * Holds a served model from the legacy served_models list, extending the head with workload size,
 * scaling, environment variables, instance profile, deployment state, creator and creation time.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class DatabricksServedModel extends DatabricksServedModelHead {
    @SerializedName("workload_size")
    public String workloadSize;

    @SerializedName("scale_to_zero_enabled")
    public boolean scaleToZeroEnabled;

    @SerializedName("environment_vars")
    public Map<String, String> environmentVars;

    /**
     * Mapped from the "instance_profile_arn" key and kept as a raw string.
     */
    @SerializedName("instance_profile_arn")
    public String instanceProfileARN;

    public DatabricksServedModelState state;

    public String creator;

    /**
     * Primitive long, so a missing value reads as 0.
     */
    @SerializedName("creation_timestamp")
    public long creationTimestamp;
}
