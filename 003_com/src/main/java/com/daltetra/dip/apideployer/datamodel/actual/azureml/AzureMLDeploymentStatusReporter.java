/*
 * Builds status reports for a deployment backed by AzureML by comparing the stored summary of what
 * was configured with what AzureML reports, then checking the deployed endpoint's traffic split
 * and provisioning states. computeBasicCheck compares only the online endpoint and runs the
 * endpoint health check. computeFullCheck compares the model, environment, endpoint and online
 * deployment, then runs both the endpoint and the online deployment health checks. Each check
 * returns InfoMessages that are merged into one DeploymentStatusReport built from the inherited
 * infraId and deploymentId. Health is passed to the report with setHealthWithSeverity, and
 * messages are logged through one static logger.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLEnvironmentComparator;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLModelComparator;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineDeploymentComparator;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineEndpointComparator;
import com.daltetra.dip.apideployer.datamodel.actual.azureml.comparator.AzureMLResourceComparator;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state of its own beyond the infraId and deploymentId passed to the superclass, so one
 * instance can compute any number of reports for that deployment.
 */
public class AzureMLDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    public AzureMLDeploymentStatusReporter(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }

    /**
     * Cheap check that needs only the deployed endpoint, which is null when AzureML has none. The
     * sync comparison runs only for an enabled deployment, because a disabled one is expected to
     * have its endpoint removed. The endpoint health check runs in both cases and decides between
     * HEALTHY, WARNING, UNHEALTHY, OUT_OF_SYNC and DISABLED.
     */
    public DeploymentStatusReport computeBasicCheck(@Nonnull AzureMLDeploymentSummary storedSummary,
                                                    @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint,
                                                    boolean isDeploymentEnabled) {

        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        if (isDeploymentEnabled) {

            // Generate out of sync report for the main resource
            basicStatusReport.statusMessages.mergeFrom(checkResourceSync(
                storedSummary.onlineEndpoint,
                deployedOnlineEndpoint,
                new AzureMLOnlineEndpointComparator(storedSummary.onlineEndpoint)
            ));
            // This test must stay before the health messages are merged. At this point
            // statusMessages should hold only sync messages, so a non-empty set means a real
            // drift. Moving it later would mark the report out of sync for ordinary health
            // messages, such as the info message sent when the deployment is disabled.
            if (!basicStatusReport.statusMessages.isEmpty()) {
                basicStatusReport.isOutOfSync = true;
                basicStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
            }
        }

        // Generate basic endpoint health check
        Pair<DeploymentHealth, InfoMessages> onlineEndpointStatusReport = checkOnlineEndpointHealth(
            storedSummary,
            deployedOnlineEndpoint,
            isDeploymentEnabled
        );
        basicStatusReport.statusMessages.mergeFrom(onlineEndpointStatusReport.second);
        // The endpoint health goes through setHealthWithSeverity after any OUT_OF_SYNC value set
        // above, so both results reach the report.
        basicStatusReport.setHealthWithSeverity(onlineEndpointStatusReport.first);

        return basicStatusReport;
    }

    /**
     * Compares all four stored resources with their deployed counterparts. Each deployed field may
     * be null when AzureML lacks that resource. The four comparisons run whether or not the
     * deployment is enabled; only the health checks below look at isDeploymentEnabled.
     */
    public DeploymentStatusReport computeFullCheck(@Nonnull AzureMLDeploymentSummary storedSummary,
                                                   @Nonnull AzureMLDeploymentSummary deployedSummary,
                                                   boolean isDeploymentEnabled) {

        DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // Generate out of sync report
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(
            storedSummary.model,
            deployedSummary.model,
            new AzureMLModelComparator(storedSummary.model)
        ));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(
            storedSummary.environment,
            deployedSummary.environment,
            new AzureMLEnvironmentComparator(storedSummary.environment)
        ));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(
            storedSummary.onlineEndpoint,
            deployedSummary.onlineEndpoint,
            new AzureMLOnlineEndpointComparator(storedSummary.onlineEndpoint)
        ));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(
            storedSummary.onlineDeployment,
            deployedSummary.onlineDeployment,
            new AzureMLOnlineDeploymentComparator(storedSummary.onlineDeployment)
        ));
        // Same ordering rule as in the basic check: this test must run while statusMessages holds
        // only the four sync results, before any health message is merged.
        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        // Generate basic endpoint health check
        Pair<DeploymentHealth, InfoMessages> onlineEndpointStatusReport = checkOnlineEndpointHealth(
            storedSummary,
            deployedSummary.onlineEndpoint,
            isDeploymentEnabled
        );
        fullStatusReport.statusMessages.mergeFrom(onlineEndpointStatusReport.second);
        // The endpoint health check gets the stored summary, not only the stored endpoint, because
        // it also needs the stored online deployment name to validate the traffic split.
        fullStatusReport.setHealthWithSeverity(onlineEndpointStatusReport.first);

        // Generate basic deployment health check
        InfoMessages onlineDeploymentStatusHealthMessages = checkOnlineDeploymentHealth(
            storedSummary.onlineDeployment,
            deployedSummary.onlineDeployment,
            isDeploymentEnabled
        );
        // Only the messages of the online deployment check are merged. That check returns no
        // health value, so the report's health comes from the sync checks and the endpoint check
        // alone.
        fullStatusReport.statusMessages.mergeFrom(onlineDeploymentStatusHealthMessages);

        return fullStatusReport;
    }

    /**
     * Returns an empty set when nothing is wrong. A blank stored name means the resource is not
     * declared. If it is declared but not deployed, one error is returned. If a deployed resource
     * exists, each out-of-sync field and tag becomes one warning, whether or not the stored name
     * is blank. A stored name that is blank with nothing deployed yields no message at all.
     */
    private <T extends AzureMLResource> InfoMessages checkResourceSync(@Nonnull T storedResource,
                                                                       @Nullable T deployedResource,
                                                                       @Nonnull AzureMLResourceComparator<T> comparator) {
        InfoMessages resourceOutOfSyncMessages = new InfoMessages();
        // Blank covers null, empty and whitespace-only names, so each of these counts as "not
        // declared".
        boolean resourceShouldExist = StringUtils.isNotBlank(storedResource.name);

        // The missing-resource error is only raised when the stored config names the resource. An
        // undeclared resource that is also absent is not an error here; the endpoint health check
        // reports that case as an incomplete deployment.
        if (resourceShouldExist && (deployedResource == null)) {

            // When there is a mismatch due to a resource missing in AzureML, return an error with a useful message for action
            String message = "%s '%s' is not present in AzureML. Updating the deployment should create it.";
            logger.errorV(message, storedResource.getResourceTypeLabel(), storedResource.name);
            resourceOutOfSyncMessages.withErrorV(
                DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                message,
                storedResource.getResourceTypeLabel(), storedResource.name
            );
        } else if (deployedResource != null) {

            // Analyze discrepancies between user defined config and AzureML deployed config
            Set<String> outOfSyncReport = comparator.reportOutOfSyncFields(deployedResource);
            // Tag differences go into the same set as field differences, so an identical
            // description from both comparisons is reported once. This step relies on the set
            // returned by reportOutOfSyncFields accepting additions.
            outOfSyncReport.addAll(comparator.reportOutOfSyncNonDSSTags(deployedResource.tags));
            if (!outOfSyncReport.isEmpty()) {
                // One log line and one warning per difference, all with the same out-of-sync code,
                // so a caller counting messages sees one per field or tag that drifted.
                for (String outOfSyncField : outOfSyncReport) {
                    logger.warnV(
                        "AzureML %s '%s' out of sync. %s",
                        storedResource.getResourceTypeLabel(), deployedResource.name,
                        outOfSyncField
                    );
                    resourceOutOfSyncMessages.withWarningV(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        outOfSyncField
                    );
                }
            } else {
                // A synchronized resource is only logged at debug level and adds no message, so
                // the returned InfoMessages stays empty.
                logger.debugV(
                    "AzureML %s '%s' is synchronized.",
                    storedResource.getResourceTypeLabel(), storedResource.name
                );
            }
        }

        return resourceOutOfSyncMessages;
    }

    /**
     * Starts from HEALTHY and only makes the result worse through getSeverer, never better. For an
     * enabled deployment it checks the traffic split, any unmanaged deployments and the endpoint's
     * provisioning state. For a disabled one it only checks that the endpoint is absent or being
     * deleted.
     */
    private Pair<DeploymentHealth, InfoMessages> checkOnlineEndpointHealth(@Nonnull AzureMLDeploymentSummary storedSummary,
                                                                           @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint,
                                                                           boolean isDeploymentEnabled) {

        // Init return vars
        InfoMessages endpointHealthMessages = new InfoMessages();
        DeploymentHealth endpointHealth = DeploymentHealth.HEALTHY; // Default positive result
        // Used only inside messages, so an absent endpoint falls back to an empty name instead of
        // dereferencing null.
        String onlineEndpointName = deployedOnlineEndpoint != null
            ? deployedOnlineEndpoint.name
            : "";
        // The expected deployment name comes from the stored config, not from AzureML, because the
        // traffic split is checked against what the user declared.
        String onlineDeploymentName = storedSummary.onlineDeployment != null
            ? storedSummary.onlineDeployment.name
            : "";
        boolean exists = deployedOnlineEndpoint != null;
        boolean endpointShouldExist = StringUtils.isNotBlank(storedSummary.onlineEndpoint.name);
        // When the endpoint is absent the traffic map is never read, because both uses sit inside
        // the exists branch. The empty map only keeps this variable non-null.
        Map<String, Integer> traffic = deployedOnlineEndpoint != null
            ? deployedOnlineEndpoint.traffic
            : new HashMap<>(); // Safe check, this shouldn't ever be triggered
        AzureMLResource.ResourceProvisioningState onlineEndpointProvisioningState = exists
            ? deployedOnlineEndpoint.provisioningState
            : null;

        if (isDeploymentEnabled) {

            if (exists) {

                // Endpoint is available, check the rest of the health params
                DeploymentHealth trafficHealth = DeploymentHealth.HEALTHY; // Default positive result

                // Check proper traffic configuration
                if (StringUtils.isNotBlank(onlineDeploymentName)) {
                    // A deployment missing from the map counts as 0%. For example, traffic
                    // {"blue": 100} with the name "green" gives 0, which leads to the UNHEALTHY
                    // error "set to 0% instead of 100%". The same map with "blue" gives 100 and no
                    // message.
                    int trafficForDefinedOnlineDeployment = traffic.getOrDefault(onlineDeploymentName, 0);
                    // The empty-map test comes before the zero test, so an endpoint with no
                    // traffic at all gets the "missing in the Online Endpoint" error instead of a
                    // 0% traffic message.
                    if (traffic.isEmpty()) {
                        // No traffic configured at all on the endpoint
                        trafficHealth = DeploymentHealth.UNHEALTHY;
                        endpointHealthMessages.withErrorV(
                                DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED,
                                "Online Deployment '%s' is missing in the Online Endpoint '%s'.",
                                onlineDeploymentName,
                                onlineEndpointName
                        );
                    } else if (trafficForDefinedOnlineDeployment == 0) {
                        // 0% traffic for the deployed resource
                        trafficHealth = DeploymentHealth.UNHEALTHY;
                        endpointHealthMessages.withErrorV(
                                DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "The traffic configured for Online Deployment '%s' associated to the Online Endpoint '%s' is set to %s%% instead of 100%%.",
                                onlineDeploymentName,
                                onlineEndpointName,
                                trafficForDefinedOnlineDeployment
                        );
                    } else if (trafficForDefinedOnlineDeployment != 100) {
                        // Non-standard traffic set for the deployed resource
                        trafficHealth = DeploymentHealth.WARNING;
                        endpointHealthMessages.withWarningV(
                                DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "The traffic configured for Online Deployment '%s' associated to the Online Endpoint '%s' is set to %s%% instead of 100%%.",
                                onlineDeploymentName,
                                onlineEndpointName,
                                trafficForDefinedOnlineDeployment
                        );
                    } // else 100% required traffic set for the deployed resource -> go on
                    // The result is folded in here because trafficHealth is overwritten with
                    // WARNING by the loop below. Without this step an UNHEALTHY traffic result
                    // would be lost.
                    endpointHealth = endpointHealth.getSeverer(trafficHealth);
                }

                // Check non-expected deployments in traffic configuration
                for (Map.Entry<String, Integer> trafficEntry : traffic.entrySet()) {
                    // Every traffic key that differs from the declared name is flagged. When no
                    // deployment name is stored, every key counts as unmanaged.
                    if (!StringUtils.equals(trafficEntry.getKey(), onlineDeploymentName)) {
                        // Unexpected unmanaged online deployment is defined, it may cause unnecessary costs
                        trafficHealth = DeploymentHealth.WARNING;
                        endpointHealthMessages.withWarningV(
                                DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "Unexpected unmanaged Online Deployment '%s' associated to the Online Endpoint '%s'. Its traffic is set to %s%%. You might be incurring in unnecessary costs.",
                                trafficEntry.getKey(),
                                onlineEndpointName,
                                trafficEntry.getValue()
                        );
                    }
                }
                // trafficHealth here is either the value from the first check or WARNING from the
                // loop. Folding it again keeps the loop's warning even when the first check found
                // 100%.
                endpointHealth = endpointHealth.getSeverer(trafficHealth);

                // Check health of online endpoint based on its reported status
                AzureMLResource.ResourceProvisioningState endpointState = deployedOnlineEndpoint.provisioningState;
                // Mapping the provisioning state to a health value and its messages is left to
                // AzureMLUtils. Its health is merged with getSeverer, so a failing state can
                // override a healthy traffic result.
                Pair<DeploymentHealth, InfoMessages> onlineEndpointHealth = AzureMLUtils.getEndpointHealthFromState(endpointState);
                endpointHealth = endpointHealth.getSeverer(onlineEndpointHealth.first);
                endpointHealthMessages.mergeFrom(onlineEndpointHealth.second);

            } else if (!endpointShouldExist) {

                // Declared deployment is incomplete, not all resources defined, halt here
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
                // A blank stored endpoint name with no deployed endpoint means the declaration
                // itself is missing a resource. This is reported as OUT_OF_SYNC with a warning,
                // not as UNHEALTHY.
                endpointHealthMessages.withWarning(
                        DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_INCOMPLETE,
                        "The deployment is incomplete"
                );

            } else {

                // Endpoint does not exists when enabled deployment is expecting it
                String message = "Online Endpoint '%s' is not present in AzureML. Updating the deployment should create it.";
                // The endpoint is declared but missing in AzureML. The stored name is used because
                // there is no deployed endpoint to take a name from.
                logger.warnV(message, storedSummary.onlineEndpoint.name);
                endpointHealth = DeploymentHealth.UNHEALTHY;
                endpointHealthMessages.withErrorV(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                    message, storedSummary.onlineEndpoint.name
                );
            }

        } else {

            // When the deployment is disabled, ensure the Online Endpoint is deleted or being deleted
            if (exists && !AzureMLResource.ResourceProvisioningState.DELETING.equals(onlineEndpointProvisioningState)) {
                // An endpoint still present while the deployment is disabled is out of sync. An
                // endpoint in the DELETING state is let through to the DISABLED branch below,
                // because its removal is already under way.
                endpointHealthMessages.withWarning(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                    String.format(
                        "The deployment is disabled but the AzureML Online Endpoint '%s' exists. " +
                        "Update your deployment to completely disable it.",
                        onlineEndpointName
                    )
                );
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {

                // Online Endpoint is absent or being deleted, so report the DISABLED status
                endpointHealth = DeploymentHealth.DISABLED;
                // This branch also covers an endpoint that was never declared. Any disabled
                // deployment without a live endpoint reports DISABLED with an info message.
                endpointHealthMessages.withInfo(
                    DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT,
                    "Update the deployment settings in order to enable it again."
                );
            }
        }

        // The pair carries the combined health in first and the messages in second; both callers
        // unpack it the same way.
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Returns messages only; each one's level (info, warning, error) carries its weight. Its
     * structure mirrors the endpoint check: provisioning state when present, an incomplete warning
     * when undeclared, an error when declared but missing, and a warning when a disabled
     * deployment still exists.
     */
    private InfoMessages checkOnlineDeploymentHealth(@Nonnull AzureMLOnlineDeployment storedOnlineDeployment,
                                                     @Nullable AzureMLOnlineDeployment deployedOnlineDeployment,
                                                     boolean isDeploymentEnabled) {

        // Init
        InfoMessages deploymentHealthMessages = new InfoMessages();
        String onlineDeploymentName = storedOnlineDeployment.name;
        boolean exists = deployedOnlineDeployment != null;
        // As in the other checks, a blank stored name means the online deployment was not
        // declared.
        boolean onlineDeploymentShouldExist = StringUtils.isNotBlank(onlineDeploymentName);

        if (isDeploymentEnabled) {

            if (exists) {

                // Report human readable status about the deployment based on the provided provisioning state
                AzureMLOnlineDeployment.DeploymentProvisioningState deploymentState =
                    deployedOnlineDeployment.provisioningState;
                // Each known provisioning state maps to its own code with empty text, so the code
                // alone identifies the state. CREATING, SCALING, UPDATING and SUCCEEDED give info,
                // DELETING gives a warning, and FAILED and CANCELED give errors. Any other state
                // falls through to a warning that includes the state name.
                if (AzureMLOnlineDeployment.DeploymentProvisioningState.CREATING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_CREATING_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.DELETING.equals(deploymentState)) {
                    deploymentHealthMessages.withWarning(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_DELETING_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.SCALING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_SCALING_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.UPDATING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_UPDATING_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.SUCCEEDED.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_SUCCEEDED_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.FAILED.equals(deploymentState)) {
                    // FAILED and CANCELED are the only states reported as errors.
                    deploymentHealthMessages.withError(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_FAILED_STATE,
                        ""
                    );
                } else if (AzureMLOnlineDeployment.DeploymentProvisioningState.CANCELED.equals(deploymentState)) {
                    deploymentHealthMessages.withError(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_CANCELED_STATE,
                        ""
                    );
                } else {
                    // None of the known provisioning states
                    deploymentHealthMessages.withWarningV(
                        DeployerCodes.INFO_API_DEPLOYER_AZUREML_UNKNOWN_STATE,
                        "The AzureML Online Deployment is in status %s",
                        deploymentState.getName()
                    );
                }

            } else if (!onlineDeploymentShouldExist) {

                // Declared deployment is incomplete, not all resources defined, halt here
                deploymentHealthMessages.withWarning(
                    DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_INCOMPLETE,
                    "The deployment is incomplete"
                );

            } else {

                // Deployment does not exists when enabled deployment is expecting it, this is an error
                String message = "Online Deployment '%s' is not present in AzureML. Updating the deployment should create it.";
                // The declared online deployment is missing in AzureML. This is logged as a
                // warning but reported as an error message.
                logger.warnV(message, onlineDeploymentName);
                deploymentHealthMessages.withErrorV(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                    message, onlineDeploymentName
                );
            }

        } else {

            // When the deployment is disabled, ensure the Online Deployment is deleted
            if (exists) {
                // Unlike the endpoint check, there is no exception here for the DELETING state.
                // Any online deployment that still exists while the deployment is disabled gets
                // this warning.
                deploymentHealthMessages.withWarning(
                    DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                    String.format(
                        "The deployment is disabled but the AzureML Online Deployment '%s' exists. " +
                            "Update your deployment to completely disable it.",
                        onlineDeploymentName
                    )
                );
            }
        }

        return deploymentHealthMessages;
    }

    /**
     * A single static logger shared by every reporter instance. Its initializer runs when the
     * class loads, so its position after the methods does not matter.
     */
    private static final DKULogger logger = DKULogger.getLogger(
        "dku.deployer.deployment.actual.azureml.status-reporter");
}
