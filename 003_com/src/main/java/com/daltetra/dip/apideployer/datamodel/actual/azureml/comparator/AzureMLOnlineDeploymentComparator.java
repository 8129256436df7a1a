/*
 * Compares a locally configured Azure ML online deployment with the deployed one. It reports drift
 * in the model and environment references, the endpoint, instance sizing, App Insights, outbound
 * network access, environment variables and the liveness and readiness probes. Each check appends
 * one formatted message to the set started by the parent comparator, so the result is the union of
 * the base fields and these. requiresRecreation is a separate yes/no answer that callers can use
 * to tell an in-place update from a replacement.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.apideployer.datamodel.actual.common.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

public class AzureMLOnlineDeploymentComparator extends AzureMLResourceComparator<AzureMLOnlineDeployment> {

    public AzureMLOnlineDeploymentComparator(@Nonnull AzureMLOnlineDeployment onlineDeployment) {
        super(onlineDeployment);
    }

    /**
     * Compares with StringUtils.equals, so two null instance types count as equal and do not force
     * recreation.
     */
    public boolean requiresRecreation(@Nonnull AzureMLOnlineDeployment deployedOnlineDeployment) {
        /**
         * Recreation is needed when trying to modify the online deployment instance type.
         */
        return !StringUtils.equals(deployedOnlineDeployment.instanceType, getResource().instanceType);
    }

    /**
     * Returns one message per differing timing or threshold field, each labelled with the given
     * type, for example "Liveness timeout". Only the local settings' overrideProbeSettings flag is
     * consulted; the deployed flag plays no part. If the two objects are unequal but none of the
     * five compared fields differ, the set comes back empty.
     */
    private Set<String> reportOutOfSyncProbeSettings(@Nonnull AzureMLOnlineDeployment.ProbeSettings probeSettings,
                                                     @Nonnull AzureMLOnlineDeployment.ProbeSettings deployedProbeSettings,
                                                     String type
    ) {
        Set<String> outOfSyncFields = new HashSet<>();
        // Compare the probes only if we have the toggle on and only if they are different
        if (probeSettings.overrideProbeSettings &&
            !probeSettings.equals(deployedProbeSettings)
        ) {
            if (deployedProbeSettings.initialDelay != probeSettings.initialDelay) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    type + " initial delay",
                    deployedProbeSettings.initialDelay,
                    probeSettings.initialDelay
                ));
            }
            if (deployedProbeSettings.period != probeSettings.period) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    type + " period",
                    deployedProbeSettings.period,
                    probeSettings.period
                ));
            }
            if (deployedProbeSettings.timeout != probeSettings.timeout) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    type + " timeout",
                    deployedProbeSettings.timeout,
                    probeSettings.timeout
                ));
            }
            if (deployedProbeSettings.successThreshold != probeSettings.successThreshold) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    type + " success threshold",
                    deployedProbeSettings.successThreshold,
                    probeSettings.successThreshold
                ));
            }
            if (deployedProbeSettings.failureThreshold != probeSettings.failureThreshold) {
                outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                    type + " failure threshold",
                    deployedProbeSettings.failureThreshold,
                    probeSettings.failureThreshold
                ));
            }
        }

        return outOfSyncFields;
    }

    @Override
    public Set<String> reportOutOfSyncFields(@Nonnull AzureMLResource deployedResource) {

        // The base comparison runs before the type check, and its results are kept and extended
        // below.
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        if (!(deployedResource instanceof AzureMLOnlineDeployment)) {

            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        AzureMLOnlineDeployment deployedOnlineDeployment = (AzureMLOnlineDeployment) deployedResource;

        // Rebuilds the deployed model into the same "azureml:name:version" shape as the stored
        // modelURI. For example, name "m" and version "3" give "azureml:m:3". A null name or
        // version is formatted as the text "null" and will not match.
        String deployedModelReference = String.format("azureml:%s:%s", deployedOnlineDeployment.getModelName(), deployedOnlineDeployment.getModelVersion());
        if (!StringUtils.equals(deployedModelReference, getResource().modelURI)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Associated model to the deployment",
                deployedModelReference,
                getResource().modelURI
            ));
        }

        // Uses the same "azureml:name:version" reconstruction as the model reference, compared
        // against the stored environment string.
        String deployedEnvironmentReference = String.format("azureml:%s:%s",
            deployedOnlineDeployment.getEnvironmentName(), deployedOnlineDeployment.getEnvironmentVersion());
        if (!StringUtils.equals(deployedEnvironmentReference, getResource().environment)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Associated environment to the deployment",
                deployedEnvironmentReference,
                getResource().environment
            ));
        }

        if (!StringUtils.equals(deployedOnlineDeployment.endpointName, getResource().endpointName)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Endpoint name",
                deployedOnlineDeployment.endpointName,
                getResource().endpointName
            ));
        }

        if (!StringUtils.equals(deployedOnlineDeployment.instanceType, getResource().instanceType)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Instance type",
                deployedOnlineDeployment.instanceType,
                getResource().instanceType
            ));
        }

        // instanceCount and appInsightsEnabled are compared with !=, so any numeric or flag change
        // yields its own message.
        if (deployedOnlineDeployment.instanceCount != getResource().instanceCount) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Instance count",
                deployedOnlineDeployment.instanceCount,
                getResource().instanceCount
            ));
        }

        if (deployedOnlineDeployment.appInsightsEnabled != getResource().appInsightsEnabled) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Enable App Insights integration",
                deployedOnlineDeployment.appInsightsEnabled,
                getResource().appInsightsEnabled
            ));
        }

        // Compared ignoring case, so "Enabled" and "enabled" are treated as in sync.
        if (!StringUtils.equalsIgnoreCase(deployedOnlineDeployment.egressPublicNetworkAccess, getResource().egressPublicNetworkAccess)) {
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Public outbound network access",
                deployedOnlineDeployment.egressPublicNetworkAccess,
                getResource().egressPublicNetworkAccess
            ));
        }

        // A missing deployed map is treated as empty, so a deployment with no variables matches a
        // stored empty map. Only the stored side is left as is.
        Map<String, String> deployedEnvVars = (Map<String, String>) ObjectUtils.defaultIfNull(
            deployedOnlineDeployment.environmentVariables, new HashMap<>()
        );
        Map<String, String> storedEnvVars = getResource().environmentVariables;
        if (!Objects.equals(deployedEnvVars, storedEnvVars)) {
            // Both maps are passed through censorValues, so the message lists variable names with
            // "****" in place of every value.
            outOfSyncFields.add(DeploymentResourceComparator.outOfSyncFieldMessage(
                "Environment variables",
                DeploymentResourceComparator.censorValues(deployedEnvVars),
                DeploymentResourceComparator.censorValues(storedEnvVars))
            );
        }

        // Liveness and readiness are checked independently with the same helper. Each contributes
        // messages only when its local override toggle is on.
        outOfSyncFields.addAll(reportOutOfSyncProbeSettings(
            getResource().livenessProbe,
            deployedOnlineDeployment.livenessProbe,
            "Liveness")
        );

        outOfSyncFields.addAll(reportOutOfSyncProbeSettings(
            getResource().readinessProbe,
            deployedOnlineDeployment.readinessProbe,
            "Readiness")
        );

        return outOfSyncFields;
    }
}
