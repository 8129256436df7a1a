/*
 * Compares the locally recorded state of a Vertex AI deployment (endpoint, deployed model and
 * model) with the remote Google Cloud AI Platform objects, and builds a DeploymentStatusReport of
 * messages and a health value. computeBasicCheck and computeFullCheck both start from
 * computeBasicOutOfSyncCheck, which collects endpoint and deployed-model sync warnings; the full
 * check also compares the model. Any sync message marks the report out of sync. Endpoint health,
 * judged from the remote traffic split and from whether the deployment is enabled, is then merged
 * in. The deployment and infra ids held by the superclass tag every report, and all methods log
 * through one static logger.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai;

import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedStatusReporter;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator.VertexAIDeployedModelComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator.VertexAIEndpointComparator;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.vertexai.comparator.VertexAIModelComparator;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.datamodel.actual.DeploymentHealth;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIDeployedModel;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIEndpoint;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIModel;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.DeployedModel;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Endpoint;
import com.daltetra.dss.shadelibgcp.com.google.cloud.aiplatform.v1.Model;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Stateless apart from the ids passed to the superclass, so one instance can produce any number of
 * reports for the same deployment.
 */
public class VertexAIDeploymentStatusReporter extends AbstractFullyManagedStatusReporter {

    /**
     * Both ids are handed to the superclass and reused by every DeploymentStatusReport this class
     * creates.
     */
    public VertexAIDeploymentStatusReporter(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * Builds a new report from the endpoint and deployed-model comparisons only. A null remote
     * endpoint adds no endpoint sync message, because checkEndpointSync compares only when both
     * sides are present.
     */
    private DeploymentStatusReport computeBasicOutOfSyncCheck(
            @NonNull VertexAIDeploymentLocalSummary localSummary,
            @Nullable Endpoint remoteEndpoint) {
        DeploymentStatusReport basicStatusReport = new DeploymentStatusReport(deploymentId, infraId);

        basicStatusReport.statusMessages.mergeFrom(checkEndpointSync(
                localSummary.endpoint, remoteEndpoint));

        // We need to fetch the DeployedModel to check if it corresponds to its models.
        String expectedModelName = "";
        // If no local model is recorded, the expected name stays empty. checkDeployedModelSync
        // then skips its comparison, because it requires a non-blank model name.
        if (localSummary.model != null) {
            expectedModelName = localSummary.model.getFullName();
        }
        basicStatusReport.statusMessages.mergeFrom(
                checkDeployedModelSync(localSummary.deployedModel, remoteEndpoint, expectedModelName));

        // Any message, even a single warning about one field, is enough to flag the whole report
        // as out of sync.
        if (!basicStatusReport.statusMessages.isEmpty()) {
            basicStatusReport.isOutOfSync = true;
            basicStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        return basicStatusReport;
    }

    /**
     * Needs only the remote endpoint, not the remote model, so the model itself is never compared
     * here. The out-of-sync health from the basic check is set first, and the endpoint health is
     * then passed to setHealthWithSeverity on top of it.
     */
    public DeploymentStatusReport computeBasicCheck(
            @NonNull VertexAIDeploymentLocalSummary localSummary,
            @Nullable Endpoint remoteEndpoint,
            boolean isDeploymentEnabled) {

        DeploymentStatusReport basicStatusReport = computeBasicOutOfSyncCheck(localSummary, remoteEndpoint);

        Pair<DeploymentHealth, InfoMessages> endpointStatusReport = checkEndpointHealth(localSummary.endpoint,
                localSummary.deployedModel, remoteEndpoint, isDeploymentEnabled);
        // Health messages are merged only after the out-of-sync flag has been decided. A traffic
        // or missing-endpoint problem alone therefore changes health but not isOutOfSync.
        basicStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);
        basicStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        return basicStatusReport;
    }

    /**
     * Same flow as computeBasicCheck, plus the model comparison. remoteSummary is dereferenced
     * with no null check, so callers must always pass one, even if its fields are null.
     */
    public DeploymentStatusReport computeFullCheck(
            VertexAIDeploymentLocalSummary localSummary,
            VertexAIDeploymentRemoteSummary remoteSummary,
            boolean isDeploymentEnabled) {

        DeploymentStatusReport fullStatusReport =
                computeBasicOutOfSyncCheck(localSummary, remoteSummary.endpoint);

        fullStatusReport.statusMessages.mergeFrom(checkModelSync(
                localSummary.model, remoteSummary.model));

        // Checked again because checkModelSync may have added the first messages. When the basic
        // check had already flagged the report, this sets the same values a second time.
        if (!fullStatusReport.statusMessages.isEmpty()) {
            fullStatusReport.isOutOfSync = true;
            fullStatusReport.setHealthWithSeverity(DeploymentHealth.OUT_OF_SYNC);
        }

        // As in computeBasicCheck, these messages come after the sync flag is decided, so they
        // never set isOutOfSync by themselves.
        Pair<DeploymentHealth, InfoMessages> endpointStatusReport =
                checkEndpointHealth(localSummary.endpoint, localSummary.deployedModel, remoteSummary.endpoint, isDeploymentEnabled);
        fullStatusReport.statusMessages.mergeFrom(endpointStatusReport.second);

        fullStatusReport.setHealthWithSeverity(endpointStatusReport.first);

        return fullStatusReport;
    }

    /**
     * Three cases: no local model means the deployment never recorded one; a local model with no
     * remote model means the remote one is missing; otherwise the comparator produces one warning
     * per differing field.
     */
    private InfoMessages checkModelSync(@Nullable VertexAIModel localModel, @Nullable Model remoteModel) {
        InfoMessages modelSyncMessages = new InfoMessages();

        if (localModel == null) {
            modelSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE,
                    "The deployment is incomplete.");
        } else if (remoteModel == null) {
            String modelId = localModel.getId();
            String missingMessage = "The latest deployed Vertex AI Model with id %s is missing, "
                    + "so it is likely someone has deleted the Vertex AI model manually.";
            // The same format string and id serve both the log line and the user-facing warning.
            logger.warnV(missingMessage, modelId);
            modelSyncMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                missingMessage, modelId);
        } else {
            if (new VertexAIModelComparator(localModel).isOutOfSync(remoteModel)) {
                // Each field description returned by the comparator becomes its own warning, so
                // two differing fields give two messages.
                for (String outOfSyncField : new VertexAIModelComparator(localModel).reportOutOfSyncFields(remoteModel)) {
                    logger.warnV("Vertex AI model %s out of sync. %s", localModel.getId(), outOfSyncField);
                    modelSyncMessages.withWarningV(
                            DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("Vertex AI model %s is synchronized.", localModel.getId());
            }
        }
        return modelSyncMessages;
    }

    /**
     * Returns the health and its messages as a pair, for the callers to merge. Apart from logging,
     * it has no side effects.
     */
    private Pair<DeploymentHealth, InfoMessages> checkEndpointHealth(
            @Nullable VertexAIEndpoint localEndpoint,
            @Nullable VertexAIDeployedModel localDeployedModel,
            @Nullable Endpoint remoteEndpoint,
            boolean isDeploymentEnabled) {
        InfoMessages endpointHealthMessages = new InfoMessages();
        DeploymentHealth endpointHealth = DeploymentHealth.HEALTHY;

        boolean exists = !Objects.isNull(remoteEndpoint);
        boolean endpointShouldExist = !Objects.isNull(localEndpoint);

        // Empty strings stand in for ids that are not recorded, so the message formats below never
        // receive null.
        String endpointId = endpointShouldExist ? localEndpoint.getId() : "";
        String deployedModelId = !Objects.isNull(localDeployedModel) ? localDeployedModel.getId() : "";
        // With no remote endpoint the traffic map is empty. Both the loop over unmanaged models
        // and the disabled-branch traffic test then see nothing.
        Map<String, Integer> traffic = !Objects.isNull(remoteEndpoint) ?
                remoteEndpoint.getTrafficSplitMap() : new HashMap<>();

        // A blank id counts as "no deployed model defined", the same as a null local deployed
        // model.
        boolean deployedModelShouldExist = StringUtils.isNotBlank(deployedModelId);

        if (isDeploymentEnabled) {
            // The DeployedModel should exist in the traffic split.
            if (exists && deployedModelShouldExist) {
                // Check the traffic is at 100% for the desired DeployedModel.
                int trafficForDefinedDeployedModel =
                        traffic.getOrDefault(deployedModelId, 0);
                // Presence and traffic are checked separately, since a deployed model can be
                // attached to the endpoint yet receive no traffic.
                Optional<DeployedModel> remoteDeployedModelOpt =
                        VertexAIUtils.getDeployedModel(deployedModelId, remoteEndpoint);

                DeploymentHealth trafficHealth = DeploymentHealth.HEALTHY;
                // Missing from the endpoint outranks the traffic value: a model that is not found
                // gives this error even if the traffic map lists its id.
                if (remoteDeployedModelOpt.isEmpty()) {
                    trafficHealth = DeploymentHealth.UNHEALTHY;
                    String message = "Unable to find DeployedModel '%s' in its associated Endpoint. "
                            + "Updating the deployment should delete invalid DeployedModels (if any) and "
                            + "create a new one.";
                    endpointHealthMessages.withErrorV(
                            DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                            message, deployedModelId);
                } else if (trafficForDefinedDeployedModel == 0) {
                    // A model that is present but missing from the split, or listed at 0, is
                    // unhealthy, because it serves no requests.
                    trafficHealth = DeploymentHealth.UNHEALTHY;
                    endpointHealthMessages.withErrorV(
                            DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_ENDPOINT_TRAFFIC,
                        "The traffic configured for the for deployed model '%s' associated to the "
                        + "endpoint '%s' is set to %s%% instead of 100%%.", deployedModelId, endpointId,
                                trafficForDefinedDeployedModel);
                } else if (trafficForDefinedDeployedModel != 100) {
                    // Any other share is only a warning. For example, 60 gives WARNING, 100 leaves
                    // HEALTHY, and 0 was caught above as UNHEALTHY.
                    trafficHealth = DeploymentHealth.WARNING;
                    endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_ENDPOINT_TRAFFIC,
                        "The traffic configured for the endpoint '%s' is set to %s%% "
                        + "instead of 100%% for deployed model '%s'.", endpointId,
                                trafficForDefinedDeployedModel, deployedModelId);
                }

                // The traffic verdict is folded into endpointHealth before trafficHealth is reused
                // for the unmanaged-model check below.
                endpointHealth = endpointHealth.getSeverer(trafficHealth);

                // Check if there are some DeployedModels not managed by DSS.
                for (Map.Entry<String, Integer> trafficEntry : traffic.entrySet()) {
                    // Every split entry whose key differs from the managed id gives its own
                    // warning. For the split {managed: 60, other: 40}, the 60% warning above is
                    // joined by one warning for "other" at 40%.
                    if (!StringUtils.equals(trafficEntry.getKey(), deployedModelId)) {
                        // The traffic is out of sync.
                        trafficHealth = DeploymentHealth.WARNING;
                        endpointHealthMessages.withWarningV(
                                DeployerCodes.ERR_API_DEPLOYER_VERTEXAI_ENDPOINT_TRAFFIC,
                            "Unexpected unmanaged deployed model '%s' associated to "
                            + "the endpoint '%s'. Its traffic is set to %s%%. You might be "
                            + "incurring in unnecessary costs.", trafficEntry.getKey(), endpointId,
                                trafficEntry.getValue());
                    }
                }
                // Folds in any warning from the loop. The traffic verdict was already combined
                // before the loop reassigned trafficHealth.
                endpointHealth = endpointHealth.getSeverer(trafficHealth);
            } else if ((!exists && !endpointShouldExist) || !deployedModelShouldExist) {
                // The Endpoint is neither defined nor created, or no DeployedModel is defined,
                // while the deployment is enabled.
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
                // Reached when the endpoint is neither recorded nor present remotely, or when no
                // deployed model id is recorded. For example, a remote endpoint with a blank local
                // deployed-model id ends up here.
                endpointHealthMessages.withWarningV(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_DEPLOYMENT_INCOMPLETE,
                    "The deployment is incomplete.");
            } else {
                // The Endpoint does not exist and the deployment is enabled.
                String message = "Endpoint '%s' is not present in Vertex AI. "
                        + "Updating the deployment should create it.";
                // Only reached when a deployed model id and a local endpoint are recorded but the
                // remote endpoint is absent.
                logger.warnV(message, endpointId);
                endpointHealth = DeploymentHealth.UNHEALTHY;
                endpointHealthMessages.withErrorV(
                        DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_MISSING_RESOURCE_CONFIG,
                        message,
                        endpointId);
            }

        } else {
            // The DeployedModel should not exist in the traffic split.
            if (exists && !traffic.isEmpty()) {
                // Any traffic entry on a disabled deployment counts as drift, whatever its share,
                // including an entry at 0%.
                endpointHealthMessages.withWarning(DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG,
                        String.format("The deployment is disabled but the Vertex AI Endpoint '%s' "
                                + "has a deployed model. Update your "
                                + "deployment to completely disable it.", endpointId));
                endpointHealth = DeploymentHealth.OUT_OF_SYNC;
            } else {
                // The Endpoint has no traffic settings. Inform the user the deployment is disabled.
                endpointHealth = DeploymentHealth.DISABLED;
                // A disabled deployment with no remote endpoint, or one with an empty split, is
                // reported as DISABLED with an informational message rather than a warning.
                endpointHealthMessages.withInfo(DeployerCodes.INFO_API_DEPLOYER_FULLY_MANAGED_DISABLED_DEPLOYMENT,
                        "Update the deployment settings in order "
                        + "to enable it again.");
            }
        }

        return new Pair(endpointHealth, endpointHealthMessages);
    }

    /**
     * Compares only when both sides exist. A missing endpoint on either side is reported by
     * checkEndpointHealth instead, so it is not flagged twice.
     */
    private InfoMessages checkEndpointSync(@Nullable VertexAIEndpoint localEndpoint, @Nullable Endpoint remoteEndpoint) {
        InfoMessages endpointSyncMessages = new InfoMessages();
        if (localEndpoint != null && remoteEndpoint != null) {
            VertexAIEndpointComparator endpointComparator = new VertexAIEndpointComparator(localEndpoint);
            if (endpointComparator.isOutOfSync(remoteEndpoint)) {
                for (String outOfSyncField : endpointComparator.reportOutOfSyncFields(remoteEndpoint)) {
                    logger.warnV("Vertex AI endpoint %s out of sync. %s", localEndpoint.getId(), outOfSyncField);
                    endpointSyncMessages.withWarningV(
                            DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("Vertex AI endpoint %s is synchronized.", localEndpoint.getId());
            }
        }
        return endpointSyncMessages;
    }

    /**
     * Produces messages only when a local deployed model exists, it is found in the remote
     * endpoint, and an expected model name is known. Otherwise it returns empty messages. The
     * expected name goes to the comparator along with the remote deployed model.
     */
    private InfoMessages checkDeployedModelSync(@Nullable VertexAIDeployedModel localDeployedModel, @Nullable Endpoint remoteEndpoint, String expectedModelName) {
        InfoMessages deployedModelSyncMessages = new InfoMessages();
        // With no local deployed model the lookup still runs, using an empty id, but the guard
        // below skips the comparison whatever it returns.
        String deployedModelId = localDeployedModel != null ? localDeployedModel.getId() : "";
        Optional<DeployedModel> remoteDeployedModelOpt = VertexAIUtils.getDeployedModel(deployedModelId, remoteEndpoint);

        if (localDeployedModel != null && remoteDeployedModelOpt.isPresent() && StringUtils.isNotBlank(expectedModelName)) {
            DeployedModel remoteDeployedModel = remoteDeployedModelOpt.get();
            if (new VertexAIDeployedModelComparator(localDeployedModel).isOutOfSync(remoteDeployedModel, expectedModelName)) {
                for (String outOfSyncField : new VertexAIDeployedModelComparator(localDeployedModel).reportOutOfSyncFields(remoteDeployedModel, expectedModelName)) {
                    logger.warnV("Vertex AI deployed Model %s out of sync. %s", deployedModelId, outOfSyncField);
                    deployedModelSyncMessages.withWarningV(
                            DeployerCodes.ERR_API_DEPLOYER_FULLY_MANAGED_OUT_OF_SYNC_CONFIG, outOfSyncField);
                }
            } else {
                logger.debugV("Vertex AI deployed model %s is synchronized.", remoteDeployedModel.getId());
            }
        }
        return deployedModelSyncMessages;
    }

    /**
     * Static and shared by all instances. Out-of-sync fields and missing resources are logged at
     * warn, matches at debug.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.vertex_ai.status-reporter");
}
