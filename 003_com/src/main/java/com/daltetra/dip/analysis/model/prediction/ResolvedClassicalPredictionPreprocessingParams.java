/*
 * Preprocessing settings for classical prediction, plus checks of whether a model built with them
 * can be scored in SQL, exported as PMML, or scored by Python on API nodes. The SQL and PMML
 * checks first ask getJavaCompatibility about the backend, then test model-wide options one at a
 * time, then walk each feature's settings. The first rule that fails wins, and its reason is
 * returned in a CompatibilityWithReason. The Python API node check only walks the features.
 */
package com.daltetra.dip.analysis.model.prediction;

import com.daltetra.dip.analysis.model.CompatibilityWithReason;
import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.analysis.model.preprocessing.CatFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.FeatureGenerationParams;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.NumFeaturePreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TabularPredictionPreprocessingParams;
import com.daltetra.dip.analysis.model.preprocessing.TextFeaturePreprocessingParams;

import java.util.Map;

public class ResolvedClassicalPredictionPreprocessingParams extends ResolvedSingleTargetPredictionPreprocessingParams {
    public TabularPredictionPreprocessingParams.FeatureSelectionParams feature_selection_params = new TabularPredictionPreprocessingParams.FeatureSelectionParams();
    
    public double preprocessingFitSampleRatio = 1.0;
    public long preprocessingFitSampleSeed = 1337;
    
    /**
     * Checks run in a fixed order and the first failure returns, so settings with both
     * dimensionality reduction and calibration report only dimensionality reduction. The
     * calibration argument must not be null.
     */
    public CompatibilityWithReason getSQLCompatibility(MLTask.BackendType backendType, CalibrationParams calibration) {
        CompatibilityWithReason javaCompat = getJavaCompatibility(backendType);
        if (!javaCompat.compatible) {
            // The Java reason is kept with a prefix here, while the PMML check returns it
            // unchanged.
            return CompatibilityWithReason.nok("Not compatible with optimized scoring: " + javaCompat.reason);
        } else if (this.useRawCategoricalData) {
            return CompatibilityWithReason.nok("Unprocessed categorical data activated");
        } else if (this.feature_generation.pairwise_linear.behavior != FeatureGenerationParams.GeneratorBehavior.DISABLED
                || this.feature_generation.polynomial_combinations.behavior != FeatureGenerationParams.GeneratorBehavior.DISABLED) {
            return CompatibilityWithReason.nok("Preprocessing has generated combination features");
        } else if (this.reduce.enabled) {
            return CompatibilityWithReason.nok("Dimensionality reduction activated");
        } else if (calibration.isEnabled()) {
            return CompatibilityWithReason.nok("Calibration is activated");
        } else if (feature_selection_params.method == TabularPredictionPreprocessingParams.FeatureSelectionMethod.PCA) {
            return CompatibilityWithReason.nok("PCA feature reduction activated");
        } else if (feature_selection_params.method == TabularPredictionPreprocessingParams.FeatureSelectionMethod.ICA) {
            return CompatibilityWithReason.nok("ICA feature reduction activated");
        } else {
            // Reached only when all model-wide checks pass; the loop stops at the first feature
            // with a reason, so the feature reported depends on per_feature's iteration order.
            for (Map.Entry<String, FeaturePreprocessingParams> p : this.per_feature.entrySet()) {
                String reason = getSQLIncompatibility(p.getValue());
                if (reason != null) {
                    return CompatibilityWithReason.nok("Feature '" + p.getKey() + "' cannot be preprocessed in SQL (" + reason + ")");
                }
            }
            return CompatibilityWithReason.ok();
        }
    }

    /**
     * Returns null when the feature can be exported to PMML and a short reason otherwise. Features
     * whose role is not INPUT never block export.
     */
    private String getPMMLIncompatibility(FeaturePreprocessingParams p) {
        if (p.role != FeaturePreprocessingParams.Role.INPUT) return null;

        // The casts assume that a NUMERIC feature is a NumFeaturePreprocessingParams and a
        // CATEGORY feature a CatFeaturePreprocessingParams; any other class throws
        // ClassCastException.
        switch (p.type) {
        case NUMERIC:
            NumFeaturePreprocessingParams num = (NumFeaturePreprocessingParams) p;
            // A numeric input passes only with regular handling, no derivative features, and a
            // missing-value method other than DROP_ROW and the two KEEP_NAN options.
            if (num.numerical_handling != NumFeaturePreprocessingParams.NumericalHandlingMethod.REGULAR) {
                return "Numerical handling other than regular";
            } else if (num.generate_derivative) {
                return "Numerical derived features";
            } else if (num.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW) {
                return "Numerical with missing handling drop rows";
            } else if (num.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_DROP
                    || num.missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_IMPUTE) {
                return "Numerical with non-imputed missing values";
            }
            return null;
        case CATEGORY:
            CatFeaturePreprocessingParams cat = (CatFeaturePreprocessingParams) p;
            // Only the four listed category handlings pass, and even then dropping rows on missing
            // values fails.
            if (cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.IMPACT
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.ORDINAL
                        && cat.category_handling != CatFeaturePreprocessingParams.CategoryHandlingMethod.FREQUENCY) {
                    return "Categorical handling other than dummify, impact coding, ordinal or frequency";
                } else if (cat.missing_handling == CatFeaturePreprocessingParams.MissingHandlingMethod.DROP_ROW) {
                    return "Categorical with missing handling drop rows";
                }
                return null;
        default:
            // Every type other than numeric and categorical, text included, blocks PMML export.
            return "Unsupported input type " + p.type;
        }
    }

    /**
     * Runs the same model-wide checks as getSQLCompatibility except PCA and ICA, then applies the
     * per-feature PMML rules.
     */
    public CompatibilityWithReason getPMMLCompatibility(MLTask.BackendType backendType, CalibrationParams calibration) {
        CompatibilityWithReason javaCompat = getJavaCompatibility(backendType);
        if (!javaCompat.compatible) {
            return CompatibilityWithReason.nok(javaCompat.reason);
        } else if (this.useRawCategoricalData) {
            return CompatibilityWithReason.nok("Unprocessed categorical data activated");
        } else if (this.feature_generation.pairwise_linear.behavior != FeatureGenerationParams.GeneratorBehavior.DISABLED
                || this.feature_generation.polynomial_combinations.behavior != FeatureGenerationParams.GeneratorBehavior.DISABLED) {
            return CompatibilityWithReason.nok("Preprocessing has generated combination features");
        } else if (this.reduce.enabled) {
            return CompatibilityWithReason.nok("Dimensionality reduction activated");
        } else if (calibration.isEnabled()) {
            return CompatibilityWithReason.nok("Calibration is activated");
        } else {
            for (Map.Entry<String, FeaturePreprocessingParams> p : this.per_feature.entrySet()) {
                String reason = getPMMLIncompatibility(p.getValue());
                if (reason != null) {
                    return CompatibilityWithReason.nok("Feature '" + p.getKey() + "' cannot be preprocessed in PMML (" + reason + ")");
                }
            }
            return CompatibilityWithReason.ok();
        }
    }
    
    /**
     * Non-input features always pass, and so do CATEGORY, NUMERIC, VECTOR and IMAGE inputs. Text
     * fails only for sentence embedding with isStructuredRef set, and any other type fails.
     */
    private static String getPythonApiNodeScoreIncompatibility(FeaturePreprocessingParams p) {
        if (p.role != FeaturePreprocessingParams.Role.INPUT) {
            return null;
        }
        switch (p.type) {
        case TEXT:
            TextFeaturePreprocessingParams textPreprocessing = (TextFeaturePreprocessingParams) p;
            // Calling equals on the constant means a null text_handling simply does not match
            // instead of throwing.
            if (TextFeaturePreprocessingParams.TextHandlingMethod.SENTENCE_EMBEDDING.equals(textPreprocessing.text_handling) && textPreprocessing.isStructuredRef) {
                return "Text embedding preprocessing using connections cannot be used on the API nodes";
            }
            break;
        case CATEGORY:
        case NUMERIC:
        case VECTOR:
        case IMAGE:
            break;
        default:
            return "Unsupported feature type: " + p.type;
        }
        return null;
    }
    
    /**
     * Ignores the backend and every model-wide option; an empty per_feature map yields ok.
     */
    public CompatibilityWithReason getPythonApiNodeScoreCompatibility() {
        for (Map.Entry<String, FeaturePreprocessingParams> p : this.per_feature.entrySet()) {
            String reason = getPythonApiNodeScoreIncompatibility(p.getValue());
            if (reason != null) {
                return CompatibilityWithReason.nok("Feature '" + p.getKey() + "' is not compatible with Python scoring on API nodes (" + reason + ")");
            }
        }
        return CompatibilityWithReason.ok();
    }
}
