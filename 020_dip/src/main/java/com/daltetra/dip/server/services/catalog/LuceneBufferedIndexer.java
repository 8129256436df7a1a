/*
 * Buffers Lucene writes so that a commit follows either a set number of counted changes or a
 * delay, whichever comes first. On the queued path, add, delete and deleteAll put actions on a
 * bounded queue drained by one daemon thread. Counting and committing happen under the object's
 * monitor. The first counted action after a commit arms a timer thread that enqueues a commit
 * after sleepMs, and commit() enqueues a commit and waits on the monitor until the queue thread
 * marks it handled. A second, direct path, add(Document, String) and commit(boolean), writes from
 * the calling thread under the same monitor with its own counter and delay thread.
 */
package com.daltetra.dip.server.services.catalog;

import com.daltetra.dip.utils.DKULogger;
import com.daltetra.dss.shadelib.org.apache.lucene.index.IndexWriter;
import com.daltetra.dss.shadelib.org.apache.lucene.index.Term;
import com.daltetra.dss.shadelib.org.apache.lucene.search.Query;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import com.daltetra.dss.shadelib.org.apache.lucene.document.Document;

public class LuceneBufferedIndexer implements AutoCloseable {
    /**
     * Changes on the queued path since the last commit; reset only by commitSynchronously and
     * updated under the monitor.
     */
    private int uncommittedDocumentsCount = 0;

    /**
     * Shared by both paths; a value of 0 or less makes every counted change commit immediately.
     */
    private final int maxUncommittedDocumentCount;
    private final long sleepMs;
    private final IndexWriter indexWriter;
    private final LuceneMappingsAnalyzer luceneMappingsAnalyzer;
    private final String name;

    /**
     * Bounded to queueSize, so producers block in put while that many actions are pending.
     */
    private final BlockingQueue<IndexAction> queue;


    private interface IndexAction {
        void process() throws IOException;
    }

    /**
     * Runs on the queue thread and arms the timer before writing, so a commit follows within
     * sleepMs even if the threshold is never reached.
     */
    private class AddAction implements IndexAction {
        LuceneDocBuilder doc;
        AddAction(LuceneDocBuilder doc) {
            this.doc = doc;
        }

        @Override
        public void process() throws IOException {
            startBackgroundCommitThreadIfNeeded();
            luceneMappingsAnalyzer.addDocument(indexWriter, doc);
            increaseCountAndCommitIfNeeded(1);
        }
    }

    private class CommitAction implements IndexAction {
        /**
         * True for explicit commits, which cancel the pending timer; the commit the timer enqueues
         * itself passes false.
         */
        boolean interruptBackgroundCommitThread;
        boolean notify;
        boolean handled = false; // To be accessed in synchronized mode
        CommitAction(boolean interruptBackgroundCommitThread, boolean notify) {
            this.interruptBackgroundCommitThread = interruptBackgroundCommitThread;
            this.notify = notify;
        }
        @Override
        public void process() throws IOException {
            synchronized (LuceneBufferedIndexer.this) {
                if (backgroundCommitThread != null) {
                    if (interruptBackgroundCommitThread) {
                        backgroundCommitThread.interrupt();
                    }
                    // Cleared whether or not it was interrupted, so the next add or delete arms a
                    // fresh timer for the next batch.
                    backgroundCommitThread = null;
                }
                try {
                    commitSynchronously();
                } finally {
                    handled = true;
                    if (notify) {
                        LuceneBufferedIndexer.this.notifyAll();
                    }
                }
            }
        }
    }

    private class DeleteAction implements IndexAction {
        Query query;
        /**
         * Caller-supplied amount added to the uncommitted count, not the number of documents the
         * query actually matched.
         */
        Integer count;
        DeleteAction(Query query, Integer count) {
            this.query = query;
            this.count = count;
        }
        @Override
        public void process() throws IOException {
            startBackgroundCommitThreadIfNeeded();
            indexWriter.deleteDocuments(query);
            increaseCountAndCommitIfNeeded(count);
        }
    }

    /**
     * Commits immediately under the monitor instead of arming the timer or counting toward the
     * threshold.
     */
    private class DeleteAllAction implements IndexAction {
        @Override
        public void process() throws IOException {
            indexWriter.deleteAll();
            synchronized (LuceneBufferedIndexer.this) {
                commitSynchronously();
            }
        }
    }

    public LuceneBufferedIndexer(
            IndexWriter indexWriter,
            LuceneMappingsAnalyzer luceneMappingsAnalyzer,
            String indexManagerName,
            int maxUncommittedDocumentCount, 
            long sleepS,
            int queueSize
    ) {
        this.indexWriter = indexWriter;
        this.luceneMappingsAnalyzer = luceneMappingsAnalyzer;
        this.name = indexManagerName;
        this.maxUncommittedDocumentCount = maxUncommittedDocumentCount;
        // Converted from seconds, so 30 gives 30000 ms.
        this.sleepMs = sleepS*1000;
        this.queue = new LinkedBlockingQueue<>(queueSize);

        queueThread = new Thread(() -> {
            Thread.currentThread().setName("lucene-buffered-indexer-queue-" + name);
            try {
                IndexAction a;
                // take blocks until an action arrives and never yields null, so the loop is left
                // through an exception, such as the InterruptedException from take after close
                // interrupts this thread.
                while ((a = queue.take()) != null) {
                    try {
                        // A failing action is logged and skipped so that later actions are still
                        // processed.
                        a.process();
                    } catch (Throwable t) {
                        logger.warn("Failed to process action " + a, t);
                    }
                }
            } catch (Throwable t) {
                logger.warn("Fatal Lucene queue error", t);
            }
        });
        queueThread.setDaemon(true);
        queueThread.start();
    }

    private void addActionInQueue(IndexAction a)  throws InterruptedException {
        // Non-commit actions are dropped without notice once the queue thread has stopped or been
        // interrupted.
        if (queueThread.isAlive() && !queueThread.isInterrupted()) {
            queue.put(a);
        } else if (a instanceof CommitAction) {
            // Nothing will process a dropped commit, so its waiter is released here
            synchronized (this) {
                ((CommitAction) a).handled = true;
            }
        }
    }

    public void add(LuceneDocBuilder doc)  throws InterruptedException {
        addActionInQueue(new AddAction(doc));
    }

    public void delete(Query query, int count)  throws InterruptedException {
        addActionInQueue(new DeleteAction(query, count));
    }

    public void deleteAll() throws InterruptedException {
        // Since we are deleting everything, we can clear all pending operations except commits,
        // which callers may be waiting on
        queue.removeIf(pending -> !(pending instanceof CommitAction));
        // Enqueued behind any commits kept above, which then commit only what was already written.
        addActionInQueue(new DeleteAllAction());
    }

    // Call to the commit action, waiting for its "handled"
    // status to be set to true, the current thread being notified
    // only when the action is effectively processed.
    // The commit will always be processed since the "handled" status
    // will always be eventually set to true.
    void commit()  throws InterruptedException {
        // Both flags are true: this explicit commit cancels the timer, and the notify wakes this
        // thread out of the wait below.
        CommitAction a = new CommitAction(true, true);
        addActionInQueue(a);
        synchronized (this) {
            // The loop rechecks handled because notifyAll from other commits and spurious wakeups
            // also end wait; wait releases the monitor so the queue thread can enter
            // CommitAction.process.
            while (!a.handled) {
                this.wait();
            }
        }
    }

    private void commitSynchronously() throws IOException {
        // Every caller holds the monitor, so the count reset cannot interleave with
        // increaseCountAndCommitIfNeeded.
        assert Thread.holdsLock(this);
        indexWriter.commit();
        uncommittedDocumentsCount = 0;
    }

    private Thread backgroundCommitThread;
    private final Thread queueThread;

    /**
     * Called only from queue-thread actions, so at most one timer is armed per batch. A
     * CommitAction clears it, but a threshold commit leaves it running, so the timed commit still
     * follows.
     */
    private void startBackgroundCommitThreadIfNeeded() {
        if (backgroundCommitThread != null) return;
        backgroundCommitThread = new Thread(() -> {
            Thread.currentThread().setName("lucene-buffered-indexer-background-queue-" + name);
            try {
                Thread.sleep(sleepMs);
                try {
                    // Uses queue.put directly, blocking while the queue is full; this commit
                    // neither interrupts nor notifies.
                    queue.put(new CommitAction(false, false));
                } catch (Throwable t) {
                    logger.warn("Failed to enqueue commit action", t);
                }
            } catch (InterruptedException e) {
                // Do nothing, simply interrupt this thread
            }
        });
        backgroundCommitThread.setDaemon(true);
        backgroundCommitThread.start();
    }

    /**
     * Example: with a threshold of 100 and 99 pending, delete(query, 5) raises the count to 104,
     * commits and resets it to 0.
     */
    private synchronized void increaseCountAndCommitIfNeeded(int count) throws IOException {
        uncommittedDocumentsCount += count;
        if (uncommittedDocumentsCount >= maxUncommittedDocumentCount) {
            commitSynchronously();
        }
    }

    @Override
    public void close() {
        // Only stops the threads; pending changes are not committed and the IndexWriter is not
        // closed here.
        if (backgroundCommitThread != null) backgroundCommitThread.interrupt();
        if (queueThread != null) queueThread.interrupt();
    }

    private static final DKULogger logger = DKULogger.getLogger(LuceneBufferedIndexer.class.getName());


    /**
     * The direct path bypasses the queue and runs on the caller's thread under the monitor.
     * updateDocument removes documents matching the id term before adding, so repeating an id
     * replaces the document instead of duplicating it.
     */
    public synchronized void add(Document doc, String docId) throws IOException {
        startBufferThread();
        // The document is already built, so it is written as is, keyed on its _id when it has one
        if (docId != null) {
            indexWriter.updateDocument(new Term(LuceneMappingsAnalyzer.FIELD_ID, docId), doc);
        } else {
            indexWriter.addDocument(doc);
        }
        increaseCount(1);
    }

    /**
     * Threshold commits pass true and cancel the delay thread. The delay thread passes false and
     * clears the field through the second branch, so a later add starts a new timer. Only
     * currentDocumentCount is reset, not the queued path's counter.
     */
    public synchronized void commit(boolean interrupt) throws IOException {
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
            // Inside the lambda this is the LuceneBufferedIndexer, so the timer locks the same
            // monitor as add and commit.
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
                            // A failed commit ends the delay thread with an unchecked exception;
                            // delayThread was already cleared by commit(false) before
                            // indexWriter.commit ran, so later adds still start a timer.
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
        // Example: with a maximum of 1000, the 1000th buffered write commits at once.
        if (currentDocumentCount >= maxUncommittedDocumentCount) {
            commit(true);
        }
    }
    /**
     * Pending writes on the direct path, kept apart from uncommittedDocumentsCount and changed
     * only under the monitor.
     */
    int currentDocumentCount = 0;
    private Thread delayThread;
}
