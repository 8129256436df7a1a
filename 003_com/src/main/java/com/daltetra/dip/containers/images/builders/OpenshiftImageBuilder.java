/*
 * Implements the image builder on top of a Python builder script: every operation builds a
 * BuilderPayload with its own action name, adds the shared OpenShift config, then runs the
 * interpreter named by the DKUPYTHONBIN environment variable with the script path and the payload
 * JSON as its arguments. The shared config comes from enrichOpenShiftBuilderPayloadConfig:
 * registries, cluster kubeconfig and context, namespace, service account, labels, annotations,
 * resource requests and limits, and feature flags. Command output is parsed by the base class,
 * either into push states and messages or into a single error check for the API deployer image.
 * Listing tags and deleting images do nothing here, and pushing a base image only happens under
 * the conditions checked in tagAndPush.
 */
package com.daltetra.dip.containers.images.builders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.OpenshiftBuilderConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class OpenshiftImageBuilder extends ImageBuilderUtils.BasicImageBuilder {
    private final OpenshiftBuilderConfig config;

    private final String builderPath;

    public OpenshiftImageBuilder(OpenshiftBuilderConfig config, List<SimpleKeyValue> properties, @Nullable File buildDir, DKUtils.@Nullable SmartLogTailBuilder logTailBuilder, @Nullable File log) {
        super(properties, buildDir, logTailBuilder, log);
        this.config = config;
        // The script path is resolved once, from the installation directory, when the builder is
        // created.
        this.builderPath = DKUApp.getInstallFile("resources", "container-exec", "builders", "openshift", "builder.py").getAbsolutePath();
    }

    @Override
    public boolean checkBaseImageExists(String imageNameTag) throws IOException, InterruptedException {
        final var payload = new ImageBuilderUtils.BuilderPayload("inspect");
        // Config resolution sits outside the try below, so a failure to resolve the cluster
        // propagates instead of being reported as a missing image.
        enrichOpenShiftBuilderPayloadConfig(payload);
        payload.addArg("image_tag", imageNameTag);

        final var command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        // The "inspect" action treats any IOException, such as a non-zero exit, as "image not
        // found". No secrets are given, so the helper receives "{}".
        try {
            runAndGetOutput(command, null, null, false);
            return true;
        } catch (IOException ignored) {
            return false;
        }
    }

    @Override
    public List<String> listImageTagsFromName(String imageName) {
        // Tag listing is not supported by this builder and always returns an empty list.
        return Collections.emptyList();
    }

    @Override
    public ImageBuilderUtils.ImagePushResult buildAndPush(
        String imageTag,
        boolean withNoCache,
        @Nullable File dockerfileDump,
        ImageBuilderUtils.BuilderSecrets builderSecrets,
        InfoMessage.@Nullable InfoMessages messages
    ) throws IOException, InterruptedException {
        // The build directory serves as both the script's context_dir and the source of the
        // Dockerfile dump, so it must be set.
        if (buildDir == null) {
            throw new IllegalArgumentException("buildDir has to be set");
        }

        final var payload = new ImageBuilderUtils.BuilderPayload("build_and_push");
        enrichOpenShiftBuilderPayloadConfig(payload);

        payload.addArg("context_dir", buildDir.getAbsolutePath());
        payload.addArg("image_tag", imageTag);

        final var command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());

        // Dumping the Dockerfile is best effort: a copy failure is only logged to the log tail,
        // when one exists, and the build still goes ahead.
        if (dockerfileDump != null) {
            try {
                FileUtils.copyFile(new File(buildDir, "Dockerfile"), dockerfileDump);
            } catch (IOException e) {
                if (logTailBuilder != null) {
                    logTailBuilder.appendLine("ERROR Could not dump Dockerfile: " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }

        // Runs in mirrored (filtered) mode with the caller's secrets, and the parsed push report
        // is merged into messages when they are given.
        final byte[] output = runAndGetOutput(command, null, builderSecrets.toJson(), false);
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
        @Nullable ProxySettings proxySettings,
        ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException {
        final var payload = new ImageBuilderUtils.BuilderPayload("build_and_push_api_deployer");
        enrichOpenShiftBuilderPayloadConfig(payload);
        payload.addArg("base_image", fullyQualifiedBaseImageName);
        payload.addArg("context_dir", contextDir.getAbsolutePath());
        payload.addArg("code_env_image_name", codeEnvImageName);
        payload.addArg("rebuild_code_env", rebuildCodeEnv);
        // The tag is name and version joined by a colon, so "api" and "v3" give "api:v3".
        payload.addArg("image_tag", String.format("%s:%s", imageName, imageVersion));
        // The proxy variables are written into the caller's extraEnv map before it is passed to
        // the command.
        ImageBuilderUtils.enrichProxySettings(extraEnv, proxySettings);

        final var command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());

        // Runs in unfiltered mode; the builder's error text, if any, comes back as an IOException,
        // and nothing is returned on success.
        final byte[] output = runAndGetOutput(command, extraEnv, builderSecrets.toJson(), true);
        processApiDeployerPushOutput(output);
    }

    @Override
    public ImageBuilderUtils.ImagePushResult tagAndPush(
        ImageBuildConfig.BaseImageType baseImageType,
        String imageTag,
        @Nullable Map<String, String> extraEnv,
        ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException {
        // Given operator precedence, the push is skipped when the tag is not the default base tag
        // for the type, or when outside CLOUDSTACKS either environment variable is missing.
        // Example: a custom tag always skips, while the default tag pushes on CLOUDSTACKS, or
        // elsewhere only when both variables are set.
        if (DKUApp.getDeploymentMode() != DeploymentMode.CLOUDSTACKS &&
                (System.getenv("DKU_IMAGE_BUILDER_LOCAL_ARCHIVE_SOURCE") == null || System.getenv("DKU_IMAGE_BUILDER_BASE_IMAGE_PATTERN") == null) ||
                !Objects.equals(imageTag, ContainerExecImagesHelper.getDefaultBaseImageTag(baseImageType).getFullTag())) {
            var ret = new ImageBuilderUtils.ImagePushResult();
            // A skipped push is still reported, as a failed state with a warning rather than an
            // error.
            ret.states.add(new ImageBuilderUtils.ImagePushState(imageTag, config.externalRegistryUrl, false, null));
            ret.messages.withWarning(ContainerExecCodes.WARN_CONTAINER_IMAGE_PUSH_IGNORED,
                                     "Did not push image " + imageTag + " to " + config.externalRegistryUrl + ". " +
                                         "Refer to the documentation to know how to push base images");
            return ret;
        }

        final var payload = new ImageBuilderUtils.BuilderPayload("tag_and_push");
        enrichOpenShiftBuilderPayloadConfig(payload);
        // The product version is sent with the base image type, presumably so the script can
        // locate the matching base image.
        payload.addArg("dss_version", DKUApp.getDSSVersion().product_version);
        payload.addArg("base_image_type", baseImageType);
        payload.addArg("image_name", imageTag);

        final var command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());

        final byte[] output = runAndGetOutput(command, extraEnv, builderSecrets.toJson(), false);
        // Passes no message sink, so callers read the messages from the returned result.
        return processPushOutput(output, null);
    }

    @Override
    public void delete(List<String> imageTags, boolean forceDelete, @Nullable Map<String, String> extraEnv) {
        // nothing to do
    }

    private void enrichOpenShiftBuilderPayloadConfig(ImageBuilderUtils.BuilderPayload payload) throws IOException {
        // The cluster is resolved first, so a lookup failure throws before any config is added to
        // the payload.
        final var resolvedClusterConfig = ImageBuilderUtils.resolveBuilderClusterConfig(config.clusterId);
        payload.addConfig("internal_registry_url", config.internalRegistryUrl);
        // The TLS and certificate settings are sent only together with a non-blank external
        // registry URL.
        if (StringUtils.isNotBlank(config.externalRegistryUrl)) {
            payload.addConfig("external_registry_url", config.externalRegistryUrl);
            payload.addConfig("external_registry_tls_verify", config.externalRegistryTlsVerify);
            if (StringUtils.isNotBlank(config.externalRegistryCertsDir)) {
                payload.addConfig("external_registry_certs_dir", config.externalRegistryCertsDir);
            }
        }
        if (StringUtils.isNotBlank(resolvedClusterConfig.kubeConfigPath())) {
            payload.addConfig("kubeconfig", resolvedClusterConfig.kubeConfigPath());
        }
        if (StringUtils.isNotBlank(resolvedClusterConfig.kubeContext())) {
            payload.addConfig("context", resolvedClusterConfig.kubeContext());
        }
        if (StringUtils.isNotBlank(config.namespace)) {
            payload.addConfig("namespace", config.namespace);
        }

        // Sent every time, unlike the optional keys around it.
        payload.addConfig("create_namespace", config.createNamespace);

        if (StringUtils.isNotBlank(config.serviceAccount)) {
            payload.addConfig("service_account", config.serviceAccount);
        }
        if (StringUtils.isNotBlank(config.nodeSelector)) {
            payload.addConfig("node_selector", config.nodeSelector);
        }
        if (!config.additionalLabels.isEmpty()) {
            final var labelsMap = new HashMap<String, String>();
            // If two labels share a key, the later one overwrites the earlier; annotations behave
            // the same way.
            config.additionalLabels.forEach(label -> labelsMap.put(label.key, label.value));
            payload.addConfig("labels", labelsMap);
        }
        if (!config.additionalAnnotations.isEmpty()) {
            final var annotationsMap = new HashMap<String, String>();
            config.additionalAnnotations.forEach(annotation -> annotationsMap.put(annotation.key, annotation.value));
            payload.addConfig("annotations", annotationsMap);
        }
        // Zero or negative values leave a setting out. CPU values are sent as strings through
        // Double.toString (0.5 gives "0.5", 2 gives "2.0"), while memory values stay numbers in
        // MB.
        if (config.kubernetesResources.cpuRequest > 0d) {
            payload.addConfig("cpu_request", Double.toString(config.kubernetesResources.cpuRequest));
        }
        if (config.kubernetesResources.cpuLimit > 0d) {
            payload.addConfig("cpu_limit", Double.toString(config.kubernetesResources.cpuLimit));
        }
        if (config.kubernetesResources.memRequestMB > 0) {
            payload.addConfig("memory_request", config.kubernetesResources.memRequestMB);
        }
        if (config.kubernetesResources.memLimitMB > 0) {
            payload.addConfig("memory_limit", config.kubernetesResources.memLimitMB);
        }
        final var featureFlags = new HashMap<String, String>();
        // The flag is sent as the string "false" when the property is missing or blank, and
        // otherwise as the property's raw text.
        featureFlags.put("skip_dockerfile_patches", getProperty("dku.openshift.skipDockerfilePatches", "false"));
        payload.addConfig("feature_flags", featureFlags);

        if (!config.targetNamespaces.isEmpty()) {
            payload.addConfig("target_namespaces", config.targetNamespaces);
        }

        // Push targets with a blank URL are skipped; each remaining one becomes a {registry_url,
        // prepush_mode} map appended to config.registries in list order.
        config.pushConfigs.forEach(reg -> {
            if (StringUtils.isNotBlank(reg.repositoryURL)) {
                final var regParam = new HashMap<String, String>();
                regParam.put("registry_url", reg.repositoryURL);
                regParam.put("prepush_mode", reg.prePushMode.toString());
                payload.addRegistry(regParam);
            }
        });
    }
}
