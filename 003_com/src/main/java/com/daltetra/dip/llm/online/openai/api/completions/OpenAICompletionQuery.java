/*
 * Request body for the legacy text completions endpoint, built by OpenAICompletionQueryAdapter and
 * serialized by Gson. Any setting the adapter does not fill stays null.
 */
package com.daltetra.dip.llm.online.openai.api.completions;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class OpenAICompletionQuery {
	@Nullable public String model;
	public String prompt;
	@SerializedName("max_tokens")
	@Nullable public Integer maxTokens;
	@Nullable public Double temperature;
	@SerializedName("top_p")
	@Nullable public Double topP;
	@Nullable public List<String> stop;
	@SerializedName("frequency_penalty")
	@Nullable public Double frequencyPenalty;
	@SerializedName("presence_penalty")
	@Nullable public Double presencePenalty;
	/**
	 * Keys are strings because the adapter turns each token id into a string with toString.
	 */
	@SerializedName("logit_bias")
	@Nullable public Map<String, Double> logitBias;
	/**
	 * This is a count of alternatives per token, not a flag. The adapter fills it from
	 * topLogProbs, or 0 when that is unset.
	 */
	@SerializedName("logprobs")
	@Nullable public Integer logProbs;
}
