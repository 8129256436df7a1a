/*
 * Describes a published API service package: its endpoints, API keys, authentication settings,
 * bundled models, optional OpenAPI document, release notes and type badges.
 */
package com.daltetra.dip.apideployer.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class PublishedApiServicePackageInfo extends PublishedPackageInfo {
    public List<LambdaEndpointConfig> endpoints;
    /**
     * Starts as an empty list, so callers can append without a null check.
     */
    public List<AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo> apiKeys = new ArrayList<>();
    public LambdaAuthMethod authMethod;
    public OAuth2Config oauth2Config;
    public List<BundledSMVersion> stdModels;
    @Nullable
    public boolean hasOpenAPIDoc;
    @Nullable
    public String openAPIDocContent;
    @Nullable
    public String releaseNotes;
    public List<TypeBadge> typeBadges = new ArrayList<>();
}
