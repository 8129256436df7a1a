/*
 * Describes a Vertex-backed LLM connection: its settings, its authentication through Google
 * credentials, and the list of models it offers. Built-in models come from an enum, where each
 * entry is switched on by its own flag in the params. User-defined models come from the params
 * list. Both kinds are turned into VertexModel objects by the inherited load methods. VertexModel
 * estimates cost and reports capabilities from its VertexModelType. Secret fields are encrypted
 * before storage and decrypted after loading through the supplied crypto service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.externalinfras.ExternalInfrasUtils;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.llm.online.vertex.VertexPricing;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class VertexAILLMConnection extends AbstractLLMConnection<VertexAILLMConnection.VertexModel, VertexAILLMConnection.HardcodedVertexModel, VertexAILLMConnection.CustomVertexModel> implements ConnectionWithGoogleAuthCredentials {

    /**
     * Limits handed to callers through getModelCapabilities: temperature from 0 to 1 in steps of
     * 0.01, so 0.37 is a valid value but 0.375 is off the step grid.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0d, 1d, 0.01d);

    /**
     * Top-k runs from 1 to 40 in whole steps; it is shared by every VertexModel regardless of its
     * type.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(1d, 40d, 1d);

    /**
     * Holds the saved settings of one connection; the OAuth2 and service-account getters below
     * simply return the matching public fields, so the Google auth code reads these values
     * directly.
     */
    public static class VertexConnectionParams extends AbstractLLMConnectionParams implements ConnectionWithGoogleAuthCredentials.IGoogleAuth2Params {

        public String region = "us-central1";

        public int maxParallelism = 8;

        public String project;

        /**
         * Each allow flag is read by the lambda of one HardcodedVertexModel entry; only the two
         * text embedding models default to enabled, so a fresh connection offers nothing else
         * until the other flags are set.
         */
        public boolean allowGeminiFlash15 = false;

        public boolean allowGeminiPro15 = false;

        public boolean allowGeminiFlash20Exp = false;

        public boolean allowGeminiFlash20 = false;

        public boolean allowGeminiFlashLite20 = false;

        public boolean allowGeminiFlash20ThinkingExp = false;

        public boolean allowImagen3 = false;
        public boolean allowImagen3Fast = false;

        public boolean allowTextEmb = true;
        public boolean allowTextMultilangEmb = true;

        public boolean allowMultimodalEmb = false;

        public List<String> otherModelIds = new ArrayList<>();

        /**
         * Returned as-is by listRawCustomModels, so edits to this list change the models the
         * connection exposes.
         */
        public List<CustomVertexModel> customModels = new ArrayList<>();

        /**
         * With OAUTH and per-user credentials mode, actuallyHasPerUserOAuth2Credential returns
         * true; the default KEYPAIR never does.
         */
        public AuthType authType = AuthType.KEYPAIR;

        public String oauth2ClientId;

        /**
         * Stored encrypted; encryptFields and decryptFields convert it in place.
         */
        public String oauth2ClientSecret;

        public String oauth2Scope;

        public String oauth2AuthorizationEndpoint;

        public String oauth2tokenEndpoint;

        public boolean refreshTokenRotation;

        /**
         * Decrypted whenever it is encrypted, but encrypted only when it is non-blank JSON, so
         * other content stays as plain text in storage.
         */
        public String appSecretContent;

        public String serviceAccountEmail;

        public HTTPBasedLLMNetworkSettings networkSettings = new HTTPBasedLLMNetworkSettings();

        @Override
        public AuthType getAuthType() {
            return authType;
        }

        @Override
        public String getOauth2ClientId() {
            return oauth2ClientId;
        }

        @Override
        public String getOauth2ClientSecret() {
            return oauth2ClientSecret;
        }

        @Override
        public String getOauth2Scope() {
            return oauth2Scope;
        }

        @Override
        public String getOauth2AuthorizationEndpoint() {
            return oauth2AuthorizationEndpoint;
        }

        @Override
        public String getOauth2TokenEndpoint() {
            return oauth2tokenEndpoint;
        }

        @Override
        public String getAppSecretContent() {
            return appSecretContent;
        }

        @Override
        public String getServiceAccountEmail() {
            return serviceAccountEmail;
        }

        /**
         * Scope used when no oauth2Scope is configured, granting broad cloud-platform access.
         */
        @Override
        public String getDefaultOauth2Scope() {
            return "https://www.googleapis.com/auth/cloud-platform";
        }

        @Override
        public boolean getRefreshTokenRotation() {
            return refreshTokenRotation;
        }
    }

    /**
     * Intentionally does nothing: none of these params are expanded from global variables at DAO
     * level.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    public boolean mustResolveOnDSSHost() {
        return mustResolveGoogleAuthOnDSSHost();
    }

    /**
     * A rotating refresh token forces resolution on the backend even if the parent class would not
     * require it.
     */
    @Override
    public boolean mustResolveOnBackend() {
        return hasRefreshTokenRotation() || super.mustResolveOnBackend();
    }

    /**
     * Supports only the Google credentials type; the assert checks, when assertions are enabled,
     * that the requested class can hold SerializableGoogleAuthCredentials, and cast then fails for
     * any other class.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert(clazz.isAssignableFrom(SerializableGoogleAuthCredentials.class));
        SerializableGoogleAuthCredentials creds = getResolvedCredential(ctx.authCtx);
        return clazz.cast(creds);
    }

    /**
     * Built-in model catalogue; the order of the entries is the order in which
     * listRawHardcodedModels returns them.
     */
    public enum HardcodedVertexModel implements IHardcodedConnectionModel<VertexModel> {

        GEMINI_FLASH_20("gemini-2.0-flash", "Gemini 2.0 Flash", VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiFlash20),
        GEMINI_FLASH_LITE_20("gemini-2.0-flash-lite", "Gemini 2.0 Flash-Lite", VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiFlashLite20),

        GEMINI_FLASH_15("gemini-1.5-flash", "Gemini 1.5 Flash (deprecated / scheduled for retirement on Sept 24th, 2025)",  VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiFlash15),
        GEMINI_PRO_15("gemini-1.5-pro", "Gemini 1.5 Pro (deprecated / scheduled for retirement on Sept 24th, 2025)", VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiPro15),

        GEMINI_FLASH_20_THINKING_EXP("gemini-2.0-flash-thinking-exp-01-21", "Gemini 2.0 Flash Thinking Mode Experimental", VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiFlash20ThinkingExp),

        IMAGEN_3_001("imagen-3.0-generate-001", "Imagen 3", VertexModelType.IMAGE_GENERATION, vp -> vp.allowImagen3),
        IMAGEN_3_FAST_001("imagen-3.0-fast-generate-001", "Imagen 3 Fast", VertexModelType.IMAGE_GENERATION, vp -> vp.allowImagen3Fast),

        /**
         * Both text embedding entries carry a 2048 token limit; all other entries pass through the
         * four-argument constructor and get null.
         */
        TEXT_EMBEDDING("text-embedding-004", "Text embedding", VertexModelType.TEXT_EMBEDDING_EXTRACTION, vp -> vp.allowTextEmb, 2048),
        TEXT_MULTILANG_EMBEDDING("text-multilingual-embedding-002", "Text embedding (multilingual)", VertexModelType.TEXT_EMBEDDING_EXTRACTION, vp -> vp.allowTextMultilangEmb, 2048),
        MULTIMODAL_EMBEDDING("multimodalembedding@001", "Multimodal embedding", VertexModelType.TEXT_IMAGE_EMBEDDING_EXTRACTION, vp -> vp.allowMultimodalEmb),

        GEMINI_FLASH_20_EXP("gemini-2.0-flash-exp", "Gemini 2.0 Flash Experimental (deprecated)",  VertexModelType.GEMINI_CHAT, vp -> vp.allowGeminiFlash20Exp);

        public final String id;

        public final String displayName;

        public final VertexModelType modelType;

        public final Integer maxTokensLimit;

        /**
         * Maps the connection params to this model's allow flag; isHardcodedModelEnabled applies
         * it.
         */
        public final Function<VertexConnectionParams, Boolean> allowedModel;

        HardcodedVertexModel(String id, String displayName, VertexModelType modelType, Function<VertexConnectionParams, Boolean> allowedModel) {
            this(id, displayName, modelType, allowedModel, null);
        }

        HardcodedVertexModel(String id, String displayName, VertexModelType modelType, Function<VertexConnectionParams, Boolean> allowedModel, Integer maxTokensLimit) {
            this.id = id;
            this.displayName = displayName;
            this.modelType = modelType;
            this.allowedModel = allowedModel;
            this.maxTokensLimit = maxTokensLimit;
        }

        /**
         * Builds a fresh VertexModel on each call, so callers can change the result without
         * affecting the enum.
         */
        @Override
        public VertexModel toModel() {
            VertexModel model = new VertexModel();
            model.id = id;
            model.displayName = displayName;
            model.modelType = modelType;
            model.maxTokensLimit = maxTokensLimit;
            return model;
        }
    }

    /**
     * The enum VertexModelType represents the different roles a model plays.
     * Each type lists the purposes matching a model of this type.
     */
    public enum VertexModelType {
        /**
         * Only chat models accept system prompts; the embedding and image types set
         * handleSystemPrompts to false.
         */
        GEMINI_CHAT(PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION, true),
        TEXT_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION), false),
        TEXT_IMAGE_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION, LLMUsagePurpose.IMAGE_EMBEDDING_EXTRACTION), false),
        IMAGE_GENERATION(EnumSet.of(LLMUsagePurpose.IMAGE_GENERATION), false);

        public final Set<LLMUsagePurpose> matchingPurposes;
        public final boolean handleSystemPrompts;

        VertexModelType(final Set<LLMUsagePurpose> matchingPurposes, boolean handleSystemPrompts) {
            this.matchingPurposes = matchingPurposes;
            this.handleSystemPrompts = handleSystemPrompts;
        }

        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return this.matchingPurposes.contains(purpose);
        }
    }

    public static class CustomVertexModel extends CustomModel<VertexModel> {

        public String id;

        public String displayName;

        public VertexModelType modelType;

        /**
         * loadFromCustomModel runs first so that id, displayName and modelType set afterwards win
         * over anything it copied.
         */
        @Override
        public VertexModel toModel() {
            VertexModel model = new VertexModel();
            model.loadFromCustomModel(this);
            model.id = id;
            model.displayName = displayName;
            model.modelType = modelType;
            return model;
        }
    }

    public static class VertexModel extends BaseModel {
        public VertexModelType modelType;

        /**
         * Token-count estimation is not supported; callers must use
         * getVertexEstimatedCompletionCost, which also needs the messages and the response.
         */
        @Override
        public double getEstimatedCompletionCost(Integer promptCount, Integer completionCount) {
            throw new UnsupportedOperationException("Vertex Model does not support tokens cost estimation " + getClass());
        }

        /**
         * Prefers per-1k-token prices when both are known for this id; for example 2000 prompt
         * tokens at 0.5 plus 400 completion tokens at 1.5 gives 1.0 + 0.6 = 1.6.
         */
        public double getVertexEstimatedCompletionCost(List<LLMClient.ChatMessage> chatMessages, LLMClient.SimpleCompletionResponse scr) {
            Double promptCost = VertexPricing.getVertexPromptCostPer1kTokens(this.id);
            Double completionCost = VertexPricing.getVertexAICompletionCostPer1kTokens(this.id);
            if (promptCost != null && completionCost != null) {
                double totalCost = 0;
                // A missing token count contributes nothing, so a response without counts is
                // costed at 0 even when prices exist.
                if (scr.promptTokens != null) {
                    totalCost += promptCost * scr.promptTokens / 1000.0;
                }
                if (scr.completionTokens != null) {
                    totalCost += (completionCost * scr.completionTokens / 1000);
                }
                return totalCost;
            } else {
                // Fallback to character-based pricing
                int inputChars = chatMessages.stream()
                    .map(c -> c.getTextEvenIfNotTextOnly())
                    .collect(Collectors.joining("\n"))
                    .replaceAll(" ", "")
                    .length();
                // Output characters are counted with spaces kept, unlike the input.
                int outputChars = scr.text.length();
                promptCost = VertexPricing.getVertexPromptCostPer1kChars(this.id);
                completionCost = VertexPricing.getVertexAICompletionCostPer1kChars(this.id);

                if (promptCost != null && completionCost != null) {
                    return(promptCost * inputChars + completionCost * outputChars) / 1000;
                }
            }
            // Reached when neither token prices nor character prices are known for both
            // directions.
            return 0;
        }

        @Override
        public double getEstimatedEmbeddingCost(Integer promptTokens, int nb_images) {
            throw new UnsupportedOperationException("Vertex Model does not support tokens cost estimation " + getClass());
        }

        @Override
        public double getEstimatedImageGenerationCost(LLMClient.ImageGenerationQuery query) {
            // A blank id returns 0 without logging.
            if (StringUtils.isBlank(this.id)) {
                return 0;
            }
            // Flat price per image generation call; the query itself does not affect the result.
            if (HardcodedVertexModel.IMAGEN_3_001.id.equals(this.id)) {
                return 0.04;
            }
            if (HardcodedVertexModel.IMAGEN_3_FAST_001.id.equals(this.id)) {
                return 0.02;
            }
            // Any other id, including a custom image model, is costed at 0 and logged.
            logger.warn("Unknown pricing for VertexAI model: " + id);
            return 0;
        }

        /**
         * Cost is text characters times the per-1k rate plus at most one image; for example 500
         * characters at 0.1 per 1k plus one image at 0.2 gives 0.05 + 0.2 = 0.25.
         */
        public double getVertexEstimatedEmbeddingCost(LLMClient.EmbeddingQuery query) {
            int textCharactersCount = query.hasText() ? query.text.length() : 0;
            double textEmbeddingCost = VertexPricing.getVertexAIEmbeddingCostPer1KChars(this.id);
            int nbImages = query.hasImage() ? 1: 0;
            double imageEmbeddingCost = VertexPricing.getVertexAIEmbeddingCostPerImage(this.id);
            return textCharactersCount * textEmbeddingCost / 1000 + nbImages * imageEmbeddingCost;
        }

        /**
         * Capabilities come from the model type: system-message support from handleSystemPrompts,
         * image input from the purpose set.
         */
        @Override
        public AbstractLLMConnection.ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new AbstractLLMConnection.ModelCapabilities();
            capabilities.handlesSystemMessage = modelType.handleSystemPrompts;
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            return capabilities;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forVertexConnection(connection, getId());
        }

        /**
         * Purpose support depends only on modelType, so two models of the same type always answer
         * alike.
         */
        @Override
        public boolean canBeUsedForPurpose(@Nonnull LLMUsagePurpose purpose) {
            return modelType.matchesPurpose(purpose);
        }
    }

    public VertexConnectionParams params = new VertexConnectionParams();

    /**
     * Type key returned by getType.
     */
    public static final String connectionType = "VertexAILLM";

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Nonnull
    @Override
    public GoogleAuth2Params getGoogleAuth2NonResolvedParams() {
        // Wraps the raw, unresolved params so the Google auth code can read them through the
        // interface.
        return new ConnectionWithGoogleAuthCredentials.SimpleGoogleAuth2Params(params);
    }

    @Override
    public ProxySettings getProxySettingsFromConnection() {
        return ExternalInfrasUtils.getProxy(this);
    }

    /**
     * Evaluated against the current params on each call, so changing a flag takes effect
     * immediately.
     */
    @Override
    protected boolean isHardcodedModelEnabled(HardcodedVertexModel vtxModel) {
        return vtxModel.allowedModel.apply(params);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    protected List<HardcodedVertexModel> listRawHardcodedModels() {
        return Arrays.asList(HardcodedVertexModel.values());
    }

    @Override
    protected List<CustomVertexModel> listRawCustomModels() {
        return this.params.customModels;
    }

    /**
     * The default settings are applied after toModel so that they can build on the id, name and
     * type already set.
     */
    @Override
    protected VertexModel loadRawHardcodedModel(HardcodedVertexModel hardcodedModel) {
        VertexModel model = hardcodedModel.toModel();
        loadDefaultHardcodedModelSettings(hardcodedModel, model);
        return model;
    }

    /**
     * Applies the same order as for built-in models: convert first, then apply the default
     * custom-model settings.
     */
    @Override
    protected VertexModel loadRawCustomModel(final CustomVertexModel rawCustomModel) {
        final VertexModel model = rawCustomModel.toModel();
        loadDefaultCustomModelSettings(rawCustomModel, model);
        return model;
    }

    @Override
    public boolean actuallyHasPerUserOAuth2Credential() {
        return this.credentialsMode == DSSConnection.CredentialsMode.PER_USER && this.params.authType == AuthType.OAUTH;
    }

    /**
     * Reverses encryptFields; decryptIfEncrypted is used for both fields so that values already in
     * plain text can be loaded too.
     */
    @Override
    public void decryptFields(PasswordEncryptionService cryptoService) {

        params.oauth2ClientSecret = cryptoService.decryptIfEncrypted(params.oauth2ClientSecret);
        params.appSecretContent = cryptoService.decryptIfEncrypted(params.appSecretContent);
    }

    @Override
    public void encryptFields(PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings unused) {
        // A blank or already-encrypted secret is left as it is.
        params.oauth2ClientSecret = cryptoService.encryptIfNotEncryptedOrEmpty(params.oauth2ClientSecret);
        // The app secret is only encrypted when it holds JSON content
        if (StringUtils.isNotBlank(params.appSecretContent) && ConnectionWithGoogleAuthCredentials.isJson(params.appSecretContent)) {
            params.appSecretContent = cryptoService.encryptIfNotEncryptedOrEmpty(params.appSecretContent);
        }
    }

    /**
     * Shared by getLogger and by VertexModel's image pricing warning.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.vertex");
}
