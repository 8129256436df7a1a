/*
 * Tabular prediction preprocessing settings, adding feature selection, a raw-categorical flag and
 * sampling for fitting preprocessing. FeatureSelectionParams keeps a parameter block for every
 * selection method at once, and method picks which one applies. Two helpers scan per_feature for
 * INPUT numeric features that use monotonic constraints or that keep missing values as NaN.
 */
package com.daltetra.dip.analysis.model.preprocessing;

public abstract class TabularPredictionPreprocessingParams extends PredictionPreprocessingParams {

    /**
     * Every block is created with defaults, so switching method never meets a null block; method
     * defaults to NONE.
     */
    public static class FeatureSelectionParams {
        public FeatureSelectionMethod method = FeatureSelectionMethod.NONE;
        public RandomForestParams random_forest_params = new RandomForestParams();
        public LassoParams lasso_params = new LassoParams();
        public PCAParams pca_params = new PCAParams();
        public ICAParams ica_params = new ICAParams();
        public CorrelationParams correlation_params = new CorrelationParams();
        public CustomParams custom_params = new CustomParams();

        public static class RandomForestParams {
            public int n_trees = 30;
            public int depth = 10;
            public int n_features = 25;
        }

        public static class LassoParams {
            /**
             * Defaults to five alpha values from 0.01 to 100, each ten times the one before.
             */
            public double[] alpha = {0.01, 0.1, 1.0, 10.0, 100.0};
            public boolean cross_validate = true;
        }

        public static class PCAParams {
            public int n_features = 25;
            public double variance_proportion = 0.9;
        }

        public static class ICAParams {
            public int n_components = 25;
            public String fun = "logcosh";
        }

        public static class CorrelationParams {
            /**
             * The defaults 0.0 and 1.0 cover the whole range of an absolute correlation, so until
             * they are changed these bounds exclude nothing.
             */
            public double min_abs_correlation = 0.0;
            public double max_abs_correlation = 1.0;
            public int n_features = 25;
        }

        public static class CustomParams {
            public String code = "# type your code here";
        }
    }

    public enum FeatureSelectionMethod {
        NONE, RANDOM_FOREST, LASSO, CORRELATION, PCA, ICA, CUSTOM
    }

    public boolean useRawCategoricalData = false;

    public boolean isMonotonicConstrainedEnabled() {
        // The cast relies on type NUMERIC meaning a NumFeaturePreprocessingParams, which holds for
        // instances built by that constructor or routed by the base adapter; INPUT_PAST_ONLY
        // features are not counted.
        return per_feature.values().stream().anyMatch(
                p -> p.role == FeaturePreprocessingParams.Role.INPUT
                        && p.type == FeaturePreprocessingParams.FeatureType.NUMERIC
                        && ((NumFeaturePreprocessingParams)p).monotonic != NumFeaturePreprocessingParams.MonotonicConstraintMethod.NONE
        );
    }
    public boolean isKeepMissingAsNaNEnabled() {
        // True when any INPUT numeric feature uses either KEEP_NAN variant; IMPUTE and DROP_ROW do
        // not count.
        return per_feature.values().stream().anyMatch(
                p -> p.role == FeaturePreprocessingParams.Role.INPUT
                        && p.type == FeaturePreprocessingParams.FeatureType.NUMERIC
                        && (((NumFeaturePreprocessingParams)p).missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_DROP
                            || ((NumFeaturePreprocessingParams)p).missing_handling == NumFeaturePreprocessingParams.MissingHandlingMethod.KEEP_NAN_OR_IMPUTE)
        );
    }

    public FeatureSelectionParams feature_selection_params = new FeatureSelectionParams();


    /**
     * Ratio of rows sampled to fit preprocessing, defaults to full data
     */
    public double preprocessingFitSampleRatio = 1.0;

    /**
     * Seed of sampling for preprocessing if sampling is used
     */
    public long preprocessingFitSampleSeed = 1337;
}
