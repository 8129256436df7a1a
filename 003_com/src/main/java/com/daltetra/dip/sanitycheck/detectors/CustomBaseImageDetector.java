/*
 * Checks the global container image build configurations that name a custom base image. It warns
 * when such an image is missing, comes from a different installation version, or uses a builder
 * type other than Docker. runAnalysis pulls a lazy stream of messages from
 * generateWarningMessages, drops excluded codes and adds the rest. Build configs come from the
 * global container settings through ContainerExecInformation, and Docker configs are checked
 * against DockerImageInformation and the current version from InstallationInformation. A failure
 * reading settings becomes one fatal message, while a failure inspecting one image becomes a fatal
 * message for that image only.
 */
package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.sanitycheck.SanityCheckDetectorBase;
import com.daltetra.dip.sanitycheck.SanityCheckInfoMessages;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NullMarked;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@NullMarked
public class CustomBaseImageDetector implements SanityCheckDetectorBase {
    private final DockerImageInformation dockerImageInformation;
    private final InstallationInformation installationInformation;
    private final ContainerExecInformation containerExecInformation;

    public enum Codes implements InfoMessage.MessageCode {
        WARN_MISC_BASE_IMAGE_FROM_OLDER_DSS_IMAGE("Base Image - Custom Base Image was built with an older DSS Version.",
            InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_BASE_IMAGE_NOT_FOUND("Base Image - Custom Base Image not found.", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING),
        WARN_MISC_BASE_IMAGE_BUILD_CONFIGURATION_NOT_SUPPORTED("Base Image - Custom Base Image with a build configuration not supported for sanity checks.", InfoMessage.FixabilityCategory.ADMIN_TROUBLESHOOTING);

        private final String title;
        private final InfoMessage.FixabilityCategory fixability;

        Codes(String title, InfoMessage.FixabilityCategory fixability) {
            this.title = title;
            this.fixability = fixability;
        }

        @Override
        public String getCode() {
            return this.name();
        }

        @Override
        public String getCodeTitle() {
            return this.title;
        }

        public InfoMessage.FixabilityCategory getFixability() {
            return fixability;
        }
    }

    @Autowired
    CustomBaseImageDetector(DockerImageInformation dockerImageInformation, InstallationInformation installationInformation, ContainerExecInformation containerExecInformation) {
        this.dockerImageInformation = dockerImageInformation;
        this.installationInformation = installationInformation;
        this.containerExecInformation = containerExecInformation;
    }

    @Override
    public List<InfoMessage.MessageCode> getCodes() {
        return Arrays.asList(Codes.values());
    }

    @Override
    public SanityCheckInfoMessages runAnalysis(AuthCtx authCtx, Set<String> exclusionList) {
        SanityCheckInfoMessages messages = new SanityCheckInfoMessages();
        // Returns empty only when all three codes are excluded; otherwise the checks run and
        // excluded codes are filtered out of their output.
        if (exclusionList.containsAll(Arrays.stream(Codes.values()).map(InfoMessage.MessageCode::getCode).collect(Collectors.toList()))) {
            return messages;
        }
        try {
            // The stream is lazy: the Docker image lookups run during forEach here, while the
            // settings read happens eagerly inside generateWarningMessages, and its
            // InternalException is what this catch handles.
            generateWarningMessages(authCtx)
                    .filter(message -> !exclusionList.contains(message.code))
                    .forEach(messages::addMessage);
        } catch (InternalException e) {
            logger.warn("Sanity check failed", e);
            messages.addMessage(createFatalMessage(e));
        }

        return messages;
    }

    private Stream<InfoMessage> generateWarningMessages(AuthCtx authCtx) {
        var currentDssVersion = this.installationInformation.getDssVersion();

        var imageBuildConfigs = getAllBuildConfigsWithCustomBaseImages(authCtx);
        // partitioningBy always yields both true and false keys, so both gets below return a list,
        // possibly empty.
        var partitioned = imageBuildConfigs.stream().collect(
            Collectors.partitioningBy(c -> c.imageBuilderType == ImageBuilderUtils.ImageBuilderType.DOCKER)
        );

        // Non-Docker configs are not inspected further; each just produces the
        // unsupported-configuration warning naming its base image and builder type.
        var result = partitioned.get(false).stream().map(
            config -> InfoMessage.warning(
                Codes.WARN_MISC_BASE_IMAGE_BUILD_CONFIGURATION_NOT_SUPPORTED,
                String.format("The image %s was built with an unsupported build configuration %s.",
                    config.baseImage, config.imageBuilderType)
            )
        );

        // Exceptions are caught per config, so a failing image lookup yields a fatal message for
        // that image while the remaining configs are still checked.
        result = Stream.concat(result, partitioned.get(true).stream().flatMap(buildConfig -> {
            try {
                return generateWarningMessage(
                    buildConfig,
                    buildConfig.baseImage,
                    currentDssVersion
                ).stream();
            } catch (ExecutionException e) {
                logger.warn("Sanity check failed", e);
                return Stream.of(createFatalMessage(e));
            }
        }));

        return result;
    }

    /**
     * Compares versions by string equality only, so any difference warns. Example: current version
     * 12.0 with image version 11.5 gives the older-version warning, 12.0 against 12.0 gives an
     * empty Optional, and an empty version lookup is reported as image not found.
     */
    private Optional<InfoMessage> generateWarningMessage(ImageBuildConfig buildConfig, String imageId, String currentDssVersion) throws ExecutionException {
        // Precondition: the caller passes only configs from the Docker partition.
        assert (buildConfig.imageBuilderType == ImageBuilderUtils.ImageBuilderType.DOCKER);
        Optional<String> imageVersionOptional = this.dockerImageInformation.getDssVersion(imageId);
        if (imageVersionOptional.isPresent()) {
            return imageVersionOptional
                .filter(imageVersion -> !imageVersion.equals(currentDssVersion))
                .map(imageVersion -> InfoMessage.warning(
                        Codes.WARN_MISC_BASE_IMAGE_FROM_OLDER_DSS_IMAGE,
                        String.format("The image '%s' was built with a base image from DSS version %s. Please rebuild with a base image from current version.", imageId, imageVersion)));
        } else {
            return Optional.of(InfoMessage.warning(
                    Codes.WARN_MISC_BASE_IMAGE_NOT_FOUND,
                    String.format("The image %s does not exist.", imageId)));
        }
    }

    /**
     * Keeps configs with a non-blank baseImage; collecting into a Set drops configs that are equal
     * under ImageBuildConfig's equals. An IOException is wrapped as the unchecked
     * InternalException so it can reach runAnalysis.
     */
    private Set<ImageBuildConfig> getAllBuildConfigsWithCustomBaseImages(AuthCtx authCtx) {
        try {
            return this.containerExecInformation.getGlobalContainerSettings(authCtx).buildConfigs.stream()
                .filter(c -> StringUtils.isNotBlank(c.baseImage))
                .collect(Collectors.toSet());
        } catch (IOException e) {
            throw new InternalException(e);
        }
    }

    /**
     * Unchecked carrier for the settings-read IOException; thrown only by
     * getAllBuildConfigsWithCustomBaseImages and caught only in runAnalysis.
     */
    private static class InternalException extends RuntimeException {
        InternalException(Throwable throwable) {
            super(throwable);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.sanitycheck.custombaseimagedetector");
}
