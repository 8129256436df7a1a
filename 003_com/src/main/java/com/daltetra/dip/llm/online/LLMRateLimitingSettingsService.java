/*
 * Works out the LLM rate limits that apply to each provider and keeps them current. It merges
 * fixed baseline limits for built-in providers and baselines declared by loaded plugins with user
 * overrides from the general settings. At startup, init reads the user settings, builds everything
 * through updateSettings, and then subscribes to general-settings and plugin change events so it
 * can rebuild. Each rebuild resets the smooth-provider set and lets plugins add to it. It then
 * rebuilds the baseline map, derives the applicable map from a copy of it, and publishes a change
 * notification. Rebuilds and reads all synchronize on the service instance, so readers never see a
 * half-built state.
 */
package com.daltetra.dip.llm.online;

import static com.daltetra.dip.utils.JSON.jsonEquals;

import com.daltetra.dip.connections.CustomLLMConnection;
import com.daltetra.dip.dao.GeneralSettingsDAO;
import com.daltetra.dip.dao.GeneralSettingsDAO.RateLimitingConfig;
import com.daltetra.dip.dao.GeneralSettingsDAO.RateLimitingProviderSettings;
import com.daltetra.dip.dao.GeneralSettingsDAO.RateLimitingSettings;
import com.daltetra.dip.llm.LLMStructuredRef;
import com.daltetra.dip.llm.LLMStructuredRef.LLMType;
import com.daltetra.dip.llm.custom.CustomJavaLLMClientWrapper;
import com.daltetra.dip.plugins.IPluginsRegistryService;
import com.daltetra.dip.plugins.model.InstalledPluginDesc;
import com.daltetra.dip.plugins.model.PluginDesc.LLMRateLimitingBaseline;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.notifications.backend.GeneralSettingsChangedEvent;
import com.daltetra.dip.server.notifications.backend.LLMRateLimitingSettingsChanged;
import com.daltetra.dip.server.services.ConnectionsService;
import com.daltetra.dip.server.services.IPubSubService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dss.shadelib.com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableMap;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LLMRateLimitingSettingsService {
    @Autowired
    private TransactionService transactionService;
    @Autowired
    private GeneralSettingsDAO generalSettingsDAO;
    @Autowired
    private IPubSubService pubSubService;
    @Autowired
    private IPluginsRegistryService pluginsService;

    /**
     * Built-in baselines plus plugin baselines, keyed by provider id. Each rebuild assigns a new
     * map here instead of changing the old one.
     */
    private Map<String, RateLimitingProviderSettings> baselineSettings = new HashMap<>();
    /**
     * A copy of the baselines with the user's non-managed overrides applied. Only provider ids
     * present in baselineSettings appear here, so user entries for any other provider id are
     * dropped.
     */
    private Map<String, RateLimitingProviderSettings> applicableSettings = new HashMap<>();

    /**
     * Gives the provider id used as the key in the baseline maps. Every value here has an entry in
     * buildManagedBaselineSettings. CUSTOM is not listed because getSupportedProviderId resolves
     * it through the connection. Any other unlisted type makes get return null.
     */
    @VisibleForTesting
    final static Map<LLMType, String> SUPPORTED_PROVIDER_IDS_BY_LLM_TYPES = ImmutableMap.<LLMType, String>builder()
        .put(LLMType.ANTHROPIC, "Anthropic")
        .put(LLMType.AZURE_LLM, "AzureLLM")
        .put(LLMType.AZURE_OPENAI_DEPLOYMENT, "AzureOpenAI")
        .put(LLMType.AZURE_AI_FOUNDRY_DEPLOYMENT, "AzureAIFoundry")
        .put(LLMType.BEDROCK, "Bedrock")
        .put(LLMType.COHERE, "Cohere")
        .put(LLMType.HUGGINGFACE_TRANSFORMER_LOCAL, "HuggingFaceLocal")
        .put(LLMType.MISTRALAI, "MistralAI")
        .put(LLMType.OPENAI, "OpenAI")
        .put(LLMType.STABILITYAI, "StabilityAI")
        .put(LLMType.VERTEX, "VertexAILLM")
        .put(LLMType.NVIDIA_NIM, "NVIDIA-NIM")
        .put(LLMType.SAGEMAKER_GENERICLLM, "SageMaker-GenericLLM")
        .put(LLMType.SNOWFLAKE_CORTEX, "SnowflakeCortex")
        .put(LLMType.DATABRICKS, "DatabricksLLM")
        .build();

    /**
     * These built-in providers count as smooth after every rebuild, whatever the plugins declare.
     */
    private final static Set<@NonNull String> DEFAULT_SMOOTH_PROVIDERS = Set.of(
        "AzureOpenAI",
        "StabilityAI",
        "MistralAI",
        "NVIDIA-NIM"
        );
    /**
     * Replaced on each rebuild with a copy of DEFAULT_SMOOTH_PROVIDERS, then extended by
     * buildCustomPluginBaselines with plugin ids whose baseline is flagged isSmooth.
     */
    private Set<@NonNull String> smoothProviders = new HashSet<>();

    @PostConstruct
    public void init() throws IOException {
        RateLimitingSettings userSettings;
        // try-with-resources closes the read transaction before updateSettings runs, so the
        // rebuild and its publish happen outside the transaction.
        try (Transaction t = transactionService.beginRead()) {
            userSettings = generalSettingsDAO.read().generativeAISettings.rateLimitingSettings;
        }
        updateSettings(userSettings);
        // The event carries both the previous and the new settings. The rebuild runs only when the
        // rate-limiting parts differ by JSON comparison, so unrelated settings edits cause no
        // republish.
        pubSubService.subscribe("general-settings-changed", evt -> {
            GeneralSettingsChangedEvent settingsChangedEvent = (GeneralSettingsChangedEvent)evt;
            RateLimitingSettings newUserSettings = settingsChangedEvent.newSettings.generativeAISettings.rateLimitingSettings;
            boolean rateLimitingSettingsChanged = !jsonEquals(settingsChangedEvent.previousSettings.generativeAISettings.rateLimitingSettings, newUserSettings);
            if (rateLimitingSettingsChanged) {
                updateSettings(newUserSettings);
            }
        });
        // Plugin events carry no settings, so the current user settings are read again in their
        // own transaction. The rebuild always runs because plugin baselines and smooth flags may
        // have changed while the user settings stayed the same.
        pubSubService.subscribe("plugin-changed", evt -> {
            RateLimitingSettings currentUserSettings;
            try (Transaction t1 = transactionService.beginRead()) {
                currentUserSettings = generalSettingsDAO.read().generativeAISettings.rateLimitingSettings;
            }
            updateSettings(currentUserSettings);
        });
    }

    /**
     * Returns the field itself rather than a copy, so a caller's edits would be seen by every
     * other caller until the next rebuild assigns a new map.
     */
    public synchronized Map<String, RateLimitingProviderSettings> getBaselineSettings() {
         return baselineSettings;
    }

    /**
     * Same sharing rule as getBaselineSettings. A map obtained before a rebuild keeps the old
     * values after it.
     */
    public synchronized Map<String, RateLimitingProviderSettings> getApplicableSettings() {
        return applicableSettings;
    }

    /**
     * A plugin without a declared baseline gets one from a default-constructed
     * LLMRateLimitingBaseline, so every plugin with custom LLMs still gets an entry. Image
     * generation and reranking take only a requests-per-minute value, while completion and
     * embedding also take a tokens-per-minute value.
     */
    private static RateLimitingProviderSettings buildPluginBaseline(InstalledPluginDesc ipd) {
        LLMRateLimitingBaseline baseline = ipd.desc.llmRateLimitingBaseline;
        if (baseline == null) {
            baseline = new LLMRateLimitingBaseline();
        }
        return RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(baseline.completionDefaultRPM, baseline.completionDefaultTPM)
            .withEmbeddingDefaultConfig(baseline.embeddingDefaultRPM, baseline.embeddingDefaultTPM)
            .withImageGenerationDefaultConfig(baseline.imageGenerationDefaultRPM)
            .withRerankingDefaultConfig(baseline.rerankingDefaultRPM)
            .build();
    }

    /**
     * Has side effects: it adds to smoothProviders and may set a default baseline on the plugin
     * descriptor. updateSettings must therefore reset smoothProviders before calling it. A plugin
     * with both Java and Python LLMs gets two entries with the same baseline under two different
     * ids.
     */
    private Map<String, RateLimitingProviderSettings> buildCustomPluginBaselines() {
        Map<String, RateLimitingProviderSettings> customPluginBaselines = new HashMap<>();

        for (InstalledPluginDesc ipd : pluginsService.getLoadedPlugins()) {
            if (!ipd.customJavaLLMs.isEmpty()) {
                // Java plugin ids come from the same wrapper method that getSupportedProviderId
                // uses for CUSTOM connections, so lookups by that id find this entry.
                String pluginProviderId = CustomJavaLLMClientWrapper.getCustomProviderId(ipd.desc.id);
                customPluginBaselines.put(pluginProviderId, buildPluginBaseline(ipd));

                // buildPluginBaseline used a local default only, so the descriptor may still hold
                // null here. Storing a default lets isSmooth be read now and keeps the descriptor
                // non-null for later rebuilds.
                if (ipd.desc.llmRateLimitingBaseline == null) {
                    ipd.desc.llmRateLimitingBaseline = new LLMRateLimitingBaseline();
                }
                if (ipd.desc.llmRateLimitingBaseline.isSmooth) {
                    smoothProviders.add(pluginProviderId);
                }
            }
            if (!ipd.customPythonLLMs.isEmpty()) {
                // Python plugin ids are built by prefixing: a plugin with id "my-plugin" gets the
                // key "CustomLLM:my-plugin".
                String pluginProviderId = "CustomLLM:" + ipd.desc.id;
                customPluginBaselines.put(pluginProviderId, buildPluginBaseline(ipd));

                if (ipd.desc.llmRateLimitingBaseline == null) {
                    ipd.desc.llmRateLimitingBaseline = new LLMRateLimitingBaseline();
                }
                if (ipd.desc.llmRateLimitingBaseline.isSmooth) {
                    smoothProviders.add(pluginProviderId);
                }
            }
        }

        return customPluginBaselines;
    }

     // The returned provider id matches the one expected on the Client side
    public synchronized String getSupportedProviderId(LLMStructuredRef llmRef) throws IOException {
        // For CUSTOM, the connection is fetched from ConnectionsService and cast to
        // CustomLLMConnection. Its plugin ID is then turned into the Java-style custom provider
        // id. Every other type goes through the static map, which yields null for unlisted types.
        if (llmRef.type == LLMType.CUSTOM) {
            CustomLLMConnection conn = (CustomLLMConnection)SpringUtils.getBean(ConnectionsService.class).get(llmRef.connection);
            return CustomJavaLLMClientWrapper.getCustomProviderId(conn.params.pluginID);
        } else {
            return SUPPORTED_PROVIDER_IDS_BY_LLM_TYPES.get(llmRef.type);
        }
    }

    // Check if the provider is 'Smooth'
    public synchronized boolean isSmoothProvider(String providerId) {
        // Checks the set from the latest rebuild, so a plugin change takes effect only after its
        // event has triggered updateSettings.
        return smoothProviders.contains(providerId);
    }

    /**
     * Static, and builds a fresh mutable HashMap on each call. updateSettings can then add plugin
     * entries to the result without touching any shared instance. Providers lacking a capability
     * simply skip that builder call; for example, StabilityAI has only image generation.
     */
    @VisibleForTesting
    static Map<String, RateLimitingProviderSettings> buildManagedBaselineSettings() {
        Map<String, RateLimitingProviderSettings> baseline = new HashMap<>();

        RateLimitingProviderSettings anthropicSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(1000L, -1L)
            .build();
        baseline.put("Anthropic", anthropicSettings);

        RateLimitingProviderSettings azureOpenAISettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(1000L, 1000000L)
            .withEmbeddingDefaultConfig(1000L, 1000000L)
            .withImageGenerationDefaultConfig(500L)
            .build();
        baseline.put("AzureOpenAI", azureOpenAISettings);

        RateLimitingProviderSettings azureAIFoundrySettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(1000L, 400000L)
            .withEmbeddingDefaultConfig(1000L, 1000000L)
            .withImageGenerationDefaultConfig(1000L)
            .withRerankingDefaultConfig(1000L)
            .build();
        baseline.put("AzureAIFoundry", azureAIFoundrySettings);

        // One requests-per-minute figure, 600, is shared by completion, embedding and image
        // generation for this provider.
        var azureLLMRpmLimit = 600L;
        RateLimitingProviderSettings azureLLMSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(azureLLMRpmLimit, -1L)
            .withEmbeddingDefaultConfig(azureLLMRpmLimit, -1L)
            .withImageGenerationDefaultConfig(azureLLMRpmLimit)
            .build();
        baseline.put("AzureLLM", azureLLMSettings);

        RateLimitingProviderSettings cohereSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(500L, -1L)
            .withEmbeddingDefaultConfig(2000L, -1L)
            .build();
        baseline.put("Cohere", cohereSettings);

        RateLimitingProviderSettings bedrockSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(1000L, -1L)
            .withEmbeddingDefaultConfig(2000L, -1L)
            .withImageGenerationDefaultConfig(10L)
            .withRerankingDefaultConfig(250L)
            .build();
        baseline.put("Bedrock", bedrockSettings);

        RateLimitingProviderSettings sageMakerSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(-1L, -1L)
            .withEmbeddingDefaultConfig(-1L, -1L)
            .build();
        baseline.put("SageMaker-GenericLLM", sageMakerSettings);

        RateLimitingProviderSettings huggingFaceLocalSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(-1L, -1L)
            .withEmbeddingDefaultConfig(-1L, -1L)
            .withImageGenerationDefaultConfig(-1L)
            .withRerankingDefaultConfig(-1L)
            .build();
        baseline.put("HuggingFaceLocal", huggingFaceLocalSettings);

        var mistralRpmLimit = 300L;
        RateLimitingProviderSettings mistralSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(mistralRpmLimit, -1L)
            .withEmbeddingDefaultConfig(mistralRpmLimit, -1L)
            .build();
        baseline.put("MistralAI", mistralSettings);

        // Per-model entries sit beside the defaults. Here gpt-3.5-turbo keeps 5000 requests per
        // minute but allows 2000000 tokens per minute instead of the default 1000000.
        RateLimitingProviderSettings openAISettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(5000L, 1000000L)
            .withEmbeddingDefaultConfig(5000L, 1000000L)
            .withImageGenerationDefaultConfig(2500L)
            .withPerModelConfig("gpt-3.5-turbo", 5000L, 2000000L)
            .build();
        baseline.put("OpenAI", openAISettings);

        // Vertex per-model entries give only a requests-per-minute value. For example,
        // gemini-1.5-pro is held at 60 while the completion default is 200.
        RateLimitingProviderSettings vertexSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(200L, -1L)
            .withEmbeddingDefaultConfig(30000L, 10000000L)
            .withImageGenerationDefaultConfig(100L)
            .withPerModelConfig("gemini-pro", 300L)
            .withPerModelConfig("gemini-1.5-pro", 60L)
            .withPerModelConfig("gemini-pro-vision", 100L)
            .withPerModelConfig("multimodalembedding@001", 120L)
            .withPerModelConfig("text-embedding-004", 360L)
            .build();
        baseline.put("VertexAILLM", vertexSettings);

        RateLimitingProviderSettings nvidiaNIMSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(500L, -1L)
            .withEmbeddingDefaultConfig(500L, -1L)
            .build();
        baseline.put("NVIDIA-NIM", nvidiaNIMSettings);

        RateLimitingProviderSettings databricksSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(6000L, -1L)
            .withEmbeddingDefaultConfig(36000L, -1L)
            .build();
        baseline.put("DatabricksLLM", databricksSettings);

        var stabilityRPMLimit = 900L;
        RateLimitingProviderSettings stabilitySettings = RateLimitingProviderSettings.builder()
            .withImageGenerationDefaultConfig(stabilityRPMLimit)
            .build();
        baseline.put("StabilityAI", stabilitySettings);

        RateLimitingProviderSettings snowflakeCortexSettings = RateLimitingProviderSettings.builder()
            .withCompletionDefaultConfig(3000L, -1L)
            .withEmbeddingDefaultConfig(200L, -1L)
            .build();
        baseline.put("SnowflakeCortex", snowflakeCortexSettings);

        return baseline;
    }

    @VisibleForTesting
    protected synchronized void updateSettings(RateLimitingSettings newUserSettings) {
        // Order matters here. The smooth set is reset before the plugin scan adds to it. Managed
        // baselines are built first and plugin entries are added over them, so a plugin id equal
        // to a built-in id would replace that baseline. baselineSettings must be complete before
        // buildApplicableProvidersSettings copies it.
        smoothProviders = new HashSet<>(DEFAULT_SMOOTH_PROVIDERS);
        Map<String, RateLimitingProviderSettings> customPluginBaselines = buildCustomPluginBaselines();

        baselineSettings = buildManagedBaselineSettings();
        baselineSettings.putAll(customPluginBaselines);

        applicableSettings = buildApplicableProvidersSettings(newUserSettings);

        // Published while the lock is still held, so any listener that calls the synchronized
        // getters from this thread already sees the new maps.
        pubSubService.publish(new LLMRateLimitingSettingsChanged());
    }

    /**
     * Each value is wrapped in a new RateLimitingProviderSettings. The merge then reassigns
     * default fields on these new objects, not on the objects held in baselineSettings.
     */
    private Map<String, RateLimitingProviderSettings> copySettings(Map<String, RateLimitingProviderSettings> settingsMap) {
        Map<String, RateLimitingProviderSettings> mapCopy = new HashMap<>();
        for (Map.Entry<String, RateLimitingProviderSettings> entry : settingsMap.entrySet()) {
            mapCopy.put(entry.getKey(), new RateLimitingProviderSettings(entry.getValue()));
        }
        return mapCopy;
    }

    /**
     * Merge the user's rate limiting settings with DSS's baseline rate limiting settings.
     *      * If the user configured defaults or per model overrides for him, its value takes precedence over baseline
     *      * The same applies for plugins baseline default (user wins)
     * @param userSettings Rate limiting user settings
     * @return the coalesced user and default settings
     */
    private Map<String, RateLimitingProviderSettings> buildApplicableProvidersSettings(RateLimitingSettings userSettings) {
        // Only baseline provider ids are visited, so a provider the user configured without a
        // baseline has no applicable settings.
        Map<String, RateLimitingProviderSettings>  newApplicableSettings = copySettings(baselineSettings);

        for (String providerId : newApplicableSettings.keySet()) {
            if (userSettings.perProviderSettings.containsKey(providerId)) {
                RateLimitingProviderSettings userProviderSettings = userSettings.perProviderSettings.get(providerId);
                RateLimitingProviderSettings applicableProviderSettings = newApplicableSettings.get(providerId);

                // A user config marked managed is ignored and the baseline stays. A non-managed
                // one replaces the whole baseline config, requests and tokens together. Example:
                // if the OpenAI baseline completion is 5000 requests and 1000000 tokens, a
                // non-managed user completion default replaces both values, while a managed
                // embedding default leaves 5000 and 1000000 in place.
                if (userProviderSettings.completionDefault != null && !userProviderSettings.completionDefault.managed) {
                    applicableProviderSettings.completionDefault = new RateLimitingConfig(userProviderSettings.completionDefault);
                }
                if (userProviderSettings.embeddingDefault != null && !userProviderSettings.embeddingDefault.managed) {
                    applicableProviderSettings.embeddingDefault = new RateLimitingConfig(userProviderSettings.embeddingDefault);
                }
                if (userProviderSettings.imageGenerationDefault != null && !userProviderSettings.imageGenerationDefault.managed) {
                    applicableProviderSettings.imageGenerationDefault = new RateLimitingConfig(userProviderSettings.imageGenerationDefault);
                }
                if (userProviderSettings.rerankingDefault != null && !userProviderSettings.rerankingDefault.managed) {
                    applicableProviderSettings.rerankingDefault = new RateLimitingConfig(userProviderSettings.rerankingDefault);
                }
                // Non-managed user model entries are added or replace the baseline entry for the
                // same model. Baseline model entries the user did not mention stay, and managed
                // user entries are skipped.
                for (java.util.Map.Entry<String, RateLimitingConfig> modelConfig : userProviderSettings.perModelConfigs.entrySet()) {
                    if (!modelConfig.getValue().managed) {
                        applicableProviderSettings.perModelConfigs.put(modelConfig.getKey(), new RateLimitingConfig(modelConfig.getValue()));
                    }
                }
            }
        }
        return newApplicableSettings;
    }
}
