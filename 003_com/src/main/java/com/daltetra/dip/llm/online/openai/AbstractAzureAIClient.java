/*
 * Builds an Azure-hosted LLM client from a connection and a model handle. The constructor reads
 * connection properties and resolved Azure credentials, then passes them to the subclass through
 * setRawClient. Most accessors answer straight from the model's settings (chat API, deployment id,
 * image handling, API) or from the connection's parallelism limit.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.connections.AbstractAzureAIConnection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The type parameters tie the deployment, connection, hardcoded-model and custom-model types of
 * one Azure AI connection family together, so getConnection returns the concrete connection type.
 */
public abstract class AbstractAzureAIClient<
        D extends AbstractAzureAIConnection.AbstractAzureAIDeployment,
        C extends AbstractAzureAIConnection<D, HM, CM>,
        HM extends AbstractLLMConnection.IHardcodedConnectionModel<AbstractAzureAIConnection.AbstractAzureAIModel>,
        CM extends AbstractAzureAIConnection.AbstractCustomAzureAIModel> extends AzureClientBase<AbstractAzureAIConnection.AbstractAzureAIModel> {

    /**
     * Nothing in this class assigns this field, so getRaw returns whatever setRawClient stored, or
     * null if it stored nothing.
     */
    protected RawOpenAIClient raw;
    protected final C connection;

    public AbstractAzureAIClient(C connection,
                                 LLMModelHandle<AbstractAzureAIConnection.AbstractAzureAIModel> modelHandle,
                                 AuthCtx authCtx,
                                 @Nullable String projectKey) throws DKUSecurityException, IOException {
        // The superclass is built first from the model handle and the connection's network
        // settings; queryRunner, read further down, is not assigned in this class.
        super(modelHandle.getEnrichedRef(), modelHandle.getModel(), connection.params.networkSettings);
        this.connection = connection;

        final Params connectionProperties = connection.getDkuPropertiesAsParams();
        // Both flags come from the connection's properties and default to false when the key is
        // absent.
        final boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        final boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false);

        // Credentials are resolved for the caller's auth context and cast to the Azure credential
        // type that setRawClient receives.
        final ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(
                new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null),
                ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);

        final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = this.queryRunner.getHttpClientNetworkSettings();
        // This runs inside the constructor, so a subclass's own field initializers have not yet
        // run when its setRawClient body executes.
        setRawClient(connection, authCtx, projectKey, creds, networkSettings, trustAllSSLCertificates, forceContentLength);
    }

    /**
     * Implementations receive everything gathered by the constructor and are responsible for
     * building the raw client.
     */
    protected abstract void setRawClient(C connection, AuthCtx authCtx, @Nullable String projectKey, ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds, AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings, boolean trustAllSSLCertificates, boolean forceContentLength);

    public List<LLMClient.ChatMessage> getFormattedPrompt(List<LLMClient.ChatMessage> chatMessages) {
        // Deployments typed COMPLETION_CHAT_NO_SYSTEM_PROMPT get their "system" messages
        // relabelled as "user" before the superclass formats the prompt; other types pass through
        // unchanged.
        if (model.deploymentType == OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT) {
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
        }
        return super.getFormattedPrompt(chatMessages);
    }

    public AbstractAzureAIConnection.AbstractAzureAIModel getModel() {
        return model;
    }

    @Override
    public RawOpenAIClient getRaw() {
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

    @Override
    public OpenAIChatAPI getAPI() {
        return model.api;
    }

    @Override
    public boolean requiresCostLimiting() {
        // Every client of this type reports that cost limiting applies, whatever the model.
        return true;
    }

    @Override
    public String getProviderId() {
        return "AzureOpenAI";
    }
    @Override
    public C getConnection() {
        return this.connection;
    }
    @Override
    public int getMaxParallelism() {
        // The connection's maxParallelism is returned as configured, with no floor or cap applied
        // here.
        return this.connection.params.maxParallelism;
    }

    @Override
    public List<LLMClient.SimpleRerankingResponse> rerankBatch(List<LLMClient.RerankingQuery> queries) throws Exception {
        // Reranking is never supported, so any call fails with this exception regardless of the
        // queries.
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }

    public RemoteFineTuningClient newFineTuningClient() {
        // The fine-tuning client is given this client itself, so it shares this client's
        // connection and model.
        return new AzureOpenAIFineTuningClient<>(this);
    }
}
