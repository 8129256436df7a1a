/*
 * Records where a deployment lives on SageMaker: AWS region, model name, endpoint config name,
 * endpoint name and an optional ARN. The external endpoint identifier is built from the ARN alone.
 */
package com.daltetra.dip.apideployer.deploymentinfo;

import com.daltetra.dip.savedmodels.externalmodelidentifier.SagemakerEndpointIdentifier;
import com.daltetra.dss.shadelib.javax.annotation.Nullable;

public class SageMakerDeploymentInfo extends AbstractDeploymentInfo {
    public String awsRegion;
    public String sageMakerModelName;
    public String sageMakerEndpointConfigName;
    public String sageMakerEndpointName;
    @Nullable
    public String arn;
    
    @SuppressWarnings("unused")
    private SageMakerDeploymentInfo() {}
    
    /**
     * Argument order differs from the superclass: containerImageUri comes last here but third in
     * super, so callers must place it at the end.
     */
    public SageMakerDeploymentInfo(String infraId, String deploymentId, String awsRegion, String sageMakerModelName, String sageMakerEndpointConfigName, String sageMakerEndpointName, String arn, String containerImageUri) {
        super(infraId, deploymentId, containerImageUri);
        this.awsRegion = awsRegion;
        this.sageMakerModelName = sageMakerModelName;
        this.sageMakerEndpointConfigName = sageMakerEndpointConfigName;
        this.sageMakerEndpointName = sageMakerEndpointName;
        this.arn = arn;
    }

    @Override
    public SagemakerEndpointIdentifier getExternalEndpointIdentifier() {
        return new SagemakerEndpointIdentifier(arn);
    }
}
