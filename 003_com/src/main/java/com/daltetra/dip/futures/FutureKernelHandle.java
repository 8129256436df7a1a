/*
 * Manages one child future-kernel process and its use by one job at a time. start launches the
 * executable named by DKUFEKBIN with the kernel id, gives it its own temporary folder, and blocks
 * until onRegister supplies the port; only then does it build the RPC client that ping and
 * checkHealthAtEnd use. acquire and release bracket a job: acquire creates an API ticket and
 * captures the caller's job logging context, so the kernel's output is copied into that job's log,
 * and release clears both and expires the ticket. State read from several threads is guarded by
 * the instance lock.
 */
package com.daltetra.dip.futures;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.dataflow.jobrunner.JobBackendLoggingContext;
import com.daltetra.dip.dataflow.jobrunner.PerJobBackendLoggingAppender;
import com.daltetra.dip.hadoop.HadoopLoader;
import com.daltetra.dip.kernels.DSSKernelBase;
import com.daltetra.dip.kernels.DSSKernelManagerBase;
import com.daltetra.dip.rpc.LocalPrivilegedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.INonImpersonatedKernel;
import com.daltetra.dip.security.process.RegularProcess;
import com.daltetra.dip.security.rpc.EncryptedRPC;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SharedSecretUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class FutureKernelHandle extends DSSKernelBase implements INonImpersonatedKernel, DSSKernelManagerBase.KernelHandle {
    /**
     * Attached in start to both the stdout and stderr consumers, so every output line of the
     * kernel passes through it.
     */
    private final JobContextLineSubscription jobMetricsContextLogSniffing = new JobContextLineSubscription();
    /**
     * Default 1.0 means the kernel is rejected once committed memory exceeds its maximum heap.
     */
    private final double memoryCommitRatioKillThreshold = ApplicationConfigurator.getParams().getDoubleParam("dku.futures.kernels.memoryCommitRatioKillThreshold", 1.0);
    /**
     * Zero or any negative value, such as the default -1, turns the absolute check off.
     */
    private final long memoryCommitAbsoluteKillThresholdMB = ApplicationConfigurator.getParams().getLongParam("dku.futures.kernels.memoryCommitAbsoluteKillThresholdMB", -1);
    /**
     * Total time waitForPort allows for registration; the default 600000 ms is ten minutes.
     */
    private final int startTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.futures.kernels.start.timeout.ms", 600000);
    private final int pingTimeoutMs = ApplicationConfigurator.getParams().getIntParam("dku.futures.kernels.ping.timeout.ms", 30000);
    private final APITicketService apiTicketService;
    /**
     * Written once in start, right after launch; volatile so threads that read it without the lock
     * see the new value.
     */
    public volatile Integer pid;

    /**
     * The current holder's job logging context, null while the kernel is free; read from
     * output-consumer threads, hence the synchronized accessors.
     */
    private JobBackendLoggingContext jobMetricsContext;
    private synchronized JobBackendLoggingContext getJobMetricsContext() {
        return jobMetricsContext;
    }
    private synchronized void setJobMetricsContext(JobBackendLoggingContext jobMetricsContext) {
        this.jobMetricsContext = jobMetricsContext;
    }

    /**
     * Created by acquire and cleared by release, so it is non-null only while a job holds the
     * kernel.
     */
    private APITicketService.Ticket ticket;
    public synchronized APITicketService.Ticket  getTicket() {
        return ticket;
    }

    public FutureKernelHandle(String fekId, APITicketService apiTicketService) {
        super(fekId);
        this.apiTicketService = apiTicketService;
    }

    /**
     * Once set, nothing here clears it.
     */
    private boolean sentenced = false;
    public synchronized void sentence() {
        sentenced = true;
    }
    public synchronized boolean isSentenced() {
        return sentenced;
    }

    /**
     * Null until start has seen the port, so checkHealthAtEnd does nothing for a kernel that never
     * finished starting.
     */
    protected LocalPrivilegedIntercomAPIClient apiClient;
    public synchronized LocalPrivilegedIntercomAPIClient getAPIClient() {
        return apiClient;
    }

    public synchronized void setAPIClient(LocalPrivilegedIntercomAPIClient apiClient) {
        this.apiClient = apiClient;
    }

    public int getPort() {
        return port;
    }

    /**
     * Epoch milliseconds of the last acquire, or null while the kernel is free.
     */
    private Long acquired;


    /**
     * The three fields are set under one lock, so synchronized readers see them together; the job
     * context is whatever getCurrentJobContext returns for the calling thread.
     */
    private synchronized void acquireNow(APITicketService.Ticket ticket) {
        acquired = System.currentTimeMillis();
        setJobMetricsContext(JobBackendLoggingContext.getCurrentJobContext());
        this.ticket = ticket;
    }

    public void acquire(String jobId, AuthCtx authCtx, String projectKey) {
        // The label joins kernel id and job id, e.g. kernel "k1" and job "j9" give
        // "fek:k1:job:j9".
        APITicketService.Ticket ticket = apiTicketService.createTicket(authCtx, "fek:" + this.id + ":job:" + jobId, null);
        acquireNow(ticket);
    }

    public void release() {
        APITicketService.Ticket ticket;
        // The fields are swapped out under the lock, and the ticket service is called afterwards
        // without holding it; a second release finds no ticket and expires nothing.
        synchronized (this) {
            ticket = this.ticket;
            acquired = null;
            setJobMetricsContext(null);
            this.ticket = null;
        }

        if (ticket != null) {
            apiTicketService.expireTicket(ticket);
        }
    }

    @Override
    public void killWithoutMercy() throws IOException, InterruptedException {
        // The finally block expires the ticket even when the kill throws; the field itself keeps
        // its reference.
        try {
            super.killWithoutMercy();
        } finally {
            APITicketService.Ticket ticket = this.getTicket();
            if (ticket != null) {
                apiTicketService.expireTicket(ticket);
            }
        }
    }

    public synchronized Long getAcquired() {
        return acquired;
    }

    public void start() throws Exception {
        String fekBin = System.getenv("DKUFEKBIN");
        if (fekBin == null) {
            // An Error, not an Exception, so callers catching Exception do not absorb a missing
            // setting.
            throw new Error("environment variable DKUFEKBIN not defined");
        }
        List<String> args = Lists.newArrayList(fekBin, id);
        ProcessBuilder pb = new ProcessBuilder(args);
        logger.info("Starting future kernel");

        if (HadoopLoader.isKerberosLoginEnabled()) {
            HadoopLoader.addTicketCacheEnvVar(pb.environment());
        }

        SharedSecretUtils.getSharedSecret(true);

        // Per-kernel temporary folder, deleted when the process completes
        File processTmp = DKUApp.getFile("tmp", "feks", id);
        DKUFileUtils.mkdirs(processTmp);
        // The child receives its temporary folder through this variable; the monitor thread
        // deletes it when the process ends.
        pb.environment().put("DKU_JAVA_TMP_DIR", processTmp.getAbsolutePath());


        process = new RegularProcess(pb, ApplicationConfigurator.getBaseFolderF());
        process.start();
        pid = process.getPidIfAvailable();

        startStandardTailers();
        // The standard tailers start first, and the log-sniffing subscription is added to their
        // consumers.
        outputConsumer.withOutputConsumer(jobMetricsContextLogSniffing);
        outputConsumer.withErrorConsumer(jobMetricsContextLogSniffing);

        // Runs after the process exits: a failed delete is only logged, and the shutdown runnables
        // run either way.
        monitorThread = new KernelMonitorThread() {
            @Override
            public void onAfterProcessComplete() {
                logger.debug("Cleaning up FEK temporary folder " + processTmp);
                try {
                    DKUFileUtils.forceDelete(processTmp);
                } catch (IOException e) {
                    logger.warn("Failed to cleanup FEK temporary folder " + processTmp);
                }
                executeOnShutdownRunnables("A shutdown runnable failed while cleaning up resources");
            }
        };

        monitorThread.start();
        // Blocks until the manager's onRegister sets the port; on timeout or interrupt it kills
        // the process and throws, so no client is created.
        waitForPort();

        setAPIClient(new LocalPrivilegedIntercomAPIClient(port, EncryptedRPC.enabled()));
    }

    public void ping() throws Exception {
        // Empty JSON body; the call gets pingTimeoutMs, 30 s by default.
        getAPIClient().postObject("/future/ping", pingTimeoutMs, JsonObject.class, new JsonObject());
    }

    /**
     * Returns quietly when healthy or when no client exists; otherwise throws with a message
     * naming which memory limit was crossed.
     */
    public void checkHealthAtEnd() throws Exception {
        LocalPrivilegedIntercomAPIClient client = getAPIClient();
        if (client != null) {
            int timeout = 15000;
            GarbageCollectionMonitor.MemoryState health = apiClient.postObject("/future/check-health", timeout, GarbageCollectionMonitor.MemoryState.class, new JsonObject());
            // A null reply is reported as a timeout.
            if (health == null) {
                throw new Exception("Timeout when fetching");
            }
            // Byte counts become MB by integer division, e.g. 1,610,612,736 bytes logs as 1536MB.
            logger.infoV("FEK state used_mem=%dMB committed_mem=%dMB max_mem=%dMB average_usage=%.3f amortized_avg_gc_efficiency=%.3f gc_time=%.0fms collections=%d",
                    health.usedMem / (1024 * 1024),
                    health.committedMem / (1024 * 1024),
                    health.maxMem / (1024 * 1024),
                    health.memoryUsage,
                    health.gcEfficiency,
                    health.gcDuration,
                    health.collectionCount
            );

            // The histograms record raw bytes, not MB.
            DSSMetrics.registry().histogram("dku.futures.kernels.usedMemAtRelease").update(health.usedMem);
            DSSMetrics.registry().histogram("dku.futures.kernels.committedMemAtRelease").update(health.committedMem);

            boolean memoryFull = false;
            // After several collections, high usage alone is not enough: usage 0.99 with
            // efficiency 0.03 counts as full, usage 0.99 with efficiency 0.20 does not. With one
            // collection or none, usage above 0.98 is enough.
            if (health.collectionCount > 1) {
                memoryFull = health.memoryUsage > 0.98 && health.gcEfficiency < 0.05;
            } else {
                memoryFull = health.memoryUsage > 0.98;
            }

            if (memoryFull) {
                throw new Exception("Kernel memory seems full and cannot be freed.");
            }
            // With ratio 1.0 and maxMem 4096 MB, committing 4200 MB throws.
            if (health.committedMem > memoryCommitRatioKillThreshold * health.maxMem) {
                throw new Exception("Kernel allocated lots of RAM (ratio), killing it to free memory.");
            }
            // Computed in long arithmetic: a limit of 2048 MB becomes 2,147,483,648 bytes without
            // overflowing int.
            if (memoryCommitAbsoluteKillThresholdMB > 0 && health.committedMem > memoryCommitAbsoluteKillThresholdMB * 1024 * 1024) {
                throw new Exception("Kernel allocated lots of RAM (absolute), killing it to free memory.");
            }
        }
    }

    /**
     * Polls every 300 ms until the port is positive, so with the default budget it makes about
     * 2000 checks before giving up.
     */
    private void waitForPort() throws Exception {
        int loops = 0;
        long start = System.nanoTime();
        try
        {
            // The long literal makes the product long; 600000 × 1000000 would overflow int.
            while (System.nanoTime() - start < startTimeoutMs * 1000000l) {
                loops++;
                // Sleeping first puts the first check 300 ms after launch; an interrupt here goes
                // to the catch below.
                Thread.sleep(300);

                // A null process counts as a kernel that exited before registering, with
                // processExitException attached as the cause.
                if (process == null) {
                    logger.error("Future kernel process died before start");
                    throw new Exception("Future kernel process died before start", processExitException);
                }

                try {
                    int foundPort = getPort();
                    // The port stays at zero or below until onRegister stores the registered
                    // value.
                    if (foundPort > 0) {
                        logger.info("Future kernel registered on port : " + port);
                        return;
                    }
                } catch (Exception e) {
                    // Failures are logged only on loops 5, 15, 25 and so on, roughly every three
                    // seconds.
                    if (loops % 10 == 5) {
                        // Not an error, we'll find out at the end if there's a problem
                        logger.info("Future kernel is not yet ready: ", e);
                    }
                }
            }
        }
        catch (InterruptedException e)
        {
            // The process is killed before the exception is rethrown, so an unregistered kernel is
            // not left running.
            logger.warn("FEK startup was interrupted while waiting for port, killing FEK");
            killNoWaitNoException(false);
            throw e;
        }


        // Reached only when the time budget runs out without registration.
        killNoWaitNoException(false);
        throw new Exception("Timeout reached when starting new kernel: " + startTimeoutMs + "ms");
    }

    /**
     * Called by FutureKernelsManager.onRegister; the value it stores is what ends the waitForPort
     * loop.
     */
    public synchronized void onRegister(int port) {
        this.port = port;
    }

    /**
     * Copies each kernel output line to the log file of the job that holds the kernel; lines are
     * dropped while no job context is set.
     */
    public class JobContextLineSubscription implements DKUtils.LineSubscription {
        @Override
        public synchronized void handle(String line, boolean replace) {
            JobBackendLoggingContext ctx = getJobMetricsContext();
            if (ctx != null) {
                PerJobBackendLoggingAppender.writeToLogFile(ctx, line + "\n");
            }
        }

        /**
         * Holds no resources, so closing does nothing.
         */
        public void close() throws IOException {
        }
    };

    private final DKULogger logger = DKULogger.getLogger("dku.kernels.future");
}
