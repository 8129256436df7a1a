/*
 * Manages monitored agents grouped under infrastructures: it reads them, turns them into public
 * views, edits them and runs platform activation changes. Read paths open a short read transaction
 * per infrastructure, keep only the agents the permissions service lets the caller read, and build
 * DTOs or summaries that get runtime status details added after the transactions close. Write
 * paths copy server-owned fields from the stored agent, may promote a DISCOVERED agent to MANAGED,
 * and save through the DAO. They then register history appends, alert reconciliation and deletion
 * cleanup as post-commit hooks on the write transaction. Platform activation requests are
 * validated, widened to whole activation groups and recorded as an operation, then run on a
 * background future thread that persists each agent's result and the operation's final status.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.agentreview.AgentReviewsDAO;
import com.daltetra.dip.coremodel.SerializedRecipe;
import com.daltetra.dip.dao.InterestsInternalDB;
import com.daltetra.dip.futures.FutureHistoryService;
import com.daltetra.dip.futures.FuturePayload;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.futures.FutureResponse;
import com.daltetra.dip.llm.logging.InteractionLoggingDatasetHelper;
import com.daltetra.dip.mira.alerting.AlertConfigurationReconciliationService;
import com.daltetra.dip.mira.alerting.AlertConfigurationResolutionService;
import com.daltetra.dip.mira.alerting.AlertConfigurationService;
import com.daltetra.dip.mira.alerting.MiraAlertsService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.BusinessKPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.PlatformActivationState;
import com.daltetra.dip.mira.datamodel.ScanManaged;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChangeGroup;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.history.AgentHistoryReadService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.PlatformActivationSupport;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.mira.infras.snowflake.SnowflakeKnownAgent;
import com.daltetra.dip.mira.metrics.MiraPricingProviderCanonicalizer;
import com.daltetra.dip.mira.operations.DamOperationStartResponse;
import com.daltetra.dip.mira.operations.DamOperationStatus;
import com.daltetra.dip.mira.operations.DamPlatformActivationOperation;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.Privileges;
import com.daltetra.dip.security.UserOrGroupRef;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.ProjectsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.server.services.UsersService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.daltetra.j2ts.annotations.UIModel;
import com.daltetra.j2ts.annotations.UINullable;
import com.google.common.base.Preconditions;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-call state beyond the injected collaborators and the static logger. Helpers that
 * call TransactionContext.retrieveWrite() expect a write transaction to be open on the calling
 * thread, because they attach history appends to it as post-commit hooks.
 */
@Service
public class MiraAgentsService {

    /**
     * Per-agent feature flags that toPublicStatus fills from the infra's own support checks for
     * that agent, so a client can hide actions the platform cannot perform.
     */
    public static @PartOfPublicAPI class AgentCapabilities {
        public boolean logFetch;
        public boolean operationalMetricsFetch;
        public boolean uptimeTest;
    }

    /**
     * Light public view of one agent, built by toPublicStatus. toPublicStatus always replaces tags
     * and dynamicFields with new non-null copies, so the field initializers only matter for
     * instances built elsewhere.
     */
    public static @PartOfPublicAPI class AgentStatus {
        public UserOrGroupRef agentOwner;
        public String id;
        public String infraId;
        public String infraDisplayName;
        public String type;
        public String displayName;
        public String description;
        public String state;
        public String source;
        /**
         * toPublicStatus overwrites this default with the agent's own value, even if that value is
         * null.
         */
        public PlatformActivationState platformActivationState = PlatformActivationState.UNKNOWN;
        public List<String> tags = new ArrayList<>();
        public JsonObject dynamicFields = new JsonObject();
        public boolean foundInLastScan;
        /**
         * Stays 0 when no persisted scan status exists for the agent.
         */
        public long lastScanTimestamp;
        /**
         * Null when no persisted scan status exists, unlike lastScanTimestamp, which falls back to
         * 0.
         */
        public Long lastObservedTimestamp;
        /**
         * Set by toPublicStatus to one of four strings: MANUALLY_ADDED or OBSERVED from the agent
         * source, otherwise FOUND or NOT_FOUND from the last scan flag.
         */
        public String discoveryStatus;
        public boolean riskSignedOff;
        public AgentCapabilities capabilities = new AgentCapabilities();
        public MiraPermissionsService.EffectivePermissions permissions;
    }

    /**
     * Heavier per-agent data returned only by toPublicDetailedStatus. The scan fields repeat those
     * of the light status and come from the same persisted status read.
     */
    public static @PartOfPublicAPI class AgentDetails {
        public boolean foundInLastScan;
        public long lastScanTimestamp;
        public Long lastObservedTimestamp;
        /**
         * The persisted status as passed through JSON.deepCopy, or null when no status is stored.
         */
        public KnownAgentStatus platformDeclaredMetadata;
        public String targetDatasetId;
        public String toolInferenceRecipeId;
        public String conversationsDatasetId;
        public String questionsAnswersDatasetId;
        public String modeledTopicsRawDatasetId;
        public String modeledTopicsAggregatedDatasetId;
    }

    /**
     * Pairs the light status with the details. details is created up front so
     * toPublicDetailedStatus can assign into it directly.
     */
    public static @PartOfPublicAPI class AgentDetailedStatus {
        public AgentStatus light;
        public AgentDetails details = new AgentDetails();
    }

    /**
     * Creation inputs for an agent. The routing fields match the serviceName, serviceInstanceId,
     * pricingProviderId and targetDatasetId parameters of createOpenTelemetryAgent.
     */
    public static @PartOfPublicAPI class AgentCreationConfiguration {
        public String projectKey;
        public String connectionName;
        public InteractionLoggingDatasetHelper.PartitioningTimeDimensionOption partitioningTimeDimension;
        public String serviceName;
        public String serviceInstanceId;
        public String pricingProviderId;
        public String targetDatasetId;
    }

    public static @PartOfPublicAPI class AgentCreationRequest {
        public UserOrGroupRef agentOwner;
        public String id;
        public String displayName;
        public String description;
        public List<String> tags = new ArrayList<>();
        public AgentCreationConfiguration configuration = new AgentCreationConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    public static @PartOfPublicAPI class AgentEvaluationStoreSelection {
        public String contextProjectKey;
        public String projectKey;
        public String storeId;
    }

    public static @PartOfPublicAPI class AgentEvaluationMetricSelection {
        public String displayName;
        public String metricId;
        public String storeProjectKey;
        public String storeId;
    }

    public static @PartOfPublicAPI class AgentEvaluationMonitoring {
        public List<AgentEvaluationStoreSelection> selectedEvaluationStores = new ArrayList<>();
        public List<AgentEvaluationMetricSelection> selectedMetrics = new ArrayList<>();
    }

    /**
     * Editable agent configuration as exchanged with clients. Several flags are boxed Booleans so
     * a missing value can be told apart from false. applyPublicConfiguration turns null into false
     * for most of them but copies includeInCanaryScan as it is. Every field after tags and
     * dynamicFields is read or written only for admins.
     */
    public static @PartOfPublicAPI class AgentConfiguration {
        public UserOrGroupRef agentOwner;
        public String displayName;
        public String description;
        public List<String> tags;
        public JsonObject dynamicFields;
        public String state;
        public Boolean includeInCanaryScan;
        public Boolean overrideCanaryInfraSettings;
        public String canaryQuestionOverride;
        public Integer canaryQueryTimeoutSeconds;
        public String serviceName;
        public String serviceInstanceId;
        public String pricingProviderId;
        public String targetDatasetId;
        public Boolean scheduledLogFetchEnabled;
        public Boolean scheduledOperationalMetricsFetchEnabled;
        public List<BusinessKPI> businessKPIs = new ArrayList<>();
        public List<KnownAgent.AgentReviewReference> agentReviews = new ArrayList<>();
        public boolean scheduledAgentReviewsEnabled;
        public String agentReviewRunAsUserLogin;
        public AgentEvaluationMonitoring agentEvaluationMonitoring;
        public Boolean enableTopicModeling;
        public String topicModelingFamily;
        public String questionsAnswersDatasetId;
        public String modeledTopicsRawDatasetId;
        public String modeledTopicsAggregatedDatasetId;
    }

    /**
     * Settings view produced by toPublicSettings. fetchedRevision is the SHA-256 hex of this
     * object's own JSON, computed after every other field is filled.
     */
    public static @PartOfPublicAPI class AgentSettings {
        public String toolInferenceRecipeId;
        public String id;
        public String infraId;
        public String fetchedRevision;
        public AgentConfiguration configuration = new AgentConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    /**
     * Carries the revision the client read back, together with the edited configuration and
     * permissions.
     */
    public static @PartOfPublicAPI class AgentSettingsUpdate {
        public String fetchedRevision;
        public AgentConfiguration configuration = new AgentConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    /**
     * History search parameters as plain strings. streamPublicHistory trims each event type and
     * trigger and turns it into its enum constant, rejects unknown names and limits fieldQuery to
     * 256 characters.
     */
    public static @PartOfPublicAPI class AgentHistorySearchRequest {
        public Long fromTimestamp;
        public Long toTimestamp;
        public List<String> eventTypes = new ArrayList<>();
        public List<String> triggers = new ArrayList<>();
        public String fieldQuery;
    }

    /**
     * Public copy of one history event. changes holds the same list object the read service
     * produced.
     */
    public static @PartOfPublicAPI class AgentHistoryEvent {
        public String id;
        public long timestamp;
        public AgentHistoryTrigger trigger;
        public AgentHistoryEventType eventType;
        public String updaterLogin;
        public String operationId;
        public List<AgentHistoryFieldChangeGroup> changes = new ArrayList<>();
    }

    public static @PartOfPublicAPI class MetricsResponse {
        public String family;
        public Object data;
    }

    public static @PartOfPublicAPI class UptimeResult {
        public String timestamp;
        public String status;
        public Long responseTimeMs;
    }

    public static @PartOfPublicAPI class ExternalAgentCreationRequest {
        public String projectKey;
        public String name;
    }

    public static @PartOfPublicAPI class ResourceReference {
        public String projectKey;
        public String id;
        public String type;
    }

    /**
     * Preview returned by preparePlatformActivation. affectedAgentIds can be longer than
     * requestedAgentIds because agents sharing an activation group are pulled in. The activation
     * version fields are only filled for a single-agent enable when the infra supplies a version.
     */
    @UIModel
    public static class PlatformActivationPreparation {
        public List<String> requestedAgentIds = new ArrayList<>();
        public List<String> affectedAgentIds = new ArrayList<>();
        public String confirmationText;
        public String message;
        public boolean destructive;
        @UINullable public Integer activationVersion;
        @UINullable public String activationVersionId;
    }

    /**
     * Keeps an infra with its built summaries so that status enrichment can run after every
     * per-infra read transaction has closed.
     */
    private record ReadableAgentSummaryBatch(
            AbstractMiraInfra infra,
            List<MiraAgentSummary> summaries
    ) {}

    /**
     * Public counterpart produced by buildResolvedSummaryBatches: one entry per infrastructure
     * name, in first-seen order.
     */
    public record ResolvedAgentSummaryBatch(
            AbstractMiraInfra infrastructure,
            List<MiraAgentSummary> summaries
    ) {}

    /**
     * Mutable accumulator used while grouping resolved agents. It keeps the first infra object
     * seen for a name and the agent/permission pairs collected for it.
     */
    private static class ResolvedAgentBatchBuilder {
        private final AbstractMiraInfra infrastructure;
        private final List<MiraPermissionsService.AgentWithPermissions> agents = new ArrayList<>();

        private ResolvedAgentBatchBuilder(AbstractMiraInfra infrastructure) {
            this.infrastructure = infrastructure;
        }
    }

    /**
     * Result of preparePlatformActivationInternal, shared by the preview and start paths and
     * handed to the worker thread. agents holds every affected agent, reloaded inside the read
     * transaction, while requestedAgentIds keeps only the deduplicated ids the caller asked for.
     */
    private static class PreparedPlatformActivation {
        private AbstractMiraInfra infra;
        private final List<String> requestedAgentIds = new ArrayList<>();
        private final List<KnownAgent> agents = new ArrayList<>();
        private String confirmationText;
        private boolean destructive;
        /**
         * One of "Enable", "Delete", "Disable and delete" or "Disable". It is used in the
         * confirmation text, the operation record and the future payload label.
         */
        private String actionLabel;
    }

    /**
     * Callback for forEachReadableAgent. It runs inside the per-infra read transaction, and any
     * exception it throws stops the iteration and propagates to the caller after the
     * try-with-resources closes that transaction.
     */
    @FunctionalInterface
    public interface ReadableAgentConsumer {
        void accept(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception;
    }

    @Autowired private InterestsInternalDB interestsInternalDB;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraManagedFlowSetupService miraManagedFlowSetupService;
    @Autowired private MiraAgentReviewService agentReviewService;
    @Autowired private AgentReviewsDAO agentReviewsDAO;
    @Autowired private ProjectsService projectsService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private TransactionService transactionService;
    @Autowired private UsersService usersService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    @Autowired private MiraAgentStatusDAO agentStatusDAO;
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private AgentHistoryReadService agentHistoryReadService;
    @Autowired private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;
    @Autowired private AlertConfigurationReconciliationService alertConfigurationReconciliationService;
    @Autowired private AlertConfigurationService alertConfigurationService;
    @Autowired private AlertConfigurationResolutionService configurationResolutionService;
    @Autowired private MiraRiskAlertAssociationService riskAlertAssociationService;
    @Autowired private MiraAlertsService alertsService;
    @Autowired private FutureHistoryService futureHistoryService;

    /**
     * Builds summaries for every agent the caller may read, across all infrastructures. Names are
     * listed in one read transaction, then each infra gets its own short read transaction to load
     * the infra and its agents. An infra deleted between the listing and its turn is skipped. For
     * example, with infras a and b where b disappears after listing, only a's summaries are
     * returned.
     */
    public List<MiraAgentSummary> listReadableSummaries(AuthCtx authCtx) throws Exception {
        List<MiraAgentSummary> summaries = new ArrayList<>();
        List<ReadableAgentSummaryBatch> batches = new ArrayList<>();
        List<String> infraNames;
        try (Transaction ignored = transactionService.beginRead()) {
            // Null entries and blank names are dropped so each later getOrNullUnsafe call receives
            // a usable name.
            infraNames = infrasDAO.listUnsafe().stream()
                .filter(candidate -> candidate != null && StringUtils.isNotBlank(candidate.name))
                .map(candidate -> candidate.name).toList();
        }
        for (String infraName : infraNames) {
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                if (infra == null) continue;
                List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
                batches.add(new ReadableAgentSummaryBatch(infra, buildSummaries(authCtx, infra, agents)));
            }
        }
        // Enrichment happens here, after all read transactions have closed, in the same infra
        // order as the listing.
        for (ReadableAgentSummaryBatch batch : batches) {
            enrichGlobalStatuses(batch.infra, batch.summaries);
            summaries.addAll(batch.summaries);
        }
        return summaries;
    }

    /**
     * Iterates over every KnownAgent the auth context can read, with the infra loaded only while the
     * {@link Transaction} is alive.
     */
    public void forEachReadableAgent(AuthCtx authCtx, ReadableAgentConsumer consumer) throws Exception {
        // Null infra and agent targets mean no restriction: every listed infrastructure and every
        // agent in it is visited.
        forEachReadableAgent(authCtx, null, null, consumer);
    }

    /** Same as above, restricted to the given infra and/or agent when they are not null. */
    public void forEachReadableAgent(AuthCtx authCtx, String targetInfraName, String targetAgentId,
                                     ReadableAgentConsumer consumer) throws Exception {
        List<String> infraNames;
        // With a target infra the listing is skipped. If that infra does not exist, the loop below
        // just continues, so the consumer is never called and no error is raised.
        if (targetInfraName != null) {
            infraNames = List.of(targetInfraName);
        } else {
            try (Transaction ignored = transactionService.beginRead()) {
                infraNames = infrasDAO.listUnsafe().stream()
                    .filter(candidate -> candidate != null && StringUtils.isNotBlank(candidate.name))
                    .map(candidate -> candidate.name).toList();
            }
        }
        for (String infraName : infraNames) {
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                if (infra == null) continue;
                // When a target agent id is given and it is not found, the agent list is empty, so
                // the call ends quietly instead of failing.
                KnownAgent selectedAgent = targetAgentId == null ? null : agentsDAO.getOrNullUnsafe(infra.name, targetAgentId);
                List<KnownAgent> agents = targetAgentId == null ? agentsDAO.listForInfraUnsafe(infra.name)
                    : selectedAgent == null ? List.of() : List.of(selectedAgent);
                for (KnownAgent agent : agents) {
                    // Null entries from the DAO list are skipped.
                    if (agent == null) continue;
                    KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                    // Agents the caller cannot read are skipped without any error, so callers only
                    // ever see readable agents along with their computed permissions.
                    if (!permissions.read) continue;
                    consumer.accept(infra, agent, permissions);
                }
            }
        }
    }

    /**
     * Plain delegation: the permissions service computes each agent's permissions and builds the
     * summaries.
     */
    public List<MiraAgentSummary> buildSummaries(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents) {
        return permissionsService.toAgentSummaries(authCtx, infra, agents);
    }

    /**
     * Groups already-resolved agents by infrastructure name without recomputing permissions. A
     * null list counts as empty, and entries missing an infra or agent are dropped. The
     * LinkedHashMap keeps first-seen order, so [(i1,a),(i2,b),(i1,c)] yields two batches: i1 with
     * [a,c], then i2 with [b].
     */
    public List<ResolvedAgentSummaryBatch> buildResolvedSummaryBatches(
        AuthCtx authCtx,
        List<MiraScopedAgentResolver.ResolvedAgent> resolvedAgents
    ) {
        Map<String, ResolvedAgentBatchBuilder> buildersByInfrastructure = new LinkedHashMap<>();
        for (MiraScopedAgentResolver.ResolvedAgent resolvedAgent : resolvedAgents == null ? List.<MiraScopedAgentResolver.ResolvedAgent>of() : resolvedAgents) {
            if (resolvedAgent == null || resolvedAgent.infrastructure() == null || resolvedAgent.agent() == null) continue;
            AbstractMiraInfra infrastructure = resolvedAgent.infrastructure();
            // Keyed by name: if two resolved agents carry different infra objects with the same
            // name, the first one seen is used for the whole batch.
            ResolvedAgentBatchBuilder builder = buildersByInfrastructure.computeIfAbsent(
                infrastructure.name, ignored -> new ResolvedAgentBatchBuilder(infrastructure));
            builder.agents.add(new MiraPermissionsService.AgentWithPermissions(
                resolvedAgent.agent(), resolvedAgent.permissions()));
        }
        return buildersByInfrastructure.values().stream().map(builder -> new ResolvedAgentSummaryBatch(
                builder.infrastructure,
                permissionsService.toAgentSummariesWithPermissions(authCtx, builder.infrastructure, builder.agents)
            ))
            .toList();
    }

    /**
     * Flattens the per-infra batches into one list. Runtime status enrichment is applied only when
     * the caller asks for it.
     */
    public List<MiraAgentSummary> buildResolvedSummaries(
        AuthCtx authCtx,
        List<MiraScopedAgentResolver.ResolvedAgent> resolvedAgents,
        boolean enrichGlobalStatuses
    ) {
        List<MiraAgentSummary> summaries = new ArrayList<>();
        for (ResolvedAgentSummaryBatch batch : buildResolvedSummaryBatches(authCtx, resolvedAgents)) {
            if (enrichGlobalStatuses) {
                enrichGlobalStatuses(batch.infrastructure(), batch.summaries());
            }
            summaries.addAll(batch.summaries());
        }
        return summaries;
    }

    /**
     * Mutates each summary in place. When a runtime status exists, a copy of its monitoring
     * details replaces globalStatusDetails. Otherwise the details object the summary already
     * carries is the one updated, so it must be non-null. Each monitoring flag is then recomputed
     * and the global status is derived from them.
     */
    public void enrichGlobalStatuses(AbstractMiraInfra infra, List<MiraAgentSummary> summaries) {
        for (MiraAgentSummary summary : summaries) {
            MiraAgentRuntimeStatus runtimeStatus = runtimeStatusService.getOrNull(infra.name, summary.id);
            if (runtimeStatus != null) {
                summary.globalStatusDetails = JSON.deepCopy(runtimeStatus.monitoringStatus.details);
            }
            // Only DISCOVERED and MANAGED agents count as monitored. IGNORED or ARCHIVED agents
            // (and a null state) turn all three channel flags off.
            boolean monitoringActive = summary.state == KnownAgent.State.DISCOVERED || summary.state == KnownAgent.State.MANAGED;
            MiraAgentGlobalStatus details = summary.globalStatusDetails;
            // Each channel needs the infra-level switch, the agent-level switch and agent support
            // together. Log fetch treats support as "not disabled for UNSUPPORTED_AGENT_TYPE".
            details.logFetchMonitoringEnabled = monitoringActive && infra.periodicFetchEnabled
                && summary.scheduledLogFetchEnabled
                && summary.logFetchDisabledReason != KnownAgent.LogFetchDisabledReason.UNSUPPORTED_AGENT_TYPE;
            details.platformMetricsMonitoringEnabled = monitoringActive && infra.periodicFetchEnabled
                && summary.scheduledOperationalMetricsFetchEnabled && summary.platformOperationalMetricsFetchSupported;
            details.uptimeMonitoringEnabled = monitoringActive && infra.scheduledCanaryQueriesEnabled
                && summary.includeInCanaryScan && summary.canaryQueriesSupported;
            // Channels that are switched off contribute NO_STATUS, so a stale error from a
            // disabled channel cannot affect the result. For example, a logFetchStatus error is
            // ignored once scheduledLogFetchEnabled is false. Discovery and platform activation
            // statuses always take part.
            details.globalStatus = AgentMonitoringStatus.worstStatus(
                details.discoveryStatus,
                details.logFetchMonitoringEnabled ? details.logFetchStatus : AgentMonitoringStatus.NO_STATUS,
                details.platformMetricsMonitoringEnabled ? details.platformMetricsFetchStatus : AgentMonitoringStatus.NO_STATUS,
                details.uptimeMonitoringEnabled ? details.uptimeStatus : AgentMonitoringStatus.NO_STATUS,
                details.platformActivationStatus
            );
            // Copied to the top-level field so list views can read it without opening the details.
            summary.globalStatus = details.globalStatus;
        }
    }

    /**
     * Loads the persisted scan status for the agent, then delegates to the private builder.
     */
    public AgentStatus toPublicStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception {
        return toPublicStatus(infra, agent, permissions, agentStatusDAO.getOrNull(infra.name, agent.id));
    }

    /**
     * Takes the persisted status as an argument so toPublicDetailedStatus can reuse a single DAO
     * read for both the light and detailed parts.
     */
    private AgentStatus toPublicStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions, KnownAgentStatus persistedStatus) {
        AgentStatus status = new AgentStatus();
        status.id = agent.id;
        status.infraId = agent.infrastructureName;
        status.infraDisplayName = infra.getDisplayName();
        // The public type string is the enum name of the infra type reported by the permissions
        // service.
        status.type = permissionsService.getInfraType(infra).name();
        status.displayName = agent.displayName;
        status.agentOwner = agent.agentOwner;
        status.description = agent.description;
        status.state = agent.state == null ? null : agent.state.name();
        status.source = agent.source == null ? null : agent.source.name();
        status.platformActivationState = agent.platformActivationState;
        // Tags and dynamic fields are copied (a new ArrayList and a Gson deepCopy), so changes to
        // the returned status do not reach the agent object.
        status.tags = agent.tags == null ? new ArrayList<>() : new ArrayList<>(agent.tags);
        status.dynamicFields = agent.dynamicFields == null ? new JsonObject() : agent.dynamicFields.deepCopy();
        status.foundInLastScan = persistedStatus != null && persistedStatus.foundInLastScan;
        status.lastScanTimestamp = persistedStatus == null ? 0 : persistedStatus.lastScanTimestamp;
        status.lastObservedTimestamp = persistedStatus == null ? null : persistedStatus.lastObservedTimestamp;
        // The source takes precedence over the scan result: a manually added agent reports
        // MANUALLY_ADDED even when it was also found in the last scan.
        if (agent.source == KnownAgent.Source.MANUALLY_ADDED) status.discoveryStatus = "MANUALLY_ADDED";
        else if (agent.source == KnownAgent.Source.OBSERVED) status.discoveryStatus = "OBSERVED";
        else status.discoveryStatus = status.foundInLastScan ? "FOUND" : "NOT_FOUND";
        // Counts as signed off only when both the risk assessment and its signOff are present.
        status.riskSignedOff = agent.riskAssessment != null && agent.riskAssessment.signOff != null;
        status.capabilities.logFetch = infra.canStartLogFetchForAgent(agent);
        // Operational metrics need both platform support and no disabled reason from the infra for
        // this agent.
        status.capabilities.operationalMetricsFetch = infra.supportsOperationalMetricsFetchForAgent(agent)
            && infra.getOperationalMetricsFetchDisabledReason(agent) == null;
        status.capabilities.uptimeTest = infra.supportsCanaryQueriesForAgent(agent);
        status.permissions = permissionsService.toPublicPermissions(permissions);
        return status;
    }

    /**
     * Reads the persisted status once and feeds it both to the light status and to the detail
     * fields.
     */
    public AgentDetailedStatus toPublicDetailedStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception {
        KnownAgentStatus persistedStatus = agentStatusDAO.getOrNull(infra.name, agent.id);
        AgentDetailedStatus status = new AgentDetailedStatus();
        status.light = toPublicStatus(infra, agent, permissions, persistedStatus);
        status.details.foundInLastScan = persistedStatus != null && persistedStatus.foundInLastScan;
        status.details.lastScanTimestamp = persistedStatus == null ? 0 : persistedStatus.lastScanTimestamp;
        status.details.lastObservedTimestamp = persistedStatus == null ? null : persistedStatus.lastObservedTimestamp;
        status.details.platformDeclaredMetadata = persistedStatus == null ? null : JSON.deepCopy(persistedStatus);
        status.details.targetDatasetId = agent.targetDatasetId;
        status.details.toolInferenceRecipeId = agent.toolInferenceRecipeId;
        status.details.conversationsDatasetId = agent.conversationsDatasetId;
        status.details.questionsAnswersDatasetId = agent.questionsAnswersDatasetId;
        status.details.modeledTopicsRawDatasetId = agent.modeledTopicsRawDatasetId;
        status.details.modeledTopicsAggregatedDatasetId = agent.modeledTopicsAggregatedDatasetId;
        return status;
    }

    /**
     * Non-admins receive only the id, infra id, display name, owner, description, tags and dynamic
     * fields. Every admin field stays null or empty and permissions stays empty. Because the
     * revision hashes whatever was filled, the admin and non-admin views of the same agent produce
     * different fetchedRevision values.
     */
    public AgentSettings toPublicSettings(KnownAgent agent, boolean admin) {
        AgentSettings settings = new AgentSettings();
        settings.id = agent.id;
        settings.infraId = agent.infrastructureName;
        settings.configuration.displayName = agent.displayName;
        settings.configuration.agentOwner = agent.agentOwner;
        settings.configuration.description = agent.description;
        settings.configuration.tags = agent.tags == null ? new ArrayList<>() : new ArrayList<>(agent.tags);
        settings.configuration.dynamicFields = agent.dynamicFields == null ? new JsonObject() : agent.dynamicFields.deepCopy();
        if (admin) {
            settings.configuration.state = agent.state == null ? null : agent.state.name();
            settings.configuration.includeInCanaryScan = agent.includeInCanaryScan;
            settings.configuration.overrideCanaryInfraSettings = agent.overrideCanaryInfraSettings;
            settings.configuration.canaryQuestionOverride = agent.canaryQuestionOverride;
            settings.configuration.canaryQueryTimeoutSeconds = agent.canaryQueryTimeoutSeconds;
            // The routing fields exist only on OpenTelemetry receiver agents. For other agent
            // types they stay null in the settings.
            if (agent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
                settings.configuration.serviceName = openTelemetryAgent.serviceName;
                settings.configuration.serviceInstanceId = openTelemetryAgent.serviceInstanceId;
                settings.configuration.pricingProviderId = openTelemetryAgent.pricingProviderId;
            }
            settings.configuration.targetDatasetId = agent.targetDatasetId;
            settings.toolInferenceRecipeId = agent.toolInferenceRecipeId;
            settings.configuration.scheduledLogFetchEnabled = agent.scheduledLogFetchEnabled;
            settings.configuration.scheduledOperationalMetricsFetchEnabled = agent.scheduledOperationalMetricsFetchEnabled;
            // The list is new, but it holds the agent's own BusinessKPI objects rather than
            // copies.
            settings.configuration.businessKPIs.addAll(agent.businessKPIs);
            // Each review reference goes through JSON.deepCopy. Stream.toList returns an
            // unmodifiable list, so callers cannot append to it.
            settings.configuration.agentReviews = agent.agentReviews.stream().map(JSON::deepCopy).toList();
            settings.configuration.scheduledAgentReviewsEnabled = agent.scheduledAgentReviewsEnabled;
            settings.configuration.agentReviewRunAsUserLogin = agent.agentReviewRunAsUserLogin;
            // Admins always get a monitoring object, empty when the agent has none configured.
            settings.configuration.agentEvaluationMonitoring = new AgentEvaluationMonitoring();
            if (agent.agentEvaluationMonitoring != null) {
                for (KnownAgent.AgentEvaluationStoreSelection store : agent.agentEvaluationMonitoring.selectedEvaluationStores) {
                    AgentEvaluationStoreSelection publicStore = new AgentEvaluationStoreSelection();
                    publicStore.contextProjectKey = store.contextProjectKey;
                    publicStore.projectKey = store.projectKey;
                    publicStore.storeId = store.storeId;
                    settings.configuration.agentEvaluationMonitoring.selectedEvaluationStores.add(publicStore);
                }
                for (KnownAgent.AgentEvaluationMetricSelection metric : agent.agentEvaluationMonitoring.selectedMetrics) {
                    AgentEvaluationMetricSelection publicMetric = new AgentEvaluationMetricSelection();
                    publicMetric.displayName = metric.displayName;
                    publicMetric.metricId = metric.metricId;
                    publicMetric.storeProjectKey = metric.storeProjectKey;
                    publicMetric.storeId = metric.storeId;
                    settings.configuration.agentEvaluationMonitoring.selectedMetrics.add(publicMetric);
                }
            }
            settings.configuration.enableTopicModeling = agent.enableTopicModeling;
            settings.configuration.topicModelingFamily = agent.topicModelingFamily;
            settings.configuration.questionsAnswersDatasetId = agent.questionsAnswersDatasetId;
            settings.configuration.modeledTopicsRawDatasetId = agent.modeledTopicsRawDatasetId;
            settings.configuration.modeledTopicsAggregatedDatasetId = agent.modeledTopicsAggregatedDatasetId;
            // Stored permission items are converted one by one, with the flag set to true, into
            // the public items.
            for (KnownAgentPermissions.KnownAgentPermissionItem item : agent.permissions) {
                settings.permissions.add(permissionsService.toPublicPermissionItem(item, true));
            }
        }
        // Computed last so the hash covers every field set above, including permissions. A field
        // assigned after this line would not change the revision.
        settings.fetchedRevision = DigestUtils.sha256Hex(JSON.json(settings));
        return settings;
    }

    public Flux<AgentHistoryEvent> streamPublicHistory(
        String infraId,
        String agentId,
        AgentHistorySearchRequest request,
        boolean canSeePermissionDetails
    ) {
        // Delegates with a null language.
        return streamPublicHistory(infraId, agentId, request, canSeePermissionDetails, null);
    }

    public Flux<AgentHistoryEvent> streamPublicHistory(
        String infraId,
        String agentId,
        AgentHistorySearchRequest request,
        boolean canSeePermissionDetails,
        @Nullable String language
    ) {
        // Builds the read-service filter from the request and validates it before any stream is
        // created, so bad input throws right away instead of surfacing as an error signal on the
        // Flux.
        AgentHistoryListFilter filter = new AgentHistoryListFilter();
        filter.fromTimestamp = request.fromTimestamp;
        filter.toTimestamp = request.toTimestamp;
        // Both bounds are optional and equal bounds are accepted. A request with from=100 and
        // to=50 is rejected.
        if (filter.fromTimestamp != null && filter.toTimestamp != null && filter.fromTimestamp > filter.toTimestamp) {
            throw new IllegalArgumentException("fromTimestamp must not be greater than toTimestamp");
        }
        for (String eventType : request.eventTypes == null ? List.<String>of() : request.eventTypes) {
            try {
                // Names are trimmed and then matched case-sensitively against the enum constants,
                // so " EXPLICIT_REQUEST " is accepted. A null entry becomes an empty string, fails
                // valueOf and is reported as unknown.
                filter.eventTypes.add(AgentHistoryEventType.valueOf(StringUtils.trimToEmpty(eventType)));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown Agent Management agent history event type: " + eventType, e);
            }
        }
        for (String trigger : request.triggers == null ? List.<String>of() : request.triggers) {
            try {
                filter.triggers.add(AgentHistoryTrigger.valueOf(StringUtils.trimToEmpty(trigger)));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown Agent Management agent history trigger: " + trigger, e);
            }
        }
        filter.fieldQuery = request.fieldQuery;
        // The limit is on the raw, untrimmed length: a 257-character query is rejected.
        if (filter.fieldQuery != null && filter.fieldQuery.length() > 256) {
            throw new IllegalArgumentException("History field query must not exceed 256 characters");
        }
        return agentHistoryReadService.stream(infraId, agentId, filter, canSeePermissionDetails, language)
            .map(event -> {
                AgentHistoryEvent publicEvent = new AgentHistoryEvent();
                publicEvent.id = event.id;
                publicEvent.timestamp = event.timestamp;
                publicEvent.trigger = event.trigger;
                publicEvent.eventType = event.eventType;
                publicEvent.updaterLogin = event.updaterLogin;
                publicEvent.operationId = event.operationId;
                publicEvent.changes = event.fieldChangeGroups;
                return publicEvent;
            });
    }

    /**
     * Writes the public configuration onto the submitted agent and returns that same object.
     * Non-admins change only display name, owner, description, tags and dynamic fields. Lists and
     * JSON are copied from the configuration, except agentReviews, which is assigned by reference.
     */
    public KnownAgent applyPublicConfiguration(KnownAgent submitted, AgentConfiguration configuration, boolean admin) {
        if (configuration == null) throw new IllegalArgumentException("Agent configuration is required");
        submitted.displayName = configuration.displayName;
        submitted.agentOwner = configuration.agentOwner;
        submitted.description = configuration.description;
        submitted.tags = configuration.tags == null ? new ArrayList<>() : new ArrayList<>(configuration.tags);
        submitted.dynamicFields = configuration.dynamicFields == null ? new JsonObject() : configuration.dynamicFields.deepCopy();
        if (admin) {
            // An unknown state name makes valueOf throw IllegalArgumentException. save later
            // overwrites this state with the stored one, so on that path only
            // markManagedAfterMonitoringConfiguration can change it.
            submitted.state = configuration.state == null ? null : KnownAgent.State.valueOf(configuration.state);
            submitted.includeInCanaryScan = configuration.includeInCanaryScan;
            submitted.overrideCanaryInfraSettings = Boolean.TRUE.equals(configuration.overrideCanaryInfraSettings);
            submitted.canaryQuestionOverride = configuration.canaryQuestionOverride;
            submitted.canaryQueryTimeoutSeconds = configuration.canaryQueryTimeoutSeconds;
            // Only the pricing provider is trimmed here. serviceName and serviceInstanceId are
            // trimmed later by validateOpenTelemetryRouting.
            if (submitted instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
                openTelemetryAgent.serviceName = configuration.serviceName;
                openTelemetryAgent.serviceInstanceId = configuration.serviceInstanceId;
                openTelemetryAgent.pricingProviderId = StringUtils.trimToNull(configuration.pricingProviderId);
            }
            submitted.targetDatasetId = configuration.targetDatasetId;
            // Null Booleans from the client become false here, while includeInCanaryScan keeps a
            // null.
            submitted.scheduledLogFetchEnabled = Boolean.TRUE.equals(configuration.scheduledLogFetchEnabled);
            submitted.scheduledOperationalMetricsFetchEnabled =
                Boolean.TRUE.equals(configuration.scheduledOperationalMetricsFetchEnabled);
            // The list is copied, but the KPI objects are shared with the configuration, so the
            // dataset assignment below also changes the caller's objects.
            submitted.businessKPIs = configuration.businessKPIs == null ? new ArrayList<>()
                : new ArrayList<>(configuration.businessKPIs);
            // Conversation KPIs that have parameters take the traits dataset id already present on
            // submitted, which may be null. saveWithHistory assigns it again before saving when
            // the id is not blank.
            for (BusinessKPI businessKPI : submitted.businessKPIs) {
                if (businessKPI.type == BusinessKPI.Type.CONVERSATION && businessKPI.conversationParams != null) {
                    businessKPI.datasetId = submitted.conversationTraitsDatasetId;
                }
            }
            submitted.agentReviews = configuration.agentReviews;
            submitted.scheduledAgentReviewsEnabled = configuration.scheduledAgentReviewsEnabled;
            submitted.agentReviewRunAsUserLogin = configuration.agentReviewRunAsUserLogin;
            // Always replaced, so a null monitoring section in the configuration clears any stored
            // selections.
            submitted.agentEvaluationMonitoring = new KnownAgent.AgentEvaluationMonitoringConfig();
            if (configuration.agentEvaluationMonitoring != null) {
                for (AgentEvaluationStoreSelection store : configuration.agentEvaluationMonitoring.selectedEvaluationStores) {
                    KnownAgent.AgentEvaluationStoreSelection internalStore = new KnownAgent.AgentEvaluationStoreSelection();
                    internalStore.contextProjectKey = store.contextProjectKey;
                    internalStore.projectKey = store.projectKey;
                    internalStore.storeId = store.storeId;
                    submitted.agentEvaluationMonitoring.selectedEvaluationStores.add(internalStore);
                }
                for (AgentEvaluationMetricSelection metric : configuration.agentEvaluationMonitoring.selectedMetrics) {
                    KnownAgent.AgentEvaluationMetricSelection internalMetric = new KnownAgent.AgentEvaluationMetricSelection();
                    internalMetric.displayName = metric.displayName;
                    internalMetric.metricId = metric.metricId;
                    internalMetric.storeProjectKey = metric.storeProjectKey;
                    internalMetric.storeId = metric.storeId;
                    submitted.agentEvaluationMonitoring.selectedMetrics.add(internalMetric);
                }
            }
            submitted.enableTopicModeling = Boolean.TRUE.equals(configuration.enableTopicModeling);
            submitted.topicModelingFamily = configuration.topicModelingFamily;
            submitted.questionsAnswersDatasetId = configuration.questionsAnswersDatasetId;
            submitted.modeledTopicsRawDatasetId = configuration.modeledTopicsRawDatasetId;
            submitted.modeledTopicsAggregatedDatasetId = configuration.modeledTopicsAggregatedDatasetId;
        }
        return submitted;
    }

    /**
     * Creates a MANAGED, manually added OpenTelemetry receiver agent and saves it within the
     * caller's write transaction. If an agent with the same id already exists, its tool inference
     * recipe id and conversations dataset id are kept. The recipe returned by the tool inference
     * sync is appended to the caller-owned recipesToDelete list. The history append is deferred
     * until commit.
     */
    public OpenTelemetryReceiverKnownAgent createOpenTelemetryAgent(
            AuthCtx authCtx,
            AbstractMiraInfra infra,
            String agentId,
            String displayName,
            String description,
            List<String> tags,
            String serviceName,
            String serviceInstanceId,
            String pricingProviderId,
            String targetDatasetId,
            List<KnownAgentPermissions.KnownAgentPermissionItem> permissions,
            UserOrGroupRef agentOwner,
            List<SerializedRecipe> recipesToDelete) throws Exception {
        // Only OpenTelemetry receiver infras can host this agent type, so any other infra is
        // rejected before anything is built.
        if (!(infra instanceof OpenTelemetryReceiverMiraInfra)) {
            throw new IllegalArgumentException("Infra " + infra.name + " is not an OpenTelemetryReceiver infra");
        }
        OpenTelemetryReceiverKnownAgent agent = new OpenTelemetryReceiverKnownAgent();
        agent.infrastructureName = infra.name;
        agent.id = agentId;
        agent.displayName = displayName;
        agent.agentOwner = agentOwner;
        // The owner is checked against the infra's default owner before any other field is filled.
        usersService.validateUserOrGroupRef(authCtx, agent.agentOwner, infra.defaultAgentOwner);
        agent.description = description;
        // Tags are stored by reference, not copied, and may be null if the caller passes null.
        agent.tags = tags;
        agent.dynamicFields = new JsonObject();
        agent.serviceName = StringUtils.trimToNull(serviceName);
        agent.serviceInstanceId = StringUtils.trimToNull(serviceInstanceId);
        agent.pricingProviderId = StringUtils.trimToNull(pricingProviderId);
        // Unlike the routing fields, the target dataset id is never null: a blank value becomes an
        // empty string.
        agent.targetDatasetId = StringUtils.trimToEmpty(targetDatasetId);
        agent.source = KnownAgent.Source.MANUALLY_ADDED;
        agent.state = KnownAgent.State.MANAGED;
        agent.permissions = permissions;
        // Validation also canonicalizes the pricing provider and rejects a
        // service.name/service.instance.id pair already used by another agent, before anything is
        // saved.
        validateOpenTelemetryRouting(agent);
        // previousAgent is null when the id is new. It also serves as the history baseline below.
        KnownAgent previousAgent = agentsDAO.getOrNullUnsafe(agent.infrastructureName, agent.id);
        agent.toolInferenceRecipeId = previousAgent == null ? null : previousAgent.toolInferenceRecipeId;
        agent.conversationsDatasetId = previousAgent == null ? null : previousAgent.conversationsDatasetId;
        recipesToDelete.add(miraManagedFlowSetupService.synchronizeToolInference_T(authCtx, agent));
        agentsDAO.save(agent);
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
            AgentHistoryTrigger.EXPLICIT_REQUEST,
            authCtx == null ? null : authCtx.getIdentifier(),
            null
        );
        historyBatch.add(previousAgent, agent);
        // The history is appended only after commit, so a rolled-back save leaves no history
        // entry.
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
        return agent;
    }

    /**
     * Saves an edited agent. Fields the client may not change (tools, identity, source, alerts,
     * state, risk assessment, activation result) are copied from the stored agent first.
     * Permissions come from the submission only for admins. The order matters: the copies must
     * happen before markManagedAfterMonitoringConfiguration compares existing with submitted, and
     * that promotion must happen before the save.
     */
    public KnownAgent save(
            AuthCtx authCtx,
            KnownAgent existing,
            KnownAgent submitted,
            boolean admin) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(existing.infrastructureName);
        // The owner change check runs while submitted still carries the owner chosen by the
        // client.
        permissionsService.checkAgentOwnerChange(authCtx, infra, existing, submitted);
        submitted.tools = existing.tools;
        submitted.toolCatalogRevision = existing.toolCatalogRevision;
        submitted.infrastructureName = existing.infrastructureName;
        submitted.id = existing.id;
        submitted.source = existing.source;
        submitted.alertConfigurations = existing.alertConfigurations;
        submitted.state = existing.state;
        submitted.riskAssessment = existing.riskAssessment;
        // Platform activation results belong to the stored agent and are applied to the submission
        // so an edit cannot overwrite them.
        submitted.applyPlatformActivationResult(existing);
        // Non-admins keep the stored permission list. For admins a null list becomes empty rather
        // than being kept.
        submitted.permissions = admin
            ? submitted.permissions == null ? new ArrayList<>() : submitted.permissions
            : existing.permissions;
        submitted.tags = submitted.tags == null ? new ArrayList<>() : submitted.tags;
        submitted.dynamicFields = submitted.dynamicFields == null ? new JsonObject() : submitted.dynamicFields;
        agentReviewService.validateConfiguration_T(authCtx, existing, submitted);
        if (submitted instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
            validateOpenTelemetryRouting(openTelemetryAgent);
        }
        markManagedAfterMonitoringConfiguration(existing, submitted, infra);
        saveWithHistory(authCtx, existing, submitted);
        return submitted;
    }

    public KnownAgent saveSettings(AuthCtx authCtx, KnownAgent existing, KnownAgent submitted) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(existing.infrastructureName);
        permissionsService.checkAgentWrite(authCtx, infra, existing);
        // Exact class equality is required, so a subclass instance is rejected as well.
        Preconditions.checkArgument(submitted.getClass() == existing.getClass(),
            "The agent platform type cannot be changed");
        Set<String> protectedFields = new HashSet<>(List.of("infrastructureName", "id", "source", "state",
            "permissions", "tools", "toolCatalogRevision", "riskAssessment", "alertConfigurations"));
        // The walk goes up through every superclass so inherited @ScanManaged fields are protected
        // too.
        for (Class<?> type = existing.getClass(); type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.isAnnotationPresent(ScanManaged.class)) {
                    protectedFields.add(field.getName());
                }
            }
        }
        JsonObject before = JSON.parse(JSON.json(existing), JsonObject.class);
        JsonObject after = JSON.parse(JSON.json(submitted), JsonObject.class);
        // The check compares the serialized value under each field name. A field missing from both
        // trees compares as equal because both lookups return null.
        for (String field : protectedFields) {
            Preconditions.checkArgument(Objects.equals(before.get(field), after.get(field)),
                "Agent field cannot be changed through settings: %s", field);
        }
        // Saved as a non-admin, so the stored permissions are kept whatever the submission holds.
        return save(authCtx, existing, submitted, false);
    }

    public List<AlertConfigurationService.ConfigurableMetric> listAlertConfigurationMetrics(
        AuthCtx authCtx,
        String infraName,
        String agentId
    ) throws Exception {
        // Read permission is enough to list metrics. The metrics come from the current global
        // settings, the infra and the agent.
        AbstractMiraInfra infrastructure = infrasDAO.getMandatoryUnsafe(infraName);
        KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
        permissionsService.checkAgentRead(authCtx, infrastructure, agent);
        return alertConfigurationService.listMetrics(
            settingsService.getSettingsUnsafe_AutoTXN(), infrastructure, agent);
    }

    /**
     * Sets associatedMitigations on each stored configuration of the loaded agent, then returns
     * those same objects. Only the mitigations the caller can read are loaded.
     */
    public List<AlertConfiguration> listAlertConfigurations(
        AuthCtx authCtx,
        String infraName,
        String agentId
    ) throws Exception {
        AbstractMiraInfra infrastructure = infrasDAO.getMandatoryUnsafe(infraName);
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        permissionsService.checkAgentRead(authCtx, infrastructure, agent);
        List<AlertConfiguration> result = new ArrayList<>();
        for (AlertConfiguration configuration : agent.alertConfigurations) {
            configuration.associatedMitigations = riskAlertAssociationService
                .loadReadableAssociatedMitigations(authCtx, configuration);
            result.add(configuration);
        }
        return result;
    }

    public AlertConfiguration getAlertConfiguration(
        AuthCtx authCtx,
        String infraName,
        String agentId,
        String configurationId
    ) throws Exception {
        AbstractMiraInfra infrastructure = infrasDAO.getMandatoryUnsafe(infraName);
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        permissionsService.checkAgentRead(authCtx, infrastructure, agent);
        // The configuration is looked up by id in the agent's own list, then its readable
        // mitigations are attached.
        AlertConfiguration configuration = AlertConfigurationService.get(agent.alertConfigurations, configurationId);
        configuration.associatedMitigations = riskAlertAssociationService
            .loadReadableAssociatedMitigations(authCtx, configuration);
        return configuration;
    }

    /**
     * Returns the configurations that apply to the agent together with their origin, each paired
     * with its latest evaluation for the agent reference, then attaches the mitigations the caller
     * can read.
     */
    public List<MiraAlertsService.ApplicableAlertConfiguration> listApplicableAlertConfigurations(
        AuthCtx authCtx,
        String infraName,
        String agentId
    ) throws Exception {
        AbstractMiraInfra infrastructure = infrasDAO.getMandatory(infraName);
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        permissionsService.checkAgentRead(authCtx, infrastructure, agent);
        List<AlertConfigurationService.AlertConfigurationWithOrigin> configurations = configurationResolutionService
            .findApplicableConfigurations_T(settingsService.getSettingsUnsafe_AutoTXN(), infrastructure, agent);
        List<MiraAlertsService.ApplicableAlertConfiguration> result = new ArrayList<>();
        for (MiraAlertsService.ApplicableAlertConfiguration row : alertsService.withLatestEvaluations(
            configurations, new AgentRef(infraName, agentId))) {
            row.configuration().associatedMitigations = riskAlertAssociationService
                .loadReadableAssociatedMitigations(authCtx, row.configuration());
            result.add(row);
        }
        return result;
    }

    /**
     * Creates an alert configuration on an agent the caller can write. Agent review subjects are
     * validated first, then the agent is saved through saveAlertConfigurations so that history and
     * post-commit reconciliation run.
     */
    public AlertConfiguration createAlertConfiguration(
        AuthCtx authCtx,
        String infraName,
        String agentId,
        AlertConfiguration configuration,
        RWTransaction transaction
    ) throws Exception {
        KnownAgent agent = getAgentForAlertConfigurationEdit(authCtx, infraName, agentId);
        validateAgentReviewAlert(authCtx, agent, configuration);
        alertConfigurationService.create(agent.alertConfigurations, configuration);
        saveAlertConfigurations(authCtx, agent, transaction);
        return configuration;
    }

    /**
     * Updates one configuration in place. Turning off an enabled agent-review alert skips review
     * validation, so an alert whose review was unlinked or removed can still be switched off. Any
     * other update, including a null configuration, is validated. Links are unlinked with the flag
     * set to true, and the mitigations are reloaded after saving.
     */
    public AlertConfiguration updateAlertConfiguration(
        AuthCtx authCtx,
        String infraName,
        String agentId,
        String configurationId,
        AlertConfiguration configuration,
        RWTransaction transaction
    ) throws Exception {
        KnownAgent agent = getAgentForAlertConfigurationEdit(authCtx, infraName, agentId);
        AlertConfiguration existing = AlertConfigurationService.get(agent.alertConfigurations, configurationId);
        boolean disablingReview = AlertConfiguration.isAgentReviewSubject(existing.subjectId)
            && existing.enabled && configuration != null && !configuration.enabled;
        if (!disablingReview) validateAgentReviewAlert(authCtx, agent, configuration);
        alertConfigurationService.update(agent.alertConfigurations, configurationId, configuration);
        riskAlertAssociationService.unlink(authCtx, configuration, agent, true);
        saveAlertConfigurations(authCtx, agent, transaction);
        configuration.associatedMitigations = riskAlertAssociationService
            .loadReadableAssociatedMitigations(authCtx, configuration);
        return configuration;
    }

    /**
     * The stored configuration is unlinked before it is replaced, while it can still be found by
     * id in the list.
     */
    public AlertConfiguration replaceAlertConfiguration(
        AuthCtx authCtx,
        String infraName,
        String agentId,
        String configurationId,
        AlertConfiguration configuration,
        RWTransaction transaction
    ) throws Exception {
        KnownAgent agent = getAgentForAlertConfigurationEdit(authCtx, infraName, agentId);
        validateAgentReviewAlert(authCtx, agent, configuration);
        riskAlertAssociationService.unlink(
            authCtx, AlertConfigurationService.get(agent.alertConfigurations, configurationId), agent, false);
        alertConfigurationService.replace(agent.alertConfigurations, configurationId, configuration);
        saveAlertConfigurations(authCtx, agent, transaction);
        return configuration;
    }

    /**
     * Unlinking has to come before the deletion, because once the configuration leaves the list
     * the lookup by id would no longer find it.
     */
    public void deleteAlertConfiguration(
        AuthCtx authCtx,
        String infraName,
        String agentId,
        String configurationId,
        RWTransaction transaction
    ) throws Exception {
        KnownAgent agent = getAgentForAlertConfigurationEdit(authCtx, infraName, agentId);
        riskAlertAssociationService.unlink(
            authCtx, AlertConfigurationService.get(agent.alertConfigurations, configurationId), agent, false);
        alertConfigurationService.delete(agent.alertConfigurations, configurationId);
        saveAlertConfigurations(authCtx, agent, transaction);
    }

    /**
     * Loads the infra and the agent and requires write permission. Every alert configuration edit
     * starts here.
     */
    private KnownAgent getAgentForAlertConfigurationEdit(AuthCtx authCtx, String infraName, String agentId)
        throws Exception {
        AbstractMiraInfra infrastructure = infrasDAO.getMandatoryUnsafe(infraName);
        KnownAgent agent = agentsDAO.getMandatory(infraName, agentId);
        permissionsService.checkAgentWrite(authCtx, infrastructure, agent);
        return agent;
    }

    /**
     * Requires a non-null configuration. Subjects that are not agent reviews pass as they are. For
     * a review subject, the review must be linked on this agent, the caller needs READ_CONF on the
     * review's project, and the review must exist in that project.
     */
    private void validateAgentReviewAlert(AuthCtx authCtx, KnownAgent agent, AlertConfiguration configuration)
        throws Exception {
        Preconditions.checkNotNull(configuration, "An alert configuration is required");
        KnownAgent.AgentReviewReference reference =
            AlertConfiguration.agentReviewReference(configuration.subjectId);
        if (reference == null) return;
        Preconditions.checkArgument(agent.agentReviews.stream().anyMatch(
                review -> reference.projectKey.equals(review.projectKey)
                    && reference.agentReviewId.equals(review.agentReviewId)),
            "Agent review must be linked in Testing");
        projectsService.checkPerm(
            authCtx,
            reference.projectKey,
            Privileges.ProjectLevelPrivilegeType.READ_CONF
        );
        agentReviewsDAO.getMandatoryUnsafe(reference.projectKey, reference.agentReviewId);
    }

    /** Throws unless the caller has write access to the agent. */
    public void checkAlertConfigurationWrite(AuthCtx authCtx, String infraName, String agentId) throws Exception {
        permissionsService.checkAgentWrite(
            authCtx, infrasDAO.getMandatoryUnsafe(infraName), agentsDAO.getMandatoryUnsafe(infraName, agentId));
    }

    /**
     * The stored agent is read again and used as the baseline against the edited in-memory agent,
     * both for promotion to MANAGED and for the history entry. Reconciliation of the agent's alert
     * configurations is registered to run only after the caller's transaction commits.
     */
    private void saveAlertConfigurations(AuthCtx authCtx, KnownAgent agent, RWTransaction transaction) throws Exception {
        KnownAgent previousAgent = agentsDAO.getMandatoryUnsafe(agent.infrastructureName, agent.id);
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(agent.infrastructureName);
        markManagedAfterMonitoringConfiguration(previousAgent, agent, infra);
        saveWithHistory(authCtx, previousAgent, agent);
        transaction.onPostCommit(() -> alertConfigurationReconciliationService.reconcileAgentConfigurations(
            agent.infrastructureName, agent.id));
    }

    /**
     * Shared save step: validates the business KPI edit against the previous list, points
     * conversation KPIs at the traits dataset, saves, and defers the history append to the commit
     * of the current write transaction.
     */
    private void saveWithHistory(AuthCtx authCtx, KnownAgent previous, KnownAgent updated) throws Exception {
        BusinessKPI.validateEdit(previous.businessKPIs, updated.businessKPIs);
        // With a blank traits dataset id the KPIs are left as submitted. Null KPI entries are
        // skipped.
        if (StringUtils.isNotBlank(updated.conversationTraitsDatasetId) && updated.businessKPIs != null) {
            for (BusinessKPI kpi : updated.businessKPIs) {
                if (kpi != null && kpi.type == BusinessKPI.Type.CONVERSATION) kpi.datasetId = updated.conversationTraitsDatasetId;
            }
        }
        agentsDAO.save(updated);
        AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
            AgentHistoryTrigger.EXPLICIT_REQUEST,
            authCtx == null ? null : authCtx.getIdentifier(),
            null
        );
        historyBatch.add(previous, updated);
        TransactionContext.retrieveWrite().onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
    }

    /**
     * Creates or edits one catalog entry on the in-memory agent. A null originalId means create.
     * It checks input and id uniqueness, merges the description and dynamic fields into the stored
     * object, and stamps manuallyConfiguredAt only on creation or on a real change. It does not
     * save the agent.
     */
    public void saveTool(KnownAgent agent, String originalId, String parentToolId, KnownAgent.ToolCatalogTool submittedTool,
                         KnownAgent.ToolCatalogSubtool submittedSubtool) {
        // Exactly one of the two must be provided: both null or both set is rejected.
        Preconditions.checkArgument(submittedTool == null ^ submittedSubtool == null, "Provide one tool or subtool");
        boolean isSubtool = submittedSubtool != null;
        // A non-blank parent id is required for a subtool and refused for a tool.
        Preconditions.checkArgument(isSubtool == StringUtils.isNotBlank(parentToolId), "A subtool requires its parent tool ID");
        String id = StringUtils.trimToNull(isSubtool ? submittedSubtool.subtoolId : submittedTool.toolId);
        Preconditions.checkArgument(id != null, "Tool ID is required");
        KnownAgent.ToolCatalogTool parent = null;
        // The parent must already exist. A blank or unknown parent id for a subtool fails here.
        if (isSubtool) parent = agent.tools.stream().filter(candidateTool -> StringUtils.equals(candidateTool.toolId, parentToolId))
            .findFirst().orElseThrow(() -> new IllegalArgumentException("Unknown parent tool: " + parentToolId));
        // Two rules are checked. Tool ids must be unique among tools, skipping the tool being
        // renamed. Leaf ids (tools without subtools, and every subtool) must be unique across the
        // whole catalog. For example, if tool "search" has no subtools, adding a subtool "search"
        // under another tool fails with "Catalog leaf already exists".
        for (KnownAgent.ToolCatalogTool entry : agent.tools) {
            if (!isSubtool && !StringUtils.equals(entry.toolId, originalId)) Preconditions.checkArgument(
                !StringUtils.equals(entry.toolId, id), "Tool already exists: %s", id);
            if (entry.subtools.isEmpty() && (isSubtool || !StringUtils.equals(entry.toolId, originalId))) {
                Preconditions.checkArgument(!StringUtils.equals(entry.toolId, id),
                    "Catalog leaf already exists: %s", id);
            }
            for (KnownAgent.ToolCatalogSubtool child : entry.subtools) {
                // The subtool being edited is skipped so that keeping its own id does not count as
                // a clash.
                if (isSubtool && entry == parent && StringUtils.equals(child.subtoolId, originalId)) continue;
                Preconditions.checkArgument(!StringUtils.equals(child.subtoolId, id),
                    "Catalog leaf already exists: %s", id);
            }
        }

        KnownAgent.ToolCatalogTool tool = null;
        KnownAgent.ToolCatalogSubtool subtool = null;
        JsonElement previous;
        KnownAgent.ResolvableString description;
        JsonObject fields;
        KnownAgent.ResolvableString submittedDescription;
        JsonObject submittedFields;
        if (isSubtool) {
            subtool = originalId == null ? new KnownAgent.ToolCatalogSubtool() : parent.subtools.stream()
                .filter(subtoolEntry -> StringUtils.equals(subtoolEntry.subtoolId, originalId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown subtool: " + originalId));
            // A snapshot taken before any change lets the end of the method tell whether the edit
            // changed anything.
            previous = JSON.toJsonElement(subtool);
            subtool.subtoolId = id;
            // A description object is created only when the submission carries entered text. An
            // existing object is reused so its other sources stay.
            if (subtool.description == null && submittedSubtool.description != null && submittedSubtool.description.entered != null) {
                subtool.description = new KnownAgent.ResolvableString();
            }
            if (subtool.dynamicFields == null) subtool.dynamicFields = new JsonObject();
            description = subtool.description;
            fields = subtool.dynamicFields;
            submittedDescription = submittedSubtool.description;
            submittedFields = submittedSubtool.dynamicFields;
            // A new subtool is appended only after the lookups above have succeeded.
            if (originalId == null) parent.subtools.add(subtool);
        } else {
            Preconditions.checkArgument(submittedTool.type != null, "Tool type is required");
            // An MCP tool needs a server id or a server URL.
            Preconditions.checkArgument(submittedTool.type != KnownAgent.Type.MCP
                    || StringUtils.isNotBlank(submittedTool.mcpServerId) || StringUtils.isNotBlank(submittedTool.mcpServerURL),
                "An MCP tool requires a server ID or URL");
            tool = originalId == null ? new KnownAgent.ToolCatalogTool() : agent.tools.stream()
                .filter(toolEntry -> StringUtils.equals(toolEntry.toolId, originalId)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown tool: " + originalId));
            previous = JSON.toJsonElement(tool);
            tool.toolId = id;
            tool.type = submittedTool.type;
            // MCP server fields are cleared for non-MCP types, so changing a tool's type away from
            // MCP drops them.
            tool.mcpServerId = tool.type == KnownAgent.Type.MCP ? StringUtils.trimToNull(submittedTool.mcpServerId) : null;
            tool.mcpServerURL = tool.type == KnownAgent.Type.MCP ? StringUtils.trimToNull(submittedTool.mcpServerURL) : null;
            if (tool.description == null && submittedTool.description != null && submittedTool.description.entered != null) {
                tool.description = new KnownAgent.ResolvableString();
            }
            if (tool.dynamicFields == null) tool.dynamicFields = new JsonObject();
            description = tool.description;
            fields = tool.dynamicFields;
            submittedDescription = submittedTool.description;
            submittedFields = submittedTool.dynamicFields;
            if (originalId == null) agent.tools.add(tool);
        }

        // Only the entered source of the description is replaced. When the description is still
        // null, meaning nothing was stored and no text was submitted, there is nothing to update.
        if (description != null) description.entered = submittedDescription == null ? null : submittedDescription.entered;
        // The union of stored and submitted keys is used, so a field missing from the submission
        // is visited and its entered value removed.
        Set<String> fieldNames = new HashSet<>(fields.keySet());
        if (submittedFields != null) fieldNames.addAll(submittedFields.keySet());
        for (String fieldName : fieldNames) {
            JsonElement current = fields.get(fieldName);
            JsonObject sources;
            // A stored value counts as a sources object if it is empty or has an entered,
            // platformScanned or inferred key. Any other value is a plain value and is wrapped as
            // the entered source.
            if (current instanceof JsonObject sourceObject && (sourceObject.size() == 0 || sourceObject.has("entered")
                    || sourceObject.has("platformScanned") || sourceObject.has("inferred"))) {
                sources = sourceObject;
            } else {
                sources = new JsonObject();
                if (current != null && !current.isJsonNull()) sources.add("entered", current);
            }
            JsonElement submitted = submittedFields == null ? null : submittedFields.get(fieldName);
            // The submission uses the same rule: for a sources object, only its entered part is
            // taken; a plain value is used as it is.
            JsonElement entered = submitted instanceof JsonObject submittedObject && (submittedObject.size() == 0
                || submittedObject.has("entered") || submittedObject.has("platformScanned")
                || submittedObject.has("inferred")) ? submittedObject.get("entered") : submitted;
            JsonElement previousEntered = sources.get("entered");
            // A JSON null counts as absent on both sides, so null and missing compare equal.
            if (entered != null && entered.isJsonNull()) entered = null;
            if (previousEntered != null && previousEntered.isJsonNull()) previousEntered = null;
            // An unchanged entered value leaves the field alone, including a plain stored value
            // that was never wrapped.
            if (Objects.equals(previousEntered, entered)) continue;
            if (entered != null && !entered.isJsonNull()) sources.add("entered", entered.deepCopy());
            else sources.remove("entered");
            // A field with no sources left is removed. For example, stored {"entered":"x"} with
            // the field omitted from the submission drops "entered" and then the whole field.
            if (sources.size() == 0) fields.remove(fieldName);
            else fields.add(fieldName, sources);
        }

        Object current = isSubtool ? subtool : tool;
        // An edit that changes nothing returns before stamping, while a creation always reaches
        // the stamp.
        if (originalId != null && previous.equals(JSON.toJsonElement(current))) return;
        // The stamp is set once and later changes do not move it.
        if (isSubtool && subtool.manuallyConfiguredAt == null) subtool.manuallyConfiguredAt = System.currentTimeMillis();
        if (!isSubtool && tool.manuallyConfiguredAt == null) tool.manuallyConfiguredAt = System.currentTimeMillis();
    }

    /**
     * Validates every entry before changing anything, then bumps the catalog revision once and
     * removes the entries. An entry without a subtoolId removes the whole tool. Ids that match
     * nothing are ignored, and the revision still goes up.
     */
    public void deleteTools(KnownAgent agent, List<KnownAgent.ToolCatalogEntryRef> entries) {
        Preconditions.checkArgument(entries != null && !entries.isEmpty(), "Select at least one catalog entry");
        for (KnownAgent.ToolCatalogEntryRef entry : entries) {
            Preconditions.checkArgument(entry != null && StringUtils.isNotBlank(entry.toolId), "Tool ID is required");
        }
        agent.toolCatalogRevision += 1;
        for (KnownAgent.ToolCatalogEntryRef entry : entries) {
            if (entry.subtoolId == null) {
                agent.tools.removeIf(existingTool -> StringUtils.equals(existingTool.toolId, entry.toolId));
                continue;
            }
            for (KnownAgent.ToolCatalogTool tool : agent.tools) {
                if (StringUtils.equals(tool.toolId, entry.toolId)) {
                    tool.subtools.removeIf(subtool -> StringUtils.equals(subtool.subtoolId, entry.subtoolId));
                }
            }
        }
    }

    /**
     * Builds the confirmation preview without changing anything. The default message depends on
     * the target and on whether deletion is involved. The infra's own message replaces it, and
     * when there is none a disable where every agent is a SnowflakeKnownAgent gets a deletion
     * message. A single-agent enable with a version replaces the message again.
     */
    public PlatformActivationPreparation preparePlatformActivation(
        AuthCtx authCtx,
        String infraName,
        List<String> requestedAgentIds,
        PlatformActivationState targetActivationState
    ) throws Exception {
        PreparedPlatformActivation prepared = preparePlatformActivationInternal(
            authCtx, infraName, requestedAgentIds, targetActivationState);
        PlatformActivationPreparation response = new PlatformActivationPreparation();
        response.requestedAgentIds.addAll(prepared.requestedAgentIds);
        response.affectedAgentIds.addAll(prepared.agents.stream().map(agent -> agent.id).toList());
        response.confirmationText = prepared.confirmationText;
        response.destructive = prepared.destructive;
        response.message = targetActivationState == PlatformActivationState.ENABLED
            ? "The agent will be enabled on the remote platform."
            : response.destructive
                ? "The remote agent or its serving endpoints will be deleted and cannot be restored by DSS."
                : "The agent will be disabled on the remote platform and can be enabled again from DSS.";
        String providerMessage = prepared.infra.getPlatformActivationConfirmationMessage(
            prepared.agents, targetActivationState);
        if (providerMessage != null) response.message = providerMessage;
        else if (targetActivationState == PlatformActivationState.DISABLED
            && prepared.agents.stream().allMatch(SnowflakeKnownAgent.class::isInstance)) {
            response.message = "The Snowflake Cortex agent will be deleted and cannot be restored by DSS.";
        }
        // The version is checked only when exactly one affected agent, including group members, is
        // being enabled, and a null activation version id is passed.
        if (targetActivationState == PlatformActivationState.ENABLED && prepared.agents.size() == 1) {
            AbstractMiraInfra.PlatformActivationVersion version =
                prepared.infra.preparePlatformActivationVersion(authCtx, prepared.agents.get(0), null);
            if (version != null) {
                response.activationVersion = version.number();
                response.activationVersionId = version.id();
                response.message = "Version " + version.number() + " will be enabled.";
            }
        }
        return response;
    }

    /**
     * Starts an activation change. The selection is prepared again from scratch rather than
     * reusing the preview. Destructive work needs allowDestructive, and a disable needs the
     * matching confirmation text. Enabling checks the confirmed version for each agent. The
     * operation is registered before the future starts, and every failure path below fails and
     * completes it and releases the agents' runtime state.
     */
    public DamOperationStartResponse<Void> startPlatformActivationChange(
        AuthCtx authCtx,
        String infraName,
        List<String> requestedAgentIds,
        PlatformActivationState targetActivationState,
        String confirmation,
        boolean requireConfirmation,
        boolean allowDestructive,
        String activationVersionId
    ) throws Exception {
        PreparedPlatformActivation prepared = preparePlatformActivationInternal(
            authCtx, infraName, requestedAgentIds, targetActivationState);
        if (prepared.destructive && !allowDestructive) {
            throw new IllegalArgumentException(
                "This selection includes permanent deletion of remote agents. Set allowDestructive=true "
                    + "(allow_destructive=True in Python) to accept permanent deletion of remote resources.");
        }
        if (requireConfirmation && targetActivationState == PlatformActivationState.DISABLED
                && !StringUtils.equalsIgnoreCase(StringUtils.trim(confirmation), prepared.confirmationText)) {
            throw new IllegalArgumentException("The confirmation text does not match");
        }
        if (targetActivationState == PlatformActivationState.ENABLED) {
            for (KnownAgent agent : prepared.agents) {
                AbstractMiraInfra.PlatformActivationVersion version =
                    prepared.infra.preparePlatformActivationVersion(authCtx, agent, activationVersionId);
                // When the infra returns no version there is nothing to confirm. Otherwise, with
                // confirmation required, the caller must pass the exact version id the infra
                // resolved.
                if (version != null && requireConfirmation && !StringUtils.equals(version.id(), activationVersionId)) {
                    throw new IllegalArgumentException("Confirm the activation version before enabling the agent");
                }
            }
        }
        DamPlatformActivationOperation operation = operationsRegistry.createRunningPlatformActivationOperation(
            authCtx, infraName, prepared.infra.getDisplayName(), prepared.agents, targetActivationState, prepared.actionLabel);
        FutureResponse<Void> futureResponse;
        try {
            PlatformActivationWorkThread thread = new PlatformActivationWorkThread(authCtx, prepared, operation);
            // The agents are marked as changing before the future starts, and each failure path
            // undoes this with finishPlatformActivationChange.
            runtimeStatusService.startPlatformActivationChange(operation, prepared.agents);
            futureResponse = futureHistoryService.startLocalFuture(operation.futureHistoryKey, thread);
        } catch (Exception | Error e) {
            try {
                operationsRegistry.failOperation(operation, "Platform activation operation failed to start: " + e.getMessage());
                operationsRegistry.completeOperation(operation);
            } catch (RuntimeException persistenceFailure) {
                e.addSuppressed(persistenceFailure);
            }
            runtimeStatusService.finishPlatformActivationChange(operation, prepared.agents);
            throw e;
        }
        // A response with neither a result nor a job id means the future never started, so the
        // operation is failed and completed.
        if (!futureResponse.hasResult && futureResponse.jobId == null) {
            try {
                operationsRegistry.failOperation(operation, "Platform activation operation failed to start");
                operationsRegistry.completeOperation(operation);
            } finally {
                // finally releases the agents' runtime state even when the registry calls throw.
                runtimeStatusService.finishPlatformActivationChange(operation, prepared.agents);
            }
            throw new IllegalStateException("Platform activation operation failed to start");
        }
        DamOperationStartResponse<Void> response = new DamOperationStartResponse<>();
        response.operation = operation;
        response.futureResponse = futureResponse;
        return response;
    }

    /**
     * Validation shared by preview and start. It runs inside one read transaction: it checks that
     * the infra allows emergency stop actions, loads the requested agents, widens the set to every
     * agent in the same activation groups, and requires admin permission and suitable platform
     * support on each one. It then reloads the affected agents and works out the destructive flag,
     * the action label and the confirmation text.
     */
    private PreparedPlatformActivation preparePlatformActivationInternal(
        AuthCtx authCtx,
        String infraName,
        List<String> requestedAgentIds,
        PlatformActivationState targetActivationState
    ) throws Exception {
        // Only ENABLED and DISABLED are valid targets.
        if (targetActivationState != PlatformActivationState.ENABLED
            && targetActivationState != PlatformActivationState.DISABLED) {
            throw new IllegalArgumentException("Target platform activation must be ENABLED or DISABLED");
        }
        if (requestedAgentIds == null || requestedAgentIds.isEmpty()) {
            throw new IllegalArgumentException("At least one agent is required");
        }
        try (Transaction ignored = transactionService.beginRead()) {
            AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(infraName);
            if (!infra.allowEmergencyStopActions) {
                throw new IllegalArgumentException("Emergency stop actions are not allowed for this infrastructure");
            }
            // Keyed by agent id in request order, so repeated ids collapse: ["a","a"] gives one
            // agent and the single-agent confirmation text.
            LinkedHashMap<String, KnownAgent> requestedAgents = new LinkedHashMap<>();
            for (String agentId : requestedAgentIds) {
                KnownAgent agent = agentsDAO.getMandatoryUnsafe(infraName, agentId);
                requestedAgents.put(agent.id, agent);
            }
            LinkedHashMap<String, KnownAgent> affectedAgents = new LinkedHashMap<>(requestedAgents);
            Set<String> affectedGroups = new HashSet<>();
            for (KnownAgent requestedAgent : requestedAgents.values()) {
                String groupRef = infra.getPlatformActivationGroupRef(requestedAgent);
                if (groupRef != null) {
                    affectedGroups.add(groupRef);
                }
            }
            if (!affectedGroups.isEmpty()) {
                for (KnownAgent candidate : agentsDAO.listForInfraUnsafe(infraName)) {
                    // Only non-null group refs are collected, so candidates whose group ref is
                    // null are never pulled in by this check.
                    if (affectedGroups.contains(infra.getPlatformActivationGroupRef(candidate))) {
                        affectedAgents.put(candidate.id, candidate);
                    }
                }
            }
            for (KnownAgent agent : affectedAgents.values()) {
                // Admin permission is required on every affected agent, including those pulled in
                // only through a shared group.
                permissionsService.checkAgentAdmin(authCtx, infra, agent);
                PlatformActivationSupport management = infra.getPlatformActivationSupport(agent);
                // Disabling needs any support other than NONE. Enabling needs DISABLE_AND_ENABLE
                // specifically.
                if (targetActivationState == PlatformActivationState.DISABLED
                        && management == PlatformActivationSupport.NONE) {
                    throw new IllegalArgumentException(
                        "Disable is not supported for Agent Management agent " + KnownAgent.describeAgent(agent));
                }
                if (targetActivationState == PlatformActivationState.ENABLED
                        && management != PlatformActivationSupport.DISABLE_AND_ENABLE) {
                    throw new IllegalArgumentException(
                        "Enable is not supported for Agent Management agent " + KnownAgent.describeAgent(agent));
                }
            }
            PreparedPlatformActivation prepared = new PreparedPlatformActivation();
            prepared.infra = infra;
            prepared.requestedAgentIds.addAll(requestedAgents.keySet());
            for (String agentId : affectedAgents.keySet()) {
                // The affected agents are reloaded with getMandatory, and those objects are what
                // the worker thread changes and persists.
                prepared.agents.add(agentsDAO.getMandatory(infraName, agentId));
            }
            // Deletions are counted only for a disable. An enable never counts as destructive.
            long deletionCount = targetActivationState == PlatformActivationState.DISABLED
                ? prepared.agents.stream().filter(preparedAgent ->
                    prepared.infra.getPlatformActivationSupport(preparedAgent) == PlatformActivationSupport.DELETE)
                    .count()
                : 0L;
            prepared.destructive = deletionCount > 0;
            // For example, with three affected agents and one with DELETE support, the label is
            // "Disable and delete". With all three it is "Delete", and with none it is "Disable".
            prepared.actionLabel = targetActivationState == PlatformActivationState.ENABLED
                ? "Enable"
                : deletionCount == prepared.agents.size()
                    ? "Delete"
                    : deletionCount > 0 ? "Disable and delete" : "Disable";
            // The text counts requested agents, not affected ones: "Disable 2 agents in
            // infrastructure X". For a single agent it uses the display name, or the id when the
            // name is blank.
            prepared.confirmationText = requestedAgents.size() == 1
                ? prepared.actionLabel + " agent "
                    + StringUtils.defaultIfBlank(requestedAgents.values().iterator().next().displayName,
                        requestedAgents.values().iterator().next().id)
                : String.format(Locale.ENGLISH, "%s %d agents in infrastructure %s",
                    prepared.actionLabel, requestedAgents.size(), infra.getDisplayName());
            return prepared;
        }
    }

    /**
     * Background future that runs the remote change. It persists confirmed results as the infra
     * reports them, and after a failure it persists the rest and marks the operation failed or
     * aborted. postRunCleanup then makes sure the operation ends in a final state and is
     * completed.
     */
    private final class PlatformActivationWorkThread extends FutureHistoryService.HistoryFutureThread<Void> {
        private final AuthCtx authCtx;
        private final String infraName;
        private final PreparedPlatformActivation prepared;
        private final DamPlatformActivationOperation operation;
        private final PlatformActivationState targetActivationState;
        private PlatformActivationWorkThread(
            AuthCtx authCtx,
            PreparedPlatformActivation prepared,
            DamPlatformActivationOperation operation
        ) {
            // The cast runs inside the start method's try block, so an auth context of another
            // type fails the operation before any future starts.
            super((DSSAuthCtx) authCtx);
            this.authCtx = authCtx;
            this.infraName = operation.infraName;
            this.prepared = prepared;
            this.operation = operation;
            this.targetActivationState = operation.targetActivationState;
        }
        /**
         * The payload kind depends on the target, and the label reads like "Disable 3 Agent
         * Management agent(s)".
         */
        @Override public FuturePayload getPayload() {
            return FuturePayload.newSimple(
                targetActivationState == PlatformActivationState.DISABLED ? "mira_disable_agents" : "mira_enable_agents",
                prepared.actionLabel + " " + prepared.agents.size() + " Agent Management agent(s)"
            ).withExtra("infraName", infraName).withExtra("operationId", operation.operationId);
        }
        @Override protected Void compute() throws Exception {
            Set<String> persistedAgentIds = new HashSet<>();
            try {
                FutureProgressState.checkInterrupt();
                for (KnownAgent agent : prepared.agents) {
                    // States are reset to UNKNOWN on the prepared objects before the remote call.
                    // Agents that the infra never updates are then stored as UNKNOWN when they are
                    // persisted after a failure.
                    agent.platformActivationState = PlatformActivationState.UNKNOWN;
                }
                prepared.infra.setPlatformActivationState(
                    authCtx,
                    prepared.agents,
                    targetActivationState,
                    confirmedAgents -> {
                        persistActivationResults(confirmedAgents, "Updated Agent Management platform activation");
                        confirmedAgents.forEach(confirmedAgent -> persistedAgentIds.add(confirmedAgent.id));
                    }
                );
                // An interrupt raised after the remote call goes to the catch block, which
                // persists the pending agents and aborts the operation.
                FutureProgressState.checkInterrupt();
                operationsRegistry.finishPlatformActivationOperation(operation);
                return null;
            } catch (Exception | Error e) {
                try {
                    // After a failure, agents not yet persisted are saved with their current
                    // in-memory state: UNKNOWN unless the infra updated them.
                    List<KnownAgent> pendingResults = prepared.agents.stream()
                        .filter(pendingAgent -> !persistedAgentIds.contains(pendingAgent.id))
                        .toList();
                    persistActivationResults(pendingResults,
                        "Updated Agent Management platform activation after remote operation failure");
                } catch (Exception | Error persistenceFailure) {
                    e.addSuppressed(persistenceFailure);
                }
                try {
                    // An aborted or interrupted run is recorded as aborted, anything else as
                    // failed. Recording problems are attached as suppressed so the original
                    // failure is still what gets rethrown.
                    if (!isAborted() && !(e instanceof InterruptedException)) {
                        operationsRegistry.failOperation(operation,
                            "Platform activation operation failed: " + e.getMessage());
                    } else {
                        operationsRegistry.abortOperation(operation, "Platform activation operation aborted");
                    }
                } catch (RuntimeException persistenceFailure) {
                    e.addSuppressed(persistenceFailure);
                }
                throw e;
            }
        }
        /**
         * Writes activation results in a system write transaction. Agents deleted in the meantime
         * are skipped. Each remaining agent is reloaded and the result applied, and it is saved
         * and added to the history only when applying reports a change. Runtime status is
         * refreshed for every result after the transaction closes, changed or not.
         */
        private void persistActivationResults(List<? extends KnownAgent> results, String commitMessage) throws Exception {
            if (results.isEmpty()) {
                return;
            }
            try (RWTransaction transaction = transactionService.beginWriteAsDSS()) {
                AgentHistoryAppendService.Batch historyBatch = new AgentHistoryAppendService.Batch(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx.getIdentifier(),
                    operation.operationId
                );
                boolean changed = false;
                for (KnownAgent changedAgent : results) {
                    KnownAgent previous = agentsDAO.getOrNullUnsafe(infraName, changedAgent.id);
                    if (previous == null) {
                        continue;
                    }
                    // A second read supplies the object that receives the result, while previous
                    // stays as the pre-change baseline for the history entry.
                    KnownAgent updated = agentsDAO.getMandatory(infraName, changedAgent.id);
                    if (updated.applyPlatformActivationResult(changedAgent)) {
                        agentsDAO.save(updated);
                        historyBatch.add(previous, updated);
                        changed = true;
                    }
                }
                // Without any change nothing is committed, and try-with-resources closes the
                // transaction uncommitted.
                if (changed) {
                    transaction.onPostCommit(() -> agentHistoryAppendService.append(historyBatch));
                    transaction.commit(commitMessage);
                }
            }
            for (KnownAgent changedAgent : results) {
                runtimeStatusService.refreshStatus(infraName, changedAgent.id);
            }
        }
        /**
         * Runs after the future ends. If compute left the operation RUNNING or QUEUED, it records
         * an abort or a failure based on the stored outcome. The runtime change is then finished,
         * and the operation is always completed in the finally block.
         */
        @Override public void postRunCleanup() {
            try {
                try {
                    if (operation.status == DamOperationStatus.RUNNING || operation.status == DamOperationStatus.QUEUED) {
                        if (aborted) {
                            operationsRegistry.abortOperation(operation, "Platform activation operation aborted");
                        } else {
                            // The stored exception takes precedence over the stored error. A blank
                            // message falls back to the class's simple name.
                            Throwable failure = storedException != null ? storedException : storedError;
                            operationsRegistry.failOperation(operation, failure == null
                                ? "Platform activation future completed without setting a terminal operation status"
                                : "Platform activation operation failed: "
                                    + StringUtils.defaultIfBlank(failure.getMessage(), failure.getClass().getSimpleName()));
                        }
                    }
                } catch (RuntimeException persistenceFailure) {
                    logger.error("Could not persist terminal platform activation operation " + operation.operationId,
                        persistenceFailure);
                    // The persistence failure is attached to the stored failure. With no stored
                    // failure, it becomes the stored exception itself.
                    if (storedException != null) storedException.addSuppressed(persistenceFailure);
                    else if (storedError != null) storedError.addSuppressed(persistenceFailure);
                    else storedException = persistenceFailure;
                }
                runtimeStatusService.finishPlatformActivationChange(operation, prepared.agents);
            } finally {
                operationsRegistry.completeOperation(operation);
            }
        }
    }

    /**
     * Loads the other agents of the candidate's infra and the infra's pricing provider ids, then
     * applies the static checks.
     */
    public void validateOpenTelemetryRouting(OpenTelemetryReceiverKnownAgent candidate) throws Exception {
        AbstractMiraInfra infra = infrasDAO.getMandatoryUnsafe(candidate.infrastructureName);
        validateOpenTelemetryRouting(candidate, agentsDAO.listForInfraUnsafe(candidate.infrastructureName),
            infra.getModelPricingModels().stream().map(model -> model.providerId).toList());
    }

    static void validateOpenTelemetryRouting(
        OpenTelemetryReceiverKnownAgent candidate,
        List<KnownAgent> existingAgents
    ) {
        // With no configured providers, any non-blank pricing provider id is rejected unless
        // canonicalizeConfiguredProvider still resolves it.
        validateOpenTelemetryRouting(candidate, existingAgents, List.of());
    }

    /**
     * Normalizes the candidate in place (trimmed ids, canonical pricing provider), then enforces
     * two rules: serviceName is required, and no other OpenTelemetry agent in the list may share
     * the same serviceName and serviceInstanceId. A null instance id matches only another null, so
     * an agent for "checkout" with no instance blocks a second one with no instance, but not one
     * with instance "i1".
     */
    static void validateOpenTelemetryRouting(
        OpenTelemetryReceiverKnownAgent candidate,
        List<KnownAgent> existingAgents,
        List<String> configuredProviderIds
    ) {
        candidate.serviceName = StringUtils.trimToNull(candidate.serviceName);
        candidate.serviceInstanceId = StringUtils.trimToNull(candidate.serviceInstanceId);
        String rawPricingProviderId = StringUtils.trimToNull(candidate.pricingProviderId);
        candidate.pricingProviderId = MiraPricingProviderCanonicalizer.canonicalizeConfiguredProvider(
            rawPricingProviderId, configuredProviderIds);
        // A raw id was given but canonicalization found no match among the configured providers,
        // so it is reported as unknown.
        if (rawPricingProviderId != null && candidate.pricingProviderId == null) {
            throw new IllegalArgumentException("Unknown model cost provider: " + rawPricingProviderId);
        }
        if (candidate.serviceName == null) {
            throw new IllegalArgumentException("configuration.serviceName is required");
        }
        for (KnownAgent existing : existingAgents) {
            if (!(existing instanceof OpenTelemetryReceiverKnownAgent existingOtel)) {
                continue;
            }
            // The candidate is skipped by id, so saving an agent again does not clash with its own
            // stored version.
            if (Objects.equals(existing.id, candidate.id)) {
                continue;
            }
            if (
                Objects.equals(StringUtils.trimToNull(existingOtel.serviceName), candidate.serviceName)
                    && Objects.equals(StringUtils.trimToNull(existingOtel.serviceInstanceId), candidate.serviceInstanceId)
            ) {
                throw new IllegalArgumentException(String.format(
                    "OpenTelemetry agent %s already monitors service.name=%s and service.instance.id=%s",
                    existing.id,
                    candidate.serviceName,
                    StringUtils.defaultIfBlank(candidate.serviceInstanceId, "<any>")
                ));
            }
        }
    }

    /**
     * Promotes an agent whose state is null or DISCOVERED to MANAGED once any monitoring setting
     * changes. An agent that had no owner before and has none now receives the infra's default
     * owner. IGNORED, ARCHIVED and MANAGED agents are left as they are.
     */
    public static void markManagedAfterMonitoringConfiguration(KnownAgent previousAgent, KnownAgent updatedAgent,
            AbstractMiraInfra infra) {
        if ((previousAgent.state == null || previousAgent.state == KnownAgent.State.DISCOVERED)
                && hasMonitoringConfigurationChanged(previousAgent, updatedAgent)) {
            updatedAgent.state = KnownAgent.State.MANAGED;
            if (updatedAgent.agentOwner == null && previousAgent.agentOwner == null)
                updatedAgent.agentOwner = infra.defaultAgentOwner;
        }
    }

    /**
     * Reports a change only when both agents are OpenTelemetry receivers. The target dataset
     * counts as part of routing.
     */
    public static boolean hasOpenTelemetryRoutingChanged(KnownAgent previousAgent, KnownAgent updatedAgent) {
        if (!(previousAgent instanceof OpenTelemetryReceiverKnownAgent previous)
                || !(updatedAgent instanceof OpenTelemetryReceiverKnownAgent updated)) return false;
        return !Objects.equals(previous.serviceName, updated.serviceName)
            || !Objects.equals(previous.serviceInstanceId, updated.serviceInstanceId)
            || !Objects.equals(previous.pricingProviderId, updated.pricingProviderId)
            || !Objects.equals(previous.targetDatasetId, updated.targetDatasetId);
    }

    /**
     * Compares every monitoring setting: scalars with Objects.equals or !=, structured lists and
     * configurations by JSON equality, and agent reviews by their references. Display name,
     * description, tags and dynamic fields are not compared, so editing them never promotes an
     * agent.
     */
    private static boolean hasMonitoringConfigurationChanged(KnownAgent previousAgent, KnownAgent updatedAgent) {
        return !Objects.equals(previousAgent.includeInCanaryScan, updatedAgent.includeInCanaryScan)
            || previousAgent.overrideCanaryInfraSettings != updatedAgent.overrideCanaryInfraSettings
            || !Objects.equals(previousAgent.canaryQuestionOverride, updatedAgent.canaryQuestionOverride)
            || !Objects.equals(previousAgent.canaryQueryTimeoutSeconds, updatedAgent.canaryQueryTimeoutSeconds)
            || !Objects.equals(previousAgent.conversationsDatasetId, updatedAgent.conversationsDatasetId)
            || !Objects.equals(previousAgent.targetDatasetId, updatedAgent.targetDatasetId)
            || previousAgent.scheduledLogFetchEnabled != updatedAgent.scheduledLogFetchEnabled
            || previousAgent.scheduledOperationalMetricsFetchEnabled
                != updatedAgent.scheduledOperationalMetricsFetchEnabled
            || !JSON.jsonEquals(previousAgent.businessKPIs, updatedAgent.businessKPIs)
            || !JSON.jsonEquals(previousAgent.alertConfigurations, updatedAgent.alertConfigurations)
            || !MiraAgentReviewService.sameAgentReviewReferences(
                previousAgent.agentReviews, updatedAgent.agentReviews)
            || previousAgent.scheduledAgentReviewsEnabled != updatedAgent.scheduledAgentReviewsEnabled
            || !Objects.equals(previousAgent.agentReviewRunAsUserLogin, updatedAgent.agentReviewRunAsUserLogin)
            || !JSON.jsonEquals(previousAgent.agentEvaluationMonitoring, updatedAgent.agentEvaluationMonitoring)
            || previousAgent.enableTopicModeling != updatedAgent.enableTopicModeling
            || !Objects.equals(previousAgent.topicModelingFamily, updatedAgent.topicModelingFamily)
            || !Objects.equals(previousAgent.questionsAnswersDatasetId, updatedAgent.questionsAnswersDatasetId)
            || !Objects.equals(previousAgent.modeledTopicsRawDatasetId, updatedAgent.modeledTopicsRawDatasetId)
            || !Objects.equals(previousAgent.modeledTopicsAggregatedDatasetId, updatedAgent.modeledTopicsAggregatedDatasetId)
            || hasOpenTelemetryRoutingChanged(previousAgent, updatedAgent);
    }

    /**
     * Applies a lifecycle transition or throws. A null state counts as DISCOVERED, and staying in
     * the same state is always allowed. ARCHIVED can only go back to MANAGED, so ARCHIVED to
     * IGNORED requires passing through MANAGED. The switch expression has no default, so adding a
     * state constant fails to compile until it is handled here.
     */
    public static void transitionLifecycleState(KnownAgent agent, KnownAgent.State targetState) {
        KnownAgent.State currentState = agent.state == null ? KnownAgent.State.DISCOVERED : agent.state;
        boolean allowed = currentState == targetState || switch (currentState) {
            case DISCOVERED -> targetState == KnownAgent.State.IGNORED;
            case MANAGED -> targetState == KnownAgent.State.IGNORED || targetState == KnownAgent.State.ARCHIVED;
            case IGNORED -> targetState == KnownAgent.State.DISCOVERED;
            case ARCHIVED -> targetState == KnownAgent.State.MANAGED;
        };
        if (!allowed) throw new IllegalArgumentException("Cannot transition agent state from " + currentState + " to " + targetState);
        agent.state = targetState;
    }

    /**
     * Edits the permission list in place, so it must be mutable. Nothing changes when the new
     * owner is null or equal to the previous one. Entries for the new owner, matched on both user
     * and group, are removed. The previous owner keeps admin rights, and a new entry is inserted
     * first when none exists. For example, owner A to B with [B read, C read] becomes [A admin, C
     * read].
     */
    public static void adjustPermissionsForOwnerTransfer(
        UserOrGroupRef previousOwner,
        UserOrGroupRef newOwner,
        List<KnownAgentPermissions.KnownAgentPermissionItem> permissions
    ) {
        if (newOwner == null || Objects.equals(previousOwner, newOwner)) return;
        permissions.removeIf(item -> item != null
            && Objects.equals(item.user, newOwner.user) && Objects.equals(item.group, newOwner.group));
        if (previousOwner == null) return;
        KnownAgentPermissions.KnownAgentPermissionItem previousOwnerPermission = null;
        for (KnownAgentPermissions.KnownAgentPermissionItem item : permissions) {
            if (item != null && Objects.equals(item.user, previousOwner.user)
                    && Objects.equals(item.group, previousOwner.group)) {
                previousOwnerPermission = item;
                break;
            }
        }
        if (previousOwnerPermission == null) {
            previousOwnerPermission = new KnownAgentPermissions.KnownAgentPermissionItem();
            previousOwnerPermission.user = previousOwner.user;
            previousOwnerPermission.group = previousOwner.group;
            permissions.add(0, previousOwnerPermission);
        }
        previousOwnerPermission.admin = true;
    }

    /**
     * Deletes agents within the caller's transaction. The abort of running telemetry and uptime
     * operations is registered first and the general cleanup last, both as post-commit hooks. For
     * each agent, risk links are cleared by updating them to an empty assessment before the DAO
     * delete. Deletion history goes into the caller's batch when one is given, otherwise into a
     * per-agent batch appended after commit.
     */
    public void delete(
        AuthCtx authCtx,
        AbstractMiraInfra infra,
        List<KnownAgent> agents,
        RWTransaction transaction,
        AgentHistoryAppendService.Batch historyBatch
    ) throws Exception {
        List<String> agentIds = agents.stream().map(agent -> agent.id).toList();
        transaction.onPostCommit(() -> telemetryAndUptimeResetService.abortOperationsBeforeAgentDeletion(authCtx, infra.name, agentIds));
        for (KnownAgent agent : agents) {
            riskAlertAssociationService.updateLinks(agent, infra, agent.riskAssessment,
                new KnownAgent.AgentRiskAssessment());
            agentsDAO.delete(infra.name, agent.id);
            if (historyBatch == null) {
                AgentHistoryAppendService.Batch deletionHistoryBatch = new AgentHistoryAppendService.Batch(
                    AgentHistoryTrigger.EXPLICIT_REQUEST,
                    authCtx == null ? null : authCtx.getIdentifier(),
                    null
                );
                deletionHistoryBatch.add(agent, null);
                transaction.onPostCommit(() -> agentHistoryAppendService.append(deletionHistoryBatch));
            } else historyBatch.add(agent, null);
        }
        transaction.onPostCommit(() -> cleanUpAgentsAfterDeletion(infra.name, agentIds));
    }

    /**
     * Post-deletion cleanup. Interest rows are keyed by the JSON array [infraName, agentId].
     * Alerts are closed and telemetry purged for all agents at once, and an exception in those
     * steps stops the rest. The per-agent steps that follow are independent and best effort: each
     * failure is logged and the loop moves on.
     */
    void cleanUpAgentsAfterDeletion(String infraName, List<String> agentIds) {
        interestsInternalDB.deleteForNonTaggableObjects(
            InterestsInternalDB.NonTaggableType.MIRA_AGENT,
            agentIds.stream().map(agentIdEntry -> JSON.json(List.of(infraName, agentIdEntry))).toList()
        );
        alertConfigurationReconciliationService.closeAlertsForDeletedAgents(infraName, agentIds);
        telemetryAndUptimeResetService.purgeAgentsAfterDeletion(infraName, agentIds);
        for (String agentId : agentIds) {
            try {
                operationsRegistry.cleanupAgent(infraName, agentId);
            } catch (Exception e) {
                logger.error("Failed to cleanup MIRA operations for agent " + infraName + "/" + agentId, e);
            }
            try {
                // The directory is deleted only when it exists.
                if (MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId).exists()) {
                    DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentDataDirectory(infraName, agentId));
                }
            } catch (Exception e) {
                logger.error("Failed to delete MIRA data for agent " + infraName + "/" + agentId, e);
            }
            try {
                if (MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId).exists()) {
                    DKUFileUtils.deleteDirectory(MiraFilesAndDirectories.getAgentLogsDirectory(infraName, agentId));
                }
            } catch (Exception e) {
                logger.error("Failed to delete MIRA logs for agent " + infraName + "/" + agentId, e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agents");

    /**
     * Same promotion rule as the three-argument overload, but it never assigns a default owner.
     */
    public static void markManagedAfterMonitoringConfiguration(KnownAgent previousAgent, KnownAgent updatedAgent) {
        if ((previousAgent.state == null || previousAgent.state == KnownAgent.State.DISCOVERED)
                && hasMonitoringConfigurationChanged(previousAgent, updatedAgent)) {
            updatedAgent.state = KnownAgent.State.MANAGED;
        }
    }
}
