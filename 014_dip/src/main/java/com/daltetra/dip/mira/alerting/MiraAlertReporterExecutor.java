/*
 * Delivers reports queued in a persistent table to a consumer callback, using at most the
 * configured number of concurrent pool tasks. submit enqueues and calls wake, and so does a
 * 10-second schedule that start sets up. wake merges concurrent requests into one poll task on the
 * single poller thread. poll reserves batches while slots are free and hands each to run. run
 * assigns, delivers and deletes its batch, then reserves the next one itself. Settings are read at
 * startup, configure can change them later, and shutdown makes every loop and pool stop.
 */
package com.daltetra.dip.mira.alerting;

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
    @Autowired
    private MiraSettingsDAO settingsDAO;

    @Autowired
    private TransactionService transactionService;

    private final MiraReportsTable reportsTable;
    private final ExecutorService executor;
    private final ScheduledExecutorService poller;
    /**
     * True from the moment a poll task is queued until it starts running, so a burst of wake calls
     * adds only one poll task to the poller.
     */
    private final AtomicBoolean wakeQueued = new AtomicBoolean();
    /**
     * Volatile because wake and the worker loops read it without holding the monitor, and they
     * must see shutdown promptly.
     */
    private volatile boolean stopped;
    private Consumer<List<MiraReportsTable.Report>> delivery;
    /**
     * Set only after resetProcessing succeeds, so a failing reset is tried again on the next poll.
     */
    private boolean recovered;
    private boolean sendReports = true;
    private int workers;
    /**
     * Counts batches handed to the pool whose run has not yet finished. It is guarded by this
     * object's monitor, and poll compares it with workers.
     */
    private int activeWorkers;

    @Autowired
    public MiraAlertReporterExecutor(MiraReportsTable reportsTable) {
        // Twenty slots apply only until initialize replaces them with the stored reportSenders
        // setting.
        this(reportsTable, 20);
    }

    MiraAlertReporterExecutor(MiraReportsTable reportsTable, int workers) {
        this.reportsTable = reportsTable;
        this.workers = workers;
        ThreadFactory threads = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("mira-alert-reporter-%d")
                .build();
        // Each active worker occupies one task.
        executor = Executors.newCachedThreadPool(runnable -> FutureAborter.withoutAbortPropagation(() -> threads.newThread(runnable)));
        ThreadFactory pollingThreads = new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat("mira-reporter-poller-%d")
                .build();
        // A single thread, so poll tasks and the scheduled wakes run one after another, never
        // concurrently.
        poller = Executors.newSingleThreadScheduledExecutor(runnable -> FutureAborter.withoutAbortPropagation(() -> pollingThreads.newThread(runnable)));
    }

    @PostConstruct
    void initialize() throws Exception {
        try (Transaction ignored = transactionService.beginRead()) {
            MiraSettings settings = settingsDAO.getUnsafe();
            configure(settings.sendReports, settings.reportSenders);
        }
    }

    /**
     * Rejects zero or negative counts. Lowering the limit does not interrupt running workers. For
     * example, going from 3 to 1 with 3 active: two finishing workers see 3 > 1 and then 2 > 1 and
     * leave, and the last sees 1 > 1 false and keeps going.
     */
    public synchronized void configure(boolean sendReports, int workers) {
        if (workers < 1) {
            throw new IllegalArgumentException("Report senders must be positive");
        }
        this.sendReports = sendReports;
        this.workers = workers;
        // Before start there is no consumer, so a wake would find nothing to do.
        if (delivery != null) {
            wake();
        }
    }

    /**
     * A second call, or a call after shutdown, is ignored. The schedule polls at once, then every
     * 10 seconds after each wake finishes.
     */
    synchronized void start(Consumer<List<MiraReportsTable.Report>> delivery) {
        if (this.delivery != null || stopped) {
            return;
        }
        this.delivery = delivery;
        poller.scheduleWithFixedDelay(this::wake, 0, 10, TimeUnit.SECONDS);
    }

    void submit(List<MiraReportsTable.Report> reports) throws Exception {
        if (stopped) {
            throw new IllegalStateException("Reporter delivery pool is stopped");
        }
        // Enqueued before the wake, so the poll it triggers can reserve these reports.
        reportsTable.enqueue(reports);
        wake();
    }

    void wake() {
        if (stopped || !wakeQueued.compareAndSet(false, true)) {
            return;
        }
        try {
            poller.execute(() -> {
                // Cleared before polling, so a wake arriving during this poll queues a fresh task
                // instead of being dropped.
                wakeQueued.set(false);
                poll();
            });
        } catch (RejectedExecutionException e) {
            // Cleared so later wakes can try again. A rejection after shutdown is expected, so it
            // is not logged.
            wakeQueued.set(false);
            if (!stopped) {
                logger.error("Could not wake MIRA reporter consumers", e);
            }
        }
    }

    synchronized void poll() {
        if (delivery == null || stopped) {
            return;
        }
        try (MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (!recovered) {
                reportsTable.resetProcessing();
                recovered = true;
            }
            if (!sendReports) {
                return;
            }
            // For example, with 20 slots and 18 active, at most 2 batches are reserved. The loop
            // stops early once reserve returns an empty list.
            while (activeWorkers < workers) {
                var reports = reportsTable.reserve();
                if (reports.isEmpty()) {
                    return;
                }
                // Counted before the task is submitted, so the slot is taken even before the task
                // starts.
                activeWorkers++;
                executor.execute(() -> run(reports));
            }
        } catch (Exception e) {
            // Restores the interrupt flag that catching InterruptedException cleared.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            if (!stopped) {
                logger.error("Could not read the MIRA reporting queue; polling will retry", e);
            }
        }
    }

    private void run(List<MiraReportsTable.Report> reports) {
        var failed = false;
        try (MiraLogsService.AttachedLogContext ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            while (!stopped) {
                // Assignment is retried every 10 seconds until it succeeds or the executor stops.
                // An interrupt leaves through the outer handler.
                while (!stopped) {
                    try {
                        reportsTable.assignWorker(reports, Thread.currentThread().getName());
                        break;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.errorV(e, "Could not assign a worker to MIRA reports, first report %s; retrying before delivery", reports.get(0).id);
                        TimeUnit.SECONDS.sleep(10);
                    }
                }
                if (stopped || Thread.currentThread().isInterrupted()) {
                    return;
                }
                try {
                    delivery.accept(reports);
                } catch (Exception e) {
                    if (stopped || Thread.currentThread().isInterrupted()) {
                        return;
                    }
                    logger.warnV("Failed to process %s MIRA reports, first report %s (%s)", reports.size(), reports.get(0).id, e.getClass().getSimpleName());
                }
                if (stopped || Thread.currentThread().isInterrupted()) {
                    return;
                }
                // Cleanup is retried on its own every 10 seconds, without calling the consumer
                // again.
                while (!stopped) {
                    try {
                        reportsTable.deleteCompleted(reports);
                        break;
                    } catch (InterruptedException e) {
                        throw e;
                    } catch (Exception e) {
                        logger.errorV(e, "Could not remove completed MIRA reports, first report %s; retrying cleanup without resending", reports.get(0).id);
                        TimeUnit.SECONDS.sleep(10);
                    }
                }
                // Under the monitor the worker reserves the next batch and keeps its slot. It
                // leaves if stopped, if sending is off, or if more workers are active than
                // allowed.
                synchronized (this) {
                    if (stopped || !sendReports || activeWorkers > workers) {
                        return;
                    }
                    var next = reportsTable.reserve();
                    if (next.isEmpty()) {
                        return;
                    }
                    reports = next;
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            failed = true;
        } catch (Exception e) {
            failed = true;
            logger.error("MIRA reporter consumer failed; polling will retry", e);
        } finally {
            // Frees the slot. Only a normal exit wakes a poll to refill it at once; after a
            // failure the 10-second schedule picks the work up.
            synchronized (this) {
                activeWorkers--;
            }
            if (!failed) {
                wake();
            }
        }
    }

    <T> T send(Callable<T> delivery) throws Exception {
        // Delivery must not run inside an attached transaction, and it is skipped if the thread
        // was already interrupted.
        TransactionContext.assertNoAttachedTransaction();
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Reporter delivery interrupted");
        }
        return delivery.call();
    }

    @PreDestroy
    synchronized void shutdown() {
        // Set before the pools are shut down, so wake, poll and run see it and exit. shutdownNow
        // also interrupts workers that are sleeping or delivering.
        stopped = true;
        poller.shutdownNow();
        executor.shutdownNow();
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.reporters");
}
