package com.daltetra.dip.kernels;

import com.daltetra.dip.utils.SmartLogTail;

import java.io.IOException;

/**
 * A kernel: a child process that the backend starts and talks to, with its identifier, its log
 * tail and the ways to stop it.
 */
public interface IDSSKernelBase {
    String getId();

    /**
     * Kills the process without waiting for it to end, and without throwing.
     */
    void killNoWaitNoException(boolean isManualAbort);

    /**
     * Kills the process and waits for it to end.
     */
    void killWithoutMercy() throws IOException, InterruptedException;

    /**
     * Waits at most timeout milliseconds for the process to end, without throwing.
     */
    void waitForShutdownNoException(long timeout);

    SmartLogTail getLogTail();

    /**
     * When the process died, an exception that says so (with its log tail) in place of the given
     * one; else the given one.
     */
    IOException maybeRethrowAsProcessDied(IOException e);
}
