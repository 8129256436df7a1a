/*
 * Turns creation requests and public configuration objects into AbstractMiraInfra subtypes and
 * back, validates and normalizes them, and stores them through MiraInfrasDAO inside a
 * caller-supplied RWTransaction. Write paths follow one pattern: checks and in-place normalization
 * come first, then the DAO write, then post-commit callbacks. Those callbacks refresh scheduling
 * and concurrency, reconcile alert configurations or clean up runtime state, so these effects only
 * follow a committed change. Alert configurations live in a list on the infra record itself; each
 * alert method loads the infra, checks permission, edits that list and saves the whole record.
 * Deleting an infra also deletes its agents in the same transaction and defers tag, history,
 * status, file and scheduler cleanup until after commit.
 */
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
import com.daltetra.dip.security.BasePermissions;
import com.daltetra.dip.server.services.ProjectFoldersService;
import com.daltetra.dip.transactions.git.jgit.ProjectsJGitService;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;

/**
 * Spring keeps one shared instance holding only injected collaborators and a static logger, so
 * each method works purely through its arguments, the DAOs and the transaction it is handed. The
 * nested public classes are the request and response shapes that the conversion methods read and
 * fill.
 */
@Service
public class MiraInfrasService {

    @Autowired private InterestsInternalDB interestsInternalDB;
    /**
     * Holds the persisted infra records; every write in this class ends in infrasDAO.save or
     * infrasDAO.delete, with follow-up effects deferred through the transaction's post-commit
     * hooks rather than run inline.
     */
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


    /**
     * Combines two views of the same infra: the summary supplies id, type, display name and the
     * caller's permissions, while the full object answers the capability questions. The
     * operational-metrics flag is decided by the caller and copied as given. When
     * nextScheduledRuns is null, all three next-run timestamps stay null.
     */
    public InfraStatus toPublicStatus(MiraInfraSummary i, AbstractMiraInfra full,
            MiraSchedulerService.NextScheduledRuns nextScheduledRuns,
            boolean supportsOperationalMetricsFetch
    ) {
        var ret =new InfraStatus();
        ret.id = i.name;
        // The enum constant name becomes the string, e.g. MiraInfraType.Snowflake gives
        // "Snowflake", the same word the InfraConfiguration JSON mapping uses as its type tag; a
        // null type stays null.
        ret.type = i.type == null ? null : i.type.name();
        ret.displayName = i.displayName;
        ret.capabilities.scan = full.canScan();
        ret.capabilities.manualAgentCreation = full.canManualAdd();
        ret.capabilities.logFetch = full.canRunPeriodicFetches();
        ret.capabilities.operationalMetricsFetch = supportsOperationalMetricsFetch;
        ret.capabilities.uptimeTest = full.supportsCanaryQueries();
        ret.permissions = i.currentUserPermissions;
        if (nextScheduledRuns != null) {
            ret.nextScanTimestamp = nextScheduledRuns.nextScanTimestamp();
            ret.nextFetchTimestamp = nextScheduledRuns.nextFetchTimestamp();
            ret.nextUptimeTestTimestamp = nextScheduledRuns.nextCanaryTimestamp();
        }
        return ret;
    }

    /**
     * The revision is the 64-character SHA-256 hex digest of the compact file JSON of the infra,
     * so a change to any serialized field yields a different string, and two infras with identical
     * serialized content share one revision.
     */
    public String getInfraRevision(AbstractMiraInfra infra) {
        return DigestUtils.sha256Hex(JSON.forFileNonPretty(infra));
    }


    /**
     * Input of newInfra. Both permission lists start empty, so a request that omits them still
     * yields non-null lists; an explicit JSON null is handled in newInfra instead.
     */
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
        // Checked before the switch because switching on a null enum would throw
        // NullPointerException instead of this readable argument error.
        Preconditions.checkArgument(request.type != null, "Infrastructure type is required");
        // A switch expression over MiraInfraType with no default branch must cover every constant,
        // so adding a constant to that enum makes this method fail to compile until a matching
        // case is added here.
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
        // Blank or whitespace-only keys become null, e.g. "  " gives null, so "no default project"
        // has a single representation.
        i.defaultProjectKey = StringUtils.trimToNull(request.defaultProjectKey);

        // Only connection-backed types store a connection name, trimmed to null. Other types must
        // not receive one: a non-blank name throws IllegalArgumentException instead of being
        // silently dropped, while null, "" or "   " pass.
        if (i instanceof MiraInfraWithConnection b) {
            b.connectionName = StringUtils.trimToNull(request.connectionName);
        } else {
            Preconditions.checkArgument(StringUtils.isBlank(request.connectionName), "This infrastructure type does not use a connection");
        }

        // The request's lists are assigned directly rather than copied, so the infra and the
        // request share them; a null list becomes a fresh empty one.
        i.permissions = request.permissions == null ? new ArrayList<>() : request.permissions;
        i.defaultAgentPermissions = request.defaultAgentPermissions == null ? new ArrayList<>() : request.defaultAgentPermissions;

        return i;
    }

    /**
     * Forces ownership fields from the caller, then runs the connection, owner, scope,
     * flush-setting and pricing checks and normalization, then sets permissions, then the run-as
     * and review-schedule checks. Only when all of these pass is the infra saved, so a throwing
     * check leaves nothing written by this method. The two post-commit callbacks push concurrency
     * and schedule state and reconcile alert configurations once the transaction commits.
     */
    public AbstractMiraInfra create(DSSAuthCtx authCtx, AbstractMiraInfra i, RWTransaction tx) throws Exception {
        // newInfra and toInternalInfra can both build an N8NMiraInfra, but this entry point
        // refuses it, and the other create overload delegates here, so neither path creates one.
        Preconditions.checkArgument(!(i instanceof N8NMiraInfra), "Creating n8n platforms is not supported");

        // Run-as login and default agent owner always come from the authenticated caller,
        // overwriting whatever the incoming object carried; a context with no associated user
        // leaves run-as null and the owner null.
        var creatorLogin = authCtx.getAssociatedDSSUser();
        i.runAsUserLogin = creatorLogin;
        i.defaultAgentOwner = null;
        if(creatorLogin != null) {
            i.defaultAgentOwner = new UserOrGroupRef();
            i.defaultAgentOwner.user = creatorLogin;
        }

        // Passing null as the previous name means any non-blank connection name is validated; a
        // blank name is trimmed to null and skipped.
        validateDatasetConnection(authCtx, null, i);
        usersService.validateUserOrGroupRef(authCtx, i.defaultAgentOwner);
        normalizeDiscoveryScopes(i);
        validateOpenTelemetryFlushSettings(i);
        normalizeInfrastructureModelPricing(i);
        // A new infra always starts with no alert configurations; entries are added afterwards
        // only through the alert configuration methods of this class.
        i.alertConfigurations = new ArrayList<>();
        initializeNewInfraPermissions(i, authCtx);
        // Cleared before the DAO write, so whatever per-caller permission value the object carried
        // is not handed to infrasDAO.save.
        i.currentUserPermissions = null;
        scheduledRunAsService.validateConfiguration_T(i);
        // Only checked when auto-monitoring is on; with it off, a connection that the execution
        // user cannot use is still accepted here.
        if(i.autoEnableMonitoringForNewAgents) {
            validateAutomaticMonitoringDatasetConnection(authCtx, i);
        }
        agentReviewService.validateSchedule_T(i);

        // The callbacks below capture this same object, so they read its state as it stands when
        // they run after commit.
        infrasDAO.save(i);
        tx.onPostCommit(() -> applyPostCommitSave(i));
        tx.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(i.name));

        return i;
    }

    /**
     * pre is the stored version and post the submitted one. Name and alert configurations are
     * taken from pre, so neither changes through this path. Checks are lighter than in create: the
     * connection is re-checked only when its name changed, the owner only when it changed, and
     * auto-monitoring only when newly relevant. Unlike create, run-as login, owner and permission
     * lists are kept as submitted, with null lists replaced by empty ones.
     */
    public AbstractMiraInfra save(AuthCtx authCtx, AbstractMiraInfra pre, AbstractMiraInfra post, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(pre.getClass().equals(post.getClass()), "Platform type cannot be changed");
        // Must run before autoMonitoringChanged is computed: it trims post's connection name in
        // place, which is why the comparison below trims only the pre side.
        validateDatasetConnection(authCtx, pre.logFetchManagedDatasetConnectionName, post);
        // True only when post has auto-monitoring on and either pre had it off, or the connection
        // name or run-as login changed. Example: both enabled, connection "logs", run-as "u1" on
        // both sides gives false and no recheck; changing post's run-as to "u2" gives true.
        boolean autoMonitoringChanged = post.autoEnableMonitoringForNewAgents && (
                !pre.autoEnableMonitoringForNewAgents
                        || !Objects.equals(StringUtils.trimToNull(pre.logFetchManagedDatasetConnectionName), post.logFetchManagedDatasetConnectionName)
                        || !Objects.equals(StringUtils.trimToNull(pre.runAsUserLogin), StringUtils.trimToNull(post.runAsUserLogin)));
        // Equality of the UserOrGroupRef objects decides; resaving with the same owner skips the
        // lookup.
        if(!Objects.equals(pre.defaultAgentOwner, post.defaultAgentOwner)) {
            usersService.validateUserOrGroupRef(authCtx, post.defaultAgentOwner);
        }
        normalizeDiscoveryScopes(post);
        validateOpenTelemetryFlushSettings(post);
        normalizeInfrastructureModelPricing(post);

        // Taken from the stored version so that a client cannot rename the infra or overwrite its
        // alerts through this method.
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

    /**
     * Trims the connection name and writes it back into i, so the caller sees the normalized value
     * even when the checks are skipped. They are skipped when the name is blank or equals the
     * trimmed previous name, e.g. previous " logs " and new "logs" count as unchanged. Otherwise
     * the connection must exist, be freely usable by the caller, allow managed datasets and be SQL
     * or filesystem-like, tested in that order; the first unmet requirement throws.
     */
    private void validateDatasetConnection(AuthCtx authCtx, String preName, AbstractMiraInfra i) throws IOException, DKUSecurityException {
        var connName = StringUtils.trimToNull(i.logFetchManagedDatasetConnectionName);
        i.logFetchManagedDatasetConnectionName = connName;
        if(connName == null || connName.equals(StringUtils.trimToNull(preName))) {
            // Nothing to validate when no connection is set or it is unchanged
            return;
        }

        DSSConnection dsc= connectionsDAO.getConnectionUnsafeUnexpanded(authCtx, connName);
        Preconditions.checkArgument(dsc != null, "Connection '%s' does not exist", connName);

        // Usability is tested against the calling auth context; a failure here throws
        // DKUSecurityException, unlike the argument errors around it.
        if(!dsc.isFreelyUsableBy(authCtx)) {
            throw new DKUSecurityException("You do not have permission to use this logs and traces dataset connection");
        }
        Preconditions.checkArgument(dsc.allowManagedDatasets, "Connection '%s' does not allow managed datasets", connName);

        // Accepted kinds are SQL and filesystem-like only; tested last, after the permission and
        // managed-dataset checks.
        if(!dsc.isProperSQL() && !dsc.isFSLike()) {
            throw new IllegalArgumentException("Connection '%s' is not supported for monitoring datasets (must be SQL or Filesystem-like)".formatted(connName));
        }
    }

    /**
     * Outcomes of checkDatasetConnection. NO_CONNECTION, CONNECTION_UNAVAILABLE and
     * EXECUTION_USER_REQUIRED are decided before any execution user is resolved; AVAILABLE and
     * EXECUTION_USER_DENIED only after one is.
     */
    public enum DatasetConnectionStatus {
        AVAILABLE,
        NO_CONNECTION,
        CONNECTION_UNAVAILABLE,
        EXECUTION_USER_REQUIRED,
        EXECUTION_USER_DENIED
    }

    /**
     * Result of checkDatasetConnection. effectiveConnectionName may come from the global settings
     * rather than the argument; executionUserLogin is the trimmed argument, null when none was
     * given.
     */
    public static class DatasetConnectionCheck {
        public String effectiveConnectionName;
        public String executionUserLogin;
        public DatasetConnectionStatus status;
    }

    /**
     * Reports through a status, without throwing for unusable connections, whether monitoring
     * datasets could be created. A blank connection argument falls back to the settings'
     * connection name; statuses are tested in sequence and the first match returns. Example:
     * connection argument null, settings name "logs", per-user credentials and blank run-as give
     * EXECUTION_USER_REQUIRED with effectiveConnectionName "logs". Exceptions from the DAO or from
     * run-as resolution still propagate.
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
        // A missing connection, one that disallows managed datasets and one that is neither SQL
        // nor filesystem-like all map to the same status here, whereas validateDatasetConnection
        // throws a distinct message for each.
        if (connection == null || !connection.allowManagedDatasets || (!connection.isProperSQL() && !connection.isFSLike())) {
            result.status = DatasetConnectionStatus.CONNECTION_UNAVAILABLE;
            return result;
        }
        // Per-user credentials need a concrete user to act as; other credential modes go on to
        // resolution even without a run-as login.
        if (result.executionUserLogin == null && connection.credentialsMode == DSSConnection.CredentialsMode.PER_USER) {
            result.status = DatasetConnectionStatus.EXECUTION_USER_REQUIRED;
            return result;
        }

        // infraName only labels the resolution; a blank name, as for an infra not yet saved, is
        // replaced by "new infrastructure".
        var executionUser = scheduledRunAsService.resolveRunAsUser(
                StringUtils.defaultIfBlank(infraName, "new infrastructure"),
                result.executionUserLogin,
                "monitoring dataset creation");
        // Usability is tested against the resolved execution user, not the caller as in
        // validateDatasetConnection, so a connection the caller may use can still be reported as
        // EXECUTION_USER_DENIED.
        result.status = connection.isFreelyUsableBy(executionUser)
                ? DatasetConnectionStatus.AVAILABLE
                : DatasetConnectionStatus.EXECUTION_USER_DENIED;
        return result;
    }

    /**
     * Throws only for EXECUTION_USER_REQUIRED and EXECUTION_USER_DENIED; NO_CONNECTION,
     * CONNECTION_UNAVAILABLE and AVAILABLE all pass without an error.
     */
    public void validateAutomaticMonitoringDatasetConnection(AuthCtx authCtx, AbstractMiraInfra infra) throws Exception {
        var check = checkDatasetConnection(authCtx, infra.name, infra.logFetchManagedDatasetConnectionName, infra.runAsUserLogin);
        if(check.status == DatasetConnectionStatus.EXECUTION_USER_REQUIRED) {
            throw new IllegalArgumentException("Connection '" + check.effectiveConnectionName + "' uses per-user credentials. Configure an execution user before enabling automatic monitoring.");
        } else if(check.status == DatasetConnectionStatus.EXECUTION_USER_DENIED) {
            throw new DKUSecurityException("Connection '" + check.effectiveConnectionName + "' cannot be used by execution user '" + check.executionUserLogin + "'. Choose a connection available to that user or change the execution user.");
        }
    }

    /**
     * Replaces the scope list of a SnowflakeMiraInfra or AzureFoundryDamInfra with a freshly
     * built, validated list; other types are untouched. A null list becomes empty. Each check
     * throws IllegalArgumentException on the first bad entry, before the field is reassigned, so a
     * failed call leaves the original list in place.
     */
    public static void normalizeDiscoveryScopes(AbstractMiraInfra infra) {
        if(infra instanceof SnowflakeMiraInfra snowflakeInfra) {
            List<SnowflakeMiraInfra.DatabaseScope> normalizedScopes = new ArrayList<>();
            Set<String> databaseNames = new HashSet<>();
            List<SnowflakeMiraInfra.DatabaseScope> scopes = snowflakeInfra.databasesToScan == null ? List.of() : snowflakeInfra.databasesToScan;
            for(SnowflakeMiraInfra.DatabaseScope scope : scopes) {
                // Database names are neither trimmed nor case-folded: "DB" and "db" count as
                // different databases, and " DB" keeps its leading space.
                if(scope == null || StringUtils.isBlank(scope.databaseName)) {
                    throw new IllegalArgumentException("Snowflake database names cannot be blank");
                }
                // Set.add returns false on a repeat, which serves as the duplicate test.
                if(!databaseNames.add(scope.databaseName)) {
                    throw new IllegalArgumentException("Snowflake database scope contains duplicate database " + scope.databaseName);
                }
                // Blank schema names throw, but a null schema list is accepted and becomes empty
                // below.
                if(scope.schemaNames != null && scope.schemaNames.stream().anyMatch(StringUtils::isBlank)) {
                    throw new IllegalArgumentException("Snowflake schema names cannot be blank");
                }
                SnowflakeMiraInfra.DatabaseScope normalizedScope = new SnowflakeMiraInfra.DatabaseScope();
                normalizedScope.databaseName = scope.databaseName;
                // Repeated schema names are dropped keeping first-occurrence order, e.g.
                // ["S1","S2","S1"] gives ["S1","S2"].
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
                // A null scope and a blank ID both give null here and throw just below, so scope
                // is non-null in the rest of the loop body.
                String subscriptionId = scope == null ? null : StringUtils.trimToNull(scope.subscriptionId);
                if(subscriptionId == null) {
                    throw new IllegalArgumentException("Azure subscription IDs cannot be blank");
                }
                // IDs are trimmed and compared lower-cased under Locale.ROOT, so " ABC " and "abc"
                // collide, while the stored ID keeps its trimmed original case.
                if(!subscriptionIds.add(subscriptionId.toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("Microsoft Foundry scope contains duplicate subscription " + subscriptionId);
                }
                // Blank resource group names throw before any trimming; a null list is accepted
                // and becomes empty.
                if(scope.resourceGroupNames != null && scope.resourceGroupNames.stream().anyMatch(StringUtils::isBlank)) {
                    throw new IllegalArgumentException("Azure resource group names cannot be blank");
                }
                // Insertion-ordered map keyed by the lower-cased trimmed name; putIfAbsent keeps
                // the first spelling. Example: ["RG1", " rg1 ", "rg2"] gives ["RG1", "rg2"].
                var resourceGroupsByNormalizedName = new LinkedHashMap<String, String>();
                List<String> resourceGroupNames = scope.resourceGroupNames == null ? List.of() : scope.resourceGroupNames;
                for(String resourceGroupName : resourceGroupNames) {
                    String trimmedResourceGroupName = resourceGroupName.trim();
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

    /**
     * A null value means unset and passes. The interval must be at least 1 ms, while a flush size
     * of 0 bytes is allowed: interval 0 throws, size 0 passes, size -1 throws.
     */
    private void validateOpenTelemetryFlushSettings(AbstractMiraInfra infra) {
        if(infra instanceof OpenTelemetryReceiverMiraInfra otel) {
            Preconditions.checkArgument(otel.flushIntervalMs == null || otel.flushIntervalMs > 0,
                    "OpenTelemetry flush interval must be a positive number of milliseconds");
            Preconditions.checkArgument(otel.flushBytes == null || otel.flushBytes >= 0,
                    "OpenTelemetry flush size must be a non-negative number of bytes");
        }
    }

    /**
     * Only OpenTelemetryReceiverMiraInfra carries its own model pricing; its list is replaced by
     * whatever modelPricingService returns for it.
     */
    private void normalizeInfrastructureModelPricing(AbstractMiraInfra infra) {
        if(infra instanceof OpenTelemetryReceiverMiraInfra otel) {
            otel.modelPricingModels = modelPricingService.normalizeInfrastructurePricingModels(otel.modelPricingModels);
        }
    }

    /**
     * The read-permission check precedes listing; metrics are derived from the global settings and
     * this infra, with null as the third argument.
     */
    public List<AlertConfigurationService.ConfigurableMetric> listAlertConfigurationMetrics(AuthCtx authCtx, String infraName) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        return alertConfigurationService.listMetrics(settingsDAO.getUnsafe(), infra, null);
    }

    /**
     * Sets associatedMitigations on each stored AlertConfiguration of the loaded infra and returns
     * those same objects in stored order; the mitigations are filtered for the caller by
     * loadReadableAssociatedMitigations.
     */
    public List<AlertConfiguration> listAlertConfigurations(AuthCtx authCtx, String infraName) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        List<AlertConfiguration> result = new ArrayList<>();
        for (AlertConfiguration alertConfiguration : infra.alertConfigurations) {
            alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
            result.add(alertConfiguration);
        }
        return result;
    }

    /**
     * Same enrichment as listAlertConfigurations, for the single entry found by ID through
     * AlertConfigurationService.get.
     */
    public AlertConfiguration getAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraRead(authCtx, infra);
        AlertConfiguration alertConfiguration = AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId);
        alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
        return alertConfiguration;
    }

    /**
     * Agent-review subjects are rejected before the infra is even loaded. The new entry goes into
     * the infra's in-memory list through the service, and then the whole infra is saved.
     */
    public AlertConfiguration createAlertConfiguration(AuthCtx authCtx, String infraName, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        alertConfigurationService.create(infra.alertConfigurations, alertConfiguration);
        saveAlertConfigurations(infra, transaction);
        return alertConfiguration;
    }

    /**
     * After the stored entry is updated, unlink is called on the submitted object with true, then
     * the infra is saved and the readable mitigations are reloaded onto the returned object.
     */
    public AlertConfiguration updateAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        alertConfigurationService.update(infra.alertConfigurations, alertConfigurationId, alertConfiguration);
        riskAlertAssociationService.unlink(authCtx, alertConfiguration, null, true);
        saveAlertConfigurations(infra, transaction);
        alertConfiguration.associatedMitigations = riskAlertAssociationService.loadReadableAssociatedMitigations(authCtx, alertConfiguration);
        return alertConfiguration;
    }

    /**
     * The stored entry is looked up and unlinked while it is still in the list, because after
     * replace the same ID would find the new object. unlink gets false here, unlike in
     * updateAlertConfiguration, and mitigations are not reloaded onto the returned object.
     */
    public AlertConfiguration replaceAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, AlertConfiguration alertConfiguration, RWTransaction transaction) throws Exception {
        Preconditions.checkArgument(!AlertConfiguration.isAgentReviewSubject(alertConfiguration.subjectId), "Agent review alerts require an agent target");
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId),
                null,
                false);
        alertConfigurationService.replace(infra.alertConfigurations, alertConfigurationId, alertConfiguration);
        saveAlertConfigurations(infra, transaction);
        return alertConfiguration;
    }

    /**
     * unlink runs first because the entry is found by ID and is no longer in the list once delete
     * has run.
     */
    public void deleteAlertConfiguration(AuthCtx authCtx, String infraName, String alertConfigurationId, RWTransaction transaction) throws Exception {
        AbstractMiraInfra infra = getInfraForAlertConfigurationEdit(authCtx, infraName);
        riskAlertAssociationService.unlink(
                authCtx,
                AlertConfigurationService.get(infra.alertConfigurations, alertConfigurationId),
                null,
                false);
        alertConfigurationService.delete(infra.alertConfigurations, alertConfigurationId);
        saveAlertConfigurations(infra, transaction);
    }

    /**
     * Every alert configuration mutation loads the infra with getMandatory and requires write
     * permission through this helper.
     */
    private AbstractMiraInfra getInfraForAlertConfigurationEdit(
            AuthCtx authCtx,
            String infraName
    ) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatory(infraName);
        permissionsService.checkInfraWrite(authCtx, infra);
        return infra;
    }

    /**
     * Throws when the caller lacks write permission on the infra; returns nothing and changes
     * nothing.
     */
    public void checkAlertConfigurationWrite(AuthCtx authCtx, String infraName) throws Exception {
        permissionsService.checkInfraWrite(authCtx, infrasDAO.getMandatoryUnsafe(infraName));
    }

    /**
     * The whole infra record is written, not just its alert list; reconciliation of that infra is
     * deferred until the transaction commits.
     */
    private void saveAlertConfigurations(AbstractMiraInfra infra, RWTransaction transaction) throws Exception {
        infrasDAO.save(infra);
        transaction.onPostCommit(() -> alertConfigurationReconciliationService.reconcileInfrastructureConfigurations(infra.name));
    }

    /**
     * Removes the infra and all its agents within the transaction and defers the rest. Before
     * deletion each agent's risk links are moved from its current assessment to an empty one,
     * which clears them. Post-commit callbacks are registered for tag index refresh, aborting
     * operations, appending history and the bulk cleanup in applyPostCommitDelete. authCtx may be
     * null; the history batch then records no identifier.
     */
    public void delete(AuthCtx authCtx, AbstractMiraInfra i, RWTransaction transaction) throws Exception {
        List<KnownAgent> agents = agentsDAO.listForInfra(i.name);
        // IDs are captured before the agent records are deleted, since the callbacks need them
        // after the records are gone.
        List<String> agentIds = agents.stream().map(a -> a.id).toList();
        for(KnownAgent agent : agents) {
            riskAlertAssociationService.updateLinks(agent, i, agent.riskAssessment, new KnownAgent.AgentRiskAssessment());
        }
        // Agents go before the infra record; both are part of the transaction, and nothing below
        // runs yet, it is only registered.
        agentsDAO.deleteForInfra(i.name);
        infrasDAO.delete(i.name);
        // Tag index refs have the form infraName + "/" + agentId, e.g. "prod/a1".
        var agentRefs = agentIds.stream().map(aid -> i.name + "/" + aid).toList();
        transaction.onPostCommit(() -> {
            tagIndexStore.refreshAgents(agentRefs);
        });
        transaction.onPostCommit(() -> {
            telemetryAndUptimeResetService.abortOperationsBeforeInfraDeletion(authCtx, i.name, agentIds);
        });
        // The batch is created and its append callback registered before it is filled; the loop
        // below adds one entry per deleted agent, and the callback only reads the batch when it
        // runs.
        var historyBatch = new AgentHistoryAppendService.Batch(
                AgentHistoryTrigger.EXPLICIT_REQUEST,
                authCtx == null ? null : authCtx.getIdentifier(),
                null);
        transaction.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        for (KnownAgent agent : agents) {
            historyBatch.add(agent, null);
        }
        transaction.onPostCommit(() -> {
            applyPostCommitDelete(i.name, agentIds);
        });
    }

    /**
     * Null lists become empty; without an associated user the permission list is left as given.
     * Otherwise every existing non-null entry for the creator's login gets admin, write, read and
     * sendOtlpTraces set to true, and if none matched, one full-rights entry is appended. Example:
     * entries [u1 read-only, u2 write] with creator u1 upgrade the u1 entry and append nothing.
     */
    private void initializeNewInfraPermissions(AbstractMiraInfra infra, DSSAuthCtx authCtx) {
        if(infra.permissions == null) {
            infra.permissions = new ArrayList<>();
        }
        if(infra.defaultAgentPermissions == null) {
            infra.defaultAgentPermissions = new ArrayList<>();
        }

        // Grant the creator full permissions
        var creatorLogin = authCtx.getAssociatedDSSUser();
        if(creatorLogin == null) {
            return;
        }
        boolean hasUserPermission = false;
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

    /**
     * Used by the post-commit helpers and the project tagging callback, which log failures instead
     * of throwing them.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.infras");

    /**
     * Runs after commit, so its failure cannot undo the save; the exception is logged and
     * swallowed. Both steps share one try block, so when the concurrency update throws, the
     * schedule refresh is skipped.
     */
    private void applyPostCommitSave(AbstractMiraInfra infra) {
        try {
            concurrencyService.updateInfraConcurrency(infra.name, infra.getMaxParallelOperations());
            schedulerService.refreshInfraSchedule(infra.name);
        } catch (Exception ex) {
            logger.error("Failed to refresh MIRA runtime state after saving infra " + infra.name, ex);
        }
    }

    /**
     * Interest records are keyed by the JSON array [infraName, agentId], e.g. ["prod","a1"]. The
     * first four steps have no try block, so an exception from any of them ends the method before
     * the scheduler, concurrency, registry and directory steps. From unscheduling on, each step
     * has its own try, so one failure is logged and the remaining steps still run.
     */
    private void applyPostCommitDelete(String infraName, List<String> agentIds) {
        interestsInternalDB.deleteForNonTaggableObjects(InterestsInternalDB.NonTaggableType.MIRA_AGENT, agentIds.stream().map(aid -> JSON.json(List.of(infraName, aid))).toList());
        alertConfigurationReconciliationService.closeAlertsForDeletedAgents(infraName, agentIds);

        telemetryAndUptimeResetService.purgeInfraAfterDeletion(infraName);
        runtimeStatusService.deleteStatusesForInfra(infraName);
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
            // Deletion only happens when the directory exists, so an infra that never wrote data
            // or logs finishes cleanup without an error.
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


    /**
     * Output of toPublicStatus. type is the enum constant name or null, and the timestamps are
     * null when no schedule information was passed in.
     */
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

    /**
     * Flags copied from the full infra, except operationalMetricsFetch, which the caller of
     * toPublicStatus supplies.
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
     * The revision is the SHA-256 hex of this result's own JSON, taken while result.revision is
     * still null, so it covers id, names, configuration and both permission lists; it differs from
     * getInfraRevision, which hashes the internal record. Infra permission entries are converted
     * with false and default agent entries with true.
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
        result.revision = DigestUtils.sha256Hex(JSON.json(result));
        return result;
    }

    /**
     * Builds a fresh infra of the subtype matching the configuration class: type-specific fields
     * first, then the connection name, then the common fields. Lists are copied into new
     * ArrayLists, with null giving empty, so the result shares no list with the DTO. Fields the
     * DTO lacks, such as permissions, run-as login, owner and alert configurations, stay at the
     * new object's defaults. Only null and unsupported configurations are rejected; create and
     * save carry out the other checks.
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
            infra.projectIds = vertexConfiguration.projectIds == null ? new ArrayList<>() : new ArrayList<>(vertexConfiguration.projectIds);
            infra.organizationIds = vertexConfiguration.organizationIds == null ? new ArrayList<>() : new ArrayList<>(vertexConfiguration.organizationIds);
            infra.queryStabilizationGracePeriodMinutes = vertexConfiguration.queryStabilizationGracePeriodMinutes;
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

        // Set only when both sides support connections; OpenTelemetryReceiverInfraConfiguration
        // has no connectionName, so such an infra never receives one here.
        if (result instanceof MiraInfraWithConnection infraWithConnection &&
            configuration instanceof ConnectionInfraConfiguration connectionConfiguration) {
            infraWithConnection.connectionName = connectionConfiguration.connectionName;
        }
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
        // Schedule modes convert between the two enums by constant name: null stays null, and a
        // name missing from the target enum makes valueOf throw IllegalArgumentException. The DTO
        // defaults each mode to MINUTES when the field is omitted.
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
     * Rebuilds the infra from the public configuration instead of patching existingInfra; only the
     * name, and remoteDSSVersion for DaltetraDamInfra, are carried over. Stored fields that the
     * DTO lacks, such as permissions and alert configurations, are absent from the returned
     * object. The class check rejects type changes, e.g. a SnowflakeMiraInfra given a
     * VertexInfraConfiguration.
     */
    public AbstractMiraInfra applyPublicConfiguration(AbstractMiraInfra existingInfra,
                                                      String displayName,
                                                      String defaultProjectKey,
                                                      InfraConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("Infrastructure configuration is required");
        }

        AbstractMiraInfra updatedInfra = toInternalInfra(existingInfra.name, displayName, defaultProjectKey, configuration);
        if (!existingInfra.getClass().equals(updatedInfra.getClass())) {
            throw new IllegalArgumentException("Infrastructure type cannot be changed");
        }
        // remoteDSSVersion has no counterpart in DaltetraInfraConfiguration, so it is copied
        // across here to be kept on the rebuilt object.
        if (existingInfra instanceof DaltetraDamInfra existingDaltetra &&
            updatedInfra instanceof DaltetraDamInfra updatedDaltetra) {
            updatedDaltetra.remoteDSSVersion = existingDaltetra.remoteDSSVersion;
        }
        return updatedInfra;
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
        if (infra instanceof DaltetraDamInfra daltetraInfra) {
            // The blank-tag check runs before trimming and only when tag selection is on; with it
            // off, blank tags are simply dropped by the cleanup below.
            if (daltetraInfra.selectProjectTagsToScan && daltetraInfra.projectTagsToScan != null && daltetraInfra.projectTagsToScan.stream().anyMatch(StringUtils::isBlank)) {
                throw new IllegalArgumentException("Project tags cannot be blank");
            }
            // Trims, drops blanks and removes repeats in first-seen order, leaving an unmodifiable
            // list. Example: [" A1 ", "A1", ""] gives ["A1"].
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
            // Keys are validated only when project selection is on, and only after trimming, so "
            // A1 " is checked as "A1".
            if (daltetraInfra.selectProjectsToScan && daltetraInfra.projectKeysToScan.stream().anyMatch(projectKey -> !ProjectsService.isValidProjectKey(projectKey))) {
                throw new IllegalArgumentException("Project keys may only contain letters, digits and underscores");
            }
        }
        // The infra keeps MiraInfraPermissionItem entries; a JSON copy carries every field over.
        infra.permissions = new ArrayList<>();
        for (BasePermissions.PermissionItem item : permissionItems) {
            infra.permissions.add(JSON.parse(JSON.json(item), MiraInfraPermissions.MiraInfraPermissionItem.class));
        }
        // Assigned as given; a null list is allowed because the delegated create replaces null
        // permission lists with empty ones.
        infra.defaultAgentPermissions = defaultAgentPermissionItems;

        String newlyCreateProjectKey = null;
        if (createDatastorageProject) {
            String defaultProjectFolderId = projectFoldersService.getDefaultProjectFolderSummary_Unsafe_NT(authCtx, "ROOT").id;
            // Example: name "prod-east" gives the candidate "DATA_STORAGE_PROD_EAST"; only hyphens
            // are replaced. The key returned by getAvailableProjectKey is the one used.
            String projectKey = DATA_STORAGE_PROJECT_KEY_PREFIX + infra.name.toUpperCase(Locale.ROOT).replace('-', '_');
            projectKey = projectsService.getAvailableProjectKey(projectKey);
            // The project is named with the prefix plus the display name, e.g. "Data Storage -
            // Prod East", placed in the root's default folder, and becomes the infra's default
            // project, replacing any key the caller set.
            projectsService.create(projectKey, DATA_STORAGE_PROJECT_NAME_PREFIX + infra.displayName, defaultProjectFolderId);
            infra.defaultProjectKey = projectKey;
            newlyCreateProjectKey = projectKey;
        }

        // Delegates to the other create, which forces run-as and owner, normalizes scopes, runs
        // all checks, grants the creator full rights on top of the copied permissions, saves and
        // registers its post-commit hooks.
        create(authCtx, infra, transaction);

        if (newlyCreateProjectKey != null) {
            final String finalNewlyCreateProjectKey = newlyCreateProjectKey;
            // Tagging happens only after commit and its failures are only logged, so a tagging
            // error never undoes the infra or the project.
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
     * Public settings view built by toPublicSettings; revision is a SHA-256 hex of this object's
     * JSON taken while revision itself was null.
     */
    @PartOfPublicAPI
    public static class InfraSettings {
        public String id;
        public String revision;
        public String displayName;
        public String defaultProjectKey;
        public InfraConfiguration configuration;
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
        public List<MiraPermissionsService.PermissionItemDTO> defaultAgentPermissions = new ArrayList<>();
    }

    /**
     * Carries the same editable fields as InfraSettings, without id, and with expectedRevision in
     * place of revision.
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
     * Inverse of toInternalInfra for the same set of types. Lists are copied into new ArrayLists,
     * so changing the DTO does not touch the infra. An unsupported class throws with its class
     * name in the message.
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
        // Reverse of the mode conversion in toInternalInfra, again by constant name, with null
        // staying null.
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
     * The type tags are the same words as the MiraInfraType constants handled in newInfra, and
     * each maps to one configuration subclass that both toInternalInfra and toPublicConfiguration
     * handle.
     */
    @PartOfPublicAPI
    @PolyJSON({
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
        // Periodic scan and fetch default to enabled with MINUTES scheduling when omitted from
        // JSON, whereas scheduledCanaryQueriesEnabled defaults to false.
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

    @PartOfPublicAPI
    public static class N8NInfraConfiguration extends ConnectionInfraConfiguration {
    }

    /**
     * Extends InfraConfiguration directly, so it has no connectionName and toInternalInfra sets no
     * connection from it.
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
        public List<String> projectIds = new ArrayList<>();
        public List<String> organizationIds = new ArrayList<>();
        public Integer queryStabilizationGracePeriodMinutes;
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
    /**
     * Used by the second create to derive the data storage project key and display name.
     */
    private static final String DATA_STORAGE_PROJECT_KEY_PREFIX = "DATA_STORAGE_";
    private static final String DATA_STORAGE_PROJECT_NAME_PREFIX = "Data Storage - ";
    @Autowired private ProjectFoldersService projectFoldersService;
    @Autowired private ProjectsJGitService projectsGitService;
    @Autowired private MiraMonitoringThresholdService monitoringThresholdService;

    /**
     * Public mirror of AbstractMiraInfra.PeriodicInfraScheduleMode; conversion in both directions
     * goes through constant names, so both enums need the same names.
     */
    @PartOfPublicAPI
    public enum InfraScheduleMode {
        MINUTES,
        CRON
    }
}
