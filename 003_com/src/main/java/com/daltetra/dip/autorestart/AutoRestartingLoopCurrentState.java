/*
 * Holds the mutable state of one auto-restarting loop: the runner in use, the loop object, port,
 * crash count and last failures. Both stop methods set the abort flag before stopping the runner;
 * stop also waits on the loop's join, so it can block and be interrupted.
 */
package com.daltetra.dip.autorestart;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.SmartLogTail;

public class AutoRestartingLoopCurrentState {
    public AutoRestartingProcessRunner.BackendStartFailedException startFailedException;
    public AutoRestartingProcessRunner.BackendDiedException diedException;

    public AutoRestartingLoopThread loop = null;
    public String futureId;

    public AutoRestartingProcessRunner runner;
    /**
     * Volatile so a write from the stopping thread is visible to other threads that read it,
     * without locking.
     */
    volatile boolean abortLoop;
    public Integer port;
    int crashCount;
    public SmartLogTail lastCrashLogTail;

    public AuthCtx authCtx;
    
    public void stopNoWait() {
        abortLoop = true;
        if (runner != null) {
            runner.stop();
        }
    }

    public void stop() throws InterruptedException {
        abortLoop = true;
        if (runner != null) {
            runner.stop();
        }
        if (loop != null) {
            loop.join();
        }
    }
}
