/*
 * Compares a kubectl apps/v1 deployment response with the expected service deployment settings and
 * returns one message for each field found out of sync. reportOutOfSyncFields builds
 * ComparisonItems for replica count and progress deadline and hands them to
 * DeploymentResourceComparator.compareResources. It then passes the first container to
 * reportContainerOutOfSyncFields, which collects CPU and memory items from two helpers that bring
 * both sides into the same unit. Each item carries the matching field of the override mask. A
 * quantity that fails to convert becomes a message instead of an exception, so the other
 * comparisons still run.
 */
package com.daltetra.dip.apideployer.datamodel.actual.k8s;

import com.daltetra.dip.apideployer.datamodel.actual.common.ComparisonItem;
import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIServiceDeployment;
import com.daltetra.dip.containers.exec.kubernetes.CpuQuantity;
import com.daltetra.dip.containers.exec.kubernetes.MemoryQuantity;
import com.daltetra.dip.externalinfras.k8s.cli.DeploymentContainer;
import com.daltetra.dip.externalinfras.k8s.cli.GetDeploymentResponse;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Computes out-of-sync k8s deployment resources.
 * Only works for k8s results from kubectl in json format with apiVersion "apps/v1".
 * Will return empty set for other apis.
 */
public class K8SDeploymentComparator {

    /**
     * All members are static, so the class is never instantiated.
     */
    private K8SDeploymentComparator() {} // prevent instantiation

    private static final DKULogger logger = DKULogger.getLogger("dku.apideployer.datamodel.actual.k8s.k8s-deployment-comparator");

    /**
     * Returns a HashSet, so identical messages collapse and order is not kept. The response's
     * spec, template.spec and containers are dereferenced without null checks and must be present.
     */
    public static Set<String> reportOutOfSyncFields(
            final String k8sDeploymentId,
            final K8SAPIServiceDeployment expectedDeploymentSettings,
            final GetDeploymentResponse actualDeploymentResponse,
            final K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings
    ) {
        // Objects.equals sends a null apiVersion to this branch as well, which returns a new,
        // mutable empty set rather than throwing.
        if (!Objects.equals(actualDeploymentResponse.apiVersion, "apps/v1")) {
            logger.warnV("Unsupported kubectl GetDeploymentResponse apiVersion: %s. Skipping computation of out-of-sync fields.", actualDeploymentResponse.apiVersion);
            return new HashSet<>();
        }

        // Wrapped in an ArrayList because List.of is immutable, so more items can be appended
        // before comparison.
        final List<ComparisonItem> deploymentComparisonList = new ArrayList<>(List.of(
                // number of active replicas
                new ComparisonItem(
                        actualDeploymentResponse.spec.replicas,
                        expectedDeploymentSettings.deploymentScaling.initialReplicas,
                        "Replica number",
                        overrideSettings.deploymentScaling
                ),
                // progress deadline
                new ComparisonItem(
                        actualDeploymentResponse.spec.progressDeadlineSeconds,
                        expectedDeploymentSettings.deploymentScaling.progressDeadlineSeconds,
                        "Progress deadline seconds",
                        overrideSettings.deploymentScaling
                )
        ));

        // add any out-of-sync fields here
        Set<String> outOfSyncMessages = new HashSet<>(DeploymentResourceComparator.compareResources(deploymentComparisonList));

        // assuming only one container
        final List<DeploymentContainer> containerSpecs = actualDeploymentResponse.spec.template.spec.containers;
        // Only the container at index 0 is compared and any further containers are ignored; an
        // empty list adds no container messages.
        if (!containerSpecs.isEmpty()) {
            final DeploymentContainer containerSpec = containerSpecs.get(0);
            outOfSyncMessages.addAll(reportContainerOutOfSyncFields(
                    k8sDeploymentId,
                    containerSpec,
                    expectedDeploymentSettings.containerLimits,
                    overrideSettings
            ));
        }
        return outOfSyncMessages;
    }

    /**
     * Merges conversion error messages and comparison messages into one set, keyed by the
     * deployment id for the error case.
     */
    private static Set<String> reportContainerOutOfSyncFields(
            final String k8sDeploymentId,
            final DeploymentContainer actualContainerSpec,
            final K8SAPIDeploymentInfra.K8SContainerLimits expectedContainerSpec,
            final K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings
    ) {
        final Set<String> messages = new HashSet<>();
        final List<ComparisonItem> comparisonList = new ArrayList<>();

        // cpu requests/limits
        try {
            comparisonList.addAll(getCpuComparisonItems(actualContainerSpec, expectedContainerSpec, overrideSettings));
        } catch (Exception e) {
            final String errorMessage = "Couldn't calculate CPU request/limit out-of-sync fields";
            logger.warnV(e, errorMessage);
            messages.add(String.format("%s for kubernetes deployment '%s': %s", errorMessage, k8sDeploymentId, e.getMessage()));
        }

        // memory requests/limits
        try {
            comparisonList.addAll(getMemoryComparisonItems(actualContainerSpec, expectedContainerSpec, overrideSettings));
        } catch (Exception e) {
            final String errorMessage = "Couldn't calculate Memory request/limit out-of-sync fields";
            logger.warnV(e, errorMessage);
            messages.add(String.format("%s for kubernetes deployment '%s': %s", errorMessage, k8sDeploymentId, e.getMessage()));
        }

        // Only the groups that converted without error reach the comparison.
        messages.addAll(DeploymentResourceComparator.compareResources(comparisonList));
        return messages;
    }

    /**
     * Builds the memory request item, then the limit item. The actual side is parsed by
     * MemoryQuantity into MiB as a Long, and the expected side is the configured MB value as an
     * Integer. A missing actual value and a negative expected value both become null. The
     * container's resources object must be non-null.
     */
    private static List<ComparisonItem> getMemoryComparisonItems(
            final DeploymentContainer actualContainerSpec,
            final K8SAPIDeploymentInfra.K8SContainerLimits expectedContainerSpec,
            final K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings
    ) {
        // memoryLimit - in Mi
        final Long actualMemoryLimit = actualContainerSpec.resources.limits != null && actualContainerSpec.resources.limits.memory != null ?
                new MemoryQuantity(actualContainerSpec.resources.limits.memory).getAsMib() :
                null;
        // ">= 0" keeps zero as a real expected value. For example memLimitMB -1 gives null, while
        // 0 gives 0.
        final Integer expectedMemoryLimit = expectedContainerSpec.memLimitMB >= 0 ?  expectedContainerSpec.memLimitMB : null;

        // memoryRequest - in Mi
        final Long actualMemoryRequest = actualContainerSpec.resources.requests != null && actualContainerSpec.resources.requests.memory != null ?
                new MemoryQuantity(actualContainerSpec.resources.requests.memory).getAsMib() :
                null;

        // Same rule as the limit: any negative configured request is treated as unset.
        final Integer expectedMemoryRequest = expectedContainerSpec.memRequestMB >= 0 ? expectedContainerSpec.memRequestMB : null;

        return List.of(
                new ComparisonItem(actualMemoryRequest, expectedMemoryRequest, "Memory request", overrideSettings.containerLimits),
                new ComparisonItem(actualMemoryLimit, expectedMemoryLimit, "Memory limit", overrideSettings.containerLimits)
        );
    }

    /**
     * Builds the CPU request item, then the limit item, both as Float vcpu. The configured double
     * is turned into a string with Double.toString and parsed by the same CpuQuantity as the
     * kubectl value, so both sides go through one conversion.
     */
    private static List<ComparisonItem> getCpuComparisonItems(
            final DeploymentContainer actualContainerSpec,
            final K8SAPIDeploymentInfra.K8SContainerLimits expectedContainerSpec,
            final K8SAPIServiceDeployment.K8SDeploymentOverrideMask overrideSettings
    ) {
        // cpuLimit - in vcpu's
        final Float actualCpuLimit = actualContainerSpec.resources.limits != null && actualContainerSpec.resources.limits.cpu != null ?
                new CpuQuantity(actualContainerSpec.resources.limits.cpu).getAsFloat() :
                null;
        // For example cpuLimit 2.0 is parsed from "2.0", while -1 gives null and no parsing
        // happens.
        final Float expectedCpuLimit = expectedContainerSpec.cpuLimit >= 0 ? new CpuQuantity(Double.toString(expectedContainerSpec.cpuLimit)).getAsFloat() : null;

        // cpuRequest - in vcpu's
        final Float actualCpuRequest = actualContainerSpec.resources.requests != null && actualContainerSpec.resources.requests.cpu != null ?
                new CpuQuantity(actualContainerSpec.resources.requests.cpu).getAsFloat() :
                null;

        // A negative configured request yields null just like the limit.
        final Float expectedCpuRequest = expectedContainerSpec.cpuRequest >= 0 ? new CpuQuantity(Double.toString(expectedContainerSpec.cpuRequest)).getAsFloat() : null;

        return List.of(
                // cpu requests/limits
                new ComparisonItem(actualCpuRequest, expectedCpuRequest, "CPU request", overrideSettings.containerLimits),
                new ComparisonItem(actualCpuLimit, expectedCpuLimit, "CPU limit", overrideSettings.containerLimits)
        );
    }
}
