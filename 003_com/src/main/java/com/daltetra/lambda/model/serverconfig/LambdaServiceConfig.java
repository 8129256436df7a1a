/*
 * Describes a deployed service: its endpoints, dataset resources, bundled models, meanings,
 * badges, OpenAPI flag and how callers authenticate.
 */
package com.daltetra.lambda.model.serverconfig;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.meanings.model.UserDefinedMeaning;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

public class LambdaServiceConfig {
    public List<LambdaEndpointConfig> endpoints = new ArrayList<>();
    public List<DatasetResource> datasetResources = new ArrayList<>();
    public List<BundledSMVersion> stdModels = new ArrayList<>();
    public List<UserDefinedMeaning> userDefinedMeanings = new ArrayList<>();
    public boolean hasOpenAPIDoc = false;
    public List<TypeBadge> typeBadges = new ArrayList<>();
    public LambdaAuthMethod authMethod = LambdaAuthMethod.PUBLIC;

    public AuthRealm authRealm;
    public OAuth2Config oauth2Config;

    public @Nullable String deployerKeyHash;
    

    @Deprecated
    public Boolean publicAccess;

    /**
     * The deprecated publicAccess flag wins when present: true gives PUBLIC and false gives
     * API_KEYS; otherwise authMethod, PUBLIC by default, is returned. Reading authMethod directly
     * skips this step.
     */
    public LambdaAuthMethod getAuthMethod() {
        if (publicAccess != null) { // migration code
            return publicAccess ? LambdaAuthMethod.PUBLIC : LambdaAuthMethod.API_KEYS;
        }
        return authMethod;
    }

}
