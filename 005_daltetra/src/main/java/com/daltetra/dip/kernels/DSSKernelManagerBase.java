/*
 * Keeps a pool of started kernel processes that jobs can reuse. acquireKernel takes a free kernel
 * that answers ping, or starts one on the calling thread. releaseKernel either destroys the kernel
 * or, when reuse is on, queues it on returnedKernels. PoolReturnerThread drains that queue,
 * health-checks each kernel and puts it back on the free list up to getMaxFreeKernels, while
 * PoolMaintainerThread tops the free list up to getTargetMinFreeKernels. The free and used lists
 * are guarded by the manager's monitor, and kernels are killed outside it. invalidateKernels kills
 * the free kernels and, with reuse on, sentences the rest so they are destroyed at their next pool
 * transition.
 */
package com.daltetra.dip.kernels;

import com.codahale.metrics.Gauge;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class DSSKernelManagerBase<T extends DSSKernelManagerBase.KernelHandle> {

    /**
     * Operations the manager calls on one kernel. An exception from start, ping or
     * checkHealthAtEnd makes the manager treat the kernel as unusable. sentence marks the kernel
     * for destruction at its next pool transition. acquire and release bracket one job's use.
     */
    public interface KernelHandle {
        void start() throws Exception;

        String getId();

        void sentence();

        void killWithoutMercy() throws IOException, InterruptedException;

        void ping() throws Exception;

        boolean isSentenced();

        void checkHealthAtEnd() throws Exception;

        void acquire(String jobId, AuthCtx authCtx, String projectKey);

        void release();
    }

    /**
     * Values are read when used, not cached. The target minimum and canReuseKernels are read on
     * each loop or call, and the free-list cap on each return. The check interval and start wait
     * are read once, when the maintainer thread starts.
     */
    public interface KernelManagerConfig {
        int getTargetMinFreeKernels();

        int getMaxFreeKernels();

        int getPoolCheckInterval();

        int getPoolStartWait();

        boolean canReuseKernels();
    }

    private final DKULogger logger;
    private final String metricsPrefix;
    private final KernelManagerConfig config;
    /**
     * Released kernels waiting for the returner thread's health check. The queue is unbounded, so
     * put in releaseKernel does not wait for capacity.
     */
    private final LinkedBlockingQueue<T> returnedKernels = new LinkedBlockingQueue<>();
    /**
     * Kernels between createKernelHandle and the end of start(), keyed by id. It is a concurrent
     * map because newKernel adds and removes entries without holding the monitor, while
     * invalidateKernels iterates it under the monitor.
     */
    private final Map<String, T> startingKernels = Maps.newConcurrentMap();

    /**
     * Builds an unstarted handle with the given id; newKernel then registers and starts it.
     */
    protected abstract T createKernelHandle(final String id);
    protected T getStarting(String id) {
        return startingKernels.get(id);
    }

    /**
     * Registers gauges for the free and in-use counts, each read under the manager's monitor. Call
     * this only once, because the metrics registry rejects a second registration under the same
     * name.
     */
    public void onStart() {
        DSSMetrics.registry().register(metricsPrefix + ".pool.freeKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                return getFreeKernelCount();
            }
        });
        DSSMetrics.registry().register(metricsPrefix + ".pool.inUseKernels", new Gauge<Integer>() {
            @Override
            public Integer getValue() {
                synchronized (DSSKernelManagerBase.this) {
                    return usedKernels.size();
                }
            }
        });
    }

    public DSSKernelManagerBase(DKULogger logger, String metricsPrefix, String processType, KernelManagerConfig config) {
        this.processType = processType;
        this.logger = logger;
        this.metricsPrefix = metricsPrefix;
        this.config = config;
    }


    public int getFreeKernelCount() {
        synchronized (this) {
            return freeKernels.size();
        }
    }

    /**
     * Starts the kernel outside the monitor, with the whole start timed. The kernel is listed in
     * startingKernels only while start() runs. The finally removes the entry whether start
     * succeeds or throws, and a start exception propagates to the caller.
     */
    private T newKernel() throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix+".startKernel")) {
            String id = processType + "-" + SecretKeyGenerator.generate(8);
            logger.info("Starting new "+processType+" " + id);
            T kernel = createKernelHandle(id);
            startingKernels.put(kernel.getId(), kernel);
            try {
                kernel.start();
                logger.info(processType +" " + kernel.getId() + " started and ready to work");
            } catch (Exception e) {
                logger.warn(processType+" failed to start, remove from list");
                throw e;
            } finally {
                startingKernels.remove(kernel.getId());
            }
            return kernel;
        }
    }

    /**
     * In-use, returned and starting kernels are only sentenced when reuse is on; otherwise
     * releaseKernel destroys them anyway. Free kernels are taken out under the lock and killed
     * after it is released, so slow kills do not hold the lock.
     */
    public void invalidateKernels() {
        DSSMetrics.registry().meter(metricsPrefix + ".globalInvalidations").mark();
        logger.info("Invalidating all " + processType + "s");
        List<T> toKill;
        synchronized (this) {
            if (config.canReuseKernels()) {
                for (T kernel : this.usedKernels) {
                    kernel.sentence();
                }
                for (T kernel : returnedKernels) {
                    kernel.sentence();
                }
                for (T kernel : startingKernels.values()) {
                    kernel.sentence();
                }
            }
            toKill = Lists.newArrayList(freeKernels);
            freeKernels.clear();
        }
        for (T kernel : toKill) {
            destroyKernel(kernel);
        }
    }

    /**
     * freeKernels holds started kernels ready to hand out, and acquireKernel takes from its end.
     * usedKernels holds kernels currently held by a job. Both are touched only under the monitor,
     * and a kernel must be in neither when it is destroyed.
     */
    private final String processType;
    private final List<T> freeKernels = new ArrayList<>();
    private final List<T> usedKernels = new ArrayList<>();

    /**
     * Removes the kernel from usedKernels under the monitor, then does the slower release or
     * destroy outside it. With reuse on, release() runs before isSentenced is checked, so a kernel
     * sentenced during the job is destroyed rather than queued.
     */
    public void releaseKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix+".releasedKernels").mark();
        logger.info("Release " + processType + " " + kernel.getId());
        synchronized (this) {
            assert usedKernels.contains(kernel);
            assert !freeKernels.contains(kernel);
            usedKernels.remove(kernel);
        }

        if (config.canReuseKernels()) {
            kernel.release();
            if (kernel.isSentenced()) {
                logger.info(processType+" " + kernel.getId() + " has been marked for removal, destroying it");
                destroyKernel(kernel);
            } else {
                try {
                    returnedKernels.put(kernel);
                } catch (InterruptedException e) {
                    // Restores the interrupt status. The kernel is then destroyed instead of
                    // queued.
                    Thread.currentThread().interrupt();
                    logger.info("Failed to return the " + processType, e);
                    destroyKernel(kernel);
                }
            }
        } else {
            logger.info("Not reusing kernels");
            destroyKernel(kernel);
        }
    }

    /**
     * Sentencing first makes releaseKernel destroy the kernel instead of queuing it. With reuse
     * off, releaseKernel destroys it anyway.
     */
    public void releaseAndKillKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix+".releasedAndKilledKernels").mark();
        if (config.canReuseKernels()) {
            kernel.sentence();
        }
        releaseKernel(kernel);
    }

    /**
     * Waits the start delay once, then loops. While the free list is below the target, it starts
     * one kernel per iteration with no sleep in between, so the pool refills back to back.
     * Otherwise it sleeps the check interval.
     */
    public class PoolMaintainerThread extends Thread {

        @Override
        public void run() {
            int start = config.getPoolStartWait();
            DKUtils.unsafeSleep(start);
            int checkInterval = config.getPoolCheckInterval();

            logger.info("Starting " +  processType + " pool thread");
            while (!stop.get()) {
                int poolSize = config.getTargetMinFreeKernels();

                int currentFreeSize;
                // The count is only a snapshot. Kernels handed back by the returner thread
                // meanwhile can leave the free list above the target after the add.
                synchronized (DSSKernelManagerBase.this) {
                    currentFreeSize = freeKernels.size();
                }

                if (currentFreeSize < poolSize) {
                    try {
                        logger.info(String.format("Background thread creating new kernel ( %d / %d )", currentFreeSize + 1, poolSize));
                        DSSMetrics.registry().meter(metricsPrefix+".backgroundThreadKernelCreated").mark();
                        T createdKernel = newKernel();
                        boolean sentenced;
                        synchronized (DSSKernelManagerBase.this) {
                            // Checked under the monitor because invalidateKernels may have
                            // sentenced the kernel while it sat in startingKernels. Such a kernel
                            // is destroyed instead of pooled.
                            sentenced = config.canReuseKernels() && createdKernel.isSentenced();
                            if (!sentenced) {
                                freeKernels.add(createdKernel);
                            }
                        }
                        if (sentenced) {
                            destroyKernel(createdKernel);
                        }
                    } catch (Throwable t) {
                        logger.error("Failed to create new kernel", t);
                        DKUtils.unsafeSleep(checkInterval);
                    }
                } else {
                    DKUtils.unsafeSleep(checkInterval);
                }
            }
        }

    }

    /**
     * Callers must already have removed the kernel from both lists; the asserts check this only
     * when Java assertions are enabled. Kill failures are logged and swallowed, so this never
     * throws to its caller.
     */
    private void destroyKernel(T kernel) {
        DSSMetrics.registry().meter(metricsPrefix+".destroyedKernels").mark();
        synchronized (this) {
            assert !freeKernels.contains(kernel);
            assert !usedKernels.contains(kernel);
        }
        try {
            kernel.killWithoutMercy();
        } catch (Exception e) {
            logger.error("Failure while destroying the kernel", e);
        }
        logger.info("Destroyed " + processType + " " + kernel.getId());
    }

    /**
     * Takes released kernels one at a time. Every rejection path throws inside the inner try, so
     * the single catch destroys the kernel. isSentenced is checked before the health check to skip
     * it for doomed kernels, and again under the monitor just before the kernel joins the free
     * list. take() blocks, so a thread waiting on an empty queue leaves only through an interrupt,
     * which breaks the loop.
     */
    public class PoolReturnerThread extends Thread {

        @Override
        public void run() {
            logger.info("Starting "+processType+" returner thread");
            while (!stop.get()) {
                try {
                    T kernel = returnedKernels.take();
                    try {
                        if (kernel.isSentenced()) {
                            throw new Exception("No need to return "+processType+", it was sentenced");
                        }
                        kernel.checkHealthAtEnd();

                        int maxFreeKernels = config.getMaxFreeKernels();
                        synchronized (DSSKernelManagerBase.this) {
                            if (kernel.isSentenced()) {
                                throw new Exception("No need to return "+processType+", it was sentenced");
                            }
                            // Caps the free list. For example, with a max of 4 and 4 free kernels,
                            // the returned kernel is destroyed rather than kept.
                            if (freeKernels.size() >= maxFreeKernels) {
                                throw new Exception("Already enough free "+processType+"s " + freeKernels.size() + " >= " + maxFreeKernels + ")");
                            } else {
                                DSSMetrics.registry().meter(metricsPrefix+".keptReturnedKernels").mark();
                                freeKernels.add(kernel);
                                logger.debugV("%s %s is in good shape, returning it to pool (now free=%d)", processType, kernel.getId(), freeKernels.size());
                            }
                        }
                    } catch (Exception ex) {
                        DSSMetrics.registry().meter(metricsPrefix+".unkeptReturnedKernels").mark();
                        logger.info(processType+" " + kernel.getId() + " has ceased to be useful.", ex);
                        destroyKernel(kernel);
                    }

                } catch (InterruptedException e1) {
                    Thread.currentThread().interrupt();
                    logger.warn("Failed to get a kernel to return", e1);
                    break;
                }
            }
        }

    }

    /**
     * Takes from the end of the free list, pinging under the monitor until a kernel answers. For
     * example, with free [a, b, c], if c fails ping and b answers, b is returned, c is destroyed
     * after the monitor is released, and a stays free. With none left, a kernel is started
     * synchronously. It joins usedKernels only after acquire succeeds. A RuntimeException from
     * acquire destroys the kernel and is rethrown.
     */
    public T acquireKernel(final String jobId, AuthCtx authCtx, String projectKey) throws Exception {
        try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(metricsPrefix+".acquireKernel")) {
            T kernel = null;
            logger.debug("Acquiring a " + processType);

            {
                List<T> toKill = new ArrayList<>();
                synchronized (this) {
                    while (!freeKernels.isEmpty() && kernel == null) {
                        kernel = freeKernels.remove(freeKernels.size() - 1);
                        try {
                            kernel.ping();
                        } catch (Exception e) {
                            toKill.add(kernel);
                            kernel = null;
                        }
                    }
                }
                for (T k : toKill) {
                    logger.warn(processType+" " + k.getId() + " not usable anymore, destroying it");
                    destroyKernel(k);
                }
            }


            if (kernel == null) {
                logger.info("No working "+processType+" available in pool, starting a new one");
                DSSMetrics.registry().meter(metricsPrefix+".synchronousKernelCreated").mark();
                try (DSSMetrics.TimeCtx tctx2 = DSSMetrics.timeCtx(metricsPrefix+".synchronousKernelCreation")) {
                    kernel = newKernel();
                }
            }

            try {
                kernel.acquire(jobId, authCtx, projectKey);
            } catch (RuntimeException e) {
                destroyKernel(kernel);
                throw e;
            }

            synchronized (this) {
                usedKernels.add(kernel);
            }

            return kernel;
        }
    }

    /**
     * Checked by both pool threads at the top of each iteration.
     */
    AtomicBoolean stop = new AtomicBoolean(false);

    /**
     * Linear scans by id under the monitor; they return null when no kernel matches.
     */
    synchronized T getFreeKernel(String id) {
        return freeKernels.stream().filter(k -> k.getId().equals(id)).findFirst().orElse(null);
    }

    synchronized int getUsedKernelsSize() {
        return usedKernels.size();
    }

    public synchronized T getUsedKernel(String id) {
        return usedKernels.stream().filter(k -> k.getId().equals(id)).findFirst().orElse(null);
    }

}
