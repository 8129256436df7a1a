/*
 * Maps one traffic route onto snake_case JSON keys: the served model's name and its traffic
 * percentage, which stays 0 when never set.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

public class DatabricksServingEndpointTrafficRoute {

    @SerializedName("served_model_name")
    public String servedModelName;

    @SerializedName("traffic_percentage")
    public long trafficPercentage;

}
