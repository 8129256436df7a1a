/*
 * Describes an Anthropic LLM connection: an API key, connection-wide limits and a list of
 * user-defined models, each turned into a runtime model. Each custom model is converted by
 * toModel, which takes availability, default costs and web-search support from bundled presets.
 * loadRawCustomModel then applies shared defaults and the connection's web-search switch. The API
 * key is encrypted when saved and decrypted when credentials are resolved. It is handed out as the
 * password half of a basic credential with an empty user.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.llm.EnrichedLLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.WebSearchToolUtils;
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
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AnthropicConnection extends AbstractLLMConnection<AnthropicConnection.AnthropicModel, AbstractLLMConnection.IHardcodedConnectionModel, AnthropicConnection.CustomAnthropicModel> {


    /**
     * Stored settings for the connection; the fields below are read by the model loading and
     * credential methods of the enclosing class.
     */
    public static class AnthropicConnectionParams extends AbstractLLMConnection.AbstractOnlineLLMConnectionParams {
        
        public String apiKey;

        public int maxParallelism = 2;

        /**
         * Connection-wide gate for web search: even a model marked as supporting it loses the tool
         * when this stays false.
         */
        public boolean enableWebSearch = false;

        /**
         * Raw model definitions, returned as-is by listRawCustomModels and converted one by one
         * through loadRawCustomModel.
         */
        public List<CustomAnthropicModel> models = new ArrayList<>();
    }

    public static class AnthropicPresetsConfig extends BaseLLMModelPresetsConfig<AnthropicModelPreset> {

        /**
         * One cache for the whole process, filled from the bundled preset resource; both getters
         * go through it.
         */
        private static final ResourceCache<AnthropicPresetsConfig> presetsConfigCache =
                new ResourceCache<>("anthropic_presets.json", AnthropicPresetsConfig.class, logger, "Loading Anthropic presets");

        public static synchronized AnthropicPresetsConfig get() {
            return get(false);
        }
        /**
         * Synchronized like the no-arg overload, so a forced reload cannot interleave with a read;
         * forceReload true makes the cache load the resource again.
         */
        public static synchronized AnthropicPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public static class AnthropicModelPreset extends LLMModelPreset<CustomAnthropicModel, AnthropicDisplaySection> {

    }

    public static enum AnthropicModelType {
        COMPLETION_CHAT(PROMPT_DRIVEN_PURPOSE_SET),
        COMPLETION_CHAT_MULTIMODAL(PROMPT_DRIVEN_PURPOSE_SET_WITH_VISION),
        ;
        public final Set<LLMUsagePurpose> matchingPurposes;
        AnthropicModelType(Set<LLMUsagePurpose> matchingPurposes) {
            this.matchingPurposes = matchingPurposes;
        }
        public boolean matchesPurpose(LLMUsagePurpose purpose) {
            return matchingPurposes.contains(purpose);
        }
    }

    public static enum AnthropicDisplaySection {
        FLAGSHIP_MODELS,
        OLDER_MODELS,
    }

    public static class AnthropicModel extends BaseModel {
        
        public String providerId;
        public AnthropicModelType modelType;
        public boolean isReasoning = false;
        public boolean enableAutomaticCaching = false;

        public boolean supportsWebSearch = false;

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // A model with no type matches no purpose, so it is unusable rather than failing with
            // a null pointer.
            return modelType != null && modelType.matchesPurpose(purpose);
        }

        @Override
        public ModelCapabilities getModelCapabilities() {
            ModelCapabilities cap = new ModelCapabilities();
            cap.canGenerateCrossLanguageOutput = true;
            cap.handlesSystemMessage = true;
            cap.temperatureRange = TEMPERATURE_RANGE;
            cap.topKRange = TOP_K_RANGE;
            cap.isReasoning = isReasoning;
            cap.availability = availability;
            // Image support is not stored; it is true only when the model type's purpose set
            // includes IMAGE_INPUT.
            cap.supportsImageInputs = canBeUsedForPurpose(LLMUsagePurpose.IMAGE_INPUT);

            // The Anthropic web search tool is exposed only when the flag survived both toModel
            // and the connection-level gate in loadRawCustomModel.
            if (supportsWebSearch) {
                cap.llmSideTools = List.of(WebSearchToolUtils.WebSearchTool.ANTHROPIC.asLlmSideTool());
            }

            return cap;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public double getEstimatedCompletionCost(Integer promptTokens, Integer completionTokens, Integer cacheReadInputTokens, Integer cacheWriteInputTokens) {
            // Costs are per 1000 tokens; cached prompt tokens are taken out of the prompt count
            // and priced at their own rates. Example: promptCost 3, cache read cost 0.3, cache
            // write cost unset, completionCost 15, with 1000 prompt, 200 read, 100 written and 500
            // completion tokens gives 3*700/1000 + 0.3*200/1000 + 3*100/1000 + 15*500/1000 = 9.96.
            double total = 0.;
            // With no prompt cost or prompt count, cache tokens add nothing either, since they are
            // billed only inside this block.
            if (promptCost != null && promptTokens != null) {
                int nCacheReadInputTokens = cacheReadInputTokens == null ? 0 : cacheReadInputTokens;
                int nCacheWriteInputTokens = cacheWriteInputTokens == null ? 0 : cacheWriteInputTokens;
                // cached tokens are accounted separately whence substraction
                int nNonCachedPromptTokens = Math.max(0, promptTokens - nCacheReadInputTokens - nCacheWriteInputTokens);
                // An unset cache rate falls back to the plain prompt rate, so cached tokens then
                // cost the same as uncached ones.
                final Double nCacheReadInputTokensCost = (cacheReadInputTokensCost != null) ?
                        cacheReadInputTokensCost : promptCost;
                final Double nCacheWriteInputTokensCost = (cacheWriteInputTokensCost != null) ?
                        cacheWriteInputTokensCost : promptCost;
                total += (double) promptCost * nNonCachedPromptTokens / 1000;
                total += (double) nCacheReadInputTokensCost * nCacheReadInputTokens / 1000;
                total += (double) nCacheWriteInputTokensCost * nCacheWriteInputTokens / 1000;
            }
            if (completionCost != null && completionTokens != null)
                total += (double) completionCost * completionTokens / 1000;
            return total;
        }

        @Override
        public Optional<String> getInvalidityReason() {
            // Checks run in order and only the first failure is reported.
            if (StringUtils.isBlank(getId()))
                return Optional.of("Empty model id");
            if (StringUtils.isBlank(getProviderId()))
                return Optional.of("Empty provider id");
            if (modelType == null)
                return Optional.of("Missing model type");
            return Optional.empty();
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            return LLMStructuredRef.forAnthropicConnection(connection, this.getId());
        }
    }

    private static final EnrichedLLMStructuredRef.FieldRange TEMPERATURE_RANGE = new EnrichedLLMStructuredRef.FieldRange(0., 1., .01);
    private static final EnrichedLLMStructuredRef.FieldRange TOP_K_RANGE = new EnrichedLLMStructuredRef.FieldRange(0., 500., 1.);

    /**
     * User-editable model definition; toModel resolves it against the presets into the runtime
     * model.
     */
    public static class CustomAnthropicModel extends CustomModel<AnthropicModel> {

        public String id;

        public String providerId;

        public String presetId;

        public boolean enabled = true;

        public String displayName;

        public boolean isReasoning = false;

        public AnthropicModelType modelType = AnthropicModelType.COMPLETION_CHAT;

        /**
         * Null means "not decided here", letting toModel take the value from the preset.
         */
        public @Nullable Boolean supportsWebSearch;

        public boolean useDefaultCosts = true;

        public boolean enableAutomaticCaching = false;

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public AnthropicModel toModel() {
            AnthropicModel model = new AnthropicModel();
            model.loadFromCustomModel(this);
            model.id = id;
            // A blank provider id falls back to the model id, so a model defined by id alone still
            // has a provider id.
            model.providerId = StringUtils.defaultIfBlank(providerId, id);
            model.enabled = enabled;
            model.displayName = displayName;
            model.isReasoning = isReasoning;
            model.modelType = modelType;
            model.enableAutomaticCaching = enableAutomaticCaching;

            // Only an exact preset id match supplies availability and web-search support; the
            // provider-id lookup below is used for costs alone.
            Optional<AnthropicModelPreset> matchingPreset = AnthropicPresetsConfig.get().findPresetById(presetId);

            matchingPreset.ifPresent(presetModel -> {
                model.availability = presetModel.availability;
            });


            // When default costs are off, the cost fields are left untouched by this method.
            if (useDefaultCosts) {
                // Falls back to the first preset with the same provider model id. With no preset
                // at all, prompt and completion costs become 0 and cache costs stay null, which
                // the cost estimate then prices at the prompt rate.
                Optional<AnthropicModelPreset> matchingCostPreset = matchingPreset
                        .or(() -> AnthropicPresetsConfig.get().findFirstPresetByProviderModelId(model.providerId));
                model.promptCost = matchingCostPreset.map(preset -> preset.promptCost).orElse(0.);
                model.cacheReadInputTokensCost = matchingCostPreset.map(preset -> preset.cacheReadInputTokensCost).orElse(null);
                model.cacheWriteInputTokensCost = matchingCostPreset.map(preset -> preset.cacheWriteInputTokensCost).orElse(null);
                model.completionCost = matchingCostPreset.map(preset -> preset.completionCost).orElse(0.);
            }

            // web search support: prefer value set on model, otherwise use preset if it exists, otherwise assume false
            model.supportsWebSearch = supportsWebSearch != null
                    ? supportsWebSearch
                    : matchingPreset.map(p -> p.model.supportsWebSearch).orElse(false);
            return model;
        }
    }

    @Override
    public AbstractLLMConnection.AbstractLLMConnectionParams getLLMConnectionParams() {
        return params;
    }

    @Override
    protected List<CustomAnthropicModel> listRawCustomModels() {
        return params.models;
    }

    @Override
    protected AnthropicModel loadRawCustomModel(AuthCtx authCtx, CustomAnthropicModel customModel) {
        // Runs after toModel so the shared defaults and the web-search gate below apply to the
        // already resolved model.
        AnthropicModel model = customModel.toModel();

        loadDefaultCustomModelSettings(authCtx, model);

        // only enable web search for model if it is supported by model AND is enabled by connection settings
        model.supportsWebSearch = model.supportsWebSearch && params.enableWebSearch;

        return model;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    @Override
    public void expandParametersInPlaceAtDAOLevelUsingGlobalContextOnly(VariablesContext globalContext) {
    }

    @Override
    protected <T> T getFullyResolvedCredentials_internal(ConnectionWithBasicCredential.CredentialResolutionContext ctx, Class<T> clazz) throws DKUSecurityException, IOException, SQLException {
        // Callers must ask for a type that BasicCredential can be assigned to; the check only runs
        // with assertions enabled, otherwise a wrong type fails at the cast.
        assert clazz.isAssignableFrom(ICredentialsService.BasicCredential.class);
        // The API key goes in the password slot with an empty user name.
        ICredentialsService.BasicCredential rv = new ICredentialsService.BasicCredential("", params.apiKey);
        return clazz.cast(rv);
    }



    public AnthropicConnectionParams params = new AnthropicConnectionParams();

    public static final String connectionType = "Anthropic";

    @Override
    public String getType() {
        return connectionType;
    }
    
    @Override
    protected void encryptLocalFields(AuthCtx ctx, PasswordEncryptionService encryptionService, GeneralSettingsDAO.SecuritySettings securitySettings) {
        // Saving stores the key encrypted; an already encrypted or empty key is left as it is.
        params.apiKey = encryptionService.encryptIfNotEncryptedOrEmpty(
                DKUSecretAccessCtx.forEncryption().authCtx(ctx).connection(type, name).field("API key").build(),
                params.apiKey);
    }

    @Override
    protected void decryptLocalFields(ConnectionWithBasicCredential.CredentialResolutionContext ctx, PasswordEncryptionService encryptionService) {
        // Reverse of encryptLocalFields, using the caller's secret visibility; a plain-text key
        // passes through unchanged.
        params.apiKey = encryptionService.decryptIfEncrypted(
                DKUSecretAccessCtx.forDecryption(ctx.secretVisibility).authCtx(ctx.authCtx).connection(type, name).field("API key").build(),
                params.apiKey);
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx ctx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAnthropic(this, ctx);
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.connections.anthropic");

}
