package com.daltetra.dip.server.services;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.KnownAgentsGlobalConfig;
import com.daltetra.dip.mira.MiraMonitoringThresholdService;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraSettingsService {
    /**
     * Fallback used by normalizeSettings when the stored timezone is blank; it then goes through
     * ZoneId.of like any other value.
     */
    public static final String DEFAULT_METRICS_COMPUTATION_TIMEZONE = "UTC";
    public static final DayOfWeek DEFAULT_METRICS_WEEK_START_DAY = DayOfWeek.MONDAY;
    /**
     * Fallback for a blank currency; normalizeSettings rejects anything longer than three
     * characters, so this must fit that limit.
     */
    public static final String DEFAULT_MODEL_COST_CURRENCY = "USD";

    @Autowired
    private MiraSettingsDAO miraSettingsDAO;

    @Autowired
    private MiraModelPricingService miraModelPricingService;

    @Autowired
    private MiraMonitoringThresholdService miraMonitoringThresholdService;

    @Autowired
    private TransactionService transactionService;

    /**
     * Normalized settings shared by all readers; null means not loaded yet or invalidated. It is
     * read and written only inside synchronized methods, so the instance monitor guards it.
     */
    private MiraSettings cachedSettings;

    /**
     * Deep-copies the cache so callers can change the result freely; the nested call to
     * getSettingsUnsafe re-enters the same monitor.
     */
    public synchronized @NonNull MiraSettings getSettings() throws IOException {
        return JSON.deepCopy(getSettingsUnsafe());
    }

    /**
     * Returns the cached object itself, so any change a caller makes is seen by every later
     * reader. If the DAO read or normalization throws, the cache stays null and the next call
     * tries again.
     */
    public synchronized @NonNull MiraSettings getSettingsUnsafe() throws IOException {
        if (cachedSettings == null) {
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                // normalizeSettings mutates and returns the DAO's object; the deep copy keeps the
                // cache apart from that instance.
                cachedSettings = JSON.deepCopy(normalizeSettings(miraSettingsDAO.get()));
            }
        }
        return cachedSettings;
    }

    /**
     * Copies only the fields the agent page needs into a fresh MiraSettings; others keep a new
     * object's values. Collections get new containers so adding or removing items does not reach
     * the copy taken by getSettings.
     */
    public @NonNull MiraSettings getAgentPageSettings() throws IOException {
        var settings = getSettings();
        var agentPageSettings = new MiraSettings();
        agentPageSettings.metricsComputationTimezone = settings.metricsComputationTimezone;
        agentPageSettings.metricsWeekStartDay = settings.metricsWeekStartDay;
        agentPageSettings.timeBucketedAlertEvaluationEnabled = settings.timeBucketedAlertEvaluationEnabled;
        agentPageSettings.timeBucketedAlertEvaluationScheduleMode = settings.timeBucketedAlertEvaluationScheduleMode;
        agentPageSettings.timeBucketedAlertEvaluationFrequencyMinutes = settings.timeBucketedAlertEvaluationFrequencyMinutes;
        agentPageSettings.timeBucketedAlertEvaluationCronExpression = settings.timeBucketedAlertEvaluationCronExpression;
        agentPageSettings.timeBucketedAlertEvaluationDelayMinutes = settings.timeBucketedAlertEvaluationDelayMinutes;
        agentPageSettings.timeBucketedAlertEvaluationCatchUpDepth = settings.timeBucketedAlertEvaluationCatchUpDepth;
        agentPageSettings.businessKPIs = new ArrayList<>(settings.businessKPIs);
        agentPageSettings.modelCostCurrency = settings.modelCostCurrency;
        agentPageSettings.modelPricingModels = new ArrayList<>(settings.modelPricingModels);
        agentPageSettings.monitoringMetricThresholds = new LinkedHashMap<>(settings.monitoringMetricThresholds);
        agentPageSettings.dynamicAgentFieldsEnabled = settings.dynamicAgentFieldsEnabled;
        agentPageSettings.dynamicAgentFieldsConfigJson = settings.dynamicAgentFieldsConfigJson;
        agentPageSettings.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
        agentPageSettings.toolDynamicFields = new ArrayList<>(settings.toolDynamicFields);
        agentPageSettings.toolDynamicFieldsExcludedFromInference = new ArrayList<>(settings.toolDynamicFieldsExcludedFromInference);
        return agentPageSettings;
    }

    /**
     * The Databricks per-DBU default comes from DatabricksMiraInfra, not from the stored settings;
     * the rest is copied from a deep copy of the cache.
     */
    public KnownAgentsGlobalConfig getKnownAgentsGlobalConfig() throws IOException {
        var settings = getSettings();
        var config = new KnownAgentsGlobalConfig();
        config.businessKPIs = new ArrayList<>(settings.businessKPIs);
        config.modelCostCurrency = settings.modelCostCurrency;
        config.databricksDefaultCurrencyPerDbu = DatabricksMiraInfra.getDefaultCurrencyPerDbu();
        config.dynamicAgentFieldsEnabled = settings.dynamicAgentFieldsEnabled;
        config.dynamicAgentFieldsConfigJson = settings.dynamicAgentFieldsConfigJson;
        config.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
        return config;
    }

    /**
     * Null input is saved as a fully defaulted settings object. Normalization and KPI validation
     * can throw before anything is written, so invalid input is never passed to the DAO. The
     * object passed in is mutated by normalization.
     */
    public @NonNull MiraSettings saveSettings(@Nullable MiraSettings settings) throws IOException {
        var normalized = normalizeSettings(settings);
        // Null KPI entries are skipped here and stay in the list that gets saved.
        normalized.businessKPIs.stream()
            .filter(Objects::nonNull)
            .forEach(miraMonitoringThresholdService::validateBusinessKPIDefinition);
        // The returned copy is taken before saving, so the caller's result is detached from the
        // object handed to the DAO.
        var saved = Objects.requireNonNull(JSON.deepCopy(normalized), "Deep-copying normalized MIRA settings returned null");
        miraSettingsDAO.save(normalized);
        return saved;
    }

    /**
     * The next getSettings or getSettingsUnsafe call reloads and renormalizes from the DAO.
     */
    public synchronized void invalidateCache() {
        cachedSettings = null;
    }

    /**
     * A new list over families from a deep copy, so changing the list or its elements leaves the
     * cache untouched.
     */
    public List<TopicModelingFamily> listTopicModelingFamilies() throws IOException {
        return new ArrayList<>(getSettings().topicModelingFamilies);
    }

    /**
     * A blank id fails before any lookup. Matching is exact and case-sensitive; with normalized
     * settings ids are unique, so at most one family matches.
     */
    public TopicModelingFamily getTopicModelingFamily(String familyId) throws IOException {
        if (StringUtils.isBlank(familyId)) {
            throw new IllegalArgumentException("Topic modeling family ID is required");
        }

        return listTopicModelingFamilies().stream()
            .filter(family -> StringUtils.equals(family.id, familyId))
            .findFirst()
            .orElseThrow(() -> new IllegalArgumentException("Unknown topic modeling family: " + familyId));
    }

    /**
     * Exposes a subset of the settings and adds a revision hash. Fields that are null stay null,
     * and the nested codeEnvSelection keeps null envMode and envName when no selection is stored.
     */
    public GlobalSettings toPublicSettings(MiraSettings internal) {
        var dto = new GlobalSettings();
        dto.metricsComputationTimezone = internal.metricsComputationTimezone;
        dto.metricsWeekStartDay = internal.metricsWeekStartDay == null ? null : internal.metricsWeekStartDay.name();
        dto.logFetchManagedDatasetConnectionName = internal.logFetchManagedDatasetConnectionName;
        dto.dynamicAgentFields.enabled = internal.dynamicAgentFieldsEnabled;
        dto.dynamicAgentFields.configJson = internal.dynamicAgentFieldsConfigJson;
        if (internal.dynamicAgentFieldsCodeEnvSelection != null) {
            dto.dynamicAgentFields.codeEnvSelection.envMode = internal.dynamicAgentFieldsCodeEnvSelection.envMode.name();
            dto.dynamicAgentFields.codeEnvSelection.envName = internal.dynamicAgentFieldsCodeEnvSelection.envName;
        }
        // The hash is taken while revision is still null, so it covers only the exposed fields and
        // changes whenever any of them changes.
        dto.revision = DigestUtils.sha256Hex(JSON.json(dto));
        return dto;
    }

    /**
     * Maps the KPI type enum to its name, keeping null as null; other fields copy straight across.
     */
    public BusinessKPI toPublicBusinessKPI(com.daltetra.dip.mira.datamodel.BusinessKPI internal) {
        var dto = new BusinessKPI();
        dto.id = internal.id;
        dto.label = internal.label;
        dto.description = internal.description;
        dto.type = internal.type == null ? null : internal.type.name();
        dto.higherIsBetter = internal.higherIsBetter;
        dto.warningThreshold = internal.warningThreshold;
        dto.criticalThreshold = internal.criticalThreshold;
        return dto;
    }

    /**
     * Enum.valueOf is exact and case-sensitive, so a type string such as "ratio" where the
     * constant is "RATIO" throws IllegalArgumentException; null maps to null.
     */
    public com.daltetra.dip.mira.datamodel.BusinessKPI toInternalBusinessKPI(BusinessKPI dto) {
        var internal = new com.daltetra.dip.mira.datamodel.BusinessKPI();
        internal.id = dto.id;
        internal.label = dto.label;
        internal.description = dto.description;
        internal.type = dto.type == null
            ? null
            : com.daltetra.dip.mira.datamodel.BusinessKPI.Type.valueOf(dto.type);
        internal.higherIsBetter = dto.higherIsBetter;
        internal.warningThreshold = dto.warningThreshold;
        internal.criticalThreshold = dto.criticalThreshold;
        return internal;
    }

    /**
     * Maps topicArity to its enum name; the other fields copy as they are.
     */
    public TopicFamily toPublicTopicFamily(TopicModelingFamily internal) {
        var dto = new TopicFamily();
        dto.id = internal.id;
        dto.name = internal.name;
        dto.completionLLMId = internal.completionLLMId;
        dto.embeddingLLMId = internal.embeddingLLMId;
        dto.topicArity = internal.topicArity == null ? null : internal.topicArity.name();
        dto.trainingProjectKey = internal.trainingProjectKey;
        dto.trainingLookbackDays = internal.trainingLookbackDays;
        dto.trainingMaxDataPoints = internal.trainingMaxDataPoints;
        dto.trainedModelFolderRef = internal.trainedModelFolderRef;
        return dto;
    }

    /**
     * An unknown topicArity name throws IllegalArgumentException from valueOf. Zero lookback or
     * data point counts pass through here and are only replaced when
     * normalizeTopicModelingFamilies runs.
     */
    public TopicModelingFamily toInternalTopicFamily(TopicFamily dto) {
        var internal = new TopicModelingFamily();
        internal.id = dto.id;
        internal.name = dto.name;
        internal.completionLLMId = dto.completionLLMId;
        internal.embeddingLLMId = dto.embeddingLLMId;
        internal.topicArity = dto.topicArity == null
            ? null
            : TopicModelingFamily.TopicArity.valueOf(dto.topicArity);
        internal.trainingProjectKey = dto.trainingProjectKey;
        internal.trainingLookbackDays = dto.trainingLookbackDays;
        internal.trainingMaxDataPoints = dto.trainingMaxDataPoints;
        internal.trainedModelFolderRef = dto.trainedModelFolderRef;
        return internal;
    }

    /**
     * Fills defaults and validates in place, returning the same object, or a new one for null
     * input. The first invalid field throws IllegalArgumentException and leaves the object partly
     * normalized. Only null values are replaced for the numeric schedule fields, so zero or
     * negative values are kept.
     */
    public MiraSettings normalizeSettings(@Nullable MiraSettings settings) {
        var normalized = settings == null ? new MiraSettings() : settings;
        if (normalized.logFetchManagedDatasetConnectionName == null) {
            normalized.logFetchManagedDatasetConnectionName = "";
        }
        // Example: " Europe/Paris " is trimmed to "Europe/Paris"; null or "  " becomes "UTC".
        String metricsComputationTimezone = StringUtils.defaultIfBlank(normalized.metricsComputationTimezone, DEFAULT_METRICS_COMPUTATION_TIMEZONE).trim();
        try {
            normalized.metricsComputationTimezone = ZoneId.of(metricsComputationTimezone).getId();
        } catch (DateTimeException e) {
            // The message shows the field before trimming, because the normalized value has not
            // been assigned yet.
            throw new IllegalArgumentException("Invalid MIRA metrics computation timezone: " + normalized.metricsComputationTimezone, e);
        }
        if (normalized.metricsWeekStartDay == null) {
            normalized.metricsWeekStartDay = DEFAULT_METRICS_WEEK_START_DAY;
        }
        if (normalized.timeBucketedAlertEvaluationScheduleMode == null) {
            // A missing mode becomes MINUTES, the data model's default, so the defaults below schedule it.
            normalized.timeBucketedAlertEvaluationScheduleMode = MiraSettings.TimeBucketedAlertEvaluationScheduleMode.MINUTES;
        }
        if (normalized.timeBucketedAlertEvaluationFrequencyMinutes == null) {
            // Ten-minute default, matching the default cron expression below.
            normalized.timeBucketedAlertEvaluationFrequencyMinutes = 10.0;
        }
        // A blank cron becomes every ten minutes; any given value is trimmed.
        normalized.timeBucketedAlertEvaluationCronExpression = StringUtils.defaultIfBlank(
            normalized.timeBucketedAlertEvaluationCronExpression,
            "*/10 * * * *"
        ).trim();
        if (normalized.timeBucketedAlertEvaluationDelayMinutes == null) {
            normalized.timeBucketedAlertEvaluationDelayMinutes = 60.0;
        }
        if (normalized.timeBucketedAlertEvaluationCatchUpDepth == null) {
            normalized.timeBucketedAlertEvaluationCatchUpDepth = 3.0;
        }
        if (normalized.businessKPIs == null) {
            normalized.businessKPIs = new ArrayList<>();
        }
        // Example: "eur " trims to "eur" and passes; "EURO" has four characters and throws. Case
        // is left as given.
        normalized.modelCostCurrency = StringUtils.defaultIfBlank(normalized.modelCostCurrency, DEFAULT_MODEL_COST_CURRENCY).trim();
        if (normalized.modelCostCurrency.length() > 3) {
            throw new IllegalArgumentException("MIRA model cost currency must contain at most three characters");
        }
        normalized.modelPricingModels = miraModelPricingService.normalizePricingModels(normalized.modelPricingModels);
        if (normalized.toolDynamicFields == null) {
            normalized.toolDynamicFields = new ArrayList<>();
        }
        if (normalized.toolDynamicFieldsExcludedFromInference == null) {
            normalized.toolDynamicFieldsExcludedFromInference = new ArrayList<>();
        }
        // Runs before threshold validation, so a bad family fails first.
        normalizeTopicModelingFamilies(normalized);
        if (normalized.monitoringMetricThresholds == null) {
            normalized.monitoringMetricThresholds = new LinkedHashMap<>();
        }
        // Every key and value pair is validated; an empty map passes.
        normalized.monitoringMetricThresholds.forEach(miraMonitoringThresholdService::validateGlobalThreshold);
        return normalized;
    }

    /**
     * Drops null families, fills defaults on each, and checks the required fields and that ids are
     * unique. A null list becomes an empty mutable list.
     */
    public void normalizeTopicModelingFamilies(MiraSettings settings) {
        if (settings.topicModelingFamilies == null) {
            settings.topicModelingFamilies = new ArrayList<>();
            return;
        }

        Set<String> seenFamilyIds = new HashSet<>();
        // peek does the per-family work as toList consumes the stream; seenFamilyIds is filled in
        // list order, so the second of two equal ids is the one reported.
        settings.topicModelingFamilies = settings.topicModelingFamilies.stream()
            .filter(Objects::nonNull)
            .peek(family -> normalizeTopicModelingFamily(family, seenFamilyIds))
            .toList();
        // Stream.toList returns an unmodifiable list; copying it keeps topicModelingFamilies
        // editable for later code.
        settings.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
    }

    /**
     * Defaults are applied before the checks, so a family that fails has already been changed.
     * Example: lookback 0 becomes 90 and max data points -5 becomes 10000. Checks run in order:
     * id, uniqueness, name, completion LLM, embedding LLM.
     */
    private void normalizeTopicModelingFamily(TopicModelingFamily family, Set<String> seenFamilyIds) {
        if (family.topicArity == null) {
            family.topicArity = TopicModelingFamily.TopicArity.SINGLE;
        }
        if (family.trainingLookbackDays <= 0) {
            family.trainingLookbackDays = 90;
        }
        if (family.trainingMaxDataPoints <= 0) {
            family.trainingMaxDataPoints = 10_000;
        }
        if (StringUtils.isBlank(family.id)) {
            throw new IllegalArgumentException("Topic modeling family ID is required");
        }
        // Set.add returns false for an id seen earlier in this list; the comparison is exact, so
        // "a" and "A" both pass.
        if (!seenFamilyIds.add(family.id)) {
            throw new IllegalArgumentException("Duplicate topic modeling family ID: " + family.id);
        }
        if (StringUtils.isBlank(family.name)) {
            throw new IllegalArgumentException("Topic modeling family name is required for family " + family.id);
        }
        if (StringUtils.isBlank(family.completionLLMId)) {
            throw new IllegalArgumentException("Completion LLM is required for topic modeling family " + family.id);
        }
        if (StringUtils.isBlank(family.embeddingLLMId)) {
            throw new IllegalArgumentException("Embedding LLM is required for topic modeling family " + family.id);
        }
    }

    @PartOfPublicAPI
    public static class GlobalSettings {
        public String revision;
        public String metricsComputationTimezone;
        public String metricsWeekStartDay;
        public String logFetchManagedDatasetConnectionName;
        public DynamicAgentFieldsConfiguration dynamicAgentFields = new DynamicAgentFieldsConfiguration();
    }

    @PartOfPublicAPI
    public static class GlobalSettingsUpdate {
        public String expectedRevision;
        public boolean confirmMetricReset;
        public String metricsComputationTimezone;
        public String metricsWeekStartDay;
        public String logFetchManagedDatasetConnectionName;
        public DynamicAgentFieldsConfiguration dynamicAgentFields = new DynamicAgentFieldsConfiguration();
    }

    @PartOfPublicAPI
    public static class DynamicAgentFieldsConfiguration {
        public Boolean enabled;
        public String configJson;
        public DynamicAgentFieldsCodeEnvSelection codeEnvSelection = new DynamicAgentFieldsCodeEnvSelection();
    }

    @PartOfPublicAPI
    public static class DynamicAgentFieldsCodeEnvSelection {
        public String envMode;
        public String envName;
    }

    @PartOfPublicAPI
    public static class MetricResetImpact {
        public boolean confirmationRequired;
        public boolean deleteAllPlatformMetrics;
        public boolean deleteWeeklyPlatformMetrics;
        public String currentRevision;
    }

    @PartOfPublicAPI
    public static class BusinessKPI {
        public String id;
        public String label;
        public String description;
        public String type;
        public boolean higherIsBetter;
        public @Nullable Double warningThreshold;
        public @Nullable Double criticalThreshold;
    }

    @PartOfPublicAPI
    public static class TopicFamily {
        public String id;
        public String name;
        public String completionLLMId;
        public String embeddingLLMId;
        public String topicArity;
        public String trainingProjectKey;
        public long trainingLookbackDays;
        public long trainingMaxDataPoints;
        public String trainedModelFolderRef;
    }
}
