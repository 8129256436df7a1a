/*
 * Runs Python execution requests on pooled kernels, with a separate pool group per request kind,
 * each with its own size limits, timeouts and reserved minimum. A request's runtime class picks a
 * KernelType through KernelDesc, and KernelPool hands a free kernel of that group to a lambda that
 * calls executeAsyncIO with a timeout. Each kernel serves one request at a time, and any failed
 * request makes the pool kill the kernel. Results of single executions feed a small per-type
 * history of timeouts; when most recent runs timed out, later executions get a longer timeout to
 * let queued work drain.
 */
package com.daltetra.gh.core.services.python_execution;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.gh.core.services.python_execution.artifact_action.ArtifactActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.autogovernance_script.AutoGovernanceScriptRequest;
import com.daltetra.gh.core.services.python_execution.instance_action.ActionScriptRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.LogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.logical_hooks.PostLogicalHookRequest;
import com.daltetra.gh.core.services.python_execution.migration_paths.MigrationPathRequest;
import com.daltetra.gh.core.services.python_execution.plugin_install_script.PluginInstallScriptRequest;
import com.google.common.collect.EvictingQueue;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class PythonExecutionKernelPool implements IPythonExecutionKernelPool {
    /**
     * Default for the global kernel limit: seven types with a default max of 10 each sum to 70.
     */
    private static int GLOBAL_MAX_KERNEL_COUNT = Stream.of(KernelType.values()).mapToInt(kt -> kt.defaultMaxKernelCount).sum();

    /**
     * Shared by kernel start and stop, and by the timeout bookkeeping in executePythonScript, so
     * these never run on the caller's thread.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("python-execution-kernel-pool-startstop-%d").build());
    /**
     * The logger it receives is static, so it is already set when this instance field is built,
     * even though it is declared below.
     */
    private final KernelPool<GovernPythonExecutionClient, KernelDesc, KernelDesc> manager = new KernelPool<>(
            new KernelPool.KernelController<>() {
                @Override
                public @NonNull GovernPythonExecutionClient createKernel(KernelDesc kernelDesc) {
                    return new GovernPythonExecutionClient(kernelDesc.kernelType.kernelTypeId);
                }

                @Override
                public String getKernelId(GovernPythonExecutionClient kernel) {
                    return kernel.getKernelId();
                }

                @Override
                public @NonNull CompletableFuture<Void> startKernel(GovernPythonExecutionClient kernel, KernelDesc kernelDesc) {
                    // Kernel init runs on the executor; the pool treats the kernel as started when
                    // this future completes.
                    return DKUCompletableFuture.runAsync(kernel::init, executorService);
                }

                @Override
                public boolean isAlive(GovernPythonExecutionClient kernel) {
                    // A client whose underlying kernel is not yet created counts as dead, as does
                    // one whose kernel has stopped.
                    return kernel.getKernel() != null && kernel.getKernel().isAlive();
                }

                @Override
                public @Nullable SmartLogTail getKernelLog(GovernPythonExecutionClient kernel) {
                    if (kernel == null || kernel.getKernel() == null) {
                        return null;
                    }
                    return kernel.getKernel().getSmartLogTailBuilder().get();
                }

                @Override
                public @NonNull CompletableFuture<Void> killKernel(GovernPythonExecutionClient kernel) {
                    return DKUCompletableFuture.runAsync(kernel::close, executorService);
                }

                // Returns KILL_KERNEL for every failure, whatever the throwable, so a kernel is
                // never reused after a failed request.
                public KernelPool.FailureHandlingStrategy kernelActionOnRequestFailure(KernelDesc kernelDesc, Throwable throwable) {
                    return KernelPool.FailureHandlingStrategy.KILL_KERNEL;
                }

                public int getGlobalMaxKernelCount() {
                    return KernelType.getGlobalMaxKernelCount();
                }

                // Builds one reservation per KernelType, reading each minimum from the parameters
                // on every call; with defaults the minima are 0, 1, 1, 1, 2, 2 and 0, seven
                // kernels in all.
                public @NonNull Collection<KernelPool.ReservedCapacityRequest<KernelDesc, KernelDesc>> getKernelsWithMinCount() {
                    Collection<KernelPool.ReservedCapacityRequest<KernelDesc, KernelDesc>> kernelsWithMinCount = new ArrayList<>();

                    for (KernelType type : KernelType.values()) {
                        KernelDesc kernelDesc = KernelDesc.build(type);
                        kernelsWithMinCount.add(new KernelPool.ReservedCapacityRequest<>(
                                kernelDesc.kernelType.getMinKernelCount(),
                                kernelDesc,
                                kernelDesc.kernelType.name(),
                                kernelDesc,
                                kernelDesc.kernelType.name()
                        ));
                    }

                    return kernelsWithMinCount;
                }

                @Override
                public Integer getMaxKernelCount(KernelDesc kernelGroup) {
                    return kernelGroup.kernelType.getMaxKernelCount();
                }

                @Override
                public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                    return kernelDesc.kernelType.getAutoscaleTimeWindowSeconds();
                }

                @Override
                public int getMinimumRetentionTimeSeconds(KernelDesc kernelGroup) {
                    return kernelGroup.kernelType.getMinimumRetentionTimeSeconds();
                }

                @Override
                public Long getQueuedRequestTimeoutInNs(KernelDesc kernelDesc) {
                    // Converts milliseconds to nanoseconds: the default 30000 ms becomes
                    // 30,000,000,000 ns.
                    return kernelDesc.kernelType.getQueuedRequestTimeoutMs() * 1000L * 1000L;
                }

                // Together with the soft limit below, allows a single request in flight per
                // kernel.
                @Override
                public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                    return 1;
                }

                @Override
                public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                    return 1;
                }
            },
            "python-execution",
            logger
    );

    private static final DKULogger logger = DKULogger.getLogger("gh.services.python-execution.kernel-pool");

    @Override
    @SuppressWarnings("unchecked")
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScript(Supplier<REQ> requestSupplier, Class<RESP> responseClass) throws IOException {
        // The supplier is called exactly once, before a kernel is obtained.
        REQ request = requestSupplier.get();
        // Lookup uses the exact runtime class, so a subclass of a mapped request type fails here
        // with a RuntimeException.
        KernelDesc kernelDesc = KernelDesc.build(request.getClass());

        // The timeout is computed now, before queueing, so it reflects the timeout history at
        // submission time.
        CompletableFuture<RESP> future = manager.handle(
                (GovernPythonExecutionClient kernel) ->
                        kernel.getKernel().executeAsyncIO(request, responseClass)
                                .orTimeout(kernelDesc.kernelType.computeEffectiveExecutionTimeoutMs(), TimeUnit.MILLISECONDS),
                kernelDesc,
                kernelDesc.kernelType.name(),
                request
        );

        // Records whether the completion throwable is a TimeoutException; this is the only place
        // the per-type history is fed, so sequential runs do not affect it.
        future.whenCompleteAsync(
                (result, throwable) -> kernelDesc.kernelType.timeoutResultForLatestExecutions.add(throwable instanceof TimeoutException),
                executorService
        );

        try {
            return DKUCompletableFuture.collectResponse(future);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers up the stack can still see the interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution was interrupted). Ask your administrator to investigate.", e);
        } catch (TimeoutException e) {
            throw new IOException("Error while performing the action (timed out). Ask your administrator to investigate.", e);
        } catch (Exception e) {
            throw new IOException("Unexpected error (python request failed exceptionally). Ask your administrator to investigate.", e);
        }
    }

    /**
     * Runs a chain of requests pulled from requestsSupplier on one kernel, holding it until the
     * supplier returns null, and returns the last response.
     */
    @Override
    public <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> RESP executePythonScriptsSequentially(
            Class<REQ> requestClass,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier,
            Class<RESP> responseClass,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer,
            Object executionLoggingObject
    ) throws IOException {
        final KernelDesc kernelDesc = KernelDesc.build(requestClass);

        // The logging object stands in for the request when the pool logs this execution, since
        // the requests are not known yet.
        CompletableFuture<RESP> future = manager.handle(
                (GovernPythonExecutionClient kernel) -> buildNestedSequentialFuture(null,
                        requestsSupplier,
                        kernel,
                        responseClass,
                        kernelDesc.kernelType,
                        postResponseConsumer
                ),
                kernelDesc,
                kernelDesc.kernelType.name(),
                executionLoggingObject
        );


        try {
            return DKUCompletableFuture.collectResponse(future);
        } catch (UncheckedIOException e) {
            // Supplier and consumer IOExceptions travel through the futures wrapped as
            // UncheckedIOException; when collectResponse surfaces one, its original IOException is
            // thrown instead.
            throw e.getCause();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Unexpected error (python execution was interrupted). Ask your administrator to investigate.", e);
        } catch (TimeoutException e) {
            throw new IOException("Error while performing the action (timed out). Ask your administrator to investigate.", e);
        } catch (Exception e) {
            throw new IOException("Unexpected error (python request failed exceptionally). Ask your administrator to investigate.", e);
        }
    }

    /**
     * Recursively pulls the next request and chains its execution with thenCompose, so requests
     * run strictly one after another on kernelHandle. Returns currentResponse once the supplier
     * yields null; if the very first call yields null, the result is null and nothing is executed.
     */
    private <REQ extends PythonExecutionRequest, RESP extends PythonExecutionResponse> CompletableFuture<RESP> buildNestedSequentialFuture(
            @Nullable RESP currentResponse,
            ExceptionUtils.ThrowingSupplier<REQ, IOException> requestsSupplier,
            GovernPythonExecutionClient kernelHandle,
            Class<RESP> responseClass,
            KernelType kernelType,
            ExceptionUtils.ThrowingConsumer<RequestResponseData<REQ, RESP>, IOException> postResponseConsumer
    ) {
        REQ request;
        try {
            // On the first call an IOException here is thrown inside the pool's handler lambda; on
            // later calls it fails the future inside thenCompose.
            request = requestsSupplier.get();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }

        if (request == null) {
            return CompletableFuture.completedFuture(currentResponse);
        }

        // Every request in the chain gets its own timeout, not one budget for the whole chain.
        return kernelHandle.getKernel().executeAsyncIO(request, responseClass)
                .orTimeout(kernelType.computeEffectiveExecutionTimeoutMs(), TimeUnit.MILLISECONDS)
                .thenCompose(newResponse -> {
                    try {
                        // The consumer sees each response before the next request is requested, so
                        // it can shape what the supplier returns next.
                        postResponseConsumer.accept(new RequestResponseData<>(request, newResponse));
                    } catch (IOException e) {
                        throw new UncheckedIOException(e);
                    }
                    return buildNestedSequentialFuture(
                            newResponse,
                            requestsSupplier,
                            kernelHandle,
                            responseClass,
                            kernelType,
                            postResponseConsumer
                    );
                });
    }

    @Override
    public KernelPool.PoolDump dump(boolean full) {
        return manager.dump(full);
    }

    @Override
    public void killAllKernels(KernelPool.DeathReason deathReason) {
        manager.killAllKernels(deathReason);
    }

    @Override
    public void killAllRequests() {
        manager.killAllRequests();
    }

    /**
     * Identifies a kernel group; the pool uses the same object both as the kernel description and
     * as the group key.
     */
    private static class KernelDesc {
        public final KernelType kernelType;

        private KernelDesc(KernelType kernelType) {
            this.kernelType = kernelType;
        }

        public static KernelDesc build(KernelType kernelType) {
            return new KernelDesc(kernelType);
        }

        /**
         * Throws for any request class missing from the mapping below.
         */
        public static KernelDesc build(Class<? extends PythonExecutionRequest> requestClass) {
            KernelType kernelType = REQ_TO_TYPE_MAPPING.get(requestClass);

            if (kernelType == null) {
                throw new RuntimeException("Unknown request type: " + requestClass);
            }

            return new KernelDesc(kernelType);
        }

        /**
         * Maps each of the seven request classes to its own KernelType, one per enum constant.
         */
        private static final Map<Class<? extends PythonExecutionRequest>, KernelType> REQ_TO_TYPE_MAPPING = Map.ofEntries(
                Map.entry(MigrationPathRequest.class, KernelType.MIGRATION_PATH),
                Map.entry(AutoGovernanceScriptRequest.class, KernelType.AUTO_GOVERNANCE),
                Map.entry(ActionScriptRequest.class, KernelType.ACTION),
                Map.entry(ArtifactActionScriptRequest.class, KernelType.ARTIFACT_ACTION),
                Map.entry(LogicalHookRequest.class, KernelType.LOGICAL_HOOK),
                Map.entry(PostLogicalHookRequest.class, KernelType.POST_LOGICAL_HOOK),
                Map.entry(PluginInstallScriptRequest.class, KernelType.PLUGIN_INSTALL_SCRIPT)
        );
    }

    /**
     * Per-type pool settings; each getter reads an override from the app parameters on every call
     * and falls back to the constructor default.
     */
    private enum KernelType {
        /**
         * Arguments in order: id, min count, max count, autoscale window (1 s), retention (1800
         * s), queued request timeout (30000 ms), execution timeout, recursion detection ratio.
         */
        MIGRATION_PATH("migration-path", 0, 10, 1, 30 * 60, 30 * 1000, 5 * 1000, 0.9),
        AUTO_GOVERNANCE("auto-governance", 1, 10, 1, 30 * 60, 30 * 1000, 5 * 1000, 0.9),
        ACTION("action", 1, 10, 1, 30 * 60, 30 * 1000, 60 * 1000, 0.9),
        ARTIFACT_ACTION("artifact-action", 1, 10, 1, 30 * 60, 30 * 1000, 60 * 1000, 0.9),
        LOGICAL_HOOK("logical-hook", 2, 10, 1, 30 * 60, 30 * 1000, 5 * 1000, 0.9),
        POST_LOGICAL_HOOK("post-logical-hook", 2, 10, 1, 30 * 60, 30 * 1000, 60 * 1000, 0.9),
        PLUGIN_INSTALL_SCRIPT("plugin-install-script", 0, 10, 1, 30 * 60, 30 * 1000, 60 * 1000, 0.9);

        /**
         * Used both as the kernel client id and as the segment in per-type parameter names.
         */
        private final String kernelTypeId;
        private final int defaultMinCount;
        private final int defaultMaxKernelCount;
        private final int defaultAutoscaleTimeWindowSeconds;
        private final int defaultMinimumRetentionTimeSeconds;
        /**
         * Declared in a different order from the constructor, where the queued request timeout
         * comes before the execution timeout.
         */
        private final long defaultExecutionTimeoutMs;
        private final long defaultQueuedRequestTimeoutMs;
        private final double defaultPotentialRecursionDetectionRatio;
        /**
         * Holds true for a timed-out run and false otherwise, for the latest runs only; older
         * entries are evicted once it is full.
         */
        private final Collection<Boolean> timeoutResultForLatestExecutions;

        KernelType(
                String kernelTypeId,
                int defaultMinCount,
                int defaultMaxKernelCount,
                int defaultAutoscaleTimeWindowSeconds,
                int defaultMinimumRetentionTimeSeconds,
                long defaultQueuedRequestTimeoutMs,
                long defaultExecutionTimeoutMs,
                double defaultPotentialRecursionDetectionRatio
        ) {
            this.kernelTypeId = kernelTypeId;
            this.defaultMinCount = defaultMinCount;
            this.defaultMaxKernelCount = defaultMaxKernelCount;
            this.defaultAutoscaleTimeWindowSeconds = defaultAutoscaleTimeWindowSeconds;
            this.defaultMinimumRetentionTimeSeconds = defaultMinimumRetentionTimeSeconds;
            this.defaultQueuedRequestTimeoutMs = defaultQueuedRequestTimeoutMs;
            this.defaultExecutionTimeoutMs = defaultExecutionTimeoutMs;
            this.defaultPotentialRecursionDetectionRatio = defaultPotentialRecursionDetectionRatio;
            // Capacity comes from the max kernel count read when the enum is initialized, so a
            // later change to that parameter does not resize the history.
            this.timeoutResultForLatestExecutions = Collections.synchronizedCollection(EvictingQueue.create(this.getMaxKernelCount()));
        }

        private int getMinKernelCount() {
            return DKUApp.getParams().getIntParam(this.kernelBasedPropertyName("minKernelCount"), this.defaultMinCount);
        }

        private int getMaxKernelCount() {
            return DKUApp.getParams().getIntParam(this.kernelBasedPropertyName("maxKernelCount"), this.defaultMaxKernelCount);
        }

        private int getAutoscaleTimeWindowSeconds() {
            return DKUApp.getParams().getIntParam(this.kernelBasedPropertyName("autoscaleTimeWindowSeconds"), this.defaultAutoscaleTimeWindowSeconds);
        }

        private int getMinimumRetentionTimeSeconds() {
            return DKUApp.getParams().getIntParam(this.kernelBasedPropertyName("minimumRetentionTimeSeconds"), this.defaultMinimumRetentionTimeSeconds);
        }

        private long getQueuedRequestTimeoutMs() {
            // Falls back from the per-type key to the shared key, then to the enum default.
            return DKUApp.getParams().getLongParam(this.kernelBasedPropertyName("queuedRequestTimeoutMs"), DKUApp.getParams().getLongParam(nonKernelBasedPropertyName("queuedRequestTimeoutMs"), this.defaultQueuedRequestTimeoutMs));
        }

        /**
         * Worked example for ACTION with defaults: base 60000 ms, queue 30000 ms, max 10; with 10
         * timeouts in the history the ratio 1.0 exceeds 0.9, giving 60000 + 30000 × 10 = 360000
         * ms. With 9 timeouts the ratio 0.9 is not above 0.9, so the timeout stays at 60000 ms.
         */
        private long computeEffectiveExecutionTimeoutMs() {
            long queuedRequestTimeoutMs = getQueuedRequestTimeoutMs();
            int maxKernelCount = getMaxKernelCount();
            double potentialRecursionDetectionRatio = getPotentialRecursionDetectionRatio();

            // The shared fallback key uses the name execution-timeout, unlike the per-type
            // executionTimeoutMs.
            long executionTimeoutMs =
                    DKUApp.getParams().getLongParam(
                            this.kernelBasedPropertyName("executionTimeoutMs"),
                            DKUApp.getParams().getLongParam(nonKernelBasedPropertyName("execution-timeout"), this.defaultExecutionTimeoutMs)
                    );

            long countOfLatestTimeout;
            // Streaming a synchronized collection is not covered by its own locking, so the count
            // holds the collection's lock explicitly.
            synchronized (this.timeoutResultForLatestExecutions) {
                countOfLatestTimeout = this.timeoutResultForLatestExecutions.stream().filter(Boolean.TRUE::equals).count();
            }

            long effectiveExecutionTimeoutMs = executionTimeoutMs;

            // Many recent timeouts suggest requests waiting on each other, so allow time for the queue to drain
            if ((double) countOfLatestTimeout / (double) maxKernelCount > potentialRecursionDetectionRatio) {
                // The extra time is the queued request timeout times the current max kernel count.
                effectiveExecutionTimeoutMs += (queuedRequestTimeoutMs * maxKernelCount);

                logger.warnV("Detected %d timeouts in the last %d python execution runs exceeding configured ratio of %f, "
                                + "increasing the execution timeout from %d ms to %d ms to prevent potential recursions",
                        countOfLatestTimeout, maxKernelCount, potentialRecursionDetectionRatio, executionTimeoutMs, effectiveExecutionTimeoutMs
                );
            }

            return effectiveExecutionTimeoutMs;
        }

        private double getPotentialRecursionDetectionRatio() {
            return DKUApp.getParams().getDoubleParam(this.kernelBasedPropertyName("potentialRecursionDetectionRatio"), this.defaultPotentialRecursionDetectionRatio);
        }

        /**
         * For ACTION and maxKernelCount this yields
         * dku.govern.python-execution.action.maxKernelCount.
         */
        private String kernelBasedPropertyName(String propertyName) {
            return "dku.govern.python-execution." + this.kernelTypeId + "." + propertyName;
        }

        /**
         * Defaults to GLOBAL_MAX_KERNEL_COUNT, the sum of per-type default maxima, not the sum of
         * any overridden maxima.
         */
        private static int getGlobalMaxKernelCount() {
            return DKUApp.getParams().getIntParam(nonKernelBasedPropertyName("globalMaxKernelCount"), GLOBAL_MAX_KERNEL_COUNT);
        }

        /**
         * Builds keys shared by all types, such as
         * dku.govern.python-execution.globalMaxKernelCount.
         */
        private static String nonKernelBasedPropertyName(String propertyName) {
            return "dku.govern.python-execution." + propertyName;
        }
    }

}
