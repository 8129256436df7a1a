/*
 * Runs a web app backend as a Kubernetes deployment driven by kubectl, with subclasses supplying
 * the command, readiness probe, code env language and execution type. prepareRun must come first:
 * it registers a remote run, builds the environment, writes secret, deployment and optional
 * autoscaler YAML into the working dir and returns an unstarted kubectl apply process. run
 * executes that process, then blocks on a DeploymentMonitorThread that receives this object as its
 * running-process list, so the list is shared across threads. kill stops tracked processes and
 * deletes the resources named by the same YAML files, while the static cleanupKernel deletes
 * leftover deployments by execution-id label.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.apideployer.datamodel.config.K8SDeploymentInfra;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DeploymentMonitorThread;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractWebAppKubernetesKernel implements WebAppBackendKernel, DeploymentMonitorThread.RunningProcessList {

    protected final WebApp webApp;
    protected final AuthCtx authCtx;
    protected final JsonObject userVariables;
    protected final WebAppLaunchInfo launchInfo;
    protected final ContainerExecRuntimeConfig containerConfig;
    protected final APITicketService.Ticket ticket;
    protected final File workingDir;
    protected final DKUtils.LineSubscriptionAttacher mainLog;
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;

    protected final WebAppSecurityInfo securityInfo;
    /**
     * Set in the constructor from the app type and backend id, so cleanupKernel can rebuild the
     * same value without an instance.
     */
    protected String executionId;
    /**
     * Null until prepareRun reports the start; run checks for null before reporting completion.
     */
    protected ComputeResourceUsage cru;

    /**
     * The "-f path" argument pairs built in prepareRun; kill reuses them so deletion targets
     * exactly the applied resources, and null means nothing was prepared.
     */
    protected ArrayList<String> deploymentStartFiles;
    protected DeploymentMonitorThread deploymentMonitorThread;
    protected WebAppBackendInstance webAppBackendInstance;

    /**
     * Accessed under its own lock because the monitor thread gets this object as its
     * RunningProcessList.
     */
    protected List<RegularProcess> running = Lists.newArrayList();

    public AbstractWebAppKubernetesKernel(WebApp webApp, ContainerExecRuntimeConfig containerConfig, AuthCtx authCtx,
                                  JsonObject userVariables, WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, File workingDir,
                                  APITicketService.Ticket ticket, DKUtils.LineSubscriptionAttacher mainLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        this.webApp = webApp;
        this.containerConfig = containerConfig;
        this.authCtx = authCtx;
        this.userVariables = userVariables;
        this.launchInfo = launchInfo;
        this.securityInfo = securityInfo;
        this.workingDir = workingDir;
        this.ticket = ticket;
        this.mainLog = mainLog;
        this.smartLogTailBuilder = smartLogTailBuilder;
        // Computed before autowiring so the id is ready for every later step.
        this.executionId = createExecutionId(webApp.type, launchInfo.backendId);

        // Injects Spring dependencies into this object after all final fields are assigned.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void addRunning(RegularProcess toClose) {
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
            // Returns a copy so callers such as killRunningProcesses can iterate without holding
            // the lock while processes are added or removed.
            return Lists.newArrayList(running);
        }
    }

    @Override
    public void killRunningProcesses() {
        for (RegularProcess p : getRunning()) {
            try {
                // A failure on one process is logged and the loop moves on, so the rest are still
                // killed.
                p.evilKill();
            } catch (IOException ioe) {
                logger.error("Could not stop process " + p, ioe);
            }
        }
    }


    /**
     * Kubernetes label values are capped at 63 characters, so the normalized type gets 63 minus
     * the suffix length: for backendId "abc" the suffix "-abc" leaves 59, and the whole result is
     * lowercased.
     */
    private static String createExecutionId(String webAppType, String backendId) {
        String suffix = "-" + backendId;
        return (KubernetesExecUtils.getNormalizedId(webAppType, 63-suffix.length()) + suffix).toLowerCase();
    }

    public static Exposables.Exposable cleanupKernel(AuthCtx authCtx, WebApp webApp, ContainerExecRuntimeConfig containerConfig, WebAppLaunchInfo launchInfo,
                                                     File workingDir, DKUtils.RotatingLoggingSubscription mainLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        // Recomputes the same id the constructor would, matching the label written on deployments
        // for this backend.
        String executionId =createExecutionId(webApp.type, launchInfo.backendId);

        try {
            // Deletes every deployment whose execution-id label equals this id, so stale
            // deployments from an earlier launch are removed.
            ProcessBuilder cleanupDeploymentProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, webApp.projectKey, containerConfig, true,
                    "delete", "deployment", "-l", "daltetra.com/dku-execution-id=" + executionId));
            cleanupDeploymentProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
            cleanupDeploymentProcessBuilder.directory(workingDir);
            mainLog.handle("Cleanup deployment " + Joiner.on(" ").join(cleanupDeploymentProcessBuilder.command()), false);
            RegularProcess cleanupDeploymentProcess = new RegularProcess(cleanupDeploymentProcessBuilder, workingDir);
            cleanupDeploymentProcess.start();
            DKUtils.ExecOutputConsumer cleanupDeploymentEoc = new DKUtils.ExecOutputConsumer()
                .withOutputConsumer(mainLog.getSubSubscription("[k8s] "))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withErrorConsumer(mainLog.getSubSubscription("[k8s] "))
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
            cleanupDeploymentEoc.start(cleanupDeploymentProcess.getInputStream(), cleanupDeploymentProcess.getErrorStream(), null);
            // On a nonzero exit the exception skips finish() and lands in the catch below, so
            // cleanup failure is only logged.
            int rv = cleanupDeploymentProcess.waitFor();
            if (rv != 0) {
                throw new Exception("Unable to cleanup deployment " + rv);
            }
            cleanupDeploymentEoc.finish();

        } catch (Exception e) {
            // Errors are swallowed, so the exposable below is returned whether or not deletion
            // worked.
            logger.warn("Deployment cleanuping failed", e);
        }

        // Describes the deployment for exposure; port 10000 matches the port prepareRun passes to
        // KubernetesMainKernelProcess.
        return new Exposables.KubernetesExposable() {

            @Override
            public int getContainerizedPort() {
                return 10000;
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
            public List<String> getLabels() {
                return Lists.newArrayList();
            }

            @Override
            public String getExecutionId() {
                return executionId;
            }

            @Override
            public List<String> getAnnotations() {
                // Annotation and selector both key on the execution id, the same label cleanup
                // deletes by.
                return Lists.newArrayList(String.format("daltetra.com/dku-execution-id: %s", executionId));
            }

            @Override
            public List<String> getSelectors() {
                return Lists.newArrayList(String.format("daltetra.com/dku-execution-id: %s", executionId));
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
    public WebAppBackendKernel.MainKernelProcess prepareRun(WebAppBackendInstance webAppBackendInstance, ExposedEndpointConsumer.ExposedEndpoint expectedExposedEndpoint) throws Exception {
        // Kept for run, which hands it to the monitor thread.
        this.webAppBackendInstance = webAppBackendInstance;

        // Fetched first because its JSON form is stored in the registry entry below.
        Object command = getCommand();

        // The resolved version is used both for the registry's env reference and for the image tag
        // lookup.
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(
                launchInfo.envName, getEnvLang(), webApp.projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(getEnvLang(), launchInfo.envName, envVersion);

        // register a job in RemoteRunsRegistry for this deployment
        RemoteRunsRegistry.add(executionId, authCtx, webApp.projectKey, workingDir.getPath(), workingDir.getPath(), getExecutionType(),
                JSON.json(command),"", Collections.emptyList(),
                Collections.emptyList(), Collections.singletonList(env));

        // Figure out which image to use
        String imageId = ContainerExecImagesHelper.getImageTagToUse(
                containerConfig.dockerHost, containerConfig.baseImage, ContainerExecUtils.BaseImageType.EXEC, getEnvLang(), launchInfo.envName, envVersion);
        // When a repository URL is set it is normalized with PathUtils.slashes and prefixed to the
        // tag; otherwise the tag is used as is.
        if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
            imageId = PathUtils.slashes(containerConfig.repositoryURL, false, true,
                    true, "")  + imageId;
        }

        // register envResource into RemoteRunsRegistry
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = workingDir.getAbsolutePath();
        EnvironmentStash envStash = getEnvironmentForRemoteKernel();
        if (userVariables != null) {
            // User variables replace the stash's custom variables as a string-keyed map.
            envStash.customVariables = JSON.parse(userVariables, new TypeToken<Map<String, Object>>() {});
        }

        if (launchInfo.pluginId != null) {
            envStash.env.put("DKU_PLUGIN_ID", launchInfo.pluginId);
            // Plugin resources are addressed by a fixed path inside the container.
            WebAppBackend.putResourceFolderEnvironmentVariable(envStash.env, "/home/daltetra/plugin/resource");
        }

        // The web app config is passed as compact JSON, while the plugin config below uses
        // pretty-printed JSON.
        if (launchInfo.config != null) {
            envStash.env.put("DKU_CUSTOM_WEBAPP_CONFIG", JSON.json(launchInfo.config));
        }

        if (launchInfo.pluginConfig != null) {
            envStash.env.put("DKU_PLUGIN_CONFIG", JSON.pretty(launchInfo.pluginConfig));
        }
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
        envResource.jobId = executionId;
        // remember this resource info in the registry
        RemoteRunsRegistry.get(executionId).envResource = envResource;

        logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s', executionId=%s", containerConfig.name, imageId, executionId);

        // generates deployment conf files
        File secretFile = new File(workingDir, "secret_" + executionId + ".yaml");
        File deploymentFile = new File(workingDir, "deployment_" + executionId + ".yaml");
        File autoscalerFile = new File(workingDir, "hpa_" + executionId + ".yaml");
        // Without autoscaling this holds four elements (two -f pairs); with hpa a third pair makes
        // six, and that file is written only in the same case.
        deploymentStartFiles = Lists.newArrayList("-f", secretFile.getAbsolutePath(), "-f", deploymentFile.getAbsolutePath());
        if (webApp.params.infra.scaling.hpa) {
            deploymentStartFiles.add("-f");
            deploymentStartFiles.add(autoscalerFile.getAbsolutePath());
        }

        // report on CRU ASAP
        String k8sClusterId = new ClusterSelector().getClusterForProject(webApp.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        // Usage is reported as started before kubectl runs; run reports completion on both the
        // failure path and after monitoring.
        cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId).reportStartNoFail();

        // launch deployment
        String[] cmd = KubernetesExecUtils.getKubeCtlApplyCommand(authCtx, webApp.projectKey, containerConfig, deploymentStartFiles.toArray(new String[] {}));
        ProcessBuilder startProcessBuilder = new ProcessBuilder();
        startProcessBuilder.directory(workingDir);
        startProcessBuilder.command(cmd);
        startProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(authCtx, executionId);

        // Builds the secret YAML from the ticket's secret so the pod can authenticate back.
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, ticket.getSecret());

        WebAppBackendInfra infra = webApp.params.infra;

        String deploymentDesc = KubernetesExecUtils.getDeploymentConfForWebapp(authCtx,
                executionId, webApp.projectKey,
                laa,
                startProcessBuilder.environment(),
                imageId,
                containerConfig,
                infra.scaling.initialReplicas, getReadinessProbe());
        logger.info("deployment=\n" + deploymentDesc);

        // The modifier runs only when it has a non-blank runnable type, and its output replaces
        // the YAML that gets written.
        if (infra.deploymentModifier != null && !StringUtils.isBlank(infra.deploymentModifier.runnableType)) {
            deploymentDesc = applyModification(deploymentDesc, infra.deploymentModifier);
        }

        // Files are written now because kubectl apply in run reads them from these paths.
        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(deploymentFile, deploymentDesc);

        if (webApp.params.infra.scaling.hpa) {
            String autoscalerDesc = KubernetesExecUtils.getAutoscalerConf(executionId, containerConfig, infra.scaling);
            DKUFileUtils.writeFileUTF8(autoscalerFile, autoscalerDesc);
        }

        // kubectl output and errors go both to the log tail and to the main log with a "[k8s] "
        // prefix.
        DKUtils.ExecOutputConsumer startEoc = new DKUtils.ExecOutputConsumer()
                .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        startEoc.withOutputConsumer(mainLog.getSubSubscription("[k8s] "));
        startEoc.withErrorConsumer(mainLog.getSubSubscription("[k8s] "));

        // The process is returned unstarted; run starts it.
        return new WebAppBackendKernel.KubernetesMainKernelProcess(startProcessBuilder, startEoc, executionId,
                10000, KubernetesExecUtils.getJobName(executionId));
    }

    /**
     * Gives the YAML modifier a context naming the usage and fixed metrics paths and port, then
     * returns the modified YAML.
     */
    protected String applyModification(String yaml, K8SDeploymentInfra.K8SYamlModifier modifier) throws DKUSecurityException, Exception {
        JsonObject ctx = new JsonObject();
        ctx.addProperty("usage", "webapp");
        ctx.addProperty("metricsJsonPath", "/metrics-json");
        ctx.addProperty("metricsPrometheusPath", "/metrics-prometheus");
        ctx.addProperty("metricsPort", "9000");

        return KubernetesExecUtils.applyYamlModifier(authCtx, webApp.projectKey, containerConfig, yaml, modifier, workingDir, ctx);
    }

    /**
     * Its result is serialized with JSON.json into the remote run registry entry.
     */
    protected abstract Object getCommand() throws Exception;
    /**
     * Passed into the generated deployment config.
     */
    protected abstract String getReadinessProbe();
    /**
     * Drives both env version resolution and image tag selection.
     */
    protected abstract CodeEnvModel.EnvLang getEnvLang();
    protected abstract RemoteRunsRegistry.ExecutionType getExecutionType();


    @Override
    public void run(WebAppBackendKernel.MainKernelProcess mainKernelProcess) throws Exception {
        logger.info("Running kubectl");
        mainLog.handle("Start kernel with " + Joiner.on(" ").join(mainKernelProcess.pb.command()), false);

        RegularProcess startProcess = new RegularProcess(mainKernelProcess.pb, workingDir);
        startProcess.start();
        mainKernelProcess.eoc.start(startProcess.getInputStream(), startProcess.getErrorStream(), null);
        int startReturnValue = startProcess.waitFor();
        // finish() runs only after waitFor, once kubectl has exited.
        mainKernelProcess.eoc.finish();
        logger.info("kubectl process returned "+ startReturnValue);
        // On kubectl failure usage is closed before throwing, since no monitor will run to close
        // it later.
        if (startReturnValue != 0) {
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            throw new Exception("kubectl failed to start job : " + startReturnValue);
        }

        // The cast requires the process returned by prepareRun; any other MainKernelProcess type
        // fails here.
        String deploymentName = ((KubernetesMainKernelProcess)mainKernelProcess).getDeploymentName();
        // Passing this lets the monitor register its processes in the shared running list, which
        // kill later stops.
        deploymentMonitorThread = new DeploymentMonitorThread(authCtx, webApp.projectKey, deploymentName,
                containerConfig, executionId, webAppBackendInstance, webApp.params.infra.scaling.initialReplicas,
                workingDir, mainLog, smartLogTailBuilder, this);
        // doRollout is called here on the current thread, before the monitor thread starts.
        deploymentMonitorThread.doRollout();
        deploymentMonitorThread.start();
        deploymentMonitorThread.join();

        if (cru != null) {
            cru.reportCompleteNoFail();
        }
        logger.info("Monitor thread done");
    }

    /**
     * Sends one line to the logger, the main log and the tail; a new sub-subscription is opened
     * per line and closed in finally even if writing fails.
     */
    public void logLine(String line) {
        logger.info(line);
        DKUtils.LineSubscription subLog = mainLog.getSubSubscription("[k8s] ");
        try {
            try {
                subLog.handle(line, false);
            } catch (IOException e) {
                logger.warn("Unable to log to rotating file", e);
            }
        } finally {
            try {
                subLog.close();
            } catch (IOException e) {
                logger.warn("Error while handling logs", e);
            }
        }
        smartLogTailBuilder.appendLine(line);
    }


    /**
     * Builds the base environment for the container from remote defaults plus communication
     * variables, the ticket's secret and the project key; prepareRun adds to it.
     */
    protected EnvironmentStash getEnvironmentForRemoteKernel() {
        EnvironmentStash envStash = new EnvironmentStash();
        envStash.fillDefaultForRemote();
        envStash.fillCommunicationVars();
        envStash.apiTicket = ticket.getSecret();
        envStash.projectKey = webApp.projectKey;
        return envStash;
    }

    @Override
    public Integer getPid() {
        return null;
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
        logger.warn("Will kill Kubernetes job");
        killRunningProcesses();

        // delete the deployed Kubernetes resources
        try {
            // If prepareRun never ran, the file list is null and no deletion is attempted.
            if(deploymentStartFiles != null) {
                KubernetesExecUtils.delete(authCtx, webApp.projectKey, containerConfig, true, deploymentStartFiles.toArray(new String[] {}));
            }
        } catch (IOException e) {
            logger.error("Could not stop Kubernetes job", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see the interruption.
            Thread.currentThread().interrupt();
            logger.error("Interrupted while stopping Kubernetes job", e);
        }

        if(deploymentMonitorThread != null) deploymentMonitorThread.kill();
    }

    /**
     * Shared by the static cleanupKernel and all instances.
     */
    static DKULogger logger = DKULogger.getLogger("dku.webapps.kubernetes");

}
