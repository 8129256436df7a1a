/*
 * Pairs the id for a new Vertex AI endpoint with its endpoint config, both fixed at construction.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

public class VertexAICreateEndpointRequest {
    public final String endpointId;
    public final VertexAIEndpointConfig config;

    public VertexAICreateEndpointRequest(String endpointId, VertexAIEndpointConfig config) {
        this.endpointId = endpointId;
        this.config = config;
    }
}
