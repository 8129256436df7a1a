/*
 * Builds and refreshes a Lucene search index of external database tables, one document per table,
 * grouped by connection. A "lucene-init-index" queue event waits, then (unless disabled by a
 * parameter) passes every scanned connection to indexConnections. indexConnections runs
 * indexConnection on each connection in turn, sharing one session context, and commits the index
 * writer once at the end. For each connection, indexConnection holds a named lock, deletes that
 * connection's old documents, then indexes each dumped table through the inner context class.
 * Failures are collected as InfoMessages per connection and saved with the connection metadata
 * rather than thrown.
 */
package com.daltetra.dip.server.services.catalog.external;

import static com.daltetra.dip.server.services.catalog.external.ExternalDataCatalogService.TYPE;

import com.daltetra.dip.DKUApp;
import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.DSSMetrics.TimeCtx;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
import com.daltetra.dip.coremodel.InfoMessage.InfoMessages;
import com.daltetra.dip.dao.ConnectionMetadataDAO.ConnectionMetadata;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB;
import com.daltetra.dip.dao.impl.ExternalCatalogInternalDB.ExternalTableDSSMetadata;
import com.daltetra.dip.exceptions.DKUSecurityException;
import com.daltetra.dip.futures.FutureProgress;
import com.daltetra.dip.futures.FutureProgress.AutocloseableFutureProgressState;
import com.daltetra.dip.futures.FutureProgressState.StateUnit;
import com.daltetra.dip.security.DSSAuthCtx;
import com.daltetra.dip.security.model.PublicUser;
import com.daltetra.dip.server.SpringUtils;
import com.daltetra.dip.server.connections.ConnectionsDumpService;
import com.daltetra.dip.server.connections.IndexingSessionContextData;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.IndexableType;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.server.services.catalog.AbstractSearchService;
import com.daltetra.dip.server.services.catalog.LuceneIndexManager;
import com.daltetra.dip.server.services.catalog.LuceneMappingsAnalyzer;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsDataset;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsProject;
import com.daltetra.dip.server.services.catalog.external.ExternalTableSummary.DSSItemsResponse;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Column;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.ForeignKey;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever.Index;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.AutoCloseableLock;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLock;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Field.Store;
import com.daltetra.dss.shadelib.org.apache.lucene.document.IntField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.StoredField;
import com.daltetra.dss.shadelib.org.apache.lucene.document.TextField;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Every field written below is tagged with the external catalog TYPE, and each document goes to
 * externalIndexManager, which is separate from other catalogs' indexes.
 */
public class ExternalCatalogIndexingQueueHandler extends AbstractIndexingQueueHandler {
    private static final DKULogger logger = DKULogger.getLogger("dku.catalog.external.handler");
    
    @Autowired private ConnectionMetadataService connectionMetadataService;
    @Autowired private ExternalCatalogInternalDB externalTableDAO;
    @Autowired private ConnectionsDumpService dumpService;
    @Autowired private ConnectionsDAO connectionsDAO;
    /**
     * Turns named values into Lucene fields; each call in this class passes TYPE so the field
     * mapping for the external catalog is used.
     */
    @Autowired @Qualifier("externalMappingsAnalyzer") private LuceneMappingsAnalyzer externalLuceneMappingsAnalyzer;
    /**
     * The only index this class writes to: documents are added, deleted by connection and
     * committed here.
     */
    @Autowired @Qualifier("externalIndexManager") private LuceneIndexManager externalIndexManager;
    
    /**
     * A timer is named as this prefix plus the lowercased connection name, e.g. connection
     * "SalesDB" is timed under "catalog.external.indexing.salesdb".
     */
    private static final String METRICS_PREFIX = "catalog.external.indexing.";
    
    // list of lucene fields for which we should create "_facet" fields to create aggregation buckets
    public static final Set<String> FACETS = Set.of("_type", "catalog.raw", "connection.raw", "partitioned", "schema.raw", "tag.raw");
    
    // list of lucene "_extra" json stored fields, they should be inside $json_[...] fields and shouldn't be mapped to any lucene type
    public static final Map<IndexableType, Set<String>> JSON_FIELDS = Map.ofEntries(
            Map.entry(IndexableType.TABLE, Set.of(
                    "columns",
                    "datasets",
                    "foreignKeys",
                    "indexes",
                    "partitioning",
                    "rawRelatedItems",
                    "rawTable",
                    "recipes",
                    "relatedItems",
                    "security",
                    "users"))    
            );
    /**
     * Fields that can hold several values in one document: "column" gets every column and
     * partition column name, "tag" every table tag, and the users.* fields one value per
     * contributor.
     */
    public static final Set<String> MULTIVALUED_FIELDS = Set.of(
            "column",
            "tag",
            "users"
            );
    
    ExternalCatalogIndexingQueueHandler() {
        super("external-catalog-queue-handler");
        SpringUtils.getInstance().autowire(this); // Lookup all dependency injected (@Autowired) fields
    }
    
    /**
     * Non-static so it can reach the outer injected analyzer and index manager. It wraps one
     * IndexingSessionContextData, and indexConnections shares that across all connections of a
     * run, so related-item lookups reuse one session.
     */
    private class ConnectionIndexingSessionContext {
        private final IndexingSessionContextData ctx;
        
        ConnectionIndexingSessionContext(IndexingSessionContextData ctx) {
            this.ctx = ctx;
        }
        
        /**
         * Builds a complete document for one table and adds it only as the last step, so if any
         * section throws, nothing is added for that table. The exception becomes one fatal message
         * instead of stopping the connection, and the returned messages are empty on success.
         */
        private InfoMessages indexExternalTable(DSSConnection connection, ExternalTable table) {
            Document doc = new Document();
            InfoMessages messages = new InfoMessages();
            try {
                DSSItemsResponse relatedItems = ctx.getRelatedItems(table);
                
                // collect the contributors of all related datasets
                Set<PublicUser> allUsers = new HashSet<>();
                // Contributors are read from the unfiltered related items, so users of foreign
                // datasets are included here even though createRelatedItemsSection drops those
                // datasets from the searchable fields. The HashSet removes users who contribute to
                // several datasets, and datasets with null contributors are skipped.
                for (DSSItemsProject project : relatedItems.projects) {
                    for (DSSItemsDataset dataset : project.datasets) {
                        if (dataset.contributors != null) {
                            allUsers.addAll(dataset.contributors);
                        }
                    }
                }
                
                // All three sections append to the same document. createTableObject can throw
                // IOException, which jumps to the catch before addDocument.
                createTableObject(table, doc);
                createSecurityRules(connection, doc);
                createRelatedItemsSection(doc, relatedItems);

                // Each distinct user adds one value to each of users.login, users.displayName and
                // users.email, so two users give two values per field.
                for (PublicUser user : allUsers) {
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "users.login", user.login, TYPE);
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "users.displayName", user.displayName, TYPE);
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "users.email", user.email, TYPE);
                }
                doc.add(new StoredField("$json_users", JSON.json(allUsers)));

                // _id comes from the table key, so each table has one identifying value in the
                // index. Old copies are removed by the per-connection delete before reindexing,
                // not by this id.
                externalLuceneMappingsAnalyzer.indexStringField(doc, "_type", TYPE, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(doc, "_id", table.key.toKey(), TYPE);

                // Adding does not commit; documents become searchable only after the commit at the
                // end of indexConnections.
                externalIndexManager.addDocument(doc);
            } catch (Exception e) {
                messages.addMessage(InfoMessage.fatal("Indexing failed", String.format("Failed to index table %s in connection %s, %s", table.key.toString(), connection, ExceptionUtils.getMessageWithCauses(e))));
                logger.errorV(e, "Error while indexing table %s", table.key.toString());
            }
            return messages;
        }
        
        /**
         * Writes the catalog, connection, column, partitioning, foreign key and index sections of
         * one table. Each section is both indexed field by field for search and stored whole as a
         * $json_ field for display.
         */
        private void createTableObject(ExternalTable table, Document mainDocument) throws IOException {
            // Json version of table
            JsonObject rawTableJson = new Gson().fromJson(JSON.json(table), JsonObject.class);
            mainDocument.add(new StoredField("$json_rawTable", rawTableJson.toString()));
            
            // Catalog section
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "name", table.key.name, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "catalog", table.key.catalog, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "schema", table.key.schema, TYPE);
            
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "type", table.type, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "remarks", table.remarks, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "description", table.description, TYPE);
            externalLuceneMappingsAnalyzer.indexStringFields(mainDocument, "tag", table.tags, TYPE);
            
            // Connection section
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "connection", table.key.connectionName, TYPE);
            // StoredField only stores the value, so the connection type can be read back from a
            // hit but cannot be searched.
            mainDocument.add(new StoredField("connectionType", table.connectionType));
            
            // Columns section
            List<String> columnNames = new ArrayList<>(table.columns.size());
            
            JsonArray jsonColumns = new JsonArray();
            // Regular and partition columns both feed the shared "column" field. For example,
            // columns [id, name] and partition column [day] give column values id, name and day,
            // while the JSON arrays stay separate.
            columnNames.addAll(addColumnsSection(mainDocument, jsonColumns, "columns", table.columns));
            mainDocument.add(new StoredField("$json_columns", gson.toJson(jsonColumns)));
            
            JsonArray jsonPartitioning = new JsonArray();
            columnNames.addAll(addColumnsSection(mainDocument, jsonPartitioning, "partitioning", table.partitionColumns));
            mainDocument.add(new StoredField("$json_partitioning", gson.toJson(jsonPartitioning)));
            
            externalLuceneMappingsAnalyzer.indexStringFields(mainDocument, "column", columnNames, TYPE);
            // "partitioned" is one of the FACETS, so it can be used for aggregation buckets.
            externalLuceneMappingsAnalyzer.indexBooleanField(mainDocument, "partitioned", table.isPartitioned, TYPE);

            // Foreign keys section
            JsonArray jsonForeignKeys = new JsonArray();
            // Each foreign key writes four flat fields plus the name, catalog and schema of both
            // table keys. Values from several keys pile up under the same field names, while the
            // JSON array keeps each key's values grouped.
            for (ForeignKey foreignKey : table.foreignKeys) {
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "foreignKeys.pkColumnName", foreignKey.pkColumnName, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "foreignKeys.fkColumnName", foreignKey.fkColumnName, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "foreignKeys.pkName", foreignKey.pkName, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "foreignKeys.fkName", foreignKey.fkName, TYPE);
                
                JsonObject jsonForeignKeyElement = new JsonObject();
                jsonForeignKeyElement.addProperty("pkName", foreignKey.pkName);
                jsonForeignKeyElement.addProperty("pkColumnName", foreignKey.pkColumnName);
                jsonForeignKeyElement.addProperty("fkName", foreignKey.fkName);
                jsonForeignKeyElement.addProperty("fkColumnName", foreignKey.fkColumnName);
                
                // The field name sets the prefix, so this writes
                // foreignKeys.pkTableKey.name/.catalog/.schema and the next line the fkTableKey
                // equivalents.
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.pkTableKey, "pkTableKey");
                indexKey(mainDocument, jsonForeignKeyElement, foreignKey.fkTableKey, "fkTableKey");
                
                jsonForeignKeys.add(jsonForeignKeyElement);
            }
            mainDocument.add(new StoredField("$json_foreignKeys", gson.toJson(jsonForeignKeys)));

            // Indexes section
            JsonArray jsonIndexes = new JsonArray();
            // The index condition goes only into the stored JSON; just the name and column name
            // are searchable.
            for (Index index : table.indexes) {
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "indexes.name", index.name, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(mainDocument, "indexes.columnName", index.columnName, TYPE);
                
                JsonObject jsonIndexElement = new JsonObject();
                jsonIndexElement.addProperty("name", index.name);
                jsonIndexElement.addProperty("columnName", index.columnName);
                jsonIndexElement.addProperty("condition", index.condition);
                
                jsonIndexes.add(jsonIndexElement);
            }
            mainDocument.add(new StoredField("$json_indexes", gson.toJson(jsonIndexes)));
            // numColumns counts only table.columns, so partition columns are excluded: the example
            // above stores 2, not 3.
            mainDocument.add(new IntField("numColumns", table.columns.size(), Store.YES));
        }

        /**
         * Hive connections get the fixed access policy "INDEXED_HIVE" with no groups or owner. Any
         * other connection records its usableBy policy, each allowed group as a separate
         * security.accessGroups value, and its owner, both as search fields and in $json_security.
         */
        private void createSecurityRules(DSSConnection connection, Document doc) {
            JsonObject jsonSecurity = new JsonObject();

            if (connection instanceof HiveConnection) {
                externalLuceneMappingsAnalyzer.indexStringField(doc, "security.accessPolicy", "INDEXED_HIVE", TYPE);
                jsonSecurity.addProperty("accessPolicy", "INDEXED_HIVE");
            } else {
                jsonSecurity.addProperty("accessPolicy", connection.usableBy.toString());
                for (String allowedGroup : connection.allowedGroups) {
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "security.accessGroups", allowedGroup, TYPE);
                }

                jsonSecurity.add("accessGroups", gson.toJsonTree(connection.allowedGroups));
                jsonSecurity.addProperty("owner", connection.owner);
    
                externalLuceneMappingsAnalyzer.indexStringField(doc, "security.accessPolicy", connection.usableBy.name(), TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(doc, "security.owner", connection.owner, TYPE);
            }
            
            doc.add(new StoredField("$json_security", gson.toJson(jsonSecurity)));
        }

        /**
         * The raw related items are stored unchanged, while the search fields are built from a
         * deep copy. The filtering below therefore changes only what can be searched, not what a
         * hit returns.
         */
        private void createRelatedItemsSection(Document doc, DSSItemsResponse related) {
            // Store the raw object for response
            doc.add(new StoredField("$json_rawRelatedItems", JSON.json(related)));
            
            // Need to clean up related items to add to index
            DSSItemsResponse searchableRelated = (DSSItemsResponse) JSON.deepCopy(related);
            
            // Remove foreign datasets
            // Data coming from the index does not need to know the previously deduced recipes either
            // Recipes field will then always be null (only usable in indexing)
            for (DSSItemsProject p : searchableRelated.projects) {
                // A ListIterator lets datasets be removed while looping over the list. Removing
                // them through the for-each list itself would make the iterator fail.
                ListIterator<DSSItemsDataset> it = p.datasets.listIterator();
                while (it.hasNext()) {
                    DSSItemsDataset d = it.next();
                    if (d.foreign) {
                        it.remove();
                    }
                    // Clearing recipes on the copy keeps them out of the searchable data. The
                    // stored raw version still has them.
                    d.recipes = null;
                }
            }
            
            for (DSSItemsProject project : searchableRelated.projects) {
                externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.name", project.name, TYPE);
                externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.key", project.key, TYPE);
                for (DSSItemsDataset dataset : project.datasets) {
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.datasets.name", dataset.name, TYPE);
                    externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.datasets.description", dataset.description, TYPE);
                    // A dataset with no contributors still has its name and description indexed;
                    // only the contributor fields are skipped.
                    if (dataset.contributors == null) {
                        continue;
                    }
                    for (PublicUser contributor : dataset.contributors) {
                        externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.datasets.contributors.login", contributor.login, TYPE);
                        externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.datasets.contributors.displayName", contributor.displayName, TYPE);
                        externalLuceneMappingsAnalyzer.indexStringField(doc, "relatedItems.projects.datasets.contributors.email", contributor.email, TYPE);
                    }
                }
            }
        }
        
        /**
         * Writes a table key as three flat fields and one nested JSON object under the same name.
         * A null fieldName falls back to "key", e.g. fieldName "fkTableKey" gives
         * foreignKeys.fkTableKey.schema and JSON property "fkTableKey".
         */
        private void indexKey(Document doc, JsonObject jsonObject, DatabaseObjectKey key, String fieldName) {
            String prefix = "foreignKeys." + (fieldName == null ? "key" : fieldName);
            externalLuceneMappingsAnalyzer.indexStringField(doc, prefix + ".name", key.name, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(doc, prefix + ".catalog", key.catalog, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(doc, prefix + ".schema", key.schema, TYPE);

            JsonObject subJson = new JsonObject();
            subJson.addProperty("name", key.name);
            subJson.addProperty("catalog", key.catalog);
            subJson.addProperty("schema", key.schema);
            jsonObject.add(fieldName == null ? "key" : fieldName, subJson);
        }
    }
    
    /**
     * Fills the caller's JSON array in place and returns column names in input order; an empty
     * column list leaves the array empty and returns an empty list. The type goes in as an
     * unstored TextField added directly rather than through the analyzer, so it can be searched
     * but is read back only from the JSON.
     */
    private List<String> addColumnsSection(Document mainDocument, JsonArray jsonColumn, String sectionName, List<Column> columns) {
        List<String> columnNames = new ArrayList<>();
        for (Column column : columns) {
            JsonObject jsonColumnElement = new JsonObject();
            jsonColumnElement.addProperty("name", column.name);
            jsonColumnElement.addProperty("remarks", column.remarks);
            jsonColumnElement.addProperty("type", column.typeName);
            jsonColumnElement.addProperty("pseudoColumnUsage", column.pseudoColumnUsage);
            jsonColumn.add(jsonColumnElement);
            
            columnNames.add(column.name);
            
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, sectionName + ".name", column.name, TYPE);
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, sectionName + ".remarks", column.remarks, TYPE);
            mainDocument.add(new TextField(sectionName + ".type", column.typeName, Store.NO));
            externalLuceneMappingsAnalyzer.indexStringField(mainDocument, sectionName + ".pseudoColumnUsage", column.pseudoColumnUsage, TYPE);
        }
        return columnNames;
    }
    
    /**
     * messages is both input and output: an existing entry for a connection is appended to,
     * otherwise one is created and put in the map. A failing connection is logged and recorded as
     * a fatal message, and the loop goes on to the next one.
     */
    public void indexConnections(Collection<String> connectionNames, Map<String, InfoMessages> messages) throws Exception {
        try (AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", connectionNames.size(), StateUnit.NONE)) {
            int i = 0;
            // One session context serves every connection in this call, so data it gathers for one
            // connection can be reused for the next.
            IndexingSessionContextData ctx = new IndexingSessionContextData();
            for (String connectionName : connectionNames) {
                InfoMessages connectionMessages = messages.get(connectionName);
                if (connectionMessages == null) {
                    connectionMessages = new InfoMessages();
                    messages.put(connectionName, connectionMessages);
                }
                
                // The post-increment reports the number of connections already finished: the first
                // connection shows 0 of N.
                FutureProgress.updateState(i++);
                try (AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Indexing: " + connectionName)) {
                    logger.infoV("Starting indexing connection : %s", connectionName);
                    indexConnection(ctx, connectionName, connectionMessages, externalIndexManager);
                    logger.infoV("Done indexing connection : %s", connectionName);
                } catch (Exception e) {
                    logger.error("Failed to index a connection " + connectionName, e);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", MessageFormat.format("Failed to index connection {0}: {1}", connectionName, ExceptionUtils.getMessageWithCauses(e))));
                }
            }
        }
        
        logger.debug("Complete reindexing done");
        // The commit runs once after the loop, even when some connections failed, so documents
        // from successful connections become visible together.
        externalIndexManager.commitIndexWriterAndRefreshIndexSearcherOrWait();
    }

    /**
     * The per-connection lock name, e.g. "...indexing.connection.sales", stops two indexing runs
     * of the same connection from interleaving their delete and add steps. The connection is
     * looked up with an empty auth context.
     */
    private void indexConnection(IndexingSessionContextData ctx, String connectionName, InfoMessages connectionMessages, LuceneIndexManager indexManager) throws IOException, SQLException, DKUSecurityException {
        String lockName = "dku.catalog.external.indexing.connection." + connectionName;
        try (AutoCloseableLock lock = NamedLock.acquire(lockName)) {
            DSSConnection connection = connectionsDAO.getConnection(DSSAuthCtx.newNone(), connectionName);
            // Start time is taken before the delete, so lastIndexDuration covers deleting,
            // reindexing and the metadata lookup. Start 1000 and end 4500 give 3500 ms.
            long now = System.currentTimeMillis();
            ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(ctx);
            try (TimeCtx ignored = DSSMetrics.timeCtx(METRICS_PREFIX + connectionName.toLowerCase())) {
                // delete existing objects
                deleteObjectsForConnection(connectionName, indexManager);
                
                // reindex objects
                if (connection == null) {
                    String message = MessageFormat.format("Failed to index connection {0}: connection does not exist", connectionName);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", message));
                    // The connection's old documents were already deleted above, so a connection
                    // that no longer exists ends up with none in the index. Its metadata is still
                    // saved with this fatal message.
                    logger.errorV(message);
                } else {
                    Iterable<ExternalTable> tables = dumpService.iterateDump(connectionName);
                    for (ExternalTable externalTable : tables) {
                        // add DSS-side metadata (description, tags)
                        ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
                        // DSS-side metadata replaces the dump's description and tags only when a
                        // record exists; otherwise the dump's values are indexed.
                        if (dssMetadata != null) {
                            externalTable.description = dssMetadata.description;
                            externalTable.tags = dssMetadata.tags;
                        }
                        // Per-table failures are merged into the connection's messages and the
                        // loop goes on, so one bad table does not stop the rest.
                        connectionMessages.mergeFrom(cnxCtx.indexExternalTable(connection, externalTable));
                    }
                }
            }
            
            // Metadata is updated even when the connection was missing. A connection with no
            // metadata yet gets a fresh object.
            ConnectionMetadata connectionMetadata = connectionMetadataService.getConnectionMetadata(connectionName);
            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadata();
            }
            
            connectionMetadata.lastIndexDate = System.currentTimeMillis();
            connectionMetadata.lastIndexDuration = System.currentTimeMillis() - now;
            connectionMetadata.dssConnectionName = connectionName;
            // This is the same InfoMessages object held in the caller's map, so the saved metadata
            // and the returned messages hold the same entries.
            connectionMetadata.messages = connectionMessages;
            
            connectionMetadataService.save(connectionMetadata);
        }
    }
    
    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        // Only "lucene-init-index" is acted on; every other event name is ignored.
        switch (event.getName()) {
            case "lucene-init-index": {
                // Waits INITIAL_DELAY milliseconds before the first reindex; the sleep blocks this
                // handler for that long.
                TimeUnit.MILLISECONDS.sleep(AbstractSearchService.INITIAL_DELAY);
                boolean indexAllAtStartup = DKUApp.getParams().getBoolParam("dku.catalog.indexAtStartup", true);
    
                try {
                    logger.debug("Starting complete reindexing");
                    if (indexAllAtStartup) {
                        HashMap<String, InfoMessages> messages = new HashMap<>();
                        indexConnections(dumpService.getScannedConnections(), messages);
                        connectionMetadataService.saveMessages(messages);
                    } else {
                        logger.debug("Not indexing at startup");
                    }
                    // Reached when indexing at startup is turned off or when indexing and saving
                    // messages both return normally. If either throws, the catch only logs and
                    // initialized is not set here.
                    initialized = true;
                } catch (Exception e) {
                    logger.error("Complete reindexing failed", e);
                }
                break;
            }
            default: break;
        }
    }
    
    /**
     * When no index exists yet there is nothing to delete, so the query is skipped. Otherwise
     * every document whose connection.raw term equals the name exactly is removed. TermQuery does
     * no analysis, so case and spacing must match the indexed value.
     */
    private void deleteObjectsForConnection(String connectionName, LuceneIndexManager indexManager) throws IOException {
        if (!indexManager.indexExists()) {
            return;
        }
        Query searchQuery = new TermQuery(new Term("connection.raw", connectionName));
        deleteByQuery(indexManager, searchQuery);
    }
    
}
