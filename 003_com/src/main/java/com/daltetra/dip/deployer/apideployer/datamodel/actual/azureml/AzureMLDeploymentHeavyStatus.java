/*
 * Holds the heavy health status of an AzureML deployment, extending the shared fully managed
 * status with AzureML-specific behaviour. Health comes from a basic check that compares the stored
 * summary with the deployed online endpoint. Test queries are reshaped into the form the AzureML
 * lambda client expects.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.AzureMLLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureMLDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {
    public AzureMLDeploymentHeavyStatus() {
        super();
    }

    public AzureMLDeploymentHeavyStatus(String deploymentId, String infraId) {super(deploymentId, infraId);}

    /**
     * The endpoint may be null when nothing is deployed. The check's health is applied through
     * setHealthWithSeverity, and its messages are merged into the existing healthMessages rather
     * than replacing them.
     */
    public void checkEndpointHealth(@NonNull AzureMLDeploymentSummary storedSummary, @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint, boolean isDeploymentEnabled) {
        DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(storedSummary, deployedOnlineEndpoint, isDeploymentEnabled);
        setHealthWithSeverity(basicStatusReport.getHealth());
        healthMessages.mergeFrom(basicStatusReport.statusMessages);
    }

    @Override
    protected AzureMLDeploymentStatusReporter getDeploymentStatusReporter() {
        // A new reporter is created on each call, bound to the current deploymentId and infraId.
        return new AzureMLDeploymentStatusReporter(deploymentId, infraId);
    }

    @Override
    public ApiEndpointQuery adaptQueryForInfraType(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        // Delegates entirely to the AzureML lambda client, which receives the endpoint type along
        // with the query.
        return AzureMLLambdaAPIClient.updateQueryToAzureMLExpectedFormat(query, endpointType);
    }

    @Override
    protected DKULogger getLogger() {
        // Returns the logger below, which is named for AzureML heavy status.
        return logger;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.azure_ml.heavy-status");

}
