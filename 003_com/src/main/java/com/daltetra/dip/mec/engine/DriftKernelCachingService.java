/*
 * Caches one drift runner, backed by a Python kernel, per project and container execution
 * configuration so drift computations reuse a running kernel. Entries expire after a configurable
 * idle time, and whenever an entry leaves the cache, by expiry, replacement or invalidation, its
 * runner is closed. getCachedDriftRunner resolves the key, reuses a live runner or starts a new
 * one, and caches it; cache statistics are registered as metrics under CACHE_NAME.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class DriftKernelCachingService {

    public static final String CACHE_NAME = "drift.kernels";

    private static final int KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 10;
    /**
     * Read once at construction, in minutes; a changed value takes effect only for a newly built
     * service instance.
     */
    public static final String KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY = "dku.caches.drift.kernels.expirationMn";
    private final Cache<String, DriftRunner> driftRunnerCache;

    public DriftKernelCachingService() {
        final Params p = ApplicationConfigurator.getParams();
        final long kernelCacheExpirationTimeMn = p.getLongParam(KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY, KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init %s kernel cache with expirationMn %d", CACHE_NAME, kernelCacheExpirationTimeMn);
        // Guava evicts idle entries lazily during later cache operations or cleanUp, so a kernel
        // can stay up past its expiry until then.
        this.driftRunnerCache = CacheBuilder.newBuilder()
                .expireAfterAccess(kernelCacheExpirationTimeMn, TimeUnit.MINUTES)
                .recordStats()
                .removalListener(new RemovalListener<String, DriftRunner>() {
                    @Override
                    public void onRemoval(RemovalNotification<String, DriftRunner> removalNotification) {
                        try {
                            // Close failures are logged and swallowed so one failing kernel does
                            // not break the cache operation that removed it.
                            removalNotification.getValue().close();
                        } catch (Exception e) {
                            logger.error("Failed to remove kernel", e);
                        }
                    }
                }).build();
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, driftRunnerCache));
    }

    public @Nullable DriftRunner getIfPresent(Object o) {
        return driftRunnerCache.getIfPresent(o);
    }

    public void put(String s, DriftRunner driftKernelProtocol) {
        driftRunnerCache.put(s, driftKernelProtocol);
    }

    /**
     * Synchronized so two callers for the same key do not both start a kernel through this method;
     * put and getIfPresent are not synchronized and sit outside this guard.
     */
    public synchronized DriftRunner getCachedDriftRunner(DSSAuthCtx owner, String projectKey) throws Exception {
        String containerExecConfig = new ContainerExecConfigSelector().selectConfName_autoTXN(
              owner,
              projectKey,
              new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT));

        // For example project P1 with configuration c1 gives key P1-c1, so a project that switches
        // configuration gets a separate kernel.
        final String kernelId = projectKey + "-" + containerExecConfig;
        DriftRunner driftRunner = getIfPresent(kernelId);

        // A dead cached runner is replaced: the put overwrites its entry and the removal listener
        // then closes the old runner.
        if (driftRunner == null || driftRunner.isDeadKernel()) {
            logger.info("No existing drift kernel was found for id " + kernelId + " , starting one");
            SimplePythonKernel kernel = SimplePythonKernelFactory.builder(owner, "drift")
                    .projectKey(projectKey)
                    .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                    .pythonPackage("daltetra.modelevaluation.server")
                    .containerConfName(containerExecConfig)
                    .build();
            DriftKernelProtocol protocol = new DriftKernelProtocol(kernel);
            driftRunner = new DriftRunner(protocol);
            put(kernelId, driftRunner);
        } else {
            logger.info("A drift kernel is already up for " + kernelId + " : using it for computation");
        }
        return driftRunner;
    }

    public void cleanUp() {
        logger.info("Cleaning up drift kernel cache");
        // Runs pending cache maintenance, which evicts expired entries and closes their runners
        // through the removal listener.
        driftRunnerCache.cleanUp();
    }

    public void invalidateAll() {
        logger.info("Invalidating drift kernel cache");
        // Every runner removed here is closed by the removal listener.
        driftRunnerCache.invalidateAll();
    }

    /**
     * Static, so it is initialised at class load, before the constructor logs through it.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.mec.compute.cache");

}
