/*
 * Extends a stored deployment record with its live status and the raw provider object that status
 * was read from. There are two static factories, one for Azure and one for Bedrock. Each takes the
 * stored record and an optional provider lookup result, copies every stored field and maps the
 * provider's state string onto DeploymentStatus. An empty lookup yields whatever status the caller
 * passes in. The constructor used sets one raw field and leaves the other null.
 */
package com.daltetra.dip.analysis.ml.llm;

import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.llm.online.bedrock.RawBedrockClient;

import java.util.Optional;

public class LLMSavedModelVersionDeploymentWithStatus extends LLMSavedModelVersionDeployment {

    /**
     * The mappings below never produce NOT_FOUND; it is returned only when a caller passes it as
     * missingDeploymentStatus.
     */
    public enum DeploymentStatus {
        NOT_FOUND,
        CREATING,
        AVAILABLE,
        IN_ERROR;
    }

    public final DeploymentStatus status;
    public final AzureMLHttpClient.AzureDeployment rawAzureDeployment;
    public final RawBedrockClient.BedrockProvisionedThroughput bedrockProvisionedThroughput;

    /**
     * Azure constructor: bedrockProvisionedThroughput stays null, and azureDeployment is null when
     * the lookup found nothing.
     */
    public LLMSavedModelVersionDeploymentWithStatus(
            String deploymentId,
            String versionId,
            DeploymentType deploymentType,
            DeploymentStatus status,
            CreationMethod creationMethod,
            long createdOn,
            String createdBy,
            AzureMLHttpClient.AzureDeployment azureDeployment) {
        super(deploymentId, versionId, deploymentType, creationMethod, createdOn, createdBy);
        this.bedrockProvisionedThroughput = null;
        this.rawAzureDeployment = azureDeployment;
        this.status = status;
    }

    /**
     * Bedrock constructor, a mirror of the Azure one, with rawAzureDeployment left null.
     */
    public LLMSavedModelVersionDeploymentWithStatus(
            String deploymentId,
            String versionId,
            DeploymentType deploymentType,
            DeploymentStatus status,
            CreationMethod creationMethod,
            long createdOn,
            String createdBy,
            RawBedrockClient.BedrockProvisionedThroughput bedrockProvisionedThroughput) {
        super(deploymentId, versionId, deploymentType, creationMethod, createdOn, createdBy);
        this.rawAzureDeployment = null;
        this.bedrockProvisionedThroughput = bedrockProvisionedThroughput;
        this.status = status;
    }

    /**
     * Only the status is derived here. For example, a lookup whose provisioningState is Creating
     * gives CREATING. An empty Optional gives missingDeploymentStatus and a null raw deployment.
     * The Optional itself must not be null.
     */
    public static LLMSavedModelVersionDeploymentWithStatus fromDeployment(
            LLMSavedModelVersionDeployment deployment,
            Optional<AzureMLHttpClient.AzureDeployment> azureDeployment,
            DeploymentStatus missingDeploymentStatus) {
        return new LLMSavedModelVersionDeploymentWithStatus(
                deployment.deploymentId,
                deployment.versionId,
                deployment.deploymentType,
                getDeploymentStatusFromAzureDeployment(azureDeployment, missingDeploymentStatus),
                deployment.creationMethod,
                deployment.createdOn,
                deployment.createdBy,
                azureDeployment.isPresent() ? azureDeployment.get() : null);
    }

    /**
     * Bedrock counterpart of fromDeployment; deploymentType is copied from the stored record, not
     * set to BEDROCK.
     */
    public static LLMSavedModelVersionDeploymentWithStatus fromBedrockDeployment(
            LLMSavedModelVersionDeployment deployment,
            Optional<RawBedrockClient.BedrockProvisionedThroughput> bedrockProvisionedThroughput,
            DeploymentStatus missingDeploymentStatus) {
        return new LLMSavedModelVersionDeploymentWithStatus(
                deployment.deploymentId,
                deployment.versionId,
                deployment.deploymentType,
                getDeploymentStatusFromBedrockProvisionedThroughput(bedrockProvisionedThroughput, missingDeploymentStatus),
                deployment.creationMethod,
                deployment.createdOn,
                deployment.createdBy,
                bedrockProvisionedThroughput.isPresent() ? bedrockProvisionedThroughput.get() : null);
    }


    /**
     * InService maps to AVAILABLE, Creating and Updating map to CREATING, and Failed or any other
     * string maps to IN_ERROR. A null status on a present throughput throws, because a switch on a
     * String dereferences it.
     */
    private static DeploymentStatus getDeploymentStatusFromBedrockProvisionedThroughput(Optional<RawBedrockClient.BedrockProvisionedThroughput> bedrockProvisionedThroughput, DeploymentStatus missingDeploymentStatus) {
        if (bedrockProvisionedThroughput.isPresent()) {
            switch (bedrockProvisionedThroughput.get().status) {
                case "InService":
                    return DeploymentStatus.AVAILABLE;
                case "Creating":
                case "Updating":
                    return DeploymentStatus.CREATING;
                case "Failed":
                default:
                    return DeploymentStatus.IN_ERROR;
            }
        } else {
            return missingDeploymentStatus;
        }
    }

    /**
     * Only Succeeded and Creating are recognised; every other provisioning state, including
     * Failed, maps to IN_ERROR. properties and provisioningState must be non-null on a present
     * deployment.
     */
    private static DeploymentStatus getDeploymentStatusFromAzureDeployment(Optional<AzureMLHttpClient.AzureDeployment> deployment, DeploymentStatus missingDeploymentStatus) {
        if (deployment.isPresent()) {
            switch (deployment.get().properties.provisioningState) {
                case "Succeeded":
                    return DeploymentStatus.AVAILABLE;
                case "Creating":
                    return DeploymentStatus.CREATING;
                case "Failed":
                default:
                    return DeploymentStatus.IN_ERROR;
            }
        } else {
            return missingDeploymentStatus;
        }
    }
}
