/*
 * Coordinates the history event and field change tables so that agent history is appended
 * atomically, read back page by page, and pruned by age. Appends validate each event and fill in a
 * missing id or timestamp, insert events and their changes under the SQLite write lock, commit,
 * and then attempt an age-based cleanup on the same connection. Listing may first resolve a field
 * query to a set of matching paths, then pages events, loads the changes for exactly that page,
 * drops non-matching changes and renders the rest onto each event. Cleanup is throttled through
 * one shared timestamp field that is touched only inside the write lock.
 */
package com.daltetra.dip.mira.storage.history;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.mira.history.AgentHistoryEventBuilder.AgentHistoryEventWithChanges;
import com.daltetra.dip.mira.history.AgentHistoryFieldChangeMetadataService;
import com.daltetra.dip.mira.history.AgentHistoryFieldChangeRenderingService;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToNull;

@Service
public class AgentHistoryStore {
  private static final String RETENTION_DAYS_PROPERTY = "dku.mira.agentHistory.retentionDays";
  /**
   * A value of zero or less turns retention off entirely, because cleanupExpiredHistory returns at
   * once.
   */
  private static final int DEFAULT_RETENTION_DAYS = 0;
  /**
   * Cleanup is attempted at most once per hour, however many appends happen in between.
   */
  private static final long RETENTION_CLEANUP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
  /**
   * Any requested page size is clamped to the range 0 to 500.
   */
  private static final int MAX_LIST_LIMIT = 500;

  /**
   * It starts at 0, so the first append with retention on runs cleanup. It is read and written
   * only inside the write lock held by appendAll and appendOnce.
   */
  private long lastRetentionCleanupAttempt;

  private final MiraHistorySQLiteStore historySQLiteStore;
  private final AgentHistoryEventsTable agentHistoryEventsTable;
  private final AgentHistoryFieldChangesTable agentHistoryFieldChangesTable;
  private final AgentHistoryFieldChangeRenderingService fieldChangeRenderingService;
  private final AgentHistoryFieldChangeMetadataService fieldChangeMetadataService;

  public AgentHistoryStore(MiraHistorySQLiteStore historySQLiteStore,
                           AgentHistoryEventsTable agentHistoryEventsTable,
                           AgentHistoryFieldChangesTable agentHistoryFieldChangesTable,
                           AgentHistoryFieldChangeRenderingService fieldChangeRenderingService,
                           AgentHistoryFieldChangeMetadataService fieldChangeMetadataService) {
    this.historySQLiteStore = historySQLiteStore;
    this.agentHistoryEventsTable = agentHistoryEventsTable;
    this.agentHistoryFieldChangesTable = agentHistoryFieldChangesTable;
    this.fieldChangeRenderingService = fieldChangeRenderingService;
    this.fieldChangeMetadataService = fieldChangeMetadataService;
  }

  public void append(AgentHistoryEvent event, List<StoredAgentHistoryFieldChange> fieldChanges) throws Exception {
    // A null list of changes is stored as no changes.
    List<StoredAgentHistoryFieldChange> storedFieldChanges = fieldChanges == null ? List.of() : fieldChanges;
    appendAll(List.of(new AgentHistoryEventWithChanges(
        event,
        storedFieldChanges
    )));
  }

  /**
   * All events are checked and completed before any connection is opened, so an invalid event
   * fails without touching the database. Ids and timestamps are assigned in place on the caller's
   * objects.
   */
  public void appendAll(List<AgentHistoryEventWithChanges> eventsWithChanges) throws Exception {
    if (eventsWithChanges.isEmpty()) {
      return;
    }
    for (AgentHistoryEventWithChanges eventWithChanges : eventsWithChanges) {
      checkNotNull(eventWithChanges, "History event with changes is required");
      prepareEventForAppend(eventWithChanges.event());
    }

    SQLConnectionProvider.SQLConnectionWrapper connection = null;
    try {
      connection = historySQLiteStore.openConnection();
      // Every event of the call is inserted under one write lock and committed once, so the batch
      // is stored in full or not at all.
      try (AutoCloseable ignored = historySQLiteStore.lockWrites()) {
        for (AgentHistoryEventWithChanges eventWithChanges : eventsWithChanges) {
          AgentHistoryEvent event = eventWithChanges.event();
          agentHistoryEventsTable.insert(connection, event);
          agentHistoryFieldChangesTable.insert(connection, event.id, eventWithChanges.fieldChanges());
        }
        connection.commit();
        // Cleanup runs after the commit and swallows its own failures, so a retention error cannot
        // undo or fail the append.
        cleanupExpiredHistory(connection);
      }
    } catch (Exception e) {
      // The connection is nulled after rollback and close so the finally block does not close it a
      // second time.
      SQLUtils.unsafeRollbackAndClose(connection);
      connection = null;
      throw e;
    } finally {
      closeConnection(connection);
    }
  }

  /**
   * Idempotent variant of {@link #append}: an event or field change that is already stored
   * is left unchanged.
   */
  public void appendOnce(AgentHistoryEvent event, List<StoredAgentHistoryFieldChange> fieldChanges) throws Exception {
    // The id is required because deduplication keys on it. A generated id would always be new, and
    // the call would never be idempotent.
    checkArgument(isNotBlank(event.id), "An idempotent history event requires an ID");
    prepareEventForAppend(event);
    // try-with-resources releases the write lock before closing the connection, which is the
    // reverse of the order they were acquired.
    try (SQLConnectionProvider.SQLConnectionWrapper connection = historySQLiteStore.openConnection();
         AutoCloseable ignored = historySQLiteStore.lockWrites()) {
      try {
        agentHistoryEventsTable.insertIfAbsent(connection, event);
        agentHistoryFieldChangesTable.insertIfAbsent(connection, event.id, fieldChanges);
        connection.commit();
        cleanupExpiredHistory(connection);
      } catch (Exception e) {
        // A rollback failure is attached to the original exception as suppressed instead of
        // replacing it.
        rollback(connection, e);
        throw e;
      }
    }
  }

  public List<AgentHistoryEvent> list(String infraName,
                                      String agentId,
                                      int limit,
                                      @Nullable String beforeEventId) throws Exception {
    // An empty filter means no filtering. beforeEventId is an exclusive cursor.
    return list(infraName, agentId, limit, beforeEventId, new AgentHistoryListFilter());
  }

  public List<AgentHistoryEvent> list(String infraName,
                                      String agentId,
                                      int limit,
                                      @Nullable String beforeEventId,
                                      @Nonnull AgentHistoryListFilter filter) throws Exception {
    return list(infraName, agentId, limit, beforeEventId, false, filter);
  }

  /**
   * Anchored variant of {@link #list}: the page is positioned at {@code anchorEventId} and
   * includes that event itself.
   */
  public List<AgentHistoryEvent> listFromEvent(String infraName,
                                               String agentId,
                                               int limit,
                                               String anchorEventId,
                                               @Nonnull AgentHistoryListFilter filter) throws Exception {
    checkArgument(isNotBlank(anchorEventId), "History anchor event id is required");
    return list(infraName, agentId, limit, anchorEventId, true, filter);
  }

  /**
   * Shared lister. {@code cursorEventId} is either the exclusive bound of a page
   * ({@code includeCursorEvent == false}) or an inclusive anchor
   * ({@code includeCursorEvent == true}).
   */
  private List<AgentHistoryEvent> list(String infraName,
                                       String agentId,
                                       int limit,
                                       @Nullable String cursorEventId,
                                       boolean includeCursorEvent,
                                       @Nonnull AgentHistoryListFilter filter) throws Exception {
    checkArgument(isNotBlank(infraName), "Infra name is required");
    checkArgument(isNotBlank(agentId), "Agent id is required");
    checkNotNull(filter, "History list filter is required");
    // Clamping examples: a limit of -5 becomes 0, 1000 becomes 500, and 20 stays 20.
    int boundedLimit = Math.min(Math.max(limit, 0), MAX_LIST_LIMIT);
    try (SQLConnectionProvider.SQLConnectionWrapper connection = historySQLiteStore.openConnection()) {
      // A field query is resolved to concrete paths first. If nothing matches, an empty page is
      // returned without querying events.
      boolean fieldQueryActive = isNotBlank(filter.fieldQuery);
      Set<String> matchingFieldPaths = fieldQueryActive
          ? resolveMatchingFieldPaths(connection, infraName, agentId, filter.fieldQuery)
          : Set.of();
      if (fieldQueryActive && matchingFieldPaths.isEmpty()) {
        return List.of();
      }
      List<AgentHistoryEvent> events = agentHistoryEventsTable.list(
          connection,
          infraName,
          agentId,
          boundedLimit,
          trimToNull(cursorEventId),
          includeCursorEvent,
          filter,
          matchingFieldPaths
      );
      // A second query fetches changes only for the events on this page, not for the agent's whole
      // history.
      List<String> eventIds = events.stream().map(event -> event.id).toList();
      Map<String, List<StoredAgentHistoryFieldChange>> storedFieldChangesByEventId =
          agentHistoryFieldChangesTable.listForEvents(connection, eventIds);
      for (AgentHistoryEvent event : events) {
        List<StoredAgentHistoryFieldChange> storedFieldChanges =
            storedFieldChangesByEventId.getOrDefault(event.id, List.of());
        // When a field query is active only matching changes are rendered. Otherwise every stored
        // change for the event is rendered.
        List<StoredAgentHistoryFieldChange> visibleFieldChanges =
            filterFieldChangesForFieldQuery(storedFieldChanges, matchingFieldPaths);
        // Rendered groups are set directly on the returned event objects.
        event.fieldChangeGroups = fieldChangeRenderingService.render(visibleFieldChanges);
      }
      return events;
    }
  }

  private List<StoredAgentHistoryFieldChange> filterFieldChangesForFieldQuery(
      List<StoredAgentHistoryFieldChange> fieldChanges,
      Set<String> matchingFieldPaths) {
    // An empty set here can only mean no field query, since an active query with no matches
    // already returned an empty page in list.
    if (matchingFieldPaths.isEmpty()) {
      return fieldChanges;
    }
    return fieldChanges.stream()
        .filter(fieldChange -> matchingFieldPaths.contains(fieldChange.fieldPath))
        .toList();
  }

  private Set<String> resolveMatchingFieldPaths(SQLConnectionProvider.SQLConnectionWrapper connection,
                                                String infraName,
                                                String agentId,
                                                @Nullable String fieldQuery) throws SQLException {
    // Every path the agent has ever changed is loaded and handed to the metadata service, which
    // decides which ones match the query.
    List<String> fieldPaths = agentHistoryFieldChangesTable.listDistinctFieldPathsForAgent(connection, infraName, agentId);
    return fieldChangeMetadataService.searchMatchingFieldPaths(fieldQuery, fieldPaths);
  }

  /**
   * Returns whatever login list the events table produces for this infra and agent. Blank
   * arguments are rejected first.
   */
  public List<String> listUpdaterLogins(String infraName, String agentId) throws Exception {
    checkArgument(isNotBlank(infraName), "Infra name is required");
    checkArgument(isNotBlank(agentId), "Agent id is required");
    try (SQLConnectionProvider.SQLConnectionWrapper connection = historySQLiteStore.openConnection()) {
      return agentHistoryEventsTable.listUpdaterLogins(connection, infraName, agentId);
    }
  }

  /**
   * Example: with 30 retention days, cutoff is now minus 30 × 86,400,000 ms, so events whose
   * timestamp is earlier than that are removed along with their changes.
   */
  private void cleanupExpiredHistory(SQLConnectionProvider.SQLConnectionWrapper connection) {
    int retentionDays = getRetentionDays();
    if (retentionDays <= 0) {
      return;
    }
    long now = System.currentTimeMillis();
    long millisSinceLastCleanupAttempt = now - lastRetentionCleanupAttempt;
    if (millisSinceLastCleanupAttempt < RETENTION_CLEANUP_INTERVAL_MS) {
      return;
    }
    // The attempt time is recorded before deleting, so a failed cleanup also waits a full interval
    // before it is tried again.
    lastRetentionCleanupAttempt = now;

    long cutoffTimestamp = now - TimeUnit.DAYS.toMillis(retentionDays);
    int deletedFieldChanges;
    int deletedEvents;
    try {
      // Field changes go first because their delete finds old events through the events table.
      deletedFieldChanges = agentHistoryFieldChangesTable.deleteForEventsBefore(connection, cutoffTimestamp);
      deletedEvents = agentHistoryEventsTable.deleteBefore(connection, cutoffTimestamp);
      // This commit is separate from the append's commit, which has already happened.
      connection.commit();
    } catch (Exception e) {
      // Rolling back here undoes only the two deletes. The failure is logged and not rethrown, so
      // the caller's append still succeeds.
      rollback(connection, e);
      logger.warnV(e,
          "Failed to apply MIRA agent history retention policy from %s=%d",
          RETENTION_DAYS_PROPERTY,
          retentionDays);
      return;
    }
    // A debug line is logged only when at least one event was deleted.
    if (deletedEvents > 0) {
      logger.debugV("Deleted %d expired MIRA agent history event(s) and %d field change(s) older than %d day(s)",
          deletedEvents,
          deletedFieldChanges,
          retentionDays);
    }
  }

  private int getRetentionDays() {
    // The property is looked up on every cleanup call. If it is unset, the default of 0 keeps
    // retention off.
    return DKUApp.getParams().getIntParam(RETENTION_DAYS_PROPERTY, DEFAULT_RETENTION_DAYS);
  }

  /**
   * Mutates the event. A blank id gets a new id, and a timestamp of zero or less becomes the
   * current time in milliseconds.
   */
  private void prepareEventForAppend(AgentHistoryEvent event) {
    checkNotNull(event, "History event is required");
    checkArgument(isNotBlank(event.infraName), "Infra name is required");
    checkArgument(isNotBlank(event.agentId), "Agent id is required");
    checkNotNull(event.trigger, "History trigger is required");
    checkNotNull(event.eventType, "History event type is required");
    if (isBlank(event.id)) {
      event.id = MiraUtils.newId();
    }
    if (event.timestamp <= 0) {
      event.timestamp = System.currentTimeMillis();
    }
  }

  private static void rollback(SQLConnectionProvider.SQLConnectionWrapper connection, Exception originalFailure) {
    try {
      connection.rollback();
    } catch (SQLException rollbackException) {
      originalFailure.addSuppressed(rollbackException);
    }
  }

  /**
   * A close failure is logged rather than thrown, so it cannot mask the result of a write that
   * already committed or the exception already in flight.
   */
  private void closeConnection(@Nullable SQLConnectionProvider.SQLConnectionWrapper connection) {
    if (connection != null) {
      try {
        connection.close();
      } catch (SQLException e) {
        logger.warn("Could not close MIRA agent history SQLite connection", e);
      }
    }
  }

  private final static DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.store");
}
