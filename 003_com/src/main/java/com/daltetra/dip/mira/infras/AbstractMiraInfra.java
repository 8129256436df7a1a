/*
 * Abstract base for one agent-hosting infrastructure's saved settings and behaviour, serialized
 * polymorphically through a type tag per concrete subclass. Subclasses supply scanning and log
 * fetching through the abstract hooks and may override the capability hooks, whose defaults here
 * are permissive or empty. The public fields hold raw user settings, which may be null or
 * non-positive. The getters resolve those settings to usable values, so callers should read
 * through the getters rather than the fields. Three periodic jobs (infra scan, fetch, canary
 * queries) each pair an enable flag with a MINUTES or CRON schedule.
 */
package com.daltetra.dip.mira.infras;

import com.daltetra.dip.llm.logging.LLMInteractionLogColumn;
import com.daltetra.dip.mira.KnownAgentPermissions;
import com.daltetra.dip.mira.datamodel.KnownAgent;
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
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.PasswordEncryptionService;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.dss.shadelib.org.checkerframework.common.aliasing.qual.Unique;
import com.daltetra.j2ts.annotations.UIData;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Each mapping ties a serialized type string to one concrete subclass; supportsCanaryQueries keeps
 * its own separate instanceof list of subclasses.
 */
@PolyJSON({@Mapping(value = AgentforceMiraInfra.class, type = "Agentforce"),
	@Mapping(value = AzureFoundryDamInfra.class, type = "AzureFoundry"), @Mapping(value = DaltetraDamInfra.class, type = "Daltetra"),
	@Mapping(value = DatabricksMiraInfra.class, type = "Databricks"),
	@Mapping(value = MicrosoftCopilotStudioMiraInfra.class, type = "MicrosoftCopilotStudio"),
	@Mapping(value = N8NMiraInfra.class, type = "N8N"),
	@Mapping(value = OpenTelemetryReceiverMiraInfra.class, type = "OpenTelemetryReceiver"),
	@Mapping(value = VertexMiraInfra.class, type = "Vertex"),
	@Mapping(value = BedrockMiraInfra.class, type = "Bedrock"),
	@Mapping(value = SnowflakeMiraInfra.class, type = "Snowflake") })
@UIModel
public abstract class AbstractMiraInfra {

	// Used by getMaxParallelOperations whenever maxParallelAgentFetches is null, zero or negative.
	public static final int DEFAULT_MAX_PARALLEL_OPERATIONS = 2;
	@UIData
	public static final int DEFAULT_MAX_PARALLEL_CANARY_QUERIES = 3;
	@UIData
	public static final int DEFAULT_CANARY_QUERY_TIMEOUT_SECONDS = 30;

	@JSON.FileTransient
	public @Unique @NonNull String name;
	// Optional label; getDisplayName falls back to name when this is null or blank.
	public String displayName;
	@UIModel
	public static enum PeriodicInfraScheduleMode {
		MINUTES, CRON
	}
	public Map<String, KnownAgent.MonitoringMetricThreshold> monitoringMetricThresholds = new LinkedHashMap<>();
	public List<BasePermissions.PermissionItem> permissions = new ArrayList<>();

	public List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissions = new ArrayList<>();

	@JSON.FileTransient
	public BasePermissions.Permissions currentUserPermissions;

	public String canaryQuestion;
	public String canaryUserLogin;
	// Raw setting; getMaxParallelCanaryQueries replaces null or non-positive values with
	// DEFAULT_MAX_PARALLEL_CANARY_QUERIES (3).
	public Integer maxParallelCanaryQueries;
	// Raw setting; a positive per-agent override can win over it in
	// getCanaryQueryTimeoutSecondsForAgent.
	public Integer canaryQueryTimeoutSeconds;
	@JSON.FileTransient
	public boolean canaryQueriesSupported;
	public Integer maxParallelAgentFetches;
	public boolean autoEnableMonitoringForNewAgents;
	// Being true is not enough on its own: canRunPeriodicScans also requires canScan().
	public boolean periodicInfraScanEnabled = true;
	@UINullable
	public String periodicInfraScanRunAsUserLogin;
	// Only a positive value is usable; getPeriodicInfraScanFrequencyMinutesOrNull returns null for
	// null, 0 or negative values.
	public Integer periodicInfraScanFrequencyMinutes;
	public PeriodicInfraScheduleMode periodicInfraScanScheduleMode = PeriodicInfraScheduleMode.MINUTES;
	public String periodicInfraScanCronExpression;
	public boolean periodicFetchEnabled = true;
	@UINullable
	public String periodicFetchRunAsUserLogin;
	public Integer periodicFetchFrequencyMinutes;
	public PeriodicInfraScheduleMode periodicFetchScheduleMode = PeriodicInfraScheduleMode.MINUTES;
	public String periodicFetchCronExpression;
	// Off by default; canRunScheduledCanaryQueries also requires supportsCanaryQueries().
	public boolean scheduledCanaryQueriesEnabled = false;
	@UINullable
	public String periodicCanaryQueriesRunAsUserLogin;
	public Integer periodicCanaryQueriesFrequencyMinutes;
	public PeriodicInfraScheduleMode periodicCanaryQueriesScheduleMode = PeriodicInfraScheduleMode.MINUTES;
	public String periodicCanaryQueriesCronExpression;
	@UINullable
	public Long initialLookbackDays;

	@UINullable
	public @Nullable String defaultProjectKey;

	protected static final int OPERATIONAL_METRICS_DEFAULT_QUERY_STABILIZATION_GRACE_PERIOD_MINUTES = 5;
	@UIData
	public static final int OPERATIONAL_METRICS_LONG_HISTORY_MONTH_COUNT = 6;
	@UIData
	public static final long LOG_FETCHER_TRACE_STABILITY_DELAY_MINUTES = 30L;
	@UIData
	public static final long LOG_FETCHER_DEFAULT_INITIAL_LOOKBACK_DAYS = 30L;

	// Picks the partition column naming for fetched logs; DAM_DALTETRA uses LLM interaction log
	// columns, and every other constant uses dam_-prefixed columns.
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
			return "dam_" + period.toString().toLowerCase(Locale.ENGLISH);
		}

		/** Returns the column name that holds the partition value for this schema mode. */
		public String getPartitionValueColumnName() {
			// For example, DAM_N8N gives "dam_log_time", while DAM_DALTETRA gives the LOG_TIME
			// column key.
			return isThirdPartyDAMProvider() ? "dam_log_time" : LLMInteractionLogColumn.LOG_TIME.key;
		}
	}

	// canScan gates canRunPeriodicScans; canManualAdd has no caller in this class.
	public abstract boolean canScan();
	public abstract boolean canManualAdd();

	public abstract InfraScanner startScan(AuthCtx user) throws Exception;

	// For example, displayName "  " with name "prod" returns "prod".
	public String getDisplayName() {
		return StringUtils.defaultIfBlank(displayName, name);
	}

	// True exactly when getLogFetchDisabledReason returns null, so a subclass blocks fetching only
	// by overriding that method.
	public boolean canStartLogFetchForAgent(KnownAgent agent) {
		return getLogFetchDisabledReason(agent) == null;
	}

	// A null result means "no reason to disable"; the base never disables.
	public KnownAgent.@Nullable LogFetchDisabledReason getLogFetchDisabledReason(KnownAgent agent) {
		return null;
	}

	public boolean supportsRetainedDatasetIndexRebuild() {
		return true;
	}

	public abstract BaseLogFetcher startLogFetch(AuthCtx user, KnownAgent agent) throws Exception;

	public boolean supportsCostMetricsForAgent(KnownAgent agent) {
		return true;
	}

	// The base returns false, so canStartOperationalMetricsFetchForAgent is false for any subclass
	// that does not override this.
	public boolean supportsOperationalMetricsFetchForAgent(KnownAgent agent) {
		return false;
	}

	// A fresh instance has both flags false, so anySupported() is false unless a subclass
	// overrides this.
	public UsageMetricCapabilities getUsageMetricCapabilitiesForAgent(KnownAgent agent) {
		return new UsageMetricCapabilities();
	}

	// All five flags default to false in the no-argument constructor.
	public PlatformDeclaredMetadataCapabilities getPlatformDeclaredMetadataCapabilitiesForAgent(KnownAgent agent) {
		return new PlatformDeclaredMetadataCapabilities();
	}

	@UIModel
	public static class UsageMetricCapabilities {
		public boolean activeUsers;
		public boolean conversations;

		public UsageMetricCapabilities() {
		}

		public UsageMetricCapabilities(boolean activeUsers, boolean conversations) {
			this.activeUsers = activeUsers;
			this.conversations = conversations;
		}

		public boolean anySupported() {
			return activeUsers || conversations;
		}
	}

	@UIModel
	public static class PlatformDeclaredMetadataCapabilities {
		public boolean activeConfiguration;
		public boolean models;
		public boolean tools;
		public boolean toolDependencies;
		public boolean deployment;

		public PlatformDeclaredMetadataCapabilities() {
		}

		public PlatformDeclaredMetadataCapabilities(boolean activeConfiguration, boolean models, boolean tools, boolean toolDependencies, boolean deployment) {
			this.activeConfiguration = activeConfiguration;
			this.models = models;
			this.tools = tools;
			this.toolDependencies = toolDependencies;
			this.deployment = deployment;
		}
	}

	public KnownAgent.@Nullable PlatformOperationalMetricsFetchDisabledReason getOperationalMetricsFetchDisabledReason(KnownAgent agent) {
		return null;
	}

	// Final, so every subclass gets both checks: support must be declared and no disable reason
	// may be returned.
	public final boolean canStartOperationalMetricsFetchForAgent(KnownAgent agent) {
		return supportsOperationalMetricsFetchForAgent(agent)
				&& getOperationalMetricsFetchDisabledReason(agent) == null;
	}

	// The base throws UnsupportedOperationException naming the infra; only subclasses that
	// override this can start a fetch.
	public ScheduleBaseOperationalMetricsFetcher startOperationalMetricsFetch(AuthCtx user, KnownAgent agent) throws Exception {
		throw new UnsupportedOperationException("Operational metrics fetch is not supported for infra " + name);
	}

	// For example, maxParallelAgentFetches null or 0 gives 2, and 5 gives 5.
	public int getMaxParallelOperations() {
		return (maxParallelAgentFetches != null && maxParallelAgentFetches > 0)
				? maxParallelAgentFetches
				: DEFAULT_MAX_PARALLEL_OPERATIONS;
	}

	public int getMaxParallelCanaryQueries() {
		return (maxParallelCanaryQueries != null && maxParallelCanaryQueries > 0)
				? maxParallelCanaryQueries
				: DEFAULT_MAX_PARALLEL_CANARY_QUERIES;
	}

	public int getCanaryQueryTimeoutSeconds() {
		return (canaryQueryTimeoutSeconds != null && canaryQueryTimeoutSeconds > 0)
				? canaryQueryTimeoutSeconds
				: DEFAULT_CANARY_QUERY_TIMEOUT_SECONDS;
	}

	// The agent value wins only when its override flag is set and the value is positive; e.g. flag
	// true with 10 gives 10, and flag false gives the infra setting or 30.
	public int getCanaryQueryTimeoutSecondsForAgent(KnownAgent agent) {
		if (agent.overrideCanaryInfraSettings && agent.canaryQueryTimeoutSeconds != null && agent.canaryQueryTimeoutSeconds > 0) {
			return agent.canaryQueryTimeoutSeconds;
		}
		return getCanaryQueryTimeoutSeconds();
	}

	// True if the infra question is non-blank, or if the agent overrides canary settings with a
	// non-blank question of its own.
	public boolean hasCanaryQuestionConfiguredForAgent(KnownAgent agent) {
		return StringUtils.isNotBlank(canaryQuestion)
				|| (agent.overrideCanaryInfraSettings && StringUtils.isNotBlank(agent.canaryQuestionOverride));
	}

	public boolean canRunPeriodicScans() {
		return canScan() && periodicInfraScanEnabled;
	}

	// The base always allows periodic fetches, with no enable-flag or capability check.
	public boolean canRunPeriodicFetches() {
		return true;
	}

	// A hard-coded type list: N8N, MicrosoftCopilotStudio and OpenTelemetryReceiver instances get
	// false from this base implementation.
	public boolean supportsCanaryQueries() {
		return this instanceof AzureFoundryDamInfra
				|| this instanceof BedrockMiraInfra
				|| this instanceof DaltetraDamInfra
				|| this instanceof DatabricksMiraInfra
				|| this instanceof SnowflakeMiraInfra
				|| this instanceof VertexMiraInfra
				|| this instanceof AgentforceMiraInfra;
	}

	// Per-agent hook; the base ignores the agent and answers at the infra level.
	public boolean supportsCanaryQueriesForAgent(KnownAgent agent) {
		return supportsCanaryQueries();
	}

	public boolean canRunScheduledCanaryQueries() {
		return scheduledCanaryQueriesEnabled && supportsCanaryQueries();
	}

	// Null is read as MINUTES, matching the field's initializer.
	public PeriodicInfraScheduleMode getPeriodicInfraScanScheduleMode() {
		return periodicInfraScanScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicInfraScanScheduleMode;
	}

	// Null stands for "no usable interval", e.g. a stored 0 or -5 returns null.
	public Integer getPeriodicInfraScanFrequencyMinutesOrNull() {
		return periodicInfraScanFrequencyMinutes != null && periodicInfraScanFrequencyMinutes > 0
				? periodicInfraScanFrequencyMinutes
				: null;
	}

	// Surrounding whitespace is trimmed, and an empty or all-space expression becomes null.
	public String getPeriodicInfraScanCronExpressionOrNull() {
		return StringUtils.trimToNull(periodicInfraScanCronExpression);
	}

	public PeriodicInfraScheduleMode getPeriodicFetchScheduleMode() {
		return periodicFetchScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicFetchScheduleMode;
	}

	public Integer getPeriodicFetchFrequencyMinutesOrNull() {
		return periodicFetchFrequencyMinutes != null && periodicFetchFrequencyMinutes > 0
				? periodicFetchFrequencyMinutes
				: null;
	}

	public String getPeriodicFetchCronExpressionOrNull() {
		return StringUtils.trimToNull(periodicFetchCronExpression);
	}

	public PeriodicInfraScheduleMode getPeriodicCanaryQueriesScheduleMode() {
		return periodicCanaryQueriesScheduleMode == null ? PeriodicInfraScheduleMode.MINUTES : periodicCanaryQueriesScheduleMode;
	}

	public Integer getPeriodicCanaryQueriesFrequencyMinutesOrNull() {
		return periodicCanaryQueriesFrequencyMinutes != null && periodicCanaryQueriesFrequencyMinutes > 0
				? periodicCanaryQueriesFrequencyMinutes
				: null;
	}

	public String getPeriodicCanaryQueriesCronExpressionOrNull() {
		return StringUtils.trimToNull(periodicCanaryQueriesCronExpression);
	}

	// For example, null or 0 returns 30, and 7 returns 7.
	public long getInitialLookbackDays() {
		if (initialLookbackDays != null && initialLookbackDays > 0) {
			return initialLookbackDays;
		}
		return LOG_FETCHER_DEFAULT_INITIAL_LOOKBACK_DAYS;
	}

	// The base always throws, so only subclasses that override this can be asked for a delay.
	public long getTraceStabilityDelayMinutes() {
		throw new IllegalArgumentException("The trace stability delay is only supported by infras that reconstruct traces from spans");
	}

	// No-op in the base, as is decryptFields, so a subclass with nothing to protect needs no
	// override.
	public void encryptFields(PasswordEncryptionService passwordEncryptionService) {
	}

	public void decryptFields(PasswordEncryptionService passwordEncryptionService) {
	}

}
