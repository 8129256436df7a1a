/*
 * Builds Docker images for a code environment and pushes them to registries. getBuilders collects
 * the container configurations and the managed Spark-on-Kubernetes configurations the env
 * description selects, groups them with deduplicateContainerBuilds, and makes one builder per
 * distinct build config. A caller first writes the Dockerfile into a build directory with
 * prepareForPythonEnv or prepareForREnv, then calls build. build runs docker build, tries to
 * remove the previously recorded image tag, records the new version through
 * ContainerExecImagesHelper, and for each push target runs an optional pre-push script and then
 * docker push.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.code.CodeEnvCodes;
import com.daltetra.dip.code.CodeEnvModel.AbstractEnvDesc;
import com.daltetra.dip.code.CodeEnvModel.EnvSpecData;
import com.daltetra.dip.containers.exec.ContainerExecUtils.BaseImageType;
import com.daltetra.dip.containers.exec.ContainerExecUtils.ContainerBaseConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils.ContainerBuildConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils.ContainerImagePush;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.GeneralSettingsDAO.AbstractCodeEnvExtraSettings;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.DKUtils.SmartLogTailBuilder;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ContainerExecImagesBuilder extends ContainerExecDockerFilePreparer {
    protected final String requestedBaseImageTag;
    protected final BaseImageType baseImageType;
    /**
     * Resolved through ContainerExecImagesHelper.getBaseImageTag, so a blank requested tag becomes
     * the install's default base image tag.
     */
    protected final String effectiveBaseImageTag;
    protected final ContainerBuildConfig containerConfig;
    /**
     * Image name without a version; build picks the version fresh on each call.
     */
    protected final String imageNameToBuild;
    protected final Collection<ContainerImagePush> pushes;

    /**
     * Unknown or unusable configuration names are not fatal: each one adds a warning to messages
     * and is skipped, so the result can be empty.
     */
    public static List<ContainerExecImagesBuilder> getBuilders(AbstractEnvDesc envDesc, AbstractCodeEnvExtraSettings envSettings, EnvSpecData<AbstractEnvDesc> specData,  String envName, String envVersion, InfoMessages messages) throws IOException {
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal().getContainerSettings();

        List<ContainerBaseConfig> configurations = new ArrayList<>();

        // With allContainerConfs set, the explicit containerConfs list is ignored and every
        // configured container execution config is taken.
        if (envDesc.allContainerConfs) {
            configurations.addAll(containerSettings.executionConfigs);
        } else {
            for (String confName: envDesc.containerConfs) {
                ContainerExecRuntimeConfig configuration = containerSettings.getByNameOrNull(confName);
                if (configuration == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references container configuration %s which does not exist", envName, confName);
                } else {
                    configurations.add(configuration);
                }
            }
        }

        SparkSettings sparkSettings = new ClusterSelector().selectGlobal().getSparkSettings();
        if (envDesc.allSparkKubernetesConfs) {
            for (SparkExecutionConfig conf: sparkSettings.executionConfigs) {
                // A Spark config is used only if it is managed Kubernetes and sets none of the
                // three container image keys; other configs are dropped silently here, unlike the
                // named case below, which warns for each rejection.
                if (conf.kubernetesSettings.managedKubernetes && !conf.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                    configurations.add(conf.kubernetesSettings);
                }
            }
        } else {
            for (String confName : envDesc.sparkKubernetesConfs) {
                SparkExecutionConfig configuration = sparkSettings.getByNameOrNull(confName);
                if (configuration == null) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which does not exist", envName, confName);
                } else if (!configuration.kubernetesSettings.managedKubernetes) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which does is not a managed kubernetes", envName, confName);
                } else if (configuration.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                    messages.withWarningV(CodeEnvCodes.WARN_CODEENV_CONTAINER_CONFIG_NOT_FOUND, "Code env %s references spark kubernetes configuration %s which fixes the image", envName, confName);
                } else {
                    configurations.add(configuration.kubernetesSettings);
                }
            }
        }

        // The keys are build configs, each mapped to its push targets; the loop below makes
        // exactly one builder per key, so configurations grouped under one key share a single
        // image build.
        Map<ContainerBuildConfig, Collection<ContainerImagePush>> configMap = ContainerExecUtils.deduplicateContainerBuilds(configurations);

        List<ContainerExecImagesBuilder> builders = new ArrayList<ContainerExecImagesBuilder>(configMap.size());

        for (Entry<ContainerBuildConfig, Collection<ContainerImagePush>> configEntry : configMap.entrySet()){

            List<ContainerImagePush> toPush = new ArrayList<>();

            // Targets with a blank repositoryURL are dropped; a build config whose targets are all
            // blank still gets a builder, which then builds locally and pushes nothing.
            for (ContainerImagePush push : configEntry.getValue()) {
                if (StringUtils.isNotBlank(push.repositoryURL)) {
                    toPush.add(push);
                }
            }

            builders.add(new ContainerExecImagesBuilder(envDesc, envSettings, specData, envName, envVersion, "code-env", configEntry.getKey(), toPush));
            
        }

        return builders;
    }

    /**
     * Returns only container configuration names, never Spark ones; the HashSet removes duplicates
     * but loses the order of envDesc.containerConfs.
     */
    public static List<String> getContainerConfs(AbstractEnvDesc envDesc, String envName) throws IOException {
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal().getContainerSettings();
        
        Set<String> configurations = new HashSet<>();
        
        if (envDesc.allContainerConfs) {
            for(ContainerExecRuntimeConfig executionConfig: containerSettings.executionConfigs) {
                configurations.add(executionConfig.name); 
            }
        } else {
            for (String confName: envDesc.containerConfs) {
                ContainerExecRuntimeConfig configuration = containerSettings.getByNameOrNull(confName);
                if (configuration == null) {
                    // Unlike getBuilders, an unknown name is only logged; it is not reported to
                    // the caller.
                    logger.warnV("Code env %s references container configuration %s which does not exist", envName, confName);
                } else {
                    configurations.add(confName);
                }
            }            
        }

        return Lists.newArrayList(configurations);
    }
    
    public ContainerExecImagesBuilder(AbstractEnvDesc envDesc, AbstractCodeEnvExtraSettings envSettings, final EnvSpecData<AbstractEnvDesc> specData, String envName, String envVersion, String envDir, ContainerBuildConfig containerConfig, Collection<ContainerImagePush> pushes) {
        super(envDesc, envSettings, specData, envName, envVersion, envDir);
        this.requestedBaseImageTag = containerConfig.baseImage;
        this.baseImageType = containerConfig.baseImageType;
        this.effectiveBaseImageTag = ContainerExecImagesHelper.getBaseImageTag(containerConfig.baseImage, containerConfig.baseImageType);
        this.containerConfig = containerConfig;
        this.pushes = pushes;
        // Uses the requested tag rather than the effective one; getCodeEnvImageName resolves a
        // blank tag to the default itself, so both give the same name.
        imageNameToBuild = ContainerExecImagesHelper.getCodeEnvImageName(requestedBaseImageTag, baseImageType, envLang, envName);
        logger.infoV("Init Docker image builder envLang=%s envName=%s envVersion=%s requestedBaseImageTag=%s", envLang, envName, envVersion, requestedBaseImageTag);
    }

    /**
     * The superclass produces the env-specific build steps; they are then spliced into the shared
     * code env Dockerfile template.
     */
    public void prepareForPythonEnv(final File buildDir) throws IOException {
        String build = preparePythonDockerFileFragment(buildDir);

        prepareCodeEnvDockerFile(buildDir, build);
    }


    public void prepareForREnv(final File buildDir) throws IOException {
        String build = prepareRDockerFileFragment(buildDir);

        prepareCodeEnvDockerFile(buildDir, build);
    }

    private void prepareCodeEnvDockerFile(final File buildDir, String codeEnvBuildDockerfileFragment) throws IOException {
        logger.infoV("Will build from base image: %s", effectiveBaseImageTag);

        // The template must contain the placeholders __DKU_BASE_IMAGE_ID__ and #
        // __DKU_CODE_ENV_BUILD__; a missing placeholder is not reported, and the matching text is
        // simply left unchanged.
        String dockerfile = DKUFileUtils.readFileToStringUTF8(ApplicationConfigurator.getResourceFile("container-exec", "env-image", "CodeEnv.Dockerfile"));

        // The timestamp line differs on every call, so Docker cannot reuse a cached layer for it
        // or for any build step that follows it.
        codeEnvBuildDockerfileFragment = "ENV DKU_IMAGE_BUILD_TIMESTAMP=" + System.currentTimeMillis() + "\n" + codeEnvBuildDockerfileFragment;

        // String.replace substitutes every occurrence of each placeholder, not just the first.
        dockerfile = dockerfile.replace("__DKU_BASE_IMAGE_ID__", effectiveBaseImageTag).replace("# __DKU_CODE_ENV_BUILD__", codeEnvBuildDockerfileFragment);
        DKUFileUtils.writeFileUTF8(new File(buildDir, "Dockerfile"), dockerfile);
    }


    /**
     * Requires prepareForPythonEnv or prepareForREnv to have written buildDir/Dockerfile. Returns
     * the local tag, for example image name img-pyenv-foo with version r-T gives
     * img-pyenv-foo:r-T.
     */
    public String build(File buildDir, SmartLogTailBuilder logTailBuilder, final File log, File dockerfileDump) throws IOException, InterruptedException {
        logTailBuilder.appendLine("Building docker image");
        String imageVersionToBuild = ContainerExecImagesHelper.getNewImageVersionToBuild();
        String imageTagToBuild = imageNameToBuild + ":" + imageVersionToBuild;

        logger.infoV("Will build image " + imageTagToBuild);

        // --force-rm removes intermediate containers even when the build fails; buildDir is the
        // build context.
        ProcessBuilder pb = new ProcessBuilder("docker", "build", "-t", imageTagToBuild, "--force-rm", buildDir.getAbsolutePath());

        // Each push target adds a registry-qualified tag to the same build, e.g. repository reg/ns
        // and tag img:r-T give reg/ns/img:r-T, which is the name pushed later.
        for (ContainerImagePush push : pushes) {
            pb.command().add("-t");
            pb.command().add(push.repositoryURL + "/" + imageTagToBuild);
        }

        // A failed Dockerfile copy is only written to the log tail; the build still runs.
        if (dockerfileDump != null) {
            try {
                FileUtils.copyFile(new File(buildDir, "Dockerfile"), dockerfileDump);
            } catch (IOException e) {
                logTailBuilder.appendLine("ERROR Could not dump Dockerfile: " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        // If this throws, the method stops before anything is recorded, removed or pushed.
        execDockerCommand(pb, buildDir, logTailBuilder, log);

        // remove old code-env image tag
        try {
            // This must run before setLastBuiltImageForEnv below: it resolves the tag from the
            // recorded version, so after recording it would name the image just built.
            String oldImageTag = ContainerExecImagesHelper.getImageTagToUse(containerConfig.dockerHost, requestedBaseImageTag, baseImageType, envLang, envName, envVersion);
            logger.info("Trying to delete this (old) image tag: " + oldImageTag);
            ProcessBuilder pbRemoveOldImage = new ProcessBuilder("docker", "rmi", oldImageTag);
            execDockerCommand(pbRemoveOldImage, buildDir, logTailBuilder, log);
        } catch (Exception ex) {
            // On a first build no version is recorded yet, which surfaces as
            // ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND and is ignored silently; any other failure
            // is logged, and neither stops the build.
            if (!(ex instanceof CodedIOException && ((CodedIOException) ex).getCode() == CodeEnvCodes.ERR_CODEENV_CONTAINER_IMAGE_TAG_NOT_FOUND)) {
                logger.info("Could not delete old code-env Docker image", ex);
            }
        }

        // Stored under the docker host plus image name key, so images of the same env on different
        // hosts keep separate versions.
        ContainerExecImagesHelper.setLastBuiltImageForEnv(envLang, envName, envVersion, containerConfig.dockerHost, imageNameToBuild, imageVersionToBuild);

        for (ContainerImagePush push : pushes) {
            logTailBuilder.appendLine("Pushing docker image to " + push.repositoryURL + ", prePushMode=" + push.prePushMode);
            switch (push.prePushMode) {
                case ECR:
                    String region = ECRUtils.getRegionFromRepositoryURL(push.repositoryURL);
                    logTailBuilder.appendLine("EKS Pre-push script. Detected region: " + region);
                    // Splitting name:version gives two arguments, and the inserts put the script
                    // first, so the command is script, repository URL, region, name, version.
                    pb = new ProcessBuilder(imageTagToBuild.split(":"));
                    pb.command().add(0, DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "aws-ecr-prepush.sh").getAbsolutePath());
                    pb.command().add(1, push.repositoryURL);
                    pb.command().add(2, region);
                    execDockerCommand(pb, buildDir, logTailBuilder, log);
                    break;
                case ACR:
                    logTailBuilder.appendLine("ACR Pre-push script");
                    // Same layout as ECR without the region: script, repository URL, name,
                    // version.
                    pb = new ProcessBuilder(imageTagToBuild.split(":"));
                    pb.command().add(0, DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "azure-acr-prepush.sh").getAbsolutePath());
                    pb.command().add(1, push.repositoryURL);
                    execDockerCommand(pb, buildDir, logTailBuilder, log);
                    break;
                case CUSTOM:
                    // A CUSTOM target with a blank script runs no pre-push step and goes straight
                    // to the push.
                    if (StringUtils.isNotBlank(push.prePushScript)) {
                        logTailBuilder.appendLine("Custom Pre-push script, mode=" + push.prePushMode);
                        pb = new ProcessBuilder(imageTagToBuild.split(":"));
                        pb.command().add(0, push.prePushScript);
                        pb.command().add(1, push.repositoryURL);
                        execDockerCommand(pb, buildDir, logTailBuilder, log);
                    }
                    break;
            }
            // Runs for every target whatever its pre-push mode, reusing pb.
            pb = new ProcessBuilder("docker", "push", push.repositoryURL + "/" + imageTagToBuild);
            execDockerCommand(pb, buildDir, logTailBuilder, log);
        }
        return imageTagToBuild;
    }

    /**
     * Every step, including pre-push scripts and rmi, goes through here: the command is echoed to
     * the log tail and runs with buildDir as its working directory.
     */
    private void execDockerCommand(ProcessBuilder pb, File buildDir, SmartLogTailBuilder logTailBuilder, final File log) throws IOException, InterruptedException {
        logTailBuilder.appendLine("$ " + StringUtils.join(pb.command(), ' '));
        pb.directory(buildDir);
        // Extra Docker environment from enrichDockerEnv is added only when the config says the
        // image is not built locally.
        if (!ContainerExecUtils.ContainerBuildConfig.isImageBuiltLocally(containerConfig)) {
            ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());
        }
        DKUtils.execAndLogThrowsMirror(pb, logTailBuilder, log);
    }

    private static DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder");
}
