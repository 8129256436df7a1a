/*
 * Routes each commit to a queue: commits with no item id share one global queue, and every other
 * item id gets its own queue, created on first use, all sharing one git manager. Queue lookup,
 * expiry checks and flushing are synchronized on this object, which guards the queue map.
 */
package com.daltetra.dip.transactions.git;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DSSCommitQueuesBehavior implements CommitQueuesManager.ICommitQueuesBehavior {
    private IGitManager manager;
    private CommitQueue globalQueue;
    /**
     * Keyed by item id; entries are added on first use and never removed here.
     */
    private Map<String, CommitQueue> perProjectQueues = new HashMap<String, CommitQueue>();

    public DSSCommitQueuesBehavior(IGitManager manager) {
        this.manager = manager;
        this.globalQueue = new CommitQueue(manager);
    }

    public IGitManager getGitManager() {
        return manager;
    }

    /**
     * Look up the queue, or create it if absent, under the lock so two threads asking for one key
     * get the same queue.
     */
    private synchronized CommitQueue buildProjectQueue(String projectKey) {
        CommitQueue queue = perProjectQueues.get(projectKey);
        if (queue == null) {
            queue = new CommitQueue(manager);
            perProjectQueues.put(projectKey, queue);
        }
        return queue;
    }

    public synchronized CommitQueue getQueue(CommitDef def) {
        // A def that is not a DSSCommitDef throws ClassCastException here.
        DSSCommitDef commitDef = (DSSCommitDef) def;
        if (commitDef.itemId == null) { // global commit
            return globalQueue;
        }
        return buildProjectQueue(commitDef.itemId);
    }

    /**
     * Checks the global queue first and stops at the first expired queue.
     */
    public synchronized boolean hasExpired() {
        if (globalQueue.hasExpired()) {
            return true;
        }
        for (CommitQueue queue : perProjectQueues.values()) {
            if (queue.hasExpired()) {
                return true;
            }
        }
        return false;
    }

    public synchronized void commitExpired() throws IOException {
        globalQueue.commitExpired();
        for (CommitQueue queue : perProjectQueues.values()) {
            queue.commitExpired();
        }
    }

    /**
     * An unknown key means no queue was ever built for it, so there is nothing to flush.
     */
    public synchronized void flushPendingCommits(String projectKey) throws IOException {
        CommitQueue commitQueue = perProjectQueues.get(projectKey);
        if (commitQueue != null) {
            commitQueue.commitAll();
        }
    }
    /**
     * Clearing the reference makes a second close do nothing.
     */
    public void close() throws IOException {
        if (manager != null) {
            manager.close();
            manager = null;
        }
    }
}
