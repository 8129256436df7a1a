/*
 * Holds the Docker-specific settings of an API deployment infrastructure: base image tag, pre-push
 * hook mode and script, registry host, pull secret, image name prefix, Graphite metrics, default
 * node logging, code environment settings and connection remapping. Deployments read the default
 * logging object through getNodeLogging and either copy it or take only its storage location from
 * it. getImageAliasInRegistryHost builds a registry-qualified image reference and fails when no
 * registry host is set.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAPIDockerDeploymentInfra extends AbstractAPIDeploymentInfra {
    public String baseImageTag;
    public ImagePushConfig.ImagePrepushHookMode prePushMode = ImagePushConfig.ImagePrepushHookMode.NONE;
    public String prePushScript;
    private String registryHost;
    public String imagePullSecretName;
    public String imagesNamePrefix = "daltetra-mad";

    @Override
    @Nonnull
    public DockerAPINodeLogging getNodeLogging() {
        // Returns the field itself, not a copy, so a caller that mutates the result changes this
        // infrastructure's default logging.
        return defaultApiNodeLogging;
    }

    public String getPrePushScript() {
        return this.prePushScript;
    }

    public static class APINodeGraphiteConfig {
        public String graphiteCarbonServerURL;
        public String graphiteCarbonCommonPrefix;
        /**
         * Interval is in minutes and defaults to 2 when not configured.
         */
        public int graphiteCarbonIntervalMinutes = 2;
    }

    public APINodeGraphiteConfig graphiteConfig = new APINodeGraphiteConfig();

    public static class DockerAPINodeLogging extends APINodeLogging {
        public LambdaServerConfig.AuditLog auditLog = new LambdaServerConfig.AuditLog();
        public boolean redirectToPod = false;

        public String log4jConfiguration;
    }

    public LambdaServerConfig.APINodeCodeEnvsSettings codeEnvsSettings = new LambdaServerConfig.APINodeCodeEnvsSettings();
    public Map<String, DSSConnection> remappedConnections = new HashMap<>();
    public DSSConnection bundledConnection;

    AbstractAPIDockerDeploymentInfra() {
    }

    AbstractAPIDockerDeploymentInfra(String id, String stage, String userIdentifier,
                                     GovernCheckPolicy governCheckPolicy
    ) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    /**
     * Deployments without their own logging override take a deep copy of this object, so later
     * edits here do not reach them.
     */
    public DockerAPINodeLogging defaultApiNodeLogging = new DockerAPINodeLogging();

    public String getRegistryHost() {
        return registryHost;
    }

    public void setRegistryHost(String registryHost) {
        this.registryHost = registryHost;
    }

    public boolean buildIntermediateImageWithCodeEnvs = false;


    @Nonnull
    public String getImageAliasInRegistryHost(String imageName, String imageTag) throws IllegalConfigurationException {
        // Blank covers null, empty and whitespace-only hosts; failing here avoids producing an
        // alias such as "/api:v1" with no host part.
        if (StringUtils.isBlank(getRegistryHost())) {
            throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
        }
        // For example, host "myhost", image "api" and tag "v1" give "myhost/api:v1".
        return String.format("%s/%s:%s", getRegistryHost(), imageName, imageTag);
    }
}
