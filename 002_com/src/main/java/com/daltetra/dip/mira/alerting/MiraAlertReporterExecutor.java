/*
 * Runs queued report batches through a delivery callback on a bounded set of worker threads, while
 * a single poller thread decides when to start workers. Callers enqueue through submit, which
 * stores batches in the reports table and wakes the poller; start registers the callback and also
 * schedules a wake every 10 seconds. Each poll reserves batches until the active worker count
 * reaches the configured limit. Each worker assigns, delivers and deletes its batch, then reserves
 * the next one itself. The worker limit, the send switch and activeWorkers are guarded by this
 * object's lock, and shutdown stops both thread pools.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.futures.FutureAborter;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.storage.reporting.MiraReportsTable;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAlertReporterExecutor {
    @Autowired private MiraSettingsDAO settingsDAO;
    @Autowired private TransactionService transactionService;

    private final MiraReportsTable reportsTable;
    private final ExecutorService executor;
    private final ScheduledExecutorService poller;
    /**
     * Set while a poll is queued on the poller, so repeated wakes collapse into one pending poll.
     */
    private final AtomicBoolean wakeQueued = new AtomicBoolean();

    private volatile boolean stopped;

    /**
     * Set once by start; while it is null, poll does nothing.
     */
    private Consumer<List<MiraReportsTable.Report>> delivery;
    /**
     * Becomes true only after resetProcessing succeeds, so the reset runs once per instance.
     */
    private boolean recovered;
    private boolean sendReports = true;
    private int workers;
    /**
     * Counts batches handed to workers and not yet finished; poll raises it and the finally block
     * of run lowers it.
     */
    private int activeWorkers;

    @Autowired
    public MiraAlertReporterExecutor(MiraReportsTable reportsTable) {
        // Starts with 20 workers until initialize or configure sets another count.
        this(reportsTable, 20);
    }

    MiraAlertReporterExecutor(MiraReportsTable reportsTable, int workers) {
        this.reportsTable = reportsTable;
        this.workers = workers;
        ThreadFactory threadFactory = new ThreadFactoryBuilder()
                .setDaemon(true).setNameFormat("mira-alert-reporter-%d").build();
        executor = Executors.newCachedThreadPool(runnable -> FutureAborter.withoutAbortPropagation(
                () -> threadFactory.newThread(runnable)));
        ThreadFactory pollerFactory = new ThreadFactoryBuilder()
                .setDaemon(true).setNameFormat("mira-reporter-poller-%d").build();
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> FutureAborter.withoutAbortPropagation(
                () -> pollerFactory.newThread(runnable)));
    }
    /**
     * Acts only when agent management is enabled; otherwise the constructor defaults stay.
     * Settings are read inside a read transaction, and a stored sender count below 1 makes
     * configure throw.
     */
    @PostConstruct void initialize() throws Exception {
        if (!ApplicationConfigurator.isAgentManagement()) {
            return;
        }
        try (Transaction transaction = transactionService.beginRead()) {
            MiraSettings settings = settingsDAO.getUnsafe();
            configure(settings.sendReports, settings.reportSenders);
        }
    }

    /**
     * Running workers are not stopped; the new values take effect at the next poll or reservation.
     * The wake lets a raised count start more workers right away, and after a lowered count,
     * workers leave once activeWorkers exceeds it.
     */
    public synchronized void configure(boolean sendReports, int workers) {
        if (workers < 1) throw new IllegalArgumentException("Report senders must be positive");
        this.sendReports = sendReports;
        this.workers = workers;
        if (delivery != null) wake();
    }

    /**
     * Later calls, and calls after shutdown, are ignored, so the callback and the 10-second
     * schedule are set only once.
     */
    synchronized void start(Consumer<List<MiraReportsTable.Report>> delivery) {
        if (this.delivery != null || stopped) return;
        this.delivery = delivery;
        poller.scheduleWithFixedDelay(this::wake, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Enqueues before waking so the poll that follows can reserve these reports.
     */
    void submit(List<MiraReportsTable.Report> reports) throws Exception {
        if (stopped) throw new IllegalStateException("Reporter delivery pool is stopped");
        reportsTable.enqueue(reports);
        wake();
    }

    void wake() {
        // compareAndSet lets only one caller queue a poll until that poll begins running.
        if (stopped || !wakeQueued.compareAndSet(false, true)) return;
        try {
            poller.execute(() -> {
                // Cleared before polling so a wake that arrives during the poll queues another
                // pass instead of being lost.
                wakeQueued.set(false);
                poll();
            });
        } catch (RejectedExecutionException exception) {
            // Resets the flag so a rejected submission, as after shutdown, does not block later
            // wakes; the error is logged only while not stopped.
            wakeQueued.set(false);
            if (!stopped) logger.error("Could not wake MIRA reporter consumers", exception);
        }
    }

    /**
     * Holds the lock for the whole pass, so configure, start and shutdown wait for it to finish.
     */
    synchronized void poll() {
        if (delivery == null || stopped) return;
        try (MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(
                MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            // If resetProcessing throws, recovered stays false and the reset runs again on the
            // next poll before anything is reserved.
            if (!recovered) {
                reportsTable.resetProcessing();
                recovered = true;
            }
            if (!sendReports) return;
            // Example: with workers at 20 and 18 active, at most two batches are reserved and
            // dispatched; an empty reserve ends the pass early.
            while (activeWorkers < workers) {
                List<MiraReportsTable.Report> reports = reportsTable.reserve();
                if (reports.isEmpty()) return;
                // Counted before dispatch so the loop condition sees the new worker at once.
                activeWorkers++;
                executor.execute(() -> run(reports));
            }
        } catch (Exception exception) {
            // Restores the interrupt flag and leaves the retry to the 10-second schedule.
            if (exception instanceof InterruptedException) Thread.currentThread().interrupt();
            if (!stopped) logger.error("Could not read the MIRA reporting queue; polling will retry", exception);
        }
    }

    /**
     * After the given batch, keeps reserving further batches on the same thread, so a busy queue
     * does not need a new poll for each batch.
     */
    private void run(List<MiraReportsTable.Report> reports) {
        boolean failed = false;
        try (MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(
                MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            while (!stopped) {
                // Retry until the reports are assigned to this worker before delivering them
                while (!stopped) {
                    try {
                        reportsTable.assignWorker(reports, Thread.currentThread().getName());
                        break;
                    } catch (InterruptedException exception) {
                        // An interrupt skips the retry and reaches the outer handler, which marks
                        // the worker failed.
                        throw exception;
                    } catch (Exception exception) {
                        logger.errorV(exception, "Could not assign a worker to MIRA reports, "
                                + "first report %s; retrying before delivery", reports.get(0).id);
                        TimeUnit.SECONDS.sleep(10);
                    }
                }
                // Stopping or an interrupt here returns before delivery, leaving the reports in
                // the table.
                if (stopped || Thread.currentThread().isInterrupted()) return;
                try {
                    delivery.accept(reports);
                } catch (Exception exception) {
                    if (stopped || Thread.currentThread().isInterrupted()) return;
                    logger.warnV("Failed to process %s MIRA reports, first report %s (%s)",
                            reports.size(), reports.get(0).id, exception.getClass().getSimpleName());
                }
                if (stopped || Thread.currentThread().isInterrupted()) return;
                // Cleanup retries every 10 seconds and never calls delivery again for this batch.
                while (!stopped) {
                    try {
                        reportsTable.deleteCompleted(reports);
                        break;
                    } catch (InterruptedException exception) {
                        throw exception;
                    } catch (Exception exception) {
                        logger.errorV(exception, "Could not remove completed MIRA reports, "
                                + "first report %s; retrying cleanup without resending", reports.get(0).id);
                        TimeUnit.SECONDS.sleep(10);
                    }
                }
                // Reserving under the lock keeps the limit check consistent with poll and
                // configure. Example: with workers lowered from 20 to 5 and 7 active, the worker
                // that sees 7 exits, the next sees 6 and exits, and one that then sees 5 keeps
                // going.
                synchronized (this) {
                    if (stopped || !sendReports || activeWorkers > workers) return;
                    List<MiraReportsTable.Report> next = reportsTable.reserve();
                    if (next.isEmpty()) return;
                    reports = next;
                }
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            failed = true;
        } catch (Exception exception) {
            failed = true;
            logger.error("MIRA reporter consumer failed; polling will retry", exception);
        } finally {
            // Always frees the slot. A normal exit wakes the poller to fill it, while a failed
            // worker leaves that to the scheduled poll.
            synchronized (this) {activeWorkers--;}
            if (!failed) wake();
        }
    }

    <T> T send(Callable<T> delivery) throws Exception {
        // Wraps one outbound delivery: the check through TransactionContext runs first, and if the
        // thread is already interrupted it throws InterruptedException before the call without
        // clearing the flag.
        TransactionContext.assertNoAttachedTransaction();
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Reporter delivery interrupted");
        }
        return delivery.call();
    }

    /**
     * Marks stopped before stopping the pools, so wake and poll failures caused by shutdown are
     * not logged as errors. shutdownNow interrupts running workers, and they exit at their next
     * check.
     */
    @PreDestroy synchronized void shutdown() {
        stopped = true;
        poller.shutdownNow();
        executor.shutdownNow();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.reporters");
}
