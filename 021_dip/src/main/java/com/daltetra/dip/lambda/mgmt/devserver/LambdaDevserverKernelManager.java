package com.daltetra.dip.lambda.mgmt.devserver;

import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.ExceptionUtils;

import java.io.Closeable;

import org.apache.log4j.Logger;

/**
 * Manages a devserver "kernel" (actual hidden process) 
 */
public class LambdaDevserverKernelManager implements Closeable {
    
    public static enum KernelState {
        STOPPED,
        STARTING,
        RUNNING
    }
    
    /**
     * Holds at most one kernel. A held kernel that fails a ping is killed and replaced, and so is
     * one that was started for another user or project. A null user takes the held kernel, if any. Starting
     * happens under the lock, so concurrent callers wait until the new process answers.
     */
    public synchronized LambdaDevserverKernel getKernel(AuthCtx user, String projectKey) throws Exception {
        logger.info("Getting the kernel");
        
        verifyOrShutdown();

        if (currentKernel != null && user != null && !currentKernel.isFor(user, projectKey)) {
            stopKernel();
        }
        if (currentKernel == null && user != null) {
            currentKernel = createAndStartKernel(user, projectKey);
        }

        return currentKernel;
    }

    @Override
    public synchronized void close() {
        stopKernel();
    }

    public synchronized void stopKernel() {
        if (currentKernel != null) {
            currentKernel.killNoWaitNoException(false);
            currentKernel = null;
        }
    }

    /**
     * Reports RUNNING whenever a kernel object is held, without pinging it. STARTING is never
     * returned here.
     */
    public synchronized KernelState getState() {
        if (currentKernel != null){
            return KernelState.RUNNING;
        }else{
            return KernelState.STOPPED;
        }
    }

    private LambdaDevserverKernel createAndStartKernel(AuthCtx user, String projectKey) throws Exception {
        // create the kernel
        LambdaDevserverKernel kernel = new LambdaDevserverKernel(user, projectKey);
        kernel.start();
        return kernel;
    }

    // The current dev-server if running (else null)
    private LambdaDevserverKernel currentKernel = null;

    /**
     * The caller must hold this manager's lock.
     */
    private void verifyOrShutdown() {
        assert Thread.holdsLock(this);

        logger.info("Verifying that kernel is OK");

        if (currentKernel != null) {
            try {
                // if it responds, ping does not throw (we don't need to test
                // the result)
                currentKernel.createAPIClient().ping();
            } catch (Exception e) {
                // Did not respond, devserver may be dead
                logger.info("Devserver is not working anymore, destroying it. " + ExceptionUtils.getMessageWithCauses(e));
                // Killed without waiting, and the reference is cleared so the next getKernel
                // starts a new process.
                currentKernel.killNoWaitNoException(false);
                currentKernel = null;
            }
        }
    }

    private Logger logger = Logger.getLogger("dku.lambda.devkernel");

}
