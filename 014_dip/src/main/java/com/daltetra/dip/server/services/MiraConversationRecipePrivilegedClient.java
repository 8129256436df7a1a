/*
 * Sends conversation-recipe requests to the local backend through the privileged intercom client.
 * Each method posts its request object to one fixed path and returns the reply as an instance of
 * the class it names. The apiClient is created with each instance and released by close, so
 * callers should hold this in a try-with-resources block.
 */
package com.daltetra.dip.server.services;

import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.mira.conversationreassembler.MiraConversationRecipeProtocol;
import com.daltetra.dip.rpc.LocalBackendPrivilegedIntercomAPIClient;

import java.io.IOException;

public class MiraConversationRecipePrivilegedClient implements AutoCloseable {

    private final LocalBackendPrivilegedIntercomAPIClient apiClient = new LocalBackendPrivilegedIntercomAPIClient();

    /**
     * The request is built from the two identifiers as given, so a null argument is sent as a null
     * field rather than rejected here.
     */
    public MiraConversationRecipeProtocol.RuntimeConfig getRuntimeConfig(String infraName, String agentId) throws IOException {
        MiraConversationRecipeProtocol.RuntimeConfigRequest request = new MiraConversationRecipeProtocol.RuntimeConfigRequest();
        request.infraName = infraName;
        request.agentId = agentId;
        return apiClient.postObject(
                "/dip/api/pintercom/mira/conversation-recipes/runtime-config",
                MiraConversationRecipeProtocol.RuntimeConfig.class,
                request);
    }

    public LLMClient.SimpleCompletionResponseOrError completeKPI(MiraConversationRecipeProtocol.KPICompletionRequest request) throws IOException {
        return apiClient.postObject(
                "/dip/api/pintercom/mira/conversation-recipes/kpi-completion",
                LLMClient.SimpleCompletionResponseOrError.class,
                request);
    }

    @Override
    public void close() throws Exception {
        apiClient.close();
    }
}
