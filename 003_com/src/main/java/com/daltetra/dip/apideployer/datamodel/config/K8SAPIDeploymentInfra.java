/*
 * Describes a Kubernetes infrastructure for API deployments: which cluster and namespace to use,
 * extra environment variables, labels and annotations, and defaults for exposition, container
 * resources, API node JVM sizing, scaling and a YAML modifier. The public constructor picks
 * activity monitoring settings from the nodes directory state, read once through a Spring bean.
 * getInfraManager hands this object to a new ApiNodeK8SInfraManager. The nested classes are plain
 * holders used as the default* fields.
 */
package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.apideployer.infra.ApiNodeK8SInfraManager;
import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.LoadBalancerExposition;
import com.daltetra.dip.resourceusage.k8s.IK8SContainerLimits;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class K8SAPIDeploymentInfra extends AbstractAPIDockerDeploymentInfra {
    
    public ClusterSelection cluster = new ClusterSelection();
    public String k8sContext;
    public String k8sNamespace="default";
    public String k8sConfigPath;
    public List<SimpleKeyValue> k8sProperties = new ArrayList<>();
    
    /**
     * Each list of extra key/value entries is paired with a boolean flag; all three flags default
     * to false.
     */
    public List<SimpleKeyValue> additionalEnvVars = new ArrayList<>();
    public boolean allowAdditionalEnvVarsInDeployments;

    public List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    public boolean allowAdditionalLabelsInDeployments;

    public List<SimpleKeyValue> additionalAnnotations = new ArrayList<>();
    public boolean allowAdditionalAnnotationsInDeployments;

    /**
     * Skips the superclass setup and leaves activityMonitoringSettings unset by this class.
     */
    private K8SAPIDeploymentInfra() {}

    public K8SAPIDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy){
        super(id, stage, userIdentifier, governCheckPolicy);
        // Activity monitoring is pushed automatically only when the nodes directory is enabled
        NodesDirectory nd = SpringUtils.getBean(NodesDirectoryService.class).getNodesDirectoryUnsafe_AutoTXN();
        // Read once here, so a later change to the nodes directory does not update an existing
        // infra.
        if (nd.enabled) {
            activityMonitoringSettings = new ActivityMonitoringSettings.PushAuto();
        } else {
            activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
        }
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.K8S;
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        return new ApiNodeK8SInfraManager(this);
    }

    /**
     * The params object is created reflectively from the load balancer metadata; any exception is
     * swallowed, and then params is not set by this method.
     */
    public static Exposition makeDefaultExposition() {
        Exposition ret = new Exposition().withType(LoadBalancerExposition.META.getType());
        try {
            ret.params = (ExpositionParams) LoadBalancerExposition.META.getParamsClass().newInstance();
        } catch (Exception ignored) {}
        return ret;
    }

    /**
     * Initialized per instance, so infras never share one Exposition object.
     */
    public Exposition defaultServiceExposition = makeDefaultExposition();

    /**
     * Numeric fields use -1 for unset; hasRequests and hasLimits test for values above zero, so 0
     * is also treated as unset.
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

        /**
         * Deep copy constructor
         */
        public K8SContainerLimits(K8SContainerLimits k8SContainerLimits) {
            this.memRequestMB = k8SContainerLimits.memRequestMB;
            this.memLimitMB = k8SContainerLimits.memLimitMB;
            this.cpuRequest = k8SContainerLimits.cpuRequest;
            this.cpuLimit = k8SContainerLimits.cpuLimit;
            this.nodeSelector = k8SContainerLimits.nodeSelector;
            this.tolerations = k8SContainerLimits.tolerations;
            this.affinity = k8SContainerLimits.affinity;
            // Only the two property lists need deepCopy; the other fields are primitives or
            // immutable Strings.
            this.customLimits = k8SContainerLimits.customLimits.deepCopy();
            this.customRequests = k8SContainerLimits.customRequests.deepCopy();
        }

        public K8SContainerLimits deepCopy() {
            return new K8SContainerLimits(this);
        }

        public boolean hasRequests() {
            // For example cpuRequest -1, memRequestMB 512 and empty customRequests gives true
            // through the memory term.
            return cpuRequest > 0 || memRequestMB > 0 || !customRequests.isEmpty();
        }

        public boolean hasLimits() {
            // True if any limit is positive or any custom limit exists; with every default value
            // it is false.
            return cpuLimit > 0 || memLimitMB > 0 || !customLimits.isEmpty();
        }

        public int getMemRequestMB() {
            return memRequestMB;
        }

        public int getMemLimitMB() {
            return memLimitMB;
        }

        public double getCpuRequest() {
            return cpuRequest;
        }

        public double getCpuLimit() {
            return cpuLimit;
        }
    }
    public K8SContainerLimits defaultContainerLimits = new K8SContainerLimits();

    public static class K8SAPINodeServerSizing {
        /**
         * Default JVM heap and GC strings for the API node server; apimainAdditionalOpts is null
         * unless set.
         */
        public String apimainXmx = "1g";
        public String apimainGC = "g1";
        public String apimainAdditionalOpts;
    }
    public K8SAPINodeServerSizing defaultApiNodeServerSizing = new K8SAPINodeServerSizing();

    public static class K8SAutoscalerMetric {
        public String type;
        public String name;
        public boolean utilization;
        public String value;
    }

    public static class K8SDeploymentScaling {
        /**
         * Starts with three replicas; autoscaling is off, and its target and pod bounds are 0
         * until set.
         */
        public int initialReplicas = 3;
        public int progressDeadlineSeconds = 600; // 10 min
        public boolean hpa;
        public int hpaTargetCPUPercent;

        public List<K8SAutoscalerMetric> hpaMetrics = new ArrayList<>();
        public String hpaExtraMetrics;
        public int hpaMinPods;
        public int hpaMaxPods;
        public List<SimpleKeyValue> hpaAnnotations = new ArrayList<>();
    }

    public K8SDeploymentScaling defaultDeploymentScaling = new K8SDeploymentScaling();

    
    public static class K8SYamlModifier {

        public String runnableType;
        public JsonObject config = new JsonObject();

        /**
         * Gson's add stores the element itself, so the returned object shares config with this
         * modifier and changes through either are visible in both.
         */
        public JsonObject getSensitiveSettings() {
            JsonObject ret = new JsonObject();
            ret.addProperty("runnableType", runnableType);
            ret.add("config", config);
            return ret;
        }
    }

    public K8SYamlModifier defaultDeploymentModifier = new K8SYamlModifier();

    /**
     * Defaults to true, unlike the boolean allow flags, which default to false.
     */
    public boolean enableOpenshiftCompatibility = true;
}
