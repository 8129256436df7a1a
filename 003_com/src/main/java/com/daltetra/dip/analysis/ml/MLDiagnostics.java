/*
 * Catalogues the model diagnostic categories and reads, counts and forwards diagnostic records.
 * Each category pairs a WarningType with a DiagnosticDefinition (shown name, translation key,
 * fallback description, documentation anchor) and lists the task configurations it applies to.
 * getMLTaskDiagnosticsTypes builds an MLTaskConfig key from the caller's task, backend and
 * prediction type, then keeps every enum constant whose list contains that key, in enum order.
 * Instances hold records parsed from JSON by a custom deserializer, which fills each record's
 * shown name from the enum. The static helpers count these records, group them, or push them into
 * a WarningsContext.
 */
package com.daltetra.dip.analysis.ml;

import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.MLTask.MLTaskType;
import com.daltetra.dip.analysis.model.prediction.PredictionMLTask.PredictionType;
import com.daltetra.dip.i18n.TranslationService;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dip.warnings.WarningsContext.WarningType;
import com.daltetra.dss.shadelib.com.google.common.collect.ImmutableMap;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MLDiagnostics {
    public static final String ML_DIAGNOSTICS_FILENAME = "ml_diagnostics.json";

    /**
     * Each definition is a shared static object with public, mutable fields, referenced both by
     * DIAGNOSTICS_TYPES and by the DiagnosticsTypes enum. Code that needs to alter one, such as
     * translateDiagnosticTypes, must work on a copy.
     */
    private static final DiagnosticDefinition DATASET_SANITY_CHECKS =
            new DiagnosticDefinition("Dataset sanity checks",
                    "ANALYSIS.ML.MLDiagnostics.DATASET_SANITY_CHECKS.DESCRIPTION",
                    "Checks on train and test datasets to ensure reliable performance estimation",
                    "dataset-sanity-checks");

    private static final DiagnosticDefinition MODELING_PARAMETERS =
            new DiagnosticDefinition("Modeling parameters",
                    "ANALYSIS.ML.MLDiagnostics.MODELING_PARAMETERS.DESCRIPTION",
                    "Checks on modeling parameters with respect to the characteristics of the data",
                    "modeling-parameters");

    /**
     * Paired with WarningType.ML_DIAGNOSTICS_RUNTIME and a RUNTIME translation key, although its
     * shown name is "Training speed".
     */
    private static final DiagnosticDefinition TRAINING_SPEED =
            new DiagnosticDefinition("Training speed",
                    "ANALYSIS.ML.MLDiagnostics.RUNTIME.DESCRIPTION",
                    "Check to ensure the model training speed is optimal",
                    "training-speed");

    private static final DiagnosticDefinition OVERFIT_DETECTION =
            new DiagnosticDefinition("Overfit detection",
                    "ANALYSIS.ML.MLDiagnostics.TRAINING_OVERFIT.DESCRIPTION",
                    "Checks on trained model attributes to identify potential overfitting",
                    "overfitting-detection");

    private static final DiagnosticDefinition LEAKAGE_DETECTION =
            new DiagnosticDefinition("Leakage detection",
                    "ANALYSIS.ML.MLDiagnostics.LEAKAGE_DETECTION.DESCRIPTION",
                    "Checks on performance metrics and feature importances to detect possible data leakage",
                    "leakage-detection");

    private static final DiagnosticDefinition MODEL_CHECK =
            new DiagnosticDefinition("Model check",
                    "ANALYSIS.ML.MLDiagnostics.MODEL_CHECK.DESCRIPTION",
                    "Check to ensure the model outperforms a baseline dummy classifier model",
                    "model-checks");

    private static final DiagnosticDefinition ML_ASSERTIONS =
            new DiagnosticDefinition("ML assertions",
                    "ANALYSIS.ML.MLDiagnostics.ML_ASSERTIONS.DESCRIPTION",
                    "Check to ensure the model satisfies the ml assertions",
                    "ml-assertions");

    private static final DiagnosticDefinition ABNORMAL_PREDICTIONS_DETECTION =
            new DiagnosticDefinition("Abnormal predictions detection",
                    "ANALYSIS.ML.MLDiagnostics.ABNORMAL_PREDICTIONS_DETECTION.DESCRIPTION",
                    "Check to ensure that the model doesn't always predict the same class",
                    "abnormal-predictions-detection");

    private static final DiagnosticDefinition TRAINING_REPRODUCIBILITY =
            new DiagnosticDefinition("Training reproducibility",
                    "ANALYSIS.ML.MLDiagnostics.TRAINING_REPRODUCIBILITY.DESCRIPTION",
                    "Check to ensure the model training is reproducible",
                    "training-reproducibility");

    private static final DiagnosticDefinition SCORING_DATASET_SANITY_CHECKS =
            new DiagnosticDefinition("Scoring dataset sanity checks",
                    "ANALYSIS.ML.MLDiagnostics.SCORING_DATASET_SANITY_CHECKS.DESCRIPTION",
                    "Checks on the scoring dataset to ensure reliable scoring",
                    "scoring-dataset-sanity-checks");

    private static final DiagnosticDefinition EVALUATION_DATASET_SANITY_CHECKS =
            new DiagnosticDefinition("Evaluation dataset sanity checks",
                    "ANALYSIS.ML.MLDiagnostics.EVALUATION_DATASET_SANITY_CHECKS.DESCRIPTION",
                    "Checks on the evaluation dataset to ensure reliable evaluation",
                    "evaluation-dataset-sanity-checks");

    private static final DiagnosticDefinition TIME_SERIES_RESAMPLING_CHECKS =
            new DiagnosticDefinition("Time series resampling checks",
                    "ANALYSIS.ML.MLDiagnostics.TIME_SERIES_RESAMPLING_CHECKS.DESCRIPTION",
                    "Checks on the time series to ensure they can be resampled",
                    "time-series-resampling-checks");

    /**
     * This key and the two that follow have no DESCRIPTION suffix, so translation looks them up
     * exactly as written.
     */
    private static final DiagnosticDefinition CAUSAL_TREATMENT_CHECKS =
            new DiagnosticDefinition("Treatment checks",
                    "ANALYSIS.ML.MLDiagnostics.CAUSAL_TREATMENT_CHECKS",
                    "Checks the distribution of the treatment (randomness, positivity) by analysing a propensity model",
                    "causal-prediction-treatment-checks");

    private static final DiagnosticDefinition CAUSAL_PROPENSITY_CHECKS =
            new DiagnosticDefinition("Propensity checks",
                    "ANALYSIS.ML.MLDiagnostics.CAUSAL_PROPENSITY_CHECKS",
                    "Checks the calibration of the propensity model",
                    "causal-prediction-propensity-model-checks");

    private static final DiagnosticDefinition LLM_EVALUATION_COMPUTATION_CHECKS =
            new DiagnosticDefinition("Evaluation error",
                    "ANALYSIS.ML.MLDiagnostics.LLM_EVALUATION_COMPUTATION_ERROR",
                    "Checks the full execution of the LLM Evaluation recipe",
                    "llm-evaluation-computation-checks");


    /**
     * Records read for one model. mergeIntoWarnings(WarningsContext) and groupByType iterate this
     * field directly, so it must be non-null before either is called.
     */
    public List<DoctorDiagnostic> diagnostics;

    /**
     * Fixed mapping of eight warning types to their definitions, with no task filtering, unlike
     * getMLTaskDiagnosticsTypes. The map is immutable, and its iteration order follows the order
     * of the arguments.
     */
    public static final Map<WarningType, DiagnosticDefinition> DIAGNOSTICS_TYPES = ImmutableMap.of(
            WarningType.ML_DIAGNOSTICS_DATASET_SANITY_CHECKS, DATASET_SANITY_CHECKS,
            WarningType.ML_DIAGNOSTICS_MODELING_PARAMETERS, MODELING_PARAMETERS,
            WarningType.ML_DIAGNOSTICS_RUNTIME, TRAINING_SPEED,
            WarningType.ML_DIAGNOSTICS_TRAINING_OVERFIT, OVERFIT_DETECTION,
            WarningType.ML_DIAGNOSTICS_LEAKAGE_DETECTION, LEAKAGE_DETECTION,
            WarningType.ML_DIAGNOSTICS_MODEL_CHECK, MODEL_CHECK,
            WarningType.ML_DIAGNOSTICS_ML_ASSERTIONS, ML_ASSERTIONS,
            WarningType.ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION, ABNORMAL_PREDICTIONS_DETECTION);

    /**
     * Returns the given map itself when lang is null. Otherwise it builds a new map in the same
     * key order, holding translated copies, and leaves the input map untouched.
     */
    public static Map<WarningType, DiagnosticDefinition> translateDiagnosticTypes(Map<WarningType, DiagnosticDefinition> diag,
                                                                                  String lang) {
        if (lang == null) {
            return diag;
        }
        Map<WarningType, DiagnosticDefinition> ret = new LinkedHashMap<>();
        // The translation service is fetched from the Spring context on each call, and only when a
        // language is requested.
        TranslationService sts = SpringUtils.getBean(TranslationService.class);
        for (Map.Entry<WarningType, DiagnosticDefinition> e : diag.entrySet()) {
            // A deep copy is needed because the definitions are shared static constants. Writing
            // the translated text straight into them would change the description every later
            // caller sees, including callers that pass no language.
            DiagnosticDefinition def = (DiagnosticDefinition) JSON.deepCopy(e.getValue());
            // Only description is replaced. It is looked up by translationId, with the current
            // English text passed along as the third argument. displayableType and
            // documentationAnchor keep their original values.
            def.description = sts.translateNoContext(lang, def.translationId, def.description);
            ret.put(e.getKey(), def);
        }
        return ret;
    }

    /**
     * Plain data holder with public fields, so it can be serialized and deep-copied through JSON.
     * displayableType is the shown category name, translationId is the key for localizing the
     * description, and documentationAnchor names the documentation section.
     */
    public static class DiagnosticDefinition {
        public String displayableType;
        public String translationId;
        public String description;
        public String documentationAnchor;
        public DiagnosticDefinition(String displayableType, String translationId, String description, String documentationAnchor) {
            super();
            this.displayableType = displayableType;
            this.translationId = translationId;
            this.description = description;
            this.documentationAnchor = documentationAnchor;
        }
    }

    /**
     * Value key used to test whether a category applies to a task. Matching relies on
     * List.contains, and therefore on equals below, which compares all three fields.
     */
    private static class MLTaskConfig {
        private final MLTaskType mlTaskType;
        private final BackendType backendType;
        private final PredictionType predictionType;

        /**
         * Used for prediction tasks, where the prediction type narrows the match. A null backend
         * here is an ordinary value that matches only a query with a null backend.
         */
        public MLTaskConfig(MLTaskType mlTaskType, BackendType backendType, PredictionType predictionType) {
            this.mlTaskType = mlTaskType;
            this.backendType = backendType;
            this.predictionType = predictionType;
        }

        /**
         * Two-argument form, used for clustering entries. predictionType is left null, so it
         * matches only queries that also carry no prediction type.
         */
        public MLTaskConfig(MLTaskType mlTaskType, BackendType backendType) {
            this.mlTaskType = mlTaskType;
            this.backendType = backendType;
            this.predictionType = null;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // Comparing getClass rather than using instanceof keeps equality symmetric and limits
            // it to exact MLTaskConfig instances.
            if (o == null || getClass() != o.getClass()) return false;
            MLTaskConfig other = (MLTaskConfig) o;
            // Objects.equals treats null as a value. For example, (PREDICTION, null, REGRESSION)
            // equals another (PREDICTION, null, REGRESSION) but not (PREDICTION, PY_MEMORY,
            // REGRESSION).
            return Objects.equals(mlTaskType, other.mlTaskType)
                    && Objects.equals(backendType, other.backendType)
                    && Objects.equals(predictionType, other.predictionType);
        }

        @Override
        public int hashCode() {
            // Built from the same three fields as equals, so equal keys also hash equally if the
            // class is ever used in hash-based collections.
            return Objects.hash(mlTaskType, backendType, predictionType);
        }
    }

    /*
     * Enumeration of all the supported diagnostics types.
     */
    public enum DiagnosticsTypes {

        /**
         * Each constant takes a warning type, its definition, and any number of supported
         * configurations; the order of that list does not affect matching. Entries with a null
         * backend serve queries made without a backend, which are listed separately from the
         * PY_MEMORY and KERAS entries.
         */
        ML_DIAGNOSTICS_DATASET_SANITY_CHECKS(WarningType.ML_DIAGNOSTICS_DATASET_SANITY_CHECKS, DATASET_SANITY_CHECKS,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTI_TARGET_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.CLUSTERING, BackendType.PY_MEMORY),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.TIMESERIES_FORECAST),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_BINARY_CLASSIFICATION)),

        ML_DIAGNOSTICS_MODELING_PARAMETERS(WarningType.ML_DIAGNOSTICS_MODELING_PARAMETERS, MODELING_PARAMETERS,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTI_TARGET_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.CLUSTERING, BackendType.PY_MEMORY),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.TIMESERIES_FORECAST)),

        ML_DIAGNOSTICS_RUNTIME(WarningType.ML_DIAGNOSTICS_RUNTIME, TRAINING_SPEED,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTI_TARGET_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.TIMESERIES_FORECAST),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.CLUSTERING, BackendType.PY_MEMORY)),

        /**
         * Applies to a single configuration, time series forecasting on PY_MEMORY. This constant
         * is absent from DIAGNOSTICS_TYPES.
         */
        ML_DIAGNOSTICS_REPRODUCIBILITY(WarningType.ML_DIAGNOSTICS_REPRODUCIBILITY, TRAINING_REPRODUCIBILITY,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.TIMESERIES_FORECAST)),

        ML_DIAGNOSTICS_TRAINING_OVERFIT(WarningType.ML_DIAGNOSTICS_TRAINING_OVERFIT, OVERFIT_DETECTION,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION)),

        ML_DIAGNOSTICS_LEAKAGE_DETECTION(WarningType.ML_DIAGNOSTICS_LEAKAGE_DETECTION, LEAKAGE_DETECTION,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTI_TARGET_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_OBJECT_DETECTION)),

        ML_DIAGNOSTICS_MODEL_CHECK(WarningType.ML_DIAGNOSTICS_MODEL_CHECK, MODEL_CHECK,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTI_TARGET_REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION)),

        ML_DIAGNOSTICS_ML_ASSERTIONS(WarningType.ML_DIAGNOSTICS_ML_ASSERTIONS, ML_ASSERTIONS,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION)),

        ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION(WarningType.ML_DIAGNOSTICS_ABNORMAL_PREDICTIONS_DETECTION, ABNORMAL_PREDICTIONS_DETECTION,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.KERAS, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.MULTICLASS),
                new MLTaskConfig(MLTaskType.PREDICTION, null, PredictionType.REGRESSION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.DEEP_HUB, PredictionType.DEEP_HUB_IMAGE_CLASSIFICATION)),

        /**
         * No configurations are passed, so the list is empty and getMLTaskDiagnosticsTypes never
         * returns this category. getByWarningType can still resolve it, so records of this type
         * can be deserialized. The same holds for the next two constants.
         */
        ML_DIAGNOSTICS_SCORING_DATASET_SANITY_CHECKS(WarningType.ML_DIAGNOSTICS_SCORING_DATASET_SANITY_CHECKS, SCORING_DATASET_SANITY_CHECKS),

        ML_DIAGNOSTICS_EVALUATION_DATASET_SANITY_CHECKS(WarningType.ML_DIAGNOSTICS_EVALUATION_DATASET_SANITY_CHECKS, EVALUATION_DATASET_SANITY_CHECKS),

        ML_DIAGNOSTICS_TIMESERIES_RESAMPLING_CHECKS(WarningType.ML_DIAGNOSTICS_TIMESERIES_RESAMPLING_CHECKS, TIME_SERIES_RESAMPLING_CHECKS),

        ML_DIAGNOSTICS_CAUSAL_TREATMENT_CHECKS(WarningType.ML_DIAGNOSTICS_CAUSAL_TREATMENT_CHECKS, CAUSAL_TREATMENT_CHECKS,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_REGRESSION)),

        ML_DIAGNOSTICS_CAUSAL_PROPENSITY_CHECKS(WarningType.ML_DIAGNOSTICS_CAUSAL_PROPENSITY_CHECKS, CAUSAL_PROPENSITY_CHECKS,
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_BINARY_CLASSIFICATION),
                new MLTaskConfig(MLTaskType.PREDICTION, BackendType.PY_MEMORY, PredictionType.CAUSAL_REGRESSION)),

        /**
         * Both configurations have every field null, so this category matches only a query where
         * task, backend and prediction type are all null. For example,
         * getMLTaskDiagnosticsTypes(null, null) builds exactly that key.
         */
        LLM_EVALUATION_COMPUTATION_ERROR(WarningType.LLM_EVALUATION_COMPUTATION_ERROR, LLM_EVALUATION_COMPUTATION_CHECKS,
                new MLTaskConfig(null, null, null),
                new MLTaskConfig(null, null, null));

        public final DiagnosticDefinition diagnosticDefinition;
        public final WarningType warningType;
        /**
         * Kept private, so the only external way to test support is getMLTaskDiagnosticsTypes.
         */
        private final List<MLTaskConfig> supportedMLTaskConfigs;

        DiagnosticsTypes(WarningType warningType, DiagnosticDefinition diagnosticDefinition, MLTaskConfig... supportedMLTaskConfigs) {
            this.warningType = warningType;
            this.diagnosticDefinition = diagnosticDefinition;
            // Arrays.asList wraps the varargs array in a fixed-size list, which is empty when no
            // configurations are given.
            this.supportedMLTaskConfigs = Arrays.asList(supportedMLTaskConfigs);
        }

        /**
         * Linear scan in declaration order that returns the first constant with an equal warning
         * type. When nothing matches, including when warningType is null, it throws
         * IllegalArgumentException. The record deserializer relies on this lookup.
         */
        public static DiagnosticsTypes getByWarningType(WarningType warningType) {
            for (DiagnosticsTypes x: DiagnosticsTypes.values()) {
                if (x.warningType.equals(warningType)) return x;
            }
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a key with a null prediction type, so it matches the clustering entries and the
     * all-null LLM entries. It does not match any prediction entry that carries a prediction type.
     */
    public static Map<WarningType, DiagnosticDefinition> getMLTaskDiagnosticsTypes(MLTaskType mlTaskType, BackendType backendType) {
        return getMLTaskDiagnosticsTypes(new MLTaskConfig(mlTaskType, backendType));
    }

    public static Map<WarningType, DiagnosticDefinition> getMLTaskDiagnosticsTypes(MLTaskType mlTaskType, BackendType backendType, PredictionType predictionType) {
        return getMLTaskDiagnosticsTypes(new MLTaskConfig(mlTaskType, backendType, predictionType));
    }

    /**
     * Walks every enum constant in declaration order and collects matches into a LinkedHashMap, so
     * results follow enum order and contain no duplicates. No match gives an empty map. For
     * example, (PREDICTION, KERAS, MULTICLASS) yields dataset sanity checks, runtime, leakage
     * detection and abnormal predictions detection; (CLUSTERING, PY_MEMORY) yields dataset sanity
     * checks, modeling parameters and runtime.
     */
    private static Map<WarningType, DiagnosticDefinition> getMLTaskDiagnosticsTypes(MLTaskConfig mlTaskConfig) {
        Map<WarningType, DiagnosticDefinition> diagnosticsTypes = new LinkedHashMap<>();
        for (DiagnosticsTypes diagnosticsType: DiagnosticsTypes.values()) {
            if (diagnosticsType.supportedMLTaskConfigs.contains(mlTaskConfig)) {
                diagnosticsTypes.put(diagnosticsType.warningType, diagnosticsType.diagnosticDefinition);
            }
        }
        return diagnosticsTypes;
    }

    /**
     * One diagnostic record with its warning type, message, optional details and step.
     * displayableType is derived from the type, not read from the record's JSON.
     */
    public static class DoctorDiagnostic {
        public WarningType type;
        public String message;
        public String details;
        public String step;

        // set after deserializing
        @JSON.FileTransient
        public String displayableType;

        static {
            // The adapter is registered in a static initializer, so it takes effect only after
            // this class has been initialized. It fills each field by hand instead of relying on
            // reflection.
            JSON.registerAdapter(DoctorDiagnostic.class, new JsonDeserializer<DoctorDiagnostic>() {
                @Override
                public DoctorDiagnostic deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext ctx) throws JsonParseException {
                    JsonObject obj = jsonElement.getAsJsonObject();
                    DoctorDiagnostic diagnostic = new DoctorDiagnostic();
                    // The type goes through the Gson context, so WarningType is decoded by
                    // whatever enum mapping that context applies. A missing "type" key yields null
                    // here.
                    diagnostic.type = ctx.deserialize(obj.get("type"), WarningType.class);
                    // message and step are required. A missing key gives null from obj.get and
                    // then fails on getAsString, and a JSON null also fails to convert.
                    diagnostic.message = obj.get("message").getAsString();
                    // details is optional: an absent key or a JSON null both leave the field null
                    // instead of failing.
                    diagnostic.details = (!obj.has("details") || obj.get("details").isJsonNull()) ? null : obj.get("details").getAsString();
                    diagnostic.step = obj.get("step").getAsString();
                    // Resolving the shown name through getByWarningType means a null or
                    // unrecognized type throws IllegalArgumentException, which aborts parsing of
                    // the record.
                    diagnostic.displayableType = DiagnosticsTypes.getByWarningType(diagnostic.type).diagnosticDefinition.displayableType;
                    return diagnostic;
                }
            });
        }
    }

    /**
     * Null-tolerant accessor for callers holding a possibly absent container. It returns the
     * stored list itself, not a copy, and an immutable empty list when the container is null.
     */
    public static List<MLDiagnostics.DoctorDiagnostic> getDiagnosticsSafe(MLDiagnostics mlDiagnostics) {
        if (mlDiagnostics != null) {
            return mlDiagnostics.diagnostics;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Tallies records per warning type. Types with no records are absent from the result rather
     * than mapped to 0, and the HashMap gives no defined key order. For example, types [A, B, A]
     * give {A=2, B=1}.
     */
    public static Map<WarningType, Integer> countDiagnostics(FullModelId fmi) throws IOException {
        Map<WarningType, Integer> counts = new HashMap<>();
        // Loading the diagnostics may throw IOException, which propagates to the caller. A null
        // result counts as zero records.
        MLDiagnostics mlDiagnostics = fmi.getMLDiagnostics();
        for (MLDiagnostics.DoctorDiagnostic diag : getDiagnosticsSafe(mlDiagnostics)) {
            if (!counts.containsKey(diag.type)) {
                counts.put(diag.type, 1);
            } else {
                counts.put(diag.type, counts.get(diag.type) + 1);
            }
        }
        return counts;
    }

    /**
     * Static entry point that loads the diagnostics for a model-like id and does nothing when
     * there are none. Loading failures surface as IOException.
     */
    public static void mergeIntoWarnings(ModelLikeId mlid, WarningsContext into) throws IOException {
        MLDiagnostics diagnostics = mlid.getMLDiagnostics();
        if (diagnostics != null) {
            diagnostics.mergeIntoWarnings(into);
        }
    }

    /**
     * Adds one warning per record, in list order, passing the message and null as the third
     * argument. details and step are not forwarded, and repeated records lead to repeated
     * addWarning calls.
     */
    public void mergeIntoWarnings(WarningsContext into) {
        for (DoctorDiagnostic diag : diagnostics) {
            into.addWarning(diag.type, diag.message, null);
        }
    }

    /**
     * Collects the messages of each warning type into lists that keep record order within the
     * type. The outer HashMap has no defined type order. For example, records (A,"x"), (B,"y"),
     * (A,"z") give {A=["x","z"], B=["y"]}.
     */
    public Map<WarningType, List<String>> groupByType() {
        Map<WarningType, List<String>> groupedDiags = new HashMap<>();
        for (DoctorDiagnostic diag : diagnostics) {
            // A list is created the first time a type is seen, so every key maps to at least one
            // message.
            if (!groupedDiags.containsKey(diag.type)) {
                groupedDiags.put(diag.type, new ArrayList<>());
            }
            List<String> messages = groupedDiags.get(diag.type);
            messages.add(diag.message);
        }
        return groupedDiags;
    }
}
