/*
 * Compares a configured Azure ML online deployment with the deployed one and collects a
 * human-readable message for each field that differs. It covers the model and environment
 * references, endpoint name, instance type and count, App Insights flag, outbound network access,
 * environment variables, and the liveness and readiness probes. These come on top of the tag
 * messages from the base class. requiresRecreation answers a narrower question: the instance type
 * is also reported as an out-of-sync field, but only that difference is singled out as needing
 * recreation.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator;

import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentResourceComparator;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.ErrorContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class AzureMLOnlineDeploymentComparator extends AzureMLResourceComparator<AzureMLOnlineDeployment> {

    public AzureMLOnlineDeploymentComparator(@NonNull AzureMLOnlineDeployment onlineDeployment) {
        super(onlineDeployment);
    }

    /**
     * Uses a null-safe string comparison, so two null instance types count as equal, while null
     * against a value counts as a change.
     */
    public boolean requiresRecreation(@NonNull AzureMLOnlineDeployment deployedOnlineDeployment) {
        return !StringUtils.equals(deployedOnlineDeployment.instanceType, this.getResource().instanceType);
    }

    /**
     * Returns an empty set unless the configured probe is marked as overridden, so a deployed
     * probe that differs from a non-overridden configured probe is never reported. The
     * whole-object equals check skips the five field checks when the probes already match. Each
     * message label is prefixed with type. For example, with override on, deployed timeout 2 and
     * configured timeout 5, the result holds one "Liveness timeout" message built from 2 and 5.
     */
    private Set<String> reportOutOfSyncProbeSettings(
            AzureMLOnlineDeployment.@NonNull ProbeSettings probeSettings,
            AzureMLOnlineDeployment.@NonNull ProbeSettings deployedProbeSettings,
            String type) {
        Set<String> outOfSyncFields = new HashSet<>();

        // Only compare probe settings if we consider that they are overridden in the configured resource
        if (probeSettings.overrideProbeSettings &&
            !probeSettings.equals(deployedProbeSettings)) {
            if (deployedProbeSettings.initialDelay != probeSettings.initialDelay) {
                outOfSyncFields.add(
                        DeploymentResourceComparator.outOfSyncFieldMessage(
                                type + " initial delay", deployedProbeSettings.initialDelay, probeSettings.initialDelay
                        )
                );
            }

            if (deployedProbeSettings.period != probeSettings.period) {
                outOfSyncFields.add(
                        DeploymentResourceComparator.outOfSyncFieldMessage(
                                type + " period", deployedProbeSettings.period, probeSettings.period
                        )
                );
            }

            if (deployedProbeSettings.timeout != probeSettings.timeout) {
                outOfSyncFields.add(
                        DeploymentResourceComparator.outOfSyncFieldMessage(
                                type + " timeout", deployedProbeSettings.timeout, probeSettings.timeout
                        )
                );
            }

            if (deployedProbeSettings.successThreshold != probeSettings.successThreshold) {
                outOfSyncFields.add(
                        DeploymentResourceComparator.outOfSyncFieldMessage(
                                type + " success threshold", deployedProbeSettings.successThreshold, probeSettings.successThreshold
                        )
                );
            }

            if (deployedProbeSettings.failureThreshold != probeSettings.failureThreshold) {
                outOfSyncFields.add(
                        DeploymentResourceComparator.outOfSyncFieldMessage(
                                type + " failure threshold", deployedProbeSettings.failureThreshold, probeSettings.failureThreshold
                        )
                );
            }
        }

        return outOfSyncFields;
    }

    @Override
    public Set<String> reportOutOfSyncFields(@NonNull AzureMLResource deployedResource) {
        // The base class contributes the missing-tag messages before the deployment-specific
        // checks.
        Set<String> outOfSyncFields = super.reportOutOfSyncFields(deployedResource);

        if (!(deployedResource instanceof AzureMLOnlineDeployment deployedOnlineDeployment)) {
            throw ErrorContext.iae("Incompatible resource types to compare.");
        }

        // The deployed model is turned into an "azureml:name:version" reference and compared
        // exactly with the configured modelURI. For example, name "m" and version "3" give
        // "azureml:m:3". A configured URI in any other form is reported as out of sync.
        String deployedModelReference = String.format(
                "azureml:%s:%s", deployedOnlineDeployment.getModelName(), deployedOnlineDeployment.getModelVersion()
        );
        if (!StringUtils.equals(deployedModelReference, this.getResource().modelURI)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Associated model to the deployment", deployedModelReference, this.getResource().modelURI
                    )
            );
        }

        // The same reference format is built for the environment and compared with the configured
        // environment string.
        String deployedEnvironmentReference = String.format(
                "azureml:%s:%s", deployedOnlineDeployment.getEnvironmentName(), deployedOnlineDeployment.getEnvironmentVersion()
        );
        if (!StringUtils.equals(deployedEnvironmentReference, this.getResource().environment)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Associated environment to the deployment", deployedEnvironmentReference, this.getResource().environment
                    )
            );
        }

        // Endpoint name and instance type use case-sensitive, null-safe comparisons.
        if (!StringUtils.equals(deployedOnlineDeployment.endpointName, this.getResource().endpointName)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Endpoint name", deployedOnlineDeployment.endpointName, this.getResource().endpointName
                    )
            );
        }

        if (!StringUtils.equals(deployedOnlineDeployment.instanceType, this.getResource().instanceType)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Instance type", deployedOnlineDeployment.instanceType, this.getResource().instanceType
                    )
            );
        }

        if (deployedOnlineDeployment.instanceCount != this.getResource().instanceCount) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Instance count", deployedOnlineDeployment.instanceCount, this.getResource().instanceCount
                    )
            );
        }

        if (deployedOnlineDeployment.appInsightsEnabled != this.getResource().appInsightsEnabled) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Enable App Insights integration",
                            deployedOnlineDeployment.appInsightsEnabled,
                            this.getResource().appInsightsEnabled
                    )
            );
        }

        // Compared ignoring case, so "Enabled" and "enabled" do not produce a message.
        if (!StringUtils.equalsIgnoreCase(deployedOnlineDeployment.egressPublicNetworkAccess, this.getResource().egressPublicNetworkAccess)) {
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Public outbound network access", deployedOnlineDeployment.egressPublicNetworkAccess, this.getResource().egressPublicNetworkAccess
                    )
            );
        }

        // A deployment without variables is treated as an empty map. The configured map is used as
        // is, so it must be an empty map rather than null to match such a deployment.
        Map<String, String> deployedEnvVars = (Map<String, String>) ObjectUtils.defaultIfNull(
                deployedOnlineDeployment.environmentVariables, new HashMap<>()
        );
        Map<String, String> storedEnvVars = this.getResource().environmentVariables;
        if (!Objects.equals(deployedEnvVars, storedEnvVars)) {
            // Both maps go through censorValues before they are placed in the message.
            outOfSyncFields.add(
                    DeploymentResourceComparator.outOfSyncFieldMessage(
                            "Environment variables",
                            DeploymentResourceComparator.censorValues(deployedEnvVars),
                            DeploymentResourceComparator.censorValues(storedEnvVars)
                    )
            );
        }

        // The configured probe is passed first and the deployed probe second, matching the
        // helper's parameter order. Both probes must be non-null.
        outOfSyncFields.addAll(
                reportOutOfSyncProbeSettings(this.getResource().livenessProbe, deployedOnlineDeployment.livenessProbe, "Liveness")
        );
        outOfSyncFields.addAll(
                reportOutOfSyncProbeSettings(this.getResource().readinessProbe, deployedOnlineDeployment.readinessProbe, "Readiness")
        );

        return outOfSyncFields;
    }
}
