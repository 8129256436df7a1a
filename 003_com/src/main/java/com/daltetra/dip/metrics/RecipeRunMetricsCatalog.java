/*
 * Works out which recipe-run metrics a recipe exposes and which are shown by default, using the
 * recipe's registered LLM metrics support and its metrics settings. getExposedMetrics keeps each
 * metric type that is enabled under the LLM-recording flag. For types with detailed usage spans,
 * it also adds one variant per enabled span type. sanitizeDisplayedMetrics serializes that exposed
 * list into ids and filters a saved display list against them, leaving ids without the "recipe:"
 * prefix untouched. Every public method recomputes from the recipe, and the class keeps no state
 * besides the constant list of types.
 */
package com.daltetra.dip.metrics;

import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.metrics.probes.RecipeProbeType.RecipeMetric;
import com.daltetra.dip.metrics.probes.RecipeProbeType.RecipeMetricType;
import com.daltetra.dip.recipes.RecipeMeta.LLMMetricsSupport;
import com.daltetra.dip.recipes.RecipeRegistry;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public final class RecipeRunMetricsCatalog {
    /**
     * Built once from the enum, so iteration follows the enum's declaration order, and that sets
     * the order of both the exposed and the default metrics.
     */
    private static final List<RecipeMetricType> ALL_RECIPE_METRIC_TYPES = List.of(RecipeMetricType.values());

    private RecipeRunMetricsCatalog() {
    }

    public static List<RecipeMetric> getExposedMetrics(SerializedRecipe recipe) {
        boolean recordLLMMetrics = isLLMMetricsRecordingEnabled(recipe);
        Set<LLMClient.TotalUsageSpanType> enabledLLMDetailSpanTypes = getEnabledLLMDetailSpanTypes(recipe);
        // Example: a type with detailed spans and two enabled span types yields three metrics, the
        // plain one first and then one per span type, all placed right after each other before the
        // next type.
        return ALL_RECIPE_METRIC_TYPES.stream()
                .filter(metricType -> metricType.isEnabled(recordLLMMetrics))
                .flatMap(metricType -> Stream.concat(
                        Stream.of(new RecipeMetric(metricType)),
                        metricType.hasDetailedUsageSpans()
                                ? enabledLLMDetailSpanTypes.stream().map(totalUsageSpanType -> new RecipeMetric(metricType, totalUsageSpanType))
                                : Stream.empty()))
                .toList();
    }

    public static DisplayedMetricsSet getDefaultDisplayedMetrics(SerializedRecipe recipe) {
        DisplayedMetricsSet displayedMetrics = new DisplayedMetricsSet();
        boolean recordLLMMetrics = isLLMMetricsRecordingEnabled(recipe);
        // The default list only ever holds plain metrics, never span variants, because each type
        // is mapped straight to a single-argument RecipeMetric.
        displayedMetrics.metrics.addAll(
                ALL_RECIPE_METRIC_TYPES.stream()
                        .filter(metricType -> metricType.isEnabled(recordLLMMetrics))
                        .filter(RecipeMetricType::isDisplayedByDefault)
                        .map(RecipeMetric::new)
                        .map(Metric::serializeMetric)
                        .toList()
        );
        return displayedMetrics;
    }

    public static DisplayedMetricsSet sanitizeDisplayedMetrics(SerializedRecipe recipe, DisplayedMetricsSet displayedMetrics) {
        // A null list is returned as it is, without defaults being filled in.
        if (displayedMetrics.metrics == null) {
            return displayedMetrics;
        }

        // Ids are built in the same serialized form the display list stores, so membership is a
        // plain string comparison.
        Set<String> enabledMetricIds = new LinkedHashSet<>();
        for (RecipeMetric recipeMetric : getExposedMetrics(recipe)) {
            enabledMetricIds.add(Metric.serializeMetric(recipeMetric));
        }

        // These flags record whether the list held "recipe:" ids that fail to deserialize and ones
        // that succeed; they only drive the fallback below.
        boolean hadUnknownRecipeMetricId = false;
        boolean hadKnownRecipeMetricId = false;
        for (String metricId : displayedMetrics.metrics) {
            if (!metricId.startsWith("recipe:")) {
                continue;
            }
            RecipeMetric recipeMetric = deserializeRecipeMetricOrNull(metricId);
            if (recipeMetric == null) {
                hadUnknownRecipeMetricId = true;
            } else {
                hadKnownRecipeMetricId = true;
            }
        }

        List<String> filteredMetricIds = displayedMetrics.metrics.stream()
                .filter(metricId -> shouldKeepDisplayedMetric(metricId, enabledMetricIds))
                .toList();

        // Defaults replace the list only when nothing survives and every recipe id was unreadable:
        // a list of only unreadable ids gets defaults, but a list of readable ids that are no
        // longer exposed becomes an empty list.
        if (filteredMetricIds.isEmpty() && hadUnknownRecipeMetricId && !hadKnownRecipeMetricId) {
            return getDefaultDisplayedMetrics(recipe);
        }

        // The filter can only remove entries, so an unchanged size means nothing was dropped and
        // the caller's own object is returned rather than a copy.
        if (filteredMetricIds.size() == displayedMetrics.metrics.size()) {
            return displayedMetrics;
        }

        DisplayedMetricsSet sanitizedDisplayedMetrics = new DisplayedMetricsSet();
        sanitizedDisplayedMetrics.metrics.addAll(filteredMetricIds);
        return sanitizedDisplayedMetrics;
    }

    /**
     * Unsupported recipes never record. Without settings the support's default applies; otherwise
     * the settings decide, given that default.
     */
    public static boolean isLLMMetricsRecordingEnabled(SerializedRecipe recipe) {
        LLMMetricsSupport llmMetricsSupport = getLLMMetricsSupport(recipe);
        if (!llmMetricsSupport.isSupported()) {
            return false;
        }
        return recipe.metricsSettings == null
                ? llmMetricsSupport.isEnabledByDefault()
                : recipe.metricsSettings.shouldRecordLLMMetrics(llmMetricsSupport.isEnabledByDefault());
    }

    /**
     * A recipe with no registered meta is treated as unsupported.
     */
    public static LLMMetricsSupport getLLMMetricsSupport(SerializedRecipe recipe) {
        return RecipeRegistry.hasMeta(recipe)
                ? RecipeRegistry.getMeta(recipe).getLLMMetricsSupport()
                : LLMMetricsSupport.UNSUPPORTED;
    }

    /**
     * Returns an empty set when recording is off or no settings exist, so getExposedMetrics adds
     * no span variants.
     */
    public static Set<LLMClient.TotalUsageSpanType> getEnabledLLMDetailSpanTypes(SerializedRecipe recipe) {
        if (!isLLMMetricsRecordingEnabled(recipe) || recipe.metricsSettings == null) {
            return Set.of();
        }
        return recipe.metricsSettings.getEnabledLLMDetailSpanTypes();
    }

    /**
     * Ids without the recipe prefix are always kept. Recipe ids are kept only when they are
     * readable and currently exposed.
     */
    private static boolean shouldKeepDisplayedMetric(String metricId, Set<String> enabledMetricIds) {
        if (!metricId.startsWith("recipe:")) {
            return true;
        }
        RecipeMetric recipeMetric = deserializeRecipeMetricOrNull(metricId);
        if (recipeMetric == null) {
            return false;
        }
        return enabledMetricIds.contains(metricId);
    }

    /**
     * Both a RuntimeException from parsing and a metric that is not a RecipeMetric map to null.
     */
    private static RecipeMetric deserializeRecipeMetricOrNull(String metricId) {
        try {
            Metric metric = Metric.deserializeMetric(metricId);
            return metric instanceof RecipeMetric recipeMetric ? recipeMetric : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
