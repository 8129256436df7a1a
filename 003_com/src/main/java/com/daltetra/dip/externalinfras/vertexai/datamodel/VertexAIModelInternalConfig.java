/*
 * Immutable trio of health-check route, port number and prediction route, carried by
 * VertexAICreateModelRequest next to the model config.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import org.jspecify.annotations.NonNull;

public class VertexAIModelInternalConfig {

    public final @NonNull String healthRoute;
    public final int port;
    public final @NonNull String predictRoute;

    public VertexAIModelInternalConfig(@NonNull String healthRoute, int port, @NonNull String predictRoute) {
        this.healthRoute = healthRoute;
        this.port = port;
        this.predictRoute = predictRoute;
    }
}
