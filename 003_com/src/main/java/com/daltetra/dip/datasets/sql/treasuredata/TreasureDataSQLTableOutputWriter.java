/*
 * Streams dataset rows into a TreasureData table through a bulk import session instead of SQL
 * inserts. init prepares the table over the shared SQL connection, then opens a TDClient and a
 * uniquely named session. emitRow turns each row into a msgpack map and appends it to a gzip temp
 * file, and hands that file to a thread pool for upload once it grows past the configured size.
 * lastRowEmitted uploads the last part, waits for every upload, then performs and commits the
 * session, polling its status after each step. Upload threads report failure to the writer thread
 * only through the volatile uploadFailed flag.
 */
package com.daltetra.dip.datasets.sql.treasuredata;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.connections.TreasureDataConnection;
import com.daltetra.dip.connections.treasuredata.TreasureDataClientConfig;
import com.daltetra.dip.coremodel.Dataset;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.Schema;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.datalayer.Column;
import com.daltetra.dip.datalayer.ColumnFactory;
import com.daltetra.dip.datalayer.Row;
import com.daltetra.dip.datasets.StorageTypeVerifier;
import com.daltetra.dip.datasets.Type;
import com.daltetra.dip.datasets.sql.AbstractSQLDatasetHandler;
import com.daltetra.dip.datasets.sql.AbstractSQLTableDatasetHandler;
import com.daltetra.dip.datasets.sql.CanShareSQLConnection;
import com.daltetra.dip.output.Output;
import com.daltetra.dip.output.OutputWriter;
import com.daltetra.dip.partitioning.Partition;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDialect;
import com.daltetra.dip.sql.SQLUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.warnings.WarningsContext;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;
import com.daltetra.dss.shadelibtd.org.msgpack.core.MessagePack;
import com.daltetra.dss.shadelibtd.org.msgpack.core.MessagePacker;
import com.daltetra.dss.shadelibtd.org.msgpack.core.MessageUnpacker;
import com.google.common.base.Stopwatch;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.treasuredata.client.ExponentialBackOff;
import com.treasuredata.client.TDClient;
import com.treasuredata.client.TDClientException;
import com.treasuredata.client.TDClientInterruptedException;
import com.treasuredata.client.model.TDBulkImportSession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.lang.StringUtils;

/**
 * Deletion of bulk import sessions is controlled by two properties:
 * - dku.treasuredata.importSession.deleteSuccessful
 * - dku.treasuredata.importSession.deleteFailed
 */
class TreasureDataSQLTableOutputWriter extends OutputWriter {

    /**
     * 1024 * 1024 = 1,048,576 bytes. It is a long so that the product with the int chunk size is
     * computed in long arithmetic.
     */
    private static final long ONE_MB = 1024 * 1024;
    /**
     * Size threshold in megabytes; the default of 100 gives 104,857,600 bytes. The file is only
     * checked every 10,000 rows, so a part can overshoot it by up to 9,999 rows.
     */
    private final int UPLOAD_FILE_CHUNK_SIZE = DKUApp.getProperty("dku.treasuredata.uploadFile.sizeInMB", 100);

    /**
     * Maximum number of upload tries per part before the whole import is marked failed.
     */
    private final int UPLOAD_FILE_ATTEMPT_COUNT = DKUApp.getProperty("dku.treasuredata.uploadFile.attemptCount", 5);
    private final boolean DELETE_SUCCESSFUL_IMPORT_SESSIONS = DKUApp.getProperty("dku.treasuredata.importSession.deleteSuccessful", true);
    private final boolean DELETE_FAILED_IMPORT_SESSIONS = DKUApp.getProperty("dku.treasuredata.importSession.deleteFailed", true);

    private final AbstractSQLTableDatasetHandler handler;
    private final Partition targetPartition;
    private final WarningsContext warningsContext;
    /**
     * Partition dimension cells, copied at the front of every row. Their names are removed from
     * the schema columns in init so that they are never written twice.
     */
    private final List<RowData.Cell> dimensionValues;
    private final Output.WriteMode mode;
    private final CanShareSQLConnection.SQLConnectionShare connShare;
    /**
     * Checks each cell against its schema column and normalizes it before the cell is packed.
     */
    private final StorageTypeVerifier storageTypeVerifier = new StorageTypeVerifier();


    /**
     * Non-null from init until cleanup. cleanup uses a null value as its signal that it has
     * already run.
     */
    private SQLConnectionProvider.SQLConnectionWrapper conn;
    private AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior writeJDBCBadDataBehavior;
    private StorageTypeVerifier.DataTypeMismatchBehavior dataTypeMismatchBehavior;
    /**
     * numRowsEmitted counts every row received, including discarded ones. numRowsFailed counts
     * rows dropped under DISCARD_ROW. numRowsWithFailedCells counts rows written with some cells
     * dropped under DISCARD_CELL.
     */
    private long numRowsEmitted, numRowsFailed, numRowsWithFailedCells;
    /**
     * Index-aligned with columns, so schemaColumns.get(i) describes the value read through
     * columns.get(i).
     */
    private List<SchemaColumn> schemaColumns;
    private List<Column> columns;
    /**
     * Running total of uncompressed msgpack bytes from parts already closed. The currently open
     * part is not included.
     */
    private long writtenBytes = 0;

    /**
     * Set once in init, so every row without its own "time" cell gets the same epoch-second value.
     */
    private long timestamp;
    private String sessionName;
    private TDClient tdClient;
    private ExecutorService executorService;
    /**
     * Next part id. Ids run 0, 1, 2… and become the part names data_0, data_1… inside the session.
     */
    private int uploadPartCount = 0;
    /**
     * The part now being filled. It is null before the first row and right after a part is handed
     * off for upload.
     */
    private UploadFile currentUploadFile;
    /**
     * Written by pool threads and read by the writer thread after the pool terminates, hence
     * volatile.
     */
    private volatile boolean uploadFailed;

    public TreasureDataSQLTableOutputWriter(AbstractSQLTableDatasetHandler handler, WarningsContext warningsContext, Output.WriteMode mode, CanShareSQLConnection.SQLConnectionShare connShare, Partition targetPartition,
            List<RowData.Cell> dimensionValues) {
        this.handler = handler;
        this.warningsContext = warningsContext;
        this.mode = mode;
        this.connShare = connShare;
        this.targetPartition = targetPartition;
        this.dimensionValues = dimensionValues;
    }

    @Override
    public void init(ColumnFactory columnFactory) throws Exception {
        // Sets up the target table first and opens the bulk import session last, so a table or
        // pre-write error never leaves a session behind. The connection is taken before the schema
        // and table checks, so a failed check leaves it held.
        AuthCtx authCtx = handler.getAuthCtx();

        Dataset dataset = handler.getDataset();
        Schema schema = dataset.getSchema();
        AbstractSQLDatasetHandler.AbstractSQLConfig config = handler.getResolvedAbstractConfig();

        SQLConnectionProvider.SQLConnectionData connData = connShare.getConnectionData();
        conn = connShare.take(authCtx, dataset.getProjectKey());

        Preconditions.checkState(StringUtils.isNotBlank(config.schema),
                "No Schema has been specified in the dataset settings. Schema is mandatory for TreasureData and corresponds to the TreasureData's database name.");
        Preconditions.checkState(StringUtils.isNotBlank(config.table), "No table name has been specified in the dataset settings.");

        SQLDialect dialect = connData.getDialect();

        boolean dropPartitionedTableOnSchemaMismatch = false;

        InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
        // OVERWRITE drops and recreates the table, or only the target partition. Other modes
        // create the table only when it does not exist yet.
        if (mode == Output.WriteMode.OVERWRITE) {
            dialect.dropAndRecreateTableOrPartition(authCtx, connData, conn, dataset, targetPartition, dropPartitionedTableOnSchemaMismatch, messages);
        } else {
            dialect.createTableIfNeeded(authCtx, connData, conn, dataset, dropPartitionedTableOnSchemaMismatch, messages);
        }
        if (!messages.isEmpty()) {
            warningsContext.addWarning(WarningsContext.WarningType.SQL_CREATE_QUERY_WARNING, messages.report("\n"), logger);
        }
        SQLUtils.executePreWriteStatements(connData, conn, dataset);

        writeJDBCBadDataBehavior = config.writeJDBCBadDataBehavior;

        // Only two behaviors come out of this mapping, ERROR or DISCARD_WARNING. A discard mode
        // makes the verifier return null for a bad cell, and buildRowData then drops the cell or
        // the row.
        dataTypeMismatchBehavior = writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.ERROR ? StorageTypeVerifier.DataTypeMismatchBehavior.ERROR : StorageTypeVerifier.DataTypeMismatchBehavior.DISCARD_WARNING;

        List<String> dimensionNames = dimensionValues.stream().map(dimensionValue -> dimensionValue.name).collect(Collectors.toList());
        // Keeps only schema columns that are not partition dimensions; the dimension values come
        // from dimensionValues instead.
        schemaColumns = schema.getColumns().stream().filter(sc -> !dimensionNames.contains(sc.getName())).collect(Collectors.toList());
        columns = schemaColumns.stream().map(sc -> columnFactory.column(sc.getName())).collect(Collectors.toList());

        // value of the "time" column added to every row, in seconds
        timestamp = System.currentTimeMillis() / 1000;
        // The table name plus a random UUID keeps concurrent writes to the same table from sharing
        // a session.
        sessionName = config.table + "_" + UUID.randomUUID();

        logger.infoV("Starting bulk import, session=[%s]...", sessionName);
        TreasureDataClientConfig clientConfig = ((TreasureDataConnection) connData.getConnection()).getClientConfig(authCtx, dataset.getProjectKey());

        tdClient = clientConfig.buildClient();
        // The session is created in database config.schema, which is why init requires a schema.
        tdClient.createBulkImportSession(sessionName, config.schema, config.table);
        // A cached pool starts a thread whenever no idle one is free, so parts can upload
        // concurrently while rows are still being written.
        executorService = Executors.newCachedThreadPool();
    }

    @Override
    public void emitRow(Row row) throws Exception {
        // The first part is created lazily, so an empty dataset creates no temp file.
        createUploadFileIfNeeded();

        RowData result = buildRowData(row);
        // Under DISCARD_ROW a failed row arrives here with allTypesOk false and is skipped. Under
        // DISCARD_CELL it is written without its bad cells and counted as a row with failed cells.
        if (result.allTypesOk || writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.DISCARD_CELL) {
            writeRow(currentUploadFile.packer, result.cells, result.timeColumnAdded);
            if (!result.allTypesOk) {
                numRowsWithFailedCells++;
            }
        }
        numRowsEmitted++;

        // The size check shares the 10,000-row cadence of the status log, which keeps the cost per
        // row low.
        if (numRowsEmitted % 10000 == 0) {
            logStatus();

            // split it to not create files that are too big to upload
            long totalWrittenBytes = currentUploadFile.getTotalWrittenBytes();
            // Example: with the default 100 MB, the part is uploaded at the first multiple of
            // 10,000 rows where the packer has passed 104,857,600 uncompressed bytes; the next row
            // then opens a new part.
            if (totalWrittenBytes > UPLOAD_FILE_CHUNK_SIZE * ONE_MB) {
                uploadCurrentFile();
            }
        }
    }

    @Override
    public void lastRowEmitted() throws Exception {
        // A null file here means emitRow never ran. Cleanup passes emptyImport=false, so the
        // session created in init is deleted according to the deleteSuccessful property.
        if (currentUploadFile == null) {
            // empty dataset, nothing written
            logger.info("Empty dataset, nothing written.");
            cleanup(false, false);
            return;
        }

        // Tracks whether any step threw, so cleanup can return the connection as failed and apply
        // the deleteFailed rule.
        boolean failure = false;
        try {
            // Skips the log when emitRow has just logged at this exact count.
            if (numRowsEmitted % 10000 != 0) {
                logStatus();
            }
            logger.info("Last row emitted.");

            // The last part must be queued before performImport shuts the pool down, because a
            // shut-down pool rejects new tasks.
            uploadCurrentFile();
            performImport();
            // Post-write statements run only after the import has been committed.
            SQLUtils.executePostWriteStatements(connShare.getConnectionData(), conn, handler.getDataset());

            logger.info("Bulk import committed");
        } catch (Throwable t) {
            failure = true;
            throw t;
        } finally {
            cleanup(failure, false);
        }
    }

    @Override
    public void cancel() throws SQLException {
        // assume cancelled == failure and clean up
        cleanup(true, false);
        logger.info("Write stream cancelled");
    }

    @Override
    public long writtenBytes() {
        // Counts only parts already closed, in uncompressed msgpack bytes, not the gzip file
        // sizes.
        return writtenBytes;
    }

    private RowData buildRowData(Row row) {
        // Partition dimension cells go first. Blank values are skipped, so a null or empty value
        // becomes a missing map key instead of a null.
        RowData rowData = new RowData();
        rowData.addAll(dimensionValues);
        for (int i = 0; i < schemaColumns.size(); i++) {

            SchemaColumn schemaColumn = schemaColumns.get(i);

            Column column = columns.get(i);
            String columnName = column.getName();
            String value = row.get(column);

            // blank values are not written
            if (StringUtils.isBlank(value)) {
                continue;
            }

            // verify and normalize data
            value = storageTypeVerifier.verify(value, schemaColumn, dataTypeMismatchBehavior, warningsContext, null, true);
            // A null here means the verifier rejected the value in a discard mode. DISCARD_ROW
            // returns at once with the row counted as failed; any other behavior just drops this
            // cell.
            if (value == null) {
                rowData.allTypesOk = false;
                if (writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.DISCARD_ROW) {
                    numRowsFailed++;
                    return rowData;
                }
                // nothing to write
                continue;
            }

            // Normalization runs only on values that passed verification, so the parse calls in
            // writeRow get canonical text.
            value = StorageTypeVerifier.normalize(value, schemaColumn);
            Type type = schemaColumn.getType();

            if (type != Type.ARRAY) {
                rowData.add(RowData.Cell.primitive(columnName, value, type));
            } else {
                // Resolves the element type through any number of nested array levels.
                Type arrayItemType = getArrayItemType(schemaColumn.arrayContent);
                JsonArray array = parseAndVerifyArray(value, schemaColumn);
                // An unparsable array follows the same rules as a rejected scalar. The difference
                // is that in the non-DISCARD_ROW case the loop just moves on and the cell is not
                // added.
                if (array == null) {
                    rowData.allTypesOk = false;
                    if (writeJDBCBadDataBehavior == AbstractSQLDatasetHandler.AbstractSQLConfig.WriteJDBCBadDataBehavior.DISCARD_ROW) {
                        numRowsFailed++;
                        return rowData;
                    }
                } else {
                    rowData.add(RowData.Cell.array(columnName, array, arrayItemType));
                }
            }
        }

        return rowData;
    }

    /**
     * Parse errors and valid JSON that is not an array both raise RuntimeException subclasses, so
     * one catch covers both. Under ERROR the method throws; otherwise it records a warning and
     * returns null.
     */
    private JsonArray parseAndVerifyArray(String value, SchemaColumn column) {
        try {
            return JsonParser.parseString(value).getAsJsonArray();
        } catch (RuntimeException e) {
            WarningsContext.WarningType wt = WarningsContext.WarningType.OUTPUT_DATA_SQL_BAD_DATA;
            String ctx = StorageTypeVerifier.buildWarningMessage(value, column, warningsContext, null);
            switch (dataTypeMismatchBehavior) {
            case DISCARD_WARNING:
            case IGNORE_WARNING:
                warningsContext.addWarning(wt, ctx, logger);
                break;
            case ERROR:
                throw ErrorContext.iae("Data verify error: warning=" + wt + " " + ctx, e);
            }
            return null;
        }
    }

    /**
     * Recurses through arrayContent until it reaches a non-array type. For example, array of array
     * of INT resolves to INT.
     */
    private Type getArrayItemType(SchemaColumn column) {
        Type columnType = column.getType();
        return columnType == Type.ARRAY ? getArrayItemType(column.arrayContent) : columnType;
    }

    private void writeRow(MessagePacker packer, List<RowData.Cell> rowData, boolean timeColumnAdded) throws IOException {
        // Every row is packed as a map, and TreasureData rows carry a "time" key. When the row has
        // no "time" cell, one slot is added: three cells and no time column give a header of 4.
        int rowSize = rowData.size() + (timeColumnAdded ? 0 : 1);
        packer.packMapHeader(rowSize);
        if (!timeColumnAdded) {
            packer.packString("time");
            packer.packLong(timestamp);
        }
        for (RowData.Cell rowCell : rowData) {
            packer.packString(rowCell.name);

            // Integer types are widened to a msgpack long and FLOAT to a double. Strings, dates
            // and any other types are packed as text.
            switch (rowCell.type) {

            case TINYINT:
            case SMALLINT:
            case INT:
            case BIGINT:
                packer.packLong(Long.parseLong(rowCell.value));
                break;
            case BOOLEAN:
                packer.packBoolean(Boolean.parseBoolean(rowCell.value));
                break;
            case FLOAT:
            case DOUBLE:
                packer.packDouble(Double.parseDouble(rowCell.value));
                break;
            case ARRAY:
                writeArray(packer, rowCell.array, rowCell.arrayItemType);
                break;
            default:
                packer.packString(rowCell.value);
                break;
            }
        }
    }

    /**
     * Nested arrays recurse with the same item type, matching getArrayItemType. Primitive elements
     * use the leaf type; item types other than integer and float, BOOLEAN among them, go through
     * the default branch and are packed as the element's string form.
     */
    private void writeArray(MessagePacker packer, JsonArray array, Type itemType) throws IOException {
        packer.packArrayHeader(array.size());
        for (int i = 0; i < array.size(); i++) {
            JsonElement element = array.get(i);
            if (element.isJsonPrimitive()) {
                switch (itemType) {
                case TINYINT:
                case SMALLINT:
                case INT:
                case BIGINT:
                    packer.packLong(element.getAsLong());
                    break;
                case FLOAT:
                case DOUBLE:
                    packer.packDouble(element.getAsDouble());
                    break;
                default:
                    packer.packString(element.getAsString());
                    break;
                }
            } else if (element.isJsonArray()) {
                writeArray(packer, element.getAsJsonArray(), itemType);
            }
        }
    }

    /**
     * The conn null check makes repeated calls harmless: lastRowEmitted's finally block and cancel
     * can both reach here, and only the first call does any work. Order matters. The connection is
     * returned first, then shutdownNow interrupts pending uploads before their temp files and the
     * session are removed. Errors from the file and the session are only logged, so cleanup never
     * hides the exception that triggered it. With emptyImport true the session would be kept
     * whatever the delete properties say.
     */
    private void cleanup(boolean failure, boolean emptyImport) throws SQLException {
        if (conn == null) {
            return;
        }
        connShare.give(failure);
        conn = null;

        if (executorService != null) {
            executorService.shutdownNow();
            executorService = null;
        }

        if (currentUploadFile != null) {
            try {
                currentUploadFile.close();
                currentUploadFile.delete();
            } catch (Exception e) {
                logger.debug("Error while cleaning upload file", e);
            }
            currentUploadFile = null;
        }

        if (tdClient != null) {
            try {
                // The session is deleted when the outcome matches the corresponding property:
                // deleteFailed after a failure, deleteSuccessful after success.
                if (!emptyImport && ((failure && DELETE_FAILED_IMPORT_SESSIONS) || (!failure && DELETE_SUCCESSFUL_IMPORT_SESSIONS))) {
                    logger.infoV("Deleting import session %s", sessionName);
                    tdClient.deleteBulkImportSession(sessionName);
                }
                tdClient.close();
            } catch (Exception e) {
                logger.debug("Error while cleaning import session", e);
            }
            tdClient = null;
        }
    }

    private void performImport() {
        logger.info("Waiting for all files to finish uploading");
        // shutdown lets queued and running uploads finish but accepts no new tasks, so this must
        // run after the last uploadCurrentFile.
        executorService.shutdown();
        try {
            while (!executorService.awaitTermination(5, TimeUnit.MINUTES)) {
                logger.warn("Still waiting for files to finish uploading...");
            }
        } catch (InterruptedException e) {
            logger.warnV("Interrupted while waiting for all files to finish uploading. Deleting session %s", sessionName);
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for all files to finish uploading. session=" + sessionName, e);
        }
        // Read only after the pool has terminated, so every task has finished writing the flag.
        if (uploadFailed) {
            throw new IllegalStateException("Some parts could not be uploaded. Not committing bulk import. session=" + sessionName);
        }

        logger.infoV("Performing import. session=%s", sessionName);
        // perform makes the service process the uploaded parts. The session must reach READY
        // before it can be committed.
        tdClient.performBulkImportSession(sessionName);

        TDBulkImportSession bulkImportSession = tdClient.getBulkImportSession(sessionName);
        // Polls with a growing delay that starts at about one second and is capped at five
        // seconds. The stopwatch limits the progress log to roughly once a minute.
        ExponentialBackOff backoff = new ExponentialBackOff(1000, 5000, 1.5);
        Stopwatch waitWatch = Stopwatch.createStarted();
        while (bulkImportSession.getStatus() != TDBulkImportSession.ImportStatus.READY) {
            if (waitWatch.elapsed(TimeUnit.SECONDS) > 60) {
                logger.infoV("Waiting for import session to be READY (currently %s)", bulkImportSession.getStatus());
                waitWatch.reset().start();
            }
            try {
                Thread.sleep(backoff.nextWaitTimeMillis());
            } catch (InterruptedException e) {
                logger.warnV("Interrupted while waiting for all files to finish uploading. Deleting session %s", sessionName);
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for import session to be READY. session=" + sessionName, e);
            }
            bulkImportSession = tdClient.getBulkImportSession(sessionName);
        }
        // With zero valid records the session is deleted and the method returns normally, so the
        // write counts as a success and the table keeps whatever init left in it.
        if (bulkImportSession.getValidRecords() == 0) {
            logger.warn("No valid records processed. Not committing bulk import. Dataset will be empty");
            tdClient.deleteBulkImportSession(sessionName);
            return;
        }

        if (bulkImportSession.hasErrorOnPerform()) {
            logger.warn("Errors reported during processing phase: " + bulkImportSession.getErrorMessage());
            if (bulkImportSession.getErrorRecords() > 0) {
                // Error records come back as a gzip msgpack stream and are only logged. The commit
                // below still goes ahead, so valid records are kept.
                tdClient.getBulkImportErrorRecords(sessionName, inputStream -> {
                    try {
                        MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(new GZIPInputStream(inputStream));
                        while (unpacker.hasNext()) {
                            logger.info("Error record: " + unpacker.unpackValue());
                        }
                    } catch (IOException e) {
                        logger.warn("Unable to dump error records", e);
                    }
                    return null;
                });
            }
        } else {
            logger.info("Import performed. No error reported by processing phase");
        }

        logger.info("Committing import");
        // The commit is asynchronous, so the loop below waits for COMMITTED before post-write
        // statements may run.
        tdClient.commitBulkImportSession(sessionName);

        bulkImportSession = tdClient.getBulkImportSession(sessionName);
        backoff = new ExponentialBackOff(1000, 5000, 1.5);
        waitWatch = Stopwatch.createStarted();
        while (bulkImportSession.getStatus() != TDBulkImportSession.ImportStatus.COMMITTED) {
            if (waitWatch.elapsed(TimeUnit.SECONDS) > 60) {
                logger.infoV("Waiting for import session to be committed (Currently %s)", bulkImportSession.getStatus());
                waitWatch.reset().start();
            }
            try {
                Thread.sleep(backoff.nextWaitTimeMillis());
            } catch (InterruptedException e) {
                logger.warnV("Interrupted while waiting for all files to finish uploading. Deleting session %s", sessionName);
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while waiting for import session to be committed. session=" + sessionName, e);
            }
            bulkImportSession = tdClient.getBulkImportSession(sessionName);
        }
        logger.info("Import committed");
    }

    private void uploadCurrentFile() throws IOException {
        // Returns at once when no part is open, for example when a split has just happened and no
        // row came after it.
        if (currentUploadFile == null) {
            return;
        }
        // Closing the packer flushes the gzip trailer, so the file is complete before an upload
        // thread reads it.
        writtenBytes += currentUploadFile.close();
        logger.infoV("Part ready to be uploaded: session=%s, part=%d, file=%s, size=%d",
                sessionName, currentUploadFile.partId,
                currentUploadFile.currentPackerFile, currentUploadFile.currentPackerFile == null ? 0 : currentUploadFile.currentPackerFile.length());
        // The task takes ownership of the file and deletes it when done. Clearing the field stops
        // cleanup from deleting it as well.
        executorService.submit(new UploadFileTask(currentUploadFile));
        currentUploadFile = null;
    }

    private void logStatus() {
        String message = "Written rows=%d failedRows=%d rowsWithFailedCells=%d";
        logger.infoV(message, numRowsEmitted, numRowsFailed, numRowsWithFailedCells);
    }

    private void createUploadFileIfNeeded() throws IOException {
        if (currentUploadFile == null) {
            currentUploadFile = new UploadFile(uploadPartCount);
            uploadPartCount++;
        }
    }

    /**
     * One gzip msgpack temp file, which is one upload part. Its packer writes through a gzip
     * stream into the file.
     */
    private static class UploadFile {
        public int partId;
        public File currentPackerFile;
        public OutputStream currentPackerStream;
        public MessagePacker packer;

        public UploadFile(int partId) throws IOException {
            this.partId = partId;
            currentPackerFile = Files.createTempFile("td-writer", "msgpack.gz").toFile();
            // The gzip stream sits between the packer and the file, so the packer's byte counts
            // are uncompressed sizes.
            currentPackerStream = new GZIPOutputStream(new FileOutputStream(currentPackerFile));
            packer = MessagePack.newDefaultPacker(currentPackerStream);
        }

        public long getTotalWrittenBytes() {
            return packer.getTotalWrittenBytes();
        }

        /**
         * Must be called before the file is uploaded. It returns the packer's uncompressed byte
         * count, not the size of the file on disk.
         */
        public long close() throws IOException {
            packer.close();
            long writtenBytes = packer.getTotalWrittenBytes();
            logger.infoV("Written %d bytes into file %s", writtenBytes, currentPackerFile);
            return packer.getTotalWrittenBytes();
        }

        /**
         * Failures are logged and not thrown, so a stuck temp file fails neither an upload task
         * nor cleanup.
         */
        public void delete() {
            try {
                DKUFileUtils.forceDelete(currentPackerFile);
            } catch (IOException e) {
                logger.error("Unable to delete temporary file: " + currentPackerFile.getAbsolutePath(), e);
            }
        }

    }

    private class UploadFileTask implements Runnable {
        public final UploadFile uploadFile;
        /**
         * Captured when the task is built, so cleanup setting tdClient to null does not affect a
         * task already queued.
         */
        private final TDClient client = tdClient;
        private int retryCount = 0;

        private UploadFileTask(UploadFile uploadFile) {
            this.uploadFile = uploadFile;
        }

        @Override
        public void run() {
            // The finally block deletes the temp file whether the upload succeeded, failed or was
            // interrupted.
            try {
                tryUploadFile();
            } finally {
                uploadFile.delete();
            }
        }

        private void tryUploadFile() {
            logger.infoV("Uploading file: session=%s, part=%d", sessionName, uploadFile.partId);
            // Tries up to UPLOAD_FILE_ATTEMPT_COUNT times in a row with no delay between tries.
            // With the default of 5, four TDClientExceptions followed by a success still upload
            // the part. An interrupt, such as from shutdownNow, stops retrying at once.
            while (retryCount < UPLOAD_FILE_ATTEMPT_COUNT) {
                try {
                    client.uploadBulkImportPart(sessionName, "data_" + uploadFile.partId, uploadFile.currentPackerFile);
                    logger.infoV("Uploaded file: session=%s, part=%s", sessionName, uploadFile.partId);
                    return;
                } catch (TDClientInterruptedException e) {
                    logger.infoV(e, "Upload file interrupted: session=%s, part=%s", sessionName, uploadFile.partId);
                    break;
                } catch (TDClientException e) {
                    logger.infoV(e, "Error while uploading file. Will try again (%d/%d): session=%s, part=%s", retryCount, UPLOAD_FILE_ATTEMPT_COUNT, sessionName, uploadFile.partId);
                    retryCount++;
                }
            }
            // Reaching this point means the part was not uploaded.
            uploadFailed = true;
        }

    }

    /**
     * Static so the static UploadFile class can log through the same logger.
     */
    private static final DKULogger logger = DKULogger.getLogger("dku.datasets.sql.treasuredata");
}
