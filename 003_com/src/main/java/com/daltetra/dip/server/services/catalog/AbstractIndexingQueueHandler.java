/*
 * Consumes backend events on a dedicated, named thread and hands each one to the subclass's
 * handleQueueEvent. It owns a counting wrapper around an Elasticsearch BulkProcessor that batches
 * index and delete requests. The wrapper is created when a server-started event is taken off the
 * queue and replaced under the handler's lock whenever a flush with reset happens. Helper methods
 * create index mappings from a classpath schema, refresh an index, delete the documents behind
 * search hits through the bulk processor, and delete documents from a LuceneIndexManager by query
 * or by id and type.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.ApplicationConfigurator;
import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.server.notifications.backend.ElasticsearchServerStartedEvent;
import com.daltetra.dip.transactions.TransactionContext;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dip.utils.Params;
import com.daltetra.dss.shadelib.org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.elasticsearch.action.ActionRequest;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.Client;
import org.elasticsearch.common.unit.ByteSizeUnit;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.SearchHitField;
import org.springframework.beans.factory.annotation.Autowired;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;

public abstract class AbstractIndexingQueueHandler implements Runnable {
    /**
     * Filled by AbstractElasticsearchService.on through package access and drained only by run().
     */
    final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();
    private final String threadName;
    private CountingBulkProcessor bulkProcessor;
    /**
     * This class never sets it. The service reads it through isInitialized() to decide whether
     * searches may run.
     */
    protected boolean initialized = false;

    @Autowired protected ElasticsearchServerService elasticsearchServerService;

    public abstract void handleQueueEvent(BackendEvent event) throws Exception;

    protected AbstractIndexingQueueHandler(String threadName) {
        this.threadName = threadName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * The count exists only for debug logs. add() is reached through the handler's synchronized
     * addToBulkProcessor, which serialises increments.
     */
    private static class CountingBulkProcessor implements Closeable {
        private final BulkProcessor bp;
        private long actions;

        CountingBulkProcessor(BulkProcessor bp) {
            this.bp = bp;
        }

        public void flush() {
            logger.debug("BulkProcessor: flushed after " + actions + " actions");
            bp.flush();
        }

        public BulkProcessor add(ActionRequest<?> request) {
            // Pre-increment makes the first log appear at the 2000th action, then every 2000 after
            // that.
            if (++ actions % 2000 == 0) {
                logger.debug("BulkProcessor: submitted " + actions + " actions");
            }
            return bp.add(request);
        }

        public boolean awaitClose(long timeout, TimeUnit unit) throws InterruptedException {
            logger.debug("BulkProcessor: awaiting close after " + actions + " actions");
            // False means the timeout elapsed with requests possibly still in flight; the caller
            // is not told which ones.
            boolean ret = bp.awaitClose(timeout, unit);
            if (!ret) {
                logger.debug("BulkProcessor: awaiting close took more than " + timeout + " " + unit);
            }
            logger.debug("BulkProcessor: awaited close after " + actions + " actions");
            return ret;
        }

        @Override
        public void close() {
            logger.debug("BulkProcessor: closing after " + actions + " actions");
            bp.close();
            logger.debug("BulkProcessor: closed after " + actions + " actions");
        }
    }

    protected Client getClient() {
        return elasticsearchServerService.getClient();
    }

    @Override
    public void run() {
        // The name is set when run() starts, so it applies to whichever thread runs this handler.
        Thread.currentThread().setName(threadName);
        try {
            BackendEvent event;
            // take() blocks and never returns null, so the loop ends only when the thread is
            // interrupted.
            while ((event = queue.take()) != null) {
                DKULogger.startCurrentCall();
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer handling event type=%s", event.getName());
                }
                if (event instanceof ElasticsearchServerStartedEvent) {
                    // The processor is rebuilt before the subclass handles the event, so its work
                    // goes through a processor on the current client. Before the first such event
                    // bulkProcessor is null, and addToBulkProcessor must not be called.
                    resetBulkProcessor();
                }
                try {
                    handleQueueEvent(event);
                } catch (Exception e) {
                    // A failing event is logged and skipped, and the loop continues with the next
                    // one.
                    logger.error("Background indexing failed after " + event.getName() + " event", e);
                }
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer done handling event type=%s", event.getName());
                }
                DKULogger.endCurrentCall();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take() cleared before the thread exits.
            Thread.currentThread().interrupt();
            logger.error("Indexer thread interrupted", e);
        }
    }

    public synchronized void resetBulkProcessor() {
        bulkProcessor = newBulkProcessor();
    }

    /**
     * Returns this so several add calls can be chained.
     */
    public synchronized AbstractIndexingQueueHandler addToBulkProcessor(ActionRequest<?> request) {
        bulkProcessor.add(request);
        return this;
    }

    /**
     * Without reset, it only flushes pending requests. With reset, it flushes, swaps in a new
     * processor under the lock, and then waits up to 15 seconds outside the lock. Other threads
     * can therefore keep adding to the new processor while the old one drains.
     */
    public void flushBulkProcessor(boolean reset) throws InterruptedException {
        if (!reset) {
             synchronized (this) {
                 bulkProcessor.flush();
             }
        } else {
            CountingBulkProcessor previousBulkProcessor;
            synchronized (this) {
                bulkProcessor.flush();
                previousBulkProcessor = bulkProcessor;
                resetBulkProcessor();
            }
            previousBulkProcessor.awaitClose(15, TimeUnit.SECONDS);
        }
    }

    /**
     * Defaults are 1 concurrent request, 200 MB and 30000 actions; a batch is sent when either the
     * size or the action count is reached.
     */
    private CountingBulkProcessor newBulkProcessor() {
        BulkProcessor.Builder builder = BulkProcessor.builder(getClient(), new AbstractElasticsearchService.BulkProcessorListener());
        Params params = ApplicationConfigurator.getParams();
        int concurrentRequests = params.getIntParam("dku.catalog.bulkProcessor.concurrentRequests", 1);
        int bulkSize = params.getIntParam("dku.catalog.bulkProcessor.bulkSize", 200);
        int bulkActions = params.getIntParam("dku.catalog.bulkProcessor.bulkActions", 30000);
        builder.setConcurrentRequests(concurrentRequests);
        builder.setBulkSize(new ByteSizeValue(bulkSize, ByteSizeUnit.MB));
        builder.setBulkActions(bulkActions);
        BulkProcessor bp = builder.build();
        return new CountingBulkProcessor(bp);
    }

    /**
     * The schema resource is resolved relative to the concrete subclass. Any failure, such as an
     * index that already exists, is logged and not thrown.
     */
    protected void createMappings(String indexName, String schemaFileName) {
        try {
            String schema;
            try (InputStream schemaStream = this.getClass().getResourceAsStream(schemaFileName)) {
                schema = IOUtils.toString(schemaStream, Charset.forName("UTF-8"));
            }
            getClient().admin().indices().prepareCreate(indexName)
                    .setSource(schema)
                    .execute().actionGet();
            logger.debug("created new mappings from " + schemaFileName);
        } catch (Exception e) {
            logger.error("Error creating mappings", e);
        }
    }

    /**
     * Flushing with reset and then refreshing lets searches made right after this call see every
     * request queued so far.
     */
    protected void flushProcessorAndRefreshIndex(String indexName) throws InterruptedException {
        TransactionContext.warnAttachedTransaction();
        flushBulkProcessor(true);
        refreshIndex(indexName);
    }

    protected void refreshIndex(String indexName) {
        getClient().admin().indices().prepareRefresh(indexName).get();
    }

    /**
     * Only the hits in this one response are deleted. Hits that carry a _parent field are deleted
     * with that parent, which routes the request to the child's shard.
     */
    protected void deleteSearchHits(String indexName, SearchResponse searchResponse) {
        for (SearchHit searchHit : searchResponse.getHits().hits()) {
            if (searchHit.getFields() != null && searchHit.getFields().get("_parent") != null) {
                addToBulkProcessor(deleteRequest(indexName, searchHit.getType(), searchHit.getId(), searchHit.getFields().get("_parent").getValue().toString()));
            } else {
                addToBulkProcessor(deleteRequest(indexName, searchHit.getType(), searchHit.getId()));
            }
        }
    }

    protected DeleteRequest deleteRequest(String indexName, String type, String id) {
        return getClient().prepareDelete(indexName, type, id).request();
    }

    protected DeleteRequest deleteRequest(String indexName, String type, String id, String parent) {
        return getClient().prepareDelete(indexName, type, id).setParent(parent).request();
    }


    protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.queue");

    // Serializer that keeps null values
    protected static Gson gson = new GsonBuilder().serializeNulls().create();

    protected void deleteByQuery(LuceneIndexManager luceneIndexManager, Query query) throws IOException {
        luceneIndexManager.deleteDocuments(query);
    }

    /**
     * Both terms are FILTER clauses, so only documents matching both the id and the type are
     * deleted.
     */
    protected void deleteById(LuceneIndexManager luceneIndexManager, String type, String id) throws IOException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("_id", id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.FILTER);
        BooleanQuery booleanQuery = booleanQueryBuilder.build();

        luceneIndexManager.deleteDocuments(booleanQuery);
    }

}
