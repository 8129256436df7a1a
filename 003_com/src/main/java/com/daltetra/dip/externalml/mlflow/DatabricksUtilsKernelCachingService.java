/*
 * Caches Python kernel runners for Databricks utilities in a Guava cache keyed by connection name,
 * requester identifier and code env name, so repeat calls reuse a kernel. Entries expire after a
 * configurable idle time, and the removal listener closes each evicted or replaced runner. Guava
 * evicts lazily, so postConstruct schedules cleanUp every two minutes. getCachedMLflowUtilsRunner
 * starts a runner when none is cached, the cached kernel is dead, or extra log files are given,
 * caches only the first two, and increments the returned runner's reference count.
 */
package com.daltetra.dip.externalml.mlflow;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.code.CodeEnvModel;
import com.daltetra.dip.code.CodeEnvResolutionService;
import com.daltetra.dip.code.DSSInternalCodeEnvsService;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.io.SimplePythonKernel;
import com.daltetra.dip.io.SimplePythonKernelFactory;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.DKUExecutors;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.GuavaCacheMetrics;
import com.daltetra.dip.utils.Params;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalNotification;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.collections4.CollectionUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * A Shorter lived kernel cache for MLflow operations.
 */
@Service
public class DatabricksUtilsKernelCachingService {
    public static final String CACHE_NAME = "mlflowutils.kernels";
    private final static int KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES = 5;
    /**
     * Read once in the constructor, so a changed value only applies to a new instance.
     */
    public static final String KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY = "dku.caches.mlflowutils.kernels.expirationMn";

    /**
     * Not used by the constructor; getCachedMLflowUtilsRunner needs it injected first.
     */
    @Autowired
    public CodeEnvResolutionService codeEnvResolutionService;

    private final Cache<String, DatabricksUtilsRunner> mlflowUtilsRunnerCache;

    public DatabricksUtilsKernelCachingService() {
        Params p = ApplicationConfigurator.getParams();
        long kernelCacheExpirationTimeMn = p.getLongParam(KERNEL_CACHE_EXPIRATION_MINUTES_CONFIG_KEY, KERNEL_CACHE_DEFAULT_EXPIRATION_TIME_IN_MINUTES);
        logger.infoV("Init mlflowutils.kernels kernel cache with expirationMn %d", kernelCacheExpirationTimeMn);
        // expireAfterAccess restarts the timer on every read or write: with the default 5, a
        // runner fetched every 4 minutes never expires. recordStats feeds the metrics registered
        // below.
        mlflowUtilsRunnerCache = CacheBuilder.newBuilder()
                .expireAfterAccess(kernelCacheExpirationTimeMn, TimeUnit.MINUTES)
                .recordStats()
                .removalListener((RemovalNotification<String, DatabricksUtilsRunner> key) -> {
                    try {
                        key.getValue().close();
                    } catch (Exception e) {
                        logger.error("Failed to remove kernel", e);
                    }
                })
                .build();
        DSSMetrics.registry().registerAll(GuavaCacheMetrics.cacheMetricsSet("mlflowutils.kernels", mlflowUtilsRunnerCache));
    }

    @PostConstruct
    public void postConstruct() {
        final int CLEANUP_PERIOD_MN = 2;
        logger.infoV("Scheduling periodic cleanup of MLFlow utils kernel cache every %d minutes, starting in %d minutes", CLEANUP_PERIOD_MN, 2);
        // Uses literal 2s matching CLEANUP_PERIOD_MN; a fixed delay counts from the end of the
        // previous cleanUp.
        DKUExecutors.newNamedSingleDaemonThreadExecutor("MLFlowKernels-cleanup")
                .scheduleWithFixedDelay(this::cleanUp, 2, 2, TimeUnit.MINUTES);
    }

    /**
     * Returns null when absent or expired and counts as an access that resets expiry; it does not
     * check whether the kernel is alive.
     */
    public @Nullable DatabricksUtilsRunner getIfPresent(Object o) {
        return mlflowUtilsRunnerCache.getIfPresent(o);
    }

    /**
     * Replacing an existing key fires the removal listener, which closes the previous runner.
     */
    public void put(String s, DatabricksUtilsRunner databricksUtilsRunner) {
        mlflowUtilsRunnerCache.put(s, databricksUtilsRunner);
    }

    /**
     * Builds an impersonated kernel for the requester in the given env, skipping null log files; a
     * build failure throws before anything is cached.
     */
    private synchronized DatabricksUtilsRunner createDatabricksUtilsRunner(@NonNull DSSAuthCtx authCtx, String envName, @NonNull List<File> extraLogFiles) throws Exception {
        SimplePythonKernel kernel = SimplePythonKernelFactory.builder(authCtx, "mlflow-utils")
                .projectKey("databricksUtils")
                .cGrouppableProcessType(GeneralSettingsDAO.CGrouppableProcessType.ML_KERNEL)
                .pythonPackage("daltetra.external_ml.databricks.utils_server")
                .envName(envName)
                .impersonateKernel()
                .build();
        for (File logFile: extraLogFiles) {
            if (logFile != null) {
                kernel.appendKernelLogsToLogFile(logFile);
            }
        }
        DatabricksUtilsKernelProtocol protocol = new DatabricksUtilsKernelProtocol(kernel);
        return new DatabricksUtilsRunner(protocol);
    }

    /**
     * Synchronized so two callers with the same id cannot both start a kernel. Example: connection
     * "dbx", requester "u1" and env E give id "dbx-u1-E", reused by later calls without log files
     * while its kernel lives.
     */
    public synchronized DatabricksUtilsRunner getCachedMLflowUtilsRunner(@NonNull DSSAuthCtx requester,
                                                               @NonNull DatabricksModelDeploymentConnection deploymentProvider,
                                                               List<File> extraLogFiles) throws Exception {
        String envName = DSSInternalCodeEnvsService.getCodeEnvName(DSSInternalCodeEnvsService.DSSInternalCodeEnvType.DATABRICKS_UTILS_CODE_ENV);
        codeEnvResolutionService.checkEnvExists(CodeEnvModel.EnvLang.PYTHON, envName);
        String id = deploymentProvider.name + "-" + requester.getIdentifier() + "-" + envName;
        DatabricksUtilsRunner runner = getIfPresent(id);
        // A dead runner is replaced through put, which closes it via the listener; with log files
        // the new runner stays out of the cache, so those logs tie to this caller's kernel only.
        if (runner == null || runner.isDeadKernel() || !CollectionUtils.isEmpty(extraLogFiles)) {
            if (CollectionUtils.isEmpty(extraLogFiles)) {
                logger.info("No existing MLflow utils kernel was found for id " + id + " , starting one");
                runner = createDatabricksUtilsRunner(requester, envName, List.of());
                put(id, runner);
            } else {
                logger.info("No caching due to log files used in the MLflow utils kernel, starting one");
                runner = createDatabricksUtilsRunner(requester, envName, extraLogFiles);
            }
        } else {
            logger.info("A MLflow utils kernel is already up for " + id + " : using it for computation");
        }
        runner.incRefCount();
        return runner;
    }

    public void cleanUp() {
        // size() can count expired entries not yet evicted, so the message may appear just before
        // cleanUp removes them all and closes their runners.
        if (mlflowUtilsRunnerCache.size() > 0) {
            logger.info("Cleaning up MLflow utils kernel cache");
        }
        mlflowUtilsRunnerCache.cleanUp();
    }

    public void invalidateAll() {
        logger.info("Invalidating MLflow utils kernel cache");
        // Closes every cached runner through the removal listener; uncached runners started with
        // log files are untouched.
        mlflowUtilsRunnerCache.invalidateAll();
    }

    /**
     * Field initializers run before the constructor body, so the constructor can log although this
     * is declared last.
     */
    private DKULogger logger = DKULogger.getLogger("dku.services.mlflowutilskernel.cache");
}
