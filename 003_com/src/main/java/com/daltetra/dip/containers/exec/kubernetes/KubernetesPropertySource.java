/*
 * Supplies raw settings by key, from which the container and pod security-context builders read
 * everything they emit; implementations only provide getProperty.
 */
package com.daltetra.dip.containers.exec.kubernetes;

import org.jspecify.annotations.Nullable;

public interface KubernetesPropertySource {
    @Nullable String getProperty(String key);

    /**
     * A null value or anything other than "true" in any case yields false.
     */
    default boolean isReadOnlyRootFilesystem() {
        return Boolean.parseBoolean(getProperty("readOnlyRootFilesystem"));
    }

    default KubernetesContainerSecurityContext getKubernetesContainerSecurityContext() {
        return new KubernetesContainerSecurityContext(this);
    }

    default KubernetesPodSecurityContext getKubernetesPodSecurityContext() {
        return new KubernetesPodSecurityContext(this);
    }
}
