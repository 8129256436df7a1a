/*
 * Builds and maintains a Lucene search index of external database tables, reading table metadata
 * from per-connection dumps and turning each table into one document. Queue events drive it:
 * "lucene-init-index" reindexes every scanned connection, and "external-table-updated" rewrites
 * one table in its dump and reindexes only that table. A full connection reindex takes the
 * connection's named lock, deletes that connection's documents, overlays stored descriptions and
 * tags, and passes each table to the inner session context, which writes searchable fields plus
 * JSON sections. Failures become InfoMessages instead of stopping the run, and the index writer is
 * committed once after each batch or single-table update.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.SchemaColumn;
import com.daltetra.dip.dao.ConnectionMetadataDAO;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgressState;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionsDumpService;
import com.daltetra.dip.server.connections.IndexingSessionContextData;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.ExternalTableUpdatedEvent;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.IndexNotBuiltException;
import com.daltetra.dip.server.services.catalog.LuceneDocBuilder;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * The gson instance, the initialized flag, isInitialized and deleteByQuery used below are
 * inherited from AbstractIndexingQueueHandler rather than declared here.
 */
public class ExternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {

    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.handler");

    @Autowired
    private ConnectionMetadataService connectionMetadataService;

    @Autowired
    private ExternalCatalogInternalDB externalTableDAO;

    @Autowired
    private ConnectionsDumpService dumpService;

    @Autowired
    private ConnectionsDAO connectionsDAO;

    /**
     * Mapping analyzer that every LuceneDocBuilder in this class is created with, so it decides
     * how each added field is indexed.
     */
    @Autowired
    @Qualifier("externalMappingsAnalyzer")
    private LuceneMappingsAnalyzer externalLuceneMappingsAnalyzer;

    /**
     * Index that receives every document built here and from which a connection's documents are
     * deleted; indexConnection also takes it as a parameter, while the single-table path reads
     * this field directly.
     */
    @Autowired
    @Qualifier("externalIndexManager")
    private LuceneIndexManager externalIndexManager;

    /**
     * Facetable field names; connection.raw is also the field that deleteObjectsForConnection
     * matches exactly against a connection name.
     */
    public static final Set<String> FACETS = Set.of("_type", "catalog.raw", "connection.raw", "partitioned", "schema.raw", "tag.raw", "isInDataCollection");
    /**
     * For the TABLE type, names of fields whose values are JSON text; this includes the sections
     * written with addJson in this class, such as rawTable, columns, partitioning, foreignKeys,
     * indexes, security and users.
     */
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.TABLE, Set.of("columns", "datasets", "foreignKeys", "indexes", "partitioning", "rawRelatedItems", "rawTable", "recipes", "relatedItems", "security", "users")));
    /**
     * Fields that can hold several values in one document: createTableObject writes one column
     * value per column name and one tag value per tag.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of("column", "tag", "users");

    ExternalCatalogIndexingQueueHandler() {
        super("external-catalog");
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Per-run helper that builds table documents; indexConnections shares one
     * IndexingSessionContextData across all connections of a run, while the single-table path
     * gives each call a fresh one.
     */
    private class ConnectionIndexingSessionContext {

        private final IndexingSessionContextData ctx;

        ConnectionIndexingSessionContext(IndexingSessionContextData ctx) {
            this.ctx = ctx;
        }

        /**
         * Builds one document keyed by table.key.toKey() and adds it to the index; it never
         * throws, turning any failure into a fatal message in the returned InfoMessages, which
         * stays empty on success.
         */
        private InfoMessage.InfoMessages indexExternalTable(DSSConnection connection, ExternalTable table) {
            LuceneDocBuilder doc = LuceneDocBuilder.from(ExternalDataCatalogService.TYPE, externalLuceneMappingsAnalyzer, table.key.toKey());
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            try {
                // Related projects and datasets come from the session data, so they are looked up
                // once per table.
                ExternalTableSummary.DSSItemsResponse relatedItems = ctx.getRelatedItems(table);
                // Users are gathered from the unfiltered related items, so contributors of foreign
                // datasets still reach the users fields even though createRelatedItemsSection
                // drops those datasets from its searchable fields; the set removes repeats as far
                // as PublicUser equality allows.
                Set<PublicUser> allUsers = new HashSet<>();
                // add all users from datasets
                for (ExternalTableSummary.DSSItemsProject project : relatedItems.projects) {
                    for (ExternalTableSummary.DSSItemsDataset dataset : project.datasets) {
                        if (dataset.contributors != null) {
                            allUsers.addAll(dataset.contributors);
                        }
                    }
                }
                createTableObject(table, doc);
                createSecurityRules(connection, doc);
                createRelatedItemsSection(doc, relatedItems);

                for (PublicUser user : allUsers) {
                    doc.addString("users.login", user.login);
                    doc.addString("users.displayName", user.displayName);
                    doc.addString("users.email", user.email);
                }
                // Besides the per-user login, displayName and email fields above, the whole set is
                // stored once as JSON.
                doc.addJson("users", JSON.json(allUsers));
                // Tables indexed by this handler are always marked as not being in a data
                // collection.
                doc.addBoolean("isInDataCollection", false);
                // Reached only when every section was built; if any step throws, nothing is added,
                // so a failing table is missing from the index and is reported only through the
                // message.
                externalIndexManager.addDocument(doc);
            } catch (Exception t) {
                messages.addMessage(InfoMessage.fatal("Indexing failed", String.format("Failed to index table %s in connection %s, %s",
                        table.key.toString(), connection, ExceptionUtils.getMessageWithCauses(t))));
                logger.errorV(t, "Error while indexing table %s", table.key.toString());
            }
            return messages;
        }

        /**
         * Writes the table's identity and descriptive fields, column and partition sections,
         * foreign keys and indexes; rawTable is the table serialized by JSON.json, then parsed and
         * rewritten by Gson.
         */
        private void createTableObject(ExternalTable table, LuceneDocBuilder mainDocument) {
            JsonObject rawTableJson = new Gson().fromJson(JSON.json(table), JsonObject.class);
            mainDocument.addJson("rawTable", rawTableJson.toString());
            mainDocument.addString("name", table.key.name);
            mainDocument.addString("catalog", table.key.catalog);
            mainDocument.addString("schema", table.key.schema);
            mainDocument.addString("type", table.type);
            mainDocument.addString("remarks", table.remarks);
            mainDocument.addString("description", table.description);
            mainDocument.addStrings("tag", table.tags);
            mainDocument.addString("connection", table.key.connectionName);
            mainDocument.addString("connectionType", table.connectionType);

            // regular columns
            List<String> columnNames = new ArrayList<>(table.columns.size());
            JsonArray jsonColumns = new JsonArray();
            // Example: regular columns a and b with partition column dt give columns JSON [a, b],
            // partitioning JSON [dt], column values a, b, dt, and numColumns 2.
            columnNames.addAll(addColumnsSection(mainDocument, jsonColumns, "columns", table.columns));
            mainDocument.addJson("columns", gson.toJson(jsonColumns));

            // partitioning columns
            JsonArray jsonPartitioning = new JsonArray();
            columnNames.addAll(addColumnsSection(mainDocument, jsonPartitioning, "partitioning", table.partitionColumns));
            mainDocument.addJson("partitioning", gson.toJson(jsonPartitioning));

            mainDocument.addStrings("column", columnNames);
            mainDocument.addBoolean("partitioned", table.isPartitioned);

            JsonArray jsonForeignKeys = new JsonArray();
            // Each foreign key gets flat searchable fields plus one JSON element, and indexKey
            // nests the referenced pkTableKey and fkTableKey under both.
            for (SQLDatabaseMetadataRetriever.ForeignKey foreignKey : table.foreignKeys) {
                mainDocument.addString("foreignKeys.pkColumnName", foreignKey.pkColumnName);
                mainDocument.addString("foreignKeys.fkColumnName", foreignKey.fkColumnName);
                mainDocument.addString("foreignKeys.pkName", foreignKey.pkName);
                mainDocument.addString("foreignKeys.fkName", foreignKey.fkName);
                JsonObject jsonForeignKeyElement = new JsonObject();
                jsonForeignKeyElement.addProperty("pkName", foreignKey.pkName);
                jsonForeignKeyElement.addProperty("pkColumnName", foreignKey.pkColumnName);
                jsonForeignKeyElement.addProperty("fkName", foreignKey.fkName);
                jsonForeignKeyElement.addProperty("fkColumnName", foreignKey.fkColumnName);
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.pkTableKey, "pkTableKey");
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.fkTableKey, "fkTableKey");
                jsonForeignKeys.add(jsonForeignKeyElement);
            }
            mainDocument.addJson("foreignKeys", gson.toJson(jsonForeignKeys));

            JsonArray jsonIndexes = new JsonArray();
            // An index's condition is kept only in the JSON section and gets no searchable field.
            for (SQLDatabaseMetadataRetriever.Index index : table.indexes) {
                mainDocument.addString("indexes.name", index.name);
                mainDocument.addString("indexes.columnName", index.columnName);
                JsonObject jsonIndexElement = new JsonObject();
                jsonIndexElement.addProperty("name", index.name);
                jsonIndexElement.addProperty("columnName", index.columnName);
                jsonIndexElement.addProperty("condition", index.condition);
                jsonIndexes.add(jsonIndexElement);
            }
            mainDocument.addJson("indexes", gson.toJson(jsonIndexes));
            // Counts regular columns only; partition columns are not included.
            mainDocument.addInt("numColumns", table.columns.size());
        }

        /**
         * Hive connections get the fixed policy INDEXED_HIVE with no groups or owner; every other
         * connection records its usableBy policy, allowed groups and owner both as search fields
         * and in the security JSON.
         */
        private void createSecurityRules(DSSConnection connection, LuceneDocBuilder doc) {
            JsonObject jsonSecurity = new JsonObject();
            if (connection instanceof HiveConnection) {
                doc.addString("security.accessPolicy", "INDEXED_HIVE");
                jsonSecurity.addProperty("accessPolicy", "INDEXED_HIVE");
            } else {
                jsonSecurity.addProperty("accessPolicy", connection.usableBy.toString());
                for (String allowedGroup : connection.allowedGroups) {
                    doc.addString("security.accessGroups", allowedGroup);
                }
                jsonSecurity.add("accessGroups", gson.toJsonTree(connection.allowedGroups));
                jsonSecurity.addProperty("owner", connection.owner);
                doc.addString("security.accessPolicy", connection.usableBy.name());
                doc.addString("security.owner", connection.owner);
            }
            doc.addJson("security", gson.toJson(jsonSecurity));
        }

        /**
         * rawRelatedItems keeps the complete related items; the searchable fields come from a deep
         * copy, so removing foreign datasets never alters the object the caller used to gather
         * users.
         */
        private void createRelatedItemsSection(LuceneDocBuilder doc, ExternalTableSummary.DSSItemsResponse related) {
            doc.addJson("rawRelatedItems", JSON.json(related));
            ExternalTableSummary.DSSItemsResponse searchableRelated = JSON.deepCopy(related);
            // we do not index foreign datasets and recipes
            for (ExternalTableSummary.DSSItemsProject p : searchableRelated.projects) {
                // A ListIterator is used so datasets can be removed during traversal without a
                // ConcurrentModificationException.
                for (ListIterator<ExternalTableSummary.DSSItemsDataset> it = p.datasets.listIterator();it.hasNext();) {
                    ExternalTableSummary.DSSItemsDataset d = it.next();
                    if (d.foreign) {
                        it.remove();
                    }
                    d.recipes = null;
                }
            }
            for (ExternalTableSummary.DSSItemsProject project : searchableRelated.projects) {
                doc.addString("relatedItems.projects.name", project.name);
                doc.addString("relatedItems.projects.key", project.key);
                for (ExternalTableSummary.DSSItemsDataset dataset : project.datasets) {
                    doc.addString("relatedItems.projects.datasets.name", dataset.name);
                    doc.addString("relatedItems.projects.datasets.description", dataset.description);
                    // A dataset without contributors still has its name and description indexed;
                    // only the contributor fields are skipped.
                    if (dataset.contributors == null) {
                        continue;
                    }
                    for (PublicUser contributor : dataset.contributors) {
                        doc.addString("relatedItems.projects.datasets.contributors.login", contributor.login);
                        doc.addString("relatedItems.projects.datasets.contributors.displayName", contributor.displayName);
                        doc.addString("relatedItems.projects.datasets.contributors.email", contributor.email);
                    }
                }
            }
        }

        /**
         * Indexes the key (catalog/schema/name) of a table referenced by a foreign key, both as
         * searchable fields and as a sub-object of the given JSON object.
         */
        private void indexKey(LuceneDocBuilder doc, JsonObject jsonObject, DatabaseObjectKey key, String fieldName) {
            // A null fieldName falls back to "key" for both the prefix and the JSON property; for
            // example "pkTableKey" yields foreignKeys.pkTableKey.name, .catalog and .schema.
            String prefix = "foreignKeys." + (fieldName == null ? "key" : fieldName);
            doc.addString(prefix + ".name", key.name);
            doc.addString(prefix + ".catalog", key.catalog);
            doc.addString(prefix + ".schema", key.schema);
            JsonObject subJson = new JsonObject();
            subJson.addProperty("name", key.name);
            subJson.addProperty("catalog", key.catalog);
            subJson.addProperty("schema", key.schema);
            jsonObject.add(fieldName == null ? "key" : fieldName, subJson);
        }
    }

    /**
     * Appends one JSON element per column to jsonColumn and writes sectionName.name, .remarks,
     * .type and .pseudoColumnUsage fields; it returns the names in column order and leaves adding
     * the JSON array to the caller. An empty list adds nothing and returns an empty list.
     */
    private List<String> addColumnsSection(LuceneDocBuilder mainDocument, JsonArray jsonColumn, String sectionName, List<SQLDatabaseMetadataRetriever.Column> columns) {
        List<String> columnNames = new ArrayList<>();
        for (SQLDatabaseMetadataRetriever.Column column : columns) {
            JsonObject jsonColumnElement = new JsonObject();
            jsonColumnElement.addProperty("name", column.name);
            jsonColumnElement.addProperty("remarks", column.remarks);
            jsonColumnElement.addProperty("type", column.typeName);
            jsonColumnElement.addProperty("pseudoColumnUsage", column.pseudoColumnUsage);
            jsonColumn.add(jsonColumnElement);
            columnNames.add(column.name);
            // columns is added for search
            mainDocument.addString(sectionName + ".name", column.name);
            mainDocument.addString(sectionName + ".remarks", column.remarks);
            mainDocument.addString(sectionName + ".type", column.typeName);
            mainDocument.addString(sectionName + ".pseudoColumnUsage", column.pseudoColumnUsage);
        }
        return columnNames;
    }

    /**
     * The messages map is read and written: an existing entry for a connection is reused, so new
     * messages are appended to it. A failing connection is logged and recorded, and the loop moves
     * on to the next one.
     */
    public void indexConnections(Collection<String> connectionNames, Map<String, InfoMessage.InfoMessages> messages) throws Exception {
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", connectionNames.size(), FutureProgressState.StateUnit.NONE)) {
            int i = 0;
            IndexingSessionContextData ctx = new IndexingSessionContextData();
            for (String connectionName : connectionNames) {
                // Merge messages
                InfoMessage.InfoMessages connectionMessages = messages.get(connectionName);
                if (connectionMessages == null) {
                    connectionMessages = new InfoMessage.InfoMessages();
                    messages.put(connectionName, connectionMessages);
                }

                // The counter is read before it is incremented, so the first connection reports
                // progress 0 and each later one reports how many came before it.
                FutureProgress.updateState(i++);
                try (FutureProgress.AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Indexing: " + connectionName)) {
                    logger.infoV("Starting indexing connection : %s", connectionName);
                    indexConnection(ctx, connectionName, connectionMessages, externalIndexManager);
                    logger.infoV("Done indexing connection : %s", connectionName);
                } catch (Exception e) {
                    logger.error("Failed to index a connection " + connectionName, e);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", MessageFormat.format("Failed to index connection {0}: {1}",
                            connectionName, ExceptionUtils.getMessageWithCauses(e))));
                }
            }
        }
        logger.debug("Complete reindexing done");
        // One commit after the whole loop makes the deletions and additions of all connections
        // searchable together; an exception here propagates to the caller.
        externalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
    }

    //search the table in a connection dump
    private ExternalTable getTableInConnectionDump(ConnectionsDumpService.ConnectionDump dump, DatabaseObjectKey tableKey) {
        for (ExternalTable table : dump.tables) {
            if (table.key.equals(tableKey)) {
                return table;
            }
        }
        return null;
    }

    /**
     * Updates the description, the remarks and optionally one column comment of a table
     * in the connection dump, then reindexes that table.
     *
     * @param connection          The connection where the table lives
     * @param tableKey            The key of the table to update
     * @param updatedColumn       The column whose comment has been updated, or null
     * @param newTableDescription The new description that replaces the old one
     * @param newTableRemarks     The new remarks that replace the old ones
     */
    public void indexTableAndColumnsComments(DSSConnection connection, DatabaseObjectKey tableKey, @Nullable SchemaColumn updatedColumn,
            @Nullable String newTableDescription, @Nullable String newTableRemarks) throws Exception {

        logger.info("Start reindexing of table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name);
        // Uses the same named lock as indexConnection, so a full reindex of this connection cannot
        // interleave with this read-modify-write of its dump.
        try (AutoCloseableLock ignored = NamedLock.acquire(ConnectionsDumpService.getConnectionLockName(connection.name))) {
            ConnectionsDumpService.ConnectionDump dump = dumpService.readConnectionDump(connection.name);
            ExternalTable updatedTable = getTableInConnectionDump(dump, tableKey);
            if (updatedTable == null) {
                logger.warn("The Table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name + " was not found in the connection dump.");
                return;
            }

            // Description and remarks are replaced unconditionally, so a null argument clears the
            // stored value.
            updatedTable.description = newTableDescription;
            updatedTable.remarks = newTableRemarks;
            if (updatedColumn != null) {
                // Only the first column with a matching name is replaced, with a new Column that
                // keeps its type and pseudo-column usage; when no name matches, the columns are
                // left as they were.
                for (int i = 0; i < updatedTable.columns.size(); i++) {
                    SQLDatabaseMetadataRetriever.Column col = updatedTable.columns.get(i);
                    if (updatedColumn.getName().equals(col.name)) {
                        updatedTable.columns.set(i, new SQLDatabaseMetadataRetriever.Column(col.name, updatedColumn.comment,
                                col.typeName, col.pseudoColumnUsage));
                        break;
                    }
                }
            }

            // The dump is written before the initialized check, so the change persists even when
            // IndexNotBuiltException is thrown and the table is not reindexed.
            dumpService.dumpToFile(dump, connection.name);

            if (!isInitialized()) {
                throw new IndexNotBuiltException();
            }
            indexExternalTable(connection, updatedTable);
        }
        logger.info("End reindexing of table " + tableKey.catalog + "." + tableKey.schema + "." + tableKey.name);
    }

    /**
     * Uses a fresh session context and commits straight away; the InfoMessages returned by the
     * inner call are not kept, so a failure appears only in the log.
     */
    public void indexExternalTable(DSSConnection connection, ExternalTable externalTable) throws Exception {
        ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(new IndexingSessionContextData());
        cnxCtx.indexExternalTable(connection, externalTable);
        externalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
    }

    /**
     * Holds the connection's named lock throughout, and the duration stored afterwards runs from
     * just after the lock was taken.
     */
    private void indexConnection(IndexingSessionContextData ctx, String connectionName, InfoMessage.InfoMessages connectionMessages, LuceneIndexManager indexManager)
            throws IOException, SQLException, DKUSecurityException, InterruptedException {
        try (AutoCloseableLock lock = NamedLock.acquire(ConnectionsDumpService.getConnectionLockName(connectionName))) {
            DSSConnection connection = connectionsDAO.getConnection(DSSAuthCtx.newNone(), connectionName);
            long now = System.currentTimeMillis();
            ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(ctx);
            try (var ignored = DSSMetrics.timeCtx("catalog.external.indexing." + connectionName.toLowerCase())) {
                // Deletion happens before the null check, so when a connection no longer exists
                // its old documents are still removed and a fatal message is recorded.
                deleteObjectsForConnection(connectionName, indexManager);
                if (connection == null) {
                    String message = MessageFormat.format("Failed to index connection {0}: connection does not exist", connectionName);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", message));
                    logger.errorV(message);
                } else {
                    Iterable<ExternalTable> tables = dumpService.iterateDump(connectionName);
                    for (ExternalTable externalTable : tables) {
                        // When stored DSS metadata exists for the table, its description and tags
                        // replace the values read from the dump.
                        ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
                        if (dssMetadata != null) {
                            externalTable.description = dssMetadata.description;
                            externalTable.tags = dssMetadata.tags;
                        }
                        connectionMessages.mergeFrom(cnxCtx.indexExternalTable(connection, externalTable));
                    }
                }
            }
            // Metadata is saved whether or not the connection existed, but an exception thrown
            // earlier in this method skips the save and propagates to indexConnections.
            ConnectionMetadataDAO.ConnectionMetadata connectionMetadata = connectionMetadataService.getConnectionMetadata(connectionName);
            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadataDAO.ConnectionMetadata();
            }
            connectionMetadata.lastIndexDate = System.currentTimeMillis();
            connectionMetadata.lastIndexDuration = System.currentTimeMillis() - now;
            connectionMetadata.dssConnectionName = connectionName;
            connectionMetadata.messages = connectionMessages;
            connectionMetadataService.save(connectionMetadata);
        }
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        switch (event.getName()) {
            case "lucene-init-index" -> {
                // Waits INITIAL_DELAY before any indexing starts; the dku.catalog.indexAtStartup
                // parameter defaults to true.
                TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
                // we check if reindexing should be performed
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
                try {
                    logger.debug("Starting complete reindexing");
                    if (indexAllAtStartup) {
                        HashMap<String, InfoMessage.InfoMessages> messages = new HashMap<>();
                        indexConnections(dumpService.getScannedConnections(), messages);
                        connectionMetadataService.saveMessages(messages);
                    } else {
                        logger.debug("Not indexing at startup");
                    }
                    // Set after a full reindex or when startup indexing is skipped; if the block
                    // throws, the flag stays false and later table updates end with
                    // IndexNotBuiltException.
                    initialized = true;
                } catch (Exception e) {
                    logger.error("Complete reindexing failed", e);
                }
            }
            // Events with other names fall through to the empty default case and are ignored.
            case "external-table-updated" -> {
                var tableUpdatedEvent = (ExternalTableUpdatedEvent) event;
                indexTableAndColumnsComments(tableUpdatedEvent.connection, tableUpdatedEvent.tableKey,
                        tableUpdatedEvent.updatedColumn, tableUpdatedEvent.tableDescription, tableUpdatedEvent.tableRemarks);
            }
            default -> {
            }
        }
    }

    /**
     * If the index has not been created yet there is nothing to delete; otherwise an exact term on
     * connection.raw removes every document of that connection.
     */
    private void deleteObjectsForConnection(String connectionName, LuceneIndexManager indexManager) throws IOException, InterruptedException {
        if (!indexManager.indexExists()) {
            return;
        }
        Query searchQuery = new TermQuery(new Term("connection.raw", connectionName));
        deleteByQuery(indexManager, searchQuery);
    }
}
