/*
 * Builds the client for one Azure-hosted endpoint model on an Azure connection. The constructor
 * checks the model parameters, picks the endpoint key or the connection default, and wires an HTTP
 * JSON transport (Bearer header, custom headers, network and proxy settings) into a raw client.
 * That raw client's completion operation follows the model's chat flag, and its embedding path is
 * fixed. The base class runs every request; this class supplies provider identity, the log prefix
 * and parallelism from the connection params, and refuses reranking and image generation.
 */
package com.daltetra.dip.llm.online.azure;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.OpenAIEmbeddingOperation;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.openai.api.completions.OpenAITextCompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;

/**
 * Implementation of an LLMClient querying an azure LLM endpoint model.
 */
public class AzureLLMClient extends AzureClientBase<AzureLLMConnection.AzureMLModel> {
    final private AzureLLMConnection connection;

    final private RawLLMClient rawLLMClient;

    /**
     * Invalid model parameters abort construction with an IllegalArgumentException, before any
     * transport is created.
     */
    public AzureLLMClient(AuthCtx authCtx, AzureLLMConnection connection, LLMModelHandle<AzureLLMConnection.AzureMLModel> modelHandle, @Nullable String projectKey) throws IOException, DKUSecurityException {
        super(authCtx, modelHandle.getEnrichedRef(), modelHandle.getModel(), connection.getResolvedHTTPNetworkSettings(authCtx));
        this.connection = connection;

        // Validate it
        Optional<String> invalidityReason = model.getInvalidityReason();
        if (invalidityReason.isPresent()) {
            throw new IllegalArgumentException("Model parameters are invalid: " + invalidityReason.get());
        }

        // A non-blank key on the model wins; otherwise the connection's default key is used, which
        // may itself be blank.
        String key;
        // Use the endpoint specific key if set, else the connection default key
        if (StringUtils.isNotBlank(model.key)) {
            logger.debugV("Using endpoint specific key for endpoint with id %s and targetURI %s", model.id, model.targetURI);
            key = model.key;
        } else {
            logger.debugV("Using default key for endpoint with id %s and targetURI %s", model.id, model.targetURI);
            key = connection.params.defaultKey;
        }

        Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        // The flag is read from the connection's properties and is false unless set.
        boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

        // queryRunner was built by the base constructor, so its HTTP network settings are
        // available here.
        RawLLMTransport transport = new ExternalJSONRawLLMTransport(
            new ExternalJSONRawLLMTransport.TransportConfig(
                model.targetURI,
                // The key is sent in a Bearer header
                createBearerHeaders(key),
                model.customHeaders,
                queryRunner.getHttpClientNetworkSettings(),
                connection.getProxySettings(),
                projectKey,
                connection,
                authCtx
            ),
            trustAllSSLCertificates,
            true
        );

        // getRaw() returns null until this assignment, so the raw client must be in place before
        // any request is made.
        this.rawLLMClient = new RawLLMClientBuilder()
                .withTransport(transport)
                .withCompletionOperation(createCompletionOperation())
                .withEmbeddingOperation(new OpenAIEmbeddingOperation("/v1/embeddings"))
                .build();

    }

    /**
     * isChatModel only reads the model, which the base constructor has already set, so it can be
     * called during construction.
     */
    private CompletionOperation createCompletionOperation() {
        if (isChatModel()) {
            return new OpenAIChatCompletionOperation(
                    OpenAIMode.AZURE_LLM,
                    false,
                    "/v1/chat/completions",
                    false
            );
        } else {
            return new OpenAITextCompletionOperation(OpenAIMode.AZURE_LLM, "/v1/completions");
        }
    }

    private static Map<String, String> createBearerHeaders(String apiKey) {
        Map<String, String> commonHeaders = new HashMap<>();
        // With a null or blank key the map stays empty, so requests go out without an
        // Authorization header.
        if (StringUtils.isNotBlank(apiKey)) {
            commonHeaders.put("Authorization", "Bearer " + apiKey);
        } else {
            logger.debugV("No key specified, not adding Authorization header");
        }
        return commonHeaders;
    }

    @Override
    public RawLLMClient getRaw() {
        return rawLLMClient;
    }

    @Override
    public boolean isChatModel() {
        return model.modelType.useChatAPI;
    }

    @Override
    public String getLogPrefix(){
        return "AzureLLM";
    }

    @Override
    public String getAzureModelId() {
        return model.getId();
    }

    @Override
    public OpenAIImageHandling getImageHandlingMode() {
        // An Error, not an exception, is thrown, so generateImages fails as soon as the base asks
        // for the pricing mode.
        throw new Error("Image generation not supported for Azure LLM models");
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // This override replaces the base's reranking loop, so no query is sent.
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public String getProviderId() {
        return "AzureLLM";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        // The base runner takes no part in this value; it comes straight from the connection
        // params.
        return connection.params.maxParallelism;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }
    /**
     * Static so that the static createBearerHeaders can log; it is set at class load, before any
     * constructor runs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.llm.azure-llm.client");

}
