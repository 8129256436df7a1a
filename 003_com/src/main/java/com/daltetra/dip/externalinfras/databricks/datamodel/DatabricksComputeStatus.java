/*
 * Holds an app's compute state and message, plus its count of active instances.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksComputeStatus {
    /**
     * Boxed Integer, so it is null when the count is absent.
     */
    @SerializedName("active_instances")
    public Integer activeInstances;
    public String message;
    public String state;
}
