/*
 * Reports the health of a SageMaker-backed API deployment. Each checkEndpointHealth overload gets
 * a basic check from a SageMakerDeploymentStatusReporter and merges its messages and health into
 * this status through the inherited mergeMessagesAndHealthWithSeverity. The check starts either
 * from an endpoint summary plus the last deployment info, or from an already described endpoint.
 * The overrides supply that reporter, reshape endpoint queries for SageMaker and give the base
 * class its logger.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentHeavyStatus;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.client.SageMakerLambdaAPIClient;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.studioconfig.ApiEndpointQuery;

import org.jspecify.annotations.Nullable;

public class SageMakerDeploymentHeavyStatus extends AbstractFullyManagedDeploymentHeavyStatus {

    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.deployment.actual.sagemaker.heavy-status");

    public SageMakerDeploymentHeavyStatus() {
        super();
    }

    public SageMakerDeploymentHeavyStatus(String deploymentId, String infraId) {
        super(deploymentId, infraId);
    }

    /**
     * Both nullable arguments are passed on unchanged: a null summary means the endpoint is
     * treated as absent, and null deployment info means it is treated as not expected to exist.
     */
    public void checkEndpointHealth(com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.@Nullable EndpointSummary endpointSummary,
                                    @Nullable SageMakerDeploymentInfo lastDeploymentInfo,
                                    boolean isDeploymentEnabled) {
        // Compute information for endpoint
        var basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(endpointSummary, lastDeploymentInfo,isDeploymentEnabled);
        this.mergeMessagesAndHealthWithSeverity(basicStatusReport.statusMessages, basicStatusReport.getHealth());
    }

    public void checkEndpointHealth(SageMakerEndpoint endpoint, boolean isDeploymentEnabled) {
        // Compute information for endpoint
        var basicStatusReport = getDeploymentStatusReporter().computeBasicCheck(endpoint, isDeploymentEnabled);
        this.mergeMessagesAndHealthWithSeverity(basicStatusReport.statusMessages, basicStatusReport.getHealth());
    }

    @Override
    protected SageMakerDeploymentStatusReporter getDeploymentStatusReporter() {
        // A fresh reporter is built on every call, so no reporter state carries over from one
        // check to the next.
        return new SageMakerDeploymentStatusReporter(this.deploymentId, this.infraId);
    }

    @Override
    public ApiEndpointQuery adaptQueryForInfraType(ApiEndpointQuery query, LambdaEndpointConfig.EndpointType endpointType) {
        // Delegates entirely to the SageMaker client helper, passing the query and endpoint type
        // through unchanged.
        return SageMakerLambdaAPIClient.updateQueryToSageMakerExpectedFormat(query, endpointType);
    }

    @Override
    protected DKULogger getLogger() {
        return SageMakerDeploymentHeavyStatus.logger;
    }
}
