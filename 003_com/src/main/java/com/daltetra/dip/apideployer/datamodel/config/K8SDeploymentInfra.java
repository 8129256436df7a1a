package com.daltetra.dip.apideployer.datamodel.config;

import com.daltetra.dip.cluster.ClusterPropertyList;
import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.containers.images.ImagePushConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.LoadBalancerExposition;
import com.daltetra.lambda.model.serverconfig.LambdaServerConfig;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings for deploying API services on Kubernetes. The default* fields hold service-level values
 * that a deployment may override.
 */
public class K8SDeploymentInfra extends AbstractAPIDeploymentInfra {

    // Target cluster
    public ClusterSelection cluster = new ClusterSelection();

    public String k8sContext;
    /**
     * When no namespace is given, deployments target the "default" namespace.
     */
    public String k8sNamespace = "default";
    public String k8sConfigPath;

    public List<SimpleKeyValue> k8sProperties = new ArrayList<>();



    public String baseImageTag;
    public ImagePushConfig.ImagePrepushHookMode prePushMode = ImagePushConfig.ImagePrepushHookMode.NONE;
    public String prePushScript;

    public String registryHost;

    public String imagePullSecretName;

    public String imagesNamePrefix = "daltetra-mad";

    /* We allow for service level default and per-deployment override */
    public static class K8SContainerLimits {
        // in MB - how much k8s will allocate, integer only
        public int memRequestMB = -1;
        // in MB - how much it can use, integer only
        public int memLimitMB = -1;
        // in cpu - 1.0 is a full core, double
        public double cpuRequest = -1;
        // in cpu - 1.0 is a full core, double
        public double cpuLimit = -1;

        public String nodeSelector;
        public String tolerations;
        public String affinity;

        public ClusterPropertyList customLimits  = new ClusterPropertyList();
        public ClusterPropertyList customRequests = new ClusterPropertyList();

        public K8SContainerLimits(){}

        /**
         * Strings and primitives are copied as they are. Only the two property lists go through
         * deepCopy, so the copy does not share them with the source. A source with a null
         * customLimits or customRequests throws here.
         */
        public K8SContainerLimits(K8SContainerLimits k8SContainerLimits){
            this.memRequestMB = k8SContainerLimits.memRequestMB;
            this.memLimitMB = k8SContainerLimits.memLimitMB;
            this.cpuRequest = k8SContainerLimits.cpuRequest;
            this.cpuLimit = k8SContainerLimits.cpuLimit;
            this.nodeSelector = k8SContainerLimits.nodeSelector;
            this.tolerations = k8SContainerLimits.tolerations ;
            this.affinity = k8SContainerLimits.affinity ;
            this.customLimits = k8SContainerLimits.customLimits.deepCopy();
            this.customRequests = k8SContainerLimits.customRequests.deepCopy();
        }

        public K8SContainerLimits deepCopy() {
            return new K8SContainerLimits(this);
        }

        /**
         * A value counts only when it is strictly positive, so both the -1 default and 0 mean "no
         * request". For example, cpuRequest 0.5 with memRequestMB -1 returns true.
         */
        public boolean hasRequests() {
            return cpuRequest > 0 || memRequestMB > 0 || customRequests.size() > 0;
        }

        /**
         * Same rule as hasRequests. Zero or negative values, and an empty customLimits, mean no
         * limit is set.
         */
        public boolean hasLimits() {
            return cpuLimit > 0 || memLimitMB > 0 || customLimits.size() > 0;
        }
    }

    public K8SContainerLimits defaultContainerLimits = new K8SContainerLimits();

    public static class K8SAPINodeServerSizing {
        // If specified (per the memory format), we'll use this as XMX
        public String apimainXmx = "1g";

        // We can specify either g1 or "old" which we will translate
        // * g1 - "-XX:+UseG1GC"
        // * old - nothing
        // or specify custom formatting
        public String apimainGC = "g1";

        // Any additional JVM options
        public String apimainAdditionalOpts;
    }

    public K8SAPINodeServerSizing defaultApiNodeServerSizing = new K8SAPINodeServerSizing();

    public static class K8SAPINodeLogging extends AbstractAPIDeploymentInfra.APINodeLogging {
        public LambdaServerConfig.AuditLog auditLog = new LambdaServerConfig.AuditLog();
        public boolean redirectToPod = false;
        public String log4jConfiguration;
    }

    public K8SAPINodeLogging defaultApiNodeLogging = new K8SAPINodeLogging();

    public static class K8SAutoscalerMetric {
        public String type; // supported values: Resource, Pods, Object. not supported: External
        public String name;
        /**
         * If this is a utilization metric or a raw value
         */
        public boolean utilization;
        /**
         * Value to reach. Either as % for utilization, or as value as provided, e.g. "10k", "200m" is supported.
         */
        public String value;
    }

    public static class K8SDeploymentScaling {
        /**
         * Starts with 3 replicas and allows up to 600 seconds for a rollout to make progress.
         */
        public int initialReplicas = 3;
        public int progressDeadlineSeconds = 600;

        public boolean hpa = false;
        public int hpaTargetCPUPercent = 0;

        /**
         * Custom metric to drive horizontal scaling
         */
        public List<K8SAutoscalerMetric> hpaMetrics = new ArrayList<>();

        // Raw yaml definition of additional metrics for the autoscaler
        public String hpaExtraMetrics;

        /**
         * Both default to 0 because nothing initialises them.
         */
        public int hpaMinPods;
        public int hpaMaxPods;

        public List<SimpleKeyValue> hpaAnnotations = new ArrayList<>();
    }

    public K8SDeploymentScaling defaultDeploymentScaling = new K8SDeploymentScaling();

    public static class K8SYamlModifier {
        public String runnableType;
        public JsonObject config = new JsonObject();

        /**
         * Gson's add stores the config object itself, not a copy. Changes made through the
         * returned object therefore also change this modifier's config.
         */
        public JsonObject getSensitiveSettings() {
            JsonObject ret = new JsonObject();
            ret.addProperty("runnableType", runnableType);
            ret.add("config", config);
            return ret;
        }
    }

    public K8SYamlModifier defaultDeploymentModifier = new K8SYamlModifier();

    public static class K8SGraphiteConfig {
        public String graphiteCarbonServerURL;
        public String graphiteCarbonCommonPrefix;
        public int graphiteCarbonIntervalMinutes = 2;
    }

    public K8SGraphiteConfig graphiteConfig = new K8SGraphiteConfig();

    public LambdaServerConfig.APINodeCodeEnvsSettings codeEnvsSettings = new LambdaServerConfig.APINodeCodeEnvsSettings();

    /**
     * Builds a load-balancer exposition with default params. If creating the params class throws,
     * the exception is ignored and params stays unset.
     */
    public static Exposition makeDefaultExposition() {
        Exposition ret = new Exposition().withType(LoadBalancerExposition.META.getType());
        try {
            ret.params = (ExpositionParams) LoadBalancerExposition.META.getParamsClass().newInstance();
        } catch (Exception e) {
        }
        return ret;
    }
    /**
     * The initialiser runs once per instance, so each infra gets its own Exposition object.
     */
    public Exposition defaultServiceExposition = makeDefaultExposition();

    public Map<String, DSSConnection> remappedConnections = new HashMap<>();

    public DSSConnection bundledConnection;

    @Override
    public APINodeLogging getNodeLogging() {
        // Only the infra-level default logging exists here, so that is what is returned.
        return defaultApiNodeLogging;
    }

    /**
     * Being private, this constructor can only be reached from inside this class or through
     * reflection, such as JSON deserialisation.
     */
    private K8SDeploymentInfra() {
    }

    public K8SDeploymentInfra(String id, String stage, String userIdentifier, GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
    }
}
