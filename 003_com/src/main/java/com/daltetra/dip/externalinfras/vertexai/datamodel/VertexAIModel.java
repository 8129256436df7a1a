/*
 * Vertex AI model backed by a Google Cloud ModelName: getFullName returns the name's toString form
 * and getId returns only its model segment; config holds the model's settings.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.ModelName;

import org.jspecify.annotations.NonNull;

public class VertexAIModel implements VertexAINamedResource {
    public final @NonNull VertexAIModelConfig config;
    private final @NonNull ModelName name;

    public VertexAIModel(@NonNull ModelName name, @NonNull VertexAIModelConfig config) {
        this.name = name;
        this.config = config;
    }

    @Override
    public @NonNull String getFullName() {
        return name.toString();
    }

    @Override
    public @NonNull String getId() {
        return name.getModel();
    }

}
