/*
 * Converts between a generic prompt with completion settings and the JSON request bodies of
 * several hosted text-completion model families, and converts their JSON replies back into text,
 * finish reason and token counts. Callers get a marshall from the static get factory by handling
 * family, call prepareTextCompletionQuery to build the request body, then call
 * parseTextCompletionResponse for a whole reply or parseTextCompletionChunk for each streamed
 * fragment. Each nested class keeps one static validator that lists the settings it accepts, and
 * it runs that validator before reading any setting. When a family's reply is not read for usage,
 * token counts are estimated from the prompt and reply text and flagged as estimated. Only the
 * Titan and Claude marshalls parse stream fragments; every other one throws
 * IllegalArgumentException there.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.anthropic.RawAnthropicClient;
import com.daltetra.dip.llm.online.cohere.RawCohereClient;
import com.daltetra.dip.llm.online.huggingface.RawHuggingFaceInferenceAPIClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.shaker.processors.expr.TokenizedText;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JF;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import java.io.IOException;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * One implementation per model family; instances hold no per-call state, apart from the fully
 * custom one, which keeps its connection parameters.
 */
public interface GenericTextCompletionLLMMarshall {

    /**
     * Builds the request body for one prompt; implementations validate ccs first, and the Cohere
     * and Claude ones also write a default maxTokens back into the caller's ccs.
     */
    JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs);

    /**
     * Turns one complete reply into a response; the prompt is passed in so that families whose
     * usage is not read can estimate the prompt token count from it.
     */
    LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) throws IOException;

    /**
     * Parses one streamed fragment into a new chunk object per call; families that do not stream
     * throw IllegalArgumentException instead.
     */
    EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo);


    /**
     * Pairs a streamed fragment with metadata that arrives only on some fragments, so that a
     * parser can report the stop reason and usage as well as the text.
     */
    class EnrichedStreamedCompletionResponseChunk { // so that to include stop_reason in the case of anthropic claude
        /**
         * Created eagerly so that parsers can set chunk.text directly without a null check.
         */
        public LLMClient.@NonNull StreamedCompletionResponseChunk chunk = new LLMClient.StreamedCompletionResponseChunk();
        /**
         * Left null on fragments that carry no stop reason; the Titan and Claude parsers set it
         * only when the fragment has one.
         */
        public LLMClient.@Nullable FinishReason finishReason;
        /**
         * The token counts stay null unless the fragment carries invocation metrics; no parser
         * here fills the two cache fields.
         */
        public Integer promptTokens;
        public Integer cacheReadInputTokens;
        public Integer cacheWriteInputTokens;
        public Integer completionTokens;
    }

    /**
     * Returns a new marshall on each call. Params are only inspected for FULLY_CUSTOM, which needs
     * the SageMaker parameters because they hold its query template and JSON paths.
     */
    static GenericTextCompletionLLMMarshall get(GenericLLMHandling family, AbstractLLMConnection.AbstractLLMConnectionParams params) {
        switch (family) {
            case AMAZON_TITAN:
                return new AmazonTitanCompletionModeMarshall();
            case AI21_J2:
                return new AI21Jurassic2LLMMarshall();
            case ANTHROPIC_CLAUDE:
                return new AnthropicClaudeCompletionLLMMarshall();
            case COHERE_COMMAND:
                return new CohereCommandLLMMarshall();
            case HUGGING_FACE:
                return new HuggingFaceLLMMarshall();
            case META_LLAMA_2_SAGEMAKER:
                return new MetaLlama2SageMakerLLMMarshall();
            // Both Bedrock LLaMa generations share one request and reply format, so they fall
            // through to the same marshall.
            case META_LLAMA_2_BEDROCK:
            case META_LLAMA_3_BEDROCK:
                return new MetaLlamaBedrockLLMMarshall();
            case MISTRAL_AI:
                return new MistralAILLMMarshall();
            case FULLY_CUSTOM:
                if (params instanceof SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams) {
                    return new FullyCustomLLMMarshall((SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams) params);
                }
                // Any other connection type cannot supply a custom template, so it is rejected,
                // and the message names the class that was received.
                throw new IllegalArgumentException("Fully custom handling mode is only applicable for SageMaker connections. " +
                        "Received " + params.getClass().getName() + " connection params.");
            case AI21_SUMMARIZE:
                return new AI21SummarizeLLMMarshall();
            default:
                // An unhandled family raises an Error, not an Exception, so handlers that catch
                // Exception do not intercept it.
                throw new Error("Unknown GenericLLMHandling family for text completion: " + family);
        }
    }

    // Titan Completion / Amazon Bedrock
    class AmazonTitanCompletionModeMarshall implements GenericTextCompletionLLMMarshall {
        /**
         * Constant false, so the stop-sequence branch below never adds stopSequences; the Titan
         * validator also does not list stop sequences.
         */
        private static final boolean STOP_SEQUENCES_FORWARDING_ENABLED = false;

        /**
         * Lists max tokens, temperature and top-p; the one static instance is shared by every
         * Titan marshall.
         */
        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("AWS Titan")
                        .allowMaxTokens().allowTemperature().allowTopP();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            // The validator runs before any setting is read, so the checks apply to the settings
            // exactly as the caller passed them.
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            ob.with("inputText", prompt);

            // Titan expects its tuning values nested under textGenerationConfig; with no settings
            // the body is {inputText: prompt, textGenerationConfig: {maxTokenCount: 2048}}.
            JF.ObjectBuilder textGenerationConfig = JF.obj();
            // maxTokenCount is always sent, and it falls back to 2048 when the caller sets no
            // limit.
            if (ccs.maxTokens != null) {
                textGenerationConfig.with("maxTokenCount", ccs.maxTokens);
            } else {
                textGenerationConfig.with("maxTokenCount", 2048);
            }
            if (ccs.temperature != null) {
                textGenerationConfig.with("temperature", ccs.temperature);
            }
            if (ccs.topP != null) {
                textGenerationConfig.with("topP", ccs.topP);
            }

            // The flag is checked last; while it is false the body never carries stopSequences,
            // even when the list is non-empty.
            if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty() && STOP_SEQUENCES_FORWARDING_ENABLED) {
                textGenerationConfig.with("stopSequences", ccs.stopSequences);
            }

            ob.with("textGenerationConfig", textGenerationConfig.get());

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) throws IOException {
            JsonObject jo;
            // A reply wrapped in an array is reduced to its first element; a non-object element or
            // an empty array makes this line throw.
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray) response).get(0);
            } else {
                jo = (JsonObject) response;
            }
            // Only the first entry of results is read. A missing member makes Gson's get return
            // null, and the chained call then throws NullPointerException.
            JsonObject result = jo.get("results").getAsJsonArray().get(0).getAsJsonObject();

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            ret.text = result.get("outputText").getAsString();

            String completionReason = result.get("completionReason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(completionReason);

            // The prompt count comes from the top-level object and the completion count from the
            // chosen result, so both are service-reported rather than estimated.
            ret.promptTokens = jo.get("inputTextTokenCount").getAsInt();
            ret.completionTokens = result.get("tokenCount").getAsInt();

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            EnrichedStreamedCompletionResponseChunk ret = new EnrichedStreamedCompletionResponseChunk();
            // Every fragment must carry outputText; completionReason is optional and is read only
            // when the fragment includes it.
            ret.chunk.text = jo.get("outputText").getAsString();

            String completionReason = JsonUtils.getStringMemberOrNull(jo, "completionReason");
            if (completionReason != null) {
                ret.finishReason = FinishReasonResponseAdapter.adapt(completionReason);
            }

            // When Bedrock attaches invocation metrics to a fragment, both counts are read from
            // that object; otherwise they stay null.
            if (jo.has("amazon-bedrock-invocationMetrics")) {
                ret.promptTokens = jo.get("amazon-bedrock-invocationMetrics").getAsJsonObject().get("inputTokenCount").getAsInt();
                ret.completionTokens = jo.get("amazon-bedrock-invocationMetrics").getAsJsonObject().get("outputTokenCount").getAsInt();
            }
            return ret;
        }
    }

    // Jurassic2 LMs / AI21 Labs
    class AI21Jurassic2LLMMarshall implements GenericTextCompletionLLMMarshall {

        /**
         * Beyond the sampling settings, this family also lists frequency and presence penalties
         * and stop sequences.
         */
        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("AWS AI21 Jurassic-2")
                        .allowMaxTokens().allowTemperature().allowTopP()
                        .allowFrequencyPenalty().allowPresencePenalty().allowStopSequences();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            ob.with("prompt", prompt);
            // maxTokens defaults to 2048 when the caller leaves it unset.
            if (ccs.maxTokens == null) {
                ob.with("maxTokens", 2048);
            } else {
                ob.with("maxTokens", ccs.maxTokens);
            }

            if (ccs.temperature != null) {
                ob.with("temperature", ccs.temperature);
            }
            if (ccs.topP != null) {
                ob.with("topP", ccs.topP);
            }
            if (ccs.frequencyPenalty != null) {
                // Each penalty is wrapped in an object with a scale member, so a frequencyPenalty
                // of 0.5 is sent as {scale: 0.5}.
                ob.with("frequencyPenalty", JF.obj().with("scale", ccs.frequencyPenalty).get());
            }
            if (ccs.presencePenalty != null) {
                ob.with("presencePenalty", JF.obj().with("scale", ccs.presencePenalty).get());
            }

            // A null or empty list is omitted, so the key is absent rather than sent as an empty
            // array.
            if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
                ob.with("stopSequences", ccs.stopSequences);
            }

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            JsonObject jo;
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray) response).get(0);
            } else {
                jo = (JsonObject) response;
            }

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            // Only the first completion is read: the text sits under data.text and the reason
            // under finishReason.reason.
            JsonObject firstCompletion = jo.get("completions").getAsJsonArray().get(0).getAsJsonObject();
            ret.text = firstCompletion.get("data").getAsJsonObject().get("text").getAsString();

            String finishReason = firstCompletion.get("finishReason").getAsJsonObject().get("reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(finishReason);

            // Token counts are the lengths of the token arrays in the reply, taken through
            // JsonUtils.getOrEmptyArr for prompt.tokens and for the first completion's
            // data.tokens.
            ret.promptTokens = JsonUtils.getOrEmptyArr(jo, "prompt", "tokens").size();
            ret.completionTokens = JsonUtils.getOrEmptyArr(firstCompletion, "data", "tokens").size();

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            // Any streamed fragment for this family is rejected, because it has no chunk format
            // here.
            throw new IllegalArgumentException("Streaming not supported on AI21");
        }
    }

    // AI21 Summarization Model
    class AI21SummarizeLLMMarshall implements GenericTextCompletionLLMMarshall {

        /**
         * No allow call is chained here, so this validator lists none of the completion settings.
         */
        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("AWS AI21 Summarize");

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            // The prompt is sent as the source text with sourceType TEXT; none of the settings are
            // copied into the body.
            ob.with("source", prompt);
            ob.with("sourceType", "TEXT");
            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            // The reply is cast straight to an object, so an array reply throws
            // ClassCastException; no finish reason is set for this family.
            JsonObject jo = (JsonObject) response;

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            ret.text = jo.get("summary").getAsString();

            // Estimated count: the TokenizedText size times 2.5, truncated toward zero. For
            // example, 10 tokens give 25, and 3 tokens give 7 because 7.5 is cut to 7.
            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            // Marks both counts as estimates so that consumers can tell them apart from
            // service-reported values.
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on AI21");
        }
    }

    // LLaMa / Amazon Bedrock
    class MetaLlamaBedrockLLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("Bedrock Meta LLaMa")
                        .allowMaxTokens().allowTemperature().allowTopP();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            ob.with("prompt", prompt);
            // Bedrock LLaMa names the limit max_gen_len and defaults it to 2048; top-p is sent as
            // top_p.
            if (ccs.maxTokens == null) {
                ob.with("max_gen_len", 2048);
            } else {
                ob.with("max_gen_len", ccs.maxTokens);
            }

            if (ccs.temperature != null) {
                ob.with("temperature", ccs.temperature);
            }
            if (ccs.topP != null) {
                ob.with("top_p", ccs.topP);
            }

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            JsonObject jo;
            // A reply wrapped in an array is reduced to its first element before any member is
            // read.
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray) response).get(0);
            } else {
                jo = (JsonObject) response;
            }

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            // The text, stop_reason and both token counts are all read from top-level members, so
            // the counts here are exact, not estimated.
            ret.text = jo.get("generation").getAsString();

            String stopReason = jo.get("stop_reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(stopReason);

            ret.promptTokens = jo.get("prompt_token_count").getAsInt();
            ret.completionTokens = jo.get("generation_token_count").getAsInt();

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on LLaMa");
        }
    }

    // LLaMa / Sagemaker
    class MetaLlama2SageMakerLLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("SageMaker Meta LLaMa")
                        .allowMaxTokens().allowTemperature().allowTopP();

        /**
         * Used only to report replies that carry neither of the two known text members.
         */
        private static final DKULogger logger = DKULogger.getLogger("dku.llm.marshall.text_completion.sagemaker_llama");

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            // SageMaker LLaMa uses the inputs and parameters layout, with max_new_tokens
            // defaulting to 2048.
            ob.with("inputs", prompt);

            JF.ObjectBuilder params = JF.obj();
            if (ccs.maxTokens == null) {
                params.with("max_new_tokens", 2048);
            } else {
                params.with("max_new_tokens", ccs.maxTokens);
            }

            if (ccs.temperature != null) {
                params.with("temperature", ccs.temperature);
            }
            if (ccs.topP != null) {
                params.with("top_p", ccs.topP);
            }

            ob.with("parameters", params.get());

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            JsonObject jo;
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray) response).get(0);
            } else {
                jo = (JsonObject) response;
            }

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            // Two reply shapes are accepted, and generation is tried before generated_text.
            if (jo.has("generation")) {
                ret.text = jo.get("generation").getAsString();
            } else if (jo.has("generated_text")) {
                ret.text = jo.get("generated_text").getAsString();
            } else {
                // With neither member present, the text becomes a message holding the whole reply
                // and is logged. No exception is thrown, so callers receive that message as
                // ordinary output.
                ret.text = "Unexpected object: " + jo.toString();
                logger.error(ret.text);
            }

            // Counts are estimated from the prompt and from whichever text was chosen, including
            // the fallback message.
            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on LLaMa");
        }
    }

    // MistralAI / Amazon Bedrock
    class MistralAILLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("Bedrock MistralAI")
                        .allowMaxTokens().allowTemperature().allowTopP().allowTopK().allowStopSequences();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            JF.ObjectBuilder ob = JF.obj();
            ob.with("prompt", prompt);
            // Unlike the other families here, max_tokens has no default and is left out of the
            // body when unset.
            if (ccs.maxTokens != null) {
                ob.with("max_tokens", ccs.maxTokens);
            }

            if (ccs.temperature != null) {
                ob.with("temperature", ccs.temperature);
            }
            if (ccs.topP != null) {
                ob.with("top_p", ccs.topP);
            }
            if (ccs.topK != null) {
                ob.with("top_k", ccs.topK);
            }

            // Stop sequences go under the key stop, and only when the list is non-empty.
            if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
                ob.with("stop", ccs.stopSequences);
            }

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            // Only an object reply is accepted; the first element of outputs supplies both the
            // text and stop_reason.
            JsonObject jo = (JsonObject) response;

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();

            JsonObject firstOutput = jo.get("outputs").getAsJsonArray().get(0).getAsJsonObject();
            ret.text = firstOutput.get("text").getAsString();

            String stopReason = firstOutput.get("stop_reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(stopReason);

            // Usage is not read from the reply, so both counts are the 2.5-times estimate and are
            // flagged below.
            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on MistralAI");
        }
    }

    // HuggingFace / Sagemaker
    class HuggingFaceLLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("HuggingFace")
                        .allowMaxTokens().allowTemperature().allowTopK().allowTopP();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            // Hugging Face takes the prompt under inputs, with every tuning value nested under
            // parameters.
            JF.ObjectBuilder ob = JF.obj().with("inputs", prompt);

            JF.ObjectBuilder params = JF.obj();
            if (ccs.maxTokens != null) {
                params.with("max_new_tokens", ccs.maxTokens);
            } else {
                // This default of 250 is lower than the 2048 that the other families here use.
                params.with("max_new_tokens", 250); // Default value when none is given
            }
            if (ccs.temperature != null) {
                params.with("temperature", ccs.temperature);
            }

            if (ccs.topK != null) {
                params.with("top_k", ccs.topK);
            }
            if (ccs.topP != null) {
                params.with("top_p", ccs.topP);
            }

            ob.with("parameters", params.get());

            return ob.get();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) throws IOException {
            JsonElement elemResponse;
            // An array reply must hold exactly one element, otherwise IOException is thrown; a
            // non-array reply is parsed as it is.
            if (response instanceof JsonArray rcr) {
                if (rcr == null || rcr.size() != 1) {
                    throw new IOException("HuggingFace API did not respond with valid completion");
                }
                elemResponse = rcr.get(0);
            } else {
                elemResponse = response;
            }

            // JSON.parse maps the element onto the raw Hugging Face generation type; a null result
            // is treated as an invalid reply.
            RawHuggingFaceInferenceAPIClient.RawGenerationGeneration rgg = JSON.parse(elemResponse, RawHuggingFaceInferenceAPIClient.RawGenerationGeneration.class);
            if (rgg == null) {
                throw new IOException("HuggingFace API did not respond with valid completion");
            }

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            // Only generated_text is used, no finish reason is set, and the counts below are
            // estimated.
            ret.text = rgg.generated_text;

            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on HuggingFace");
        }
    }

    // Cohere models / Amazon Bedrock
    class CohereCommandLLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("AWS Cohere command")
                        .allowMaxTokens().allowTemperature().allowTopK().allowTopP().allowStopSequences();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);
            // Writes 2048 into the caller's settings when maxTokens is unset, so the change stays
            // visible to whoever holds ccs after this call; the body is then built from the
            // updated settings.
            ccs.maxTokens = MoreObjects.firstNonNull(ccs.maxTokens, 2048);

            // The body layout comes from RawCohereClient.buildCompleteQuery rather than being
            // assembled here.
            return RawCohereClient.buildCompleteQuery(null, prompt, ccs);
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            JsonObject jo;
            if (response instanceof JsonArray) {
                jo = (JsonObject) ((JsonArray) response).get(0);
            } else {
                jo = (JsonObject) response;
            }

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            // Reads the first entry of generations for the text and finish_reason; usage is not
            // read, so the counts are estimated.
            JsonObject firstGen = jo.get("generations").getAsJsonArray().get(0).getAsJsonObject();
            ret.text = firstGen.get("text").getAsString();

            String finishReason = firstGen.get("finish_reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(finishReason);

            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            throw new IllegalArgumentException("Streaming not supported on Cohere");
        }
    }

    // Anthropic / Claude
    class AnthropicClaudeCompletionLLMMarshall implements GenericTextCompletionLLMMarshall {

        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("AWS Anthropic Claude")
                        .allowMaxTokens().allowTemperature().allowTopK().allowTopP().allowStopSequences();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);
            // Same defaulting as Cohere: ccs.maxTokens is overwritten with 2048 when null, before
            // RawAnthropicClient builds the body from it.
            ccs.maxTokens = MoreObjects.firstNonNull(ccs.maxTokens, 2048);

            return RawAnthropicClient.buildCompleteQuery(null, prompt, ccs);
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            // The reply must be a single object holding completion and stop_reason; an array reply
            // fails the cast.
            JsonObject jo = (JsonObject) response;

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            ret.text = jo.get("completion").getAsString();

            String stopReason = jo.get("stop_reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(stopReason);

            ret.promptTokens = (int)((float) 2.5 * new TokenizedText(prompt).size());
            ret.completionTokens = (int)((float) 2.5 * new TokenizedText(ret.text).size());
            ret.tokenCountsAreEstimated = true;

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            // Mirrors Titan's fragment parser with Claude's member names: completion is required,
            // stop_reason is optional, and the metrics are read only when Bedrock attached them.
            EnrichedStreamedCompletionResponseChunk ret = new EnrichedStreamedCompletionResponseChunk();
            ret.chunk.text = jo.get("completion").getAsString();

            String stopReason = JsonUtils.getStringMemberOrNull(jo, "stop_reason");
            if (stopReason != null) {
                ret.finishReason = FinishReasonResponseAdapter.adapt(stopReason);
            }

            if (jo.has("amazon-bedrock-invocationMetrics")) {
                ret.promptTokens = jo.get("amazon-bedrock-invocationMetrics").getAsJsonObject().get("inputTokenCount").getAsInt();
                ret.completionTokens = jo.get("amazon-bedrock-invocationMetrics").getAsJsonObject().get("outputTokenCount").getAsInt();
            }
            return ret;
        }
    }

    /**
     * Takes both formats from connection settings: a JSON text template with placeholder markers
     * for the request, and JsonPath expressions that pick values out of the reply.
     */
    class FullyCustomLLMMarshall implements GenericTextCompletionLLMMarshall {
        private static final DKULogger logger = DKULogger.getLogger("dku.llm.marshall.text_completion.fully_custom");

        /**
         * Holds the template and the paths; its fields are read again on every call.
         */
        public final SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams;

        protected FullyCustomLLMMarshall(SageMakerGenericLLMConnection.SageMakerGenericLLMConnectionParams connectionParams) {
            this.connectionParams = connectionParams;
        }

        /**
         * This validator lists the widest range of settings in the file, including logit bias,
         * because a template can place any of them.
         */
        private static final CoreCompletionSettingsValidator validator =
                new CoreCompletionSettingsValidator("SageMaker custom")
                        .allowMaxTokens().allowTemperature().allowTopK().allowTopP()
                        .allowFrequencyPenalty().allowPresencePenalty().allowLogitBias()
                        .allowStopSequences();

        @Override
        public JsonObject prepareTextCompletionQuery(String prompt, CoreCompletionSettings ccs) {
            validator.validate(ccs);

            // This check runs after validation, so a settings problem is reported before a missing
            // template.
            if (StringUtils.isEmpty(connectionParams.customQuery)) {
                throw new IllegalArgumentException("Empty custom query");
            }
            // Substitution works on the template as plain text, and String.replace swaps every
            // occurrence of a marker, not just the first.
            String query = connectionParams.customQuery;

            // Each marker is replaced only when its setting is non-null; otherwise the marker text
            // stays in the template and reaches the JSON parse unchanged.
            if (null != ccs.maxTokens) {
                query = query.replace("__MAX_TOKENS__", Integer.toString(ccs.maxTokens));
            }
            if (null != ccs.temperature) {
                // Doubles are written with Double.toString, so a temperature of 0.7 is inserted as
                // 0.7 and a value of 1 as 1.0.
                query = query.replace("__TEMPERATURE__", Double.toString(ccs.temperature));
            }
            if (null != ccs.topK) {
                query = query.replace("__TOPK__", Integer.toString(ccs.topK));
            }
            if (null != ccs.topP) {
                query = query.replace("__TOPP__", Double.toString(ccs.topP));
            }
            if (null != ccs.frequencyPenalty) {
                query = query.replace("__FREQUENCY_PENALTY__", Double.toString(ccs.frequencyPenalty));
            }
            if (null != ccs.presencePenalty) {
                query = query.replace("__PRESENCE_PENALTY__", Double.toString(ccs.presencePenalty));
            }
            if (ccs.logitBias != null && !ccs.logitBias.isEmpty()) {
                // Logit bias is serialized with JSON.json and inserted as a raw JSON value, not as
                // a quoted string.
                String logitBiasJson = JSON.json(ccs.logitBias);
                query = query.replace("__LOGIT_BIAS__", logitBiasJson);
            }
            if (ccs.stopSequences != null && !ccs.stopSequences.isEmpty()) {
                // Each sequence is JSON-escaped and quoted, then all are joined into an array
                // literal; the sequences a"b and c become ["a\"b","c"].
                String strStopSequences = ccs.stopSequences.stream().map(seq -> "\"" + StringEscapeUtils.escapeJson(seq) + "\"").collect(Collectors.joining(","));
                strStopSequences = "[" + strStopSequences + "]";
                query = query.replace("__STOP_SEQUENCES__", strStopSequences);
            }

            // The prompt is inserted with its own quotes, so the template must hold __PROMPT__
            // bare. Replacing it after the settings means any marker text inside the prompt is not
            // substituted.
            query = query.replace("__PROMPT__", "\"" + StringEscapeUtils.escapeJson(prompt) + "\"");

            try {
                // The substituted text must parse as a JSON object; any failure becomes a
                // RuntimeException whose message holds the full substituted query.
                return JsonParser.parseString(query).getAsJsonObject();
            } catch (Exception e) {
                throw new RuntimeException("Error parsing processed customJson:\n" + query);
            }
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseTextCompletionResponse(JsonElement response, String prompt) {
            // Only the text path is required; the finish reason path and the two token paths are
            // optional.
            if (StringUtils.isBlank(connectionParams.responseJsonPath)) {
                throw new IllegalArgumentException("Empty response path");
            }

            // The reply is serialized back to a string because JsonPath is given JSON text here,
            // not the Gson tree.
            String responseAsString = response.toString();

            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            final String responseJsonPath = connectionParams.responseJsonPath;
            // This read has no catch, so an error reading the text path reaches the caller, unlike
            // the optional reads below.
            ret.text = JsonPath.compile(responseJsonPath).read(responseAsString);

            // Each optional path is read only when set; an InvalidPathException is logged and
            // leaves that field unset, so the call still returns the text.
            if (StringUtils.isNotBlank(connectionParams.finishReasonJsonPath)) {
                final String finishReasonJsonPath = connectionParams.finishReasonJsonPath;
                try {
                    String finishReason = JsonPath.compile(finishReasonJsonPath).read(responseAsString);
                    ret.finishReason = FinishReasonResponseAdapter.adapt(finishReason);
                } catch (InvalidPathException ipe) {
                    logger.error("Error with finishReasonJsonPath " + finishReasonJsonPath, ipe);
                }
            }
            if (StringUtils.isNotBlank(connectionParams.promptTokensJsonPath)) {
                final String promptTokensJsonPath = connectionParams.promptTokensJsonPath;
                try {
                    // The value JsonPath returns goes straight into the Integer field, with no
                    // conversion step in this code.
                    ret.promptTokens = JsonPath.compile(promptTokensJsonPath).read(responseAsString);
                } catch (InvalidPathException ipe) {
                    logger.error("Error with promptTokensJsonPath " + promptTokensJsonPath, ipe);
                }
            }
            if (StringUtils.isNotBlank(connectionParams.completionTokensJsonPath)) {
                final String completionTokensJsonPath = connectionParams.completionTokensJsonPath;
                try {
                    ret.completionTokens = JsonPath.compile(completionTokensJsonPath).read(responseAsString);
                } catch (InvalidPathException ipe) {
                    logger.error("Error with completionTokensJsonPath " + completionTokensJsonPath, ipe);
                }
            }

            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseTextCompletionChunk(JsonObject jo) {
            // Fragments are never parsed for the fully custom mode, whatever the template or the
            // paths are.
            throw new IllegalArgumentException("Streaming not supported on fully custom handling");
        }
    }


}
