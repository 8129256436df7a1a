/*
 * Wraps each input or output stream that a transaction opens, so that closing the wrapper removes
 * it from a shared set, and close() closes whatever is still in that set. The set is guarded by
 * the tracker's own monitor: track and untrack hold it, while close() copies and clears the set
 * under it and then closes the streams outside the lock. Because the set is already empty by then,
 * each wrapper's untrack call during that close does not modify a set being iterated.
 */
package com.daltetra.dip.transactions.impl;

import com.daltetra.dip.transactions.fs.ifaces.RelFileInputStream;
import com.daltetra.dip.transactions.fs.ifaces.RelFileOutputStream;
import com.daltetra.dip.utils.DKULogger;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the streams that a transaction opened and that are not closed yet, so that closing the
 * transaction closes them too.
 */
class StreamTracker {
    private final Object owner;
    /**
     * Insertion-ordered, so streams left open are closed in the order they were opened.
     */
    private final Set<Closeable> openStreams = new LinkedHashSet<>();

    StreamTracker(Object owner) {
        this.owner = owner;
    }

    synchronized RelFileInputStream track(RelFileInputStream stream) {
        RelFileInputStream tracked = new RelFileInputStream(stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    // Runs even when the underlying close throws, so a stream whose close failed
                    // is not left in the set for the tracker to close again.
                    untrack(this);
                }
            }
        };
        register(tracked);
        return tracked;
    }

    synchronized RelFileOutputStream track(RelFileOutputStream stream) {
        RelFileOutputStream tracked = new RelFileOutputStream(stream.getRelFile(), stream) {
            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    untrack(this);
                }
            }
        };
        register(tracked);
        return tracked;
    }

    /**
     * Called only from the synchronized track methods, so it relies on their lock instead of
     * taking its own.
     */
    private void register(Closeable stream) {
        openStreams.add(stream);
    }

    private synchronized void untrack(Closeable stream) {
        openStreams.remove(stream);
    }

    /**
     * Closes the streams still open.
     */
    void close() {
        List<Closeable> toClose;
        synchronized (this) {
            toClose = new ArrayList<>(openStreams);
            openStreams.clear();
        }
        if (!toClose.isEmpty()) {
            logger.warn("Closing " + toClose.size() + " stream(s) left open by " + owner);
        }
        for (Closeable stream : toClose) {
            // Each failure is only logged, so one bad stream does not stop the remaining ones from
            // being closed.
            closeQuietly(stream);
        }
    }

    private static void closeQuietly(Closeable stream) {
        try {
            stream.close();
        } catch (IOException e) {
            logger.warn("Failed to close stream", e);
        }
    }

    private static final DKULogger logger = DKULogger.getLogger("dip.transactions");
}
