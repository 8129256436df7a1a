/*
 * Model settings: non-null tags and environment variables as SimpleKeyValue pairs, plus an image
 * URI that may be null; all three references are stored as passed in.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIModelConfig {
    public final @NonNull Map<String, String> tags;
    public final @NonNull List<SimpleKeyValue> environmentVariables;
    public final @Nullable String imageUri;

    public VertexAIModelConfig(@NonNull Map<String, String> tags, @NonNull List<SimpleKeyValue> environmentVariables, @Nullable String imageUri) {
        this.tags = tags;
        this.environmentVariables = environmentVariables;
        this.imageUri = imageUri;
    }
}
