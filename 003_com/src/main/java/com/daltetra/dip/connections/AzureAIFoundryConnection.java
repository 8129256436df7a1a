/*
 * Defines an Azure-hosted LLM connection whose user-configured deployments become runtime model
 * descriptions. Each deployment's toModel copies the shared deployment fields and adds reranking
 * and caching settings. It switches Claude-mode deployments to the Anthropic chat API. It then
 * overlays availability and, when default costs are chosen, prices from a preset found by the
 * deployment's presetId. Presets are read through a static resource cache over a JSON file, and
 * connection testing is handed to the test service.
 */
package com.daltetra.dip.connections;

import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.online.azure.AzureAIFoundryModelHandlingMode;
import com.daltetra.dip.llm.online.openai.OpenAIChatAPI;
import com.daltetra.dip.llm.online.openai.OpenAIImageHandling;
import com.daltetra.dip.llm.online.openai.OpenAIRerankingHandlingMode;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.ConnectionsTestService;
import com.daltetra.dip.utils.DKULogger;

import java.util.List;
import java.util.Optional;

public class AzureAIFoundryConnection extends AbstractAzureAIConnection<AzureAIFoundryConnection.AzureAIFoundryDeployment,
                                              AbstractLLMConnection.IHardcodedConnectionModel<AbstractAzureAIConnection.AbstractAzureAIModel>,
                                              AzureAIFoundryConnection.AzureAIFoundryDeployment> {
    public static final String connectionType = "AzureAIFoundry";

    /**
     * Holds the deployment list; listRawCustomModels returns this same list object, so changes to
     * it show up in what the connection lists.
     */
    public BaseAzureAIConnectionParams<AzureAIFoundryDeployment> params = new BaseAzureAIConnectionParams<>();

    @Override
    public BaseAzureAIConnectionParams<AzureAIFoundryDeployment> getLLMConnectionParams() {
        return params;
    }

    public static class AzureAIFoundryPresetsConfig extends BaseLLMModelPresetsConfig<AzureAIFoundryModelPreset> {
        /**
         * Static, so every connection instance shares this one cache of the presets resource.
         */
        private static final BaseLLMModelPresetsConfig.ResourceCache<AzureAIFoundryPresetsConfig> presetsConfigCache =
                new BaseLLMModelPresetsConfig.ResourceCache<>("azureaifoundry_presets.json", AzureAIFoundryPresetsConfig.class, logger, "Loading Azure AI Foundry presets");
        
        /**
         * Both overloads are static synchronized on the same class, so calls into the cache are
         * serialized.
         */
        public static synchronized AzureAIFoundryPresetsConfig get() {
            return get(false);
        }
        public static synchronized AzureAIFoundryPresetsConfig get(boolean forceReload) {
            return presetsConfigCache.get(forceReload);
        }        
    }

    /**
     * Empty body: all fields come from LLMModelPreset, typed by deployment and display section.
     */
    public static class AzureAIFoundryModelPreset extends LLMModelPreset<AzureAIFoundryDeployment, AzureAIFoundryDisplaySection> {

    }

    public static enum AzureAIFoundryDisplaySection {
        COMPLETION_OPENAI_FLAGSHIP, COMPLETION_OPENAI_CODING, COMPLETION_OPENAI_OLDER,
        COMPLETION_ANTHROPIC, COMPLETION_MISTRAL, IMAGE_OPENAI, EMBEDDING_OPENAI, RERANKING_COHERE
    }
    
    public static class AzureAIFoundryDeployment extends AbstractAzureAIDeployment {
        public AzureAIFoundryModelHandlingMode modelHandlingMode = AzureAIFoundryModelHandlingMode.DEFAULT;
        public boolean enableAutomaticCaching = false;
        /**
         * Stays null unless configured; toModel copies it only for reranking deployments.
         */
        public OpenAIRerankingHandlingMode rerankingHandlingMode;

        public AzureAIFoundryDeployment() {
            super(OpenAIImageHandling.NONE);
        }

        @Override
        protected String getType() {
            return "Microsoft Foundry";
        }

        @Override
        public AzureAIFoundryModel toModel() {
            // The handling mode is fixed at construction and is read again below to pick the chat
            // API.
            AzureAIFoundryModel model = new AzureAIFoundryModel(modelHandlingMode);
            copyDeploymentFieldsTo(model);
            model.enableAutomaticCaching = enableAutomaticCaching;
            // For reranking only the request cost carries over, and token and document costs are
            // zeroed; with default costs enabled the request cost is replaced again by the preset
            // step.
            if (deploymentType.isReranking()) {
                model.rerankingHandlingMode = rerankingHandlingMode;
                model.rerankingRequestCost = rerankingRequestCost;
                model.rerankingTokenCost = 0.0;
                model.rerankingDocumentCost = 0.0;
            }

            // override openai api to ANTHROPIC for claude models
            if (modelHandlingMode == AzureAIFoundryModelHandlingMode.CLAUDE) {
                // Set after copyDeploymentFieldsTo, so it overrides whatever api value was copied
                // from the deployment.
                model.api = OpenAIChatAPI.ANTHROPIC;
            }

            // Runs last so preset values win over those set above, such as rerankingRequestCost.
            applyPresetPricingAndAvailability(model);

            return model;
        }

        private void applyPresetPricingAndAvailability(AzureAIFoundryModel model) {
            // Calls get() without forcing a reload on every conversion.
            Optional<AzureAIFoundryModelPreset> matchingPreset = AzureAIFoundryPresetsConfig.get().findPresetById(presetId);
            // Availability comes from a matching preset regardless of useDefaultCosts.
            matchingPreset.ifPresent(preset -> model.availability = preset.availability);
            // With no matching preset, prices default to 0.0, but cache read and write costs fall
            // back to this deployment's own values. For example, an embedding deployment with an
            // unknown presetId gets embeddingCost 0.0. When useDefaultCosts is false, costs
            // already on the model are left unchanged.
            if (useDefaultCosts) {
                if (deploymentType.isTextEmbedding()) {
                    model.embeddingCost = matchingPreset.map(preset -> preset.embeddingCost).orElse(0.0);
                } else if (deploymentType.isReranking()) {
                    model.rerankingRequestCost = matchingPreset.map(preset -> preset.rerankingRequestCost).orElse(0.0);
                } else if (deploymentType.isCompletion()) {
                    model.cacheReadInputTokensCost = matchingPreset.map(preset -> preset.cacheReadInputTokensCost).orElse(this.cacheReadInputTokensCost);
                    model.cacheWriteInputTokensCost = matchingPreset.map(preset -> preset.cacheWriteInputTokensCost).orElse(this.cacheWriteInputTokensCost);
                    model.promptCost = matchingPreset.map(preset -> preset.promptCost).orElse(0.0);
                    model.completionCost = matchingPreset.map(preset -> preset.completionCost).orElse(0.0);
                }
            }
        }

        @Override
        AzureOpenAIMaxTokensAPIMode getMaxTokensAPIMode() {
            // Depends only on the handling mode: modes reporting modern max-tokens support get
            // MODERN, all others LEGACY.
            return modelHandlingMode.usesModernMaxTokens()
                    ? AzureOpenAIMaxTokensAPIMode.MODERN
                    : AzureOpenAIMaxTokensAPIMode.LEGACY;
        }
    }

    @Override
    protected List<AzureAIFoundryDeployment> listRawCustomModels() {
        return params.availableDeployments;
    }

    public static class AzureAIFoundryModel extends AbstractAzureAIModel {
        public AzureAIFoundryModelHandlingMode modelHandlingMode;
        public boolean enableAutomaticCaching;

        public AzureAIFoundryModel(AzureAIFoundryModelHandlingMode modelHandlingMode) {
            this.modelHandlingMode = modelHandlingMode;
        }

        @Override
        public LLMStructuredRef asStructuredRef(String connection) {
            // Built from the connection name and this model's id, tagged as a Foundry deployment.
            return LLMStructuredRef.forAzureAIConnection(connection, getId(), LLMStructuredRef.LLMType.AZURE_AI_FOUNDRY_DEPLOYMENT);

        }
    }

    @Override
    public String getType() {
        // Connection type identifier, distinct from the deployment display type "Microsoft
        // Foundry".
        return connectionType;
    }

    @Override
    public ConnectionsTestService.ConnectionTestResult testConnection(AuthCtx authCtx, ConnectionsTestService connectionsTestService) throws Exception {
        // Passes this connection and the caller's auth context to the service's Foundry-specific
        // test.
        return connectionsTestService.testAzureAIFoundry(this, authCtx);
    }

    @Override
    protected DKULogger getLogger() {
        return logger;
    }
    /**
     * One static logger shared by all instances and by the presets cache.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.connections.azureaifoundry");
}
