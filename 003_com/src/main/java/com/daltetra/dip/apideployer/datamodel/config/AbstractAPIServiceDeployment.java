/*
 * Base for a deployed API service, linking one published service to the generations it serves
 * through a GenerationsMapping, plus auth settings and per-endpoint server-side overrides. A
 * deployment is built either from a single version string or by copying the service link, mapping,
 * auth, endpoint overrides and tags from an existing deployment. hasPublishedItemAndPackageVersion
 * and basicInfoUnsafe read that mapping. switchVersion rewrites it to a single generation,
 * creating it first when absent.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.coremodel.VersionTag;
import com.daltetra.dip.utils.JSON;
import com.daltetra.lambda.model.serverconfig.EndpointServerSideConfig;
import com.daltetra.lambda.model.serverconfig.GenerationsMapping;
import com.daltetra.lambda.model.serverconfig.OAuth2Config;
import com.daltetra.lambda.model.serverconfig.QueryAPIKey;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Common settings for services deployed (K8S, static...) 
 */
public abstract class AbstractAPIServiceDeployment extends AbstractDeployment {

    public String deployedServiceId;

    public String publishedServiceId;
    public boolean enabled;

    public GenerationsMapping generationsMapping;

    protected AbstractAPIServiceDeployment() {
    }

    /**
     * When version is null or blank, generationsMapping stays null. Otherwise it maps only that
     * version, and its auditRoutingKey is this deployment's id.
     */
    protected AbstractAPIServiceDeployment(String id, String infraId, String publishedServiceId, String version,
            boolean enabled, VersionTag creationTag) {
        super(id, infraId, creationTag);
        this.enabled = enabled;
        this.publishedServiceId = publishedServiceId;
        if (StringUtils.isNotBlank(version)) {
            this.generationsMapping = new GenerationsMapping();
            this.generationsMapping.setSingleGeneration(version);
            this.generationsMapping.auditRoutingKey = id;
        }
    }

    /**
     * Copies references, not contents. The new deployment shares its generationsMapping, auth,
     * endpoint list and tags with existingDeployment, so a change made through one is seen by the
     * other. The shared mapping keeps the old deployment's auditRoutingKey, and deployedServiceId
     * is not copied.
     */
    protected AbstractAPIServiceDeployment(AbstractAPIServiceDeployment existingDeployment, String deploymentId, String infraId,
            boolean enabled, VersionTag creationTag) {
        super(deploymentId, infraId, creationTag);
        this.enabled = enabled;
        this.publishedServiceId = existingDeployment.publishedServiceId;
        this.generationsMapping = existingDeployment.generationsMapping;
        this.auth = existingDeployment.auth;
        this.endpointsServerSideConfigs = existingDeployment.endpointsServerSideConfigs;
        this.tags = existingDeployment.tags;
    }

    public abstract AbstractAPIDeploymentInfra.APINodeLogging getNodeLogging();

    public static class OverrideEndpointServerSideConfig {
        public String endpointId;
        public EndpointServerSideConfig config;
    }

    public APIAuthSettings auth = new APIAuthSettings();
    public List<OverrideEndpointServerSideConfig> endpointsServerSideConfigs = new ArrayList<>();

    /**
     * Starts as INHERIT_DEV with no API keys and an empty OAuth2Config.
     */
    public static class APIAuthSettings {
        public enum DeployedAuthenticationMode {
            INHERIT_DEV, PUBLIC, API_KEYS, OAUTH2
        }

        public DeployedAuthenticationMode authMode = DeployedAuthenticationMode.INHERIT_DEV;
        public List<QueryAPIKey> apiKeys = new ArrayList<>();
        public OAuth2Config oauth2Config = new OAuth2Config();

        /**
         * Returns the MD5 hex of this object's JSON form, so any change to a serialized field,
         * such as adding an API key, gives a different hash.
         */
        public String getHash() {
            return DigestUtils.md5Hex(JSON.json(this));
        }

    }

    @Override
    public boolean hasPublishedItemAndPackageVersion(String publishedServiceId, String generationId) {
        // publishedServiceId must be non-null, or equals throws NullPointerException. A null
        // mapping, as after a blank-version constructor, gives false.
        return this.publishedServiceId.equals(publishedServiceId) && this.generationsMapping != null && this.generationsMapping.isUsed(generationId);
    }

    @Override
    public AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo basicInfoUnsafe() {
        // The mapping and tags are the same objects as this deployment's, not copies.
        AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo apiNodeDeplBI = new AbstractDeploymentBasicInfo.APIServiceDeploymentBasicInfo();
        apiNodeDeplBI.id = this.id;
        apiNodeDeplBI.enabled = this.enabled;
        apiNodeDeplBI.publishedServiceId = this.publishedServiceId;
        apiNodeDeplBI.deployedServiceId = this.deployedServiceId;
        apiNodeDeplBI.infraId = this.infraId;
        apiNodeDeplBI.generationsMapping = this.generationsMapping;
        apiNodeDeplBI.tags = this.tags;
        apiNodeDeplBI.creationTag = this.creationTag;
        apiNodeDeplBI.versionTag = this.versionTag;
        return apiNodeDeplBI;
    }

    @Override
    public String getPublishedItemId() {
        return this.publishedServiceId;
    }

    @Override
    public void switchVersion(String versionId) {
        // A mapping is created only if none exists, with auditRoutingKey set to id. An existing
        // mapping keeps its routing key and only has its generations replaced.
        if (generationsMapping == null) {
            generationsMapping = new GenerationsMapping();
            generationsMapping.auditRoutingKey = id;
        }
        generationsMapping.setSingleGeneration(versionId);
    }

}
