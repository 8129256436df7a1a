/*
 * Starts a Code Studio template as a webapp backend on Kubernetes. prepareRun renders the
 * template's launch spec and checks that it runs as a deployment with entrypoints and the webapp's
 * port. It rewrites the head deployment through transformIfNeeded and transform, registers a
 * remote-run definition with synced zones and environment, and writes the YAML files for a kubectl
 * apply process that it builds but does not start. The fields forwardedPort, readinessProbeUrl and
 * syncedZones are filled by prepareRun, so getZone finds nothing before prepareRun has run.
 */
package com.daltetra.dip.webapps.codestudio.backend;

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
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.YamlUtils;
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
 * The generic command, readiness probe and env lang hooks below return null; the pod definition
 * instead comes from the launch spec YAML built in prepareRun.
 */
public class CodeStudioWebAppKubernetesKernel extends AbstractWebAppKubernetesKernel {

    static DKULogger logger = DKULogger.getLogger("dku.webapps.codestudio");

    private final WebAppBackend backend;

    private final CodeStudioObject codeStudio;
    private final CodeStudioTemplate template;
    /**
     * Read from the webapp params at construction and may be null, in which case no port is
     * requested for display.
     */
    private final CodeStudioMeta.ExposedCodeStudioPort exposedPort;
    /**
     * Built in prepareRun from the launch spec port that matches exposedPort; its outsidePort is
     * the port handed to the returned kernel process.
     */
    private CodeStudioRuntime.ContainerForwardedPort forwardedPort;
    /**
     * Holds only the path part of the spec's readiness URL, and stays null when that path is blank
     * or just "/".
     */
    public String readinessProbeUrl;

    /**
     * Empty until prepareRun replaces it with the webapp-capable zones that carry generated ids;
     * getZone searches this list.
     */
    private List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();

    public CodeStudioWebAppKubernetesKernel(
            WebApp webApp,
            ContainerExecRuntimeConfig containerConfig,
            WebAppBackend backend,
            CodeStudioObject codeStudio,
            CodeStudioTemplate template,
            AuthCtx authCtx,
            JsonObject userVariables,
            WebAppLaunchInfo launchInfo,
            WebAppSecurityInfo securityInfo, // Warning : this can be null
            File workingDir,
            APITicketService.Ticket ticket,
            DKUtils.LineSubscriptionAttacher mainLog,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder
    ) {
        super(webApp, containerConfig, authCtx, userVariables, launchInfo, securityInfo, workingDir, ticket, mainLog, smartLogTailBuilder);
        this.backend = backend;
        this.codeStudio = codeStudio;
        this.template = template;
        // The cast requires webApp.params to be CodeStudioWebAppParams, or construction fails with
        // a ClassCastException.
        this.exposedPort = ((CodeStudioWebAppMeta.CodeStudioWebAppParams) webApp.params).exposedPort;
    }

    @Override
    protected Object getCommand() {
        return null;
    }

    @Override
    protected String getReadinessProbe() {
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

    /**
     * Linear search by id over the zones recorded in prepareRun; an unknown id, or any id before
     * prepareRun, throws an Exception naming the id.
     */
    public CodeStudioMeta.SyncZoneInstance getZone(String zoneId) throws Exception {
        return syncedZones.stream().filter(z -> zoneId.equals(z.id)).findFirst()
                .orElseThrow(() -> new Exception("No zone " + zoneId));
    }

    @Override
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        this.webAppBackendInstance = webAppBackendInstance;
        // Labels and annotations are derived from the auth context and execution id, then passed
        // through launchEnv so the rendered YAML can carry them.
        KubernetesExecUtils.LabelsAndAnnotations labelsAndAnnotations = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId);
        CodeStudioMeta meta = CodeStudioRegistry.getMeta(template);

        CodeStudioMeta.CodeStudioWebAppLaunchEnv launchEnv = new CodeStudioMeta.CodeStudioWebAppLaunchEnv();
        launchEnv.projectKey = this.codeStudio.projectKey;
        launchEnv.apiTicket = this.ticket.getSecret();
        launchEnv.workingDir = this.workingDir.getAbsolutePath();
        launchEnv.executionId = executionId;
        launchEnv.containerConfig = containerConfig;
        launchEnv.baseUrlLNT = PathUtils.makeLeadingNoTrailing(backend.getBackendUrl(expectedExposedEndpoint));
        // Passed as the literal placeholder text "${baseUrl}", not as a resolved URL.
        launchEnv.baseUrlLNTPerPort = "${baseUrl}";
        launchEnv.labels = labelsAndAnnotations.getLabels();
        launchEnv.annotations = labelsAndAnnotations.annotations;
        launchEnv.launchedFrom = CodeStudioMeta.CodeStudioLaunchedFrom.WEBAPP;
        launchEnv.exposedPortToDisplay = this.exposedPort != null ? this.exposedPort.port : null;

        // Fetches the most recent image build of the template for this container config; with none
        // recorded the launch fails, otherwise the image is tagged with the build id, e.g. build
        // id 42 gives "<image name>:42".
        CodeStudioTemplatesService.CodeStudioTemplateImageBuilt imageBuilt =
                CodeStudioTemplatesService.getLatest(this.template, this.containerConfig.name);
        if (imageBuilt == null) {
            throw new IllegalArgumentException("No image build recorded for this Code Studio template");
        } else {
            launchEnv.templateImage = CodeStudioTemplateImagesHandler.getCodeStudioImageName(this.template) + ":" + imageBuilt.buildId;
        }

        // Public when there is no security info, or when neither token hiding nor backend access
        // checking is on; hideAccessToken=false with backendCheckAccess=true is therefore not
        // public.
        boolean webappIsPublic = securityInfo == null || (!securityInfo.hideAccessToken && !securityInfo.backendCheckAccess);
        launchEnv.publiclyExposed = webappIsPublic;

        CodeStudioMeta.CodeStudioLaunchSpec launchSpec = meta.getLaunchSpec(this.authCtx, this.template, launchEnv);
        logger.debug("Got launchSpec\n" + JSON.pretty(launchSpec));

        // Check the launchSpec
        if (!"deployment".equalsIgnoreCase(launchSpec.k8sHeadObjectType)) {
            throw new Exception("Only Code Studios using a deployment as main K8S object can be used as webapps");
        }
        // An entrypoint is needed because the run definition below takes its entrypoints straight
        // from the spec.
        if (launchSpec.entrypoints.isEmpty()) {
            throw new Exception("The Code Studio template must define at least one entrypoint, and activate it for Webapps");
        }
        // Matches the webapp's requested port against the ports the spec exposes; none matching
        // means the template no longer exposes it, so the launch is refused.
        Optional<CodeStudioMeta.ExposedCodeStudioPort> specPort = launchSpec.exposedPorts.stream()
                .filter(p -> p.port == launchEnv.exposedPortToDisplay)
                .findFirst();
        if (!specPort.isPresent()) {
            throw new Exception("The Exposed port requested by the Webapp does not exist in the Code Studio template. Maybe the template was changed ?");
        }
        CodeStudioMeta.ExposedCodeStudioPort exposedCodeStudioPort = specPort.get();
        // Built from the port number alone; outsidePort may be overridden below from the
        // template's container port.
        this.forwardedPort = new CodeStudioRuntime.ContainerForwardedPort(exposedCodeStudioPort.port);

        // Stays 0 unless the spec has a readiness URL and asks for TCP readiness, in which case
        // the port parsed from that URL is used.
        int tcpProbePort = 0;
        if (StringUtils.isNotBlank(launchSpec.readinessProbeUrl)) {
            KubernetesExecUtils.HttpGetActionParts probeParts = KubernetesExecUtils.getProbeParts(launchSpec.readinessProbeUrl);
            // A URL whose path is "/health" stores "/health"; a bare "/" or empty path leaves
            // readinessProbeUrl null.
            if (StringUtils.isNotBlank(probeParts.path) && !"/".equals(probeParts.path)) {
                this.readinessProbeUrl = probeParts.path;
            }
            if (launchSpec.useTcpReadiness) {
                tcpProbePort = probeParts.port;
            }
        }

        // Use the template's container port as outside port when it is set
        if (exposedCodeStudioPort.containerPort != null) {
            this.forwardedPort.outsidePort = exposedCodeStudioPort.containerPort;
        }

        // The backend appends this suffix when proxying to the exposed port.
        this.backend.setProxiedUrlSuffix(exposedCodeStudioPort.proxiedUrlSuffix);

        YamlUtils yamlUtils = new YamlUtils();

        // The YAML is parsed into elements, each element goes through transformIfNeeded, and the
        // result is serialized back, so only the head object is changed.
        List<JsonElement> specElts = yamlUtils.yamlToJsonElements(launchSpec.yaml);
        specElts = specElts.stream()
                .map(e -> transformIfNeeded(e, launchSpec.k8sHeadObjectType, launchSpec.k8sHeadObjectName))
                .collect(Collectors.toList());
        launchSpec.yaml = yamlUtils.jsonElementsToYam(specElts);

        CodeStudioRuntime.CodeStudioRunDefinition codeStudioDefinition = new CodeStudioRuntime.CodeStudioRunDefinition();

        codeStudioDefinition.entrypoints = launchSpec.entrypoints;
        codeStudioDefinition.projectKey = codeStudio.projectKey;
        codeStudioDefinition.codeStudioId = codeStudio.id;
        codeStudioDefinition.baseUrl = launchEnv.baseUrlLNT;
        // Keeps only zones whose type allows webapp use, and deep-copies them so the ids assigned
        // next do not alter the launch spec's own zone objects.
        codeStudioDefinition.syncedZones = launchSpec.syncedZones.stream()
                .filter(z -> CodeStudioSyncZones.lookup(z.zone).canWebapp())
                .map(JSON::deepCopy)
                .collect(Collectors.toList());
        for (CodeStudioMeta.SyncZoneInstance zone : codeStudioDefinition.syncedZones) {
            // Appends a six-character generated key so two zones of the same type still get
            // distinct ids within one launch.
            zone.id = zone.zone + "_" + SecretKeyGenerator.generate(6);
        }
        codeStudioDefinition.excludedFromSync = launchSpec.excludedFromSync;
        codeStudioDefinition.handleCommands = false;
        codeStudioDefinition.webAppId = webApp.id;
        codeStudioDefinition.ports = Lists.newArrayList(this.forwardedPort);
        codeStudioDefinition.readinessProbeUrl = this.readinessProbeUrl;
        codeStudioDefinition.tcpProbePort = tcpProbePort;
        codeStudioDefinition.securityInfo = this.securityInfo;
        // Registers the definition as JSON under executionId; this must come before the
        // envResource step below, which fetches the same registry entry by executionId.
        RemoteRunsRegistry.add(executionId, authCtx, webApp.projectKey, workingDir.getPath(), workingDir.getPath(),
                getExecutionType(), JSON.json(codeStudioDefinition), "", Collections.emptyList(), Collections.emptyList(),
                Collections.emptyList());
        // Points at the same list that was serialized into the definition, so getZone resolves the
        // generated ids recorded in the registry.
        this.syncedZones = codeStudioDefinition.syncedZones;

        ///////////////////////////////////////////
        // Kernel build env
        ///////////////////////////////////////////
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = this.workingDir.getAbsolutePath();

        EnvironmentStash envStash = getEnvironmentForRemoteKernel();

        // User variables are converted from JSON into a map and become the stash's custom
        // variables.
        if (userVariables != null) {
            envStash.customVariables = JSON.parse(userVariables, new TypeToken<Map<String, Object>>() {
            });
        }
        // For plugin webapps, the plugin id and a fixed in-container resource folder path are
        // added to the environment.
        if (launchInfo.pluginId != null) {
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
            // Put the resource folder
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, "/home/daltetra/plugin/resource");
        }
        if (launchInfo.config != null) {
            // The webapp config goes in as compact JSON, while the plugin config below is
            // pretty-printed.
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }
        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }

        // Copies the stash into envResource first; the R library path entry is removed only after
        // the copy, so it does not reach the run.
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
        envResource.env.remove("DKU_SOURCE_LIB_R_PATH");

        envResource.jobId = executionId;
        // Attaches the built environment to the entry registered above.
        RemoteRunsRegistry.get(executionId).envResource = envResource;

        logger.infoV("Executing webapp on Kubernetes with config=%s, using image '%s', executionId=%s", containerConfig.name, launchEnv.templateImage, executionId);

        // File names include executionId so launches sharing a working directory do not overwrite
        // each other's files.
        File secretFile = new File(workingDir, "secret_" + executionId + ".yaml");
        File deploymentFile = new File(workingDir, "deployment_" + executionId + ".yaml");
        File autoscalerFile = new File(workingDir, "hpa_" + executionId + ".yaml");
        // Each file is passed to kubectl as a "-f" pair, secret before deployment; the autoscaler
        // pair is added only when HPA scaling is enabled.
        deploymentStartFiles = Lists.newArrayList("-f", secretFile.getAbsolutePath(), "-f", deploymentFile.getAbsolutePath());
        if (webApp.params.infra.scaling.hpa) {
            deploymentStartFiles.add("-f");
            deploymentStartFiles.add(autoscalerFile.getAbsolutePath());
        }

        String k8sClusterId = new ClusterSelector().getClusterForProject(webApp.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        // Resource usage for this single Kubernetes job on the project's cluster is reported as
        // started here, before kubectl is built or run.
        this.cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId).reportStartNoFail();

        // The apply command and its environment are prepared but not started; the caller runs the
        // returned process, which reads the files written below.
        String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, webApp.projectKey, containerConfig, deploymentStartFiles.toArray(new String[]{}));
        ProcessBuilder startProcessBuilder = new ProcessBuilder();
        startProcessBuilder.directory(workingDir);
        startProcessBuilder.command(cmd);
        startProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));

        // The secret definition embeds the API ticket's secret under the execution id.
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret());
        WebAppBackendInfra infra = webApp.params.infra;

        // write files
        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(deploymentFile, launchSpec.yaml);
        if (webApp.params.infra.scaling.hpa) {
            // The autoscaler definition is generated from the webapp's scaling settings and only
            // written when HPA is on, matching the file list above.
            String autoscalerDesc = KubernetesExecUtils.getAutoscalerConf(executionId, containerConfig, infra.scaling);
            DKUFileUtils.writeFileUTF8(autoscalerFile, autoscalerDesc);
        }

        // Both stdout and stderr go to the smart log tail and to the main log with a "[k8s] "
        // prefix.
        final DKUtils.ExecOutputConsumer startEoc = new DKUtils.ExecOutputConsumer()
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        startEoc.withOutputConsumer(mainLog.getSubSubscription("[k8s] ")).withErrorConsumer(mainLog.getSubSubscription("[k8s] "));
        // The process carries the execution id, the forwarded outside port and the head object
        // name.
        return new WebAppBackendKernel.KubernetesMainKernelProcess(
                startProcessBuilder,
                startEoc,
                executionId,
                forwardedPort.outsidePort,
                launchSpec.k8sHeadObjectName
        );
    }

    /**
     * Returns the element unchanged unless it is a JSON object whose kind matches the head type
     * ignoring case and whose metadata.name equals the head name; e.g. kind "Deployment" matches
     * type "deployment". StringUtils.equals also treats two null names as equal.
     */
    private JsonElement transformIfNeeded(JsonElement elt, String k8sHeadObjectType, String k8sHeadObjectName) {
        if (!(elt instanceof JsonObject)) return elt;
        JsonObject obj = elt.getAsJsonObject();
        if (!obj.has("kind") || obj.get("kind").isJsonNull()) return elt;
        if (!k8sHeadObjectType.equalsIgnoreCase(obj.getAsJsonPrimitive("kind").getAsString())) return elt;

        String name = JsonUtils.getOrNullStr(obj, "metadata", "name");
        if (StringUtils.equals(k8sHeadObjectName, name)) {
            return transform(obj);
        }
        return elt;
    }

    /**
     * Edits the head object in place and returns it; spec and spec.template are expected to exist,
     * as getAsJsonObject returns null for a missing key.
     */
    private JsonObject transform(JsonObject obj) {
        CodeStudioWebAppMeta.CodeStudioWebAppParams castParams = this.webApp.getParamsAs(CodeStudioWebAppMeta.CodeStudioWebAppParams.class);
        JsonObject spec = obj.getAsJsonObject("spec");

        if (spec.has("replicas")) spec.remove("replicas");
        // Any replica count from the template is replaced by the webapp's initial replica count.
        spec.addProperty("replicas", castParams.infra.scaling.initialReplicas);

        // The template's selector is discarded and replaced by one that matches only the
        // execution-id label, so the deployment selects only this execution's pods.
        if (spec.has("selector")) spec.remove("selector");
        spec.add("selector", new JsonObject());
        spec.getAsJsonObject("selector").add("matchLabels", new JsonObject());
        spec.getAsJsonObject("selector").getAsJsonObject("matchLabels")
                .addProperty("daltetra.com/dku-execution-id", executionId);

        // The same execution-id label is set on the pod template, creating metadata and labels if
        // missing; Kubernetes rejects a deployment whose selector does not match its pod template
        // labels.
        JsonObject templateObj = spec.getAsJsonObject("template");
        if (!templateObj.has("metadata")) templateObj.add("metadata", new JsonObject());
        JsonObject templateMetadata = templateObj.getAsJsonObject("metadata");
        if (!templateMetadata.has("labels")) templateMetadata.add("labels", new JsonObject());
        JsonObject templateLabels = templateMetadata.getAsJsonObject("labels");
        if (templateLabels.has("daltetra.com/dku-execution-id")) templateLabels.remove("daltetra.com/dku-execution-id");
        templateLabels.addProperty("daltetra.com/dku-execution-id", executionId);
        return obj;
    }
}
