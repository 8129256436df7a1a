/*
 * Adapts the generic LLM client contract to Amazon Bedrock. The constructor checks the connection,
 * then builds three transports: the native Bedrock runtime client, and OpenAI-style and
 * Anthropic-style clients that each sit on a BedrockMantleJSONAPIClient. For every completion, the
 * model's apiMode picks the transport and the payload shape. When the Invoke path is used, the
 * handling mode decides how messages are formatted. Every remote call is wrapped in the shared
 * LLMQueryRunner, which is given a retry predicate built from the network settings. After each
 * response, estimated cost and elapsed time are added to usageData, and custom headers are
 * resolved again with that call's context.
 */
package com.daltetra.dip.llm.online.bedrock;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.AbstractLLMConnection.HTTPBasedLLMNetworkSettings;
import com.daltetra.dip.connections.BedrockConnection;
import com.daltetra.dip.connections.BedrockConnection.BedrockModel;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.ISavedModelDeployer;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMClient.ChatMessage;
import com.daltetra.dip.llm.online.LLMClient.CompletionSettings;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingQuery;
import com.daltetra.dip.llm.online.LLMClient.EmbeddingSettings;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationQuery;
import com.daltetra.dip.llm.online.LLMClient.ImageGenerationResponse;
import com.daltetra.dip.llm.online.LLMClient.RerankingQuery;
import com.daltetra.dip.llm.online.LLMClient.RerankingSettings;
import com.daltetra.dip.llm.online.LLMClient.SimpleCompletionResponse;
import com.daltetra.dip.llm.online.LLMClient.SimpleEmbeddingResponse;
import com.daltetra.dip.llm.online.LLMClient.SingleCompletionQuery;
import com.daltetra.dip.llm.online.LLMClient.SingleRerankingResponse;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumer;
import com.daltetra.dip.llm.online.LLMClient.StreamedCompletionResponseConsumerProxy;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.RemoteFineTuningClient;
import com.daltetra.dip.llm.online.anthropic.AnthropicClient;
import com.daltetra.dip.llm.online.bedrock.RawBedrockClient.BedrockProvisionedThroughput;
import com.daltetra.dip.llm.online.cohere.CohereClient;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.online.mistralai.MistralAIClient;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;
import com.google.common.base.Stopwatch;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;

public class BedrockClient extends AbstractLLMClient<BedrockModel> {
    private final BedrockConnection connection;
    /**
     * Created in the constructor together with the two Mantle-based clients below, and closed
     * together with them in close().
     */
    private final RawBedrockClient raw;
    private final RawBedrockOpenAIClient rawBedrockOpenAIClient;
    private final RawBedrockAnthropicClient rawBedrockAnthropicClient;
    private final GenericLLMHandling handling;
    private final AuthCtx authCtx;
    /**
     * All requests go through this runner, so token reporting and the retry predicate apply
     * uniformly to completion, embedding, reranking and image generation.
     */
    private final LLMQueryRunner queryRunner;
    /**
     * Resolved anew for every request so that the request's JSON context can feed variable
     * expansion; the constructor resolves it once with no context for the raw client.
     */
    private final BedrockCustomHeaders customHeaders;


    private static DKULogger logger = DKULogger.getLogger("dku.llm.bedrock");

    /**
     * The runner is created before the region and S3 checks, but no AWS client is built unless
     * both params are non-blank; otherwise an IllegalArgumentException is thrown. The raw client
     * receives headers resolved with a null context.
     */
    public BedrockClient(AuthCtx authCtx, BedrockConnection connection, @Nullable String projectKey, LLMModelHandle<BedrockModel> modelHandle) throws IOException, DKUSecurityException {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        this.authCtx = authCtx;
        HTTPBasedLLMNetworkSettings resolvedNetworkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        // The lambda captures the resolved network settings, so retry decisions follow the same
        // settings the HTTP clients are built from.
        this.queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, resolvedNetworkSettings, t -> {
            return AWSClientUtils.isRetryableException(t, resolvedNetworkSettings);
        });
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException("Region is required in connection settings");
        }
        if (StringUtils.isBlank(connection.params.s3Connection)) {
            throw new IllegalArgumentException("S3 connection is required in connection settings");
        }

        final Params connectionProperties = ConnectionUtils.getParamsFromProperties(connection.getDkuProperties(authCtx));
        // Defaults to false when the property is absent; it is passed only to the two Mantle
        // clients, not to RawBedrockClient.
        final boolean trustAllSSLCertificates = connectionProperties.getBoolParam("dku.connection.llm.trustAllSSLCertificates", false);

        this.handling = model.handlingMode;
        this.customHeaders = new BedrockCustomHeaders(connection.params.customHeaders, projectKey, authCtx, connection);

        final AwsCredentialsProvider credentialsProvider = connection.getCredentialsProvider(authCtx);
        // Taken back from the runner rather than reusing resolvedNetworkSettings, so the AWS
        // clients use whatever the runner exposes for HTTP.
        final HTTPBasedLLMNetworkSettings networkSettings = queryRunner.getHttpClientNetworkSettings();
        final ProxySettings proxySettings = connection.getProxySettings();

        this.raw = new RawBedrockClient(connection.params.region, credentialsProvider, networkSettings, proxySettings, connection.params.fineTuningSettings, authCtx, connection.params.customControlPlaneURL, connection.params.customRuntimeURL, customHeaders.resolve(null));
        // Each Mantle-based client gets its own BedrockMantleJSONAPIClient instance, built from
        // identical arguments, so neither shares connection state with the other.
        this.rawBedrockOpenAIClient = new RawBedrockOpenAIClient(
            newBedrockMantleClient(connection, credentialsProvider, networkSettings, proxySettings, trustAllSSLCertificates, connection.params.customMantleURL),
            queryRunner.getHttpClientNetworkSettings(),
            model.mantleEndpoint
        );
        this.rawBedrockAnthropicClient = new RawBedrockAnthropicClient(
            newBedrockMantleClient(connection, credentialsProvider, networkSettings, proxySettings, trustAllSSLCertificates, connection.params.customMantleURL),
            queryRunner.getHttpClientNetworkSettings(),
            model.mantleEndpoint
        );
        // Only logs the combined id; the prefixing itself happens in getInferenceModelId, which
        // completions, embeddings and images use as the model id.
        if (model.inferenceProfile != null) logger.info("Adding cross-region inference profile as prefix. Full model id: " + model.getInferenceModelId());
    }

    private static BedrockMantleJSONAPIClient newBedrockMantleClient(
        BedrockConnection connection,
        AwsCredentialsProvider credentialsProvider,
        HTTPBasedLLMNetworkSettings networkSettings,
        ProxySettings proxySettings,
        boolean trustAllSSLCertificates,
        String customMantleUrl
    ) {
        return new BedrockMantleJSONAPIClient(connection.params.region, credentialsProvider, networkSettings, proxySettings, trustAllSSLCertificates, customMantleUrl);
    }

    /**
     * Rejects two combinations. The MESSAGES mode works only with ANTHROPIC_CLAUDE_CHAT handling;
     * for example, MESSAGES with MISTRAL_AI_CHAT fails at the first check. RESPONSES and MESSAGES
     * cannot have a non-blank inferenceProfile. Both completion paths call this after resolving
     * the model id, so a missing fine-tuned deployment is reported first.
     */
    static void validateApiModeSettings(BedrockModel model) {
        if (model.apiMode == BedrockConnection.ApiMode.MESSAGES &&
            model.handlingMode != GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT) {
            throw new IllegalArgumentException(
                "Bedrock Anthropic Messages API is only supported for Anthropic Claude chat models."
            );
        }

        if ((model.apiMode == BedrockConnection.ApiMode.RESPONSES || model.apiMode == BedrockConnection.ApiMode.MESSAGES) &&
            StringUtils.isNotBlank(model.inferenceProfile)) {
            throw new IllegalArgumentException(
                "Bedrock inference profiles are not supported through Bedrock Mantle. " +
                "Remove the inference profile for this connection or select Converse/Invoke for this model."
            );
        }
    }

    /**
     * Closes the native client first and then both Mantle-based clients; an exception from one
     * close would skip the later ones.
     */
    @Override
    public void close() {
        raw.close();
        rawBedrockOpenAIClient.close();
        rawBedrockAnthropicClient.close();
    }

    public RawBedrockClient getRaw() {
        return raw;
    }

    public String getProviderModelId() {
        return model.getProviderId();
    }

    /**
     * Without native batch support, completeBatch handles its queries one after another in this
     * class.
     */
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
        return "Bedrock";
    }

    @Override
    public AbstractLLMConnection getConnection() {
        return connection;
    }

    @Override
    public int getMaxParallelism() {
        return connection.params.maxParallelism;
    }

    /**
     * Shapes messages for the chosen API. Converse rewrites tool messages as user messages. It
     * keeps system messages only when the model supports a system prompt, and otherwise turns them
     * into user messages. The final collapse runs after every role rewrite, so it also sees
     * messages whose role was just changed. Chat handling delegates to provider-specific
     * formatters. Any other case flattens everything into one synthetic message.
     */
    @Override
    public List<ChatMessage> getFormattedPrompt(List<ChatMessage> chatMessages) {
        if (model.apiMode == BedrockConnection.ApiMode.CONVERSE) {
            chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "tool", "user");
            if (model.supportsSystemPrompt) {
                chatMessages = LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
                chatMessages = LLMChatMessageUtils.convertExtraSystemMessageToUser(chatMessages);
            } else {
                // Models without system prompt support receive former system text as user turns
                // instead of losing it.
                chatMessages = LLMChatMessageUtils.convertMessageRole(chatMessages, "system", "user");
            }
            chatMessages = LLMChatMessageUtils.collapseAdjacentSameRoleMessages(chatMessages);
            return chatMessages;
        } else if (handling.isChatModel) {
            if (handling == GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT) {
                return AnthropicClient.formatChatMessages(chatMessages);
            } else if (handling == GenericLLMHandling.MISTRAL_AI_CHAT) {
                return MistralAIClient.formatChatMessages(chatMessages);
            } else if (handling == GenericLLMHandling.COHERE_COMMAND_CHAT) {
                return CohereClient.formatChatMessages(chatMessages);
            } else {
                // Chat handling modes without a dedicated formatter pass the messages through
                // unchanged.
                return chatMessages;
            }
        } else {
            // Non-chat models get a single-element list whose role names the body field. For
            // AMAZON_TITAN the role is "inputText"; for every other handling mode it is "prompt".
            List<ChatMessage> formattedPromptMessages = new ArrayList<>();
            ChatMessage formattedPrompt = new ChatMessage();
            formattedPrompt.setTextOnly(getFormattedPromptContent(chatMessages, handling));
            if (handling == GenericLLMHandling.AMAZON_TITAN) {
                formattedPrompt.role = "inputText";
            } else {
                formattedPrompt.role = "prompt";
            }
            formattedPromptMessages.add(formattedPrompt);
            return formattedPromptMessages;
        }
    }

    /**
     * Builds the one prompt string for text-completion models. Claude, Llama 2, Llama 3 and
     * Mistral use their own templates. Any other mode joins the message texts with a blank line;
     * for example, texts "Hi" and "Bye" give "Hi\n\nBye".
     */
    private static String getFormattedPromptContent(List<ChatMessage> chatMessages, GenericLLMHandling handling) {
        if (handling == GenericLLMHandling.ANTHROPIC_CLAUDE) {
            return AnthropicClient.getFormattedPromptContent(chatMessages);
        } else if (handling == GenericLLMHandling.META_LLAMA_2_BEDROCK) {
            return GenericLLMHandling.getFormattedPromptContent(chatMessages, GenericLLMHandling.META_LLAMA_2_BEDROCK);
        } else if (handling == GenericLLMHandling.META_LLAMA_3_BEDROCK) {
            return GenericLLMHandling.getFormattedPromptContent(chatMessages, GenericLLMHandling.META_LLAMA_3_BEDROCK);
        } else if (handling == GenericLLMHandling.MISTRAL_AI) {
            return GenericLLMHandling.getFormattedPromptContent(chatMessages, GenericLLMHandling.MISTRAL_AI);
        } else {
            return chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n\n"));
        }
    }

    /**
     * The order matters. RESPONSES is checked first, so it always sends the unformatted messages,
     * whatever the handling mode. CONVERSE and chat models send the formatted list. Everything
     * else sends a single prompt string.
     */
    private BedrockCompletePayload computePayload(SingleCompletionQuery query) {
        if (model.apiMode == BedrockConnection.ApiMode.RESPONSES) {
            return new BedrockCompletePayload(query.messages, customHeaders.resolve(query.context));
        } else if (model.apiMode == BedrockConnection.ApiMode.CONVERSE || handling.isChatModel) {
            return new BedrockCompletePayload(getFormattedPrompt(query.messages), customHeaders.resolve(query.context));
        } else {
            return new BedrockCompletePayload(getFormattedPromptContent(query.messages, handling), customHeaders.resolve(query.context));
        }
    }

    /**
     * Runs the queries in sequence and fills the returned list in the same order. An exception on
     * any query propagates and discards the responses already collected.
     */
    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        final List<SimpleCompletionResponse> ret = new ArrayList<>();
        for (SingleCompletionQuery query : queries) {
            final Stopwatch stopwatch = Stopwatch.createStarted();
            final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
            String modelId;
            // A fine-tuned model with a deployment is addressed through its provisioned throughput
            // ARN, which is looked up again for each query. If the lookup finds nothing, an
            // IllegalArgumentException ends the whole batch.
            if (model.isDKUFineTuned && model.deploymentId != null) {
                Optional<BedrockProvisionedThroughput> provisionedThroughput = raw.getProvisionedThroughput_NT(model.deploymentId);
                if (provisionedThroughput.isPresent()) {
                    modelId = provisionedThroughput.get().provisionedModelArn;
                } else {
                    throw new IllegalArgumentException("Deployment " + model.deploymentId +" not found on AWS Bedrock");
                }
            } else {
                modelId = model.getInferenceModelId();
            }
            final RawBedrockClient.Settings bedrockSettings = buildBedrockSettings(modelId);
            validateApiModeSettings(model);

            // Built outside the runner's lambda, so every attempt the runner makes sends the same
            // payload.
            BedrockCompletePayload payload = computePayload(query);

            SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                SimpleCompletionResponse response;
                // The apiMode checks come first. Only when none of CONVERSE, RESPONSES or MESSAGES
                // matches does the handling mode choose between chat and plain-text Invoke.
                if (model.apiMode == BedrockConnection.ApiMode.CONVERSE) {
                    response = raw.chatCompleteConverseAPI(payload, bedrockSettings, ccs);
                } else if (model.apiMode == BedrockConnection.ApiMode.RESPONSES) {
                    response = rawBedrockOpenAIClient.complete(payload, model, bedrockSettings, ccs);
                } else if (model.apiMode == BedrockConnection.ApiMode.MESSAGES) {
                    response = rawBedrockAnthropicClient.complete(payload, model, bedrockSettings, ccs);
                } else if (handling.isChatModel) {
                    response = raw.chatCompleteInvokeAPI(payload, bedrockSettings, ccs);
                } else {
                    response = raw.completeInvokeAPI(payload, bedrockSettings, ccs);
                }
                reporter.updateActualTokens(response);
                return response;
            });
            // Cost is derived from the four token counts of the response, including cache reads
            // and writes.
            scr.estimatedCost = model.getEstimatedCompletionCost(scr.promptTokens, scr.completionTokens, scr.cacheReadInputTokens, scr.cacheWriteInputTokens);
            // Elapsed time runs from before the deployment lookup, so it covers the lookup,
            // payload building and every runner attempt.
            scr.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public void streamComplete(SingleCompletionQuery query, CompletionSettings settings, StreamedCompletionResponseConsumer consumer) throws Exception {
        BedrockCompletePayload payload = computePayload(query);
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        String modelId;
        if (model.isDKUFineTuned && model.deploymentId != null) {
            Optional<BedrockProvisionedThroughput> provisionedThroughput = raw.getProvisionedThroughput_NT(model.deploymentId);
            if (provisionedThroughput.isPresent()) {
                modelId = provisionedThroughput.get().provisionedModelArn;
            } else {
                throw new IllegalArgumentException("Deployment " + model.deploymentId +" not found on AWS Bedrock");
            }
        } else {
            modelId = model.getInferenceModelId();
        }
        final RawBedrockClient.Settings bedrockSettings = buildBedrockSettings(modelId);
        validateApiModeSettings(model);

        queryRunner.run(reporter -> {
            StreamedCompletionResponseConsumerProxy wrappedConsumer = new StreamedCompletionResponseConsumerProxy(consumer, (footer) -> {
                footer.includeInUsageData(usageData, stopwatch.elapsed(TimeUnit.MILLISECONDS));
                reporter.updateActualTokens(footer);
            });
            if (model.apiMode == BedrockConnection.ApiMode.CONVERSE) {
                raw.streamCompleteConverseAPI(wrappedConsumer, model, payload, bedrockSettings, ccs);
            } else if (model.apiMode == BedrockConnection.ApiMode.RESPONSES) {
                rawBedrockOpenAIClient.streamComplete(wrappedConsumer, model, payload, bedrockSettings, ccs);
            } else if (model.apiMode == BedrockConnection.ApiMode.MESSAGES) {
                rawBedrockAnthropicClient.streamComplete(wrappedConsumer, model, payload, bedrockSettings, ccs);
            } else {
                raw.streamCompleteInvokeAPI(wrappedConsumer, model, payload, bedrockSettings, ccs);
            }
            return null;
        });
    }

    /**
     * A TRUNCATE overflow mode only produces a warning, and the queries are still sent. Settings
     * are built once and shared by all queries, and each query costs its prompt tokens plus one
     * image when it carries an image.
     */
    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        if (LLMClient.TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for Bedrock, defaulting to Failure mode");
        }

        final RawBedrockClient.Settings bedrockSettings = buildBedrockSettings(model.getInferenceModelId());

        final List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        for (EmbeddingQuery query : queries) {
            final Stopwatch stopwatch = Stopwatch.createStarted();
            // Logs the copy returned by getSafeForLoggingCopy rather than the query itself.
            logger.info("Bedrock Embed: " + JSON.log(query.getSafeForLoggingCopy()));
            SimpleEmbeddingResponse scr = queryRunner.run(reporter -> {
                SimpleEmbeddingResponse response = raw.embed(query, bedrockSettings, customHeaders.resolve(settings.context));
                reporter.updateActualTokens(response);
                return response;
            });
            scr.estimatedCost = model.getEstimatedEmbeddingCost(scr.promptTokens, query.hasImage() ? 1 : 0);
            // Time is added separately here because, unlike completions, includeInUsageData for
            // embeddings takes no duration.
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            scr.includeInUsageData(usageData);
            ret.add(scr);
        }

        return ret;
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        // bedrock Settings are empty for reranking
        final RawBedrockClient.Settings bedrockSettings = new RawBedrockClient.Settings(model.getInferenceModelId(), handling, false, false, null, null, false);

        final List<SingleRerankingResponse> ret = new ArrayList<>();
        for (RerankingQuery query : queries) {
            final Stopwatch stopwatch = Stopwatch.createStarted();
            logger.info("Bedrock Rerank: " + JSON.log(query));
            SingleRerankingResponse srr = queryRunner.run(reporter -> raw.rerank(query, bedrockSettings, customHeaders.resolve(settings.context)));
            // The reranking cost is computed from the query alone, not from token counts in the
            // response.
            srr.estimatedCost = model.getEstimatedRerankingCost(query);
            usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
            srr.includeInUsageData(usageData);
            ret.add(srr);
        }

        return ret;
    }

    /**
     * Generates images for one query. Because no includeInUsageData call is made here, the
     * estimated cost is added to usageData directly.
     */
    @Override
    public ImageGenerationResponse generateImages(ImageGenerationQuery query) throws Exception {
        final Stopwatch stopwatch = Stopwatch.createStarted();
        final RawBedrockClient.Settings bedrockSettings = buildBedrockSettings(model.getInferenceModelId());
        ImageGenerationResponse ret = queryRunner.run(reporter -> raw.generateImage(query, bedrockSettings, customHeaders.resolve(query.context)));
        ret.estimatedCost = model.getEstimatedImageGenerationCost(query);
        usageData.incrementTotalComputationTimeMS(stopwatch.elapsed(TimeUnit.MILLISECONDS));
        usageData.incrementEstimatedCostUSD(ret.estimatedCost);
        return ret;
    }

    /**
     * Combines the model's automatic-caching flag with the connection's guardrail identifier and
     * version. Whether guardrail tracing is on depends on both the user's AuthCtx and the model.
     */
    private RawBedrockClient.Settings buildBedrockSettings(String modelId) {
        return new RawBedrockClient.Settings(modelId, handling, model.enableAutomaticCaching, connection.params.useBedrockGuardrail,
            connection.params.guardrailIdentifier, connection.params.guardrailVersion, connection.isGuardrailTraceEnabled(authCtx, model));
    }

    @Override
    public boolean supportsStream() {
        return true;
    }

    @Override
    public RemoteFineTuningClient newFineTuningClient() {
        return new BedrockFineTuningClient(this);
    }

    @Override
    public ISavedModelDeployer newSavedModelDeployer(AuthCtx authCtx) {
        return new BedrockSavedModelDeployer(getRaw());
    }

    /**
     * Obtained from the connection under the AuthCtx this client was built with.
     */
    public S3Client getS3Client() throws Exception {
        return connection.getS3Client(authCtx);
    }

    public BedrockModel getModel() {
        return model;
    }
}
