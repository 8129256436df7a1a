/*
 * Wraps an Azure AI Foundry connection as an OpenAI-style LLM client. The constructor hands
 * everything to the superclass, and setRawClient builds the underlying RawOpenAIClient from the
 * connection's resource name, custom headers, proxy and network settings. The auth type chooses
 * between an OAuth2 token and an API key. getAPI picks the chat API from the model's handling mode
 * or its declared API, and the logger and log prefix tag output as Azure AI Foundry.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.connections.AbstractAzureAIConnection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;

import javax.annotation.Nullable;

public class AzureAIFoundryClient extends AbstractAzureAIClient<AzureAIFoundryConnection.AzureAIFoundryDeployment, AzureAIFoundryConnection, AbstractLLMConnection.IHardcodedConnectionModel<AbstractAzureAIConnection.AbstractAzureAIModel>, AzureAIFoundryConnection.CustomAzureAIFoundryModel> {

    public AzureAIFoundryClient(AzureAIFoundryConnection connection, LLMModelHandle<AbstractAzureAIConnection.AbstractAzureAIModel> modelHandle, AuthCtx authCtx,
            @Nullable String projectKey) throws DKUSecurityException, IOException {
        super(connection, modelHandle, authCtx, projectKey);
    }


    @Override
    protected void setRawClient(
            AzureAIFoundryConnection connection,
            AuthCtx authCtx,
            @Nullable String projectKey,
            ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds,
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings,
            boolean trustAllSSLCertificates, boolean forceContentLength) {

        // Branches on the credential type. The two supported branches pass the same arguments
        // except for the secret (OAuth2 access token or API key) and the factory method. Any other
        // auth type throws IllegalStateException, leaving raw unassigned.
        switch (creds.authType) {
            case OAUTH2_APP:
                // The model's handling mode is forwarded so the raw client can shape requests for
                // that mode.
                this.raw = RawOpenAIClient.forAzureAiFoundryWithOAuthToken(
                        connection.params.resourceName,
                        creds.oauth2AccessToken,
                        connection.params.customHeaders,
                        projectKey,
                        networkSettings,
                        connection.getProxySettings(),
                        trustAllSSLCertificates,
                        forceContentLength,
                        authCtx,
                        connection,
                        ((AzureAIFoundryConnection.AzureAIFoundryModel) this.model).modelHandlingMode);
                break;
            case KEY:
                this.raw = RawOpenAIClient.forAzureAIFoundryWithAPIKey(
                        connection.params.resourceName,
                        creds.key,
                        connection.params.customHeaders,
                        projectKey,
                        networkSettings,
                        connection.getProxySettings(),
                        trustAllSSLCertificates,
                        forceContentLength,
                        authCtx,
                        connection,
                        ((AzureAIFoundryConnection.AzureAIFoundryModel) this.model).modelHandlingMode);
                break;
            default:
                throw new IllegalStateException("Unsupported auth type: " + creds.authType);
        }
    }

    @Override
    public OpenAIChatAPI getAPI() {
        // Precedence rule: CLAUDE handling mode wins over everything. For example, a Foundry model
        // with mode CLAUDE and api set to some other value still returns ANTHROPIC. Otherwise an
        // explicit model.api is used, and a null api falls back to CHAT_COMPLETIONS.
        if(this.model instanceof AzureAIFoundryConnection.AzureAIFoundryModel
                && ((AzureAIFoundryConnection.AzureAIFoundryModel) this.model).modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE){
            return OpenAIChatAPI.ANTHROPIC;
        }
        if (this.model.api != null){
            return this.model.api;
        }
        return OpenAIChatAPI.CHAT_COMPLETIONS;
    }

    @Override
    public String getLogPrefix() {
        return "AzureAIFoundry";
    }



    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * One static logger under the "dku.llm.azureaifoundry" category, shared by every instance and
     * returned by getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.azureaifoundry");
}
