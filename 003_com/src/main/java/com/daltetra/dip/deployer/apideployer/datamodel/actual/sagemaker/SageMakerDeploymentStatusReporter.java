/*
 * Turns the SageMaker resources of one deployment into a DeploymentStatusReport of health and info
 * messages. The basic checks look only at the endpoint. The full check first compares the stored
 * summary with the deployed one for the model, the endpoint config and the endpoint, then adds
 * endpoint health. Both paths end in the same private decision on deployment enablement, resource
 * existence and whether the resource should exist. The state of the real endpoint is mapped to a
 * health by SageMakerUtils.getEndpointHealth.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import static com.daltetra.dip.deployer.common.DeployerCodes.*;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointConfigComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.comparator.SageMakerModelComparator;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.EndpointSummary;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class SageMakerDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.status-reporter");

    public SageMakerDeploymentStatusReporter(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }

    /**
     * Lighter than computeFullCheck: only checks the health of the given endpoint
     */
    public DeploymentStatusReport computeBasicCheck(SageMakerEndpoint endpoint, boolean isDeploymentEnabled) {
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // Status and failure reason stay null when SageMaker has no description of the endpoint;
        // the private check then takes the absent branches and does not read them.
        String endpointStatus = null;
        boolean exists = endpoint.resourceDescription.isPresent();
        String failureMessage = null;
        if (exists) {
            DescribeEndpointResponse deployedEndpointDescription = endpoint.resourceDescription.get();
            endpointStatus = deployedEndpointDescription.endpointStatus().toString();
            failureMessage = deployedEndpointDescription.failureReason();
        }

        // Compute information for endpoint
        var endpointStatusReport = checkEndpointHealth(endpoint.name, endpointStatus, exists, endpoint.resourceShouldExist,failureMessage, isDeploymentEnabled);
        basicStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        return basicStatusReport;
    }

    /**
     * Works from a list-style summary, which carries no failure reason, so null is passed as the
     * failure message. With null deployment info the name is empty and the endpoint is not
     * expected to exist. If the summary is also null and the deployment is enabled, the result is
     * OUT_OF_SYNC with a warning that the deployment is incomplete.
     */
    public DeploymentStatusReport computeBasicCheck(@Nullable EndpointSummary endpointSummary, @Nullable SageMakerDeploymentInfo lastDeploymentInfo, boolean isDeploymentEnabled) {
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        var endpointName = !Objects.isNull(lastDeploymentInfo) ? lastDeploymentInfo.sageMakerEndpointName : "";
        boolean exists = endpointSummary != null;
        // A blank recorded endpoint name counts the same as no deployment info, so a deployment
        // that never got as far as naming its endpoint is reported as incomplete, not as missing.
        var endpointShouldExist = !Objects.isNull(lastDeploymentInfo) && StringUtils.isNotBlank(lastDeploymentInfo.sageMakerEndpointName);

        String endpointStatus = null;
        if (exists) {
            endpointStatus = endpointSummary.endpointStatus().toString();
        }

        // Compute information for endpoint
        var endpointStatusReport = checkEndpointHealth(endpointName, endpointStatus, exists, endpointShouldExist, null, isDeploymentEnabled);
        basicStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        return basicStatusReport;
    }

    /**
     * The three sync checks run first and only add messages. Any message at all, including the
     * transient-state warning from the endpoint check, marks the report out of sync. Endpoint
     * health messages are merged only after that test, so they never set isOutOfSync by
     * themselves. Every argument and the summary components it reads must be non-null.
     */
    public DeploymentStatusReport computeFullCheck(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary, boolean isDeploymentEnabled) {
        DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // Deployed Model
        fullStatusReport.statusMessages.mergeFrom(checkDeployedModelSync(storedSummary, deployedSummary));

        // Deployed Endpoint Config
        fullStatusReport.statusMessages.mergeFrom(checkDeployedEndpointConfigSync(storedSummary, deployedSummary));

        // Deployed Endpoint
        fullStatusReport.statusMessages.mergeFrom(checkDeployedEndpointSync(storedSummary, deployedSummary));

        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        // Compute information for endpoint
        var endpointStatusReport = checkEndpointHealth(deployedSummary.endpoint, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        // OUT_OF_SYNC may already have been set above; this second call passes the endpoint health
        // on to setHealthWithSeverity, which decides how the two are combined.
        fullStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        return fullStatusReport;
    }

    /**
     * Extracts status and failure reason from an optional endpoint description, in the same way as
     * the first computeBasicCheck, before the shared decision.
     */
    private Pair<DeploymentHealth, InfoMessages> checkEndpointHealth(SageMakerEndpoint endpoint, boolean isDeploymentEnabled) {
        String endpointStatus = null;
        boolean exists = endpoint.resourceDescription.isPresent();
        String failureMessage = null;
        if (exists) {
            DescribeEndpointResponse deployedEndpointDescription = endpoint.resourceDescription.get();
            endpointStatus = deployedEndpointDescription.endpointStatus().toString();
            failureMessage = deployedEndpointDescription.failureReason();
        }

        return checkEndpointHealth(endpoint.name, endpointStatus, exists, endpoint.resourceShouldExist, failureMessage, isDeploymentEnabled);
    }

    /**
     * Decision table. Enabled and existing: health and messages come from SageMakerUtils. Enabled,
     * absent and not expected: OUT_OF_SYNC with an incomplete-deployment warning. Enabled, absent
     * but expected: UNHEALTHY with an error. Disabled but existing: OUT_OF_SYNC with a warning.
     * Disabled and absent: DISABLED with an info message.
     */
    private Pair<DeploymentHealth, InfoMessages> checkEndpointHealth(String endpointName, @Nullable String endpointStatus, boolean exists, boolean endpointShouldExist, @Nullable String failureMessage, boolean isDeploymentEnabled) {
        InfoMessages endpointHealthMessages = new InfoMessages();
        DeploymentHealth endpointHealth;
        if (isDeploymentEnabled) {
            if (exists) {
                Pair<DeploymentHealth, InfoMessages> sageMakerEndpointHealth = SageMakerUtils.getEndpointHealth(endpointStatus, failureMessage);
                endpointHealth = sageMakerEndpointHealth.first;
                endpointHealthMessages.mergeFrom(sageMakerEndpointHealth.second);
            } else if (!endpointShouldExist) {
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
                endpointHealthMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE, "The deployment is incomplete.");
            } else {
                // The template holds a %s placeholder; the name is filled in both by the logger
                // and by withErrorV.
                String message = "Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.";
                logger.warnV(message, endpointName);
                endpointHealth = DeploymentHealth.UNHEALTHY;
                endpointHealthMessages.withErrorV(ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message, endpointName);
            }
        } else {
            if (exists) {
                endpointHealthMessages.withWarning(ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, String.format("The deployment is disabled but the SageMaker Endpoint '%s' exists. Update your deployment to completely disable it.", endpointName));
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {
                endpointHealth = DeploymentHealth.DISABLED;
                endpointHealthMessages.withInfo(INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT, "Update the deployment settings in order to enable it again.");
            }
        }
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * A model that should exist but has no description gives a missing-resource warning. A
     * described model is compared with the stored one on its fields and its tags. An absent model
     * that was never expected produces no message.
     */
    private InfoMessages checkDeployedModelSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages modelOutOfSyncMessages = new InfoMessages();

        SageMakerModel storedModel = storedSummary.model;
        SageMakerModel deployedModel = deployedSummary.model;
        String modelName = deployedModel.name;

        if (deployedModel.resourceShouldExist && !deployedModel.resourceDescription.isPresent()) {
            String missingMessage = "The latest deployed SageMaker Model %s is missing, so it is likely someone has deleted the SageMaker model manually.";
            logger.warnV(missingMessage, modelName);
            modelOutOfSyncMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, missingMessage, modelName);
        } else if (deployedModel.resourceDescription.isPresent()) {
            SageMakerModelComparator modelComparator = new SageMakerModelComparator(storedModel);
            // Either difference triggers reporting, but the warnings listed are only those
            // returned by reportOutOfSyncFields for the deployed model.
            if (modelComparator.isOutOfSync(deployedModel) || modelComparator.areTagsOutOfSync(deployedModel.tags)) {
                for (String outOfSyncField : modelComparator.reportOutOfSyncFields(deployedModel)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    modelOutOfSyncMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("SageMaker model %s is synchronized.", modelName);
            }
        }
        return modelOutOfSyncMessages;
    }

    /**
     * Follows the same missing, compare or silent pattern as the model check. The comparison also
     * receives the deployed model, since the endpoint config refers to it.
     */
    private InfoMessages checkDeployedEndpointConfigSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages endpointConfigOutOfSyncMessages = new InfoMessages();

        SageMakerEndpointConfig storedEndpointConfig = storedSummary.endpointConfig;
        SageMakerEndpointConfig deployedEndpointConfig = deployedSummary.endpointConfig;
        String endpointConfigName = deployedEndpointConfig.name;

        if (deployedEndpointConfig.resourceShouldExist && !deployedEndpointConfig.resourceDescription.isPresent()) {
            String missingMessage = "The latest deployed SageMaker endpoint configuration %s is missing, so it is likely someone has deleted the SageMaker endpoint configuration manually.";
            logger.warnV(missingMessage, endpointConfigName);
            endpointConfigOutOfSyncMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, missingMessage, endpointConfigName);
        } else if (deployedEndpointConfig.resourceDescription.isPresent()) {
            SageMakerEndpointConfigComparator endpointConfigComparator = new SageMakerEndpointConfigComparator(storedEndpointConfig);
            if (endpointConfigComparator.isOutOfSync(deployedEndpointConfig, deployedSummary.model) || endpointConfigComparator.areTagsOutOfSync(deployedEndpointConfig.tags)) {
                for (String outOfSyncField : endpointConfigComparator.reportOutOfSyncFields(deployedEndpointConfig)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    endpointConfigOutOfSyncMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("SageMaker endpoint config %s is synchronized.", endpointConfigName);
            }
        }
        return endpointConfigOutOfSyncMessages;
    }

    /**
     * Has no missing-resource branch, because an endpoint absence is reported by the health check
     * in computeFullCheck instead. A transient description is only partial, so it skips the
     * comparison and gives a single warning asking for a refresh.
     */
    private InfoMessages checkDeployedEndpointSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages endpointHealthMessages = new InfoMessages();

        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;
        String endpointName = deployedEndpoint.name;

        if (deployedEndpoint.resourceDescription.isPresent()) {
            SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);
            if (deployedEndpoint.isDescriptionTransient) {
                String message = "Unable to retrieve all the information for SageMaker endpoint %s since it is in a transient state. Refresh to retrieve again the information.";
                endpointHealthMessages.withWarningV(INFO_API_DEPLOYER_SAGEMAKER_TRANSIENT_STATE, message, endpointName);
            } else if (endpointComparator.isOutOfSync(deployedEndpoint, deployedSummary.endpointConfig) || endpointComparator.areTagsOutOfSync(deployedEndpoint.tags)) {
                for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(deployedEndpoint)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    endpointHealthMessages.withWarningV(ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }

                // The failure reason is reported only inside the out-of-sync branch, so a failure
                // on an endpoint that otherwise matches the stored one adds no error here.
                String failureMessage = deployedEndpoint.resourceDescription.get().failureReason();
                if (StringUtils.isNotBlank(failureMessage)) {
                    String messageWithFailure = "The last update process has failed with the following message: %s";
                    endpointHealthMessages.withErrorV(ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, messageWithFailure, failureMessage);
                }
            } else {
                logger.debugV("SageMaker endpoint %s is synchronized.", endpointName);
            }
        }

        return endpointHealthMessages;
    }
}
