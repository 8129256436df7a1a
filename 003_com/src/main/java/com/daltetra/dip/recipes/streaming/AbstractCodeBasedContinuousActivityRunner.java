/*
 * Runs a continuous, code-based activity as a long-lived process in one of three ways: on the
 * local host, in a single Docker container, or as a Kubernetes replica set. An abort can stop
 * whichever of these is running. Each way wraps its process in a ContinuousProcessExecution
 * subclass and registers it in a shared, synchronized list of abort hooks. notifyBeforeAborting
 * takes a snapshot of that list and runs it after setting the volatile aborted flag. The container
 * ways first register the execution in RemoteRunsRegistry and resolve an image tag, and they
 * remove the registry entry at the end. The Kubernetes way writes secret and replica-set YAML,
 * records the names in run-info.json, creates both with kubectl, then polls every five seconds and
 * runs one log-following thread per pod until an abort or a failure, after which it deletes the
 * resources.
 */
package com.daltetra.dip.recipes.streaming;

import com.daltetra.dip.ApplicationConfigurator;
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
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dataflow.JobAuthCtxService;
import com.daltetra.dip.dataflow.common.CodeBasedThingHelper;
import com.daltetra.dip.dataflow.common.JobProcessExecution;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.dataflow.exec.FlowRunnable;
import com.daltetra.dip.dataflow.exec.Initializable;
import com.daltetra.dip.dataflow.exec.JobExecutionResultHandler;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.shaker.facet.CountMap;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Level;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The base keeps the activity, its raw recipe and project key, the injected services and the
 * abort-hook list. That list connects whatever process is running to notifyBeforeAborting.
 * executeLocal, executeDockerCodeRecipe and executeKubernetesCodeRecipe are the three ways to run
 * the activity, and all of them go through that list.
 */
public abstract class AbstractCodeBasedContinuousActivityRunner implements FlowRunnable, Initializable, AbortableRecipeRunner {
    /**
     * Common base for the process wrappers. Each subclass adds a notifyBeforeAborting that stops
     * its own kind of process. All of them share the rotating log-file subscription set up below.
     */
    public static abstract class ContinuousProcessExecution extends JobProcessExecution {
        public ContinuousProcessExecution(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        public abstract void notifyBeforeAborting();

        @Override
        protected LineSubscriptionProvider getFileLoggingSubscription(File logFile) throws FileNotFoundException {
            // The writer sits next to logFile under the same name and gets 5 and 1024*1024*10 =
            // 10,485,760 as its two numeric settings. The provider returns this single writer from
            // get() and closes it in close().
            DKUtils.RotatingLoggingSubscription writer = new DKUtils.RotatingLoggingSubscription(logFile.getParentFile(), logFile.getName(), 5, 1024*1024*10);
            return new LineSubscriptionProvider() {
                @Override
                public void close() throws Exception {
                    writer.close();
                }
                public DKUtils.LineSubscription get() {
                    return writer;
                }
            };
        }
    }

    /**
     * Links one process wrapper to this runner's abort list for the lifetime of a
     * try-with-resources block. The constructor registers it, close() unregisters it, and an abort
     * arriving in between reaches the wrapper's notifyBeforeAborting through run(). As an inner
     * class, it registers with the enclosing runner instance.
     */
    public class AbortableContinuousProcessExecution implements Runnable, AutoCloseable {
        private final ContinuousProcessExecution p;
        public AbortableContinuousProcessExecution(ContinuousProcessExecution p) {
            this.p = p;
            // Registering in the constructor puts the hook in place before the caller calls
            // executeNoFail on p.
            addAbortable(this);
        }
        @Override
        public void run() {
            p.notifyBeforeAborting();
        }
        @Override
        public void close() throws Exception {
            removeAbortable(this);
        }
    }

    /**
     * Abort hook and final cleanup step for a Kubernetes run: it deletes, with kubectl, the
     * resources described by secret.yaml and replicaset.yaml in recipeTmpDir. It is reached both
     * from the abort list and from the finally block of executeKubernetesCodeRecipe. The ran flag
     * keeps the second caller from issuing another delete, and dontDelete turns every later call
     * into a no-op.
     */
    public class KubernetesJobExecution implements Runnable {
        private final AuthCtx authCtx;
        private final ContainerExecRuntimeConfig containerConfig;
        private final File recipeTmpDir;
        private final String replicaSetName;
        private boolean deleteK8SJob = true;
        /**
         * Volatile because run() may be called by an abort on another thread as well as by the
         * runner's own finally block.
         */
        private volatile boolean ran = false;

        public KubernetesJobExecution(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig, File recipeTmpDir, String replicaSetName) {
            this.authCtx = authCtx;
            this.containerConfig = containerConfig;
            this.recipeTmpDir = recipeTmpDir;
            this.replicaSetName = replicaSetName;
        }

        /**
         * dontDelete and getDelete are synchronized so that a change made on one thread is seen by
         * run() on another.
         */
        public synchronized void dontDelete() {
            this.deleteK8SJob = false;
        }

        public synchronized boolean getDelete() {
            return deleteK8SJob;
        }

        @Override
        public void run() {
            // Returns when deletion was disabled by dontDelete, or when an earlier call already
            // got past this check.
            if (!getDelete() || ran) return;
            ran = true;
            logger.info("Cleaning Kubernetes replica set " + replicaSetName);
            try {
                // The YAML file names are relative, so they resolve against recipeTmpDir, which is
                // set as the working directory just below.
                ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                        authCtx, projectKey, containerConfig, false, "delete", "-f", "secret.yaml", "-f", "replicaset.yaml"));
                pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pb.directory(recipeTmpDir);
                ContinuousLocalProcessExecution ex = new ContinuousLocalProcessExecution(authCtx, projectKey);
                // The exit code is read from the returned result and is only logged if nonzero. No
                // input is piped, kubectl output goes to remove-out.log, and impersonation is
                // forced off. Any exception is logged by the catch below.
                CodeBasedThingHelper.ExecutionResult cleanResult = ex.executeNoFail(pb, null, new File(recipeTmpDir, "remove-out.log"), null, true);

                if (cleanResult.returnValue != 0) {
                    logger.error("Could not clean kubernetes job");
                } else {
                    // run-info.json is cleared only when kubectl delete succeeded, so the next
                    // start retries deleting a replica set that could not be removed.
                    clearPersistedRunInfo();
                }
            } catch (Exception e) {
                logger.error("Failed to clean kubernetes replica set" + replicaSetName, e);
            }
        }
    }

    /**
     * Wraps a process started on the host. processStarted records the process, and done becomes
     * true once executeNoFail returns or throws. That flag lets the abort hook wait until the
     * process has actually ended.
     */
    public static class ContinuousLocalProcessExecution extends ContinuousProcessExecution {
        private IsolableProcess runningProcess;
        private volatile boolean done = false;

        public ContinuousLocalProcessExecution(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
            } finally {
                done = true;
            }
        }

        @Override
        protected void processStarted(IsolableProcess p) {
            this.runningProcess = p;
        }

        @Override
        public void notifyBeforeAborting() {
            logger.info("Aborting continuous runningProcess=" + runningProcess);
            if (runningProcess != null) {
                try {
                    // After asking the process to stop, the hook polls done every 500 ms for at
                    // most 10,000 ms, which is about 20 checks. Abort therefore returns as soon as
                    // the process ends, or after roughly ten seconds, whichever comes first.
                    runningProcess.niceKill();
                    long start = System.currentTimeMillis();
                    while (!done && System.currentTimeMillis() - start < 10000) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            logger.warn("Waiting for abort interrupted");
                            return;
                        }
                    }
                } catch (IOException e) {
                    logger.warn("Unable to send SIGINT to running process", e);
                }
            }
        }
    }

    /**
     * Wraps the process that runs the docker run command. On abort it does not signal that
     * process. Instead it kills the container by its name, containerJobId, using a Docker
     * environment built from containerConfig.
     */
    public static class ContinuousDockerProcessExecution extends ContinuousProcessExecution {
        protected final ContainerExecRuntimeConfig containerConfig;
        protected final String containerJobId;
        private IsolableProcess runningProcess;
        private volatile boolean done = false;

        public ContinuousDockerProcessExecution(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String containerJobId) {
            super(authCtx, projectKey);
            this.containerConfig = containerConfig;
            this.containerJobId = containerJobId;
        }

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
            } finally {
                done = true;
            }
        }

        @Override
        protected void processStarted(IsolableProcess p) {
            this.runningProcess = p;
        }

        @Override
        public void notifyBeforeAborting() {
            logger.info("Aborting continuous runningProcess=" + runningProcess);
            // Nothing is killed before processStarted has run, or after executeNoFail has
            // finished.
            if (runningProcess != null && !done) {
                logger.warn("Abort received, will kill Docker container " + containerJobId);
                Map<String, String> env = new HashMap<>(1);
                ContainerExecUtils.enrichDockerEnv(containerConfig, env);
                ContainerExecUtils.killDockerContainer(containerJobId, true, env, logger);
            }
        }
    }

    /**
     * Same pattern for a process that drives Kubernetes: on abort, the objects named in
     * containerJobId are deleted through KubernetesExecUtils.delete.
     */
    public static class ContinuousKubernetesProcessExecution extends ContinuousProcessExecution {
        protected final ContainerExecRuntimeConfig containerConfig;
        protected final String containerJobId;
        private IsolableProcess runningProcess;
        private volatile boolean done = false;

        public ContinuousKubernetesProcessExecution(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String containerJobId) {
            super(authCtx, projectKey);
            this.containerConfig = containerConfig;
            this.containerJobId = containerJobId;
        }

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
            } finally {
                done = true;
            }
        }

        @Override
        protected void processStarted(IsolableProcess p) {
            this.runningProcess = p;
        }

        @Override
        public void notifyBeforeAborting() {
            logger.info("Aborting continuous runningProcess=" + runningProcess);
            if (runningProcess != null && !done) {
                logger.warn("Abort received, will kill Kubernetes job " + containerJobId);
                try {
                    // containerJobId may hold several names, one per line; each becomes a separate
                    // argument to the delete.
                    KubernetesExecUtils.delete(this.authCtx, projectKey, containerConfig, true, containerJobId.split("\n"));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes job", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the thread that called the hook still sees
                    // the interruption.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes job", e);
                }
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.continuous.base");

    protected final ContinuousActivity activity;
    protected final SerializedRecipe recipe;
    protected String projectKey;

    /**
     * Guarded by the synchronized add, remove and get methods. Entries come from the process
     * wrappers, from the Kubernetes cleanup and from each pod log thread.
     */
    private List<Runnable> abortables = Lists.newArrayList();
    /**
     * Set only by notifyBeforeAborting and never reset. It is volatile so the Kubernetes polling
     * loop and the pod log threads, which run on other threads, see the change.
     */
    private volatile boolean aborted;

    @Autowired
    protected DatasetsDAO datasetsDAO;

    @Autowired
    protected VariablesService variablesService;

    @Autowired
    protected APITicketService apiTicketService;

    @Autowired
    protected JobAuthCtxService authCtxService;

    public AbstractCodeBasedContinuousActivityRunner(ContinuousActivity recipe, SerializedRecipe rawRecipe) {
        this.activity = recipe;
        this.recipe = rawRecipe;
        this.projectKey = recipe.projectKey;
    }

    protected synchronized void addAbortable(Runnable abortHook) {
        abortables.add(abortHook);
    }

    protected  synchronized void removeAbortable(Runnable abortHook) {
        abortables.remove(abortHook);
    }

    protected synchronized List<Runnable> getAbortables() {
        // Returns a copy, so hooks can run outside the lock while they or other threads add and
        // remove entries. For example, close() removes an entry while a snapshot is still being
        // run.
        return Lists.newArrayList(abortables);
    }

    @Override
    public void notifyBeforeAborting() {
        logger.info("Aborting continuous runner " + this.getClass().getCanonicalName());
        this.aborted = true;
        for (Runnable abortHook : getAbortables()) {
            abortHook.run();
        }
    }

    protected JobExecutionResultHandler getExecutionResultHandler() {
       return new JobExecutionResultHandler();
    }

    /**
     * Prepares a run on the host. It fills the environment stash, switches it to local-only
     * communication and writes it as remote-run-env-def.json in recipeTmpDir. That file has
     * runsRemotely set to false, jobId set to the recipe id, and the stash's Python path chunks.
     */
    protected void writeRemoteRunEnvDefForLocalExecution(File recipeTmpDir, Map<String, String> extraEnv) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash stash = prepareEnvStash(recipeTmpDir, extraEnv);
        stash.setCommunicationVarsForLocalOnlyExecution();

        // Store env def in remote-run-env-def
        RemoteRunEnvDef envResource = new RemoteRunEnvDef();
        envResource.runsRemotely = false;
        envResource.cwd = recipeTmpDir.getAbsolutePath();
        stash.copyToRemoteRunEnvDef(envResource, true, true, false);
        envResource.jobId = activity.recipeId;
        envResource.python = new RemoteRunEnvDef.PythonEnvResource();
        envResource.python.pythonPathChunks = stash.pythonPath;

        File envFile = new File(recipeTmpDir, "remote-run-env-def.json");
        logger.info("Writing dku-exec-env for local execution in " + envFile.getAbsolutePath());
        DKUFileUtils.writeFileUTF8(envFile, JSON.pretty(envResource));
    }

    /**
     * Order matters: defaults come first, then the continuous-recipe values for the current auth
     * context, and extraEnv is put into env last. On a key clash, the caller's extraEnv value
     * therefore wins.
     */
    protected EnvironmentStash prepareEnvStash(File recipeTmpDir, Map<String, String> extraEnv) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException {
        EnvironmentStash environmentStash = new EnvironmentStash();
        environmentStash.fillDefault();
        environmentStash.fillForContinuousRecipe(authCtxService.getAuthCtx(), this.activity, recipeTmpDir);
        environmentStash.env.putAll(extraEnv);
        return environmentStash;
    }

    /**
     * This factory and getDockerProcessExecution let a subclass return its own wrapper. Both use
     * the auth context that is current at call time.
     */
    protected ContinuousProcessExecution getLocalProcessExecution() {
        return new ContinuousLocalProcessExecution(authCtxService.getAuthCtx(), projectKey);
    }
    /**
     * Runs builder to completion on the host with its abort hook registered. It then passes the
     * working directory, languageInfo and result to the result handler, which decides whether the
     * run failed. The hook is removed when the block exits, including on an exception.
     */
    protected void executeLocal(ProcessBuilder builder, Object optionalInput, String languageInfo, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation,
                                File logFile) throws Exception {
        try (AbortableContinuousProcessExecution abortHook = new AbortableContinuousProcessExecution(getLocalProcessExecution())) {
            CodeBasedThingHelper.ExecutionResult result = abortHook.p.executeNoFail(builder, optionalInput, logFile, cgrouppableProcessType, forceDisableImpersonation);
            getExecutionResultHandler().handleExecutionResult(builder.directory(), languageInfo, result);
        }
    }
    protected ContinuousProcessExecution getDockerProcessExecution(ContainerExecRuntimeConfig containerConfig, String containerJobId) {
        return new ContinuousDockerProcessExecution(authCtxService.getAuthCtx(), projectKey, containerConfig, containerJobId);
    }
    /**
     * Docker counterpart of executeLocal. No cgroup process type is passed, and impersonation is
     * always forced off.
     */
    protected void executeDocker(ProcessBuilder builder, Object optionalInput, String languageInfo, ContainerExecRuntimeConfig containerConfig, String containerJobId, File logFile) throws Exception {
        try (AbortableContinuousProcessExecution abortHook = new AbortableContinuousProcessExecution(getDockerProcessExecution(containerConfig, containerJobId))) {
            CodeBasedThingHelper.ExecutionResult result = abortHook.p.executeNoFail(builder, optionalInput, logFile, null, true);
            getExecutionResultHandler().handleExecutionResult(builder.directory(), languageInfo, result);
        }
    }

    /**
     * Runs the activity in a single Docker container. It registers the execution and gets an image
     * tag, builds a docker run command that names the container dku_cexec-<executionId>, and
     * blocks in executeDocker until that command exits. Once inside the try, the registry entry is
     * removed however the run ends.
     */
    public void executeDockerCodeRecipe(
            CodeEnvModel.UsedCodeEnvRef codeEnvRef,
            ContainerExecRuntimeConfig containerConfig,
            File contextPath,
            File recipeTmpDir,
            RemoteRunsRegistry.ExecutionType executionType,
            String definition,
            String payload,
            Map<String, String> extraEnv,
            File logFile,
            Collection<String> readablePaths) throws Exception {

        // The id has the form <type>-<random>. It is reused as the registry key, the env-def
        // jobId, the container-name suffix and the argument after the image.
        String executionId = this.recipe.type + "-" + SecretKeyGenerator.generateSmall();
        String imageId = prepareContainerExecution(contextPath, recipeTmpDir, executionId,
                containerConfig.dockerHost, containerConfig.baseImage, codeEnvRef, executionType, definition, payload, readablePaths);
        try {
            // A blank repository URL leaves the tag unchanged; otherwise the URL, normalized by
            // PathUtils.slashes, is put in front of the tag.
            if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
                imageId = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageId;
            }
            String containerJobId = "dku_cexec-" + executionId;

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;

            // The env definition is attached to the registry entry that prepareContainerExecution
            // created. This line must therefore come after that call and before the container
            // starts.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerJobId);

            AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(recipeTmpDir);
            // The ticket secret goes only into the process environment. The command passes -e
            // DKU_API_TICKET with no value, which makes docker take the value from that
            // environment, so the secret never appears on the command line.
            pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
            pb.command(DockerExecUtils.getDockerRunCommand(submitter, executionType, activity.projectKey, activity.recipeId, activity.recipeId, containerConfig, "--name", containerJobId, "-e", "DKU_API_TICKET"));
            pb.command().addAll(DockerExecUtils.getNetworkingEnvironmentCommandFlags());
            // Docker expects every option before the image; executionId, placed after the image,
            // is passed to the container as its argument.
            pb.command().add(imageId);
            pb.command().add(executionId);

            // Now that command is build, enrich env
            ContainerExecUtils.enrichDockerEnv(containerConfig, pb.environment());

            // The code env's language info is what the result handler receives when it reports a
            // failure.
            executeDocker(pb, null, codeEnvRef.envLang.getLanguageInfo(), containerConfig, containerJobId, logFile);
        } finally {
            RemoteRunsRegistry.remove(executionId);
        }
    }

    /**
     * Runs the activity as a Kubernetes replica set and supervises it until an abort or a failure.
     * First it removes leftovers of the previous run and registers the execution. It then writes
     * secret.yaml and replicaset.yaml, saves their names in run-info.json and creates them with
     * kubectl. Finally it polls every five seconds; parallelism goes into the replica-set
     * descriptor, and restartOnFailure decides whether a pod restart ends the run.
     */
    public void executeKubernetesCodeRecipe(
            CodeEnvModel.UsedCodeEnvRef codeEnvRef,
            ContainerExecRuntimeConfig containerConfig,
            File contextPath,
            File recipeTmpDir,
            RemoteRunsRegistry.ExecutionType executionType,
            String definition,
            String payload,
            Map<String, String> extraEnv,
            int parallelism,
            boolean restartOnFailure,
            Collection<String> readablePaths
    ) throws Exception {

        AuthCtx authCtx = authCtxService.getAuthCtx();

        // Must run before anything new is saved, because it reads the earlier run's run-info.json,
        // which savePersistedRunInfo overwrites further down.
        cleanupPreviousReplicaSet(authCtx);

        // The normalized id names the secret and the replica set, and it is the value of the label
        // selector used when polling.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId(this.recipe.type + "-" + SecretKeyGenerator.generateSmall());

        String imageId = prepareContainerExecution(contextPath, recipeTmpDir, executionId,
                containerConfig.dockerHost, containerConfig.baseImage, codeEnvRef, executionType, definition, payload, readablePaths);
        // Declared outside the try so the finally block can end usage reporting, stop log threads
        // and delete the replica set for whatever was set up before a failure.
        ComputeResourceUsage cru = null;
        KubernetesJobExecution k8sExecution = null;
        Map<String, PodMonitorThread> pods = Maps.newHashMap();
        try {
            if (StringUtils.isNotBlank(containerConfig.repositoryURL)) {
                imageId = PathUtils.slashes(containerConfig.repositoryURL, false, true, true, "") + imageId;
            }
            logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);

            AuthCtx submitter = SpringUtils.getBean(JobAuthCtxService.class).getAuthCtx();

            File secretFile = new File(recipeTmpDir, "secret.yaml");
            File replicaSetFile = new File(recipeTmpDir, "replicaset.yaml");

            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(recipeTmpDir);
            // kubectl create receives absolute paths to both files. The files are written further
            // down, but before executeLocal runs this command.
            pb.command(Lists.newArrayList(KubernetesExecUtils.getKubeCtlCreateCommand(
                    authCtx, projectKey, containerConfig, "-f", secretFile.getAbsolutePath(), "-f", replicaSetFile.getAbsolutePath())));
            pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;

            RemoteRunsRegistry.get(executionId).envResource = envResource;

            // Write the secret and replica set descriptors
            KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId);
            String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret());
            // pb's environment already holds the kubectl variables at this point, and is passed
            // into the replica-set descriptor together with the image, labels, container config
            // and parallelism.
            String replicaSetDesc = KubernetesExecUtils.getReplicaSetConfForContinuous(submitter, executionId, activity.projectKey, laa, pb.environment(), imageId, containerConfig, parallelism);
            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(replicaSetFile, replicaSetDesc);

            // The cluster id is used only for the resource-usage reporting below.
            String k8sClusterId = new ClusterSelector().getClusterForProject(activity.projectKey, Cluster.ClusterArchitecture.KUBERNETES);

            // Once cru is set, the finally block reports completion exactly once.
            cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId).reportStartNoFail();

            File logFile = new File(pb.directory(), "process-out.log");
            FileUtils.touch(logFile);

            String replicaSetName = KubernetesExecUtils.getJobName(executionId);

            // Saved before kubectl create, so a run that ends without cleanup leaves these names
            // behind for cleanupPreviousReplicaSet on the next start. KubernetesJobExecution
            // clears the file after a successful delete.
            ReplicaSetInfo runInfo = new ReplicaSetInfo();
            runInfo.containerConfig = containerConfig;
            runInfo.executionId = executionId;
            runInfo.replicaSet = replicaSetName;
            runInfo.secret = KubernetesExecUtils.getTicketSecretName(executionId);
            savePersistedRunInfo(runInfo);

            // Returns once kubectl create has finished. The pods then run on their own, so the
            // loop below watches them instead of waiting on a process.
            executeLocal(pb,null,"kubectl", null, true, logFile);

            // Registered only after creation, so any abort from here on deletes the replica set
            // and secret. An abort before this point only stops the kubectl create.
            k8sExecution = new KubernetesJobExecution(authCtx, containerConfig, recipeTmpDir, replicaSetName);
            addAbortable(k8sExecution);

            Exception exception = null;
            // Leaves only when aborted is set or when a check below stores an exception and
            // breaks. While the replica set stays healthy, this thread stays here.
            while (!aborted) {
                Thread.sleep(5000);

                // Look for status of replica set
                ProcessBuilder pollReplicaSetProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                        authCtx, projectKey, containerConfig, false, "get", "replicasets", "-o", "json", "-l", "daltetra.com/dku-execution-id=" + executionId));
                pollReplicaSetProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pollReplicaSetProcessBuilder.directory(recipeTmpDir);

                RegularProcess pollReplicaSetProcess = new RegularProcess(pollReplicaSetProcessBuilder, recipeTmpDir);
                pollReplicaSetProcess.start();

                DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
                DKUtils.ExecOutputConsumer pollReplicaSetEoc = new DKUtils.ExecOutputConsumer()
                        .withOutputConsumer(outputCollector)
                        .withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN));
                pollReplicaSetEoc.start(pollReplicaSetProcess.getInputStream(), pollReplicaSetProcess.getErrorStream(), null);
    
                // The consumer started above reads kubectl's output while waitFor blocks. A
                // nonzero exit ends supervision with an error.
                int rv = pollReplicaSetProcess.waitFor();
                if (rv != 0) {
                    exception = new Exception("Unable to get status of replicaset " + replicaSetName + " (poll failed)");
                    break;
                }
                pollReplicaSetEoc.finish();

                JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
                if (logger.isTraceEnabled()) {
                    logger.trace("Replica sets JSON: " + JSON.pretty(obj));
                }
                // An empty item list means no replica set carries this execution's label, which
                // ends the run as a failure.
                if (obj == null || obj.isJsonNull() || !obj.has("items") || obj.getAsJsonArray("items").size() == 0) {
                    exception = new Exception("Unable to get status of replica set " + replicaSetName + " (poll empty)");
                    break;
                }

                // The label is unique to this execution, so only the first item is read.
                JsonObject replicaSet = obj.getAsJsonArray("items").get(0).getAsJsonObject();

                // A replica set without a status field is logged as {}.
                JsonObject replicaSetStatus = replicaSet.has("status") ? replicaSet.getAsJsonObject("status") : new JsonObject();
                logger.info("Replica set has status=" + JSON.json(replicaSetStatus));

                // Look for pods of the replica set, monitor the interesting flags
                ProcessBuilder pollPodsProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                        authCtx, projectKey, containerConfig, false, "get", "pods", "-o", "json", "-l", "daltetra.com/dku-execution-id=" + executionId));
                pollPodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pollPodsProcessBuilder.directory(recipeTmpDir);

                RegularProcess pollPodsProcess = new RegularProcess(pollPodsProcessBuilder, recipeTmpDir);
                pollPodsProcess.start();

                DKUtils.ByteCollectingSubscription podsOutputCollector = new DKUtils.ByteCollectingSubscription();
                DKUtils.ExecOutputConsumer pollPodsEoc = new DKUtils.ExecOutputConsumer()
                        .withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN))
                        .withOutputConsumer(podsOutputCollector);
                pollPodsEoc.start(pollPodsProcess.getInputStream(), pollPodsProcess.getErrorStream(), null);

                int podsRv = pollPodsProcess.waitFor();
                if (podsRv != 0) {
                    exception = new Exception("Unable to get pods of replica set " + replicaSetName);
                    break;
                }
                pollPodsEoc.finish();

                obj = JSON.parse(new ByteArrayInputStream(podsOutputCollector.getCollected()), JsonObject.class);
                if (logger.isTraceEnabled()) {
                    logger.trace("Pods JSON: " + JSON.pretty(obj));
                }

                // Counts pods by a status string and sums container restarts. A pod contributes
                // its phase, unless one of its containers is waiting with a reason; that reason
                // replaces the phase, and the last such container wins. Example: pod A Running
                // with restartCount 0, and pod B Running whose container waits in CrashLoopBackOff
                // with restartCount 2, give {Running:1, CrashLoopBackOff:1} and a total of 2.
                int totalRestartCount = 0;
                if (obj.has("items")) {
                    CountMap<String> podStatuses = new CountMap<>();
                    JsonArray podList = obj.getAsJsonArray("items");
                    for (JsonElement e: podList) {
                        JsonObject podObj = (JsonObject) e;
                        // Pods without status or containerStatuses are left out of these counts
                        // but still appear in the pod list built below.
                        if (!podObj.has("status")) continue;
                        JsonObject statusObj = podObj.getAsJsonObject("status");
                        if (!statusObj.has("containerStatuses")) continue;

                        // Print all statuses to see in logs
                        String podStatus = null;
                        if (statusObj.has("phase")) {
                            podStatus = statusObj.get("phase").getAsString();
                        }
                        JsonArray containerStatuses = statusObj.getAsJsonArray("containerStatuses");
                        for (JsonElement containerStatus : containerStatuses) {
                            JsonObject containerStatusObj = containerStatus.getAsJsonObject();
                            if (containerStatusObj.has("state") && containerStatusObj.getAsJsonObject("state").has("waiting")
                                    && containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting").has("reason")) {
                                String reason = containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting").get("reason").getAsString();
                                podStatus = reason; // Replace phase with reason
                                // These three reasons are only logged in full; they do not stop
                                // the loop by themselves.
                                if ("ErrImagePull".equals(reason) || "CrashLoopBackOff".equals(reason) || "ImagePullBackOff".equals(reason)) {
                                    logger.warn("Found problematic status : " + JSON.json(containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting")));
                                }
                            }
                            if (containerStatusObj.has("restartCount")) {
                                totalRestartCount += containerStatusObj.getAsJsonPrimitive("restartCount").getAsInt();
                            }
                        }
                        if (podStatus != null) {
                            podStatuses.inc(podStatus);
                        }
                    }
                    logger.info("Pods statuses : " + JSON.json(podStatuses));

                    // With restartOnFailure false, any restart count above zero fails the run. In
                    // the example above, the total of 2 would end it on that poll.
                    if (!restartOnFailure && totalRestartCount > 0) {
                        logger.info("Found a failed pod, and job should not restart on failure, exiting");
                        exception = new Exception("One pod failed");
                        break;
                    }
                }

                // Look at presence and disappearance of pods print logs
                Set<String> podIds = Sets.newHashSet();
                if (obj.has("items")) {
                    JsonArray podList = obj.getAsJsonArray("items");
                    for (JsonElement e: podList) {
                        JsonObject podObj = (JsonObject) e;
                        if (podObj.has("metadata") && podObj.getAsJsonObject("metadata").has("name")) {
                            podIds.add(podObj.getAsJsonObject("metadata").get("name").getAsString());
                        }
                    }
                }
                logger.info("Pod list is " + Joiner.on(", ").join(podIds));

                // who's died ?
                Set<String> currentPodIds = Sets.newHashSet(pods.keySet());
                // Sets.difference returns live views. deadPods can be iterated while pods changes
                // because currentPodIds is a copy taken beforehand.
                Sets.SetView<String> deadPods = Sets.difference(currentPodIds, podIds);
                Sets.SetView<String> newPods = Sets.difference(podIds, currentPodIds);
                for (String pod: deadPods) {
                    logger.info("Pod " + pod + " died");
                    // Example: with the map holding {p1, p2} and the poll returning {p2, p3}, p1's
                    // thread is killed and removed, p3 gets a new thread, and p2 keeps its
                    // existing thread.
                    PodMonitorThread t = pods.remove(pod);
                    t.kill();
                }
                for (String pod: newPods) {
                    logger.info("Pod " + pod + " arrived");
                    PodMonitorThread t = new PodMonitorThread(authCtx, containerConfig, recipeTmpDir, pod);
                    t.start();
                    pods.put(pod, t);
                }
            }


            // Runs on every normal exit from the loop, including an abort, and before the loop's
            // own exception is thrown, so anything this check throws takes that exception's place.
            // The ExecutionResult passed here is newly created and not filled from any process.
            getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir, codeEnvRef.envLang.getLanguageInfo(), new CodeBasedThingHelper.ExecutionResult(), null);

            if (exception != null) {
                throw exception;
            }
        } finally {
            // Cleanup
            RemoteRunsRegistry.remove(executionId);
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            // Log threads are killed even when the loop ended with an exception. Each thread also
            // removes its own abort hook when it exits.
            for (PodMonitorThread t : pods.values()) {
                t.kill();
            }
            // The hook is removed before run() so that later aborts no longer reach it. If an
            // abort already ran it, the ran flag makes this call return at once.
            if (k8sExecution != null) {
                removeAbortable(k8sExecution);
                k8sExecution.run();
            }
        }
    }

    /**
     * Shape of run-info.json for Kubernetes runs: the replica-set and secret names to delete, plus
     * the container config whose kubectl settings reach the cluster they live on.
     */
    private static class ReplicaSetInfo {
        public String executionId;
        public ContainerExecRuntimeConfig containerConfig;
        public String replicaSet;
        public String secret;
    }

    /**
     * Deletes the replica set and secret named in run-info.json by an earlier run;
     * --ignore-not-found makes kubectl succeed if they are already gone. Errors are logged and
     * swallowed, so a failed cleanup does not stop the new start. The file is left in place for
     * the new run to overwrite.
     */
    private void cleanupPreviousReplicaSet(AuthCtx authCtx) throws IOException {
        ReplicaSetInfo info = getPersistedRunInfo(ReplicaSetInfo.class);
        if (info != null && StringUtils.isNotBlank(info.executionId)) {
            logger.info("Found traces of previous runs, attempting cleanup of " + info.executionId);
            try (AutoDelete tmpDir = FlowJobUtils.getTmpFolder("continuous-activity-cleanup", "k8s")) {
                KubectlHelper.executeKubectlToVoid(info.containerConfig, "delete", "replicaSet", info.replicaSet, "--ignore-not-found");
                KubectlHelper.executeKubectlToVoid(info.containerConfig, "delete", "secret", info.secret, "--ignore-not-found");
            } catch (Exception e) {
                logger.error("Failed to clean kubernetes replica set" + info.replicaSet, e);
            }
        }
    }

    /**
     * Resolves the code env version used for image lookup. It registers the execution in
     * RemoteRunsRegistry under executionId, with the ticket's original user, the project, paths,
     * type, definition, payload, readable paths and that single env. It returns the image tag of
     * the EXEC base image for that env, and callers remove the registry entry when they finish.
     */
    private String prepareContainerExecution(File contextPath,
                                             File recipeTmpDir,
                                             String executionId,
                                             String dockerHost,
                                             String baseImageRef,
                                             CodeEnvModel.UsedCodeEnvRef codeEnvRef,
                                             RemoteRunsRegistry.ExecutionType executionType,
                                             String definition,
                                             String payload,
                                             Collection<String> readablePaths) throws IOException {
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang,  projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);
        RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(), this.projectKey, contextPath.getPath(), recipeTmpDir.getPath(), executionType,
                definition, payload, readablePaths, null, Collections.singletonList(env));
        return ContainerExecImagesHelper.getImageTagToUse(dockerHost, baseImageRef, ContainerExecUtils.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
    }

    /**
     * Sends the logs of container c in one pod to this runner's logger. It restarts kubectl logs
     * -f each time the follow ends, until kill(), an abort or its own abort hook stops it.
     */
    private class PodMonitorThread extends Thread {
        private final ContainerExecRuntimeConfig containerConfig;
        private final AuthCtx authCtx;
        private final String podId;
        private final File recipeTmpDir;
        private volatile boolean keepLooping = true;
        
        public PodMonitorThread(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig, File recipeTmpDir, String podId) {
            this.authCtx = authCtx;
            this.containerConfig = containerConfig;
            this.recipeTmpDir = recipeTmpDir;
            this.podId = podId;
        }

        /**
         * The interrupt wakes the thread from sleep or from waiting on kubectl, so it sees the
         * cleared flag promptly.
         */
        public void kill() {
            this.keepLooping = false;
            this.interrupt();
        }

        @Override
        public void run() {
            logger.info("Start retrieving logs for pod " + podId);
            Runnable abortHook = () -> {
                keepLooping = false;
                interrupt();
            };
            addAbortable(abortHook);
            try {
                Long lastLogEnd = null;
                while (keepLooping && !aborted) {
                    try {
                        List<String> args = Lists.newArrayList("logs", "-f", "pods/" + podId, "-c", "c");
                        if (lastLogEnd != null) {
                            // Requests only lines written since the previous follow ended, plus 10
                            // ms of overlap so none are lost at the boundary; a few lines may
                            // repeat. Example: if the last follow ended 10,040 ms ago, the
                            // argument is --since=10050ms. A clock that moved backwards gives
                            // max(0, …) + 10 = 10 ms.
                            long sinceLast = Math.max(0, System.currentTimeMillis() - lastLogEnd) + 10;
                            logger.info("Fetch logs since " + sinceLast +" ms");
                            args.add("--since=" + sinceLast + "ms");
                        }
                        ProcessBuilder logProcessBuilder = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                                authCtx, projectKey, containerConfig, false, args.toArray(new String[0])));
                        logProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                        logProcessBuilder.directory(recipeTmpDir);

                        RegularProcess logProcess = new RegularProcess(logProcessBuilder, recipeTmpDir);
                        logProcess.start();

                        DKUtils.ExecOutputConsumer logProcessEoc = new DKUtils.ExecOutputConsumer()
                                .withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO))
                                .withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.ERROR));
                        logProcessEoc.start(logProcess.getInputStream(), logProcess.getErrorStream(), null);

                        int logReturnValue = logProcess.waitFor();
                        if (logReturnValue != 0) {
                            logger.warn("Unable to get logs of pod " + podId);
                        }
                        logProcessEoc.finish();
                    } catch (Exception e) {
                        logger.warn("Pod log retrieval failed", e);
                    }
                    // Recorded whether the fetch succeeded or failed, so the next --since window
                    // always starts from this moment.
                    lastLogEnd = System.currentTimeMillis();
                    try {
                        // The 10-second pause keeps a pod whose log stream ends quickly from
                        // starting kubectl in a tight loop.
                        Thread.sleep(10 * 1000);
                    } catch (InterruptedException e) {
                        // The interrupt flag is kept. When it comes from kill(), keepLooping is
                        // already false, so the loop ends at its next check.
                        Thread.currentThread().interrupt();
                        logger.warn("Interrupted in log forwarder loop", e);
                    }
                }
            } finally {
                removeAbortable(abortHook);
            }
        }
    }


    /**
     * run-info.json lives in a per-activity directory built from streaming-logs, the project key
     * and the recipe id, so each activity has a single file. The directory is created before the
     * write.
     */
    public void savePersistedRunInfo(Object data) throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        DKUFileUtils.mkdirs(activityDir);
        DKUFileUtils.writeFileUTF8(new File(activityDir, "run-info.json"), JSON.pretty(data));
    }
    /**
     * Removes the file only when it is a readable regular file. A failed delete is logged, not
     * thrown, so the next start will still find the file.
     */
    public void clearPersistedRunInfo() throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        File runInfoFile = new File(activityDir, "run-info.json");
        if (runInfoFile.exists() && runInfoFile.isFile() && runInfoFile.canRead()) {
            logger.info("Remove run-info.json");
            if (!runInfoFile.delete()) {
                logger.warn("Could not remove run-info.json");
            }
        } else {
            logger.info("No run-info.json to remove");
        }
    }
    /**
     * Returns null when the file is missing, not a regular file or unreadable; otherwise it parses
     * the JSON into clazz. The caller chooses the type, which must match what savePersistedRunInfo
     * wrote.
     */
    public <T> T getPersistedRunInfo(Class<? extends T> clazz) throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        File runInfoFile = new File(activityDir, "run-info.json");
        if (!runInfoFile.exists() || !runInfoFile.isFile() || !runInfoFile.canRead()) {
            return null;
        }
        return JSON.parse(DKUFileUtils.readFileToStringUTF8(runInfoFile), clazz);
    }
}
