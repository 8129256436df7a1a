/*
 * Base for drift settings that choose an embedding model by an id, which may be null.
 */
package com.daltetra.dip.mec.drift;

import org.jspecify.annotations.Nullable;

abstract class EmbeddingDriftParams {
    public @Nullable String embeddingModelId;
}
