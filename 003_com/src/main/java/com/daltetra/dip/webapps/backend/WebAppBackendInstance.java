/*
 * Runs one webapp backend as a future thread. compute() builds a runner from the webapp type's
 * registry meta, runs it, and rebuilds and reruns it each time it dies, until stopNoWait or a
 * future abort stops the loop. A start failure or unexpected error ends the loop and is kept so
 * that checkStartFailure can rethrow it to a waiting thread. Other threads read the current runner
 * field for pid, log tail and liveliness path, always through a local copy because the loop thread
 * nulls it after each run. The hash built at construction identifies which users may share this
 * backend.
 */
package com.daltetra.dip.webapps.backend;

import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecRuntimeConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exposition.ExposedEndpointConsumer;
import com.daltetra.dip.exposition.Exposition;
import com.daltetra.dip.exposition.ExpositionRegistry;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureProgressStateSnapshot;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureServiceBase;
import com.daltetra.dip.futures.IStateLabelAggregator;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.futures.StateLabelAggregator;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.scheduler.runnables.StoppableWithTimeoutService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ITaggingService;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Pair;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dip.webapps.WebApp;
import com.daltetra.dip.webapps.WebAppMeta;
import com.daltetra.dip.webapps.WebAppRegistry;
import com.daltetra.dip.webapps.WebAppsService;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class WebAppBackendInstance extends SimpleFutureThread<Void> implements IStateLabelAggregator {

    // Backend for a specific webapp + user variables + owner
    private final WebAppBackend backend;
    private final WebApp webApp;
    public final JsonObject userVariables;
    private final WebAppMeta meta;
    private final String hash; // The actual value of the hash is unimportant, but it is critical the hash matches
                               // exactly for users that should share the same backend 
    public String instanceId; // a new random id for each instance of this backend launched
    /**
     * Progress state pushed only for virtual webapps; getProgressSnapshot writes the elapsed time
     * into it.
     */
    private FutureProgressState state;
    /**
     * Set for each run by the loop thread and reset to null in its finally block; null means no
     * run is in progress.
     */
    private WebAppBackendRunner runner;
    public String currentRunId;
    /**
     * Written by stopNoWait from other threads and read by the loop thread, hence volatile.
     */
    private volatile boolean abortLoop;

    private volatile boolean hasExposedEndpoint;
    /**
     * Set only when the restart loop ends on a failure; checkStartFailure rethrows it to the start
     * wait thread.
     */
    private AutoRestartingProcessRunner.BackendStartFailedException startFailedException;
    /**
     * Counts every start failure, unexpected error and unrequested death, and is reported in the
     * future payload.
     */
    private int crashCount;
    private SmartLogTail lastCrashLogTail;

    private StoppableWithTimeoutService stoppableWithTimeoutService;
    /**
     * All state label calls of this class are delegated to this aggregator.
     */
    private IStateLabelAggregator stateLabelAggregator = new StateLabelAggregator();

    private GeneralSettingsDAO generalSettingsDAO;

    /**
     * The hash is computed once here, so later changes to the webapp or variables do not move this
     * instance to another sharing group; meta must be looked up first because computeHash reads
     * it.
     */
    public WebAppBackendInstance(AuthCtx authCtx, WebApp webApp, JsonObject userVariables, WebAppBackend backend) {
        super(authCtx);
        this.backend = backend;
        Preconditions.checkNotNull(webApp);
        Preconditions.checkNotNull(webApp.type);
        this.webApp = webApp;
        this.userVariables = userVariables;
        this.meta = WebAppRegistry.getMeta(webApp.type);
        this.hash = computeHash();
        this.stoppableWithTimeoutService = SpringUtils.getBean(StoppableWithTimeoutService.class);
        this.generalSettingsDAO = SpringUtils.getBean(GeneralSettingsDAO.class);
    }

    public String getPayloadForStartDoneMessage() {
        return "webapp:" + webApp.getFullId();
    }

    @Override
    public Closeable startWaitingOn(final String requiredStateLabel) {
        return stateLabelAggregator.startWaitingOn(requiredStateLabel);
    }

    @Override
    synchronized public String makeStateLabel() {
        return stateLabelAggregator.makeStateLabel();
    }

    /**
     * Returns the maximum time allowed to wait for the backend to become ready to serve content, in milliseconds.
     * Returns 0 if the timeout is inderterminate
     */
    public long getReadinessProbeTimeoutMilliseconds() {
        // Precedence is webapp params, then general settings, then the exposition of the
        // configured infra; for example a params value of 45 seconds gives 45000 ms and skips the
        // other sources.
        if (webApp.params.readinessProbeTimeoutSeconds != null) {
            logger.debug("Use the readiness probe timeout in seconds = " + webApp.params.readinessProbeTimeoutSeconds + " from the webapp instance settings");
            return webApp.params.readinessProbeTimeoutSeconds * 1000L;
        }
        // A failure to read general settings is only logged, and the lookup falls through to the
        // infra.
        try {
            GeneralSettingsDAO.WebappsSettings webappsSettings = generalSettingsDAO.getUnsafeAutoTXN().webappsSettings;
            if (webappsSettings.readinessProbeTimeoutSeconds != null) {
                logger.debug("Use the readiness probe timeout in seconds = " + webappsSettings.readinessProbeTimeoutSeconds + " from the webapp general settings");
                return webappsSettings.readinessProbeTimeoutSeconds * 1000L;
            }
        } catch (Exception e) {
            logger.warn("Unable to read the webapp general settings", e);
        }
        if (webApp.params.infra != null) { // don't call getEffectiveInfra() here because if nothing set then we'll pass the timeout on 0 down to webapp handler
            try {
                WebAppBackendInfra infra = webApp.params.infra;
                // The container config and exposition are resolved for the owner and the webapp's
                // project, as the runner would use them.
                final ContainerExecRuntimeConfig containerConfig = new ContainerExecConfigSelector().select_autoTXN(owner, webApp.getProjectKey(), infra.containerSelection);
                final Exposition exposition = infra.getEffectiveExposition(owner, webApp.getProjectKey(), containerConfig);
                long expositionTimeout = ExpositionRegistry.getMeta(exposition).getMaxStartWait(owner);
                // On Kubernetes the exposition wait is raised to at least 120000 ms, so an
                // exposition wait of 30000 ms gives 120000 ms while 300000 ms stays 300000 ms.
                if (containerConfig != null && containerConfig.type == ContainerExecRuntimeConfig.Container.KUBERNETES) {
                    return Math.max(2 * 60 * 1000L, expositionTimeout); // use 2 minutes minimum
                } else {
                    return expositionTimeout;
                }
            } catch (Exception e) {
                logger.warn("Unable to inspect webapp backend setup to infer the readiness probe timeout in seconds", e);
                return 0L;
            }
        } else {
            return 0L;
        }
    }

    public void setHasExposedEndpoint(boolean hasExposedEndpoint) {
        this.hasExposedEndpoint = hasExposedEndpoint;
    }

    public String getHash() {
        return hash;
    }

    /**
     * Elements go in a fixed order: owner, user variables, config, decrypted API key, infra, then
     * the type's own hash elements. A null becomes an empty string, a string is used as is, and
     * anything else becomes its JSON form; the parts are joined with "-" and MD5-hashed to Base64.
     * A null element and an empty string therefore hash the same.
     */
    private String computeHash() {
        String apiKey = webApp.apiKey;
        if (apiKey != null) {
            // The decrypted key is hashed rather than its stored form.
            PasswordEncryptionService passwordEncryptionService = SpringUtils.getBean(PasswordEncryptionService.class);
            apiKey = passwordEncryptionService.ensureDecryptedWithConfigKey(apiKey);
        }

        ArrayList<Object> elements = Lists.newArrayList(owner, userVariables, webApp.config, apiKey, webApp.params.infra);
        elements.addAll(meta.getHashElements(webApp));

        List<String> hashed = Lists.newArrayList();
        for(Object element : elements) {
            if (element == null) {
                hashed.add("");
            } else if (element instanceof String) {
                hashed.add((String) element);
            } else {
                hashed.add(JSON.json(element));
            }
        }

        return DKUtils.md5Base64(Joiner.on("-").join(hashed));
    }

    @Override
    public FutureProgressStateSnapshot getProgressSnapshot() {
        if (state != null) {
            // The elapsed value is clamped to between 0 and the second value of the pair; for
            // first 90000 and second 60000 it gives 60000, and a negative first gives 0.
            Pair<Long, Long> info = stoppableWithTimeoutService.getElapsedTime("webApp:" + webApp.getFullId());
            if(info != null) {
                long elapsed = Math.max(0, Math.min(info.second, info.first));
                try {
                    state.set(elapsed);
                } catch (InterruptedException e) {
                    logger.warn("Failed to update elapsed time in virtual webapp");
                }
            }
        }

        return super.getProgressSnapshot();
    }

    @Override
    protected Void compute() throws Exception {
        logger.info("Start backend (re)start MainLoop (virtual=" + webApp.isVirtual + ")");

        // Resource usage is attributed to this webapp for everything the loop thread runs.
        ComputeResourceUsageContext cruContext = ComputeResourceUsageContext.forWebappBackend(owner, webApp.projectKey, webApp.id);
        CurrentComputeResourceUsageContext.setInCurrentThread(cruContext);
        // The hook stops the runner and its subprocesses when the future is aborted, which also
        // ends the loop through abortLoop; try-with-resources removes the hook when compute exits.
        try (FutureAborter.AutoCloseableAbortHook hook = FutureAborter.pushAutoCloseableHook(new Runnable() {
            @Override
            public void run() {
                logger.info("MainLoopThread future abort hook - stopping the runner");
                stopNoWait(); // kill all subprocesses
            }
        })) {
            if (webApp.isVirtual) {
                // The state's target is the virtual alive time in ms, for example 30 minutes gives
                // 1800000.
                state = FutureProgress.pushState("Running " + webApp.getFullId(), WebAppsService.getVirtualAliveMins() * 60.0f * 1000.0f, FutureProgressState.StateUnit.NONE);
            }
            // Each pass builds a fresh runner; a normal return or an unrequested death simply
            // loops again.
            while (!abortLoop && !isAborted()) {
                try {
                    logger.info("Build runner of type " + webApp.type);
                    runner = WebAppRegistry.getMeta(webApp.type).buildRunner(webApp, backend, userVariables, owner, this);
                    assert (runner != null);
                    // A new run id is taken and the instance info persisted before the run, so
                    // that a run can later be found by its id.
                    currentRunId = makeNewRunId();
                    backend.dumpPersistedInstanceInfo(this);
                    logger.info("Running runner: " + runner);
                    runner.run(currentRunId);
                    logger.info("Runner terminated without exception");
                } catch(AutoRestartingProcessRunner.BackendStartFailedException e) {
                    logger.error("Backend start failed, aborting restart loop", e);
                    startFailedException = e;
                    crashCount++;
                    lastCrashLogTail = runner.getLogTail();
                    logger.warn("Recorded crash log: " + JSON.prettyLog(lastCrashLogTail));
                    throw e;
                } catch(AutoRestartingProcessRunner.BackendDiedException e) {
                    // A death during a stop is expected, so it is neither counted as a crash nor
                    // logged as an error.
                    if (!abortLoop && !isAborted()) {
                        logger.error("Backend died, restarting it", e);
                        crashCount++;
                        lastCrashLogTail = runner.getLogTail();
                        logger.warn("Recorded crash log: " + JSON.prettyLog(lastCrashLogTail));
                    } else {
                        logger.info("Backend died, was aborted", e);
                    }
                } catch(Throwable e) {
                    // Any other error is wrapped as a start failure so that checkStartFailure
                    // reports it like one.
                    logger.error("Unexpected exception during backend start failed, aborting restart loop", e);
                    // the runner may not have been built if the failure happened while building it
                    SmartLogTail logTail = runner != null ? runner.getLogTail() : null;
                    startFailedException = new AutoRestartingProcessRunner.BackendStartFailedException("Unexpected exception", e, logTail);
                    crashCount++;
                    lastCrashLogTail = logTail;
                    logger.warn("Recorded crash log: " + JSON.prettyLog(lastCrashLogTail));
                    throw e;
                } finally {
                    // Clearing the runner makes isRunning false and drops the pid from the
                    // payloads between runs.
                    runner = null;
                }
                logger.info("Runner terminated abortLoop=" + abortLoop);
            }

            if (state != null) {
                FutureProgress.popState();
            }
            // Reached only when the loop ends without an exception.
            backend.clearPersistedInstanceInfo();
            return null;
        }
    }

    /**
     * The class-wide lock and the 1 ms sleep keep two calls, even from different instances, at
     * least 1 ms apart before the timestamp is read; an interrupt is re-flagged rather than
     * swallowed.
     */
    private String makeNewRunId() {
        // Wait a bit so that consecutive run ids don't collide
        synchronized (WebAppBackendInstance.class) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "run_" + DKUDateUtils.isoFormatFileFriendlyLocalNow();
        }
    }

    @Override
    public FuturePayload getPayload() {
        FuturePayload fp = new FuturePayload();
        // The display name depends only on whether the webapp id starts with "TENSORBOARD".
        fp.displayName = "Backend for " + (webApp.id.startsWith("TENSORBOARD") ? "Tensorboard" : "Web app");
        fp.extras = new HashMap<>();
        if (runner != null) {
            fp.extras.put("pid", runner.getPid());
        }

        fp.extras.put("crashCount", crashCount);

        fp.targets.add(new FuturePayload.FuturePayloadTarget(webApp.projectKey, webApp.id, webApp.name, ITaggingService.TaggableType.WEB_APP.name()));
        return fp;
    }

    @Override
    public List<Integer> getUnderlyingPids() {
        // Reading the field once keeps the check and the call on the same runner while the loop
        // thread may null it.
        WebAppBackendRunner currentRunner = runner;
        Integer pid = currentRunner != null ? currentRunner.getPid() : null;
        return pid != null ? Collections.singletonList(pid) : null;
    }


    /**
     * The flag is set before the runner is stopped, so that the resulting death is seen as
     * requested and the loop does not restart the backend.
     */
    void stopNoWait() {
        logger.info("Stopping backend for webapp "+webApp.projectKey+"."+webApp.id);
        abortLoop = true;

        WebAppBackendRunner currentRunner = runner;
        if(currentRunner != null){
            logger.info("Stopping webapp backend runner");
            currentRunner.stop();
            logger.info("Webapp backend runner stopped");
        }
    }

     
    /**
     * Waits up to 30 s for the thread to end; if it is still alive it stops the runner again and
     * then waits with no limit.
     */
    public void stopAndWait() throws InterruptedException{
        stopNoWait();
        logger.info("Waiting for webapp backend to effectively stop");
        join(30000);
        if (this.isAlive()) {
            logger.info("Failed to stop webapp backend in 30 sec. Trying again, fire and forget");
            stopNoWait();
            join();
        }
    }

    public void stopDanglingRun(String runId) throws Exception {
        // A fresh runner is built for the cleanup of an earlier run given by its id, and it
        // replaces the current runner field.
        runner = WebAppRegistry.getMeta(webApp.type).buildRunner(webApp, backend, userVariables, owner, this);
        logger.info("Cleanup with runner: " + runner);
        runner.stopDanglingRun(runId);
    }

    public void checkStartFailure() throws AutoRestartingProcessRunner.BackendStartFailedException {
        // Does nothing while the loop has not failed, so it can be polled repeatedly.
        if (startFailedException != null) {
            throw startFailedException;
        }
    }

    /** ==================== backend state ====================*/
    public static class BackendState {
        public final String projectKey, webAppId;
        public String futureId;
        public FutureResponse<?> futureInfo;
        public SmartLogTail currentLogTail;
        public SmartLogTail lastCrashLogTail;
        public boolean hasExposedEndpoint;
        public ExposedEndpointConsumer.ExposedEndpoint exposed;

        public BackendState(WebApp webApp) {
            this.projectKey = webApp.projectKey;
            this.webAppId = webApp.id;
        }
    }

    public BackendState getBackendState(boolean keepSensitiveInfo) throws IOException {
        BackendState ret = new BackendState(webApp);
        ret.hasExposedEndpoint = hasExposedEndpoint;
        ret.futureInfo = SpringUtils.getBean(FutureServiceBase.class).getProgress(this);

        // Without sensitive info the future's job id is cleared and the method returns early, so
        // futureId and both log tails stay null.
        if(!keepSensitiveInfo) {
            if(ret.futureInfo != null) {
                ret.futureInfo.jobId = null;
            }
            return ret;
        }

        ret.futureId = jobId;
        ret.lastCrashLogTail = lastCrashLogTail;
        // The current log tail is included only while a run is in progress.
        if (runner != null) {
            ret.currentLogTail = runner.getLogTail();
        }
    
        return ret;
    }

    public boolean isRunning() {
        return runner != null;
    }

    public String getLivelinessPath() {
        WebAppBackendRunner current = runner;
        // Gives an empty string when no run is in progress.
        return current == null ? "" : current.getLivelinessPath();
    }

    public void gatherFilesForDiagnostic(File runDir, String runId) {
        WebAppBackendRunner current = runner;
        // Nothing is gathered when no run is in progress.
        if(current != null) {
            current.gatherFilesForDiagnostic(runDir, runId);
        }
    }

    private static Logger logger = Logger.getLogger("dip.webapp.backend.instance");

}
