/*
 * Runs a worker loop that takes backend events from a blocking queue one at a time and passes each
 * to the subclass's handleQueueEvent. It also gives subclasses helpers that delete Lucene
 * documents by exact id and type, by id within a type query, or by id prefix. Other code puts
 * events on the package-visible queue. run must execute on its own thread, which it renames, and
 * it loops until that thread is interrupted; a failure on one event is logged and the loop moves
 * to the next event.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.server.notifications.backend.BackendEvent;
import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanClause;
import com.daltetra.dss.shadelib.org.apache.lucene.search.BooleanQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.PrefixQuery;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;
import com.daltetra.dss.shadelib.org.apache.lucene.search.TermQuery;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public abstract class AbstractIndexingQueueHandler implements Runnable {
    /**
     * Starts false and is only read here, through isInitialized; nothing in this class sets it.
     */
    protected boolean initialized = false;

    /**
     * Unbounded, so adding an event never blocks the producer, while take in run waits whenever
     * the queue is empty.
     */
    final BlockingQueue<BackendEvent> queue = new LinkedBlockingQueue<>();
    private final String threadName;

    protected static final DKULogger logger = DKULogger.getLogger("dku.catalog.queue");

    abstract public void handleQueueEvent(BackendEvent event) throws Exception ;

    // Serializer that keeps null values
    protected static Gson gson = new GsonBuilder().serializeNulls().create();

    protected AbstractIndexingQueueHandler(String threadName){
        this.threadName = threadName;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void run() {
        Thread.currentThread().setName(threadName);
        try {
            BackendEvent event;
            // take blocks until an event arrives and never returns null, so this loop only ends
            // through the InterruptedException caught below.
            while ((event = queue.take()) != null) {
                DKULogger.startCurrentCall();  // Each event is handled as its own call in the current thread
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer handling event type=%s", event.getName());
                }
                try {
                    handleQueueEvent(event);
                } catch (Throwable e) {
                    logger.error("Background indexing failed after " + event.getName() + " event", e);
                }
                if (logger.isDebugEnabled()) {
                    logger.debugV("Indexer done handling event type=%s", event.getName());
                }
                // Reached even when the handler throws, since the catch above takes everything, so
                // each startCurrentCall is paired with this end.
                DKULogger.endCurrentCall();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that take cleared; the method then returns and the
            // worker thread ends.
            Thread.currentThread().interrupt();
            logger.error("Indexer thread interrupted", e);
        }
    }

    protected void deleteByQuery(LuceneIndexManager luceneIndexManager, Query query) throws IOException {
        luceneIndexManager.deleteDocuments(query);
    }

    protected void deleteById(LuceneIndexManager luceneIndexManager, String type, String id) throws IOException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        // Both clauses are FILTER, so a document is deleted only if its _id and _type equal the
        // given strings exactly; filter clauses add no score.
        booleanQueryBuilder.add(new TermQuery(new Term("_id", id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(new TermQuery(new Term("_type", type)), BooleanClause.Occur.FILTER);
        BooleanQuery booleanQuery = booleanQueryBuilder.build();

        luceneIndexManager.deleteDocuments(booleanQuery);
    }

    /**
     * Deletes the document with this id among the documents that the type query matches.
     */
    protected void deleteById(LuceneIndexManager luceneIndexManager, Query typeQuery, String id) throws IOException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        booleanQueryBuilder.add(new TermQuery(new Term("_id", id)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(typeQuery, BooleanClause.Occur.FILTER);
        luceneIndexManager.deleteDocuments(booleanQueryBuilder.build());
    }

    /**
     * Deletes the entries of an object in workspaces: their ids are the object's key followed by
     * the workspace key.
     */
    protected void deleteWorkspaceRelated(LuceneIndexManager luceneIndexManager, Query typeQuery, String objectKey) throws IOException {
        BooleanQuery.Builder booleanQueryBuilder = new BooleanQuery.Builder();
        // Matches every _id that starts with objectKey: for a key K, that is K itself, K followed
        // by a workspace key, and any other id beginning with K. The type query limits this to
        // documents of that type.
        booleanQueryBuilder.add(new PrefixQuery(new Term("_id", objectKey)), BooleanClause.Occur.FILTER);
        booleanQueryBuilder.add(typeQuery, BooleanClause.Occur.FILTER);
        luceneIndexManager.deleteDocuments(booleanQueryBuilder.build());
    }
}
