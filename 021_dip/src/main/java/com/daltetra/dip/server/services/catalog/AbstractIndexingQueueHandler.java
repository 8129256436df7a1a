/*
 * Runs a single consumer thread that takes backend events off a queue in arrival order and gives
 * each to the subclass's handleQueueEvent. It owns the BulkProcessor that index and delete
 * requests go through. The processor is created when the server-started event comes through the
 * queue, before that event is handled. The flush methods swap in a fresh processor under the
 * object's lock and close the old one, so writers never add to a processor that is closing. The
 * initialized flag is read by the search service, which refuses searches while it is false.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.ElasticsearchServerStartedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractIndexingQueueHandler implements Runnable {
    protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.queue");

    @Autowired
    protected ElasticsearchServerService elasticsearchServerService;

    /**
     * Package-private so the search service can put events into it; unbounded, so producers do not
     * wait.
     */
    final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();
    private final String threadName;
    /**
     * Null until the server-started event has been taken off the queue; replaced by the flush
     * methods.
     */
    private BulkProcessor bulkProcessor;
    /**
     * Only read in this class; prepareSearch refuses searches while it is false.
     */
    protected boolean initialized = false;

    public abstract void handleQueueEvent(BackendEvent evt) throws Exception;

    protected AbstractIndexingQueueHandler(String threadName) {
        this.threadName = threadName;
    }
    
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Synchronized like the swaps in the flush methods, so callers get the newest processor.
     */
    public synchronized BulkProcessor getBulkProcessor() {
        return bulkProcessor;
    }

    protected Client getClient() {
        return elasticsearchServerService.getClient();
    }

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        try {
            BackendEvent event;
            // take waits for an event and never returns null, so the loop ends only when the
            // thread is interrupted.
            while ((event = queue.take()) != null) {
                DKULogger.startCurrentCall();
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer handling event type=%s", event.getName());
                }
                if (event instanceof ElasticsearchServerStartedEvent) {
                    // Built before handleQueueEvent so the subclass can already write through it
                    // while handling this event.
                    bulkProcessor = newBulkProcessor();
                }
                try {
                    // A failing event is logged and the loop goes on to the next event.
                    handleQueueEvent(event);
                } catch (Exception e) {
                    logger.error("Background indexing failed after " + event.getName() + " event", e);
                }
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer done handling event type=%s", event.getName());
                }
                DKULogger.endCurrentCall();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the thread then ends and no further events are handled.
            Thread.currentThread().interrupt();
            logger.error("Indexer thread interrupted", e);
        }
    }

    /**
     * The new processor is built outside the lock, so the lock covers only the swap, and requests
     * added after it go to the new processor. awaitClose sends the old processor's pending
     * requests and waits up to 15 seconds for them to finish.
     */
    public void flushBulkProcessor() throws InterruptedException {
        BulkProcessor previousBulkProcessor = getBulkProcessor();
        BulkProcessor newBulkProcessor = newBulkProcessor();
        synchronized(this) {
            bulkProcessor = newBulkProcessor;
        }
        previousBulkProcessor.awaitClose(15, TimeUnit.SECONDS);
    }

    /**
     * Up to the given number of bulk requests may be in flight while new ones build up, and a bulk
     * is sent once its size reaches the limit in megabytes; the builder's own defaults apply to
     * action count and flush interval.
     */
    private BulkProcessor newBulkProcessor() {
        BulkProcessor.Builder builder = BulkProcessor.builder(getClient(), new AbstractElasticsearchService.BulkProcessorListener());
        Params params = ApplicationConfigurator.getParams();
        int concurrentRequests = params.getIntParam("dku.catalog.bulkProcessor.concurrentRequests", 1);
        int bulkSize = params.getIntParam("dku.catalog.bulkProcessor.bulkSize", 200);

        builder.setConcurrentRequests(concurrentRequests);
        builder.setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB));

        return builder.build();
    }

    /**
     * The resource path is resolved against the runtime subclass's class. Any failure, including
     * an index that already exists, is only logged, and the method does not throw.
     */
    protected void createMappings(String indexName, String schemaFileName) {
        try {
            String schema;
            try (InputStream schemaStream = getClass().getResourceAsStream(schemaFileName)) {
                schema = IOUtils.toString(schemaStream, Charset.forName("UTF-8"));
            }
            getClient()
                    .admin()
                    .indices()
                    .prepareCreate(indexName)
                    .setSource(schema)
                    .execute()
                    .actionGet();
            logger.debug("created new mappings from " + schemaFileName);
        } catch (Exception e) {
            logger.error("Error creating mappings", e);
        }
    }

    /**
     * Same swap as flushBulkProcessor, with an explicit flush first and an index refresh after the
     * close, so documents written so far become searchable.
     */
    protected void flushProcessorAndRefreshIndex(String indexName) throws InterruptedException {
        TransactionContext.warnAttachedTransaction();
        BulkProcessor previousBulkProcessor = getBulkProcessor();
        BulkProcessor newBulkProcessor = newBulkProcessor();
        synchronized(this) {
            bulkProcessor = newBulkProcessor;
        }
        previousBulkProcessor.flush();
        previousBulkProcessor.awaitClose(15, TimeUnit.SECONDS);
        refreshIndex(indexName);
    }

    protected void refreshIndex(String indexName) {
        getClient().admin().indices().prepareRefresh(indexName).get();
    }

    /**
     * Only queues the deletes; they run when the bulk processor sends. Child documents need their
     * parent id for routing, so the search must have asked for the _parent field.
     */
    protected void deleteSearchHits(String indexName, SearchResponse searchResponse) {
        for (SearchHit searchHit : searchResponse.getHits().hits()) {
            if (searchHit.getFields() != null && searchHit.getFields().get("_parent") != null) {
                getBulkProcessor().add(deleteRequest(
                        indexName,
                        searchHit.getType(),
                        searchHit.getId(),
                        ((SearchHitField) searchHit.getFields().get("_parent")).getValue().toString()));
            } else {
                getBulkProcessor().add(deleteRequest(indexName, searchHit.getType(), searchHit.getId()));
            }
        }
    }

    protected DeleteRequest deleteRequest(String indexName, String type, String id) {
        return getClient().prepareDelete(indexName, type, id).request();
    }

    protected DeleteRequest deleteRequest(String indexName, String type, String id, String parent) {
        return getClient().prepareDelete(indexName, type, id).setParent(parent).request();
    }
}
