/*
 * Wraps one external kernel process and ties its lifetime to the JVM. The constructor registers a
 * shutdown hook that kills the process and runs the registered shutdown runnables.
 * KernelMonitorThread, when run, pumps the process output, waits for the exit, records the return
 * code under the instance lock, clears the process and removes the hook. The kill methods set the
 * killed flag, kill the process and remove the hook. maybeRethrowAsProcessDied reads the recorded
 * return code to turn an end-of-stream failure into a ProcessDiedException.
 */
package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ProcessResourceUsageMonitor;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DSSKernelBase implements com.daltetra.dip.kernels.IDSSKernelBase {
    
    /**
     * Used in thread names and log lines, so it must be set before the output consumer is built.
     */
    protected String id;
    protected volatile int port;
    
    /**
     * The monitor thread sets this to null once the process exits, so readers copy it to a local
     * before the null check.
     */
    protected IsolableProcess process = null;
    /**
     * Stays null until the monitor thread records the exit code; isFinished and
     * maybeRethrowAsProcessDied test it for null.
     */
    protected volatile Integer savedReturnCode;
    /**
     * Set only when the process exits with a nonzero code.
     */
    protected Exception processExitException;
    /**
     * Joined by killWithoutMercy and waitForShutdown; killWithoutMercy clears it after the join.
     */
    protected KernelMonitorThread monitorThread;
    
    protected final DKUtils.ExecOutputConsumer outputConsumer;
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;

    /**
     * Set to null once removed, so tryUnregisterHook removes it at most once.
     */
    private Thread shutdownHook;
    
    /**
     * Runs either from the JVM hook or from tryUnregisterHook, then is cleared, so each runnable
     * runs once. Its own lock guards it.
     */
    private final LinkedList<Runnable> onShutdown = new LinkedList<>();
    /**
     * Set only when a kill found a live process and the caller flagged a manual abort.
     */
    private boolean manuallyAborted;

    protected volatile boolean killed;
    
    public DSSKernelBase(String id) {
        this(id, new DKUtils.SmartLogTailBuilder());
    }

    public DSSKernelBase(String id, DKUtils.SmartLogTailBuilder smartLogTailBuilder)  {
        // setId runs first because the consumer's thread names on the next lines include the id.
        setId(id);
        this.smartLogTailBuilder = smartLogTailBuilder;
        this.outputConsumer = new DKUtils.ExecOutputConsumer().withThreadsBaseName("KNL-" + id);

        shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                killed = true;
                // Reads the field once, because the monitor thread may set it to null at the same
                // moment.
                IsolableProcess process = DSSKernelBase.this.process;
                if (process != null) {
                    try {
                        process.evilKill();
                    } catch (IOException e) {
                        logger.error("Could not stop kernel "+DSSKernelBase.this.id, e);
                    }
                }
                // Runs even when the process is already gone, so registered cleanup still happens
                // at JVM exit.
                executeOnShutdownRunnables("A shutdown runnable failed and threw an exception");
            }
        });
        Runtime.getRuntime().addShutdownHook(shutdownHook);
    }

    /**
     * Synchronized so the hook is removed and set to null only once, even when the monitor thread
     * and a kill call race.
     */
    protected synchronized void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable t) {
                logger.warn("Failed to remove shutdownHook", t);
            }
            shutdownHook = null;
        }
        executeOnShutdownRunnables("A shutdown runnable threw an exception while trying to unregister hook");
    }

    /**
     * A runnable that throws is logged and the rest still run; clearing the list makes a second
     * call do nothing.
     */
    protected void executeOnShutdownRunnables(final String message) {
        synchronized (onShutdown) {
            for (Runnable runnable : onShutdown) {
                try {
                    runnable.run();
                } catch (Exception e) {
                    logger.warn(message, e);
                }
            }
            onShutdown.clear();
        }
    }

    public void addOnShutdown(Runnable runnable) {
        synchronized (onShutdown) {
            onShutdown.add(runnable);
        }
    }
    
    protected class KernelMonitorThread extends Thread {
        protected Thread toInterrupt;
        protected Closeable toClose;
        protected boolean reportComputeResourceUsage;
        protected String commandName;

        /**
         * Nothing is set here; run uses the enclosing kernel's process, which must be assigned
         * before the thread starts.
         */
        public KernelMonitorThread() {
        }

        /**
         * The kernel passed is the one being monitored, that is the enclosing instance.
         */
        public KernelMonitorThread(DSSKernelBase kernel) {
        }
        
        /**
         * Override this method to perform cleanup before the monitor thread reports that the process completed.
         */
        protected void onAfterProcessComplete() {

        }

        /**
         * Must be called before the thread starts, since run checks the flag only at its
         * beginning.
         */
        public void enableComputeResourceUsageReporting(String commandName) {
            this.reportComputeResourceUsage = true;
            this.commandName = commandName;
        }
        
        /**
         * Synchronized like the finally block in run, so a target set from another thread is seen
         * there.
         */
        public synchronized void setInterruptOnFailure(Thread toInterrupt) {
            this.toInterrupt = toInterrupt;
        }

        public synchronized void setCloseOnFailure(Closeable toClose) {
            this.toClose = toClose;
        }

        @Override
        public void run() {
            Thread.currentThread().setName("KNL-" + id + "-monitor-" + Thread.currentThread().getId());
            try {
                ComputeResourceUsage cru = null;
                ProcessResourceUsageMonitor resourceMonitorThread = null;

                if (reportComputeResourceUsage) {
                    cru = ComputeResourceUsage.forLocalProcess().reportStartNoFail();
                    resourceMonitorThread = new ProcessResourceUsageMonitor(cru, commandName, process);
                    resourceMonitorThread.start();
                }

                // Output is consumed before waiting, so a child that writes a lot does not block
                // on a full pipe buffer.
                outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                int rv = process.waitFor();
                logger.info("Process done with code " + rv);
                // Locks the kernel, not the thread, so the return code and the cleared process
                // change together for code that locks the kernel.
                synchronized (DSSKernelBase.this) {
                    savedReturnCode = rv;
                    process = null;
                }
                
                // Removing the hook after the exit keeps the JVM hook from killing a finished
                // process and runs the shutdown runnables now.
                tryUnregisterHook();
                outputConsumer.finish();

                if (reportComputeResourceUsage) {
                    resourceMonitorThread.finish(true);
                    cru.reportCompleteNoFail();
                }

                onAfterProcessComplete();

                if (rv != 0) {
                    processExitException = new IOException("Kernel process return code is " + rv);
                }

            } catch (IOException | InterruptedException e) {
                logger.error("Failure while running process", e);

            } finally {
                // Runs on every exit, success included, so the registered thread is interrupted
                // and the closeable closed whenever monitoring ends.
                synchronized (this) {
                    if (toInterrupt != null) {
                        logger.info("KernelMonitorThread done: Interrupting : " + toInterrupt);
                        toInterrupt.interrupt();
                    }
                    if (toClose != null) {
                        logger.error("KernelMonitorThread done:  Closing: " + toClose);
                        IOUtils.closeQuietly(toClose);
                    }
                }
            }

        }
    }
    
    /**
     * Returns without waiting; if the process is already gone, only the killed flag changes.
     */
    @Override
    public void killNoWaitNoException(boolean isManualAbort) {
        killed = true;
        IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());

            try {
                process.evilKill();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                // Runs even when the kill throws, so the hook is not left registered.
                tryUnregisterHook();
            }
            
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }

    /**
     * Same as killNoWaitNoException but kills the process tree, and leaves the killed flag
     * unchanged.
     */
    public void killTreeNoWaitNoException(boolean isManualAbort) {
        final IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());

            try {
                process.evilKillTree();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            } finally {
                tryUnregisterHook();
            }

            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }

    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        killWithoutMercy(false);
    }

    /**
     * A kill IOException propagates after the hook is removed. Joining the monitor waits until the
     * return code is recorded and the output is finished.
     */
    public void killWithoutMercy(boolean killWholeTree) throws IOException, InterruptedException {
        killed = true;
        final IsolableProcess process = this.process;
        if (process != null) {
            logger.warn("Killing kernel " + getId());

            try {
                if(killWholeTree) {
                    process.evilKillWholeTree();
                } else {
                    process.evilKill();
                }
            } finally {
                tryUnregisterHook();
            }

            if (monitorThread != null) {
                monitorThread.join();
                monitorThread = null;
            }
        }
    }

    @Override
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * True once the monitor thread has recorded an exit code.
     */
    public boolean isFinished() {
        return savedReturnCode != null;
    }
    
    /**
     * Call only after isFinished returns true; unboxing a null code throws NullPointerException.
     */
    public int getReturnCode() {
        return savedReturnCode;
    }

    /**
     * The timeout is in milliseconds, as for Thread.join; an interrupt sets the thread's interrupt
     * flag again instead of throwing.
     */
    @Override
    public void waitForShutdownNoException(long timeout) {
        KernelMonitorThread t = monitorThread;
        if (t != null && t.isAlive()) {
            try {
                t.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Interrupted while waiting for logs");
            }
        }
    }

    public void waitForShutdown() throws InterruptedException {
        KernelMonitorThread t = monitorThread;
        if (t != null && t.isAlive()) {
            t.join();
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting kernel tail");
        return smartLogTailBuilder.get();
    }

    /**
     * Sends stdout and stderr both to the INFO log and to the tail builder, so getLogTail sees
     * both streams.
     */
    protected void startStandardTailers() throws IOException {

        this.outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        this.outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));

        this.outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        this.outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    /**
     * Writes the streams to the given files instead of the tail builder, so getLogTail gets no
     * lines from this setup.
     */
    protected void startStandardTailers(FileOutputStream outputLog, FileOutputStream errorLog) throws IOException {

        this.outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        this.outputConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));

        this.outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        this.outputConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(errorLog, true));
    }
    
    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {

        final IsolableProcess process = this.process;
        if (process == null) {
            logger.info("Process was cleaned up by monitoring thread");
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " retcode=" + savedReturnCode);
        } else {
            logger.info("Trying to enrich exception: " + e + " from kernel " + this + " process=" + process + " pid=" + process.getWorkingPid() + " retcode=" + savedReturnCode);
        }

        // Only an EOFException, thrown directly or as the cause, is enriched; any other exception
        // is returned unchanged.
        if ((e instanceof EOFException) || (e.getCause() != null && e.getCause() instanceof EOFException)) {
            Integer returnCode = null;
            // Polls up to 10 times every 100 ms, about one second, because the monitor thread may
            // not have recorded the exit yet.
            for(int i = 0; i < 10; ++i) {
                DKUtils.unsafeSleep(100); // wait for the monitor thread to report that the process finished
                returnCode = this.savedReturnCode; // If null, it is not yet set
                if(returnCode != null) {
                    break;
                }
            }

            // 137 is 128 plus signal 9, the code a SIGKILL gives, as when the kernel kills a
            // process for memory.
            if (returnCode != null && returnCode == 137) { // killed, maybe out of memory

                return new ProcessDiedException("Process died (exit code: " + returnCode + ", killed - maybe out of memory ?)", getLogTail(), null, returnCode);
            } else if (returnCode != null && returnCode != 0) {

                // Example: a code of 1 gives "Process died (exit code: 1)"; a code of 0, or none
                // after the polling, returns the original exception.
                return new ProcessDiedException("Process died (exit code: " + returnCode + ")", getLogTail(), null, returnCode);
            }
        }
        return e;
    }


    /**
     * Field initializers run before the constructor body, so the logger is ready for the shutdown
     * hook even though it is declared last.
     */
    private Logger logger = Logger.getLogger("dku.kernels");
}
