/*
 * Defines the AWS Bedrock LLM connection: its settings, its model descriptors, preset loading,
 * cost estimation and AWS credential lookup. Custom models stored in params.models go through
 * CustomBedrockModel.toModel, which can pull availability and default costs from the cached
 * presets. loadRawCustomModel then applies connection-level settings, an inference profile and an
 * API mode override read from custom properties. The connection holds no AWS keys of its own:
 * credentials and S3 clients come from the EC2 connection named by params.s3Connection, which is
 * looked up inside a read transaction. Each BedrockModel estimates its own completion, reranking
 * and image generation cost, with prices taken per 1000 units.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.connections.aws.ShadedS3ConnectionAWSSessionCredentialsProviderV2;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.CodedException;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.bedrock.BedrockPricing;
import com.daltetra.dip.llm.online.sagemakergeneric.GenericLLMHandling;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.regions.Region;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.services.s3.S3Client;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * The connection works only with custom models: listRawCustomModels returns params.models, and
 * each entry becomes a BedrockModel through loadRawCustomModel.
 */
public class BedrockConnection extends AbstractLLMConnection<BedrockConnection.BedrockModel, AbstractLLMConnection.IHardcodedConnectionModel, BedrockConnection.CustomBedrockModel> {
    /**
     * Provider id that getEstimatedRerankingCost prices at a fixed amount per batch, in place of
     * the model's rerankingRequestCost.
     */
    private static final String COHERE_RERANK_3_5_ID = "cohere.rerank-v3-5:0";

    public static class BedrockConnectionParams extends AbstractOnlineLLMConnectionParams {
        public boolean trustAnySSLCertificate = false;
        public int maxParallelism = 8;
        /**
         * Name of the EC2Connection that supplies both the AWS credentials and the S3 client for
         * this connection.
         */
        public String s3Connection;
        /**
         * Passed to Region.of when getS3Client builds a client.
         */
        public String region;
        public @Nullable String customControlPlaneURL;
        public @Nullable String customRuntimeURL;
        public @Nullable String customMantleURL;

        /**
         * The values here are encrypted and decrypted by encryptLocalFields and
         * decryptLocalFields.
         */
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();
        /**
         * getInferenceProfile uses this only when no non-blank inferenceProfile custom property
         * applies to the model.
         */
        public @Nullable String inferenceProfile; // the default inference profile to use for all models
        public boolean useBedrockGuardrail;
        public @Nullable String guardrailIdentifier;
        public @Nullable String guardrailVersion;

        public List<CustomBedrockModel> models = new ArrayList<>();

        // Fine-tuning specific settings
        public BedrockFineTuningSettings fineTuningSettings = new BedrockFineTuningSettings();

        /**
         * True only when the fine-tuning settings have both a non-blank bucket name and a
         * non-blank role ARN.
         */
        public boolean isFineTuningSetup(){
            return this.fineTuningSettings.isSetup();
        }


    }

    /**
     * Presets are read from bedrock_presets.json through a ResourceCache, so repeated calls reuse
     * the loaded config unless a reload is forced.
     */
    public static class BedrockPresetsConfig extends BaseLLMModelPresetsConfig<BedrockModelPreset> {
        private static final ResourceCache<BedrockPresetsConfig> presetsConfigCache =
            new ResourceCache<>("bedrock_presets.json", BedrockPresetsConfig.class, logger,
                "Loading Bedrock presets");

        public synchronized static BedrockPresetsConfig get() {
            return get(false);
        }
        /**
         * Both get methods are synchronized on the class, so concurrent callers, including a
         * forced reload, run one at a time.
         */
        public synchronized static BedrockPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public static class BedrockModelPreset extends LLMModelPreset<CustomBedrockModel, BedrockSection> {
        // Endpoint for the Mantle-compatible Bedrock models
        public String mantleEndpoint;
    }

    public enum BedrockSection {
        COMPLETION_AMAZON,
        COMPLETION_ANTHROPIC,
        COMPLETION_AI21_LABS,
        COMPLETION_COHERE,
        COMPLETION_GOOGLE,
        COMPLETION_META,
        COMPLETION_MISTRAL,
        COMPLETION_DEEPSEEK,
        COMPLETION_OPENAI,
        COMPLETION_XAI,
        EMBEDDING_AMAZON,
        EMBEDDING_COHERE,
        RERANKING_COHERE,
        IMAGE_GENERATION_AMAZON
    }

    /**
     * Resolved model used at run time, built either from a CustomBedrockModel or, for fine-tuned
     * models, from a base model.
     */
    public static class BedrockModel extends BaseModel implements LLMModelHandle.FineTuneableModel<BedrockModel> {
        // Id of the base model this one was fine-tuned from
        public @Nullable String baseModelId;
        public String providerId;
        public BedrockModelType modelType;
        /**
         * Supplies the temperature and top-k ranges reported by getModelCapabilities; a null value
         * makes getInvalidityReason reject the model.
         */
        public GenericLLMHandling handlingMode;

        // API usage
        public @Nullable String deploymentId;
        /**
         * When set, getInferenceModelId puts this value in front of the provider id.
         */
        public @Nullable String inferenceProfile;
        public boolean supportsSystemPrompt = false;
        public boolean enableAutomaticCaching = false;
        public @Nullable String mantleEndpoint;
        /**
         * Defaults to CONVERSE; getInvalidityReason rejects automatic caching with any other mode.
         */
        public ApiMode apiMode = ApiMode.CONVERSE;

        public boolean isReasoning = false;

        // whether the model is a dku-fine-tuned bedrock model
        public boolean isDKUFineTuned = false;

        @Override
        public ModelCapabilities getModelCapabilities() {
            // Image inputs are reported only for MULTIMODAL_MODEL, while cross-language output is
            // always reported as supported.
            ModelCapabilities caps = new ModelCapabilities();
            caps.handlesSystemMessage = supportsSystemPrompt;
            caps.canGenerateCrossLanguageOutput = true;
            caps.supportsImageInputs = modelType == BedrockModelType.MULTIMODAL_MODEL;
            caps.isReasoning = isReasoning;
            caps.availability = availability;
            // Ranges are copied only when the handling mode defines them, so the capability ranges
            // otherwise keep their defaults.
            if (handlingMode != null) {
                if (handlingMode.temperatureRange != null)  caps.temperatureRange = new EnrichedLLMStructuredRef.FieldRange(handlingMode.temperatureRange);
                if (handlingMode.topKRange != null)  caps.topKRange = new EnrichedLLMStructuredRef.FieldRange(handlingMode.topKRange);
            }
            return caps;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forBedrockConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model with no type serves no purpose; FINE_TUNING depends on the canBeFineTuned
            // flag rather than on the type's purpose set.
            if (modelType == null) return false;
            if (purpose.equals(LLMUsagePurpose.FINE_TUNING)) return canBeFineTuned();
            return modelType.matchesPurpose(purpose);
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in order and the first failing one gives the reason; for example, a blank
            // id hides a missing type.
            if (StringUtils.isBlank(getId())) return Optional.of("Empty model id");
            if (StringUtils.isBlank(getProviderId())) return Optional.of("Empty provider id");
            if (modelType == null) return Optional.of("Missing model type");
            if (handlingMode == null) return Optional.of("Missing handling mode");
            if (apiMode == null) return Optional.of("Missing API mode");
            // Automatic caching is valid only with the Converse API, whatever the other settings
            // are.
            if (enableAutomaticCaching == true && apiMode != ApiMode.CONVERSE) {
                return Optional.of("Automatic caching requires the Bedrock Converse API");
            }
            return Optional.empty();
        }

        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            return BedrockPricing.getBedrockImageGenerationCost(providerId, query);
        }

        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            // The input cost is added only when both promptCost and promptTokens are known, and
            // the output cost only when both completionCost and completionTokens are known;
            // otherwise that part adds nothing.
            double totalCost = 0.0;

            if (promptCost != null && promptTokens != null) {
                int cacheReadTokens = cacheReadInputTokens == null ? 0 : cacheReadInputTokens;
                int cacheWriteTokens = cacheWriteInputTokens == null ? 0 : cacheWriteInputTokens;
                // Cached tokens are taken out of the prompt count. For example, 1000 prompt tokens
                // with 300 cache-read and 200 cache-write tokens leave 500 at the normal price;
                // the result is clamped to 0 if the cache counts exceed the prompt.
                int nonCacheReadTokens = Math.max(0, promptTokens - cacheReadTokens - cacheWriteTokens);

                // With no dedicated cache price, cached tokens are charged at promptCost, so the
                // total then equals promptCost times all prompt tokens.
                Double cacheReadCost = cacheReadInputTokensCost != null ? cacheReadInputTokensCost : promptCost;
                Double cacheWriteCost = cacheWriteInputTokensCost != null ? cacheWriteInputTokensCost : promptCost;

                // Prices are per 1000 tokens: 500 tokens at 0.003 add 0.003 * 500 / 1000 = 0.0015.
                totalCost += promptCost * nonCacheReadTokens / 1000.;
                totalCost += cacheReadCost * cacheReadTokens / 1000.;
                totalCost += cacheWriteCost * cacheWriteTokens / 1000.;

                // Effectively final copy so that the lazy trace lambda can capture the running
                // total.
                double fTotalCost = totalCost;
                logger.trace(() -> "Bedrock Cost calculation details: promptTokens=" + promptTokens +
                        ", cacheReadInputTokens=" + cacheReadInputTokens +
                        ", cacheWriteInputTokens=" + cacheWriteInputTokens +
                        ", nonCacheReadTokens=" + nonCacheReadTokens +
                        ", promptCostPer1K=" + promptCost +
                        ", cacheReadCostPer1K=" + cacheReadCost +
                        ", cacheWriteCostPer1K=" + cacheWriteCost +
                        ", totalInputCost=" + fTotalCost);
            }

            if (completionCost != null && completionTokens != null) {
                // Example: 2000 completion tokens at 0.015 per 1000 add 0.03.
                totalCost += completionCost * completionTokens / 1000.;
            }

            return totalCost;
        }

        public double getEstimatedRerankingCost(LLMClient.RerankingQuery query) {
            if (StringUtils.isBlank(providerId)) return 0.0;
            // Documents are billed in batches of 100: 250 documents give ceil(2.5) = 3 batches,
            // and an empty list gives 0.
            double batches = Math.ceil(query.documents.size() / 100.0);
            // This provider id is checked before rerankingRequestCost, so its fixed price wins
            // even when a request cost is set.
            if (providerId.equals(COHERE_RERANK_3_5_ID)) {
                final double COHERE_RERANK_3_5_COST_PER_QUERY_USD = 0.002;
                return batches * COHERE_RERANK_3_5_COST_PER_QUERY_USD;
            } else if (rerankingRequestCost != null) {
                // rerankingRequestCost is treated as a price per 1000 requests: 3 batches at 1.0
                // cost 0.003.
                return batches * rerankingRequestCost / 1000.0;
            } else {
                // Unknown pricing logs a warning and counts as free, so cost limits do not see
                // this call.
                logger.warn("Unknown pricing for Bedrock model: " + providerId);
                return 0.0;
            }
        }

        @Override
        public BedrockModel toFineTunedModel(LLMModelSnippetData snippetData) {
            // Builds the fine-tuned model from this base model. Capabilities, defaults and prices
            // are copied from the base, while the identity comes from the snippet data.
            BedrockModel fineTunedModel = new BedrockModel();
            // The remote model id is used both as the model id and as the provider id sent to
            // Bedrock.
            fineTunedModel.id = snippetData.llmSMInfo.remoteModelId;
            fineTunedModel.providerId = snippetData.llmSMInfo.remoteModelId;
            fineTunedModel.modelType = modelType;
            fineTunedModel.handlingMode = handlingMode;
            // The deployment id is set only when the snippet data has a deployment; otherwise it
            // stays null.
            if (snippetData.deployment != null) fineTunedModel.deploymentId = snippetData.deployment.deploymentId;
            // Records the source model, which getBaseModelId exposes because isDKUFineTuned is set
            // just below.
            fineTunedModel.baseModelId = this.getId();
            fineTunedModel.isDKUFineTuned = true;
            // Marks the result as fine-tunable, so canBeUsedForPurpose accepts FINE_TUNING for it.
            fineTunedModel.canBeFineTuned = true;

            fineTunedModel.apiMode = this.apiMode;
            fineTunedModel.mantleEndpoint = this.mantleEndpoint;
            fineTunedModel.supportsSystemPrompt = this.supportsSystemPrompt;
            fineTunedModel.isReasoning = this.isReasoning;
            fineTunedModel.displayName = this.displayName;

            fineTunedModel.embeddingSize = this.embeddingSize;
            fineTunedModel.maxTokensLimit = this.maxTokensLimit;

            fineTunedModel.promptCost = this.promptCost;
            fineTunedModel.completionCost = this.completionCost;
            fineTunedModel.embeddingCost = this.embeddingCost;
            fineTunedModel.imageEmbeddingCost = this.imageEmbeddingCost;
            fineTunedModel.rerankingRequestCost = this.rerankingRequestCost;
            fineTunedModel.rerankingTokenCost = this.rerankingTokenCost;
            fineTunedModel.rerankingDocumentCost = this.rerankingDocumentCost;
            fineTunedModel.batchSize = this.batchSize;

            fineTunedModel.defaultHeight = this.defaultHeight;
            fineTunedModel.defaultWidth = this.defaultWidth;
            fineTunedModel.defaultNumInferenceSteps = this.defaultNumInferenceSteps;
            fineTunedModel.defaultGuidanceScale = this.defaultGuidanceScale;
            fineTunedModel.defaultStrength = this.defaultStrength;
            fineTunedModel.maxSequenceLength = this.maxSequenceLength;

            fineTunedModel.canBeBlockedByCostLimiting = this.canBeBlockedByCostLimiting;

            return fineTunedModel;
        }

        @Override
        public String getBaseModelId() {
            // The base model id is reported only for models built by toFineTunedModel; other
            // models return null even if baseModelId is set.
            return isDKUFineTuned ? baseModelId : null;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }


        /**
         * The ID of the model or inference profile to use.
         */
        public String getInferenceModelId() {
            // With no profile, the provider id is returned as is; with profile "us" and provider
            // id "model-x", the result is "us.model-x".
            String baseProviderId = getProviderId();
            if (Strings.isNullOrEmpty(inferenceProfile)) {
                return baseProviderId;
            } else {
                return inferenceProfile + "." + baseProviderId;
            }
        }
    }

    public enum BedrockModelType {
        /**
         * Each type carries the set of purposes it can serve, and canBeUsedForPurpose consults
         * this set.
         */
        TEXT_MODEL(AbstractLLMConnection.PROMPT_DRIVEN_PURPOSE_SET),
        MULTIMODAL_MODEL(AbstractLLMConnection.PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION),
        TEXT_EMBEDDING_EXTRACTION(EnumSet.of(AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        /**
         * Covers both text and image embedding purposes, unlike TEXT_EMBEDDING_EXTRACTION, which
         * covers text only.
         */
        TEXT_IMAGE_EMBEDDING_EXTRACTION(EnumSet.of(AbstractLLMConnection.LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION,
                AbstractLLMConnection.LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        IMAGE_GENERATION(EnumSet.of(AbstractLLMConnection.LLMUsagePurpose.IMAGE_GENERATION)),
        RERANKING(EnumSet.of(AbstractLLMConnection.LLMUsagePurpose.RERANKING)),
        ;

        public final Set<AbstractLLMConnection.LLMUsagePurpose> matchingPurposes;

        BedrockModelType(Set<AbstractLLMConnection.LLMUsagePurpose> purposes) {
            this.matchingPurposes = purposes;
        }

        public boolean matchesPurpose(AbstractLLMConnection.LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    public enum ApiMode {
        /**
         * parseApiMode matches these names case-insensitively against the apiMode custom property.
         */
        CONVERSE, INVOKE, RESPONSES, MESSAGES
    }

    public static class BedrockFineTuningSettings {
        public String roleARN;
        public String bucketName;

        public boolean isSetup() {
            // StringUtils.isBlank treats null, empty and whitespace-only values as missing.
            return !StringUtils.isBlank(bucketName) && !StringUtils.isBlank(roleARN);
        }
    }

    /**
     * User-entered model definition, stored in the connection params and turned into a
     * BedrockModel by toModel.
     */
    public static class CustomBedrockModel extends CustomModel<BedrockModel> {
        public String id;
        public String providerId;
        public String presetId;
        public boolean enabled = true;

        public String displayName;
        public BedrockModelType modelType;

        public GenericLLMHandling handlingMode;
        public boolean supportsSystemPrompt = false;
        public boolean enableAutomaticCaching = false;
        public ApiMode apiMode = ApiMode.CONVERSE;
        public boolean isReasoning = false;
        public boolean useDefaultCosts = false;
        public @Nullable String mantleEndpoint;

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public BedrockModel toModel() {
            BedrockModel model = new BedrockModel();
            // Common fields are loaded first; the assignments below then overwrite the
            // Bedrock-specific ones.
            model.loadFromCustomModel(this);

            model.id = this.id;
            // A blank provider id falls back to the model id, so models entered with an id alone
            // still have a provider id.
            model.providerId = StringUtils.defaultIfBlank(this.providerId, this.id);
            model.enabled = this.enabled;

            model.displayName = this.displayName;
            model.modelType = this.modelType;
            model.canBeFineTuned = this.canBeFineTuned;

            model.handlingMode = this.handlingMode;
            model.apiMode = this.apiMode;
            model.supportsSystemPrompt = this.supportsSystemPrompt;
            model.enableAutomaticCaching = this.enableAutomaticCaching;
            model.isReasoning = this.isReasoning;
            model.mantleEndpoint = this.mantleEndpoint;

            // The preset found by presetId supplies availability only; when no preset matches,
            // availability is left as loaded.
            Optional<BedrockModelPreset> matchingPreset = BedrockPresetsConfig.get().findPresetById(this.presetId);
            matchingPreset.ifPresent(preset -> model.availability = preset.availability);

            // Default costs are applied only on request and only when the model type is known;
            // otherwise the costs already loaded from the custom model stay in place.
            if (useDefaultCosts && model.modelType != null) {
                // in case presetId is not found, we try to find a preset matching the provider model id
                Optional<BedrockModelPreset> costPreset = matchingPreset.or(() -> BedrockPresetsConfig.get().findFirstPresetByProviderModelId(model.providerId));
                if (model.modelType == BedrockModelType.TEXT_EMBEDDING_EXTRACTION || model.modelType == BedrockModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION) {
                    // Embedding models take embedding prices from the preset, or 0.0 when no
                    // preset is found.
                    model.embeddingCost = costPreset.map(p -> p.embeddingCost).orElse(0.0);
                    model.imageEmbeddingCost = costPreset.map(p -> p.imageEmbeddingCost).orElse(0.0);
                } else if (model.modelType == BedrockModelType.IMAGE_GENERATION) {
                    // no cost for now
                } else if (model.modelType == BedrockModelType.RERANKING) {
                    // Reranking models take only the request cost, which getEstimatedRerankingCost
                    // later divides by 1000 per batch.
                    model.rerankingRequestCost = costPreset.map(p -> p.rerankingRequestCost).orElse(0.0);
                } else {
                    // Text and multimodal models get prompt and completion prices, or 0.0 when no
                    // preset matches.
                    model.promptCost = costPreset.map(p -> p.promptCost).orElse(0.0);
                    model.completionCost = costPreset.map(p -> p.completionCost).orElse(0.0);

                    // prompt caching
                    model.cacheReadInputTokensCost = costPreset.map(p -> p.cacheReadInputTokensCost).orElse(null);
                    // Cache prices stay null when unknown, so getEstimatedCompletionCost charges
                    // cached tokens at promptCost.
                    model.cacheWriteInputTokensCost = costPreset.map(p -> p.cacheWriteInputTokensCost).orElse(null);
                }
            }

            return model;
        }
    }


    /**
     * Does nothing; the connection expands no variables in its parameters at this level.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    public AwsCredentials getAWSCredentials(AuthCtx authCtx) throws IOException, DKUSecurityException {
        // Resolves the credential as a SerializableAWSCredential with a context built from authCtx
        // alone, then converts it to an SDK credential.
        ConnectionWithAWSAuthCredentials.SerializableAWSCredential creds = this.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
        return creds.toAWSCredentials();
    }

    public AwsCredentialsProvider getCredentialsProvider(AuthCtx authCtx) {
        // Returns a provider built from this connection and authCtx.
        return new ShadedS3ConnectionAWSSessionCredentialsProviderV2(authCtx, this);
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Only SerializableAWSCredential, or a supertype of it, can be requested; this is checked
        // only when Java assertions are enabled.
        assert (clazz.isAssignableFrom(ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class));

        // The credentials come from the linked EC2 connection, resolved with a context copied from
        // the caller's context.
        EC2Connection ec2Conn = getEC2Connection(ctx.authCtx);
        ConnectionWithAWSAuthCredentials.SerializableAWSCredential creds = ec2Conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(ctx), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);

        return clazz.cast(creds);
    }

    public EC2Connection getEC2Connection(AuthCtx authCtx) throws IOException, DKUSecurityException {
        EC2Connection ec2Conn;

        // The lookup runs inside a read transaction at YOLO isolation, which try-with-resources
        // closes before the connection is returned.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            ec2Conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, this.params.s3Connection, EC2Connection.class);
        }
        return ec2Conn;
    }

    public S3Client getS3Client(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        EC2Connection ec2Connection = getEC2Connection(authCtx);
        // The S3 client uses the EC2 connection's credentials with the region set on this
        // connection.
        return ec2Connection.getS3Client(authCtx, Region.of(this.params.region));
    }

    public BedrockConnectionParams params = new BedrockConnectionParams();

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Matches ARNs of inference profiles and application inference profiles in the listed AWS
     * partitions; safeAddInferenceProfileToCustomModel uses it to skip prefixing.
     */
    private static final Pattern APPLICATION_INFERENCE_PATTERN = Pattern.compile("^arn:aws(|-us-gov|-cn|-iso|-iso-b):bedrock:(|[0-9a-z-]{0,20}):(|[0-9]{12}):(inference-profile|application-inference-profile)/[a-zA-Z0-9-:.]+$");

    public BedrockConnection() {
        super();
    }

    @Override
    public String getType(){
        return connectionType;
    }

    public Optional<ApiMode> getApiModeOverride(AuthCtx authCtx, BedrockModel model) {
        // The apiMode custom property is looked up for this model's query type and id; a missing
        // or unparseable value gives an empty result, so the model keeps its own mode.
        return getCustomProperty(authCtx, "apiMode", QueryType.fromModel(model), model.id)
                .flatMap(property -> parseApiMode(property.value));
    }

    private static Optional<ApiMode> parseApiMode(String value) {
        // A blank value gives an empty result; "converse" matches CONVERSE because case is
        // ignored, and an unknown name also gives an empty result.
        if (StringUtils.isBlank(value)) return Optional.empty();
        for (ApiMode apiMode : ApiMode.values()) {
            if (apiMode.name().equalsIgnoreCase(value)) {
                return Optional.of(apiMode);
            }
        }
        return Optional.empty();
    }

    public boolean isGuardrailTraceEnabled(AuthCtx authCtx, BedrockModel model) {
        // Guardrail tracing stays off unless the enableGuardrailTrace flag property applies to
        // this model.
        return getCustomPropertyFlag(authCtx, "enableGuardrailTrace", QueryType.fromModel(model), model.id).orElse(false);
    }

    protected Optional<String> getInferenceProfile(AuthCtx authCtx, BedrockModel model) {
        Optional<String> inferenceProfileFromProp = getCustomProperty(authCtx, "inferenceProfile", QueryType.fromModel(model), model.id)
                .map(property -> property.value);
        // inference profiles are defined in the following order of priority (highest to lowest): inferenceProfile property -> connection setting
        if (inferenceProfileFromProp.isPresent() && StringUtils.isNotBlank(inferenceProfileFromProp.get())) {
            // A property that is present but blank does not win; the lookup then falls through to
            // the connection setting.
            return inferenceProfileFromProp;
        } else if (StringUtils.isNotBlank(params.inferenceProfile)) {
            return Optional.of(params.inferenceProfile);
        } else {
            return Optional.empty();
        }
    }

    @Override
    protected List<CustomBedrockModel> listRawCustomModels() {
        // Returns params.models itself, so changes to the returned list change the stored
        // parameters.
        return this.params.models;
    }

    private static void safeAddInferenceProfileToCustomModel(BedrockModel model, String inferenceProfile) {
        // Provider ids that are full profile ARNs keep no prefix, since getInferenceModelId would
        // otherwise produce an invalid id.
        Matcher m = APPLICATION_INFERENCE_PATTERN.matcher(model.getProviderId());
        if (m.matches()) {
            // custom models that are application inference profiles cannot be prefixed with cross-region names (i.e. us., eu.)
            logger.debug("Custom model id is an application inference profile. The cross-region inference profile prefix will not be applied to this model.");
        } else if (StringUtils.isNotBlank(inferenceProfile)) {
            // The profile is trimmed, so " us " becomes "us" before it is joined with a dot in
            // getInferenceModelId.
            model.inferenceProfile = inferenceProfile.trim();
        }
    }

    @Override
    protected BedrockModel loadRawCustomModel(AuthCtx authCtx, CustomBedrockModel rawCustomModel) {
        // Order matters: the custom model is converted, then connection defaults are applied, then
        // the inference profile is set and the API mode override is applied last, so the override
        // replaces any mode set earlier.
        BedrockModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);

        getInferenceProfile(authCtx, model).ifPresent(value -> safeAddInferenceProfileToCustomModel(model, value));
        getApiModeOverride(authCtx, model).ifPresent(apiMode -> model.apiMode = apiMode);
        return model;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // customHeaders is the only field encrypted here; decryptLocalFields reverses it for the
        // same list.
        params.encryptProperties(this, params.customHeaders,cryptoService,authCtx);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx,PasswordEncryptionService cryptoService) {
        params.decryptProperties(this, ctx, params.customHeaders,cryptoService);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.bedrock");

    /**
     * Returned by getType as the identifier of this connection type.
     */
    public static final String connectionType = "Bedrock";

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // The test itself is delegated to the connections test service.
        return connectionsTestService.testBedrock(this, authCtx);
    }
}
