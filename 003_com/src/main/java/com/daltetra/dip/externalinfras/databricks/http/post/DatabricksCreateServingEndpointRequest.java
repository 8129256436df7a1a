/*
 * Builds the body for creating a serving endpoint: a name, a Config wrapping exactly one served
 * entity, a route-optimized flag and optional tags. The fields are protected and are set through
 * the constructor, then read by Gson when the request is serialized.
 */
package com.daltetra.dip.externalinfras.databricks.http.post;

import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServedEntity;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointAutoCaptureConfig;
import com.daltetra.dip.externalinfras.databricks.datamodel.DatabricksServingEndpointTrafficConfig;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class DatabricksCreateServingEndpointRequest {

    protected @NonNull String name;
    protected @NonNull Config config;
    /**
     * The constructor never assigns this flag, so it stays false unless a subclass or same-package
     * code sets it.
     */
    @SerializedName("route_optimized")
    protected boolean routeOptimized;
    protected @Nullable List<SimpleKeyValue> tags;


    /**
     * Traffic and auto-capture settings start null and are left for callers to fill; the
     * constructor sets only the served entities.
     */
    public static class Config {

        @SerializedName("served_entities")
        public @NonNull List<DatabricksServedEntity> servedEntities;

        @SerializedName("traffic_config")
        public @Nullable DatabricksServingEndpointTrafficConfig trafficConfig;

        @SerializedName("auto_capture_config")
        public @Nullable DatabricksServingEndpointAutoCaptureConfig autoCaptureConfig;

        public Config(@NonNull DatabricksServedEntity servedEntity) {
            // List.of produces an immutable one-element list and throws NullPointerException for a
            // null entity.
            this.servedEntities = List.of(servedEntity);
        }

    }


    /**
     *
     * @param name The name of the serving endpoint
     * @param servedEntity The single entity served by the endpoint
     * @param tags The tags of the endpoint, may be null
     */
    public DatabricksCreateServingEndpointRequest(@NonNull String name, @NonNull DatabricksServedEntity servedEntity, @Nullable List<SimpleKeyValue> tags) {
        this.name = name;
        this.config = new Config(servedEntity);
        this.tags = tags;
    }

}
