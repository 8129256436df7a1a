/*
 * Defines the Vertex AI LLM connection: its saved parameters, the custom models a user declares,
 * and the runtime models built from them. The base class pulls raw entries through
 * listRawCustomModels and turns each into a VertexModel via loadRawCustomModel. That conversion
 * looks up a bundled preset through the shared VertexPresetsConfig cache, which fills in
 * availability, web search support and default costs. Each VertexModel falls back on the
 * connection's params for endpoint location and region, and it computes its own costs and
 * capabilities. The connection part encrypts and decrypts the Google auth secrets and custom
 * headers, resolves credentials and delegates connection tests.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.connections.ConnectionWithBasicCredential.CredentialResolutionContext;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
import com.daltetra.dip.llm.online.vertex.VertexPricing;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class VertexAILLMConnection extends
        AbstractLLMConnection<VertexAILLMConnection.VertexModel, AbstractLLMConnection.IHardcodedConnectionModel, VertexAILLMConnection.CustomVertexModel>
        implements ConnectionWithGoogleAuthCredentials {

    /**
     * Every model's capabilities get this temperature range; the Gemini or Anthropic top-K range
     * is picked by handling mode in getModelCapabilities.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 1.0, .01);
    private static final EnrichedLLMStructuredRef.FieldRange GEMINI_TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(1.0, 40.0, 1.0);
    private static final EnrichedLLMStructuredRef.FieldRange ANTHROPIC_TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 500.0, 1.0);

    /**
     * Each constant carries a human-readable label in its label field.
     */
    public enum VertexWebSearchEngine {
        GOOGLE_SEARCH("Vertex Google Search"),
        ENTERPRISE_WEB_SEARCH("Vertex Web Grounding for Enterprise");

        public final String label;

        VertexWebSearchEngine(String label) {
            this.label = label;
        }
    }

    public static class VertexConnectionParams extends GoogleAuth2LLMParams {

        /**
         * Defaults to 8 when the saved connection does not set it.
         */
        public int maxParallelism = 8;

        public String project;
        public String region;
        /**
         * Models whose own endpointLocation is null use this value, through
         * VertexModel.getEffectiveEndpointLocation.
         */
        public VertexAIEndpointLocation defaultEndpointLocation = VertexAIEndpointLocation.REGIONAL;
        /**
         * Raw user-declared models, handed to the base class by listRawCustomModels.
         */
        public List<CustomVertexModel> models = new ArrayList<>();
        public boolean enableWebSearch = false;
        public VertexWebSearchEngine webSearchEngine = VertexWebSearchEngine.GOOGLE_SEARCH;
        public List<AbstractSQLConnection.CustomDatabaseProperty> customHeaders = new ArrayList<>();
        public String customURL;

        /**
         * Default OAuth2 scope for this connection's Google auth, fixed for every Vertex
         * connection.
         */
        @Override
        public String getDefaultOauth2Scope() {
            return "https://www.googleapis.com/auth/cloud-platform";
        }

    }

    public static class VertexPresetsConfig extends BaseLLMModelPresetsConfig<VertexModelPreset> {

        /**
         * One cache shared by all callers, loaded from the bundled presets resource and logged
         * through the connection's logger.
         */
        private static final ResourceCache<VertexPresetsConfig> presetsConfigCache = new ResourceCache<>("vertex_presets.json", VertexPresetsConfig.class, logger, "Loading Vertex AI presets");

        /**
         * Returns the cached presets without forcing a reload.
         */
        public static synchronized VertexPresetsConfig get() {
            return get(false);
        }

        /**
         * Synchronized, so concurrent callers cannot race each other on a forced reload of the
         * shared cache.
         */
        public static synchronized VertexPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    /**
     * Adds image generation pricing to a preset: a flat per-image cost, per-size costs keyed like
     * inferGeminiImageSize's results, and allowed aspect ratios.
     */
    public static class VertexModelPreset extends LLMModelPreset<CustomVertexModel, VertexDisplaySection> {
        public Double imageGenerationCost;
        public Map<String, Double> imageGenerationCosts;
        public Set<String> supportedImageAspectRatios;
    }

    public enum VertexDisplaySection {
        FLAGSHIP_MODELS, TEXT_EMBEDDING, IMAGE_GENERATION, OLDER_MODELS
    }

    public enum VertexAIEndpointLocation {
        REGIONAL, GLOBAL, US, EU;

        /**
         * Only US and EU map to a multi-region name; REGIONAL and GLOBAL return null.
         */
        public String getMultiRegionLocation() {
            return switch (this) {
                case US -> "us";
                case EU -> "eu";
                default -> null;
            };
        }
    }

    public enum VertexModelType {
        /**
         * Only GEMINI_CHAT accepts system prompts; embedding and image generation types report
         * false for handlesSystemMessage.
         */
        GEMINI_CHAT(PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION, true),
        TEXT_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION), false),
        TEXT_IMAGE_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION, LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION), false),
        TEXT_IMAGE_EMBEDDING_EXTRACTION_V2(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION, LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION), false),
        IMAGE_GENERATION(EnumSet.of(LLMUsagePurpose.IMAGE_GENERATION), false),
        ;

        public final Set<LLMUsagePurpose> matchingPurposes;
        public final boolean handleSystemPrompts;

        VertexModelType(Set<LLMUsagePurpose> matchingPurposes, boolean handleSystemPrompts) {
            this.matchingPurposes = matchingPurposes;
            this.handleSystemPrompts = handleSystemPrompts;
        }

        /**
         * Exact membership test on the type's fixed purpose set, for example GEMINI_CHAT matching
         * IMAGE_INPUT only if that purpose is in PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION.
         */
        public boolean matchesPurpose(@NonNull LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    public enum VertexModelHandlingMode {
        /**
         * Each mode carries the Vertex publisher name used for its models.
         */
        GEMINI("google"), ANTHROPIC("anthropic");

        private final String vertexPublisher;

        VertexModelHandlingMode(String vertexPublisher) {
            this.vertexPublisher = vertexPublisher;
        }

        public String getVertexPublisher() {
            return vertexPublisher;
        }
    }

    public enum GeminiThinkingProfile {

        /**
         * Each profile lists provider model ids it applies to and how thinking is controlled:
         * budget-based or level-based, with a level to send when reasoning is disabled.
         */
        LEGACY_BUDGET(true, true, null,
                "gemini-2.5-flash", "gemini-2.5-pro"),
        BUDGET_WITHOUT_IMPLICIT_THOUGHTS(true, false, null,
                "gemini-2.5-flash-lite"),
        LEVEL_MINIMAL(false, true, "minimal",
                "gemini-3-flash-preview", "gemini-3.1-flash-lite",
                "gemini-3.5-flash", "gemini-3.5-flash-lite",
                "gemini-3.6-flash"),
        LEVEL_LOW(false, true, "low",
                "gemini-3.1-pro-preview",
                "gemini-3.7-flash", "gemini-3.8-flash"),

        ;

        public final Set<String> providerModelIds;
        public final boolean usesThinkingBudget;
        public final boolean supportsThoughtsWithoutExplicitReasoning;
        public final @Nullable String thinkingLevelWhenDisabled;

        GeminiThinkingProfile(
                boolean usesThinkingBudget,
                boolean supportsThoughtsWithoutExplicitReasoning,
                @Nullable String thinkingLevelWhenDisabled,
                String... providerModelIds) {
            // Set.of throws IllegalArgumentException if one profile lists the same id twice; an id
            // repeated across profiles resolves to the first profile in declaration order.
            this.providerModelIds = Set.of(providerModelIds);
            this.usesThinkingBudget = usesThinkingBudget;
            this.supportsThoughtsWithoutExplicitReasoning = supportsThoughtsWithoutExplicitReasoning;
            this.thinkingLevelWhenDisabled = thinkingLevelWhenDisabled;
        }

        /**
         * Matches on the exact provider model id, with no prefix matching. A null id or an id not
         * listed anywhere, e.g. "gemini-2.0-flash", falls through to LEVEL_LOW.
         */
        public static GeminiThinkingProfile forProviderModelId(String providerModelId) {
            if (providerModelId != null) {
                for (GeminiThinkingProfile profile : values()) {
                    if (profile.providerModelIds.contains(providerModelId)) {
                        return profile;
                    }
                }
            }
            return LEVEL_LOW;
        }
    }

    /**
     * User-declared model as saved in the connection params; toModel turns it into the runtime
     * VertexModel.
     */
    public static class CustomVertexModel extends CustomModel<VertexModel> {
        public String id;
        /**
         * When blank, getProviderId falls back to id.
         */
        public String providerId; // the vertex model id, which may not coincide with id for custom models
        public String presetId;
        public boolean enabled = true;

        public String displayName;
        public boolean isReasoning = false;
        /**
         * An explicit true or false overrides the preset; null defers to it.
         */
        public @Nullable Boolean supportsWebSearch; // null means from preset
        public VertexAIEndpointLocation endpointLocation;
        public String region;
        public VertexModelType modelType;
        public VertexModelHandlingMode handlingMode = VertexModelHandlingMode.GEMINI;

        // costs
        public boolean useDefaultCosts = true;
        public Double imageGenerationCost;
        public Map<String, Double> imageGenerationCosts;

        @Override
        public String getProviderId() {
            return StringUtils.defaultIfBlank(providerId, id);
        }

        /**
         * Copies the saved fields, then enriches from the preset named by presetId; a blank
         * presetId skips the lookup and behaves like an unknown preset.
         */
        @Override
        public VertexModel toModel() {
            var model = new VertexModel();
            model.loadFromCustomModel(this);

            model.id = id;
            model.enabled = enabled;
            model.providerId = getProviderId();
            model.displayName = displayName;

            model.modelType = modelType;
            model.handlingMode = handlingMode;
            model.isReasoning = isReasoning;

            model.endpointLocation = endpointLocation;
            model.region = region;

            model.imageGenerationCost = imageGenerationCost;
            model.imageGenerationCosts = imageGenerationCosts;

            Optional<VertexModelPreset> matchingPreset = StringUtils.isBlank(presetId) ? Optional.empty() :
                    VertexPresetsConfig.get().findPresetById(presetId);

            // Availability is only overwritten when a preset matches; otherwise whatever
            // loadFromCustomModel left stays.
            matchingPreset.ifPresent(p -> model.availability = p.availability);

            // Example: supportsWebSearch null with a preset whose model flag is null gives false,
            // as does a missing preset.
            model.supportsWebSearch = supportsWebSearch != null ? supportsWebSearch :
                    matchingPreset.map(p -> Boolean.TRUE.equals(p.model.supportsWebSearch)).orElse(false);

            // Image generation costs always come from the preset, whatever useDefaultCosts says,
            // and become null when no preset matches.
            if (modelType == VertexModelType.IMAGE_GENERATION) {
                // directly use the one from the preset
                model.promptCost = matchingPreset.map(p -> p.promptCost).orElse(null);
                model.completionCost = matchingPreset.map(p -> p.completionCost).orElse(null);
                model.imageGenerationCost = matchingPreset.map(p -> p.imageGenerationCost).orElse(null);
                model.imageGenerationCosts = matchingPreset.map(p -> p.imageGenerationCosts).orElse(null);
            } else if (useDefaultCosts) {
                // Chat models without a preset get zero prompt and completion costs rather than
                // null.
                if (modelType == VertexModelType.GEMINI_CHAT) {
                    model.promptCost = matchingPreset.map(p -> p.promptCost).orElse(0d);
                    model.completionCost = matchingPreset.map(p -> p.completionCost).orElse(0d);
                } else if (modelType == VertexModelType.TEXT_EMBEDDING_EXTRACTION ||
                        modelType == VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION ||
                        modelType == VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION_V2) {
                    model.embeddingCost = matchingPreset.map(p -> p.embeddingCost).orElse(0d);
                    model.imageEmbeddingCost = matchingPreset.map(p -> p.imageEmbeddingCost).orElse(0d);
                } else if (modelType == VertexModelType.IMAGE_GENERATION) {
                    model.promptCost = matchingPreset.map(p -> p.promptCost).orElse(VertexPricing.getVertexPromptCostPer1kTokens(model.getProviderId()));
                    model.completionCost = matchingPreset.map(p -> p.completionCost).orElse(0d);
                    model.imageGenerationCost = matchingPreset.map(p -> p.imageGenerationCost).orElse(null);
                    model.imageGenerationCosts = matchingPreset.map(p -> p.imageGenerationCosts).orElse(null);
                }
            }

            return model;
        }
    }

    /**
     * Runtime model used for queries; built by CustomVertexModel.toModel and then completed by
     * loadDefaultCustomModelSettings.
     */
    public static class VertexModel extends BaseModel {

        public String providerId;
        public VertexModelType modelType;
        public VertexModelHandlingMode handlingMode = VertexModelHandlingMode.GEMINI;
        public boolean isReasoning = false;
        public boolean supportsWebSearch = false;
        public VertexAIEndpointLocation endpointLocation;
        public String region;
        public Double imageGenerationCost;
        public Map<String, Double> imageGenerationCosts;

        @Override
        public String getProviderId() {
            return providerId;
        }

        /**
         * The model's own location wins; otherwise the connection default, which is REGIONAL
         * unless changed.
         */
        public VertexAIEndpointLocation getEffectiveEndpointLocation(VertexConnectionParams connectionParams) {
            return endpointLocation != null ? endpointLocation : connectionParams.defaultEndpointLocation;
        }

        /**
         * The model's own region is only used when the model also sets its own endpointLocation;
         * with a null endpointLocation the connection region applies even if region is set. A
         * blank model region also falls back to the connection region.
         */
        public String getEffectiveRegion(VertexConnectionParams connectionParams) {
            if (endpointLocation == null) {
                return connectionParams.region;
            }
            return StringUtils.isNotBlank(region) ? region : connectionParams.region;
        }

        /**
         * Treats a null handling mode as GEMINI so older saved models keep working.
         */
        public VertexModelHandlingMode getEffectiveHandlingMode() {
            return handlingMode == null ? VertexModelHandlingMode.GEMINI : handlingMode;
        }

        /**
         * In Anthropic mode the cache read and write token counts are dropped, so cached tokens
         * add nothing to the estimate.
         */
        @Override
        public double getEstimatedCompletionCost(Integer promptTokensCount, Integer completionTokensCount, Integer cacheReadInputTokensCount, Integer cacheWriteInputTokensCount) {
            return getEffectiveHandlingMode() == VertexModelHandlingMode.ANTHROPIC ?
                    super.getEstimatedCompletionCost(promptTokensCount, completionTokensCount, null, null) :
                    super.getEstimatedCompletionCost(promptTokensCount, completionTokensCount, cacheReadInputTokensCount, cacheWriteInputTokensCount);
        }

        /**
         * Text is priced per 1000 characters: 2000 characters at embeddingCost 0.0001 gives 2000 *
         * 0.0001 / 1000 = 0.0000002. At most one image is counted, and only for the two text-image
         * types; a null cost counts as zero.
         */
        public double getVertexEstimatedEmbeddingCost(LLMClient.EmbeddingQuery query) {
            double estimatedCost = query.hasText() ? query.text.length() * ((embeddingCost != null) ? embeddingCost : 0) / 1000D : 0D;
            int nbImages = query.hasImage() ? 1 : 0;
            double imageEmbeddingCost = 0D;
            if (modelType == VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION || modelType == VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION_V2) {
                imageEmbeddingCost = (this.imageEmbeddingCost != null) ? this.imageEmbeddingCost : 0;
            }
            estimatedCost += nbImages * imageEmbeddingCost;
            return estimatedCost;
        }

        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            return getEstimatedImageGenerationCost(query, null);
        }

        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query, Integer gptQueryCount) {
            return getEstimatedImageGenerationCost(query, gptQueryCount, null);
        }

        /**
         * The per-size cost wins over the flat cost when the inferred size is a key in the map.
         * Example: 2 images at 1024x1024 with "1K" priced 0.04 gives 0.08. Adding gptQueryCount
         * 500 at promptCost 0.001 adds 500 * 0.001 / 1000 = 0.0005. Completion tokens are priced
         * the same way.
         */
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query, Integer gptQueryCount, Integer completionTokensCount) {
            // A missing image count means one image.
            int nbImages = query.nbImagesToGenerate != null ? query.nbImagesToGenerate : 1;
            String imageSize = inferGeminiImageSize(query.width, query.height);
            double costPerImage = (imageGenerationCosts != null && imageGenerationCosts.containsKey(imageSize)) ?
                    imageGenerationCosts.get(imageSize) :
                    (imageGenerationCost != null ? imageGenerationCost : 0);
            double totalCost = costPerImage * nbImages;
            if (promptCost != null && gptQueryCount != null) {
                totalCost += gptQueryCount * promptCost / 1000D;
            }
            if (completionCost != null && completionTokensCount != null) {
                totalCost += completionTokensCount * completionCost / 1000D;
            }
            return totalCost;
        }

        /**
         * Buckets by total pixels: 512x512 = 262,144 is under 524,288, so "512". 1024x1024 =
         * 1,048,576 is under 2,097,152, so "1K". 2048x2048 = 4,194,304 is under 8,388,608, so
         * "2K"; anything larger is "4K".
         */
        public static String inferGeminiImageSize(Integer width, Integer height) {
            if (width == null || height == null) {
                // defaults to 1K when the size is unknown
                return "1K";
            }
            // Widening to long before multiplying keeps large dimensions from overflowing int.
            long totalPixels = (long) width * height;
            if (totalPixels < 512L * 1024) {
                return "512";
            }
            if (totalPixels < 2L * 1024 * 1024) {
                return "1K";
            }
            if (totalPixels < 8L * 1024 * 1024) {
                return "2K";
            }
            return "4K";
        }

        /**
         * Checks run in this order and only the first failure is reported.
         */
        @Override
        public Optional<String> getInvalidityReason() {
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            }
            if (StringUtils.isBlank(getProviderId())) {
                return Optional.of("Empty provider id");
            }
            if (modelType == null) {
                return Optional.of("Missing model type");
            }
            if (getEffectiveHandlingMode() == VertexModelHandlingMode.ANTHROPIC && modelType != VertexModelType.GEMINI_CHAT) {
                return Optional.of("Anthropic handling mode is only supported for text generation models");
            }
            return Optional.empty();
        }

        /**
         * Needs a non-null modelType, the condition getInvalidityReason reports as "Missing model
         * type".
         */
        @Override
        public @NonNull ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();

            capabilities.handlesSystemMessage = modelType.handleSystemPrompts;
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.availability = availability;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = getEffectiveHandlingMode() == VertexModelHandlingMode.GEMINI ? GEMINI_TOP_K_RANGE : ANTHROPIC_TOP_K_RANGE;
            capabilities.isReasoning = isReasoning;

            // A web-search-capable model exposes the Vertex web search tool as its only LLM-side
            // tool.
            if (supportsWebSearch) {
                capabilities.llmSideTools = List.of(WebSearchToolUtils.WebSearchTool.VERTEX.asLlmSideTool());
            }

            return capabilities;
        }

        @Override
        public @NonNull LLMStructuredRef asStructuredRef(@NonNull String connection) {
            return LLMStructuredRef.forVertexConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            return modelType.matchesPurpose(purpose);
        }
    }

    /**
     * Empty, so nothing in these params is expanded from global variables at DAO level.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext globalVarsCtx) {
    }

    /**
     * Delegates to the Google auth rules shared through ConnectionWithGoogleAuthCredentials.
     */
    @Override
    public boolean mustResolveOnDSSHost() {
        return mustResolveGoogleAuthOnDSSHost();
    }

    /**
     * A connection with refresh token rotation must resolve on the backend, whatever the base
     * class decides.
     */
    @Override
    public boolean mustResolveOnBackend() {
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    /**
     * The assert only runs with assertions enabled; otherwise an incompatible target type fails at
     * the cast with ClassCastException.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(CredentialResolutionContext ctx, Class<T> targetTypeClass) throws DKUSecurityException, IOException, SQLException {
        assert targetTypeClass.isAssignableFrom(SerializableGoogleAuthCredentials.class);

        SerializableGoogleAuthCredentials creds = getResolvedCredential(ctx);

        return targetTypeClass.cast(creds);
    }

    /**
     * Saved connection parameters; the custom models, secrets and headers read below all live
     * here.
     */
    public VertexConnectionParams params = new VertexConnectionParams();

    public static final String connectionType = "VertexAILLM";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    /**
     * Wraps params on each call, so the auth view always reflects the current params.
     */
    @Override
    public @NonNull GoogleAuth2Params getGoogleAuth2NonResolvedParams() {
        return new SimpleGoogleAuth2Params(params);
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return ExternalInfrasUtils.getProxy(this);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected List<CustomVertexModel> listRawCustomModels() {
        return params.models;
    }

    /**
     * Builds from the saved entry first, then applies the base class defaults for the given auth
     * context.
     */
    @Override
    protected VertexModel loadRawCustomModel(AuthCtx authCtx, CustomVertexModel rawCustomModel) {
        VertexModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    /**
     * Fixed value, independent of any connection parameter.
     */
    @Override
    protected double getCustomWebSearchCostPer1kOrDefault() {
        return 14d;
    }

    /**
     * True only when credentials are per user and auth is OAuth; other auth types in per-user mode
     * return false.
     */
    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return credentialsMode == DSSConnection.CredentialsMode.PER_USER && params.authType == AuthType.OAUTH;
    }

    /**
     * Both secret fields are passed to decryptIfEncrypted, and custom header properties are
     * decrypted through params using the same context. Each secret's access context names this
     * connection and the field for the secret manager.
     */
    @Override
    protected void decryptLocalFields(CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name)
                        .field("OAuth2 client secret")
                        .build(),
                params.oauth2ClientSecret);
        params.appSecretContent = cryptoService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                        .authCtx(ctx.authCtx)
                        .connection(type, name)
                        .field("Secret content")
                        .build(),
                params.appSecretContent);
        params.decryptProperties(this, ctx, params.customHeaders, cryptoService);
    }

    /**
     * The client secret goes through encryptIfNotEncryptedOrEmpty. The app secret content is
     * encrypted only when isInlineJsonOrSecretReference accepts it, and is stored unchanged
     * otherwise.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption()
                        .authCtx(authCtx)
                        .connection(type, name)
                        .field("OAuth2 client secret")
                        .build(),
                params.oauth2ClientSecret);

        if (isInlineJsonOrSecretReference(params.appSecretContent)) {
            params.appSecretContent = cryptoService.encryptIfNotEncryptedOrEmpty(
                    DKUSecretAccessCtx.forEncryption()
                            .authCtx(authCtx)
                            .connection(type, name)
                            .field("Secret content")
                            .build(),
                    params.appSecretContent);
        }
        params.encryptProperties(this, params.customHeaders, cryptoService, authCtx);
    }

    /**
     * Accepts non-blank values that are either JSON, as checked by the shared Google auth helper,
     * or start with the "dku-secret:" prefix.
     */
    private static boolean isInlineJsonOrSecretReference(String value) {
        return StringUtils.isNotBlank(value) &&
               (ConnectionWithGoogleAuthCredentials.isJson(value) || value.startsWith("dku-secret:"));
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.vertex");


    /**
     * The test itself is delegated to the connections test service's Vertex-specific check.
     */
    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testVertexAILLM(this, authCtx);
    }

}
