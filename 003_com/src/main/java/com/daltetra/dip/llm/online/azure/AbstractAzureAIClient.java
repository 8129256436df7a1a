/*
 * Shared base for Azure-hosted LLM clients. The constructor resolves the connection's Azure
 * credentials and network settings, then passes them to the subclass hook setRawClient, which must
 * assign raw, the low-level client that getRaw exposes. Settings such as chat-API use, deployment
 * id, image and reranking modes and default reasoning effort come from the model object held by
 * the superclass. Prompts are reshaped before sending: system messages become user messages for
 * deployments without a system prompt, and CLAUDE-mode Foundry models get their tool results
 * turned into user messages.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.connections.AbstractAzureAIConnection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIRerankingHandlingMode;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.security.AuthCtx;

import java.io.IOException;
import java.util.List;

import org.jspecify.annotations.Nullable;

public abstract class AbstractAzureAIClient<C extends AbstractAzureAIConnection<?,?,?>> extends AzureClientBase<AbstractAzureAIConnection.AbstractAzureAIModel> {

    /**
     * Assigned by setRawClient during construction; getRaw returns null if an implementation
     * leaves it unset.
     */
    protected RawLLMClient raw;

    protected final C connection;

    public AbstractAzureAIClient(C connection, LLMModelHandle<? extends AbstractAzureAIConnection.AbstractAzureAIModel> modelHandle, AuthCtx authCtx, @Nullable String projectKey)
            throws DKUSecurityException, IOException {
        super(authCtx, modelHandle.getEnrichedRef(), modelHandle.getModel(), connection.getResolvedHTTPNetworkSettings(authCtx));
        this.connection = connection;

        // The credentials are deserialized as Azure auth credentials, whose auth type the subclass
        // later branches on to build headers.
        var creds = connection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class
        );
        var networkSettings = queryRunner.getHttpClientNetworkSettings();
        // This is called from inside the constructor, so an implementation runs before its own
        // subclass's instance field initializers; it may use connection and superclass state, but
        // not instance fields declared in the subclass.
        setRawClient(connection, authCtx, projectKey, creds, networkSettings);

    }

    protected abstract void setRawClient(C connection, AuthCtx authCtx, @Nullable String projectKey, ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings);

    @Override
    public List<LLMClient.ChatMessage> getFormattedPrompt(List<LLMClient.ChatMessage> chatMessages) {
        if (model.deploymentType == OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT) {
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
        }
        // CLAUDE-mode models skip the superclass formatting. Example: with a no-system-prompt
        // deployment, [system, user, assistant, tool] becomes [user, user, assistant, user] after
        // both role conversions, then [user, assistant, user] once adjacent user messages are
        // merged.
        if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel && aiFoundryModel.modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE) {
        	LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(authCtx, chatMessages, true);
        	// tool results are sent back as user messages
        	chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "tool", "user");
        	// merge adjacent messages that now share the same role
        	chatMessages = LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
        	return chatMessages;
        }
        return super.getFormattedPrompt(chatMessages);
    }

    public AbstractAzureAIConnection.AbstractAzureAIModel getModel() {
        return model;
    }

    @Override
    public RawLLMClient getRaw() {
        return raw;
    }

    @Override
    public boolean isChatModel() {
        return model.useChatApi;
    }

    @Override
    public String getAzureModelId() {
        return model.deploymentId;
    }

    @Override
    public OpenAIImageHandling getImageHandlingMode() {
        return model.imageHandlingMode;
    }

    protected OpenAIRerankingHandlingMode getRerankingHandlingMode() {
        return model.rerankingHandlingMode;
    }

    protected OpenAIChatAPI getAPI() {
        return model.api;
    }

    @Override
    public boolean requiresCostLimiting() {
    	return true;
    }

    @Override
    public C getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        return connection.getLLMConnectionParams().maxParallelism;
    }

    @Override
    protected CoreCompletionSettings coreCompletionSettingsPostProcessing(CoreCompletionSettings ccs) {
        // The model's default effort fills in only when reasoning is requested and the call set no
        // effort of its own. Example: includeReasoning true, reasoningEffort null and a model
        // effort of CUSTOM gives CUSTOM plus the model's custom value; any other model value
        // leaves the settings unchanged.
        if ((ccs.includeReasoning != null && ccs.includeReasoning) && ccs.reasoningEffort == null && model.reasoningEffort != null) {
            switch (model.reasoningEffort) {
                case OFF -> ccs.reasoningEffort = LLMClient.ReasoningEffort.OFF;
                case STANDARD -> ccs.reasoningEffort = LLMClient.ReasoningEffort.STANDARD;
                case CUSTOM -> {
                    ccs.reasoningEffort = LLMClient.ReasoningEffort.CUSTOM;
                    ccs.customReasoningEffort = model.customReasoningEffort;
                }
                default -> {
                }
            }
        }
        return ccs;
    }

}
