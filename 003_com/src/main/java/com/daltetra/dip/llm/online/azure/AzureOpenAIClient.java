/*
 * Connects to Azure OpenAI by building one shared HTTP transport and wiring the completion, image,
 * embedding and fine-tuning operations onto it, all addressed through the connection's deployment
 * paths. The endpoint, auth headers and network flags come from the connection, and the chosen
 * chat API decides which completion operation is built. setRawClient fills both the raw client and
 * fineTuningOperation, so fine-tuning only works after it has run. Saved-model deployment goes
 * through a separate Azure ML management client, which is created on first use and cached.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.connections.AbstractAzureAIConnection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureOpenAIConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.azureml.AzureMLUtils;
import com.daltetra.dip.externalinfras.azureml.http.AzureMLHttpClient;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.ISavedModelDeployer;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.OpenAIEmbeddingOperation;
import com.daltetra.dip.llm.online.openai.api.OpenAIFineTuningOperation;
import com.daltetra.dip.llm.online.openai.api.OpenAIImageGenerationOperation;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.completions.OpenAITextCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AzureOpenAIClient extends AbstractAzureAIClient<AzureOpenAIConnection> {

    /**
     * Appended as a query string to chat, text completion, embedding and responses paths, and
     * passed bare to the fine-tuning operation.
     */
    private static final String API_VERSION = "2025-04-01-preview";
    /**
     * Image generation pins its own older API version instead of API_VERSION.
     */
    private static final String IMAGE_API_VERSION = "2024-02-01";
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.azureopenai");
    /**
     * Created lazily by newSavedModelDeployer and reused afterwards; stays null when the
     * connection has no Azure ML connection.
     */
    private AzureMLHttpClient azureMLHttpClient;
    /**
     * Null until setRawClient runs; read by AzureOpenAIFineTuningClient through
     * getFineTuningOperation.
     */
    private OpenAIFineTuningOperation fineTuningOperation;

    public AzureOpenAIClient(AzureOpenAIConnection connection,
                             LLMModelHandle<? extends AbstractAzureAIConnection.AbstractAzureAIModel> modelHandle,
                             AuthCtx authCtx,
                             @Nullable String projectKey) throws DKUSecurityException, IOException {
        super(connection, modelHandle, authCtx, projectKey);
    }

    @Override
    protected void setRawClient(AzureOpenAIConnection connection,
                                AuthCtx authCtx,
                                @Nullable String projectKey,
                                ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds,
                                AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        String endpointBase;
        if (isURL(connection.params.resourceName)) {
            endpointBase = connection.params.resourceName;
        } else {
            endpointBase = "https://" + connection.params.resourceName + ".openai.azure.com/openai";
        }
        String apiVersionStr = "?api-version=" + API_VERSION;
        // Both flags below are read from the connection's properties as resolved for this auth
        // context, and each defaults to false when unset.
        Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false);
        // The same transport instance serves every operation built below, including fine-tuning,
        // so they share endpoint, headers, proxy and SSL settings.
        RawLLMTransport transport = new ExternalJSONRawLLMTransport(new ExternalJSONRawLLMTransport.TransportConfig(
                        endpointBase,
                        createAzureOpenAIHeaders(creds),
                        connection.params.customHeaders,
                        networkSettings,
                        connection.getProxySettings(),
                        projectKey,
                        connection,
                        authCtx),
                trustAllSSLCertificates,
                forceContentLength);

        this.raw = new RawLLMClientBuilder()
                .withTransport(transport)
                .withCompletionOperation(createCompletionOperation(apiVersionStr))
                .withImageGenerationOperation(new OpenAIImageGenerationOperation(getImageHandlingMode(), false, "deployments/" + getAzureModelId() + "/images/generations?api-version=" + IMAGE_API_VERSION))
                .withEmbeddingOperation(new OpenAIEmbeddingOperation("deployments/" + getAzureModelId() + "/embeddings" + apiVersionStr)).build();

        // Reuses the transport instead of the raw client, with the API version passed without the
        // "?api-version=" prefix.
        this.fineTuningOperation = new OpenAIFineTuningOperation(transport, API_VERSION, "globalstandard");
    }

    /**
     * Picks the operation from the model: non-chat models get the legacy completions path, and
     * chat models follow getAPI().
     */
    private CompletionOperation createCompletionOperation(String apiVersionStr) {
        if (!isChatModel()) {
            return new OpenAITextCompletionOperation(OpenAIMode.AZURE_OPENAI, "deployments/" + getAzureModelId() + "/completions" + apiVersionStr);
        } else {
            OpenAIChatAPI apiMode = getAPI();
            if (apiMode == OpenAIChatAPI.CHAT_COMPLETIONS) {
                // max_completion_tokens is used only when the model's maxTokensAPIMode is MODERN;
                // any other mode keeps the older max-tokens field.
                boolean useMaxCompletionTokens = ((AbstractAzureAIConnection.AbstractAzureAIModel) this.model).maxTokensAPIMode == AbstractAzureAIConnection.AzureOpenAIMaxTokensAPIMode.MODERN;
                return new OpenAIChatCompletionOperation(OpenAIMode.AZURE_OPENAI, useMaxCompletionTokens, "deployments/" + getAzureModelId() + "/chat/completions" + apiVersionStr, connection.params.enableWebSearch);
            } else if (apiMode == OpenAIChatAPI.RESPONSES) {
                // Unlike the other paths, the Responses API path has no deployment segment and
                // starts with a slash.
                return new OpenAIResponsesOperation("/responses" + apiVersionStr, connection.params.enableWebSearch, null);
            } else if (apiMode == OpenAIChatAPI.ANTHROPIC) {
                // Fails at client setup, so an Anthropic-mode model cannot be used with this
                // connection type at all.
                throw new IllegalArgumentException("Anthropic API is not supported through Azure OpenAI connections. Please use a Microsoft Foundry connection.");
            }
            return null;
        }
    }

    @Override
    public RemoteFineTuningClient newFineTuningClient() {
        // The returned client reads fineTuningOperation back from this instance, so it depends on
        // setRawClient having run.
        return new AzureOpenAIFineTuningClient(this);
    }

    OpenAIFineTuningOperation getFineTuningOperation() {
        return fineTuningOperation;
    }

    @Override
    public ISavedModelDeployer newSavedModelDeployer(AuthCtx authCtx) throws AzureMLUtils.AzureAuthenticationException, IOException, DKUSecurityException {
        // Only builds the client once; a later call reuses it even if authCtx differs.
        if (connection.params.azureMLConnection != null && azureMLHttpClient == null) {
            // Timeouts are in milliseconds: 120 s to connect and 60 s per socket read.
            var defaultConnectTimeout = 120000;
            var defaultSocketTimeout = 60000;
            azureMLHttpClient = AzureMLUtils.getAzureMLClient_NT(authCtx, connection.params.azureMLConnection, defaultConnectTimeout, defaultSocketTimeout);
        }

        var resourceName = connection.params.resourceName;
        if (connection.params.resourceName.startsWith("http://") || connection.params.resourceName.startsWith("https://")) {
            resourceName = Arrays.stream(Arrays.stream(connection.params.resourceName.split("://")).toList().get(1)
                            .split(".openai.azure.com/openai")).findFirst()
                    .get();
        }
        // Checked after the name extraction, in this order: Azure ML client, subscription id,
        // resource group; each missing one is reported as IllegalArgumentException.
        if (azureMLHttpClient == null) {
            throw new IllegalArgumentException("Error creating the Azure ML Http client. Make sure you have an Azure ML connection in your Azure Open AI Connection");
        }
        if (connection.params.subscriptionId == null || connection.params.subscriptionId.isEmpty()) {
            throw new IllegalArgumentException("Please define a subscription id in your Azure Open AI connection '" + connection.name + "' to access your model deployments.");
        }
        if (connection.params.resourceGroup == null || connection.params.resourceGroup.isEmpty()) {
            throw new IllegalArgumentException("Please define a resource group in your Azure Open AI connection '" + connection.name + "' to access your model deployments.");
        }
        return new AzureOpenAISavedModelDeployer(azureMLHttpClient, connection.params.subscriptionId, connection.params.resourceGroup, resourceName);
    }

    @Override
    public List<LLMClient.SingleRerankingResponse> rerankBatch(List<LLMClient.RerankingQuery> queries, LLMClient.RerankingSettings settings) throws Exception {
        // Always throws, whatever the queries or settings.
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    /**
     * Builds a fresh map on each call holding exactly one auth header: a bearer token for
     * OAUTH2_APP or the "api-key" header for KEY.
     */
    private static Map<String, String> createAzureOpenAIHeaders(ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds) {
        Map<String, String> commonHeaders = new HashMap<>();
        switch (creds.authType) {
            case OAUTH2_APP:
                commonHeaders.put("Authorization", "Bearer " + creds.oauth2AccessToken);
                break;
            case KEY:
                commonHeaders.put("api-key", creds.key);
                break;
            default:
                // Any other auth type is rejected here, which makes setRawClient fail before the
                // transport exists.
                throw new IllegalStateException("Unsupported auth type: " + creds.authType);
        }
        return commonHeaders;
    }

    /**
     * Case-sensitive prefix check; newSavedModelDeployer repeats the same test inline.
     */
    private static boolean isURL(String nameOrURL) {
        return nameOrURL.startsWith("http://") || nameOrURL.startsWith("https://");
    }

    @Override
    public String getProviderId() {
        return "AzureOpenAI";
    }

    @Override
    public String getLogPrefix() {
        return "AzureOpenAI";
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }
}
