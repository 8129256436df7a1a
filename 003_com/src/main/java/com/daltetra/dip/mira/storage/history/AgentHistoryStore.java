/*
 * Stores agent history events with their field changes in a SQLite store and reads them back in
 * pages. Writes go through appendAll: each event is checked and given a default id and timestamp.
 * The batch is then inserted on one connection while the handle from lockWrites is held, committed
 * once, and followed on the same connection by a throttled retention cleanup. Reads open their own
 * connection and can first turn a field query into a set of matching field paths. They then list
 * events by cursor, load the changes for all listed events in one call, and render only the
 * visible changes into each event. The last cleanup time is instance state that every append
 * shares.
 */
package com.daltetra.dip.mira.storage.history;

import static com.daltetra.dip.sql.SQLUtils.unsafeRollbackAndClose;
import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryEvent;
import com.daltetra.dip.mira.datamodel.history.AgentHistoryListFilter;
import com.daltetra.dip.mira.datamodel.history.StoredAgentHistoryFieldChange;
import com.daltetra.dip.mira.history.AgentHistoryEventBuilder.AgentHistoryEventWithChanges;
import com.daltetra.dip.mira.history.AgentHistoryFieldChangeMetadataService;
import com.daltetra.dip.mira.history.AgentHistoryFieldChangeRenderingService;
import com.daltetra.dip.utils.DKULogger;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class AgentHistoryStore {

    private final MiraHistorySQLiteStore historySQLiteStore;
    private final AgentHistoryEventsTable agentHistoryEventsTable;
    private final AgentHistoryFieldChangesTable agentHistoryFieldChangesTable;
    private final AgentHistoryFieldChangeRenderingService fieldChangeRenderingService;
    private final AgentHistoryFieldChangeMetadataService fieldChangeMetadataService;

    public AgentHistoryStore(
        MiraHistorySQLiteStore historySQLiteStore,
        AgentHistoryEventsTable agentHistoryEventsTable,
        AgentHistoryFieldChangesTable agentHistoryFieldChangesTable,
        AgentHistoryFieldChangeRenderingService fieldChangeRenderingService,
        AgentHistoryFieldChangeMetadataService fieldChangeMetadataService
    ) {
        this.historySQLiteStore = historySQLiteStore;
        this.agentHistoryEventsTable = agentHistoryEventsTable;
        this.agentHistoryFieldChangesTable = agentHistoryFieldChangesTable;
        this.fieldChangeRenderingService = fieldChangeRenderingService;
        this.fieldChangeMetadataService = fieldChangeMetadataService;
    }

    /**
     * A null change list becomes an empty list, so a single event takes the same checked, locked
     * batch path as appendAll.
     */
    public void append(
        AgentHistoryEvent event,
        List<StoredAgentHistoryFieldChange> fieldChanges
    ) throws Exception {
        List<StoredAgentHistoryFieldChange> storedFieldChanges = fieldChanges == null ? List.of() : fieldChanges;
        appendAll(List.of(new AgentHistoryEventWithChanges(event, storedFieldChanges)));
    }

    /**
     * An empty batch returns before a connection is opened. Every event is checked and filled in
     * before any SQL runs, so one bad entry fails the whole batch with nothing written.
     */
    public void appendAll(List<AgentHistoryEventWithChanges> eventsWithChanges) throws Exception {
        if (eventsWithChanges.isEmpty()) {
            return;
        }
        for (AgentHistoryEventWithChanges eventWithChanges : eventsWithChanges) {
            checkNotNull(eventWithChanges, "History event with changes is required");
            prepareEventForAppend(eventWithChanges.event());
        }

        SQLConnectionWrapper connection = null;
        try {
            connection = historySQLiteStore.openConnection();
            try (AutoCloseable ignored = historySQLiteStore.lockWrites()) {
                // All rows go in before a single commit, so the batch is committed together.
                // Cleanup runs only after that commit and catches its own failures, so it cannot
                // undo or fail an append that has already been committed.
                for (AgentHistoryEventWithChanges eventWithChanges : eventsWithChanges) {
                    AgentHistoryEvent event = eventWithChanges.event();
                    agentHistoryEventsTable.insert(connection, event);
                    agentHistoryFieldChangesTable.insert(
                        connection,
                        event.id,
                        eventWithChanges.fieldChanges()
                    );
                }
                connection.commit();
                cleanupExpiredHistory(connection);
            }
        } catch (Exception e) {
            // Setting connection to null after the rollback-and-close stops the finally block from
            // closing it a second time; the original exception is rethrown unchanged.
            unsafeRollbackAndClose(connection);
            connection = null;
            throw e;
        } finally {
            closeConnection(connection);
        }
    }

    /**
     * Delegates with an empty AgentHistoryListFilter, so no field query is active and every stored
     * change is rendered.
     */
    public List<AgentHistoryEvent> list(
        String infraName,
        String agentId,
        int limit,
        @Nullable String beforeEventId
    ) throws Exception {
        return list(infraName, agentId, limit, beforeEventId, new AgentHistoryListFilter());
    }

    /**
     * Passes includeCursorEvent as false, so the table is asked to leave the beforeEventId event
     * itself out of the page.
     */
    public List<AgentHistoryEvent> list(
        String infraName,
        String agentId,
        int limit,
        @Nullable String beforeEventId,
        @Nonnull AgentHistoryListFilter filter
    ) throws Exception {
        return list(infraName, agentId, limit, beforeEventId, false, filter);
    }

    /**
     * Unlike the before-cursor overloads, an anchor is required here and includeCursorEvent is
     * true, so the table is asked to include the anchor event in the page.
     */
    public List<AgentHistoryEvent> listFromEvent(
        String infraName,
        String agentId,
        int limit,
        String anchorEventId,
        @Nonnull AgentHistoryListFilter filter
    ) throws Exception {
        checkArgument(StringUtils.isNotBlank(anchorEventId), "History anchor event id is required");
        return list(infraName, agentId, limit, anchorEventId, true, filter);
    }

    private List<AgentHistoryEvent> list(
        String infraName,
        String agentId,
        int limit,
        @Nullable String cursorEventId,
        boolean includeCursorEvent,
        @Nonnull AgentHistoryListFilter filter
    ) throws Exception {
        checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        checkNotNull(filter, "History list filter is required");

        // The requested limit is clamped into 0..MAX_LIST_LIMIT: -5 becomes 0, 50 stays 50, 1200
        // becomes 500.
        int boundedLimit = Math.min(Math.max(limit, 0), MAX_LIST_LIMIT);
        try (SQLConnectionWrapper connection = historySQLiteStore.openConnection()) {
            boolean fieldQueryActive = StringUtils.isNotBlank(filter.fieldQuery);
            Set<String> matchingFieldPaths = fieldQueryActive
                ? resolveMatchingFieldPaths(connection, infraName, agentId, filter.fieldQuery)
                : Set.of();
            // A field query that matches no recorded path returns an empty page at once, without
            // listing events.
            if (fieldQueryActive && matchingFieldPaths.isEmpty()) {
                return List.of();
            }

            // trimToNull turns a blank or whitespace-only cursor into null, so it acts as no
            // cursor. The matching paths go to the table along with the filter.
            List<AgentHistoryEvent> events = agentHistoryEventsTable.list(
                connection,
                infraName,
                agentId,
                boundedLimit,
                StringUtils.trimToNull(cursorEventId),
                includeCursorEvent,
                filter,
                matchingFieldPaths
            );
            // Changes for all listed events are fetched in one call, keyed by event id, instead of
            // one query per event.
            List<String> eventIds = events.stream().map(event -> event.id).toList();
            Map<String, List<StoredAgentHistoryFieldChange>> storedFieldChangesByEventId =
                agentHistoryFieldChangesTable.listForEvents(connection, eventIds);

            for (AgentHistoryEvent event : events) {
                List<StoredAgentHistoryFieldChange> storedFieldChanges = storedFieldChangesByEventId.getOrDefault(
                    event.id,
                    List.of()
                );
                // Only the changes whose paths matched the field query are rendered. The result is
                // stored on the returned event objects themselves.
                List<StoredAgentHistoryFieldChange> visibleFieldChanges = filterFieldChangesForFieldQuery(
                    storedFieldChanges,
                    matchingFieldPaths
                );
                event.fieldChangeGroups = fieldChangeRenderingService.render(visibleFieldChanges);
            }
            return events;
        }
    }

    /**
     * An empty set means no field query is active, because list has already returned when a query
     * matched nothing. In that case every change is kept. Otherwise only changes whose fieldPath
     * is in the set remain: with paths {"a.b"} and changes on a.b and c, only a.b is kept.
     */
    private List<StoredAgentHistoryFieldChange> filterFieldChangesForFieldQuery(
        List<StoredAgentHistoryFieldChange> fieldChanges,
        Set<String> matchingFieldPaths
    ) {
        if (matchingFieldPaths.isEmpty()) {
            return fieldChanges;
        }
        return fieldChanges.stream()
            .filter(fieldChange -> matchingFieldPaths.contains(fieldChange.fieldPath))
            .toList();
    }

    /**
     * Loads the distinct field paths recorded for this infra and agent, and lets the metadata
     * service pick the ones that match the query text. The returned set decides which events and
     * changes list shows.
     */
    private Set<String> resolveMatchingFieldPaths(
        SQLConnectionWrapper connection,
        String infraName,
        String agentId,
        @Nullable String fieldQuery
    ) throws SQLException {
        List<String> fieldPaths = agentHistoryFieldChangesTable.listDistinctFieldPathsForAgent(
            connection,
            infraName,
            agentId
        );
        return fieldChangeMetadataService.searchMatchingFieldPaths(fieldQuery, fieldPaths);
    }

    /**
     * Checks its arguments and reads on its own connection, which try-with-resources closes. Like
     * list, it does not take the write lock.
     */
    public List<String> listUpdaterLogins(
        String infraName,
        String agentId
    ) throws Exception {
        checkArgument(StringUtils.isNotBlank(infraName), "Infra name is required");
        checkArgument(StringUtils.isNotBlank(agentId), "Agent id is required");
        try (SQLConnectionWrapper connection = historySQLiteStore.openConnection()) {
            return agentHistoryEventsTable.listUpdaterLogins(connection, infraName, agentId);
        }
    }

    /**
     * Retention is off when the configured number of days is zero or less. Attempts are throttled
     * to one per RETENTION_CLEANUP_INTERVAL_MS on this instance. The attempt time is recorded
     * before deleting, so a failed attempt still waits a full interval. With 30 days the cutoff is
     * now minus 2,592,000,000 ms. Field changes are deleted before events, while the events still
     * exist to select them by.
     */
    private void cleanupExpiredHistory(SQLConnectionWrapper connection) {
        int retentionDays = getRetentionDays();
        if (retentionDays <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        long millisSinceLastCleanupAttempt = now - lastRetentionCleanupAttempt;
        if (millisSinceLastCleanupAttempt < RETENTION_CLEANUP_INTERVAL_MS) {
            return;
        }
        lastRetentionCleanupAttempt = now;
        long cutoffTimestamp = now - TimeUnit.DAYS.toMillis(retentionDays);
        int deletedFieldChanges;
        int deletedEvents;
        try {
            deletedFieldChanges = agentHistoryFieldChangesTable.deleteForEventsBefore(connection, cutoffTimestamp);
            deletedEvents = agentHistoryEventsTable.deleteBefore(connection, cutoffTimestamp);
            connection.commit();
        } catch (Exception e) {
            rollback(connection, e);
            logger.warnV(
                e,
                "Failed to apply MIRA agent history retention policy from %s=%d",
                RETENTION_DAYS_PROPERTY,
                retentionDays
            );
            return;
        }
        if (deletedEvents > 0) {
            logger.debugV(
                "Deleted %d expired MIRA agent history event(s) and %d field change(s) older than %d day(s)",
                deletedEvents,
                deletedFieldChanges,
                retentionDays
            );
        }
    }

    /**
     * Read from the application parameters on every cleanup call, so a change to the property
     * applies on the next append.
     */
    private int getRetentionDays() {
        return DKUApp.getParams().getIntParam(RETENTION_DAYS_PROPERTY, DEFAULT_RETENTION_DAYS);
    }

    /**
     * Mutates the caller's event: a blank id becomes a random UUID, and a zero or negative
     * timestamp becomes the current time. The caller can read the generated id afterwards.
     */
    private void prepareEventForAppend(AgentHistoryEvent event) {
        checkNotNull(event, "History event is required");
        checkArgument(StringUtils.isNotBlank(event.infraName), "Infra name is required");
        checkArgument(StringUtils.isNotBlank(event.agentId), "Agent id is required");
        checkNotNull(event.trigger, "History trigger is required");
        checkNotNull(event.eventType, "History event type is required");
        if (StringUtils.isBlank(event.id)) {
            event.id = UUID.randomUUID().toString();
        }
        if (event.timestamp <= 0) {
            event.timestamp = System.currentTimeMillis();
        }
    }

    /**
     * A rollback failure is attached to the original exception as suppressed, so the logged
     * warning carries both.
     */
    private static void rollback(SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackException) {
            originalFailure.addSuppressed(rollbackException);
        }
    }

    /**
     * A close failure is only logged, so it cannot turn an append that has already been committed
     * into an error.
     */
    private void closeConnection(@Nullable SQLConnectionWrapper connection) {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close MIRA agent history SQLite connection", e);
            }
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.agentHistory.store");
    private static final String RETENTION_DAYS_PROPERTY = "dku.mira.agentHistory.retentionDays";
    /**
     * A default of 0 keeps retention cleanup off unless the property is set to a positive number
     * of days.
     */
    private static final int DEFAULT_RETENTION_DAYS = 0;
    private static final long RETENTION_CLEANUP_INTERVAL_MS = TimeUnit.HOURS.toMillis(1);
    private static final int MAX_LIST_LIMIT = 500;
    /**
     * Starts at 0, so the first append with retention on always runs cleanup. It is only read and
     * written inside appendAll while the lockWrites handle is held.
     */
    private long lastRetentionCleanupAttempt;
}
