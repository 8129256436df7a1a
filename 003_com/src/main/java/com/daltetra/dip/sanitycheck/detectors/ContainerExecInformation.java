package com.daltetra.dip.sanitycheck.detectors;

import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.images.ContainerExecImagesBuilder;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.exceptions.CodedIOException;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;

/**
 * Wrapper retrieving container image information from services.
 */
@Component
@NullMarked
class ContainerExecInformation {

    /*
     * Delegate to static method
     */
    Set<ImageBuildConfig> computeImageBuildConfigs(AuthCtx authCtx, CodeEnvModel.AbstractEnvDesc envDesc, String envName)
        throws IOException
    {
        // A fresh InfoMessages is passed in and never kept, so any messages the builder records
        // there are discarded.
        return ContainerExecImagesBuilder.computeImageBuildBaseConfigs(
            authCtx, envDesc, envName,new InfoMessage.InfoMessages());
    }

    /**
     * Get a string for image tag or empty optional if no existing image is found.
     *
     * @return Optional of image tag.
     */
    Optional<String> getImageTag(ImageBuildConfig buildConfig, ImageBuildConfig.BaseImageType baseImageType, CodeEnvModel.EnvLang envLang, String envName, @Nullable String envVersion) throws IOException {
        // Only CodedIOException is turned into an empty Optional. Any other IOException still
        // propagates to the caller.
        try {
            return Optional.of(ContainerExecImagesHelper.getExistingImageTag(buildConfig, null, baseImageType, envLang, envName, envVersion).getFullTag());
        } catch (CodedIOException e) {
            // No existing image tag: report it as absent
            return Optional.empty();
        }
    }

    /**
     * Get global container settings.
     *
     * @return global ContainerSettings.
     */
    ContainerSettings getGlobalContainerSettings(AuthCtx authCtx) throws IOException {
        // A new ClusterSelector is built on every call, and nothing is cached here.
        return new ClusterSelector().selectGlobal(authCtx).getContainerSettings();
    }
}
