/*
 * Runs a continuous Python recipe in one of two ways: as a free-form script, or as a function that
 * is fed rows by pull, split and push handlers. Either way it can run locally, in Docker or in
 * Kubernetes. Local and Docker runs wrap each replica in a ReplicaThread owned by a
 * ReplicasHolder, which starts them all and joins them. The holder restarts failed attempts when
 * allowed and otherwise rethrows the first failure it recorded. For containerized functions, a
 * ContainerizedFunctionReplicaHolder is registered in a static map under a random id, and
 * startContainerizedFunctionReplica uses that id to hand out a port and secret for a fresh kernel
 * link served by a worker thread. Abort paths stop replica loops, close function replicas and put
 * the row handlers into their error state.
 */
package com.daltetra.dip.recipes.streaming.python;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.analysis.ml.MLPaths;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvSelector;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.DatasetsDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.dataflow.ComputableFromRefService;
import com.daltetra.dip.dataflow.exec.AbortableRecipeRunner;
import com.daltetra.dip.dataflow.graph.FlowComputable;
import com.daltetra.dip.dataflow.graph.FlowSavedModel;
import com.daltetra.dip.dataflow.graph.FlowStreamingEndpoint;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.dataflow.utils.FlowJobUtils;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.io.BasicKernelLink;
import com.daltetra.dip.io.PortRangeParams;
import com.daltetra.dip.io.SecretProtectedKernelLink;
import com.daltetra.dip.recipes.consistency.RecipeCodes;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.IImpersonationResolverService;
import com.daltetra.dip.security.impersonation.UserImpersonationTarget;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransactionRef;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * This is the implementation of continuous python runner
 * 
 * The user code runs either as a free-form script or as a function, locally or in containers.
 * 
 * We run each replica in a separate python process
 */
public class ContinuousPythonRecipeRunner extends AbstractPythonContinuousRecipeRunner implements AbortableRecipeRunner {
    /**
     * Settings serialized to JSON and handed to the container executor. Free-form is the default
     * mode, and function runs also set functionId to the id of their registered holder.
     */
    public static class ContinuousPythonContainerDefinition {
        public ContinuousPythonRecipeParams.CodeMode codeMode = ContinuousPythonRecipeParams.CodeMode.FREE_FORM;
        protected String functionId;
    }

    // Useful in case nbReplicas > 1
    public abstract class ReplicaThread extends Thread {
        /**
         * Write transaction of the thread that builds the replica. It is captured in the
         * constructor and attached to this thread in run, so doRun executes inside it.
         */
        private final RWTransactionRef transaction;
        private final ReplicasHolder replicasHolder;
        protected final int nbReplicas;
        protected final int replicaIndex;
        /**
         * Read and written only through the synchronized accessors, so a stop requested from the
         * abort thread is seen by the replica thread.
         */
        private boolean stopLoop;
    
        public ReplicaThread(int nbReplicas, int replicaIndex, ReplicasHolder replicasHolder) {
            this.nbReplicas = nbReplicas;
            this.replicaIndex = replicaIndex;
            this.replicasHolder = replicasHolder;
            transaction = TransactionContext.retrieveWrite();
        }
    
        /**
         * Performs one attempt. restartCount is 0 on the first call and grows by one after each
         * failed attempt that the holder allows to restart.
         */
        public abstract void doRun(int restartCount) throws Exception;
    
        /**
         * Only ends the loop before the next attempt; a doRun already in progress is not
         * interrupted by this flag.
         */
        public synchronized void stopLoop() {
            stopLoop = true;
        }
    
        public synchronized boolean getStopLoop() {
            return stopLoop;
        }
    
        /**
         * Loops over attempts until one returns normally, the holder refuses a restart, or
         * stopLoop is set. For example, with restarts enabled, two failures followed by a success
         * call doRun with 0, 1 and 2. The transaction is detached in finally whichever way the
         * loop ends.
         */
        @Override
        public void run() {
            TransactionContext.attach(transaction);
            int restartCount = 0;
            try {
                while (!this.getStopLoop()) {
                    logger.info("Start replica " + this.replicaIndex);
                    try {
                        this.doRun(restartCount);
                        logger.info("Replica terminated gracefully");
                        return;  // no need to loop if no error
                    } catch (Exception e) {
                        logger.error("Failed to run cpython process", e);
                        if (!this.replicasHolder.shouldRestartOnFailure(e)) {
                            return;
                        }
                        restartCount++;
                    }
                }
            } finally {
                TransactionContext.detach(transaction);
            }
        }
    }
    
    /**
     * Builds and owns a fixed set of replica threads, and doubles as the abort hook that stops
     * their loops.
     */
    public abstract class ReplicasHolder implements Runnable {
        protected final boolean restartOnFailure;
        private final List<ReplicaThread> replicas = Lists.newArrayList();
        /**
         * First failure seen when restarts are disabled. Later failures are ignored, so
         * launchAndWait rethrows the earliest one.
         */
        private Exception exception;
    
        /**
         * Replicas are created here through the subclass's makeReplica, with indexes 0 to
         * nbReplicas-1. A count of zero or less creates none, so launchAndWait returns at once.
         */
        public ReplicasHolder(int nbReplicas, boolean restartOnFailure) {
            this.restartOnFailure = restartOnFailure;
            for (int replicaIndex = 0; replicaIndex < nbReplicas; replicaIndex++) {
                this.replicas.add(this.makeReplica(nbReplicas, replicaIndex));
            }
        }
    
        public abstract ReplicaThread makeReplica(int nbReplicas, int replicaIndex);
    
        /**
         * With restarts enabled every failure is retried. Otherwise the failure is recorded, the
         * runner is told it is about to abort, and the calling replica thread ends.
         */
        public boolean shouldRestartOnFailure(Exception e) {
            if (this.restartOnFailure) {
                return true;
            } else {
                if (this.exception == null)
                    this.exception = e;
                notifyBeforeAborting();
            }
            return false;
        }
    
        /**
         * This holder is registered as an abortable before any thread starts and unregistered
         * after all joins, so an abort during the run reaches run below. The recorded exception is
         * rethrown only after every replica has finished.
         */
        public void launchAndWait() throws Exception {
            addAbortable(this);
            try {
                for (ReplicaThread replica : this.replicas) {
                    replica.start();
                }
                logger.info("Started " + this.replicas.size() + " copies of the the continuous python");
                for (ReplicaThread replica : this.replicas) {
                    replica.join();
                }
                logger.info("Done waiting for " + this.replicas.size() + " copies of the the continuous python");
            } finally {
                removeAbortable(this);
            }
            if (this.exception != null) {
                throw this.exception;
            }
        }
    
        /**
         * Abort hook: sets the stop flag on each replica, which prevents further restarts.
         * Attempts already running continue until they end on their own.
         */
        @Override
        public void run() {
            for (ReplicaThread replica : this.replicas) {
                replica.stopLoop();
            }
        }
    }
    
    
    /**
     * A function replica running in a container, served by a
     * ContinuousPythonFunctionRunnerThread over a kernel link
     */
    public static class ContainerizedFunctionReplica {
        /**
         * Volatile and set under the instance lock, so close runs its teardown at most once even
         * when reached both from the worker callback and from the abort hook.
         */
        private volatile boolean closed;
        /**
         * Holder that handed out this replica's slot; the slot goes back to it on close.
         */
        private final transient ContainerizedFunctionReplicaHolder parent;
        
        private final int nbReplicas;
        private final int replicaIndex;
        private final int restartCount;
        
        /**
         * Kernel link whose port and secret are reported to the container side through getDesc.
         */
        private final SecretProtectedKernelLink link;
        private final ContinuousPythonFunctionRunnerThread workerThread;
        
        /**
         * Registers itself as active, then opens the link and starts a worker thread that serves
         * it. The worker receives close as its callback, so a replica ends either from that
         * callback or from the holder's abort hook.
         */
        public ContainerizedFunctionReplica(ContainerizedFunctionReplicaHolder parent, int nbReplicas, int replicaIndex, int restartCount, 
                String projectKey, RowsSplittingHandler rowsSplittingHandler, String code) throws IOException {
            this.parent = parent;
            this.nbReplicas = nbReplicas;
            this.replicaIndex = replicaIndex;
            this.restartCount = restartCount;
            this.parent.addReplica(this);

            // A fresh eight-character secret is generated per replica, so each link has its own
            // credentials.
            String secret = SecretKeyGenerator.generate(8);
            PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
            this.link = new BasicKernelLink(secret, dssPortRange);
            this.workerThread = new ContinuousPythonFunctionRunnerThread(projectKey, this.link, code, 
                    rowsSplittingHandler, nbReplicas, replicaIndex, restartCount, this::close);
            this.workerThread.start();
        }
        
        /**
         * Closes the link, then stops the worker, logging any failure so later steps still run. It
         * then returns the slot to the holder queue with its restart count raised and removes
         * itself from the active list.
         */
        public void close() {
            synchronized (this) {
                if(this.closed) {
                    return;
                }
                this.closed = true;
            }
            
            try {
                this.link.close();
            } catch (Exception e) {
                logger.error("Unable to close replica link", e);
            }
            try {
                this.workerThread.stopHandling();
            } catch (Exception e) {
                logger.error("Unable to close replica worker thread", e);
            }
            try {
                this.parent.give(getDesc());
            } catch (InterruptedException e) {
                logger.error("Unable to return replica to pool", e);
            }
            
            this.parent.removeReplica(this);
        }
        
        /**
         * Snapshot sent back to the container side: position among replicas, restart count, and
         * the link's port and secret.
         */
        private ContainerizedFunctionReplicaDesc getDesc() {
            return new ContainerizedFunctionReplicaDesc(
                    this.nbReplicas, this.replicaIndex, this.restartCount, this.link.getPort(), this.link.getSecret());
        }
    }
    
    /**
     * Pool of replica slots for one containerized function run. The queue holds one item per free
     * slot, take turns a slot into a live replica, and closing that replica gives the slot back.
     * Items are only added at construction and by give, so at most nbReplicas replicas from one
     * holder exist at once.
     */
    public static class  ContainerizedFunctionReplicaHolder implements AutoCloseable {
        private final ContinuousPythonRecipeRunner runner;
        private final Runnable abortHook;
        
        public static class ContainerizedFunctionReplicaItem {
            public final int replicaIndex;
            public final int restartCount;
            
            public ContainerizedFunctionReplicaItem(int replicaIndex, int restartCount) {
                this.replicaIndex = replicaIndex;
                this.restartCount = restartCount;
            }
        }
        /**
         * Starts with nbReplicas items, each with restart count 0.
         */
        private final LinkedBlockingQueue<ContainerizedFunctionReplicaItem> queue = new LinkedBlockingQueue<>();
        private final String id;
        private final int nbReplicas;
        /**
         * Live replicas, guarded by the holder lock.
         */
        private final List<ContainerizedFunctionReplica> active = Lists.newArrayList();
        private final String code;
        
        public ContainerizedFunctionReplicaHolder(ContinuousPythonRecipeRunner runner,
                String id,
                int nbReplicas,
                String code) throws InterruptedException {
            this.runner = runner;
            this.id = id;
            this.nbReplicas = nbReplicas;
            this.code = code;
            
            // One queued item per replica; aborting closes all the active replicas
            for(int replicaIndex = 0; replicaIndex < nbReplicas; replicaIndex++) {
                this.queue.put(new ContainerizedFunctionReplicaItem(replicaIndex, 0));
            }
            // Closing a replica calls removeReplica, so the hook iterates the copy returned by
            // getReplicas rather than the list being changed.
            this.abortHook = () -> {
                for(ContainerizedFunctionReplica replica : getReplicas()) {
                    replica.close();
                }
            };
            // Registered with the runner for the whole life of the holder and removed again in
            // close.
            runner.addAbortable(this.abortHook);
        }
        
        public synchronized void addReplica(ContainerizedFunctionReplica replica) {
            this.active.add(replica);
        }
        
        public synchronized void removeReplica(ContainerizedFunctionReplica replica) {
            this.active.remove(replica);
        }
        
        public synchronized List<ContainerizedFunctionReplica> getReplicas() {
            return Lists.newArrayList(this.active);
        }
        
        public String getId() {
            return this.id;
        }
        
        /**
         * Waits up to two seconds for a free slot and throws IllegalStateException if none
         * arrives, for example when all nbReplicas slots are in use. Otherwise it starts a new
         * replica for that slot and returns its connection details.
         */
        public ContainerizedFunctionReplicaDesc take() throws Exception {
            ContainerizedFunctionReplicaItem replicaItem = this.queue.poll(2, TimeUnit.SECONDS);
            if(replicaItem == null) {
                throw new IllegalStateException("No replica available for processing");
            }
            
            ContainerizedFunctionReplica replica = new ContainerizedFunctionReplica(
                    this, 
                    this.nbReplicas, replicaItem.replicaIndex, replicaItem.restartCount, 
                    this.runner.projectKey, this.runner.rowsSplittingHandler, this.code);
            
            return replica.getDesc();
        }
        
        public void give(ContainerizedFunctionReplicaDesc desc) throws InterruptedException {
            // For example, a slot taken with restart count 0 comes back as 1, so the next replica
            // built from it reports one restart.
            this.queue.put(new ContainerizedFunctionReplicaItem(desc.replicaIndex, desc.restartCount + 1));
        }

        /**
         * Only unregisters the abort hook; live replicas are not closed here.
         */
        @Override
        public void close() throws Exception {
            this.runner.removeAbortable(this.abortHook);
        }
    }
    
    /**
     * Connection details returned by startContainerizedFunctionReplica. The fields are public and
     * mutable.
     */
    public static class ContainerizedFunctionReplicaDesc {
        public int nbReplicas;
        public int replicaIndex;
        public int restartCount;
        public int linkPort;
        public String linkSecret;
        
        public ContainerizedFunctionReplicaDesc(int nbReplicas, int replicaIndex, int restartCount, int linkPort,
                String linkSecret) {
            this.nbReplicas = nbReplicas;
            this.replicaIndex = replicaIndex;
            this.restartCount = restartCount;
            this.linkPort = linkPort;
            this.linkSecret = linkSecret;
        }
    }
    
    /**
     * Holders of containerized function runs, keyed by id. Every access goes through the static
     * synchronized methods below, which lock on the class.
     */
    private static Map<String,ContainerizedFunctionReplicaHolder> runningContainerizedFunctions = Maps.newHashMap();
    /**
     * The id is "function-" followed by an eight-character random key. It becomes the functionId
     * sent to the container, so startContainerizedFunctionReplica can find this holder.
     */
    public static synchronized ContainerizedFunctionReplicaHolder addContainerizedFunction(ContinuousPythonRecipeRunner runner, int nbReplicas, String code) throws InterruptedException {
        ContainerizedFunctionReplicaHolder holder = new ContainerizedFunctionReplicaHolder(runner, "function-" + SecretKeyGenerator.generate(8), nbReplicas, code);
        runningContainerizedFunctions.put(holder.id, holder);
        return holder;
    }
    public static synchronized void removeContainerizedFunction(ContainerizedFunctionReplicaHolder holder) {
        runningContainerizedFunctions.remove(holder.id);
    }
    /**
     * Unknown ids fail with IllegalStateException; a known id hands out one replica slot through
     * take.
     */
    public static synchronized ContainerizedFunctionReplicaDesc startContainerizedFunctionReplica(String executionId) throws Exception {
        if(!runningContainerizedFunctions.containsKey(executionId)) {
            throw new IllegalStateException("No function running for execution=" + executionId);
        }
        ContainerizedFunctionReplicaHolder holder = runningContainerizedFunctions.get(executionId);
        
        return holder.take();
    }
    
    @Autowired private RecipesDAO recipesDAO;
    @Autowired private DatasetsDAO datasetsDAO;
    @Autowired private ComputableFromRefService computableFromRefService;
    @Autowired private IImpersonationResolverService impersonationService;
    
    /**
     * Row handlers, set only by runAsFunction and left null in script mode. notifyBeforeAborting
     * reads them, and take reads rowsSplittingHandler through the runner.
     */
    private RowsPullingHandler rowsPullingHandler;
    private RowsPushingHandler rowsPushingHandler;
    private RowsSplittingHandler rowsSplittingHandler;
    
    public ContinuousPythonRecipeRunner(ContinuousActivity activity, SerializedRecipe sr) {
        super(activity, sr);
    }

    /**
     * Nothing to prepare; all the work happens in run.
     */
    @Override
    public void init() throws Exception {
    }

    /**
     * Loads the recipe code and checks that function mode has a streaming input. It then picks the
     * Python code env and runs inside a temporary folder that is closed when the run ends,
     * including on failure.
     */
    @Override
    public void run() throws Exception {
        logger.info("Getting payload for " + activity.projectKey + "  " + activity.recipeId);
        String code = recipesDAO.getPayloadOrNull(activity.projectKey,  activity.recipeId);
        ContinuousPythonRecipeParams params = recipe.getParamsAs(ContinuousPythonRecipeParams.class);
        // Checked only when the JVM runs with assertions enabled.
        assert(code != null);
        
        // function mode needs at least one streaming endpoint as input
        if(params.codeMode == ContinuousPythonRecipeParams.CodeMode.FUNCTION) {
            // Counts inputs that resolve to streaming endpoints; any other kind of input adds
            // zero.
            int inputStreamingEndpointCount = 0;
            for (SerializedRecipe.RecipeInput input : recipe.getFlatInputs()) {
                FlowComputable computable = computableFromRefService.get(projectKey, input.ref);
                inputStreamingEndpointCount += (computable instanceof FlowStreamingEndpoint) ? 1 : 0;
            }
            if(inputStreamingEndpointCount == 0) {
                throw new CodedException(RecipeCodes.ERR_RECIPE_INCONSISTENT_RECIPE, "At least one streaming input is needed for function mode");
            }
        }
        
        CodeEnvSelector envSelector = new CodeEnvSelector();
        // Resolved once and shared by every replica and every attempt.
        String envName = envSelector.selectForPythonRecipe(activity.projectKey, params.envSelection);
        
        try (AutoDelete recipeTmpDir = FlowJobUtils.getTmpFolder("python-recipe", "pyout")) {
            // A mode other than the two handled cases runs nothing and returns normally.
            switch (params.codeMode) {
                case FREE_FORM:
                    this.runAsScript(recipeTmpDir, code, params, envName);
                    break;
                case FUNCTION:
                    this.runAsFunction(recipeTmpDir, code, params, envName);
                    break;
            }
        }
    }
    
    /**
     * No container config means a local run. Otherwise the config type picks Docker or Kubernetes,
     * and the readable paths of saved-model inputs are resolved first for either type.
     */
    private void runAsScript(File recipeTmpDir, String code, ContinuousPythonRecipeParams params, String envName) throws Exception {
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(this.authCtxService.getAuthCtx(), this.activity.projectKey, params.containerSelection);
        if (containerConfig == null) {
            this.runAsScriptLocally(recipeTmpDir, code, params, envName);
        } else {
            List<String> readablePaths = this.getReadablePaths(this.recipe);
            switch (containerConfig.type) {
                case DOCKER:
                    this.runAsScriptInDocker(recipeTmpDir, code, params, envName, containerConfig, readablePaths);
                    break;
                case KUBERNETES:
                    this.runAsScriptInKubernetes(recipeTmpDir, code, params, envName, containerConfig, readablePaths);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
            }
        }
    }
    
    private void runAsScriptLocally(File recipeTmpDir, String code, ContinuousPythonRecipeParams params, String envName) throws Exception {
        // The script is written once and shared by all replicas; each replica gets only its own
        // working subfolder.
        File tmpScriptData = new File(recipeTmpDir, "script.py");
        logger.info("Dumping Python script to " + tmpScriptData);
        // flush dataset and folder writers when the user code ends
        code += "\n\n\n" +
                "import daltetra as _private_daltetra_import\n" +
                "_private_daltetra_import._dataset_writer_atexit_handler()\n" + 
                "_private_daltetra_import._folder_writer_atexit_handler()";
        // Written before the directory's access is set for the impersonated user and before any
        // replica starts.
        DKUFileUtils.writeFileUTF8(tmpScriptData, code);
        
        if(this.impersonationService.isEnabled()) {
            UserImpersonationTarget impersonated = this.impersonationService.getTargetUser(this.projectKey, this.authCtxService.getAuthCtx()); 
            FilesystemACLHandler aclHandler = new FilesystemACLHandler();
            aclHandler.setExclusiveAndStudioFullAccessOnDirectory(recipeTmpDir, impersonated.unixUser);
        }
        
        logger.info("Starting execution of user's Python code in " + params.nbReplicas + " processes");
        // Each attempt recreates python-<index> under the shared folder, for example python-0 and
        // python-1 for two replicas. It runs the same script with the replica count, the index and
        // the current restart count.
        ReplicasHolder replicasHolder = new ReplicasHolder(params.nbReplicas, params.restartOnFailure) {
            @Override
            public ReplicaThread makeReplica(int nbReplicas, int replicaIndex) {
                return new ReplicaThread(nbReplicas, replicaIndex, this) {
                    @Override
                    public void doRun(int restartCount) throws Exception {
                        File replicaTmpDir = new File(recipeTmpDir, "python-" + this.replicaIndex);
                        DKUFileUtils.mkdirs(replicaTmpDir);
                        executeScript(envName, replicaTmpDir, tmpScriptData, this.nbReplicas, this.replicaIndex, restartCount);
                    }
                };
            }
        };
        replicasHolder.launchAndWait();
        logger.info("Execution of user's Python code complete");
    }

    /**
     * Same replica scheme as the local script run, but each attempt launches a Docker container
     * with the full code and passes the replica position as environment variables.
     */
    private void runAsScriptInDocker(File recipeTmpDir, String code, ContinuousPythonRecipeParams params, String envName, ContainerExecRuntimeConfig containerConfig, List<String> readablePaths) throws Exception {
        ContinuousPythonContainerDefinition definition = new ContinuousPythonContainerDefinition();
        definition.codeMode =  ContinuousPythonRecipeParams.CodeMode.FREE_FORM;
        
        logger.info("Starting execution of user's Python code in " + params.nbReplicas + " docker processes");
        ReplicasHolder replicasHolder = new ReplicasHolder(params.nbReplicas, params.restartOnFailure) {
            @Override
            public ReplicaThread makeReplica(int nbReplicas, int replicaIndex) {
                return new ReplicaThread(nbReplicas, replicaIndex, this) {
                    @Override
                    public void doRun(int restartCount) throws Exception {
                        File replicaTmpDir = new File(recipeTmpDir, "python-" + this.replicaIndex);
                        DKUFileUtils.mkdirs(replicaTmpDir);
                        // The three replica variables are rebuilt on every attempt, so a restarted
                        // container sees the new restart count.
                        Map<String, String> extraEnv = Maps.newHashMap();
                        extraEnv.put("DKU_REPLICA_COUNT", Integer.toString(this.nbReplicas));
                        extraEnv.put("DKU_REPLICA_INDEX", Integer.toString(this.replicaIndex));
                        extraEnv.put("DKU_REPLICA_RESTARTS", Integer.toString(restartCount));
                        // The log file is process-out.log for a single replica and
                        // process-out-<index>.log otherwise, for example process-out-2.log for
                        // index 2 of three.
                        executeDockerCodeRecipe(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName), containerConfig, recipeTmpDir, replicaTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CPYTHON, 
                                JSON.json(definition), code, extraEnv, new File(replicaTmpDir, "process-out" + ((this.nbReplicas <= 1) ? "" : "-" + this.replicaIndex) + ".log"), readablePaths);
                    }
                };
            }
        };
        replicasHolder.launchAndWait();
    }
    
    /**
     * No ReplicasHolder here: the replica count and restart policy go to the Kubernetes executor
     * in one call. The temporary folder is used for both folder arguments, and no extra
     * environment is passed.
     */
    private void runAsScriptInKubernetes(File recipeTmpDir, String code, ContinuousPythonRecipeParams params, String envName, ContainerExecRuntimeConfig containerConfig, List<String> readablePaths) throws Exception {
        ContinuousPythonContainerDefinition definition = new ContinuousPythonContainerDefinition();
        definition.codeMode =  ContinuousPythonRecipeParams.CodeMode.FREE_FORM;
        
        logger.info("Starting execution of user's Python code in " + params.nbReplicas + " kubernetes pods");
        executeKubernetesCodeRecipe(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName), containerConfig, 
                recipeTmpDir, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CPYTHON, 
                JSON.json(definition), code, Collections.emptyMap(),
                params.nbReplicas, params.restartOnFailure, readablePaths);
    }
    
    /**
     * The pushing handler is built first so it can read the last stored checkpoints, and the
     * pulling handler replays from those checkpoints. The pushing handler then gets the pulling
     * handler as its checkpoint comparator, and the splitting handler joins both. The flush lines
     * are appended here once, before the code is handed to any replica.
     */
    private void runAsFunction(File recipeTmpDir, String code, ContinuousPythonRecipeParams params, String envName) throws Exception {
        ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(this.authCtxService.getAuthCtx(), this.activity.projectKey, params.containerSelection);
        
        // flush dataset and folder writers when the user code ends
        code += "\n\n\n" +
                "import daltetra as _private_daltetra_import\n" +
                "_private_daltetra_import._dataset_writer_atexit_handler()\n" + 
                "_private_daltetra_import._folder_writer_atexit_handler()";
        
        try {
            this.rowsPushingHandler = new RowsPushingHandler(this.authCtxService.getAuthCtx(), this.projectKey, this.recipe, 
                    this.computableFromRefService, this.datasetsDAO,
                    this::notifyBeforeAborting);
            List<FunctionCheckpoint> checkpointsToReplay = this.rowsPushingHandler.readLastCheckpointStored();
            logger.info("Start reading inputs from checkpointsToReplay="+JSON.pretty(checkpointsToReplay));
            this.rowsPullingHandler = new RowsPullingHandler(this.authCtxService.getAuthCtx(), this.projectKey, this.recipe, 
                    checkpointsToReplay,
                    this.computableFromRefService,
                    this::notifyBeforeAborting);
            this.rowsPushingHandler.setFunctionCheckpointComparator(this.rowsPullingHandler);
            // Zero or negative settings are raised to 1. The first splitter argument is n divided
            // by k, rounded up: n=5, k=2 gives 1 + 4/2 = 3, and n=4, k=2 gives 1 + 3/2 = 2 with
            // integer division.
            int n = Math.max(1, params.nbReplicas);
            int k = Math.max(1, params.pipelineDepth);
            this.rowsSplittingHandler = new RowsSplittingHandler(
                    1 + ((n-1) / k),
                    k, 
                    this.rowsPullingHandler,
                    this.rowsPushingHandler,
                    this::notifyBeforeAborting);
            
            // Started in the order split, pull, push, all before any Python process or container
            // request can read rowsSplittingHandler.
            this.rowsSplittingHandler.startSplit();
            this.rowsPullingHandler.startPull();
            this.rowsPushingHandler.startPush();
            
            logger.info("Starting execution of user's Python code");
            // Same local-versus-container choice as the script path, using the config selected at
            // the top of this method.
            if (containerConfig == null) {
                this.runAsFunctionLocally(recipeTmpDir, envName, params, code);
            } else {
                List<String> readablePaths = this.getReadablePaths(this.recipe);
                switch (containerConfig.type) {
                    case DOCKER:
                        this.runAsFunctionInDocker(recipeTmpDir, envName, params, code, containerConfig, readablePaths);
                        break;
                    case KUBERNETES:
                        this.runAsFunctionInKubernetes(recipeTmpDir, envName, params, code, containerConfig, readablePaths);
                        break;
                    default:
                        throw new UnsupportedOperationException("Unknown execution container: " + containerConfig.type);
                }
            }
            logger.info("Execution of user's Python code complete");
            
        } catch(Exception e) {
            logger.error("Failure in python function run", e);
            if(this.rowsSplittingHandler != null) {
                this.rowsSplittingHandler.errorSplit();
            }
            if(this.rowsPullingHandler != null) {
                this.rowsPullingHandler.errorPull();
            }
            if(this.rowsPushingHandler != null) {
                this.rowsPushingHandler.errorPush();
            }
            throw e;
        } finally {
            if(this.rowsSplittingHandler != null) {
                this.rowsSplittingHandler.stopSplit();
            }
            if(this.rowsPullingHandler != null) {
                this.rowsPullingHandler.stopPull();
            }
            if(this.rowsPushingHandler != null) {
                this.rowsPushingHandler.stopPush();
            }
        }
    }
    
    /**
     * Absolute base folders of saved-model inputs, in input order. Other inputs add nothing, so a
     * recipe without saved models gets an empty list.
     */
    private List<String> getReadablePaths(SerializedRecipe sr) throws IOException {
        List<String> readablePaths = Lists.newArrayList();
        for (SerializedRecipe.RecipeInput input : sr.getFlatInputs()) {
            FlowComputable source = this.computableFromRefService.get(this.projectKey, input.ref);
            if (source instanceof FlowSavedModel) {
                SavedModel sm = ((FlowSavedModel)source).getSavedModel();
                readablePaths.add(MLPaths.savedModelBaseFolder(sm).getAbsolutePath());
            }
        }
        return readablePaths;
    }
    
    /**
     * Access setup runs once on the shared folder, before any replica creates its subfolder.
     */
    private void runAsFunctionLocally(File recipeTmpDir, String envName, ContinuousPythonRecipeParams params, String code) throws Exception {
        if(this.impersonationService.isEnabled()) {
            UserImpersonationTarget impersonated = this.impersonationService.getTargetUser(this.projectKey, this.authCtxService.getAuthCtx()); 
            FilesystemACLHandler aclHandler = new FilesystemACLHandler();
            aclHandler.setExclusiveAndStudioFullAccessOnDirectory(recipeTmpDir, impersonated.unixUser);
        }
        
        logger.info("Starting execution of user's Python code in " + params.nbReplicas + " workers (pipeline depth " + params.pipelineDepth + ")");
        ReplicasHolder replicasHolder = new ReplicasHolder(params.nbReplicas, params.restartOnFailure) {
            @Override
            public ReplicaThread makeReplica(int nbReplicas, int replicaIndex) {
                return new ReplicaThread(nbReplicas, replicaIndex, this) {
                    @Override
                    public void doRun(int restartCount) throws Exception {
                        File replicaTmpDir = new File(recipeTmpDir, "python-" + this.replicaIndex);
                        DKUFileUtils.mkdirs(replicaTmpDir);
                        
                        // A new link with its own secret is opened on each attempt and closed by
                        // try-with-resources when the Python process ends or fails.
                        String secret = SecretKeyGenerator.generate(8);
                        PortRangeParams dssPortRange = ApplicationConfigurator.getPortRangeParams();
                        try(SecretProtectedKernelLink link = new BasicKernelLink(secret, dssPortRange)) {
                            // No close callback is given here (null), unlike containerized
                            // replicas; the link's lifetime is bounded by this attempt instead.
                            ContinuousPythonFunctionRunnerThread workerThread = new ContinuousPythonFunctionRunnerThread(
                                    projectKey, link, code, 
                                    rowsSplittingHandler, nbReplicas, replicaIndex, restartCount, null);
                            // Registered only while the Python process runs, so an abort stops
                            // this attempt's worker. It is removed in finally, so later aborts no
                            // longer reach a finished attempt.
                            Runnable abortHook = () -> workerThread.stopHandling();
                            addAbortable(abortHook);
                            
                            try {
                                workerThread.start();
                                // The worker thread is started before the Python server module is
                                // launched. The module receives the link's port and secret as its
                                // two arguments.
                                executeModule(envName, replicaTmpDir, "daltetra.continuous.server", Integer.toString(link.getPort()), link.getSecret());
                            } finally {
                                removeAbortable(abortHook);
                            }
                        }
                    }
                };
            }
        };
        replicasHolder.launchAndWait();
        logger.info("Execution of user's Python code complete");
    }
    
    /**
     * The holder is registered before any container starts, so a lookup by function id can
     * succeed. The finally block removes it from the map and drops its abort hook however the run
     * ends.
     */
    private void runAsFunctionInDocker(File recipeTmpDir, String envName, ContinuousPythonRecipeParams params, String code, 
            ContainerExecRuntimeConfig containerConfig, List<String> readablePaths) throws Exception {
        ContainerizedFunctionReplicaHolder holder = addContainerizedFunction(this, params.nbReplicas, code);
        try {
            logger.info("Starting execution of user's Python code in " + params.nbReplicas + " docker workers (pipeline depth " + params.pipelineDepth + ")");
            ReplicasHolder replicasHolder = new ReplicasHolder(params.nbReplicas, params.restartOnFailure) {
                @Override
                public ReplicaThread makeReplica(int nbReplicas, int replicaIndex) {
                    return new ReplicaThread(nbReplicas, replicaIndex, this) {
                        @Override
                        public void doRun(int restartCount) throws Exception {
                            File replicaTmpDir = new File(recipeTmpDir, "python-" + this.replicaIndex);
                            DKUFileUtils.mkdirs(replicaTmpDir);
                            // Only the function id goes to the container, and the code argument is
                            // empty. The code stays in the holder, which passes it to each worker
                            // thread it starts in take.
                            ContinuousPythonContainerDefinition definition = new ContinuousPythonContainerDefinition();
                            definition.codeMode =  ContinuousPythonRecipeParams.CodeMode.FUNCTION;
                            definition.functionId = holder.getId();
                            // Unlike the script case, the log file name has no replica index, but
                            // each replica still writes in its own subfolder.
                            executeDockerCodeRecipe(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName), containerConfig, recipeTmpDir, replicaTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CPYTHON, 
                                    JSON.json(definition), "", Maps.newHashMap(), new File(replicaTmpDir, "process-out.log"), readablePaths);
                        }
                    };
                }
            };
            replicasHolder.launchAndWait();
            logger.info("Execution of user's Python code complete");
        }
        finally {
            removeContainerizedFunction(holder);
            holder.close();
        }
    }
    
    /**
     * As with Docker, the holder is registered first and removed in finally. Replicas and restarts
     * are left to the Kubernetes executor instead of a ReplicasHolder.
     */
    private void runAsFunctionInKubernetes(File recipeTmpDir, String envName, ContinuousPythonRecipeParams params, String code, ContainerExecRuntimeConfig containerConfig, List<String> readablePaths) throws Exception {
        ContainerizedFunctionReplicaHolder holder = addContainerizedFunction(this, params.nbReplicas, code);
        try {
            logger.info("Starting execution of user's Python code in " + params.nbReplicas + " pods (pipeline depth " + params.pipelineDepth + ")");
            ContinuousPythonContainerDefinition definition = new ContinuousPythonContainerDefinition();
            definition.codeMode =  ContinuousPythonRecipeParams.CodeMode.FUNCTION;
            definition.functionId = holder.getId();
            executeKubernetesCodeRecipe(new CodeEnvModel.UsedCodeEnvRef(CodeEnvModel.EnvLang.PYTHON, envName), containerConfig, 
                    recipeTmpDir, recipeTmpDir, RemoteRunsRegistry.ExecutionType.RECIPE_CPYTHON, 
                    JSON.json(definition), "", Collections.emptyMap(),
                    params.nbReplicas, params.restartOnFailure, readablePaths);
            logger.info("Execution of user's Python code complete");
        }
        finally {
            removeContainerizedFunction(holder);
            holder.close();
        }
    }
    
    /**
     * Also passed as a callback to each row handler, and called by ReplicasHolder when restarts
     * are off. It puts the pulling and pushing handlers into their error state; the splitting
     * handler is left to the cleanup in runAsFunction.
     */
    @Override
    public void notifyBeforeAborting() {
        super.notifyBeforeAborting();
        logger.info("Aborting continuous python");
        if(this.rowsPullingHandler != null) {
            this.rowsPullingHandler.errorPull();
        }
        if(this.rowsPushingHandler != null) {
            this.rowsPushingHandler.errorPush();
        }
    }
    
    private static Logger logger = Logger.getLogger("dku.flow.python");
    
}
