/*
 * Compares a live Kubernetes deployment, as returned by a get-deployment call, with the expected
 * API service deployment settings, and returns out-of-sync messages. Each checked field becomes a
 * `ComparisonItem` holding the actual value, the expected value, a label and an override flag from
 * the mask. `DeploymentResourceComparator.compareResources` then turns those items into messages.
 * Deployment-level fields are checked first, then CPU and memory requests and limits on the first
 * container only. Expected values below zero are treated as unset (null). Any response whose
 * apiVersion is not "apps/v1" yields no messages at all.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.k8s;

import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.kubernetes.CpuQuantity;
import com.daltetra.dip.containers.exec.kubernetes.MemoryQuantity;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.deployer.common.datamodel.actual.ComparisonItem;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.k8s.cli.DeploymentContainer;
import com.daltetra.dip.externalinfras.k8s.cli.GetDeploymentResponse;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jspecify.annotations.Nullable;

public class K8SDeploymentComparator {

    private static final DKULogger logger = DKULogger.getLogger("dku.apideployer.datamodel.actual.k8s.k8s-deployment-comparator");

    /**
     * Private constructor, since only static methods are exposed.
     */
    private K8SDeploymentComparator() {
    }

    public static Set<String> reportOutOfSyncFields(String k8sDeploymentId, K8SAPIServiceDeployment expectedDeploymentSettings, GetDeploymentResponse actualDeploymentResponse, K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings) {
        // Any other apiVersion returns an empty set, so the deployment looks in sync; only a
        // warning is logged.
        if (!Objects.equals(actualDeploymentResponse.apiVersion, "apps/v1")) {
            logger.warnV("Unsupported kubectl GetDeploymentResponse apiVersion: %s. Skipping computation of out-of-sync fields.", actualDeploymentResponse.apiVersion);
            return new HashSet<>();
        }

        List<ComparisonItem> deploymentComparisonList = new ArrayList<>();
        // When hpa is enabled, the live replica count is not compared with `initialReplicas`.
        if (!expectedDeploymentSettings.deploymentScaling.hpa) {
            deploymentComparisonList.add(new ComparisonItem(
                    actualDeploymentResponse.spec.replicas,
                    expectedDeploymentSettings.deploymentScaling.initialReplicas,
                    "Replica number",
                    overrideSettings.deploymentScaling
            ));
        }
        deploymentComparisonList.add(new ComparisonItem(
                actualDeploymentResponse.spec.progressDeadlineSeconds,
                expectedDeploymentSettings.deploymentScaling.progressDeadlineSeconds,
                "Progress deadline seconds",
                overrideSettings.deploymentScaling
        ));
        // Copied into a `HashSet` so identical messages collapse and container messages can be
        // appended.
        Set<String> outOfSyncMessages = new HashSet<>(DeploymentResourceComparator.compareResources(deploymentComparisonList));

        // check first container spec
        List<DeploymentContainer> containerSpecs = actualDeploymentResponse.spec.template.spec.containers;
        // Only the first container is inspected. With no containers, no resource checks run and
        // only the deployment-level messages are returned.
        if (!containerSpecs.isEmpty()) {
            DeploymentContainer containerSpec = containerSpecs.get(0);
            // The expected CPU and memory figures come from `getEffectiveLimits`, called on the
            // settings' `containerLimits` with null as the second argument.
            ContainerExecUtils.K8SContainerLimits containerLimits = ContainerExecUtils.K8SContainerLimits.getEffectiveLimits(expectedDeploymentSettings.containerLimits, null);
            outOfSyncMessages.addAll(reportContainerOutOfSyncFields(k8sDeploymentId, containerSpec, containerLimits, overrideSettings));
        }

        return outOfSyncMessages;
    }

    /**
     * CPU and memory are collected in separate try blocks, so a parse failure in one still lets
     * the other be compared. A failure becomes a message naming the deployment and the exception
     * text instead of propagating. The final comparison covers only the groups that were
     * collected.
     */
    private static Set<String> reportContainerOutOfSyncFields(String k8sDeploymentId, DeploymentContainer actualContainerSpec, ContainerExecUtils.K8SContainerLimits expectedContainerSpec, K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings) {

        Set<String> messages = new HashSet<>();
        List<ComparisonItem> comparisonList = new ArrayList<>();
        try {
            comparisonList.addAll(getCpuComparisonItems(actualContainerSpec, expectedContainerSpec, overrideSettings));
        } catch (Exception e) {
            String errorMessage = "Couldn't calculate CPU request/limit out-of-sync fields";
            logger.warnV(e, errorMessage);
            messages.add(String.format("%s for kubernetes deployment '%s': %s", errorMessage, k8sDeploymentId, e.getMessage()));
        }
        try {
            comparisonList.addAll(getMemoryComparisonItems(actualContainerSpec, expectedContainerSpec, overrideSettings));
        } catch (Exception e) {
            String errorMessage = "Couldn't calculate Memory request/limit out-of-sync fields";
            logger.warnV(e, errorMessage);
            messages.add(String.format("%s for kubernetes deployment '%s': %s", errorMessage, k8sDeploymentId, e.getMessage()));
        }
        messages.addAll(DeploymentResourceComparator.compareResources(comparisonList));
        return messages;
    }

    /**
     * Returns two items in the order request, then limit, both using the `containerLimits`
     * override flag. An actual value is null when the container's limits or requests block, or its
     * memory entry, is absent. Otherwise the quantity string is parsed by `MemoryQuantity` and
     * read as MiB. An expected value keeps zero but maps negatives to null: `memRequestMB` = 0
     * gives 0, while -1 gives null.
     */
    private static List<ComparisonItem> getMemoryComparisonItems(DeploymentContainer actualContainerSpec, ContainerExecUtils.K8SContainerLimits expectedContainerSpec, K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings) {
        @Nullable
        Long actualMemoryLimit = (actualContainerSpec.resources.limits != null && actualContainerSpec.resources.limits.memory != null) ?
                new MemoryQuantity(actualContainerSpec.resources.limits.memory).getAsMib() :
                null;
        @Nullable
        Integer expectedMemoryLimit = expectedContainerSpec.memLimitMB >= 0 ? expectedContainerSpec.memLimitMB : null;

        @Nullable
        Long actualMemoryRequest = (actualContainerSpec.resources.requests != null && actualContainerSpec.resources.requests.memory != null) ?
                new MemoryQuantity(actualContainerSpec.resources.requests.memory).getAsMib() :
                null;
        @Nullable
        Integer expectedMemoryRequest = expectedContainerSpec.memRequestMB >= 0 ? expectedContainerSpec.memRequestMB : null;

        return List.of(
                new ComparisonItem(actualMemoryRequest, expectedMemoryRequest, "Memory request", overrideSettings.containerLimits),
                new ComparisonItem(actualMemoryLimit, expectedMemoryLimit, "Memory limit", overrideSettings.containerLimits)
        );
    }

    /**
     * Mirrors the memory method, in the same request-then-limit order. The expected double is
     * first turned into a string and parsed by `CpuQuantity`, so both sides go through the same
     * float conversion. Example: `cpuLimit` = 0.5 becomes "0.5" before `getAsFloat`, while
     * `cpuLimit` = -1 gives null.
     */
    private static List<ComparisonItem> getCpuComparisonItems(DeploymentContainer actualContainerSpec, ContainerExecUtils.K8SContainerLimits expectedContainerSpec, K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings) {
        @Nullable
        Float actualCpuLimit = (actualContainerSpec.resources.limits != null && actualContainerSpec.resources.limits.cpu != null) ?
                new CpuQuantity(actualContainerSpec.resources.limits.cpu).getAsFloat() :
                null;
        @Nullable
        Float expectedCpuLimit = expectedContainerSpec.cpuLimit >= 0 ? new CpuQuantity(Double.toString(expectedContainerSpec.cpuLimit)).getAsFloat() : null;

        @Nullable
        Float actualCpuRequest = (actualContainerSpec.resources.requests != null && actualContainerSpec.resources.requests.cpu != null) ?
                new CpuQuantity(actualContainerSpec.resources.requests.cpu).getAsFloat() :
                null;
        @Nullable
        Float expectedCpuRequest = expectedContainerSpec.cpuRequest >= 0 ? new CpuQuantity(Double.toString(expectedContainerSpec.cpuRequest)).getAsFloat() : null;

        return List.of(
                new ComparisonItem(actualCpuRequest, expectedCpuRequest, "CPU request", overrideSettings.containerLimits),
                new ComparisonItem(actualCpuLimit, expectedCpuLimit, "CPU limit", overrideSettings.containerLimits)
        );
    }
}
