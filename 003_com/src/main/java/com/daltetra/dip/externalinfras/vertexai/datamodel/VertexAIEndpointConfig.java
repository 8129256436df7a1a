/*
 * Endpoint settings: a non-null tag map and an optional network full name; the map reference is
 * stored as given, not copied.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIEndpointConfig {
    public final @NonNull Map<String, String> tags;
    public final @Nullable String networkFullName;

    public VertexAIEndpointConfig(@NonNull Map<String, String> tags, @Nullable String networkFullName) {
        this.tags = tags;
        this.networkFullName = networkFullName;
    }
}
