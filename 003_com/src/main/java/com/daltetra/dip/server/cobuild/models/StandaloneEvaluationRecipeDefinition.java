/*
 * Converts a standalone evaluation recipe's JSON payload into an editable Config, writes an edited
 * Config back into the payload, and validates a Config against dataset schemas. The Config
 * constructor reads the payload and the recipe's code-environment params. updateWithDefinition
 * runs the same mapping in reverse, merges feature overrides into the stored feature list and
 * re-serializes the payload. validate reads the inherited config together with an UpdateContext
 * whose change flags choose which groups of checks run. The three SUPPORTED_* sets are shared by
 * parsing, merging and validation, so features filtered out on read are kept untouched on write.
 */
package com.daltetra.dip.server.cobuild.models;

import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipeParams;
import com.daltetra.dip.analysis.ml.prediction.flow.StandaloneEvaluationRecipePayloadParams;
import com.daltetra.dip.analysis.model.core.StandaloneEvaluationCustomEvaluationMetric;
import com.daltetra.dip.analysis.model.prediction.MetricParams;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.coremodel.SimpleKeyValue;
import com.daltetra.dip.mec.ModelEvaluationStore;
import com.daltetra.dip.mec.drift.DriftParams;
import com.daltetra.dip.mec.drift.TextDriftParams;
import com.daltetra.dip.utils.JSON;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class StandaloneEvaluationRecipeDefinition extends RecipeDefinition<StandaloneEvaluationRecipeDefinition.Config, StandaloneEvaluationRecipeDefinition.UpdateContext> {
    /**
     * Checked only in validateModel; its toString is embedded in the error message, and Set.of
     * gives no fixed iteration order, so the listed order may vary.
     */
    private static final Set<PredictionMLTask.PredictionType> SUPPORTED_PREDICTION_TYPES = Set.of(
            PredictionMLTask.PredictionType.BINARY_CLASSIFICATION,
            PredictionMLTask.PredictionType.MULTICLASS,
            PredictionMLTask.PredictionType.REGRESSION
    );

    /**
     * Feature types the recipe lets users override. Features of other types are skipped when
     * building Config, passed through unchanged by mergeFeatures, and reported as errors by
     * validateFeatures.
     */
    private static final Set<FeaturePreprocessingParams.FeatureType> SUPPORTED_FEATURE_TYPES = Set.of(
            FeaturePreprocessingParams.FeatureType.NUMERIC,
            FeaturePreprocessingParams.FeatureType.CATEGORY,
            FeaturePreprocessingParams.FeatureType.TEXT
    );

    /**
     * Roles accepted by validateFeatures. They are not enforced when parsing or merging.
     */
    private static final Set<FeaturePreprocessingParams.Role> SUPPORTED_FEATURE_ROLES = Set.of(
            FeaturePreprocessingParams.Role.INPUT,
            FeaturePreprocessingParams.Role.REJECT,
            FeaturePreprocessingParams.Role.TARGET,
            FeaturePreprocessingParams.Role.WEIGHT
    );

    /**
     * Carries what validate needs from the caller. Each boolean flag turns on one group of checks,
     * so a flag left false skips that group entirely.
     */
    public static class UpdateContext extends IRecipeDefinition.RecipeUpdateContext {
        public boolean ioChanged;
        public boolean modelChanged;
        public boolean samplingChanged;
        public boolean featuresChanged;
        public boolean textDriftChanged;
        /**
         * Schemas keyed by dataset ref. validate reads it without a null check, so it must be set
         * before validate is called; a missing key means the dataset does not exist.
         */
        public Map<String, Schema> inputSchemaByDataset;
        /**
         * Anything other than TABULAR, including null, fails validateOutputStore.
         */
        public ModelEvaluationStore.ModelEvaluationStoreFlavor outputStoreFlavor;
        /**
         * Defaults to empty, so any embedding model ID fails validateTextDrift unless the caller
         * fills this set.
         */
        public Set<String> availableTextEmbeddingLLMIds = Set.of();
    }

    public static class TextDriftConfiguration {
        public String embeddingModelId;
    }

    public static class MetricParamsConfiguration {
        public MetricParams.ThresholdOptimizationMetric thresholdOptimizationMetric;
        public MetricParams.CostMatrixWeights costMatrixWeights;
        public MetricParams.ClassAveragingMethod classAveragingMethod;

        public MetricParamsConfiguration() {
        }

        /**
         * Copies only the three settings this recipe edits. params must be non-null, which is why
         * Config passes a fresh MetricParams when the payload has none.
         */
        public MetricParamsConfiguration(MetricParams params) {
            this.thresholdOptimizationMetric = params.thresholdOptimizationMetric;
            this.costMatrixWeights = params.costMatrixWeights;
            this.classAveragingMethod = params.classAveragingMethod;
        }
    }

    public static class FeatureOverride {
        public String name;
        public FeaturePreprocessingParams.Role role;
        public FeaturePreprocessingParams.FeatureType type;

        public FeatureOverride() {
        }

        public FeatureOverride(String name, FeaturePreprocessingParams.Role role, FeaturePreprocessingParams.FeatureType type) {
            this.name = name;
            this.role = role;
            this.type = type;
        }
    }

    /**
     * Flattened, editable view of the payload. Collections are copied on read, so editing them
     * does not change the parsed payload.
     */
    public static class Config extends RecipeDefinition.RecipeConfig {
        public CobuildStreamableSamplingDefinition selection;
        public CobuildStreamableSamplingDefinition referenceDatasetSelection;
        public String evaluationId;
        public String evaluationName;
        public List<SimpleKeyValue> labels = new ArrayList<>();

        public boolean hasModel;
        public PredictionMLTask.PredictionType predictionType = PredictionMLTask.PredictionType.REGRESSION;
        public boolean dontComputePerformance;
        public String targetVariable;
        public String predictionVariable;
        public String weightsVariable;

        public boolean isProbaAware;
        public List<String> classes = new ArrayList<>();
        public List<SimpleKeyValue> probas = new ArrayList<>();
        public double activeClassifierThreshold;
        public boolean autoOptimizeThreshold;
        public MetricParamsConfiguration metricParams;
        public String emptyPredictionClass;
        public List<StandaloneEvaluationCustomEvaluationMetric> customEvaluationMetrics;

        public boolean hasTextDrift;
        public TextDriftConfiguration textDriftParams = new TextDriftConfiguration();
        public boolean treatDataDriftColumnHandling;
        public Map<String, DriftParams.PerColumnDriftParam> dataDriftColumnHandling = new HashMap<>();
        /**
         * Holds 0.95 only when the payload fails to parse. A parsed payload overwrites it,
         * possibly with null.
         */
        public Double driftConfidenceLevel = 0.95;

        public CodeEnvSelection envSelection;
        /**
         * Contains only features of supported types. Others stay in the payload and are restored
         * by mergeFeatures.
         */
        public List<FeatureOverride> features = new ArrayList<>();

        public Config(RecipeWithPayload rp) {
            super(rp);

            StandaloneEvaluationRecipePayloadParams params = JSON.parse(rp.payload, StandaloneEvaluationRecipePayloadParams.class);
            // When the payload parses to null, the field defaults above remain and envSelection
            // stays unset.
            if (params == null) return;

            this.selection = CobuildStreamableSamplingDefinition.toDefinition(params.selection);
            this.referenceDatasetSelection = CobuildStreamableSamplingDefinition.toDefinition(params.referenceDatasetSelection);
            this.evaluationId = params.evaluationId;
            this.evaluationName = params.name;
            this.labels = params.labels == null ? new ArrayList<>() : new ArrayList<>(params.labels);
            this.hasModel = params.hasModel;
            // May be null if the payload lacks it. updateWithDefinition writes REGRESSION in that
            // case, and validateModel reports an error for it.
            this.predictionType = params.predictionType;
            this.dontComputePerformance = params.dontComputePerformance;
            this.targetVariable = params.targetVariable;
            this.predictionVariable = params.predictionVariable;
            this.weightsVariable = params.weightsVariable;
            this.isProbaAware = params.isProbaAware;
            this.classes = params.classes == null ? new ArrayList<>() : new ArrayList<>(params.classes);
            this.probas = params.probas == null ? new ArrayList<>() : new ArrayList<>(params.probas);
            this.activeClassifierThreshold = params.activeClassifierThreshold;
            this.autoOptimizeThreshold = params.autoOptimizeThreshold;
            // Always non-null after parsing, so validateClassificationSettings can rely on the
            // object and only has to check its individual settings.
            this.metricParams = new MetricParamsConfiguration(params.metricParams == null ? new MetricParams() : params.metricParams);
            this.emptyPredictionClass = params.emptyPredictionClass;
            this.customEvaluationMetrics = params.customEvaluationMetrics == null ? List.of() : List.copyOf(params.customEvaluationMetrics);
            this.hasTextDrift = params.hasTextDrift;
            this.textDriftParams.embeddingModelId = params.textDriftParams == null ? null : params.textDriftParams.embeddingModelId;
            this.treatDataDriftColumnHandling = params.treatDataDriftColumnHandling;
            this.dataDriftColumnHandling = params.dataDriftColumnHandling == null ? new HashMap<>() : new HashMap<>(params.dataDriftColumnHandling);
            this.driftConfidenceLevel = params.driftConfidenceLevel;

            if (params.features != null) {
                for (FeaturePreprocessingParams feature : params.features) {
                    // Null entries and unsupported types are dropped here. mergeFeatures later
                    // keeps unsupported types from the payload, so they are not lost on write.
                    if (feature == null || !SUPPORTED_FEATURE_TYPES.contains(feature.type)) {
                        continue;
                    }
                    features.add(new FeatureOverride(feature.name, feature.role, feature.type));
                }
            }

            // The code environment lives in the recipe params rather than the payload, and
            // updateWithDefinition writes it back to the same place.
            this.envSelection = rp.recipe.getParamsAs(StandaloneEvaluationRecipeParams.class).getCodeEnvSelection();
        }

        protected Config() {
        }
    }

    public StandaloneEvaluationRecipeDefinition(RecipeWithPayload rp) {
        super(rp);
    }

    @Override
    protected Config createConfig(RecipeWithPayload rp) {
        return new Config(rp);
    }

    @Override
    public void updateWithDefinition(RecipeWithPayload rp, UpdateContext context) {
        // The base update runs first. The payload is then parsed fresh and every field below
        // overwrites it from config, so config is the source of truth.
        super.updateWithDefinition(rp, context);

        StandaloneEvaluationRecipePayloadParams params = JSON.parse(rp.payload, StandaloneEvaluationRecipePayloadParams.class);
        // Unlike the Config constructor, which tolerates an unparseable payload, a write needs an
        // existing payload to merge into.
        if (params == null) {
            throw new IllegalStateException("Standalone evaluation recipe payload is missing");
        }
        // Each sampling definition is applied to the payload's own selection objects rather than
        // replacing them. Both config selections must be non-null here.
        config.selection.updateWithDefinition(params.selection);
        config.referenceDatasetSelection.updateWithDefinition(params.referenceDatasetSelection);

        params.evaluationId = config.evaluationId;
        params.name = config.evaluationName;
        params.labels = config.labels == null ? new ArrayList<>() : new ArrayList<>(config.labels);
        params.hasModel = config.hasModel;
        params.predictionType = config.predictionType == null ? PredictionMLTask.PredictionType.REGRESSION : config.predictionType;
        params.dontComputePerformance = config.dontComputePerformance;
        params.targetVariable = config.targetVariable;
        params.predictionVariable = config.predictionVariable;
        params.weightsVariable = config.weightsVariable;
        params.isProbaAware = config.isProbaAware;
        params.classes = config.classes == null ? new ArrayList<>() : new ArrayList<>(config.classes);
        params.probas = config.probas == null ? new ArrayList<>() : new ArrayList<>(config.probas);
        params.activeClassifierThreshold = config.activeClassifierThreshold;
        params.autoOptimizeThreshold = config.autoOptimizeThreshold;
        // Only the three edited metric settings are overwritten. Other fields of an existing
        // MetricParams are kept, and a null config.metricParams leaves the payload's metrics
        // untouched.
        if (config.metricParams != null) {
            if (params.metricParams == null) {
                params.metricParams = new MetricParams();
            }
            params.metricParams.thresholdOptimizationMetric = config.metricParams.thresholdOptimizationMetric;
            params.metricParams.costMatrixWeights = config.metricParams.costMatrixWeights;
            params.metricParams.classAveragingMethod = config.metricParams.classAveragingMethod;
        }
        params.emptyPredictionClass = config.emptyPredictionClass;
        params.customEvaluationMetrics = config.customEvaluationMetrics == null ? Lists.newArrayList() : Lists.newArrayList(config.customEvaluationMetrics);
        params.hasTextDrift = config.hasTextDrift;
        // An existing TextDriftParams is reused so that fields other than the embedding model ID
        // survive the write.
        if (params.textDriftParams == null) {
            params.textDriftParams = new TextDriftParams();
        }
        params.textDriftParams.embeddingModelId = config.textDriftParams == null ? null : config.textDriftParams.embeddingModelId;
        params.treatDataDriftColumnHandling = config.treatDataDriftColumnHandling;
        params.dataDriftColumnHandling = config.dataDriftColumnHandling == null ? new HashMap<>() : new HashMap<>(config.dataDriftColumnHandling);
        params.driftConfidenceLevel = config.driftConfidenceLevel;
        rp.recipe.getParamsAs(StandaloneEvaluationRecipeParams.class).setCodeEnvSelection(config.envSelection);
        // Merged after all other fields so that features of unsupported types in the stored
        // payload are preserved. The payload is then re-serialized as a whole.
        params.features = mergeFeatures(params.features, config.features);
        rp.payload = JSON.pretty(params);
    }

    /**
     * Returns a list of error messages, empty when valid. The main input is checked first because
     * every later check needs its schema.
     */
    public List<String> validate(UpdateContext context) {
        if (context == null) {
            return List.of("validation context is required");
        }

        List<String> errors = new ArrayList<>();
        SerializedRecipe.InputRole mainRole = config.inputs == null ? null : config.inputs.get("main");
        errors.addAll(validateMainInput(mainRole, context));
        // If the main input is missing or unknown, there is no schema to check columns against, so
        // validation stops here.
        if (!errors.isEmpty()) {
            return errors;
        }

        // Safe after validateMainInput, which guarantees exactly one non-null item whose ref is in
        // inputSchemaByDataset.
        SerializedRecipe.RecipeInput mainInput = mainRole.items.get(0);
        Schema evaluationSchema = context.inputSchemaByDataset.get(mainInput.ref);

        if (context.ioChanged) {
            errors.addAll(validateReferenceInput(context, mainInput));
            errors.addAll(validateOutputStore(context));
        }
        if (context.samplingChanged) {
            errors.addAll(validateSampling(evaluationSchema, context));
        }
        if (context.modelChanged) {
            errors.addAll(validateModel(evaluationSchema));
        }
        if (context.featuresChanged) {
            errors.addAll(validateFeatures(evaluationSchema));
        }
        // Text drift settings are ignored while text drift is off, even if they changed.
        if (context.textDriftChanged && config.hasTextDrift) {
            errors.addAll(validateTextDrift(evaluationSchema, context));
        }
        return errors;
    }

    // Features of unsupported types are kept as they are; supported ones are rebuilt from the overrides,
    // reusing the existing feature when its type is unchanged.
    private static List<FeaturePreprocessingParams> mergeFeatures(List<FeaturePreprocessingParams> existing, List<FeatureOverride> overrides) {
        // Unsupported existing features go in first, followed by one entry per non-null override
        // in override order. Example: existing [age NUMERIC, note of an unsupported type, city
        // CATEGORY] with overrides [age NUMERIC REJECT] gives [note, age]. The age object is kept
        // with its role updated, and city, having no override, is dropped.
        List<FeaturePreprocessingParams> merged = new ArrayList<>();
        // Keyed by name, so with duplicate names the later existing feature wins. Supported
        // features with a null name are discarded.
        Map<String, FeaturePreprocessingParams> existingSupportedFeatures = new LinkedHashMap<>();

        if (existing != null) {
            for (FeaturePreprocessingParams feature : existing) {
                if (feature == null) {
                    continue;
                }
                if (!SUPPORTED_FEATURE_TYPES.contains(feature.type)) {
                    merged.add(feature);
                } else if (feature.name != null) {
                    existingSupportedFeatures.put(feature.name, feature);
                }
            }
        }

        if (overrides != null) {
            for (FeatureOverride override : overrides) {
                if (override == null) {
                    continue;
                }
                // remove, not get, so a second override with the same name finds nothing and gets
                // a fresh feature. Existing features left in the map at the end are dropped.
                FeaturePreprocessingParams existingFeature = existingSupportedFeatures.remove(override.name);
                // A type change discards the old feature and any settings it carried, because a
                // freshly built feature of the new type replaces it.
                if (existingFeature != null && existingFeature.type == override.type) {
                    existingFeature.role = override.role;
                    merged.add(existingFeature);
                } else {
                    merged.add(toFeature(override));
                }
            }
        }

        return merged;
    }

    private static FeaturePreprocessingParams toFeature(FeatureOverride override) {
        // Builds an empty feature of the override's type with only its name and role set. Types
        // outside the three supported ones throw, and a null type makes the switch throw
        // NullPointerException.
        FeaturePreprocessingParams feature = switch (override.type) {
            case NUMERIC -> new NumFeaturePreprocessingParams();
            case CATEGORY -> new CatFeaturePreprocessingParams();
            case TEXT -> new TextFeaturePreprocessingParams();
            default -> throw new IllegalArgumentException("Unsupported Cobuild feature type: " + override.type);
        };
        feature.name = override.name;
        feature.role = override.role;
        return feature;
    }

    private List<String> validateMainInput(SerializedRecipe.InputRole role, UpdateContext context) {
        // Exactly one non-null item is required. Zero items and multiple items both produce the
        // same message.
        if (role == null || role.items.size() != 1 || role.items.get(0) == null) {
            return List.of("Evaluation Dataset requires exactly one dataset.");
        }
        if (context.inputSchemaByDataset.get(role.items.get(0).ref) == null) {
            return List.of("Evaluation Dataset must reference an existing dataset.");
        }
        return List.of();
    }

    private List<String> validateReferenceInput(UpdateContext context, SerializedRecipe.RecipeInput mainInput) {
        // The reference input is optional, so an absent or empty role is valid. The remaining
        // checks stop at the first failure.
        SerializedRecipe.InputRole role = config.inputs == null ? null : config.inputs.get("reference");
        if (role == null || role.items.isEmpty()) {
            return List.of();
        }
        if (role.items.size() != 1 || role.items.get(0) == null) {
            return List.of("Reference Dataset accepts at most one dataset.");
        }
        if (context.inputSchemaByDataset.get(role.items.get(0).ref) == null) {
            return List.of("Reference Dataset must reference an existing dataset.");
        }
        // Compared by ref, so the evaluation and reference datasets must be different datasets.
        if (role.items.get(0).ref.equals(mainInput.ref)) {
            return List.of("Reference Dataset must be different from Evaluation dataset.");
        }
        return List.of();
    }

    private List<String> validateOutputStore(UpdateContext context) {
        SerializedRecipe.OutputRole role = config.outputs == null ? null : config.outputs.get("main");
        if (role == null || role.items == null || role.items.size() != 1 || role.items.get(0) == null) {
            return List.of("Evaluation Store requires exactly one evaluation store.");
        }
        // The check relies on the flavor the caller resolved for the output. It is not derived
        // from the output ref here.
        if (context.outputStoreFlavor != ModelEvaluationStore.ModelEvaluationStoreFlavor.TABULAR) {
            return List.of("Evaluation Store must reference an existing TABULAR evaluation store.");
        }
        return List.of();
    }

    private List<String> validateSampling(Schema evaluationSchema, UpdateContext context) {
        List<String> errors = new ArrayList<>(config.selection.validateAgainstInputSchema(evaluationSchema));
        SerializedRecipe.InputRole referenceRole = config.inputs == null ? null : config.inputs.get("reference");
        // The reference selection is checked only when a reference dataset is configured. Its
        // existence was checked by validateReferenceInput only if ioChanged was set.
        if (referenceRole != null && !referenceRole.items.isEmpty()) {
            Schema referenceSchema = context.inputSchemaByDataset.get(referenceRole.items.get(0).ref);
            errors.addAll(config.referenceDatasetSelection.validateAgainstInputSchema(referenceSchema));
        }
        return errors;
    }

    private List<String> validateModel(Schema evaluationSchema) {
        List<String> errors = new ArrayList<>();
        // Without a model there are no prediction settings to check, so everything below is
        // skipped.
        if (!config.hasModel) {
            return errors;
        }
        if (config.predictionType == null || !SUPPORTED_PREDICTION_TYPES.contains(config.predictionType)) {
            errors.add("predictionType must be one of " + SUPPORTED_PREDICTION_TYPES + ".");
            // Further checks depend on the prediction type, so an invalid type stops them.
            return errors;
        }

        boolean isClassification = config.predictionType != PredictionMLTask.PredictionType.REGRESSION;
        boolean isProbaAware = isClassification && config.isProbaAware;
        // The prediction column is mandatory unless classification is proba-aware, in which case
        // probabilities come from the proba columns. The labels column is mandatory unless
        // performance is skipped. Weights are always optional but must exist if named. Example: a
        // proba-aware MULTICLASS model with no prediction column produces no prediction error.
        errors.addAll(requireColumn(config.predictionVariable, "prediction", evaluationSchema, !isProbaAware));
        errors.addAll(requireColumn(config.targetVariable, "labels", evaluationSchema, !config.dontComputePerformance));
        errors.addAll(requireColumn(config.weightsVariable, "weights", evaluationSchema, false));

        // Proba-aware classification is checked through its probability mappings, and plain
        // classification through its class list. Regression needs neither.
        if (isProbaAware) {
            errors.addAll(validateProbas(evaluationSchema));
        } else if (isClassification) {
            errors.addAll(validateClasses());
        }

        if (isClassification) {
            errors.addAll(validateClassificationSettings());
        }
        return errors;
    }

    private List<String> validateProbas(Schema evaluationSchema) {
        List<String> errors = new ArrayList<>();
        // Count errors stop the function before the per-entry checks. Example: binary with one
        // mapping reports both messages, binary with three reports only the second, and null
        // probas reports only the first.
        if (config.probas == null || config.probas.size() < 2) {
            errors.add("Proba-aware classification requires at least two probability mappings.");
        }
        if (config.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION && config.probas != null && config.probas.size() != 2) {
            errors.add("Binary classification requires exactly two probability mappings.");
        }
        if (!errors.isEmpty()) {
            return errors;
        }

        Set<String> keys = new HashSet<>();
        Set<String> values = new HashSet<>();
        for (SimpleKeyValue proba : config.probas) {
            if (proba == null || StringUtils.isBlank(proba.key) || StringUtils.isBlank(proba.value)) {
                errors.add("Each probability mapping requires a class and a column.");
                continue;
            }
            // Duplicates are reported once per repeated entry, so three equal classes add the
            // message twice. The column check still runs for each entry.
            if (!keys.add(proba.key)) {
                errors.add("Probability mapping classes must be unique.");
            }
            if (!values.add(proba.value)) {
                errors.add("Probability mapping columns must be unique.");
            }
            errors.addAll(requireColumn(proba.value, "probability", evaluationSchema, true));
        }
        return errors;
    }

    private List<String> validateClasses() {
        List<String> errors = new ArrayList<>();
        // Same count rules as validateProbas: at least two classes, and exactly two for binary
        // classification.
        if (config.classes == null || config.classes.size() < 2) {
            errors.add("Classification requires at least two classes.");
        }
        if (config.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION && config.classes != null && config.classes.size() != 2) {
            errors.add("Binary classification requires exactly two classes.");
        }
        if (!errors.isEmpty()) {
            return errors;
        }

        Set<String> classes = new HashSet<>();
        for (String value : config.classes) {
            // A blank value is reported as blank and is not added to the set, so blanks never also
            // count as duplicates.
            if (StringUtils.isBlank(value)) {
                errors.add("Classes must not be blank.");
            } else if (!classes.add(value)) {
                errors.add("Classes must be unique.");
            }
        }
        return errors;
    }

    private List<String> validateClassificationSettings() {
        List<String> errors = new ArrayList<>();
        // The threshold applies only to proba-aware binary classification. With auto-optimization,
        // a metric is needed only when performance is computed; otherwise the fixed threshold must
        // lie in [0, 1], inclusive. Example: 0 and 1 pass, while 1.5 and NaN fail.
        if (config.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION && config.isProbaAware) {
            if (config.autoOptimizeThreshold) {
                if (!config.dontComputePerformance && (config.metricParams == null || config.metricParams.thresholdOptimizationMetric == null)) {
                    errors.add("thresholdOptimizationMetric is required when automatically optimizing the binary classification threshold.");
                }
            } else if (!Double.isFinite(config.activeClassifierThreshold) || config.activeClassifierThreshold < 0 || config.activeClassifierThreshold > 1) {
                errors.add("activeClassifierThreshold must be a finite number between 0 and 1.");
            }
        }
        if (config.predictionType == PredictionMLTask.PredictionType.MULTICLASS) {
            if (!config.dontComputePerformance && (config.metricParams == null || config.metricParams.classAveragingMethod == null)) {
                errors.add("classAveragingMethod is required when computing multiclass performance metrics.");
            }
            // Checked only for non-proba multiclass. A blank emptyPredictionClass is accepted, and
            // a non-blank one must appear in classes exactly as written.
            if (!config.isProbaAware && StringUtils.isNotBlank(config.emptyPredictionClass) && (config.classes == null || !config.classes.contains(config.emptyPredictionClass))) {
                errors.add("emptyPredictionClass must be one of the configured classes.");
            }
        }
        return errors;
    }

    private List<String> validateFeatures(Schema evaluationSchema) {
        List<String> errors = new ArrayList<>();
        Set<String> names = new HashSet<>();
        // Every non-blank override gets all of its checks, so one entry can add several errors,
        // for example a duplicate name and a missing column together.
        for (FeatureOverride feature : config.features) {
            if (feature == null || StringUtils.isBlank(feature.name)) {
                errors.add("Each feature override requires a column name.");
                continue;
            }
            if (!names.add(feature.name)) {
                errors.add("Feature override columns must be unique.");
            }
            errors.addAll(requireColumn(feature.name, "feature", evaluationSchema, true));
            if (feature.role == null || !SUPPORTED_FEATURE_ROLES.contains(feature.role)) {
                errors.add("Unsupported feature role for '" + feature.name + "'.");
            }
            if (feature.type == null || !SUPPORTED_FEATURE_TYPES.contains(feature.type)) {
                errors.add("Unsupported feature type for '" + feature.name + "'.");
            }
        }
        return errors;
    }

    private List<String> validateTextDrift(Schema evaluationSchema, UpdateContext context) {
        List<String> errors = new ArrayList<>();
        String embeddingModelId = config.textDriftParams.embeddingModelId;
        // An empty ID and an unavailable ID are mutually exclusive errors. Either one can appear
        // alongside the missing-text-column error.
        if (StringUtils.isEmpty(embeddingModelId)) {
            errors.add("A text embedding model is required when text drift is enabled.");
        } else if (!context.availableTextEmbeddingLLMIds.contains(embeddingModelId)) {
            errors.add("Text embedding model ID '" + embeddingModelId + "' is not available in this project.");
        }
        if (!hasTextInput(evaluationSchema)) {
            errors.add("Text drift requires an input column handled as TEXT for drift.");
        }
        return errors;
    }

    /**
     * Returns true if some column would undergo text drift. The prediction column and, for
     * proba-aware classification, the mapped probability columns are skipped because they are
     * outputs, not features.
     */
    private boolean hasTextInput(Schema schema) {
        for (SchemaColumn column : schema.getColumns()) {
            String name = column.getName();
            boolean isProbaColumn = config.isProbaAware
                    && (config.predictionType == PredictionMLTask.PredictionType.BINARY_CLASSIFICATION || config.predictionType == PredictionMLTask.PredictionType.MULTICLASS)
                    && config.probas != null
                    && config.probas.stream().anyMatch(proba -> proba != null && name.equals(proba.value));
            if (name.equals(config.predictionVariable) || isProbaColumn) {
                continue;
            }

            // Only the first override with this column name is used.
            FeatureOverride featureOverride = config.features == null ? null : config.features.stream()
                    .filter(override -> override != null && name.equals(override.name))
                    .findFirst()
                    .orElse(null);
            // A column is text by default when it has no override and its meaning is FreeText, or
            // when its override type is TEXT.
            boolean defaultText = featureOverride == null ? "FreeText".equals(column.getMeaning()) : featureOverride.type == FeaturePreprocessingParams.FeatureType.TEXT;
            // Text columns count as inputs whatever their role. Other columns count as inputs if
            // they have no override and are neither target nor weights, or if their override role
            // is INPUT.
            boolean isInputFeature = defaultText || (featureOverride == null
                    ? !name.equals(config.targetVariable) && !name.equals(config.weightsVariable)
                    : featureOverride.role == FeaturePreprocessingParams.Role.INPUT);
            if (!isInputFeature) {
                continue;
            }

            // Per-column drift handling applies only when treatDataDriftColumnHandling is set.
            // Otherwise every column falls back to its default.
            boolean featureHandling = config.treatDataDriftColumnHandling && config.dataDriftColumnHandling != null;
            DriftParams.PerColumnDriftParam handling = featureHandling ? config.dataDriftColumnHandling.get(name) : null;
            // A text column with no explicit handling is drifted as text. Example: a FreeText
            // column with no override and no handling entry makes this return true.
            if (handling == null && defaultText) {
                return true;
            }
            // Explicit handling counts only when enabled: TEXT forces text drift even on a
            // non-text input, while AUTO follows the default. A disabled entry keeps even a text
            // column from counting.
            if (handling != null && handling.enabled
                    && (handling.handling == DriftParams.ColumnHandling.TEXT
                    || (handling.handling == DriftParams.ColumnHandling.AUTO && defaultText))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at most one error per call. A blank name gives the required message only when
     * required is true, while a non-blank name must exist in schema. A blank optional column gives
     * no error.
     */
    private static List<String> requireColumn(String column, String label, Schema schema, boolean required) {
        List<String> errors = new ArrayList<>();
        if (StringUtils.isBlank(column) && required) {
            errors.add("A " + label + " column is required.");
        }
        if (!StringUtils.isBlank(column) && !schema.hasColumn(column)) {
            errors.add("The " + label + " column '" + column + "' does not exist in the input dataset.");
        }
        return errors;
    }
}
