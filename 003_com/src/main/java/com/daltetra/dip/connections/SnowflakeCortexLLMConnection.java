/*
 * Defines an LLM connection whose models run on Snowflake Cortex and whose credentials and proxy
 * settings come from a separately configured Snowflake connection, referenced by name in params.
 * User-defined CustomSnowflakeCortexLLMModel entries stored in params.models are turned into
 * runtime SnowflakeCortexLLMModel objects by toModel, which copies the fields, fills defaults and
 * can take availability and costs from presets read from snowflakecortex_presets.json;
 * loadRawCustomModel then applies loadDefaultCustomModelSettings. The runtime model reports
 * capabilities, estimates cost per 1000 tokens and validates its combination of model type, API
 * mode, handling mode and compatibility flags. Credential and proxy lookups both fetch the
 * Snowflake connection inside a read transaction.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.ProxySettings;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.snowflakecortex.SnowflakeCortexLLMHandlingMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.IsolationLevel;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.variables.VariablesContext;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class SnowflakeCortexLLMConnection extends AbstractLLMConnection<SnowflakeCortexLLMConnection.SnowflakeCortexLLMModel, AbstractLLMConnection.IHardcodedConnectionModel, SnowflakeCortexLLMConnection.CustomSnowflakeCortexLLMModel> {

    /**
     * Handed to every model's capabilities as temperatureRange.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0.0, 2.0, 0.01);

    /**
     * Handed to every model's capabilities as topKRange, so topKRange is always null for these
     * models.
     */
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = null;

    public static class SnowflakeCortexLLMConnectionParams extends AbstractOnlineLLMConnectionParams {
        /**
         * Name of the Snowflake connection used to resolve credentials and proxy settings; when
         * empty, getProxySettings falls back to the global proxy settings.
         */
        public String snowflakeConnection;

        public int maxParallelism = 8;
        /**
         * Raw model definitions returned by listRawCustomModels and converted one by one through
         * loadRawCustomModel.
         */
        public List<CustomSnowflakeCortexLLMModel> models = new ArrayList<>();
    }

    public static class SnowflakeCortexPresetsConfig extends BaseLLMModelPresetsConfig<SnowflakeCortexModelPreset> {
        /**
         * Backed by the snowflakecortex_presets.json resource; both get methods are synchronized
         * on this class, so concurrent callers go through the cache one at a time.
         */
        private static final ResourceCache<SnowflakeCortexPresetsConfig> presetsConfigCache = new ResourceCache<>("snowflakecortex_presets.json", SnowflakeCortexPresetsConfig.class, logger, "Loading Snowflake Cortex presets");

        public static synchronized SnowflakeCortexPresetsConfig get() {
            // Passes forceReload as false to the cache.
            return get(false);
        }

        public static synchronized SnowflakeCortexPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public static class SnowflakeCortexModelPreset extends LLMModelPreset<CustomSnowflakeCortexLLMModel, SnowflakeCortexDisplaySection> {

    }

    public enum SnowflakeCortexDisplaySection {
        COMPLETION_ANTHROPIC,
        COMPLETION_DEEPSEEK,
        COMPLETION_META,
        COMPLETION_MISTRAL,
        COMPLETION_OPENAI,
        EMBEDDING,
    }

    /**
     * LEGACY_REST_API is the default in both model classes and is the only mode
     * getInvalidityReason accepts for embedding models or models that are not REST-compatible.
     */
    public enum SnowflakeCortexAPIMode {
        OPENAI_CHAT_COMPLETIONS,
        ANTHROPIC_MESSAGES,
        LEGACY_REST_API,
    }

    /**
     * Each type carries the set of usage purposes it serves; canBeUsedForPurpose and the
     * image-input capability are both answered from this set.
     */
    public enum SnowflakeCortexLLMModelType {
        CHAT_COMPLETION(PROMPT_DRIVEN_PURPOSE_SET),
        CHAT_COMPLETION_MULTIMODAL(PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION),
        TEXT_EMBEDDING(Set.of(LLMUsagePurpose.TEXT_EMBEDDING_EXTRACTION)),
        ;

        public final Set<AbstractLLMConnection.LLMUsagePurpose> matchingPurposes;

        SnowflakeCortexLLMModelType(Set<LLMUsagePurpose> matchingPurposes) {
            this.matchingPurposes = matchingPurposes;
        }

        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return this.matchingPurposes.contains(purpose);
        }
    }

    /**
     * Editable model definition stored in params.models; it holds no behaviour beyond converting
     * itself with toModel.
     */
    public static class CustomSnowflakeCortexLLMModel extends AbstractLLMConnection.CustomModel<SnowflakeCortexLLMModel> {
        public String id;
        public String providerId;

        public String presetId;
        public boolean enabled = true;

        public String displayName;
        public SnowflakeCortexLLMModelType modelType;

        /**
         * May be null here; toModel copies a null through, and getInvalidityReason then reports a
         * missing handling mode.
         */
        public @Nullable SnowflakeCortexLLMHandlingMode handlingMode = SnowflakeCortexLLMHandlingMode.DEFAULT;
        /**
         * With both defaults, a new definition is SQL-compatible only; validation rejects a model
         * with neither flag set.
         */
        public boolean sqlCompatible = true;
        public boolean restCompatible = false;
        public SnowflakeCortexAPIMode apiMode = SnowflakeCortexAPIMode.LEGACY_REST_API;
        public boolean isReasoning = false;

        /**
         * When true and a model type is set, toModel overwrites the costs copied by
         * loadFromCustomModel with preset values.
         */
        public boolean useDefaultCosts = false;
        public boolean enableAutomaticCaching = false;

        @Override
        public String getProviderId() {
            return providerId;
        }

        /**
         * Builds the runtime model: loadFromCustomModel runs first, then the explicit assignments
         * that follow it overwrite whichever of these fields it may have set.
         */
        @Override
        public SnowflakeCortexLLMModel toModel() {
            SnowflakeCortexLLMModel model = new SnowflakeCortexLLMModel();
            model.loadFromCustomModel(this);
            model.id = id;
            // Defaulted at load time
            model.providerId = StringUtils.defaultIfBlank(providerId, id);
            model.enabled = enabled;
            model.displayName = displayName;
            model.modelType = modelType;
            model.handlingMode = handlingMode;
            model.sqlCompatible = sqlCompatible;
            model.restCompatible = restCompatible;
            // A definition saved without an API mode, for example one with apiMode null, becomes
            // LEGACY_REST_API rather than failing validation.
            model.apiMode = apiMode == null ? SnowflakeCortexAPIMode.LEGACY_REST_API : apiMode;
            model.isReasoning = isReasoning;
            model.enableAutomaticCaching = enableAutomaticCaching;

            // Availability is taken only from a preset whose id equals presetId; with no match the
            // model keeps whatever loadFromCustomModel set.
            final var matchingPreset = SnowflakeCortexPresetsConfig.get().findPresetById(presetId);
            matchingPreset.ifPresent(p -> model.availability = p.availability);

            if (useDefaultCosts && model.modelType != null) {
                // Costs fall back to the first preset for the same provider model id when presetId
                // matches nothing, for example when presetId is null but providerId names a preset
                // model.
                final var costPreset = matchingPreset.or(() -> SnowflakeCortexPresetsConfig.get().findFirstPresetByProviderModelId(model.providerId));
                if (model.modelType == SnowflakeCortexLLMModelType.TEXT_EMBEDDING) {
                    // Embedding models take only the embedding cost; with no preset found it
                    // becomes 0.0.
                    model.embeddingCost = costPreset.map(p -> p.embeddingCost).orElse(0.0);
                } else {
                    model.promptCost = costPreset.map(p -> p.promptCost).orElse(0.0);
                    // Cache costs fall back to null, not 0.0, so getEstimatedCompletionCost then
                    // bills cached tokens at the prompt cost.
                    model.cacheReadInputTokensCost = costPreset.map(p -> p.cacheReadInputTokensCost).orElse(null);
                    model.cacheWriteInputTokensCost = costPreset.map(p -> p.cacheWriteInputTokensCost).orElse(null);
                    model.completionCost = costPreset.map(p -> p.completionCost).orElse(0.0);
                }
            }
            return model;
        }
    }

    /**
     * Runtime form of a model, produced by toModel and used for purpose matching, capabilities,
     * costing and validation.
     */
    public static class SnowflakeCortexLLMModel extends BaseModel {
        public String providerId;
        public SnowflakeCortexLLMModelType modelType;
        public SnowflakeCortexLLMHandlingMode handlingMode = SnowflakeCortexLLMHandlingMode.DEFAULT;
        public boolean sqlCompatible;
        public boolean restCompatible;
        public SnowflakeCortexAPIMode apiMode = SnowflakeCortexAPIMode.LEGACY_REST_API;
        public boolean isReasoning;
        public boolean enableAutomaticCaching;

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forSnowflakeCortexLLMConnection(connection, getId());
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // Delegates to the model type's purpose set, so a model with no type cannot answer
            // here.
            return modelType.matchesPurpose(purpose);
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities capabilities = new ModelCapabilities();
            capabilities.canGenerateCrossLanguageOutput = true;
            capabilities.handlesSystemMessage = true;
            capabilities.temperatureRange = TEMPERATURE_RANGE;
            capabilities.topKRange = TOP_K_RANGE;

            // True exactly when the model type's purpose set contains IMAGE_INPUT.
            capabilities.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);

            capabilities.isReasoning = isReasoning;
            capabilities.availability = availability;
            return capabilities;
        }

        /**
         * Costs are per 1000 tokens and cached input is split out of the prompt count. Example:
         * promptCost 0.003, promptTokens 1000, 200 cache reads at cacheReadInputTokensCost 0.0003,
         * 100 cache writes with no write cost, completionCost 0.015 and 500 completion tokens:
         * nonCached 700 gives 0.0021, reads 0.00006, writes fall back to promptCost for 0.0003,
         * completion 0.0075, total 0.00996.
         */
        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            double totalCost = 0;
            if (promptCost != null && promptTokens != null) {
                final int read = cacheReadInputTokens == null ? 0 : cacheReadInputTokens;
                final int write = cacheWriteInputTokens == null ? 0 : cacheWriteInputTokens;
                // Clamped at zero: with 100 prompt tokens and 150 cache reads, no uncached tokens
                // are billed but all 150 reads still are.
                final int nonCached = Math.max(0, promptTokens - read - write);

                final Double readCost = cacheReadInputTokensCost != null ? cacheReadInputTokensCost : promptCost;
                final Double writeCost = cacheWriteInputTokensCost != null ? cacheWriteInputTokensCost : promptCost;

                totalCost += promptCost * nonCached / 1000.0;
                totalCost += readCost * read / 1000.0;
                totalCost += writeCost * write / 1000.0;
            }
            // Completion cost is added independently, so a missing promptCost still yields a
            // completion-only estimate.
            if (completionCost != null && completionTokens != null) {
                totalCost += completionCost * completionTokens / 1000.0;
            }
            return totalCost;
        }

        /**
         * Checks run in order and the first failing one is returned, so a model with a blank id
         * reports only "Empty model id" whatever else is wrong.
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
            if (handlingMode == null) {
                return Optional.of("Missing handling mode");
            }
            if (apiMode == null) {
                return Optional.of("Missing api mode");
            }
            final boolean isPromptDriven = modelType == SnowflakeCortexLLMModelType.CHAT_COMPLETION || modelType == SnowflakeCortexLLMModelType.CHAT_COMPLETION_MULTIMODAL;
            // Any non-legacy API mode needs a chat completion type and restCompatible true; for
            // example a TEXT_EMBEDDING model with ANTHROPIC_MESSAGES fails here.
            if (apiMode != SnowflakeCortexAPIMode.LEGACY_REST_API && (!isPromptDriven || !restCompatible)) {
                return Optional.of("Chat Completions and Messages API modes require a REST-compatible completion model");
            }
            if (isPromptDriven && apiMode == SnowflakeCortexAPIMode.ANTHROPIC_MESSAGES && handlingMode != SnowflakeCortexLLMHandlingMode.ANTHROPIC) {
                return Optional.of("Messages API mode requires Anthropic handling mode");
            }
            if (isPromptDriven && apiMode == SnowflakeCortexAPIMode.OPENAI_CHAT_COMPLETIONS && handlingMode == SnowflakeCortexLLMHandlingMode.ANTHROPIC) {
                return Optional.of("Chat Completions API mode does not support Anthropic handling mode");
            }
            if (!sqlCompatible && !restCompatible) {
                return Optional.of("Model must be SQL-compatible or REST-compatible");
            }
            if (enableAutomaticCaching && (handlingMode != SnowflakeCortexLLMHandlingMode.ANTHROPIC || !restCompatible)) {
                return Optional.of("Automatic caching is only supported for Anthropic handling mode on REST-compatible models");
            }
            // Embedding models must declare a size of 768 or 1024; null or any other value, such
            // as 1536, is rejected.
            if (modelType == SnowflakeCortexLLMModelType.TEXT_EMBEDDING && (embeddingSize == null || (embeddingSize != 768 && embeddingSize != 1024))) {
                return Optional.of("Embedding size for model " + getId() + " must be either 768 or 1024");
            }
            return Optional.empty();
        }
    }

    /**
     * Holds the Snowflake connection name, the maxParallelism setting (8 by default) and the model
     * definitions.
     */
    public SnowflakeCortexLLMConnectionParams params = new SnowflakeCortexLLMConnectionParams();
    public final static String SNOWFLAKE_CORTEX_CONNECTION_TYPE = "SnowflakeCortex";

    @Override
    public String getType() {
        return SNOWFLAKE_CORTEX_CONNECTION_TYPE;
    }

    @Override
    public AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected List<CustomSnowflakeCortexLLMModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected SnowflakeCortexLLMModel loadRawCustomModel(AuthCtx authCtx, CustomSnowflakeCortexLLMModel customModel) {
        SnowflakeCortexLLMModel model = customModel.toModel();
        loadDefaultCustomModelSettings(authCtx, model);
        return model;
    }

    /**
     * Does nothing: this connection's secrets are obtained from the referenced Snowflake
     * connection in getFullyResolvedCredentials_internal.
     */
    @Override
    protected void encryptLocalFields(AuthCtx authCtx, PasswordEncryptionService cryptoService, GeneralSettingsDAO.SecuritySettings securitySettings) {

    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService cryptoService) {

    }

    /**
     * Looks the Snowflake connection up with the caller's auth context inside a read transaction,
     * which ends before the Snowflake connection resolves its own credentials; clazz must be
     * SerializableSnowflakeCredentials or a supertype for the final cast to hold.
     */
    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        assert (clazz.isAssignableFrom(SnowflakeConnection.SerializableSnowflakeCredentials.class));
        final SnowflakeConnection sfConn;

        try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
            sfConn = ConnectionsDAO.get().getMandatoryConnectionAs(ctx.authCtx, params.snowflakeConnection, SnowflakeConnection.class);
        }
        return clazz.cast(sfConn.getFullyResolvedCredentials(new ConnectionWithBasicCredential.CredentialResolutionContext(ctx), SnowflakeConnection.SerializableSnowflakeCredentials.class));
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext vc) {
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Uses the internal admin auth context since no caller context is available; any failure,
     * including a missing or wrong-typed connection, is logged and the global proxy settings are
     * returned.
     */
    @Override
    public @NonNull ProxySettings getProxySettings() {
        if (StringUtils.isNotEmpty(params.snowflakeConnection)) {
            try {
                try (Transaction t = SpringUtils.getBean(TransactionService.class).retrieveOrBeginRead(IsolationLevel.YOLO)) {
                    final SnowflakeConnection sfConn = ConnectionsDAO.get().getMandatoryConnectionAs(DSSAuthCtx.internalAdminAuth(), params.snowflakeConnection, SnowflakeConnection.class);
                    return sfConn.getSnowflakeProxySettings();
                }
            } catch (Exception e) {
                logger.errorV(e, "Error resolving Snowflake connection '%s'. Will use global proxy settings.", params.snowflakeConnection);
            }
        }
        return ApplicationConfigurator.getProxySettings();
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testSnowflakeCortexLLM(this, authCtx);
    }

    /**
     * Also passed to the presets ResourceCache in the nested presets class.
     */
    private final static DKULogger logger = DKULogger.getLogger("dip.connections.snowflake-cortex-llm");

}
