/*
 * Defines the operations that both the Docker and in-cluster image builders provide, so callers
 * can check, list, build, tag, push and delete images without knowing which backend runs them.
 * Implementations may implement some operations as no-ops, for example returning no tags or
 * skipping deletion, so callers should not assume every action has an effect.
 */
package com.daltetra.dip.containers.images.builders;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface ImageBuilder {
    boolean checkBaseImageExists(String imageNameTag) throws IOException, InterruptedException;
    List<String> listImageTagsFromName(String imageName) throws IOException, InterruptedException;
    ImageBuilderUtils.ImagePushResult buildAndPush(
            String imageTag,
            boolean withNoCache,
            @Nullable File dockerfileDump,
            ImageBuilderUtils.BuilderSecrets builderSecrets,
            InfoMessage.@Nullable InfoMessages messages
    ) throws IOException, InterruptedException;
    void buildApiDeployerImage(
            String codeEnvImageName,
            String imageName,
            String imageVersion,
            String fullyQualifiedBaseImageName,
            boolean rebuildCodeEnv,
            File contextDir,
            Map<String, String> extraEnv,
            ProxySettings proxySettings,
            ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException;
    /**
     * extraEnv is not marked nullable here, while both implementations accept null for it.
     */
    ImageBuilderUtils.ImagePushResult tagAndPush(
            ImageBuildConfig.BaseImageType baseImageType,
            String imageTag,
            Map<String, String> extraEnv,
            ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException;
    /**
     * Implementations may ignore this call; the in-cluster builder deletes nothing.
     */
    void delete(
            List<String> imageTags,
            boolean forceDelete,
            Map<String, String> extraEnv
    ) throws IOException, InterruptedException;
}
