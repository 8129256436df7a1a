/*
 * Describes an Azure OpenAI LLM connection: its saved parameters, the deployments and custom
 * models a user configures, and a fixed enum of base models that are offered for fine-tuning when
 * the matching flag in the parameters is set. The parent class drives the listing.
 * listRawCustomModels merges configured deployments with custom models, while
 * listRawHardcodedModels, isHardcodedModelEnabled and loadRawHardcodedModel supply the fixed
 * models and filter them by those flags. Deployments become models through toModel, which takes
 * availability and default costs from presets that are loaded lazily from a bundled JSON file and
 * cached. Any model can then yield a fine-tuned model that keeps a link to its base model id.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.analysis.model.llm.LLMModelSnippetData;
import com.daltetra.dip.llm.LLMModelHandle;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public class AzureOpenAIConnection extends AbstractAzureAIConnection<AzureOpenAIConnection.AzureOpenAIDeployment, AzureOpenAIConnection.HardcodedAzureOpenAIModel, AbstractLLMConnection.CustomModel<AbstractAzureAIConnection.AbstractAzureAIModel>> {

    public static final String connectionType = "AzureOpenAI";

    /**
     * Holds the saved settings of this connection; getLLMConnectionParams returns this same
     * instance, and listRawCustomModels and isHardcodedModelEnabled read from it.
     */
    public AzureOpenAIConnectionParams params = new AzureOpenAIConnectionParams();

    @Override
    public AzureOpenAIConnectionParams getLLMConnectionParams() {
        return params;
    }

    public static class AzureOpenAIConnectionParams extends BaseAzureAIConnectionParams<AzureOpenAIDeployment> {
        /**
         * Models entered by hand, returned after the deployments by listRawCustomModels.
         */
        public List<CustomAzureOpenAIModel> customModels = new ArrayList<>();

        /**
         * Each allow flag is read by one lambda in HardcodedAzureOpenAIModel and decides whether
         * that fixed base model is enabled; Java booleans start false, so no hardcoded model is
         * enabled until a flag is set.
         */
        public boolean allowDavinciFinetuning;
        public boolean allowBabbageFinetuning;
        public boolean allowGPT35Turbo0125Finetuning;
        public boolean allowGPT35Turbo0613Finetuning;
        public boolean allowGPT35Turbo1106Finetuning;
        public boolean allowGPT4OMiniFinetuning;
        public boolean allowGPT4OFinetuning;

         // GPT 4.1 and o4 models
        public boolean allowGPT41MiniFinetuning;
        public boolean allowGPT41Finetuning;
        public boolean allowGPT41NanoFinetuning;
        public boolean allowGPTO4Mini;

        // For 'Manage in AzureML' integration
        public String subscriptionId;
        public String resourceGroup;
        public String azureMLConnection;
    }

    public static class AzureOpenAIPresetsConfig extends BaseLLMModelPresetsConfig<AzureOpenAIModelPreset> {
        /**
         * Parsed on first access and then reused; the file name is resolved under the llm/presets
         * resource folder by loadFromResource.
         */
        private final static ResourceCache<AzureOpenAIPresetsConfig> presetsConfigCache = new ResourceCache<>(
                "azureopenai_presets.json",
                AzureOpenAIPresetsConfig.class,
                logger,
                "Loading Azure OpenAI presets");

        /**
         * Returns the cached presets, loading them only when nothing is cached yet. Both get
         * methods synchronize on this class and ResourceCache.get synchronizes again on the cache,
         * so concurrent first calls cause one load.
         */
        public static synchronized AzureOpenAIPresetsConfig get() {
            return get(false);
        }

        /**
         * Passing true rereads the JSON file and replaces the cached value; a read failure is
         * thrown as a RuntimeException wrapping the IOException.
         */
        public static synchronized AzureOpenAIPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }
    }

    public static class AzureOpenAIModelPreset extends LLMModelPreset<AzureOpenAIDeployment, AzureOpenAIDisplaySection> {
    }

    public static enum AzureOpenAIDisplaySection {
        COMPLETION_FLAGSHIP,
        CODING,
        COMPLETION_OLDER,
        IMAGE_GENERATION,
        TEXT_EMBEDDING
    }

    public static class AzureOpenAIDeployment extends AbstractAzureAIDeployment {

        /**
         * Starts as LEGACY for deployments that do not set a mode, and is handed to the parent
         * through getMaxTokensAPIMode.
         */
        public AzureOpenAIMaxTokensAPIMode maxTokensAPIMode = AzureOpenAIMaxTokensAPIMode.LEGACY;

        public AzureOpenAIDeployment() {
            // Every deployment of this type is built with the DALL_E_3 image handling mode.
            super(OpenAIImageHandling.DALL_E_3);
        }

        @Override
        public AzureOpenAIConnection.AzureOpenAIModel toModel() {
            AzureOpenAIConnection.AzureOpenAIModel model = new AzureOpenAIConnection.AzureOpenAIModel();
            // The preset step runs after the field copy, so the preset's availability and default
            // costs are the values left on the returned model.
            copyDeploymentFieldsTo(model);
            applyPresetPricingAndAvailability(model);
            return model;
        }

        private void applyPresetPricingAndAvailability(AzureOpenAIModel model) {
            // Looks up the preset by this deployment's presetId; when none matches, availability
            // keeps whatever value the model already had.
            Optional<AzureOpenAIModelPreset> matchingPreset = AzureOpenAIPresetsConfig.get().findPresetById(presetId);
            matchingPreset.ifPresent(preset -> model.availability = preset.availability);
            // With default costs and no matching preset, embedding, prompt and completion costs
            // become 0.0, but the two cache token costs fall back to the deployment's own values.
            // Example: no preset and cacheReadInputTokensCost 0.5 gives promptCost 0.0 and
            // cacheReadInputTokensCost 0.5. A deployment type that is neither embedding nor
            // completion gets no cost change here, and nothing changes when useDefaultCosts is
            // false.
            if (useDefaultCosts) {
                if (deploymentType.isTextEmbedding()) {
                    model.embeddingCost = matchingPreset.map(preset -> preset.embeddingCost).orElse(0.0);
                } else if (deploymentType.isCompletion()) {
                    model.promptCost = matchingPreset.map(preset -> preset.promptCost).orElse(0.0);
                    model.cacheReadInputTokensCost = matchingPreset.map(preset -> preset.cacheReadInputTokensCost).orElse(cacheReadInputTokensCost);
                    model.cacheWriteInputTokensCost = matchingPreset.map(preset -> preset.cacheWriteInputTokensCost).orElse(cacheWriteInputTokensCost);
                    model.completionCost = matchingPreset.map(preset -> preset.completionCost).orElse(0.0);
                }
            }
        }

        @Override
        protected String getType() {
            return "Azure OpenAI";
        }

        @Override
        AzureOpenAIMaxTokensAPIMode getMaxTokensAPIMode() {
            return maxTokensAPIMode;
        }

    }

    public static class AzureOpenAIModel extends AbstractAzureAIModel implements LLMModelHandle.FineTuneableModel<AzureOpenAIModel> {

        // For fine-tuned models
        public @Nullable String baseModelId;
        /**
         * toFineTunedModel sets this to true; getBaseModelId exposes baseModelId only while it is
         * true.
         */
        public boolean isDKUFineTuned = false;

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            // Deployments and non-deployment models get different reference types, so the same id
            // is referenced differently depending on isDeployment.
            if (isDeployment()) {
                return LLMStructuredRef.forAzureAIConnection(connection, getId(), LLMStructuredRef.LLMType.AZURE_OPENAI_DEPLOYMENT);
            } else {
                return LLMStructuredRef.forAzureAIConnection(connection, getId(), LLMStructuredRef.LLMType.AZURE_OPENAI_MODEL);
            }
        }

        @Override
        public AzureOpenAIModel toFineTunedModel(LLMModelSnippetData snippetData) {
            AzureOpenAIModel fineTunedModel = new AzureOpenAIModel();

            // The new model's id is the remote id of the fine-tuned result, and its deploymentId
            // stays unset when the snippet has no deployment.
            fineTunedModel.id = snippetData.llmSMInfo.remoteModelId;
            if (snippetData.deployment != null) {
                fineTunedModel.deploymentId = snippetData.deployment.deploymentId;
            }
            // The chat flag, name, limits and every cost are copied from this base model, and
            // canBeFineTuned is set to true regardless of the base.
            fineTunedModel.useChatApi = useChatApi;

            // The base link is this model's id, so fine-tuning an already fine-tuned model points
            // at that intermediate model rather than at the first base.
            fineTunedModel.baseModelId = getId();
            fineTunedModel.isDKUFineTuned = true;
            fineTunedModel.canBeFineTuned = true;
            fineTunedModel.displayName = displayName;
            fineTunedModel.embeddingSize = embeddingSize;
            fineTunedModel.maxTokensLimit = maxTokensLimit;
            fineTunedModel.promptCost = promptCost;
            fineTunedModel.cacheReadInputTokensCost = cacheReadInputTokensCost;
            fineTunedModel.cacheWriteInputTokensCost = cacheWriteInputTokensCost;
            fineTunedModel.completionCost = completionCost;
            fineTunedModel.embeddingCost = embeddingCost;
            fineTunedModel.webSearchCost = webSearchCost;
            fineTunedModel.rerankingRequestCost = rerankingRequestCost;
            fineTunedModel.rerankingTokenCost = rerankingTokenCost;
            fineTunedModel.rerankingDocumentCost = rerankingDocumentCost;
            fineTunedModel.canBeBlockedByCostLimiting = canBeBlockedByCostLimiting;

            return fineTunedModel;
        }

        @Override
        public boolean canBeUsedForPurpose(@NonNull LLMUsagePurpose purpose) {
            // For a non-deployment model the answer is true only for FINE_TUNING and only when
            // canBeFineTuned() holds; every other purpose returns false.
            if (isDeployment()) {
                return super.canBeUsedForPurpose(purpose);
            } else {
                return this.canBeFineTuned() && purpose.equals(LLMUsagePurpose.FINE_TUNING);
            }
        }

        @Override
        public String getBaseModelId() {
            // While isDKUFineTuned is false, null is returned even if baseModelId holds a value.
            return isDKUFineTuned ? baseModelId : null;
        }

    }

    public static class CustomAzureOpenAIModel extends CustomModel<AbstractAzureAIModel> {
        public String id;
        public String displayName;
        public boolean useChatAPI;

        @Override
        public AzureOpenAIModel toModel() {
            AzureOpenAIModel model = new AzureOpenAIModel();
            // Shared custom-model settings load first, then id, name, fine-tune flag and chat flag
            // are written on top, so these four win over anything loadFromCustomModel set.
            model.loadFromCustomModel(this);
            model.id = id;
            model.displayName = displayName;
            model.canBeFineTuned = canBeFineTuned;
            model.useChatApi = useChatAPI;
            return model;
        }
    }

    @Override
    protected List<AbstractLLMConnection.CustomModel<AbstractAzureAIModel>> listRawCustomModels() {
        // Deployments come first, then custom models, in one new list, so the lists inside params
        // are not modified.
        List<AbstractLLMConnection.CustomModel<AbstractAzureAIModel>> models = new ArrayList<>(params.availableDeployments);
        models.addAll(params.customModels);
        return models;
    }

    @Override
    public String getType() {
        return connectionType;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        return connectionsTestService.testAzureOpenAI(this, authCtx);
    }

    /**
     * Fixed base models offered for fine-tuning; each constant carries an id, display name, chat
     * API flag, fine-tune flag and a lambda that picks its allow flag from the parameters. The
     * davinci and babbage constants are the two built without the chat API, and GPT35_TURBO_0613
     * is the one built with canBeFineTuned false.
     */
    public static enum HardcodedAzureOpenAIModel implements AbstractLLMConnection.IHardcodedConnectionModel<AbstractAzureAIModel> {
        GPT3_DAVINCI("davinci-002", "GPT 3 - Davinci", false, true, p -> p.allowDavinciFinetuning),
        GPT3_BABBAGE("babbage-002", "GPT 3 - Babbage", false, true, p -> p.allowBabbageFinetuning),
        GPT35_TURBO_0125("gpt-35-turbo-0125", "GPT 3.5 Turbo - 0125", true, true, p -> p.allowGPT35Turbo0125Finetuning),
        GPT35_TURBO_0613("gpt-35-turbo-0613", "GPT 3.5 Turbo - 0613", true, false, p -> p.allowGPT35Turbo0613Finetuning),
        GPT35_TURBO_1106("gpt-35-turbo-1106", "GPT 3.5 Turbo - 1106", true, true, p -> p.allowGPT35Turbo1106Finetuning),
        GPT4O_MINI("gpt-4o-mini-2024-07-18", "GPT 4o Mini", true, true, p -> p.allowGPT4OMiniFinetuning),
        GPT4O("gpt-4o-2024-08-06", "GPT 4o", true, true, p -> p.allowGPT4OFinetuning),

        GPT41_MINI("gpt-4.1-mini-2025-04-14", "GPT 4.1 Mini", true, true, p -> p.allowGPT41MiniFinetuning),
        GPT41("gpt-4.1-2025-04-14", "GPT 4.1", true, true, p -> p.allowGPT41Finetuning),
        GPT41_NANO("gpt-4.1-nano-2025-04-14", "GPT 4.1 Nano", true, true, p -> p.allowGPT41NanoFinetuning),
        GPTO4_MINI("gpt-o4-mini-2025-04-16", "GPT O4 Mini", true, true, p -> p.allowGPTO4Mini);

        public final String id;
        public final String displayName;
        public final boolean useChatAPI;
        public final boolean canBeFineTuned;
        public final Function<AzureOpenAIConnectionParams, Boolean> allowedModel;

        HardcodedAzureOpenAIModel(String id, String displayName, boolean useChatAPI, boolean canBeFineTuned, Function<AzureOpenAIConnectionParams, Boolean> allowedModel) {
            this.id = id;
            this.displayName = displayName;
            this.useChatAPI = useChatAPI;
            this.canBeFineTuned = canBeFineTuned;
            this.allowedModel = allowedModel;
        }

        @Override
        public AzureOpenAIModel toModel() {
            AzureOpenAIModel model = new AzureOpenAIModel();
            model.id = id;
            model.displayName = displayName;
            model.useChatApi = useChatAPI;
            model.canBeFineTuned = canBeFineTuned;
            // deploymentType is cleared on these models; the remaining defaults are filled in
            // afterwards by loadRawHardcodedModel.
            model.deploymentType = null;
            return model;
        }

    }

    @Override
    protected boolean isHardcodedModelEnabled(HardcodedAzureOpenAIModel hardcodedModel) {
        // The result is the constant's allow flag read from the current params; for example GPT4O
        // is enabled only when params.allowGPT4OFinetuning is true.
        return hardcodedModel.allowedModel.apply(params);
    }

    @Override
    protected List<HardcodedAzureOpenAIModel> listRawHardcodedModels() {
        // Returns every constant; filtering by allow flag happens through isHardcodedModelEnabled.
        return Arrays.asList(HardcodedAzureOpenAIModel.values());
    }

    @Override
    protected AzureOpenAIModel loadRawHardcodedModel(AuthCtx authCtx, HardcodedAzureOpenAIModel hardcodedModel) {
        // Base fields come from the enum constant, then loadDefaultHardcodedModelSettings fills in
        // further settings using authCtx.
        AzureOpenAIModel model = hardcodedModel.toModel();
        loadDefaultHardcodedModelSettings(authCtx, hardcodedModel, model);
        return model;
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }

    /**
     * Shared by this connection and the presets cache, which logs its loading message through it.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.azureopenai");
}
