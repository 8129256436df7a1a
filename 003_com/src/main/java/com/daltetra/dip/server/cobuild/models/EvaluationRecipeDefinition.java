/*
 * Maps an ML evaluation recipe's JSON payload to and from an editable Config, and checks edits
 * before they are written. The Config constructor parses the payload and copies its fields.
 * updateWithDefinition parses the payload again, overwrites the mirrored fields from config and
 * serialises it back. validate combines config with an UpdateContext that the caller fills with
 * facts about the patched saved model, evaluation store, input schema and project. The private
 * helpers read only config and their arguments.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.analysis.ml.prediction.flow.EvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.ml.prediction.flow.PredictionRecipesMeta;
import com.daltetra.dip.analysis.model.core.EvaluationCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.dao.SavedModel;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.lang.StringUtils;

public class EvaluationRecipeDefinition extends RecipeDefinition<EvaluationRecipeDefinition.Config, EvaluationRecipeDefinition.UpdateContext> {
    /**
     * Facts the caller supplies for validate and updateWithDefinition; the original and patched
     * prediction types let validate detect a changed prediction type.
     */
    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {
        public PredictionMLTask.PredictionType originalPredictionType;
        public PredictionMLTask.PredictionType patchedPredictionType;
        public boolean patchedModelIsSparkBased;
        public boolean patchedModelIsPartitioned;
        public boolean patchedEvaluationStoreIsTabular;
        public boolean savedModelChanged;
        public boolean modelVersionChanged;
        public boolean selectionChanged;
        public Schema inputSchema;
        /**
         * Written into the payload as both the custom and the possible custom metrics, but only
         * when modelVersionChanged is set.
         */
        public List<String> modelVersionCustomMetrics;
        public SavedModel patchedSavedModel;
        /**
         * Empty by default, so when text drift is enabled and textDriftChanged is set, validate
         * rejects any embedding model until the caller fills this in.
         */
        public Set<String> availableTextEmbeddingLLMIds = Set.of();
        /**
         * Column name to feature type; if left empty, hasTextDriftInput finds no text column.
         */
        public Map<String, FeaturePreprocessingParams.FeatureType> inputFeatureTypes = Map.of();
        public boolean textDriftChanged;
    }

    /**
     * Editable view of the payload; lists and maps are copied in, so changing them in config does
     * not alter the parsed payload's collections.
     */
    public static class Config extends RecipeConfig {
        public PredictionMLTask.PredictionType predictionType;
        public String modelVersionId;
        public List<String> selectedMetrics = new ArrayList<>();
        public String evaluationId;
        public String evaluationName;
        public List<SimpleKeyValue> labels = Lists.newArrayList();
        public CobuildStreamableSamplingDefinition selection;
        public List<EvaluationCustomEvaluationMetric> customEvaluationMetrics;
        public boolean dontComputePerformance;
        public boolean skipScoring;
        public boolean computeAssertions;
        public boolean overrideModelSpecifiedThreshold;
        public Double forcedClassifierThreshold;
        public boolean computePerTimeseriesMetrics;
        public boolean treatPerfMetricsFailureAsError;
        public boolean outputProbaPercentiles;
        public boolean outputProbabilities;
        public boolean hasTextDrift;
        /**
         * Only embeddingModelId is carried between config and payload.
         */
        public TextDriftConfiguration textDriftParams = new TextDriftConfiguration();
        public boolean treatDataDriftColumnHandling;
        public Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling = new HashMap<>();
        /**
         * 0.95 holds only when the payload parses to null; otherwise the constructor replaces it
         * with the payload's value, which may be null.
         */
        public Double driftConfidenceLevel = 0.95;

        public Config(RecipeWithPayload rp) {
            super(rp);

            EvaluationRecipePayloadParams payloadParams = JSON.parse(rp.payload, EvaluationRecipePayloadParams.class);
            // A null parse leaves every field at its declared default: empty metric and label
            // lists, an empty drift map, a blank TextDriftConfiguration and no selection.
            if (payloadParams == null) {
                return;
            }

            this.predictionType = payloadParams.predictionType;
            this.modelVersionId = payloadParams.modelVersionId;
            this.selectedMetrics = payloadParams.metrics == null ? new ArrayList<>() : new ArrayList<>(payloadParams.metrics);
            this.evaluationId = payloadParams.evaluationId;
            this.evaluationName = payloadParams.name;
            this.labels = payloadParams.labels == null ? Lists.newArrayList() : Lists.newArrayList(payloadParams.labels);
            // List.copyOf gives an unmodifiable list and throws NullPointerException on a null
            // element; updateWithDefinition copies it back into a mutable list.
            this.customEvaluationMetrics = payloadParams.customEvaluationMetrics == null ? List.of() : List.copyOf(payloadParams.customEvaluationMetrics);
            this.selection = CobuildStreamableSamplingDefinition.toDefinition(payloadParams.selection);
            this.dontComputePerformance = payloadParams.dontComputePerformance;
            this.skipScoring = payloadParams.skipScoring;
            this.computeAssertions = payloadParams.computeAssertions;
            this.overrideModelSpecifiedThreshold = payloadParams.overrideModelSpecifiedThreshold;
            this.forcedClassifierThreshold = payloadParams.forcedClassifierThreshold;
            this.computePerTimeseriesMetrics = payloadParams.computePerTimeseriesMetrics;
            this.treatPerfMetricsFailureAsError = payloadParams.treatPerfMetricsFailureAsError;
            this.outputProbaPercentiles = payloadParams.outputProbaPercentiles;
            this.outputProbabilities = payloadParams.outputProbabilities;
            this.hasTextDrift = payloadParams.hasTextDrift;
            // Keeps config's own TextDriftConfiguration instance and copies only the model id; a
            // payload without text drift params yields a null id.
            this.textDriftParams.embeddingModelId = payloadParams.textDriftParams == null ? null : payloadParams.textDriftParams.embeddingModelId;
            this.treatDataDriftColumnHandling = payloadParams.treatDataDriftColumnHandling;
            this.dataDriftColumnHandling = payloadParams.dataDriftColumnHandling == null ? new HashMap<>() : new HashMap<>(payloadParams.dataDriftColumnHandling);
            this.driftConfidenceLevel = payloadParams.driftConfidenceLevel;
        }

        protected Config() {
        }
    }

    public static class TextDriftConfiguration {
        public String embeddingModelId;
    }

    public EvaluationRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        super.updateWithDefinition(recipeWithPayload, context);
        // Parses the stored payload again so fields that are not written back, including
        // predictionType, keep their stored values; a null parse is an error here, unlike in the
        // Config constructor.
        EvaluationRecipePayloadParams payloadParams = JSON.parse(recipeWithPayload.payload, EvaluationRecipePayloadParams.class);
        if (payloadParams == null) {
            throw new IllegalStateException("ML Evaluation recipe payload is missing");
        }
        // A null model version id is stored as an empty string.
        payloadParams.modelVersionId = config.modelVersionId == null ? "" : config.modelVersionId;
        payloadParams.metrics = config.selectedMetrics == null ? new ArrayList<>() : new ArrayList<>(config.selectedMetrics);
        payloadParams.evaluationId = config.evaluationId;
        payloadParams.name = config.evaluationName;
        payloadParams.labels = config.labels == null ? Lists.newArrayList() : Lists.newArrayList(config.labels);
        payloadParams.customEvaluationMetrics = config.customEvaluationMetrics == null ? Lists.newArrayList() : Lists.newArrayList(config.customEvaluationMetrics);
        // Writes the selection into the payload's existing selection object rather than replacing
        // that object.
        config.selection.updateWithDefinition(payloadParams.selection);
        payloadParams.dontComputePerformance = config.dontComputePerformance;
        payloadParams.skipScoring = config.skipScoring;
        payloadParams.computeAssertions = config.computeAssertions;
        payloadParams.overrideModelSpecifiedThreshold = config.overrideModelSpecifiedThreshold;
        payloadParams.forcedClassifierThreshold = config.forcedClassifierThreshold;
        payloadParams.computePerTimeseriesMetrics = config.computePerTimeseriesMetrics;
        payloadParams.treatPerfMetricsFailureAsError = config.treatPerfMetricsFailureAsError;
        payloadParams.outputProbaPercentiles = config.outputProbaPercentiles;
        payloadParams.outputProbabilities = config.outputProbabilities;
        payloadParams.hasTextDrift = config.hasTextDrift;
        // Creates text drift params when absent so the embedding id below has a target.
        if (payloadParams.textDriftParams == null) {
            payloadParams.textDriftParams = new TextDriftParams();
        }
        payloadParams.textDriftParams.embeddingModelId = config.textDriftParams == null ? null : config.textDriftParams.embeddingModelId;
        payloadParams.treatDataDriftColumnHandling = config.treatDataDriftColumnHandling;
        payloadParams.dataDriftColumnHandling = config.dataDriftColumnHandling == null ? new HashMap<>() : new HashMap<>(config.dataDriftColumnHandling);
        payloadParams.driftConfidenceLevel = config.driftConfidenceLevel;

        // On a model version switch, the payload's custom and possible custom metrics are both
        // replaced by the new version's list; otherwise they keep their stored values.
        if (context != null && context.modelVersionChanged) {
            payloadParams.setCustomMetrics(context.modelVersionCustomMetrics);
            payloadParams.setPossibleCustomMetrics(context.modelVersionCustomMetrics);
        }

        // The payload is replaced in place with pretty-printed JSON, so the caller sees the update
        // through recipeWithPayload.
        recipeWithPayload.payload = JSON.pretty(payloadParams);
    }

    /**
     * Returns a list holding only the first failed check, or an empty list when every check
     * passes; checks run in a fixed order, so a changed saved model is reported before any metric
     * problem. The payload is only read here.
     */
    public List<String> validate(RecipeWithPayload recipeWithPayload, UpdateContext context) {
        if (context == null) {
            return List.of("context is required");
        }
        if (context.savedModelChanged) {
            return List.of("Saved model input is read-only for Cobuild evaluation recipes.");
        }
        // Objects.equals treats two nulls as equal, so a context with neither prediction type set
        // passes this check.
        if (!Objects.equals(context.patchedPredictionType, context.originalPredictionType)) {
            return List.of("Saved Model's prediction type must remain %s".formatted(context.originalPredictionType));
        }
        if (this.config == null) {
            return List.of("config is required");
        }

        PredictionMLTask.PredictionType predictionType = config.predictionType;
        // The stored payload is the reference for the prediction type; a payload that parses to
        // null counts as null, so config must then also have no prediction type.
        EvaluationRecipePayloadParams originalPayloadParams = JSON.parse(recipeWithPayload.payload, EvaluationRecipePayloadParams.class);
        PredictionMLTask.PredictionType originalPredictionType = originalPayloadParams == null ? null : originalPayloadParams.predictionType;
        if (!Objects.equals(predictionType, originalPredictionType)) {
            return List.of("predictionType is read-only and must remain %s".formatted(originalPredictionType));
        }
        // The four evaluation store checks apply only when the evaluationStore output role has at
        // least one item.
        if (hasEvaluationStoreOutput() && predictionType != null && !PredictionRecipesMeta.supportsEvaluationStore(predictionType)) {
            return List.of("Evaluation store is not supported for prediction type %s. Request a scored dataset and/or a metrics dataset instead.".formatted(predictionType));
        }
        if (hasEvaluationStoreOutput() && context.patchedModelIsSparkBased) {
            return List.of("Evaluation store output is not supported for Spark-backed saved models.");
        }
        if (hasEvaluationStoreOutput() && context.patchedModelIsPartitioned) {
            return List.of("Evaluation store output is not supported for partitioned saved models.");
        }
        if (hasEvaluationStoreOutput() && !context.patchedEvaluationStoreIsTabular) {
            return List.of("Evaluation store output must reference a TABULAR evaluation store.");
        }
        if (this.config.selection == null) {
            return List.of("selection is required");
        }
        // The selection is checked against the input schema only when the caller marks it as
        // changed.
        if (context.selectionChanged) {
            List<String> selectionErrors = this.config.selection.validateAgainstInputSchema(context.inputSchema);
            if (!selectionErrors.isEmpty()) {
                return selectionErrors;
            }
        }
        if (config.dontComputePerformance && hasMetricsDatasetOutput()) {
            return List.of("dontComputePerformance=true is incompatible with a metrics dataset output under config.outputs.metrics. Remove the metrics output or set dontComputePerformance=false.");
        }
        // Text drift is checked only when it is enabled and marked changed; a null or empty model
        // id, an id missing from the project's list, or no text-handled input column each fail.
        if (context.textDriftChanged && config.hasTextDrift) {
            String embeddingModelId = config.textDriftParams.embeddingModelId;
            if (StringUtils.isEmpty(embeddingModelId)) {
                return List.of("A text embedding model is required when text drift is enabled.");
            }
            if (!context.availableTextEmbeddingLLMIds.contains(embeddingModelId)) {
                return List.of("Text embedding model ID '%s' is not available in this project.".formatted(embeddingModelId));
            }
            if (!hasTextDriftInput(context.inputFeatureTypes)) {
                return List.of("Text drift requires an input column handled as TEXT for drift.");
            }
        }
        // With no prediction type the metrics are not checked, so validation passes here.
        if (predictionType == null) {
            return List.of();
        }
        List<String> selectedMetrics = config.selectedMetrics == null ? List.of() : config.selectedMetrics;
        List<String> unsupportedMetrics = getUnsupportedMetrics(predictionType, selectedMetrics);
        if (unsupportedMetrics.isEmpty()) {
            return List.of();
        }
        // allowedMetrics is null when the type has no entry, and in that case every selected
        // metric was reported as unsupported.
        List<String> allowedMetrics = EvaluationRecipePayloadParams.getMetricsByPredictionType().get(predictionType);
        return List.of("Invalid metrics for predictionType %s: %s. Allowed values: %s".formatted(predictionType, unsupportedMetrics, allowedMetrics));
    }

    /**
     * Finds at least one column treated as text for drift. Per-column handling is used only when
     * treatDataDriftColumnHandling is on; a column with no handling entry counts if its feature
     * type is TEXT, and one with an enabled entry counts if that entry is TEXT, or AUTO with a
     * TEXT feature type. Example: a TEXT column with a disabled entry does not count, while a
     * numeric column with an enabled TEXT entry does.
     */
    private boolean hasTextDriftInput(Map<String, FeaturePreprocessingParams.FeatureType> inputFeatureTypes) {
        boolean featureHandling = config.treatDataDriftColumnHandling && config.dataDriftColumnHandling != null;
        for (Map.Entry<String, FeaturePreprocessingParams.FeatureType> feature : inputFeatureTypes.entrySet()) {
            boolean defaultText = feature.getValue() == FeaturePreprocessingParams.FeatureType.TEXT;
            DriftParams.PerColumnDriftParam handling = featureHandling ? config.dataDriftColumnHandling.get(feature.getKey()) : null;
            if ((handling == null && defaultText) ||
                    (handling != null && handling.enabled && (handling.handling == DriftParams.ColumnHandling.TEXT
                            || handling.handling == DriftParams.ColumnHandling.AUTO && defaultText))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the selected metrics that are absent from the type's allowed list, in selection
     * order; allowed [A, B] and selected [A, C] gives [C]. A type with no allowed list makes every
     * selected metric unsupported.
     */
    private List<String> getUnsupportedMetrics(@Nonnull PredictionMLTask.PredictionType predictionType, @Nonnull List<String> metrics) {
        List<String> allowedMetrics = EvaluationRecipePayloadParams.getMetricsByPredictionType().get(predictionType);
        if (allowedMetrics == null) {
            return metrics;
        }
        return metrics.stream().filter(metric -> !allowedMetrics.contains(metric)).toList();
    }

    /**
     * True only when the metrics output role exists and has at least one item; a role with a null
     * or empty item list counts as absent.
     */
    private boolean hasMetricsDatasetOutput() {
        if (config.outputs == null) {
            return false;
        }
        SerializedRecipe.OutputRole metricsRole = config.outputs.get("metrics");
        return metricsRole != null && metricsRole.items != null && !metricsRole.items.isEmpty();
    }

    /**
     * Same test as for metrics, applied to the evaluationStore output role.
     */
    private boolean hasEvaluationStoreOutput() {
        if (config.outputs == null) {
            return false;
        }
        SerializedRecipe.OutputRole evaluationStoreRole = config.outputs.get("evaluationStore");
        return evaluationStoreRole != null && evaluationStoreRole.items != null && !evaluationStoreRole.items.isEmpty();
    }
}
