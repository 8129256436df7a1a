/*
 * Builds, lists, tags, pushes and deletes images through a Docker daemon by running the docker
 * builder Python script as a subprocess with a JSON payload on its command line. Each public
 * operation creates a BuilderPayload named after its action, adds the shared connection and
 * registry settings from enrichDockerBuilderPayloadConfig plus its own arguments, then runs
 * DKUPYTHONBIN with builderPath and the payload through the base class's runAndGetOutput. Listing
 * parses the script's JSON output into Repository/Tag rows, and push outputs go through the base
 * class helpers. Unlike the in-cluster builder, tagAndPush always pushes, delete really removes
 * images, and no auth secret is added to the builder secrets.
 */
package com.daltetra.dip.containers.images.builders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.containers.images.DockerBuilderConfig;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Image builder that talks to a Docker daemon, local or remote as set by the config's host and TLS
 * settings.
 */
public class DockerImageBuilder extends ImageBuilderUtils.BasicImageBuilder {

    private final DockerBuilderConfig config;
    private final String builderPath = DKUApp.getInstallFile(
            "resources",
            "container-exec",
            "builders",
            "docker",
            "builder.py"
    ).getAbsolutePath();

    public DockerImageBuilder(
            DockerBuilderConfig config,
            List<SimpleKeyValue> properties,
            @Nullable File buildDir,
            DKUtils.@Nullable SmartLogTailBuilder logTailBuilder,
            @Nullable File log
    ) {
        super(properties, buildDir, logTailBuilder, log);
        this.config = config;
    }

    /**
     * Row of the "list" action's JSON output; the capitalized field names must match the output
     * keys exactly, because parsing maps keys to field names.
     */
    private static class DockerBuilderListResponse {
        String Repository;
        String Tag;
        String CreatedAt;

        DockerBuilderListResponse(String Repository, String Tag, String CreatedAt) {
            this.Repository = Repository;
            this.Tag = Tag;
            this.CreatedAt = CreatedAt;
        }
    }

    @Override
    public boolean checkBaseImageExists(String imageNameTag) throws IOException, InterruptedException {
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("inspect");
        enrichDockerBuilderPayloadConfig(payload);
        payload.addArg("image_tag", imageNameTag);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        try {
            // Only IOException is read as "image missing"; an InterruptedException still
            // propagates to the caller.
            this.runAndGetOutput(command, null, null, false);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public List<String> listImageTagsFromName(String imageName) throws IOException, InterruptedException {
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("list");
        enrichDockerBuilderPayloadConfig(payload);
        // The plain name is queried along with one name per push registry, so image "foo" with
        // registries "registry-a" and "registry-b" gives filters "reference=foo",
        // "reference=registry-a/foo" and "reference=registry-b/foo".
        List<String> imageNames = new ArrayList<>();
        imageNames.add(imageName);
        imageNames.addAll(this.config.pushConfigs.stream()
                .map(repo -> repo.repositoryURL + "/" + imageName)
                .collect(Collectors.toList())
        );
        payload.addArg("filters", imageNames.stream()
                .map(name -> "reference=" + name)
                .collect(Collectors.toList())
        );

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        byte[] output = runAndGetOutput(command, null, null, false);
        List<DockerBuilderListResponse> response = JSON.parse(
            new String(output, StandardCharsets.UTF_8), new TypeToken<List<DockerBuilderListResponse>>(){}
        );
        // Each row becomes "Repository:Tag", for example "registry-a/foo" and "v2" give
        // "registry-a/foo:v2"; CreatedAt is parsed but not used.
        return response.stream().map(r -> r.Repository + ":" + r.Tag).collect(Collectors.toList());
    }

    @Override
    public ImageBuilderUtils.ImagePushResult buildAndPush(
            String imageTag, boolean withNoCache,
            @Nullable File dockerfileDump,
            ImageBuilderUtils.BuilderSecrets builderSecrets,
            InfoMessage.@Nullable InfoMessages messages
    ) throws IOException, InterruptedException {
        // buildDir is both the build context sent to the script and the place the Dockerfile is
        // copied from.
        if (this.buildDir == null) {
            throw new IllegalArgumentException("buildDir has to be set");
        }
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("build_and_push");
        enrichDockerBuilderPayloadConfig(payload);
        payload.addArg("context_dir", this.buildDir.getAbsolutePath());
        payload.addArg("image_tag", imageTag);
        // no_cache follows the caller, while force_rm is always requested.
        payload.addArg("no_cache", withNoCache);
        payload.addArg("force_rm", true);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        // The Dockerfile copy is best effort and happens before the build; a copy failure only
        // goes to the log tail, if one exists, and the build still runs.
        if (dockerfileDump != null) {
            try {
                FileUtils.copyFile(new File(this.buildDir, "Dockerfile"), dockerfileDump);
            } catch (IOException e) {
                if (this.logTailBuilder != null) {
                    this.logTailBuilder.appendLine("ERROR Could not dump Dockerfile: " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }
        // Builder secrets go as JSON next to the command; unlike the in-cluster builder, no
        // generated auth value is added first.
        byte[] output = runAndGetOutput(command, null, builderSecrets.toJson(), false);
        return processPushOutput(output, messages);
    }

    @Override
    public void buildApiDeployerImage(
            String codeEnvImageName,
            String imageName,
            String imageVersion,
            String fullyQualifiedBaseImageName,
            boolean rebuildCodeEnv,
            File contextDir,
            Map<String, String> extraEnv,
            ProxySettings proxySettings,
            ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException {
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("build_and_push_api_deployer");
        enrichDockerBuilderPayloadConfig(payload);

        payload.addArg("context_dir", contextDir.getAbsolutePath());
        payload.addArg("image_tag", String.format("%s:%s", imageName, imageVersion));
        payload.addArg("base_image", fullyQualifiedBaseImageName);
        payload.addArg("code_env_image_name", codeEnvImageName);
        payload.addArg("rebuild_code_env", rebuildCodeEnv);

        // The return value is not used, so proxy values must reach the run through extraEnv, which
        // is then handed to runAndGetOutput.
        ImageBuilderUtils.enrichProxySettings(extraEnv, proxySettings);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        byte[] output = runAndGetOutput(command, extraEnv, builderSecrets.toJson(), true);
        processApiDeployerPushOutput(output);
    }

    @Override
    public ImageBuilderUtils.ImagePushResult tagAndPush(
            ImageBuildConfig.BaseImageType baseImageType,
            String imageTag,
            @Nullable Map<String, String> extraEnv,
            ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException {
        // No gating on the tag or deployment mode here: every call runs the tag_and_push action.
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("tag_and_push");
        enrichDockerBuilderPayloadConfig(payload);
        payload.addArg("image_name", imageTag);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        byte[] output = runAndGetOutput(command, extraEnv, builderSecrets.toJson(), false);
        return processPushOutput(output, null);
    }

    @Override
    public void delete(
            List<String> imageTags,
            boolean forceDelete,
            @Nullable Map<String, String> extraEnv
    ) throws IOException, InterruptedException {
        // Image tags and the force flag are passed through as given; output is ignored, and a
        // failed run surfaces as the exception thrown by runAndGetOutput.
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("delete");
        enrichDockerBuilderPayloadConfig(payload);
        payload.addArg("images", imageTags);
        payload.addArg("force", forceDelete);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        runAndGetOutput(command, extraEnv, null, false);
    }

    /**
     * Shared settings for every Docker action: connection details, push registries and cloud
     * behavior.
     */
    private void enrichDockerBuilderPayloadConfig(ImageBuilderUtils.BuilderPayload payload) {
        if (StringUtils.isNotBlank(this.config.dockerHost)) {
            payload.addConfig("host", this.config.dockerHost);
        }
        // cert_path is only sent when TLS verification is on; a certificate path without TLS
        // verification is dropped.
        if (this.config.dockerTLSVerify) {
            payload.addConfig("tls_verify", true);
            if (StringUtils.isNotBlank(this.config.dockerCertPath)) {
                payload.addConfig("cert_path", this.config.dockerCertPath);
            }
        }
        // Unlike the in-cluster builder, each registry also carries its prepush script, which is
        // put in as is, even when null.
        this.config.pushConfigs.forEach(reg -> {
            HashMap<String, String> regParam = new HashMap<>();
            regParam.put("registry_url", reg.repositoryURL);
            regParam.put("prepush_mode", reg.prePushMode.toString());
            regParam.put("prepush_script", reg.prePushScript);
            payload.addRegistry(regParam);
        });
        // is_cloud is always sent; the registry type is read from params, defaulting to "ECR", and
        // sent only when cloud behavior is on.
        boolean isCloudBehaviorEnabled = DKUApp.isCloudBehaviorEnabled();
        payload.addConfig("is_cloud", isCloudBehaviorEnabled);
        if (isCloudBehaviorEnabled) {
            String baseImageRegistryType = DKUApp.getParams().getParam("dku.deployer.cloudBaseImageRegistryType", "ECR");
            payload.addConfig("cloud_base_image_registry_type", baseImageRegistryType);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder.docker");
}
