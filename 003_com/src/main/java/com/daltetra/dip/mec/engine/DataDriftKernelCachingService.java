/*
 * Keeps one drift runner per project and container execution config in a Guava cache. Entries are
 * evicted after a configurable idle time, and every removed runner is closed.
 * getCachedDataDriftRunner resolves the container config, builds the key, and then either reuses a
 * live cached runner or starts a new Python kernel, wraps it in a DriftKernelProtocol and
 * DataDriftRunner, and stores it. Cache metrics are registered under CACHE_NAME when the service
 * is built. invalidateAll and cleanUp both go through the same removal listener, so they close
 * runners too.
 */
package com.daltetra.dip.mec.engine;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.containers.exec.ContainerExecConfigSelector;
import com.daltetra.dip.containers.exec.ContainerExecSelection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.threads.BaseKernelThread;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

@Service
public class DataDriftKernelCachingService {

    public static final String CACHE_NAME = "drift.kernels";
    private static final int KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 10;
    public static final String KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY = "dku.caches.drift.kernels.expirationMn";

    private final Cache<String, DataDriftRunner> dataDriftRunnerCache;

    public DataDriftKernelCachingService() {
        Params params = ApplicationConfigurator.getParams();
        // Falls back to 10 minutes when the setting is absent.
        long kernelCacheExpirationTimeMn = params.getLongParam(KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY, KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init kernel cache with expirationMn %d", kernelCacheExpirationTimeMn);

        // expireAfterAccess resets the idle clock on each read or write. Guava applies expiry
        // during later cache operations or cleanUp, not on its own timer.
        dataDriftRunnerCache = CacheBuilder.newBuilder().expireAfterAccess(kernelCacheExpirationTimeMn, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<String, DataDriftRunner >() {
                    @Override
                    public void onRemoval(RemovalNotification<String, DataDriftRunner> removalNotification) {
                        // Guava calls this listener on expiry, on invalidation and when put
                        // replaces a value. Replacing a dead runner therefore also closes the old
                        // one. Close failures are only logged.
                        try {
                            removalNotification.getValue().close();
                        } catch (Exception e) {
                            logger.error("Failed to remove kernel", e);
                        }
                    }
                }).build();

        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet(CACHE_NAME, this.dataDriftRunnerCache));
    }

    @Nullable
    public DataDriftRunner getIfPresent(Object key) {
        return dataDriftRunnerCache.getIfPresent(key);
    }

    public void put(String key, DataDriftRunner dataDriftRunner) {
        dataDriftRunnerCache.put(key, dataDriftRunner);
    }

    /**
     * Synchronized so that two concurrent callers for the same key cannot both start a kernel and
     * then overwrite each other's entry.
     */
    public synchronized DataDriftRunner getCachedDataDriftRunner(DSSAuthCtx owner, String projectKey) throws Exception {
        String containerExecConfig = new ContainerExecConfigSelector().selectConfName_autoTXN(owner, projectKey,
                new ContainerExecSelection(ContainerExecSelection.ContainerExecMode.INHERIT));

        // For example, project "P" with config "c" gives the key "P-c". Projects that resolve to
        // different configs get separate kernels.
        String kernelId = projectKey + "-" + containerExecConfig;
        DataDriftRunner dataDriftRunner = getIfPresent(kernelId);
        // A cached runner whose kernel has died is treated like a miss. The put below replaces it,
        // which fires the listener that closes it.
        if (dataDriftRunner == null || dataDriftRunner.isDeadKernel()) {
            logger.info("No existing data drift kernel was found for id "+ kernelId + " , starting one");
            SimplePythonKernel kernel = BaseKernelThread.prepareKernel(owner, projectKey, GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL, null, "daltetra.modelevaluation.server", false, null, containerExecConfig, "drift", "drift-");
            DriftKernelProtocol protocol = new DriftKernelProtocol(kernel);

            dataDriftRunner = new DataDriftRunner(protocol);
            put(kernelId, dataDriftRunner);
        } else {
            logger.info("A data drift kernel is already up for "+ kernelId + " : using it for computation");
        }
        return dataDriftRunner;
    }

    public void cleanUp() {
        logger.info("Cleaning up data drift kernel cache");
        // Runs any pending expirations now, which closes their runners through the removal
        // listener.
        dataDriftRunnerCache.cleanUp();
    }

    public void invalidateAll() {
        logger.info("Invalidating data drift kernel cache");
        dataDriftRunnerCache.invalidateAll();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.mec.compute.cache");
}
