/*
 * Helper routines and configuration types for running workloads in Docker or Kubernetes
 * containers. Static helpers build environment maps for container processes, stop Docker
 * containers through the docker CLI, filter container and Spark execution configs by the caller's
 * rights, and resolve the image build config that an exec config names through the global cluster
 * settings. The nested Docker and Kubernetes runtime configs share a pull repository field through
 * a common base class. Their deep copies also duplicate nested lists, so a copy can be edited
 * without touching the source. K8SContainerLimits holds requests and limits, with -1 meaning
 * unset; on the cloud modes checked in getEffectiveLimits, its CPU and memory limits are forced to
 * equal their requests.
 */
package com.daltetra.dip.containers.exec;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.core.ResolvedCoreParams;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.cluster.SparkSettings;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.OpenshiftBuilderConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.ContainerRecipeParams;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.resourceusage.k8s.IK8SContainerLimits;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.spark.SparkExecRuntimeConfig;
import com.daltetra.dip.spark.SparkImageBuildConfig;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

public class ContainerExecUtils {

    /**
     * Static-only holder; the private constructor blocks instances.
     */
    private ContainerExecUtils() {
    }

    /**
     * Returns a new map copied from environment, so the caller's map is not changed.
     * DKU_CONTAINER_EXEC_NAME is added only when the config and its name are non-null; a null
     * config yields just the copy.
     */
    public static Map<String, String> getContainerExecEnvironmentFlags(ContainerExecRuntimeConfig containerConfig, Map<String, String> environment) {
        Map<String, String> ret = Maps.newHashMap(environment);
        if (containerConfig != null && containerConfig.name != null) {
            ret.put("DKU_CONTAINER_EXEC_NAME", containerConfig.name);
        }
        return ret;
    }


    /**
     * Delegates with the config's Docker host and TLS fields; env is changed in place.
     */
    public static void enrichDockerEnv(DockerRuntimeConfig config, final Map<String, String> env) {
        enrichDockerEnv(config.dockerHost, config.dockerTLSVerify, config.dockerCertPath, env);
    }

    /**
     * Adds the Docker CLI variables to env in place: DOCKER_HOST only when the host is not blank,
     * and DOCKER_TLS_VERIFY=1 only when TLS verification is on.
     */
    public static void enrichDockerEnv(String dockerHost, boolean dockerTLSVerify, String dockerCertPath, final Map<String, String> env) {
        if (StringUtils.isNotBlank(dockerHost)) {
            env.put("DOCKER_HOST", dockerHost);
        }
        if (dockerTLSVerify) {
            env.put("DOCKER_TLS_VERIFY", "1");
            // The cert path is written only alongside TLS verification, so a path set while TLS is
            // off has no effect here.
            if (StringUtils.isNotBlank(dockerCertPath)) {
                env.put("DOCKER_CERT_PATH", dockerCertPath);
            }
        }
    }

    /**
     * Runs docker stop with env as the process environment and reports every failure only through
     * the logger, never to the caller.
     */
    public static void killDockerContainer(final String containerName, boolean force, final Map<String, String> env, final DKULogger logger) {
        // The array size matches the branch: five slots for docker stop -t 0 name, three for
        // docker stop name.
        String[] command = new String[force ? 5 : 3];

        command[0] = "docker";
        command[1] = "stop";

        if (force) {
            // -t 0 gives the container zero seconds before it is killed, while the non-forced form
            // leaves Docker's own grace period.
            command[2] = "-t";
            command[3] = "0";
            command[4] = containerName;
        } else {
            command[2] = containerName;
        }

        try {
            DKUtils.ExecutionResults status = DKUtils.execAndGetOutputAndErrors(command, env);

            // A non-zero exit code is logged with stderr; no exception is raised.
            if (status.rv != 0) {
                logger.errorV("Could not stop docker container: return value was %d (%s)", status.rv, status.err);
            }
        }
        catch (IOException e) {
            logger.error("Could not stop docker container", e);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag so code further up the stack can still see the
            // interruption after it is caught here.
            Thread.currentThread().interrupt();
            logger.error("Docker container stop process was interrupted", e);
        }
    }

    /**
     * Builds the list of allowed container config names
     * @param authCtx the user
     * @param selectedTypes the type of container
     * @param workloadType type of workload used to select the exec configs (can be null)
     * @return a list of runtime config names
     */
    public static List<String> getAllowedContainerExecRuntimeConfigNames(AuthCtx authCtx, List<ContainerExecRuntimeConfig.Container> selectedTypes, @Nullable WorkloadType workloadType) {
        // Candidates come from the general settings filtered by workload type; a null workload
        // type is passed on as is.
        List<ContainerExecRuntimeConfig> configs = ApplicationConfigurator.getGeneralSettings().containerSettings.listExecConfigsForWorkloadType(workloadType);

        List<String> executionConfigsNames = new ArrayList<>();
        // A config is kept only if its type is among selectedTypes; admins then get it whatever
        // its usableBy value.
        for (ContainerExecRuntimeConfig config : configs)
            if (selectedTypes.contains(config.type)) {
                if (authCtx.isAdmin()) {
                    executionConfigsNames.add(config.name);
                    continue;
                }
                switch (config.usableBy) {
                    case ALLOWED:
                        // With ALLOWED, the name is added at the first allowed group the user
                        // belongs to, and only if the context is groups-aware; break leaves the
                        // group loop so the name is not added twice. An empty group list adds
                        // nothing.
                        for (String group : config.allowedGroups) {
                            if (authCtx.isGroupsAware() && authCtx.isInGroup(group)) {
                                executionConfigsNames.add(config.name);
                                break;
                            }
                        }
                        continue;
                    case ALL:
                        executionConfigsNames.add(config.name);
                        continue;
                    default:
                        // Any other usableBy value aborts the whole listing instead of skipping
                        // that config.
                        throw new UnsupportedOperationException("Unknown container access: " + config.usableBy);
                }
            }

        return executionConfigsNames;
    }

    /**
     * Returns null for a null config; otherwise resolves the image build config named by the exec
     * config from the global cluster's container settings.
     */
    public static ContainerExecImageBuildConfig getImageBuildConfigForContainerExecConfig(ContainerExecRuntimeConfig containerConfig) throws IOException {
        if (containerConfig == null) {
            return null;
        }

        // The internal admin context is used so the lookup does not depend on the caller's rights.
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(DSSAuthCtx.internalAdminAuth()).getContainerSettings();
        return containerSettings.getImageBuildConfigByName(containerConfig.imageBuildConfig);
    }

    /**
     * Same pattern as the container variant, using the global cluster's Spark settings and
     * internal admin auth.
     */
    public static SparkImageBuildConfig getImageBuildConfigForSparkExecConfig(SparkExecRuntimeConfig sparkConfig) throws IOException {
        if (sparkConfig == null) {
            return null;
        }

        SparkSettings sparkSettings = new ClusterSelector().selectGlobal(DSSAuthCtx.internalAdminAuth()).getSparkSettings();
        return sparkSettings.getImageBuildConfigByName(sparkConfig.imageBuildConfig);
    }

    /**
     * Unlike the image lookups, the global cluster is selected with the caller's context. A Spark
     * config is kept only when it uses managed Kubernetes and hasConfKey returns false for the
     * generic, executor and driver image keys.
     */
    public static List<SparkExecRuntimeConfig> getAllowedSparkContainerConfigs(AuthCtx authCtx) throws IOException {
        SparkSettings sparkSettings = new ClusterSelector().selectGlobal(authCtx).getSparkSettings();

        List<SparkExecRuntimeConfig> configs = sparkSettings.executionConfigs;
        List<SparkExecRuntimeConfig> executionConfigs = new ArrayList<>();
        for (SparkExecRuntimeConfig config : configs) {
            if (config.kubernetesSettings.managedKubernetes) {
                if (!config.hasConfKey("spark.kubernetes.container.image", "spark.kubernetes.executor.container.image", "spark.kubernetes.driver.container.image")) {
                    executionConfigs.add(config);
                }
            }
        }
        return executionConfigs;
    }

    public static List<String> getAllowedSparkContainerConfNames(AuthCtx authCtx) throws IOException {
        // Names keep the order of getAllowedSparkContainerConfigs; Stream.toList returns an
        // unmodifiable list.
        return getAllowedSparkContainerConfigs(authCtx).stream().map(config -> config.name).toList();
    }

    /**
     * Only PY_MEMORY and KERAS count as containerizable; every other backend type returns false.
     */
    public static boolean isContainerizable(MLTask.BackendType backendType) {
        return backendType.equals(MLTask.BackendType.PY_MEMORY) || backendType.equals(MLTask.BackendType.KERAS);
    }

    /**
     * This method expands the recipe params by adding a container selection parameter. This value is read from the mlSession execution params.
     * @param mlRecipe the recipe we want to add the parameter to
     * @param coreParams the core params of the ML session
     */
    public static void expandContainerParamsIfNeeded (SerializedRecipe mlRecipe, ResolvedCoreParams coreParams) {
        if (mlRecipe!= null && coreParams != null) {
            if (isContainerizable(coreParams.backendType)) {
                // Creates container params when the recipe has none so the selection can be set;
                // existing params are kept and read as ContainerRecipeParams.
                if (mlRecipe.params == null) {
                    mlRecipe.params = new ContainerRecipeParams();
                }
                mlRecipe.getParamsAs(ContainerRecipeParams.class).setContainerSelection(coreParams.executionParams.containerSelection);
            }
        }
    }

    /**
     * Base for exec configs that refer to an image build config by name; the name is fixed at
     * construction and may be null.
     */
    public static abstract class ContainerExecRuntimeBaseConfig {
        public final String imageBuildConfig;

        protected ContainerExecRuntimeBaseConfig(@Nullable String imageBuildConfig) {
            this.imageBuildConfig = imageBuildConfig;
        }

        /**
         * The no-arg form leaves imageBuildConfig null.
         */
        protected ContainerExecRuntimeBaseConfig() {
            this(null);
        }
    }

    public abstract static class ContainerRuntimeBaseConfig {

        /**
         * What repository is going to be used to pull the container image
         */
        public String pullRepositoryURL;

        protected ContainerRuntimeBaseConfig() {}

        /**
         * Copies the shared pull repository field for the subclass copy constructors.
         */
        protected ContainerRuntimeBaseConfig(ContainerRuntimeBaseConfig config) {
            pullRepositoryURL = config.pullRepositoryURL;
        }
    }

    public static class DockerRuntimeConfig extends ContainerRuntimeBaseConfig {
        public String dockerHost;
        public String dockerCertPath;
        public boolean dockerTLSVerify;
        public String dockerRuntime;
        public String dockerGpus;
        /**
         * Defaults to the host network; getDockerRunCommand passes it as --network when it is not
         * blank.
         */
        public String dockerNetwork = "host";
        /**
         * Each entry becomes a --key value pair in the docker run command; a leading -- in the key
         * is stripped first so it is not doubled.
         */
        public ClusterPropertyList dockerResources = new ClusterPropertyList();

        protected DockerRuntimeConfig() {}

        /**
         * Strings and flags are copied as references or values, while dockerResources is
         * deep-copied so edits to the copy do not reach the original.
         */
        protected DockerRuntimeConfig(DockerRuntimeConfig dockerRuntimeConfig) {
            super(dockerRuntimeConfig);
            this.dockerHost = dockerRuntimeConfig.dockerHost;
            this.dockerCertPath = dockerRuntimeConfig.dockerCertPath;
            this.dockerTLSVerify = dockerRuntimeConfig.dockerTLSVerify;
            this.dockerRuntime = dockerRuntimeConfig.dockerRuntime;
            this.dockerNetwork = dockerRuntimeConfig.dockerNetwork;
            this.dockerGpus = dockerRuntimeConfig.dockerGpus;
            this.dockerResources = dockerRuntimeConfig.dockerResources.deepCopy();
        }

        public DockerRuntimeConfig deepCopy() {
            return new DockerRuntimeConfig(this);
        }
    }

    public static class KubernetesRuntimeConfig extends ContainerRuntimeBaseConfig {
        /**
         * transient keeps this out of Java serialization and out of any serializer that honours
         * the modifier.
         */
        public transient String overridenFromK8SClusterId;
        @JSON.FileTransient
        public boolean noImplicitK8sClusterAndNoDefaultClusterId;
        public String kubeCtlContext;
        public String kubeConfigPath;
        public boolean ensureNamespaceCompliance = false;
        public boolean createNamespace;
        public List<SimpleKeyValue> namespaceLabels = new ArrayList<>();
        public String imagePullSecretName;
        public String kubernetesNamespace;
        public K8SContainerLimits kubernetesResources = new K8SContainerLimits();
        public ClusterPropertyList hostPathVolumes = new ClusterPropertyList();
        public String nodeSelector;
        public String tolerations;
        public String affinity;
        public String deploymentTopologySpreadConstraints;
        public boolean enableCustomSHM = false;
        /**
         * -1 leaves the custom shared memory size unset.
         */
        public int customSHMValueMB = -1;
        public String serviceAccountName;

        public String getRequestedKubernetesNamespace() {
            return kubernetesNamespace;
        }

        public KubernetesRuntimeConfig() {}

        protected KubernetesRuntimeConfig(KubernetesRuntimeConfig kubernetesRuntimeConfig) {
            super(kubernetesRuntimeConfig);
            this.overridenFromK8SClusterId = kubernetesRuntimeConfig.overridenFromK8SClusterId;
            this.kubeCtlContext = kubernetesRuntimeConfig.kubeCtlContext;
            this.kubeConfigPath = kubernetesRuntimeConfig.kubeConfigPath;
            this.ensureNamespaceCompliance = kubernetesRuntimeConfig.ensureNamespaceCompliance;
            this.createNamespace = kubernetesRuntimeConfig.createNamespace;
            // Null labels are dropped and each remaining label is copied, so the new list shares
            // no entries with the source.
            this.namespaceLabels = kubernetesRuntimeConfig.namespaceLabels.stream()
                    .filter(Objects::nonNull)
                    .map(SimpleKeyValue::new)
                    .collect(Collectors.toCollection(ArrayList::new));
            this.imagePullSecretName = kubernetesRuntimeConfig.imagePullSecretName;
            this.kubernetesNamespace = kubernetesRuntimeConfig.kubernetesNamespace;
            // Resources and host path volumes are deep-copied for the same reason.
            this.kubernetesResources = kubernetesRuntimeConfig.kubernetesResources.deepCopy();
            this.hostPathVolumes = kubernetesRuntimeConfig.hostPathVolumes.deepCopy();
            this.nodeSelector = kubernetesRuntimeConfig.nodeSelector;
            this.tolerations = kubernetesRuntimeConfig.tolerations;
            this.affinity = kubernetesRuntimeConfig.affinity;
            this.deploymentTopologySpreadConstraints = kubernetesRuntimeConfig.deploymentTopologySpreadConstraints;
            this.enableCustomSHM = kubernetesRuntimeConfig.enableCustomSHM;
            this.customSHMValueMB = kubernetesRuntimeConfig.customSHMValueMB;
            this.serviceAccountName = kubernetesRuntimeConfig.serviceAccountName;
        }

        public KubernetesRuntimeConfig deepCopy() {
            return new KubernetesRuntimeConfig(this);
        }
    }

    /**
     * Builds a fresh Kubernetes config targeting the builder's namespace, with the kube context
     * and kubeconfig path resolved from the builder's cluster id; all other fields keep their
     * defaults.
     */
    public static KubernetesRuntimeConfig getInlineKubernetesConfigFromOpenshiftBuilderConfig(final OpenshiftBuilderConfig buildConfig) throws IOException {
        ImageBuilderUtils.ResolvedBuilderClusterConfig resolvedClusterConfig = ImageBuilderUtils.resolveBuilderClusterConfig(buildConfig.clusterId);

        KubernetesRuntimeConfig config = new KubernetesRuntimeConfig();
        config.kubernetesNamespace = buildConfig.namespace;
        config.kubeCtlContext = resolvedClusterConfig.kubeContext();
        config.kubeConfigPath = resolvedClusterConfig.kubeConfigPath();
        return config;
    }

    /**
     * Container requests and limits; -1 in the numeric fields means unset, and hasRequests and
     * hasLimits count only values above zero.
     */
    public static class K8SContainerLimits implements IK8SContainerLimits {
        public int memRequestMB = -1;
        public int memLimitMB = -1;
        public double cpuRequest = -1;
        public double cpuLimit = -1;
        public String nodeSelector;
        public String tolerations;
        public String affinity;
        public ClusterPropertyList customLimits = new ClusterPropertyList();
        public ClusterPropertyList customRequests = new ClusterPropertyList();

        public K8SContainerLimits() {
        }

        public K8SContainerLimits(K8SContainerLimits k8SContainerLimits) {
            memRequestMB = k8SContainerLimits.memRequestMB;
            memLimitMB = k8SContainerLimits.memLimitMB;
            cpuRequest = k8SContainerLimits.cpuRequest;
            cpuLimit = k8SContainerLimits.cpuLimit;
            nodeSelector = k8SContainerLimits.nodeSelector;
            tolerations = k8SContainerLimits.tolerations;
            affinity = k8SContainerLimits.affinity;
            customLimits = k8SContainerLimits.customLimits.deepCopy();
            customRequests = k8SContainerLimits.customRequests.deepCopy();
        }

        /**
         * Fixed cloud sizing of 500 MB and 1 CPU, with limits equal to requests.
         */
        public static K8SContainerLimits forCloud() {
            K8SContainerLimits config = new K8SContainerLimits();
            config.memRequestMB = 500;
            config.memLimitMB = 500;
            config.cpuRequest = 1;
            config.cpuLimit = 1;
            return config;
        }

        /**
         * Return the limits used on CloudStacks
         * CPU and RAM limits will always be enforced to match the requests
         *
         * @param limits the limits which are set on the exec config
         * @param messages (optional) add messages about the enforced limits if any
         * @return the limits used on CloudStacks
         */
        public static K8SContainerLimits getEffectiveLimits(K8SContainerLimits limits, InfoMessage.@Nullable InfoMessages messages) {
            // Cloudstacks must use resources of a certain size as defined in forCloud()
            if (DKUApp.isDaltetraCloud() || DKUApp.isDaltetraCloudWithoutLaunchpad()) {
                // Both cloud modes enforce the constraints, but only the mode without launchpad
                // logs and reports the changes.
                boolean shouldLog = DKUApp.isDaltetraCloudWithoutLaunchpad();
                return K8SContainerLimits.enforceCloudConstraints(limits, shouldLog, messages);
            }
            // Outside those modes the same instance is returned, not a copy.
            return limits;
        }

        /**
         * Returns the limits used on CloudStacks based on the given limits
         * Any custom limits set by the user will be used
         * CPU and RAM limits will always be enforced to match the requests
         * If the limits configuration is missing, it will be defaulted to 500MB of RAM and 1 CPU
         *
         * The request resources will never be modified.
         *
         * If some resources have been changed, a warning log will be triggered only when shouldLogMismatch is set.
         *
         * @param other the limit used defined on the container
         * @param shouldLogMismatch should we log the modified limits if the user modified them
         * @param messages (optional) messages where to add warning message if some values have been enforced.
         * @return the new default limit set for CloudStacks
         */
        public static K8SContainerLimits enforceCloudConstraints(K8SContainerLimits other, boolean shouldLogMismatch, InfoMessage.@Nullable InfoMessages messages) {
            // A missing config gets the forCloud defaults, with no warning.
            if (other == null) {
                return forCloud();
            }

            // Works on a deep copy so the caller's limits are never changed.
            K8SContainerLimits copy = other.deepCopy();
            // The cast gives the lambda a type for var. The message goes to the logger and, if a
            // message list was given, is also added as a warning; nothing happens when
            // shouldLogMismatch is false.
            var logMismatch = (BiConsumer<String, Object>) (messageTemplate, value) -> {
                if (shouldLogMismatch) {
                    var msg = messageTemplate.formatted(value);
                    KubernetesExecUtils.logger.warn(msg);
                    if (messages != null) {
                        messages.withWarning(DeployerCodes.WARN_API_DEPLOYER_K8S_INCOMPLETE_CONFIGURATION, msg);
                    }
                }
            };

            // Example: a request of 2 and a limit of 4 give a limit of 2, and the warning ends
            // with 2.00 cores. The comparison is exact, and an unset request of -1 turns the limit
            // into -1 as well.
            if (copy.cpuLimit != copy.cpuRequest) {
                copy.cpuLimit = copy.cpuRequest;
                logMismatch.accept("Container CPU limit differed from request and was forced to match the request: %.2f cores.", copy.cpuRequest);
            }
            if (copy.memLimitMB != copy.memRequestMB) {
                copy.memLimitMB = copy.memRequestMB;
                logMismatch.accept("Container memory limit differed from request and was forced to match the request: %d MB.", copy.memRequestMB);
            }
            return copy;
        }

        public K8SContainerLimits deepCopy() {
            return new K8SContainerLimits(this);
        }

        /**
         * Example: cpuRequest 0.5 with memRequestMB -1 and no custom requests gives true; a value
         * of 0 or -1 alone does not.
         */
        public boolean hasRequests() {
            return cpuRequest > 0 || memRequestMB > 0 || !customRequests.isEmpty();
        }

        public boolean hasLimits() {
            return cpuLimit > 0 || memLimitMB > 0 || !customLimits.isEmpty();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof K8SContainerLimits that)) return false;
            // Objects.equals boxes the numbers, so doubles compare through Double.equals: NaN
            // equals NaN, and 0.0 differs from -0.0.
            return Objects.equals(memRequestMB, that.memRequestMB)
                    && Objects.equals(memLimitMB, that.memLimitMB)
                    && Objects.equals(cpuRequest, that.cpuRequest)
                    && Objects.equals(cpuLimit, that.cpuLimit)
                    && Objects.equals(nodeSelector, that.nodeSelector)
                    && Objects.equals(tolerations, that.tolerations)
                    && Objects.equals(affinity, that.affinity)
                    && Objects.equals(customLimits, that.customLimits)
                    && Objects.equals(customRequests, that.customRequests);
        }

        @Override
        public int hashCode() {
            // Hashes the same nine fields that equals compares, keeping the two consistent.
            return Objects.hash(
                    memRequestMB,
                    memLimitMB,
                    cpuRequest,
                    cpuLimit,
                    nodeSelector,
                    tolerations,
                    affinity,
                    customLimits,
                    customRequests
            );
        }

        /**
         * The getters expose the raw values, including -1 for unset.
         */
        @Override
        public int getMemRequestMB() {
            return memRequestMB;
        }

        @Override
        public int getMemLimitMB() {
            return memLimitMB;
        }

        @Override
        public double getCpuRequest() {
            return cpuRequest;
        }

        @Override
        public double getCpuLimit() {
            return cpuLimit;
        }
    }

}
