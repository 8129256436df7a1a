/*
 * Turns a code env description into one container image builder per distinct image build
 * configuration, then writes, builds, pushes and replaces that env's image.
 * computeImageBuildBaseConfigs resolves the env's container and Spark-on-Kubernetes configurations
 * into a set of build configs, turning every broken reference into a warning rather than an error.
 * getBuilders wraps each resulting config in a builder. On a builder, prepareForPythonEnv or
 * prepareForREnv writes the Dockerfile into the build directory, and build then builds and pushes
 * it. After the push, build queues the previously used image for deletion and records the new tag
 * as the last one built.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * Adds image concerns to the inherited Dockerfile preparation: which base image to start from and
 * which build config (builder type, push repositories) to use.
 */
public class ContainerExecImagesBuilder extends ContainerExecDockerFilePreparer {
    private static final DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder");

    /**
     * From an env desc and extra settings, list all builders
     */
    public static List<ContainerExecImagesBuilder> getBuilders(AuthCtx authCtx, CodeEnvModel.AbstractEnvDesc envDesc,
                                                               GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
                                                               CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData, String envName,
                                                               String envVersion, InfoMessage.InfoMessages messages)
            throws IOException {
        // Collected in a set, so configurations that resolve to equal ImageBuildConfig objects
        // produce a single builder; the result may be empty when every reference is broken.
        Set<ImageBuildConfig> configurations = computeImageBuildBaseConfigs(authCtx, envDesc, envName, messages);
        List<ContainerExecImagesBuilder> builders = new ArrayList<>(configurations.size());
        for (ImageBuildConfig buildConfig : configurations) {
            // Every builder gets the fixed env directory name "code-env".
            builders.add(new ContainerExecImagesBuilder(envDesc, envSettings, specData, envName,
                    envVersion, "code-env", buildConfig));
        }
        return builders;
    }

    public static Set<ImageBuildConfig> computeImageBuildBaseConfigs(AuthCtx authCtx,
                                                                     CodeEnvModel.AbstractEnvDesc envDesc,
                                                                     String envName,
                                                                     InfoMessage.InfoMessages messages) throws IOException {
        // Settings come from the global cluster selection for the caller, not from any per-project
        // cluster.
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtx).getContainerSettings();
        Set<ImageBuildConfig> configurations = new HashSet<>();
        // In "all" mode the explicit containerConfs list is ignored and every exec config for the
        // USER_CODE workload type is taken.
        if (envDesc.allContainerConfs) {
            List<ContainerExecRuntimeConfig> execConfigs = containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
            for (ContainerExecRuntimeConfig config : execConfigs) {
                ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(config.imageBuildConfig);
                // A dangling build config reference only adds a warning, and the loop goes on with
                // the remaining configurations.
                if (buildConfig == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_BUILD_CONFIG_NOT_FOUND, "container configuration %s references image build configuration %s which does not exist", config.name, config.imageBuildConfig);
                } else {
                    configurations.add(buildConfig);
                }
            }
        } else {
            for (String confName : envDesc.containerConfs) {
                ContainerExecRuntimeConfig configuration = containerSettings.getExecRuntimeConfigByNameOrNull(confName);
                if (configuration == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references container configuration %s which does not exist", envName, confName);
                } else {
                    ImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(configuration.imageBuildConfig);
                    if (buildConfig == null) {
                        messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_BUILD_CONFIG_NOT_FOUND, "container configuration %s references image build configuration %s which does not exist", configuration.name, configuration.imageBuildConfig);
                    } else {
                        configurations.add(buildConfig);
                    }
                }
            }
        }

        // Spark build configs are added to the same set as the container ones, so a config used by
        // both kinds appears once.
        SparkSettings sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();
        if (envDesc.allSparkKubernetesConfs) {
            for (SparkExecRuntimeConfig conf : sparkSettings.executionConfigs) {
                // In "all" mode, unmanaged clusters and configurations that pin an image through
                // any of the three image keys are skipped silently. The explicit-list branch below
                // warns for the same cases.
                if (!conf.kubernetesSettings.managedKubernetes)
                    continue;
                if (conf.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image"))
                    continue;

                ImageBuildConfig buildConfig = sparkSettings.getImageBuildConfigByNameOrNull(conf.imageBuildConfig);

                if (buildConfig == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_BUILD_CONFIG_NOT_FOUND, "spark kubernetes configuration %s references image build configuration %s which does not exist", conf.name, conf.imageBuildConfig);
                } else {
                    configurations.add(buildConfig);
                }
            }
        } else {
            for (String confName : envDesc.sparkKubernetesConfs) {
                SparkExecRuntimeConfig configuration = sparkSettings.getExecConfigByNameOrNull(confName);
                if (configuration == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which does not exist", envName, confName);
                } else if (!configuration.kubernetesSettings.managedKubernetes) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which does is not a managed kubernetes", envName, confName);
                } else if (configuration.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which fixes the image", envName, confName);
                } else {
                    ImageBuildConfig buildConfig = sparkSettings.getImageBuildConfigByNameOrNull(configuration.imageBuildConfig);
                    if (buildConfig == null) {
                        messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_BUILD_CONFIG_NOT_FOUND, "spark kubernetes configuration %s references image build configuration %s which does not exist", configuration.name, configuration.imageBuildConfig);
                    } else {
                        configurations.add(buildConfig);
                    }
                }
            }
        }
        return configurations;
    }

    /**
     * Returns container configuration names rather than build configs and ignores Spark
     * configurations. Unknown names go only to the log, not to any message list.
     */
    public static List<String> getContainerConfs(AuthCtx authCtx, CodeEnvModel.AbstractEnvDesc envDesc, String envName) throws IOException {
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtx).getContainerSettings();
        Set<String> configurations = new HashSet<>();
        if (envDesc.allContainerConfs) {
            List<ContainerExecRuntimeConfig> execConfigs = containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
            for (ContainerExecRuntimeConfig config : execConfigs) {
                configurations.add(config.name);
            }
        } else {
            for (String confName : envDesc.containerConfs) {
                ContainerExecRuntimeConfig configuration = containerSettings.getExecRuntimeConfigByNameOrNull(confName);
                if (configuration == null) {
                    logger.warnV("Code env %s references container configuration %s which does not exist", envName, confName);
                } else {
                    configurations.add(confName);
                }
            }
        }
        // Built from a HashSet, so the order of the returned names is not stable.
        return Lists.newArrayList(configurations);
    }

    /**
     * Raw base image value from the build config, used to compute both the new tag and the tag
     * currently in use.
     */
    protected final String requestedBaseImageTag;
    protected final ImageBuildConfig.BaseImageType baseImageType;
    /**
     * Resolved base image tag prefixed with the build repository URL; this is what the
     * Dockerfile's FROM placeholder receives.
     */
    protected final String effectiveBaseImageTag;

    protected final ImageBuildConfig buildConfig;

    public ContainerExecImagesBuilder(CodeEnvModel.AbstractEnvDesc envDesc,
                                      GeneralSettingsDAO.AbstractCodeEnvExtraSettings envSettings,
                                      CodeEnvModel.EnvSpecData<CodeEnvModel.AbstractEnvDesc> specData, String envNameIn, String envVersionIn,
                                      String envDirIn,
                                      ImageBuildConfig buildConfig) throws IOException {
        super(envDesc, envSettings, specData, envNameIn, envVersionIn, envDirIn);

        this.requestedBaseImageTag = buildConfig.baseImage;
        this.baseImageType = buildConfig.baseImageType;
        // The base image type decides how the raw base image value is resolved into a concrete
        // tag.
        ContainerExecImagesHelper.ImageTagRef effectiveBaseImageTagRef = ContainerExecImagesHelper.getBaseImageTag(buildConfig.baseImage, buildConfig.baseImageType);
        this.effectiveBaseImageTag = ContainerExecImagesHelper.withBuildImageRepositoryURL(buildConfig, effectiveBaseImageTagRef);
        this.buildConfig = buildConfig;
        logger.infoV("Init Container image builder envLang=%s envName=%s envVersion=%s requestedBaseImageTag=%s builder=%s", envLang, envNameIn, envVersionIn, requestedBaseImageTag, buildConfig.imageBuilderType);
    }

    /**
     * Generates the Python install fragment first, because prepareCodeEnvDockerFile splices it
     * into the template; buildDir/Dockerfile is overwritten each time.
     */
    public void prepareForPythonEnv(File buildDir) throws IOException {
        String build = preparePythonDockerFileFragment(buildDir);
        prepareCodeEnvDockerFile(buildDir, build);
    }

    /**
     * Images built here always disable the pip cache.
     */
    @Override
    protected boolean shouldDisablePipCache() {
        return true;
    }

    public void prepareForREnv(File buildDir) throws IOException {
        String build = prepareRDockerFileFragment(buildDir);
        prepareCodeEnvDockerFile(buildDir, build);
    }

    /**
     * On macOS this adds a recursive chown of the home directory. Elsewhere it returns an empty
     * string, so the template placeholder line becomes blank.
     */
    private String getWorkaroundDockerForMacBug() {
        return DKUtils.isOsMacOS() ? "RUN chown -R daltetra /home/daltetra/" : "";
    }

    private void prepareCodeEnvDockerFile(File buildDir, String codeEnvBuildDockerfileFragment) throws IOException {

        logger.infoV("Will build from base image: %s", effectiveBaseImageTag);

        String dockerfile = DKUFileUtils.readFileToStringUTF8(
                ApplicationConfigurator.getResourceFile("container-exec", "env-image", "CodeEnv.Dockerfile"));
        // String.replace is literal and replaces every occurrence of each placeholder. A
        // placeholder missing from the template simply leaves the text unchanged.
        dockerfile = dockerfile
                .replace("__DKU_BASE_IMAGE_ID__", effectiveBaseImageTag)
                .replace("# __DKU_CODE_ENV_BUILD__", codeEnvBuildDockerfileFragment)
                .replace("# __DKU_DOCKER_FOR_MAC_WORKAROUND__", getWorkaroundDockerForMacBug())
                .replace("__DKU_UID__", DKUApp.getContainerUIDGID());

        DKUFileUtils.writeFileUTF8(new File(buildDir, "Dockerfile"), dockerfile);
    }


    /**
     * Requires the Dockerfile to be prepared in buildDir already. Returns the full tag of the
     * newly pushed image.
     */
    public String build(File buildDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log, File dockerfileDump, InfoMessage.InfoMessages messages) throws IOException, InterruptedException {

        logTailBuilder.appendLine("Building docker image");

        // The new tag is derived from the requested base image, not the effective one, together
        // with the env language and name.
        ContainerExecImagesHelper.ImageTagRef imageTagToBuild = ContainerExecImagesHelper.getNewImageTagToBuild(requestedBaseImageTag, baseImageType, envLang, envName);
        logger.infoV("Will build image " + imageTagToBuild);

        ImageBuilder builder = ImageBuilderUtils.createFrom(buildConfig, buildDir, logTailBuilder, log);
        // If building or pushing throws, the exception propagates before any old image is queued
        // or the last built image is changed.
        builder.buildAndPush(imageTagToBuild.getFullTag(), false, dockerfileDump, new ImageBuilderUtils.BuilderSecrets(), messages);

        // We register the previous image SYNCHRONOUSLY
        try {
            // Computed before setLastBuiltImageForEnv runs, so this still resolves to the previous
            // image. Reversing the two steps would queue the image just built for deletion.
            ContainerExecImagesHelper.ImageTagRef oldImageTagRef = ContainerExecImagesHelper.getImageTagToUse(buildConfig, requestedBaseImageTag, baseImageType, envLang, envName, envVersion);
            String oldImageTag = oldImageTagRef.getFullTag();
            Set<String> repositoryUrls = buildConfig.getPushConfigRepositoryURLs();
            deleteOldImages(buildConfig, oldImageTag, repositoryUrls, buildDir, logTailBuilder, log);
        } catch (Exception e) {
            // A missing previous tag means this is the first build. Any other failure is only
            // logged, so a successful build is never failed by cleanup.
            if (e instanceof CodedIOException && ((CodedIOException) e).getCode() == CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND) {
                // No previous image tag found, nothing to delete
            } else {
                logger.info("Could not delete old Docker images", e);
            }
        }

        // Records the new image and tag for this env version and build config, which makes it the
        // image resolved as in use from now on.
        ContainerExecImagesHelper.setLastBuiltImageForEnv(envLang, envName, envVersion,
                buildConfig,
                imageTagToBuild.image, imageTagToBuild.tag);

        return imageTagToBuild.getFullTag();
    }

    /**
     * A blank old tag is a no-op. A failure to register the deletion is logged, not thrown.
     */
    public static void deleteOldImages(ImageBuildConfig buildConfig, String oldImageTag, Set<String> repositoryUrls, File buildDir, DKUtils.SmartLogTailBuilder logTailBuilder, File log) {
        if (StringUtils.isBlank(oldImageTag)) {
            return;
        }
        Set<String> repositoriesWithImageToDelete = getImagesToDelete(oldImageTag, repositoryUrls);
        // Looked up from Spring because this method is static and has no injected fields.
        ContainerExecImagesDeleterService deleter = SpringUtils.getBean(ContainerExecImagesDeleterService.class);
        try {
            deleter.addImagesToDelete(repositoriesWithImageToDelete, buildConfig);
        } catch (IOException e) {
            logger.error("Fail to register old images for deletion", e);
        }
    }

    /**
     * Returns the bare tag plus one copy prefixed by each non-blank repository URL, adding a
     * missing trailing slash. Example: "img:t" with {"repo/ns", "", "r2/"} gives {"img:t",
     * "repo/ns/img:t", "r2/img:t"}.
     */
    public static Set<String> getImagesToDelete(String oldImageTag, Set<String> repositoryUrls) {
        Set<String> repositoriesWithImageToDelete = new HashSet<>();
        repositoriesWithImageToDelete.add(oldImageTag);
        for (String repositoryURL : repositoryUrls) {
            if (StringUtils.isBlank(repositoryURL)) {
                continue;
            }
            if (!repositoryURL.endsWith("/")) {
                repositoryURL += "/";
            }
            repositoriesWithImageToDelete.add(repositoryURL + oldImageTag);
        }
        return repositoriesWithImageToDelete;
    }
}
