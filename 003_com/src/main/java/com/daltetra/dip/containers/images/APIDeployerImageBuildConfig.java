/*
 * Holds the settings for building API deployer images: a prefix for image names, a flag for an
 * intermediate image with code envs, and the inherited per-builder configs. The registry host,
 * pre-push mode and pre-push script are read from the first push config of the builder config
 * picked by the active builder type. The setters instead write to the first push config of all
 * three builder configs, adding one where a list is empty. Deployment and code-env image names
 * join the prefix with "-" for OpenShift and "/" for the other builders. Equality and hashing use
 * the inherited state plus the prefix and the flag.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.deployer.apideployer.deployments.APIDeployerImageBuilderService;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentHelper;
import com.daltetra.dip.utils.ErrorContext;

import java.util.Collection;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class APIDeployerImageBuildConfig extends ImageBuildConfig {

    /**
     * A blank prefix removes the prefix, and its separator, from every name built below.
     */
    public String imagesNamePrefix = "daltetra-mad";
    public boolean buildIntermediateImageWithCodeEnvs = false;

    public APIDeployerImageBuildConfig() {}

    /**
     * Sets the base image type to API_DEPLOYER; the no-argument constructor sets no base image
     * type here.
     */
    public APIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType imageBuilderType) {
        super(ImageBuildConfig.BaseImageType.API_DEPLOYER, imageBuilderType);
    }

    /**
     * The superclass constructor copies its own state first; then name, prefix and flag are copied
     * field by field.
     */
    public APIDeployerImageBuildConfig(APIDeployerImageBuildConfig imageBuildConfig) {
        super(imageBuildConfig);
        this.name = imageBuildConfig.name;
        this.imagesNamePrefix = imageBuildConfig.imagesNamePrefix;
        this.buildIntermediateImageWithCodeEnvs = imageBuildConfig.buildIntermediateImageWithCodeEnvs;
    }

    /* ***** base methods ***** */

    public ImagePushConfig.ImagePrepushHookMode getPrepushMode() {
        // Only the first push config of the active builder is read; an empty list gives NONE. The
        // switch has no default, so a null builder type throws NullPointerException.
        return switch (imageBuilderType) {
            case DOCKER -> dockerBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.prePushMode).orElse(ImagePushConfig.ImagePrepushHookMode.NONE);
            case DKU_IN_CLUSTER -> dkuInClusterBuilderConfig.pushConfigs .stream().findFirst().map(p -> p.prePushMode).orElse(ImagePushConfig.ImagePrepushHookMode.NONE);
            case OPENSHIFT ->  openshiftBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.prePushMode).orElse(ImagePushConfig.ImagePrepushHookMode.NONE);
        };
    }

    /**
     * Each builder's first push config gets the value, so the getter returns it whichever builder
     * type is active later.
     */
    public void setPrepushMode(ImagePushConfig.ImagePrepushHookMode prepushHookMode) {
        getOrCreatePushConfig(dockerBuilderConfig.pushConfigs).prePushMode = prepushHookMode;
        getOrCreatePushConfig(dkuInClusterBuilderConfig.pushConfigs).prePushMode = prepushHookMode;
        getOrCreatePushConfig(openshiftBuilderConfig.pushConfigs).prePushMode = prepushHookMode;
    }

    public void setRegistryHost(String registryHost) {
        getOrCreatePushConfig(dockerBuilderConfig.pushConfigs).repositoryURL = registryHost;
        getOrCreatePushConfig(dkuInClusterBuilderConfig.pushConfigs).repositoryURL = registryHost;
        getOrCreatePushConfig(openshiftBuilderConfig.pushConfigs).repositoryURL = registryHost;
    }

    /**
     * Gives an empty string when the active builder has no push config.
     */
    public String getPrepushScript() {
        return switch (imageBuilderType) {
            case DOCKER -> dockerBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.prePushScript).orElse("");
            case DKU_IN_CLUSTER -> dkuInClusterBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.prePushScript).orElse("");
            case OPENSHIFT -> openshiftBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.prePushScript).orElse("");
        };
    }

    public String getRegistryHost() {
        return switch (imageBuilderType) {
            case DOCKER -> dockerBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.repositoryURL).orElse("");
            case DKU_IN_CLUSTER -> dkuInClusterBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.repositoryURL).orElse("");
            // For OpenShift, a missing or blank repository URL falls back to the builder's
            // internal registry URL; the other builders return an empty string instead.
            case OPENSHIFT -> openshiftBuilderConfig.pushConfigs.stream().findFirst().map(p -> p.repositoryURL).filter(StringUtils::isNotBlank).orElseGet(openshiftBuilderConfig::getInternalRegistryUrl);
        };
    }

    /* ***** image names ***** */

    private static final Pattern IMAGE_PREFIX_PATTERN = Pattern.compile("^[a-z0-9](?:[a-z0-9._-]*[a-z0-9])?$");
    /**
     * OpenShift joins the prefix with "-" and checks the prefix against IMAGE_PREFIX_PATTERN
     * first. Other builders join with "/". With prefix "daltetra-mad" and sanitized id "svc1", this
     * gives "daltetra-mad-apimodel-svc1" or "daltetra-mad/apimodel-svc1". A blank prefix adds
     * nothing.
     */
    public String getImageName(String deploymentId) {
        if (imageBuilderType == ImageBuilderUtils.ImageBuilderType.OPENSHIFT) {
            // The check runs on every call, and a blank prefix skips it. For example, "a.b-c"
            // passes, while "My_Prefix" (uppercase) and "-abc" (leading separator) throw.
            if (StringUtils.isNotBlank(imagesNamePrefix) && !IMAGE_PREFIX_PATTERN.matcher(imagesNamePrefix).matches()) {
                throw ErrorContext.icef( "The images prefix '%s' is not valid for openshift image builder. It may contain lowercase letters, digits and separators. A separator is defined as a period, one or two underscores, or one or more hyphens. The image prefix may not start or end with a separator.", imagesNamePrefix);
            }

            return (StringUtils.isBlank(imagesNamePrefix) ? "" : imagesNamePrefix + "-") + "apimodel-" + APIDeployerImageBuilderService.sanitizeDeploymentId(deploymentId);
        } else {
            return (StringUtils.isBlank(imagesNamePrefix) ? "" : imagesNamePrefix + "/") + "apimodel-" + APIDeployerImageBuilderService.sanitizeDeploymentId(deploymentId);
        }
    }

    /**
     * Built from the prefix, "apicodeenv", the base image and the sanitized version. With prefix
     * "daltetra-mad", base image "myimg:tag" and version "12.5.0", a non-OpenShift builder gives
     * "daltetra-mad/apicodeenv-myimg-tag-12_5_0". Only colons in the base image are replaced, and
     * no prefix pattern check is done here.
     */
    public String getCodeEnvImageName() {
        var baseImagePart = StringUtils.isBlank(this.baseImage) ? "" : ("-" + baseImage);
        baseImagePart = baseImagePart.replace(":", "-");
        if (imageBuilderType == ImageBuilderUtils.ImageBuilderType.OPENSHIFT) {
            return (StringUtils.isBlank(imagesNamePrefix) ? "" : imagesNamePrefix + "-") + "apicodeenv" + baseImagePart + "-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages().replace(".", "_");
        } else {
            return (StringUtils.isBlank(imagesNamePrefix) ? "" : imagesNamePrefix + "/") + "apicodeenv" + baseImagePart + "-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages().replace(".", "_");
        }
    }

    /* ***** helpers ***** */

    protected ImagePushConfig getOrCreatePushConfig(Collection<ImagePushConfig> pushConfigs) {
        if (pushConfigs.isEmpty()) {
            var config = new ImagePushConfig();
            pushConfigs.add(config);
            return config;
        } else {
            // reuse the first existing push config
            return pushConfigs.iterator().next();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof APIDeployerImageBuildConfig that) {
            return super.equals(that) && buildIntermediateImageWithCodeEnvs == that.buildIntermediateImageWithCodeEnvs && Objects.equals(imagesNamePrefix, that.imagesNamePrefix);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal configs hash alike.
        return Objects.hash(super.hashCode(), imagesNamePrefix, buildIntermediateImageWithCodeEnvs);
    }
}
