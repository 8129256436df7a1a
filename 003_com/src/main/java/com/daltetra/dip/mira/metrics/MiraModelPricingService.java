/*
 * Computes model usage costs from provider rate presets loaded from bundled JSON files, merged
 * with user pricing configurations. The constructor loads every preset once.
 * normalizePricingModels validates and cleans configurations, and buildResolver or
 * listPricingIdentifiers then merge those configurations over the presets through effectiveModels.
 * The PricingResolver from buildResolver is an immutable lookup from normalized provider and
 * identifier keys to rates, which price and hasPricing query per usage row. getCatalog exposes the
 * raw presets, without configurations, as a catalog object.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.connections.BaseLLMModelPresetsConfig;
import com.daltetra.dip.mira.datamodel.MiraModelPricingCatalog;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.storage.MiraModelUsageStorageReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
public class MiraModelPricingService {

    /**
     * Labels stored in PricingResult.source: a cost reported with the usage, preset rates,
     * configured rates, or no price found.
     */
    static final String PRICING_SOURCE_REPORTED = "REPORTED";
    static final String PRICING_SOURCE_PRESET = "PRESET";
    static final String PRICING_SOURCE_OVERRIDE = "OVERRIDE";
    static final String PRICING_SOURCE_UNPRICED = "UNPRICED";

    /**
     * Classpath resources read by the constructor in this order, which also fixes the iteration
     * order of providers everywhere else.
     */
    private static final List<String> PRESET_FILES = List.of(
            "mira_azure_foundry_model_costs.json",
            "mira_bedrock_model_costs.json",
            "mira_databricks_model_costs.json",
            "mira_snowflake_model_costs.json",
            "mira_vertex_model_costs.json");

    /**
     * Keyed by normalized provider id. A later preset with the same normalized id replaces the
     * earlier value but keeps the first insertion position.
     */
    private final Map<String, ProviderPricing> pricingByProvider = new LinkedHashMap<>();

    /**
     * Fails fast with IllegalStateException, so the service cannot be created when any preset is
     * unreadable or lacks a pricing unit.
     */
    public MiraModelPricingService() {
        for (String presetFile : PRESET_FILES) {
            ProviderPricing pricing;
            try {
                pricing = BaseLLMModelPresetsConfig.loadFromResource(presetFile, ProviderPricing.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load MIRA model-cost preset: " + presetFile, e);
            }
            if (pricing.pricingUnit == null) {
                throw new IllegalStateException("Missing pricing unit in MIRA model-cost preset: " + presetFile);
            }
            pricingByProvider.put(normalize(pricing.providerId), pricing);
        }
    }

    /**
     * Adapts a stored usage row to a PricingInput and delegates to the resolver, so a resolver is
     * built first with buildResolver.
     */
    PricingResult price(MiraModelUsageStorageReader.ModelUsageSourceRow usage, PricingResolver resolver,
            double currencyPerDbu) {
        return resolver.price(new PricingInput(
            usage.providerId(),
            usage.modelId(),
            usage.regularInputTokens(),
            usage.outputTokens(),
            usage.cacheReadInputTokens(),
            usage.cacheWriteInputTokens(),
            usage.reportedCost()), currencyPerDbu);
    }

    /**
     * Matches canonical ids and aliases alike, with the same case and whitespace normalization
     * that pricing uses.
     */
    boolean hasPricing(String providerId, String modelId, PricingResolver resolver) {
        return resolver.pricingByIdentifier.containsKey(pricingKey(providerId, modelId));
    }

    /**
     * For each provider, the canonical id and every alias of each effective model map to the same
     * ResolvedModelPricing instance. A key repeated later overwrites the earlier entry, which
     * normalizePricingModels prevents by rejecting ambiguous identifiers.
     */
    PricingResolver buildResolver(List<MiraModelPricingConfig> configuredModels) {
        Map<String, ResolvedModelPricing> pricingByIdentifier = new LinkedHashMap<>();
        for (ProviderPricing provider : pricingByProvider.values()) {
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                ResolvedModelPricing resolved = new ResolvedModelPricing(
                    model,
                    provider.pricingUnit,
                    provider.unitTokens);
                pricingByIdentifier.put(pricingKey(provider.providerId, model.id), resolved);
                for (String alias : model.aliases) {
                    pricingByIdentifier.put(pricingKey(provider.providerId, alias), resolved);
                }
            }
        }
        // The copy is unmodifiable, so a resolver never changes after it is built.
        return new PricingResolver(Map.copyOf(pricingByIdentifier));
    }

    /**
     * Mirrors buildResolver but returns descriptive rows: one for the canonical id and one per
     * alias. Each row carries the normalized lookup key plus the original-cased canonical id and
     * the rates it resolves to.
     */
    List<PricingIdentifier> listPricingIdentifiers(List<MiraModelPricingConfig> configuredModels) {
        Map<String, PricingIdentifier> identifiersByKey = new LinkedHashMap<>();
        for (ProviderPricing provider : pricingByProvider.values()) {
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                PricingIdentifier canonical = new PricingIdentifier(
                    normalize(provider.providerId),
                    normalize(model.id),
                    model.id,
                    provider.pricingUnit,
                    provider.unitTokens,
                    model.inputCost,
                    model.outputCost,
                    model.cacheReadInputCost,
                    model.cacheWriteInputCost);
                identifiersByKey.put(pricingKey(provider.providerId, model.id), canonical);

                for (String alias : model.aliases) {
                    PricingIdentifier resolvedAlias = new PricingIdentifier(
                        normalize(provider.providerId),
                        normalize(alias),
                        model.id,
                        provider.pricingUnit,
                        provider.unitTokens,
                        model.inputCost,
                        model.outputCost,
                        model.cacheReadInputCost,
                        model.cacheWriteInputCost);
                    identifiersByKey.put(pricingKey(provider.providerId, alias), resolvedAlias);
                }
            }
        }
        // Deduplicated by the same provider-and-identifier key as the resolver, keeping the first
        // insertion position for each key.
        return List.copyOf(identifiersByKey.values());
    }

    /**
     * Built only from the loaded presets, so user configurations never appear here. The provider
     * whose normalized id is "vertex" is left out of the list.
     */
    public MiraModelPricingCatalog getCatalog() {
        MiraModelPricingCatalog catalog = new MiraModelPricingCatalog();
        catalog.providers = pricingByProvider.values().stream()
                .filter(provider -> !"vertex".equals(normalize(provider.providerId)))
                .map(MiraModelPricingService::toCatalogProvider)
                .toList();
        return catalog;
    }

    /**
     * Validates every entry in list order and throws IllegalArgumentException on the first
     * problem. The result is a fresh list of new config objects with trimmed ids, the preset's own
     * casing for provider and preset ids, and rates resolved from the preset when usePreset is
     * set. A null list yields an empty mutable list rather than an error.
     */
    public List<MiraModelPricingConfig> normalizePricingModels(@Nullable List<MiraModelPricingConfig> configuredModels) {
        if (configuredModels == null) {
            return new ArrayList<>();
        }
        Set<String> seenPresetKeys = new HashSet<>();
        List<MiraModelPricingConfig> normalizedModels = new ArrayList<>();
        for (MiraModelPricingConfig configuredModel : configuredModels) {
            if (configuredModel == null) {
                throw new IllegalArgumentException("MIRA model pricing configuration cannot be null");
            }
            // The provider lookup is case and whitespace insensitive. For example, " Bedrock "
            // finds a preset whose id normalizes to "bedrock", and the output then stores the
            // preset's spelling.
            ProviderPricing provider = pricingByProvider.get(normalize(configuredModel.providerId));
            if (provider == null) {
                throw new IllegalArgumentException("Unknown MIRA model pricing provider: " + configuredModel.providerId);
            }
            String presetModelId = StringUtils.trimToNull(configuredModel.presetModelId);
            ModelPricing presetModel = presetModelId == null
                    ? null
                    : provider.findCanonicalModel(presetModelId);
            if (presetModelId != null && presetModel == null) {
                throw new IllegalArgumentException("Unknown MIRA model pricing preset: "
                        + provider.providerId + "/" + presetModelId);
            }
            // Each preset may be overridden at most once per provider, because effectiveModels
            // keeps only one configuration per preset id.
            if (presetModel != null
                    && !seenPresetKeys.add(normalize(provider.providerId) + '\0' + normalize(presetModel.id))) {
                throw new IllegalArgumentException("Duplicate MIRA model pricing preset reference: "
                        + provider.providerId + "/" + presetModel.id);
            }
            if (presetModel == null && configuredModel.usePreset) {
                throw new IllegalArgumentException("A custom MIRA pricing model cannot use preset rates: "
                        + provider.providerId + "/" + configuredModel.modelId);
            }
            String modelId = StringUtils.trimToNull(configuredModel.modelId);
            if (modelId == null) {
                throw new IllegalArgumentException("MIRA pricing model ID cannot be blank for provider "
                        + provider.providerId);
            }
            // Aliases are trimmed and checked for blanks and case-insensitive repeats within this
            // one entry. Clashes with other models are checked later in
            // validateEffectiveIdentifiers.
            List<String> aliases = normalizeAliases(configuredModel.aliases, provider.providerId, modelId);
            Double inputCost;
            Double outputCost;
            Double cacheReadInputCost;
            Double cacheWriteInputCost;
            if (configuredModel.usePreset) {
                if (presetModel == null) {
                    throw new IllegalArgumentException("A custom MIRA pricing model cannot use preset rates: "
                            + provider.providerId + "/" + modelId);
                }
                inputCost = presetModel.inputCost;
                outputCost = presetModel.outputCost;
                cacheReadInputCost = presetModel.cacheReadInputCost;
                cacheWriteInputCost = presetModel.cacheWriteInputCost;
            } else {
                inputCost = configuredModel.inputCost;
                outputCost = configuredModel.outputCost;
                cacheReadInputCost = configuredModel.cacheReadInputCost;
                cacheWriteInputCost = configuredModel.cacheWriteInputCost;
            }
            // Input and output rates must be present and valid, while cache rates may be absent,
            // in which case pricing charges zero for cache tokens.
            validateRequiredRate(inputCost, "input", provider.providerId, modelId);
            validateRequiredRate(outputCost, "output", provider.providerId, modelId);
            validateOptionalRate(cacheReadInputCost, "cache-read input", provider.providerId, modelId);
            validateOptionalRate(cacheWriteInputCost, "cache-write input", provider.providerId, modelId);

            MiraModelPricingConfig normalized = new MiraModelPricingConfig();
            normalized.providerId = provider.providerId;
            normalized.presetModelId = presetModel == null ? null : presetModel.id;
            normalized.modelId = modelId;
            normalized.aliases = aliases;
            normalized.usePreset = configuredModel.usePreset;
            normalized.inputCost = inputCost;
            normalized.outputCost = outputCost;
            normalized.cacheReadInputCost = cacheReadInputCost;
            normalized.cacheWriteInputCost = cacheWriteInputCost;
            normalizedModels.add(normalized);
        }
        // Run after the whole list is built, because identifier clashes depend on every
        // configuration and the presets they replace together.
        validateEffectiveIdentifiers(normalizedModels);
        return normalizedModels;
    }

    /**
     * Copies a preset into its catalog form, falling back to the provider id when the display name
     * is blank. Alias and exclude lists are copied into new lists.
     */
    private static MiraModelPricingCatalog.Provider toCatalogProvider(ProviderPricing source) {
        MiraModelPricingCatalog.Provider provider = new MiraModelPricingCatalog.Provider();
        provider.providerId = source.providerId;
        provider.displayName = StringUtils.defaultIfBlank(source.displayName, source.providerId);
        provider.pricingUnit = source.pricingUnit;
        provider.unitTokens = source.unitTokens;
        provider.basis = toCatalogPricingBasis(source.basis);
        provider.models = source.models.stream()
                .map(MiraModelPricingService::toCatalogModel)
                .toList();
        return provider;
    }

    private static MiraModelPricingCatalog.@Nullable PricingBasis toCatalogPricingBasis(@Nullable PricingBasis source) {
        if (source == null) {
            return null;
        }
        MiraModelPricingCatalog.PricingBasis basis = new MiraModelPricingCatalog.PricingBasis();
        basis.source = source.source;
        basis.deployment = source.deployment;
        basis.processingMode = source.processingMode;
        basis.excludes = new ArrayList<>(source.excludes);
        return basis;
    }

    private static MiraModelPricingCatalog.Model toCatalogModel(ModelPricing source) {
        MiraModelPricingCatalog.Model model = new MiraModelPricingCatalog.Model();
        model.id = source.id;
        model.aliases = new ArrayList<>(source.aliases);
        model.inputCost = source.inputCost;
        model.outputCost = source.outputCost;
        model.cacheReadInputCost = source.cacheReadInputCost;
        model.cacheWriteInputCost = source.cacheWriteInputCost;
        return model;
    }

    /**
     * Builds one provider's effective model list. Presets keep their file order, and each is
     * either taken as is or replaced by the configuration that references it. Custom models are
     * then appended in configuration order. Entries for other providers and null entries are
     * skipped.
     */
    private static List<EffectiveModelPricing> effectiveModels(ProviderPricing provider,
            List<MiraModelPricingConfig> configuredModels) {
        // Configurations referencing a preset replace it; the others are appended as custom models
        Map<String, MiraModelPricingConfig> configuredPresets = new LinkedHashMap<>();
        List<MiraModelPricingConfig> customModels = new ArrayList<>();
        for (MiraModelPricingConfig configuredModel : configuredModels) {
            if (configuredModel == null || !normalize(provider.providerId).equals(normalize(configuredModel.providerId))) {
                continue;
            }
            String presetModelId = StringUtils.trimToNull(configuredModel.presetModelId);
            if (presetModelId == null) {
                customModels.add(configuredModel);
            } else {
                // A later configuration for the same preset overwrites an earlier one here;
                // normalizePricingModels rejects such duplicates before this matters.
                configuredPresets.put(normalize(presetModelId), configuredModel);
            }
        }
        List<EffectiveModelPricing> effectiveModels = new ArrayList<>();
        for (ModelPricing presetModel : provider.models) {
            MiraModelPricingConfig configuredModel = configuredPresets.get(normalize(presetModel.id));
            if (configuredModel == null) {
                effectiveModels.add(new EffectiveModelPricing(
                        presetModel.id,
                        presetModel.aliases,
                        presetModel.inputCost,
                        presetModel.outputCost,
                        presetModel.cacheReadInputCost,
                        presetModel.cacheWriteInputCost,
                        PRICING_SOURCE_PRESET));
            } else {
                // The replacing entry takes the configured modelId as its canonical id. The
                // preset's own id then resolves only if the modelId or an alias equals it.
                effectiveModels.add(toEffectiveModel(configuredModel, presetModel));
            }
        }
        customModels.stream().map(model -> toEffectiveModel(model, null)).forEach(effectiveModels::add);
        return effectiveModels;
    }

    /**
     * Rates come from the preset only when usePreset is set and a preset exists, and the source
     * label follows the same choice. Custom models are therefore always labeled OVERRIDE.
     */
    private static EffectiveModelPricing toEffectiveModel(MiraModelPricingConfig configuredModel,
            @Nullable ModelPricing presetModel) {
        boolean usePreset = configuredModel.usePreset && presetModel != null;
        // A configured preset override keeps the preset's aliases and adds its own.
        List<String> aliases = presetModel == null
                ? configuredModel.aliases
                : mergeAliases(presetModel.aliases, configuredModel.aliases);
        return new EffectiveModelPricing(
                configuredModel.modelId,
                aliases,
                usePreset ? presetModel.inputCost : configuredModel.inputCost,
                usePreset ? presetModel.outputCost : configuredModel.outputCost,
                usePreset ? presetModel.cacheReadInputCost : configuredModel.cacheReadInputCost,
                usePreset ? presetModel.cacheWriteInputCost : configuredModel.cacheWriteInputCost,
                usePreset ? PRICING_SOURCE_PRESET : PRICING_SOURCE_OVERRIDE);
    }

    /**
     * Preset aliases come first, and a configured alias that matches one after normalization is
     * dropped, keeping the first spelling. For example, preset ["GPT-4o"] with configured
     * ["gpt-4o", "mini"] gives ["GPT-4o", "mini"]. The returned list is unmodifiable.
     */
    private static List<String> mergeAliases(List<String> presetAliases, List<String> configuredAliases) {
        Map<String, String> aliasesByNormalizedValue = new LinkedHashMap<>();
        presetAliases.forEach(alias -> aliasesByNormalizedValue.putIfAbsent(normalize(alias), alias));
        configuredAliases.forEach(alias -> aliasesByNormalizedValue.putIfAbsent(normalize(alias), alias));
        return List.copyOf(aliasesByNormalizedValue.values());
    }

    /**
     * Returns trimmed aliases in their original order and casing. A null list is treated as no
     * aliases.
     */
    private static List<String> normalizeAliases(@Nullable List<String> aliases, String providerId, String modelId) {
        if (aliases == null) {
            return new ArrayList<>();
        }
        Set<String> seenAliases = new HashSet<>();
        List<String> normalizedAliases = new ArrayList<>();
        for (String alias : aliases) {
            String trimmedAlias = StringUtils.trimToNull(alias);
            if (trimmedAlias == null) {
                throw new IllegalArgumentException("MIRA pricing model alias cannot be blank for "
                        + providerId + "/" + modelId);
            }
            if (!seenAliases.add(normalize(trimmedAlias))) {
                throw new IllegalArgumentException("Duplicate MIRA pricing model alias " + trimmedAlias
                        + " for " + providerId + "/" + modelId);
            }
            normalizedAliases.add(trimmedAlias);
        }
        return normalizedAliases;
    }

    /**
     * Each provider has its own identifier namespace. Within it, every canonical id and alias of
     * all effective models must be distinct after normalization, including preset models that are
     * not overridden.
     */
    private void validateEffectiveIdentifiers(List<MiraModelPricingConfig> configuredModels) {
        for (ProviderPricing provider : pricingByProvider.values()) {
            Map<String, String> identifierOwners = new LinkedHashMap<>();
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                validateUniqueIdentifier(identifierOwners, model.id, model.id, provider.providerId);
                for (String alias : model.aliases) {
                    validateUniqueIdentifier(identifierOwners, alias, model.id, provider.providerId);
                }
            }
        }
    }

    /**
     * Records the first model to claim a normalized identifier and throws on any second claim.
     * This also fires when a model lists its own id as an alias, and the message then names the
     * same model twice.
     */
    private static void validateUniqueIdentifier(Map<String, String> identifierOwners, String identifier,
            String modelId, String providerId) {
        String previousOwner = identifierOwners.putIfAbsent(normalize(identifier), modelId);
        if (previousOwner != null) {
            throw new IllegalArgumentException("Ambiguous MIRA pricing model identifier " + identifier
                    + " for provider " + providerId + ": used by " + previousOwner + " and " + modelId);
        }
    }

    private static void validateRequiredRate(@Nullable Double rate, String rateName, String providerId, String modelId) {
        if (rate == null) {
            throw new IllegalArgumentException("Missing " + rateName + " rate for MIRA model cost override "
                    + providerId + "/" + modelId);
        }
        validateOptionalRate(rate, rateName, providerId, modelId);
    }

    /**
     * Rejects NaN, infinities and negative rates; zero is accepted, so a model can be priced as
     * free.
     */
    private static void validateOptionalRate(@Nullable Double rate, String rateName, String providerId, String modelId) {
        if (rate != null && (!Double.isFinite(rate) || rate < 0)) {
            throw new IllegalArgumentException("Invalid " + rateName + " rate for MIRA model cost override "
                    + providerId + "/" + modelId);
        }
    }

    /**
     * Null becomes an empty string. Lowercasing with Locale.ROOT keeps matching independent of the
     * server's default locale.
     */
    private static String normalize(String value) {
        return StringUtils.defaultString(value).trim().toLowerCase(Locale.ROOT);
    }

    // Provider and model are joined with a NUL separator so the key cannot collide
    private static String pricingKey(String providerId, String modelId) {
        return normalize(providerId) + '\0' + normalize(modelId);
    }

    /**
     * Missing token counts and missing cache rates both count as zero in the cost sum.
     */
    private static long nullToZero(@Nullable Long value) {
        return value == null ? 0L : value;
    }

    private static double nullToZero(@Nullable Double value) {
        return value == null ? 0.0D : value;
    }

    /**
     * Deserialized from one preset JSON file. pricingUnit and unitTokens apply to every model of
     * the provider, and unitTokens is the token count that each rate is quoted for.
     */
    public static class ProviderPricing {
        public int schemaVersion;
        public String providerId;
        public String displayName;
        public MiraModelPricingCatalog.PricingUnit pricingUnit;
        public long unitTokens;
        public PricingBasis basis;
        public List<ModelPricing> models = new ArrayList<>();

        /**
         * Matches only the canonical id, case-insensitively, and returns the first match or null.
         * Aliases are ignored.
         */
        private @Nullable ModelPricing findCanonicalModel(String modelId) {
            String normalizedModelId = normalize(modelId);
            return models.stream()
                    .filter(model -> normalize(model.id).equals(normalizedModelId))
                    .findFirst()
                    .orElse(null);
        }
    }

    public static class PricingBasis {
        public String source;
        public String deployment;
        public String processingMode;
        public List<String> excludes = new ArrayList<>();
    }

    /**
     * One preset model. The input and output rates are primitives, while the cache rates may be
     * absent.
     */
    public static class ModelPricing {
        public String id;
        public List<String> aliases = new ArrayList<>();
        public double inputCost;
        public double outputCost;
        public @Nullable Double cacheReadInputCost;
        public @Nullable Double cacheWriteInputCost;
    }

    /**
     * A model after configurations are merged over presets. Rates are nullable because
     * configurations reach this record without rate validation, and the resolver treats a missing
     * input or output rate as unpriced.
     */
    private record EffectiveModelPricing(String id, List<String> aliases, @Nullable Double inputCost,
            @Nullable Double outputCost, @Nullable Double cacheReadInputCost,
            @Nullable Double cacheWriteInputCost, String pricingSource) {
    }

    /**
     * The cost is in currency, or null when unpriced. resolvedModelId is the effective canonical
     * id and stays null for reported and unpriced results.
     */
    record PricingResult(@Nullable Double cost, String source, @Nullable String resolvedModelId) {
        static PricingResult unpriced() {
            return new PricingResult(null, PRICING_SOURCE_UNPRICED, null);
        }
    }

    /**
     * Holds an unmodifiable map from provider-and-identifier keys to rates. Its constructor is
     * private, so it is only obtained from buildResolver.
     */
    static final class PricingResolver {
        private final Map<String, ResolvedModelPricing> pricingByIdentifier;

        private PricingResolver(Map<String, ResolvedModelPricing> pricingByIdentifier) {
            this.pricingByIdentifier = pricingByIdentifier;
        }

        /**
         * The checks run in a fixed order: a reported cost wins even when the model is unknown,
         * then a blank model id, an unknown identifier, or a missing input or output rate each
         * give an unpriced result.
         */
        private PricingResult price(PricingInput usage, double currencyPerDbu) {
            if (usage.reportedCost() != null) {
                return new PricingResult(usage.reportedCost(), PRICING_SOURCE_REPORTED, null);
            }
            if (StringUtils.isBlank(usage.modelId())) {
                return PricingResult.unpriced();
            }
            ResolvedModelPricing resolved = pricingByIdentifier.get(pricingKey(usage.providerId(), usage.modelId()));
            if (resolved == null) {
                return PricingResult.unpriced();
            }

            EffectiveModelPricing modelPricing = resolved.modelPricing;
            Double inputCost = modelPricing.inputCost;
            Double outputCost = modelPricing.outputCost;
            Double cacheReadInputCost = modelPricing.cacheReadInputCost;
            Double cacheWriteInputCost = modelPricing.cacheWriteInputCost;
            if (inputCost == null || outputCost == null) {
                return PricingResult.unpriced();
            }

            // Tokens are multiplied by rates per unitTokens. For example, unitTokens 1,000,000,
            // inputCost 2.5, outputCost 10, 200,000 input and 50,000 output tokens give 500,000 +
            // 500,000 = 1,000,000, divided by 1,000,000 = 1.0. With a DBU provider and
            // currencyPerDbu 0.07, the result becomes 0.07.
            long cacheReadTokens = nullToZero(usage.cacheReadInputTokens());
            long cacheWriteTokens = nullToZero(usage.cacheWriteInputTokens());
            double cost = usage.regularInputTokens() * inputCost
                    + cacheReadTokens * nullToZero(cacheReadInputCost)
                    + cacheWriteTokens * nullToZero(cacheWriteInputCost)
                    + nullToZero(usage.outputTokens()) * outputCost;
            // DBU-priced rates are converted to currency
            double unitConversion = resolved.pricingUnit == MiraModelPricingCatalog.PricingUnit.DBU
                    ? currencyPerDbu
                    : 1.0D;
            return new PricingResult(cost / resolved.unitTokens * unitConversion, modelPricing.pricingSource, modelPricing.id);
        }
    }

    /**
     * Pairs the model's rates with its provider's unit and token basis, so alias lookups price
     * exactly like the canonical id.
     */
    private record ResolvedModelPricing(EffectiveModelPricing modelPricing,
            MiraModelPricingCatalog.PricingUnit pricingUnit, long unitTokens) {
    }

    /**
     * One row per lookup key from listPricingIdentifiers. The provider and identifier keys are
     * normalized, while canonicalModelId keeps its configured or preset casing.
     */
    record PricingIdentifier(String providerKey, String identifierKey, String canonicalModelId,
            MiraModelPricingCatalog.PricingUnit pricingUnit, long unitTokens, @Nullable Double inputCost,
            @Nullable Double outputCost, @Nullable Double cacheReadInputCost,
            @Nullable Double cacheWriteInputCost) {
    }

    /**
     * Regular input tokens are required, while output and cache token counts and the reported cost
     * may be missing. A non-null reported cost bypasses rate lookup entirely.
     */
    record PricingInput(String providerId, @Nullable String modelId, long regularInputTokens,
            @Nullable Long outputTokens, @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheWriteInputTokens, @Nullable Double reportedCost) {
    }
}
