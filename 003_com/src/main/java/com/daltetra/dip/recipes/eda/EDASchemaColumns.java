/*
 * Supplies the column and field names used in EDA output schemas, as string constants plus small
 * builders for indexed or prefixed names. Indexed builders append the given number to a fixed
 * stem, and only principalComponent shifts it from zero-based to one-based. forwardedColumn joins
 * a caller-given prefix to an input column name; PCARecipePayloadParams uses it with its "input_"
 * prefix. Some constants share a value, such as TEST_VARIABLE and VARIABLE, which both give
 * "variable".
 */
package com.daltetra.dip.recipes.eda;

public class EDASchemaColumns {

    // Column names
    public static final String COMPUTATION_TIMESTAMP = "computation_timestamp";

    /**
     * Turns a zero-based position into a one-based name: index 0 gives "pc1" and index 2 gives
     * "pc3". PCARecipePayloadParams.computeProjectionsSchema calls it once per selected input
     * column, counting from 0.
     */
    public static String principalComponent(int i) {
        return "pc" + (i + 1);
    }

    /**
     * Bare stem of the principal-component names, with no number appended.
     */
    public static String principalComponent() {
        return "pc";
    }

    public static final String TEST_TYPE = "test";
    public static final String ALTERNATIVE_HYPOTHESIS = "alternative_hypothesis";
    public static final String ALTERNATIVE_HYPOTHESIS_EXPLANATION = "alternative_hypothesis_explanation";
    public static final String VARIANCE_ASSUMPTION = "variance_assumption";
    /**
     * The stored values of the LEVENE_ constants carry no "levene" stem; only the Java names do.
     */
    public static final String LEVENE_CENTER_SETTINGS = "center_settings";
    public static final String LEVENE_CENTER = "center";
    public static final String PROPORTION_TO_TRIM = "proportion_to_trim";
    public static final String LEVENE_CENTER_VALUE = "center_value";
    public static final String LEVENE_CENTER_VALUES = "center_values";
    public static final String KNOWN_STD_DEV = "known_std_dev";
    /**
     * Holds the same value as VARIABLE below, so both constants name one column string.
     */
    public static final String TEST_VARIABLE = "variable";
    public static final String POPULATIONS_DEFINED_BY = "populations_defined_by";
    public static final String ALL_POPULATIONS = "all_populations";
    public static final String SPLIT_BY = "split_by";
    public static final String SPLIT_VALUE = "split_value";
    public static final String SPLIT_MODE = "split_mode";
    public static final String DEGREES_OF_FREEDOM = "degrees_of_freedom";
    public static final String HYPOTHESIZED_MEAN = "hypothesized_mean";
    public static final String HYPOTHESIZED_MEDIAN = "hypothesized_median";
    public static final String P_VALUES_ADJUSTMENT = "p_values_adjustment";

    /**
     * Three counts of sample values below, above and equal to the hypothesized median.
     */
    public static final String SAMPLE_COUNT_INFERIOR_TO_HYPOTHESIZED_MEDIAN = "count_inferior_to_hypothesized_median";
    public static final String SAMPLE_COUNT_SUPERIOR_TO_HYPOTHESIZED_MEDIAN = "count_superior_to_hypothesized_median";
    public static final String SAMPLE_COUNT_EQUAL_TO_HYPOTHESIZED_MEDIAN = "count_equal_to_hypothesized_median";

    public static final String SAMPLE_STATISTICS = "sample_statistics";
    public static final String SAMPLE_STATISTICS_ALL = "sample_statistics_all_populations";
    public static final String SAMPLE_STATISTICS_BOTH = "sample_statistics_both_populations";
    public static final String CONTINGENCY_TABLE = "contingency_table";
    public static final String SAMPLE_MEAN_CI = "sample_mean_confidence_interval";
    public static final String SAMPLE_MEAN = "sample_mean";
    public static final String DIFFERENCE_OF_SAMPLE_MEANS_CI = "difference_of_sample_means_confidence_interval";
    public static final String DIFFERENCE_OF_SAMPLE_MEANS = "difference_of_sample_means";
    public static final String CONFIDENCE_LEVEL = "confidence_level";
    public static final String CI_LOWER_BOUND = "ci_lower_bound";
    public static final String CI_UPPER_BOUND = "ci_upper_bound";
    public static final String T_STATISTIC = "t_statistic";
    public static final String Z_STATISTIC = "z_statistic";
    public static final String W_STATISTIC = "w_statistic";
    public static final String KS_STATISTIC = "ks_statistic";
    public static final String PEARSON_CHI2_STATISTIC = "pearson_chi2_statistic";
    public static final String F_STATISTIC = "f_statistic";
    public static final String SIGNIFICANCE_LEVEL = "significance_level";
    public static final String P_VALUE = "p_value";
    public static final String ADJUSTED_P_VALUE = "adjusted_p_value";
    public static final String CONCLUSION = "conclusion";
    public static final String WARNINGS = "warnings";
    public static final String ERRORS = "errors";

    /**
     * Fixed names exposed as methods rather than constants; each call returns the same literal.
     */
    public static String variance() {
        return "variance";
    }

    public static String varianceRatio() {
        return "variance_ratio";
    }

    public static String cumulativeVarianceRatio() {
        return "cumulative_variance_ratio";
    }

    public static final String VARIABLE = "variable";
    public static final String ORIGIN = "origin";
    public static final String STATISTIC_TYPE = "statistic_type";
    public static final String KEY = "key";
    public static final String VALUE = "value";

    public static String inputColumn() {
        return "input_column";
    }

    /**
     * The prefix goes first, although it is the second argument: forwardedColumn("age", "input_")
     * gives "input_age". Java string concatenation turns a null argument into the text "null".
     */
    public static String forwardedColumn(String inputDatasetColumn, String forwardColumnPrefix) {
        return forwardColumnPrefix + inputDatasetColumn;
    }

    /**
     * The index is appended unchanged, unlike principalComponent: population(1) gives
     * "population_1". The three builders below follow the same rule.
     */
    public static String population(int index) {
        return "population_" + index;
    }

    public static String sampleStatistics(int index) {
        return "sample_statistics_population_" + index;
    }

    public static String leveneCenterValue(int index) {
        return "center_value_population_" + index;
    }

    public static String testVariable(int index) {
        return "variable_" + index;
    }
}
