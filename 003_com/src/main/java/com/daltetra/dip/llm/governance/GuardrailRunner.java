package com.daltetra.dip.llm.governance;

import com.daltetra.common.server.SerializedError;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.LLMMeshTraceSpan;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponseOrError;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * One runner serves a pipeline element. init() runs once; the process methods run per call;
 * close() releases resources.
 */
abstract public class GuardrailRunner implements AutoCloseable {
    /**
     * Per-call JSON state, handed from query processing to response processing through
     * GuardrailResponse.context.
     */
    public static class GuardrailContext {
        JsonObject context = new JsonObject();
    }

    public enum QueryGuardrailAction {
        /**
         * PASS: The request is fine, continue executing the query
         * FAIL: Reject the request entirely
         * PASS_WITH_AUDIT: The request is fine, write an audit entry and continue executing
         * RESPOND: successful return without actually executing the LLM query
         */
        PASS, FAIL, PASS_WITH_AUDIT, RESPOND
    }

    public enum ResponseGuardrailAction {
        /**
         * PASS: The response is fine, continue executing the query
         * FAIL: Reject the response entirely
         * PASS_WITH_AUDIT: The response is fine, write an audit entry and continue executing
         * RETRY: Send the query again
         * RESPOND: successful return without actually sending the query
         */
        PASS, FAIL, PASS_WITH_AUDIT, RETRY, RESPOND
    }

    public static abstract class GuardrailResponse {
        /**
         * Used to pass data from the processQuery function to the processResponse one
         */
        public GuardrailContext context;
        /**
         * An array of objects to be written in the audit trail
         */
        public JsonArray auditData;
        /**
         * When the action value is FAIL, this object is used to build the error message
         */
        public SerializedError error;

        /**
         * A null error gives a generic exception. An Exception stored as the original throwable is
         * returned as is, keeping its type and stack trace. Anything else, including an Error, is
         * replaced by a new Exception carrying only the detailed message.
         */
        public Exception toException() {
            if (error == null) {
                return new Exception("Unknown error");
            }
            if (error.originalThrowable != null && error.originalThrowable instanceof Exception) {
                return (Exception) error.originalThrowable;
            } else {
                return new Exception(error.detailedMessage);
            }
        }
    }

    /**
     * Shared by every query-side response. The action says whether the call proceeds, fails or is
     * answered without running the LLM.
     */
    public static class QueryGuardrailResponse extends GuardrailResponse {
        public QueryGuardrailAction action;
        public String overriddenResponseText;
    }

    /**
     * Shared by every response-side response. Unlike query-side results, these can also ask for a
     * retry.
     */
    public static class ResponseGuardrailResponse extends GuardrailResponse {
        public ResponseGuardrailAction action;
        /**
         * When the action value is RETRY, this is the updated list of messages sent to the next LLM
         */
        public List<ChatMessage> updatedMessagesForRetry;
    }

    public static class CompletionQueryGuardrailResponse extends QueryGuardrailResponse {
        /**
         * This field represents the possibly processed query to send to the LLM when the action value is PASS or PASS_WITH_AUDIT
         */
        public SingleCompletionQuery completionQuery;

        /**
         * Leaves auditData and error null; the factories below follow the same pattern for their
         * own types.
         */
        public static CompletionQueryGuardrailResponse pass(GuardrailContext context, SingleCompletionQuery completionQuery) {
            CompletionQueryGuardrailResponse ret = new CompletionQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS;
            ret.completionQuery = completionQuery;
            ret.context = context;
            return ret;
        }
        /**
         * The original throwable is remembered so toException() can return it unchanged. No query
         * is set, because nothing should be sent.
         */
        public static CompletionQueryGuardrailResponse fail(GuardrailContext context, Throwable t) {
            CompletionQueryGuardrailResponse ret = new CompletionQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.FAIL;
            ret.error = new SerializedError(t, false).withRememberedOriginalThrowable(t);
            ret.context = context;
            return ret;
        }
        /**
         * A single audit object is wrapped in a one-element array. A null object leaves auditData
         * null, so no entry is written.
         */
        public static CompletionQueryGuardrailResponse passWithAudit(GuardrailContext context, SingleCompletionQuery completionQuery, JsonObject auditData) {
            CompletionQueryGuardrailResponse ret = new CompletionQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS_WITH_AUDIT;
            ret.completionQuery = completionQuery;
            ret.context = context;
            ret.auditData = toJsonArrayOrNull(auditData);
            return ret;
        }
    }
    /**
     * Completion counterpart on the response side; completionResponse carries the possibly
     * rewritten output.
     */
    public static class CompletionResponseGuardrailResponse extends ResponseGuardrailResponse {
        /**
         * This field represents the possibly processed response to send to the API caller when the action value is PASS or PASS_WITH_AUDIT
         */
        public SimpleCompletionResponseOrError completionResponse;

        public static CompletionResponseGuardrailResponse pass(GuardrailContext context, SimpleCompletionResponseOrError completionResponse) {
            CompletionResponseGuardrailResponse ret = new CompletionResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.PASS;
            ret.completionResponse = completionResponse;
            ret.context = context;
            return ret;
        }
        public static CompletionResponseGuardrailResponse fail(GuardrailContext context, Throwable t) {
            CompletionResponseGuardrailResponse ret = new CompletionResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.FAIL;
            ret.error = new SerializedError(t, false).withRememberedOriginalThrowable(t);
            ret.context = context;
            return ret;
        }
        public static CompletionResponseGuardrailResponse passWithAudit(GuardrailContext context, SimpleCompletionResponseOrError completionResponse, JsonObject auditData) {
            CompletionResponseGuardrailResponse ret = new CompletionResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.PASS_WITH_AUDIT;
            ret.completionResponse = completionResponse;
            ret.auditData = toJsonArrayOrNull(auditData);
            ret.context = context;
            return ret;
        }
    }

    /**
     * Embedding queries only have a query-side form here; there is no embedding response type.
     */
    public static class EmbeddingQueryGuardrailResponse extends QueryGuardrailResponse {
        /**
         * This field represents the possibly processed query to send to the LLM when the action value is PASS or PASS_WITH_AUDIT
         */
        public EmbeddingQuery embeddingQuery;

        public static EmbeddingQueryGuardrailResponse pass(GuardrailContext context, EmbeddingQuery embeddingQuery) {
            var ret = new EmbeddingQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS;
            ret.embeddingQuery = embeddingQuery;
            ret.context = context;
            return ret;
        }
        public static EmbeddingQueryGuardrailResponse fail(GuardrailContext context, Throwable t) {
            var ret = new EmbeddingQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.FAIL;
            ret.error = new SerializedError(t, false).withRememberedOriginalThrowable(t);
            ret.context = context;
            return ret;
        }
        public static EmbeddingQueryGuardrailResponse passWithAudit(GuardrailContext context, EmbeddingQuery embeddingQuery, JsonObject auditData) {
            var ret = new EmbeddingQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS_WITH_AUDIT;
            ret.embeddingQuery = embeddingQuery;
            ret.auditData = toJsonArrayOrNull(auditData);
            ret.context = context;
            return ret;
        }
    }

    /**
     * Image generation has both a query-side form and a response-side form, the latter just below.
     */
    public static class ImageGenerationQueryGuardrailResponse extends QueryGuardrailResponse {
        /**
         * This field represents the possibly processed query to send to the LLM when the action value is PASS or PASS_WITH_AUDIT
         */
        public ImageGenerationQuery imageGenerationQuery;

        public static ImageGenerationQueryGuardrailResponse pass(GuardrailContext context, ImageGenerationQuery imageGenerationQuery) {
            var ret = new ImageGenerationQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS;
            ret.imageGenerationQuery = imageGenerationQuery;
            ret.context = context;
            return ret;
        }
        public static ImageGenerationQueryGuardrailResponse fail(GuardrailContext context, Throwable t) {
            var ret = new ImageGenerationQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.FAIL;
            ret.error = new SerializedError(t, false).withRememberedOriginalThrowable(t);
            ret.context = context;
            return ret;
        }
        public static ImageGenerationQueryGuardrailResponse passWithAudit(GuardrailContext context, ImageGenerationQuery imageGenerationQuery, JsonObject auditData) {
            var ret = new ImageGenerationQueryGuardrailResponse();
            ret.action = QueryGuardrailAction.PASS_WITH_AUDIT;
            ret.imageGenerationQuery = imageGenerationQuery;
            ret.auditData = toJsonArrayOrNull(auditData);
            ret.context = context;
            return ret;
        }
    }

    public static class ImageGenerationResponseGuardrailResponse extends ResponseGuardrailResponse {
        /**
         * This field represents the possibly processed response to send to the API caller when the action value is PASS or PASS_WITH_AUDIT
         */
        public ImageGenerationResponseOrError imageGenerationResponse;

        public static ImageGenerationResponseGuardrailResponse pass(GuardrailContext context, ImageGenerationResponseOrError imageGenerationResponse) {
            ImageGenerationResponseGuardrailResponse ret = new ImageGenerationResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.PASS;
            ret.imageGenerationResponse = imageGenerationResponse;
            ret.context = context;
            return ret;
        }
        public static ImageGenerationResponseGuardrailResponse fail(GuardrailContext context, Throwable t) {
            ImageGenerationResponseGuardrailResponse ret = new ImageGenerationResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.FAIL;
            ret.error = new SerializedError(t, false).withRememberedOriginalThrowable(t);
            ret.context = context;
            return ret;
        }
        public static ImageGenerationResponseGuardrailResponse passWithAudit(GuardrailContext context, ImageGenerationResponseOrError imageGenerationResponse, JsonObject auditData) {
            ImageGenerationResponseGuardrailResponse ret = new ImageGenerationResponseGuardrailResponse();
            ret.action = ResponseGuardrailAction.PASS_WITH_AUDIT;
            ret.imageGenerationResponse = imageGenerationResponse;
            ret.auditData = toJsonArrayOrNull(auditData);
            ret.context = context;
            return ret;
        }
    }

    /**
     * Run one-time operations while the pipeline is started.
     */
    abstract public void init() throws Exception;

    abstract public CompletionQueryGuardrailResponse processCompletionQuery(GuardrailContext context, SingleCompletionQuery query, LLMMeshTraceSpan trace) throws Exception;
    abstract public CompletionResponseGuardrailResponse processCompletionResponse(GuardrailContext context, SingleCompletionQuery query, SimpleCompletionResponseOrError response, LLMMeshTraceSpan trace) throws Exception;
    /**
     * Returns a consumer that processes the streamed response before handing it to the given destination consumer
     */
    abstract public StreamedCompletionResponseConsumer newStreamedCompletionResponseHandler(StreamedCompletionResponseConsumer dest, GuardrailContext context, SingleCompletionQuery query, LLMMeshTraceSpan trace) throws Exception;
    abstract public EmbeddingQueryGuardrailResponse processEmbeddingQuery(GuardrailContext context, EmbeddingQuery query, LLMMeshTraceSpan trace) throws Exception;
    abstract public ImageGenerationQueryGuardrailResponse processImageGenerationQuery(GuardrailContext context, ImageGenerationQuery query, LLMMeshTraceSpan trace) throws Exception;
    abstract public ImageGenerationResponseGuardrailResponse processImageGenerationResponse(GuardrailContext context, ImageGenerationQuery query, ImageGenerationResponseOrError response, LLMMeshTraceSpan trace) throws Exception;

    /**
     * Null stays null rather than becoming an empty array, so "no audit" and "empty audit" stay
     * distinguishable.
     */
    private static @Nullable JsonArray toJsonArrayOrNull(@Nullable JsonObject o) {
        if (o == null) {
            return null;
        }
        JsonArray arr = new JsonArray();
        arr.add(o);
        return arr;
    }
}
