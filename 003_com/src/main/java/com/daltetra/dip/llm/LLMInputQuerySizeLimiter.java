/*
 * Rejects LLM queries whose JSON serialization is larger than a configurable limit in megabytes.
 * Every public entry point builds a label for the query, with a 1-based index for list items, and
 * goes through failIfTooLargeQuery. That method serializes into a byte-counting stream that
 * discards its output and stops as soon as the count would pass the limit, so an oversized payload
 * is never serialized in full. An oversize is reported as an IllegalArgumentException that names
 * the query and the property to change.
 */
package com.daltetra.dip.llm;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.CountingOutputStream;
import com.daltetra.dss.shadelib.org.apache.commons.io.output.NullOutputStream;

import java.io.IOException;
import java.util.List;

public final class LLMInputQuerySizeLimiter {

    static final String MAX_INPUT_QUERY_SIZE_MB_PROPERTY = "dku.llm.maxInputQuerySizeMB";

    private static final long DEFAULT_MAX_INPUT_QUERY_SIZE_MB = 50L;

    /**
     * With the default of 50, the limit is 50 × 1,048,576 = 52,428,800 bytes.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    private LLMInputQuerySizeLimiter() {
    }

    public static void failIfTooLarge(List<LLMClient.SingleCompletionQuery> queries) {
        // Stops at the first oversized query, so later queries are not measured. An empty list
        // passes.
        for(int i = 0; i < queries.size(); i++) {
            failIfTooLarge(queries.get(i), i);
        }
    }

    public static void failIfTooLarge(LLMClient.SingleCompletionQuery query) {
        failIfTooLarge(query, null);
    }

    public static void failIfTooLargeEmbeddings(List<LLMClient.EmbeddingQuery> queries) {
        for(int i = 0; i < queries.size(); i++) {
            failIfTooLarge(queries.get(i), i);
        }
    }

    public static void failIfTooLarge(LLMClient.ImageGenerationQuery query) {
        failIfTooLargeQuery(query, "LLM image generation query");
    }

    public static void failIfTooLargeRerankings(List<LLMClient.RerankingQuery> queries) {
        for(int i = 0; i < queries.size(); i++) {
            failIfTooLarge(queries.get(i), i);
        }
    }

    private static void failIfTooLarge(LLMClient.SingleCompletionQuery query, Integer queryIndex) {
        // A null index gives the unnumbered label; index 0 gives "#1".
        failIfTooLargeQuery(query, queryIndex == null ? "LLM input query" : String.format("LLM input query #%d", (queryIndex + 1)));
    }

    private static void failIfTooLarge(LLMClient.EmbeddingQuery query, int queryIndex) {
        failIfTooLargeQuery(query, String.format("LLM embedding query #%d", (queryIndex + 1)));
    }

    private static void failIfTooLarge(LLMClient.RerankingQuery query, int queryIndex) {
        failIfTooLargeQuery(query, String.format("LLM reranking query #%d", (queryIndex + 1)));
    }

    private static void failIfTooLargeQuery(Object query, String queryLabel) {
        // The limit is read on every call. A configured 0 rejects any query that writes at least
        // one byte.
        final long maxInputQuerySizeBytes = DKUApp.getParams()
            .getLongParam(MAX_INPUT_QUERY_SIZE_MB_PROPERTY, DEFAULT_MAX_INPUT_QUERY_SIZE_MB) * BYTES_PER_MB;

        try {
            JSON.json(query, new CountingOutputStream(NullOutputStream.NULL_OUTPUT_STREAM) {
                @Override
                protected void beforeWrite(int len) {
                    // The check runs before bytes are counted. With a limit of 100 and 98 bytes
                    // counted, a 3-byte write throws because 101 > 100, while a write that lands
                    // exactly on 100 is allowed.
                    if(getByteCount() + len > maxInputQuerySizeBytes) {
                        // This private unchecked exception acts as a signal to abandon
                        // serialization. It is caught below and turned into the user-facing error.
                        throw new InputTooLargeException();
                    }
                    super.beforeWrite(len);
                }
            });
        } catch (InputTooLargeException e) {
            throw new IllegalArgumentException(String.format(
                "%s is too large to be processed safely: serialized query size exceeds the configured limit of %.2f MB. Reduce the query size or increase %s.",
                queryLabel,
                maxInputQuerySizeBytes / (1024d * 1024d),
                MAX_INPUT_QUERY_SIZE_MB_PROPERTY
            ));
        } catch (IOException e) {
            // Serialization I/O failures are wrapped unchecked and kept apart from the oversize
            // case.
            throw new RuntimeException("Failed to measure LLM input query size", e);
        }
    }

    /**
     * Private and without a message, so only the counting stream above can raise it.
     */
    private static final class InputTooLargeException extends RuntimeException {
    }
}
