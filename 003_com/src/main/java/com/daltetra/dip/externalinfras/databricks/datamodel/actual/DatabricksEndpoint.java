/*
 * Pairs an endpoint name with its configuration; the constructor stores both references exactly as
 * passed.
 */
package com.daltetra.dip.externalinfras.databricks.datamodel.actual;

import org.jspecify.annotations.NonNull;

/**
 * A Databricks serving endpoint with its configuration
 */
public class DatabricksEndpoint {

    public @NonNull String name;
    public @NonNull DatabricksEndpointConfig config;


    public DatabricksEndpoint(@NonNull String name, @NonNull DatabricksEndpointConfig config) {
        this.name = name;
        this.config = config;
    }

}
