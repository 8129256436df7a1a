package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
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
import com.daltetra.dip.mira.metrics.MiraModelPricingService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.services.AsyncTasksService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraInfrasService {

    @Autowired private InterestsInternalDB interestsInternalDB;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private UsersService usersService;
    @Autowired private ProjectsService projectsService;
    @Autowired private MiraSettingsDAO settingsDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraTagIndexStore tagIndexStore;
    @Autowired private MiraSchedulerService schedulerService;
    @Autowired private MiraAgentReviewService agentReviewService;
    @Autowired private MiraScheduledRunAsService scheduledRunAsService;
    @Autowired private MiraExecutionConcurrencyService concurrencyService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;
    @Autowired private AsyncTasksService asyncTasksService;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private AlertConfigurationService alertConfigurationService;
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired private MiraModelPricingService modelPricingService;
    @Autowired private ConnectionsDAO connectionsDAO;


    public InfraStatus toPublicStatus(MiraInfraSummary i, AbstractMiraInfra full,
            MiraSchedulerService.NextScheduledRuns nextScheduledRuns,
            boolean supportsOperationalMetricsFetch
    ) {
        var ret =new InfraStatus();
        ret.id = i.name;
        // A missing type is reported as null rather than failing.
        ret.type = i.type == null ? null : i.type.name();
        ret.displayName = i.displayName;
        ret.capabilities.scan = full.canScan();
        ret.capabilities.manualAgentCreation = full.canManualAdd();
        ret.capabilities.logFetch = full.canRunPeriodicFetches();
        ret.capabilities.operationalMetricsFetch = supportsOperationalMetricsFetch;
        ret.capabilities.uptimeTest = full.supportsCanaryQueries();
        ret.permissions = i.currentUserPermissions;
        // Without scheduled runs the next-run timestamps stay null.
        if (nextScheduledRuns != null) {
            ret.nextScanTimestamp = nextScheduledRuns.nextScanTimestamp();
            ret.nextFetchTimestamp = nextScheduledRuns.nextFetchTimestamp();
            ret.nextUptimeTestTimestamp = nextScheduledRuns.nextCanaryTimestamp();
        }
        return ret;
    }

    public String getInfraRevision(AbstractMiraInfra infra) {
        // This is a SHA-256 hex digest of the compact JSON form, so any difference in a serialized
        // field gives a different revision.
        return DigestUtils.sha256Hex(JSON.forFileNonPretty(infra));
    }


    @PartOfPublicAPI
    public static class InfraCreationRequest {
        public String id;
        public String displayName;
        public String defaultProjectKey;

        public MiraInfraType type;

        public String connectionName;

        public List<MiraInfraPermissions.MiraInfraPermissionItem> permissions = new ArrayList<>();
        public List<KnownAgentPermissions.KnownAgentPermissionItem> defaultAgentPermissions = new ArrayList<>();
    }

    public AbstractMiraInfra newInfra(InfraCreationRequest request) {
        Preconditions.checkArgument(request.type != null, "Infrastructure type is required");
        AbstractMiraInfra i = switch(request.type) {
            case Agentforce -> new AgentforceMiraInfra();
            case AzureFoundry -> new AzureFoundryDamInfra();
            case Bedrock -> new BedrockMiraInfra();
            case Daltetra -> new DaltetraDamInfra();
            case Databricks -> new DatabricksMiraInfra();
            case MicrosoftCopilotStudio -> new MicrosoftCopilotStudioMiraInfra();
            case N8N -> new N8NMiraInfra();
            case OpenTelemetryReceiver -> new OpenTelemetryReceiverMiraInfra();
            case Snowflake -> new SnowflakeMiraInfra();
            case Vertex -> new VertexMiraInfra();
        };

        // Base properties
        i.name = request.id;
        i.displayName = request.displayName;
        i.defaultProjectKey = StringUtils.trimToNull(request.defaultProjectKey);

        // A connection name is kept only for infra types that use one. Any other type rejects a
        // non-blank value instead of ignoring it.
        if (i instanceof MiraInfraWithConnection b) {
            b.connectionName = StringUtils.trimToNull(request.connectionName);
        } else {
            Preconditions.checkArgument(StringUtils.isBlank(request.connectionName), "This infrastructure type does not use a connection");
        }

        i.permissions = request.permissions == null ? new ArrayList<>() : request.permissions;
        i.defaultAgentPermissions = request.defaultAgentPermissions == null ? new ArrayList<>() : request.defaultAgentPermissions;

        return i;
    }

    public AbstractMiraInfra create(DSSAuthCtx authCtx, AbstractMiraInfra i, RWTransaction tx) throws Exception {
        // newInfra can build an n8n instance, but creation rejects it.
        Preconditions.checkArgument(!(i instanceof N8NMiraInfra), "Creating n8n platforms is not supported");

        var creatorLogin = authCtx.getAssociatedDSSUser();
        // The run-as user and the default agent owner always come from the creator, whatever the
        // request held. With no associated DSS user there is no default owner.
        i.runAsUserLogin = creatorLogin;
        i.defaultAgentOwner = null;
        if(creatorLogin != null) {
            i.defaultAgentOwner = new UserOrGroupRef();
            i.defaultAgentOwner.user = creatorLogin;
        }

        // Passing null as the previous name makes any non-blank connection go through the full
        // check.
        validateDatasetConnection(authCtx, null, i);
        usersService.validateUserOrGroupRef(authCtx, i.defaultAgentOwner);
        normalizeDiscoveryScopes(i);
        validateOpenTelemetryFlushSettings(i);
        normalizeInfrastructureModelPricing(i);
        // A new infra always starts with no alert configurations; any sent in the request are
        // dropped.
        i.alertConfigurations = new ArrayList<>();
        initializeNewInfraPermissions(i, authCtx);
        i.currentUserPermissions = null;
        scheduledRunAsService.validateConfiguration_T(i);
        // The execution-user check for the monitoring connection runs only when automatic
        // monitoring starts enabled.
        if(i.autoEnableMonitoringForNewAgents) {
            validateAutomaticMonitoringDatasetConnection(authCtx, i);
        }
        agentReviewService.validateSchedule_T(i);

        // Scheduler, concurrency and alert reconciliation updates are deferred until commit, so a
        // rolled-back save leaves runtime state untouched.
        infrasDAO.save(i);
        tx.onPostCommit(() -> applyPostCommitSave(i));
        tx.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(i.name));

        return i;
    }

    public AbstractMiraInfra save(AuthCtx authCtx, AbstractMiraInfra pre, AbstractMiraInfra post, RWTransaction transaction) throws Exception {
        // Exact class equality is required, so a save cannot swap one platform type for another.
        Preconditions.checkArgument(pre.getClass().equals(post.getClass()), "Platform type cannot be changed");
        validateDatasetConnection(authCtx, pre.logFetchManagedDatasetConnectionName, post);
        // validateDatasetConnection above has already trimmed post's connection name, so only
        // pre's side needs trimming here. Moving that call below this line would make
        // whitespace-only differences count as a change. A change of connection or run-as user
        // re-checks the connection only while auto-monitoring is on.
        boolean autoMonitoringChanged = post.autoEnableMonitoringForNewAgents && (
                !pre.autoEnableMonitoringForNewAgents
                        || !Objects.equals(StringUtils.trimToNull(pre.logFetchManagedDatasetConnectionName), post.logFetchManagedDatasetConnectionName)
                        || !Objects.equals(StringUtils.trimToNull(pre.runAsUserLogin), StringUtils.trimToNull(post.runAsUserLogin)));
        // The default owner is re-validated only when it changed, so an unchanged owner is not
        // re-checked against the caller.
        if(!Objects.equals(pre.defaultAgentOwner, post.defaultAgentOwner)) {
            usersService.validateUserOrGroupRef(authCtx, post.defaultAgentOwner);
        }
        normalizeDiscoveryScopes(post);
        validateOpenTelemetryFlushSettings(post);
        normalizeInfrastructureModelPricing(post);

        // The name always comes from the stored infra, so a save cannot rename it. Alert
        // configurations are kept from pre, so this path never changes them; they are edited only
        // through the alert configuration methods.
        post.name = pre.name;
        post.alertConfigurations = pre.alertConfigurations;
        post.currentUserPermissions = null;
        if(post.permissions == null) {
            post.permissions = new ArrayList<>();
        }
        if(post.defaultAgentPermissions == null) {
            post.defaultAgentPermissions = new ArrayList<>();
        }
        scheduledRunAsService.validateConfiguration_T(post);
        if(autoMonitoringChanged) {
            validateAutomaticMonitoringDatasetConnection(authCtx, post);
        }
        agentReviewService.validateSchedule_T(post);

        infrasDAO.save(post);
        transaction.onPostCommit(() -> applyPostCommitSave(post));
        transaction.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(post.name));
        return post;
    }

    private void validateDatasetConnection(AuthCtx authCtx, String preName, AbstractMiraInfra i) throws IOException, DKUSecurityException {
        var connName = StringUtils.trimToNull(i.logFetchManagedDatasetConnectionName);
        i.logFetchManagedDatasetConnectionName = connName;
        // A connection equal to the stored one (after trimming) is not re-checked. A saved infra
        // therefore keeps a connection even if the current user could no longer pick it.
        if(connName == null || connName.equals(StringUtils.trimToNull(preName))) {
            // Nothing to validate when no connection is set or it is unchanged
            return;
        }

        DSSConnection dsc= connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connName);
        Preconditions.checkArgument(dsc != null, "Connection '%s' does not exist", connName);

        if(!dsc.isFreelyUsableBy(authCtx)) {
            throw new DKUSecurityException("You do not have permission to use this logs and traces dataset connection");
        }
        Preconditions.checkArgument(dsc.allowManagedDatasets, "Connection '%s' does not allow managed datasets", connName);

        // Only SQL or filesystem-like connections are accepted; checkDatasetConnection applies the
        // same rule to report CONNECTION_UNAVAILABLE.
        if(!dsc.isProperSQL() && !dsc.isFSLike()) {
            throw new IllegalArgumentException("Connection '%s' is not supported for monitoring datasets (must be SQL or Filesystem-like)".formatted(connName));
        }
    }

    public enum DatasetConnectionStatus {
        AVAILABLE,
        NO_CONNECTION,
        CONNECTION_UNAVAILABLE,
        EXECUTION_USER_REQUIRED,
        EXECUTION_USER_DENIED
    }

    public static class DatasetConnectionCheck {
        public String effectiveConnectionName;
        public String executionUserLogin;
        public DatasetConnectionStatus status;
    }

    /**
     * An empty connection name falls back to the global settings connection. Statuses are decided
     * in this order: NO_CONNECTION, CONNECTION_UNAVAILABLE, EXECUTION_USER_REQUIRED, then
     * AVAILABLE or EXECUTION_USER_DENIED.
     */
    public DatasetConnectionCheck checkDatasetConnection(AuthCtx authCtx, String infraName, String connectionName, String runAsUserLogin) throws Exception {
        var result = new DatasetConnectionCheck();
        result.effectiveConnectionName = StringUtils.trimToNull(connectionName);
        if (result.effectiveConnectionName == null) {
            result.effectiveConnectionName = StringUtils.trimToNull(settingsDAO.getUnsafe().logFetchManagedDatasetConnectionName);
        }
        result.executionUserLogin = StringUtils.trimToNull(runAsUserLogin);

        if (result.effectiveConnectionName == null) {
            result.status = DatasetConnectionStatus.NO_CONNECTION;
            return result;
        }

        var connection = connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, result.effectiveConnectionName);
        if (connection == null || !connection.allowManagedDatasets || (!connection.isProperSQL() && !connection.isFSLike())) {
            result.status = DatasetConnectionStatus.CONNECTION_UNAVAILABLE;
            return result;
        }
        // Only per-user credential connections need an explicit execution user; other modes go on
        // to resolve the run-as user from a null login.
        if (result.executionUserLogin == null && connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            result.status = DatasetConnectionStatus.EXECUTION_USER_REQUIRED;
            return result;
        }

        var executionUser = scheduledRunAsService.resolveRunAsUser(
                StringUtils.defaultIfBlank(infraName, "new infrastructure"),
                result.executionUserLogin,
                "monitoring dataset creation");
        result.status = connection.isFreelyUsableBy(executionUser)
                ? DatasetConnectionStatus.AVAILABLE
                : DatasetConnectionStatus.EXECUTION_USER_DENIED;
        return result;
    }

    public void validateAutomaticMonitoringDatasetConnection(AuthCtx authCtx, AbstractMiraInfra infra) throws Exception {
        // Only the two execution-user statuses raise errors. NO_CONNECTION and
        // CONNECTION_UNAVAILABLE pass silently here.
        var check = checkDatasetConnection(authCtx, infra.name, infra.logFetchManagedDatasetConnectionName, infra.runAsUserLogin);
        if(check.status == DatasetConnectionStatus.EXECUTION_USER_REQUIRED) {
            throw new IllegalArgumentException("Connection '" + check.effectiveConnectionName + "' uses per-user credentials. Configure an execution user before enabling automatic monitoring.");
        } else if(check.status == DatasetConnectionStatus.EXECUTION_USER_DENIED) {
            throw new DKUSecurityException("Connection '" + check.effectiveConnectionName + "' cannot be used by execution user '" + check.executionUserLogin + "'. Choose a connection available to that user or change the execution user.");
        }
    }

    /**
     * Scopes are rebuilt into new objects, so only the name and child-name fields listed here are
     * carried over. A null scope list becomes empty.
     */
    public static void normalizeDiscoveryScopes(AbstractMiraInfra infra) {
        if(infra instanceof SnowflakeMiraInfra snowflakeInfra) {
            List<SnowflakeMiraInfra.DatabaseScope> normalizedScopes = new ArrayList<>();
            Set<String> databaseNames = new HashSet<>();
            List<SnowflakeMiraInfra.DatabaseScope> scopes = snowflakeInfra.databasesToScan == null ? List.of() : snowflakeInfra.databasesToScan;
            for(SnowflakeMiraInfra.DatabaseScope scope : scopes) {
                // Snowflake names are neither trimmed nor lower-cased, so "DB" and "db" count as
                // distinct databases. A null scope entry is rejected.
                if(scope == null || StringUtils.isBlank(scope.databaseName)) {
                    throw new IllegalArgumentException("Snowflake database names cannot be blank");
                }
                if(!databaseNames.add(scope.databaseName)) {
                    throw new IllegalArgumentException("Snowflake database scope contains duplicate database " + scope.databaseName);
                }
                if(scope.schemaNames != null && scope.schemaNames.stream().anyMatch(StringUtils::isBlank)) {
                    throw new IllegalArgumentException("Snowflake schema names cannot be blank");
                }
                SnowflakeMiraInfra.DatabaseScope normalizedScope = new SnowflakeMiraInfra.DatabaseScope();
                normalizedScope.databaseName = scope.databaseName;
                normalizedScope.schemaNames = scope.schemaNames == null
                        ? new ArrayList<>()
                        : new ArrayList<>(scope.schemaNames.stream().distinct().toList());
                normalizedScopes.add(normalizedScope);
            }
            snowflakeInfra.databasesToScan = normalizedScopes;
        } else if(infra instanceof AzureFoundryDamInfra azureInfra) {
            List<AzureFoundryDamInfra.SubscriptionScope> normalizedScopes = new ArrayList<>();
            Set<String> subscriptionIds = new HashSet<>();
            List<AzureFoundryDamInfra.SubscriptionScope> scopes = azureInfra.subscriptionsToScan == null ? List.of() : azureInfra.subscriptionsToScan;
            for(AzureFoundryDamInfra.SubscriptionScope scope : scopes) {
                // A null scope counts as a blank subscription ID. IDs are trimmed, and duplicates
                // are detected case-insensitively.
                String subscriptionId = scope == null ? null : StringUtils.trimToNull(scope.subscriptionId);
                if(subscriptionId == null) {
                    throw new IllegalArgumentException("Azure subscription IDs cannot be blank");
                }
                if(!subscriptionIds.add(subscriptionId.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("Microsoft Foundry scope contains duplicate subscription " + subscriptionId);
                }
                if(scope.resourceGroupNames != null && scope.resourceGroupNames.stream().anyMatch(StringUtils::isBlank)) {
                    throw new IllegalArgumentException("Azure resource group names cannot be blank");
                }
                var resourceGroupsByNormalizedName = new LinkedHashMap<String, String>();
                List<String> resourceGroupNames = scope.resourceGroupNames == null ? List.of() : scope.resourceGroupNames;
                for(String resourceGroupName : resourceGroupNames) {
                    // Trimming cannot hit null, because null or blank names were rejected just
                    // above.
                    String trimmedResourceGroupName = resourceGroupName.trim();
                    // Resource groups are deduplicated case-insensitively after trimming, keeping
                    // the first spelling and order. For example ["rg-A", " rg-a ", "rg-B"] becomes
                    // ["rg-A", "rg-B"].
                    resourceGroupsByNormalizedName.putIfAbsent(trimmedResourceGroupName.toLowerCase(Locale.ROOT), trimmedResourceGroupName);
                }
                AzureFoundryDamInfra.SubscriptionScope normalizedScope = new AzureFoundryDamInfra.SubscriptionScope();
                normalizedScope.subscriptionId = subscriptionId;
                normalizedScope.resourceGroupNames = new ArrayList<>(resourceGroupsByNormalizedName.values());
                normalizedScopes.add(normalizedScope);
            }
            azureInfra.subscriptionsToScan = normalizedScopes;
        }
    }

    private void validateOpenTelemetryFlushSettings(AbstractMiraInfra infra) {
        if(infra instanceof OpenTelemetryReceiverMiraInfra otel) {
            // Null leaves the value unset. The interval must be strictly positive, while a flush
            // size of zero is accepted.
            Preconditions.checkArgument(otel.flushIntervalMs == null || otel.flushIntervalMs > 0,
                    "OpenTelemetry flush interval must be a positive number of milliseconds");
            Preconditions.checkArgument(otel.flushBytes == null || otel.flushBytes >= 0,
                    "OpenTelemetry flush size must be a non-negative number of bytes");
        }
    }

    private void normalizeInfrastructureModelPricing(AbstractMiraInfra infra) {
        if(infra instanceof OpenTelemetryReceiverMiraInfra otel) {
            otel.modelPricingModels = modelPricingService.normalizeInfrastructurePricingModels(otel.modelPricingModels);
        }
    }

    public List<AlertConfigurationService.ConfigurableMetric> listAlertConfigurationMetrics(AuthCtx authCtx, String infraName) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        return alertConfigurationService.listMetrics(settingsDAO.getUnsafe(), infra, null);
    }

    public List<AlertConfiguration> listAlertConfigurations(AuthCtx authCtx, String infraName) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        List<AlertConfiguration> result = new ArrayList<>();
        // The associated mitigations are set on the stored configuration objects themselves, and
        // those same instances are returned.
        for (AlertConfiguration alertConfiguration : infra.alertConfigurations) {
            alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
            result.add(alertConfiguration);
        }
        return result;
    }

    public AlertConfiguration getAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        AlertConfiguration alertConfiguration = AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId);
        alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
        return alertConfiguration;
    }

    public AlertConfiguration createAlertConfiguration(AuthCtx authCtx, String infraName, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        // Agent-review subjects need an agent target, so they cannot be configured at infra level.
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        alertConfigurationService.create(infra.alertConfigurations, alertConfiguration);
        saveAlertConfigurations(infra, transaction);
        return alertConfiguration;
    }

    public AlertConfiguration updateAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        alertConfigurationService.update(infra.alertConfigurations, alertConfigurationId, alertConfiguration);
        // Here unlinking runs after update, on the submitted object, with a flag that differs from
        // the replace and delete paths.
        riskAlertAssociationService.unlink(authCtx, alertConfiguration, null, true);
        saveAlertConfigurations(infra, transaction);
        alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
        return alertConfiguration;
    }

    public AlertConfiguration replaceAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        // The old configuration is fetched and unlinked before replace, because afterwards the
        // same ID resolves to the replacement.
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId),
                null,
                false);
        alertConfigurationService.replace(infra.alertConfigurations, alertConfigurationId, alertConfiguration);
        saveAlertConfigurations(infra, transaction);
        return alertConfiguration;
    }

    public void deleteAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, RWTransaction transaction) throws Exception {
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        // The configuration is looked up and unlinked before delete, because after delete the ID
        // no longer resolves.
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId),
                null,
                false);
        alertConfigurationService.delete(infra.alertConfigurations, alertConfigurationId);
        saveAlertConfigurations(infra, transaction);
    }

    private AbstractMiraInfra getInfraForAlertConfigurationEdit(
            AuthCtx authCtx,
            String infraName
    ) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraWrite(authCtx, infra);
        return infra;
    }

    public void checkAlertConfigurationWrite(AuthCtx authCtx, String infraName) throws Exception {
        permissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
    }

    private void saveAlertConfigurations(AbstractMiraInfra infra, RWTransaction transaction) throws Exception {
        infrasDAO.save(infra);
        transaction.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(infra.name));
    }

    public void delete(AuthCtx authCtx, AbstractMiraInfra i, RWTransaction transaction) throws Exception {
        List<KnownAgent> agents = agentsDAO.listForInfra(i.name);
        List<String> agentIds = agents.stream().map(a -> a.id).toList();
        for(KnownAgent agent : agents) {
            // Moving each agent's risk assessment to an empty one clears its alert links while the
            // agent and infra records still exist in this transaction.
            riskAlertAssociationService.updateLinks(agent, i, agent.riskAssessment, new KnownAgent.AgentRiskAssessment());
        }
        agentsDAO.deleteForInfra(i.name);
        infrasDAO.delete(i.name);
        // Tag index references use the "infraName/agentId" form, e.g. infra "prod" and agent "a1"
        // give "prod/a1".
        var agentRefs = agentIds.stream().map(aid -> i.name + "/" + aid).toList();
        // Post-commit callbacks capture agentIds and agentRefs, which are computed before the
        // agent records are deleted. The agent list cannot be re-read once the transaction has
        // committed.
        transaction.onPostCommit(() -> {
            tagIndexStore.refreshAgents(agentRefs);
        });
        transaction.onPostCommit(() -> {
            telemetryAndUptimeResetService.abortOperationsBeforeInfraDeletion(authCtx, i.name, agentIds);
        });
        var historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null);
        // The batch is registered before agents are added to it. The callback only runs after
        // commit, so by then it holds every agent added in the loop below.
        transaction.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        for (KnownAgent agent : agents) {
            historyBatch.add(agent, null);
        }
        transaction.onPostCommit(() -> {
            applyPostCommitDelete(i.name, agentIds);
        });
    }

    private void initializeNewInfraPermissions(AbstractMiraInfra infra, DSSAuthCtx authCtx) {
        if(infra.permissions == null) {
            infra.permissions = new ArrayList<>();
        }
        if(infra.defaultAgentPermissions == null) {
            infra.defaultAgentPermissions = new ArrayList<>();
        }

        // Grant the creator full permissions
        var creatorLogin = authCtx.getAssociatedDSSUser();
        // Without an associated DSS user, no creator entry is added and the permission lists are
        // left as given.
        if(creatorLogin == null) {
            return;
        }
        boolean hasUserPermission = false;
        // Every existing entry for the creator is raised to admin, write, read and OTLP-trace
        // rights. A new entry is added only when none matched.
        for (var perm : infra.permissions) {
            if (perm != null && creatorLogin.equals(perm.user)) {
                perm.admin = true;
                perm.write = true;
                perm.read = true;
                perm.sendOtlpTraces = true;
                hasUserPermission = true;
            }
        }
        if (!hasUserPermission) {
            infra.permissions.add(MiraInfraPermissions.MiraInfraPermissionItem.ofUser(creatorLogin, true, true, true, true));
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras");

    private void applyPostCommitSave(AbstractMiraInfra infra) {
        // This runs after commit, so a failure here cannot roll back the save. It is logged, and
        // the scheduler and concurrency limits keep their previous state.
        try {
            concurrencyService.updateInfraConcurrency(infra.name, infra.getMaxParallelOperations());
            schedulerService.refreshInfraSchedule(infra.name);
        } catch (Exception ex) {
            logger.error("Failed to refresh MIRA runtime state after saving infra " + infra.name, ex);
        }
    }

    private void applyPostCommitDelete(String infraName, List<String> agentIds) {
        // Interest entries are keyed by the JSON array [infraName, agentId], not by the slash form
        // used for the tag index.
        interestsInternalDB.deleteForNonTaggableObjects(InterestsInternalDB.NonTaggableType.MIRA_AGENT, agentIds.stream().map(aid -> JSON.json(List.of(infraName, aid))).toList());
        alertConfigurationReconciliationService.closeAlertsForDeletedAgents(infraName, agentIds);

        telemetryAndUptimeResetService.purgeInfraAfterDeletion(infraName);
        runtimeStatusService.deleteStatusesForInfra(infraName);
        // These cleanup steps each catch their own exception, so one failing step still lets the
        // later directory deletions run. Failures are only logged, because the infra deletion has
        // already committed.
        try {
            schedulerService.unscheduleInfra(infraName);
        } catch (Exception ex) {
            logger.error("Failed to unschedule MIRA infra " + infraName, ex);
        }
        try {
            concurrencyService.cleanupInfra(infraName);
        } catch (Exception ex) {
            logger.error("Failed to cleanup MIRA concurrency state for infra " + infraName, ex);
        }
        try {
            operationsRegistry.cleanupInfra(infraName);
        } catch (Exception ex) {
            logger.error("Failed to cleanup MIRA operations registry for infra " + infraName, ex);
        }
        try {
            if(MiraFilesAndDirectories.getInfraDataDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraDataDirectory(infraName));
            }
        } catch (Exception ex) {
            logger.error("Failed to delete MIRA data for infra " + infraName, ex);
        }
        try {
            if(MiraFilesAndDirectories.getInfraLogsDirectory(infraName).exists()) {
                DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getInfraLogsDirectory(infraName));
            }
        } catch (Exception ex) {
            logger.error("Failed to delete MIRA logs for infra " + infraName, ex);
        }
    }


    @PartOfPublicAPI
    public static class InfraStatus  {
        public String id;
        public String type;
        public String displayName;
        public InfraCapabilities capabilities = new InfraCapabilities();
        public MiraInfraPermissions permissions;
        public Long nextScanTimestamp;
        public Long nextFetchTimestamp;
        public Long nextUptimeTestTimestamp;
    }

    @PartOfPublicAPI
    public static class InfraCapabilities {
        public boolean scan;
        public boolean manualAgentCreation;
        public boolean logFetch;
        public boolean operationalMetricsFetch;
        public boolean uptimeTest;
    }
}
