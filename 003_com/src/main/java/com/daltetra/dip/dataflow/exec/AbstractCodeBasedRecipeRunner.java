/*
 * Runs a recipe's code in a container, either as a Docker container started by a docker run
 * process or as a Kubernetes job created from YAML files written to the temp directory. Both paths
 * first call prepareContainerExecution, which registers the execution in RemoteRunsRegistry and
 * picks the image tag. They then build a RemoteRunEnvDef from the environment stash, open a worker
 * pool whose id goes into the environment, and run the code. In finally they remove the registry
 * entry and clear running. The fields running, abortNotified, containerConfig and containerJobId
 * are shared with notifyBeforeAborting, which kills the container or deletes the job at most once
 * while running is true. writeRemoteRunEnvDefForLocalExecution writes the same kind of environment
 * definition to a JSON file for a local run.
 */
package com.daltetra.dip.dataflow.exec;

import com.daltetra.dip.analysis.ml.distributed.RemoteWorkerService;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecImagesHelper;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.dataflow.JobActivity;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.RecipeRunnableSubgraph;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.graph.FlowRecipe;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.distributed.workers.IWorkerPool;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.recipes.InitializableAbortableRecipeRunner;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ProjectsUtils;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.RateLimiterRegistry;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.util.SemaphoreRegistry;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dip.utils.PathUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Shared implementation of code recipe runners that run a code-based process
 *
 */
public abstract class AbstractCodeBasedRecipeRunner extends AbstractCodeBasedActivityRunner implements InitializableAbortableRecipeRunner {
    /**
     * Taken from the subgraph in the constructor; its model supplies output roles and the type
     * prefix used in execution ids.
     */
    protected final FlowRecipe recipe;

    /**
     * Set under the monitor only while a container or job is live; notifyBeforeAborting does
     * nothing while it is false.
     */
    protected boolean running = false;
    /**
     * Flipped once under the monitor, so only the first abort notification during a run sends a
     * kill or delete.
     */
    protected boolean abortNotified = false;
    /**
     * Assigned by both execute methods before launch; while null, notifyBeforeAborting returns at
     * once.
     */
    protected ContainerExecRuntimeConfig containerConfig = null;
    /**
     * For Docker, the container name "dku_exec-<executionId>"; for Kubernetes, the kubectl "-f"
     * arguments joined by newlines, which notifyBeforeAborting splits back apart.
     */
    protected String containerJobId = null;

    @Autowired
    private RemoteWorkerService workerService;

    @Override
    public boolean isAppendMode(String computableRef) {
        // Looks the ref up in any output role of the recipe model and returns that output's append
        // flag.
        return recipe.getModel().getOutputAnyRole(computableRef).appendMode;
    }

    public AbstractCodeBasedRecipeRunner(JobActivity activity) {
        super(activity);
        // The cast requires the activity's subgraph to be a RecipeRunnableSubgraph; projectKey is
        // then taken from the recipe.
        this.recipe = ((RecipeRunnableSubgraph)subgraph).getRecipe();
        this.projectKey = recipe.getProjectKey();
        activity.initStatus();
    }

    public void executeDockerCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, File contextPath, File mainLogFile, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths) throws Exception {
        JobContext.getCurrentActivitySummary().containerConfType = "DOCKER";

        // The field is set before anything is started so that notifyBeforeAborting can choose the
        // Docker branch.
        this.containerConfig = containerConfig;// so that it can later be aborted
        // The id is the recipe type, a dash and a short random key; it keys the registry entry,
        // names the container and is passed to the image as its argument.
        String executionId = recipe.getModel().type + "-" + SecretKeyGenerator.generateSmall();
        String imageId = prepareContainerExecution(contextPath, recipeTmpDir, executionId, containerConfig.dockerHost, containerConfig.baseImage, codeEnvRef, executionType, payload, readablePaths);

        // With a repository URL, the image reference becomes that URL, with its slashes normalised
        // by PathUtils.slashes, followed by the tag.
        if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
            imageId = PathUtils.slashes(containerConfig.repositoryURL, false, true,  true, "") + imageId;
        }
        this.containerJobId = "dku_exec-" + executionId; // Do not forget to eventually update notifyBeforeAborting() if this changes

        // Register the remote run environment
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = true;
        envResource.cwd = recipeTmpDir.getAbsolutePath();
        EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, containerConfig);
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
        envResource.jobId = executionId;
        // Attaches the env def to the entry that prepareContainerExecution added; get(executionId)
        // relies on that earlier add.
        RemoteRunsRegistry.get(executionId).envResource = envResource;

        logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerJobId);

        AuthCtx submitter = SpringUtils.<JobAuthCtxService>getBean(JobAuthCtxService.class).getAuthCtx();

        ProcessBuilder pb = new ProcessBuilder();
        pb.directory(recipeTmpDir);
        // The ticket secret is only placed in the process environment; passing "-e DKU_API_TICKET"
        // without a value makes docker copy it from that environment, so it is not on the command
        // line.
        pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
        pb.command(DockerExecUtils.getDockerRunCommand(submitter, executionType,JobContext.getCurrentJobContext().projectKey, JobContext.getCurrentJobContext().jobId, activity.id(), containerConfig, "--name", containerJobId, "-e", "DKU_API_TICKET"));
        pb.command().addAll(DockerExecUtils.getNetworkingEnvironmentCommandFlags());
        // The command order is run options with the container name, then networking flags, then
        // the image, then the execution id as the container's argument.
        pb.command().add(imageId);
        pb.command().add(executionId);
        // Adds the config's Docker client variables to the process environment used for docker
        // run.
        ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());

        synchronized (this) {
            // Set just before launch, so an abort that arrives earlier finds running false and
            // kills nothing.
            this.running = true;
        }

        try {
            // start the pool
            try(IWorkerPool workerPool = createWorkerPool(codeEnvRef.envName)) {
                // In the Docker path the pool id goes into the process environment and into the
                // remote run environment already held by the registry entry.
                pb.environment().put("REMOTE_WORKER_POOL_ID", workerPool.getId());
                // The same pool id is also added to the env def already held by the registry
                // entry, because that object was attached earlier by reference.
                envResource.env.put("REMOTE_WORKER_POOL_ID", workerPool.getId());
                CodeBasedThingHelper.ExecutionResult result = execute(pb, mainLogFile, null, codeEnvRef.envLang.getLanguageInfo(), null, true);
                // Turns a failed run into an exception, using the error file in the working
                // directory or the logs.
                getExecutionResultHandler().throwFromErrorFileOrLogs(pb.directory(), codeEnvRef.envLang.getLanguageInfo(), result, null);
            }
        } finally {
            synchronized (this) {
                // Runs after the pool is closed, whether the run succeeded or threw, so an abort
                // after this point is ignored.
                this.running = false;
            }
            // The registry entry from prepareContainerExecution is removed on every exit from the
            // try.
            RemoteRunsRegistry.remove(executionId);
        }
    }

    public void executeKubernetesCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig, File contextPath, File mainLogFile, File additionalLogsFolder, AutoDelete recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String payload, Map<String, String> extraEnv, Collection<String> readablePaths, KubernetesExecUtils.KubernetesFailureCodeProvider codeProvider) throws Exception {
        // The auth context is read once and used for every kubectl call made in this method,
        // including the cleanup delete.
        AuthCtx authCtx = authCtxService.getAuthCtx();

        JobContext.getCurrentActivitySummary().containerConfType = "KUBERNETES";

        this.containerConfig = containerConfig; // so that it can later be aborted
        // The id is normalised because it is reused in Kubernetes job names, labels and secrets.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId(recipe.getModel().type + "-" + SecretKeyGenerator.generateSmall());

        String imageId = prepareContainerExecution(contextPath, recipeTmpDir, executionId, containerConfig.dockerHost, containerConfig.baseImage, codeEnvRef, executionType, payload, readablePaths);

        String k8sClusterId = new ClusterSelector().getClusterForProject(JobContext.getCurrentJobContext().projectKey, Cluster.ClusterArchitecture.KUBERNETES);
        // Usage is reported as started here, so each later exit path calls reportCompleteNoFail:
        // the catch below before the worker pool exists, and the outer finally after it.
        ComputeResourceUsage cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId).reportStartNoFail();

        if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
            imageId = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageId;
        }
        logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);

        AuthCtx submitter = SpringUtils.<JobAuthCtxService>getBean(JobAuthCtxService.class).getAuthCtx();

        // Both descriptors live in the temp directory; the cleanup delete refers to them by the
        // relative names "secret.yaml" and "job.yaml", with recipeTmpDir as its working directory.
        File secretFile = new File(recipeTmpDir, "secret.yaml");
        File jobFile = new File(recipeTmpDir, "job.yaml");

        // Prepare the remote run environment
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        // If preparing or writing the descriptors fails, this block undoes the registry entry and
        // usage report itself, because the later finally is not yet in force.
        try {
        envResource.runsRemotely = true;
        envResource.cwd = recipeTmpDir.getAbsolutePath();
        EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, containerConfig);
        envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
        envResource.jobId = executionId;

        KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId);

        // The API ticket goes into a separate secret descriptor instead of into the job
        // descriptor.
        String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret());

        String jobDesc = KubernetesExecUtils.getJobConf(submitter, executionId, JobContext.getCurrentJobContext().projectKey,
                JobContext.getCurrentJobContext().jobId, activity.id(),
                laa, Collections.emptyMap(), imageId, containerConfig);

        // For example, "-f\n/tmp/r/job.yaml\n-f\n/tmp/r/secret.yaml", which notifyBeforeAborting
        // splits on "\n" into four kubectl arguments.
        this.containerJobId = StringUtils.join(new String[]{"-f", jobFile.getAbsolutePath(), "-f", secretFile.getAbsolutePath()}, "\n");

        DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
        DKUFileUtils.writeFileUTF8(jobFile, jobDesc);
        } catch (Exception e) {
            RemoteRunsRegistry.remove(executionId);
            cru.reportCompleteNoFail();
            throw e;
        }

        // Cleared on each failure that should keep the job for debugging; the finally block
        // deletes the job only while it is still true.
        boolean deleteK8sJob = true;


        // Background kubectl loops started below are collected here so the finally block can
        // cancel each of them.
        List<KubectlHelper.KubectlLoopCaller> kubectlLoopCallers = Lists.newArrayList();

        // Rate-limit the start of K8s code recipes
        double waited = RateLimiterRegistry.forName("k8sCodeRecipeStart", 1000.0).acquire();
        if (waited > 0) {
            logger.infoV("Waited %.3f seconds (rate-limited by k8sCodeRecipeStart)", waited);
        }

        try(IWorkerPool workerPool = createWorkerPool(codeEnvRef.envName)) {
            // Unlike the Docker path, the pool id is put into the env def before the env def is
            // attached to the registry entry.
            envResource.env.put("REMOTE_WORKER_POOL_ID", workerPool.getId());
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            Exception exception; // waiting for job logs handling
            String jobName;

            // throttle job creation
            String semaphoreName = "k8sCodeRecipesInStartupPhase";
            jobName = KubernetesExecUtils.getJobName(executionId);
            // The named semaphore is held from job creation until log start or failure, which caps
            // how many runners are in that startup phase at once; the inner finally releases it.
            Semaphore semaphore = SemaphoreRegistry.forName(semaphoreName, 100);

            long before = System.currentTimeMillis();
            semaphore.acquire();
            try {
                long after = System.currentTimeMillis();

                // A wait is logged only when acquiring took more than 50 ms.
                if (after - before > 50) {
                    logger.infoV("Waited %.3f seconds (semaphore-limited by " + semaphoreName, (after - before) / 1000.0);
                }

                // Applies the written secret and job files with kubectl from recipeTmpDir.
                KubernetesExecUtils.createJob(authCtx, projectKey, containerConfig, secretFile, jobFile, recipeTmpDir);

                synchronized (this) {
                    // Set only after the job exists, so an abort deletes a real job.
                    this.running = true;
                }
                try {
                    logger.info("Waiting for kubernetes logs availability");
                    // Some failures come back as a returned exception, thrown after the semaphore
                    // is released; an IOException is rethrown at once and keeps the job.
                    exception = KubernetesExecUtils.waitForLogStart(authCtx, projectKey, jobName, containerConfig);
                } catch (IOException e) {
                    logger.warn("Will not delete kubernetes job for debugging");
                    deleteK8sJob = false;
                    throw e;
                }
            } finally {
                semaphore.release();
            }

            if (exception != null) {
                logger.error("Could not get kubernetes job logs");
                logger.warn("Will not delete kubernetes job for debugging");
                deleteK8sJob = false;
                throw exception;
            }

            // Pod descriptions are collected only when usage is tracked for a job activity and the
            // project property is true, which is its default, by default every 60000 ms.
            if (cru.context.type == ComputeResourceUsageContext.ComputeResourceUsageContextType.JOB_ACTIVITY) {
                logger.info( "In a job activity, gathering pods descriptions in background");
                Params p = ProjectsUtils.getMandatoryUnsafe_AutoTXN(projectKey).getDkuPropertiesAsParams(true);

                boolean k8sEnabled = p.getBoolParam("dku.code.k8s.gatherPodsDescribesDuringJobs.enabled", true);

                if (k8sEnabled) {
                    long intervalMS = p.getLongParam("dku.code.k8s.gatherPodsDescribesDuringJobs.intervalMS", 60 * 1000);
                    File outputFile = FlowJobUtils.getJobTouchedFile("code-k8s-recipe", "pods-describe.log");

                    JobContext.getCurrentActivityObj().getStatus().addStatutOutput("Pods describes", outputFile, "text/plain");
                    // The label selector matches only the pods carrying this execution id; the
                    // namespace flag is added only when one is configured.
                    List<String> describeCmd = Lists.newArrayList("describe", "pods", "-l", "daltetra.com/dku-execution-id=" + executionId);
                    String namespace = KubernetesNamespacesService.getNamespace(authCtx, projectKey, containerConfig);

                    if (StringUtils.isNotBlank(namespace)) {
                        describeCmd.addAll(Lists.newArrayList("--namespace=" + namespace));
                    }

                    // The describer is registered right after it starts so that any later failure
                    // still cancels it in finally.
                    KubectlHelper.KubectlLoopDescriber loopDescriber = new KubectlHelper.KubectlLoopDescriber(containerConfig, outputFile, new KubernetesExecUtils.PodEventsSniffer(), intervalMS, describeCmd.toArray(new String[0]));
                    loopDescriber.start();
                    kubectlLoopCallers.add(loopDescriber);
                }
            }

            logger.info("Done waiting for logs to be available, trying to start streaming them");
            // Streams pod logs into mainLogFile until the pods finish; a non-zero return code
            // keeps the job but does not throw by itself.
            int rv = KubernetesExecUtils.streamLogsUntilPodsAreDone(authCtx, projectKey, recipeTmpDir, jobName,  containerConfig, mainLogFile);

            logger.info("Log streaming terminated with return code " + rv);
            if (rv != 0) {
                logger.error("Could not get kubernetes job logs");
                logger.warn("Will not delete kubernetes job for debugging");
                deleteK8sJob = false;
            }

            try {
                logger.info("Waiting for kubernetes job to finish");
                // An IOException is kept rather than thrown, so the log-based check below runs
                // first, and an error it finds in the logs is thrown before this exception.
                exception = KubernetesExecUtils.waitForJob(authCtx, projectKey, jobName, containerConfig, codeProvider);
            } catch (IOException e) {
                logger.warn("Will not delete kubernetes job for debugging");
                deleteK8sJob = false;
                exception = e;
            }

            // Checks mainLogFile with the failure code provider, which may throw before the job's
            // own exception.
            getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir, codeEnvRef.envLang.getLanguageInfo(), mainLogFile, codeProvider);

            if (exception != null) {
                throw exception;
            }
        } finally {
            // Cleanup order: cancel the loops, remove the registry entry, report usage complete,
            // delete the job unless it was kept, then clear running.
            for (KubectlHelper.KubectlLoopCaller loopCaller: kubectlLoopCallers) {
                logger.info("Stopping kubectl-loop: " + loopCaller);
                loopCaller.cancel();
            }
            RemoteRunsRegistry.remove(executionId);
            cru.reportCompleteNoFail();

            if (deleteK8sJob) {
                logger.info("Cleaning Kubernetes job");
                // Deletes both resources by the relative file names, resolved against the working
                // directory set just below.
                ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "delete", "-f", "secret.yaml", "-f", "job.yaml"));
                pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pb.directory(recipeTmpDir);

                File cleanupLogFile = new File(recipeTmpDir, "kubectl-cleanup-out.log");
                // executeNoFail writes kubectl output to its own log, so a failed cleanup does not
                // replace the exception being propagated.
                CodeBasedThingHelper.ExecutionResult cleanResult = getProcessExecution().executeNoFail(pb, null, cleanupLogFile, null, true);

                // Only log a failure, we're already done
                if (cleanResult.returnValue != 0) {
                    logger.error("Could not clean kubernetes job");
                }
            }

            synchronized (this) {
                this.running = false;
            }
        }
    }

    // (!!) Not done while synchronized this
    @Override
    public void notifyBeforeAborting() {
        // Before either execute method has run, there is nothing to abort.
        if (containerConfig == null)
            return;

        // Visibility: this and abortNotified are considered to be final once we get out of the synchronized block
        // They thus have the same visibility that they would have if they were final, provided that they are only
        // assigned once.
        synchronized (this) {
            if (!running || abortNotified)
                return;

            abortNotified = true;
        }

        // Chooses the kill method by the type of the saved config; other types are ignored.
        switch (containerConfig.type) {
            case DOCKER:
                logger.warn("Abort received, will kill Docker container " + containerJobId);
                // The kill uses the same Docker client variables that enrichDockerEnv added for
                // docker run.
                Map<String, String> env = new HashMap<>(1);
                ContainerExecUtils.enrichDockerEnv(containerConfig, env);
                ContainerExecUtils.killDockerContainer(containerJobId, true, env, logger);
                break;
            case KUBERNETES:
                logger.warn("Abort received, will kill Kubernetes job " + containerJobId);
                try {
                    // Splitting containerJobId restores the "-f path" pairs, so kubectl deletes
                    // both the job and its secret.
                    KubernetesExecUtils.delete(authCtxService.getAuthCtx(), projectKey, containerConfig, true, containerJobId.split("\n"));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes job", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the caller's thread still sees the
                    // interrupt after the error is logged.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes job", e);
                }
                break;
            default:
                // NOP
        }
    }

    protected IWorkerPool createWorkerPool(String envName) {
        // Reads the containerConfig field, so each execute method calls this only after assigning
        // the field.
        return workerService.createWorkerPool(this.projectKey, envName, authCtxService.getAuthCtx(), this.containerConfig,  null);
    }

    private String prepareContainerExecution(File contextPath, AutoDelete recipeTmpDir, String executionId, String dockerHost, String baseImageRef, CodeEnvModel.UsedCodeEnvRef codeEnvRef, RemoteRunsRegistry.ExecutionType executionType, String payload, Collection<String> readablePaths) throws IOException {
        // Prepare container for execution: get image, register with remote runs registry

        // resolve 'auto' version => right version - for readable artifact and image tag
        String envVersion = SpringUtils.<CodeEnvResolutionService>getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);

        // Registers the run under the ticket's original user with the serialized activity, payload
        // and readable paths; callers later fetch this entry with RemoteRunsRegistry.get.
        RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(), projectKey, contextPath.getPath(),
                recipeTmpDir.getPath(), executionType, JSON.json(activity.getSerialized()),
                payload, readablePaths, null, Collections.singletonList(env));

        // The returned tag is built from the Docker host, base image, language, env name and
        // resolved version.
        return ContainerExecImagesHelper.getImageTagToUse(dockerHost, baseImageRef, ContainerExecUtils.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
    }

    protected void writeRemoteRunEnvDefForLocalExecution(File recipeTmpDir) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        // A local run has no extra variables and no container config.
        EnvironmentStash stash = prepareEnvStash(recipeTmpDir, new HashMap<>(), null);
        stash.setCommunicationVarsForLocalOnlyExecution();

        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = recipeTmpDir.getAbsolutePath();
        stash.copyToRemoteRunEnvDef(envResource, true, true, false); // do it all locally
        // No registry entry exists here, so the activity id serves as the job id.
        envResource.jobId = activity.id();

        envResource.python = new RemoteRunEnvDef.PythonEnvResource();
        // The Python path chunks from the stash are copied into the env def.
        envResource.python.pythonPathChunks = stash.pythonPath;

        File envFile = new File(recipeTmpDir, "remote-run-env-def.json");
        logger.info("Writing dku-exec-env for local execution in " + envFile.getAbsolutePath());
        // The file is written as pretty JSON under a fixed name in the temp directory.
        DKUFileUtils.writeFileUTF8(envFile, JSON.pretty(envResource));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.recipes.code.base");
}
