package com.daltetra.dip.llm.custom;

import com.daltetra.dip.custom.PluginSettingsResolver;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.promptstudio.PromptStudio;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.NotImplementedException;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * Base class that plugins extend to provide an LLM. Only init, getMaxParallelism and completeBatch
 * are required; other capabilities throw or report unsupported until overridden.
 */
public abstract class CustomLLMClient implements Closeable {

    private final static DKULogger logger = DKULogger.getLogger("dku.llm.custom");

    // ------------------------------------------------------------------------
    //
    // API
    //
    // ------------------------------------------------------------------------

    /**
     * Initialize the client.
     */
    public abstract void init(PluginSettingsResolver.ResolvedSettings pluginSettings);

    /**
     * @return Maximum number of parallel requests supported by the LLM.
     */
    public abstract int getMaxParallelism();

    /**
     * Generates text completions for the provided queries.
     */
    public abstract List<LLMClient.SimpleCompletionResponse> completeBatch(List<LLMClient.CompletionQuery> queriesBatch) throws IOException;

    /**
     * This API's new flavor {@link #embedBatch(List, LLMClient.EmbeddingSettings)} SHOULD be preferred whenever possible.
     */
    @Deprecated(since = "12.6.0", forRemoval = true)
    public List<LLMClient.SimpleEmbeddingResponse> embedBatch(List<LLMClient.EmbeddingQuery> queriesBatch) throws IOException {
        throw new NotImplementedException("This plugin should override the method embedBatch(List, EmbeddingSettings)");
    }


    /**
     * <p>
     * The Custom LLM plugin API method to generate embeddings from the provided prompts.
     * </p>
     *
     * @param queriesBatch Queries to process
     * @param batchSettings Embeddings API settings, to be used for the whole batch
     */
    public List<LLMClient.SimpleEmbeddingResponse> embedBatch(List<LLMClient.EmbeddingQuery> queriesBatch, LLMClient.EmbeddingSettings batchSettings) throws IOException {
        // The new overload falls back to the deprecated one, so a plugin overriding only the old
        // method keeps working. A plugin overriding neither gets NotImplementedException.
        logger.info("Using deprecated embedBatch method that does not leverage embedding settings");
        return embedBatch(queriesBatch);
    }

    // To be overridden and set true to indicate that streaming is supported.
    public boolean supportsStream() {
        return false;
    }

    /**
     * Method to generate text completion from the provided prompt.
     *
     * @param query The query to process
     * @param consumer Consumer called when receiving new tokens/chunks
     */
    public void streamComplete(LLMClient.CompletionQuery query, LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        throw new UnsupportedOperationException("Streaming not supported on LLM: " + this.getClass());
    }

    /**
     * Resource usage to report for the query.
     */
    @Deprecated(since = "14.0.0", forRemoval = true)
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType llmUsageType, PromptStudio.LLMStructuredRef llmRef) {
        throw new NotImplementedException("This plugin should override the method getTotalCRU(LLMUsageType, LLMStructuredRef)");
    }

    /**
     * Resource usage to report for the query.
     */
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType llmUsageType, LLMStructuredRef llmRef) {
        // Convert to the legacy ref type so that plugins overriding the deprecated overload keep working
        PromptStudio.LLMStructuredRef backwardCompatibleLLMRef = new PromptStudio.LLMStructuredRef(llmRef);
        // The deprecated overload throws unless overridden, so a plugin must override one of the
        // two.
        return getTotalCRU(llmUsageType, backwardCompatibleLLMRef);
    }

    /**
     * Generate images from the query.
     */
    public LLMClient.ImageGenerationResponse generateImages(LLMClient.ImageGenerationQuery query) throws Exception {
        throw new UnsupportedOperationException("Image generation not supported on LLM: " + this.getClass());
    }

    /**
     * Retry settings to be used in case of rate limit exception
     */
    public RateLimitingRetrySettings getRetrySettings() {
        // Defaults are 3 retries, a first delay of 3000 ms and a scaling factor of 2.0.
        return new RateLimitingRetrySettings();
    }


    /**
     * The wrapper's query runner retries only this type. The String constructor wraps the message
     * in a plain Exception, so getMessage() returns that cause's toString(), not the bare message.
     */
    public static class RetryableException extends IOException {
        public RetryableException(Exception cause) { super(cause); }
        public RetryableException(String message) { super(new Exception(message)); }
    }

    public static class RateLimitingRetrySettings {
        public int maxRetries = 3;
        public long initialRetryDelayMS = 3000;
        public double retryDelayScalingFactor = 2.0;

        /**
         * Final, so subclasses cannot break symmetry. Double.compare makes NaN equal to NaN and
         * 0.0 differ from -0.0, matching Double.hashCode.
         */
        @Override
        public final boolean equals(Object o) {
            if (o instanceof RateLimitingRetrySettings that) {
                return maxRetries == that.maxRetries
                        && initialRetryDelayMS == that.initialRetryDelayMS
                        && Double.compare(retryDelayScalingFactor, that.retryDelayScalingFactor) == 0;
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = maxRetries;
            result = 31 * result + Long.hashCode(initialRetryDelayMS);
            result = 31 * result + Double.hashCode(retryDelayScalingFactor);
            return result;
        }
    }

    /**
     * Does nothing by default. It is declared without IOException, so callers need not catch it.
     */
    @Override
    public void close() { }
}
