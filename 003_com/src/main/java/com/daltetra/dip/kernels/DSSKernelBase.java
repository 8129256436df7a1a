/*
 * Runs and supervises one external kernel process, labelled by an id, and reports how it ended. A
 * subclass is expected to set process and monitorThread; the monitor thread pumps the process
 * streams into outputConsumer, waits for exit, stores the code in savedReturnCode and clears
 * process. A JVM shutdown hook registered in the constructor force-kills a still-running process,
 * and either that hook or tryUnregisterHook runs the onShutdown callbacks. Callers can kill the
 * process, wait for the monitor, read a log tail, or turn an EOF from the kernel into a
 * ProcessDiedException carrying the exit code.
 */
package com.daltetra.dip.kernels;

import com.daltetra.dip.exceptions.ProcessDiedException;
import com.daltetra.dip.security.process.IsolableProcess;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.SmartLogTail;

import java.io.Closeable;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DSSKernelBase implements IDSSKernelBase {
    protected String id;
    protected volatile int port;

    protected IsolableProcess process = null;
    /**
     * Stays null until the monitor thread records the exit code; isFinished, getReturnCode and
     * maybeRethrowAsProcessDied all read it.
     */
    protected volatile Integer savedReturnCode;

    protected Exception processExitException;
    protected KernelMonitorThread monitorThread;
    protected final DKUtils.ExecOutputConsumer outputConsumer;
    protected final DKUtils.SmartLogTailBuilder smartLogTailBuilder;
    private Thread shutdownHook;
    /**
     * Callbacks run at most once per registration, because whichever of the shutdown hook or
     * tryUnregisterHook gets there first runs them and then clears the list while holding its
     * lock.
     */
    protected LinkedList<Runnable> onShutdown = new LinkedList<Runnable>();
    protected boolean manuallyAborted;
    protected volatile boolean killed;

    public DSSKernelBase(String id) {
        this(id, new DKUtils.SmartLogTailBuilder());
    }

    public DSSKernelBase(String id, DKUtils.SmartLogTailBuilder smartLogTailBuilder) {
        setId(id);
        this.smartLogTailBuilder = smartLogTailBuilder;
        // Output-pumping threads are named from the id, so a kernel's threads can be told apart in
        // thread dumps.
        this.outputConsumer = new DKUtils.ExecOutputConsumer().withThreadsBaseName("KNL-" + id);
        this.shutdownHook = new Thread(new Runnable() {
            @Override
            public void run() {
                // Reads process into a local, so the monitor thread setting the field to null
                // during exit cannot cause a null dereference between the check and the kill.
                killed = true;
                DSSKernelBase that = DSSKernelBase.this;
                IsolableProcess p = that.process;
                if (p != null) {
                    try {
                        p.evilKill();
                    } catch (IOException e) {
                        logger.error("Could not stop kernel " + that.id, e);
                    }
                }
                synchronized (that.onShutdown) {
                    for (Runnable r : that.onShutdown) {
                        r.run();
                    }
                    that.onShutdown.clear();
                }
            }
        });
        // Stays registered until tryUnregisterHook runs, so the JVM keeps a reference to this
        // instance until then.
        Runtime.getRuntime().addShutdownHook(this.shutdownHook);
    }

    protected synchronized void tryUnregisterHook() {
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (Throwable t) {
                logger.warn("Failed to remove shutdownHook", t);
            }
            shutdownHook = null;
        }
        synchronized (onShutdown) {
            for (Runnable r : onShutdown) {
                r.run();
            }
            onShutdown.clear();
        }
    }

    /**
     * Watches the process to its end and then wakes or closes whatever a caller registered, so
     * that caller is not left blocked on a dead kernel.
     */
    protected class KernelMonitorThread extends Thread {
        protected Thread toInterrupt;
        protected Closeable toClose;

        public KernelMonitorThread() {
        }

        public synchronized void setInterruptOnFailure(Thread toInterrupt) {
            this.toInterrupt = toInterrupt;
        }

        public synchronized void setCloseOnFailure(Closeable toClose) {
            this.toClose = toClose;
        }

        @Override
        @SuppressWarnings("SynchronizeOnNonFinalField")
        public void run() {
            Thread.currentThread().setName("KNL-" + id + "-monitor-" + Thread.currentThread().getId());
            try {
                try {
                    // Needs process to be non-null when the thread starts; the consumer is started
                    // before waitFor so the child cannot block on a full output pipe.
                    outputConsumer.start(process.getInputStream(), process.getErrorStream(), process.getOutputStream());
                    int rv = process.waitFor();
                    logger.info("Process done with code " + rv);
                    // The return code and the cleared process change together under the instance
                    // lock, so no reader sees isFinished true while process is still set.
                    synchronized(DSSKernelBase.this) {
                        savedReturnCode = rv;
                        process = null;
                    }
                    tryUnregisterHook();
                    outputConsumer.finish();
                    if (rv != 0) {
                        processExitException = new IOException("Kernel process return code is " + rv);
                    }
                } catch (IOException e) {
                    logger.error("Failure while running process", e);
                } catch (InterruptedException e) {
                    logger.error("Failure while running process", e);
                }
            } finally {
                // Runs whether the process ended normally, failed or was interrupted, so a
                // registered thread is always interrupted and a registered stream always closed.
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

    @Override
    public void killNoWaitNoException(boolean isManualAbort) {
        killed = true;
        // Local copy, because the monitor thread may null the field concurrently.
        IsolableProcess p = process;
        if (p != null) {
            logger.warn("Killing kernel " + getId());
            try {
                p.evilKill();
                tryUnregisterHook();
            } catch (IOException e) {
                logger.warn("failed to kill kernel", e);
            }
            // Only recorded when a live process was actually found and a kill was attempted.
            if (isManualAbort) {
                manuallyAborted = true;
            }
        }
    }

    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        killed = true;
        IsolableProcess p = process;
        if (p != null) {
            logger.warn("Killing kernel " + getId());
            p.evilKill();
            tryUnregisterHook();
            // Blocks until the monitor has stored the return code, so isFinished is true after
            // this returns if a monitor was running.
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

    public boolean isFinished() {
        return savedReturnCode != null;
    }

    /**
     * Unboxes savedReturnCode, so it throws NullPointerException if called before isFinished
     * returns true.
     */
    public int getReturnCode() {
        return savedReturnCode;
    }

    @Override
    public void waitForShutdownNoException(long timeout) {
        KernelMonitorThread t = monitorThread;
        if (t != null && t.isAlive()) {
            try {
                // Waits at most timeout ms and does not report whether the monitor actually
                // finished; an interrupt is re-flagged on the current thread instead of thrown.
                t.join(timeout);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.info("Interrupted while waiting for logs");
            }
        }
    }

    @Override
    public SmartLogTail getLogTail() {
        logger.info("Getting kernel tail");
        return smartLogTailBuilder.get();
    }

    /**
     * Sends stdout and stderr both to the log at INFO and to smartLogTailBuilder, which is what
     * getLogTail later returns.
     */
    protected void startStandardTailers() throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.TailerLineSubscription(smartLogTailBuilder));
    }

    /**
     * Same INFO logging, but the output goes to the given files instead of the log tail, so
     * getLogTail gets nothing from these streams.
     */
    protected void startStandardTailers(FileOutputStream outputLog, FileOutputStream errorLog) throws IOException {
        outputConsumer.withOutputConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withOutputConsumer(new DKUtils.OutputStreamSubscription(outputLog, true));
        outputConsumer.withErrorConsumer(new DKUtils.LoggingLineSubscription(Level.INFO));
        outputConsumer.withErrorConsumer(new DKUtils.OutputStreamSubscription(errorLog, true));
    }

    @Override
    public IOException maybeRethrowAsProcessDied(IOException e) {
        logger.info("Trying to enrich exception: " + e + " from kernel " + this + " process=" + process + " pid=" + (process != null ? process.getWorkingPid() : "??") + " retcode="  +savedReturnCode);
        // Only an EOF, thrown directly or as the cause, is treated as a sign that the process may
        // have died; any other exception is returned unchanged.
        if (e instanceof java.io.EOFException || (e.getCause() != null && e.getCause() instanceof java.io.EOFException)) {
            // wait briefly for the process exit code
            Integer returnCode = null;
            // Polls up to 10 times at 100 ms, about 1 s in all, giving the monitor thread time to
            // record the exit code.
            for (int i = 0; i < 10; i++) {
                DKUtils.unsafeSleep(100L);
                returnCode = savedReturnCode;
                if (returnCode != null) {
                    break;
                }
            }
            // For example, exit code 137 gives "killed - maybe out of memory ?", 1 gives "Process
            // died (exit code: 1)", and 0 or no code within the wait returns the original
            // exception.
            if (returnCode != null && returnCode == 137) {
                return new ProcessDiedException("Process died (exit code: " + returnCode + ", killed - maybe out of memory ?)", getLogTail(), null);
            } else if (returnCode != null && returnCode != 0) {
                return new ProcessDiedException("Process died (exit code: " + returnCode + ")", getLogTail(), null);
            } else {
                return e;
            }
        } else {
            return e;
        }
    }
    private Logger logger = Logger.getLogger("dku.kernels");
}
