/*
 * Builds a snapshot of the pods of one Kubernetes cluster, with what each pod requests, its limits
 * and what it currently uses. The constructor resolves the cluster and derives the kubectl
 * configuration and environment once. getUsageStatus then runs two kubectl commands across all
 * namespaces: a JSON pod listing that builds a map keyed by namespace and name, filtered by the
 * configured namespace pattern, and a top listing whose CPU and memory figures are merged into the
 * pods already in that map.
 */
package com.daltetra.dip.resourceusage.k8s;

import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.cluster.ContainerOverrideMask;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfigOverride;
import com.daltetra.dip.containers.exec.KubernetesClusterService;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.kubernetes.CpuQuantity;
import com.daltetra.dip.containers.exec.kubernetes.MemoryQuantity;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Gathers current usage (requested and used resources) of the kubernetes cluster to which a DSS is connected
 *
 */
public class KubernetesClusterUsageGatherer {
    
    /**
     * Either the explicitly selected cluster id or DKU_INSTANCE_DEFAULT when the global selection
     * is used; it only labels the result and the logs.
     */
    private final String clusterId;
    private final ContainerExecRuntimeConfig k8sConfig;
    private final Map<String,String> k8sBaseEnv;
    private final GeneralSettingsDAO.ComputeResourceUsageReportingSettings settings;
    
    public KubernetesClusterUsageGatherer(AuthCtx authCtx, ClusterSelection selection, GeneralSettingsDAO.ComputeResourceUsageReportingSettings settings) throws IOException, DKUSecurityException {
        this.settings = settings;
        // select the kubernetes cluster using the cluster selection
        ClusterSettings clusterSettings;
        // An explicit cluster is selected by its id; any other mode falls back to the global
        // selection for the given authCtx, which is the only use of authCtx.
        if (selection.clusterMode == ClusterSelection.ClusterMode.EXPLICIT_CLUSTER) {
            clusterSettings = new ClusterSelector().selectForCluster(DSSAuthCtx.fakeAdminForTests("n/a"), "__builtin__", selection.clusterId);
            clusterId = selection.clusterId;
        } else {
            clusterSettings = new ClusterSelector().selectGlobal(authCtx);
            clusterId = "DKU_INSTANCE_DEFAULT";
        }
        

        // we inject "off the cuff" a k8srtc "no implicit", to override what may come from the cluster selection
        ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
        // The inline config only sets the Kubernetes type and the no-implicit-cluster flag from
        // the cluster settings; the cluster's generic execution overrides are then applied on top
        // of it.
        inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
        inlineConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = clusterSettings.isNoImplicitK8sClusterAndNoDefaultClusterId();
        ContainerExecRuntimeConfigOverride configOverrides = clusterSettings.getContainerSettings().executionConfigsGenericOverrides;
        k8sConfig = ContainerOverrideMask.getOverridden(inlineConfig, configOverrides);
        // Namespace is cleared from the merged config; every kubectl call here uses
        // --all-namespaces.
        k8sConfig.kubernetesRuntimeConfig.kubernetesNamespace = null;
        // Environment computed once and added to each kubectl process started by this instance.
        k8sBaseEnv = KubernetesExecUtils.getKubeCtlEnv(k8sConfig);
    }
    
    /**
     * Fetches the status of the pods of the cluster, with their requested and currently used resources
     */
    public KubernetesClusterUsageStatus getUsageStatus() throws Exception {
        logger.info("Fetching cluster info for " + clusterId);
        
        KubernetesClusterUsageStatus ret = new KubernetesClusterUsageStatus();
        ret.clusterId = clusterId;

        // A failure of either kubectl call propagates, so no partial status is returned.
        ret.podsStatus = getPodsStatus();
        
        logger.info("Done fetching cluster info for " + clusterId + ", gathered info about " + ret.podsStatus.pods.size() + " pods");

        return ret;
    }

    /**
     * Get a list of the pods of the cluster: min metadata, requested resources
     */
    private KubernetesClusterUsageStatus.KubernetesClusterPodsStatus getPodsStatus() throws Exception {
        // Listing must run before enrichment: top figures are only applied to pods already in the
        // map, so pods outside the namespace pattern get none.
        Map<String, KubernetesClusterUsageStatus.PodDescription> pods = listAllPods();
        
        enrichWithTop(pods);
        
        KubernetesClusterUsageStatus.KubernetesClusterPodsStatus ret = new KubernetesClusterUsageStatus.KubernetesClusterPodsStatus();
        ret.pods.addAll(pods.values());

        return ret;
    }

    private void enrichWithTop(Map<String, KubernetesClusterUsageStatus.PodDescription> pods) throws Exception {
        // Runs kubectl top pods over all namespaces without a header row.
        ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommandNoNamespace(DSSAuthCtx.fakeAdminForTests("n/a"), k8sConfig, "top", "pods", "--all-namespaces", "--no-headers"));
        pb.environment().putAll(k8sBaseEnv);
        Process process = pb.start();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ExecOutputConsumer pollServiceEoc = new DKUtils.ExecOutputConsumer().withOutputConsumer(outputCollector);
        // Output is consumed while the process runs and waited for afterwards, so a large output
        // cannot fill the pipe and block kubectl.
        pollServiceEoc.start(process.getInputStream(), process.getErrorStream(),null);
        
        int rv = process.waitFor();
        // A nonzero exit code fails the whole gathering before any output is parsed.
        if (rv != 0) {
            throw new Exception("Unable to get pods, retcode " + rv);
        }    
        pollServiceEoc.finish();
        String result = new String(outputCollector.getCollected(), StandardCharsets.UTF_8);
        
        List<KubernetesClusterService.ClusterPodTopMetrics> podMetricsList = KubernetesClusterService.parsePodsMetrics(result, true);
        podMetricsList.forEach(podMetrics -> {
            // Metrics are matched by the same key as the listing; for example pod web-1 in
            // namespace prod is looked up as prod$$$web-1.
            String podKey = podKey(podMetrics.getNamespace(), podMetrics.getName());
            KubernetesClusterUsageStatus.PodDescription podDescription = pods.get(podKey);
            if (podDescription == null) {
                logger.trace(() -> "Pod " + podKey + " not found in list - probably belongs to excluded namespace");
                return;
            }
            // Overwrites current CPU in millicores and memory in MB on the existing description;
            // pods absent from the top output keep these fields as they were.
            podDescription.cpuCurrentMillis = podMetrics.getCpuMillis();
            podDescription.memoryMB = podMetrics.getMemoryMB();
            logger.trace(() -> "Enriched pod info pod " + JSON.log(podDescription));
        });
    }

    /**
     * Joins namespace and name into one map key with $$$ between them, so namespace ns and name a
     * give ns$$$a; pods in different namespaces may share a name, so both parts are needed.
     */
    private static String podKey(String namespace, String name) {
        return namespace + "$$$" + name;
    }

    /**
     * Lists every pod of the cluster as JSON and builds one description per pod whose namespace
     * matches the configured pattern, holding requests, limits, phase, host IP, labels and
     * annotations.
     */
    private Map<String, KubernetesClusterUsageStatus.PodDescription> listAllPods() throws Exception {

        ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommandNoNamespace(DSSAuthCtx.fakeAdminForTests("n/a"), k8sConfig, 
                "get", "pods", "--all-namespaces", "-o", "json"));
        pb.environment().putAll(k8sBaseEnv);
        Process process = pb.start();
        DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
        DKUtils.ExecOutputConsumer pollServiceEoc = new DKUtils.ExecOutputConsumer().withOutputConsumer(outputCollector);
        pollServiceEoc.start(process.getInputStream(), process.getErrorStream(), null);
        
        int rv = process.waitFor();
        if (rv != 0) {
            throw new Exception("Unable to get pods, retcode " + rv);
        }            
        pollServiceEoc.finish();
        
        JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
        JsonArray items = JsonUtils.getOrEmptyArr(obj, "items");
        Map<String, KubernetesClusterUsageStatus.PodDescription> ret = new HashMap<>();
        for (JsonElement item : items) {
            JsonObject podObj = (JsonObject) item;
            KubernetesClusterUsageStatus.PodDescription pd = new KubernetesClusterUsageStatus.PodDescription();

            pd.name = JsonUtils.getOrNullStr(podObj, "metadata", "name");
            pd.namespace = JsonUtils.getOrNullStr(podObj, "metadata", "namespace");
            
            // Pods without a name or namespace are logged and skipped, since they cannot be keyed
            // or filtered.
            if (pd.name == null || pd.namespace == null) {
                logger.warn("Failed to parse a pod from " + item);
                continue;
            }
            // matches requires the whole namespace to fit the pattern: a pattern dku-.* accepts
            // dku-jobs but not team-dku-jobs.
            Pattern p = Pattern.compile(this.settings.namespacePattern);
            if (!p.matcher(pd.namespace).matches()) {
                logger.trace(() -> "Pod does not belong to matching namespace, not adding): " + JSON.log(pd));
                continue;
            }

            // Requests and limits are read from the first container only, so other containers of a
            // multi-container pod are not counted; a missing value leaves its field untouched.
            String cpuReq = JsonUtils.getOrNullStr(podObj, "spec", "containers", 0, "resources", "requests", "cpu");
            if (cpuReq != null) {
                pd.cpuRequestMillis = new CpuQuantity(cpuReq).getAsMilli();
            }

            String cpuLimit= JsonUtils.getOrNullStr(podObj, "spec", "containers", 0, "resources", "limits", "cpu");
            if (cpuLimit != null) {
                pd.cpuLimitMillis= new CpuQuantity(cpuLimit).getAsMilli();
            }
            
            String memoryReq = JsonUtils.getOrNullStr(podObj, "spec", "containers", 0, "resources", "requests", "memory");
            if (memoryReq != null) {
                // The MB value from MemoryQuantity is narrowed to int.
                pd.memoryRequestMB = (int) new MemoryQuantity(memoryReq).getAsMb();
            }

            String memoryLimit= JsonUtils.getOrNullStr(podObj, "spec", "containers", 0, "resources", "limits", "memory");
            if (memoryLimit != null) {
                pd.memoryLimitMB= (int) new MemoryQuantity(memoryLimit).getAsMb();
            }            

            pd.phase= JsonUtils.getOrNullStr(podObj, "status", "phase");
            
            pd.hostIP = JsonUtils.getOrNullStr(podObj, "status", "hostIP");
            
            JsonObject labels = JsonUtils.getOrEmptyObj(podObj, "metadata", "labels");
            if (labels != null) {
                pd.labels = JsonUtils.toStrMap(labels);
            }
            JsonObject annotations = JsonUtils.getOrEmptyObj(podObj, "metadata", "annotations");
            if (annotations != null) {
                pd.annotations = JsonUtils.toStrMap(annotations);
            }
            
            // Same key as podKey in enrichWithTop; a second pod with the same namespace and name
            // would replace the first.
            ret.put(podKey(pd.namespace, pd.name), pd);
        }
        
        return ret;
    }
    

    private static DKULogger logger = DKULogger.getLogger("dku.resourceusage.k8s");
}
