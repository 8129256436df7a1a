/*
 * Infra configuration for serving API deployments on Vertex AI in a GCP project and region, with a
 * default machine config, an optional network name and a flag letting deployments set custom
 * endpoint ids. Both constructors set the image prepush mode to GCR. getRegistryHost falls back to
 * a gcr.io host built from the project, and getEffectiveBuildConfig puts that host into a copy of
 * the build config only when the build config has none. verifyFields blocks changes to region and
 * project while deployments use this infra, then validates region, project and network.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.containers.images.APIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentsService;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.VertexAIInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.externalinfras.vertexai.VertexAIInputValidator;
import com.daltetra.dip.externalinfras.vertexai.VertexAIUtils;
import com.daltetra.dip.externalinfras.vertexai.datamodel.VertexAIMachineConfig;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;

public class VertexAIAPIDeploymentInfra extends AbstractFullyManagedAPIDeploymentInfra {
    /**
     * Accepts only lowercase letters, digits, hyphens and slashes; for example, "Default" fails
     * because of the capital. Blank names are skipped before this check.
     */
    private final static String NETWORK_FORMAT = "^[a-z0-9-\\/]*$";

    public String gcpRegion;
    public String gcpProjectId;

    /**
     * Used by deployments unless both allowOverrideSizeAndScaling and the deployment's
     * sizeAndScaling flag are set.
     */
    public @NonNull VertexAIMachineConfig machineConfig = new VertexAIMachineConfig();

    public String networkFullName;
    /**
     * False by default, so any custom endpoint id stored on a deployment resolves to null.
     */
    public boolean allowOverrideEndpointId = false;

    @Override
    public InfraType getInfraType() {
        return InfraType.VERTEX_AI;
    }

    private VertexAIAPIDeploymentInfra() {
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.GCR);
    }

    VertexAIAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        setPrepushMode(ImagePushConfig.ImagePrepushHookMode.GCR);
    }

    @Override
    public void trySetDefaultValues_NT() {
        try {
            this.gcpRegion = VertexAIUtils.getDefaultConfiguredRegion_NT();
        } catch(Exception e) {
            logger.info("No default region in GCP.");
        }
        try {
            this.gcpProjectId = VertexAIUtils.getDefaultConfiguredProject_NT();
        } catch (Exception e) {
            logger.info("No default project in GCP.");
        }
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        return new VertexAIInfraManager(this);
    }

    @Override
    public String getRegistryHost() {
        // The parent host wins if it is non-blank. Otherwise a blank project returns that blank
        // value; a project "my-proj" gives "gcr.io/my-proj".
        String defaultRegistryHost = super.getRegistryHost();
        if(StringUtils.isNotBlank(defaultRegistryHost)) {
            return defaultRegistryHost;
        }
        if (StringUtils.isBlank(gcpProjectId)) {
            return defaultRegistryHost;
        }
        return "gcr.io/" + this.gcpProjectId;
    }

    @Override
    public EndpointType getEndpointType() {
        return EndpointType.REAL_TIME;
    }

    @Override
    public void verifyFields(AuthCtx authCtx, AbstractDeploymentInfra oldInfra) throws IOException {
        super.verifyFields(authCtx, oldInfra);

        // The deployments service is fetched from the Spring context on each call.
        APIServiceDeploymentsService apiServiceDeploymentsService = SpringUtils.getBean(APIServiceDeploymentsService.class);

        if (!(oldInfra instanceof VertexAIAPIDeploymentInfra)) {
            throw ErrorContext.iaef("Old infra with id %s is not a Vertex AI infra.", oldInfra.id);
        }
        // Region and project are compared with the old infra only while deployments exist for this
        // infra id. The format validators below run on every call.
        if(apiServiceDeploymentsService.hasDeploymentForInfra(id)){
            VertexAIAPIDeploymentInfra oldVertexInfra = (VertexAIAPIDeploymentInfra) oldInfra;
            verifyFieldExistingDeployments(oldVertexInfra.gcpRegion, gcpRegion, "GCP Region");
            verifyFieldExistingDeployments(oldVertexInfra.gcpProjectId, gcpProjectId, "GCP Project");
        }

        VertexAIInputValidator.validateRegionName(this.gcpRegion);
        VertexAIInputValidator.validateProjectId(this.gcpProjectId);

        verifyNetworkFormat();
    }

    @Override
    public APIDeployerImageBuildConfig getEffectiveBuildConfig() {
        APIDeployerImageBuildConfig sourceBuildConfig = super.getEffectiveBuildConfig();

        String configuredRegistryHost = sourceBuildConfig.getRegistryHost();
        String effectiveRegistryHost = getRegistryHost();
        // The source config is returned unchanged if it already names a host or if no fallback
        // host exists. Otherwise a copy is given the host, leaving the source config untouched.
        if( StringUtils.isNotBlank(configuredRegistryHost) || StringUtils.isBlank(effectiveRegistryHost)) {
            return sourceBuildConfig;
        }

        APIDeployerImageBuildConfig effectiveBuildConfig = new APIDeployerImageBuildConfig(sourceBuildConfig);
        effectiveBuildConfig.setRegistryHost(effectiveRegistryHost);
        return effectiveBuildConfig;
    }

    private void verifyNetworkFormat() {
        // A null or blank network name means none is set, so it is not validated.
        if(StringUtils.isBlank(this.networkFullName)) {
            return;
        }

        if(!networkFullName.matches(NETWORK_FORMAT)) {
            throw ErrorContext.iaef("Network name format is invalid: %s", this.networkFullName);
        }
    }
}
