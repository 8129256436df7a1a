/*
 * Azure OpenAI client built on AzureClientBase. The constructor resolves the connection's
 * credentials for the caller's auth context and builds a raw OpenAI client for the resource from
 * either an OAuth2 token or an API key. The base class then sends every request to the model's
 * deployment id. System prompts become user messages for deployments flagged as lacking them, and
 * the client asks for cost limiting. It also creates fine-tuning clients and saved-model
 * deployers; a deployer needs an Azure ML connection, a subscription id and a resource group, and
 * reuses one lazily created Azure ML HTTP client.
 */
package com.daltetra.dip.llm.online.openai;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.connections.ConnectionWithBasicCredential;
import com.daltetra.dip.connections.OpenAIConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.ISavedModelDeployer;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Queries Azure OpenAI
 */
public class AzureOpenAIClient extends AzureClientBase<AzureOpenAIConnection.AzureOpenAIModel> {

    private final AzureOpenAIConnection connection;

    private RawOpenAIClient raw;

    private AzureMLHttpClient azureMLHttpClient;

    public AzureOpenAIClient(AzureOpenAIConnection connection, LLMModelHandle<AzureOpenAIConnection.AzureOpenAIModel> modelHandle, AuthCtx authCtx) throws DKUSecurityException, IOException, AzureMLUtils.AzureAuthenticationException {
        // The base constructor builds queryRunner from the connection's network settings before
        // any field here is set.
        super(modelHandle.getEnrichedRef(), modelHandle.getModel(), connection.params.networkSettings);
        this.connection = connection;

        // A connection-level property, false unless set, passed to whichever raw client is built
        // below.
        boolean trustAllSSLCertificates = connection.getDkuPropertiesAsParams().getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

        // Appropriate client
        ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds = connection.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials.class);
        // Network settings come from queryRunner, which the base constructor has already built,
        // rather than straight from the connection.
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = this.queryRunner.getHttpClientNetworkSettings();
        // OAUTH2_APP uses the resolved access token and KEY the resolved key; both target
        // connection.params.resourceName.
        switch (creds.authType) {
            case OAUTH2_APP:
                this.raw = RawOpenAIClient.forAzureWithOAuthToken(connection.params.resourceName, creds.oauth2AccessToken, networkSettings, connection.getProxySettings(), trustAllSSLCertificates);
                break;
            case KEY:
                this.raw = RawOpenAIClient.forAzureWithAPIKey(connection.params.resourceName, creds.key, networkSettings, connection.getProxySettings(), trustAllSSLCertificates);
                break;
            default:
                break;
        }
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Deployments flagged without system prompt support get their system messages sent as user messages
        if (model.deploymentType == OpenAIConnection.OpenAIModelType.COMPLETION_CHAT_NO_SYSTEM_PROMPT) {
            // For example, system "Be brief" followed by user "Hi" becomes two user messages; the
            // base class then passes them on for chat or joins them into one prompt.
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
        }
        return super.getFormattedPrompt(chatMessages);
    }

    public AzureOpenAIConnection.AzureOpenAIModel getModel() {
        return model;
    }

    @Override
    public RawOpenAIClient getRaw() {
        return raw;
    }

    // Model

    @Override
    public boolean isChatModel() {
        // Tells the base class whether to use chatComplete and streaming, or the legacy complete
        // call with a joined prompt.
        return model.useChatApi;
    }

    @Override
    public String getLogPrefix() {
        return "AzureOpenAI";
    }

    @Override
    public String getAzureModelId() {
        // We overwrite this method in order to take the deployment id (not underlying model)
        return model.deploymentId;
    }

    /**
     * The model name, as distinct from getAzureModelId, which returns the deployment id used in
     * requests.
     */
    public String getUnderlyingModel() {
        return model.underlyingModelName;
    }

    @Override
    public boolean requiresCostLimiting() {
        // Always true for this client.
        return true;
    }

    // Methods from AbstractLLMClient
    @Override
    public String getProviderId() {
        return "AzureOpenAI";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        // Read straight from the connection parameters.
        return connection.params.maxParallelism;
    }

    @Override
    public RemoteFineTuningClient newFineTuningClient() {
        // The fine-tuning client is given this client itself.
        return new AzureOpenAIFineTuningClient(this);
    }

    @Override
    public ISavedModelDeployer newSavedModelDeployer(AuthCtx authCtx) throws AzureMLUtils.AzureAuthenticationException, IOException, DKUSecurityException {
        // This method may be called multiple times, so the http client is created only once.
        if(connection.params.azureMLConnection != null && azureMLHttpClient == null) {
            // The Azure ML client is built only when the connection names an Azure ML connection
            // and no earlier call built one; these timeouts are passed to it.
            int defaultConnectTimeout = 120000;
            int defaultSocketTimeout = 60000;

            this.azureMLHttpClient = AzureMLUtils.getAzureMLClient_NT(authCtx, connection.params.azureMLConnection, defaultConnectTimeout, defaultSocketTimeout);
        }

        // The resource name may be given either as the short name or as a full url (i.e. 'https://openai-resource-name.openai.azure.com/openai/deployments'). We force the use of the short version.
        String resourceName = connection.params.resourceName;
        if (connection.params.resourceName.startsWith("http://") || connection.params.resourceName.startsWith("https://")){
            resourceName = Arrays.stream(Arrays.stream(connection.params.resourceName.split("://")).collect(Collectors.toList()).get(1).split(".openai.azure.com/openai")).findFirst().get();
        }

        // These checks run after URL parsing, in this order: a missing Azure ML client, then a
        // subscription id or resource group that is null or empty.
        if(azureMLHttpClient == null) {
            throw new IllegalArgumentException("Error creating the Azure ML Http client. Make sure you have an Azure ML connection in your Azure Open AI Connection");
        } else if(connection.params.subscriptionId == null || connection.params.subscriptionId.isEmpty()) {
            throw new IllegalArgumentException("Please define a subscription id in your Azure Open AI connection '" + connection.name + "' to access your model deployments.");
        } else if (connection.params.resourceGroup == null || connection.params.resourceGroup.isEmpty()) {
            throw new IllegalArgumentException("Please define a resource group in your Azure Open AI connection '" + connection.name + "' to access your model deployments.");
        }

        return new AzureOpenAISavedModelDeployer(azureMLHttpClient, connection.params.subscriptionId, connection.params.resourceGroup, resourceName);
    }

    /**
     * One logger shared by all instances and returned by getLogger() for the base class's log
     * lines.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.azureopenai");

    @Override
    protected DKULogger getLogger() {
        return logger;
    }
}
