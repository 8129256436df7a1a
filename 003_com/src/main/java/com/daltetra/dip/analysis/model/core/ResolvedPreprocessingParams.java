/*
 * Holds the resolved preprocessing settings of a task: per-feature settings, dimensionality
 * reduction and feature generation. For a given backend, it decides whether those settings are
 * compatible with Java, Python or SQL scoring. getJavaCompatibility and getPythonCompatibility run
 * the same global checks in the same order, then ask a per-feature helper for a reason string and
 * stop at the first one. getSQLCompatibility first requires Java compatibility, then applies
 * stricter per-feature rules. A static block registers a JSON adapter that picks the concrete
 * subclass from the keys present in the serialized object.
 */
package com.daltetra.dip.analysis.model.core;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask.BackendType;
import com.daltetra.dip.analysis.model.clustering.ResolvedClusteringPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedCausalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedClassicalPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedMultiTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedSingleTargetPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.prediction.ResolvedTimeseriesForecastingPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams.CategoryHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams.GeneratorBehavior;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams.NumericalHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams.TextHandlingMethod;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.VectorFeaturePreprocessingParams.VectorHandlingMethod;
import com.daltetra.dip.utils.JSON;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public abstract class ResolvedPreprocessingParams  {
    
    public boolean skipPreprocessing = false;
    /**
     * Keyed by feature name, which the compatibility messages quote, e.g. "Feature 'age' cannot be
     * preprocessed in Java (Image input)"; each value's class must match its type, since the
     * per-feature helpers cast on type.
     */
    public Map<String, FeaturePreprocessingParams> per_feature;
    
    /**
     * When enabled is true, every compatibility check below fails before any feature is examined.
     */
    public static class ReductionParams {
        public boolean enabled;
        public float kept_variance;
    }
    public ReductionParams reduce;
    
    /**
     * Starts as a default instance, so the generator checks can read pairwise_linear and
     * polynomial_combinations unless deserialization replaces it.
     */
    public FeatureGenerationParams feature_generation = new FeatureGenerationParams();

    /**
     * Each subclass supplies the feature roles that may be left out when scoring.
     */
    public abstract List<Role> skippableRolesForScoring();

    /**
     * Maps each feature to its optional connection, drops features with none and merges
     * duplicates; e.g. features using "a", "a" and none give {"a"}.
     */
    public Set<String> getUsedConnections() {
        return per_feature.values().stream().map(FeaturePreprocessingParams::getUsedConnection).flatMap(Optional::stream).collect(Collectors.toSet());        
    }

    /**
     * Same aggregation for LLM ids: one entry per distinct id, and features without one contribute
     * nothing.
     */
    public Set<String> getUsedLLMIds() {
        return per_feature.values().stream().map(FeaturePreprocessingParams::getUsedLLMId).flatMap(Optional::stream).collect(Collectors.toSet());        
    }

    /**
     * The loop does not stop at the first change, so every feature is offered the replacements,
     * and the result is true if at least one feature reported a change.
     */
    public boolean remapConnections(Map<String, String> replacements) {
        boolean remappedConnections = false;
        for (FeaturePreprocessingParams featurePreprocessingParams : this.per_feature.values()) {
            if (featurePreprocessingParams.replaceConnections(replacements)) {
                remappedConnections = true;
            }
        }
        return remappedConnections;
    }

    /**
     * Checks if these preprocessing params can be used to score with Java with the given model backend
     */
    public CompatibilityWithReason getJavaCompatibility(BackendType backendType) {
        // Checks run from global settings to per-feature ones and the first failure is returned,
        // so a model with both reduction and an image feature reports only "Dimensionality
        // reduction activated".
        if (backendType == BackendType.VERTICA || backendType == BackendType.KERAS) {
            return CompatibilityWithReason.nok("Model backend not supported: " + backendType);
        }
        // Any generator behavior other than DISABLED fails the check, whatever the features are.
        if (feature_generation.pairwise_linear.behavior != GeneratorBehavior.DISABLED
                || feature_generation.polynomial_combinations.behavior != GeneratorBehavior.DISABLED) {
            return CompatibilityWithReason.nok("Preprocessing has generated combination features");
        }
        if (reduce.enabled) {
            return CompatibilityWithReason.nok("Dimensionality reduction activated");
        }
        // Iteration follows the map's own order, so when several features fail, the one named is
        // the first the map yields.
        for (Entry<String, FeaturePreprocessingParams> p : per_feature.entrySet()) {
            String reason = getJavaIncompatibility(p.getValue(), backendType);
            if (reason != null) {
                return CompatibilityWithReason.nok("Feature '" + p.getKey() 
                        + "' cannot be preprocessed in Java (" + reason + ")");
            }
        }
        return CompatibilityWithReason.ok();
    }

    // Check if a feature can be processed is incompatible with Java in-memory or Spark
    protected String getJavaIncompatibility(FeaturePreprocessingParams p, BackendType backendType) {
        // Returns null when the feature is acceptable and a short reason otherwise;
        // getJavaCompatibility wraps that reason with the feature name.
        if (p.role != Role.INPUT) {
            // non-input features never block compatibility
            return null;
        }
        // Each branch casts to the subclass for its type, so an entry whose class does not match
        // its type throws ClassCastException here.
        switch (p.type) {
        case NUMERIC: {
            NumFeaturePreprocessingParams num = (NumFeaturePreprocessingParams) p;
            // Numeric inputs pass with any handling except these three.
            if (num.numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.CUSTOM)
                return "Custom handling of numeric input";
            else if (num.numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.PLUGIN) {
                return "Plugin handling of numeric input";
            }
            else if (num.numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.QUANTILE_BIN)
                return "Quantization of numeric input into bins";
            break;
        }
        case CATEGORY: {
            CatFeaturePreprocessingParams cat = (CatFeaturePreprocessingParams) p;
            if (cat.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.CUSTOM)
                return "Custom handling of categorical input";

            if (cat.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.PLUGIN)
                return "Plugin handling of categorical input";

            // Category handling is an allow-list: any enum value other than these five methods is
            // rejected.
            if (cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                    && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE
                    && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT
                    && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.ORDINAL
                    && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FREQUENCY) {
                return "Categorical handled other than dummify, flag presence, impact coding, ordinal, frequency";
            }
            break;
        }
        case VECTOR: {
            VectorFeaturePreprocessingParams vec = (VectorFeaturePreprocessingParams) p;
            // Only UNFOLD passes; every other vector handling is rejected.
            if (vec.vector_handling != VectorFeaturePreprocessingParams.VectorHandlingMethod.UNFOLD)
                return "Vector handling other than unfold";
            break;
        }
        // Image inputs are rejected on every backend.
        case IMAGE:
            return "Image input";
        case TEXT: { // backend-dependent
            TextFeaturePreprocessingParams text = (TextFeaturePreprocessingParams) p;
            // Text acceptance depends on the backend: PY_MEMORY rejects the four handlings below
            // and accepts the rest, Spark-based backends accept only TOKENIZE_HASHING, and any
            // other backend fails outright.
            if (backendType == BackendType.PY_MEMORY) {
                if (text.text_handling == TextFeaturePreprocessingParams.TextHandlingMethod.TOKENIZE_HASHING
                        || text.text_handling == TextFeaturePreprocessingParams.TextHandlingMethod.TOKENIZE_HASHING_SVD)
                    return "Text handling uses hashing on a Python model";
                else if (text.text_handling == TextFeaturePreprocessingParams.TextHandlingMethod.SENTENCE_EMBEDDING)
                    return "Text handling uses text embedding";
                else if (text.text_handling == TextFeaturePreprocessingParams.TextHandlingMethod.CUSTOM) {
                    return "Custom handling of text input";
                }
            } else if (backendType.isSparkBased()) {
                if (text.text_handling != TextFeaturePreprocessingParams.TextHandlingMethod.TOKENIZE_HASHING)
                    return "Text handling other than tokenize + hash on a MLlib model";
            } else {
                return "Backend is not supported: " + backendType;
            }
            break;
        }
        // Any other feature type is reported as unsupported.
        default:
            return "Unsupported feature type: " + p.type;
        }
        // Reached only by branches that broke out without a reason, meaning the feature is
        // compatible.
        return null;
    }

    /**
     * Same gating order as getJavaCompatibility, with messages naming Python; the first failing
     * check ends the evaluation.
     */
    public CompatibilityWithReason getPythonCompatibility(BackendType backendType) {
        if (backendType == BackendType.VERTICA || backendType == BackendType.KERAS) {
            return CompatibilityWithReason.nok("Model backend not supported: " + backendType);
        }
        if (feature_generation.pairwise_linear.behavior != GeneratorBehavior.DISABLED
                || feature_generation.polynomial_combinations.behavior != GeneratorBehavior.DISABLED) {
            return CompatibilityWithReason.nok("Preprocessing has generated combination features");
        }
        if (reduce.enabled) {
            return CompatibilityWithReason.nok("Dimensionality reduction activated");
        }
        for (Entry<String, FeaturePreprocessingParams> p : per_feature.entrySet()) {
            String reason = getPythonIncompatibility(p.getValue(), backendType);
            if (reason != null) {
                return CompatibilityWithReason.nok("Feature '" + p.getKey()
                        + "' cannot be preprocessed in Python (" + reason + ")");
            }
        }
        return CompatibilityWithReason.ok();
    }

    // Check if a feature can be processed is incompatible with Python in-memory or Spark
    protected String getPythonIncompatibility(FeaturePreprocessingParams p, BackendType backendType) {
        // Applies the same per-type rules and reason strings as getJavaIncompatibility, case by
        // case, so a given type, handling and backend gets the same verdict in both.
        if (p.role != Role.INPUT) {
            // non-input features never block compatibility
            return null;
        }
        switch (p.type) {
            case NUMERIC: {
                NumFeaturePreprocessingParams num = (NumFeaturePreprocessingParams) p;
                if (num.numerical_handling == NumericalHandlingMethod.CUSTOM)
                    return "Custom handling of numeric input";
                else if (num.numerical_handling == NumericalHandlingMethod.PLUGIN) {
                    return "Plugin handling of numeric input";
                }
                else if (num.numerical_handling == NumericalHandlingMethod.QUANTILE_BIN)
                    return "Quantization of numeric input into bins";
                break;
            }
            case CATEGORY: {
                CatFeaturePreprocessingParams cat = (CatFeaturePreprocessingParams) p;
                if (cat.category_handling == CategoryHandlingMethod.CUSTOM)
                    return "Custom handling of categorical input";

                if (cat.category_handling == CategoryHandlingMethod.PLUGIN)
                    return "Plugin handling of categorical input";

                if (cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.ORDINAL
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FREQUENCY) {
                    return "Categorical handled other than dummify, flag presence, impact coding, ordinal, frequency";
                }
                break;
            }
            case VECTOR: {
                VectorFeaturePreprocessingParams vec = (VectorFeaturePreprocessingParams) p;
                if (vec.vector_handling != VectorHandlingMethod.UNFOLD)
                    return "Vector handling other than unfold";
                break;
            }
            case IMAGE:
                return "Image input";
            case TEXT: { // backend-dependent
                TextFeaturePreprocessingParams text = (TextFeaturePreprocessingParams) p;
                if (backendType == BackendType.PY_MEMORY) {
                    if (text.text_handling == TextHandlingMethod.TOKENIZE_HASHING
                            || text.text_handling == TextHandlingMethod.TOKENIZE_HASHING_SVD)
                        return "Text handling uses hashing on a Python model";
                    else if (text.text_handling == TextHandlingMethod.SENTENCE_EMBEDDING)
                        return "Text handling uses text embedding";
                    else if (text.text_handling == TextHandlingMethod.CUSTOM)
                        return "Custom handling of text input";

                } else if (backendType.isSparkBased()) {
                    if (text.text_handling != TextHandlingMethod.TOKENIZE_HASHING)
                        return "Text handling other than tokenize + hash on a MLlib model";
                } else {
                    return "Backend is not supported: " + backendType;
                }
                break;
            }
            default:
                return "Unsupported feature type: " + p.type;
        }
        return null;
    }

    /**
     * A Java failure is rewrapped, e.g. "Dimensionality reduction activated" becomes "Not
     * compatible with optimized scoring: Dimensionality reduction activated"; features are checked
     * with the SQL rules only once Java passes.
     */
    public CompatibilityWithReason getSQLCompatibility(BackendType backendType) {
        CompatibilityWithReason javaCompat = getJavaCompatibility(backendType);
        if (!javaCompat.compatible) {
            return CompatibilityWithReason.nok("Not compatible with optimized scoring: " + javaCompat.reason);
        } else {
            for (Entry<String, FeaturePreprocessingParams> p : per_feature.entrySet()) {
                String reason = getSQLIncompatibility(p.getValue());
                if (reason != null) {
                    return CompatibilityWithReason.nok("Feature '" + p.getKey()
                            + "' cannot be preprocessed in SQL (" + reason + ")");
                }
            }

            return CompatibilityWithReason.ok();
        }
    }

    /**
     * Non-input features are skipped as in the Java and Python checks; among inputs, only numeric
     * and categorical ones can pass.
     */
    protected String getSQLIncompatibility(FeaturePreprocessingParams p) {
        if (p.role != Role.INPUT) {
            return null;
        }

        switch (p.type) {
            // Beyond the Java rules, numeric inputs also fail when derivatives are generated or
            // when missing values are kept as NaN instead of imputed.
            case NUMERIC: {
                NumFeaturePreprocessingParams num = (NumFeaturePreprocessingParams) p;
                if (num.numerical_handling == NumericalHandlingMethod.CUSTOM)
                    return "Custom handling of numeric input";
                else if (num.numerical_handling == NumericalHandlingMethod.PLUGIN) {
                    return "Plugin handling of numeric input";
                }
                else if (num.numerical_handling == NumericalHandlingMethod.QUANTILE_BIN)
                    return "Quantization of numeric input into bins";
                else if (num.generate_derivative)
                    return "Numeric derivatives";
                else if (num.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_DROP
                        || num.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_IMPUTE)
                    return "Numerical with non-imputed missing values";
                break;
            }
            case CATEGORY: {
                CatFeaturePreprocessingParams cat = (CatFeaturePreprocessingParams) p;
                if (cat.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.CUSTOM)
                    return "Custom handling of categorical input";

                if (cat.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.PLUGIN)
                    return "Plugin handling of categorical input";

                if (cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FLAG_PRESENCE
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.ORDINAL
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FREQUENCY) {
                    return "Categorical handled other than dummify, flag presence, impact coding, ordinal, frequency";
                }
                break;
            }
            // Vector, image and text inputs all land here and are rejected.
            default:
                return "Unsupported input type " + p.type;
        }
        return null;
    }

    // Serializer used to handle polymorphic serialization/deserialization of ResolvedPreprocessingParams
    static {
        // Registration happens once, when the class is initialized, so the adapter is in place
        // only after this class has been loaded.
        JSON.registerAdapter(ResolvedPreprocessingParams.class, new JSON.Adapter<ResolvedPreprocessingParams>() {
            @Override
            public ResolvedPreprocessingParams deserialize(JsonElement jsonElement, Type scriptType,
                    JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
                // Keys are tested in a fixed priority: an object holding both treatment_variable
                // and target_remapping becomes causal params, and one matching none of the keys
                // falls back to clustering.
                final JsonObject jsonObj = jsonElement.getAsJsonObject();
                // The concrete subclass is chosen from the properties present in the JSON object
                if (jsonObj.has("timeseriesSampling")) {
                    return jsonDeserializationContext.deserialize(jsonElement,
                            ResolvedTimeseriesForecastingPreprocessingParams.class);
                } else if (jsonObj.has("treatment_variable")) {
                    return jsonDeserializationContext.deserialize(jsonElement,
                            ResolvedCausalPredictionPreprocessingParams.class);
                } else if (jsonObj.has("target_remapping")) {
                    // Among objects with target_remapping, the presence of
                    // feature_selection_params selects classical over single-target params.
                    if (jsonObj.has("feature_selection_params")) {
                        return jsonDeserializationContext.deserialize(jsonElement,
                                ResolvedClassicalPredictionPreprocessingParams.class);
                    }
                    else {
                        return jsonDeserializationContext.deserialize(jsonElement,
                            ResolvedSingleTargetPredictionPreprocessingParams.class);
                    }
                } else if (jsonObj.has("is_multi_target")) {
                    return jsonDeserializationContext.deserialize(jsonElement,
                            ResolvedMultiTargetPredictionPreprocessingParams.class);
                }
                return jsonDeserializationContext.deserialize(jsonElement,
                        ResolvedClusteringPreprocessingParams.class);
            }

            @Override
            public JsonElement serialize(ResolvedPreprocessingParams params, Type type,
                    JsonSerializationContext ctx) {
                // ctx.serialize is the right method to call such that it dispatched to the correct object
                // we don't want recursion
                return ctx.serialize(params);
            }
        });
    }
}
