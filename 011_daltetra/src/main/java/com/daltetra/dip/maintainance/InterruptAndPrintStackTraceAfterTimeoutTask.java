package com.daltetra.dip.maintainance;

import com.daltetra.dip.utils.BackOffStrategy;
import com.daltetra.dip.utils.DKULogger;
import com.google.api.client.util.BackOff;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.quartz.InterruptableJob;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.UnableToInterruptJobException;

/**
 * An abstract job that triggers thread interruption and prints its stacktrace
 * when a timeout is reached.
 * Timeout interval grows exponentially.
 */
public abstract class InterruptAndPrintStackTraceAfterTimeoutTask implements Job, InterruptableJob {

    /**
     * Initial timeout interval in ms
     * after which the stacktrace will be printed.
     */
    public static final int INITIAL_STACKTRACE_TIMEOUT_MS = 300_000;

    /**
     * Maximum timeout interval before which the stacktrace will be printed.
     */
    public static final int MAX_STACKTRACE_TIMEOUT_MS = 7200_000;

    /**
     * Exponential backoff strategy: at each tick we increase the upper bound (maxInterval) so that:
     * stacktraces are printed after initialInterval, then after 2*initialInterval, then 4*initialInterval, then 8*initialInterval, etc.
     */
    private static final BackOffStrategy STACKTRACE_INTERVAL_BACKOFF_STRATEGY = BackOffStrategy
        .expBackOff(INITIAL_STACKTRACE_TIMEOUT_MS, MAX_STACKTRACE_TIMEOUT_MS, 2);

    /**
     * Interval (in ms) between two checks performed by the monitoring thread.
     */
    public static final long MONITOR_EVERY_MS = 300;

    private Thread jobThread;
    private String jobKey;
    private int elapsedMs;
    private long currentTimeout;
    private long cumulativeElapsedMs;
    private volatile JobExecutionException jobException;

    @Override
    public void execute(JobExecutionContext jec) throws JobExecutionException {
        jobKey = jec.getJobDetail().getKey().toString();
        final String parentThreadName = Thread.currentThread().getName();
        // The body runs on its own thread so this Quartz worker thread can watch it. A
        // JobExecutionException from the body is kept and rethrown by execute once the child
        // thread ends.
        jobThread = new Thread(() -> {
            Thread.currentThread().setName(parentThreadName + "-Deferred");
            try {
                executeWithTimeout(jec);
            } catch (JobExecutionException e) {
                jobException = e;
            }
        });

        jobException = null;
        cumulativeElapsedMs = 0;
        jobThread.start();
        elapsedMs = 0;
        BackOff backOff = STACKTRACE_INTERVAL_BACKOFF_STRATEGY.build();
        try {
            currentTimeout = backOff.nextBackOffMillis();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The loop ends only when the child thread dies. An interrupt is a request, so the body
        // must react to it for the job to stop.
        while (jobThread.isAlive()) {
            try {
                Thread.sleep(MONITOR_EVERY_MS);
                // Counts sleep time rather than wall-clock time, so it can fall behind by the time
                // spent checking and logging.
                elapsedMs += MONITOR_EVERY_MS;
                if (elapsedMs >= currentTimeout) {
                    // Updated before printing, so the message reports the total time so far. With
                    // the 300000 ms start and doubling, prints report about 300000, then 900000,
                    // then 2100000 ms.
                    cumulativeElapsedMs += elapsedMs;
                    elapsedMs = 0;
                    currentTimeout = backOff.nextBackOffMillis();
                    printStackTrace();
                    logger.infoV("Job %s, trying to call interrupt() on the job thread.", jobKey);
                    jobThread.interrupt();
                }
            } catch (InterruptedException | IOException e) {
                throw new RuntimeException(e);
            }
        }
        if (jobException != null) {
            throw jobException;
        }
        logger.infoV("Execution of job %s completed.", jobKey);
    }

    private void printStackTrace() {
        // Frames are joined with a newline, a tab and "at " to mimic a Java stack trace. The first
        // frame has no prefix.
        String stackTrace = Arrays.stream(jobThread.getStackTrace())
            .map(StackTraceElement::toString)
            .collect(Collectors.joining(System.lineSeparator() + "\tat "));
        logger.errorV("Execution of job %s is taking longer than %s ms. The job thread stacktrace is: %s",
            jobKey, cumulativeElapsedMs, stackTrace);
    }

    public abstract void executeWithTimeout(JobExecutionContext jec) throws JobExecutionException;

    @Override
    public void interrupt() throws UnableToInterruptJobException {
        logger.errorV("Interrupt was called for job %s. Interrupting underlying thread.", jobKey);
        jobThread.interrupt();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.maint.timeout");

}
