/*
 * Controls the auto-restarting runner of one continuous activity. stopAndStart stops any existing
 * loop and creates a fresh CurrentState with a MainLoopThread whose runners are
 * ContinuousActivityRunner instances. It registers that loop with the future service and returns a
 * future that waits for the runner to report a pid. The currentState field is shared with both
 * threads, which read its runner and failure fields. getState turns that field into a snapshot of
 * the loop, the runner's log tail and the last error.
 */
package com.daltetra.dip.dataflow.streaming.slave;

import com.daltetra.common.server.APIError;
import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.autorestart.AutoRestartingLoopCurrentState;
import com.daltetra.dip.autorestart.AutoRestartingLoopThread;
import com.daltetra.dip.autorestart.AutoRestartingProcessRunner;
import com.daltetra.dip.autorestart.AutoRestartingProcessState;
import com.daltetra.dip.dataflow.streaming.ContinuousActivity;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.futures.FutureService;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.scheduler.scenarios.ScenarioRunContext;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKULogger;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;

public class ContinuousActivityMonitor {
    @Autowired
    private FutureService futureService;
    @Autowired
    private ScenarioRunContext scenarioContext;

    private final ContinuousActivity activity;

    public static class CurrentState extends AutoRestartingLoopCurrentState {

    }
    private CurrentState currentState;

    public ContinuousActivityMonitor(ContinuousActivity activity) {
        this.activity = activity;
        // Autowires itself in the constructor, so futureService and scenarioContext are already
        // set when a MainLoopThread constructor reads scenarioContext.
        SpringUtils.getInstance().autowire(this);
    }

    private class MainLoopThread extends AutoRestartingLoopThread {

        public MainLoopThread(CurrentState state, AutoRestartingLoopParams params, AuthCtx owner) {
            // The run id passed to the parent is a file-friendly ISO local timestamp. The current
            // scenario run and step run are attached to the loop.
            super(state, params, owner, DKUDateUtils.isoFormatFileFriendlyLocalNow());
            setScenarioRun(scenarioContext.getScenarioRun(), scenarioContext.getStepRun(), scenarioContext);
        }

        @Override
        protected AutoRestartingProcessRunner buildRunner() {
            // Builds the runner the loop uses, always from the same owner, activity and run id.
            return new ContinuousActivityRunner(owner, activity, runId);
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Runner for continuous activity " + activity.projectKey + " " + activity.recipeId;
            enrichPayloadWithState(fp);
            return fp;
        }
    }

    private class StartWaitThread extends SimpleFutureThread<AutoRestartingProcessState> {
        private static final long WAIT_STARTED_TIMEOUT = 60 * 1000;

        public StartWaitThread(AuthCtx owner) {
            super(owner);
        }

        @Override
        protected AutoRestartingProcessState compute() throws Exception {
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < WAIT_STARTED_TIMEOUT) {
                if (currentState != null && currentState.startFailedException != null) {
                    throw currentState.startFailedException;
                }
                if (currentState != null && currentState.runner != null) {
                    ContinuousActivityRunner car = (ContinuousActivityRunner)currentState.runner;
                    if (car.getPid() != null) {
                        return ContinuousActivityMonitor.this.getState();
                    }
                }
                Thread.sleep(300);
            }

            throw new IOException("Webapp backend start timeout");
        }

        @Override
        public FuturePayload getPayload() {
            FuturePayload fp = new FuturePayload();
            fp.displayName = "Starting CA runner";
            return fp;
        }
    }

    public FutureResponse<AutoRestartingProcessState> stopAndStart(AuthCtx authCtx, AutoRestartingLoopThread.AutoRestartingLoopParams params) throws Exception {
        try {
            // A failed stop is only logged, so a new loop is started regardless.
            stop();
        } catch (Exception e) {
            logger.error("Failed to stop CA backend", e);
        }

        AuthCtx realAuthCtx = authCtx;

        logger.info("Starting CA backend with authCtx: " + realAuthCtx);
        // currentState is assigned before the loop is registered and before StartWaitThread is
        // created, so both threads see the new state.
        currentState = new CurrentState();
        currentState.authCtx = realAuthCtx;
        currentState.loop = new MainLoopThread(currentState, params, realAuthCtx);
        futureService.registerAndStartNoWait(currentState.loop);

        return futureService.runFuture(new StartWaitThread(realAuthCtx), 0, new TypeToken<FutureResponse<AutoRestartingProcessState>>() {});
    }

    /**
     * Without a state, or with a state holding neither a loop nor a runner, there is nothing to
     * stop and the call only logs.
     */
    public void stop()  throws IOException, InterruptedException {
        logger.info("Stopping CA Kernel for continuous activity...");
        // currentState.stop() is called whenever a loop exists, including a loop that has not built
        // its runner yet or is between restarts.
        if (currentState != null && (currentState.loop != null || currentState.runner != null)) {
            logger.info("Waiting for CA Kernel to stop ...");
            currentState.stop();
            logger.info("CA Kernel stopped ");
        } else {
            logger.info("CA Kernel not running, nothing to stop");
        }
    }

    /**
     * Builds a fresh snapshot on each call and returns an empty one when no state exists. A start
     * failure takes precedence over a death when both are set. The crash log tail is copied
     * whenever a state exists.
     */
    public AutoRestartingProcessState getState() throws IOException  {
        AutoRestartingProcessState ret = new AutoRestartingProcessState();
        if (currentState != null) {
            if (currentState.loop != null) {
                ret.futureId = currentState.futureId;
                ret.futureInfo = futureService.getProgress(currentState.loop);
                ret.runId = currentState.loop.runId;
            }
            if (currentState.runner != null) {
                ret.currentLogTail = currentState.runner.getLogTail();
                ret.attemptId = currentState.runner.attemptId;
            }
            if (currentState.startFailedException != null) {
                ret.lastError = toSerializedError(currentState.startFailedException);
            } else if (currentState.diedException != null) {
                ret.lastError = toSerializedError(currentState.diedException);
            }
            ret.lastCrashLogTail = currentState.lastCrashLogTail;
        }
        return ret;
    }

    /**
     * Walks the cause chain and returns the first embedded SerializedError it finds. For example,
     * an IOException caused by a SerializedErrorException yields that exception's error. Otherwise
     * the top throwable itself is serialized.
     */
    static SerializedError toSerializedError(Throwable throwable) {
        for (Throwable current = throwable; current != null; current = current.getCause()) {
            if (current instanceof APIError.SerializedErrorException serializedErrorException) {
                return serializedErrorException.error;
            }
        }
        return new SerializedError(throwable, true);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.streaming.ca.monitor");
}
