/*
 * Holds the settings for building images inside a Kubernetes cluster: builder image, base and
 * staging registries, namespace creation and labels, scheduling and security strings, extra
 * labels, resource limits and push targets. The copy constructor, reached through deepCopy, swaps
 * null nested objects and lists for fresh defaults and drops null list entries. It builds new
 * lists and calls each nested object's copy method. equals and hashCode cover every field, but
 * imagePullSecretName counts only while customBuilderImage is non-empty, so the two methods stay
 * consistent.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class DKUInClusterBuilderConfig {
    public String customBuilderImage;
    /**
     * Both registry configs start as non-null empty objects, so callers can set their fields
     * without a null check.
     */
    public ImagePushConfig baseImageRegistryConfig = new ImagePushConfig();
    public ImagePushConfig stagingRegistryConfig = new ImagePushConfig();
    public String clusterId;
    public String imagePullSecretName;
    public boolean createNamespace;
    public String kubernetesNamespace;
    public List<SimpleKeyValue> namespaceLabels = new ArrayList<>();
    public String nodeSelector;
    public String tolerations;
    public String affinity;
    public String deploymentTopologySpreadConstraints;
    public String securityContext;
    public List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    public ContainerExecUtils.K8SContainerLimits kubernetesResources = new ContainerExecUtils.K8SContainerLimits();
    /**
     * Field-initialised to an empty list; the copy constructor relies on this and appends to it
     * instead of assigning.
     */
    public Collection<ImagePushConfig> pushConfigs = new ArrayList<>();

    public DKUInClusterBuilderConfig() {}

    /**
     * Tolerates a partly filled source. For example, a null namespaceLabels becomes an empty
     * ArrayList, and a list [a, null, b] becomes [copy of a, copy of b].
     */
    protected DKUInClusterBuilderConfig(DKUInClusterBuilderConfig dkuInClusterBuilderConfig) {
        customBuilderImage = dkuInClusterBuilderConfig.customBuilderImage;
        baseImageRegistryConfig = Objects.requireNonNullElse(dkuInClusterBuilderConfig.baseImageRegistryConfig, new ImagePushConfig()).deepcopy();
        stagingRegistryConfig = Objects.requireNonNullElse(dkuInClusterBuilderConfig.stagingRegistryConfig, new ImagePushConfig()).deepcopy();
        clusterId = dkuInClusterBuilderConfig.clusterId;
        imagePullSecretName = dkuInClusterBuilderConfig.imagePullSecretName;
        createNamespace = dkuInClusterBuilderConfig.createNamespace;
        kubernetesNamespace = dkuInClusterBuilderConfig.kubernetesNamespace;
        namespaceLabels = Objects.requireNonNullElse(dkuInClusterBuilderConfig.namespaceLabels, List.<SimpleKeyValue>of()).stream().filter(Objects::nonNull).map(SimpleKeyValue::new).collect(Collectors.toCollection(ArrayList::new));
        nodeSelector = dkuInClusterBuilderConfig.nodeSelector;
        tolerations = dkuInClusterBuilderConfig.tolerations;
        affinity = dkuInClusterBuilderConfig.affinity;
        deploymentTopologySpreadConstraints = dkuInClusterBuilderConfig.deploymentTopologySpreadConstraints;
        securityContext = dkuInClusterBuilderConfig.securityContext;
        additionalLabels = Objects.requireNonNullElse(dkuInClusterBuilderConfig.additionalLabels, List.<SimpleKeyValue>of()).stream().filter(Objects::nonNull).map(SimpleKeyValue::new).collect(Collectors.toCollection(ArrayList::new));
        kubernetesResources = Objects.requireNonNullElse(dkuInClusterBuilderConfig.kubernetesResources, new ContainerExecUtils.K8SContainerLimits()).deepCopy();
        // A null source collection leaves this list empty; otherwise each non-null entry is added
        // as a deepcopy.
        pushConfigs.addAll(Objects.requireNonNullElse(dkuInClusterBuilderConfig.pushConfigs, List.<ImagePushConfig>of()).stream().filter(Objects::nonNull).map(ImagePushConfig::deepcopy).collect(Collectors.toCollection(ArrayList::new)));
    }

    public DKUInClusterBuilderConfig deepCopy() {
        return new DKUInClusterBuilderConfig(this);
    }

    @Override
    public int hashCode() {
        // Collected into a mutable list so the conditional element below can be appended before
        // hashing.
        ArrayList<Object> hashCodeArgs = new ArrayList<>(Arrays.asList(
                customBuilderImage,
                baseImageRegistryConfig,
                stagingRegistryConfig,
                clusterId,
                createNamespace,
                kubernetesNamespace,
                namespaceLabels,
                nodeSelector,
                tolerations,
                affinity,
                deploymentTopologySpreadConstraints,
                securityContext,
                additionalLabels,
                kubernetesResources,
                pushConfigs
        ));
        // Include imagePullSecretName only when customBuilderImage is provided
        if (!StringUtils.isEmpty(customBuilderImage)) {
            hashCodeArgs.add(imagePullSecretName);
        }
        // The argument array has 15 or 16 elements depending on the branch above. Equal objects
        // share customBuilderImage, so they always take the same branch and hash alike.
        return Arrays.hashCode(hashCodeArgs.toArray());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DKUInClusterBuilderConfig that = (DKUInClusterBuilderConfig) o;
        // imagePullSecretName is only compared when a custom builder image is set
        if (!StringUtils.isEmpty(customBuilderImage)) {
            // Only this side's customBuilderImage is tested here. The customBuilderImage
            // comparison below forces both sides to agree, which keeps equals symmetric. For
            // example, two configs with a null builder image and different secret names are equal.
            if (!Objects.equals(imagePullSecretName, that.imagePullSecretName)) return false;
        }
        // createNamespace is autoboxed for Objects.equals, which matches a plain boolean
        // comparison.
        return Objects.equals(customBuilderImage, that.customBuilderImage) &&
                Objects.equals(baseImageRegistryConfig, that.baseImageRegistryConfig) &&
                Objects.equals(stagingRegistryConfig, that.stagingRegistryConfig) &&
                Objects.equals(clusterId, that.clusterId) &&
                Objects.equals(createNamespace, that.createNamespace) &&
                Objects.equals(kubernetesNamespace, that.kubernetesNamespace) &&
                Objects.equals(namespaceLabels, that.namespaceLabels) &&
                Objects.equals(nodeSelector, that.nodeSelector) &&
                Objects.equals(tolerations, that.tolerations) &&
                Objects.equals(affinity, that.affinity) &&
                Objects.equals(deploymentTopologySpreadConstraints, that.deploymentTopologySpreadConstraints) &&
                Objects.equals(securityContext, that.securityContext) &&
                Objects.equals(additionalLabels, that.additionalLabels) &&
                Objects.equals(kubernetesResources, that.kubernetesResources) &&
                Objects.equals(pushConfigs, that.pushConfigs);
    }
}
