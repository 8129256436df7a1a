package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.engine.AsyncCloser;
import com.daltetra.dip.io.AlivenessCheckableAndClosable;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;

import jakarta.annotation.PostConstruct;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Cache for containing and reusing kernels in services, and periodically clean-it up
 */
public abstract class CacheableKernelService {

    /**
     * This runs during field initialization, before subclass fields are set.
     * getKernelCacheExpirationTimeInSeconds() must therefore not depend on subclass instance
     * state.
     */
    private final Cache<Pair<String, String>, AlivenessCheckableAndClosable> kernelCache = initKernelCache();

    /**
     * getKey must distinguish every parameter of the kernel. Two builders with equal keys share
     * one kernel.
     */
    public interface CacheableKernelBuilder {
        /**
         * Returns the key to use for the cache
         * @param authCtx Current user auth context, may be used for permissions when creating the kernel
         * @return the key, should uniquely identify all parameters that define the kernel
         */
        Pair<String, String> getKey(AuthCtx authCtx);

        /**
         * Return the kernel to use in the cache, will be called if not already present and alive
         * @param authCtx Current user auth context, may be used for permissions
         * @return the new kernel
         * @throws Exception in case the kernel cannot be created
         */
        AlivenessCheckableAndClosable createKernel(AuthCtx authCtx) throws Exception;
    }

    protected abstract int getKernelCacheExpirationTimeInSeconds();


    /**
     * Synchronized on the service, so kernel creation blocks acquisition for every key. A dead
     * cached kernel is replaced. Guava notifies the removal listener on replacement, which closes
     * the old kernel. If createKernel throws, nothing is cached.
     */
    protected synchronized AlivenessCheckableAndClosable acquireKernel(AuthCtx authCtx, CacheableKernelBuilder builder) throws Exception {
        Pair<String, String> key = builder.getKey(authCtx);

        AlivenessCheckableAndClosable kernel = kernelCache.getIfPresent(key);
        if (kernel == null || !kernel.isAlive()) {
            logger.info("No cached kernel, creating new one");

            kernel = builder.createKernel(authCtx);

            kernelCache.put(key, kernel);
        }
        return kernel;
    }
  
    /**
     * Keys are collected first, then invalidated together. Each removal goes through the listener
     * and closes its kernel.
     */
    protected void invalidateCache(Function<Pair<String, String>, Boolean> shouldInvalidateCallback) {
        Set<Pair<String, String>> filteredKeys = new HashSet<>();
        for (Pair<String, String> key : kernelCache.asMap().keySet()) {
            if (shouldInvalidateCallback.apply(key)) {
                filteredKeys.add(key);
            }
        }

        logger.info("Invalidating " + filteredKeys.size() + " kernel(s)");
        kernelCache.invalidateAll(filteredKeys);
    }

    private Cache<Pair<String, String>, AlivenessCheckableAndClosable> initKernelCache() {
        logger.infoV("Init kernel cache");        

        // Close errors are logged and not rethrown, so eviction does not fail because of one
        // kernel.
        RemovalListener<Pair<String, String>, AlivenessCheckableAndClosable> removalListener = removalNotification -> {
            logger.info("Removal listener notified of removal of kernel " + removalNotification.getKey() + " -> " + removalNotification.getValue());
            try {
                new AsyncCloser().close(removalNotification.getValue());
            } catch (Exception e) {
                logger.error("Failed to remove kernel", e);
            }
        };

        // Guava evicts lazily during cache activity. The periodic cleanup below closes idle
        // kernels even when no request arrives.
        return CacheBuilder.newBuilder()
                .expireAfterAccess(getKernelCacheExpirationTimeInSeconds(), TimeUnit.SECONDS)
                .removalListener(removalListener)
                .build();
    }

    private void cleanup() {
        logger.info("Running kernel cache cleanup on cache manager " + this.getClass().getSimpleName());
        kernelCache.cleanUp();
    }

    @PostConstruct
    public void postConstruct() {
        int CLEANUP_PERIOD_MN = 5;
        logger.infoV("Scheduling periodic cleanup of kernel and result cache every %d minutes, starting in %d minutes",
                CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN);

        // The thread is a daemon and does not keep the JVM alive. With a fixed delay, a slow
        // cleanup never overlaps the next one. The first run is five minutes after startup.
        DKUExecutors.newNamedSingleDaemonThreadExecutor(this.getClass().getSimpleName() + "Cache-cleanup")
                .scheduleWithFixedDelay(this::cleanup, CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
    }

    protected static final DKULogger logger = DKULogger.getLogger("dku.doctor.cacheable-kernel");
}
