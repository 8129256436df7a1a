package com.daltetra.dip.imagerebuild;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.logging.MainLoggingConfigurator;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import org.apache.log4j.Level;

/**
 * Manages image build requests, their queueing and the tracking of their state.
 * It coordinates automatic and manual image builds run as DSS futures.
 */
public class ImageBuildOrchestrator<BuildResult> {
    private static final DKULogger logger = DKULogger.getLogger("dku.imagebuild.orchestration.service");
    private static final String IMAGE_BUILD_ORCHESTRATION_PAYLOAD_ACTION = "image-build-orchestration";

    /**
     * Runtime data for the start of a DSS-tracked image build.
     * {@code onError} is called when the build throws an exception.
     */
    public static abstract class BuildRunner<BuildResult> {
        private final BuildDefinitionKey buildDefinitionKey;

        public BuildRunner(BuildDefinitionKey buildDefinitionKey) {
            this.buildDefinitionKey = buildDefinitionKey;
        }

        protected abstract BuildResult build() throws Exception;

        protected abstract FutureResponse<BuildResult> onError(Exception ex);
    }

    /**
     * Lifecycle is QUEUED, then STARTING, then STARTED. COMPLETED can be set from any of them, for
     * example when a queued build is aborted before it ever runs.
     */
    private enum State {
        QUEUED,
        STARTING,
        STARTED,
        COMPLETED
    }

    /**
     * Mutable snapshot of the current lifecycle state for a build.
     */
    private final class BuildState {
        private final BuildDefinitionKey buildDefinitionKey;
        private State state = State.QUEUED;
        private FutureTask<FutureResponse<BuildResult>> buildFutureTask;
        private FutureResponse<BuildResult> completedFutureResponse;
        private boolean abortRequested;
        private String buildFutureJobId;
        private boolean buildFutureRegistered;

        private BuildState(BuildDefinitionKey buildDefinitionKey) {
            this.buildDefinitionKey = buildDefinitionKey;
        }

        private BuildDefinitionKey getBuildDefinitionKey() {
            return buildDefinitionKey;
        }

        private synchronized void setBuildFutureTask(FutureTask<FutureResponse<BuildResult>> buildFutureTask) {
            this.buildFutureTask = buildFutureTask;
        }

        private synchronized void setBuildFutureJobId(String buildFutureJobId) {
            this.buildFutureJobId = buildFutureJobId;
        }

        private synchronized String getBuildFutureJobId() {
            return buildFutureJobId;
        }

        private synchronized FutureTask<FutureResponse<BuildResult>> getBuildFutureTask() {
            return buildFutureTask;
        }

        /**
         * Only moves forward from QUEUED, so a build already marked COMPLETED by an abort while
         * queued is not revived.
         */
        private synchronized void markStarting() {
            if (state == State.QUEUED) {
                state = State.STARTING;
            }
        }

        /**
         * Cancels the queue task only while nothing has picked it up yet. Once startFuture has
         * called markStarting this returns false and the abort flag takes over. Requires
         * setBuildFutureTask to have been called, which submitBuildToQueue does before the state
         * is published.
         */
        private synchronized boolean cancelIfStillQueued() {
            return state == State.QUEUED && buildFutureTask.cancel(true);
        }

        private synchronized void requestAbort() {
            abortRequested = true;
        }

        private synchronized boolean isAbortRequested() {
            return abortRequested;
        }

        private synchronized void markBuildFutureRegistered() {
            buildFutureRegistered = true;
        }

        private synchronized boolean isBuildFutureRegistered() {
            return buildFutureRegistered;
        }

        private synchronized void markStarted() {
            state = State.STARTED;
        }

        private synchronized void markCompleted(FutureResponse<BuildResult> futureResponse) {
            state = State.COMPLETED;
            completedFutureResponse = futureResponse;
        }

        /**
         * Null until the build is COMPLETED, so callers can tell "not finished" from a finished
         * response.
         */
        private synchronized FutureResponse<BuildResult> getCompletedFutureResponse() {
            return state == State.COMPLETED ? completedFutureResponse : null;
        }

        private synchronized boolean isCompleted() {
            return state == State.COMPLETED;
        }

        /**
         * True for QUEUED, STARTING and STARTED.
         */
        private synchronized boolean isActive() {
            return state != State.COMPLETED;
        }
    }

    /**
     * DSS future thread that executes a submitted image build and returns its result.
     */
    private class ImageBuildFutureThread extends SimpleFutureThread<BuildResult> {
        private final BuildState buildState;
        private final String payloadDescription;
        private final BuildRunner<BuildResult> buildComputation;
        /**
         * Holds the exception thrown by the build, passed to {@code onError} during cleanup.
         */
        private Exception exception = null;

        private ImageBuildFutureThread(
            AuthCtx owner,
            BuildState buildState,
            String payloadDescription,
            BuildRunner<BuildResult> buildComputation
        ) {
            super(owner);
            this.buildState = buildState;
            this.payloadDescription = payloadDescription;
            this.buildComputation = buildComputation;
        }

        @Override
        protected BuildResult compute() throws Exception {
            logger.info("Build started: " + buildComputation.buildDefinitionKey);
            // Reached only once the future thread actually runs, after startFuture has passed its
            // abort check.
            buildState.markStarted();

            try {
                return buildComputation.build();
            } catch (Exception e) {
                this.exception = e;
                throw e;
            }
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple(IMAGE_BUILD_ORCHESTRATION_PAYLOAD_ACTION, this.payloadDescription);
        }

        /**
         * Every build run through the future service ends here, so the tracked state always
         * becomes COMPLETED and waiting watchers can read its terminal response.
         */
        @Override
        public void postRunCleanup() {
            final FutureResponse<BuildResult> response;
            // if we have detected an exception, we call buildComputation.onError
            if (exception != null) {
                response = buildComputation.onError(exception);
            } else {
                // success
                response = new FutureResponse<>();
                response.jobId = jobId;
                response.result = getResult();
                response.alive = false;
                response.aborted = aborted;
                response.hasResult = true;
            }
            registerCompletedBuilds(this.buildState, response);
        }
    }

    /**
     * Future thread that waits for the tracked build and forwards its result,
     * log content and eventual abort state to the watcher caller.
     */
    private class ImageBuildWatcherFutureThread extends SimpleFutureThread<BuildResult> {
        private final BuildState buildState;
        private final String payloadDescription;
        private final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
        private final boolean canAbortBuild;

        private ImageBuildWatcherFutureThread(
            AuthCtx owner,
            BuildState buildState,
            String payloadDescription,
            DKUtils.SmartLogTailBuilder smartLogTailBuilder,
            boolean canAbortBuild
        ) {
            super(owner);
            this.buildState = Objects.requireNonNull(buildState, "buildState cannot be null");
            this.payloadDescription = payloadDescription;
            this.smartLogTailBuilder = smartLogTailBuilder;
            this.canAbortBuild = canAbortBuild;
        }

        @Override
        protected BuildResult compute() throws Exception {
            // Blocks until the queued build task finishes. A null response yields a null result,
            // and the build's aborted flag is copied onto this watcher.
            FutureResponse<BuildResult> response = waitForBuildFutureResponse(buildState);
            if (response != null && response.aborted) {
                aborted = true;
            }
            return response == null ? null : response.result;
        }

        /**
         * Only watchers created with canAbortBuild (manual requests) pass the abort on to the
         * shared build. Automatic watchers just stop watching.
         */
        @Override
        public void abort() {
            super.abort();
            if (canAbortBuild) {
                abortBuild();
            }
        }

        @Override
        public SmartLogTail getLog() {
            return smartLogTailBuilder == null ? null : smartLogTailBuilder.get();
        }

        @Override
        public FuturePayload getPayload() {
            return FuturePayload.newSimple(IMAGE_BUILD_ORCHESTRATION_PAYLOAD_ACTION, payloadDescription);
        }

        /**
         * The flag is set first so that whichever step startFuture is in, one side sees the abort.
         * Still queued: cancel and record an aborted response here. Future registered: abort it by
         * job id. Otherwise startFuture notices the flag before or after runFuture.
         */
        private void abortBuild() {
            buildState.requestAbort();
            synchronized (ImageBuildOrchestrator.this) {
                if (buildState.cancelIfStillQueued()) {
                    registerCompletedBuilds(buildState, abortedResponse(smartLogTailBuilder));
                    return;
                }
            }
            if (buildState.isBuildFutureRegistered()) {
                futureService.abort(buildState.getBuildFutureJobId());
            }
        }
    }

    /**
     * Logs a completed build response: aborts and warnings are logged as warnings,
     * error or fatal messages are logged and make it fail.
     */
    public static void logBuildResult(FutureResponse<?> buildResult, InfoMessage.InfoMessages infoMessages) throws IOException {
        if (buildResult.hasResult) {
            if (buildResult.aborted) {
                logger.warn("Previous build for the image has been aborted, you need to rebuild manually");
            }

            if (buildResult.result != null && infoMessages != null) {
                if (infoMessages.warning) {
                    logger.warn(infoMessages.report());
                }
                if (infoMessages.error || infoMessages.fatal) {
                    logger.error(infoMessages.report());
                    throw new IOException(infoMessages.report());
                }
            }
        }
    }

    /** Active and completed build states keyed by target and definition. */
    private final Map<String, Map<BuildDefinitionKey, BuildState>> builds = new ConcurrentHashMap<>();
    private final FutureService futureService;
    private final ImageBuildTaskQueueService imageBuildTaskQueueService;

    public ImageBuildOrchestrator(FutureService futureService, ImageBuildTaskQueueService imageBuildTaskQueueService) {
        this.futureService = futureService;
        this.imageBuildTaskQueueService = imageBuildTaskQueueService;
    }

    /**
     * Automatic builds are deduplicated per build target. The result is awaited directly when
     * {@code waitForCompletion} is set, otherwise a watcher future is started.
     */
    public FutureResponse<BuildResult> getOrStartAutomaticBuild(AuthCtx authCtx, BuildRunner<BuildResult> buildRunner, boolean waitForCompletion) throws Exception {
        // Builds are tracked in this process's memory, so only the backend may start or join them.
        if (DKUApp.getProcessType() != MainLoggingConfigurator.ProcessType.BACKEND) {
            throw new UnsupportedOperationException("Method must be called from backend process");
        }

        final BuildDefinitionKey buildDefinitionKey = buildRunner.buildDefinitionKey;
        logger.info("Automatic image build requested by " + authCtx + " with key: " + buildDefinitionKey);
        final DKUtils.SmartLogTailBuilder smartLogTail = new DKUtils.SmartLogTailBuilder();

        final BuildState buildStateToWatch;
        // Held across lookup and submission so two concurrent requests for one target cannot both
        // enqueue a build. startManualBuild and registerCompletedBuilds use the same lock.
        synchronized (this) {
            String buildTarget = buildDefinitionKey.buildTarget();
            // Joins any active build for the target, even one with a different definition key or
            // one started manually.
            BuildState mayBeOngoingBuild = getLatestActiveBuildOrNull(buildTarget);
            if (mayBeOngoingBuild != null) {
                // Attach to an already-running automatic or manual build for the same build target.
                smartLogTail.appendLine("Build already in progress for " + buildTarget + ". Waiting for existing build to complete...", logger, Level.INFO);
                buildStateToWatch = mayBeOngoingBuild;
            } else {
                BuildState completedBuildState = getLatestCompletedBuildOrNull(buildTarget);
                if (completedBuildState != null) {
                    smartLogTail.appendLine("Automatic image build already completed for target: " + buildTarget, logger, Level.INFO);
                    // Returns the stored terminal response without running any new build.
                    return completedBuildState.getCompletedFutureResponse();
                } else {
                    smartLogTail.appendLine("Enqueuing automatic image build with key: " + buildDefinitionKey, logger, Level.INFO);
                    buildStateToWatch = submitBuildToQueue(authCtx, "Automatic image build: " + buildDefinitionKey, buildRunner, false);
                }
            }
        }

        if (waitForCompletion) {
            return waitForBuildFutureResponse(buildStateToWatch);
        } else {
            // canAbortBuild is false, so aborting this watcher never cancels a build other callers
            // may share.
            return startWatcherFuture(authCtx, buildStateToWatch, "Automatic image build watcher: " + buildDefinitionKey, smartLogTail, false);
        }
    }

    /**
     * Registers a build state and enqueues it in the dedicated queue service for image builds.
     */
    private BuildState submitBuildToQueue(AuthCtx authCtx, String payloadDescription, BuildRunner<BuildResult> buildRunner, boolean inheritAbortPropagation) {
        BuildDefinitionKey buildDefinitionKey = buildRunner.buildDefinitionKey;
        BuildState buildState = new BuildState(buildDefinitionKey);
        // Register the image build as a new dss future job.
        ImageBuildFutureThread futureThread = inheritAbortPropagation ?
            new ImageBuildFutureThread(authCtx, buildState, payloadDescription, buildRunner) :
            FutureAborter.withoutAbortPropagation(() ->
                new ImageBuildFutureThread(authCtx, buildState, payloadDescription, buildRunner));
        // The job id is captured before queueing so abortBuild can target the future once it is
        // registered.
        buildState.setBuildFutureJobId(futureThread.jobId);
        // Run build future as task in the queue
        FutureTask<FutureResponse<BuildResult>> buildFutureTask = (FutureTask)imageBuildTaskQueueService
            .submit(() -> runQueuedImageBuild(buildState, futureThread));
        buildState.setBuildFutureTask(buildFutureTask);
        // LinkedHashMap keeps insertion order, which findLatest relies on. It is not thread-safe
        // and is only changed while holding this object's lock.
        builds
            .computeIfAbsent(buildDefinitionKey.buildTarget(), ignored -> new LinkedHashMap<>())
            .put(buildDefinitionKey, buildState);

        return buildState;
    }

    /**
     * Executed by the dedicated queue. It starts the build future and, if it has no result yet, waits for its final response.
     */
    private FutureResponse<BuildResult> runQueuedImageBuild(BuildState buildState, SimpleFutureThread<BuildResult> futureThread) throws Exception {
        // The queue task's value is what waitForBuildFutureResponse returns to every watcher.
        FutureResponse<BuildResult> initialResponse = startFuture(buildState, futureThread);
        if (initialResponse.hasResult) {
            // Either the build had been aborted or the build result is already available.
            return initialResponse;
        }

        // The dss future for the build is still running.
        return futureService.waitForFinalResponse(futureThread.jobId);
    }

    /**
     * Runs a build future if needed and update the computation state : started or completed.
     * It respects any abort request received before the build future registration.
     */
    private FutureResponse<BuildResult> startFuture(BuildState buildState, SimpleFutureThread<BuildResult> futureThread) throws Exception {
        // Order matters. Once STARTING, cancelIfStillQueued fails, so an abort arriving from now
        // on is caught either here or after runFuture. If the future is already registered,
        // abortBuild aborts it directly.
        buildState.markStarting();
        if (buildState.isAbortRequested()) {
            FutureResponse<BuildResult> response = abortedResponse(null);
            // The future thread is never run, so nothing else would record completion.
            registerCompletedBuilds(buildState, response);
            return response;
        }

        // Run the build future and wait for the response
        FutureResponse<BuildResult> response = futureService.runFuture(futureThread, 0, new TypeToken<FutureResponse<BuildResult>>() {});
        // Marked before re-checking the flag. An abort racing with registration is then seen by at
        // least one side, and possibly both.
        buildState.markBuildFutureRegistered();
        if (buildState.isAbortRequested() && !response.hasResult) {
            futureService.abort(futureThread.jobId);
        }
        return response;
    }

    /**
     * Waits for completion (through future) of a tracked build state and returns its final future response,
     * so watchers can observe the real result whether the build ran normally or was aborted.
     */
    private FutureResponse<BuildResult> waitForBuildFutureResponse(BuildState buildState) throws InterruptedException, ExecutionException {
        // A task cancelled while queued throws CancellationException, and a failed task throws
        // ExecutionException. Either way the recorded terminal response is preferred when there is
        // one.
        try {
            return buildState.getBuildFutureTask().get();
        } catch (ExecutionException | CancellationException e) {
            // Queued builds can be aborted before their future starts. The caller still needs the terminal
            // future response rather than the task-cancellation failure.
            final FutureResponse<BuildResult> response;
            synchronized (this) {
                response = buildState.getCompletedFutureResponse();
            }
            if (response != null) {
                return response;
            }
            throw e;
        }
    }

    /**
     * Writes a status line to the caller-visible smart log if given, otherwise to the server log.
     */
    public void logLine(DKUtils.SmartLogTailBuilder smartLogTailBuilder, String line) {
        if (smartLogTailBuilder != null) {
            smartLogTailBuilder.appendLine(line, logger, Level.INFO);
        } else {
            logger.info(line);
        }
    }

    /**
     * Manual builds are tracked by their exact build definition key; an active build with the same key
     * is watched instead of starting a new one.
     */
    public synchronized FutureResponse<BuildResult> startManualBuild(
        AuthCtx authCtx,
        BuildRunner<BuildResult> buildRunner,
        DKUtils.SmartLogTailBuilder smartLogTailBuilder
    ) throws Exception {
        final BuildDefinitionKey buildDefinitionKey = buildRunner.buildDefinitionKey;
        logger.info("Manual image build requested by " + authCtx + " with key: " + buildDefinitionKey);

        if (hasActiveBuild(buildDefinitionKey)) {
            logLine(smartLogTailBuilder, "Build already in progress with key: " + buildDefinitionKey + ". Waiting for existing build to complete...");
            return startWatcherFuture(authCtx, getBuildState(buildDefinitionKey), "Manual image build watcher: " + buildDefinitionKey, smartLogTailBuilder, true);
        }

        logLine(smartLogTailBuilder, "Starting manual build with key: " + buildDefinitionKey);
        BuildState buildState = submitBuildToQueue(authCtx, "Manual image build: " + buildDefinitionKey, buildRunner, true);
        return startWatcherFuture(authCtx, buildState, "Manual image build watcher: " + buildDefinitionKey, smartLogTailBuilder, true);
    }

    /**
     * Shared watcher launcher for automatic and manual build observation.
     */
    private FutureResponse<BuildResult> startWatcherFuture(
        AuthCtx authCtx,
        BuildState buildState,
        String payloadDescription,
        DKUtils.SmartLogTailBuilder smartLogTailBuilder,
        boolean canAbortBuild
    ) throws Exception {
        // Run future for the waiting job
        return futureService.runFuture(
            new ImageBuildWatcherFutureThread(authCtx, buildState, payloadDescription, smartLogTailBuilder, canAbortBuild),
            0,
            new TypeToken<FutureResponse<BuildResult>>() {}
        );
    }

    /**
     * Returns the tracked build state for the exact build definition key.
     */
    private BuildState getBuildState(BuildDefinitionKey buildDefinitionKey) {
        // Checked only when assertions are enabled. The per-target maps are not thread-safe.
        assert Thread.holdsLock(this);

        Map<BuildDefinitionKey, BuildState> buildStates = builds.get(buildDefinitionKey.buildTarget());
        if (buildStates == null) {
            return null;
        }
        return buildStates.get(buildDefinitionKey);
    }

    /**
     * Returns the most recently inserted tracked build for the configured image target matching a condition.
     */
    private BuildState findLatest(String buildTarget, Predicate<BuildState> condition) {
        assert Thread.holdsLock(this);

        Map<BuildDefinitionKey, BuildState> buildStates = builds.get(buildTarget);
        if (buildStates == null || buildStates.isEmpty()) {
            return null;
        }

        // Keeps the last matching entry in insertion order. An overwritten key keeps its original
        // position.
        return buildStates.values().stream()
            .filter(condition)
            .reduce((ignored, latest) -> latest)
            .orElse(null);
    }

    /**
     * Automatic builds pick the latest active tracked build for the target if available.
     */
    private BuildState getLatestActiveBuildOrNull(String buildTarget) {
        assert Thread.holdsLock(this);
        return findLatest(buildTarget, BuildState::isActive);
    }

    /**
     * Automatic builds reuse the latest completed build state when it is still kept in memory.
     */
    private BuildState getLatestCompletedBuildOrNull(String buildTarget) {
        assert Thread.holdsLock(this);
        return findLatest(buildTarget, BuildState::isCompleted);
    }

    /**
     * Returns whether the exact build definition is already tracked and still active,
     * either waiting in the queue or running.
     */
    private boolean hasActiveBuild(BuildDefinitionKey buildDefinitionKey) {
        assert Thread.holdsLock(this);

        BuildState buildState = getBuildState(buildDefinitionKey);
        return buildState != null && buildState.isActive();
    }

    /**
     * Updates in-memory tracking after a build reaches a terminal state.
     * Previously completed builds for the same configured image target are removed and only the latest terminal result is retained.
     */
    private synchronized void registerCompletedBuilds(BuildState buildState, FutureResponse<BuildResult> futureResponse) {
        // May run on a future or watcher thread. Synchronized because it mutates the per-target
        // map.
        logger.info("Build ended for key=" + buildState.getBuildDefinitionKey() + ", futureResponse=" + futureResponse);
        buildState.markCompleted(futureResponse);
        Map<BuildDefinitionKey, BuildState> buildStates = builds.get(buildState.getBuildDefinitionKey().buildTarget());
        // The state is still marked completed even when its target is no longer tracked.
        if (buildStates == null) {
            return;
        }

        // Active builds are kept. Afterwards each target holds at most one completed state, this
        // one.
        buildStates.values().removeIf(existingBuildState -> existingBuildState != buildState && existingBuildState.isCompleted());
        buildStates.put(buildState.getBuildDefinitionKey(), buildState);
    }

    /**
     * Returns a uniform aborted future response, with optional smart log tail content.
     */
    private FutureResponse<BuildResult> abortedResponse(DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        // Carries no job id and no result. Only the optional log tail is filled in.
        FutureResponse<BuildResult> response = new FutureResponse<>();
        response.hasResult = true;
        response.alive = false;
        response.aborted = true;
        response.log = smartLogTailBuilder == null ? null : smartLogTailBuilder.get();
        return response;
    }
}
