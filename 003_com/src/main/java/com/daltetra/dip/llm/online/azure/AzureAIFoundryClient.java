/*
 * Builds the raw client for models served through an Azure AI Foundry resource. The model's
 * handling mode drives each choice: base URL, API version, authentication headers, forced content
 * length, and which completion operation is plugged in (chat completions, responses or the
 * Anthropic messages API). The transport holds the base URL and the shared headers, while each
 * operation holds only its own path, so completion, reranking, image generation and embeddings
 * share one set of connection settings. All of this runs once, from the base class constructor
 * through setRawClient.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.connections.AbstractAzureAIConnection;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureAIFoundryConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionWithAzureAuthCredentials;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicMessagesOperation;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.OpenAIEmbeddingOperation;
import com.daltetra.dip.llm.online.openai.api.OpenAIImageGenerationOperation;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.responses.OpenAIResponsesOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

public class AzureAIFoundryClient extends AbstractAzureAIClient<AzureAIFoundryConnection> {

    /**
     * OpenAI-mode models and the other models use separate API version strings; image generation
     * has its own constant.
     */
    private static final String OPENAI_API_VERSION    = "2025-04-01-preview";
    private static final String AI_FOUNDRY_API_VERSION = "2024-05-01-preview";
    private static final String IMAGE_API_VERSION     = "2025-04-01-preview";

    public AzureAIFoundryClient(AzureAIFoundryConnection connection, LLMModelHandle<? extends AbstractAzureAIConnection.AbstractAzureAIModel> modelHandle, AuthCtx authCtx, @Nullable String projectKey)
            throws DKUSecurityException, IOException {
        super(connection, modelHandle, authCtx, projectKey);
    }

    @Override
    protected void setRawClient(AzureAIFoundryConnection connection, AuthCtx authCtx, @Nullable String projectKey, ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds,
                                AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings) {
        // The cast requires the model to be an AzureAIFoundryModel; any other model type fails
        // here with a ClassCastException during construction.
        var modelHandlingMode = ((AzureAIFoundryConnection.AzureAIFoundryModel) model).modelHandlingMode;
        // OpenAI models and the other models use different API versions on the Foundry endpoint.
        String azureAPIVersion = modelHandlingMode.isOpenAI() ? OPENAI_API_VERSION : AI_FOUNDRY_API_VERSION;
        // OpenAI models and the other models use different domains and path patterns on the Foundry endpoint.
        String foundryUrl = getAzureAIFoundryURL(connection.params.resourceName, modelHandlingMode);
        Map<String, String> commonHeaders = createAzureAIFoundryHeaders(creds, modelHandlingMode);
        Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        // Both flags come from connection properties and default to false when the property is
        // absent.
        boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        // Content length is always forced for non-OpenAI models
        boolean forceContentLength = connectionProperties.getBoolParam("dku.connection.llm.forceContentLength", false) ||
                !modelHandlingMode.isOpenAI();
        RawLLMTransport transport = new ExternalJSONRawLLMTransport(
                new ExternalJSONRawLLMTransport.TransportConfig(
                        foundryUrl,
                        commonHeaders,
                        connection.params.customHeaders,
                        networkSettings,
                        connection.getProxySettings(),
                        projectKey,
                        connection,
                        authCtx
                ),
                trustAllSSLCertificates, forceContentLength);
        // The operations below carry only paths, while foundryUrl and the shared headers live in
        // the transport. Embeddings reuse the mode-dependent API version; image generation always
        // uses IMAGE_API_VERSION together with the deployment id.
        raw = new RawLLMClientBuilder().withTransport(transport)
                .withCompletionOperation(createCompletionOperation(azureAPIVersion, modelHandlingMode))
                .withRerankingOperation(new AzureAIFoundryRerankingOperation(getRerankingHandlingMode()))
                .withImageGenerationOperation(
                        new OpenAIImageGenerationOperation(
                                getImageHandlingMode(),
                                false,
                                String.format("openai/deployments/%s/images/generations?api-version=%s", getAzureModelId(), IMAGE_API_VERSION)
                        )
                )
                .withEmbeddingOperation(new OpenAIEmbeddingOperation(
                        "models/embeddings?api-version=" + azureAPIVersion))
                .build();
    }

    /**
     * Chooses the completion operation from getAPI(). For CHAT_COMPLETIONS, OpenAI modes address
     * the deployment by id: deployment gpt gives deployments/gpt/chat/completions with the
     * api-version query. Other modes all use the shared models/chat/completions path.
     */
    private CompletionOperation createCompletionOperation(String azureAPIVersion, AzureAIFoundryModelHandlingMode modelHandlingMode) {
        var apiMode = getAPI();
        if (apiMode == OpenAIChatAPI.CHAT_COMPLETIONS) {
            boolean useMaxCompletionTokens = model.maxTokensAPIMode == AbstractAzureAIConnection.AzureOpenAIMaxTokensAPIMode.MODERN;
            var chatEndpoint = modelHandlingMode.isOpenAI() ?
                    "deployments/" + getAzureModelId() + "/chat/completions?api-version="  + azureAPIVersion:
                    "models/chat/completions?api-version=" + azureAPIVersion;
            return new OpenAIChatCompletionOperation(OpenAIMode.AZURE_AI_FOUNDRY, useMaxCompletionTokens, chatEndpoint, connection.params.enableWebSearch);
        } else if (apiMode == OpenAIChatAPI.RESPONSES) {
            return new OpenAIResponsesOperation("/responses?api-version=" + azureAPIVersion, connection.params.enableWebSearch, null);
        } else if (apiMode == OpenAIChatAPI.ANTHROPIC) {
            // Automatic caching is read from the Foundry model, so this branch also needs the
            // model to be an AzureAIFoundryModel.
            return new AnthropicMessagesOperation("anthropic/v1/messages", connection.params.enableWebSearch, ((AzureAIFoundryConnection.AzureAIFoundryModel) model).enableAutomaticCaching);
        }
        return null;
    }

    /**
     * Replaces the model's configured API. CLAUDE always uses ANTHROPIC, and OpenAI modes use
     * model.api when it is set. Every other case falls back to CHAT_COMPLETIONS, including DEFAULT
     * and MISTRAL and any model that is not an AzureAIFoundryModel.
     */
    @Override
    protected OpenAIChatAPI getAPI() {
        if (model instanceof AzureAIFoundryConnection.AzureAIFoundryModel aiFoundryModel) {
            if (aiFoundryModel.modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE) {
            	return OpenAIChatAPI.ANTHROPIC;
            } else if (aiFoundryModel.modelHandlingMode.isOpenAI() && model.api != null) {
            	return model.api;
            }
        }
        return OpenAIChatAPI.CHAT_COMPLETIONS;
    }

    private static boolean isURL(String nameOrURL) {
        return nameOrURL.startsWith("http://") || nameOrURL.startsWith("https://");
    }

    /**
     * A full URL is used unchanged; a bare name is placed into the template for the mode. Example:
     * resource myres goes into the cognitiveservices host with an /openai suffix for OpenAI modes,
     * and into the services.ai host otherwise.
     */
    private static String getAzureAIFoundryURL(String azureResourceNameOrURL, AzureAIFoundryModelHandlingMode modelHandlingMode) {
        final String openAIUrlTemplate = "https://%s.cognitiveservices.azure.com/openai";
        final String aiFoundryUrlTemplate = "https://%s.services.ai.azure.com";
        return isURL(azureResourceNameOrURL)
                ? azureResourceNameOrURL
                : String.format(modelHandlingMode.isOpenAI() ? openAIUrlTemplate : aiFoundryUrlTemplate, azureResourceNameOrURL);
    };

    /**
     * OAUTH2_APP sends the access token as a bearer Authorization header. KEY sends the key under
     * x-api-key for CLAUDE and under api-key for every other mode. Any other auth type throws
     * IllegalStateException, which aborts client construction.
     */
    private static Map<String, String> createAzureAIFoundryHeaders(ConnectionWithAzureAuthCredentials.SerializableAzureAuthCredentials creds, AzureAIFoundryModelHandlingMode modelHandlingMode) {
        Map<String, String> commonHeaders = new HashMap<>();
        switch (creds.authType) {
            case OAUTH2_APP -> {
                commonHeaders.put("Authorization", "Bearer " + creds.oauth2AccessToken);
            }
            case KEY -> {
                // Anthropic models use a different API key header on the Foundry endpoint
                if (modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE) {
                    commonHeaders.put("x-api-key", creds.key);
                } else {
                    commonHeaders.put("api-key", creds.key);
                }
            }
            default -> {
                throw new IllegalStateException("Unsupported auth type: " + creds.authType);
            }
        }
        // Anthropic models need the API version header in the request headers
        if (modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE) {
            commonHeaders.put("anthropic-version", "2023-06-01");
        }
        return commonHeaders;
    }

    /**
     * The provider id and the log prefix are the same fixed string.
     */
    @Override
    public String getProviderId() {
        return "AzureAIFoundry";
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
     * Declared after getLogger, which works because static initialization completes before any
     * instance method can run.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.azureaifoundry");
}
