/*
 * Holds the preprocessing settings for one categorical feature: how categories are encoded, how
 * missing values are handled, and the tuning values for each encoding (dummy clipping and
 * dropping, hashing, impact coding, ordinal and frequency encoding). The constructor fixes the
 * feature type to CATEGORY, and buildStdInput fills in a default input configuration. check
 * enforces only the fields that the chosen methods depend on and throws on the first missing one.
 * usesCustomHandling reports whether custom code applies to this feature. Role, type, plugin ids
 * and custom code are inherited from the parent class.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.ErrorContext;

import org.apache.commons.lang.StringUtils;

public class CatFeaturePreprocessingParams extends FeaturePreprocessingParams {

    public CatFeaturePreprocessingParams() {
        // The type is set here so every instance, including those built by buildStdInput, reports
        // CATEGORY; FeatureGenerationParams needs both this type and this class to treat a
        // dummified categorical as windowable.
        this.type = FeatureType.CATEGORY;
    }

    public static CatFeaturePreprocessingParams buildStdInput() {
        CatFeaturePreprocessingParams ret = new CatFeaturePreprocessingParams();
        ret.role = Role.INPUT;
        ret.category_handling = CategoryHandlingMethod.DUMMIFY;
        ret.missing_handling = MissingHandlingMethod.NONE;
        // check reads this value only when missing_handling is IMPUTE, so while missing handling
        // is NONE it has no effect on validation.
        ret.missing_impute_with = CatImputationMethod.MODE;
        return ret;
    }

    public static enum CategoryHandlingMethod {
        FLAG_PRESENCE, IMPACT, DUMMIFY, HASHING, ORDINAL, FREQUENCY, CUSTOM, PLUGIN, NONE
    }

    public static enum DummyClippingMethod {
        MAX_NB_CATEGORIES, CUMULATIVE_PROPORTION, MIN_SAMPLES
    }
    
    public static enum DummyDroppingMethod {
        NONE, DROP, AUTO 

    }

    public static enum MissingHandlingMethod {
        NONE, IMPUTE, DROP_ROW
    }

    public static enum CatImputationMethod {
        MODE, CONSTANT
    };

    public String impute_constant_value;

    public CategoryHandlingMethod category_handling;
    public MissingHandlingMethod missing_handling;
    public CatImputationMethod missing_impute_with;

    public static enum OrdinalOrder {
        COUNT, LEXICOGRAPHIC
    }

    @Override
    public void check(String featureName, MLTask task) throws Exception {
        // Only input roles are validated, and any other role returns without checking anything.
        // The checks run in order and the first missing setting throws, so one call reports at
        // most one problem.
        if (!role.isInput()) return;
        if (missing_handling == null) {
            throw ErrorContext.iaef("Feature %s has no missing handling method", featureName);
        }
        if (missing_handling == MissingHandlingMethod.IMPUTE) {
            if (missing_impute_with == null) {
                throw ErrorContext.iaef("Feature %s has no missing_impute_with parameter", featureName);
            }
            if (missing_impute_with == CatImputationMethod.CONSTANT) {
                // isBlank treats null, empty and whitespace-only values as missing, so a constant
                // of "  " is rejected.
                if (StringUtils.isBlank(impute_constant_value)) {
                    throw ErrorContext.iaef("Feature %s has no value for missing imputation", featureName);
                }
            }
        }
        if (category_handling ==  CategoryHandlingMethod.DUMMIFY) {
            // dummy_clip and dummy_drop have non-null defaults, so these errors arise only when
            // one of them has been set to null.
            if (dummy_clip == null) {
                throw ErrorContext.iaef("Dummies for %s have no dummy clipping method.", featureName);
            }
            if (dummy_drop == null) {
                throw ErrorContext.iaef("Dummies for %s have no dropping method.", featureName);
            }
        }
        if (category_handling == CategoryHandlingMethod.PLUGIN) {
            // Both plugin identifiers must be non-blank, and the plugin id is checked first.
            if (StringUtils.isBlank(pluginId)) {
                throw ErrorContext.iaef("Feature %s has no plugin id.", featureName);
            }
            if (StringUtils.isBlank(pluginElementId)) {
                throw ErrorContext.iaef("Feature %s has no plugin component id.", featureName);
            }
        }
    }

    @Override
    public boolean usesCustomHandling() {
        // Both conditions are needed: custom code is ignored unless category_handling is CUSTOM,
        // and CUSTOM with blank code counts as no custom handling. Non-input roles never use it.
        if (!role.isInput()) return false;
        return !StringUtils.isBlank(customHandlingCode) && category_handling == CategoryHandlingMethod.CUSTOM;
    }

    // Dummy parameters
    public DummyClippingMethod dummy_clip = DummyClippingMethod.MAX_NB_CATEGORIES;
    public double cumulative_proportion = 0.95;
    public int min_samples = 10;
    public int max_nb_categories = 100;

    public int max_cat_safety = 200;

    /**
     * 2 to the power 20 gives 1,048,576 hashing bins, and the cast is exact because Math.pow
     * returns exactly that value as a double.
     */
    public int nb_bins_hashing = (int) Math.pow(2, 20);
    public boolean hash_whole_categories = true;

    public DummyDroppingMethod dummy_drop = DummyDroppingMethod.NONE;

    // Impact parameters
    public static enum ImpactMethod {
        M_ESTIMATOR, GLMM
    }

    public ImpactMethod impact_method = ImpactMethod.M_ESTIMATOR;
    public int impact_m = 10;

    /**
     * K-fold impact coding is on by default with 5 folds and a constant seed of 1337 rather than a
     * random one.
     */
    public boolean impact_kfold = true;
    public int impact_kfold_k = 5;
    public int impact_kfold_seed = 1337;

    // Ordinal parameters
    public static enum OrdinalDefault {
		HIGHEST, MEDIAN, EXPLICIT
	}
    public OrdinalOrder ordinal_order = OrdinalOrder.COUNT;
        public boolean ordinal_ascending = false;
        public OrdinalDefault ordinal_default_mode = OrdinalDefault.HIGHEST;
        public Integer ordinal_default_value = 0;

    // Frequency parameters
    public static enum FrequencyDefault {
        MIN, MEDIAN, MAX, EXPLICIT;
    }

    public NumFeaturePreprocessingParams.RescalingMethod categorical_rescaling;

        public FrequencyDefault frequency_default_mode = FrequencyDefault.EXPLICIT;
        public double frequency_default_value = 0;
        public boolean frequency_normalized = true;
}
