/*
 * Builds a DeploymentStatusReport for one SageMaker deployment from two kinds of evidence: the
 * live state of its endpoint, and drift between two SageMakerDeploymentSummary objects. Both basic
 * checks look only at the endpoint, from either a DescribeEndpoint result or a ListEndpoints
 * summary, and both feed the same private six-argument health decision. The full check first runs
 * the model, endpoint configuration and endpoint comparisons, whose warnings accumulate in one
 * report. It then marks that report out of sync if any warning was produced, and finally merges in
 * endpoint health. Each public method creates its own report from the reporter's infraId and
 * deploymentId, so results are never shared between calls.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator.SageMakerEndpointConfigComparator;
import com.daltetra.dip.apideployer.datamodel.actual.sagemaker.comparator.SageMakerModelComparator;
import com.daltetra.dip.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.externalinfras.sagemaker.SageMakerUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointResult;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.EndpointSummary;

import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class SageMakerDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    public SageMakerDeploymentStatusReporter(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }

    //full trust result returned by DescribeEndpoint API and does not need to retrieve the SageMaker model/configuration
    //infos because it just checks if the Endpoint is not broken
    public DeploymentStatusReport computeBasicCheck(SageMakerEndpoint endpoint, boolean isDeploymentEnabled) {
        // When the endpoint has no description, the status and failure reason stay null and exists
        // is false, so the outcome depends only on resourceShouldExist and whether the deployment
        // is enabled.
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        String endpointStatus = null;
        boolean exists = endpoint.resourceDescription.isPresent();
        String failureMessage = null;
        if (exists) {
            DescribeEndpointResult deployedEndpointDescription = endpoint.resourceDescription.get();
            endpointStatus = deployedEndpointDescription.getEndpointStatus();
            failureMessage = deployedEndpointDescription.getFailureReason();
        }
        // Messages are merged before the health is applied, and the health always comes from this
        // single decision.
        Pair<DeploymentHealth, InfoMessages> endpointStatusReport =
                checkEndpointHealth(endpoint.name, endpointStatus, exists, endpoint.resourceShouldExist, failureMessage, isDeploymentEnabled);
        basicStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(endpointStatusReport.first);
        return basicStatusReport;
    }

    //full trust result returned by ListEndpoints API and does not need to retrieve the SageMaker model/configuration
    //infos because it just checks if the Endpoint is not broken. But we cannot list every value of EndpointSummary
    //that we could test, apart for the status and if the endpoint exists.
    public DeploymentStatusReport computeBasicCheck(@Nullable EndpointSummary endpointSummary,
            @Nullable SageMakerDeploymentInfo lastDeploymentInfo, boolean isDeploymentEnabled) {
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // With no previous deployment info the name falls back to an empty string, which is used
        // only inside message text.
        String endpointName = !Objects.isNull(lastDeploymentInfo) ? lastDeploymentInfo.sageMakerEndpointName : "";
        boolean exists = endpointSummary != null;
        // The endpoint is expected only when prior info exists and names a non-blank endpoint. For
        // example, null info, no summary and an enabled deployment gives OUT_OF_SYNC with
        // "incomplete" rather than UNHEALTHY.
        boolean endpointShouldExist = !Objects.isNull(lastDeploymentInfo) && StringUtils.isNotBlank(lastDeploymentInfo.sageMakerEndpointName);
        String endpointStatus = null;
        if (exists) {
            endpointStatus = endpointSummary.getEndpointStatus();
        }
        Pair<DeploymentHealth, InfoMessages> endpointStatusReport =
                checkEndpointHealth(endpointName, endpointStatus, exists, endpointShouldExist, null, isDeploymentEnabled);
        basicStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(endpointStatusReport.first);
        return basicStatusReport;
    }

    /**
     * Runs the sync comparisons first and endpoint health last. Endpoint health therefore cannot
     * influence whether isOutOfSync is set.
     */
    public DeploymentStatusReport computeFullCheck(SageMakerDeploymentSummary storedSummary,
            SageMakerDeploymentSummary deployedSummary, boolean isDeploymentEnabled) {
        DeploymentStatusReport fullStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        // The checks run in order: model, then endpoint configuration, then endpoint. Each returns
        // its own InfoMessages, merged into the same report.
        fullStatusReport.statusMessages.mergeFrom(checkDeployedModelSync(storedSummary, deployedSummary));
        fullStatusReport.statusMessages.mergeFrom(checkDeployedEndpointConfigSync(storedSummary, deployedSummary));
        fullStatusReport.statusMessages.mergeFrom(checkDeployedEndpointSync(storedSummary, deployedSummary));

        // At this point the report holds only sync messages. Any one of them sets the flag,
        // including a missing-resource warning or the transient-state warning.
        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        // This runs after the out-of-sync flag is decided, so endpoint health messages never count
        // toward isOutOfSync, though its health is still applied on top.
        Pair<DeploymentHealth, InfoMessages> endpointStatusReport = checkEndpointHealth(deployedSummary.endpoint, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        fullStatusReport.setHealthWithSeverity(endpointStatusReport.first);
        return fullStatusReport;
    }

    /**
     * Unpacks the optional DescribeEndpoint result in the same way as the first computeBasicCheck,
     * then delegates to the shared decision.
     */
    private Pair<DeploymentHealth, InfoMessages> checkEndpointHealth(SageMakerEndpoint endpoint, boolean isDeploymentEnabled) {
        String endpointStatus = null;
        boolean exists = endpoint.resourceDescription.isPresent();
        String failureMessage = null;
        if (exists) {
            DescribeEndpointResult deployedEndpointDescription = endpoint.resourceDescription.get();
            endpointStatus = deployedEndpointDescription.getEndpointStatus();
            failureMessage = deployedEndpointDescription.getFailureReason();
        }
        return checkEndpointHealth(endpoint.name, endpointStatus, exists, endpoint.resourceShouldExist, failureMessage, isDeploymentEnabled);
    }

    /**
     * Returns exactly one health value plus its messages. An enabled deployment has three outcomes
     * (present, absent and not expected, absent but expected), and a disabled one has two (present
     * or absent).
     */
    private Pair<DeploymentHealth, InfoMessages> checkEndpointHealth(String endpointName, @Nullable String endpointStatus,
            boolean exists, boolean endpointShouldExist, @Nullable String failureMessage, boolean isDeploymentEnabled) {
        DeploymentHealth endpointHealth;
        InfoMessages endpointHealthMessages = new InfoMessages();
        // Endpoint Health
        if (isDeploymentEnabled) {
            if (exists) {
                // Only a present endpoint reaches SageMakerUtils, so the health value and messages
                // for a live status come entirely from there.
                Pair<DeploymentHealth, InfoMessages> sageMakerEndpointHealth =
                        SageMakerUtils.getEndpointHealth(endpointStatus, failureMessage);
                endpointHealth = sageMakerEndpointHealth.first;
                endpointHealthMessages.mergeFrom(sageMakerEndpointHealth.second);
            } else if (!endpointShouldExist){
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
                endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE,
                        "The deployment is incomplete.");
            } else {
                // The same template is logged and stored as an error, with the endpoint name
                // filled in through the varargs of warnV and withErrorV.
                String message = "Endpoint '%s' is not present in SageMaker. Updating the deployment should create it.";
                logger.warnV(message, endpointName);
                endpointHealth = DeploymentHealth.UNHEALTHY;
                endpointHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, message, endpointName);
            }
        } else {
            // A disabled deployment whose endpoint still exists counts as drift (OUT_OF_SYNC), and
            // the message includes the endpoint name.
            if (exists) {
                endpointHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the SageMaker Endpoint '%s' exists. Update your deployment to completely disable it.", endpointName));
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {
                // Disabled and absent is the consistent state, reported as DISABLED with an
                // informational hint only.
                endpointHealth = DeploymentHealth.DISABLED;
                endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT,
                        "Update the deployment settings in order to enable it again.");
            }
        }
        return new Pair<>(endpointHealth, endpointHealthMessages);
    }

    /**
     * Produces warnings only, with no health value. Its messages reach the report through
     * computeFullCheck.
     */
    private InfoMessages checkDeployedModelSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages modelOutOfSyncMessages = new InfoMessages();
        SageMakerModel storedModel = storedSummary.model;

        SageMakerModel deployedModel = deployedSummary.model;
        String modelName = deployedModel.name;
        // A model that should exist but has no description gets a missing-resource warning and is
        // not compared at all.
        if (deployedModel.resourceShouldExist && !deployedModel.resourceDescription.isPresent()) {
            String missingMessage = "The latest deployed SageMaker Model %s is missing, so it is likely someone has deleted the SageMaker model manually.";
            logger.warnV(missingMessage, modelName);
            modelOutOfSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, missingMessage, modelName);
        } else if (deployedModel.resourceDescription.isPresent()) {
            SageMakerModelComparator modelComparator = new SageMakerModelComparator(storedModel);
            // Either kind of drift triggers reporting, and each string from reportOutOfSyncFields
            // becomes one out-of-sync warning.
            if (modelComparator.isOutOfSync(deployedModel) || modelComparator.areTagsOutOfSync(deployedModel.tags)) {
                for (String outOfSyncField: modelComparator.reportOutOfSyncFields(deployedModel)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    modelOutOfSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("SageMaker model %s is synchronized.", modelName);
            }
        }
        return modelOutOfSyncMessages;
    }

    /**
     * Follows the same missing, compare or skip pattern as the model check.
     */
    private InfoMessages checkDeployedEndpointConfigSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages endpointConfigOutOfSyncMessages = new InfoMessages();

        SageMakerEndpointConfig storedEndpointConfig = storedSummary.endpointConfig;
        SageMakerEndpointConfig deployedEndpointConfig = deployedSummary.endpointConfig;

        String endpointConfigName = deployedEndpointConfig.name;
        if (deployedEndpointConfig.resourceShouldExist && !deployedEndpointConfig.resourceDescription.isPresent()) {
            String missingMessage = "The latest deployed SageMaker endpoint configuration %s is missing, so it is likely someone has deleted the SageMaker endpoint configuration manually.";
            logger.warnV(missingMessage, endpointConfigName);
            endpointConfigOutOfSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG, missingMessage, endpointConfigName);
        } else if (deployedEndpointConfig.resourceDescription.isPresent()) {
            SageMakerEndpointConfigComparator endpointConfigComparator = new SageMakerEndpointConfigComparator(storedEndpointConfig);
            // The comparator also receives the deployed model, so the configuration is judged
            // together with the model it is paired with.
            if (endpointConfigComparator.isOutOfSync(deployedEndpointConfig, deployedSummary.model) || endpointConfigComparator.areTagsOutOfSync(deployedEndpointConfig.tags)) {
                for (String outOfSyncField: endpointConfigComparator.reportOutOfSyncFields(deployedEndpointConfig)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    endpointConfigOutOfSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("SageMaker endpoint config %s is synchronized.", endpointConfigName);
            }

        }
        return endpointConfigOutOfSyncMessages;
    }

    /**
     * An absent endpoint gets no message here; its absence is reported by the endpoint health
     * decision in computeFullCheck.
     */
    private InfoMessages checkDeployedEndpointSync(SageMakerDeploymentSummary storedSummary, SageMakerDeploymentSummary deployedSummary) {
        InfoMessages endpointHealthMessages = new InfoMessages();

        SageMakerEndpoint storedEndpoint = storedSummary.endpoint;
        SageMakerEndpoint deployedEndpoint = deployedSummary.endpoint;

        String endpointName = deployedEndpoint.name;
        if (deployedEndpoint.resourceDescription.isPresent()) {
            SageMakerEndpointComparator endpointComparator = new SageMakerEndpointComparator(storedEndpoint);
            // A transient description is not compared. Only a warning is added, and that warning
            // is still enough to make computeFullCheck mark the report out of sync.
            if (deployedEndpoint.isDescriptionTransient) {
                String message = "Unable to retrieve all the information for SageMaker endpoint %s since it is in a transient state. Refresh to retrieve again the information.";
                endpointHealthMessages.withWarningV(DeployerCodes.INFO_API_DEPLOYER_SAGEMAKER_TRANSIENT_STATE, message, endpointName);
            } else if (endpointComparator.isOutOfSync(deployedEndpoint, deployedSummary.endpointConfig) ||
                    endpointComparator.areTagsOutOfSync(deployedEndpoint.tags)) {
                for (String outOfSyncField: endpointComparator.reportOutOfSyncFields(deployedEndpoint)) {
                    logger.warnV("Deployment %s out of sync. %s", deployedSummary.deploymentId, outOfSyncField);
                    endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
                // The failure reason is looked at only in the out-of-sync branch, and a blank
                // reason adds nothing. For a synchronized endpoint any failure reason is left to
                // the endpoint health decision.
                String failureMessage = deployedEndpoint.resourceDescription.get().getFailureReason();
                if (StringUtils.isNotBlank(failureMessage)) {
                    String messageWithFailure = "The last update process has failed with the following message: %s";
                    endpointHealthMessages.withErrorV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, messageWithFailure, failureMessage);
                }
            } else {
                logger.debugV("SageMaker endpoint %s is synchronized.", endpointName);
            }
        }
        return endpointHealthMessages;
    }

    /**
     * Shared by all instances. Missing resources and each out-of-sync field are logged at warn
     * level, while synchronized resources are logged at debug level.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.status-reporter");

}
