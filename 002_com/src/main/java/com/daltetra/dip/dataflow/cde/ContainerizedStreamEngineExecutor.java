/*
 * Runs a stream recipe inside a container, either through Docker or as a Kubernetes pod, and
 * reports its output, errors and warnings back to the job activity. run() registers the log file,
 * builds the JSON payload and remote-run environment, registers the execution in
 * RemoteRunsRegistry and resolves the image, then hands off to runInDocker or runInKubernetes
 * according to the container type. abort(), usually called from another thread through
 * notifyBeforeAborting, coordinates with the running method through status, abortNotified and
 * podDeletionStarted, which are only touched under the instance lock. An abort that arrives while
 * status is still NEW only raises a flag that the runner checks before starting. A later abort
 * first waits for a graceful end, then kills the container or deletes the pod unless the runner
 * already finished or is deleting it.
 */
package com.daltetra.dip.dataflow.cde;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.cluster.ContainerSettings;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.JobExecutionResultHandler;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.SemaphoreRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Executing a stream recipe in background
 *
 */
public class ContainerizedStreamEngineExecutor implements InitializableAbortableRecipeRunner {

    /**
     * Filled by the explicit autowire call in the constructor; supplies the auth context for
     * process execution, image settings selection and pod deletion during abort.
     */
    @Autowired
    protected JobAuthCtxService authCtxService;

    /**
     * Its single ticket provides the secret passed to the container as DKU_API_TICKET (or through
     * the Kubernetes secret) and the original user recorded in the remote-run registration.
     */
    @Autowired
    protected APITicketService apiTicketService;

    /**
     * Label handed to JobExecutionResultHandler when interpreting results and extracting errors
     * for this engine.
     */
    private static final String CONTAINERIZED_LANGUAGE_INFO = "containerized-dss-engine";

    /* Lower bound for the Xmx derived from the Kubernetes memory limit */
    public static final int CDE_MIN_XMX_MB = 2048;

    /**
     * Activity being run; source of the payload, the environment stash, the serialized activity
     * and the warnings context.
     */
    protected final JobActivity activity;
    protected final String recipeProjectKey;
    /**
     * May be null for the payload's containerConf, but run(), abort() and both runners read its
     * type and runtime configs.
     */
    protected ContainerExecRuntimeConfig containerConfig;
    /**
     * On Docker this is the container name; on Kubernetes it is the kubectl file arguments joined
     * by newlines. It stays null until a runner sets it, so an early abort logs null.
     */
    private String containerPodId;
    /**
     * Set once by abort(); checked under lock just before status becomes RUNNING so that an early
     * abort prevents the execution from starting.
     */
    private boolean abortNotified;
    private File mainLogFile;
    /**
     * Working directory of the execution: holds the payload context, pod and secret YAML, cleanup
     * log and the warnings file read at the end of run().
     */
    private AutoDelete recipeTmpDir;
    private String imageId;
    /**
     * Random id shared by the registry entry, Docker container name, Kubernetes pod name and
     * resource usage report.
     */
    private String executionId;
    private RemoteRunEnvDef envResource;
    /**
     * Lifecycle NEW to RUNNING to DONE; abort() polls for DONE to decide whether a kill is still
     * needed.
     */
    enum Status { NEW, RUNNING, DONE }
    private Status status = Status.NEW;

    // On Kubernetes, makes sure the pod deletion is requested only once, either by the normal cleanup or by the abort
    private boolean podDeletionStarted = false;

    /**
     * 10 seconds: how long abort() waits for the execution to end on its own before killing it.
     */
    private static final int DEFAULT_ABORT_TIMEOUT_MS = 10 /* s */ * 1000;
    private final int abortTimeoutMs;

    public ContainerizedStreamEngineExecutor(FlowRecipe recipe, JobActivity activity, ContainerExecRuntimeConfig containerConfig) {
        this.recipeProjectKey = recipe.getProjectKey();
        this.activity = activity;
        this.containerConfig = containerConfig;
        // The configurable parameter dku.jek.abort.cde.timeoutMs overrides the default timeout.
        abortTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.jek.abort.cde.timeoutMs", DEFAULT_ABORT_TIMEOUT_MS);
        // Done in the constructor so the injected services are present before run() or abort() use
        // them.
        SpringUtils.getInstance().autowire(this);
    }

    @Override
    public void init() throws Exception {
    }

    /**
     * Hook for subclasses to enrich the payload; called after containerConf is set and before the
     * payload is serialized.
     */
    protected void setExtraDef(ContainerizedDSSEngineDef payload) {}

    /**
     * Registers cde.log in the activity status as text output so the container output is visible
     * while the job runs; both runners stream into this file.
     */
    protected File getAndRegisterMainLogFile() throws IOException {
        File mainLogFile = FlowJobUtils.getJobTouchedFile("cde-recipe", "cde.log");
        JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Remote output", mainLogFile, "text/plain");
        return mainLogFile;
    }

    @Override
    public void run() throws Exception {
        mainLogFile = getAndRegisterMainLogFile();

        List<String> readablePaths = Lists.newArrayList();

        // this is the directory on the DSS executing side
        recipeTmpDir = FlowJobUtils.getTmpFolder("cde-recipe", "samplout");

        // this is the directory on the container side
        File contextPath = recipeTmpDir;

        // Prefix plus a small random key, normalized so it is usable in Kubernetes names.
        executionId = KubernetesExecUtils.getNormalizedExecutionId("stream-" + SecretKeyGenerator.generateSmall());

        ContainerizedDSSEngineDef payload = ContainerizedDSSEngineDef.buildFromContext(activity);
        payload.containerConf = containerConfig != null ? containerConfig.name : null;
        setExtraDef(payload);

        envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = true;
        envResource.cwd = recipeTmpDir.getAbsolutePath(); // we want a non-null path

        // Default remote environment plus visual-recipe settings of the activity, copied into the
        // env definition sent to the container.
        EnvironmentStash envStash = prepareEnvStash(new HashMap<String, String>());
        envStash.copyToRemoteRunEnvDef(envResource, false, false, true);
        // Set after the stash copy so the execution id is what the remote side sees as job id.
        envResource.jobId = executionId;

        // Must run before either runner: it creates the RemoteRunsRegistry entry that both later
        // read for the execution secret id, and returns the image tag, rebuilding the image if
        // needed.
        ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(contextPath, JSON.json(payload), readablePaths, envResource);

        ImageBuildConfig buildConfig =
                ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);

        // The image reference is built from the runtime config that matches the type, so Docker
        // and Kubernetes may resolve different repository URLs.
        try {
            switch (containerConfig.type) {
                case DOCKER:
                    imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);
                    runInDocker();
                    break;
                case KUBERNETES:
                    imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);
                    runInKubernetes(buildConfig);
                    break;
                default:
                    throw new IllegalArgumentException("Unexpected container type " + containerConfig.type);
            }
        } finally {
            // In the finally block so warnings are merged whether the run succeeded, failed or was
            // aborted; a missing or unreadable file only logs.
            File warningsFile = new File(recipeTmpDir, CDE_WARNINGS_FILE_NAME);
            if (warningsFile.isFile()) {
                logger.info("Warnings file was found");
                try {
                    // Best-effort
                    activity.warnContext.merge(JSON.parseFile(warningsFile, WarningsContext.SerializedWarnings.class));
                } catch (Exception e) {
                    logger.warn("Warnings file could not be read", e);
                }
            } else {
                logger.warn("Warnings file could not be found");
            }
        }
    }

    /**
     * Builds one process: in dev mode a local binary, otherwise a docker run command. The runner
     * records the result into mainLogFile and raises errors from the error file or logs.
     */
    private void runInDocker() throws Exception {
        JobContext.getCurrentActivitySummary().containerConfType = "DOCKER";
        AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        // Name used later by abortDocker to kill this exact container.
        containerPodId = "dku_engine-" + executionId;

        logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerPodId);

        // Value of the container property dku.cde.xmx, or an empty string when absent; unlike
        // Kubernetes there is no fallback derived from a memory limit.
        String xmxOverride = getXmxOverride(containerConfig);
        ProcessBuilder pb = new ProcessBuilder();
        pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
        pb.environment().put("DKU_EXECUTION_ID", executionId);
        pb.environment().put("DKU_EXECUTION_SECRET_ID", RemoteRunsRegistry.get(executionId).secretId);
        pb.environment().put("DKU_CDE_XMX", xmxOverride);

        // Dev mode is chosen only by the presence of FAKE_CDE_HOME; FAKE_CDE_BIN overrides the
        // binary, otherwise the installed dev/cde file is used, and the config flags go in as
        // environment variables.
        if(isDevModeLocalProcess()) {
            pb.directory(new File(System.getenv("FAKE_CDE_HOME")));
            String fakeCDEBinPath = System.getenv("FAKE_CDE_BIN");
            String binPath;
            if(fakeCDEBinPath != null) {
                binPath = fakeCDEBinPath;
            } else {
                binPath = ApplicationConfigurator.getInstallFile("dev", "cde").getAbsolutePath();
            }
            pb.command(Lists.newArrayList(binPath));
            pb.environment().putAll(DockerExecUtils.getEnvironmentFlags(containerConfig));

        } else {
            pb.directory(recipeTmpDir);
            // The "-e NAME" options carry no value, so Docker copies each value from this
            // process's environment set above, keeping the ticket and secret id off the command
            // line.
            pb.command(DockerExecUtils.getDockerRunCommand(submitter, RemoteRunsRegistry.ExecutionType.CDE,
                        JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), containerConfig,
                        "--name", containerPodId,
                        "-e", "DKU_API_TICKET",
                        "-e", "DKU_EXECUTION_ID", "-e", "DKU_EXECUTION_SECRET_ID",
                        "-e", "DKU_CDE_XMX"));
            pb.command().addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));
            // The image is appended last so every option added before it is parsed as a docker run
            // option.
            pb.command().add(imageId);
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
        }
        // Check-and-set under the lock: either the abort came first and nothing starts, or status
        // becomes RUNNING and any later abort waits and then kills.
        synchronized (this) {
            if (abortNotified) {
                logger.info("Already received abort, will not start execution");
                return;
            }
            status = Status.RUNNING;
        }
        try {
            // executeNoFail returns the exit result instead of throwing; the handler then
            // interprets it and throws based on the error file or log content.
            CodeBasedThingHelper.ExecutionResult result = getProcessExecution().executeNoFail(pb, null, null, mainLogFile, null, true);
            getExecutionResultHandler()
                    .handleExecutionResult(pb.directory(), CONTAINERIZED_LANGUAGE_INFO, result);
            getExecutionResultHandler()
                    .throwFromErrorFileOrLogs(pb.directory(), CONTAINERIZED_LANGUAGE_INFO, result, null);
        } finally {
            // Marking DONE lets abort() stop waiting and skip the kill; the registry entry is
            // removed whatever the outcome.
            synchronized (this) {
                status = Status.DONE;
            }
            RemoteRunsRegistry.remove(executionId);
        }
    }

    /**
     * Reports resource usage, writes the secret and pod YAML, creates the pod under a rate limiter
     * and a startup semaphore, waits for logs, streams them, waits for the pod to end, then
     * deletes the pod unless it is kept for debugging or abort() is deleting it.
     */
    private void runInKubernetes(ImageBuildConfig buildConfig) throws Exception {
        JobContext.getCurrentActivitySummary().containerConfType = "KUBERNETES";
        AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
        String k8sClusterId = new ClusterSelector().getClusterForProject(JobContext.getCurrentJobContext().projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        // Usage reporting is started here and completed in the outer finally, whatever the
        // outcome.
        ComputeResourceUsage cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId, containerConfig.kubernetesRuntimeConfig.kubernetesResources, containerConfig.name).reportStartNoFail();
        logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);

        File secretFile = new File(recipeTmpDir, "secret.yaml");
        File podFile = new File(recipeTmpDir, "pod.yaml");

        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId, containerConfig, JobContext.getCurrentJobContext().projectKey);
        // Contains only DKU_CDE_XMX when an Xmx can be decided, otherwise it is empty.
        Map<String, String> environment = buildK8sEnvironment();

        // The secret carries the ticket secret and the execution secret id, which requires the
        // registry entry created in run().
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret(), RemoteRunsRegistry.get(executionId).secretId);
        String podDesc = KubernetesExecUtils.getPodConf(submitter, executionId,
                JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), laa, environment,
                imageId, containerConfig);

        // Stores the kubectl file arguments, newline-joined, so abortKubernetes can split them
        // back and delete both the pod and the secret.
        containerPodId = StringUtils.join(new String[] {
                "-f", podFile.getAbsolutePath(),
                "-f", secretFile.getAbsolutePath()
        }, "\n");
        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(podFile, podDesc);

        // Starts true and is cleared on each log or pod-wait failure so the pod remains for
        // inspection.
        boolean deleteK8sPod = true;
        KubectlHelper.KubectlLoopCommandRunner kubectlPodDescriber = null;
        KubectlHelper.KubectlLoopCommandRunner kubectlPodTopper = null;
        // acquire() returns the seconds spent waiting; only a non-zero wait is logged.
        double waited = RateLimiterRegistry.forName("k8sCodeRecipeStart", 1000).acquire();
        if (waited > 0.0) {
            logger.infoV("Waited %.3f seconds (rate-limited by k8sCodeRecipeStart)", waited);
        }
        try {
            // Attaches the env definition to the registry entry created in run().
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            Exception exception = null;

            String podName = KubernetesExecUtils.getPodName(executionId);

            // Named semaphore with 100 permits shared by every executor using this name; it covers
            // only pod creation and the wait for logs, and is released in the inner finally.
            Semaphore semaphore = SemaphoreRegistry.forName("k8sCodeRecipesInStartupPhase", 100);
            long before = System.currentTimeMillis();
            semaphore.acquire();

            try {
                long after = System.currentTimeMillis();
                // Only waits longer than 50 ms are logged.
                if (after - before > 50) {
                    logger.infoV("Waited %.3f seconds (semaphore-limited by k8sCodeRecipesInStartupPhase", (after - before) / 1000.0);
                }

                KubernetesExecUtils.createPod(submitter, this.recipeProjectKey, buildConfig, containerConfig, podName, secretFile, podFile,
                        recipeTmpDir);

                // Same check-and-set as on Docker, but after createPod: an early abort returns
                // here with the pod created, and the outer finally still deletes it because
                // deleteK8sPod is true and abort() did not claim the deletion.
                synchronized (this) {
                    if (abortNotified) {
                        logger.info("Already received abort, will not start execution");
                        return;
                    }
                    status = Status.RUNNING;
                }

                try {
                    logger.info("Waiting for kubernetes logs availability");
                    // Log-start failures come back as a returned exception; an IOException instead
                    // keeps the pod and propagates immediately.
                    exception = KubernetesExecUtils.waitForLogStart(submitter, this.recipeProjectKey, podName, containerConfig);
                } catch (IOException e) {
                    logger.warn("Will not delete kubernetes pod for debugging");
                    deleteK8sPod = false;
                    throw e;
                }
            } finally {
                semaphore.release();
            }


            // Logs never became available: keep the pod and rethrow after the semaphore has been
            // released.
            if (exception != null) {
                logger.error("Could not get kubernetes pod logs");
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
                throw exception;
            } else {
                // The describer and topper loops run only in a job-activity context; either may be
                // null and both are cancelled in the outer finally.
                if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                    logger.info("In a job activity, gathering Kubernetes pod description in background");
                    JobActivity currentActivity = JobContext.getCurrentActivityObj();
                    kubectlPodDescriber = KubectlHelper.createPodDescriber(submitter, this.recipeProjectKey, currentActivity, containerConfig, executionId);
                    if (kubectlPodDescriber != null) {
                        logger.info("Starting kubectl-loop: " + kubectlPodDescriber);
                        kubectlPodDescriber.start();
                    }
                    kubectlPodTopper = KubectlHelper.createPodTopper(submitter, this.recipeProjectKey, currentActivity, containerConfig, executionId);
                    if (kubectlPodTopper != null) {
                        logger.info("Starting kubectl-loop: " + kubectlPodTopper);
                        kubectlPodTopper.start();
                    }
                }

                logger.info("Done waiting for logs to be available, trying to start streaming them");
                // A non-zero return code keeps the pod but does not abort the flow; the pod is
                // still awaited and checked for errors.
                int rv = KubernetesExecUtils.streamLogsUntilPodsAreDone(submitter, this.recipeProjectKey, recipeTmpDir, podName, containerConfig, mainLogFile);
                logger.info("Log streaming terminated with return code " + rv);

                if (rv != 0) {
                    logger.error("Could not get kubernetes pod logs");
                    logger.warn("Will not delete kubernetes pod for debugging");
                    deleteK8sPod = false;
                }

                // Maps an OOMKilled termination to the recipe-specific Kubernetes OOM code, for
                // both waitForPod and error extraction.
                KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider = new KubernetesExecUtils.KubernetesFailureCodeProvider() {
                    @Override
                    public InfoMessage.MessageCode codeForOOMKilled() {
                        return RecipeCodes.ERR_RECIPE_CODE_K8S_OOM;
                    }
                };

                try {
                    logger.info("Waiting for kubernetes pod to finish");
                    exception = KubernetesExecUtils.waitForPod(submitter, this.recipeProjectKey, podName, containerConfig, codeProvider);
                } catch (IOException e) {
                    logger.warn("Will not delete kubernetes pod for debugging");
                    deleteK8sPod = false;
                    exception = e;
                }

                // Called before the waitForPod exception is rethrown, so if it throws from the
                // engine's error file or logs, that error replaces the pod failure.
                getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir,
                        CONTAINERIZED_LANGUAGE_INFO, mainLogFile, codeProvider);

                if (exception != null) {
                    throw exception;
                }
            }
        } finally {
            // Cleanup order: stop the kubectl loops, drop the registry entry, report usage, decide
            // deletion, delete, and only then mark DONE.
            if (kubectlPodDescriber != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodDescriber);
                kubectlPodDescriber.cancel();
            }
            if (kubectlPodTopper != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodTopper);
                kubectlPodTopper.cancel();
            }
            RemoteRunsRegistry.remove(executionId);
            cru.reportCompleteNoFail();

            // Claims the deletion under the lock; if abort() has already claimed it, this side
            // skips deleting, since the logs may be incomplete.
            if (deleteK8sPod) {
                synchronized (this) {
                    if (podDeletionStarted) {
                        // Someone else (typically abortKubernetes()) is deleting the pod, and logs may be incomplete
                        deleteK8sPod = false;
                    } else {
                        podDeletionStarted = true;
                    }
                }
            }
            if (deleteK8sPod) {
                // Normal situation
                logger.info("Cleaning Kubernetes pod");
                ProcessBuilder pb = new ProcessBuilder(
                        KubernetesExecUtils.getKubeCtlCommand(submitter, this.recipeProjectKey, containerConfig, false,
                                "delete", "-f", "secret.yaml", "-f", "pod.yaml"));
                pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pb.directory(recipeTmpDir);

                File cleanupLogFile = new File(recipeTmpDir, "kubectl-cleanup-out.log");

                CodeBasedThingHelper.ExecutionResult cleanResult = getProcessExecution().executeNoFail(pb, null, null, cleanupLogFile, null, true);
                // A failed deletion is only logged and does not replace any exception in flight.
                if (cleanResult.returnValue != 0) {
                    logger.error("Could not clean kubernetes pod");
                }
            }
            // Set last, so an abort() polling for DONE sees it only after cleanup, and then finds
            // podDeletionStarted already set if this side deleted the pod.
            synchronized (this) {
                status = Status.DONE;
            }
        }
    }

    /**
     * An explicit dku.cde.xmx wins. Otherwise, with a memory limit and
     * dku.cde.memoryOverheadFactor, Xmx = limit / (1 + factor), floored at CDE_MIN_XMX_MB: 8192 MB
     * with 0.6 gives 5120m, 3000 MB with 1.0 gives 1500, raised to 2048m. A factor that is not a
     * number makes Float.parseFloat throw.
     */
    private Map<String, String> buildK8sEnvironment() {
        Map<String, String> environment = Maps.newHashMap();
        String xmxOverride = getXmxOverride(containerConfig);
        if (StringUtils.isNotBlank(xmxOverride)) {
            environment.put("DKU_CDE_XMX", xmxOverride);
        } else if (containerConfig.kubernetesRuntimeConfig.kubernetesResources.memLimitMB > 0) {    // a context without explicitly defined resources can't set any Xmx override
            String overheadFactor = getContainerConfigValue(containerConfig, "dku.cde.memoryOverheadFactor");
            if (StringUtils.isNotBlank(overheadFactor)) {
                int memory = (int) (containerConfig.kubernetesRuntimeConfig.kubernetesResources.memLimitMB / (1 + Float.parseFloat(overheadFactor)));
                environment.put("DKU_CDE_XMX", Integer.max(memory, CDE_MIN_XMX_MB) + "m");
            }
        }
        return environment;
    }

    @Override
    public void notifyBeforeAborting() {
        // Aborting the job goes through the same single-shot abort logic.
        abort();
    }

    /**
     * Only the first abort does anything. If the status is still NEW, it only sets abortNotified
     * and returns, so the run sees it and does not start execution. Otherwise it waits up to
     * abortTimeoutMs for a graceful end, then kills the container or deletes the pod.
     */
    public void abort() {
        logger.warn("Abort received, will let the container gracefully terminate " + containerPodId);
        synchronized (this) {
            if (abortNotified) {
                logger.info("Abort already received");
                return;
            }
            if (status == Status.NEW) {
                logger.info("CDE executor did not start yet");
                abortNotified = true;
                return;
            }
            abortNotified = true;
        }

        // Polls every 500 ms; with the default 10000 ms that is about 20 checks. An interrupt
        // restores the flag and stops waiting, but the kill step below still runs.
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < abortTimeoutMs) {
            synchronized (this) {
                if (status == Status.DONE) {
                    break;
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("Waiting for graceful abort interrupted", e);
                break;
            }
        }
        // Reached after DONE or timeout. On Docker, dev mode has no container to kill, and a
        // finished run needs no kill. On Kubernetes, the pod is deleted unless the runner already
        // claimed deletion, which also covers a pod kept after a failure.
        switch (containerConfig.type) {
            case DOCKER:
                if (isDevModeLocalProcess()) {
                    break;
                }
                synchronized (this) {
                    if (status == Status.DONE) {
                        break;
                    }
                }
                abortDocker();
                break;
            case KUBERNETES:
                synchronized (this) {
                    if (podDeletionStarted) {
                        break;
                    }
                    podDeletionStarted = true;
                }
                abortKubernetes();
                break;
            default:
                throw new IllegalArgumentException("Unexpected container type " + containerConfig.type);
        }
    }

    private void abortDocker() {
        logger.warn("Abort received, will kill Docker container " + containerPodId);
        // Starts from an empty environment enriched with the Docker runtime settings, so the kill
        // command targets the same Docker setup as the run.
        Map<String, String> env = new HashMap<>(1);
        ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, env);
        ContainerExecUtils.killDockerContainer(containerPodId, true, env, logger);
    }

    private void abortKubernetes() {
        logger.warn("Abort received, will kill Kubernetes pod " + containerPodId);
        try {
            // Splitting on newlines restores the "-f", pod file, "-f", secret file argument list
            // built in runInKubernetes.
            KubernetesExecUtils.delete(authCtxService.getAuthCtx(), recipeProjectKey, containerConfig, true, containerPodId.split("\n"));
        } catch (IOException e) {
            logger.error("Could not stop Kubernetes pod", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while stopping Kubernetes pod", e);
        }
    }

    /**
     * Layers defaults for remote runs, then the activity's visual recipe settings, then extraEnv;
     * later layers override earlier ones on key clashes.
     */
    private EnvironmentStash prepareEnvStash(Map<String, String> extraEnv) {
        EnvironmentStash environmentStash = new EnvironmentStash();
        environmentStash.fillDefaultForRemote();
        environmentStash.fillForVisualRecipe(activity);
        environmentStash.env.putAll(extraEnv);
        environmentStash.flowSpec = EnvironmentStash.buildBareFlowSpec();
        return environmentStash;
    }

    private ContainerExecImagesHelper.ImageTagRef prepareContainerExecution(File contextPath, String payload, Collection<String> readablePaths, RemoteRunEnvDef envResource) throws IOException {
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(null, null, null);
        // Registers the run under executionId with the ticket's original user, paths, serialized
        // activity, payload, readable paths, an all-null code env reference and the env
        // definition.
        RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(),
                recipeProjectKey, contextPath.getPath(), recipeTmpDir.getPath(), RemoteRunsRegistry.ExecutionType.CDE, JSON.json(activity.getSerialized()), payload, readablePaths, null, Collections.singletonList(env), envResource);

        // Image settings come from the globally selected cluster for the current auth context, not
        // the project's cluster.
        ContainerSettings containerSettings = new ClusterSelector().selectGlobal(authCtxService.getAuthCtx()).getContainerSettings();
        return ContainerExecImagesHelper.getCDEImageTagOrRebuild(containerSettings);
    }

    private JobExecutionResultHandler getExecutionResultHandler() {
        // New handler for each call; it holds no state across calls here.
        return new JobExecutionResultHandler();
    }

    private JobProcessExecution getProcessExecution() {
        // Each process runs with the current auth context and the recipe's project.
        return new JobProcessExecution(authCtxService.getAuthCtx(), recipeProjectKey);
    }

    private String getContainerConfigValue(ContainerExecRuntimeConfig containerConfig, String key) {
        // Linear scan where the first matching key wins; absent and blank values both give an
        // empty string, which callers test with isNotBlank.
        for (SimpleKeyValue prop : containerConfig.properties) {
            if (key.equals(prop.key)) {
                return StringUtils.defaultIfBlank(prop.value, "");
            }
        }
        return "";
    }

    private String getXmxOverride(ContainerExecRuntimeConfig containerConfig) {
        return getContainerConfigValue(containerConfig, "dku.cde.xmx");
    }

    private boolean isDevModeLocalProcess() {
        return System.getenv("FAKE_CDE_HOME") != null;
    }

    /**
     * Protected so subclasses log under the same category.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.flow.cde.executor");

    /**
     * Read from recipeTmpDir in run()'s finally block and merged into the activity's warnings.
     */
    public static final String CDE_WARNINGS_FILE_NAME = "cde-warnings.json";

}
