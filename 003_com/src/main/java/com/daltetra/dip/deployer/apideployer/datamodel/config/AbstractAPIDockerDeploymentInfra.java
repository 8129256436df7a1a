/*
 * Extends the API infrastructure settings for nodes that run as container images, and is generic
 * over the image build config type. The push registry host and the prepush hook settings are
 * stored in imageBuildConfig, and the accessors here read and write through to it, so that config
 * must be set before any of them is used. A separate pull registry host can be set for building
 * image references on the pull side; it falls back to the push host when blank. Node logging comes
 * from the defaultApiNodeLogging instance held by this class.
 */
package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.images.APIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.exceptions.IllegalConfigurationException;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public abstract class AbstractAPIDockerDeploymentInfra<T extends APIDeployerImageBuildConfig> extends AbstractAPIDeploymentInfra {

    public T imageBuildConfig;

    /**
     * Kept here rather than in the build config, and may be null; getImageAliasInPullRegistryHost
     * treats null or blank as unset.
     */
    private String pullRegistryHost;

    public String imagePullSecretName;

    AbstractAPIDockerDeploymentInfra() {

    }

    AbstractAPIDockerDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }

    public static class DockerAPINodeLogging extends APINodeLogging {
        public LambdaServerConfig.AuditLog auditLog = new LambdaServerConfig.AuditLog();
        /**
         * Defaults to false.
         */
        public boolean redirectToPod = false;
        public String log4jConfiguration;
    }

    public DockerAPINodeLogging defaultApiNodeLogging = new DockerAPINodeLogging();

    public static class APINodeGraphiteConfig {
        public String graphiteCarbonServerURL;
        public String graphiteCarbonCommonPrefix;
        /**
         * Metrics are sent every 2 minutes unless this is changed.
         */
        public int graphiteCarbonIntervalMinutes = 2;
    }

    public APINodeGraphiteConfig graphiteConfig = new APINodeGraphiteConfig();

    public boolean hideStackTracesAndLogTails;
    public boolean enableDkuHttpRequestVariable;
    public LambdaServerConfig.APINodeCodeEnvsSettings codeEnvsSettings = new LambdaServerConfig.APINodeCodeEnvsSettings();

    public Map<String, DSSConnection> remappedConnections = new HashMap<>();

    public DSSConnection bundledConnection;

    public T getEffectiveBuildConfig() {
        // Returns the configured build config as it is, with no merging or defaults applied.
        return imageBuildConfig;
   }

    public String getRegistryHost() {
        // Reads through to imageBuildConfig, so it fails with a NullPointerException if that
        // config is null.
        return imageBuildConfig.getRegistryHost();
    }

    public void setRegistryHost(String registryHost) {
        imageBuildConfig.setRegistryHost(registryHost);
    }

    public ImagePushConfig.ImagePrepushHookMode getPrepushMode() {
        return imageBuildConfig.getPrepushMode();
    }

    public void setPrepushMode(ImagePushConfig.ImagePrepushHookMode prepushHookMode) {
        imageBuildConfig.setPrepushMode(prepushHookMode);
    }

    public String getPushScript() {
        // Exposes the build config's prepush script under a shorter name.
        return imageBuildConfig.getPrepushScript();
    }

    @Override
    public @NonNull DockerAPINodeLogging getNodeLogging()  {
        // Returns the same mutable instance on every call, so changes made by callers stay in this
        // infrastructure's settings.
        return defaultApiNodeLogging;
    }

    public @Nullable String getPullRegistryHost() {
        return pullRegistryHost;
    }

    public void setPullRegistryHost(String registryHost) {
        this.pullRegistryHost = registryHost;
    }

    public @NonNull String getImageAliasInRegistryHost(String imageName, String imageTag) throws IllegalConfigurationException {
        // A push reference needs a host, so a null, empty or whitespace-only host is rejected with
        // an IllegalConfigurationException.
        if (StringUtils.isBlank(getRegistryHost())) {
            throw ErrorContext.ice("The 'Registry host' is not defined in the infrastructure settings.");
        }
        // With host "r", image "api" and tag "v1", the result is "r/api:v1".
        return String.format("%s/%s:%s", getRegistryHost(), imageName, imageTag);
    }

    public String getImageAliasInPullRegistryHost(String imageName, String imageTag) throws IllegalConfigurationException {
        // Uses the pull host when it is non-blank, otherwise the push host. If both are blank, the
        // result is the bare "api:v1" form, so this path never throws the exception it declares.
        String host = StringUtils.defaultIfBlank(getPullRegistryHost(), getRegistryHost());
        return StringUtils.isNotBlank(host) ?
                String.format("%s/%s:%s", host, imageName, imageTag) : String.format("%s:%s", imageName, imageTag);
    }
}
