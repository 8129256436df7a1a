/*
 * Runs one backend run of a web app. It recreates the run folder, resolves the container config
 * and the exposition, records the start state, then starts a subclass-built kernel alongside an
 * exposition thread. When the kernel ends, the outcome becomes one of two exceptions, telling a
 * died-at-runtime run apart from a failed start. The fields kernel, expositionThread and stopped
 * are volatile and are read by stop, getLogTail and getPid while run blocks. stopDanglingRun
 * instead rebuilds a cleanup target from a previous run's exposable.json and runs only the
 * exposition cleanup.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.common.server.APIError;
import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dataflow.kernel.master.postactions.PostWebAppRunActionsHandler;
import com.daltetra.dip.exposition.Exposables;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionHandler;
import com.daltetra.dip.exposition.ExpositionMeta;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.impersonation.FilesystemACLHandler;
import com.daltetra.dip.security.impersonation.FilesystemACLUtils;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.security.tickets.ContextAwareTicketPayload;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.git.jgit.GlobalObjectsJGitService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NotImplementedException;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dip.variables.VariablesService;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppLaunchInfo;
import com.daltetra.dip.webapps.WebAppSecurityInfo;
import com.daltetra.dip.webapps.WebAppsService;
import com.daltetra.dip.webapps.backend.exposition.WebAppExpositionHandlerThread;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The runner is itself the ticket payload: it is passed to createTicket, and openTicketContext
 * lets ticket users see this runner's run as the current one.
 */
public abstract class AbstractWebAppBackendRunner implements WebAppBackendRunner, ContextAwareTicketPayload {


    @Autowired
    private APITicketService apiTicketService;

    @Autowired
    private WebAppsService webAppsService;

    @Autowired
    private VariablesService variablesService;

    @Autowired
    private WebAppRunContext webAppRunContext;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private ProjectsJGitService projectsJGitService;

    @Autowired
    private GlobalObjectsJGitService globalObjectsJGitService;

    @Autowired
    private PostWebAppRunActionsHandler postWebAppRunActionsHandler;

    protected final AuthCtx authCtx;
    protected final WebApp webApp;
    protected final JsonObject userVariables;
    protected final WebAppBackend backend;
    protected final WebAppBackendInstance webAppBackendInstance;
    /**
     * Assigned in runInternal once createKernel returns and null before that, which is why
     * getLogTail, getPid, stop and gatherFilesForDiagnostic check it for null.
     */
    protected volatile WebAppBackendKernel kernel;
    protected volatile WebAppExpositionHandlerThread expositionThread;
    /**
     * Set at the start of run; gatherFilesForDiagnostic compares its runId to decide whether this
     * runner owns the requested run.
     */
    private WebAppRun webAppRun;

    /**
     * Set by stop before killing anything, so that when kernel.run returns, runInternal can report
     * a stop rather than an unexplained end.
     */
    private volatile boolean stopped = false;

    /**
     * Written as state.json at run start, including the project and global HEAD commit hashes read
     * inside one read transaction.
     */
    public class WebAppPersistedState {
        public WebApp webApp;
        public ContainerExecRuntimeConfig containerConfig;
        public Exposition exposition;
        public String globalHeadCommitIdAtStart;
        public String projectHeadCommitIdAtStart;
    }

    public AbstractWebAppBackendRunner(WebApp webApp, WebAppBackend backend, JsonObject userVariables, AuthCtx user, WebAppBackendInstance webAppBackendInstance) {
        this.backend = backend;
        this.webApp = webApp;
        this.userVariables = userVariables;
        this.authCtx = user;
        this.webAppBackendInstance = webAppBackendInstance;
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Any folder left by an earlier run with the same id is given full ACLs for the user and then
     * force-deleted before being recreated empty. This means each run starts from an empty working
     * directory.
     */
    @Override
    public void run(String runId) throws Exception {
        webAppRunContext.startLogAppender();
        webAppRun = new WebAppRun(webApp, runId);
        File workingDir = WebAppRunContext.webAppRunFolder(webAppRun);
        if(workingDir.exists()) {
            FilesystemACLUtils.grantFSFullACLs(authCtx, webApp.projectKey, new File[]{workingDir});
            DKUFileUtils.forceDelete(workingDir);
        }
        DKUFileUtils.mkdirs(workingDir);
        
        // While this scope is open, webAppRunContext returns this run, which runInternal relies on
        // when it resolves the working directory.
        try(AutoCloseable activeRun = webAppRunContext.useWebAppRun(webAppRun)) {
            runInternal(webAppRun);
        } finally {
            
            // runInternal never returns normally, since every path in it ends in a throw, so this
            // finally block is the single place where logs are closed and the post-run actions
            // fire.
            webAppRun.closeLogs();
            
            postWebAppRunActionsHandler.onEndOfRun(webAppRun.webApp.projectKey, webAppRun.webApp.id, webAppRun.runId);            
        }
    }

    /**
     * Swaps the context's current run for this runner's run and restores the previous one on
     * close, so nested ticket contexts unwind in order.
     */
    private class WebAppRunTicketUsage implements AutoCloseable {
        private final WebAppRun previousWebAppRun;

        WebAppRunTicketUsage() {
            previousWebAppRun = webAppRunContext.getWebAppRun();
            webAppRunContext.setWebappRun(webAppRun);
        }

        @Override
        public void close() {
            webAppRunContext.setWebappRun(previousWebAppRun);
        }
    }

    /**
     * The caller owns the returned handle and must close it, or the context keeps pointing at this
     * run.
     */
    public AutoCloseable openTicketContext() {
        return new WebAppRunTicketUsage();
    }

    private void runInternal(WebAppRun webAppRun) throws Exception {
        logger.info("Running web app backend");
        WebAppLaunchInfo launchInfo = WebAppLaunchInfo.create(authCtx, webApp, webAppBackendInstance.instanceId);
        WebAppSecurityInfo securityInfo = WebAppSecurityInfo.create(webApp);
        
        WebAppBackendInfra infra = webApp.params.infra;
        ContainerExecSelection containerSelection = infra.containerSelection;
        ContainerExecRuntimeConfig containerConfig;
        // A null config means no container is used; getSecurityInfoForBackend and cleanupExposable
        // both treat null as the local-process case.
        containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtx, webApp.getProjectKey(), containerSelection);
        Exposition exposition = infra.getEffectiveExposition(authCtx, webApp.getProjectKey(), containerConfig);

        File workingDir = WebAppRunContext.webAppRunFolder(webAppRunContext.getWebAppRun());
        WebAppPersistedState persistedState = new WebAppPersistedState();
        persistedState.webApp = webApp;
        persistedState.containerConfig = containerConfig;
        persistedState.exposition = exposition;
        try (Transaction t = transactionService.retrieveOrBeginRead()) {
            persistedState.projectHeadCommitIdAtStart = projectsJGitService.getHashOf(webApp.projectKey, "HEAD");
            persistedState.globalHeadCommitIdAtStart = globalObjectsJGitService.getHashOf("HEAD");
        }
        // Written before expandParametersInPlace below, which mutates the same exposition object,
        // so state.json holds the exposition parameters unexpanded.
        JSON.prettyToFile(persistedState, new File(workingDir, "state.json"));

        // True only with security info present and at least one of backendCheckAccess or
        // hideAccessToken set; for example, hideAccessToken alone is enough.
        boolean backendForcesAuthentication = securityInfo != null && (securityInfo.backendCheckAccess || securityInfo.hideAccessToken);
        backend.setSecurityInfo(getSecurityInfoForBackend(securityInfo, containerConfig), backendForcesAuthentication);

        // The folder is first made private to the studio, then full ACLs are granted to the run's
        // user on that same folder.
        new FilesystemACLHandler().ensureStudioPrivate(workingDir);
        FilesystemACLUtils.grantFSFullACLs(authCtx, webApp.projectKey, new File[]{workingDir});

        VariablesContext variablesContext = this.variablesService.getForProject(webApp.projectKey);
        ExpositionMeta expositionMeta = ExpositionRegistry.getMeta(exposition);
        expositionMeta.expandParametersInPlace(variablesContext, exposition);
        ExpositionHandler expositionHandler = expositionMeta.buildHandler(authCtx, webApp.projectKey, containerConfig, exposition, backend);

        // The ticket is expired in the outer finally, after the exposition cleanup, so the cleanup
        // can still use it.
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "Standard webapp backend: " + webApp.getFullId(), this);
        
        ticket.localFolderAwareWorkload = new APITicketService.LocalFolderAwareWorkload(APITicketService.LocalFolderAwareWorkloadType.WEBAPP,
                webApp.projectKey, webApp.id);

        // Each of the three logs rotates over 3 files of 2097152 bytes (2 MiB). They close after
        // the kernel is killed but before the exposition cleanup.
        try (DKUtils.RotatingAttachableLoggingSubscription backendLog = new DKUtils.RotatingAttachableLoggingSubscription(workingDir, "backend.log", 3, 2097152L);
                DKUtils.RotatingAttachableLoggingSubscription setupLog = new DKUtils.RotatingAttachableLoggingSubscription(workingDir, "setup.log", 3, 2097152L);
                DKUtils.RotatingAttachableLoggingSubscription expositionLog = new DKUtils.RotatingAttachableLoggingSubscription(workingDir, "exposition.log", 3, 2097152L);
        ) {

            // Shared by the kernel and the exposition thread, so both feed one log tail.
            DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();
            
            kernel = createKernel(launchInfo, securityInfo, containerConfig, ticket, workingDir, backendLog, setupLog, smartLogTailBuilder);

            try {
                
                // A stale error.json is removed so that the check after kernel.run only sees an
                // error written during this run.
                if (new File(workingDir, "error.json").isFile())
                    DKUFileUtils.forceDelete(new File(workingDir, "error.json"));

                // The kernel prepares its main process knowing the endpoint the exposition handler
                // expects for this kernel's prototype.
                WebAppBackendKernel.MainKernelProcess mainKernelProcess = kernel.prepareRun(this.webAppBackendInstance, expositionHandler.getExpectedExposedEndpoint(kernel.getPrototype()));

                if( !(mainKernelProcess instanceof Exposables.Exposable)) {
                    throw new Exception("Invalid setup, main process is not exposable: " + mainKernelProcess.getClass().getCanonicalName());
                }
                expositionHandler.init((Exposables.Exposable)mainKernelProcess, webAppBackendInstance);
                
                // exposable.json is rewritten on every run; cleanupExposable later reads it to
                // rebuild a cleanup target for a dangling run.
                if (new File(workingDir, "exposable.json").isFile())
                    DKUFileUtils.forceDelete(new File(workingDir, "exposable.json"));
                
                JSON.prettyToFile(mainKernelProcess.getExposableInfo(), new File(workingDir, "exposable.json"));

                // Started before kernel.run because kernel.run blocks; hasStarted on this thread
                // later decides which exception is thrown.
                expositionThread = new WebAppExpositionHandlerThread(webApp, backend, webAppBackendInstance, expositionHandler, expositionLog, smartLogTailBuilder);
                expositionThread.start();
                
                
                kernel.run(mainKernelProcess);
                
                
                /* Normally this piece of code is not reached, except in non
                 * nominal cases when the webapp is terminated in a weird way,
                 * e.g. the subprocess has died before the exposition received the port
                 */
                logger.info("Backend terminated without kernel.run throwing an exception, trying to find more details");

                /* Is there an error.json file ? */
                if(new File(workingDir, "error.json").isFile()){
                        // An error.json written by the backend is turned into an APIErrorException
                        // carrying the parsed error.
                        logger.warn("Found error file");
                        APIError apiError = JSON.parseFile(new File(workingDir, "error.json"), APIError.class);
                        throw new APIError.APIErrorException(apiError);
                }

                // Is there a WebAppProcessRunException defined, if so rethrow it
                if(kernel.getWebAppProcessRunException() != null){
                    // Explanations are tried in a fixed order: error file, then recorded process
                    // exception, then a stop request, and finally an unexplained end.
                    throw kernel.getWebAppProcessRunException();
                }
                
                /* Was the webapp stopped ? */
                if (this.stopped) {
                    throw new IOException("Backend terminated for webapp stop");
                }
                
                /* Nothing explains what happened :*/
                throw new IOException("Backend terminated without kernel.run throwing an exception, unexpected");                
            } catch (Exception e) {
                // Also catches the exceptions thrown just above, so every ending, including a
                // stop, is reclassified here.
                logger.error("Exception while running the kernel", e);

                if (this.expositionThread != null && this.expositionThread.hasStarted()) {
                    // the webapp died during runtime.
                    logger.info("The exposition had received the port, so the kernel died during normal runtime. Will be restarted by the loop");
                    // The exposition had started, so this counts as a runtime death, the case the
                    // restart loop handles by restarting.
                    throw new AutoRestartingProcessRunner.BackendDiedException("Backend died while running", e, kernel.getLogTail());
                }

                logger.warn("The exposition had not received the port, so the kernel died during start. Will not be restarted by the loop");
                // The exposition never started, so this counts as a failed start, which the loop
                // does not restart.
                throw new AutoRestartingProcessRunner.BackendStartFailedException("Backend died before startup complete", e, kernel.getLogTail());
                
            } finally {
                // The kernel is killed on every path, before the log subscriptions close.
                kernel.kill();
            }
        } finally {
            // Cleanup runs before the ticket is expired
            expositionHandler.cleanup();

            apiTicketService.expireTicket(ticket);
        }
    }

    /**
     * Without a container the info passes through unchanged. For Docker or Kubernetes a fresh info
     * copies only vanityURL, redirectMode and studioUrl, so backendCheckAccess and hideAccessToken
     * come out at their defaults. A null securityInfo in that case yields an empty info, and any
     * other container type throws.
     */
    protected WebAppSecurityInfo getSecurityInfoForBackend(WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig) {
        if (containerConfig == null) {
            return securityInfo;
        }
        if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER || containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            WebAppSecurityInfo ret = new WebAppSecurityInfo();
            if (securityInfo != null) {
                ret.vanityURL = securityInfo.vanityURL;
                ret.redirectMode = securityInfo.redirectMode;
                ret.studioUrl = securityInfo.studioUrl;
            }
            return ret;
        } else {
            throw new NotImplementedException("Container of type " + containerConfig.type + " is not handled");
        }
    }

    /**
     * Builds the kernel for one run; the runner calls prepareRun, run and kill on it in that
     * order, and kill is also called from stop.
     */
    protected abstract WebAppBackendKernel createKernel(WebAppLaunchInfo launchInfo, WebAppSecurityInfo securityInfo, ContainerExecRuntimeConfig containerConfig, APITicketService.Ticket ticket, File workingDir, DKUtils.LineSubscriptionAttacher backendLog, DKUtils.LineSubscriptionAttacher setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder);

    /**
     * A missing, unreadable or unparsable exposable.json yields an empty object, so cleanup still
     * proceeds with no previous info. The local-process branch does not receive that info at all.
     */
    protected Exposables.Exposable cleanupExposable(WebAppLaunchInfo launchInfo, ContainerExecRuntimeConfig containerConfig, File workingDir, DKUtils.RotatingAttachableLoggingSubscription setupLog, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        
        File exposableInfoFile = new File(workingDir, "exposable.json");
        JsonObject exposableInfo;
        if (exposableInfoFile.exists() && exposableInfoFile.canRead()) {
            try {
                exposableInfo = JSON.parseFile(exposableInfoFile, JsonObject.class);
            } catch (IOException e) {
                logger.warn("Unable to re-read exposition info", e);
                exposableInfo = new JsonObject();
            }
        } else {
            exposableInfo = new JsonObject();
        }
        // The container config tells which kind of Exposable is able to handle the cleanup :
        if (containerConfig == null) {
            return AbstractWebAppLocalProcessKernel.cleanupKernel(webApp, launchInfo, workingDir, setupLog, smartLogTailBuilder);
        }
        if (containerConfig.type == ContainerExecRuntimeConfig.Container.DOCKER) {
            return AbstractWebAppDockerKernel.cleanupKernel(webApp, launchInfo, containerConfig, workingDir, setupLog, smartLogTailBuilder, exposableInfo);
        }
        if (containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
            return AbstractWebAppKubernetesKernel.cleanupKernel(authCtx, webApp, containerConfig, launchInfo, workingDir, setupLog, smartLogTailBuilder, exposableInfo);
        }
        // Any other container type gives null, which stopDanglingRun turns into an exception.
        return null;
    }

    public static File getWebAppRunDir(String projectKey, String webAppId, String runId) {
        return WebAppRunContext.webAppRunFolder(projectKey, webAppId, runId);
    }

    public static File getWebAppBaseRunDir(String projectKey, String webAppId) {
        return WebAppRunContext.webAppFolder(projectKey, webAppId);
    }

    public static File getLatestWebAppRunDir(String projectKey, String webAppId) {
        File webAppBaseRunDir = getWebAppBaseRunDir(projectKey, webAppId);
        // Picks the newest entry with the "run_" prefix under the web app's base run folder.
        return DKUFileUtils.newestFile(webAppBaseRunDir, "run_");
    }

    /**
     * Null until the kernel is created, for example when stop or diagnostics come in during setup.
     */
    @Override
    public SmartLogTail getLogTail() {
        if (this.kernel != null) {
            return this.kernel.getLogTail();
        }

        return null;
    }

    @Override
    public Integer getPid() {
        if (this.kernel != null) {
            return this.kernel.getPid();
        }

        return null;
    }

    /**
     * Can run while run is blocked in kernel.run; killing the kernel makes kernel.run return, and
     * the stopped flag set first makes runInternal report a stop.
     */
    @Override
    public void stop() {
        this.stopped = true;
        
        if (this.expositionThread != null) {
            this.expositionThread.kill();
        } else {
            logger.warn("Stop requested on null exposition thread for webapp %s".formatted(webApp.getId()));
        }
        if (this.kernel != null) {
            this.kernel.kill();
        } else {
            logger.warn("Stop requested on null kernel for webapp %s".formatted(webApp.getId()));
        }

        
        // A virtual web app is also deleted here, so stop is not only a process shutdown for it.
        if (this.webApp.isVirtual) {
            // A virtual webapp is deleted once stopped
            this.webAppsService.cleanupStoppedVirtualWebapp(this.webApp.getProjectKey(), this.webApp.getId());
        }
    }

    /**
     * Unlike run, this keeps the existing run folder so that exposable.json from that run can be
     * read. It also does not change the current run in webAppRunContext.
     */
    @Override
    public void stopDanglingRun(String runId) throws Exception {
        logger.info("Stop backend from previous runs if not already stopped");
        WebAppLaunchInfo launchInfo = WebAppLaunchInfo.create(authCtx, webApp, webAppBackendInstance.instanceId);

        WebAppBackendInfra infra = webApp.params.infra;
        ContainerExecSelection containerSelection = infra.containerSelection;
        ContainerExecRuntimeConfig containerConfig;
        containerConfig = new ContainerExecConfigSelector().select_autoTXN(authCtx, webApp.getProjectKey(), containerSelection);
        Exposition exposition = infra.getEffectiveExposition(authCtx, webApp.getProjectKey(), containerConfig);

        File workingDir = WebAppRunContext.webAppRunFolder(new WebAppRun(webApp, runId));
        DKUFileUtils.mkdirs(workingDir);

        VariablesContext variablesContext = this.variablesService.getForProject(webApp.projectKey);
        ExpositionMeta expositionMeta = ExpositionRegistry.getMeta(exposition);
        expositionMeta.expandParametersInPlace(variablesContext, exposition);
        // A separate handler is built because this method is not bound to any exposition handler
        // from a live run; it is initialised on the rebuilt target and then cleaned up.
        ExpositionHandler expositionHandlerForCleanup = expositionMeta.buildHandler(authCtx, webApp.projectKey, containerConfig, exposition, backend);

        try (DKUtils.RotatingAttachableLoggingSubscription setupLog = new DKUtils.RotatingAttachableLoggingSubscription(workingDir, "setup.log", 3, 2097152L);) {
            DKUtils.SmartLogTailBuilder smartLogTailBuilder = new DKUtils.SmartLogTailBuilder();

            Exposables.Exposable cleanupedExposable = cleanupExposable(launchInfo, containerConfig, workingDir, setupLog, smartLogTailBuilder);
            // Null here comes from cleanupExposable when the container type has no matching
            // branch.
            if (cleanupedExposable == null) {
                throw new Exception("Could not reconstruct object for webapp backend to cleanup");
            }

            expositionHandlerForCleanup.init(cleanupedExposable, webAppBackendInstance);
            expositionHandlerForCleanup.cleanup();
        }
    }

    @Override
    public WebApp getWebApp() {
        return webApp;
    }

    @Override
    public void gatherFilesForDiagnostic(File runDir, String runId) {
        // If run was never called on this runner or the runIds differ, nothing is gathered, since
        // the kernel belongs to another run.
        if (webAppRun == null || !StringUtils.equals(runId, webAppRun.runId)) {
            logger.warn("Current runner has a different runId, don't attempt to grab additional files");
            return;
        }
        if (kernel != null) {
            kernel.gatherFilesForDiagnostic(runDir);
        }
    }

    /**
     * The logger is static and shared by every runner instance.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.webapps.abstract");
}
