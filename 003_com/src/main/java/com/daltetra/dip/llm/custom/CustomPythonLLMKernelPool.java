/*
 * Serves custom Python LLM models through a shared pool of kernels. getClient builds a KernelDesc
 * from the model, its resolved plugin settings, retry settings and parallelism, then returns an
 * AbstractLLMClient whose completion, streaming, embedding, reranking and image methods send each
 * query to KernelPool.handle, keyed by desc.toHash(). The KernelController built in the
 * constructor tells the pool how to create, start, kill and probe kernels, allows one kernel per
 * descriptor, and marks a kernel outdated when the live connection or loaded plugin no longer
 * matches its descriptor. Python failures whose exception path matches the retryable class are
 * rewrapped as CustomLLMClient.RetryableException so that LLMQueryRunner retries them.
 */
package com.daltetra.dip.llm.custom;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.io.JavaBlockLink;
import com.daltetra.dip.kernel.DSSKernelUtils;
import com.daltetra.dip.kernel.KernelPool;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMViaUtils;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.daltetra.dss.shadelib.org.apache.commons.codec.digest.DigestUtils;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CustomPythonLLMKernelPool {
    /**
     * Spring injects this field after the constructor has run, so the controller built there may
     * only read it lazily, inside isOutdated, and never during construction.
     */
    @Autowired
    CustomPythonLLMsService customPythonLLMsService;
    /**
     * The kernel type is the Python client, and KernelDesc serves as both the request descriptor
     * and the group descriptor; requests are grouped by the hash string passed to handle.
     */
    final KernelPool<CustomPythonLLMClient, KernelDesc, KernelDesc> manager;
    /**
     * Kernel init and close run on these threads so that starting or stopping a Python kernel does
     * not block the caller of startKernel or killKernel; a cached pool grows as needed and reuses
     * idle threads.
     */
    private final ExecutorService executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder().setNameFormat("custompython-kernel-pool-startstop-%d").build());
    /**
     * One counter is shared by every isOutdated call on this pool, across all descriptors, so the
     * settings check happens on every interval-th check overall, not per kernel.
     */
    private int skipSettingsResolve = 0; // We cannot resolve settings synchronously at each queries. We resolve them every now and then
    /**
     * Compared with RequestFailedException.pythonExceptionPath to decide whether a kernel failure
     * may be retried.
     */
    private static final String RETRYABLE_EXCEPTION_PYTHON_PATH = "daltetra.llm.python.exception.RetryableException";

    /**
     * A mutable holder filled only by createKernelDesc; the controller reads it to build a kernel,
     * size the pool and test outdatedness, and its hash decides which kernel serves a request.
     */
    public static class KernelDesc {
        boolean forTest;
        AuthCtx authCtx;
        CustomLLMConnection connection;
        String projectKey;
        CustomLLMConnection.Capability capability;
        PluginSettingsResolver.ResolvedSettings settings;
        LoadedPythonLLM loaded;
        EnrichedLLMStructuredRef enrichedRef;
        CustomLLMClient.RateLimitingRetrySettings retrySettings;
        int maxParallelism;
        Params dkuProperties;

        /**
         * Joins the JSON of the ref, capability, settings, retry settings and parallelism with the
         * instance key and forTest, then keeps the first 10 hex digits of the SHA-256. authCtx,
         * connection, projectKey and dkuProperties do not enter the hash, so descriptors that
         * differ only in those map to the same key. Changed settings or a reloaded plugin yield a
         * new key, and therefore a separate kernel.
         */
        public String toHash() {
            return DigestUtils.sha256Hex(StringUtils.join(JSON.json(enrichedRef), JSON.json(capability), JSON.json(settings), JSON.json(retrySettings),
                    JSON.json(maxParallelism), loaded.getInstanceKey(), forTest)).substring(0, 10);

        }
    }


    /**
     * Resolves the plugin settings synchronously, which is the costly step that isOutdated later
     * spaces out. Capability comes from customModel, while parallelism, retry settings and
     * properties come from the connection's stored model entry.
     */
    private KernelDesc createKernelDesc(AuthCtx authCtx,
                                        CustomLLMConnection connection,
                                        String projectKey,
                                        CustomLLMConnection.LLMModel customModel,
                                        LoadedPythonLLM loaded,
                                        EnrichedLLMStructuredRef enrichedRef,
                                        CustomLLMConnection.CustomLLMModel customLLMModel,
                                        boolean forTest) {
        KernelDesc desc = new KernelDesc();
        desc.authCtx = authCtx;
        desc.connection = connection;
        desc.projectKey = projectKey;
        desc.capability = customModel.capability;
        desc.loaded = loaded;
        desc.enrichedRef = enrichedRef;
        desc.forTest = forTest;
        // These properties are later read by the controller for the autoscale window and the
        // per-kernel request limit.
        desc.dkuProperties = AbstractSQLConnection.CustomDatabaseProperty.toParams(customLLMModel.dkuProperties);
        try {
            desc.settings = customPythonLLMsService.getExpandedPluginSettings(loaded.getType(), authCtx, projectKey, customModel.customConfig);
        } catch (IOException | DKUSecurityException e) {
            // A settings resolution failure is wrapped unchecked, so getClient fails before any
            // client is built.
            throw new RuntimeException(e);
        }
        desc.maxParallelism = customLLMModel.maxParallelism;
        desc.retrySettings = customLLMModel.getRetrySettings();
        return desc;
    }

    /**
     * Returns a client for the target custom model and loaded custom python model.
     * <p>
     * Each query is run on a pooled kernel for that model
     * (see CustomPythonLLMClient)
     */
    public AbstractLLMClient<CustomLLMConnection.LLMModel> getClient(AuthCtx authCtx,
                                                                     CustomLLMConnection connection,
                                                                     String projectKey,
                                                                     CustomLLMConnection.LLMModel customModel,
                                                                     LoadedPythonLLM loaded,
                                                                     EnrichedLLMStructuredRef enrichedRef,
                                                                     boolean forTest) {
        // The stored model entry, looked up by id, supplies maxParallelism, retry settings and
        // dkuProperties. They are captured once here, so later edits to the connection reach this
        // client only through kernel replacement, not through the values this client reports.
        CustomLLMConnection.CustomLLMModel customLLMModel = connection.getModel(customModel.id);
        KernelDesc desc = createKernelDesc(authCtx, connection, projectKey, customModel, loaded, enrichedRef, customLLMModel, forTest);
        new ComputeResourceUsage.InternalLLMUsageData();
        // The runner retries only when the predicate sees a RetryableException, which is why every
        // query method below rewraps matching Python failures into that type.
        LLMQueryRunner queryRunner = new LLMQueryRunner(
                "CustomLLM:" + loaded.getOwnerPluginId(),
                enrichedRef,
                customModel,
                AbstractLLMConnection.HTTPBasedLLMNetworkSettings.of(customLLMModel.getRetrySettings()),
                throwable -> throwable instanceof CustomLLMClient.RetryableException
        );

        // Each returned client captures one desc and one runner, so all of its queries share the
        // same hash and therefore the same pooled kernel.
        return new AbstractLLMClient<>(enrichedRef, customModel) {
            // Records every future this client hands to the pool so that close() can cancel those
            // still running.
            private final DKUCompletableFuture.FutureCancellationTracker futureCancellationTracker = new DKUCompletableFuture.FutureCancellationTracker();

            /* We always do a single handle() per query, not attempting to batch queries together. */
            @Override
            public boolean supportNativeBatch() {
                return false;
            }

            @Override
            public boolean requiresCostLimiting() {
                return true;
            }

            @Override
            public String getProviderId() {
                return "CustomLLM:" + loaded.getOwnerPluginId();
            }

            @Override
            public AbstractLLMConnection getConnection() {
                return desc.connection;
            }

            @Override
            public int getMaxParallelism() {
                return customLLMModel.maxParallelism;
            }

            @Override
            public List<LLMClient.SimpleCompletionResponse> completeBatch(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings) {
                try {
                    // Each query becomes its own pool request; collectResponsesNoException waits
                    // for the whole list before tokens are reported, and the outer catch wraps
                    // everything unchecked because this method declares no exceptions.
                    return queryRunner.run(reporter -> {
                        try {
                            List<LLMClient.SimpleCompletionResponse> responses = DKUCompletableFuture.collectResponsesNoException(queries.stream().map(query -> {
                                // The via marker is added before handle, so both the pool and the
                                // kernel receive the marked query.
                                LLMClient.SingleCompletionQuery queryWithVia = LLMViaUtils.getQueryWithViaAdded(query, desc.enrichedRef.id);
                                // Started before handle, so the recorded time includes any wait
                                // inside the pool as well as the kernel's own work.
                                Stopwatch sw = Stopwatch.createStarted();
                                CompletableFuture<LLMClient.SimpleCompletionResponse> future = futureCancellationTracker.track(
                                        () -> manager.handle(given -> given.asyncComplete(queryWithVia, settings), desc, desc.toHash(), queryWithVia)
                                );
                                // Usage is added when the future completes; a null response adds
                                // nothing.
                                future.thenAccept(r -> {
                                    if (r != null) r.includeInUsageData(usageData, sw.elapsed(TimeUnit.MILLISECONDS));
                                });
                                return future;
                            }).toList());
                            responses.forEach(reporter::updateActualTokens);
                            return responses;
                        } catch (Exception e) {
                            // Only a Python-side retryable failure becomes RetryableException; any
                            // other exception goes through unchanged and is not retried.
                            if (e instanceof JavaBlockLink.RequestFailedException rfe && RETRYABLE_EXCEPTION_PYTHON_PATH.equals(rfe.pythonExceptionPath)) {
                                throw new CustomLLMClient.RetryableException(e);
                            }
                            throw e;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public boolean supportsStream() {
                return true;
            }

            @Override
            public void streamComplete(
                    LLMClient.SingleCompletionQuery query,
                    LLMClient.CompletionSettings settings,
                    LLMClient.StreamedCompletionResponseConsumer consumer
            ) throws Exception {
                // Streams one query. The consumer is wrapped so that the footer updates usage and
                // tokens before the caller sees it, and so that the first chunk is recorded for
                // the retry decision below.
                queryRunner.run(reporter -> {
                    LLMClient.SingleCompletionQuery queryWithVia = LLMViaUtils.getQueryWithViaAdded(query, desc.enrichedRef.id);
                    Stopwatch sw = Stopwatch.createStarted();
                    // An atomic flag gives the lambda a mutable value that stays visible to the
                    // thread which later checks it after the stream ends.
                    AtomicBoolean receivedOneChunk = new AtomicBoolean(false);
                    var wrappedConsumer = new LLMClient.StreamedCompletionResponseConsumer() {
                        @Override
                        public void onStreamStarted() throws Exception {
                            consumer.onStreamStarted();
                        }

                        @Override
                        public void onStreamChunk(LLMClient.StreamedCompletionResponseChunk chunk) throws Exception {
                            receivedOneChunk.set(true);
                            consumer.onStreamChunk(chunk);
                        }

                        @Override
                        public void onStreamComplete(LLMClient.StreamedCompletionResponseFooter footer) throws Exception {
                            footer.includeInUsageData(usageData, sw.elapsed(TimeUnit.MILLISECONDS));
                            reporter.updateActualTokens(footer);
                            consumer.onStreamComplete(footer);
                        }
                    };
                    CompletableFuture<Integer> cf = futureCancellationTracker.track(
                            () -> manager.handle(given -> given.streamCompleteAsync(queryWithVia, settings, wrappedConsumer), desc, desc.toHash(), queryWithVia)
                    );
                    try {
                        // Blocks until the kernel reports the stream finished; the value is the
                        // chunk count.
                        var nChunks = DKUCompletableFuture.collectResponse(cf);
                        logger.infoV("Fully received streamed completion response with %s chunks", nChunks);
                    } catch (Exception e) {
                        if (e instanceof JavaBlockLink.RequestFailedException rfe && RETRYABLE_EXCEPTION_PYTHON_PATH.equals(rfe.pythonExceptionPath)) {
                            if (receivedOneChunk.get()) {
                                // This is not allowed. QueryRunner would receive a RetryableException (because it matches the definition)
                                // and it would retry. However, the consumer would continue to receive chunk, leading to messed up results.
                                throw new RuntimeException("Throwing a RetryableException is not allowed once stream has started");
                            }
                            // The retry is allowed only when no chunk has reached the consumer.
                            throw new CustomLLMClient.RetryableException(e);
                        }
                        throw e;
                    }
                    // The runner needs a return value; the actual result has already been
                    // delivered through the consumer.
                    return null;
                });
            }

            @Override
            public List<LLMClient.SimpleEmbeddingResponse> embedBatch(List<LLMClient.EmbeddingQuery> queries, LLMClient.EmbeddingSettings settings) {
                try {
                    return queryRunner.run(reporter -> {
                        try {
                            // Same per-query fan-out as completeBatch, but without a via marker,
                            // and with computation time added separately from the response's own
                            // usage.
                            List<LLMClient.SimpleEmbeddingResponse> responses = DKUCompletableFuture.collectResponsesNoException(queries.stream().map(query -> {
                                Stopwatch sw = Stopwatch.createStarted();
                                CompletableFuture<LLMClient.SimpleEmbeddingResponse> future = futureCancellationTracker.track(
                                        () -> manager.handle(given -> given.asyncEmbed(query, settings), desc, desc.toHash(), query)
                                );
                                future.thenAccept(r -> {
                                    if (r != null) {
                                        r.includeInUsageData(usageData);
                                        usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                                    }
                                });
                                return future;
                            }).toList());
                            responses.forEach(reporter::updateActualTokens);
                            return responses;
                        } catch (Exception e) {
                            if (e instanceof JavaBlockLink.RequestFailedException rfe && RETRYABLE_EXCEPTION_PYTHON_PATH.equals(rfe.pythonExceptionPath)) {
                                throw new CustomLLMClient.RetryableException(e);
                            }
                            throw e;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public List<LLMClient.SingleRerankingResponse> rerankBatch(List<LLMClient.RerankingQuery> queries, LLMClient.RerankingSettings settings) throws Exception {
                try {
                    return queryRunner.run(reporter -> {
                        try {
                            // Reranking reports no tokens to the runner; only usage and time are
                            // recorded when each future completes.
                            return DKUCompletableFuture.collectResponsesNoException(queries.stream().map(query -> {
                                Stopwatch sw = Stopwatch.createStarted();
                                CompletableFuture<LLMClient.SingleRerankingResponse> future = futureCancellationTracker.track(
                                        () -> manager.handle(given -> given.asyncRerank(query, settings), desc, desc.toHash(), query)
                                );
                                future.thenAccept(r -> {
                                    if (r != null) {
                                        r.includeInUsageData(usageData);
                                        usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                                    }
                                });
                                return future;
                            }).toList());
                        } catch (Exception e) {
                            if (e instanceof JavaBlockLink.RequestFailedException rfe && RETRYABLE_EXCEPTION_PYTHON_PATH.equals(rfe.pythonExceptionPath)) {
                                throw new CustomLLMClient.RetryableException(e);
                            }
                            throw e;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public LLMClient.ImageGenerationResponse generateImages(LLMClient.ImageGenerationQuery query) throws Exception {
                // A single request. The usage callback is registered before blocking, so time and
                // estimated cost are added once the response arrives.
                return queryRunner.run(reporter -> {
                    Stopwatch sw = Stopwatch.createStarted();
                    CompletableFuture<LLMClient.ImageGenerationResponse> future = futureCancellationTracker.track(
                            () -> manager.handle(given -> given.asyncGenerateImages(query), desc, desc.toHash(), query)
                    );
                    future.thenAccept(r -> {
                        if (r != null) {
                            usageData.incrementTotalComputationTimeMS(sw.elapsed(TimeUnit.MILLISECONDS));
                            usageData.incrementEstimatedCostUSD(r.estimatedCost);
                        }
                    });
                    try {
                        return DKUCompletableFuture.collectResponse(future);
                    } catch (Exception e) {
                        if (e instanceof JavaBlockLink.RequestFailedException rfe && RETRYABLE_EXCEPTION_PYTHON_PATH.equals(rfe.pythonExceptionPath)) {
                            throw new CustomLLMClient.RetryableException(e);
                        }
                        throw e;
                    }
                });
            }

            @Override
            public List<LLMClient.ChatMessage> getFormattedPrompt(List<LLMClient.ChatMessage> chatMessages) {
                // Messages are passed through unchanged; any formatting is left to the Python
                // side.
                return chatMessages;
            }

            @Override
            public void close() throws Exception {
                // Cancels only this client's tracked futures; the pooled kernels stay alive for
                // other clients.
                futureCancellationTracker.cancelAll("LLM client closed");
            }
        };
    }

    /**
     * Builds the pool with the controller below, the pool name "custompython" and the static
     * logger, which is set before any instance exists.
     */
    public CustomPythonLLMKernelPool() {
        this.manager = new KernelPool<>(new KernelPool.KernelController<CustomPythonLLMClient, KernelDesc, KernelDesc>() {
            @Override
            public @NonNull CustomPythonLLMClient createKernel(KernelDesc kernelDesc) {
                // Only builds the client object; the process is started separately by startKernel.
                return new CustomPythonLLMClient(kernelDesc.authCtx, kernelDesc.projectKey, kernelDesc.capability, kernelDesc.settings, kernelDesc.loaded);
            }

            @Override
            public @NonNull CompletableFuture<Void> startKernel(CustomPythonLLMClient kernel, KernelDesc kernelDesc) {
                // init runs asynchronously, so the pool receives a future that completes when the
                // kernel is ready, or completes exceptionally if startup fails.
                return DKUCompletableFuture.runAsync(kernel::init, executorService);
            }

            public int getGlobalMaxKernelCount() {
                // A global cap across all descriptors, default 128, read on each call so that a
                // changed setting applies without restarting.
                return ApplicationConfigurator.getParams().getIntParam("dku.llm.custompython.maxKernels", 128);
            }

            @Override
            public int getAutoscaleTimeWindowSeconds(KernelDesc kernelDesc) {
                // Test kernels use a fixed 30-second window; other kernels read it from the
                // model's properties, defaulting to 300.
                if (kernelDesc.forTest) {
                    return 30;
                }
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.custompython.autoscaleWindowSeconds", 300);
            }

            @Override
            public int getHardMaxParallelRequests(KernelDesc kernelDesc) {
                // Per-kernel limit on concurrent requests, taken from the model's properties with
                // a default of 256.
                return DSSKernelUtils.getIntParamWithFallback(kernelDesc.dkuProperties, "dku.llm.custompython.hardMaxRequestsPerKernel", 256);
            }

            @Override
            public int getSoftMaxParallelRequests(KernelDesc kernelDesc) {
                // The soft limit equals the hard limit, so there is no gap between the two.
                return getHardMaxParallelRequests(kernelDesc);
            }

            @Override
            public @NonNull CompletableFuture<Void> killKernel(CustomPythonLLMClient kernel) {
                // close runs on the same executor as init, so a slow shutdown does not block the
                // pool.
                return DKUCompletableFuture.runAsync(kernel::close, executorService);
            }

            @Override
            public boolean isAlive(CustomPythonLLMClient kernel) {
                // A client whose kernel was never created counts as dead, which avoids a null
                // dereference.
                return kernel.getKernel() != null && kernel.getKernel().isAlive();
            }

            @Override
            public String getKernelId(CustomPythonLLMClient kernel) {
                return kernel.getKernelId();
            }

            @Override
            public Integer getMaxKernelCount(KernelDesc kernelGroup) {
                return 1; // We always launch exactly 1 kernel per unique descriptor.
            }


            @Override
            public boolean isOutdated(KernelDesc existingDesc) {
                // Test kernels are never replaced. The other checks go cheapest first: retry
                // settings, parallelism and plugin instance key, and only then the costly settings
                // resolution. Any exception, for instance a connection that can no longer be read
                // or an interval of 0 in the modulo, makes the kernel count as outdated.
                if (existingDesc.forTest) {
                    return false;
                }
                try {
                    String instanceCurrentlyLoaded = customPythonLLMsService.getLoadedDescByElementType(existingDesc.loaded.getType()).getInstanceKey();
                    // The connection is re-read by name under the descriptor's auth, and the model
                    // is found by the ref's model id.
                    var newConnection = ConnectionsDAO.get().getMandatoryConnectionAs(existingDesc.authCtx, existingDesc.connection.name, CustomLLMConnection.class);
                    var model = newConnection.getModel(existingDesc.enrichedRef.model);
                    if (!existingDesc.retrySettings.equals(model.getRetrySettings())) {
                        return true;
                    }
                    if (existingDesc.maxParallelism != model.maxParallelism) {
                        return true;
                    }
                    // The instance key differs once the plugin type has been loaded again, so
                    // kernels running the old code get replaced.
                    if (!instanceCurrentlyLoaded.equals(existingDesc.loaded.getInstanceKey())) {
                        return true;
                    }
                    // Settings resolution is expensive and done synchronously,
                    // so it is only done once every configurable number of checks.
                    var interval = ApplicationConfigurator.getParams().getIntParam("dku.llm.custompython.resolveSettingsInterval", 60);
                    // With an interval of 60, the counter moves 0, 1, … 59, 0, so settings are
                    // resolved on the 1st, 61st, 121st check. An earlier return true leaves the
                    // counter unchanged.
                    if (skipSettingsResolve % interval == 0) {
                        JsonObject modelConfig = model.customConfig;
                        PluginSettingsResolver.ResolvedSettings settings = customPythonLLMsService.getExpandedPluginSettings(existingDesc.loaded.getType(), existingDesc.authCtx, existingDesc.projectKey, modelConfig);
                        // Relies on ResolvedSettings equality; any difference in the expanded
                        // settings retires the kernel.
                        if (!settings.equals(existingDesc.settings)) {
                            return true;
                        }
                    }
                    skipSettingsResolve = (skipSettingsResolve + 1) % interval;
                    return false;
                } catch (Exception e) {
                    // The log uses the descriptor hash so that the message can be matched to the
                    // kernel's group.
                    logger.info(String.format("[%s] Failed to assess outdatedness of kernel", existingDesc.toHash()), e);
                    return true;
                }
            }

            @Override
            public boolean canScaleDownOutdated(KernelDesc kernelGroup, int nConsecutiveIterationsWithNoRequest) {
                // The kernel can be reclaimed once it has received no request for long enough, counted in pool iterations
                // (the duration of an iteration being determined in the KernelPool)
                int maxConsecutiveIterationsWithNoRequest = DKUApp.getParams().getIntParam("dku.llm.custompython.maxConsecutiveIterationsWithNoRequest", 3);
                // The test is strictly greater, so with the default of 3 the kernel is reclaimed
                // on its 4th consecutive idle iteration.
                return nConsecutiveIterationsWithNoRequest > maxConsecutiveIterationsWithNoRequest;
            }

        }, "custompython", logger);

    }

    /**
     * Delegates to the pool; complete is passed through to control the level of detail.
     */
    public KernelPool.PoolDump dump(boolean complete) {
        return manager.dump(complete);
    }

    /**
     * Stops every kernel in the pool whatever its descriptor, recording the given reason.
     */
    public void killAllKernels(KernelPool.DeathReason deathReason) {
        manager.killAllKernels(deathReason);
    }

    /**
     * Affects requests across the whole pool, not only those of one client; kernels are left to
     * the pool.
     */
    public void killAllRequests() {
        manager.killAllRequests();
    }

    /**
     * One static logger is shared by the pool, the controller and every client created here.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.custompythonpool");
}
