/*
 * Wraps the machine config of a deployed model; its only field is set once in the constructor.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import org.jspecify.annotations.NonNull;

public class VertexAIDeployedModelConfig {
    public final @NonNull VertexAIMachineConfig machineConfig;

    public VertexAIDeployedModelConfig(@NonNull VertexAIMachineConfig machineConfig) {
        this.machineConfig = machineConfig;
    }
}
