/*
 * Brings persisted alert states into line with the current monitoring configuration, after
 * startup, agent or infrastructure changes, agent deletion, source-data resets and monitoring
 * timezone changes. Most reconciliation paths load the latest stored evaluations, group them by
 * agent and pass them to reconcileExistingAgentAlerts. That method reads settings, scope
 * configurations, infrastructures and agents inside one read transaction into per-agent contexts,
 * then writes outside it. Agents whose infrastructure or record is gone have their alerts closed
 * as deleted, and the rest are classified by reconcileAgentAlerts and written through
 * stateRepository. Per-agent failures are collected into a list instead of aborting the batch, and
 * each public method scopes its logging to the alerting log file.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.DSSStartedEvent;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.MiraSchedulerService;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.DKUtils;

import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Service;

@Service
public class AlertConfigurationReconciliationService implements ApplicationListener<DSSStartedEvent> {
    /**
     * Lifecycle actor recorded on every state change this service writes, except in
     * reconcileSourceDataReset, which records the actor its caller passes in.
     */
    private static final AlertLifecycleActor ACTOR = AlertLifecycleActor.internalSystem("mira-alert-configuration");

    @Autowired private TransactionService transactionService;
    @Autowired private MiraInfrasDAO infrasDAO;
    @Autowired private MiraAgentsDAO agentsDAO;
    @Autowired private MiraSettingsService settingsService;
    @Autowired private MiraSchedulerService schedulerService;
    @Autowired private AlertConfigurationResolutionService resolutionService;
    @Autowired private AlertingStateRepository stateRepository;

    @Override
    public void onApplicationEvent(@NonNull DSSStartedEvent event) {
        // Scopes this thread's logging to the alerting log file until the resource is closed at
        // the end of the block.
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            try {
                // A true result means an evaluation was requested, so no reconciliation runs here;
                // a false result or an exception falls through to the background reconciliation
                // below.
                if (schedulerService.triggerAutomaticAlertsEvaluation()) {
                    return;
                }
            } catch (Exception e) {
                logger.error("Failed to request Agent Management alert evaluation after startup", e);
            }
            // Runs on a daemon thread so that handling the startup event does not wait for the
            // reconciliation; the failure count returned by reconcileCurrentConfiguration is
            // discarded.
            DKUtils.startInDaemonThread("mira-alert-startup-reconciliation", this::reconcileCurrentConfiguration);
        }
    }

    /**
     * Single-agent convenience form; it delegates through the collection overload with a fresh
     * failure list that no caller sees.
     */
    public void reconcileAgentConfigurations(@NonNull String infrastructureName, @NonNull String agentId) {
        reconcileAgentConfigurations(infrastructureName, List.of(agentId));
    }

    public void reconcileAgentConfigurations(
            @NonNull String infrastructureName,
            @NonNull Collection<String> agentIds
    ) {
        reconcileAgentConfigurations(infrastructureName, agentIds, new ArrayList<>());
    }

    /**
     * Reports failures by appending to the caller's list rather than throwing, so a caller can
     * reconcile several infrastructures and inspect every failure afterwards; an empty agentIds
     * does nothing.
     */
    public void reconcileAgentConfigurations(
            @NonNull String infrastructureName,
            @NonNull Collection<String> agentIds,
            @NonNull List<Exception> failures
    ) {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (agentIds.isEmpty()) {
                return;
            }
            try {
                var agentRefs = new HashSet<AgentRef>();
                for (var agentId : agentIds) {
                    agentRefs.add(new AgentRef(infrastructureName, agentId));
                }
                reconcileConfigurationsForAgents(agentRefs, failures);
            } catch (Exception e) {
                // Only a failure that escapes reconcileConfigurationsForAgents lands here;
                // per-agent failures are already added to the list inside it, so this entry names
                // the whole batch.
                failures.add(new Exception(
                        "Failed to reconcile alert configurations for agents " + agentIds + " on "
                        + infrastructureName,
                        e
                ));
                logger.errorV(
                        e,
                        "Failed to reconcile alert configurations for agents %s on %s",
                        agentIds,
                        infrastructureName
                );
            }
        }
    }

    /**
     * Failures are only logged: the list handed down is discarded, so a caller cannot tell whether
     * this infrastructure reconciled fully.
     */
    public void reconcileInfrastructureConfigurations(@NonNull String infrastructureName) {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            try {
                // Captured before any state is read and passed to the repository with each change,
                // alongside the later write time.
                var configurationReadAt = Instant.now();
                var evaluations = stateRepository.listAgentLatestEvaluations(infrastructureName);
                var evaluationsByAgent = groupByAgent(evaluations);
                reconcileExistingAgentAlerts(evaluationsByAgent, configurationReadAt, new ArrayList<>());
            } catch (Exception e) {
                logger.errorV(
                        e,
                        "Failed to reconcile alert configurations for infrastructure %s",
                        infrastructureName
                );
            }
        }
    }

    /**
     * Applies the current monitoring configuration to persisted alert states.
     *
     * @return number of failures that were collected and logged
     */
    public int reconcileCurrentConfiguration() {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            // Collects failures from every stage. For example, one unreadable infrastructure and
            // one agent whose reconciliation throws give a result of 2; an exception escaping
            // reconcileExistingAgentAlerts adds one more entry on top of those already collected.
            var failures = new ArrayList<Exception>();
            try {
                var configurationReadAt = Instant.now();
                var evaluations = stateRepository.listAgentLatestEvaluations();
                var evaluationsByAgent = groupByAgent(evaluations);
                reconcileExistingAgentAlerts(evaluationsByAgent, configurationReadAt, failures);
            } catch (Exception e) {
                failures.add(e);
                logger.error("Failed to reconcile Agent Management alert configuration", e);
            }
            return failures.size();
        }
    }

    /**
     * Only requests an evaluation and performs no reconciliation itself; the boolean from the
     * scheduler is ignored, and a failure is logged, not thrown.
     */
    public void requestEvaluationAfterConfigurationReplacement() {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            try {
                schedulerService.triggerAutomaticAlertsEvaluation();
            } catch (Exception e) {
                logger.errorV(
                        e,
                        "Failed to request Agent Management alert evaluation after replacing a configuration"
                );
            }
        }
    }

    /**
     * Closes alerts for agents known to be deleted without loading their evaluations first; an
     * empty collection is a no-op.
     */
    public void closeAlertsForDeletedAgents(
            @NonNull String infrastructureName,
            @NonNull Collection<String> agentIds
    ) {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (agentIds.isEmpty()) {
                return;
            }
            var deletedAgents = agentIds.stream()
                    .map(agentId -> new AgentRef(infrastructureName, agentId))
                    .toList();
            try {
                // One instant serves as both timestamps here, while reconcileExistingAgentAlerts
                // passes its earlier read time and a fresh write time.
                var deletedAt = Instant.now();
                stateRepository.closeAlertsForDeletedAgents(deletedAgents, deletedAt, deletedAt, ACTOR);
            } catch (Exception e) {
                logger.errorV(
                        e,
                        "Failed to close alerts for deleted agents %s on %s",
                        agentIds,
                        infrastructureName
                );
            }
        }
    }

    /**
     * Throws after processing every agent rather than at the first failure. Nothing happens when
     * telemetry was not purged and no datasets were removed, because no metric input could have
     * changed.
     */
    public void reconcileSourceDataReset(
            @NonNull Collection<KnownAgent> agentsBeforeReset,
            boolean agentTelemetryPurged,
            @NonNull Set<String> agentsWithRestoredInteractionIndexes,
            @NonNull Set<String> removedDatasetIds,
            @NonNull Instant resetAt,
            @NonNull AlertLifecycleActor actor
    ) throws Exception {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (!agentTelemetryPurged && removedDatasetIds.isEmpty()) {
                return;
            }

            var failures = new ArrayList<Exception>();
            for (var agent : agentsBeforeReset) {
                var agentRef = new AgentRef(agent.infrastructureName, agent.id);

                // Assigned inside the try; the continue in the catch keeps it definitely assigned
                // when it is used below.
                final List<ResolvedAlertLoc> affectedLocsWithEvaluations;
                try {
                    // Alerts whose metric inputs were cleared by the reset and that have a stored evaluation
                    var affectedLocs = new HashSet<ResolvedAlertLoc>();
                    // The read transaction covers only the configuration lookup; the stored
                    // evaluations are listed after it closes.
                    try (var ignored = transactionService.beginRead()) {
                        var infrastructure = infrasDAO.getMandatoryUnsafe(agent.infrastructureName);
                        for (var applicable : resolutionService.findApplicableConfigurationsUnsafe_T(
                                settingsService.getSettingsUnsafe_AutoTXN(),
                                infrastructure,
                                agent
                        )) {
                            // Whether the agent's interaction indexes were restored is passed in,
                            // so the catalog can tell for each subject whether its input was
                            // really cleared.
                            if (AlertMetricCatalog.wasMetricInputReset(
                                    applicable.subjectId(),
                                    agent,
                                    agentTelemetryPurged,
                                    agentsWithRestoredInteractionIndexes.contains(agent.id),
                                    removedDatasetIds
                            )) {
                                affectedLocs.add(applicable.locForAgent(agent.infrastructureName, agent.id));
                            }
                        }
                    }
                    // Keeps only affected locs that already have a stored evaluation; a
                    // configuration that was never evaluated has no state to mark.
                    affectedLocsWithEvaluations = stateRepository.listLatestEvaluationsForAgent(agentRef).stream()
                            .map(LatestAlertEvaluation::loc)
                            .filter(affectedLocs::contains)
                            .toList();
                } catch (Exception e) {
                    var failureMessage =
                            "Failed to identify alerts affected by source-data reset for %s/%s".formatted(
                                    agentRef.infraName(),
                                    agentRef.agentId()
                            );
                    failures.add(new Exception(failureMessage, e));
                    continue;
                }
                // Skipping here means markSourceDataReset is only called with a non-empty list.
                if (affectedLocsWithEvaluations.isEmpty()) {
                    continue;
                }

                try {
                    stateRepository.markSourceDataReset(agentRef, affectedLocsWithEvaluations, resetAt, actor);
                } catch (Exception e) {
                    var failureMessage =
                            "Failed to update alerts after resetting source data for %s/%s".formatted(
                                    agentRef.infraName(),
                                    agentRef.agentId()
                            );
                    failures.add(new Exception(failureMessage, e));
                }
            }

            // Folds all failures into one exception: the first becomes its cause and the rest are
            // suppressed, so three failures give one cause and two suppressed exceptions.
            if (!failures.isEmpty()) {
                var failure = new Exception(
                        "Failed to reconcile one or more alerts after resetting their source data",
                        failures.get(0)
                );
                for (int i = 1; i < failures.size(); i++) {
                    failure.addSuppressed(failures.get(i));
                }
                throw failure;
            }
        }
    }

    /**
     * Reconciles persisted alerts with the new monitoring timezone, then refreshes the infrastructure schedules
     * and the automatic alerts schedule and requests an evaluation.
     */
    public void reconcileMonitoringTimezoneChange() {
        try (var ignoredLogs = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            // The caller must not have a transaction attached to this thread; this check runs
            // outside the try blocks below, so its failure is not caught and logged by them.
            TransactionContext.assertNoAttachedTransaction();
            // The three steps have separate try blocks so a failure in one is logged and the later
            // steps still run.
            try {
                var configurationReadAt = Instant.now();
                var evaluations = stateRepository.listAgentLatestEvaluations();
                var evaluationsByAgent = groupByAgent(evaluations);
                reconcileExistingAgentAlerts(evaluationsByAgent, configurationReadAt, new ArrayList<>());
            } catch (Exception e) {
                logger.error("Failed to close Agent Management alerts after a monitoring timezone change", e);
            }
            try {
                schedulerService.refreshInfraSchedules();
            } catch (Exception e) {
                logger.error("Failed to refresh Agent Management infrastructure schedules after a timezone change", e);
            }
            try {
                // Refreshing and triggering share one try, so a failed refresh also skips the
                // evaluation request.
                schedulerService.refreshAutomaticAlertsSchedule();
                schedulerService.triggerAutomaticAlertsEvaluation();
            } catch (Exception e) {
                logger.error(
                        "Failed to schedule Agent Management alert evaluation after a monitoring timezone change",
                        e
                );
            }
        }
    }

    /**
     * Loads evaluations one agent at a time so that one unreadable agent is recorded as a failure
     * and the others still reconcile; agents with no stored evaluations are left out because they
     * have nothing to reconcile.
     */
    private void reconcileConfigurationsForAgents(
            Set<AgentRef> agentRefs,
            List<Exception> failures
    ) throws Exception {
        if (agentRefs.isEmpty()) {
            return;
        }

        // Read time is taken before the first evaluation is loaded, matching the other entry
        // points.
        var configurationReadAt = Instant.now();
        var evaluationsByAgent = new HashMap<AgentRef, List<LatestAlertEvaluation>>();
        for (var agentRef : agentRefs) {
            try {
                var evaluations = stateRepository.listLatestEvaluationsForAgent(agentRef);
                if (!evaluations.isEmpty()) {
                    evaluationsByAgent.put(agentRef, evaluations);
                }
            } catch (Exception e) {
                failures.add(new Exception(
                        "Failed to load alert evaluations for %s/%s".formatted(
                                agentRef.infraName(),
                                agentRef.agentId()
                        ),
                        e
                ));
                logger.errorV(
                        e,
                        "Failed to load alert evaluations for %s/%s",
                        agentRef.infraName(),
                        agentRef.agentId()
                );
            }
        }
        if (evaluationsByAgent.isEmpty()) {
            return;
        }

        reconcileExistingAgentAlerts(evaluationsByAgent, configurationReadAt, failures);
    }

    /**
     * Buckets evaluations by infrastructure and agent, keeping their listed order within each
     * bucket; evaluations whose loc lacks an agent id or infrastructure name are dropped, since
     * they cannot be tied to one agent.
     */
    private Map<AgentRef, List<LatestAlertEvaluation>> groupByAgent(
            List<LatestAlertEvaluation> evaluations
    ) {
        var evaluationsByAgent = new HashMap<AgentRef, List<LatestAlertEvaluation>>();
        for (var evaluation : evaluations) {
            var loc = evaluation.loc();
            if (loc.agentId == null || loc.infraName == null) {
                continue;
            }
            var agentRef = new AgentRef(loc.infraName, loc.agentId);
            evaluationsByAgent.computeIfAbsent(agentRef, ignored -> new ArrayList<>()).add(evaluation);
        }
        return evaluationsByAgent;
    }

    /**
     * Works in two phases. Inside one read transaction it loads the settings, global alerting
     * settings and scope configuration snapshot once for all agents, then each agent's
     * infrastructure and record, and builds a context per live agent. After the transaction it
     * closes deleted agents' alerts and reconciles each context. A failure from
     * closeAlertsForDeletedAgents is not caught here and propagates before any context is
     * reconciled.
     */
    private void reconcileExistingAgentAlerts(
            Map<AgentRef, List<LatestAlertEvaluation>> evaluationsByAgent,
            Instant configurationReadAt,
            List<Exception> failures
    ) throws Exception {
        if (evaluationsByAgent.isEmpty()) {
            return;
        }

        var contexts = new ArrayList<AgentReconciliationContext>();
        var deletedAgents = new ArrayList<AgentRef>();
        var infrastructures = new HashMap<String, AbstractMiraInfra>();
        var unreadableInfrastructureNames = new HashSet<String>();
        try (var ignored = transactionService.beginRead()) {
            var settings = settingsService.getSettingsUnsafe_AutoTXN();
            var globalAlertingSettings = settingsService.getGlobalAlertingSettingsUnsafe_AutoTXN();
            var scopeAlertConfigurations = resolutionService.snapshotScopeAlertConfigurationsUnsafe_T();
            for (var agentRef : evaluationsByAgent.keySet()) {
                var infrastructureName = agentRef.infraName();
                // An infrastructure that failed to load is not retried, so its remaining agents
                // are skipped without adding more failures.
                if (unreadableInfrastructureNames.contains(infrastructureName)) {
                    continue;
                }
                final AbstractMiraInfra infrastructure;
                try {
                    // containsKey is checked rather than a null result, because null is cached to
                    // mean the infrastructure no longer exists. For example, two agents on a
                    // missing infrastructure cause one lookup, and both are marked deleted.
                    if (!infrastructures.containsKey(infrastructureName)) {
                        infrastructures.put(infrastructureName, infrasDAO.getOrNullUnsafe(infrastructureName));
                    }
                    infrastructure = infrastructures.get(infrastructureName);
                } catch (Exception e) {
                    unreadableInfrastructureNames.add(infrastructureName);
                    failures.add(new Exception(
                            "Failed to load infrastructure " + infrastructureName
                                    + " while reconciling alert configuration",
                            e
                    ));
                    logger.errorV(
                            e,
                            "Failed to load infrastructure %s while reconciling alert configuration",
                            infrastructureName
                    );
                    continue;
                }
                // A missing infrastructure makes all of its agents count as deleted.
                if (infrastructure == null) {
                    deletedAgents.add(agentRef);
                    continue;
                }
                try {
                    var agent = agentsDAO.getOrNullUnsafe(infrastructureName, agentRef.agentId());
                    if (agent != null) {
                        contexts.add(new AgentReconciliationContext(
                                infrastructure,
                                agent,
                                settings,
                                globalAlertingSettings,
                                scopeAlertConfigurations,
                                evaluationsByAgent.get(agentRef),
                                configurationReadAt
                        ));
                    } else {
                        // A missing agent is treated as deleted, but an agent whose lookup throws
                        // is only recorded as a failure and keeps its alerts unchanged.
                        deletedAgents.add(agentRef);
                    }
                } catch (Exception e) {
                    failures.add(new Exception(
                            "Failed to load agent %s/%s while reconciling alerts".formatted(
                                    infrastructureName,
                                    agentRef.agentId()
                            ),
                            e
                    ));
                    logger.errorV(
                            e,
                            "Failed to load agent %s/%s while reconciling alert configuration",
                            infrastructureName,
                            agentRef.agentId()
                    );
                }
            }
        }

        if (!deletedAgents.isEmpty()) {
            stateRepository.closeAlertsForDeletedAgents(deletedAgents, configurationReadAt, Instant.now(), ACTOR);
        }
        // Each agent is reconciled on its own, so one failing agent does not stop the others.
        for (var context : contexts) {
            try {
                reconcileAgentAlerts(context);
            } catch (Exception e) {
                var agentRef = context.agentRef();
                failures.add(new Exception(
                        "Failed to reconcile alert configurations for %s/%s".formatted(
                                agentRef.infraName(),
                                agentRef.agentId()
                        ),
                        e
                ));
                logger.errorV(
                        e,
                        "Failed to reconcile alert configurations for %s/%s",
                        agentRef.infraName(),
                        agentRef.agentId()
                );
            }
        }
    }

    /**
     * Inactive agents take a separate path: the repository gets the evaluated locs and the locs
     * still defined for the agent and decides which alerts to close. Active agents have their
     * configurations resolved and each stored evaluation classified before one
     * applyConfigurationChanges call.
     */
    private void reconcileAgentAlerts(AgentReconciliationContext context) throws Exception {
        var evaluatedLocs = context.evaluations().stream().map(LatestAlertEvaluation::loc).toList();
        if (AlertConfigurationResolutionService.isInactiveMonitoringState(context.agent())) {
            var definedLocs = resolutionService.findApplicableConfigurations(
                            context.settings(),
                            context.globalAlertingSettings(),
                            context.infrastructure(),
                            context.agent(),
                            context.scopeAlertConfigurations()
                    )
                    .stream()
                    .map(configuration -> configuration.locForAgent(
                            context.infrastructure().name,
                            context.agent().id
                    ))
                    .collect(Collectors.toSet());
            stateRepository.closeAlertsForInactiveAgent(
                    context.agentRef(),
                    evaluatedLocs,
                    definedLocs,
                    context.configurationReadAt(),
                    Instant.now(),
                    ACTOR
            );
            return;
        }
        var resolvedConfigurations = resolutionService.resolveConfigurations(
                context.infrastructure(),
                context.agent(),
                context.settings(),
                context.globalAlertingSettings(),
                context.scopeAlertConfigurations()
                );

        // Enabled configurations that cannot be evaluated for this infrastructure and agent; their
        // evaluations may be marked as having no data below.
        var locsWithoutObservationSource = new HashSet<ResolvedAlertLoc>();
        for (var resolvedConfiguration : resolvedConfigurations.enabledConfigurations()) {
            if (!resolvedConfiguration.canEvaluate(context.infrastructure(), context.agent())) {
                locsWithoutObservationSource.add(resolvedConfiguration.loc());
            }
        }

        var disabledConfigurationLocs = new ArrayList<ResolvedAlertLoc>();
        var deletedConfigurationLocs = new ArrayList<ResolvedAlertLoc>();
        var obsoleteTimezoneConfigurationLocs = new ArrayList<ResolvedAlertLoc>();
        var unavailableReasonsByLoc = new HashMap<ResolvedAlertLoc, LatestAlertEvaluation.UnknownReason>();
        // An unrecognised timezone id makes ZoneId.of throw, which fails this agent only through
        // the per-agent catch in reconcileExistingAgentAlerts.
        var monitoringTimezone = ZoneId.of(context.settings().timezone);
        // Disabled is checked before deleted, and both end classification for that loc. A timezone
        // mismatch does not end it, so the same loc can also receive an unavailable reason. For
        // example, an evaluation stamped with another zone whose configuration is now invalid is
        // recorded in both places.
        for (var evaluation : context.evaluations()) {
            var loc = evaluation.loc();
            if (resolvedConfigurations.disabledConfigurationLocs().contains(loc)) {
                disabledConfigurationLocs.add(loc);
                continue;
            }
            if (!resolvedConfigurations.definedConfigurationLocs().contains(loc)) {
                deletedConfigurationLocs.add(loc);
                continue;
            }
            // Agent review subjects are not compared against the monitoring timezone.
            if (!AlertConfiguration.isAgentReviewSubject(loc.subjectId)
                    && !monitoringTimezone.equals(evaluation.evaluationStamp().monitoringTimezone())) {
                obsoleteTimezoneConfigurationLocs.add(loc);
            }
            // A stopped unknown evaluation keeps its reason unless that reason is a configuration error
            var keepUnavailableReason = evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.UNKNOWN
                    && evaluation.evaluationStoppedAt() != null
                    && evaluation.unknownReason() != LatestAlertEvaluation.UnknownReason.CONFIGURATION_ERROR;
            // An invalid configuration always receives CONFIGURATION_ERROR, even when a stopped
            // unknown evaluation would otherwise keep its reason.
            if (resolvedConfigurations.invalidConfigurationLocs().contains(loc)) {
                unavailableReasonsByLoc.put(loc, LatestAlertEvaluation.UnknownReason.CONFIGURATION_ERROR);
                continue;
            }
            // NO_DATA is set only for locs without an observation source. A stopped UNKNOWN
            // evaluation whose reason is CONFIGURATION_ERROR gets NO_DATA once its configuration
            // is valid again; one with any other reason keeps it.
            if (!locsWithoutObservationSource.contains(loc) || keepUnavailableReason) {
                continue;
            }
            unavailableReasonsByLoc.put(loc, LatestAlertEvaluation.UnknownReason.NO_DATA);
        }

        // Taken after classification, so reconciledAt is never earlier than configurationReadAt.
        var reconciledAt = Instant.now();
        stateRepository.applyConfigurationChanges(
                context.agentRef(),
                disabledConfigurationLocs,
                deletedConfigurationLocs,
                obsoleteTimezoneConfigurationLocs,
                unavailableReasonsByLoc,
                monitoringTimezone,
                context.configurationReadAt(),
                reconciledAt,
                ACTOR
        );
    }

    /**
     * Holds everything read inside the transaction for one agent, so per-agent reconciliation runs
     * without a transaction; the settings and scope configuration snapshot are the same objects in
     * every context of one batch.
     */
    private record AgentReconciliationContext(
            @NonNull AbstractMiraInfra infrastructure,
            @NonNull KnownAgent agent,
            @NonNull MiraSettings settings,
            @NonNull MiraGlobalAlertingSettings globalAlertingSettings,
            @NonNull List<AlertConfigurationResolutionService.ScopeAlertConfigurations> scopeAlertConfigurations,
            @NonNull List<LatestAlertEvaluation> evaluations,
            @NonNull Instant configurationReadAt) {

        /**
         * Rebuilt from the infrastructure name and agent id on each call rather than stored.
         */
        AgentRef agentRef() {
            return new AgentRef(infrastructure.name, agent.id);
        }
    }

    /**
     * Shared by all methods here, including the failures that are collected and also logged.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.configuration");
}
