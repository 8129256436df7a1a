/*
 * Describes an AWS Bedrock connection: its settings, the catalog of Bedrock models it can expose,
 * and how each model becomes a BedrockModel descriptor carrying capabilities, pricing and call
 * options. Built-in models come from the HardcodedBedrockModel enum, and each is enabled by one
 * boolean flag in BedrockConnectionParams. User-defined models come from the customModels list.
 * Both kinds go through the loadRaw* overrides, where per-model custom properties can override the
 * Converse API flag and the inference profile. AWS credentials and the S3 client are borrowed from
 * a separate EC2Connection named by params.s3Connection; this connection encrypts nothing itself.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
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
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;
import com.daltetra.dss.legacy.aws.com.amazonaws.regions.RegionUtils;
import com.daltetra.dss.legacy.aws.com.amazonaws.services.s3.AmazonS3Client;
import com.daltetra.dss.shadelib.com.google.common.base.Strings;
import com.daltetra.dss.shadelib.org.apache.commons.lang3.StringUtils;
import com.daltetra.dss.shadelibawssk2.software.amazon.awssdk.auth.credentials.AwsCredentials;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Specializes the generic LLM connection with three types: the runtime model descriptor, the enum
 * of built-in models, and the user-defined model entry.
 */
public class BedrockConnection extends AbstractLLMConnection<BedrockConnection.BedrockModel, BedrockConnection.HardcodedBedrockModel, BedrockConnection.CustomBedrockModel> {

    /**
     * Serialized settings of a Bedrock connection. Every allow* flag defaults to false, so no
     * built-in model is exposed until its flag is set.
     */
    public static class BedrockConnectionParams extends AbstractLLMConnectionParams {
        public HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();
        public int maxParallelism = 8;
        /**
         * Name of another connection, fetched as an EC2Connection in getEC2Connection. Both the
         * credentials and the S3 client come from that connection.
         */
        public String s3Connection;
        /**
         * Passed to RegionUtils.getRegion in getS3Client to override the region of the S3 client
         * borrowed from the linked connection.
         */
        public String region;

        /**
         * Connection-wide fallback used by getInferenceProfile when a model has no non-empty
         * "inferenceProfile" custom property.
         */
        @Nullable
        public String inferenceProfile;

        //*** Generation models ***
        // AWS
        public boolean allowAWSNovaPro = false;
        /**
         * Each flag is read by exactly one HardcodedBedrockModel constant through its allowedModel
         * lambda, and isHardcodedModelEnabled evaluates that lambda.
         */
        public boolean allowAWSNovaLite = false;
        public boolean allowAWSNovaMicro = false;
        public boolean allowAWSTitanTextPremierV1 = false;
        public boolean allowAWSTitanTextLiteV1 = false;
        public boolean allowAWSTitanTextExpressV1 = false;
        public boolean allowAWSTitanLarge = false;

        // Anthropic
        public boolean allowAnthropicClaude37Sonnet = false;
        public boolean allowAnthropicClaude35SonnetV2 = false;
        public boolean allowAnthropicClaude35Sonnet = false;
        public boolean allowAnthropicClaude3Sonnet = false;
        public boolean allowAnthropicClaude35Haiku = false;
        public boolean allowAnthropicClaude3Haiku = false;
        public boolean allowAnthropicClaude3Opus = false;
        public boolean allowAnthropicClaudeV2 = false;
        public boolean allowAnthropicClaudeInstantV1 = false;

        // AI21
        public boolean allowAI21Jurassic2Ultra = false;
        public boolean allowAI21Jurassic2Mid = false;

        // Cohere
        public boolean allowCohereCommand = false;
        public boolean allowCohereCommandLight = false;
        public boolean allowCohereCommandRPlus = false;
        public boolean allowCohereCommandR = false;

        // Meta
        public boolean allowMetaLlama33_70BInstruct = false;
        public boolean allowMetaLlama31_8BInstruct = false;
        public boolean allowMetaLlama31_70BInstruct = false;
        public boolean allowMetaLlama31_405BInstruct = false;
        public boolean allowMetaLlama38BInstruct = false;
        public boolean allowMetaLlama370BInstruct = false;

        // Mistral
        public boolean allowMistral7BInstruct = false;
        public boolean allowMixtral8X7BInstruct = false;
        public boolean allowMistralSmall = false;
        public boolean allowMistralLarge = false;
        public boolean allowMistralLarge2 = false;

        //*** Embedding models ***
        public boolean allowAWSTitanEmbedTextV2 = false;
        public boolean allowAWSTitanEmbedText = false;
        public boolean allowAWSTitanMultimodalEmbedV1 = false;

        //Cohere
        public boolean allowCohereEmbedEnglish = false;
        public boolean allowCohereEmbedMultilingual = false;

        //*** Image models ***
        public boolean allowAWSTitanImageGeneratorV1 = false;
        public boolean allowStabilityAICore = false;
        public boolean allowStabilityAIDiffusion3Large = false;
        public boolean allowStabilityAIUltra = false;
        public boolean allowStabilityAIDiffusion10 = false;

        // DeepSeek
        public boolean allowDeepSeekR1 = false;

        /**
         * Returned as-is by listRawCustomModels, and scanned by id in
         * getEstimatedImageGenerationCost.
         */
        public List<CustomBedrockModel> customModels = new ArrayList<>();

        public BedrockFineTuningSettings fineTuningSettings = new BedrockFineTuningSettings();

        /**
         * True only when both the bucket name and the role ARN in fineTuningSettings are
         * non-blank.
         */
        public boolean isFineTuningSetup() {
            return fineTuningSettings.isSetup();
        }
    }

    public enum HardcodedBedrockModel implements IHardcodedConnectionModel<BedrockModel> {
        /**
         * The boolean arguments are positional, so their meaning depends on how many there are.
         * With two, they are supportsSystemPrompt and canBeFineTuned, and supportsConverseAPI is
         * set to true. With three, they are supportsConverseAPI, supportsSystemPrompt and
         * canBeFineTuned. For example, COHERE_COMMAND (false, false, true) has no Converse support
         * and no system prompt but can be fine-tuned. ANTHROPIC_CLAUDE_V3_HAIKU (true, true) uses
         * Converse, takes a system prompt and can be fine-tuned.
         */
        ANTHROPIC_CLAUDE_V37_SONNET("anthropic.claude-3-7-sonnet-20250219-v1:0", "Anthropic Claude 3.7 Sonnet through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude37Sonnet),
        ANTHROPIC_CLAUDE_V35_SONNET_V2("anthropic.claude-3-5-sonnet-20241022-v2:0", "Anthropic Claude 3.5 Sonnet V2 (Oct. 24) through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude35SonnetV2),
        ANTHROPIC_CLAUDE_V35_SONNET("anthropic.claude-3-5-sonnet-20240620-v1:0", "Anthropic Claude 3.5 Sonnet V1 (Jun. 24) through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude35Sonnet),
        ANTHROPIC_CLAUDE_V3_SONNET("anthropic.claude-3-sonnet-20240229-v1:0", "Anthropic Claude 3 Sonnet through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude3Sonnet),
        ANTHROPIC_CLAUDE_V35_HAIKU("anthropic.claude-3-5-haiku-20241022-v1:0", "Anthropic Claude 3.5 Haiku through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude35Haiku),
        ANTHROPIC_CLAUDE_V3_HAIKU("anthropic.claude-3-haiku-20240307-v1:0", "Anthropic Claude 3 Haiku through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, true, p -> p.allowAnthropicClaude3Haiku),
        ANTHROPIC_CLAUDE_V3_OPUS("anthropic.claude-3-opus-20240229-v1:0", "Anthropic Claude 3 Opus through Bedrock", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE_CHAT, true, false, p -> p.allowAnthropicClaude3Opus),
        ANTHROPIC_CLAUDE_V2("anthropic.claude-v2", "Anthropic Claude V2 through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE, true, false, p -> p.allowAnthropicClaudeV2),
        ANTHROPIC_CLAUDE_INSTANT_V1("anthropic.claude-instant-v1", "Anthropic Claude Instant V1 through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.ANTHROPIC_CLAUDE, true, false, p -> p.allowAnthropicClaudeInstantV1),
        AI21_JURASSIC_ULTRA("ai21.j2-ultra-v1", "AI21 Labs Jurassic 2 Ultra through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AI21_J2, false, false, false, p -> p.allowAI21Jurassic2Ultra),
        AI21_JURASSIC_MID("ai21.j2-mid-v1", "AI21 Labs Jurassic 2 Mid through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AI21_J2, false, false, false, p -> p.allowAI21Jurassic2Mid),
        AWS_NOVA_MICRO("amazon.nova-micro-v1:0", "AWS Nova Micro", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AMAZON_NOVA, true, true, p -> p.allowAWSNovaMicro),
        AWS_NOVA_LITE("amazon.nova-lite-v1:0", "AWS Nova Lite", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.AMAZON_NOVA, true, true, p -> p.allowAWSNovaLite),
        AWS_NOVA_PRO("amazon.nova-pro-v1:0", "AWS Nova Pro", BedrockModelType.MULTIMODAL_MODEL, GenericLLMHandling.AMAZON_NOVA, true, true, p -> p.allowAWSNovaPro),
        AWS_TITAN_LARGE("amazon.titan-tg1-large", "AWS Titan Large (deprecated)", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AMAZON_TITAN, false, false, p -> p.allowAWSTitanLarge),
        AWS_TITAN_TEXT_LITE_V1("amazon.titan-text-lite-v1", "AWS Titan Text G1 Lite", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AMAZON_TITAN, false, true, p -> p.allowAWSTitanTextLiteV1),
        AWS_TITAN_TEXT_EXPRESS_V1("amazon.titan-text-express-v1", "AWS Titan Text G1 Express", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AMAZON_TITAN, false, true, p -> p.allowAWSTitanTextExpressV1),
        AWS_TITAN_TEXT_PREMIER_V1("amazon.titan-text-premier-v1:0", "AWS Titan Text Premier", BedrockModelType.TEXT_MODEL, GenericLLMHandling.AMAZON_TITAN, false, false, p -> p.allowAWSTitanTextPremierV1),
        /**
         * The embedding constants use the longest constructor, so their trailing number becomes
         * maxTokensLimit. Every other constant leaves it null.
         */
        AWS_TITAN_EMBEDDINGS_TEXT_V1("amazon.titan-embed-text-v1", "AWS Titan Embeddings G1 - Text", BedrockModelType.TEXT_EMBEDDING_EXTRACTION, GenericLLMHandling.AMAZON_TITAN_TEXT_EMBEDDING, false, false, false, p -> p.allowAWSTitanEmbedText, 8192),
        AWS_TITAN_EMBEDDINGS_MULTIMODAL_V1("amazon.titan-embed-image-v1", "AWS Titan Embeddings G1 - Multimodal", BedrockModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION, GenericLLMHandling.AMAZON_TITAN_TEXT_IMAGE_EMBEDDING, false, false, false, p -> p.allowAWSTitanMultimodalEmbedV1, 256),
        AWS_TITAN_EMBEDDINGS_TEXT_V2("amazon.titan-embed-text-v2:0", "AWS Titan Text Embeddings V2", BedrockModelType.TEXT_EMBEDDING_EXTRACTION, GenericLLMHandling.AMAZON_TITAN_TEXT_EMBEDDING, false, false, false, p -> p.allowAWSTitanEmbedTextV2, 8192),
        AWS_TITAN_IMAGE_GENERATOR_V1("amazon.titan-image-generator-v1", "AWS Titan Image Generator", BedrockModelType.IMAGE_GENERATION, GenericLLMHandling.AMAZON_TITAN, false, false, false, p -> p.allowAWSTitanImageGeneratorV1),
        COHERE_COMMAND("cohere.command-text-v14", "Cohere Command through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.COHERE_COMMAND, false, false, true, p -> p.allowCohereCommand),
        COHERE_COMMAND_LIGHT("cohere.command-light-text-v14", "Cohere Command Light through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.COHERE_COMMAND, false, false, true, p -> p.allowCohereCommandLight),
        COHERE_COMMAND_R("cohere.command-r-v1:0", "Cohere Command R through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.COHERE_COMMAND_CHAT, true, false, p -> p.allowCohereCommandR),
        COHERE_COMMAND_R_PLUS("cohere.command-r-plus-v1:0", "Cohere Command R+ through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.COHERE_COMMAND_CHAT, true, false, p -> p.allowCohereCommandRPlus),
        COHERE_EMBED_ENGLISH("cohere.embed-english-v3", "Cohere Embed English through Bedrock", BedrockModelType.TEXT_EMBEDDING_EXTRACTION, GenericLLMHandling.COHERE_EMBED, false, false, false, p -> p.allowCohereEmbedEnglish, 512),
        COHERE_EMBED_MULTILINGUAL("cohere.embed-multilingual-v3", "Cohere Embed Multilingual through Bedrock", BedrockModelType.TEXT_EMBEDDING_EXTRACTION, GenericLLMHandling.COHERE_EMBED, false, false, false, p -> p.allowCohereEmbedMultilingual, 512),
        META_LLAMA3_8B_INSTRUCT("meta.llama3-8b-instruct-v1:0", "Meta Llama 3 8B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, false, p -> p.allowMetaLlama38BInstruct),
        META_LLAMA3_70B_INSTRUCT("meta.llama3-70b-instruct-v1:0", "Meta Llama 3 70B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, false, p -> p.allowMetaLlama370BInstruct),
        META_LLAMA31_8B_INSTRUCT("meta.llama3-1-8b-instruct-v1:0", "Meta Llama 3.1 8B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, true, p -> p.allowMetaLlama31_8BInstruct),
        META_LLAMA31_70B_INSTRUCT("meta.llama3-1-70b-instruct-v1:0", "Meta Llama 3.1 70B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, true, p -> p.allowMetaLlama31_70BInstruct),
        META_LLAMA31_405B_INSTRUCT("meta.llama3-1-405b-instruct-v1:0", "Meta Llama 3.1 405B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, false, p -> p.allowMetaLlama31_405BInstruct),
        META_LLAMA33_70B_INSTRUCT("meta.llama3-3-70b-instruct-v1:0", "Meta Llama 3.3 70B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.META_LLAMA_3_BEDROCK, true, false, p -> p.allowMetaLlama33_70BInstruct),
        MISTRAL_7B_INSTRUCT("mistral.mistral-7b-instruct-v0:2", "Mistral 7B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.MISTRAL_AI, false, false, p -> p.allowMistral7BInstruct),
        MIXTRAL_8X7B_INSTRUCT("mistral.mixtral-8x7b-instruct-v0:1", "Mixtral 8X7B Instruct through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.MISTRAL_AI, false, false, p -> p.allowMixtral8X7BInstruct),
        MISTRAL_LARGE("mistral.mistral-large-2402-v1:0", "Mistral Large through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.MISTRAL_AI_CHAT, true, false, p -> p.allowMistralLarge),
        MISTRAL_LARGE_2("mistral.mistral-large-2407-v1:0", "Mistral Large 2 through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.MISTRAL_AI_CHAT, true, false, p -> p.allowMistralLarge2),
        MISTRAL_SMALL("mistral.mistral-small-2402-v1:0", "Mistral Small through Bedrock", BedrockModelType.TEXT_MODEL, GenericLLMHandling.MISTRAL_AI, true, false, p -> p.allowMistralSmall),
        STABILITY_STABLE_DIFFUSION_XL_V1("stability.stable-diffusion-xl-v1", "StabilityAI Stable Diffusion XL 1.0", BedrockModelType.IMAGE_GENERATION, GenericLLMHandling.STABILITYAI_STABLE_DIFFUSION_10, false, false, false, p -> p.allowStabilityAIDiffusion10),
        STABILITY_STABLE_IMAGE_CORE("stability.stable-image-core-v1:0", "StabilityAI Stable Image Core", BedrockModelType.IMAGE_GENERATION, GenericLLMHandling.STABILITYAI_STABLE_IMAGE_CORE, false, false, false, p -> p.allowStabilityAICore),
        STABILITY_STABLE_DIFFUSION_3_LARGE("stability.sd3-large-v1:0", "StabilityAI Stable Diffusion 3 Large", BedrockModelType.IMAGE_GENERATION, GenericLLMHandling.STABILITYAI_STABLE_DIFFUSION_3, false, false, false, p -> p.allowStabilityAIDiffusion3Large),
        STABILITY_STABLE_IMAGE_ULTRA("stability.stable-image-ultra-v1:0", "StabilityAI Stable Image Ultra", BedrockModelType.IMAGE_GENERATION, GenericLLMHandling.STABILITYAI_STABLE_IMAGE_ULTRA, false, false, false, p -> p.allowStabilityAIUltra),
        DEEPSEEK_R1("deepseek.r1-v1:0", "DeepSeek-R1", BedrockModelType.TEXT_MODEL, GenericLLMHandling.DEEPSEEK, true, false, p -> p.allowDeepSeekR1),
        ;

        public final String id;
        public final String displayName;
        public final BedrockModelType type;
        public final GenericLLMHandling handlingMode;
        /**
         * Reads this model's own allow* flag from the connection params; the lambda returns a
         * boxed Boolean.
         */
        public final Function<BedrockConnectionParams, Boolean> allowedModel;
        public final boolean supportsSystemPrompt;
        public final boolean supportsConverseAPI;
        public final boolean canBeFineTuned;
        /**
         * Boxed so that it can stay null for constants built without a limit; toModel copies it to
         * the descriptor unchanged.
         */
        public final Integer maxTokensLimit;

        /**
         * Short form: supplies supportsConverseAPI = true and delegates to the eight-argument
         * constructor.
         */
        HardcodedBedrockModel(String id, String displayName, BedrockModelType type, GenericLLMHandling handlingMode, boolean supportsSystemPrompt, boolean canBeFineTuned, Function<BedrockConnectionParams, Boolean> allowedModel) {
            this(id, displayName, type, handlingMode, true, supportsSystemPrompt, canBeFineTuned, allowedModel);
        }

        /**
         * Delegates with a null maxTokensLimit.
         */
        HardcodedBedrockModel(String id, String displayName, BedrockModelType type, GenericLLMHandling handlingMode, boolean supportsConverseAPI, boolean supportsSystemPrompt, boolean canBeFineTuned, Function<BedrockConnectionParams, Boolean> allowedModel) {
            this(id, displayName, type, handlingMode, supportsConverseAPI, supportsSystemPrompt, canBeFineTuned, allowedModel, null);
        }

        HardcodedBedrockModel(String id, String displayName, BedrockModelType type, GenericLLMHandling handlingMode, boolean supportsConverseAPI, boolean supportsSystemPrompt, boolean canBeFineTuned, Function<BedrockConnectionParams, Boolean> allowedModel, Integer maxTokensLimit) {
            this.id = id;
            this.displayName = displayName;
            this.type = type;
            this.handlingMode = handlingMode;
            this.allowedModel = allowedModel;
            this.supportsConverseAPI = supportsConverseAPI;
            this.supportsSystemPrompt = supportsSystemPrompt;
            this.canBeFineTuned = canBeFineTuned;
            this.maxTokensLimit = maxTokensLimit;
        }

        /**
         * Copies the constant's fields into a fresh BedrockModel, then attaches pricing chosen by
         * model type. Embedding types get per-1K-token and/or per-image embedding costs. Image
         * generators get no cost here. Every other type gets prompt and completion costs per 1K
         * tokens.
         */
        @Override
        public BedrockModel toModel() {
            BedrockModel model = new BedrockModel();
            model.id = this.id;
            model.displayName = this.displayName;
            model.modelType = this.type;
            model.handlingMode = this.handlingMode;
            model.supportsConverseAPI = this.supportsConverseAPI;
            model.supportsSystemPrompt = this.supportsSystemPrompt;
            model.canBeFineTuned = this.canBeFineTuned;
            model.maxTokensLimit = this.maxTokensLimit;

            // TEXT_IMAGE_EMBEDDING_EXTRACTION matches both embedding purposes, so the multimodal
            // Titan embedder gets both embeddingCost and imageEmbeddingCost. Pure text embedders
            // get only embeddingCost.
            if (model.modelType.matchesPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION) || model.modelType.matchesPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION)) {
                if (model.modelType.matchesPurpose(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION))
                    model.embeddingCost = BedrockPricing.getBedrockEmbeddingCostPer1KTokens(this.id);
                if (model.modelType.matchesPurpose(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION))
                    model.imageEmbeddingCost = BedrockPricing.getBedrockEmbeddingCostPerImage(this.id);
            } else if (!model.modelType.matchesPurpose(LLMUsagePurpose.IMAGE_GENERATION)) {
                model.completionCost = BedrockPricing.getBedrockCompletionCostPer1KTokens(this.id);
                model.promptCost = BedrockPricing.getBedrockPromptCostPer1KTokens(this.id);
            }
            return model;
        }
    }

    /**
     * Runtime descriptor shared by built-in, custom and fine-tuned models. The loadRaw* methods
     * and toFineTunedModel fill its fields after construction.
     */
    public static class BedrockModel extends BaseModel implements LLMModelHandle.FineTuneableModel<BedrockModel> {
        /**
         * Set only by toFineTunedModel, and exposed by getBaseModelId only when isDKUFineTuned is
         * true.
         */
        @Nullable
        public String baseModelId;
        public BedrockModelType modelType;
        public GenericLLMHandling handlingMode;
        /**
         * Copied from the snippet's deployment in toFineTunedModel, and left null when the snippet
         * has no deployment.
         */
        @Nullable
        public String deploymentId;

        /**
         * When non-empty, getInferenceModelId prefixes it to id.
         */
        @Nullable
        public String inferenceProfile;

        public boolean supportsConverseAPI = false;
        public boolean supportsSystemPrompt = false;

        public boolean isDKUFineTuned = false;

        /**
         * Image inputs are advertised only for MULTIMODAL_MODEL. Temperature and top-K ranges are
         * copied from the handling mode when that mode defines them; a null handlingMode leaves
         * both ranges unset.
         */
        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.handlesSystemMessage = this.supportsSystemPrompt;
            capabilities.canGenerateCrossLanguageOutput = true;
            capabilities.supportsImageInputs = this.modelType == BedrockModelType.MULTIMODAL_MODEL;

            if (this.handlingMode != null) {
                if (this.handlingMode.temperatureRange != null)
                    capabilities.temperatureRange = new EnrichedLLMStructuredRef.FieldRange(this.handlingMode.temperatureRange);
                if (this.handlingMode.topKRange != null)
                    capabilities.topKRange = new EnrichedLLMStructuredRef.FieldRange(this.handlingMode.topKRange);
            }
            return capabilities;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forBedrockConnection(connection, getId());
        }

        /**
         * A null modelType rejects every purpose, fine-tuning included. Otherwise fine-tuning is
         * answered by the canBeFineTuned flag, not by the type's purpose set, and every other
         * purpose is checked against that set.
         */
        @Override
        public boolean canBeUsedForPurpose(@Nonnull LLMUsagePurpose purpose) {
            if (this.modelType == null) {
                return false;
            }
            if (purpose.equals(LLMUsagePurpose.FINE_TUNING)) {
                return canBeFineTuned();
            }
            return this.modelType.matchesPurpose(purpose);
        }

        /**
         * Reports only the first failing check, in this order: blank id, then missing type, then
         * missing handling mode. An empty result means the descriptor is usable.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            }
            if (this.modelType == null) {
                return Optional.of("Missing model type");
            }
            if (this.handlingMode == null) {
                return Optional.of("Missing handling mode");
            }
            return Optional.empty();
        }

        /**
         * Returns a per-image price for the five built-in image generators, and 0 for a blank id
         * or any other id. For Titan, a missing height or width counts as 1408. The image is
         * priced low only below 1024*720 = 737,280 pixels. For example, 512x512 = 262,144 costs
         * 0.008, while the 1408x1408 default (1,982,464) costs 0.01.
         */
        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            if (StringUtils.isBlank(id)) {
                return 0;
            }
            if (this.id.equals(HardcodedBedrockModel.AWS_TITAN_IMAGE_GENERATOR_V1.id)) {
                double highQual = 0.01;
                double lowQual = 0.008;
                int nbPixels = (query.height == null ? 1408 : query.height) * (query.width == null ? 1408 : query.width);
                return nbPixels < 1024 * 720 ? lowQual : highQual;
            } else if (this.id.equals(HardcodedBedrockModel.STABILITY_STABLE_DIFFUSION_XL_V1.id)) {
                double lowQual = 0.04;
                double highQual = 0.08;
                // Quality is interpreted as the number of generation steps
                if (StringUtils.isNumeric(query.quality)) {
                    int steps = Integer.parseInt(query.quality);
                    return steps <= 50 ? lowQual : highQual;
                } else {
                    return lowQual;
                }
            } else if (this.id.equals(HardcodedBedrockModel.STABILITY_STABLE_IMAGE_CORE.id)) {
                return 0.04;
            } else if (this.id.equals(HardcodedBedrockModel.STABILITY_STABLE_DIFFUSION_3_LARGE.id)) {
                return 0.08;
            } else if (this.id.equals(HardcodedBedrockModel.STABILITY_STABLE_IMAGE_ULTRA.id)) {
                return 0.14;
            } else {
                // Unknown ids are logged and priced at zero rather than raising an error.
                logger.warn("Unknown pricing for Bedrock model: " + this.id);
                return 0;
            }
        }

        /**
         * Picks the first GenericLLMHandling constant, in declaration order, whose non-null
         * modelPrefix starts this model's id. It falls back to FULLY_CUSTOM when none matches.
         * Called on the base model, so the prefix test runs on the base id, not on the fine-tuned
         * remote id.
         */
        private GenericLLMHandling getHandlingMode() {
            return Arrays.stream(GenericLLMHandling.values())
                    .filter(glh -> glh.modelPrefix != null)
                    .filter(glh -> getId().startsWith(glh.modelPrefix))
                    .findFirst()
                    .orElse(GenericLLMHandling.FULLY_CUSTOM);
        }

        /**
         * Builds a descriptor for a model fine-tuned from this one. Its id is the remote model id
         * from the snippet, and this model's id is kept as baseModelId. The type, display name,
         * embedding size and token limit are carried over. supportsConverseAPI,
         * supportsSystemPrompt and inferenceProfile are not copied, so they keep their field
         * defaults.
         */
        @Override
        public BedrockModel toFineTunedModel(LLMModelSnippetData snippetData) {
            BedrockModel fineTunedModel = new BedrockModel();
            fineTunedModel.id = snippetData.llmSMInfo.remoteModelId;
            fineTunedModel.handlingMode = getHandlingMode();
            fineTunedModel.modelType = this.modelType;
            if (snippetData.deployment != null) {
                fineTunedModel.deploymentId = snippetData.deployment.deploymentId;
            }
            fineTunedModel.baseModelId = this.getId();
            fineTunedModel.isDKUFineTuned = true;
            fineTunedModel.canBeFineTuned = true;
            fineTunedModel.displayName = this.displayName;
            fineTunedModel.embeddingSize = this.embeddingSize;
            fineTunedModel.maxTokensLimit = this.maxTokensLimit;
            return fineTunedModel;
        }

        @Override
        public String getBaseModelId() {
            // Null for any model not produced by toFineTunedModel, even if baseModelId was set
            // some other way.
            return this.isDKUFineTuned ? this.baseModelId : null;
        }

        /**
         * Id actually sent for inference. Without a profile this is the plain id; with profile
         * "eu" and id "amazon.nova-lite-v1:0" it is "eu.amazon.nova-lite-v1:0".
         */
        public String getInferenceModelId() {
            if (Strings.isNullOrEmpty(inferenceProfile)) {
                return id;
            } else {
                return inferenceProfile + "." + id;
            }
        }
    }

    /**
     * Maps each Bedrock model category to the usage purposes it serves; canBeUsedForPurpose and
     * toModel test purposes against these sets.
     */
    public enum BedrockModelType {
        TEXT_MODEL(AbstractLLMConnection.PROMPT_DRIVEN_PURPOSE_SET),
        MULTIMODAL_MODEL(AbstractLLMConnection.PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION),
        TEXT_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        /**
         * The only type that matches two purposes, text and image embedding.
         */
        TEXT_IMAGE_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION, LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        IMAGE_GENERATION(EnumSet.of(LLMUsagePurpose.IMAGE_GENERATION));

        public final Set<LLMUsagePurpose> matchingPurposes;

        BedrockModelType(Set<LLMUsagePurpose> purposes) {
            matchingPurposes = purposes;
        }

        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return this.matchingPurposes.contains(purpose);
        }
    }

    public static class BedrockFineTuningSettings {
        public String roleARN;
        public String bucketName;

        /**
         * Both fields must be non-blank; null, empty and whitespace-only values all count as not
         * set up.
         */
        public boolean isSetup() {
            return !StringUtils.isBlank(bucketName) && !StringUtils.isBlank(roleARN);
        }
    }


    /**
     * User-declared model entry kept in params.customModels. Its useConverseAPI flag maps to
     * supportsConverseAPI on the descriptor.
     */
    public static class CustomBedrockModel extends CustomModel<BedrockModel> {
        public String id;
        public String displayName;
        public BedrockModelType modelType;
        public GenericLLMHandling handlingMode;
        public boolean useConverseAPI = false;
        public boolean supportsSystemPrompt = false;

        @Override
        public BedrockModel toModel() {
            BedrockModel model = new BedrockModel();
            // Runs first so that the explicit assignments below win over whatever the inherited
            // loader copies.
            model.loadFromCustomModel(this);
            model.id = this.id;
            model.displayName = this.displayName;
            model.modelType = this.modelType;
            model.canBeFineTuned = this.canBeFineTuned;
            model.handlingMode = this.handlingMode;
            model.supportsConverseAPI = this.useConverseAPI;
            model.supportsSystemPrompt = this.supportsSystemPrompt;
            return model;
        }

    }


    /**
     * Nothing in these params is expanded from variables.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    /**
     * Resolves credentials of the AWS credential type with a context holding only authCtx, then
     * converts them to SDK v2 AwsCredentials.
     */
    public AwsCredentials getAWSCredentials(AuthCtx authCtx) throws IOException, DKUSecurityException {
        final ConnectionWithAWSAuthCredentials.SerializableAWSCredential creds = this.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(authCtx, null), ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
        return creds.toAWSCredentials();
    }

    /**
     * The assert on the requested class runs only when assertions are enabled. Credentials are
     * taken from the linked EC2Connection and resolved with a fresh context that keeps only
     * authCtx; the rest of the incoming ctx is not passed on.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert clazz.isAssignableFrom(ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);

        final EC2Connection ec2Conn = getEC2Connection(ctx.authCtx);
        //We need to get the credentials from the S3 provider
        final ConnectionWithAWSAuthCredentials.SerializableAWSCredential creds = ec2Conn.getFullyResolvedCredentials_fsLike(new ConnectionWithBasicCredential.CredentialResolutionContext(ctx.authCtx, null),
                ConnectionWithAWSAuthCredentials.SerializableAWSCredential.class);
        return clazz.cast(creds);
    }

    public EC2Connection getEC2Connection(AuthCtx authCtx) throws IOException, DKUSecurityException {
        EC2Connection ec2Conn;
        // Wraps the lookup in a read transaction, joining one already open or starting a new one;
        // try-with-resources closes it even when the lookup throws.
        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            // Looks up the connection by the name in params.s3Connection, typed as EC2Connection
            // and checked against authCtx.
            ec2Conn = ConnectionsDAO.get().getMandatoryConnectionAs(authCtx, this.params.s3Connection, EC2Connection.class);
        }
        return ec2Conn;
    }

    /**
     * Borrows the linked connection's S3 client and re-points it at params.region, so S3 calls
     * target the Bedrock region rather than the linked connection's own.
     */
    public AmazonS3Client getS3Client(AuthCtx authCtx) throws IOException, DKUSecurityException, CodedException {
        EC2Connection ec2Connection = getEC2Connection(authCtx);
        AmazonS3Client s3client = ec2Connection.getS3Client(authCtx);
        s3client.setRegion(RegionUtils.getRegion(params.region));
        return s3client;
    }

    public BedrockConnectionParams params = new BedrockConnectionParams();

    public static final String connectionType = "Bedrock";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return this.params;
    }

    /**
     * Evaluates the constant's allowedModel lambda against this connection's params and unboxes
     * the result.
     */
    @Override
    protected boolean isHardcodedModelEnabled(HardcodedBedrockModel model) {
        return model.allowedModel.apply(this.params);
    }

    @Override
    protected DKULogger getLogger() {
        return BedrockConnection.logger;
    }

    /**
     * Lists every constant in declaration order, whatever its flag; filtering by flag happens
     * through isHardcodedModelEnabled.
     */
    @Override
    public List<HardcodedBedrockModel> listRawHardcodedModels() {
        return Arrays.asList(HardcodedBedrockModel.values());
    }

    public Optional<Boolean> getConverseFlag(BedrockModel model) {
        // Per-model custom property keyed by query type and model id. When present, it overrides
        // the supportsConverseAPI value taken from the enum or the custom entry.
        return getCustomPropertyFlag("useConverseAPI", QueryType.fromModel(model), model.id);
    }

    /**
     * Precedence: a non-empty per-model "inferenceProfile" property first, then a non-empty
     * params.inferenceProfile, otherwise empty. An empty-string property falls through to the
     * connection-wide value.
     */
    protected Optional<String> getInferenceProfile(BedrockModel model) {
        Optional<String> inferenceProfileFromProp = getCustomProperty("inferenceProfile", QueryType.fromModel(model), model.id).map(property -> property.value);

        if (inferenceProfileFromProp.isPresent() && !Strings.isNullOrEmpty(inferenceProfileFromProp.get())) {
            return inferenceProfileFromProp;
        } else if (!Strings.isNullOrEmpty(params.inferenceProfile)) {
            return Optional.of(params.inferenceProfile);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Defaults are loaded before the property overrides, so a custom property always wins over the
     * enum's Converse flag. The profile is applied to built-in ids unconditionally.
     */
    @Override
    protected BedrockModel loadRawHardcodedModel(HardcodedBedrockModel hardcodedModel) {
        BedrockModel model = hardcodedModel.toModel();
        loadDefaultHardcodedModelSettings(hardcodedModel, model);

        getConverseFlag(model).ifPresent(value -> model.supportsConverseAPI = value);
        getInferenceProfile(model).ifPresent(value -> model.inferenceProfile = value);

        return model;
    }

    @Override
    protected List<CustomBedrockModel> listRawCustomModels() {
        return params.customModels;
    }


    /**
     * Matches Bedrock inference-profile ARNs. The partition suffix may be empty or -us-gov, -cn,
     * -iso or -iso-b; the region (up to 20 characters) and the 12-digit account may each be empty.
     * The resource type is inference-profile or application-inference-profile, followed by one or
     * more letters, digits, '-', ':' or '.'.
     */
    private static final Pattern APPLICATION_INFERENCE_PATTERN = Pattern.compile(
            "^arn:aws(|-us-gov|-cn|-iso|-iso-b):bedrock:(|[0-9a-z-]{0,20}):(|[0-9]{12}):(inference-profile|application-inference-profile)/[a-zA-Z0-9-:.]+$"
    );
    /*
    The inference profile prefix is not applied if the custom model id is already an inference profile ARN.
     */
    private static void safeAddInferenceProfileToCustomModel(BedrockModel model, String inferenceProfile) {
        // The whole id must match. A custom id that is itself a profile ARN keeps inferenceProfile
        // unset, so getInferenceModelId returns it unprefixed.
        Matcher matcher = APPLICATION_INFERENCE_PATTERN.matcher(model.id);
        if (matcher.matches()) {
            logger.debug("Custom model id is an application inference profile. The cross-region inference profile prefix will not be applied to this model.");
        } else {
            model.inferenceProfile = inferenceProfile;
        }
    }

    @Override
    protected BedrockModel loadRawCustomModel(CustomBedrockModel rawCustomModel) {
        // Mirrors loadRawHardcodedModel, except that the inference profile goes through the ARN
        // check, since custom ids may already be profile ARNs.
        BedrockModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(rawCustomModel, model);

        getConverseFlag(model).ifPresent(value -> model.supportsConverseAPI = value);
        getInferenceProfile(model).ifPresent(value -> safeAddInferenceProfileToCustomModel(model, value));

        return model;
    }

    /**
     * Blank ids cost 0. Any id listed in customModels also costs 0, even when it equals a built-in
     * id. All other ids are priced by BedrockPricing.
     */
    public double getEstimatedImageGenerationCost(String model, LLMClient.ImageGenerationQuery query) {
        if (StringUtils.isBlank(model)) {
            return 0;
        }
        for (CustomBedrockModel customModel : params.customModels) {
            if (model.equals(customModel.id)) {
                return 0;
            }
        }

        return BedrockPricing.getBedrockImageGenerationCost(model, query);
    }

    /**
     * Encryption and decryption are no-ops here because this connection keeps no credentials of
     * its own; they come from the linked EC2Connection.
     */
    @Override
    public void encryptFields(PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) { }
    @Override
    public void decryptFields(PasswordEncryptionService cryptoService) { }

    /**
     * Static, so the nested BedrockModel and safeAddInferenceProfileToCustomModel can log without
     * an instance.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.bedrock");
}
