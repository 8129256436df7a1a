/*
 * Runs a chat query against an agent hosted in an Azure Foundry project and streams its reply to
 * the caller. streamQuery validates and normalizes the config, takes the latest user message and
 * any conversation id from earlier turns, loads the connection for the acting user and opens a
 * data-plane client. It creates a conversation when none is carried over and streams the response
 * through AzureFoundryStreamEventConsumer. It replays a non-streamed reply as one chunk, fails on
 * a non-completed status, and ends with a footer carrying the conversation id and token counts.
 * The nested consumer turns provider stream events into text chunks or LLM exceptions.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.MicrosoftFoundryAgentsConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.infras.azure.AzureFoundryProjectDataPlaneClient;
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
    private static final DKULogger logger = DKULogger.getLogger("dku.external-agents.azurefoundry");

    /**
     * Key under which the provider conversation id is read from the query and written into the
     * footer, so follow-up turns continue the same conversation.
     */
    static final String PROVIDER_NAME = "azureFoundry";

    @Override
    public void streamQuery(
            DSSAuthCtx authCtx,
            String contextProjectKey,
            AzureFoundryExternalAgentConfig config,
            LLMClient.SingleCompletionQuery query,
            LLMClient.CompletionSettings settings,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        validateConfig(config);
        final String latestUserMessage = ExternalAgentQueryUtils.getLatestUserMessage(query, "Azure Foundry Agents require a non-empty user message");
        String azureFoundryConversationId = ExternalAgentQueryUtils.getProviderConversationId(PROVIDER_NAME, query);
        final MicrosoftFoundryAgentsConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, MicrosoftFoundryAgentsConnection.class);
        final AzureFoundryProjectRef projectRef = new AzureFoundryProjectRef(null, null, config.foundryResourceName, config.projectName);

        // The client is closed by try-with-resources after the footer is sent, or when any step
        // throws.
        try (AzureFoundryProjectDataPlaneClient client = new AzureFoundryProjectDataPlaneClient(connection, authCtx)) {
            // When no earlier conversation id arrives with the query, a new conversation is
            // created; its id is used for this call and returned in the footer.
            if (StringUtils.isBlank(azureFoundryConversationId)) {
                azureFoundryConversationId = client.createConversation(projectRef).id();
            }

            AzureFoundryProjectDataPlaneClient.StreamResponseResult streamResult = client.streamResponse(
                    projectRef,
                    config.agentName,
                    config.agentVersion,
                    latestUserMessage,
                    getMaxOutputTokens(settings),
                    azureFoundryConversationId,
                    new AzureFoundryStreamEventConsumer(consumer));

            // streamed is false when the client returned a whole response instead of events;
            // handleNonStreamingResponse then pushes it to the consumer, so the caller still sees
            // a started stream and the text.
            AzureFoundryProjectDataPlaneClient.ProjectResponse terminalResponse = streamResult.streamed
                    ? streamResult.response
                    : handleNonStreamingResponse(streamResult.response, consumer);
            // The status check runs before onStreamComplete, so a failed or incomplete response
            // ends in an IOException and no footer is sent.
            failIfResponseDidNotComplete(config, terminalResponse);

            consumer.onStreamComplete(buildFooter(terminalResponse, azureFoundryConversationId));
        }
    }

    /**
     * Rejects a null config, or a blank connection, resource, project or agent name, with
     * IllegalArgumentException. It also writes back to the config: the agent name is trimmed and a
     * blank agent version becomes null, e.g. "  " becomes null and " 3 " becomes "3".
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
     * Missing settings or values under 256 give null, so no output limit is sent; e.g. 100 becomes
     * null while 512 is passed on as 512.
     */
    private Integer getMaxOutputTokens(LLMClient.CompletionSettings settings) {
        if (settings == null || settings.maxOutputTokens == null || settings.maxOutputTokens < 256) {
            return null;
        }
        return settings.maxOutputTokens;
    }

    /**
     * A null payload fails. Otherwise onStreamStarted is called, and a chunk is sent only when the
     * extracted text is not blank, so an empty reply starts a stream with no chunks.
     */
    private AzureFoundryProjectDataPlaneClient.ProjectResponse handleNonStreamingResponse(
            AzureFoundryProjectDataPlaneClient.ProjectResponse response,
            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        if (response == null) {
            throw new IOException("Azure Foundry non-streaming response returned no response payload");
        }
        String responseText = AzureFoundryProjectDataPlaneClient.extractResponseText(response);
        consumer.onStreamStarted();
        if (StringUtils.isNotBlank(responseText)) {
            consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(responseText));
        }
        return response;
    }

    private void failIfResponseDidNotComplete(AzureFoundryExternalAgentConfig config, AzureFoundryProjectDataPlaneClient.ProjectResponse response) throws IOException {
        // A missing response, a blank status or "completed" counts as success; any other status,
        // such as "failed", throws with the agent name and the logged response.
        if (response == null || StringUtils.isBlank(response.status) || "completed".equals(response.status)) {
            return;
        }
        throw new IOException(String.format(
                "Azure Foundry response failed for agent '%s' with status '%s'. Response details: %s",
                config.agentName, response.status, JSON.log(response)));
    }

    /**
     * The finish reason is always STOP. Token counts prefer input_tokens and output_tokens and
     * fall back to prompt_tokens and completion_tokens when those are null; e.g. input_tokens null
     * and prompt_tokens 40 gives promptTokens 40.
     */
    private LLMClient.StreamedCompletionResponseFooter buildFooter(AzureFoundryProjectDataPlaneClient.ProjectResponse response, String azureFoundryConversationId) {
        LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
        ExternalAgentQueryUtils.propagateProviderConversationId(footer, PROVIDER_NAME, azureFoundryConversationId);
        footer.finishReason = LLMClient.FinishReason.STOP;
        if (response != null && response.usage != null) {
            footer.promptTokens = response.usage.input_tokens == null ? response.usage.prompt_tokens : response.usage.input_tokens;
            footer.completionTokens = response.usage.output_tokens == null ? response.usage.completion_tokens : response.usage.output_tokens;
            footer.totalTokens = response.usage.total_tokens;
        }
        return footer;
    }

    /**
     * Adapts the client's stream events to the caller's consumer and holds no state other than
     * that consumer.
     */
    private static class AzureFoundryStreamEventConsumer implements AzureFoundryProjectDataPlaneClient.StreamEventConsumer {
        private final LLMClient.StreamedCompletionResponseConsumer consumer;

        private AzureFoundryStreamEventConsumer(LLMClient.StreamedCompletionResponseConsumer consumer) {
            this.consumer = consumer;
        }

        @Override
        public void onStreamStarted() throws Exception {
            consumer.onStreamStarted();
        }

        @Override
        public void onEvent(String eventType, JsonObject eventData) throws Exception {
            if (eventData == null) {
                return;
            }
            // A null event type becomes the empty string, so the switch does not throw
            // NullPointerException and falls to default.
            switch (StringUtils.defaultString(eventType)) {
                case "response.output_text.delta":
                    handleOutputTextDelta(eventData);
                        break;
                case "response.failed":
                case "response.incomplete":
                case "error":
                    throwStreamError(eventData);
                    break;
                // Unknown event types are ignored unless their payload has an "error" member, in
                // which case they fail like an error event.
                default:
                    if (eventData.has("error")) {
                        throwStreamError(eventData);
                    }
                    logger.debugV("Ignoring unsupported Azure Foundry response stream event type '%s' payload=%s",
                            eventType,
                            JSON.log(eventData));
                    break;
            }
        }

        /**
         * Missing or empty deltas are skipped, so no empty chunks are emitted.
         */
        private void handleOutputTextDelta(JsonObject eventData) throws Exception {
            String text = JsonUtils.getOrNullStr(eventData, "delta");
            if (text == null || text.isEmpty()) {
                return;
            }
            consumer.onStreamChunk(LLMClient.StreamedCompletionResponseChunk.textContent(text));
        }

        /**
         * Always throws. It uses the first non-blank message in this order: the event's "message",
         * the nested response's "message", the nested response's "error", the event's own "error",
         * then a fixed fallback. E.g. {"response":{"error":{"code":"rate_limit"}}} yields
         * "rate_limit".
         */
        private void throwStreamError(JsonObject eventData) throws LLMClient.LLMException {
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
            throw new LLMClient.LLMException(StringUtils.defaultIfBlank(message, "Azure Foundry external agent stream failed"));
        }

        /**
         * A string error is used as is; an object gives its "message", or its "code" when the
         * message is blank; anything else gives null.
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
                        com.daltetra.dip.util.JsonUtils.getOrNullStr(error, "message"),
                        com.daltetra.dip.util.JsonUtils.getOrNullStr(error, "code"));
            }
            return null;
        }
    }
}
