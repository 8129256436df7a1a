/*
 * Vertex AI endpoint backed by a Google Cloud EndpointName: getFullName returns the name's
 * toString form, the full resource name, and getId returns only its endpoint segment, next to the
 * endpoint's config.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.EndpointName;

import org.jspecify.annotations.NonNull;

public class VertexAIEndpoint implements VertexAINamedResource {
    public final @NonNull VertexAIEndpointConfig config;
    private final @NonNull EndpointName name;

    public VertexAIEndpoint(@NonNull EndpointName name, @NonNull VertexAIEndpointConfig config) {
        this.name = name;
        this.config = config;
    }

    @Override
    public @NonNull String getFullName() {
        return name.toString();
    }

    @Override
    public @NonNull String getId() {
        return name.getEndpoint();
    }

}
