/*
 * Extends the base unrecoverable report for detailed Snowpark services. It adds checks on
 * container image, environment variables, public endpoint, resource requests and limits, and event
 * table log level. The checks start from the set returned by the base class, so base fields are
 * always compared first. Resource requests and limits go through equalsOrLocalBlank, which is
 * one-sided. The other string field uses the both-blank rule. Recoverable mismatches still come
 * from the base class and stay empty.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.snowpark.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkDetailedService;
import com.daltetra.dip.externalinfras.snowpark.datamodel.SnowparkResource;
import com.daltetra.dip.utils.CollectionUtils;
import com.daltetra.dip.utils.StringUtils;

import java.util.Set;

import org.jspecify.annotations.NonNull;

public class SnowparkDetailedServiceComparator extends AbstractSnowparkServiceComparator<SnowparkDetailedService> {

    public SnowparkDetailedServiceComparator(@NonNull SnowparkDetailedService localService) {
        super(localService);
    }

    @Override
    public Set<String> reportUnrecoverableOutOfSyncFields(@NonNull SnowparkDetailedService deployedService) {

        // Relies on the base class returning a mutable set; every check below adds to this same
        // set.
        Set<String> outOfSyncFields = super.reportUnrecoverableOutOfSyncFields(deployedService);

        // The image helper takes local before deployed, the reverse of the outOfSyncFieldMessage
        // calls in this method, and it may add several messages at once.
        outOfSyncFields.addAll(DeploymentResourceComparator.reportOutOfSyncImageNameFields(
            localService.containerImageUri,
            deployedService.containerImageUri
        ));

        // Equality is tested on the raw maps; only the copies put into the message go through
        // censorValues, for both the deployed and the local side.
        if (!CollectionUtils.equalsOrBothEmpty(localService.environmentVariables, deployedService.environmentVariables)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Container environment variables",
                DeploymentResourceComparator.censorValues(deployedService.environmentVariables),
                DeploymentResourceComparator.censorValues(localService.environmentVariables)
            ));
        }

        // Compared with != and no null handling, as with instance counts in the base class.
        if (localService.publicEndpoint != deployedService.publicEndpoint) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Public endpoint",
                deployedService.publicEndpoint,
                localService.publicEndpoint
            ));
        }

        // Both services must carry non-null requests, since memory, cpu and gpu are read from them
        // directly.
        SnowparkResource localResourceRequests = localService.requests;
        SnowparkResource deployedResourceRequests = deployedService.requests;

        // Uses the one-sided rule, so a blank local value is treated differently from a blank
        // deployed value; the limits below follow the same rule.
        if (!equalsOrLocalBlank(deployedResourceRequests.memory, localResourceRequests.memory)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Requested memory",
                deployedResourceRequests.memory,
                localResourceRequests.memory
            ));
        }

        if (!equalsOrLocalBlank(deployedResourceRequests.cpu, localResourceRequests.cpu)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Requested CPU",
                deployedResourceRequests.cpu,
                localResourceRequests.cpu
            ));
        }

        if (!equalsOrLocalBlank(deployedResourceRequests.gpu, localResourceRequests.gpu)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Requested GPU",
                deployedResourceRequests.gpu,
                localResourceRequests.gpu
            ));
        }

        // Limits have the same non-null precondition as requests and are checked the same way,
        // field by field.
        SnowparkResource localResourceLimits = localService.limits;
        SnowparkResource deployedResourceLimits = deployedService.limits;

        if (!equalsOrLocalBlank(deployedResourceLimits.memory, localResourceLimits.memory)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Memory limit",
                deployedResourceLimits.memory,
                localResourceLimits.memory
            ));
        }

        if (!equalsOrLocalBlank(deployedResourceLimits.cpu, localResourceLimits.cpu)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "CPU limit",
                deployedResourceLimits.cpu,
                localResourceLimits.cpu
            ));
        }

        if (!equalsOrLocalBlank(deployedResourceLimits.gpu, localResourceLimits.gpu)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "GPU limit",
                deployedResourceLimits.gpu,
                localResourceLimits.gpu
            ));
        }

        String localEventTableLogLevel = localService.eventTableLogLevel;
        String deployedEventTableLogLevel = deployedService.eventTableLogLevel;

        // Unlike resources, a blank log level on either side matches only a blank on the other,
        // per equalsOrBothBlank.
        if (!StringUtils.equalsOrBothBlank(deployedEventTableLogLevel, localEventTableLogLevel)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Event table log level",
                deployedEventTableLogLevel,
                localEventTableLogLevel
            ));
        }

        return outOfSyncFields;
    }

    /**
     * Swaps the arguments so the local value is the left operand of equalsOrLeftBlank, which makes
     * the local side the one whose blank value gets special treatment.
     */
    private static boolean equalsOrLocalBlank(String deployedString, String localString) {
        return StringUtils.equalsOrLeftBlank(localString, deployedString);
    }
}
