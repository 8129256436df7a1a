/*
 * Manages saved-model deployments on Bedrock as provisioned throughput, with the deployment id
 * serving as the throughput identifier. Creating, reading and deleting a deployment each map to
 * one call on the shared RawBedrockClient. Creation then reads the deployment back so the caller
 * gets its current status.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeployment;
import com.daltetra.dip.analysis.ml.llm.LLMSavedModelVersionDeploymentWithStatus;
import com.daltetra.dip.llm.online.ISavedModelDeployer;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Optional;

public class BedrockSavedModelDeployer implements ISavedModelDeployer {

    private final RawBedrockClient rawBedrockClient;

    public BedrockSavedModelDeployer(RawBedrockClient rawBedrockClient) {
        this.rawBedrockClient = rawBedrockClient;
    }

    @Override
    public LLMSavedModelVersionDeploymentWithStatus getDeployment(LLMSavedModelVersionDeployment deployment) throws IOException {
        // The lookup may be empty. It is passed along with NOT_FOUND as the status argument to the
        // conversion.
        Optional<RawBedrockClient.BedrockProvisionedThroughput> provisionedThroughput = rawBedrockClient.getProvisionedThroughput_NT(deployment.deploymentId);
        return LLMSavedModelVersionDeploymentWithStatus
                .fromBedrockDeployment(deployment, provisionedThroughput, LLMSavedModelVersionDeploymentWithStatus.DeploymentStatus.NOT_FOUND);
    }

    @Override
    public void deleteDeployment(LLMSavedModelVersionDeployment deployment) throws IOException {
        rawBedrockClient.deleteProvisionedThroughput_NT(deployment.deploymentId);
    }

    @Override
    public LLMSavedModelVersionDeploymentWithStatus createDeployment(LLMSavedModelVersionDeployment deployment, String remoteModelId) throws IOException {
        // Status is fetched again right after creation rather than taken from the create call.
        rawBedrockClient.createProvisionedThroughput_NT(deployment.deploymentId, remoteModelId);
        return getDeployment(deployment);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.llm.online.bedrock.model-deployer");
}
