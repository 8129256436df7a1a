/*
 * Builds a status report for one AzureML deployment by comparing the stored managed configuration
 * with what AzureML currently reports. The basic check compares only the Online Endpoint, while
 * the full check also compares the model, environment and Online Deployment and adds messages
 * about the Online Deployment's provisioning state. Each public method first collects sync
 * messages from checkResourceSync and flags the report as out of sync if any were produced. It
 * then applies the health and messages from checkOnlineEndpointHealth. The infra and deployment
 * ids inherited from the superclass label every report, and one static logger is shared by all
 * checks.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml;

import static com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth.DISABLED;
import static com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth.HEALTHY;
import static com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth.OUT_OF_SYNC;
import static com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth.UNHEALTHY;
import static com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth.WARNING;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLEnvironmentComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLModelComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineDeploymentComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLOnlineEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml.comparator.AzureMLResourceComparator;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineDeployment.DeploymentProvisioningState;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLResource.ResourceProvisioningState;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Does not keep state between calls, so one instance can produce any number of reports for the
 * same infra and deployment.
 */
public class AzureMLDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    /**
     * Both ids are handed to the superclass and copied into every DeploymentStatusReport this
     * instance builds.
     */
    public AzureMLDeploymentStatusReporter(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }

    /**
     * The deployed endpoint may be null when AzureML has none. When the deployment is disabled,
     * the sync comparison is skipped, so only the endpoint health logic decides the outcome, for
     * example DISABLED.
     */
    public DeploymentStatusReport computeBasicCheck(@NonNull AzureMLDeploymentSummary storedSummary,
                                                    @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint,
                                                    boolean isDeploymentEnabled) {
        // A fresh report per call keeps messages from separate checks from accumulating.
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);
        // Model, Environment and Online Deployment configuration are not evaluated in basic checks
        if (isDeploymentEnabled) {
            basicStatusReport.statusMessages.mergeFrom(checkResourceSync(storedSummary.onlineEndpoint, deployedOnlineEndpoint,
                    new AzureMLOnlineEndpointComparator(storedSummary.onlineEndpoint)));
            // At this point the report only holds sync messages, so any message means a difference
            // was found. This test must run before the health messages are merged below, or health
            // warnings would also set isOutOfSync.
            if(!basicStatusReport.statusMessages.isEmpty()) {
                basicStatusReport.isOutOfSync = true;
                basicStatusReport.setHealthWithSeverity(OUT_OF_SYNC);
            }
        }

        // Runs whether or not the deployment is enabled, because the disabled branch of the
        // endpoint check is what yields the DISABLED health and its info message.
        Pair<DeploymentHealth, InfoMessages> onlineEndpointStatusReport = checkOnlineEndpointHealth(storedSummary, deployedOnlineEndpoint, isDeploymentEnabled);
        basicStatusReport.statusMessages.mergeFrom(onlineEndpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(onlineEndpointStatusReport.first);

        return basicStatusReport;
    }

    /**
     * Unlike the basic check, the sync comparisons run even when the deployment is disabled. A
     * deployed resource that AzureML lacks arrives as null and is handled by checkResourceSync.
     */
    public DeploymentStatusReport computeFullCheck(@NonNull AzureMLDeploymentSummary storedSummary,
                                                   @NonNull AzureMLDeploymentSummary deployedSummary,
                                                   boolean isDeploymentEnabled) {
        // Each call starts from an empty report, so messages never carry over between runs.
        DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);
        // Check sync status of all resources against its managed config
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(storedSummary.model, deployedSummary.model,
                new AzureMLModelComparator(storedSummary.model)));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(storedSummary.environment, deployedSummary.environment,
                new AzureMLEnvironmentComparator(storedSummary.environment)));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(storedSummary.onlineEndpoint, deployedSummary.onlineEndpoint,
                new AzureMLOnlineEndpointComparator(storedSummary.onlineEndpoint)));
        fullStatusReport.statusMessages.mergeFrom(checkResourceSync(storedSummary.onlineDeployment, deployedSummary.onlineDeployment,
                new AzureMLOnlineDeploymentComparator(storedSummary.onlineDeployment)));
        // Checked before any health messages are merged, so only sync differences from the four
        // resources mark the report out of sync.
        if(!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(OUT_OF_SYNC);
        }

        Pair<DeploymentHealth, InfoMessages> onlineEndpointStatusReport = checkOnlineEndpointHealth(storedSummary, deployedSummary.onlineEndpoint, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(onlineEndpointStatusReport.second);
        fullStatusReport.setHealthWithSeverity(onlineEndpointStatusReport.first);

        // The Online Deployment check contributes messages only; it returns no health value, so
        // the report's health is left as the sync and endpoint steps set it.
        InfoMessages onlineDeploymentStatusHealthMessages = checkOnlineDeploymentHealth(storedSummary.onlineDeployment, deployedSummary.onlineDeployment, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(onlineDeploymentStatusHealthMessages);

        return fullStatusReport;
    }

    /**
     * Returns an empty message set when the resource is neither configured nor deployed. A
     * deployed resource is compared field by field even when the stored name is blank.
     */
    private <T extends AzureMLResource> InfoMessages checkResourceSync(@NonNull T storedResource, @Nullable T deployedResource,
                                                                       @NonNull AzureMLResourceComparator<T> comparator) {
        InfoMessages resourceOutOfSyncMessages = new InfoMessages();

        // isNotBlank treats null, empty and whitespace-only names alike, so any of them means no
        // resource is expected.
        boolean resourceShouldExist = StringUtils.isNotBlank(storedResource.name);
        // Check if the resource existence matches the related managed deployment config
        if (resourceShouldExist && deployedResource == null) {
            // The same template serves both the log line and the error message, with the resource
            // type label and name filling its two placeholders.
            String message = "%s '%s' is not present in AzureML. Updating the deployment should create it.";
            logger.errorV(message, storedResource.getResourceTypeLabel(), storedResource.name);
            resourceOutOfSyncMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                    message, storedResource.getResourceTypeLabel(), storedResource.name);
        } else if(deployedResource != null) {
            // Check if the resource matches the related managed deployment config
            Set<String> outOfSyncReport = comparator.reportOutOfSyncFields(deployedResource);
            // Tag differences are added into the set returned for field differences, so that set
            // must be mutable. Duplicate entries collapse because it is a Set.
            outOfSyncReport.addAll(comparator.reportOutOfSyncNonDSSTags(deployedResource.tags));
            if (!outOfSyncReport.isEmpty()) {
                for(String outOfSyncField: outOfSyncReport) {
                    logger.warnV("AzureML %s '%s' out of sync. %s", storedResource.getResourceTypeLabel(), deployedResource.name, outOfSyncField);
                    // Each differing field becomes its own warning. For example, two changed
                    // fields plus one changed tag give three warnings under the same code.
                    resourceOutOfSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("AzureML %s '%s' is synchronized.", storedResource.getResourceTypeLabel(), storedResource.name);
            }
        }
        return resourceOutOfSyncMessages;
    }

    /**
     * Starts at HEALTHY and raises the level step by step with getSeverer. Missing names fall back
     * to "" so the message templates always have an argument.
     */
    private Pair<DeploymentHealth, InfoMessages> checkOnlineEndpointHealth(@NonNull AzureMLDeploymentSummary storedSummary,
                                                                           @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint,
                                                                           boolean isDeploymentEnabled) {
        InfoMessages endpointHealthMessages = new InfoMessages();
        DeploymentHealth endpointHealth = HEALTHY;

        String onlineEndpointName = deployedOnlineEndpoint != null ? deployedOnlineEndpoint.name: "";
        String onlineDeploymentName = storedSummary.onlineDeployment != null ? storedSummary.onlineDeployment.name: "";
        boolean exists = deployedOnlineEndpoint != null;
        // The stored endpoint object itself is dereferenced here, so the stored summary must
        // always carry one, even when its name is blank.
        boolean endpointShouldExist = StringUtils.isNotBlank(storedSummary.onlineEndpoint.name);
        // An absent endpoint gets an empty map so the traffic logic below never handles a null
        // map.
        Map<String, Integer> traffic = deployedOnlineEndpoint != null ? deployedOnlineEndpoint.traffic: new HashMap<>();
        ResourceProvisioningState onlineEndpointProvisioningState = exists ? deployedOnlineEndpoint.provisioningState: null;
        if (isDeploymentEnabled) {
            if(exists) {
                // If the endpoint exists, then check its traffic and health
                DeploymentHealth trafficHealth = HEALTHY;
                // Example with configured deployment "blue": traffic {blue:100} stays HEALTHY; {}
                // gives UNHEALTHY; {green:100} gives UNHEALTHY for blue at 0% plus an unmanaged
                // warning for green; {blue:50, green:50} gives a WARNING for blue and another for
                // green.
                if (StringUtils.isNotBlank(onlineDeploymentName)) {
                    // When there's an OnlineDeployment configured in the deployment. It should always have 100% traffic
                    int trafficForDefinedOnlineDeployment = traffic.getOrDefault(onlineDeploymentName, 0);
                    if(traffic.isEmpty()) {
                        // Check if the endpoint has no Online Deployment at all
                        trafficHealth = UNHEALTHY;
                        endpointHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_ENDPOINT_HAS_NO_MODEL_DEPLOYED,
                                "Online Deployment '%s' is missing in the Online Endpoint '%s'.", onlineDeploymentName, onlineEndpointName);
                    } else if (trafficForDefinedOnlineDeployment == 0) {
                        // Check if there is an Online Deployment with no traffic
                        trafficHealth = UNHEALTHY;
                        endpointHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "The traffic configured for Online Deployment '%s' associated to the Online Endpoint '%s' is " +
                                        "set to %s%% instead of 100%%.", onlineDeploymentName, onlineEndpointName, trafficForDefinedOnlineDeployment);
                    } else if (trafficForDefinedOnlineDeployment != 100) {
                        // Check if there is an Online Deployment but it's not set to 100%
                        trafficHealth = WARNING;
                        endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "The traffic configured for Online Deployment '%s' associated to the Online Endpoint '%s' is " +
                                        "set to %s%% instead of 100%%.", onlineDeploymentName, onlineEndpointName, trafficForDefinedOnlineDeployment);

                    }
                    // Folding trafficHealth in here, before the loop below can reassign it to
                    // WARNING, keeps an UNHEALTHY traffic verdict from being lost.
                    endpointHealth = endpointHealth.getSeverer(trafficHealth);
                }

                // When no Online Deployment is configured, the name is "", so every key in the
                // traffic map is reported as unmanaged.
                for(Entry<String, Integer> trafficEntry: traffic.entrySet()) {
                    if(!StringUtils.equals(trafficEntry.getKey(), onlineDeploymentName)) {
                        trafficHealth = WARNING;
                        endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_AZUREML_ENDPOINT_TRAFFIC,
                                "Unexpected unmanaged Online Deployment '%s' associated to the Online Endpoint '%s'. Its traffic is set to %s%%. You might be incurring in unnecessary costs.",
                                trafficEntry.getKey(), onlineEndpointName, trafficEntry.getValue());
                    }
                }
                endpointHealth = endpointHealth.getSeverer(trafficHealth);
                //Extracting endpoint health from its provisioned state
                ResourceProvisioningState endpointState = deployedOnlineEndpoint.provisioningState;
                // The endpoint's provisioning state is turned into a health and messages by
                // AzureMLUtils; both are combined with the traffic result.
                Pair<DeploymentHealth, InfoMessages> onlineEndpointHealth = AzureMLUtils.getEndpointHealthFromState(endpointState);
                endpointHealth = endpointHealth.getSeverer(onlineEndpointHealth.first);
                endpointHealthMessages.mergeFrom(onlineEndpointHealth.second);
            } else {
                // If the endpoint doesn't exist, then conclude the evaluation with the result
                // If the endpoint is configured, it's a problem. Otherwise, this situation should be OUT_OF_SYNC
                if(!endpointShouldExist) {
                    // With no endpoint name stored, the configuration itself is incomplete, so
                    // this is reported as OUT_OF_SYNC with a warning rather than as an error.
                    endpointHealth = OUT_OF_SYNC;
                    endpointHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_INCOMPLETE, "The deployment is incomplete");
                } else {
                    String message = "Online Endpoint '%s' is not present in AzureML. Updating the deployment should create it.";
                    // A configured endpoint that AzureML does not have is treated as UNHEALTHY,
                    // since nothing can serve requests.
                    endpointHealth = UNHEALTHY;
                    endpointHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message,
                            storedSummary.onlineEndpoint.name);
                }
            }
        } else {
            // If disabled, then the valid state is having everything non-existent to be really deployment disabled. DELETING state can be obviated.
            if (!exists || ResourceProvisioningState.DELETING.equals(onlineEndpointProvisioningState)) {
                // From DSS perspective, the deployment is disabled
                endpointHealth = DISABLED;
                // Reached when the endpoint is absent or already being deleted; a DELETING
                // endpoint counts as gone so the report does not flip to out of sync during
                // teardown.
                endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT,
                        "Update the deployment settings in order to enable it again.");
            } else {
                // The deployment is disabled but the endpoint still exists
                endpointHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the AzureML Online Endpoint '%s' exists. Update your deployment to completely disable it."
                        , onlineEndpointName));
                // The endpoint name here comes from the deployed endpoint, which is known to exist
                // in this branch.
                endpointHealth = OUT_OF_SYNC;
            }
        }
        // Callers merge the messages and apply the health separately, which is why both travel
        // together in a Pair.
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Turns the deployed Online Deployment's provisioning state into one message whose level
     * depends on the state. No health value is produced, so callers only merge the result.
     */
    private InfoMessages checkOnlineDeploymentHealth(@NonNull AzureMLOnlineDeployment storedOnlineDeployment,
                                                     @Nullable AzureMLOnlineDeployment deployedOnlineDeployment,
                                                     boolean isDeploymentEnabled) {
        InfoMessages deploymentHealthMessages = new InfoMessages();

        String onlineDeploymentName = storedOnlineDeployment.name;
        boolean exists = deployedOnlineDeployment != null;
        boolean onlineDeploymentShouldExist = StringUtils.isNotBlank(onlineDeploymentName);
        if (isDeploymentEnabled) {
            if(exists) {
                // If the online deployment exists, then report its provisioning state
                DeploymentProvisioningState deploymentState = deployedOnlineDeployment.provisioningState;
                // The mapping is: CREATING, SCALING, UPDATING and SUCCEEDED give info; DELETING
                // gives a warning; FAILED and CANCELED give errors. Any other state gives a
                // warning that includes the state's name.
                if (DeploymentProvisioningState.CREATING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_CREATING_STATE, "");
                } else if (DeploymentProvisioningState.DELETING.equals(deploymentState)) {
                    deploymentHealthMessages.withWarning(DeployerCodes.INFO_API_DEPLOYER_AZUREML_DELETING_STATE, "");
                } else if (DeploymentProvisioningState.SCALING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_SCALING_STATE, "");
                } else if (DeploymentProvisioningState.UPDATING.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_UPDATING_STATE, "");
                } else if (DeploymentProvisioningState.SUCCEEDED.equals(deploymentState)) {
                    deploymentHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_AZUREML_SUCCEEDED_STATE, "");
                } else if (DeploymentProvisioningState.FAILED.equals(deploymentState)) {
                    deploymentHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_AZUREML_FAILED_STATE, "");
                } else if (DeploymentProvisioningState.CANCELED.equals(deploymentState)) {
                    deploymentHealthMessages.withError(DeployerCodes.INFO_API_DEPLOYER_AZUREML_CANCELED_STATE, "");
                } else {
                    deploymentHealthMessages.withWarningV(DeployerCodes.INFO_API_DEPLOYER_AZUREML_UNKNOWN_STATE, "The AzureML Online Deployment is in status %s", deploymentState.getName());
                }
            } else {
                // If the deployment doesn't exist, then conclude the evaluation with the result
                if(!onlineDeploymentShouldExist) {
                    // No Online Deployment name stored means the configuration is incomplete,
                    // which is reported as a warning, not an error.
                    deploymentHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_AZUREML_DEPLOYMENT_INCOMPLETE, "The deployment is incomplete");
                } else {
                    String message = "Online Deployment '%s' is not present in AzureML. Updating the deployment should create it.";
                    logger.warnV(message, onlineDeploymentName);
                    // A configured but missing Online Deployment is recorded as an error in the
                    // returned messages.
                    deploymentHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message,
                            onlineDeploymentName);
                }
            }
        } else {
            // The deployment is disabled but the online deployment still exists
            if (exists) {
                // When the deployment is disabled, only a leftover Online Deployment is reported;
                // its absence adds nothing because the endpoint check already emits the DISABLED
                // info.
                deploymentHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the AzureML Online Deployment '%s' exists. Update your deployment to completely disable it."
                        , onlineDeploymentName));
            }
        }
        return deploymentHealthMessages;
    }

    /**
     * Static, so it is initialized when the class loads and shared by every instance. The sync and
     * Online Deployment checks write to it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.azureml.status-reporter");
}
