/*
 * Runs one Code Studio session on Kubernetes as a background future and serves the agent that runs
 * inside it. compute() records the run in a state.json file guarded by a per-Code-Studio named
 * lock. It then renders the template's launch spec into a YAML file, applies it with kubectl,
 * starts one exposition thread per exposed port (each writes an nginx location file), and blocks
 * on a deployment monitor; its finally block deletes the deployment and writes STOPPED. While the
 * session runs, the agent long-polls numbered commands and posts answers, and downloads or uploads
 * zipped bundles per synced zone: versioned zones go through git-backed transactions, other zones
 * through plain folders whose fake commit ids are hashes of a file snapshot. stopCodeStudio,
 * forceStopCodeStudio and kill act from outside the thread, moving the persisted state through
 * STOPPING and removing the deployment.
 */
package com.daltetra.dip.codestudio.runtime;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSTempUtils;
import com.daltetra.dip.cluster.Cluster;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.codestudio.CodeStudioMeta;
import com.daltetra.dip.codestudio.CodeStudioRegistry;
import com.daltetra.dip.codestudio.blocks.AddCodeEnvCodeStudioBlockMeta;
import com.daltetra.dip.codestudio.blocks.BlockBasedCodeStudioTemplateParams;
import com.daltetra.dip.codestudio.blocks.CodeStudioBlock;
import com.daltetra.dip.codestudio.blocks.component.PythonPluginCodeStudioBlockParams;
import com.daltetra.dip.codestudio.object.CodeStudioObject;
import com.daltetra.dip.codestudio.template.CodeStudioTemplate;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateImagesHandler;
import com.daltetra.dip.codestudio.template.CodeStudioTemplateParams;
import com.daltetra.dip.codestudio.template.CodeStudioTemplatesService;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecUtils;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.DeploymentMonitorThread;
import com.daltetra.dip.containers.exec.KubernetesExecUtils;
import com.daltetra.dip.containers.exec.KubernetesNamespacesService;
import com.daltetra.dip.containers.images.ImageBuildConfig;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.ClustersDAO;
import com.daltetra.dip.dao.RecipesDAO;
import com.daltetra.dip.dataflow.exec.EnvironmentStash;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.export.ZipUnzipDir;
import com.daltetra.dip.exposition.AbstractExposedEndpointCollector;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.fs.FSPathOrDirectory;
import com.daltetra.dip.fs.FSPathUtils;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.futures.StateLabelAggregator;
import com.daltetra.dip.io.SocketBlockLinkInteraction;
import com.daltetra.dip.io.SocketBlockLinkKernelException;
import com.daltetra.dip.plugins.dev.FolderEditorService;
import com.daltetra.dip.remoterun.RemoteRunEnvDef;
import com.daltetra.dip.remoterun.RemoteRunsRegistry;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.recipes.RecipeSaveService;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.server.services.TaggableObjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.fs.NativeFS;
import com.daltetra.dip.transactions.fs.RelFile;
import com.daltetra.dip.transactions.fs.utils.FSUtils;
import com.daltetra.dip.transactions.fs.utils.RelFileFilter;
import com.daltetra.dip.transactions.git.DSSGitModel;
import com.daltetra.dip.transactions.git.GitModel;
import com.daltetra.dip.transactions.git.jgit.GlobalObjectsJGitService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.util.AutoDelete;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLocks;
import com.daltetra.dip.utils.NginxUtils;
import com.daltetra.dip.utils.PathUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.backend.WebAppBackend;
import com.daltetra.dss.shadelib.org.apache.commons.io.FileUtils;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrSubstitutor;
import org.apache.log4j.Logger;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;

public class CodeStudioRuntime extends SimpleFutureThread<Void> implements DeploymentMonitorThread.RunningProcessList, CodeStudioLibsProvider {

    /**
     * compute writes STARTING, then RUNNING once the rollout is done, then STOPPED in its finally
     * block; STOPPING is only written by stopCodeStudio and kill. compute refuses to start unless
     * the stored state is STOPPED or null.
     */
    public enum CodeStudioRuntimeState {
        STOPPED,
        STARTING,
        RUNNING,
        STOPPING
    }

    /**
     * The content of state.json. executionId and deploymentStartFiles are set during a run and
     * cleared when it stops; kill deletes the deployment only when both deploymentStartFiles and
     * containerConfig are non-null here.
     */
    public static class CodeStudioPersistedState {
        public CodeStudioRuntimeState state = CodeStudioRuntimeState.STOPPED;
        public long lastStateChange;
        public String jobId;
        public String executionId;
        public List<String> deploymentStartFiles;
        public ContainerExecRuntimeConfig containerConfig;
        /**
         * Who started the run, which Code Studio and which run: what a runtime is rebuilt from
         * after a restart.
         */
        public DSSAuthCtx authCtx;
        public CodeStudioObject codeStudio;
        public String runId;
    }

    /**
     * One port that currently has endpoints; url is the nginx path for that port, e.g.
     * "/code-studios/P1/cs1/8888/" for project P1, id cs1 and port 8888.
     */
    public static class CodeStudioExposedState {
        public String label;
        public String url;
        public boolean exposeHtml;
        public int exposedPort;
    }

    /**
     * What the UI shows. lastTemplateBuilt keeps its -1 default unless getUIState sees the RUNNING
     * state.
     */
    public static class CodeStudioUIState {
        public CodeStudioRuntimeState state;
        public long lastStateChange;
        public long lastTemplateBuilt = -1;
        public String jobId;

        public int exposableCount;
        public List<CodeStudioExposedState> exposed = Lists.newArrayList();

        public List<CodeStudioMeta.CodeStudioCustomCommand> customCommands;
        public List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();
        public String runAsUser;

        /**
         * Copies only time, state and job id from the persisted state; the exposure, command and
         * zone lists are filled in afterwards by getUIState or getRunInfo.
         */
        public CodeStudioUIState(CodeStudioPersistedState persistedState, String runAsUser) {
            this.lastStateChange = persistedState.lastStateChange;
            this.state = persistedState.state;
            this.jobId = persistedState.jobId;
            this.runAsUser = runAsUser;
        }

        public CodeStudioUIState(CodeStudioPersistedState persistedState) {
            this(persistedState, null);
        }

        public CodeStudioUIState() {
        }

        public CodeStudioUIState withState(CodeStudioRuntimeState state) {
            this.state = state;
            return this;
        }
    }

    /**
     * Adds to the UI view the run id, the log tail and the kubectl describe results of the
     * deployment monitor.
     */
    public static class CodeStudioRunInfo extends CodeStudioUIState {
        public String runId;
        public SmartLogTail logTail;
        public List<DeploymentMonitorThread.DeployedKubectlObject> kubectlDescribes = Lists.newArrayList();

        public CodeStudioRunInfo(CodeStudioPersistedState persistedState, String owner) {
            super(persistedState, owner);
        }

        public CodeStudioRunInfo(CodeStudioPersistedState persistedState) {
            this(persistedState, null);
        }

        public CodeStudioRunInfo() {
        }
    }

    /**
     * Inner class, so it reads codeStudio from the enclosing runtime. Each time the exposition's
     * endpoints change it rewrites the nginx config file of its port and reloads nginx.
     */
    public class CodeStudioEndpointsCollector extends AbstractExposedEndpointCollector {
        private final String label;
        private final String proxiedUrlSuffix;
        private final int exposedPort;
        public CodeStudioEndpointsCollector(String label, String proxiedUrlSuffix, int exposedPort){
            this.label = label;
            this.proxiedUrlSuffix = proxiedUrlSuffix;
            this.exposedPort = exposedPort;
        }
        @Override
        protected void endpointsChanged(List<ExposedEndpointConsumer.ExposedEndpoint> endpoints) throws Exception {
            // Each endpoint yields its location blocks through buildNginxConf, joined with
            // newlines; an empty endpoint list leaves only the header line in the file.
            String config = endpoints.stream()
                .flatMap(e -> buildNginxConf(e, this.proxiedUrlSuffix, this.exposedPort).stream())
                .collect(Collectors.joining("\n"));

            // One file per project, Code Studio and port, e.g.
            // "install-support/backends.d/P1/cs1-8888.conf", so two exposed ports of one Code
            // Studio never overwrite each other's config.
            File configFile = ApplicationConfigurator.getFile("install-support/backends.d/"
                    + codeStudio.projectKey + '/' + codeStudio.id + "-" + exposedPort + ".conf");
            // The project folder may not exist yet on the first change, so parents are created
            // before writing.
            DKUFileUtils.mkdirsParent(configFile);

            config = "# expose " + label + " of Code Studio\n\n" + config;


            DKUFileUtils.writeFileUTF8(configFile, config);

            // Sends nginx a HUP so it rereads its config, including the file just written.
            com.daltetra.dip.webapps.backend.NginxUtils.hupNginx();
        }
    }

    /**
     * Thin wrapper over StateLabelAggregator; a single instance is shared by every exposition
     * handler and the deployment monitor, so their waiting reasons merge into one label.
     */
    public class CodeStudioStateLabelAggregator implements IStateLabelAggregator {
        public StateLabelAggregator aggregator = new StateLabelAggregator();

        @Override
        public Closeable startWaitingOn(String reason) {
            return aggregator.startWaitingOn(reason);
        }

        @Override
        public String makeStateLabel() {
            return aggregator.makeStateLabel();
        }
    }

    /**
     * One per exposed port of the launch spec. init builds the exposition handler and starts this
     * thread, whose run waits for the exposition; kill tears it down at the end of compute.
     */
    public class CodeStudioExposable extends Thread implements Exposables.KubernetesExposable {
        private final String executionId;
        private final CodeStudioMeta.ExposedCodeStudioPort exposedCodeStudioPort;
        private final List<String> selectors;

        /**
         * Null before init and after kill; getExposed and kill both check for that.
         */
        private ExpositionHandler expositionHandler;
        private DKUtils.RotatingLoggingSubscription mainLog;
        private DKUtils.SmartLogTailBuilder smartLogTailBuilder;
        private CodeStudioEndpointsCollector endpointsCollector;

        public CodeStudioExposable(String executionId, CodeStudioMeta.ExposedCodeStudioPort exposedCodeStudioPort, List<String> selectors) {
            this.executionId = executionId;
            this.exposedCodeStudioPort = exposedCodeStudioPort;
            this.selectors = selectors;
            // The collector is built here, before init, because the exposition handler receives it
            // when it is built and calls it as endpoints change.
            this.endpointsCollector = new CodeStudioEndpointsCollector(
                exposedCodeStudioPort.label, exposedCodeStudioPort.proxiedUrlSuffix, exposedCodeStudioPort.port);
        }

        @Override
        public File getTmpDir() {
            // Exposition files go into the Code Studio's working folder, the same folder compute
            // writes code_studio.yaml into.
            return workingDir;
        }

        @Override
        public String getExecutionId() {
            return executionId;
        }

        @Override
        public String getNamePrefix() {
            return "dku-code-studio";
        }

        @Override
        public Map<String, String> getLabels() {
            // Tags exposition objects with the run's execution id, the id that state.json and the
            // remote-run registry also use for this run.
            return Maps.newHashMap(Map.of("daltetra.com/dku-execution-id", executionId));
        }

        @Override
        public Map<String, String> getAnnotations() {
            return Maps.newHashMap();
        }

        /**
         * The launch spec gives selectors as "key: value" strings.
         */
        @Override
        public Map<String, String> getSelectors() {
            // Keeps the selectors' order. Splits at the first colon and trims both halves, e.g.
            // "app: studio-1" gives key "app" and value "studio-1"; a value may itself contain
            // colons, but an entry with no colon makes substring throw.
            Map<String, String> ret = Maps.newLinkedHashMap();
            for (String selector : selectors) {
                int colon = selector.indexOf(':');
                ret.put(selector.substring(0, colon).trim(), selector.substring(colon + 1).trim());
            }
            return ret;
        }

        @Override
        public String getExposedService() {
            return exposedCodeStudioPort.label;
        }

        @Override
        public int getContainerizedPort() {
            // Falls back to the exposed port when no container port is set, e.g. port 8080 with
            // containerPort null gives 8080; compute rejects specs with a null containerPort, so
            // there the fallback is not reached.
            return this.exposedCodeStudioPort.containerPort == null ? this.exposedCodeStudioPort.port : this.exposedCodeStudioPort.containerPort;
        }

        @Override
        public String getPropertiesPrefix() {
            return "codestudio";
        }

        @Override
        public List<SimpleKeyValue> getProperties() {
            return Lists.newArrayList();
        }

        /**
         * Must be called after compute has set containerConfig, since the handler is built with
         * it. Builds the handler from the registry meta of this port's exposition type,
         * initialises it with the shared state label aggregator, then starts this thread; any
         * failure is rethrown as a RuntimeException, which aborts compute.
         */
        public void init(DKUtils.RotatingLoggingSubscription mainLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
            this.mainLog = mainLog;
            this.smartLogTailBuilder = smartLogTailBuilder;
            try {
                Exposition exposition = exposedCodeStudioPort.exposition;
                this.expositionHandler = ExpositionRegistry.getMeta(exposition).buildHandler(
                        owner, codeStudio.projectKey, containerConfig, exposition, endpointsCollector);
                this.expositionHandler.init(this, stateLabelAggregator);

                start();
            } catch (Exception e) {
                throw new RuntimeException("Failed to init exposition", e);
            }
        }

        /**
         * Starts the exposition and waits for it to be ready; failures are only logged, so compute
         * carries on with the deployment and this port simply reports no endpoints.
         */
        @Override
        public void run() {
            try {
                logger.info("Starting webapp exposition: " + expositionHandler.getClass().getCanonicalName());
                this.expositionHandler.start(this.mainLog, this.smartLogTailBuilder);
                logger.info("Waiting for webapp exposition to start");
                this.expositionHandler.waitReady(this.mainLog, this.smartLogTailBuilder);
                logger.info("Webapp exposition has started, waiting for backend to be ready");
            } catch (Exception e) {
                logger.error("Failed to wait for exposition start", e);
            }
        }

        /**
         * Cleans the handler up once; the handler is set to null afterwards, so a second call does
         * nothing and getExposed then returns an empty list.
         */
        public void kill() {
            if (expositionHandler != null) {
                this.expositionHandler.cleanup();
                this.expositionHandler = null;
            }
        }

        /**
         * Returns zero or one entry: one only when the handler reports a status with at least one
         * endpoint. Status errors are logged and give an empty list, so one failing port does not
         * break the UI state.
         */
        public List<CodeStudioExposedState> getExposed() {
            List<CodeStudioExposedState> ret = Lists.newArrayList();
            if (this.expositionHandler != null) {
                try {
                    ExpositionHandler.ExpositionStatus status = this.expositionHandler.getStatus(mainLog, smartLogTailBuilder);

                    if (status != null && !status.endpoints.isEmpty()) {
                        CodeStudioExposedState exposedState = new CodeStudioExposedState();
                        exposedState.label = this.exposedCodeStudioPort.label;
                        exposedState.exposeHtml = this.exposedCodeStudioPort.exposeHtml;
                        exposedState.url = getCodeStudioNginxExposedUrl(this.exposedCodeStudioPort.port);
                        exposedState.exposedPort = this.exposedCodeStudioPort.port;
                        ret.add(exposedState);
                    }
                } catch (Exception e) {
                    logger.warn("Unable to get exposition status for port " + this.exposedCodeStudioPort.label, e);
                }
            }


            return ret;
        }
    }

    /**
     * A command for the agent; no is assigned by enqueueCommand and is the key its answer is
     * stored under.
     */
    public class CodeStudioCommand {
        public int no;
        public String type;
        public JsonObject params;
    }

    /**
     * received is the arrival time in milliseconds that answerCommand uses to expire old answers.
     */
    public class CodeStudioResponse {
        public long received;
        public byte[] data;
    }

    /**
     * Hidden file written into each bundle holding the zone's commit id (real for versioned zones,
     * a snapshot hash for the others); uploads skip it when copying back.
     */
    public static final String COMMITID_HIDDEN_FILE_NAME = ".dku_current_commit_id";
    /**
     * Hidden file name used two ways: in resource folders it holds the JSON snapshot that the fake
     * commit id hashes, and in uploads it carries the agent's DiffSummary, which is read and
     * deleted before copying.
     */
    public static final String CHANGES_HIDDEN_FILE_NAME = ".dku_changes_lists";

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private CodeStudioTemplatesService codeStudioTemplatesService;

    @Autowired
    private FolderEditorService folderEditorService;

    @Autowired
    private FutureService futureService;

    @Autowired
    private ProjectsJGitService projectsJGitService;

    @Autowired
    private GlobalObjectsJGitService globalObjectsJGitService;

    @Autowired
    private ClustersDAO clustersDAO;

    @Autowired
    private RecipesDAO recipesDAO;

    @Autowired
    private RecipeSaveService recipeSaveService;

    /**
     * The Code Studio and its working folder are fixed for the runtime's life; the working folder
     * is created in the constructor.
     */
    private final CodeStudioObject codeStudio;
    private final File workingDir;
    /**
     * In-memory copy of state.json, set by compute or loadFromPersistedState; getUIState,
     * getRunInfo and kill use it and fail if neither has run.
     */
    private CodeStudioPersistedState persistedState;
    /**
     * Chosen and deep-copied in compute; exposables read it in init, so they must be initialised
     * after selection.
     */
    private ContainerExecRuntimeConfig containerConfig;
    private CodeStudioStateLabelAggregator stateLabelAggregator = new CodeStudioStateLabelAggregator();

    /**
     * Guarded by synchronizing on the list itself in the RunningProcessList methods.
     */
    private List<RegularProcess> running = Lists.newArrayList();
    private DeploymentMonitorThread monitorThread;
    /**
     * Replaced by compute with one exposable per exposed port; empty before compute reaches that
     * step.
     */
    private List<CodeStudioExposable> exposables = Lists.newArrayList();
    private List<CodeStudioMeta.CodeStudioCustomCommand> customCommands = Lists.newArrayList();
    private List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();

    DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();

    /**
     * Incremented only inside synchronized (this), so each enqueued command gets a distinct number
     * even with concurrent callers.
     */
    private volatile int commandNo = 0;
    /**
     * Unbounded, so put in enqueueCommand never waits for space.
     */
    private BlockingQueue<CodeStudioCommand> commandQueue = new LinkedBlockingQueue<>();
    /**
     * Answers by command number; entries older than a minute are dropped whenever a new answer
     * arrives.
     */
    private ConcurrentHashMap<Integer, CodeStudioResponse> responses = new ConcurrentHashMap<>();

    /**
     * HEAD commits of the global and project repositories read at the start of compute;
     * getLogOfLastChangeOrHead uses them as the start of its log range. They stay null if compute
     * fails before reading them.
     */
    private String globalHeadCommitIdAtStart = null;
    private String projectHeadCommitIdAtStart = null;

    /**
     * hasStarted is set first thing in compute and hasFinished in its exit paths, so hasRun is
     * true only once a compute call has ended.
     */
    private volatile boolean hasStarted = false;
    private volatile boolean hasFinished = false;

    /**
     * Makes the runtimes of the Code Studio runtime manager, each for one run.
     */
    @Component
    public static class Factory {
        public CodeStudioRuntime create(AuthCtx authCtx, CodeStudioObject codeStudio, String runId) throws IOException {
            // runId is set after construction and only here; a runtime built directly with the
            // constructor keeps a null runId, which compute stores in the state and uses for the
            // log folder.
            CodeStudioRuntime runtime = new CodeStudioRuntime(authCtx, codeStudio);
            runtime.runId = runId;
            return runtime;
        }
    }

    private String runId;

    public CodeStudioRuntime(AuthCtx authCtx, CodeStudioObject codeStudio) throws IOException {
        super(authCtx);
        this.codeStudio = codeStudio;
        this.workingDir = getWorkingDir(codeStudio);
        // The working folder exists before anything else uses it, e.g. getPersistedState in
        // compute.
        DKUFileUtils.mkdirs(workingDir);

        // Instances are built with new rather than by Spring, so this fills the @Autowired fields;
        // nothing that uses those services may run before it.
        SpringUtils.getInstance().autowire(this);
    }

    public boolean hasRun() {
        return hasStarted && hasFinished;
    }

    public String getProjectKey() {
        return codeStudio.getProjectKey();
    }

    public TaggableObjectsService.TaggableObjectRef getProjectTor() {
        return new TaggableObjectsService.TaggableObjectRef(codeStudio.projectKey, ITaggingService.TaggableType.PROJECT, null);
    }

    /**
     * The persisted state keeps the deployment files but not the launch spec (exposed ports,
     * deployment name) that monitoring needs, so a runtime found after a restart is never
     * monitored again: the manager force-stops it.
     */
    public boolean shouldReattach() {
        return false;
    }

    public void reattach() {
        throw new IllegalStateException("Code Studio " + codeStudio.getFullId() + " cannot be reattached, it must be stopped");
    }

    /**
     * The runtime keeps its own deep copy, so later changes on either side do not affect the
     * other.
     */
    public void loadFromPersistedState(CodeStudioPersistedState persistedState) {
        this.persistedState = JSON.deepCopy(persistedState);
    }

    /**
     * E.g. "/code-studios/P1/cs1" for project P1 and Code Studio cs1; compute passes it to the
     * launch env and nginx locations are built from it.
     */
    public String getCodeStudioNginxBaseUrl() {
        return "/code-studios/" + this.codeStudio.projectKey + "/" + this.codeStudio.id;
    }

    /**
     * E.g. port 8888 gives "/code-studios/P1/cs1/8888/", with a trailing slash.
     */
    public String getCodeStudioNginxExposedUrl(int exposedPort) {
        return getCodeStudioNginxBaseUrl() + "/" + exposedPort + "/";
    }

    /**
     * Numbers are taken under the lock so they are unique and increasing (0, 1, 2, ...); the
     * returned number is the key that pollAnswer and answerCommand use.
     */
    public int enqueueCommand(String type, JsonObject params) throws InterruptedException {
        CodeStudioCommand command = new CodeStudioCommand();
        synchronized (this) {
            command.no = commandNo++;
        }
        command.type = type;
        command.params = params;
        commandQueue.put(command);

        logger.info("Pushing" + JSON.json(command) + " in queue of size " + commandQueue.size());
        return command.no;
    }

    /**
     * Long poll: waits up to 30 seconds for a first command, then takes whatever else is queued
     * without waiting. Returns an empty list when the wait times out, and a single call may return
     * several commands.
     */
    public List<CodeStudioCommand> dequeueCommands() throws InterruptedException {
        ArrayList<CodeStudioCommand> ret = Lists.newArrayList();
        CodeStudioCommand command = commandQueue.poll(30, TimeUnit.SECONDS);

        logger.info("Still " + commandQueue.size() + " in queue");
        if (command != null) {
            ret.add(command);
        }
        commandQueue.drainTo(ret);
        logger.info("Sending " + JSON.pretty(ret));
        return ret;
    }

    /**
     * Stores the answer, then prunes old ones; keys are gathered before removal instead of being
     * removed while the entry set is iterated.
     */
    public void answerCommand(int no, byte[] data) {
        CodeStudioResponse response = new CodeStudioResponse();
        response.data = data;
        response.received = System.currentTimeMillis();
        responses.put(no, response);

        // Drop responses older than one minute
        long minReceived = response.received - 60000L;
        // E.g. an answer received at 100000 ms removes every answer received before 40000 ms; the
        // new one is never removed since its own time is above the cutoff.
        List<Integer> toRemove = Lists.newArrayList();
        for (Map.Entry<Integer, CodeStudioResponse> e : responses.entrySet()) {
            if (e.getValue().received < minReceived) {
                toRemove.add(e.getKey());
            }
        }

        for (Integer old : toRemove) {
            responses.remove(old);
        }
    }

    /**
     * Returns null both before an answer arrives and after it has expired; reading does not remove
     * it, so repeated polls see the same bytes.
     */
    public byte[] pollAnswer(int no) {
        CodeStudioResponse response = responses.get(no);
        return (response == null) ? null : response.data;
    }

    /**
     * JSON answer of a command: exit code, tails of output and error, and an error that makes the
     * wait fail.
     */
    public static class CommandResult {
        public int rv;
        public String tailOut;
        public String tailErr;
        public SocketBlockLinkInteraction.SocketBlockLinkKernelError error;
    }

    /**
     * Enqueues first, so the number is fixed before the waiting future starts; the caller gets a
     * future response that completes with the parsed CommandResult or fails.
     */
    public FutureResponse<CommandResult> enqueueCommandAndWait(AuthCtx authCtx, String type, JsonObject params) throws Exception {
        int commandNum = enqueueCommand(type, params);
        WaitCommandResultThread ft = new WaitCommandResultThread(authCtx, commandNum);
        return futureService.runFuture(ft, 100, new TypeToken<FutureResponse<CommandResult>>(){});
    }

    private class WaitCommandResultThread extends SimpleFutureThread<CommandResult> {
        private final int commandNo;

        public WaitCommandResultThread(AuthCtx authCtx, int commandNo) {
            super(authCtx);
            this.commandNo = commandNo;
        }

        @Override
        protected CommandResult compute() throws Exception {
            logger.info("Start waiting for command response");

            long st = System.currentTimeMillis();
            long timeout = ApplicationConfigurator.getParams().getLongParam("dip.codestudio.command_timeout", 600000L);
            // Back off
            long sleepDuration = 100;
            do {
                byte[] data;
                if ((data = pollAnswer(commandNo)) != null) {
                    logger.info("Response received");
                    CommandResult resp = JSON.parse(data, CommandResult.class);
                    // An answer that carries an error becomes a SocketBlockLinkKernelException, so
                    // the future fails instead of returning the result.
                    if (resp.error != null) {
                        throw new SocketBlockLinkKernelException("Failed to run command", resp.error);
                    } else {
                        return resp;
                    }
                }
                Thread.sleep(sleepDuration);
                // The step caps at 10000 ms, so from the hundredth poll onward the wait is a
                // steady ten seconds.
                sleepDuration = Math.min(10000, sleepDuration + 100);
            } while (System.currentTimeMillis() < st + timeout);
            logger.info("Done waiting for command result, none received");

            throw new TimeoutException("Waiting for remote command result timeout");
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple("wait_command", "Wait for command completion on Code Studio");
        }
    }

    /**
     * Builds the nginx location block proxying one exposed endpoint: the location is the port's
     * path under the Code Studio base URL and proxy_pass points at the endpoint URL, optionally
     * extended by a suffix from the launch spec.
     */
    public List<String> buildNginxConf(ExposedEndpointConsumer.ExposedEndpoint exposedEndpoint, String proxiedUrlSuffix, int exposedPort) {
        List<String> nginxLocations = Lists.newArrayList();
        List<String> fullLocations = Lists.newArrayList();

        // One proxy_set_header line per header of the endpoint, e.g. header X-A with value 1 gives
        // proxy_set_header X-A "1";
        String extraLocationCommands = exposedEndpoint.getProxiedHeaders().entrySet().stream()
                .map(e -> String.format("  proxy_set_header %s \"%s\";\n", e.getKey(), e.getValue())).collect(Collectors.joining());

        // The text contains proxy_set_header only when the endpoint has at least one header, so
        // endpoints without headers get no HTTP/1.1 or Upgrade settings.
        if (extraLocationCommands.contains("proxy_set_header")) {
            // Allow websocket upgrades
            extraLocationCommands += "  proxy_http_version 1.1; \n" +
                    "  proxy_set_header Upgrade $http_upgrade; \n" +
                    "  proxy_set_header Connection \"upgrade\"; \n";
        }

        String backendUrl = getCodeStudioNginxExposedUrl(exposedPort);
        // The location path comes from the exposed URL after NginxUtils.ensureSafe and
        // PathUtils.slashes.
        String baseBackendUrlLT = PathUtils.slashes(NginxUtils.ensureSafe(backendUrl), true, true, true, "/");

        // Placeholders the suffix may use: ${projectKey}, ${codeStudioId} and ${backendUrl}.
        Map<String, String> replacements = Maps.newHashMap();
        replacements.put("projectKey", codeStudio.projectKey);
        replacements.put("codeStudioId", codeStudio.id);
        replacements.put("backendUrl", backendUrl);

        StrSubstitutor subst = new StrSubstitutor(replacements, "${", "}");

        String proxiedUrl = exposedEndpoint.getUrl();
        // A null or blank suffix becomes empty; after substitution every "//" in the suffix is
        // collapsed to "/".
        String codeStudioProxiedUrlPart = subst.replace(StringUtils.defaultIfBlank(proxiedUrlSuffix, "")).replaceAll("//", "/");

        if (StringUtils.isBlank(codeStudioProxiedUrlPart)) {
            if (!proxiedUrl.endsWith("/")) {
                proxiedUrl += "/";
            }
        } else {
            while (proxiedUrl.endsWith("/")) {
                proxiedUrl = proxiedUrl.substring(0, proxiedUrl.length() - 1);
            }
            proxiedUrl += codeStudioProxiedUrlPart;
        }

        // A ^~ prefix location for the port's path; its closing brace is not written here, and the
        // block is passed to WebAppBackend.addCorsHeadersAndClose, whose result is what gets
        // returned.
        String baseLocation = "location ^~ " + baseBackendUrlLT + " {\n" +
                "  resolver 127.0.0.1;\n" +
                "  proxy_pass " + proxiedUrl + ";\n" +
                "  proxy_next_upstream off; # Don't retry\n" +
                "  proxy_read_timeout 3600; # We have long queries\n" +
                "  error_page 502 /code-studio-error-502.html;\n" + // Custom page if the backend is not ready
                extraLocationCommands;

        nginxLocations.add(baseLocation);

        fullLocations.addAll(WebAppBackend.addCorsHeadersAndClose(nginxLocations));

        return fullLocations;
    }

    @Override
    public void addRunning(RegularProcess toClose) {
        // Synchronized on the list because the monitor thread adds and removes processes while
        // kill may read them from another thread.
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
            // Returns a copy, so callers iterate without holding the lock.
            return Lists.newArrayList(running);
        }
    }

    @Override
    public void killRunningProcesses() {
        // Iterates over a snapshot, so processes added or removed during the kill do not disturb
        // the loop; a failure on one process is logged and the others are still killed.
        for (RegularProcess p : getRunning()) {
            try {
                p.evilKill();
            } catch (IOException e) {
                logger.error("Could not stop process " + p, e);
            }
        }
    }

    public static File getWorkingDirBase() {
        // All Code Studio working folders live under "code_studios/exec" in the application
        // folder.
        return ApplicationConfigurator.getFile("code_studios", "exec");
    }

    public static File getCodeStudioWorkingDirBase() {
        // Same folders as getWorkingDirBase and getWorkingDir, under other names.
        return getWorkingDirBase();
    }

    public static File getCodeStudioWorkingDir(String projectKey, String id) {
        return getWorkingDir(projectKey, id);
    }

    /**
     * The folder of one run, named by the run id, inside the Code Studio's working folder: it
     * holds that run's logs.
     */
    public static File getCodeStudioRunWorkingDir(String projectKey, String id, String runId) {
        return DKUFileUtils.getWithin(getCodeStudioWorkingDir(projectKey, id), runId);
    }

    /**
     * The folder of the most recent run, or null when the Code Studio never ran.
     */
    public static File getLatestCodeStudioRunWorkingDir(String projectKey, String id) {
        // listFiles returns null when the Code Studio folder does not exist, which is handled like
        // an empty folder.
        File[] runDirs = getCodeStudioWorkingDir(projectKey, id).listFiles(File::isDirectory);
        if (runDirs == null || runDirs.length == 0) {
            return null;
        }
        // The run folder with the highest last-modified time counts as the latest; only folders
        // are listed, so state.json and code_studio.yaml are ignored.
        return Collections.max(Lists.newArrayList(runDirs), (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
    }

    public static File getWorkingDir(CodeStudioObject codeStudio) {
        return getWorkingDir(codeStudio.projectKey, codeStudio.id);
    }

    public static File getWorkingDir(String projectKey, String id) {
        // Layout: <base>/<projectKey>/<id>, built with DKUFileUtils.getWithin.
        return DKUFileUtils.getWithin(getWorkingDirBase(), projectKey, id);
    }

    private static File getPersistedStateFile(File workingDir) {
        // The runtime's state lives in state.json in the Code Studio's working folder, shared by
        // all its runs.
        return new File(workingDir, "state.json");
    }

    public CodeStudioPersistedState getPersistedState() throws IOException, InterruptedException {
        return getPersistedState(workingDir, codeStudio);
    }


    public static CodeStudioPersistedState getPersistedState(CodeStudioObject codeStudio) throws IOException, InterruptedException {
        return getPersistedState(getWorkingDir(codeStudio), codeStudio);
    }

    public static CodeStudioPersistedState getPersistedState(String projectKey, String id) throws IOException, InterruptedException {
        return getPersistedState(getWorkingDir(projectKey, id), projectKey, id);
    }

    private static CodeStudioPersistedState getPersistedState(File workingDir, CodeStudioObject codeStudio) throws IOException, InterruptedException {
        return getPersistedState(workingDir, codeStudio.projectKey, codeStudio.id);
    }

    /**
     * Reads under the named lock "code_studio.<projectKey>.<id>", the same lock setPersistedState
     * takes, so a read never sees a half-written file. A missing file gives a fresh state whose
     * state is STOPPED.
     */
    public static CodeStudioPersistedState getPersistedState(File workingDir, String projectKey, String codeStudioId) throws IOException, InterruptedException {
        ReentrantLock lock = NamedLocks.getLock("code_studio." + projectKey + "." + codeStudioId);
        // lockInterruptibly lets an interrupted thread leave the wait with InterruptedException
        // instead of blocking.
        lock.lockInterruptibly();
        try {
            File stateFile = getPersistedStateFile(workingDir);
            if (stateFile.exists()) {
                return JSON.parseFile(stateFile, CodeStudioPersistedState.class);
            } else {
                return new CodeStudioPersistedState();
            }
        } finally {
            lock.unlock();
        }
    }

    public void setPersistedState(CodeStudioPersistedState persistedState) throws IOException, InterruptedException {
        setPersistedState(workingDir, codeStudio, persistedState);
    }

    public static void setPersistedState(CodeStudioObject codeStudio, CodeStudioPersistedState persistedState) throws IOException, InterruptedException {
        setPersistedState(getWorkingDir(codeStudio), codeStudio, persistedState);
    }

    /**
     * Stamps lastStateChange on the caller's object before writing, so the caller's copy matches
     * the file; writes under the same named lock as the read.
     */
    private static void setPersistedState(File workingDir, CodeStudioObject codeStudio, CodeStudioPersistedState persistedState) throws IOException, InterruptedException {
        persistedState.lastStateChange = System.currentTimeMillis();
        ReentrantLock lock = NamedLocks.getLock("code_studio." + codeStudio.projectKey + "." + codeStudio.id);
        lock.lockInterruptibly();
        try {
            JSON.prettyToFile(persistedState, getPersistedStateFile(workingDir));
        } finally {
            lock.unlock();
        }
    }

    /**
     * Linear search over the commands of the current launch spec; returns the first with that
     * name, or null, including before compute has set them.
     */
    public CodeStudioMeta.CodeStudioCustomCommand getCustomCommand(String name) {
        for (CodeStudioMeta.CodeStudioCustomCommand command : this.customCommands) {
            if (StringUtils.equals(name, command.name)) {
                return command;
            }
        }
        return null;
    }

    /**
     * lastStateChange, state and job id come from the in-memory state, so loadFromPersistedState
     * or compute must have run. Exposures are asked live from each exposable.
     */
    public CodeStudioUIState getUIState() throws IOException, InterruptedException {
        CodeStudioUIState uiState = new CodeStudioUIState(this.persistedState, getOwnerIdentifier());

        uiState.exposableCount = this.exposables.size();
        this.exposables.stream().forEach(e -> uiState.exposed.addAll(e.getExposed()));
        uiState.customCommands = Lists.newArrayList(this.customCommands);
        // The zone list is shared rather than copied, unlike the custom commands.
        uiState.syncedZones = this.syncedZones;

        if (uiState.state == CodeStudioRuntimeState.RUNNING) {
            // The template's last build time is only looked up while running; in any other state
            // the field keeps -1.
            long lastTemplateBuilt = this.codeStudioTemplatesService.getLastBuilt(this.codeStudio.templateId);
            uiState.lastTemplateBuilt = lastTemplateBuilt;
        }

        return uiState;
    }


    /**
     * Finds the Python plugin block whose config has a "port" equal to the given port; returns the
     * first such block, or null when the template is not block based or no block matches.
     */
    public PythonPluginCodeStudioBlockParams getBlockConfig(int port) throws Exception {
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            CodeStudioTemplateParams templateParams = codeStudioTemplatesService.getMandatoryUnsafe(this.codeStudio.templateId).params;

            if (templateParams instanceof BlockBasedCodeStudioTemplateParams) {
                return ((BlockBasedCodeStudioTemplateParams) templateParams).blocks.stream()
                        .filter(block -> block.params instanceof PythonPluginCodeStudioBlockParams)
                        .map(block -> (PythonPluginCodeStudioBlockParams) block.params)
                        .filter(params -> params.config.has("port") && params.config.get("port").getAsInt() == port)
                        .findFirst()
                        .orElse(null);
            }
            return null;
        }
    }

    /**
     * The name under which a file of a zone appears in the Code Studio. Bundles are sent with the
     * files' own names and paths (no prefix or path mapping), in every zone, so it is the name as
     * given.
     */
    public String getUserFacingFileName(String fileToOpen, String zone) {
        return fileToOpen;
    }

    public List<CodeStudioMeta.SyncZoneInstance> getSyncedZones() {
        // A copy, so callers cannot change the list that the bundle methods look zones up in.
        return Lists.newArrayList(this.syncedZones);
    }

    public SmartLogTail getLog() {
        return this.smartLogTailBuilder.get();
    }

    public CodeStudioRunInfo getRunInfo() {
        // Same content as getUIState, plus run id, log tail and, once the monitor exists, its
        // kubectl describe results.
        CodeStudioRunInfo runInfo = new CodeStudioRunInfo(this.persistedState, getOwnerIdentifier());
        runInfo.runId = this.runId;

        runInfo.exposableCount = this.exposables.size();
        this.exposables.stream().forEach(e -> runInfo.exposed.addAll(e.getExposed()));
        runInfo.customCommands = Lists.newArrayList(this.customCommands);
        runInfo.syncedZones = this.syncedZones;
        runInfo.logTail = getLog();
        if (this.monitorThread != null) {
            runInfo.kubectlDescribes = this.monitorThread.getKubectlDescribes();
        }
        return runInfo;
    }

    /**
     * A port mapping for the agent; compute fills insidePort with the exposed port and outsidePort
     * with the container port.
     */
    public static class ContainerForwardedPort {
        public int insidePort;
        public int outsidePort;

        public ContainerForwardedPort(int insidePort, int outsidePort) {
            this.insidePort = insidePort;
            this.outsidePort = outsidePort;
        }

        public ContainerForwardedPort(int port) {
            this.insidePort = port;
            this.outsidePort = port;
        }
    }

    /**
     * Sent as JSON to the remote-run registry under the execution id; compute fills every field
     * here except fileAdjustmentScript, webAppId and securityInfo, and handleCommands keeps its
     * default true.
     */
    public static class CodeStudioRunDefinition {
        public List<String> entrypoints;
        public String projectKey;
        public String codeStudioId;
        public String baseUrl;
        public List<CodeStudioMeta.SyncZoneInstance> syncedZones = Lists.newArrayList();
        public List<String> excludedFromSync = Lists.newArrayList();
        public String fileAdjustmentScript;
        public boolean handleCommands = true;
        public String webAppId;
        public List<ContainerForwardedPort> ports = Lists.newArrayList();
        public WebAppSecurityInfo securityInfo;
        public String readinessProbeUrl;
        public int tcpProbePort;
    }

    @Override
    protected Void compute() throws Exception {
        // Refuse to start if a previous run is not stopped
        hasStarted = true;
        persistedState = getPersistedState();
        // A null state is accepted as stopped; any other state than STOPPED blocks a second start.
        if (persistedState.state != null && persistedState.state != CodeStudioRuntimeState.STOPPED) {
            throw new IllegalStateException("Code Studio already exists and is not stopped");
        }

        // The execution id is "kub-" plus the id, normalized with a limit of 63 minus the suffix
        // length, then the random suffix, lowercased, so the whole fits the 63-character limit of
        // Kubernetes names and label values.
        String suffix = "-" + SecretKeyGenerator.generate(8);
        final String executionId = (KubernetesExecUtils.getNormalizedId("kub-" + codeStudio.id, 63 - suffix.length()) + suffix).toLowerCase();

        persistedState.executionId = executionId;
        // The state is saved as STARTING with owner, Code Studio and run id before any slow step,
        // so another start is refused from now on.
        persistedState.jobId = this.jobId;
        persistedState.authCtx = owner;
        persistedState.codeStudio = codeStudio;
        persistedState.runId = runId;
        persistedState.state = CodeStudioRuntimeState.STARTING;
        setPersistedState(persistedState);

        final CodeStudioTemplate template;
        // Template and both HEAD commits are read in one read transaction; on failure the state
        // goes back to STOPPED with no execution id before rethrowing, since the try below with
        // its cleanup has not been entered.
        try (Transaction t = transactionService.beginRead()) {
            template = this.codeStudioTemplatesService.getMandatoryUnsafe(codeStudio.templateId);
            this.globalHeadCommitIdAtStart = globalObjectsJGitService.getHashOf("HEAD");
            this.projectHeadCommitIdAtStart = projectsJGitService.getHashOf(codeStudio.projectKey, "HEAD");
        } catch (Exception e) {
            hasFinished = true;
            persistedState.state = CodeStudioRuntimeState.STOPPED;
            persistedState.executionId = null;
            setPersistedState(persistedState);
            throw e;
        }

        // Compute resource usage is attributed to this project, Code Studio and template for work
        // done on this thread.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forCodeStudio(owner, codeStudio.projectKey, codeStudio.id, template.id);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);

        // The API ticket and the rotating log of this run's folder are closed when the session
        // ends, whatever the outcome; the ticket secret goes both into the launch env and into the
        // agent's environment.
        try (APITicketService.ExpirableTicket ticket = apiTicketService.createExpiringTicket(owner, "Code Studio " + this.codeStudio.getFullId(), this.codeStudio);
             DKUtils.RotatingLoggingSubscription mainLog = new DKUtils.RotatingLoggingSubscription(getCodeStudioRunWorkingDir(codeStudio.projectKey, codeStudio.id, runId), "code_studio.log", 3, 2097152L)) {
            // The template's default container config is used, unless an override is allowed and
            // chosen; null means no usable config and aborts the start.
            containerConfig = new ContainerExecConfigSelector().selectForCodeStudio_autoTXN(
                    owner, codeStudio.projectKey, template.defaultContainerConf, template.allowContainerConfOverride);
            if (containerConfig == null) {
                throw new IllegalStateException("No container config to run Code Studio on");
            }
            logger.info("Will run Code Studio on " + containerConfig.name);

            // For a Kubernetes config bound to a cluster, a missing cluster only logs a warning,
            // but a found cluster that is not RUNNING aborts the start unless its type is
            // "manual".
            if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES && StringUtils.isNotBlank(containerConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId)) {
                Cluster cluster = null;
                try (Transaction t = transactionService.beginRead()) {
                    cluster = clustersDAO.getOrNull(containerConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId);
                }

                if (cluster == null) {
                    logger.warn("The cluster used by the container config isn't found");
                } else if (cluster.state != Cluster.ClusterState.RUNNING && !cluster.type.equals("manual")) {
                    throw new IllegalStateException("The cluster " + containerConfig.kubernetesRuntimeConfig.overridenFromK8SClusterId + " used by this Code Studio isn't running");
                }
            }

            // The namespace is written on the deep-copied config; the returned namespace is stored
            // in it and is what kubectl and the deployment monitor use.
            containerConfig = JSON.deepCopy(containerConfig);
            final ImageBuildConfig buildConfig = ContainerExecUtils.getImageBuildConfigForContainerExecConfig(containerConfig);
            containerConfig.kubernetesRuntimeConfig.kubernetesNamespace = KubernetesNamespacesService.getOrCreateNamespace(owner, codeStudio.projectKey, buildConfig, containerConfig.kubernetesRuntimeConfig);

            // Labels and annotations are derived from the owner and the execution id and handed to
            // the template through the launch env.
            KubernetesExecUtils.LabelsAndAnnotations laa = KubernetesExecUtils.getIdentifiersBasedOnCRUContext(owner, executionId);

            CodeStudioMeta meta = CodeStudioRegistry.getMeta(template);

            CodeStudioMeta.CodeStudioLaunchEnv launchEnv = new CodeStudioMeta.CodeStudioLaunchEnv();
            launchEnv.projectKey = codeStudio.projectKey;
            launchEnv.apiTicket = ticket.getSecret();
            launchEnv.workingDir = workingDir.getAbsolutePath();
            launchEnv.executionId = executionId;
            launchEnv.containerConfig = containerConfig;
            launchEnv.baseUrlLNT = PathUtils.makeLeadingNoTrailing(getCodeStudioNginxBaseUrl());
            // Left as a literal template with ${baseUrl} and ${exposedPort} placeholders for the
            // Code Studio meta to fill per port.
            launchEnv.baseUrlLNTPerPort = "${baseUrl}/${exposedPort}";

            launchEnv.labels = laa.getLabels();
            launchEnv.annotations = laa.annotations;
            launchEnv.launchedFrom = CodeStudioMeta.CodeStudioLaunchedFrom.CODE_STUDIO;

            // The image tag is the id of the latest recorded build of the template for the chosen
            // container config; with no such build the start fails.
            CodeStudioTemplatesService.CodeStudioTemplateImageBuilt imageBuilt = CodeStudioTemplatesService.getLatest(template, containerConfig.name);
            if (imageBuilt == null) {
                throw new IllegalArgumentException("No image build recorded for this Code Studio template");
            }
            launchEnv.templateImage = CodeStudioTemplateImagesHandler.getCodeStudioImageName(template) + ":" + imageBuilt.buildId;

            CodeStudioMeta.CodeStudioLaunchSpec launchSpec = meta.getLaunchSpec(owner, template, launchEnv);

            logger.info("Got launchSpec\n" + JSON.pretty(launchSpec));
            logger.info("Got yaml\n" + launchSpec.yaml);

            // The rendered YAML goes to code_studio.yaml in the working folder; the same path
            // serves kubectl apply and later deletion.
            File yamlFile = new File(workingDir, "code_studio.yaml");
            FileUtils.writeStringToFile(yamlFile, launchSpec.yaml, StandardCharsets.UTF_8);

            // Stored as kubectl arguments, "-f" then the path, and saved before applying, so a
            // kill from another thread can delete the deployment even during startup.
            persistedState.deploymentStartFiles = Lists.newArrayList("-f", yamlFile.getAbsolutePath());
            persistedState.containerConfig = containerConfig;

            setPersistedState(persistedState);

            // Checked only after the state has been saved; the exception then reaches the finally
            // block, which deletes by the stored files and resets the state.
            if (launchSpec.entrypoints.isEmpty()) {
                throw new IllegalStateException("The Code Studio template must define at least one entrypoint");
            }

            CodeStudioRunDefinition codeStudioDefinition = new CodeStudioRunDefinition();
            codeStudioDefinition.entrypoints = launchSpec.entrypoints;
            codeStudioDefinition.projectKey = codeStudio.projectKey;
            codeStudioDefinition.codeStudioId = codeStudio.id;
            codeStudioDefinition.baseUrl = launchEnv.baseUrlLNT;
            // Zones are deep-copied so setting their ids below does not modify the launch spec's
            // objects.
            codeStudioDefinition.syncedZones = launchSpec.syncedZones.stream().map(JSON::deepCopy).collect(Collectors.toList());
            // A readiness URL whose path is "/" or blank sets no readinessProbeUrl. tcpProbePort
            // is the URL's port only when the spec asks for TCP readiness, else 0; with no
            // readiness URL both fields keep their defaults.
            if (StringUtils.isNotBlank(launchSpec.readinessProbeUrl)) {
                KubernetesExecUtils.HttpGetActionParts probeParts = KubernetesExecUtils.getProbeParts(launchSpec.readinessProbeUrl);
                // If the URL is "/", it's equivalent of not specifying a readiness endpoint at all
                if (StringUtils.isNotBlank(probeParts.path) && !"/".equals(probeParts.path)){
                    codeStudioDefinition.readinessProbeUrl = probeParts.path;
                }
                codeStudioDefinition.tcpProbePort = launchSpec.useTcpReadiness ? probeParts.port : 0;
            }
            // Each zone gets an id such as "<zone>_" plus six random characters, so two instances
            // of the same zone differ; the agent uses these ids in bundle and conflict calls.
            for (CodeStudioMeta.SyncZoneInstance zone : codeStudioDefinition.syncedZones) {
                zone.id = zone.zone + "_" + SecretKeyGenerator.generate(6);
            }
            codeStudioDefinition.excludedFromSync = launchSpec.excludedFromSync;

            // Every exposed port must carry a container port, since nginx targets it; one missing
            // port aborts the start before anything is registered.
            if (launchSpec.exposedPorts.stream().anyMatch(ep -> ep.containerPort == null)) {
                throw new IllegalArgumentException("The field containerPort cannot be undefined, for nginx will use it");
            }
            codeStudioDefinition.ports = launchSpec.exposedPorts.stream().map(ep -> new ContainerForwardedPort(ep.port, ep.containerPort)).collect(Collectors.toList());

            // Code envs come only from "add_codeenv" blocks of block-based templates; other
            // templates register an empty list.
            List<CodeEnvModel.EnvFullRef> codeEnvs = new ArrayList<>();
            if("block_based".equals(template.type)) {
                for (CodeStudioBlock block : template.getParamsAs(BlockBasedCodeStudioTemplateParams.class).blocks) {
                    if ("add_codeenv".equals(block.type)) {
                        AddCodeEnvCodeStudioBlockMeta.AddCodeEnvCodeStudioBlockParams params = block.getParamsAs(AddCodeEnvCodeStudioBlockMeta.AddCodeEnvCodeStudioBlockParams.class);
                        CodeEnvModel.EnvFullRef envRef = new CodeEnvModel.EnvFullRef(params.envLang, params.envName, params.versionId);
                        codeEnvs.add(envRef);
                    }
                }
            }

            // Registers the run under the execution id with the JSON run definition and code envs;
            // finally removes it by the same id.
            RemoteRunsRegistry.add(
                    executionId,
                    owner,
                    codeStudio.projectKey,
                    workingDir.getAbsolutePath(),
                    workingDir.getAbsolutePath(),
                    RemoteRunsRegistry.ExecutionType.CODE_STUDIO,
                    JSON.json(codeStudioDefinition),
                    "",
                    Collections.emptyList(),
                    Collections.emptyList(),
                    codeEnvs
            );

            // The agent's environment: runs locally from the working folder, with the default
            // remote variables, communication variables, ticket and project key, and the execution
            // id as job id.
            RemoteRunEnvDef envResource = new RemoteRunEnvDef();
            envResource.runsRemotely = false;
            envResource.cwd = workingDir.getAbsolutePath();
            EnvironmentStash envStash = new EnvironmentStash();
            envStash.fillDefaultForRemote();
            envStash.fillCommunicationVars();
            envStash.apiTicket = ticket.getSecret();
            envStash.projectKey = codeStudio.projectKey;
            envStash.copyToRemoteRunEnvDef(envResource, false, false, false);
            envResource.jobId = executionId;

            // Set on the entry just registered, so add must come first.
            RemoteRunsRegistry.get(executionId).envResource = envResource;

            // From here the UI and bundle methods see this run's commands and zones; syncedZones
            // is the same list that was serialized into the run definition, with the same ids.
            this.customCommands = launchSpec.customCommands;
            this.syncedZones = codeStudioDefinition.syncedZones;
            this.exposables = launchSpec.exposedPorts.stream()
                    .map(ep -> new CodeStudioExposable(executionId, ep, launchSpec.selector))
                    .collect(Collectors.toList());

            // Each exposable builds its handler and starts waiting for its exposition before the
            // deployment is applied.
            this.exposables.stream().forEach(exposable -> {
                exposable.init(mainLog, smartLogTailBuilder);
            });

            logger.info("Start Code Studio");
            // kubectl apply with the stored "-f" arguments; output and errors go to both the UI
            // log tail and the run log, prefixed "[kub] " in the latter.
            int codeStudioStart = new DKUtils.ExecBuilder()
                    .withCwd(workingDir)
                    .withEnv(KubernetesExecUtils.getKubeCtlEnv(containerConfig))
                    .withArgs(KubernetesExecUtils.getKubeCtlApplyCommand(owner, codeStudio.projectKey, buildConfig, containerConfig, persistedState.deploymentStartFiles.toArray(new String[0])))
                    .withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder))
                    .withOutputConsumer(mainLog.getSubSubscription("[kub] "))
                    .withErrorConsumer(mainLog.getSubSubscription("[kub] "))
                    .exec();
            // A non-zero exit code aborts the start with the log tail attached.
            if (codeStudioStart != 0) {
                throw ProcessDiedException.getExceptionOnProcessDeath("Failed to start Code Studio backend", null, null, false, codeStudioStart, smartLogTailBuilder);
            }

            logger.info("Start rollout");
            String deploymentName = launchSpec.k8sHeadObjectName;

            // The monitor follows the deployment named by the launch spec's head object, registers
            // its kubectl processes on this runtime, and reports waiting reasons to the shared
            // aggregator.
            this.monitorThread = new DeploymentMonitorThread(
                    owner,
                    codeStudio.projectKey,
                    deploymentName,
                    containerConfig,
                    executionId,
                    stateLabelAggregator,
                    1,
                    workingDir,
                    mainLog,
                    mainLog,
                    smartLogTailBuilder,
                    this);

            // The state becomes RUNNING only after the rollout completes; a rollout failure skips
            // this and goes through the catch and finally blocks.
            monitorThread.doRollout();

            persistedState.state = CodeStudioRuntimeState.RUNNING;
            setPersistedState(persistedState);

            logger.info("Start waiting");
            // join blocks compute until the monitor ends, normally after kill or when the
            // deployment stops; compute then returns null and the finally block cleans up.
            monitorThread.start();

            monitorThread.join();
            logger.info("Monitor thread done");

            return null;
        } catch (Exception runtimeError) {
            logger.error("Code Studio runtime failed", runtimeError);

            // The monitor may not exist yet when startup failed earlier; the error is rethrown
            // after killing it so the future reports the failure.
            if (this.monitorThread != null) {
                this.monitorThread.kill();
            }
            throw runtimeError;
        } finally {
            // Runs on success, failure and interruption alike; deletion failures are logged but
            // the state is still reset to STOPPED.
            hasFinished = true;

            logger.info("Code Studio runtime finished");
            // No deployment files means the start failed before the YAML was saved, so there is
            // nothing to delete.
            if (persistedState.deploymentStartFiles != null) {
                try {
                    KubernetesExecUtils.delete(owner, codeStudio.projectKey, containerConfig, true, persistedState.deploymentStartFiles.toArray(new String[0]));
                } catch (IOException e) {
                    logger.error("Could not stop Kubernetes job", e);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored so the thread stays interrupted after the
                    // cleanup.
                    Thread.currentThread().interrupt();
                    logger.error("Interrupted while stopping Kubernetes job", e);
                }
            }

            if (this.exposables != null) {
                // Stops each port's exposition; this is the only place the handlers are cleaned up
                // during a normal run.
                this.exposables.stream().forEach(CodeStudioExposable::kill);
            }

            RemoteRunsRegistry.remove(executionId);

            // The execution id and deployment files are cleared, so a later kill finds nothing to
            // delete.
            persistedState.state = CodeStudioRuntimeState.STOPPED;
            persistedState.executionId = null;
            persistedState.deploymentStartFiles = null;
            setPersistedState(persistedState);
        }
    }

    @Override
    public FuturePayload getPayload() {
        // The future is labelled with the Code Studio and project, and targets the Code Studio as
        // a taggable object.
        FuturePayload fp = FuturePayload.newSimple("code_studio", "Code Studio " + codeStudio.id + " in project " + codeStudio.projectKey);
        fp.targets.add(new FuturePayload.FuturePayloadTarget(codeStudio.projectKey, codeStudio.id, codeStudio.name, ITaggingService.TaggableType.CODE_STUDIO.name()));
        return fp;
    }

    /**
     * Only a RUNNING or STARTING state is moved to STOPPING and killed; STOPPED and STOPPING
     * states are left unchanged and nothing is killed.
     */
    public void stopCodeStudio(CodeStudioPersistedState persistedState) throws IOException, InterruptedException {
        if (persistedState.state == CodeStudioRuntimeState.RUNNING || persistedState.state == CodeStudioRuntimeState.STARTING) {
            persistedState.state = CodeStudioRuntimeState.STOPPING;
            setPersistedState(persistedState);
            kill();
        } else if (persistedState.state  == CodeStudioRuntimeState.STOPPING){
            // Do nothing
        }
    }

    /**
     * Whatever stopCodeStudio did, the state is then written as STOPPED with execution id,
     * deployment files and job id cleared; the manager uses this for runtimes it finds after a
     * restart.
     */
    public void forceStopCodeStudio(CodeStudioPersistedState persistedState) throws IOException, InterruptedException {
        stopCodeStudio(persistedState);
        persistedState.state = CodeStudioRuntimeState.STOPPED;
        persistedState.executionId = null;
        persistedState.deploymentStartFiles = null;
        persistedState.jobId = null;
        setPersistedState(persistedState);
    }

    /**
     * Marks the in-memory state STOPPING, kills registered processes, deletes the deployment, then
     * stops the monitor, which lets compute return from join and run its finally block.
     */
    public void kill() {
        persistedState.state = CodeStudioRuntimeState.STOPPING;

        logger.warn("Will kill Kubernetes job");
        killRunningProcesses();

        try {
            // The deployment files are read from state.json rather than memory, so kill works on a
            // runtime that only knows the state file through loadFromPersistedState.
            CodeStudioPersistedState currentPersistedState = getPersistedState();
            if (currentPersistedState.deploymentStartFiles != null && currentPersistedState.containerConfig != null) {
                KubernetesExecUtils.delete(owner, codeStudio.projectKey, currentPersistedState.containerConfig, true, currentPersistedState.deploymentStartFiles.toArray(new String[0]));
            }
        } catch (IOException e) {
            logger.error("Could not stop Kubernetes job", e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Interrupted while stopping Kubernetes job", e);
        }

        if (this.monitorThread != null) {
            this.monitorThread.kill();
        }
    }

    public static RelFile getVersionedCodeStudioFolder(CodeStudioObject codeStudio) {
        // Path of the Code Studio's versioned folder inside the project,
        // "projects/<projectKey>/code_studios/<id>".
        return new RelFile("projects", codeStudio.projectKey, "code_studios", codeStudio.id);
    }

    public static RelFile getProjectLibFolder(CodeStudioObject codeStudio) {
        return new RelFile("projects", codeStudio.projectKey, DSSGitModel.ProjectFilesFolders.LIB.value);
    }

    public static RelFile getRecipesFolder(CodeStudioObject codeStudio) {
        return new RelFile("projects", codeStudio.projectKey, DSSGitModel.ProjectFilesFolders.RECIPES.value);
    }

    public static File getResourcesCodeStudioFolder(CodeStudioObject codeStudio) {
        // Non-versioned files sit under "lib/code_studio/<projectKey>/<libName>" in the
        // application folder.
        return ApplicationConfigurator.getFile("lib", "code_studio", codeStudio.projectKey, codeStudio.libName);
    }

    // ****
    // Communication with the code-studio agent
    // ****

    // Getting bundles

    @Override
    public void getCodeStudioBundle_NT(AuthCtx authCtx, String zoneId, String fromCommitId, HttpServletResponse resp) throws Exception {
        // The zone id must be one assigned by compute for this run; an unknown id throws. The zone
        // kind decides between git-backed and plain-folder bundles.
        CodeStudioMeta.SyncZoneInstance syncedZone = this.syncedZones.stream()
                .filter(z -> zoneId.equals(z.id))
                .findFirst()
                .orElseThrow(() -> new Exception("No zone " + zoneId));

        CodeStudioSyncZones.SyncZone zone = CodeStudioSyncZones.lookup(syncedZone.zone);

        if (zone.isVersioned()) {
            getVersionedCodeStudioBundle_NT(zone, syncedZone.pathInZone, fromCommitId, resp);
        } else {
            getResourcesCodeStudioBundle(zone, syncedZone.pathInZone, fromCommitId, resp);
        }
    }

    private void getVersionedCodeStudioBundle_NT(CodeStudioSyncZones.SyncZone zone, String pathInZone, String fromCommitId, HttpServletResponse resp) throws IOException, GitAPIException, DKUSecurityException {
        // The path inside the zone is normalized without leading or trailing slash, blank meaning
        // the zone root.
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));
        RelFile bundleFolder = zone.rootRelFile(owner, codeStudio).appendChildPath(pathInZone);
        // First: Get current version of the bundle
        try (Transaction t = transactionService.beginRead()) {
            if (t.exists(bundleFolder)) {
                DSSGitModel.ProjectFilesLog log = getLogOfLastChangeOrHead(zone, bundleFolder);
                Map<String, String> additionalEntries = Maps.newHashMap();
                // The commit id sent is that of the last change to this folder since the run
                // started, or the HEAD at start when there was none.
                additionalEntries.put(COMMITID_HIDDEN_FILE_NAME, log.logEntries.get(0).commitId);
                // When the agent already has that commit, only a 204 No Content is sent and no zip
                // is streamed.
                boolean hasChanges = !log.logEntries.get(0).commitId.equals(fromCommitId);
                if (hasChanges) {
                    prepareResponse(resp);
                    this.folderEditorService.streamFolderContent(bundleFolder, "", zone.fileFilter(), resp.getOutputStream(), t, additionalEntries);
                } else {
                    resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
                }
            } else {
                // if bundle folder doesn't exist, only reply the commitId
                prepareResponse(resp);
                try (ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream())) {
                    ZipEntry entry = new ZipEntry(COMMITID_HIDDEN_FILE_NAME);
                    zos.putNextEntry(entry);
                    IOUtils.write(getHeadCommitId(zone), zos, StandardCharsets.UTF_8);
                }
            }
        }
    }

    /**
     * Headers for a zip download; must be set before the output stream is written.
     */
    private void prepareResponse(HttpServletResponse resp) {
        resp.setStatus(HttpServletResponse.SC_OK);
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment; filename=\"code_studio_bundle.zip\"");
    }

    /**
     * Global zones use the global objects repository, the others the project's repository.
     */
    private String getHeadCommitId(CodeStudioSyncZones.SyncZone zone) throws IOException {
        if (zone.isGlobal()){
            return globalObjectsJGitService.getHashOf("HEAD");
        } else {
            return projectsJGitService.getHashOf(codeStudio.projectKey, "HEAD");
        }
    }

    /**
     * Non-versioned folders have no commit, so the version is the snapshot hash; a missing folder
     * is created first so an empty bundle can be served.
     */
    private void getResourcesCodeStudioBundle(CodeStudioSyncZones.SyncZone zone, String pathInZone, String fromCommitId, HttpServletResponse resp) throws IOException, DKUSecurityException {
        File bundleFolder = zone.rootFile(owner, codeStudio);
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));

        if (StringUtils.isNotBlank(pathInZone)) {
            bundleFolder = DKUFileUtils.getWithin(bundleFolder, pathInZone.split("/"));
        }
        if (!bundleFolder.exists()) {
            DKUFileUtils.mkdirs(bundleFolder);
        }
        String currentDssCommitId = makeSnapshotAndFakeCommitId(bundleFolder);

        // Same hash as the agent sent means no file changed, so 204 is returned instead of the
        // zip.
        if (currentDssCommitId.equals(fromCommitId)) {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
        } else {
            prepareResponse(resp);
            ZipUnzipDir.zipDirectoryToStream(bundleFolder, resp.getOutputStream());
        }
    }

    /**
     * Writes the snapshot to the change-tracking file and the hash to the commit-id file inside
     * the folder; both files are left out of the snapshot, so writing them does not change the
     * next hash.
     */
    private String makeSnapshotAndFakeCommitId(File bundleFolder) throws IOException {
        List<FSPathOrDirectory> contents = makeSnapshot(bundleFolder);

        File changeTrackingFile = new File(bundleFolder, CHANGES_HIDDEN_FILE_NAME);
        JSON.prettyToFile(contents, changeTrackingFile);

        // The id is the Base64 of the SHA-256 of the snapshot's JSON, so it changes whenever a
        // listed path, size or modification time changes.
        String commitId = Base64.encodeBase64String(DigestUtils.sha256(JSON.json(contents)));
        FileUtils.writeStringToFile(new File(bundleFolder, COMMITID_HIDDEN_FILE_NAME),
                commitId, StandardCharsets.UTF_8);

        return commitId;
    }

    private List<FSPathOrDirectory> makeSnapshot(File bundleFolder) throws IOException {
        // The listing is rerooted on the folder's real path, resolved without following a final
        // symbolic link.
        String rootLNT = PathUtils.makeLeadingNoTrailing(
                bundleFolder.toPath().toRealPath(LinkOption.NOFOLLOW_LINKS).toString());
        List<FSPathOrDirectory> contents = FSPathUtils.recursiveRerootedList(
                rootLNT, bundleFolder, Sets.newHashSet(CHANGES_HIDDEN_FILE_NAME, COMMITID_HIDDEN_FILE_NAME));
        // Sorted by path so the JSON, and therefore the hash, does not depend on the order files
        // are listed in.
        Collections.sort(contents, (a, b) -> a.path().compareTo(b.path()));

        return contents;
    }

    // Setting bundles

    private AutoDelete getUnzippedTempFolder(MultipartFile src) throws IOException {
        // The temp folder is closed on failure here; on success the caller owns it and must close
        // it, which each caller does with try-with-resources. The upload is expected to unzip into
        // a "dku_send" folder.
        AutoDelete tmpDir = DSSTempUtils.getTempFolder("code_studios", codeStudio.getFullId());
        try {
            File zipFile = new File(tmpDir, "dku_send.zip");
            src.transferTo(zipFile);
            ZipUnzipDir.extractFolder(zipFile, tmpDir);
        } catch (IOException | RuntimeException e) {
            tmpDir.close();
            throw e;
        }
        return tmpDir;
    }

    public DSSGitModel.ProjectFilesLog setCodeStudioBundle_NT(AuthCtx authCtx, MultipartFile src, String zoneId, int commandNo, String fromCommitId) throws Exception {
        // A negative command number means the upload was not asked for by a command; otherwise the
        // command is answered with empty bytes before syncing.
        if (commandNo >= 0) {
            logger.info("UI-sent command, send answer");
            answerCommand(commandNo, new byte[0]);
        }

        CodeStudioMeta.SyncZoneInstance syncedZone = this.syncedZones.stream()
                .filter(z -> zoneId.equals(z.id))
                .findFirst()
                .orElseThrow(() -> new Exception("No zone " + zoneId));

        CodeStudioSyncZones.SyncZone zone = CodeStudioSyncZones.lookup(syncedZone.zone);

        // One-way zones are only sent to the agent; uploads for them are ignored and an empty log
        // is returned.
        if (syncedZone.oneWay) {
            logger.info("Zone " + syncedZone.zone + " / " + StringUtils.defaultIfBlank(syncedZone.pathInZone, "") + " is one-way, not syncing back");
            return new DSSGitModel.ProjectFilesLog();
        }

        // The recipes zone is tested before isVersioned because it takes its own path.
        if (zone instanceof CodeStudioSyncZones.RecipesZone) {
            return setRecipesCodeStudioBundle_NT(authCtx, zone, src, fromCommitId);
        } else if (zone.isVersioned()) {
            return setVersionedCodeStudioBundle_NT(authCtx, src, zone, syncedZone.pathInZone, fromCommitId);
        } else {
            return setResourcesBundle_NT(zone, syncedZone.pathInZone, src, fromCommitId);
        }
    }

    private DSSGitModel.ProjectFilesLog setVersionedCodeStudioBundle_NT(AuthCtx authCtx, MultipartFile src, CodeStudioSyncZones.SyncZone zone, String pathInZone, String fromCommitId) throws IllegalStateException, IOException, GitAPIException, DKUSecurityException {
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));
        RelFile bundleFolder = zone.rootRelFile(owner, codeStudio).appendChildPath(pathInZone);

        try (AutoDelete tmpDir = getUnzippedTempFolder(src)) {
            logger.info("Unzipped into " + tmpDir.getAbsolutePath());
            NativeFS srcFolderFS = new NativeFS(tmpDir);

            GitModel.DiffSummary changes = null;
            // The agent's description of changes travels inside the zip and is deleted from the
            // temp folder so it is not copied into the zone.
            RelFile changesRelFile = new RelFile("dku_send", CHANGES_HIDDEN_FILE_NAME);
            if (srcFolderFS.exists(changesRelFile)) {
                changes =  JSON.parse(srcFolderFS.readStringUTF8(changesRelFile), GitModel.DiffSummary.class);
                logger.info("Found changes description : " + JSON.pretty(changes));
                srcFolderFS.deleteFile(changesRelFile);
            }

            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                // Without a description the whole previous folder is deleted and replaced by the
                // upload; with one only the listed deleted paths are removed before copying.
                if (changes == null) {
                    // No description of changes available yet, delete everything at the previous location of a code studio
                    if (t.exists(bundleFolder)) {
                        t.deleteDirectory(bundleFolder);
                    }
                } else  {
                    for (String path : changes.deleted) {
                        // A null or "." path would be the bundle folder itself, which is never
                        // deleted this way.
                        if (path == null || ".".equals(path)) {
                            logger.warn("Can't delete the bundle folder entirely, ignoring");
                            continue;
                        }

                        RelFile file = bundleFolder.appendChildPath(path);
                        if (t.exists(file)) {
                            if (t.isFile(file)) {
                                t.deleteFile(file);
                            } else {
                                t.deleteDirectory(file);
                            }
                        }
                    }
                }

                RelFileFilter zoneFilter = zone.fileFilter();
                // Copies dku_send over the folder, skipping the commit-id file and anything the
                // zone's filter rejects; the copy and the deletions are committed together under
                // the caller's identity.
                FSUtils.newRecursiveCopy().from(srcFolderFS, new RelFile("dku_send")).
                    to(t, bundleFolder).filter((fs, file) -> !file.getLeafName().equals(CodeStudioRuntime.COMMITID_HIDDEN_FILE_NAME)
                            && zoneFilter.accept(fs, file)).run();
                t.commit("Update " + zone.codeStudioName() + " bundle of " + codeStudio.getDisplayName() + " in " + codeStudio.getProjectKey());
            }
        }

        // The returned log tells the agent which commit its files now correspond to.
        return getLog(zone, fromCommitId, bundleFolder);
    }

    /**
     * With no base commit the log is the last change since the run started; otherwise the log from
     * the base to HEAD for this folder, with the same fallback when that log is empty.
     */
    private DSSGitModel.ProjectFilesLog getLog(CodeStudioSyncZones.SyncZone zone, String fromCommitId, RelFile bundleFolder) throws IOException, GitAPIException, DKUSecurityException {
        if (StringUtils.isBlank(fromCommitId)) {
            return getLogOfLastChangeOrHead(zone, bundleFolder);
        } else {
            DSSGitModel.ProjectFilesLog log;
            if (zone.isGlobal()){
                log = globalObjectsJGitService.getLogFor(zone.objectId(owner, codeStudio), bundleFolder, fromCommitId, "HEAD");
            } else {
                log = projectsJGitService.getLogFor(zone.tor(owner, codeStudio), bundleFolder, fromCommitId, "HEAD");
            }
            if (log.logEntries.isEmpty()) {
                log = getLogOfLastChangeOrHead(zone, bundleFolder);
            }
            return log;
        }
    }

    /**
     * Always returns exactly one entry: an empty log becomes a synthetic entry holding the HEAD at
     * start, and a longer one is cut down to its first entry.
     */
    private DSSGitModel.ProjectFilesLog getLogOfLastChangeOrHead(CodeStudioSyncZones.SyncZone zone, RelFile bundleFolder) throws IOException, GitAPIException, DKUSecurityException {
        DSSGitModel.ProjectFilesLog log;
        if (zone.isGlobal()) {
            logger.info("Get commit id of last change to " + zone.codeStudioName() + ", from " + this.globalHeadCommitIdAtStart);
            log = globalObjectsJGitService.getLogFor(zone.objectId(owner, codeStudio), bundleFolder, this.globalHeadCommitIdAtStart, "HEAD");
        } else {
            logger.info("Get commit id of last change to " + zone.codeStudioName() + ", from " + this.projectHeadCommitIdAtStart);
            log = projectsJGitService.getLogFor(zone.tor(owner, codeStudio), bundleFolder, this.projectHeadCommitIdAtStart, "HEAD");
        }

        if (log.logEntries.isEmpty()) {
            GitModel.DKULogEntry logEntry = new GitModel.DKULogEntry();
            logEntry.commitId = zone.isGlobal() ? this.globalHeadCommitIdAtStart : this.projectHeadCommitIdAtStart;
            log.logEntries.add(logEntry);
        } else if (log.logEntries.size() > 1) {
            log.logEntries = Lists.newArrayList(log.logEntries.get(0));
        }
        logger.info("found " + log.logEntries.get(0).commitId);

        return log;
    }

    /**
     * Only modified code recipes are saved back; added and deleted paths are logged and ignored.
     */
    private DSSGitModel.ProjectFilesLog setRecipesCodeStudioBundle_NT(AuthCtx authCtx, CodeStudioSyncZones.SyncZone zone, MultipartFile src, String fromCommitId) throws Exception {
        try (AutoDelete tmpDir = getUnzippedTempFolder(src)) {
            logger.info("Unzipped into " + tmpDir.getAbsolutePath());
            NativeFS srcFolderFS = new NativeFS(tmpDir);

            GitModel.DiffSummary changes = null;

            RelFile changesRelFile = new RelFile("dku_send", CHANGES_HIDDEN_FILE_NAME);
            if (srcFolderFS.exists(changesRelFile)) {
                changes =  JSON.parse(srcFolderFS.readStringUTF8(changesRelFile), GitModel.DiffSummary.class);
                logger.info("Found changes description : " + JSON.pretty(changes));
                srcFolderFS.deleteFile(changesRelFile);
            }

            try (RWTransaction t = transactionService.beginWriteAsLoggedInUser(authCtx)) {
                if (changes != null) {
                    for (String path : changes.deleted) {
                        logger.warn("Can't directly delete a recipe, ignoring : " + path);
                    }
                    for (String path : changes.added) {
                        logger.warn("Can't directly add a recipe, ignoring : " + path);
                    }

                    for (String path : changes.modified) {
                        if (path == null || ".".equals(path)) {
                            continue;
                        }
                        // The whole path must end in one of the lowercase code extensions, e.g.
                        // "./a.py" is saved but "./a.json" or "./a.PY" is skipped.
                        if (!path.matches(".*\\.(py|r|sql|scala|shell|hive|impala|pig)")) {
                            logger.warn("Can't edit non-code recipe, ignoring : "+ path);
                            continue;
                        }
                        // The first two characters are dropped as "./", e.g. "./compute_a.py"
                        // becomes "compute_a.py", and the name from PathUtils.FilenameInfo is the
                        // recipe looked up.
                        PathUtils.FilenameInfo recipeName = new PathUtils.FilenameInfo(path.substring("./".length()));
                        String payload = srcFolderFS.readStringUTF8("dku_send/" + path);
                        SerializedRecipe preExisting = recipesDAO.getOrNullUnsafe(codeStudio.projectKey, recipeName.name);
                        // A recipe deleted in the project while edited in the Code Studio fails
                        // the whole upload with an exception.
                        if (preExisting == null) {
                            throw new Exception(path + " : Recipe was edited on Code Studio, but deleted on DSS");
                        }
                        recipeSaveService.save(authCtx, codeStudio.projectKey, preExisting, payload);
                    }
                }

                // Recipes are saved through RecipeSaveService rather than written as files.
                t.commit("Update recipes of " + codeStudio.getProjectKey());
            }
        }

        // The log is taken over the zone root, since recipes have no per-zone path.
        return getLog(zone, fromCommitId, zone.rootRelFile(owner, codeStudio));
    }

    /**
     * The snapshot is taken before the upload, so its hash reflects any changes made on this side
     * since the agent's last sync.
     */
    private DSSGitModel.ProjectFilesLog setResourcesBundle_NT(CodeStudioSyncZones.SyncZone zone, String pathInZone, MultipartFile src, String commitId) throws IllegalStateException, IOException, DKUSecurityException {
        File bundleFolder = zone.rootFile(owner, codeStudio);
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));

        if (StringUtils.isNotBlank(pathInZone)) {
            bundleFolder = DKUFileUtils.getWithin(bundleFolder, pathInZone.split("/"));
        }

        String currentDssCommitId = makeSnapshotAndFakeCommitId(bundleFolder);

        try (AutoDelete tmpDir = getUnzippedTempFolder(src))  {
            logger.info("Unzipped into " + tmpDir.getAbsolutePath());
            NativeFS srcFolderFS = new NativeFS(tmpDir);

            GitModel.DiffSummary changes = null;

            RelFile changesRelFile = new RelFile("dku_send", CHANGES_HIDDEN_FILE_NAME);
            if (srcFolderFS.exists(changesRelFile)) {
                changes =  JSON.parse(srcFolderFS.readStringUTF8(changesRelFile), GitModel.DiffSummary.class);
                logger.info("Found changes description : " + JSON.pretty(changes));
                srcFolderFS.deleteFile(changesRelFile);
            }

            if (changes == null) {
                File unzippedLibFolder = new File(tmpDir, "dku_send");
                // Without a description, folders are swapped by rename: e.g. "/x/lib" moves to
                // "/x/__lib.bak", dku_send moves into "/x/lib", then the backup is deleted. If the
                // second rename fails the backup is renamed back and an IOException is thrown.
                File stashedLibCodeStudioFolder = new File(bundleFolder.getParent(), "__" + bundleFolder.getName() + ".bak");

                // A backup left over from an earlier attempt would block the rename, so it is
                // deleted first.
                if (stashedLibCodeStudioFolder.exists()) {
                    logger.warn("Cleanup target location for stashed folder");
                    DKUFileUtils.forceDelete(stashedLibCodeStudioFolder);
                }
                if (bundleFolder.renameTo(stashedLibCodeStudioFolder)) {
                    if (unzippedLibFolder.renameTo(bundleFolder)) {
                        // success
                        DKUFileUtils.forceDelete(stashedLibCodeStudioFolder);
                    } else {
                        logger.error("Failed to update Code Studio non-versionned files, putting stashed version back");
                        if (!stashedLibCodeStudioFolder.renameTo(bundleFolder)) {
                            logger.error("Unable to put reinstate libs backup");
                        }
                        throw new IOException("Failed to update Code Studio non-versioned files");
                    }
                } else {
                    logger.error("Failed to stash Code Studio libs away, not updating");
                    throw new IOException("Failed to stash Code Studio libs away, not updating");
                }

            } else {
                // With a description, listed deleted paths are removed from the folder and the
                // upload is copied over it, except the commit-id file.
                NativeFS t = new NativeFS(bundleFolder);

                RelFile libCodeStudioFolderPath = new RelFile();
                for (String path : changes.deleted) {
                    if (path == null || ".".equals(path)) {
                        logger.warn("Can't delete the lib folder entirely, ignoring");
                        continue;
                    }

                    RelFile file = libCodeStudioFolderPath.appendChildPath(path);
                    if (t.exists(file)) {
                        if (t.isFile(file)) {
                            t.deleteFile(file);
                        } else {
                            t.deleteDirectory(file);
                        }
                    }
                }

                FSUtils.newRecursiveCopy().from(srcFolderFS, new RelFile("dku_send")).
                    to(t, libCodeStudioFolderPath).
                    filter((fs, file) -> !file.getLeafName().equals(CodeStudioRuntime.COMMITID_HIDDEN_FILE_NAME))
                    .run();
            }
        }

        // The log holds the new hash first; the pre-upload hash follows only when it differs from
        // the id the agent sent. E.g. agent sent A, folder was at B, new state C: log [C, B]; if
        // the folder was still at A: log [C].
        String newCommitId = makeSnapshotAndFakeCommitId(bundleFolder);
        DSSGitModel.ProjectFilesLog fakeLog = new DSSGitModel.ProjectFilesLog();
        fakeLog.logEntries = Lists.newArrayList();

        fakeLog.logEntries.add(GitModel.DKULogEntry.fakeCommit(newCommitId));
        if (!StringUtils.equals(commitId, currentDssCommitId)) {
            // Fake commit ids are content hashes, not real commits
            // => only add to the log if it has changed
            fakeLog.logEntries.add(GitModel.DKULogEntry.fakeCommit(currentDssCommitId));
        }
        return fakeLog;
    }

    // Conflicts check
    public GitModel.MultiCommitDiffSummary checkConflicts(String zoneId, String commitId, GitModel.DiffSummary changes) throws Exception {
        // Checks whether paths the agent changed were also changed on this side since the agent's
        // base; one-way zones never conflict.
        CodeStudioMeta.SyncZoneInstance syncedZone = this.syncedZones.stream()
                .filter(z -> zoneId.equals(z.id))
                .findFirst()
                .orElseThrow(() -> new Exception("No zone " + zoneId));

        CodeStudioSyncZones.SyncZone zone = CodeStudioSyncZones.lookup(syncedZone.zone);

        if (syncedZone.oneWay) {
            logger.info("Zone " + syncedZone.zone + " / " + StringUtils.defaultIfBlank(syncedZone.pathInZone, "") + " is one-way, not checking conflicts");
            return new GitModel.MultiCommitDiffSummary();
        }

        if (zone.isVersioned()) {
            return checkVersionedConflicts(zone, syncedZone.pathInZone, commitId, changes);
        } else {
            return checkNonVersionedConflicts(zone, syncedZone.pathInZone, changes);
        }
    }

    /**
     * Local changes are the git diff of the folder from the agent's commit to HEAD; paths are
     * rerooted to "." so they compare with the agent's.
     */
    private GitModel.MultiCommitDiffSummary checkVersionedConflicts(CodeStudioSyncZones.SyncZone zone, String pathInZone, String commitId, GitModel.DiffSummary changes) throws IOException, GitAPIException, DKUSecurityException {
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));
        RelFile bundleFolder = zone.rootRelFile(owner, codeStudio).appendChildPath(pathInZone);

        DSSGitModel.ProjectFilesDiff objectDiff;
        if (zone.isGlobal()) {
            objectDiff = globalObjectsJGitService.getDiffFor(zone.objectId(owner, codeStudio), bundleFolder, commitId, "HEAD");
        } else {
            objectDiff = projectsJGitService.getDiffFor(zone.tor(owner, codeStudio), bundleFolder, commitId, "HEAD");
        }
        GitModel.MultiCommitDiffSummary diff = objectDiff.summarize();

        // Complete diff with info from commit logs
        if (diff.commitFrom != null && diff.commitTo != null && !StringUtils.equals(diff.commitFrom.commitId, diff.commitTo.commitId)) {
            DSSGitModel.ProjectFilesLog log;
            if (zone.isGlobal()) {
                log = globalObjectsJGitService.getLogFor(zone.objectId(owner, codeStudio), bundleFolder, diff.commitFrom.commitId, diff.commitTo.commitId);
            } else {
                log = projectsJGitService.getLogFor(zone.tor(owner, codeStudio), bundleFolder, diff.commitFrom.commitId, diff.commitTo.commitId);
            }
            for (GitModel.DKULogEntry e : log.logEntries) {
                diff.authors.add(e.author);
            }
        }

        // E.g. with root "projects/P1/lib", a path "projects/P1/lib/a.py" becomes "./a.py"; paths
        // outside the root are kept as they are.
        diff.added = reRoot(diff.added, objectDiff.root, ".");
        diff.deleted = reRoot(diff.deleted, objectDiff.root, ".");
        diff.modified = reRoot(diff.modified, objectDiff.root, ".");

        logger.info("Got diff in local version " + JSON.pretty(diff));

        // Conflicts are paths changed on both sides, each reported under the kind of change the
        // agent made; e.g. local {"./a.py", "./b.py"} and agent modified {"./a.py"} give modified
        // {"./a.py"}.
        Sets.SetView<String> localChanges = Sets.union(Sets.union(diff.added, diff.deleted), diff.modified);
        Sets.SetView<String> remoteChanges = Sets.union(Sets.union(changes.added, changes.deleted), changes.modified);

        GitModel.MultiCommitDiffSummary ret = new GitModel.MultiCommitDiffSummary();
        ret.commitFrom = diff.commitFrom;
        ret.commitTo = diff.commitTo;

        // The commit range is always returned, but the change sets and authors are filled only
        // when at least one path conflicts.
        if (!Sets.intersection(localChanges, remoteChanges).isEmpty()) {
            ret.added = Sets.intersection(localChanges, changes.added);
            ret.modified = Sets.intersection(localChanges, changes.modified);
            ret.deleted = Sets.intersection(localChanges, changes.deleted);
            ret.authors = diff.authors;
        }

        return ret;
    }

    /**
     * Local changes are the difference between the snapshot saved at the last sync and the folder
     * now.
     */
    private GitModel.MultiCommitDiffSummary checkNonVersionedConflicts(CodeStudioSyncZones.SyncZone zone, String pathInZone, GitModel.DiffSummary changes) throws IOException, DKUSecurityException {
        File bundleFolder = zone.rootFile(owner, codeStudio);
        pathInZone = PathUtils.makeNotLeadingNoTrailing(StringUtils.defaultIfBlank(pathInZone, ""));

        if (StringUtils.isNotBlank(pathInZone)) {
            bundleFolder = DKUFileUtils.getWithin(bundleFolder, pathInZone.split("/"));
        }

        GitModel.MultiCommitDiffSummary ret = new GitModel.MultiCommitDiffSummary();

        List<FSPathOrDirectory> snapshot = makeSnapshot(bundleFolder);
        File changeTrackingFile = new File(bundleFolder, CHANGES_HIDDEN_FILE_NAME);
        // Without a saved snapshot no local change can be known, so an empty summary is returned.
        if (changeTrackingFile.exists()) {
            List<FSPathOrDirectory> prevSnapshot = JSON.parseFile(changeTrackingFile, new TypeToken<List<FSPathOrDirectory>>(){});
            GitModel.MultiCommitDiffSummary diff = diffSnapshot(prevSnapshot, snapshot);

            // Snapshot paths start with "/", e.g. "/lib/x.py" becomes "./lib/x.py" to match the
            // agent's paths.
            diff.added = reRoot(diff.added, "/", "./");
            diff.deleted = reRoot(diff.deleted, "/", "./");
            diff.modified = reRoot(diff.modified, "/", "./");
            logger.info("Got diff in local version " + JSON.pretty(diff));

            Sets.SetView<String> localChanges = Sets.union(Sets.union(diff.added, diff.deleted), diff.modified);
            Sets.SetView<String> remoteChanges = Sets.union(Sets.union(changes.added, changes.deleted), changes.modified);

            // Both ends of the range are the same hashes makeSnapshotAndFakeCommitId computes, so
            // they match the ids the agent has seen.
            ret.commitFrom = GitModel.DKULogEntry.fakeCommit(Base64.encodeBase64String(DigestUtils.sha256(JSON.json(prevSnapshot))));
            ret.commitTo = GitModel.DKULogEntry.fakeCommit(Base64.encodeBase64String(DigestUtils.sha256(JSON.json(snapshot))));

            if (!Sets.intersection(localChanges, remoteChanges).isEmpty()) {
                ret.added = Sets.intersection(localChanges, changes.added);
                ret.modified = Sets.intersection(localChanges, changes.modified);
                ret.deleted = Sets.intersection(localChanges, changes.deleted);
                ret.authors = diff.authors;
            }
        } else {
            logger.warn("Missing snapshot of resources Code Studio folder => assuming no changes occurred");
        }

        return ret;
    }

    /**
     * Added and deleted are key-set differences; Collectors.toMap throws IllegalStateException if
     * a snapshot lists one path twice.
     */
    private GitModel.MultiCommitDiffSummary diffSnapshot(List<FSPathOrDirectory> from, List<FSPathOrDirectory> to) {
        GitModel.MultiCommitDiffSummary ret = new GitModel.MultiCommitDiffSummary();
        Map<String, FSPathOrDirectory> fromPaths = from.stream().collect(Collectors.toMap(FSPath::path, p -> p));
        Map<String, FSPathOrDirectory> toPaths = to.stream().collect(Collectors.toMap(FSPath::path, p -> p));

        ret.added = Sets.difference(toPaths.keySet(), fromPaths.keySet());
        ret.deleted = Sets.difference(fromPaths.keySet(), toPaths.keySet());
        // A path present on both sides counts as modified when its modification time or its size
        // differs.
        ret.modified = toPaths.keySet().stream()
                .filter(fromPaths::containsKey)
                .filter(p -> toPaths.get(p).getLastModified() != fromPaths.get(p).getLastModified() || toPaths.get(p).getSize() != fromPaths.get(p).getSize())
                .collect(Collectors.toSet());

        return ret;
    }

    /**
     * Replaces the prefix only on paths that start with oldRoot, e.g. "/", "./" turns "/a" into
     * "./a"; the result is a new set.
     */
    private Set<String> reRoot(Set<String> paths, String oldRoot, String newRoot) {
        Set<String> ret = Sets.newHashSet();
        for (String path : paths) {
            if (path.startsWith(oldRoot)) {
                ret.add(newRoot + path.substring(oldRoot.length()));
            } else {
                ret.add(path);
            }
        }
        return ret;
    }

    private static Logger logger = Logger.getLogger("dip.codestudio.runtime");
}
