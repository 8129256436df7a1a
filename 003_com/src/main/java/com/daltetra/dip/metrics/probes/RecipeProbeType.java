/*
 * Defines the built-in recipe run statistics probe and the metrics it describes: run time, outcome
 * and warning count, plus LLM usage figures such as cost and token counts, optionally split by
 * usage span. The probe type itself supplies no computers, proposes no metrics to compute, and is
 * not user-selectable. RecipeMetricType holds each metric's category, value type and display
 * metadata, and for LLM metrics the RecipeMetricLlmUsageField that pulls the number out of an
 * LLMClient.TotalUsage. RecipeMetricSerializer maps a RecipeMetric to an id of two or three parts
 * and back, and RecipeMetric stores that id and compares by it.
 */
package com.daltetra.dip.metrics.probes;

import com.daltetra.dip.CodedRuntimeException;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datasets.DatasetCodes;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.llm.online.LLMClient;
import com.daltetra.dip.meanings.IBasicMeaningsService;
import com.daltetra.dip.metrics.Metric;
import com.daltetra.dip.metrics.MetricComputer;
import com.daltetra.dip.metrics.MetricMetadata;
import com.daltetra.dip.metrics.MetricTargetType;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

public class RecipeProbeType extends ProbeType {
    public static final String TYPE = "recipe";

    /**
     * Carries no settings, since the probe has nothing to configure.
     */
    public static class RecipeProbeConfiguration implements ProbeConfiguration {
    }

    public RecipeProbeType() {
        this.type = TYPE;
    }

    @Override
    public List<MetricComputer> getComputers(IBasicMeaningsService meaningsService) {
        return Lists.newArrayList();
    }

    @Override
    public List<Metric> getMetricsToCompute(Probe probe, Object object, MetricTargetType targetType, boolean forDisplay) {
        return Lists.newArrayList();
    }

    @Override
    public ProbeConfiguration buildFullConfiguration(List<SchemaColumn> currentSchema, Probe probe) {
        return null;
    }

    @Override
    public ProbeType trimForSave() {
        return new RecipeProbeType();
    }

    @Override
    public Class<? extends ProbeConfiguration> getParamsClazz() {
        return RecipeProbeConfiguration.class;
    }

    @Override
    public ProbeMetadata getMeta() {
        return new ProbeMetadata().withLevel(0).withName("Recipe run statistics");
    }

    @Override
    public boolean isUserSelectedProbe() {
        return false;
    }

    /**
     * A recipe run metric, made of a metric type plus an optional usage span. A span is accepted
     * only for LLM types, and with one the metric is the detailed per-span variant.
     */
    public static class RecipeMetric extends Metric {
        public RecipeMetricType metricType;
        @Nullable
        public LLMClient.TotalUsageSpanType totalUsageSpanType;

        public RecipeMetric(RecipeMetricType metricType) {
            this(metricType, null);
        }

        public RecipeMetric(RecipeMetricType metricType, @Nullable LLMClient.TotalUsageSpanType totalUsageSpanType) {
            super(TYPE, metricType.getValueType());
            // For example, new RecipeMetric(OUTCOME, COMPLETION) throws, because OUTCOME is in the
            // CORE category.
            if (totalUsageSpanType != null && !metricType.isLLMUsageMetric()) {
                throw new IllegalArgumentException("Non-LLM recipe metrics cannot have a detailed usage span");
            }
            this.metricType = metricType;
            this.totalUsageSpanType = totalUsageSpanType;
            // Assigned last, because the id is built from metricType and totalUsageSpanType.
            this.id = Metric.serializeMetric(this);
        }

        public boolean isLLMUsageMetric() {
            // The check is null-tolerant because metricType is a public, non-final field that can
            // be set to null after construction.
            return metricType != null && metricType.isLLMUsageMetric();
        }

        public boolean isDetailedLLMUsageMetric() {
            return isLLMUsageMetric() && totalUsageSpanType != null;
        }

        public RecipeMetricType getMetricType() {
            return metricType;
        }

        @Nullable
        public RecipeMetricLlmUsageField getUsageField() {
            return metricType != null ? metricType.getUsageField() : null;
        }

        public LLMClient.TotalUsageSpanType getTotalUsageSpanType() {
            return totalUsageSpanType;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof RecipeMetric)) return false;
            RecipeMetric that = (RecipeMetric) o;
            return java.util.Objects.equals(this.id, that.id);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(this.id);
        }

        @Override
        public String getColumn() {
            return null;
        }

        @Override
        public String getColumnInvariantId(String columnInvariant) {
            return getId();
        }

        @Override
        public MetricMetadata getMeta() {
            // A metric without a type has no metadata, and this throws IllegalStateException.
            if (metricType != null) {
                return metricType.getMetadata(totalUsageSpanType);
            }
            throw new IllegalStateException("Recipe metric is missing its type");
        }


        @Override
        public Probe getMatchingProbe(List<Probe> probes) {
            return new Probe(getType()).withConfiguration(new RecipeProbeConfiguration()).withMeta((ProbeType.getProbeType(TYPE)).getMeta());
        }
    }

    public enum RecipeMetricLlmUsageField {
        TOTAL_COST_USD, INPUT_TOKENS, CACHE_READ_INPUT_TOKENS, CACHE_WRITE_INPUT_TOKENS, OUTPUT_TOKENS, REASONING_TOKENS, TOTAL_TOKENS, IMAGES, LLM_MESH_CALLS, CACHE_HITS, WEB_SEARCH_REQUESTS;

        private static final String WEB_SEARCH_USAGE_KEY = "web_search";

        /**
         * Returns the TotalUsage member matching this constant, and the value may be null.
         */
        public Number extractValue(LLMClient.TotalUsage totalUsage) {
            switch (this) {
                case TOTAL_COST_USD:
                    return totalUsage.estimatedCost;
                case INPUT_TOKENS:
                    return totalUsage.promptTokens;
                case CACHE_READ_INPUT_TOKENS:
                    return totalUsage.cacheReadInputTokens;
                case CACHE_WRITE_INPUT_TOKENS:
                    return totalUsage.cacheWriteInputTokens;
                case OUTPUT_TOKENS:
                    return totalUsage.completionTokens;
                case REASONING_TOKENS:
                    return totalUsage.reasoningTokens;
                case TOTAL_TOKENS:
                    return totalUsage.totalTokens;
                case IMAGES:
                    return totalUsage.images;
                case LLM_MESH_CALLS:
                    return totalUsage.llmMeshCalls;
                case CACHE_HITS:
                    return totalUsage.llmCacheHits;
                case WEB_SEARCH_REQUESTS:
                    // The web search count is read from the llmSideToolUse map under "web_search",
                    // and it is null when the map or that entry is missing.
                    return totalUsage.llmSideToolUse != null && totalUsage.llmSideToolUse.get(WEB_SEARCH_USAGE_KEY) != null ? totalUsage.llmSideToolUse.get(WEB_SEARCH_USAGE_KEY).requests : null;
            }
            // Reached only if a constant is added without a matching case, because every current
            // constant returns above.
            throw new IncompatibleClassChangeError();
        }
    }

    public enum RecipeMetricCategory {
        CORE, LLM
    }

    /**
     * The constructor arguments are category, shown by default, value type, display metadata and
     * usage field. CORE constants have no usage field, and each LLM constant maps to the usage
     * field of the same name.
     */
    public enum RecipeMetricType {
        RUN_TIME_MS(RecipeMetricCategory.CORE, true, Type.BIGINT, new MetricMetadata().withName("Run time").withFormat("durationHHMMSSPadded"), null),
        OUTCOME(RecipeMetricCategory.CORE, true, Type.STRING, new MetricMetadata().withName("Outcome"), null),
        WARNING_COUNT(RecipeMetricCategory.CORE, false, Type.BIGINT, new MetricMetadata().withName("Build warning count").withFormat("longReadableNumber"), null),
        TOTAL_COST_USD(RecipeMetricCategory.LLM, true, Type.DOUBLE, new MetricMetadata().withName("LLM total cost").withFormat("llmCostReadable"), RecipeMetricLlmUsageField.TOTAL_COST_USD),
        INPUT_TOKENS(RecipeMetricCategory.LLM, true, Type.BIGINT, new MetricMetadata().withName("LLM input tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.INPUT_TOKENS),
        CACHE_READ_INPUT_TOKENS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM cache read input tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.CACHE_READ_INPUT_TOKENS),
        CACHE_WRITE_INPUT_TOKENS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM cache write input tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.CACHE_WRITE_INPUT_TOKENS),
        OUTPUT_TOKENS(RecipeMetricCategory.LLM, true, Type.BIGINT, new MetricMetadata().withName("LLM output tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.OUTPUT_TOKENS),
        REASONING_TOKENS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM reasoning tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.REASONING_TOKENS),
        TOTAL_TOKENS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM total tokens").withFormat("llmTokenReadable"), RecipeMetricLlmUsageField.TOTAL_TOKENS),
        IMAGES(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM generated images").withFormat("longReadableNumber"), RecipeMetricLlmUsageField.IMAGES),
        LLM_MESH_CALLS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM mesh calls").withFormat("longReadableNumber"), RecipeMetricLlmUsageField.LLM_MESH_CALLS),
        CACHE_HITS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM cache hits").withFormat("longReadableNumber"), RecipeMetricLlmUsageField.CACHE_HITS),
        WEB_SEARCH_REQUESTS(RecipeMetricCategory.LLM, false, Type.BIGINT, new MetricMetadata().withName("LLM web search requests").withFormat("longReadableNumber"), RecipeMetricLlmUsageField.WEB_SEARCH_REQUESTS);

        private final RecipeMetricCategory category;
        private final boolean displayedByDefault;
        private final Type valueType;
        private final MetricMetadata metadata;
        @Nullable
        private final RecipeMetricLlmUsageField usageField;

        RecipeMetricType(RecipeMetricCategory category, boolean displayedByDefault, Type valueType, MetricMetadata metadata, @Nullable RecipeMetricLlmUsageField usageField) {
            this.category = category;
            this.displayedByDefault = displayedByDefault;
            this.valueType = valueType;
            this.metadata = metadata;
            this.usageField = usageField;
        }

        public RecipeMetricCategory getCategory() {
            return category;
        }

        public Type getValueType() {
            return valueType;
        }

        @Nullable
        public RecipeMetricLlmUsageField getUsageField() {
            return usageField;
        }

        public boolean isLLMUsageMetric() {
            return category == RecipeMetricCategory.LLM;
        }

        /**
         * CORE metrics are always enabled, and LLM ones only when computeLLMUsageMetrics is true.
         * For example, RUN_TIME_MS.isEnabled(false) is true but INPUT_TOKENS.isEnabled(false) is
         * false.
         */
        public boolean isEnabled(boolean computeLLMUsageMetrics) {
            return category != RecipeMetricCategory.LLM || computeLLMUsageMetrics;
        }

        public boolean isDisplayedByDefault() {
            return displayedByDefault;
        }

        /**
         * With the constants as declared, this is true exactly for the LLM category, since only
         * those have a usage field.
         */
        public boolean hasDetailedUsageSpans() {
            return usageField != null;
        }

        @Nullable
        public Number getUsageValue(@Nullable LLMClient.TotalUsage llmUsage) {
            // Returns null when there is no usage field, as for CORE metrics, or when no usage is
            // passed.
            return usageField != null && llmUsage != null ? usageField.extractValue(llmUsage) : null;
        }

        public MetricMetadata getMetadata(@Nullable LLMClient.TotalUsageSpanType totalUsageSpanType) {
            // Without a span, or for a non-LLM type, the constant's own shared metadata instance
            // is returned unchanged.
            if (totalUsageSpanType == null || !isLLMUsageMetric()) {
                return metadata;
            }

            // For example, INPUT_TOKENS with COMPLETION gives the name "LLM input tokens
            // (completion)" and format llmTokenReadable. fullName gets the suffix only if it is
            // set, and none of the constants here set it, so it stays null.
            return new MetricMetadata().
                    withName(metadata.name + " ("+ getTotalUsageSpanTypeDisplayName(totalUsageSpanType) + ")").
                    withFullName(metadata.fullName != null ? metadata.fullName + " (" + getTotalUsageSpanTypeDisplayName(totalUsageSpanType) + ")" : null).
                    withFormat(metadata.format);
        }
    }

    public static class RecipeMetricSerializer implements Metric.MetricIdSerializer {
        @Override
        public String serializeMetric(Metric metric) {
            if (metric instanceof RecipeMetric) {
                RecipeMetric recipeMetric = (RecipeMetric) metric;
                // A metric without a type cannot be encoded, so this raises a coded error.
                if (recipeMetric.getMetricType() == null) {
                    throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Recipe metric is missing its type");
                }
                // For example, RUN_TIME_MS with no span gives the parts "recipe", "RUN_TIME_MS",
                // and INPUT_TOKENS with EMBEDDING gives "recipe", "INPUT_TOKENS", "EMBEDDING".
                if (recipeMetric.getTotalUsageSpanType() == null) {
                    return Metric.buildMetricIdFromParts(TYPE, recipeMetric.getMetricType().name());
                } else {
                    return Metric.buildMetricIdFromParts(TYPE, recipeMetric.getMetricType().name(), recipeMetric.getTotalUsageSpanType().name());
                }
            }
            throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metric.getClass().getSimpleName());
        }

        @Override
        public Metric deserializeMetric(String metricId) {
            List<String> parts = Metric.buildPartsFromMetricId(metricId);
            // An empty id, or one with any first part other than "recipe", is rejected.
            if (parts.isEmpty() || !parts.get(0).equals(TYPE)) {
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }
            if (parts.size() == 2) {
                // valueOf throws IllegalArgumentException, not a coded error, for an unknown type
                // name.
                RecipeMetricType metricType = RecipeMetricType.valueOf(parts.get(1));
                return new RecipeMetric(metricType);
            } else if (parts.size() == 3) {
                RecipeMetricType metricType = RecipeMetricType.valueOf(parts.get(1));
                LLMClient.TotalUsageSpanType totalUsageSpanType = LLMClient.TotalUsageSpanType.valueOf(parts.get(2));
                // A non-LLM type with a span, such as "OUTCOME", "GUARDRAIL", parses here but is
                // rejected by the RecipeMetric constructor.
                return new RecipeMetric(metricType, totalUsageSpanType);
            } else {
                // Ids with only the type part, or with more than three parts, are rejected.
                throw new CodedRuntimeException(DatasetCodes.ERR_DATASET_INVALID_METRIC_IDENTIFIER, "Probe type " + this.getClass().getSimpleName() + " does not handle " + metricId);
            }
        }
    }

    /**
     * Gives the lowercase label that getMetadata appends in parentheses to metric names.
     */
    private static String getTotalUsageSpanTypeDisplayName(LLMClient.TotalUsageSpanType totalUsageSpanType) {
        switch (totalUsageSpanType) {
            case COMPLETION:
                return "completion";
            case IMAGE_GENERATION:
                return "image generation";
            case EMBEDDING:
                return "embedding";
            case RERANKING:
                return "reranking";
            case GUARDRAIL:
                return "guardrail";
        }
        // Reached only for a span type not listed in the switch.
        throw new IncompatibleClassChangeError();
    }
}
