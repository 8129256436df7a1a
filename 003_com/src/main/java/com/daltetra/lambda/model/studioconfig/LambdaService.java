/*
 * Design-side definition of an API service in a project: name, endpoints, authentication settings,
 * monitoring records, type badges and release notes. As a taggable object it exposes project key,
 * id and display name; as a code env and connection container it scans its endpoints for those
 * implementing ParamsWithSelectableCodeEnv or ParamsWithSelectableConnection. Nested types give a
 * lighter list item and a summary of packages. getAPIKeyOrNull reads the first query key and
 * decrypts it through a bean taken from the Spring context, so it needs that context to be
 * running.
 */
package com.daltetra.lambda.model.studioconfig;

import com.daltetra.dip.badges.TypeBadge;
import com.daltetra.dip.badges.TypeBadges;
import com.daltetra.dip.recipes.ParamsWithSelectableCodeEnv;
import com.daltetra.dip.recipes.ParamsWithSelectableConnection;
import com.daltetra.dip.recipes.SelectableCodeEnvContainer;
import com.daltetra.dip.recipes.SelectableConnectionContainer;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.AuthRealm;
import com.daltetra.lambda.model.serverconfig.LambdaAuthMethod;
import com.daltetra.lambda.model.serverconfig.LambdaServiceConfig;
import com.daltetra.lambda.model.serverconfig.LambdaServiceGenTag;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;

public class LambdaService extends TaggableObjectsService.TaggableObject implements SelectableCodeEnvContainer, SelectableConnectionContainer {

    @JSON.FileTransient
    public String projectKey;
    @JSON.FileTransient
    public String id;
    public String name;
    public String error;
    /**
     * Elements are concrete subclasses chosen by the DSSLambdaEndpointConfig JSON adapter from
     * each endpoint's type.
     */
    public List<DSSLambdaEndpointConfig> endpoints = new ArrayList<>();
    public LambdaAuthMethod authMethod;
    public AuthRealm authRealm = new AuthRealm();
    public OAuth2Config oauth2Config;
    public List<DeploymentMonitoringConfig> deploymentMonitoring = new ArrayList<>();
    public TypeBadges typeBadges = new TypeBadges();
    public @Nullable String releaseNotes;

    public LambdaService() {
    }

    /**
     * Sets only name and error; authMethod stays null, and getAPIKeyOrNull throws until it is set.
     */
    public LambdaService(String name, String error) {
        this.name = name;
        this.error = error;
    }

    @SuppressWarnings("unused")
    @Deprecated
    public void setPublicAccess(Boolean publicAccess) {
        // true gives PUBLIC and false gives API_KEYS; a null Boolean throws a NullPointerException
        // on unboxing.
        authMethod = publicAccess ? LambdaAuthMethod.PUBLIC : LambdaAuthMethod.API_KEYS;
    }

    public static class LambdaServiceListItem extends TaggableObjectsService.TaggableListItem {
        public final List<DSSLambdaEndpointConfig> endpoints;
        public final String error;
        public final List<TypeBadge> typeBadges;

        @Override
        public ITaggingService.TaggableType getTaggableType() {
            return ITaggingService.TaggableType.LAMBDA_SERVICE;
        }

        /**
         * Shares the service's endpoints list by reference, so later changes to the service's list
         * show here; badges are taken through typeBadges.list().
         */
        public LambdaServiceListItem(LambdaService ls) {
            super(ls);
            this.endpoints = ls.endpoints;
            this.error = ls.error;
            this.typeBadges = ls.typeBadges.list();
        }
    }

    @Override
    public ITaggingService.TaggableType getTaggableType() {
        return ITaggingService.TaggableType.LAMBDA_SERVICE;
    }

    @Override
    public String getProjectKey() {
        return projectKey;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public void setProjectKey(String projectKey) { this.projectKey = projectKey; }

    @Override
    public void setId(String id) { this.id = id; }

    @Override
    public List<ParamsWithSelectableCodeEnv> collectCodeEnvUsers() {
        List<ParamsWithSelectableCodeEnv> codeEnvUsers = Lists.newArrayList();
        for (DSSLambdaEndpointConfig endpoint : endpoints) {
            if (endpoint instanceof ParamsWithSelectableCodeEnv) {
                codeEnvUsers.add((ParamsWithSelectableCodeEnv) endpoint);
            }
        }
        return codeEnvUsers;
    }

    public static class LambdaServiceSummary extends TaggableObjectsService.TaggableObjectSummary {
        public List<Package> packages;

        public static class Package {
            public String id;
            public long mtime;
            public LambdaServiceConfig config;
            public @Nullable String releaseNotes;

            /**
             * tagInfo may be null, in which case releaseNotes stays null.
             */
            public Package(String id, long mtime, LambdaServiceConfig config, @Nullable LambdaServiceGenTag tagInfo) {
                this.id = id;
                this.mtime = mtime;
                this.config = config;
                if (tagInfo != null) {
                    this.releaseNotes = tagInfo.releaseNotes;
                }
            }
        }
    }

    @Override
    public List<ParamsWithSelectableConnection> collectConnectionUsers() {
        List<ParamsWithSelectableConnection> connectionUsers = Lists.newArrayList();
        for (DSSLambdaEndpointConfig endpoint : endpoints) {
            if (endpoint instanceof ParamsWithSelectableConnection) {
                connectionUsers.add((ParamsWithSelectableConnection) endpoint);
            }
        }
        return connectionUsers;
    }

    public DeploymentMonitoringConfig getDeploymentMonitoringConfig(String deploymentId, String endpointId) {
        // Returns the first record matching both ids, or null. equals is called on each stored
        // record's ids, so stored records need non-null deploymentId and endpointId.
        return deploymentMonitoring.stream().filter(dmc -> dmc.deploymentId.equals(deploymentId) && dmc.endpointId.equals(endpointId)).findFirst().orElse(null);
    }

    public List<DeploymentMonitoringConfig> getDeploymentMonitoringConfigs(String deploymentId) {
        // Every record for the deployment in stored order, across all its endpoints; an empty list
        // when none match.
        return deploymentMonitoring.stream().filter(dmc -> dmc.deploymentId.equals(deploymentId)).collect(Collectors.toList());
    }

    public String getAPIKeyOrNull() {
        // authMethod must be non-null, since a switch on a null enum throws a
        // NullPointerException. Only API_KEYS can yield a key; every other method returns null.
        switch (authMethod) {
            case API_KEYS:
                // A missing realm, a null key list or an empty key list gives null rather than an
                // error.
                if (authRealm == null || authRealm.queryKeys == null || authRealm.queryKeys.isEmpty()) {
                    return null;
                }
                // Only the first query key is used; its stored value goes through
                // ensureDecryptedWithConfigKey, and the bean is fetched from the Spring context on
                // every call.
                PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
                return passwordEncryptionService.ensureDecryptedWithConfigKey(authRealm.queryKeys.get(0).key);
            default:
                return null;
        }
    }
}
