/*
 * Runs LLM completion queries for a recipe by grouping them into batches and posting each batch
 * over HTTP to a local completions endpoint, using a fixed pool of worker threads. The outer class
 * builds a streamer whose batch callback calls the inner redirect client and turns a failed batch
 * into one error per query. The inner client holds an API ticket and an HTTP client for its whole
 * life, and adds token, cost, cache and timing figures from every successful batch to one shared
 * tally. That tally is read back as a resource-usage record, and close() must be called to release
 * the ticket, connections and threads.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.dataflow.jobrunner.JobContext;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.utils.BatchBufferProcessor;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.rpc.TicketBasedIntercomAPIClient;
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

public class RedirectCompletionRecipeParallelLLMClient implements ICompletionRecipeParallelLLMClient {

    /**
     * Sets both the worker thread count and the HTTP connection cap, so each worker can hold its
     * own connection.
     */
    private final int parallelism;
    /**
     * Number of queries sent in one request to the endpoint.
     */
    private final int batchSize;
    private final ExecutorService llmPool;
    private final CompletionRedirectClient redirectClient;
    
    public RedirectCompletionRecipeParallelLLMClient(
            int parallelism,
            int batchSize,
            EnrichedLLMStructuredRef enrichedLLMRef,
            String contextProjectKey,
            AnyLoc usedDataset,
            JobContext jobContext) {
        this.parallelism = parallelism;
        this.batchSize = batchSize;
        this.llmPool = Executors.newFixedThreadPool(parallelism);
        
        logger.info(String.format("Using parallelism=%s and batchSize=%s", parallelism, batchSize));
        
        this.redirectClient = new CompletionRedirectClient(contextProjectKey, enrichedLLMRef,
                usedDataset,
                parallelism,
                jobContext);
    }
    
    @Override
    public ParallelLLMClient.CompletionsStreamer completeQueriesAsyncStream(LLMClient.CompletionSettings completionSettings) {
        // Any exception from a batch, including one raised when a single response is not ok,
        // yields the same error object for every query in that batch. With 10 queries and one
        // failure, all 10 are reported as errors.
        BatchBufferProcessor<LLMClient.SingleCompletionQuery, LLMClient.SimpleCompletionResponseOrError> queryProcessor = new BatchBufferProcessor<>(batchSize, llmPool, queries -> {
            try {
                return redirectClient.completeBatch(queries, completionSettings).stream()
                    .map(LLMClient.SimpleCompletionResponseOrError::fromSuccess)
                    .collect(Collectors.toList());
            } catch (Exception e) {
                logger.warn("Got error from LLM while retrieving batch completion", e);
                return Collections.nCopies(queries.size(), LLMClient.SimpleCompletionResponseOrError.fromError(e));
            }
        });
        // Full-queue will be onBatch*parallelism + bufferSize.
        int queueSize = batchSize * (parallelism + 1);
        return new ParallelLLMClient.CompletionsStreamer(queryProcessor, queueSize, queueSize) {
            @Override
            public CompletableFuture<Void> done() {
                // Flushing first hands a final batch smaller than batchSize to the processor, so
                // trailing queries are sent before completion is awaited.
                queryProcessor.flush();
                return super.done();
            }
        };
    }

    @Override
    public void close() throws Exception {
        // Releases the ticket and the HTTP client held by the redirect client, then the thread pool.
        try {
            redirectClient.close();
        } finally {
            // In a finally block, so the pool is shut down even when closing the redirect client
            // throws.
            llmPool.shutdown();
        }
    }

    @Override
    public ComputeResourceUsage getTotalCRU() {
        return redirectClient.getTotalCRU();
    }
    
    private static class CompletionRedirectClient implements AutoCloseable {
        private final APITicketService.TicketUsage tu;
        private final TicketBasedIntercomAPIClient apiClient;
        /**
         * Accumulates usage over every successful batch from every stream this client serves,
         * until the client is closed.
         */
        private final ComputeResourceUsage.LLMUsageData usageData = new ComputeResourceUsage.LLMUsageData();
        private final EnrichedLLMStructuredRef enrichedRef;
        private final AnyLoc usedDataset;
        private final String projectKey;
        
        private final JobContext jobContext;
        
        public CompletionRedirectClient(
                String projectKey,
                EnrichedLLMStructuredRef enrichedRef,
                AnyLoc usedDataset,
                int parallelism,
                JobContext jobContext) {
            APITicketService ticketService = SpringUtils.getBean(APITicketService.class);
            this.tu = ticketService.getAndUseSingleTicket();
            this.enrichedRef = enrichedRef;
            this.projectKey = projectKey;
            this.usedDataset = usedDataset;
            // The HTTP client authenticates with the credential of the ticket taken just above, so
            // the ticket must stay open while requests are made.
            this.apiClient = TicketBasedIntercomAPIClient.forLocalHost(tu.getTicket().getSecret());
            this.jobContext = jobContext;
            
            // This one controls how many connections we can have to the backend
            this.apiClient.setMaxTotalConnections(parallelism);
            // All queries go to the same route, so the per-route limit must match the total
            this.apiClient.setDefaultMaxConnectionsPerRoute(parallelism);
        }

        @Override
        public void close() throws Exception {
            tu.close();
            this.apiClient.close();
        }
        
        /**
         * Filled by JSON deserialization of the endpoint reply, which is why its field is never
         * assigned in code.
         */
        @SuppressWarnings("unused") // gson
        private static class CompletionsResponse {
            List<LLMClient.SimpleCompletionResponseOrError> responses;
        }
        
        /**
         * Sends the whole batch as one form post, with the queries and settings serialized to JSON
         * strings. The returned list is a new copy of the response list, in the order the endpoint
         * gives.
         */
        public List<LLMClient.SimpleCompletionResponse> completeBatch(List<LLMClient.SingleCompletionQuery> queriesOriginal, LLMClient.CompletionSettings settings) throws IOException {
            // Wall-clock time around the HTTP call, so network and queueing delays count as
            // computation time.
            long before = System.currentTimeMillis();
            CompletionsResponse completionResponse = apiClient.postFormToJSON(
                        "/dip/api/tintercom/llms/completions",
                        CompletionsResponse.class,
                        "projectKey", projectKey,
                        "jobId", jobContext.jobId,
                        "activity", jobContext.activity,
                        "llmId", enrichedRef.id,
                        "usedDatasetSmartName", usedDataset.getSmartName(projectKey),
                        "queries", JSON.json(queriesOriginal),
                        "settings", JSON.json(settings));
            long computationTime = System.currentTimeMillis()-before;

            // Runs before any usage is recorded, so a batch with a failed response adds neither
            // its time nor its tokens to the tally.
            failIfSomeResponseFailed(completionResponse);

            usageData.incrementTotalComputationTimeMS(computationTime);
            for (LLMClient.SimpleCompletionResponseOrError scroe : completionResponse.responses) {
                usageData.incrementTotalPromptTokens(scroe.promptTokens);
                usageData.incrementTotalCompletionTokens(scroe.completionTokens);
                usageData.incrementEstimatedCostUSD(scroe.estimatedCost);
                usageData.incrementTotalQueries();
                // Every query is counted as either a cache hit or a cache miss, so hits plus
                // misses equal the total query count.
                if (scroe.fromCache) {
                    usageData.incrementCacheHitQueries();
                } else {
                    usageData.incrementCacheMissQueries();
                }
            }
            
            return new ArrayList<>(completionResponse.responses);
        }
        
        private void failIfSomeResponseFailed(CompletionsResponse completionResponse) throws IOException {
            for (LLMClient.SimpleCompletionResponseOrError scroe : completionResponse.responses) {
                // Stops at the first response whose ok flag is false and uses its error message.
                if (!scroe.ok) throw new IOException(scroe.errorMessage);
            }
        }
        
        /**
         * Builds a fresh usage record each call from the current tally, tagged with the LLM's
         * connection, type and id.
         */
        public ComputeResourceUsage getTotalCRU() {
            ComputeResourceUsage cru = new ComputeResourceUsage();
            cru.setupLLMUsage(ComputeResourceUsage.LLMUsageType.COMPLETION,
                    enrichedRef.connection,
                    enrichedRef.type.toString(),
                    enrichedRef.id);
            
            cru.llmUsage.setFromInternal(this.usageData);
            // total is cache miss (sum of tokens not in cache) + cache hits
            cru.llmUsage.cacheMissQueries = usageData.getCacheMissQueries();
            cru.llmUsage.cacheHitQueries = usageData.getCacheHitQueries();
            cru.llmUsage.totalQueries = usageData.getTotalQueries();
            return cru;
        }
    }
    
    private final static DKULogger logger = DKULogger.getLogger("dku.llm.online.parallel.recipe");
}
