/*
 * Sends the newest user message to a Salesforce Agentforce agent and streams the reply into the
 * caller's consumer. A conversation id from earlier turns is reused only when its stored scope
 * (connection name and agent id) equals the current one; otherwise a new conversation is created.
 * After streaming, the id and scope go into the footer so the next turn can find them.
 */
package com.daltetra.dip.agents.external;

import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SalesforceConnection;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.infras.salesforce.SalesforceAgentAPIClient;
import com.daltetra.dip.security.DSSAuthCtx;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class SalesforceAgentforceExternalAgentExecutor implements ExternalAgentExecutor<SalesforceAgentforceExternalAgentConfig> {
    /**
     * Provider key used both to read the prior conversation id and scope and to write them back.
     */
    static final String PROVIDER_NAME = "salesforce";

    @Override
    public void streamQuery(DSSAuthCtx authCtx,
                            String contextProjectKey,
                            SalesforceAgentforceExternalAgentConfig config,
                            LLMClient.SingleCompletionQuery query,
                            LLMClient.CompletionSettings settings,
                            LLMClient.StreamedCompletionResponseConsumer consumer) throws Exception {
        // Validation runs first, so a missing config field fails before any connection is opened.
        validateConfigAndQuery(config, query);
        String latestUserMessage = ExternalAgentQueryUtils.getLatestUserMessage(query,
                "Salesforce Agentforce agents require a non-empty user message");
        JsonObject currentConversationScope = buildSalesforceConversationScope(config);
        String existingProviderConversationId = ExternalAgentQueryUtils.getProviderConversationId(PROVIDER_NAME, query);
        boolean hasExistingProviderConversation = StringUtils.isNotBlank(existingProviderConversationId);
        JsonObject previousConversationScope = hasExistingProviderConversation
                ? ExternalAgentQueryUtils.getProviderConversationScope(PROVIDER_NAME, query) : null;
        // Changing the connection or agent mid-chat changes the scope, so the old conversation is
        // dropped rather than sent to a different agent.
        boolean canReuseProviderConversation = hasExistingProviderConversation
                && currentConversationScope.equals(previousConversationScope);
        String salesforceConversationId = canReuseProviderConversation ? existingProviderConversationId : null;
        // When continuing a conversation, the sequence id is the number of user messages so far; a new one starts at 1
        long salesforceInternalSequenceId = canReuseProviderConversation ?
            query.messages.stream().filter(msg -> StringUtils.equalsIgnoreCase(msg.role, LLMClient.ChatMessage.Role.USER.getValue())).count()
            :
            1;

        SalesforceConnection connection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, config.connectionName, SalesforceConnection.class);
        // Connect and read timeouts get the same value; the default of 900 seconds gives 900000
        // ms.
        try (SalesforceAgentAPIClient client = connection.getAgentAPIClient(authCtx, config.networkTimeoutSec * 1000, config.networkTimeoutSec * 1000)) {
            // Null here means there is no reusable conversation, so one is created with a random
            // UUID.
            if (salesforceConversationId == null) {
                salesforceConversationId = client.createConversation(config.agentId, UUID.randomUUID()).conversationId();
            }
            // The stream is marked started only once a conversation id exists, so a creation
            // failure never leaves a started stream.
            consumer.onStreamStarted();
            LLMClient.StreamedCompletionResponseFooter footer = new LLMClient.StreamedCompletionResponseFooter();
            // Starts as UNKNOWN; streamAgent receives this footer and may set it.
            footer.finishReason = LLMClient.FinishReason.UNKNOWN;
            client.streamAgent(salesforceConversationId, salesforceInternalSequenceId, latestUserMessage, consumer, footer);
            // Must come before onStreamComplete so the consumer sees the id and scope in the
            // footer it receives.
            ExternalAgentQueryUtils.propagateScopedProviderConversationId(footer, PROVIDER_NAME, salesforceConversationId, currentConversationScope);
            consumer.onStreamComplete(footer);
        } catch (Exception e) {
            // Failures inside the try, including conversation creation, are rethrown wrapped with
            // the agent id; validation and connection lookup errors sit outside it.
            throw new Exception(String.format("Agent %s failed to respond.", config.agentId), e);
        }
    }

    /**
     * Compared with the stored scope by JsonObject equality, so both properties must match for
     * reuse.
     */
    private static JsonObject buildSalesforceConversationScope(SalesforceAgentforceExternalAgentConfig config) {
        JsonObject scope = new JsonObject();
        scope.addProperty("connectionName", config.connectionName);
        scope.addProperty("agentId", config.agentId);
        return scope;
    }

    private static void validateConfigAndQuery(SalesforceAgentforceExternalAgentConfig config, LLMClient.SingleCompletionQuery query) {
        if (config == null) {
            throw new IllegalArgumentException("Missing Salesforce Agentforce external agent configuration");
        }
        if (StringUtils.isBlank(config.connectionName)) {
            throw new IllegalArgumentException("Missing Salesforce connection name");
        }
        if (StringUtils.isBlank(config.agentId)) {
            throw new IllegalArgumentException("Missing Salesforce Agentforce agent Id");
        }
        if (query == null || query.messages == null) {
            throw new IllegalArgumentException("Salesforce Agentforce requires at least one non-empty user message");
        }
    }
}
