/*
 * Wraps another LLMClient so that each completion batch, embedding batch, reranking batch,
 * streamed completion and image generation is checked against the cost-limiting service and then
 * has its cost reported to it. The constructor builds a base context from the LLM reference,
 * provider, project, user and groups. Each call deep-copies that context and adds an on-behalf-of
 * value read from the query or settings JSON. It checks the copy before delegating, then reports
 * the summed estimated cost. Failures go through handleQueryProcessingError, which reports the
 * failure's cost and rethrows, while the other methods pass straight through to the wrapped
 * client.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.QueryType;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMCostLimitingService.LLMCostLimitingContext;
import com.daltetra.dip.llm.online.LLMCostLimitingService.LLMCostLimitingReportingException;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.SmartLogTail;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

public class LLMClientCostLimitingWrapper implements LLMClient {

    /**
     * Filled by the autowire call in the constructor rather than by a constructor argument, so it
     * stays null until that call has run.
     */
    @Autowired
    private LLMCostLimitingService costLimitingService;
    
    private final LLMClient llmClient;

    /**
     * Shared by every call on this wrapper and never changed after construction; enrichedContext
     * works on a deep copy so that per-call fields never reach this object.
     */
    private final LLMCostLimitingContext baseContext;

    @VisibleForTesting
    protected LLMClientCostLimitingWrapper(LLMClient wrappedClient, AuthCtx authCtx, String projectKey, LLMStructuredRef llmStructuredRef) {
        // Blocks double wrapping, which would check and report each call twice; the assert only
        // runs when assertions are enabled.
        assert !(wrappedClient instanceof LLMClientCostLimitingWrapper);
        SpringUtils.getInstance().autowire(this);
        this.llmClient = wrappedClient;
        this.baseContext = new LLMCostLimitingContext();
        this.baseContext.llmId = llmStructuredRef.id;
        this.baseContext.connectionName = llmStructuredRef.connection;
        this.baseContext.provider = wrappedClient.getProviderId();
        this.baseContext.projectKey = projectKey;
        // With a null authCtx both user and groups stay null.
        this.baseContext.user = authCtx != null ? authCtx.getAssociatedDSSUser() : null;
        try {
            if (authCtx != null) {
                this.baseContext.groups = authCtx.getGroups();
            }
        } catch (DKUSecurityException e) {
            // Construction still succeeds here, leaving groups unset in the base context.
            logger.warn("Unexpected use of LLM Client without valid authentication context: could not access groups.");
        }
    }

    @Override
    public boolean supportNativeBatch() {
        return llmClient.supportNativeBatch();
    }

    @Override
    public boolean requiresCostLimiting() {
        // This wrapper already applies cost limiting around the wrapped client, so it reports
        // false here.
        return false;
    }

    @Override
    public String getProviderId() {
        return llmClient.getProviderId();
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return this.llmClient.getConnection();
    }

    @Override
    public int getMaxParallelism() {
        return llmClient.getMaxParallelism();
    }

    @Override
    public boolean canBeBlockedByCostLimiting() {
        // The check in each query method still depends on the wrapped client's own answer to this
        // method, not on this one.
        return true;
    }

    @Override
    public int getBatchSize(QueryType queryType, LLMStructuredRef llmRef) {
        return llmClient.getBatchSize(queryType, llmRef);
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        // Completions take one context per query, using null for a null query, so the on-behalf-of
        // value is resolved across the whole batch.
        LLMCostLimitingContext actualContext = enrichedContext(queries.stream().map(query -> query == null ? null : query.context).collect(Collectors.toList()));
        // When the wrapped client cannot be blocked, the check is skipped, but the cost is still
        // reported afterwards.
        if (llmClient.canBeBlockedByCostLimiting()) {
            costLimitingService.checkQuery(actualContext);
        }

        return handleQueryProcessingError(actualContext, () -> {
            List<SimpleCompletionResponse> responses = llmClient.completeBatch(queries, settings);
            // Missing costs count as zero; for example, responses costing 0.5, null and 0.25
            // report 0.75.
            double estimatedCost = responses.stream().mapToDouble(r -> safeCost(r.estimatedCost)).sum();

            // Reporting happens inside the callable, so a reporting failure reaches
            // handleQueryProcessingError, which rethrows it without reporting again.
            costLimitingService.reportCost(actualContext, estimatedCost, responses.size());
            return responses;
        }, queries.size());
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        // Embeddings and reranking take one context from the settings for the whole batch, not one
        // per query.
        LLMCostLimitingContext actualContext = enrichedContext(Arrays.asList(settings == null ? null : settings.context));
        if (llmClient.canBeBlockedByCostLimiting()) {
            costLimitingService.checkQuery(actualContext);
        }

        return handleQueryProcessingError(actualContext, () -> {
            List<SimpleEmbeddingResponse> responses = llmClient.embedBatch(queries, settings);
            double cost = responses.stream().mapToDouble(r -> safeCost(r.estimatedCost)).sum();

            costLimitingService.reportCost(actualContext, cost, responses.size());
            // On success the count reported is the number of responses; on failure it is
            // queries.size().
            return responses;
        }, queries.size());
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        LLMCostLimitingContext actualContext = enrichedContext(Arrays.asList(settings == null ? null : settings.context));
        if (llmClient.canBeBlockedByCostLimiting()) {
            costLimitingService.checkQuery(actualContext);
        }

        return handleQueryProcessingError(actualContext, () -> {
            List<SingleRerankingResponse> responses = llmClient.rerankBatch(queries, settings);
            double cost = responses.stream().mapToDouble(r -> safeCost(r.estimatedCost)).sum();

            costLimitingService.reportCost(actualContext, cost, responses.size());
            return responses;
        }, queries.size());
    }

    @Override
    public boolean supportsStream() {
        return llmClient.supportsStream();
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        LLMCostLimitingContext actualContext = enrichedContext(Arrays.asList(query == null ? null : query.context));
        if (llmClient.canBeBlockedByCostLimiting()) {
            costLimitingService.checkQuery(actualContext);
        }

        handleQueryProcessingError(actualContext, () -> {
            // Cost is reported only when the wrapped client calls onStreamComplete, using the
            // footer's estimate; started and chunk events pass straight through.
            llmClient.streamComplete(query, settings, new StreamedCompletionResponseConsumer() {
                @Override
                public void onStreamStarted() throws Exception {
                    consumer.onStreamStarted();
                }

                @Override
                public void onStreamChunk(StreamedCompletionResponseChunk chunk) throws Exception {
                    consumer.onStreamChunk(chunk);
                }

                @Override
                public void onStreamComplete(StreamedCompletionResponseFooter footer) throws Exception {
                    // Reporting runs before the consumer sees the footer, so if reporting throws,
                    // consumer.onStreamComplete is never called.
                    costLimitingService.reportCost(actualContext, safeCost(footer.estimatedCost), 1);
                    consumer.onStreamComplete(footer);
                }
            });
            // Callable needs a return value, and streaming delivers its results through the
            // consumer, so this returns null.
            return null;
        }, 1);
    }

    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        LLMCostLimitingContext actualContext = enrichedContext(Arrays.asList(query == null ? null : query.context));
        if (llmClient.canBeBlockedByCostLimiting()) {
            costLimitingService.checkQuery(actualContext);
        }

        return handleQueryProcessingError(actualContext, () -> {
            ImageGenerationResponse response = llmClient.generateImages(query);
            costLimitingService.reportCost(actualContext, safeCost(response.estimatedCost), 1);
            return response;
        }, 1);
    }

    private LLMCostLimitingContext enrichedContext(List<JsonObject> queryContexts) {
        // A context with no usable value maps to null, and null counts as its own entry in the
        // set. For example, contexts with "alice" and null give a set of size two, which logs a
        // warning and sets onBehalfOf to null. An empty list or an all-null batch also ends with
        // null, but logs no warning.
        Set<String> onBehalfOfValues = queryContexts.stream().map(LLMClientCostLimitingWrapper::getOnBehalfOf).collect(Collectors.toSet());

        String onBehalfOf = null;
        if (onBehalfOfValues.size() == 1) {
            onBehalfOf = onBehalfOfValues.iterator().next();
        } else if (onBehalfOfValues.size() > 1) {
            logger.warn("Ignoring dkuOnBehalfOf for cost limiting because the batch contains multiple distinct values.");
        }

        // Deep-copying keeps this call's onBehalfOf fields off the shared baseContext.
        LLMCostLimitingContext context = JSON.deepCopy(baseContext);
        context.onBehalfOf = onBehalfOf;
        // Falls back to the authenticated user, which is itself null when there was no authCtx.
        context.onBehalfOfOrUser = onBehalfOf != null ? onBehalfOf : context.user;

        return context;
    }

    private static @Nullable String getOnBehalfOf(@Nullable JsonObject context) {
        if (context == null) {
            return null;
        }
        // The top-level dkuOnBehalfOf takes precedence over the DKUOnBehalfOf key inside
        // dkuAllocationTags, and a blank value in either place counts as absent.
        String onBehalfOf = JsonUtils.getStringMemberOrNull(context, "dkuOnBehalfOf");
        if (StringUtils.isNotBlank(onBehalfOf)) {
            return onBehalfOf;
        }

        JsonElement allocationTags = context.get("dkuAllocationTags");
        // A dkuAllocationTags member that is missing or not a JSON object is ignored.
        if (allocationTags != null && allocationTags.isJsonObject()) {
            onBehalfOf = JsonUtils.getStringMemberOrNull(allocationTags.getAsJsonObject(), "DKUOnBehalfOf");
            return StringUtils.isNotBlank(onBehalfOf) ? onBehalfOf : null;
        }

        return null;
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        return llmClient.getTotalCRU(usageType, llmRef);
    }

    @Override
    public EnrichedLLMStructuredRef getEnrichedRef() throws Exception {
        return llmClient.getEnrichedRef();
    }

    @Override
    public RemoteFineTuningClient newFineTuningClient() throws UnsupportedOperationException {
        return llmClient.newFineTuningClient();
    }

    @Override
    public ISavedModelDeployer newSavedModelDeployer(AuthCtx authCtx) throws UnsupportedOperationException, AzureMLUtils.AzureAuthenticationException, IOException, DKUSecurityException {
        return llmClient.newSavedModelDeployer(authCtx);
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        return llmClient.getFormattedPrompt(chatMessages);
    }

    @Override public SmartLogTail getKernelLog() throws Exception { return llmClient.getKernelLog(); }

    @Override
    public void close() throws Exception {
        llmClient.close();
    }

    @Override
    public String toString() {
        return "LLMClientCostLimitingWrapper{" + "llmClient=" + llmClient + '}';
    }

    private static double safeCost(@Nullable Double cost) {
        // The fallback is non-null, so firstNonNull always has a value to return.
        return MoreObjects.firstNonNull(cost, 0.0);
    }

    /**
     * nbQueries is the count reported when the call fails, so failed queries still count against
     * the limits.
     */
    private <R> R handleQueryProcessingError(LLMCostLimitingContext actualContext, Callable<R> processingCall, int nbQueries) throws Exception {
        try {
            return processingCall.call();
        } catch (LLMCostLimitingReportingException e) {
            logger.error("Cost limiting reporting error", e);
            throw e;
        } catch (Exception exception) {
            double errorCost = 0.0;
            // Only a positive estimated cost carried by an LLMException is charged; any other
            // failure reports zero cost but still reports the query count.
            if (exception instanceof LLMException llmException && llmException.estimatedCost != null && llmException.estimatedCost > 0.0) {
                errorCost = llmException.estimatedCost;
            }
            costLimitingService.reportCost(actualContext, errorCost, nbQueries);
            // The original exception is rethrown after the report, so callers see the same failure
            // as without the wrapper.
            throw exception;
        }
    }
}
