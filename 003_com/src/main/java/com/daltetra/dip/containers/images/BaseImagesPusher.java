/*
 * Gathers image build configurations from the global container and Spark settings, optionally
 * narrows them to one base image type, then tags and pushes each through an image builder and
 * merges the per-repository states and messages into one result. Configurations come from
 * user-code container configs, from visual-recipe configs when CDE is enabled, and from
 * managed-Kubernetes Spark configs that set no image key. After pushing, the shared CDE image
 * record is updated with the pushed plugin tag and written back, and images under the replaced tag
 * are deleted. A failed push becomes a fatal message plus failed states instead of propagating.
 */
package com.daltetra.dip.containers.images;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.WorkloadType;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class BaseImagesPusher {
    /**
     * A null image type disables the type filter, and passing false for wasJustBuilt means
     * non-Docker configurations are pushed too.
     */
    public ImageBuilderUtils.ImagePushResult tagAndPushAll(AuthCtx authCtx, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        return tagAndPushForImageType(authCtx, logTailBuilder, null, false);
    }

    /**
     * When imageType is null, every collected configuration is considered. When wasJustBuilt is
     * true, only Docker-built configurations are pushed. IOException can still escape from
     * temporary folder handling and old-image deletion.
     */
    @SuppressWarnings("CollectionAddAllCanBeReplacedWithConstructor")
    public ImageBuilderUtils.ImagePushResult tagAndPushForImageType(
            AuthCtx authCtx,
            DKUtils.SmartLogTailBuilder logTailBuilder,
            ImageBuildConfig.BaseImageType imageType,
            boolean wasJustBuilt) throws IOException {

        // The global cluster is selected again further down to read Spark settings; both reads use
        // the same authCtx.
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtx).getContainerSettings();

        // Being a HashSet, configurations that are equal under ImageBuildConfig's equality are
        // pushed only once.
        Set<ImageBuildConfig> configurations = new HashSet<>();

        List<ContainerExecRuntimeConfig> execConfigs = containerSettings.listExecConfigsForWorkloadType(WorkloadType.USER_CODE);
        // User-code configs whose referenced image build config is missing are dropped silently
        // here, while the visual-recipe and Spark branches log a line for the same case.
        configurations.addAll(
            execConfigs
                .stream()
                .map(c -> containerSettings.getImageBuildConfigByNameOrNull(c.imageBuildConfig))
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
        );

        if (ApplicationConfigurator.getGeneralSettingsUnsafeAutoTXN().containerSettings.cdeEnabled) {
            // When no plugin-built tag exists, no CDE_PLUGINS configurations are added, so
            // postProcessCDEPluginsPush later finds none and returns null.
            String tag = ContainerExecImagesHelper.getCDEImages().getPluginBuiltTag();
            if (tag != null) {
                configurations.addAll(containerSettings
                    .listExecConfigsForWorkloadType(WorkloadType.VISUAL_RECIPES)
                    .stream()
                    .map(c -> {
                        ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(c.imageBuildConfig);
                        if (buildConfig == null) {
                            logTailBuilder.appendLine(String.format("container configuration %s references image build configuration %s which does not exist", c.name, c.imageBuildConfig));
                            return null;
                        }
                        // The copy keeps the referenced config's builder type and name but gets
                        // the CDE_PLUGINS type and the plugin-built tag as its base image, which
                        // tagAndPush then uses unchanged as the full tag.
                        ContainerExecImageBuildConfig config = new ContainerExecImageBuildConfig(ImageBuildConfig.BaseImageType.CDE_PLUGINS, buildConfig);
                        config.baseImage = tag;
                        return config;
                    })
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList())
                );
            }
            // Every visual-recipe config with a valid reference also yields a CDE copy based on
            // cdeBaseImage, whether or not a plugin tag exists. With a plugin tag, two
            // visual-recipe configs can therefore contribute up to four configurations.
            configurations.addAll(containerSettings
                .listExecConfigsForWorkloadType(WorkloadType.VISUAL_RECIPES)
                .stream()
                .map(c -> {
                    ContainerExecImageBuildConfig buildConfig = containerSettings.getImageBuildConfigByNameOrNull(c.imageBuildConfig);
                    if (buildConfig == null) {
                        logTailBuilder.appendLine(String.format("container configuration %s references image build configuration %s which does not exist", c.name, c.imageBuildConfig));
                        return null;
                    }
                    ContainerExecImageBuildConfig config = new ContainerExecImageBuildConfig(ImageBuildConfig.BaseImageType.CDE, buildConfig);
                    config.baseImage = containerSettings.cdeBaseImage;
                    return config;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList())
            );
        }

        SparkSettings sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();
        for (SparkExecRuntimeConfig conf : sparkSettings.executionConfigs) {
            // Spark configs that set any of these three image keys are skipped, as are configs
            // without managed Kubernetes.
            if (conf.kubernetesSettings.managedKubernetes && !conf.hasConfKey(
                    "spark.kubernetes.container.image",
                    "spark.kubernetes.executor.container.image",
                    "spark.kubernetes.driver.container.image"
            )) {
                SparkImageBuildConfig buildConfig = sparkSettings.getImageBuildConfigByNameOrNull(conf.imageBuildConfig);
                if (buildConfig == null) {
                    logTailBuilder.appendLine(String.format("Spark configuration %s references image build configuration %s which does not exist", conf.name, conf.imageBuildConfig));
                    continue;
                }
                configurations.add(buildConfig);
            }
        }

        // The filtered set replaces the original, so the push loop and the CDE plugin
        // post-processing only see it. Filtering to any type other than CDE_PLUGINS therefore also
        // leaves the plugin record unchanged.
        if (imageType != null) {
            configurations = configurations
                .stream()
                .filter(c -> c.baseImageType == imageType)
                .collect(Collectors.toCollection(HashSet::new));
        }

        ImageBuilderUtils.ImagePushResult pushResult = new ImageBuilderUtils.ImagePushResult();
        for (ImageBuildConfig config : configurations) {
            if (config.imageBuilderType != ImageBuilderUtils.ImageBuilderType.DOCKER && wasJustBuilt) {
                // images from non-docker builders are not pushed again right after being built
                continue;
            }
            // One failing push does not stop the rest, because tagAndPush turns builder exceptions
            // into a failed result that is merged like any other.
            ImageBuilderUtils.ImagePushResult ret = tagAndPush(config, logTailBuilder);
            pushResult.states.addAll(ret.states);
            pushResult.messages.mergeFrom(ret.messages);
        }
        // The record is read after the pushes, updated in place by postProcessCDEPluginsPush and
        // written back. It is written back before any deletion, so the new tag is kept even if
        // deleting old images throws.
        ContainerExecImagesHelper.CDEImages cdeImages = ContainerExecImagesHelper.getCDEImages();

        BaseImagesPusher.CDEImagePostPushResult postProcessResult = postProcessCDEPluginsPush(cdeImages, configurations);
        ContainerExecImagesHelper.setCDEImages(cdeImages);

        if (postProcessResult != null) {
            // The list is empty when there was no previous non-blank tag, so a first plugin push
            // deletes nothing.
            for (ImageBuildConfig config : postProcessResult.imageConfigsToClean) {
                try (AutoDelete ad = DSSTempUtils.getTempFolder("container-cde-plugin-image-delete", "x")) {
                    ContainerExecImagesBuilder.deleteOldImages(
                            config,
                            postProcessResult.oldTag,
                            postProcessResult.oldRepositories,
                            ad,
                            logTailBuilder,
                            null
                    );
                }
            }
        }
        return pushResult;
    }

    /**
     * Carries what must be deleted after the plugin tag changes: the repositories recorded before
     * the update, the configurations whose old images are removed, and the tag being replaced.
     */
    static class CDEImagePostPushResult {
        Set<String> oldRepositories;
        Set<ImageBuildConfig> imageConfigsToClean;
        String oldTag;

        public CDEImagePostPushResult(Set<String> oldRepositories, Set<ImageBuildConfig> imageConfigsToClean, String tag) {
            this.oldRepositories = oldRepositories;
            this.imageConfigsToClean = imageConfigsToClean;
            this.oldTag = tag;
        }
    }

    /**
     * Returns null, leaving cdeImages untouched, when no CDE_PLUGINS configuration is present or
     * its tag equals the already pushed tag. Otherwise it mutates cdeImages, recording the new
     * pushed tag and repository URLs, and returns what to clean up.
     */
    @VisibleForTesting
    static CDEImagePostPushResult postProcessCDEPluginsPush(ContainerExecImagesHelper.CDEImages cdeImages, Collection<ImageBuildConfig> buildConfigs) {
        Optional<ImageBuildConfig> cdePluginConfig = buildConfigs.stream()
            .filter(c -> c.baseImageType == ImageBuildConfig.BaseImageType.CDE_PLUGINS).findAny();
        if (!cdePluginConfig.isPresent()) {
            return null;
        }

        // In tagAndPushForImageType every CDE_PLUGINS copy carries the same plugin-built tag, so
        // which one findAny returns does not change the result.
        String newTag = cdePluginConfig.get().baseImage;
        // StringUtils.equals is null-safe. For example, with pushed tag "a" and new tag "a"
        // nothing is recorded and nothing is deleted.
        if (StringUtils.equals(cdeImages.getPluginPushedTag(), newTag)) {
            return null;
        }

        // Read before the pushed description is overwritten just below, otherwise the old tag
        // would be lost.
        String oldTag = cdeImages.getPluginPushedTag();

        if (cdeImages.cdePlugins == null) {
            cdeImages.cdePlugins = new ContainerExecImagesHelper.CDEPluginsImage();
        }
        // The new description stores the new tag, the product version and the current UTC time in
        // ISO format.
        cdeImages.cdePlugins.pushed = new ContainerExecImagesHelper.CDEImageDescription(newTag, DKUApp.getDSSVersion().product_version, DKUDateUtils.isoFormatUTCNow());

        Set<ImageBuildConfig> imageConfigsToClean = new HashSet<>();
        Set<String> allRepositoryUrls = new HashSet<>();
        for (ImageBuildConfig config : buildConfigs) {
            // Only CDE_PLUGINS configurations are collected, and only when a non-blank old tag
            // exists to clean up.
            if (config.baseImageType != ImageBuildConfig.BaseImageType.CDE_PLUGINS || !StringUtils.isNotBlank(oldTag)) {
                continue;
            }
            allRepositoryUrls.addAll(config.getPushConfigRepositoryURLs().stream().filter(StringUtils::isNotBlank).collect(Collectors.toSet()));
            imageConfigsToClean.add(config);
        }
        Set<String> oldRepositories = new HashSet<>();
        // The previously recorded repositories are copied before being replaced, so deletion
        // targets where the old tag was pushed.
        if (cdeImages.cdePlugins.repositoryUrls != null) {
            oldRepositories.addAll(cdeImages.cdePlugins.repositoryUrls);
        }
        cdeImages.cdePlugins.repositoryUrls = new ArrayList<>(allRepositoryUrls);
        return new CDEImagePostPushResult(oldRepositories, imageConfigsToClean, oldTag);
    }

    /**
     * Pushes one configuration from a temporary working folder that is removed when done. Builder
     * exceptions are converted into a result holding one failed state per push repository.
     */
    private ImageBuilderUtils.ImagePushResult tagAndPush(ImageBuildConfig config, DKUtils.SmartLogTailBuilder logTailBuilder) throws IOException {
        String baseImage = config.baseImage;
        logger.infoV("tag and push Docker base image pusher requestedBaseImageTag=%s", baseImage);
        try (AutoDelete ad = DSSTempUtils.getTempFolder("container-exec-base-image-push", "x")) {
            String baseImageTag;
            // For non-plugin types, the full tag is derived from the base image and its type.
            // Plugin configurations already carry a full tag.
            if (config.baseImageType != ImageBuildConfig.BaseImageType.CDE_PLUGINS) {
                baseImageTag = ContainerExecImagesHelper.getBaseImageTag(baseImage, config.baseImageType).getFullTag();
            } else {
                baseImageTag = baseImage;
            }
            logTailBuilder.appendLine("Tagging and pushing base image " + baseImage);

            ImageBuilder builder = ImageBuilderUtils.createFrom(config, ad, logTailBuilder, null);
            try {
                // No extra arguments and empty builder secrets are passed for a plain tag and
                // push.
                return builder.tagAndPush(config.baseImageType, baseImageTag, new HashMap<>(), new ImageBuilderUtils.BuilderSecrets());
            } catch (Exception ex) {
                // The cause chain is joined with the last log line, when there is one, for example
                // "cause - last line".
                String simpleError = ExceptionUtils.getMessageWithCauses(ex);
                List<String> logTail = logTailBuilder.get().getLines();
                if (!logTail.isEmpty()) {
                    simpleError += " - " + logTail.get(logTail.size() - 1);
                }
                logTailBuilder.appendLine("Could not push docker image: " + ex);
                logger.warn("Could not push docker image: " + ex);
                // Each push repository gets a failed state with the serialized exception; whether
                // stacks and log tails are included follows the hide settings.
                Set<String> repositories = config.getPushConfigRepositoryURLs();
                ImageBuilderUtils.ImagePushResult result = new ImageBuilderUtils.ImagePushResult();
                result.messages.withFatal(ContainerExecCodes.ERR_CONTAINER_IMAGE_PUSH_FAILED, "Could not push " + baseImageTag + " to one of " + repositories.toString() + ": " + simpleError);
                result.states.addAll(
                    repositories
                        .stream()
                        .map(repo -> new ImageBuilderUtils.ImagePushState(
                            baseImageTag,
                            repo,
                            false,
                            new SerializedError(
                                ex,
                                !ApplicationConfigurator.hideErrorStacks(),
                                !ApplicationConfigurator.hideErrorStacks(),
                                !ApplicationConfigurator.hideLogTails()
                            )
                        ))
                        .collect(Collectors.toSet())
                );
                return result;
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder");
}
