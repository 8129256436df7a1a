package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.common.rpc.ExternalJSONAPIClient;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettingsValidator;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesChunk;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesChunkAdapter;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesQuery;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesQueryAdapter;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesResponse;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesResponseAdapter;
import com.daltetra.dip.streaming.endpoints.httpsse.SSEDecoder;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

class RawBedrockOpenAIClient {
    // Streamed event types handled by streamComplete
    private static final Set<String> RESPONSE_STREAM_EVENT_TYPES = Set.of(
        "response.output_item.added",
        "response.function_call_arguments.delta",
        "response.output_text.delta",
        "response.reasoning_summary_text.delta",
        "response.refusal.delta",
        "response.completed",
        "response.incomplete",
        "response.error",
        "error");

    private final BedrockMantleJSONAPIClient client;
    private final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings;
    private final String responsesEndpoint; // Custom responses endpoint
    private Boolean storeResponse = false;  // Hardcoded to false

    RawBedrockOpenAIClient(BedrockMantleJSONAPIClient client, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, String responsesEndpoint) {
        this.client = client;
        this.networkSettings = networkSettings;
        this.responsesEndpoint = responsesEndpoint;
    }

    void close() {
        if (client != null) {
            client.close();
        }
    }

    LLMClient.SimpleCompletionResponse complete(BedrockCompletePayload payload, BedrockConnection.BedrockModel model, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) throws IOException {
        responsesCompletionValidator.validate(ccs);

        String endpointUrl = getResponsesEndpoint();
        OpenAIResponsesQuery query = OpenAIResponsesQueryAdapter.adapt(settings.modelId, model, payload.messages(), ccs);
        query.store = storeResponse;
        logger.trace(() -> String.format("Bedrock Mantle OpenAI raw responses query: %s", JSON.prettyLog(query)));
        OpenAIResponsesResponse response = client.postObjectToJSON(
                endpointUrl,
                payload.customHeaders(),
                networkSettings.queryTimeoutMS,
                OpenAIResponsesResponse.class,
                query);
        logger.trace(() -> String.format("Bedrock Mantle OpenAI raw responses response: %s", JSON.prettyLog(response)));

        // Handle refusals and errors
        LLMClient.LLMException llmException = null;
        String refusal = OpenAIResponsesResponseAdapter.getRefusal(response);
        if (refusal != null) {
            llmException = new LLMClient.RefusalException(refusal);
        } else if (response.error != null) {
            llmException = new LLMClient.LLMException(response.error.message);
        }
        if (llmException != null) {
            if (response.usage != null) {
                llmException.completionTokens = response.usage.outputTokens;
                llmException.promptTokens = response.usage.inputTokens;
                llmException.cacheReadInputTokens = response.usage.getCachedTokens();
                llmException.totalTokens = response.usage.totalTokens;
                llmException.estimatedCost = model.getEstimatedCompletionCost(llmException.promptTokens, llmException.completionTokens, llmException.cacheReadInputTokens, llmException.cacheWriteInputTokens);
            }
            throw llmException;
        }

        return OpenAIResponsesResponseAdapter.adapt(response);
    }

    void streamComplete(LLMClient.StreamedCompletionResponseConsumer consumer, BedrockConnection.BedrockModel model, BedrockCompletePayload payload, RawBedrockClient.Settings settings, CoreCompletionSettings ccs) throws Exception {
        responsesCompletionValidator.validate(ccs);

        OpenAIResponsesQuery query = OpenAIResponsesQueryAdapter.adaptForStreaming(model, payload.messages(), ccs);
        query.store = storeResponse;
        logger.trace(() -> String.format("Bedrock Mantle OpenAI raw responses streaming query: %s", JSON.prettyLog(query)));
        ExternalJSONAPIClient.EntityAndRequest ear = client.postJSONToStreamAndRequest(
                getResponsesEndpoint(),
                payload.customHeaders(),
                networkSettings.queryTimeoutMS,
                query);

        try (InputStream content = ear.entity.getContent()) {
        SSEDecoder decoder = new SSEDecoder(content);
        consumer.onStreamStarted();
        StringBuilder refusalBuilder = null;
        LLMClient.StreamedCompletionResponseFooter footer = null;
        LLMClient.LLMException llmException = null;
        while (true) {
            SSEDecoder.HTTPSSEEvent event = decoder.next();
            if (event == null) {
                // No terminal event: a collected refusal is still thrown below, otherwise the
                // stream completes with an empty footer.
                footer = new LLMClient.StreamedCompletionResponseFooter();
                break;
            }
            logger.trace(() -> "Received raw event from Bedrock Mantle OpenAI responses API: " + JSON.log(event));
            String eventType = getResponsesStreamedEventType(event);
            if ("response.output_item.added".equals(eventType)) {
                OpenAIResponsesChunk.OutputItemAdded item = JSON.parse(event.data, OpenAIResponsesChunk.OutputItemAdded.class);
                if (item.item.type.equals("function_call")) {
                    LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptFunctionCall(item);
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.function_call_arguments.delta".equals(eventType)) {
                OpenAIResponsesChunk.FunctionCallArgumentsDelta argumentsDelta = JSON.parse(event.data, OpenAIResponsesChunk.FunctionCallArgumentsDelta.class);
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptFunctionCallDelta(argumentsDelta);
                consumer.onStreamChunk(chunk);
            } else if ("response.output_text.delta".equals(eventType)) {
                OpenAIResponsesChunk.OutputTextDeltaChunk response = JSON.parse(event.data, OpenAIResponsesChunk.OutputTextDeltaChunk.class);
                logger.trace(() -> String.format("OpenAI raw streamed responses response chunk (mode: Bedrock): %s", JSON.prettyLog(response)));
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptOutputTextDelta(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.reasoning_summary_text.delta".equals(eventType)) {
                OpenAIResponsesChunk.ReasoningSummaryDeltaChunk response = JSON.parse(event.data, OpenAIResponsesChunk.ReasoningSummaryDeltaChunk.class);
                logger.trace(() -> String.format("OpenAI raw streamed responses response chunk (mode: Bedrock): %s", JSON.prettyLog(response)));
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptReasoningSummaryDelta(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
            } else if ("response.refusal.delta".equals(eventType)) {
                OpenAIResponsesChunk.RefusalDelta refusalDelta = JSON.parse(event.data, OpenAIResponsesChunk.RefusalDelta.class);
                if (refusalBuilder == null) {
                    refusalBuilder = new StringBuilder();
                }
                refusalBuilder.append(refusalDelta.delta);
            } else if ("response.completed".equals(eventType)
                    || "response.incomplete".equals(eventType)
                    || "response.error".equals(eventType)) {
                OpenAIResponsesChunk.FinalResponse response = JSON.parse(event.data, OpenAIResponsesChunk.FinalResponse.class);
                LLMClient.StreamedCompletionResponseChunk chunk = OpenAIResponsesChunkAdapter.adaptEncryptedReasoning(response);
                if (!chunk.isEmpty()) {
                    consumer.onStreamChunk(chunk);
                }
                footer = OpenAIResponsesChunkAdapter.adaptFooter(response);
                footer.estimatedCost = model.getEstimatedCompletionCost(footer.promptTokens, footer.completionTokens, footer.cacheReadInputTokens, footer.cacheWriteInputTokens);
                break;
            } else if ("error".equals(eventType)) {
                OpenAIResponsesChunk.ResponseError error = JSON.parse(event.data, OpenAIResponsesChunk.ResponseError.class);
                llmException = new LLMClient.LLMException(error.error.message);
                break;
            }
        }
        buildAndThrowLlmException(footer, llmException);

        // Handle failure
        if (refusalBuilder != null) {
            LLMClient.RefusalException refusalException = new LLMClient.RefusalException(refusalBuilder.toString());
            if (footer != null) {
                refusalException.completionTokens = footer.completionTokens;
                refusalException.promptTokens = footer.promptTokens;
                refusalException.totalTokens = footer.totalTokens;
                refusalException.estimatedCost = footer.estimatedCost;
            }
            throw refusalException;
        }

        consumer.onStreamComplete(footer);
        }
    }

    String getResponsesEndpoint() {
        String endpoint = this.responsesEndpoint;
        if (StringUtils.isBlank(endpoint)) {
            endpoint = "v1";
        }
        // Ensure the endpoint starts with a single '/' and doesn't end with '/'
        endpoint = endpoint.strip();
        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }
        while (endpoint.endsWith("/")) {
            endpoint = endpoint.substring(0, endpoint.length() - 1);
        }
        return endpoint + "/responses";
    }

    private void buildAndThrowLlmException(LLMClient.StreamedCompletionResponseFooter footer, LLMClient.LLMException llmException) {
        if (llmException != null) {
            if (footer != null) {
                llmException.completionTokens = footer.completionTokens;
                llmException.promptTokens = footer.promptTokens;
                llmException.totalTokens = footer.totalTokens;
                llmException.estimatedCost = footer.estimatedCost;
            }
            throw llmException;
        }
    }

    private String getResponsesStreamedEventType(SSEDecoder.HTTPSSEEvent event) {
        if (RESPONSE_STREAM_EVENT_TYPES.contains(event.type)) {
            return event.type;
        } else {
            try {
                // Fall back to the "type" field of the payload
                var item = JSON.parse(event.data, OpenAIResponsesChunk.EventData.class);
                if (item != null && RESPONSE_STREAM_EVENT_TYPES.contains(item.type)) {
                    return item.type;
                }
            } catch (Exception e) {
                logger.debug("Could not parse Bedrock Mantle OpenAI responses streamed event type from payload", e);
            }
        }
        return event.type;
    }

    private static final CoreCompletionSettingsValidator responsesCompletionValidator = new CoreCompletionSettingsValidator("OpenAI responses")
            .allowMaxTokens().allowTemperature().allowTopP().allowLogProbs().allowTools().allowJsonMode().allowJsonSchema();

    private static DKULogger logger = DKULogger.getLogger("dku.llm.bedrock.openai.responses");
}
