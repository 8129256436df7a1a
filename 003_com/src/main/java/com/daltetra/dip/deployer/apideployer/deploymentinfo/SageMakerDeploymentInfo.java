/*
 * Stores the AWS region and the SageMaker model, endpoint config and endpoint names behind one API
 * deployment, with the endpoint ARN as the only value used to identify it externally.
 */
package com.daltetra.dip.deployer.apideployer.deploymentinfo;

import com.daltetra.dip.deployer.common.deploymentinfo.AbstractDeploymentInfo;
import com.daltetra.dip.savedmodels.externalmodelidentifier.SagemakerEndpointIdentifier;

import org.jspecify.annotations.Nullable;

public class SageMakerDeploymentInfo extends AbstractDeploymentInfo{

    public String awsRegion;
    
    public String sageMakerModelName;                
    public String sageMakerEndpointConfigName;
    public String sageMakerEndpointName;
    public @Nullable String arn;

    /**
     * Private, so outside code can only create instances through the full constructor.
     */
    private SageMakerDeploymentInfo() {
    }
    
    public SageMakerDeploymentInfo(String infraId, String deploymentId, String awsRegion, String sageMakerModelName, String sageMakerEndpointConfigName, String sageMakerEndpointName, String arn, String imageName) {
        super(infraId, deploymentId, imageName);
        this.awsRegion = awsRegion;
        this.sageMakerModelName = sageMakerModelName;
        this.sageMakerEndpointConfigName = sageMakerEndpointConfigName;
        this.sageMakerEndpointName = sageMakerEndpointName;
        this.arn = arn;
    }

    
    @Override
    public SagemakerEndpointIdentifier getExternalEndpointIdentifier() {
        // Only the ARN is passed, and it may be null; the region and names are not part of the
        // identifier.
        return new SagemakerEndpointIdentifier(arn);
    }

}
