/*
 * Sends LLM completion queries from a recipe to a completion endpoint on the local host, in
 * batches, instead of calling the model directly. The constructor opens an LLMClient only to read
 * parallelism, batch size, connection and enriched ref, then closes it. Streamed queries go
 * through a BatchBufferProcessor that runs each batch on a fixed pool of `parallelism` threads.
 * CompletionRedirectClient posts each batch and adds usage counts to one shared tally, guarded by
 * a lock. getTotalCRU reports that tally.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.utils.BatchBufferProcessor;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsageContext;
import com.daltetra.dip.resourceusage.CurrentComputeResourceUsageContext;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.tickets.APITicketService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

public class RedirectCompletionRecipeLLMMeshClient implements CompletionRecipeLLMMeshClient {

    private final int parallelism;
    private final int batchSize;

    private final ExecutorService llmPool;
    private final CompletionRedirectClient redirectClient;
    private final AbstractLLMConnection connection;

    /**
     * Delegates with requested parallelism 0, so the model client's own maximum parallelism is
     * used.
     */
    public RedirectCompletionRecipeLLMMeshClient(AuthCtx authCtx,
                                                 LLMStructuredRef enrichedRef,
                                                 String contextProjectKey,
                                                 AnyLoc usedDataset,
                                                 JobContext jobContext,
                                                 GuardrailsPipelineSettings usageTimeGuardrails) throws Exception {
        this (authCtx, enrichedRef, contextProjectKey, usedDataset, jobContext, usageTimeGuardrails, 0);
    }

    public RedirectCompletionRecipeLLMMeshClient(AuthCtx authCtx,
                                                 LLMStructuredRef enrichedRef,
                                                 String contextProjectKey,
                                                 AnyLoc usedDataset,
                                                 JobContext jobContext,
                                                 GuardrailsPipelineSettings usageTimeGuardrails,
                                                 int requestedParallelism) throws Exception {
        // The client is opened only to read settings and is closed by try-with-resources before
        // any query runs; only its connection and enriched ref are kept.
        try (LLMClient dummyLlmClient = LLMClientFactory.get(authCtx, contextProjectKey, enrichedRef)) {
            // A positive requested value wins; otherwise the client's maximum is used, with a
            // floor of 1 so the thread pool below is never sized 0.
            this.parallelism = requestedParallelism > 0 ? requestedParallelism : Math.max(1, dummyLlmClient.getMaxParallelism());
            this.batchSize = Math.max(1, dummyLlmClient.getBatchSize(AbstractLLMConnection.QueryType.completion, enrichedRef));
            this.connection = dummyLlmClient.getConnection();
            // The stored ref comes from the client, not from the enrichedRef argument, and is the
            // one sent to the redirect client.
            this.enrichedRef = dummyLlmClient.getEnrichedRef();
        }
        logger.info(String.format("Using parallelism=%s and batchSize=%s", parallelism, batchSize));

        this.llmPool = Executors.newFixedThreadPool(parallelism);
        // Pool threads and HTTP connections are both sized by parallelism, so each thread can hold
        // its own connection.
        this.redirectClient = new CompletionRedirectClient(contextProjectKey, this.enrichedRef, usedDataset, usageTimeGuardrails, parallelism, jobContext);
    }

    /**
     * Sends a one-element batch and returns its only response, so it counts once in the usage
     * tally like any batched query.
     */
    public LLMClient.SimpleCompletionResponseOrError completeQuery(LLMClient.SingleCompletionQuery query, LLMClient.CompletionSettings settings, ComputeResourceUsageContext cruContext) throws IOException {
        List<LLMClient.SingleCompletionQuery> queries = List.of(query);
        return redirectClient.completeBatch(queries, settings, cruContext).get(0);
    }

    @Override
    public CompletionsStreamer completeQueriesAsyncStream(LLMClient.CompletionSettings settings) {
        logger.info(String.format("Using parallelism=%s and batchSize=%s", parallelism, batchSize));

        // Example: batchSize 10 and parallelism 4 give a queue size of 10 × 5 = 50, enough for one
        // batch per thread plus one waiting.
        var queryProcessor = completeQueriesAsyncBatcher(settings, batchSize);
        int queueSize = batchSize * (parallelism + 1);
        return new CompletionsStreamer(queryProcessor, queueSize, queueSize) {
            @Override
            public CompletableFuture<Void> done() {
                // Flushes queries still buffered in the processor before completion is awaited, so
                // queries short of a full batch are not left waiting.
                queryProcessor.flush();
                return super.done();
            }
        };
    }

    private BatchBufferProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError> completeQueriesAsyncBatcher(LLMClient.CompletionSettings settings, int batchSize) {
        // The context is read once, when the batcher is built, and the same context goes with
        // every batch, whichever pool thread runs it.
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        return new BatchBufferProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError>(
                batchSize, llmPool, queriesWithTrace -> {
            List<LLMClient.SingleCompletionQuery> queries = queriesWithTrace.stream().map(q -> q.query).collect(Collectors.toList());
            try {
                return redirectClient.completeBatch(queries, settings, cruContext);
            } catch (Exception e) {
                logger.warn("Got fatal error from backend while retrieving batch completion", e);
                // On failure every query of the batch gets the same error response; the list keeps
                // the batch size, so responses still line up with queries.
                return Collections.nCopies(queries.size(), LLMClient.SimpleCompletionResponseOrError.fromError(e));
            }
        });
    }

    @Override
    public void close() throws Exception {
        // shutdown() refuses new batches but does not wait for running ones; the redirect client
        // is closed straight after.
        llmPool.shutdown();
        redirectClient.close();
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType) {
        return redirectClient.getTotalCRU(usageType);
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() {
        return enrichedRef;
    }

    @Override
    public boolean needsPostCompletionActionsOnClientSide() {
        return false;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    /**
     * Posts query batches to the local intercom API using one API ticket held for the client's
     * lifetime, and sums usage over all batches.
     */
    private static class CompletionRedirectClient implements AutoCloseable{

        private final APITicketService.TicketUsage tu;
        private final TicketBasedIntercomAPIClient apiClient;
        /**
         * Shared by every pool thread; all reads and writes happen while holding its monitor.
         */
        private final ComputeResourceUsage.LLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();
        private final String projectKey;

        private final EnrichedLLMStructuredRef enrichedRef;
        private final AnyLoc usedDataset;
        private final GuardrailsPipelineSettings usageTimeGuardrails;
        private final JobContext jobContext;


        public CompletionRedirectClient(String projectKey, EnrichedLLMStructuredRef enrichedRef,
                                        AnyLoc usedDataset, GuardrailsPipelineSettings usageTimeGuardrails, int parallelism,
                                        JobContext jobContext) {

            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            // One ticket serves every request this client makes; it is released in close().
            this.tu = ticketService.getAndUseSingleTicket();

            this.enrichedRef = enrichedRef;
            this.projectKey = projectKey;
            this.usedDataset = usedDataset;
            this.usageTimeGuardrails = usageTimeGuardrails;
            this.apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret());
            this.jobContext = jobContext;

            apiClient.setMaxTotalConnections(parallelism);
            apiClient.setDefaultMaxConnectionsPerRoute(parallelism);
        }

        @Override
        public void close() throws Exception {
            tu.close();
            apiClient.close();
        }

        /**
         * Target type for JSON parsing of the endpoint reply; only the responses list is read.
         */
        private static class CompletionsResponse {
            List<LLMClient.SimpleCompletionResponseOrError> responses;
        }

        /**
         * Sends every query and its settings in one form POST, with queries, settings and
         * guardrails as JSON strings, and returns the responses in the order the endpoint gives
         * them.
         */
        public List<LLMClient.SimpleCompletionResponseOrError> completeBatch(List<LLMClient.SingleCompletionQuery> queries,
                                                                             LLMClient.CompletionSettings settings,
                                                                             ComputeResourceUsageContext cruContext) throws IOException {
            long before = System.currentTimeMillis();
            CompletionsResponse completionResponse = apiClient.postFormToJSON(
                                     "/dip/api/tintercom/llms/completions",
                    CompletionsResponse.class,
                    "projectKey",projectKey,
                    "jobId", jobContext.jobId,
                    "activity", jobContext.activity,
                    "activityType", cruContext.activityType,
                    "recipeType", cruContext.recipeType,
                    "recipeName", cruContext.recipeName,
                    "llmId", enrichedRef.id,
                    "usedDatasetSmartName", usedDataset.getSmartName(projectKey),
                    "queries", JSON.json(queries),
                    "settings", JSON.json(settings),
                    "usageTimeGuardrails", JSON.json(usageTimeGuardrails)
            );
            // Wall-clock time for the whole batch: a batch of 5 taking 800 ms adds 800 ms once,
            // plus 5 queries.
            long computationTime = System.currentTimeMillis() - before;

            // TODO: should be a cleaner way to aggregate usage info
            synchronized (usageData) {
                usageData.incrementTotalComputationTimeMS(computationTime);
                for (LLMClient.SimpleCompletionResponseOrError scroe : completionResponse.responses) {
                    usageData.incrementTotalQueries();
                    scroe.includeInUsageData(usageData);
                    // Every response counts as exactly one cache hit or one cache miss, so hits
                    // plus misses equal total queries.
                    if (scroe.fromCache) {
                        usageData.incrementCacheHitQueries();
                    } else {
                        usageData.incrementCacheMissQueries();
                    }
                }
            }
            // Returns a fresh list rather than the parsed one.
            return new ArrayList<>(completionResponse.responses);
        }

        /**
         * Builds a new snapshot each call; copying under the same lock keeps the counts consistent
         * while batches are still finishing.
         */
        public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType) {
            ComputeResourceUsage cru = new ComputeResourceUsage();
            cru.setupLLMUsage(usageType, enrichedRef.connection, enrichedRef.type.toString(), enrichedRef.id, enrichedRef.getModelNameForAudit());
            synchronized (usageData) {
                cru.llmUsage.setFromInternal(usageData);
                cru.llmUsage.cacheMissQueries = usageData.getCacheMissQueries();
                cru.llmUsage.cacheHitQueries = usageData.getCacheHitQueries();
                cru.llmUsage.totalQueries = usageData.getTotalQueries();

            }
            return cru;
        }
    }

    /**
     * Set in the constructor from the settings client and shared with the redirect client.
     */
    private final EnrichedLLMStructuredRef enrichedRef;

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.online.parallel.recipe");


}
