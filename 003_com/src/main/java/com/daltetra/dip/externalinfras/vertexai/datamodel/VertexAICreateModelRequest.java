/*
 * Bundles what creating a model needs: a display name, the model config with tags, environment
 * variables and image, and the internal config with health route, port and predict route.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

public class VertexAICreateModelRequest {

    public final String modelDisplayName;
    public final VertexAIModelConfig config;
    public final VertexAIModelInternalConfig internalConfig;

    public VertexAICreateModelRequest(String modelDisplayName, VertexAIModelConfig config, VertexAIModelInternalConfig internalConfig) {
        this.modelDisplayName = modelDisplayName;
        this.config = config;
        this.internalConfig = internalConfig;
    }

}
