package com.daltetra.dip.recipes.nlp.embed_documents;

import com.daltetra.dip.ApplicationConfigurator;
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
import java.util.Set;

/**
 * Keeps one row per stored chunk in a local SQLite file. A document version is keyed by path,
 * modification time and size, so later runs can tell which documents changed, which chunks can be
 * reused and which must be removed. recordLastUpdated holds the time a row was last written or
 * refreshed, and -1 marks duplicates waiting to be removed.
 */
public class EmbedDocumentsRecordManager {
    public static final String RECORD_MANAGER_FILENAME = "dss_record_manager_cache.sqlite";

    public String recordManagerPath;
    public SQLConnectionProvider.SQLConnectionData connectionData;
    public String projectKey;

    /**
     * Both values are read once per instance, during field initialization and before any
     * constructor body. An override of these methods in a subclass therefore cannot rely on that
     * subclass's own fields.
     */
    int QUERY_TIMEOUT = setQueryTimeout();
    int BATCH_SIZE = setBatchSize();

    /**
     * Create a new EmbedDocumentsRecordManager, if it does not already exist.
     *
     * @param rkFolder the local folder that can be written to by DSS
     * @param projectKey the project key (to interact with DSS sqlite connections)
     */
    public EmbedDocumentsRecordManager(File rkFolder, String projectKey) {
        logger.info("Initializing EmbedDocumentsRecordManager at " + rkFolder.getAbsolutePath());
        // The database file has a fixed name inside the given folder, so building a manager on the
        // same folder again reuses the same records.
        recordManagerPath = PathUtils.concatLNT(rkFolder.getAbsolutePath(), RECORD_MANAGER_FILENAME);

        this.projectKey = projectKey;

        SQLiteConnection sqLiteConnection = new SQLiteConnection();
        sqLiteConnection.params.filepath = recordManagerPath;
        sqLiteConnection.params.properties.add(new AbstractSQLConnection.CustomDatabaseProperty("USER", "sqlite_admin", true));
        sqLiteConnection.name = "internal-sqlite-connection-for-record-manager";

        try {
            // Failures are rethrown unchecked, so construction either yields connection data or
            // fails.
            connectionData = sqLiteConnection.getConnectionData_NT(DSSAuthCtx.newNone(), projectKey);
        } catch (DKUSecurityException | SQLException e) {
            throw new RuntimeException(e);
        }

        // This must come after connectionData and projectKey are set, because creating the table
        // opens a connection through them.
        ensureInitialized();
    }

    /**
     * This constructor leaves the path, connection data and project key null. They must be set
     * before getConnection or ensureInitialized is called.
     */
    public EmbedDocumentsRecordManager() {
    }

    /**
     * Create the upsertion_record table if it does not already exist.
     */
    public void createRecordManagerTable() {
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            // Both statements use IF NOT EXISTS, so running this against an existing table changes
            // nothing. The index follows the column order that every per-document query filters
            // on, with recordLastUpdated last for the range comparisons.
            statement.setQueryTimeout(QUERY_TIMEOUT);

            // Create table upsertion_record
            statement.executeUpdate(
                "CREATE TABLE IF NOT EXISTS upsertion_record (" +
                    "documentPath string, " +
                    "documentModifiedAt long, " +
                    "documentSizeMB long, " +
                    "chunkUUID string, " +
                    "storagePath string, " +
                    "recordLastUpdated long, " +
                    "runId string)"
            );

            // Create an index on the document columns of upsertion_record
            statement.executeUpdate(
                "CREATE INDEX IF NOT EXISTS upsertion_record_docs " +
                    "ON upsertion_record(documentPath, documentModifiedAt, documentSizeMB, recordLastUpdated)"
            );

            connection.commit();
            connection.close();
            logger.info("Successfully created record manager table (upsertion_record)");
        } catch (SQLException e) {
            logger.error("Error creating record manager table", e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    /**
     * Create a new record manager if one did not already exist
     */
    public void ensureInitialized() {
        File recordManagerFile = new File(recordManagerPath);

        // Only the file's existence is checked. An existing file is used as it is, and the table
        // is created only when the file is new.
        if(recordManagerFile.exists())
            logger.info("Using existing record manager: " + recordManagerPath);
        else {
            logger.info("Creating a new record manager: " + recordManagerPath);
            createRecordManagerTable();
        }
    }

    public SQLConnectionProvider.SQLConnectionWrapper getConnection() {
        try {
            // Each call opens a new connection. Every method below opens, uses and closes its own,
            // so no connection is shared between calls.
            return SQLConnectionProvider.newConnection(connectionData, DSSAuthCtx.newNone(), projectKey);
        } catch (SQLException | DKUSecurityException | InterruptedException e) {
            throw new RuntimeException("Unable to open a connection to record manager db:", e);
        }
    }

    /**
     * It inserts the new chunks generated by the embedding into the record manager.
     *
     * @param processedDocuments the resources generated by the embedding
     * @param upsertionTime the time at which new chunks were created
     * @param currentRunId the id of the current run
     */
    public void addNewChunksFromDocuments(List<ProcessedDocumentResources> processedDocuments, long upsertionTime,
                                          String currentRunId) {

        logger.info("Adding new record manager entries for " + processedDocuments.size() + " documents ");

        // One row is written per chunk id, so a document with N chunks gives N rows with the same
        // document key. A document with no chunk ids adds no row.
        String sql = "INSERT INTO upsertion_record (documentPath, documentModifiedAt, documentSizeMB, chunkUUID, storagePath, recordLastUpdated, runId) " +
                "VALUES(?,?,?,?,?,?,?)";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(sql)){
            statement.setQueryTimeout(QUERY_TIMEOUT);

            int opCounter = 0;
            for (ProcessedDocumentResources processedDoc : processedDocuments) {
                for (String chunkUuid : processedDoc.associatedChunksIds) {
                    statement.setString(1, processedDoc.documentRef.filePath);
                    statement.setLong(2, processedDoc.documentRef.fileLastModified);
                    statement.setLong(3, processedDoc.documentRef.fileSize);
                    statement.setString(4, chunkUuid);
                    // A null storage path is stored as an empty string. listOutdatedStorageDirs
                    // skips '' so such rows never yield a folder.
                    statement.setString(5, (processedDoc.associatedStoragePath != null ?  processedDoc.associatedStoragePath : ""));
                    statement.setLong(6, upsertionTime);
                    statement.setString(7, currentRunId);
                    statement.addBatch();
                    opCounter += 1;

                    // Batches are flushed every BATCH_SIZE rows, and the check after the loop
                    // flushes the rest. With 250 rows and a size of 100, flushes happen at 100 and
                    // 200, then 50 at the end. With exactly 200 the final flush is skipped.
                    // BATCH_SIZE must be positive, since zero makes the modulo throw.
                    if (opCounter % BATCH_SIZE == 0) {
                        statement.executeBatch();
                    }
                }
            }
            if (opCounter % BATCH_SIZE != 0) {
                statement.executeBatch();
            }

            // The commit comes only after the last batch. On failure the catch attempts a rollback
            // before rethrowing.
            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while adding new chunks in record manager", e);
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    /**
     * Mark as re-usable all the provided documents and their associated chunks when running.
     *
     * Basically, set the update time of their records to the new index time.
     *
     * @param knownToKeepDocuments the documents whose chunks are reused
     * @param newIndexTime the time at which the refresh will be done
     */
    public void refreshExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRef> knownToKeepDocuments,
                                                   long newIndexTime) {

        if (knownToKeepDocuments.isEmpty()) {
            logger.info("No document to reuse - skipping refresh in record manager.");
            return;
        }

        logger.info("Refreshing record manager entries from documents " + knownToKeepDocuments.stream().map(doc -> doc.filePath).toList());

        // All three key columns must match. A file modified at the same path is another version,
        // and its old rows are not refreshed. Refreshed rows get newIndexTime, so the strict "<
        // time" filters used for listing and deleting with that same time leave them out.
        String query = "UPDATE upsertion_record SET recordLastUpdated = ? WHERE documentPath == ? AND documentModifiedAt == ? AND documentSizeMB == ?";
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);

            int opCounter = 0;
            for (InputRefs.ManagedFolderDocumentRef document : knownToKeepDocuments) {
                statement.setLong(1, newIndexTime);
                statement.setString(2, document.filePath);
                statement.setLong(3, document.fileLastModified);
                statement.setLong(4, document.fileSize);
                statement.addBatch();
                opCounter += 1;

                if (opCounter % BATCH_SIZE == 0) {
                    statement.executeBatch();
                }
            }
            if (opCounter % BATCH_SIZE != 0) {
                statement.executeBatch();
            }

            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("failed to refresh update time for existing (reused) chunks");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }


    /**
     * Lists chunk ids within documents with an updated time smaller than the upper bound provided.
     *
     * @param documents the documents whose chunks are to be listed
     * @param upperBoundTime only records updated strictly before this time are listed
     * @return the chunk ids from the provided documents
     */
    public Set<String> listExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRef> documents,
                                                       long upperBoundTime) {
        Set<String> chunks = new HashSet<>();

        if (documents.isEmpty()) {
            logger.info("Skipping listing of record manager entries (chunks). The provided document list is empty.");
            return chunks;
        }

        logger.info("Listing record manager entries (chunks) from documents " + documents.stream().map(doc -> doc.filePath).toList());
        // The comparison is strict: rows inserted or refreshed at exactly upperBoundTime are not
        // listed.
        String query = "SELECT chunkUUID FROM upsertion_record WHERE documentPath == ? AND documentModifiedAt == ? AND documentSizeMB == ? AND recordLastUpdated < ? ";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);

            // One query runs per document on the same prepared statement. Results merge into one
            // set, so an id found under several documents is returned once.
            for (InputRefs.ManagedFolderDocumentRef document : documents) {
                    statement.setString(1, document.filePath);
                    statement.setLong(2, document.fileLastModified);
                    statement.setLong(3, document.fileSize);
                    statement.setLong(4, upperBoundTime);

                    ResultSet rs = statement.executeQuery();
                    while (rs.next()) {
                        chunks.add(rs.getString("chunkUUID"));
                    }
            }

            connection.close();
            return chunks;
        } catch (SQLException e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }

    }

    /**
     * Find all the outdated folders of screenshots for the documents considered to be deleted by that run.
     * This is done by listing outdated screenshots folders from input documents and removing any screenshots folders that are
     * still referenced by records at least as recent as the new indexation.
     *
     * @param documentsToDelete the documents whose chunks are to be listed
     * @param indexingTime the time at which delete or update was done (i.e. delete strategy is performed for records of these documents with an updated time older than this)
     * @return the set of outdated folders to delete
     */
    public Set<String> listOutdatedStorageDirs(Set<InputRefs.ManagedFolderDocumentRef> documentsToDelete, long indexingTime) {
        Set<String> outdatedStoragePaths = new HashSet<>();

        if (documentsToDelete.isEmpty()) {
            logger.info("No document to delete - skipping listing of outdated screenshots paths from record manager");
            return outdatedStoragePaths;
        }

        logger.info("Checking if any outdated screenshots paths from record manager from documents :" + documentsToDelete.stream().map(doc -> doc.filePath).toList());
        // A folder is reported only if a stale row of this document references it and no row of
        // any document updated at or after indexingTime still does. A folder shared with a kept or
        // new record is therefore never reported.
        String query = "SELECT DISTINCT storagePath FROM upsertion_record " +
                "WHERE documentPath == ? AND documentModifiedAt == ? AND documentSizeMB == ? " +
                "AND recordLastUpdated < ? " +
                "AND storagePath <> '' " +
                "AND storagePath not in (SELECT DISTINCT storagePath FROM upsertion_record WHERE recordLastUpdated >= ?)";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);

            for (InputRefs.ManagedFolderDocumentRef document : documentsToDelete) {
                statement.setString(1, document.filePath);
                statement.setLong(2, document.fileLastModified);
                statement.setLong(3, document.fileSize);
                statement.setLong(4, indexingTime);
                // Both placeholders get the same time, so "stale" (< t) and "current" (>= t) split
                // the table with no overlap or gap.
                statement.setLong(5, indexingTime);

                ResultSet rs = statement.executeQuery();
                while (rs.next()) {
                    outdatedStoragePaths.add(rs.getString("storagePath"));
                }
            }

            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while listing outdated path from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        return outdatedStoragePaths;
    }

    /**
     * Removes the records of the provided documents.
     *
     * @param documentsToDelete the documents to delete
     * @param upperBoundTime only records updated strictly before this time are deleted
     */
    public void deleteExistingChunksFromDocuments(Set<InputRefs.ManagedFolderDocumentRef> documentsToDelete,
                                                  long upperBoundTime) {

        if (documentsToDelete.isEmpty()) {
            logger.info("No document to delete - skipping deletion of chunks in record manager");
            return;
        }

        logger.info("Deleting record manager entries (chunks) from documents "+ documentsToDelete.stream().map(doc -> doc.filePath).toList());
        // The key and the strict bound are the same as in listExistingChunksFromDocuments. For the
        // same arguments, with no write in between, this deletes exactly the rows that method
        // listed.
        String query = "DELETE FROM upsertion_record WHERE documentPath == ? AND documentModifiedAt == ? AND documentSizeMB == ? AND recordLastUpdated < ? ";
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);

            int opCounter = 0;
            for (InputRefs.ManagedFolderDocumentRef document : documentsToDelete) {
                statement.setString(1, document.filePath);
                statement.setLong(2, document.fileLastModified);
                statement.setLong(3, document.fileSize);
                statement.setLong(4, upperBoundTime);
                statement.addBatch();
                opCounter += 1;

                if (opCounter % BATCH_SIZE == 0) {
                    statement.executeBatch();
                }
            }
            if (opCounter % BATCH_SIZE != 0) {
                statement.executeBatch();
            }

            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while deleting outdated chunks from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    /**
     * @return all the documents known by this record manager
     */
    public Set<InputRefs.ManagedFolderDocumentRef> listKnownDocuments() {
        logger.info("Listing record manager documents");
        Set<InputRefs.ManagedFolderDocumentRef> recordManagerDocuments = new HashSet<>();
        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (Statement statement = connection.createStatement()) {
            statement.setQueryTimeout(QUERY_TIMEOUT);
            String query = "select DISTINCT documentPath, documentModifiedAt, documentSizeMB from upsertion_record";
            ResultSet rs = statement.executeQuery(query);
            while (rs.next()) {
                // Rebuilt refs have a null first argument. FSPath takes path, then size, then
                // modification time, which differs from the column order in the select. The size
                // comes from documentSizeMB, which holds fileSize as written in
                // addNewChunksFromDocuments.
                recordManagerDocuments.add(new InputRefs.ManagedFolderDocumentRef(null, new FSPath(
                        rs.getString("documentPath"),
                        rs.getLong("documentSizeMB"),
                        rs.getLong("documentModifiedAt")))
                );
            }

            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while listing known documents from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
        logger.info("Found " + recordManagerDocuments.size() + " record manager known documents");
        return recordManagerDocuments;
    }

    protected int setQueryTimeout() {
        // The value goes to JDBC setQueryTimeout, so it is in seconds. The default is 30 per
        // statement.
        return ApplicationConfigurator.getParams().getIntParam("dku.llm.embedDocuments.recordManagerQueryTimeout", 30);
    }

    protected int setBatchSize() {
        // The default is 100 rows per executeBatch. The value is used as a modulo divisor, so it
        // must be positive.
        return ApplicationConfigurator.getParams().getIntParam("dku.llm.embedDocuments.recordManagerBatchSize", 100);
    }

    static DKULogger logger = DKULogger.getLogger("dku.recipes.nlp.embed_documents_record_manager");

    /**
     * Flags duplicated chunks in the record manager so that they can be removed.
     *
     * All the records for the same file and version of it are aggregated. The run having the
     * maximum runId is the one considered valid. All the other chunks get a recordLastUpdated of -1
     * so that they can be listed and removed afterwards.
     */
    public void flagDuplicatedChunksToRemove() {
        logger.info("Flagging any duplicated versions in record manager to be removed");
        // For each document version, the row set with the greatest runId under SQLite's comparison
        // of that column is kept.
        String uniqueVersionDocs = "(SELECT documentPath, documentModifiedAt, documentSizeMB, max(runId) as runId FROM upsertion_record group by " +
                "documentPath, documentModifiedAt, documentSizeMB)";
        String selectKeptChunks = "(SELECT chunkUUID FROM upsertion_record inner join " + uniqueVersionDocs + " as keptVersions " +
                "on keptVersions.runId=upsertion_record.runId " +
                "AND keptVersions.documentPath=upsertion_record.documentPath " +
                "AND keptVersions.documentModifiedAt=upsertion_record.documentModifiedAt " +
                "and keptVersions.documentSizeMB=upsertion_record.documentSizeMB)";

        // Every chunk outside the kept run of its document version gets -1. That is below any real
        // time, so these rows also match every "recordLastUpdated < t" filter until they are
        // removed. A chunk id that also appears in a kept row is not flagged.
        String finalQuery = "UPDATE upsertion_record SET recordLastUpdated = -1 where chunkUUID not in " + selectKeptChunks;

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(finalQuery)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);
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
     * @return the set of chunks flagged as duplicated.
     */
    public Set<String> listDuplicatedChunksToDelete(){
        Set<String> chunks = new HashSet<>();

        logger.info("Listing duplicated record manager entries (chunks) to delete");
        // Call this after flagDuplicatedChunksToRemove and before removeDuplicatedChunks, which
        // deletes exactly these rows.
        String query = "SELECT chunkUUID FROM upsertion_record WHERE recordLastUpdated = -1";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);

            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                chunks.add(rs.getString("chunkUUID"));
            }

            connection.close();
            return chunks;
        } catch (SQLException e) {
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }

    /**
     * Remove duplicated chunks from the record manager.
     */
    public void removeDuplicatedChunks() {
        logger.info("Removing duplicated record manager entries that could have been added from past runs");
        String query = "DELETE FROM upsertion_record WHERE recordLastUpdated = -1";

        SQLConnectionProvider.SQLConnectionWrapper connection = getConnection();
        try (PreparedStatement statement = connection.prepareStatement(query)) {
            statement.setQueryTimeout(QUERY_TIMEOUT);
            statement.executeUpdate();

            connection.commit();
            connection.close();
        } catch (SQLException e) {
            logger.error("An error happened while deleting duplicated chunks from record manager");
            SQLUtils.unsafeRollbackAndClose(connection);
            throw new RuntimeException(e);
        }
    }
}
