/*
 * Connects the generic LLM client interface to a SageMaker endpoint. The constructor checks the
 * region and SageMaker connection settings. It then builds a query runner that uses AWS retry
 * rules, and a raw client that holds the credentials and proxy settings. Completion and embedding
 * batches run one query at a time through the runner. Each call formats the prompt, calls the raw
 * client and reports the actual token counts. Before use, the completion settings are capped by
 * the model's max-token limit, and close releases the raw client.
 */
package com.daltetra.dip.llm.online.sagemakergeneric;

import com.daltetra.dip.connections.AbstractLLMConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection.CustomSageMakerModel;
import com.daltetra.dip.connections.SageMakerGenericLLMConnection.SageMakerModel;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.AbstractLLMClient;
import com.daltetra.dip.llm.online.LLMChatMessageUtils;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.LLMQueryRunner;
import com.daltetra.dip.llm.online.marshall.CoreCompletionSettings;
import com.daltetra.dip.llm.utils.AWSClientUtils;
import com.daltetra.dip.resourceusage.ComputeResourceUsage;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class SageMakerLLMClient extends AbstractLLMClient<SageMakerModel> implements LLMClient {
    private final SageMakerGenericLLMConnection connection;
    private final RawSageMakerClient raw;
    private final LLMQueryRunner queryRunner;

    public SageMakerLLMClient(AuthCtx authCtx, SageMakerGenericLLMConnection connection, LLMModelHandle<SageMakerModel> modelHandle)
            throws IOException, DKUSecurityException {
        super(modelHandle.getEnrichedRef(), modelHandle.getModel());
        this.connection = connection;
        // These checks run before any network settings are resolved. A blank region or SageMaker
        // connection therefore fails with IllegalArgumentException before any client exists.
        if (StringUtils.isBlank(connection.params.region)) {
            throw new IllegalArgumentException("Region is required in connection settings");
        }
        if (StringUtils.isBlank(connection.params.sageMakerConnection)) {
            throw new IllegalArgumentException("SageMaker connection is required in connection settings");
        }
        final AbstractLLMConnection.HTTPBasedLLMNetworkSettings networkSettings = connection.getResolvedHTTPNetworkSettings(authCtx);
        // The retry predicate is given the same resolved network settings that the runner itself
        // uses.
        queryRunner = new LLMQueryRunner(getProviderId(), modelHandle, networkSettings, t -> AWSClientUtils.isRetryableException(t, networkSettings));
        // The raw client takes its HTTP settings from the query runner, so both use one set of
        // network settings.
        raw = new RawSageMakerClient(connection.params, queryRunner.getHttpClientNetworkSettings(), new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, connection), connection.getProxySettings());
    }

    @Override
    public void close() {
        raw.close();
    }

    @Override
    public boolean supportNativeBatch() {
        // There is no native batch, so the batch methods below loop and send one request per
        // query.
        return false;
    }

    @Override
    public boolean requiresCostLimiting() {
        return true;
    }

    @Override
    public String getProviderId() {
        return "SageMaker-GenericLLM";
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
        // Tool outputs are reduced to their text parts, in the caller's list, before the messages
        // are flattened into a single prompt.
        LLMChatMessageUtils.preserveOnlyTextToolOutputParts(chatMessages);
        List<ChatMessage> formattedPromptMessages = new ArrayList<>();
        ChatMessage formattedPrompt = new ChatMessage();
        // The result always holds exactly one message. Its role is "inputText" only for
        // AMAZON_TITAN handling and "prompt" for every other handling.
        formattedPrompt.setTextOnly(getFormattedPromptContent(chatMessages, model.handling));
        if (GenericLLMHandling.AMAZON_TITAN == model.handling) {
            formattedPrompt.role = "inputText";
        } else {
            formattedPrompt.role = "prompt";
        }
        formattedPromptMessages.add(formattedPrompt);
        return formattedPromptMessages;
    }

    /**
     * Llama 2 SageMaker handling uses the shared formatter. Every other handling joins message
     * texts with a blank line, so "Hi" and "Bye" become "Hi\n\nBye".
     */
    private static String getFormattedPromptContent(List<ChatMessage> chatMessages, GenericLLMHandling handling) {
        if (GenericLLMHandling.META_LLAMA_2_SAGEMAKER == handling) {
            return GenericLLMHandling.getFormattedPromptContent(chatMessages, GenericLLMHandling.META_LLAMA_2_SAGEMAKER);
        }
        // basically no transforms for all other models
        return chatMessages.stream().map(m -> m.getText()).collect(Collectors.joining("\n\n"));
    }

    @Override
    public List<SimpleCompletionResponse> completeBatch(List<SingleCompletionQuery> queries, CompletionSettings settings) throws Exception {
        final List<SimpleCompletionResponse> ret = new ArrayList<>();
        // The settings are resolved once and shared by every query in the batch.
        final CoreCompletionSettings ccs = getCoreCompletionSettings(settings);
        for (SingleCompletionQuery query: queries) {
            // Queries run one after another, and the results keep the input order. A failing query
            // throws and ends the whole batch.
            SimpleCompletionResponse scr = queryRunner.run(reporter -> {
                String prompt = getFormattedPromptContent(query.messages, model.handling);
                SimpleCompletionResponse sc = raw.complete(connection, prompt, ccs);
                reporter.updateActualTokens(sc);
                return sc;
            });
            ret.add(scr);
        }
        return ret;
    }

    @Override
    public List<SimpleEmbeddingResponse> embedBatch(List<EmbeddingQuery> queries, EmbeddingSettings settings) throws Exception {
        // TRUNCATE is not honoured: a warning is logged and the queries are sent unchanged.
        if (TextOverflowMode.TRUNCATE.equals(settings.textOverflowMode)) {
            logger.warn("Truncation for long texts overflow is not supported yet for Bedrock, defaulting to Failure mode");
        }

        List<SimpleEmbeddingResponse> ret = new ArrayList<>();
        for (EmbeddingQuery query: queries) {
            // Only the safe-for-logging copy of the query is written to the debug log.
            logger.debugV("SageMaker Embed: %s", JSON.log(query.getSafeForLoggingCopy()));
            SimpleEmbeddingResponse ser = queryRunner.run(reporter -> {
                SimpleEmbeddingResponse se = raw.embed(connection, query);
                reporter.updateActualTokens(se);
                return se;
            });
            ret.add(ser);
        }
        return ret;
    }

    @Override
    public List<SingleRerankingResponse> rerankBatch(List<RerankingQuery> queries, RerankingSettings settings) throws Exception {
        throw new IllegalArgumentException("Reranking not supported on this LLM");
    }

    @Override
    public ComputeResourceUsage getTotalCRU(ComputeResourceUsage.LLMUsageType usageType, LLMStructuredRef llmRef) {
        // No compute resource usage is reported for this client.
        return null;
    }

    /**
     * The requested max tokens are capped by the model limit, and a null or zero limit means no
     * cap. For example, a request of 4096 with a limit of 2048 gives 2048. A null request with a
     * limit of 2048 gives 2048. A request of 500 with a limit of 0 stays 500. If both are absent,
     * the result is null. The same settings object is modified and returned.
     */
    @Override
    protected CoreCompletionSettings coreCompletionSettingsPostProcessing(CoreCompletionSettings ccs) {
        final CustomSageMakerModel model = connection.params.sageMakerModel;
        final Integer maxOutputTokens;
        if (ccs.maxTokens == null) {
            if (model.maxTokensLimit == null || model.maxTokensLimit == 0) {
                maxOutputTokens = null;
            } else {
                maxOutputTokens = model.maxTokensLimit;
            }
        } else {
            if (model.maxTokensLimit == null || model.maxTokensLimit == 0) {
                maxOutputTokens = ccs.maxTokens;
            } else {
                maxOutputTokens = Math.min(ccs.maxTokens, model.maxTokensLimit);
            }
        }
        ccs.maxTokens = maxOutputTokens;
        return ccs;
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.llm.sagemaker");
}
