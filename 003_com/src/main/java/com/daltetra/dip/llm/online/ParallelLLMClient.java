/*
 * Sends batches of completion and embedding queries to one LLM on fixed thread pools, and wraps
 * each query with guardrails, an optional response cache and trace spans. completeQueries and
 * embedQueries wrap each query in a trace holder and hand the holders to a BatchProcessor built by
 * the matching batcher method. They then wait for every future and attach each holder's global
 * span to the response at the same index. The batcher hooks share that holder: preprocessing
 * starts the span and runs query guardrails and the cache lookup; batch processing calls the LLM
 * once per batch; postprocessing stores the result in the cache, runs response guardrails for
 * completions only, closes the span and adds its usage to the shared total. The hit and miss
 * counters and totalUsage are shared by every batcher and thread of one instance.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.QueryType;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.cache.ILLMCacheService;
import com.daltetra.dip.llm.governance.GuardrailRunner.CompletionQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.CompletionResponseGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.EmbeddingQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.GuardrailContext;
import com.daltetra.dip.llm.governance.GuardrailsPipelineRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.governance.GuardrailsPipelineUtils;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingSettings;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponseOrError;
import com.daltetra.dip.llm.online.utils.BatchProcessor;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/** A Client that runs batch queries in parallel.
 *
 * This client implements:
 * <ol>
 *   <li>A query cache</li>
 *   <li>Request/Response guardrails</li>
 *   <li>Batched requests</li>
 *   <li>Text completion instrumentation</li>
 * </ol>
 * */
public class ParallelLLMClient implements LLMMeshClient, CompletionRecipeLLMMeshClient {

    /**
     * Set by the autowire call at the start of the constructor, so it stays null until that call
     * has run.
     */
    @Autowired
    private ILLMCacheService cacheService;
    /** The LLM this client is connected to */
    private final LLMClient llmClient;
    /** A reference to the LLM id in llm-mesh being used. */
    private final EnrichedLLMStructuredRef llmRef;
    /** The parameters for the guardrails pipeline. */
    private final GuardrailsPipelineSettings guardrailsPipelineSettings;
    /** The authentication context of the user/environment using this client. */
    private final AuthCtx authCtx;
    /** The current project key (this client is used inside a project). */
    private final String contextProjectKey;
    /** Is used to run the guardrails pipeline for all queries. */
    private final GuardrailsPipelineRunner guardrailsPipelineRunner;
    /** Number of cache hits so far on the current instance of the class */
    public AtomicInteger cacheHitQueries = new AtomicInteger();
    /** Number of cache misses so far on the current instance of the class */
    public AtomicInteger cacheMissQueries = new AtomicInteger();
    /**
     * First executor handed to every BatchProcessor built here; it has exactly parallelism
     * threads.
     */
    private final ExecutorService llmPool;
    /**
     * Sized by the "dku.llm.guardrails.parallelism" parameter (5 when unset) and shared by the
     * completion and embedding batchers.
     */
    private final ExecutorService guardrailsPool;
    /**
     * Clamped between 1 and both the LLM's own limit and the caller's limit; it also sizes the
     * streaming queues in completeQueriesAsyncStream.
     */
    private final int parallelism;
    /** Usage summed over every query this client answered, streamed ones included. */
    private final LLMClient.TotalUsage totalUsage = new LLMClient.TotalUsage();

    /**
     * Builds the LLM client and both pools at once, so the instance holds threads until close() is
     * called; any failure from the client factory is thrown to the caller.
     */
    public ParallelLLMClient(AuthCtx authCtx,
                             LLMStructuredRef llmStructuredRef,
                             GuardrailsPipelineSettings guardrailsPipelineSettings,
                             String contextProjectKey,
                             AnyLoc usedDataset,
                             int maxParallelism
                             ) throws Exception {
        // Must run before anything reads cacheService, because the field is injected rather than
        // passed in.
        SpringUtils.getInstance().autowire(this);
        llmClient = LLMClientFactory.get(authCtx, contextProjectKey, llmStructuredRef);
        llmRef = llmClient.getEnrichedRef();
        this.guardrailsPipelineSettings = guardrailsPipelineSettings;
        this.authCtx = authCtx;
        this.contextProjectKey = contextProjectKey;
        // Example: an LLM limit of 8 with maxParallelism 20 gives 8; a maxParallelism of 0 or
        // below gives 1.
        parallelism = Math.max(1, Math.min(llmClient.getMaxParallelism(), maxParallelism));
        llmPool = Executors.newFixedThreadPool(parallelism);
        guardrailsPipelineRunner = new GuardrailsPipelineRunner(authCtx, contextProjectKey, guardrailsPipelineSettings);
        int guardrailsParallelism = ApplicationConfigurator.getParams().getIntParam("dku.llm.guardrails.parallelism", 5);
        logger.debug("Using LLM parallelism factor: "+parallelism+", guardrails parallelism factor: "+guardrailsParallelism);
        guardrailsPool = Executors.newFixedThreadPool(guardrailsParallelism);
    }

    /** Bundles a query to add processing related variables. */
    public static class SingleCompletionQueryWithTrace {
        /** The query. */
        SingleCompletionQuery query;

        /**
         * Wraps the caller's query object itself; the guardrail update steps later receive this
         * same reference.
         */
        public SingleCompletionQueryWithTrace(SingleCompletionQuery query) {
            this.query = query;
        }

        /** A global span, used for a high-level observability. */
        LLMMeshTraceSpan globalSpan = LLMMeshTraceSpan.newNotStarted();

        /** The object used to keep the state related to guardrails. */
        GuardrailContext guardrailContext = new GuardrailContext();
        /** The audit data related. */
        JsonArray guardrailAuditData;
    }
    /** Bundles a query to add processing related variables. */
    public static class SingleEmbeddingQueryWithTrace {
        /** The query. */
        EmbeddingQuery query;

        public SingleEmbeddingQueryWithTrace(EmbeddingQuery query) {
            this.query = query;
        }

        /** The object used to keep the state related to guardrails. */
        GuardrailContext guardrailContext = new GuardrailContext();
        /** A global span, used for a high-level observability. */
        LLMMeshTraceSpan globalSpan = LLMMeshTraceSpan.newNotStarted();
        /** The audit data related. */
        JsonArray guardrailAuditData;
    }

    /**
     * Blocks until every query has a response or an error. A failure in guardrails, the cache or
     * the LLM call comes back as an error element in the list rather than as a thrown exception.
     */
    @Override
    public List<SimpleCompletionResponseOrError> completeQueries(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        logger.info("Submitting " + queries.size() + " prompt to LLM " + llmClient);

        List<SingleCompletionQueryWithTrace> queriesWithTrace = queries.stream()
                .map(q -> new SingleCompletionQueryWithTrace(q))
                .collect(Collectors.toList());
        // Gives one future per wrapped query; the index loop below relies on that one-to-one
        // order.
        final List<CompletableFuture<SimpleCompletionResponseOrError>> futures = completeQueriesAsyncBatcher(settings).submitAllAndFlush(queriesWithTrace);
        logger.info("All queries submitted");
        // Responses are paired with queriesWithTrace by position, so collectResponses must keep
        // the order of the futures.
        List<SimpleCompletionResponseOrError> responses = DKUCompletableFuture.collectResponses(futures);
        {
            // Add traces to the response. Also used when a response comes from the cache
            for(int i=0; i<queriesWithTrace.size(); i++)
                responses.get(i).trace = queriesWithTrace.get(i).globalSpan;
        }
        logger.info("Done receiving the completion responses. ("+responses.size()+" texts)");

        return responses;
    }

    /**
     * Returns a streamer whose done() first flushes the batcher, so queries held in a partly
     * filled batch are sent before the stream reports completion.
     */
    @Override
    public CompletionsStreamer completeQueriesAsyncStream(CompletionSettings settings) {
        BatchProcessor<SingleCompletionQueryWithTrace, SimpleCompletionResponseOrError> batchExecutor = completeQueriesAsyncBatcher(settings);
        // Example: batchSize 10 and parallelism 4 give queues of 50, enough for one batch per LLM
        // thread plus one waiting batch.
        final int queueSize = batchExecutor.batchSize * (parallelism + 1);
        return new CompletionsStreamer(batchExecutor, queueSize, queueSize) {
            @Override
            public CompletableFuture<Void> done() {
                return batchExecutor.flush().thenCompose(nb -> super.done());
            }
        };
    }

    /**
     * Each call builds a new processor bound to these settings. The caching flag, the batch size
     * and the progress state are read once, at build time, on the calling thread.
     */
    public BatchProcessor<SingleCompletionQueryWithTrace, SimpleCompletionResponseOrError> completeQueriesAsyncBatcher(final CompletionSettings settings) {
        // Captured here and incremented later from postProcess, which may run on pool threads.
        final FutureProgressState fps = FutureProgress.getState();
        // Caching needs a connection, connection parameters and the completion caching flag; if
        // any one is missing, no cache reads or writes happen.
        final boolean useCache = llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams() != null && llmClient.getConnection().getLLMConnectionParams().cachingEnabled;
        final int batchSize = llmClient.getBatchSize(QueryType.completion, llmRef);
        logger.info("Using batchSize=" + batchSize);
        return new BatchProcessor<>(llmPool, batchSize, guardrailsPool, guardrailsPool) {
            @Override
            protected Optional<SimpleCompletionResponseOrError> preProcessQueryOrBypassProcessing(SingleCompletionQueryWithTrace query) {
                query.globalSpan.name = "DKU_LLM_MESH_COMPLETION_QUERY";
                // Started before the guardrails so that the enforcement span opened below becomes
                // its child.
                query.globalSpan.start();
                // We add raw query trace, it may be modified later by guardrails
                LLMTracingUtils.addIdentifiersAndSetCompletionInput(query.globalSpan, llmRef.id, llmClient, query.query, settings);

                try {
                    // ==== Run the query guardrails
                    try (LLMMeshTraceSpan guardrailSpan = query.globalSpan.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                        // The runner's decision drives the switch below. FAIL and RESPOND both
                        // throw, and the catch at the end turns the exception into this query's
                        // error result.
                        final CompletionQueryGuardrailResponse guardrailResponse = guardrailsPipelineRunner.processCompletionQuery(query.guardrailContext, query.query, settings, guardrailSpan, llmRef);
                        switch (guardrailResponse.action) {
                            case FAIL:
                                throw guardrailResponse.toException();
                            case PASS:
                                GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query.query, guardrailResponse);
                                break;
                            case PASS_WITH_AUDIT:
                                GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query.query, guardrailResponse);
                                query.guardrailAuditData = guardrailResponse.auditData;
                                break;
                            // A RESPOND decision at the query stage is treated as an error, and
                            // the query does not reach the LLM.
                            case RESPOND:
                                throw new Exception("Unreachable");
                            default:

                        }
                    }
                    // ==== Query the cache
                    ILLMCacheService.QueryCacheResult<SimpleCompletionResponseOrError> cacheResult = null;
                    // The lookup runs after the query guardrails, so it uses the query as they
                    // left it.
                    if (useCache) cacheResult = cacheService.get(authCtx, llmRef.id, contextProjectKey, query.query, settings);

                    SimpleCompletionResponseOrError cached = null;
                    // Only a successful cached value counts as a hit; a cached error or an absent
                    // entry is counted as a miss and the query goes to the LLM.
                    if( cacheResult != null && cacheResult.cacheHit && cacheResult.result.ok ) {
                        // We got a cache hit
                        logger.debug("Got cache hit");
                        query.globalSpan.withChildEvent("DKU_LLM_MESH_CACHE_HIT");
                        cacheHitQueries.incrementAndGet();
                        cached = cacheResult.result;
                        cached.fromCache = true;
                        // These flags are set on the object the cache returned, and that object
                        // becomes the response.
                        cached.estimatedCost = 0.0; // Override cost to 0, since there was no real query
                    } else {
                        cacheMissQueries.incrementAndGet();
                    }
                    return Optional.ofNullable(cached);
                } catch(Exception e) {
                    logger.warn("Got error from LLM preprocessing", e);
                    // The error is wrapped in a present Optional, just like a cache hit, so this
                    // query is not sent in a batch.
                    return Optional.of(SimpleCompletionResponseOrError.fromError(e));
                }
            }

            @Override
            protected List<SimpleCompletionResponseOrError> processBatch(List<SingleCompletionQueryWithTrace> queries) {
                logger.info("Sending a batch of "+queries.size()+" completion queries to LLM");
                List<SimpleCompletionResponseOrError> resp = null;
                try {
                    // Start call to underlying LLM
                    List<SingleCompletionQuery> baseQueries = queries.stream().map(q -> q.query).collect(Collectors.toList());
                    // One span covers the whole LLM call and is then copied into every query's
                    // trace in the finally block.
                    LLMMeshTraceSpan span = LLMMeshTraceSpan.start("DKU_LLM_MESH_LLM_CALL");
                    LLMTracingUtils.addLLMIdentifiers(span, llmRef.id, llmClient);
                    try {
                        List<SimpleCompletionResponse> rawResponses = llmClient.completeBatch(baseQueries, settings);
                        logger.info("Got successful completion batch answer from LLM");
                        resp = rawResponses.stream().map(SimpleCompletionResponseOrError::fromSuccess).collect(Collectors.toList());
                    } finally {
                        span.close();
                        for (int i = 0; i < queries.size(); i++) {
                            SingleCompletionQueryWithTrace qwt = queries.get(i);
                            // A separate deep copy goes to each query, so the output and usage
                            // added to one query's copy do not appear on the others.
                            LLMMeshTraceSpan qwtSpan = JSON.deepCopy(span);
                            qwt.globalSpan.addObservation(qwtSpan);
                            // resp is null when completeBatch threw, and it may be shorter than
                            // the batch; the size check skips the per-response details in both
                            // cases.
                            if (resp != null && resp.size() > i) {
                                SimpleCompletionResponseOrError r = resp.get(i);
                                // With several queries in one call, the per-query spans get only
                                // the call timing and identifiers. Input, output and token usage
                                // are recorded only when the batch holds a single query.
                                if (queries.size() == 1) {
                                    // Add output and token counts only if there was a single query in the batch.
                                    assert i == 0;
                                    LLMTracingUtils.setCompletionInput(qwtSpan, qwt.query, settings);
                                    LLMTracingUtils.addUsageMetadataAndSetCompletionOutput(qwtSpan, r);
                                }
                                // Nests any trace the underlying client put on the response under
                                // this query's copy of the call span.
                                if (r.trace != null) qwtSpan.addObservation(r.trace);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Got error from LLM while retrieving batch completion", e);
                    // Every query in the failed batch receives its own error instance built from
                    // the same exception.
                    resp = queries.stream().map(q -> SimpleCompletionResponseOrError.fromError(e)).collect(Collectors.toList());
                }

                return resp;
            }

            @Override
            protected SimpleCompletionResponseOrError postProcess(SingleCompletionQueryWithTrace query, SimpleCompletionResponseOrError result, boolean processingWasBypassed) {
                try {
                    // ==== Store successful responses in cache
                    if (result.ok) {
                        // Bypassed results are skipped: a cache hit is already stored, and a
                        // preprocessing error is never ok. The write happens before the response
                        // guardrails below run.
                        if (useCache && !processingWasBypassed)
                            cacheService.put(authCtx, llmRef.id, contextProjectKey, query.query, settings, result);

                        // == Run the output guardrails
                        try (LLMMeshTraceSpan guardrailSpan = query.globalSpan.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                            // Runs on cache hits too, so a cached response is checked again on
                            // every use.
                            CompletionResponseGuardrailResponse guardrailResp = guardrailsPipelineRunner.processCompletionResponse(query.guardrailContext, query.query, result, settings, guardrailSpan);
                            switch (guardrailResp.action) {
                                case FAIL:
                                    // The thrown exception jumps to the catch, which skips the
                                    // audit copy, span close and usage aggregation below; only the
                                    // progress increment in finally still runs.
                                    throw guardrailResp.toException();
                                case PASS:
                                    GuardrailsPipelineUtils.updateCompletionResponseFromGuardrailsResponse(result, guardrailResp);
                                    break;

                                case PASS_WITH_AUDIT:
                                    GuardrailsPipelineUtils.updateCompletionResponseFromGuardrailsResponse(result, guardrailResp);
                                    // Adds the response-stage audit entries to any entries kept
                                    // from the query stage.
                                    query.guardrailAuditData = JsonUtils.appendIntoJsonArray(query.guardrailAuditData, guardrailResp.auditData);
                                    break;

                                // Here the guardrail replaces or edits the response itself, and
                                // the span is marked so the trace shows where the answer came
                                // from.
                                case RESPOND:
                                    GuardrailsPipelineUtils.updateCompletionResponseFromGuardrailsResponse(result, guardrailResp);
                                    query.guardrailAuditData = JsonUtils.appendIntoJsonArray(query.guardrailAuditData, guardrailResp.auditData);
                                    guardrailSpan.attributes.addProperty("responseFromGuardrail", "true");
                                    break;

                                case RETRY:
                                    // This is an Error, not an Exception, so the catch below does
                                    // not take it; it leaves postProcess after the finally block
                                    // has counted progress.
                                    throw new Error("unreachable");

                                default:

                            }
                        }
                    }

                    // Copied even for error results; it stays null when no guardrail stage asked
                    // for an audit.
                    result.guardrailsAuditData = query.guardrailAuditData;
                    LLMTracingUtils.setCompletionOutput(query.globalSpan, result);
                    // The span is closed before its usage is read, so the aggregated numbers come
                    // from the finished trace.
                    query.globalSpan.close();
                    aggregateUsage(query.globalSpan);
                    return result;
                } catch(Exception e) {
                    logger.warn("Got error from LLM postprocessing", e);
                    return SimpleCompletionResponseOrError.fromError(e);
                } finally {
                    try {
                        // Placed in finally so progress advances once per query, whatever the
                        // outcome; an interrupt only restores the thread's interrupt flag.
                        fps.increment(1);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        };
    }

    /**
     * Same flow as completeQueries, through the embedding batcher; failures are returned as error
     * elements in the list.
     */
    @Override
    public List<SimpleEmbeddingResponseOrError> embedQueries(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        logger.info("Submitting " + queries.size() + " embeddings to LLM " + llmClient);

        List<SingleEmbeddingQueryWithTrace> queriesWithTrace = queries.stream()
                .map(q -> new SingleEmbeddingQueryWithTrace(q))
                .collect(Collectors.toList());
        List<CompletableFuture<SimpleEmbeddingResponseOrError>> futures = embedQueriesAsyncBatcher(settings).submitAllAndFlush(queriesWithTrace);
        logger.info("All embedding queries submitted, waiting for responses");

        List<SimpleEmbeddingResponseOrError> responses = DKUCompletableFuture.collectResponses(futures);
        {
            // Positional pairing again: the response at index i receives the global span of query
            // i.
            for(int i=0; i<queriesWithTrace.size(); i++)
                responses.get(i).trace = queriesWithTrace.get(i).globalSpan;
        }
        logger.info("Done receiving the full embedding response. ("+responses.size()+" embeddings received)");

        return responses;
    }

    /**
     * Rerankings run one after the other, through a non-parallel client that shares this client's
     * LLM connection (closed by close() here).
     */
    @Override
    public List<SingleRerankingResponseOrError> rerankQueries(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // A new sequential client is built for each call, reusing this instance's LLM client,
        // guardrails settings and project key.
        NonParallelLLMClient sequentialClient = new NonParallelLLMClient(authCtx, llmClient, guardrailsPipelineSettings, contextProjectKey, null);
        List<SingleRerankingResponseOrError> responses = sequentialClient.rerankQueries(queries, settings);
        // Locked because postProcess on pool threads may be adding usage to the same total at this
        // moment.
        synchronized (totalUsage) {
            totalUsage.aggregate(sequentialClient.getTotalUsage());
        }
        return responses;
    }

    /**
     * Reads the usage recorded in a closed query span and adds it to the running total under its
     * lock.
     */
    private void aggregateUsage(LLMMeshTraceSpan globalSpan) {
        LLMClient.TotalUsage usage = LLMTracingUtils.getTotalUsage(globalSpan);
        synchronized (totalUsage) {
            totalUsage.aggregate(usage);
        }
    }

    @Override
    public LLMClient.TotalUsage getTotalUsage() {
        synchronized (totalUsage) {
            // Hands out a new TotalUsage built from the total while the lock is held, so later
            // aggregation does not change what the caller received.
            return new LLMClient.TotalUsage(totalUsage);
        }
    }

    /** Audit, interaction logs and metrics of completions are sent by the caller. */
    @Override
    public boolean needsPostCompletionActionsOnClientSide() {
        // Fixed to true for this client, whatever queries were run.
        return true;
    }

    /**
     * Takes the LLM client's usage report and overwrites its cache figures with this instance's
     * counters, which cover both completion and embedding queries. Example: 3 hits and 7 misses
     * give totalQueries 10. A null report is returned unchanged.
     */
    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType) {
        ComputeResourceUsage totalCRU = llmClient.getTotalCRU(usageType, llmRef);
        if (totalCRU != null) {
            totalCRU.llmUsage.cacheHitQueries = cacheHitQueries.get();
            totalCRU.llmUsage.cacheMissQueries = cacheMissQueries.get();
            totalCRU.llmUsage.totalQueries = totalCRU.llmUsage.cacheHitQueries + totalCRU.llmUsage.cacheMissQueries;
        }
        return totalCRU;
    }

    /**
     * Mirrors the completion batcher but uses the embeddings caching flag and an embedding query
     * type. It has no response guardrails, and it passes Runnable::run as the second executor, so
     * any work BatchProcessor hands to that slot runs on the thread that submits it.
     */
    private BatchProcessor<SingleEmbeddingQueryWithTrace, SimpleEmbeddingResponseOrError> embedQueriesAsyncBatcher(EmbeddingSettings settings) {
        final FutureProgressState fps = FutureProgress.getState();
        final boolean useCache = llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams() != null && llmClient.getConnection().getLLMConnectionParams().embeddingsCachingEnabled;
        // getEmbeddingsQueryType may throw while the batcher is being built, before any query is
        // submitted.
        final int batchSize = llmClient.getBatchSize(getEmbeddingsQueryType(), llmRef);
        logger.debug("Using batchSize=" + batchSize + " to process embedding queries");
        return new BatchProcessor<>(llmPool, batchSize, guardrailsPool, Runnable::run) {
            @Override
            protected Optional<SimpleEmbeddingResponseOrError> preProcessQueryOrBypassProcessing(SingleEmbeddingQueryWithTrace query) {
                query.globalSpan.name = "DKU_LLM_MESH_EMBEDDING_QUERY";
                query.globalSpan.start();
                LLMTracingUtils.addLLMIdentifiers(query.globalSpan, llmRef.id, llmClient);
                LLMTracingUtils.setEmbeddingInput(query.globalSpan, query.query, settings);

                try {
                    // ==== Run the query guardrails
                    try (LLMMeshTraceSpan guardrailSpan = query.globalSpan.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                        // Only FAIL is handled as an error here; any action other than FAIL, PASS
                        // and PASS_WITH_AUDIT leaves the query as it is and continues to the cache
                        // lookup.
                        final EmbeddingQueryGuardrailResponse guardrailResponse = guardrailsPipelineRunner.processEmbeddingQuery(query.guardrailContext, query.query, settings, guardrailSpan, llmRef);
                        switch (guardrailResponse.action) {
                            case FAIL:
                                throw guardrailResponse.toException();
                            case PASS:
                                GuardrailsPipelineUtils.updateEmbeddingQueryFromGuardrailsResponse(query.query, guardrailResponse);
                                break;
                            case PASS_WITH_AUDIT:
                                GuardrailsPipelineUtils.updateEmbeddingQueryFromGuardrailsResponse(query.query, guardrailResponse);
                                query.guardrailAuditData = guardrailResponse.auditData;
                                break;

                            default:
                        }
                    }
                    // ==== Query the cache
                    ILLMCacheService.QueryCacheResult<SimpleEmbeddingResponseOrError> cacheResult = null;
                    if (useCache)
                        cacheResult = cacheService.get(authCtx, llmRef.id, contextProjectKey, query.query, settings);

                    SimpleEmbeddingResponseOrError cached = null;
                    // As with completions, a cached error counts as a miss, so the query is sent
                    // to the LLM.
                    if( cacheResult != null && cacheResult.cacheHit && cacheResult.result.ok ) {
                        // We got a cache hit
                        logger.debug("Got cache hit");
                        query.globalSpan.withChildEvent("DKU_LLM_MESH_CACHE_HIT");
                        cacheHitQueries.incrementAndGet();
                        cached = cacheResult.result;
                        cached.fromCache = true;
                        cached.estimatedCost = 0.0; // Override cost to 0, since there was no real query
                    } else {
                        cacheMissQueries.incrementAndGet();
                    }
                    return Optional.ofNullable(cached);
                } catch(Exception e) {
                    logger.warn("Got error from LLM preprocessing while retrieving batch embedding", e);
                    return Optional.of(SimpleEmbeddingResponseOrError.fromError(e));
                }
            }

            @Override
            protected List<SimpleEmbeddingResponseOrError> processBatch(List<SingleEmbeddingQueryWithTrace> queries) {
                logger.info("Sending a batch of "+queries.size()+" embedding queries to LLM");
                List<SimpleEmbeddingResponseOrError> resp = null;
                try {
                    // Start call to underlying LLM
                    List<EmbeddingQuery> baseQueries = queries.stream().map(q -> q.query).collect(Collectors.toList());
                    LLMMeshTraceSpan span = LLMMeshTraceSpan.start("DKU_LLM_MESH_LLM_CALL");
                    LLMTracingUtils.addLLMIdentifiers(span, llmRef.id, llmClient);
                    try {
                        List<SimpleEmbeddingResponse> rawResponses = llmClient.embedBatch(baseQueries, settings);
                        logger.info("Got successful embeddings batch answer from LLM (size="+rawResponses.size()+")");
                        resp = rawResponses.stream().map(SimpleEmbeddingResponseOrError::fromSuccess).collect(Collectors.toList());
                    } finally {
                        span.close();
                        for (int i = 0; i < queries.size(); i++) {
                            SingleEmbeddingQueryWithTrace qwt = queries.get(i);
                            // Each query gets its own copy of the call span; embedding output and
                            // usage are added only when the batch holds a single query.
                            LLMMeshTraceSpan qwtSpan = JSON.deepCopy(span);
                            qwt.globalSpan.addObservation(qwtSpan);
                            if (resp != null && resp.size() > i) {
                                SimpleEmbeddingResponseOrError r = resp.get(i);
                                if (queries.size() == 1) {
                                    // Add output and token counts only if there was a single query in the batch.
                                    assert i == 0;
                                    LLMTracingUtils.setEmbeddingInput(qwtSpan, qwt.query, settings);
                                    LLMTracingUtils.addUsageMetadataAndSetEmbeddingOutput(qwtSpan, r);
                                }
                                if (r.trace != null) qwtSpan.addObservation(r.trace);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn("Got error from LLM while retrieving batch embedding", e);
                    resp = queries.stream().map(q -> SimpleEmbeddingResponseOrError.fromError(e)).collect(Collectors.toList());
                }
                return resp;
            }

            @Override
            protected SimpleEmbeddingResponseOrError postProcess(SingleEmbeddingQueryWithTrace query, SimpleEmbeddingResponseOrError result, boolean processingWasBypassed) {
                try {
                    // ==== Store successful responses in cache
                    if (result.ok) {
                        if (useCache && !processingWasBypassed)
                            cacheService.put(authCtx, llmRef.id, contextProjectKey, query.query, settings, result);
                    }
                    result.guardrailsAuditData = query.guardrailAuditData;
                    LLMTracingUtils.setEmbeddingOutput(query.globalSpan, result);
                    query.globalSpan.close();
                    aggregateUsage(query.globalSpan);
                    fps.increment(1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return result;
            }
        };
    }

    /**
     * Picks the batch-size category for embeddings from the model's declared purposes. Text
     * embedding is the default when no connection or model is available, or when the model
     * supports text embedding. An image-only model gives imageEmbedding, and a model supporting
     * neither raises IllegalArgumentException.
     */
    private QueryType getEmbeddingsQueryType() {
        AbstractLLMConnection connection = llmClient.getConnection();
        LLMModelHandle.Model model = null;
        try {
            model = connection != null ? connection.getLLMModel(authCtx, llmRef).getModel() : null;
        } catch (Exception e) {
            // Any checked failure while resolving the model is rethrown unchecked with the
            // reference in the message, so the batcher build fails at once.
            throw new RuntimeException("Unexpected exception while getting model for llmId: " + llmRef, e);
        }
        if (model != null && !model.canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)) {
            if (model.canBeUsedForPurpose(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                return QueryType.imageEmbedding;
            } else {
                throw new IllegalArgumentException("This model doesn't support embeddings: " + model.getId());
            }
        }

        return QueryType.textEmbedding;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() {
        return llmRef;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return llmClient.getConnection();
    }

    /**
     * The nested finally blocks make sure the guardrails runner and then the LLM client are closed
     * even if a pool shutdown throws. shutdown() stops new submissions but does not wait for
     * running tasks.
     */
    @Override
    public void close() throws Exception {
        try {
            llmPool.shutdown();
            guardrailsPool.shutdown();
        } finally {
            try {
                guardrailsPipelineRunner.close();
            } finally {
                llmClient.close();
            }
        }
    }

    /**
     * A named form of the streamer built in completeQueriesAsyncStream. It likewise flushes its
     * batch processor before finishing and logs the two queue sizes it was given.
     */
    public static class BatchProcessorCompletionsStreamer extends CompletionsStreamer {
        private final BatchProcessor<SingleCompletionQueryWithTrace, SimpleCompletionResponseOrError> batchProcessor;
        public BatchProcessorCompletionsStreamer(BatchProcessor<SingleCompletionQueryWithTrace, SimpleCompletionResponseOrError> batchProcessor, int incomingQueueSize, int outgoingQueueSize) {
            super(batchProcessor, incomingQueueSize, outgoingQueueSize);
            logger.infoV("Using incomingQueueSize=%d, outgoingQueueSize=%d", incomingQueueSize, outgoingQueueSize);
            this.batchProcessor = batchProcessor;
        }

        @Override
        public CompletableFuture<Void> done() {
            // Flushing first makes the final partial batch run before the parent's completion
            // logic does.
            return batchProcessor.flush().thenCompose(nb -> super.done());
        }
    }

    /**
     * Static and shared by the outer class and the nested streamer, which logs through it from its
     * constructor.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.parallel");
}
