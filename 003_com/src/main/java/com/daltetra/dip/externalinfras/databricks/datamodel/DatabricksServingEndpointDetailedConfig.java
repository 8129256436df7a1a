/*
 * Holds an endpoint's full configuration: detailed served models and entities, the traffic
 * configuration and a version number. It is used both for the current configuration and, through a
 * subclass, for a pending one.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;

public class DatabricksServingEndpointDetailedConfig {

    @SerializedName("served_models")
    public @NonNull List<DatabricksServedModel> servedModels = new ArrayList<>();

    @SerializedName("served_entities")
    public List<DatabricksServedEntity> servedEntities = new ArrayList<>();

    @SerializedName("traffic_config")
    public DatabricksServingEndpointTrafficConfig trafficConfig;

    /**
     * Primitive long, so a missing version reads as 0.
     */
    @SerializedName("config_version")
    public long configVersion;
}
