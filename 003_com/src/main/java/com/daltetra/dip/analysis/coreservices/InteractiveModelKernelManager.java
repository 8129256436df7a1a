/*
 * Spring service that keeps at most one interactive kernel per pair of auth context and model id,
 * in a Guava cache. createKernel builds a kernel on a new link with a freshly generated secret and
 * stores it, but it does not start it, so the caller must call start(). Entries expire after ten
 * minutes without access, and the removal listener then closes the kernel. Guava expires entries
 * only during cache activity, so a scheduled task calls cleanUp every five minutes to close idle
 * kernels even when no requests come in.
 */
package com.daltetra.dip.analysis.coreservices;

import com.daltetra.dip.analysis.ml.FullModelId;
import com.daltetra.dip.io.SingleCommandKernelLink;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.util.SecretKeyGenerator;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Pair;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.springframework.stereotype.Service;

@Service
public class InteractiveModelKernelManager {

    // 10 minutes of inactivity between two requests will end the kernel
    private static final int KERNEL_CACHE_EXPIRATION_TIME_IN_MINUTES = 10;
    private Cache<Pair<String, String>, InteractiveModelKernel> kernelCache;
    private ScheduledExecutorService maintenanceThread;

    public InteractiveModelKernelManager() {
        this.kernelCache = initKernelCache();
        this.maintenanceThread = Executors.newSingleThreadScheduledExecutor();
    }

    public InteractiveModelKernel createKernel(AuthCtx authCtx, FullModelId fmi) throws Exception {
        SingleCommandKernelLink link = new SingleCommandKernelLink(SecretKeyGenerator.generate(16));
        InteractiveModelKernel kernel = new InteractiveModelKernel(authCtx, fmi, link);
        // Putting a value under an existing key replaces it, and Guava sends the old kernel to the
        // removal listener, which closes it.
        kernelCache.put(getKey(authCtx, fmi), kernel);
        return kernel;
    }

    public InteractiveModelKernel getKernel(AuthCtx authCtx, FullModelId fmi) throws Exception {
        // Returns null when there is no entry or the entry has expired; reading an entry resets
        // its ten-minute idle timer.
        return kernelCache.getIfPresent(getKey(authCtx, fmi));
    }

    private Pair<String, String> getKey(AuthCtx authCtx, FullModelId fmi) {
        // Keys compare by the string forms of the auth context and the model id, so two contexts
        // that print alike share a kernel.
        return new Pair<>(authCtx.toString(), fmi.toString());
    }

    private static Cache<Pair<String, String>, InteractiveModelKernel> initKernelCache() {
        logger.infoV("Init kernel cache");
        return CacheBuilder.newBuilder()
            .expireAfterAccess(KERNEL_CACHE_EXPIRATION_TIME_IN_MINUTES, TimeUnit.MINUTES)
            .removalListener(
                    new RemovalListener<Pair<String, String>, InteractiveModelKernel>() {
                        public void onRemoval(RemovalNotification<Pair<String, String>, InteractiveModelKernel> removalNotification) {
                            try {
                                // Called for expiry, replacement and explicit removal alike; close
                                // failures are logged so that cache upkeep does not stop.
                                removalNotification.getValue().close();
                            } catch (Exception e) {
                                logger.error("Failed to remove kernel", e);
                            }
                        }
                    })
            .build();
    }

    @PostConstruct
    public void postConstruct() {
        int CLEANUP_PERIOD_MN = 5;
        logger.infoV("Scheduling periodic cleanup of kernel and result cache every %d minutes, starting in %d minutes",
            CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN);
        // The first run comes after five minutes, and each later run starts five minutes after the
        // previous one ends.
        maintenanceThread.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                kernelCache.cleanUp();
            }
        }, CLEANUP_PERIOD_MN, CLEANUP_PERIOD_MN, TimeUnit.MINUTES);
    }

    @PreDestroy
    public void preDestroy() {
        // Stops only the periodic cleanup; kernels still in the cache are not closed by this
        // method.
        maintenanceThread.shutdownNow();
    }

    private static DKULogger logger = DKULogger.getLogger("dku.doctor.interactivemodel");
}
