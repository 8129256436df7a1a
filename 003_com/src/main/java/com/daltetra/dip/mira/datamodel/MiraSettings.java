/*
 * Holds the configurable settings for metrics, alerting, cost estimation and dynamic fields. The
 * @UIData constants give defaults and inclusive bounds for the time-bucketed alert evaluation
 * settings. The three isInvalid methods check a candidate value against those bounds through one
 * shared whole-number range test. The numeric alert fields are nullable Doubles initialised from
 * the constants, so they may hold fractions or null, which the validators are built to reject or
 * must be shielded from.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.autoconfig.ParamDesc;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

@UIModel
public class MiraSettings {

    @UIModel
    public enum TimeBucketedAlertEvaluationScheduleMode {
        MINUTES,
        CRON,
        INVALID
    }

    @UIData
    public static final boolean DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_ENABLED = true;
    @UIData
    public static final int DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES = 10;
    @UIData
    public static final int MIN_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES = 1;
    @UIData
    public static final int MAX_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES = 60;
    /**
     * In standard five-field cron this fires every tenth minute, which matches the 10-minute
     * default frequency.
     */
    @UIData
    public static final String DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CRON_EXPRESSION = "*/10 * * * *";
    @UIData
    public static final long DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 60;
    @UIData
    public static final long MIN_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 0;
    /**
     * 7 * 24 * 60 = 10080 minutes, that is one week.
     */
    @UIData
    public static final long MAX_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 7 * 24 * 60;
    @UIData
    public static final int DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 3;
    @UIData
    public static final int MIN_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 1;
    @UIData
    public static final int MAX_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 30;

    /**
     * Returns true for anything outside 1..60 or not whole; for example, 10.0 passes, while 10.5,
     * 0 and 61 are invalid.
     */
    public static boolean isInvalidTimeBucketedAlertEvaluationFrequencyMinutes(double value) {
        return isNotWholeNumberInRange(value, MIN_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES, MAX_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES);
    }

    public static boolean isInvalidTimeBucketedAlertEvaluationSafetyDelayMinutes(double value) {
        return isNotWholeNumberInRange(value, MIN_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES, MAX_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES);
    }

    public static boolean isInvalidTimeBucketedAlertEvaluationCatchUpDepth(double value) {
        return isNotWholeNumberInRange(value, MIN_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH, MAX_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH);
    }

    /**
     * Treats the value as invalid if it is NaN or infinite, has a fractional part (Math.rint
     * rounds to the nearest integer, so 3.5 differs from its rint of 4.0), or lies outside the
     * inclusive bounds. The long bounds are widened to double for the comparison.
     */
    private static boolean isNotWholeNumberInRange(double value, long min, long max) {
        return !Double.isFinite(value) || value != Math.rint(value) || value < min || value > max;
    }

    /**
     * LinkedHashMap keeps thresholds in insertion order.
     */
    public @NonNull Map<String, KnownAgent.MonitoringMetricThreshold> monitoringMetricThresholds = new LinkedHashMap<>();

    /** IANA zone (e.g. {@code "Europe/Paris"}) used for metrics computation. */
    public @NonNull String metricsComputationTimezone ="UTC";

    /** First day of the week used when bucketing by weeks. Defaults to Monday. */
    public @NonNull DayOfWeek metricsWeekStartDay = DayOfWeek.MONDAY;
    public boolean timeBucketedAlertEvaluationEnabled = DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_ENABLED;
    /**
     * Both the frequency and the cron expression below are filled with defaults whatever the mode,
     * so each mode has a value ready.
     */
    public TimeBucketedAlertEvaluationScheduleMode timeBucketedAlertEvaluationScheduleMode = TimeBucketedAlertEvaluationScheduleMode.MINUTES;
    /**
     * The validators take a primitive double, so a null here must be handled before it is passed
     * in; unboxing null throws NullPointerException.
     */
    public @Nullable Double timeBucketedAlertEvaluationFrequencyMinutes = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES);
    public String timeBucketedAlertEvaluationCronExpression = DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CRON_EXPRESSION;
    /**
     * Despite its shorter name, this field is the one bounded by the SAFETY_DELAY constants, which
     * default to 60 and allow 0 through 10080.
     */
    public @Nullable Double timeBucketedAlertEvaluationDelayMinutes = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES);
    /**
     * Starts at 3 and is valid only as a whole number from 1 to 30.
     */
    public @Nullable Double timeBucketedAlertEvaluationCatchUpDepth = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH);

    /** Optional managed-dataset connection name used for log fetching. */
    public @Nullable String logFetchManagedDatasetConnectionName;

    public @NonNull List<BusinessKPI> businessKPIs = new ArrayList<>();

    /** ISO-4217 currency code (e.g. {@code "USD"}, {@code "EUR"}) used when displaying LLM-cost estimates. */
    public @NonNull String modelCostCurrency = "USD";

    /**
     * User-configured per-model pricing rules used to estimate LLM costs.
     */
    public @NonNull List<MiraModelPricingConfig> modelPricingModels = new ArrayList<>();

    /** Enables optional dynamic dimensions attached to agents. */
    public boolean dynamicAgentFieldsEnabled = false;

    /** Dynamic agent fields config formatted as JSON text. */
    public @NonNull String dynamicAgentFieldsConfigJson = "";

    /** Code environment used for dynamic agent fields. */
    public CodeEnvSelection dynamicAgentFieldsCodeEnvSelection = CodeEnvSelection.builtInEnvSelection();

    /** Configured topic-modeling families. */
    public @NonNull List<TopicModelingFamily> topicModelingFamilies = new ArrayList<>();

    /**
     * This list and the exclusion list below both start empty; nothing in this class checks that
     * excluded entries appear among the fields.
     */
    public List<ParamDesc> toolDynamicFields = new ArrayList<>();

    public List<String> toolDynamicFieldsExcludedFromInference = new ArrayList<>();

}
