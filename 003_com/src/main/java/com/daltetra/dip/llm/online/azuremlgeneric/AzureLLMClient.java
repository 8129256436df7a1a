/*
 * Builds an Azure-hosted LLM client from a connection and a model handle. The constructor rejects
 * invalid model parameters, picks the API key, and reads an SSL-trust flag from the connection's
 * properties. It then creates the raw OpenAI-style client through which requests are made. The
 * remaining overrides answer from the model (chat API, id) or from the connection (parallelism,
 * connection itself).
 */
package com.daltetra.dip.llm.online.azuremlgeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AzureLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.openai.AzureClientBase;
import com.daltetra.dip.llm.online.openai.RawOpenAIClient;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;

public class AzureLLMClient extends AzureClientBase<AzureLLMConnection.AzureMLModel> {

    public AzureLLMClient(AuthCtx authCtx, AzureLLMConnection connection, LLMModelHandle<AzureLLMConnection.AzureMLModel> modelHandle) throws IOException, DKUSecurityException {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel(), connection.params.networkSettings);
        this.connection = connection;
        // Validation runs before any key or client setup, so an invalid model fails with the
        // reason appended and no raw client is created.
        Optional<String> invalidityReason = model.getInvalidityReason();
        if (invalidityReason.isPresent()) {
            throw new IllegalArgumentException("Model parameters are invalid: " + invalidityReason.get());
        }

        String key;
        // A null, empty or whitespace-only model key falls back to the connection's default key; a
        // model key of "  " therefore uses defaultKey.
        if (StringUtils.isNotBlank(model.key)) {
            logger.debugV("Using endpoint specific key for endpoint with id %s and targetURI %s", model.id, model.targetURI);
            key = model.key;
        } else {
            logger.debugV("Using default key for endpoint with id %s and targetURI %s", model.id, model.targetURI);
            key = connection.params.defaultKey;
        }
        // If the property is absent, the default of false keeps certificate checking on.
        boolean trustAllSSLCertificates = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties()).getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);
        this.raw = RawOpenAIClient.forAzureLLMWithAPIKey(model.targetURI, key, queryRunner.getHttpClientNetworkSettings(), connection.getProxySettings(), trustAllSSLCertificates);
    }

    @Override
    public RawOpenAIClient getRaw() {
        return raw;
    }

    @Override
    public boolean isChatModel() {
        return model.modelType.useChatAPI;
    }

    @Override
    public String getLogPrefix() {
        return "AzureLLM";
    }

    @Override
    public String getAzureModelId() {
        return model.getId();
    }

    @Override
    public boolean requiresCostLimiting() {
        // Always true, so cost limiting applies to every model served by this client.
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
        // Taken from the connection params, so every model on the same connection reports the same
        // value.
        return connection.params.maxParallelism;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    private final AzureLLMConnection connection;
    private final RawOpenAIClient raw;

    private static DKULogger logger = DKULogger.getLogger("dku.llm.azure-llm.client");
}
