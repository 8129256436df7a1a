/*
 * Buffers light-log rows and tool calls into JDBC batches on one SQLite connection and writes them
 * in transactions. build opens the connection and prepares five statements. appendRow and
 * appendToolCall add to the batches and flush once the shared pending count reaches the batch
 * size. commit flushes the rest and marks the index committed, which close uses to choose between
 * rolling back and plainly closing the connection. Each flush holds the store's write lock while
 * it runs the light-log upserts, then the deduplicated model usages, then platform-usage deletes
 * and inserts, then tool calls, and commits them together.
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
 * Indexes MIRA light-log rows, their model and platform usages and tool calls
 * into the SQLite store, in batches.
 */
public final class LightInteractionLogsIndexWriter implements AutoCloseable {
    /**
     * Passed as the default to MiraUtils.getSQLiteInsertBatchSize, whose result becomes
     * sqliteInsertBatchSize.
     */
    private static final int DEFAULT_SQLITE_INSERT_BATCH_SIZE = 500;

    private final SQLConnectionProvider.SQLConnectionWrapper connection;
    private final PreparedStatement upsertStatement;
    private final PreparedStatement upsertModelUsageStatement;
    private final PreparedStatement deletePlatformUsageStatement;
    private final PreparedStatement insertPlatformUsageStatement;
    private final PreparedStatement insertToolCallStatement;
    private final MiraLightLogsTable lightLogsTable;
    private final MiraModelUsageTable modelUsageTable;
    private final MiraPlatformUsageTable platformUsageTable;
    private final MiraToolCallsTable toolCallsTable;
    private final MiraSQLiteStore miraSQLiteStore;
    private final Schema schema;
    private final StreamColumnFactory columnFactory;
    private final int sqliteInsertBatchSize;
    /**
     * Rows upserted since the last flush, kept because their model and platform usages are only
     * batched at flush time.
     */
    private final List<MiraLightLogRow> pendingLightLogRows = new ArrayList<>();
    /**
     * Counts light-log upserts and tool-call inserts together, so with a size of 500, 300 rows
     * plus 200 tool calls trigger a flush on the 500th append.
     */
    private int pendingSqlRows;
    /**
     * Sum of successful light-log upserts per flush; tool-call inserts are not included.
     */
    private long upsertedCount;
    /**
     * Rows that MiraLightLogRow.fromDatasetRow turned into null and that were therefore never
     * batched.
     */
    private long notIndexedCount;
    private boolean closed;
    /**
     * Set by commit only after its final flush returns, so a failed flush leaves it false and
     * close rolls back.
     */
    private boolean indexCommitted;

    /**
     * Gets the table and store beans, opens a connection and prepares each statement on it; if any
     * step throws, everything created so far is closed and the original exception is rethrown.
     */
    public static LightInteractionLogsIndexWriter build(Schema schema, StreamColumnFactory columnFactory) throws Exception {
        final MiraLightLogsTable lightLogsTable = SpringUtils.getBean(MiraLightLogsTable.class);
        final MiraModelUsageTable modelUsageTable = SpringUtils.getBean(MiraModelUsageTable.class);
        final MiraPlatformUsageTable platformUsageTable = SpringUtils.getBean(MiraPlatformUsageTable.class);
        final MiraToolCallsTable toolCallsTable = SpringUtils.getBean(MiraToolCallsTable.class);
        final MiraSQLiteStore miraSQLiteStore = SpringUtils.getBean(MiraSQLiteStore.class);

        // Starting from null lets the catch block tell which resources were created before the
        // failure.
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        PreparedStatement upsertStatement = null;
        PreparedStatement upsertModelUsageStatement = null;
        PreparedStatement deletePlatformUsageStatement = null;
        PreparedStatement insertPlatformUsageStatement = null;
        PreparedStatement insertToolCallStatement = null;
        try {
            connection = miraSQLiteStore.openConnection();
            upsertStatement = lightLogsTable.prepareUpsertRows(connection);
            upsertModelUsageStatement = modelUsageTable.prepareUpsertRows(connection);
            deletePlatformUsageStatement = platformUsageTable.prepareDeleteRows(connection);
            insertPlatformUsageStatement = platformUsageTable.prepareInsertRows(connection);
            insertToolCallStatement = toolCallsTable.prepareInsert(connection);
            return new LightInteractionLogsIndexWriter(
                connection,
                upsertStatement,
                upsertModelUsageStatement,
                deletePlatformUsageStatement,
                insertPlatformUsageStatement,
                insertToolCallStatement,
                lightLogsTable,
                modelUsageTable,
                platformUsageTable,
                toolCallsTable,
                miraSQLiteStore,
                schema,
                columnFactory,
                MiraUtils.getSQLiteInsertBatchSize(DEFAULT_SQLITE_INSERT_BATCH_SIZE));
        } catch (Exception e) {
            // Arrays.asList accepts null elements, and closeAfterInitializationFailure skips them.
            closeAfterInitializationFailure(
                connection,
                Arrays.asList(
                    upsertStatement,
                    upsertModelUsageStatement,
                    deletePlatformUsageStatement,
                    insertPlatformUsageStatement,
                    insertToolCallStatement),
                e);
            // Close failures were attached as suppressed exceptions, so the initialization error
            // stays the one reported.
            throw e;
        }
    }

    private LightInteractionLogsIndexWriter(SQLConnectionProvider.SQLConnectionWrapper connection,
                                            PreparedStatement upsertStatement,
                                            PreparedStatement upsertModelUsageStatement,
                                            PreparedStatement deletePlatformUsageStatement,
                                            PreparedStatement insertPlatformUsageStatement,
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
     * Converts the dataset row; a null result is counted as not indexed and adds nothing to any
     * batch. Otherwise the upsert is batched and the row is kept for its usages, which are written
     * only when flush runs.
     */
    public void appendRow(Row row, MiraInteractionUsage interactionUsage) throws Exception {
        final MiraLightLogRow lightLogRow = MiraLightLogRow.fromDatasetRow(row, schema, columnFactory, interactionUsage);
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

    /**
     * Tool calls go straight into their insert batch and are not added to pendingLightLogRows.
     */
    public void appendToolCall(MiraToolCallRow row) throws Exception {
        toolCallsTable.addInsertToBatch(insertToolCallStatement, row);
        pendingSqlRows++;
        if (pendingSqlRows >= sqliteInsertBatchSize) {
            flush();
        }
    }

    /**
     * Flushes whatever is still pending; if that flush throws, indexCommitted stays false and
     * logReport is skipped.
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
        // Makes repeated close calls no-ops.
        if (closed) {
            return;
        }
        // Each statement close is attempted even when an earlier one fails; the first failure is
        // kept and later ones are added to it as suppressed.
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
            insertToolCallStatement.close();
        } catch (SQLException e) {
            failure = addFailure(failure, e);
        }
        try {
            // Without a successful commit, work not yet committed by a flush is rolled back before
            // the connection is closed.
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

    /**
     * Does nothing when nothing is pending. The counters and the pending list are reset only after
     * executeBatch returns.
     */
    private void flush() throws Exception {
        if (pendingSqlRows == 0) {
            return;
        }

        upsertedCount += executeBatch();
        pendingSqlRows = 0;
        pendingLightLogRows.clear();
    }

    private long executeBatch() throws Exception {
        // The store's write lock covers every batch and the commit, and try-with-resources
        // releases it on failure too.
        try (AutoCloseable ignored = miraSQLiteStore.lockWrites()) {
            try {
                // Only this count is returned; the usage and tool-call batches are executed for
                // their effect.
                final long upsertedRows = MiraUtils.countSuccessfulSQLiteBatchRows(upsertStatement.executeBatch());
                // Keep only the last pending row per identity so its usages are written once
                Map<String, MiraLightLogRow> latestRowsByIdentity = new LinkedHashMap<>();
                // Rows with no model usages are skipped. put replaces the value but keeps the
                // first insertion order, so rows A1, B, A2 where A1 and A2 share an identity leave
                // A2 then B.
                for (MiraLightLogRow row : pendingLightLogRows) {
                    if (!row.modelUsages().isEmpty()) {
                        latestRowsByIdentity.put(usageReplacementKey(row), row);
                    }
                }
                for (MiraLightLogRow row : latestRowsByIdentity.values()) {
                    modelUsageTable.addUpsertsToBatch(upsertModelUsageStatement, row);
                }
                upsertModelUsageStatement.executeBatch();

                // The map is reused for platform usage, which is chosen by platformUsageAvailable
                // independently of model usages.
                latestRowsByIdentity.clear();
                for (MiraLightLogRow row : pendingLightLogRows) {
                    if (row.platformUsageAvailable()) {
                        latestRowsByIdentity.put(usageReplacementKey(row), row);
                    }
                }
                // Each selected identity gets one delete and its inserts; the delete batch runs
                // before the insert batch, so the existing platform rows are removed before the
                // new ones are written.
                for (MiraLightLogRow row : latestRowsByIdentity.values()) {
                    platformUsageTable.addDeleteToBatch(deletePlatformUsageStatement, row);
                    platformUsageTable.addInsertsToBatch(insertPlatformUsageStatement, row);
                }
                deletePlatformUsageStatement.executeBatch();
                insertPlatformUsageStatement.executeBatch();
                MiraUtils.countSuccessfulSQLiteBatchRows(insertToolCallStatement.executeBatch());
                // One commit per flush makes all five batches land together or, via the catch
                // below, not at all.
                connection.commit();
                return upsertedRows;
            } catch (Exception e) {
                try {
                    connection.rollback();
                } catch (SQLException rollbackException) {
                    e.addSuppressed(rollbackException);
                }
                throw e;
            }
        }
    }

    /**
     * The NUL separators keep the parts apart, so infra "ab" with agent "c" gives a different key
     * from infra "a" with agent "bc" when the identity key matches.
     */
    private static String usageReplacementKey(MiraLightLogRow row) {
        return row.infraId() + "\0" + row.agentId() + "\0" + row.lightLogIdentityKey();
    }

    /**
     * Closes each non-null statement, then rolls back and closes the connection, adding every
     * close failure as suppressed to the initialization exception rather than throwing.
     */
    private static void closeAfterInitializationFailure(SQLConnectionProvider.@Nullable SQLConnectionWrapper connection,
                                                        List<PreparedStatement> statements,
                                                        Exception initializationFailure) {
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
     * Returns e when it is the first failure; otherwise e is suppressed on the existing failure,
     * which is returned.
     */
    private static Exception addFailure(Exception failure, Exception e) {
        if (failure == null) {
            return e;
        }
        failure.addSuppressed(e);
        return failure;
    }

    /**
     * Called from commit; it only warns about rows that were not indexed.
     */
    private void logReport() {
        if (notIndexedCount > 0) {
            logger.warnV("Could not index %d MIRA light-log rows after writing their full rows to the target dataset", notIndexedCount);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dku.mira.light-logs-index-writer");
}
