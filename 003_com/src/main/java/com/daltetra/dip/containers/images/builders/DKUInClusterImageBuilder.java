/*
 * Builds, tags and inspects container images by running a Python builder script as a subprocess,
 * with each operation described by a JSON payload on its command line. Every public operation
 * creates a BuilderPayload named after its action and fills it with shared settings through
 * enrichDKUInClusterBuilderPayloadConfig: registries, cluster, namespace, scheduling constraints,
 * resources, timeouts and feature flags. It then adds its own arguments and runs DKUPYTHONBIN with
 * builderPath and the payload through the base class's runAndGetOutput, handing builder secrets
 * over as a separate JSON string. Push results are parsed by the base class helpers. Listing tags
 * returns nothing and deleting does nothing; the constructor refuses a config without push
 * registries, because the payload's registry fallback picks from that list.
 */
package com.daltetra.dip.containers.images.builders;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.containers.exec.ContainerExecCodes;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.DKUInClusterBuilderConfig;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.server.services.DeploymentMode;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Image builder whose builds run inside a Kubernetes cluster, driven entirely through the
 * dku-managed-in-cluster builder script.
 */
public class DKUInClusterImageBuilder extends ImageBuilderUtils.BasicImageBuilder {

    /**
     * Builder settings read on every call to fill the payload; they are not copied, so later
     * changes to this object show up in later calls.
     */
    private final DKUInClusterBuilderConfig config;
    /**
     * Resolved once per instance from the install directory; it is absolute so the subprocess does
     * not depend on the working directory.
     */
    private final String builderPath = DKUApp.getInstallFile(
            "resources",
            "container-exec",
            "builders",
            "dku-managed-in-cluster",
            "builder.py"
    ).getAbsolutePath();

    public DKUInClusterImageBuilder(
            DKUInClusterBuilderConfig config,
            List<SimpleKeyValue> properties,
            @Nullable File buildDir,
            DKUtils.@Nullable SmartLogTailBuilder logTailBuilder,
            @Nullable File log
    ) {
        super(properties, buildDir, logTailBuilder, log);
        this.config = config;
        // Rejected here because enrichDKUInClusterBuilderPayloadConfig takes its default base
        // image registry from this list, and tagAndPush emits one result per entry.
        if (this.config.pushConfigs.isEmpty()) {
            throw new IllegalStateException("In cluster builder requires push configurations to be set");
        }
    }

    @Override
    public boolean checkBaseImageExists(String imageNameTag) throws IOException, InterruptedException {
        // The "inspect" action only tells whether the tag can be resolved; nothing from its output
        // is used.
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("inspect");
        enrichDKUInClusterBuilderPayloadConfig(payload);
        payload.addArg("image_tag", imageNameTag);

        // List.of rejects null elements, so the DKUPYTHONBIN environment variable must be set, or
        // this throws before any process starts.
        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        try {
            // Runs without extra environment or secrets; success of the run alone means the image
            // exists.
            runAndGetOutput(command, null, null, false);
            return true;
        } catch (IOException e) {
            // A failing inspect is treated as the image not existing
            return false;
        }
    }

    @Override
    public List<String> listImageTagsFromName(String imageName) throws IOException, InterruptedException {
        // Returns a fresh empty mutable list without calling the script, so callers see no
        // existing tags for any name.
        return new ArrayList<>();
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
        enrichDKUInClusterBuilderPayloadConfig(payload);
        payload.addArg("context_dir", this.buildDir.getAbsolutePath());
        payload.addArg("image_tag", imageTag);

        // Every build gets a newly generated value under the "auth" key, so no two calls share it.
        addAuthSecretToBuilderSecrets(builderSecrets);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        // The Dockerfile copy is best effort and happens before the build; a copy failure is only
        // written to the log tail, if one exists, and the build still runs.
        if (dockerfileDump != null) {
            try {
                FileUtils.copyFile(new File(buildDir, "Dockerfile"), dockerfileDump);
            } catch (IOException e) {
                if (this.logTailBuilder != null) {
                    this.logTailBuilder.appendLine("ERROR Could not dump Dockerfile: " + ExceptionUtils.getMessageWithCauses(e));
                }
            }
        }
        // The secrets, including the auth value added above, go as JSON next to the command and
        // not inside the payload.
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
        // Same flow as buildAndPush but for API deployer images: the base image and code env image
        // name come from the caller, and no buildDir is needed because contextDir is passed in.
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("build_and_push_api_deployer");
        enrichDKUInClusterBuilderPayloadConfig(payload);
        payload.addArg("base_image", fullyQualifiedBaseImageName);
        payload.addArg("context_dir", contextDir.getAbsolutePath());
        payload.addArg("code_env_image_name", codeEnvImageName);
        payload.addArg("rebuild_code_env", rebuildCodeEnv);
        // The tag is built as name:version, for example imageName "my-api" and imageVersion "1.2"
        // give "my-api:1.2".
        payload.addArg("image_tag", String.format("%s:%s", imageName, imageVersion));

        addAuthSecretToBuilderSecrets(builderSecrets);

        // The return value is not used, so proxy values must reach the run through extraEnv, which
        // is then handed to runAndGetOutput.
        ImageBuilderUtils.enrichProxySettings(extraEnv, proxySettings);

        List<String> command = List.of(System.getenv("DKUPYTHONBIN"), builderPath, payload.toJson());
        byte[] output = runAndGetOutput(command, extraEnv, builderSecrets.toJson(), true);
        // Push output is checked by the base class helper and nothing is returned to the caller.
        processApiDeployerPushOutput(output);
    }

    @Override
    public ImageBuilderUtils.ImagePushResult tagAndPush(
            ImageBuildConfig.BaseImageType baseImageType,
            String imageTag,
            @Nullable Map<String, String> extraEnv,
            ImageBuilderUtils.BuilderSecrets builderSecrets
    ) throws IOException, InterruptedException {
        // A push only happens when imageTag equals the default base image tag for baseImageType
        // and either the deployment mode is CLOUDSTACKS or both
        // DKU_IMAGE_BUILDER_LOCAL_ARCHIVE_SOURCE and DKU_IMAGE_BUILDER_BASE_IMAGE_PATTERN are set;
        // any other tag, or a non-CLOUDSTACKS setup missing either variable, takes the skip
        // branch.
        if ((DKUApp.getDeploymentMode() != DeploymentMode.CLOUDSTACKS
                && (System.getenv("DKU_IMAGE_BUILDER_LOCAL_ARCHIVE_SOURCE") == null || System.getenv("DKU_IMAGE_BUILDER_BASE_IMAGE_PATTERN") == null))
                || !Objects.equals(imageTag, ContainerExecImagesHelper.getDefaultBaseImageTag(baseImageType).getFullTag())) {
            // The skip branch starts no process; it reports one non-pushed state and one warning
            // per push registry, so with two registries the result holds two states and two
            // warnings.
            ImageBuilderUtils.ImagePushResult ret = new ImageBuilderUtils.ImagePushResult();
            this.config.pushConfigs.forEach((config) -> {
                ret.states.add(new ImageBuilderUtils.ImagePushState(imageTag, config.repositoryURL, false, null));
                ret.messages.withWarning(ContainerExecCodes.WARN_CONTAINER_IMAGE_PUSH_IGNORED, "Did not push image " + imageTag + " to " + config.repositoryURL + ". Refer to the documentation to know how to push base images");
            });
            return ret;
        }
        ImageBuilderUtils.BuilderPayload payload = new ImageBuilderUtils.BuilderPayload("tag_and_push");
        enrichDKUInClusterBuilderPayloadConfig(payload);
        // Unlike the other actions, tag_and_push also carries the product version and the base
        // image type so the script can find the image to push.
        payload.addArg("dss_version", DKUApp.getDSSVersion().product_version);
        payload.addArg("base_image_type", baseImageType);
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
        // Images in Kubernetes registries are not deleted
    }

    /**
     * Fills the settings shared by every action; each optional setting is added only when
     * non-blank or positive, so blank strings and zero values mean "leave it to the script".
     */
    private void enrichDKUInClusterBuilderPayloadConfig(ImageBuilderUtils.BuilderPayload payload) throws IOException {
        if (StringUtils.isNotBlank(this.config.customBuilderImage)) {
            payload.addConfig("custom_builder_image", this.config.customBuilderImage);
        }
        HashMap<String, String> baseImageRegistry = new HashMap<>();
        // An explicit base image registry wins; otherwise the first push registry with a non-null
        // URL is used, and the constructor's non-empty check makes that list non-empty.
        if (StringUtils.isNotBlank(this.config.baseImageRegistryConfig.repositoryURL)) {
            baseImageRegistry.put("registry_url", this.config.baseImageRegistryConfig.repositoryURL);
            baseImageRegistry.put("prepush_mode", this.config.baseImageRegistryConfig.prePushMode.toString());
        } else {
            // Fall back to the first push registry that has a URL
            ImagePushConfig defaultPushConfig = this.config.pushConfigs.stream().filter(p -> p.repositoryURL != null).findFirst().get();
            baseImageRegistry.put("registry_url", defaultPushConfig.repositoryURL);
            baseImageRegistry.put("prepush_mode", defaultPushConfig.prePushMode.toString());
        }
        payload.addConfig("base_image_registry", baseImageRegistry);
        // Without its own URL the staging registry reuses the very same map as the base image
        // registry, so both entries carry identical URL and prepush mode.
        HashMap<String, String> stagingRegistry = new HashMap<>();
        if (StringUtils.isNotBlank(this.config.stagingRegistryConfig.repositoryURL)) {
            stagingRegistry.put("registry_url", this.config.stagingRegistryConfig.repositoryURL);
            stagingRegistry.put("prepush_mode", this.config.stagingRegistryConfig.prePushMode.toString());
        } else {
            stagingRegistry = baseImageRegistry;
        }
        payload.addConfig("staging_registry", stagingRegistry);

        // Kubeconfig path and context come from the cluster resolved by clusterId, and each is
        // sent only when non-blank.
        ImageBuilderUtils.ResolvedBuilderClusterConfig resolvedClusterConfig = ImageBuilderUtils.resolveBuilderClusterConfig(this.config.clusterId);
        if (StringUtils.isNotBlank(resolvedClusterConfig.kubeConfigPath())) {
            payload.addConfig("kubeconfig", resolvedClusterConfig.kubeConfigPath());
        }
        if (StringUtils.isNotBlank(resolvedClusterConfig.kubeContext())) {
            payload.addConfig("context", resolvedClusterConfig.kubeContext());
        }
        if (StringUtils.isNotBlank(this.config.kubernetesNamespace)) {
            payload.addConfig("namespace", this.config.kubernetesNamespace);
        }
        // Always sent, unlike the optional Kubernetes settings around it, so the script gets an
        // explicit true or false.
        payload.addConfig("create_namespace", this.config.createNamespace);
        if (StringUtils.isNotBlank(this.config.imagePullSecretName)) {
            payload.addConfig("image_pull_secret", this.config.imagePullSecretName);
        }
        if (StringUtils.isNotBlank(this.config.nodeSelector)) {
            payload.addConfig("node_selector", this.config.nodeSelector);
        }
        if (StringUtils.isNotBlank(this.config.tolerations)) {
            payload.addConfig("tolerations", this.config.tolerations);
        }
        if (StringUtils.isNotBlank(this.config.affinity)) {
            payload.addConfig("affinity", this.config.affinity);
        }
        if (StringUtils.isNotBlank(this.config.deploymentTopologySpreadConstraints)) {
            payload.addConfig("topology_spread_constraints", this.config.deploymentTopologySpreadConstraints);
        }
        if (StringUtils.isNotBlank(this.config.securityContext)) {
            payload.addConfig("security_context", this.config.securityContext);
        }
        // Labels arrive as key/value pairs and are sent as a map; a repeated key keeps the value
        // of its last occurrence.
        if (!this.config.additionalLabels.isEmpty()) {
            HashMap<String,String> labelsMap = new HashMap<>();
            this.config.additionalLabels.forEach(l -> labelsMap.put(l.key, l.value));
            payload.addConfig("labels", labelsMap);
        }
        if (!this.config.namespaceLabels.isEmpty()) {
            HashMap<String,String> namespaceLabelsMap = new HashMap<>();
            this.config.namespaceLabels.forEach(l -> namespaceLabelsMap.put(l.key, l.value));
            payload.addConfig("namespace_labels", namespaceLabelsMap);
        }

        // Resource values of zero or below are left out, so they count as "not set" rather than as
        // a zero limit.
        if (this.config.kubernetesResources.cpuRequest > 0) {
            payload.addConfig("cpu_request", this.config.kubernetesResources.cpuRequest);
        }
        if (this.config.kubernetesResources.cpuLimit > 0) {
            payload.addConfig("cpu_limit", this.config.kubernetesResources.cpuLimit);
        }
        if (this.config.kubernetesResources.memRequestMB > 0) {
            payload.addConfig("memory_request", this.config.kubernetesResources.memRequestMB);
        }
        if (this.config.kubernetesResources.memLimitMB > 0) {
            payload.addConfig("memory_limit", this.config.kubernetesResources.memLimitMB);
        }

        // Both timeouts are sent as the raw property strings, defaulting to "5m" for scheduling
        // and "12h" for the build.
        String deploymentTimeout = this.getProperty("dku.inCluster.schedulingTimeout", "5m");
        payload.addConfig("scheduling_timeout", deploymentTimeout);
        String buildTimeout = this.getProperty("dku.inCluster.buildTimeout", "12h");
        payload.addConfig("build_timeout", buildTimeout);

        HashMap<String, String> featureFlags = new HashMap<>();
        // The flag value is the property string, "false" by default, not a boolean.
        featureFlags.put("enable_base_image_layers_optim", this.getProperty("dku.inCluster.baseImageLayersOptimization.enabled", "false"));
        payload.addConfig("feature_flags", featureFlags);

        // Every push registry is listed as a push target, whichever registry was picked as base or
        // staging above; unlike the Docker builder, no prepush script is sent.
        this.config.pushConfigs.forEach(reg -> {
            HashMap<String, String> regParam = new HashMap<>();
            regParam.put("registry_url", reg.repositoryURL);
            regParam.put("prepush_mode", reg.prePushMode.toString());
            payload.addRegistry(regParam);
        });
    }

    private void addAuthSecretToBuilderSecrets(ImageBuilderUtils.BuilderSecrets builderSecrets) {
        // A new key from SecretKeyGenerator with argument 32 is made on each call and stored under
        // "auth".
        String authSecret = SecretKeyGenerator.generate(32);
        builderSecrets.withKeyValue("auth", authSecret);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.containers.imagebuilder.dku-in-cluster");
}
