/*
 * Collects container base-image configurations from the global container settings and from managed
 * Kubernetes Spark configs, groups them by build configuration, and tags and pushes each group's
 * local base image to every non-blank repository URL. Each push may first run an ECR, ACR or
 * custom pre-push script, then runs docker tag and docker push as child processes in a temporary
 * folder. Every push outcome becomes an ImagePushState plus an info or fatal message in a single
 * ImagePushResult, and a failed push does not stop the others. Command lines and their output go
 * to the shared log tail builder, whose last line is also added to error messages.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.spark.SparkExecutionConfig;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class BaseImagesPusher {
    /**
     * Aggregate returned to the caller: states and messages from every build configuration group
     * are appended to these same two fields.
     */
    public static class ImagePushResult {
        public ArrayList<ImagePushState> states = new ArrayList<>();
        public InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
    }

    /**
     * One entry per attempted push: pushSucceeded is true with a null error, or false with the
     * serialized exception.
     */
    public static class ImagePushState {
        final String baseImage;
        final String dockerHost;
        final String repositoryURL;
        final Boolean pushSucceeded;
        final SerializedError pushError;

        public ImagePushState(String baseImage, String dockerHost, String repositoryURL, Boolean pushSucceeded, SerializedError pushError) {
            this.baseImage = baseImage;
            this.dockerHost = dockerHost;
            this.repositoryURL = repositoryURL;
            this.pushSucceeded = pushSucceeded;
            this.pushError = pushError;
        }
    }

    /**
     * Gathers the generic container execution configs plus Spark configs that use managed
     * Kubernetes and set none of the three Spark image keys. Each group is then pushed in turn,
     * and per-push outcomes accumulate in one result.
     */
    public ImagePushResult tagAndPushAll(DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal().getContainerSettings();
        List<ContainerExecUtils.ContainerBaseConfig> configurations = Lists.<ContainerExecUtils.ContainerBaseConfig>newArrayList();
        configurations.addAll(containerSettings.executionConfigs);
        SparkSettings sparkSettings = new ClusterSelector().selectGlobal().getSparkSettings();
        for (SparkExecutionConfig conf : sparkSettings.executionConfigs) {
            if (conf.kubernetesSettings.managedKubernetes && !conf.hasConfKey("spark.kubernetes.container.image",
                    "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                configurations.add(conf.kubernetesSettings);
            }
        }

        ImagePushResult pushResult = new ImagePushResult();

        // If some pushes target the same registry, make sure to do a single tag/push on each server
        Map<ContainerExecUtils.ContainerBuildConfig, Collection<ContainerExecUtils.ContainerImagePush>> configMap = ContainerExecUtils.deduplicateContainerBuilds(configurations);
        for (Map.Entry<ContainerExecUtils.ContainerBuildConfig, Collection<ContainerExecUtils.ContainerImagePush>> configEntry : configMap.entrySet()) {
            List<ContainerExecUtils.ContainerImagePush> toPush = new ArrayList<>();
            for (ContainerExecUtils.ContainerImagePush push : configEntry.getValue()) {
                // Blank repository URLs are dropped. A group left with none still goes to
                // tagAndPush, which only logs that nothing is pushed and returns no states.
                if (StringUtils.isNotBlank(push.repositoryURL)) {
                    toPush.add(push);
                }
            }
            pushResult.states.addAll(tagAndPush(configEntry.getKey(), toPush, logTailBuilder, pushResult.messages));
        }
        return pushResult;
    }

    private List<ImagePushState> tagAndPush(ContainerExecUtils.ContainerBuildConfig pushConfig,
                                            Collection<ContainerExecUtils.ContainerImagePush> pushes,
                                            DKUtils.SmartLogTailBuilder logTailBuilder,
                                            InfoMessage.InfoMessages ret) throws IOException {
        logger.infoV("tag and push Docker base image pusher requestedBaseImageTag=%s", pushConfig.baseImage);
        List<ImagePushState> result = new ArrayList<>();
        // The temp folder is the working directory for every command of this group and is removed
        // when the try block ends, after all pushes.
        try (AutoDelete ad = DSSTempUtils.getTempFolder("container-exec-base-image-push", "x")) {
            logTailBuilder.appendLine("Tagging and pushing base image " + pushConfig.baseImage);

            String baseImageTag = ContainerExecImagesHelper.getBaseImageTag(pushConfig.baseImage, pushConfig.baseImageType);
            if (pushes.isEmpty()) {
                logger.info("Not pushing; no repository URLs set for " + baseImageTag);
                logTailBuilder.appendLine("Not pushing; no repository URLs set for " + baseImageTag);
            } else {
                logger.info("Actually pushing " + baseImageTag + " to " + pushes.size() + " repositories");
                logTailBuilder.appendLine("Actually pushing " + baseImageTag + " to " + pushes.size() + " repositories");
            }

            for (ContainerExecUtils.ContainerImagePush push : pushes) {
                logTailBuilder.appendLine("Pushing docker tag to " + push.repositoryURL);
                // The target reference is the repository URL, a slash, then the local tag, e.g.
                // "repo/path" and "img:1.0" give "repo/path/img:1.0".
                String repoRef = push.repositoryURL + "/" + baseImageTag;
                try {
                    // Pre-push scripts get the tag split on colons as their trailing arguments,
                    // with the script, repository URL and (for ECR only) region inserted in front.
                    // For example, "img:1.0" under ECR becomes [script, repoURL, region, img,
                    // 1.0]. Modes without a case, and CUSTOM with a blank script, run no script.
                    switch (push.prePushMode) {
                        case ECR:
                            // The region is derived from the repository URL and passed to the ECR
                            // script as its second argument.
                            String region = ECRUtils.getRegionFromRepositoryURL(push.repositoryURL);
                            logTailBuilder.appendLine("EKS Pre-push script. Detected region: " + region);
                            ProcessBuilder pb;
                            pb = new ProcessBuilder(baseImageTag.split(":"));
                            pb.command().add(0, DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "aws-ecr-prepush.sh").getAbsolutePath());
                            pb.command().add(1, push.repositoryURL);
                            pb.command().add(2, region);
                            execDockerCommand(pushConfig, pb, ad, logTailBuilder);
                            break;
                        case ACR:
                            logTailBuilder.appendLine("ACR Pre-push script");
                            pb = new ProcessBuilder(baseImageTag.split(":"));
                            pb.command().add(0, DKUApp.getInstallFile("resources", "container-exec", "kubernetes", "azure-acr-prepush.sh").getAbsolutePath());
                            pb.command().add(1, push.repositoryURL);
                            execDockerCommand(pushConfig, pb, ad, logTailBuilder);
                            break;
                        case CUSTOM:
                            if (StringUtils.isNotBlank(push.prePushScript)) {
                                logTailBuilder.appendLine("Custom Pre-push script, mode=" + push.prePushMode);
                                pb = new ProcessBuilder(baseImageTag.split(":"));
                                pb.command().add(0, push.prePushScript);
                                pb.command().add(1, push.repositoryURL);
                                execDockerCommand(pushConfig, pb, ad, logTailBuilder);
                            }
                            break;
                    }

                    // Tagging must come before pushing, since docker push refers to the repoRef
                    // name that this tag creates.
                    ProcessBuilder pb = new ProcessBuilder("docker", "tag", baseImageTag, repoRef);
                    execDockerCommand(pushConfig, pb, ad, logTailBuilder);

                    pb = new ProcessBuilder("docker", "push", repoRef);
                    execDockerCommand(pushConfig, pb, ad, logTailBuilder);

                    // Reached only when no command above threw, so success is recorded once per
                    // repository.
                    ret.withInfo(ContainerExecCodes.INFO_CONTAINER_IMAGE_PUSH_OK, "Successfully pushed " + baseImageTag + " to " + push.repositoryURL);
                    result.add(new ImagePushState(baseImageTag, pushConfig.dockerHost, push.repositoryURL, true, null));
                } catch (Exception ex) {
                    String simpleError = ExceptionUtils.getMessageWithCauses(ex);
                    List<String> logTail = logTailBuilder.get().getLines();

                    if (!logTail.isEmpty()) {
                        simpleError += " - " + logTail.get(logTail.size() - 1);
                    }

                    logTailBuilder.appendLine("Could not push docker image: " + ex);
                    logger.warn("Could not push docker image: " + ex);
                    ret.withFatal(ContainerExecCodes.ERR_CONTAINER_IMAGE_PUSH_FAILED, "Could not push " + baseImageTag + " to " + push.repositoryURL + ": " + simpleError);
                    // The stack trace is kept in the serialized error unless the application is
                    // configured to hide error stacks.
                    result.add(new ImagePushState(baseImageTag, pushConfig.dockerHost, push.repositoryURL, false,
                            new SerializedError(ex, ! ApplicationConfigurator.hideErrorStacks())));
                }
            }
        }
        return result;
    }

    /**
     * Echoes the command to the log tail with a "$ " prefix, runs it in buildDir, and adds docker
     * environment settings only when the build config says the image is not built locally.
     * Failures surface as exceptions from execAndLogThrows, which tagAndPush turns into failed
     * states.
     */
    private void execDockerCommand(ContainerExecUtils.ContainerBuildConfig containerConfig, ProcessBuilder pb, File buildDir, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException, InterruptedException {
        logTailBuilder.appendLine("$ " + StringUtils.join(pb.command(), ' '));
        pb.directory(buildDir);
        if (! ContainerExecUtils.ContainerBuildConfig.isImageBuiltLocally(containerConfig))
            ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());
        DKUtils.execAndLogThrows(pb, logTailBuilder);
    }

    /**
     * Shared by every instance under the image builder logger name.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder");
}
