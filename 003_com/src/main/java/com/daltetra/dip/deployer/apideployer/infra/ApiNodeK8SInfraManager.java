/*
 * Reports the health of a Kubernetes-backed API node infrastructure and gathers per-deployment CPU
 * and memory usage for it. The status path resolves the image build config and the overridden
 * container runtime config, then checks the push registry, the base image and, when enabled, the
 * namespace, collecting everything as warnings or errors instead of throwing. The metrics path
 * reads the infrastructure's live deployments in a short read transaction, then calls the
 * Kubernetes service for pod metrics, pods and (outside cloud mode) nodes, stopping with an empty
 * result as soon as one of them is unavailable. Each deployment's pods are matched to their
 * metrics and turned into a metric map keyed by metric type.
 */
package com.daltetra.dip.deployer.apideployer.infra;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.APIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.containers.images.K8SAPIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilder;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.deployer.apideployer.deployments.APIDeployerImageBuilderService;
import com.daltetra.dip.deployer.apideployer.deployments.APIServiceDeploymentHelper;
import com.daltetra.dip.deployer.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.deployer.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.deployer.common.DeployerCodes;
import com.daltetra.dip.deployer.common.DeployerUtils;
import com.daltetra.dip.deployer.common.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.deployer.common.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Dependencies are injected by the constructor's autowire call, so these fields are null until
 * construction finishes; the only per-instance state is the immutable infrastructure definition.
 */
public class ApiNodeK8SInfraManager implements ApiNodeInfraManager {
    @Autowired
    KubernetesClusterService kubernetesClusterService;

    @Autowired
    FutureService futureService;

    @Autowired
    ApiNodeInfrasService apiNodeInfrasService;

    @Autowired
    TransactionService transactionService;

    private final K8SAPIDeploymentInfra infra;

    /**
     * Autowiring runs last, after the infrastructure is stored, so every method can rely on both
     * the injected services and the infrastructure being present.
     */
    public ApiNodeK8SInfraManager(K8SAPIDeploymentInfra infra) {
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Missing registry host and missing base image are reported as warnings so the remaining
     * checks still run; only a missing namespace is an error. Any exception escapes to
     * checkInfraStatus_NT, which turns it into a single communication error.
     */
    private InfoMessages getStatus_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException {
        InfoMessages messages = new InfoMessages();

        APIDeployerImageBuildConfig buildConfig = infra.getEffectiveBuildConfig();
        final ContainerExecRuntimeConfig k8sConfig = getContainerExecRuntimeConfig(authCtx);
        final Map<String, String> k8sBaseEnv = KubernetesExecUtils.getKubeCtlEnv(k8sConfig);

        final String repositoryURL = buildConfig.getUniquePushConfigRepositoryUrlOrNull();
        if (StringUtils.isBlank(repositoryURL)) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_K8S_REGISTRY_UNDEFINED,
                    "Check the registry host defined in the infrastructure settings > Kubernetes cluster section.");
        }

        // The default tag is only consulted when the build config has no base image, or a blank
        // one; it is computed even on the cloud path, where it goes unused.
        final String defaultBaseImageTag = "dku-apideployer-apinode-base:dss-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages();
        final String baseImageTag = StringUtils.defaultIfBlank(buildConfig.baseImage, defaultBaseImageTag);
        // The cloud branch is taken only when cloud behavior is on and the image builder is not
        // the in-cluster type; an in-cluster builder in cloud mode follows the on-premises check
        // instead.
        if (DKUApp.isCloudBehaviorEnabled() && ((K8SAPIDeployerImageBuildConfig) infra.imageBuildConfig).imageBuilderType != ImageBuilderUtils.ImageBuilderType.DKU_IN_CLUSTER) {
            // on Daltetra's Cloud
            String fullyQualifiedBaseImageName = APIDeployerImageBuilderService.ImageNameTags.resolveFullyQualifiedBaseImageNameOnCloud(infra);
            messages.mergeFrom(getBaseImageMessagesOnDaltetraCloud(fullyQualifiedBaseImageName));
        } else {
            // on prem
            messages.mergeFrom(getBaseImageMessagesOnPrem(baseImageTag, buildConfig));
        }

        // The namespace lookup runs only outside cloud mode and only when the infrastructure asks
        // for it; otherwise a missing namespace goes unreported here.
        if (!DKUApp.isCloudBehaviorEnabled() && infra.checkNamespaceExistence) {
            final boolean namespaceExists = doesNamespaceExist(authCtx, k8sConfig, k8sBaseEnv);
            if (!namespaceExists) {
                messages.withError(
                        DeployerCodes.ERR_API_DEPLOYER_K8S_NAMESPACE_NOT_FOUND,
                        "Namespace '" + k8sConfig.kubernetesRuntimeConfig.kubernetesNamespace + "' not found on Kubernetes.");
            }
        }

        return messages;
    }

    /**
     * Shared by the cloud and on-premises checks so both report a missing image with the same code
     * and wording.
     */
    private InfoMessages getBaseImageNotFoundInfoMessages(String baseImageTag) {
        return new InfoMessages().withWarningV(DeployerCodes.ERR_API_DEPLOYER_K8S_BASE_IMAGE_NOT_FOUND, "Base image %s not found", baseImageTag);
    }

    /**
     * Returns null when both steps succeed, meaning no messages to merge. The registry type comes
     * from a parameter whose default is "ECR", and it is passed to the login script along with the
     * fully qualified image name.
     */
    private @Nullable InfoMessages getBaseImageMessagesOnDaltetraCloud(String fullyQualifiedBaseImageName) throws IOException, InterruptedException {
        String baseImageRepositoryType = DKUApp.getParams().getParam("dku.deployer.cloudBaseImageRegistryType", "ECR");
        String loginScriptPath = DKUApp.getInstallFile("resources", "container-exec", "builders", "docker", "daltetra-cloud-base-image-login.sh").getAbsolutePath();
        ProcessBuilder pbRegistryLogin = new ProcessBuilder(loginScriptPath, fullyQualifiedBaseImageName, baseImageRepositoryType);
        // The login runs through the logging exec variant, so its output goes to the log; a
        // non-zero exit stops here with a warning carrying the script's stderr, and the manifest
        // lookup is skipped.
        DKUtils.ExecutionResults loginResults = DKUtils.execAndLogUnfilteredGetOutputAndErrors(pbRegistryLogin);
        if (loginResults.rv != 0) {
            return new InfoMessages().withWarningV(DeployerCodes.ERR_API_DEPLOYER_K8S_BASE_IMAGE_REGISTRY_LOGIN_FAILED, "Failed to log in to %s image registry: %s", baseImageRepositoryType, loginResults.err);
        }
        // A non-zero exit from "crane manifest" is taken as the image being absent; the error text
        // itself is not inspected, so a network failure is reported the same way.
        DKUtils.ExecutionResults craneManifestResults = DKUtils.execAndGetOutputAndErrors(new ProcessBuilder("crane", "manifest", fullyQualifiedBaseImageName));
        if (craneManifestResults.rv != 0) {
            return getBaseImageNotFoundInfoMessages(fullyQualifiedBaseImageName);
        }
        return null;
    }

    /**
     * Builds an image builder from the build config alone and asks it whether the tag exists; null
     * means the image was found and there is nothing to report.
     */
    private @Nullable InfoMessages getBaseImageMessagesOnPrem(String baseImageTag, ImageBuildConfig config) throws IOException, InterruptedException {
        ImageBuilder builder = ImageBuilderUtils.createFrom(config, null, null, null);
        if (!builder.checkBaseImageExists(baseImageTag)) {
            return getBaseImageNotFoundInfoMessages(baseImageTag);
        }
        return null;
    }

    /**
     * Never throws: any failure while checking, including process or Kubernetes errors, becomes
     * one error message holding the exception's message.
     */
    @Override
    public InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        try {
            return getStatus_NT(authCtx);
        } catch (Exception e) {
            final InfoMessages messages = new InfoMessages();
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR, e.getMessage());
            return messages;
        }
    }

    /**
     * Must be called outside any transaction. The timeouts and connection name are ignored and an
     * empty container is always returned.
     */
    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        TransactionContext.assertNoAttachedTransaction();
        // no activity metrics for a K8S infra
        return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();
    }

    /**
     * A null result tells getSystemMetrics_NT to give up on metrics for this call; the failure is
     * only logged as a warning, so callers see no exception.
     */
    private @Nullable List<KubernetesClusterService.ClusterPodTopMetrics> fetchPodMetrics(AuthCtx authCtx, String clusterId, String k8sNamespace) {
        try {
            final FutureResponse<List<KubernetesClusterService.ClusterPodTopMetrics>> getPodTopMetricsFutureResponse = kubernetesClusterService.getPodMetrics(authCtx, clusterId, k8sNamespace);
            return futureService.waitForFinalResponse(getPodTopMetricsFutureResponse).result;
        } catch (Exception e) {
            // unable to access the top metrics API returns null instead, will not collect metrics
            logger.warnV("Failed to get pod metrics for cluster %s and namespace %s, will not collect system metrics for infra %s: %s",
                    clusterId, k8sNamespace, infra.id, e.getMessage());
            return null;
        }
    }

    /**
     * Unlike fetchPodMetrics, failures here propagate to the caller. Only the infrastructure's
     * explicit namespace is listed; an empty list is logged and returned as is.
     */
    private List<KubernetesClusterService.ClusterPod> listPods(AuthCtx authCtx, String clusterId, String k8sNamespace) throws Exception {
        final FutureResponse<List<KubernetesClusterService.ClusterPod>> listPodsFuture = kubernetesClusterService.listPods(authCtx, clusterId, KubernetesClusterService.NamespaceFilterType.EXPLICIT, k8sNamespace, false);
        final List<KubernetesClusterService.ClusterPod> pods = futureService.waitForFinalResponse(listPodsFuture).result;
        if (pods.isEmpty()) {
            logger.infoV("No pods found in cluster %s for namespace %s, will not collect system metrics for infra %s", clusterId, k8sNamespace, infra.id);
        } else {
            final List<String> podNames = pods.stream().map(KubernetesClusterService.ClusterPod::getName).collect(Collectors.toList());
            logger.traceV("Found %d pods on cluster %s for namespace %s: %s", pods.size(), clusterId, k8sNamespace, podNames);
        }
        return pods;
    }

    /**
     * Lists every node of the cluster; failures propagate, and an empty list is logged at info
     * level before being returned.
     */
    private List<KubernetesClusterService.ClusterNode> listNodes(AuthCtx authCtx, String clusterId) throws Exception {
        final FutureResponse<List<KubernetesClusterService.ClusterNode>> listNodesFuture = kubernetesClusterService.listNodes(authCtx, clusterId, false);
        final List<KubernetesClusterService.ClusterNode> nodes = futureService.waitForFinalResponse(listNodesFuture).result;
        if (nodes.isEmpty()) {
            logger.infoV("No nodes found on cluster %s, will not collect system metrics for infra %s", clusterId, infra.id);
        } else {
            final List<String> nodeNames = nodes.stream().map(KubernetesClusterService.ClusterNode::getName).collect(Collectors.toList());
            logger.traceV("Found %d nodes on cluster %s: %s", nodes.size(), clusterId, nodeNames);
        }
        return nodes;
    }

    /**
     * Deployments whose pods have no metrics are left out of the result rather than given zero
     * values. The pod and node counts passed on are totals for the whole namespace and cluster,
     * not per deployment.
     */
    private SystemMetric.TimeAndMetricsByDeployment computeMetricsForDeployments(
            long nowSeconds,
            InfraLightStatus infraLightStatus,
            List<KubernetesClusterService.ClusterPodTopMetrics> podMetrics,
            List<KubernetesClusterService.ClusterPod> pods,
            List<KubernetesClusterService.ClusterNode> nodes,
            Integer clusterCpuCapacityMillis,
            Long clusterMemoryCapacityMB,
            boolean isDaltetraCloud
    ) {
        final SystemMetric.TimeAndMetricsByDeployment result = new SystemMetric.TimeAndMetricsByDeployment();
        for (AbstractDeploymentBasicInfo deploymentInfo : infraLightStatus.deployments) {
            final List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsForDeployment = getPodMetricsForDeployment(deploymentInfo.getId(), pods, podMetrics);
            // This guard also keeps the per-pod averages in the map builders from dividing by
            // zero.
            if (podMetricsForDeployment.isEmpty()) {
                logger.traceV("No pods found for deployment %s", deploymentInfo.getId());
            } else {
                final Map<SystemMetric.Type, SystemMetric> systemMetricsByType;
                if (isDaltetraCloud) {
                    // on Daltetra's Cloud
                    systemMetricsByType = buildSystemMetricsMapForDaltetraCloud(podMetricsForDeployment, pods.size());
                } else {
                    // on prem
                    systemMetricsByType = buildSystemMetricsMap(podMetricsForDeployment, clusterCpuCapacityMillis, clusterMemoryCapacityMB, nodes.size(), pods.size());
                }
                // Every deployment in one call shares the same timestamp, taken once by the
                // caller.
                final SystemMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = new SystemMetric.TimeAndMetricsForDeployment(deploymentInfo.id, new SystemMetric.TimeAndMetrics(nowSeconds, systemMetricsByType));
                result.put(deploymentInfo.id, timeAndMetricsForDeployment);
            }
        }
        return result;
    }

    /**
     * Must be called outside a transaction because it opens its own read transaction, and the
     * Kubernetes calls run after that transaction closes. The timeout and connection parameters
     * are not used here.
     */
    @Override
    public SystemMetric.TimeAndMetricsByDeployment getSystemMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) throws Exception {
        TransactionContext.assertNoAttachedTransaction();

        logger.traceV("Fetching system metrics from Kubernetes infrastructure: %s", infra.id);

        InfraLightStatus infraLightStatus;
        // The try-with-resources keeps the read transaction open only for the status lookup, so no
        // transaction stays open during the slower cluster calls that follow.
        try (final Transaction ignored = transactionService.beginRead()) {
            // we need the infra light status to know the list of alive deployments for that infra
            infraLightStatus = apiNodeInfrasService.getLightStatusUnsafe_Check(infra.id, authCtx);
        }

        // fresh timestamp of current time
        final String clusterId = getBuiltinAwareClusterId(authCtx);
        // Integer division drops the milliseconds, for example 12,345 ms becomes 12 s.
        final long nowSeconds = DateTime.now().getMillis() / 1000;
        final String k8sNamespace = infra.getK8sNamespace();

        // Pod metrics are fetched first; null means the metrics API could not be reached, and the
        // call ends with an empty result without listing pods or nodes.
        final List<KubernetesClusterService.ClusterPodTopMetrics> podMetrics = fetchPodMetrics(authCtx, clusterId, k8sNamespace);
        if (podMetrics == null) {
            // unable to access the top metrics API, will not collect metrics
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }

        final List<KubernetesClusterService.ClusterPod> pods = listPods(authCtx, clusterId, k8sNamespace);
        if (pods.isEmpty()) {
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }

        final List<KubernetesClusterService.ClusterNode> nodes;
        Integer clusterCpuCapacityMillis = null;
        Long clusterMemoryCapacityMB = null;
        // In cloud mode the capacities stay null and the node list stays empty; the cloud map
        // builder uses neither.
        boolean isDaltetraCloud = DKUApp.isCloudBehaviorEnabled(); // on Daltetra's Cloud, nodes are not available and so we don't need to keep them
        if (isDaltetraCloud) {
            // on Daltetra's Cloud, nodes are not available and so we don't need to keep them
            nodes = List.of();
        } else {
            // on prem
            nodes = listNodes(authCtx, clusterId);
            if (nodes.isEmpty()) {
                return new SystemMetric.TimeAndMetricsByDeployment.None();
            }
            // we compute various cluster metrics
            final KubernetesClusterService.ClusterCapacities clusterCapacities = KubernetesClusterService.extractCpuAndMemoryCapacity(nodes);
            if (clusterCapacities == null) {
                // will not collect metrics
                logger.warnV("Failed to get CPU and memory capacity for cluster %s", clusterId);
                return new SystemMetric.TimeAndMetricsByDeployment.None();
            }
            clusterCpuCapacityMillis = clusterCapacities.getCpuCapacityMillis();
            clusterMemoryCapacityMB = clusterCapacities.getMemoryCapacityMB();
        }

        // The guard keeps the String.format calls from running unless trace logging is on.
        if (logger.isTraceEnabled()) {
            logger.trace(isDaltetraCloud
                    ? String.format("Computing system metrics (pod count: %d)", pods.size())
                    : String.format("Computing system metrics for cluster %s (node count: %d, pod count: %d, CPU capacity: %dm, memory capacity: %dMB)", clusterId, nodes.size(), pods.size(), clusterCpuCapacityMillis, clusterMemoryCapacityMB));
        }

        // we create a merged map result for all deployments
        return computeMetricsForDeployments(nowSeconds, infraLightStatus, podMetrics, pods, nodes, clusterCpuCapacityMillis, clusterMemoryCapacityMB, isDaltetraCloud);
    }

    /**
     * Pods are matched to the deployment by id ignoring case, then metrics are kept only where the
     * pod name matches exactly. For example, pods "a-1" and "a-2" with deployment id "A", and
     * metrics for "a-1" and "b-1", leave only the metric for "a-1".
     */
    protected static List<KubernetesClusterService.ClusterPodTopMetrics> getPodMetricsForDeployment(String deploymentId, List<KubernetesClusterService.ClusterPod> pods, List<KubernetesClusterService.ClusterPodTopMetrics> podMetrics) {
        final Set<String> podsForDeploymentNames = pods.stream().filter(pod -> deploymentId.equalsIgnoreCase(pod.getDeploymentId())).map(KubernetesClusterService.ClusterPod::getName).collect(Collectors.toSet());
        return podMetrics.stream().filter(podMetric -> podsForDeploymentNames.contains(podMetric.getName())).collect(Collectors.toList());
    }

    /**
     * Callers must pass a non-empty metrics list and non-null capacities. Absolute values are
     * per-pod averages, while relative values compare the deployment's total with the whole
     * cluster. For example, pods using 250m and 150m on a 4000m cluster give an absolute value of
     * 200m and a relative value of 0.1; 512 MB and 256 MB against 8192 MB give 384 MB and 0.09375.
     */
    protected static @NonNull Map<SystemMetric.Type, SystemMetric> buildSystemMetricsMap(List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsForDeployment, Integer clusterCpuCapacityMillis, Long clusterMemoryCapacityMB, int nNodes, int nPods) {
        final double deploymentCpuMillisTotal = podMetricsForDeployment.stream().mapToInt(KubernetesClusterService.ClusterPodTopMetrics::getCpuMillis).sum();
        final double deploymentMemoryMB = podMetricsForDeployment.stream().mapToLong(KubernetesClusterService.ClusterPodTopMetrics::getMemoryMB).sum();

        final double deploymentCpuMillisAveragePerPod = deploymentCpuMillisTotal / podMetricsForDeployment.size();
        final double deploymentMemoryMBAveragePerPod = deploymentMemoryMB / podMetricsForDeployment.size();

        // The relative share uses the total rather than the per-pod average, so it grows with the
        // number of pods.
        final double deploymentRelativeCpu = deploymentCpuMillisTotal / clusterCpuCapacityMillis;
        final double deploymentRelativeMemory = deploymentMemoryMB / clusterMemoryCapacityMB;

        // Map.of returns an unmodifiable map with exactly these eight types; callers cannot add
        // entries to it.
        return Map.of(
                SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, new SystemMetric(SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, deploymentCpuMillisAveragePerPod),
                SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, new SystemMetric(SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, deploymentMemoryMBAveragePerPod),
                SystemMetric.Type.CPU_USAGE_RELATIVE, new SystemMetric(SystemMetric.Type.CPU_USAGE_RELATIVE, deploymentRelativeCpu),
                SystemMetric.Type.MEMORY_USAGE_RELATIVE, new SystemMetric(SystemMetric.Type.MEMORY_USAGE_RELATIVE, deploymentRelativeMemory),
                SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES, new SystemMetric(SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES, clusterCpuCapacityMillis),
                SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES, new SystemMetric(SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES, clusterMemoryCapacityMB),
                SystemMetric.Type.NODE_COUNT, new SystemMetric(SystemMetric.Type.NODE_COUNT, nNodes),
                SystemMetric.Type.POD_COUNT, new SystemMetric(SystemMetric.Type.POD_COUNT, nPods)
        );
    }

    /**
     * Same averaging as buildSystemMetricsMap, but without capacities, relative shares or a node
     * count, since those are not gathered in cloud mode; the list must be non-empty. For example,
     * 300m and 100m give an average of 200m, and the pod count is the whole namespace's.
     */
    protected static @NonNull Map<SystemMetric.Type, SystemMetric> buildSystemMetricsMapForDaltetraCloud(List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsForDeployment, int nPods) {
        // Build some metrics (for showing autoscaling indicators)
        final double deploymentCpuMillisTotal = podMetricsForDeployment.stream().mapToInt(KubernetesClusterService.ClusterPodTopMetrics::getCpuMillis).sum();
        final double deploymentMemoryMB = podMetricsForDeployment.stream().mapToLong(KubernetesClusterService.ClusterPodTopMetrics::getMemoryMB).sum();

        final double deploymentCpuMillisAveragePerPod = deploymentCpuMillisTotal / podMetricsForDeployment.size();
        final double deploymentMemoryMBAveragePerPod = deploymentMemoryMB / podMetricsForDeployment.size();

        return Map.of(
                SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, new SystemMetric(SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, deploymentCpuMillisAveragePerPod),
                SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, new SystemMetric(SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, deploymentMemoryMBAveragePerPod),
                SystemMetric.Type.POD_COUNT, new SystemMetric(SystemMetric.Type.POD_COUNT, nPods)
        );
    }

    /**
     * Falls back to the "__builtin__" id when the selected cluster settings carry no cluster id,
     * so the Kubernetes service calls always receive a non-null id.
     */
    private @NonNull String getBuiltinAwareClusterId(AuthCtx authCtx) throws IOException, DKUSecurityException {
        final ClusterSettings clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);
        return clusterSettings.getClusterId() != null ? clusterSettings.getClusterId() : "__builtin__";
    }

    /**
     * Turns a positive socket timeout into a kubectl duration, for example 30000 becomes
     * "30000ms"; zero or a negative value yields null, which passes no timeout to the command
     * builder.
     */
    private String getRequestTimeout() {
        final int socketTimeout = DeployerUtils.getInfraSocketTimeout();
        if (socketTimeout > 0) {
            return socketTimeout + "ms";
        }
        return null;
    }

    /**
     * Runs "kubectl get namespace <name>" with the base kubectl environment and treats exit code 0
     * as existence. Any other exit, whatever its cause, counts as missing; stderr is logged only
     * when it is not blank.
     */
    private boolean doesNamespaceExist(AuthCtx authCtx, ContainerExecRuntimeConfig k8sConfig, Map<String, String> k8sBaseEnv) throws IOException, InterruptedException {
        final List<String> args = Lists.newArrayList(KubernetesExecUtils.getKubeCtlCommand(authCtx, null, getRequestTimeout(), null, k8sConfig, false));
        args.add("get");
        args.add("namespace");
        args.add(k8sConfig.kubernetesRuntimeConfig.kubernetesNamespace);
        final DKUtils.ExecutionResults res = DKUtils.execAndGetOutputAndErrors(args.toArray(new String[0]), k8sBaseEnv);
        if (res.rv != 0 && StringUtils.isNotBlank(res.err)){
            logger.warnV("Failed to get kubernetes namespace: %s", res.err);
        }
        return res.rv == 0;
    }

    /**
     * Picks the cluster settings for this infrastructure, asks the infrastructure for its inline
     * runtime config under those settings, then applies the cluster's generic execution overrides
     * on top of it.
     */
    private ContainerExecRuntimeConfig getContainerExecRuntimeConfig(AuthCtx authCtx) throws IOException, DKUSecurityException {
        final ClusterSettings clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);
        final ContainerExecRuntimeConfig inlineConfig = infra.getRawContainerExecRuntimeConfig(clusterSettings);
        final ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
        return ContainerOverrideMask.getOverridden(inlineConfig, configOverrides);
    }


    /**
     * One static logger shared by all instances, used by both the status checks and the metrics
     * collection.
     */
    private final static DKULogger logger = DKULogger.getLogger("dku.deployer.infra.k8s.manager");

}
