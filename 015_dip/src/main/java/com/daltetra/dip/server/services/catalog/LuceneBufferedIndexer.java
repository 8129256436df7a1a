/*
 * Buffers adds and deletes on a Lucene IndexWriter and commits them when a running count reaches
 * maxDocumentCount, or otherwise after a delay that starts with the first write since the last
 * commit. The delay runs on a daemon thread that sleeps sleepMs and then commits under this
 * object's lock; a count-triggered commit interrupts and drops that thread. Every write, commit
 * and count change synchronizes on this instance, so currentDocumentCount and delayThread only
 * change under one lock.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;

public class LuceneBufferedIndexer implements AutoCloseable {
    int currentDocumentCount = 0;
    final int maxDocumentCount;
    final long sleepMs;
    final IndexWriter indexWriter;
    final LuceneMappingsAnalyzer luceneMappingsAnalyzer;
    private Thread delayThread;

    public LuceneBufferedIndexer( IndexWriter indexWriter, LuceneMappingsAnalyzer luceneMappingsAnalyzer, int maxDocumentCount, long sleepS) {
        this.indexWriter = indexWriter;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        this.maxDocumentCount = maxDocumentCount;
        // Converts seconds to milliseconds, e.g. 30 becomes 30000.
        this.sleepMs = sleepS * 1000;
    }

    public synchronized void add(Document doc) throws IOException {
        startBufferThread();
        luceneMappingsAnalyzer.addDocument(indexWriter, doc);
        increaseCount(1);
    }

    public synchronized void add(Document doc, String docId) throws IOException {
        startBufferThread();
        luceneMappingsAnalyzer.addDocument(indexWriter, doc, docId);
        increaseCount(1);
    }

    /**
     * count is the number of documents the caller says the query removes; it only feeds the commit
     * threshold.
     */
    public synchronized void delete(Query query, int count) throws IOException {
        startBufferThread();
        this.indexWriter.deleteDocuments(query);
        increaseCount(count);
    }

    public synchronized void commit(boolean interrupt) throws IOException {
        // interrupt is true for threshold commits; the timer passes false so it does not interrupt
        // itself.
        if (interrupt && delayThread != null) {
            delayThread.interrupt();
            delayThread = null;
        } else if (delayThread == Thread.currentThread()) {
            // The buffer thread ends after this commit, so a new one can be started
            delayThread = null;
        }
        indexWriter.commit();
        currentDocumentCount = 0;
    }

    private void startBufferThread() {
        if (delayThread == null) {
            delayThread = new Thread(() -> {
                try {
                    Thread.sleep(sleepMs);
                    synchronized (this) {
                        if (delayThread != Thread.currentThread()) {
                            // Cancelled by a threshold commit while waiting for the lock
                            return;
                        }
                        try {
                            commit(false);
                        } catch (IOException e) {
                            // commit already cleared delayThread before indexWriter.commit threw,
                            // so this exception ends the timer thread and the next write starts a
                            // new one; the count is left as it was.
                            throw new RuntimeException(e);
                        }
                    }
                } catch (InterruptedException ex) {
                    // Interrupted when a commit was already done
                }
            });
            delayThread.setDaemon(true);
            delayThread.start();
        }
    }

    private synchronized void increaseCount(int count) throws IOException {
        currentDocumentCount += count;
        // Example: with maxDocumentCount 100 and a count of 98, a delete with count 5 brings it to
        // 103, which commits at once and resets the count to 0.
        if (currentDocumentCount >= maxDocumentCount) {
            commit(true);
        }
    }

    @Override
    public void close() {
        // Only stops a pending timer; no commit is made here.
        if (delayThread != null) {
            delayThread.interrupt();
        }
    }
}
