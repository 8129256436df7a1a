/*
 * Holds the settings for generated features (pairwise and polynomial combinations, manual
 * interactions, numerical clustering, categorical counts, time-series shifts and rolling windows)
 * and validates them against the per-feature settings in PreprocessingParams. validate covers
 * interactions and numerical combinations. The time-series checks are separate public methods that
 * take the forecasting task for its prediction length. Problems are reported either as strings
 * added to a caller-supplied warnings list or through ParameterChecks. Eligibility comes from each
 * feature's role, type and handling: shiftable features are inputs or targets, and windowable ones
 * are shiftable features whose numerical handling is regular or whose categorical handling is
 * dummification.
 */
package com.daltetra.dip.analysis.model.preprocessing;

import com.daltetra.dip.analysis.model.ParameterChecks;
import com.daltetra.dip.analysis.model.prediction.SingleTargetPredictionMLTask.TimeseriesForecastingMLTask;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.FeatureType;
import com.daltetra.dip.analysis.model.preprocessing.FeaturePreprocessingParams.Role;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

/**
 * Configuration for automatic feature generation
 */
public class FeatureGenerationParams {

    public static enum GeneratorBehavior {
        DISABLED, ENABLED_AUTOMATIC, ENABLED_MANUAL
    }

    public static class AutomatizableFeatureGenerator {
        /**
         * Every generator starts DISABLED; validateNumericalCombinations counts only generators
         * set to ENABLED_MANUAL.
         */
        public GeneratorBehavior behavior = GeneratorBehavior.DISABLED;
    }

    /*
     * Interaction terms
     *  - Linear combinations
     */
    public static class PairwiseLinearCombinations extends AutomatizableFeatureGenerator {
        // AA + BB / AA - BB for every pair of input features
    }
    public PairwiseLinearCombinations pairwise_linear = new PairwiseLinearCombinations();


    /*
     * Interaction terms
     * - Polynomial terms
     */
    public static class PolynomialCombinations extends AutomatizableFeatureGenerator {
        // AA * BB for every pair of input features
    }
    public PolynomialCombinations polynomial_combinations = new PolynomialCombinations();

    /*
     * Interaction terms
     * - Manual
     */
    public static class FeatureInteraction {
        public String column_1;
        public String column_2;
        public int max_features;
        public boolean rescale;
    }
    public static class ManualPairwiseInteractions {
        /**
         * validateInteractions checks these in list order, flagging null columns, rejected
         * features, self-pairs and pairs repeated in either column order.
         */
        public List<FeatureInteraction> interactions = new ArrayList<>();
    }
    public ManualPairwiseInteractions manual_interactions = new ManualPairwiseInteractions();


    /**
     * Clustering of Numericals
     */
    public static class NumericalsClusteringGenerator extends AutomatizableFeatureGenerator {
        public int k;
        public static enum TransformationMode {
            REPLACE_BY_DISTANCE, IMPACT_CODE_CLUSTERID, DUMMIFY_CLUSTERID
        }
        public TransformationMode transformation_mode;
        public boolean all_features;
        public List<String> input_features = new ArrayList<>();
    }
    public NumericalsClusteringGenerator numericals_clustering = new NumericalsClusteringGenerator();


    /**
     * Count occurence of each categorical feature combination
     */
    public static class CategoricalsCountTransformerGenerator extends AutomatizableFeatureGenerator {
        public boolean all_features;
        public List<String> input_features = new ArrayList<>();
    }
    public CategoricalsCountTransformerGenerator categoricals_count_transformer = new CategoricalsCountTransformerGenerator();


    public static class FeatureShiftsParams {
        /** Shift from FORECAST origin */
        public List<Integer> from_forecast = new ArrayList<>();
        /** Shift from HORIZON */
        public List<Integer> from_horizon = new ArrayList<>();
        public List<Integer> from_horizon_auto = new ArrayList<>();
        public static enum ShiftMode {
            OFF, FIXED, AUTO
        }
        public ShiftMode from_horizon_mode = ShiftMode.FIXED;
    }

    public static class AutoShiftsParams {
        public Integer max_selected_horizon_shifts;
        /* Past shifts */
        public Integer min_horizon_shift_past_only;
        public Integer max_horizon_shift_past_only;
        /* Known in advance shifts */
        public Integer min_horizon_shift_known_in_advance;
        public Integer max_horizon_shift_known_in_advance;
    }


    /**
     * Keyed by feature name; validateShifts checks only the entries whose key is a shiftable
     * feature, and the rest are skipped.
     */
    public Map<String, FeatureShiftsParams> shifts = new HashMap<>();
    public AutoShiftsParams auto_shifts_params;

    public static enum WindowOperation {
        MEAN, MEDIAN, STD, MIN, MAX, FREQUENCY
    }
    /**
     * These are the operations createWindowOperationParams enables when it is asked for default
     * values.
     */
    public static final Set<WindowOperation> DEFAULT_OPERATIONS = EnumSet.of(
        WindowOperation.MEAN,
        WindowOperation.STD
    );
    public static class WindowOperationParam {
        WindowOperation operation;
        boolean enabled;

        public WindowOperationParam(WindowOperation operation, boolean enabled) {
            this.operation = operation;
            this.enabled = enabled;
        }
    }

    public static class RollingWindowsParams {
        /** Minimum number of past records to aggregate */
        public int length;
        /** Offset, in number of record, of the last record of the window from the forecast origin. */
        public int shift;
        /**
         * True if the window is offset relatively to the forecast origin.
         * False for offsetting in terms of horizon.
         */
        public boolean is_from_forecast;
        /**
         * Which window operations to perform on each feature
         * key: feature name, value: which operations must be performed
         */
        public Map<String, List<WindowOperationParam>> operations_map = new HashMap<>();
    }

    /**
     * Returns list of all operations supported by a Rolling Window.
     * Sets to "true" those which are included in default operation.
     * @param withDefaultValues - if <code>true</code>, operations params will be enabled based on DEFAULT_OPERATIONS set.
     * @return List of operation params.
     */
    public static ArrayList<WindowOperationParam> createWindowOperationParams(boolean withDefaultValues) {
        // One entry per WindowOperation in declaration order, so the list always has six entries.
        // With withDefaultValues true only MEAN and STD come back enabled; with false every entry
        // is disabled.
        ArrayList<WindowOperationParam> operationList = new ArrayList<>();
        for (WindowOperation operation : WindowOperation.values()) {
            operationList.add(new WindowOperationParam(operation, withDefaultValues && DEFAULT_OPERATIONS.contains(operation)));
        }
        return operationList;
    }
    
    public List<RollingWindowsParams> windows = new ArrayList<>();
    boolean windows_rescale_numericals = false;
    int windows_max_categories = 10;


    /**
     * Validate feature generation params
     */
    public void validate(ParameterChecks checks, PreprocessingParams params) {
        // Interaction errors are added before any feature-count warning. Shift and window settings
        // are not covered here.
        validateInteractions(checks, params);
        validateNumericalCombinations(checks, params);
    }

    /**
     * Validate windows parameters
     */

    public void validateWindows(ParameterChecks checks, List<String> warnings, PreprocessingParams params,
            TimeseriesForecastingMLTask task) {
        // Reads the windows from params.feature_generation rather than from this object's fields,
        // so the instance the method is called on does not affect the result.
        if (null == params.feature_generation.windows || params.feature_generation.windows.isEmpty()) return;
        Set<String> selectedWindowableFeatures = getWindowableFeatures(params);
        List<RollingWindowsParams> windows = params.feature_generation.windows;
        for (int windowIndex = 0; windowIndex < windows.size(); windowIndex++) {
            RollingWindowsParams window = windows.get(windowIndex);
            // Windows are named by their one-based position, so the first entry is reported as
            // "Window 1".
            String windowName = String.format("Window %d", windowIndex + 1);

            // check if size is positive (length == 1 is not considered as a window)
            checks.checkPositive(window.length - 1, String.format("%s - Length must be at least 2 timesteps.", windowName));

            // For a window anchored on the horizon, the stricter past-only rule applies as soon as
            // one listed feature with a role other than INPUT has an enabled operation that is
            // valid for its type. Features with role INPUT, or absent from per_feature, are
            // skipped, and if every feature is skipped the known-in-advance rule applies. For
            // example, a TARGET feature with MEAN enabled requires the window end to be at most
            // minus the prediction length.
            if (!window.is_from_forecast) {
                boolean allKnownInAdvance = true;
                for (String featureName : window.operations_map.keySet()) {
                    FeaturePreprocessingParams feature = params.per_feature.get(featureName);
                    if (feature == null || feature.role == Role.INPUT) {
                        continue;
                    }
                    boolean hasEnabledOperation = window.operations_map.get(featureName).stream()
                            .anyMatch(x -> isWindowOperationValid(feature, x) && x.enabled);
                    if (hasEnabledOperation) {
                        allKnownInAdvance = false;
                        break;
                    }
                }
                // check that the horizon shift is valid (not based on the inputs in the future)
                checkHorizonShift(
                        warnings,
                        String.format("%s - Window end", windowName),
                        allKnownInAdvance ? Role.INPUT : Role.INPUT_PAST_ONLY,
                        window.shift,
                        task.predictionLength);
            } else {
                // check that forecast shift is valid (not from a point in the future but in the past)
                checkForecastShift(warnings, String.format("%s - Window end", windowName), window.shift);
            }
            // Counts only selected windowable features that have a valid, enabled operation, so a
            // window whose features are all non-windowable is reported as doing nothing.
            if (!windowHasOperationEnabled(window, selectedWindowableFeatures, params)) {
                warnings.add(String.format("%s - Does not perform any operations.", windowName));
            }
        }
    }

    /**
     * Returns true if feature params and window operation is compatible,
     * e.g. frequency operation is only compatible with categorical features and not vice versa.
     */
    static boolean isWindowOperationValid(FeaturePreprocessingParams feature, WindowOperationParam operation) {
        // NUMERIC features accept every operation except FREQUENCY, and CATEGORY features accept
        // only FREQUENCY; any other type accepts none.
        return (feature.type == FeatureType.NUMERIC && WindowOperation.FREQUENCY != operation.operation)
                || (feature.type == FeatureType.CATEGORY && WindowOperation.FREQUENCY == operation.operation);
    }

    public void validateShifts(
            List<String> warnings,
            PreprocessingParams params,
            TimeseriesForecastingMLTask task) {
        // Like validateWindows, reads the shifts from params rather than from this object.
        if (null == params.feature_generation.shifts || params.feature_generation.shifts.isEmpty()) return;
        Set<String> selectedShiftableFeatures = getShiftableFeatures(params);
        for (Map.Entry<String, FeatureShiftsParams> shiftEntry : params.feature_generation.shifts.entrySet()){
            String featureName = shiftEntry.getKey();
            FeatureShiftsParams shifts = shiftEntry.getValue();
            // validate only shifts of selected features
            if (!selectedShiftableFeatures.contains(featureName)) continue;
            // The lookup cannot miss, because the name came from getShiftableFeatures, which
            // builds its set from the per_feature keys.
            Role role = params.per_feature.get(featureName).role;

            // Shifts from the forecast origin are checked in every horizon mode.
            for (Integer forecastShift : shifts.from_forecast) {
                checkForecastShift(warnings, String.format("%s - Shift %s", featureName, forecastShift), forecastShift);
            }
            // Only FIXED mode checks the from_horizon list, and it uses the feature's own role; in
            // AUTO and OFF modes that list is not checked.
            if (FeatureShiftsParams.ShiftMode.FIXED.equals(shifts.from_horizon_mode)) {
                for (Integer horizonShift : shifts.from_horizon) {
                    checkHorizonShift(warnings, String.format("%s - Shift %s", featureName, horizonShift),
                            role, horizonShift, task.predictionLength);
                }
            }
        }
    }

    public void validateAutoShiftsParams(ParameterChecks checks, List<String> warnings, PreprocessingParams params,
                             TimeseriesForecastingMLTask task) {
        // Only the presence of AUTO mode on some entry decides whether the auto-shift params are
        // checked; whether that feature is selected is not considered.
        boolean hasAtLeastOneAutoShiftFeature = params.feature_generation.shifts.values().stream()
                .anyMatch(
                        featureShiftsParams-> FeatureShiftsParams.ShiftMode.AUTO.equals(featureShiftsParams.from_horizon_mode)
                );
        AutoShiftsParams autoShiftsParams = params.feature_generation.auto_shifts_params;

        if (hasAtLeastOneAutoShiftFeature) {
            // if at least one feature is in auto-shift mode, it requires to have auto shift params defined.
            checks.check(autoShiftsParams != null, "At least one feature is configured to use auto shifts, but auto-shifts params are missing.");

            checks.checkPositive(autoShiftsParams.max_selected_horizon_shifts, "Auto-shifts params - Max number of selected shifts must be greater than 0.");

            // if range start is equal to range end, range length is zero which is not valid.
            // we must have at least two different points of references.
            int inputPastOnlyRangeLength =
                    autoShiftsParams.max_horizon_shift_past_only - autoShiftsParams.min_horizon_shift_past_only;
            // Example: a minimum of -10 and a maximum of -3 give a length of 7 and pass, while
            // equal ends give 0.
            checks.checkPositive(inputPastOnlyRangeLength, "Auto-shifts params - Past only features range length must be positive.");

            int inputRangeLength =
                    autoShiftsParams.max_horizon_shift_known_in_advance - autoShiftsParams.min_horizon_shift_known_in_advance;
            checks.checkPositive(inputRangeLength, "Auto-shifts params - Known in advance features range length must be positive.");

            // A range of more than 1000 shift values only adds a warning, and each range is tested
            // separately.
            if (inputPastOnlyRangeLength > 1000) {
                warnings.add("Auto-shifts params - Past only features range length is very large, this can significantly increase preprocessing time.");
            }
            if (inputRangeLength > 1000) {
                warnings.add("Auto-shifts params - Known in advance features range length is very large, this can significantly increase preprocessing time.");
            }

            // check only the end of each range
            checkHorizonShift(warnings, "Auto-shifts params - Past only features range end",
                    Role.INPUT_PAST_ONLY, autoShiftsParams.max_horizon_shift_past_only, task.predictionLength);
            // Only the range ends are checked: when the minimum is below the maximum, a maximum
            // that passes either rule means every smaller shift passes as well.
            checkHorizonShift(warnings, "Auto-shifts params - Known in advance features range end",
                    Role.INPUT, autoShiftsParams.max_horizon_shift_known_in_advance, task.predictionLength);
        }
    }

    public void checkAtLeastOneWindowOrShift(
            List<String> warnings,
            PreprocessingParams params
    ) {
        // Windows are tested first. The shift map is scanned only when no window produces a
        // feature, and the scan stops at the first selected feature with a shift configured.
        Set<String> selectedWindowableFeatures = getWindowableFeatures(params);
        boolean atLeastOneGeneratedFeature = params.feature_generation.windows.stream()
                .anyMatch(
                        window -> windowHasOperationEnabled(window, selectedWindowableFeatures, params)
                );

        Set<String> selectedShiftableFeatures = getShiftableFeatures(params);

        if (!atLeastOneGeneratedFeature) {
            for (Map.Entry<String, FeatureShiftsParams> shiftsEntry: params.feature_generation.shifts.entrySet()) {
                String feature = shiftsEntry.getKey();
                FeatureShiftsParams shiftParams = shiftsEntry.getValue();

                boolean hasForecastShifts = !shiftParams.from_forecast.isEmpty();
                boolean hasFixedHorizonShifts = FeatureShiftsParams.ShiftMode.FIXED.equals(shiftParams.from_horizon_mode)
                                && !shiftParams.from_horizon.isEmpty();
                // AUTO mode counts as configured even when from_horizon is empty, while FIXED mode
                // needs at least one value.
                boolean isAutoHorizonShifts = FeatureShiftsParams.ShiftMode.AUTO.equals(shiftParams.from_horizon_mode);
                boolean hasShiftConfigured = hasForecastShifts || hasFixedHorizonShifts || isAutoHorizonShifts;

                if (selectedShiftableFeatures.contains(feature) && hasShiftConfigured){
                    atLeastOneGeneratedFeature = true;
                    break;
                }
            }
        }

        if (!atLeastOneGeneratedFeature) {
            warnings.add("One of the selected algorithms requires at least one generated feature (shift or window).");
        }
    }

    private static void checkForecastShift(List<String> warnings, String featureString, int forecastShift) {
        // Zero passes, and any positive shift adds a warning.
        if (forecastShift > 0) {
            warnings.add(String.format("%s from forecast origin must not be in the future.", featureString));
        }
    }

    private static void checkHorizonShift(List<String> warnings, String featureString,
                                          Role role, Integer horizonShift, long predictionLength) {
        // Past-only inputs and targets must have a shift of at most -predictionLength: with a
        // prediction length of 3, a shift of -3 passes and -2 warns. Known-in-advance inputs only
        // need a shift of zero or less. Other roles are not checked.
        if (role == Role.INPUT_PAST_ONLY || role == Role.TARGET) {
            if (horizonShift > -predictionLength) {
                warnings.add(String.format("%s from forecasted point must be smaller or equal to -%s (prediction length).",
                        featureString, predictionLength));
            }
        } else if (role == Role.INPUT) {
            if (horizonShift > 0) {
                warnings.add(String.format("%s from forecast origin must be negative or zero.", featureString));
            }
        }
    }

    public static boolean isAutoShiftSupportedByFeature(FeaturePreprocessingParams featurePreprocessingParams) {
        // Only the feature type is considered, and only NUMERIC qualifies.
        return featurePreprocessingParams.type == FeatureType.NUMERIC;
    }

    private static boolean windowHasOperationEnabled(
            RollingWindowsParams window,
            Set<String> selectedShiftAndWindowsFeatures,
            PreprocessingParams params) {
        // Entries outside the selected set are filtered out before the per_feature lookup, so each
        // lookup is for a name taken from per_feature.
        return window.operations_map.entrySet().stream()
                // only consider the selected features
                .filter(windowEntry -> selectedShiftAndWindowsFeatures.contains(windowEntry.getKey()))
                .anyMatch(windowEntry -> windowEntry.getValue().stream()
                        .anyMatch(windowOperationParam ->
                                isWindowOperationValid(params.per_feature.get(windowEntry.getKey()), windowOperationParam)
                                && windowOperationParam.enabled
                        )
                );
    }

    public Set<String> getShiftableFeatures(PreprocessingParams params) {
        // A missing per_feature map yields an empty, immutable set instead of failing.
        if (params.per_feature == null) return Collections.emptySet();

        // Shifts are only supported on input and target features
        return params.per_feature.entrySet().stream()
                .filter(entry -> isShiftCompatible(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    public Set<String> getWindowableFeatures(PreprocessingParams params) {
        if (params.per_feature == null) return Collections.emptySet();

        return params.per_feature.entrySet().stream()
                .filter(entry -> isWindowCompatible(entry.getValue()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Features are windowable if they are shiftable, and if their handling allows it
     * (the idea is that the type of the column doesn't change at preprocessing,
     * which would require to make 2 passes. Hence only NUMERICS without rescaling and DUMMIFIED
     * categoricals are windowable)
     */
    private static boolean isWindowCompatible(FeaturePreprocessingParams featureParams) {
        // Example: a NUMERIC input with REGULAR handling and a dummified categorical target are
        // windowable, while a numeric input with any other numerical_handling is shiftable but not
        // windowable.
        return isShiftCompatible(featureParams) &&
                (isNumericalWithoutHandling(featureParams) ||
                        isCategoricalWithDummyHandling(featureParams));
    }

    private static boolean isShiftCompatible(FeaturePreprocessingParams featureParams) {
        // The null check comes first so that isInputOrTarget can call methods on role.
        return featureParams.role != null && isInputOrTarget(featureParams);
    }

    private static boolean isInputOrTarget(FeaturePreprocessingParams featureParams) {
        return featureParams.role.isInput() || featureParams.role == Role.TARGET;
    }

    private static boolean isNumericalWithoutHandling(FeaturePreprocessingParams featureParams) {
        // Both the type and the concrete class must match, and a null numerical_handling counts as
        // regular handling.
        if (featureParams.type == FeatureType.NUMERIC &&
                featureParams instanceof NumFeaturePreprocessingParams) {

            NumFeaturePreprocessingParams numFeatureParams = (NumFeaturePreprocessingParams) featureParams;

            return numFeatureParams.numerical_handling == null ||
                    numFeatureParams.numerical_handling == NumFeaturePreprocessingParams.NumericalHandlingMethod.REGULAR;
        }
        return false;
    }

    /**
     * Note: Impact and count handling are not yet supported for windows
     */
    private static boolean isCategoricalWithDummyHandling(FeaturePreprocessingParams featureParams) {
        // As with numerics, both type and class must match, and a null category_handling counts as
        // dummification.
        if (featureParams.type == FeatureType.CATEGORY &&
                featureParams instanceof CatFeaturePreprocessingParams) {

            CatFeaturePreprocessingParams catFeatureParams = (CatFeaturePreprocessingParams) featureParams;

            return catFeatureParams.category_handling == null ||
                    catFeatureParams.category_handling == CatFeaturePreprocessingParams.CategoryHandlingMethod.DUMMIFY;
        }
        return false;
    }

    private void validateNumericalCombinations(ParameterChecks checks, PreprocessingParams params) {
        // Counts generated columns only for generators set to ENABLED_MANUAL. With n numeric
        // features there are n(n-1)/2 pairs; linear combinations add two columns per pair and
        // polynomial combinations add one. Example: with both enabled, 27 numeric features give
        // 351 pairs and 1053 columns, which warns, while 26 give 325 pairs and 975 columns, which
        // does not.
        long genNumComb = 0;
        if (pairwise_linear.behavior == GeneratorBehavior.ENABLED_MANUAL ||
            polynomial_combinations.behavior == GeneratorBehavior.ENABLED_MANUAL) {
            // count the number of numeric columns (we do not know number of dropped columns at this moment)
            long n = 0;
            for (FeaturePreprocessingParams fpp : params.per_feature.values()) {
                // Every NUMERIC feature is counted, whatever its role.
                if (fpp.type.equals(FeatureType.NUMERIC)) {
                    n++; // we do not know at this moment if features "fails" min number of samples
                }
            }

            // With fewer than two numeric features no pair exists and nothing is reported.
            if (n < 2) {
                return;
            }

            // number of possible pairs(x,y).
            n = n * (n - 1) / 2;

            if (pairwise_linear.behavior == GeneratorBehavior.ENABLED_MANUAL) {
                // two features per pair: sum and difference
                genNumComb += 2 * n;
            }
            if (polynomial_combinations.behavior== GeneratorBehavior.ENABLED_MANUAL) {
                genNumComb += n;
            }
            if (genNumComb > 1000) {
                checks.addWarning(
                    "Generated many features",
                    "You have enabled feature generation that adds " + genNumComb + " features."
                );
            }

        }
    }

    private void validateInteractions(ParameterChecks checks, PreprocessingParams params) {
        // Holds each interaction under both column orders, so A with B followed by B with A is
        // reported as redundant.
        Set<String> dupset = new HashSet<>();
        for (FeatureInteraction fi : manual_interactions.interactions) {
            Logger.getLogger(getClass()).info("Analyzing interaction : " + fi.column_1 + " " + fi.column_2);
            // A null column adds one error and skips every later check for that entry, and the
            // entry is not added to the duplicate set.
            if (fi.column_1 == null || fi.column_2 == null) {
                checks.addError("Missing column name in feature interaction", "Missing column name in feature interaction");
            } else {
                if (params.per_feature.get(fi.column_1).role == Role.REJECT ||
                    params.per_feature.get(fi.column_2).role == Role.REJECT) {
                    checks.addError("Invalid interaction", "Cannot use a rejected feature in an interaction");
                }

                // Errors accumulate instead of stopping the loop, so one entry can produce several
                // errors.
                if (fi.column_1.equals(fi.column_2)) {
                    checks.addError("Invalid interaction", "Cannot use the same feature twice in an interaction.");
                }

                String a= fi.column_1 + "__join__" + fi.column_2;
                String b= fi.column_2 + "__join__" + fi.column_1;

                if (dupset.contains(a) || dupset.contains(b)) {
                    checks.addError("Redundant interaction", "Interaction between " + fi.column_1 + " and " + fi.column_2 + " is defined twice.");
                }

                // Added even when an error was already reported for this entry, so a repeated
                // invalid pair is also flagged as redundant.
                dupset.add(a);
                dupset.add(b);
            }
        }
    }


}
