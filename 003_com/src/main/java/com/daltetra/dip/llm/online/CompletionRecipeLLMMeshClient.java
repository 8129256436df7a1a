/*
 * Client contract for running completion queries as a stream: completeQueriesAsyncStream takes the
 * completion settings and returns a CompletionsStreamer, to which callers submit queries each
 * paired with their own context. Each result arrives wrapped with its query and that context, so
 * callers can match responses to inputs. The interface also exposes usage, the model reference and
 * the connection, and it is AutoCloseable, so it should be closed when done.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.online.utils.QueryProcessor;
import com.daltetra.dip.llm.online.utils.StreamableQueryProcessor;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;

import java.util.concurrent.Future;

public interface CompletionRecipeLLMMeshClient extends AutoCloseable {

    /**
     * Pairs a response or error with the query that produced it and an opaque caller context
     * passed through unchanged.
     */
    class SimpleCompletionResponseOrErrorWithContext {
        public LLMClient.SingleCompletionQuery completionQuery;
        public LLMClient.SimpleCompletionResponseOrError scr;
        public Object context;
    }

    /**
     * The third type parameter is the element built for each result; the queue sizes are passed
     * unchanged to StreamableQueryProcessor.
     */
    class CompletionsStreamer
            extends StreamableQueryProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError, SimpleCompletionResponseOrErrorWithContext> {
        public CompletionsStreamer(QueryProcessor<ParallelLLMClient.SingleCompletionQueryWithTrace, LLMClient.SimpleCompletionResponseOrError> queryProcessor, int incomingQueueSize, int outgoingQueueSize) {
            super(queryProcessor, incomingQueueSize, outgoingQueueSize);
        }

        /**
         * The returned Future carries the bare response, while the mapping function builds the
         * wrapper, capturing the inner query of the traced query and the caller context in its
         * closure.
         */
        public Future<LLMClient.SimpleCompletionResponseOrError> submit(ParallelLLMClient.SingleCompletionQueryWithTrace query, Object context) {
            return super.submit(query, o -> { // o is a SimpleCompletionResponseOrError
                SimpleCompletionResponseOrErrorWithContext scrCtx = new SimpleCompletionResponseOrErrorWithContext();
                scrCtx.completionQuery = query.query;
                scrCtx.context = context;
                scrCtx.scr = o;
                return scrCtx;
            });
        }
    }

    CompletionsStreamer completeQueriesAsyncStream(LLMClient.CompletionSettings completionSettings);

    ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType);

    EnrichedLLMStructuredRef getEnrichedRef();

    boolean needsPostCompletionActionsOnClientSide();

    AbstractLLMConnection getConnection();
}
