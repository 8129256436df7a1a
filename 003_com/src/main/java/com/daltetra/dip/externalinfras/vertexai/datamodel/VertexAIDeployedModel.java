/*
 * Immutable deployed model: a non-null id readable only through getId, plus a public config
 * holding its machine settings.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import org.jspecify.annotations.NonNull;

public class VertexAIDeployedModel {
    public final @NonNull VertexAIDeployedModelConfig config;
    private final @NonNull String id;

    public VertexAIDeployedModel(@NonNull String id, @NonNull VertexAIDeployedModelConfig config) {
        this.id = id;
        this.config = config;
    }

    public @NonNull String getId() {
        return id;
    }
}
