/*
 * Sends the newest user message of a completion query to an Azure Foundry project agent and relays
 * the reply to a streaming consumer. streamQuery checks and normalizes the config, loads the named
 * connection, and reuses the provider conversation id carried by the query or creates a new
 * conversation. Streamed events go through the nested event consumer, which turns text deltas into
 * chunks and error events into LLMException. A reply that did not stream is replayed as one chunk.
 * The terminal status is checked before a footer with the conversation id and token usage ends the
 * stream.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.AzureAIFoundryDAMConnection;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.FinishReason;
import com.daltetra.dip.llm.online.LLMClient.LLMException;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseChunk;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseFooter;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.ProjectResponse;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.StreamEventConsumer;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient.StreamResponseResult;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectRef;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.util.JsonUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

public class AzureFoundryExternalAgentExecutor implements ExternalAgentExecutor<AzureFoundryExternalAgentConfig> {

    /**
     * Key used both to read the conversation id from the query and to write it into the footer, so
     * the two must agree.
     */
    static final String PROVIDER_NAME = "azureFoundry";

    @Override
    public void streamQuery(DSSAuthCtx authCtx,
                            String contextProjectKey,
                            AzureFoundryExternalAgentConfig config,
                            SingleCompletionQuery query,
                            CompletionSettings settings,
                            StreamedCompletionResponseConsumer consumer) throws Exception {
        // Runs first because it also trims agentName and agentVersion on the config that the later
        // calls read.
        validateConfig(config);

        final String latestUserMessage = ExternalAgentQueryUtils.getLatestUserMessage(query,
                "Azure Foundry Agents require a non-empty user message");
        String azureFoundryConversationId = ExternalAgentQueryUtils.getProviderConversationId(PROVIDER_NAME, query);

        final AzureAIFoundryDAMConnection connection = ConnectionsDAO.get()
                .getMandatoryConnectionAs(authCtx, config.connectionName, AzureAIFoundryDAMConnection.class);
        final AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(null, null, config.foundryResourceName, config.projectName);

        // try-with-resources closes the data-plane client once streaming, the status check and the
        // footer are done, or when any of them throws.
        try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
            // With no prior id a new conversation is created, and its id is the one later put into
            // the footer.
            if (StringUtils.isBlank(azureFoundryConversationId)) {
                azureFoundryConversationId = client.createConversation(projectRef).id();
            }

            final StreamResponseResult streamedResult = client.streamResponse(
                    projectRef,
                    config.agentName,
                    config.agentVersion,
                    latestUserMessage,
                    getMaxOutputTokens(settings),
                    azureFoundryConversationId,
                    new AzureFoundryStreamEventConsumer(consumer));

            // When the client did not stream, the consumer has received nothing yet, so the full
            // response text is sent here as a single chunk.
            final ProjectResponse terminalResponse = streamedResult.streamed
                    ? streamedResult.response
                    : handleNonStreamingResponse(streamedResult.response, consumer);
            // This check must come before onStreamComplete so a failed or incomplete status throws
            // instead of giving the consumer a normal footer.
            failIfResponseDidNotComplete(config, terminalResponse);
            consumer.onStreamComplete(buildFooter(terminalResponse, azureFoundryConversationId));
        }
    }

    /**
     * Rejects a null config and any blank connection, resource, project or agent name, then
     * changes the caller's config in place. For example agentName "  bot " becomes "bot", and
     * agentVersion "   " becomes null so no version is sent.
     */
    private void validateConfig(AzureFoundryExternalAgentConfig config) {
        if (config == null) {
            throw new IllegalArgumentException("Missing Azure Foundry external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Azure Foundry connection name");
        }
        if (StringUtils.isBlank(config.foundryResourceName)) {
            throw new IllegalArgumentException("Missing Azure Foundry resource name");
        }
        if (StringUtils.isBlank(config.projectName)) {
            throw new IllegalArgumentException("Missing Azure Foundry project name");
        }
        if (StringUtils.isBlank(config.agentName)) {
            throw new IllegalArgumentException("Missing Azure Foundry agent name");
        }
        config.agentName = StringUtils.trim(config.agentName);
        config.agentVersion = StringUtils.trimToNull(config.agentVersion);
    }

    /**
     * Passes the limit only when it is at least 256, otherwise returns null. For example 100 gives
     * null and 512 gives 512.
     */
    private Integer getMaxOutputTokens(CompletionSettings settings) {
        return (settings != null && settings.maxOutputTokens != null && settings.maxOutputTokens >= 256) ? settings.maxOutputTokens : null;
    }

    /**
     * Calls onStreamStarted before any chunk to match the order of the streaming path. A response
     * whose text is blank still starts the stream but sends no chunk.
     */
    private ProjectResponse handleNonStreamingResponse(ProjectResponse response,
                                                       StreamedCompletionResponseConsumer consumer) throws Exception {
        if (response == null) {
            throw new IOException("Azure Foundry non-streaming response returned no response payload");
        }

        final String responseText = AzureFoundryProjectDataPlaneClient.extractResponseText(response);
        consumer.onStreamStarted();
        if (StringUtils.isNotBlank(responseText)) {
            consumer.onStreamChunk(StreamedCompletionResponseChunk.textContent(responseText));
        }
        return response;
    }

    /**
     * Lets through a null response, a blank status and "completed". Any other status, such as
     * "failed", throws an IOException that holds the agent name and the logged response.
     */
    private void failIfResponseDidNotComplete(AzureFoundryExternalAgentConfig config,
                                              ProjectResponse response) throws IOException {
        if (response == null || StringUtils.isBlank(response.status) || "completed".equals(response.status)) {
            return;
        }
        throw new IOException(String.format(
                "Azure Foundry response failed for agent '%s' with status '%s'. Response details: %s",
                config.agentName,
                response.status,
                JSON.log(response)));
    }

    /**
     * finishReason is always STOP, because any other terminal status has already thrown. Token
     * counts fall back field by field: with input_tokens null and prompt_tokens 12, promptTokens
     * is 12.
     */
    private StreamedCompletionResponseFooter buildFooter(ProjectResponse response,
                                                         String azureFoundryConversationId) {
        StreamedCompletionResponseFooter footer = new StreamedCompletionResponseFooter();
        ExternalAgentQueryUtils.propagateProviderConversationId(footer, PROVIDER_NAME, azureFoundryConversationId);
        footer.finishReason = FinishReason.STOP;
        if (response != null && response.usage != null) {
            footer.promptTokens = response.usage.input_tokens == null ? response.usage.prompt_tokens : response.usage.input_tokens;
            footer.completionTokens = response.usage.output_tokens == null ? response.usage.completion_tokens : response.usage.output_tokens;
            footer.totalTokens = response.usage.total_tokens;
        }
        return footer;
    }

    /**
     * Adapts the client's raw stream events to the completion consumer, and keeps no state beyond
     * that consumer.
     */
    private static class AzureFoundryStreamEventConsumer implements StreamEventConsumer {
        private final StreamedCompletionResponseConsumer consumer;

        private AzureFoundryStreamEventConsumer(StreamedCompletionResponseConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onStreamStarted() throws Exception {
            consumer.onStreamStarted();
        }

        @Override
        public void onEvent(String eventType, JsonObject eventData) throws Exception {
            // Events with no payload are dropped whatever their type.
            if (eventData == null) {
                return;
            }

            // A null event type becomes "" and so goes to the default branch.
            switch (StringUtils.defaultString(eventType)) {
                case "response.output_text.delta":
                    handleOutputTextDelta(eventData);
                    break;
                case "response.failed":
                case "response.incomplete":
                case "error":
                    throwStreamError(eventData);
                    break;
                default:
                    // An event of an unknown type is treated as a failure if its payload has an
                    // "error" member. throwStreamError always throws, so the debug log runs only
                    // for error-free events.
                    if (eventData.has("error")) {
                        throwStreamError(eventData);
                    }
                    logger.debugV(
                            "Ignoring unsupported Azure Foundry response stream event type '%s' payload=%s",
                            eventType,
                            JSON.log(eventData));
                    break;
            }
        }

        private void handleOutputTextDelta(JsonObject eventData) throws Exception {
            // A null or empty delta is skipped so the consumer never gets an empty chunk.
            String text = JsonUtils.getOrNullStr(eventData, "delta");
            if (text == null || text.isEmpty()) {
                return;
            }
            consumer.onStreamChunk(StreamedCompletionResponseChunk.textContent(text));
        }

        /**
         * Message sources in priority order: top-level "message", then response.message, then
         * response.error, then top-level "error", then a fixed text. defaultIfBlank keeps the
         * first non-blank one, so later sources only fill a gap.
         */
        private void throwStreamError(JsonObject eventData) throws LLMException {
            String message = JsonUtils.getOrNullStr(eventData, "message");
            JsonObject response = JsonUtils.getAsJsonObjectOrNull(eventData, "response");
            if (response != null) {
                message = StringUtils.defaultIfBlank(message, JsonUtils.getOrNullStr(response, "message"));
                if (response.has("error")) {
                    message = StringUtils.defaultIfBlank(message, extractErrorMessage(response.get("error")));
                }
            }
            if (eventData.has("error") && !eventData.get("error").isJsonNull()) {
                message = StringUtils.defaultIfBlank(message, extractErrorMessage(eventData.get("error")));
            }
            throw new LLMException(StringUtils.defaultIfBlank(message, "Azure Foundry external agent stream failed"));
        }

        /**
         * A primitive error is used as its string, and an object gives its "message" or else its
         * "code". Arrays and JSON null give null, so the caller goes on to the next source.
         */
        private String extractErrorMessage(JsonElement error) {
            if (error == null || error.isJsonNull()) {
                return null;
            }
            if (error.isJsonPrimitive()) {
                return error.getAsString();
            }
            if (error.isJsonObject()) {
                return StringUtils.defaultIfBlank(
                        JsonUtils.getOrNullStr(error, "message"),
                        JsonUtils.getOrNullStr(error, "code"));
            }
            return null;
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.external-agents.azurefoundry");
}
