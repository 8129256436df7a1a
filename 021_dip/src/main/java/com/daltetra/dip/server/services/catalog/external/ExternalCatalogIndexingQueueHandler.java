/*
 * Rebuilds the Elasticsearch index of external database tables, one connection at a time, from the
 * dump of scanned connections. When Elasticsearch reports that it has started, the handler waits,
 * creates the mappings and alias for the "external-connection-objects" index, then reindexes every
 * scanned connection and saves the collected messages. For each connection it takes a
 * per-connection named lock and deletes the documents already indexed for that connection. It then
 * builds one JSON document per table (metadata, security rules, related items, contributor users),
 * queues it on the bulk processor, flushes, and records the index date, duration and messages in
 * the connection metadata. Failures for a single table or connection become fatal messages instead
 * of stopping the run.
 */
package com.daltetra.dip.server.services.catalog.external;

import com.daltetra.dip.DSSMetrics;
import com.daltetra.dip.connections.ConnectionsDAO;
import com.daltetra.dip.connections.DSSConnection;
import com.daltetra.dip.connections.HiveConnection;
import com.daltetra.dip.coremodel.ExternalTable;
import com.daltetra.dip.coremodel.InfoMessage;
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
import com.daltetra.dip.server.services.ConnectionMetadataService;
import com.daltetra.dip.server.services.catalog.AbstractElasticsearchService;
import com.daltetra.dip.server.services.catalog.AbstractIndexingQueueHandler;
import com.daltetra.dip.sql.SQLDatabaseMetadataRetriever;
import com.daltetra.dip.sql.metadata.DatabaseObjectKey;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.ExceptionUtils;
import com.daltetra.dip.utils.JSON;
import com.daltetra.dip.utils.NamedLocks;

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
import java.util.concurrent.locks.ReentrantLock;

import org.elasticsearch.action.admin.indices.alias.IndicesAliasesRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchType;
import org.elasticsearch.common.unit.TimeValue;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentParser;
import org.elasticsearch.common.xcontent.json.JsonXContent;
import org.elasticsearch.index.query.QueryBuilders;
import org.springframework.beans.factory.annotation.Autowired;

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
     * Prefix of the per-connection timer name: the lowercased connection name is appended, so
     * connection "Sales" is timed as "catalog.external.indexing.sales".
     */
    private static final String METRICS_PREFIX = "catalog.external.indexing.";

    ExternalCatalogIndexingQueueHandler() {
        super("external-catalog-queue-handler");
        SpringUtils.getInstance().autowire(this);
    }

    /**
     * Non-static so it can use the outer handler's bulk processor, client and addColumnsSection.
     * It wraps the IndexingSessionContextData that indexConnections creates once and passes to
     * every connection of the run.
     */
    private class ConnectionIndexingSessionContext {
        private final IndexingSessionContextData ctx;

        ConnectionIndexingSessionContext(IndexingSessionContextData ctx) {
            this.ctx = ctx;
        }

        /**
         * Returns an empty message list on success, or one fatal message if any step throws. The
         * document is only added to the bulk processor, so this method does not see whether
         * Elasticsearch later accepts it.
         */
        private InfoMessage.InfoMessages indexExternalTable(DSSConnection connection, ExternalTable table) {
            InfoMessage.InfoMessages messages = new InfoMessage.InfoMessages();
            try {
                ExternalTableSummary.DSSItemsResponse relatedItems = ctx.getRelatedItems(table);
                // Union of contributors over every dataset of every related project; the HashSet
                // keeps a user who contributes to several datasets once, as judged by PublicUser's
                // equality, and datasets with null contributors are skipped.
                Set<PublicUser> allUsers = new HashSet<>();
                for (ExternalTableSummary.DSSItemsProject project : relatedItems.projects) {
                    for (ExternalTableSummary.DSSItemsDataset dataset : project.datasets) {
                        if (dataset.contributors != null) {
                            allUsers.addAll(dataset.contributors);
                        }
                    }
                }
                // Every helper below writes fields into this one open object, which must be closed
                // before the builder is passed to setSource.
                XContentBuilder builder = XContentFactory.jsonBuilder().startObject();
                createTableObject(table, builder);
                createSecurityRules(connection, builder);
                createRelatedItemsSection(builder, relatedItems);
                // Users are serialized with JSON and parsed back so the structure is embedded as
                // nested JSON rather than as a string.
                builder.field("users").copyCurrentStructure(JsonXContent.jsonXContent.createParser(JSON.json(allUsers)));
                builder.endObject();
                // builder.string() renders the whole document, so it is only computed when trace
                // logging is on.
                if (logger.isTraceEnabled()) logger.trace("Indexing table: " + builder.string());
                // The document id is the table key, so indexing a table with the same key again
                // overwrites its document.
                getBulkProcessor().add(getClient().prepareIndex("external-connection-objects", "table", table.key.toKey()).setSource(builder).request());
            } catch (Exception t) {
                messages.addMessage(InfoMessage.fatal("Indexing failed", String.format("Failed to index table %s in connection %s, %s", table.key.toString(), connection, ExceptionUtils.getMessageWithCauses(t))));
                logger.errorV(t, "Error while indexing table %s", table.key.toString());
            }
            return messages;
        }

        /**
         * Stores the whole table under "rawTable" and also flattens the fields that searches use.
         * A null element in the lists read here throws, and indexExternalTable reports it as a
         * failed table.
         */
        private XContentBuilder createTableObject(ExternalTable table, XContentBuilder builder) throws IOException {
            builder.field("rawTable").copyCurrentStructure(JsonXContent.jsonXContent.createParser(JSON.json(table)));
            builder.field("name", table.key.name).field("catalog", table.key.catalog).field("schema", table.key.schema).field("type", table.type).field("remarks", table.remarks);
            builder.field("description", table.description);
            // Null tags produce no "tag" field at all, while an empty list produces an empty
            // array.
            if (table.tags != null) {
                builder.startArray("tag");
                for (String tag : table.tags) {
                    builder.value(tag);
                }
                builder.endArray();
            }
            builder.field("connection", table.key.connectionName).field("connectionType", table.connectionType);
            // Regular column names come first and partition column names are appended after them.
            // With 3 columns and 1 partition column, "column" holds 4 names, but numColumns below
            // counts only the 3 regular ones.
            List<String> columnNames = new ArrayList<>(table.columns.size());
            columnNames.addAll(addColumnsSection(builder, "columns", table.columns));
            columnNames.addAll(addColumnsSection(builder, "partitioning", table.partitionColumns));
            builder.field("column", columnNames);
            builder.field("partitioned", table.isPartitioned);
            builder.startArray("foreignKeys");
            // foreignKeys and indexes are iterated without null checks, so a table must carry
            // non-null lists for both.
            for (SQLDatabaseMetadataRetriever.ForeignKey foreignKey : table.foreignKeys) {
                builder.startObject();
                indexKey(builder, foreignKey.fkTableKey, "fkTableKey");
                indexKey(builder, foreignKey.pkTableKey, "pkTableKey");
                builder.field("pkColumnName", foreignKey.pkColumnName)
                    .field("fkColumnName", foreignKey.fkColumnName)
                    .field("pkName", foreignKey.pkName)
                    .field("fkName", foreignKey.fkName).endObject();
            }
            builder.endArray();
            builder.startArray("indexes");
            for (SQLDatabaseMetadataRetriever.Index index : table.indexes) {
                builder.startObject().field("name", index.name).field("columnName", index.columnName).field("condition", index.condition).endObject();
            }
            builder.endArray();
            builder.field("numColumns", table.columns.size());
            return builder;
        }

        /**
         * Hive connections get the fixed policy "INDEXED_HIVE" with no groups or owner. Other
         * connections copy usableBy, owner and allowedGroups, which must be non-null.
         */
        private void createSecurityRules(DSSConnection connection, XContentBuilder builder) throws IOException {
            builder.startObject("security");
            if (connection instanceof HiveConnection) {
                builder.field("accessPolicy", "INDEXED_HIVE");
            } else {
                builder.field("accessPolicy", connection.usableBy);
                builder.startArray("accessGroups");
                for (String allowedGroup : connection.allowedGroups) {
                    builder.value(allowedGroup);
                }
                builder.endArray();
                builder.field("owner", connection.owner);
            }
            builder.endObject();
        }

        /**
         * Writes two views of the related items: "rawRelatedItems" holds everything, and
         * "relatedItems" holds a filtered copy meant for search.
         */
        private void createRelatedItemsSection(XContentBuilder builder, ExternalTableSummary.DSSItemsResponse related) throws IOException {
            XContentParser rawBuilder = JsonXContent.jsonXContent.createParser(JSON.json(related));
            builder.field("rawRelatedItems").copyCurrentStructure(rawBuilder);
            // The deep copy is filtered, so the related object that was just written as
            // rawRelatedItems is left unchanged.
            ExternalTableSummary.DSSItemsResponse searchableRelated = JSON.deepCopy(related);
            for (ExternalTableSummary.DSSItemsProject p: searchableRelated.projects) {
                // A ListIterator is used so datasets can be removed while the list is being walked
                // without a ConcurrentModificationException.
                ListIterator<ExternalTableSummary.DSSItemsDataset> it = p.datasets.listIterator();
                while (it.hasNext()) {
                    ExternalTableSummary.DSSItemsDataset d = it.next();
                    // The searchable copy keeps no foreign datasets and no recipes
                    if (d.foreign) {
                        it.remove();
                    }
                    d.recipes = null;
                }
            }
            XContentParser searchableBuilder = JsonXContent.jsonXContent.createParser(JSON.json(searchableRelated));
            builder.field("relatedItems").copyCurrentStructure(searchableBuilder);
        }

        private void indexKey(XContentBuilder builder, DatabaseObjectKey key, String fieldName) throws IOException {
            // A null field name falls back to "key"; both callers in this class pass an explicit
            // name.
            builder.startObject(fieldName == null ? "key" : fieldName)
                .field("name", key.name)
                .field("catalog", key.catalog)
                .field("schema", key.schema)
                .endObject();
        }
    }

    /**
     * Writes one object per column into the named array and returns the names in the same order.
     * An empty list yields an empty array and no names, and a null list throws.
     */
    private List<String> addColumnsSection(XContentBuilder builder, String sectionName, List<SQLDatabaseMetadataRetriever.Column> columns) throws IOException {
        List<String> columnNames = new ArrayList<>();
        builder.startArray(sectionName);
        for (SQLDatabaseMetadataRetriever.Column column : columns) {
            builder.startObject().field("name", column.name).field("remarks", column.remarks).field("type", column.typeName).field("pseudoColumnUsage", column.pseudoColumnUsage).endObject();
            columnNames.add(column.name);
        }
        builder.endArray();
        return columnNames;
    }

    /**
     * The caller's map is filled in place with one message list per connection name; an entry
     * already in the map is reused and added to. An exception from one connection is caught and
     * recorded, so the remaining connections are still indexed.
     */
    public void indexConnections(Collection<String> connectionNames, Map<String, InfoMessage.InfoMessages> messages) throws Exception {
        try (FutureProgress.AutocloseableFutureProgressState fp = FutureProgress.pushAutoCloseableState("Indexing connections", connectionNames.size(), FutureProgressState.StateUnit.NONE)) {
            int i = 0;
            // One context object is created for the whole run and shared by all connections, not
            // rebuilt per connection.
            IndexingSessionContextData ctx = new IndexingSessionContextData();
            for (String connectionName: connectionNames) {
                InfoMessage.InfoMessages connectionMessages = messages.get(connectionName);
                if (connectionMessages == null) {
                    connectionMessages = new InfoMessage.InfoMessages();
                    messages.put(connectionName, connectionMessages);
                }
                // Progress is set to the index before the connection is processed, so the first
                // connection reports 0 out of the total.
                FutureProgress.updateState(i++);
                try {
                    try (FutureProgress.AutocloseableFutureProgressState fp2 = FutureProgress.pushAutoCloseableState("Indexing: " + connectionName)) {
                        logger.infoV("Starting indexing connection : %s", connectionName);
                        indexConnection(ctx, connectionName, connectionMessages);
                        logger.infoV("Done indexing connection : %s", connectionName);
                    }
                } catch (Exception e2) {
                    logger.error("Failed to index a connection " + connectionName, e2);
                    connectionMessages.addMessage(InfoMessage.fatal("Indexing", MessageFormat.format("Failed to index connection {0}: {1}", connectionName, ExceptionUtils.getMessageWithCauses(e2))));
                }
            }
        }
        logger.info("Connections reindexing done");
    }

    private void indexConnection(IndexingSessionContextData ctx, String connectionName, InfoMessage.InfoMessages connectionMessages) throws IOException, SQLException, InterruptedException, DKUSecurityException {
        // The lock is keyed by connection name, so two runs on the same connection cannot
        // interleave one run's deletion with the other's inserts.
        ReentrantLock lock = NamedLocks.getLock("dku.catalog.external.indexing.connection." + connectionName);
        lock.lock();
        try {
            // The connection is fetched with a none authentication context, not with any user's
            // rights.
            DSSConnection connection = connectionsDAO.getConnection(DSSAuthCtx.newNone(), connectionName);
            // The start time measures the whole run: deletion, table loop, flush and the metadata
            // lookup.
            long now = System.currentTimeMillis();
            ConnectionIndexingSessionContext cnxCtx = new ConnectionIndexingSessionContext(ctx);
            // The timer covers deletion and queueing of the tables but not the flush that follows.
            try (DSSMetrics.TimeCtx ignored = DSSMetrics.timeCtx(METRICS_PREFIX + connectionName.toLowerCase())) {
                // Deleting first removes documents for tables that are no longer in the dump.
                // Deleting after queueing could also remove the documents that were just indexed,
                // since they carry the same connection value.
                deleteObjectsForConnection(connectionName);
                Iterable<ExternalTable> tables = dumpService.iterateDump(connectionName);
                for (ExternalTable externalTable : tables) {
                    ExternalCatalogInternalDB.ExternalTableDSSMetadata dssMetadata = externalTableDAO.getDSSMetadata(externalTable.key);
                    // Descriptions and tags kept on the DSS side replace the dump values only when
                    // metadata exists for the table; otherwise the dump values are indexed.
                    if (dssMetadata != null) {
                        externalTable.description = dssMetadata.description;
                        externalTable.tags = dssMetadata.tags;
                    }
                    connectionMessages.mergeFrom(cnxCtx.indexExternalTable(connection, externalTable));
                }
            }
            // Sends every queued table request before the index date is recorded.
            getBulkProcessor().flush();
            ConnectionMetadataDAO.ConnectionMetadata connectionMetadata = connectionMetadataService.getConnectionMetadata(connectionName);
            // A connection that has never been indexed gets a fresh metadata record.
            if (connectionMetadata == null) {
                connectionMetadata = new ConnectionMetadataDAO.ConnectionMetadata();
            }
            // The date and the duration come from separate clock reads, so they may differ by a
            // few milliseconds.
            connectionMetadata.lastIndexDate = System.currentTimeMillis();
            connectionMetadata.lastIndexDuration = System.currentTimeMillis() - now;
            connectionMetadata.dssConnectionName = connectionName;
            connectionMetadata.messages = connectionMessages;
            connectionMetadataService.save(connectionMetadata);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void handleQueueEvent(BackendEvent event) throws Exception {
        // Only the Elasticsearch start event is handled; every other event name falls through and
        // does nothing.
        switch (event.getName()) {
            case "elasticsearch-server-started":
                TimeUnit.MILLISECONDS.sleep(AbstractElasticsearchService.INITIAL_DELAY);
                // Failures in the mapping or alias steps propagate out of this method and skip the
                // reindex. Reindex failures are only logged and leave initialized false.
                createMappings("external-connection-objects", "elasticsearch-schema.json");
                IndicesAliasesRequest request = getClient().admin().indices().prepareAliases()
                    .addAlias("external-connection-objects", "catalog-index-alias")
                    .request();
                // get() blocks until the alias request completes, so the reindex starts only after
                // the alias exists.
                getClient().admin().indices().aliases(request).get();
                try {
                    logger.debugV("Starting complete reindexing");
                    HashMap<String, InfoMessage.InfoMessages> messages = new HashMap<>();
                    indexConnections(dumpService.getScannedConnections(), messages);
                    connectionMetadataService.saveMessages(messages);
                    initialized = true;
                } catch (Exception e) {
                    logger.error("Complete reindexing failed", e);
                }
            break;
        }
    }
    
    /**
     * Scan search with a one-minute scroll that returns only _id and _type for documents whose
     * "connection.raw" equals the name exactly. With SCAN the first response carries no hits, only
     * a scroll id, and the size applies per shard.
     */
    private SearchResponse storedObjectsForConnection(String connectionName) {
        return getClient().prepareSearch("external-connection-objects").addField("_id").addField("_type").setSearchType(SearchType.SCAN).setScroll(TimeValue.timeValueMinutes(1))
            .setQuery(QueryBuilders.termQuery("connection.raw", connectionName))
            .setSize(100000).get();
    }

    /**
     * Each pass fetches the next page with the latest scroll id, then deletes its hits. The loop
     * ends after the first empty page, which is also passed to deleteSearchHits.
     */
    private void deleteObjectsForConnection(String connectionName) throws InterruptedException {
        SearchResponse searchResponse = storedObjectsForConnection(connectionName);
        do {
            searchResponse = getClient().prepareSearchScroll(searchResponse.getScrollId()).setScroll(TimeValue.timeValueMinutes(1)).get();
            deleteSearchHits("external-connection-objects", searchResponse);
        } while (searchResponse.getHits().hits().length != 0);
    }
}
