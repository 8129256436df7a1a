/*
 * Prices metered model usage using per-provider rate presets loaded from bundled JSON resources,
 * merged with caller-supplied model configurations. normalizePricingModels validates and cleans
 * those configurations. effectiveProviders and effectiveModels merge them with the presets:
 * overrides replace preset rates, and unknown providers become custom providers. buildResolver
 * flattens that merge into an immutable lookup keyed by normalized provider and model identifier.
 * price runs each usage row through that resolver and prefers a cost the row reports itself, while
 * detectProvider infers a single provider from attributes or model IDs. The preset map is filled
 * once in the constructor and only read afterwards.
 */
package com.daltetra.dip.mira.metrics;

import com.daltetra.dip.connections.BaseLLMModelPresetsConfig;
import com.daltetra.dip.mira.datamodel.MiraModelPricingCatalog;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.storage.MiraModelUsageStorageReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Applies the editable provider/model catalog to normalized metered usage.
 */
@Service
public class MiraModelPricingService {
    /**
     * Token count that custom providers' rates are quoted per, so a custom rate of 2.0 means 2.0
     * display-currency units per million tokens.
     */
    private static final long CUSTOM_PROVIDER_UNIT_TOKENS = 1_000_000;
    /**
     * Values stored in PricingResult.source: REPORTED when the usage carried its own cost, PRESET
     * when preset rates applied (including a configured entry with usePreset), OVERRIDE when
     * configured rates applied, UNPRICED when no cost could be computed.
     */
    static final String PRICING_SOURCE_REPORTED = "REPORTED";
    static final String PRICING_SOURCE_PRESET = "PRESET";
    static final String PRICING_SOURCE_OVERRIDE = "OVERRIDE";
    static final String PRICING_SOURCE_UNPRICED = "UNPRICED";

    /**
     * Classpath resources read by the constructor; their order sets the order in which preset
     * providers appear in catalogs and effective provider lists.
     */
    private static final List<String> PRESET_FILES = List.of(
            "mira_azure_foundry_model_costs.json",
            "mira_bedrock_model_costs.json",
            "mira_databricks_model_costs.json",
            "mira_snowflake_model_costs.json",
            "mira_vertex_model_costs.json"
    );

    /**
     * Preset providers keyed by normalized providerId, in PRESET_FILES order; written only by the
     * constructor.
     */
    private final Map<String, ProviderPricing> pricingByProvider = new LinkedHashMap<>();

    /**
     * Loads every preset eagerly, so a missing or unreadable resource, or one lacking pricingUnit,
     * fails construction with IllegalStateException instead of failing later at pricing time.
     */
    public MiraModelPricingService() {
        for (String presetFile : PRESET_FILES) {
            final ProviderPricing pricing;
            try {
                pricing = BaseLLMModelPresetsConfig.loadFromResource(presetFile, ProviderPricing.class);
            } catch (IOException e) {
                throw new IllegalStateException("Cannot load MIRA model-cost preset: " + presetFile, e);
            }
            // pricingUnit decides whether price applies the DBU conversion, so a preset without it
            // is rejected here.
            if (pricing.pricingUnit == null) {
                throw new IllegalStateException("Missing pricing unit in MIRA model-cost preset: " + presetFile);
            }
            // Keyed by the normalized ID so lookups from configurations and usage rows ignore case
            // and surrounding whitespace.
            pricingByProvider.put(normalize(pricing.providerId), pricing);
        }
    }

    /**
     * Adapts a storage row into PricingInput and delegates to the resolver; currencyPerDbu only
     * matters for models whose provider is priced in DBU.
     */
    PricingResult price(
            MiraModelUsageStorageReader.ModelUsageSourceRow usage,
            PricingResolver resolver,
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
     * Uses the same normalized provider-plus-identifier key as pricing, so an alias counts as
     * priced; unlike price, it does not check that input and output rates are present.
     */
    boolean hasPricing(String providerId, String modelId, PricingResolver resolver) {
        return resolver.pricingByIdentifier.containsKey(pricingKey(providerId, modelId));
    }

    /**
     * Expects configurations already passed through normalizePricingModels, which rewrites known
     * provider spellings to the preset's providerId; effectiveModels matches configurations to
     * providers by normalized ID only and does not canonicalize.
     */
    PricingResolver buildResolver(List<MiraModelPricingConfig> configuredModels) {
        final Map<String, ResolvedModelPricing> pricingByIdentifier = new LinkedHashMap<>();
        for (ProviderPricing provider : effectiveProviders(configuredModels)) {
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                final ResolvedModelPricing resolved = new ResolvedModelPricing(
                        model,
                        provider.pricingUnit,
                        provider.unitTokens);
                // The canonical ID and every alias map to the same ResolvedModelPricing instance;
                // if two identifiers share a key the later put wins, a case
                // validateEffectiveIdentifiers rejects for normalized configurations.
                pricingByIdentifier.put(pricingKey(provider.providerId, model.id), resolved);
                for (String alias : model.aliases) {
                    pricingByIdentifier.put(pricingKey(provider.providerId, alias), resolved);
                }
            }
        }
        // Map.copyOf makes the map immutable, so the resolver's lookups cannot change after it is
        // built.
        return new PricingResolver(Map.copyOf(pricingByIdentifier));
    }

    /**
     * Builds the same identifier set as buildResolver but as flat records for listing: one record
     * for each canonical ID and one per alias, each carrying the canonical model ID and the rates
     * it resolves to.
     */
    List<PricingIdentifier> listPricingIdentifiers(List<MiraModelPricingConfig> configuredModels) {
        final Map<String, PricingIdentifier> identifiersByKey = new LinkedHashMap<>();
        for (ProviderPricing provider : effectiveProviders(configuredModels)) {
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                final PricingIdentifier canonical = new PricingIdentifier(
                        normalize(provider.providerId),
                        normalize(model.id),
                        model.id,
                        provider.pricingUnit,
                        provider.unitTokens,
                        model.inputCost,
                        model.outputCost,
                        model.cacheReadInputCost,
                        model.cacheWriteInputCost);
                // Keys match buildResolver's; a repeated key replaces the stored record but keeps
                // the position where the key was first inserted, per LinkedHashMap.
                identifiersByKey.put(pricingKey(provider.providerId, model.id), canonical);
                for (String alias : model.aliases) {
                    final PricingIdentifier resolvedAlias = new PricingIdentifier(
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
        return List.copyOf(identifiersByKey.values());
    }

    /**
     * Lists only the loaded presets and ignores any configuration.
     */
    public MiraModelPricingCatalog getCatalog() {
        final MiraModelPricingCatalog catalog = new MiraModelPricingCatalog();
        catalog.providers = pricingByProvider
                .values()
                .stream()
                .map(MiraModelPricingService::toCatalogProvider)
                .toList();
        return catalog;
    }

    public MiraModelPricingCatalog getProviderCatalog() {
        return getProviderCatalog(List.of());
    }

    /**
     * Includes custom providers derived from configuredModels, but each provider's models come
     * from its preset list as loaded: overrides are not applied and custom providers are listed
     * with no models.
     */
    public MiraModelPricingCatalog getProviderCatalog(List<MiraModelPricingConfig> configuredModels) {
        final MiraModelPricingCatalog catalog = new MiraModelPricingCatalog();
        catalog.providers = effectiveProviders(configuredModels)
                .stream()
                .map(MiraModelPricingService::toCatalogProvider)
                .toList();
        return catalog;
    }

    public @Nullable ProviderDetection detectProvider(Collection<String> rawProviderIds, Collection<String> modelIds) {
        return detectProvider(rawProviderIds, modelIds, List.of());
    }

    /**
     * Tries three sources in turn and returns at the first that yields exactly one provider; at
     * any stage, more than one candidate makes the result null instead of falling through. For
     * example, attribute values that canonicalize to two distinct providers return null even if
     * the model IDs would match a single provider.
     */
    public @Nullable ProviderDetection detectProvider(
            Collection<String> rawProviderIds,
            Collection<String> modelIds,
            List<MiraModelPricingConfig> configuredModels) {
        final List<ProviderPricing> effectiveProviders = effectiveProviders(configuredModels);
        final List<String> effectiveProviderIds = effectiveProviders
                .stream()
                .map(provider -> provider.providerId)
                .toList();
        // Stage one uses provider attributes, canonicalized against the preset and configured
        // provider IDs; values the canonicalizer cannot map are dropped.
        final Set<String> canonicalProviders = new HashSet<>();
        for (String rawProviderId : rawProviderIds) {
            final String canonicalProvider = MiraPricingProviderCanonicalizer.canonicalizeConfiguredProvider(
                    rawProviderId,
                    effectiveProviderIds);
            if (canonicalProvider != null) {
                canonicalProviders.add(canonicalProvider);
            }
        }
        if (canonicalProviders.size() == 1) {
            return new ProviderDetection(canonicalProviders.iterator().next(), ProviderDetectionSource.ATTRIBUTE);
        }
        if (canonicalProviders.size() > 1) {
            return null;
        }
        // Stage two matches model IDs against configured model IDs and aliases; each matching
        // configuration contributes its canonicalized provider.
        final Set<String> configuredMatchingProviders = new HashSet<>();
        for (String modelId : modelIds) {
            final String normalizedModelId = normalize(modelId);
            if (normalizedModelId.isEmpty()) {
                continue;
            }
            for (MiraModelPricingConfig configuredModel : configuredModels) {
                if (configuredModel == null || !matchesModelIdentifier(configuredModel, normalizedModelId)) {
                    continue;
                }
                final String providerId = MiraPricingProviderCanonicalizer.canonicalizeConfiguredProvider(
                        configuredModel.providerId,
                        effectiveProviderIds);
                if (providerId != null) {
                    configuredMatchingProviders.add(providerId);
                }
            }
        }
        if (configuredMatchingProviders.size() == 1) {
            return new ProviderDetection(configuredMatchingProviders.iterator().next(), ProviderDetectionSource.INFRASTRUCTURE_MODEL);
        }
        if (configuredMatchingProviders.size() > 1) {
            return null;
        }
        // Stage three matches model IDs against preset model IDs and aliases only; custom
        // providers and configured models are not consulted here, and the preset's providerId is
        // added as stored.
        final Set<String> matchingProviders = new HashSet<>();
        for (String modelId : modelIds) {
            final String normalizedModelId = normalize(modelId);
            if (normalizedModelId.isEmpty()) {
                continue;
            }
            for (ProviderPricing provider : pricingByProvider.values()) {
                final boolean matches = provider.models.stream().anyMatch(model ->
                        normalize(model.id).equals(normalizedModelId) ||
                                model.aliases.stream()
                                        .anyMatch(alias -> normalize(alias).equals(normalizedModelId)));
                if (matches) {
                    matchingProviders.add(provider.providerId);
                }
            }
        }
        // Zero or several matching providers both yield null.
        return matchingProviders.size() == 1
                ? new ProviderDetection(matchingProviders.iterator().next(), ProviderDetectionSource.CATALOG_MODEL)
                : null;
    }

    /**
     * Compares normalized forms, so ' GPT-X ' matches 'gpt-x'; when aliases is null, only the
     * model ID can match.
     */
    private static boolean matchesModelIdentifier(MiraModelPricingConfig configuredModel, String normalizedModelId) {
        if (normalize(configuredModel.modelId).equals(normalizedModelId)) {
            return true;
        }
        return configuredModel.aliases != null &&
                configuredModel.aliases.stream()
                        .anyMatch(alias -> normalize(alias).equals(normalizedModelId));
    }

    /**
     * Strict variant: every configuration must name a preset provider, and an unknown provider
     * throws.
     */
    public List<MiraModelPricingConfig> normalizePricingModels(@Nullable List<MiraModelPricingConfig> configuredModels) {
        return normalizePricingModels(configuredModels, false);
    }

    /**
     * Lenient variant: an unknown provider is kept as a custom provider under its trimmed raw ID.
     */
    public List<MiraModelPricingConfig> normalizeInfrastructurePricingModels(
            @Nullable List<MiraModelPricingConfig> configuredModels) {
        return normalizePricingModels(configuredModels, true);
    }

    /**
     * Returns a new list of fresh config objects with trimmed IDs and aliases and resolved rates,
     * and throws IllegalArgumentException on the first invalid entry. A null list yields an empty
     * list, while a null entry is an error.
     */
    private List<MiraModelPricingConfig> normalizePricingModels(
            @Nullable List<MiraModelPricingConfig> configuredModels,
            boolean allowCustomProviders) {
        if (configuredModels == null) {
            return new ArrayList<>();
        }
        final Set<String> seenPresetKeys = new HashSet<>();
        final List<MiraModelPricingConfig> normalizedModels = new ArrayList<>();
        for (MiraModelPricingConfig configuredModel : configuredModels) {
            if (configuredModel == null) {
                throw new IllegalArgumentException("MIRA model pricing configuration cannot be null");
            }
            final String rawProviderId = StringUtils.trimToNull(configuredModel.providerId);
            if (rawProviderId == null) {
                throw new IllegalArgumentException("MIRA model pricing provider cannot be blank");
            }
            // Known provider spellings are canonicalized before the preset lookup, so the stored
            // providerId becomes the preset's own ID; a custom provider keeps the trimmed text as
            // given.
            final String canonicalKnownProvider = MiraPricingProviderCanonicalizer.canonicalizeKnownProvider(rawProviderId);
            final ProviderPricing provider = pricingByProvider.get(normalize(
                    canonicalKnownProvider == null ? rawProviderId : canonicalKnownProvider));
            if (provider == null && !allowCustomProviders) {
                throw new IllegalArgumentException("Unknown MIRA model pricing provider: " + rawProviderId);
            }
            final String providerId = provider == null ? rawProviderId : provider.providerId;
            final String presetModelId = StringUtils.trimToNull(configuredModel.presetModelId);
            // presetModelId must equal a preset model's canonical ID, ignoring case and
            // surrounding whitespace; aliases are not accepted here. For a custom provider, any
            // presetModelId is rejected by the next check.
            final ModelPricing presetModel = presetModelId == null || provider == null
                    ? null
                    : provider.findCanonicalModel(presetModelId);
            if (presetModelId != null && presetModel == null) {
                throw new IllegalArgumentException(
                        "Unknown MIRA model pricing preset: " + providerId + "/" + presetModelId);
            }
            if (presetModel != null) {
                // Each preset model may be referenced by at most one configuration per provider; a
                // second reference would make effectiveModels silently keep only the last one.
                final String presetKey = normalize(providerId) + '\0' + normalize(presetModel.id);
                if (!seenPresetKeys.add(presetKey)) {
                    throw new IllegalArgumentException(
                            "Duplicate MIRA model pricing preset reference: " + providerId + "/" + presetModel.id);
                }
            } else if (configuredModel.usePreset) {
                throw new IllegalArgumentException(
                        "A custom MIRA pricing model cannot use preset rates: "
                                + providerId + "/" + configuredModel.modelId);
            }

            final String modelId = StringUtils.trimToNull(configuredModel.modelId);
            if (modelId == null) {
                throw new IllegalArgumentException("MIRA pricing model ID cannot be blank for provider " + providerId);
            }
            // Aliases are trimmed and checked for blanks and normalized duplicates before the
            // rates are resolved.
            final List<String> aliases = normalizeAliases(configuredModel.aliases, providerId, modelId);
            final Double inputCost;
            final Double outputCost;
            final Double cacheReadInputCost;
            final Double cacheWriteInputCost;
            // With usePreset, the preset's rates replace whatever rates the entry carried, so the
            // stored config holds the preset values copied at this point; otherwise the entry's
            // own rates are used and must pass the checks below.
            if (configuredModel.usePreset) {
                if (presetModel == null) {
                    throw new IllegalArgumentException(
                            "A custom MIRA pricing model cannot use preset rates: "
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
            // Input and output rates are required and must be finite and non-negative; cache rates
            // may be null, and price treats a null cache rate as zero cost for those tokens.
            validateRequiredRate(inputCost, "input", providerId, modelId);
            validateRequiredRate(outputCost, "output", providerId, modelId);
            validateOptionalRate(cacheReadInputCost, "cache-read input", providerId, modelId);
            validateOptionalRate(cacheWriteInputCost, "cache-write input", providerId, modelId);

            final MiraModelPricingConfig normalized = new MiraModelPricingConfig();
            normalized.providerId = providerId;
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
        // Runs after all entries are built because ambiguity only shows across the merged preset
        // and configured identifiers of a provider.
        validateEffectiveIdentifiers(normalizedModels);
        return normalizedModels;
    }

    /**
     * Maps a preset provider to its catalog form; a blank displayName falls back to the
     * providerId.
     */
    private static MiraModelPricingCatalog.Provider toCatalogProvider(ProviderPricing source) {
        final MiraModelPricingCatalog.Provider provider = new MiraModelPricingCatalog.Provider();
        provider.providerId = source.providerId;
        provider.displayName = StringUtils.defaultIfBlank(source.displayName, source.providerId);
        provider.pricingUnit = source.pricingUnit;
        provider.unitTokens = source.unitTokens;
        provider.basis = toCatalogPricingBasis(source.basis);
        provider.models = source.models
                .stream()
                .map(MiraModelPricingService::toCatalogModel)
                .toList();
        return provider;
    }

    /**
     * Starts from a copy of the presets so the shared map is not modified. It then appends one
     * custom provider for each configured provider ID not already present, in order of first
     * appearance, skipping null entries and blank provider IDs. Custom providers have no preset
     * models and price in display currency per 1,000,000 tokens.
     */
    private List<ProviderPricing> effectiveProviders(List<MiraModelPricingConfig> configuredModels) {
        final Map<String, ProviderPricing> providers = new LinkedHashMap<>(pricingByProvider);
        for (MiraModelPricingConfig configuredModel : configuredModels) {
            if (configuredModel == null) {
                continue;
            }
            String providerId = StringUtils.trimToNull(configuredModel.providerId);
            final String canonicalKnownProvider = MiraPricingProviderCanonicalizer
                    .canonicalizeKnownProvider(providerId);
            if (canonicalKnownProvider != null) {
                providerId = canonicalKnownProvider;
            }
            if (providerId == null || providers.containsKey(normalize(providerId))) {
                continue;
            }
            final ProviderPricing customProvider = new ProviderPricing();
            customProvider.providerId = providerId;
            customProvider.displayName = providerId;
            customProvider.pricingUnit = MiraModelPricingCatalog.PricingUnit.DISPLAY_CURRENCY;
            customProvider.unitTokens = CUSTOM_PROVIDER_UNIT_TOKENS;
            providers.put(normalize(providerId), customProvider);
        }
        return List.copyOf(providers.values());
    }

    /**
     * A null basis stays null; excludes is copied into a new list so the catalog does not share
     * the preset's list.
     */
    private static MiraModelPricingCatalog.@Nullable PricingBasis toCatalogPricingBasis(@Nullable PricingBasis source) {
        if (source == null) {
            return null;
        }
        final MiraModelPricingCatalog.PricingBasis basis = new MiraModelPricingCatalog.PricingBasis();
        basis.source = source.source;
        basis.deployment = source.deployment;
        basis.processingMode = source.processingMode;
        basis.excludes = new ArrayList<>(source.excludes);
        return basis;
    }

    /**
     * Copies one preset model into catalog form, with aliases copied into a new list.
     */
    private static MiraModelPricingCatalog.Model toCatalogModel(ModelPricing source) {
        final MiraModelPricingCatalog.Model model = new MiraModelPricingCatalog.Model();
        model.id = source.id;
        model.aliases = new ArrayList<>(source.aliases);
        model.inputCost = source.inputCost;
        model.outputCost = source.outputCost;
        model.cacheReadInputCost = source.cacheReadInputCost;
        model.cacheWriteInputCost = source.cacheWriteInputCost;
        return model;
    }

    /**
     * Merges one provider's presets with the configurations that name it. The output holds every
     * preset model in preset order, each replaced by its configured override when one references
     * it by presetModelId, followed by custom models in configuration order. A preset model with
     * no override keeps its preset rates and source PRESET.
     */
    private static List<EffectiveModelPricing> effectiveModels(
            ProviderPricing provider,
            List<MiraModelPricingConfig> configuredModels) {
        final Map<String, MiraModelPricingConfig> configuredPresets = new LinkedHashMap<>();
        final List<MiraModelPricingConfig> customModels = new ArrayList<>();
        for (MiraModelPricingConfig configuredModel : configuredModels) {
            if (configuredModel == null ||
                    !normalize(provider.providerId).equals(normalize(configuredModel.providerId))) {
                continue;
            }
            final String presetModelId = StringUtils.trimToNull(configuredModel.presetModelId);
            if (presetModelId == null) {
                customModels.add(configuredModel);
            } else {
                // Keyed by normalized presetModelId; a second entry for the same preset would
                // replace the first, which normalizePricingModels rejects.
                configuredPresets.put(normalize(presetModelId), configuredModel);
            }
        }

        final List<EffectiveModelPricing> effectiveModels = new ArrayList<>();
        for (ModelPricing presetModel : provider.models) {
            final MiraModelPricingConfig configuredModel = configuredPresets.get(normalize(presetModel.id));
            if (configuredModel == null) {
                effectiveModels.add(new EffectiveModelPricing(
                        presetModel.id,
                        presetModel.aliases,
                        presetModel.inputCost,
                        presetModel.outputCost,
                        presetModel.cacheReadInputCost,
                        presetModel.cacheWriteInputCost,
                        PRICING_SOURCE_PRESET));
                continue;
            }
            effectiveModels.add(toEffectiveModel(configuredModel, presetModel));
        }
        customModels.stream()
                .map(model -> toEffectiveModel(model, null))
                .forEach(effectiveModels::add);
        return effectiveModels;
    }

    /**
     * The effective ID is the configured modelId, not the preset's ID, and the preset ID is not
     * added to the aliases, so lookups by the preset ID only resolve if it is listed as an alias.
     * The source is PRESET only when usePreset is set and a preset was found; otherwise it is
     * OVERRIDE with the configured rates.
     */
    private static EffectiveModelPricing toEffectiveModel(
            MiraModelPricingConfig configuredModel,
            @Nullable ModelPricing presetModel) {
        final boolean usePreset = configuredModel.usePreset && presetModel != null;
        final List<String> aliases = presetModel == null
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
     * Preset aliases come first, and a configured alias that equals one after normalization is
     * dropped so the preset spelling is kept. For example, preset [A-1, a1] and configured [a-1,
     * b] give [A-1, a1, b].
     */
    private static List<String> mergeAliases(List<String> presetAliases, List<String> configuredAliases) {
        final Map<String, String> aliasesByNormalizedValue = new LinkedHashMap<>();
        presetAliases.forEach(alias -> aliasesByNormalizedValue.putIfAbsent(normalize(alias), alias));
        configuredAliases.forEach(alias -> aliasesByNormalizedValue.putIfAbsent(normalize(alias), alias));
        return List.copyOf(aliasesByNormalizedValue.values());
    }

    /**
     * Keeps each alias's trimmed spelling; a null list gives an empty list, while a blank alias or
     * two aliases equal after normalization throw.
     */
    private static List<String> normalizeAliases(
            @Nullable List<String> aliases,
            String providerId,
            String modelId) {
        if (aliases == null) {
            return new ArrayList<>();
        }
        final Set<String> seenAliases = new HashSet<>();
        final List<String> normalizedAliases = new ArrayList<>();
        for (String alias : aliases) {
            final String trimmedAlias = StringUtils.trimToNull(alias);
            if (trimmedAlias == null) {
                throw new IllegalArgumentException(
                        "MIRA pricing model alias cannot be blank for " + providerId + "/" + modelId);
            }
            if (!seenAliases.add(normalize(trimmedAlias))) {
                throw new IllegalArgumentException(
                        "Duplicate MIRA pricing model alias " + trimmedAlias
                                + " for " + providerId + "/" + modelId);
            }
            normalizedAliases.add(trimmedAlias);
        }
        return normalizedAliases;
    }

    /**
     * Within each provider, every model ID and alias across preset and configured models must be
     * unique after normalization; identifiers may repeat across providers because lookup keys
     * include the provider.
     */
    private void validateEffectiveIdentifiers(List<MiraModelPricingConfig> configuredModels) {
        for (ProviderPricing provider : effectiveProviders(configuredModels)) {
            final Map<String, String> identifierOwners = new LinkedHashMap<>();
            for (EffectiveModelPricing model : effectiveModels(provider, configuredModels)) {
                validateUniqueIdentifier(identifierOwners, model.id, model.id, provider.providerId);
                for (String alias : model.aliases) {
                    validateUniqueIdentifier(identifierOwners, alias, model.id, provider.providerId);
                }
            }
        }
    }

    /**
     * putIfAbsent returns the existing owner, so any repeat throws, including an alias equal to
     * its own model's ID, in which case the message names the same model twice.
     */
    private static void validateUniqueIdentifier(
            Map<String, String> identifierOwners,
            String identifier,
            String modelId,
            String providerId) {
        final String previousOwner = identifierOwners.putIfAbsent(normalize(identifier), modelId);
        if (previousOwner != null) {
            throw new IllegalArgumentException(
                    "Ambiguous MIRA pricing model identifier " + identifier
                            + " for provider " + providerId
                            + ": used by " + previousOwner + " and " + modelId);
        }
    }

    private static void validateRequiredRate(
            @Nullable Double rate,
            String rateName,
            String providerId,
            String modelId) {
        if (rate == null) {
            throw new IllegalArgumentException(
                    "Missing " + rateName + " rate for MIRA model cost override "
                            + providerId + "/" + modelId);
        }
        validateOptionalRate(rate, rateName, providerId, modelId);
    }

    private static void validateOptionalRate(
            @Nullable Double rate,
            String rateName,
            String providerId,
            String modelId) {
        // Rejects NaN, infinities and negative values; null passes.
        if (rate != null && (!Double.isFinite(rate) || rate < 0)) {
            throw new IllegalArgumentException(
                    "Invalid " + rateName + " rate for MIRA model cost override "
                            + providerId + "/" + modelId);
        }
    }

    /**
     * Null becomes the empty string, and lowercasing uses Locale.ROOT so results do not depend on
     * the JVM default locale.
     */
    private static String normalize(String value) {
        return StringUtils.defaultString(value).trim().toLowerCase(Locale.ROOT);
    }

    /**
     * The NUL separator keeps the two parts apart, so provider 'ab' with model 'c' and provider
     * 'a' with model 'bc' produce different keys.
     */
    private static String pricingKey(String providerId, String modelId) {
        return normalize(providerId) + '\0' + normalize(modelId);
    }

    private static long nullToZero(@Nullable Long value) {
        return value == null ? 0 : value;
    }

    private static double nullToZero(@Nullable Double value) {
        return value == null ? 0D : value;
    }

    /**
     * Shape of a preset JSON file as read by loadFromResource; custom providers built in
     * effectiveProviders use the same type with an empty model list.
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
         * Matches canonical model IDs only, not aliases, and returns the first match.
         */
        private @Nullable ModelPricing findCanonicalModel(String modelId) {
            final String normalizedModelId = MiraModelPricingService.normalize(modelId);
            return models
                    .stream()
                    .filter(model -> MiraModelPricingService.normalize(model.id).equals(normalizedModelId))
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
     * Preset rates per unitTokens tokens in the provider's pricingUnit; input and output rates are
     * primitives, while cache rates may be absent.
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
     * One model as it takes effect after presets and configuration are merged; rates are boxed
     * because configured values may be null.
     */
    private record EffectiveModelPricing(
            String id,
            List<String> aliases,
            @Nullable Double inputCost,
            @Nullable Double outputCost,
            @Nullable Double cacheReadInputCost,
            @Nullable Double cacheWriteInputCost,
            String pricingSource) {
    }

    /**
     * cost is null only when unpriced; resolvedModelId is the effective canonical ID when rates
     * were applied, and null for reported or unpriced results.
     */
    record PricingResult(
            @Nullable Double cost,
            String source,
            @Nullable String resolvedModelId) {
        static PricingResult unpriced() {
            return new PricingResult(null, PRICING_SOURCE_UNPRICED, null);
        }
    }

    /**
     * Immutable snapshot built only by buildResolver, so changed configurations need a new
     * resolver.
     */
    static final class PricingResolver {
        private final Map<String, ResolvedModelPricing> pricingByIdentifier;

        private PricingResolver(Map<String, ResolvedModelPricing> pricingByIdentifier) {
            this.pricingByIdentifier = pricingByIdentifier;
        }

        /**
         * A reported cost always wins, even when the model is unknown. Otherwise the model is
         * looked up by normalized provider and model ID or alias, and a blank model ID, an unknown
         * identifier or a missing input or output rate gives UNPRICED. Each token count is
         * multiplied by its rate, with null counts and null cache rates counting as zero. The sum
         * is divided by unitTokens and, for DBU-priced providers, multiplied by currencyPerDbu.
         */
        private PricingResult price(PricingInput usage, double currencyPerDbu) {
            if (usage.reportedCost() != null) {
                return new PricingResult(usage.reportedCost(), PRICING_SOURCE_REPORTED, null);
            }
            if (StringUtils.isBlank(usage.modelId())) {
                return PricingResult.unpriced();
            }
            final ResolvedModelPricing resolved = pricingByIdentifier.get(
                    pricingKey(usage.providerId(), usage.modelId()));
            if (resolved == null) {
                return PricingResult.unpriced();
            }
            final EffectiveModelPricing modelPricing = resolved.modelPricing;
            final Double inputCost = modelPricing.inputCost;
            final Double outputCost = modelPricing.outputCost;
            final Double cacheReadInputCost = modelPricing.cacheReadInputCost;
            final Double cacheWriteInputCost = modelPricing.cacheWriteInputCost;
            if (inputCost == null || outputCost == null) {
                return PricingResult.unpriced();
            }
            final long cacheReadTokens = nullToZero(usage.cacheReadInputTokens());
            final long cacheWriteTokens = nullToZero(usage.cacheWriteInputTokens());
            // Example: with rates of 3 input and 15 output per 1,000,000 tokens, 2,000 regular
            // input and 500 output tokens give 6,000 + 7,500 = 13,500. Dividing by 1,000,000 gives
            // 0.0135, and if the provider is priced in DBU with currencyPerDbu 0.07, the result is
            // 0.000945.
            final double cost =
                    (usage.regularInputTokens() * inputCost) +
                            (cacheReadTokens * nullToZero(cacheReadInputCost)) +
                            (cacheWriteTokens * nullToZero(cacheWriteInputCost)) +
                            (nullToZero(usage.outputTokens()) * outputCost);
            final double unitConversion =
                    resolved.pricingUnit == MiraModelPricingCatalog.PricingUnit.DBU ? currencyPerDbu : 1D;
            return new PricingResult(
                    (cost / resolved.unitTokens) * unitConversion,
                    modelPricing.pricingSource,
                    modelPricing.id);
        }
    }

    /**
     * Pairs a model's rates with its provider's unit and token basis, since the rates alone do not
     * say how to scale a token sum.
     */
    private record ResolvedModelPricing(
            EffectiveModelPricing modelPricing,
            MiraModelPricingCatalog.PricingUnit pricingUnit,
            long unitTokens) {
    }

    /**
     * Listing form of one lookup key: providerKey and identifierKey are normalized,
     * canonicalModelId is the effective model ID as spelled, and the rates are those that
     * identifier resolves to.
     */
    record PricingIdentifier(
            String providerKey,
            String identifierKey,
            String canonicalModelId,
            MiraModelPricingCatalog.PricingUnit pricingUnit,
            long unitTokens,
            @Nullable Double inputCost,
            @Nullable Double outputCost,
            @Nullable Double cacheReadInputCost,
            @Nullable Double cacheWriteInputCost) {
    }

    /**
     * regularInputTokens is required; the other token counts may be null and count as zero, and a
     * non-null reportedCost bypasses rate lookup entirely.
     */
    record PricingInput(
            String providerId,
            @Nullable String modelId,
            long regularInputTokens,
            @Nullable Long outputTokens,
            @Nullable Long cacheReadInputTokens,
            @Nullable Long cacheWriteInputTokens,
            @Nullable Double reportedCost) {
    }

    /**
     * Records which detectProvider stage produced the provider: attribute values, configured
     * models, or preset catalog models.
     */
    public enum ProviderDetectionSource {
        ATTRIBUTE,
        INFRASTRUCTURE_MODEL,
        CATALOG_MODEL
    }

    public record ProviderDetection(String providerId, ProviderDetectionSource source) {
    }
}
