/*
 * Checks that a completion response's text parses as the JSON shape chosen in the guardrail
 * parameters, and rejects it otherwise. META registers the guardrail under the type
 * ResponseFormatChecker, names Params as its settings class, flags it as operating on responses
 * and builds a Runner from the pipeline element. The Runner reads the parameters once when it is
 * built. processCompletionResponse is the only method that inspects content. Embedding and
 * image-generation calls pass through unchanged, while the completion-query and streaming hooks
 * throw Error.
 */
package com.daltetra.dip.llm.governance.formats;

import com.daltetra.dip.llm.governance.GuardrailMeta;
import com.daltetra.dip.llm.governance.GuardrailParams;
import com.daltetra.dip.llm.governance.GuardrailRunner;
import com.daltetra.dip.llm.governance.GuardrailsPipelineSettings;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.EnumSet;

public class ResponseFormatChecker {

    /**
     * The target shapes for the response text; NONE turns the check off entirely.
     */
    public enum ExpectedFormat {
        JSON_ARRAY, JSON_OBJECT, NONE
    }

    /** Params */
    public static class Params implements GuardrailParams {
        /**
         * Defaults to NONE, so a pipeline element that leaves this unset lets every response
         * through unchecked.
         */
        public ResponseFormatChecker.ExpectedFormat expectedFormat = ResponseFormatChecker.ExpectedFormat.NONE;
    }

    /** Meta */
    public static final GuardrailMeta META = new GuardrailMeta() {
        @Override
        public String getType() {
            return "ResponseFormatChecker";
        }

        @Override
        public Class<? extends GuardrailParams> paramsClass() {
            return Params.class;
        }

        @Override
        public EnumSet<GuardrailMeta.GuardrailFlag> getFlags(GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            ResponseFormatChecker.Params p = elt.getParamsCopyAs(ResponseFormatChecker.Params.class);
            EnumSet<GuardrailMeta.GuardrailFlag> es = EnumSet.noneOf(GuardrailFlag.class);
            es.add(GuardrailFlag.OPERATES_ON_RESPONSES);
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
        private final ResponseFormatChecker.Params p;

        Runner(AuthCtx authCtx, String projectKey, GuardrailsPipelineSettings.GuardrailsPipelineElement elt) {
            this.authCtx = authCtx;
            this.projectKey = projectKey;
            this.elt = elt;
            // Parameters are read once when the runner is built and kept in p for every later
            // call.
            this.p = elt.getParamsCopyAs(ResponseFormatChecker.Params.class);
        }

        /**
         * Nothing to set up, because the check uses only the JSON helper and needs no external
         * client.
         */
        @Override
        public void init() throws Exception {
        }

        @Override
        public void close() {
        }

        @Override
        public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context,
                                                                       LLMClient.SingleCompletionQuery query,
                                                                       LLMClient.LLMMeshTraceSpan trace) throws Exception {
            // Throws Error instead of returning a response; the flags from META declare this
            // guardrail for responses only.
            throw new Error("unreachable");
        }

        @Override
        public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context,
                LLMClient.SingleCompletionQuery query, LLMClient.SimpleCompletionResponseOrError response,
                LLMClient.LLMMeshTraceSpan trace) throws Exception {

            // Only a null result from JSON.parse counts as a format failure here, and the
            // IllegalArgumentException leaves the method instead of a response object. For
            // example, with JSON_OBJECT, text that JSON.parse cannot turn into a JsonObject gives
            // null and the call fails, while a parsed object falls through to the pass.
            switch(p.expectedFormat) {
                case JSON_ARRAY:
                    JsonArray arr = JSON.parse(response.text, JsonArray.class);
                    if (arr == null) throw new IllegalArgumentException("Cannot parse to JSON array");
                    break;
                case JSON_OBJECT:
                    JsonObject obj = JSON.parse(response.text, JsonObject.class);
                    if (obj == null) throw new IllegalArgumentException("Cannot parse to JSON object");
                    break;
                case NONE:
                    break;
            }
 
            // Reached only when the check succeeded or was set to NONE; the response is returned
            // unmodified.
            return CompletionResponseGuardrailResponse.pass(context, response);
        }

        @Override
        public LLMClient.StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(LLMClient.StreamedCompletionResponseConsumer underlying, GuardrailContext context, LLMClient.SingleCompletionQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            // Streaming is not handled and throws Error, like the query hook.
            throw new Error("unreachable");
        }

        @Override
        public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, LLMClient.EmbeddingQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            // Embedding and image requests carry no completion text to validate, so they pass
            // unchanged.
            return EmbeddingQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.LLMMeshTraceSpan trace) throws Exception {
            return ImageGenerationQueryGuardrailResponse.pass(context, query);
        }

        @Override
        public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context, LLMClient.ImageGenerationQuery query, LLMClient.ImageGenerationResponseOrError response, LLMClient.LLMMeshTraceSpan trace) {
            return ImageGenerationResponseGuardrailResponse.pass(context, response);
        }
    }

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.guardrails.expectedformat");
}
