/*
 * Holds a configuration that is still being applied, adding the time the update started.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksServingEndpointDetailedPendingConfig extends DatabricksServingEndpointDetailedConfig {

    @SerializedName("start_time")
    public long startTime;

}
