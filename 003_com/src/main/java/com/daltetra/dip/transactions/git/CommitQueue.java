package com.daltetra.dip.transactions.git;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Git commits waiting to be made, in the order of their transactions. A commit scheduled with a
 * delay waits until the delay has passed or until the queue is flushed; all the waiting commits
 * are then made in order.
 */
public class CommitQueue {
    private final IGitManager manager;

    private static class Pending {
        final CommitDef def;
        final long deadline;

        Pending(CommitDef def, long deadline) {
            this.def = def;
            this.deadline = deadline;
        }
    }

    private final List<Pending> pending = new ArrayList<>();

    public CommitQueue(IGitManager manager) {
        this.manager = manager;
    }

    /**
     * A delay of zero or less commits at once, after the commits already waiting.
     */
    public synchronized void scheduleOrExecCommit(CommitDef def, long delayMs) throws IOException {
        pending.add(new Pending(def, System.currentTimeMillis() + delayMs));
        if (delayMs <= 0) {
            commitAll();
        }
    }

    public synchronized boolean hasExpired() {
        long now = System.currentTimeMillis();
        for (Pending p : pending) {
            if (p.deadline <= now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Commits up to the last expired commit; the ones before it go first to keep the order.
     */
    public synchronized void commitExpired() throws IOException {
        long now = System.currentTimeMillis();
        int last = -1;
        for (int i = 0; i < pending.size(); i++) {
            if (pending.get(i).deadline <= now) {
                last = i;
            }
        }
        for (int i = 0; i <= last; i++) {
            commitFirst();
        }
    }

    public synchronized void commitAll() throws IOException {
        while (!pending.isEmpty()) {
            commitFirst();
        }
    }

    /**
     * A commit that fails leaves the queue, so that it does not block the later ones.
     */
    private void commitFirst() throws IOException {
        Pending p = pending.remove(0);
        manager.commit(p.def);
    }
}
