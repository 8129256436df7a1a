/*
 * Holds the Mira settings edited in the UI: dynamic field definitions, AI alert and AI fact
 * schedules, business KPIs, model pricing and timezones. It also covers alert evaluation and
 * time-bucketed alert evaluation scheduling, notification batching and topic modeling families.
 * Field initializers supply every default, several of them taken from public constants that are
 * also exposed to the UI through UIData. Static isInvalid checks test values against those limits.
 * The nullable Integer alert fields are read from JSON through AlertIntegerDeserializer, which
 * accepts only exact integers.
 */
package com.daltetra.dip.mira.datamodel;

import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.utils.JSON;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;
import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;

@UIModel
public class MiraSettings {

    @JSON.FileTransient
    public String fetchedRevision;

    public List<MiraParamDesc> agentDynamicFields = new ArrayList<>();
    public @Nullable String agentDynamicFieldsParamsPythonSetup;
    public CodeEnvSelection agentDynamicFieldsCodeEnvSelection = CodeEnvSelection.builtInEnvSelection();

    public List<ToolParamDesc> toolDynamicFields = new ArrayList<>();

    public boolean aiAlertsEnabled = true;
    public boolean aiAlertsEnabledForAllAgents;
    public boolean aiAlertsRestrictToAdvancedMonitoring;
    public String aiAlertsAdditionalInstructions = "";
    public GenericSimpleAgentLoop.RuntimeConfig aiAlertRuntimeConfig = defaultAIAlertRuntimeConfig();
    public int aiAlertHourOfDay = 3;
    public int aiAlertThreadCount = 4;

    public boolean aiFactsEnabled = true;
    public boolean aiFactsEnabledForAllAgents;
    public boolean aiFactsRestrictToAdvancedMonitoring;
    public String aiFactsAdditionalInstructions = "";
    public boolean estateFactsEnabled = true;
    public int aiFactsHourOfDay = 4;
    public int aiFactsThreadCount = 4;
    public boolean conversationBusinessKPIUseCustomLLM;
    public @Nullable String conversationBusinessKPIDefaultLLMId;

    /**
     * Builds a new RuntimeConfig on every call, with mode AI_SERVICES and all other options at
     * their RuntimeConfig defaults. Each settings object therefore gets its own config, and
     * editing one never changes another.
     */
    public static GenericSimpleAgentLoop.RuntimeConfig defaultAIAlertRuntimeConfig() {
        GenericSimpleAgentLoop.RuntimeConfig config = new GenericSimpleAgentLoop.RuntimeConfig();
        config.mode = GenericSimpleAgentLoop.Mode.AI_SERVICES;
        return config;
    }

    public @NonNull List<BusinessKPI> businessKPIs = new ArrayList<>();
    public @NonNull String modelCostCurrency = "USD";
    public @NonNull List<MiraModelPricingConfig> modelPricingModels = new ArrayList<>();

    public @Nullable String logFetchManagedDatasetConnectionName;

    public @NonNull String timezone = "UTC";
    public @NonNull DayOfWeek metricsWeekStartDay = DayOfWeek.MONDAY;

    /**
     * Selects how the general alert evaluation schedule is read: as a minute interval, as a cron
     * expression, or as INVALID.
     */
    @UIModel
    public enum AlertEvaluationScheduleMode {
        MINUTES,
        CRON,
        INVALID
    }

    @UIData
    public static final boolean DEFAULT_ALERT_EVALUATION_ENABLED = true;
    public boolean alertEvaluationEnabled = DEFAULT_ALERT_EVALUATION_ENABLED;
    public AlertEvaluationScheduleMode alertEvaluationScheduleMode = AlertEvaluationScheduleMode.MINUTES;
    @UIData
    public static final int DEFAULT_ALERT_EVALUATION_FREQUENCY_MINUTES = 10;
    @UIData
    public static final int MIN_ALERT_EVALUATION_FREQUENCY_MINUTES = 1;
    @UIData
    public static final int MAX_ALERT_EVALUATION_FREQUENCY_MINUTES = 60;
    /**
     * Read through AlertIntegerDeserializer, so a string such as "10", a boolean, an object or a
     * fractional number like 10.5 makes parsing fail instead of being coerced. Both 10.0 and 1e1
     * are accepted as 10. The same adapter also applies to the other three nullable alert
     * Integers.
     */
    @JsonAdapter(AlertIntegerDeserializer.class)
    public @Nullable Integer alertEvaluationFrequencyMinutes = DEFAULT_ALERT_EVALUATION_FREQUENCY_MINUTES;
    @UIData
    public static final String DEFAULT_ALERT_EVALUATION_CRON_EXPRESSION = "*/10 * * * *";
    public String alertEvaluationCronExpression = DEFAULT_ALERT_EVALUATION_CRON_EXPRESSION;
    /**
     * Minimum number of minutes a bucket must have existed before it is evaluated by alerts.
     */
    @UIData
    public static final int DEFAULT_MIN_BUCKET_AGE_FOR_EVALUATION_MINUTES = 2;
    @UIData
    public static final int MIN_ALLOWED_BUCKET_AGE_FOR_EVALUATION_MINUTES = 0;
    /**
     * 7 * 24 * 60 = 10080 minutes, one week.
     */
    @UIData
    public static final int MAX_ALLOWED_BUCKET_AGE_FOR_EVALUATION_MINUTES = 7 * 24 * 60;
    @JsonAdapter(AlertIntegerDeserializer.class)
    public @Nullable Integer minBucketAgeForEvaluationMinutes = DEFAULT_MIN_BUCKET_AGE_FOR_EVALUATION_MINUTES;
    @UIData
    public static final int DEFAULT_ALERT_EVALUATION_CATCH_UP_DEPTH = 3;
    @UIData
    public static final int MIN_ALERT_EVALUATION_CATCH_UP_DEPTH = 1;
    @UIData
    public static final int MAX_ALERT_EVALUATION_CATCH_UP_DEPTH = 30;
    @JsonAdapter(AlertIntegerDeserializer.class)
    public @Nullable Integer alertEvaluationCatchUpDepth = DEFAULT_ALERT_EVALUATION_CATCH_UP_DEPTH;
    @UIData
    public static final int DEFAULT_ALERT_HISTORY_RETENTION_DAYS = 30;
    @UIData
    public static final int MIN_ALERT_HISTORY_RETENTION_DAYS = 0;
    @JsonAdapter(AlertIntegerDeserializer.class)
    public @Nullable Integer alertHistoryRetentionDays = DEFAULT_ALERT_HISTORY_RETENTION_DAYS;
    public boolean sendReports = true;
    @UIData
    public static final int DEFAULT_NOTIFICATION_GROUP_WAIT_SECONDS = 2 * 60;
    public int notificationGroupWaitSeconds = DEFAULT_NOTIFICATION_GROUP_WAIT_SECONDS;
    @UIData
    public static final int DEFAULT_REPORT_SENDERS = 20;
    public int reportSenders = DEFAULT_REPORT_SENDERS;

    /**
     * Bounds are inclusive: with MIN 1 and MAX 60, the values 1 and 60 pass while 0 and 61 are
     * invalid. These checks take a primitive int, so passing a null Integer field throws
     * NullPointerException on unboxing; callers must handle null first.
     */
    public static boolean isInvalidAlertEvaluationFrequencyMinutes(int value) {
        return value < MIN_ALERT_EVALUATION_FREQUENCY_MINUTES || value > MAX_ALERT_EVALUATION_FREQUENCY_MINUTES;
    }

    /**
     * The valid range is 0 to 10080 inclusive, so 10081 is invalid.
     */
    public static boolean isInvalidMinBucketAgeForEvaluationMinutes(int value) {
        return value < MIN_ALLOWED_BUCKET_AGE_FOR_EVALUATION_MINUTES || value > MAX_ALLOWED_BUCKET_AGE_FOR_EVALUATION_MINUTES;
    }

    public static boolean isInvalidAlertEvaluationCatchUpDepth(int value) {
        return value < MIN_ALERT_EVALUATION_CATCH_UP_DEPTH || value > MAX_ALERT_EVALUATION_CATCH_UP_DEPTH;
    }

    /**
     * Only a lower bound applies: any value from 0 upward is valid, with no maximum.
     */
    public static boolean isInvalidAlertHistoryRetentionDays(int value) {
        return value < MIN_ALERT_HISTORY_RETENTION_DAYS;
    }

    public int operationsHistoryMaxCount = 100;

    /**
     * Writes an Integer as a plain JSON number. On reading, it rejects anything that is not an
     * exact 32-bit integer, so a bad alert setting fails the parse with a message instead of
     * becoming a rounded value.
     */
    public static class AlertIntegerDeserializer implements JsonDeserializer<Integer>, JsonSerializer<Integer> {
        @Override
        public JsonElement serialize(Integer src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src);
        }

        @Override
        public Integer deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                try {
                    // Going through BigDecimal keeps the check exact. intValueExact throws
                    // ArithmeticException for a non-zero fraction such as 2.5 or for a value
                    // outside int range such as 3000000000. Both cases are rethrown as
                    // JsonParseException naming the allowed range.
                    return json.getAsBigDecimal().intValueExact();
                } catch (ArithmeticException | NumberFormatException e) {
                    throw new JsonParseException("Alert settings require an integer between -2147483648 and 2147483647", e);
                }
            }
            // Reached for strings, booleans, arrays and objects, all of which are rejected.
            throw new JsonParseException("Alert settings require an integer");
        }
    }

    public @NonNull List<TopicModelingFamily> topicModelingFamilies = new ArrayList<>();

    /**
     * Time-bucketed values are Doubles, so validation also requires a whole number. With range 0
     * to 10080, the values 0.0 and 10080.0 pass, while 60.5, -1.0, NaN and infinity fail.
     */
    public static boolean isInvalidTimeBucketedAlertEvaluationSafetyDelayMinutes(double value) {
        return isNotWholeNumberInRange(value, MIN_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES, MAX_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES);
    }

    /**
     * Same whole-number rule, with the range 1 to 30 inclusive.
     */
    public static boolean isInvalidTimeBucketedAlertEvaluationCatchUpDepth(double value) {
        return isNotWholeNumberInRange(value, MIN_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH, MAX_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH);
    }

    /**
     * Keyed by string; the LinkedHashMap preserves insertion order when the thresholds are
     * iterated.
     */
    public @NonNull Map<String, KnownAgent.MonitoringMetricThreshold> monitoringMetricThresholds = new LinkedHashMap<>();

    /** IANA zone (e.g. {@code "Europe/Paris"}) used for metrics computation. */
    public @NonNull String metricsComputationTimezone ="UTC";
    /**
     * These initializers use static constants declared further down. That is legal because static
     * fields are initialized with the class, before any instance field initializer runs.
     * Double.valueOf widens the long 60 and the int 3 to 60.0 and 3.0.
     */
    public boolean timeBucketedAlertEvaluationEnabled = DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_ENABLED;
    public @Nullable Double timeBucketedAlertEvaluationDelayMinutes = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES);
    public @Nullable Double timeBucketedAlertEvaluationCatchUpDepth = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH);

    /** Enables optional dynamic dimensions attached to agents. */
    public boolean dynamicAgentFieldsEnabled = false;

    /** Dynamic agent fields config formatted as JSON text. */
    public @NonNull String dynamicAgentFieldsConfigJson = "";

    /** Code environment used for dynamic agent fields. */
    public CodeEnvSelection dynamicAgentFieldsCodeEnvSelection = CodeEnvSelection.builtInEnvSelection();
    @UIData
    public static final long MIN_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 0;
    /**
     * 10080 minutes, one week.
     */
    @UIData
    public static final long MAX_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 7 * 24 * 60;

    /**
     * Checks run in order. Non-finite values fail first. Next, any value that differs from its
     * nearest whole number fails: Math.rint(2.5) is 2.0, so 2.5 fails. Last come the inclusive
     * bounds, with the long min and max widened to double. With min 1 and max 30, 30.0 passes and
     * 31.0 fails.
     */
    private static boolean isNotWholeNumberInRange(double value, long min, long max) {
        return !Double.isFinite(value) || value != Math.rint(value) || value < min || value > max;
    }
    @UIData
    public static final int MIN_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 1;
    @UIData
    public static final int MAX_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 30;

    @UIData
    public static final boolean DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_ENABLED = true;
    @UIData
    public static final long DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_SAFETY_DELAY_MINUTES = 60;
    @UIData
    public static final int DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CATCH_UP_DEPTH = 3;

    public TimeBucketedAlertEvaluationScheduleMode timeBucketedAlertEvaluationScheduleMode = TimeBucketedAlertEvaluationScheduleMode.MINUTES;
    /**
     * Defaults to 10.0, widened from the int constant.
     */
    public @Nullable Double timeBucketedAlertEvaluationFrequencyMinutes = Double.valueOf(DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES);
    public String timeBucketedAlertEvaluationCronExpression = DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CRON_EXPRESSION;

    public List<String> toolDynamicFieldsExcludedFromInference = new ArrayList<>();

    @UIModel
    public enum TimeBucketedAlertEvaluationScheduleMode {
        MINUTES,
        CRON,
        INVALID
    }
    @UIData
    public static final int DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_FREQUENCY_MINUTES = 10;
    @UIData
    public static final String DEFAULT_TIME_BUCKETED_ALERT_EVALUATION_CRON_EXPRESSION = "*/10 * * * *";
}
