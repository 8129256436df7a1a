/*
 * Common view of Vertex AI resources: a full name and a short id.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import org.jspecify.annotations.NonNull;

public interface VertexAINamedResource {
    @NonNull String getFullName();

    @NonNull String getId();
}
