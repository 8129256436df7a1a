/*
 * Runs chat completion, streamed chat and embedding requests for one Databricks model, and hands
 * the HTTP work to RawDatabricksLLMClient. The constructor resolves the model deployment
 * connection inside a read transaction and refuses callers who may not freely use it. It then
 * builds an LLMQueryRunner and a raw client that uses the deployment's host URL and auth token.
 * Each request runs through the query runner, and its elapsed time and token counts are added to
 * the inherited usageData. close releases the raw client.
 */
package com.daltetra.dip.llm.online.databricks;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DatabricksLLMConnection;
import com.daltetra.dip.connections.DatabricksModelDeploymentConnection;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DatabricksLLMClient extends AbstractLLMClient<DatabricksLLMConnection.DatabricksLLMModel> implements LLMClient {
    private final DatabricksLLMConnection connection;
    private final RawDatabricksLLMClient raw;
    private final AuthCtx authCtx;
    private final LLMQueryRunner queryRunner;
    private static final DKULogger logger = DKULogger.getLogger("dku.llm.databricks-llm");

    /**
     * The permission check on the deployment connection runs before its auth token is read. A
     * caller it denies gets UnauthorizedException, and no raw client is created.
     */
    public DatabricksLLMClient(AuthCtx authCtx, DatabricksLLMConnection connection, LLMModelHandle<DatabricksLLMConnection.DatabricksLLMModel> modelHandle) throws IOException, DKUSecurityException {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        this.authCtx = authCtx;

        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        DatabricksModelDeploymentConnection deplConnection;
        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            // The deployment connection must be freely usable by the caller
            deplConnection = ConnectionsDAO.get().getMandatoryConnectionAs(
                    authCtx, connection.params.modelDeploymentConnection, DatabricksModelDeploymentConnection.class
            );
            if (!deplConnection.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use the databricks model deployment connection " + deplConnection.name, "denied");
            }
        }

        // Reads an optional boolean connection property, false when absent, and passes it on as
        // the raw client's forceContentLength flag.
        boolean forceContentLength = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx)).getBoolParam("dku.connection.llm.forceContentLength", false);
        AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);

        // The retry predicate captures the same resolved network settings the runner receives. The
        // raw client's HTTP settings then come from the runner, not directly from networkSettings.
        this.queryRunner = new LLMQueryRunner("DatabricksLLM", modelHandle, networkSettings, exception -> OnlineLLMUtils.isRetryableException(exception, networkSettings));
        this.raw = new RawDatabricksLLMClient(
                deplConnection.params.getHostBaseURL(),
                deplConnection.getAuthToken(authCtx),
                queryRunner.getHttpClientNetworkSettings(),
                connection.getProxySettings(),
                forceContentLength
        );
    }

    @Override
    public void close() {
        raw.close();
    }

    @Override
    public boolean supportNativeBatch() {
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public String getProviderId() {
        return "DatabricksLLM";
    }

    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    @Override
    public boolean supportsStream() {
        // Only CHAT-type models report streaming support, and streamComplete enforces the same
        // condition by throwing.
        return model.modelType == DatabricksLLMConnection.DatabricksLLMModelType.CHAT;
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Three LLMChatMessageUtils passes run in sequence, each taking the previous result. The
        // model's image-input capability decides how tool output parts are added. Merging adjacent
        // same-role messages runs last, so messages made by the first two passes can also merge
        // with their neighbours.
        chatMessages = LLMChatMessageUtils.addToolOutputPartsAsMultiPartUserMessages(authCtx, chatMessages, model.getModelCapabilities().supportsImageInputs);
        chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
        return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        // Settings are converted once and shared by all queries.
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        List<SimpleCompletionResponse> ret = new ArrayList<>();
        // Queries run one after another. If any query throws, the loop stops and nothing is
        // returned, but the usage already added for earlier queries stays in usageData.
        for (SingleCompletionQuery query : queries) {
            // Each query has its own stopwatch started before the runner is called. The recorded
            // time therefore covers the whole runner call, including any extra attempts it makes.
            Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Databricks LLM single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                SimpleCompletionResponse sc = raw.chatComplete(model, chatMessages, ccs);
                // Reports the real token counts from the response to the runner before returning
                // it.
                reporter.updateActualTokens(sc);
                return sc;
            });
            // Time and all four token counters are added only after the runner returns
            // successfully.
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            usageData.incrementTotalPromptTokens(scr.promptTokens);
            usageData.incrementTotalCacheReadInputTokens(scr.cacheReadInputTokens);
            usageData.incrementTotalCacheWriteInputTokens(scr.cacheWriteInputTokens);
            usageData.incrementTotalCompletionTokens(scr.completionTokens);
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        // Only CHAT-type models may stream; any other type fails here, before any request is sent.
        if (model.modelType != DatabricksLLMConnection.DatabricksLLMModelType.CHAT) {
            throw new IllegalArgumentException("Streaming is only supported for Databricks chat models");
        }
        CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        logger.trace(() -> "Databricks LLM streamed complete query: " + JSON.log(query.getSafeForLoggingCopy()));
        Stopwatch stopwatch = Stopwatch.createStarted();
        queryRunner.run(reporter -> {
            // The proxy hook records usage when the footer arrives: it adds the elapsed time and
            // the footer's tokens to usageData and reports those tokens to the runner. The
            // argument is cast to StreamedCompletionResponseFooter.
            StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, given -> {
                StreamedCompletionResponseFooter footer = (StreamedCompletionResponseFooter) given;
                footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(footer);
            });
            // Formatting happens inside the lambda, so every run of the lambda formats the prompt
            // again.
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            try {
                raw.streamChatComplete(model, chatMessages, ccs, wrappedConsumer);
            } catch (LLMException e) {
                e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(e);
                throw e;
            }
            // The runner's return value is not used; all output reaches the caller through the
            // consumer.
            return null;
        });
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        // TRUNCATE only logs a warning. Texts are sent as given, with no truncation done here.
        if (TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for Databricks LLM, defaulting to Failure mode");
        }
        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        for (EmbeddingQuery query : queries) {
            Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Databricks LLM Embed: " + JSON.log(query.getSafeForLoggingCopy()));
            SimpleEmbeddingResponse ser = queryRunner.run(reporter -> {
                // The model's provider id names the serving endpoint that is called.
                SimpleEmbeddingResponse embeddingResponse = raw.embed(model.getProviderId(), query.text);
                reporter.updateActualTokens(embeddingResponse);
                return embeddingResponse;
            });
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            // Embeddings add only elapsed time and prompt tokens to usageData.
            usageData.incrementTotalPromptTokens(ser.promptTokens);
            ret.add(ser);
        }
        return ret;
    }
    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // Always throws, whatever the queries or settings.
        throw new IllegalArgumentException("Rerankings not supported on this LLM");
    }

}
