package com.daltetra.dip.kernel;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Builds the threads of a kernel pool, named after the pool: one scheduled thread for the periodic
 * maintenance, one thread for the dispatch loop, and a growing pool for the request completion
 * handlers. All are daemon threads, so that a pool never keeps the process alive.
 */
public class KernelPoolThreadFactory {
    private final String kernelPoolName;

    public KernelPoolThreadFactory(String kernelPoolName) {
        this.kernelPoolName = kernelPoolName;
    }

    public ScheduledExecutorService buildMaintenanceThreadPool() {
        return Executors.newSingleThreadScheduledExecutor(threadFactory("maintenance"));
    }

    public ExecutorService buildDispatcherThreadPool() {
        return Executors.newSingleThreadExecutor(threadFactory("dispatcher"));
    }

    public ExecutorService buildRequestCompletionHandlerThreadPool() {
        return Executors.newCachedThreadPool(threadFactory("request-completion-%d"));
    }

    private java.util.concurrent.ThreadFactory threadFactory(String role) {
        return new ThreadFactoryBuilder()
                .setNameFormat("kernel-pool-" + kernelPoolName + "-" + role)
                .setDaemon(true)
                .build();
    }
}
