package com.daltetra.dip.externalinfras.snowpark.datamodel;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Contains the information we need about a Snowflake endpoint to deploy DSS capabilities onto it
 */
public class SnowparkDeployedEndpoint {
    public final @NonNull String name;
    @Nullable
    public final String ingressUrl; // for public endpoint, the 1st usable URL for the client
    public final int port; // for private endpoint, the port to use to communicate with the endpoint within the service

    /**
     * Which field matters depends on the endpoint kind. ingressUrl may be null, so callers needing
     * a public URL must check it.
     */
    public SnowparkDeployedEndpoint(@NonNull String name, @Nullable String ingressUrl, int port) {
        this.name = name;
        this.ingressUrl = ingressUrl;
        this.port = port;
    }

}
