package com.daltetra.dip.recipes.nlp.common.doc_extraction;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.SQLiteConnection;
import com.daltetra.dip.docextraction.common.InputRefs;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.fs.FSPath;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.PathUtils;

import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

/**
 * Instances hold only the file path, connection data, project key and optional partition id; no
 * connection stays open between calls, so each method sees whatever other connections have
 * committed.
 */
public class DocExtractionRecordManager {
    public static final String RECORD_MANAGER_FILENAME = "dss_record_manager_cache.sqlite";
    private static final String RECORD_MANAGER_TABLE = "upsertion_record";
    private static final String RECORD_MANAGER_METADATA_TABLE = "record_manager_metadata";
    private static final int CURRENT_SCHEMA_VERSION = 3;

    private static final String WAL_JOURNAL_MODE = "wal";

    /**
     * Absolute path of the SQLite file, built by the constructor from the folder and
     * RECORD_MANAGER_FILENAME.
     */
    public String recordManagerPath;
    /**
     * Resolved once by the constructor; getConnection reuses it for every new connection.
     */
    public SQLConnectionProvider.SQLConnectionData connectionData;
    public String projectKey;
    /**
     * Null means no partition filter is added and inserted rows get a NULL partition; the queries
     * treat NULL as 'NP' through COALESCE.
     */
    private @Nullable String outputPartitionId;

    /**
     * Column names and SQL types, used both to create the table and to add missing columns to
     * older files. Map.ofEntries has no defined iteration order, so the column order in CREATE
     * TABLE is not fixed; every INSERT names its columns, so nothing depends on that order.
     * documentSizeMB is filled directly with the document reference's fileSize, with no conversion
     * in this class.
     */
    private static final Map<String, String> TABLE_SCHEMA = Map.ofEntries(
            Map.entry("documentPath", "TEXT"),
            Map.entry("documentModifiedAt", "BIGINT"),
            Map.entry("documentSizeMB", "BIGINT"),
            Map.entry("chunkUUID", "TEXT"),
            Map.entry("storagePath", "TEXT"),
            Map.entry("tableStoragePath", "TEXT"),
            Map.entry("recordLastUpdated", "BIGINT"),
            Map.entry("runId", "TEXT"),
            Map.entry("securityTokensHash", "TEXT"),
            Map.entry("userMetadataHash", "TEXT"),
            Map.entry("outputPartitionId", "TEXT"),
            Map.entry("extractionStatus", "TEXT")
    );

    /**
     * Read through the protected hook while fields are initialized, which happens for every
     * constructor including the no-argument one; applied to each statement as the JDBC query
     * timeout in seconds (30 by default).
     */
    private final int queryTimeout = setQueryTimeout();
    // SQLite busy timeout (in seconds), aligned with the query timeout.
    private final int busyTimeout = queryTimeout;
    /**
     * Number of batched statements collected before executeBatch is called in the insert, refresh
     * and delete loops (100 by default).
     */
    private final int batchSize = setBatchSize();

    /**
     * Unpartitioned manager that initializes the table immediately.
     */
    public DocExtractionRecordManager(File recordManagerFolder, String projectKey) {
        this(recordManagerFolder, projectKey, null);
    }

    public DocExtractionRecordManager(File recordManagerFolder, String projectKey, @Nullable String outputPartitionId) {
        this(recordManagerFolder, projectKey, outputPartitionId, true);
    }

    /**
     * With ensureInitialized false, the caller must call ensureInitialized before any table
     * access, because the tables and indexes are created only there. The connection is configured
     * with a custom USER property and the fixed name shown, and is resolved with an empty
     * authentication context.
     */
    public DocExtractionRecordManager(File recordManagerFolder, String projectKey, @Nullable String outputPartitionId, boolean ensureInitialized) {
        logger.infoV("Initializing EmbedDocumentsRecordManager at %s", recordManagerFolder.getAbsolutePath());
        this.recordManagerPath =  PathUtils.concatLNT(recordManagerFolder.getAbsolutePath(), RECORD_MANAGER_FILENAME);
        this.projectKey = projectKey;
        this.outputPartitionId = outputPartitionId;

        SQLiteConnection sqLiteConnection = new SQLiteConnection();
        sqLiteConnection.params.filepath = recordManagerPath;
        sqLiteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqLiteConnection.name = "internal-sqlite-connection-for-record-manager";
        try {
            // Security and SQL failures while resolving the connection are rethrown unchecked, so
            // a failed construction never returns an instance.
            connectionData = sqLiteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey);
        } catch (DKUSecurityException | SQLException e) {
            throw new RuntimeException(e);
        }

        if (ensureInitialized) {
            ensureInitialized();
        }
    }

    /**
     * Leaves recordManagerPath, connectionData and projectKey null; queryTimeout, busyTimeout and
     * batchSize are still set by their initializers. The public fields can be assigned afterwards.
     */
    public DocExtractionRecordManager() {
    }


    /**
     * Builds "name TYPE, ..." from TABLE_SCHEMA with no key or constraint, so the same chunk row
     * can be inserted more than once; IF NOT EXISTS makes the call a no-op on an existing table.
     */
    private void createRecordManagerTable(Statement statement)throws SQLException {
        String columnsDefinition = TABLE_SCHEMA.entrySet()
                .stream()
                .map(entry -> entry.getKey() + " " + entry.getValue())
                .collect(Collectors.joining(", "));

        statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + RECORD_MANAGER_TABLE + " (" + columnsDefinition +")"
        );
    }

    /**
     * metadataKey is the primary key, which the ON CONFLICT upsert in setMetadata relies on.
     */
    private void createRecordManagerMetadataTable(Statement statement)throws SQLException {
        statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS " + RECORD_MANAGER_METADATA_TABLE + " (metadataKey TEXT PRIMARY KEY, metadataValue TEXT)"
        );
    }

    /**
     * Runs inside the transaction opened by ensureInitialized, so a failed ALTER or index creation
     * rolls back everything, including the version stamp, which is written last. Example: an older
     * file at user_version 0 that lacks outputPartitionId and extractionStatus gets both columns,
     * has existing rows set to 'OK', gets its indexes, and is then stamped 3. A new file is
     * already at 3, so only the IF NOT EXISTS steps run.
     */
    private void updateTableSchemaIfNeeded(Statement statement )throws SQLException {
        logger.info("Checking compatibility of record manager table schema.");
        int currentSchemaVersion = getSchemaVersion(statement);
        logger.info("Current record manager schema version: " + currentSchemaVersion);
        if (currentSchemaVersion < 3) {
            addMissingRecordManagerColumns(statement);
        }
        createRecordManagerMetadataTable(statement);
        // Covers the document-identity columns compared by the per-document queries when no
        // partition filter is used.
        statement.executeUpdate(String.format(
                "CREATE INDEX IF NOT EXISTS %1$s_docs ON %1$s (documentPath, documentModifiedAt, documentSizeMB, recordLastUpdated)", RECORD_MANAGER_TABLE));
        // Same document columns prefixed by outputPartitionId, for partition-scoped lookups.
        createPartitionIndex(statement);
        if (currentSchemaVersion < 3) {
            setCurrentSchemaVersion(statement);
        }
    }

    private int getSchemaVersion(Statement statement) throws SQLException {
        try (ResultSet rs = statement.executeQuery("PRAGMA user_version")) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private void setCurrentSchemaVersion(Statement statement) throws SQLException {
        statement.executeUpdate("PRAGMA user_version = " + CURRENT_SCHEMA_VERSION);
    }


    /**
     * SQLite leaves existing rows NULL in a newly added column, which is why extractionStatus
     * needs the backfill below; other added columns stay NULL, and the null-safe hash comparisons
     * and COALESCE on partition cope with that.
     */
    private void addMissingRecordManagerColumns(Statement statement)throws SQLException {
        Set<String> retrievedColumnNames = getRecordManagerColumnNames(statement);
        for (var columnSchema : TABLE_SCHEMA.entrySet()) {
                if (!retrievedColumnNames.contains(columnSchema.getKey())) {
                    logger.info("Updating record manager table schema to include column: " + columnSchema.getKey());

                    String addMissingColumnQuery = String.format(
                            "ALTER TABLE %s ADD COLUMN %s %s",
                            RECORD_MANAGER_TABLE,
                            columnSchema.getKey(),
                            columnSchema.getValue()
                    );

                    statement.executeUpdate(addMissingColumnQuery);
                    if ("extractionStatus".equals(columnSchema.getKey())) {
                        // Existing records are marked as successfully extracted.
                        statement.executeUpdate("UPDATE " + RECORD_MANAGER_TABLE + " SET extractionStatus = 'OK' WHERE extractionStatus IS NULL");
                    }
                    logger.info("Column " + columnSchema.getKey() + " was successfully added to the record manager");
                }
            }
    }

    private Set<String> getRecordManagerColumnNames(Statement statement) throws SQLException {
        Set<String> retrievedColumnNames = new HashSet<>();
        try (ResultSet rs = statement.executeQuery("SELECT name FROM pragma_table_info('" + RECORD_MANAGER_TABLE + "')")) {
            while(rs.next()){
                retrievedColumnNames.add(rs.getString("name"));
            }
        }
        return retrievedColumnNames;
    }

    private void createPartitionIndex(Statement statement) throws SQLException {
        statement.executeUpdate(String.format(
                "CREATE INDEX IF NOT EXISTS %1$s_partition_docs ON %1$s (outputPartitionId, documentPath, documentModifiedAt, documentSizeMB, recordLastUpdated)", RECORD_MANAGER_TABLE));
    }

    /**
     * Journal mode is set first on its own connection, and any failure there is only logged.
     * Schema work then happens under one write transaction, and any SQL error ends up as a
     * RuntimeException after rollback.
     */
    public void ensureInitialized() {
        configureWALJournalMode();
        try (SQLConnectionProvider.SQLConnectionWrapper connection = getConnection()) {
            // Autocommit lets the explicit BEGIN IMMEDIATE / COMMIT / ROLLBACK statements control
            // the transaction instead of the driver.
            connection.setAutoCommit(true);
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                boolean transactionStarted = false;
                try {
                    // IMMEDIATE takes the write lock at once, so two processes opening the same
                    // new file run one after the other. The second one, waiting up to the busy
                    // timeout, then finds the table already created instead of both creating and
                    // migrating at once.
                    statement.executeUpdate("BEGIN IMMEDIATE");
                    transactionStarted = true;

                    if (getRecordManagerColumnNames(statement).isEmpty()) {
                        // A column of the table (of the file) is read to check if the table metadata of the file exists.
                        // In practice, when the table is created, the columns are created.
                        logger.info("Creating a new record manager: " + recordManagerPath);
                        createRecordManagerTable(statement);
                        // Stamping version 3 here makes updateTableSchemaIfNeeded skip the column
                        // migration for a freshly created table.
                        setCurrentSchemaVersion(statement);
                    } else {
                        logger.info("Using existing record manager: " + recordManagerPath);
                    }

                    updateTableSchemaIfNeeded(statement);
                    statement.executeUpdate("COMMIT");
                    transactionStarted = false;
                    logger.infoV("Successfully initialized record manager table (%s)", RECORD_MANAGER_TABLE);
                } catch (SQLException e) {
                    // A ROLLBACK is sent only once BEGIN succeeded; a failing rollback is attached
                    // as suppressed so the original error is the one rethrown.
                    if (transactionStarted) {
                        try {
                            statement.executeUpdate("ROLLBACK");
                        } catch (SQLException rollbackException) {
                            e.addSuppressed(rollbackException);
                        }
                    }
                    throw e;
                }
            }
        } catch (SQLException e) {
                logger.error("Error initializing record manager", e);
                throw new RuntimeException(e);
        }
    }

    /**
     * Returns a new connection for each call, and the caller owns and must close it. The busy
     * timeout is applied per connection because SQLite keeps that setting on the connection, not
     * in the file. On failure, any partly opened connection is rolled back and closed; an
     * interrupt also restores the thread's interrupt flag before rethrowing.
     */
    public SQLConnectionProvider.SQLConnectionWrapper getConnection() {
        SQLConnectionProvider.SQLConnectionWrapper connection = null;
        try {
            connection = SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.newNone(), projectKey);
            applyBusyTimeout(connection);
            return connection;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException("Interrupted while opening a connection to record manager db:", e);
        } catch (SQLException | DKUSecurityException e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException("Unable to open a connection to record manager db:", e);
        }

    }

    /**
     * Empty when the key has no row, and also when the stored value is NULL, because of
     * Optional.ofNullable.
     */
    public Optional<String> getMetadata(String key) {
        String query = "SELECT metadataValue FROM " + RECORD_MANAGER_METADATA_TABLE + " WHERE metadataKey = ?";
        try (SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
             PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(queryTimeout);
            statement.setString(1, key);
            try (ResultSet resultSet = statement.executeQuery()) {
                return resultSet.next() ? Optional.ofNullable(resultSet.getString(1)) : Optional.empty();
            }
        } catch (SQLException e) {
            logger.error("Failed to read record manager metadata for key: " + key, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Upserts one key: an existing key has its value replaced rather than causing a constraint
     * error. The connection is not in try-with-resources, so it is closed after commit on success,
     * or by unsafeRollbackAndClose on failure.
     */
    public void setMetadata(String key, String value) {
        String query = "INSERT INTO " + RECORD_MANAGER_METADATA_TABLE
                + " (metadataKey, metadataValue) VALUES (?, ?)"
                + " ON CONFLICT(metadataKey) DO UPDATE SET metadataValue = excluded.metadataValue";
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(queryTimeout);
            statement.setString(1, key);
            statement.setString(2, value);
            statement.executeUpdate();
            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("Failed to write record manager metadata for key: " + key, e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }


    /**
     * @return removed storage paths
     */
    public Set<String> removeRecordsForMissingOutputPartitions(Set<String> existingOutputPartitionIds) {
        // Scans every row regardless of this manager's own partition; rows with a NULL partition
        // count as 'NP', so they are removed unless 'NP' is in existingOutputPartitionIds.
        // Example: rows (A, p1), (A, p2), (B, p2) with existing {A} mark B as missing, give
        // orphaned {p2} and kept {p1, p2}, and the result after removeAll is empty, because p2 is
        // still used by A.
        Set<String> keptStoragePaths = new HashSet<>();
        Set<String> orphanedStoragePaths = new HashSet<>();
        Set<String> missingPartitionIds = new HashSet<>();
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try {
            // The scan and the deletes share one IMMEDIATE transaction, so no other writer can add
            // rows for a partition between reading and deleting.
            connection.setAutoCommit(true);
            try (Statement statement = connection.createStatement()) {
                statement.setQueryTimeout(queryTimeout);
                statement.executeUpdate("BEGIN IMMEDIATE");
                try (ResultSet resultSet = statement.executeQuery(String.format(
                        "SELECT COALESCE(outputPartitionId, 'NP') AS outputPartitionId, storagePath, tableStoragePath FROM %s",
                        RECORD_MANAGER_TABLE))) {
                    while (resultSet.next()) {
                        String partitionId = resultSet.getString("outputPartitionId");
                        boolean partitionExists = existingOutputPartitionIds.contains(partitionId);
                        Set<String> targetPaths = partitionExists ? keptStoragePaths : orphanedStoragePaths;
                        if (!partitionExists) {
                            missingPartitionIds.add(partitionId);
                        }
                        addStoragePath(targetPaths, resultSet.getString("storagePath"));
                        addStoragePath(targetPaths, resultSet.getString("tableStoragePath"));
                    }
                }

                // One batch entry per missing partition, matched through the same COALESCE mapping
                // used in the scan.
                try (PreparedStatement deleteStatement = connection.prepareStatement(
                        "DELETE FROM " + RECORD_MANAGER_TABLE + " WHERE COALESCE(outputPartitionId, 'NP') = ?")) {
                    deleteStatement.setQueryTimeout(queryTimeout);
                    for (String missingPartitionId : missingPartitionIds) {
                        deleteStatement.setString(1, missingPartitionId);
                        deleteStatement.addBatch();
                    }
                    deleteStatement.executeBatch();
                }

                statement.executeUpdate("COMMIT");
            }
        } catch (SQLException e) {
            // The ROLLBACK is sent on a fresh statement; if the failure happened before BEGIN, the
            // rollback itself fails and is only attached as suppressed.
            try (Statement statement = connection.createStatement()) {
                statement.executeUpdate("ROLLBACK");
            } catch (SQLException rollbackException) {
                e.addSuppressed(rollbackException);
            }
            throw new RuntimeException("Failed to remove record manager entries for missing output partitions", e);
        } finally {
            try {
                connection.close();
            } catch (SQLException e) {
                logger.warn("Could not close record manager missing-partitions cleanup connection", e);
            }
        }

        // Paths still referenced by a kept partition are dropped, so only asset directories with
        // no remaining owner are returned.
        orphanedStoragePaths.removeAll(keptStoragePaths);
        if (!missingPartitionIds.isEmpty()) {
            logger.info("Removed record manager entries for missing output partitions: " + missingPartitionIds);
        }
        return orphanedStoragePaths;
    }

    /**
     * Null and blank paths are skipped, which covers the "" stored by addNewChunksFromDocuments
     * for documents without assets.
     */
    private static void addStoragePath(Set<String> storagePaths, String storagePath) {
        if (storagePath != null && !storagePath.isBlank()) {
            storagePaths.add(storagePath);
        }
    }

    private void applyBusyTimeout(SQLConnectionProvider.SQLConnectionWrapper connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // busyTimeout is in seconds and SQLite expects milliseconds, e.g. 30 seconds becomes
            // busy_timeout = 30000.
            statement.execute("PRAGMA busy_timeout = " + (busyTimeout * 1000));
        }
    }

    private void configureWALJournalMode() {
        try (SQLConnectionProvider.SQLConnectionWrapper connection = getConnection()){
            try {
                connection.setAutoCommit(true);
                try (Statement statement = connection.createStatement();
                     ResultSet resultSet = statement.executeQuery("PRAGMA journal_mode = " + WAL_JOURNAL_MODE)) {
                    if (!resultSet.next() || !WAL_JOURNAL_MODE.equalsIgnoreCase(resultSet.getString(1))) {
                        logger.warn("SQLite did not enable WAL journal mode for record manager " + recordManagerPath);
                    }
                }
            } catch (SQLException e) {
                logger.warn("Could not enable WAL journal mode for record manager " + recordManagerPath, e);
            }
        } catch (SQLException e) {
            logger.warn("Could not close record manager journal configuration connection", e);
        }

    }

    /**
     * Inserts one row per chunk UUID, so a document with no chunk ids adds no rows. All rows get
     * upsertionTime as recordLastUpdated and this manager's partition id. Missing asset paths are
     * stored as "" rather than NULL, which the `<> ''` filters and the blank checks elsewhere rely
     * on. Hashes may be NULL; later lookups match them with null-safe comparisons.
     */
    public void addNewChunksFromDocuments(List<ProcessedDocumentResources> processedDocuments, long upsertionTime, String currentRunId){
        logger.info("Adding new record manager entries for " + processedDocuments.size() + " documents ");
        String sql = "INSERT INTO " + RECORD_MANAGER_TABLE + " (documentPath, documentModifiedAt, documentSizeMB, chunkUUID, storagePath, tableStoragePath, securityTokensHash, userMetadataHash, recordLastUpdated, runId, outputPartitionId, extractionStatus) VALUES(?,?,?,?,?,?,?,?,?,?,?,?)";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setQueryTimeout(queryTimeout);
            int opCounter = 0;
            for (ProcessedDocumentResources processedDoc : processedDocuments) {
                String storagePath = (processedDoc.assetsStoragePaths == null) ? "" : defaultString(processedDoc.assetsStoragePaths.images);
                String tableStoragePath = (processedDoc.assetsStoragePaths == null) ? "" : defaultString(processedDoc.assetsStoragePaths.tables);
                for (String chunkUuid : processedDoc.associatedChunksIds) {
                    statement.setString(1, processedDoc.doc.documentRef.filePath);
                    statement.setLong(2, processedDoc.doc.documentRef.fileLastModified);
                    statement.setLong(3, processedDoc.doc.documentRef.fileSize);
                    statement.setString(4, chunkUuid);
                    statement.setString(5, storagePath);
                    statement.setString(6, tableStoragePath);
                    statement.setString(7, processedDoc.doc.securityTokenHash);
                    statement.setString(8, processedDoc.doc.userMetadataHash);
                    statement.setLong(9, upsertionTime);
                    statement.setString(10, currentRunId);
                    statement.setString(11, outputPartitionId);
                    statement.setString(12, processedDoc.extractionStatus.toString());
                    statement.addBatch();
                    opCounter++;
                    // Flushes every batchSize rows; with 250 rows and a batch size of 100 it
                    // executes at 100 and 200, and the remaining 50 are flushed after the loop.
                    // Nothing is executed when no rows were added.
                    if (opCounter % batchSize == 0) {
                        statement.executeBatch();
                    }

                }
            }
            if (opCounter % batchSize != 0) {
                statement.executeBatch();
            }

            // All inserted rows become durable together at this commit; on error they are rolled
            // back by unsafeRollbackAndClose.
            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while adding new chunks in record manager", e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    private static String defaultString(String value) {
        return (value == null) ? "" : value;
    }

    /**
     * Sets recordLastUpdated to newIndexTime on every row of each given document version, so those
     * chunks fall outside the strict "< upperBoundTime" checks of the list and delete methods when
     * the same time is passed. A document whose modification time, size or hashes changed matches
     * no row and is left untouched.
     */
    public void refreshExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRefWithMetadata> knownToKeepDocuments, long newIndexTime){
        if (knownToKeepDocuments.isEmpty()) {
            logger.info("No document to reuse - skipping refresh in record manager.");
            return;
        }

        logger.info("Refreshing record manager entries from documents " + knownToKeepDocuments.stream().map(doc -> doc.documentRef.filePath).toList());

        String query = String.format(
                """
                        UPDATE %s SET recordLastUpdated = ? WHERE
                        documentPath == ?
                        AND documentModifiedAt == ?
                        AND documentSizeMB == ?
                        AND ((securityTokensHash IS NULL and ? IS NULL) or (securityTokensHash = ?))
                        AND ((userMetadataHash IS NULL and ? IS NULL) or (userMetadataHash = ?))%s""",
                RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)){
            statement.setQueryTimeout(queryTimeout);
            int opCounter = 0;
            for (InputRefs.ManagedFolderDocumentRefWithMetadata document : knownToKeepDocuments) {
                statement.setLong(1, newIndexTime);
                statement.setString(2, document.documentRef.filePath);
                statement.setLong(3, document.documentRef.fileLastModified);
                statement.setLong(4, document.documentRef.fileSize);
                statement.setString(5, document.securityTokenHash);
                statement.setString(6, document.securityTokenHash);
                statement.setString(7, document.userMetadataHash);
                statement.setString(8, document.userMetadataHash);
                // Parameter 9 exists only when the partition clause was appended; otherwise
                // nothing is bound there.
                setOutputPartitionParameter(statement, 9);
                statement.addBatch();

                opCounter++;
                if (opCounter % batchSize == 0) {
                    statement.executeBatch();
                }
            }
            if (opCounter % batchSize != 0) {
                statement.executeBatch();
            }

            connection.commit();
            connection.close();
        } catch (SQLException e){
            logger.error("failed to refresh update time for existing (reused) chunks");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs one query per document rather than a batch and collects the union of chunk UUIDs from
     * rows strictly older than upperBoundTime. Example: rows refreshed to time T are excluded when
     * upperBoundTime is also T, because the comparison is strict.
     */
    public Set<String> listExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documents, long upperBoundTime) {
        Set<String> chunks = new HashSet<>();
        if (documents.isEmpty()) {
            logger.info("Skipping listing of record manager entries (chunks). The provided document list is empty.");
            return chunks;
        }
        logger.info("Listing record manager entries (chunks) from documents " + documents.stream().map(doc -> doc.documentRef.filePath).toList());

        String query = String.format("""
                SELECT chunkUUID FROM %s WHERE
                documentPath == ?
                AND documentModifiedAt == ?
                AND documentSizeMB == ?
                AND ((securityTokensHash IS NULL and ? IS NULL) or (securityTokensHash = ?))
                AND ((userMetadataHash IS NULL and ? IS NULL) or (userMetadataHash = ?))
                AND recordLastUpdated < ?%s""",
                RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(queryTimeout);
            for (InputRefs.ManagedFolderDocumentRefWithMetadata doc : documents) {
                setDocumentQueryParameters(statement, doc, upperBoundTime);
                setOutputPartitionParameter(statement, 9);
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    chunks.add(rs.getString("chunkUUID"));
                }
            }

            connection.close();
        } catch (SQLException e){
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        return chunks;
    }

    /**
     * Returns asset paths of the given documents' stale rows (older than indexingTime) that no row
     * still being kept references. Kept paths are first collected from rows updated at or after
     * indexingTime. In partitioned mode, kept paths also include every row of any other partition,
     * with NULL counted as 'NP'. Example: stale row of doc d with path p, while another partition
     * has a row with p, leaves p out of the result.
     */
    public Set<String> listOutdatedStorageDirs(Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToDelete, long indexingTime) {
        Set<String> outdatedStoragePaths = new HashSet<>();
        if (documentsToDelete.isEmpty()) {
            logger.info("No document to delete - skipping listing of outdated assets paths from record manager");
            return outdatedStoragePaths;
        }
        logger.info("Checking if any outdated assets paths from record manager from documents :" + documentsToDelete.stream().map(doc -> doc.documentRef.filePath).toList());

        String keptStoragePathsQuery;
        if (outputPartitionId == null) {
            keptStoragePathsQuery = String.format("""
                    SELECT DISTINCT storagePath FROM %1$s WHERE recordLastUpdated >= ? AND storagePath <> ''
                    UNION SELECT DISTINCT tableStoragePath as storagePath FROM %1$s
                    WHERE recordLastUpdated >= ? AND tableStoragePath <> ''""", RECORD_MANAGER_TABLE);
        } else {
            keptStoragePathsQuery = String.format("""
                    SELECT DISTINCT storagePath FROM %1$s
                    WHERE (recordLastUpdated >= ? OR COALESCE(outputPartitionId, 'NP') <> ?) AND storagePath <> ''
                    UNION SELECT DISTINCT tableStoragePath as storagePath FROM %1$s
                    WHERE (recordLastUpdated >= ? OR COALESCE(outputPartitionId, 'NP') <> ?) AND tableStoragePath <> ''""", RECORD_MANAGER_TABLE);
        }

        String query = String.format("""
                SELECT DISTINCT storagePath, tableStoragePath FROM %s WHERE
                documentPath == ?
                AND documentModifiedAt == ?
                AND documentSizeMB == ?
                AND ((securityTokensHash IS NULL and ? IS NULL) or (securityTokensHash = ?))
                AND ((userMetadataHash IS NULL and ? IS NULL) or (userMetadataHash = ?))
                AND recordLastUpdated < ?%s""",
                RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement keptStoragePathsStatement = connection.prepareStatement(keptStoragePathsQuery);
             PreparedStatement statement = connection.prepareStatement(query)) {
            keptStoragePathsStatement.setQueryTimeout(queryTimeout);
            statement.setQueryTimeout(queryTimeout);
            keptStoragePathsStatement.setLong(1, indexingTime);
            // Placeholders follow the two UNION branches: (time, time) when unpartitioned, and
            // (time, partition, time, partition) when partitioned.
            if (outputPartitionId == null) {
                keptStoragePathsStatement.setLong(2, indexingTime);
            } else {
                keptStoragePathsStatement.setString(2, outputPartitionId);
                keptStoragePathsStatement.setLong(3, indexingTime);
                keptStoragePathsStatement.setString(4, outputPartitionId);
            }
            Set<String> keptStoragePaths = new HashSet<>();
            ResultSet keptStoragePathsRs = keptStoragePathsStatement.executeQuery();
            while (keptStoragePathsRs.next()) {
                keptStoragePaths.add(keptStoragePathsRs.getString("storagePath"));
            }

            for (InputRefs.ManagedFolderDocumentRefWithMetadata doc : documentsToDelete) {
                // Uses the same 1..8 layout as the list and delete queries, with the partition at
                // 9.
                setDocumentQueryParameters(statement, doc, indexingTime);
                setOutputPartitionParameter(statement, 9);
                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    addOutdatedStoragePath(outdatedStoragePaths, keptStoragePaths, rs.getString("storagePath"));
                    addOutdatedStoragePath(outdatedStoragePaths, keptStoragePaths, rs.getString("tableStoragePath"));
                }
            }

            connection.close();
        } catch (SQLException e){
            logger.error("An error happened while listing outdated path from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        return outdatedStoragePaths;
    }

    /**
     * Keeps a path only when it is non-blank and not referenced by any kept row.
     */
    private static void addOutdatedStoragePath(Set<String> outdatedStoragePaths, Set<String> keptStoragePaths, String storagePath) {
        if (storagePath != null && !storagePath.isBlank() && !keptStoragePaths.contains(storagePath)) {
            outdatedStoragePaths.add(storagePath);
        }
    }

    /**
     * Deletes only rows strictly older than upperBoundTime, so rows refreshed or inserted at that
     * time or later survive. Batching and commit follow the same pattern as
     * addNewChunksFromDocuments.
     */
    public void deleteExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRefWithMetadata> documentsToDelete, long upperBoundTime){
        if (documentsToDelete.isEmpty()) {
            logger.info("No document to delete - skipping deletion of chunks in record manager");
            return;
        }
        logger.info("Deleting record manager entries (chunks) from documents " + documentsToDelete.stream().map(doc -> doc.documentRef.filePath).toList());

        String query = String.format("""
                DELETE FROM %s WHERE
                documentPath == ?
                AND documentModifiedAt == ?
                AND documentSizeMB == ?
                AND ((securityTokensHash IS NULL and ? IS NULL) or (securityTokensHash = ?))
                AND ((userMetadataHash IS NULL and ? IS NULL) or (userMetadataHash = ?))
                AND recordLastUpdated < ?%s""",
                RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)){
            statement.setQueryTimeout(queryTimeout);
            int opCounter = 0;
            for (InputRefs.ManagedFolderDocumentRefWithMetadata doc : documentsToDelete) {
                setDocumentQueryParameters(statement, doc, upperBoundTime);
                setOutputPartitionParameter(statement, 9);
                statement.addBatch();
                opCounter++;
                if (opCounter % batchSize == 0) {
                    statement.executeBatch();
                }
            }
            if (opCounter % batchSize != 0) {
                statement.executeBatch();
            }

            connection.commit();
            connection.close();
        } catch (SQLException e){
            logger.error("An error happened while deleting outdated chunks from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }

    }

    /**
     * Set the parameters of a PreparedStatement related to a document doc.
     * @param statement the PreparedStatement without the output partition filter.
     * @param doc the document related parameters.
     * @param upperBoundTime max time to find the records.
     */
    private static void setDocumentQueryParameters(PreparedStatement statement, InputRefs.ManagedFolderDocumentRefWithMetadata doc, long upperBoundTime) throws SQLException {
        // The order matches the WHERE clause shared by the list, listing-of-storage and delete
        // queries; each hash is bound twice for the null-safe comparison.
        statement.setString(1, doc.documentRef.filePath);
        statement.setLong(2, doc.documentRef.fileLastModified);
        statement.setLong(3, doc.documentRef.fileSize);
        statement.setString(4, doc.securityTokenHash);
        statement.setString(5, doc.securityTokenHash);
        statement.setString(6, doc.userMetadataHash);
        statement.setString(7, doc.userMetadataHash);
        statement.setLong(8, upperBoundTime);
    }

    /**
     * Appended at the very end of each query so its placeholder is always the last one. Because of
     * COALESCE, a manager whose partition id is the literal "NP" also matches rows stored with a
     * NULL partition.
     */
    private String getPartitionFilterClause() {
        return outputPartitionId == null ? "" : " AND COALESCE(outputPartitionId, 'NP') = ?";
    }

    /**
     * Binds only when the clause from getPartitionFilterClause was added, keeping the placeholder
     * count in step with the SQL.
     */
    private void setOutputPartitionParameter(PreparedStatement statement, int parameterIndex) throws SQLException {
        if (outputPartitionId != null) {
            statement.setString(parameterIndex, outputPartitionId);
        }
    }

    /**
     * Returns one entry per distinct document version within the partition. The status is 'OK' if
     * any of its rows is OK and 'PARTIAL' otherwise; for example, rows with PARTIAL and OK yield
     * OK. The partition placeholder is the only one here, hence index 1. "WHERE 1 = 1" lets the
     * optional clause begin with AND.
     */
    public Set<InputRefs.ManagedFolderDocumentRefWithMetadata> listKnownDocuments(){
        logger.info("Listing record manager documents");
        Set<InputRefs.ManagedFolderDocumentRefWithMetadata> recordManagerDocuments = new HashSet<>();
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(String.format("""
            select documentPath, documentModifiedAt, documentSizeMB, securityTokensHash, userMetadataHash,
            CASE WHEN MAX(CASE WHEN extractionStatus = 'OK' THEN 1 ELSE 0 END) = 1 THEN 'OK' ELSE 'PARTIAL' END as extractionStatus
            from %s WHERE 1 = 1%s
            group by documentPath, documentModifiedAt, documentSizeMB, securityTokensHash, userMetadataHash""",
                RECORD_MANAGER_TABLE, getPartitionFilterClause()))) {
            statement.setQueryTimeout(queryTimeout);
            setOutputPartitionParameter(statement, 1);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                // The rebuilt reference has a null first argument and is filled only with path,
                // size and modification time read from the row.
                InputRefs.ManagedFolderDocumentRef reconstructedDocRef = new InputRefs.ManagedFolderDocumentRef(null, new FSPath(rs.getString("documentPath"), rs.getLong("documentSizeMB") , rs.getLong("documentModifiedAt")));
                recordManagerDocuments.add(new InputRefs.ManagedFolderDocumentRefWithMetadata(
                        reconstructedDocRef,
                        rs.getString("securityTokensHash"),
                        rs.getString("userMetadataHash"),
                        rs.getString("extractionStatus")
                ));
            }
            connection.close();

        } catch (SQLException e){
            logger.error("An error happened while listing known documents from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        logger.info("Found " + recordManagerDocuments.size() + " record manager known documents");
        return recordManagerDocuments;
    }

    /**
     * Counts every row in the table across all partitions; each row is one chunk entry.
     */
    public Integer getNumberOfChunks() {
        Integer numberOfChunks = null;
        logger.info("Fetching number of chunks (rows)");
        String query =  "SELECT COUNT(*) FROM " + RECORD_MANAGER_TABLE;
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(queryTimeout);
            ResultSet rs = statement.executeQuery(query);
            rs.next();
            numberOfChunks = rs.getInt(1);
            connection.close();
        } catch (SQLException e){
            logger.error("Unable to compute KB status - nbChunks:", e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        return numberOfChunks;
    }

    /**
     * Counts distinct (documentPath, runId) pairs across all partitions, so a document whose rows
     * come from two runs counts twice.
     */
    public Integer getNumberOfDocuments() {
        Integer numberOfDocuments = null;
        logger.info("Fetching number of source documents");
        String query =
                String.format("SELECT COUNT(*) FROM (SELECT DISTINCT documentPath, runId FROM %s)", RECORD_MANAGER_TABLE);

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(queryTimeout);
            ResultSet rs = statement.executeQuery(query);
            rs.next();
            numberOfDocuments = rs.getInt(1);
            connection.close();
        } catch (SQLException e){
            logger.error("Unable to compute KB status - nbDocuments:", e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        return numberOfDocuments;
    }

    /**
     * Protected so a subclass can override it; it is called from a field initializer during
     * construction. The value is in seconds.
     */
    protected int setQueryTimeout() {
        return DKUApp.getParams().getIntParam("dku.llm.embedDocuments.recordManagerQueryTimeout", 30);
    }

    /**
     * Protected override point, also called from a field initializer; defaults to 100.
     */
    protected int setBatchSize() {
        return DKUApp.getParams().getIntParam("dku.llm.embedDocuments.recordManagerBatchSize", 100);
    }

    /**
     * Flags chunks that don't belong to the kept version of their document (see getSelectKeptChunks), so that
     * they are removed in a further step.
     */
    public void flagDuplicatedChunksToRemove() {
        logger.info("Flagging any duplicated versions in record manager to be removed");
        String selectKeptChunks = getSelectKeptChunks();
        // Rows whose chunkUUID is outside the kept set get recordLastUpdated = -1. That value is
        // below any positive run time, so these rows also match the "< upperBoundTime" queries.
        // The partition clause limits only the outer UPDATE, while the kept subquery spans all
        // partitions; the test is on chunkUUID alone, so a UUID kept anywhere spares every row
        // carrying it.
        String finalQuery = "UPDATE " + RECORD_MANAGER_TABLE + " SET recordLastUpdated = -1 where chunkUUID not in " + selectKeptChunks
                + getPartitionFilterClause();

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(finalQuery)) {
            statement.setQueryTimeout(queryTimeout);
            setOutputPartitionParameter(statement, 1);
            statement.executeUpdate();

            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("failed to flag possible duplicated chunks");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);

        }
    }

    /**
     * Returns the select statement listing the chunks to keep: for each output partition and document version,
     * the chunks of the latest run with a successful extraction, or of the latest run if none succeeded.
     * @return the select statement to keep unique latest document versions chunks.
     */
    private static @NonNull String getSelectKeptChunks() {
        // For each partition and document version, picks the greatest runId among rows with
        // extractionStatus 'OK', falling back to the greatest runId overall. MAX on TEXT compares
        // strings. Example: runs "r1" OK and "r2" PARTIAL keep r1; if both are PARTIAL, r2 is
        // kept.
        String uniqueVersionDocs =  String.format("""
                (SELECT COALESCE(outputPartitionId, 'NP') as outputPartitionId, documentPath, documentModifiedAt, documentSizeMB, securityTokensHash, userMetadataHash,
                COALESCE(MAX(CASE WHEN extractionStatus = 'OK' THEN runId END), MAX(runId)) as runId
                FROM %s
                group by COALESCE(outputPartitionId, 'NP'), documentPath, documentModifiedAt, documentSizeMB, securityTokensHash, userMetadataHash)""",
                RECORD_MANAGER_TABLE);

        // Joins rows back to the chosen run on runId, the COALESCE-mapped partition and the
        // null-safe document identity, and returns their chunk UUIDs in parentheses so the result
        // can follow NOT IN.
        return String.format("""
                (SELECT chunkUUID FROM %1$s
                inner join %2$s as keptVersions
                on keptVersions.runId=%1$s.runId
                AND keptVersions.outputPartitionId=COALESCE(%1$s.outputPartitionId, 'NP')
                AND keptVersions.documentPath=%1$s.documentPath
                AND keptVersions.documentModifiedAt=%1$s.documentModifiedAt
                AND keptVersions.documentSizeMB=%1$s.documentSizeMB
                AND ((keptVersions.securityTokensHash IS NULL AND %1$s.securityTokensHash IS NULL) OR (keptVersions.securityTokensHash = %1$s.securityTokensHash))
                AND ((keptVersions.userMetadataHash IS NULL AND %1$s.userMetadataHash IS NULL) OR (keptVersions.userMetadataHash = %1$s.userMetadataHash)))""",
                RECORD_MANAGER_TABLE, uniqueVersionDocs);
    }
    /**
     * Lists the duplicated chunks flagged to remove.
     *
     * @return the set of duplicated chunks flagged
     */
    public Set<String> listDuplicatedChunksToDelete() {
        Set<String> chunks = new HashSet<>();
        logger.info("Listing duplicated record manager entries (chunks) to delete");

        // Returns the rows stamped -1 by flagDuplicatedChunksToRemove within this partition; it
        // must run before removeDuplicatedChunks, which deletes those same rows.
        String query = String.format("SELECT chunkUUID FROM %s WHERE recordLastUpdated = -1%s",
                RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(queryTimeout);
            setOutputPartitionParameter(statement, 1);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                chunks.add(rs.getString("chunkUUID"));
            }

            connection.close();
        } catch (SQLException e){
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        logger.info("Found " + chunks.size() + " duplicated record manager entries (chunks) to delete");
        return chunks;
    }

    /**
     * Removes all chunks flagged to remove.
     * The flag is to be set by `flagDuplicatedChunksToRemove`
     */
    public void removeDuplicatedChunks(){
        logger.info("Removing duplicated record manager entries that could have been added from past runs");
        // Deletes only -1 rows in this manager's partition (all rows when unpartitioned), and
        // commits.
        String query = String.format("DELETE FROM %s WHERE recordLastUpdated = -1%s", RECORD_MANAGER_TABLE, getPartitionFilterClause());
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(queryTimeout);
            setOutputPartitionParameter(statement, 1);
            statement.executeUpdate();

            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while deleting duplicated chunks from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);

        }

    }


    /**
     * Static, so it is set when the class loads and is already usable in the constructors even
     * though it is declared last.
     */
    protected static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.doc_extraction_record_manager");
}
