/*
 * Holds one deployment's SageMaker model, endpoint config and endpoint, together with its AWS
 * region. The nested builder fills these either from SageMaker through a client, which gives the
 * deployed state, or from the local deployment and infra settings, which give the expected state.
 * The reporter compares two such summaries. The refresh methods replace one remote component at a
 * time. asDeploymentInfo turns a summary back into the names and identifiers that are recorded for
 * the deployment.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.deployer.apideployer.datamodel.actual.AbstractFullyManagedDeploymentSummary;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpoint.SageMakerEndpointBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerEndpointConfig.SageMakerEndpointConfigBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.actual.sagemaker.SageMakerModel.SageMakerModelBuilder;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.deployer.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.SageMakerClient;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.sagemaker.model.DescribeEndpointResponse;

import java.io.IOException;

public class SageMakerDeploymentSummary extends AbstractFullyManagedDeploymentSummary {

    public String awsRegion;
    public SageMakerModel model;
    public SageMakerEndpointConfig endpointConfig;
    public SageMakerEndpoint endpoint;

    /**
     * Replaces the stored model with a freshly described one and returns it, leaving the other
     * components untouched.
     */
    public SageMakerModel refreshModel_NT(SageMakerClient sageMakerClient, String modelName) {
        this.model = SageMakerModelBuilder.buildFromRemoteConfig_NT(sageMakerClient, modelName);
        return this.model;
    }

    public SageMakerEndpointConfig refreshEndpointConfig_NT(SageMakerClient sageMakerClient, String endpointConfigName) {
        this.endpointConfig = SageMakerEndpointConfigBuilder.buildFromRemoteConfig_NT(sageMakerClient, endpointConfigName);
        return this.endpointConfig;
    }

    public SageMakerEndpoint refreshEndpoint_NT(SageMakerClient sageMakerClient, String endpointName) {
        this.endpoint = SageMakerEndpointBuilder.buildFromRemoteConfig_NT(sageMakerClient, endpointName);
        return this.endpoint;
    }

    /**
     * Needs model, endpointConfig and endpoint all set. The endpoint ARN and the container image
     * are read from the optional descriptions and become null when a resource was not described,
     * as in a locally built summary or a deleted resource.
     */
    public SageMakerDeploymentInfo asDeploymentInfo() {
        return new SageMakerDeploymentInfo(this.infraId, this.deploymentId, this.awsRegion, this.model.name, this.endpointConfig.name, this.endpoint.name,
                this.endpoint.resourceDescription.map(DescribeEndpointResponse::endpointArn).orElse(null),
                this.model.resourceDescription.map(r -> r.primaryContainer().image()).orElse(null)
        );
    }

    /**
     * The only way to create summaries, since both constructors are private and reachable from
     * this nested class.
     */
    public static class SageMakerDeploymentSummaryBuilder {
        private SageMakerDeploymentSummaryBuilder() {}

        /**
         * Every resource name comes from the recorded deployment info, so the result describes
         * whatever currently exists in SageMaker under those names.
         */
        public static SageMakerDeploymentSummary buildFromRemoteConfig_NT(SageMakerClient sageMakerClient, SageMakerDeploymentInfo deploymentInfo) {
            SageMakerDeploymentSummary deploymentConfig = new SageMakerDeploymentSummary(deploymentInfo.infraId, deploymentInfo.deploymentId);
            deploymentConfig.awsRegion = deploymentInfo.awsRegion;

            deploymentConfig.model = SageMakerModelBuilder.buildFromRemoteConfig_NT(sageMakerClient, deploymentInfo.sageMakerModelName);
            deploymentConfig.endpointConfig = SageMakerEndpointConfigBuilder.buildFromRemoteConfig_NT(sageMakerClient, deploymentInfo.sageMakerEndpointConfigName);
            deploymentConfig.endpoint = SageMakerEndpointBuilder.buildFromRemoteConfig_NT(sageMakerClient, deploymentInfo.sageMakerEndpointName);
            return deploymentConfig;
        }

        public static SageMakerDeploymentSummary buildFromLocalConfig(AuthCtx authCtx, SageMakerAPIDeployment deployment, SageMakerAPIDeploymentInfra infra, VariablesContext vc, SageMakerDeploymentInfo deploymentInfo) throws IOException, DKUSecurityException {
            SageMakerDeploymentSummary deploymentConfig = new SageMakerDeploymentSummary(infra.id, deployment.id);
            deploymentConfig.awsRegion = deploymentInfo.awsRegion;

            // The builders receive the model name and endpoint config name so that the expected
            // endpoint config points at the model and the expected endpoint points at the config,
            // matching what the remote summary will be compared against.
            deploymentConfig.model = SageMakerModelBuilder.buildFromLocalConfig(deployment, infra, vc, deploymentInfo.sageMakerModelName, deploymentInfo.containerImageUri);
            deploymentConfig.endpointConfig = SageMakerEndpointConfigBuilder.buildFromLocalConfig(authCtx, deployment, infra, vc, deploymentInfo.sageMakerEndpointConfigName, deploymentInfo.sageMakerModelName);
            deploymentConfig.endpoint = SageMakerEndpointBuilder.buildFromLocalConfig(deployment, infra, vc, deploymentInfo.sageMakerEndpointName, deploymentInfo.sageMakerEndpointConfigName, deploymentInfo.sageMakerModelName);
            return deploymentConfig;
        }
    }

    private SageMakerDeploymentSummary() {}
    private SageMakerDeploymentSummary(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }
}
