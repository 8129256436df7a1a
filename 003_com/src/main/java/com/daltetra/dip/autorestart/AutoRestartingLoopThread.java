package com.daltetra.dip.autorestart;

import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.SimpleFutureThread;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.util.HashMap;

/**
 * A simple future-thread that will start the process, wait for it to die, and restart it after a delay
 */
public abstract class AutoRestartingLoopThread
        extends SimpleFutureThread<Void>
{
    private final AutoRestartingLoopCurrentState myState;
    private final AutoRestartingLoopParams params;
    public final String runId;

    public static class AutoRestartingLoopParams
    {
        /**
         * Abort once that many crashes have occurred. If negative (default), never abort
         */
        public int abortAfterCrashes = -1;
        /**
         * Base delay before restarting the process if it died.
         * <code>restartDelayIncMS</code> is added to the delay before each restart
         */
        public long initialRestartDelayMS = 0;

        /**
         * Upper bound of the delay before restarting the process.
         * If 0 (default) the delay is not capped
         */
        public long maxRestartDelayMS = 0;

        /**
         * Added to the restart delay before each restart.
         * If maxRestartDelayMS is set, the actual restart delay will never be more than that value.
         */
        public long restartDelayIncMS = 0;
    }

    /**
     * Points the shared state at this future's jobId, so anything holding the state can find the
     * future that drives it.
     */
    public AutoRestartingLoopThread(AutoRestartingLoopCurrentState myState, AutoRestartingLoopParams params, AuthCtx owner, String runId) {
        super(owner);
        this.params = params;
        this.myState = myState;
        this.myState.futureId = jobId;
        this.runId = runId;
    }

    /**
     * Create a fresh ProcessRunner that will be used to start up and monitor a new process
     */
    protected abstract AutoRestartingProcessRunner buildRunner();

    @Override
    protected Void compute() throws Exception
    {
        logger.info("Start backend (re)start MainLoop");
        long currentRestartDelay = params.initialRestartDelayMS;
        // The abort hook stays registered for the whole loop and is closed when compute exits,
        // whether it returns or throws.
        try (FutureAborter.AutoCloseableAbortHook hook = FutureAborter.pushAutoCloseableHook(new Runnable()
        {
            @Override
            public void run()
            {
                // Stop the current runner without waiting when the future is aborted
                logger.info("MainLoopThread future abort hook - stopping the runner");
                // Stopping the runner makes run() end, and the loop condition then sees the abort
                // and stops.
                myState.stopNoWait();
            }
        })) {
        // Two exit paths: abortLoop is set through the shared state, while isAborted reflects an
        // abort of this future.
        while (!myState.abortLoop && !isAborted()) {

                try {
                    myState.runner = buildRunner();
                    if (myState.abortLoop || isAborted()) {
                        myState.runner = null;
                        break;
                    }
                    myState.runner.run();
                } catch (AutoRestartingProcessRunner.BackendStartFailedException e) {
                    // if backend failed to start there is no point in restarting it. (the errors are likely to happen again)
                    logger.error("Backend start failed, aborting restart loop", e);
                    myState.startFailedException = e;
                    myState.crashCount++;
                    // Must run before runner is cleared below, since the log tail is read from the
                    // failed runner.
                    myState.lastCrashLogTail = myState.runner.getLogTail();
                    logger.warn("Recorded crash log: " + JSON.prettyLog(myState.lastCrashLogTail));
                    myState.runner = null;
                    myState.port = null;
                    throw e;
                } catch (AutoRestartingProcessRunner.BackendDiedException e) {
                    // Recorded even when aborting, but only a death outside an abort counts as a
                    // crash.
                    myState.diedException = e;
                    if (!myState.abortLoop && !isAborted()) {
                        myState.crashCount++;
                        myState.lastCrashLogTail = myState.runner.getLogTail();
                        logger.error("Backend died, crashCount=" + myState.crashCount, e);
                        logger.warn("Recorded crash log: " + JSON.prettyLog(myState.lastCrashLogTail));
                        // With abortAfterCrashes = 0 the first death stops the loop; with 3, the
                        // third death does.
                        if (params.abortAfterCrashes >= 0 && myState.crashCount >= params.abortAfterCrashes) {
                            logger.info("Backend died too many times, aborting (max= " + params.abortAfterCrashes+ ")");
                            myState.runner = null;
                            myState.port = null;
                            throw e;
                        } else {
                            // The increment applies before the first restart too. With initial
                            // 1000, inc 500 and max 2000, the waits are 1500, 2000, 2000.
                            currentRestartDelay += params.restartDelayIncMS;
                            if (params.maxRestartDelayMS > 0) {
                                currentRestartDelay = Math.min(currentRestartDelay, params.maxRestartDelayMS);
                            }
                            logger.info("Will restart backend, after " + currentRestartDelay + " wait ...");
                            // An interrupt here throws InterruptedException out of compute and
                            // ends the loop.
                            Thread.sleep(currentRestartDelay);
                        }
                    } else {
                        logger.info("Backend died, was aborted", e);
                    }
                    myState.runner = null;
                    myState.port = null;
                }
                // Reached after a normal return from run() or a handled death. Clearing runner and
                // port stops the payload from reporting a stale pid or port.
                logger.info("Runner terminated abortLoop=" + myState.abortLoop);
                myState.runner = null;
                myState.port = null;
            }
        }
        return null;
    }

    /**
     * Replaces any existing extras. Port and pid appear only while a runner is live; crashCount is
     * always present.
     */
    protected void enrichPayloadWithState(FuturePayload fp) {
        fp.extras = new HashMap<String, Object>();
        if (this.myState != null) {
            if (this.myState.port != null) {
                fp.extras.put("port", this.myState.port);
            }
            if (this.myState.runner != null) {
                fp.extras.put("pid", this.myState.runner.getPid());
            }
            fp.extras.put("crashCount", this.myState.crashCount);
        }
    }
    private static DKULogger logger = DKULogger.getLogger("dku.autorestart.loopthread");

}
