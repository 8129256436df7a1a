/*
 * Starts a Code Studio template as a webapp backend on Kubernetes. prepareRun copies the container
 * config, asks the template's CodeStudioMeta for a launch spec and checks it. It then rewrites the
 * head deployment's replicas and selector around the execution id and registers a run definition
 * and environment in RemoteRunsRegistry. Finally it writes secret, deployment and optional
 * autoscaler YAML files and returns a kubectl apply process for the caller to start. getZone and
 * forwardedPort depend on state that only prepareRun fills in, so prepareRun must run first.
 */
package com.daltetra.dip.webapps.codestudio.backend;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.runtime.CodeStudioRuntime;
import com.daltetra.dip.codestudio.runtime.CodeStudioSyncZones;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateImagesHandler;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.exec.YamlUtils;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.AbstractWebAppKubernetesKernel;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dip.webapps.backend.WebAppBackendInfra;
import com.daltetra.dip.webapps.backend.WebAppBackendInstance;
import com.daltetra.dip.webapps.backend.WebAppBackendKernel;
import com.daltetra.dip.webapps.codestudio.CodeStudioWebAppMeta;
import com.google.common.collect.Lists;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Kernel whose pod comes from a Code Studio template's launch spec instead of from getCommand or
 * getEnvLang, both of which return null here.
 */
public class CodeStudioWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {
    private final WebAppBackend backend;
    private final CodeStudioObject codeStudio;
    private final CodeStudioTemplate template;
    /**
     * Read from the webapp params at construction; prepareRun looks up the matching port in the
     * launch spec by its port number.
     */
    private final CodeStudioMeta.ExposedCodeStudioPort exposedPort;
    /**
     * Null until prepareRun sets it. Its outsidePort is the port handed to the returned Kubernetes
     * process.
     */
    private CodeStudioRuntime.ContainerForwardedPort forwardedPort;
    /**
     * Starts as the chosen probe URL and may be cut down to just its path in prepareRun; the final
     * value is stored in the run definition.
     */
    public String readinessProbeUrl;
    /**
     * Empty until prepareRun swaps in the run definition's own list, so getZone sees the same zone
     * objects (and ids) that were registered.
     */
    private List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();

    public CodeStudioWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, WebAppBackend backend,
                                            CodeStudioObject codeStudio,
                                            CodeStudioTemplate template, AuthCtx authCtx,
                                            JsonObject userVariables, WebAppLaunchInfo launchInfo,
                                            WebAppSecurityInfo securityInfo,
                                            File workingDir, APITicketService.Ticket ticket,
                                            DKUtils.LineSubscriptionAttacher backendLog,
                                            DKUtils.LineSubscriptionAttacher setupLog,
                                            DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket,
              backendLog, setupLog, smartLogTailBuilder);
        this.backend = backend;
        this.codeStudio = codeStudio;
        this.template = template;
        // Assumes the webapp params are CodeStudioWebAppParams; any other params type fails this
        // cast when the kernel is built.
        this.exposedPort = ((CodeStudioWebAppMeta.CodeStudioWebAppParams) webApp.params).exposedPort;
    }

    @Override
    protected Object getCommand() {
        return null;
    }

    @Override
    protected String getReadinessProbe() {
        // No probe is given through the base class; the readiness URL and TCP port travel in the
        // Code Studio run definition instead.
        return null;
    }

    @Override
    protected RemoteRunsRegistry.ExecutionType getExecutionType() {
        return RemoteRunsRegistry.ExecutionType.CODE_STUDIO;
    }

    @Override
    protected CodeEnvModel.EnvLang getEnvLang() {
        return null;
    }

    static DKULogger logger = DKULogger.getLogger("dku.webapps.codestudio");

    /**
     * Linear search by generated zone id; throws for an unknown id, and for every id before
     * prepareRun has run.
     */
    public CodeStudioMeta.SyncZoneInstance getZone(String zoneId) throws Exception {
        return syncedZones.stream().filter(z -> zoneId.equals(z.id)).findFirst().orElseThrow(() -> new Exception("No zone " + zoneId));
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        this.webAppBackendInstance = webAppBackendInstance;
        // Works on a deep copy so that setting the namespace below does not change the shared
        // containerConfig field.
        final ContainerExecRuntimeConfig launchContainerConfig = JSON.deepCopy(containerConfig);
        final ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(launchContainerConfig);

        launchContainerConfig.kubernetesRuntimeConfig.kubernetesNamespace = KubernetesNamespacesService.getOrCreateNamespace(
                authCtx, codeStudio.projectKey, buildConfig, launchContainerConfig.kubernetesRuntimeConfig);

        // Labels and annotations tied to this execution id, handed to the launch spec through
        // launchEnv.
        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, launchContainerConfig, codeStudio.projectKey);

        CodeStudioMeta meta = CodeStudioRegistry.getMeta(this.template);
        CodeStudioMeta.CodeStudioWebAppLaunchEnv launchEnv = new CodeStudioMeta.CodeStudioWebAppLaunchEnv();
        launchEnv.projectKey = codeStudio.projectKey;
        launchEnv.apiTicket = ticket.getSecret();
        launchEnv.workingDir = workingDir.getAbsolutePath();
        launchEnv.executionId = executionId;
        launchEnv.containerConfig = launchContainerConfig;
        launchEnv.baseUrlLNT = PathUtils.makeLeadingNoTrailing(backend.getBackendUrl(expectedExposedEndpoint));
        // Passed as the literal text "${baseUrl}", not resolved here.
        launchEnv.baseUrlLNTPerPort = "${baseUrl}";
        launchEnv.labels = laa.getLabels();
        launchEnv.annotations = laa.annotations;
        launchEnv.launchedFrom = CodeStudioMeta.CodeStudioLaunchedFrom.WEBAPP;
        launchEnv.exposedPortToDisplay = exposedPort != null ? exposedPort.port : null;
        CodeStudioTemplatesService.CodeStudioTemplateImageBuilt imageBuilt = CodeStudioTemplatesService.getLatest(template, launchContainerConfig.name);
        // Needs a recorded build of this template for this container config, and that build must
        // come from the running DSS version tag (next check).
        if (imageBuilt == null) throw new IllegalArgumentException("No image build recorded for this Code Studio template");
        final String dssVersionTag = DKUApp.getDSSVersionTag();
        if (!dssVersionTag.equals(imageBuilt.dssVersion)) throw new IllegalStateException("The code studio template must be rebuilt");
        // Image reference has the form <image name>:dss-<version tag>-<build id>, which matches
        // the build recorded above.
        launchEnv.templateImage = CodeStudioTemplateImagesHandler.getCodeStudioImageName(template) + ":dss-" + dssVersionTag + "-" + imageBuilt.buildId;
        // Public only when there is no security info, or when neither hideAccessToken nor
        // backendCheckAccess is set; either flag makes it private.
        boolean webappIsPublic = this.securityInfo == null || !(this.securityInfo.hideAccessToken || this.securityInfo.backendCheckAccess);
        launchEnv.publiclyExposed = webappIsPublic; // if it cannot be accessed without an Authorization header, consider it private

        CodeStudioMeta.CodeStudioLaunchSpec launchSpec = meta.getLaunchSpec(this.authCtx, template, launchEnv);
        logger.debug("Got launchSpec\n" + JSON.prettyLog(launchSpec));

        // Case-insensitive check; transformIfNeeded below only rewrites an object of this kind, so
        // other head object types are refused.
        if (!"deployment".equalsIgnoreCase(launchSpec.k8sHeadObjectType)) {
            throw new Exception("Only Code Studios using a deployment as main K8S object can be used as webapps");
        }
        if (launchSpec.entrypoints.isEmpty()) {
            throw new Exception("The Code Studio template must define at least one entrypoint, and activate it for Webapps");
        }

        // Setup port
        final Optional<CodeStudioMeta.ExposedCodeStudioPort> specPort = launchSpec.exposedPorts.stream().filter(p -> p.port == launchEnv.exposedPortToDisplay).findFirst();
        if (!specPort.isPresent()) {
            throw new Exception("The Exposed port requested by the Webapp does not exist in the Code Studio template. Maybe the template was changed ?");
        }
        CodeStudioMeta.ExposedCodeStudioPort exposedCodeStudioPort = specPort.get();
        // Starts with the exposed port as the forwarded port; outsidePort is replaced just below
        // when the spec port names a distinct containerPort.
        forwardedPort = new CodeStudioRuntime.ContainerForwardedPort(exposedCodeStudioPort.port);
        int tcpProbePort = 0;
        // A per-port probe URL wins; if it is blank, the launch spec's general probe URL is used.
        this.readinessProbeUrl = StringUtils.defaultIfBlank(exposedCodeStudioPort.readinessProbeUrl, launchSpec.readinessProbeUrl);
        logger.info("Using readiness probe url : " + readinessProbeUrl + " (launch spec's probe url : " + launchSpec.readinessProbeUrl + ")");
        if (StringUtils.isNotBlank(readinessProbeUrl)) {
            KubernetesExecUtils.HttpGetActionParts parts = KubernetesExecUtils.getProbeParts(readinessProbeUrl);
            // Only a non-blank path other than "/" replaces the stored URL; otherwise the full URL
            // stays as readinessProbeUrl.
            if (StringUtils.isNotBlank(parts.path) && !"/".equals(parts.path)) {
                this.readinessProbeUrl = parts.path;
            }
            // tcpProbePort stays 0 unless a probe URL exists and the spec asks for TCP readiness,
            // in which case the URL's port is used.
            if (launchSpec.useTcpReadiness) {
                tcpProbePort = parts.port;
            }
        }
        if (exposedCodeStudioPort.containerPort != null) {
            forwardedPort.outsidePort = exposedCodeStudioPort.containerPort;
        }
        backend.setProxiedUrlSuffix(exposedCodeStudioPort.proxiedUrlSuffix);


        // Add labels
        YamlUtils yamlUtils = new YamlUtils();
        // Round-trips the YAML as JSON elements so only the head object can be changed; every
        // other document passes through as it was.
        List<JsonElement> specElts = yamlUtils.yamlToJsonElements(launchSpec.yaml);
        specElts = specElts.stream().map(e -> transformIfNeeded(e, launchSpec.k8sHeadObjectType, launchSpec.k8sHeadObjectName)).collect(Collectors.toList());
        launchSpec.yaml = yamlUtils.jsonElementsToYaml(specElts);

        // Save that with the RunDefinition, add the run for reference
        CodeStudioRuntime.CodeStudioRunDefinition codeStudioDefinition = new CodeStudioRuntime.CodeStudioRunDefinition();
        codeStudioDefinition.entrypoints = launchSpec.entrypoints;
        codeStudioDefinition.projectKey = this.codeStudio.projectKey;
        codeStudioDefinition.codeStudioId = this.codeStudio.id;
        codeStudioDefinition.baseUrl = launchEnv.baseUrlLNT;
        // Keeps only zones whose type allows webapps, deep-copying each so the ids given below do
        // not change the launch spec's own zone objects.
        codeStudioDefinition.syncedZones = launchSpec.syncedZones.stream()
                .filter(z -> CodeStudioSyncZones.lookup(z.zone).canWebapp())
                .map(JSON::deepCopy).collect(Collectors.toList());
        for (CodeStudioMeta.SyncZoneInstance zone : codeStudioDefinition.syncedZones) {
            // Each id is the zone name, an underscore and 6 generated characters, so two zones of
            // the same type still get distinct ids for getZone.
            zone.id = zone.zone + "_" + SecretKeyGenerator.generate(6);
        }
        codeStudioDefinition.excludedFromSync = launchSpec.excludedFromSync;
        codeStudioDefinition.fileAdjustmentScript = launchSpec.fileAdjustmentScript;
        codeStudioDefinition.handleCommands = false;
        codeStudioDefinition.webAppId = this.webApp.id;
        codeStudioDefinition.ports = Lists.newArrayList(forwardedPort);
        codeStudioDefinition.readinessProbeUrl = this.readinessProbeUrl;
        codeStudioDefinition.tcpProbePort = tcpProbePort;
        codeStudioDefinition.securityInfo = this.securityInfo;
        // The run must be registered here, because the environment set up below is attached by
        // fetching this same entry back with RemoteRunsRegistry.get.
        RemoteRunsRegistry.add(this.executionId, this.authCtx, this.webApp.projectKey, this.workingDir.getPath(), this.workingDir.getPath(),
                getExecutionType(), JSON.json(codeStudioDefinition), "",
                Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
        // Publishes the id-bearing zone copies to getZone.
        syncedZones = codeStudioDefinition.syncedZones;

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = workingDir.getAbsolutePath();
        EnvironmentStash envStash = getEnvironmentForRemoteKernel();
        if (userVariables != null) {
            // User variables, when given, replace the stash's custom variables as a
            // string-to-object map.
            envStash.customVariables = JSON.parse(userVariables, new TypeToken<Map<String, Object>>() {
            });
        }
        if (launchInfo.pluginId != null) {
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
            // Plugin webapps get their plugin id and a resource folder path inside the container.
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, "/home/daltetra/plugin/resource");
        }
        if (launchInfo.config != null) {
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }
        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
        // Removed after copying, so the remote environment never carries this variable, whatever
        // the stash held.
        envResource.env.remove("DKU_SOURCE_LIB_R_PATH");
        envResource.jobId = this.executionId;
        RemoteRunsRegistry.get(this.executionId).envResource = envResource;
        logger.infoV("Executing webapp on Kubernetes with config=%s, using image '%s', executionId=%s",
                launchContainerConfig.name, launchEnv.templateImage, this.executionId);

        File secretFile = new File(this.workingDir, "secret_" + this.executionId + ".yaml");
        File deploymentFile = new File(this.workingDir, "deployment_" + this.executionId + ".yaml");
        File autoscalerFile = new File(this.workingDir, "hpa_" + this.executionId + ".yaml");
        // kubectl arguments as "-f file" pairs, secret first and then deployment; the autoscaler
        // pair is added only when HPA scaling is on.
        this.deploymentStartFiles = Lists.newArrayList("-f", secretFile.getAbsolutePath(), "-f", deploymentFile.getAbsolutePath());
        if (this.webApp.params.infra.scaling.hpa) {
            this.deploymentStartFiles.add("-f");
            this.deploymentStartFiles.add(autoscalerFile.getAbsolutePath());
        }

        ClusterSelector clusterSelector = new ClusterSelector();
        String k8sClusterId = clusterSelector.getClusterForProject(webApp.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        ContainerExecUtils.K8SContainerLimits k8sContainerLimits = launchContainerConfig.kubernetesRuntimeConfig.kubernetesResources;
        // Starts compute resource usage reporting for this execution on the project's Kubernetes
        // cluster, using the container limits from the copied config.
        this.cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, this.executionId, k8sContainerLimits, launchContainerConfig.name).reportStartNoFail();

        // The command only names the files; they are written below, before the returned process is
        // started by the caller.
        String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, this.webApp.projectKey, buildConfig, launchContainerConfig, this.deploymentStartFiles.toArray(new String[0]));

        ProcessBuilder startProcessBuilder = new ProcessBuilder();
        startProcessBuilder.directory(this.workingDir);
        startProcessBuilder.command(cmd);
        // kubectl gets the environment that KubernetesExecUtils derives from the copied container
        // config, on top of this process's environment.
        startProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(launchContainerConfig));
        // The secret holds this run's API ticket secret under the execution id.
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(this.executionId, this.ticket.getSecret());
        WebAppBackendInfra infra = this.webApp.params.infra;
        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(deploymentFile, launchSpec.yaml);
        if (this.webApp.params.infra.scaling.hpa) {
            // The autoscaler targets the head object by name, so its scaling settings apply to the
            // rewritten deployment.
            String autoscalerDesc = KubernetesExecUtils.getAutoscalerConf(this.executionId, launchSpec.k8sHeadObjectName, launchContainerConfig, infra.scaling);
            DKUFileUtils.writeFileUTF8(autoscalerFile, autoscalerDesc);
        }
        // kubectl output and errors go both to the smart log tail and to the backend log, with
        // timestamps and a "[k8s] " prefix on each line.
        DKUtils.ExecOutputConsumer startEoc = new DKUtils.ExecOutputConsumer()
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(backendLog)
                .withErrorConsumer(backendLog)
                .withTimestamps(true)
                .withLineContext("[k8s] ");
        // The process tracks the head object by name and reaches the pod through
        // forwardedPort.outsidePort.
        return new WebAppBackendKernel.KubernetesMainKernelProcess(startProcessBuilder, startEoc, executionId,
                forwardedPort.outsidePort,
                launchSpec.k8sHeadObjectName, authCtx, webApp.projectKey, webApp.id);
    }

    /**
     * Leaves an element unchanged when it is not a JSON object, has no kind or a null kind, has a
     * kind other than the head type (case-insensitive), or has a metadata name other than the head
     * name. Only the head deployment goes to transform.
     */
    private JsonElement transformIfNeeded(JsonElement elt, String k8sHeadObjectType, String k8sHeadObjectName) {
        if (!(elt instanceof JsonObject)) return elt;
        JsonObject obj = elt.getAsJsonObject();
        if (!obj.has("kind") || obj.get("kind").isJsonNull() || !k8sHeadObjectType.equalsIgnoreCase(obj.getAsJsonPrimitive("kind").getAsString())) {
            return elt;
        }
        String name = JsonUtils.getOrNullStr(obj, "metadata", "name");
        if (!StringUtils.equals(k8sHeadObjectName, name)) return elt;
        return transform(obj);
    }

    /**
     * Changes the object in place: replicas becomes the webapp's initialReplicas, and the selector
     * is replaced by one matching only the execution-id label. The same label is then forced onto
     * the pod template, creating metadata and labels if needed. Kubernetes requires a deployment's
     * selector to match its pod template labels, so the two must stay in step.
     */
    private JsonObject transform(JsonObject obj) {
        final CodeStudioWebAppMeta.CodeStudioWebAppParams params = webApp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class);
        JsonObject spec = obj.getAsJsonObject("spec");
        if (spec.has("replicas")) {
            spec.remove("replicas");
        }
        spec.addProperty("replicas", params.infra.scaling.initialReplicas);
        if (spec.has("selector")) {
            spec.remove("selector");
        }
        spec.add("selector", new JsonObject());
        spec.getAsJsonObject("selector").add("matchLabels", new JsonObject());
        // A selector already in the template is dropped completely, so pods are selected only by
        // this execution id.
        spec.getAsJsonObject("selector").getAsJsonObject("matchLabels").addProperty("daltetra.com/dku-execution-id", executionId);
        JsonObject templateObj = spec.getAsJsonObject("template");
        if (!templateObj.has("metadata")) {
            templateObj.add("metadata", new JsonObject());
        }
        JsonObject templateMetadata = templateObj.getAsJsonObject("metadata");
        if (!templateMetadata.has("labels")) {
            templateMetadata.add("labels", new JsonObject());
        }
        JsonObject templateLabels = templateMetadata.getAsJsonObject("labels");
        // Any existing value of this label is overwritten with the current execution id.
        if (templateLabels.has("daltetra.com/dku-execution-id")) {
            templateLabels.remove("daltetra.com/dku-execution-id");
        }
        templateLabels.addProperty("daltetra.com/dku-execution-id", executionId);
        return obj;
    }

    @Override
    protected Map<String, String> getRetrievableFiles() {
        Map<String, String> retrievable = super.getRetrievableFiles();
        retrievable.put("streamlit/config.toml", "/home/daltetra/.streamlit/config.toml");
        retrievable.put("vscode/code-server-stdout.log", "/home/daltetra/.local/share/code-server/coder-logs/code-server-stdout.log");
        retrievable.put("vscode/code-server-stderr.log", "/home/daltetra/.local/share/code-server/coder-logs/code-server-stderr.log");
        return retrievable;
    }
}
