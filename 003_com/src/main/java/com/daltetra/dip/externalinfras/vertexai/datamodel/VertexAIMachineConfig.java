/*
 * Mutable machine settings whose defaults are one e2-standard-4 replica and no accelerators. The
 * accelerator type is private and read through getAcceleratorType, which turns null into
 * ACCELERATOR_TYPE_UNSPECIFIED, while equals and hashCode compare all five fields by value.
 */
package com.daltetra.dip.externalinfras.vertexai.datamodel;

import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.AcceleratorType;

import java.util.Objects;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAIMachineConfig {
    public String machineType = "e2-standard-4";
    /**
     * The replica counts are boxed, so either can be null; equals and hashCode go through Objects,
     * which accepts null.
     */
    public Integer minReplicaCount = 1;
    public Integer maxReplicaCount = 1;
    /**
     * equals, hashCode and toString use this raw field, so a null type and an explicit
     * ACCELERATOR_TYPE_UNSPECIFIED compare unequal even though getAcceleratorType returns the same
     * value for both.
     */
    private @Nullable AcceleratorType acceleratorType;
    public int acceleratorCount = 0;

    public @NonNull AcceleratorType getAcceleratorType() {
        if (acceleratorType == null) {
            return AcceleratorType.ACCELERATOR_TYPE_UNSPECIFIED;
        }
        return acceleratorType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        VertexAIMachineConfig that = (VertexAIMachineConfig) o;
        return Objects.equals(machineType, that.machineType)
            && Objects.equals(minReplicaCount, that.minReplicaCount)
            && Objects.equals(maxReplicaCount, that.maxReplicaCount)
            && Objects.equals(acceleratorType, that.acceleratorType)
            && Objects.equals(acceleratorCount, that.acceleratorCount);
    }

    @Override
    public int hashCode() {
        return Objects.hash(machineType, minReplicaCount, maxReplicaCount, acceleratorType, acceleratorCount);
    }

    @Override
    public String toString() {
        return "VertexAIMachineConfig{" +
            "machineType='" + machineType + '\'' +
            ", minReplicaCount=" + minReplicaCount +
            ", maxReplicaCount=" + maxReplicaCount +
            ", acceleratorType=" + acceleratorType +
            ", acceleratorCount=" + acceleratorCount +
            '}';
    }
}
