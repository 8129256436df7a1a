/*
 * Immutable identifier of one saved model version that can be read from JSON. All four properties
 * are required when deserializing and are marked not blank for validation. It can be built from a
 * FullModelId and turned back into one.
 */
package com.daltetra.dip.offload;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

public final class ModelDetails {
    @NotBlank
    public final String projectKey;
    @NotBlank
    public final String smId;
    @NotBlank
    public final String smVersionId;
    @NotBlank
    public final String modelId;

    /**
     * Copies the saved-model project key, saved model id, version id and the id's own id, in that
     * order, into the four fields.
     */
    public ModelDetails(FullModelId version) {
        this(version.getSavedModelProjectKey(), version.getSavedModelID(), version.getSavedModelVersionID(), version.getId());
    }

    @JsonCreator
    ModelDetails(
            @JsonProperty(value = "projectKey", required = true) String projectKey,
            @JsonProperty(value = "smId", required = true) String smId,
            @JsonProperty(value = "smVersionId", required = true) String smVersionId,
            @JsonProperty(value = "modelId", required = true) String modelId
    ) {
        this.projectKey = projectKey;
        this.smId = smId;
        this.smVersionId = smVersionId;
        this.modelId = modelId;
    }

    /**
     * Rebuilds the id from project key, saved model and version only; modelId is not passed back
     * in.
     */
    FullModelId toFullModelId() {
        return new FullModelId(projectKey, smId, smVersionId);
    }
}
