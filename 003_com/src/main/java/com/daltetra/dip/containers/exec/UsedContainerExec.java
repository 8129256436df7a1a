/*
 * Identifies a container execution config by its name, container type and workload type. equals
 * and hashCode use all three fields, so two instances built from configs that share these values
 * count as the same entry in sets and maps.
 */
package com.daltetra.dip.containers.exec;

import java.util.Objects;

public class UsedContainerExec {
    
    public final String name;
    public final ContainerExecRuntimeConfig.Container type;
    public final WorkloadType workloadType;

    public UsedContainerExec(String name, ContainerExecRuntimeConfig.Container type, WorkloadType workloadType) {
        this.name = name;
        this.type = type;
        this.workloadType = workloadType;
    }

    public UsedContainerExec(ContainerExecRuntimeConfig config) {
        this(config.name, config.type, config.workloadType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UsedContainerExec that)) return false;
        return Objects.equals(name, that.name) && type == that.type && workloadType == that.workloadType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, workloadType);
    }

    @Override
    public String toString() {
        return "UsedContainerExec{" +
            "name='" + name + '\'' +
            ", type=" + type +
            ", workloadType=" + workloadType +
            '}';
    }
}
