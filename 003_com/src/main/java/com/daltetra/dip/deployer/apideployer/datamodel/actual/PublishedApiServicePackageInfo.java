/*
 * Published package info specific to API services: endpoint configs, API keys, auth method and
 * OAuth2 settings, bundled standard models, an optional OpenAPI doc, release notes and type
 * badges.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.actual;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentLightStatus;
import com.daltetra.dip.deployer.common.datamodel.actual.PublishedPackageInfo;
import com.daltetra.lambda.model.serverconfig.BundledSMVersion;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaEndpointConfig;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class PublishedApiServicePackageInfo extends PublishedPackageInfo {
    /**
     * Has no default list, unlike apiKeys and typeBadges, so it can be null. summarizeEndpoints_NT
     * iterates it to build summaries for the selected version.
     */
    public List<LambdaEndpointConfig> endpoints;
    public List<AbstractDeploymentLightStatus.APIServiceDeploymentLightStatus.APIKeyBasicInfo> apiKeys = new ArrayList<>();
    public LambdaAuthMethod authMethod;
    public OAuth2Config oauth2Config;
    public List<BundledSMVersion> stdModels;
    /**
     * A nullable Boolean, so an unknown value stays null and is kept apart from false.
     */
    public @Nullable Boolean hasOpenAPIDoc;
    public @Nullable String openAPIDocContent;
    public @Nullable String releaseNotes;
    public List<TypeBadge> typeBadges = new ArrayList<>();
}
