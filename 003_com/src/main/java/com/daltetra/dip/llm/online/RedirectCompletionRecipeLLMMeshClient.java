/*
 * Runs a recipe's completion queries by posting them in batches to the local backend's completions
 * endpoint instead of calling the model from this process. The constructor opens a short-lived
 * LLMClient only to read parallelism, batch size, connection and enriched ref, and closes it at
 * once. completeQueriesAsyncStream puts a streamer in front of a BatchBufferProcessor, which
 * groups queued queries into batches and runs them on a fixed pool sized to parallelism. Each
 * batch goes through the nested CompletionRedirectClient, which authenticates with a ticket secret
 * and adds to usage counters that getTotalCRU later reports. close shuts down the pool and then
 * the redirect client.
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

    private final AbstractLLMConnection connection;
    private final EnrichedLLMStructuredRef enrichedRef;

    private final ExecutorService llmPool;

    private final CompletionRedirectClient redirectClient;

    public RedirectCompletionRecipeLLMMeshClient(AuthCtx authCtx, LLMStructuredRef enrichedRef, String contextProjectKey, AnyLoc usedDataset, JobContext jobContext, GuardrailsPipelineSettings usageTimeGuardrails) throws Exception {
        // The client is opened with try-with-resources only to read its settings, so it is closed
        // before the constructor goes on and no query is ever sent through it.
        try (LLMClient dummyLlmClient = LLMClientFactory.get(authCtx, contextProjectKey, enrichedRef)) {
            // Both values are floored at 1, because Executors.newFixedThreadPool rejects a size of
            // 0 and a zero batch size would make every size derived from it zero.
            this.parallelism = Math.max(1, dummyLlmClient.getMaxParallelism());
            this.batchSize = Math.max(1, dummyLlmClient.getBatchSize(AbstractLLMConnection.QueryType.completion, enrichedRef));
            this.connection = dummyLlmClient.getConnection();
            // The stored ref is the one the client resolved, not the constructor argument, and it
            // is what the redirect client sends as llmId.
            this.enrichedRef = dummyLlmClient.getEnrichedRef();
        }
        logger.info(String.format("Using parallelism=%s and batchSize=%s", parallelism, batchSize));
        // The pool size matches the HTTP connection limits set in CompletionRedirectClient, so
        // each worker thread can hold its own connection.
        this.llmPool = Executors.newFixedThreadPool(parallelism);

        this.redirectClient = new CompletionRedirectClient(contextProjectKey, this.enrichedRef, usedDataset, usageTimeGuardrails, parallelism, jobContext);
    }

    @Override
    public CompletionsStreamer completeQueriesAsyncStream(LLMClient.CompletionSettings settings) {
        logger.info(String.format("Using parallelism=%s and batchSize=%s", parallelism, batchSize));
        BatchBufferProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError> queryProcessor = completeQueriesAsyncBatcher(settings, batchSize);
        // Room for one batch per worker plus one more; for example batchSize 10 and parallelism 4
        // give 10 * 5 = 50. The same value is passed for both streamer sizes.
        int queueSize = batchSize * (parallelism + 1);
        return new CompletionsStreamer(queryProcessor, queueSize, queueSize) {
            @Override
            public CompletableFuture<Void> done() {
                // Flushing first sends a last batch smaller than batchSize; without it, those
                // queued queries would stay in the buffer when the stream finishes.
                queryProcessor.flush();
                return super.done();
            }
        };
    }

    // util functions for the batcher

    private BatchBufferProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError> completeQueriesAsyncBatcher(LLMClient.CompletionSettings settings, int batchSize) {
        // Read here, on the caller's thread, so the batch lambda running on pool threads sends the
        // caller's activity and recipe fields.
        ComputeResourceUsageContext cruContext = CurrentComputeResourceUsageContext.get();
        return new BatchBufferProcessor<>(batchSize, llmPool, queriesWithTrace -> {
            // The trace wrappers are dropped; only the bare queries go to the backend.
            List<LLMClient.SingleCompletionQuery> queries = queriesWithTrace.stream().map(q -> q.query).collect(Collectors.toList());
            try {
                return redirectClient.completeBatch(queries, settings, cruContext);
            } catch(Exception e) {
                logger.warn("Got fatal error from backend while retrieving batch completion", e);
                // A failure of the whole batch becomes one error per query, so the result list
                // still lines up with the input: 10 queries and an IOException give 10 copies of
                // that same error.
                return Collections.nCopies(queries.size(), LLMClient.SimpleCompletionResponseOrError.fromError(e));
            }
        });
    }

    // State & usage tracking

    @Override
    public void close() throws Exception {
        // shutdown stops new batches from being accepted but does not wait for running ones.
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
     * Uses the TicketBasedIntercomAPIClient to send completion batches to the backend's completion endpoint
     */
    private static class CompletionRedirectClient implements AutoCloseable {
        /**
         * Ticket taken once per client; its secret authenticates every request from apiClient, and
         * it is released in close.
         */
        private final APITicketService.TicketUsage tu;
        private final TicketBasedIntercomAPIClient apiClient;

        /**
         * Counters added to by every batch posted through this client and read by getTotalCRU.
         */
        private final ComputeResourceUsage.LLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();

        private final String projectKey;

        private final EnrichedLLMStructuredRef enrichedRef;
        private final AnyLoc usedDataset;
        private final JobContext jobContext;
        private final GuardrailsPipelineSettings usageTimeGuardrails;

        public CompletionRedirectClient(String projectKey, EnrichedLLMStructuredRef enrichedRef, AnyLoc usedDataset, GuardrailsPipelineSettings usageTimeGuardrails, int parallelism, JobContext jobContext) {
            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            this.tu = ticketService.getAndUseSingleTicket();
            this.enrichedRef = enrichedRef;
            this.projectKey = projectKey;
            this.usedDataset = usedDataset;
            this.usageTimeGuardrails = usageTimeGuardrails;
            this.apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret());
            this.jobContext = jobContext;

            // Both connection limits equal parallelism, matching the number of pool threads that
            // can post at once.
            apiClient.setMaxTotalConnections(parallelism);
            apiClient.setDefaultMaxConnectionsPerRoute(parallelism);
        }

        @Override
        public void close() throws Exception {
            tu.close();
            apiClient.close();
        }

        /**
         * Target for the JSON reply; the backend is expected to return a "responses" list with one
         * entry per query.
         */
        private static class CompletionsResponse {
            List<LLMClient.SimpleCompletionResponseOrError> responses;
        }

        public List<LLMClient.SimpleCompletionResponseOrError> completeBatch(List<LLMClient.SingleCompletionQuery> queries, LLMClient.CompletionSettings settings, ComputeResourceUsageContext cruContext) throws IOException {
            // The measured time covers the HTTP round trip and the parsing of the reply.
            long before = System.currentTimeMillis();
            // Queries, settings and guardrails are sent as JSON strings inside form fields; the
            // dataset is sent by its smart name relative to projectKey.
            CompletionsResponse completionResponse = apiClient.postFormToJSON("/dip/api/tintercom/llms/completions", CompletionsResponse.class,
                    "projectKey", projectKey,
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

            long computationTime = System.currentTimeMillis() - before;
            // Time is added per batch, so batches running in parallel add up: four 2-second
            // batches at once add 8000 ms although about 2 seconds pass.
            this.usageData.incrementTotalComputationTimeMS(computationTime);

            // increment statuses
            for (LLMClient.SimpleCompletionResponseOrError scroe : completionResponse.responses) {
                this.usageData.incrementTotalQueries();
                scroe.includeInUsageData(this.usageData);
                if (scroe.fromCache) {
                    this.usageData.incrementCacheHitQueries();
                } else {
                    this.usageData.incrementCacheMissQueries();
                }
            }

            return new ArrayList<>(completionResponse.responses);
        }

        public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType) {
            ComputeResourceUsage cru = new ComputeResourceUsage();
            // The usage record is labelled with the connection, LLM type, id and audit model name
            // from the enriched ref.
            cru.setupLLMUsage(usageType, enrichedRef.connection, enrichedRef.type.toString(), enrichedRef.id, enrichedRef.getModelNameForAudit());
            // Add total usage and compute typed costs
            cru.llmUsage.setFromInternal(usageData);
            // Add cache stats
            cru.llmUsage.cacheMissQueries = usageData.getCacheMissQueries();
            cru.llmUsage.cacheHitQueries = usageData.getCacheHitQueries();
            cru.llmUsage.totalQueries = usageData.getTotalQueries();
            return cru;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.parallel.recipe");


}
