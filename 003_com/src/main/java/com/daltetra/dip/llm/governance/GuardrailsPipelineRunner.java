/*
 * Builds one guardrail runner per enabled element of a pipeline's settings, then passes
 * completion, embedding and image-generation queries and responses through those runners in
 * settings order. Construction autowires the services, takes a bypass token that every runner
 * receives, and initialises the runners; close() invalidates the token and closes the runners.
 * Each process method threads the context and the query or response from one runner to the next.
 * It stops on FAIL, RETRY or RESPOND as the kind of request allows, turns a thrown exception into
 * a fail result, and merges the audit data of PASS_WITH_AUDIT steps into the result it returns.
 * Streamed completions instead get a chain of wrapping consumers.
 */
package com.daltetra.dip.llm.governance;

import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.cuspol.CustomPolicyHooksRegistry;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.governance.GuardrailRunner.CompletionQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.CompletionResponseGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.EmbeddingQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.GuardrailContext;
import com.daltetra.dip.llm.governance.GuardrailRunner.GuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.ImageGenerationQueryGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.ImageGenerationResponseGuardrailResponse;
import com.daltetra.dip.llm.governance.GuardrailRunner.QueryGuardrailAction;
import com.daltetra.dip.llm.governance.GuardrailRunner.ResponseGuardrailAction;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings.GuardrailsPipelineElement;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Runs all the enabled guardrails of a guardrails pipeline.
 */
public class GuardrailsPipelineRunner implements AutoCloseable {

    /**
     * Both services are set by the explicit autowire call in the constructor, so nothing may use
     * them before that call.
     */
    @Autowired
    private CustomPolicyHooksRegistry customPolicyHooksRegistry;

    @Autowired
    private GuardrailsBypassTokensService bypassTokensService;

    /**
     * One token per pipeline instance: created in the constructor, given to every runner it
     * builds, and invalidated in close().
     */
    private final String bypassToken;
    private final AuthCtx authCtx;
    private final String contextProjectKey;
    private final GuardrailsPipelineSettings settings;

    /**
     * Carries the error source alongside the message code and text of CodedException, so callers
     * can report where an LLM usage refusal came from.
     */
    public static class LLMUsageEnforcerException extends CodedException {
        public LLMClient.LLMResponseErrorSource errorSource;

        public LLMUsageEnforcerException(LLMClient.LLMResponseErrorSource errorSource, InfoMessage.MessageCode msgCode, String message) {
            super(msgCode, message);
            this.errorSource = errorSource;
        }
    }
    /**
     * Keeps an element together with its runner and the flags computed once from its meta; the
     * process methods check these flags to decide whether the runner applies.
     */
    private static class GuardrailRunnerWithContext {
        GuardrailsPipelineElement elt;
        EnumSet<GuardrailMeta.GuardrailFlag> flags;
        GuardrailRunner runner;
    }

    /**
     * Filled only by the constructor, in settings order and with enabled elements only; that order
     * is the order in which guardrails run.
     */
    private List<GuardrailRunnerWithContext> runners = new ArrayList<>();

    public enum RequestKind {
    }

    /**
     * With null settings the runner list stays empty, and every process method then returns a pass
     * result built from its own inputs.
     */
    public GuardrailsPipelineRunner(AuthCtx authCtx, String contextProjectKey, @Nullable GuardrailsPipelineSettings settings) throws Exception {
        this.authCtx = authCtx;
        this.settings = settings;
        this.contextProjectKey = contextProjectKey;
        // Must come before the token request, because bypassTokensService is null until autowiring
        // has run.
        SpringUtils.getInstance().autowire(this);

        bypassToken = bypassTokensService.newBypassToken();

        try {
        if (settings != null) {
            for (GuardrailsPipelineElement elt : settings.guardrails) {
                if (elt.enabled) {
                    GuardrailMeta meta = GuardrailsRegistry.getMeta(elt.type);

                    GuardrailRunner runner = meta.buildRunner(authCtx, contextProjectKey, elt, bypassToken);

                    GuardrailRunnerWithContext grwc = new GuardrailRunnerWithContext();
                    grwc.runner = runner;
                    grwc.elt = elt;
                    grwc.flags = meta.getFlags(elt);
                    logger.info("Adding runner " + grwc.elt.type + " flags=" + JSON.log(grwc.flags));

                    // The runner is added before init() so that, if init() throws, the catch below
                    // still closes it together with those already built.
                    this.runners.add(grwc);
                    grwc.runner.init();
                }
            }
        }
        } catch (Exception e) {
            // Cleanup after a failed build; an exception from close() is attached as suppressed,
            // so the original failure is the one rethrown.
            try {
                close();
            } catch (Exception closeException) {
                e.addSuppressed(closeException);
            }
            throw e;
        }
    }

    /**
     * Called by the constructor on failure and by callers when they are done; it closes each
     * runner through DKUtils.closeACWithLog, with the element type as label.
     */
    @Override
    public void close() throws Exception {
        bypassTokensService.invalidateBypassToken(bypassToken);
        for (GuardrailRunnerWithContext runner: this.runners) {
            DKUtils.closeACWithLog(runner.runner, runner.elt.type);
        }
    }

    /**
     * Holds a completion query and, optionally, the response to it; processDirectQuery checks the
     * response when present and the query otherwise.
     */
    public static class DirectGuardrailsQuery {
        public LLMClient.SingleCompletionQuery completionQuery;
        public LLMClient.SimpleCompletionResponseOrError completionResponse;
    }
    /**
     * Neither completion settings nor an LLM reference is passed on, so the policy hooks receive
     * null for them.
     */
    public GuardrailResponse processDirectQuery(GuardrailContext context, DirectGuardrailsQuery guardrailsQuery, LLMMeshTraceSpan rootSpan) throws Exception {
        if (guardrailsQuery.completionResponse != null) {
            return this.processCompletionResponse(context, guardrailsQuery.completionQuery, guardrailsQuery.completionResponse, null, rootSpan);
        } else {
            return this.processCompletionQuery(context, guardrailsQuery.completionQuery, null, rootSpan, null);
        }
    }
    /**
     * Runs the policy hook before any guardrail, then every runner flagged OPERATES_ON_QUERIES in
     * order; each one receives the context and query returned by the one before it.
     */
    public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context, SingleCompletionQuery query,
                                                                   CompletionSettings settings, LLMMeshTraceSpan rootSpan,
                                                                   EnrichedLLMStructuredRef llm) throws Exception {
        TransactionContext.warnAttachedTransaction();
        customPolicyHooksRegistry.onAboutToSendLLMQuery(authCtx, llm, contextProjectKey, null, query, settings);

        JsonArray aggregatedAuditData = null;
        CompletionQueryGuardrailResponse lastEnforcerResponse = null;

        int i = 0;
        for (GuardrailRunnerWithContext runner : runners) {
            if (!runner.flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_QUERIES)) {
                logger.debug("Guardrail " + runner.elt.type + " does not operate on queries");
                continue;
            }

            // The counter rises only for runners that are not skipped, so with runners A
            // (responses only), B and C the spans are GUARDRAIL_B_0 and GUARDRAIL_C_1.
            try (LLMMeshTraceSpan span = rootSpan.withChildSpan("GUARDRAIL_" + runner.elt.type + "_" + i)) {
                i++;
                try {

                    logger.info("Processing query with guardrail " + runner.elt.type);
                    lastEnforcerResponse = runner.runner.processCompletionQuery(context, query, span);
                    logger.debug("Guardrail " + runner.elt.type + " response:" + lastEnforcerResponse.action);

                    // FAIL returns that runner's own response at once, without merging audit data
                    // from earlier runners. RESPOND ends the loop and keeps that response as the
                    // result, and the aggregated audit data is still applied after the loop.
                    if (lastEnforcerResponse.action == QueryGuardrailAction.FAIL) {
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == QueryGuardrailAction.PASS_WITH_AUDIT) {
                        aggregatedAuditData = JsonUtils.appendIntoJsonArray(aggregatedAuditData, lastEnforcerResponse.auditData);
                    } else if (lastEnforcerResponse.action == QueryGuardrailAction.RESPOND) {
                        break;
                    }

                    // Passing results replace context and query, so a guardrail that rewrites the
                    // query hands the rewritten version to the next one.
                    context = lastEnforcerResponse.context;
                    query = lastEnforcerResponse.completionQuery;
                } catch (Exception e) {
                    // The context in the fail result is the one from before the throwing runner
                    // ran.
                    logger.warn("Guardrail failed, rejecting the query", e);
                    return CompletionQueryGuardrailResponse.fail(context, e);
                }
            }
        }

        // No runner applied, e.g. in an empty pipeline, so the unchanged context and query pass.
        if (lastEnforcerResponse == null) {
            lastEnforcerResponse = CompletionQueryGuardrailResponse.pass(context, query);
        }
        // The merged audit list replaces the audit data of the last response; e.g. when the first
        // and third of three runners pass with audit, the third runner's response carries the list
        // built from both.
        if (aggregatedAuditData != null) {
            lastEnforcerResponse.auditData = aggregatedAuditData;
        }
        return lastEnforcerResponse;
    }

    /**
     * Mirrors processCompletionQuery for responses: only runners flagged OPERATES_ON_RESPONSES
     * run, each sees the response produced by the previous one, and the policy hook is told of the
     * received response before any guardrail runs.
     */
    public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context, SingleCompletionQuery query,
                                                                         SimpleCompletionResponseOrError completionResponseOrError,
                                                                         CompletionSettings settings, LLMMeshTraceSpan rootSpan) throws Exception {
        TransactionContext.warnAttachedTransaction();
        customPolicyHooksRegistry.onLLMResponseReceived(authCtx, null, contextProjectKey, null, query, settings, completionResponseOrError);
        JsonArray aggregatedAuditData = null;
        CompletionResponseGuardrailResponse lastEnforcerResponse = null;

        int i = 0;
        for (GuardrailRunnerWithContext runner : runners) {
            if (!runner.flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_RESPONSES)) {
                logger.debug("Guardrail " + runner.elt.type + " does not operate on responses");
                continue;
            }

            try (LLMMeshTraceSpan span = rootSpan.withChildSpan("GUARDRAIL_" + runner.elt.type + "_" + i)) {
                i++;
                try {
                    logger.info("Processing response with guardrail " + runner.elt.type);
                    lastEnforcerResponse = runner.runner.processCompletionResponse(context, query, completionResponseOrError, span);
                    logger.debug("Guardrail " + runner.elt.type + " response:" + lastEnforcerResponse.action);

                    if (lastEnforcerResponse.action == ResponseGuardrailAction.FAIL) {
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == ResponseGuardrailAction.PASS_WITH_AUDIT) {
                        aggregatedAuditData = JsonUtils.appendIntoJsonArray(aggregatedAuditData, lastEnforcerResponse.auditData);
                    } else if (lastEnforcerResponse.action == ResponseGuardrailAction.RETRY) {
                        // RETRY halts the pipeline and returns that response, so later guardrails
                        // never see a response that is to be produced again.
                        logger.debug("Guardrail Wants to retry --> halting the pipeline here");
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == ResponseGuardrailAction.RESPOND) {
                        break;
                    }

                    context = lastEnforcerResponse.context;
                    completionResponseOrError = lastEnforcerResponse.completionResponse;
                } catch (Exception e) {
                    logger.warn("Guardrail failed, rejecting the response", e);
                    return CompletionResponseGuardrailResponse.fail(context, e);
                }
            }
        }

        if (lastEnforcerResponse == null) {
            lastEnforcerResponse = CompletionResponseGuardrailResponse.pass(context, completionResponseOrError);
        }
        if (aggregatedAuditData != null) {
            lastEnforcerResponse.auditData = aggregatedAuditData;
        }
        return lastEnforcerResponse;
    }

    /**
     * Wraps the underlying consumer once per runner flagged OPERATES_ON_RESPONSES, each wrapping
     * the consumer built so far; with runners A and B the result is B's handler around A's around
     * the underlying one. No actions or audit data are merged here.
     */
    public StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(StreamedCompletionResponseConsumer underlying,
                                                                                   GuardrailContext context,
                                                                                   SingleCompletionQuery query,
                                                                                   LLMMeshTraceSpan trace) throws Exception {
        StreamedCompletionResponseConsumer cur = underlying;

        for (GuardrailRunnerWithContext r : runners) {
            if (r.flags.contains(GuardrailMeta.GuardrailFlag.OPERATES_ON_RESPONSES)) {
                // Streaming expects every response guardrail to be able to stream; the assert
                // checks this only when assertions are enabled.
                assert r.flags.contains(GuardrailMeta.GuardrailFlag.CAN_STREAM_RESPONSES);
                cur = r.runner.newStreamedCompletionResponseHandler(cur, context, query, trace);
            }
        }
        return cur;
    }

    /**
     * Unlike the completion paths, no flag is checked here: every runner in the pipeline is called
     * for embeddings.
     */
    public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context,
                                                                 EmbeddingQuery query,
                                                                 EmbeddingSettings settings, LLMMeshTraceSpan rootSpan,
                                                                 EnrichedLLMStructuredRef llm) throws Exception {
        TransactionContext.warnAttachedTransaction();
        customPolicyHooksRegistry.onAboutToSendLLMQuery(authCtx, llm, contextProjectKey, null, query);

        JsonArray aggregatedAuditData = null;
        EmbeddingQueryGuardrailResponse lastEnforcerResponse = null;

        int i = 0;
        for (GuardrailRunnerWithContext runner : runners) {
            try (LLMMeshTraceSpan span = rootSpan.withChildSpan("GUARDRAIL_" + runner.elt.type + "_" + i)) {
                i++;
                try {
                    logger.info("Processing query with guardrail " + runner.elt.type);
                    lastEnforcerResponse = runner.runner.processEmbeddingQuery(context, query, span);
                    logger.debug("Guardrail " + runner.elt.type + " response:" + lastEnforcerResponse.action);

                    if (lastEnforcerResponse.action == QueryGuardrailAction.FAIL) {
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == QueryGuardrailAction.PASS_WITH_AUDIT) {
                        aggregatedAuditData = JsonUtils.appendIntoJsonArray(aggregatedAuditData, lastEnforcerResponse.auditData);
                    }
                    // The exception is thrown inside the try, so the catch below turns it into a
                    // fail result instead of letting it escape.
                    if (lastEnforcerResponse.action == QueryGuardrailAction.RESPOND) {
                        throw new IllegalArgumentException("An embedding guardrail can't return RESPOND");
                    }

                    context = lastEnforcerResponse.context;
                    query = lastEnforcerResponse.embeddingQuery;
                } catch (Exception e) {
                    logger.warn("Guardrail failed, rejecting the query", e);
                    return EmbeddingQueryGuardrailResponse.fail(context, e);
                }
            }
        }

        if (lastEnforcerResponse == null) {
            lastEnforcerResponse = EmbeddingQueryGuardrailResponse.pass(context, query);
        }
        if (aggregatedAuditData != null) {
            lastEnforcerResponse.auditData = aggregatedAuditData;
        }
        return lastEnforcerResponse;
    }

    /**
     * As for embeddings, every runner is called, and a RESPOND action likewise becomes a fail
     * result through the catch.
     */
    public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context,
                                                                             ImageGenerationQuery query,
                                                                             LLMMeshTraceSpan rootSpan,
                                                                             EnrichedLLMStructuredRef llm) throws Exception {
        TransactionContext.warnAttachedTransaction();
        customPolicyHooksRegistry.onAboutToSendLLMQuery(authCtx, llm, contextProjectKey, query);

        JsonArray aggregatedAuditData = null;
        ImageGenerationQueryGuardrailResponse lastEnforcerResponse = null;

        int i = 0;
        for (GuardrailRunnerWithContext runner : runners) {
            try (LLMMeshTraceSpan span = rootSpan.withChildSpan("GUARDRAIL_" + runner.elt.type + "_" + i)) {
                i++;
                try {
                    logger.info("Processing query with guardrail " + runner.elt.type);
                    lastEnforcerResponse = runner.runner.processImageGenerationQuery(context, query, span);
                    logger.debug("Guardrail " + runner.elt.type + " response:" + lastEnforcerResponse.action);

                    if (lastEnforcerResponse.action == QueryGuardrailAction.FAIL) {
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == QueryGuardrailAction.PASS_WITH_AUDIT) {
                        aggregatedAuditData = JsonUtils.appendIntoJsonArray(aggregatedAuditData, lastEnforcerResponse.auditData);
                    }
                    if (lastEnforcerResponse.action == QueryGuardrailAction.RESPOND) {
                        throw new IllegalArgumentException("An image generation guardrail can't return RESPOND");
                    }

                    context = lastEnforcerResponse.context;
                    query = lastEnforcerResponse.imageGenerationQuery;
                } catch (Exception e) {
                    logger.warn("Guardrail failed, rejecting the query", e);
                    return ImageGenerationQueryGuardrailResponse.fail(context, e);
                }
            }
        }

        if (lastEnforcerResponse == null) {
            lastEnforcerResponse = ImageGenerationQueryGuardrailResponse.pass(context, query);
        }
        if (aggregatedAuditData != null) {
            lastEnforcerResponse.auditData = aggregatedAuditData;
        }
        return lastEnforcerResponse;
    }

    /**
     * Every runner is called on the image response: FAIL and RETRY return that runner's response
     * at once, and RESPOND is turned into a fail result through the catch, as for image queries.
     */
    public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context,
                                                                                   ImageGenerationQuery query,
                                                                                   ImageGenerationResponseOrError imageGenerationResponse,
                                                                                   LLMMeshTraceSpan rootSpan) throws Exception {
        TransactionContext.warnAttachedTransaction();
        JsonArray aggregatedAuditData = null;
        ImageGenerationResponseGuardrailResponse lastEnforcerResponse = null;

        int i = 0;
        for (GuardrailRunnerWithContext runner : runners) {
            try (LLMMeshTraceSpan span = rootSpan.withChildSpan("GUARDRAIL_" + runner.elt.type + "_" + i)) {
                i++;
                try {
                    logger.info("Processing response with guardrail " + runner.elt.type);
                    lastEnforcerResponse = runner.runner.processImageGenerationResponse(context, query, imageGenerationResponse, span);
                    logger.debug("Guardrail " + runner.elt.type + " response:" + lastEnforcerResponse.action);

                    if (lastEnforcerResponse.action == ResponseGuardrailAction.FAIL) {
                        return lastEnforcerResponse;
                    } else if (lastEnforcerResponse.action == ResponseGuardrailAction.PASS_WITH_AUDIT) {
                        aggregatedAuditData = JsonUtils.appendIntoJsonArray(aggregatedAuditData, lastEnforcerResponse.auditData);
                    } else if (lastEnforcerResponse.action == ResponseGuardrailAction.RETRY) {
                        logger.debug("Guardrail Wants to retry --> halting the pipeline here");
                        return lastEnforcerResponse;
                    }
                    if (lastEnforcerResponse.action == ResponseGuardrailAction.RESPOND) {
                        throw new IllegalArgumentException("An image generation guardrail can't return RESPOND");
                    }

                    context = lastEnforcerResponse.context;
                    imageGenerationResponse = lastEnforcerResponse.imageGenerationResponse;
                } catch (Exception e) {
                    logger.warn("Guardrail failed, rejecting the response", e);
                    return ImageGenerationResponseGuardrailResponse.fail(context, e);
                }
            }
        }

        if (lastEnforcerResponse == null) {
            lastEnforcerResponse = ImageGenerationResponseGuardrailResponse.pass(context, imageGenerationResponse);
        }
        if (aggregatedAuditData != null) {
            lastEnforcerResponse.auditData = aggregatedAuditData;
        }
        return lastEnforcerResponse;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.runner");

}
