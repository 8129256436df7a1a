/*
 * Adds API service specifics to a published package: endpoint configurations, authentication
 * settings and bundled saved model versions, which getSMVersion searches by endpoint id and model
 * id. API keys start as an empty list; endpoints and stdModels start null.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;

import java.util.ArrayList;
import java.util.List;

public class PublishedApiServicePackageInfo extends PublishedPackageInfo {

    public List<LambdaEndpointConfig> endpoints;
    public List<AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo> apiKeys = new ArrayList<>();

    public LambdaAuthMethod authMethod;
    public OAuth2Config oauth2Config;

    public List<BundledSMVersion> stdModels;

}
