/*
 * Turns stored alert state into the read models the API returns, and runs acknowledge,
 * unacknowledge and close on behalf of a caller. Searches and history reads go to
 * AlertingStateRepository and ask for one row more than the resolved limit, so hasMore can be set.
 * Each stored occurrence, lifecycle event, reporter result or latest evaluation is then converted
 * into the nested public classes declared here. Acknowledgement goes through
 * AlertEvaluationApplicationService, while closing goes straight to the repository, and each write
 * reads the alert back so the returned details show the stored result. Stored evidence and
 * diagnostics are matched by their concrete type and copied into the matching public subclass,
 * with Instants flattened to epoch milliseconds and time zones to their IDs.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.common.stereotype.PartOfPublicAPI;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraFilesAndDirectories;
import com.daltetra.dip.mira.MiraLogsService;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.AlertDetectionPolicy;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.server.api.mira.PublicMiraAgentSearchService;
import com.daltetra.dip.server.controllers.NotFoundException;
import com.daltetra.dip.utils.polyjson.Mapping;
import com.daltetra.dip.utils.polyjson.PolyJSON;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/** Provides alert views backed by the persisted alerting model. */
@Service
public class MiraAlertsService {

    /**
     * Limits applied by resolveResultLimit to both search and history: a missing limit becomes
     * 100, and any larger request is cut to 1000.
     */
    private static final int DEFAULT_RESULT_LIMIT = 100;
    private static final int MAX_RESULT_LIMIT = 1000;

    /**
     * Source of every read and of closing; acknowledgement changes go through applicationService
     * instead.
     */
    @Autowired private AlertingStateRepository repository;
    @Autowired private AlertEvaluationApplicationService applicationService;

    /**
     * Filter accepted by search. Null list fields are passed to the repository unchanged, except
     * state, where null or empty means only OPEN alerts are searched.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertSearchRequest {
        public PublicMiraAgentSearchService.AgentFilter agentFilter =
                new PublicMiraAgentSearchService.AgentFilter();
        /**
         * A null or empty list makes search substitute OPEN and also tell the repository that this
         * default was applied.
         */
        public @Nullable List<AlertOccurrenceState> state;
        public @Nullable List<AlertSeverity> severity;
        public @Nullable List<String> configurationId;
        /** Non-null to search only these origins. */
        public @Nullable List<AlertConfigurationOriginType> origin;
        /** Unix epoch milliseconds. */
        public @Nullable Long fromTimestamp;
        /** Unix epoch milliseconds. */
        public @Nullable Long toTimestamp;
        /** Maximum number of alerts to return. Defaults to 100, limited to 1000. */
        public @Nullable Integer limit;
    }

    /**
     * One measured value with its time window, given in epoch milliseconds and a time-zone ID so
     * it can be sent as plain data.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertObservation {
        public double value;
        public long computedAt;
        public @Nullable Long latestContributingSourceTimestamp;
        public long windowStartInclusive;
        public long windowEndExclusive;
        public @Nullable String monitoringTimezone;
        public @Nullable Long sampleCount;

        private AlertObservation() {}

        /**
         * Copies a stored observation, flattening each Instant with toEpochMilli and the zone to
         * its ID string, or null when no zone is set. computedAt is passed in separately because
         * callers take it from the enclosing evidence or evaluation rather than from the
         * observation.
         */
        private AlertObservation(AlertEvaluationEvidence.Observation observation, Instant computedAt) {
            this.value = observation.value;
            this.computedAt = computedAt.toEpochMilli();
            this.latestContributingSourceTimestamp =
                    MiraAlertsService.toEpochMilli(observation.latestContributingSourceTimestamp);
            this.windowStartInclusive = observation.window.startInclusive.toEpochMilli();
            this.windowEndExclusive = observation.window.endExclusive.toEpochMilli();
            this.monitoringTimezone = observation.window.monitoringTimezone == null
                    ? null : observation.window.monitoringTimezone.getId();
            this.sampleCount = observation.sampleCount;
        }
    }

    /**
     * Every object built in this file sets this to OBSERVATIONS, its only constant.
     */
    @UIModel
    @PartOfPublicAPI
    public enum SampleCountUnit {
        OBSERVATIONS
    }

    @UIModel
    @PolyJSON({
            @Mapping(type = "BASELINE_DEVIATION", value = HistoricalComparison.class),
            @Mapping(type = "THRESHOLD", value = ThresholdDiagnostics.class)
    })
    @PartOfPublicAPI
    public abstract static class EvaluationDiagnostics {}

    /**
     * Filled only by toThresholdDiagnostics, which requires the evaluation to have a window end
     * and a time zone, so those fields are always set when built there.
     */
    @UIModel
    @PartOfPublicAPI
    public static class ThresholdDiagnostics extends EvaluationDiagnostics {
        public double value;
        public long windowStartInclusive;
        public long windowEndExclusive;
        public String monitoringTimezone;
        public ThresholdBreachDirection breachDirection;
        public @Nullable Double warningThreshold;
        public @Nullable Double criticalThreshold;
        public @Nullable String unit;
        public AlertDetectionPolicy.@Nullable Aggregation aggregation;
        public int bucketCount;
    }

    /**
     * Built by toHistoricalComparison from a stored comparison: recent and baseline are two
     * adjacent windows, and policy is reassembled from the comparison's stored thresholds and
     * bucket counts.
     */
    @UIModel
    @PartOfPublicAPI
    public static class HistoricalComparison extends EvaluationDiagnostics {
        public AlertObservation recent;
        public AlertObservation baseline;
        public AlertDetectionPolicy.BaselineDeviation policy;
        public AlertDetectionPolicy.Aggregation aggregation;
        public @Nullable String unit;
        public SampleCountUnit sampleCountUnit;
    }

    @UIModel
    @PolyJSON({
            @Mapping(type = "TIME_BUCKETED_METRIC", value = TimeBucketedMetricEvidence.class),
            @Mapping(type = "AGENT_REVIEW", value = AgentReviewEvidence.class)
    })
    @PartOfPublicAPI
    public abstract static class AlertEvidence {
        public AlertConfigurationSnapshot configurationSnapshot;
        public String subjectId;
        public @Nullable String configurationName;
        public boolean requireAcknowledgement;
        public AlertDetectionResult detectionResult;
        public String observationSource;

        private AlertEvidence() {}

        // Keeps the whole snapshot and also lifts its subject ID, name and acknowledgement flag to
        // top-level fields, so readers need not open the snapshot for them.
        private AlertEvidence(AlertEvaluationEvidence evidence) {
            var snapshot = evidence.configurationSnapshot();
            this.configurationSnapshot = snapshot;
            this.subjectId = snapshot.subjectId;
            this.configurationName = snapshot.configurationName;
            this.requireAcknowledgement = snapshot.requireAcknowledgement;
            this.detectionResult = evidence.detectionResult;
            this.observationSource = evidence.observationSource;
        }
    }

    @UIModel
    @PartOfPublicAPI
    public static class TimeBucketedMetricEvidence extends AlertEvidence {
        public AlertConfiguration.TimeBucketedMetricEvaluationSettings evaluationSettings;
        public AlertDetectionPolicy.@Nullable Aggregation aggregation;
        public @Nullable DayOfWeek weekStartDay;
        public @Nullable String unit;
        public AlertObservation observation;
        public @Nullable AlertObservation baseline;
        public SampleCountUnit sampleCountUnit;
        public @Nullable Integer healthyBucketCount;
        public @Nullable Integer healthyBucketCountThreshold;
        public boolean autoCloseConditionMet;
        public long windowStartInclusive;
        public long windowEndExclusive;
        public @Nullable String monitoringTimezone;
        public @Nullable Long sampleCount;

        private TimeBucketedMetricEvidence() {}

        /**
         * The window fields and sampleCount repeat, at top level, values from the evidence window
         * and the main observation. Both observations share the evidence's computedAt, and
         * baseline stays null when the stored evidence has none.
         */
        public TimeBucketedMetricEvidence(AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence) {
            super(evidence);
            var snapshot = evidence.configurationSnapshot;
            this.evaluationSettings = snapshot.evaluationSettings;
            this.aggregation = snapshot.periodAggregation;
            this.weekStartDay = snapshot.weekStartDay;
            this.unit = snapshot.unit;
            this.observation = new AlertObservation(evidence.observation, evidence.computedAt);
            this.baseline = evidence.baseline == null
                    ? null
                    : new AlertObservation(evidence.baseline, evidence.computedAt);
            this.sampleCountUnit = SampleCountUnit.OBSERVATIONS;
            this.windowStartInclusive = evidence.window.startInclusive.toEpochMilli();
            this.windowEndExclusive = evidence.window.endExclusive.toEpochMilli();
            this.monitoringTimezone = evidence.window.monitoringTimezone == null
                    ? null
                    : evidence.window.monitoringTimezone.getId();
            this.sampleCount = evidence.observation.sampleCount;
            this.healthyBucketCount = evidence.healthyBucketCount;
            this.healthyBucketCountThreshold = evidence.healthyBucketCountThreshold;
            this.autoCloseConditionMet = evidence.autoCloseConditionMet;
        }
    }

    /**
     * Evidence from an agent review: the review settings from the snapshot plus the stored review
     * result, passed through unchanged.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AgentReviewEvidence extends AlertEvidence {
        public AlertConfiguration.AgentReviewEvaluationSettings evaluationSettings;
        public AlertEvaluationEvidence.AgentReviewResult agentReviewResult;

        private AgentReviewEvidence() {}

        public AgentReviewEvidence(AlertEvaluationEvidence.AgentReviewEvidence evidence) {
            super(evidence);
            var snapshot = evidence.configurationSnapshot;
            this.evaluationSettings = snapshot.evaluationSettings;
            this.agentReviewResult = evidence.agentReviewResult;
        }
    }

    /**
     * Latest evaluation of one configuration on one agent, filled by toLatestEvaluation.
     * windowStartInclusive comes from the evaluation itself, while windowEndExclusive and
     * monitoringTimezone come from its evaluation stamp.
     */
    @UIModel
    @PartOfPublicAPI
    public static class LatestEvaluation {
        public long evaluatedAt;
        public @Nullable Long windowStartInclusive;
        public @Nullable Long windowEndExclusive;
        public @Nullable String monitoringTimezone;
        public AlertConfigurationSnapshot configurationSnapshot;
        public LatestAlertEvaluation.ComputationStatus computationStatus;
        public LatestAlertEvaluation.@Nullable UnknownReason unknownReason;
        public @Nullable AlertSeverity observedSeverity;
        public @Nullable Long evaluationStoppedAt;
        public @Nullable BreachProgress breachProgress;
        public @Nullable EvaluationDiagnostics diagnostics;
        public @Nullable Integer healthyBucketCount;
        public @Nullable Integer healthyBucketCountThreshold;
        public boolean autoCloseConditionMet;
        public @Nullable Long lastManualClosureAt;
        public boolean awaitingHealthyObservation;
    }

    /**
     * Copied from the evaluation's stored breach progress and left out entirely when none was
     * recorded; the interruption bounds are epoch milliseconds or null.
     */
    @UIModel
    @PartOfPublicAPI
    public static class BreachProgress {
        public @Nullable Integer warningBreachCount;
        public @Nullable Integer criticalBreachCount;
        public @Nullable Integer warningBreachCountThreshold;
        public @Nullable Integer criticalBreachCountThreshold;
        public LatestAlertEvaluation.@Nullable UnknownReason lastBreachInterruptionUnavailableReason;
        public @Nullable Long lastBreachInterruptionStartInclusive;
        public @Nullable Long lastBreachInterruptionEndExclusive;
    }

    /**
     * Pairs a configuration with the loc it resolves to for one agent; latestEvaluation is null
     * when the agent has no stored evaluation under that loc.
     */
    @UIModel
    @PartOfPublicAPI
    public record ApplicableAlertConfiguration(
            AlertConfiguration configuration,
            ResolvedAlertLoc loc,
            @Nullable LatestEvaluation latestEvaluation) {}

    /**
     * Filled by populateAlertSummary from a stored occurrence and its observation status; optional
     * Instants become null rather than zero.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertSummary {
        public String id;
        public ResolvedAlertLoc loc;
        public @Nullable AIAlertAnalysis aiAnalysis;
        public LatestAlertEvaluation.ObservationStatus observedStatus;
        public LatestAlertEvaluation.@Nullable UnknownReason unknownReason;
        public AlertSeverity severity;
        public AlertOccurrenceState state;
        public long openedAt;
        public @Nullable Long recoveredAt;
        public @Nullable Long acknowledgedAt;
        public @Nullable Long closedAt;
    }

    /**
     * hasMore is true when the repository returned more rows than the resolved limit.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertSearchResponse {
        public List<AlertSummary> alerts = new ArrayList<>();
        public boolean hasMore;
    }

    /**
     * openingActor and openingEvidence stay null for AI alerts, which skip the opening-event
     * lookup, and whenever no opening event is passed in.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertDetails extends AlertSummary {
        public AlertLifecycleActor openingActor;
        public AlertEvidence openingEvidence;
    }

    /**
     * One history line: either a lifecycle event, which may carry evidence and a reason, or a
     * reporter outcome, which carries reporter and neither of those.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertHistoryEvent {
        public String id;
        public long timestamp;
        public AlertLifecycleEvent.Action action;
        public AlertLifecycleEvent.@Nullable Reason reason;
        public AlertLifecycleActor actor;
        public AlertStateSnapshot state;
        public @Nullable AlertEvidence evidence;
        /** Present only for reporter outcomes. */
        public @Nullable ReporterDelivery reporter;
    }

    /**
     * Delivery outcome of one reporter; toHistoryEvent always overwrites the default alertCount of
     * 1 with the stored value.
     */
    @UIModel
    @PartOfPublicAPI
    public static class ReporterDelivery {
        public AlertConfiguration.Reporter.Type type;
        public @Nullable String channelId;
        public String reporterId;
        public @Nullable String reporterName;
        public @Nullable String notificationId;
        public int alertCount = 1;
        public boolean warnings;
        public boolean recipientsFiltered;
        public @Nullable String incidentNumber;
        public @Nullable String incidentSysId;
        public @Nullable String error;
    }

    /**
     * Entries are sorted oldest first and hold only the newest entries up to the limit.
     */
    @UIModel
    @PartOfPublicAPI
    public static class AlertHistoryResponse {
        public List<AlertHistoryEvent> entries = new ArrayList<>();
        public boolean hasMore;
    }

    /**
     * Rejects a reversed time range before any query. The repository is asked for resultLimit + 1
     * rows, so one extra row can show there is more: with no limit, 101 rows are requested, and if
     * 101 come back hasMore is true and only the first 100 become summaries. Timestamps are
     * converted from epoch milliseconds to Instants only when present.
     */
    public AlertSearchResponse search(AlertSearchRequest request, Set<AgentRef> readableAgents) throws Exception {
        if (request.fromTimestamp != null && request.toTimestamp != null
                && request.fromTimestamp > request.toTimestamp) {
            throw new IllegalArgumentException("fromTimestamp must not be greater than toTimestamp");
        }
        // No state filter means open alerts only, and the flag is passed along so the repository
        // gets both the substituted list and the fact that it was substituted.
        boolean activeAlertsOnly = request.state == null || request.state.isEmpty();
        List<AlertOccurrenceState> states = activeAlertsOnly ? List.of(AlertOccurrenceState.OPEN) : request.state;
        int resultLimit = resolveResultLimit(request.limit);
        var alerts = repository.searchAgentAlerts(readableAgents, states, activeAlertsOnly, request.severity,
                request.configurationId, request.origin,
                request.fromTimestamp == null ? null : Instant.ofEpochMilli(request.fromTimestamp),
                request.toTimestamp == null ? null : Instant.ofEpochMilli(request.toTimestamp),
                resultLimit + 1);
        var response = new AlertSearchResponse();
        response.hasMore = alerts.size() > resultLimit;
        // Math.min covers a result shorter than the limit, where subList would throw if given the
        // limit itself.
        response.alerts = alerts.subList(0, Math.min(alerts.size(), resultLimit))
                .stream().map(this::toAlertSummary).toList();
        return response;
    }

    /**
     * Throws NotFoundException when the repository has no such alert, so the write methods below
     * raise it if the alert is gone when they read it back.
     */
    public AlertOccurrenceWithObservationStatus getAlertWithObservationStatus(String alertId)
            throws Exception {
        return repository.getAlertWithObservationStatus(alertId).orElseThrow(() -> new NotFoundException(
                "Unknown Agent Management alert: " + alertId));
    }

    public List<AlertOccurrenceWithObservationStatus> getAlertsWithObservationStatus(List<String> alertIds) throws Exception {
        // Passes the IDs straight to the repository; unlike the single-ID lookup, no
        // NotFoundException is raised here.
        return repository.getAlertsWithObservationStatus(alertIds);
    }

    public List<String> setAlertsAcknowledged(
            List<String> alertIds, boolean acknowledged, AlertLifecycleActor actor) throws Exception {
        // Runs the change inside the scope returned by MiraLogsService.appendCurrentThreadLogs for
        // the alerting log file; try-with-resources closes that scope on return and on exception.
        // The returned list comes straight from the application service.
        try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            return applicationService.setAlertsAcknowledged(alertIds, acknowledged, actor);
        }
    }

    /**
     * AI alerts skip the opening-event query and get details with only summary fields; other
     * alerts have their opening event loaded so its actor and evidence can be shown.
     */
    public AlertDetails getDetails(AlertOccurrenceWithObservationStatus alert) throws Exception {
        return toAlertDetails(alert, alert.occurrence().loc().type == AlertType.AI ? null
                : repository.getAlertOpeningEvent(alert.occurrence().id()));
    }

    /**
     * Lifecycle events and reporter results are each fetched with limit + 1, so after merging,
     * combineHistory can both fill the limit and tell whether more exist.
     */
    public AlertHistoryResponse getHistory(AlertOccurrenceWithObservationStatus alert, @Nullable Integer requestedLimit) throws Exception {
        int resultLimit = resolveResultLimit(requestedLimit);
        var events = repository.getAlertHistory(alert.occurrence().id(), resultLimit + 1);
        var results = repository.getReporterResults(alert.occurrence().id(), null, null, resultLimit + 1);
        return combineHistory(alert.occurrence().id(), events, results, resultLimit);
    }

    /**
     * Merges lifecycle events and reporter results into one ascending list, ordered by timestamp
     * and then by id so equal timestamps keep a fixed order. The newest entries are kept from the
     * tail: with limit 100, 101 events and 30 results give 131 entries, hasMore is true and
     * entries 31 through 130 are returned.
     */
    AlertHistoryResponse combineHistory(String alertId, List<AlertLifecycleEvent> events,
            List<AlertReporterResult> results, int limit) throws Exception {
        var entries = new ArrayList<AlertHistoryEvent>();
        events.forEach(event -> entries.add(toHistoryEvent(event)));
        // The opening event is loaded only when there are reporter results, since it is needed
        // only to give them a state snapshot.
        if (!results.isEmpty()) {
            var opening = repository.getAlertOpeningEvent(alertId);
            results.forEach(result -> entries.add(toHistoryEvent(result, opening)));
        }
        entries.sort(Comparator.<AlertHistoryEvent>comparingLong(entry -> entry.timestamp)
                .thenComparing(entry -> entry.id));
        var response = new AlertHistoryResponse();
        response.hasMore = entries.size() > limit;
        // Math.max keeps the start at zero when there are fewer entries than the limit; the result
        // is a view of the sorted list.
        response.entries = entries.subList(Math.max(0, entries.size() - limit), entries.size());
        return response;
    }

    /**
     * Reporter results have no state of their own, so each is given the opening event's state
     * snapshot. A success with warnings still maps to REPORTER_SUCCEEDED and only sets the
     * warnings flag.
     */
    private AlertHistoryEvent toHistoryEvent(AlertReporterResult result, AlertLifecycleEvent opening) {
        var entry = new AlertHistoryEvent();
        entry.id = result.id();
        entry.timestamp = result.timestamp().toEpochMilli();
        entry.action = result.succeeded()
                ? AlertLifecycleEvent.Action.REPORTER_SUCCEEDED
                : AlertLifecycleEvent.Action.REPORTER_FAILED;
        // Results stored without an actor type are shown as coming from the scheduler named
        // mira-alert-reporter.
        entry.actor = result.details().actorType == null
                ? AlertLifecycleActor.scheduler("mira-alert-reporter")
                : new AlertLifecycleActor(result.details().actorType, result.details().actorId);
        entry.state = opening.stateSnapshot();
        var delivery = new ReporterDelivery();
        delivery.type = result.type();
        delivery.channelId = result.channelId();
        delivery.reporterId = result.reporterId();
        delivery.reporterName = result.details().reporterName;
        delivery.notificationId = result.details().notificationId;
        delivery.alertCount = result.details().alertCount;
        delivery.incidentNumber = result.incidentNumber();
        delivery.incidentSysId = result.incidentSysId();
        delivery.error = result.error();
        delivery.warnings = result.status() == AlertReporterResult.Status.SUCCEEDED_WITH_WARNINGS;
        // Only mail details can report filtered recipients; results without mail details read as
        // not filtered.
        delivery.recipientsFiltered = result.details().mail() != null
                && result.details().mail().recipientsFiltered();
        entry.reporter = delivery;
        return entry;
    }

    /**
     * Copies a lifecycle event unchanged, except that its timestamp becomes epoch milliseconds and
     * its evidence, when present, goes through toEvidence.
     */
    AlertHistoryEvent toHistoryEvent(AlertLifecycleEvent event) {
        var entry = new AlertHistoryEvent();
        entry.id = event.id();
        entry.timestamp = event.timestamp().toEpochMilli();
        entry.action = event.action();
        entry.reason = event.reason();
        entry.actor = event.actor();
        entry.state = event.stateSnapshot();
        entry.evidence = toEvidence(event.evaluationEvidence());
        return entry;
    }

    /**
     * AI alerts are closed by their own repository method, and other alerts with the current time
     * as closure time. The alert is then read back and returned through getDetails, so the
     * response shows what was stored.
     */
    public AlertDetails close(AlertOccurrenceWithObservationStatus alert, AlertLifecycleActor actor) throws Exception {
        try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            if (alert.occurrence().loc().type == AlertType.AI) {
                repository.closeAIAlertByHuman(alert.occurrence().id(), actor);
            } else {
                repository.closeAlert(alert.occurrence().id(), Instant.now(), actor);
            }
            return getDetails(getAlertWithObservationStatus(alert.occurrence().id()));
        }
    }

    /**
     * Sends a single ID to the bulk acknowledgement; any returned failure becomes an
     * IllegalArgumentException before the alert is read back.
     */
    public AlertDetails acknowledge(AlertOccurrenceWithObservationStatus alert, AlertLifecycleActor actor) throws Exception {
        try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            var failures = applicationService.setAlertsAcknowledged(List.of(alert.occurrence().id()), true, actor);
            if (!failures.isEmpty()) {
                throw new IllegalArgumentException("Alert cannot be acknowledged: " + alert.occurrence().id());
            }
            var acknowledgedAlert = getAlertWithObservationStatus(alert.occurrence().id());
            return getDetails(acknowledgedAlert);
        }
    }

    /**
     * Mirrors acknowledge with the flag set to false, raising the same kind of error on any
     * failure.
     */
    public AlertDetails unacknowledge(AlertOccurrenceWithObservationStatus alert, AlertLifecycleActor actor) throws Exception {
        try (var ignored = MiraLogsService.appendCurrentThreadLogs(MiraFilesAndDirectories.ALERTING_LOG_FILE)) {
            var failures = applicationService.setAlertsAcknowledged(List.of(alert.occurrence().id()), false, actor);
            if (!failures.isEmpty()) {
                throw new IllegalArgumentException("Alert cannot be unacknowledged: " + alert.occurrence().id());
            }
            var updatedAlert = getAlertWithObservationStatus(alert.occurrence().id());
            return getDetails(updatedAlert);
        }
    }

    private AlertSummary toAlertSummary(AlertOccurrenceWithObservationStatus persistedAlert) {
        var alert = new AlertSummary();
        populateAlertSummary(alert, persistedAlert);
        return alert;
    }

    /**
     * Shared by toAlertSummary and toAlertDetails, which fill an AlertSummary or its AlertDetails
     * subclass the same way.
     */
    void populateAlertSummary(AlertSummary alert, AlertOccurrenceWithObservationStatus persistedAlert) {
        var occurrence = persistedAlert.occurrence();
        alert.id = occurrence.id();
        alert.loc = occurrence.loc();
        alert.aiAnalysis = occurrence.aiAnalysis();
        alert.observedStatus = persistedAlert.observedStatus();
        alert.unknownReason = persistedAlert.unknownReason();
        alert.severity = occurrence.severity();
        alert.state = occurrence.state();
        alert.openedAt = occurrence.openedAt().toEpochMilli();
        alert.recoveredAt = toEpochMilli(occurrence.recoveredAt());
        alert.acknowledgedAt = toEpochMilli(occurrence.acknowledgedAt());
        alert.closedAt = toEpochMilli(occurrence.closedAt());
    }

    /**
     * The opening event is null for AI alerts, in which case only the summary fields are returned.
     */
    private AlertDetails toAlertDetails(AlertOccurrenceWithObservationStatus persistedAlert, @Nullable AlertLifecycleEvent openingEvent) {
        var details = new AlertDetails();
        populateAlertSummary(details, persistedAlert);
        if (openingEvent == null) return details;
        details.openingActor = openingEvent.actor();
        details.openingEvidence = toEvidence(openingEvent.evaluationEvidence());
        return details;
    }

    /**
     * Returns an empty list without touching the repository when there are no configurations.
     * Otherwise the agent's latest evaluations are indexed by loc, and each configuration is
     * matched by the loc it resolves to for this agent, keeping the input order.
     */
    public List<ApplicableAlertConfiguration> withLatestEvaluations(
            List<com.daltetra.dip.mira.alerting.AlertConfigurationService.AlertConfigurationWithOrigin> configurations,
            AgentRef agent) throws Exception {
        if (configurations.isEmpty()) {
            return List.of();
        }
        // Collectors.toMap throws IllegalStateException if two evaluations share a loc, so this
        // relies on one evaluation per loc.
        var evaluations = repository.listLatestEvaluationsForAgent(agent).stream()
                .collect(Collectors.toMap(LatestAlertEvaluation::loc, evaluation -> evaluation));
        return configurations.stream().map(configuration -> {
            var loc = configuration.locForAgent(agent.infraName(), agent.agentId());
            return new ApplicableAlertConfiguration(configuration.configuration(), loc,
                    toLatestEvaluation(evaluations.get(loc)));
        }).toList();
    }

    /**
     * Null in, null out. Optional Instants become null epoch milliseconds. Breach progress is
     * copied only when stored, and diagnostics only when they are a threshold evaluation or a
     * historical comparison; any other kind leaves the field null.
     */
    static @Nullable LatestEvaluation toLatestEvaluation(@Nullable LatestAlertEvaluation evaluation) {
        if (evaluation == null) return null;
        var result = new LatestEvaluation();
        result.evaluatedAt = evaluation.evaluatedAt().toEpochMilli();
        result.windowStartInclusive = toEpochMilli(evaluation.windowStartInclusive());
        result.windowEndExclusive = toEpochMilli(evaluation.evaluationStamp().windowEndExclusive());
        var timezone = evaluation.evaluationStamp().monitoringTimezone();
        result.monitoringTimezone = timezone == null ? null : timezone.getId();
        result.configurationSnapshot = evaluation.evaluationStamp().configurationSnapshot();
        result.computationStatus = evaluation.computationStatus();
        result.unknownReason = evaluation.unknownReason();
        result.observedSeverity = evaluation.observedSeverity();
        result.healthyBucketCount = evaluation.healthyBucketCount();
        result.healthyBucketCountThreshold = evaluation.healthyBucketCountThreshold();
        result.autoCloseConditionMet = evaluation.autoCloseConditionMet();
        result.lastManualClosureAt = toEpochMilli(evaluation.lastManualClosureAt());
        result.awaitingHealthyObservation = evaluation.awaitingHealthyObservation();
        result.evaluationStoppedAt = toEpochMilli(evaluation.evaluationStoppedAt());
        var capturedProgress = evaluation.breachProgress();
        if (capturedProgress != null) {
            var progress = new BreachProgress();
            progress.warningBreachCount = capturedProgress.warningBreachCount();
            progress.criticalBreachCount = capturedProgress.criticalBreachCount();
            progress.warningBreachCountThreshold = capturedProgress.warningBreachCountThreshold();
            progress.criticalBreachCountThreshold = capturedProgress.criticalBreachCountThreshold();
            progress.lastBreachInterruptionUnavailableReason =
                    capturedProgress.lastBreachInterruptionUnavailableReason();
            progress.lastBreachInterruptionStartInclusive =
                    toEpochMilli(capturedProgress.lastBreachInterruptionStartInclusive());
            progress.lastBreachInterruptionEndExclusive =
                    toEpochMilli(capturedProgress.lastBreachInterruptionEndExclusive());
            result.breachProgress = progress;
        }
        if (evaluation.diagnostics() instanceof LatestAlertEvaluation.ThresholdEvaluation threshold) {
            result.diagnostics = toThresholdDiagnostics(evaluation, threshold);
        } else if (evaluation.diagnostics() instanceof LatestAlertEvaluation.HistoricalComparison comparison) {
            result.diagnostics = toHistoricalComparison(evaluation, comparison);
        }
        return result;
    }

    /**
     * Requires the evaluation stamp to have a window end and a time zone; Objects.requireNonNull
     * throws NullPointerException with the given message when either is missing. The window start
     * comes from the threshold record itself.
     */
    private static ThresholdDiagnostics toThresholdDiagnostics(
            LatestAlertEvaluation evaluation, LatestAlertEvaluation.ThresholdEvaluation threshold) {
        var captured = new ThresholdDiagnostics();
        captured.value = threshold.value;
        captured.windowStartInclusive = threshold.startInclusive.toEpochMilli();
        var endExclusive = Objects.requireNonNull(evaluation.evaluationStamp().windowEndExclusive(),
                "Threshold diagnostics require a period end");
        captured.windowEndExclusive = endExclusive.toEpochMilli();
        captured.monitoringTimezone = Objects.requireNonNull(evaluation.evaluationStamp().monitoringTimezone(),
                "Threshold diagnostics require a timezone").getId();
        captured.breachDirection = threshold.breachDirection;
        captured.warningThreshold = threshold.warningThreshold;
        captured.criticalThreshold = threshold.criticalThreshold;
        captured.unit = threshold.unit;
        captured.aggregation = threshold.aggregation;
        captured.bucketCount = threshold.bucketCount;
        return captured;
    }

    private static HistoricalComparison toHistoricalComparison(
            LatestAlertEvaluation evaluation, LatestAlertEvaluation.HistoricalComparison comparison) {
        var captured = new HistoricalComparison();
        // A fresh policy is created, so any field this method does not set keeps its default,
        // including aggregation for subjects outside the business. prefix.
        captured.policy = new AlertDetectionPolicy.BaselineDeviation();
        captured.aggregation = comparison.aggregation;
        // Only business subjects carry the aggregation on the policy itself.
        if (evaluation.loc().subjectId != null && evaluation.loc().subjectId.startsWith("business.")) {
            captured.policy.aggregation = comparison.aggregation;
        }
        captured.policy.changeDirection = comparison.changeDirection;
        captured.policy.recentBucketCount = comparison.recentBucketCount;
        captured.policy.baselineBucketCount = comparison.baselineBucketCount;
        captured.policy.warningChangePercentThreshold = comparison.warningChangePercentThreshold;
        captured.policy.criticalChangePercentThreshold = comparison.criticalChangePercentThreshold;
        captured.unit = comparison.unit;
        captured.sampleCountUnit = SampleCountUnit.OBSERVATIONS;
        var timezone = Objects.requireNonNull(evaluation.evaluationStamp().monitoringTimezone(),
                "A historical comparison requires its monitoring timezone");
        var endExclusive = Objects.requireNonNull(evaluation.evaluationStamp().windowEndExclusive(),
                "A historical comparison requires its evaluated bucket end");
        // The recent window runs from recentStartInclusive to the stamp's end, and the baseline
        // from baselineStartInclusive up to recentStartInclusive, so the two are adjacent. With
        // baseline start 00:00, recent start 06:00 and end 07:00, they cover 00:00 to 06:00 and
        // 06:00 to 07:00. Neither has a latest source timestamp, and both use evaluatedAt as their
        // computed time.
        captured.recent = new AlertObservation(
                new AlertEvaluationEvidence.Observation(comparison.recentValue, null,
                        new AlertEvaluationEvidence.Window(comparison.recentStartInclusive, endExclusive, timezone),
                        comparison.recentSampleCount),
                evaluation.evaluatedAt());
        captured.baseline = new AlertObservation(
                new AlertEvaluationEvidence.Observation(comparison.baselineValue, null,
                        new AlertEvaluationEvidence.Window(comparison.baselineStartInclusive,
                                comparison.recentStartInclusive, timezone),
                        comparison.baselineSampleCount),
                evaluation.evaluatedAt());
        return captured;
    }

    /**
     * Null stays null; the two supported stored evidence types map to their public subclasses, and
     * any other type raises IllegalArgumentException naming its class.
     */
    @Nullable AlertEvidence toEvidence(@Nullable AlertEvaluationEvidence persistedEvidence) {
        if (persistedEvidence == null) return null;
        if (persistedEvidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence metric) {
            return new TimeBucketedMetricEvidence(metric);
        }
        if (persistedEvidence instanceof AlertEvaluationEvidence.AgentReviewEvidence review) {
            return new AgentReviewEvidence(review);
        }
        throw new IllegalArgumentException("Unsupported alert evaluation evidence type: "
                + persistedEvidence.getClass().getName());
    }

    private static @Nullable Long toEpochMilli(@Nullable Instant timestamp) {
        return timestamp == null ? null : timestamp.toEpochMilli();
    }

    /**
     * Zero and negative limits are rejected; null becomes 100 and larger values are capped, so 50
     * stays 50 and 5000 becomes 1000.
     */
    private int resolveResultLimit(@Nullable Integer requestedLimit) {
        if (requestedLimit != null && requestedLimit <= 0) {
            throw new IllegalArgumentException("limit must be positive");
        }
        return requestedLimit == null ? DEFAULT_RESULT_LIMIT : Math.min(requestedLimit, MAX_RESULT_LIMIT);
    }
}
