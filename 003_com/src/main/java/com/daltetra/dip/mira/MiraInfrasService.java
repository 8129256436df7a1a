/*
 * Converts MIRA infrastructure definitions between the internal AbstractMiraInfra subclasses and
 * the public configuration, status and settings DTOs nested below, and runs the create, save and
 * delete lifecycles for them. toInternalInfra and toPublicConfiguration are mirror-image
 * dispatches on the concrete type: the type-specific fields are copied first, then the scheduling
 * and canary fields shared by every type. applyPublicConfiguration reuses toInternalInfra to build
 * a replacement for updates. DAO writes happen inside the caller's RWTransaction. Scheduler,
 * concurrency, monitoring-refresh and disk-cleanup work is deferred to onPostCommit callbacks, and
 * their failures are logged rather than thrown.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.MiraInfraWithConnection;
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
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraInfrasService {
    /**
     * Logger used for every post-commit failure message in this service.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras");
    /**
     * Prefixed to the upper-cased infra name to form the candidate data storage project key in
     * create; for example, the infra name "crm-agents" gives DATA_STORAGE_CRM_AGENTS before the
     * availability check.
     */
    private static final String DATA_STORAGE_PROJECT_KEY_PREFIX = "DATA_STORAGE_";
    /**
     * Prefixed to the infra display name to form the data storage project's display name.
     */
    private static final String DATA_STORAGE_PROJECT_NAME_PREFIX = "Data Storage - ";

    /**
     * Collaborators injected by Spring. The DAOs are written inside the caller's transaction,
     * while the scheduler, concurrency, operations-registry and runtime-status services are only
     * called from post-commit callbacks.
     */
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraSchedulerService schedulerService;
    @Autowired private MiraExecutionConcurrencyService concurrencyService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private MiraMonitoringThresholdService monitoringThresholdService;
    @Autowired private MiraAgentMonitoringStatusSnapshotService monitoringStatusSnapshotService;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;
    @Autowired private AsyncTasksService asyncTasksService;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private ProjectsService projectsService;
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectsJGitService projectsGitService;

    /**
     * Builds the per-caller status view. Identity and permissions come from the stored summary,
     * and capability flags come from the infra's own can/supports methods. The exception is
     * operationalMetricsFetch, which the caller decides and passes in. A null type stays null
     * instead of failing on name().
     */
    public InfraStatus toPublicStatus(MiraInfraSummary metadata,
                                      AbstractMiraInfra infra,
                                      MiraSchedulerService.NextScheduledRuns nextScheduledRuns,
                                      boolean supportsOperationalMetricsFetch) {
        InfraStatus result = new InfraStatus();
        result.id = metadata.name;
        result.type = metadata.type == null ? null : metadata.type.name();
        result.displayName = metadata.displayName;
        result.capabilities.scan = infra.canScan();
        result.capabilities.manualAgentCreation = infra.canManualAdd();
        result.capabilities.logFetch = infra.canRunPeriodicFetches();
        result.capabilities.operationalMetricsFetch = supportsOperationalMetricsFetch;
        result.capabilities.uptimeTest = infra.supportsCanaryQueries();
        // These are the current user's permissions carried on the summary, converted to their
        // public form, not the infra's full permission list.
        result.permissions = permissionsService.toPublicPermissions(metadata.currentUserPermissions);
        // Without schedule info, all three next-run timestamps stay null; the boxed Long fields
        // allow that.
        if (nextScheduledRuns != null) {
            result.nextScanTimestamp = nextScheduledRuns.nextScanTimestamp();
            result.nextFetchTimestamp = nextScheduledRuns.nextFetchTimestamp();
            result.nextUptimeTestTimestamp = nextScheduledRuns.nextCanaryTimestamp();
        }
        return result;
    }

    /**
     * Produces the editable settings view. The same permission converter serves both lists: it is
     * called with false for infra permission items and true for default agent permission items.
     */
    public InfraSettings toPublicSettings(AbstractMiraInfra infra) {
        InfraSettings result = new InfraSettings();
        result.id = infra.name;
        result.displayName = infra.getDisplayName();
        result.defaultProjectKey = infra.defaultProjectKey;
        result.configuration = toPublicConfiguration(infra);
        for (BasePermissions.PermissionItem item : infra.permissions) {
            result.permissions.add(permissionsService.toPublicPermissionItem(item, false));
        }
        for (KnownAgentPermissions.KnownAgentPermissionItem item : infra.defaultAgentPermissions) {
            result.defaultAgentPermissions.add(permissionsService.toPublicPermissionItem(item, true));
        }
        // The revision is the SHA-256 hex digest (64 characters) of this DTO's JSON, taken while
        // revision itself is still null. It therefore covers id, names, default project,
        // configuration and both permission lists, and a change to any of them yields a different
        // string.
        result.revision = DigestUtils.sha256Hex(JSON.json(result));
        return result;
    }

    /**
     * Builds a new internal infra from a public configuration. The concrete configuration class
     * picks the infra subclass and its type-specific fields, then the common fields are copied. A
     * null configuration, or a configuration subclass with no branch here, raises
     * IllegalArgumentException, so a new PolyJSON mapping needs a branch here and one in
     * toPublicConfiguration.
     */
    public AbstractMiraInfra toInternalInfra(String id, String displayName, String defaultProjectKey, InfraConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Infrastructure configuration is required");
        }

        AbstractMiraInfra result;
        if (configuration instanceof AgentforceInfraConfiguration agentforceConfiguration) {
            AgentforceMiraInfra infra = new AgentforceMiraInfra();
            infra.interactionStabilityWindowMinutes = agentforceConfiguration.interactionStabilityWindowMinutes;
            infra.costPerFlexCredit = agentforceConfiguration.costPerFlexCredit;
            infra.costPerConversation = agentforceConfiguration.costPerConversation;
            result = infra;
        } else if (configuration instanceof AzureFoundryInfraConfiguration azureConfiguration) {
            AzureFoundryDamInfra infra = new AzureFoundryDamInfra();
            infra.traceStabilityDelayMinutes = azureConfiguration.traceStabilityDelayMinutes;
            result = infra;
        } else if (configuration instanceof BedrockInfraConfiguration bedrockConfiguration) {
            BedrockMiraInfra infra = new BedrockMiraInfra();
            infra.queryStabilizationGracePeriodMinutes = bedrockConfiguration.queryStabilizationGracePeriodMinutes;
            infra.traceStabilityDelayMinutes = bedrockConfiguration.traceStabilityDelayMinutes;
            result = infra;
        } else if (configuration instanceof DaltetraInfraConfiguration daltetraConfiguration) {
            DaltetraDamInfra infra = new DaltetraDamInfra();
            infra.ignoreExternalAgent = daltetraConfiguration.ignoreExternalAgent;
            infra.selectProjectsToScan = daltetraConfiguration.selectProjectsToScan;
            // Scan lists are copied into fresh ArrayLists, so later edits to the request do not
            // reach the infra. A null list becomes an empty list instead of null.
            infra.projectKeysToScan = daltetraConfiguration.projectKeysToScan == null ? new ArrayList<>() : new ArrayList<>(daltetraConfiguration.projectKeysToScan);
            infra.selectProjectTagsToScan = daltetraConfiguration.selectProjectTagsToScan;
            infra.projectTagsToScan = daltetraConfiguration.projectTagsToScan == null ? new ArrayList<>() : new ArrayList<>(daltetraConfiguration.projectTagsToScan);
            infra.queryStabilizationGracePeriodMinutes = daltetraConfiguration.queryStabilizationGracePeriodMinutes;
            result = infra;
        } else if (configuration instanceof DatabricksInfraConfiguration databricksConfiguration) {
            DatabricksMiraInfra infra = new DatabricksMiraInfra();
            infra.currencyPerDbu = databricksConfiguration.currencyPerDbu;
            result = infra;
        } else if (configuration instanceof MicrosoftCopilotStudioInfraConfiguration copilotConfiguration) {
            MicrosoftCopilotStudioMiraInfra infra = new MicrosoftCopilotStudioMiraInfra();
            infra.costPerCopilotCredit = copilotConfiguration.costPerCopilotCredit;
            result = infra;
        } else if (configuration instanceof N8NInfraConfiguration) {
            // These two types have no type-specific settings, so only the common fields below
            // apply to them.
            result = new N8NMiraInfra();
        } else if (configuration instanceof OpenTelemetryReceiverInfraConfiguration) {
            result = new OpenTelemetryReceiverMiraInfra();
        } else if (configuration instanceof SnowflakeInfraConfiguration snowflakeConfiguration) {
            SnowflakeMiraInfra infra = new SnowflakeMiraInfra();
            infra.traceStabilityDelayMinutes = snowflakeConfiguration.traceStabilityDelayMinutes;
            result = infra;
        } else if (configuration instanceof VertexInfraConfiguration vertexConfiguration) {
            VertexMiraInfra infra = new VertexMiraInfra();
            infra.region = vertexConfiguration.region;
            // Same copy rule as the scan lists: each list is copied, and null becomes empty.
            infra.projectIds = vertexConfiguration.projectIds == null ? new ArrayList<>() : new ArrayList<>(vertexConfiguration.projectIds);
            infra.organizationIds = vertexConfiguration.organizationIds == null ? new ArrayList<>() : new ArrayList<>(vertexConfiguration.organizationIds);
            infra.queryStabilizationGracePeriodMinutes = vertexConfiguration.queryStabilizationGracePeriodMinutes;
            // Per-million-token prices are copied field by field for each model tier (input,
            // cache-read input, output). They are boxed Doubles, so a missing price passes through
            // as null.
            infra.gemini25ProInputCostPerMillionTokens = vertexConfiguration.gemini25ProInputCostPerMillionTokens;
            infra.gemini25ProCacheReadInputCostPerMillionTokens = vertexConfiguration.gemini25ProCacheReadInputCostPerMillionTokens;
            infra.gemini25ProOutputCostPerMillionTokens = vertexConfiguration.gemini25ProOutputCostPerMillionTokens;
            infra.gemini25FlashInputCostPerMillionTokens = vertexConfiguration.gemini25FlashInputCostPerMillionTokens;
            infra.gemini25FlashCacheReadInputCostPerMillionTokens = vertexConfiguration.gemini25FlashCacheReadInputCostPerMillionTokens;
            infra.gemini25FlashOutputCostPerMillionTokens = vertexConfiguration.gemini25FlashOutputCostPerMillionTokens;
            infra.gemini25FlashLiteInputCostPerMillionTokens = vertexConfiguration.gemini25FlashLiteInputCostPerMillionTokens;
            infra.gemini25FlashLiteCacheReadInputCostPerMillionTokens = vertexConfiguration.gemini25FlashLiteCacheReadInputCostPerMillionTokens;
            infra.gemini25FlashLiteOutputCostPerMillionTokens = vertexConfiguration.gemini25FlashLiteOutputCostPerMillionTokens;
            result = infra;
        } else {
            throw new IllegalArgumentException("Unsupported infrastructure configuration");
        }

        // The connection name is copied only when the infra implements MiraInfraWithConnection and
        // the configuration also extends ConnectionInfraConfiguration.
        // OpenTelemetryReceiverInfraConfiguration extends InfraConfiguration directly, so it never
        // supplies one.
        if (result instanceof MiraInfraWithConnection infraWithConnection &&
            configuration instanceof ConnectionInfraConfiguration connectionConfiguration) {
            infraWithConnection.connectionName = connectionConfiguration.connectionName;
        }
        // Identity comes from the arguments, not from the configuration, which lets
        // applyPublicConfiguration rebuild an infra under its existing name.
        result.name = id;
        result.displayName = displayName;
        result.defaultProjectKey = defaultProjectKey;
        result.canaryQuestion = configuration.canaryQuestion;
        result.canaryUserLogin = configuration.canaryUserLogin;
        result.maxParallelCanaryQueries = configuration.maxParallelCanaryQueries;
        result.canaryQueryTimeoutSeconds = configuration.canaryQueryTimeoutSeconds;
        result.maxParallelAgentFetches = configuration.maxParallelAgentFetches;
        result.autoEnableMonitoringForNewAgents = configuration.autoEnableMonitoringForNewAgents;
        result.periodicInfraScanEnabled = configuration.periodicInfraScanEnabled;
        result.periodicInfraScanRunAsUserLogin = configuration.periodicInfraScanRunAsUserLogin;
        result.periodicInfraScanFrequencyMinutes = configuration.periodicInfraScanFrequencyMinutes;
        // Schedule modes are mapped between the public and internal enums by constant name.
        // valueOf throws IllegalArgumentException if a public constant has no internal
        // counterpart, and null stays null.
        result.periodicInfraScanScheduleMode = configuration.periodicInfraScanScheduleMode == null ? null
            : AbstractMiraInfra.PeriodicInfraScheduleMode.valueOf(configuration.periodicInfraScanScheduleMode.name());
        result.periodicInfraScanCronExpression = configuration.periodicInfraScanCronExpression;
        result.periodicFetchEnabled = configuration.periodicFetchEnabled;
        result.periodicFetchRunAsUserLogin = configuration.periodicFetchRunAsUserLogin;
        result.periodicFetchFrequencyMinutes = configuration.periodicFetchFrequencyMinutes;
        result.periodicFetchScheduleMode = configuration.periodicFetchScheduleMode == null ? null
            : AbstractMiraInfra.PeriodicInfraScheduleMode.valueOf(configuration.periodicFetchScheduleMode.name());
        result.periodicFetchCronExpression = configuration.periodicFetchCronExpression;
        result.scheduledCanaryQueriesEnabled = configuration.scheduledCanaryQueriesEnabled;
        result.periodicCanaryQueriesRunAsUserLogin = configuration.periodicCanaryQueriesRunAsUserLogin;
        result.periodicCanaryQueriesFrequencyMinutes = configuration.periodicCanaryQueriesFrequencyMinutes;
        result.periodicCanaryQueriesScheduleMode = configuration.periodicCanaryQueriesScheduleMode == null ? null
            : AbstractMiraInfra.PeriodicInfraScheduleMode.valueOf(configuration.periodicCanaryQueriesScheduleMode.name());
        result.periodicCanaryQueriesCronExpression = configuration.periodicCanaryQueriesCronExpression;
        result.initialLookbackDays = configuration.initialLookbackDays;
        return result;
    }

    /**
     * Builds a replacement infra from the public configuration, keeping the existing name, instead
     * of mutating existingInfra. Anything toInternalInfra does not set, such as permissions or
     * monitoring thresholds, is not taken from existingInfra here.
     */
    public AbstractMiraInfra applyPublicConfiguration(AbstractMiraInfra existingInfra,
                                                      String displayName,
                                                      String defaultProjectKey,
                                                      InfraConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Infrastructure configuration is required");
        }

        AbstractMiraInfra updatedInfra = toInternalInfra(existingInfra.name, displayName, defaultProjectKey, configuration);
        // The classes must be exactly equal, so switching from, for example,
        // SnowflakeInfraConfiguration to DatabricksInfraConfiguration is rejected after the
        // replacement has been built but before it is returned.
        if (!existingInfra.getClass().equals(updatedInfra.getClass())) {
            throw new IllegalArgumentException("Infrastructure type cannot be changed");
        }
        // remoteDSSVersion has no public configuration field, so without this copy it would drop
        // back to the new object's default on every settings update.
        if (existingInfra instanceof DaltetraDamInfra existingDaltetra &&
            updatedInfra instanceof DaltetraDamInfra updatedDaltetra) {
            updatedDaltetra.remoteDSSVersion = existingDaltetra.remoteDSSVersion;
        }
        return updatedInfra;
    }

    /**
     * Inverse of toInternalInfra: the infra's concrete class selects the configuration subclass,
     * then the common fields follow. An infra class without a branch raises
     * IllegalArgumentException that names the class.
     */
    public InfraConfiguration toPublicConfiguration(AbstractMiraInfra infra) {
        InfraConfiguration result;
        if (infra instanceof AgentforceMiraInfra agentforceInfra) {
            AgentforceInfraConfiguration typedResult = new AgentforceInfraConfiguration();
            typedResult.interactionStabilityWindowMinutes = agentforceInfra.interactionStabilityWindowMinutes;
            typedResult.costPerFlexCredit = agentforceInfra.costPerFlexCredit;
            typedResult.costPerConversation = agentforceInfra.costPerConversation;
            result = typedResult;
        } else if (infra instanceof AzureFoundryDamInfra azureInfra) {
            AzureFoundryInfraConfiguration typedResult = new AzureFoundryInfraConfiguration();
            typedResult.traceStabilityDelayMinutes = azureInfra.traceStabilityDelayMinutes;
            result = typedResult;
        } else if (infra instanceof BedrockMiraInfra bedrockInfra) {
            BedrockInfraConfiguration typedResult = new BedrockInfraConfiguration();
            typedResult.queryStabilizationGracePeriodMinutes = bedrockInfra.queryStabilizationGracePeriodMinutes;
            typedResult.traceStabilityDelayMinutes = bedrockInfra.traceStabilityDelayMinutes;
            result = typedResult;
        } else if (infra instanceof DaltetraDamInfra daltetraInfra) {
            DaltetraInfraConfiguration typedResult = new DaltetraInfraConfiguration();
            typedResult.ignoreExternalAgent = daltetraInfra.ignoreExternalAgent;
            typedResult.selectProjectsToScan = daltetraInfra.selectProjectsToScan;
            // The lists are copied, so edits to the returned DTO do not change the infra it was
            // read from.
            typedResult.projectKeysToScan = new ArrayList<>(daltetraInfra.projectKeysToScan);
            typedResult.selectProjectTagsToScan = daltetraInfra.selectProjectTagsToScan;
            typedResult.projectTagsToScan = new ArrayList<>(daltetraInfra.projectTagsToScan);
            typedResult.queryStabilizationGracePeriodMinutes = daltetraInfra.queryStabilizationGracePeriodMinutes;
            result = typedResult;
        } else if (infra instanceof DatabricksMiraInfra databricksInfra) {
            DatabricksInfraConfiguration typedResult = new DatabricksInfraConfiguration();
            typedResult.currencyPerDbu = databricksInfra.currencyPerDbu;
            result = typedResult;
        } else if (infra instanceof MicrosoftCopilotStudioMiraInfra copilotInfra) {
            MicrosoftCopilotStudioInfraConfiguration typedResult = new MicrosoftCopilotStudioInfraConfiguration();
            typedResult.costPerCopilotCredit = copilotInfra.costPerCopilotCredit;
            result = typedResult;
        } else if (infra instanceof N8NMiraInfra) {
            result = new N8NInfraConfiguration();
        } else if (infra instanceof OpenTelemetryReceiverMiraInfra) {
            result = new OpenTelemetryReceiverInfraConfiguration();
        } else if (infra instanceof SnowflakeMiraInfra snowflakeInfra) {
            SnowflakeInfraConfiguration typedResult = new SnowflakeInfraConfiguration();
            typedResult.traceStabilityDelayMinutes = snowflakeInfra.traceStabilityDelayMinutes;
            result = typedResult;
        } else if (infra instanceof VertexMiraInfra vertexInfra) {
            VertexInfraConfiguration typedResult = new VertexInfraConfiguration();
            typedResult.region = vertexInfra.region;
            typedResult.projectIds = new ArrayList<>(vertexInfra.projectIds);
            typedResult.organizationIds = new ArrayList<>(vertexInfra.organizationIds);
            typedResult.queryStabilizationGracePeriodMinutes = vertexInfra.queryStabilizationGracePeriodMinutes;
            typedResult.gemini25ProInputCostPerMillionTokens = vertexInfra.gemini25ProInputCostPerMillionTokens;
            typedResult.gemini25ProCacheReadInputCostPerMillionTokens = vertexInfra.gemini25ProCacheReadInputCostPerMillionTokens;
            typedResult.gemini25ProOutputCostPerMillionTokens = vertexInfra.gemini25ProOutputCostPerMillionTokens;
            typedResult.gemini25FlashInputCostPerMillionTokens = vertexInfra.gemini25FlashInputCostPerMillionTokens;
            typedResult.gemini25FlashCacheReadInputCostPerMillionTokens = vertexInfra.gemini25FlashCacheReadInputCostPerMillionTokens;
            typedResult.gemini25FlashOutputCostPerMillionTokens = vertexInfra.gemini25FlashOutputCostPerMillionTokens;
            typedResult.gemini25FlashLiteInputCostPerMillionTokens = vertexInfra.gemini25FlashLiteInputCostPerMillionTokens;
            typedResult.gemini25FlashLiteCacheReadInputCostPerMillionTokens = vertexInfra.gemini25FlashLiteCacheReadInputCostPerMillionTokens;
            typedResult.gemini25FlashLiteOutputCostPerMillionTokens = vertexInfra.gemini25FlashLiteOutputCostPerMillionTokens;
            result = typedResult;
        } else {
            throw new IllegalArgumentException("Unsupported infrastructure type: " + infra.getClass().getName());
        }

        // Same pairing rule as in toInternalInfra, so connectionName round-trips only for
        // connection-backed types.
        if (infra instanceof MiraInfraWithConnection infraWithConnection &&
            result instanceof ConnectionInfraConfiguration connectionConfiguration) {
            connectionConfiguration.connectionName = infraWithConnection.connectionName;
        }
        result.canaryQuestion = infra.canaryQuestion;
        result.canaryUserLogin = infra.canaryUserLogin;
        result.maxParallelCanaryQueries = infra.maxParallelCanaryQueries;
        result.canaryQueryTimeoutSeconds = infra.canaryQueryTimeoutSeconds;
        result.maxParallelAgentFetches = infra.maxParallelAgentFetches;
        result.autoEnableMonitoringForNewAgents = infra.autoEnableMonitoringForNewAgents;
        result.periodicInfraScanEnabled = infra.periodicInfraScanEnabled;
        result.periodicInfraScanRunAsUserLogin = infra.periodicInfraScanRunAsUserLogin;
        result.periodicInfraScanFrequencyMinutes = infra.periodicInfraScanFrequencyMinutes;
        // The internal schedule mode is converted back by constant name; null stays null.
        result.periodicInfraScanScheduleMode = infra.periodicInfraScanScheduleMode == null ? null
            : InfraScheduleMode.valueOf(infra.periodicInfraScanScheduleMode.name());
        result.periodicInfraScanCronExpression = infra.periodicInfraScanCronExpression;
        result.periodicFetchEnabled = infra.periodicFetchEnabled;
        result.periodicFetchRunAsUserLogin = infra.periodicFetchRunAsUserLogin;
        result.periodicFetchFrequencyMinutes = infra.periodicFetchFrequencyMinutes;
        result.periodicFetchScheduleMode = infra.periodicFetchScheduleMode == null ? null
            : InfraScheduleMode.valueOf(infra.periodicFetchScheduleMode.name());
        result.periodicFetchCronExpression = infra.periodicFetchCronExpression;
        result.scheduledCanaryQueriesEnabled = infra.scheduledCanaryQueriesEnabled;
        result.periodicCanaryQueriesRunAsUserLogin = infra.periodicCanaryQueriesRunAsUserLogin;
        result.periodicCanaryQueriesFrequencyMinutes = infra.periodicCanaryQueriesFrequencyMinutes;
        result.periodicCanaryQueriesScheduleMode = infra.periodicCanaryQueriesScheduleMode == null ? null
            : InfraScheduleMode.valueOf(infra.periodicCanaryQueriesScheduleMode.name());
        result.periodicCanaryQueriesCronExpression = infra.periodicCanaryQueriesCronExpression;
        result.initialLookbackDays = infra.initialLookbackDays;
        return result;
    }

    /**
     * Daltetra scan lists are normalized and validated first, then the caller's permission lists
     * are attached. After that the optional data storage project is created, then the infra is
     * saved through the other create overload.
     */
    public AbstractMiraInfra create(DSSAuthCtx authCtx,
                                    AbstractMiraInfra infra,
                                    List<BasePermissions.PermissionItem> permissionItems,
                                    List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissionItems,
                                    boolean createDatastorageProject,
                                    RWTransaction transaction) throws Exception {
        // Only DaltetraDamInfra needs this preparation. Blank tags are rejected only when tag
        // selection is on. The check must run before the trimming below, because trimToNull
        // followed by the null filter removes blanks and the check could then never fire.
        if (infra instanceof DaltetraDamInfra daltetraInfra) {
            if (daltetraInfra.selectProjectTagsToScan && daltetraInfra.projectTagsToScan != null && daltetraInfra.projectTagsToScan.stream().anyMatch(StringUtils::isBlank)) {
                throw new IllegalArgumentException("Project tags cannot be blank");
            }
            // Each entry is trimmed, blanks are dropped and duplicates are removed, keeping
            // first-seen order; for example, [" PROJ_A", "PROJ_A", "  "] becomes ["PROJ_A"].
            // Stream.toList returns an unmodifiable list, and a null input becomes an empty
            // immutable List.of().
            daltetraInfra.projectKeysToScan = daltetraInfra.projectKeysToScan == null ? List.of() :
                daltetraInfra.projectKeysToScan.stream()
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            daltetraInfra.projectTagsToScan = daltetraInfra.projectTagsToScan == null ? List.of() :
                daltetraInfra.projectTagsToScan.stream()
                    .map(StringUtils::trimToNull)
                    .filter(Objects::nonNull)
                    .distinct()
                    .toList();
            // Key syntax is checked only after normalization and only when project selection is
            // on. With selection off, the normalized keys are kept without validation.
            if (daltetraInfra.selectProjectsToScan && daltetraInfra.projectKeysToScan.stream().anyMatch(projectKey -> !ProjectsService.isValidProjectKey(projectKey))) {
                throw new IllegalArgumentException("Project keys may only contain letters, digits and underscores");
            }
        }
        // These lists replace whatever the infra carried. The inner create then makes sure the
        // creator appears in them with full rights.
        infra.permissions = permissionItems;
        infra.defaultAgentPermissions = defaultAgentPermissionItems;

        String newlyCreateProjectKey = null;
        if (createDatastorageProject) {
            // The new project goes into the default project folder resolved from ROOT. infra.name
            // must be non-null here because the next line upper-cases it.
            String defaultProjectFolderId = projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, "ROOT").id;
            // The key uses Locale.ROOT so locale-specific case rules cannot alter letters, and
            // hyphens become underscores. getAvailableProjectKey then returns the key that is
            // actually used, which may differ from this candidate.
            String projectKey = DATA_STORAGE_PROJECT_KEY_PREFIX + infra.name.toUpperCase(Locale.ROOT).replace('-', '_');
            projectKey = projectsService.getAvailableProjectKey(projectKey);
            // The project is created before the infra is saved, and its key overrides any
            // defaultProjectKey already set on the infra.
            projectsService.create(projectKey, DATA_STORAGE_PROJECT_NAME_PREFIX + infra.displayName, defaultProjectFolderId);
            infra.defaultProjectKey = projectKey;
            newlyCreateProjectKey = projectKey;
        }

        // Delegates permission defaults, threshold validation, persistence and post-commit hooks
        // to the three-argument overload.
        create(authCtx, infra, transaction);

        // The version tag is added only after commit, and a failure there is logged rather than
        // propagated, so the infra creation stands even without the tag.
        if (newlyCreateProjectKey != null) {
            // Copied into a final local because the lambda cannot capture a variable that was
            // reassigned.
            final String finalNewlyCreateProjectKey = newlyCreateProjectKey;
            transaction.onPostCommit(() -> {
                try {
                    projectsGitService.addProjectVersionTag_NT(authCtx, finalNewlyCreateProjectKey);
                } catch (Exception e) {
                    logger.error("Failed to add DSS version tag to MIRA data storage project " + finalNewlyCreateProjectKey, e);
                }
            });
        }

        return infra;
    }

    /**
     * Persists a new infra. First the creator is given admin rights, and currentUserPermissions is
     * cleared before saving. A missing threshold map becomes an empty LinkedHashMap and each entry
     * is validated, so a validator exception stops the call before the DAO write.
     */
    public AbstractMiraInfra create(DSSAuthCtx authCtx, AbstractMiraInfra infra, RWTransaction transaction) throws Exception {
        initializeNewInfraPermissions(infra, authCtx);
        infra.currentUserPermissions = null;
        if (infra.monitoringMetricThresholds == null) {
            infra.monitoringMetricThresholds = new LinkedHashMap<>();
        }
        infra.monitoringMetricThresholds.forEach(monitoringThresholdService::validateInfrastructureThreshold);
        infrasDAO.save(infra);
        // Two hooks are registered, in this order: one refreshes runtime concurrency and the
        // schedule, the other queues an async monitoring-status refresh. Unlike save, creation
        // always queues that refresh.
        transaction.onPostCommit(() -> applyPostCommitSave(infra));
        transaction.onPostCommit(() -> asyncTasksService.enqueue(
            "mira-monitoring-status-refresh",
            "Refresh DAM monitoring statuses for infrastructure " + infra.name,
            () -> monitoringStatusSnapshotService.refreshMonitoringStatusesForInfra(infra.name)));
        return infra;
    }

    /**
     * Writes an updated infra over an existing one. The name is forced from existingInfra, so an
     * update can never rename. Null permission lists and a null threshold map are replaced with
     * empty ones before validation and persistence.
     */
    public AbstractMiraInfra save(AbstractMiraInfra existingInfra, AbstractMiraInfra updatedInfra, RWTransaction transaction) throws Exception {
        updatedInfra.name = existingInfra.name;
        updatedInfra.currentUserPermissions = null;
        if (updatedInfra.permissions == null) {
            updatedInfra.permissions = new ArrayList<>();
        }
        if (updatedInfra.defaultAgentPermissions == null) {
            updatedInfra.defaultAgentPermissions = new ArrayList<>();
        }
        if (updatedInfra.monitoringMetricThresholds == null) {
            updatedInfra.monitoringMetricThresholds = new LinkedHashMap<>();
        }
        updatedInfra.monitoringMetricThresholds.forEach(monitoringThresholdService::validateInfrastructureThreshold);
        // Computed before the DAO write. Map.equals ignores iteration order, so reordering the
        // same thresholds is not a change, while adding, removing or altering any entry is.
        boolean thresholdsChanged = !Objects.equals(existingInfra.monitoringMetricThresholds, updatedInfra.monitoringMetricThresholds);
        infrasDAO.save(updatedInfra);
        transaction.onPostCommit(() -> applyPostCommitSave(updatedInfra));
        // The monitoring-status refresh is queued only when thresholds changed, whereas the
        // concurrency and schedule refresh is registered after every save.
        if (thresholdsChanged) {
            transaction.onPostCommit(() -> asyncTasksService.enqueue(
                "mira-monitoring-status-refresh",
                "Refresh DAM monitoring statuses for infrastructure " + updatedInfra.name,
                () -> monitoringStatusSnapshotService.refreshMonitoringStatusesForInfra(updatedInfra.name)));
        }
        return updatedInfra;
    }

    /**
     * Removes an infra and all its agents inside the transaction. Agents are listed first because
     * their ids feed the telemetry invalidation and their objects feed the history batch. The
     * invalidation also runs before either DAO delete.
     */
    public void delete(AuthCtx ctx, AbstractMiraInfra infra, RWTransaction transaction) throws Exception {
        List<KnownAgent> deletedAgents = agentsDAO.listForInfraUnsafe(infra.name);
        telemetryAndUptimeResetService.invalidateBeforeInfraDeletion(
            ctx,
            infra.name,
            deletedAgents.stream().map(agent -> agent.id).toList());
        // Agents are deleted before the infra record itself.
        agentsDAO.deleteForInfra(infra.name);
        infrasDAO.delete(infra.name);
        // Each deleted agent is added to a history batch created with newBatchAfterCommit under
        // the EXPLICIT_REQUEST trigger and the requesting context.
        AgentHistoryAppendService.Batch batch = agentHistoryAppendService.newBatchAfterCommit(
            AgentHistoryTrigger.EXPLICIT_REQUEST,
            ctx);
        for (KnownAgent deletedAgent : deletedAgents) {
            batch.add(deletedAgent, null);
        }
        // Runtime state and files on disk are cleaned up only through this post-commit hook, which
        // is keyed by name alone.
        transaction.onPostCommit(() -> applyPostCommitDelete(infra.name));
    }

    /**
     * Ensures the creator holds full rights on a new infra, first replacing null permission lists
     * with empty ones. Every non-null entry for the creator's login is raised to admin, write and
     * read, so duplicate entries are all promoted. A new full-rights user item is appended only if
     * no entry matched; for example, an entry granting the creator read only becomes
     * read/write/admin and nothing is added.
     */
    private void initializeNewInfraPermissions(AbstractMiraInfra infra, DSSAuthCtx authCtx) throws DKUSecurityException {
        if (infra.permissions == null) {
            infra.permissions = new ArrayList<>();
        }
        if (infra.defaultAgentPermissions == null) {
            infra.defaultAgentPermissions = new ArrayList<>();
        }

        String creatorLogin = authCtx.getAssociatedDSSUserMand();
        boolean creatorAlreadyAdmin = false;
        for (BasePermissions.PermissionItem permission : infra.permissions) {
            // Null entries are skipped, and the login is the receiver of equals, so an item with a
            // null user simply does not match.
            if (permission != null && creatorLogin.equals(permission.user)) {
                permission.admin = true;
                permission.write = true;
                permission.read = true;
                creatorAlreadyAdmin = true;
            }
        }

        if (!creatorAlreadyAdmin) {
            infra.permissions.add(BasePermissions.PermissionItem.ofUser(creatorLogin, true, true, true));
        }
    }

    /**
     * Pushes the infra's parallel-operation limit to the concurrency service, then refreshes its
     * schedule. Both calls share one try, so if the concurrency update throws, the schedule
     * refresh is skipped. The error is logged and not rethrown.
     */
    private void applyPostCommitSave(AbstractMiraInfra infra) {
        try {
            concurrencyService.updateInfraConcurrency(infra.name, infra.getMaxParallelOperations());
            schedulerService.refreshInfraSchedule(infra);
        } catch (Exception e) {
            logger.error("Failed to refresh MIRA runtime state after saving infra " + infra.name, e);
        }
    }

    /**
     * Clears the infra's telemetry, runtime statuses, schedule, concurrency state and operations
     * registry, then deletes its data and logs directories. Each step from unscheduling onward has
     * its own try/catch, so a failed step is logged and the later steps still run.
     */
    private void applyPostCommitDelete(String infraName) {
        telemetryAndUptimeResetService.purgeInfraAfterDeletion(infraName);
        runtimeStatusService.deleteStatusesForInfra(infraName);
        try {
            schedulerService.unscheduleInfra(infraName);
        } catch (Exception e) {
            logger.error("Failed to unschedule MIRA infra " + infraName, e);
        }
        try {
            concurrencyService.cleanupInfra(infraName);
        } catch (Exception e) {
            logger.error("Failed to cleanup MIRA concurrency state for infra " + infraName, e);
        }
        try {
            operationsRegistry.cleanupInfra(infraName);
        } catch (Exception e) {
            logger.error("Failed to cleanup MIRA operations registry for infra " + infraName, e);
        }
        try {
            // Each directory is deleted only if it exists, and its path is resolved again from the
            // name for the deletion.
            if (MiraFilesAndDirectories.getInfraDataDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraDataDirectory(infraName));
            }
        } catch (Exception e) {
            logger.error("Failed to delete MIRA data for infra " + infraName, e);
        }
        try {
            if (MiraFilesAndDirectories.getInfraLogsDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
            }
        } catch (Exception e) {
            logger.error("Failed to delete MIRA logs for infra " + infraName, e);
        }
    }

    /**
     * Flags filled by toPublicStatus from the infra's capability methods, except
     * operationalMetricsFetch, which the caller supplies.
     */
    @PartOfPublicAPI
    public static class InfraCapabilities {
        public boolean scan;
        public boolean manualAgentCreation;
        public boolean logFetch;
        public boolean operationalMetricsFetch;
        public boolean uptimeTest;
    }

    /**
     * Per-caller status view; the next-run timestamps are null when no schedule info was given.
     */
    @PartOfPublicAPI
    public static class InfraStatus {
        public String id;
        public String type;
        public String displayName;
        /**
         * Pre-initialized so toPublicStatus can assign flags directly.
         */
        public InfraCapabilities capabilities = new InfraCapabilities();
        public MiraPermissionsService.EffectivePermissions permissions;
        public Long nextScanTimestamp;
        public Long nextFetchTimestamp;
        public Long nextUptimeTestTimestamp;
    }

    /**
     * Editable settings view. revision is a digest of all the other fields, computed by
     * toPublicSettings.
     */
    @PartOfPublicAPI
    public static class InfraSettings {
        public String id;
        public String revision;
        public String displayName;
        public String defaultProjectKey;
        public InfraConfiguration configuration;
        /**
         * Both lists start empty so toPublicSettings can append to them directly.
         */
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
        public List<MiraPermissionsService.PermissionItemDTO> defaultAgentPermissions = new ArrayList<>();
    }

    /**
     * Creation payload. Its id, displayName, defaultProjectKey and configuration have the same
     * types as the arguments of toInternalInfra.
     */
    @PartOfPublicAPI
    public static class InfraCreationRequest {
        public String id;
        public String displayName;
        public String defaultProjectKey;
        public boolean createDataStorageProject;
        public InfraConfiguration configuration;
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
        public List<MiraPermissionsService.PermissionItemDTO> defaultAgentPermissions = new ArrayList<>();
    }

    /**
     * There is no id field, because applyPublicConfiguration and save always take the name from
     * the existing infra.
     */
    @PartOfPublicAPI
    public static class InfraSettingsUpdate {
        public String expectedRevision;
        public String displayName;
        public String defaultProjectKey;
        public InfraConfiguration configuration;
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
        public List<MiraPermissionsService.PermissionItemDTO> defaultAgentPermissions = new ArrayList<>();
    }

    /**
     * Constant names must match AbstractMiraInfra.PeriodicInfraScheduleMode, because both
     * conversion directions go through valueOf(name()).
     */
    @PartOfPublicAPI
    public enum InfraScheduleMode {
        MINUTES,
        CRON
    }

    @PartOfPublicAPI
    @PolyJSON({
        // Maps each type string to its concrete configuration class. Every mapped class also needs
        // a branch in toInternalInfra and in toPublicConfiguration, or those methods throw
        // IllegalArgumentException.
        @Mapping(type = "Agentforce", value = AgentforceInfraConfiguration.class),
        @Mapping(type = "AzureFoundry", value = AzureFoundryInfraConfiguration.class),
        @Mapping(type = "Bedrock", value = BedrockInfraConfiguration.class),
        @Mapping(type = "Daltetra", value = DaltetraInfraConfiguration.class),
        @Mapping(type = "Databricks", value = DatabricksInfraConfiguration.class),
        @Mapping(type = "MicrosoftCopilotStudio", value = MicrosoftCopilotStudioInfraConfiguration.class),
        @Mapping(type = "N8N", value = N8NInfraConfiguration.class),
        @Mapping(type = "OpenTelemetryReceiver", value = OpenTelemetryReceiverInfraConfiguration.class),
        @Mapping(type = "Snowflake", value = SnowflakeInfraConfiguration.class),
        @Mapping(type = "Vertex", value = VertexInfraConfiguration.class)
    })
    public abstract static class InfraConfiguration {
        public String canaryQuestion;
        public String canaryUserLogin;
        public Integer maxParallelCanaryQueries;
        public Integer canaryQueryTimeoutSeconds;
        public Integer maxParallelAgentFetches;
        public boolean autoEnableMonitoringForNewAgents;
        // Field defaults: periodic scan and fetch are enabled, scheduled canary queries are
        // disabled, and all three schedules use MINUTES mode. The boxed Integer and Long fields
        // default to null.
        public boolean periodicInfraScanEnabled = true;
        public String periodicInfraScanRunAsUserLogin;
        public Integer periodicInfraScanFrequencyMinutes;
        public InfraScheduleMode periodicInfraScanScheduleMode = InfraScheduleMode.MINUTES;
        public String periodicInfraScanCronExpression;
        public boolean periodicFetchEnabled = true;
        public String periodicFetchRunAsUserLogin;
        public Integer periodicFetchFrequencyMinutes;
        public InfraScheduleMode periodicFetchScheduleMode = InfraScheduleMode.MINUTES;
        public String periodicFetchCronExpression;
        public boolean scheduledCanaryQueriesEnabled;
        public String periodicCanaryQueriesRunAsUserLogin;
        public Integer periodicCanaryQueriesFrequencyMinutes;
        public InfraScheduleMode periodicCanaryQueriesScheduleMode = InfraScheduleMode.MINUTES;
        public String periodicCanaryQueriesCronExpression;
        public Long initialLookbackDays;
    }

    /**
     * Adds connectionName. Every configuration except OpenTelemetryReceiverInfraConfiguration
     * extends this class, so that type never carries a connection name.
     */
    @PartOfPublicAPI
    public abstract static class ConnectionInfraConfiguration extends InfraConfiguration {
        public String connectionName;
    }

    @PartOfPublicAPI
    public static class AgentforceInfraConfiguration extends ConnectionInfraConfiguration {
        public Long interactionStabilityWindowMinutes;
        public Double costPerFlexCredit;
        public Double costPerConversation;
    }

    @PartOfPublicAPI
    public static class AzureFoundryInfraConfiguration extends ConnectionInfraConfiguration {
        public Long traceStabilityDelayMinutes;
    }

    @PartOfPublicAPI
    public static class BedrockInfraConfiguration extends ConnectionInfraConfiguration {
        public Integer queryStabilizationGracePeriodMinutes;
        public Long traceStabilityDelayMinutes;
    }

    @PartOfPublicAPI
    public static class DaltetraInfraConfiguration extends ConnectionInfraConfiguration {
        public boolean ignoreExternalAgent;
        public boolean selectProjectsToScan;
        /**
         * Both lists start empty. Once copied into DaltetraDamInfra, create trims and
         * de-duplicates them, rejects blank tags when tag selection is on, and checks key syntax
         * when project selection is on.
         */
        public List<String> projectKeysToScan = new ArrayList<>();
        public boolean selectProjectTagsToScan;
        public List<String> projectTagsToScan = new ArrayList<>();
        public Integer queryStabilizationGracePeriodMinutes;
    }

    @PartOfPublicAPI
    public static class DatabricksInfraConfiguration extends ConnectionInfraConfiguration {
        public Double currencyPerDbu;
    }

    @PartOfPublicAPI
    public static class MicrosoftCopilotStudioInfraConfiguration extends ConnectionInfraConfiguration {
        public Double costPerCopilotCredit;
    }

    /**
     * No extra fields: only connectionName and the common settings apply.
     */
    @PartOfPublicAPI
    public static class N8NInfraConfiguration extends ConnectionInfraConfiguration {
    }

    /**
     * Extends InfraConfiguration directly, so it carries the common settings only and no
     * connection name.
     */
    @PartOfPublicAPI
    public static class OpenTelemetryReceiverInfraConfiguration extends InfraConfiguration {
    }

    @PartOfPublicAPI
    public static class SnowflakeInfraConfiguration extends ConnectionInfraConfiguration {
        public Long traceStabilityDelayMinutes;
    }

    @PartOfPublicAPI
    public static class VertexInfraConfiguration extends ConnectionInfraConfiguration {
        public String region;
        /**
         * Both lists start empty, and toInternalInfra still turns a null list into an empty one.
         */
        public List<String> projectIds = new ArrayList<>();
        public List<String> organizationIds = new ArrayList<>();
        public Integer queryStabilizationGracePeriodMinutes;
        /**
         * Prices per million tokens for each model tier, split into input, cache-read input and
         * output. They stay null when unset and are copied unchanged in both conversion
         * directions.
         */
        public Double gemini25ProInputCostPerMillionTokens;
        public Double gemini25ProCacheReadInputCostPerMillionTokens;
        public Double gemini25ProOutputCostPerMillionTokens;
        public Double gemini25FlashInputCostPerMillionTokens;
        public Double gemini25FlashCacheReadInputCostPerMillionTokens;
        public Double gemini25FlashOutputCostPerMillionTokens;
        public Double gemini25FlashLiteInputCostPerMillionTokens;
        public Double gemini25FlashLiteCacheReadInputCostPerMillionTokens;
        public Double gemini25FlashLiteOutputCostPerMillionTokens;
    }
}
