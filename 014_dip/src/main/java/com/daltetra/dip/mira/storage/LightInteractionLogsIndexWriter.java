/*
 * Indexes dataset rows into a SQLite store. Each row becomes a light-log row, together with its
 * model usage, platform usage and per-interaction tool-call replacements. build opens one
 * connection and prepares six statements on it. appendRow and replaceToolCalls queue work and
 * share a single pending-row counter, which triggers flush once it reaches the batch size. Each
 * flush writes every queued batch under the store's write lock and commits it as one transaction.
 * Callers queue rows, call commit to write the remainder, and then close, which releases the
 * statements and the connection.
 */
package com.daltetra.dip.mira.storage;

import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datalayer.streamimpl.StreamColumnFactory;
import com.daltetra.dip.mira.MiraUtils;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.utils.DKULogger;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Writes MIRA light-log rows, their model and platform usage, and tool calls into the SQLite index
 * in batches. The index is rolled back on close unless {@link #commit()} has been called.
 */
public final class LightInteractionLogsIndexWriter implements AutoCloseable {
    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-logs-index-writer");
    /**
     * Fallback passed to MiraUtils.getSQLiteInsertBatchSize when the flush threshold is resolved
     * in build.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 500;

    private final MiraLightLogsTable lightLogsTable;
    private final MiraModelUsageTable modelUsageTable;
    private final MiraPlatformUsageTable platformUsageTable;
    private final MiraToolCallsTable toolCallsTable;
    private final MiraSQLiteStore miraSQLiteStore;
    private final SQLConnectionProvider.SQLConnectionWrapper connection;
    /**
     * All six statements are prepared on the same connection, so their batches land in the one
     * transaction committed by executeBatch; the writer owns them and closes them in close.
     */
    private final PreparedStatement upsertStatement;
    private final PreparedStatement upsertModelUsageStatement;
    private final PreparedStatement deletePlatformUsageStatement;
    private final PreparedStatement insertPlatformUsageStatement;
    private final PreparedStatement deleteToolCallsStatement;
    private final PreparedStatement insertToolCallStatement;
    private final Schema schema;
    private final StreamColumnFactory columnFactory;
    private final int sqliteInsertBatchSize;
    /**
     * Rows whose upserts are already queued on upsertStatement, kept so executeBatch can derive
     * model and platform usage from them; cleared after each successful flush.
     */
    private final List<MiraLightLogRow> pendingLightLogRows = new ArrayList<>();
    /**
     * Insertion-ordered map from interaction to the rows replacing its tool calls; a repeated
     * interaction keeps its first position, but its rows are overwritten, so the last call wins.
     */
    private final Map<ToolCallInteraction, List<MiraToolCallRow>> pendingToolCalls = new LinkedHashMap<>();

    /**
     * SQL rows queued across all statements: one per light-log row, plus, for each interaction,
     * one delete and one insert per tool call; model and platform usage rows are not counted.
     */
    private int pendingSqlRows;
    private long upsertedCount;
    /**
     * Rows for which MiraLightLogRow.fromDatasetRow returned null and which were therefore never
     * queued.
     */
    private long notIndexedCount;
    private boolean closed;
    private boolean indexCommitted;

    /**
     * Record equality over all three ids is what lets repeated replaceToolCalls calls for one
     * interaction collapse to a single map entry.
     */
    private record ToolCallInteraction(String infraId, String agentId, String interactionId) {
    }

    public static LightInteractionLogsIndexWriter build(Schema schema, StreamColumnFactory columnFactory) throws Exception {
        var lightLogsTable = (MiraLightLogsTable) SpringUtils.getBean(MiraLightLogsTable.class);
        var modelUsageTable = (MiraModelUsageTable) SpringUtils.getBean(MiraModelUsageTable.class);
        var platformUsageTable = (MiraPlatformUsageTable) SpringUtils.getBean(MiraPlatformUsageTable.class);
        var toolCallsTable = (MiraToolCallsTable) SpringUtils.getBean(MiraToolCallsTable.class);
        var miraSQLiteStore = (MiraSQLiteStore) SpringUtils.getBean(MiraSQLiteStore.class);

        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        PreparedStatement upsertStatement = null;
        PreparedStatement upsertModelUsageStatement = null;
        PreparedStatement deletePlatformUsageStatement = null;
        PreparedStatement insertPlatformUsageStatement = null;
        PreparedStatement deleteToolCallsStatement = null;
        PreparedStatement insertToolCallStatement = null;
        // The statements start as null so the catch block can close only those that were actually
        // prepared before the failure.
        try {
            connection = miraSQLiteStore.openConnection();
            upsertStatement = lightLogsTable.prepareUpsertRows(connection);
            upsertModelUsageStatement = modelUsageTable.prepareUpsertRows(connection);
            deletePlatformUsageStatement = platformUsageTable.prepareDeleteRows(connection);
            insertPlatformUsageStatement = platformUsageTable.prepareInsertRows(connection);
            deleteToolCallsStatement = toolCallsTable.prepareDeleteInteraction(connection);
            insertToolCallStatement = toolCallsTable.prepareInsert(connection);
            return new LightInteractionLogsIndexWriter(
                    connection,
                    upsertStatement,
                    upsertModelUsageStatement,
                    deletePlatformUsageStatement,
                    insertPlatformUsageStatement,
                    deleteToolCallsStatement,
                    insertToolCallStatement,
                    lightLogsTable,
                    modelUsageTable,
                    platformUsageTable,
                    toolCallsTable,
                    miraSQLiteStore,
                    schema,
                    columnFactory,
                    MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE)
            );
        } catch (Exception e) {
            // Arrays.asList accepts the null entries of statements that were never prepared, where
            // List.of would throw.
            closeAfterInitializationFailure(
                    connection,
                    Arrays.asList(
                            upsertStatement,
                            upsertModelUsageStatement,
                            deletePlatformUsageStatement,
                            insertPlatformUsageStatement,
                            deleteToolCallsStatement,
                            insertToolCallStatement
                    ),
                    e
            );
            // The original exception is rethrown, with any cleanup failures attached to it as
            // suppressed exceptions.
            throw e;
        }
    }

    private LightInteractionLogsIndexWriter(
            SQLConnectionProvider.SQLConnectionWrapper connection,
            PreparedStatement upsertStatement,
            PreparedStatement upsertModelUsageStatement,
            PreparedStatement deletePlatformUsageStatement,
            PreparedStatement insertPlatformUsageStatement,
            PreparedStatement deleteToolCallsStatement,
            PreparedStatement insertToolCallStatement,
            MiraLightLogsTable lightLogsTable,
            MiraModelUsageTable modelUsageTable,
            MiraPlatformUsageTable platformUsageTable,
            MiraToolCallsTable toolCallsTable,
            MiraSQLiteStore miraSQLiteStore,
            Schema schema,
            StreamColumnFactory columnFactory,
            int sqliteInsertBatchSize) {
        this.connection = connection;
        this.upsertStatement = upsertStatement;
        this.upsertModelUsageStatement = upsertModelUsageStatement;
        this.deletePlatformUsageStatement = deletePlatformUsageStatement;
        this.insertPlatformUsageStatement = insertPlatformUsageStatement;
        this.deleteToolCallsStatement = deleteToolCallsStatement;
        this.insertToolCallStatement = insertToolCallStatement;
        this.lightLogsTable = lightLogsTable;
        this.modelUsageTable = modelUsageTable;
        this.platformUsageTable = platformUsageTable;
        this.toolCallsTable = toolCallsTable;
        this.miraSQLiteStore = miraSQLiteStore;
        this.schema = schema;
        this.columnFactory = columnFactory;
        this.sqliteInsertBatchSize = sqliteInsertBatchSize;
    }

    /**
     * Converts the dataset row and queues its upsert; a null conversion is only counted. With a
     * batch size of 500, the 500th queued SQL row triggers a flush.
     */
    public void appendRow(Row row, MiraInteractionUsage interactionUsage) throws Exception {
        MiraLightLogRow lightLogRow = MiraLightLogRow.fromDatasetRow(row, schema, columnFactory, interactionUsage);
        if (lightLogRow == null) {
            notIndexedCount++;
            return;
        }
        lightLogsTable.addUpsertToBatch(upsertStatement, lightLogRow);
        pendingLightLogRows.add(lightLogRow);
        pendingSqlRows++;
        if (pendingSqlRows >= sqliteInsertBatchSize) {
            flush();
        }
    }

    public void replaceToolCalls(
            String infraId,
            String agentId,
            String interactionId,
            List<MiraToolCallRow> rows
    ) throws Exception {
        ToolCallInteraction interaction = new ToolCallInteraction(infraId, agentId, interactionId);
        // List.copyOf stores an unmodifiable snapshot, so later changes the caller makes to rows
        // do not alter what is written.
        List<MiraToolCallRow> previous = pendingToolCalls.put(interaction, List.copyOf(rows));
        // Adjusts the counter so it reflects only the latest replacement. A first call with 3 rows
        // adds 1+3=4. A second call for the same interaction with 1 row adds 1+1-(1+3)=-2, which
        // leaves 2 queued: one delete and one insert.
        pendingSqlRows += 1 + rows.size() - (previous == null ? 0 : 1 + previous.size());
        if (pendingSqlRows >= sqliteInsertBatchSize) {
            flush();
        }
    }

    /**
     * Flushes whatever is left before setting the flag. If flush throws, indexCommitted stays
     * false and close rolls back instead.
     */
    public void commit() throws Exception {
        flush();
        indexCommitted = true;
        logReport();
    }

    public long getUpsertedCount() {
        return upsertedCount;
    }

    public long getNotIndexedCount() {
        return notIndexedCount;
    }

    public boolean isIndexCommitted() {
        return indexCommitted;
    }

    @Override
    public void close() throws Exception {
        if (closed) {
            return;
        }
        // Set before any resource is closed, so a second call after a failed close does not retry.
        closed = true;
        Exception failure = null;
        try {
            upsertStatement.close();
        } catch (SQLException e) {
            failure = e;
        }
        try {
            upsertModelUsageStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            deletePlatformUsageStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            insertPlatformUsageStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            deleteToolCallsStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            insertToolCallStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            if (!indexCommitted) {
                connection.rollbackAndClose();
            } else {
                connection.close();
            }
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        if (failure != null) {
            throw failure;
        }
    }

    private void flush() throws Exception {
        // With nothing queued, no write lock is taken and no transaction is committed.
        if (pendingSqlRows == 0) {
            return;
        }
        upsertedCount += executeBatch();
        pendingSqlRows = 0;
        pendingLightLogRows.clear();
        pendingToolCalls.clear();
    }

    private long executeBatch() throws Exception {
        // The store's write lock is held across every batch and the commit, so the whole flush is
        // written under one lock.
        try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
            try {
                // Only successful light-log upserts count toward upsertedCount.
                long upsertedRows = MiraUtils.countSuccessfulSQLiteBatchRows(upsertStatement.executeBatch());

                // Keeps one row per interaction: the last one in the batch that has model usages.
                // Rows A1, B, A2 for interactions A and B yield A→A2 and B→B, in that order. A row
                // with no usages does not displace an earlier one.
                Map<String, MiraLightLogRow> latestRowsByIdentity = new LinkedHashMap<>();
                for (MiraLightLogRow row : pendingLightLogRows) {
                    if (!row.modelUsages().isEmpty()) {
                        latestRowsByIdentity.put(usageReplacementKey(row), row);
                    }
                }
                for (MiraLightLogRow row : latestRowsByIdentity.values()) {
                    modelUsageTable.addUpsertsToBatch(upsertModelUsageStatement, row);
                }
                upsertModelUsageStatement.executeBatch();

                // The map is reused for platform usage, with a different filter, so each
                // interaction's platform rows are replaced once per flush.
                latestRowsByIdentity.clear();
                for (MiraLightLogRow row : pendingLightLogRows) {
                    if (row.platformUsageAvailable()) {
                        latestRowsByIdentity.put(usageReplacementKey(row), row);
                    }
                }
                for (MiraLightLogRow row : latestRowsByIdentity.values()) {
                    platformUsageTable.addDeleteToBatch(deletePlatformUsageStatement, row);
                    platformUsageTable.addInsertsToBatch(insertPlatformUsageStatement, row);
                }
                // All deletes run before any insert, so a delete cannot remove platform rows
                // inserted in the same flush.
                deletePlatformUsageStatement.executeBatch();
                insertPlatformUsageStatement.executeBatch();

                // Tool calls follow the same pattern: each interaction's old rows are deleted,
                // then its new rows are inserted.
                for (var entry : pendingToolCalls.entrySet()) {
                    var interaction = entry.getKey();
                    toolCallsTable.addDeleteInteractionToBatch(
                            deleteToolCallsStatement,
                            interaction.infraId(),
                            interaction.agentId(),
                            interaction.interactionId()
                    );
                    for (MiraToolCallRow row : entry.getValue()) {
                        toolCallsTable.addInsertToBatch(insertToolCallStatement, row);
                    }
                }
                deleteToolCallsStatement.executeBatch();
                // The count of inserted tool calls is not added to upsertedCount.
                MiraUtils.countSuccessfulSQLiteBatchRows(insertToolCallStatement.executeBatch());
                // One commit per flush makes the changes to all four tables visible together.
                connection.commit();
                return upsertedRows;
            } catch (Exception e) {
                try {
                    // A failing rollback is attached to the original exception, so the batch
                    // failure stays the one that propagates.
                    connection.rollback();
                } catch (SQLException rollbackException) {
                    e.addSuppressed(rollbackException);
                }
                throw e;
            }
        }
    }

    /**
     * The NUL separator keeps ids such as "a","bc" and "ab","c" distinct, provided the ids
     * themselves contain no NUL character.
     */
    private static String usageReplacementKey(MiraLightLogRow row) {
        return row.infraId() + "\0" + row.agentId() + "\0" + row.interactionId();
    }

    /**
     * Closes the statements that are not null, then rolls back and closes the connection. It never
     * throws, and attaches each cleanup failure to the initialization failure.
     */
    private static void closeAfterInitializationFailure(
            SQLConnectionProvider.@Nullable SQLConnectionWrapper connection,
            List<PreparedStatement> statements,
            Exception initializationFailure
    ) {
        for (PreparedStatement statement : statements) {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                initializationFailure.addSuppressed(e);
            }
        }
        try {
            if (connection != null) {
                connection.rollbackAndClose();
            }
        } catch (SQLException e) {
            initializationFailure.addSuppressed(e);
        }
    }

    /**
     * The first failure stays the primary exception, and each later one is attached to it as
     * suppressed.
     */
    private static Exception addFailure(@Nullable Exception failure, Exception e) {
        if (failure == null) {
            return e;
        }
        failure.addSuppressed(e);
        return failure;
    }

    private void logReport() {
        // Warns only when some rows were skipped; these rows were still written in full to the
        // target dataset.
        if (notIndexedCount > 0) {
            logger.warnV(
                    "Could not index %d MIRA light-log rows after writing their full rows to the target dataset",
                    notIndexedCount
            );
        }
    }
}
