/*
 * Checks and measures one Kubernetes API deployment infrastructure, given as a
 * K8SAPIDeploymentInfra, for the API deployer. The status check builds a kubectl runtime config
 * from the infra fields plus the selected cluster's generic overrides, then runs kubectl and
 * docker commands to test the namespace, the registry setting, node readiness and the base image,
 * gathering findings into InfoMessages. The system-metrics path reads the infra's deployments
 * inside a short read transaction, then asks the cluster service for pod metrics, nodes and pods,
 * joins them per deployment and turns them into CPU, memory and count metrics stamped with one
 * shared time. Activity metrics return an empty result.
 */
package com.daltetra.dip.apideployer.infra;

import com.daltetra.dip.apideployer.DeployerCodes;
import com.daltetra.dip.apideployer.DeployerUtils;
import com.daltetra.dip.apideployer.datamodel.actual.AbstractDeploymentBasicInfo;
import com.daltetra.dip.apideployer.datamodel.actual.InfraLightStatus;
import com.daltetra.dip.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.apideployer.deployments.APIServiceDeploymentHelper;
import com.daltetra.dip.apideployer.monitoring.ActivityMetric;
import com.daltetra.dip.apideployer.monitoring.SystemMetric;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.InfoMessage;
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
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.joda.time.DateTime;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Is built with new for one infra, not by Spring, so the constructor has to wire its own service
 * fields.
 */
public class ApiNodeK8SInfraManager implements ApiNodeInfraManager{

    @Autowired
    KubernetesClusterService kubernetesClusterService;

    @Autowired
    FutureService futureService;

    @Autowired
    ApiNodeInfrasService apiNodeInfrasService;

    @Autowired
    TransactionService transactionService;

    private final K8SAPIDeploymentInfra infra;

    public ApiNodeK8SInfraManager(K8SAPIDeploymentInfra infra) {
        this.infra = infra;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Runs the checks one after another on the same config and kubectl environment and returns
     * every finding together. Only the node check is wrapped here: a failure in the namespace,
     * config or image step throws out of this method and so drops the messages gathered so far.
     */
    private InfoMessage.InfoMessages getStatus_NT(AuthCtx authCtx) throws IOException, DKUSecurityException, InterruptedException {
        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        ContainerExecRuntimeConfig k8sConfig = getContainerExecRuntimeConfig(authCtx);
        Map<String, String> k8sBaseEnv = KubernetesExecUtils.getKubeCtlEnv(k8sConfig);
        boolean namespaceExists = doesNamespaceExist(authCtx, k8sConfig, k8sBaseEnv);
        if (!namespaceExists) {
            // A missing namespace is recorded as an error but the remaining checks still run.
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_K8S_NAMESPACE_NOT_FOUND, "Namespace '" + k8sConfig.kubernetesNamespace + "' not found on Kubernetes.");
        }
        if (StringUtils.isBlank(k8sConfig.repositoryURL)) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_K8S_REGISTRY_UNDEFINED, "Check the registry host defined in the infrastructure settings > Kubernetes cluster section.");
        }
        try {
            // Any failure to run or parse kubectl get nodes becomes a fatal message instead of
            // ending the check.
            int healthyNodes = numberOfHealthyNodes(authCtx, k8sConfig, k8sBaseEnv);
            if (healthyNodes == 0) {
                messages.withError(DeployerCodes.ERR_API_DEPLOYER_K8S_NO_NODES, "All nodes are unhealthy");
            }
        } catch (Exception e) {
            messages.withFatal(DeployerCodes.ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR, "kubectl get nodes failed with " + e);
        }

        // An infra with no base image configured is checked against a default tag built from the
        // sanitized DSS version.
        String defaultBaseImageTag = "dku-apideployer-apinode-base:dss-" + APIServiceDeploymentHelper.getSanitizedDSSVersionForImages();
        String baseImageTag = StringUtils.isBlank(k8sConfig.baseImage) ? defaultBaseImageTag : k8sConfig.baseImage;
        if (!hasABaseImage(baseImageTag, k8sConfig)) {
            messages.withWarning(DeployerCodes.ERR_API_DEPLOYER_K8S_BASE_IMAGE_NOT_FOUND, "Base image " + baseImageTag + " not found." );
        }

        return messages;
    }

    /**
     * Runs docker images for the tag with the Docker environment of the config added, and treats
     * any non-empty output as a sign that the image exists locally.
     */
    private boolean hasABaseImage(String baseImageTag, ContainerExecUtils.ContainerBaseConfig config) throws IOException, InterruptedException {
        ProcessBuilder pb = new ProcessBuilder(
            "docker",
            "images",
            baseImageTag,
            "--format=\"{{json .}}\""
        );
        // Adds settings from the config to the child process environment so that docker reaches
        // the configured daemon.
        ContainerExecUtils.enrichDockerEnv(config, pb.environment());
        byte[] output = DKUtils.execAndGetOutput(pb);
        if (output.length == 0) {
            return false;
        }
        String [] imagesJson = new String(output, StandardCharsets.UTF_8).split("\n");
        return imagesJson.length > 0;
    }

    /**
     * Never throws: if the status check fails, the caller gets a single error built from the
     * exception message, with no other findings.
     */
    @Override
    public InfoMessage.InfoMessages checkInfraStatus_NT(AuthCtx authCtx) {
        try{
            return getStatus_NT(authCtx);
        } catch (Exception e) {
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            messages.withError(DeployerCodes.ERR_API_DEPLOYER_K8S_COMMUNICATION_ERROR, e.getMessage());
            return messages;
        }
    }

    @Override
    public ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint getActivityMetrics_NT(AuthCtx authCtx, int connectTimeout, int socketTimeout, String overridingConnectionName) {
        // Must be called outside any transaction, like the system-metrics method.
        TransactionContext.assertNoAttachedTransaction();
        // For now, metrics on infra for K8S deployments are not implemented.
        return new ActivityMetric.TimeAndMetricsByDeploymentAndEndpoint();
    }

    /**
     * Returns None when pod metrics cannot be fetched, when the cluster has no nodes, when the
     * namespace has no pods or when capacities cannot be read; otherwise it returns one entry per
     * deployment that has at least one measured pod. Failures while listing nodes or pods are not
     * caught here and reach the caller.
     */
    @Override
    public SystemMetric.TimeAndMetricsByDeployment getSystemMetrics_NT(
        AuthCtx authCtx,
        int connectTimeout,
        int socketTimeout,
        String overridingConnectionName
    ) throws Exception {
        TransactionContext.assertNoAttachedTransaction();
        logger.traceV("Fetching system metrics from Kubernetes infrastructure: %s", infra.id);

        InfraLightStatus infraLightStatus;
        // Reads the light status inside a read transaction that closes before the slow cluster
        // calls start, so no transaction stays open while waiting on Kubernetes.
        try (Transaction t = transactionService.beginRead()) {
            infraLightStatus = apiNodeInfrasService.getLightStatusUnsafe_Check(infra.id, authCtx);
        }

        // Uses the selected cluster's id, or "__builtin__" when the cluster settings give none.
        String clusterId = getBuiltinAwareClusterId(authCtx);
        // One timestamp in seconds, taken before the remote calls, is shared by all deployments in
        // this result.
        long nowSeconds = DateTime.now().getMillis() / 1000;

        List<KubernetesClusterService.ClusterPodTopMetrics> podMetrics;
        try {
            FutureResponse<List<KubernetesClusterService.ClusterPodTopMetrics>> getPodTopMetricsFutureResponse = kubernetesClusterService.getPodMetrics(authCtx, clusterId, infra.k8sNamespace);
            podMetrics = futureService.waitForFinalResponse(getPodTopMetricsFutureResponse).result;
        } catch (Exception e) {
            logger.warnV("Failed to get pod metrics for cluster %s and namespace %s, will not collect system metrics for infra %s: %s", clusterId, infra.k8sNamespace, infra.id, e.getMessage());
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }

        // Node listing covers the whole cluster, while pods come only from the infra namespace, so
        // capacities and node count are cluster wide.
        FutureResponse<List<KubernetesClusterService.ClusterNode>> listNodesFuture = kubernetesClusterService.listNodes(authCtx, clusterId, false);
        List<KubernetesClusterService.ClusterNode> nodes = futureService.waitForFinalResponse(listNodesFuture).result;
        if (nodes.isEmpty()) {
            logger.infoV("No nodes found on cluster %s, will not collect system metrics for infra %s", clusterId, infra.id);
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }
        List<String> nodeNames = nodes.stream().map(KubernetesClusterService.ClusterNode::getName).collect(Collectors.toList());
        logger.traceV("Found %d nodes on cluster %s: %s", nodes.size(), clusterId, nodeNames);

        FutureResponse<List<KubernetesClusterService.ClusterPod>> listPodsFuture = kubernetesClusterService.listPods(authCtx, clusterId, KubernetesClusterService.NamespaceFilterType.EXPLICIT, infra.k8sNamespace, false);
        List<KubernetesClusterService.ClusterPod> pods = futureService.waitForFinalResponse(listPodsFuture).result;
        if (pods.isEmpty()) {
            logger.infoV("No pods found in cluster %s for namespace %s, will not collect system metrics for infra %s", clusterId, infra.k8sNamespace, infra.id);
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }
        List<String> podNames = pods.stream().map(KubernetesClusterService.ClusterPod::getName).collect(Collectors.toList());
        logger.traceV("Found %d pods on cluster %s for namespace %s: %s", pods.size(), clusterId, infra.k8sNamespace, podNames);

        KubernetesClusterService.ClusterCapacities clusterCapacities = KubernetesClusterService.extractCpuAndMemoryCapacity(nodes);
        if (clusterCapacities == null) {
            logger.warnV("Failed to get CPU and memory capacity for cluster %s", clusterId);
            return new SystemMetric.TimeAndMetricsByDeployment.None();
        }

        Integer clusterCpuCapacityMillis = clusterCapacities.getCpuCapacityMillis();
        Long clusterMemoryCapacityMB = clusterCapacities.getMemoryCapacityMB();
        logger.traceV("Computing system metrics for cluster %s (node count: %d, pod count: %d, CPU capacity: %dm, memory capacity: %dMB)", clusterId, nodes.size(), pods.size(), clusterCpuCapacityMillis, clusterMemoryCapacityMB);

        SystemMetric.TimeAndMetricsByDeployment timeAndMetricsByDeployment = new SystemMetric.TimeAndMetricsByDeployment();
        // A deployment whose pods have no metrics is left out of the result rather than given zero
        // values.
        for (AbstractDeploymentBasicInfo deploymentBasicInfo : infraLightStatus.deployments) {
            // Find pods for the deployment
            List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsForDeployment = getPodMetricsForDeployment(deploymentBasicInfo.getId(), pods, podMetrics);
            if (podMetricsForDeployment.isEmpty()) {
                logger.traceV("No pods found for deployment %s", deploymentBasicInfo.getId());
                continue;
            }
            // Map the metrics to SystemMetric.Type
            Map<SystemMetric.Type, SystemMetric> systemMetricsByType = buildSystemMetricsMap(podMetricsForDeployment, clusterCpuCapacityMillis, clusterMemoryCapacityMB, nodes.size(), pods.size());

            SystemMetric.TimeAndMetricsForDeployment timeAndMetricsForDeployment = new SystemMetric.TimeAndMetricsForDeployment(deploymentBasicInfo.id, new SystemMetric.TimeAndMetrics(nowSeconds, systemMetricsByType));
            timeAndMetricsByDeployment.put(deploymentBasicInfo.id, timeAndMetricsForDeployment);
        }
        return timeAndMetricsByDeployment;
    }

    /**
     * Finds the names of pods whose deployment id matches the given one ignoring case, then keeps
     * only the metrics whose pod name is in that set. For example, pods a and b of deployment X
     * and pod c of Y, with metrics for a and c, give only a's metric for X; pods without metrics
     * and metrics without a listed pod are dropped.
     */
    @VisibleForTesting
    static List<KubernetesClusterService.ClusterPodTopMetrics> getPodMetricsForDeployment(String deploymentId, List<KubernetesClusterService.ClusterPod> pods, List<KubernetesClusterService.ClusterPodTopMetrics> podMetrics) {
        Set<String> podsForDeploymentNames = pods.stream()
            .filter(pod -> deploymentId.equalsIgnoreCase(pod.getDeploymentId()))
            .map(KubernetesClusterService.ClusterPod::getName)
            .collect(Collectors.toSet());

        return podMetrics.stream()
            .filter(podMetric -> podsForDeploymentNames.contains(podMetric.getName()))
            .collect(Collectors.toList());
    }

    /**
     * Absolute usage is the average per pod, while relative usage is the deployment total over
     * cluster capacity. For example, two pods at 100m and 300m CPU and 200MB and 400MB memory, on
     * a cluster of 4000m and 8000MB, give 200m and 300MB absolute, and 400/4000 = 0.1 CPU and
     * 600/8000 = 0.075 memory relative. The caller passes only non-empty lists, so the per-pod
     * division has a non-zero size.
     */
    @Nonnull
    @VisibleForTesting
    static Map<SystemMetric.Type, SystemMetric> buildSystemMetricsMap(List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsForDeployment, Integer clusterCpuCapacityMillis, Long clusterMemoryCapacityMB, int nNodes, int nPods) {
        // Sums are taken as int and long and then widened to double, so the divisions below are
        // floating point and keep fractions.
        double deploymentCpuMillisTotal = podMetricsForDeployment.stream().mapToInt(KubernetesClusterService.ClusterPodTopMetrics::getCpuMillis).sum();
        double deploymentMemoryMB = podMetricsForDeployment.stream().mapToLong(KubernetesClusterService.ClusterPodTopMetrics::getMemoryMB).sum();

        double deploymentCpuMillisAveragePerPod = deploymentCpuMillisTotal / podMetricsForDeployment.size();
        double deploymentMemoryMBAveragePerPod = deploymentMemoryMB / podMetricsForDeployment.size();

        double deploymentRelativeCpu = deploymentCpuMillisTotal / clusterCpuCapacityMillis;
        double deploymentRelativeMemory = deploymentMemoryMB / clusterMemoryCapacityMB;

        // Map.of gives an unmodifiable map, with exactly one entry for each of the eight metric
        // types.
        return Map.of(
            SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, new SystemMetric(SystemMetric.Type.CPU_USAGE_ABSOLUTE_IN_MILLICORES, deploymentCpuMillisAveragePerPod),
            SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, new SystemMetric(SystemMetric.Type.MEMORY_USAGE_ABSOLUTE_IN_MEGABYTES, deploymentMemoryMBAveragePerPod),
            SystemMetric.Type.CPU_USAGE_RELATIVE, new SystemMetric(SystemMetric.Type.CPU_USAGE_RELATIVE, deploymentRelativeCpu),
            SystemMetric.Type.MEMORY_USAGE_RELATIVE, new SystemMetric(SystemMetric.Type.MEMORY_USAGE_RELATIVE, deploymentRelativeMemory),
            SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES, new SystemMetric(SystemMetric.Type.CPU_CAPACITY_IN_MILLICORES, clusterCpuCapacityMillis.intValue()),
            SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES, new SystemMetric(SystemMetric.Type.MEMORY_CAPACITY_IN_MEGABYTES, clusterMemoryCapacityMB.longValue()),
            SystemMetric.Type.NODE_COUNT, new SystemMetric(SystemMetric.Type.NODE_COUNT, nNodes),
            SystemMetric.Type.POD_COUNT, new SystemMetric(SystemMetric.Type.POD_COUNT, nPods)
        );
    }

    @Nonnull
    private String getBuiltinAwareClusterId(AuthCtx authCtx) throws IOException, DKUSecurityException {
        ClusterSettings clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);
        return clusterSettings.getClusterId() != null ? clusterSettings.getClusterId() :"__builtin__";
    }

    /**
     * Gives the infra socket timeout in the form "<n>ms" for kubectl, or null when the configured
     * value is zero or negative.
     */
    private String getRequestTimeout() {
        int socketTimeout = DeployerUtils.getInfraSocketTimeout();
        if (socketTimeout > 0)
            return socketTimeout + "ms";
        return null;
    }

    /**
     * Holds only the parts of the kubectl get nodes JSON that the health check reads: each item's
     * status conditions with their type and status.
     */
    static class GetNodesOutput {
        List<Item> items;

        static class Item {
            Status status;
        }
        static class Status {
            List<Condition> conditions;
        }
        static class Condition {
            String type;
            boolean status;
        }
    }

    /**
     * Runs kubectl get nodes with JSON output in the prepared environment and counts the nodes
     * that isNodeHealthy accepts. Zero is a valid result and is reported as an error by
     * getStatus_NT.
     */
    private int numberOfHealthyNodes(AuthCtx authCtx, ContainerExecRuntimeConfig k8sConfig, Map<String, String> k8sBaseEnv) throws IOException, InterruptedException {
            List<String> args = Lists.newArrayList(KubernetesExecUtils.getKubeCtlCommand(authCtx, null, getRequestTimeout(), k8sConfig, false));
            args.add("get");
            args.add("nodes");
            args.add("-o");
            args.add("json");
            byte[] bytes = DKUtils.execAndGetOutput(args.toArray(new String[0]), k8sBaseEnv);
            GetNodesOutput nodesOutput = JSON.parse(bytes, GetNodesOutput.class);
            return nodesOutput.items.stream().map(n -> isNodeHealthy(n.status)).mapToInt(b -> b ? 1:0).sum();

    }

    /**
     * A node counts as healthy only through its first condition of type Ready; a node with no
     * Ready condition is unhealthy.
     */
    private boolean isNodeHealthy(GetNodesOutput.Status status) {
        for (GetNodesOutput.Condition condition: status.conditions) {
            if ("Ready".equals(condition.type)) {
                return condition.status;
            }
        }
        return false;
    }


    /**
     * Treats a zero exit code from kubectl get namespace as proof that the namespace exists; any
     * other code means false rather than an exception, since the output and errors are captured
     * instead of thrown.
     */
    private boolean doesNamespaceExist(AuthCtx authCtx, ContainerExecRuntimeConfig k8sConfig, Map<String, String> k8sBaseEnv) throws IOException, InterruptedException {
        List<String> args = Lists.newArrayList(KubernetesExecUtils.getKubeCtlCommand(authCtx, null, getRequestTimeout(), k8sConfig, false));
        args.add("get");
        args.add("namespace");
        args.add(k8sConfig.kubernetesNamespace);
        DKUtils.ExecutionResults res = DKUtils.execAndGetOutputAndErrors(args.toArray(new String[0]), k8sBaseEnv);
        return res.rv == 0;
    }

    /**
     * Copies the infra's Kubernetes, registry, push and image settings into a fresh config, then
     * merges the selected cluster's generic container overrides into it through
     * ContainerOverrideMask. All kubectl and docker calls in the status check use this merged
     * config.
     */
    private ContainerExecRuntimeConfig getContainerExecRuntimeConfig(AuthCtx authCtx) throws IOException, DKUSecurityException {
        ClusterSettings clusterSettings = new ClusterSelector().selectForAPIDeployer(authCtx, infra.id);
        ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig();
        inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
        inlineConfig.kubeCtlContext = infra.k8sContext;
        inlineConfig.kubeConfigPath = infra.k8sConfigPath;
        inlineConfig.kubernetesNamespace = infra.k8sNamespace;
        inlineConfig.prePushMode = infra.prePushMode;
        inlineConfig.prePushScript = infra.prePushScript;
        inlineConfig.baseImage = infra.baseImageTag;
        inlineConfig.repositoryURL = infra.getRegistryHost();
        inlineConfig.imagePullSecretName = infra.imagePullSecretName;
        inlineConfig.properties = infra.k8sProperties;
        // Takes this flag from the cluster settings rather than from the infra.
        inlineConfig.noImplicitK8sClusterAndNoDefaultClusterId=  clusterSettings.isNoImplicitK8sClusterAndNoDefaultClusterId();
        ContainerExecRuntimeConfig configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
        return ContainerOverrideMask.getOverriden(inlineConfig, configOverrides);
    }

    /**
     * Shared by all instances; the metrics path writes trace lines for each step and warnings when
     * it gives up early.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.deployer.infra.k8s.manager");
}
