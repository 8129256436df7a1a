/*
 * Sends chat completions and embeddings to Snowflake Cortex through a Cortex LLM connection that
 * points at a Snowflake connection. The constructor first checks that the caller may use that
 * Snowflake connection, then picks one route: the legacy REST client, a generic raw client that
 * speaks OpenAI chat-completions or Anthropic messages over HTTP, or the SQL client when REST
 * cannot be used. The constructor sets one of legacyRawClient and rawLLMClient to a client and the
 * other to null. Completion and streaming calls branch on model.apiMode to reach whichever client
 * was set, while embeddings always go to legacyRawClient. Every call runs inside queryRunner, and
 * each records time and tokens into usageData and the reporter.
 */
package com.daltetra.dip.llm.online.snowflakecortex;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.SnowflakeConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection.SnowflakeCortexAPIMode;
import com.daltetra.dip.connections.SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel;
import com.daltetra.dip.connections.SnowflakeRESTAPIClientFactory;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.exceptions.UnauthorizedException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.anthropic.AnthropicClient;
import com.daltetra.dip.llm.online.anthropic.api.AnthropicMessagesOperation;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.openai.OpenAIMode;
import com.daltetra.dip.llm.online.openai.api.chatcompletions.OpenAIChatCompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.CompletionOperation;
import com.daltetra.dip.llm.online.rawllmclient.ExternalJSONRawLLMTransport;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClient;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMClientBuilder;
import com.daltetra.dip.llm.online.rawllmclient.RawLLMTransport;
import com.daltetra.dip.llm.utils.OnlineLLMUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class SnowflakeCortexLLMClient extends AbstractLLMClient<SnowflakeCortexLLMModel> implements LLMClient {

    /**
     * Cortex LLM connection settings; its params name the underlying Snowflake connection and
     * supply the max parallelism.
     */
    private final SnowflakeCortexLLMConnection connection;
    // Used for legacy REST API and SQL API modes
    private final AbstractRawSnowflakeCortexLLMClient legacyRawClient;
    /**
     * Set only for non-legacy API modes on the REST route and null otherwise; supportsStream and
     * supportsCompletionCost test it for null.
     */
    private final RawLLMClient rawLLMClient;
    /**
     * On the REST route it carries HTTP network settings and a retry predicate; on the SQL route
     * it is built with neither.
     */
    private final LLMQueryRunner queryRunner;

    /**
     * Throws UnauthorizedException when the Snowflake connection is not freely usable by authCtx,
     * and IllegalArgumentException when the model and authentication type fit no route.
     */
    public SnowflakeCortexLLMClient(AuthCtx authCtx, String projectKey, SnowflakeCortexLLMConnection connection, LLMModelHandle<SnowflakeCortexLLMModel> modelHandle) throws IOException, DKUSecurityException {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        TransactionService ts = SpringUtils.getBean(TransactionService.class);
        SnowflakeConnection sfConnection;
        // The connection lookup and permission check run inside a read transaction that closes
        // before any network client is built.
        try (Transaction t = ts.retrieveOrBeginRead(IsolationLevel.YOLO)) {
            sfConnection = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, connection.params.snowflakeConnection, SnowflakeConnection.class);
            // Failing here aborts construction before any client exists, so there is nothing to
            // close.
            if (!sfConnection.isFreelyUsableBy(authCtx)) {
                throw new UnauthorizedException("You may not use the snowflake connection " + sfConnection.name, "denied");
            }
        }
        // canUseRestAPI throws for non-legacy modes that cannot use REST, so the SQL branch below
        // is only reached by LEGACY_REST_API models.
        if (canUseRestAPI(sfConnection)) {
            logger.infoV("Model %s and authentication type %s are compatible with Snowflake Cortex REST API. Will use REST API client.",
                    model.id, sfConnection.params.authType);
            AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
             // The retry predicate uses the same resolved network settings, so retry decisions
             // follow the connection's own configuration.
             this.queryRunner = new LLMQueryRunner("SnowflakeCortex", modelHandle, networkSettings, throwable -> OnlineLLMUtils.isRetryableException(throwable, networkSettings));
            if (model.apiMode == SnowflakeCortexAPIMode.LEGACY_REST_API) {
                logger.infoV("Model %s and authentication type %s are compatible with Snowflake Cortex REST API. Will use REST API client.", model.id, sfConnection.params.authType);
                // The legacy REST client reuses the query runner's HTTP settings rather than
                // resolving its own.
                this.legacyRawClient = new RawSnowflakeCortexLLMRESTClient(authCtx, sfConnection, queryRunner.getHttpClientNetworkSettings());
                this.rawLLMClient = null;
            } else {
                String url = StringUtils.stripEnd(sfConnection.params.host, "/") + "/api/v2/cortex/v1";
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "https://" + url;
                }
                // Read from the Snowflake connection's properties and false when the property is
                // absent; the value is handed to the transport.
                boolean trustAllSSLCertificates = ConnectionUtils.getParamsFromProperties(sfConnection.getDkuProperties(authCtx)).getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

                // The factory headers are copied into a HashMap so that the mode-specific header
                // below can be added.
                Map<String, String> commonHeaders = new HashMap<>(SnowflakeRESTAPIClientFactory.buildCommonHeaders(authCtx, sfConnection, "application/json, text/event-stream")); // since we use SSE streaming sometimes
                // Anthropic messages mode adds the version header to the common headers sent on
                // every request.
                if (model.apiMode == SnowflakeCortexAPIMode.ANTHROPIC_MESSAGES) {
                    commonHeaders.put("anthropic-version", "2023-06-01");
                }
                // The transport holds the base URL, headers, proxy and network settings, project
                // key, connection and auth context; the completion operation supplies the endpoint
                // path.
                RawLLMTransport transport = new ExternalJSONRawLLMTransport(
                    new ExternalJSONRawLLMTransport.TransportConfig(url,
                                                                    commonHeaders,
                                                                    new ArrayList<>(),
                                                                    queryRunner.getHttpClientNetworkSettings(),
                                                                    connection.getProxySettings(),
                                                                    projectKey,
                                                                    connection, authCtx),
                    trustAllSSLCertificates, true);
                this.legacyRawClient = null;
                // LEGACY_REST_API never reaches this line, so createCompletionOperation only sees
                // the two modes it handles.
                this.rawLLMClient = new RawLLMClientBuilder().withTransport(transport).withCompletionOperation(createCompletionOperation()).build();
            }
        } else {
            // Only LEGACY_REST_API models get here, so a model that is not SQL-compatible has no
            // route left; the message names password authentication when that is what blocked
            // REST.
            if (!model.sqlCompatible) {
                if (model.restCompatible && sfConnection.params.authType == SnowflakeConnection.AuthType.PASSWORD) {
                    // Exception message for Password auth, which is not supported by Snowflake Cortex REST API
                    throw new IllegalArgumentException(String.format(
                            "Model %s is not compatible with Snowflake Cortex SQL API and authentication method %s not supported by REST selected",
                            model.id, sfConnection.params.authType));
                } else {
                    // General exception
                    throw new IllegalArgumentException(String.format(
                            "Can not use Snowflake Cortex REST API for model %s and model is not compatible with Snowflake Cortex REST API",
                            model.id));
                }
            }
            logger.infoV("Using Snowflake Cortex SQL client.");
            // The SQL route gets a runner with no HTTP network settings or retry predicate.
            this.queryRunner = new LLMQueryRunner("SnowflakeCortex", modelHandle);
            this.legacyRawClient = new RawSnowflakeCortexLLMSQLClient(authCtx, projectKey, sfConnection);
            this.rawLLMClient = null;
        }
    }

    /**
     * Maps the API mode to the request/response operation used by the raw client; any mode other
     * than the two handled throws IllegalStateException.
     */
    private CompletionOperation createCompletionOperation() {
        final CompletionOperation operation;
        switch(model.apiMode) {
            case OPENAI_CHAT_COMPLETIONS:
                operation = new OpenAIChatCompletionOperation(OpenAIMode.SNOWFLAKE_CORTEX, true, "/chat/completions", false);
                break;
            case ANTHROPIC_MESSAGES:
                operation = new AnthropicMessagesOperation("/messages", false, model.enableAutomaticCaching);
                break;
            default:
                throw new IllegalStateException("Unsupported Snowflake Cortex API mode: " + model.apiMode);
        }
        return operation;
    }


    /**
     * REST is usable when the model is REST-compatible and authentication is not PASSWORD. For
     * example, a REST-compatible model with PASSWORD auth throws in OPENAI_CHAT_COMPLETIONS mode
     * but returns false in LEGACY_REST_API mode and falls back to SQL.
     */
    private boolean canUseRestAPI(SnowflakeConnection sfConnection) {
        boolean canUseRestAPI = model.restCompatible
                && (sfConnection.params.authType != SnowflakeConnection.AuthType.PASSWORD);
        boolean usesRawLLMClient = model.apiMode != SnowflakeCortexAPIMode.LEGACY_REST_API;
        if (usesRawLLMClient && !canUseRestAPI) {
            throw new IllegalArgumentException(String.format(
                    "Model %s uses Snowflake Cortex %s API mode, which requires a REST-compatible model and OAuth2 or key pair authentication",
                    model.id, model.apiMode));
        }
        return canUseRestAPI;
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
        return "SnowflakeCortex";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        // Runs on the caller's list before formatting and keeps no result, so it acts on that list
        // in place.
        LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
        // Anthropic mode uses the Anthropic formatting; every other mode merges adjacent messages
        // that share a role.
        if (model.apiMode == SnowflakeCortexAPIMode.ANTHROPIC_MESSAGES) {
            return AnthropicClient.formatChatMessages(chatMessages);
        } else {
            return LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
        }
    }

    /**
     * Queries run one after another, each in its own queryRunner call, and responses are appended
     * in query order; getBatchSize gives 1 for completions.
     */
    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);

        List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery query: queries) {
            // Started before prompt formatting and the runner, so the recorded time covers
            // everything spent on this query.
            Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Snowflake Cortex LLM single complete query: " + JSON.log(query.getSafeForLoggingCopy()));
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            queryRunner.run(reporter -> {
                SimpleCompletionResponse scr;
                if (model.apiMode == SnowflakeCortexAPIMode.LEGACY_REST_API) {
                    // In legacy mode legacyRawClient may be either the REST client or the SQL
                    // client.
                    scr = this.legacyRawClient.chatComplete(model, chatMessages, ccs);
                } else {
                    // new format for core RawLLMClient
                    scr = this.rawLLMClient.complete(model, model.getProviderId(), chatMessages, query, ccs);
                }
                // Cost is set only for REST-based clients; SQL responses keep whatever
                // estimatedCost the client gave them.
                if (supportsCompletionCost()) {
                    scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens, scr.cacheReadInputTokens, scr.cacheWriteInputTokens);
                }
                scr.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                // Added inside the lambda, so a response enters the result list only when the
                // client returned it.
                ret.add(scr);
                reporter.updateActualTokens(scr);
                return scr;
            });
        }
        return ret;
    }

    /**
     * All query texts go to legacyRawClient in one call with the model's provider id and embedding
     * size, timed by one stopwatch for the whole batch.
     */
    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        // TRUNCATE only produces a warning; the texts are sent unchanged.
        if (TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for Snowflake, defaulting to Failure mode");
        }
        Stopwatch stopwatch = Stopwatch.createStarted();
        return queryRunner.run(reporter -> {
            List<SimpleEmbeddingResponse> ret = this.legacyRawClient.embed(model.getProviderId(), model.embeddingSize, queries.stream().map(q -> q.text).collect(Collectors.toList()));
            // Added, not assigned, so it accumulates elapsed time across batches.
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            ret.forEach(ser -> {
                // Each response's prompt tokens are added to usage data and reported individually.
                usageData.incrementTotalPromptTokens(ser.promptTokens);
                reporter.updateActualTokens(ser);
            });
            return ret;
        });
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // Reranking always fails for this client.
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        logger.trace(() -> "Snowflake Cortex stream complete: " + JSON.log(query.getSafeForLoggingCopy()));
        queryRunner.run(reporter -> {
            // Started inside the lambda, unlike completeBatch, so the timing begins when the
            // runner invokes the call.
            Stopwatch stopwatch = Stopwatch.createStarted();
            // The proxy forwards to the caller's consumer and, when it hands over the footer,
            // records usage and actual tokens from it.
            StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, footer -> {
                footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(footer);
            });
            List<ChatMessage> chatMessages = getFormattedPrompt(query.messages);
            try {
                if (model.apiMode == SnowflakeCortexAPIMode.LEGACY_REST_API) {
                    this.legacyRawClient.streamChatComplete(wrappedConsumer, model, chatMessages, ccs);
                } else {
                    // new format for core RawLLMClient
                    this.rawLLMClient.stream(wrappedConsumer, model, chatMessages, query, ccs);
                }
                return null;
            } catch (LLMException e) {
                // On failure the tokens carried by the exception are priced and recorded, whatever
                // the client type, then the exception is rethrown so the runner and caller still
                // see the error.
                e.estimatedCost = model.getEstimatedCompletionCost(e.promptTokens, e.completionTokens, e.cacheReadInputTokens, e.cacheWriteInputTokens);
                e.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(e);
                throw e;
            }
        });
    }

    /**
     * True for the legacy REST client or the raw client, false for the SQL client.
     */
    private boolean supportsCompletionCost() {
        return this.legacyRawClient instanceof RawSnowflakeCortexLLMRESTClient || this.rawLLMClient != null;
    }

    @Override
    public boolean supportsStream() {
        // Same condition as supportsCompletionCost: the SQL client is the only one without
        // streaming.
        return this.legacyRawClient instanceof RawSnowflakeCortexLLMRESTClient || this.rawLLMClient != null;
    }

    @Override
    public int getBatchSize(AbstractLLMConnection.QueryType queryType, LLMStructuredRef llmRef) {
        switch (queryType) {
            case textEmbedding:
                // Embeddings use the model's user-defined batch size when present, else 10; every
                // other query type gets 1.
                if (model.getBatchSize().isPresent()) {
                    logger.info("Using user defined batch size");
                    return model.getBatchSize().getAsInt();
                } else {
                    return 10;
                }
            default:
                return 1;
        }
    }

    @Override
    public void close() throws Exception {
        // Both are checked because the constructor sets only one of them.
        if (legacyRawClient != null) {
            legacyRawClient.close();
        }
        if (rawLLMClient != null) {
            rawLLMClient.close();
        }
    }

}
