/*
 * Defines a closeable client that returns a streamer of completions and reports a total
 * compute-resource usage.
 */
package com.daltetra.dip.llm.online;

import com.daltetra.dip.resourceusage.ComputeResourceUsage;

public interface ICompletionRecipeParallelLLMClient extends AutoCloseable {
	/**
	 * Takes the completion settings and returns a CompletionsStreamer from ParallelLLMClient.
	 */
	public ParallelLLMClient.CompletionsStreamer completeQueriesAsyncStream(LLMClient.CompletionSettings cs);

	public ComputeResourceUsage getTotalCRU();
}
