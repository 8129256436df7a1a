/*
 * Stores and changes alerting state in a SQLite-backed store: the latest evaluation for each alert
 * location, alert occurrences, their lifecycle events and reporter results. Reads open their own
 * connection and delegate to a table object. Writes go through writeResult, which holds the
 * store's write lock, commits or rolls back, and may then run a throttled deletion of expired
 * closed alerts. Evaluation writes first reject stale or conflicting stamps, then save the
 * evaluation and persist any occurrence transition with its lifecycle events. Event times are kept
 * strictly after the evaluation's last update.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.AgentRef;
import com.daltetra.dip.mira.alerting.AlertConfigurationOriginType;
import com.daltetra.dip.mira.alerting.AlertConfigurationSnapshot;
import com.daltetra.dip.mira.alerting.AlertEvaluationApplicationOutcome;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertEvaluationStamp;
import com.daltetra.dip.mira.alerting.AlertLifecycleActor;
import com.daltetra.dip.mira.alerting.AlertLifecycleEvent;
import com.daltetra.dip.mira.alerting.AlertOccurrence;
import com.daltetra.dip.mira.alerting.AlertOccurrenceSort;
import com.daltetra.dip.mira.alerting.AlertOccurrenceState;
import com.daltetra.dip.mira.alerting.AlertOccurrenceWithObservationStatus;
import com.daltetra.dip.mira.alerting.AlertReporterResult;
import com.daltetra.dip.mira.alerting.AlertSeverity;
import com.daltetra.dip.mira.alerting.AlertStateSnapshot;
import com.daltetra.dip.mira.alerting.AlertType;
import com.daltetra.dip.mira.alerting.LatestAlertEvaluation;
import com.daltetra.dip.mira.alerting.ResolvedAlertLoc;
import com.daltetra.dip.mira.alerting.TimeBucketedAlertEvaluation;
import com.daltetra.dip.mira.alerting.ai.AIAlertAnalysis;
import com.daltetra.dip.mira.datamodel.AlertConfiguration;
import com.daltetra.dip.server.services.MiraSettingsService;
import com.daltetra.dip.utils.DKULogger;
import com.google.common.base.Preconditions;

import java.sql.SQLException;
import java.time.Instant;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

/**
 * Spring creates one instance by default, so the retention-cleanup timestamp below is shared by
 * every caller of this bean and throttles cleanup across all threads using it.
 */
@Service
public class AlertingStateRepository {
	/**
	 * Minimum gap between retention cleanup attempts, one hour in nanoseconds. It is compared with
	 * differences of System.nanoTime values, never with wall-clock time.
	 */
	private static final long RETENTION_CLEANUP_INTERVAL_NANOS = TimeUnit.HOURS.toNanos(1);
	/**
	 * Limits how many expired closed occurrences one cleanup run deletes. The same size also
	 * splits ID lists passed to table queries, for example 1200 IDs become three queries of 500,
	 * 500 and 200.
	 */
	private static final int RETENTION_CLEANUP_BATCH_SIZE = 500;

	/**
	 * Supplies every connection and the write lock used by the write paths and by cleanup.
	 */
	private final MiraAlertingSQLiteStore store;
	private final LatestAlertEvaluationsTable latestEvaluationsTable;
	private final AlertOccurrencesTable occurrencesTable;
	private final AlertLifecycleEventsTable lifecycleEventsTable;

	private final AlertReporterResultsTable reporterResultsTable;
	private final MiraSettingsService settingsService;
	/**
	 * Starts one interval in the past, so the very first successful write finds a gap equal to the
	 * interval, which is not less than it, and is allowed to run cleanup.
	 */
	private final AtomicLong lastRetentionCleanupAttemptAtNanos =
			new AtomicLong(System.nanoTime() - RETENTION_CLEANUP_INTERVAL_NANOS);

	public AlertingStateRepository(@NonNull MiraAlertingSQLiteStore store,
			@NonNull LatestAlertEvaluationsTable latestEvaluationsTable,
			@NonNull AlertOccurrencesTable occurrencesTable,
			@NonNull AlertLifecycleEventsTable lifecycleEventsTable,
			@NonNull AlertReporterResultsTable reporterResultsTable,
			@NonNull MiraSettingsService settingsService) {
		this.store = store;
		this.latestEvaluationsTable = latestEvaluationsTable;
		this.occurrencesTable = occurrencesTable;
		this.lifecycleEventsTable = lifecycleEventsTable;
		this.reporterResultsTable = reporterResultsTable;
		this.settingsService = settingsService;
	}

	/**
	 * Public read with its own connection and no write lock; the private overload does the
	 * chunking.
	 */
	public List<LatestAlertEvaluation> listLatestEvaluationsForAlerts(List<String> alertIds) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return listLatestEvaluationsForAlerts(connection, alertIds);
		}
	}

	/**
	 * Queries the latest evaluations in chunks of at most 500 IDs and concatenates the results in
	 * chunk order. For 1001 IDs the offsets are 0, 500 and 1000, and the last sublist holds a
	 * single ID. An empty list runs no query and returns an empty list; duplicate IDs are passed
	 * through unchanged.
	 */
	private List<LatestAlertEvaluation> listLatestEvaluationsForAlerts(SQLConnectionWrapper connection, List<String> alertIds)
			throws Exception {
		List<LatestAlertEvaluation> evaluations = new ArrayList<>();
		for (int offset = 0; offset < alertIds.size(); offset += RETENTION_CLEANUP_BATCH_SIZE) {
			evaluations.addAll(latestEvaluationsTable.listForOccurrences(connection,
					alertIds.subList(offset, Math.min(offset + RETENTION_CLEANUP_BATCH_SIZE, alertIds.size()))));
		}
		return evaluations;
	}

	/**
	 * Pairs an open occurrence with whether its lifecycle history shows human activity, as
	 * reported by the lifecycle events table.
	 */
	public record OpenAlert(AlertOccurrence occurrence, boolean humanModified) {
	}

	/**
	 * Runs one human-activity query per open alert, all on the same connection and without the
	 * write lock.
	 */
	public List<OpenAlert> listOpenAlerts(AgentRef agent) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			List<OpenAlert> result = new ArrayList<>();
			for (AlertOccurrenceWithObservationStatus alert : occurrencesTable.listOpenForAgent(connection, agent)) {
				result.add(new OpenAlert(alert.occurrence(),
						lifecycleEventsTable.hasHumanActivity(connection, alert.occurrence().id())));
			}
			return result;
		}
	}

	/**
	 * Creates or updates an AI alert in one locked write and returns its ID. With a null
	 * occurrenceId a new occurrence gets a random UUID, an AI location with AGENT origin carrying
	 * the agent's infra name and agent ID, and is opened now. Otherwise the alert must be an open
	 * AI alert of this agent; its ID, location, open, recovery and acknowledgement times are kept
	 * while severity and analysis are replaced and closedAt is set to null. No lifecycle event is
	 * written on either path.
	 */
	public String saveAIAlert(AgentRef agent, @Nullable String occurrenceId, AlertSeverity severity,
			AIAlertAnalysis analysis) throws Exception {
		return writeResult(connection -> {
			// Only the creation branch uses this time, as the opening time.
			Instant now = Instant.now();
			AlertOccurrence occurrence;
			if (occurrenceId == null) {
				occurrence = new AlertOccurrence(UUID.randomUUID().toString(),
						new ResolvedAlertLoc(null, AlertType.AI, AlertConfigurationOriginType.AGENT, null, null,
								agent.infraName(), agent.agentId()),
						severity, now, null, null, null, analysis);
				// The stored observed status is derived from the severity, because an AI alert has
				// no evaluation to take it from.
				occurrencesTable.insert(connection, occurrence, LatestAlertEvaluation.ObservationStatus.forSeverity(severity));
			} else {
				// Throws IllegalArgumentException when the alert is missing, not AI, owned by
				// another agent or already closed; writeResult then rolls the transaction back.
				AlertOccurrence previous = getOpenAIAlert(connection, agent, occurrenceId);
				occurrence = new AlertOccurrence(previous.id(), previous.loc(), severity, previous.openedAt(),
						previous.recoveredAt(), previous.acknowledgedAt(), null, analysis);
				occurrencesTable.updateAIAnalysis(connection, occurrence);
			}
			return occurrence.id();
		});
	}

	/**
	 * Lets a user or API key close an AI alert and records who did it in a CLOSED event.
	 */
	public void closeAIAlertByHuman(String occurrenceId, AlertLifecycleActor actor) throws Exception {
		// Checked before the write starts, so a non-human actor fails without opening a connection
		// or taking the lock.
		Preconditions.checkArgument(actor.type() == AlertLifecycleActor.Type.USER
				|| actor.type() == AlertLifecycleActor.Type.API_KEY, "A human actor is required");
		write(connection -> {
			AlertOccurrence occurrence = occurrencesTable.getById(connection, occurrenceId)
					.orElseThrow(() -> new IllegalArgumentException("Alert does not exist: " + occurrenceId));
			// Agent ownership is not checked here, unlike the AI-driven close; any AI alert may be
			// closed by a human.
			Preconditions.checkArgument(occurrence.loc().type == AlertType.AI,
					"Only AI alerts can be manually closed here");
			// An already closed alert is left as is and gets no second event, so repeated requests
			// are harmless.
			if (occurrence.closedAt() != null) {
				return;
			}
			Instant now = Instant.now();
			// The occurrence passed through withEvaluationStopped(now) supplies the severity and
			// state recorded in the event snapshot. That snapshot takes its observed status from
			// the severity and has no unknown reason.
			AlertOccurrence updated = occurrence.withEvaluationStopped(now);
			occurrencesTable.update(connection, updated);
			lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(UUID.randomUUID().toString(),
					occurrenceId, now, AlertLifecycleEvent.Action.CLOSED, null, actor,
					new AlertStateSnapshot(LatestAlertEvaluation.ObservationStatus.forSeverity(updated.severity()), null,
							updated.severity(), updated.state()),
					null));
		});
	}

	/**
	 * Closes an open AI alert of this agent on the AI's behalf, setting both recovery and closure
	 * time to now and keeping acknowledgement and analysis. No lifecycle event is written.
	 */
	public void closeAIAlert(AgentRef agent, String occurrenceId) throws Exception {
		write(connection -> {
			AlertOccurrence occurrence = getOpenAIAlert(connection, agent, occurrenceId);
			// Any human activity on the alert makes this throw, which rolls back the transaction.
			Preconditions.checkArgument(!lifecycleEventsTable.hasHumanActivity(connection, occurrenceId),
					"Human-modified alerts cannot be closed by AI");
			Instant now = Instant.now();
			occurrencesTable.updateAIAnalysis(connection, new AlertOccurrence(occurrence.id(), occurrence.loc(),
					occurrence.severity(), occurrence.openedAt(), now, occurrence.acknowledgedAt(), now,
					occurrence.aiAnalysis()));
		});
	}

	/**
	 * Shared guard for AI-driven changes: the alert must exist, be of AI type, belong to exactly
	 * this infra name and agent ID, and still be open. Each failure throws
	 * IllegalArgumentException.
	 */
	private AlertOccurrence getOpenAIAlert(SQLConnectionWrapper connection, AgentRef agent, String occurrenceId)
			throws SQLException {
		AlertOccurrence occurrence = occurrencesTable.getById(connection, occurrenceId)
				.orElseThrow(() -> new IllegalArgumentException("Alert does not exist: " + occurrenceId));
		Preconditions.checkArgument(occurrence.loc().type == AlertType.AI
				&& agent.infraName().equals(occurrence.loc().infraName)
				&& agent.agentId().equals(occurrence.loc().agentId),
				"Only AI alerts belonging to the current agent can be changed");
		Preconditions.checkArgument(occurrence.closedAt() == null, "A closed AI alert cannot be changed");
		return occurrence;
	}

	/**
	 * Builds the acknowledgement event for an AI alert. The acknowledgement path handles AI alerts
	 * without looking up a latest evaluation, so the snapshot takes its observed status from the
	 * severity and has no unknown reason.
	 */
	private AlertLifecycleEvent aiAcknowledgementEvent(AlertOccurrence occurrence, Instant changedAt,
			AlertLifecycleActor actor, boolean acknowledged) {
		return new AlertLifecycleEvent(UUID.randomUUID().toString(), occurrence.id(), changedAt,
				acknowledged ? AlertLifecycleEvent.Action.ACKNOWLEDGED : AlertLifecycleEvent.Action.UNACKNOWLEDGED,
				null, actor, new AlertStateSnapshot(
						LatestAlertEvaluation.ObservationStatus.forSeverity(occurrence.severity()),
						null, occurrence.severity(), occurrence.state()),
				null);
	}

	/**
	 * Empty when no evaluation has ever been stored for the location.
	 */
	public Optional<LatestAlertEvaluation> getLatestEvaluation(@NonNull ResolvedAlertLoc loc) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return latestEvaluationsTable.getByLoc(connection, loc);
		}
	}

	/**
	 * Returns early without opening a connection for an empty input. It runs one lookup per
	 * location and silently skips locations without a row, so the result may be shorter than the
	 * input.
	 */
	public List<LatestAlertEvaluation> listLatestEvaluations(Collection<ResolvedAlertLoc> locations) throws Exception {
		List<LatestAlertEvaluation> evaluations = new ArrayList<>();
		if (locations.isEmpty()) {
			return evaluations;
		}
		try (SQLConnectionWrapper connection = store.openConnection()) {
			for (ResolvedAlertLoc location : locations) {
				latestEvaluationsTable.getByLoc(connection, location).ifPresent(evaluations::add);
			}
		}
		return evaluations;
	}

	/**
	 * One page of occurrences plus the events, evaluations and latest evidence for exactly those
	 * occurrences. Only listAgentOccurrences fills the two counts; listEstateOccurrences always
	 * passes zero.
	 */
	public record OccurrencePage(
			List<AlertOccurrenceWithObservationStatus> alerts,
			List<AlertLifecycleEvent> events,
			List<LatestAlertEvaluation> evaluations,
			Map<String, AlertEvaluationEvidence> latestEvidence,
			long openCount,
			long closedCount) {
	}

	/**
	 * Summary handed to the visitor of listEstateOccurrences for each estate occurrence the table
	 * visits.
	 */
	public record EstateOccurrenceSummary(AlertOccurrenceWithObservationStatus occurrence,
			LatestAlertEvaluation.ObservationStatus openingStatus) {
	}

	/**
	 * Write callback with no result, adapted to writeResult by write().
	 */
	@FunctionalInterface
	private interface SQLiteWriteOperation {
		void run(SQLConnectionWrapper connection) throws Exception;
	}

	/**
	 * Write callback whose value writeResult returns after a successful commit.
	 */
	@FunctionalInterface
	private interface SQLiteWriteResultOperation<T> {
		T run(SQLConnectionWrapper connection) throws Exception;
	}

	/**
	 * Unfiltered form: both the infra name and agent ID filters are passed as null.
	 */
	public long countNeedsAttention(Set<AgentRef> agentRefs) throws Exception {
		return countNeedsAttention(agentRefs, null, null);
	}

	public long countNeedsAttention(Set<AgentRef> agentRefs, @Nullable String infraName, @Nullable String agentId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.countNeedsAttention(connection, agentRefs, infraName, agentId);
		}
	}

	/**
	 * Read on its own connection; the grouping by agent is produced by the occurrences table.
	 */
	public Map<AgentRef, Set<String>> listEstateReviewSubjectIds(Set<AgentRef> agentRefs, @Nullable String infraName,
			@Nullable String agentId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.listEstateReviewSubjectIds(connection, agentRefs, infraName, agentId);
		}
	}

	/**
	 * Order matters: the visitor sees every estate occurrence first, and only afterwards is
	 * pageSelection asked for the page, so the supplier can choose from what the visitor gathered.
	 * Events, evaluations and evidence are then loaded for the chosen IDs in chunks of 500, all on
	 * one connection. Both counts are zero.
	 */
	public OccurrencePage listEstateOccurrences(Set<AgentRef> agentRefs, @Nullable String infraName,
			@Nullable String agentId, Consumer<EstateOccurrenceSummary> visitor,
			Supplier<List<AlertOccurrenceWithObservationStatus>> pageSelection) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			occurrencesTable.visitEstateOccurrences(connection, agentRefs, infraName, agentId, visitor);
			List<AlertOccurrenceWithObservationStatus> alerts = pageSelection.get();
			// IDs keep page order and duplicates, so each chunk mirrors the page.
			List<String> ids = alerts.stream().map(alert -> alert.occurrence().id()).toList();
			List<AlertLifecycleEvent> events = new ArrayList<>();
			List<LatestAlertEvaluation> evaluations = new ArrayList<>();
			Map<String, AlertEvaluationEvidence> evidence = new HashMap<>();
			// For example a page of 750 alerts runs each of the three related queries twice, for
			// 500 and then 250 IDs; evidence from later chunks overwrites equal keys in the map.
			for (int offset = 0; offset < ids.size(); offset += RETENTION_CLEANUP_BATCH_SIZE) {
				List<String> batch = ids.subList(offset, Math.min(offset + RETENTION_CLEANUP_BATCH_SIZE, ids.size()));
				events.addAll(lifecycleEventsTable.listSummaryEvents(connection, batch));
				evaluations.addAll(latestEvaluationsTable.listForOccurrences(connection, batch));
				evidence.putAll(occurrencesTable.listLatestEvidence(connection, batch));
			}
			return new OccurrencePage(alerts, events, evaluations, evidence, 0, 0);
		}
	}

	/**
	 * Fetches one cursor-based page of an agent's occurrences and loads their events, evaluations
	 * and evidence with the whole ID list in one query each, without chunking. The open and closed
	 * counts apply the search text and metric filters but ignore the cursor, state and sort.
	 */
	public OccurrencePage listAgentOccurrences(AgentRef agentRef, AlertOccurrenceState state,
			@Nullable Instant before, @Nullable String beforeId, int limit, String search,
			List<String> matchingMetricIds, AlertOccurrenceSort sortBy, boolean ascending,
			@Nullable String beforeSortValue) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			List<AlertOccurrenceWithObservationStatus> alerts = occurrencesTable.listForAgent(connection,
					agentRef, state, before, beforeId, limit, search, matchingMetricIds, sortBy, ascending,
					beforeSortValue);
			return new OccurrencePage(alerts,
					lifecycleEventsTable.listSummaryEvents(connection, alerts.stream().map(alert -> alert.occurrence().id()).toList()),
					latestEvaluationsTable.listForOccurrences(connection, alerts.stream().map(alert -> alert.occurrence().id()).toList()),
					occurrencesTable.listLatestEvidence(connection, alerts.stream().map(alert -> alert.occurrence().id()).toList()),
					occurrencesTable.countForAgent(connection, agentRef, AlertOccurrenceState.OPEN, search, matchingMetricIds),
					occurrencesTable.countForAgent(connection, agentRef, AlertOccurrenceState.CLOSED, search, matchingMetricIds));
		}
	}

	/**
	 * Same summary query as the page loaders, wrapped for a single alert.
	 */
	public List<AlertLifecycleEvent> getOccurrenceSummaryEvents(String alertId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return lifecycleEventsTable.listSummaryEvents(connection, List.of(alertId));
		}
	}

	/**
	 * Returns null when the evidence map has no entry for this alert.
	 */
	public @Nullable AlertEvaluationEvidence getOccurrenceLatestEvidence(String alertId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.listLatestEvidence(connection, List.of(alertId)).get(alertId);
		}
	}

	/**
	 * Cursor values and limit pass straight to the lifecycle events table.
	 */
	public List<AlertLifecycleEvent> getOccurrenceHistoryPage(String alertId, @Nullable Instant before,
			@Nullable String beforeId, int limit) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return lifecycleEventsTable.listHistoryPage(connection, alertId, before, beforeId, limit);
		}
	}

	/**
	 * Reporter results for one alert, paged by the same before time and ID cursor as the history.
	 */
	public List<AlertReporterResult> getReporterResults(String alertId, @Nullable Instant before,
			@Nullable String beforeId, int limit) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return reporterResultsTable.list(connection, alertId, before, beforeId, limit);
		}
	}

	/**
	 * Goes through writeResult so the insert takes the write lock, commits, and may trigger
	 * retention cleanup like any other write.
	 */
	public void recordReporterResult(AlertReporterResult result) throws Exception {
		writeResult(connection -> {
			reporterResultsTable.insert(connection, result);
			return null;
		});
	}

	/**
	 * Read-only search; all filters and the result limit are applied by the occurrences table.
	 */
	public List<AlertOccurrenceWithObservationStatus> searchAgentAlerts(@NonNull Set<AgentRef> agentRefs,
			@NonNull List<AlertOccurrenceState> states, boolean activeAlertsOnly,
			@Nullable List<AlertSeverity> severities, @Nullable List<String> configurationIds,
			@Nullable List<AlertConfigurationOriginType> origins, @Nullable Instant from, @Nullable Instant to,
			int resultLimit) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.searchAgentAlerts(connection, agentRefs, states, activeAlertsOnly, severities,
					configurationIds, origins, from, to, resultLimit);
		}
	}

	/**
	 * Empty when no occurrence has this ID.
	 */
	public Optional<AlertOccurrenceWithObservationStatus> getAlertWithObservationStatus(@NonNull String alertId)
			throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.getWithObservationStatusById(connection, alertId);
		}
	}

	public List<AlertOccurrenceWithObservationStatus> getAlertsWithObservationStatus(List<String> alertIds)
			throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return occurrencesTable.listWithObservationStatusByIds(connection, alertIds);
		}
	}

	/**
	 * History for one alert, capped by resultLimit in the table query.
	 */
	public List<AlertLifecycleEvent> getAlertHistory(@NonNull String alertId, int resultLimit) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return lifecycleEventsTable.listByOccurrenceId(connection, alertId, resultLimit);
		}
	}

	/**
	 * A missing opening event is reported as SQLException rather than an empty result.
	 */
	public AlertLifecycleEvent getAlertOpeningEvent(@NonNull String alertId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return lifecycleEventsTable.getOpeningByOccurrenceId(connection, alertId)
					.orElseThrow(() -> new SQLException("Alert opening event does not exist: " + alertId));
		}
	}

	/**
	 * Latest evaluations for every location of one agent.
	 */
	public List<LatestAlertEvaluation> listLatestEvaluationsForAgent(@NonNull AgentRef agentRef)
			throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return latestEvaluationsTable.listByAgent(connection, agentRef);
		}
	}

	/**
	 * Latest evaluations for one configuration; the optional scope, infra and agent values narrow
	 * the query in the table.
	 */
	public List<LatestAlertEvaluation> listLatestEvaluationsForConfiguration(
			String configurationId, AlertConfigurationOriginType origin,
			@Nullable String scopeId, @Nullable String infraName, @Nullable String agentId) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return latestEvaluationsTable.listForConfiguration(connection, configurationId, origin,
					scopeId, infraName, agentId);
		}
	}

	/**
	 * Latest evaluations across all agents.
	 */
	public List<LatestAlertEvaluation> listAgentLatestEvaluations() throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return latestEvaluationsTable.listForAgents(connection);
		}
	}

	/**
	 * Same as above restricted to one infrastructure.
	 */
	public List<LatestAlertEvaluation> listAgentLatestEvaluations(@NonNull String infrastructureName)
			throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection()) {
			return latestEvaluationsTable.listForAgents(connection, infrastructureName);
		}
	}

	/**
	 * Reconciles configuration changes for one agent in a single transaction and returns true only
	 * when the timezone step changed a stored evaluation. With all four inputs empty it returns
	 * false without a connection or lock. Both times are truncated to whole milliseconds first, so
	 * nanosecond parts of the inputs never reach comparisons or stored transition times.
	 */
	public boolean applyConfigurationChanges(@NonNull AgentRef agentRef,
			@NonNull Collection<ResolvedAlertLoc> disabledConfigurationLocs,
			@NonNull Collection<ResolvedAlertLoc> deletedConfigurationLocs,
			@NonNull Collection<ResolvedAlertLoc> obsoleteTimezoneConfigurationLocs,
			@NonNull Map<ResolvedAlertLoc, LatestAlertEvaluation.UnknownReason> unavailableReasonsByLoc,
			@NonNull ZoneId monitoringTimezone, @NonNull Instant configurationReadAt, @NonNull Instant reconciledAt,
			@NonNull AlertLifecycleActor actor) throws Exception {
		if (disabledConfigurationLocs.isEmpty() && deletedConfigurationLocs.isEmpty()
				&& obsoleteTimezoneConfigurationLocs.isEmpty() && unavailableReasonsByLoc.isEmpty()) {
			return false;
		}
		Instant configurationTime = configurationReadAt.truncatedTo(ChronoUnit.MILLIS);
		Instant reconciliationTime = reconciledAt.truncatedTo(ChronoUnit.MILLIS);
		return writeResult(connection -> {
			// Loaded once and mutated by the steps below: disabled locations get their stopped
			// evaluation put back, deleted ones are removed. Later steps therefore see earlier
			// effects; a deleted location is absent and skipped by the timezone and unavailable
			// steps.
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc =
					loadLatestEvaluationsByLoc(connection, agentRef);
			closeAlertsForConfigurations(connection, evaluationsByLoc, disabledConfigurationLocs, configurationTime,
					reconciliationTime, AlertLifecycleEvent.Reason.CONFIGURATION_DISABLED, actor);
			closeAlertsForConfigurations(connection, evaluationsByLoc, deletedConfigurationLocs, configurationTime,
					reconciliationTime, AlertLifecycleEvent.Reason.CONFIGURATION_DELETED, actor);
			// Runs after the disabling and deleting steps, so a location already stopped by them
			// only changes here if it still has an open alert.
			boolean timezoneChanged = closeAlertsForTimezoneChange(connection, evaluationsByLoc,
					obsoleteTimezoneConfigurationLocs, unavailableReasonsByLoc, monitoringTimezone, configurationTime,
					reconciliationTime, actor);
			// Runs last, so locations stopped or marked unavailable by the timezone step are seen
			// in their new state.
			markConfigurationsUnavailable(connection, evaluationsByLoc, unavailableReasonsByLoc, configurationTime,
					reconciliationTime, actor);
			return timezoneChanged;
		});
	}

	/**
	 * Closes alerts with TARGET_INACTIVE for an agent that is no longer active, in one locked
	 * write. An empty evaluatedLocs returns without a connection or lock.
	 */
	public void closeAlertsForInactiveAgent(@NonNull AgentRef agentRef,
			@NonNull Collection<ResolvedAlertLoc> evaluatedLocs,
			@NonNull Set<ResolvedAlertLoc> definedConfigurationLocs,
			@NonNull Instant configurationReadAt, @NonNull Instant closedAt,
			@NonNull AlertLifecycleActor actor) throws Exception {
		if (evaluatedLocs.isEmpty()) {
			return;
		}
		Instant configurationTime = configurationReadAt.truncatedTo(ChronoUnit.MILLIS);
		Instant closureTime = closedAt.truncatedTo(ChronoUnit.MILLIS);
		write(connection -> {
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc =
					loadLatestEvaluationsByLoc(connection, agentRef);
			for (ResolvedAlertLoc loc : evaluatedLocs) {
				LatestAlertEvaluation evaluation = evaluationsByLoc.get(loc);
				// Skips locations without a stored evaluation and those started or stopped at or
				// after the configuration read, because their state is newer than the read.
				if (evaluation == null || wasUpdatedSince(evaluation, configurationTime)) {
					continue;
				}
				stopEvaluationAndCloseAlert(connection, evaluation, closureTime,
						AlertLifecycleEvent.Reason.TARGET_INACTIVE, actor);
				// The evaluation row is kept only while the location still has a defined
				// configuration; otherwise it is deleted after the alert is closed.
				if (!definedConfigurationLocs.contains(loc)) {
					latestEvaluationsTable.deleteByLoc(connection, loc);
				}
			}
		});
	}

	/**
	 * Marks evaluations unknown with SOURCE_DATA_RESET after the source data was reset. An empty
	 * collection returns without a connection or lock.
	 */
	public void markSourceDataReset(@NonNull AgentRef agentRef, @NonNull Collection<ResolvedAlertLoc> locs,
			@NonNull Instant resetAt, @NonNull AlertLifecycleActor actor) throws Exception {
		if (locs.isEmpty()) {
			return;
		}
		Instant resetTime = resetAt.truncatedTo(ChronoUnit.MILLIS);
		write(connection -> {
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc =
					loadLatestEvaluationsByLoc(connection, agentRef);
			for (ResolvedAlertLoc loc : locs) {
				LatestAlertEvaluation evaluation = evaluationsByLoc.get(loc);
				if (evaluation == null || wasUpdatedSince(evaluation, resetTime)) {
					continue;
				}
				// The transition time is moved to one millisecond after the last update when the
				// reset time is not later, for example updated 10:00:00.500 and reset 10:00:00.200
				// gives 10:00:00.501.
				Instant transitionAt = orderedTransitionTime(evaluation, resetTime);
				LatestAlertEvaluation unavailableEvaluation = evaluation.withEvaluationStoppedAsUnknown(
						LatestAlertEvaluation.UnknownReason.SOURCE_DATA_RESET, transitionAt);
				// An evaluation already UNKNOWN only gets its row rewritten; otherwise the row is
				// written and any open alert receives a BECAME_UNKNOWN event.
				if (evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.UNKNOWN) {
					updateLatestEvaluation(connection, unavailableEvaluation);
				} else {
					persistObservationUnavailable(connection, unavailableEvaluation, transitionAt, actor);
				}
			}
		});
	}

	/**
	 * Closes alerts of deleted agents and removes their evaluations in one locked write. An empty
	 * collection returns without a connection or lock.
	 */
	public void closeAlertsForDeletedAgents(@NonNull Collection<AgentRef> agentRefs,
			@NonNull Instant configurationReadAt, @NonNull Instant closedAt,
			@NonNull AlertLifecycleActor actor) throws Exception {
		if (agentRefs.isEmpty()) {
			return;
		}
		Instant configurationTime = configurationReadAt.truncatedTo(ChronoUnit.MILLIS);
		Instant closureTime = closedAt.truncatedTo(ChronoUnit.MILLIS);
		write(connection -> {
			for (AgentRef agentRef : agentRefs) {
				for (AlertOccurrenceWithObservationStatus alert : occurrencesTable.listOpenForAgent(connection,
						agentRef)) {
					AlertOccurrence occurrence = alert.occurrence();
					// Open AI alerts opened at or before the configuration read are stopped at the
					// closure time without a lifecycle event; AI alerts opened later are left
					// open.
					if (occurrence.loc().type == AlertType.AI
							&& !occurrence.openedAt().isAfter(configurationTime)) {
						occurrencesTable.update(connection, occurrence.withEvaluationStopped(closureTime));
					}
				}
				// Evaluation-backed alerts are closed with TARGET_DELETED and their evaluation row
				// is then deleted; rows newer than the configuration read are kept untouched.
				for (LatestAlertEvaluation evaluation : latestEvaluationsTable.listByAgent(connection, agentRef)) {
					if (wasUpdatedSince(evaluation, configurationTime)) {
						continue;
					}
					stopEvaluationAndCloseAlert(connection, evaluation, closureTime,
							AlertLifecycleEvent.Reason.TARGET_DELETED, actor);
					latestEvaluationsTable.deleteByLoc(connection, evaluation.loc());
				}
			}
		});
	}

	/**
	 * Closes a non-AI alert by hand in one locked write, recording a MANUAL_CLOSURE event. An
	 * unknown ID or an AI alert throws IllegalArgumentException; an already closed alert is left
	 * as is.
	 */
	public void closeAlert(String alertId, Instant closedAt, AlertLifecycleActor actor) throws Exception {
		write(connection -> {
			AlertOccurrence occurrence = occurrencesTable.getById(connection, alertId)
					.orElseThrow(() -> new IllegalArgumentException("Alert does not exist: " + alertId));
			Preconditions.checkArgument(occurrence.loc().type != AlertType.AI,
					"AI alerts use their own closure action");
			if (occurrence.closedAt() != null) {
				return;
			}
			// orElseThrow fails with NoSuchElementException if the occurrence has no latest
			// evaluation, which rolls back the write.
			LatestAlertEvaluation previous = latestEvaluationsTable.getByLoc(connection, occurrence.loc())
					.orElseThrow();
			// For example, previous updatedAt 10:00:00.000 and closedAt 09:59:59.000 give a
			// closure time of 10:00:00.001, keeping events ordered after the last evaluation
			// update.
			Instant changedAt = orderedTransitionTime(previous, closedAt);
			// Records the manual closure and, unless the current observation is already HEALTHY,
			// sets awaitingHealthyObservation. preserveManualClosure carries both forward into
			// later evaluations.
			LatestAlertEvaluation evaluation = previous.toBuilder()
					.updatedAt(changedAt)
					.lastManualClosureAt(changedAt)
					.awaitingHealthyObservation(previous.observedStatus()
							!= LatestAlertEvaluation.ObservationStatus.HEALTHY)
					.build();
			AlertOccurrence closed = occurrence.withClosure(changedAt);
			// Evaluation, occurrence and event are written in this order within the same
			// transaction.
			updateLatestEvaluation(connection, evaluation);
			occurrencesTable.update(connection, closed);
			lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(UUID.randomUUID().toString(),
					alertId, changedAt, AlertLifecycleEvent.Action.CLOSED,
					AlertLifecycleEvent.Reason.MANUAL_CLOSURE, actor,
					AlertStateSnapshot.capture(evaluation, closed), null));
		});
	}

	/**
	 * Single-alert acknowledgement without any auto-closure, since no configuration snapshots are
	 * passed.
	 */
	public void acknowledgeAlert(@NonNull String alertId, @NonNull Instant acknowledgedAt,
			@NonNull AlertLifecycleActor actor) throws Exception {
		setAlertAcknowledged(alertId, acknowledgedAt, actor, true);
	}

	public void unacknowledgeAlert(@NonNull String alertId, @NonNull Instant changedAt,
			@NonNull AlertLifecycleActor actor) throws Exception {
		setAlertAcknowledged(alertId, changedAt, actor, false);
	}

	/**
	 * Wraps the batch method for one ID and throws IllegalArgumentException if that ID came back
	 * as a failure. The check runs after the write committed; for a failed single ID nothing was
	 * written.
	 */
	private void setAlertAcknowledged(String alertId, Instant changedAt, AlertLifecycleActor actor,
			boolean acknowledged) throws Exception {
		List<String> failures = setAlertsAcknowledged(List.of(alertId), changedAt, actor, acknowledged);
		Preconditions.checkArgument(failures.isEmpty(),
				"Alert is missing or cannot be acknowledged: " + alertId);
	}

	/**
	 * Passes no configuration snapshots, so acknowledging never auto-closes here.
	 */
	public List<String> setAlertsAcknowledged(List<String> alertIds, Instant changedAt,
			AlertLifecycleActor actor, boolean acknowledged) throws Exception {
		return setAlertsAcknowledged(alertIds, changedAt, actor, acknowledged, Map.of());
	}

	/**
	 * Sets or clears acknowledgement for many alerts in one transaction and returns the IDs that
	 * were missing or could not change. An empty list returns an empty list without a connection
	 * or lock.
	 */
	public List<String> setAlertsAcknowledged(List<String> alertIds, Instant changedAt,
			AlertLifecycleActor actor, boolean acknowledged,
			Map<ResolvedAlertLoc, AlertConfigurationSnapshot> configurationSnapshots) throws Exception {
		if (alertIds.isEmpty()) {
			return List.of();
		}
		return writeResult(connection -> {
			List<String> failures = updateAcknowledgements(
					connection, alertIds, changedAt, actor, acknowledged);
			// Auto-closure runs after the acknowledgement writes in the same transaction, so it
			// reads the acknowledgement times just stored. Unacknowledging never closes anything.
			if (acknowledged) {
				closeAlertsAfterAcknowledgement(connection, alertIds, configurationSnapshots, actor);
			}
			return failures;
		});
	}

	private List<String> updateAcknowledgements(SQLConnectionWrapper connection, List<String> alertIds,
			Instant changedAt, AlertLifecycleActor actor, boolean acknowledged) throws Exception {
		// Removes duplicate IDs while keeping first-seen order, so each alert is processed once.
		List<String> uniqueIds = new ArrayList<>(new LinkedHashSet<>(alertIds));
		List<AlertOccurrenceWithObservationStatus> alerts =
				occurrencesTable.listWithObservationStatusByIds(connection, uniqueIds);
		// Evaluations are matched to occurrences by location, not by alert ID.
		Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc = new HashMap<>();
		for (LatestAlertEvaluation evaluation : listLatestEvaluationsForAlerts(connection, uniqueIds)) {
			evaluationsByLoc.put(evaluation.loc(), evaluation);
		}
		// Every ID starts as a failure and is removed when its occurrence is found and eligible,
		// so unknown IDs stay in the result.
		Set<String> failedIds = new LinkedHashSet<>(uniqueIds);
		List<LatestAlertEvaluation> changedEvaluations = new ArrayList<>();
		List<AlertOccurrence> changedOccurrences = new ArrayList<>();
		List<AlertLifecycleEvent> events = new ArrayList<>();
		// One millisecond-truncated time is shared by every alert in the batch.
		Instant acknowledgementTime = changedAt.truncatedTo(ChronoUnit.MILLIS);
		for (AlertOccurrenceWithObservationStatus alert : alerts) {
			AlertOccurrence occurrence = alert.occurrence();
			// A closed alert can never be unacknowledged and counts as a failure. Acknowledging a
			// closed alert fails unless it was already acknowledged, in which case the next check
			// treats it as an unchanged success.
			if (occurrence.closedAt() != null
					&& (!acknowledged || occurrence.acknowledgedAt() == null)) {
				continue;
			}
			failedIds.remove(occurrence.id());
			// Already in the requested state: counted as success with no write and no event.
			if ((occurrence.acknowledgedAt() != null) == acknowledged) {
				continue;
			}
			// AI alerts have no latest evaluation: only the occurrence and event change.
			// Acknowledging an AI alert that has already recovered also closes it at the same
			// time.
			if (occurrence.loc().type == AlertType.AI) {
				AlertOccurrence updated = acknowledged
						? occurrence.withAcknowledgement(acknowledgementTime)
						: occurrence.withoutAcknowledgement();
				if (acknowledged && updated.recoveredAt() != null) {
					updated = updated.withClosure(acknowledgementTime);
				}
				changedOccurrences.add(updated);
				events.add(aiAcknowledgementEvent(updated, acknowledgementTime, actor, acknowledged));
				continue;
			}
			// A non-AI alert reaching this point must have an evaluation; a missing one throws
			// NullPointerException and rolls back the whole batch.
			LatestAlertEvaluation evaluation = Objects.requireNonNull(
					evaluationsByLoc.get(occurrence.loc()),
					"An open alert must have a latest evaluation");
			// The event time is kept after the evaluation's last update, and the evaluation's
			// updatedAt is raised to it so later transitions are ordered after this event.
			Instant eventTime = orderedTransitionTime(evaluation, acknowledgementTime);
			AlertOccurrence updated = acknowledged
					? occurrence.withAcknowledgement(eventTime)
					: occurrence.withoutAcknowledgement();
			LatestAlertEvaluation updatedEvaluation = evaluation.withUpdatedAt(eventTime);
			changedEvaluations.add(updatedEvaluation);
			changedOccurrences.add(updated);
			events.add(new AlertLifecycleEvent(UUID.randomUUID().toString(), updated.id(), eventTime,
					acknowledged ? AlertLifecycleEvent.Action.ACKNOWLEDGED
							: AlertLifecycleEvent.Action.UNACKNOWLEDGED,
					null, actor, AlertStateSnapshot.capture(updatedEvaluation, updated), null));
		}
		// All changes are written as three batches after the loop: evaluations, then occurrences,
		// then events.
		latestEvaluationsTable.updateBatch(connection, changedEvaluations);
		occurrencesTable.updateBatch(connection, changedOccurrences);
		lifecycleEventsTable.insertBatch(connection, events);
		return new ArrayList<>(failedIds);
	}

	/**
	 * Auto-closes acknowledged alerts whose latest evaluation is healthy, still running, meets its
	 * auto-close condition and matches the configuration snapshot given for its location. Without
	 * snapshots it returns at once.
	 */
	private void closeAlertsAfterAcknowledgement(SQLConnectionWrapper connection, List<String> alertIds,
			Map<ResolvedAlertLoc, AlertConfigurationSnapshot> configurationSnapshots,
			AlertLifecycleActor actor) throws Exception {
		if (configurationSnapshots.isEmpty()) {
			return;
		}
		Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsForClosure = new HashMap<>();
		// Reloaded after the acknowledgement writes, so updatedAt already includes the
		// acknowledgement bump.
		for (LatestAlertEvaluation evaluation : listLatestEvaluationsForAlerts(connection, alertIds)) {
			if (evaluation.autoCloseConditionMet()
					&& evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
					&& evaluation.evaluationStoppedAt() == null
					&& evaluation.evaluationStamp().configurationSnapshot()
							.hasSameParameters(configurationSnapshots.get(evaluation.loc()))) {
				evaluationsForClosure.put(evaluation.loc(), evaluation);
			}
		}
		if (evaluationsForClosure.isEmpty()) {
			return;
		}
		// Occurrences are read again so acknowledgedAt reflects the writes just made.
		List<String> uniqueIds = new ArrayList<>(new LinkedHashSet<>(alertIds));
		List<AlertOccurrenceWithObservationStatus> alerts =
				occurrencesTable.listWithObservationStatusByIds(connection, uniqueIds);
		List<String> candidateIds = new ArrayList<>();
		for (AlertOccurrenceWithObservationStatus alert : alerts) {
			AlertOccurrence occurrence = alert.occurrence();
			// Only open, acknowledged alerts on a qualifying location get their evidence loaded.
			if (occurrence.closedAt() == null && occurrence.acknowledgedAt() != null
					&& evaluationsForClosure.containsKey(occurrence.loc())) {
				candidateIds.add(occurrence.id());
			}
		}
		Map<String, AlertEvaluationEvidence> latestEvidence = new HashMap<>();
		// Evidence is loaded in chunks of 500 candidate IDs.
		for (int offset = 0; offset < candidateIds.size(); offset += RETENTION_CLEANUP_BATCH_SIZE) {
			latestEvidence.putAll(occurrencesTable.listLatestEvidence(connection,
					candidateIds.subList(offset,
							Math.min(offset + RETENTION_CLEANUP_BATCH_SIZE, candidateIds.size()))));
		}
		List<LatestAlertEvaluation> changedEvaluations = new ArrayList<>();
		List<AlertOccurrence> closedOccurrences = new ArrayList<>();
		List<AlertLifecycleEvent> events = new ArrayList<>();
		// Loops over all reloaded alerts; closed or unacknowledged ones drop out because no
		// evidence was loaded for them.
		for (AlertOccurrenceWithObservationStatus alert : alerts) {
			AlertOccurrence occurrence = alert.occurrence();
			LatestAlertEvaluation evaluation = evaluationsForClosure.get(occurrence.loc());
			AlertEvaluationEvidence evidence = latestEvidence.get(occurrence.id());
			// The stored evidence must also share the evaluation's configuration parameters,
			// otherwise the alert stays open.
			if (evaluation == null || evidence == null || !evidence.configurationSnapshot()
					.hasSameParameters(evaluation.evaluationStamp().configurationSnapshot())) {
				continue;
			}
			// Closure is one millisecond after the evaluation's last update, for example
			// 12:00:00.004 becomes 12:00:00.005, and the evaluation is raised to the same time.
			Instant closedAt = evaluation.updatedAt().plusMillis(1);
			AlertOccurrence closed = occurrence.withClosure(closedAt);
			LatestAlertEvaluation updatedEvaluation = evaluation.withUpdatedAt(closedAt);
			changedEvaluations.add(updatedEvaluation);
			closedOccurrences.add(closed);
			// The AUTO_CLOSED event carries the latest evidence used to decide the closure.
			events.add(new AlertLifecycleEvent(UUID.randomUUID().toString(), closed.id(), closedAt,
					AlertLifecycleEvent.Action.AUTO_CLOSED, null, actor,
					AlertStateSnapshot.capture(updatedEvaluation, closed), evidence));
		}
		latestEvaluationsTable.updateBatch(connection, changedEvaluations);
		occurrencesTable.updateBatch(connection, closedOccurrences);
		lifecycleEventsTable.insertBatch(connection, events);
	}

	/**
	 * Treats the result as the latest observation, so a healthy observation can clear a pending
	 * manual-closure wait.
	 */
	public AlertEvaluationApplicationOutcome applyEvaluation(@NonNull LatestAlertEvaluation result,
			@NonNull AlertLifecycleActor actor, @NonNull AlertEvaluationEvidence evidence)
			throws Exception {
		return applyEvaluation(result, actor, evidence, true);
	}

	/**
	 * Applies one evaluation in a locked write and reports whether it opened an alert, changed
	 * state, or was not applied.
	 */
	public AlertEvaluationApplicationOutcome applyEvaluation(LatestAlertEvaluation result,
			AlertLifecycleActor actor, AlertEvaluationEvidence evidence, boolean latestObservation) throws Exception {
		Instant evaluationTime = result.evaluatedAt();

		AlertEvaluationStamp evaluationStamp = result.evaluationStamp();
		return writeResult(connection -> {
			LatestAlertEvaluation previous = latestEvaluationsTable.getByLoc(connection, result.loc()).orElse(null);
			// A stamp refused by the stored evaluation, one with a different timezone while
			// evaluation is still running, or an older stamp is dropped without writing.
			if (rejectsEvaluation(previous, evaluationStamp)) {
				return AlertEvaluationApplicationOutcome.notApplied();
			}

			AlertOccurrence openAlert = occurrencesTable.getOpenByLoc(connection, result.loc()).orElse(null);
			// Only time-bucketed evidence checks whether this window was already applied; other
			// evidence is always applied.
			if (evidence instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence && hasAlreadyApplied(previous, evaluationStamp)) {
				return AlertEvaluationApplicationOutcome.notApplied();
			}

			// The first evaluation for a location uses its own time; later ones are moved after
			// the previous update.
			Instant transitionAt = previous == null ? evaluationTime : orderedTransitionTime(previous, evaluationTime);
			LatestAlertEvaluation evaluation = preserveManualClosure(
					result.withUpdatedAt(transitionAt), previous, latestObservation);
			// The transition is decided from the new evaluation, its evidence, the current open
			// alert and the previous observed status, which is null for a first evaluation.
			AlertOccurrenceTransition transition = AlertOccurrenceTransition.evaluate(
					evaluation,
					evidence,
					openAlert,
					previous == null ? null : previous.observedStatus());

			// The evaluation is saved before the transition is persisted.
			saveLatestEvaluation(connection, previous, evaluation);
			Instant persistedAt = persistOccurrenceTransition(
					connection, evaluation, transition, actor, evidence);
			// A recovery that also closes the alert returns a time one millisecond later; raising
			// updatedAt to it keeps later transitions after the AUTO_CLOSED event.
			if (persistedAt.isAfter(evaluation.updatedAt())) {
				updateLatestEvaluation(connection, evaluation.withUpdatedAt(persistedAt));
			}
			// An opening transition always reports the new occurrence's ID.
			if (transition.action() == AlertLifecycleEvent.Action.OPENED) {
				AlertOccurrence opened = Objects.requireNonNull(transition.occurrence(),
						"An opening transition must have an alert occurrence");
				return AlertEvaluationApplicationOutcome.opened(opened.id());
			}
			return AlertEvaluationApplicationOutcome.applied(transition.changed());
		});
	}

	/**
	 * Records an unavailable evaluation in a locked write. Only the latest observation is applied,
	 * and an already applied window is skipped unless forceRecomputation is set.
	 */
	public AlertEvaluationApplicationOutcome recordUnavailableEvaluation(LatestAlertEvaluation result,
			AlertLifecycleActor actor, boolean latestObservation,
			boolean forceRecomputation) throws Exception {
		Instant evaluationTime = result.evaluatedAt();
		AlertEvaluationStamp evaluationStamp = result.evaluationStamp();
		return writeResult(connection -> {
			LatestAlertEvaluation previous = latestEvaluationsTable.getByLoc(connection, result.loc()).orElse(null);
			if (rejectsEvaluation(previous, evaluationStamp)) {
				return AlertEvaluationApplicationOutcome.notApplied();
			}
			if (!latestObservation || (!forceRecomputation && hasAlreadyApplied(previous, evaluationStamp))) {
				return AlertEvaluationApplicationOutcome.notApplied();
			}
			Instant transitionAt = previous == null ? evaluationTime : orderedTransitionTime(previous, evaluationTime);
			LatestAlertEvaluation evaluation = preserveManualClosure(
					result.withUpdatedAt(transitionAt), previous, latestObservation);
			saveLatestEvaluation(connection, previous, evaluation);
			// A BECAME_UNKNOWN event is written only when a previous evaluation existed with a
			// known status; a first evaluation or one already UNKNOWN gets none.
			if (previous != null && previous.observedStatus() != LatestAlertEvaluation.ObservationStatus.UNKNOWN) {
				recordObservationUnavailable(connection, evaluation, transitionAt, actor);
			}
			// A first evaluation always reports no change; otherwise a change in observed status
			// or unknown reason counts.
			boolean changed = previous != null && (previous.observedStatus() != evaluation.observedStatus()
					|| previous.unknownReason() != result.unknownReason());
			return AlertEvaluationApplicationOutcome.applied(changed);
		});
	}

	/**
	 * Replays a run of time buckets for one location. All buckets are checked first, outside the
	 * lock; a missing evidence or an unconfirmable breach returns a blocked outcome without
	 * writing. The write phase may invalidate overlapping occurrences and replay the buckets in
	 * order.
	 */
	public AlertEvaluationApplicationOutcome recomputeTimeBucketedEvaluations(
			List<TimeBucketedAlertEvaluation> results, AlertLifecycleActor actor) throws Exception {
		Preconditions.checkArgument(!results.isEmpty(),
				"A forced evaluation requires at least one target bucket");
		// The last bucket defines the location and configuration every other bucket must share.
		LatestAlertEvaluation latest = results.get(results.size() - 1).evaluation();
		Instant precedingEnd = null;
		for (TimeBucketedAlertEvaluation result : results) {
			LatestAlertEvaluation evaluation = result.evaluation();
			Preconditions.checkArgument(evaluation.loc().equals(latest.loc())
					&& evaluation.evaluationStamp().configurationSnapshot()
							.hasSameParameters(latest.evaluationStamp().configurationSnapshot()),
					"A recomputation range must belong to one configuration snapshot and target");
			// Each bucket must start exactly where the previous one ended, for example [00:00,
			// 01:00) then [01:00, 02:00); a gap or overlap throws IllegalArgumentException.
			Preconditions.checkArgument(precedingEnd == null
							|| precedingEnd.equals(evaluation.windowStartInclusive()),
					"Recomputed buckets must be contiguous and ordered");
			precedingEnd = evaluation.evaluationStamp().windowEndExclusive();
			AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = result.evidence();
			// Missing evidence blocks the whole recomputation and names the bucket that blocked
			// it.
			if (evidence == null) {
				return AlertEvaluationApplicationOutcome.notApplied().withBlockedRecomputation(evaluation);
			}
			var progress = Objects.requireNonNull(evaluation.breachProgress(),
					"Metric breach progress is required");
			// For a breached bucket whose breach was interrupted by unavailability, the severity
			// confirmed without an open alert must equal the observed severity, or the
			// recomputation is blocked.
			if (evaluation.observedStatus().isBreached()
					&& progress.lastBreachInterruptionUnavailableReason() != null) {
				var settings = evidence.configurationSnapshot.evaluationSettings;
				if (AlertOccurrenceTransition.confirmedSeverity(evaluation,
						null, settings) != evaluation.observedSeverity()) {
					return AlertEvaluationApplicationOutcome.notApplied().withBlockedRecomputation(evaluation);
				}
			}
		}
		// Rejection uses the last bucket's stamp against the stored evaluation, as applyEvaluation
		// does.
		return writeResult(connection -> {
			LatestAlertEvaluation previous = latestEvaluationsTable.getByLoc(connection, latest.loc()).orElse(null);
			if (rejectsEvaluation(previous, latest.evaluationStamp())) {
				return AlertEvaluationApplicationOutcome.notApplied();
			}
			// Index of the first bucket to replay; stays 0 unless a manual closure is on record.
			int firstTarget = 0;
			// Buckets are skipped while a healthy observation is awaited or while a bucket does
			// not start after the closure, but the last bucket is never skipped. For a closure at
			// 01:30 and buckets starting 00:00, 01:00, 02:00, replay starts at the third.
			if (previous != null && previous.lastManualClosureAt() != null) {
				// Skip buckets that precede the manual closure or are still awaiting a healthy observation
				while (firstTarget < results.size() - 1
						&& (previous.awaitingHealthyObservation()
								|| !results.get(firstTarget).evaluation().windowStartInclusive()
										.isAfter(previous.lastManualClosureAt()))) {
					firstTarget++;
				}
				// If even the last bucket starts at or before the closure, or a healthy
				// observation is still awaited, nothing is invalidated: only the last bucket is
				// applied, as in applyEvaluation.
				if (!latest.windowStartInclusive().isAfter(previous.lastManualClosureAt())
						|| previous.awaitingHealthyObservation()) {
					Instant changedAt = orderedTransitionTime(previous, latest.evaluatedAt());
					LatestAlertEvaluation evaluation = preserveManualClosure(
							latest.withUpdatedAt(changedAt), previous, true);

					AlertOccurrence openAlert = occurrencesTable.getOpenByLoc(connection, latest.loc()).orElse(null);
					AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = Objects.requireNonNull(
							results.get(results.size() - 1).evidence());
					AlertOccurrenceTransition transition = AlertOccurrenceTransition.evaluate(evaluation, evidence,
							openAlert, previous.observedStatus());
					saveLatestEvaluation(connection, previous, evaluation);
					Instant persistedAt = persistOccurrenceTransition(
							connection, evaluation, transition, actor, evidence);
					if (persistedAt.isAfter(evaluation.updatedAt())) {
						updateLatestEvaluation(connection, evaluation.withUpdatedAt(persistedAt));
					}
					return transition.action() == AlertLifecycleEvent.Action.OPENED
							? AlertEvaluationApplicationOutcome.opened(
									Objects.requireNonNull(transition.occurrence()).id())
							: AlertEvaluationApplicationOutcome.applied(transition.changed());
				}
			}
			// Replay range from the first replayed bucket's start to the last bucket's window end.
			Instant rangeStart = results.get(firstTarget).evaluation().windowStartInclusive();
			List<AlertOccurrenceWithObservationStatus> affected = occurrencesTable.listRecomputationCandidates(
					connection, latest.loc(), rangeStart, latest.evaluationStamp().windowEndExclusive());
			// The last time-bucketed event before the range among the affected occurrences, as
			// returned by the lifecycle table, gives the state to resume from.
			AlertLifecycleEvent preceding = lifecycleEventsTable.getLastTimeBucketedTransitionBefore(
					connection, affected.stream().map(item -> item.occurrence().id()).toList(), rangeStart)
					.orElse(null);
			Instant changedAt = previous == null
					? latest.evaluatedAt() : orderedTransitionTime(previous, latest.evaluatedAt());
			// Every affected occurrence is closed with an INVALIDATED event at one shared time,
			// then the clock moves one millisecond for the restored breach.
			invalidateOccurrences(connection, affected, actor, changedAt);
			changedAt = changedAt.plusMillis(1);
			// A breach open before the range is restored as a new occurrence, so the replay can
			// continue it.
			AlertOccurrence openAlert = restorePrecedingBreach(connection,
					preceding, Objects.requireNonNull(results.get(firstTarget).evidence()), actor, changedAt);
			LatestAlertEvaluation.ObservationStatus previousObservedStatus =
					preceding == null ? null : preceding.stateSnapshot().observedStatus();
			// Invalidating anything or restoring a breach already counts as a change.
			boolean changed = !affected.isEmpty() || openAlert != null;
			LatestAlertEvaluation current = previous;
			// Each bucket gets its own later time: with invalidation at T and restoration at T+1,
			// the first bucket is at T+2 and the next at least one millisecond after the previous
			// persisted time. Only the last bucket counts as the latest observation for the
			// healthy wait.
			for (int i = firstTarget; i < results.size(); i++) {
				TimeBucketedAlertEvaluation result = results.get(i);
				changedAt = changedAt.plusMillis(1);
				LatestAlertEvaluation evaluation = preserveManualClosure(
						result.evaluation().withUpdatedAt(changedAt), current, i == results.size() - 1);
				current = evaluation;
				AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence = Objects.requireNonNull(result.evidence());
				AlertOccurrenceTransition transition = AlertOccurrenceTransition.evaluate(
						evaluation, evidence, openAlert, previousObservedStatus);
				// Open occurrences follow each bucket's status; the evaluation row itself is saved
				// once after the loop.
				occurrencesTable.updateOpenObservedStatus(connection, evaluation);
				changedAt = persistOccurrenceTransition(connection, evaluation, transition, actor, evidence);
				current = evaluation.withUpdatedAt(changedAt);
				openAlert = transition.occurrence();
				// A transition that closed the occurrence clears it, so a later bucket can open a
				// new one.
				if (openAlert != null && openAlert.closedAt() != null) {
					openAlert = null;
				}
				previousObservedStatus = evaluation.observedStatus();
				changed |= transition.changed();
			}
			// The final evaluation is inserted or updated once, with the time of the last
			// persisted transition.
			saveLatestEvaluation(connection, previous, Objects.requireNonNull(current));
			// Only an occurrence still open and not recovered is reported as opened.
			if (openAlert != null && openAlert.recoveredAt() == null) {
				return AlertEvaluationApplicationOutcome.opened(openAlert.id());
			}
			return AlertEvaluationApplicationOutcome.applied(changed);
		});
	}

	/**
	 * Closes each affected occurrence at changedAt with the seven-value constructor, which leaves
	 * out the AI analysis, and writes one INVALIDATED event per occurrence with a CLOSED snapshot,
	 * all as two batches.
	 */
	private void invalidateOccurrences(SQLConnectionWrapper connection,
			List<AlertOccurrenceWithObservationStatus> affected, AlertLifecycleActor actor,
			Instant changedAt) throws SQLException {
		List<AlertOccurrence> invalidated = new ArrayList<>();
		List<AlertLifecycleEvent> events = new ArrayList<>();
		for (AlertOccurrenceWithObservationStatus item : affected) {
			AlertOccurrence old = item.occurrence();
			AlertOccurrence closed = new AlertOccurrence(old.id(), old.loc(), old.severity(),
					old.openedAt(), old.recoveredAt(), old.acknowledgedAt(), changedAt);
			invalidated.add(closed);
			AlertStateSnapshot snapshot = new AlertStateSnapshot(item.observedStatus(),
					item.unknownReason(), old.severity(), AlertOccurrenceState.CLOSED);
			events.add(new AlertLifecycleEvent(UUID.randomUUID().toString(), old.id(), changedAt,
					AlertLifecycleEvent.Action.INVALIDATED, null, actor, snapshot, null));
		}
		occurrencesTable.updateBatch(connection, invalidated);
		lifecycleEventsTable.insertBatch(connection, events);
	}

	/**
	 * Reopens a breach that was open before the replay range as a new occurrence with a new ID.
	 * Returns null when there is no preceding event, it left the alert closed, its evidence is not
	 * time-bucketed, or configuration parameters or timezone differ from the first replayed
	 * bucket. A preceding HEALTHY status makes the new occurrence recovered from the start.
	 */
	private @Nullable AlertOccurrence restorePrecedingBreach(SQLConnectionWrapper connection,
			@Nullable AlertLifecycleEvent preceding,
			AlertEvaluationEvidence.TimeBucketedMetricEvidence firstEvidence,
			AlertLifecycleActor actor, Instant changedAt) throws SQLException {
		if (preceding == null || preceding.stateSnapshot().occurrenceState() == AlertOccurrenceState.CLOSED) {
			return null;
		}
		if (!(preceding.evaluationEvidence() instanceof AlertEvaluationEvidence.TimeBucketedMetricEvidence evidence)
				|| !evidence.configurationSnapshot.hasSameParameters(firstEvidence.configurationSnapshot)
				|| !Objects.equals(evidence.window.monitoringTimezone, firstEvidence.window.monitoringTimezone)) {
			return null;
		}
		AlertStateSnapshot state = preceding.stateSnapshot();
		AlertOccurrence opened = new AlertOccurrence(UUID.randomUUID().toString(), firstEvidence.loc,
				state.occurrenceSeverity(), changedAt,
				state.observedStatus() == LatestAlertEvaluation.ObservationStatus.HEALTHY
						? changedAt : null, null, null);
		occurrencesTable.insert(connection, opened, state.observedStatus());
		// Evidence stored here is the preceding event's, not the first replayed bucket's.
		occurrencesTable.updateLatestEvidence(connection, opened.loc(), evidence);
		lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(
				UUID.randomUUID().toString(), opened.id(), changedAt, AlertLifecycleEvent.Action.OPENED,
				null, actor, new AlertStateSnapshot(state.observedStatus(), state.unknownReason(),
						opened.severity(), AlertOccurrenceState.OPEN), evidence));
		return opened;
	}

	/**
	 * True when a running, known evaluation already covered this window end with the same
	 * configuration parameters and timezone. For a previous window ending 02:00 and evaluated at
	 * 02:05, a new window ending 01:00 or 02:00 is already applied, one ending 03:00 is not. If
	 * the previous evaluation ran before its window ended, the window can be applied again.
	 */
	private boolean hasAlreadyApplied(@Nullable LatestAlertEvaluation previous,
			AlertEvaluationStamp stamp) {
		if (previous == null) {
			return false;
		}
		AlertEvaluationStamp previousStamp = previous.evaluationStamp();
		var windowEndExclusive = stamp.windowEndExclusive();
		var previousWindowEndExclusive = previousStamp.windowEndExclusive();
		return previous.evaluationStoppedAt() == null
				&& previous.unknownReason() == null
				&& windowEndExclusive != null
				&& previousWindowEndExclusive != null
				&& !previous.evaluatedAt().isBefore(previousWindowEndExclusive)
				&& previousStamp.configurationSnapshot().hasSameParameters(stamp.configurationSnapshot())
				&& Objects.equals(previousStamp.monitoringTimezone(), stamp.monitoringTimezone())
				&& !windowEndExclusive.isAfter(previousWindowEndExclusive);
	}

	/**
	 * Carries a manual closure from the previous evaluation into the new one. The
	 * healthy-observation wait is kept unless this is the latest observation and it is HEALTHY;
	 * once cleared it stays cleared because the previous flag is false. Without a recorded closure
	 * the evaluation is returned unchanged.
	 */
	private LatestAlertEvaluation preserveManualClosure(LatestAlertEvaluation evaluation,
			@Nullable LatestAlertEvaluation previous, boolean latestObservation) {
		if (previous == null || previous.lastManualClosureAt() == null) {
			return evaluation;
		}
		return evaluation.toBuilder()
				.lastManualClosureAt(previous.lastManualClosureAt())
				.awaitingHealthyObservation(previous.awaitingHealthyObservation()
						&& (!latestObservation
								|| evaluation.observedStatus() != LatestAlertEvaluation.ObservationStatus.HEALTHY))
				.build();
	}

	/**
	 * Inserts the first row for a location and updates later ones; both paths also refresh the
	 * observed status of any open occurrence.
	 */
	private void saveLatestEvaluation(SQLConnectionWrapper connection,
			@Nullable LatestAlertEvaluation previous, LatestAlertEvaluation evaluation) throws SQLException {
		if (previous == null) {
			latestEvaluationsTable.insert(connection, evaluation);
			occurrencesTable.updateOpenObservedStatus(connection, evaluation);
		} else {
			updateLatestEvaluation(connection, evaluation);
		}
	}

	/**
	 * Keeps the open occurrence's observed status in step with each evaluation written.
	 */
	private void updateLatestEvaluation(SQLConnectionWrapper connection, LatestAlertEvaluation evaluation)
			throws SQLException {
		latestEvaluationsTable.update(connection, evaluation);
		occurrencesTable.updateOpenObservedStatus(connection, evaluation);
	}

	/**
	 * Nothing is rejected when no evaluation is stored yet.
	 */
	private boolean rejectsEvaluation(@Nullable LatestAlertEvaluation previous, AlertEvaluationStamp stamp) {
		return previous != null
				&& (previous.rejectsEvaluation(stamp)
						|| hasUnreconciledTimezoneChange(previous, stamp)
						|| stamp.isOlderThan(previous.evaluationStamp()));
	}

	/**
	 * A differing timezone blocks new evaluations only while evaluation is still running; once
	 * stopped, for example by reconciliation, a new timezone is accepted. A null timezone on
	 * either side never blocks.
	 */
	private boolean hasUnreconciledTimezoneChange(LatestAlertEvaluation evaluation,
			AlertEvaluationStamp evaluationStamp) {
		var previousTimezone = evaluation.evaluationStamp().monitoringTimezone();
		var evaluatedTimezone = evaluationStamp.monitoringTimezone();
		return evaluation.evaluationStoppedAt() == null && previousTimezone != null && evaluatedTimezone != null
				&& !previousTimezone.equals(evaluatedTimezone);
	}

	/**
	 * One entry per location; should the table return a location twice, the later row wins.
	 */
	private Map<ResolvedAlertLoc, LatestAlertEvaluation> loadLatestEvaluationsByLoc(SQLConnectionWrapper connection,
			AgentRef agentRef) throws SQLException {
		Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc = new HashMap<>();
		for (LatestAlertEvaluation evaluation : latestEvaluationsTable.listByAgent(connection, agentRef)) {
			evaluationsByLoc.put(evaluation.loc(), evaluation);
		}
		return evaluationsByLoc;
	}

	/**
	 * Stops evaluation and closes the open alert for each location with the given reason, skipping
	 * missing or newer evaluations. Deleted configurations also lose their evaluation row and map
	 * entry; disabled ones keep the stopped evaluation in the map.
	 */
	private void closeAlertsForConfigurations(SQLConnectionWrapper connection,
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc, Collection<ResolvedAlertLoc> locs,
			Instant configurationReadAt, Instant closedAt, AlertLifecycleEvent.Reason reason,
			AlertLifecycleActor actor) throws SQLException {
		for (ResolvedAlertLoc loc : locs) {
			LatestAlertEvaluation evaluation = evaluationsByLoc.get(loc);
			if (evaluation == null || wasUpdatedSince(evaluation, configurationReadAt)) {
				continue;
			}
			LatestAlertEvaluation stopped = stopEvaluationAndCloseAlert(connection, evaluation, closedAt, reason, actor);
			if (reason == AlertLifecycleEvent.Reason.CONFIGURATION_DELETED) {
				latestEvaluationsTable.deleteByLoc(connection, loc);
				evaluationsByLoc.remove(loc);
				continue;
			}
			evaluationsByLoc.put(loc, stopped);
		}
	}

	/**
	 * Stops evaluation and closes alerts with TIMEZONE_CHANGED where the stored timezone differs
	 * from the current one, then marks the location unavailable if a new unknown reason is given.
	 * Returns true when any evaluation was changed.
	 */
	private boolean closeAlertsForTimezoneChange(SQLConnectionWrapper connection,
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc, Collection<ResolvedAlertLoc> locs,
			Map<ResolvedAlertLoc, LatestAlertEvaluation.UnknownReason> unavailableReasonsByLoc,
			ZoneId monitoringTimezone, Instant configurationReadAt, Instant closedAt,
			AlertLifecycleActor actor) throws SQLException {
		boolean changed = false;
		for (ResolvedAlertLoc loc : locs) {
			LatestAlertEvaluation evaluation = evaluationsByLoc.get(loc);
			// A location already using the current timezone is left alone.
			if (evaluation == null || wasUpdatedSince(evaluation, configurationReadAt)
					|| monitoringTimezone.equals(evaluation.evaluationStamp().monitoringTimezone())) {
				continue;
			}
			LatestAlertEvaluation stoppedEvaluation = stopEvaluationAndCloseAlert(
					connection, evaluation, closedAt, AlertLifecycleEvent.Reason.TIMEZONE_CHANGED, actor);
			evaluationsByLoc.put(loc, stoppedEvaluation);
			// Compared by reference: the stop helper returns the same instance when there was
			// nothing to stop or close.
			changed |= stoppedEvaluation != evaluation;
			var unavailableReason = unavailableReasonsByLoc.get(loc);
			if (unavailableReason == null || stoppedEvaluation.unknownReason() == unavailableReason) {
				continue;
			}
			// Unavailability is recorded one millisecond after the stop so its event comes after
			// the CLOSED event.
			Instant unavailableAt = stoppedEvaluation.updatedAt().plusMillis(1);
			LatestAlertEvaluation unavailableEvaluation = stoppedEvaluation.withEvaluationStoppedAsUnknown(
					unavailableReason, unavailableAt);
			if (stoppedEvaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.UNKNOWN) {
				updateLatestEvaluation(connection, unavailableEvaluation);
			} else {
				persistObservationUnavailable(connection, unavailableEvaluation, unavailableAt, actor);
			}
			// The map keeps the latest state so the following unavailable pass works on it.
			evaluationsByLoc.put(loc, unavailableEvaluation);
		}
		return changed;
	}

	/**
	 * Marks each location unknown with its reason, writing BECAME_UNKNOWN for an open alert unless
	 * the evaluation was already UNKNOWN.
	 */
	private void markConfigurationsUnavailable(SQLConnectionWrapper connection,
			Map<ResolvedAlertLoc, LatestAlertEvaluation> evaluationsByLoc,
			Map<ResolvedAlertLoc, LatestAlertEvaluation.UnknownReason> unavailableReasonsByLoc,
			Instant configurationReadAt, Instant unavailableAt, AlertLifecycleActor actor) throws SQLException {
		for (var entry : unavailableReasonsByLoc.entrySet()) {
			ResolvedAlertLoc loc = entry.getKey();
			var reason = entry.getValue();
			LatestAlertEvaluation evaluation = evaluationsByLoc.get(loc);
			// Skipped when there is no evaluation, it is already stopped with this reason, or it
			// is newer than the configuration read.
			if (evaluation == null
					|| (evaluation.unknownReason() == reason && evaluation.evaluationStoppedAt() != null)
					|| wasUpdatedSince(evaluation, configurationReadAt)) {
				continue;
			}
			Instant transitionAt = orderedTransitionTime(evaluation, unavailableAt);
			LatestAlertEvaluation unavailableEvaluation =
					evaluation.withEvaluationStoppedAsUnknown(reason, transitionAt);
			if (evaluation.observedStatus() == LatestAlertEvaluation.ObservationStatus.UNKNOWN) {
				updateLatestEvaluation(connection, unavailableEvaluation);
				evaluationsByLoc.put(loc, unavailableEvaluation);
				continue;
			}
			persistObservationUnavailable(connection, unavailableEvaluation, transitionAt, actor);
			evaluationsByLoc.put(loc, unavailableEvaluation);
		}
	}

	/**
	 * A running evaluation is compared by its run start, a stopped one by its stop time; an equal
	 * time counts as updated. With a snapshot at 10:00, a run started at 10:00 is treated as newer
	 * and skipped.
	 */
	private boolean wasUpdatedSince(LatestAlertEvaluation evaluation, Instant snapshotTime) {
		Instant evaluationStoppedAt = evaluation.evaluationStoppedAt();
		return evaluationStoppedAt == null
				? !evaluation.evaluationStamp().evaluationRunStartedAt().isBefore(snapshotTime)
				: !evaluationStoppedAt.isBefore(snapshotTime);
	}

	/**
	 * Stops the evaluation and closes any open alert with a CLOSED event, returning the evaluation
	 * now stored. With no open alert and evaluation already stopped, it writes nothing and returns
	 * the same instance.
	 */
	private LatestAlertEvaluation stopEvaluationAndCloseAlert(SQLConnectionWrapper connection,
			LatestAlertEvaluation evaluation,
			Instant closedAt, AlertLifecycleEvent.Reason reason, AlertLifecycleActor actor) throws SQLException {
		AlertOccurrence openAlert = occurrencesTable.getOpenByLoc(connection, evaluation.loc()).orElse(null);
		if (openAlert == null && evaluation.evaluationStoppedAt() != null) {
			return evaluation;
		}
		Instant transitionAt = orderedTransitionTime(evaluation, closedAt);
		LatestAlertEvaluation stoppedEvaluation = evaluation.withEvaluationStoppedAt(transitionAt);
		// The evaluation is rewritten even when only the alert needed closing, so its stop time
		// moves to this transition.
		updateLatestEvaluation(connection, stoppedEvaluation);
		if (openAlert == null) {
			return stoppedEvaluation;
		}
		AlertOccurrence closedAlert = openAlert.withEvaluationStopped(transitionAt);
		AlertLifecycleEvent closureEvent = new AlertLifecycleEvent(UUID.randomUUID().toString(), openAlert.id(),
				transitionAt, AlertLifecycleEvent.Action.CLOSED, reason, actor,
				AlertStateSnapshot.capture(stoppedEvaluation, closedAlert), null);
		// Occurrence and its closure event share transitionAt.
		occurrencesTable.update(connection, closedAlert);
		lifecycleEventsTable.insert(connection, closureEvent);
		return stoppedEvaluation;
	}

	/**
	 * Writes the unknown evaluation, then the BECAME_UNKNOWN event for any open alert.
	 */
	private void persistObservationUnavailable(SQLConnectionWrapper connection,
			LatestAlertEvaluation evaluation, Instant transitionAt, AlertLifecycleActor actor) throws SQLException {
		updateLatestEvaluation(connection, evaluation);
		recordObservationUnavailable(connection, evaluation, transitionAt, actor);
	}

	/**
	 * Without an open alert nothing is recorded.
	 */
	private void recordObservationUnavailable(SQLConnectionWrapper connection,
			LatestAlertEvaluation evaluation, Instant transitionAt,
			AlertLifecycleActor actor) throws SQLException {
		AlertOccurrence openAlert = occurrencesTable.getOpenByLoc(connection, evaluation.loc()).orElse(null);
		if (openAlert == null) {
			return;
		}
		lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(UUID.randomUUID().toString(),
				openAlert.id(), transitionAt, AlertLifecycleEvent.Action.BECAME_UNKNOWN, null, actor,
				AlertStateSnapshot.capture(evaluation, openAlert), null));
	}

	/**
	 * Persists an occurrence transition and returns the time of the last event it wrote, or the
	 * evaluation's update time when it wrote none.
	 */
	private Instant persistOccurrenceTransition(SQLConnectionWrapper connection,
			LatestAlertEvaluation evaluation, AlertOccurrenceTransition transition,
			AlertLifecycleActor actor, AlertEvaluationEvidence evidence) throws SQLException {
		AlertOccurrence occurrence = transition.occurrence();
		// No occurrence means no alert was involved, so nothing is written.
		if (occurrence == null) {
			return evaluation.updatedAt();
		}
		if (transition.action() == AlertLifecycleEvent.Action.OPENED) {
			// Only an opening inserts the occurrence; every other action updates it further down.
			occurrencesTable.insert(connection, occurrence, evaluation.observedStatus());
		}
		// Evidence is stored for any transition with an occurrence, even one with no action.
		occurrencesTable.updateLatestEvidence(connection, evidence.loc, evidence);
		if (transition.action() == null) {
			return evaluation.updatedAt();
		}
		// A recovery that also closes the alert is recorded as two events, the closure one millisecond later
		boolean recoveredAndClosed = transition.action() == AlertLifecycleEvent.Action.RECOVERED
				&& occurrence.closedAt() != null;
		// For example an evaluation updated at 10:00:00.000 gives RECOVERED at 10:00:00.000 and
		// AUTO_CLOSED at 10:00:00.001.
		Instant persistedAt = recoveredAndClosed
				? evaluation.updatedAt().plusMillis(1) : evaluation.updatedAt();
		AlertOccurrence eventOccurrence = occurrence;
		// The RECOVERED snapshot shows the alert not yet closed. With AUTOMATIC_BACK_TO_NORMAL it
		// also shows no acknowledgement, while the stored occurrence is acknowledged and closed at
		// the later time; other reasons keep the acknowledgement unchanged.
		if (recoveredAndClosed) {
			eventOccurrence = new AlertOccurrence(occurrence.id(), occurrence.loc(), occurrence.severity(),
					occurrence.openedAt(), occurrence.recoveredAt(),
					transition.reason() == AlertLifecycleEvent.Reason.AUTOMATIC_BACK_TO_NORMAL
							? null : occurrence.acknowledgedAt(),
					null);
			occurrence = new AlertOccurrence(occurrence.id(), occurrence.loc(), occurrence.severity(),
					occurrence.openedAt(), occurrence.recoveredAt(),
					transition.reason() == AlertLifecycleEvent.Reason.AUTOMATIC_BACK_TO_NORMAL
							? persistedAt : occurrence.acknowledgedAt(),
					persistedAt);
		}
		if (transition.action() != AlertLifecycleEvent.Action.OPENED) {
			occurrencesTable.update(connection, occurrence);
		}
		// The first event uses the evaluation time. When recovery and closure coincide, its reason
		// is left empty and moved to the AUTO_CLOSED event.
		lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(
				UUID.randomUUID().toString(), occurrence.id(), evaluation.updatedAt(),
				transition.action(), recoveredAndClosed ? null : transition.reason(),
				actor, AlertStateSnapshot.capture(evaluation, eventOccurrence), evidence));
		if (recoveredAndClosed) {
			lifecycleEventsTable.insert(connection, new AlertLifecycleEvent(
					UUID.randomUUID().toString(), occurrence.id(), persistedAt,
					AlertLifecycleEvent.Action.AUTO_CLOSED, transition.reason(), actor,
					AlertStateSnapshot.capture(evaluation, occurrence), evidence));
		}
		return persistedAt;
	}

	// Keeps transition times strictly after the evaluation's last update
	private Instant orderedTransitionTime(LatestAlertEvaluation evaluation, Instant proposedTime) {
		// For example updatedAt 10:00:00.000 with a proposed 10:00:00.000 gives 10:00:00.001,
		// while a proposed 10:00:05.000 is kept.
		return proposedTime.isAfter(evaluation.updatedAt())
				? proposedTime : evaluation.updatedAt().plusMillis(1);
	}

	/**
	 * Adapts a result-less callback to writeResult, so it shares the same locking, commit and
	 * cleanup.
	 */
	private void write(SQLiteWriteOperation operation) throws Exception {
		writeResult(connection -> {
			operation.run(connection);
			return null;
		});
	}

	/**
	 * Opens a connection, then takes the write lock; both are released in reverse order when the
	 * block ends. A failure rolls back and rethrows, skipping cleanup. Cleanup runs only after a
	 * commit and after the lock is released, since it takes the lock again itself.
	 */
	private <T> T writeResult(SQLiteWriteResultOperation<T> operation) throws Exception {
		T result;
		try (SQLConnectionWrapper connection = store.openConnection();
				AutoCloseable ignored = store.lockWrites()) {
			try {
				result = operation.run(connection);
				connection.commit();
			} catch (Exception e) {
				// A rollback failure is attached to the original exception as suppressed, so the
				// original is still the one thrown.
				rollback(connection, e);
				throw e;
			}
		}
		cleanupExpiredHistory();
		return result;
	}

	// Runs at most once per interval; a full batch allows the next write to continue the cleanup right away
	private void cleanupExpiredHistory() {
		// Only one caller per interval passes: the gap check rejects early ones, and compareAndSet
		// lets a single thread among concurrent callers claim the attempt.
		long attemptStartedAtNanos = System.nanoTime();
		long previousAttemptAtNanos = lastRetentionCleanupAttemptAtNanos.get();
		if (attemptStartedAtNanos - previousAttemptAtNanos < RETENTION_CLEANUP_INTERVAL_NANOS
				|| !lastRetentionCleanupAttemptAtNanos.compareAndSet(previousAttemptAtNanos, attemptStartedAtNanos)) {
			return;
		}
		try {
			long retentionDays = settingsService.getEffectiveAlertHistoryRetentionDays_AutoTXN();
			// A retention of zero deletes nothing, yet the attempt time has already moved, so the
			// next check waits a full interval.
			if (retentionDays == 0) {
				return;
			}
			// Closed occurrences older than this cutoff are eligible for deletion.
			Instant cutoff = Instant.now().minus(retentionDays, ChronoUnit.DAYS);
			RetentionCleanupResult result = deleteExpiredHistory(cutoff);
			// A full batch rewinds the attempt time by one interval so the next write passes the
			// check and deletes more. compareAndSet with this attempt's own start avoids
			// overwriting a newer attempt.
			if (result.batchWasFull()) {
				lastRetentionCleanupAttemptAtNanos.compareAndSet(
						attemptStartedAtNanos, attemptStartedAtNanos - RETENTION_CLEANUP_INTERVAL_NANOS);
			}
			// Logged only when something was deleted.
			if (result.deletedOccurrences() > 0 || result.deletedLifecycleEvents() > 0) {
				logger.debugV(
						"Deleted %d expired Agent Management alert(s) and %d lifecycle event(s) older than %d day(s)",
						result.deletedOccurrences(), result.deletedLifecycleEvents(), retentionDays);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag so callers can still see the interruption.
			Thread.currentThread().interrupt();
			logger.warn("Agent Management alert-history retention cleanup was interrupted", e);
		} catch (Exception e) {
			// Failures are logged and swallowed, so the write that triggered cleanup still returns
			// its result; the next attempt waits a full interval.
			logger.warn("Failed to apply the Agent Management alert-history retention policy", e);
		}
	}

	/**
	 * Deletes up to 500 expired closed occurrences in one locked transaction: reporter results and
	 * lifecycle events of those IDs first, then the occurrences. The batch counts as full when
	 * exactly 500 IDs were found.
	 */
	private RetentionCleanupResult deleteExpiredHistory(Instant cutoff) throws Exception {
		try (SQLConnectionWrapper connection = store.openConnection();
				AutoCloseable ignored = store.lockWrites()) {
			try {
				List<String> expiredOccurrenceIds = occurrencesTable.listExpiredClosedIds(
						connection, cutoff, RETENTION_CLEANUP_BATCH_SIZE);
				reporterResultsTable.deleteForOccurrences(connection, expiredOccurrenceIds);
				int deletedLifecycleEvents = lifecycleEventsTable.deleteForOccurrences(
						connection, expiredOccurrenceIds);
				int deletedOccurrences = occurrencesTable.deleteByIds(connection, expiredOccurrenceIds);
				connection.commit();
				return new RetentionCleanupResult(deletedOccurrences, deletedLifecycleEvents,
						expiredOccurrenceIds.size() == RETENTION_CLEANUP_BATCH_SIZE);
			} catch (Exception e) {
				rollback(connection, e);
				throw e;
			}
		}
	}

	/**
	 * Rolls back and attaches any rollback failure to the original exception instead of replacing
	 * it.
	 */
	private void rollback(SQLConnectionWrapper connection, Exception originalFailure) {
		try {
			connection.rollback();
		} catch (SQLException rollbackFailure) {
			originalFailure.addSuppressed(rollbackFailure);
		}
	}

	/**
	 * Counts from one cleanup run and whether it hit the batch size.
	 */
	private record RetentionCleanupResult(int deletedOccurrences, int deletedLifecycleEvents, boolean batchWasFull) {
	}

	/**
	 * Logger used only by the retention cleanup messages.
	 */
	private static final DKULogger logger = DKULogger.getLogger("dku.mira.alerting.retention");
}
