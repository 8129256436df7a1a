/*
 * Supplies the AzureML parts of a fully managed deployment's heavy status: which status reporter
 * to use, how test queries are reshaped for AzureML endpoints, and which logger to write to.
 * checkEndpointHealth runs the reporter's basic check against the stored summary and the deployed
 * endpoint. It then folds the resulting health and messages into this object's shared state.
 */
package com.daltetra.dip.apideployer.datamodel.actual.azureml;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.apideployer.datamodel.actual.DeploymentStatusReport;
import com.daltetra.dip.externalinfras.azureml.datamodel.AzureMLOnlineEndpoint;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.AzureMLLambdaTestAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.TestQuery;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class AzureMLDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

    public AzureMLDeploymentHeavyStatus() {
    }

    public AzureMLDeploymentHeavyStatus(String deploymentId,
                                        String infraId) {
        super(deploymentId, infraId);
    }

    public void checkEndpointHealth(@Nonnull AzureMLDeploymentSummary storedSummary,
                                    @Nullable AzureMLOnlineEndpoint deployedOnlineEndpoint,
                                    boolean isDeploymentEnabled) { 
        // deployedOnlineEndpoint may be null, for example when the remote builder found no
        // endpoint; it is passed on unchanged for the reporter to judge.
        DeploymentStatusReport basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(storedSummary, deployedOnlineEndpoint, isDeploymentEnabled);
        
        setHealthWithSeverity(basicStatusReport.getHealth());
        // Messages are merged into the existing healthMessages rather than replacing them, so
        // results from earlier checks on this object are kept.
        healthMessages.mergeFrom(basicStatusReport.statusMessages);
    }

    @Override
    protected AzureMLDeploymentStatusReporter getDeploymentStatusReporter() {
        return new AzureMLDeploymentStatusReporter(deploymentId, infraId);
    }

    @Override
    protected TestQuery updateTestQuery(TestQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        // Test queries are rewritten into the request shape AzureML expects for the given endpoint
        // type before they are sent.
        return AzureMLLambdaTestAPIClient.updateQueryToAzureMLExpectedFormat(query, endpointType);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }
    
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.azure_ml.heavy-status");
}
