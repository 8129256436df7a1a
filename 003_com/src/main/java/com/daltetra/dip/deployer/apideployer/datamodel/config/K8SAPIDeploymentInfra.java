package com.daltetra.dip.deployer.apideployer.datamodel.config;

import com.daltetra.dip.cluster.ClusterSelection;
import com.daltetra.dip.cluster.ClusterSettings;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.images.DKUInClusterBuilderConfig;
import com.daltetra.dip.containers.images.K8SAPIDeployerImageBuildConfig;
import com.daltetra.dip.containers.images.builders.ImageBuilderUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeInfraManager;
import com.daltetra.dip.deployer.apideployer.infra.ApiNodeK8SInfraManager;
import com.daltetra.dip.deployer.common.datamodel.config.AbstractDeploymentInfra;
import com.daltetra.dip.directory.NodesDirectory;
import com.daltetra.dip.directory.NodesDirectoryService;
import com.daltetra.dip.exposition.ClusterIPExposition;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionParams;
import com.daltetra.dip.exposition.GatewayAPIExposition;
import com.daltetra.dip.exposition.LoadBalancerExposition;
import com.daltetra.dip.exposition.NginxIngressExposition;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.lambda.model.serverconfig.ActivityMonitoringSettings;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class K8SAPIDeploymentInfra extends AbstractAPIDockerDeploymentInfra<K8SAPIDeployerImageBuildConfig> {
    public ClusterSelection cluster = new ClusterSelection();
    public String k8sContext;
    private String k8sNamespace;
    public String k8sConfigPath;
    public List<SimpleKeyValue> k8sProperties = new ArrayList<>();
    public List<SimpleKeyValue> additionalEnvVars = new ArrayList<>();
    public boolean useSecretToDefineEnvVars;
    public boolean allowAdditionalEnvVarsInDeployments;
    public List<SimpleKeyValue> additionalLabels = new ArrayList<>();
    public boolean allowAdditionalLabelsInDeployments;
    public List<SimpleKeyValue> additionalAnnotations = new ArrayList<>();
    public boolean allowAdditionalAnnotationsInDeployments;

    public String serviceAccountName;
    public boolean allowOverridingServiceAccountNameInDeployments;

    public boolean checkNamespaceExistence = true;

    /**
     * Unlike the public constructor, this one does not set activityMonitoringSettings.
     */
    private K8SAPIDeploymentInfra() {
        super();
        this.imageBuildConfig = new K8SAPIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType.DOCKER);
    }

    /**
     * Needs a running Spring context to look up the nodes directory. Activity monitoring is
     * push-auto when the directory is enabled and disabled otherwise.
     */
    public K8SAPIDeploymentInfra(String id, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) {
        super(id, stage, userIdentifier, governCheckPolicy);
        this.imageBuildConfig = new K8SAPIDeployerImageBuildConfig(ImageBuilderUtils.ImageBuilderType.DOCKER);

        NodesDirectoryService nds = SpringUtils.getBean(NodesDirectoryService.class);
        NodesDirectory nd = nds.getNodesDirectoryUnsafe_AutoTXN();
        if (nd.enabled) {
            activityMonitoringSettings = new ActivityMonitoringSettings.PushAuto();
        } else {
            activityMonitoringSettings = new ActivityMonitoringSettings.Disabled();
        }
    }

    /**
     * Overrides four field defaults. Two of them are flipped from their initial value:
     * enableOpenshiftCompatibility and checkNamespaceExistence, both of which start as true.
     */
    public static @NonNull K8SAPIDeploymentInfra buildDefault_NT(String infraId, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy) {
        K8SAPIDeploymentInfra k8sInfra = new K8SAPIDeploymentInfra(infraId, stage, userIdentifier, governCheckPolicy);
        k8sInfra.imageBuildConfig.buildIntermediateImageWithCodeEnvs = true;
        k8sInfra.enableOpenshiftCompatibility = false;
        k8sInfra.useSecretToDefineEnvVars = true;
        k8sInfra.checkNamespaceExistence = false;
        return k8sInfra;
    }

    /**
     * Order matters here. setPullRegistryHost runs while imageBuilderType is still the DOCKER
     * value set by the constructor, so the OpenShift guard in setPullRegistryHost never skips it
     * on this path, even when the cloud builder type set below is OPENSHIFT.
     */
    public static @NonNull K8SAPIDeploymentInfra buildDefaultForCloud_NT(String infraId, String stage, String userIdentifier, AbstractDeploymentInfra.GovernCheckPolicy governCheckPolicy, GeneralSettingsDAO.@NonNull DaltetraCloudK8SApiDeploymentSettings cloudSettings) {
        K8SAPIDeploymentInfra k8sInfra = buildDefault_NT(infraId, stage, userIdentifier, governCheckPolicy);
        k8sInfra.cluster.clusterMode = cloudSettings.clusterMode;

        k8sInfra.setPullRegistryHost(cloudSettings.k8sPullRegistryHost);
        k8sInfra.setK8sNamespace(cloudSettings.k8sNamespace);

        k8sInfra.imageBuildConfig.imagesNamePrefix = cloudSettings.imagesNamePrefix;
        k8sInfra.imageBuildConfig.baseImage = cloudSettings.baseImageTag;

        // some special handling for registry host here as it depends on the builder type
        GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudBuilderSettings builderSettings = Objects.requireNonNullElse(cloudSettings.k8sBuilderSettings, new GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudBuilderSettings());
        k8sInfra.imageBuildConfig.imageBuilderType = Objects.requireNonNullElse(builderSettings.imageBuilderType, ImageBuilderUtils.ImageBuilderType.DOCKER);
        k8sInfra.imageBuildConfig.dkuInClusterBuilderConfig = Objects.requireNonNullElse(builderSettings.dkuInClusterBuilderConfig,
                new DKUInClusterBuilderConfig()).deepCopy();
        // For every builder other than DKU_IN_CLUSTER, the registry host is always set. For
        // DKU_IN_CLUSTER, it is set only when pushConfigs is empty.
        if (k8sInfra.imageBuildConfig.imageBuilderType != ImageBuilderUtils.ImageBuilderType.DKU_IN_CLUSTER || k8sInfra.imageBuildConfig.dkuInClusterBuilderConfig.pushConfigs.isEmpty()) {
        //if there is no push-config in cloud settings, we should have a fallback for the push registry for local DiB.
            k8sInfra.setRegistryHost(cloudSettings.k8sRegistryHost);
        }

        // In the cloud case, we want to transmit the kubernetes version so it can be forwarded to runnables.
        List<SimpleKeyValue> k8sProperties = new ArrayList<>(ListUtils.emptyIfNull(cloudSettings.k8sProperties));
        k8sProperties.add(new SimpleKeyValue("kubernetes.version", cloudSettings.k8sVersion));
        k8sInfra.k8sProperties = k8sProperties;

        // These three assignments share the cloud settings objects by reference, so a later change
        // through either side is visible in both.
        k8sInfra.defaultApiNodeServerSizing = cloudSettings.serverSizing;
        k8sInfra.defaultDeploymentScaling = cloudSettings.deploymentScaling;
        k8sInfra.defaultContainerLimits = cloudSettings.containerLimits;

        k8sInfra.defaultServiceExposition = makeDefaultCloudExposition(cloudSettings.expositionSettings);

        // Make sure to convert from DaltetraCloudK8SApiDeploymentSettings model (which is an implementation detail of the cloud service)
        // to a "normal" model (defined in lambda-model) that the deployer understand.
        k8sInfra.activityMonitoringSettings = makeDefaultCloudActivityMonitoringSettings(cloudSettings.activityMonitoringSettings);
        return k8sInfra;
    }

    @Override
    public InfraType getInfraType() {
        return InfraType.K8S;
    }

    @Override
    public void setPullRegistryHost(String registryHost) {
        // Leaving the pull registry host unchanged keeps whatever value it already had.
        if (this.imageBuildConfig.imageBuilderType == ImageBuilderUtils.ImageBuilderType.OPENSHIFT) {
            return; // with openshift builder, we are using a builder config map, pull registry host should stay blank
        }
        super.setPullRegistryHost(registryHost);
    }

    @Override
    public ApiNodeInfraManager getInfraManager(DKULogger logger) {
        return new ApiNodeK8SInfraManager(this);
    }

    public String getK8sNamespace() {
        // The raw field may be null or blank, and both read as "default". All reads go through
        // this getter, since the field is private.
        return StringUtils.defaultIfBlank(k8sNamespace, "default");
    }

    public void setK8sNamespace(String value) {
        this.k8sNamespace = value;
    }

    /**
     * The runtime config is built with an empty name. The properties list is shared by reference
     * with this infra, not copied.
     */
    public ContainerExecRuntimeConfig getRawContainerExecRuntimeConfig(ClusterSettings settings) {
        ContainerExecRuntimeConfig inlineConfig = new ContainerExecRuntimeConfig("");
        inlineConfig.type = ContainerExecRuntimeConfig.Container.KUBERNETES;
        inlineConfig.kubernetesRuntimeConfig.kubeCtlContext = k8sContext;
        inlineConfig.kubernetesRuntimeConfig.kubeConfigPath = k8sConfigPath;
        inlineConfig.kubernetesRuntimeConfig.kubernetesNamespace = getK8sNamespace();
        inlineConfig.kubernetesRuntimeConfig.imagePullSecretName = imagePullSecretName;
        inlineConfig.kubernetesRuntimeConfig.pullRepositoryURL = getPullRegistryHost();
        inlineConfig.properties = k8sProperties;
        inlineConfig.kubernetesRuntimeConfig.noImplicitK8sClusterAndNoDefaultClusterId = settings.isNoImplicitK8sClusterAndNoDefaultClusterId();
        return inlineConfig;
    }

    public static Exposition makeDefaultExposition() {
        return new Exposition()
                .withType(LoadBalancerExposition.META.getType())
                .withParams(instantiateParams(LoadBalancerExposition.META.getParamsClass()));
    }

    /**
     * A null argument throws. When the cloud settings carry an exposition, that same object is
     * returned. For the Gateway API type, defaults are first applied to the params obtained from
     * getParamsAs.
     */
    public static Exposition makeDefaultCloudExposition(GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudExpositionSettings cloudSettings) {
        if (cloudSettings == null) {
            throw new IllegalArgumentException("cloudSettings must not be null");
        }
        if (cloudSettings.exposition != null) {
            // Initialize defaults of Gateway API exposition params
            if (GatewayAPIExposition.META.getType().equals(cloudSettings.exposition.type)) {
                GatewayAPIExposition.GatewayAPIExpositionParams params = cloudSettings.exposition.getParamsAs(GatewayAPIExposition.GatewayAPIExpositionParams.class);
                initializeDefaults(params);
            }
            // Return directly the exposition provided by the cloud settings.
            return cloudSettings.exposition;
        }


        // Fallback to hard-coded stuff depending on whether the exposition is public
        if (cloudSettings.isPublic) {
            return makeDefaultNginxIngressCloudExposition(cloudSettings);
        } else {
            return makeDefaultClusterIPCloudExposition(cloudSettings);
        }
    }
    /**
     * A port of 0 counts as unset. Protocol is defaulted before port because the port depends on
     * it. For example, with protocol null and port 0 the result is HTTP on port 80, while HTTPS
     * with port 0 gives 443.
     */
    private static void initializeDefaults(GatewayAPIExposition.GatewayAPIExpositionParams params) {
        if (params.protocolForDSS == null) {
            params.protocolForDSS = GatewayAPIExposition.ListenerProtocol.HTTP;
        }
        if (params.port == 0) {
            params.port = params.protocolForDSS == GatewayAPIExposition.ListenerProtocol.HTTP ? 80 : 443;
        }
        if (params.listeners == null) { params.listeners = new ArrayList<>(); }
        // Add a default listener when creating a new gateway without listeners
        if (params.gatewayMode == GatewayAPIExposition.GatewayMode.CREATE_NEW && params.listeners.isEmpty()) {
            params.listeners.add(new GatewayAPIExposition.GatewayListener());
        }
        // Initialize default values for non-custom listeners
        for (GatewayAPIExposition.GatewayListener listener : params.listeners) {
            // Custom listeners are left exactly as given.
            if (listener.custom) continue;
            if (listener.port == 0) listener.port = -1; // We want to substitute the port from the protocol (80/443)
            if (listener.protocol == null) listener.protocol = GatewayAPIExposition.ListenerProtocol.HTTP;
            if (listener.tlsMode == null) listener.tlsMode = GatewayAPIExposition.ListenerTLSMode.TERMINATE;
        }
    }

    private static Exposition makeDefaultNginxIngressCloudExposition(GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudExpositionSettings cloudSettings) {
        NginxIngressExposition.NginxIngressExpositionParams params = (NginxIngressExposition.NginxIngressExpositionParams) instantiateParams(NginxIngressExposition.META.getParamsClass());
        params.scheme = cloudSettings.httpScheme;
        params.rewriteToRoot = cloudSettings.rewriteToRoot;
        // Copied so the params never share the cloud settings list. A null list becomes empty.
        params.extraHosts = new ArrayList<>(ListUtils.emptyIfNull(cloudSettings.additionalHosts));
        params.forcedUrl = cloudSettings.publicUrl;
        params.useClusterIPService = cloudSettings.useClusterIPService;
        params.port = cloudSettings.port;

        // Same copy-and-null handling as extraHosts.
        params.ingressAnnotations = new ArrayList<>(ListUtils.emptyIfNull(cloudSettings.ingressAnnotations));
        return new Exposition().withType(NginxIngressExposition.META.getType()).withParams(params);
    }

    private static Exposition makeDefaultClusterIPCloudExposition(GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudExpositionSettings cloudSettings) {
        ClusterIPExposition.ClusterIPExpositionParams params = (ClusterIPExposition.ClusterIPExpositionParams) instantiateParams(ClusterIPExposition.META.getParamsClass());
        params.port = cloudSettings.port;
        return new Exposition().withType(ClusterIPExposition.META.getType()).withParams(params);
    }

    /**
     * A null argument throws. The result is always PushExplicit, whatever the cloud settings
     * contain.
     */
    public static ActivityMonitoringSettings makeDefaultCloudActivityMonitoringSettings(GeneralSettingsDAO.DaltetraCloudK8SApiDeploymentSettings.CloudActivityMonitoringSettings cloudSettings) {
        if (cloudSettings == null) {
            throw new IllegalArgumentException("cloudSettings must not be null");
        }

        ActivityMonitoringSettings.PushExplicit settings = new ActivityMonitoringSettings.PushExplicit();
        settings.activityServerAPIURL = cloudSettings.endpoint;
        settings.apiKey = cloudSettings.apiKey;
        settings.trustAllSSLCertificates = cloudSettings.trustAllCertificates;
        return settings;
    }

    /**
     * Requires a public or accessible no-arg constructor. Any reflection failure is rethrown as
     * IllegalStateException naming the class. Callers cast the result, so the class passed in must
     * match that cast.
     */
    private static ExpositionParams instantiateParams(Class<? extends ExpositionParams> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to instantiate params class: " + clazz.getName(), e);
        }
    }

    public Exposition defaultServiceExposition = makeDefaultExposition();
    public String defaultPrefixRewrites;
    public ContainerExecUtils.K8SContainerLimits defaultContainerLimits = new ContainerExecUtils.K8SContainerLimits();

    // Server sizing
    public static class K8SAPINodeServerSizing {
        /** Server XMX setting */
        public String apimainXmx = "1g";
        /** Server GC setting */
        public String apimainGC = "g1";
        /** Additional server JVM arguments */
        public String apimainAdditionalOpts;

        /**
         * Returns the same values as the field defaults, and apimainAdditionalOpts stays null.
         */
        public static K8SAPINodeServerSizing forCloud() {
            K8SAPINodeServerSizing config = new K8SAPINodeServerSizing();
            config.apimainXmx = "1g";
            config.apimainGC = "g1";
            return config;
        }
    }
    public K8SAPINodeServerSizing defaultApiNodeServerSizing = new K8SAPINodeServerSizing();

    public static class K8SAutoscalerMetric {
        /**
         * Must be one of Object, Pods, or Resource
         * See https://kubernetes.io/docs/tasks/run-application/horizontal-pod-autoscale/#autoscaling-on-multiple-metrics-and-custom-metrics
         */
        public String type;
        /** Required if type = Object/Pods/Resource. */
        public String name;
        /** Should we use a average usage or value ? only required if type = Resource */
        public boolean utilization;
        /** The target value that will trigger scaling; example: "{"type":"AverageValue","averageValue":"100"}" */
        public String value;
    }

    public static class K8SDeploymentScaling {
        /** Initial number of pods (may be changed later by horizontal and vertical autoscaling if enabled */
        public int initialReplicas = 3;

        /**
         * If a running deployment is blocked for this timeout (in seconds), mark it as failed to avoid grabbing backend resources
         * This also means the API service will report the missing pods and allow local intervention
         **/
        public int progressDeadlineSeconds = 600;

        /**
         * Differs from the defaults only in replica count, which is 2 instead of 3. The deadline
         * equals the field default.
         */
        public static K8SDeploymentScaling forCloud() {
            K8SDeploymentScaling config = new K8SDeploymentScaling();
            config.initialReplicas = 2;
            // We use a default timeout for cloud in order to recover if we actually get stuck during deployment
            config.progressDeadlineSeconds = 600;
            return config;
        }

        /** If true, add an HorizontalPodAutoscaler manifest (HPA) */
        public boolean hpa;

        /** Default HPA utilization target in percent of CPU (resources requests must be defined for CPU and Memory */
        public int hpaTargetCPUPercent;
        /** Default HPA utilization target in percent of Memory (resources requests must be defined for CPU and Memory */
        public int hpaTargetMemoryPercent;
        /**
         * An autoscaler metric is defined as
         * { type:"Resource", name: "metrics.resource.name", "value": "utilization"}
         * and rendered to the YAML as:
         * metrics:
         * - type: <type>
         * resource:
         * name: <name>
         * target:
         * type: <Utilization or AverageValue, depending on the 'value' field>
         * (averageUtilization|averageValue): <value>
         * {@link https://kubernetes.io/docs/tasks/run-application/horizontal-pod-autoscale-walkthrough/#autoscaling-on-multiple-metrics-and-custom-metrics }
         */
        public List<K8SAutoscalerMetric> hpaMetrics = new ArrayList<>();
        /** Add extra metrics to the autoscaler without validating them, expected in YAML) */
        public String hpaExtraMetrics;
        /** Minimum and Maximum number of pods allowed by the autoscaler */
        public int hpaMinPods, hpaMaxPods;
        /** HPA annotations (eg for keda) */
        public List<SimpleKeyValue> hpaAnnotations = new ArrayList<>();

    }
    public K8SDeploymentScaling defaultDeploymentScaling = new K8SDeploymentScaling();

    public static class K8SDeploymentPodDisruptionBudget {
        /** If true, set a PodDisruptionBudget with either minAvailable or maxUnavailable threshold defined below */
        public boolean enable;
        /** If true, use maxUnavailable threshold, minAvailable otherwise */
        public boolean isMaxUnavailable;
        /** Value for minAvailable (can be number or percentage). see https://kubernetes.io/docs/tasks/run-application/configure-pdb/ */
        public String minAvailable;
        /** Value for maxUnavailable (can be number or percentage). see https://kubernetes.io/docs/tasks/run-application/configure-pdb/ */
        public String maxUnavailable;
    }
    public K8SDeploymentPodDisruptionBudget defaultDeploymentPodDisruptionBudget = new K8SDeploymentPodDisruptionBudget();

    /** Topology spread constraints, see https://kubernetes.io/docs/concepts/scheduling-eviction/topology-spread-constraints/ */
    public String defaultDeploymentTopologySpreadConstraints;

    public static class K8SYamlModifier {
        public String runnableType;
        /** The various configs in this object require some dynamic parsing, so we keep them in JSON format */
        public JsonObject config = new JsonObject();

        /**
         * Returns a new object, but config is added by reference, so changes to the result's
         * "config" also change this modifier.
         */
        public JsonObject getSensitiveSettings() {
            JsonObject ret = new JsonObject();
            ret.addProperty("runnableType", runnableType);
            ret.add("config", config);
            return ret;
        }
    }

    /** Modifies the rendered kubernetes manifests for a deployment before applying them */
    public K8SYamlModifier defaultDeploymentModifier = new K8SYamlModifier();

    public boolean enableOpenshiftCompatibility = true;
}
