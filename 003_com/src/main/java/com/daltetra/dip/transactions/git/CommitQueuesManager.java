package com.daltetra.dip.transactions.git;

import com.daltetra.dip.utils.DKULogger;

import java.io.IOException;
import java.util.List;

/**
 * Dispatches the Git commits of the transactions to their queues, as the behavior says.
 */
public class CommitQueuesManager {
    /**
     * Chooses the queue of each commit and owns the Git manager.
     */
    public interface ICommitQueuesBehavior {
        public CommitQueue getQueue(CommitDef def);
        public boolean hasExpired();
        public void commitExpired() throws IOException;
        public void flushPendingCommits(String itemId) throws IOException;
        public IGitManager getGitManager();
        public void close() throws IOException;
    }

    /**
     * One queue for all commits.
     */
    public static class GlobalCommitQueuesBehavior implements ICommitQueuesBehavior {
        private IGitManager manager;
        private final CommitQueue queue;

        public GlobalCommitQueuesBehavior(IGitManager manager) {
            this.manager = manager;
            this.queue = new CommitQueue(manager);
        }

        @Override
        public CommitQueue getQueue(CommitDef def) {
            return queue;
        }

        @Override
        public boolean hasExpired() {
            return queue.hasExpired();
        }

        @Override
        public void commitExpired() throws IOException {
            queue.commitExpired();
        }

        @Override
        public void flushPendingCommits(String itemId) throws IOException {
            queue.commitAll();
        }

        @Override
        public IGitManager getGitManager() {
            return manager;
        }

        @Override
        public synchronized void close() throws IOException {
            if (manager != null) {
                manager.close();
                manager = null;
            }
        }
    }

    private final ICommitQueuesBehavior behavior;

    public CommitQueuesManager(ICommitQueuesBehavior behavior) {
        this.behavior = behavior;
    }

    public ICommitQueuesBehavior getCommitQueuesBehavior() {
        return behavior;
    }

    /**
     * Makes the commits still waiting in the queues of these commits, so that they land before.
     */
    public void flushPreviousCommits(List<? extends CommitDef> defs) throws IOException {
        for (CommitDef def : defs) {
            behavior.getQueue(def).commitAll();
        }
    }

    public void scheduleOrExecCommit(List<? extends CommitDef> defs, long delayMs) throws IOException {
        for (CommitDef def : defs) {
            behavior.getQueue(def).scheduleOrExecCommit(def, delayMs);
        }
    }

    public boolean hasExpired() {
        return behavior.hasExpired();
    }

    public void commitExpired() throws IOException {
        behavior.commitExpired();
    }

    /**
     * Makes the commits whose delay has passed, then closes the Git manager. Failures are logged only.
     */
    public void close() {
        try {
            behavior.commitExpired();
        } catch (IOException e) {
            logger.error("Failed to commit pending Git commits", e);
        }
        try {
            behavior.close();
        } catch (IOException e) {
            logger.error("Failed to close the Git manager", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions.git");
}
