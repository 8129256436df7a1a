/*
 * Converts the platform's generic chat messages and completion settings into the JSON request
 * bodies of three chat model families, and converts their JSON replies and streamed events back
 * into the platform's response types. The three interface methods form one round trip:
 * prepareChatCompletionQuery builds the request, then parseChatCompletionResponse reads a whole
 * reply or parseChatCompletionChunk is called once per streamed event. The static get factory
 * chooses the implementation from a GenericLLMHandling family. Depending on the family and the
 * call, token counts come from the reply body, from a metrics object inside a streamed event, or
 * from the two token-count headers declared here.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatChunkResponseAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQuery;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatQueryAdapter;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponse;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicChatResponseAdapter;
import com.daltetra.dip.llm.online.cohere.RawCohereClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.marshall.FinishReasonResponseAdapter;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatQuery;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatQueryAdapter;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatResponse;
import com.daltetra.dip.llm.online.mistralai.api.MistralAIChatResponseAdapter;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericTextCompletionLLMMarshall.EnrichedStreamedCompletionResponseChunk;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.MoreObjects;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public interface GenericChatCompletionLLMMarshall {
    /**
     * Validates the settings against the family's allowed options, then returns the request body;
     * of the three implementations, only the Claude one reads modelId.
     */
    JsonObject prepareChatCompletionQuery(List<LLMClient.ChatMessage> messages, CoreCompletionSettings core, String modelId);
    /**
     * headers are the response headers; some implementations read token counts from them, and
     * Integer.parseInt throws NumberFormatException when a header is absent.
     */
    LLMClient.SimpleCompletionResponse parseChatCompletionResponse(Map<String, String> headers, JsonElement rawResponse) throws IOException;
    /**
     * Turns one streamed event into a chunk; finish reason and token counts are set only on events
     * that carry them.
     */
    EnrichedStreamedCompletionResponseChunk parseChatCompletionChunk(JsonObject rawChunk) throws IOException;

    /**
     * Reuses the Anthropic API adapters for Claude chat, then reshapes the request body for the
     * Bedrock invocation format.
     */
    public static class AnthropicClaudeChatLLMMarshall implements GenericChatCompletionLLMMarshall {

        /**
         * Sent as anthropic_version in every request body this class builds.
         */
        private static final String ANTHROPIC_VERSION_BEDROCK = "bedrock-2023-05-31";

        /**
         * Static and shared by all instances; lists the settings this family accepts, and validate
         * checks them before each request is built.
         */
        private final static CoreCompletionSettingsValidator validator = new CoreCompletionSettingsValidator("Bedrock Anthropic Claude (chat)")
                .allowMaxTokens()
                .allowTemperature()
                .allowTopK()
                .allowTopP()
                .allowStopSequences()
                .allowTools();
        /**
         * Chunk content goes through this instance's adapt method, while the finish reason is read
         * through a static method of the same adapter class.
         */
        private final AnthropicChatChunkResponseAdapter chunkResponseAdapter = new AnthropicChatChunkResponseAdapter();

        @Override
        public JsonObject prepareChatCompletionQuery(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, String modelId) {
            // Validation runs before the defaulting below, so it checks the caller's own values.
            validator.validate(ccs);
            // Mutates the caller's settings object: a null maxTokens becomes 4096 and a value such
            // as 1000 stays 1000, so any later use of the same object also sees the default.
            ccs.maxTokens = MoreObjects.firstNonNull(ccs.maxTokens, 4096);
            AnthropicChatQuery query = AnthropicChatQueryAdapter.adapt(messages, ccs, modelId);
            // Converted to a JSON tree so that fields can be removed and added directly.
            JsonObject rawQuery = (JsonObject) JSON.toJsonElement(query);
            // The returned body never has a stream field, whatever value the adapter set.
            rawQuery.remove("stream");
            rawQuery.addProperty("anthropic_version", ANTHROPIC_VERSION_BEDROCK);
            return rawQuery;
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseChatCompletionResponse(Map<String, String> headers, JsonElement rawResponse) {
            AnthropicChatResponse response = JSON.parse(rawResponse, AnthropicChatResponse.class);
            return AnthropicChatResponseAdapter.adapt(response);
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseChatCompletionChunk(JsonObject rawChunk) throws IOException {
            // A new chunk for each event; fields not set below keep the chunk class's defaults.
            EnrichedStreamedCompletionResponseChunk ret = new EnrichedStreamedCompletionResponseChunk();
            ret.chunk = chunkResponseAdapter.adapt(rawChunk);
            FinishReason finishReason = AnthropicChatChunkResponseAdapter.extractFinishReason(rawChunk);
            // Only events that carry a stop reason override the default finish reason.
            if (finishReason != null) ret.finishReason = finishReason;
            // An event without a type field makes this line throw a NullPointerException.
            String type = rawChunk.get("type").getAsString();
            // Token usage is read only from a message_stop event that also carries the invocation
            // metrics object; every other event leaves the counts unset.
            if ("message_stop".equals(type) && rawChunk.has("amazon-bedrock-invocationMetrics")) {
                JsonObject metrics = rawChunk.get("amazon-bedrock-invocationMetrics").getAsJsonObject();
                ret.promptTokens = metrics.get("inputTokenCount").getAsInt();
                ret.completionTokens = metrics.get("outputTokenCount").getAsInt();
            }
            return ret;
        }

    }

    /**
     * Parses both full replies and streamed events as MistralAIChatResponse, so one adapter serves
     * both paths.
     */
    static class MistralAIChatLLMMarshall implements GenericChatCompletionLLMMarshall {

        /**
         * Unlike the Claude validator, this list does not allow topK or stop sequences.
         */
        private static final CoreCompletionSettingsValidator validator = new CoreCompletionSettingsValidator("Bedrock MistralAI (chat)")
                .allowMaxTokens()
                .allowTemperature()
                .allowTopP()
                .allowTools();

        @Override
        public JsonObject prepareChatCompletionQuery(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, String modelId) {
            validator.validate(ccs);
            // The model id is not passed on; the body comes from the messages and settings alone.
            MistralAIChatQuery query = MistralAIChatQueryAdapter.adapt(messages, ccs);
            return JSON.toJsonElement(query).getAsJsonObject();
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseChatCompletionResponse(Map<String, String> headers, JsonElement rawResponse) {
            MistralAIChatResponse response = JSON.parse(rawResponse, MistralAIChatResponse.class);
            LLMClient.SimpleCompletionResponse resp = MistralAIChatResponseAdapter.adapt(response);
            // Token counts come from the response headers, not from the body.
            resp.promptTokens = Integer.parseInt(headers.get(INPUT_TOKEN_COUNT_HEADER));
            resp.completionTokens = Integer.parseInt(headers.get(OUTPUT_TOKEN_COUNT_HEADER));
            return resp;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseChatCompletionChunk(JsonObject rawChunk) throws IOException {
            // An event has the same shape as a full reply, so the same adapter is reused on it.
            MistralAIChatResponse chunkResponse = JSON.parse(rawChunk, MistralAIChatResponse.class);
            LLMClient.SimpleCompletionResponse scr = MistralAIChatResponseAdapter.adapt(chunkResponse);
            FinishReason finishReason = extractFinishReason(chunkResponse);

            // Only non-null text and tool calls are copied, so fields the event lacks keep the
            // chunk's defaults.
            EnrichedStreamedCompletionResponseChunk ret = new EnrichedStreamedCompletionResponseChunk();
            if (scr.text != null)   ret.chunk.text = scr.text;
            if (scr.toolCalls != null)   ret.chunk.toolCalls = scr.toolCalls;
            if (finishReason != null) ret.finishReason = finishReason;
            // Unlike the Claude path, any event that carries the metrics object sets the counts,
            // not only a stop event.
            if (rawChunk.has("amazon-bedrock-invocationMetrics")) {
                JsonObject metrics = rawChunk.get("amazon-bedrock-invocationMetrics").getAsJsonObject();
                ret.promptTokens = metrics.get("inputTokenCount").getAsInt();
                ret.completionTokens = metrics.get("outputTokenCount").getAsInt();
            }
            return ret;
        }

        /**
         * Reads only the first choice. For example, an empty choices list or a null finish reason
         * both give null, which leaves the chunk's default reason in place.
         */
        private @Nullable FinishReason extractFinishReason(MistralAIChatResponse chunk) {
            if (chunk.choices == null || chunk.choices.isEmpty()) return null;
            MistralAIChatResponse.Choice choice = chunk.choices.get(0);
            if (choice.finishReason == null) return null;   // Null while stream is not completed
            return FinishReasonResponseAdapter.adapt(choice.finishReason);
        }
    }

    /**
     * Handles non-streamed Cohere Command chat replies; streaming is rejected.
     */
    static class CohereCommandChatLLMMarshall implements GenericChatCompletionLLMMarshall {

        /**
         * This family allows frequency and presence penalties and stop sequences, but not tools.
         */
        private static final CoreCompletionSettingsValidator validator = new CoreCompletionSettingsValidator("Bedrock Cohere Command (chat)")
                .allowMaxTokens()
                .allowTemperature()
                .allowTopK()
                .allowTopP()
                .allowFrequencyPenalty()
                .allowPresencePenalty()
                .allowStopSequences();

        @Override
        public JsonObject prepareChatCompletionQuery(List<LLMClient.ChatMessage> messages, CoreCompletionSettings ccs, String modelId) {
            validator.validate(ccs);
            // The shared Cohere query builder is reused, and its stream field is removed as in the
            // Claude marshaller.
            JsonObject query = RawCohereClient.buildChatQuery(messages, ccs);
            query.remove("stream");
            return query;
        }

        @Override
        public LLMClient.SimpleCompletionResponse parseChatCompletionResponse(Map<String, String> headers, JsonElement rawResponse) throws IOException {
            // The reply must be a JSON object with text and finish_reason fields; a missing field
            // makes getAsString throw a NullPointerException.
            JsonObject jo = (JsonObject) rawResponse;
            LLMClient.SimpleCompletionResponse ret = new LLMClient.SimpleCompletionResponse();
            ret.text = jo.get("text").getAsString();
            String finishReason = jo.get("finish_reason").getAsString();
            ret.finishReason = FinishReasonResponseAdapter.adapt(finishReason);

            // Billed units in the body take precedence over the headers. For example,
            // meta.billed_units.input_tokens of 12 gives promptTokens 12, and the headers are not
            // read.
            JsonElement meta = jo.get("meta");
            if  (meta != null) {
                ret.promptTokens = meta.getAsJsonObject().get("billed_units").getAsJsonObject().get("input_tokens").getAsInt();
                ret.completionTokens = meta.getAsJsonObject().get("billed_units").getAsJsonObject().get("output_tokens").getAsInt();

            } else {
                ret.promptTokens = Integer.parseInt(headers.get(INPUT_TOKEN_COUNT_HEADER));
                ret.completionTokens = Integer.parseInt(headers.get(OUTPUT_TOKEN_COUNT_HEADER));
            }
            return ret;
        }

        @Override
        public EnrichedStreamedCompletionResponseChunk parseChatCompletionChunk(JsonObject rawChunk) throws IOException {
            // Always throws, so this family can be used only through the non-streamed path.
            throw new IllegalArgumentException("Streaming not supported on Cohere");
        }
    }

    /**
     * Names of the response headers holding token counts, read by the Mistral and Cohere
     * marshallers.
     */
    public static final String INPUT_TOKEN_COUNT_HEADER = "X-Amzn-Bedrock-Input-Token-Count";
    public static final String OUTPUT_TOKEN_COUNT_HEADER = "X-Amzn-Bedrock-Output-Token-Count";


    /**
     * Returns a new marshaller on each call; any family without a chat marshaller throws Error,
     * which a catch (Exception) block does not catch.
     */
    static GenericChatCompletionLLMMarshall get(GenericLLMHandling family, AbstractLLMConnection.AbstractLLMConnectionParams params) {
        switch(family) {
            case ANTHROPIC_CLAUDE_CHAT:
                return new AnthropicClaudeChatLLMMarshall();
            case MISTRAL_AI_CHAT:
                return new MistralAIChatLLMMarshall();
            case COHERE_COMMAND_CHAT:
                return new CohereCommandChatLLMMarshall();
            default:
                throw new Error("Unknown GenericLLMHandling family for chat completion: " + family);
        }
    }

    DKULogger logger = DKULogger.getLogger("dku.llm.generic_chat_completion_marshall");
}
