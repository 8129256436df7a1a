/*
 * Runs deployment lookups, creation and deletion for one Azure OpenAI resource through the Azure
 * ML management client. The subscription, resource group and resource name are fixed at
 * construction, and each call adds the deployment's deploymentId to them. Lookups turn management
 * API failures into an error status, while create and delete let the exception propagate to the
 * caller.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeploymentWithStatus;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.llm.online.ISavedModelDeployer;
import com.daltetra.dip.utils.DKULogger;

import java.util.Optional;

/**
 * Manages the deployments of fine-tuned models on Azure OpenAI.
 * */
public class AzureOpenAISavedModelDeployer implements ISavedModelDeployer {
    private static DKULogger logger = DKULogger.getLogger("dku.llm.online.azureopenai.model-deployer");
    /**
     * Validated as non-empty by AzureOpenAIClient before construction; resourceName is the bare
     * name, not the endpoint URL.
     */
    private final String subscriptionId;
    private final String resourceGroup;
    private final AzureMLHttpClient azureMLHttpClient;
    private final String resourceName;

    AzureOpenAISavedModelDeployer(AzureMLHttpClient azureMLHttpClient, String subscriptionId, String resourceGroup, String resourceName) {
        this.azureMLHttpClient = azureMLHttpClient;
        this.subscriptionId = subscriptionId;
        this.resourceGroup = resourceGroup;
        this.resourceName = resourceName;
    }

    @Override
    public LLMSavedModelVersionDeploymentWithStatus getDeployment(LLMSavedModelVersionDeployment deployment) {
        try {
            // The Optional is empty when the management API finds no such deployment; NOT_FOUND is
            // supplied as the status for that lookup result.
            Optional<AzureMLHttpClient.AzureDeployment> azureDeployment = azureMLHttpClient.getDeployment_NT(
                            subscriptionId,
                            resourceGroup,
                    resourceName,
                    deployment.deploymentId);
            return LLMSavedModelVersionDeploymentWithStatus.fromDeployment(deployment, azureDeployment, LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.NOT_FOUND);
        } catch (AzureMLHttpClient.AzureManagementAPIException e) {
            logger.error(e);
            return LLMSavedModelVersionDeploymentWithStatus.fromDeployment(deployment, Optional.empty(), LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.IN_ERROR);
        }
    }

    @Override
    public void deleteDeployment(LLMSavedModelVersionDeployment deployment) throws AzureMLHttpClient.AzureManagementAPIException {
        // Unlike getDeployment, failures are not caught here and reach the caller.
        azureMLHttpClient.deleteDeployment_NT(
                subscriptionId,
                resourceGroup,
                resourceName,
                deployment.deploymentId);
    }

    @Override
    public LLMSavedModelVersionDeploymentWithStatus createDeployment(LLMSavedModelVersionDeployment deployment, String remoteModelId) throws AzureMLHttpClient.AzureManagementAPIException {
        // Creates or updates the deployment named by deploymentId, serving the model given by
        // remoteModelId; an API failure propagates before any status is built.
        AzureMLHttpClient.AzureDeployment azureDeployment = azureMLHttpClient.createDeployment_NT(
                subscriptionId,
                resourceGroup,
                resourceName,
                deployment.deploymentId,
                remoteModelId);
        return LLMSavedModelVersionDeploymentWithStatus.fromDeployment(deployment, Optional.of(azureDeployment), LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.IN_ERROR);
    }
}
