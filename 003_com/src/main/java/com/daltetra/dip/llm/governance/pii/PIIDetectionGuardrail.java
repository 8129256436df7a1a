/*
 * Detects personally identifiable information in LLM traffic through a PIIClient and replaces the
 * checked text with its redacted form. META registers the type PIIDetector, maps the two Params
 * switches to the query and response flags, and builds a Runner per pipeline element. The Runner
 * is autowired by Spring in its constructor. init must then run to get the PIIClient from the
 * kernel pool before any process method, because every filtering path calls piiClient. Each
 * filtering hook records the checked text on the trace, collects the asynchronous detection result
 * and writes the redacted content back in place. When entities are found, it puts them in the
 * trace outputs and an audit payload.
 */
package com.daltetra.dip.llm.governance.pii;

import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.pii.PIIClient;
import com.daltetra.dip.llm.pii.PIIKernelPool;
import com.daltetra.dip.llm.pii.PresidioBasedPIIHandlingServer;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKUCompletableFuture;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonObject;

import java.util.EnumSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;

public class PIIDetectionGuardrail {

    /** Params */
    public static class Params extends PresidioBasedPIIHandlingServer.PresidioBasedPIIHandlingSettings implements GuardrailParams {
        /**
         * Queries are filtered by default and responses are not, so a default element checks
         * prompts only.
         */
        public boolean filterQueries = true;
        public boolean filterResponses = false;
    }

    /** Meta */
    public static final GuardrailMeta META = new GuardrailMeta() {
        @Override
        public String getType() {
            return "PIIDetector";
        }

        @Override
        public Class<? extends GuardrailParams> paramsClass() {
            return Params.class;
        }

        @Override
        public EnumSet<GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            Params p = elt.getParamsCopyAs(Params.class);
            EnumSet<GuardrailFlag> es = EnumSet.noneOf(GuardrailFlag.class);
            if (p.filterQueries) {
                es.add(GuardrailFlag.OPERATES_ON_QUERIES);
            }
            if (p.filterResponses) {
                es.add(GuardrailFlag.OPERATES_ON_RESPONSES);
            }
            return es;
        }

        @Override
        public GuardrailRunner buildRunner(AuthCtx authCtx, String projectKey,
                                           GuardrailsPipelineSettings.GuardrailsPipelineElement elt,
                                           String bypassToken) throws Exception {
            return new Runner(authCtx, projectKey, elt);
        }
    };

    /** Runner */
    private static class Runner extends GuardrailRunner {
        private final AuthCtx authCtx;
        private final String projectKey;
        private final GuardrailsPipelineSettings.GuardrailsPipelineElement elt;
        private final Params p;
        /**
         * Filled by the autowire call in the constructor rather than by a constructor argument,
         * since Runner is created with new.
         */
        @Autowired private PIIKernelPool piiKernelPool;

        /**
         * Null until init runs; set once there and reused for every call on this runner.
         */
        private PIIClient piiClient;

        Runner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.elt = elt;
            this.p = elt.getParamsCopyAs(Params.class);
            // Injects piiKernelPool; without this step init would throw NullPointerException when
            // it asks the pool for a client.
            SpringUtils.getInstance().autowire(this);
        }

        @Override
        public void init() throws Exception {
            // The client is chosen from the caller's auth context, the project key and the full
            // parameter set.
            piiClient = piiKernelPool.getClient(authCtx, projectKey, p);
        }

        @Override
        public void close() {
        }

        @Override
        public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context,
                                                                       LLMClient.SingleCompletionQuery query,
                                                                       LLMClient.LLMMeshTraceSpan trace) throws Exception {
            if (p.filterQueries) {
                // The trace input records the text as it was before redaction.
                trace.setInput("checkedText", LLMChatMessageUtils.completionQueryToStringsOfTexts(query));
                CompletableFuture<PIIClient.CompletionQueryPIIDetectionResponse> future = piiClient.processAsync(query);
                PIIClient.CompletionQueryPIIDetectionResponse pdcr = DKUCompletableFuture.collectResponse(future);
                // Messages are replaced only when the detector returns a redacted query; the
                // caller's query object is modified in place and that same object is returned.
                if (pdcr.redactedQuery != null) {
                    query.messages = pdcr.redactedQuery.messages;
                }
                // A null or empty entity list ends in a plain pass with the trace outputs left as
                // they were. Otherwise the outputs object is replaced, dropping anything already
                // in it, and the same entities also go into the audit payload under
                // piiDetectedEntities.
                if(pdcr.recognizedEntities != null && pdcr.recognizedEntities.size() > 0) {
                    trace.outputs = new JsonObject();
                    trace.outputs.add("detectedEntities", JSON.toJsonArray(pdcr.recognizedEntities));
                    return CompletionQueryGuardrailResponse.passWithAudit(
                        context, query,
                        JF.obj().with("piiDetectedEntities", JSON.toJsonArray(pdcr.recognizedEntities)).get()
                    );
                }
            }
            return CompletionQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context,
                LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response,
                LLMClient.LLMMeshTraceSpan trace) throws Exception {
            if (p.filterResponses) {
                // Mirrors the query path for the response text; with the default filterResponses
                // of false this whole branch is skipped.
                trace.setInput("checkedText", response.text);
                CompletableFuture<PIIClient.CompletionResponsePIIDetectionResponse> future = piiClient.processAsync(response);
                PIIClient.CompletionResponsePIIDetectionResponse pdcr = DKUCompletableFuture.collectResponse(future);
                if (pdcr.redactedResponse != null) {
                    // Only the text field is replaced, and only when a redacted response came
                    // back.
                    response.text = pdcr.redactedResponse.text;
                }
                if(pdcr.recognizedEntities != null && pdcr.recognizedEntities.size() > 0) {
                    trace.outputs = new JsonObject();
                    trace.outputs.add("detectedEntities", JSON.toJsonArray(pdcr.recognizedEntities));
                    return CompletionResponseGuardrailResponse.passWithAudit(
                        context, response,
                        JF.obj().with("piiDetectedEntities", JSON.toJsonArray(pdcr.recognizedEntities)).get()
                    );
                }
            }
            return CompletionResponseGuardrailResponse.pass(context, response);
       }

        @Override
        public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            // Streaming is not handled and throws Error instead of wrapping the underlying
            // consumer.
            throw new Error("unreachable");
       }

        @Override
        public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            if (p.filterQueries) {
                trace.setInput("checkedText", query.text);
                CompletableFuture<PIIClient.EmbeddingQueryPIIDetectionResponse> future = piiClient.processAsync(query);
                PIIClient.EmbeddingQueryPIIDetectionResponse processedQuery = DKUCompletableFuture.collectResponse(future);
                // The redacted text is assigned without a null test, so this path requires the
                // detector to return redactedQuery whenever filtering runs.
                query.text = processedQuery.redactedQuery.text;
                if(processedQuery.recognizedEntities != null && processedQuery.recognizedEntities.size() > 0) {
                    trace.outputs = new JsonObject();
                    trace.outputs.add("detectedEntities", JSON.toJsonArray(processedQuery.recognizedEntities));
                    return EmbeddingQueryGuardrailResponse.passWithAudit(
                        context, query,
                        JF.obj().with("piiDetectedEntities", JSON.toJsonArray(processedQuery.recognizedEntities)).get()
                    );
                }
            }
            return EmbeddingQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            if (p.filterQueries) {
                // Positive prompts come first, then negative ones, joined by newlines: a prompt "a
                // red car" with a negative prompt "blurry" gives "a red car\nblurry". The key here
                // is checkedTexts, unlike checkedText in the other hooks.
                trace.setInput("checkedTexts",  Stream.concat(query.prompts.stream(), query.negativePrompts.stream())
                    .map(q -> q.prompt).collect(Collectors.joining("\n")));
                CompletableFuture<PIIClient.ImageGenerationQueryPIIDetectionResponse> future = piiClient.processAsync(query);
                PIIClient.ImageGenerationQueryPIIDetectionResponse processedQuery = DKUCompletableFuture.collectResponse(future);
                // Both prompt lists are swapped for the redacted lists, again without a null test
                // on redactedQuery.
                query.prompts = processedQuery.redactedQuery.prompts;
                query.negativePrompts = processedQuery.redactedQuery.negativePrompts;
                if(processedQuery.recognizedEntities != null && processedQuery.recognizedEntities.size() > 0) {
                    trace.outputs = new JsonObject();
                    trace.outputs.add("detectedEntities", JSON.toJsonArray(processedQuery.recognizedEntities));
                    return ImageGenerationQueryGuardrailResponse.passWithAudit(
                        context, query,
                        JF.obj().with("piiDetectedEntities", JSON.toJsonArray(processedQuery.recognizedEntities)).get()
                    );
                }
            }
            return ImageGenerationQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, LLMClient.LLMMeshTraceSpan trace) {
            // Generated images are returned unchecked, whatever the two switches say.
            return ImageGenerationResponseGuardrailResponse.pass(context, response);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.pii");
}
