/*
 * Numeric-feature preprocessing settings. The base adapter selects this class for any JSON type it
 * does not route elsewhere, after making sure impute_constant_value parses as a double. Static
 * factories build four presets: standard, date, boolean and reject. check validates input and
 * weight roles. It requires a missing-handling method, an imputation method when imputing, a
 * numerical-handling method, a rescaling method and, for plugin handling, the plugin ids.
 * usesCustomHandling reports custom code only for input roles.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.MLTask;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.scoring.pipelines.DatetimeCyclicalEncoder;

import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class NumFeaturePreprocessingParams extends FeaturePreprocessingParams {

    /**
     * Mean imputation with mean/standard-deviation rescaling; every field check requires is set.
     */
    public static NumFeaturePreprocessingParams buildStandardHandling() {
        NumFeaturePreprocessingParams ret = new NumFeaturePreprocessingParams();
        ret.role = Role.INPUT;
        ret.numerical_handling = NumericalHandlingMethod.REGULAR;
        ret.missing_handling = MissingHandlingMethod.IMPUTE;
        ret.missing_impute_with = NumericalImputationMethod.MEAN;
        ret.rescaling = RescalingMethod.AVGSTD;
        return ret;
    }

    public static NumFeaturePreprocessingParams buildDateHandling() {
        NumFeaturePreprocessingParams ret = new NumFeaturePreprocessingParams();
        ret.role = Role.INPUT;
        // Leaves missing_impute_with unset, which check accepts because only IMPUTE requires it;
        // datetime_cyclical_periods stays empty.
        ret.numerical_handling = NumericalHandlingMethod.DATETIME_CYCLICAL;
        ret.missing_handling = MissingHandlingMethod.DROP_ROW;
        ret.rescaling = RescalingMethod.AVGSTD;
        return ret;
    }

    public static NumFeaturePreprocessingParams buildBooleanHandling() {
        NumFeaturePreprocessingParams ret = new NumFeaturePreprocessingParams();
        ret.role = Role.INPUT;
        ret.numerical_handling = NumericalHandlingMethod.REGULAR;
        ret.missing_handling = MissingHandlingMethod.IMPUTE;
        ret.missing_impute_with = NumericalImputationMethod.CONSTANT;
        // Missing values become 0 and rescaling is NONE, so values are kept at their own scale.
        ret.impute_constant_value = 0;
        ret.rescaling = RescalingMethod.NONE;
        return ret;
    }

    public static NumFeaturePreprocessingParams buildReject(FeatureHandlingReason reason) {
        NumFeaturePreprocessingParams ret = new NumFeaturePreprocessingParams();
        // With role REJECT, check returns at once, so the handling fields may stay null.
        ret.role = Role.REJECT;
        ret.autoReason = reason;
        return ret;
    }

    public NumFeaturePreprocessingParams() {
        super();
        this.type = FeatureType.NUMERIC;
    }

    public enum NumericalHandlingMethod {
        REGULAR, FLAG_PRESENCE, BINARIZE, QUANTILE_BIN, DATETIME_CYCLICAL, CUSTOM, PLUGIN
    }

    public enum MissingHandlingMethod {
        IMPUTE, DROP_ROW, KEEP_NAN_OR_IMPUTE, KEEP_NAN_OR_DROP
    }

    public enum RescalingMethod {
        NONE, AVGSTD, MINMAX
    }

    public enum MonotonicConstraintMethod {
        NONE, INCREASE, DECREASE
    }

    public enum NumericalImputationMethod {
        MEAN,
        MEDIAN, CONSTANT
    }

    public enum BinarizeThresholdMode {
        MEAN,
        MEDIAN, CONSTANT
    }

    public boolean generate_derivative = false;

    public NumericalHandlingMethod numerical_handling;

    public MissingHandlingMethod missing_handling;
    public NumericalImputationMethod missing_impute_with;
    /**
     * impute_constant_value is a primitive, so it reads 0 when absent; the adapter also writes 0.0
     * here for an unusable value that is not needed.
     */
    public double impute_constant_value;

    public boolean keep_regular;
    public RescalingMethod rescaling;

    /**
     * Defaults to NONE; TabularPredictionPreprocessingParams checks INPUT numeric features for any
     * other value.
     */
    public MonotonicConstraintMethod monotonic = MonotonicConstraintMethod.NONE;

    public int quantile_bin_nb_bins = 4;

    public BinarizeThresholdMode binarize_threshold_mode = BinarizeThresholdMode.MEDIAN;
    public double binarize_constant_threshold;

    public Set<DatetimeCyclicalEncoder.Period> datetime_cyclical_periods = new HashSet<>();

    @Override
    public void check(String featureName, MLTask task) throws Exception {
        // WEIGHT features are validated too, so a weight column needs the same handling fields as
        // an input.
        if (!role.isInput() && role != Role.WEIGHT) {
            return; // If the feature is not to be used, no need to be smart
        }
        if (missing_handling == null) {
            throw ErrorContext.iaef("Feature '%s' has no missing handling method", featureName);
        }

        // missing_impute_with is only required for IMPUTE; DROP_ROW and the two KEEP_NAN variants
        // pass without it.
        if (missing_handling == MissingHandlingMethod.IMPUTE && missing_impute_with == null) {
            throw ErrorContext.iaef("Feature '%s' has no missing_impute_with parameter", featureName);
        }

        if (numerical_handling == null) {
            throw ErrorContext.iaef("Feature '%s' has no numerical handling method", featureName);
        }

        if (rescaling == null) {
            throw ErrorContext.iaef("Feature '%s' has no rescaling method", featureName);
        }

        // Plugin handling needs both pluginId and pluginElementId to be non-blank; pluginVersion
        // and pluginParams are not checked.
        if (numerical_handling == NumericalHandlingMethod.PLUGIN) {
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
        if (!role.isInput()) return false;

        // WEIGHT passes check but never reports custom handling, since only input roles reach this
        // test.
        return !StringUtils.isBlank(customHandlingCode) && (this.numerical_handling == NumericalHandlingMethod.CUSTOM);
    }

}
