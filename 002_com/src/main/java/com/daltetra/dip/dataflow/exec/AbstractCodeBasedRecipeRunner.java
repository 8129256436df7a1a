/*
 * Runs a flow recipe's code inside a container, on Docker or on Kubernetes, and writes the
 * environment file for runs that stay local. Both container paths follow the same order. They
 * generate an execution id, register the run in RemoteRunsRegistry and resolve or rebuild the
 * image through prepareContainerExecution, attach a RemoteRunEnvDef to that registry entry, set
 * `running` while the container lives, and remove the entry afterwards. The execute methods store
 * containerConfig, buildConfig and containerPodId in fields, and notifyBeforeAborting, called from
 * another thread, reads them to kill the Docker container or delete the Kubernetes pod.
 * writeRemoteRunEnvDefForLocalExecution builds a similar env definition but writes it to a JSON
 * file instead of registering it.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.analysis.ml.distributed.workers.WorkerPool;
import com.daltetra.dip.analysis.ml.distributed.workers.WorkerService;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.StandardPythonInterpreter;
import com.daltetra.dip.containers.exec.ContainerDevTunnel;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImageBuildConfig;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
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

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCodeBasedRecipeRunner extends AbstractCodeBasedActivityRunner implements InitializableAbortableRecipeRunner {

    /**
     * Taken from the runnable subgraph in the constructor; supplies the project key, the model
     * type used in execution ids and the output settings read by isAppendMode.
     */
    protected final FlowRecipe recipe;

    /**
     * Guarded by synchronized(this). It is true only from container start until cleanup ends, and
     * notifyBeforeAborting does nothing while it is false.
     */
    protected boolean running = false;
    /**
     * Set under the same lock the first time an abort goes ahead and not cleared in this class, so
     * a second abort notification on the same runner is ignored.
     */
    protected boolean abortNotified = false;
    /**
     * Stays null until an execute method stores it; notifyBeforeAborting returns at once while it
     * is null, and createWorkerPool passes whatever value it holds at call time.
     */
    protected ContainerExecRuntimeConfig containerConfig = null;
    protected ContainerExecImageBuildConfig buildConfig = null;
    /**
     * Holds the container name "dku_exec-<executionId>" for Docker; for Kubernetes it holds the
     * newline-joined kubectl "-f" arguments for the pod and secret files.
     */
    protected String containerPodId = null;
    /**
     * Volatile because the execution thread assigns it and the aborting thread reads it to close
     * the tunnel.
     */
    private volatile @Nullable ContainerDevTunnel devTunnel;

    @Autowired
    private WorkerService workerService;

    @Autowired
    private CodeEnvResolutionService codeEnvResolutionService;

    @Autowired
    private APITicketService ticketService;

    @Override
    public boolean isAppendMode(String computableRef) {
        // Looks the ref up among the recipe's outputs in any role and returns that output's append
        // flag.
        return recipe.getModel().getOutputAnyRole(computableRef).appendMode;
    }

    public AbstractCodeBasedRecipeRunner(JobActivity activity) {
        super(activity);
        // Assumes the activity's subgraph is a RecipeRunnableSubgraph; any other type fails this
        // cast.
        this.recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe();
        // projectKey is set here because nearly every later call (env resolution, pod creation,
        // kubectl, worker pools) is scoped by it.
        this.projectKey = recipe.getProjectKey();
        activity.initStatus();
    }

    /**
     * Adds a warning to the activity only for Python code envs whose resolved interpreter reports
     * itself deprecated; a null interpreter or a non-Python env adds nothing.
     */
    protected void warnDeprecatedPythonInterpreterVersion(CodeEnvModel.UsedCodeEnvRef codeEnvRef) throws IOException {
        if (codeEnvRef.envLang == CodeEnvModel.EnvLang.PYTHON) {
            StandardPythonInterpreter pythonInterpreter = codeEnvResolutionService.getPythonInterpreterVersion(codeEnvRef.envName, projectKey);
            if (pythonInterpreter != null && pythonInterpreter.isDeprecated()) {
                activity.warnContext.addWarning(WarningsContext.WarningType.DEPRECATED_PYTHON_INTERPRETER, String.format("Code-env '%s' uses '%s' which is deprecated and will soon be removed.", codeEnvRef.envName, pythonInterpreter), logger);
            }
        }
    }

    public void executeDockerCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, ContainerExecImageBuildConfig buildConfig, File contextPath, File mainLogFile, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths) throws Exception {
        // Same run with no writable paths; null is passed through to the registry entry.
        executeDockerCodeRecipe(codeEnvRef, containerConfig, buildConfig, contextPath, mainLogFile, recipeTmpDir, executionType, payload, extraEnv, readablePaths, null);
    }

    public void executeDockerCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, ContainerExecImageBuildConfig buildConfig, File contextPath, File mainLogFile, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths, Collection<String> writablePaths) throws Exception {
        warnDeprecatedPythonInterpreterVersion(codeEnvRef);
        JobContext.getCurrentActivitySummary().containerConfType = "DOCKER";

        AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();

        // These fields must be set before prepareContainerExecution, which reads the buildConfig
        // field to look up or rebuild the image, and before createWorkerPool and any abort.
        this.containerConfig = containerConfig;
        this.buildConfig = buildConfig;

        // For a model type "python" this gives "python-" plus a short random key; the id names the
        // container, keys the registry entry and is passed to the container as its argument.
        String executionId = recipe.getModel().type + "-" + SecretKeyGenerator.generateSmall();

        // Creates the registry entry; if the image lookup fails, prepareContainerExecution removes
        // that entry itself before rethrowing.
        ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(submitter, contextPath, recipeTmpDir, executionId, buildConfig.baseImage, codeEnvRef, executionType, payload, readablePaths, writablePaths);
        ProcessBuilder pb = new ProcessBuilder();
        try {
            String imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);
            containerPodId = "dku_exec-" + executionId;

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, containerConfig, codeEnvRef.envName);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;
            // Attaches the env definition to the entry created by prepareContainerExecution, so
            // that entry must already exist.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            activity.setStatusMessage("Executing script");
            logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerPodId);

            pb.directory(recipeTmpDir);
            // The secret goes only into the child process environment; "-e DKU_API_TICKET" without
            // a value makes docker copy it from there, which keeps it off the command line.
            pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
            pb.command(DockerExecUtils.getDockerRunCommand(submitter, executionType, JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), containerConfig, "--name", containerPodId, "-e", "DKU_API_TICKET"));
            pb.command().addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));
            pb.command().add(imageId);
            // Arguments after the image name are handed to the container, so executionId follows
            // imageId.
            pb.command().add(executionId);
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
        } catch (Exception e) {
            // Any setup failure after registration removes the entry so it does not outlive the
            // failed run.
            RemoteRunsRegistry.remove(executionId);
            throw e;
        }

        // Set only once the command is fully built, so an abort arriving earlier kills nothing.
        synchronized (this) {
            this.running = true;
        }
        // One worker pool per run, closed when the try block exits; its id must be in the
        // environment before execute starts the process.
        try (WorkerPool workerPool = createWorkerPool(codeEnvRef.envName)) {
            pb.environment().put("REMOTE_WORKER_POOL_ID", workerPool.getId());
            CodeBasedThingHelper.ExecutionResult result = execute(pb, mainLogFile, null, codeEnvRef.envLang.getLanguageInfo(), null, true);
            // Throws when the error file or the logs show a failure; otherwise the method returns
            // normally.
            getExecutionResultHandler().throwFromErrorFileOrLogs(pb.directory(), codeEnvRef.envLang.getLanguageInfo(), result, null);
        } finally {
            // Clearing the flag and removing the registry entry happen on success, on failure and
            // on interruption alike.
            synchronized (this) {
                this.running = false;
            }
            RemoteRunsRegistry.remove(executionId);
        }
    }

    public void executeKubernetesCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, ContainerExecImageBuildConfig buildConfig, File contextPath, File mainLogFile, File additionalLogsFolder, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        // Same run with no writable paths.
        executeKubernetesCodeRecipe(codeEnvRef, containerConfig, buildConfig, contextPath, mainLogFile, additionalLogsFolder, recipeTmpDir, executionType, payload, extraEnv, readablePaths, null, codeProvider);
    }

    public void executeKubernetesCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, ContainerExecImageBuildConfig buildConfig, File contextPath, File mainLogFile, File additionalLogsFolder, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths, Collection<String> writablePaths, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        warnDeprecatedPythonInterpreterVersion(codeEnvRef);
        AuthCtx authCtx = authCtxService.getAuthCtx();
        JobContext.getCurrentActivitySummary().containerConfType = "KUBERNETES";

        this.containerConfig = containerConfig;
        this.buildConfig = buildConfig;

        // The random id is passed through getNormalizedExecutionId before use, and the normalized
        // form is the one used for the registry, the pod name and the labels.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId(recipe.getModel().type + "-" + SecretKeyGenerator.generateSmall());
        ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(authCtx, contextPath, recipeTmpDir, executionId, buildConfig.baseImage, codeEnvRef, executionType, payload, readablePaths, writablePaths);

        // Declared outside the try so the values survive the setup block, whose failure only
        // removes the registry entry and rethrows.
        String k8sClusterId;
        String imageId;
        AuthCtx submitter;
        File secretFile;
        File podFile;
        RemoteRunEnvDef envResource;
        ContainerDevTunnel.Config devTunnelConfig;
        KubernetesExecUtils.LabelsAndAnnotations laa;
        String secretDesc;
        try {
            k8sClusterId = new ClusterSelector().getClusterForProject(JobContext.getCurrentJobContext().projectKey, Cluster.ClusterArchitecture.KUBERNETES);

            imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);

            activity.setStatusMessage("Executing script");
            logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);

            submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
            secretFile = new File(recipeTmpDir, "secret.yaml");
            podFile = new File(recipeTmpDir, "pod.yaml");
            envResource = new RemoteRunEnvDef();

            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, containerConfig, codeEnvRef.envName);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;

            devTunnelConfig = containerConfig.getDevTunnelConfig();
            // When the dev tunnel is enabled, its config may add variables to the env definition
            // before it is registered.
            devTunnelConfig.prepareRemoteRunEnvironmentIfEnabled(envResource.env);

            laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId, containerConfig, JobContext.getCurrentJobContext().projectKey);
            // Builds the secret holding the API ticket; it is written to secret.yaml only after
            // the pod description is ready.
            secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret());
            // Example: "-f\n/tmp/x/pod.yaml\n-f\n/tmp/x/secret.yaml"; notifyBeforeAborting splits
            // it on "\n" to get the kubectl delete arguments.
            containerPodId = StringUtils.join(new String[] {"-f", podFile.getAbsolutePath(), "-f", secretFile.getAbsolutePath()}, "\n");
        } catch (Exception e) {
            RemoteRunsRegistry.remove(executionId);
            throw e;
        }

        // The finally block deletes the pod and secret only while this is still true; every log or
        // wait failure below clears it so the pod stays for inspection.
        boolean deleteK8sPod = true; // if we fail, we won't delete pod for debugging

        KubectlHelper.KubectlLoopCommandRunner kubectlPodDescriber = null;
        KubectlHelper.KubectlLoopCommandRunner kubectlPodTopper = null;
        // Blocks until the named limiter grants a permit and returns the seconds waited, which are
        // logged only when non-zero.
        double waited = RateLimiterRegistry.forName("k8sCodeRecipeStart", 1000).acquire();
        if (waited > 0) {
            logger.infoV("Waited %.3f seconds (rate-limited by k8sCodeRecipeStart)", waited);
        }

        ContainerExecUtils.K8SContainerLimits k8sContainerLimits = containerConfig.kubernetesRuntimeConfig.kubernetesResources;

        // Reports start here, and the finally block below reports completion even when the worker
        // pool or tunnel cannot be created, since that finally also covers failures in the
        // resource header.
        ComputeResourceUsage cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId, k8sContainerLimits, containerConfig.name).reportStartNoFail();

        try (WorkerPool workerPool = createWorkerPool(codeEnvRef.envName);
                ContainerDevTunnel currentDevTunnel = devTunnelConfig.createTunnelIfEnabledOrNull()) {
            // Published so that an abort from another thread can close the tunnel.
            devTunnel = currentDevTunnel;
            // Filled only by an active tunnel and passed into the pod description, so the pod sees
            // the tunnel settings.
            Map<String, String> podEnv = new HashMap<>();
            if (currentDevTunnel != null) {
                currentDevTunnel.preparePodEnvironment(podEnv);
            }

            String podDesc = KubernetesExecUtils.getPodConf(submitter, executionId, JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), laa, podEnv, imageId, containerConfig);
            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(podFile, podDesc);
            // The pool id must be added before the env definition is attached to the registry
            // entry on the next line.
            envResource.env.put("REMOTE_WORKER_POOL_ID", workerPool.getId());
            RemoteRunsRegistry.get(executionId).envResource = envResource;
            Exception exception = null;
            String podName = KubernetesExecUtils.getPodName(executionId);
            // Shared by name, this caps how many recipes are between pod creation and log start at
            // once; the permit is released in the finally block even when creation fails.
            Semaphore semaphore = SemaphoreRegistry.forName("k8sCodeRecipesInStartupPhase", 100);
            long before = System.currentTimeMillis();
            semaphore.acquire();
            try {
                long after = System.currentTimeMillis();
                // Waits of 50 ms or less are not logged; for example 1250 ms is logged as "1.250"
                // seconds.
                if (after - before > 50) {
                    logger.infoV("Waited %.3f seconds (semaphore-limited by k8sCodeRecipesInStartupPhase", (after - before) / 1000.0);
                }

                KubernetesExecUtils.createPod(authCtx, projectKey, buildConfig, containerConfig, podName, secretFile, podFile, recipeTmpDir);
                // Set right after creation so an abort from here on deletes the pod.
                synchronized (this) {
                    running = true;
                }

                try {
                    logger.info("Waiting for kubernetes logs availability");
                    // Non-IO failures come back as a value instead of being thrown, so they are
                    // thrown only after the semaphore permit is released.
                    exception = KubernetesExecUtils.waitForLogStart(authCtx, projectKey, podName, containerConfig);
                } catch(IOException e) {
                    logger.warn("Will not delete kubernetes pod for debugging");
                    deleteK8sPod = false;
                    throw e;
                }

            } finally {
                semaphore.release();
            }

            if (exception != null) {
                logger.error("Could not get kubernetes pod logs");
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
                throw exception;
            }

            // The tunnel is attached only after the pod's logs have started.
            if (currentDevTunnel != null) {
                currentDevTunnel.startForPod(authCtx, projectKey, podName);
            }

            // The describe and top loops run only for job activities; either creator may return
            // null, and both loops are cancelled in the finally block.
            if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                logger.info("In a job activity, gathering Kubernetes pod description in background");
                JobActivity currentActivity = JobContext.getCurrentActivityObj();

                kubectlPodDescriber = KubectlHelper.createPodDescriber(authCtx, projectKey, currentActivity, containerConfig, executionId);
                if (kubectlPodDescriber != null) {
                    logger.info("Starting kubectl-loop for pod describe command: " + kubectlPodDescriber);
                    kubectlPodDescriber.start();
                }
                kubectlPodTopper = KubectlHelper.createPodTopper(authCtx, projectKey, currentActivity, containerConfig, executionId);
                if (kubectlPodTopper != null) {
                    logger.info("Starting kubectl-loop for pod top command: " + kubectlPodTopper);
                    kubectlPodTopper.start();
                }
            }

            logger.info("Done waiting for logs to be available, trying to start streaming them");
            // Blocks until the pod finishes; a non-zero code keeps the pod but does not fail the
            // run, which goes on to waitForPod.
            int rv = KubernetesExecUtils.streamLogsUntilPodsAreDone(authCtx, projectKey, recipeTmpDir, podName, containerConfig, mainLogFile);
            logger.info("Log streaming terminated with return code " + rv);
            if (rv != 0) {
                logger.error("Could not get kubernetes pod logs");
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
            }

            try {
                logger.info("Waiting for kubernetes pod to finish");
                // A returned or caught failure is kept, not thrown, so the handler below can first
                // raise a more specific error from the error file or main log.
                exception = KubernetesExecUtils.waitForPod(authCtx, projectKey, podName, containerConfig, codeProvider);
            } catch (IOException e) {
                logger.warn("Will not delete kubernetes pod for debugging");
                deleteK8sPod = false;
                exception = e;
            }

            // throw the error info from the error file or the main log file
            getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir, codeEnvRef.envLang.getLanguageInfo(), mainLogFile, codeProvider);

            // Reached only when the handler did not throw.
            if (exception != null) {
                throw exception;
            }
        } finally {
            if (kubectlPodDescriber != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodDescriber);
                kubectlPodDescriber.cancel();
            }
            if (kubectlPodTopper != null) {
                logger.info("Stopping kubectl-loop: " + kubectlPodTopper);
                kubectlPodTopper.cancel();
            }
            // Cleanup order is loops first, then the registry entry, usage reporting and pod
            // deletion, with `running` cleared last.
            RemoteRunsRegistry.remove(executionId);
            cru.reportCompleteNoFail();

            if (deleteK8sPod) {
                logger.info("Cleaning Kubernetes pod");
                // The relative names "secret.yaml" and "pod.yaml" resolve because the process runs
                // in recipeTmpDir; output goes to kubectl-cleanup-out.log, and a non-zero return
                // is only logged.
                ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "delete", "-f", "secret.yaml", "-f", "pod.yaml"));
                pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pb.directory(recipeTmpDir);
                File cleanupLogFile = new File(recipeTmpDir, "kubectl-cleanup-out.log");
                CodeBasedThingHelper.ExecutionResult cleanResult = this.getProcessExecution().executeNoFail(pb, null, null, cleanupLogFile, null, true);
                if (cleanResult.returnValue != 0) {
                    logger.error("Could not clean kubernetes pod");
                }
            }
            synchronized (this) {
                this.running = false;
            }
        }
    }

    @Override
    public void notifyBeforeAborting() {
        // A null config means no container run has started on this runner, so there is nothing to
        // kill.
        if (containerConfig == null) {
            return;
        }

        // The check and the set share one lock, so concurrent abort calls lead to at most one kill
        // attempt.
        synchronized (this) {
            if (!this.running || abortNotified) {
                return;
            }
            this.abortNotified = true;
        }
        switch (containerConfig.type) {
            case DOCKER:
                logger.warn("Abort received, will kill Docker container " + containerPodId);
                Map<String,String> env = new HashMap<>(1);
                // Uses the same Docker environment enrichment as the run itself, so the kill goes
                // through the same Docker settings.
                ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, env);
                ContainerExecUtils.killDockerContainer(containerPodId, true, env, logger);
                break;
            case KUBERNETES:
                logger.warn("Abort received, will kill Kubernetes pod " + containerPodId);
                // The tunnel is closed before the pod is deleted.
                if (devTunnel != null) {
                    devTunnel.close();
                }
                try {
                    // Splitting containerPodId yields the "-f" arguments for both files, so the
                    // pod and its ticket secret are deleted together.
                    KubernetesExecUtils.delete(authCtxService.getAuthCtx(), projectKey, containerConfig, true, containerPodId.split("\n"));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes pod",e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag before logging, so callers still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes pod",e);
                }
                break;
            default:
                break;
        }

    }


    /**
     * Reads the containerConfig and buildConfig fields, so it gives container-aware pools only
     * after an execute method has set them.
     */
    protected WorkerPool createWorkerPool(final String envName) {
        return workerService.createWorkerPool(projectKey, envName, authCtxService.getAuthCtx(), buildConfig, containerConfig, true, true, null);
    }


    /**
     * Resolves the env version used for image lookup, registers the run and then returns the image
     * tag, rebuilding the image if needed.
     */
    private ContainerExecImagesHelper.ImageTagRef prepareContainerExecution(AuthCtx authCtx, @Nullable File contextPath, AutoDelete recipeTmpDir, String executionId, String baseImageRef, CodeEnvModel.UsedCodeEnvRef codeEnvRef, RemoteRunsRegistry.ExecutionType executionType, String payload, Collection<String> readablePaths, Collection<String> writablePaths) throws Exception {
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
        // The ticket usage is held while the run is registered and the image is resolved, and is
        // closed when this method returns or fails.
        try (APITicketService.TicketUsage tu = ticketService.getAndUseSingleTicket()) {
            CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);
            // The entry records the ticket's original user, the serialized activity as JSON, the
            // payload, the readable and writable paths and one env reference; a null contextPath
            // is stored as null.
            RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(), projectKey, contextPath != null ? contextPath.getPath() : null, recipeTmpDir.getPath(), executionType, JSON.json(activity.getSerialized()), payload, readablePaths, writablePaths, Collections.singletonList(env));
            try {
                return ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, baseImageRef, ImageBuildConfig.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
            } catch (Exception e) {
                // Removes the entry just added so a failed image build leaves no registration
                // behind.
                RemoteRunsRegistry.remove(executionId);
                throw e;
            }
        }
    }

    /**
     * Builds the stash with no extra variables and no container config, switches it to local-only
     * communication, and writes the result as pretty JSON to remote-run-env-def.json in
     * recipeTmpDir.
     */
    protected void writeRemoteRunEnvDefForLocalExecution(File recipeTmpDir, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash stash = prepareEnvStash(recipeTmpDir, new HashMap<>(), null, envName);
        stash.setCommunicationVarsForLocalOnlyExecution();
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = recipeTmpDir.getAbsolutePath();
        stash.copyToRemoteRunEnvDef(envResource, true, true, false);
        // Uses the activity id as the job id, since no execution id is generated for local runs.
        envResource.jobId = activity.id();
        envResource.python = new RemoteRunEnvDef.PythonEnvResource();
        // Copies the stash's Python path chunks into the Python section, which only this local
        // variant fills.
        envResource.python.pythonPathChunks = stash.pythonPath;
        File envFile = new File(recipeTmpDir, "remote-run-env-def.json");
        logger.info("Writing dku-exec-env for local execution in " + envFile.getAbsolutePath());
        DKUFileUtils.writeFileUTF8(envFile, JSON.pretty(envResource));
    }


    /**
     * One static logger shared by all runners of this class, including the abort path.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.code.base");
}
