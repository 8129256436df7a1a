/*
 * Persists alert triggering for conditions in the alerting SQLite store, keeping the condition
 * row, the triggered alert row and its history row consistent. Reads open a connection directly,
 * while triggerAlertIfNeeded goes through write, which runs the whole read, check and write
 * sequence in one transaction under the store's write lock. That transaction commits only if every
 * step succeeds. A missing condition is created on first use, and a constraint conflict on that
 * insert is resolved by rolling back and rereading. Busy failures are retried up to three attempts
 * in all, and any other failure, or one whose rollback or close also failed, is thrown at once.
 */
package com.daltetra.dip.mira.storage.alerting;

import com.daltetra.dip.connections.SQLConnectionProvider.SQLConnectionWrapper;
import com.daltetra.dip.mira.alerting.AlertConditionKey;
import com.daltetra.dip.mira.alerting.AlertConditionState;
import com.daltetra.dip.mira.alerting.AlertEvaluationEvidence;
import com.daltetra.dip.mira.alerting.AlertHistoryActor;
import com.daltetra.dip.mira.alerting.AlertHistoryItem;
import com.daltetra.dip.mira.alerting.AlertStateSnapshot;
import com.daltetra.dip.mira.alerting.TriggeredAlert;
import com.daltetra.dip.mira.alerting.TriggeredAlertSeverity;

import java.sql.SQLException;
import java.time.Instant;
import java.util.Optional;
import java.util.UUID;

import org.jspecify.annotations.NonNull;
import org.springframework.stereotype.Service;

@Service
public class AlertingStateRepository {

    /**
     * Action recorded on the history item written when an alert is opened.
     */
    private static final String OPEN_ACTION = "OPEN";
    /**
     * Counts total attempts, not retries: the first try plus at most two more after busy failures.
     */
    private static final int MAX_WRITE_ATTEMPTS = 3;
    /**
     * SQLite keeps the primary result code in the low 8 bits of an extended code, so masking maps
     * for example 2067, a unique-constraint code, to 2067 & 0xff = 19.
     */
    private static final int SQLITE_PRIMARY_ERROR_MASK = 0xff;
    private static final int SQLITE_BUSY_ERROR_CODE = 5;
    private static final int SQLITE_CONSTRAINT_ERROR_CODE = 19;
    /**
     * Alternative match on getSQLState, checked alongside the vendor error code.
     */
    private static final String SQLITE_BUSY_STATE_PREFIX = "SQLITE_BUSY";
    private static final String SQLITE_CONSTRAINT_STATE_PREFIX = "SQLITE_CONSTRAINT";

    private final MiraAlertingSQLiteStore store;
    private final AlertConditionStatesTable conditionStatesTable;
    private final TriggeredAlertsTable triggeredAlertsTable;
    private final AlertHistoryTable historyTable;

    public AlertingStateRepository(
        @NonNull MiraAlertingSQLiteStore store,
        @NonNull AlertConditionStatesTable conditionStatesTable,
        @NonNull TriggeredAlertsTable triggeredAlertsTable,
        @NonNull AlertHistoryTable historyTable) {
        this.store = store;
        this.conditionStatesTable = conditionStatesTable;
        this.triggeredAlertsTable = triggeredAlertsTable;
        this.historyTable = historyTable;
    }

    /**
     * Read-only: uses its own connection and takes neither the write lock nor a commit.
     */
    public Optional<AlertConditionState> getConditionByKey(@NonNull AlertConditionKey key) throws Exception {
        try (SQLConnectionWrapper connection = store.openConnection()) {
            return conditionStatesTable.getByKey(connection, key);
        }
    }

    /**
     * Returns empty when the condition is not eligible; otherwise the condition update, the new
     * alert and its OPEN history item are committed together and the alert is returned. The
     * condition key comes from the evidence, and openedAt also serves as the creation time of a
     * condition created here.
     */
    public Optional<TriggeredAlert> triggerAlertIfNeeded(
        @NonNull TriggeredAlertSeverity severity,
        @NonNull Instant openedAt,
        @NonNull AlertHistoryActor actor,
        @NonNull AlertEvaluationEvidence evidence) throws Exception {
        AlertConditionKey key = evidence.conditionKey();

        return write(connection -> {
            AlertConditionState condition = getOrCreateCondition(connection, key, openedAt);
            if (!condition.isEligibleForTriggeredAlert()) {
                return Optional.empty();
            }

            return Optional.of(persistTriggeredAlertOpening(
                connection, condition, severity, openedAt, actor, evidence));
        });
    }

    private AlertConditionState getOrCreateCondition(
        SQLConnectionWrapper connection,
        AlertConditionKey key,
        Instant createdAt
    ) throws SQLException {
        Optional<AlertConditionState> existingCondition = conditionStatesTable.getByKey(connection, key);
        if (existingCondition.isPresent()) {
            return existingCondition.get();
        }

        // New conditions start UNKNOWN and ARMED with both timestamps set to createdAt; whether
        // that state passes isEligibleForTriggeredAlert is decided by AlertConditionState.
        AlertConditionState condition = new AlertConditionState(
            UUID.randomUUID().toString(),
            1L,
            key,
            AlertConditionState.Status.UNKNOWN,
            AlertConditionState.RearmState.ARMED,
            createdAt,
            createdAt);

        try {
            conditionStatesTable.insert(connection, condition);
            return condition;
        } catch (SQLException insertFailure) {
            // Only a constraint violation is treated as the key already existing; any other insert
            // error propagates and aborts the attempt.
            if (!isConstraintViolation(insertFailure)) {
                throw insertFailure;
            }

            // The rollback ends the failed transaction before rereading; only the lookup ran
            // before it in this attempt, so no earlier write is lost. If the reread still finds
            // nothing, the original insert failure is thrown.
            rollbackConflict(connection, insertFailure);
            return conditionStatesTable.getByKey(connection, key).orElseThrow(() -> insertFailure);
        }
    }

    private TriggeredAlert persistTriggeredAlertOpening(
        SQLConnectionWrapper connection,
        AlertConditionState condition,
        TriggeredAlertSeverity severity,
        Instant openedAt,
        AlertHistoryActor actor,
        AlertEvaluationEvidence evidence
    ) throws SQLException {
        // The new state is derived from the row as read, and both the old and the new state are
        // passed to update below.
        AlertConditionState triggeredCondition = condition.trigger(severity, openedAt);
        String triggeredAlertId = UUID.randomUUID().toString();
        // Read under the write lock and in the same transaction as the insert, so two triggers in
        // this process cannot compute the same generation; the table's unique indexes reject any
        // duplicate with a constraint error, which write does not retry.
        long generation = triggeredAlertsTable.nextGeneration(connection, condition.id());

        // closedAt is null, so this row counts as the condition's open alert under the table's
        // partial unique index.
        TriggeredAlert triggeredAlert = new TriggeredAlert(
            triggeredAlertId,
            condition.id(),
            generation,
            1L,
            severity,
            openedAt,
            null);
        AlertHistoryItem historyItem = new AlertHistoryItem(
            UUID.randomUUID().toString(),
            condition.id(),
            triggeredAlertId,
            openedAt,
            OPEN_ACTION,
            AlertHistoryItem.Origin.EVALUATION,
            actor,
            AlertStateSnapshot.conditionAndOpening(triggeredCondition),
            evidence,
            null);

        // All three writes share the transaction; if any throws, executeWriteAttempt rolls back
        // the others, so no alert is committed without its history item.
        conditionStatesTable.update(connection, condition, triggeredCondition);
        triggeredAlertsTable.insert(connection, triggeredAlert);
        historyTable.insert(connection, historyItem);
        return triggeredAlert;
    }

    /**
     * Trace with three attempts: a first busy failure leaves 2 and retries, a second leaves 1 and
     * retries, and a third leaves 0 and is thrown.
     */
    private <T> T write(SQLiteWriteOperation<T> operation) throws Exception {
        int remainingAttempts = MAX_WRITE_ATTEMPTS;
        while (true) {
            try {
                return executeWriteAttempt(operation);
            } catch (SQLException e) {
                // Suppressed exceptions mean a rollback or a resource close also failed, so the
                // failure is rethrown rather than retried.
                boolean canRetry = --remainingAttempts > 0 && e.getSuppressed().length == 0 && isBusy(e);
                if (!canRetry) {
                    throw e;
                }
            }
        }
    }

    /**
     * Opens a fresh connection and takes the write lock for each attempt; try-with-resources
     * releases the lock before closing the connection. The result is returned only after both
     * close, so a close failure surfaces as the attempt's failure even after commit.
     */
    private <T> T executeWriteAttempt(SQLiteWriteOperation<T> operation) throws Exception {
        Object committed;
        try (SQLConnectionWrapper connection = store.openConnection();
                AutoCloseable ignored = store.lockWrites()) {
            try {
                T result = operation.run(connection);
                connection.commit();
                committed = result;
            } catch (Exception e) {
                // Rollback failures are attached to the original as suppressed, which stops write
                // from retrying.
                rollback(connection, e);
                throw e;
            }
        }
        return (T) committed;
    }

    /**
     * Unlike rollback, a failure here rethrows the original with the rollback error suppressed, so
     * no reread runs on a connection that failed to roll back.
     */
    private void rollbackConflict(SQLConnectionWrapper connection, SQLException originalFailure) throws SQLException {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
            throw originalFailure;
        }
    }

    private void rollback(SQLConnectionWrapper connection, Exception originalFailure) {
        try {
            connection.rollback();
        } catch (SQLException rollbackFailure) {
            originalFailure.addSuppressed(rollbackFailure);
        }
    }

    private boolean isBusy(SQLException failure) {
        return isSQLiteError(failure, SQLITE_BUSY_ERROR_CODE, SQLITE_BUSY_STATE_PREFIX);
    }

    private boolean isConstraintViolation(SQLException failure) {
        return isSQLiteError(failure, SQLITE_CONSTRAINT_ERROR_CODE, SQLITE_CONSTRAINT_STATE_PREFIX);
    }

    private boolean isSQLiteError(SQLException failure, int expectedErrorCode, String expectedStatePrefix) {
        // Walks the chained SQLExceptions and matches if any link has the expected SQLState prefix
        // or, after masking, the expected primary code.
        for (SQLException currentFailure = failure; currentFailure != null; currentFailure = currentFailure.getNextException()) {
            String sqlState = currentFailure.getSQLState();
            boolean expectedState = sqlState != null && sqlState.startsWith(expectedStatePrefix);
            int primaryErrorCode = currentFailure.getErrorCode() & SQLITE_PRIMARY_ERROR_MASK;
            if (expectedState || primaryErrorCode == expectedErrorCode) {
                return true;
            }
        }
        return false;
    }

    @FunctionalInterface
    private interface SQLiteWriteOperation<T> {
        T run(SQLConnectionWrapper connection) throws Exception;
    }
}
