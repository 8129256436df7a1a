/*
 * Builds the alert-occurrence views for an agent: paged lists, single occurrences, paged
 * histories, and the reporters and configuration-drift flags shown beside open occurrences. list
 * and get read occurrences, lifecycle events, latest evaluations and latest evidence from
 * AlertingStateRepository, then toOccurrence merges them into an Occurrence. For metric evidence,
 * toOccurrence also derives the chart range in the monitoring timezone. attachReporters reads
 * settings, infrastructures and agents into a ReporterSnapshot inside one read transaction, then
 * resolves configurations from that snapshot after the transaction closes. Paged calls fetch one
 * row more than PAGE_SIZE so the extra row can signal that more results exist.
 */
package com.daltetra.dip.mira.alerting;

import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.MiraAgentsDAO;
import com.daltetra.dip.mira.MiraGlobalAlertingSettingsDAO;
import com.daltetra.dip.mira.MiraInfrasDAO;
import com.daltetra.dip.mira.MiraSettingsDAO;
import com.daltetra.dip.mira.TimeBucket;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.mira.datamodel.KnownAgent;
import com.daltetra.dip.mira.datamodel.MiraAgentScope;
import com.daltetra.dip.mira.datamodel.MiraGlobalAlertingSettings;
import com.daltetra.dip.mira.datamodel.MiraSettings;
import com.daltetra.dip.mira.infras.AbstractMiraInfra;
import com.daltetra.dip.mira.storage.alerting.AlertingStateRepository;
import com.daltetra.dip.server.services.TransactionService;
import com.daltetra.dip.transactions.ifaces.Transaction;
import com.daltetra.j2ts.annotations.UIModel;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MiraAlertOccurrencesService {
    /**
     * Page length for lists and histories. Queries ask for PAGE_SIZE + 1 rows and return only
     * PAGE_SIZE of them, so the extra row just sets hasMore.
     */
    private static final int PAGE_SIZE = 100;

    @Autowired
    private MiraSettingsDAO settingsDAO;

    @Autowired
    private MiraGlobalAlertingSettingsDAO globalAlertingSettingsDAO;

    @Autowired
    private MiraInfrasDAO infrasDAO;

    @Autowired
    private MiraAgentsDAO agentsDAO;

    @Autowired
    private AlertConfigurationResolutionService resolutionService;

    @Autowired
    private TransactionService transactionService;

    @Autowired
    private AlertingStateRepository repository;

    @Autowired
    private MiraAlertsService alertsService;

    /**
     * Occurrence view model, filled by toOccurrence and optionally by attachReporters. Evaluation
     * fields are set only for open metric and review occurrences. AI occurrences carry only the
     * summary and a UTC timezone.
     */
    @UIModel
    public static class Occurrence extends MiraAlertsService.AlertSummary {
        public List<AlertConfiguration.ReporterHead> reporters = new ArrayList<>();
        public @Nullable String reviewName;

        public MiraAlertsService.AlertHistoryEvent opening;
        public MiraAlertsService.AlertHistoryEvent lastEvent;
        public MiraAlertsService.@Nullable AlertHistoryEvent acknowledgement;
        public MiraAlertsService.@Nullable AlertHistoryEvent lastEvidenceEvent;
        public String timezone;
        public long chartStart;
        public long chartEnd;

        public @Nullable Long lastEvaluatedAt;
        public @Nullable Long evaluatedWindowEnd;
        public MiraAlertsService.@Nullable AlertEvidence latestEvidence;
        /** Start of the evaluated window, when known. */
        public @Nullable Long evaluatedWindowStart;
        public @Nullable TimeBucket granularity;
        public @Nullable DayOfWeek weekStartDay;
        public boolean latestEvaluationMatchesEvidence;
        public @Nullable Boolean configurationUnchanged;
        public MiraAlertsService.@Nullable LatestEvaluation latestEvaluation;
        /** True when the alert was closed manually and a healthy observation is still awaited. */
        public boolean awaitingHealthyObservation;
    }

    /**
     * One page of occurrences. openCount and closedCount come from the repository for the agent,
     * not from the alerts on this page.
     */
    @UIModel
    public static class OccurrencePage {
        public List<Occurrence> alerts = new ArrayList<>();
        public long openCount;
        public long closedCount;
        public boolean hasMore;
    }

    @UIModel
    public static class MetricPoint {
        public long timestamp;
        public @Nullable Double value;
        public boolean partial;
    }

    @UIModel
    public static class MetricHistory {
        public List<MetricPoint> points = new ArrayList<>();
        public @Nullable Long nextStart;
        public boolean sourceUnavailable;
    }

    /** Returns one page of an agent's occurrences, along with the open and closed totals. */
    public OccurrencePage list(AgentRef agentRef, AlertOccurrenceState state, @Nullable Long before,
                               @Nullable String beforeId, String search, List<String> matchingMetricIds,
                               AlertOccurrenceSort sortBy, boolean ascending,
                               @Nullable String beforeSortValue) throws Exception {
        // A cursor needs both a timestamp and an ID, or neither.
        validateCursor(before, beforeId);
        // For any sort other than OPENED, the timestamp and ID alone cannot place the cursor, so
        // the value of the sorted column must be passed as well.
        if (before != null && sortBy != AlertOccurrenceSort.OPENED && beforeSortValue == null) {
            throw new IllegalArgumentException("The cursor sort value is required");
        }
        // Asks for PAGE_SIZE + 1 rows so the presence of a 101st row can be detected without a
        // separate count query.
        var page = repository.listAgentOccurrences(agentRef, state,
                before == null ? null : Instant.ofEpochMilli(before), beforeId, PAGE_SIZE + 1, search,
                matchingMetricIds, sortBy, ascending, beforeSortValue);
        var events = page.events().stream().collect(Collectors.groupingBy(
                AlertLifecycleEvent::occurrenceId));
        // Keyed by location, assuming one latest evaluation per location; Collectors.toMap throws
        // IllegalStateException on a duplicate key.
        var evaluations = page.evaluations().stream().collect(Collectors.toMap(
                LatestAlertEvaluation::loc, evaluation -> evaluation));
        var response = new OccurrencePage();
        response.openCount = page.openCount();
        response.closedCount = page.closedCount();
        // For example, 101 rows returned means hasMore is true and only the first 100 are mapped
        // below. Exactly 100 rows means hasMore is false.
        response.hasMore = page.alerts().size() > PAGE_SIZE;
        for (var alert : page.alerts().subList(0, Math.min(PAGE_SIZE, page.alerts().size()))) {
            response.alerts.add(
                    toOccurrence(alert, events.get(alert.occurrence().id()),
                            evaluations.get(alert.occurrence().loc()),
                            page.latestEvidence().get(alert.occurrence().id())));
        }
        return response;
    }

    /**
     * Single-occurrence counterpart of list: loads the same three inputs for one occurrence
     * straight from the repository instead of from a page query.
     */
    public Occurrence get(AlertOccurrenceWithObservationStatus alert) throws Exception {
        return toOccurrence(alert, repository.getOccurrenceSummaryEvents(alert.occurrence().id()),
                repository.getLatestEvaluation(alert.occurrence().loc()).orElse(null),
                repository.getOccurrenceLatestEvidence(alert.occurrence().id()));
    }

    /**
     * Sets configurationUnchanged and reporters on non-AI occurrences. Only open occurrences whose
     * location still has an applicable configuration get reporters. All database reads happen
     * inside one read transaction, and resolution then works only on the in-memory snapshot.
     */
    public void attachReporters(List<Occurrence> occurrences) throws Exception {
        List<ResolvedAlertLoc> locations = new ArrayList<>();
        for (var occurrence : occurrences) {
            // AI occurrences have no owning agent configuration, so they are left out of the owner
            // lookup.
            if (occurrence.loc.type != AlertType.AI) {
                locations.add(occurrence.loc);
            }
        }
        ReporterSnapshot snapshot;
        // Reading the settings, scopes, infrastructures and agents under one read transaction
        // gives a consistent view of all of them. The transaction ends before resolution, which
        // needs no further database access.
        try (Transaction ignored = transactionService.beginRead()) {
            snapshot = readReporterSnapshot();
            readReporterOwners(snapshot, locations);
        }
        var scopes = resolutionService.snapshotScopeAlertConfigurations(
                snapshot.scopes(), snapshot.settings());
        Map<ResolvedAlertLoc, AlertConfigurationResolutionService.ResolvedConfiguration> resolved = new HashMap<>();
        Map<ResolvedAlertLoc, AlertConfiguration> configurations = new HashMap<>();
        // Each agent is resolved once, however many of its occurrences are in the list.
        for (var entry : snapshot.agents().entrySet()) {
            var agent = entry.getValue();
            if (agent == null) {
                // The agent or its infrastructure no longer exists.
                continue;
            }
            // A non-null agent implies its infrastructure was found, because readReporterOwners
            // stores a null agent whenever the infrastructure is missing.
            var infrastructure = snapshot.infrastructures().get(entry.getKey().infraName());
            var applicable = resolutionService.findApplicableConfigurations(
                    snapshot.settings(), snapshot.globalAlertingSettings(), infrastructure,
                    agent, scopes);
            // configurations keeps every applicable configuration by location, while resolved
            // below keeps only enabled ones. Reporters therefore follow applicability, and the
            // unchanged flag follows the enabled configuration.
            for (var configuration : applicable) {
                configurations.put(configuration.locForAgent(infrastructure.name, agent.id),
                        configuration.configuration());
            }
            var resolution = resolutionService.resolveApplicableConfigurations(
                    infrastructure, agent, snapshot.settings(), applicable, true);
            for (var configuration : resolution.enabledConfigurations()) {
                resolved.put(configuration.loc(), configuration);
            }
        }
        for (var occurrence : occurrences) {
            if (occurrence.loc.type == AlertType.AI) continue;
            var current = resolved.get(occurrence.loc);
            // Compare only evaluation-changing parameters.
            if (occurrence.opening != null && occurrence.opening.evidence != null) {
                // Stays null when the opening has no evidence. It is false when the location has
                // no enabled configuration now, when evaluation parameters differ, or when
                // time-bucketed evidence was computed in a timezone other than the current
                // settings timezone.
                occurrence.configurationUnchanged = current != null
                        && occurrence.opening.evidence.configurationSnapshot.hasSameParameters(
                            current.snapshot())
                        && (!(occurrence.opening.evidence instanceof MiraAlertsService.TimeBucketedMetricEvidence metric)
                            || snapshot.settings().timezone.equals(metric.monitoringTimezone));
            }
            var configuration = configurations.get(occurrence.loc);
            // Closed occurrences, and locations that no longer have an applicable configuration,
            // keep their existing reporter list.
            if (occurrence.state != AlertOccurrenceState.OPEN || configuration == null) {
                continue;
            }
            // Global reporters are inserted first, and putIfAbsent then adds configuration
            // reporters only for new IDs, so a global reporter wins on a duplicate ID. HashMap
            // gives no order, so the reporter list order is unspecified.
            Map<String, AlertConfiguration.ReporterHead> heads = new HashMap<>();
            for (var reporter : snapshot.globalAlertingSettings().alertReporters.values()) {
                heads.put(reporter.id, new AlertConfiguration.ReporterHead(reporter));
            }
            for (var reporter : configuration.reporters) {
                heads.putIfAbsent(reporter.id, new AlertConfiguration.ReporterHead(reporter));
            }
            // List.copyOf leaves an unmodifiable list on the occurrence.
            occurrence.reporters = List.copyOf(heads.values());
        }
    }

    /**
     * Shared state for reporter resolution. The two maps are mutable caches keyed by
     * infrastructure name and AgentRef, where a null value records that the item was looked up and
     * not found.
     */
    public record ReporterSnapshot(MiraSettings settings,
                                   MiraGlobalAlertingSettings globalAlertingSettings,
                                   List<MiraAgentScope> scopes,
                                   Map<String, AbstractMiraInfra> infrastructures,
                                   Map<AgentRef, KnownAgent> agents) {
    }

    /**
     * Reads the global configuration; the infrastructure and agent maps start empty
     * and are filled by {@link #readReporterOwners}.
     */
    public ReporterSnapshot readReporterSnapshot() throws Exception {
        // Does not open a transaction itself. attachReporters calls it inside a read transaction,
        // and other callers are expected to do the same.
        return new ReporterSnapshot(settingsDAO.getUnsafe(), globalAlertingSettingsDAO.getUnsafe(),
                resolutionService.readScopeAlertConfigurationsUnsafe_T(), new HashMap<>(),
                new HashMap<>());
    }

    /**
     * Loads each distinct infrastructure and agent at most once into the snapshot maps. It skips
     * AI locations and records a null agent without querying when the infrastructure does not
     * exist.
     */
    public void readReporterOwners(ReporterSnapshot snapshot,
                                   List<ResolvedAlertLoc> locations) throws Exception {
        for (var loc : locations) {
            if (loc.type == AlertType.AI) continue;
            var target = new AgentRef(loc.infraName, loc.agentId);
            // containsKey is used instead of get, so an agent already cached as null is not looked
            // up again.
            if (snapshot.agents().containsKey(target)) continue;
            if (!snapshot.infrastructures().containsKey(target.infraName())) {
                snapshot.infrastructures().put(
                        target.infraName(), infrasDAO.getOrNullUnsafe(target.infraName()));
            }
            var infra = snapshot.infrastructures().get(target.infraName());
            snapshot.agents().put(target, infra == null
                    ? null
                    : agentsDAO.getOrNullUnsafe(target.infraName(), target.agentId()));
        }
    }

    /**
     * Resolves the configuration of each location, looking up the applicable
     * configurations only once per agent.
     */
    public Map<ResolvedAlertLoc, AlertConfiguration> resolveReporterConfigurations(
            List<ResolvedAlertLoc> locations, ReporterSnapshot snapshot) throws Exception {
        // Works only from the snapshot, so readReporterOwners must already have filled it for
        // these locations. An agent absent from the map is treated like one that was not found.
        var settings = snapshot.settings();
        var scopes = resolutionService.snapshotScopeAlertConfigurations(
                snapshot.scopes(), settings);
        Map<AgentRef, Map<ResolvedAlertLoc, AlertConfiguration>> configurations = new HashMap<>();
        Map<ResolvedAlertLoc, AlertConfiguration> result = new HashMap<>();
        for (var loc : locations) {
            if (loc.type == AlertType.AI) continue;
            var target = new AgentRef(loc.infraName, loc.agentId);
            // The cache is per agent: for example, three locations of one agent trigger a single
            // findApplicableConfigurations call. An unknown agent caches an empty map.
            if (!configurations.containsKey(target)) {
                var infrastructure = snapshot.infrastructures().get(target.infraName());
                var agent = snapshot.agents().get(target);
                Map<ResolvedAlertLoc, AlertConfiguration> byLocation = new HashMap<>();
                if (agent != null) {
                    for (var configuration : resolutionService.findApplicableConfigurations(
                            settings, snapshot.globalAlertingSettings(), infrastructure, agent,
                            scopes)) {
                        byLocation.put(configuration.locForAgent(target.infraName(), target.agentId()),
                                configuration.configuration());
                    }
                }
                configurations.put(target, byLocation);
            }
            var configuration = configurations.get(target).get(loc);
            // Locations with no applicable configuration are absent from the result rather than
            // mapped to null.
            if (configuration != null) result.put(loc, configuration);
        }
        return result;
    }

    /** Returns one page of an occurrence's history, merging lifecycle events and reporter results. */
    public MiraAlertsService.AlertHistoryResponse history(String alertId, @Nullable Long before,
                                        @Nullable String beforeId) throws Exception {
        // Both queries use the same cursor and the same PAGE_SIZE + 1 limit. combineHistory then
        // interleaves the two sources and cuts the merged list to one page, deciding hasMore.
        validateCursor(before, beforeId);
        var events = repository.getOccurrenceHistoryPage(alertId,
                before == null ? null : Instant.ofEpochMilli(before), beforeId, PAGE_SIZE + 1);
        var results = repository.getReporterResults(alertId,
                before == null ? null : Instant.ofEpochMilli(before), beforeId, PAGE_SIZE + 1);
        var page = alertsService.combineHistory(alertId, events, results, PAGE_SIZE);
        var response = new MiraAlertsService.AlertHistoryResponse();
        response.hasMore = page.hasMore;
        response.entries = page.entries;
        return response;
    }

    /**
     * Rejects a half-given cursor. For example, before=5 with beforeId=null throws, both null
     * passes, and a blank beforeId throws even when before is set.
     */
    private void validateCursor(@Nullable Long before, @Nullable String beforeId) {
        if ((before == null) != (beforeId == null) || beforeId != null && beforeId.isBlank()) {
            throw new IllegalArgumentException("Both cursor timestamp and ID are required");
        }
    }

    Occurrence toOccurrence(AlertOccurrenceWithObservationStatus alert, List<AlertLifecycleEvent> events,
                            @Nullable LatestAlertEvaluation evaluation,
                            @Nullable AlertEvaluationEvidence latestEvidence) {
        // AI occurrences carry no lifecycle or metric details here, only the summary in UTC.
        if (alert.occurrence().loc().type == AlertType.AI) {
            var response = new Occurrence();
            alertsService.populateAlertSummary(response, alert);
            response.timezone = "UTC";
            return response;
        }
        // Sorting by timestamp, then ID, gives a stable order even for equal timestamps, so the
        // loop below always ends on the same latest event.
        var ordered = events.stream()
                .sorted(Comparator.comparing(AlertLifecycleEvent::timestamp)
                        .thenComparing(AlertLifecycleEvent::id))
                .toList();
        var response = new Occurrence();
        alertsService.populateAlertSummary(response, alert);
        // True only when the current closure is the manual one the evaluation is waiting on. For
        // example, closedAt 1000 and lastManualClosureAt 1000 gives true, while a later automatic
        // close at 2000 gives false. closedAt is unboxed for the comparison after the null check.
        response.awaitingHealthyObservation = evaluation != null
                && evaluation.awaitingHealthyObservation()
                && response.closedAt != null
                && evaluation.lastManualClosureAt() != null
                && response.closedAt == evaluation.lastManualClosureAt().toEpochMilli();
        // Live evaluation data is shown only for open occurrences. Closed ones take their status
        // from their last lifecycle event further below.
        if (evaluation != null && response.state == AlertOccurrenceState.OPEN) {
            response.latestEvaluation = MiraAlertsService.toLatestEvaluation(evaluation);
            response.lastEvaluatedAt = evaluation.evaluatedAt().toEpochMilli();
            response.observedStatus = evaluation.observedStatus();
            var windowEnd = evaluation.evaluationStamp().windowEndExclusive();
            response.evaluatedWindowEnd = windowEnd == null ? null : windowEnd.toEpochMilli();
            response.unknownReason = evaluation.unknownReason();
        }
        for (var event : ordered) {
            var entry = alertsService.toHistoryEvent(event);
            // With several OPENED events, the latest one wins. Acknowledgement is filled only when
            // the occurrence records an acknowledgedAt, and then from either an explicit
            // acknowledgement or an automatic back-to-normal event.
            if (event.action() == AlertLifecycleEvent.Action.OPENED) response.opening = entry;
            if (alert.occurrence().acknowledgedAt() != null
                    && (event.action() == AlertLifecycleEvent.Action.ACKNOWLEDGED
                    || event.reason() == AlertLifecycleEvent.Reason.AUTOMATIC_BACK_TO_NORMAL)) {
                response.acknowledgement = entry;
            }
            if (event.evaluationEvidence() != null) {
                response.lastEvidenceEvent = entry;
            }
            response.lastEvent = entry;
        }
        // An occurrence with no events fails here with a NullPointerException that carries this
        // message.
        var lastEvent = java.util.Objects.requireNonNull(
                response.lastEvent, "An alert occurrence must have lifecycle history");
        // Relies on the history containing an OPENED event, since opening is dereferenced
        // directly.
        var openingEvidence = response.opening.evidence;
        // True only when the latest evaluation and the latest stored evidence used the same
        // evaluation parameters and, for time-bucketed evidence, the same monitoring timezone.
        response.latestEvaluationMatchesEvidence = evaluation != null && latestEvidence != null
                && evaluation.evaluationStamp().configurationSnapshot().hasSameParameters(
                            latestEvidence.configurationSnapshot())
                && (!(latestEvidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence metric)
                        || Objects.equals(evaluation.evaluationStamp().monitoringTimezone(),
                                metric.window.monitoringTimezone));
        // Checked only when assertions are enabled.
        assert openingEvidence != null : "OPENED events must carry evaluation evidence";
        // Overrides the summary status with the state recorded by the closing or last lifecycle
        // event.
        if (response.state == AlertOccurrenceState.CLOSED) {
            response.observedStatus = lastEvent.state.observedStatus();
            response.unknownReason = lastEvent.state.unknownReason();
        }
        // Any opening evidence that is not an agent review is cast to time-bucketed evidence, and
        // any other type throws ClassCastException.
        if (openingEvidence instanceof MiraAlertsService.AgentReviewEvidence) {
            return populateAgentReviewDetails(response, latestEvidence);
        }
        return populateTimeBucketedDetails(response,
                (MiraAlertsService.TimeBucketedMetricEvidence) openingEvidence, latestEvidence, evaluation);
    }

    private Occurrence populateAgentReviewDetails(Occurrence response,
                                                  @Nullable AlertEvaluationEvidence latestEvidence) {
        // Evidence is hidden while the observation is UNKNOWN, so stale evidence is not presented
        // as current.
        response.latestEvidence = response.observedStatus == LatestAlertEvaluation.ObservationStatus.UNKNOWN
                ? null
                : alertsService.toEvidence(latestEvidence);
        response.timezone = "UTC";
        return response;
    }

    private Occurrence populateTimeBucketedDetails(
            Occurrence response, MiraAlertsService.TimeBucketedMetricEvidence openingEvidence,
            @Nullable AlertEvaluationEvidence latestEvidence,
            @Nullable LatestAlertEvaluation evaluation) {
        // The latest evidence must exist and be time-bucketed, or this throws. Granularity,
        // timezone and week start come from the latest evidence, not the opening.
        var periodEvidence = (MiraAlertsService.TimeBucketedMetricEvidence) java.util.Objects.requireNonNull(
                alertsService.toEvidence(latestEvidence), "An alert occurrence must retain its latest available evidence");
        MiraAlertsService.AlertEvidence lastEvidence = null;
        if (response.lastEvidenceEvent != null) {
            lastEvidence = response.lastEvidenceEvent.evidence;
            assert lastEvidence != null : "The last evidence event must carry evaluation evidence";
        }
        var settings = periodEvidence.evaluationSettings;
        var timeBucket = java.util.Objects.requireNonNull(
                settings.granularity, "Metric alert evidence must have a time bucket");
        response.latestEvidence = response.observedStatus == LatestAlertEvaluation.ObservationStatus.UNKNOWN
                ? null
                : periodEvidence;
        response.timezone = periodEvidence.monitoringTimezone == null
                ? "UTC"
                : periodEvidence.monitoringTimezone;
        response.granularity = timeBucket;
        response.weekStartDay = periodEvidence.weekStartDay;
        // When evidence is shown, its window is used. Otherwise the window start comes from the
        // live evaluation, but only when an evaluated end was set and the evaluation used the same
        // parameters and timezone as the evidence.
        if (response.latestEvidence != null) {
            response.evaluatedWindowStart = periodEvidence.windowStartInclusive;
            response.evaluatedWindowEnd = periodEvidence.windowEndExclusive;
        } else if (response.evaluatedWindowEnd != null && evaluation != null
                && periodEvidence.configurationSnapshot.hasSameParameters(
                            evaluation.evaluationStamp().configurationSnapshot())
                && ZoneId.of(response.timezone).equals(evaluation.evaluationStamp().monitoringTimezone())) {
            var windowStart = evaluation.windowStartInclusive();
            response.evaluatedWindowStart = windowStart == null ? null : windowStart.toEpochMilli();
        }
        var zoneId = ZoneId.of(response.timezone);
        // Monday is the default when the evidence gives no week start.
        var weekStartDay = response.weekStartDay == null ? DayOfWeek.MONDAY : response.weekStartDay;
        // Start of the current bucket; the chart never extends past it.
        var currentBucketStart = timeBucket.truncateToBucketStart(Instant.now(), zoneId, weekStartDay);

        // Show three buckets before the opening bucket.
        var openingWindowStart = openingEvidence.windowStartInclusive;
        var openingPoint = Instant.ofEpochMilli(openingWindowStart);
        var chartStart = timeBucket.truncateToBucketStart(openingPoint, zoneId, weekStartDay);
        // Stepping back 1 ms and truncating moves to the previous bucket even when buckets differ
        // in length. For example, with hourly buckets an opening window at 14:20 truncates to
        // 14:00, then goes to 13:00, 12:00 and finally 11:00.
        for (int i = 0; i < 3; i++) {
            chartStart = timeBucket.truncateToBucketStart(
                    chartStart.minusMillis(1), zoneId, weekStartDay);
        }
        // Extend the chart so it covers the observation and baseline windows of evidence
        // with the same granularity.
        for (var evidence : List.of(openingEvidence, periodEvidence)) {
            // Evidence with a different granularity is ignored, because its windows would not line
            // up with this chart's buckets. This loop can only move the start earlier.
            if (evidence.evaluationSettings.granularity != timeBucket) {
                continue;
            }
            var sourceStart = evidence.observation.windowStartInclusive;
            if (evidence.baseline != null) {
                sourceStart = Math.min(sourceStart, evidence.baseline.windowStartInclusive);
            }
            var sourceBucket = timeBucket.truncateToBucketStart(
                    Instant.ofEpochMilli(sourceStart), zoneId, weekStartDay);
            if (sourceBucket.isBefore(chartStart)) chartStart = sourceBucket;
        }
        // An open alert's chart ends with the current bucket. A closed one ends at its closing
        // bucket, or two buckets after the recovery window if later, never past the current bucket.
        response.chartStart = chartStart.toEpochMilli();
        var lastBucketStart = currentBucketStart;
        // For example, with hourly buckets, a close at 15:30 gives 15:00. A recovery window
        // starting at 14:10 gives 14:00, and two bucket ends later 16:00, which is later and is
        // kept. That value is then capped at the current bucket.
        if (response.closedAt != null) {
            lastBucketStart = timeBucket.truncateToBucketStart(
                    Instant.ofEpochMilli(response.closedAt), zoneId, weekStartDay);
            // The recovery extension applies only when the occurrence recovered and its last
            // evidence event is time-bucketed.
            if (response.recoveredAt != null
                    && lastEvidence instanceof MiraAlertsService.TimeBucketedMetricEvidence recoveryEvidence) {
                var recoveryWindowStart = recoveryEvidence.windowStartInclusive;
                var afterRecovery = timeBucket.truncateToBucketStart(
                        Instant.ofEpochMilli(recoveryWindowStart), zoneId, weekStartDay);
                for (int i = 0; i < 2; i++) {
                    afterRecovery = timeBucket.getBucketEndExclusive(afterRecovery, zoneId);
                }
                if (afterRecovery.isAfter(lastBucketStart)) lastBucketStart = afterRecovery;
            }
            if (lastBucketStart.isAfter(currentBucketStart)) lastBucketStart = currentBucketStart;
        }
        // chartEnd is exclusive, the end of the last bucket. In the example above that is 17:00
        // unless the cap moved the last bucket earlier.
        response.chartEnd = timeBucket.getBucketEndExclusive(lastBucketStart, zoneId).toEpochMilli();
        return response;
    }
}
