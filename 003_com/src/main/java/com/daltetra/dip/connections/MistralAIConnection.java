/*
 * Defines a Mistral AI LLM connection: its stored settings (API key, parallelism, custom models),
 * the bundled model presets, and how each custom model entry becomes a usable model.
 * listRawCustomModels hands params.models to the base class, and loadRawCustomModel turns each
 * entry into a model through toModel. toModel copies the entry's fields, falls back from provider
 * id to model id, and takes availability and default costs from the preset config. The API key is
 * encrypted and decrypted in place on params. getFullyResolvedCredentials_internal returns the key
 * as the password of a credential with an empty user name, and connection testing is handed to the
 * test service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.secretmanager.DKUSecretAccessCtx;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.model.ICredentialsService;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

public class MistralAIConnection extends AbstractLLMConnection<MistralAIConnection.MistralAIModel, AbstractLLMConnection.IHardcodedConnectionModel, MistralAIConnection.CustomMistralAIModel> {

    /**
     * Shared by the preset cache below and by getLogger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dip.connections.mistralai");

    public static class MistralAIConnectionParams extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        /**
         * Defaults to 4 when the stored configuration does not set it.
         */
        public int maxParallelism = 4;
        /**
         * Both encryptLocalFields and decryptLocalFields rewrite this field in place, so it holds
         * plain or encrypted text depending on which ran last.
         */
        public String apiKey;
        /**
         * Returned as is by listRawCustomModels, so this list is exactly what the base class turns
         * into models.
         */
        public List<CustomMistralAIModel> models = new ArrayList<>();
    }

    public static class MistralAIPresetsConfig extends BaseLLMModelPresetsConfig<MistralAIModelPreset> {
        /**
         * One cache per JVM, backed by the mistralai_presets.json resource; toModel reads it
         * through get() for every model it builds.
         */
        private final static BaseLLMModelPresetsConfig.ResourceCache<MistralAIPresetsConfig> presetsConfigCache = new BaseLLMModelPresetsConfig.ResourceCache<>("mistralai_presets.json", MistralAIPresetsConfig.class, logger, "Loading Mistral AI presets");

        public static synchronized MistralAIPresetsConfig get() {
            return get(false);
        }

        /**
         * Synchronized on the class, so concurrent callers cannot load or reload the cache at the
         * same time; forceReload is passed straight to the cache.
         */
        public static synchronized MistralAIPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public static class MistralAIModelPreset extends LLMModelPreset<CustomMistralAIModel, MistralAIDisplaySection> {
    }

    public enum MistralAIDisplaySection {
        COMPLETION_MODELS,
        CODING,
        EMBEDDING_MODELS
    }

    public enum MistralAIModelType {
        /**
         * Chat models serve every prompt-driven purpose, while embedding models serve only text
         * embedding extraction.
         */
        COMPLETION_CHAT(PROMPT_DRIVEN_PURPOSE_SET),
        TEXT_EMBEDDING_EXTRACTION(EnumSet.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION));
        public final Set<LLMUsagePurpose> matchingPurposes;

        MistralAIModelType(Set<LLMUsagePurpose> matchingPurposes) {
            this.matchingPurposes = matchingPurposes;
        }

        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);

        }
    }

    public static class MistralAIModel extends BaseModel {
        public String providerId;
        public MistralAIModelType modelType;

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            // The ref is built from the connection name and the model id, not the provider id.
            return LLMStructuredRef.forMistralAIConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model whose type is missing matches no purpose, so it is never chosen for any use
            // and this never throws.
            return modelType != null && modelType.matchesPurpose(purpose);
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            // Every model of this connection gets the same flags and ranges; only availability
            // varies, as toModel may have copied it from a preset.
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.canGenerateCrossLanguageOutput = true;
            capabilities.handlesSystemMessage = true;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;
            capabilities.availability = this.availability;
            return capabilities;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in this order and only the first failure is reported; a model with a
            // blank id and no type yields only the empty id reason.
            if (StringUtils.isBlank(getId())) {
                return Optional.of("Empty model id");
            } else if (StringUtils.isBlank(getProviderId())) {
                return Optional.of("Empty provider id");
            } else if (this.modelType == null) {
                return Optional.of("Missing model type");
            } else {
                return Optional.empty();
            }
        }
    }

    public static class CustomMistralAIModel extends CustomModel<MistralAIModel> {
        public String id;
        public String providerId;
        public String presetId;
        public boolean enabled = true;
        public String displayName;
        /**
         * New entries default to chat models unless the stored configuration sets a type.
         */
        public MistralAIModelType modelType = MistralAIModelType.COMPLETION_CHAT;
        /**
         * When true, toModel overwrites the model's costs from a preset, or with 0.0 when no
         * preset is found.
         */
        public boolean useDefaultCosts = true;

        @Override
        public String getProviderId() {
            return providerId;
        }
        @Override
        public MistralAIModel toModel() {
            MistralAIModel model = new MistralAIModel();
            // The assignments below run after this call, so for these fields the entry's own
            // values take precedence over anything it loaded.
            model.loadFromCustomModel(this);
            model.id = id;
            // Falls back to the model id when no provider id is set
            model.providerId = StringUtils.defaultIfBlank(providerId, id);
            model.enabled = enabled;
            model.displayName = displayName;
            model.modelType = modelType;
            // When no preset matches presetId, availability keeps whatever loadFromCustomModel
            // left on the model.
            Optional<MistralAIModelPreset> matchingPreset = MistralAIPresetsConfig.get().findPresetById(presetId);
            matchingPreset.ifPresent(preset -> {
                model.availability = preset.availability;
            });
            if (useDefaultCosts) {
                // Costs come from the preset named by presetId, or else from the first preset for
                // the resolved provider id; an entry with id m1, blank providerId and no matching
                // presetId is priced from the first preset for m1, or at 0.0 if there is none.
                Optional<MistralAIModelPreset> costPreset = matchingPreset.or(() -> MistralAIPresetsConfig.get().findFirstPresetByProviderModelId(model.providerId));
                // Embedding models get only an embedding cost and other types get only prompt and
                // completion costs; the cost fields not assigned here are left untouched.
                if (modelType == MistralAIModelType.TEXT_EMBEDDING_EXTRACTION) {
                    model.embeddingCost = costPreset.map(p -> p.embeddingCost).orElse(0.0);
                } else {
                    model.promptCost = costPreset.map(p -> p.promptCost).orElse(0.0);
                    model.completionCost = costPreset.map(p -> p.completionCost).orElse(0.0);
                }
            }
            return model;
        }

    }

    /**
     * Nothing is expanded from variables, so the API key and models are used exactly as stored.
     */
    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx,
                                                         Class<T> clazz) throws DKUSecurityException, IOException,
            SQLException {
        // The assert is checked only when assertions are enabled; clazz.cast then throws
        // ClassCastException if the requested type cannot hold a BasicCredential.
        assert (clazz.isAssignableFrom(ICredentialsService.BasicCredential.class));
        // The API key travels as the password with an empty user name.
        ICredentialsService.BasicCredential creds = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(creds);
    }

    public MistralAIConnectionParams params = new MistralAIConnectionParams();

    public static final String connectionType = "MistralAI";


    // ----------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ----------------------------------------------------------------------------------------

    public MistralAIConnection() {
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // The secret context names this connection's type and name and the field label API key,
        // which decryptLocalFields repeats.
        params.apiKey = cryptoService.encryptIfNotEncryptedOrEmpty(DKUSecretAccessCtx.forEncryption()
                .authCtx(authCtx)
                .connection(type, name)
                .field("API key")
                .build(), params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {
        // Uses the same field label as encryptLocalFields together with the caller's secret
        // visibility.
        params.apiKey = cryptoService.decryptIfEncrypted(DKUSecretAccessCtx.forDecryption(ctx.secretVisibility)
                .authCtx(ctx.authCtx)
                .connection(type, name)
                .field("API key").build(), params.apiKey);
    }

    @Override
    protected List<CustomMistralAIModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected MistralAIModel loadRawCustomModel(AuthCtx authCtx, CustomMistralAIModel customModel) {
        // Default custom model settings are applied only after toModel, so they work on the fully
        // built model with its id, type, costs and availability set.
        MistralAIModel model = customModel.toModel();
        loadDefaultCustomModelSettings(authCtx,model);
        return model;
    }


    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * getModelCapabilities copies this shared range into every model's capabilities.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 2.0, 0.02);
    /**
     * Left null, and copied as is into every model's capabilities as the top-K range.
     */
    public static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = null ;

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Testing is handed to the shared test service, which receives this connection and the
        // caller's auth context.
        return connectionsTestService.testMistralAI(this, authCtx);
    }
}
