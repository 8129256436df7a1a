/*
 * Runs completion, embedding and reranking queries against one wrapped LLM client, one query at a
 * time, and tallies token usage and cache statistics across all calls made through this instance.
 * Every query gets a trace span. Completion and embedding queries first pass through a guardrails
 * pipeline, and reranking queries first pass through policy hooks. The query then goes to a
 * per-LLM result cache when caching is enabled on the connection, and only on a miss is the
 * wrapped client called with a one-element batch. Completion answers also go through the
 * guardrails pipeline afterwards, which can rewrite, replace, reject or retry them. Each batch
 * method advances the caller's future progress by one per query and folds each query's usage into
 * the shared running total.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.cache.ILLMCacheService;
import com.daltetra.dip.llm.cache.ILLMCacheService.QueryCacheResult;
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
import com.daltetra.dip.llm.online.LLMClient.RerankingQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingSettings;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponse;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.TotalUsage;
import com.daltetra.dip.llm.online.LLMClient.UsageMetadata;
import com.daltetra.dip.llm.trajectory.AgentTrajectoryService;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.resourceusage.ComputeResourceUsage.LLMUsageType;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.AnyLoc;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link LLMMeshClient} backed by a {@link LLMClient} and executing sequentially
 */
public class NonParallelLLMClient implements LLMMeshClient {
    /**
     * Injected by the Spring autowire call in the constructor, not by constructor arguments, so it
     * stays null until that call has run.
     */
    @Autowired
    private ILLMCacheService cacheService;
    /**
     * Passed to the tracing helper that enriches each completion response from its trace data.
     */
    @Autowired
    private AgentTrajectoryService agentTrajectoryService;
    /**
     * Used only for reranking queries, which go through these policy hooks instead of the
     * guardrails pipeline.
     */
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    /**
     * The underlying client that does the real LLM calls. Every call to it here passes a single
     * query wrapped in a list.
     */
    private final LLMClient llmClient;
    /**
     * A new guardrails runner is built from these settings for every completion or embedding
     * query, so no runner state carries over between queries.
     */
    private final GuardrailsPipelineSettings guardrailsPipelineSettings;

    /**
     * Taken from the wrapped client at construction. Its id is the key for cache lookups and
     * stores, and it is stamped on memory fragments and trace spans.
     */
    private final EnrichedLLMStructuredRef enrichedRef;
    private final AuthCtx authCtx;
    private final String contextProjectKey;

    /**
     * Running sum of usage over every query handled by this instance. Each batch method adds to it
     * once per query through aggregateUsage.
     */
    private final TotalUsage totalUsage;
    /**
     * Counts queries answered from cache, for all three query kinds together. Together with the
     * miss counter it feeds the totals reported by getTotalCRU.
     */
    public int cacheHitQueries = 0;
    /**
     * Counts queries that reached the cache-decision step without an OK hit. Queries that fail or
     * are answered by a guardrail before that step are not counted.
     */
    public int cacheMissQueries = 0;

    /**
     * Instantiate a {@link NonParallelLLMClient} delegating to the given {@link LLMClient}
     */
    public NonParallelLLMClient(AuthCtx authCtx, LLMClient client, GuardrailsPipelineSettings guardrailsPipelineSettings, String contextProjectKey, AnyLoc usedDataset) throws Exception {
        // Created before autowiring so the running total exists no matter what the rest of
        // construction does.
        this.totalUsage = new TotalUsage();

        // Fills the @Autowired fields of this instance, which none of the query methods can work
        // without.
        SpringUtils.getInstance().autowire(this);
        this.llmClient = client;
        this.enrichedRef =llmClient.getEnrichedRef();
        this.authCtx = authCtx;
        this.contextProjectKey = contextProjectKey;
        this.guardrailsPipelineSettings = guardrailsPipelineSettings;
    }

    /**
     * Instantiate a {@link NonParallelLLMClient} from a structured LLM reference
     */
    public NonParallelLLMClient(AuthCtx authCtx, LLMStructuredRef llmStructuredRef, GuardrailsPipelineSettings guardrailsPipelineSettings, String contextProjectKey, AnyLoc usedDataset) throws Exception {
        // Resolves the concrete client for the reference within the given project, then delegates
        // to the main constructor.
        this(authCtx, LLMClientFactory.get(authCtx, contextProjectKey, llmStructuredRef), guardrailsPipelineSettings, contextProjectKey, usedDataset);
    }

    /**
     * Handles the queries in list order and returns one response or error per query at the same
     * index. A failure in one query becomes an error entry and does not stop the loop.
     */
    @Override
    public List<SimpleCompletionResponseOrError> completeQueries(List<SingleCompletionQuery> queries, CompletionSettings settings) {
        logger.debug("Submitting " + queries.size() + " prompt to LLM " + enrichedRef.id);
        List<SimpleCompletionResponseOrError> ret = new ArrayList<>();
        FutureProgressState fps = FutureProgress.getState();

        // Caching applies only when the connection and its parameters exist and completion caching
        // is turned on. For example, a client with no connection never touches the cache.
        boolean useCache = llmClient.getConnection() != null && llmClient.getConnection().getLLMConnectionParams() != null && llmClient.getConnection().getLLMConnectionParams().cachingEnabled;

        for(SingleCompletionQuery query : queries) {
            // Preprocessing, the cache step, the LLM call and postprocessing all happen inside
            // this call, so the response already carries its trace.
            SimpleCompletionResponseOrError response = processSingleQuery(query, settings, useCache);
            // Runs after processSingleQuery because it reads the trace attached there, and it may
            // return a different response object.
            response = LLMTracingUtils.enrichResponseFromTraceData(agentTrajectoryService, authCtx, contextProjectKey, response, response.trace, enrichedRef, settings);
            // Adds the usage that processSingleQuery derived from the trace. On the early-return
            // paths that field is left unset.
            aggregateUsage(response.totalUsage);

            ret.add(response);
            try {
                // One unit per query, so for a batch of five queries the progress advances by 5.0
                // in total.
                fps.increment(1.0);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps processing the remaining queries instead
                // of aborting the batch.
                Thread.currentThread().interrupt();
            }
        }
        return ret;
    }

    /**
     * Returns the answer for one completion query, which may be a guardrail override, a cached
     * answer, a fresh LLM answer or an error, all recorded on one global trace span. Preprocessing
     * errors return right away. Errors in postprocessing become an error result that still gets
     * trace and usage attached.
     */
    private SimpleCompletionResponseOrError processSingleQuery(SingleCompletionQuery query, CompletionSettings settings, boolean useCache) {
        SimpleCompletionResponseOrError result = null;
        // Declared outside the try so the finally block can close it, including when the guardrail
        // step returns early or throws.
        GuardrailsPipelineRunner gpr = null;
        // Collects audit data from the query-side guardrails and then from each response-side
        // pass. It stays null if no guardrail requests an audit.
        JsonArray guardrailAuditData = null;
        try (LLMMeshTraceSpan globalSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_COMPLETION_QUERY")) {
            // 1. Preprocess query (using the guardrails pipeline)
            GuardrailContext guardrailContext = new GuardrailContext();
            // Any exception in this block, including a guardrail FAIL, becomes an error response
            // rather than propagating.
            try {
                // The same runner and guardrail context are used for the query check and for every
                // response check, including retries.
                gpr = new GuardrailsPipelineRunner(authCtx, contextProjectKey, guardrailsPipelineSettings);

                // Mutates the caller's query object before it is traced, guarded, cached or sent.
                query.filterMemoryFragmentsMessagesForLlm(enrichedRef.id);
                // Records the query as input on the global span after memory filtering, so the
                // trace shows what is actually checked.
                LLMTracingUtils.addIdentifiersAndSetCompletionInput(globalSpan, enrichedRef.id, llmClient, query, settings);

                // Firewall (guardrails)
                try (LLMMeshTraceSpan queryGuardrailsSpan = globalSpan.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                    // Chain guardrails
                    CompletionQueryGuardrailResponse guardrailResponse = gpr.processCompletionQuery(guardrailContext, query, settings, queryGuardrailsSpan, getEnrichedRef());
                    // The guardrail response decides whether the query is rejected, rewritten,
                    // answered directly, or left unchanged for any other action.
                    switch (guardrailResponse.action) {
                        // Jumps to the catch below, which turns the guardrail exception into an
                        // error response carrying the trace.
                        case FAIL: throw guardrailResponse.toException();
                        case PASS: {
                            GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query, guardrailResponse);
                            break;
                        }
                        // Same rewrite as PASS, but also keeps the audit data. This replaces the
                        // array, which is safe because it is still null at this point.
                        case PASS_WITH_AUDIT: {
                            GuardrailsPipelineUtils.updateCompletionQueryFromGuardrailsResponse(query, guardrailResponse);
                            guardrailAuditData = guardrailResponse.auditData;
                            break;
                        }
                        // The guardrail supplies the answer itself. The cache, the LLM call and
                        // response postprocessing are all skipped.
                        case RESPOND: {
                            SimpleCompletionResponseOrError guardrailResult = GuardrailsPipelineUtils.getSimpleCompletionResponseOrErrorFromGuardrailResponse(guardrailResponse, globalSpan);
                            logger.info("Returning a response overridden by Guardrail: " + JSON.log(guardrailResult));
                            // This early return skips the audit, output and usage assignments made
                            // at the end of the method.
                            return guardrailResult;
                        }
                        default: {
                            // not applicable
                        }
                    }
                }

                // Call caching
                QueryCacheResult<SimpleCompletionResponseOrError> cacheResult = null;
                // Lookup uses the query as already rewritten by the guardrails, so a rewritten
                // query is cached under its rewritten form.
                if(useCache) {
                    cacheResult = cacheService.get(authCtx, enrichedRef.id, contextProjectKey, query, settings);
                }

                // Only an OK cached result counts as a hit. A cached error, or an entry whose
                // result is not ok, falls through to a fresh call and counts as a miss.
                if(cacheResult!=null && cacheResult.cacheHit && cacheResult.result.ok) {
                    logger.debug("Got cache hit");
                    globalSpan.withChildEvent("DKU_LLM_MESH_CACHE_HIT");
                    cacheHitQueries++;
                    result = cacheResult.result;
                    // Stamps this LLM's id on memory fragments in the cached answer, as is also
                    // done on fresh successful calls.
                    result.stampMemoryFragmentLlmId(enrichedRef.id);
                    result.fromCache = true;
                    // A cached answer is reported as costing nothing.
                    result.estimatedCost = 0.0;
                    // Sets the global span's usage from the cached result, because no LLM-call
                    // child span will supply it.
                    globalSpan.usageMetadata = new UsageMetadata(result);
                } else {
                    // Counted before the call is made, so a miss still counts even if the LLM call
                    // later fails.
                    cacheMissQueries++;
                }
            } catch(Exception e) {
                logger.warn("Got error from LLM preprocessing", e);
                LLMTracingUtils.addUsageMetadataFromError(globalSpan, e);
                // The span's usage was set from the error just above, so this error response still
                // carries trace and usage.
                return SimpleCompletionResponseOrError.fromErrorWithTrace(e, globalSpan);
            }
            // Counts guardrail-requested retries of this query. With the check below, a query gets
            // at most three LLM calls: the first plus two retries.
            int performedRetries = 0;
            // 2. Actual LLM complete call (if no cache hit)
            while(true) {
                // result is non-null on entry only after a cache hit, so cached answers skip the
                // call but still go through response guardrails.
                if(result == null) {
                    result = performActualCompletionCall(query, settings, globalSpan);
                    // The raw LLM answer is stored before response guardrails run, so the cache
                    // holds the unfiltered answer and guardrails run again on later hits.
                    if(result.ok && useCache) {
                        cacheService.put(authCtx, enrichedRef.id, contextProjectKey, query, settings, result);
                    }
                }

                // 3. Postprocess response (using the guardrails pipeline)
                try {
                    // Error results skip response guardrails and go straight to output assignment.
                    if(result.ok) {
                        try (LLMMeshTraceSpan responseGuardrailsSpan = globalSpan.withChildSpan("DKU_LLM_MESH_RESPONSE_ENFORCEMENT")) {
                            // firewall
                            CompletionResponseGuardrailResponse guardrailResponse = gpr.processCompletionResponse(guardrailContext, query, result, settings, responseGuardrailsSpan);
                            // Each branch takes the guardrail's response as the new result, except
                            // FAIL, which throws, and RETRY, which drops the current result and
                            // runs the loop again.
                            switch (guardrailResponse.action) {
                                case FAIL: throw guardrailResponse.toException();
                                case PASS: {
                                    result = guardrailResponse.completionResponse;
                                    break;
                                }
                                case PASS_WITH_AUDIT: {
                                    result = guardrailResponse.completionResponse;
                                    // Appends to audit data that may already hold the query-side
                                    // audit, so both appear on the result.
                                    guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResponse.auditData);
                                    break;
                                }
                                // The guardrail's replacement answer becomes the result. The span
                                // is flagged so traces show the answer did not come from the LLM.
                                case RESPOND: {
                                    logger.info("overriding response made by the LLM");
                                    result = guardrailResponse.completionResponse;
                                    guardrailAuditData = JsonUtils.appendIntoJsonArray(guardrailAuditData, guardrailResponse.auditData);
                                    // Adds a string property on the span's attributes, which the
                                    // span must already hold.
                                    globalSpan.attributes.addProperty("responseFromGuardrail", "true");
                                    break;
                                }
                                // Retries send the guardrail's revised messages. Example: with
                                // performedRetries at 0 and then 1 the query is resent, and at 2
                                // this branch throws.
                                case RETRY: {
                                    logger.warn("Guardrail wants to ask the LLM to improve its answer");
                                    // Sanity check, avoid too many retries
                                    if(performedRetries != 2) {
                                        // reset state updated at the end of this pass
                                        performedRetries++;
                                        // Overwrites the caller's query messages. Since the query
                                        // is also the cache key, the retried call is looked up and
                                        // stored under the revised messages.
                                        query.messages = guardrailResponse.updatedMessagesForRetry;
                                        // Clearing result makes the next pass perform a fresh LLM
                                        // call, even when the first result came from the cache.
                                        result = null;
                                        continue;
                                    } else {
                                        logger.warn("Already retried twice, giving up");
                                        // Wraps the guardrail's own exception as the cause. The
                                        // catch below turns it into an error result.
                                        throw new DKUSecurityException("Guardrail wanted to retry, but the query has already been retried twice", guardrailResponse.toException());
                                    }
                                }
                                default: {
                                    continue;
                                }
                            }
                        }
                    }
                } catch(Exception e) {
                    logger.warn("Got error from LLM postprocessing", e);
                    result = SimpleCompletionResponseOrError.fromErrorWithTrace(e, globalSpan);
                }
                assert(result!=null);
                // Audit data is attached to every result that reaches this point, including errors
                // from postprocessing.
                result.guardrailsAuditData = guardrailAuditData;
                // 4. Setting outputs from result
                LLMTracingUtils.setCompletionOutput(globalSpan, result);
                
                // Align trace fields between llmCallSpan and globalSpan
                LLMMeshTraceSpan llmCallSpan = LLMTracingUtils.getOnlyChildWithNameOrNull(globalSpan, "DKU_LLM_MESH_LLM_CALL");
                // There is no LLM-call child span when the answer came from the cache, so the
                // cleanup is done only when one exists.
                if ( llmCallSpan != null ) {
                    LLMTracingUtils.cleanupLLMCallSpanOutputsIfSameAsLLMMeshQuerySpan(llmCallSpan, globalSpan);
                }

                // The returned result carries the whole global span. completeQueries reads that
                // span to enrich the response.
                result.trace = globalSpan;
                // Usage is computed from the whole span tree, so retries add up. Three LLM calls
                // give the usage of all three.
                result.totalUsage = LLMTracingUtils.getTotalUsage(globalSpan);
                return result;
            }
        } finally {
            // Runs on every exit, including the early returns. gpr may still be null if the
            // runner's constructor threw.
            DKUtils.closeACWithLog(gpr, "Guardrails runner");
        }
    }

    /**
     * Sends one query to the wrapped client and always returns a response or error rather than
     * throwing for client failures. It records the call on its own child span, which it attaches
     * to the global span.
     */
    private SimpleCompletionResponseOrError performActualCompletionCall(SingleCompletionQuery query, CompletionSettings settings,
            LLMMeshTraceSpan globalSpan) {
        SimpleCompletionResponseOrError result = null;
        logger.info("Sending a single completion query to LLM " + enrichedRef.id);
        List<SimpleCompletionResponseOrError> resp = null;
        // Started separately from the global span and attached explicitly in the finally block, so
        // retries add one call span each.
        LLMMeshTraceSpan llmCallSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_LLM_CALL");
        LLMTracingUtils.addIdentifiersAndSetCompletionInput(llmCallSpan, enrichedRef.id, llmClient, query, settings);
        
        // Align trace fields between llmCallSpan and globalSpan
        LLMTracingUtils.cleanupLLMCallSpanInputsIfSameAsLLMMeshQuerySpan(llmCallSpan, globalSpan);
        
        try {
            // The client works in batches. The query is sent as a one-element list, and only the
            // first answer is used.
            List<SimpleCompletionResponse> rawResponses = llmClient.completeBatch(
                    Lists.newArrayList(query), 
                    settings
            );
            logger.info("Got successful single completion answer from LLM " + enrichedRef.id);
            resp = rawResponses.
                    stream().
                    map(SimpleCompletionResponseOrError::fromSuccess).
                    collect(Collectors.toList());
        } catch (Exception e) {
            logger.warn("Got error from LLM while retrieving single completion answer", e);
            // Client exceptions become an error entry, so the caller always gets a list with one
            // element.
            resp = Collections.nCopies(1, SimpleCompletionResponseOrError.fromError(e));
        } finally {
            // The span is closed before it is attached, so its timing covers only the client call.
            llmCallSpan.close();
            globalSpan.addObservation(llmCallSpan);
            // Attaches usage and output, plus any trace the client returned, to the call span for
            // both successes and errors.
            if(resp != null && !resp.isEmpty()) {
                SimpleCompletionResponseOrError r = resp.get(0);
                // Only successful answers get the LLM id stamped on their memory fragments.
                if (r.ok) {
                    r.stampMemoryFragmentLlmId(enrichedRef.id);
                }
                LLMTracingUtils.addUsageMetadataAndSetCompletionOutput(llmCallSpan, r);
                if (r.trace != null) {
                    llmCallSpan.addObservation(r.trace);
                }
            }
        }
        // Reads the first entry. A successful call gives one entry per query sent, and here that
        // is one.
        result = resp.get(0);
        return result;
    }

    /**
     * Works in list order like completeQueries and returns one response or error per query,
     * without guardrails on the output side.
     */
    @Override
    public List<SimpleEmbeddingResponseOrError> embedQueries(List<EmbeddingQuery> queries, EmbeddingSettings settings) {
        logger.info("Submitting " + queries.size() + " embeddings to LLM " + enrichedRef.id);

        SimpleEmbeddingResponseOrError response;

        FutureProgressState fps = FutureProgress.getState();
        // Embedding caching is governed by its own connection flag, separate from completion
        // caching.
        boolean useCache = llmClient.getConnection() != null
            && llmClient.getConnection().getLLMConnectionParams() != null
            && llmClient.getConnection().getLLMConnectionParams().embeddingsCachingEnabled;

        List<SimpleEmbeddingResponseOrError> ret = new ArrayList<>();
        for(EmbeddingQuery query : queries) {
            response = embedSingleQuery(query, settings, useCache);
            // Usage is read from the trace attached by embedSingleQuery.
            response.totalUsage = LLMTracingUtils.getTotalUsage(response.trace);
            aggregateUsage(response.totalUsage);

            ret.add(response);
            try {
                fps.increment(1.0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return ret;
    }

    /**
     * Handles one embedding query. It runs the query guardrails and the cache lookup inside the
     * runner's try-with-resources, so the runner is closed before the LLM call. After that it
     * calls the client, stores OK answers in the cache and attaches the global span.
     */
    @SuppressWarnings("resource")
    private SimpleEmbeddingResponseOrError embedSingleQuery(EmbeddingQuery query, EmbeddingSettings settings, boolean useCache) {
        SimpleEmbeddingResponseOrError result = null;
        // Starts as an empty array rather than null, so embedding results carry an audit array
        // even when no guardrail adds to it.
        JsonArray guardrailAuditData = new JsonArray();
        try (LLMMeshTraceSpan globalSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_EMBEDDING_QUERY")) {
            // 0. Set identifiers on span
            LLMTracingUtils.addLLMIdentifiers(globalSpan, enrichedRef.id, llmClient);
            LLMTracingUtils.setEmbeddingInput(globalSpan, query, settings);

            // 1. Preprocessing (guardrails) + caching
            try {
                // Try-with-resources closes the runner when this block ends, whether by a
                // cache-hit return, a FAIL or normal flow.
                try (GuardrailsPipelineRunner guardrailsPipelineRunner = new GuardrailsPipelineRunner(authCtx, contextProjectKey, guardrailsPipelineSettings)) {
                    try (LLMMeshTraceSpan guardrailSpan = globalSpan.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                        // Chain guardrails
                        EmbeddingQueryGuardrailResponse guardrailResponse = guardrailsPipelineRunner.processEmbeddingQuery(new GuardrailContext(), query, settings, guardrailSpan, getEnrichedRef());
                        switch (guardrailResponse.action) {
                            case FAIL: throw guardrailResponse.toException();
                            case PASS: {
                                GuardrailsPipelineUtils.updateEmbeddingQueryFromGuardrailsResponse(query, guardrailResponse);
                                break;
                            }
                            case PASS_WITH_AUDIT: {
                                GuardrailsPipelineUtils.updateEmbeddingQueryFromGuardrailsResponse(query, guardrailResponse);
                                // Replaces the initial empty array with the guardrail's audit
                                // data.
                                guardrailAuditData = guardrailResponse.auditData;
                                break;
                            }
                            // Embedding guardrails can only pass or fail; RESPOND is ignored and
                            // the query proceeds unchanged.
                            case RESPOND:
                            default: {
                                // not applicable
                            }
                        }
                    }

                    // Lookup uses the query as possibly rewritten by the guardrails just above.
                    QueryCacheResult<SimpleEmbeddingResponseOrError> cacheResult = null;
                    if(useCache) {
                        cacheResult = cacheService.get(authCtx, enrichedRef.id, contextProjectKey, query, settings);
                    }

                    SimpleEmbeddingResponseOrError cached = null;
                    // As for completions, only an OK cached result is a hit. Other results count
                    // as a miss and are fetched again.
                    if(cacheResult!=null && cacheResult.cacheHit && cacheResult.result.ok) {
                        logger.debug("Got cache hit");
                        globalSpan.withChildEvent("DKU_LLM_MESH_CACHE_HIT");
                        cacheHitQueries++;
                        cached = cacheResult.result;
                        cached.fromCache = true;
                        cached.estimatedCost = 0.0;
                        LLMTracingUtils.addUsageMetadataAndSetEmbeddingOutput(globalSpan, cached);
                        // A cache hit returns at once with the global span as its trace. It skips
                        // the LLM call, the cache store and the audit-data assignment.
                        cached.trace = globalSpan;
                        return cached;
                    } else {
                        cacheMissQueries++;
                    }

                }
            } catch(Exception e) {
                logger.warn("Got error from LLM preprocessing while retrieving single embedding", e);
                // Unlike the completion path, this error response gets no trace attached here.
                return SimpleEmbeddingResponseOrError.fromError(e);
            }
            // 2. Actual LLM query
            logger.info("Sending a single embedding query to LLM " + enrichedRef.id);
            List<SimpleEmbeddingResponseOrError> resp = null;
            // Attached to the global span in the finally block below, after it is closed.
            LLMMeshTraceSpan llmMeshTraceSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_LLM_CALL");
            LLMTracingUtils.addLLMIdentifiers(llmMeshTraceSpan, enrichedRef.id, llmClient);
            LLMTracingUtils.setEmbeddingInput(llmMeshTraceSpan, query, settings);
            try {
                List<SimpleEmbeddingResponse> rawResponses = llmClient.embedBatch(
                        Lists.newArrayList(query),
                        settings
                );
                logger.info("Got successful single embedding answer from LLM " + enrichedRef.id);
                resp = rawResponses.
                        stream().
                        map(SimpleEmbeddingResponseOrError::fromSuccess).
                        collect(Collectors.toList());
            } catch (Exception e) {
                logger.warn("Got error from LLM while retrieving single embedding answer", e);
                resp = Collections.nCopies(1, SimpleEmbeddingResponseOrError.fromError(e));
            } finally {
                // Closing before attaching keeps the span's timing to the client call alone.
                llmMeshTraceSpan.close();
                globalSpan.addObservation(llmMeshTraceSpan);
                if(resp != null && !resp.isEmpty()) {
                    SimpleEmbeddingResponseOrError r = resp.get(0);
                    LLMTracingUtils.addUsageMetadataAndSetEmbeddingOutput(llmMeshTraceSpan, r);
                    if (r.trace != null) {
                        llmMeshTraceSpan.addObservation(r.trace);
                    }
                }
            }
            // Takes the single answer of the one-element batch, or the error entry built in the
            // catch.
            result = resp.get(0);

            // 3. Caching
            if(result.ok && useCache) {
                cacheService.put(authCtx, enrichedRef.id, contextProjectKey, query, settings, result);
            }
            // Set after the cache store, so the audit data is attached only to the returned
            // result.
            result.guardrailsAuditData = guardrailAuditData;
            // Records the final result, audit data included, as output on the call span.
            LLMTracingUtils.setEmbeddingOutput(llmMeshTraceSpan, result);
            // 4. return result
            result.trace = globalSpan;
            return result;
        }
    }

    /**
     * Same sequential pattern as the other batch methods, using reranking's own caching flag.
     */
    @Override
    public List<SingleRerankingResponseOrError> rerankQueries(List<RerankingQuery> queries, RerankingSettings settings) {
        logger.info("Submitting " + queries.size() + " rerankings to LLM " + llmClient);

        SingleRerankingResponseOrError response;

        FutureProgressState fps = FutureProgress.getState();
        // Reranking caching has a flag of its own, so it can be turned on or off apart from
        // completions and embeddings.
        boolean useCache = llmClient.getConnection() != null
                && llmClient.getConnection().getLLMConnectionParams() != null
                && llmClient.getConnection().getLLMConnectionParams().rerankingsCachingEnabled;

        List<SingleRerankingResponseOrError> ret = new ArrayList<>();
        for(RerankingQuery query : queries) {
            response = rerankingSingleQuery(query, settings, useCache);
            response.totalUsage = LLMTracingUtils.getTotalUsage(response.trace);
            aggregateUsage(response.totalUsage);

            ret.add(response);
            try {
                fps.increment(1.0);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        return ret;
    }

    /**
     * Returns a new TotalUsage object built from the running total, so callers never hold the
     * field itself.
     */
    @Override
    public TotalUsage getTotalUsage() {
        return new TotalUsage(totalUsage);
    }

    /**
     * Handles one reranking query. Policy hooks are checked first instead of guardrails, then the
     * cache, then a one-element batch call to the client.
     */
    @SuppressWarnings("resource")
    private SingleRerankingResponseOrError rerankingSingleQuery(RerankingQuery query, RerankingSettings settings, boolean useCache) {
        SingleRerankingResponseOrError result = null;
        try (LLMMeshTraceSpan globalSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_RERANKING_QUERY")) {
            // 0. Set identifiers on span
            LLMTracingUtils.addLLMIdentifiers(globalSpan, enrichedRef.id, llmClient);
            LLMTracingUtils.setRerankingInput(globalSpan, query, settings);

            // 1. Preprocessing (custom policy hooks) + caching
            try (LLMMeshTraceSpan customPolicyHooksSpan = globalSpan.withChildSpan("DKU_LLM_MESH_QUERY_ENFORCEMENT")) {
                // A hook can veto the query by throwing a CodedException. That is turned into an
                // error response just below.
                customPolicyHooksRegistry.onAboutToSendLLMQuery(authCtx, getEnrichedRef(), contextProjectKey, query);
            } catch (CodedException e) {
                // Returns before the cache step, so a vetoed query counts neither as a hit nor as
                // a miss, and it carries no trace.
                return SingleRerankingResponseOrError.fromError(e);
            }

            // Unlike the embedding path, the cache step runs outside any guardrail runner, because
            // reranking uses hooks only.
            QueryCacheResult<SingleRerankingResponseOrError> cacheResult = null;
            if(useCache) {
                cacheResult = cacheService.get(authCtx, enrichedRef.id, contextProjectKey, query, settings);
            }

            SingleRerankingResponseOrError cached = null;
            // Only an OK cached result is a hit. The hit returns right away with the global span
            // as its trace.
            if(cacheResult!=null && cacheResult.cacheHit && cacheResult.result.ok) {
                logger.debug("Got cache hit");
                globalSpan.withChildEvent("DKU_LLM_MESH_CACHE_HIT");
                cacheHitQueries++;
                cached = cacheResult.result;
                cached.fromCache = true;
                cached.estimatedCost = 0.0;
                LLMTracingUtils.addUsageMetadataAndSetRerankingOutput(globalSpan, cached);
                cached.trace = globalSpan;
                return cached;
            } else {
                cacheMissQueries++;
            }

            // 2. Actual LLM query
            logger.info("Sending a single reranking query to LLM " + enrichedRef.id);
            List<SingleRerankingResponseOrError> resp = null;
            // The call span is attached to the global span in the finally block, after it is
            // closed.
            LLMMeshTraceSpan llmMeshTraceSpan = LLMMeshTraceSpan.start("DKU_LLM_MESH_LLM_CALL");
            LLMTracingUtils.addLLMIdentifiers(llmMeshTraceSpan, enrichedRef.id, llmClient);
            LLMTracingUtils.setRerankingInput(llmMeshTraceSpan, query, settings);
            try {
                List<SingleRerankingResponse> rawResponses = llmClient.rerankBatch(
                        Lists.newArrayList(query),
                        settings
                );
                logger.info("Got successful single reranking answer from LLM " + enrichedRef.id);
                resp = rawResponses.
                        stream().
                        map(SingleRerankingResponseOrError::fromSuccess).
                        collect(Collectors.toList());
            } catch (Exception e) {
                logger.warn("Got error from LLM while retrieving single reranking answer", e);
                resp = Collections.nCopies(1, SingleRerankingResponseOrError.fromError(e));
            } finally {
                llmMeshTraceSpan.close();
                globalSpan.addObservation(llmMeshTraceSpan);
                if(resp != null && !resp.isEmpty()) {
                    SingleRerankingResponseOrError r = resp.get(0);
                    LLMTracingUtils.addUsageMetadataAndSetRerankingOutput(llmMeshTraceSpan, r);
                    if (r.trace != null) {
                        llmMeshTraceSpan.addObservation(r.trace);
                    }
                }
            }
            // The single answer of the batch, or the error entry built in the catch.
            result = resp.get(0);

            // 3. Caching
            if(result.ok && useCache) {
                // Only successful answers are cached, so errors are retried on the next identical
                // query.
                cacheService.put(authCtx, enrichedRef.id, contextProjectKey, query, settings, result);
            }

            // Reranking results get no guardrail audit data, because this path has no guardrails.
            LLMTracingUtils.setRerankingOutput(llmMeshTraceSpan, result);

            // 4. return result
            result.trace = globalSpan;
            return result;
        }
    }

    /**
     * Adds this instance's cache counters to the compute usage reported by the wrapped client. It
     * returns null when the client reports none.
     */
    @Override
    public ComputeResourceUsage getTotalCRU(LLMUsageType usageType) {
        ComputeResourceUsage totalCRU = llmClient.getTotalCRU(usageType, enrichedRef);
        if(totalCRU != null) {
            // These counters cover completion, embedding and reranking queries together, since all
            // three paths update the same fields.
            totalCRU.llmUsage.cacheMissQueries = cacheMissQueries;
            totalCRU.llmUsage.cacheHitQueries = cacheHitQueries;
            // Example: 3 hits and 7 misses give 10 total queries. Queries rejected before the
            // cache step are not included.
            totalCRU.llmUsage.totalQueries = cacheHitQueries + cacheMissQueries;
        }
        return totalCRU;
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() {
        return enrichedRef;
    }

    /**
     * Called once per query by each batch method. The per-query usage comes from that query's
     * trace.
     */
    private void aggregateUsage(TotalUsage usage) {
        totalUsage.aggregate(usage);
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return llmClient.getConnection();
    }

    /**
     * Closing this client closes the wrapped client. Guardrail runners are closed per query, so
     * they are not closed here.
     */
    @Override
    public void close() throws Exception {
        llmClient.close();
    }
    /**
     * Every log message of this client goes through this one named logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.online.nonparallel");
}
