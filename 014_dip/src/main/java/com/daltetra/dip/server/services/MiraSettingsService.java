/*
 * Reads, validates and stores the MIRA settings and the global alerting settings, and manages the
 * alert configurations kept in the latter. The _AutoTXN readers wrap one DAO read in
 * transactionService.retrieveOrBeginRead() and close it before returning. saveSettings and the
 * alert-configuration writers run inside a caller's write transaction and defer follow-up work to
 * post-commit callbacks, so the reporter executor and alert reconciliation act only after a
 * commit. normalizeSettings fills defaults and rejects invalid values, both before saving and when
 * loading the synchronized in-memory cache behind getSettingsUnsafe, which invalidateCache clears.
 * The nested classes are public API shapes, and the to* methods map between them and the internal
 * data model.
 */
package com.daltetra.dip.server.services;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.ai.loop.GenericSimpleAgentLoop;
import com.daltetra.dip.code.CodeEnvSelection;
import com.daltetra.dip.mira.KnownAgentsGlobalConfig;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraRiskAlertAssociationService;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertReporterExecutor;
import com.daltetra.dip.mira.alerting.ai.AIAlertingService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.mira.opentelemetry.OpenTelemetryTraceDispatcher;
import com.daltetra.dip.mira.topicmodeling.TopicModelingFamily;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.IPermissionsService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import java.util.LinkedHashMap;

@Service
public class MiraSettingsService {
    /**
     * Fallback that normalizeSettings stores when the timezone is null or blank.
     */
    public static final String DEFAULT_TIMEZONE = "UTC";
    /**
     * Stored by normalizeSettings when metricsWeekStartDay is null.
     */
    public static final DayOfWeek DEFAULT_METRICS_WEEK_START_DAY = DayOfWeek.MONDAY;
    /**
     * Substituted by normalizeSettings for a blank currency; it must stay within the
     * three-character limit that the same method enforces.
     */
    public static final String DEFAULT_MODEL_COST_CURRENCY = "USD";

    @Autowired
    private MiraSettingsDAO miraSettingsDAO;

    @Autowired
    private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;

    @Autowired
    private MiraAlertReporterExecutor reporterExecutor;

    @Autowired
    private MiraModelPricingService miraModelPricingService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private IPermissionsService permissionsService;

    @Autowired
    private AlertConfigurationService alertConfigurationService;

    @Autowired
    private MiraRiskAlertAssociationService riskAlertAssociationService;

    @Autowired
    @Lazy
    private AlertConfigurationReconciliationService alertConfigurationReconciliationService;

    /**
     * The read transaction is closed by the try block before the caller receives the object, so
     * any later use of it happens outside that transaction.
     */
    public @NonNull MiraSettings getSettings_AutoTXN() throws IOException {
        try (Transaction __ = transactionService.retrieveOrBeginRead()) {
            return miraSettingsDAO.get();
        }
    }

    /**
     * Most readers below build on this variant.
     */
    public @NonNull MiraSettings getSettingsUnsafe_AutoTXN() throws IOException {
        try (Transaction __ = transactionService.retrieveOrBeginRead()) {
            return miraSettingsDAO.getUnsafe();
        }
    }

    public @NonNull MiraGlobalAlertingSettings getGlobalAlertingSettings_AutoTXN() throws IOException {
        try (Transaction __ = transactionService.retrieveOrBeginRead()) {
            return globalAlertingSettingsDAO.get();
        }
    }

    public @NonNull MiraGlobalAlertingSettings getGlobalAlertingSettingsUnsafe_AutoTXN() throws IOException {
        try (Transaction __ = transactionService.retrieveOrBeginRead()) {
            return globalAlertingSettingsDAO.getUnsafe();
        }
    }

    /**
     * Get a {@link MiraSettings} object for the MIRA's "Agents" page.
     *
     * @return the {@link MiraSettings} object for the Agents page.
     * @throws IOException when an IO error occurs.
     */
    public @NonNull MiraSettings getAgentPageSettings_AutoTXN() throws IOException {
        // The result comes from the DAO directly, not from the normalized cache, so the copies
        // below need each source list to be non-null; new ArrayList throws NullPointerException on
        // null.
        MiraSettings settings = getSettingsUnsafe_AutoTXN();

        // Return a copy holding only the fields used by the Agents page
        MiraSettings agentPageSettings = new MiraSettings();
        agentPageSettings.timezone = settings.timezone;
        agentPageSettings.metricsWeekStartDay = settings.metricsWeekStartDay;
        agentPageSettings.alertEvaluationEnabled = settings.alertEvaluationEnabled;
        agentPageSettings.alertEvaluationScheduleMode = settings.alertEvaluationScheduleMode;
        agentPageSettings.alertEvaluationFrequencyMinutes = settings.alertEvaluationFrequencyMinutes;
        agentPageSettings.alertEvaluationCronExpression = settings.alertEvaluationCronExpression;
        agentPageSettings.minBucketAgeForEvaluationMinutes = settings.minBucketAgeForEvaluationMinutes;
        agentPageSettings.alertEvaluationCatchUpDepth = settings.alertEvaluationCatchUpDepth;
        agentPageSettings.alertHistoryRetentionDays = settings.alertHistoryRetentionDays;
        agentPageSettings.conversationBusinessKPIDefaultLLMId = settings.conversationBusinessKPIDefaultLLMId;
        agentPageSettings.conversationBusinessKPIUseCustomLLM = settings.conversationBusinessKPIUseCustomLLM;
        // The lists are copied into new ArrayLists, so adding or removing entries on the returned
        // object leaves the loaded settings' lists unchanged; the elements themselves are shared.
        agentPageSettings.businessKPIs = new ArrayList<>(settings.businessKPIs);
        agentPageSettings.modelCostCurrency = settings.modelCostCurrency;
        agentPageSettings.modelPricingModels = new ArrayList<>(settings.modelPricingModels);
        // agentDynamicFields is assigned, not copied, so the returned object shares this instance
        // with the loaded settings.
        agentPageSettings.agentDynamicFields = settings.agentDynamicFields;
        agentPageSettings.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
        agentPageSettings.toolDynamicFields = new ArrayList<>(settings.toolDynamicFields);
        return agentPageSettings;
    }

    public @NonNull String getTimezone_AutoTXN() throws IOException {
        return getSettingsUnsafe_AutoTXN().timezone;
    }

    /**
     * Falls back to 30 days when nothing is stored or
     * MiraSettings.isInvalidAlertHistoryRetentionDays rejects the value; for example null gives
     * 30, while a valid 60 is returned as 60L through int-to-long widening.
     */
    public long getEffectiveAlertHistoryRetentionDays_AutoTXN() throws IOException {
        Integer configuredDays = getSettingsUnsafe_AutoTXN().alertHistoryRetentionDays;
        if (configuredDays == null || MiraSettings.isInvalidAlertHistoryRetentionDays(configuredDays)) {
            return 30L;
        }
        return configuredDays;
    }

    /**
     * Combines the stored settings with defaults read from DatabricksMiraInfra and
     * OpenTelemetryTraceDispatcher, plus the AI-alert-services-disabled flag that
     * AIAlertingService computes from the same settings.
     */
    public KnownAgentsGlobalConfig getKnownAgentsGlobalConfig_AutoTXN() throws IOException {
        MiraSettings settings = getSettingsUnsafe_AutoTXN();
        KnownAgentsGlobalConfig config = new KnownAgentsGlobalConfig();
        config.businessKPIs = new ArrayList<>(settings.businessKPIs);
        config.modelCostCurrency = settings.modelCostCurrency;
        config.logFetchManagedDatasetConnectionName = settings.logFetchManagedDatasetConnectionName;
        config.timezone = settings.timezone;
        config.databricksDefaultCurrencyPerDbu = DatabricksMiraInfra.getDefaultCurrencyPerDbu();
        config.openTelemetryDefaultFlushIntervalMs = OpenTelemetryTraceDispatcher.getDefaultFlushIntervalMs();
        config.openTelemetryDefaultFlushBytes = OpenTelemetryTraceDispatcher.getDefaultFlushBytes();
        config.agentDynamicFields = settings.agentDynamicFields;
        config.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
        config.conversationBusinessKPIDefaultLLMId = settings.conversationBusinessKPIDefaultLLMId;
        config.conversationBusinessKPIUseCustomLLM = settings.conversationBusinessKPIUseCustomLLM;
        config.aiFactsEnabled = settings.aiFactsEnabled;
        config.aiAlertServicesDisabled = AIAlertingService.aiServicesDisabled(settings);
        return config;
    }

    /**
     * Needs an open write transaction, because TransactionContext.retrieveWrite() registers the
     * post-commit step. The steps run in order: normalize and validate (which changes the argument
     * in place), check the operations-history limit, validate KPI edits against the stored list,
     * then save. Any exception thrown before the save call leaves the stored settings unchanged.
     */
    public @NonNull MiraSettings saveSettings(@Nullable MiraSettings settings) throws IOException {
        MiraSettings normalized = normalizeSettings(settings);
        if (normalized.operationsHistoryMaxCount < 1) {
            throw new IllegalArgumentException("Operations history limit must be a positive integer");
        }
        MiraSettings current = miraSettingsDAO.getUnsafe();
        // Compares the currently stored KPIs with the new list; any exception it throws stops the
        // save.
        com.daltetra.dip.mira.datamodel.BusinessKPI.validateEdit(current.businessKPIs, normalized.businessKPIs);
        // The two values are copied into locals, so the post-commit lambda uses exactly what was
        // saved even if a caller later changes the returned object.
        boolean sendReports = normalized.sendReports;
        int reportSenders = normalized.reportSenders;
        miraSettingsDAO.save(normalized);
        // The reporter executor is reconfigured only after the commit, so a save whose transaction
        // does not commit leaves report sending as it was.
        TransactionContext.retrieveWrite().onPostCommit(() -> reporterExecutor.configure(sendReports, reportSenders));
        return normalized;
    }

    public List<AlertConfigurationService.ConfigurableMetric> listAlertConfigurationMetrics(AuthCtx authCtx) throws Exception {
        // Metrics come from the stored settings, with both remaining arguments passed as null.
        checkUniversalAlertConfigurationAccess(authCtx);
        return alertConfigurationService.listMetrics(miraSettingsDAO.getUnsafe(), null, null);
    }

    /**
     * Each configuration returned by the DAO gets associatedMitigations set to the mitigations
     * readable by authCtx; these are the DAO's objects, not copies made here.
     */
    public List<AlertConfiguration> listAlertConfigurations(AuthCtx authCtx) throws Exception {
        checkUniversalAlertConfigurationAccess(authCtx);
        List<AlertConfiguration> result = new ArrayList<>();
        for (AlertConfiguration configuration : globalAlertingSettingsDAO.get().alertConfigurations) {
            configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
            result.add(configuration);
        }
        return result;
    }

    public AlertConfiguration getAlertConfiguration(AuthCtx authCtx, String configurationId) throws Exception {
        checkUniversalAlertConfigurationAccess(authCtx);
        AlertConfiguration configuration = AlertConfigurationService.get(globalAlertingSettingsDAO.get().alertConfigurations, configurationId);
        configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
        return configuration;
    }

    /**
     * A context with an associated DSS user passes; only a context without one goes through
     * permissionsService.checkAdmin.
     */
    private void checkUniversalAlertConfigurationAccess(AuthCtx authCtx) throws Exception {
        if (authCtx.getAssociatedDSSUser() == null) {
            permissionsService.checkAdmin(authCtx);
        }
    }

    public void checkAlertConfigurationWrite(AuthCtx authCtx) throws Exception {
        permissionsService.checkAdmin(authCtx);
    }

    /**
     * The agent-review subject is rejected before the permission check. The configuration is then
     * added to the loaded list through alertConfigurationService.create, and the whole global
     * alerting settings object is saved, with reconciliation deferred to commit.
     */
    public AlertConfiguration createAlertConfiguration(AuthCtx authCtx, AlertConfiguration configuration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(configuration.subjectId),
                "Agent review alerts require an agent target");
        checkAlertConfigurationWrite(authCtx);
        MiraGlobalAlertingSettings settings = globalAlertingSettingsDAO.get();
        alertConfigurationService.create(settings.alertConfigurations, configuration);
        saveAlertConfigurations(settings, transaction);
        return configuration;
    }

    /**
     * The updated configuration is passed to unlink before saving, and associatedMitigations is
     * reloaded afterwards so the response reflects the state after the unlink.
     */
    public AlertConfiguration updateAlertConfiguration(AuthCtx authCtx, String configurationId, AlertConfiguration configuration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(configuration.subjectId),
                "Agent review alerts require an agent target");
        permissionsService.checkAdmin(authCtx);
        MiraGlobalAlertingSettings settings = globalAlertingSettingsDAO.get();
        alertConfigurationService.update(settings.alertConfigurations, configurationId, configuration);
        riskAlertAssociationService.unlink(authCtx, configuration, null, true);
        saveAlertConfigurations(settings, transaction);
        configuration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, configuration);
        return configuration;
    }

    public AlertConfiguration replaceAlertConfiguration(AuthCtx authCtx, String configurationId, AlertConfiguration configuration,
            RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(configuration.subjectId),
                "Agent review alerts require an agent target");
        permissionsService.checkAdmin(authCtx);
        MiraGlobalAlertingSettings settings = globalAlertingSettingsDAO.get();
        // The stored entry is fetched and unlinked before replace runs, so the unlink acts on the
        // configuration as it was before the new one takes its place.
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(settings.alertConfigurations, configurationId),
                null,
                false);
        alertConfigurationService.replace(settings.alertConfigurations, configurationId, configuration);
        saveAlertConfigurations(settings, transaction);
        return configuration;
    }

    public void deleteAlertConfiguration(AuthCtx authCtx, String configurationId, RWTransaction transaction) throws Exception {
        permissionsService.checkAdmin(authCtx);
        MiraGlobalAlertingSettings settings = globalAlertingSettingsDAO.get();
        // Unlinking runs before delete, while the configuration can still be found by its ID in
        // the stored list.
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(settings.alertConfigurations, configurationId),
                null,
                false);
        alertConfigurationService.delete(settings.alertConfigurations, configurationId);
        saveAlertConfigurations(settings, transaction);
    }

    /**
     * Saves the whole global alerting settings object, then defers reconcileCurrentConfiguration
     * until the caller's transaction commits, so reconciliation reads the committed alert
     * configurations.
     */
    private void saveAlertConfigurations(MiraGlobalAlertingSettings settings, RWTransaction transaction) throws IOException {
        globalAlertingSettingsDAO.save(settings);
        transaction.onPostCommit(alertConfigurationReconciliationService::reconcileCurrentConfiguration);
    }

    /**
     * Each call returns a new list, so callers may add or remove entries without touching the
     * loaded settings.
     */
    public List<TopicModelingFamily> listTopicModelingFamilies() throws IOException {
        return new ArrayList<>(getSettingsUnsafe_AutoTXN().topicModelingFamilies);
    }

    /**
     * A blank ID is rejected first. Otherwise a linear search returns the first family with an
     * exactly equal ID; for example "a" against families "b" and "a" returns the second. No match
     * raises IllegalArgumentException.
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
     * Changes and returns the same object: fetchedRevision becomes the SHA-256 hex string (64
     * characters) of the compact JSON serialization. Any change to a serialized field therefore
     * yields a different revision.
     */
    public MiraSettings toPublicSettings(MiraSettings settings) {
        settings.fetchedRevision = DigestUtils.sha256Hex(JSON.forFileNonPretty(settings));
        return settings;
    }

    @PartOfPublicAPI
    public static class MiraSettingsUpdate extends MiraSettings {
        public boolean confirmMetricReset;
    }

    @PartOfPublicAPI
    public static class MetricResetImpact {
        public boolean confirmationRequired;
        public boolean deleteAllPlatformMetrics;
        public boolean deleteWeeklyPlatformMetrics;
        public String currentRevision;
    }

    /**
     * Changes and returns the passed object, or a fresh MiraSettings when given null. Null fields
     * are filled with defaults, and the first invalid value throws IllegalArgumentException, so an
     * object that fails may already have been partly defaulted.
     */
    public MiraSettings normalizeSettings(@Nullable MiraSettings settings) {
        MiraSettings normalized = settings == null ? new MiraSettings() : settings;
        if (normalized.agentDynamicFields == null) {
            normalized.agentDynamicFields = new ArrayList<>();
        }
        if (normalized.agentDynamicFieldsCodeEnvSelection == null) {
            normalized.agentDynamicFieldsCodeEnvSelection = CodeEnvSelection.builtInEnvSelection();
        }
        if (normalized.aiAlertRuntimeConfig == null) {
            normalized.aiAlertRuntimeConfig = MiraSettings.defaultAIAlertRuntimeConfig();
        }
        // The mode default is applied before the LLM Mesh check, so only an explicit LLM_MESH mode
        // requires an llmId.
        if (normalized.aiAlertRuntimeConfig.mode == null) {
            normalized.aiAlertRuntimeConfig.mode = GenericSimpleAgentLoop.Mode.AI_SERVICES;
        }
        if (normalized.aiAlertRuntimeConfig.mode == GenericSimpleAgentLoop.Mode.LLM_MESH
                && StringUtils.isBlank(normalized.aiAlertRuntimeConfig.llmId)) {
            throw new IllegalArgumentException("An LLM is required for AI alerts in LLM Mesh mode");
        }
        // Hours are accepted from 0 to 23 inclusive; the thread counts, report senders and group
        // wait checked below must each be at least 1.
        if (normalized.aiFactsHourOfDay < 0 || normalized.aiFactsHourOfDay > 23) {
            throw new IllegalArgumentException("AI facts daily hour must be between 0 and 23");
        }
        if (normalized.aiAlertThreadCount < 1) {
            throw new IllegalArgumentException("AI alerts thread count must be positive");
        }
        if (normalized.aiFactsThreadCount < 1) {
            throw new IllegalArgumentException("AI facts thread count must be positive");
        }
        if (normalized.reportSenders < 1) {
            throw new IllegalArgumentException("Report senders must be positive");
        }
        if (normalized.notificationGroupWaitSeconds < 1) {
            throw new IllegalArgumentException("Group wait must be positive");
        }
        if (normalized.aiAlertHourOfDay < 0 || normalized.aiAlertHourOfDay > 23) {
            throw new IllegalArgumentException("AI alerts daily hour must be between 0 and 23");
        }
        // Null or blank becomes UTC. The value is trimmed and parsed by ZoneId.of, and the ID from
        // getId is stored; for example " Europe/Paris " is stored as "Europe/Paris".
        String timezone = StringUtils.defaultIfBlank(normalized.timezone, DEFAULT_TIMEZONE).trim();
        try {
            normalized.timezone = ZoneId.of(timezone).getId();
        } catch (DateTimeException ex) {
            throw new IllegalArgumentException("Invalid Agent Management timezone: " + normalized.timezone, ex);
        }
        if (normalized.metricsWeekStartDay == null) {
            normalized.metricsWeekStartDay = DEFAULT_METRICS_WEEK_START_DAY;
        }
        if (normalized.alertEvaluationScheduleMode == null) {
            // A missing mode is stored as MINUTES, the data model's default, so the defaults below schedule it.
            normalized.alertEvaluationScheduleMode = MiraSettings.AlertEvaluationScheduleMode.MINUTES;
        }
        if (normalized.alertEvaluationFrequencyMinutes == null) {
            normalized.alertEvaluationFrequencyMinutes = 10;
        }
        // Cron expressions are only defaulted and trimmed here, not parsed.
        normalized.alertEvaluationCronExpression =
                StringUtils.defaultIfBlank(normalized.alertEvaluationCronExpression, "*/10 * * * *").trim();
        if (normalized.minBucketAgeForEvaluationMinutes == null) {
            normalized.minBucketAgeForEvaluationMinutes = 2;
        }
        if (normalized.alertEvaluationCatchUpDepth == null) {
            normalized.alertEvaluationCatchUpDepth = 3;
        }
        if (normalized.businessKPIs == null) {
            normalized.businessKPIs = new ArrayList<>();
        }
        // A blank default LLM ID is stored as null rather than as an empty string.
        normalized.conversationBusinessKPIDefaultLLMId = StringUtils.trimToNull(normalized.conversationBusinessKPIDefaultLLMId);
        // Length is checked after trimming: " EUR " becomes "EUR" and passes, while "EURO" is
        // rejected. The code is not checked against any list of currencies.
        normalized.modelCostCurrency = StringUtils.defaultIfBlank(normalized.modelCostCurrency, DEFAULT_MODEL_COST_CURRENCY).trim();
        if (normalized.modelCostCurrency.length() > 3) {
            throw new IllegalArgumentException("MIRA model cost currency must contain at most three characters");
        }
        normalized.modelPricingModels = miraModelPricingService.normalizePricingModels(normalized.modelPricingModels);
        if (normalized.toolDynamicFields == null) {
            normalized.toolDynamicFields = new ArrayList<>();
        }
        // Topic families are normalized last, so a family error is raised only after every check
        // above has passed.
        normalizeTopicModelingFamilies(normalized);
        return normalized;
    }

    /**
     * Null becomes an empty list. Otherwise null entries are dropped, and each remaining family is
     * defaulted and validated in list order, with seenFamilyIds catching duplicate IDs across the
     * whole list.
     */
    public void normalizeTopicModelingFamilies(MiraSettings settings) {
        if (settings.topicModelingFamilies == null) {
            settings.topicModelingFamilies = new ArrayList<>();
            return;
        }
        Set<String> seenFamilyIds = new HashSet<>();
        // peek runs for every element because toList consumes the whole stream. If a family fails,
        // the exception leaves the stream before the assignment, so the field keeps its old list.
        settings.topicModelingFamilies = settings.topicModelingFamilies.stream()
                .filter(Objects::nonNull)
                .peek(family -> normalizeTopicModelingFamily(family, seenFamilyIds))
                .toList();
        // toList returns an unmodifiable list, so it is copied into an ArrayList to keep the field
        // mutable like the other lists.
        settings.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
    }

    /**
     * Defaults are filled before any check, so a family with 0 lookback days gets 90, and one with
     * -5 max data points gets 10,000, even if it is rejected afterwards. Checks then run on ID,
     * uniqueness, name, completion LLM and embedding LLM in that order. Uniqueness relies on
     * Set.add returning false, so the second family with ID "x" fails with "x" in the message.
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
        if (!seenFamilyIds.add(family.id)) {
            throw new IllegalArgumentException("Duplicate topic modeling family ID: " + family.id);
        }
        if (StringUtils.isBlank(family.name)) {
            throw new IllegalArgumentException("Topic modeling family name is required for family " + family.id);
        }
        if (StringUtils.isBlank(family.completionLLMId)) {
            throw new IllegalArgumentException(
                    "Completion LLM is required for topic modeling family " + family.id);
        }
        if (StringUtils.isBlank(family.embeddingLLMId)) {
            throw new IllegalArgumentException(
                    "Embedding LLM is required for topic modeling family " + family.id);
        }
    }

    /**
     * Returns a deep copy of the cached instance, so callers may change it freely. It is
     * synchronized on the same monitor as the cache loader and invalidateCache.
     */
    public synchronized @NonNull MiraSettings getSettings() throws IOException {
        return JSON.deepCopy(getSettingsUnsafe());
    }

    /**
     * The first call, or the first after invalidateCache, reads through the DAO in a read
     * transaction, normalizes the result (changing the DAO's object in place) and caches a deep
     * copy. Later calls return that same shared instance, and any change a caller makes to it is
     * seen by every later caller until the cache is cleared. If normalization throws, the cache
     * stays null and the next call tries again.
     */
    public synchronized @NonNull MiraSettings getSettingsUnsafe() throws IOException {
        if (cachedSettings == null) {
            try (Transaction ignored = transactionService.retrieveOrBeginRead()) {
                cachedSettings = JSON.deepCopy(normalizeSettings(miraSettingsDAO.get()));
            }
        }
        return cachedSettings;
    }

    /**
     * Works from getSettings' deep copy, so the new containers hold copies rather than cache
     * contents. Each source must be non-null, because new ArrayList and new LinkedHashMap throw
     * NullPointerException on null.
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
        // The LinkedHashMap copy keeps the thresholds in the iteration order of the source map.
        agentPageSettings.monitoringMetricThresholds = new LinkedHashMap<>(settings.monitoringMetricThresholds);
        agentPageSettings.dynamicAgentFieldsEnabled = settings.dynamicAgentFieldsEnabled;
        agentPageSettings.dynamicAgentFieldsConfigJson = settings.dynamicAgentFieldsConfigJson;
        agentPageSettings.topicModelingFamilies = new ArrayList<>(settings.topicModelingFamilies);
        agentPageSettings.toolDynamicFields = new ArrayList<>(settings.toolDynamicFields);
        agentPageSettings.toolDynamicFieldsExcludedFromInference = new ArrayList<>(settings.toolDynamicFieldsExcludedFromInference);
        return agentPageSettings;
    }

    /**
     * The next getSettings or getSettingsUnsafe call reloads from the DAO; instances already
     * returned are unaffected.
     */
    public synchronized void invalidateCache() {
        cachedSettings = null;
    }

    /**
     * The enum type is exposed as its constant name, and a null type stays null.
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
     * Type.valueOf needs an exact constant name and throws IllegalArgumentException otherwise, for
     * example for a name that differs only in case; a null type maps to null.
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
     * topicArity is exposed as its constant name, and the numeric training limits are copied
     * unchanged.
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
     * No defaults are applied here: a null topicArity or a zero lookback stays as given until
     * normalizeTopicModelingFamily runs, and a string that is not an exact TopicArity name makes
     * valueOf throw IllegalArgumentException.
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

    @PartOfPublicAPI
    public static class GlobalSettings {
        public String revision;
        public String metricsComputationTimezone;
        public String metricsWeekStartDay;
        public String logFetchManagedDatasetConnectionName;
        /**
         * Created with each instance, so dynamicAgentFields is non-null unless set otherwise.
         */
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

    /**
     * Cache used by getSettingsUnsafe. Only the synchronized getSettingsUnsafe and invalidateCache
     * read or write it, so this object's monitor guards it.
     */
    private MiraSettings cachedSettings;

    @PartOfPublicAPI
    public static class DynamicAgentFieldsConfiguration {
        public Boolean enabled;
        public String configJson;
        /**
         * Created with each instance, so a new DynamicAgentFieldsConfiguration always carries a
         * non-null codeEnvSelection.
         */
        public DynamicAgentFieldsCodeEnvSelection codeEnvSelection = new DynamicAgentFieldsCodeEnvSelection();
    }

    @PartOfPublicAPI
    public static class DynamicAgentFieldsCodeEnvSelection {
        public String envMode;
        public String envName;
    }
}
