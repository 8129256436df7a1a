/*
 * Maps stored agent records to and from the public agent objects declared at the end of the file,
 * and runs the agent-level writes: create, save, lifecycle transitions and delete. The read paths
 * first list infra names in one read transaction, then reopen a read transaction per infra to load
 * its agents and check permissions. The write paths do not open transactions. They save through
 * agentsDAO and hand the previous and new agent to agentHistoryAppendService, while delete also
 * schedules file and operation cleanup on the caller's transaction. Settings are exposed with a
 * SHA-256 revision, and incoming configuration is merged onto a copy of the stored agent before
 * save forces the server-owned fields back.
 */
package com.daltetra.dip.mira;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.KnownAgentStatus;
import com.daltetra.dip.mira.datamodel.MiraAgentRuntimeStatus;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEventType;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryFieldChangeGroup;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryTrigger;
import com.daltetra.dip.mira.history.AgentHistoryAppendService;
import com.daltetra.dip.mira.history.AgentHistoryReadService;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverKnownAgent;
import com.daltetra.dip.mira.infras.opentelemetry.OpenTelemetryReceiverMiraInfra;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.RWTransaction;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.reactor.core.publisher.Flux;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Keeps no mutable state of its own: every field is an injected bean or the static logger, so each
 * call works only on the DAOs and the objects passed in.
 */
@Service
public class MiraAgentsService {
    /**
     * Used only by applyPostCommitDelete, to report per-agent cleanup failures without stopping
     * the loop.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agents");

    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraPermissionsService permissionsService;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private TransactionService transactionService;
    @Autowired private MiraOperationsRegistry operationsRegistry;
    /**
     * Source of the persisted scan marker read by both toPublicStatus overloads and by
     * toPublicDetailedStatus.
     */
    @Autowired private MiraAgentStatusDAO agentStatusDAO;
    /**
     * Consulted by enrichGlobalStatuses only, after the listing transactions have closed.
     */
    @Autowired private MiraAgentRuntimeStatusService runtimeStatusService;
    @Autowired private AgentHistoryAppendService agentHistoryAppendService;
    @Autowired private AgentHistoryReadService agentHistoryReadService;
    /**
     * Called twice per deletion: invalidateBeforeAgentDeletion before any record is removed, and
     * purgeAgentsAfterDeletion from the post-commit callback.
     */
    @Autowired private MiraTelemetryAndUptimeResetService telemetryAndUptimeResetService;

    /**
     * Runs in three phases: one read transaction to collect infra names, one read transaction per
     * infra to build that infra's summaries, then runtime-status enrichment with no transaction
     * open. The result keeps infra listing order, and within each infra the order returned by
     * buildSummaries.
     */
    public List<MiraAgentSummary> listReadableSummaries(AuthCtx authCtx) throws Exception {
        List<MiraAgentSummary> summaries = new ArrayList<>();
        List<ReadableAgentSummaryBatch> batches = new ArrayList<>();
        List<String> infraNames;

        try (Transaction ignored = transactionService.beginRead()) {
            // Infras that are null or have a blank name are dropped here, so they never reach the
            // per-infra loop.
            infraNames = infrasDAO.listUnsafe().stream()
                    .filter(infra -> infra != null && StringUtils.isNotBlank(infra.name))
                    .map(infra -> infra.name)
                    .toList();
        }

        for (String infraName : infraNames) {
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                // An infra listed in the first transaction may be gone by the time its own
                // transaction opens; a null lookup skips it instead of failing the whole listing.
                if (infra == null) continue;
                List<KnownAgent> agents = agentsDAO.listForInfraUnsafe(infraName);
                // Summaries are built while the infra's transaction is still open, but are only
                // buffered here so that enrichment can run after every transaction has closed.
                batches.add(new ReadableAgentSummaryBatch(infra, buildSummaries(authCtx, infra, agents)));
            }
        }

        // Each batch keeps its infra so that enrichGlobalStatuses can look up runtime status by
        // infra.name for that batch's summaries.
        for (ReadableAgentSummaryBatch batch : batches) {
            enrichGlobalStatuses(batch.infra, batch.summaries);
            summaries.addAll(batch.summaries);
        }

        return summaries;
    }

    /**
     * Streaming variant of the listing: instead of collecting summaries, it calls the consumer for
     * each agent the caller can read, while that infra's read transaction is still open. An
     * exception from the consumer stops the iteration, leaves the try-with-resources block and
     * propagates to the caller.
     */
    public void forEachReadableAgent(AuthCtx authCtx, ReadableAgentConsumer consumer) throws Exception {
        List<String> infraNames;
        try (Transaction ignored = transactionService.beginRead()) {
            infraNames = infrasDAO.listUnsafe().stream()
                    .filter(infra -> infra != null && StringUtils.isNotBlank(infra.name))
                    .map(infra -> infra.name)
                    .toList();
        }

        for (String infraName : infraNames) {
            try (Transaction ignored = transactionService.beginRead()) {
                AbstractMiraInfra infra = infrasDAO.getOrNullUnsafe(infraName);
                if (infra == null) continue;
                for (KnownAgent agent : agentsDAO.listForInfraUnsafe(infra.name)) {
                    // Null entries in the DAO list are skipped before the permission check, which
                    // would otherwise receive a null agent.
                    if (agent == null) continue;
                    KnownAgentPermissions permissions = permissionsService.getAgentPermissions(authCtx, infra, agent);
                    // Agents without read permission are skipped silently, so callers cannot tell
                    // them apart from agents that do not exist.
                    if (permissions.read) {
                        consumer.accept(infra, agent, permissions);
                    }
                }
            }
        }
    }

    /**
     * Thin delegate kept public so listReadableSummaries and other callers share the same
     * permission-aware conversion.
     */
    public List<MiraAgentSummary> buildSummaries(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents) {
        return permissionsService.toAgentSummaries(authCtx, infra, agents);
    }

    /**
     * Mutates the summaries in place. A summary with no runtime status keeps whatever globalStatus
     * fields it already had. Otherwise globalStatusDetails is taken from the monitoring status,
     * and globalStatus is copied from those same details so the two always agree.
     */
    public void enrichGlobalStatuses(AbstractMiraInfra infra, List<MiraAgentSummary> summaries) {
        for (MiraAgentSummary summary : summaries) {
            MiraAgentRuntimeStatus runtimeStatus = runtimeStatusService.getOrNull(infra.name, summary.id);
            if (runtimeStatus != null) {
                summary.globalStatusDetails = runtimeStatus.monitoringStatus.details;
                summary.globalStatus = summary.globalStatusDetails.globalStatus;
            }
        }
    }

    /**
     * Loads the persisted scan status for this agent, then delegates to the private overload that
     * does the mapping.
     */
    public AgentStatus toPublicStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception {
        return toPublicStatus(infra, agent, permissions, agentStatusDAO.getOrNull(infra.name, agent.id));
    }

    /**
     * Takes the persisted status as a parameter so toPublicDetailedStatus can reuse a single DAO
     * read for both the light and the detailed parts. Tags are copied into a new list and dynamic
     * fields deep-copied, so the returned object shares neither container with the stored agent.
     */
    private AgentStatus toPublicStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions, KnownAgentStatus persistedStatus) {
        AgentStatus status = new AgentStatus();
        status.id = agent.id;
        status.infraId = agent.infrastructureName;
        status.infraDisplayName = infra.getDisplayName();
        status.type = permissionsService.getInfraType(infra).name();
        status.displayName = agent.displayName;
        status.description = agent.description;
        status.state = agent.state == null ? null : agent.state.name();
        status.source = agent.source == null ? null : agent.source.name();
        status.tags = agent.tags == null ? new ArrayList<>() : new ArrayList<>(agent.tags);
        status.dynamicFields = agent.dynamicFields == null ? new JsonObject() : agent.dynamicFields.deepCopy();
        // Discovery status is read from the persisted scan marker; manually added agents are reported as such
        // regardless of the last scan result.
        status.foundInLastScan = persistedStatus != null && persistedStatus.foundInLastScan;
        // With no persisted status the timestamp is reported as 0 and foundInLastScan as false.
        status.lastScanTimestamp = persistedStatus == null ? 0l : persistedStatus.lastScanTimestamp;
        // Source wins over scan result. A MANUALLY_ADDED agent with foundInLastScan false reports
        // "MANUALLY_ADDED"; any other source reports "FOUND" or "NOT_FOUND" from the scan flag
        // alone.
        status.discoveryStatus = agent.source == KnownAgent.Source.MANUALLY_ADDED ? "MANUALLY_ADDED" : (status.foundInLastScan ? "FOUND" : "NOT_FOUND");
        // True only when a risk assessment exists and carries a sign-off; the presence of an
        // assessment alone is not enough.
        status.riskSignedOff = agent.riskAssessment != null && agent.riskAssessment.signOff != null;
        status.capabilities.logFetch = infra.canStartLogFetchForAgent(agent);
        // Requires both support and a null disabled reason. An infra that supports the fetch but
        // returns any reason string reports false.
        status.capabilities.operationalMetricsFetch = infra.supportsOperationalMetricsFetchForAgent(agent)
                && infra.getOperationalMetricsFetchDisabledReason(agent) == null;
        status.capabilities.uptimeTest = infra.supportsCanaryQueriesForAgent(agent);
        status.permissions = permissionsService.toPublicPermissions(permissions);
        return status;
    }

    /**
     * Reads the persisted status once and feeds it to the light status and to the details, so both
     * parts describe the same snapshot.
     */
    public AgentDetailedStatus toPublicDetailedStatus(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception {
        KnownAgentStatus persistedStatus = agentStatusDAO.getOrNull(infra.name, agent.id);
        AgentDetailedStatus status = new AgentDetailedStatus();
        status.light = toPublicStatus(infra, agent, permissions, persistedStatus);
        status.details.foundInLastScan = persistedStatus != null && persistedStatus.foundInLastScan;
        status.details.lastScanTimestamp = persistedStatus == null ? 0l : persistedStatus.lastScanTimestamp;
        // The whole persisted status record is exposed as a copy made with JSON.deepCopy; it is
        // null when the agent has never been scanned.
        status.details.platformDeclaredMetadata = persistedStatus == null ? null : JSON.deepCopy(persistedStatus);
        status.details.targetDatasetId = agent.targetDatasetId;
        status.details.questionsAnswersDatasetId = agent.questionsAnswersDatasetId;
        status.details.modeledTopicsRawDatasetId = agent.modeledTopicsRawDatasetId;
        status.details.modeledTopicsAggregatedDatasetId = agent.modeledTopicsAggregatedDatasetId;
        return status;
    }

    /**
     * Non-admin callers get only id, infraId, display name, description, tags and dynamic fields.
     * Every admin-only field stays at the AgentConfiguration default: null for scalars and an
     * empty list for businessKPIs and permissions. The revision is computed after all fields are
     * filled, so the admin and non-admin views of the same agent hash to different revisions.
     */
    public AgentSettings toPublicSettings(KnownAgent agent, boolean admin) {
        AgentSettings settings = new AgentSettings();
        settings.id = agent.id;
        settings.infraId = agent.infrastructureName;
        settings.configuration.displayName = agent.displayName;
        settings.configuration.description = agent.description;
        settings.configuration.tags = agent.tags == null ? new ArrayList<>() : new ArrayList<>(agent.tags);
        settings.configuration.dynamicFields = agent.dynamicFields == null ? new JsonObject() : agent.dynamicFields.deepCopy();
        if (admin) {
            settings.configuration.state = agent.state == null ? null : agent.state.name();
            settings.configuration.includeInCanaryScan = agent.includeInCanaryScan;
            settings.configuration.overrideCanaryInfraSettings = agent.overrideCanaryInfraSettings;
            settings.configuration.canaryQuestionOverride = agent.canaryQuestionOverride;
            settings.configuration.canaryQueryTimeoutSeconds = agent.canaryQueryTimeoutSeconds;
            // Service name and instance id are exposed only for OpenTelemetry receiver agents; for
            // other agent types they stay null even in the admin view.
            if (agent instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
                settings.configuration.serviceName = openTelemetryAgent.serviceName;
                settings.configuration.serviceInstanceId = openTelemetryAgent.serviceInstanceId;
            }
            settings.configuration.targetDatasetId = agent.targetDatasetId;
            settings.configuration.scheduledLogFetchEnabled = agent.scheduledLogFetchEnabled;
            settings.configuration.scheduledOperationalMetricsFetchEnabled = agent.scheduledOperationalMetricsFetchEnabled;
            settings.configuration.scheduledFetchPostAction = agent.scheduledFetchPostAction == null ? null : agent.scheduledFetchPostAction.name();
            settings.configuration.scheduledFetchScenarioId = agent.scheduledFetchScenarioId;
            // Each internal KPI is converted field by field: the mode enum becomes its name, and
            // an inline KPI is converted by the settings service, staying null when absent.
            for (KnownAgent.AgentBusinessKPI businessKPI : agent.businessKPIs) {
                AgentBusinessKPI publicBusinessKPI = new AgentBusinessKPI();
                publicBusinessKPI.mode = businessKPI.mode == null ? null : businessKPI.mode.name();
                publicBusinessKPI.id = businessKPI.id;
                publicBusinessKPI.inlineKPI = businessKPI.inlineKPI == null ? null : settingsService.toPublicBusinessKPI(businessKPI.inlineKPI);
                publicBusinessKPI.datasetId = businessKPI.datasetId;
                settings.configuration.businessKPIs.add(publicBusinessKPI);
            }
            settings.configuration.mainBusinessKPIId = agent.mainBusinessKPIId;
            // In the admin view this object is always present, with empty lists when the agent has
            // no evaluation monitoring configured.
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
            // Permission items appear only in the admin view; non-admin settings carry the empty
            // default list.
            for (KnownAgentPermissions.KnownAgentPermissionItem item : agent.permissions) {
                settings.permissions.add(permissionsService.toPublicPermissionItem(item, true));
            }
        }
        // The revision field has not been set yet when the object is serialized, so it does not
        // feed into its own hash. The result is a 64-character lowercase hex SHA-256 of the
        // settings JSON.
        settings.revision = DigestUtils.sha256Hex(JSON.json(settings));
        return settings;
    }

    // Validates the public filters, then leaves permission-sensitive event projection to the history reader.
    public Flux<AgentHistoryEvent> streamPublicHistory(String infraId,
                                                       String agentId,
                                                       AgentHistorySearchRequest request,
                                                       boolean canSeePermissionDetails) {
        AgentHistoryListFilter filter = new AgentHistoryListFilter();
        filter.fromTimestamp = request.fromTimestamp;
        filter.toTimestamp = request.toTimestamp;
        // Validation runs when this method is called, before any subscription, so bad input throws
        // synchronously instead of surfacing as a Flux error. Equal bounds pass: from 100 to 100
        // is accepted, while from 101 to 100 is rejected.
        if (filter.fromTimestamp != null && filter.toTimestamp != null && filter.fromTimestamp > filter.toTimestamp) {
            throw new IllegalArgumentException("fromTimestamp must not be greater than toTimestamp");
        }
        // A null list counts as empty. Each entry is trimmed and then matched by exact,
        // case-sensitive enum name. Surrounding spaces are therefore tolerated, a different case
        // is rejected, and a null entry becomes "" and is rejected. The error message repeats the
        // untrimmed value.
        for (String eventType : request.eventTypes == null ? List.<String>of() : request.eventTypes) {
            try {
                filter.eventTypes.add(AgentHistoryEventType.valueOf(StringUtils.trimToEmpty(eventType)));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown DAM agent history event type: " + eventType, e);
            }
        }
        // Same rules as event types: null list allowed, entries trimmed, exact enum-name match,
        // and the untrimmed value reported on failure.
        for (String trigger : request.triggers == null ? List.<String>of() : request.triggers) {
            try {
                filter.triggers.add(AgentHistoryTrigger.valueOf(StringUtils.trimToEmpty(trigger)));
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Unknown DAM agent history trigger: " + trigger, e);
            }
        }
        filter.fieldQuery = request.fieldQuery;
        // The limit counts Java chars: 256 passes and 257 is rejected. A null query skips the
        // check.
        if (filter.fieldQuery != null && filter.fieldQuery.length() > 256) {
            throw new IllegalArgumentException("History field query must not exceed 256 characters");
        }
        // Permission-sensitive filtering is left to the reader through canSeePermissionDetails.
        // The mapping only copies fields, and changes receives the event's fieldChangeGroups list
        // itself rather than a copy.
        return agentHistoryReadService.stream(infraId, agentId, filter, canSeePermissionDetails)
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

    // A settings payload replaces every field in the requested scope; omitted lists and maps are treated as empty.
    public KnownAgent applyPublicConfiguration(KnownAgent existing, AgentConfiguration configuration, boolean admin) {
        // Only a null configuration is rejected here. Unknown enum names for state, scheduled
        // fetch post action or KPI mode make valueOf throw IllegalArgumentException later in the
        // method.
        if (configuration == null) {
            throw new IllegalArgumentException("Agent configuration is required");
        }
        // Works on a JSON.deepCopy of the stored agent, so fields outside the requested scope,
        // such as permissions, riskAssessment and, for non-admins, every admin field, carry over
        // from the existing agent.
        KnownAgent submitted = JSON.deepCopy(existing);
        submitted.displayName = configuration.displayName;
        submitted.description = configuration.description;
        submitted.tags = configuration.tags == null ? new ArrayList<>() : new ArrayList<>(configuration.tags);
        submitted.dynamicFields = configuration.dynamicFields == null ? new JsonObject() : configuration.dynamicFields.deepCopy();
        if (admin) {
            // If this result is passed to save, the state parsed here is replaced by the stored
            // state, so lifecycle changes do not take effect through that path.
            submitted.state = configuration.state == null ? null : KnownAgent.State.valueOf(configuration.state);
            // Copied as is, so a null Boolean stays null. The flags below instead go through
            // Boolean.TRUE.equals, which turns null into false.
            submitted.includeInCanaryScan = configuration.includeInCanaryScan;
            submitted.overrideCanaryInfraSettings = Boolean.TRUE.equals(configuration.overrideCanaryInfraSettings);
            submitted.canaryQuestionOverride = configuration.canaryQuestionOverride;
            submitted.canaryQueryTimeoutSeconds = configuration.canaryQueryTimeoutSeconds;
            if (submitted instanceof OpenTelemetryReceiverKnownAgent openTelemetryAgent) {
                openTelemetryAgent.serviceName = configuration.serviceName;
                openTelemetryAgent.serviceInstanceId = configuration.serviceInstanceId;
            }
            submitted.targetDatasetId = configuration.targetDatasetId;
            submitted.scheduledLogFetchEnabled = Boolean.TRUE.equals(configuration.scheduledLogFetchEnabled);
            submitted.scheduledOperationalMetricsFetchEnabled = Boolean.TRUE.equals(configuration.scheduledOperationalMetricsFetchEnabled);
            submitted.scheduledFetchPostAction = configuration.scheduledFetchPostAction == null ? null : KnownAgent.ScheduledFetchPostAction.valueOf(configuration.scheduledFetchPostAction);
            submitted.scheduledFetchScenarioId = configuration.scheduledFetchScenarioId;
            // The KPI list is rebuilt from scratch, so omitting businessKPIs clears every stored
            // KPI rather than keeping them.
            submitted.businessKPIs = new ArrayList<>();
            for (AgentBusinessKPI businessKPI : configuration.businessKPIs == null ? List.<AgentBusinessKPI>of() : configuration.businessKPIs) {
                KnownAgent.AgentBusinessKPI internalBusinessKPI = new KnownAgent.AgentBusinessKPI();
                internalBusinessKPI.mode = businessKPI.mode == null ? null : KnownAgent.AgentBusinessKPI.Mode.valueOf(businessKPI.mode);
                internalBusinessKPI.id = businessKPI.id;
                internalBusinessKPI.inlineKPI = businessKPI.inlineKPI == null ? null : settingsService.toInternalBusinessKPI(businessKPI.inlineKPI);
                internalBusinessKPI.datasetId = businessKPI.datasetId;
                submitted.businessKPIs.add(internalBusinessKPI);
            }
            submitted.mainBusinessKPIId = configuration.mainBusinessKPIId;
            // Evaluation monitoring is reset before copying; a null section in the payload leaves
            // an empty config rather than the previous selections.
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
     * Checks only the infra type and that serviceName and targetDatasetId are not blank. The agent
     * id and tags are stored as passed. The new agent is always MANUALLY_ADDED and MANAGED, with
     * empty dynamic fields.
     */
    public OpenTelemetryReceiverKnownAgent createOpenTelemetryAgent(AuthCtx authCtx,
                                                                    AbstractMiraInfra infra,
                                                                    String agentId,
                                                                    String displayName,
                                                                    String description,
                                                                    List<String> tags,
                                                                    String serviceName,
                                                                    String serviceInstanceId,
                                                                    String targetDatasetId,
                                                                    List<KnownAgentPermissions.KnownAgentPermissionItem> permissions) throws Exception {
        if (!(infra instanceof OpenTelemetryReceiverMiraInfra)) {
            throw new IllegalArgumentException("Infra " + infra.name + " is not an OpenTelemetryReceiver infra");
        }
        if (StringUtils.isBlank(serviceName)) {
            throw new IllegalArgumentException("configuration.serviceName is required");
        }
        if (StringUtils.isBlank(targetDatasetId)) {
            throw new IllegalArgumentException("configuration.targetDatasetId is required");
        }

        OpenTelemetryReceiverKnownAgent agent = new OpenTelemetryReceiverKnownAgent();
        agent.infrastructureName = infra.name;
        agent.id = agentId;
        agent.displayName = displayName;
        agent.description = description;
        agent.tags = tags;
        agent.dynamicFields = new JsonObject();
        agent.serviceName = serviceName;
        agent.serviceInstanceId = serviceInstanceId;
        agent.targetDatasetId = targetDatasetId;
        agent.source = KnownAgent.Source.MANUALLY_ADDED;
        agent.state = KnownAgent.State.MANAGED;
        agent.permissions = permissions;

        // The lookup lets history compare against any agent already stored under this id. No check
        // rejects the call when one exists, and save runs either way.
        KnownAgent previousAgent = agentsDAO.getOrNull(agent.infrastructureName, agent.id);
        agentsDAO.save(agent);
        agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previousAgent, agent);
        return agent;
    }

    /**
     * Server-owned fields (infra, id, source, state, riskAssessment) are forced from the stored
     * agent, whatever the submitted object holds. Permissions are taken from the submission only
     * for admins, with null becoming an empty list; non-admins keep the stored permissions. The
     * previous snapshot is a JSON.deepCopy taken before any of this, and history receives it
     * alongside the saved object.
     */
    public KnownAgent save(AuthCtx authCtx, KnownAgent existing, KnownAgent submitted, boolean admin) throws Exception {
        KnownAgent previous = JSON.deepCopy(existing);
        submitted.infrastructureName = existing.infrastructureName;
        submitted.id = existing.id;
        submitted.source = existing.source;
        submitted.state = existing.state;
        submitted.riskAssessment = existing.riskAssessment;
        submitted.permissions = admin ? (submitted.permissions == null ? new ArrayList<>() : submitted.permissions) : existing.permissions;
        submitted.tags = submitted.tags == null ? new ArrayList<>() : submitted.tags;
        submitted.dynamicFields = submitted.dynamicFields == null ? new JsonObject() : submitted.dynamicFields;
        // Runs after state was reset to the stored value, so promotion is decided from the stored
        // state and the monitoring fields actually changed by this save.
        markManagedAfterMonitoringConfiguration(previous, submitted);
        agentsDAO.save(submitted);
        agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, previous, submitted);
        return submitted;
    }

    /**
     * Promotes only from a null or DISCOVERED state; MANAGED, IGNORED and ARCHIVED agents are left
     * alone. For example, a DISCOVERED agent whose targetDatasetId changes from null to "ds1"
     * becomes MANAGED, while an IGNORED agent with the same change stays IGNORED. Edits limited to
     * display name, description, tags or dynamic fields never promote.
     */
    public static void markManagedAfterMonitoringConfiguration(KnownAgent previousAgent, KnownAgent updatedAgent) {
        if ((previousAgent.state == null || previousAgent.state == KnownAgent.State.DISCOVERED)
                && hasMonitoringConfigurationChanged(previousAgent, updatedAgent)) {
            updatedAgent.state = KnownAgent.State.MANAGED;
        }
    }

    /**
     * Uses Objects.equals for references, != for the fields compared directly, and JSON.jsonEquals
     * for the structured lists and configs. interactionsDatasetId, conversationsDatasetId and
     * monitoringMetricThresholds are not written by applyPublicConfiguration, so on that path they
     * stay as copied from the stored agent and do not trigger promotion.
     */
    private static boolean hasMonitoringConfigurationChanged(KnownAgent previousAgent, KnownAgent updatedAgent) {
        return !Objects.equals(previousAgent.includeInCanaryScan, updatedAgent.includeInCanaryScan)
                || previousAgent.overrideCanaryInfraSettings != updatedAgent.overrideCanaryInfraSettings
                || !Objects.equals(previousAgent.canaryQuestionOverride, updatedAgent.canaryQuestionOverride)
                || !Objects.equals(previousAgent.canaryQueryTimeoutSeconds, updatedAgent.canaryQueryTimeoutSeconds)
                || !Objects.equals(previousAgent.interactionsDatasetId, updatedAgent.interactionsDatasetId)
                || !Objects.equals(previousAgent.conversationsDatasetId, updatedAgent.conversationsDatasetId)
                || !Objects.equals(previousAgent.targetDatasetId, updatedAgent.targetDatasetId)
                || previousAgent.scheduledLogFetchEnabled != updatedAgent.scheduledLogFetchEnabled
                || previousAgent.scheduledOperationalMetricsFetchEnabled != updatedAgent.scheduledOperationalMetricsFetchEnabled
                || previousAgent.scheduledFetchPostAction != updatedAgent.scheduledFetchPostAction
                || !Objects.equals(previousAgent.scheduledFetchScenarioId, updatedAgent.scheduledFetchScenarioId)
                || !JSON.jsonEquals(previousAgent.businessKPIs, updatedAgent.businessKPIs)
                || !Objects.equals(previousAgent.mainBusinessKPIId, updatedAgent.mainBusinessKPIId)
                || !JSON.jsonEquals(previousAgent.monitoringMetricThresholds, updatedAgent.monitoringMetricThresholds)
                || !JSON.jsonEquals(previousAgent.agentEvaluationMonitoring, updatedAgent.agentEvaluationMonitoring)
                || previousAgent.enableTopicModeling != updatedAgent.enableTopicModeling
                || !Objects.equals(previousAgent.topicModelingFamily, updatedAgent.topicModelingFamily)
                || !Objects.equals(previousAgent.questionsAnswersDatasetId, updatedAgent.questionsAnswersDatasetId)
                || !Objects.equals(previousAgent.modeledTopicsRawDatasetId, updatedAgent.modeledTopicsRawDatasetId)
                || !Objects.equals(previousAgent.modeledTopicsAggregatedDatasetId, updatedAgent.modeledTopicsAggregatedDatasetId);
    }

    /**
     * A null current state is treated as DISCOVERED, and keeping the same state is always allowed.
     * Examples: ARCHIVED to MANAGED passes; ARCHIVED to IGNORED and IGNORED to MANAGED throw.
     * DISCOVERED to MANAGED is not allowed here, and a null target is rejected from every state.
     */
    public static void transitionLifecycleState(KnownAgent agent, KnownAgent.State targetState) {
        KnownAgent.State currentState = agent.state == null ? KnownAgent.State.DISCOVERED : agent.state;
        // The switch expression has no default branch, so adding a constant to KnownAgent.State
        // will not compile until a case is added here.
        boolean allowed = currentState == targetState || switch (currentState) {
            case DISCOVERED -> targetState == KnownAgent.State.IGNORED;
            case MANAGED -> targetState == KnownAgent.State.IGNORED || targetState == KnownAgent.State.ARCHIVED;
            case IGNORED -> targetState == KnownAgent.State.DISCOVERED;
            case ARCHIVED -> targetState == KnownAgent.State.MANAGED;
        };
        if (!allowed) {
            throw new IllegalArgumentException("Cannot transition agent state from " + currentState + " to " + targetState);
        }
        agent.state = targetState;
    }

    /**
     * Telemetry and uptime are invalidated once for all ids before any record is deleted. Each
     * deletion then records history, either in the caller's batch or through appendAfterCommit
     * when no batch is given. The transaction is owned by the caller; this method only registers a
     * callback on it.
     */
    public void delete(AuthCtx authCtx, AbstractMiraInfra infra, List<KnownAgent> agents, RWTransaction transaction, AgentHistoryAppendService.Batch historyBatch)
            throws Exception {
        List<String> agentIds = agents.stream().map(agent -> agent.id).toList();
        telemetryAndUptimeResetService.invalidateBeforeAgentDeletion(authCtx, infra.name, agentIds);
        for (KnownAgent agent : agents) {
            agentsDAO.delete(infra.name, agent.id);
            if (historyBatch == null) {
                agentHistoryAppendService.appendAfterCommit(AgentHistoryTrigger.EXPLICIT_REQUEST, authCtx, agent, null);
            } else {
                historyBatch.add(agent, null);
            }
        }
        // Local filesystem and operation cleanup run only after the metadata transaction has committed.
        transaction.onPostCommit(() -> applyPostCommitDelete(infra.name, agentIds));
    }

    /**
     * Reset-service purging runs first and is not guarded, so an exception there skips every
     * per-agent step. After that, each of the three per-agent steps has its own try block: a
     * failure is logged and the loop continues with the next step and the next agent.
     */
    private void applyPostCommitDelete(String infraName, List<String> agentIds) {
        telemetryAndUptimeResetService.purgeAgentsAfterDeletion(infraName, agentIds);
        for (String agentId : agentIds) {
            try {
                operationsRegistry.cleanupAgent(infraName, agentId);
            } catch (Exception e) {
                logger.error("Failed to cleanup MIRA operations for agent " + infraName + "/" + agentId, e);
            }
            try {
                // The existence check skips agents that never wrote a data or logs directory, so
                // missing directories are not reported as failures.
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

    /**
     * Allows checked exceptions, which propagate out of forEachReadableAgent and stop the
     * iteration.
     */
    @FunctionalInterface
    public interface ReadableAgentConsumer {
        void accept(AbstractMiraInfra infra, KnownAgent agent, KnownAgentPermissions permissions) throws Exception;
    }

    /**
     * Pairs an infra with the summaries built in its transaction, so listReadableSummaries can
     * enrich them after all transactions have closed.
     */
    private record ReadableAgentSummaryBatch(AbstractMiraInfra infra, List<MiraAgentSummary> summaries) {}

    /**
     * Filled by toPublicStatus from the infra's per-agent checks for log fetch, operational
     * metrics fetch and canary queries.
     */
    @PartOfPublicAPI
    public static class AgentCapabilities {
        public boolean logFetch;
        public boolean operationalMetricsFetch;
        public boolean uptimeTest;
    }

    /**
     * Light per-agent view built by toPublicStatus. discoveryStatus holds "MANUALLY_ADDED",
     * "FOUND" or "NOT_FOUND", and state and source hold enum names or null.
     */
    @PartOfPublicAPI
    public static class AgentStatus {
        public String id;
        public String infraId;
        public String infraDisplayName;
        public String type;
        public String displayName;
        public String description;
        public String state;
        public String source;
        public List<String> tags = new ArrayList<>();
        public JsonObject dynamicFields = new JsonObject();
        public boolean foundInLastScan;
        public long lastScanTimestamp;
        public String discoveryStatus;
        public boolean riskSignedOff;
        public AgentCapabilities capabilities = new AgentCapabilities();
        public MiraPermissionsService.EffectivePermissions permissions;
    }

    @PartOfPublicAPI
    public static class AgentDetailedStatus {
        public AgentStatus light;
        public AgentDetails details = new AgentDetails();
    }

    /**
     * foundInLastScan and lastScanTimestamp repeat the values in the light status, derived from
     * the same persisted record.
     */
    @PartOfPublicAPI
    public static class AgentDetails {
        public boolean foundInLastScan;
        public long lastScanTimestamp;
        public KnownAgentStatus platformDeclaredMetadata;
        public String targetDatasetId;
        public String questionsAnswersDatasetId;
        public String modeledTopicsRawDatasetId;
        public String modeledTopicsAggregatedDatasetId;
    }

    @PartOfPublicAPI
    public static class AgentCreationRequest {
        public String id;
        public String displayName;
        public String description;
        public List<String> tags = new ArrayList<>();
        public AgentCreationConfiguration configuration = new AgentCreationConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class AgentCreationConfiguration {
        public String serviceName;
        public String serviceInstanceId;
        public String targetDatasetId;
    }

    /**
     * Serves as both output (toPublicSettings) and input (applyPublicConfiguration). Enum-valued
     * fields travel as constant names. Wrapper Booleans let callers send null, which
     * applyPublicConfiguration turns into false except for includeInCanaryScan.
     */
    @PartOfPublicAPI
    public static class AgentConfiguration {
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
        public String targetDatasetId;
        public Boolean scheduledLogFetchEnabled;
        public Boolean scheduledOperationalMetricsFetchEnabled;
        public String scheduledFetchPostAction;
        public String scheduledFetchScenarioId;
        public List<AgentBusinessKPI> businessKPIs = new ArrayList<>();
        public String mainBusinessKPIId;
        public AgentEvaluationMonitoring agentEvaluationMonitoring;
        public Boolean enableTopicModeling;
        public String topicModelingFamily;
        public String questionsAnswersDatasetId;
        public String modeledTopicsRawDatasetId;
        public String modeledTopicsAggregatedDatasetId;
    }

    /**
     * mode carries a KnownAgent.AgentBusinessKPI.Mode constant name, and inlineKPI is converted by
     * the settings service in both directions.
     */
    @PartOfPublicAPI
    public static class AgentBusinessKPI {
        public String mode;
        public String id;
        public MiraSettingsService.BusinessKPI inlineKPI;
        public String datasetId;
    }

    /**
     * Both lists default to empty so toPublicSettings can append to them directly.
     */
    @PartOfPublicAPI
    public static class AgentEvaluationMonitoring {
        public List<AgentEvaluationStoreSelection> selectedEvaluationStores = new ArrayList<>();
        public List<AgentEvaluationMetricSelection> selectedMetrics = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class AgentEvaluationStoreSelection {
        public String contextProjectKey;
        public String projectKey;
        public String storeId;
    }

    @PartOfPublicAPI
    public static class AgentEvaluationMetricSelection {
        public String displayName;
        public String metricId;
        public String storeProjectKey;
        public String storeId;
    }

    /**
     * revision is the hex SHA-256 of this object serialized before the revision was set; its value
     * depends on the admin flag used to build it.
     */
    @PartOfPublicAPI
    public static class AgentSettings {
        public String id;
        public String infraId;
        public String revision;
        public AgentConfiguration configuration = new AgentConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class AgentSettingsUpdate {
        public String expectedRevision;
        public AgentConfiguration configuration = new AgentConfiguration();
        public List<MiraPermissionsService.PermissionItemDTO> permissions = new ArrayList<>();
    }

    /**
     * Every string here is validated by streamPublicHistory: the lists hold enum names matched
     * after trimming, and fieldQuery is limited to 256 chars.
     */
    @PartOfPublicAPI
    public static class AgentHistorySearchRequest {
        public Long fromTimestamp;
        public Long toTimestamp;
        public List<String> eventTypes = new ArrayList<>();
        public List<String> triggers = new ArrayList<>();
        public String fieldQuery;
    }

    /**
     * Built in streamPublicHistory. changes refers to the reader's fieldChangeGroups list rather
     * than a copy.
     */
    @PartOfPublicAPI
    public static class AgentHistoryEvent {
        public String id;
        public long timestamp;
        public AgentHistoryTrigger trigger;
        public AgentHistoryEventType eventType;
        public String updaterLogin;
        public String operationId;
        public List<AgentHistoryFieldChangeGroup> changes = new ArrayList<>();
    }

    @PartOfPublicAPI
    public static class MetricsResponse {
        public String family;
        public Object data;
    }

    @PartOfPublicAPI
    public static class UptimeResult {
        public String timestamp;
        public String status;
        public Long responseTimeMs;
    }

    @PartOfPublicAPI
    public static class ExternalAgentCreationRequest {
        public String projectKey;
        public String name;
    }

    @PartOfPublicAPI
    public static class ResourceReference {
        public String projectKey;
        public String id;
        public String type;
    }
}
