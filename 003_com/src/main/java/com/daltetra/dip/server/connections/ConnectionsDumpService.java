/*
 * Scans connections for their table metadata and saves each result as a JSON dump file under the
 * data-catalog dumps folder, one file per connection name. scanConnections splits the given
 * connections into SQL-typed ones, sent to the Hive or JDBC path by type, and Iceberg ones. It
 * catches failures per connection, so one bad connection does not stop the others. Each path
 * collects tables, attaches columns and other metadata to them, writes the dump while holding the
 * per-connection named lock, and only then saves refreshed counts and timing to
 * ConnectionMetadataDAO. The read methods load those files back by connection name.
 */
package com.daltetra.dip.server.connections;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.AbstractSQLConnection;
import com.daltetra.dip.connections.ConnectionUtils;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.connections.IcebergConnection;
import com.daltetra.dip.connections.SQLConnectionProvider;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;
import com.daltetra.dip.datasets.iceberg.IcebergUtils;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.hive.MetastoreInspectionService;
import com.daltetra.dip.security.AuthCtx;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKUDateUtils;
import com.daltetra.dip.utils.DKUFileUtils;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ErrorContext;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.iceberg.Schema;
import com.daltetra.dss.shadelib.org.apache.iceberg.Table;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Catalog;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.Namespace;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.SupportsNamespaces;
import com.daltetra.dss.shadelib.org.apache.iceberg.catalog.TableIdentifier;
import com.daltetra.dss.shadelib.org.apache.iceberg.types.Types;
import com.daltetra.hproxy.model.hive.ColumnSchema;
import com.daltetra.hproxy.model.hive.TableSchema;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.security.PrivilegedExceptionAction;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Obtains schemas from {@link DSSConnection}s
 */
@Service
public class ConnectionsDumpService {
    /**
     * First path segment passed to ApplicationConfigurator.getFile, so dumps live at
     * data-catalog/dumps/<connection name>.json.
     */
    public static final String DATA_CATALOG = "data-catalog";
    /**
     * Timer names are this prefix plus the connection name; the JDBC path also appends ".tables",
     * ".columns", ".foreignKeys" and ".indices" for its phases.
     */
    private static final String METRICS_PREFIX = "catalog.dumpObjectsFromSqlConnection.";
    private static final String DUMPS_FOLDER = "dumps";

    /**
     * Serialized form of one connection's scan, written by dumpToFile and read back by
     * readConnectionDump; the two dates come from DKUDateUtils.isoFormatUTCNow at the start and
     * end of collection.
     */
    public static class ConnectionDump {
        public String startDate;
        public String endDate;
        public Collection<ExternalTable> tables = new ArrayList<>();
    }

    /**
     * Gathers one scan's tables by DatabaseObjectKey so later metadata can be attached to them.
     * Tables must be added before their columns, foreign keys or indices, because those are only
     * kept when their table key is already present.
     */
    private static class TablesDumpBuilder {
        private Map<DatabaseObjectKey, ExternalTable> tables = new HashMap<>();

        /**
         * A second table with an equal key replaces the first, together with anything already
         * attached to it.
         */
        void addTable(ExternalTable table) {
            tables.put(table.key, table);
        }

        /**
         * Returns false and drops the column when its table was never added, which lets callers
         * count only columns that land in the dump.
         */
        boolean addColumn(SQLDatabaseMetadataRetriever.ColumnWithLoc column) {
            ExternalTable table = tables.get(column.tableKey);

            if (table != null) {
                table.columns.add(column.column);
            }

            return table != null;
        }

        /**
         * A foreign key is attached to both the referencing and the referenced table when each is
         * known, and is kept if at least one of them is; the return value lets the caller count it
         * once either way.
         */
        boolean addForeignKey(SQLDatabaseMetadataRetriever.ForeignKey foreignKey) {
            ExternalTable fkTable = tables.get(foreignKey.fkTableKey);
            ExternalTable pkTable = tables.get(foreignKey.pkTableKey);

            if (fkTable != null) {
                fkTable.foreignKeys.add(foreignKey);
            }

            if (pkTable != null) {
                pkTable.foreignKeys.add(foreignKey);
            }

            return fkTable != null || pkTable != null;
        }

        /**
         * Same rule as addColumn: the index is kept only when its table key is present.
         */
        boolean addIndex(SQLDatabaseMetadataRetriever.Index index) {
            ExternalTable table = tables.get(index.tableKey);

            if (table != null) {
                table.indexes.add(index);
            }

            return table != null;
        }

        /**
         * Returns the map's live values view, not a copy, so it reflects any table added
         * afterwards.
         */
        Collection<ExternalTable> getSchema() {
            return tables.values();
        }
    }

    /**
     * Resolves connection names into DSSConnection objects for scanConnectionsByName.
     */
    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Stores per-connection scan statistics; each dump path reads the existing entry, resets its
     * counts and saves it after the file is written.
     */
    @Autowired
    private ConnectionMetadataDAO connectionMetadataDAO;

    /**
     * Supplies the table list and table schemas for the Hive path.
     */
    @Autowired
    private MetastoreInspectionService metastoreInspectionService;

    /**
     * Looks the names up under the caller's authCtx and scans the result; the returned map has the
     * same shape as scanConnections.
     */
    public Map<String, InfoMessages> scanConnectionsByName(Collection<String> connectionNames, AuthCtx authCtx)
            throws IOException, InterruptedException, DKUSecurityException {
        return scanConnections(connectionsDAO.getConnections(authCtx, connectionNames), authCtx);
    }

    /**
     * The dump writers take this per-connection lock around the file write, so any other code that
     * acquires the same name is serialized with them.
     */
    public static String getConnectionLockName(String connectionName) {
        return "dku.catalog.external.indexing.connection." + connectionName;
    }

    /**
     * Returns an entry only for connections whose scan threw, keyed by connection name with one
     * fatal ERR_CONNECTION_DUMP_FAILED message, so an empty map means every scan finished.
     * Connections that are neither SQL-typed nor Iceberg are skipped without a message.
     */
    public Map<String, InfoMessages> scanConnections(List<DSSConnection> connections, AuthCtx ctx) throws InterruptedException {
        Map<String, InfoMessages> messages = new HashMap<>();

        // Collections2.filter returns a lazy view, so the predicate runs again when size() is
        // taken for the progress total and when the loop iterates.
        Collection<DSSConnection> sqlConnections = Collections2.filter(connections, new Predicate<DSSConnection>() {
            @Override
            public boolean apply(@Nullable DSSConnection dssConnection) {
                return ConnectionUtils.isSQLConnectionType(dssConnection.type);
            }});

        Collection<DSSConnection> icebergConnections = Collections2.filter(connections, new Predicate<DSSConnection>() {
            @Override
            public boolean apply(@Nullable DSSConnection dssConnection) {
                return dssConnection instanceof IcebergConnection;
            }
        });

        // The progress total is the number of SQL plus Iceberg connections scanned below.
        try (
                FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState(
                        "Scanning connections",
                        sqlConnections.size() + icebergConnections.size(),
                        FutureProgressState.StateUnit.NONE);
        ) {
            // Shared by both loops, so counting continues from the SQL loop into the Iceberg loop;
            // for 3 SQL and 2 Iceberg connections the states go 0 to 4 out of 5.
            int i = 0;

            for (DSSConnection dssConnection : sqlConnections) {
                logger.info("Starting to dump objects from " + dssConnection.name);
                FutureProgress.updateState(i++);

                // Each connection gets its own nested progress entry and error-context tag, both
                // closed even when the dump throws.
                try (
                        FutureProgress.AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState(
                                "Scanning " + dssConnection.name);
                        ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("dump:" + dssConnection.name)
                ) {
                    // Hive connections count as SQL-typed but are read through the metastore
                    // instead of JDBC.
                    if (dssConnection instanceof HiveConnection) {
                        dumpObjectsFromHiveConnection(dssConnection, ctx);
                    } else {
                        dumpObjectsFromSqlConnection(dssConnection, ctx);
                    }
                } catch (Exception e) {
                    // Any exception is turned into a message here and the loop moves on; one
                    // thrown before the dump file is written leaves any previous dump and metadata
                    // for that name as they were.
                    logger.error("Failed to dump objects of connection " + dssConnection, e);

                    InfoMessages connectionMessages = new InfoMessages();
                    connectionMessages.withFatalV(ConnectionCodes.ERR_CONNECTION_DUMP_FAILED,
                            "While scanning " + dssConnection.name + ": " + ExceptionUtils.getMessageWithCauses(e));
                    // A second failing connection with the same name would replace this entry.
                    messages.put(dssConnection.name, connectionMessages);
                }
            }

            // Iceberg connections are scanned after all SQL ones and report failures the same way.
            for (DSSConnection dssConnection : icebergConnections) {
                logger.info("Starting to dump objects from " + dssConnection.name);
                FutureProgress.updateState(i++);

                try (
                        FutureProgress.AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState(
                                "Scanning " + dssConnection.name);
                        ErrorContext.ACNDC acndc = ErrorContext.pushWithNDC("dump:" + dssConnection.name)
                ) {
                    dumpObjectsFromIcebergConnection(dssConnection, ctx);
                } catch (Exception e) {
                    logger.error("Failed to dump objects of connection " + dssConnection, e);

                    InfoMessages connectionMessages = new InfoMessages();
                    connectionMessages.withFatalV(ConnectionCodes.ERR_CONNECTION_DUMP_FAILED,
                            "While scanning " + dssConnection.name + ": " + ExceptionUtils.getMessageWithCauses(e));
                    messages.put(dssConnection.name, connectionMessages);
                }
            }
        }

        return messages;
    }

    /**
     * Builds a dump from the Hive metastore: lists the tables of the connection's database, then
     * fetches each table's schema one by one. A table whose schema fetch fails is logged and left
     * out of the dump. It was already counted in tableCount, so the saved count can exceed the
     * number of dumped tables.
     */
    private void dumpObjectsFromHiveConnection(DSSConnection dssConnection, AuthCtx ctx) throws Exception {
        ConnectionDump dump = new ConnectionDump();
        dump.startDate = DKUDateUtils.isoFormatUTCNow();

        HiveConnection hiveConnection = (HiveConnection) dssConnection;

        TablesDumpBuilder dumpBuilder = new TablesDumpBuilder();

        long start = System.currentTimeMillis();

        // Starts from the stored statistics for this name when present, so fields other than the
        // four counts are kept, then zeroes the counts for this scan.
        ConnectionMetadata connectionMetadata = connectionMetadataDAO.getAll().get(dssConnection.name);

        if (connectionMetadata == null) {
            connectionMetadata = new ConnectionMetadata();
        }

        connectionMetadata.tableCount = 0;
        connectionMetadata.columnsCount = 0;
        connectionMetadata.foreignKeysCount = 0;
        connectionMetadata.indicesCount = 0;

        // Unlike the JDBC and Iceberg paths, the timer name uses the connection name without
        // lowercasing.
        try (
                DSSMetrics.TimeCtx tcxGlobal = DSSMetrics.timeCtx(METRICS_PREFIX + dssConnection.name);
        ) {

            List<String> tableNames = null;

            try (FutureProgress.AutocloseableFutureProgressState fp2 =
                    FutureProgress.pushAutoCloseableState("Listing tables")) {
                // "__DKU_ANY_PROJECT__" is passed as the project key; the same value is used for
                // the schema fetches and for the Iceberg catalog.
                tableNames = metastoreInspectionService.newInspector(ctx, null).listHiveTables(null, hiveConnection.getDatabaseName(), ctx, "__DKU_ANY_PROJECT__");
            }



            try (FutureProgress.AutocloseableFutureProgressState fp2 =
                    FutureProgress.pushAutoCloseableState("Fetching tables metadata", tableNames.size(), FutureProgressState.StateUnit.NONE)) {
                logger.info("Done listing " + tableNames.size() + " tables");

                // Progress advances by one per table whether or not its schema could be read.
                for (String tableName : tableNames) {
                    FutureProgressState.checkInterrupt();

                    connectionMetadata.tableCount++;

                    // The key has no catalog and uses the connection's database as the schema,
                    // giving (connection, null, database, table).
                    ExternalTable table = new ExternalTable(hiveConnection.name, null, hiveConnection.getDatabaseName(), tableName);
                    table.connectionType = dssConnection.getType();

                    try {
                        TableSchema tableSchema = metastoreInspectionService
                                .newInspector(ctx, null)
                                .getTableSchema(null, hiveConnection.getDatabaseName(), tableName, new ArrayList<>(), ctx, "__DKU_ANY_PROJECT__");

                        // A table with at least one partition column is marked partitioned, and
                        // those columns go to partitionColumns, separate from the regular columns.
                        table.isPartitioned = tableSchema.partitionColumns.size() > 0;

                        if (table.isPartitioned) {
                            for (ColumnSchema partitionColumn : tableSchema.partitionColumns) {
                                table.partitionColumns.add(new SQLDatabaseMetadataRetriever.Column(
                                                partitionColumn.name,
                                                partitionColumn.comment,
                                                partitionColumn.type,
                                                null
                                ));
                            }
                        }

                        List<ColumnSchema> columns = tableSchema.columns;

                        // The table is registered before its columns so that addColumn finds it;
                        // each column is counted as soon as it is read.
                        dumpBuilder.addTable(table);

                        for (ColumnSchema column : columns) {
                            connectionMetadata.columnsCount++;

                            SQLDatabaseMetadataRetriever.ColumnWithLoc cwl = new SQLDatabaseMetadataRetriever.ColumnWithLoc();

                            cwl.tableKey = table.key;
                            cwl.column = new SQLDatabaseMetadataRetriever.Column(column.name, column.comment, column.type, null);

                            dumpBuilder.addColumn(cwl);
                        }

                    } catch (Exception e) {
                        logger.warn("Failed to read schema of table " + tableName, e);
                    }

                    FutureProgress.incrementState(1.0);
                }

            }
        }

        // Only tables whose schemas were read appear here.
        dump.tables = dumpBuilder.getSchema();
        dump.endDate = DKUDateUtils.isoFormatUTCNow();

        // The write holds the per-connection lock so it does not interleave with other holders of
        // the same lock name.
        try (
                AutoCloseableLock ignored = NamedLock.acquire(getConnectionLockName(dssConnection.name));
        ) {
            dumpToFile(dump, dssConnection.name);
        }

        // Statistics are saved only after the file is written. lastScanDuration is milliseconds
        // since start, so a scan that began at 1000 and ends at 4500 saves 3500.
        connectionMetadata.dssConnectionName = dssConnection.name;
        connectionMetadata.lastScanDate = System.currentTimeMillis();
        connectionMetadata.lastScanDuration = System.currentTimeMillis() - start;
        connectionMetadataDAO.save(connectionMetadata);
    }

    /**
     * Builds a dump from JDBC metadata in up to four passes over one open connection: tables, then
     * all columns, then foreign keys and indices when the connection's indexing settings ask for
     * them. Columns, keys and indices are counted only when they attach to a table returned by the
     * first pass, so anything whose table was not listed is dropped.
     */
    private void dumpObjectsFromSqlConnection(final DSSConnection dssConnection, AuthCtx ctx) throws SQLException, IOException, InterruptedException, DKUSecurityException {
        ConnectionDump dump = new ConnectionDump();
        dump.startDate = DKUDateUtils.isoFormatUTCNow();
        long start = System.currentTimeMillis();

        TablesDumpBuilder databaseSchemaBuilder = new TablesDumpBuilder();

        AbstractSQLConnection sqlConnection = (AbstractSQLConnection) dssConnection;

        // The JDBC connection stays open through the file write and metadata save, and is closed
        // when this block ends, even on failure.
        try (SQLConnectionProvider.SQLConnectionWrapper conn = SQLConnectionProvider.newConnection(sqlConnection.getConnectionData_NT(ctx, null), ctx, null)) {
            DatabaseMetaData metaData = conn.getMetaData();
            logger.info("Obtained connection metadata");

            // Lowercased so timer names do not depend on the case of the connection name.
            String connectionNameForStats = dssConnection.name.toLowerCase();

            ConnectionMetadata connectionMetadata = connectionMetadataDAO.getAll().get(sqlConnection.name);

            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadata();
            }

            connectionMetadata.tableCount = 0;
            connectionMetadata.columnsCount = 0;
            connectionMetadata.foreignKeysCount = 0;
            connectionMetadata.indicesCount = 0;

            // Only checked when assertions are enabled; scanConnections routes Hive connections to
            // dumpObjectsFromHiveConnection instead.
            assert ! (dssConnection instanceof HiveConnection);

            final String globalStatisticsName = METRICS_PREFIX + connectionNameForStats;
            try (DSSMetrics.TimeCtx tcxGlobal = DSSMetrics.timeCtx(globalStatisticsName)) {
                // The second argument decides whether system tables are included.
                SQLDatabaseMetadataRetriever metadataRetriever = new SQLDatabaseMetadataRetriever(sqlConnection.name, dssConnection.indexingSettings.indexSystemTables);

                logger.info("Fetching tables");
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(globalStatisticsName + ".tables");
                     FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Fetching tables")) {
                    // The table pass must run first because the later passes only keep items whose
                    // table it registered.
                    for (SQLDatabaseMetadataRetriever.Table table : metadataRetriever.getTables(conn, metaData)) {
                        FutureProgressState.checkInterrupt();

                        databaseSchemaBuilder.addTable(new ExternalTable(table.getTableKey(), dssConnection.getType(), table.getRemarks(), table.getType()));
                        connectionMetadata.tableCount++;
                        // Progress is logged every 1000 tables, at 1000, 2000 and so on.
                        if (connectionMetadata.tableCount % 1000 == 0) {
                            logger.infoV("Fetched %d tables", connectionMetadata.tableCount);
                        }
                    }
                }

                logger.infoV("Done fetching %d tables", connectionMetadata.tableCount);

                logger.info("Fetching columns");
                try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(globalStatisticsName + ".columns");
                     FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Fetching columns")) {
                    // A null catalog and schema with the "%" pattern ask for the columns of all
                    // tables in one call rather than per table.
                    for (SQLDatabaseMetadataRetriever.ColumnWithLoc column : metadataRetriever.getColumns(conn.getConnectionData(), metaData, null, null, "%")) {
                        FutureProgressState.checkInterrupt();
                        if (databaseSchemaBuilder.addColumn(column)) {
                            connectionMetadata.columnsCount++;
                        }
                        if (connectionMetadata.columnsCount % 1000 == 0) {
                            logger.infoV("Fetched %d columns", connectionMetadata.columnsCount);
                        }
                    }
                }

                logger.infoV("Done fetching %d columns", connectionMetadata.columnsCount);

                // The foreign key and index passes are optional; when skipped, their counts stay
                // at the zero set above.
                if (dssConnection.indexingSettings.indexForeignKeys) {
                    logger.info("Fetching foreign keys");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(globalStatisticsName + ".foreignKeys");
                         FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Fetching foreign keys")) {
                        for (SQLDatabaseMetadataRetriever.ForeignKey foreignKey : metadataRetriever.getForeignKeys(conn.getConnectionData(), metaData)) {
                            FutureProgressState.checkInterrupt();
                            if (databaseSchemaBuilder.addForeignKey(foreignKey)) {
                                connectionMetadata.foreignKeysCount++;
                            }
                            if (connectionMetadata.foreignKeysCount % 1000 == 0) {
                                logger.infoV("Fetched %d foreign keys", connectionMetadata.foreignKeysCount);
                            }
                        }
                    }

                    logger.infoV("Done fetching %d foreign keys", connectionMetadata.foreignKeysCount);
                }

                if (dssConnection.indexingSettings.indexIndices) {
                    logger.info("Fetching indices");
                    try (DSSMetrics.TimeCtx tctx = DSSMetrics.timeCtx(globalStatisticsName + ".indices");
                         FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Fetching indices")) {
                        for (SQLDatabaseMetadataRetriever.Index index : metadataRetriever.getIndexes(conn.getConnectionData(), metaData)) {
                            FutureProgressState.checkInterrupt();
                            if (databaseSchemaBuilder.addIndex(index)) {
                                connectionMetadata.indicesCount++;
                            }
                            if (connectionMetadata.indicesCount % 1000 == 0) {
                                logger.infoV("Fetched %d indices", connectionMetadata.indicesCount);
                            }
                        }
                    }

                    logger.infoV("Done fetching %d indices", connectionMetadata.indicesCount);
                }
            }

            // Built only after all passes, so every table carries its attached items.
            dump.tables = databaseSchemaBuilder.getSchema();
            dump.endDate = DKUDateUtils.isoFormatUTCNow();

            logger.info("Writing dump file");

            try (
                    AutoCloseableLock ignored = NamedLock.acquire(getConnectionLockName(dssConnection.name));
            ) {
                dumpToFile(dump, dssConnection.name);
            }

            connectionMetadata.dssConnectionName = dssConnection.name;
            connectionMetadata.lastScanDate = System.currentTimeMillis();
            connectionMetadata.lastScanDuration = System.currentTimeMillis() - start;
            connectionMetadataDAO.save(connectionMetadata);
        }
    }

    /**
     * Builds a dump from an Iceberg catalog, running all catalog work inside the doAs of the
     * object returned by IcebergUtils.getUgi. Every namespace is listed, each of its tables is
     * loaded, and the top-level columns of its schema are copied. The file write and metadata save
     * happen inside the same action. The catalog is closed at the end when it implements
     * Closeable, whether or not the scan succeeded.
     */
    private void dumpObjectsFromIcebergConnection(final DSSConnection dssConnection, AuthCtx ctx) throws Exception {
        ConnectionDump dump = new ConnectionDump();
        dump.startDate = DKUDateUtils.isoFormatUTCNow();
        long start = System.currentTimeMillis();

        TablesDumpBuilder databaseSchemaBuilder = new TablesDumpBuilder();

        IcebergConnection icebergConnection = (IcebergConnection) dssConnection;
        PrivilegedExceptionAction<Void> action = () -> {
            Catalog icebergCatalog = icebergConnection.getIcebergCatalog(ctx, "__DKU_ANY_PROJECT__");
            logger.info("Obtained Iceberg catalog");

            try {
                IcebergUtils icebergUtils = new IcebergUtils();

                List<String> namespaces;
                // Catalogs without namespace support are scanned once, with the empty string as
                // the only namespace.
                if (icebergCatalog instanceof SupportsNamespaces) {
                    namespaces = icebergUtils.listNamespacesRecursively((SupportsNamespaces) icebergCatalog);
                } else {
                    namespaces = new ArrayList<>();
                    namespaces.add("");
                }
                logger.info("Found " + namespaces.size() + " namespaces");

                String connectionNameForStats = dssConnection.name.toLowerCase();

                ConnectionMetadata connectionMetadata = connectionMetadataDAO.getAll().get(icebergConnection.name);

                if (connectionMetadata == null) {
                    connectionMetadata = new ConnectionMetadata();
                }

                connectionMetadata.tableCount = 0;
                connectionMetadata.columnsCount = 0;
                connectionMetadata.foreignKeysCount = 0;
                connectionMetadata.indicesCount = 0;

                final String globalStatisticsName = METRICS_PREFIX + connectionNameForStats;
                try (DSSMetrics.TimeCtx tcxGlobal = DSSMetrics.timeCtx(globalStatisticsName)) {
                    // A failure in one namespace, including a failed loadTable, is logged and ends
                    // that namespace only; tables already added from it stay in the dump.
                    for (String namespace : namespaces) {
                        try {
                            Namespace ns = icebergUtils.toNamespace(namespace);
                            // Such namespaces are skipped with a warning, since tables are only
                            // listed from schema namespaces.
                            if (IcebergUtils.isSnowflakeDatabaseNamespace(icebergCatalog, ns)) {
                                logger.warn(String.format("Namespace '%s' should be a schema namespace to list tables.", namespace));
                                continue;
                            }

                            for (TableIdentifier tableId : icebergCatalog.listTables(ns)) {
                                Table table = icebergCatalog.loadTable(tableId);
                                // The namespace string is stored as the schema part of the key,
                                // with no catalog; every Iceberg table is typed "TABLE" with no
                                // remarks.
                                DatabaseObjectKey key = new DatabaseObjectKey(dssConnection.name, null, namespace, tableId.name());
                                ExternalTable externalTable = new ExternalTable(key, dssConnection.getType(), null, "TABLE");
                                Schema icebergSchema = table.schema();
                                // Columns go straight onto the table rather than through
                                // addColumn, so every column read is counted; the type is the
                                // Iceberg type's string form and the field doc becomes the
                                // comment.
                                for (Types.NestedField field: icebergSchema.columns()) {
                                    externalTable.columns.add(new SQLDatabaseMetadataRetriever.Column(
                                            field.name(),
                                            field.doc(),
                                            field.type().toString(),
                                            null
                                    ));
                                    connectionMetadata.columnsCount++;
                                    if (connectionMetadata.columnsCount % 1000 == 0) {
                                        logger.infoV("Fetched %d columns", connectionMetadata.columnsCount);
                                    }
                                }
                                // Added only after all its columns are copied, so a table whose
                                // loading or schema read throws is not in the dump.
                                databaseSchemaBuilder.addTable(externalTable);
                                connectionMetadata.tableCount++;
                                if (connectionMetadata.tableCount % 1000 == 0) {
                                    logger.infoV("Fetched %d tables", connectionMetadata.tableCount);
                                }
                            }
                        } catch (Exception e) {
                            logger.warn("Failed to list tables in " + namespace, e);
                        }
                    }

                    logger.infoV("Done fetching %d tables", connectionMetadata.tableCount);
                }

                dump.tables = databaseSchemaBuilder.getSchema();
                dump.endDate = DKUDateUtils.isoFormatUTCNow();

                logger.info("Writing dump file");
                try (
                        AutoCloseableLock ignored = NamedLock.acquire(getConnectionLockName(dssConnection.name));
                ) {
                    // Resolves the same path as getFileForConnection and writes it the way
                    // dumpToFile does.
                    File dumpFile = ApplicationConfigurator.getFile(DATA_CATALOG, DUMPS_FOLDER, dssConnection.name + ".json");
                    DKUFileUtils.mkdirsParent(dumpFile);
                    JSON.prettyToFile(dump, dumpFile);
                }

                // foreignKeysCount and indicesCount stay zero for Iceberg connections.
                connectionMetadata.dssConnectionName = dssConnection.name;
                connectionMetadata.lastScanDate = System.currentTimeMillis();
                connectionMetadata.lastScanDuration = System.currentTimeMillis() - start;
                connectionMetadataDAO.save(connectionMetadata);
            } finally {
                // Runs whether the scan succeeded or failed, so the catalog is closed either way.
                if (icebergCatalog instanceof Closeable) {
                    ((Closeable) icebergCatalog).close();
                }
            }

            return null;
        };

        // Exceptions thrown by the action leave this method and are recorded by scanConnections.
        new IcebergUtils()
                .getUgi(icebergConnection, ctx, "__DKU_ANY_PROJECT__")
                .doAs(action);
    }

    /**
     * The file name is the connection name plus ".json", which getScannedConnections relies on to
     * map files back to names.
     */
    private static File getFileForConnection(String connectionName) {
        return ApplicationConfigurator.getFile(DATA_CATALOG, DUMPS_FOLDER, connectionName + ".json");
    }

    /**
     * Does not take the connection lock itself, so callers that need the write serialized must
     * hold the lock named by getConnectionLockName, as the dump paths do.
     */
    public void dumpToFile(ConnectionDump dump, String connectionName) throws IOException {
        File dumpFile = getFileForConnection(connectionName);
        DKUFileUtils.mkdirsParent(dumpFile);
        JSON.prettyToFile(dump, dumpFile);
    }

    /**
     * The whole file is parsed before iterating, so this holds every table of the dump in memory.
     */
    public Iterable<ExternalTable> iterateDump(String connectionName) throws IOException {
        return readConnectionDump(connectionName).tables;
    }

    /**
     * Reads without taking the connection lock.
     */
    public ConnectionDump readConnectionDump(String connectionName) throws IOException {
        File dumpFile = getFileForConnection(connectionName);
        return JSON.parseFile(dumpFile, ConnectionDump.class);
    }

    /**
     * Returns names derived from the .json files in the dumps folder, or an empty set when the
     * folder does not exist yet; for sales.json the name is sales. replace removes every ".json"
     * in a file name, not only the suffix.
     */
    public Set<String> getScannedConnections() {
        Set<String> ret = new HashSet<>();
        File dir = ApplicationConfigurator.getFile(DATA_CATALOG, DUMPS_FOLDER);
        if (dir.isDirectory()) {
            for (File f : dir.listFiles()) {
                if (f.getName().endsWith(".json")) {
                    ret.add(f.getName().replace(".json", ""));
                }
            }
        }

        return ret;
    }

    /**
     * Static and assigned when the class is initialized, so it is set before any instance method
     * runs.
     */
    private static DKULogger logger = DKULogger.getLogger("dku.connections.dumpservice");
}
