/*
 * Holds one deployment's three SageMaker resources (model, endpoint configuration, endpoint)
 * together with its region and ids. A summary is built either from SageMaker through the remote
 * builder or from local deployment settings through the local builder, and two summaries of this
 * type are what the status reporter compares. The refresh methods replace a single resource with a
 * fresh remote read and return it, so later comparisons and asDeploymentInfo see the new value.
 * asDeploymentInfo turns a summary back into a SageMakerDeploymentInfo.
 */
package com.daltetra.dip.apideployer.datamodel.actual.sagemaker;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractFullyManagedDeploymentSummary;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeployment;
import com.daltetra.dip.apideployer.datamodel.config.SageMakerAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deploymentinfo.SageMakerDeploymentInfo;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.AmazonSageMaker;
import com.daltetra.dss.shadelib.com.amazonaws.services.sagemaker.model.DescribeEndpointResult;

import java.io.IOException;

public class SageMakerDeploymentSummary extends AbstractFullyManagedDeploymentSummary {
    /**
     * Always copied from the deployment info given to a builder; neither builder reads it from
     * SageMaker.
     */
    public String awsRegion;

    public SageMakerModel model;
    public SageMakerEndpointConfig endpointConfig;
    public SageMakerEndpoint endpoint;

    /**
     * Overwrites the model field with a new remote read for the given name. The name need not
     * match the one the summary was built with.
     */
    public SageMakerModel refreshModel_NT(AmazonSageMaker sageMaker, String modelName) {
        model = SageMakerModel.SageMakerModelBuilder.buildFromRemoteConfig_NT(sageMaker, modelName);
        return model;
    }

    public SageMakerEndpointConfig refreshEndpointConfig_NT(AmazonSageMaker sageMaker, String endpointConfigName) {
        endpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromRemoteConfig_NT(sageMaker, endpointConfigName);
        return endpointConfig;
    }

    public SageMakerEndpoint refreshEndpoint_NT(AmazonSageMaker sageMaker, String endpointName) {
        endpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromRemoteConfig_NT(sageMaker, endpointName);
        return endpoint;
    }

    /**
     * Requires model, endpointConfig and endpoint to be set. The names always come from them,
     * while the endpoint ARN and the primary container image are null whenever the matching
     * description is absent.
     */
    public SageMakerDeploymentInfo asDeploymentInfo() {
        return new SageMakerDeploymentInfo(infraId, deploymentId, awsRegion, model.name, endpointConfig.name,
                endpoint.name, endpoint.resourceDescription.map(DescribeEndpointResult::getEndpointArn).orElse(null),
                model.resourceDescription.map(r -> r.getPrimaryContainer().getImage()).orElse(null));
    }

    /**
     * Has a private constructor, so it is used only through its static factory methods.
     */
    public static class SageMakerDeploymentSummaryBuilder {
        private SageMakerDeploymentSummaryBuilder() {}

        /**
         * Makes one remote lookup per resource, in order: model, endpoint configuration, endpoint.
         * Each uses the name recorded in the deployment info.
         */
        public static SageMakerDeploymentSummary buildFromRemoteConfig_NT(AmazonSageMaker sageMaker,
                SageMakerDeploymentInfo deploymentInfo) {
            SageMakerDeploymentSummary deploymentConfig = new SageMakerDeploymentSummary(deploymentInfo.infraId, deploymentInfo.deploymentId);
            deploymentConfig.awsRegion = deploymentInfo.awsRegion;
            deploymentConfig.model = SageMakerModel.SageMakerModelBuilder.buildFromRemoteConfig_NT(sageMaker, deploymentInfo.sageMakerModelName);
            deploymentConfig.endpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromRemoteConfig_NT(sageMaker, deploymentInfo.sageMakerEndpointConfigName);
            deploymentConfig.endpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromRemoteConfig_NT(sageMaker, deploymentInfo.sageMakerEndpointName);
            return deploymentConfig;
        }

        /**
         * The names from the deployment info link the locally built resources. The endpoint config
         * references the model name, the endpoint references both the config and model names, and
         * the model receives the recorded container image URI.
         */
        public static SageMakerDeploymentSummary buildFromLocalConfig(AuthCtx authCtx, SageMakerAPIDeployment deployment,
                SageMakerAPIDeploymentInfra infra, VariablesContext vc, SageMakerDeploymentInfo deploymentInfo)
                        throws IOException, DKUSecurityException {
            SageMakerDeploymentSummary deploymentConfig = new SageMakerDeploymentSummary(infra.id, deployment.id);
            deploymentConfig.awsRegion = deploymentInfo.awsRegion;
            deploymentConfig.model = SageMakerModel.SageMakerModelBuilder.buildFromLocalConfig(deployment, infra, vc, deploymentInfo.sageMakerModelName, deploymentInfo.containerImageUri);
            deploymentConfig.endpointConfig = SageMakerEndpointConfig.SageMakerEndpointConfigBuilder.buildFromLocalConfig(authCtx, deployment, infra, vc, deploymentInfo.sageMakerEndpointConfigName, deploymentInfo.sageMakerModelName);
            deploymentConfig.endpoint = SageMakerEndpoint.SageMakerEndpointBuilder.buildFromLocalConfig(deployment, infra, vc, deploymentInfo.sageMakerEndpointName, deploymentInfo.sageMakerEndpointConfigName, deploymentInfo.sageMakerModelName);
            return deploymentConfig;
        }
    }

    private SageMakerDeploymentSummary() {
        super();
    }

    /**
     * Passes the ids to the superclass. Both builders create instances only through this
     * constructor.
     */
    private SageMakerDeploymentSummary(String infraId, String deploymentId) {
        super(infraId, deploymentId);
    }
}
