/*
 * Runs a webapp backend as a Kubernetes deployment by writing YAML manifests into a working
 * directory and driving kubectl as child processes. prepareRun registers the run, resolves the
 * container image, builds the environment, writes the secret and deployment manifests (plus
 * autoscaler and disruption-budget ones when enabled) and returns a process descriptor; run then
 * applies them and, if kubectl succeeds, hands off to a DeploymentMonitorThread and waits for it.
 * The executionId, computed once in the constructor from the webapp type and backend id, links the
 * manifest file names, the label selectors used for delete and describe, and the exposables. kill,
 * cleanupKernel and gatherFilesForDiagnostic reuse that id and the working dir to tear down or
 * inspect the created resources, while subclasses supply the command, readiness probe, code env
 * language and execution type.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DeploymentMonitorThread;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.YamlUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.deployer.apideployer.datamodel.config.K8SAPIDeploymentInfra;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

// Common logic for running webapp backends as Kubernetes deployments
public abstract class AbstractWebAppKubernetesKernel implements WebAppBackendKernel, DeploymentMonitorThread.RunningProcessList {
    /**
     * Formats the timestamps logLine puts on setup log lines, with millisecond precision in the
     * server's default zone; DateTimeFormatter is immutable, so one static instance can serve all
     * threads.
     */
    private static DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault());

    final protected WebApp webApp;
    final protected AuthCtx authCtx;
    final protected JsonObject userVariables;
    final protected WebAppLaunchInfo launchInfo;
    final protected ContainerExecRuntimeConfig containerConfig;
    final protected APITicketService.Ticket ticket;
    final protected File workingDir;
    final protected DKUtils.LineSubscriptionAttacher backendLog;
    final protected DKUtils.LineSubscriptionAttacher setupLog;
    final protected DKUtils.SmartLogTailBuilder smartLogTailBuilder;
    final protected WebAppSecurityInfo securityInfo;

    /**
     * Set in the constructor and not reassigned in this class; every kubectl label filter and
     * manifest file name built here derives from it.
     */
    protected String executionId;
    /**
     * Stays null until prepareRun reports the start; run reports completion only when it is
     * non-null.
     */
    protected ComputeResourceUsage cru;
    /**
     * Holds "-f", path pairs for the manifests applied by prepareRun's command; kill reuses it to
     * delete the same objects, and while it is null kill skips that deletion.
     */
    protected ArrayList<String> deploymentStartFiles;
    protected DeploymentMonitorThread deploymentMonitorThread;
    protected WebAppBackendInstance webAppBackendInstance;

    /**
     * Guarded by its own monitor in the three methods below; run passes this object to the
     * DeploymentMonitorThread as its RunningProcessList.
     */
    protected List<RegularProcess> running = Lists.newArrayList();


    public AbstractWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx,
                                          JsonObject userVariables,
                                          WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir, APITicketService.Ticket ticket,
                                          DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        this.webApp = webApp;
        this.containerConfig = containerConfig;
        this.authCtx = authCtx;
        this.userVariables = userVariables;
        this.launchInfo = launchInfo;
        this.securityInfo = securityInfo;
        this.workingDir = workingDir;
        this.ticket = ticket;
        this.backendLog = backendLog;
        this.setupLog = setupLog;
        this.smartLogTailBuilder = smartLogTailBuilder;
        // Computed here rather than in prepareRun so that kill, gatherFilesForDiagnostic and
        // getPrototype have the id even before a run is prepared.
        this.executionId = createExecutionId(webApp.type, launchInfo.backendId);
        SpringUtils.getInstance().autowire(this);
    }

    // DeploymentMonitorThread.RunningProcessList implementation
    @Override
    public void addRunning(RegularProcess toClose) {
        // Lock on the list itself, so adds and removes from other threads do not corrupt it.
        synchronized (running) {
            running.add(toClose);
        }
    }
    @Override
    public void removeRunning(RegularProcess toClose) {
        synchronized (running) {
            running.remove(toClose);
        }
    }
    @Override
    public List<RegularProcess> getRunning() {
        synchronized (running) {
            // Returns a copy made under the lock, so callers such as killRunningProcesses can
            // iterate while other threads keep adding or removing entries.
            return Lists.newArrayList(running);
        }
    }

    @Override
    public void killRunningProcesses() {
        // Works on the snapshot; a process whose kill throws is logged and the loop goes on with
        // the rest.
        for (RegularProcess p : getRunning()) {
            try {
                p.evilKill();
            } catch (IOException e) {
                logger.error("Could not stop process " + p, e);
            }
        }
    }

    /**
     * Builds a lowercase id capped at 44 characters by giving the type part whatever length the
     * suffix leaves; for backendId "abc" the suffix "-abc" has 4 characters, so the normalized
     * type gets a budget of 40. Being static and deterministic lets cleanupKernel recompute the
     * same id without an instance.
     */
    private static String createExecutionId(String webAppType, String backendId) {
        String suffix = "-" + backendId;
        int remainingLength = 44 - suffix.length();
        // Lowercasing keeps the id usable in Kubernetes names and label values, which must be
        // lowercase.
        return (KubernetesExecUtils.getNormalizedId(webAppType, remainingLength) + suffix).toLowerCase();
    }

    /**
     * Deletes the deployment and the resources described by the yaml files of the working dir,
     * and returns an exposable describing the backend that was running there.
     */
    public static Exposables.Exposable cleanupKernel(AuthCtx authCtx, WebApp webApp, ContainerExecRuntimeConfig containerConfig,
                                          WebAppLaunchInfo launchInfo, final File workingDir,
                                          DKUtils.RotatingAttachableLoggingSubscription setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder, JsonObject exposableInfo) {
        // Recomputed with the same inputs as the constructor, so the label selector matches the
        // deployment created by an earlier run of this backend.
        String executionId = createExecutionId(webApp.type, launchInfo.backendId);
        try {
            // Deletes by label selector rather than by file, so the deployment is removed even if
            // its manifest is no longer in the working dir.
            ProcessBuilder cleanupDeploymentProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, true,
                    "delete", "deployment", "-l", "daltetra.com/dku-execution-id=" + executionId));
            cleanupDeploymentProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            cleanupDeploymentProcessBuilder.directory(workingDir);
            setupLog.handle("Cleanup deployment " + Joiner.on(" ").join(cleanupDeploymentProcessBuilder.command()), false);
            RegularProcess cleanupDeploymentProcess = new RegularProcess(cleanupDeploymentProcessBuilder, workingDir);
            cleanupDeploymentProcess.start();
            DKUtils.ExecOutputConsumer cleanupDeploymentEoc = new DKUtils.ExecOutputConsumer()
                    .withOutputConsumer(setupLog)
                    .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withErrorConsumer(setupLog)
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withTimestamps(true)
                    .withLineContext("[k8s] ");
            // Output is consumed while the process runs so kubectl does not block on a full pipe;
            // lines go both to the setup log and to the log tail with a "[k8s] " prefix.
            cleanupDeploymentEoc.start(cleanupDeploymentProcess.getInputStream(), cleanupDeploymentProcess.getErrorStream(), null);
            int rv = cleanupDeploymentProcess.waitFor();
            // A non-zero exit throws into the catch just below, which only logs a warning; finish
            // is called only on success.
            if (rv != 0) {
                throw new Exception("Unable to cleanup deployment " + rv);
            } else {
                cleanupDeploymentEoc.finish();
            }
        } catch (Exception e) {
            logger.warn("Deployment cleanuping failed", e);
        }

        // Runs even when the first step failed, deleting every object described by any .yaml file
        // left in the working dir, which includes the secret, deployment, hpa and pdb files
        // prepareRun writes there.
        try {
            // listFiles returns null when the directory is missing or cannot be read, hence the
            // null check; an empty result skips the delete call entirely.
            File[] yamlFiles = workingDir.listFiles((f,n) -> n.endsWith(".yaml"));
            if (yamlFiles !=  null && yamlFiles.length > 0) {
                List<String> deploymentStartFiles = Lists.newArrayList();
                for (File f : yamlFiles) {
                    deploymentStartFiles.add("-f");
                    deploymentStartFiles.add(f.getAbsolutePath());
                }
                KubernetesExecUtils.delete(authCtx, webApp.projectKey, containerConfig, true, deploymentStartFiles.toArray(new String[0]));
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers higher up can still see the interruption
            // after it is logged.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while cleaning up Kubernetes deployment", e);
        } catch (Exception e) {
            logger.warn("Deployment cleanup failed", e);
        }

        // The returned exposable matches the backend by its execution id selector and carries
        // annotations naming the submitter, install, project and webapp.
        return new Exposables.KubernetesExposable() {
            @Override
            public int getContainerizedPort() {
                // Port comes from the stored exposable info when present, e.g. {"exposedPort":
                // 8080} gives 8080, and otherwise falls back to 10000, the same port prepareRun
                // uses.
                return exposableInfo.has("exposedPort") ? exposableInfo.get("exposedPort").getAsInt() : 10000;
            }

            @Override
            public String getExposedService() {
                return "backend";
            }

            @Override
            public File getTmpDir() {
                return workingDir;
            }

            @Override
            public String getNamePrefix() {
                return "dku-webapp";
            }

            @Override
            public Map<String, String> getLabels() {
                return new HashMap<>();
            }

            @Override
            public String getExecutionId() {
                return executionId;
            }

            @Override
            public Map<String, String> getAnnotations() {
                Map<String, String> annotations = new HashMap<>();
                annotations.put("daltetra.com/dku-execution-id", executionId);
                annotations.put("daltetra.com/dku-execution-type", ComputeResourceUsageContext.ComputeResourceUsageContextType.WEBAPP_BACKEND.name());
                annotations.put("daltetra.com/dku-exec-submitter", authCtx.getIdentifier());
                annotations.put("daltetra.com/dku-install-id", ApplicationConfigurator.getInstallId());
                annotations.put("daltetra.com/dku-project-key", webApp.projectKey);
                annotations.put("daltetra.com/dku-webapp-id", webApp.id);
                return annotations;
            }

            @Override
            public Map<String, String> getSelectors() {
                Map<String, String> selectors = new HashMap<>();
                selectors.put("daltetra.com/dku-execution-id", executionId);
                return selectors;
            }

            @Override
            public String getPropertiesPrefix() {
                return "webapp";
            }

            @Override
            public List<SimpleKeyValue> getProperties() {
                return Lists.newArrayList();
            }
        };
    }

    @Override
    public MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        // Kept for run, which hands it to the DeploymentMonitorThread; it is also passed to the
        // image lookup below.
        this.webAppBackendInstance = webAppBackendInstance;
        // Asked of the subclass first; its JSON form is what gets recorded in the remote runs
        // registry.
        Object command = getCommand();

        // The same env version feeds both the EnvFullRef recorded for the run and the image tag
        // lookup, so the registry and the image agree.
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(launchInfo.envName, getEnvLang(), webApp.projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(getEnvLang(), launchInfo.envName, envVersion);
        // Registers the run under executionId; this must precede the RemoteRunsRegistry.get call
        // further down, which attaches the environment to this entry.
        RemoteRunsRegistry.add(executionId, authCtx, webApp.projectKey, workingDir.getPath(), workingDir.getPath(), getExecutionType(), JSON.json(command), "" , Collections.emptyList(), Collections.emptyList(), Collections.singletonList(env));

        ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

        // Fetches or rebuilds base image
        ContainerExecImagesHelper.ImageTagRef imageTagRef = ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC, getEnvLang(), launchInfo.envName, envVersion, webAppBackendInstance);
        // Full image reference including the repository URL; it is written into the deployment
        // manifest.
        String imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);

        RemoteRunEnvDef envRsrc = new RemoteRunEnvDef();
        envRsrc.runsRemotely = false;
        envRsrc.cwd = workingDir.getAbsolutePath();
        EnvironmentStash envStash = getEnvironmentForRemoteKernel();
        // When no user variables were given, customVariables keeps whatever
        // getEnvironmentForRemoteKernel left in it.
        if (this.userVariables != null) {
            envStash.customVariables = JSON.parse(this.userVariables, new TypeToken<Map<String, Object>>(){});
        }

        if (launchInfo.pluginId != null) {
            // Plugin variables are only added for plugin webapps, and the resource folder points
            // at a path inside the container, not on the host.
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, "/home/daltetra/plugin/resource");
        }
        if (launchInfo.config != null) {
            // The custom config is stored as compact JSON while the plugin config below is
            // pretty-printed.
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }
        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }
        envStash.copyToRemoteRunEnvDef(envRsrc, false, false, false);
        envRsrc.jobId = executionId;
        // Attaches the environment definition to the registry entry created at the start of this
        // method.
        RemoteRunsRegistry.get(executionId).envResource = envRsrc;

        logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s', executionId=%s",
                containerConfig.name, imageId, executionId);

        // Build K8S deployment
        File secretFile = new File(workingDir, "secret_" + executionId + ".yaml");
        // Every manifest name embeds executionId and ends in .yaml, so cleanupKernel's sweep of
        // *.yaml files in the working dir finds them.
        File deploymentFile = new File(workingDir, "deployment_" + executionId + ".yaml");
        File autoscalerFile = new File(workingDir, "hpa_" + executionId + ".yaml");
        File pdbFile = new File(workingDir, "pdb_" + executionId + ".yaml");

        // Secret and deployment are always applied; the autoscaler and disruption budget are added
        // only when enabled, and kill later deletes exactly this list.
        deploymentStartFiles = Lists.newArrayList("-f", secretFile.getAbsolutePath(), "-f", deploymentFile.getAbsolutePath());
        if (webApp.params.infra.scaling.hpa) {
            deploymentStartFiles.add("-f");
            deploymentStartFiles.add(autoscalerFile.getAbsolutePath());
        }
        if (webApp.params.infra.podDisruptionBudget.enable) {
            deploymentStartFiles.add("-f");
            deploymentStartFiles.add(pdbFile.getAbsolutePath());
        }

        // Cluster id and container limits are only used for resource usage reporting here.
        String k8sClusterId = new ClusterSelector().getClusterForProject(webApp.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        ContainerExecUtils.K8SContainerLimits k8sContainerLimits = containerConfig.kubernetesRuntimeConfig.kubernetesResources;
        // Start is reported before kubectl runs; run reports completion on each of its exit paths
        // once kubectl has been started.
        cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId, k8sContainerLimits, containerConfig.name).reportStartNoFail();

        // Only the command is built here; run starts it.
        String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, webApp.projectKey, buildConfig, containerConfig, deploymentStartFiles.toArray(new String[0]));
        ProcessBuilder startProcessBuilder = new ProcessBuilder();
        startProcessBuilder.directory(workingDir);
        startProcessBuilder.command(cmd);
        // This same environment map is passed into the deployment description at the
        // getDeploymentConfForWebapp call below.
        startProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));

        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId, containerConfig, webApp.projectKey);

        // The secret manifest carries the API ticket secret for the backend.
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret());
        WebAppBackendInfra infra = webApp.params.infra;

        // Emitted only when positive: 600 gives "progressDeadlineSeconds: 600", while 0 gives an
        // empty section.
        String progressDeadlineSection = infra.scaling.progressDeadlineSeconds > 0 ? ("progressDeadlineSeconds: " + infra.scaling.progressDeadlineSeconds) : "";
        String deploymentDesc = KubernetesExecUtils.getDeploymentConfForWebapp(authCtx, executionId, webApp.projectKey, laa, startProcessBuilder.environment(), imageId, containerConfig, infra.scaling.initialReplicas, getReadinessProbe(), progressDeadlineSection);
        if (logger.isTraceEnabled()) {
            logger.trace("deployment=\n" + deploymentDesc);
        }
        // The modifier runs only when it names a runnable type, and its output replaces the
        // description before it is written and before the autoscaler reads the deployment name
        // from it.
        if (infra.deploymentModifier != null && StringUtils.isNotBlank(infra.deploymentModifier.runnableType)) {
            deploymentDesc = applyModification(deploymentDesc, infra.deploymentModifier);
        }
        // Files are written only after all edits, so the applied manifests match the final
        // description.
        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(deploymentFile, deploymentDesc);

        // The autoscaler needs the target deployment name, read from metadata.name of the first
        // YAML document of the possibly modified description.
        if (webApp.params.infra.scaling.hpa) {
            YamlUtils yamlUtils = new YamlUtils();
            List<JsonElement> jsonElements = yamlUtils.yamlToJsonElements(deploymentDesc);
            JsonElement elem = jsonElements.get(0);
            // If the first document is not an object, has no metadata object or no string name,
            // the name falls back to an empty string rather than failing.
            String deploymentName = (elem != null && elem.isJsonObject()) ? Optional.ofNullable(elem.getAsJsonObject().get("metadata"))
                    .filter(JsonElement::isJsonObject)
                    .map(JsonElement::getAsJsonObject)
                    .map(meta -> meta.get("name"))
                    .filter(JsonElement::isJsonPrimitive)
                    .map(JsonElement::getAsString).orElse("") : "";

            String autoscalerDesc = KubernetesExecUtils.getAutoscalerConf(executionId, deploymentName, containerConfig, infra.scaling);
            DKUFileUtils.writeFileUTF8(autoscalerFile, autoscalerDesc);
        }
        if (webApp.params.infra.podDisruptionBudget.enable) {
            String pdbDesc = KubernetesExecUtils.getPodDisruptionBudgetConf(executionId, infra.podDisruptionBudget);
            DKUFileUtils.writeFileUTF8(pdbFile, pdbDesc);
        }

        // Created now but started by run on the apply process's streams; lines go to the log tail
        // and the setup log with a "[k8s] " prefix.
        DKUtils.ExecOutputConsumer startEoc = new DKUtils.ExecOutputConsumer()
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(setupLog)
                .withErrorConsumer(setupLog)
                .withTimestamps(true)
                .withLineContext("[k8s] ");
        // Port 10000 matches getPrototype's containerized port and cleanupKernel's default.
        return new KubernetesMainKernelProcess(startProcessBuilder, startEoc, executionId, 10000, KubernetesExecUtils.getPodName(executionId), authCtx, webApp.projectKey, webApp.id);
    }

    protected String applyModification(String yaml, K8SAPIDeploymentInfra.K8SYamlModifier modifier) throws DKUSecurityException, Exception {
        // Context handed to the YAML modifier: it marks the usage as webapp and gives fixed
        // metrics paths and port 9000.
        JsonObject ctx = new JsonObject();
        ctx.addProperty("usage", "webapp");
        ctx.addProperty("metricsJsonPath", "/metrics-json");
        ctx.addProperty("metricsPrometheusPath", "/metrics-prometheus");
        ctx.addProperty("metricsPort", "9000");
        return KubernetesExecUtils.applyYamlModifier(authCtx, webApp.projectKey, containerConfig, yaml, modifier, workingDir, ctx);
    }

    protected abstract Object getCommand() throws Exception;

    protected abstract String getReadinessProbe();

    protected abstract CodeEnvModel.EnvLang getEnvLang();

    protected abstract RemoteRunsRegistry.ExecutionType getExecutionType();

    @Override
    public void run(MainKernelProcess mainKernelProcess) throws Exception {
        // Expects the MainKernelProcess returned by prepareRun, whose process builder holds the
        // kubectl apply command and whose manifests are already written.
        logger.info("Running kubectl");
        logLine("Start kernel with " + Joiner.on(" ").join(mainKernelProcess.pb.command()));
        RegularProcess startProcess = new RegularProcess(mainKernelProcess.pb, workingDir);
        startProcess.start();
        // Output consumption starts before waitFor so kubectl cannot stall on a full pipe; finish
        // is called once it exits.
        mainKernelProcess.eoc.start(startProcess.getInputStream(), startProcess.getErrorStream(), null);
        int startReturnValue = startProcess.waitFor();
        mainKernelProcess.eoc.finish();
        logger.info("kubectl process returned " + startReturnValue);

        // On a failed apply, resource usage is closed before throwing, since no monitoring will
        // follow.
        if (startReturnValue != 0) {
            if (cru != null) cru.reportCompleteNoFail();
            throw new Exception("kubectl failed to start deployment : " + startReturnValue);
        }

        // The cast holds only for a process built by prepareRun here.
        String deploymentName = ((KubernetesMainKernelProcess)mainKernelProcess).getDeploymentName();
        this.deploymentMonitorThread = new DeploymentMonitorThread(authCtx, webApp.projectKey, deploymentName, containerConfig,
                executionId, webAppBackendInstance, webApp.params.infra.scaling.initialReplicas, workingDir, backendLog, setupLog, smartLogTailBuilder, this);
        // doRollout is called in the current thread before the monitor thread is started.
        this.deploymentMonitorThread.doRollout();
        // An error.json in the working dir after rollout means monitoring is skipped and usage is
        // closed right away.
        if (new File(workingDir, "error.json").exists()) {
            logger.warn("Rollout stopped because an error.json was seen, not starting the deployment monitoring");
            if (cru != null) cru.reportCompleteNoFail();
            return;
        }
        this.deploymentMonitorThread.start();
        // join makes run block until the monitor thread ends, so completion is reported only after
        // that.
        this.deploymentMonitorThread.join();
        if (cru != null) cru.reportCompleteNoFail();
        logger.info("Monitor thread done");
    }

    /**
     * Writes a line to the logger, then "[<timestamp>] [k8s] <line>" to the setup log and the log
     * tail; a setup log IOException is only logged, and the tail is still appended.
     */
    public void logLine(String line) {
        logger.info(line);
        String lineWithTimestampAndContext = "[" + dateFormat.format(Instant.now()) + "] [k8s] " + line;
        try {
            setupLog.handle(lineWithTimestampAndContext, false);
        } catch (IOException e) {
            logger.warn("Unable to log to rotating file", e);
        }
        smartLogTailBuilder.appendLine(lineWithTimestampAndContext);
    }

    /**
     * Fills remote defaults and communication variables first, then sets the API ticket, project
     * key and, only when the env name is not blank, DKU_CODE_ENV_NAME.
     */
    protected EnvironmentStash getEnvironmentForRemoteKernel() {
        EnvironmentStash envStash = new EnvironmentStash();
        envStash.fillDefaultForRemote();

        envStash.fillCommunicationVars();

        envStash.apiTicket = ticket.getSecret();

        envStash.projectKey = webApp.projectKey;

        if (StringUtils.isNotBlank(launchInfo.envName)) {
            envStash.env.put("DKU_CODE_ENV_NAME", launchInfo.envName);
        }

        return envStash;
    }

    @Override
    public Integer getPid() {
        return null; // not a process, it's pods
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting webapp log tail");
        return smartLogTailBuilder.get();
    }

    @Override
    public Exception getWebAppProcessRunException() {
        return null;
    }

    @Override
    public void kill() {
        logger.warn("Will kill Kubernetes deployment");
        killRunningProcesses();
        try {
            if (deploymentStartFiles != null) {
                KubernetesExecUtils.delete(authCtx, webApp.projectKey, containerConfig, true, deploymentStartFiles.toArray(new String[0]));
            }
        } catch (IOException e) {
            logger.error("Could not stop Kubernetes deployment", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while stopping Kubernetes deployment", e);
        }
        if (deploymentMonitorThread != null) {
            deploymentMonitorThread.kill();
        }
    }

    /**
     * Maps a path relative to each pod's diagnostic folder to an absolute path inside the pod;
     * gatherFilesForDiagnostic copies each entry with kubectl cp.
     */
    protected Map<String, String> getRetrievableFiles() {
        Map<String, String> retrievable = new HashMap<>();
        retrievable.put("container-nginx/nginx.conf", "/home/daltetra/nginx.conf");
        retrievable.put("container-nginx/access.log", "/home/daltetra/nginx/access.log");
        return retrievable;
    }

    @Override
    public void gatherFilesForDiagnostic(File runDir) {
        String labelsFilter = "daltetra.com/dku-execution-id=" + executionId;
        List<String> podIds = new ArrayList<>();
        try {
            ProcessBuilder listPodsProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, false,
                    "get", "pods", "-o", "json", "-l", labelsFilter, "--request-timeout=30s"));
            listPodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            listPodsProcessBuilder.directory(workingDir);
            // Pod names come from items[].metadata.name of the JSON listing; if the listing fails,
            // podIds stays empty and the per-pod steps are skipped, while the describe steps still
            // run.
            byte[] podListOut = DKUtils.execAndGetOutput(listPodsProcessBuilder);
            JsonObject podList = JSON.parse(new ByteArrayInputStream(podListOut), JsonObject.class);
            JsonArray items = podList.get("items").getAsJsonArray();
            for (JsonElement item: items) {
                String podId = item.getAsJsonObject().get("metadata").getAsJsonObject().get("name").getAsString();
                podIds.add(podId);
            }
        } catch (Exception e) {
            logger.warn("Unable to retrieve list of pods for " + executionId + " : " + ExceptionUtils.getMessageWithCauses(e));
        }
        for (String objectType : new String[]{"deployments", "pods", "services", "ingresses", "hpa", "gateway", "httproute"}) {
            // Each object type is tried on its own, so one failing describe does not stop the
            // others.
            try {
                ProcessBuilder infoProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, false,
                        "describe", objectType, "-l", labelsFilter, "--request-timeout=30s"));
                infoProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                infoProcessBuilder.directory(workingDir);
                byte[] data = DKUtils.execAndGetOutput(infoProcessBuilder);
                File localFile = new File(runDir, "deployment-info/" + objectType + ".txt");
                DKUFileUtils.mkdirsParent(localFile);
                FileUtils.writeByteArrayToFile(localFile, data);
            } catch (Exception e) {
                logger.warn("Unable to retrieve list of " + objectType + " for " + executionId + " : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

        Map<String, String> retrievable = getRetrievableFiles();
        for (String podId : podIds) {
            File podDir = new File(runDir, podId);
            try {
                ProcessBuilder psProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, false,
                        "exec", podId, "--request-timeout=30s", "--", "ps", "-ef"));
                psProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                psProcessBuilder.directory(workingDir);
                byte[] data = DKUtils.execAndGetOutput(psProcessBuilder);
                File localFile = new File(podDir, "pod-info/ps.txt");
                DKUFileUtils.mkdirsParent(localFile);
                FileUtils.writeByteArrayToFile(localFile, data);
            } catch (Exception e) {
                logger.warn("Unable to list processes in pod : " + ExceptionUtils.getMessageWithCauses(e));
            }

            try {
                ProcessBuilder findProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, false,
                        "exec", podId, "--request-timeout=30s", "--", "find", "/home/daltetra", "-ls"));
                findProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                findProcessBuilder.directory(workingDir);
                File localFile = new File(podDir, "pod-info/home_dir_listing.txt");
                DKUFileUtils.mkdirsParent(localFile);
                // The find listing is streamed straight to the file rather than held in memory
                // like the other outputs.
                try (OutputStream os = new FileOutputStream(localFile)) {
                    DKUtils.execAndCaptureOutput(findProcessBuilder, os);
                }
            } catch (Exception e) {
                logger.warn("Unable to list files in pod : " + ExceptionUtils.getMessageWithCauses(e));
            }


            try { // copy the retrievable files out of the pod
                for (Map.Entry<String, String> retrieved : retrievable.entrySet()) {
                    File localFile = new File(podDir, retrieved.getKey());
                    DKUFileUtils.mkdirsParent(localFile);
                    // Each file copy is tried on its own, so one missing file does not stop the
                    // rest; the outer catch covers failures such as creating the parent folders.
                    try {
                        ProcessBuilder cpFileProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, false,
                                "cp", "--request-timeout=30s", String.format("%s:%s", podId, retrieved.getValue()), localFile.getAbsolutePath()));
                        cpFileProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                        cpFileProcessBuilder.directory(workingDir);
                        DKUtils.execAndLogThrows(cpFileProcessBuilder);
                    } catch (Exception e) {
                        logger.warn("Unable to retrieve file from pod " + podId + " : " + ExceptionUtils.getMessageWithCauses(e));
                    }
                }
            } catch (Exception e) {
                logger.warn("Unable to retrieve data from pod " + podId + " : " + ExceptionUtils.getMessageWithCauses(e));
            }
        }

    }

    @Override
    public Exposables.Exposable getPrototype() {
        return new Exposables.KubernetesExposable() {

            @Override
            public File getTmpDir() {
                return workingDir;
            }

            @Override
            public String getNamePrefix() {
                return "dku-webapp";
            }

            @Override
            public String getExecutionId() {
                return executionId;
            }

            // Extra labels
            @Override
            public Map<String, String> getLabels() {
                return Map.of();
            }

            // Extra annotations
            @Override
            public Map<String, String> getAnnotations() {
                return Map.of();
            }

            @Override
            public Map<String, String> getSelectors(){
                return Map.of();
            }

            @Override
            public String getPropertiesPrefix() {
                return "webapp";
            }

            @Override
            public List<SimpleKeyValue> getProperties() {
                return List.of();
            }

            // Information about exposed port
            @Override
            public String getExposedService() {
                return "backend";
            }

            @Override
            public int getContainerizedPort() {
                return 10000;
            }

        };
    }

    /**
     * Static so that the static cleanupKernel can log too; it is set when the class loads.
     */
    static DKULogger logger = DKULogger.getLogger("dku.webapps.kubernetes");
}
