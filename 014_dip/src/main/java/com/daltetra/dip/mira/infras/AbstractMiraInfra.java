package com.daltetra.dip.mira.infras;

import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.MiraInfraPermissions;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraModelPricingConfig;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.PlatformDeclaredDescriptiveAgentConfiguration;
import com.daltetra.dip.mira.infras.azure.AzureFoundryDamInfra;
import com.daltetra.dip.mira.infras.bedrock.BedrockMiraInfra;
import com.daltetra.dip.mira.infras.databricks.DatabricksMiraInfra;
import com.daltetra.dip.mira.infras.daltetra.DaltetraDamInfra;
import com.daltetra.dip.mira.infras.microsoftcopilotstudio.MicrosoftCopilotStudioMiraInfra;
import com.daltetra.dip.mira.infras.n8n.N8NMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.infras.salesforce.agentforce.AgentforceMiraInfra;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeMiraInfra;
import com.daltetra.dip.mira.infras.vertex.VertexMiraInfra;
import com.daltetra.dip.partitioning.TimeDimension;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.checkerframework.common.aliasing.qual.Unique;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each concrete infra needs an entry here for polymorphic JSON handling; the type string is the
 * tag written with a serialized infra, so renaming one changes which subclass a saved config maps
 * to.
 */
@PolyJSON({@Mapping(value = AgentforceMiraInfra.class, type = "Agentforce"),
        @Mapping(value = AzureFoundryDamInfra.class, type = "AzureFoundry"),
        @Mapping(value = DaltetraDamInfra.class, type = "Daltetra"),
        @Mapping(value = DatabricksMiraInfra.class, type = "Databricks"),
        @Mapping(value = MicrosoftCopilotStudioMiraInfra.class, type = "MicrosoftCopilotStudio"),
        @Mapping(value = N8NMiraInfra.class, type = "N8N"),
        @Mapping(value = OpenTelemetryReceiverMiraInfra.class, type = "OpenTelemetryReceiver"),
        @Mapping(value = VertexMiraInfra.class, type = "Vertex"),
        @Mapping(value = BedrockMiraInfra.class, type = "Bedrock"),
        @Mapping(value = SnowflakeMiraInfra.class, type = "Snowflake")})
@UIModel
public abstract class AbstractMiraInfra {
    @Unique
    @JSON.FileTransient
    public @NonNull String name;

    // Identifies a platform version prepared before activation; either part may be null.
    public record PlatformActivationVersion(String id, Integer number) {}

    @FunctionalInterface
    public interface PlatformActivationCallback {
        /**
         * Invoked with the agents whose activation was confirmed; it may throw.
         */
        void onConfirmed(List<? extends KnownAgent> context) throws Exception;
    }

    /**
     * Whether this infra supports scanning for new agents.
     */
    public abstract boolean canScan();

    /**
     * Whether this infra supports adding agents manually by name/identifier.
     */
    public abstract boolean canManualAdd();

    // Fallback used by getMaxParallelOperations.
    public static final int DEFAULT_MAX_PARALLEL_OPERATIONS = 2;
    @UIData public static final int DEFAULT_MAX_PARALLEL_CANARY_QUERIES = 3;
    @UIData public static final int DEFAULT_CANARY_QUERY_TIMEOUT_SECONDS = 30;

    @JSON.FileTransient
    public String fetchedRevision;
    public String displayName;

    /** Platform owner assigned to newly discovered agents. */
    @UINullable
    public @Nullable UserOrGroupRef defaultAgentOwner;

    // Initialized empty so a freshly built infra never exposes a null list.
    public List<AlertConfiguration> alertConfigurations = new ArrayList<>();

    public List<MiraInfraPermissions.MiraInfraPermissionItem> permissions = new ArrayList<>();
    public List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissions = new ArrayList<>();

    @JSON.FileTransient
    public MiraInfraPermissions currentUserPermissions;

    public String getDisplayName() {
        // A null, empty or whitespace-only displayName falls back to name.
        return StringUtils.defaultIfBlank(displayName, name);
    }

    public String canaryQuestion;

    /** Optional Daltetra user login to run as for this infra. */
    @UINullable
    public String runAsUserLogin;

    /** Whether a run-as user is required for this infra. */
    @JSON.FileTransient
    public boolean runAsUserRequired;

    public Integer maxParallelCanaryQueries;
    public Integer canaryQueryTimeoutSeconds;

    @JSON.FileTransient
    public boolean canaryQueriesSupported;

    @JSON.FileTransient
    public boolean agentReviewsSupported;

    public Integer maxParallelAgentFetches;

    public boolean autoEnableMonitoringForNewAgents;

    public boolean allowEmergencyStopActions = true;

    /** Whether the conversation assembler is deployed automatically for agents of this infra. */
    public boolean autoDeployConversationAssembler = true;

    /** Set to false to disable automatic infra scanning while keeping manual scans available. */
    public boolean periodicInfraScanEnabled = true;

    /** Set to a strictly positive integer to enable automatic infra scans every N minutes when minutes mode is used. */
    public Integer periodicInfraScanFrequencyMinutes;

    public PeriodicInfraScheduleMode periodicInfraScanScheduleMode = PeriodicInfraScheduleMode.MINUTES;

    /** Cron expression used when {@link #periodicInfraScanScheduleMode} is {@link PeriodicInfraScheduleMode#CRON}. */
    public String periodicInfraScanCronExpression;

    /** Set to false to disable automatic periodic LLM and Client fetches for this infra. */
    public boolean periodicFetchEnabled = true;

    /** Set to a strictly positive integer to enable periodic LLM and Client fetches every N minutes when minutes mode is used. */
    public Integer periodicFetchFrequencyMinutes;

    public PeriodicInfraScheduleMode periodicFetchScheduleMode = PeriodicInfraScheduleMode.MINUTES;

    /** Cron expression used when {@link #periodicFetchScheduleMode} is {@link PeriodicInfraScheduleMode#CRON}. */
    public String periodicFetchCronExpression;

    /** Opt-in toggle for the scheduled canary/active agent cycle. */
    public boolean scheduledCanaryQueriesEnabled = false;

    /** Frequency for the scheduled canary/active agent cycle when minutes mode is used. */
    public Integer periodicCanaryQueriesFrequencyMinutes;

    public PeriodicInfraScheduleMode periodicCanaryQueriesScheduleMode = PeriodicInfraScheduleMode.MINUTES;

    /** Cron expression used when {@link #periodicCanaryQueriesScheduleMode} is {@link PeriodicInfraScheduleMode#CRON}. */
    public String periodicCanaryQueriesCronExpression;

    /** Opt-in toggle for the scheduled agent reviews cycle. */
    public boolean scheduledAgentReviewsEnabled = false;

    /** Frequency in hours for periodic agent reviews when hours mode is used. */
    public Integer periodicAgentReviewsFrequencyHours = 24;

    // Unlike the other schedules this one defaults to HOURS, and it has no null-safe getter here.
    public PeriodicInfraScheduleMode periodicAgentReviewsScheduleMode = PeriodicInfraScheduleMode.HOURS;

    /** Cron expression used when {@link #periodicAgentReviewsScheduleMode} is {@link PeriodicInfraScheduleMode#CRON}. */
    public String periodicAgentReviewsCronExpression;

    /** Optional override for the first agent log fetch window. Null means use {@link #DEFAULT_INITIAL_LOOKBACK_DAYS}. */
    @UINullable
    public Long initialLookbackDays;

    /** Default Daltetra project key for this infra. */
    @UINullable
    public @Nullable String defaultProjectKey;

    /** Optional name of the DSS connection holding the log fetch managed datasets. */
    @UINullable
    public @Nullable String logFetchManagedDatasetConnectionName;

    /** Stability grace period applied before processing operational metrics. */
    protected static final int OPERATIONAL_METRICS_DEFAULT_QUERY_STABILIZATION_GRACE_PERIOD_MINUTES = 5;

    /** Number of months kept in the long operational metrics history. */
    @UIData public static final int OPERATIONAL_METRICS_LONG_HISTORY_MONTH_COUNT = 6;

    /** Delay in minutes applied by the log fetcher before a trace is considered stable. */
    @UIData public static final long LOG_FETCHER_TRACE_STABILITY_DELAY_MINUTES = 30;

    /** Fallback first-fetch window (in days) used when the infra has no override. */
    @UIData public static final long DEFAULT_INITIAL_LOOKBACK_DAYS = 60;

    public long getInitialLookbackDays() {
        // Null, zero or negative overrides fall back to the default: 0 gives 60 days, 14 gives 14.
        return (initialLookbackDays != null && initialLookbackDays > 0) ? initialLookbackDays : DEFAULT_INITIAL_LOOKBACK_DAYS;
    }

    /** Only supported by infras that reconstruct traces from spans. */
    public long getTraceStabilityDelayMinutes() {
        // The base always throws, so this may only be called on infras that override it.
        throw new IllegalArgumentException("The trace stability delay is only supported by infras that reconstruct traces from spans");
    }

    /** Whether log fetching is supported for this agent. */
    public boolean supportsLogFetchForAgent(KnownAgent agent) {
        // Any reason other than UNSUPPORTED_AGENT_TYPE, including null, still counts as supported,
        // so an agent can be supported while canStartLogFetchForAgent is false.
        return getLogFetchDisabledReason(agent) != KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    /** Whether a log fetch can currently start for this agent. */
    public boolean canStartLogFetchForAgent(KnownAgent agent) {
        return getLogFetchDisabledReason(agent) == null;
    }

    /** Infra-specific reason why log fetching cannot currently start for this agent. */
    public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
        // With this default every agent is both supported and startable for log fetch; infras that
        // restrict agents must override it.
        return null;
    }

    /** Scanned shared log-source metadata that should serve as defaults when configuring this agent. */
    public List<KnownAgent> getAgentsWithScannedLogSourceMetadata(List<KnownAgent> knownAgents) {
        // By default no agent carries scanned log-source metadata.
        return List.of();
    }

    /** Applies infra-specific scanned agent log-source metadata to {@code agent}. */
    public boolean applyScannedAgentLogSourceMetadata(KnownAgent agent) {
        // The base applies nothing and returns false.
        return false;
    }

    public boolean supportsInteractionMetricsForAgent(KnownAgent agent) {
        // Interaction metrics follow the same rule as log fetch support, so an override of
        // getLogFetchDisabledReason changes both.
        return getLogFetchDisabledReason(agent) != KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
    }

    // Token metrics are off by default, while cost metrics below default to on.
    public boolean supportsTokenMetricsForAgent(KnownAgent agent) {
        return false;
    }

    public boolean supportsRetainedDatasetIndexRebuild() {
        return true;
    }

    public boolean supportsUnifiedTrace() {
        return true;
    }

    public abstract BaseInteractionLogHandler createInteractionLogHandler(AuthCtx authCtx, KnownAgent agent) throws Exception;

    public boolean supportsCostMetricsForAgent(KnownAgent agent) {
        return true;
    }

    public List<MiraModelPricingConfig> getModelPricingModels() {
        return List.of();
    }

    /** Whether operational metrics fetch is supported for this agent. Defaults to false. */
    public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
        return false;
    }

    @UIModel
    public static class UsageMetricCapabilities {
        public boolean activeUsers;
        public boolean conversations;

        public UsageMetricCapabilities() {
            // UI Model
        }

        public UsageMetricCapabilities(boolean activeUsers, boolean conversations) {
            this.activeUsers = activeUsers;
            this.conversations = conversations;
        }

        /**
         * True when at least one usage metric is available.
         */
        public boolean anySupported() {
            return activeUsers || conversations;
        }
    }

    /** User-facing usage metric capabilities for one agent. */
    public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
        // By default no usage metric is available.
        return new UsageMetricCapabilities();
    }

    /** Which platform-declared metadata panels this infra can read for one agent. */
    @UIModel
    public static class PlatformDeclaredMetadataCapabilities {
        public boolean activeConfiguration;
        public boolean models;
        public boolean tools;
        public boolean toolDependencies;
        public boolean deployment;

        public PlatformDeclaredMetadataCapabilities() {
            // UI Model
        }

        public PlatformDeclaredMetadataCapabilities(boolean activeConfiguration, boolean models, boolean tools, boolean toolDependencies, boolean deployment) {
            this.activeConfiguration = activeConfiguration;
            this.models = models;
            this.tools = tools;
            this.toolDependencies = toolDependencies;
            this.deployment = deployment;
        }
    }

    public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
        // Only activeConfiguration can be true by default; a null platformDeclaredConfiguration
        // fails the instanceof test and gives false.
        return new PlatformDeclaredMetadataCapabilities(
                agent.platformDeclaredConfiguration instanceof PlatformDeclaredDescriptiveAgentConfiguration,
                false,
                false,
                false,
                false);
    }

    /** How platform activation is supported for this agent. */
    public PlatformActivationSupport getPlatformActivationSupport(KnownAgent agent) {
        // By default platform activation is not offered for any agent.
        return PlatformActivationSupport.NONE;
    }

    public @Nullable String getPlatformActivationGroupRef(KnownAgent agent) {
        return null;
    }

    public @Nullable String getPlatformActivationConfirmationMessage(List<KnownAgent> agents, PlatformActivationState target) {
        return null;
    }

    /**
     * Prepares the platform version to expose before activation.
     *
     * <p>Returns {@code null} when no extra activation step is needed.
     */
    public @Nullable PlatformActivationVersion preparePlatformActivationVersion(AuthCtx authCtx, KnownAgent agent, @Nullable String expectedVersionId) throws Exception {
        return null;
    }

    /**
     * Applies a platform activation state to the given agents.
     */
    public void setPlatformActivationState(AuthCtx authCtx,
                                           List<KnownAgent> agents,
                                           PlatformActivationState platformActivationState,
                                           PlatformActivationCallback callback) throws Exception {
        // Pairs with getPlatformActivationSupport returning NONE by default; infras that override
        // one are expected to override the other.
        throw new UnsupportedOperationException("Platform activation management is not supported for infra " + name);
    }

    /** Reason why operational metrics cannot be fetched for a specific agent.
     *  Returns null if fetching can proceed. */
    public KnownAgent.@Nullable PlatformOperationalMetricsFetchDisabledReason getOperationalMetricsFetchDisabledReason(KnownAgent agent) {
        return null;
    }

    /** Whether operational metrics fetch can be started for this agent at this time. */
    public final boolean canStartOperationalMetricsFetchForAgent(KnownAgent agent) {
        // Final so that subclasses change only the two parts; both must agree before a fetch
        // starts.
        return supportsOperationalMetricsFetchForAgent(agent)
                && getOperationalMetricsFetchDisabledReason(agent) == null;
    }

    /** Start a new operational metrics fetch run for specific agent. */
    public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx authCtx, KnownAgent agent) throws Exception {
        // The base always throws; only infras supporting operational metrics override it.
        throw new UnsupportedOperationException("Operational metrics fetch is not supported for infra " + name);
    }

    public abstract InfraScanner startScan(AuthCtx authCtx) throws Exception;

    public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
    }

    public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
    }

    public int getMaxParallelOperations() {
        // The user-facing field maxParallelAgentFetches drives this; null or non-positive gives 2.
        return maxParallelAgentFetches != null && maxParallelAgentFetches > 0 ? maxParallelAgentFetches : DEFAULT_MAX_PARALLEL_OPERATIONS;
    }

    public int getMaxParallelCanaryQueries() {
        // Null or non-positive gives 3.
        return maxParallelCanaryQueries != null && maxParallelCanaryQueries > 0
                ? maxParallelCanaryQueries
                : DEFAULT_MAX_PARALLEL_CANARY_QUERIES;
    }

    public int getCanaryQueryTimeoutSeconds() {
        // Null or non-positive gives 30 seconds.
        return canaryQueryTimeoutSeconds != null && canaryQueryTimeoutSeconds > 0
                ? canaryQueryTimeoutSeconds
                : DEFAULT_CANARY_QUERY_TIMEOUT_SECONDS;
    }

    public int getCanaryQueryTimeoutSecondsForAgent(KnownAgent agent) {
        // The agent value wins only when the override flag is set and the value is positive;
        // override on with a timeout of 0 falls back to the infra value, which itself falls back
        // to 30.
        if (agent.overrideCanaryInfraSettings && agent.canaryQueryTimeoutSeconds != null && agent.canaryQueryTimeoutSeconds > 0) {
            return agent.canaryQueryTimeoutSeconds;
        }
        return getCanaryQueryTimeoutSeconds();
    }

    public boolean hasCanaryQuestionConfiguredForAgent(KnownAgent agent) {
        // An agent question override is ignored unless overrideCanaryInfraSettings is set; a
        // non-blank infra question alone is enough.
        return StringUtils.isNotBlank(canaryQuestion)
                || (agent.overrideCanaryInfraSettings && StringUtils.isNotBlank(agent.canaryQuestionOverride));
    }

    public boolean canRunPeriodicScans() {
        // Periodic scans need both scan support and the toggle; manual scans do not depend on the
        // toggle.
        return canScan() && periodicInfraScanEnabled;
    }

    public boolean canRunPeriodicFetches() {
        return true;
    }

    public boolean supportsCanaryQueries() {
        // Canary support follows agent review support unless a subclass overrides this.
        return supportsAgentReviews();
    }

    public boolean supportsAgentReviews() {
        // Matches on runtime type, so subclasses of the listed infras are included; N8N, Microsoft
        // Copilot Studio and the OpenTelemetry receiver are not.
        return this instanceof AzureFoundryDamInfra ||
                this instanceof BedrockMiraInfra ||
                this instanceof DaltetraDamInfra ||
                this instanceof DatabricksMiraInfra ||
                this instanceof SnowflakeMiraInfra ||
                this instanceof VertexMiraInfra ||
                this instanceof AgentforceMiraInfra;
    }

    public boolean supportsCanaryQueriesForAgent(KnownAgent agent) {
        return supportsCanaryQueries();
    }

    public boolean canRunScheduledCanaryQueries() {
        // Requires both the opt-in flag and infra support; the flag alone does nothing.
        return scheduledCanaryQueriesEnabled && supportsCanaryQueries();
    }

    public PeriodicInfraScheduleMode getPeriodicInfraScanScheduleMode() {
        // A null mode is treated as MINUTES.
        return periodicInfraScanScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicInfraScanScheduleMode;
    }

    public Integer getPeriodicInfraScanFrequencyMinutesOrNull() {
        // Null or non-positive values give null, meaning no usable minute interval.
        return periodicInfraScanFrequencyMinutes != null && periodicInfraScanFrequencyMinutes > 0
                ? periodicInfraScanFrequencyMinutes
                : null;
    }

    public String getPeriodicInfraScanCronExpressionOrNull() {
        // Blank or whitespace-only expressions give null; others are returned trimmed.
        return StringUtils.trimToNull(periodicInfraScanCronExpression);
    }

    public PeriodicInfraScheduleMode getPeriodicFetchScheduleMode() {
        // A null mode is treated as MINUTES.
        return periodicFetchScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicFetchScheduleMode;
    }

    public Integer getPeriodicFetchFrequencyMinutesOrNull() {
        // Null or non-positive values give null.
        return periodicFetchFrequencyMinutes != null && periodicFetchFrequencyMinutes > 0
                ? periodicFetchFrequencyMinutes
                : null;
    }

    public String getPeriodicFetchCronExpressionOrNull() {
        // Blank or whitespace-only expressions give null; others are returned trimmed.
        return StringUtils.trimToNull(periodicFetchCronExpression);
    }

    public PeriodicInfraScheduleMode getPeriodicCanaryQueriesScheduleMode() {
        // A null mode is treated as MINUTES.
        return periodicCanaryQueriesScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicCanaryQueriesScheduleMode;
    }

    public Integer getPeriodicCanaryQueriesFrequencyMinutesOrNull() {
        // Null or non-positive values give null.
        return periodicCanaryQueriesFrequencyMinutes != null && periodicCanaryQueriesFrequencyMinutes > 0
                ? periodicCanaryQueriesFrequencyMinutes
                : null;
    }

    public String getPeriodicCanaryQueriesCronExpressionOrNull() {
        // Blank or whitespace-only expressions give null; others are returned trimmed.
        return StringUtils.trimToNull(periodicCanaryQueriesCronExpression);
    }

    @UIModel
    public enum PeriodicInfraScheduleMode {
        MINUTES,
        HOURS,
        CRON
    }

    /** Source of interaction logs. Only {@link #DAM_DALTETRA} is internal; the others are third-party DAM providers. */
    public enum InteractionLogSchemaMode {
        DAM_DALTETRA,
        DAM_AZURE_FOUNDRY,
        DAM_BEDROCK,
        DAM_DATABRICKS,
        DAM_MICROSOFT_COPILOT_STUDIO,
        DAM_N8N,
        DAM_AGENTFORCE,
        DAM_VERTEX,
        DAM_SNOWFLAKE,
        DAM_OPENTELEMETRY;

        /** Whether this enum belongs to a third-party DAM provider. */
        public boolean isThirdPartyDAMProvider() {
            // Every value other than DAM_DALTETRA counts as third-party, so a newly added constant
            // is treated as third-party automatically.
            return this != DAM_DALTETRA;
        }

        /**
         * Partition dimension name for the given period. Daltetra-managed logs keep the canonical
         * partition column names; third-party DAM providers use a "dam_" prefixed name.
         */
        public String getPartitionDimensionName(TimeDimension.Period period) {
            if (!isThirdPartyDAMProvider()) {
                return LLMInteractionLogColumn.getPartitionColumn(period);
            }

            // Locale.ENGLISH keeps lowercasing independent of the JVM default locale; a period
            // whose toString is "HOUR" gives "dam_hour".
            return "dam_" + period.toString().toLowerCase(Locale.ENGLISH);
        }

        /**
         * Column used as the partition value: the trace ingestion time.
         */
        public String getPartitionValueColumnName() {
            // The same column is returned for every mode, including DAM_DALTETRA.
            return BaseInteractionLogHandler.DamCommonColumn.TRACE_INGESTION_TIME.key;
        }
    }

    public Map<String, KnownAgent.MonitoringMetricThreshold> monitoringMetricThresholds = new LinkedHashMap<>();
    public String canaryUserLogin;
    @UINullable
    public String periodicInfraScanRunAsUserLogin;
    @UINullable
    public String periodicFetchRunAsUserLogin;
    @UINullable
    public String periodicCanaryQueriesRunAsUserLogin;

    public enum LogFetchSchemaMode {
        DAM_DALTETRA,
        DAM_AZURE_FOUNDRY,
        DAM_BEDROCK,
        DAM_DATABRICKS,
        DAM_MICROSOFT_COPILOT_STUDIO,
        DAM_N8N,
        DAM_AGENTFORCE,
        DAM_VERTEX,
        DAM_SNOWFLAKE;

        /** Returns true for any third-party DAM provider, i.e. anything except Daltetra DAM. */
        public boolean isThirdPartyDAMProvider() {
            // Every constant except DAM_DALTETRA counts as third-party, so a newly added constant
            // is third-party automatically.
            return this != DAM_DALTETRA;
        }

        /** Returns the time-partition dimension column name for the given period. */
        public String getPartitionDimensionName(TimeDimension.Period period) {
            // Daltetra DAM reuses the LLM interaction log partition columns. Other providers use
            // "dam_" plus the lowercased period, e.g. a period printing as DAY gives "dam_day".
            if (!isThirdPartyDAMProvider()) {
                return LLMInteractionLogColumn.getPartitionColumn(period);
            }
            // Locale.ENGLISH keeps the lowercasing independent of the JVM default locale, e.g. the
            // Turkish dotless i.
            return "dam_" + period.toString().toLowerCase(Locale.ENGLISH);
        }

        /** Returns the column name that holds the partition value for this schema mode. */
        public String getPartitionValueColumnName() {
            return isThirdPartyDAMProvider() ? "dam_log_time" : LLMInteractionLogColumn.LOG_TIME.key;
        }
    }
}
