/*
 * Holds the configuration of one API service deployment: which published service it serves, an
 * optional deployed service id, the generations mapping that picks which packaged versions serve
 * requests, the auth settings, per-endpoint overrides and the OpenAPI generation. Constructors
 * build it either from a single version or by taking the settings of an existing deployment. Key,
 * target id and basic info are derived from these fields. On update, verifyFields keeps the
 * published service fixed and validates the mapping. The OpenAPI generation is kept consistent
 * with the mapping through createOrUpdateOpenAPISettingsGenerationIfNeeded.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeployment;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractAPIServiceDeployment extends AbstractDeployment {

    protected AbstractAPIServiceDeployment() {
    }

    /**
     * May be blank; in that case getTargetId falls back to publishedServiceId.
     */
    public String deployedServiceId;
    public String publishedServiceId;
    public boolean enabled;

    @Override
    public String getPublishedItemId() {
        return publishedServiceId;
    }

    /**
     * Stays null until a non-blank version reaches the constructor or switchVersion is called.
     */
    public @Nullable GenerationsMapping generationsMapping;

    public static class OverrideEndpointServerSideConfig {
        public String endpointId;
        public EndpointServerSideConfig config;
    }

    protected AbstractAPIServiceDeployment(String id, String infraId, String publishedServiceId,
            String version,
            boolean enabled, VersionTag creationTag) {
        super(id, infraId, creationTag) ;
        this.enabled = enabled;
        this.publishedServiceId = publishedServiceId;

        // A blank version leaves both generationsMapping and openAPISettings null. With "v3", the
        // mapping serves only "v3", its auditRoutingKey is the deployment id, and the OpenAPI
        // generation is "v3".
        if (StringUtils.isNotBlank(version)) {
            this.generationsMapping = new GenerationsMapping();
            this.generationsMapping.setSingleGeneration(version);
            this.generationsMapping.auditRoutingKey = id;
            this.openAPISettings = new OpenAPISettings(version);
        }

    }

    protected AbstractAPIServiceDeployment(String id, String infraId, String publishedServiceId, String version,
            boolean enabled, VersionTag creationTag, List<AuthorizationItem> authorizationsToQueryThroughDeployer) {
        this(id, infraId, publishedServiceId, version, enabled, creationTag);
        // Replaces the default empty permissions list with the caller's list itself, so later
        // changes to that list show up here.
        auth.permissions = authorizationsToQueryThroughDeployer;
    }

    /**
     * Fields are assigned by reference, so the new and the existing deployment share the same
     * mapping, auth, tag, override and OpenAPI objects, and a change made through one is seen
     * through the other.
     */
    protected AbstractAPIServiceDeployment(AbstractAPIServiceDeployment existingDeployment, String id, String infraId, boolean enabled, VersionTag creationTag) {
        super(id, infraId, creationTag) ;
        this.enabled = enabled;

        // copy from existing deployment
        this.publishedServiceId = existingDeployment.publishedServiceId;
        this.generationsMapping = existingDeployment.generationsMapping;
        this.auth = existingDeployment.auth;
        this.endpointsServerSideConfigs = existingDeployment.endpointsServerSideConfigs;
        this.tags = existingDeployment.tags;
        this.openAPISettings = existingDeployment.openAPISettings;
        this.typeBadges = existingDeployment.typeBadges;
    }

    @Override
    public AbstractDeploymentBasicInfo.AbstractAPIServiceDeploymentBasicInfo basicInfoUnsafe() {

        // Builds the concrete API basic info and returns it under the abstract type. Mutable
        // members such as the mapping and the tags are shared with this deployment, not copied.
        AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo apiNodeDeplBI =
                new AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo();
        apiNodeDeplBI.id = this.id;
        apiNodeDeplBI.enabled = this.enabled;
        apiNodeDeplBI.publishedServiceId = this.publishedServiceId;
        apiNodeDeplBI.deployedServiceId = this.deployedServiceId;
        apiNodeDeplBI.infraId = this.infraId;
        apiNodeDeplBI.generationsMapping = this.generationsMapping;
        apiNodeDeplBI.tags = this.tags;
        apiNodeDeplBI.creationTag = this.creationTag;
        apiNodeDeplBI.versionTag = this.versionTag;
        apiNodeDeplBI.deploymentTag = this.deploymentTag;
        apiNodeDeplBI.typeBadges = this.typeBadges;

        return apiNodeDeplBI;
    }

    @Override
    public String getKey() {
        // Uses the same "api+" prefix as AbstractAPIDeploymentInfra.getKey.
        return "api+" + id;
    }

    @Override
    public boolean hasPublishedItemAndPackageVersion(String publishedItemId, String packagedVersion) {
        // publishedServiceId must be non-null here. A deployment with no mapping never matches,
        // whatever the version.
        return this.publishedServiceId.equals(publishedItemId) && generationsMapping != null && generationsMapping.isUsed(packagedVersion);
    }

    public static class APIAuthSettings {
        public enum DeployedAuthenticationMode {
            INHERIT_DEV, PUBLIC, API_KEYS, OAUTH2
        }

        public DeployedAuthenticationMode authMode = DeployedAuthenticationMode.INHERIT_DEV;

        public List<QueryAPIKey> apiKeys = new ArrayList<>();
        public OAuth2Config oauth2Config = new OAuth2Config();

        /** for the APIDeployer */
        public List<AuthorizationItem> permissions = new ArrayList<>();

        public String getHash() {
            // The hash covers every field that JSON serialises, including the API keys in their
            // current encrypted or plain form.
            return DigestUtils.md5Hex(JSON.json(this));
        }

        public void encryptKeysIfNotEncrypted(PasswordEncryptionService passwordEncryptionService) {
            // Each key is replaced in place by the service's result; an empty key list is left as
            // it is.
            apiKeys.forEach(key -> key.key = passwordEncryptionService.ensureEncryptedWithConfigKey(key.key));
        }

        public void decryptKeysIfEncrypted(PasswordEncryptionService passwordEncryptionService) {
            apiKeys.forEach(key -> key.key = passwordEncryptionService.ensureDecryptedWithConfigKey(key.key));
        }
    }

    public APIAuthSettings auth = new APIAuthSettings();

    public static class AuthorizationItem{
        public String group;
        public boolean queryThroughDeployer;
    }


    /**
     * Only items flagged queryThroughDeployer count. An admin passes on the first such item, and
     * anyone else passes only when they belong to its group. With no flagged items, even an admin
     * gets false; for example, a single flagged item for group "ops" admits a member of "ops" or
     * an admin.
     */
    public boolean canQueryThroughDeployer(AuthCtx authCtx) throws DKUSecurityException {
        for (AuthorizationItem pi : auth.permissions) {
            if (pi.queryThroughDeployer) {
                if (authCtx.getGroups().contains(pi.group) ||
                        authCtx.isAdmin()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the node logging without the infrastructure's context; the overload below takes it
     * explicitly.
     */
    @Deprecated
    public abstract AbstractAPIDeploymentInfra.@NonNull APINodeLogging getNodeLogging();

    public abstract AbstractAPIDeploymentInfra.@NonNull APINodeLogging getNodeLogging(AbstractAPIDeploymentInfra infra);


    /**
     * Method to provide a generic access (through a basic info object) to the key "targetId" of config deployments
     * For Api deployment it is the deployedServiceId if any or else the publishedServiceId
     */
    @Override
    public String getTargetId () {
        // With deployedServiceId "" and publishedServiceId "svc", the target is "svc".
        return StringUtils.isBlank(deployedServiceId) ? publishedServiceId : deployedServiceId;
    }

    public List<OverrideEndpointServerSideConfig> endpointsServerSideConfigs = new ArrayList<>();

    public static class OpenAPISettings {
        public String generation;

        public OpenAPISettings(String generation) {
            this.generation = generation;
        }
    }

    public @Nullable OpenAPISettings openAPISettings;

    /**
     * Returns the configured OpenAPI generation if it is set and still used by the generations mapping,
     * null otherwise.
     */
    public String getOpenAPISettingsGenerationIfIsUsedOrNull() {
        // Gives null when the mapping or the settings are absent, when no generation is stored, or
        // when the mapping no longer uses the stored generation.
        if (generationsMapping != null
                && openAPISettings != null && openAPISettings.generation != null
                && generationsMapping.isUsed(openAPISettings.generation)) {
            return openAPISettings.generation;
        }
        return null;
    }

    /**
     * Ensures the OpenAPI settings exist, and sets their generation to the value returned by
     * getDefaultOpenAPIGeneration when no generation is configured, when the mapping has a single
     * generation, or when the configured generation is no longer used by the mapping.
     *
     * @see #getOpenAPISettingsGenerationIfIsUsedOrNull()
     */
    public void createOrUpdateOpenAPISettingsGenerationIfNeeded() {
        if (openAPISettings == null) {
            openAPISettings = new OpenAPISettings(null);
        }
        // With no mapping, the generation is left as it was, possibly null. A single-generation
        // mapping always resets it to the mapping's default, even when the stored value is still
        // used.
        if (this.generationsMapping != null && (
                openAPISettings.generation == null ||
                        generationsMapping.isSingleGeneration() ||
                        !generationsMapping.isUsed(openAPISettings.generation)

        )) {
            openAPISettings.generation = this.generationsMapping.getDefaultOpenAPIGeneration();
        }
    }


    @Override
    public void switchVersion(String versionId) {
        if (generationsMapping == null) {
            // The mapping is created lazily with the deployment id as its audit routing key.
            // Either way setSingleGeneration then makes versionId the only generation in use.
            generationsMapping = new GenerationsMapping();
            generationsMapping.auditRoutingKey = id;
        }
        generationsMapping.setSingleGeneration(versionId);
    }

    @Override
    public void verifyFields(AbstractDeploymentInfra infra, AbstractDeployment oldDeployment, boolean hasHadSuccess) {
        super.verifyFields(infra, oldDeployment, hasHadSuccess);
        // A previous deployment of any other kind is rejected with an error that names its id.
        if (oldDeployment instanceof AbstractAPIServiceDeployment) {
            var oldAPIDeployment = (AbstractAPIServiceDeployment) oldDeployment;
            verifyImmutableField(oldAPIDeployment.publishedServiceId, publishedServiceId, "published service id");
            // The assert runs only when assertions are enabled, so the mapping must already be
            // non-null; otherwise validate fails with a NullPointerException.
            assert generationsMapping != null;
            generationsMapping.validate();
        } else {
            throw ErrorContext.iaef("Old deployment with id %s is not a AbstractAPIServiceDeployment.", oldDeployment.id);
        }

    }

}
