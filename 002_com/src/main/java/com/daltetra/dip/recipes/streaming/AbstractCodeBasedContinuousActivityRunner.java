/*
 * Runs a continuous activity's code as a local process, as a single Docker container, or as a
 * Kubernetes replica set, and lets an abort request stop whichever one is running. Each execution
 * path registers a Runnable in a shared abortables list. notifyBeforeAborting sets the aborted
 * flag and runs a snapshot of those hooks, which kill a local process, kill a Docker container or
 * delete Kubernetes objects. The Kubernetes path first cleans up what an earlier run recorded in
 * run-info.json, then creates a secret and a replica set through kubectl and records them in
 * run-info.json. It then polls the replica set and its pods every five seconds, with one
 * log-forwarding thread per pod, until an abort or a failure ends the loop. On the way out,
 * finally blocks drop the registry entry, report resource usage completion, stop the log threads
 * and delete the Kubernetes objects.
 */
package com.daltetra.dip.recipes.streaming;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.cluster.ClusterSelector;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.DockerExecUtils;
import com.daltetra.dip.containers.exec.KubectlHelper;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.images.ContainerExecImagesHelper;
import com.daltetra.dip.containers.images.ImageBuildConfig;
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
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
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
 * Abstract, so it is only created through subclasses. The autowired DAO and service fields are
 * filled by Spring field injection after the constructor returns, so they are still null inside
 * the constructor and must not be used there.
 */
public abstract class AbstractCodeBasedContinuousActivityRunner implements FlowRunnable, Initializable, AbortableRecipeRunner {
    /**
     * Member names read from a Kubernetes containerStatus JSON object, where state and lastState
     * may each hold a terminated object with a reason and an exitCode.
     */
    private static final String REASON = "reason";
    private static final String TERMINATED = "terminated";
    private static final String EXIT_CODE = "exitCode";
    private static final String STATE = "state";
    private static final String LAST_STATE = "lastState";
    private static final String OOMKILLED = "OOMKilled";

    /**
     * The current state is checked before lastState, and a match in state wins. Example: state
     * holds only a running object and lastState.terminated has reason OOMKilled and exitCode 137,
     * so the result is 137. Null means neither state shows an OOM kill.
     */
    static Integer findOOMKilledExitCode(JsonObject containerStatus) {
        Integer currentTermination = findOOMKilledExitCode(containerStatus, STATE);
        Integer lastTermination = findOOMKilledExitCode(containerStatus, LAST_STATE);
        return currentTermination != null ? currentTermination : lastTermination;
    }

    /**
     * Returns null unless stateMember is an object that holds a terminated object whose reason is
     * exactly OOMKilled. In that case it returns the exitCode, or -1 when exitCode is absent, so a
     * non-null result always means an OOM kill was seen.
     */
    private static Integer findOOMKilledExitCode(JsonObject containerStatus, String stateMember) {
        if (containerStatus.has(stateMember) && containerStatus.get(stateMember).isJsonObject()) {
            JsonObject state = containerStatus.getAsJsonObject(stateMember);
            if (state.has(TERMINATED) && state.get(TERMINATED).isJsonObject()) {
                JsonObject termination = state.getAsJsonObject(TERMINATED);
                if (termination.has(REASON) && OOMKILLED.equals(termination.get(REASON).getAsString())) {
                    return termination.has(EXIT_CODE) ? termination.get(EXIT_CODE).getAsInt() : -1;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
    /**
     * Base for the three process kinds below: it adds an abort hook that each subclass implements
     * for its own kind of process, and it sends process output to a rotating log.
     */
    public static abstract class ContinuousProcessExecution extends JobProcessExecution {

        public ContinuousProcessExecution(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        /**
         * Called through AbortableContinuousProcessExecution.run when the runner is aborted,
         * usually from another thread than the one blocked in executeNoFail.
         */
        public abstract void notifyBeforeAborting();

        @Override
        protected JobProcessExecution.LineSubscriptionProvider getFileLoggingSubscription(File logFile) throws FileNotFoundException {
            final DKUtils.RotatingAttachableLoggingSubscription writer;
            // A FileNotFoundException is rethrown unchanged. Any other IOException is wrapped into
            // a FileNotFoundException that keeps the original as its cause, so the method can keep
            // its narrower throws clause.
            try {
                writer = new DKUtils.RotatingAttachableLoggingSubscription(logFile.getParentFile(), logFile.getName(), 5, 10L * 1024 * 1024);
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                throw (FileNotFoundException) new FileNotFoundException("Cannot open log " + logFile).initCause(e);
            }
            // Every get returns the same writer, and close closes it, so the provider owns the
            // writer for the whole execution.
            return new JobProcessExecution.LineSubscriptionProvider() {
                @Override
                public void close() throws Exception {
                    writer.close();
                }

                @Override
                public DKUtils.LineSubscription get() {
                    return writer;
                }
            };
        }
    }

    /**
     * Inner class because it uses the runner's abortables list. It registers itself when
     * constructed and deregisters on close, so it is meant for try-with-resources. An abort that
     * arrives while it is open forwards to p.notifyBeforeAborting.
     */
    public class AbortableContinuousProcessExecution implements Runnable, AutoCloseable {
        private final ContinuousProcessExecution p;

        public AbortableContinuousProcessExecution(ContinuousProcessExecution p) {
            this.p = p;
            // Registering in the constructor makes the hook live before executeNoFail starts, so
            // an abort that comes during startup still reaches p.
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
     * Deletes the Kubernetes objects described by secret.yaml and replicaset.yaml in recipeTmpDir.
     * It is used both as an abort hook and, directly, from the finally block of
     * executeKubernetesCodeRecipe, so it can be called twice.
     */
    public class KubernetesReplicaSetExecution implements Runnable {
        private final AuthCtx authCtx;
        private final ContainerExecRuntimeConfig containerConfig;
        private final File recipeTmpDir;
        private final String replicaSetName;
        /**
         * True by default. Once dontDelete has been called, run does nothing. Both accessors are
         * synchronized so the flag is seen consistently across threads.
         */
        private boolean deleteK8SJob = true;
        /**
         * Set on the first deleting run so later calls, for example an abort hook followed by the
         * finally block, return without issuing a second kubectl delete.
         */
        private volatile boolean ran = false;

        public KubernetesReplicaSetExecution(AuthCtx authCtx, ContainerExecRuntimeConfig containerConfig, File recipeTmpDir, String replicaSetName) {
            this.authCtx = authCtx;
            this.containerConfig = containerConfig;
            this.recipeTmpDir = recipeTmpDir;
            this.replicaSetName = replicaSetName;
        }

        public synchronized void dontDelete() {
            deleteK8SJob = false;
        }

        public synchronized boolean getDelete() {
            return deleteK8SJob;
        }

        @Override
        public void run() {
            if (getDelete()) {
              if (ran)
                return;
              else
                ran = true;
              logger.info("Cleaning Kubernetes replica set " + replicaSetName);
              try {
                  // The yaml names are relative and are resolved against recipeTmpDir, the working
                  // directory set below, where executeKubernetesCodeRecipe wrote both files.
                  ProcessBuilder pb = new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(authCtx, projectKey, containerConfig, false, "delete", "-f", "secret.yaml", "-f", "replicaset.yaml"));
                  pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                  pb.directory(recipeTmpDir);
                  // executeNoFail reports a failing kubectl through returnValue instead of
                  // throwing. This helper execution is not registered as abortable, and its output
                  // goes to remove-out.log.
                  CodeBasedThingHelper.ExecutionResult cleanResult = new ContinuousLocalProcessExecution(authCtx, projectKey).executeNoFail(pb, null, null, new File(recipeTmpDir, "remove-out.log"), null, true);
                  if (cleanResult.returnValue != 0) {
                      logger.error("Could not clean kubernetes job");
                  } else {
                      // run-info.json is cleared only when the delete succeeded. Otherwise it is
                      // kept and the next start retries through cleanupPreviousReplicaSet.
                      clearPersistedRunInfo();
                  }
              } catch (Exception e) {
                  // Failures are only logged, so the callers, including the finally block of
                  // executeKubernetesCodeRecipe, go on with the rest of their cleanup.
                  logger.error("Failed to clean kubernetes replica set" + replicaSetName, e);
              }
            }
        }
    }
    /**
     * Local process variant: on abort it sends a nice kill, then waits up to 10 seconds for
     * executeNoFail to return so that the process can finish cleanly.
     */
    public static class ContinuousLocalProcessExecution extends ContinuousProcessExecution {

        private IsolableProcess runningProcess;

        public ContinuousLocalProcessExecution(AuthCtx authCtx, String projectKey) {
            super(authCtx, projectKey);
        }

        /**
         * Set in the finally of executeNoFail, so it becomes true whether the process returns or
         * throws. It is volatile because the abort thread polls it.
         */
        private volatile boolean done = false;

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, String commandToLog, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, commandToLog, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
            } finally {
                done = true;
            }
        }

        @Override
        protected void processStarted(IsolableProcess p) {
            // Kept so notifyBeforeAborting, which runs on another thread, can reach the process.
            // If an abort comes before this is set, the null check skips the kill.
            this.runningProcess = p;
        }

        @Override
        public void notifyBeforeAborting() {
            logger.info("Aborting continuous runningProcess=" + runningProcess);
            if (runningProcess != null) {
                try {
                    runningProcess.niceKill();
                    // The loop polls every 500 ms, so at most about 20 sleeps run before the 10000
                    // ms limit. It ends sooner once done turns true.
                    final long start = System.currentTimeMillis();
                    while(!done && (System.currentTimeMillis() - start) < 10000) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            logger.warn("Waiting for abort interrupted");
                            // An interrupt stops the wait at once, and abort handling goes on
                            // without knowing whether the process has ended.
                            return;
                        }
                    }
                } catch (IOException e) {
                    // If the kill signal cannot be sent, the method returns without waiting.
                    logger.warn("Unable to send SIGINT to running process", e);
                }
            }
        }
    }

    /**
     * Docker variant: the container is started with the name containerJobId, so an abort kills it
     * by that name, but only while a process has started and executeNoFail has not yet returned.
     */
    public static class ContinuousDockerProcessExecution extends ContinuousProcessExecution {

        protected final ContainerExecRuntimeConfig containerConfig;
        protected final String containerJobId;
        private IsolableProcess runningProcess;

        public ContinuousDockerProcessExecution(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String containerJobId) {
            super(authCtx, projectKey);
            this.containerConfig = containerConfig;
            this.containerJobId = containerJobId;
        }

        /**
         * Volatile for the same reason as in the local variant: it is written by the executing
         * thread and read by the aborting thread.
         */
        private volatile boolean done = false;

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, String commandToLog, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, commandToLog, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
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
                logger.warn("Abort received, will kill Docker container " + this.containerJobId);
                // enrichDockerEnv is the same call that fills the docker run process environment
                // in executeDockerCodeRecipe, so the kill command gets the same Docker settings.
                Map<String, String> env = new HashMap<>(1);
                ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, env);
                ContainerExecUtils.killDockerContainer(containerJobId, true, env, logger);
            }
        }
    }


    /**
     * Kubernetes variant: on abort, while the process is still running, it deletes the objects
     * named by containerJobId.
     */
    public static class ContinuousKubernetesProcessExecution extends ContinuousProcessExecution {

        protected final ContainerExecRuntimeConfig containerConfig;
        protected final String containerJobId;
        private IsolableProcess runningProcess;

        public ContinuousKubernetesProcessExecution(AuthCtx authCtx, String projectKey, ContainerExecRuntimeConfig containerConfig, String containerJobId) {
            super(authCtx, projectKey);
            this.containerConfig = containerConfig;
            this.containerJobId = containerJobId;
        }

        private volatile boolean done = false;

        @Override
        public CodeBasedThingHelper.ExecutionResult executeNoFail(ProcessBuilder builder, String commandToLog, Object optionalInput, File logOutput, GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation) throws Exception {
            try {
                return super.executeNoFail(builder, commandToLog, optionalInput, logOutput, cgrouppableProcessType, forceDisableImpersonation);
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
                logger.warn("Abort received, will kill Kubernetes container " + this.containerJobId);
                try {
                    // containerJobId is split on newlines, and each line is passed as a separate
                    // name to delete.
                    KubernetesExecUtils.delete(authCtx, projectKey, containerConfig, true, containerJobId.split("\n"));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes container", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the aborting thread's caller can still see
                    // the interrupt.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes container", e);
                }
            }
        }
    }

    private static DKULogger logger = DKULogger.getLogger("dku.recipes.continuous.base");

    /**
     * Both are fixed at construction. projectKey is copied from the activity, and it is what the
     * process executions and kubectl commands use.
     */
    final protected ContinuousActivity activity;
    final protected SerializedRecipe recipe;

    protected String projectKey;

    /**
     * Guarded by this through the three synchronized methods below. aborted is volatile because
     * the Kubernetes polling loop and the pod log threads read it without locking.
     */
    private List<Runnable> abortables = Lists.newArrayList();
    private volatile boolean aborted;

    @Autowired protected DatasetsDAO datasetsDAO;
    @Autowired protected VariablesService variablesService;
    @Autowired protected APITicketService apiTicketService;
    @Autowired protected JobAuthCtxService authCtxService;

    public AbstractCodeBasedContinuousActivityRunner(ContinuousActivity activity, SerializedRecipe recipe) {
        this.activity = activity;
        this.recipe = recipe;
        this.projectKey = activity.projectKey;
    }

    protected synchronized void addAbortable(Runnable abortHook) {
        this.abortables.add(abortHook);
    }

    protected synchronized void removeAbortable(Runnable abortHook) {
        this.abortables.remove(abortHook);
    }

    /**
     * Returns a copy so hooks can add or remove entries while notifyBeforeAborting iterates, as a
     * PodMonitorThread does in its finally block, without a ConcurrentModificationException.
     */
    protected synchronized List<Runnable> getAbortables() {
        return Lists.newArrayList(abortables);
    }

    /**
     * aborted is set before any hook runs so the polling loops stop starting new work. Hooks then
     * run one after another on the caller's thread in registration order, and a local process hook
     * can block for up to 10 seconds.
     */
    @Override
    public void notifyBeforeAborting() {
        logger.info("Aborting continuous runner " + getClass().getCanonicalName());
        this.aborted = true;
        for (Runnable abortHook: getAbortables()) {
            abortHook.run();
        }
    }

    /**
     * Overridable: each execute method asks for a fresh handler after the process ends.
     */
    protected JobExecutionResultHandler getExecutionResultHandler() {
        return new JobExecutionResultHandler();
    }

    /**
     * Writes remote-run-env-def.json into recipeTmpDir for a process that runs on this host.
     * runsRemotely is false, cwd is the temp dir, jobId is the recipe id, and the Python path
     * chunks come from the prepared stash.
     */
    protected void writeRemoteRunEnvDefForLocalExecution(File recipeTmpDir, Map<String, String> extraEnv, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException{
        EnvironmentStash stash = prepareEnvStash(recipeTmpDir, extraEnv, envName);
        stash.setCommunicationVarsForLocalOnlyExecution();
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
     * The order sets precedence: defaults, then continuous recipe values, then extraEnv, then
     * DKU_CODE_ENV_NAME. Example: extraEnv holds DKU_CODE_ENV_NAME=a and envName is "b", so the
     * result is "b". With a blank envName the value stays "a".
     */
    protected EnvironmentStash prepareEnvStash(File tmpDir, Map<String, String> extraEnv, String envName) throws IOException, SQLException, CodedException, DKUSecurityException, InterruptedException{
        EnvironmentStash environmentStash = new EnvironmentStash();
        environmentStash.fillDefault();
        environmentStash.fillForContinuousRecipe(authCtxService.getAuthCtx(), activity, tmpDir);
        environmentStash.env.putAll(extraEnv);
        if (StringUtils.isNotBlank(envName))
            environmentStash.env.put("DKU_CODE_ENV_NAME", envName);
        return environmentStash;
    }

    /**
     * Factory method so subclasses can supply their own local execution. A new instance is needed
     * for each run, because it holds that run's process and done flag.
     */
    protected ContinuousProcessExecution getLocalProcessExecution() {
        return new ContinuousLocalProcessExecution(authCtxService.getAuthCtx(), projectKey);
    }

    /**
     * Try-with-resources keeps the abort hook registered only for the length of this run. The hook
     * is removed even when executeNoFail or the result handler throws.
     */
    protected void executeLocal(ProcessBuilder builder, Object optionalInput, String languageInfo,
            GeneralSettingsDAO.CGrouppableProcessType cgrouppableProcessType, boolean forceDisableImpersonation, File logFile) throws Exception {
        try (final AbortableContinuousProcessExecution abortHook = new AbortableContinuousProcessExecution(getLocalProcessExecution())) {
            CodeBasedThingHelper.ExecutionResult result = abortHook.p.executeNoFail(builder, null, optionalInput, logFile, cgrouppableProcessType, forceDisableImpersonation);
            getExecutionResultHandler().handleExecutionResult(builder.directory(), languageInfo, result);
        }
    }

    /**
     * Factory method, like getLocalProcessExecution, for the Docker variant. containerJobId must
     * match the --name given to docker run so an abort can find the container.
     */
    protected ContinuousProcessExecution getDockerProcessExecution(ContainerExecRuntimeConfig containerConfig, String containerJobId) {
        return new ContinuousDockerProcessExecution(authCtxService.getAuthCtx(), projectKey, containerConfig, containerJobId);
    }

    /**
     * Docker runs pass no cgroup process type and always disable impersonation for the docker
     * client process.
     */
    protected void executeDocker(ProcessBuilder builder, Object optionalInput, String languageInfo,
            ContainerExecRuntimeConfig containerConfig, String containerJobId, File logFile) throws Exception {
        try (final AbortableContinuousProcessExecution abortHook = new AbortableContinuousProcessExecution(getDockerProcessExecution(containerConfig, containerJobId))) {
            CodeBasedThingHelper.ExecutionResult result = abortHook.p.executeNoFail(builder, null, optionalInput, logFile, null, true);
            getExecutionResultHandler().handleExecutionResult(builder.directory(), languageInfo, result);
        }
    }

    /**
     * Gets or builds the image and registers the execution in RemoteRunsRegistry. It then runs the
     * container in the foreground through docker run, waits for it to end, and removes the
     * registry entry whatever the outcome.
     */
    public void executeDockerCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig,
            File contextPath, File recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String definition, String payload,
            Map<String, String> extraEnv, File logFile, Collection<String> readablePaths)
            throws Exception {
        ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
        // A short random key keeps executionId unique per run. The same id keys the registry
        // entry, names the container and is passed to the container as its argument.
        String executionId = recipe.type + "-" + SecretKeyGenerator.generateSmall();
        ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(authCtxService.getAuthCtx(), contextPath, recipeTmpDir, executionId, buildConfig, codeEnvRef, executionType, definition, payload, readablePaths);
        try {
            String imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.dockerRuntimeConfig, buildConfig, imageTagRef);
            String containerJobId = "dku_cexec-" + executionId;

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, codeEnvRef.envName);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;
            // Works only because prepareContainerExecution has already added an entry under
            // executionId.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            logger.infoV("Executing recipe on Docker with config=%s, using image '%s', container '%s'", containerConfig.name, imageId, containerJobId);
            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(recipeTmpDir);
            // The docker run flags pass "-e DKU_API_TICKET" with no value, so docker copies the
            // variable from this process environment and the secret never appears on the command
            // line.
            pb.environment().put("DKU_API_TICKET", apiTicketService.getSingleTicket().getSecret());
            // Argument order matters to docker run: options and environment flags first, then the
            // image, then executionId, which docker passes to the container as its command
            // argument.
            pb.command(DockerExecUtils.getDockerRunCommand(authCtxService.getAuthCtx(), executionType, activity.projectKey, activity.recipeId, activity.recipeId, containerConfig, "--name", containerJobId, "-e", "DKU_API_TICKET"));
            pb.command().addAll(DockerExecUtils.getEnvironmentCommandFlags(containerConfig));
            pb.command().add(imageId);
            pb.command().add(executionId);
            ContainerExecUtils.enrichDockerEnv(containerConfig.dockerRuntimeConfig, pb.environment());
            executeDocker(pb, null, codeEnvRef.envLang.getLanguageInfo(), containerConfig, containerJobId, logFile);
        } finally {
            // Runs whether the container succeeded, failed or was aborted.
            RemoteRunsRegistry.remove(executionId);
        }
    }

    /**
     * Cleans up any earlier replica set, gets or builds the image, then writes and creates a
     * secret and a replica set with kubectl create. It then watches them with the polling loop
     * below until an abort or a failure.
     */
    public void executeKubernetesCodeRecipe(CodeEnvModel.UsedCodeEnvRef codeEnvRef, ContainerExecRuntimeConfig containerConfig,
            File contextPath, File recipeTmpDir, RemoteRunsRegistry.ExecutionType executionType, String definition, String payload,
            Map<String, String> extraEnv, int parallelism, boolean restartOnFailure, Collection<String> readablePaths)
            throws Exception {

        AuthCtx authCtx = authCtxService.getAuthCtx();
        // This runs before anything new is created, so objects left by an earlier run are deleted
        // first. run-info.json is overwritten further down by savePersistedRunInfo.
        cleanupPreviousReplicaSet(authCtx);

        AuthCtx submitter = authCtxService.getAuthCtx();

        ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
        // The raw id is normalized before use, because it also feeds Kubernetes object names and
        // the label value the poll queries select on.
        String executionId = KubernetesExecUtils.getNormalizedExecutionId(recipe.type + "-" + SecretKeyGenerator.generateSmall());
        ContainerExecImagesHelper.ImageTagRef imageTagRef = prepareContainerExecution(authCtx, contextPath, recipeTmpDir, executionId, buildConfig, codeEnvRef, executionType, definition, payload, readablePaths);
        ComputeResourceUsage cru = null;
        KubernetesReplicaSetExecution k8sExecution = null;
        // Maps each pod name to the thread forwarding its logs. Only this method's thread changes
        // it, inside the loop and in the finally block.
        Map<String, PodMonitorThread> pods = Maps.newHashMap();
        try {
            String imageId = ContainerExecImagesHelper.withRepositoryURL(containerConfig.kubernetesRuntimeConfig, buildConfig, imageTagRef);

            logger.infoV("Executing recipe on Kubernetes with config=%s, using image '%s'", containerConfig.name, imageId);

            File secretFile = new File(recipeTmpDir, "secret.yaml");
            File replicaSetFile = new File(recipeTmpDir, "replicaset.yaml");

            ProcessBuilder pb = new ProcessBuilder();
            pb.directory(recipeTmpDir);
            // The create command names files by absolute path, and those files are written further
            // down, so the writes must stay before executeLocal runs this builder.
            pb.command(Lists.newArrayList(KubernetesExecUtils.getKubeCtlCreateCommand(authCtx, projectKey, buildConfig, containerConfig, "-f", secretFile.getAbsolutePath(), "-f", replicaSetFile.getAbsolutePath())));
            pb.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));

            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = true;
            envResource.cwd = recipeTmpDir.getAbsolutePath();
            EnvironmentStash envStash = prepareEnvStash(recipeTmpDir, extraEnv, codeEnvRef.envName);
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(submitter, executionId, containerConfig, activity.projectKey);

            String secretDesc = KubernetesExecUtils.getTicketSecretConf(executionId, apiTicketService.getSingleTicket().getSecret());
            String replicaSetDesc = KubernetesExecUtils.getReplicaSetConfForContinuous(submitter, executionId, activity.projectKey,
                    laa, pb.environment(), imageId, containerConfig, parallelism);

            DKUFileUtils.writeFileUTF8(secretFile, secretDesc);
            DKUFileUtils.writeFileUTF8(replicaSetFile, replicaSetDesc);
            logger.infoV("Final replica set YAML: %s", replicaSetDesc);


            String k8sClusterId = new ClusterSelector().getClusterForProject(this.activity.projectKey, Cluster.ClusterArchitecture.KUBERNETES);
            ContainerExecUtils.K8SContainerLimits k8sContainerLimits = containerConfig.kubernetesRuntimeConfig.kubernetesResources;
            // Completion is reported in the finally block, whatever the outcome of the run.
            cru = ComputeResourceUsage.forSingleK8SJob(k8sClusterId, executionId, k8sContainerLimits, containerConfig.name).reportStartNoFail();
            File logFile = new File(pb.directory(), "process-out.log");
            // touch creates the log file if it is missing, or updates its time, before kubectl
            // output is written to it.
            FileUtils.touch(logFile);

            String replicaSetName = KubernetesExecUtils.getPodName(executionId);

            // Saved before kubectl create runs, so every object that create makes is recorded for
            // cleanupPreviousReplicaSet if this server process ends before the finally block runs.
            ReplicaSetInfo runInfo = new ReplicaSetInfo();
            runInfo.containerConfig = containerConfig;
            runInfo.executionId = executionId;
            runInfo.replicaSet = replicaSetName;
            runInfo.secret = KubernetesExecUtils.getTicketSecretName(executionId);
            savePersistedRunInfo(runInfo);

            // Runs kubectl create as an abortable local process. A non-zero exit is passed to the
            // result handler, with "kubectl" as the language info.
            executeLocal(pb, null, "kubectl", null, true, logFile);

            // The delete hook is registered only after create returns, so an abort during create
            // stops only the kubectl process.
            k8sExecution = new KubernetesReplicaSetExecution(authCtx, containerConfig, recipeTmpDir, replicaSetName);
            addAbortable(k8sExecution);



            Exception exception = null;

            // Each pass sleeps 5 seconds, then polls the replica set and then its pods. The loop
            // ends when aborted is set or when a break records an exception to throw after the
            // loop.
            while (!aborted) {
                Thread.sleep(5000);
                ProcessBuilder pollReplicaSetProcessBuilder =
                        new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                                authCtx, projectKey, containerConfig, false, "get", "replicasets", "-o", "json", "-l", "daltetra.com/dku-execution-id="+executionId));
                pollReplicaSetProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pollReplicaSetProcessBuilder.directory(recipeTmpDir);
                RegularProcess pollReplicaSetProcess =
                        new RegularProcess(pollReplicaSetProcessBuilder, recipeTmpDir);
                pollReplicaSetProcess.start();
                DKUtils.ByteCollectingSubscription outputCollector = new DKUtils.ByteCollectingSubscription();
                DKUtils.ExecOutputConsumer pollReplicaSetEoc = new DKUtils.ExecOutputConsumer().withOutputConsumer(outputCollector)
                        .withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN));
                pollReplicaSetEoc.start(pollReplicaSetProcess.getInputStream(), pollReplicaSetProcess.getErrorStream(), null);
                int rv = pollReplicaSetProcess.waitFor();
                // A failing kubectl get ends monitoring at once, with an exception naming the
                // replica set.
                if (rv != 0) {
                    exception = new Exception("Unable to get status of replicaset " + replicaSetName + " (poll failed)");
                    break;
                }
                pollReplicaSetEoc.finish();
                JsonObject obj = JSON.parse(new ByteArrayInputStream(outputCollector.getCollected()), JsonObject.class);
                if (logger.isTraceEnabled()) {
                    logger.trace("Replica sets JSON: " + JSON.prettyLog(obj));
                }
                // No matching replica set, or output that cannot be parsed into items, also ends
                // monitoring.
                if (obj == null || obj.isJsonNull() || !obj.has("items") || obj.getAsJsonArray("items").size() == 0) {
                    /* missing or invalid replicaset */
                    exception = new Exception("Unable to get status of replica set " + replicaSetName + " (poll empty)");
                    break;
                }
                // The label selector on the execution id means the first item is the replica set
                // this run created.
                JsonObject replicaSet = obj.getAsJsonArray("items").get(0).getAsJsonObject(); // We are sure we found the replica set
                JsonObject replicaSetStatus = replicaSet.has("status") ? replicaSet.getAsJsonObject("status") : new JsonObject();
                logger.info("Replica set has status=" + JSON.log(replicaSetStatus));

                ProcessBuilder pollPodsProcessBuilder =
                        new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                                authCtx, projectKey, containerConfig, false, "get", "pods", "-o", "json", "-l", "daltetra.com/dku-execution-id="+executionId));
                pollPodsProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                pollPodsProcessBuilder.directory(recipeTmpDir);
                RegularProcess pollPodsProcess =
                        new RegularProcess(pollPodsProcessBuilder, recipeTmpDir);
                pollPodsProcess.start();
                DKUtils.ByteCollectingSubscription podsOutputCollector = new DKUtils.ByteCollectingSubscription();
                DKUtils.ExecOutputConsumer pollPodsEoc = new DKUtils.ExecOutputConsumer().withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.WARN)).withOutputConsumer(podsOutputCollector);
                pollPodsEoc.start(pollPodsProcess.getInputStream(), pollPodsProcess.getErrorStream(), null);
                int podsRv = pollPodsProcess.waitFor();
                if (podsRv != 0) {
                    exception = new Exception("Unable to get pods of replica set " + replicaSetName);
                    break;
                }
                pollPodsEoc.finish();
                obj = JSON.parse(new ByteArrayInputStream(podsOutputCollector.getCollected()), JsonObject.class);
                if (logger.isTraceEnabled()) {
                    logger.trace("Pods JSON: " + JSON.prettyLog(obj));
                }
                // Both values are recomputed on every pass, so a restart counts only while the pod
                // that reports it is still listed.
                int totalRestartCount = 0;
                Integer oomKilledExitCode = null;
                if (obj.has("items")) {
                    CountMap<String> podStatuses = new CountMap<>();
                    JsonArray podList = obj.getAsJsonArray("items");
                    for (JsonElement e : podList) {
                        JsonObject podObj = (JsonObject) e;
                        if (!podObj.has("status"))
                            continue;
                        JsonObject statusObj = podObj.getAsJsonObject("status");
                        if (!statusObj.has("containerStatuses"))
                            continue;
                        // The pod phase is the default status, and a waiting container's reason
                        // replaces it. With several waiting containers, the last one's reason is
                        // what gets counted.
                        String podStatus = null;
                        if (statusObj.has("phase")) {
                            podStatus = statusObj.get("phase").getAsString();
                        }
                        JsonArray containerStatuses = statusObj.getAsJsonArray("containerStatuses");
                        for (JsonElement containerStatus : containerStatuses) {
                            JsonObject containerStatusObj = containerStatus.getAsJsonObject();
                            if (containerStatusObj.has("state") && containerStatusObj.getAsJsonObject("state").has("waiting") && containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting").has("reason")) {
                                String reason = containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting").get("reason").getAsString();
                                podStatus = reason; // A waiting container's reason overrides the pod phase
                                if ("ErrImagePull".equals(reason) || "CrashLoopBackOff".equals(reason) || "ImagePullBackOff".equals(reason)) {
                                    logger.warn("Found problematic status : " + JSON.log(containerStatusObj.getAsJsonObject("state").getAsJsonObject("waiting")));
                                }
                            }
                            if (containerStatusObj.has("restartCount")) {
                                totalRestartCount += containerStatusObj.getAsJsonPrimitive("restartCount").getAsInt();
                            }
                            // Only the first OOM exit code found across all pods and containers in
                            // this pass is kept.
                            if (oomKilledExitCode == null) {
                                oomKilledExitCode = findOOMKilledExitCode(containerStatusObj);
                            }
                        }
                        if (podStatus != null) {
                            podStatuses.inc(podStatus);
                        }
                    }
                    logger.info("Pods statuses : " + JSON.log(podStatuses));
                    // With restartOnFailure false, any restart or any OOM kill ends the run.
                    // Example: two pods with restartCount 0 and 1 give a total of 1 and "One pod
                    // failed". With restartOnFailure true these are only logged.
                    if (!restartOnFailure) {
                        if (totalRestartCount > 0 || oomKilledExitCode != null) {
                            logger.info("Found a failed pod, and job should not restart on failure, exiting");
                            if (oomKilledExitCode != null) {
                                logger.warn("Found an OOM-killed pod, exitCode=" + oomKilledExitCode);
                                // An OOM kill is reported as a ProcessDiedException that carries
                                // the exit code and the K8S OOM recipe code, so it can be told
                                // apart from a plain pod failure.
                                exception = new ProcessDiedException("Kubernetes pod failed, exitCode=" + oomKilledExitCode + ", reason=OOMKilled", null, null, oomKilledExitCode).withCode(RecipeCodes.ERR_RECIPE_CODE_K8S_OOM);
                            } else {
                                exception = new Exception("One pod failed");
                            }
                            break;
                        }
                    }
                }
                // When the pods output has no items, the set stays empty, and every pod tracked so
                // far is treated as dead below.
                Set<String> podIds = Sets.newHashSet();
                if (obj.has("items")) {
                    JsonArray podList = obj.getAsJsonArray("items");
                    for (JsonElement e : podList) {
                        JsonObject podObj = (JsonObject) e;
                        if (podObj.has("metadata") && podObj.getAsJsonObject("metadata").has("name")) {
                            podIds.add(podObj.getAsJsonObject("metadata").get("name").getAsString());
                        }
                    }
                }
                logger.info("Pod list is " + Joiner.on(", ").join(podIds));
                // Example: tracked {a, b} and listed {b, c} give dead {a}, whose thread is killed,
                // and new {c}, which gets a thread. The tracked keys are copied because
                // Sets.difference returns live views and the loops below change pods.
                Set<String> currentPodIds = Sets.newHashSet(pods.keySet());
                Sets.SetView<String> deadPods = Sets.difference(currentPodIds, podIds);
                Sets.SetView<String> newPods = Sets.difference(podIds, currentPodIds);
                for (String pod: deadPods) {
                    logger.info("Pod " + pod + " died");
                    PodMonitorThread t = pods.remove(pod);
                    // kill sets the stop flag and interrupts the thread. The thread is not joined,
                    // so its last kubectl logs call may still be finishing.
                    t.kill();
                    // let thread die by itself
                }
                for (String pod: newPods) {
                    logger.info("Pod " + pod + " arrived");
                    PodMonitorThread t = new PodMonitorThread(authCtx, containerConfig, recipeTmpDir, pod);
                    t.start();
                    pods.put(pod, t);
                }
            }
            // Checks recipeTmpDir for an error the code recorded, using an empty result. This runs
            // before the loop's own exception is thrown, so an exception from here propagates
            // instead.
            getExecutionResultHandler().throwFromErrorFileOrLogs(recipeTmpDir, codeEnvRef.envLang.getLanguageInfo(), new CodeBasedThingHelper.ExecutionResult(), null);
            if (exception != null) {
                throw exception;
            }
        } finally {
            // Cleanup order: registry entry, then completion of the usage reported at start, then
            // log threads, then deletion of the Kubernetes objects.
            RemoteRunsRegistry.remove(executionId);
            if (cru != null) {
                cru.reportCompleteNoFail();
            }
            for (PodMonitorThread t : pods.values()) {
                t.kill();
            }
            // The hook is removed before it is called directly, so a later abort cannot start it
            // again, and the ran flag stops a second delete if the abort already ran it.
            if (k8sExecution != null) {
                removeAbortable(k8sExecution);
                k8sExecution.run();
            }
        }
    }


    /**
     * Shape of run-info.json for Kubernetes runs: enough for cleanupPreviousReplicaSet to find the
     * replica set, the secret and the kubectl settings again.
     */
    private static class ReplicaSetInfo {
        public String executionId;
        public ContainerExecRuntimeConfig containerConfig;
        public String replicaSet;
        public String secret;
    }

    /**
     * Does nothing when there is no run-info.json or its executionId is blank. --ignore-not-found
     * keeps already-deleted objects from failing the delete, and any failure is logged without
     * stopping the new run.
     */
    private void cleanupPreviousReplicaSet(AuthCtx authCtx) throws IOException {
        ReplicaSetInfo info = getPersistedRunInfo(ReplicaSetInfo.class);
        if (info != null && StringUtils.isNotBlank(info.executionId)) {
            logger.info("Found traces of previous runs, attempting cleanup of " + info.executionId);
            try (AutoDelete tmpDir = FlowJobUtils.getTmpFolder("continuous-activity-cleanup", "k8s")) {
                KubectlHelper.executeKubectlToVoid(info.containerConfig.kubernetesRuntimeConfig, "delete", "replicaSet", info.replicaSet, "--ignore-not-found");
                KubectlHelper.executeKubectlToVoid(info.containerConfig.kubernetesRuntimeConfig, "delete", "secret", info.secret, "--ignore-not-found");
            } catch (Exception e) {
                logger.error("Failed to clean kubernetes replica set" + info.replicaSet, e);
            }
        }
    }

    /**
     * Resolves the code env version used for image lookup and adds the RemoteRunsRegistry entry
     * that the callers later read and remove. It then returns the exec image tag for that env,
     * building the image if needed.
     */
    private ContainerExecImagesHelper.ImageTagRef prepareContainerExecution(AuthCtx authCtx, File contextPath, File recipeTmpDir,
            String executionId, ImageBuildConfig buildConfig, CodeEnvModel.UsedCodeEnvRef codeEnvRef, RemoteRunsRegistry.ExecutionType executionType,
            String definition, String payload, Collection<String> readablePaths) throws IOException {
        String envVersion = SpringUtils.getBean(CodeEnvResolutionService.class).getEnvVersionToUseForContainerImageLookup(codeEnvRef.envName, codeEnvRef.envLang, projectKey);
        CodeEnvModel.EnvFullRef env = new CodeEnvModel.EnvFullRef(codeEnvRef.envLang, codeEnvRef.envName, envVersion);
        RemoteRunsRegistry.add(executionId, apiTicketService.getSingleTicket().getOriginalUser(), projectKey,
            contextPath.getPath(), recipeTmpDir.getPath(), executionType, definition, payload,
            readablePaths, null, Collections.singletonList(env));
        return ContainerExecImagesHelper.getImageTagOrRebuild(authCtx, buildConfig, buildConfig.baseImage, ImageBuildConfig.BaseImageType.EXEC, codeEnvRef.envLang, codeEnvRef.envName, envVersion);
    }

    /**
     * Forwards one pod's container logs to this class's logger by running kubectl logs -f for
     * container c. When that command exits, it sleeps 10 seconds and starts it again, until it is
     * killed or the runner is aborted.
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

        public void kill() {
            keepLooping = false;
            this.interrupt();
        }

        @Override
        public void run() {
            logger.info("Start retrieving logs for pod " + podId);
            // Does the same as kill, registered so that aborting the runner also stops this thread
            // while it blocks in kubectl or in sleep.
            final Runnable abortHook = () -> {
                keepLooping = false;
                this.interrupt();
            };
            addAbortable(abortHook);
            try {
                Long lastLogEnd = null;
                while (keepLooping && !aborted) {
                    try {
                        List<String> args = Lists.newArrayList("logs", "-f", "pods/" + podId, "-c", "c");
                        // On every call after the first, --since covers the gap since the last
                        // stream ended, plus 10 ms. Example: a stream ended 10000 ms ago, giving
                        // --since=10010ms. max keeps the value at 10 ms or more if the clock goes
                        // backwards.
                        if (lastLogEnd != null) {
                            long sinceLast = Math.max(0L, System.currentTimeMillis() - lastLogEnd) + 10L;
                            logger.info("Fetch logs since " + sinceLast + " ms");
                            args.add("--since=" + sinceLast + "ms");
                        }
                        ProcessBuilder logProcessBuilder =
                                new ProcessBuilder(KubernetesExecUtils.getKubeCtlCommand(
                                        authCtx, projectKey, containerConfig, false, args.toArray(new String[0])));
                        logProcessBuilder.environment().putAll(KubernetesExecUtils.getKubeCtlEnv(containerConfig));
                        logProcessBuilder.directory(recipeTmpDir);
                        RegularProcess logProcess = new RegularProcess(logProcessBuilder, recipeTmpDir);
                        logProcess.start();
                        // stdout of kubectl logs is logged at INFO and stderr at ERROR.
                        DKUtils.ExecOutputConsumer logProcessEoc = new DKUtils.ExecOutputConsumer().withOutputConsumer(new DKUtils.LoggingLineSubscription(logger, Level.INFO)).withErrorConsumer(new DKUtils.LoggingLineSubscription(logger, Level.ERROR));
                        logProcessEoc.start(logProcess.getInputStream(), logProcess.getErrorStream(), null);
                        int logReturnValue = logProcess.waitFor();
                        if (logReturnValue != 0) {
                            logger.warn("Unable to get logs of pod " + podId);
                        }
                        logProcessEoc.finish();
                    } catch (Exception e) {
                        logger.warn("Pod log retrieval failed", e);
                    }
                    // Recorded even after a failure, so the next --since window starts from this
                    // attempt and not from the last successful stream.
                    lastLogEnd = System.currentTimeMillis();
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        // After kill or abort, keepLooping or aborted is already set, so the loop
                        // ends on its next check.
                        Thread.currentThread().interrupt();
                        logger.warn("Interrupted in log forwarder loop", e);
                    }
                }
            } finally {
                // Runs however the loop ends, so the runner's list never keeps a hook for a
                // finished thread.
                removeAbortable(abortHook);
            }
        }
    }

    /**
     * Writes the object as pretty JSON to streaming-logs/<projectKey>/<recipeId>/run-info.json,
     * creating the folder if needed and replacing any earlier content.
     */
    public void savePersistedRunInfo(Object data) throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        DKUFileUtils.mkdirs(activityDir);
        DKUFileUtils.writeFileUTF8(new File(activityDir, "run-info.json"), JSON.pretty(data));
    }


    /**
     * A missing, non-regular or unreadable file is only logged, and a failed delete only warns, so
     * this never fails because the file is absent.
     */
    public void clearPersistedRunInfo() throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        File runInfoFile = new File(activityDir, "run-info.json");
        if (!runInfoFile.exists() || !runInfoFile.isFile() || !runInfoFile.canRead()) {
            logger.info("No run-info.json to remove");
        } else {
            logger.info("Remove run-info.json");
            if (!runInfoFile.delete()) {
                logger.warn("Could not remove run-info.json");
            }
        }
    }

    /**
     * Returns null when the file is missing, is not a regular file or cannot be read. Otherwise it
     * parses the JSON into the given class, so callers must null-check the result.
     */
    public <T> T getPersistedRunInfo(Class<? extends T> clazz) throws IOException {
        File activityDir = ApplicationConfigurator.getFile("streaming-logs", activity.projectKey, activity.recipeId);
        File runInfoFile = new File(activityDir, "run-info.json");
        if (!runInfoFile.exists() || !runInfoFile.isFile() || !runInfoFile.canRead())
            return null;
        else
            return JSON.parse(DKUFileUtils.readFileToStringUTF8(runInfoFile), clazz);
    }
}
